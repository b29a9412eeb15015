/*
 * A road point of the city map. The map's corner byte is how near (in pixels) a car must come to
 * count as having reached it.
 */
class Waypoint {
	int id;
	Point2D position;
	int radius;

	Waypoint(int id, Point2D position, byte type, byte corner){
		this.id = id;
		this.position = position;
		this.radius = corner;
	}
}
