/*
 * MIDlet entry point. The constructor builds the single GameScreen and records itself in instance.
 * startApp shows that canvas and starts its game thread, and pauseApp forwards to
 * GameScreen.onPause. quit releases the Audio manager when one is active, then ends the MIDlet.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CGame extends MIDlet {

	public static GameScreen canvas;
	public static CGame instance;
	private static Display display;
	public static boolean soundOn = true;
	public static Audio manager;
	public static boolean running = true; // controls the mainLoop

	public static InputStream openResource(String resource) {
		return instance.getClass().getResourceAsStream(resource);
	}

	public CGame() {
		System.out.println("");	
		instance = this;
		canvas = new GameScreen();
	}

	public static void ensureManager() {
		if (manager == null) {
			manager = new Audio();
		}
	}

	public static void quit() {
		// Releases only when a manager exists and bit 0 of the Audio state is set; otherwise the
		// MIDlet ends without a release call.
		if (manager != null && (Audio.getState() & 1) != 0) {
			manager.release();
		}
		// end MIDlet
		instance.notifyDestroyed();
	}

	public void startApp() {
		display = Display.getDisplay(this);
		display.setCurrent(canvas);
		canvas.startThread();
	}

	public void pauseApp() {
                GameScreen.onPause();
	}

	protected void destroyApp(boolean conditional) {
		// unused
	}
}
