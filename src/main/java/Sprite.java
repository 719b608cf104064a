/*
 * Holds animated sprites built from tiles. Each sprite has variants (a 5-byte header of a flag
 * byte and left, top, right, bottom bounds, then 4-byte tile entries), sequences of timed frames
 * that pick a variant and may move the sprite, and optional per-variant layer masks that hide
 * tiles. Static tables shared by all sprites hold tile records, images, per-image frame spans and
 * use counts. Loading goes initImageTables, readTiles, initSprites, then readSprite per library
 * entry, since readTiles marks imageUsed and readSprite reads tileRecords for bounds. addImageUses
 * and refreshImages then load images that have uses and drop those without.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Sprite 
{

	
    public int type;
    /**
     * Four shorts per variant from the tile extents: min x, min y, max x, max y. Only collidesWith
     * reads them.
     */
    private short[] bounds;
    /**
     * Each row holds type, loop limit and a third short not read by this class, then frames of 4
     * shorts (ticks, dx, dy, variant), or 2 shorts (ticks, variant) when type is 4.
     */
    private short[][] sequences;
    private byte[][] variants;
    /**
     * Per variant, a list of 64-bit masks. highlight picks one, and bit n of it keeps tile n
     * drawn. Null when the sprite was read without masks.
     */
    private long[][] layerMasks;
    public short offsetX;
    public short offsetY;
    public boolean visible = true;
    public byte highlight = -1;
    /**
     * Frame offset into an image's consecutive slots, applied at draw time.
     */
    public byte flip;
    public byte direction = 0;    
    /**
     * -1 hides the sprite in draw and collidesWith.
     */
    private short variant = 0;
    private short sequence = -1;
    /**
     * Index in the sequence row of the next short to read. It is -1 once a limited sequence has
     * ended.
     */
    private short sequencePos = -1;
    /**
     * Updates left for the current frame. The frame advances when this drops to -1.
     */
    private short frameTicks;
    private short loopCount;
    static Sprite[] library;
    /**
     * Per sprite id, non-zero once its tiles have been counted in useCounts.
     */
    private static int[] loadCounts;
    private static Image[] images;
    /**
     * Per image slot, the flags byte from GMIDlet.readImageSet, with the frame count in the low 7
     * bits.
     */
    private static byte[] imageSpans;
    /**
     * Set by readTiles for images some tile references. refreshImages frees or loads only these.
     */
    private static boolean[] imageUsed;
    private static int[] useCounts;
    /**
     * Five unsigned bytes per tile: source x, source y, width, height, image index.
     */
    private static byte[] tileRecords;
    /**
     * The whole resource blob, held only during refreshImages.
     */
    private static byte[] resourceData;

    public Sprite() {
    }

    public Sprite(int index) {
        this.copyFrom(library[index]);
    }
    
    public final void setType(int i) 
    {
        this.copyFrom(library[i]);
    }
    
    /**
     * Arrays are copied by reference, so changing their contents shows in every copy of the same
     * library entry. Position and animation state become independent.
     */
    public final void copyFrom(Sprite src) 
    {
        this.type = src.type;
        this.layerMasks = src.layerMasks;
        this.sequences = src.sequences;
        this.variants = src.variants;
        this.bounds = src.bounds;
        this.offsetX = src.offsetX;
        this.offsetY = src.offsetY;
        this.visible = src.visible;
        this.highlight = src.highlight;
        this.flip = src.flip;
        this.direction = src.direction;
        this.variant = src.variant;
        this.sequence = src.sequence;
        this.sequencePos = src.sequencePos;
        this.frameTicks = src.frameTicks;
        this.loopCount = src.loopCount;
    }

    /**
     * Draws each tile of the current variant top-left anchored (anchor 20 is TOP | LEFT) at x +
     * offsetX + tileX, y + offsetY + tileY.
     */
    public final void draw(int x, int y) {
    	
        if (visible && variant != -1) 
        {
            int baseX = x + offsetX;
            int baseY = y + offsetY;
            byte flip = direction;
            int transform = 0;
            byte[] data = variants[variant];
            // Mirroring needs header byte 0 to be 2 and a non-zero direction. Transform 2 is the
            // MIDP mirror transform.
            if (data[0] == 2 && flip != 0) {
                transform = 2;
            }

            // All bits set draws every tile. A negative highlight, or one past the variant's mask
            // list, also falls back to this.
            long mask = -1L;
            if (highlight >= 0 && layerMasks != null && (layerMasks[variant]) != null && highlight < layerMasks[variant].length) {
                mask = layerMasks[variant][highlight];
            }

            long bit = 1L;

            for (int pos = 5; pos < data.length;) {
                // A hidden tile still steps past its 4 bytes and shifts the bit, keeping bit n
                // matched to tile n. Past 64 tiles the bit becomes 0, so later tiles are skipped.
                if ((mask & bit) == 0L) {
                    pos += 4;
                } else {
                    int tileX = data[pos++];
                    int tileY = data[pos++];
                    // A big-endian 16-bit record index, times 5, gives the byte offset: index 3
                    // starts at byte 15.
                    int record = ((data[pos++] & 255) << 8 | data[pos++] & 255) * 5;
                    int srcX = tileRecords[record++] & 255;
                    int srcY = tileRecords[record++] & 255;
                    int width = tileRecords[record++] & 255;
                    int height = tileRecords[record++] & 255;
                    int imageIndex = tileRecords[record] & 255;
                    byte span = imageSpans[imageIndex];
                    // frames of one image sit in consecutive slots; a flip past the
                    // image's frame count falls back to frame 0
                    byte frame = this.flip < (span & 127) ? this.flip : 0;

                    Image image = images[imageIndex + frame];
                    if (transform == 2) {
                        // A tile at 4 with width 10 lands at -14, covering -14..-4 instead of
                        // 4..14.
                        tileX = -tileX - width;
                    }

                    (GMIDlet.graphics).drawRegion(image, srcX, srcY, width, height, transform, tileX + baseX, tileY + baseY, 20);
                }

                bit <<= 1;
            }

        }
    }

    /**
     * Each frame with tick count t stays for t calls: t = 2 read on one call leaves frameTicks at
     * 1, the next call makes it 0, and the call after reaches -1 and reads the next frame. A frame
     * with t = 0 is passed over in the same call.
     */
    public final void update() 
    {
        if (sequence != -1 && sequencePos != -1) {
            short[] seq = sequences[sequence];
            if (seq == null) {
                return;
            }

            while (--frameTicks == -1) {
                if (sequencePos == seq.length) {
                    ++loopCount;
                    // A positive seq[1] stops the sequence after that many passes. A value of 0 or
                    // less loops forever.
                    if (loopCount >= seq[1] && seq[1] > 0) {
                        sequencePos = -1;
                        return;
                    }

                    // frameTicks 0 makes the next loop test reach -1 at once, so the first frame
                    // is read again in this call.
                    sequencePos = 3;
                    frameTicks = 0;
                } else {
                    frameTicks = seq[sequencePos++];
                    if (seq[0] != 4) {
                        // movement offsets, applied after the loop
                        sequencePos++;
                        sequencePos++;
                    }

                    variant = seq[sequencePos++];
                }
            }

            // Adds the current frame's dx and dy on every call, not only when the frame changes,
            // so a frame held for t calls moves the sprite t times. sequencePos sits just past the
            // variant, so -3 and -2 are dx and dy.
            if (seq[0] != 4) {
                short dx = seq[sequencePos - 3];
                short dy = seq[sequencePos - 2];
                offsetX = (short) (offsetX + dx);
                offsetY = (short) (offsetY + dy);
            }

        }
    }

    public final boolean isActive() 
    {
        return sequence >= 0 && sequencePos > 0;
    }

    public final int getSequence() {
        return sequence;
    }

    public final void setAnimation(int id) 
    {
        // Restarts only for a new id or after the current sequence ended, so calling this every
        // tick keeps an animation running.
        if (sequence != id || sequencePos == -1) 
        {
            startSequence(id);
        }
    }

    public final void startSequence(int id) 
    {
        sequence = (short) id;
        sequencePos = 3;
        frameTicks = 0;
        loopCount = 0;
        // update runs at once, so the first frame's variant and movement apply before the next
        // draw.
        update();
    }

    public final int getFrameIndex()
    {
        if (!this.isActive()) 
        {
            return -1;
        } 
        else 
        {
            short[] seq = this.sequences[this.sequence];
            // After startSequence, sequencePos is 7 for 4-short frames, giving -1 + (7 - 3) / 4 =
            // 0. For type 4 it is 5, giving -1 + 2 / 2 = 0.
            return -1 + (this.sequencePos - 3) / ((seq[0] != 4) ? 4 : 2);
        }
    }

    public final int getMaskCount() {
        return this.layerMasks == null ? 0 : this.layerMasks.length;
    }

    public final int getSequenceCount() {
        return this.sequences.length;
    }

    /**
     * the variant count: a sprite without variants is empty, so such sprites can share one
     * instance
     */
    public final int kind() {
        return this.variants.length;
    }

    public final int getFrameCount() {
        return this.sequence >= 0 ? this.getSequenceFrameCount(this.sequence) : 0;
    }

    public final int getSequenceFrameCount(int id) {
        short[] seq;
        int length = (seq = this.sequences[id]).length;
        // A row of 3 + 5 * 4 = 23 shorts has 5 frames.
        return (length - 3) / ((seq[0] != 4) ? 4 : 2);
    }

    /**
     * Largest frame count among the images the current variant's tiles draw from.
     */
    public final int getMaxImageSpan() {
        int span = 0;
        byte[] data = this.variants[this.variant];

        for (int pos = 5; pos < data.length;) {
            pos += 2;
            int record = ((data[pos++] & 255) << 8 | data[pos++] & 255) * 5;
            int imageIndex = tileRecords[record + 4] & 255;
            span = Math.max(span, imageSpans[imageIndex] & 127);
        }

        return span;
    }

    public final int getHeight() {
        return this.getBottom() - this.getTop();
    }

    /**
     * Indexes 0 to 3 read header bytes 1 to 4, the raw bounds without mirroring.
     */
    public final int getAttachPoint(int i) {
        return this.variants[this.variant][i + 1];
    }

    public final int getLeft() {
        if (this.variant >= this.variants.length) 
        {
            System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
            return 0;
        } else {
            // Mirrors whenever direction is non-zero, without checking header byte 0: left -3 and
            // right 7 give a left of -7.
            return this.direction != 0 ? (-this.variants[this.variant][3]) : this.variants[this.variant][1];
        }
    }

    public final int getTop() {
        if (this.variant >= this.variants.length) 
        {
            System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
            return 0;
        } else 
        {
            return this.variants[this.variant][2];
        }
    }

    public final int getRight() 
    {
        if (this.variant >= this.variants.length) 
        {
            System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
            return 0;
        } 
        else 
        {
            return this.direction != 0 ? (-this.variants[this.variant][1]) : this.variants[this.variant][3];
        }
    }

    public final int getBottom() 
    {
        if (this.variant >= this.variants.length) 
        {
            System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
            return 0;
        } 
        else 
        {
            return this.variants[this.variant][4];
        }
    }

    public static boolean collides(Sprite first, int x1, int y1, Sprite second, int x2, int y2) {
        int left1 = x1 + first.offsetX + first.getLeft();
        int right1 = x1 + first.offsetX + first.getRight();
        int top1 = y1 + first.offsetY + first.getTop();
        int bottom1 = y1 + first.offsetY + first.getBottom();
        int left2 = x2 + second.offsetX + second.getLeft();
        int right2 = x2 + second.offsetX + second.getRight();
        int top2 = y2 + second.offsetY + second.getTop();
        int bottom2 = y2 + second.offsetY + second.getBottom();
        // Edges that touch count as overlap.
        return right1 >= left2 && left1 <= right2 && bottom1 >= top2 && top1 <= bottom2;
    }

    public static boolean overlapsRect(Sprite sprite, int x, int y, int rectX, int rectY, int rectWidth, int rectHeight) {
        int left = x + sprite.offsetX + sprite.getLeft();
        int right = x + sprite.offsetX + sprite.getRight();
        int top = y + sprite.offsetY + sprite.getTop();
        int bottom = y + sprite.offsetY + sprite.getBottom();
        return right >= rectX && left <= rectX + rectWidth && bottom >= rectY && top <= rectY + rectHeight;
    }

    public static void initImageTables(int count) {
        images = new Image[count];
        imageUsed = new boolean[count];
        useCounts = new int[count];
        imageSpans = new byte[count];
    }

    public static void initSprites(int count) {
        library = new Sprite[count];
        loadCounts = new int[count];
    }

    /**
     * Stream layout: two unused shorts, a long of options (bit 1: masks present; bit 2: masks
     * stored as longs, else ints), the variants, then the sequences. tileRecords must already be
     * loaded for the bounds pass.
     */
    public final void readSprite(DataInputStream stream) throws IOException 
    {
        stream.readShort();
        stream.readShort();
        long options;
        boolean hasMasks = ((options = stream.readLong()) & 1L) != 0L;
        boolean longMasks = (options & 2L) != 0L;
        short variantCount = stream.readShort();
        this.variants = new byte[variantCount][];

        for (int v = 0; v < variantCount; ++v) {
            short tileCount = stream.readShort();
            byte[] data = new byte[5 + (tileCount << 2)];
            // With masks, the mask list sits between the 5 header bytes and the tile entries, so
            // the variant is read in two parts.
            if (hasMasks) {
                stream.readFully(data, 0, 5);
                int maskCount;
                if ((maskCount = stream.readShort()) > 0) 
                {
                    if (this.layerMasks == null) {
                        this.layerMasks = new long[variantCount][];
                    }

                    this.layerMasks[v] = new long[maskCount];

                    for (int m = 0; m < maskCount; ++m) {
                        if (longMasks) {
                            this.layerMasks[v][m] = stream.readLong();
                        } else 
                        {
                            // readInt is sign-extended, so an int mask with bit 31 set also sets
                            // bits 32 to 63.
                            this.layerMasks[v][m] = stream.readInt();
                        }
                    }
                }

                if (tileCount > 0) 
                {
                    stream.readFully(data, 5, data.length - 5);
                }
            } else {
                stream.readFully(data);
            }

            this.variants[v] = data;
        }

        this.sequences = new short[stream.readShort()][];

        for (int s = 0; s < this.sequences.length; ++s) {
            byte type;
            // The left operand is evaluated first, so the frame count is read before the type byte
            // that sets the frame width.
            short[] seq = new short[3 + stream.readShort() * ((type = stream.readByte()) == 4 ? 2 : 4)];
            seq[0] = type;
            seq[1] = stream.readByte();
            seq[2] = stream.readByte();

            for (int p = 3; p < seq.length; ++p) {
                seq[p] = stream.readShort();
            }

            this.sequences[s] = seq;
        }

        // bounding box of each variant: min x, min y, max x, max y
        int length = this.variants.length;
        short[] box = new short[length * 4];
        int boxPos = 0;
        for (int v = 0; v < length; ++v) {
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = -2147483647;
            int maxY = -2147483647;
            byte[] data = this.variants[v];
            for (int pos = 5; pos < data.length;) {
                // Tile offsets are signed bytes, so a box may extend left of and above the sprite
                // origin.
                byte tileX = data[pos++];
                byte tileY = data[pos++];
                int record = ((data[pos++] & 255) << 8 | data[pos++] & 255) * 5;
                int width = tileRecords[record + 2] & 255;
                int height = tileRecords[record + 3] & 255;
                minX = Math.min(minX, tileX);
                minY = Math.min(minY, tileY);
                maxX = Math.max(maxX, tileX + width);
                maxY = Math.max(maxY, tileY + height);
            }
            box[boxPos++] = (short) minX;
            box[boxPos++] = (short) minY;
            box[boxPos++] = (short) maxX;
            box[boxPos++] = (short) maxY;
        }
        this.bounds = box;
    }

    /**
     * After the total tile count come groups, each giving a tile count and one image index shared
     * by those tiles. Each record gets 4 stream bytes plus that index. initImageTables must run
     * first, since imageUsed is written here.
     */
    public static void readTiles(DataInputStream stream) throws IOException 
    {
        tileRecords = new byte[stream.readShort() * 5];
        int pos = 0;

        for (int groups = stream.readShort(); groups > 0; --groups) 
        {
            int tileCount = stream.readShort();
            int imageIndex = stream.readUnsignedByte();

            for (int t = tileCount; t > 0; --t) 
            {
                stream.readFully(tileRecords, pos, 4);
                pos += 4;
                tileRecords[pos++] = (byte) imageIndex;
                imageUsed[imageIndex] = true;
            }
        }

    }

    public final boolean collidesWith(int x, int y, int areaX, int areaY, int areaWidth, int areaHeight) {
    	
        if (this.visible && this.variant != -1) {
            int baseX = x + this.offsetX;
            int baseY = y + this.offsetY;
            int box = 4 * this.variant;
            int left = this.bounds[box];
            short top = this.bounds[box + 1];
            int right = this.bounds[box + 2];
            short bottom = this.bounds[box + 3];
            // Mirroring follows the same rule as draw. A hidden sprite or variant -1 never
            // collides.
            if (this.variants[this.variant][0] == 2 && this.direction != 0) {
                int swap = left;
                left = -right;
                right = -swap;
            }

            // The box corners and the area are passed to Util.intersects.
            return Util.intersects(baseX + left, baseY + top, baseX + right, baseY + bottom, areaX, areaY, areaWidth, areaHeight);
        } else {
            return false;
        }
    }

    /**
     * Adds one use per tile to that tile's image the first time an id is seen. Later calls with
     * the same id change nothing while loadCounts[id] stays non-zero.
     */
    public static void addImageUses(int id)
    {
    	
        if (loadCounts[id] == 0) {
            ++loadCounts[id];
            Sprite sprite = library[id];

            for (int v = 0; v < sprite.variants.length; ++v) {
                byte[] data = sprite.variants[v];

                for (int pos = 5; pos < data.length;) {
                    pos += 2;
                    int tile = (short) ((data[pos++] & 255) << 8) | (data[pos++] & 255);
                    int imageIndex = (tileRecords[tile * 5 + 4] & 255);
                    useCounts[imageIndex] += 1;
                }
            }
        }

    }

    /**
     * First frees every used image with no uses, then loads each used image that has uses and an
     * empty slot, decoding all frames into consecutive slots. The blob is read once per call, and
     * an IOException for an entry skips that entry.
     */
    public static void refreshImages() 
    {
        int count = useCounts.length;

        for (int i = 0; i < count; ++i) 
        {
            if (imageUsed[i] && useCounts[i] == 0 && images[i] != null) 
            {
                images[i] = null;
                // Slots i to i + span - 1 held that image's frames.
                int span = imageSpans[i] & 127;
                imageSpans[i] = 0;

                for (int f = 0; f < span; ++f) 
                {
                    images[i + f] = null;
                }
            }
        }

        int loaded = 0;
        Class owner = GMIDlet.instance.getClass();
        if (resourceData == null) {
            try 
            {
                DataInputStream stream;
                resourceData = new byte[(stream = new DataInputStream(owner.getResourceAsStream("/sx"))).readInt()];
                if (resourceData.length > 0) 
                {
                    stream.readFully(resourceData);
                }
                stream.close();
            } catch (Exception e) 
            {
            }
        }

        for (int i = 0; i < count; ++i) 
        {
            if (imageUsed[i] && useCounts[i] > 0 && images[i] == null) 
            {
                try 
                {
                    DataInputStream stream = openTileStream(i);
                    GMIDlet.readImageSet(stream, images, imageSpans, i, -1);
                    stream.close();
                    ++loaded;
                    // Every fourth load, after loads 4, 8 and so on, calls
                    // GameScreen3.tickLoading.
                    if ((loaded & 3) == 0) 
                    {
                        GameScreen3.tickLoading();
                    }
                } 
                catch (IOException e) 
                {
                }
            }
        }

        // Released so the blob is not kept between refreshes. The next call reads it again.
        resourceData = null;
    }

    // header: entry count, then one size per entry; entries follow in order
    private static DataInputStream openTileStream(int entry) throws IOException {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(resourceData));
        int offset = 2 + (stream.readShort() << 2);
        int position = 2;

        int i;
        for (i = 0; i < entry; ++i) {
            position += 4;
            offset += stream.readInt();
        }

        i = offset - position;

        // skipBytes may skip fewer bytes than asked, so it repeats until the gap is covered.
        for (int remaining = i; remaining > 0; remaining -= stream.skipBytes(remaining)) {
            ;
        }

        return stream;
    }
}
