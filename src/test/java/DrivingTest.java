/*
 * Drives chapter 1 in one emulator session, with the tests run in name order. a_ reaches level 1's
 * target, b_ lets level 2 time out and checks the retry, and c_ hits a wall on that retry. d_
 * checks the road routes and the neighbour lookup, calling the world's private methods and cGame's
 * cosOf and sinOf by reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 8: chapter 1's driving part, and the rules it rests on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrivingTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.toMainMenu();
		Phone.toChapterOneDrive();
	}

	/**
	 * These helpers read the car through Phone's reflection on every call, so they always see live
	 * values.
	 */
	static Object hero() throws Exception {
		return Phone.get("hero");
	}

	static int heroX() throws Exception {
		return Phone.numOf(Phone.of(hero(), "position"), "x");
	}

	static int heroY() throws Exception {
		return Phone.numOf(Phone.of(hero(), "position"), "y");
	}

	@Test
	public void a_levelIsPassedByDrivingToTheTarget() throws Exception {
		Phone.press(Phone.SELECT);
		assertEquals("the camera pans first", 11, Phone.num("screen"));
		Phone.waitFor("play after the pan", () -> Phone.num("screen") == 12);
		assertEquals(90, Phone.num("timeLimit"));
		// The car starts at heading 0 and holds UP until screen 13, reaching the target without
		// steering; only x is checked against the target.
		assertEquals(0, Phone.numOf(hero(), "heading"));
		Phone.display().keyPressed(Phone.UP);
		Phone.waitFor("the target", () -> Phone.num("screen") == 13);
		Phone.display().keyReleased(Phone.UP);
		Object target = Phone.get("target");
		assertTrue("within 20 px of the target", Math.abs(Phone.numOf(target, "x") - heroX()) < 20);
		Phone.waitFor("the banner", () -> Phone.num("stage") >= 6);
		Phone.press(Phone.SELECT);
		Phone.waitFor("level 2", () -> Phone.num("levelIndex") == 1 && Phone.num("screen") == 10);
	}

	@Test
	public void b_timeOutShowsFailureAndRetriesTheSameLevel() throws Exception {
		// Level 2, levelIndex 1; select skips its pan.
		Phone.playLevel();
		assertEquals(120, Phone.num("timeLimit"));
		Phone.set("timeLimit", 0); // the level's 120 s, cut short
		// Waits only 5000 ms, because with timeLimit at 0 the time-out comes at once.
		Phone.waitFor("the time-out", () -> Phone.num("screen") == 13, 5000);
		Phone.waitFor("the banner", () -> Phone.num("stage") >= 6);
		Phone.press(Phone.SELECT);
		Phone.waitFor("the same level again", () -> Phone.num("screen") == 10 && Phone.num("stage") >= 10);
		assertEquals(1, Phone.num("levelIndex"));
		assertEquals(120, Phone.num("timeLimit"));
		// (240, 48) is level 2's start, where the retry puts the car back.
		assertEquals(240, heroX());
		assertEquals(48, heroY());
	}

	@Test
	public void c_wallHitCostsHealthAndDeflectsTheCar() throws Exception {
		Phone.playLevel();
		// level 2 starts at a crossing heading down; turn to face up, where a block is 16 px away
		while (Phone.numOf(hero(), "heading") != 270) {
			// LEFT when the heading is above 270 or below 90, otherwise RIGHT. The loop ends only
			// when the heading is exactly 270.
			int code = Phone.numOf(hero(), "heading") > 270 || Phone.numOf(hero(), "heading") < 90 ? Phone.LEFT : Phone.RIGHT;
			Phone.display().keyPressed(code);
			Thread.sleep(30);
			Phone.display().keyReleased(code);
			Thread.sleep(100);
		}
		int health = Phone.numOf(hero(), "health");
		Phone.display().keyPressed(Phone.UP);
		// Releases UP once the car is in state 1, then waits for state 0 before checking health
		// and heading.
		Phone.waitFor("the wall", () -> Phone.numOf(hero(), "state") == 1);
		Phone.display().keyReleased(Phone.UP);
		Phone.waitFor("the turn away", () -> Phone.numOf(hero(), "state") == 0);
		assertEquals("a wall costs 1 health", health - 1, Phone.numOf(hero(), "health"));
		assertEquals("an upward hit turns the car to 10 degrees", 10, Phone.numOf(hero(), "heading"));
		assertTrue("the car stays on the road", heroY() >= 32);
	}

	@Test
	public void d_routesLeadFromEveryWaypointToEveryOtherAlongTheirHeadings() throws Exception {
		// The routes form a flat table of n*n entries, indexed at*n + to. Byte 0 of an entry is
		// the code directionToHeading turns into a heading, and byte 2 is the next waypoint.
		Object world = Phone.get("world");
		Object[] waypoints = (Object[]) Phone.of(world, "waypoints");
		byte[][] routes = (byte[][]) Phone.of(world, "waypointLinks");
		Method heading = world.getClass().getDeclaredMethod("directionToHeading", byte.class);
		Method cos = Phone.loader.loadClass("cGame").getDeclaredMethod("cosOf", int.class);
		Method sin = Phone.loader.loadClass("cGame").getDeclaredMethod("sinOf", int.class);
		heading.setAccessible(true);
		cos.setAccessible(true);
		sin.setAccessible(true);
		int n = waypoints.length;
		for (int from = 0; from < n; from++) {
			for (int to = 0; to < n; to++) {
				int at = from;
				// Each route is followed hop by hop. A walk of n hops or more must revisit a
				// waypoint, so it fails as a loop.
				for (int hops = 0; at != to; hops++) {
					assertTrue("route " + from + " to " + to + " ends", hops < n);
					byte[] route = routes[at * n + to];
					int next = route[2];
					int h = (Integer) heading.invoke(world, route[0]);
					int dx = Phone.numOf(Phone.of(waypoints[next], "position"), "x") - Phone.numOf(Phone.of(waypoints[at], "position"), "x");
					int dy = Phone.numOf(Phone.of(waypoints[next], "position"), "y") - Phone.numOf(Phone.of(waypoints[at], "position"), "y");
					// Projects the step onto the heading's cos and sin whole parts. For heading 0
					// and a step of (96, 0): 96*1 + 0*0 = 96 = |96| + |0|.
					int ahead = dx * Phone.numOf(cos.invoke(null, h), "value") + dy * Phone.numOf(sin.invoke(null, h), "value");
					assertEquals("heading " + h + " from " + at + " points at " + next, Math.abs(dx) + Math.abs(dy), ahead);
					at = next;
				}
			}
		}
		// Eight Waypoint slots; collectNeighbours fills them and returns how many it filled.
		Object[] queue = (Object[]) Array.newInstance(Phone.loader.loadClass("Waypoint"), 8);
		Method collect = world.getClass().getDeclaredMethod("collectNeighbours", byte.class, queue.getClass());
		collect.setAccessible(true);
		assertEquals("a corner crossing has two neighbours", 2, collect.invoke(world, (byte) 0, queue));
		assertEquals("an inner crossing has four", 4, collect.invoke(world, (byte) 5, queue));
		for (int i = 0; i < 4; i++) {
			Object p = Phone.of(queue[i], "position");
			// The Manhattan distance from (144, 144), the position the test takes for waypoint 5.
			int d = Math.abs(Phone.numOf(p, "x") - 144) + Math.abs(Phone.numOf(p, "y") - 144);
			assertEquals("neighbour " + i + " is one block away", 96, d);
		}
	}
}
