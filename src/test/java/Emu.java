import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Assert;

import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator (headless, in this JVM, so the test sees the game's
 * statics) with the app properties of the jar's manifest, and plays it. Surefire gives each test class
 * a JVM of its own.
 */
final class Emu {
	// sprites of scene 1, in the order its controller spawns them
	static final int PLAYER = 1, FIRST_COIN = 2, HUD = 7;
	// key codes of MicroEmulator's default device
	static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5;

	/**
	 * The jad holds only MIDlet-Version, from the system property game.version; extra emulator
	 * options go ahead of the four fixed ones.
	 */
	static void launch(String... extra) throws Exception {
		File jad = File.createTempFile("c4m", ".jad");
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-Version: " + System.getProperty("game.version") + "\n");
		w.close();
		final String[] args = new String[extra.length + 4];
		System.arraycopy(extra, 0, args, 0, extra.length);
		String[] rest = { "--usesystemclassloader", "CGame", "--propertiesjad", jad.getPath() };
		System.arraycopy(rest, 0, args, extra.length, 4);
		// Runs on a thread of its own, so launch returns while the emulator keeps running.
		new Thread() {
			public void run() {
				Headless.main(args);
			}
		}.start();
	}

	/** Starts the game and waits until scene 1 runs with all its sprites. */
	static void start(String... extra) throws Exception {
		launch(extra);
		long end = System.currentTimeMillis() + 20000;
		// Eight sprites are the controller, the player, five coins and the HUD; a tick above 3
		// gives the scene a few runs to settle.
		while (!(ScriptedSprite.spriteCount == 8 && !Engine.loadingScene && GameScreen.tick > 3)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("scene 1 did not start");
			Thread.sleep(10);
		}
		frames(3);
	}

	/** Waits for n runs of the sprites. */
	static void frames(int n) throws InterruptedException {
		int until = GameScreen.tick + n;
		// Gives up quietly after 200 ms a run plus 2 s, so 3 frames wait at most 2.6 s; callers
		// check the outcome themselves.
		long end = System.currentTimeMillis() + 200L * n + 2000;
		while (GameScreen.tick < until && System.currentTimeMillis() < end) Thread.sleep(5);
	}

	static void hold(int key, int frames) throws InterruptedException {
		CGame.canvas.keyPressed(key);
		frames(frames);
		CGame.canvas.keyReleased(key);
		// Two more runs let the scripts see the release before the next key.
		frames(2);
	}

	static void press(int key) throws InterruptedException {
		hold(key, 2);
	}

	/** The canvas buffer: what the game drew last. */
	static int[] screen() throws Exception {
		Image image = (Image) get(GameCanvas.class, CGame.canvas, "offscreenBuffer");
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	static int pixel(int[] screen, int x, int y) {
		// Row-major index by canvas width; the mask drops alpha.
		return screen[y * CGame.canvas.getWidth() + x] & 0xFFFFFF;
	}

	/**
	 * Each of the three colour channels may differ by up to 8.
	 */
	static boolean near(int rgb, int expected) {
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((rgb >> shift & 255) - (expected >> shift & 255)) > 8) return false;
		return true;
	}

	/**
	 * Counts over x0..x1-1 and y0..y1-1.
	 */
	static int count(int[] screen, int x0, int y0, int x1, int y1, int expected) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (near(pixel(screen, x, y), expected)) n++;
		return n;
	}

	static Object get(Class<?> type, Object target, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	static int field(Object target, String name) throws Exception {
		// A Class target reads a static field; going through Number accepts any numeric field
		// type.
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		return ((Number) get(type, target instanceof Class ? null : target, name)).intValue();
	}

	static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		Method m = type.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(target instanceof Class ? null : target, args);
	}

	static ScriptedSprite sprite(int index) {
		return ScriptedSprite.sprites[index];
	}

	/** A shared script register (slots 0-59). */
	static int register(int slot) throws Exception {
		return ((int[]) get(ScriptedSprite.class, null, "registers"))[slot];
	}

	/** Audio's player: the last sound played. */
	static Player player() throws Exception {
		return (Player) get(Audio.class, null, "player");
	}

	/** Waits until the game has ended and the MIDlet is destroyed. */
	static void awaitEnd() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!(Boolean) get(MIDlet.class, CGame.instance, "destroyed") && System.currentTimeMillis() < end)
			Thread.sleep(10);
		Assert.assertFalse(CGame.running);
		Assert.assertTrue((Boolean) get(MIDlet.class, CGame.instance, "destroyed"));
	}

	/** Stops the sprites and the drawing, so the test alone uses the engine. */
	static void freeze() throws InterruptedException {
		GameScreen.requestRedraw = false;
		Engine.drawEnabled = false;
		// The pause lets a run or draw already under way end before the test drives the engine.
		Thread.sleep(300);
	}
}
