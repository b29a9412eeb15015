import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Test helper: starts the game in MicroEmulator with no window, presses the phone's keys and reads
 * the game's static fields by reflection (the game's classes live in the emulator's class loader).
 */
class Phone {
	// key codes of the emulator's default device
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	static ClassLoader loader;

	/** Starts the MIDlet once per JVM; rms is "memory" or "file". */
	static void start(String rms) throws Exception {
		Headless.main(new String[] {"--rms", rms, "Mafia2"});
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/**
	 * Starts the game with a saved campaign at the given chapter, the chapters before it played, up
	 * to the main menu.
	 */
	static void toMainMenuWithSave(int chapter) throws Exception {
		String[] records = {"0", "-1", "-1", "-1", "-1", "-1", "0", "" + chapter};
		for (int i = 1; i < chapter; i++) {
			records[i] = "1";
		}
		toMainMenuWithRecords(records);
	}

	/**
	 * Starts the game with the records readSave reads (sound, five chapter results, choice,
	 * chapter) written before the game reads them, as a former session left them; up to the main
	 * menu, sound answered NO.
	 */
	static void toMainMenuWithRecords(String... records) throws Exception {
		start("memory");
		RecordStore store = RecordStore.openRecordStore("Mafia2Ab", true);
		for (String record : records) {
			store.addRecord(record.getBytes(), 0, record.length());
		}
		store.closeRecordStore();
		waitFor("the sound question", () -> num("screen") == 0 && num("stage") >= 8);
		assertEquals("the save was read", Integer.parseInt(records[7]), num("savedLevel"));
		press(SELECT);
		waitFor("the main menu", () -> num("screen") == 1 && num("stage") >= 2);
	}

	/** PLAY, HISTORY, CONTINUE GAME, then the chapter's text read to its end. */
	static void continueCampaign() throws Exception {
		pressAll(SELECT, SELECT);
		assertEquals("START GAME / CONTINUE GAME", 3, num("screen"));
		press(SELECT);
		readStoryText();
	}

	static void readStoryText() throws Exception {
		waitFor("the story text", () -> num("mode") == 4 && num("screen") == 12 && num("stage") >= 2);
		for (int i = 0; i < 30 && !(Boolean) get("sliderAtEnd"); i++) {
			press(DOWN);
		}
		press(SELECT);
	}

	/** Starts the game and answers ACTIVATE SOUND? with NO, up to the main menu. */
	static void toMainMenu() throws Exception {
		start("memory");
		waitFor("the sound question", () -> num("screen") == 0 && num("stage") >= 8);
		press(SELECT);
		waitFor("the main menu", () -> num("screen") == 1 && num("stage") >= 2);
	}

	/** From the main menu: PLAY, HISTORY, the story pages, the card, chapter 1's text read to its end. */
	static void toChapterOneDrive() throws Exception {
		pressAll(SELECT, SELECT, SELECT, SELECT, SELECT, SELECT);
		readStoryText();
		waitFor("the driving part", () -> num("mode") == 1 && num("screen") == 10 && num("stage") >= 10);
	}

	/** Once a driving level has loaded: select skips the camera pan, and play starts. */
	static void playLevel() throws Exception {
		waitFor("the level", () -> num("mode") == 1 && num("screen") == 10 && num("stage") >= 10, 30000);
		press(SELECT);
		waitFor("play", () -> num("screen") == 12);
	}

	/**
	 * Drives a level straight on to its target and goes on past the banner. The other cars take
	 * random routes, so a drive that they wreck or hold up past the time limit is played again.
	 */
	static void driveLevel() throws Exception {
		for (int tries = 1; ; tries++) {
			playLevel();
			display().keyPressed(UP);
			waitFor("the target", () -> num("screen") == 13, 60000);
			display().keyReleased(UP);
			waitFor("the banner", () -> num("stage") >= 6);
			boolean failed = numOf(get("hero"), "health") <= 0 || num("timeLimit") < num("elapsed");
			press(SELECT);
			if (!failed) {
				return;
			}
			assertTrue("a level passed within three drives", tries < 3);
		}
	}

	/** The three levels of chapter 1. */
	static void driveChapterOne() throws Exception {
		for (int level = 0; level < 3; level++) {
			driveLevel();
		}
	}

	/** The record store holds exactly these records, in order. */
	static void assertRecords(String... expected) throws Exception {
		RecordStore store = RecordStore.openRecordStore("Mafia2Ab", false);
		assertEquals(expected.length, store.getNumRecords());
		for (int i = 0; i < expected.length; i++) {
			assertEquals("record " + (i + 1), expected[i], new String(store.getRecord(i + 1)));
		}
		store.closeRecordStore();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** The colour (0xRRGGBB) that the phone's screen shows at the game's x, y. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** A short press: down, two frames, up, then time for the game to take it. */
	static void press(int code) throws Exception {
		display().keyPressed(code);
		Thread.sleep(100);
		display().keyReleased(code);
		Thread.sleep(250);
	}

	static void pressAll(int... codes) throws Exception {
		for (int code : codes) {
			press(code);
		}
	}

	static void hold(int code, long millis) throws Exception {
		display().keyPressed(code);
		Thread.sleep(millis);
		display().keyReleased(code);
	}

	static Field field(String className, String name) throws Exception {
		Field f = loader.loadClass(className).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception {
		return field("cGame", name).get(null);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	/** A field of an object of the game, such as hero.health. */
	static Object of(Object obj, String name) throws Exception {
		Field f = obj.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(obj);
	}

	static int numOf(Object obj, String name) throws Exception {
		return ((Number) of(obj, name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		field("cGame", name).set(null, value);
	}

	interface Check {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
		waitFor(what, check, 20000);
	}

	static void waitFor(String what, Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (screen " + num("screen") + ", stage "
						+ num("stage") + ", mode " + num("mode") + ")");
			}
			Thread.sleep(40);
		}
	}
}
