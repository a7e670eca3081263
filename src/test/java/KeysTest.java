import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: key presses go through key map 0 to action slots that the scripts read. */
public class KeysTest {

	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
	}

	@Test
	public void arrowsAndDigitsReachTheirActions() throws Exception {
		// Sprite 1 is the player, the second sprite scene 1 spawns.
		ScriptedSprite player = Emu.sprite(Emu.PLAYER);
		int x = Emu.field(player, "worldX");
		CGame.canvas.keyPressed(Emu.RIGHT);           // k.map code 2: the identified RIGHT
		assertEquals(1, GameScreen.keyState[1]);
		assertEquals(1, GameScreen.keyState[30]);     // any key
		Emu.frames(5);
		assertTrue(Emu.field(player, "worldX") > x);  // held: the player walks
		CGame.canvas.keyReleased(Emu.RIGHT);
		assertEquals(0, GameScreen.keyState[1]);
		assertEquals(1, GameScreen.keyReleaseLatch[1]);

		CGame.canvas.keyPressed('5');                 // a raw code: action 9, the version
		assertEquals(1, GameScreen.keyPressLatch[9]);
		Emu.frames(2);
		CGame.canvas.keyReleased('5');
		assertEquals(0, GameScreen.keyPressLatch[9]);       // the HUD took the press
		assertEquals(12 + 2, Emu.register(1));
	}

	@Test
	public void spaceBlockedInputAndMissingKeyMaps() throws Exception {
		CGame.canvas.keyPressed(' ');
		// Space lands in state 33, past the 27 mapped actions.
		assertEquals(1, GameScreen.keyState[33]);
		CGame.canvas.keyReleased(' ');
		// While inputBlockedUntil lies ahead, presses are dropped.
		GameScreen.inputBlockedUntil = System.currentTimeMillis() + 5000;
		CGame.canvas.keyPressed(Emu.LEFT);
		assertEquals(0, GameScreen.keyState[0]);
		GameScreen.inputBlockedUntil = 0;
		// The game's k.map holds only map 0; loading it again restores the arrows.
		assertFalse(GameScreen.loadKeyMap(3));
		assertTrue(GameScreen.loadKeyMap(0));
		CGame.canvas.keyPressed(Emu.LEFT);
		assertEquals(1, GameScreen.keyState[0]);
		CGame.canvas.keyReleased(Emu.LEFT);
	}

	@Test
	public void aMapNamingAnIdentifiedKeyPastTheTenthLoadsWhole() throws Exception {
		// a k.map ahead of the game's on the class path: map 1, action 0 on identified key 11, action 1 on '7'
		File kmap = new File(new File(Emu.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "k.map");
		// 1 + 27 × 3 bytes: byte 1 is action 0's first key and byte 4 action 1's.
		byte[] map = new byte[82];
		map[0] = 1;
		map[1] = 11;
		map[4] = '7';
		FileOutputStream out = new FileOutputStream(kmap);
		out.write(map);
		out.close();
		try {
			assertTrue(GameScreen.loadKeyMap(1));
		} finally {
			// Removed at once, so later loads find the game's own k.map.
			kmap.delete();
		}
		CGame.canvas.keyPressed('7');
		assertEquals(1, GameScreen.keyState[1]);
		CGame.canvas.keyReleased('7');
		// Back to map 0 for the other tests in this class.
		assertTrue(GameScreen.loadKeyMap(0));
	}
}
