/*
 * Loads a tiled area from a resource stream, draws the visible part of its tile grid, and answers
 * tile collision and line-of-sight queries against it. Background tile sheets live in a static
 * cache shared by all maps. clearUsage resets their counts, each loadArea adds one to the count
 * for its area's sheet, and updateImages then frees the unused sheets and loads the used ones.
 * setViewport must run after updateImages, because it reads the cached sheet, and before draw.
 * Every grid lookup wraps its column and row by the map size, so the playfield covers the map
 * twice horizontally.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap {

	/**
	 * Background sheet cache with slots for indices 0 to 7, shared by every map and filled by
	 * updateImages.
	 */
	private static Image[] bgImages;
	/**
	 * Per-slot reference counts, rebuilt between clearUsage and updateImages.
	 */
	private static int[] bgUsage;
	
	private int bgIndex;
	public Image bgImage;
	private int tilesPerRow;
	public int tileSize;
	
	public int columns;
	private int rows;
	/**
	 * One unsigned byte per cell in row-major order; value 0 is an empty cell.
	 */
	public byte[] tileIndices;
	/**
	 * Per tile value: the low 14 bits pick the source tile in the sheet, bits 14-15 pick the
	 * transform, and bits 16-23 hold collision flags. Slot 0 stays 0, so empty cells never
	 * collide.
	 */
	private int[] tileInfo;
	private int mapPixelWidth;
	private int mapPixelHeight;
	/**
	 * Twice the map's pixel width, so queries cover two horizontal copies of the map.
	 */
	public int clipWidth;
	public int clipHeight;
	
	private int viewX;
	private int viewY;
	private int viewCols;
	private int viewRows;
	private int startCol;
	private int startRow;
	/**
	 * Playfield size in tiles (double the columns, the rows as they are), used as traceLine's
	 * bounds.
	 */
	private int stepX;
	private int stepY;
	private int scrollX;
	private int scrollY;

	private Graphics graphics;
	private Image cacheImage;

	// shapes and triggers read from the area file
	short[] rects;
	short[] pointA;
	short[] pointB;
	short[] shapeFlags;
	short[] shapeStart;
	short[] shapeLength;
	short[] shapeData;
	Trigger[] triggers;
	
	// five values per entity record
	private short[] entities;
	

	public static void init(int t) {
		bgImages = new Image[8];
		bgUsage = new int[8];
	}
	
	public static void clearUsage() {
		int len = bgUsage.length;
		for (int t = 0; t < len; t++) {
			bgUsage[t] = 0;
		}
	}
	
	/**
	 * Unused sheets are dropped before any new sheet is loaded, so memory can be freed before the
	 * loads happen.
	 */
	public static void updateImages() {
		int len = bgUsage.length;
		for (int t = 0; t < len; t++) {
			if (bgUsage[t] == 0 && bgImages[t] != null) {
				bgImages[t] = null;
			}
		}
		for (int t = 0; t < len; t++) {
			if (bgUsage[t] > 0 && bgImages[t] == null) {
				String name = "/bg" + t;
				bgImages[t] = Util.loadImage(name);
			}
		}		
	}
	
	public final void setViewport(int x, int y, int width, int height) {
		bgImage = bgImages[bgIndex];
		tilesPerRow = bgImage.getWidth() / tileSize;
		viewX = x;
		viewY = y;
		clipWidth = 2 * mapPixelWidth;
		clipHeight = 1 * mapPixelHeight;
		startCol = -1073741824;
		stepX = 2 * columns;
		stepY = 1 * rows;
		// One more than the tiles spanned by x, plus one more if x ends partway into a tile. For
		// example, tileSize 16 and x 40 give 2 + 1 + 1 = 4.
		viewCols = x / tileSize + 1 + (x % tileSize != 0 ? 1 : 0);
		viewRows = y / tileSize + 1 + (y % tileSize != 0 ? 1 : 0);
	}
	
	public final void release() {
		cacheImage = null;
		graphics = null;
	}
	
	public final void draw(int x, int y) {
		Graphics g = GMIDlet.graphics;
		startCol = x / tileSize;
		startRow = y / tileSize;
	    int endCol = startCol + viewCols;
	    int endRow = startRow + viewRows;
		scrollX = 0;
		scrollY = 0;
		
		// The pixel offset inside the first tile. Shifting the origin back by it lets drawTile
		// place tiles on whole-tile positions, and the translate at the end restores the origin.
		int tx = x - startCol * tileSize;
		int ty = y - startRow * tileSize;
		g.translate(-tx, -ty);
		g.setClip(0, 0, clipWidth, clipHeight);
		
		for (int col = startCol; col < endCol; col++) {
		    for (int row = startRow; row < endRow; row++) {
				drawTile(g, col, row);
			}
		}
		g.translate(tx, ty);
	}
	
	private void drawTile(Graphics g, int x, int y) {
		// The modulo wraps positions beyond the map back onto it, so column columns + 3 draws the
		// same cell as column 3.
		int index = x % columns + y % rows * columns;
		int n = tileIndices[index] & 255;
		if (n == 0) return;

		// Because scrollX and scrollY are zero and draw only passes cells from startCol to endCol
		// - 1, this leaves the cell's offset from the first visible tile.
		x = (x - startCol + scrollX + viewCols) % viewCols;
		y = (y - startRow + scrollY + viewRows) % viewRows;
		x *= tileSize;
		y *= tileSize;
		int tileInfo = this.tileInfo[n];
		n = tileInfo & 0x3FFF;
		// For example, tile info 0x4005 with 8 tiles per sheet row and tileSize 16 gives source
		// (80, 0), drawn mirrored.
		int sx = n % tilesPerRow * tileSize;
		int sy = n / tilesPerRow * tileSize;
		int trans = Sprite.TRANS_NONE;
		// the top two bits of a tile's info select its transform
		switch (tileInfo & 0xC000) {
			case 0x4000: trans = Sprite.TRANS_MIRROR; break;
			case 0x8000: trans = Sprite.TRANS_MIRROR_ROT180; break;
			case 0xC000: trans = Sprite.TRANS_ROT180; break;
		}
		g.drawRegion(bgImage, sx, sy, tileSize, tileSize, trans, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	
	private void readHeader(DataInputStream in) throws IOException {
		bgIndex = in.readByte();
		tileSize = in.readByte();
		columns = in.readShort();
		rows = in.readShort();
		int len = columns * rows;
		tileIndices = new byte[len];
		in.readFully(tileIndices);

		// The count byte excludes the empty tile 0, so the array gets one extra slot and reading
		// starts at 1.
		int tiles = (1 + (in.readByte() & 255));
		tileInfo = new int[tiles];
		for (int t = 1; t < tiles; t++) {
			tileInfo[t] = Util.readPacked(in);
		}
		
		mapPixelWidth = tileSize * columns;
		mapPixelHeight = tileSize * rows;
	}
	
	public final int getTileAt(int x, int y) {
		if (x < 0 || x >= clipWidth || y < 0 || y >= clipHeight) {
			return 0;
		}
		x = Math.max(0, Math.min(x, clipWidth - 1)) / tileSize;
		y = Math.max(0, Math.min(y, clipHeight - 1)) / tileSize;
		int index = x % columns + y % rows * columns;
		int n = tileIndices[index] & 255;
		// Returns the tile's collision flags ORed with its cell index, or 0 if it has no flags.
		// For example, cell 37 with flags 0x30000 gives 0x30025.
		if ((n = tileInfo[n] & 0xFF0000) != 0) n |= index;
		return n;
	}
	
	/**
	 * Scans the tiles under the rectangle top-left first when topDown is set, otherwise
	 * bottom-right first, and returns the first colliding tile as its cell index ORed with its
	 * flags. A hit always has a nonzero flag byte, so it can't be mistaken for the 0 that means no
	 * hit, even at cell 0.
	 */
	public final int findTileInRect(int left, int top, int right, int bottom, boolean topDown) {
		if (right < 0 || left >= clipWidth || bottom < 0 || top >= clipHeight) {
			return 0;
		}
		
		int startCol = Math.max(left, 0) / tileSize;
		int endCol = Math.min(right, clipWidth - 1) / tileSize;
		int startRow = Math.max(top, 0) / tileSize;
		int endRow = Math.min(bottom, clipHeight - 1) / tileSize;

		if (topDown) {
			for (int y = startRow; y <= endRow; y++) {
			    for (int x = startCol; x <= endCol; x++) {
					int index = x % columns + y % rows * columns;
					int n = tileIndices[index] & 255;
					n = tileInfo[n] & 0xFF0000;
					if (collidesTile(left, top, right, bottom, x, y, n)) {
						return index | n;
					}
				}
			}
		} else {
			for (int y = endRow; y >= startRow; y--) {
			    for (int x = endCol; x >= startCol; x--) {
					int index = x % columns + y % rows * columns;
					int n = tileIndices[index] & 255;
					n = tileInfo[n] & 0xFF0000;
					if (collidesTile(left, top, right, bottom, x, y, n)) {
						return index | n;
					}
				}
			}
		}
		
		return 0;
	}
	
	private boolean collidesTile(int left, int top, int right, int bottom, int x, int y, int info) {
		// bits above 0xF0000 make the whole tile solid; 0x10000..0x80000 mark its quarters
		if ((info & 0xF00000) != 0) {
			return true;
		}
		int coll = info & 0xF0000;
		if (coll == 0) {
			return false;
		} else if (coll == 0xF0000) {
			return true;
		}
		// Tile corner in pixels. With tileSize 16, half is 8 and each quarter is an 8 by 8 box. An
		// odd size rounds half down.
		int tx = x * tileSize;
		int ty = y * tileSize;
		int half = tileSize / 2;
		if ((info & 0x10000) != 0 && Util.intersects(tx, ty, tx + half, ty + half, left, top, right, bottom)) {
			return true;
		}
		if ((info & 0x20000) != 0 && Util.intersects(tx + half, ty, tx + tileSize, ty + half, left, top, right, bottom)) {
			return true;
		}
		if ((info & 0x40000) != 0 && Util.intersects(tx, ty + half, tx + half, ty + tileSize, left, top, right, bottom)) {
			return true;
		}
		if ((info & 0x80000) != 0 && Util.intersects(tx + half, ty + half, tx + tileSize, ty + tileSize, left, top, right, bottom)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Steps tile by tile from the start point's tile toward the end point's tile, using the
	 * integer error terms below, and returns the first nonzero tile value. It returns 0 if the
	 * path leaves the playfield or reaches the end tile clear. For example, a step of 4 columns
	 * and 2 rows starts with err 0, err1 4 and err2 8, so the row moves on every second column.
	 */
	public final int traceLine(int x1, int y1, int x2, int y2) {
		// Bresenham line
		int x = x1 / tileSize;
		int y = y1 / tileSize;
		int ex = x2 / tileSize;
		int ey = y2 / tileSize;

		int dx = ex - x;
		int dy = ey - y;
		int sdx = (dx > 0 ? +1 : -1); 
		int sdy = (dy > 0 ? +1 : -1); 
		dx = Math.abs(dx);
		dy = Math.abs(dy);
		
		if (dx >= dy) {
			int err = (dy << 1) - dx;
			int err1 = (dy << 1);
			int err2 = (dx << 1);
			while (x != ex) {
				if (x < 0 || x >= stepX || y < 0 || y >= stepY) {
					return 0;
				}
				int n = getTileValue(x, y);
				if (n != 0) return n;
				if (err >= 0) {
					y += sdy;
					err -= err2;
				}
				err += err1;
				x += sdx;
			}
		} else {
			int err = (dx << 1) - dy;
			int err1 = (dx << 1);
			int err2 = (dy << 1);
			while (y != ey) {
				if (x < 0 || x >= stepX || y < 0 || y >= stepY) {
					return 0;
				}
				int n = getTileValue(x, y);
				if (n != 0) return n;
				if (err >= 0) {
					x += sdx;
					err -= err2;
				}
				err += err1;
				y += sdy;
			}
		}
		// The loops stop before testing the end tile, so it is checked here. When both points
		// share a tile, this is the only test.
		if (x < 0 || x >= stepX || y < 0 || y >= stepY) {
			return 0;
		}
		return getTileValue(x, y);
	}
	
	private int getTileValue(int x, int y) {
		// Same encoding as getTileAt, but without the pixel bounds check, so callers pass tile
		// coordinates already in range.
		int index = x % columns + y % rows * columns;
		int n = tileIndices[index] & 255;
		if ((n = tileInfo[n] & 0xFF0000) != 0) n |= index;
		return n;
	}
	
	
	
	public static TileMap loadArea(int index) {
        TileMap map = new TileMap();
        // Sections must be read in this order: header, background byte, entities, shapes,
        // triggers.
        InputStream in = GMIDlet.instance.getClass().getResourceAsStream("/a" + index);
        String msg = "missing area: " + index;
        int bgIndex = 0;
        try {
        	DataInputStream dis = new DataInputStream(in);
        	map.readHeader(dis);
        	// The sheet counted below is this byte, not the header's index that setViewport later
        	// reads.
        	bgIndex = dis.readUnsignedByte();
        	map.readEntities(dis);
        	map.readShapes(dis);
        	map.readTriggers(dis);
        } catch (Exception e) {
        	// a broken area file leaves the map partly loaded
        } finally {
        	try {
        		in.close();
        	} catch (Exception e) {}
        }
		// Runs even after a failed read, counting slot 0 if the failure came before the background
		// byte.
		bgUsage[bgIndex]++;
		return map;
	}
	
	private void readEntities(DataInputStream in) throws IOException {
		int len = in.readUnsignedShort();
		entities = new short[5 * len];
		for (int t = 0, i = 0; t < len; t++) {
			int x = in.readUnsignedShort();
			int y = in.readUnsignedShort();
			int type = in.readUnsignedByte();
			int tag = in.readUnsignedByte();
			int param = in.readUnsignedShort();
			// Unsigned values above 32767 are stored as negative shorts, so readers must mask them
			// back with 0xFFFF.
			entities[i++] = (short) x;
			entities[i++] = (short) y;
			entities[i++] = (short) type;
			entities[i++] = (short) tag;
			entities[i++] = (short) param;
		}
	}
	
	
	private void readShapes(DataInputStream in) throws IOException {
		int len = in.readUnsignedShort();
		rects = new short[4 * len];
		for (int t = 0, i = 0; t < len; t++) {
			int x = in.readUnsignedShort();
			int y = in.readUnsignedShort();
			int right = in.readUnsignedShort();
			int bottom = in.readUnsignedShort();
			rects[i++] = (short) x;
			rects[i++] = (short) y;
			rects[i++] = (short) right;
			rects[i++] = (short) bottom;
		}
		len = in.readUnsignedShort();
		// With no shapes, the shape arrays stay null.
		if (len == 0) {
			return;
		}
		int len2 = in.readUnsignedShort();
		// A single pool holding every shape's values; shapeStart and shapeLength give each shape's
		// slice of it.
		shapeData = new short[len2];

		int index = 0;
		pointA = new short[len];
		pointB = new short[len];
		shapeFlags = new short[len];
		shapeStart = new short[len];
		shapeLength = new short[len];
		for (int t = 0; t < len; t++) {
			int pos = in.readInt();
			// Bits 0-11 and 12-23 give the coordinates, each doubled, and the top byte gives the
			// flags, whose top two bits set the value count (0, 1, 2, or 3 for a count byte that
			// follows). For example, 0x80003005 gives (10, 6), flags 0x80 and 2 values.
			int x = 2 * (pos & 4095);
			int y = 2 * ((pos >>> 12) & 4095);
			pos >>>= 24;
			int flags = pos;
			pos >>>= 6;
			pos &= 3;
			int vlen = 0;
			if (pos == 0) vlen = 0;
			else if (pos == 1) vlen = 1;
			else if (pos == 2) vlen = 2;
			else if (pos == 3) vlen = in.readUnsignedByte();
			pointA[t] = (short) x;
			pointB[t] = (short) y;
			shapeFlags[t] = (short) flags;
			shapeStart[t] = (short) index;
			shapeLength[t] = (short) vlen;
			for (int i = 0; i < vlen; i++) {
				shapeData[index++] = in.readShort();
			}
		}
	}
	
	
	private void readTriggers(DataInputStream in) throws IOException {
		int len = in.readUnsignedShort();
		triggers = new Trigger[len];
		for (int t = 0; t < len; t++) {
			int kind = in.readUnsignedByte();
			int spriteId = in.readUnsignedByte();
			short startX = in.readShort();
			short startY = in.readShort();
			int param = in.readUnsignedByte();
			int subtype = in.readUnsignedByte();
			int flags = in.readUnsignedByte();
			short rectIndex = in.readShort();
			short zoneId = in.readShort();
			short delay = in.readShort();
			short pathStart = in.readShort();
			// Each record ends with a short that is read but not kept, which keeps the next record
			// aligned.
			in.readShort();
			Trigger trigger = new Trigger();
			trigger.kind = (byte) kind;
			trigger.param = (byte) param;
			trigger.startX = startX;
			trigger.startY = startY;
			trigger.spriteId = (short) spriteId;
			trigger.subtype = (byte) subtype;
			trigger.flags = (byte) flags;
			// The low bit of param.
			trigger.variant = ((param & 1) == 0 ? (byte) 0 : (byte) 1);
			trigger.rectIndex = rectIndex;
			trigger.zoneId = zoneId;
			trigger.delay = delay;
			trigger.pathStart = pathStart;
			triggers[t] = trigger;
		}
	}
	
}
