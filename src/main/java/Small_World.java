/*
 * Runs a top-down tile game on Processing's PApplet. Game's constructor reads room images, tile
 * sprites, object and item definitions and placements from the sketch's data folder, building one
 * Map per room, and draw then calls Game.exe every frame. Each frame grows objects, picks up floor
 * items, moves the player by keyboard or by an A_Star path pruned with Bresenham_plus, resolves
 * collisions one axis at a time against solid tiles, draws the world inside a translation, and
 * switches rooms on Path tiles. The outer fields L, N, transX and transY are shared by the inner
 * classes, so L must be set before any tile, entity or object computes a pixel position.
 */
import java.io.File;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;
import processing.event.MouseEvent;

/**
 * Input callbacks forward to Game. Inside this class the name Object means the inner class below,
 * not java.lang.Object.
 */
public class Small_World extends PApplet {
	Game game;
	PImage[] tile_sprites; 
	/**
	 * World-to-screen offset applied with translate before the world is drawn. Mouse positions are
	 * turned back into world pixels by subtracting it.
	 */
	float transX, transY;
	/**
	 * Per axis, true when the room is larger than the window, so the offset follows the player
	 * instead of staying fixed.
	 */
	boolean dynamic_tx, dynamic_ty;
	/**
	 * Window centre in pixels, computed in setup once width and height are known.
	 */
	float cx, cy;
	/**
	 * Tiles across the window width, floor(width/L). At 800 pixels and L = 40 it is 20, and
	 * Map.display draws N + 2 columns and N + 2 rows from the first visible tile.
	 */
	int N;
	/**
	 * Tile side in pixels. Tile indices throughout are floor(pixel/L).
	 */
	float L;
	/**
	 * Minimum score from coincidence for a spec key to be accepted. "Phase:" against "Phases:"
	 * compares 6 characters, 5 match, 0.833 > 0.82, so the typo still counts as Phases.
	 */
	float typo_threshhold = 0.82f;
	
	/**
	 * Milliseconds between animation frames of tiles whose sprite has several frames.
	 */
	int frameStep = 300;

	
	
	
	/**
	 * draw has a case only for 'g', so any other value draws nothing.
	 */
	char moment = 'g';//'g' for game
	
		
    /**
     * Game is built last because its constructor reads width, height and the centre values set
     * here.
     */
    public void setup(){
		textSize(14);
		frameRate(60);
		
		cx = width/2.0f;
		cy = height/2.0f;
		game = new Game();
    }
    
    public void draw(){
		switch(moment){
		case 'g':
			game.exe();
			break;
		}
    }
	
	
	/**
	 * The player. pos is the centre in pixels, and collision uses an axis-aligned square of side
	 * dia around it. A path holds waypoints in reverse order, goal first, and is consumed from its
	 * end.
	 */
	class Entity{
		PVector pos, ppos;
		PVector facing;
		PVector sprite;
		PVector[] corners;
		float speed;
		/**
		 * Tile indices of pos, updated only by moveX, moveY and the room switch in Game.exe.
		 * A_Star starts from them.
		 */
		int current_I, current_J;
		/**
		 * Consecutive path-following frames with almost no movement.
		 */
		int stuck;
		ArrayList<PVector> path;
		boolean pathing;
		/**
		 * Set in path_dir when the current waypoint is within one step, and cleared in the same
		 * call.
		 */
		boolean nexttime;
		float rad, dia;
		/**
		 * Indexed [frame][direction]: walking has 5 frames and idleing 4, each with 4 directions.
		 */
		PImage[][] walking;
		PImage[][] idleing;
		int frame, frame_step;
		/**
		 * millis() time at which the animation frame next advances. It starts at 0, so the first
		 * display advances at once.
		 */
		int nMillis;
		float sprite_scale;
		/**
		 * Raised by Consume.
		 */
		int nutrition;

		
		/**
		 * Needs L already set. With L = 40, dia = 28 and rad = 14, and pos is the centre of tile
		 * (0, 0) until Game places the player.
		 */
		Entity(){
			pos = new PVector(L/2.0f, L/2.0f);
			facing = new PVector();
			speed = 6.0f;
			dia = .7f*L;
			rad = dia/2.0f;
			corners = new PVector[4];
			refresh_corners();
		}
		
		/**
		 * Cuts each sheet into a grid, with column as frame and row as direction, then scales
		 * every cell to the idle cell size times sprite_scale. With L = 40 the scale is 2.5, so a
		 * 16-pixel cell becomes 40.
		 */
		public void load_sprites(PImage walk, PImage idle, float sprite_scale, float xt, float yt){
			walking = new PImage[5][4];
			idleing = new PImage[4][4];
			float w = walk.width/5.0f;
			float h = walk.height/4.0f;
			for(int i=0;i<walking.length;i++){
			for(int j=0;j<walking[0].length;j++){
				walking[i][j] = walk.get(round(i*w), round(j*h), round(w), round(h));
			}}
			w = idle.width/4.0f;
			h = idle.height/4.0f;
			for(int i=0;i<idleing.length;i++){
			for(int j=0;j<idleing[0].length;j++){
				idleing[i][j] = idle.get(round(i*w), round(j*h), round(w), round(h));
			}}
			frame = 0;
			frame_step = 100;
			// Both sheets take the idle cell size, so walking and idle frames appear the same size
			// on screen.
			int w_ = floor(idleing[0][0].width*sprite_scale);
			int h_ = floor(idleing[0][0].height*sprite_scale);
			for(int i=0;i<walking.length;i++){
			for(int j=0;j<walking[0].length;j++){
				walking[i][j].resize(w_, h_);
			}}
			for(int i=0;i<idleing.length;i++){
			for(int j=0;j<idleing[0].length;j++){
				idleing[i][j].resize(w_, h_);
			}}
			// With xt = .5, yt = .85 and a 40 by 40 frame, the anchor is (20, 34), and display
			// draws the image so that point sits on pos.
			sprite = new PVector(w_*xt, h_*yt);//anchor offset of the sprite from its top left
		}
		
		/**
		 * Order is top-left, top-right, bottom-right, bottom-left. Game.exe reads the corners
		 * before display refreshes them, so at that point they describe the position left by the
		 * previous frame, which is the current one.
		 */
		public void refresh_corners(){
			corners[0] = new PVector(pos.x - rad,pos.y - rad);
			corners[1] = new PVector(pos.x + rad,pos.y - rad);
			corners[2] = new PVector(pos.x + rad,pos.y + rad);
			corners[3] = new PVector(pos.x - rad,pos.y + rad);
		}
		
		/**
		 * Returns the four corners shifted by dir and does not move. dir is rescaled in place to
		 * length speed, and Game.exe then passes the same vector to moveX and moveY, so a diagonal
		 * step at speed 6 moves about 4.24 pixels on each axis. facing keeps the unscaled copy,
		 * and display treats a length above .5 as walking.
		 */
		public PVector[] movement(PVector dir){
			if(dir.mag() > 0){
				facing = dir.get();
			}
			else{
				// Shrinking instead of zeroing keeps the heading, so idle frames still face the
				// last direction moved.
				facing.setMag(.4f);//this setting of facing is iffy
			}
			dir.setMag(speed);
			PVector[] out = new PVector[4];
			out[0] = new PVector(corners[0].x + dir.x,corners[0].y + dir.y);
			out[1] = new PVector(corners[1].x + dir.x,corners[1].y + dir.y);
			out[2] = new PVector(corners[2].x + dir.x,corners[2].y + dir.y);
			out[3] = new PVector(corners[3].x + dir.x,corners[3].y + dir.y);
			return out;//new corners based on dir
		}
		
		/**
		 * x and y move in separate calls so a wall blocking one axis still lets the player slide
		 * along the other.
		 */
		public void moveX(PVector dir){
			pos.x += dir.x;
			current_I = floor(pos.x/L);
		}
		
		public void moveY(PVector dir){
			pos.y += dir.y;
			current_J = floor(pos.y/L);
		}
		
		/**
		 * Runs A_Star from the current tile to the tile under (X, Y) and turns each Index into
		 * that tile's centre pixel. It then prunes the path: for each waypoint u it tries the
		 * farthest v first, and if no cell crossed between them is solid it deletes every waypoint
		 * in between. If A_Star returns null, path and pathing keep their old values.
		 */
		public void receive_path(float X, float Y, Map map){
			ArrayList<Index> Ipath = A_Star(new Index(current_I, current_J), new Index(floor(X/L), floor(Y/L)), map);

			if(Ipath != null){
				path = new ArrayList<PVector>();
				for(int u=0;u<Ipath.size();u++){
					path.add(new PVector((Ipath.get(u).i + .5f)*L,(Ipath.get(u).j + .5f)*L));
				}
				// Example on [goal, a, b, start]: u = 0, v = 3 is clear, so b and a are removed,
				// leaving [goal, start] and ending both loops.
				for(int u=0;u<Ipath.size()-1;u++){
				for(int v=Ipath.size()-1;v>=u+1;v--){
					ArrayList<PVector> line = Bresenham_plus(Ipath.get(u).i,Ipath.get(u).j,Ipath.get(v).i,Ipath.get(v).j);
					boolean clear = true;
					for(int z=0;z<line.size();z++){
						// The cells are tile indices; scaling by L and dividing again in the next
						// line yields the same index.
						line.get(z).mult(L);
						if(map.map[floor(line.get(z).x/L)][floor(line.get(z).y/L)].solid){
							clear = false;
							break;
						}
					}
					if(clear){//if the points can be connected without any collisions, remove
						// Removal runs high to low so lower indices stay valid, and v drops with
						// each removal so it still names the same waypoint.
						for(int z=v-1;z>u;z--){
							Ipath.remove(z);
							path.remove(z);
							v--;
						}
					}
				}}
				pathing = true;
				// Resets the reference point for stuck detection in path_dir.
				ppos = pos.get();
			}
		}
		
		/**
		 * path.get(0) is the goal, so this repaths to the same goal from the current tile. It
		 * needs a non-empty path.
		 */
		public void recalculate_path(Map map){
			receive_path(path.get(0).x, path.get(0).y, map);
			println("recalculating... "+frameCount);
		}
		
		/**
		 * Returns a unit vector toward the last waypoint, or a zero vector once the path is done.
		 * A waypoint counts as reached within speed pixels, one step. Moving less than .2 × speed
		 * (1.2 pixels at speed 6) for six frames in a row triggers a repath. Game.exe calls this
		 * only while pathing is true, and pathing turns false when the list empties.
		 */
		public PVector path_dir(Map map){
			if(dist(pos.x,pos.y,path.get(path.size()-1).x,path.get(path.size()-1).y) <= speed){//check timing here
				nexttime = true;
			}
			if(nexttime){//check timing here
				path.remove(path.size()-1);
				if(path.size() == 0){
					pathing = false;//stop when the path has been completed
				}
				nexttime = false;//also here
			}
			if(PVector.sub(pos, ppos).mag() < speed*.2f){//check for stuck
				stuck++;
			}
			else{
				stuck = 0;
			}
			if(stuck >= 6){
				recalculate_path(map);
				stuck = 0;
			}
			ppos = pos.get();//and here
			if(pathing){
				return PVector.sub(path.get(path.size()-1),pos).normalize();
			}
			else{
				return new PVector();
			}
		}
		
		/**
		 * The direction row comes from the heading in quarter turns, with screen y pointing down:
		 * right is 0, down is 1, left is 2 or -2, and up is -1. Negative values wrap, so up
		 * becomes row 3 and -2 becomes row 2. Frames cycle 0 to 4 every frame_step milliseconds.
		 */
		public void display(){
			refresh_corners();
			
			int j = round(facing.heading()/HALF_PI);
			if(j >= 4){
				j -= 4;
			}
			if(j < 0){
				j += 4;
			}
			if(facing.mag() > .5f){
				image(walking[frame][j], pos.x - sprite.x, pos.y - sprite.y);
			}
			else{
				// The idle sheet has only 4 frames, so frame 4 is reset before it is used as an
				// index.
				if(frame>3){
					frame = 0;
				}
				image(idleing[frame][j], pos.x - sprite.x, pos.y - sprite.y);
			}
			if(millis() >= nMillis){
				if(frame == 4){
					frame = 0;
				}
				else{
					frame++;
				}
				nMillis = millis() + frame_step;
			}
		}
	}
	
	
	/**
	 * One room: a tile grid indexed [column][row] plus the objects placed in it. rows() returns
	 * the column count and columns() the row count, and A_Star uses them in that sense.
	 */
	class Map{
		Tile[][] map;
		ArrayList<Object> objects;
		
		Map(int I, int J){
			map = new Tile[I][J];
			objects = new ArrayList<Object>();
		}
		
		public int rows(){
			return map.length;
		}
		
		public int columns(){
			return map[0].length;
		}
		
		/**
		 * Room size in pixels.
		 */
		public float width(){
			return map.length*L;
		}
		
		public float height(){
			return map[0].length*L;
		}
		
		/**
		 * Walks backwards so removing an object does not skip the next one.
		 */
		public void tick(){
			for(int j=objects.size()-1;j>=0;j--){
				if(objects.get(j).tick()){
					objects.remove(j);
				}
			}
		}
		
		/**
		 * Draws only the tiles near the view. With transX = -500 and L = 40 it starts at column 12
		 * and stops before column 34 (N = 20), clamped to the grid. The caller must already have
		 * applied the translation.
		 */
		public void display(){
			int startX = constrain(floor(-transX/L), 0, map.length-1);
			int stopX = constrain(startX + N + 2, 0, map.length);
			int startY = constrain(floor(-transY/L), 0, map[0].length-1);
			int stopY = constrain(startY + N + 2, 0, map[0].length);
			for(int i=startX;i<stopX;i++){
			for(int j=startY;j<stopY;j++){
				map[i][j].display(i*L,j*L);
			}}
			for(Object O: objects){
				O.display();
			}
		}
		
		/**
		 * Draws every tile as a flat square of its colour c at cell size l into the given
		 * graphics, ignoring sprites.
		 */
		public void display(PGraphics pg, float l){
			for(int i=0;i<map.length;i++){
			for(int j=0;j<map[0].length;j++){
				pg.fill(map[i][j].c);
				pg.rect(i*l, j*l, l, l);
			}}
		}
	}
	
	
	/**
	 * A grid cell that is either solid or walkable and drawn as a flat colour or as sprite frames.
	 * A square image becomes one frame. An image whose height is a whole multiple of its width is
	 * cut into square frames stacked top to bottom, so 40 by 120 gives 3 frames. Any other shape
	 * leaves sprite null, and display then falls back to the colour.
	 */
	class Tile{
		PImage[] sprite;
		boolean solid;
		int c;
		int frame;
		int nMillis;
		
		Tile(boolean s, PImage p){
			solid = s;
			if(p.width != p.height){
				float ratio = (float)p.height/p.width;
				if(abs(ratio - floor(ratio)) == 0){//if whole
					int n = (int)(ratio);
					sprite = new PImage[n];
					for(int i=0;i<n;i++){
						sprite[i] = p.get(0, i*p.width, p.width, p.width);
					}
				}
			}
			else{
				sprite = new PImage[1];
				sprite[0] = p;
			}
			frame = 0;
		}
		
		/**
		 * Colour-only tile; sprite stays null.
		 */
		Tile(boolean s, int c){
			solid = s;
			this.c = c;
		}
		
		/**
		 * Plain tiles have no destination. Only Path overrides this, and Game.exe checks
		 * instanceof Path before calling it.
		 */
		public float[] destination(){
			return null;
		}
		
		/**
		 * Draws the current frame, then advances it at most once per frameStep milliseconds,
		 * wrapping to 0. Each tile keeps its own frame and timer.
		 */
		public void display(float x, float y){
			if(sprite == null){
				fill(c);
				rect(x, y, L, L);
			}
			else{
				image(sprite[frame], x, y);
				if(sprite.length > 1 && millis() > nMillis){
					nMillis = millis() + frameStep;
					frame = (frame < sprite.length-1) ? frame + 1 : 0;
				}
			}
		}
		
		/**
		 * Scales every frame to L by L. Game.resize calls it after changing L.
		 */
		public void resize(){
			if(sprite != null){
				for(int i=0;i<sprite.length;i++){
					sprite[i].resize(floor(L), floor(L));
				}
			}
		}
		
		/**
		 * Place and Transform compare this string with names from item spec files.
		 */
		public String type(){
			return "tile";
		}
	}
	
	
	/**
	 * Walkable door tile. dest is a room index, and x and y are a position in that room in tile
	 * units, which Game.exe multiplies by L.
	 */
	class Path extends Tile{
		int dest;
		float x, y;
		
		Path(int d, float x, float y){
			super(false, color(255,127,0));
			dest = d;
			this.x = x;
			this.y = y;
		}
		
		public float[] destination(){
			return new float[]{dest,x,y};
		}
		
		public String type(){
			return "path";
		}
	}
	
	
	/**
	 * Farm, Grass and Water take tile_sprites indices 0, 1 and 2, and tile_type lists their names
	 * in the same order.
	 */
	class Farm extends Tile{
		
		Farm(){
			super(false, tile_sprites[0]);
		}
		
		public String type(){
			return "farm";
		}
	}
	
	class Grass extends Tile{
		
		Grass(){
			super(false, tile_sprites[1]);
		}
		
		public String type(){
			return "grass";
		}
	}
	
	/**
	 * The only one of the three that is solid.
	 */
	class Water extends Tile{
		
		Water(){
			super(true, tile_sprites[2]);
		}
		
		public String type(){
			return "water";
		}
	}
	
	/**
	 * Returns -1 for an unknown name. Transform has no case for -1, so such a transform never
	 * applies.
	 */
	public int tile_type(String s){//must be the same order in allocation in Game
		String[] types = new String[]{"farm","grass","water"};
		for(int i=0;i<types.length;i++){
			if(s.equals(types[i])){
				return i;
			}
		}
		return -1;
	}
	
	
	/**
	 * A placeable thing defined by library files. The pixel width and height of the solid image
	 * are its footprint in tiles: resize multiplies them by L, and clicked compares them with tile
	 * indices. With growth_step > 0 it advances one phase every growth_step milliseconds up to
	 * phases - 1. Clicking it then drops yield_amt items named yield and sets killme, so Map.tick
	 * removes it.
	 */
	class Object{
		String name;
		PImage[] sprites;
		PImage solid;
		float x, y;//in pixel units
		/**
		 * In tiles: I = 5, cI = -1 and L = 40 give x = 160.
		 */
		int cI, cJ;//center adjustment
		int growth_step;//growth between phases of "sprites"
		int nMillis;//next millis checkpoint
		int phase, phases;
		String yield;
		int yield_amt;
		boolean killme = false;
	
		/**
		 * Used while reading library files. Sprite, solid image and specs are filled in later from
		 * separate files.
		 */
		Object(String n){
			name = n;
			growth_step = 0;
			phase = 0;
		}	
		/**
		 * Copy form for objects that do not grow; phases stays 0.
		 */
		Object(String n, PImage[] s, PImage l){
			name = n;
			sprites = s;
			solid = l;
			growth_step = 0;
			phase = 0;
		}	
		/**
		 * Copy form for growing objects. phase is left at 0, and the timer starts now, so the
		 * first phase change comes growth_step milliseconds after creation.
		 */
		Object(String n, PImage[] s, PImage l, int g, int p, String y, int ya, int ci, int cj){
			name = n;
			sprites = s;
			solid = l;
			growth_step = g;
			phases = p;
			yield = y;
			yield_amt = ya;
			cI = ci;
			cJ = cj;
			nMillis = millis();
		}
		/**
		 * The sorted file order puts "name solid.png" before "name.png" before "name.txt", since
		 * space sorts before '.' and 'p' before 't'. The image is therefore loaded before
		 * set_specs, so Phases can slice it.
		 */
		public void load_sprite(PImage p){
			sprites = new PImage[1];
			sprites[0] = p;
		}
		/**
		 * Each line is "Key:<tab>value". The key is scored against every parameter name with
		 * coincidence, the best score is kept, and it is applied only above typo_threshhold. Click
		 * sets cI and cJ, Growth step sets milliseconds per phase, Phases cuts the image into
		 * stacked frames, and Yield sets the item name and amount. Null data is ignored.
		 */
		public void set_specs(String[] data){
			String[] parameters = new String[]{
				"Click:",
				"Growth step:",
				"Phases:",
				"Yield:"
			};
			if(data != null){
				for(int i=0;i<data.length;i++){
					String[] sub_data = split(data[i], '\t');
					if(sub_data.length == 2){
						float[] coinc = new float[parameters.length];
						for(int j=0;j<coinc.length;j++){
							coinc[j] = coincidence(sub_data[0], parameters[j]);
						}
						// Only a strictly higher score replaces the current best, so a tie goes to
						// the earlier parameter.
						int theOne = 0;
						for(int j=1;j<coinc.length;j++){
							if(coinc[j] > coinc[theOne]){
								theOne = j;
							}
						}
						if(coinc[theOne] > typo_threshhold){
							switch(theOne){
							case 0:
								String[] line = split(sub_data[1], ' ');
								if(line.length == 2){
									cI = parseInt(line[0]);
									cJ = parseInt(line[1]);
								}
								else{
									println("ERROR: "+sub_data[1]);
								}
								break;
							case 1:
								growth_step = parseInt(sub_data[1]);
								nMillis = millis();
								break;
							case 2:
								phases = parseInt(sub_data[1]);
								phase = -1;
								if(sprites != null){
									PImage p = sprites[0].copy();
									sprites = new PImage[phases];
									// With a 32 by 96 image and 3 phases, h = 32 and the frames
									// start at y 0, 32 and 64.
									int h = floor(p.height/(float)phases);
									for(int j=0;j<phases;j++){
										sprites[j] = p.get(0, j*h, p.width, h);
									}
								}
								break;
							case 3:
								line = split(sub_data[1], ' ');
								if(line.length == 2){
									yield = line[0];
									yield_amt = parseInt(line[1]);
								}
								else{
									println("ERROR: "+sub_data[1]);
								}
								break;
							}
						}
					}
					else{
						println("ERROR: "+data[i]+": probably no tab.");
					}
				}
			}
		}
		
		/**
		 * Converts a tile position to pixels, adding the cI and cJ offset.
		 */
		public void set_pos(int I, int J){//in tile units
			x = (I+cI)*L;
			y = (J+cJ)*L;
		}
		
		/**
		 * nMillis is pushed forward only when a phase is added, so at the last phase nothing
		 * changes on later ticks.
		 */
		public boolean tick(){//returns true once killme is set
			if(growth_step > 0 && millis() > nMillis){
				if(phase < phases-1){
					phase++;
					nMillis = millis() + growth_step;
				}
			}
			return killme;
		}
		
		/**
		 * Reacts only when (I, J) lies inside the footprint and the object is a growing one at its
		 * last phase. It copies the library item named yield and adds yield_amt copies scattered
		 * up to .6 tiles around (I - .5, J - .5) × L, then marks itself for removal. Every other
		 * case returns false, which lets Game.exe use the selected item instead.
		 */
		public boolean clicked(int I, int J, Item[] item_library, ArrayList<Item> floor_items){
			if(I >= floor(x/L) && I < floor(x/L)+solid.width && J >= floor(y/L) && J < floor(y/L)+solid.height){
				if(growth_step > 0){
					if(phase == phases-1){
						Item it = null;
						for(int i=0;i<item_library.length;i++){
							if(item_library[i].name.equals(yield)){
								it = item_library[i].get();
								break;
							}
						}
						if(it != null){
							for(int i=0;i<yield_amt;i++){
								it.set_pos((I-.5f+random(-.6f,.6f))*L, (J-.5f+random(-.6f,.6f))*L);
								// set_pos changes the shared template, and each get copies its
								// current position, giving every dropped copy its own random spot.
								floor_items.add(it.get());
							}
							killme = true;
							return true;
						}
						else{
							return false;
						}
					}
					else{
						return false;
					}
				}
				else{
					return false;
				}
			}
			else{
				return false;
			}
		}
		
		/**
		 * phase must be a valid index into sprites.
		 */
		public void display(){
			image(sprites[phase], x, y);
		}
		
		/**
		 * Copies pass the same sprites array and solid image as this entry. A non-growing copy
		 * keeps only its name, sprites and solid image.
		 */
		public Object get(){
			if(growth_step > 0){
				return new Object(name, sprites, solid, growth_step, phases, yield, yield_amt, cI, cJ);
			}
			else{
				return new Object(name, sprites, solid);
			}
		}
		
		/**
		 * The target size depends only on the solid image and L, so repeating the call on images
		 * shared by library entries and placed copies gives the same result.
		 */
		public void resize(){
			if(sprites != null && solid != null){
				for(int i=0;i<sprites.length;i++){
					sprites[i].resize(floor(solid.width*L), floor(solid.height*L));
				}
			}
		}
	}
	
	
	/**
	 * An inventory or floor item. Fs are effects tried in order when the item is used, count is
	 * the stack size, and x and y are its pixel position while it lies on the floor.
	 */
	class Item{
		String name;
		int count;
		boolean consumable;
		PImage sprite;
		Function[] Fs;
		float x, y;
		
		/**
		 * Library form. Fs stays empty until set_specs runs.
		 */
		Item(String n){
			name = n;
			count = 1;
			Fs = new Function[0];
		}	
		Item(String n, PImage s, Function[] f, boolean c, float x, float y){
			name = n;
			sprite = s;
			Fs = f;
			count = 1;
			consumable = c;
			this.x = x;
			this.y = y;
			arrayCopy(f,Fs);
		}
		
		/**
		 * Fs gets one slot per line, and each effect sits at the index of its line. Consumable
		 * lines and bad lines leave null slots, which exe skips. "Transform:<tab>grass farm" turns
		 * grass into tile type 0. Place takes a tile type and an object name, Consume takes a
		 * nutrition value, and Consumable is read with Boolean.parseBoolean.
		 */
		public void set_specs(String[] data){
			String[] parameters = new String[]{
				"Transform:",
				"Place:",
				"Consume:",
				"Consumable:"
			};
			Fs = new Function[data.length];
			for(int i=0;i<data.length;i++){
				String[] sub_data = split(data[i], '\t');
				if(sub_data.length == 2){
					float[] coinc = new float[parameters.length];
					for(int j=0;j<coinc.length;j++){
						coinc[j] = coincidence(sub_data[0], parameters[j]);
					}
					int theOne = 0;
					for(int j=1;j<coinc.length;j++){
						if(coinc[j] > coinc[theOne]){
							theOne = j;
						}
					}
					if(coinc[theOne] > typo_threshhold){
						switch(theOne){
						case 0:
							String[] line = split(sub_data[1], ' ');
							if(line.length == 2){
								Fs[i] = new Transform(line[0], line[1]);
							}
							else{
								println("ERROR: "+sub_data[1]);
							}
							break;
						case 1:
							line = split(sub_data[1], ' ');
							if(line.length == 2){
								Fs[i] = new Place(line[0], line[1]);
							}
							else{
								println("ERROR: "+sub_data[1]);
							}
							break;
						case 2:
							Fs[i] = new Consume(parseInt(sub_data[1]));
							break;
						case 3:
							consumable = Boolean.parseBoolean(sub_data[1]);
							break;
						}
					}
				}
				else{
					println("ERROR: "+data[i]+": probably no tab.");
				}
			}
		}
		
		public void set_pos(float x, float y){
			this.x = x;
			this.y = y;
		}
		
		/**
		 * Runs the effects in order and stops at the first that succeeds. A consumable item then
		 * loses one from count, and Game.exe clears slots whose count reaches 0 at the start of
		 * the next frame.
		 */
		public void exe(Map map, int I, int J, Object[] obj_library, Entity E){
			for(int i=0;i<Fs.length;i++){
				if(Fs[i] != null){
					if(Fs[i].exe(map, I, J, obj_library, E)){
						if(consumable){
							count--;
						}
						break;
					}
				}
			}
		}
		
		/**
		 * Draws at a given screen spot, used for inventory cells.
		 */
		public void display(float X, float Y){
			image(sprite, X, Y);
		}
		
		/**
		 * Floor drawing, offset half a sprite width right and one sprite height down from x, y.
		 */
		public void display(){
			image(sprite, x + .5f*sprite.width, y+sprite.height);
		}
		
		/**
		 * A copy always starts with count 1.
		 */
		public Item get(){
			return new Item(name, sprite, Fs, consumable, x, y);
		}
	}
	
	/**
	 * Base effect. exe returns true only when the effect changed something, which Item.exe uses to
	 * stop and to use up the item.
	 */
	class Function{
		Function(){
			
		}
		
		public boolean exe(Map map, int I, int J, Object[] obj_library, Entity E){
			return false;
		}
	}
	
	/**
	 * Applies only when the clicked tile's type string equals type. It then copies the library
	 * object named obj, positions it at the tile and adds it to the room.
	 */
	class Place extends Function{
		String type;
		String obj;
		Place(String t, String o){
			type = t;
			obj = o;
		}
		public boolean exe(Map map, int I, int J, Object[] obj_library, Entity E){
			if(map.map[I][J].type().equals(type)){
				Object O = null;
				for(int i=0;i<obj_library.length;i++){
					if(obj_library[i].name.equals(obj)){
						O = obj_library[i].get();
						O.set_pos(I,J);
						break;
					}
				}
				if(O != null){
					map.objects.add(O);
					return true;
				}
				else{
					return false;
				}
			}
			else{
				return false;
			}
		}
	}
	
	/**
	 * set is the tile_type index of the replacement, and each successful call puts a fresh tile
	 * object in the grid.
	 */
	class Transform extends Function{
		String target;
		int set;
		
		Transform(String t, String s){
			target = t;
			set = tile_type(s);
		}
		
		public boolean exe(Map map, int I, int J, Object[] obj_library, Entity E){
			if(map.map[I][J].type().equals(target)){
				switch(set){
				case 0:
					map.map[I][J] = new Farm();
					return true;
				case 1:
					map.map[I][J] = new Grass();
					return true;
				case 2:
					map.map[I][J] = new Water();
					return true;
				}
				return false;
			}
			else{
				return false;
			}
		}
	}
	
	/**
	 * Applies on any tile and always succeeds.
	 */
	class Consume extends Function{
		int nutritional_value;
		
		Consume(int n){
			nutritional_value = n;
		}
		
		public boolean exe(Map map, int I, int J, Object[] obj_library, Entity E){
			E.nutrition += nutritional_value;
			return true;
		}
	}
	
	
	public void keyTyped(){
		game.keyTyped();
	}
	
	public void keyReleased(){
		game.keyReleased();
	}
	
	public void mouseReleased(){
		game.mouseReleased();
	}
	
	public void mouseWheel(MouseEvent E){
		game.mouseWheel(E);
	}
	
	
	/**
	 * Owns the world, the libraries, the player and the inventory, and runs one frame per exe
	 * call.
	 */
	class Game{
		/**
		 * One Map per png file in data/world, in sorted name order. currentMap starts at 1.
		 */
		Map[] world;
		Entity Player;
		
		/**
		 * Templates. Placed objects and items are made by calling get on them.
		 */
		Object[] obj_library;
		Item[] item_library;
		/**
		 * Nine slots shown as a 3 by 3 grid; null means empty.
		 */
		Item[] player_items;
		ArrayList<Item> floor_items;
		/**
		 * Selected slot from 0 to 8, set by number keys and the mouse wheel.
		 */
		int selected;
		PImage item_display_grid, item_display_numbers, item_display_selection;
		/**
		 * Top-left of the inventory grid image, in the bottom-right window corner, and the size of
		 * one cell.
		 */
		float idg_x, idg_y, idg_l;
		
		
		int currentMap;
		boolean w, a, s, d;
		
		/**
		 * Per room, object indices in drawing order sorted by bottom edge. -1 marks the player and
		 * -2 marks padding.
		 */
		int[][] y_index;
		
		/**
		 * Player y from the previous frame. It starts at 0 and the player starts far from y 0, so
		 * the first frame always builds y_index before it is read.
		 */
		float pPy;
		
		/**
		 * Steps run in order: tile sprites, rooms and connections, object library, item library,
		 * placements, player, then resize to scale every loaded image to L.
		 */
		Game(){
			currentMap = 1;
			L = 40;
			N = floor(width/L);
			//tiles
			File file = new File(sketchPath()+"/data/world/tiles/");
			// Sorting keeps file indices stable. Farm, Grass and Water rely on indices 0, 1 and 2.
			String[] l = sort(file.list());
			tile_sprites = new PImage[l.length];
			for(int i=0;i<l.length;i++){
				tile_sprites[i] = loadImage(sketchPath()+"/data/world/tiles/"+l[i]);
			}
			//rooms & connections
			file = new File(sketchPath()+"/data/world/");
			l = sort(file.list());
			PImage[] rooms = new PImage[0];
			String[] conns = new String[0];
			// In data/world, png files become rooms and a file whose name starts with
			// "connections" is read as lines. Other entries, such as the subfolders, match neither
			// test and are skipped.
			for(int i=0;i<l.length;i++){
				String[] q = split(l[i],'.');
				if(q[q.length-1].equals("png")){
					rooms = (PImage[])append(rooms, loadImage("world/"+l[i]));
				}
				else if(q[0].equals("connections")){
					conns = loadStrings("world/"+l[i]);
				}
			}
			world = new Map[rooms.length];
			for(int o=0;o<world.length;o++){
				// One tile per pixel: image x gives column i and image y gives row j.
				world[o] = new Map(rooms[o].width, rooms[o].height);
				for(int i=0;i<rooms[o].width;i++){
				for(int j=0;j<rooms[o].height;j++){
					// get returns the pixel as an ARGB int. Any colour not listed becomes a
					// walkable tile of that colour.
					switch(rooms[o].get(i,j)){
					case -16777216://black
						world[o].map[i][j] = new Tile(true, color(0));
						break;
					case -8421505://grey
						world[o].map[i][j] = new Tile(true, color(127));
						break;
					case -1://white
						world[o].map[i][j] = new Tile(false, color(255));
						break;
					case -10772261://blue
						world[o].map[i][j] = new Water();
						break;
					case -9571197://green
						world[o].map[i][j] = new Grass();
						break;
					case -8887226://brown
						world[o].map[i][j] = new Tile(true, -8887226);
						break;
					case -33024://orange
						// Looks up a "room i j dest x y" line for this pixel. With no match the
						// tile stays walkable orange and a message is printed.
						float[] d = find_connection(o, i, j, conns);
						if(d.length == 3){
							world[o].map[i][j] = new Path(round(d[0]), d[1], d[2]);
						}
						else{
							world[o].map[i][j] = new Tile(false, -33024);
							println("unconnected path: "+o+": "+i+"x"+j);
						}
						break;
					default:
						world[o].map[i][j] = new Tile(false, rooms[o].get(i,j));
						break;
					}
				}}
			}
			configure_translation();
			//objects
			file = new File(sketchPath()+"/data/world/objects/");
			l = sort(file.list());
			// Sized for three files per object and filled in first-seen order. filled counts
			// distinct names.
			obj_library = new Object[floor(l.length/3.0f)];
			int filled = 0;
			String[] suffixes = new String[]{".png", " solid.png", ".txt"};
			for(int i=0;i<l.length;i++){
				// The name ends at the first space or '.', and the rest is the suffix: "tree
				// solid.png" gives "tree" and " solid.png", type 1. With neither character, end
				// stays 0 and the name is empty.
				int end = 0;
				for(int j=0;j<l[i].length();j++){
					if(l[i].charAt(j) == ' ' || l[i].charAt(j) == '.'){
						end = j;
						break;
					}
				}
				String name = l[i].substring(0,end);
				int theEQ = -1;
				for(int j=0;j<filled;j++){
					if(name.equals(obj_library[j].name)){
						theEQ = j;
						break;
					}
				}
				if(theEQ == -1){
					theEQ = filled;
					obj_library[theEQ] = new Object(name);
					filled++;
				}
				String suffix = l[i].substring(end);
				int theType = -1;
				for(int j=0;j<suffixes.length;j++){
					if(suffix.equals(suffixes[j])){
						theType = j;
						break;
					}
				}
				if(theType >= 0){
					switch(theType){
					case 0:
						obj_library[theEQ].load_sprite(loadImage(sketchPath()+"/data/world/objects/"+l[i]));
						break;
					case 1:
						obj_library[theEQ].solid = loadImage(sketchPath()+"/data/world/objects/"+l[i]);
						break;
					case 2:
						obj_library[theEQ].set_specs(loadStrings(sketchPath()+"/data/world/objects/"+l[i]));
						break;
					}
				}
				else{
					println("ERROR: file has either too many or too few '.'");
				}
			}
			//items
			file = new File(sketchPath()+"/data/world/items/");
			l = sort(file.list());
			// Sized for two files per item, an image and a spec.
			item_library = new Item[floor(l.length*.5f)];
			filled = 0;
			suffixes = new String[]{".png", ".txt"};
			for(int i=0;i<l.length;i++){
				int end = 0;
				for(int j=0;j<l[i].length();j++){
					if(l[i].charAt(j) == ' ' || l[i].charAt(j) == '.'){
						end = j;
						break;
					}
				}
				String name = l[i].substring(0,end);
				int theEQ = -1;
				for(int j=0;j<filled;j++){
					if(name.equals(item_library[j].name)){
						theEQ = j;
						break;
					}
				}
				if(theEQ == -1){
					theEQ = filled;
					item_library[theEQ] = new Item(name);
					filled++;
				}
				String suffix = l[i].substring(end);
				int theType = -1;
				for(int j=0;j<suffixes.length;j++){
					if(suffix.equals(suffixes[j])){
						theType = j;
						break;
					}
				}
				if(theType >= 0){
					switch(theType){
					case 0:
						item_library[theEQ].sprite = loadImage(sketchPath()+"/data/world/items/"+l[i]);
						break;
					case 1:
						item_library[theEQ].set_specs(loadStrings(sketchPath()+"/data/world/items/"+l[i]));
						break;
					}
				}
				else{
					println("ERROR: file has either too many or too few '.'");
				}
			}
			//object placement
			l = loadStrings(sketchPath()+"/data/world/objects.txt");
			for(int i=0;i<l.length;i++){
				String[] sl = split(l[i],'\t');
				if(sl.length == 3){
					int map = parseInt(sl[1]);
					if(map >= 0){
						String name = sl[0];
						Object obj = null;
						for(int j=0;j<obj_library.length;j++){
							if(obj_library[j].name.equals(name)){
								obj = obj_library[j].get();
								break;
							}
						}
						if(obj != null){
							String[] ssl = split(sl[2], ' ');
							obj.x = parseFloat(ssl[0])*L;
							obj.y = parseFloat(ssl[1])*L;
							world[map].objects.add(obj);
						}
					}
				}
			}
			//Player Stuff
			Player = new Entity();
			// A scale of L/16 makes 16-pixel cells one tile wide. Anchor fractions (.5, .85) put
			// pos near the sprite's feet.
			Player.load_sprites(loadImage("bunny walk.png"),loadImage("bunny idle.png"),L/16.0f,.5f,.85f);
			// Centre of tile (49, 39).
			Player.pos = new PVector(49.5f*L, 39.5f*L);
			player_items = new Item[9];
			// The first two slots get copies of the second and first library items in sorted name
			// order.
			player_items[0] = item_library[1].get();
			player_items[1] = item_library[0].get();
			
			selected = 1;
			
			resize(40);
			
			floor_items = new ArrayList<Item>();
			
			item_display_grid = loadImage("item display grid.png");
			idg_x = width - item_display_grid.width;
			idg_y = height - item_display_grid.height;
			// The grid image minus its 4-pixel border, split into 3 cells: 124 pixels wide gives
			// 40 per cell.
			idg_l = (item_display_grid.width-4)/3.0f;
			item_display_numbers = loadImage("item display number.png");
			item_display_selection = loadImage("item display selection.png");
		}
		
		/**
		 * Sets L, then rescales library objects, the source tile sprites to width L with
		 * proportional height, and the objects and tiles of the rooms looped over.
		 */
		public void resize(float nl){
			L = nl;
			for(int i=0;i<obj_library.length;i++){
				obj_library[i].resize();
			}
			for(int i=0;i<tile_sprites.length;i++){
				tile_sprites[i].resize(parseInt(L), round(tile_sprites[i].height/tile_sprites[i].width*L));
			}
			for(int m=1;m<world.length;m++){
				for(int o=0;o<world[m].objects.size();o++){
					world[m].objects.get(o).resize();
				}
				for(int i=0;i<world[m].map.length;i++){
				for(int j=0;j<world[m].map[0].length;j++){
					world[m].map[i][j].resize();
				}}
			}
		}
		
		/**
		 * For every room, pads to the largest object count plus one slot for the player. Each
		 * object's key is its y plus its first sprite's height, padding gets 100000000 so it sorts
		 * last, and the player's key is pos.y. A bubble sort moves the indices along with the
		 * keys. Example: bottoms 300 and 120, player 200, size 3 give indices [1, -1, 0, -2].
		 */
		public void update_y_index(){
			int size = 0;
			for(int m=0;m<world.length;m++){
				if(world[m].objects.size() > size){
					size = world[m].objects.size();
				}
			}
			float[][] ys = new float[world.length][size+1];
			y_index = new int[world.length][size+1];
			for(int m=0;m<world.length;m++){
				for(int o=0;o<size;o++){
					if(o < world[m].objects.size()){
						ys[m][o] = world[m].objects.get(o).y + world[m].objects.get(o).sprites[0].height;
						y_index[m][o] = o;
					}
					else{
						ys[m][o] = 100000000;
						y_index[m][o] = -2;
					}
				}
				ys[m][size] = Player.pos.y;
				y_index[m][size] = -1;
				//order
				boolean x = true;
				while(x){
					x = false;
					for(int i=0;i<ys[m].length-1;i++){
						if(ys[m][i] > ys[m][i+1]){
							float q = ys[m][i+1];
							ys[m][i+1] = ys[m][i];
							ys[m][i] = q;
							int Q = y_index[m][i+1];
							y_index[m][i+1] = y_index[m][i];
							y_index[m][i] = Q;
							x = true;
						}
					}
				}
			}
		}
		
		/**
		 * Sets held-direction flags. Digits 1 to 9 select slots 0 to 8, and any typed key cancels
		 * path following.
		 */
		public void keyTyped(){
			if(key == 'w' || key == 'W'){
				w = true;
			}
			if(key == 's' || key == 'S'){
				s = true;
			}
			if(key == 'a' || key == 'A'){
				a = true;
			}
			if(key == 'd' || key == 'D'){
				d = true;
			}
			
			if(key == '1' || key == '2' || key == '3' || key == '4' || key == '5' || key == '6' || key == '7' || key == '8' || key == '9'){
				selected = key - 49;
			}
			//key holds the typed char, and 49 is the char '1'
			
			Player.pathing = false;//any typed key cancels the player path
		}
		
		public void keyReleased(){
			if(key == 'w' || key == 'W'){
				w = false;
			}
			if(key == 's' || key == 'S'){
				s = false;
			}
			if(key == 'a' || key == 'A'){
				a = false;
			}
			if(key == 'd' || key == 'D'){
				d = false;
			}
		}
		
		/**
		 * M is the click in world pixels. A left click acts only within 1.5 tiles of the player,
		 * 60 pixels at L = 40. Objects get the first chance and the first that reacts stops the
		 * loop; otherwise the selected item's effects run on the clicked tile. A right click asks
		 * for a path to the clicked point.
		 */
		public void mouseReleased(){
			PVector M = new PVector(mouseX - transX, mouseY - transY);
			if(mouseButton == LEFT){
				int I = floor(M.x/L);
				int J = floor(M.y/L);
				if(Player.pos.dist(M) < 1.5f*L){
					boolean interacted_w_obj = false;
					for(int i=0;i<world[currentMap].objects.size();i++){
						if(world[currentMap].objects.get(i).clicked(I, J, item_library, floor_items)){
							interacted_w_obj = true;
							break;
						}
					}
					if(!interacted_w_obj){
						if(player_items[selected] != null){
							player_items[selected].exe(world[currentMap], I, J, obj_library, Player);
						}
					}
				}
			}
			else if(mouseButton == RIGHT){
				Player.receive_path(M.x,M.y,world[currentMap]);
			}
		}
		
		/**
		 * Only amounts of exactly 1 or -1 move the selection, wrapping between 0 and 8.
		 */
		public void mouseWheel(MouseEvent E){
			float wheel = E.getAmount();
			if(wheel == 1){
				selected = selected < 8 ? selected + 1 : 0;
			}
			else if(wheel == -1){
				selected = selected > 0 ? selected - 1 : 8;
			}
		}
		
		/**
		 * A room that fits the window on an axis is centred and fixed on it: 15 tiles at L = 40 is
		 * 600 pixels, so in an 800-wide window transX = 100.
		 */
		public void configure_translation(){
			if(world[currentMap].width() <= width){
				transX = (width-world[currentMap].width())/2.0f;
				dynamic_tx = false;
			}
			else{
				dynamic_tx = true;
			}
			if(world[currentMap].height() <= height){
				transY = (height-world[currentMap].height())/2.0f;
				dynamic_ty = false;
			}
			else{
				dynamic_ty = true;
			}
		}
		
		/**
		 * Keeps the player at the window centre, but clamps the offset between width minus room
		 * width and 0 so no space outside the room shows. A 4000-pixel room with the player at x
		 * 1000 gives transX = -600.
		 */
		public void update_translation(){
			if(dynamic_tx){
				if(Player.pos.x - cx < 0){
					transX = 0;
				}
				else if(Player.pos.x + cx > world[currentMap].width()){
					transX = -world[currentMap].width() + width;
				}
				else{
					transX = -Player.pos.x + cx;
				}
			}
			if(dynamic_ty){
				if(Player.pos.y - cy < 0){
					transY = 0;
				}
				else if(Player.pos.y + cy > world[currentMap].height()){
					transY = -world[currentMap].height() + height;
				}
				else{
					transY = -Player.pos.y + cy;
				}
			}
		}
		
		/**
		 * One frame: inventory cleanup, growth ticks, pickups, slot merging, world drawing,
		 * movement with collision, depth-sorted objects, player, floor items, the inventory
		 * overlay, then the room switch and camera update.
		 */
		public void exe(){
			background(0);
			
			println(currentMap, Player.pos.x, Player.pos.y);
			//clean up player inventory
			for(int i=0;i<player_items.length;i++){
				if(player_items[i] != null && player_items[i].count <= 0){
					player_items[i] = null;
				}
			}
			
			// Ticks the rooms from index 1 on, whatever room is shown.
			for(int j=1;j<world.length;j++){
				world[j].tick();
			}
			//check for items picked up by player
			for(int j=floor_items.size()-1;j>=0;j--){
				if(dist(Player.pos.x, Player.pos.y, floor_items.get(j).x, floor_items.get(j).y) < 1.2f*L){
					boolean added = false;
					for(int i=0;i<player_items.length;i++){
						if(player_items[i] != null && player_items[i].name.equals(floor_items.get(j).name)){
							player_items[i].count++;
							floor_items.remove(j);
							added = true;
							break;
						}
					}
					if(!added){
						for(int i=0;i<player_items.length;i++){
							if(player_items[i] == null && j < floor_items.size()){
								player_items[i] = floor_items.get(j).get();
								floor_items.remove(j);
								break;
							}
						}
					}
				}
			}
			//clean up player inventory
			for(int i=1;i<player_items.length;i++){
			for(int j=0;j<i;j++){
				if(player_items[i] != null && player_items[j] != null && player_items[i].name.equals(player_items[j].name)){
					int n = min(i,j);
					int x = max(i,j);
					player_items[n].count += player_items[x].count;
					player_items[x] = null;
				}
			}}
			
			stroke(180);
			
			pushMatrix();
			translate(transX, transY);

			world[currentMap].display();//this draws tiles and the furniture
			
			PVector dir = new PVector();
			if(Player.pathing){
				dir = Player.path_dir(world[currentMap]);
			}
			else{//user control of player
				if(w){
					dir.add(0,-1);
				}
				if(a){
					dir.add(-1,0);
				}
				if(s){
					dir.add(0,1);
				}
				if(d){
					dir.add(1,0);
				}
				// Normalising keeps diagonal input from moving faster than straight input.
				dir.normalize();
			}
		
			PVector[] newPos = Player.movement(dir);//collisions:
			int[] I = new int[4];
			for(int i=0;i<4;i++){
				I[i] = floor(newPos[i].x/L);
			}
			int[] J = new int[4];
			for(int i=0;i<4;i++){
				J[i] = floor(newPos[i].y/L);
			}
			
			// Tests the x move alone: new columns with the old rows. A column outside the room
			// counts as blocked.
			boolean blocked = false;
			int blocks = 0;
			for(int i=0;i<4;i++){
				int y = floor(Player.corners[i].y/L);
				if(I[i] >= 0 && I[i] < world[currentMap].map.length){
					if(world[currentMap].map[I[i]][y].solid){
						blocked = true;
						break;
					}
				}
				else{
					blocked = true;
				}
			}
			if(blocked){
				blocks++;
			}
			else{
				Player.moveX(dir);
			}
		
			blocked = false;
			// Tests the y move with the corner columns from before the x move.
			for(int i=0;i<4;i++){
				int x = floor(Player.corners[i].x/L);
				if(J[i] >= 0 && J[i] < world[currentMap].map[0].length){
					if(world[currentMap].map[x][J[i]].solid){
						blocked = true;
						break;
					}
				}
				else{
					blocked = true;
				}
			}
			if(blocked){
				blocks++;
			}
			else{
				Player.moveY(dir);
			}
			
			// Both axes blocked while following a path means the path no longer fits, so it is
			// rebuilt.
			if(blocks == 2 && Player.pathing){
				Player.recalculate_path(world[currentMap]);
			}
			
			if(pPy != Player.pos.y){
				update_y_index();
			}
			pPy = Player.pos.y;
			
			// Draws objects in y_index order, skips the player marker -1 and stops at the first
			// padding entry.
			for(int i=0;i<y_index[currentMap].length;i++){
				if(y_index[currentMap][i] >= 0){
					if(y_index[currentMap][i] < world[currentMap].objects.size()){
						world[currentMap].objects.get(y_index[currentMap][i]).display();
					}
				}
				else if(y_index[currentMap][i] != -1){
					break;
				}
			}
			
			Player.display();
			
			for(int i=0;i<floor_items.size();i++){
				floor_items.get(i).display();
			}
			
			// Everything after this is drawn in screen space.
			popMatrix();
			
			fill(0);
			
			image(item_display_grid, idg_x, idg_y);
			// Slot i + 3j sits at column i and row j, so slot 4 is the centre cell. A count is
			// drawn only for stacks larger than one.
			for(int j=0;j<3;j++){
			for(int i=0;i<3;i++){
				if(player_items[i+3*j] != null){
					player_items[i+3*j].display(idg_x + 2 + i*idg_l, idg_y + 2 + j*idg_l);
					if(player_items[i+3*j].count > 1){
						text(player_items[i+3*j].count, idg_x + 6 + i*idg_l, idg_y + 2 + j*idg_l + idg_l*.75f);
					}
				}
			}}
			image(item_display_numbers, idg_x, idg_y);
			if(selected >= 0 && selected < 9){
				// selected 7 gives row 2, column 1.
				int j = floor(selected/3.0f);
				int i = selected - 3*j;
				image(item_display_selection, idg_x + 2 + i*idg_l, idg_y + 2 + j*idg_l);
			}
			
			//room connection:
			Tile current_tile = world[currentMap].map[Player.current_I][Player.current_J];
			if(current_tile instanceof Path){
				float[] n = current_tile.destination();
				currentMap = (int)(n[0]);
				Player.pos = new PVector(n[1]*L, n[2]*L);
				Player.current_I = floor(Player.pos.x/L);
				Player.current_J = floor(Player.pos.y/L);
				Player.pathing = false;
				Player.refresh_corners();
				configure_translation();
			}
			update_translation();
		}
	}
	
	/**
	 * Each line is "room i j dest x y" separated by spaces. It returns an empty array when no line
	 * matches, and when several match the last one wins.
	 */
	public float[] find_connection(int o, int i, int j, String[] conns){
		float[] out = new float[0];
		for(int a=0;a<conns.length;a++){
			String[] q = split(conns[a], ' ');
			if(parseInt(q[0]) == o && parseInt(q[1]) == i && parseInt(q[2]) == j){
				out = new float[3];
				out[0] = parseInt(q[3]);
				out[1] = parseFloat(q[4]);
				out[2] = parseFloat(q[5]);
			}
		}
		return out;
	}
	
	/**
	 * equals takes an Index, so it overloads rather than overrides the language's equals. List
	 * lookups therefore go through contains below.
	 */
	class Index{
		int i, j;
		
		Index(int i, int j){
			this.i = i;
			this.j = j;
		}
		
		public boolean equals(Index b){
			if(i == b.i && j == b.j){
				return true;
			}
			else{
				return false;
			}
		}
		
		public Index get(){
			return new Index(i,j);
		}
	}
	
	
	/**
	 * 8-neighbour A* over the tile grid. -1 in gScore or fScore means unscored. Each round takes
	 * the open node with the lowest non-negative fScore, scanning from the end so ties go to the
	 * later entry. It returns the path goal first, or null when the open set empties without
	 * reaching the goal, which includes a solid goal.
	 */
	public ArrayList<Index> A_Star(Index start, Index goal, Map map){
		ArrayList<Index> closedSet = new ArrayList<Index>();
		ArrayList<Index> openSet = new ArrayList<Index>();
		openSet.add(start);
		
		Index[][] cameFrom = new Index[map.rows()][map.columns()];
	
		float[][] gScore = new float[map.rows()][map.columns()];
		for(int i=0;i<map.rows();i++){
		for(int j=0;j<map.columns();j++){
			gScore[i][j] = -1;
		}}
		gScore[start.i][start.j] = 0;
		
		float[][] fScore = new float[map.rows()][map.columns()];//gScore + heuristic
		for(int i=0;i<map.rows();i++){
		for(int j=0;j<map.columns();j++){
			fScore[i][j] = -1;
		}}
		fScore[start.i][start.j] = heuristic_cost_estimate(start, goal);
		
		float r = sqrt(2);
		// Even u are diagonals costing sqrt(2): u = 0 is (-1, -1), 2 is (1, -1), 4 is (1, 1) and 6
		// is (-1, 1). Odd u are straight steps costing 1.
		int[] ik = new int[]{-1,0,1,1,1,0,-1,-1};
		int[] jk = new int[]{-1,-1,-1,0,1,1,1,0};
		float[] dist = new float[]{r,1,r,1,r,1,r,1};
		
		while(openSet.size() > 0){
			float[] openSet_fscores = new float[openSet.size()];
			for(int u=0;u<openSet.size();u++){
				openSet_fscores[u] = fScore[openSet.get(u).i][openSet.get(u).j];
			}
			int theU = openSet.size()-1;
			int theI = openSet.get(theU).i;
			int theJ = openSet.get(theU).j;
			float small = (fScore[openSet.get(theU).i][openSet.get(theU).j] >= 0) ? fScore[openSet.get(theU).i][openSet.get(theU).j] : 9999999;
			for(int u=openSet_fscores.length-2;u>=0;u--){
				if(openSet_fscores[u] >= 0 && openSet_fscores[u] < small){
					small = openSet_fscores[u];
					theI = openSet.get(u).i;
					theJ = openSet.get(u).j;
					theU = u;
				}
			}
			Index current = new Index(theI, theJ);
			if(current.equals(goal)){
				return reconstruct_path(cameFrom, start, goal);
			}
			openSet.remove(theU);
			closedSet.add(current.get());
			for(int u=0;u<8;u++){
				int ni = current.i + ik[u];
				int nj = current.j + jk[u];
				if(ni >= 0 && ni < map.rows() && nj >= 0 && nj < map.columns()){
					Index neighbor = new Index(ni, nj);
					if(!map.map[ni][nj].solid){
						// Straight moves keep oi at -1, so the test below passes at once.
						int oi = -1;
						int oj = -1;
						switch(u){//for diagonal moves, check the two adjacent orthogonal tiles for obstruction
						case 0:
							oi = current.i - 1;
							oj = current.j - 1;
							break;
						case 2:
							oi = current.i + 1;
							oj = current.j - 1;
							break;
						case 4:
							oi = current.i + 1;
							oj = current.j + 1;
							break;
						case 6:
							oi = current.i - 1;
							oj = current.j + 1;
							break;
						}
						// A diagonal is allowed only if both tiles it cuts past are open; for u =
						// 0 that means (i - 1, j) and (i, j - 1).
						if(oi < 0 || oi >= map.rows() || oj < 0 || oj >= map.columns() || (!map.map[oi][current.j].solid && !map.map[current.i][oj].solid)){
							if(!contains(closedSet, neighbor)){
								float tentative_gScore = gScore[current.i][current.j] + dist[u];
								// A new node is always scored. A known node is rescored only when
								// the new cost is lower.
								if(!contains(openSet, neighbor)){
									openSet.add(neighbor);
								}
								else if(tentative_gScore >= gScore[neighbor.i][neighbor.j] && gScore[neighbor.i][neighbor.j] >= 0){
									continue;
								}
								cameFrom[ni][nj] = current.get();
								gScore[ni][nj] = tentative_gScore;
								fScore[ni][nj] = gScore[ni][nj] + heuristic_cost_estimate(neighbor, goal);
							}
						}
					}
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Straight-line distance in tiles, which never exceeds the cost of the 1 and sqrt(2) steps
	 * used by A_Star.
	 */
	public float heuristic_cost_estimate(Index a, Index b){
		return dist(a.i,a.j,b.i,b.j);
	}
	
	
	/**
	 * Follows cameFrom back from the goal, so the list runs goal to start. If start equals goal it
	 * holds just the goal.
	 */
	public ArrayList<Index> reconstruct_path(Index[][] cameFrom, Index start, Index goal){
		ArrayList<Index> tp = new ArrayList<Index>();//total path
		tp.add(goal);
		while(!tp.get(tp.size()-1).equals(start)){
			tp.add(cameFrom[tp.get(tp.size()-1).i][tp.get(tp.size()-1).j].get());
		}
		return tp;
	}
	
	
	/**
	 * Linear search using Index.equals.
	 */
	public boolean contains(ArrayList<Index> list, Index item){
		for(int i=0;i<list.size();i++){
			if(list.get(i).equals(item)){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Lists every cell a segment between cell centres passes through, including both cells where
	 * it crosses a corner exactly. Example (0, 0) to (2, 1): dx = 2, dy = 1, error starts at 2.
	 * The first step adds (1, 0). The second raises error to 6 > 4, steps y, and since 2 + 4 > 4
	 * adds (1, 1) and then (2, 1).
	 */
	public ArrayList<PVector> Bresenham_plus(int x1, int y1, int x2, int y2){
		int y=y1;
		int x=x1;
		
		int dx=x2-x;
		int dy=y2-y;
		
		ArrayList<PVector> v = new ArrayList<PVector>();
		v.add(new PVector(x1,y1));
		
		int ystep;
		if(dy < 0){
			ystep = -1;
			dy = -dy;
		}
		else{
			ystep = 1;
		}
		
		int xstep;
		if(dx < 0){
			xstep = -1;
			dx = -dx;
		}
		else{
			xstep = 1;
		}
		
		int ddy = 2*dy;
		int ddx = 2*dx;
		if(ddx >= ddy){
			int error = dx;
			int errorprev = dx;
			for(int i=0;i<dx;i++){
				x += xstep;
				error += ddy;
				if(error>ddx){
					y += ystep;
					error -= ddx;
					if(error+errorprev<ddx){
						v.add(new PVector(x,y-ystep));
					}
					else if(error+errorprev>ddx){
						v.add(new PVector(x-xstep,y));
					}
					else{
						v.add(new PVector(x,y-ystep));
						v.add(new PVector(x-xstep,y));
					}
				}
				v.add(new PVector(x,y));
				errorprev = error;
			}
		}
		else{
			int error = dy;
			int errorprev = dy;
			for(int i=0;i<dy;i++){
				y += ystep;
				error += ddx;
				if(error>ddy){
					x += xstep;
					error -= ddy;
					if(error+errorprev<ddy){
						v.add(new PVector(x-xstep,y));
					}
					else if(error+errorprev>ddy){
						v.add(new PVector(x,y-ystep));
					}
					else{
						v.add(new PVector(x-xstep,y));
						v.add(new PVector(x,y-ystep));
					}
				}
				v.add(new PVector(x,y));
				errorprev = error;
			}
		}
		
		return v;
	}
	
	
	/**
	 * Fraction of positions, over the shorter length, whose characters are equal or differ by 32,
	 * which for ASCII letters is a case difference. "Phase:" against "Phases:" gives 5 of 6.
	 */
	public float coincidence(String a, String b){//returns % coincidence
		int N = min(a.length(), b.length());
		int eq = 0;
		for(int i=0;i<N;i++){
			if(a.charAt(i) == b.charAt(i)){
				eq++;
			}
			else if((char)(a.charAt(i) - 32) == b.charAt(i)){
				eq++;
			}
			else if((char)(a.charAt(i) + 32) == b.charAt(i)){
				eq++;
			}
		}
		return (float)eq/N;
	}
	
	
	/**
	 * Bubble-sorts k in place and returns the original indices in ascending order of value: [3, 1,
	 * 2] gives [1, 2, 0].
	 */
	public int[] indices_in_ascending_order(float[] k){
		int[] indices = new int[k.length];
		for(int i=0;i<k.length;i++){
			indices[i] = i;
		}
		boolean x = false;
		while(!x){
			x = true;
			for(int i=0;i<k.length-1;i++){
				if(k[i] > k[i+1]){
					float q = k[i+1];
					k[i+1] = k[i];
					k[i] = q;
					int Q = indices[i+1];
					indices[i+1] = indices[i];
					indices[i] = Q;
					x = false;
				}
			}
		}
		return indices;
	}
	
	
  /**
   * An 800 by 600 window with the FX2D renderer; setup reads these sizes.
   */
  public void settings(){  size(800, 600, FX2D);}
  /**
   * Launches the sketch by class name, appending any command-line arguments.
   */
  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "Small_World" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
