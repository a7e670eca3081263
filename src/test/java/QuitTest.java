import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: a script quits the game; the sound is released. */
public class QuitTest {

	@Test
	public void quitEndsTheGameAndReleasesTheSound() throws Exception {
		Emu.start();
		// Bit 0 of the audio state is set at start; quitting brings the whole state to 0.
		assertEquals(1, Audio.getState() & 1);
		Emu.press('0');
		Emu.awaitEnd();
		assertEquals(0, Audio.getState());
		assertNull(Emu.player());
	}
}
