/*
 * Checks the main menu's five entries and the options, help and about screens in one session. Each
 * test leaves the game on the main menu for whichever test JUnit runs next.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 to 4: the main menu, options, help and about. Each test ends back at the main menu. */
public class MenusTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.toMainMenu();
	}

	static void backAtMainMenu() throws Exception {
		Phone.waitFor("the main menu", () -> Phone.num("screen") == 1 && Phone.num("stage") >= 2);
	}

	@Test
	public void mainMenuCyclesItsFiveEntriesAndHidesItsButtonWhenIdle() throws Exception {
		// From PLAY (0), LEFT wraps to EXIT (4). Three RIGHTs go 0, 1, 2 to HELP, and three more
		// go 3, 4, 0.
		Phone.press(Phone.LEFT);
		assertEquals("left from PLAY wraps to EXIT", 4, Phone.num("selected"));
		Phone.pressAll(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		assertEquals("HELP", 2, Phone.num("selected"));
		Phone.pressAll(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		assertEquals("right from EXIT wraps to PLAY", 0, Phone.num("selected"));

		// Stage reaching 80 marks the hidden button. The 5 s sleep checks that it stays hidden.
		Phone.waitFor("the button to hide", () -> Phone.num("stage") >= 80);
		Thread.sleep(5000);
		assertTrue("it stays hidden until a key", Phone.num("stage") >= 80);
		Phone.press(Phone.RIGHT);
		assertTrue("a key brings it back", Phone.num("stage") < 80);
		assertEquals("that key only wakes the menu", 0, Phone.num("selected"));
	}

	@Test
	public void optionsToggleSoundAndExitReturns() throws Exception {
		Phone.pressAll(Phone.RIGHT, Phone.SELECT);
		assertEquals(9, Phone.num("screen"));
		// options[0] is the sound flag. Each SELECT on the first option flips it, and the flip is
		// waited for rather than read at once.
		boolean before = ((boolean[]) Phone.get("options"))[0];
		Phone.press(Phone.SELECT);
		Phone.waitFor("sound toggled", () -> ((boolean[]) Phone.get("options"))[0] != before);
		// with sound on, this press first opens the menu sound, which can outlast a press on a busy machine
		Phone.press(Phone.SELECT);
		Phone.waitFor("sound toggled back", () -> ((boolean[]) Phone.get("options"))[0] == before);
		// DOWN then SELECT picks the options screen's way back to the menu.
		Phone.pressAll(Phone.DOWN, Phone.SELECT);
		backAtMainMenu();
	}

	@Test
	public void helpAndAboutPageThroughTheirTextsAndReturn() throws Exception {
		Phone.pressAll(Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
		assertEquals(7, Phone.num("screen"));
		// Three SELECTs page from the first help page (0) to the fourth (3); one more leaves help.
		Phone.pressAll(Phone.SELECT, Phone.SELECT, Phone.SELECT);
		assertEquals("on the fourth help page", 3, Phone.num("selected"));
		Phone.press(Phone.SELECT);
		backAtMainMenu();

		Phone.pressAll(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
		assertEquals(8, Phone.num("screen"));
		Phone.pressAll(Phone.SELECT, Phone.SELECT);
		assertEquals("on the third credits page", 2, Phone.num("selected"));
		// The right soft key leaves about from the third page without paging on.
		Phone.press(Phone.SOFT_RIGHT);
		backAtMainMenu();
	}
}
