import static org.junit.Assert.*;
import static processing.core.PApplet.round;

import org.junit.Before;
import org.junit.Test;
import processing.awt.PGraphicsJava2D;

/**
 * Runs the sketch without a window, under xvfb-run: an offscreen Java2D surface stands in for
 * the screen, cx and cy are set and the Game is created as setup() does, from the shipped data/.
 */
public class Small_WorldTest {
	Small_World s;
	Small_World.Game game;
	
	@Before
	public void start(){
		s = new Small_World();
		s.width = 800;
		s.height = 600;
		PGraphicsJava2D pg = new PGraphicsJava2D();
		pg.setParent(s);
		pg.setPrimary(false);
		pg.setSize(800, 600);
		pg.beginDraw();
		s.g = pg;
		s.cx = s.width/2.0f;
		s.cy = s.height/2.0f;
		s.game = s.new Game();
		game = s.game;
	}
	
	void frames(int n){
		for(int i=0;i<n;i++){
			game.exe();
		}
	}
	
	void click(int button, float x, float y){//x, y in world pixels
		s.mouseButton = button;
		s.mouseX = round(x + s.transX);
		s.mouseY = round(y + s.transY);
		s.mouseReleased();
	}
	
	@Test
	public void start_loads_the_world_and_shows_room_1(){
		assertEquals(2, game.world.length);
		assertEquals(12, game.world[0].rows());
		assertEquals(10, game.world[0].columns());
		assertEquals(60, game.world[1].rows());
		assertEquals(45, game.world[1].columns());
		assertTrue(game.world[1].map[0][0].solid);
		assertEquals("grass", game.world[1].map[49][39].type());
		assertEquals("water", game.world[1].map[40][30].type());
		assertEquals("path", game.world[1].map[55][42].type());
		assertArrayEquals(new float[]{0, 2.5f, 5.5f}, game.world[1].map[55][42].destination(), 0);
		assertEquals("path", game.world[0].map[1][5].type());
		assertEquals("tree", game.obj_library[0].name);
		assertEquals("wheat", game.obj_library[1].name);
		assertEquals("hoe", game.item_library[0].name);
		assertEquals("seed", game.item_library[1].name);
		assertEquals("wheat", game.item_library[2].name);
		assertEquals(4, game.world[1].objects.size());
		assertEquals(52*40, game.world[1].objects.get(0).x, 0);
		assertEquals("seed", game.player_items[0].name);
		assertEquals("hoe", game.player_items[1].name);
		assertEquals(1, game.selected);
		frames(3);
		assertEquals(1, game.currentMap);
		assertEquals(49.5f*40, game.Player.pos.x, 0);
		assertEquals(39.5f*40, game.Player.pos.y, 0);
	}
	
	@Test
	public void objects_and_player_are_drawn_in_order_of_bottom_edge(){
		game.Player.pos.y = 1530;//below the back tree's 1520, above the front tree's 1560
		frames(2);
		assertArrayEquals(new int[]{0, 1, -1, 2, 3}, game.y_index[1]);
		//where the back tree's trunk meets the front tree's crown, the crown shows
		assertEquals(s.color(30, 110, 40), s.g.get(round(1805 + s.transX), round(1500 + s.transY)));
	}
	
	@Test
	public void eating_feeds_the_player_and_uses_up_the_item(){
		game.player_items[2] = game.item_library[2].get();
		game.selected = 2;
		frames(1);
		click(Small_World.LEFT, game.Player.pos.x, game.Player.pos.y);
		assertEquals(10, game.Player.nutrition);
		assertEquals(0, game.player_items[2].count);
		frames(1);
		assertNull(game.player_items[2]);
	}
}
