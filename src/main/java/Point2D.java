/*
 * An integer point in world or screen pixels. move and direction use the game's four direction
 * codes: move 1 = up (y-), 2 = down (y+), 3 = right (x+), 4 = left (x-); direction tells where a
 * target lies: 1 above, 2 below, 3 left, 4 right.
 */
class Point2D {
	int x, y;

	Point2D(){
	}

	Point2D(int x, int y){
		set(x, y);
	}

	Point2D(Point2D p){
		set(p);
	}

	final void set(int x, int y){
		this.x = x;
		this.y = y;
	}

	final void set(Point2D p){
		set(p.x, p.y);
	}

	// Any other code, such as -1, leaves the point where it is.
	final void move(int dir, int d){
		switch (dir){
			case 1: y -= d; break;
			case 2: y += d; break;
			case 3: x += d; break;
			case 4: x -= d; break;
		}
	}

	final int distanceSquared(int px, int py){
		return (px - x) * (px - x) + (py - y) * (py - y);
	}

	final int distance(int px, int py){
		return (int)Math.sqrt(distanceSquared(px, py));
	}

	// The larger of the two offsets decides; a tie counts as left or right.
	static final int direction(Point2D from, Point2D to){
		int dx = to.x - from.x, dy = to.y - from.y;
		if (Math.abs(dy) > Math.abs(dx)) return dy < 0 ? 1 : 2;
		return dx < 0 ? 3 : 4;
	}
}
