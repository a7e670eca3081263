import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Device identification: on a screen that no id.ent record names, the first record is taken with the
 * device's own arrow and fire key codes, and the game runs. */
public class FallbackTest {

	@Test
	public void anUnknownDeviceUsesTheFirstRecordWithItsOwnKeys() throws Exception {
		Emu.start("--resizableDevice", "200", "240");
		assertEquals(200, CGame.canvas.getWidth());
		// checkIdent(false) finds no record for 200×240.
		assertFalse((Boolean) Emu.call(CGame.canvas, "checkIdent", new Class[] { boolean.class }, false));
		int[] codes = (int[]) Emu.get(GameScreen.class, null, "keyCodes");
		assertEquals(CGame.canvas.getKeyCode(Canvas.FIRE), codes[4]);
		// 42 is the eighth code of the only id.ent record.
		assertEquals(42, codes[7]);                    // the rest from the record
		assertEquals(200, Engine.viewWidth);
		Emu.press(Emu.FIRE);
		// FIRE made the HUD show the wrapped paragraph, text 3, named as 3 + 2.
		assertEquals(3 + 2, ((int[]) Emu.get(ScriptedSprite.class, Emu.sprite(Emu.HUD), "localVars"))[0]);
	}
}
