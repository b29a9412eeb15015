/*
 * Seeds the record store with sound on, chapters 1 and 2 played and chapter 3 saved, and checks
 * what was read. It then picks START GAME and checks the records that choice writes. Last, it sets
 * the fields that hold the save to other values and calls initSaveState by reflection to show the
 * written records read back.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** Job 13: the saved game read at the start, START GAME over it, and the records written back. */
public class SaveTest {
	@Test
	public void savedGameOffersContinueAndStartGameWritesAFreshCampaign() throws Exception {
		Phone.toMainMenuWithRecords("1", "1", "1", "-1", "-1", "-1", "0", "3");
		assertArrayEquals("results read back", new byte[] {1, 1, -1, -1, -1}, (byte[]) Phone.get("missionResults"));
		assertEquals("two chapters played", 2, Phone.num("completedCount"));
		// Record 1 is "1", yet sound ends up off, because the NO answer to the sound question
		// decides it.
		assertFalse("the sound question decides the sound", ((boolean[]) Phone.get("options"))[0]);

		Phone.pressAll(Phone.SELECT, Phone.SELECT);
		assertEquals(3, Phone.num("screen"));
		// With a save, CONTINUE GAME (1) is selected first; UP moves to START GAME (0).
		assertEquals("CONTINUE GAME first", 1, Phone.num("selected"));
		Phone.pressAll(Phone.UP, Phone.SELECT);
		assertEquals("START GAME tells the story again", 4, Phone.num("screen"));
		assertEquals(-1, Phone.num("savedChoice"));
		assertEquals(1, Phone.num("savedLevel"));
		Phone.pressAll(Phone.SELECT, Phone.SELECT, Phone.SELECT, Phone.SELECT);
		Phone.waitFor("chapter 1", () -> Phone.num("mode") == 4 && Phone.num("screen") == 12);
		assertEquals(1, Phone.num("chapter"));

		// START GAME writes sound off, choice 0 and chapter 1, and keeps both played chapters'
		// results.
		Phone.assertRecords("0", "1", "1", "-1", "-1", "-1", "0", "1");

		// what was written reads back as it is
		Phone.set("missionResults", new byte[] {-1, -1, -1, -1, -1});
		// The read must overwrite these values, so the asserts below prove that initSaveState ran.
		Phone.set("savedLevel", (byte) 9);
		Phone.set("completedCount", (byte) 0);
		Method read = Phone.loader.loadClass("cGame").getDeclaredMethod("initSaveState");
		read.setAccessible(true);
		read.invoke(null);
		assertArrayEquals(new byte[] {1, 1, -1, -1, -1}, (byte[]) Phone.get("missionResults"));
		assertEquals(1, Phone.num("savedLevel"));
		// savedChoice was -1 after START GAME but reads back as 0, the written choice record.
		assertEquals(0, Phone.num("savedChoice"));
		assertEquals(2, Phone.num("completedCount"));
	}
}
