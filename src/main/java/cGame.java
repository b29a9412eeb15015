/*
 * Runs the game on one Canvas: run repaints about every 80 ms, and each paint calls updateScreen,
 * which raises the stage counter and dispatches on screen to load one step per tick, read queued
 * keys and draw. Screens 0 to 9 and 14 to 18 are menus and text pages. Screen 10 loads a chapter
 * step, and the mode that advanceChapter sets picks the map run, the one-on-one fight, the target
 * shootout or the scrolling story, which screens 10 to 13 then drive. All state is static and
 * shared, so screens must be switched through setScreen, because it resets stage and the menu
 * list. keyPressed queues keys for pollKey, and progress is saved as text records.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class cGame extends Canvas implements Runnable, PlayerListener
{
  /**
   * The MIDlet that owns this canvas. Its commands are replaced by setMenuCommands and
   * setSingleCommand, and run calls its destroyApp when the loop ends.
   */
  static Mafia2 midlet;
  /**
   * Set by the constructor. playMusic registers it as the listener of every player it creates.
   */
  static cGame instance;
  /**
   * Screen number that updateScreen dispatches on. Setting it to -1 makes run leave its loop and
   * destroy the app.
   */
  static byte screen;
  /**
   * One level of history for restorePreviousScreen, written by every setScreen call.
   */
  static byte previousScreen;
  /**
   * Step type chosen by advanceChapter: 1 map run, 2 fight, 3 shootout, 4 scrolling story, and 0
   * when no step is active. Screens 10 to 13 and the pause menu dispatch on it.
   */
  static byte mode;
  static Random random = null;
  static RecordStore saveStore = null;
  /**
   * options[0] turns sound on or off, and playSound does nothing while it is false. It is saved as
   * record 1.
   */
  static boolean[] options;
  /**
   * One entry per chapter, -1 until that chapter is finished and 1 afterwards. Screen 6 only lets
   * finished chapters be replayed. Saved as records 2 to 6.
   */
  static byte[] missionResults;
  /**
   * Number of saved chapter results other than -1, counted up by readSave.
   */
  static byte completedCount;
  /**
   * The key held on screen 12, written directly by keyPressed and reset to -10000 by keyReleased.
   * Other screens read keys through pollKey. -10000 means no key everywhere.
   */
  static int key;
  /**
   * Holds up to four pending presses. keyCount is the index of the last one, and -1 when the queue
   * is empty.
   */
  static int[] keyQueue;
  static int keyCount;
  /**
   * Strings of the current menu or text screen. A screen loads them at its stage 1, and setScreen
   * drops them.
   */
  static Vector menuItems;
  /**
   * Texts of screen 10, loaded once per chapter load and used for the result, status and pause
   * labels. unloadLevel frees them.
   */
  static Vector textLines = null;
  // Glyph widths of the bitmap fonts, indexed by glyphIndex()
  static byte[] smallFontWidths = {
    6, 5, 6, 5, 5, 4, 6, 5, 4, 5, 6, 4, 6, 5, 5, 7, 5, 7, 5, 6, 6, 5, 6, 6, 6, 6, 6, 5, 5, 4, 4, 4,
    4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 6
  };
  /**
   * Widths of the large bitmap font (image 3), indexed the same way as smallFontWidths.
   */
  static byte[] largeFontWidths = {
    9, 8, 9, 9, 9, 8, 9, 10, 7, 8, 9, 8, 12, 10, 10, 9, 8, 9, 9, 7, 9, 9, 9, 13, 10, 9, 7, 7, 7, 5,
    5, 5, 5, 7, 8, 7, 8, 7, 7, 8, 7, 7, 8, 5, 7, 7, 7, 5, 8
  };
  /**
   * Small font id. It is also the image index of the small glyph sheet that drawSpriteFrame clips
   * from.
   */
  private static final byte FONT_S = 4;
  /**
   * Large font id, which is also image index 3, the large glyph sheet.
   */
  private static final byte FONT_H = 3;
  /**
   * Image slots 0 to 32, null until ensureImage loads them. drawSprite skips a null slot.
   */
  static Image[] images;
  /**
   * World position shown at the screen centre. toScreen subtracts it and adds 64.
   */
  static Point2D camera = new Point2D();
  /**
   * Camera position before the last clampCamera call.
   */
  static Point2D lastCamera = new Point2D();
  /**
   * Flips between 0 and 1 each tick in run, which drives the blinking arrows, circles and labels.
   */
  static byte blinkPhase = 0;
  static boolean needsRepaint = true;
  static Player musicPlayer;
  static byte currentMusic = -1;
  /**
   * Set when the current screen's picture is out of date. The drawing parts of updateScreen clear
   * it after they draw.
   */
  static boolean needsRedraw = true;
  /**
   * Ticks since the last setScreen. updateScreen raises it only up to 10, so stage 1 is a screen's
   * first tick. Screens 1 and 16 raise it further themselves to time idle periods.
   */
  static short stage = 0;
  static byte selected = 0;
  /**
   * 1 when play follows the story (new game or continue), 0 for a chapter replay from screen 6. A
   * finished chapter goes to screen 14 when it is 1 and back to screen 6 when it is 0.
   */
  static byte returnFlag;
  /**
   * Slot picked on screen 5 for the saved game, or -1 when there is no game to continue. Saved as
   * record 7.
   */
  static byte savedChoice;
  /**
   * Chapter to resume from. Screen 3 caps larger values at 5. Saved as record 8.
   */
  static byte savedLevel;
  /**
   * Slot chosen on screen 5. It is also the frame of sheet 2 drawn as the player's icon in the
   * HUDs and result screens.
   */
  static byte selectedSlot;
  /**
   * Current chapter, 1 to 5. advanceChapter switches on it first.
   */
  static byte chapter;
  /**
   * Position in the chapter's script. It is -1 before the first step, so the first
   * advanceChapter(true) makes it 0.
   */
  static byte step = -1;
  /**
   * Chapter title cut from the screen 10 texts and shown on the loading screens.
   */
  static String title = "";
  /**
   * Seconds left in the count before play on screen 11 of the fight and the shootout.
   */
  static byte countdown;
  /**
   * Whole seconds spent on screen 12, raised by run.
   */
  static int elapsed;
  /**
   * 36 entries, one per 10 degrees, filled by loadTrigTable. See cosOf and sinOf.
   */
  static FloatInt[] cosTable;
  static FloatInt[] sinTable;
  /**
   * Text shown on screens 5 and 6 in place of the details of an entry that is not open.
   */
  static String lockedText;
  static int screenWidth;
  static int screenHeight;
  static int borderWidth;
  static int borderHeight;
  /**
   * Per-step texts set by advanceChapter. Map runs show messages[levelIndex] before each
   * sub-level, and fights and shootouts show messages[0] before their first round or wave.
   */
  static String[] messages;
  /**
   * Milliseconds since the last whole second. run zeroes it once a second, and the countdown
   * screens step down on the tick that sees it at 0.
   */
  static int timerMillis = 0;
  /**
   * Ticks counted within the current second.
   */
  static int slowTicks = 0;
  /**
   * Cached small system font height, -1 until it is measured.
   */
  static byte fontHeight = -1;
  /**
   * 1 while tune 9 or 10 plays. playSound ignores every call until playerUpdate clears it.
   */
  static byte musicLock = 0;
  /**
   * Filled width of the loading bar in pixels. progressStep is added on each draw, and progressMax
   * is the full width. Both are -1 after resetProgressBar.
   */
  static int progress = 0;
  static int progressStep = -1;
  static int progressMax = -1;
  /**
   * Graphics of the 128x128 back buffer that map runs copy to the screen each frame.
   */
  static Graphics bufferGraphics = null;
  static Image backBuffer;
  /**
   * A second 128x128 image, created and freed together with the back buffer.
   */
  static Graphics mapGraphics = null;
  static Image mapImage;
  static cWorld world = null;
  static cRunner hero = null;
  /**
   * All runners of the current map sub-level. Index 0 is always the hero, followed by the enemies
   * and then the guards.
   */
  static cRunner[] actors;
  /**
   * Seconds allowed on a map sub-level. The run fails once elapsed is past it.
   */
  static int timeLimit;
  /**
   * In map runs, the index of the waypoint the camera pans to on screen 11. In shootouts, the
   * number of targets.
   */
  static byte dianaCount;
  /**
   * Top of the play area below the HUD strip, -1 until sheet 11, 12, 16 or 17 is loaded.
   * drawSprite keeps the large sprites below it.
   */
  static int hudHeight = -1;
  static int spriteId;
  /**
   * Length of the last tick in milliseconds, set by run.
   */
  static long frameTime;

  /**
   * Sub-level of a map run, round of a fight or wave of a shootout, counted from 0.
   */
  static byte levelIndex;
  /**
   * Winner of the last fight round: 0 the player, 1 the enemy, -1 before any round.
   */
  static byte lastWinner;
  /**
   * Fight rounds won and lost, where two of either ends the match. The shootout reuses winCount as
   * its count of targets hit.
   */
  static byte winCount;
  static byte loseCount;

  /**
   * Player state of the fight, see updateMove.
   */
  static byte moveState;
  /**
   * Milliseconds spent in the current moveState.
   */
  static int moveElapsed;
  /**
   * Player energy. In the shootout it is the ammunition, which starts at 100.
   */
  static byte energy;
  static byte maxEnergy;
  /**
   * Player stamina in the fight, regained by 1 per tick up to 50 and spent by moves. The shootout
   * uses it as a one-frame muzzle flash flag.
   */
  static byte cooldown;
  /**
   * Damage that each landed player strike deals in the fight (5). In the shootout it is the number
   * of ticks left to show the shot marker.
   */
  static byte reloadTimer;
  /**
   * Image index of the opponent sheet in the fight (14 or 15), or of the target sheet in the
   * shootout (18 or 19).
   */
  static int spriteBase;

  /**
   * Enemy state of the fight, see updateAttack.
   */
  static byte attackState;
  /**
   * Milliseconds in attackState. stateTimer counts toward the next enemy wind-up and cooldownTimer
   * toward the next time the enemy may react to a strike. setAttackState resets them.
   */
  static int attackElapsed;
  static int stateTimer;
  static int cooldownTimer;

  /**
   * Enemy energy, with its maximum. energyCost is the damage each enemy strike takes from the
   * player. initDifficulty sets them.
   */
  static byte enemyEnergy;
  static byte maxEnemyEnergy;
  static byte energyCost;

  /**
   * Fight timings in milliseconds, set by initDifficulty. updateAttack compares the enemy timers
   * against them.
   */
  static short idleLimit;
  static short phaseLimit;
  static short holdLimit;
  static short recoverLimit;
  static short retreatLimit;
  static short hitLimit;
  static short waitLimit;
  static short endLimit;
  static short chaseLimit;

  /**
   * Set to 1 to have the fight HUD redrawn on the next scene draw.
   */
  public static byte hudDirty;
  /**
   * Set to 1 when an energy bar or hit count changes, so the HUD strip is redrawn. drawHud and
   * drawShootoutHud clear it.
   */
  public static byte mapDirty;

  /**
   * Shootout shots only count while it is above 0. It is set per wave.
   */
  static byte dianaTimer = 0;
  static Diana[] dianas;
  /**
   * Goal position of a map sub-level. In the shootout it is the point of the last shot until its
   * marker is drawn, and -1 when there is none.
   */
  static Point2D target;
  /**
   * Shootout aim point in screen pixels.
   */
  static Point2D crosshair;
  /**
   * Position of the last shot, where the lasting marker is drawn.
   */
  static Point2D lastHit;
  /**
   * Ticks since the last queued key on the story screen, used for key repeat.
   */
  static byte idleTicks = 0;
  /**
   * The texts.bin entry that the scrolling story shows.
   */
  static short storyEntry = 0;
  /**
   * y at which the scrolled text starts: 85 at the top and 113 - sliderRange at the bottom.
   */
  static short textTop = 0;
  /**
   * Pixel height of the full story text, measured on its first draw.
   */
  static short sliderRange = -1;
  /**
   * Number of lines that one scroll key press moves.
   */
  static byte scrollStep = -1;
  /**
   * Pixels still needed to lift a line that straddles the top of the window. drawText sets it, and
   * the story screen applies it.
   */
  static byte pendingDelta = 0;
  /**
   * Lines to scroll on this tick, negative toward the end of the text. It is used up within one
   * tick.
   */
  static byte scrollVelocity = 0;
  /**
   * Set once the text has been scrolled to its end, which lets FIRE leave the story.
   */
  static boolean sliderAtEnd;
  /**
   * Story text as "offset%text&" lines, built by loadSliderStep.
   */
  static String scrollText = "";
  /**
   * Flags for the parts of the story screen to redraw on the next tick.
   */
  static boolean redrawSlider;
  static boolean redrawText;
  static boolean redrawTrack;
  /**
   * Entry count and absolute byte offsets of texts.bin, read by loadTextIndex.
   */
  static int textCount;
  static int[] textOffsets;
  /**
   * Small system font height for the story screen, -1 until it is set.
   */
  static byte lineHeight = -1;
  /**
   * Parsed story entry, kept only while loadSliderStep builds scrollText.
   */
  static String[][] textTable;

  /**
   * Seeds random with the hash of the current time and publishes the canvas in instance. Any
   * exception is ignored.
   */
  public cGame(Mafia2 midlet)
  {
    try
    {
      Calendar cal = Calendar.getInstance();
      random = new Random(cal.getTime().hashCode());
      cGame.midlet = midlet;
      instance = this;
    }
    catch (Exception ignored) {
    }
  }

  /**
   * Runs the chapter script. With starting true, it moves to the next step and sets mode, plus
   * messages or storyEntry, for stage 5 of screen 10 to load. With false, it closes the current
   * step: either it reloads screen 10 for the next step, or it marks the chapter done in
   * missionResults and sets step back to -1. Chapter 1 as an example: step 0 shows story entry 0,
   * and closing it makes screen 10 start step 1, a map run with three messages. Closing that step
   * stores missionResults[0] = 1 and goes to screen 14 or 6.
   */
  static final void advanceChapter(boolean starting) throws Exception
  {
    if (starting)
    {
      messages = null;
      step = (byte)(step + 1);
    }
    switch (chapter)
    {
    case 1:
      switch (step)
      {
      case 0:
        if (starting) {
          // Step 0 of every chapter is story text for mode 4. storyEntry is the texts.bin entry
          // to show, 0 to 4 for chapters 1 to 5.
          storyEntry = (short) (chapter - 1);
          mode = 4;
        }
        else {
          // Closing a step that is not the last reloads screen 10, whose stage 4 calls
          // advanceChapter(true) for the next step.
          setScreen((byte) 10);
        }
        break;
      case 1:
        if (starting) {
          messages = new String[3];
          messages[0] = new String(Texts.storyTexts[2], "UTF-8");
          messages[1] = new String(Texts.storyTexts[3], "UTF-8");
          messages[2] = new String(Texts.storyTexts[4], "UTF-8");
          mode = 1;
        }
        else {
          // Closing the last step sets step back to -1, so the next chapter or a replay starts
          // again from step 0.
          step = -1;
          missionResults[(chapter - 1)] = 1;
          // returnFlag 0 marks a replay from screen 6, which returns there. Story play goes to
          // screen 14, which moves on to the next chapter.
          if (returnFlag == 0)
            setScreen((byte) 6);
          else
            setScreen((byte) 14);
        }
        break;
      // A step past the end of the chapter's script moves on to the next chapter from step -1.
      default:
        chapter = (byte)(chapter + 1);
        step = -1;
      }
      break;
    case 2:
      // Step 1 becomes step 2 before the switch, so the step after the story is the fight of step
      // 2, whose close ends the chapter.
      if (step == 1)
        step = 2;
      switch (step)
      {
      case 0:
        if (starting) {
          storyEntry = (short) (chapter - 1);
          mode = 4;
        }
        else {
          setScreen((byte) 10);
        }
        break;
      case 1:
        if (starting) {
          messages = new String[1];
          messages[0] = new String(Texts.storyTexts[5], "UTF-8");
          mode = 1;
        }
        else {
          setScreen((byte) 10);
        }
        break;
      case 2:
        if (starting) {
          messages = new String[1];
          messages[0] = new String(Texts.storyTexts[6], "UTF-8");
          mode = 2;
        }
        else {
          missionResults[(chapter - 1)] = 1;
          step = -1;
          if (returnFlag == 0)
            setScreen((byte) 6);
          else
            setScreen((byte) 14);
        }
        break;
      case 3:
        if (starting) {
          messages = new String[1];
          messages[0] = new String(Texts.storyTexts[7], "UTF-8");
          mode = 1;
        }
        else {
          missionResults[(chapter - 1)] = 1;
          step = -1;
          if (returnFlag == 0)
            setScreen((byte) 6);
          else
            setScreen((byte) 14);
        }
        break;
      default:
        chapter = (byte)(chapter + 1);
        step = -1;
      }
      break;
    case 3:
      // As in chapter 2, step 1 is moved to 2, so the story is followed directly by the shootout
      // of step 2.
      if (step == 1)
        step = 2;
      switch (step)
      {
      case 0:
        if (starting) {
          storyEntry = (short) (chapter - 1);
          mode = 4;
        }
        else {
          setScreen((byte) 10);
        }
        break;
      case 1:
        if (starting) {
          messages = new String[1];
          messages[0] = new String(Texts.storyTexts[8], "UTF-8");
          mode = 1;
        }
        else {
          setScreen((byte) 10);
        }
        break;
      case 2:
        if (starting) {
          messages = new String[1];
          messages[0] = new String(Texts.storyTexts[9], "UTF-8");
          mode = 3;
        }
        else {
          missionResults[(chapter - 1)] = 1;
          step = -1;
          if (returnFlag == 0)
          {
            setScreen((byte) 6);
          }
          else {
            setScreen((byte) 14);
          }
        }
        break;
      case 3:
        if (starting) {
          messages = new String[1];
          messages[0] = new String(Texts.storyTexts[10], "UTF-8");
          mode = 1;
        }
        else {
          missionResults[(chapter - 1)] = 1;
          step = -1;
          if (returnFlag == 0)
          {
            setScreen((byte) 6);
          }
          else {
            setScreen((byte) 14);
          }
        }
        break;
      default:
        chapter = (byte)(chapter + 1);
        step = -1;
      }
      break;
    // Chapter 4 runs its story, then a map run at step 1, then a fight at step 2 whose close ends
    // the chapter.
    case 4:
      switch (step)
      {
      case 0:
        if (starting) {
          storyEntry = (short) (chapter - 1);
          mode = 4;
        }
        else {
          setScreen((byte) 10);
        }
        break;
      case 1:
        if (starting) {
          messages = new String[1];
          messages[0] = new String(Texts.storyTexts[11], "UTF-8");
          mode = 1;
        }
        else {
          setScreen((byte) 10);
        }
        break;
      case 2:
        if (starting) {
          messages = new String[1];
          messages[0] = new String(Texts.storyTexts[12], "UTF-8");
          mode = 2;
        }
        else {
          missionResults[(chapter - 1)] = 1;
          step = -1;
          if (returnFlag == 0)
            setScreen((byte) 6);
          else
            setScreen((byte) 14);
        }
        break;
      case 3:
        if (starting) {
          messages = new String[1];
          messages[0] = new String(Texts.storyTexts[13], "UTF-8");
          mode = 1;
        }
        else {
          missionResults[(chapter - 1)] = 1;
          step = -1;
          if (returnFlag == 0)
            setScreen((byte) 6);
          else
            setScreen((byte) 14);
        }
        break;
      default:
        chapter = (byte)(chapter + 1);
        step = -1;
      }
      break;
    // Chapter 5 runs its story, a map run, a shootout at step 2 and then story entry 5 (storyEntry
    // = chapter) at step 3. Closing step 3 ends the chapter.
    case 5:
      switch (step)
      {
      case 0:
        if (starting) {
          storyEntry = (short) (chapter - 1);
          mode = 4;
        }
        else {
          setScreen((byte) 10);
        }
        break;
      case 1:
        if (starting) {
          messages = new String[1];
          messages[0] = new String(Texts.storyTexts[14], "UTF-8");
          mode = 1;
        }
        else {
          setScreen((byte) 10);
        }
        break;
      case 2:
        if (starting) {
          messages = new String[1];
          messages[0] = new String(Texts.storyTexts[15], "UTF-8");
          mode = 3;
        }
        else {
          setScreen((byte) 10);
        }
        break;
      case 3:
        if (starting) {
          storyEntry = (short) chapter;
          mode = 4;
        }
        else {
          missionResults[(chapter - 1)] = 1;
          step = -1;
          if (returnFlag == 0)
            setScreen((byte) 6);
          else
            setScreen((byte) 14);
        }
        break;
      default:
        chapter = (byte)(chapter + 1);
        step = -1;
      }
    }
  }

  /**
   * run calls this before its loop. It sizes the key queue and reads the canvas size, although the
   * drawing code works on a fixed 128x128 area.
   */
  final void initCanvas()
  {
    // keyCount -1 marks an empty queue. borderWidth and borderHeight are the sizes of the borders
    // that drawVignette draws.
    keyQueue = new int[4];
    keyCount = -1;
    screenWidth = getWidth();
    screenHeight = getHeight();
    borderWidth = 14;
    borderHeight = 14;
  }

  /**
   * Game loop on its own thread. Each pass requests a repaint, flips blinkPhase, sleeps to pad the
   * tick to 80 ms, adds the tick to timerMillis and counts whole seconds into elapsed on screen
   * 12. Once a screen sets screen to -1, the loop ends and the midlet is asked to destroy itself.
   */
  public final void run()
  {
    initCanvas();
    while (screen != -1)
    {
      long time = System.currentTimeMillis();
      if (needsRepaint)
      {
        // repaint only queues a paint request. paint, and with it updateScreen, runs on the UI
        // thread.
        repaint();
      }
      blinkPhase = (byte)(blinkPhase + 1);
      if (blinkPhase > 1) blinkPhase = 0;

      long newTime = System.currentTimeMillis();

      // For example, 30 ms of work makes sleepTime 30, which becomes 80 - 30 = 50. With 80 ms of
      // work or more, sleepTime keeps the work time, and the thread sleeps that long again.
      long sleepTime = newTime - time;
      if (sleepTime < 80L)
        sleepTime = 80L - sleepTime;
      // frameTime is the frame's whole length, work plus sleep, 80 in the example above. The
      // combat state machines and the target timers advance by frameTime each tick.
      frameTime = newTime - time + sleepTime;
      try
      {
        if (sleepTime > 0L)
          Thread.sleep(sleepTime);
      }
      catch (Exception ex) {
      }
      // When the sum reaches 1000 ms it is zeroed. With 80 ms ticks that happens every 13 ticks
      // (1040 ms), and the 40 ms beyond 1000 are dropped.
      timerMillis += frameTime;

      if (timerMillis < 1000)
      {
        slowTicks += 1;
      }
      else {
        timerMillis = 0;
        slowTicks = 0;
        // elapsed only counts on screen 12, so pauses, intros and result screens do not use up
        // play time.
        if (screen == 12)
        {
          elapsed += 1;
        }
      }
    }
    try
    {
      midlet.destroyApp(false);
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Returns a value from 0 to range - 1. The shift pair clears the sign bit so the modulo is never
   * negative: -7 becomes 2147483641, which mod 5 gives 1. range must be above 0.
   */
  static final int random(int range)
  {
    int rand = random.nextInt();
    rand <<= 1;
    rand >>>= 1;

    rand %= range;
    return rand;
  }

  /**
   * Converts a world position to screen space with a new Point2D, placing the camera at pixel 64,
   * 64. For example, world (100, 50) with the camera at (80, 40) gives (84, 74).
   */
  static final Point2D toScreen(Point2D worldPos)
  {
    Point2D screenPos = new Point2D(worldPos);

    screenPos.x -= camera.x; screenPos.y -= camera.y;
    screenPos.x += 64; screenPos.y += 64;
    return screenPos;
  }

  /**
   * Moves the camera to x, y but keeps it within the world's min and max bounds, after saving the
   * old position in lastCamera. For example, with minX 64, an x of 20 gives camera.x 64.
   */
  static final void clampCamera(int x, int y)
  {
    lastCamera.set(camera);
    camera.set(x, y);
    if (x < world.minX)
      camera.x = world.minX;
    if (y < world.minY)
      camera.y = world.minY;
    if (x > world.maxX)
      camera.x = world.maxX;
    if (y > world.maxY)
      camera.y = world.maxY;
  }

  /**
   * True when x, y is one of the four corners of the camera bounds. The pan on screen 11 uses it
   * to give up on a waypoint it cannot get any closer to.
   */
  static final boolean isCameraCorner(int x, int y)
  {
    if ((x == world.minX) && (y == world.minY))
      return true;
    if ((x == world.minX) && (y == world.maxY))
      return true;
    if ((x == world.maxX) && (y == world.minY))
      return true;
    if ((x == world.maxX) && (y == world.maxY)) {
      return true;
    }
    return false;
  }

  /**
   * Sets default progress (sound off, every chapter at -1, no saved game, chapter 1) and then
   * overwrites it from the store. A read failure, such as on a store that was just created empty,
   * is caught after any records already read have been applied, so only the rest keep their
   * defaults.
   */
  static final void initSaveState()
  {
    try
    {
      options = new boolean[1];
      for (int i = 0; i < 1; i++)
      {
        options[i] = false;
      }
      completedCount = 0;
      missionResults = new byte[5];
      for (int i = 0; i < 5; i++)
      {
        missionResults[i] = -1;
      }
      savedChoice = -1;
      savedLevel = 1;
      openSave();
      try
      {
        readSave();
      }
      catch (Exception ex)
      {
      }
      closeSave();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Opens the progress store and creates it if it is absent. A failure leaves saveStore as it was.
   */
  static final void openSave()
    throws Exception
  {
    try
    {
      saveStore = RecordStore.openRecordStore("Mafia2Ab", true);
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Closes the store. A failure is swallowed, so the store may be left open.
   */
  static final void closeSave()
    throws Exception
  {
    try
    {
      saveStore.closeRecordStore();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * listRecordStores returns null when the MIDlet owns no store, so deletion is only tried when
   * some store exists. The exception for a missing store is swallowed.
   */
  static final void deleteSave()
    throws Exception
  {
    try
    {
      String[] storeNames = RecordStore.listRecordStores();
      if (storeNames != null)
        RecordStore.deleteRecordStore("Mafia2Ab");
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Appends progress records in the order readSave expects. Mode 1 deletes and reopens the store
   * and adds record 1, mode 2 adds records 2 to 6, and mode 3 adds records 7 and 8 and closes the
   * store. Record ids in a new store start at 1, so the three modes must run one after another in
   * this order. Other modes write nothing.
   */
  static final void writeSave(int mode)
    throws Exception
  {
    byte[] bytes = null;
    String s = "";
    switch (mode)
    {
    case 0:
      return;
    case 1:
      deleteSave();
      openSave();
      for (int i = 0; i < 1; i++)
      {
        // Each value is stored as decimal text, so true becomes "1".
        s = "" + (!options[i] ? 0 : 1);

        bytes = s.getBytes();
        saveStore.addRecord(bytes, 0, bytes.length);
      }
      break;
    case 2:
      for (int i = 0; i < 5; i++)
      {
        s = "" + missionResults[i];
        bytes = s.getBytes();
        saveStore.addRecord(bytes, 0, bytes.length);
      }
      break;
    case 3:
      s = "" + savedChoice;
      bytes = s.getBytes();
      saveStore.addRecord(bytes, 0, bytes.length);
      s = "" + savedLevel;
      bytes = s.getBytes();
      saveStore.addRecord(bytes, 0, bytes.length);
      closeSave();
      break;
    }
  }

  /**
   * Reads records 1 to 8 as decimal text through a 400-byte buffer. completedCount is raised once
   * for each chapter result other than -1, so results 1, 1, -1, -1, -1 add 2. A missing or
   * non-numeric record throws, and reading stops there.
   */
  static final void readSave()
    throws Exception
  {
    byte[] b = new byte[400];
    int length = 0;
    int i = 0;
    for (i = 1; i <= 1; i++)
    {
      length = saveStore.getRecord(i, b, 0);
      String s = new String(b, 0, length);
      if (Integer.parseInt(s) == 1)
        options[(i - 1)] = true;
      else
        options[(i - 1)] = false;
    }
    for (i = 2; i < 7; i++)
    {
      length = saveStore.getRecord(i, b, 0);
      String s = new String(b, 0, length);
      missionResults[(i - 2)] = (byte) Integer.parseInt(s);
      if (missionResults[(i - 2)] != -1) {
        completedCount = (byte)(completedCount + 1);
      }
    }
    length = saveStore.getRecord(7, b, 0);
    String s = new String(b, 0, length);
    savedChoice = (byte) Integer.parseInt(s);
    length = saveStore.getRecord(8, b, 0);
    s = new String(b, 0, length);
    savedLevel = (byte) Integer.parseInt(s);
  }

  /**
   * Takes a press from the queue. When keyCount is -1 it returns -10000. Otherwise it returns the
   * entry at index 0 and lowers keyCount by one. The result is also left in key.
   */
  public static final int pollKey()
  {
    if (keyCount < 0)
    {
      return -10000;
    }
    key = keyQueue[0];
    keyCount -= 1;

    return key;
  }

  /**
   * Fills the queue with -1 and releases the held key. keyCount becomes 0, so the next pollKey
   * returns the -1 in slot 0 before the queue reads as empty.
   */
  public static final void clearKeys()
  {
    for (int i = 0; i < 4; i++)
      keyQueue[i] = -1;
    key = -10000;
    keyCount = 0;
  }

  /**
   * Maps the number keys 2, 4, 5, 6 and 8 to the game actions UP, LEFT, FIRE, RIGHT and DOWN.
   * Other codes pass through unchanged. For example, KEY_NUM3 stays as it is, and the menus treat
   * it like -7.
   */
  public static final int mapKeyCode(int key)
  {
    switch (key)
    {
    case KEY_NUM2:
      return UP;
    case KEY_NUM4:
      return LEFT;
    default:
      break;
    case KEY_NUM5:
      return FIRE;
    case KEY_NUM6:
      return RIGHT;
    case KEY_NUM8:
      return DOWN;
    }
    return key;
  }

  /**
   * Codes below 48 go through getGameAction, and digit keys go through mapKeyCode. -6 and -7 are
   * kept as they are: the screens treat -6 like FIRE and -7 as back. getGameAction throws
   * IllegalArgumentException for an invalid key code, and the catch then drops the press.
   */
  public final void keyPressed(int key)
  {
    try
    {
      if (key < 48)
      {
        switch (key)
        {
        case -7:
          break;
        case -6:
          break;
        // For -1 a FIRE game action becomes -6, which the screens treat as select. For -4 it
        // becomes -7, which they treat as back.
        case -1:
          if (getGameAction(key) == FIRE)
            key = -6;
          else
            key = getGameAction(key);
          break;
        case -4:
          if (getGameAction(key) == FIRE)
            key = -7;
          else
            key = getGameAction(key);
          break;
        // Codes 21, -21, 22 and -22 that have no game action become -6 or -7.
        case 21:
          if (getGameAction(key) == 0)
            key = -6;
          else
            key = getGameAction(key);
          break;
        case -21:
          if (getGameAction(key) == 0)
            key = -6;
          else
            key = getGameAction(key);
          break;
        case 22:
          if (getGameAction(key) == 0)
            key = -7;
          else
            key = getGameAction(key);
          break;
        case -22:
          if (getGameAction(key) == 0)
            key = -7;
          else
            key = getGameAction(key);
          break;
        default:
          key = getGameAction(key);
        }

      }
      else
        key = mapKeyCode(key);
      // At most four presses wait. Further presses are dropped until pollKey takes some.
      if (keyCount < 3)
        keyQueue[(++keyCount)] = key;
      // Screen 12 also keeps the last press as the held key until keyReleased.
      if (screen == 12)
        cGame.key = key;
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Only screen 12 tracks a held key. A release clears it, so the updates there receive -10000.
   */
  public final void keyReleased(int key)
  {
    if (screen == 12)
      cGame.key = -10000;
  }

  /**
   * Reads a big-endian 32-bit int: bytes 0, 0, 1, 2 give 258.
   */
  static final int readInt(InputStream file)
    throws IOException
  {
    return file.read() << 24 | file.read() << 16 | file.read() << 8 | file.read();
  }

  /**
   * Decodes one UTF-8 menu table into strings. Callers pass their screen number as id.
   */
  static final Vector loadTextList(int id)
    throws Exception
  {
    Vector vec = new Vector();
    for (int i = 0; i < Texts.menuTexts[id].length; i++)
    {
      vec.addElement(new String(Texts.menuTexts[id][i], "UTF-8"));
    }
    return vec;
  }

  /**
   * Maps a character to its slot in the 49-entry font tables. The listed punctuation and digits
   * have fixed slots, the space is 48, and any other character is treated as an upper-case letter.
   */
  static final int glyphIndex(char c)
  {
    switch (c)
    {
    case 'Ñ':
      return 14;
    case '!':
      return 47;
    case '¡':
      return 46;
    case '-':
      return 43;
    case '?':
      return 45;
    case '¿':
      return 44;
    case ',':
      return 29;
    case ' ':
      return 48;
    case '.':
      return 31;
    case ';':
      return 30;
    case ':':
      return 32;
    case '<':
      return 27;
    case '>':
      return 28;
    case '0':
      return 42;
    case '1':
      return 33;
    case '2':
      return 34;
    case '3':
      return 35;
    case '4':
      return 36;
    case '5':
      return 37;
    case '6':
      return 38;
    case '7':
      return 39;
    case '8':
      return 40;
    case '9':
      return 41;
    }
    // Letters; 'Ñ' sits between 'N' and 'O'
    int index = c - 'A';
    // 'A' is 0 and 'N' is 13. From 'O' on, one is added to leave 14 free for 'Ñ', so 'O' is 15 and
    // 'Z' is 26.
    if (index > 13) {
      index++;
    }
    return index;
  }

  /**
   * Returns the width in pixels from the table of the given font. A fontSize other than FONT_H or
   * FONT_S gives 0.
   */
  static final int glyphWidth(char c, int fontSize)
  {
    int width = 0;
    switch (fontSize)
    {
    case FONT_H:
      width = largeFontWidths[glyphIndex(c)];
      break;
    case FONT_S:
      width = smallFontWidths[glyphIndex(c)];
    }

    return width;
  }

  /**
   * x of a glyph in a sheet that holds every glyph in one row, found as the sum of the widths
   * before it. For 'C' (slot 2) in the small font that is 6 + 5 = 11. Of the two font sheets,
   * drawSpriteFrame places only the large one by this offset.
   */
  static final int glyphOffset(char c, int fontSize)
  {
    int offset = 0;
    int pos = glyphIndex(c);
    switch (fontSize)
    {
    case FONT_H:
      for (int j = 0; j < pos; j++) {
        offset += largeFontWidths[j];
      }
      break;
    case FONT_S:
      for (int j = 0; j < pos; j++)
        offset += smallFontWidths[j];
    }

    return offset;
  }

  /**
   * Sum of the bitmap glyph widths, so "AB" in the small font measures 6 + 5 = 11.
   */
  static final int textWidth(String s, int fontSize)
  {
    int w = 0;

    int charCount = s.length();
    for (int i = 0; i < charCount; i++)
    {
      char c = s.charAt(i);
      w += glyphWidth(c, fontSize);
    }
    return w;
  }

  /**
   * Measured in the small plain system font. spacing is added after every character.
   */
  static final int textWidthWithSpacing(String s, int spacing)
  {
    int w = 0;

    int charCount = s.length();
    Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    for (int i = 0; i < charCount; i++)
    {
      char c = s.charAt(i);
      w += f.charWidth(c) + spacing;
    }
    return w;
  }

  /**
   * Draws one line and returns the x it was anchored at. align sets the anchor: 1 centres the
   * text on x, 2 ends it at x, and any other value starts it at x.
   */
  static final int drawText(Graphics g, String s, int x, int y, int flags, int align, boolean systemFont)
  {
    int offsetX = 0;
    int sW = 0;
    if ((mode == 4) && (screen == 12))
    {
      // Text outside the scroll window is not drawn
      if ((y < 80) || (y > 118)) {
        return x;
      }
      // A line of nominal height 8 (6 with the system font) that starts above y 85 and ends below
      // it stores its overhang in pendingDelta. For example, y 81 with the system font gives 81 +
      // 6 - 85 = 2. It is recorded only while no scroll is in progress.
      if ((85 > y) && (85 < y + (8 - (systemFont ? 2 : 0))) &&
        (scrollVelocity == 0))
        pendingDelta = (byte)(y + (8 - (systemFont ? 2 : 0)) - 85);
    }

    // The system font is drawn with a 1 px black outline (drawn four times, offset) under the white
    // fill, except on screen 12, where only the white fill is drawn.
    if (systemFont)
    {
      sW = textWidthWithSpacing(s, 0);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      // sW is the width of the whole string, so align 1 moves x back by half of it: a 40 px string
      // centred on 64 starts at 44.
      switch (align)
      {
      case 1:
        x -= (sW >> 1);
        break;
      case 2:
        x -= sW;
      }
      g.setClip(0, 0, 128, 128);
      if (screen != 12)
      {
        g.setColor(0);
        g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        g.setColor(16777215);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
      }
    } else {
      // Without systemFont, the text uses the bitmap small font, one clipped glyph at a time.
      sW = textWidth(s, FONT_S);
      switch (align)
      {
      case 1:
        x -= (sW >> 1);
        break;
      case 2:
        x -= sW;
      }
      g.setClip(0, 0, 128, 128);
      int limit = s.length();
      for (int i = 0; i < limit; i++) {
        char c = s.charAt(i);
        int width = glyphWidth(c, FONT_S);
        // Each glyph is clipped to its own width on the small sheet. glyphOffset is passed, but
        // drawSpriteFrame places small glyphs by glyph index.
        drawSpriteFrame(g, FONT_S, x + offsetX, y, glyphIndex(c), width, glyphOffset(c, FONT_S));
        offsetX += width;
      }
    }

    return x;
  }

  /**
   * Greedy word wrap. line holds the current line, beforeBreak holds the line as it stood before
   * its last space (the last break point), and width is the pixel width of line. Lines are broken
   * at spaces once width exceeds the limit, and a word longer than the limit is drawn whole.
   * Returns the y below the last line drawn. s must not be empty, because the loop reads charAt(0)
   * before any length check.
   */
  static final short drawWrappedText(Graphics g, String s, int x, int y, int maxWidth, int fontType, int align, boolean systemFont)
  {
    int i = 0;
    String line = "";
    String beforeBreak = "";
    int width = 0;
    Font f = null;
    // Bitmap glyphs are 5 px tall, and the system font uses its own height. Lines advance by
    // glyphHeight + 3, or by glyphHeight + 1 with the system font.
    int glyphHeight = 5;
    if (systemFont)
    {
      if (systemFont) {
        f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        glyphHeight = f.getHeight();
      } else {
        if (fontHeight == -1)
        {
          f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
          fontHeight = (byte)f.getHeight();
        }
        glyphHeight = fontHeight;
      }

    }

    int maxW = maxWidth;
    // 8 px of the limit are kept free everywhere except on the story screen.
    if ((mode != 4) || (screen != 12))
      maxW -= 8;
    switch (align)
    {
    // Centred text is always centred on the middle of the screen, whatever x is passed.
    case 1:
      x = 64;
    }

    f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    i = 0;
    line = "";
    beforeBreak = "";
    width = 0;
    // If every glyph were 5 px wide and the limit 20, "AB CD EF" would go as follows. At the first
    // space the width of 10 is under the limit, so beforeBreak becomes "AB". At the second space
    // the width of 25 is over it, so "AB" is drawn and line restarts as "CD " at 15. On the last
    // character 'F' the width is 20, which is not over the limit, so "CD EF" is drawn as the
    // second line.
    while (true)
    {
      char b = s.charAt(i);
      i++;
      // At the last character, the remaining line plus that character is drawn, split once at a
      // space if it is over the limit.
      if (i >= s.length())
      {
        if (width > maxW)
        {
          if (beforeBreak.length() > 0)
          {
            drawText(g, beforeBreak, x, y, fontType, align, systemFont);
            y += glyphHeight + (3 - (systemFont ? 2 : 0));
            // The text after the remembered break, plus the last character, forms the second line.
            line = line.substring(beforeBreak.length() + 1);
            line += b;
            line += " ";
            drawText(g, line, x, y, fontType, align, systemFont);
          }
          else
          {
            String rest;
            // With no remembered break, the rest is split at its last space if it has one, and
            // otherwise drawn whole.
            if (((rest = line + b).lastIndexOf(' ') != -1))
            {
              drawText(g, rest.substring(0, rest.lastIndexOf(' ')), x, y, fontType, align, systemFont);
              y += glyphHeight + (3 - (systemFont ? 2 : 0));
              drawText(g, rest.substring(rest.lastIndexOf(' ') + 1, rest.length()), x, y, fontType, align, systemFont);
            }
            else
            {
              drawText(g, rest, x, y, fontType, align, systemFont);
            }
          }
        }
        else {
          drawText(g, line + b, x, y, fontType, align, systemFont);
        }return (short)(y + (glyphHeight + (3 - (systemFont ? 2 : 0))));
      }

      // A space is where a line may break. Below the limit, beforeBreak remembers the line up to
      // here so it can be emitted if the next word overflows.
      if (b == ' ')
      {
        // The width test only runs at spaces, so a line is checked once the word that overflows it
        // is complete.
        if (width > maxW)
        {
          // Drawing beforeBreak leaves the overflowing word as the start of the next line, whose
          // width is then measured again.
          if (beforeBreak.length() > 0)
          {
            drawText(g, beforeBreak, x, y, fontType, align, systemFont);
            y += glyphHeight + (3 - (systemFont ? 2 : 0));
            line = line.substring(beforeBreak.length() + 1);
            line += " ";
            if (systemFont)
              width = textWidthWithSpacing(line, 0);
            else {
              width = textWidth(line, FONT_S);
            }
            beforeBreak = "";
          }
          else if (line.lastIndexOf(' ') != -1)
          {
            drawText(g, line.substring(0, line.lastIndexOf(' ')), x, y, fontType, align, systemFont);
            y += glyphHeight + (3 - (systemFont ? 2 : 0));
            line = line.substring(line.lastIndexOf(' ') + 1, line.length());
            line += " ";
            if (systemFont)
              width = textWidthWithSpacing(line, 0);
            else {
              width = textWidth(line, FONT_S);
            }
            beforeBreak = "";
          }
          else {
            // A word with no earlier space on its line is drawn alone, even past the limit.
            drawText(g, line, x, y, fontType, align, systemFont);
            y += glyphHeight + (3 - (systemFont ? 2 : 0));
            line = "";
            width = 0;
            beforeBreak = "";
          }
        }
        else
        {
          beforeBreak = line;
          line += " ";
          if (systemFont) {
            width += f.charWidth(' ');
          }
          else
            width += glyphWidth(' ', FONT_S);
        }
      }
      else {
        line += b;
        if (systemFont) {
          width += f.charWidth(b);
        }
        else
          width += glyphWidth(b, FONT_S);
      }
    }
  }

  /**
   * Clears all 33 image slots. ensureImage fills them on demand.
   */
  static final void initImages()
    throws Exception
  {
    images = new Image[33];
    for (int i = 0; i < 33; i++)
    {
      images[i] = null;
    }
  }

  /**
   * Loads /res/im<index>.png. If that throws, slot 12 tries image 11 and slot 17 tries image 16,
   * and every other slot is left as it was.
   */
  static final void loadImage(int index)
    throws Exception
  {
    try
    {
      images[index] = Image.createImage("/res/im" + index + ".png");
      if (images[index] != null)
        return;
    }
    catch (Exception ex)
    {
    }
    int fallback = -1;
    switch (index)
    {
    case 12:
      fallback = 11;
      break;
    case 17:
      fallback = 16;
    }

    if (fallback != -1)
      try
      {
        images[index] = Image.createImage("/res/im" + fallback + ".png");
      }
      catch (Exception ex)
      {
      }
  }

  /**
   * Loads a slot only while it is empty, and returns at once for 7, 9 and 27. Loading sheet 11,
   * 12, 16 or 17 also sets hudHeight, the top of the area below the HUD, to at least 16.
   */
  static final void ensureImage(int index)
    throws Exception
  {
    if ((index == 7) || (index == 9) || (index == 27))
      return;
    if (images[index] == null)
    {
      switch (index)
      {
      case 11:
      case 12:
        loadImage(index);
        // -1, or any other value below 16, becomes 16.
        if (hudHeight < 16)
          hudHeight = 16;
        break;
      case 16:
      case 17:
        loadImage(index);
        // A centred sheet of height h leaves 64 - h/2 pixels above it. A height of 100 gives 14,
        // which is then raised to 16.
        if (hudHeight == -1)
          hudHeight = 64 - images[index].getHeight() / 2;
        if (hudHeight < 16)
          hudHeight = 16;
        break;
      default:
        loadImage(index);
      }
    }
  }

  /**
   * Drops the slot so the image can be collected, then requests a collection.
   */
  static final void unloadImage(int index)
  {
    if (images[index] != null)
    {
      images[index] = null;
      System.gc();
    }
  }

  /**
   * Draws image index with a layout chosen per index, and always ends with the clip reset to the
   * full 128x128 screen. Full-screen art is centred and ignores x and y. Sheets are cut into
   * cells: the clip is set to one cell and the sheet is shifted so the chosen frame falls inside
   * it, with the clip trimmed at the screen edges.
   */
  static final void drawSprite(Graphics g, int index, int x, int y, int frame)
  {
    if (images[index] == null)
      return;
    switch (index)
    {
    case 0:
    case 1:
    case 27:
    case 28:
    case 29:
    case 30:
    case 31:
    case 32:
      g.setClip(0, 0, 128, 128);
      g.drawImage(images[index],
        64 - images[index].getWidth() / 2,
        64 - images[index].getHeight() / 2, 0);
      break;
    // Sheet 2 has 16x16 cells, four per column, with the top-left at x, y. Frame 6 is column 1,
    // row 2, so the sheet is drawn at x - 16, y - 32. A cell partly left of the screen keeps only
    // 16 + x columns.
    case 2:
    {
      int clipX = x;
      int clipW = 16;
      int clipY = y;
      int clipH = 16;
      if (x < 0)
      {
        clipX = 0;
        clipW = 16 + x;
      }
      if (y < 0)
      {
        clipY = 0;
        clipH = 16 + y;
      }
      if (clipX + clipW > 128)
        clipW = 128 - clipX;
      if (clipY + clipH > 128)
        clipH = 128 - clipY;
      g.setClip(clipX, clipY, clipW, clipH);
      int column = frame >> 2;
      int row = frame % 4;
      g.drawImage(images[index],
        x - column * 16,
        y - row * 16, 0);
      break;
    }
    // Sheets 5 to 9 have 12x12 cells centred on x, y, four per column as on sheet 2.
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    {
      int left = x - 6;
      int top = y - 6;
      int clipX = left;
      int clipW = 12;
      int clipY = top;
      int clipH = 12;
      if (left < 0)
      {
        clipX = 0;
        clipW = 12 + left;
      }
      if (top < 0)
      {
        clipY = 0;
        clipH = 12 + top;
      }
      if (clipX + clipW > 128)
        clipW = 128 - clipX;
      if (clipY + clipH > 128)
        clipH = 128 - clipY;
      g.setClip(clipX, clipY, clipW, clipH);
      int column = frame >> 2;
      int row = frame % 4;
      g.drawImage(images[index],
        left - column * 12,
        top - row * 12, 0);
      break;
    }
    // Sheet 10 uses the same 16x16 grid as sheet 2.
    case 10:
    {
      int clipX = x;
      int clipW = 16;
      int clipY = y;
      int clipH = 16;
      if (x < 0)
      {
        clipX = 0;
        clipW = 16 + x;
      }
      if (y < 0)
      {
        clipY = 0;
        clipH = 16 + y;
      }
      if (clipX + clipW > 128)
        clipW = 128 - clipX;
      if (clipY + clipH > 128)
        clipH = 128 - clipY;
      g.setClip(clipX, clipY, clipW, clipH);
      byte column = (byte)(frame >> 2);
      byte row = (byte)(frame % 4);
      g.drawImage(images[index],
        x - column * 16,
        y - row * 16, 0);
      break;
    }
    // Sheets 11 and 12 are drawn bottom-centred and clipped to the area below hudHeight.
    case 11:
    case 12:
      g.setClip(0, hudHeight, 128, 128);
      g.drawImage(images[index],
        64 - (images[index].getWidth() >> 1),
        128 - images[index].getHeight(), 0);
      break;
    // Sheet 13 has 25x50 cells in two rows of four, centred on x, y, so frame 5 is row 1, column
    // 1. The clip starts no higher than hudHeight, so the HUD is not drawn over.
    case 13:
    {
      int left = x - 12;
      int top = y - 25;
      int clipX = left;
      int clipW = 25;
      int clipY = top;
      int clipH = 50;
      if (left < 0)
      {
        clipX = 0;
        clipW = 25 + left;
      }
      if (top < 0)
      {
        clipY = 0;
        clipH = 50 + top;
      }
      if (clipY < hudHeight)
      {
        clipH -= hudHeight - clipY;
        clipY = hudHeight;
      }
      if (clipX + clipW > 128)
        clipW = 128 - clipX;
      if (clipY + clipH > 128)
        clipH = 128 - clipY;
      g.setClip(clipX, clipY, clipW, clipH);
      int row = frame >> 2;
      int column = frame;
      if (row == 1)
        column -= 4;
      g.drawImage(images[index],
        left - column * 25,
        top - row * 50, 0);
      break;
    }
    case 14:
    case 15:
    {
      int left = x - 15;
      int top = y - 30;
      int clipX = left;
      int clipW;
      // Sheets 14 and 15 are cut the same way into 30x60 cells. Frame 6 opens the clip two cells
      // wide.
      if (frame != 6)
        clipW = 30;
      else
        clipW = 60;
      int clipY = top;
      int clipH = 60;
      if (left < 0)
      {
        clipX = 0;
        clipW = 30 + left;
      }
      if (top < 0)
      {
        clipY = 0;
        clipH = 60 + top;
      }
      if (clipY < hudHeight)
      {
        clipH -= hudHeight - clipY;
        clipY = hudHeight;
      }
      if (clipX + clipW > 128)
        clipW = 128 - clipX;
      if (clipY + clipH > 128)
        clipH = 128 - clipY;
      g.setClip(clipX, clipY, clipW, clipH);
      int row = frame >> 2;
      int column = frame;
      if (row == 1)
        column -= 4;
      g.drawImage(images[index],
        left - column * 30,
        top - row * 60, 0);
      break;
    }
    // Sheets 16 and 17 are centred on the screen and clipped below hudHeight.
    case 16:
    case 17:
      g.setClip(0, hudHeight, 128, 128);
      g.drawImage(images[index],
        64 - (images[index].getWidth() >> 1),
        64 - (images[index].getHeight() >> 1), 0);
      break;
    // Sheet 20 has 11x11 cells, three per column, so frame 4 is column 1, row 1.
    case 20:
    {
      int clipX = x;
      int clipW = 11;
      int clipY = y;
      int clipH = 11;
      if (x < 0)
      {
        clipX = 0;
        clipW = 11 + x;
      }
      if (y < 0)
      {
        clipY = 0;
        clipH = 11 + y;
      }
      if (clipX + clipW > 128)
        clipW = 128 - clipX;
      if (clipY + clipH > 128)
        clipH = 128 - clipY;
      g.setClip(clipX, clipY, clipW, clipH);
      int column = frame / 3;
      int row = frame % 3;
      g.drawImage(images[index],
        x - column * 11,
        y - row * 11, 0);
      break;
    }
    // Sheets 21 to 26 are drawn whole with their top-left at x, y.
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
      g.setClip(0, 0, 128, 128);
      g.drawImage(images[index], x, y, 0);
      break;
    case 26:
      g.setClip(0, 0, 128, 128);
      g.drawImage(images[index], x, y, 0);
    }

    g.setClip(0, 0, 128, 128);
  }

  /**
   * Draws a 20x40 frame of sheet 18 or 19 at pos. Only the part inside the box from min to max,
   * below hudHeight and on the screen is shown, and frame picks the row of a one-column strip. For
   * example, pos.x 100 with max.x 110 leaves w = 10. Other indexes draw nothing.
   */
  static final void drawClippedSprite(Graphics g, int index, Point2D pos, Point2D min, Point2D max, int frame)
  {
    switch (index)
    {
    case 18:
    case 19:
      int x = pos.x; int w = 20;
      int y = pos.y; int h = 40;
      if (x < min.x)
      {
        x = min.x;
        w = Math.abs(pos.x + 20 - min.x);
      }
      if (x + w > max.x)
      {
        w = Math.abs(pos.x - max.x);
      }
      if (y < min.y)
      {
        y = min.y;
        h = Math.abs(pos.y + 40 - min.y);
      }
      if (y + h > max.y)
      {
        h = Math.abs(pos.y - max.y);
      }
      if (x < 0)
      {
        x = 0;
      }
      if (y < hudHeight)
      {
        h -= hudHeight - y;
        y = hudHeight;
      }
      if (x + w > 128)
      {
        w = 128 - x;
      }
      if (y + h > 128)
      {
        h = 128 - y;
      }
      g.setClip(x, y, w, h);
      g.drawImage(images[index], pos.x, pos.y - frame * 40, 0);
    }

    g.setClip(0, 0, 128, 128);
  }

  /**
   * Draws one font glyph, width pixels wide, at x, y. The large sheet (3) is one 8 px row placed
   * by offset. The small sheet (4) has 5 px rows in columns of 25 glyphs, 6 px apart, placed by
   * glyph. For example, ';' is glyph 30, in column 1 and row 5, so the sheet goes to x - 6, y -
   * 25.
   */
  static final void drawSpriteFrame(Graphics g, int index, int x, int y, int glyph, int width, int offset)
  {
    switch (index)
    {
    case 3:
    {
      int clipX = x; int clipW = width;
      int clipY = y; int clipH = 8;
      if (x < 0)
      {
        clipX = 0;
        clipW = width + x;
      }
      if (y < 0)
      {
        clipY = 0;
        clipH = 8 + y;
      }
      if (clipX + clipW > 128)
        clipW = 128 - clipX;
      if (clipY + clipH > 128)
        clipH = 128 - clipY;
      g.setClip(clipX, clipY, clipW, clipH);
      g.drawImage(images[index], x - offset, y, 0);
      break;
    }
    case 4:
    {
      int clipX = x; int clipW = width;
      int clipY = y; int clipH = 5;
      if (x < 0)
      {
        clipX = 0;
        clipW = width + x;
      }
      if (y < 0)
      {
        clipY = 0;
        clipH = 5 + y;
      }
      if (clipX + clipW > 128)
        clipW = 128 - clipX;
      if (clipY + clipH > 128)
        clipH = 128 - clipY;
      g.setClip(clipX, clipY, clipW, clipH);
      int column = glyph / 25;
      int row = glyph % 25;
      g.drawImage(images[index], x - column * 6, y - row * 5, 0);
    }
    }

    g.setClip(0, 0, 128, 128);
  }

  /**
   * Maps an icon number to a frame of sheet 2: 0 to 3, 1 to 1, 2 and 4 to 15, and 3 to 2. Callers
   * pass a chapter index or a slot.
   */
  static final void drawIcon(Graphics g, int x, int y, int icon)
  {
    int s = -1;
    switch (icon)
    {
    case 0:
      s = 3;
      break;
    case 1:
      s = 1;
      break;
    case 2:
    case 4:
      s = 15;
      break;
    case 3:
      s = 2;
    }

    drawSprite(g, 2, x, y, s);
  }

  /**
   * Black borders v wide at the sides and h tall at the top and bottom. With borderWidth and
   * borderHeight at 14, the open area is 100x100.
   */
  static final void drawVignette(Graphics g, int v, int h)
  {
    g.setColor(0);
    g.fillRect(0, 0, v, 128);
    g.fillRect(0, 0, 128, h);
    g.fillRect(128 - v, 0, v, 128);
    g.fillRect(0, 128 - h, 128, h);
  }

  /**
   * Draws a filled box at x, y with a 1 px white border. The fill stops 1 px short of height.
   */
  static final void drawPanel(Graphics g, int y, int height, int x, int width)
  {
    g.setClip(0, 0, 128, 128);
    g.setColor(6489092);
    g.fillRect(x, y, width, height - 1);
    g.setColor(16777215);
    g.drawRect(x, y, width - 1, height - 1);
  }

  /**
   * Hiding the canvas does nothing, and the run loop keeps ticking.
   */
  public final void hideNotify() {
  }

  /**
   * Clears the screen to black. The title art (image 1) is added only on screens 0 and 1, and only
   * once it is loaded.
   */
  static final void drawBackground(Graphics g)
  {
    if ((images == null) || (images[1] == null))
    {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);

      g.fillRect(0, 0, screenWidth, screenHeight);
      return;
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);

    g.fillRect(0, 0, screenWidth, screenHeight);
    if ((screen == 1) || (screen == 0)) {
      drawSprite(g, 1, 0, 0, 0);
    }
  }

  /**
   * Does the work of each tick through updateScreen. Map runs (mode 1) then draw their scene here,
   * because updateLevelScreen only updates their state.
   */
  public final void paint(Graphics g) {
    try {
      if (mode != 1) {
        updateScreen(g, needsRepaint);
        return;
      }

      updateScreen(g, needsRepaint);
      switch (screen)
      {
      case 10:
        if (needsRedraw)
        {
          needsRedraw = false;
          // Below stage 9 the map step is still loading, so only the bar is drawn, with the
          // chapter title and icon added from stage 5.
          if (stage < 9)
          {
            if (stage > 4)
            {
              drawLoadingBar(g, 8, 0, true);
              drawButton(g, chapter + ":" + title, 5, 24, 2, -1, false);
              drawIcon(g, 111, 26, chapter - 1);
            }
            break;
          }
          // Once loading is done, the world is refreshed and the scene drawn, with the message for
          // the current sub-level if there is one.
          world.dirty = 1;
          world.update();
          g.drawImage(backBuffer, 0, 0, 0);
          for (int i = 0; i < actors.length; i++) {
            actors[i].draw(g);
          }
          drawButton(g, new String(Texts.labelTexts[Texts.MSS_ACTION], "UTF-8"), 59, 0, 2, 1, false);
          if ((messages != null) && (levelIndex < messages.length) && (!messages[levelIndex].equals("")))
          {
            g.setColor(6489092);
            g.fillRect(0, 28, 128, 128);
            g.setColor(16777215);
            g.drawRect(0, 28, 127, 128);
            drawWrappedText(g, messages[levelIndex], 20, 36, 128, 2, 1, false);
          }
        }
        break;
      case 11:
      case 12:
      {
        g.drawImage(backBuffer, 0, 0, 0);
        for (int i = 0; i < actors.length; i++) {
          actors[i].draw(g);
        }
        drawVignette(g, borderWidth, borderHeight);
        // Health shows as up to three blocks, lit above 0, above 4 and above 7. Health 5 lights
        // two of them.
        g.setColor(6489092);
        if (hero.health > 0)
          g.fillRect(2, 44, 8, 10);
        if (hero.health > 4)
          g.fillRect(2, 32, 8, 10);
        if (hero.health > 7)
          g.fillRect(2, 20, 8, 10);
        drawText(g, "R", 2, 10, 2, -1, false);
        // Ammo blocks light above 0, 10 and 20.
        g.setColor(6489092);
        if (hero.ammo > 0)
          g.fillRect(118, 44, 8, 10);
        if (hero.ammo > 10)
          g.fillRect(118, 32, 8, 10);
        if (hero.ammo > 20) {
          g.fillRect(118, 20, 8, 10);
        }
        drawText(g, "M", 118, 10, 2, -1, false);
        Point2D t = toScreen(target);
        // The target circle pulses between radius 20 and 30 with blinkPhase, but only while its
        // centre is on screen.
        if ((t.x < 128) && (t.x > 0) && (t.y < 128) && (t.y > 0))
        {
          g.setColor(16711680);
          if (blinkPhase == 0)
            g.drawArc(t.x - 20, t.y - 20, 40, 40, 0, 360);
          else
            g.drawArc(t.x - 30, t.y - 30, 60, 60, 0, 360);
        }
        if (screen == 12)
        {
          drawText(g, timeLimit - elapsed + "", 64, 7, 2, 1, false);

          // On every other tick, an arrow at the screen edge points toward the target for
          // directions 1 to 4 from Point2D.direction.
          if (blinkPhase == 0)
            switch (Point2D.direction(hero.position, target))
            {
            case 1:
              drawSprite(g, 2, 72, 4, 5);
              break;
            case 2:
              drawSprite(g, 2, 56, 112, 4);
              break;
            case 3:
              drawSprite(g, 2, 0, 56, 7);
              break;
            case 4:
              drawSprite(g, 2, 112, 56, 6);
            }
          break;
        }
        drawButton(g, new String(Texts.labelTexts[Texts.MSS_ACTION], "UTF-8"), 59, 84, 2, 1, false);
        break;
      }
      case 13:
        g.drawImage(backBuffer, 0, 0, 0);
        for (int i = 0; i < actors.length; i++) {
          actors[i].draw(g);
        }
        drawVignette(g, borderWidth, borderHeight);
        // A failure (the hero dead for 20 death ticks, or the time up) shows text 2. Reaching
        // within 20 px of the target shows text 1.
        if (((hero.health <= 0) && (hero.deathTimer >= 20)) || (timeLimit < elapsed))
        {
          drawButton(g, (String)textLines.elementAt(2), 64, 12, 0, 1, false);
        }
        if (target.distance(hero.position.x, hero.position.y) < 20)
        {
          drawButton(g, (String)textLines.elementAt(1), 64, 12, 0, 1, false);
        }
        g.setColor(0);
        g.fillRect(0, 77, 128, 30);
        drawSprite(g, 2, 56, 80, selectedSlot);
        if (((hero.health <= 0) && (hero.deathTimer >= 20)) || (timeLimit < elapsed))
        {
          break;
        }
        g.setColor(0);
        g.fillRect(0, 103, 128, 15);
        // The status line blinks with blinkPhase and shows the elapsed seconds between texts 11
        // and 0.
        if (blinkPhase == 0)
        {
          drawText(g,
            (String)textLines.elementAt(11) +
            " " + elapsed +
            " " +
            (String)textLines.elementAt(0), 64, 108, 0, 1, false);
        }
        break;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Creates and prefetches a MIDI player for /res/s<index>.mid that plays once, with the canvas as
   * its listener. It does not start the player.
   */
  static final void playMusic(int index)
    throws Exception
  {
    musicPlayer = Manager.createPlayer("m".getClass().getResourceAsStream("/res/s" + index + ".mid"), "audio/midi");

    musicPlayer.setLoopCount(1);
    musicPlayer.prefetch();

    musicPlayer.addPlayerListener(instance);
  }

  /**
   * Stops and closes the current player, if there is one, and drops it.
   */
  static final void stopMusic(int index)
    throws Exception
  {
    if (musicPlayer != null)
    {
      musicPlayer.stop();
      musicPlayer.close();
      musicPlayer = null;
      System.gc();
    }
  }

  /**
   * Plays tune index when sound is on and no locking tune is playing. A different tune replaces
   * the player, and the same tune is stopped and started again. Tunes 9 and 10 set musicLock, so
   * later calls are ignored until playerUpdate sees them stop. Any player error is swallowed.
   */
  static final void playSound(int index, int mode)
  {
    try
    {
      if (options[0] && (musicLock == 0))
      {
        if ((index == 10) || (index == 9)) musicLock = 1;
        if (currentMusic != index)
        {
          stopMusic(-1);
          playMusic(index);
        }
        else
        {
          musicPlayer.stop();
        }

        musicPlayer.start();
        currentMusic = (byte)index;
      }
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Releases musicLock when the locking tune stops or reaches its end. The events are compared by
   * reference with the PlayerListener constants that the player passes.
   */
  public final void playerUpdate(Player player, String event, Object eventData)
  {
    if (((event == STOPPED) || (event == END_OF_MEDIA)) &&
      ((currentMusic == 10) || (currentMusic == 9)))
      musicLock = 0;
  }

  /**
   * Switches to screen s and remembers the old screen. stage 0 makes the next updateScreen run
   * stage 1 of the new screen, and dropping menuItems lets that stage reload its texts. Callers
   * that set stage after this, like the result screens, choose which stage runs next.
   */
  static final void setScreen(byte s)
  {
    needsRedraw = true;
    previousScreen = screen;
    screen = s;
    stage = 0;
    if (menuItems != null)
    {
      menuItems.removeAllElements();
      menuItems = null;
    }
    selected = 0;
  }

  /**
   * Goes back one screen. Calling it twice returns to where it was first called from, because
   * setScreen stores the current screen as the previous one.
   */
  static final void restorePreviousScreen()
  {
    setScreen(previousScreen);
  }

  /**
   * Marks the bar as unset, so the next drawLoadingBar starts it from empty.
   */
  static final void resetProgressBar()
  {
    progress = 0;
    progressStep = -1;
    progressMax = -1;
  }

  /**
   * Draws the bar and the loading label, and adds one step per call. On first use after a reset
   * the full width is 108 and the step is 108 / parts. With 8 parts that is 13 px, so after 4
   * draws progress is 52 and 49 px are filled. Screens that jump back to a later load stage set
   * progress to 6 * (108 / 8) = 78 to match.
   */
  static final void drawLoadingBar(Graphics g, int parts, int partIndex, boolean background)
    throws Exception
  {
    if (((progressMax == -1) && (progressStep == -1)) ||
      (progressMax < 0))
    {
      progress = 0;
      progressMax = 108;
      progressStep = progressMax / parts;
    }
    if (background)
    {
      drawBackground(g);
    }
    String label = new String(Texts.labelTexts[Texts.MSS_LOADING], "UTF-8");

    // On the first stage of screen 0, the label is drawn directly with the device font.
    if ((screen == 0) && (stage == 1))
    {
      g.setColor(16777215);

      g.drawString(label,
        44, 88, Graphics.TOP | Graphics.LEFT);
    }
    else {
      drawText(g, label, 64, 88, 0, 1, false);
    }g.setColor(16711680);
    g.drawRect(10, 108, 108, 10);
    progress += progressStep;
    g.fillRect(12, 111, progress - 3, 5);
  }

  /**
   * True when every id in ids is satisfied. An id of -1 returns true at once, and id n needs
   * missionResults n * 6 to n * 6 + 5 to be other than -1. An empty list is true.
   */
  static final boolean areMissionsUnlocked(Vector ids)
  {
    Enumeration elements = ids.elements();
    while (elements.hasMoreElements())
    {
      int id = ((Integer)elements.nextElement()).intValue();
      if (id == -1) {
        return true;
      }
      int minVal = id * 6;
      int maxVal = 6 * (id + 1);
      boolean locked = false;
      for (int i = minVal; i < maxVal; i++)
      {
        if (missionResults[i] == -1)
          locked = true;
      }
      if (locked)
        return false;
    }
    return true;
  }

  /**
   * Reads 36 fixed-width text entries of 15 bytes each: a sign, two skipped bytes, one integer
   * digit, three skipped bytes, five fraction digits and three more skipped bytes. A '-' sign
   * negates both parts. type 0 fills cosTable and any other type fills sinTable. After a read or
   * parse error, the remaining entries stay null.
   */
  static final void loadTrigTable(int type, String filename)
  {
    try
    {
      InputStream file = filename.getClass().getResourceAsStream(filename);
      for (int i = 0; i < 36; i++)
      {
        String sign = "" + (char)file.read();
        file.read();
        file.read();
        int left = Integer.parseInt("" + (char)file.read());
        file.read();
        file.read();
        file.read();
        int right = Integer.parseInt("" + (char)file.read() + (char)file.read() + (char)file.read() + (char)file.read() + (char)file.read());

        file.read();
        file.read();
        file.read();
        if (sign.equals("-"))
        {
          left = -left;
          right = -right;
        }
        if (type == 0)
          cosTable[i] = new FloatInt(left, right);
        else {
          sinTable[i] = new FloatInt(left, right);
        }
      }
      file.close();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * a is an angle in degrees, 0 to 359, rounded down to its 10-degree entry: 95 reads entry 9.
   */
  static final FloatInt sinOf(int a)
  {
    return sinTable[(a / 10)];
  }

  static final FloatInt cosOf(int a) {
    return cosTable[(a / 10)];
  }

  /**
   * Frees the font sheets, image 1, images 23 to 26 and textLines.
   */
  static final void unloadLevel()
  {
    unloadImage(3);
    unloadImage(4);
    unloadImage(1);
    unloadImage(23);
    unloadImage(24);
    unloadImage(25);
    unloadImage(26);
    textLines = null;
    System.gc();
  }

  /**
   * Frees whatever the current mode loaded. It runs when play is left from the pause menu, on
   * exit, and on screen 18.
   */
  static final void leaveSubScreen()
  {
    switch (mode)
    {
    case 1:
      unloadLevelImages();
      return;
    case 2:
      resetCombat();
      return;
    case 3:
      unloadShootout();
      return;
    case 4:
      unloadSlider();
    }
  }

  /**
   * Returns the top offset that centres text in a box item px tall: size 1 or 2 for 5 px glyphs,
   * size 0 for 8 px glyphs. An odd remainder rounds up, so a 22 px button with size 2 gives 17 / 2
   * = 8, plus 1, which is 9. Any other size gives -1.
   */
  static final short centerOffset(int size, int item)
  {
    short result = -1;
    switch (size)
    {
    case 1:
    case 2:
      result = (short)((item - 5) / 2);
      if ((item - 5) % 2 == 1)
        result = (short)(result + 1);
      break;
    case 0:
      result = (short)((item - 8) / 2);
      if ((item - 8) % 2 == 1)
        result = (short)(result + 1);
      break;
    }

    return result;
  }

  /**
   * Draws a 22 px bar across the screen at y, from image 23 or as a plain box, with optional
   * arrows. The label is placed by alignment: 0 at the left edge, 1 centred at 64, 2 ending at
   * 128. labelSize is passed on as the flags of drawText. Returns the text offset, 9.
   */
  static final short drawButton(Graphics g, String label, int x, int y, int labelSize, int alignment, boolean doArrows)
  {
    short height = 0;

    g.setClip(0, 0, 128, 128);
    if (images[23] != null)
    {
      drawSprite(g, 23, 0, y, 0);
    }
    else
    {
      g.setColor(6489092);
      g.fillRect(0, y, 128, 22);
      g.setColor(16777215);
      g.drawRect(0, y, 127, 22);
    }
    height = centerOffset(2, 22);

    if (doArrows)
    {
      if (images[2] != null)
      {
        drawSprite(g, 2, 0, y + 3, 7);
        drawSprite(g, 2, 112, y + 3, 6);
      }
      else
      {
        drawText(g, "<", 4, y + height, 2, -1, false);
        drawText(g, ">", 118, y + height, 2, -1, false);
      }
    }
    if (label.length() > 0)
      switch (alignment)
      {
      case 0:
        drawText(g, label, 0, y + height, 2, alignment, false);
        break;
      case 1:
        drawText(g, label, 64, y + height, 2, alignment, false);
        break;
      case 2:
        drawText(g, label, 128, y + height, 2, alignment, false);
        break;
      default:
        drawText(g, label, 0, y + height, 2, alignment, false);
      }

    return height;
  }

  /**
   * Runs one tick of the current screen. Each case does the loading or key handling for its stage
   * and, when drawOnce and needsRedraw are both set, draws itself. Loading screens do one step per
   * stage, so the bar moves between steps.
   */
  public static final void updateScreen(Graphics g, boolean drawOnce) throws Exception
  {
    // stage stops at 10, so the cases for stages up to 9 run once each and later ticks take the
    // default branch.
    if (stage < 10) {
      stage = (byte)(stage + 1);
    }
    switch (screen)
    {
    // Screen 0 boots the game. Stages 1 to 4 load fonts, texts and art under a loading bar, stage
    // 5 shows the splash image, stage 6 holds it for 2 s and then shows the title, stage 7 holds
    // that for 2 s, and later ticks ask whether to turn sound on.
    case 0:
      switch (stage)
      {
      case 1:
        needsRedraw = true;
        initImages();
        ensureImage(4);
        break;
      case 2:
        needsRedraw = true;
        loadTextIndex();
        ensureImage(24);
        ensureImage(25);
        ensureImage(26);
        break;
      case 3:
        moveElapsed = 0;
        needsRedraw = true;
        break;
      case 4:
        needsRedraw = true;
        break;
      case 5:
        ensureImage(0);
        needsRedraw = true;
        break;
      case 6:
        try {
          // The sleep blocks the thread that paints, so the picture drawn on the previous tick
          // stays up for 2 s.
          Thread.sleep(2000L);
        }
        catch (Exception ignored)
        {
        }

        unloadImage(0);
        ensureImage(1);
        ensureImage(2);

        // Entry 1 is kept as lockedText, the text shown for locked or unplayed entries on screens 5
        // and 6. After the first two entries are removed, entries 0 to 2 are drawn as the button
        // and the two choices.
        menuItems = loadTextList(screen);
        lockedText = new String((String)menuItems.elementAt(1));
        menuItems.removeElementAt(0);
        menuItems.removeElementAt(0);
        initSaveState();
        needsRedraw = true;
        break;
      case 7:
        try
        {
          Thread.sleep(2000L);
        }
        catch (Exception ignored)
        {
        }

        selected = 1;
        unloadImage(28);
        unloadImage(30);
        unloadImage(31);
        unloadImage(32);
        unloadImage(0);
        setMenuCommands();
        needsRedraw = true;
        break;
      default:
        // selected 0 turns sound on. Either choice goes to the main menu.
        switch (pollKey())
        {
        case -6:
        case FIRE:
          if (selected == 0)
            options[0] = true;
          else
            options[0] = false;
          setScreen((byte) 1);
          return;
        case LEFT:
          selected = 0;
          needsRedraw = true;
          break;
        case RIGHT:
          selected = 1;
          needsRedraw = true;
          break;
        }
      }
      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        switch (stage)
        {
        case 1:
        case 2:
        case 3:
        case 4:
          drawLoadingBar(g, 4, 0, true);
          return;
        case 5:
          g.setColor(16777215);

          g.fillRect(0, 0, 128, 128);
          drawSprite(g, 0, 0, 0, 0);
          return;
        case 6:
          g.setColor(0);

          g.fillRect(0, 0, 128, 128);
          drawSprite(g, 1, -1, -1, 0);
          return;
        default:
          drawBackground(g);
          drawButton(g, (String)menuItems.elementAt(0), 64, 49, 2, 1, true);
          if (selected == 0)
          {
            g.setColor(6489092);
            g.fillRect(35, 78, 31, 20);
            drawText(g,
              (String)menuItems.elementAt(1), 44, 84, selected == 0 ? 0 : 2, -1, false);
          }
          else
          {
            drawText(g,
              (String)menuItems.elementAt(1), 44, 84, selected == 0 ? 0 : 2, -1, false);
          }
          if (selected == 1)
          {
            g.setColor(6489092);
            g.fillRect(76, 78, 32, 20);
            drawText(g,
              (String)menuItems.elementAt(2), 84, 84, selected == 1 ? 0 : 2, -1, false);
            return;
          }
          drawText(g,
            (String)menuItems.elementAt(2), 84, 84, selected == 1 ? 0 : 2, -1, false);
          return;
        }
      }
      break;
    // Screen 1 is the main menu. Its items 0 to 4 lead to screens 2, 9, 7, 8 and 17.
    case 1:
      if (stage == 1)
      {
        if (menuItems == null)
        {
          playSound(0, 1);
          ensureImage(1);
          menuItems = loadTextList(screen);
          selected = 0;
          step = -1;
          needsRedraw = true;
          setMenuCommands();
        }
      } else {
        // From stage 10 the counter keeps rising whatever keys are pressed. At 80, about 70 ticks
        // or 5.6 s later, the menu hides its button and shows only the title art, and at 160 the
        // tune plays again. Any key then drops stage back to 10.
        if (stage >= 10) stage = (short)(stage + 1);
        if (stage >= 80)
        {
          needsRedraw = true;
          if (stage == 160)
          {
            playSound(0, 1);
          }
          if (pollKey() != -10000) {
            stage = 10;
          }
        }
        else
        {
          switch (pollKey())
          {
          case -7:
          case KEY_NUM3:
            setScreen((byte) 17);
            return;
          case -6:
          case FIRE:
            playSound(2, 1);
            switch (selected)
            {
            case 0:
              setScreen((byte) 2);
              return;
            case 1:
              setScreen((byte) 9);
              return;
            case 2:
              setScreen((byte) 7);
              return;
            case 3:
              setScreen((byte) 8);
              return;
            case 4:
              setScreen((byte) 17);
              return;
            }
            break;
          case LEFT:
            playSound(1, 1);
            selected = (byte)(selected - 1);
            // LEFT and RIGHT wrap around the menu list.
            if (selected < 0)
              selected = (byte)(menuItems.size() - 1);
            needsRedraw = true;
            break;
          case RIGHT:
            playSound(1, 1);
            selected = (byte)(selected + 1);
            if (selected >= menuItems.size())
              selected = 0;
            needsRedraw = true;
            break;
          }
        }
      }
      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        drawBackground(g);
        drawSprite(g, 1, -1, -1, 0);
        if (stage < 80)
        {
          drawButton(g, (String)menuItems.elementAt(selected), 64, 87, 0, 1, true);
          return;
        }
      }
      break;
    // Screen 2: item 0 continues the story (screen 3 when a saved game exists, otherwise the intro
    // pages of screen 4), and item 1 opens the chapter replay list.
    case 2:
      if (stage == 1)
      {
        if (menuItems == null)
        {
          menuItems = loadTextList(screen);
          selected = 0;
          needsRedraw = true;
        }
      } else {
        switch (pollKey())
        {
        case -7:
          setScreen((byte) 1);
          return;
        case -6:
        case FIRE:
          playSound(2, 1);
          switch (selected)
          {
          case 0:
            returnFlag = 1;
            if (savedChoice != -1)
            {
              setScreen((byte) 3);
              return;
            }
            setScreen((byte) 4);
            return;
          case 1:
            returnFlag = 0;
            setScreen((byte) 6);
            return;
          }
          break;
        case LEFT:
          playSound(1, 1);
          selected = (byte)(selected - 1);
          if (selected < 0)
            selected = (byte)(menuItems.size() - 1);
          needsRedraw = true;
          break;
        case RIGHT:
          playSound(1, 1);
          selected = (byte)(selected + 1);
          if (selected >= menuItems.size())
            selected = 0;
          needsRedraw = true;
          break;
        }
      }
      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        drawBackground(g);
        drawSprite(g, 1, -1, -1, 0);
        drawButton(g, (String)menuItems.elementAt(selected), 64, 87, 0, 1, true);
        return;
      }
      break;
    // Screen 3 starts over or resumes. Starting over clears the saved position in memory and shows
    // the intro. Resuming restores the slot and the chapter, capped at 5, and loads that chapter.
    case 3:
      if (stage == 1)
      {
        if (menuItems == null)
        {
          menuItems = loadTextList(screen);
          // Resume is preselected.
          selected = 1;
          needsRedraw = true;
        }
      }
      else {
        switch (pollKey())
        {
        case -7:
        case KEY_NUM3:
          restorePreviousScreen();
          return;
        case -6:
        case FIRE:
          playSound(2, 1);
          if (selected == 0)
          {
            completedCount = 0;
            savedChoice = -1;
            savedLevel = 1;
            setScreen((byte) 4);
            return;
          }
          selectedSlot = savedChoice;
          if (savedLevel > 5)
            savedLevel = 5;
          chapter = savedLevel;
          setScreen((byte) 10);
          return;
        case UP:
        case LEFT:
          playSound(1, 1);
          selected = 0;
          needsRedraw = true;
          break;
        case RIGHT:
        case DOWN:
          playSound(1, 1);
          selected = 1;
          needsRedraw = true;
          break;
        }
      }
      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        short height;
        drawBackground(g);
        drawButton(g, (String)menuItems.elementAt(0), 64, 0, 2, 1, true);
        // The selected choice is drawn as a button and the other as plain text at the same text
        // offset.
        if (selected == 0)
        {
          drawButton(g,
            (String)menuItems.elementAt(1), 64, 36, selected == 0 ? 0 : 2, 1, false);
        }
        else
        {
          height = centerOffset(2, 22);
          drawText(g,
            (String)menuItems.elementAt(1), 64, 36 + height, selected == 0 ? 0 : 2, 1, false);
        }

        if (selected == 1)
        {
          drawButton(g,
            (String)menuItems.elementAt(2), 64, 72, selected == 1 ? 0 : 2, 1, false);
          return;
        }
        height = centerOffset(2, 22);
        drawText(g,
          (String)menuItems.elementAt(2), 64, 72 + height, selected == 1 ? 0 : 2, 1, false);
        return;
      }
      break;
    // Screen 4 pages through its entries. Entry 0 is the heading, FIRE shows entries 1 to size - 1
    // in turn, and after the last one slot selection opens as story play.
    case 4:
      if (stage == 1)
      {
        menuItems = loadTextList(screen);
        needsRedraw = true;
      } else {
        switch (pollKey())
        {
        case -7:
        case KEY_NUM3:
          setScreen((byte) 1);
          return;
        case -6:
        case FIRE:
          playSound(2, 1);
          selected = (byte)(selected + 1);
          if (selected >= menuItems.size() - 1)
          {
            returnFlag = 1;
            setScreen((byte) 5);
            return;
          }
          needsRedraw = true;
          break;
        }
      }
      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        drawBackground(g);
        drawButton(g, (String)menuItems.elementAt(0), 64, 0, 0, 1, false);
        drawPanel(g, 28, 128, 0, 128);
        drawWrappedText(g,
          (String)menuItems.elementAt(selected + 1), 20, 36, 128, 2, 1, false);
        return;
      }
      break;
    // Screen 5 picks a slot. Each entry reads "ids:name:condition:details", where ids is a
    // comma-terminated list such as "-1,". FIRE takes the slot only if areMissionsUnlocked accepts
    // that list.
    case 5:
      if (stage == 1)
      {
        menuItems = loadTextList(screen);
        needsRedraw = true;
      } else {
        switch (pollKey())
        {
        case -7:
        case KEY_NUM3:
          restorePreviousScreen();
          return;
        case -6:
        case FIRE:
        {
          String text = (String)menuItems.elementAt(selected + 1);
          String ids = (text.substring(0, text.indexOf(":")));

          Vector unlocks = new Vector();
          // Parsing stops when ids is empty or has no further comma. A part that is not a number
          // ends the list at that point.
          try
          {
            while (!ids.equals(""))
            {
              unlocks.addElement(new Integer(Integer.parseInt(ids.substring(0, ids.indexOf(",")))));

              ids = ids.substring(ids.indexOf(",") + 1, ids.length());
            }
          }
          catch (Exception ex)
          {
          }

          if (areMissionsUnlocked(unlocks))
          {
            playSound(2, 1);
            selectedSlot = selected;
            // In story play a new game starts at chapter 1 in this slot. In a replay, chapter
            // stays as screen 6 set it.
            if (returnFlag == 1)
            {
              savedChoice = selectedSlot;
              savedLevel = 1;
              chapter = savedLevel;
            }
            setScreen((byte) 10);
            return;
          }
          break;
        }
        case LEFT:
          playSound(1, 1);
          selected = (byte)(selected - 1);
          if (selected < 0)
            selected = 0;
          needsRedraw = true;
          break;
        case RIGHT:
          playSound(1, 1);
          selected = (byte)(selected + 1);
          if (selected >= 1)
            selected = 0;
          needsRedraw = true;
          break;
        }
      }
      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        drawBackground(g);
        drawPanel(g, 28, 128, 0, 128);
        String text = (String)menuItems.elementAt(selected + 1);

        String ids = (text.substring(0, text.indexOf(":")));
        // Entries read "ids:name:condition:details". The details text is drawn when the entry is
        // unlocked, and lockedText otherwise.
        text = (text.substring(text.indexOf(":") + 1, text.length()));
        String name = (text.substring(0, text.indexOf(":")));
        text = (text.substring(text.indexOf(":") + 1, text.length()));
        String condition = (text.substring(0, text.indexOf(":")));
        String details = (text.substring(text.indexOf(":") + 1, text.length()));
        text = (details.substring(0, details.length()));
        drawButton(g, (String)menuItems.elementAt(0), 64, 0, 0, 1, false);
        drawText(g, name, 10, 36, 0, -1, false);
        drawSprite(g, 2, 111, 36, selected);

        Vector unlocks = new Vector();
        try
        {
          while (!ids.equals(""))
          {
            unlocks.addElement(new Integer(Integer.parseInt(ids.substring(0, ids.indexOf(",")))));

            ids = ids.substring(ids.indexOf(",") + 1, ids.length());
          }
        }
        catch (Exception ex)
        {
        }

        if (areMissionsUnlocked(unlocks))
        {
          drawWrappedText(g, text, 20, 72, 128, 2, 1, false);
          return;
        }
        drawText(g, lockedText, 64, 84, 0, 1, false);
        return;
      }
      break;
    // Screen 6 lists the five chapters, from entry 3 on, as "name:details:condition". Only
    // chapters with a result other than -1 can be picked; they are replayed with returnFlag 0
    // after passing through slot selection.
    case 6:
      if (stage == 1)
      {
        menuItems = loadTextList(screen);
        needsRedraw = true;
      } else {
        switch (pollKey())
        {
        case -7:
        case KEY_NUM3:
          setScreen((byte) 1);
          return;
        case -6:
        case FIRE:
          if (missionResults[selected] != -1)
          {
            playSound(2, 1);
            chapter = (byte)(selected + 1);
            step = -1;
            returnFlag = 0;
            setScreen((byte) 5);
            return;
          }
          break;
        case LEFT:
          playSound(1, 1);
          selected = (byte)(selected - 1);
          if (selected < 0)
            selected = 4;
          needsRedraw = true;
          break;
        case RIGHT:
          playSound(1, 1);
          selected = (byte)(selected + 1);
          if (selected >= 5)
            selected = 0;
          needsRedraw = true;
          break;
        }
      }
      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        drawBackground(g);
        drawPanel(g, 28, 128, 0, 128);
        String text = (String)menuItems.elementAt(selected + 3);

        String chapterName = (text.substring(0, text.indexOf(":")));
        text = (text.substring(text.indexOf(":") + 1, text.length()));
        String details = (text.substring(0, text.indexOf(":")));
        text = (text.substring(text.indexOf(":") + 1, text.length()));
        String condition = (text.substring(0, text.length()));
        drawButton(g, (String)menuItems.elementAt(0), 64, 0, 2, 1, true);
        drawText(g, chapterName, 5, 36, 0, -1, false);
        drawText(g, details, 5, 48, 0, -1, false);
        drawIcon(g, 110, 36, selected);
        if (missionResults[selected] == -1)
        {
          drawText(g, lockedText, 64, 84, 0, 1, false);
          return;
        }
        drawWrappedText(g, condition, 20, 72, 128, 2, 1, false);
        return;
      }
      break;
    // Screen 7 pages like screen 4 and then returns to the screen it came from.
    case 7:
      if (stage == 1)
      {
        menuItems = loadTextList(screen);
        needsRedraw = true;
      } else {
        switch (pollKey())
        {
        case -7:
        case KEY_NUM3:
          restorePreviousScreen();
          return;
        case -6:
        case FIRE:
          playSound(2, 1);
          selected = (byte)(selected + 1);
          if (selected >= menuItems.size() - 1)
          {
            restorePreviousScreen();
            return;
          }
          needsRedraw = true;
          break;
        }
      }
      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        drawBackground(g);
        drawButton(g, (String)menuItems.elementAt(0), 64, 0, 0, 1, false);
        drawPanel(g, 28, 128, 0, 128);
        String text = (String)menuItems.elementAt(selected + 1);
        if (text.indexOf("&") == -1)
        {
          drawWrappedText(g, text, 20, 36, 128, 2, 1, false);
          return;
        }
        // Entries are "<yOffset>%<x or -1 for wrapped>$<text>&"
        int currentY = 36; int pointOfCut = 0;
        while ((pointOfCut = text.indexOf("&")) != -1)
        {
          // For "4%-1$Hello&", y moves down 4 and the text is wrapped from x 20, with y continuing
          // below it. For "0%10$Hi&", "Hi" is drawn at x 10 and y moves down 8. posY holds that x.
          int add = Integer.parseInt(text.substring(0, text.indexOf("%")));
          currentY += add;
          int posY;
          if ((posY = Integer.parseInt(text.substring(text.indexOf("%") + 1, text.indexOf("$")))) == -1)
          {
            currentY = drawWrappedText(g, text.substring(text.indexOf("$") + 1, pointOfCut), 20, currentY, 128, 2, 1, false);
          }
          else
          {
            drawText(g, text.substring(text.indexOf("$") + 1, pointOfCut), posY, currentY, 2, -1, false);
            currentY += 8;
          }
          text = text.substring(pointOfCut + 1, text.length());
        }
      }
      break;
    // Screen 8 pages like screen 4 and ends on the main menu.
    case 8:
      if (stage == 1)
      {
        menuItems = loadTextList(screen);
        needsRedraw = true;
      } else {
        switch (pollKey())
        {
        case -7:
        case KEY_NUM3:
          setScreen((byte) 1);
          return;
        case -6:
        case FIRE:
          playSound(2, 1);
          selected = (byte)(selected + 1);
          if (selected >= menuItems.size() - 1)
          {
            setScreen((byte) 1);
            return;
          }
          needsRedraw = true;
          break;
        }
      }
      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        drawBackground(g);
        drawButton(g, (String)menuItems.elementAt(0), 64, 0, 0, 1, false);
        drawPanel(g, 28, 128, 0, 128);
        drawWrappedText(g,
          (String)menuItems.elementAt(selected + 1), 20, 36, 128, 2, 1, false);
      }
      return;
    // Screen 9: item 0 toggles sound and item 1 goes back. The store receives the toggle only with
    // the next save on screen 10 or 16.
    case 9:
      if (stage == 1)
      {
        menuItems = loadTextList(screen);
        needsRedraw = true;
      } else {
        switch (pollKey())
        {
        case -7:
        case KEY_NUM3:
          restorePreviousScreen();
          return;
        case -6:
        case FIRE:
          playSound(2, 1);
          needsRedraw = true;
          switch (selected)
          {
          case 0:
            options[0] = (!options[0]);
            return;
          case 1:
            restorePreviousScreen();
            break;
          }
          return;
        case UP:
        case LEFT:
          playSound(1, 1);
          selected = (byte)(selected - 1);
          if (selected < 0)
            selected = 1;
          needsRedraw = true;
          break;
        case RIGHT:
        case DOWN:
          playSound(1, 1);
          selected = (byte)(selected + 1);
          if (selected > 1)
            selected = 0;
          needsRedraw = true;
          break;
        }
      }
      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        short height;
        drawBackground(g);
        g.setColor(6489092);

        drawPanel(g, 28, 128, 0, 128);
        drawButton(g, (String)menuItems.elementAt(0), 64, 0, 0, 1, true);
        if (selected == 0)
        {
          height = drawButton(g, "", 10, 36, 0, 1, false);
          drawText(g,
            (String)menuItems.elementAt(3), 10, 36 + height, selected == 0 ? 0 : 2, -1, false);

          // Entries 1 and 2 hold the words for on and off, chosen by options[0].
          drawText(g,
            (String)menuItems.elementAt(options[0] ? 1 : 2), 88, 36 + height, selected == 0 ? 0 : 2, -1, false);
        }
        else
        {
          height = centerOffset(2, 22);
          drawText(g,
            (String)menuItems.elementAt(3), 10, 36 + height, selected == 0 ? 0 : 2, -1, false);

          drawText(g,
            (String)menuItems.elementAt(options[0] ? 1 : 2), 88, 36 + height, selected == 0 ? 0 : 2, -1, false);
        }

        if (selected == 1)
        {
          height = drawButton(g, "", 10, 72, 0, 1, false);
          drawText(g,
            (String)menuItems.elementAt(4), 10, 72 + height, selected == 1 ? 0 : 2, -1, false);
          return;
        }
        height = centerOffset(2, 22);
        drawText(g,
          (String)menuItems.elementAt(4), 10, 72 + height, selected == 1 ? 0 : 2, -1, false);
        return;
      }
      break;
    // Screen 10 loads a chapter step. Stage 1 resets the bar, stage 2 finds the title, stages 3
    // and 4 save and run advanceChapter(true), and from stage 5 the chosen mode takes over.
    case 10:
      switch (stage)
      {
      case 1:
        resetProgressBar();
        needsRedraw = true;
        break;
      case 2:
      {
        unloadImage(1);
        if (textLines == null)
          textLines = loadTextList(screen);
        // setScreen has set selected to 0, so this reads entry 10, which lists the titles as
        // "1:A:2:B:...". For chapter 2 the title is cut between "2:" and ":3:", giving "B". The
        // title of chapter 5 needs a ":6:" after it.
        String text = (String)textLines.elementAt(selected + 10);

        String prefix = chapter + ":";
        title = (text.substring(text.indexOf(prefix) + prefix.length(), text.indexOf(":" + (chapter + 1) + ":")));
        break;
      }
      case 3:
        // Progress is rewritten as records in the order readSave reads them.
        writeSave(1);
        writeSave(2);
        needsRedraw = true;
        break;
      case 4:
        writeSave(3);
        writeSave(4);
        // advanceChapter must run at this stage: it sets mode, and stage 5 dispatches on mode.
        advanceChapter(true);
        needsRedraw = true;
        break;
      default:
        // From stage 5 on, the mode chosen by advanceChapter loads its own resources, one stage
        // per tick, and then runs.
        switch (mode)
        {
        case 1:
          updateLevelScreen(g, drawOnce);
          return;
        case 2:
          updateGameScreen(g, drawOnce);
          return;
        case 3:
          updateRaidScreen(g, drawOnce);
          return;
        case 4:
          updateSliderScreen(g, drawOnce);
        }
        return;
      }
      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        drawLoadingBar(g, 8, 0, true);
        if (stage > 1)
        {
          drawButton(g, chapter + ":" + title, 5, 24, 2, -1, false);
          drawIcon(g, 111, 26, chapter - 1);
          return;
        }
      }
      break;
    // Screens 11 to 13 belong to the mode that is running.
    case 11:
    case 12:
    case 13:
      switch (mode)
      {
      case 1:
        updateLevelScreen(g, drawOnce);
        break;
      case 2:
        updateGameScreen(g, drawOnce);
        break;
      case 3:
        updateRaidScreen(g, drawOnce);
        break;
      case 4:
        updateSliderScreen(g, drawOnce);
      }
      return;

    // Screen 14 closes a chapter in story play. FIRE moves to the next chapter, marks it as the
    // one to resume and loads it, and after chapter 5 it shows the ending. Screen 10 or 16 writes
    // the save itself.
    case 14:
      switch (stage)
      {
      case 1:
        needsRedraw = true;
        break;
      case 2:
        menuItems = loadTextList(screen);
        needsRedraw = true;
        break;
      default:
        switch (pollKey())
        {
        case -6:
        case FIRE:
          playSound(2, 1);
          savedChoice = selectedSlot;
          chapter = (byte)(chapter + 1);
          step = -1;
          savedLevel = chapter;
          if (chapter > 5)
          {
            setScreen((byte) 16);
            return;
          }
          setScreen((byte) 10);
          return;
        }
      }

      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        drawBackground(g);
        g.setColor(6489092);

        drawPanel(g, 28, 128, 0, 128);
        if (stage > 1)
        {
          drawButton(g, (String)menuItems.elementAt(0), 64, 0, 0, 1, false);
          // The text is chosen per pair of chapters as 2 + (chapter - 1) / 2: chapters 1 and 2 use
          // entry 2, chapters 3 and 4 entry 3, and chapter 5 entry 4.
          drawText(g,
            (String)menuItems.elementAt(1) + " " +
            (String)menuItems.elementAt(2 + (chapter - 1) / 2), 64, 72, 2, 1, false);

          drawSprite(g, 2, 56, 48, selectedSlot);
          return;
        }
      }
      break;

    // Screen 15 is the pause menu, with textLines 4 to 9 as its items. Item 1 is skipped in both
    // directions: LEFT from 2 lands on 0, and RIGHT from 0 lands on 2.
    case 15:
      switch (pollKey())
      {
      case -6:
      case FIRE:
        playSound(2, 1);
        switch (selected)
        {
        case 0:
          // Resuming marks the whole scene of the mode for redraw, restores the single play
          // command and returns to screen 12 with an empty queue.
          needsRedraw = true;
          switch (mode)
          {
          case 1:
            world.dirty = 1;
            break;
          case 2:
            hudDirty = 1;
            break;
          case 3:
            mapDirty = 1;
          }

          setSingleCommand();
          clearKeys();
          setScreen((byte) 12);
          return;
        case 1:
          leaveSubScreen();
          setScreen((byte) 10);
          return;
        case 2:
          setScreen((byte) 7);
          return;
        case 3:
          setScreen((byte) 9);
          return;
        // Item 4 frees the mode and returns to the main menu with no mode active.
        case 4:
          leaveSubScreen();
          setScreen((byte) 1);
          mode = 0;
          return;
        case 5:
          setScreen((byte) 17);
          return;
        }
        break;
      case LEFT:
        needsRedraw = true;
        selected = (byte)(selected - 1);
        if (selected < 0)
          selected = 5;
        if (selected == 1)
          selected = 0;
        playSound(1, 1);
        break;
      case RIGHT:
        needsRedraw = true;
        selected = (byte)(selected + 1);
        if (selected >= 6)
          selected = 0;
        if (selected == 1)
          selected = 2;
        playSound(1, 1);
        break;
      }

      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        drawBackground(g);
        drawButton(g,
          (String)textLines.elementAt(selected + 4), 64, 63, 0, 1, true);
        return;
      }
      break;
    // Screen 16 is the ending. Stages 3 and 4 save progress, and FIRE then opens the pages of
    // screen 8.
    case 16:
      if (stage >= 10) stage = (short)(stage + 1);
      switch (stage)
      {
      case 1:
        menuItems = loadTextList(screen);
        resetProgressBar();
        needsRedraw = true;
        break;
      case 2:
        needsRedraw = true;
        break;
      case 3:
        writeSave(1);
        writeSave(2);
        needsRedraw = true;
        break;
      case 4:
        writeSave(3);
        writeSave(4);
        needsRedraw = true;
        break;
      default:
        switch (pollKey())
        {
        case -6:
        case FIRE:
          setScreen((byte) 8);
          return;
        }
      }

      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        switch (stage)
        {
        case 1:
        case 2:
        case 3:
          drawLoadingBar(g, 4, 0, true);
          return;
        default:
          drawBackground(g);
          drawButton(g, (String)menuItems.elementAt(0), 64, 0, 0, 1, false);
          g.setColor(6489092);

          g.fillRect(2, 40, 124, 84);
          drawWrappedText(g, (String)menuItems.elementAt(1), 20, 48, 128, 2, 1, false);
          return;
        }
      }
      break;
    // Screen 17 confirms exit. Yes frees everything and sets screen to -1, which ends the run
    // loop. No returns to the previous screen.
    case 17:
      if (stage == 1)
      {
        menuItems = loadTextList(screen);
        needsRedraw = true;
      } else {
        switch (pollKey())
        {
        case -7:
        case KEY_NUM3:
          restorePreviousScreen();
          return;
        case -6:
        case FIRE:
          playSound(2, 1);
          if (selected == 0)
          {
            unloadLevel();
            leaveSubScreen();
            mode = 0;
            screen = -1;
            return;
          }
          restorePreviousScreen();
          return;
        case LEFT:
          playSound(1, 1);
          selected = 0;
          needsRedraw = true;
          break;
        case RIGHT:
          playSound(1, 1);
          selected = 1;
          needsRedraw = true;
          break;
        }
      }
      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        drawBackground(g);
        drawButton(g, (String)menuItems.elementAt(0), 64, 44, 0, 1, true);
        if (selected == 0)
        {
          g.setColor(6489092);
          g.fillRect(35, 78, 31, 20);
          drawText(g,
            (String)menuItems.elementAt(1), 44, 84, selected == 0 ? 0 : 2, -1, false);
        }
        else
        {
          drawText(g,
            (String)menuItems.elementAt(1), 44, 84, selected == 0 ? 0 : 2, -1, false);
        }
        if (selected == 1)
        {
          g.setColor(6489092);
          g.fillRect(76, 78, 32, 20);
          drawText(g,
            (String)menuItems.elementAt(2), 84, 84, selected == 1 ? 0 : 2, -1, false);
          return;
        }
        drawText(g,
          (String)menuItems.elementAt(2), 84, 84, selected == 1 ? 0 : 2, -1, false);
        return;
      }
      break;
    // Screen 18 frees the current mode, shows image 27 across the screen and returns to the main
    // menu on FIRE.
    case 18:
      if (stage == 1)
      {
        leaveSubScreen();
        System.gc();
        ensureImage(27);
        needsRedraw = true;
      } else {
        switch (pollKey())
        {
        case FIRE:
        case -6:
          unloadImage(27);
          setScreen((byte) 1);
          mode = 0;
          break;
        }
      }
      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        drawSprite(g, 27, 0, 0, 0);
      }
      break;
    }
  }

  /**
   * If self is within radius of target, adds hp to its speed, kept between 0 and maxSpeed, and tp
   * to its health. It then plays tune 10 when a type 1 runner is left at exactly 0 health, or tune
   * 6 when its radius equals the hero's. Returns whether self was within reach.
   */
  static final boolean tryHit(cRunner self, Point2D target, int radius, int hp, int tp)
  {
    if (self.position.distance(target.x, target.y) < radius)
    {
      self.speed += hp;

      self.health += tp;

      if (self.speed < 0)
        self.speed = 0;
      if (self.speed > self.maxSpeed)
        self.speed = self.maxSpeed;
      if ((self.health == 0) && (self.type == 1))
        playSound(10, 1);
      else if (hero.radius == self.radius)
        playSound(6, 1);
      return true;
    }
    return false;
  }

  /**
   * Applies tryHit to the first living runner other than who that is within reach, then stops, so
   * one call affects at most one runner.
   */
  static final boolean tryHitAnyUnit(int who, Point2D target, int radius, int hp, int tp)
  {
    for (int i = 0; i < actors.length; i++)
    {
      if (who != i)
      {
        cRunner actor = actors[i];
        if ((actor.health > 0) &&
          (tryHit(actor, target, radius, hp, tp)))
          return true;
      }
    }
    return false;
  }

  /**
   * Disposes every runner, ignoring failures, and drops the array.
   */
  static final void disposeActors()
  {
    for (int i = 0; i < actors.length; i++)
    {
      try
      {
        actors[i].dispose();
        actors[i] = null;
      }
      catch (Exception ex)
      {
      }
    }
    actors = null;
    System.gc();
  }

  /**
   * Frees everything a map run loaded: buffers, world, runners, runner sheets 5 to 10, trig tables
   * and the target. It also resets levelIndex.
   */
  static final void unloadLevelImages()
  {
    backBuffer = null;
    bufferGraphics = null;
    mapImage = null;
    mapGraphics = null;
    try
    {
      world.dispose();
    }
    catch (Exception ex)
    {
    }
    world = null;
    disposeActors();
    unloadImage(5);
    unloadImage(6);
    unloadImage(7);
    unloadImage(8);
    unloadImage(9);
    unloadImage(10);
    cosTable = null;
    sinTable = null;
    levelIndex = 0;
    target = null;
    System.gc();
  }

  /**
   * Map run. Screen 10 loads one part per stage, screen 11 pans the camera along the waypoints,
   * screen 12 plays until death, time-out or arrival, and screen 13 moves to the next sub-level,
   * retries or closes the step. paint does the drawing.
   */
  static final void updateLevelScreen(Graphics g, boolean drawOnce) throws Exception
  {
    switch (screen)
    {
    case 10:
      switch (stage)
      {
      // Stage 5 is the first stage after advanceChapter. The buffers are created first so that
      // later stages can draw into them.
      case 5:
        backBuffer = Image.createImage(128, 128);
        bufferGraphics = backBuffer.getGraphics();
        mapImage = Image.createImage(128, 128);
        mapGraphics = mapImage.getGraphics();

        bufferGraphics.setColor(0);

        bufferGraphics.fillRect(0, 0, 128, 128);
        needsRedraw = true;
        return;
      case 6:
        ensureImage(5);
        ensureImage(10);

        cosTable = new FloatInt[36];
        sinTable = new FloatInt[36];

        loadTrigTable(0, "/res/cos.txt");
        loadTrigTable(1, "/res/sin.txt");
        needsRedraw = true;
        return;
      case 7:
        // The mission file is named after chapter and step, for example /res/mission1_1.bin for
        // chapter 1, step 1.
        world = new cWorld(10, 1);

        world.load("/res/level_city.bin");
        world.loadMission("/res/mission" + chapter + "_" + step + ".bin");
        // The runner sheets are loaded only if some sub-level has guards or enemies.
        for (int i = 0; i < world.levels.length; i++)
        {
          if (world.levels[i].guards.length > 0)
          {
            ensureImage(8);
            ensureImage(9);
          }
          if (world.levels[i].enemies.length > 0)
          {
            ensureImage(6);
            ensureImage(7);
          }
        }

        levelIndex = 0;
        needsRedraw = true;
        return;
      case 8:
      {
        // Stage 8 builds the runners of sub-level levelIndex: the hero, one per enemy and one per
        // guard. The result screen goes back to stage 7, so this stage runs again for the next
        // sub-level without reloading the world.
        actors = new cRunner[world.levels[levelIndex].enemies.length + world.levels[levelIndex].guards.length + 1];

        int actorIndex = 0; int missionAngle = 270;
        // The hero's start angle and time limit default to 270 and 60 s. Chapter 1 chooses them
        // per sub-level and the other chapters per step. Chapter 1 sub-level 1, for instance,
        // starts at 90 degrees with 120 s.
        timeLimit = 60;
        switch (chapter)
        {
        case 1:
          switch (levelIndex)
          {
          case 0:
            missionAngle = 0;
            timeLimit = 90;
            break;
          case 1:
            missionAngle = 90;
            timeLimit = 120;
            break;
          default:
            missionAngle = 270;
            timeLimit = 120;
          }
          break;
        case 2:
          switch (step)
          {
          case 1:
            missionAngle = 0;
            timeLimit = 90;
            break;
          case 3:
            missionAngle = 270;
            timeLimit = 90;
          }
          break;
        case 3:
          switch (step)
          {
          case 1:
            missionAngle = 90;
            timeLimit = 90;
            break;
          case 3:
            missionAngle = 0;
            timeLimit = 90;
          }
          break;
        case 4:
          switch (step)
          {
          case 1:
            missionAngle = 90;
            timeLimit = 90;
            break;
          case 3:
            missionAngle = 270;
            timeLimit = 90;
          }
          break;
        case 5:
          switch (step)
          {
          case 1:
            missionAngle = 180;
            timeLimit = 90;
          }
          break;
        }
        // Type 0 is the hero, type 1 the enemies and type 2 the guards, and the last two arguments
        // differ per type.
        actors[0] = new cRunner(0, (byte)0, world.levels[levelIndex].start, missionAngle, (byte)8, (byte)7);

        actorIndex++;

        hero = actors[0];
        clampCamera(hero.position.x, hero.position.y);
        for (int i = 0; i < world.levels[levelIndex].enemies.length; i++)
        {
          actors[actorIndex] = new cRunner(actorIndex, (byte)1, world.levels[levelIndex].enemies[i], 0, (byte)9, (byte)8);

          actorIndex++;
        }

        for (int i = 0; i < world.levels[levelIndex].guards.length; i++)
        {
          actors[actorIndex] = new cRunner(actorIndex, (byte)2, world.levels[levelIndex].guards[i], 0, (byte)7, (byte)5);

          actorIndex++;
        }

        target = world.levels[levelIndex].target;
        needsRedraw = true;
        return;
      }
      case 9:
        needsRedraw = true;
        return;
      default:
        // After loading, FIRE starts the camera pan from the first waypoint.
        if (stage > 8)
        {
          switch (pollKey())
          {
          case -6:
          case FIRE:
            world.dirty = 1;
            dianaCount = 0;
            hudDirty = 0;
            setScreen((byte) 11);
            return;
          default:
            return;
          }
        }
        return;
      }
    case 11:
    {
      // Camera pans along the level's waypoints before play starts
      int targetX = world.levels[levelIndex].waypoints[dianaCount].x;
      int targetY = world.levels[levelIndex].waypoints[dianaCount].y;
      // dir is 2 when the waypoint is below (larger y), 1 when above, 4 when to the left and 3
      // when to the right, each only while the camera can still move that way. A horizontal need
      // overrides a vertical one. Within 10 px, an axis snaps onto the waypoint.
      int dir = -1;
      if ((camera.y < targetY) && (camera.y < world.maxY))
        dir = 2;
      if ((camera.y > targetY) && (camera.y > world.minY))
        dir = 1;
      if ((camera.x > targetX) && (camera.x > world.minX))
        dir = 4;
      if ((camera.x < targetX) && (camera.x < world.maxX))
        dir = 3;
      clampCamera(camera.x, camera.y);
      camera.move(dir, 5);
      if (Math.abs(camera.y - targetY) < 10)
      {
        camera.y = targetY;
      }
      if (Math.abs(camera.x - targetX) < 10)
      {
        camera.x = targetX;
      }
      // The pan moves on to the next waypoint when this one is reached, when the camera is stuck
      // in a corner, or when no direction applies.
      if ((camera.distance(targetX, targetY) < 10) ||
        (isCameraCorner(camera.x, camera.y)) ||
        (dir == -1))
      {
        dianaCount = (byte)(dianaCount + 1);
      }
      key = pollKey();
      // FIRE, or having visited every waypoint, starts play with the camera back on the hero and
      // the clock at 0.
      if ((key == FIRE) || (key == -6) ||
        (dianaCount >= world.levels[levelIndex].waypoints.length))
      {
        clampCamera(hero.position.x, hero.position.y);
        world.dirty = 1;

        clearKeys();
        elapsed = 0;
        setScreen((byte) 12);
        setSingleCommand();
        playSound(5, 1);
      }
      // Keeps the waypoint index in range for the next tick.
      dianaCount %= world.levels[levelIndex].waypoints.length;
      world.update();
      hudDirty = 1;
      return;
    }
    case 12:
      // key is the held key here, so -6 opens the pause menu.
      if (key == -6)
      {
        needsRedraw = true;
        hudDirty = 0;
        setMenuCommands();
        setScreen((byte) 15);
        clearKeys();
        return;
      }
      // The hero gets the held key, and the other runners get -10000, no key.
      hero.update(key);
      for (int i = 1; i < actors.length; i++)
      {
        actors[i].update(-10000);
      }
      // Death only counts after 20 death ticks. Time-out and reaching within 20 px of the target
      // also end the run, with fail tune 4 or success tune 3.
      if ((hero.health <= 0) && (hero.deathTimer >= 20))
      {
        hero.speed = 0;
        world.dirty = 1;
        setScreen((byte) 13);
        playSound(4, 1);
        return;
      }
      if (timeLimit < elapsed)
      {
        hero.speed = 0;
        world.dirty = 1;
        setScreen((byte) 13);
        playSound(4, 1);
        return;
      }
      if (target.distance(hero.position.x, hero.position.y) < 20)
      {
        hero.speed = 0;
        world.dirty = 1;
        setScreen((byte) 13);
        playSound(3, 1);
        return;
      }
      world.update();
      hudDirty = 1;
      return;
    case 13:
      switch (stage)
      {
      case 1:
        needsRedraw = true;
        break;
      default:
        key = pollKey();
        if ((key != FIRE) && (key != -6)) break;
        playSound(2, 1);
        // A living hero within the time has arrived, so the next sub-level loads, or after the
        // last one the step closes and mode is cleared. In every other case the same sub-level is
        // retried.
        if ((hero.health > 0) && (timeLimit >= elapsed))
        {
          if (target.distance(hero.position.x, hero.position.y) < 20)
          {
            levelIndex = (byte)(levelIndex + 1);
            if (levelIndex < world.levels.length)
            {
              disposeActors();
              setScreen((byte) 10);
              // Returning to screen 10 at stage 7 resumes loading at stage 8, with the bar at 6 of
              // 8 steps.
              progress = 6 * (progressMax / 8);
              stage = 7;
              return;
            }
            // advanceChapter only switches screens, so it runs before the map resources are freed.
            advanceChapter(false);
            unloadLevelImages();
            mode = 0;
          }
          return;
        }
        disposeActors();
        setScreen((byte) 10);
        progress = 6 * (progressMax / 8);
        stage = 7;
        return;
      }
      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        world.dirty = 1;
        world.update();
      }
      break;
    }
  }

  /**
   * Enters a player state with its timer at 0.
   */
  static final void setMoveState(byte state)
  {
    moveElapsed = 0;
    moveState = state;
  }

  /**
   * Player state machine for mode 2. moveElapsed advances by frameTime each tick. States 0 and 1
   * are idle and alternate every 500 ms. LEFT and RIGHT enter 5 and 6 for 1.5 s. UP or FIRE enters
   * 2, which leads to 3. State 7 follows being struck, 8 waits for cooldown to recover, and 9 then
   * 10 follow running out of energy.
   */
  static final void updateMove()
  {
    moveElapsed = (int)(moveElapsed + frameTime);
    // Stamina comes back by 1 per tick, up to 50.
    if (cooldown < 50) {
      cooldown = (byte)(cooldown + 1);
    }
    switch (moveState)
    {
    case 0:
    case 1:
      // Stamina below 0 forces the tired state 8 until it climbs past 49. From -5 that takes 55
      // ticks, about 4.4 s.
      if (cooldown < 0)
      {
        setMoveState((byte) 8);
        return;
      }
      // Moves need 200 ms in the idle state. A dodge costs 5 stamina and a strike 20.
      if ((key == LEFT) && (moveElapsed > 200))
      {
        cooldown = (byte)(cooldown - 5);
        setMoveState((byte) 5);
        return;
      }
      if ((key == RIGHT) && (moveElapsed > 200))
      {
        cooldown = (byte)(cooldown - 5);
        setMoveState((byte) 6);
        return;
      }
      if (((key == UP) || (key == FIRE)) && (moveElapsed > 200))
      {
        cooldown = (byte)(cooldown - 20);
        setMoveState((byte) 2);
        return;
      }
      if (moveElapsed > 500)
      {
        moveState = (byte)((moveState + 1) % 2);
        moveElapsed = 0;
        return;
      }
      break;
    case 2:
      if (moveElapsed > 200)
      {
        setMoveState((byte) 3);
        return;
      }
      break;
    case 3:
      if (moveElapsed > 300)
      {
        setMoveState((byte) 0);
        return;
      }
      // The strike lands only while the enemy is idle (0 or 1). It takes reloadTimer from
      // enemyEnergy and stuns the enemy (7). In any other enemy state it has no effect.
      if ((attackState != 0) && (attackState != 1))
      {
        break;
      }
      enemyEnergy = (byte)(enemyEnergy - reloadTimer);
      mapDirty = 1;
      playSound(8, 1);
      setAttackState((byte) 7);
      return;
    case 5:
    case 6:
      if (moveElapsed > 1500)
      {
        setMoveState((byte) 0);
        return;
      }
      break;
    case 7:
      // After 1 s of being struck, the player is beaten (9) if no energy is left, and otherwise
      // returns to idle.
      if ((moveElapsed > 1000) && (energy <= 0))
      {
        setMoveState((byte) 9);
        return;
      }
      if ((moveElapsed > 1000) && (energy > 0))
      {
        setMoveState((byte) 0);
        return;
      }
      break;
    case 8:
      if (cooldown > 49) {
        setMoveState((byte) 0);
        return;
      }
      break;
    case 9:
      // State 10 has no exit here. updateGameScreen ends the round when it sees it.
      if (moveElapsed > 1000)
        setMoveState((byte) 10);
      break;
    }
  }

  /**
   * Enters an enemy state with its timer at 0. Leaving the strike (3) restarts both timers, so the
   * next wind-up comes a full phaseLimit later. Leaving the wind-up (2) for anything but the
   * strike sets stateTimer to phaseLimit - 200 and cooldownTimer to chaseLimit. The enemy then
   * winds up again about 200 ms later and can react to a player strike from the next tick. With
   * phaseLimit 5000, stateTimer 4800 passes 5000 after three 80 ms ticks.
   */
  static final void setAttackState(byte state)
  {
    if ((attackState == 3) && (state != attackState))
    {
      stateTimer = 0;
      cooldownTimer = 0;
    }
    if ((attackState == 2) && (state != 3))
    {
      stateTimer = phaseLimit - 200;
      cooldownTimer = chaseLimit;
    }
    attackElapsed = 0;
    attackState = state;
  }

  /**
   * Enemy state machine of the fight, the counterpart of updateMove, with its timers advanced by
   * frameTime. Idle states 0 and 1 alternate every idleLimit. After phaseLimit the enemy winds up
   * (2) for holdLimit and then strikes (3) for recoverLimit. A player strike during the wind-up,
   * or during idle once cooldownTimer passes chaseLimit, sends the enemy to 4 for hitLimit, a
   * state in which the player's strike has no effect. State 7 follows being struck, and with no
   * energy left the enemy goes through 9 to 10.
   */
  static final void updateAttack()
  {
    attackElapsed = (int)(attackElapsed + frameTime);
    stateTimer = (int)(stateTimer + frameTime);
    cooldownTimer = (int)(cooldownTimer + frameTime);
    switch (attackState)
    {
    case 0:
    case 1:
      if (stateTimer > phaseLimit)
      {
        attackElapsed = 0;
        setAttackState((byte) 2);
        return;
      }
      if ((moveState == 3) && (cooldownTimer > chaseLimit))
      {
        setAttackState((byte) 4);
        return;
      }
      if (attackElapsed > idleLimit)
      {
        attackState = (byte)((attackState + 1) % 2);
        attackElapsed = 0;
        return;
      }
      break;
    case 2:
      if (moveState == 3)
      {
        setAttackState((byte) 4);
        return;
      }
      if (attackElapsed > holdLimit)
      {
        setAttackState((byte) 3);
        return;
      }
      break;
    case 3:
      if (attackElapsed > recoverLimit)
      {
        setAttackState((byte) 0);
        return;
      }
      // The strike lands while the player is idle, winding up or tired (0, 1, 2 or 8): energyCost
      // is taken and the player is stunned (7). In the player's other states, including the dodges
      // 5 and 6, it misses.
      if ((moveState != 0) && (moveState != 1) && (moveState != 2) && (moveState != 8))
      {
        break;
      }
      energy = (byte)(energy - energyCost);
      mapDirty = 1;
      playSound(8, 1);
      setMoveState((byte) 7);
      return;
    case 4:
      if (attackElapsed > hitLimit)
      {
        setAttackState((byte) 0);
        return;
      }
      break;
    case 7:
      // A struck enemy is beaten (9) after waitLimit if no energy is left, and returns to idle
      // after retreatLimit if some is left.
      if ((attackElapsed > waitLimit) && (enemyEnergy <= 0))
      {
        setAttackState((byte) 9);
        return;
      }
      if ((attackElapsed > retreatLimit) && (enemyEnergy > 0))
      {
        setAttackState((byte) 0);
        return;
      }
      break;
    case 9:
      if (attackElapsed > endLimit)
        setAttackState((byte) 10);
      break;
    }
  }

  /**
   * Resets both fighters for a round and sets up the enemy for difficulty 0 to 3. The player
   * always has 50 energy and deals 5, so the 50 enemy energy of level 0 takes 10 strikes and the
   * 100 of level 3 takes 20. At level 3, strikes of 16 beat the player after 4 hits (50, 34, 18,
   * 2, then -14). Higher levels also idle and wind up faster.
   */
  static final void initDifficulty(int mode)
  {
    moveState = 0;
    moveElapsed = 0;
    energy = 50;
    cooldown = 50;
    reloadTimer = 5;
    // cooldownTimer starts at 10000, above every chaseLimit, so the enemy can react to the first
    // strike at once.
    cooldownTimer = 10000;
    attackState = 0;
    attackElapsed = 0;
    stateTimer = 0;
    retreatLimit = 500;
    hitLimit = 500;
    recoverLimit = 1000;
    waitLimit = 1000;
    endLimit = 1000;
    switch (mode)
    {
    case 0:
      enemyEnergy = 50;
      energyCost = 5;
      idleLimit = 1000;
      phaseLimit = 5000;
      holdLimit = 1400;
      chaseLimit = 2500;
      break;
    case 1:
      enemyEnergy = 70;
      energyCost = 8;
      idleLimit = 800;
      phaseLimit = 5000;
      holdLimit = 1000;
      chaseLimit = 2000;
      break;
    case 2:
      enemyEnergy = 90;
      energyCost = 12;
      idleLimit = 600;
      phaseLimit = 4000;
      holdLimit = 800;
      chaseLimit = 1600;
      break;
    case 3:
      enemyEnergy = 100;
      energyCost = 16;
      idleLimit = 500;
      phaseLimit = 3000;
      holdLimit = 500;
      chaseLimit = 2000;
    }

    // The maxima scale the HUD bars.
    maxEnergy = energy;
    maxEnemyEnergy = enemyEnergy;
  }

  /**
   * Frees the fight images and zeroes all fight state. hudHeight -1 lets the next sheet loaded set
   * it again.
   */
  static final void resetCombat()
  {
    unloadImage(spriteId);
    unloadImage(13);
    unloadImage(spriteBase);
    spriteBase = 0;

    attackState = 0;
    attackElapsed = 0;
    stateTimer = 0;
    cooldownTimer = 0;
    enemyEnergy = 0;
    maxEnemyEnergy = 0;
    energyCost = 0;
    hudHeight = -1;
    spriteId = 0;
    frameTime = 0L;
    levelIndex = 0;

    lastWinner = 0;
    winCount = 0;
    loseCount = 0;

    moveState = 0;
    moveElapsed = 0;
    energy = 0;
    maxEnergy = 0;
    cooldown = 0;
    reloadTimer = 0;
  }

  /**
   * Redraws the fight HUD strip only when hudDirty or mapDirty is set: the player's slot icon, the
   * opponent icon and two 38 px energy bars. A bar fills energy * 38 / max - 3 px, so 25 of 50
   * gives 16 px.
   */
  static final void drawHud(Graphics g)
  {
    if ((hudDirty == 1) || (mapDirty == 1))
    {
      mapDirty = 0;

      g.setColor(0);

      g.fillRect(0, 0, 128, hudHeight);
      drawSprite(g, 2, 2, (hudHeight >> 1) - 8, selectedSlot);

      if (spriteBase == 14)
        drawSprite(g, 2, 66, (hudHeight >> 1) - 8, 1);
      else {
        drawSprite(g, 2, 66, (hudHeight >> 1) - 8, 2);
      }
      g.setColor(16711680);
      g.drawRect(20, 2, 38, hudHeight - 4);

      g.fillRect(22, 4, energy * 38 / maxEnergy - 3, hudHeight - 7);

      g.setColor(16711680);
      g.drawRect(86, 2, 38, hudHeight - 4);

      g.fillRect(88, 4, enemyEnergy * 38 / maxEnemyEnergy - 3, hudHeight - 7);
    }

    hudDirty = 0;
  }

  /**
   * Draws the fight: the HUD, a backdrop chosen by whether chapter is 2, the round clock on screen
   * 12, the enemy frame for attackState and the player frame for moveState. Dodges shift the
   * player 10 px left or right, and strikes and hits move frames up or down.
   */
  static final void drawGameScene(Graphics g)
  {
    drawHud(g);
    if (chapter == 2)
    {
      g.setColor(255);
      g.fillRect(0, hudHeight, 128, 128 - hudHeight);
      g.setColor(11184810);
      g.fillRect(0, 128 - (hudHeight + 50), 128, hudHeight + 50);
      g.setColor(16776960);

      g.fillArc(96, hudHeight + 20, 16, 16, 0, 360);

      g.setColor(16497472);
      g.fillRect(10, 128 - (hudHeight + 50) - 16, 42, 16);
      g.setColor(0);

      g.fillRect(26, 128 - (hudHeight + 50) - 16 + 6, 8, 10);
    }
    else {
      g.setColor(0);
      g.fillRect(0, hudHeight, 128, 128 - hudHeight);
      g.setColor(11184810);
      g.fillRect(0, 128 - (hudHeight + 50), 128, hudHeight + 50);
      g.setColor(16777215);

      g.fillArc(96, hudHeight + 20, 16, 16, 0, 360);

      g.setColor(11903490);
      g.fillRect(10, 128 - (hudHeight + 50) - 16, 42, 16);

      g.setColor(16776960);

      g.fillRect(26, 128 - (hudHeight + 50) - 16 + 6, 8, 10);
    }

    if (screen == 12)
    {
      g.setColor(0);
      g.fillRect(54, hudHeight, 20, 10);
      // 90 - elapsed counts down the 90 s round length that updateGameScreen checks.
      drawText(g,
        90 - elapsed + "", 64, hudHeight + 2, 2, 1, false);
    }

    switch (attackState)
    {
    case 0:
      drawSprite(g, spriteBase, 64, 84, 0);
      break;
    case 1:
      drawSprite(g, spriteBase, 64, 84, 1);
      break;
    case 2:
      drawSprite(g, spriteBase, 64, 84, 2);
      break;
    case 3:
      drawSprite(g, spriteBase, 64, 89, 3);
      break;
    case 4:
      drawSprite(g, spriteBase, 64, 84, 5);
      break;
    case 7:
      drawSprite(g, spriteBase, 64, 79, 4);
      break;
    case 9:
    case 10:
      drawSprite(g, spriteBase, 64, 74, 6);
    }

    switch (moveState)
    {
    case 0:
      drawSprite(g, 13, 64, 104, 0);
      return;
    case 1:
      drawSprite(g, 13, 64, 104, 1);
      return;
    case 2:
      drawSprite(g, 13, 64, 104, 0);
      return;
    case 3:
      drawSprite(g, 13, 64, 94, 5);
      return;
    case 5:
      drawSprite(g, 13, 54, 104, 2);
      return;
    case 6:
      drawSprite(g, 13, 74, 104, 3);
      return;
    case 7:
      drawSprite(g, 13, 64, 114, 4);
      return;
    case 8:
      drawSprite(g, 13, 64, 108, 6);
      return;
    case 9:
    case 10:
      drawSprite(g, 13, 64, 110, 7);
    }
  }

  /**
   * Fight of up to three rounds. Screen 10 loads the sheets and sets the difficulty per round,
   * screen 11 counts down, screen 12 runs updateMove and updateAttack until a knockout or 90 s,
   * and screen 13 shows the round result. From there it starts the next round, restarts the match
   * or closes the step.
   */
  static final void updateGameScreen(Graphics g, boolean drawOnce)
    throws Exception
  {
    switch (screen)
    {
    case 10:
      switch (stage)
      {
      case 5:
        needsRedraw = true;
        break;
      case 6:
        // Chapter 2 uses sheets 11 and 14, and other chapters use 12 and 15.
        if (chapter == 2)
        {
          spriteId = 11;
          spriteBase = 14;
        }
        else
        {
          spriteId = 12;
          spriteBase = 15;
        }
        ensureImage(spriteId);
        ensureImage(13);
        ensureImage(spriteBase);
        levelIndex = 0;
        lastWinner = -1;
        winCount = 0;
        loseCount = 0;
        hudDirty = 1;
        needsRedraw = true;
        break;
      case 7:
        needsRedraw = true;
        break;
      case 8:
        // Only chapters 2 and 4 set a difficulty here. Chapter 2 rounds use levels 0, 1, 1 and
        // chapter 4 rounds use levels 2, 3, 3.
        switch (chapter)
        {
        case 2:
          switch (levelIndex)
          {
          case 0:
            initDifficulty(0);
            break;
          case 1:
            initDifficulty(1);
            break;
          case 2:
            initDifficulty(1);
          }
          break;
        case 4:
          switch (levelIndex)
          {
          case 0:
            initDifficulty(2);
            break;
          case 1:
            initDifficulty(3);
            break;
          case 2:
            initDifficulty(3);
          }
          break;
        }
        needsRedraw = true;
        break;
      case 9:
        needsRedraw = true;
        break;
      default:
        // Later rounds skip the intro text and go straight to the countdown.
        if (levelIndex > 0)
        {
          clearKeys();
          elapsed = 0;
          setScreen((byte) 11);
          return;
        }
        if (stage > 8)
        {
          switch (pollKey())
          {
          case -6:
          case FIRE:
            clearKeys();
            elapsed = 0;
            hudDirty = 1;
            setScreen((byte) 11);
            return;
          }
        }
        break;
      }
      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        if (stage < 9)
        {
          drawLoadingBar(g, 8, 0, true);
          drawButton(g, chapter + ":" + title, 5, 24, 2, -1, false);
          drawIcon(g, 111, 26, chapter - 1);
          return;
        }
        drawGameScene(g);
        if (levelIndex == 0)
        {
          drawButton(g, new String(Texts.labelTexts[Texts.MSS_ACTION], "UTF-8"), 59, 0, 2, 1, false);
          if ((messages != null) && (!messages[0].equals("")))
          {
            g.setColor(6489092);
            g.fillRect(0, 28, 128, 128);
            g.setColor(16777215);
            g.drawRect(0, 28, 127, 128);
            drawWrappedText(g, messages[0], 20, 36, 128, 2, 1, false);
            return;
          }
        }
      }
      break;
    case 11:
      switch (stage)
      {
      case 1:
        menuItems = new Vector();
        menuItems.addElement(new String(Texts.labelTexts[Texts.MSS_ROUND], "UTF-8"));
        menuItems.addElement(new String(Texts.labelTexts[Texts.MSS_FIGHT], "UTF-8"));
        countdown = 5;
        needsRedraw = true;
        break;
      default:
        // timerMillis is 0 only on the tick after run completes a second, so the count drops once
        // per second. At 4 only the scene shows, 3 and 2 show the round number, 1 shows the fight
        // label, and 0 starts play.
        if (timerMillis == 0)
        {
          countdown = (byte)(countdown - 1);
          needsRedraw = true;
        }
        if (countdown == 0)
        {
          hudDirty = 1;
          playSound(7, 1);
          setScreen((byte) 12);
          setSingleCommand();
        }
        break;
      }
      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        hudDirty = 1;
        drawGameScene(g);
        if ((countdown > 1) && (countdown < 4))
        {
          drawButton(g,
            (String)menuItems.elementAt(0) + " " + (levelIndex + 1),
            64, 36, 0, 1, false);
        }
        if (countdown == 1)
        {
          drawButton(g, (String)menuItems.elementAt(1), 64, 36, 0, 1, false);
          return;
        }
      }
      break;
    case 12:
      if (key == -6)
      {
        needsRedraw = true;
        setMenuCommands();
        setScreen((byte) 15);
        clearKeys();
        return;
      }
      updateMove();
      updateAttack();
      // After 90 s the round goes to the fighter with more energy left, measured in thousandths of
      // the maximum, with a tie going to the enemy. For example, 20 of 50 (400) beats 30 of 90
      // (333).
      if (elapsed > 90)
      {
        if (energy * 1000 / maxEnergy > enemyEnergy * 1000 / maxEnemyEnergy)
        {
          lastWinner = 0;
          winCount = (byte)(winCount + 1);
          if (winCount == 2)
            playSound(3, 1);
          else
            playSound(7, 1);
        }
        else
        {
          lastWinner = 1;
          loseCount = (byte)(loseCount + 1);
          if (loseCount == 2)
            playSound(4, 1);
          else
            playSound(7, 1);
        }
        setScreen((byte) 13);
        return;
      }
      // Otherwise the round continues until one side reaches the beaten state 10.
      if ((moveState != 10) && (attackState != 10))
      {
        drawGameScene(g);
        return;
      }
      if (attackState == 10)
      {
        lastWinner = 0;
        winCount = (byte)(winCount + 1);
        if (winCount == 2)
          playSound(3, 1);
        else
          playSound(7, 1);
      }
      else
      {
        lastWinner = 1;
        loseCount = (byte)(loseCount + 1);
        if (loseCount == 2)
          playSound(4, 1);
        else
          playSound(7, 1);
      }
      setScreen((byte) 13);
      return;
    case 13:
      switch (stage)
      {
      case 1:
        needsRedraw = true;
        break;
      default:
        key = pollKey();
        if ((key != FIRE) && (key != -6)) break;
        playSound(2, 1);
        // Two wins end the match and close the step. Otherwise the next round loads. After two
        // losses, stage is set to 5, so the next tick runs stage 6, which resets the round and win
        // counts, and the match starts again. In all other cases stage 6 leads on to stage 8,
        // which sets the difficulty of the new round.
        if ((levelIndex > 0) && (winCount == 2))
        {
          advanceChapter(false);
          resetCombat();
          mode = 0;
          return;
        }
        levelIndex = (byte)(levelIndex + 1);
        setScreen((byte) 10);
        if (loseCount == 2)
          stage = 5;
        else
          stage = 6;
        // progress follows the stage, for example 6 * 13 = 78 for stage 6.
        progress = stage * (progressMax / 8);
        break;
      }
      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        hudDirty = 1;
        drawGameScene(g);
        drawVignette(g, borderWidth, borderHeight);
        if (lastWinner == 1)
        {
          drawButton(g, (String)textLines.elementAt(2), 64, 0, 0, 1, false);
          if (loseCount == 2)
          {
            g.setColor(6489092);
            g.fillRect(0, 28, 128, 128);
            g.setColor(16777215);
            g.drawRect(0, 28, 127, 128);
            drawWrappedText(g, new String(Texts.storyTexts[1], "UTF-8"), 20, 36, 128, 2, 1, false);
          }
        }
        if (lastWinner == 0)
        {
          drawButton(g, (String)textLines.elementAt(1), 64, 0, 0, 1, false);
          if ((levelIndex > 0) && (winCount == 2))
          {
            g.setColor(6489092);
            g.fillRect(0, 28, 128, 128);
            g.setColor(16777215);
            g.drawRect(0, 28, 127, 128);
            drawWrappedText(g, new String(Texts.storyTexts[0], "UTF-8"), 20, 36, 128, 2, 1, false);
          }
        }
      }
      break;
    }
  }

  /**
   * Creates count targets for a shootout wave, each at one of five random spots whose positions
   * depend on whether chapter is 3. Each target gets a delay one interval longer than the previous
   * one, starting at interval, so 6 targets at 9000 get 9000 up to 54000. The call also refills
   * the ammunition to 100 and zeroes the hit count and the shot marker time.
   */
  static final void spawnTargets(int count, int interval, int lifetime)
  {
    dianas = null;
    System.gc();
    crosshair.set(64, 64);
    energy = 100;
    maxEnergy = energy;
    winCount = 0;
    reloadTimer = 0;
    Point2D center = new Point2D(64, 64);
    dianaCount = (byte) count;
    dianas = new Diana[dianaCount];
    long delay = interval;
    for (int i = 0; i < dianaCount; i++)
    {
      dianas[i] = new Diana(i);
      switch (random(5))
      {
      case 0:
      {
        Point2D pos = new Point2D(center.x + (chapter == 3 ? -64 : -48), center.y + (chapter == 3 ? -22 : -24));
        dianas[i].spawn(spriteBase, 20, 40, Diana.DIR_TO_LEFT, pos, lifetime, delay);
        break;
      }
      case 1:
      {
        Point2D pos = new Point2D(center.x + (chapter == 3 ? -30 : -55), center.y + (chapter == 3 ? -33 : 3));
        dianas[i].spawn(spriteBase, 20, 40, Diana.DIR_TO_BOT, pos, lifetime, delay);
        break;
      }
      case 2:
      {
        Point2D pos = new Point2D(center.x + (chapter == 3 ? 6 : -5), center.y + (chapter == 3 ? -23 : -27));
        dianas[i].spawn(spriteBase, 20, 40, Diana.DIR_TO_BOT, pos, lifetime, delay);
        break;
      }
      case 3:
      {
        Point2D pos = new Point2D(center.x + (chapter == 3 ? 43 : 37), center.y + (chapter == 3 ? -36 : -6));
        dianas[i].spawn(spriteBase, 20, 40, chapter == 3 ? Diana.DIR_TO_BOT : Diana.DIR_TO_RIGHT, pos, lifetime, delay);
        break;
      }
      default:
      {
        Point2D pos = new Point2D(center.x + (chapter == 3 ? 46 : 42), center.y + (chapter == 3 ? 22 : -2));
        dianas[i].spawn(spriteBase, 20, 40, chapter == 3 ? Diana.DIR_TO_RIGHT : Diana.DIR_TO_BOT, pos, lifetime, delay);
        break;
      }
      }
      delay += interval;
    }
  }

  /**
   * Moves the aim 6 px per call, keeping it 16 px inside the centred backdrop image (sheet
   * spriteId) and below the HUD. FIRE, while dianaTimer is above 0, flashes the muzzle. The first
   * target under the aim that is moving, released or returning is then marked as hit, and winCount
   * rises.
   */
  static final void moveCrosshair(int direction)
  {
    switch (direction)
    {
    case UP:
      if (crosshair.y - 16 > hudHeight)
      {
        crosshair.y -= 6;
        return;
      }
      break;
    case LEFT:
      if (crosshair.x - 16 > 64 - (images[spriteId].getWidth() >> 1))
      {
        crosshair.x -= 6;
        return;
      }
      break;
    case RIGHT:
      if (crosshair.x + 16 < 64 + (images[spriteId].getWidth() >> 1))
      {
        crosshair.x += 6;
        return;
      }
      break;
    case DOWN:
      if (crosshair.y + 16 < 64 + (images[spriteId].getHeight() >> 1))
      {
        crosshair.y += 6;
        return;
      }
      break;
    case FIRE:
      if (dianaTimer > 0)
      {
        cooldown = 1;
        playSound(9, 1);
        for (int i = 0; i < dianaCount; i++)
        {
          Diana diana = dianas[i];
          byte state = diana.state;
          if (((state == Diana.STATE_MOVE) || (state == Diana.STATE_RELEASE) || (state == Diana.STATE_COMEBACK)) && diana.isHit(crosshair))
          {
            diana.setState(Diana.STATE_HIT);
            winCount = (byte)(winCount + 1);
            mapDirty = 1;
            return;
          }
        }
      }
      break;
    }
  }

  /**
   * Frees the shootout sheets and lets the next sheet loaded set hudHeight again.
   */
  static final void unloadShootout()
  {
    unloadImage(spriteId);
    unloadImage(spriteBase);
    System.gc();
    hudHeight = -1;
  }

  /**
   * Registers a shot at x, y: it takes 12 ammunition, sets the marker position and a marker time
   * of 20 ticks, and plays tune 9.
   */
  static final void fireAt(int x, int y)
  {
    energy = (byte)(energy - 12);

    mapDirty = 1;
    target.set(x, y);
    lastHit.set(x, y);
    reloadTimer = 20;
    playSound(9, 1);
  }

  /**
   * Redraws the strip when mapDirty is set: the slot icon, an ammunition bar filled energy * 86 /
   * maxEnergy - 3 px (83 px when full) and the hit count aligned to the right edge.
   */
  static final void drawShootoutHud(Graphics g)
  {
    if (mapDirty == 1)
    {
      mapDirty = 0;
      g.setColor(0);
      g.fillRect(0, 0, 128, hudHeight);
      drawSprite(g, 2, 2, 2, selectedSlot);
      g.setColor(16711680);
      g.drawRect(20, 2, 86, hudHeight - 4);
      g.fillRect(22, 4, energy * 86 / maxEnergy - 3, hudHeight - 7);
      String s = "" + winCount;
      drawText(g, s, 128 - textWidth(s, FONT_S), 2, 0, -1, false);
    }
  }

  /**
   * Draws the shootout each tick. A fresh shot (reloadTimer 20) shows marker frame 12 once at
   * target and clears target. Over the next 19 ticks, frame 14 stays at lastHit while reloadTimer
   * counts down. The muzzle flash set by FIRE is drawn once over the aim and then cleared.
   */
  static final void drawShootoutScene(Graphics g)
  {
    drawShootoutHud(g);
    g.setColor(0);
    g.fillRect(0, hudHeight, 128, 128 - hudHeight);
    drawSprite(g, spriteId, 0, 0, 0);
    for (int i = 0; i < dianaCount; i++)
    {
      dianas[i].draw(g);
    }
    if ((target.x != -1) && (reloadTimer == 20))
    {
      drawSprite(g, 2, target.x - 8 - (chapter == 5 ? 2 : 0), target.y - 8 - (chapter == 3 ? 5 : 0), 12);
      target.set(-1, -1);
    }
    else if (reloadTimer > 0)
    {
      drawSprite(g, 2, lastHit.x - 8 - (chapter == 5 ? 2 : 0), lastHit.y - 8 - (chapter == 3 ? 5 : 0), 14);
    }
    if (reloadTimer > 0)
    {
      reloadTimer = (byte)(reloadTimer - 1);
    }
    drawSprite(g, 2, crosshair.x - 8, crosshair.y - 8, 15);
    if (cooldown > 0)
    {
      cooldown = 0;
      drawSprite(g, 2, crosshair.x - 8, crosshair.y - 8, 12);
    }
  }

  /**
   * Shootout of three waves. Screen 10 loads the backdrop and target sheets per chapter and spawns
   * each wave, screen 11 counts down, screen 12 aims and updates the targets until none is active
   * or the ammunition is gone, and screen 13 retries the wave, loads the next one, or after the
   * third closes the step.
   */
  static final void updateRaidScreen(Graphics g, boolean drawOnce)
    throws Exception
  {
    switch (screen)
    {
    case 10:
      switch (stage)
      {
      case 5:
        needsRedraw = true;
        break;
      case 6:
        if (chapter == 3)
        {
          spriteId = 16;
          spriteBase = 18;
        }
        else
        {
          spriteId = 17;
          spriteBase = 19;
        }
        ensureImage(spriteId);
        ensureImage(spriteBase);
        levelIndex = 0;
        crosshair = new Point2D();
        target = new Point2D(-1, -1);
        lastHit = new Point2D(-1, -1);
        reloadTimer = 0;
        needsRedraw = true;
        break;
      case 7:
        needsRedraw = true;
        mapDirty = 1;
        break;
      // Later waves spawn more targets at shorter intervals with shorter lifetimes, and have a
      // lower dianaTimer.
      case 8:
        if (chapter == 3)
        {
          switch (levelIndex)
          {
          case 0:
            dianaTimer = 50;
            spawnTargets(6, 9000, 8000);
            break;
          case 1:
            dianaTimer = 40;
            spawnTargets(8, 5000, 6000);
            break;
          case 2:
            dianaTimer = 30;
            spawnTargets(10, 3000, 4000);
            break;
          }
        }
        else
        {
          switch (levelIndex)
          {
          case 0:
            dianaTimer = 50;
            spawnTargets(10, 7000, 8000);
            break;
          case 1:
            dianaTimer = 40;
            spawnTargets(15, 3500, 5000);
            break;
          case 2:
            dianaTimer = 30;
            spawnTargets(20, 3000, 5000);
            break;
          }
        }
        mapDirty = 1;
        needsRedraw = true;
        break;
      case 9:
        mapDirty = 1;
        needsRedraw = true;
        break;
      default:
        if (stage > 8)
        {
          // Only the first wave waits for FIRE on its intro text.
          if (levelIndex == 0)
          {
            switch (pollKey())
            {
            case -6:
            case FIRE:
              clearKeys();
              elapsed = 0;
              mapDirty = 1;
              setScreen((byte) 11);
              return;
            }
            break;
          }
          clearKeys();
          elapsed = 0;
          mapDirty = 1;
          setScreen((byte) 11);
          return;
        }
        break;
      }
      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        if (stage < 9)
        {
          drawLoadingBar(g, 8, 0, true);
          drawButton(g, chapter + ":" + title, 5, 24, 2, -1, false);
          drawIcon(g, 111, 26, chapter - 1);
          return;
        }
        drawShootoutScene(g);
        if (levelIndex == 0)
        {
          drawButton(g, new String(Texts.labelTexts[Texts.MSS_ACTION], "UTF-8"), 59, 0, 2, 1, false);
          if ((messages != null) && (!messages[0].equals("")))
          {
            g.setColor(6489092);
            g.fillRect(0, 28, 128, 128);
            g.setColor(16777215);
            g.drawRect(0, 28, 127, 128);
            drawWrappedText(g, messages[0], 20, 36, 128, 2, 1, false);
            return;
          }
        }
      }
      break;
    case 11:
      switch (stage)
      {
      case 1:
        menuItems = new Vector();
        menuItems.addElement(new String(Texts.labelTexts[Texts.MSS_ASSAULT], "UTF-8"));
        menuItems.addElement(new String(Texts.labelTexts[Texts.MSS_SHOOT], "UTF-8"));
        countdown = 5;
        needsRedraw = true;
        break;
      default:
        if (timerMillis == 0)
        {
          countdown = (byte)(countdown - 1);
          needsRedraw = true;
        }
        if (countdown == 0)
        {
          mapDirty = 1;
          playSound(7, 1);
          setScreen((byte) 12);
          setSingleCommand();
        }
        break;
      }
      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        mapDirty = 1;
        drawShootoutScene(g);
        if ((countdown > 1) && (countdown < 4))
        {
          drawButton(g,
            (String)menuItems.elementAt(0) + " " + (levelIndex + 1),
            64, 36, 0, 1, false);
        }
        if (countdown == 1)
        {
          drawButton(g, (String)menuItems.elementAt(1), 64, 36, 0, 1, false);
          return;
        }
      }
      break;
    case 12:
    {
      if (key == -6)
      {
        needsRedraw = true;
        setMenuCommands();
        setScreen((byte) 15);
        clearKeys();
        return;
      }
      moveCrosshair(key);
      int active = 0;
      for (int i = 0; i < dianaCount; i++)
      {
        // The sum of what each target's update returns is taken as the number still active, and 0
        // ends the wave.
        active += dianas[i].update(frameTime);
      }
      if (active == 0)
      {
        setScreen((byte) 13);
        // Clearing the third wave (levelIndex 2) plays the success tune, and earlier waves play
        // tune 7.
        if (levelIndex > 1)
        {
          playSound(3, 1);
          return;
        }
        playSound(7, 1);
        return;
      }
      if (energy <= 0)
      {
        setScreen((byte) 13);
        playSound(4, 1);
        return;
      }
      drawShootoutScene(g);
      return;
    }
    case 13:
      switch (stage)
      {
      case 1:
        needsRedraw = true;
        break;
      default:
        key = pollKey();
        if ((key != FIRE) && (key != -6)) break;
        playSound(2, 1);
        // Running out of ammunition repeats the same wave: stage 7 leads to stage 8, which spawns
        // it again.
        if (energy <= 0)
        {
          setScreen((byte) 10);
          progress = 6 * (progressMax / 8);
          stage = 7;
          return;
        }
        if (levelIndex > 1)
        {
          advanceChapter(false);
          unloadShootout();
          mode = 0;
          return;
        }
        levelIndex = (byte)(levelIndex + 1);
        setScreen((byte) 10);
        progress = 6 * (progressMax / 8);
        stage = 7;
        break;
      }
      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        mapDirty = 1;
        drawShootoutScene(g);
        drawVignette(g, borderWidth, borderHeight);
        if (energy <= 0)
        {
          drawButton(g, (String)textLines.elementAt(2), 64, 0, 0, 1, false);
          g.setColor(6489092);
          g.fillRect(0, 28, 128, 128);
          g.setColor(16777215);
          g.drawRect(0, 28, 127, 128);
          drawWrappedText(g, new String(Texts.storyTexts[1], "UTF-8"), 20, 36, 128, 2, 1, false);
          return;
        }
        drawButton(g, (String)textLines.elementAt(1), 64, 0, 0, 1, false);
        if (levelIndex > 1)
        {
          g.setColor(6489092);
          g.fillRect(0, 28, 128, 128);
          g.setColor(16777215);
          g.drawRect(0, 28, 127, 128);
          drawWrappedText(g, new String(Texts.storyTexts[0], "UTF-8"), 20, 36, 128, 2, 1, false);
          return;
        }
        g.setColor(0);
        g.fillRect(0, 103, 128, 15);
        drawText(g,
          winCount + " " + new String(Texts.labelTexts[Texts.MSS_OBJECT], "UTF-8") + " " + dianaCount,
          64, 108, 0, 1, false);
        g.setColor(0);
        g.fillRect(0, 77, 128, 30);
        drawSprite(g, 2, 56, 80, selectedSlot);
      }
      break;
    }
  }

  static final void unloadSlider()
  {
    unloadImage(20);
    unloadImage(21);
    unloadImage(22);
  }

  // texts.bin starts with an entry count followed by the entry offsets
  static final void loadTextIndex()
    throws Exception
  {
    InputStream file = "/res/texts.bin".getClass().getResourceAsStream("/res/texts.bin");
    textCount = readInt(file);
    textOffsets = new int[textCount];
    for (int i = 0; i < textCount; i++)
    {
      // Stored offsets count from the end of the header, which takes 4 bytes for the count plus 4
      // per offset. With 3 entries, a stored 10 becomes 10 + 12 + 4 = 26.
      textOffsets[i] = readInt(file) + textCount * 4 + 4;
    }
    file.close();
  }

  /**
   * Reads entry index as UTF-8, from its offset up to the next entry's offset, so index must be
   * below textCount - 1.
   */
  static final String loadText(int index)
    throws Exception
  {
    InputStream file = "/res/texts.bin".getClass().getResourceAsStream("/res/texts.bin");
    file.skip(textOffsets[index]);
    byte[] bytes = new byte[textOffsets[index + 1] - textOffsets[index]];
    file.read(bytes);
    file.close();
    return new String(bytes, "UTF-8");
  }

  // Splits a "#"-separated story entry; the third part is "&"-separated, the fourth ","-separated
  static final String[][] parseStoryText(String s)
  {
    Vector parts = new Vector();
    try
    {
      // Every part must end with '#'. A tail without one makes substring throw, and the tail is
      // dropped. For example, "A#-1#x&y&#1,2,#" gives [A], [], [x, y], [1, 2].
      for (; !s.equals(""); s = s.substring(s.indexOf("#") + 1, s.length()))
      {
        parts.addElement(new String(s.substring(0, s.indexOf("#"))));
      }
    }
    catch (Exception ex)
    {
    }
    String[][] result = null;
    // Only one part or four parts give a result, and any other count returns null. In the
    // four-part form, a second part of -1 gives an empty array and any other number a one-element
    // array. The third part is split at '&' and the fourth at ',', and each needs a trailing
    // separator.
    if (parts.size() == 1)
    {
      result = new String[1][1];
      result[0][0] = new String((String)parts.elementAt(0));
    }
    else if (parts.size() == 4)
    {
      result = new String[4][];
      result[0] = new String[1];
      result[0][0] = new String((String)parts.elementAt(0));
      String second = (String)parts.elementAt(1);
      if (Integer.parseInt(second) == -1)
      {
        result[1] = new String[0];
      }
      else
      {
        result[1] = new String[1];
        result[1][0] = new String(second);
      }
      String lines = (String)parts.elementAt(2);
      Vector lineList = new Vector();
      try
      {
        for (; !lines.equals(""); lines = lines.substring(lines.indexOf("&") + 1, lines.length()))
        {
          lineList.addElement(new String(lines.substring(0, lines.indexOf("&"))));
        }
      }
      catch (Exception ex)
      {
      }
      result[2] = new String[lineList.size()];
      for (int i = 0; i < lineList.size(); i++)
      {
        result[2][i] = new String((String)lineList.elementAt(i));
      }
      String values = (String)parts.elementAt(3);
      Vector valueList = new Vector();
      try
      {
        for (; !values.equals(""); values = values.substring(values.indexOf(",") + 1, values.length()))
        {
          valueList.addElement(new String(values.substring(0, values.indexOf(","))));
        }
      }
      catch (Exception ex)
      {
      }
      result[3] = new String[valueList.size()];
      for (int i = 0; i < valueList.size(); i++)
      {
        result[3][i] = new String((String)valueList.elementAt(i));
      }
    }
    return result;
  }

  /**
   * One loading step per tick. Part 1 loads the images, part 2 parses texts.bin entry
   * storyEntry, and part 3 builds scrollText as "offset%text&" lines, with an offset of 0 added
   * where missing. Part 5 and later free the table and report done. Part 3 needs the four-part
   * form of the entry.
   */
  static final boolean loadSliderStep(int part)
    throws Exception
  {
    switch (part)
    {
    case 1:
      needsRedraw = true;
      ensureImage(20);
      ensureImage(22);
      ensureImage(21);
      break;
    case 2:
      textTable = parseStoryText(loadText(storyEntry));
      System.gc();
      break;
    case 3:
      needsRedraw = true;
      scrollText = null;
      System.gc();
      scrollText = "";
      for (int i = 0; i < textTable[2].length; i++)
      {
        String line = textTable[2][i];
        if (line.indexOf("%") == -1)
        {
          line = "0%" + line;
        }
        scrollText = scrollText + line + "&";
      }
      break;
    case 4:
      needsRedraw = true;
      break;
    default:
      textTable = null;
      System.gc();
      return true;
    }
    return false;
  }

  /**
   * Scrolling story. On screen 10, stages 5 to 9 run loadSliderStep parts 1 to 5, and part 5,
   * which reports done, switches to screen 12. There the up and down keys scroll the text through
   * the window from y 85 to 113, redrawing only what changed. FIRE closes the step once the end
   * has been reached.
   */
  static final void updateSliderScreen(Graphics g, boolean drawOnce)
    throws Exception
  {
    switch (screen)
    {
    case 10:
      switch (stage)
      {
      case 5:
        loadSliderStep(stage - 4);
        break;
      default:
        if (loadSliderStep(stage - 4))
        {
          setScreen((byte) 12);
          Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
          lineHeight = (byte)font.getHeight();
        }
        break;
      }
      if (drawOnce && needsRedraw)
      {
        needsRedraw = false;
        if (stage == 1)
        {
          drawLoadingBar(g, 8, 0, true);
        }
        return;
      }
      break;
    case 12:
      switch (stage)
      {
      case 1:
        clearKeys();
        idleTicks = 0;
        selected = 0;
        // drawText draws only lines between y 80 and 118.
        textTop = 85;
        sliderAtEnd = false;
        // Lines per press fit the 28 px window. A 13 px font gives 28 / 14 = 2 lines, or 28 px per
        // press.
        scrollStep = (byte)(28 / (lineHeight + 1));
        redrawSlider = true;
        redrawText = true;
        redrawTrack = true;
        break;
      default:
      {
        // idleTicks counts ticks since the last queued press. After 8 ticks (about 640 ms), a
        // scroll key that is still held acts as a new press on each tick while no scroll is
        // pending.
        idleTicks = (byte)(idleTicks + 1);
        int pressed;
        if ((pressed = pollKey()) != -10000)
        {
          idleTicks = 0;
        }
        // A held scroll key repeats after a short delay
        if ((idleTicks > 8) && (scrollVelocity == 0) && ((key == KEY_NUM2) || (key == UP) || (key == KEY_NUM8) || (key == DOWN)))
        {
          pressed = key;
        }
        switch (pressed)
        {
        case -6:
        case FIRE:
        case KEY_NUM5:
          // FIRE only acts after the end of the text has been reached.
          if (sliderAtEnd)
          {
            playSound(2, 1);
            advanceChapter(false);
            unloadSlider();
            mode = 0;
          }
          return;
        case UP:
        case KEY_NUM2:
          playSound(1, 1);
          scrollVelocity = scrollStep;
          pendingDelta = 0;
          break;
        case DOWN:
        case KEY_NUM8:
          playSound(1, 1);
          scrollVelocity = (byte) -scrollStep;
          pendingDelta = 0;
          break;
        }
        // The whole scroll is applied in this tick: textTop moves by lines * (lineHeight + 1), and
        // the velocity drops to 0. Going down stops at 113 - sliderRange and marks the end, and
        // going up stops at 85.
        if (scrollVelocity != 0)
        {
          int abs = Math.abs(scrollVelocity);
          if (scrollVelocity < 0)
          {
            scrollVelocity += abs;
            textTop -= abs * (lineHeight + 1);
            if (textTop < 113 - sliderRange)
            {
              textTop = (short)(113 - sliderRange);
              sliderAtEnd = true;
            }
          }
          else
          {
            scrollVelocity -= abs;
            textTop += abs * (lineHeight + 1);
            if (textTop > 85)
            {
              textTop = 85;
            }
          }
          redrawSlider = true;
          redrawText = true;
          break;
        }
        // Without a scroll, a line cut by the window top is lifted clear by the overhang that
        // drawText recorded.
        if (pendingDelta > 0)
        {
          textTop -= pendingDelta;
          pendingDelta = 0;
          redrawSlider = true;
          redrawText = true;
        }
        break;
      }
      }
      // Each "offset%text&" line is wrapped in the system font, 100 px wide from x 8, and starts
      // offset px below the end of the previous line.
      if (redrawText)
      {
        drawBackground(g);
        redrawSlider = true;
        short lineY = textTop;
        String s = new String(scrollText);
        int pointOfCut;
        for (; (pointOfCut = s.indexOf("&")) != -1; s = s.substring(pointOfCut + 1, s.length()))
        {
          int y = lineY + Integer.parseInt(s.substring(0, s.indexOf("%")));
          lineY = drawWrappedText(g, s.substring(s.indexOf("%") + 1, pointOfCut), 8, y, 100, 2, -1, true);
        }
        if (stage == 1)
        {
          // Measured only on the first draw, when textTop is still 85, this gives the full height
          // of the text.
          sliderRange = (short)(lineY - 85);
        }
      }
      if (redrawSlider)
      {
        redrawTrack = true;
        drawSprite(g, 21, 0, 0, -1);
      }
      if (redrawTrack)
      {
        redrawTrack = false;
        int offset;
        // The thumb moves 0 to 15 px along the track. At the top, textTop is 85 and the offset is
        // 0. At the lowest position, textTop is 113 - sliderRange, which gives -15 * (28 -
        // sliderRange) / (sliderRange - 28) = 15. sliderRange must not be 28.
        if ((offset = -(15 * (textTop - 85) / (sliderRange - 28))) > 15)
        {
          offset = 15;
        }
        // For sliderRange 100, textTop 49, halfway down, puts the thumb 7 px down: -(15 * -36 /
        // 72) = 7.
        drawSprite(g, 20, 118, 86 + offset, 0);
        // At the end, image 22 is centred at the bottom, with a frame of sheet 20 to its left.
        if (sliderAtEnd)
        {
          int left = 64 - (images[22].getWidth() >> 1);
          drawSprite(g, 22, left, 117, -1);
          drawSprite(g, 20, left - 11 - 3, 116, 0);
        }
      }
      redrawText = false;
      redrawSlider = false;
      break;
    }
  }

  /**
   * Replaces the soft keys with two commands, OK and BACK. Priority 1 lists OK first.
   */
  static final void setMenuCommands()
    throws Exception
  {
    if (midlet.okCommand != null)
    {
      midlet.removeCommand(midlet.okCommand);
    }
    if (midlet.backCommand != null)
    {
      midlet.removeCommand(midlet.backCommand);
    }
    try
    {
      if (midlet.okCommand != null)
      {
        midlet.okCommand = null;
      }
      if (midlet.backCommand != null)
      {
        midlet.backCommand = null;
      }
      System.gc();
    }
    catch (Exception ex)
    {
    }
    midlet.okCommand = new Command(new String(Texts.commandTexts[0], "UTF-8"), Command.OK, 1);
    midlet.backCommand = new Command(new String(Texts.commandTexts[1], "UTF-8"), Command.BACK, 2);
    midlet.addCommand(midlet.okCommand);
    midlet.addCommand(midlet.backCommand);
  }

  /**
   * Replaces the soft keys with one OK command taken from commandTexts[2]. It is set when play
   * starts or resumes, while the menus use setMenuCommands.
   */
  static final void setSingleCommand()
    throws Exception
  {
    if (midlet.okCommand != null)
    {
      midlet.removeCommand(midlet.okCommand);
    }
    if (midlet.backCommand != null)
    {
      midlet.removeCommand(midlet.backCommand);
    }
    try
    {
      if (midlet.okCommand != null)
      {
        midlet.okCommand = null;
      }
      if (midlet.backCommand != null)
      {
        midlet.backCommand = null;
      }
      System.gc();
    }
    catch (Exception ex)
    {
    }
    midlet.okCommand = new Command(new String(Texts.commandTexts[2], "UTF-8"), Command.OK, 1);
    midlet.addCommand(midlet.okCommand);
  }
}
