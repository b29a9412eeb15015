/*
 * Pauses chapter 1's first level in one session and visits help and options from the pause menu.
 * It resumes and drives, then leaves by EXIT MENU, after which the campaign is found saved. It
 * replays and leaves by EXIT GAME, which asks and then ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 11: the pause menu during play. */
public class PauseTest {
	@Test
	public void pauseContinuesOpensHelpAndOptionsAndExits() throws Exception {
		Phone.toMainMenu();
		Phone.toChapterOneDrive();
		Phone.playLevel();
		Phone.press(Phone.SOFT_LEFT);
		assertEquals("paused", 15, Phone.num("screen"));
		assertEquals("on CONTINUE GAME", 0, Phone.num("selected"));
		// RIGHT from CONTINUE GAME (0) goes straight to HELP (2).
		Phone.press(Phone.RIGHT);
		assertEquals("RESTART is passed over: HELP", 2, Phone.num("selected"));
		Phone.press(Phone.SELECT);
		assertEquals(7, Phone.num("screen"));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("back from help", 15, Phone.num("screen"));
		Phone.pressAll(Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
		assertEquals("options", 9, Phone.num("screen"));
		Phone.pressAll(Phone.DOWN, Phone.SELECT);
		assertEquals("back from options", 15, Phone.num("screen"));
		assertEquals(0, Phone.num("selected"));
		Phone.press(Phone.SELECT);
		assertEquals("playing again", 12, Phone.num("screen"));
		assertEquals(1, Phone.num("mode"));
		Phone.hold(Phone.UP, 600);
		// Checks x is past 48 after 600 ms of UP.
		assertTrue("the car drives on", Phone.numOf(Phone.of(Phone.get("hero"), "position"), "x") > 48);

		// From CONTINUE GAME the RIGHTs go 0, 2, 3, 4 and reach EXIT MENU.
		Phone.pressAll(Phone.SOFT_LEFT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		assertEquals("EXIT MENU", 4, Phone.num("selected"));
		Phone.press(Phone.SELECT);
		assertEquals("the main menu", 1, Phone.num("screen"));
		assertEquals(0, Phone.num("mode"));

		// PLAY and HISTORY now reach screen 3, START or CONTINUE GAME, instead of the story at
		// screen 4.
		Phone.pressAll(Phone.SELECT, Phone.SELECT);
		assertEquals("the campaign was saved", 3, Phone.num("screen"));
		Phone.press(Phone.SELECT);
		Phone.readStoryText();
		Phone.playLevel();
		// LEFT from 0 wraps to EXIT GAME (5).
		Phone.pressAll(Phone.SOFT_LEFT, Phone.LEFT);
		assertEquals("EXIT GAME", 5, Phone.num("selected"));
		Phone.press(Phone.SELECT);
		assertEquals("asks", 17, Phone.num("screen"));
		Phone.press(Phone.SELECT);
		Phone.waitFor("the MIDlet to be destroyed",
				() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Mafia2"));
	}
}
