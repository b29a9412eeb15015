/*
 * Holds a tile map, a waypoint graph and a mission list read from resource streams, and draws the
 * tiles around the camera into the game's buffer. load reads the waypoints, then a square link
 * table, then the map through readMapData; loadMission reads only the missions. checkWall turns a
 * pixel into a tile, reads its terrain code through getTileType, and resolveFacing turns that code
 * into a heading in degrees, or -100 for no wall. update draws the whole view while dirty is 1;
 * otherwise it shifts the last frame and redraws the strips the camera uncovered.
 */
import java.io.IOException;
import java.io.InputStream;

class cWorld {

	/**
	 * Parallel width-by-height grids indexed [x][y]: terrain 0 is open ground, tileType picks the
	 * facing when terrain is 1, and tileImages holds a sprite index plus one.
	 */
	byte[][] terrain, tileType, tileImages;
	
	Waypoint[] waypoints;
	byte[][] waypointLinks;
	Mission[] levels;

	int imageSet;
	int defaultTile;
	
	int width, height;
	
	int tileSize;
	
	short screenWidth, screenHeight, maxScrollX, maxScrollY;
	/**
	 * Starts at 1, so the first update draws the full map instead of scrolling an empty buffer.
	 */
	byte dirty = 1;
	// the camera's range: the 128x128 view, centred on the camera, stays on the map
	int minX, maxX, minY, maxY;
	byte playerDestroyed;
	
	cWorld(int imageSet, int defaultTile){
		this.imageSet = imageSet;
		this.defaultTile = defaultTile;
	}
	
	final void dispose(){
		terrain = null;
		tileType = null;
		tileImages = null;
		
		waypoints = null;
		waypointLinks = null;
		levels = null;
	}
	
	public final void load(String file) throws IOException {
		InputStream is = file.getClass().getResourceAsStream(file);
		int number = cGame.readInt(is);

		waypoints = new Waypoint[number];
		for(int i=0;i<number;i++){
			int id = cGame.readInt(is);
			int x = cGame.readInt(is);
			int y = cGame.readInt(is);
			byte type = (byte)is.read();
			byte corner = (byte)is.read();
			waypoints[i] = new Waypoint(id, new Point2D(x, y), type, corner);
		}
		
		int size = cGame.readInt(is);
		// One four-byte row per ordered pair, at index i*size+j; collectNeighbours uses
		// waypoints.length as size, so the file's size must equal the waypoint count.
		waypointLinks = new byte[size*size][4];
		for(int i=0;i<size;i++){
			for(int j=0;j<size;j++){
				waypointLinks[(i*size)+j][0] = (byte)is.read();
				waypointLinks[(i*size)+j][1] = (byte)is.read();
				waypointLinks[(i*size)+j][2] = (byte)is.read();
				waypointLinks[(i*size)+j][3] = (byte)is.read();
			}
		}
		
		readMapData( is, true );

		is.close();
	}
	
	public final void loadMission(String file) throws IOException {
		InputStream is = file.getClass().getResourceAsStream(file);
		int number = cGame.readInt(is);

		levels = new Mission[number];
		for(int i=0;i<number;i++){
			levels[i] = new Mission(is);
		}

		is.close();
	}
	
	final void readMapData(InputStream is,boolean mapper) throws IOException{
		String s = "";
		int length;
		// The length byte is masked to 0..255; when it is nonzero, an int and that many characters
		// are read before the dimensions, so the stream stays aligned.
		if((length = (byte)is.read() & 0xff) > 0){
			cGame.readInt(is);
			for(int j=0;j<length;j++){
				s = s + (char)((byte)is.read() & 0xff);
			}
		}	
		width = cGame.readInt(is);
		height = cGame.readInt(is);
		tileSize = cGame.readInt(is);
		
		screenWidth = 88;
		screenHeight = 110;
		// With width 20 and tileSize 16: 320 - 88 gives a maximum scroll of 232 px.
		maxScrollX = (short) ((width * tileSize) - screenWidth);
		maxScrollY = (short) ((height * tileSize) - screenHeight);
		minX = 64;
		minY = 64;
		// 64 is half the 128-pixel view; with a 320-px map the camera x stays in 64..256.
		maxX = (width * tileSize) - 64;
		maxY = (height * tileSize) - 64;
		
		terrain = new byte[width][height];
		tileType = new byte[width][height];
		tileImages = new byte[width][height];
		for(int i=0;i<width;i++){
			for(int j=0;j<height;j++){
				// Each tile is three consecutive bytes, with the column (x) in the outer loop, so
				// the file must be written in that order.
				terrain[i][j] = (byte)is.read();
				tileType[i][j] = (byte)is.read();
				tileImages[i][j] = (byte)is.read();
			}
		}

	}

	final Waypoint findNearestWaypoint(int x, int y){
		// Distances are squared, so a waypoint 1000 px or more away is never picked; with no
		// waypoints in range, or none at all, the result is null.
		int dist, nearestDistance = 1000000;
		Waypoint wp, found = null;
		for(int i=0;i<waypoints.length;i++){
			wp = waypoints[i];
			if((dist = wp.position.distanceSquared(x,y)) < nearestDistance){
				nearestDistance = dist;
				found = wp;
			}
		}
		return found;
	}
	
	final int collectNeighbours(byte fromId, Waypoint[] queuedWPs){
		int size = waypoints.length;
		int offset = size * fromId, found = 0;
		for(int i=0;i<size;i++){
			// The row block for fromId starts at size*fromId; a link counts only if byte 1 repeats
			// fromId and byte 3 is 1, and byte 2 indexes waypoints. queuedWPs must have room for
			// size entries.
			if(	(fromId == waypointLinks[offset+i][1]) && 
				(waypointLinks[offset+i][3] == 1)){
				queuedWPs[found] = waypoints[waypointLinks[offset+i][2]];
				found ++;
			}
		}
		return found;
	}
	
	// A route's first-hop direction, in Point2D.direction's codes, as a heading in degrees.
	final int directionToHeading(byte direction){
		switch (direction){
			case 1: return 270;
			case 2: return 90;
			case 3: return 180;
		}
		// Codes other than 1..3, including 0, map to heading 0.
		return 0;
	}

	final int toPixels( byte value ) {
		// One unit is 10 px, so 3 becomes 30.
		return value * 10;
	}

	final Point2D pixelToTile(Point2D pixelCoord){
		// The shift by 4 floors, taking 16-px tiles regardless of tileSize: 35 becomes tile 2 and
		// -1 becomes tile -1.
		return new Point2D(pixelCoord.x >> 4, pixelCoord.y >> 4);
	}
	
	final Point2D pixelToTileCoords(int x, int y){
		return new Point2D(x >> 4, y >> 4);
	}

	final byte getTileType(Point2D pos, int index) {
		// Off-map positions report 1, so checkWall sees the map border as wall.
		if (pos.x < 0) {
			return 1;
		}
		if (pos.y < 0) {
			return 1;
		}
		if (pos.x >= width) {
			return 1;
		}
		if (pos.y >= height) {
			return 1;
		}
		if (index == 0) {
			return terrain[pos.x][pos.y];
		}
		return tileImages[pos.x][pos.y];
	}

	final int checkWall(int x, int y, int targetX, int targetY, boolean checkScroll) {
		Point2D boundedTile = pixelToTileCoords(x, y);
		byte tile = getTileType(boundedTile, 0);
		if (tile != 0) {
			return resolveFacing(tile, boundedTile, x, y, targetX, targetY, false);
		}
		// -100 means "no wall" to callers.
		return -100;
	}

	final int resolveFacing(int tile, Point2D boundedTile, int x, int y, int targetX, int targetY,
			boolean checkScroll) {
		int slope;
		// The y offset is flipped so the bottom of the tile is 0. For tile (2,3) and pixel
		// (37,50): x = 37-32 = 5, y = 16-(50-48) = 14.
		Point2D relativeTile = new Point2D(x - (boundedTile.x << 4), tileSize - (y - (boundedTile.y << 4)));
		switch (tile) {
		case 1:
			// Off-map tiles also arrive as 1 from getTileType but have no tileType entry; they
			// fall through to -100.
			if (boundedTile.x >= 0 && boundedTile.x < width && boundedTile.y >= 0
					&& boundedTile.y < height) {
				switch (tileType[boundedTile.x][boundedTile.y]) {
				case 0:
					return 360;
				case 1:
					return 90;
				case 2:
					return 180;
				case 3:
					return 270;
				case 4: {
					// facing depends on which neighbouring tile the target lies in
					Point2D target = pixelToTileCoords(targetX, targetY);
					if (target.y == boundedTile.y - 1) {
						return 90;
					}
					if (target.y == boundedTile.y + 1) {
						return 270;
					}
					if (target.x == boundedTile.x - 1) {
						return 180;
					}
					if (target.x == boundedTile.x + 1) {
						return 360;
					}
					// A target on a diagonal or in the same tile matches no side and yields -100.
					break;
				}
				default:
					break;
				}
			}
			return -100;
		case 2:
			if (isWithinSector(315, relativeTile)) {
				slope = 315;
			} else {
				return -100;
			}
			return slope;
		case 3:
			if (isWithinSector(225, relativeTile)) {
				slope = 225;
			} else {
				return -100;
			}
			return slope;
		case 4:
			if (isWithinSector(45, relativeTile)) {
				slope = 45;
			} else {
				return -100;
			}
			return slope;
		case 5:
			if (isWithinSector(135, relativeTile)) {
				slope = 135;
			} else {
				return -100;
			}
			return slope;
		default:
			return -100;
		}
	}

	/**
	 * Each case is a line test on the tile offset: 315 holds when y > x-2, 225 when x+y > 14, 45
	 * when x+y < 18, and 135 when y < x+2. For (5,14) at 315: -70+196+28 = 154 > 0, so it is true.
	 * An unknown angle leaves t at 0 and returns false.
	 */
	final boolean isWithinSector(int angle, Point2D relativeTile) {
		int t = 0;
		switch (angle) {
		default:
			break;
		case 135:
			t = (14 * relativeTile.x) + (-14 * relativeTile.y) + 28;
			break;
		case 225:
			t = (14 * relativeTile.x) + (14 * relativeTile.y) - 196;
			break;
		case 315:
			t = (-14 * relativeTile.x) + (14 * relativeTile.y) + 28;
			break;
		case 45:
			t = (-18 * relativeTile.x) + (-18 * relativeTile.y) + 324;
			break;
		}
		return (t > 0);
	}
	
	final void drawFullMap(){

		Point2D s = new Point2D(), c;

		c = pixelToTile(new Point2D(cGame.camera.x,cGame.camera.y));
		// 7 and 8 tiles are half the view each way, plus a 3-tile margin, so columns c.x-10..c.x+9
		// and rows c.y-11..c.y+10 are drawn.
		for (int i = (c.x - 7) - 3; i < (c.x + 7) + 3; i++) {
	        for(int j=(c.y - 8)-3;j<(c.y + 8) + 3;j++){	
	        	s.set(i << 4, j << 4);
	        	s = cGame.toScreen(s);
	            if( (i<0) || (j<0) || (i>=width) || (j>=height)){
	            	// Tiles outside the map are filled with defaultTile; map tiles subtract 1 from
	            	// the stored image value.
	            	cGame.drawSprite(cGame.bufferGraphics, imageSet, s.x, s.y, defaultTile);
	            }	
	            else {                               
	            	cGame.drawSprite(cGame.bufferGraphics,imageSet, s.x, s.y, tileImages[i][j]-1); 
	            }
	        }
	    }
		
	}

	final void drawScrollEdges(){

		Point2D s = new Point2D(), c;

		c = pixelToTile(new Point2D(cGame.camera.x,cGame.camera.y));

		int pos_diffX = cGame.lastCamera.x - cGame.camera.x;
		int pos_diffY = cGame.lastCamera.y - cGame.camera.y;

		// The back buffer is copied into mapImage before it is drawn back offset by the camera
		// delta; in the other order the copy would already be shifted.
		cGame.mapGraphics.drawImage(cGame.backBuffer, 0, 0, 0);
		cGame.bufferGraphics.drawImage(cGame.mapImage, pos_diffX, pos_diffY, 0);

		// A camera moving right uncovers column c.x+5; the later branches redraw row c.y+6, column
		// c.x-5 and row c.y-6, one tile strip per direction.
		if(pos_diffX < 0){
			for (int i = (c.x+7)-2; i < (c.x+7) - 1; i++) {
				for(int j=(c.y-8);j<(c.y+8);j++){	
					s.set(i << 4, j << 4);
					s = cGame.toScreen(s);
					if( (i<0) || (j<0) || (i>=width) || (j>=height)){
						cGame.drawSprite(cGame.bufferGraphics, imageSet, s.x, s.y, defaultTile);
					}	
					else {                               
						cGame.drawSprite(cGame.bufferGraphics,imageSet, s.x, s.y, tileImages[i][j]-1); 
					}
				}
			}
		}
		if(pos_diffY < 0){
			for(int j=(c.y+8)-2;j<(c.y+8) - 1;j++){	
				for (int i = (c.x - 7); i < (c.x + 7); i++) {
					s.set(i << 4, j << 4);
					s = cGame.toScreen(s);
					if( (i<0) || (j<0) || (i>=width) || (j>=height)){
						cGame.drawSprite(cGame.bufferGraphics, imageSet, s.x, s.y, defaultTile);
					}	
					else {                               
						cGame.drawSprite(cGame.bufferGraphics,imageSet, s.x, s.y, tileImages[i][j]-1); 
					}
				}
			}		


		}
		if(pos_diffX > 0){
			for (int i = (c.x - 7) + 2; i < (c.x - 7) + 3; i++) {
				for(int j=(c.y - 8);j<(c.y + 8);j++){	
					s.set(i << 4, j << 4);
					s = cGame.toScreen(s);
					if( (i<0) || (j<0) || (i>=width) || (j>=height)){
						cGame.drawSprite(cGame.bufferGraphics, imageSet, s.x, s.y, defaultTile);
					}	
					else {                               
						cGame.drawSprite(cGame.bufferGraphics,imageSet, s.x, s.y, tileImages[i][j]-1); 
					}
				}
			}		

		}
		if(pos_diffY > 0){
			for(int j=(c.y - 8)+2;j<(c.y - 8) + 3;j++){	
				for (int i = (c.x - 7); i < (c.x + 7); i++) {
					s.set(i << 4, j << 4);
					s = cGame.toScreen(s);
					if( (i<0) || (j<0) || (i>=width) || (j>=height)){
						cGame.drawSprite(cGame.bufferGraphics, imageSet, s.x, s.y, defaultTile);
					}	
					else {                               
						cGame.drawSprite(cGame.bufferGraphics,imageSet, s.x, s.y, tileImages[i][j]-1); 
					}
				}
			}		

		}

	}

	final void update(){

		if(dirty == 1){
			// It is cleared here so later frames only scroll; set it back to 1 to force a full
			// redraw.
			dirty = 0;
			drawFullMap();
		}
		else {
			drawScrollEdges();
		}
		
		// Set on every frame, because the map drawing covers the HUD.
		cGame.hudDirty = 1;
	}

}
