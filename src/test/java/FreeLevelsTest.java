/*
 * Starts with chapter 1 played and the campaign at chapter 2, then opens FREE LEVELS. It checks
 * that the chapter list wraps and blocks an unplayed chapter. It then plays chapter 1 through its
 * text and three driving levels, ending back on the list with returnFlag 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: free levels replay only chapters already played, and end back on the chapter list. */
public class FreeLevelsTest {
	@Test
	public void playedChapterReplaysAndOthersAreBlocked() throws Exception {
		Phone.toMainMenuWithSave(2);
		Phone.pressAll(Phone.SELECT, Phone.RIGHT, Phone.SELECT);
		assertEquals("FREE LEVELS", 6, Phone.num("screen"));
		// LEFT from chapter 1 (0) wraps to the fifth (4); two RIGHTs then go 4 to 0 to 1.
		Phone.pressAll(Phone.LEFT);
		assertEquals("the five chapters wrap", 4, Phone.num("selected"));
		Phone.pressAll(Phone.RIGHT, Phone.RIGHT);
		assertEquals(1, Phone.num("selected"));
		Phone.press(Phone.SELECT);
		assertEquals("chapter 2 is not played: blocked", 6, Phone.num("screen"));
		Phone.pressAll(Phone.LEFT, Phone.SELECT);
		assertEquals("chapter 1 was played", 5, Phone.num("screen"));
		Phone.press(Phone.SELECT);
		Phone.readStoryText();
		assertEquals(1, Phone.num("chapter"));
		Phone.driveChapterOne();
		Phone.waitFor("the chapter list", () -> Phone.num("screen") == 6);
		assertEquals(0, Phone.num("returnFlag"));
	}
}
