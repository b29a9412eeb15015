/*
 * Boots the game and waits through the loading stages to the sound question. It then moves the
 * focus from NO to YES and checks that confirming turns options[0] on and opens the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: loading bar, splash, ACTIVATE SOUND? and the answer. */
public class StartTest {
	@Test
	public void soundQuestionAnswerSetsTheOptionAndOpensTheMainMenu() throws Exception {
		Phone.start("memory");
		Phone.waitFor("the loading bar", () -> Phone.num("screen") == 0 && Phone.num("stage") >= 2);
		Phone.waitFor("the sound question", () -> Phone.num("stage") >= 8);
		assertEquals("NO is focused first", 1, Phone.num("selected"));
		Phone.press(Phone.LEFT);
		assertEquals("left focuses YES", 0, Phone.num("selected"));
		Phone.press(Phone.SELECT);
		Phone.waitFor("the main menu", () -> Phone.num("screen") == 1);
		assertTrue("YES turns sound on", ((boolean[]) Phone.get("options"))[0]);
	}
}
