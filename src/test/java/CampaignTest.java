import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 6 and 7: PLAY, HISTORY, the story pages and the player card, then chapter 1's story text. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.toMainMenu();
	}

	@Test
	public void a_campaignStartSavesAndLoadsChapterOneText() throws Exception {
		// PLAY then HISTORY; with nothing saved in the memory store, HISTORY goes straight to the
		// story, screen 4.
		Phone.pressAll(Phone.SELECT, Phone.SELECT);
		assertEquals("HISTORY with no saved game goes to the story", 4, Phone.num("screen"));
		// Two presses page from the first story page (selected 0) to the third (2).
		Phone.pressAll(Phone.SELECT, Phone.SELECT);
		assertEquals("third story page", 2, Phone.num("selected"));
		Phone.press(Phone.SELECT);
		assertEquals("the player card", 5, Phone.num("screen"));
		Phone.press(Phone.SELECT);
		Phone.waitFor("chapter 1's story text", () -> Phone.num("mode") == 4 && Phone.num("screen") == 12);
		assertEquals(1, Phone.num("chapter"));
		assertEquals("CHAFFEUR", Phone.get("title"));

		// The eight records are sound, five chapter results with -1 for unplayed, choice, and
		// chapter 1.
		Phone.assertRecords("0", "-1", "-1", "-1", "-1", "-1", "0", "1");
	}

	@Test
	public void b_storyTextScrollsAndSelectWorksOnlyAtItsEnd() throws Exception {
		Phone.waitFor("the text to be laid out", () -> Phone.num("stage") >= 2);
		// DOWN lowers textTop and UP raises it.
		int top = Phone.num("textTop");
		Phone.press(Phone.SELECT);
		assertEquals("select before the end does nothing", 12, Phone.num("screen"));
		assertEquals(4, Phone.num("mode"));
		Phone.press(Phone.DOWN);
		int down = Phone.num("textTop");
		assertTrue("down scrolls the text up", down < top);
		Phone.press(Phone.UP);
		assertTrue("up scrolls it back", Phone.num("textTop") > down);
		assertFalse((Boolean) Phone.get("sliderAtEnd"));
		// At most 30 DOWN presses, the same bound readStoryText uses.
		for (int i = 0; i < 30 && !(Boolean) Phone.get("sliderAtEnd"); i++) {
			Phone.press(Phone.DOWN);
		}
		assertTrue("the end is reached", (Boolean) Phone.get("sliderAtEnd"));
		Phone.press(Phone.SELECT);
		Phone.waitFor("chapter 1's driving part", () -> Phone.num("mode") == 1 && Phone.num("step") == 1);
	}
}
