import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: after chapter 5, the status screen, the END screen that saves, then the credits. */
public class ProgressTest {
	@Test
	public void lastChapterEndsWithStatusEndSaveAndCredits() throws Exception {
		Phone.toMainMenuWithSave(5);
		Phone.continueCampaign();
		Phone.driveLevel();
		assertEquals(3, ShootingTest.playRounds());
		Phone.readStoryText();
		Phone.waitFor("the status", () -> Phone.num("screen") == 14 && Phone.num("stage") >= 3, 30000);
		assertEquals("chapter 5 played", 1, ((byte[]) Phone.get("missionResults"))[4]);
		Phone.press(Phone.SELECT);
		assertEquals("the END", 16, Phone.num("screen"));
		Phone.waitFor("the save", () -> Phone.num("stage") >= 10);
		Phone.assertRecords("0", "1", "1", "1", "1", "1", "0", "6"); // every chapter played, the campaign over
		Phone.press(Phone.SELECT);
		assertEquals("the credits", 8, Phone.num("screen"));
		for (int page = 0; page < 8; page++) {
			Phone.press(Phone.SELECT);
		}
		assertEquals("then the main menu", 1, Phone.num("screen"));
	}
}
