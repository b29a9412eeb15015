/*
 * Plays chapter 2's boxing part end to end in the emulator with a simple bot that polls the game's
 * fields every 20 ms. It dodges left when the opponent's wind-up nears its hold limit. It punches
 * when idle, with enough breath and enough time left before the opponent chases. Each round's end
 * must show the player winning by knock-out, and after two rounds the status and ranking screens
 * lead into chapter 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: chapter 2's boxing part, won by dodging the opponent's strikes and punching back. */
public class BoxingTest {
	static void tap(int code) throws Exception {
		Phone.display().keyPressed(code);
		// Held 120 ms, with no wait after the release, so the bot can act again on its next poll.
		Thread.sleep(120);
		Phone.display().keyReleased(code);
	}

	@Test
	public void twoRoundsWonEndTheBoxingPart() throws Exception {
		Phone.toMainMenuWithSave(2);
		Phone.continueCampaign();
		Phone.waitFor("the boxing part", () -> Phone.num("mode") == 2 && Phone.num("screen") == 10 && Phone.num("stage") >= 10);
		Phone.press(Phone.SELECT);
		assertEquals("the countdown", 11, Phone.num("screen"));
		int rounds = 0;
		long end = System.currentTimeMillis() + 180000;
		while (Phone.num("mode") == 2) {
			assertTrue("the part ends in time", System.currentTimeMillis() < end);
			int screen = Phone.num("screen");
			// Screen 13 counts only once stage reaches 6, and the select press then leaves it, so
			// each round is counted once.
			if (screen == 13 && Phone.num("stage") >= 6) {
				rounds++;
				assertEquals("no round lost", 0, Phone.num("lastWinner"));
				assertTrue("won by knock-out", Phone.num("enemyEnergy") <= 0);
				Phone.press(Phone.SELECT);
			} else if (screen == 12) {
				int attack = Phone.num("attackState"), move = Phone.num("moveState");
				boolean idle = move == 0 || move == 1;
				// Dodges in the last 500 ms before attackElapsed reaches holdLimit, only while
				// moveState is 0 or 1.
				if (attack == 2 && Phone.num("attackElapsed") >= Phone.num("holdLimit") - 500 && idle) {
					tap(Phone.LEFT); // dodge the coming strike
				} else if (attack <= 1 && idle && Phone.num("cooldownTimer") + 600 < Phone.num("chaseLimit")
						&& Phone.num("cooldown") >= 20) {
					tap(Phone.SELECT); // punch in the opening after its strike
				}
			}
			Thread.sleep(20);
		}
		assertEquals(2, rounds);
		Phone.waitFor("the status screen", () -> Phone.num("screen") == 14);
		// Index 1 is chapter 2, counting chapters from 0.
		assertEquals("chapter 2 played", 1, ((byte[]) Phone.get("missionResults"))[1]);
		Phone.waitFor("the ranking", () -> Phone.num("stage") >= 3);
		Phone.press(Phone.SELECT);
		Phone.waitFor("chapter 3 loading", () -> Phone.num("screen") == 10 && Phone.num("stage") >= 3);
		assertEquals(3, Phone.num("chapter"));
		assertEquals("WEAPONS", Phone.get("title"));
	}
}
