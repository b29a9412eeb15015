/*
 * Walks the sound path from the opening question. Answering YES starts the menu track, and menu
 * moves and confirms switch currentMusic while sound is on. Turning sound off leaves the last
 * player in place. The test then calls the private static playSound through reflection to start
 * track 9, and fires END_OF_MEDIA at the game's listener to release it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** Job 15: menu sounds play only with sound on; tracks 9 and 10 hold the others off until they end. */
public class SoundTest {
	@Test
	public void menuSoundsFollowTheOptionAndWaitForLockingTracks() throws Exception {
		Phone.start("memory");
		Phone.waitFor("the sound question", () -> Phone.num("screen") == 0 && Phone.num("stage") >= 8);
		assertNull("nothing plays before the answer", Phone.get("musicPlayer"));
		Phone.pressAll(Phone.LEFT, Phone.SELECT);
		Phone.waitFor("the main menu", () -> Phone.num("screen") == 1 && Phone.num("stage") >= 2);
		assertEquals("the menu track", 0, Phone.num("currentMusic"));
		// each new sound opens a player on the game's thread, which can take longer than a press
		Phone.press(Phone.RIGHT);
		Phone.waitFor("a move to play s1", () -> Phone.num("currentMusic") == 1);
		assertEquals(Player.STARTED, ((Player) Phone.get("musicPlayer")).getState());
		Phone.press(Phone.SELECT);
		Phone.waitFor("a confirm to play s2", () -> Phone.num("currentMusic") == 2);

		Phone.press(Phone.SELECT);
		Phone.waitFor("sound off", () -> !((boolean[]) Phone.get("options"))[0]);
		Object player = Phone.get("musicPlayer");
		// With sound off these moves must not replace the player, which is checked by identity.
		Phone.pressAll(Phone.DOWN, Phone.UP);
		assertSame("no new player with sound off", player, Phone.get("musicPlayer"));
		assertEquals(2, Phone.num("currentMusic"));
		Phone.press(Phone.SELECT);
		Phone.press(Phone.DOWN);
		Phone.waitFor("sound on again", () -> Phone.num("currentMusic") == 1);

		// The class comes from the harness's loader; playSound is invoked with a null receiver
		// because it is static.
		Method play = Phone.loader.loadClass("cGame").getDeclaredMethod("playSound", int.class, int.class);
		play.setAccessible(true);
		play.invoke(null, 9, 1); // a shot's track
		Phone.press(Phone.UP);
		assertEquals("held off while track 9 plays", 9, Phone.num("currentMusic"));
		PlayerListener game = (PlayerListener) Phone.get("instance");
		// Reports the end of media straight to the listener instead of waiting for the track to
		// finish.
		game.playerUpdate((Player) Phone.get("musicPlayer"), PlayerListener.END_OF_MEDIA, null);
		Phone.press(Phone.DOWN);
		Phone.waitFor("free once it ends", () -> Phone.num("currentMusic") == 1);
	}
}
