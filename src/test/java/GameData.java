/*
 * Generates the game's resource files in the engine's formats, writing each into the directory
 * held in out, which main sets before any write. Out is the little-endian byte writer under every
 * format; Asm assembles script bytecode with named labels, whose 24-bit addresses it patches in
 * when bytes() is called; Bank collects sprite frames and cells and serialises them. main writes
 * the identification record, key map, text table and scripts, then the sprite banks with their PNG
 * sheets, the tile sheets and maps, and three MIDI sounds.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's resources (src/main/resources) in the formats the engine reads:
 * id.ent, k.map, allscripts1.bin (boot script and scene script), the sprite banks spr and load,
 * the tile sheets, maps and cover layer, text.txt and the sounds.
 * Run (see README): mvn -q test-compile && java -Djava.awt.headless=true -cp target/test-classes GameData src/main/resources
 */
public class GameData {

	// texts (scripts name them as number + 2)
	static final String[] TEXTS = {
		"\u00ac5COIN HUNT", "",
		"Walk with the arrows and pick up every coin. Select shows this text and hides it; "
			+ "1 saves, 2 loads, 3 plays a tune, 4 switches sound off and on, 5 shows the version, "
			+ "6 opens the link and 0 quits. Have a won~derful time.",
		pad(240), "Saved", "Save failed", "Loaded", "Nothing saved", "\u00aa1PAUSED",
		pad(16), "http://localhost/", "Version ", pad(32), "Sound off", "Sound on" };
	/**
	 * Each T_ constant is the index of its entry in TEXTS and must move with it; T_PARA_OUT, T_VER
	 * and T_VERLINE name the blank entries of 240, 16 and 32 spaces.
	 */
	static final int T_TITLE = 0, T_EMPTY = 1, T_PARA = 2, T_PARA_OUT = 3, T_SAVED = 4, T_SAVEFAIL = 5,
		T_LOADED = 6, T_NOSAVE = 7, T_PAUSED = 8, T_VER = 9, T_URL = 10, T_VERLABEL = 11, T_VERLINE = 12,
		T_SOUNDOFF = 13, T_SOUNDON = 14;

	// actions of key map 0
	static final int A_LEFT = 0, A_RIGHT = 1, A_UP = 2, A_DOWN = 3, A_FIRE = 4, A_SAVE = 5, A_LOAD = 6,
		A_TUNE = 7, A_SOUND = 8, A_VERSION = 9, A_LINK = 10, A_QUIT = 11;
	/**
	 * Row a lists the key-map codes for action a, at most three of which keyMap writes: 1 to 5 are
	 * identified keys and the digit characters are raw codes, so A_SAVE maps to '1', code 49.
	 */
	static final int[][] KEYS = { { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { '1' }, { '2' }, { '3' }, { '4' }, { '5' },
		{ '6' }, { '0' } };

	// map
	static final int MAP_W = 24, MAP_H = 30, TILE = 16;
	/**
	 * Coin tiles as column and row; the scene script stores each as tile * 64 + 32, the tile's
	 * centre in 1/64-tile units, so (6, 4) becomes 416, 288.
	 */
	static final int[][] COINS = { { 6, 4 }, { 10, 7 }, { 4, 13 }, { 15, 20 }, { 20, 26 } };
	static final int START_X = 3, START_Y = 4;

	static File out;

	public static void main(String[] args) throws Exception {
		out = new File(args.length > 0 ? args[0] : "src/main/resources");
		out.mkdirs();
		write("id.ent", idEnt());
		write("k.map", keyMap());
		write("text.txt", textTable());
		write("allscripts1.bin", scripts());
		spriteBank();
		loadBank();
		tiles();
		// Each call writes /n.mid; the notes, as MIDI key numbers, play one after another, each
		// lasting the given number of ticks.
		sound(0, new int[] { 60, 64, 67, 72 }, 4);
		sound(1, new int[] { 84, 91 }, 2);
		sound(2, new int[] { 67, 69, 71, 72, 71, 69, 67, 62 }, 6);
	}

	static String pad(int n) {
		StringBuffer b = new StringBuffer();
		while (b.length() < n) b.append(' ');
		return b.toString();
	}

	// ---- little-endian output ----

	static final class Out extends ByteArrayOutputStream {
		/**
		 * b keeps the low 8 bits of each value, s writes 16 bits low byte first, and i writes 32
		 * bits as two shorts, so i(0x01020304) gives 04 03 02 01.
		 */
		Out b(int... v) { for (int x : v) write(x); return this; }
		Out s(int v) { return b(v & 255, (v >> 8) & 255); }
		Out i(int v) { return s(v).s(v >> 16); }
	}

	static void write(String name, byte[] data) throws IOException {
		FileOutputStream f = new FileOutputStream(new File(out, name));
		f.write(data);
		f.close();
	}

	// one record: MicroEmulator's default device, full-screen canvas 176x220
	static byte[] idEnt() {
		// A count byte of 1, then the one record: a zero int, the canvas width and height, ten key
		// codes and eight zero bytes.
		Out o = new Out().b(1);
		o.i(0).i(176).i(220);
		for (int code : new int[] { -3, -4, -1, -2, -5, -6, -7, 42, 35, 48 }) o.i(code);
		return o.b(0, 0, 0, 0, 0, 0, 0, 0).toByteArray();
	}

	// map 0: 27 actions x 3 codes; 1..10 identified keys, 20+ raw codes
	static byte[] keyMap() {
		// Map number 0, then 27 actions of three codes each, 82 bytes in all; an action past the
		// end of KEYS or a missing code gets 0, so action 5 writes '1', 0, 0.
		Out o = new Out().b(0);
		for (int a = 0; a < 27; a++)
			for (int k = 0; k < 3; k++)
				o.b(a < KEYS.length && k < KEYS[a].length ? KEYS[a][k] : 0);
		return o.toByteArray();
	}

	static byte[] textTable() {
		Out body = new Out();
		// Header of an int 1, the text count and a short 0, then for each text the short offset
		// just past its '|' terminator, then the body; TEXTS[0] has 11 characters, so its end
		// offset is 12, and the empty TEXTS[1] ends at 13.
		Out o = new Out().i(1).i(TEXTS.length).s(0);
		for (String t : TEXTS) {
			// Each char becomes one byte, its low 8 bits, so texts keep to characters below 256.
			for (char c : t.toCharArray()) body.b(c);
			body.b('|');
			o.s(body.size());
		}
		o.write(body.toByteArray(), 0, body.size());
		return o.toByteArray();
	}

	// ---- script assembler ----

	static final class Asm {
		Out o = new Out();
		Map<String, Integer> labels = new HashMap<String, Integer>();
		/**
		 * Each fixup holds the offset of a 3-byte placeholder and the label it waits for, so a
		 * jump may name a label that is defined later.
		 */
		List<Object[]> fixups = new ArrayList<Object[]>();

		Asm l(String name) { labels.put(name, o.size()); return this; }
		Asm b(int... v) { o.b(v); return this; }
		Asm s16(int v) { o.s(v); return this; }
		Asm str(String s) { for (char c : s.toCharArray()) o.b(c); o.b(0); return this; }
		Asm at(String label) { fixups.add(new Object[] { o.size(), label }); o.b(0, 0, 0); return this; }
		/** opcode 63 with extended code; mask: -1 none, 0x100 all arguments are slots, else a bit mask */
		Asm x(int ext, int mask) { return op(63, mask).b(ext); }
		Asm x(int ext) { return x(ext, -1); }
		/**
		 * A mask of -1 emits the bare opcode, 0x100 sets bit 6 to read every argument as a slot,
		 * and any other mask sets bit 7 and is followed by the mask byte; op(28, 0x02) gives 0x9C,
		 * 0x02.
		 */
		Asm op(int code, int mask) {
			if (mask == -1) return b(code);
			if (mask == 0x100) return b(code | 0x40);
			return b(code | 0x80, mask);
		}
		Asm set(int slot, int value) { return b(0, slot, value); }
		Asm copy(int slot, int from) { return op(0, 0x100).b(slot, from); }
		Asm jump(String label) { return b(5).at(label); }
		Asm ifEq(int value, String label) { return x(18).b(value).at(label); }
		Asm ifNe(int value, String label) { return x(19).b(value).at(label); }
		Asm pressed(int action, String label) { return b(19, action).at(label); }

		/**
		 * Runs after all the code is emitted and fills each placeholder with the label's offset,
		 * little-endian in 24 bits; an undefined label throws instead of leaving a zero address.
		 */
		byte[] bytes() {
			byte[] code = o.toByteArray();
			for (Object[] f : fixups) {
				int pos = (Integer) f[0];
				Integer target = labels.get(f[1]);
				if (target == null) throw new IllegalStateException("no label " + f[1]);
				code[pos] = (byte) (int) target;
				code[pos + 1] = (byte) (target >> 8);
				code[pos + 2] = (byte) (target >> 16);
			}
			return code;
		}
	}

	/**
	 * Output: two zero bytes, a 3-byte offset per script, then each script as its int length, a
	 * zero byte and its code.
	 */
	static byte[] scripts() {
		byte[][] all = { bootScript(), sceneScript() };
		Out o = new Out().b(0, 0);
		int offset = 3 * all.length;
		for (int i = 0; i < all.length; i++) {
			// record i starts at 2 + offset_i + 2 * i
			o.b(offset & 255, (offset >> 8) & 255, (offset >> 16) & 255);
			// Each record adds 5 header bytes while the stored offset grows by only 3, and the 2 *
			// i term makes up the difference; with a boot script of L bytes, the second offset is
			// 9 + L and its record starts at 13 + L.
			offset += all[i].length + 5 - 2;
		}
		for (byte[] s : all) {
			o.i(s.length).b(0);
			o.write(s, 0, s.length);
		}
		return o.toByteArray();
	}

	static byte[] bootScript() {
		Asm a = new Asm();
		a.x(124).str("text.txt");                   // text table
		a.x(187).b(2, 0, 24, 48);                   // loading screen background colour
		a.x(187).b(0);                              // progress bar
		a.x(187).b(1).str("load").b(0, 4, 1, 1);    // loading sprite: frames 0..3, one a step, animated
		a.b(48).str("spr");                         // scene sprite bank and fonts
		a.b(51).str("tiles");                       // tile sheet and map
		a.x(0).str("alt");                          // alternate tile sheet
		a.b(54).str("cover");                       // cover layer
		a.b(55).str("covermap");                    // cover layer map
		a.x(11).b(1);                               // load scene 1
		a.l("idle").b(17).jump("idle");
		return a.bytes();
	}

	// slots: 0 score, 1 message text, 2 sound on, 3 paused, 10-12 coin loop;
	// locals 60.. (own), 128.. (collided or spawned sprite's)
	static byte[] sceneScript() {
		Asm a = new Asm();
		// controller (sprite 0)
		a.x(62).b(START_X, START_Y);                // camera on the start tile
		a.x(198).b(0, 0);                           // start jingle
		a.b(53).at("player");
		a.set(10, 0);
		a.l("coins");
		// Reads the coin-table entry indexed by slot 10 into slot 11, then opcode 11 adds one to
		// slot 10 and the next read fills slot 12, so each pass takes one x, y pair.
		a.op(28, 0x02).b(11).at("coinTable").b(10); // slot 11 = table[slot 10]
		a.b(11, 10);
		a.op(28, 0x02).b(12).at("coinTable").b(10);
		a.b(11, 10);
		a.b(49, 0).at("coin");                      // spawn a coin at depth 0
		a.copy(128, 11).copy(129, 12);              // its locals 0 and 1: where it stands
		// Slot 10 advances by two per coin, so after the fifth coin it reaches 10, the bound 2 *
		// COINS.length given to opcode 14 ahead of the branch back to coins.
		a.b(14, 10, 2 * COINS.length).ifEq(1, "coins");
		a.b(49, 100).at("hud");                     // HUD above all
		a.l("idle").b(17).jump("idle");
		a.l("coinTable");
		for (int[] c : COINS) a.s16(c[0] * 64 + 32).s16(c[1] * 64 + 32);

		// player
		a.l("player").x(1).b(0);
		// Start tile (3, 4) becomes 224, 288, the centre of that tile.
		a.b(35).s16(START_X * 64 + 32).s16(START_Y * 64 + 32);
		a.l("ploop").x(1).b(0).set(61, 0);
		// Each row holds the action, the probe's x and y offset from the centre in quarter pixels,
		// and the x and y step given to opcode 9; RIGHT probes 32 units (8 pixels) ahead and steps
		// 8 units (2 pixels).
		int[][] dirs = { { A_LEFT, -32, 0, -8, 0 }, { A_RIGHT, 32, 0, 8, 0 }, { A_UP, 0, -36, 0, -8 },
			{ A_DOWN, 0, 36, 0, 8 } };
		for (int[] d : dirs) {
			String go = "go" + d[0], next = "next" + d[0];
			a.b(47, d[0]).at(go).jump(next);
			a.l(go).x(28).b(62).x(29).b(63);        // position in quarter pixels
			a.b(10, 62, d[1]).b(10, 63, d[2]);      // its leading edge after the step
			a.b(7).at("wall");
			// A non-zero tile attribute, which only walls and water get, skips the step for this
			// direction.
			a.ifNe(0, next);
			a.b(9, d[3], d[4]).set(61, 1);
			a.l(next);
		}
		a.pressed(A_SAVE, "save").pressed(A_LOAD, "load").jump("after");
		// Slots 64 and 65, filled by x(33) and x(34), are saved as entries 1 and 2 after the score
		// in entry 0; x(38) with 0 must give 1, or the failure text is shown.
		a.l("save").x(33).b(64).x(34).b(65);
		a.x(2, 0x01).b(0, 0).x(2, 0x01).b(64, 1).x(2, 0x01).b(65, 2);
		a.x(38).b(0).ifNe(1, "saveFailed");
		a.set(1, T_SAVED + 2).jump("after");
		a.l("saveFailed").set(1, T_SAVEFAIL + 2).jump("after");
		a.l("load").x(38).b(1).ifNe(1, "nothingSaved");
		a.x(3).b(0, 0).x(3).b(64, 1).x(3).b(65, 2);
		// The loaded values become value * 64 + 32 and are set as the position, so a saved 3
		// becomes 224, the centre of tile 3.
		a.b(23, 64, 64).b(10, 64, 32).b(23, 65, 64).b(10, 65, 32);
		a.op(35, 0x03).s16(64).s16(65);
		a.set(1, T_LOADED + 2).jump("after");
		a.l("nothingSaved").set(1, T_NOSAVE + 2);
		a.l("after").x(15);                         // camera follows
		// Branches to anim unless x(12) reports a touched sprite, and only a sprite whose local 2
		// is 1, as each coin sets when it starts, is taken and scored.
		a.x(12).b(-1 & 255).ifNe(1, "anim");
		a.b(6, 130, 1).ifNe(1, "anim");             // a coin: its local 2 is 1
		a.x(27).b(10, 0, 10);                       // take it, score + 10
		a.x(198).b(3, 1).x(198).b(0, 1);
		a.l("anim").b(6, 61, 1).ifEq(1, "walk");
		a.b(26, 0).jump("ploop");
		a.l("walk").b(43, 0, 4, 1, 3, 1).jump("ploop");
		// in: slots 62, 63 in quarter pixels; out: the tile's attribute
		a.l("wall").b(24, 62, 64).b(24, 63, 64);
		a.x(211, 0x100).b(62, 63, 64).b(15);

		// coin
		a.l("coin").set(62, 1).x(1).b(0);
		// Mask 0x03 reads both arguments as slots, so the coin moves to its locals 0 and 1, which
		// the controller filled when it spawned the coin.
		a.op(35, 0x03).s16(60).s16(61);
		a.l("cloop").x(1).b(0).b(43, 4, 2, 1, 4, 1).jump("cloop");

		// HUD
		a.l("hud").set(60, T_TITLE + 2).set(1, T_EMPTY + 2).set(2, 1).set(3, 0);
		a.l("hloop").x(1).b(1);
		// While slot 3 is 1, every other action is skipped, and only a press of action 30, which
		// any key sets, resumes the game.
		a.b(6, 3, 1).ifEq(1, "paused");
		a.pressed(31, "pause");
		a.pressed(A_FIRE, "fire").pressed(A_TUNE, "tune").pressed(A_SOUND, "sound");
		a.pressed(A_VERSION, "version").pressed(A_LINK, "link").pressed(A_QUIT, "quit");
		a.jump("draw");
		a.l("pause").pressed(30, "pause2");
		a.l("pause2").set(3, 1).set(1, T_PAUSED + 2).jump("draw");
		a.l("paused").pressed(30, "resume").jump("draw");
		a.l("resume").set(3, 0).set(1, T_EMPTY + 2).jump("draw");
		a.l("fire").b(6, 60, T_TITLE + 2).ifNe(1, "hide");
		a.x(14).b(0).x(95).b(20, 21).b(12, 20, 8);
		a.x(147, 0x08).b(1, 1, T_PARA_OUT + 2, T_PARA + 2, 20);
		a.set(60, T_PARA_OUT + 2).jump("draw");
		a.l("hide").set(60, T_TITLE + 2).jump("draw");
		a.l("tune").x(198).b(3, 2).x(198).b(0, 2).jump("draw");
		a.l("sound").b(6, 2, 1).ifNe(1, "soundOn");
		a.x(198).b(4, 0).set(2, 0).set(1, T_SOUNDOFF + 2).jump("draw");
		a.l("soundOn").x(198).b(4, 1).set(2, 1).set(1, T_SOUNDON + 2).jump("draw");
		// Builds the version line in T_VERLINE from the label and the MIDlet-Version property and
		// shows it through slot 1, which KeysTest checks as 12 + 2 after key 5.
		a.l("version").x(80).b(T_VERLINE + 2, T_VERLABEL + 2);
		a.x(240).b(125).str("MIDlet-Version").b(T_VER + 2);
		a.x(13).b(T_VERLINE + 2, T_VER + 2).set(1, T_VERLINE + 2).jump("draw");
		a.l("link").x(240).b(126, T_URL + 2).jump("draw");
		// Quit falls through into draw, so the HUD still draws this frame.
		a.l("quit").x(24);
		a.l("draw").x(14).b(0).x(95).b(24, 25);
		a.x(194, 0x01).b(12, 60, 22, 23).b(10, 23, 4);
		a.b(18, 0, 0, 0).b(32, 0, 0, 80);
		a.x(100, 0x06).b(3).s16(0).s16(24).s16(23).s16(0).s16(0);
		a.b(18, 0, 2, 1).op(27, 0x01).b(60, 1, 0);
		a.b(18, 0, -14 & 255, 8).x(100, 0x02).b(3).s16(0).s16(24).s16(14).s16(0).s16(0);
		a.b(18, 4, -7 & 255, 8).x(14).b(1).x(32, 0x01).b(0, 5, 1, 0, 1);
		a.b(18, -4 & 255, -7 & 255, 10).x(14).b(0).op(27, 0x01).b(1, 2, 1);
		a.b(17).jump("hloop");
		return a.bytes();
	}

	// ---- sprite banks ----

	static final class Bank {
		/**
		 * Five byte columns (x, y, width, height and a zero) are filled one frame at a time and
		 * written one column after another; frame returns the new frame's index.
		 */
		Out frames[] = { new Out(), new Out(), new Out(), new Out(), new Out() };
		List<int[]> cells = new ArrayList<int[]>();
		int frameCount = 0;

		int frame(int x, int y, int w, int h) {
			int[] v = { x, y, w, h, 0 };
			for (int c = 0; c < 5; c++) frames[c].b(v[c]);
			return frameCount++;
		}

		void cell(int frame, int offsetX, int offsetY) {
			cells.add(new int[] { frame, offsetX, offsetY });
		}

		byte[] bytes(int[] fonts) {
			// Header: two zero bytes, the frame and cell counts, the bytes 1 and 0, 0xFFFF, then
			// the font count and each font's first cell index.
			Out o = new Out().b(0, 0).s(frameCount).s(cells.size()).b(1, 0).s(0xFFFF);
			o.b(fonts.length);
			for (int f : fonts) o.s(f);
			for (Out column : frames) o.write(column.toByteArray(), 0, column.size());
			// Cells are written in four columns: the low bytes of the negated x and y offsets, the
			// frame's low byte, and its high bits with 0x40 or 0x80 set when the negated x or y is
			// below zero; cell(1, -6, -7) gives 6, 7, 1, 0.
			for (int c = 0; c < 4; c++)
				for (int[] cell : cells) {
					int nx = -cell[1], ny = -cell[2];
					int[] v = { nx & 255, ny & 255, cell[0] & 255,
						(cell[0] >> 8) | (nx < 0 ? 0x40 : 0) | (ny < 0 ? 0x80 : 0) };
					o.b(v[c]);
				}
			return o.toByteArray();
		}
	}

	static BufferedImage argb(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	static void spriteBank() throws IOException {
		BufferedImage img = argb(256, 200);
		Graphics2D g = img.createGraphics();
		Bank bank = new Bank();
		// Frame 0 has zero size; missing glyphs and the two blank cells after the coin use it.
		int empty = bank.frame(0, 0, 0, 0);
		// player: four walking frames 12x14
		for (int f = 0; f < 4; f++) {
			int x = f * 12;
			g.setColor(new Color(0xF0C090));
			g.fillOval(x + 3, 0, 6, 6);
			g.setColor(new Color(0x2040E0));
			g.fillRect(x + 2, 6, 8, 5);
			g.setColor(new Color(0x402010));
			int step = f == 1 ? 2 : f == 3 ? -2 : 0;
			g.fillRect(x + 3 + step, 11, 2, 3);
			g.fillRect(x + 7 - step, 11, 2, 3);
			bank.cell(bank.frame(x, 0, 12, 14), -6, -7);
		}
		// coin: two frames 10x10
		g.setColor(new Color(0xFFD020));
		g.fillOval(48, 0, 10, 10);
		g.fillOval(60, 0, 6, 10);
		bank.cell(bank.frame(48, 0, 10, 10), -5, -5);
		bank.cell(bank.frame(58, 0, 10, 10), -5, -5);
		// Cells 0 to 3 are the player and 4 and 5 the coin, so these two blank cells put the first
		// font at cell 8.
		bank.cell(empty, 0, 0);
		bank.cell(empty, 0, 0);
		// fonts: 0 proportional with a shadow layer, 1 fixed width
		int[] pos = { 0, 16 };
		int base0 = bank.cells.size();
		font(img, bank, pos, new Font("DejaVu Sans", Font.PLAIN, 10), true);
		int base1 = bank.cells.size();
		font(img, bank, pos, new Font("DejaVu Sans Mono", Font.BOLD, 10), false);
		write("spr.bin", bank.bytes(new int[] { base0, base1 | 0x8000 }));
		ImageIO.write(img, "png", new File(out, "spr0.png"));
	}

	/**
	 * Draws glyphs 33 to 126 left to right across the 256-pixel sheet, wrapping to a new row of
	 * height h, and records one frame per drawn layer. A shadowed font draws a dark layer and then
	 * a white one, while a plain font draws only a yellow layer one pixel wider. The method then
	 * adds 224 cells for characters 32 to 255 from the first table and 224 from the second, using
	 * frame 0 for any character that was not drawn.
	 */
	static void font(BufferedImage img, Bank bank, int[] pos, Font font, boolean shadowed) {
		Graphics2D g = img.createGraphics();
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		int h = fm.getAscent() + fm.getDescent() - 2;
		int[] first = new int[224], second = new int[224];
		for (int i = 0; i < 224; i++) first[i] = second[i] = -1;
		for (int ch = 33; ch < 127; ch++) {
			int w = fm.charWidth(ch) + (shadowed ? 0 : 1);
			for (int layer = shadowed ? 0 : 1; layer < 2; layer++) {
				if (pos[0] + w > 256) { pos[0] = 0; pos[1] += h; }
				g.setClip(pos[0], pos[1], w, h);
				g.setColor(layer == 0 ? new Color(0x202020) : shadowed ? Color.WHITE : new Color(0xFFE040));
				g.drawString(String.valueOf((char) ch), pos[0], pos[1] + fm.getAscent() - 1);
				int f = bank.frame(pos[0], pos[1], w, h);
				// The white layer of a shadowed font goes to the second table; the shadow layer,
				// and the only layer of a plain font, go to the first.
				if (layer == 1 && shadowed) second[ch - 32] = f; else first[ch - 32] = f;
				pos[0] += w;
			}
		}
		pos[0] = 0;
		pos[1] += h;
		for (int i = 0; i < 224; i++)
			bank.cell(first[i] < 0 ? 0 : first[i], shadowed ? 1 : 0, -h / 2 + (shadowed ? 1 : 0));
		for (int i = 0; i < 224; i++)
			bank.cell(second[i] < 0 ? 0 : second[i], 0, -h / 2);
	}

	// loading animation: four frames 16x16, a dot going round
	static void loadBank() throws IOException {
		BufferedImage img = argb(64, 16);
		Graphics2D g = img.createGraphics();
		Bank bank = new Bank();
		int[][] at = { { 2, 2 }, { 9, 2 }, { 9, 9 }, { 2, 9 } };
		// Frame f shows dot f in white and the other three in blue-grey; the dots sit top-left,
		// top-right, bottom-right and bottom-left, so frames 0 to 3 move the white dot round
		// clockwise.
		for (int f = 0; f < 4; f++) {
			for (int d = 0; d < 4; d++) {
				g.setColor(d == f ? Color.WHITE : new Color(0x406080));
				g.fillRect(f * 16 + at[d][0], at[d][1], 5, 5);
			}
			bank.cell(bank.frame(f * 16, 0, 16, 16), -8, -8);
		}
		write("load.bin", bank.bytes(new int[0]));
		ImageIO.write(img, "png", new File(out, "load0.png"));
	}

	// ---- tile sheets and maps ----

	static BufferedImage indexed(int tiles, int[] palette) {
		return new BufferedImage(tiles * TILE, TILE, BufferedImage.TYPE_BYTE_BINARY,
			new IndexColorModel(4, 16, palette, 0, false, -1, java.awt.image.DataBuffer.TYPE_BYTE));
	}

	static void tiles() throws IOException {
		int[] colours = { 0x000000, 0x803020, 0xB05040, 0x604020, 0xC0A060, 0xA08050, 0x2050C0, 0x4080E0,
			0xE04080, 0xF0E040, 0x208020, 0x40A040, 0xFFFFFF, 0x808080, 0x404040, 0x60C060 };
		int[] grey = new int[16];
		for (int i = 0; i < 16; i++) grey[i] = i * 0x111100 + 0x40; // not a grey ramp: the PNG keeps its palette
		// main sheet: wall, path, water
		BufferedImage sheet = indexed(3, colours);
		for (int y = 0; y < TILE; y++)
			for (int x = 0; x < TILE; x++) {
				// Mortar falls on every fourth row and every eighth column, with the columns
				// shifted by 4 on alternate courses; at y = 5 (course 1), x = 3 is mortar because
				// 3 + 4 is 7.
				boolean mortar = y % 4 == 3 || (x + (y / 4 % 2) * 4) % 8 == 7;
				sheet.getRaster().setSample(x, y, 0, mortar ? 13 : (x + y) % 5 == 0 ? 2 : 1);
				sheet.getRaster().setSample(TILE + x, y, 0, (x * 7 + y * 3) % 11 == 0 ? 5 : 4);
				sheet.getRaster().setSample(2 * TILE + x, y, 0, (x + 2 * y) % 9 == 0 ? 7 : 6);
			}
		ImageIO.write(sheet, "png", new File(out, "tiles.png"));
		// alternate sheet, drawn with the main sheet's palette: 0 unused, 1 flowers on grass
		BufferedImage alt = indexed(2, grey);
		for (int y = 0; y < TILE; y++)
			for (int x = 0; x < TILE; x++) {
				int petal = (x % 8 - 3) * (x % 8 - 3) + (y % 8 - 3) * (y % 8 - 3);
				// Tile 0 stays at index 0; tile 1 draws a petal centre (index 9) where the squared
				// distance from (3, 3) within each 8-pixel cell is 0, petals (index 8) where it is
				// below 3, and grass (index 11) elsewhere.
				alt.getRaster().setSample(TILE + x, y, 0, petal == 0 ? 9 : petal < 3 ? 8 : 11);
			}
		ImageIO.write(alt, "png", new File(out, "alt.png"));
		// cover layer: two grass tiles
		BufferedImage cover = argb(2 * TILE, TILE);
		for (int y = 0; y < TILE; y++)
			for (int x = 0; x < TILE; x++) {
				cover.setRGB(x, y, (x * 3 + y * 5) % 7 == 0 ? 0xFF60C060 : 0xFF40A040);
				cover.setRGB(TILE + x, y, (x * 5 + y) % 6 == 0 ? 0xFF60C060 : 0xFF389038);
			}
		ImageIO.write(cover, "png", new File(out, "cover.png"));

		// tiles.bin holds the width, height, tile width, tile height and a 1, then one id byte per
		// cell, row by row, then the attribute section: a 1 and one byte per cell.
		Out main = new Out().b(MAP_W, MAP_H, TILE, TILE, 1);
		Out attributes = new Out().b(1);
		Out covermap = new Out().b(MAP_W, MAP_H, TILE, TILE, 1);
		for (int y = 0; y < MAP_H; y++)
			for (int x = 0; x < MAP_W; x++) {
				// ids: 0 none (cover shows), 1 flowers (alternate sheet), 2 wall, 3 path, 4 water
				int id = 0;
				// The first matching rule wins: border walls, a wall across row 10 with a gap at
				// column 8, a wall down column 12 from row 15 with a gap at row 22, a pond at
				// columns 17 to 20 and rows 3 to 6, paths along the start row and column, then
				// scattered flowers with bit 6 set in odd columns.
				if (x == 0 || y == 0 || x == MAP_W - 1 || y == MAP_H - 1) id = 2;
				else if (y == 10 && x < 16 && x != 8) id = 2;
				else if (x == 12 && y > 14 && y != 22) id = 2;
				else if (x >= 17 && x <= 20 && y >= 3 && y <= 6) id = 4;
				else if (y == START_Y || x == START_X) id = 3;
				else if ((x * 7 + y * 13) % 17 == 0) id = 1 | ((x & 1) << 6);
				main.b(id);
				// Only walls and water get attribute 1, which stops the player's probe; flowers
				// and cover-only cells get 0 and stay walkable.
				attributes.b(id == 2 || id == 4 ? 1 : 0);
				covermap.b(((x + y) & 1) | ((y & 1) << 7));
			}
		main.write(attributes.toByteArray(), 0, attributes.size());
		write("tiles.bin", main.toByteArray());
		write("covermap.bin", covermap.toByteArray());
	}

	// ---- sounds: short MIDI files /<n>.mid ----

	static void sound(int n, int[] notes, int ticks) throws Exception {
		// Uses 24 ticks per beat and plays the notes back to back at velocity 96, so sound 0's
		// four notes of 4 ticks each take 16 ticks; the file is written as MIDI type 0.
		Sequence seq = new Sequence(Sequence.PPQ, 24);
		Track track = seq.createTrack();
		long t = 0;
		for (int note : notes) {
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 96), t));
			t += ticks;
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), t));
		}
		MidiSystem.write(seq, 0, new File(out, n + ".mid"));
	}
}
