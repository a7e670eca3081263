import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 7: scripts play numbered sounds through Audio, set looping, switch sound off and on. */
public class SoundTest {

	static int loops(Player p) throws Exception {
		// A loop count of 1 plays once; -1 loops without end.
		return Emu.field(p, "iLoopCount");
	}

	@Test
	public void playOpsReachStartedPlayersLoopedOrOnceUntilSoundIsOff() throws Exception {
		Emu.start();
		Player jingle = Emu.player();                     // the scene's start sound
		assertEquals(Player.STARTED, jingle.getState());
		assertEquals(1, Audio.getState() & 1);

		Emu.hold(Emu.RIGHT, 25);                      // a coin: sound 1, once
		Player coin = Emu.player();
		assertNotSame(jingle, coin);
		// A new sound closes the previous player, so only one is open at a time.
		assertEquals(Player.CLOSED, jingle.getState());
		assertEquals(Player.STARTED, coin.getState());
		assertEquals(1, loops(coin));

		Emu.press('3');                               // the tune, looped
		Player tune = Emu.player();
		assertNotSame(coin, tune);
		assertEquals(-1, loops(tune));

		Emu.press('4');                               // sound off: stopped, no new players
		assertFalse(CGame.soundOn);
		assertNotEquals(Player.STARTED, tune.getState());
		Emu.press('3');
		// While sound is off, a play op makes no new player, so the stopped tune is still current.
		assertSame(tune, Emu.player());
		Emu.press('4');
		assertTrue(CGame.soundOn);
		Emu.press('3');
		assertEquals(Player.STARTED, Emu.player().getState());
		// An unknown sound number leaves no player and does not stop the game.
		CGame.manager.play(99);                       // none such: skipped, the game goes on
		assertNull(Emu.player());
		assertTrue(CGame.running);
	}
}
