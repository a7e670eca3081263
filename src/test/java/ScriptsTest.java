import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2: sprites run their bytecode each frame and draw through the draw-command buffer. */
public class ScriptsTest {

	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
	}

	@Test
	public void sceneSpawnsDrawsWalksAndCollectsACoin() throws Exception {
		// the controller spawned the player, five coins from its table and the HUD above all
		ScriptedSprite coin = Emu.sprite(Emu.FIRST_COIN);
		// The coin is centred in tile (6,4): 6 * 16 + 8 = 104 and 4 * 16 + 8 = 72.
		assertEquals(6 * 16 + 8, Emu.field(coin, "worldX"));
		assertEquals(4 * 16 + 8, Emu.field(coin, "worldY"));
		// The HUD is last in the active list, so it is drawn over every other sprite.
		assertEquals(Emu.HUD, ScriptedSprite.activeIndices[ScriptedSprite.activeCount - 1]);
		// the player is drawn where it stands: its blue body below its anchor
		ScriptedSprite player = Emu.sprite(Emu.PLAYER);
		int x = Emu.field(player, "worldX") - Engine.scrollX, y = Emu.field(player, "worldY") - Engine.scrollY;
		assertTrue(Emu.near(Emu.pixel(Emu.screen(), x, y + 1), 0x2040E0));

		// walking right animates it and takes the coin on the path: score 10, the coin removed
		CGame.canvas.keyPressed(Emu.RIGHT);
		boolean animated = false;
		// The walk stops as soon as the score changes, after at most 40 frames.
		for (int i = 0; i < 40 && Emu.register(0) == 0; i++) {
			Emu.frames(1);
			animated |= Emu.field(player, "frameIndex") != 0;
		}
		CGame.canvas.keyReleased(Emu.RIGHT);
		assertTrue(animated);
		assertEquals(10, Emu.register(0));
		// The coin is only removed a frame or two after the score changes.
		Emu.frames(2);
		assertNull(Emu.sprite(Emu.FIRST_COIN));
	}
}
