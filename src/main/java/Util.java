import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class Util {

    // scratch text for the debug overlay: 'C', '#' and up to four cheat digits
    static final char[] charBuffer = new char[6];
    private static final Random rnd = new Random();

    static int clamp(int v, int min, int max) {
        // With min > max, values below min give min and all others give max.
        return v < min ? min : v > max ? max : v;
    }

    static void sleep(int ms) {
        try {
            // An interrupt ends the sleep early and is dropped, and the thread's interrupted flag
            // stays cleared.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static int random(int n) {
        // n must be positive; Random.nextInt throws IllegalArgumentException otherwise.
        return rnd.nextInt(n);
    }

    static int randomRange(int min, int max) {
        // Both ends are included: randomRange(3, 5) gives 3, 4 or 5.
        return min + random(max - min + 1);
    }

    static int randomSign() {
        return random(2) == 0 ? -1 : 1;
    }

    // base varied at random by up to percent of itself either way: randomInt(150, 30) gives 105..195
    static int randomInt(int base, int percent) {
        // Integer division can make d 0, so randomInt(3, 30) always returns 3; Math.abs keeps the
        // range ordered for a negative base or percent.
        int d = Math.abs(base * percent / 100);
        return randomRange(base - d, base + d);
    }

    // removes arr[index] of the first count entries and shifts the rest down
    static void removeAt(Object[] arr, int count, int index) {
        // Needs 0 <= index < count; the freed last slot is nulled so it holds no stale reference.
        // count 4, index 1 moves two entries.
        System.arraycopy(arr, index + 1, arr, index, count - index - 1);
        arr[count - 1] = null;
    }

    static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        // The right and bottom edges are outside, so (x + w, y) does not hit.
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    // edges as left, top, right, bottom; right and bottom lie outside the rect
    static boolean intersects(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        // Rects that only touch, with r1 == l2, do not intersect.
        return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
    }

    static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return intersects(x1, y1, x1 + w1, y1 + h1, x2, y2, x2 + w2, y2 + h2);
    }

    static int distanceSquared(int x1, int y1, int x2, int y2) {
        // Int arithmetic; the result stays below 2^31 while each coordinate difference is at most
        // 32767.
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    static int distance(int dx, int dy) {
        return isqrt(dx * dx + dy * dy);
    }

    static int distance(int x1, int y1, int x2, int y2) {
        return isqrt(distanceSquared(x1, y1, x2, y2));
    }

    // floor of the square root; 0 for n <= 0
    static int isqrt(int n) {
        int r = 0;
        // Starts at 4^15, the highest power of four in an int, and settles two bits of n per step;
        // isqrt(10) gives 3.
        for (int bit = 1 << 30; bit != 0; bit >>= 2) {
            if (n >= r + bit) {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
        }
        return r;
    }

    static int midpoint(int a, int b) {
        // The shift rounds toward negative infinity: midpoint(-3, 0) is -2.
        return (a + b) >> 1;
    }

    // the point pos of len along a to b
    static int interpolate(int a, int b, int pos, int len) {
        // len 0 returns a instead of dividing by zero; pos outside 0..len extrapolates, and the
        // division truncates toward zero.
        return len == 0 ? a : a + (b - a) * pos / len;
    }

    // a - b on a ring of the given width, in -width / 2 .. width / 2 - 1
    static int wrapDelta(int width, int a, int b) {
        // Java's % keeps the sign of a - b, so a single correction is enough: width 256, a 10, b
        // 250 gives -240, then 16.
        int d = (a - b) % width;
        if (d < -width / 2) {
            d += width;
        } else if (d >= width / 2) {
            d -= width;
        }
        return d;
    }

    // direction of (x, y) in 256ths of a turn, 0 along +x and 64 along +y; callers cast it to a
    // signed byte. atan(t) for t <= 1 is approximated as t * (32 + 11 * (1 - t)).
    static int angle(int y, int x) {
        int ax = Math.abs(x);
        int ay = Math.abs(y);
        int max = Math.max(ax, ay);
        if (max == 0) {
            // (0, 0) has no direction and yields 0.
            return 0;
        }
        // t is the smaller over the larger component in 256ths, 0..256.
        int t = (Math.min(ax, ay) << 8) / max;
        // t 256 gives 32 (45 degrees), t 128 gives 18, and t 0 gives 0.
        int a = (t * 32 + (11 * t * (256 - t) >> 8)) >> 8;
        if (ay > ax) {
            // Mirrors across the diagonal when y is the larger component.
            a = 64 - a;
        }
        if (x < 0) {
            a = 128 - a;
        }
        if (y < 0) {
            // Lower half; the & 255 below turns, for example, -64 into 192.
            a = -a;
        }
        return a & 255;
    }

    static int lowestBit(int v) {
        // 12 gives 4, and 0 gives 0.
        return v & -v;
    }

    // index of the highest set bit, so the index of a single bit
    static int bitIndex(int v) {
        int i = 0;
        // The unsigned shift makes negative values give 31; 0 and 1 both give 0.
        while ((v >>>= 1) != 0) {
            i++;
        }
        return i;
    }

    // the panel height left on screen between the top and bottom margins
    static int pickHeight(int top, int bottom) {
        // The result is not clamped and is negative when the margins exceed the screen height.
        return GameScreen3.screenHeight - top - bottom;
    }

    // a short count, then that many UTF strings
    static String[] readStrings(DataInputStream in) {
        try {
            // A negative count throws NegativeArraySizeException; an IOException is rethrown
            // unchecked, keeping only its text.
            String[] s = new String[in.readShort()];
            for (int i = 0; i < s.length; i++) {
                s[i] = in.readUTF();
            }
            return s;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    // a 24-bit value in three bytes, high byte first
    static int readPacked(DataInputStream in) throws IOException {
        // Bytes 0x01 0x02 0x03 give 0x010203.
        return in.readUnsignedByte() << 16 | in.readUnsignedShort();
    }

    static void readImages(DataInputStream in, Image[] images, byte[] flags, int count) {
        for (int i = 0; i < count; i++) {
            GMIDlet.readImageSet(in, images, flags, i, -1);
        }
    }

    static Image loadImage(String name) {
        try {
            // Any failure, a missing resource included, gives null, so callers must check.
            return Image.createImage(Util.class.getResourceAsStream(name));
        } catch (Exception e) {
            return null;
        }
    }

    // index 0 is record id 1; null when the store or record is missing
    static byte[] readRecord(String name, int index) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            // Record ids start at 1; with create false, a missing store throws and gives null.
            return rs.getRecord(index + 1);
        } catch (Exception e) {
            return null;
        } finally {
            // rs is still null when opening failed; close swallows that as well.
            close(rs);
        }
    }

    static void writeRecord(String name, byte[] data, int index) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // An index past the record count does not land at index + 1: with one record, index 3
            // is added as record 2.
            if (rs.getNumRecords() > index) {
                rs.setRecord(index + 1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    static int readShort(byte[] b, int off) {
        // Big-endian and sign-extended: 0xFF 0xFE gives -2.
        return (short) (b[off] << 8 | b[off + 1] & 255);
    }

    static void writeShort(byte[] b, int off, int v) {
        // Keeps only the low 16 bits of v.
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor) {
        g.drawRegion(img, sx, sy, w, h, 0, x, y, anchor);
    }

    static void drawTiled(int x, int y, int w, int h, Image img) {
        drawTiled(x, y, w, h, img, 0, 0, img.getWidth(), img.getHeight());
    }

    // fills x, y, w, h with copies of the image region sx, sy, sw, sh; the clip is restored
    static void drawTiled(int x, int y, int w, int h, Image img, int sx, int sy, int sw, int sh) {
        Graphics g = GMIDlet.graphics;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects with the current clip, so tiles never spill past either; the last
        // row and column may be cut.
        g.clipRect(x, y, w, h);
        // sw and sh must be positive, or the loops never end.
        for (int ty = y; ty < y + h; ty += sh) {
            for (int tx = x; tx < x + w; tx += sw) {
                g.drawRegion(img, sx, sy, sw, sh, 0, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    static void drawSoftKeys(String left, String right) {
        if (left != null) {
            FontLoader.drawString(1, left, 1, GameScreen3.screenHeight + 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            FontLoader.drawString(1, right, GameScreen3.screenWidth - 1, GameScreen3.screenHeight + 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    static void drawSoftKeyImages(Image left, Image right) {
        Graphics g = GMIDlet.graphics;
        if (left != null) {
            g.drawImage(left, 1, GameScreen3.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            g.drawImage(right, GameScreen3.screenWidth - 1, GameScreen3.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // a w by h bar in back colour, filled from the left in fill colour to value / max of its width
    static void drawBar(Graphics g, int x, int y, int w, int h, int back, int fill, int value, int max) {
        g.setColor(back);
        g.fillRect(x, y, w, h);
        g.setColor(fill);
        // max must not be 0; w 40, value 3, max 4 fill 30 pixels, and a value above max fills the
        // whole width.
        g.fillRect(x, y, Math.min(w, w * value / max), h);
    }

    // x and width of each cellWidth-wide glyph of the strip: glyph i at [2 * i] and [2 * i + 1]
    static int[] digitMetrics(Image img, int cellWidth) {
        // Every glyph is cellWidth wide; a trailing partial cell is left out.
        int[] m = new int[img.getWidth() / cellWidth * 2];
        for (int i = 0; i < m.length; i += 2) {
            m[i] = i / 2 * cellWidth;
            m[i + 1] = cellWidth;
        }
        return m;
    }

    // writes value right-aligned into buf[0 .. len - 1], leaving the leading entries as they are
    static void formatNumber(int value, int radix, char[] buf, int len) {
        // Low digits are written first, so digits that do not fit are the high ones: 1234 in len 3
        // gives "234". A value <= 0 writes nothing.
        for (int i = len - 1; i >= 0 && value > 0; i--) {
            buf[i] = (char) ('0' + value % radix);
            value /= radix;
        }
    }

    // draws count chars of buf from the glyph strip, glyph = char - firstChar, gap pixels apart,
    // placed as a whole by anchor
    static void drawDigits(Image img, int[] metrics, int firstChar, char[] buf, int count, int x, int y, int anchor, int gap) {
        // Starting at -gap leaves n - 1 gaps between n glyphs; every char must map into the
        // strip's metrics.
        int w = -gap;
        for (int i = 0; i < count; i++) {
            w += metrics[2 * (buf[i] - firstChar) + 1] + gap;
        }
        int h = img.getHeight();
        // HCENTER is tested before RIGHT, and LEFT is the default.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        Graphics g = GMIDlet.graphics;
        for (int i = 0; i < count; i++) {
            int c = 2 * (buf[i] - firstChar);
            g.drawRegion(img, metrics[c], 0, metrics[c + 1], h, 0, x, y, Graphics.TOP | Graphics.LEFT);
            x += metrics[c + 1] + gap;
        }
    }
}
