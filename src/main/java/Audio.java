/*
 * Plays numbered sounds through MMAPI with one static player shared by every instance. play closes
 * any open player, opens /n.wav or /n.mid by the device option, then creates, realizes, loops and
 * starts a new player. Bit 0 of state marks an open player; close clears it, release also zeroes
 * the rest, and update stops playback while CGame.soundOn is false.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's numbered sounds (/[n].mid or /[n].wav, as the device's
 * id.ent record says) through MMAPI, one player at a time.
 */
public final class Audio {

	private static Player player;
	private static int state = 0; // bit 0: a player is open
	private static int deviceOption = 0; // 0 MIDI, 1 WAV
	private static int loopCount = 1;

	public static int getState() {
		return state;
	}

	public static void setDeviceOption(int option) {
		deviceOption = option;
	}

	/**
	 * The count is kept for the next play and is also applied at once to a player that is already
	 * open.
	 */
	public static void setLoopCount(int count) {
		loopCount = count;
		try {
			if (player != null) {
				player.setLoopCount(count);
			}
		} catch (Exception ignored) { }
	}

	public void play(int n) {
		close();
		InputStream in = null;
		try {
			in = Engine.openStream("/" + n + (deviceOption == 1 ? ".wav" : ".mid"));
			if (in == null) {
				return;
			}
			player = Manager.createPlayer(in, deviceOption == 1 ? "audio/x-wav" : "audio/midi");
			state |= 1;
			player.addPlayerListener(CGame.canvas);
			player.realize();
			player.setLoopCount(loopCount);
			player.start();
		} catch (Exception ignored) {
			close();
			try {
				in.close();
			} catch (Exception alsoIgnored) { }
		}
	}

	public void stop() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception ignored) { }
	}

	public void close() {
		if (player != null) {
			player.close();
			player = null;
		}
		state &= ~1;
	}

	public void release() {
		stop();
		close();
		state = 0;
	}

	public void update() {
		if (!CGame.soundOn) {
			stop();
		}
	}
}
