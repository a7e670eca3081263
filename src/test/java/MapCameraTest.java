import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 3: the tile map, its alternate sheet and cover layer drawn through the tile cache; the camera. */
public class MapCameraTest {
	static final int BRICK = 0x803020, MORTAR = 0x808080, PINK = 0xE04080;

	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
	}

	static boolean wall(int[] screen, int x, int y) {
		int rgb = Emu.pixel(screen, x, y);
		return Emu.near(rgb, BRICK) || Emu.near(rgb, MORTAR) || Emu.near(rgb, 0xB05040);
	}

	@Test
	public void cameraFollowsThePlayerAndTheCacheRedrawsTheScrolledMap() throws Exception {
		// placed on tile (3,4): clamped at the map's top-left edge
		assertEquals(0, Engine.scrollX);
		assertEquals(0, Engine.scrollY);
		int[] screen = Emu.screen();
		assertTrue(wall(screen, 4, 100));            // the left border
		// flowers of the alternate sheet in the tile sheet's palette, grass of the cover layer
		assertTrue(Emu.count(screen, 0, 16, 176, 206, PINK) > 0);
		assertTrue(Emu.count(screen, 0, 16, 176, 206, 0x40A040) > 0);

		Emu.hold(Emu.RIGHT, 50);
		Emu.frames(30);
		int scroll = Engine.scrollX;
		ScriptedSprite player = Emu.sprite(Emu.PLAYER);
		// The camera keeps the player's anchor at half the 176-pixel screen, 88, within a pixel.
		assertTrue(Math.abs(Emu.field(player, "worldX") - 88 - scroll) <= 1);
		// Positions carry 7 fraction bits, so 128 units make a pixel: an offset of 1280 gives
		// scroll 10.
		assertEquals((Engine.posX - Engine.originX) >> 7, scroll);
		// the wall row y=10 has its gap at x=8: both in the scrolled picture
		screen = Emu.screen();
		// 8 * 16 - 8 = 120 is the middle of tile 7 and 136 the middle of tile 8, at y = 168 on row
		// 10.
		assertTrue(wall(screen, 8 * 16 - 8 - scroll, 10 * 16 + 8));
		assertFalse(wall(screen, 8 * 16 + 8 - scroll, 10 * 16 + 8));
		assertFalse(wall(screen, 4, 100));
	}

	@Test
	public void wallsFromTheTileAttributesStopThePlayer() throws Exception {
		ScriptedSprite player = Emu.sprite(Emu.PLAYER);
		Emu.hold(Emu.UP, 40);
		int y = Emu.field(player, "worldY");
		// Five more frames of UP leave worldY unchanged, so the wall holds the player.
		Emu.hold(Emu.UP, 5);
		assertEquals(y, Emu.field(player, "worldY"));
		// worldY is the anchor, 7 pixels below the top, and border row 0 covers y 0 to 15.
		assertTrue(y - 7 >= 16);                      // its top stays below the border row
		assertEquals(1, Emu.field(player, "tileY"));
	}
}
