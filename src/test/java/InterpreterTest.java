/*
 * Starts the emulator once for the class and freezes the game's own sprites and drawing, so each
 * test can install its own bytecode, assembled with GameData.Asm, as Engine.script and step the
 * sprites itself on the test thread. Results are read back from the shared registers and the
 * sprite locals through reflection.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the script interpreter, run on small scripts while the game's own sprites are stopped. */
public class InterpreterTest {

	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
		Emu.freeze();
	}

	/**
	 * The script goes in before resetSprites so that sprite 0 runs from the first byte of the new
	 * code; each pass of the loop is one updateAll, one frame for the sprites.
	 */
	static void run(GameData.Asm script, int frames) {
		Engine.script = script.bytes();
		Engine.resetSprites();
		for (int i = 0; i < frames; i++) ScriptedSprite.updateAll();
	}

	static int local(int sprite, int n) throws Exception {
		return ((int[]) Emu.get(ScriptedSprite.class, Emu.sprite(sprite), "localVars"))[n];
	}

	@Test
	public void slotsAreSharedOwnOrTheCollidedSprites() throws Exception {
		GameData.Asm a = new GameData.Asm();
		a.set(5, 7).set(60, 3).set(121, 4);         // shared, own local 0, shared 57
		a.b(53).at("b").set(128, 9);                 // the spawned sprite's local 0
		a.l("idle").b(17).jump("idle");
		// On its first frame, sprite 1 copies its own local 0 into register 6, the value its
		// spawner wrote through slot 128.
		a.l("b").copy(6, 60).l("bidle").b(17).jump("bidle");
		run(a, 1);
		assertEquals(7, Emu.register(5));
		assertEquals(3, local(0, 0));
		assertEquals(4, Emu.register(57));
		assertEquals(9, local(1, 0));
		assertEquals(9, Emu.register(6));
	}

	@Test
	public void aCallIntoAnotherSpriteReturnsToTheCaller() throws Exception {
		GameData.Asm a = new GameData.Asm();
		a.set(5, 0).set(6, 0).b(53).at("b");
		a.x(85).b(1).at("sub");                      // run "sub" in sprite 1
		// Register 5 becomes 1 only if control comes back here after sub ends with opcode 15.
		a.b(11, 5);                                  // back here in the same frame
		a.l("idle").b(17).jump("idle");
		a.l("sub").set(6, 42).b(15);
		a.l("b").b(11, 7).l("bidle").b(17).jump("bidle");
		run(a, 1);
		assertEquals(42, Emu.register(6));
		assertEquals(1, Emu.register(5));
		assertEquals(1, Emu.register(7));            // sprite 1 then ran its own code
	}

	@Test
	public void spritesAreSortedByDepthAndCulledByTheCamera() throws Exception {
		GameData.Asm a = new GameData.Asm();
		a.set(10, 0).set(11, 0).b(49, 5).at("near").b(49, 1).at("far").b(49, 3).at("near2");
		a.l("idle").b(17).jump("idle");
		a.l("near").b(35).s16(3 * 64).s16(3 * 64).l("n").b(11, 10).b(25, 4).b(17).jump("n");
		a.l("near2").b(35).s16(4 * 64).s16(3 * 64).l("n2").b(25, 4).b(17).jump("n2");
		a.l("far").b(35).s16(20 * 64).s16(26 * 64).l("f").b(11, 11).b(25, 4).b(17).jump("f");
		// Near and near2 stand at tiles (3, 3) and (4, 3), while far stands at tile (20, 26), well
		// away from this camera position.
		Engine.posX = 88 << 7;
		Engine.posY = 110 << 7;
		run(a, 5);
		short[] order = ScriptedSprite.activeIndices;
		// After the controller, activeIndices lists the spawned sprites by depth 1, 3 and 5: far,
		// near2, near.
		assertArrayEquals(new short[] { 0, 2, 3, 1 }, new short[] { order[0], order[1], order[2], order[3] });
		// Near increments slot 10 in every one of the five frames, while far increments slot 11
		// only once.
		assertEquals(5, Emu.register(10));
		assertEquals(1, Emu.register(11));
	}

	@Test
	public void anAreaTestMeasuresItsHeightInTileHeights() throws Exception {
		GameData.Asm a = new GameData.Asm();
		a.set(20, 0).b(35).s16(3 * 64).s16(3 * 64).b(53).at("b").b(17);
		a.x(156).b(0, 0, 32, 32).ifEq(1, "hit");   // x1 x2 y1 y2 in 1/64 tiles: half a tile down
		a.l("idle").b(17).jump("idle");
		a.l("hit").set(20, 1).jump("idle");
		a.l("b").b(35).s16(3 * 64).s16(3 * 64).x(154).b(0, 32, 0, 32).l("bidle").b(17).jump("bidle");
		int tileH = Engine.tileH;
		Engine.tileH = 4;                              // tiles 16 wide, 4 high
		try {
			run(a, 2);
		} finally {
			// Restored in finally so that later tests see the real tile height.
			Engine.tileH = tileH;
		}
		assertEquals(1, Emu.register(20));
	}

	@Test
	public void keyBranchesReadPressedReleasedAndHeldSlots() throws Exception {
		GameData.Asm a = new GameData.Asm();
		a.set(20, 0).set(21, 0).set(22, 0);
		a.b(19, 5).at("pressed").l("r").b(46, 5).at("released").l("h").b(47, 5).at("held");
		a.l("idle").b(17).jump("idle");
		a.l("pressed").set(20, 1).jump("r");
		a.l("released").set(21, 1).jump("h");
		a.l("held").set(22, 1).jump("idle");
		// The press latch, the release latch and the held state of action 5 are all set, so each
		// branch should be taken within the one frame.
		GameScreen.keyPressLatch[5] = GameScreen.keyReleaseLatch[5] = GameScreen.keyState[5] = 1;
		run(a, 1);
		assertEquals(3, Emu.register(20) + Emu.register(21) + Emu.register(22));
		assertEquals(0, GameScreen.keyPressLatch[5] + GameScreen.keyReleaseLatch[5]);  // latches taken
		assertEquals(1, GameScreen.keyState[5]);
	}
}
