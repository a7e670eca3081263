/*
 * Drives the game by key presses: a load with nothing saved, a save after taking a coin, then a
 * move and a load that must restore the saved score and tile, read back from register 0 and the
 * player sprite. Record 1 of store C4M0 is checked in between.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 6: the scene saves score and place into the save slots and record store C4M0, and loads them. */
public class SaveLoadTest {
	/**
	 * Status values expected in register 1 after each key press.
	 */
	static final int SAVED = 4 + 2, LOADED = 6 + 2, NOTHING_SAVED = 7 + 2;

	@Test
	public void savedScoreAndPlaceComeBack() throws Exception {
		Emu.start();
		Emu.press('2');                               // nothing saved yet
		assertEquals(NOTHING_SAVED, Emu.register(1));
		assertEquals(0, Emu.register(0));

		Emu.hold(Emu.RIGHT, 25);                       // takes the first coin
		ScriptedSprite player = Emu.sprite(Emu.PLAYER);
		int tileX = Emu.field(player, "tileX"), tileY = Emu.field(player, "tileY");
		Emu.press('1');
		assertEquals(SAVED, Emu.register(1));
		RecordStore store = RecordStore.openRecordStore("C4M0", false);
		byte[] slots = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(256, slots.length);
		// Score 10, tileX and tileY each followed by a zero byte.
		assertArrayEquals(new byte[] { 10, 0, (byte) tileX, 0, (byte) tileY, 0 }, java.util.Arrays.copyOf(slots, 6));

		// Moves away so the load has a changed tile to restore.
		Emu.hold(Emu.DOWN, 20);
		Emu.hold(Emu.RIGHT, 10);
		assertNotEquals(tileY, Emu.field(player, "tileY"));
		Emu.press('2');
		assertEquals(LOADED, Emu.register(1));
		assertEquals(10, Emu.register(0));
		assertEquals(tileX, Emu.field(player, "tileX"));
		assertEquals(tileY, Emu.field(player, "tileY"));
	}
}
