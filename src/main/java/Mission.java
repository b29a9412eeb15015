import java.io.IOException;
import java.io.InputStream;

/*
 * One level of a driving part, read from a mission file as big-endian ints: the start and the
 * target (x, y), then three lists, each a count and that many points (x, y): the camera pan
 * points, the enemy cars and the guard cars.
 */
class Mission {
	Point2D start, target;
	Point2D[] waypoints, enemies, guards;

	Mission(InputStream is) throws IOException {
		start = readPoint(is);
		target = readPoint(is);
		waypoints = readPoints(is);
		enemies = readPoints(is);
		guards = readPoints(is);
	}

	private static Point2D readPoint(InputStream is) throws IOException {
		int x = cGame.readInt(is);
		return new Point2D(x, cGame.readInt(is));
	}

	private static Point2D[] readPoints(InputStream is) throws IOException {
		Point2D[] points = new Point2D[cGame.readInt(is)];
		for (int i = 0; i < points.length; i++){
			points[i] = readPoint(is);
		}
		return points;
	}
}
