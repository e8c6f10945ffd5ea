/*
 * Drives the Small_World sketch without a window, checking world loading, draw order, walking,
 * pathing, farming, inventory, slot selection, room changes and the parsing and grid helpers. A
 * fresh sketch and Game are built before every test. The helpers fake input by setting the
 * sketch's key or mouse fields and then calling its handlers, and frames() advances the game by
 * calling exe() in a loop. Clicks turn world positions into screen positions through transX and
 * transY, and the view offsets and player state are checked only after frames have run, so most
 * tests run a frame before giving input.
 */
import static org.junit.Assert.*;
import static processing.core.PApplet.round;
import static processing.core.PApplet.sqrt;

import org.junit.Before;
import org.junit.Test;
import processing.core.PVector;
import processing.event.MouseEvent;
import java.util.ArrayList;
import processing.awt.PGraphicsJava2D;

/**
 * Runs the sketch without a window, under xvfb-run: an offscreen Java2D surface stands in for
 * the screen, cx and cy are set and the Game is created as setup() does, from the shipped data/.
 */
public class Small_WorldTest {
	Small_World s;
	/**
	 * Same object as s.game, kept for shorter access.
	 */
	Small_World.Game game;
	
	@Before
	public void start(){
		s = new Small_World();
		s.width = 800;
		s.height = 600;
		// An offscreen 800×600 surface is opened with beginDraw and set as s.g, so the Game's
		// drawing, and the pixel read in the draw-order test, have a target.
		PGraphicsJava2D pg = new PGraphicsJava2D();
		pg.setParent(s);
		pg.setPrimary(false);
		pg.setSize(800, 600);
		pg.beginDraw();
		s.g = pg;
		s.cx = s.width/2.0f;
		s.cy = s.height/2.0f;
		// Game is an inner class, so it is created through the sketch instance; the data the first
		// test checks is loaded here.
		s.game = s.new Game();
		game = s.game;
	}
	
	void frames(int n){
		for(int i=0;i<n;i++){
			game.exe();
		}
	}
	
	/**
	 * A key press is faked with keyTyped, and the key stays held until release() calls keyReleased
	 * with the same key.
	 */
	void press(char k){
		s.key = k;
		s.keyTyped();
	}
	
	void release(char k){
		s.key = k;
		s.keyReleased();
	}
	
	/**
	 * The view offsets from the last frame are added, so a world x of 2080 with transX -1586
	 * becomes mouseX 494; the action happens on release.
	 */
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
		// rows() counts the first index, which runs along x, so room 1 is 60 tiles wide and 45
		// tall, as the clamp 600 - 45*40 in the walking test shows.
		assertEquals(60, game.world[1].rows());
		assertEquals(45, game.world[1].columns());
		assertTrue(game.world[1].map[0][0].solid);
		assertEquals("grass", game.world[1].map[49][39].type());
		assertEquals("water", game.world[1].map[40][30].type());
		assertEquals("path", game.world[1].map[55][42].type());
		// The room index comes first, then the arrival tile coordinates; the room-change test
		// expects the player at (2.5*40, 5.5*40) in room 0.
		assertArrayEquals(new float[]{0, 2.5f, 5.5f}, game.world[1].map[55][42].destination(), 0);
		assertEquals("path", game.world[0].map[1][5].type());
		assertEquals("tree", game.obj_library[0].name);
		assertEquals("wheat", game.obj_library[1].name);
		assertEquals("hoe", game.item_library[0].name);
		assertEquals("seed", game.item_library[1].name);
		assertEquals("wheat", game.item_library[2].name);
		assertEquals(4, game.world[1].objects.size());
		// Tiles are 40 pixels, and an object's x is its tile's left edge: 52*40 = 2080.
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
		// -1 is the player's place, between objects 1 and 2 of room 1.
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
		// The count reaches 0 at once, but the slot is only emptied on the next frame.
		assertEquals(0, game.player_items[2].count);
		frames(1);
		assertNull(game.player_items[2]);
	}
	
	@Test
	public void walking_moves_by_speed_stops_at_solid_tiles_and_the_edge_and_slides(){
		frames(1);
		press('d');
		frames(1);
		// The speed is 6 per frame: 1980 + 6.
		assertEquals(1986, game.Player.pos.x, 0);
		// transX = cx - x = 400 - 1986, so the player stays at the screen's centre.
		assertEquals(400 - 1986, s.transX, 0);//the view follows
		assertEquals(600 - 45*40, s.transY, 0);//and stops at the room's bottom edge
		release('d');
		game.Player.pos.set(53.5f*40, 36.5f*40);//under the fence of row 35
		frames(1);
		press('w');
		press('d');
		frames(10);
		// A diagonal step moves 6/√2, about 4.24, on each axis.
		float step = 6/sqrt(2);
		assertEquals(36.5f*40 - step, game.Player.pos.y, .01f);//one step, then the fence
		assertEquals(53.5f*40 + 10*step, game.Player.pos.x, .01f);//slides along it
		release('w');
		release('d');
		// An open tile in the leftmost column lets the player reach x = rad, and the view clamps
		// at transX 0.
		game.world[1].map[0][20] = s.new Tile(false, 0);//a gap in the wall: the room's edge
		game.Player.pos.set(20, 20.5f*40);
		frames(1);
		press('a');
		frames(5);
		assertEquals(game.Player.rad, game.Player.pos.x, 0);
		assertEquals(0, s.transX, 0);
	}
	
	@Test
	public void a_right_click_walks_to_the_tile_a_typed_key_cancels(){
		frames(2);
		click(Small_World.RIGHT, 52.5f*40, 41.5f*40);
		assertEquals(2, game.Player.path.size());//the clear line leaves goal and start
		frames(40);
		assertFalse(game.Player.pathing);
		assertEquals(52, game.Player.current_I);
		assertEquals(41, game.Player.current_J);
		PVector at = game.Player.pos.copy();
		// The goal is water, so no path is set and the player stays still.
		click(Small_World.RIGHT, 42.5f*40, 31.5f*40);//water
		frames(5);
		assertEquals(at, game.Player.pos);
		click(Small_World.RIGHT, 45.5f*40, 41.5f*40);
		frames(2);
		press('x');
		at = game.Player.pos.copy();
		frames(5);
		assertEquals(at, game.Player.pos);
	}
	
	@Test
	public void the_hoe_tills_and_seeds_plant_within_reach(){
		frames(1);
		// The hoe, selected in slot 1, leaves a tile three tiles from the player untouched, but
		// tills the tile one tile away.
		click(Small_World.LEFT, 52.5f*40, 39.5f*40);//three tiles away
		assertEquals("grass", game.world[1].map[52][39].type());
		click(Small_World.LEFT, 50.5f*40, 39.5f*40);
		assertEquals("farm", game.world[1].map[50][39].type());
		game.selected = 0;
		click(Small_World.LEFT, 50.5f*40, 39.5f*40);
		// The seed in slot 0 turns the farm tile into object 4 at that tile's corner, (2000,
		// 1560).
		Small_World.Object crop = game.world[1].objects.get(4);
		assertEquals("wheat", crop.name);
		assertEquals(50*40, crop.x, 0);
		assertEquals(39*40, crop.y, 0);
		frames(1);
		// The only seed is used up, and its slot clears on the next frame.
		assertNull(game.player_items[0]);
	}
	
	@Test
	public void a_crop_grows_to_its_last_phase_and_yields_when_clicked(){
		Small_World.Object crop = game.world[1].objects.get(3);
		game.Player.pos.set(51.5f*40, 39.5f*40);
		game.selected = 5;
		frames(2);
		click(Small_World.LEFT, 51.5f*40, 38.5f*40);
		assertTrue(crop.phase < 3);
		assertTrue(game.world[1].objects.contains(crop));
		for(int i=0;i<4;i++){
			// Lowering nMillis by one growth_step stands in for time passing; four steps take the
			// crop to its last phase.
			crop.nMillis -= crop.growth_step;//a growth step passes
			frames(1);
		}
		assertEquals(3, crop.phase);
		// At y 1596 the player is more than the pick-up reach from the drops, so floor_items still
		// holds both.
		game.Player.pos.set(51.5f*40, 39.9f*40);//out of reach of the drops
		frames(1);
		click(Small_World.LEFT, 51.5f*40, 38.9f*40);
		assertEquals(2, game.floor_items.size());
		assertEquals("wheat", game.floor_items.get(0).name);
		frames(1);
		// The harvested crop is removed one frame after the click.
		assertFalse(game.world[1].objects.contains(crop));
	}
	
	@Test
	public void items_within_reach_are_picked_up_into_a_slot_of_their_name_or_an_empty_one(){
		float x = game.Player.pos.x;
		float y = game.Player.pos.y;
		Small_World.Item near = game.item_library[2].get();
		// At 40 pixels the item is in reach; at 60 it is not, so the far wheat stays on the floor.
		near.set_pos(x + 40, y);
		Small_World.Item far = game.item_library[2].get();
		far.set_pos(x + 60, y);
		Small_World.Item hoe = game.item_library[0].get();
		hoe.set_pos(x, y);
		game.floor_items.add(near);
		game.floor_items.add(far);
		game.floor_items.add(hoe);
		// A second seed stack in slot 5 merges into slot 0 during the frame, giving a count of 2
		// there and emptying slot 5.
		game.player_items[5] = game.item_library[1].get();
		frames(1);
		assertEquals(2, game.player_items[1].count);
		assertEquals("wheat", game.player_items[2].name);
		assertEquals(1, game.player_items[2].count);
		assertEquals(2, game.player_items[0].count);//the two seed slots merge
		assertNull(game.player_items[5]);
		assertEquals(1, game.floor_items.size());
	}
	
	@Test
	public void keys_and_the_wheel_select_a_slot(){
		press('1');
		assertEquals(0, game.selected);
		// The last constructor argument is the wheel count: -1 steps back from slot 0 and wraps to
		// slot 8, then +1 wraps to slot 0; the keys '1' to '9' select slots 0 to 8.
		s.mouseWheel(new MouseEvent(null, 0, MouseEvent.WHEEL, 0, 0, 0, 0, -1));
		assertEquals(8, game.selected);
		s.mouseWheel(new MouseEvent(null, 0, MouseEvent.WHEEL, 0, 0, 0, 0, 1));
		assertEquals(0, game.selected);
		press('9');
		assertEquals(8, game.selected);
	}
	
	@Test
	public void stepping_on_the_orange_tile_leads_to_the_connected_room(){
		game.world[0].map[3][5] = game.world[0].map[0][0];//a wall right of where room 0 is entered
		// The player starts one tile left of the orange tile at (55, 42), and the loop gives the
		// move up to 10 frames.
		game.Player.pos.set(54.5f*40, 42.5f*40);
		frames(1);
		press('d');
		for(int i=0;i<10 && game.currentMap == 1;i++){
			frames(1);
		}
		assertEquals(0, game.currentMap);
		assertEquals(new PVector(2.5f*40, 5.5f*40), game.Player.pos);
		// Room 0 is centred: transX = (800 - 12*40)/2 and transY = (600 - 10*40)/2.
		assertEquals(160, s.transX, 0);//room 0 is 12×10 tiles, centred
		assertEquals(100, s.transY, 0);
		frames(1);//still pushing right, into the wall, on room 0's own tiles
		assertEquals(2.5f*40, game.Player.pos.x, 0);
		release('d');
		// Tile (1, 5) of room 0 is a path tile that leads back to room 1, and arriving there ends
		// the pathing.
		click(Small_World.RIGHT, 1.5f*40, 5.5f*40);//walked back, the path ends with the room
		for(int i=0;i<10 && game.currentMap == 0;i++){
			frames(1);
		}
		assertEquals(1, game.currentMap);
		assertFalse(game.Player.pathing);
	}
	
	@Test
	public void spec_keys_may_have_typos_and_bad_lines_are_skipped(){
		Small_World.Object o = s.new Object("crop");
		// The misspelt key is still matched, "Phases 4" has no colon and gives nothing, and the
		// Yield line leaves yield null.
		o.set_specs(new String[]{"growht step:\t500", "Phases 4", "Yield:\twheat"});
		assertEquals(500, o.growth_step);
		assertEquals(0, o.phases);
		assertNull(o.yield);
		Small_World.Item it = s.new Item("food");
		it.set_specs(new String[]{"Consumible:\ttrue", "Place:\tfarm"});
		assertTrue(it.consumable);
		assertNull(it.Fs[1]);
	}
	
	@Test
	public void a_star_goes_round_solid_corners_and_fails_on_solid_or_closed_goals(){
		// All nine cells are filled with open tiles before one is made solid.
		Small_World.Map m = s.new Map(3, 3);
		for(int i=0;i<3;i++){
		for(int j=0;j<3;j++){
			m.map[i][j] = s.new Tile(false, 0);
		}}
		m.map[1][0].solid = true;
		ArrayList<Small_World.Index> p = s.A_Star(s.new Index(0, 0), s.new Index(1, 1), m);
		// The path is (0,0), (0,1), (1,1), because the diagonal past the solid (1,0) is refused.
		assertEquals(3, p.size());//no diagonal past the solid corner
		assertTrue(p.get(1).equals(s.new Index(0, 1)));
		assertNull(s.A_Star(s.new Index(0, 0), s.new Index(1, 0), m));
		m.map[1][1].solid = true;
		m.map[0][1].solid = true;
		// With (1,0), (0,1) and (1,1) solid, (0,0) is closed in and no path exists.
		assertNull(s.A_Star(s.new Index(0, 0), s.new Index(2, 2), m));
	}
	
	@Test
	public void bresenham_plus_adds_the_grazed_cells(){
		// The cells come back as PVectors in order; each step that changes both x and y first adds
		// the cell it grazes, and a 45° step adds both neighbours.
		assertEquals("[[ 0.0, 0.0, 0.0 ], [ 1.0, 0.0, 0.0 ], [ 1.0, 1.0, 0.0 ], [ 2.0, 1.0, 0.0 ]]", s.Bresenham_plus(0, 0, 2, 1).toString());
		assertEquals("[[ 0.0, 0.0, 0.0 ], [ 0.0, 1.0, 0.0 ], [ 1.0, 1.0, 0.0 ], [ 1.0, 2.0, 0.0 ]]", s.Bresenham_plus(0, 0, 1, 2).toString());
		assertEquals("[[ 0.0, 0.0, 0.0 ], [ 1.0, 0.0, 0.0 ], [ 0.0, 1.0, 0.0 ], [ 1.0, 1.0, 0.0 ]]", s.Bresenham_plus(0, 0, 1, 1).toString());
	}
	
	@Test
	public void coincidence_and_find_connection(){
		// The 12-character keys differ only at the swapped h and t, so 10 of 12 characters match.
		assertEquals(10/12.0f, s.coincidence("Growht step:", "Growth step:"), 1e-6);
		// Case is ignored, and the five letters of yIELD all match, giving 1.
		assertEquals(1, s.coincidence("yIELD", "Yield:"), 0);
		String[] conns = {"1 5 6 0 2.5 3.5", "1 5 6 0 4.5 3.5", "0 5 6 1 7 8"};
		// Two lines match room 1 at (5, 6), and the later one wins.
		assertArrayEquals(new float[]{0, 4.5f, 3.5f}, s.find_connection(1, 5, 6, conns), 0);
		// Swapping the coordinates matches no line, which gives an empty array, not null.
		assertEquals(0, s.find_connection(1, 6, 5, conns).length);
	}
}
