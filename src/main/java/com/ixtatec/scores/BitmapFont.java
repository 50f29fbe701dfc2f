/*
 * One class serves several roles, chosen by the constructor that builds it: a byte grid of cell
 * values read from a stream, a set of image frames with a source rectangle and offset for each
 * frame, a tile map that paints those frames into a wrapping off-screen cache, and a
 * character-mapped font that draws through a frame set held in parentFont. Fields are reused
 * between roles, so width, height, spacing, offset, scrollY, hashMask and clipCount mean different
 * things in each. loadFont first builds the frame set with loadPages and then reads the .fnt
 * charset on top of it. drawString and measureString share one static char buffer.
 */
package com.ixtatec.scores;

import com.ixtatec.ddw.GameScreen;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	
	public int width;
	public int height;
	public byte[] cells;
	private BitmapFont parentFont;
	
	// Frame images and per-frame geometry
	public Image[] pages;
	short[] offsetX, offsetY;
	public short[] originX, originY, advance;
	public short[] glyphHeight;
	
	// Tile map layers
	public BitmapFont[] tiles;
	public BitmapFont[] layers;
	public int[] layerIndex;
	public int tileHeight;
	public int spacing, offset;
	public int scrollY, areaHeight;
	
	// Scroll buffer
	public int hashMask;
	public int cols, rows;
	private Image buffer;
	private Graphics bufferGraphics;
	private int bufferCols, bufferRows;
	
	// Clip regions
	public int clipCount;
	public int[] clipLeft;
	public int[] clipRight;
	public int[] clipTop;
	public int[] clipBottom;
	
	private char[] table;
	private char defaultChar;
	private static char[] scratch;

	/**
	 * Returns the rectangle as left, top, right, bottom.
	 */
	public static int[] rect(int x0, int y0, int x1, int y1) {
		return new int[] { x0, y0, x1, y1 };
	}

	/**
	 * Minimum corners start at MAX_VALUE and maximum corners at MIN_VALUE, so the rectangle has no
	 * area.
	 */
	public static int[] emptyBounds() {
		return rect(Integer.MAX_VALUE, Integer.MAX_VALUE,
				Integer.MIN_VALUE, Integer.MIN_VALUE);
	}

	/**
	 * The grid stores each row one after another, with height as the row length. For example, with
	 * height 10, cell (3,2) reads cells[23]. Out-of-range cells give 0, which callers treat as
	 * empty because they only draw values above 0.
	 */
	public final int cellAt(int x, int y) {
		return (x < 0 || y < 0 || x >= height || y >= width)
				? 0 : cells[x + y * height] & 0xff;
	}

	/**
	 * The layer value minus one selects a frame in tiles[layerIndex[h]]. The result is the cell's
	 * pixel origin plus the frame offset, and its size is advance by glyphHeight. For example,
	 * with 16-pixel tiles, cell (2,1), offset (2,0) and size 12x16, the result is (34,16,46,32).
	 * The variables h and cy are reused to hold right and bottom.
	 */
	public int[] cellBounds(int cx, int cy, int h) {
		if ((cx < 0) || (cy < 0) || (cx >= hashMask) || (cy >= height))
			return emptyBounds();
		
		int x = cx * width;
		int y = cy * tileHeight;
		int index;
		if (layers[h] != null) {
			index = layers[h].cellAt(cx, cy);
			if (index  > 0) {
				index -= 1;
				h = layerIndex[h];
				BitmapFont tileSet = tiles[h];
				x += tileSet.offsetX[index];
				y += tileSet.offsetY[index];
				h = x + tileSet.advance[index];
				cy = y + tileSet.glyphHeight[index];
				return rect(x, y, h, cy);
			}
		}
		
		return emptyBounds();
	}
	
	/**
	 * In the map role, width and tileHeight are the tile size in pixels, taken from the frame set.
	 * spacing holds a fixed viewport width of 176, and areaHeight holds the viewport height.
	 */
	public BitmapFont(BitmapFont tiles[], BitmapFont layers[],
			int[] layerIndex, int viewWidth, int viewHeight) {
		clipLeft = new int[5];
		clipRight = new int[5];
		clipTop = new int[5];
		clipBottom = new int[5];
		width = tiles[0].clipCount;
		tileHeight = tiles[0].height;
		hashMask = layers[0].height * width;
		height = layers[0].width * tileHeight;
		spacing = 176;
		areaHeight = viewHeight;
		this.tiles = tiles;
		this.layers = layers;
		this.layerIndex = layerIndex;
		// This is the number of tiles that covers the viewport, rounded up, plus one spare for a
		// partly visible edge. With 16-pixel tiles it is 11 + 0 + 1 = 12; with 24-pixel tiles it
		// is 7 + 1 + 1 = 9.
		cols = (spacing / width ) + ((spacing % width > 0) ? 1 :0 ) + 1;
		rows = (areaHeight/tileHeight) + ((areaHeight % tileHeight > 0) ? 1 :0) + 1;
		bufferCols = cols * width;
		bufferRows = rows * tileHeight;
		buffer = Image.createImage(bufferCols, bufferRows);
		bufferGraphics = buffer.getGraphics();
		// The whole viewport is registered as the first clip region.
		addClip(0, 0, spacing, areaHeight);
	}

	/**
	 * Only cells inside the cached window of cols by rows, starting at offset and scrollY, are
	 * repainted. The window wraps by modulo inside the cache image.
	 */
	public void paintCell(int dx, int y) {
		if (dx < offset || y < scrollY || dx >= offset + cols
				|| y >= scrollY + rows) {
			return;
		}
		int x = (dx % cols) * width;
		int by = (y % rows) * tileHeight;
		for (int i = 0; i < layers.length; i++)
			if (layers[i] != null) {
				int index = layers[i].cellAt(dx, y);
				if (index > 0)
					tiles[layerIndex[i]].drawGlyph(bufferGraphics, x, by,
							index - 1, 0);
			}
	}

	/**
	 * Reads an unsigned little-endian 16-bit value, so bytes 0x34, 0x12 give 0x1234. The first
	 * byte is consumed even when the second one is missing.
	 */
	public static int readShort(InputStream in) throws IOException {
		int b1 = in.read();
		int b2 = in.read();
		if ((b1 != -1) && (b2 != -1)) {
			return b1 | (b2 << 8);
		}
		throw new EOFException();
	}

	/**
	 * The grid header is the row length, the row count and one short that is skipped. The cells
	 * follow as one byte each.
	 */
	public BitmapFont(DataInputStream in) throws IOException {
		height = readShort(in);
		width = readShort(in);
		readShort(in);
		cells = new byte[height * width];
		in.readFully(cells);
	}

	/**
	 * Builds one frame that covers the whole image. clipCount holds the frame width in this role.
	 */
	private BitmapFont(Image image, int width, int height) {
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		pages = (new Image[] { image });
		this.width = 1;
		clipCount = imageWidth;
		this.height = imageHeight;
		int glyph = 0;
		offsetX = new short[this.width];
		int j = 0;
		offsetY = new short[this.width];
		originX = new short[this.width];
		originY = new short[this.width];
		advance = new short[this.width];
		glyphHeight = new short[this.width];
		cells = new byte[this.width];
		// The step sizes equal the image size, so each loop body runs once.
		for (; j < image.getHeight(); j += imageHeight) {
			for (int k = 0; k < image.getWidth(); k += imageWidth) {
				offsetX[glyph] = 0;
				offsetY[glyph] = 0;
				originX[glyph] = (short) k;
				originY[glyph] = (short) j;
				advance[glyph] = (short) imageWidth;
				glyphHeight[glyph] = (short) imageHeight;
				cells[glyph] = 0;
				glyph++;
			}
		}
	}

	public BitmapFont(Image image) {
		this(image, 1, 1);
	}

	/**
	 * The .off layout is the frame count, two header shorts, then six shorts per frame: offset x
	 * and y, source x and y, width, and height.
	 */
	private BitmapFont(Image[] images, InputStream in) throws IOException {
		pages = images;
		width = readShort(in);
		clipCount = readShort(in);
		height = readShort(in);
		offsetX = new short[width];
		offsetY = new short[width];
		originX = new short[width];
		originY = new short[width];
		advance = new short[width];
		glyphHeight = new short[width];
		cells = new byte[width];
		int glyph = 0;
		for (; glyph < width; glyph++) {
			offsetX[glyph] = (short) readShort(in);
			offsetY[glyph] = (short) readShort(in);
			originX[glyph] = (short) readShort(in);
			originY[glyph] = (short) readShort(in);
			advance[glyph] = (short) readShort(in);
			glyphHeight[glyph] = (short) readShort(in);
			cells[glyph] = 0;
		}
		// Page indices are optional trailing data. If the stream ends early, the frames not yet
		// read keep page 0.
		try {
			for (glyph = 0; glyph < width; glyph++)
				cells[glyph] = (byte) readShort(in);
		} catch (EOFException ignored) {
		}
	}

	/**
	 * This is an open-addressed table with the key in the even slot and the value in the odd slot
	 * after it. Probing steps two slots at a time and stops at the key or at an empty slot, which
	 * holds 0. A miss returns defaultChar.
	 */
	private char lookup(char key) {
		int i = key * 160481219;
		char c;
		do {
			// Because + binds tighter than &, this is (i + 2) & hashMask. The mask keeps i even
			// and within range: with hashMask 510, i falls in 0 to 510.
			i = i + 2 & hashMask;
			c = table[i];
		} while ((c != key) && (c != 0));
		
		if (c != 0)
			return table[i + 1];
		else
			return defaultChar;
	}

	/**
	 * Each character adds its advance plus spacing. Characters whose advance is zero or negative
	 * add offset instead.
	 */
	public int measure(char text[], int offset, int len) {
		int width = 0;
		// Measures from the start of the array; offset is not applied.
		for (int i = 0; i != len; i++) {
			int glyph = lookup(text[i]);
			short adv = advance[glyph];
			if (adv > 0)
				width += adv + spacing;
			else
				width += this.offset;
		}
		return width;
	}

	/**
	 * Loads name_00.png, name_01.png and so on, two digits from i/10 and i%10, until loadImage
	 * returns null. If none of these load, it falls back to name.png. Frame geometry comes from
	 * name.off.
	 */
	public static BitmapFont loadPages(String name) throws IOException {
		int i = 0;
		Stack stack = new Stack();
		do {
			stack.push(GameScreen.loadImage((new StringBuffer()).append(name)
							.append("_").append(i / 10).append(
									i % 10).append(".png").toString()));
			i++;
		} while (stack.peek() != null);
		// Removes the null pushed by the failed load that ended the loop.
		stack.pop();
		if (stack.size() == 0) {
			Image img = GameScreen.loadImage((new StringBuffer()).append(name)
					.append(".png").toString());
			if (img != null)
				stack.push(img);
		}
		Image[] results = new Image[stack.size()];
		stack.copyInto(results);
		InputStream in = GameScreen.openResourceStream((new StringBuffer()).append(name).append(".off").toString());
		BitmapFont result;
		try {
			result = new BitmapFont(results, in);
		} finally {
			in.close();
		}
		return result;
	}

	/**
	 * If the key is already present, the first value is kept. Probing needs a free slot, which the
	 * table sizing in the charset constructor provides.
	 */
	private void insert(char key, char value) {
		int i = key * 160481219;
		do {
			i = i + 2 & hashMask;
			if (table[i] == key)
				return;
		} while (table[i] != 0);
		table[i] = key;
		table[i + 1] = value;
		return;
	}

	/**
	 * The arrays hold five regions. Once they are full, region 0 is reset to the whole viewport
	 * and clipCount is left as it is. Regions entirely outside the viewport are dropped; the rest
	 * are clamped, so (-10,20,200,50) becomes (0,20,176,50).
	 */
	public void addClip(int cx0, int cy0, int cx1, int cy1) {
		if (clipCount >= clipLeft.length) {
			clipLeft[0] = 0;
			clipTop[0] = 0;
			clipRight[0] = spacing;
			clipBottom[0] = areaHeight;
			return;
		}
		if (cx1 < 0 || cx0 > spacing || cy1 < 0 || cy0 > areaHeight) {
			return;
		}
		if (cx0 < 0) {
			cx0 = 0;
		}
		if (cy0 < 0) {
			cy0 = 0;
		}
		if (cx1 > spacing) {
			cx1 = spacing;
		}
		if (cy1 > areaHeight) {
			cy1 = areaHeight;
		}
		clipLeft[clipCount] = cx0;
		clipTop[clipCount] = cy0;
		clipRight[clipCount] = cx1;
		clipBottom[clipCount] = cy1;
		clipCount++;
	}

	/**
	 * Any failure, including an IOException, is thrown on unchanged through rethrow without being
	 * declared.
	 */
	public static BitmapFont loadFont(String name) {
		BitmapFont pageFont;
		try {
			pageFont = loadPages(name);
			DataInputStream in = GameScreen.openResourceStream((new StringBuffer()).append(name)
					.append(".fnt").toString());
			BitmapFont result;
			try {
				result = new BitmapFont(in, pageFont);
			} finally {
				in.close();
			}
			return result;
		} catch (Throwable thrown) {
			throw BitmapFont.<RuntimeException>rethrow(thrown);
		}
	}

	/**
	 * In the font role, clipCount and width are x and y draw offsets. scrollY is subtracted for
	 * BOTTOM and height for BASELINE. The mask 0xd selects among HCENTER, LEFT and RIGHT; the mask
	 * 0x70 selects among TOP, BOTTOM and BASELINE.
	 */
	public void drawChars(Graphics g, char text[], int offset,
			int len, int x, int y, int anchor) {
		x += clipCount;
		y += width;
		if (anchor != 0) {
			switch (anchor & 0xd) {
			case Graphics.HCENTER:
				// Centering subtracts half the measured width, so a 40-pixel string moves left by
				// 20.
				x -= measure(text, 0, len) >> 1;
				break;

			case Graphics.RIGHT:
				x -= measure(text, 0, len);
				break;
			}
			switch (anchor & 0x70) {
			case Graphics.BOTTOM:
				y -= scrollY;
				break;

			case Graphics.BASELINE:
				y -= height;
				break;
			}
		}
		for (int i = 0; i != len; i++) {
			int glyph = lookup(text[i]);
			short adv = advance[glyph];
			if (adv > 0) {
				// originX shifts each character by its own horizontal bearing before the frame is
				// drawn from parentFont.
				parentFont.drawGlyph(g, x - originX[glyph], y, glyph, 0);
				x += adv + spacing;
			} else {
				x += this.offset;
			}
		}
	}

	public void drawString(Graphics g, String text, int x,
			int y, int anchor) {
		// The static buffer is shared by every instance and only grows, never shrinks.
		if (scratch == null || scratch.length < text.length()) {
			scratch = new char[text.length()];
		}
		text.getChars(0, text.length(), scratch, 0);
		drawChars(g, scratch, 0, text.length(), x, y, anchor);
	}

	/**
	 * Measures only the first len characters. If len exceeds the text length, getChars throws.
	 */
	public int measureString(String text, int len) {
		if (scratch == null || scratch.length < len) {
			scratch = new char[len];
		}
		text.getChars(0, len, scratch, 0);
		return measure(scratch, 0, len);
	}

	// Scrolls the tile cache to (sx, sy), painting newly exposed columns and rows,
	// then blits the cache into every clip region.
	public void paintMap(Graphics g, int x, int y, int sx, int sy) {
		// The current clip is saved here so it can be restored after the per-region clipping
		// below.
		int lclip = g.getClipX();
		int tclip = g.getClipY();
		int wclip = g.getClipWidth();
		int hclip = g.getClipHeight();
		int osx = sx / width;
		int osy = sy / tileHeight;
		// offset moves one column at a time toward the target. The column entering the window is
		// painted at the right edge, offset + cols - 1, when moving right, or at offset when
		// moving left. A jump of n columns repaints n columns.
		while (osx != offset) {
			int col;
			if (osx <= offset) {
				offset--;
				col = offset;
			} else {
				offset++;
				col = offset + cols - 1;
			}
			for (int row = 0; row < rows; row++) {
				int rx = (col % cols) * width;
				int ry = ((row + osy) % rows) * tileHeight;
				for (int layer = 0; layer < layers.length; layer++) {
					if (layers[layer] == null)
						continue;
					int index = layers[layer].cellAt(col, (row + osy));
					if (index > 0)
						tiles[layerIndex[layer]].drawGlyph(
								bufferGraphics, rx, ry, index - 1, 0);
				}

			}

		}

		// Rows are brought up to date in the same way, after the columns, using the new column
		// position osx.
		while (osy != scrollY) {
			int row;
			if (osy <= scrollY) {
				scrollY--;
				row = scrollY;
			} else {
				scrollY++;
				row = scrollY + rows - 1;
			}
			for (int col = 0; col < cols; col++) {
				int rx = ((col + osx) % cols) * width;
				int ry = (row % rows) * tileHeight;
				for (int layer = 0; layer < layers.length; layer++) {
					if (layers[layer] == null)
						continue;
					int index = layers[layer].cellAt((col + osx), row);
					if (index > 0)
						tiles[layerIndex[layer]].drawGlyph(
								bufferGraphics, rx, ry, index - 1, 0);
				}

			}

		}

		for (int i = 0; i < clipCount; i++) {
			g.setClip(lclip, tclip, wclip, hclip);
			// Each region is intersected with the saved clip and with the viewport before the
			// cache is drawn.
			g.clipRect(x, y, spacing, areaHeight);
			g.clipRect(x + clipLeft[i], y + clipTop[i], clipRight[i]
					- clipLeft[i], clipBottom[i] - clipTop[i]);
			// The cache is tiled across the viewport. With sx 40 and a cache 192 pixels wide, mx
			// starts at -40 and then at 152, and the loop stops once mx reaches 176.
			int my = sy < 0 ? -sy : -(sy % bufferRows);
			for (; my < areaHeight; my += bufferRows) {
				for (int mx = -(sx % bufferCols); mx < spacing; mx += bufferCols)
					g.drawImage(buffer, mx + x, my + y, 0);

			}

		}

		g.setClip(lclip, tclip, wclip, hclip);
	}

	/**
	 * Clips to the frame's destination rectangle, then draws the whole page shifted so that the
	 * frame's source corner lands on that rectangle. A frame with zero width or height draws
	 * nothing and leaves the clip unchanged.
	 */
	public void drawGlyph(Graphics g, int x, int y, int glyph, int offset) {
		int lclip = g.getClipX();
		int tclip = g.getClipY();
		int wclip = g.getClipWidth();
		int hclip = g.getClipHeight();
		x += offsetX[glyph];
		y += offsetY[glyph];
		short w = advance[glyph];
		short h = glyphHeight[glyph];
		if (w >= 1 && h >= 1) {
			g.clipRect(x, y, w, h);
			x -= originX[glyph];
			y -= originY[glyph];
			try {
				// An invalid page index is swallowed so the clip is still restored.
				g.drawImage(pages[cells[glyph]], x, y, Graphics.TOP | Graphics.LEFT);
			} catch (RuntimeException ignored) {
			}
			g.setClip(lclip, tclip, wclip, hclip);
		}
	}

	private BitmapFont(InputStream in, BitmapFont pageFont) throws IOException {
		parentFont = pageFont;
		// The file must start with two fixed bytes. Flag bit 0 is required, and any bit above 0x40
		// is rejected.
		if (in.read() != 240 || in.read() != 39) {
			throw new IOException("Not a font charset file.");
		}
		int flags = readShort(in);
		if ((flags & 1) == 0 || (flags & 0xffffff80) != 0) {
			throw new IOException("Font charset file is unsupported");
		}
		int chars = readShort(in);
		int pairs = (flags & 0x40) != 0 ? readShort(in) : 0;
		int bits = 0;
		// The table gets at least a third more slots than entries. For 95 characters and no pairs,
		// j = 128, which has 8 bits, so the table is 512 chars, or 256 slots, and hashMask is 510.
		int j = ((chars + pairs + 1) * 100 / 75);
		for (int i = j; i != 0; i >>= 1) {
			bits++;
		}
		bits = 1 << (bits + 1);
		table = new char[bits];
		hashMask = bits - 2;
		for (int k = 0; k != chars; k++) {
			int key = readShort(in);
			// Each character code in the file maps to its position, which is the glyph index.
			insert((char) key, (char) k);
		}

		defaultChar = (char) readShort(in);
		for (int k = 0; k != pairs; k++) {
			int key = readShort(in);
			int val = readShort(in);
			insert((char) key, (char) val);
		}

		// Character 160 takes the same glyph as the space. It is inserted after the pairs, so an
		// explicit pair for it wins.
		insert((char) 160, lookup(' '));
		scrollY = (flags & 4) != 0 ? readShort(in)
				: pageFont.height;
		height = (flags & 8) != 0 ? readShort(in)
				: pageFont.height;
		spacing = (flags & 0x10) != 0 ? (short) readShort(in)
				: (short) 1;
		if ((flags & 2) != 0) {
			originX = new short[chars];
			advance = new short[chars];
			for (int k = 0; k != chars; k++) {
				originX[k] = (short) readShort(in);
				// spacing is subtracted here because measure and drawChars add it back.
				advance[k] = (short) (readShort(in) - spacing);
			}

		} else {
			advance = pageFont.advance;
			// Without per-character metrics, the arrays of the frame set are shared and not
			// copied.
			originX = pageFont.offsetX;
		}
		offset = readShort(in);
		if ((flags & 0x20) != 0) {
			clipCount = (short) readShort(in);
			width = (short) readShort(in);
		} else {
			clipCount = (short) (width = 0);
		}
	}

	// Rethrows a checked exception without declaring it.
	public static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Erasure makes the cast to T unchecked, so the throwable propagates as it is.
		throw (T) thrown;
	}
}
