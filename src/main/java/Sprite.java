/*
 * Loads a sprite description from name.bin and its images from name<n>.png, then draws single
 * cells of it. The BIN holds five-byte frame records (source x, source y, width, height, image
 * index). It also holds four-byte cell records packing signed x and y offsets, a frame index and a
 * flip mode. Both tables are stored column by column. loadImages loads only the images whose group
 * is enabled in Engine.imageMask and drives the loading screen while it works. paintFrame clips
 * and draws one cell at a screen position.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite loaded from [name].bin, with its images in [name][n].png.
 * Unless asked to skip them, the fonts listed in the BIN are
 * created into Engine.fonts.
 */
public final class Sprite {
	private String baseName;
	private Image[] images;
	/**
	 * Group of each image; an image loads only when its group bit is set in Engine.imageMask, or
	 * when its group is 0xFFFF.
	 */
	private int[] imageGroups;
	private byte[] frameData;
	private byte[] entryData;
	private int frameCount;
	private int cellCount;
	private int imageCount;

	private boolean load(String name, boolean skipFonts) {
		int fontCount = 0;
		int[] fontCells = null;

		try {
			baseName = name;
			InputStream dis;
			if ((dis = Engine.openStream(name + ".bin")) == null)
				return false;

			dis.read(); // unused header byte
			// The second header byte is published to Engine.spriteFlags as an unsigned value.
			Engine.spriteFlags = (short) (dis.read() & 0xff);

			frameCount  = Engine.readShort(dis);
			cellCount   = Engine.readShort(dis);
			imageCount  = dis.read();
			imageGroups = new int[imageCount];
			dis.read(); // ignored byte

			for (int n = 0; n < imageCount; n++) {
				int value = Engine.readShort(dis);
				imageGroups[n] = value;
			}

			// The low seven bits give the font count; each font is a cell index handed to
			// GlyphMetrics.
			if ((fontCount = (dis.read() & 0x7f)) != 0) {
				fontCells = new int[fontCount];
				for (int n = 0; n < fontCount; n++)
					fontCells[n] = Engine.readShort(dis);
			}

			frameData = new byte[frameCount * 5];
			entryData = new byte[cellCount << 2];

			// One buffer, sized for the longer of the two column lengths, serves both tables.
			int bufferSize = cellCount;
			if (frameCount > bufferSize)
				bufferSize = frameCount;
			byte[] buffer = new byte[bufferSize];

			// the data is stored column by column; interleave it into rows
			for (int column = 0; column < 5; column++) {
				// Example: with frameCount 2, the first column read fills frameData[0] and [5],
				// and the second fills [1] and [6].
				Engine.readFully(dis, buffer, 0, frameCount);
				for (int row = 0; row < frameCount; row++)
					frameData[row * 5 + column] = buffer[row];
			}
			for (int column = 0; column < 4; column++) {
				Engine.readFully(dis, buffer, 0, cellCount);
				for (int row = 0; row < cellCount; row++)
					entryData[(row << 2) + column] = buffer[row];
			}
			dis.close();

			// The new fonts replace Engine.fonts only after the text cache is cleared.
			if (!skipFonts) {
				Engine.clearTextCache();
				Engine.fonts = new GlyphMetrics[fontCount];
				for (int n = 0; n < fontCount; n++)
					Engine.fonts[n] = new GlyphMetrics(this, fontCells[n]);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public Sprite(String name, boolean skipFonts) {
		// A failed load returns before images is created, leaving it null.
		if (!load(name, skipFonts))
			return;
		images = new Image[imageCount];
		loadImages();
	}

	/**
	 * The first pass drops images outside the mask and notes whether any wanted image is missing;
	 * the second pass loads the missing ones. If this call set Engine.loadingScene, it also clears
	 * it afterwards and hides the bar and the loading sprite.
	 */
	public final void loadImages() {
		boolean needsLoad = false;
		for (int n = 0; n < imageCount; n++) {
			int group = imageGroups[n];
			if ((Engine.imageMask & 1 << group) != 0 || group == 0xFFFF) {
				if (images[n] == null)
					needsLoad = true;
			} else {
				images[n] = null;
			}
		}

		boolean ownsLoading = false;
		if (!Engine.loadingScene) {
			Engine.loadingScene = true;
			ownsLoading = true;
		}

		for (int n = 0; n < imageCount; n++) {
			int group = imageGroups[n];
			if ((Engine.imageMask & (1 << group)) != 0 || group == 0xFFFF) {
				String fileName = baseName + n + ".png";
				// Loading on its own spans 0..99 percent; inside another loading phase it spans
				// 20..39. Example: image 2 of 4 gives 50 or 30.
				int percent = ownsLoading ? (n * 100) / imageCount : 20 + n * 20 / imageCount;
				// Progress moves only when some image is missing, so a fully loaded sprite leaves
				// the bar alone.
				if (needsLoad)
					Engine.setProgress(percent);
				if (images[n] == null)
					images[n] = Engine.loadImage(fileName, null);
			}
		}

		if (ownsLoading) {
			Engine.loadingScene = false;
			Engine.showProgressBar = false;
			Engine.showLoadingSprite = false;
		}
	}

	/**
	 * The low 12 bits of cell bytes 2 and 3, read little-endian, index a frame record, times 5 for
	 * its byte offset. Example: bytes 0x03 and 0x41 give 0x103, frame 259, offset 1295.
	 */
	private int getDataOffset(int index) {
		int offset = index << 2;
		return ((entryData[offset + 2] & 0xff | entryData[offset + 3] << 8) & 0xfff) * 5;
	}

	/**
	 * Byte 0 is the low byte of the offset, and bit 0x40 of byte 3 sign-extends it. The result is
	 * negated before it is added to the draw position. Example: 0xFB with the bit set is -5, so 5
	 * is returned.
	 */
	public final int getOffsetX(int index) {
		int offset = index << 2;
		int value = entryData[offset] & 0xff;
		if ((entryData[offset + 3] & 0x40) != 0)
			value |= 0xffffff00;
		return -value;
	}

	/**
	 * Same as getOffsetX, with byte 1 and sign bit 0x80 of byte 3.
	 */
	public final int getOffsetY(int index) {
		int offset = index << 2;
		int value = entryData[offset + 1] & 0xff;
		if ((entryData[offset + 3] & 0x80) != 0)
			value |= 0xffffff00;
		return -value;
	}

	public final int getFrameWidth(int index) {
		return frameData[getDataOffset(index) + 2] & 0xff;
	}
	public final int getFrameHeight(int index) {
		return frameData[getDataOffset(index) + 3] & 0xff;
	}

	/**
	 * Sets the clip to the rectangle, limited to the engine's clip bounds
	 * when those are set. Returns false when nothing remains visible.
	 */
	public static boolean setClipRect(Graphics g, int x, int y, int w, int h) {
		// Bounds that are all zero mean no limit. Example: bounds starting at x 10 and a rectangle
		// at x 0, width 50 become x 10, width 40.
		if (Engine.clipX0 != 0 || Engine.clipX1 != 0 || Engine.clipY0 != 0 || Engine.clipY1 != 0) {
			if (Engine.clipX0 > x) { w -= Engine.clipX0 - x; x = Engine.clipX0; }
			if (Engine.clipY0 > y) { h -= Engine.clipY0 - y; y = Engine.clipY0; }
			if (Engine.clipX1 < x + w) w = Engine.clipX1 - x;
			if (Engine.clipY1 < y + h) h = Engine.clipY1 - y;
			if (w <= 0 || h <= 0) return false;
		}
		g.setClip(x, y, w, h);
		return true;
	}

	public final void paintFrame(Graphics g, int index, int screenX, int screenY) {
		// An out-of-range cell, a zero-width frame, a cell clipped away entirely or a missing
		// image all draw nothing.
		if (index < 0 || index >= cellCount)
			return;

		int dataOffset = getDataOffset(index);
		int frameWidth = frameData[dataOffset + 2] & 0xff;
		int frameHeight = frameData[dataOffset + 3] & 0xff;

		// Bits 4 and 5 of cell byte 3 hold the flip mode.
		int flipMode = entryData[(index << 2) + 3] >> 4 & 0x03;
		if (frameWidth <= 0)
			return;

		int offsetX = getOffsetX(index);
		int offsetY = getOffsetY(index);
		int imageIndex = frameData[dataOffset + 4] & 0xff;
		Image image = images[imageIndex];

		int destX = screenX + offsetX;
		int destY = screenY + offsetY;
		int clipX = destX;
		int clipY = destY;
		int spriteWidth = frameWidth;
		int spriteHeight = frameHeight;

		// Trims the clip rectangle to the view, while destX and destY keep the true draw position.
		if (destX < 0) {
			spriteWidth += destX;
			clipX = 0;
		}
		if (destY < 0) {
			spriteHeight += destY;
			clipY = 0;
		}
		if (clipY + spriteHeight > Engine.viewHeight)
			spriteHeight = Engine.viewHeight - clipY;
		if (clipX + spriteWidth > Engine.viewWidth)
			spriteWidth = Engine.viewWidth - clipX;
		if (spriteWidth <= 0 || spriteHeight <= 0)
			return;

		if (!setClipRect(g, clipX, clipY, spriteWidth, spriteHeight))
			return;

		if (images[imageIndex] == null)
			return;

		// position of the frame inside the image
		int srcX = frameData[dataOffset] & 0xff;
		int srcY = frameData[dataOffset + 1] & 0xff;
		if (flipMode == 0) {
			// unflipped: draw the whole image shifted, the clip keeps only the frame
			g.drawImage(image, destX - srcX, destY - srcY, 0);
			return;
		} else {
			switch (flipMode) {
				// Swapping 1 and 2 turns the stored code into the MIDP Sprite transform for
				// drawRegion: 2 is TRANS_MIRROR, 1 is TRANS_MIRROR_ROT180 and 3 is TRANS_ROT180.
				case 1: flipMode = 2; break;
				case 2: flipMode = 1; break;
				case 3: flipMode = 3; break;
				default: break;
			}
			g.drawRegion(image, srcX, srcY, frameWidth, frameHeight, flipMode, destX, destY, 0);
			return;
		}
	}
}
