import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 4: the text table, texts and padded numbers drawn in the bank's fonts, texts split to a width. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the game runs until the rules stop it
public class TextTest {

	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
	}

	static int width(GlyphMetrics font, String s) {
		int w = 0;
		// The sum of per-glyph advances checks the engine's own measuring independently.
		for (int i = 0; i < s.length(); i++) w += font.charAdvance(s.charAt(i));
		return w;
	}

	@Test
	public void hudShowsTitleScoreAndOnFireTheParagraphSplitToTheScreen() throws Exception {
		assertEquals("\uffac5COIN HUNT", Engine.getString(0));      // spacing code 172 and a digit
		int[] screen = Emu.screen();
		assertTrue(Emu.count(screen, 50, 2, 126, 14, 0xFFFFFF) > 20);   // title, proportional font
		assertTrue(Emu.count(screen, 50, 2, 126, 14, 0x202020) > 20);   // its shadow layer
		assertTrue(Emu.count(screen, 0, 206, 40, 220, 0xFFE040) > 20);  // 00000, fixed-width font

		Emu.press(Emu.FIRE);
		String[] lines = Engine.getString(3).split("\\|");
		assertTrue(lines.length > 3);
		// Each line must fit 176 - 8 = 168 pixels.
		for (String line : lines) assertTrue(line, width(Engine.fonts[0], line) <= 176 - 8);
		assertTrue(Engine.getString(3).contains("wonderful"));
		// The box colour at (2,60) appears only while the paragraph is open.
		assertTrue(Emu.near(Emu.pixel(Emu.screen(), 2, 60), 0x000050));  // the box grew with the text
		Emu.press(Emu.FIRE);
		assertFalse(Emu.near(Emu.pixel(Emu.screen(), 2, 60), 0x000050));
	}

	@Test(timeout = 10000)
	public void textsAreMeasuredAndSplitAtHardAndSoftBreaks() throws Exception {
		// Name order runs this after the HUD test; freezing stops scripts from overwriting texts 3
		// and 12.
		Emu.freeze();
		Engine.textFont = 0;
		GlyphMetrics font = Engine.fonts[0];
		Engine.setText(3, "aaaa bbbb|cccc");
		// One '|' gives two lines of the font's line height.
		assertEquals(2 * font.lineHeight(), Engine.textHeight(3));
		// The width is that of the widest line, not of both lines run together.
		assertTrue(Engine.textWidth(3) >= width(font, "aaaa bbbb") && Engine.textWidth(3) < width(font, "aaaa bbbbcccc"));
		// hard breaks kept (flag 2), joined into one text (flag 1)
		assertEquals(2, Engine.layoutText(3, 12, 3, 1000));
		assertEquals("aaaa bbbb|cccc", Engine.getString(12));
		// without flag 2 a '|' is a space; a soft hyphen breaks with '-'
		assertEquals(1, Engine.layoutText(1, 12, 3, 1000));
		assertEquals("aaaa bbbb cccc", Engine.getString(12));
		Engine.setText(3, "Have a won~der");
		// The width fits exactly "Have a won-", so the break falls at the soft hyphen.
		assertEquals(2, Engine.layoutText(1, 12, 3, width(font, "Have a won-")));
		assertEquals("Have a won-|der", Engine.getString(12));
		// the part after a soft hyphen wider than the width is cut where it overflows
		Engine.setText(3, "a~bbbbbbbb");
		// Five b's fit the width of "bbbb-", so the eight b's split into 5 and 3.
		assertEquals(3, Engine.layoutText(1, 12, 3, width(font, "bbbb-")));
		assertEquals("a-|bbbbb|bbb", Engine.getString(12));
	}

	@Test
	public void theFixedWidthFontAdvancesEveryGlyphAlike() throws Exception {
		// The fixed-width font gives narrow and wide glyphs the same advance; the proportional
		// font does not.
		assertEquals(Engine.fonts[1].charAdvance('i'), Engine.fonts[1].charAdvance('W'));
		assertEquals(Engine.fonts[1].charAdvance('0'), Engine.fonts[1].charAdvance('1'));
		assertTrue(Engine.fonts[0].charAdvance('i') < Engine.fonts[0].charAdvance('W'));
	}
}
