/*
 * Builds a table of per-character advance widths from a sprite font and uses it to paint and
 * measure text. Each glyph has two layered frames, 224 apart. The constructor fills the table.
 * drawText and lineHeight read Engine.mapSprite rather than the sprite given to the constructor.
 */
import javax.microedition.lcdui.Graphics;

final class GlyphMetrics {
    byte[] advances;
    int minAdvance;
    private boolean fixedWidth;
    private int baseIndex;

    GlyphMetrics(Sprite sprite, int flags) {
        // The high bit selects fixed width; the low 15 bits give the font's first frame index.
        fixedWidth = (flags & 0x8000) != 0;
        baseIndex = flags & 0x7fff;
        advances = new byte[224];
        minAdvance = Integer.MAX_VALUE;

        for(int i = 1; i < 224; i++) {
            int idx = i + baseIndex;
            int offsetA = sprite.getOffsetX(idx);
            int offsetB = sprite.getOffsetX(idx + 224);
            int rightA = offsetA + sprite.getFrameWidth(idx);
            int rightB = offsetB + sprite.getFrameWidth(idx + 224);
            int adv;
            // For a proportional font with a nonempty second layer, the advance spans both layers,
            // e.g. left edges 1 and 0 with right edges 6 and 7 give 7-0-1 = 6.
            if (offsetB != rightB && !fixedWidth) {
                int left = offsetA < offsetB ? offsetA : offsetB;
                int right = rightA > rightB ? rightA : rightB;
                adv = right - left - 1;
            } else {
                adv = rightA - offsetA - 1;
            }

            advances[i] = (byte)adv;
        }

        // Blank slot 0 and slot 128 get two thirds of the advance of 'A' minus one, e.g. 9 gives
        // 18/3-1 = 5.
        advances[128] = advances[0] = (byte)((advances[33] << 1) / 3 - 1);
    }

    static int glyphIndex(int ch) {
        // Any byte from 32 to 255 maps to 0..223, so every index fits the table.
        int idx = (ch & 255) - 32;
        if ((ch & 255) < 32) {
            idx = 0;
        }
        return idx;
    }

    public final int drawText(Graphics g, byte[] text, final int offset, final int len, final int penX, final int penY, final boolean uniformAdvance) {
            final int spc = Engine.textExtra;
            final Sprite font = Engine.mapSprite;

            // Left bearing of the first glyph; blanks use the bearing of 'A'
            int first = glyphIndex(text[offset] & 0xFF);
            int bearing;
            if (first == 0) {
                bearing = font.getOffsetX(baseIndex + glyphIndex(65));
            } else {
                int bearingA = font.getOffsetX(baseIndex + first);
                if (fixedWidth) {
                    bearing = bearingA;
                } else {
                    int bearingB = font.getOffsetX(baseIndex + first + 224);
                    bearing = bearingA < bearingB ? bearingA : bearingB;
                }
            }

            // Shifting by the negated bearing puts the first glyph's left edge at penX.
            int xShift = -bearing;
            int end = offset + len;
            int x = penX;

            for (int i = offset; i < end && text[i] != 0; ++i) {
                final int idx = glyphIndex(text[i]);
                // Index 124 draws nothing and does not move the pen.
                if (idx != 124) {
                    final int glyph = baseIndex + idx;
                    // Frames of zero width are not painted but still advance the pen.
                    if (font.getFrameWidth(glyph) != 0) {
                        font.paintFrame(g, glyph, x + xShift, penY);
                        font.paintFrame(g, glyph + 224, x + xShift, penY);
                    }
                    x += spc + (uniformAdvance ? advances[16] : advances[idx]);
                }
            }

            // The pen position after the last glyph, so the text width is this minus penX.
            return x;
        }


    public final int charAdvance(int ch) {
        return Engine.textExtra + advances[glyphIndex(ch)];
    }

    public final int lineHeight() {
        // This is the height of 'A' scaled by 10/8, e.g. 16 gives 20.
        return Engine.mapSprite.getFrameHeight(baseIndex + 65 - 32) * 10 >> 3;
    }
}
