import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 1: the MIDlet starts, identifies the device, loads key map 0 and runs the boot script, which
 * shows the loading screen while scene 1 loads. */
public class StartTest {

	@Test
	public void bootScriptShowsTheLoadingScreenWhileTheSceneLoads() throws Exception {
		Emu.launch();
		boolean background = false, bar = false, sprite = false;
		long end = System.currentTimeMillis() + 20000;
		// The loop waits until eight sprites exist or 20 seconds pass, sampling only while the
		// loading screen is up.
		while (ScriptedSprite.spriteCount != 8 && System.currentTimeMillis() < end) {
			if (Engine.loadingScene && Engine.loadingSprite != null) {
				int[] screen = Emu.screen();
				background |= Emu.near(Emu.pixel(screen, 2, 2), 0x001830);
				bar |= Emu.near(Emu.pixel(screen, 9, 202), 0xFFFFFF);
				sprite |= Emu.count(screen, 80, 102, 96, 118, 0xFFFFFF) > 0;
			}
			// A 1 ms sleep samples often enough to catch the short loading screen.
			Thread.sleep(1);
		}
		assertTrue("loading background", background);
		assertTrue("progress bar", bar);
		assertTrue("loading sprite", sprite);
		Emu.frames(3);

		// id.ent record 0 matched the device: its key codes; k.map map 0 through them
		int[] codes = (int[]) Emu.get(GameScreen.class, null, "keyCodes");
		assertArrayEquals(new int[] { -3, -4, -1, -2, -5, -6, -7, 42, 35, 48 }, Arrays.copyOf(codes, 10));
		short[] keyMap = (short[]) Emu.get(GameScreen.class, null, "keyMap");
		// Map entries are device key codes: entry 0 is the code the canvas reports for LEFT.
		assertEquals(CGame.canvas.getKeyCode(Canvas.LEFT), keyMap[0]);
		assertEquals('1', keyMap[3 * 5]);
		// scene 1: its bank with two fonts, its map, its sprites
		assertEquals(2, Engine.fonts.length);
		assertNotNull(Engine.fonts[1]);                    // the fixed-width font too
		assertEquals(24, Engine.mapW);
		assertNull(Engine.loadingSprite);
		// A missing resource gives null, not an exception.
		assertNull(Engine.loadImage("/none.png", null));   // a missing resource is no image
	}
}
