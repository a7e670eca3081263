import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: a script reads an app property into a text, then opens the URL held in a text: the game ends. */
public class LinkTest {

	@Test
	public void versionFromTheAppPropertiesThenTheLinkEndsTheGame() throws Exception {
		Emu.start();
		Emu.press('5');
		// Key '5' puts the version text into text 12; text 10 holds the URL that key '6' opens.
		assertEquals("Version " + System.getProperty("game.version"), Engine.getString(12));
		assertEquals("http://localhost/", Engine.getString(10));
		Emu.press('6');
		Emu.awaitEnd();
	}
}
