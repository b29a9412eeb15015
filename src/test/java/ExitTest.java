import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 5: EXIT asks; NO goes back, YES ends the MIDlet. */
public class ExitTest {
	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception {
		Phone.toMainMenu();
		Phone.pressAll(Phone.LEFT, Phone.SELECT);
		assertEquals(17, Phone.num("screen"));
		Phone.pressAll(Phone.RIGHT, Phone.SELECT);
		assertEquals("NO returns to the menu", 1, Phone.num("screen"));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("the right soft key asks too", 17, Phone.num("screen"));
		Phone.press(Phone.SELECT);
		assertEquals("YES ends the game loop", -1, Phone.num("screen"));
		// the emulator's launcher takes the place of a destroyed MIDlet
		Phone.waitFor("the MIDlet to be destroyed",
				() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Mafia2"));
	}
}
