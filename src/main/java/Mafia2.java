/*
 * A MIDlet that builds a cGame, switches it to full-screen, makes it the current display and runs
 * it on its own thread.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Mafia2 extends MIDlet implements CommandListener {
	private cGame 	game;
	Command			okCommand, backCommand;
			
	public final void destroyApp(boolean flag){ 
		try{
			// Clears the display before notifyDestroyed; any exception during teardown is
			// swallowed.
			Display.getDisplay(this).setCurrent(null);
			notifyDestroyed();
		} catch (Exception e){
		}
	} //destroyApp

    protected final void pauseApp(){
		notifyPaused();
	} //pauseApp
    
    protected final void startApp(){
		game = new cGame(this);
		game.setFullScreenMode(true);

		Display.getDisplay(this).setCurrent(game);
		try{
			(new Thread(game)).start();
		}
		catch (Error err){
			// If the game thread cannot be started, the app shuts itself down rather than leaving
			// a canvas that never runs.
			destroyApp(false);
			notifyDestroyed();
		}
	}//startApp

	public final void commandAction(Command command, Displayable displayable){}

	// The soft-key commands live on the game canvas.
	final void addCommand(Command command){
		game.addCommand(command);
	}

	final void removeCommand(Command command){
		game.removeCommand(command);
	}
}
