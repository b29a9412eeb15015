/*
 * Plays the shooting part end to end through the Phone harness, reading the game's fields every 20
 * ms and driving it with held keys. aim picks a key from the crosshair and the first visible
 * target's rectangle, hold keeps just that key down, and playRounds counts round-end screens until
 * the mode leaves 3. The test starts from a chapter 3 save and expects three rounds won, then
 * checks the recorded mission result.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: chapter 3's shooting part, its three rounds won by aiming at the targets and shooting. */
public class ShootingTest {
	/**
	 * Key code currently held down, or 0 for none; hold is its only writer.
	 */
	static int held = 0;

	/**
	 * Releases the old key before pressing a new one, so at most one key is down; calling with the
	 * code already held does nothing.
	 */
	static void hold(int code) throws Exception {
		if (held != code) {
			if (held != 0) {
				Phone.display().keyReleased(held);
			}
			held = code;
			if (code != 0) {
				Phone.display().keyPressed(code);
			}
		}
	}

	/** The key that moves the crosshair towards the first target out, SELECT once on it, or 0. */
	static int aim() throws Exception {
		Object cross = Phone.get("crosshair");
		int cx = Phone.numOf(cross, "x"), cy = Phone.numOf(cross, "y");
		for (Object diana : (Object[]) Phone.get("dianas")) {
			int state = Phone.numOf(diana, "state");
			if (state < 1 || state > 3) {
				continue;
			}
			Object pos = Phone.of(diana, "pos"), from = Phone.of(diana, "original"), to = Phone.of(diana, "farCorner");
			// The visible rectangle is the target's 20x40 box cut to the area between original and
			// farCorner; for example, pos (20, 30) in an area from 30 to 50 gives x from 30 to 40.
			int x0 = Math.max(Phone.numOf(pos, "x"), Phone.numOf(from, "x"));
			int x1 = Math.min(Phone.numOf(pos, "x") + 20, Phone.numOf(to, "x"));
			int y0 = Math.max(Phone.numOf(pos, "y"), Phone.numOf(from, "y"));
			int y1 = Math.min(Phone.numOf(pos, "y") + 40, Phone.numOf(to, "y"));
			// Slivers under 4 wide or 4 high are skipped in favour of the next target.
			if (x1 - x0 < 4 || y1 - y0 < 4) {
				continue;
			}
			// Strict bounds keep the crosshair off the rectangle's edges, which the game does not
			// count as hits.
			if (cx > x0 && cx < x1 && cy > y0 && cy < y1) {
				return Phone.SELECT;
			}
			if (cx <= x0 || cx >= x1) {
				return cx < (x0 + x1) / 2 ? Phone.RIGHT : Phone.LEFT;
			}
			return cy < (y0 + y1) / 2 ? Phone.DOWN : Phone.UP;
		}
		return 0;
	}

	/** Plays a shooting part from its loading screen to its end; returns the rounds won. */
	static int playRounds() throws Exception {
		Phone.waitFor("the shooting part", () -> Phone.num("mode") == 3 && Phone.num("screen") == 10 && Phone.num("stage") >= 10, 30000);
		Phone.press(Phone.SELECT);
		int rounds = 0;
		long end = System.currentTimeMillis() + 300000;
		while (Phone.num("mode") == 3) {
			assertTrue("the part ends in time", System.currentTimeMillis() < end);
			int screen = Phone.num("screen");
			// Screen 13 with stage at least 6 ends a round; each round must finish with ammunition
			// left and some targets hit.
			if (screen == 13 && Phone.num("stage") >= 6) {
				hold(0);
				rounds++;
				assertTrue("ammunition left", Phone.num("energy") > 0);
				assertTrue("targets hit", Phone.num("winCount") > 0);
				if (rounds == 3) {
					assertEquals("the chapter's end panel", 6489092, Phone.pixel(4, 90));
				}
				Phone.press(Phone.SELECT);
			} else if (screen == 12) {
				int code = aim();
				hold(code);
				if (code == Phone.SELECT) {
					// SELECT is held for 90 ms and then released, so each shot is a single press.
					Thread.sleep(90);
					hold(0);
				}
			} else {
				hold(0);
			}
			Thread.sleep(20);
		}
		hold(0);
		return rounds;
	}

	@Test
	public void threeRoundsWonEndTheShootingPart() throws Exception {
		Phone.toMainMenuWithSave(3);
		Phone.continueCampaign();
		assertEquals(3, playRounds());
		Phone.waitFor("the status screen", () -> Phone.num("screen") == 14);
		assertEquals("chapter 3 played", 1, ((byte[]) Phone.get("missionResults"))[2]);
	}
}
