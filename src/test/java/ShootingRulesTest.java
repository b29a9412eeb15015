/*
 * Drives one Diana target through its update calls and checks the static state on cGame that the
 * target writes: energy drops by each shot, and target records where it fired. The first two tests
 * step time in ticks and read the target's state and position. The third empties the ammunition,
 * then feeds keys through cGame's screen updates to see the round lost and loaded again.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The rules of the shooting mode: a target's phases and hit test, and the ammunition. */
public class ShootingRulesTest {
	Diana diana;

	/**
	 * cGame's fields are static and outlive a test, so energy, target and lastHit are reset before
	 * each one.
	 */
	@Before
	public void target() {
		cGame.energy = 100;
		cGame.target = new Point2D(-1, -1);
		cGame.lastHit = new Point2D(-1, -1);
		diana = new Diana(0);
		// a 20x40 area at (30, 30), the target coming in from the left over 900 ticks after 100
		diana.spawn(18, 20, 40, Diana.DIR_TO_LEFT, new Point2D(30, 30), 900, 100);
	}

	@Test
	public void targetWaitsSlidesOutFiresOnceAndSlidesBack() {
		assertEquals(1, diana.update(100));
		assertEquals("waits out its delay", Diana.STATE_SPAWN, diana.state);
		diana.update(50);
		assertEquals(Diana.STATE_MOVE, diana.state);
		diana.update(150);
		assertEquals("half way out", 20, diana.pos.x);
		diana.update(160);
		assertEquals("out", Diana.STATE_RELEASE, diana.state);
		assertEquals(30, diana.pos.x);
		diana.update(310);
		assertEquals("fired at the area's centre", Diana.STATE_COMEBACK, diana.state);
		assertEquals("a shot costs 12", 88, cGame.energy);
		// The area's centre works out as 30 + 20/2 = 40 across and 30 + 40/2 = 50 down.
		assertEquals(40, cGame.target.x);
		assertEquals(50, cGame.target.y);
		diana.update(310);
		assertEquals("gone", 0, diana.update(10));
		assertEquals("fired only once", 88, cGame.energy);
	}

	@Test
	public void hitNeedsThePointInsideBothTheAreaAndTheTarget() {
		diana.update(150);
		diana.update(150);
		assertEquals("half way out", 20, diana.pos.x);
		// At x 20 the 20-wide target spans 20 to 40 and the area spans 30 to 50, so only x
		// strictly between 30 and 40 hits: 35 passes, while 25, 45 and 40 fail.
		assertTrue(diana.isHit(new Point2D(35, 50)));
		assertFalse("outside the area", diana.isHit(new Point2D(25, 50)));
		assertFalse("inside the area, past the target's edge", diana.isHit(new Point2D(45, 50)));
		assertFalse("on the edge", diana.isHit(new Point2D(40, 50)));
	}

	@Test
	public void runningOutOfAmmunitionEndsTheRoundAndRepeatsIt() throws Exception {
		cGame.random = new Random(1);
		cGame.keyQueue = new int[4];
		cGame.crosshair = new Point2D();
		cGame.chapter = 3;
		cGame.mode = 3;
		cGame.levelIndex = 1;
		cGame.dianas = new Diana[] {diana};
		cGame.dianaCount = 1;
		// Four left minus one 12-cost shot gives the -8 checked below, a value not above zero.
		cGame.energy = 4;
		diana.update(450);
		diana.update(310);
		diana.update(310);
		assertEquals("its shot took the last ammunition", -8, cGame.energy);
		cGame.setScreen((byte) 12);
		cGame.key = -10000;
		cGame.updateScreen(null, false);
		assertEquals("the round is lost", 13, cGame.screen);

		cGame.keyCount = 0;
		// Puts key code 8 at the head of the queue, with the count at zero, before the screen
		// updates run.
		cGame.keyQueue[0] = 8;
		cGame.updateScreen(null, false);
		cGame.updateScreen(null, false);
		assertEquals("select loads the round again", 10, cGame.screen);
		cGame.updateScreen(null, false);
		assertEquals(8, cGame.stage);
		assertEquals("the same round", 1, cGame.levelIndex);
		assertEquals("with its 8 targets", 8, cGame.dianaCount);
		assertEquals("and full ammunition", 100, cGame.energy);
	}
}
