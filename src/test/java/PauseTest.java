import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: hiding the canvas pauses: keys cleared, menu actions raised, sound muted and back on resume. */
public class PauseTest {
	/**
	 * Register 1 values are a status code plus 2, as in SaveLoadTest.
	 */
	static final int EMPTY = 1 + 2, PAUSED = 8 + 2;

	@Test
	public void hidingTheCanvasPausesUntilItIsShownAndAKeyIsPressed() throws Exception {
		Emu.start();
		CGame.canvas.keyPressed(Emu.RIGHT);
		Emu.frames(2);
		Emu.call(CGame.canvas, "hideNotify", new Class[0]);
		// RIGHT is still down, yet hiding the canvas has cleared its key state.
		assertEquals(0, GameScreen.keyState[1]);
		assertFalse(CGame.soundOn);
		assertNotEquals(javax.microedition.media.Player.STARTED, Emu.player().getState());

		// the canvas is still shown: the game loop resumes it a second later
		long end = System.currentTimeMillis() + 5000;
		while (!CGame.soundOn && System.currentTimeMillis() < end) Thread.sleep(10);
		assertTrue(CGame.soundOn);
		assertNull(CGame.manager);                    // the paused player released
		Emu.frames(2);
		assertEquals(PAUSED, Emu.register(1));
		// Register 3 stays 1 while paused and returns to 0 once a key resumes the game.
		assertEquals(1, Emu.register(3));
		Emu.frames(5);
		assertEquals(PAUSED, Emu.register(1));        // until a key is pressed
		// RIGHT is released first so that LEFT arrives as a fresh key press.
		CGame.canvas.keyReleased(Emu.RIGHT);
		Emu.press(Emu.LEFT);
		assertEquals(EMPTY, Emu.register(1));
		assertEquals(0, Emu.register(3));
	}
}
