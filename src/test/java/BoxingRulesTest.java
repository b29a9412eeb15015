/*
 * Calls cGame's static methods straight from the test, without Phone or the emulator. round()
 * resets difficulty, frame time and key before each test, and ticks() steps the move and attack
 * state machines together. The tests then read cGame's static fields to check a punch, the
 * opponent's strike, a round decided on time, and a lost match. All tests share cGame's static
 * state, so each one sets every field it depends on.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules of the boxing mode: the two state machines' exchanges and the round's winner on time. */
public class BoxingRulesTest {
	@Before
	public void round() {
		cGame.initDifficulty(0);
		// One tick stands for 100 ms, the frameTime set here. A key of -10000 is what the tests
		// use for no key held.
		cGame.frameTime = 100;
		cGame.key = -10000;
	}

	/** Ticks both state machines, as play does, until the time has passed. */
	static void ticks(int millis) {
		// One pair of updates per 100 ms: ticks(700) runs seven. A time that is not a multiple of
		// 100 rounds up, so 250 runs three.
		for (int t = 0; t < millis; t += 100) {
			cGame.updateMove();
			cGame.updateAttack();
		}
	}

	@Test
	public void punchLandsOnAnIdleOpponentOnlyInTheWindowAfterItsStrike() {
		cGame.key = 8;
		ticks(700);
		assertEquals("at the round's start the punch is blocked", 4, cGame.attackState);
		assertEquals(50, cGame.enemyEnergy);

		// Resets the shared state for a second case within the same test.
		round();
		cGame.cooldownTimer = 0; // as just after the opponent's strike
		cGame.key = 8;
		ticks(700);
		assertEquals("the punch lands", 45, cGame.enemyEnergy);
		assertEquals("and the opponent reels", 7, cGame.attackState);
		// Expects 34: the starting 50, less the punch's 20, plus 4 more that the test expects back
		// by the end of the ticks.
		assertEquals("a punch costs 20 of the player's breath", 50 - 20 + 4, cGame.cooldown);
	}

	@Test
	public void opponentsStrikeHitsAnIdlePlayerAndMissesADodgingOne() {
		// 6700 ms is 67 ticks. The second case shows the wind-up (state 2) already under way at
		// 6000 ms, so the strike has landed by 6700.
		ticks(5000 + 1400 + 300);
		assertEquals("wound up and struck", 45, cGame.energy);
		assertEquals(7, cGame.moveState);
		assertEquals(3, cGame.attackState);

		round();
		ticks(5000 + 1000);
		assertEquals("winding up", 2, cGame.attackState);
		// Key 2 is held for three ticks to start the dodge, then set back to no key before the
		// strike comes.
		cGame.key = 2;
		ticks(300);
		cGame.key = -10000;
		assertEquals("dodging left", 5, cGame.moveState);
		ticks(800);
		assertEquals("the strike comes", 3, cGame.attackState);
		assertEquals("and misses", 50, cGame.energy);
	}

	@Test
	public void roundOnTimeGoesToTheHigherShareOfEnergyATieToTheOpponent() throws Exception {
		// Screen 12, mode 2 and elapsed 91 send updateGameScreen to the round's end at screen 13.
		// The shares in the comments, not the raw energies, decide the winner.
		cGame.screen = 12;
		cGame.mode = 2;
		cGame.winCount = 0;
		cGame.loseCount = 0;
		cGame.elapsed = 91;
		cGame.energy = 30;        // 600 of 1000
		cGame.enemyEnergy = 28;   // 560 of 1000
		cGame.updateGameScreen(null, false);
		assertEquals(13, cGame.screen);
		assertEquals("the player wins", 0, cGame.lastWinner);
		assertEquals(1, cGame.winCount);

		// winCount and loseCount are left as they are, so the tie raises loseCount from 0 to 1.
		cGame.screen = 12;
		cGame.energy = 25;
		cGame.enemyEnergy = 25;
		cGame.updateGameScreen(null, false);
		assertEquals("a tie goes to the opponent", 1, cGame.lastWinner);
		assertEquals(1, cGame.loseCount);
	}

	@Test
	public void secondLostRoundRestartsTheMatch() throws Exception {
		cGame.initImages();
		cGame.keyQueue = new int[4];
		cGame.mode = 2;
		cGame.chapter = 2;
		cGame.levelIndex = 1;
		cGame.winCount = 1;
		cGame.loseCount = 2;
		cGame.setScreen((byte) 13);
		cGame.updateScreen(null, false);
		// keyCount at 0 with 8 in keyQueue[0] queues the key that the next updateScreen call
		// takes, leaving screen 13 for screen 10.
		cGame.keyCount = 0;
		cGame.keyQueue[0] = 8;
		cGame.updateScreen(null, false);
		assertEquals(10, cGame.screen);
		cGame.updateScreen(null, false);
		assertEquals("the sprites load again", 6, cGame.stage);
		assertEquals("from the first round", 0, cGame.levelIndex);
		assertEquals(0, cGame.winCount);
		assertEquals(0, cGame.loseCount);
	}
}
