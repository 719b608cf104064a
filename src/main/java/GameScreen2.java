/*
 * Runs the frame loop and shared overlays of an MIDP game screen. keyPressed and keyReleased turn
 * key codes into a one-shot action in pendingKey and a held-direction bitmask in keyMask. update
 * advances a clamped game clock and then calls the overridable hooks countFrame, updateFrame and
 * draw, while runFrame paces each repaint to about 83 ms and reports when exit has been called.
 * loadData fills many static parallel arrays from a binary stream in a fixed section order. A
 * modal text box, a list panel and up to eight rising text effects keep their state in static
 * fields that GameScreen3 and GMIDlet also read and write.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 {
    static int savedSlot;
    static int eventCount;
    private static int gameTime;
    /**
     * Incremented once per update by the default countFrame, and zeroed by reset.
     */
    static int frameCount;
    /**
     * Milliseconds added to gameTime by the latest update, after passing through Util.clamp with
     * bounds 0 and 125.
     */
    static int frameDelta;
    /**
     * Holds gameTime while paused; resume writes it back.
     */
    private int savedTime;
    /**
     * Wall-clock milliseconds truncated to int at the last update. The difference of two truncated
     * values still gives the right elapsed time across int wraparound, because the subtraction
     * wraps the same way.
     */
    private int lastTick;
    static int lastKey;
    static int pendingKey;
    /**
     * Bits are ORed in by keyPressed and cleared by keyReleased. The diagonal digit keys set two
     * bits at once, e.g. key '1' (49) gives 20 = 16 | 4.
     */
    static int keyMask;
    /**
     * Set to 1 by exit and cleared by reset; runFrame returns true while it is nonzero.
     */
    static int exitRequested;
    static boolean paused;

    // ---- Data loaded from stream ----
    static int version;
    static int difficulty;
    private static int[] spriteTypes;
    private static int[] spriteFlags;
    private static int[] spriteX;
    private static int[] spriteY;
    static int[] spriteFrame;
    private static int[] tileTypes;
    private static int[] tileX;
    private static int[] tileY;
    static int[] objIds;
    static int[] objX;
    static int[] objY;
    static int[] objW;
    static int[] objH;
    static int[] objFlagA;
    static int[] objFlagB;
    static int[] animIds;
    static int[] animSpeed;
    static int[] animOffX;
    static int[] animOffY;
    static short[] animDx;
    static short[] animDy;
    static short[] animDz;
    static short[] animStart;
    static short[] animEnd;
    static short[] animLoop;
    static int[] pathKind;
    static int[] pathIds;
    static int[] pathX;
    static int[] pathY;
    static int[] pathDelay;
    static int[] pathTime;
    static int[] pathSpeed;
    static int[] pathW;
    static int[] pathH;
    static int[] pathDx;
    static int[] pathDy;
    private static int[] pathFlags;
    private static int[] soundIds;
    static int[] soundA;
    static int[] soundB;
    static int[] soundC;
    static int[] soundD;
    static int[] soundE;
    static int[] soundF;
    private static byte[][] blobs;

    // ---- Dialog/message state ----
    static int levelScore;
    static char[] scoreDigits = new char[32];
    /**
     * -1 means no message is open; showText sets it to Integer.MAX_VALUE.
     */
    static int textState = -1;
    /**
     * Counted down once per handleKey call; the message closes when it drops below zero.
     */
    private static int textTimeout;
    private static int textHold; // a non-negative value keeps the message open on confirm
    private static boolean textWrap;
    private static boolean textActive;

    // ---- Panels ----
    private static int[] panelX = new int[4];
    private static int[] panelY = new int[4];

    // ---- Buttons ----
    private static Sprite[] buttons = new Sprite[4];

    // ---- Text render state ----
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static String[] textLines;
    private static int textScroll;
    private static int textLineCount;

    // ---- Particles / effects ----
    private static int effectCount;
    private static short[] effectX = new short[8];
    private static short[] effectY = new short[8];
    private static int[] effectTimer = new int[8];
    private static int[] effectDuration = new int[8];
    private static Object[] effectContent = new Object[8];

    private static final int[] pendingKeys = new int[4];

    /**
     * Parallel rows read by drawList up to listCount, so listCount may not exceed 8.
     */
    static String[] listLabels = new String[8];
    static String[] listValues = new String[8];
    static int listCount;

    public final void keyPressed(int keyCode) {
        lastKey = keyCode;
        // A confirm key that canPause accepts only sets paused. It returns before pendingKey or
        // keyMask change.
        if (keyCode == GMIDlet.keyCodes[11]) {
            if (canPause()) {
                paused = true;
                return;
            }
        }
        // Codes 48 to 57 are the MIDP KEY_NUM0 to KEY_NUM9 values. The keypad branch and the
        // mapKeyCode branch produce the same action values, e.g. key '2' (50) and mapped code 7
        // both give 4.
        int action;
        switch (keyCode) {
            case 52: action = 2; break;
            case 50: action = 4; break;
            case 56: action = 5; break;
            case 53: action = 1; break;
            case 54: action = 3; break;
            default:
                action = 0;
                switch (GameScreen3.mapKeyCode(keyCode)) {
                    case 7: action = 4; break;
                    case 3: action = 1; break;
                    case 9: action = 2; break;
                    case 10: action = 3; break;
                    case 8: action = 5; break;
                }
        }
        pendingKey = action;
        // keyMask is updated even when action is 0, because toKeyAction also covers the diagonal
        // digit keys that have no action.
        int keyAction = toKeyAction(keyCode);
        keyMask |= keyAction;
    }

    protected boolean canPause() { return true; }

    public final void keyReleased(int keyCode) {
        int keyAction = toKeyAction(keyCode);
        keyMask &= ~keyAction;
    }

    /**
     * Returns bit flags 2, 4, 8, 16 and 32; keys '1', '3', '7' and '9' combine two of them (20,
     * 24, 36, 40). Unknown keys return 0, so the OR in keyPressed and the AND-NOT in keyReleased
     * leave the mask unchanged.
     */
    private static int toKeyAction(int keyCode) {
        switch (keyCode) {
            case 49: return 20;
            case 50: return 16;
            case 51: return 24;
            case 52: return 4;
            case 53: return 2;
            case 54: return 8;
            case 55: return 36;
            case 56: return 32;
            case 57: return 40;
        }
        switch (GameScreen3.mapKeyCode(keyCode)) {
            case 7: return 16;
            case 3: return 2;
            case 9: return 4;
            case 10: return 8;
            case 8: return 32;
        }
        return 0;
    }

    /**
     * keyMask is zeroed because a key released while paused would otherwise stay set.
     */
    protected final void pause() {
        paused = true;
        keyMask = 0;
        savedTime = gameTime;
    }

    protected void resume() {
        keyMask = 0;
        gameTime = savedTime;
        // Resetting lastTick keeps the paused interval out of the next update's elapsed time.
        lastTick = (int) System.currentTimeMillis();
        paused = false;
    }

    public void reset() {
        exitRequested = 0;
        lastTick = (int) System.currentTimeMillis();
        savedTime = 0;
        gameTime = 0;
        frameCount = 0;
    }

    public void onEnd() { }

    public void onKeyEvent(int keyCode) { }

    /**
     * Only sets the flag; status is ignored.
     */
    public static void exit(int status) {
        exitRequested = 1;
    }

    /**
     * Synchronized so a frame's clock, hooks and drawing run as one unit.
     */
    final synchronized void update() {
        if (paused) return;
        int now = (int)System.currentTimeMillis();
        int elapsed = now - lastTick;
        lastTick = now;
        // A negative elapsed time after a clock change and a long stall, e.g. 400 ms, are both
        // passed through Util.clamp with bounds 0 and 125 before they reach gameTime.
        frameDelta = Util.clamp(elapsed, 0, 125);
        gameTime += frameDelta;
        countFrame();
        // Paused is checked again because countFrame or updateFrame may pause the screen; drawing is
        // then skipped for this frame.
        if (paused) return;
        updateFrame();
        if (!paused) draw();
    }

    protected void updateFrame() { }

    protected void countFrame() { frameCount++; }

    /**
     * Aims for 83 ms per frame. If onBeforeFrame and the repaint take 30 ms, it sleeps 53 ms. At
     * 100 ms, remaining is -17, so it only yields. Any exception, InterruptedException included,
     * is swallowed, and the exit check still runs.
     */
    public final boolean runFrame() {
        try {
            int start = (int)System.currentTimeMillis();
            onBeforeFrame();
            GameScreen3.repaintAndWait();
            int remaining = 83 - ((int)System.currentTimeMillis() - start);
            if (remaining > 0) {
                // remaining can exceed 83 if the clock moved backward during the frame, so the
                // sleep is capped.
                Thread.sleep(Math.min(83, remaining));
            } else {
                Thread.yield();
            }
        } catch (Exception e) {}

        // Returns true once exit has run; the status argument is ignored.
        if (exitRequested != 0) return true;
        return false;
    }

    protected void onBeforeFrame() { }

    /**
     * Sections come in a fixed order, each led by a signed short record count, and field order
     * inside a record must match the stream exactly. A short stream, a negative count or any other
     * failure is rethrown unchecked through sneakyThrow.
     */
    public static void loadData(DataInputStream dis) {
        try {
            // The first byte is read only to advance past it.
            dis.readByte();
            version = dis.readByte();

            short count = dis.readShort();
            spriteTypes = new int[count];
            spriteFlags = new int[count];
            spriteX = new int[count];
            spriteY = new int[count];
            spriteFrame = new int[count];
            for (int i = 0; i < count; i++) {
                // Each sprite record is 8 bytes: two signed bytes and three signed shorts.
                spriteTypes[i] = dis.readByte();
                spriteFlags[i] = dis.readByte();
                spriteX[i] = dis.readShort();
                spriteY[i] = dis.readShort();
                spriteFrame[i] = dis.readShort();
            }

            short count2 = dis.readShort();
            tileTypes = new int[count2];
            tileX = new int[count2];
            tileY = new int[count2];
            for (int i = 0; i < count2; i++) {
                // Unsigned reads give ranges of 0 to 255 and 0 to 65535, unlike the signed reads
                // used for sprites.
                tileTypes[i] = dis.readUnsignedByte();
                tileX[i] = dis.readUnsignedShort();
                tileY[i] = dis.readUnsignedShort();
            }

            count = dis.readShort();
            objIds = new int[count];
            objX = new int[count];
            objY = new int[count];
            objW = new int[count];
            objH = new int[count];
            objFlagA = new int[count];
            objFlagB = new int[count];
            for (int i = 0; i < count; i++) {
                objIds[i] = dis.readShort();
                objX[i] = dis.readShort();
                objY[i] = dis.readShort();
                objW[i] = dis.readShort();
                objH[i] = dis.readShort();
                objFlagA[i] = dis.readUnsignedByte();
                objFlagB[i] = dis.readUnsignedByte();
            }

            count = dis.readShort();
            animIds = new int[count];
            animSpeed = new int[count];
            animOffX = new int[count];
            animOffY = new int[count];
            animDx = new short[count];
            animDy = new short[count];
            animDz = new short[count];
            animStart = new short[count];
            animEnd = new short[count];
            animLoop = new short[count];
            for (int i = 0; i < count; i++) {
                animIds[i] = dis.readByte();
                // Converts to 16.16 fixed point from a value in hundredths, e.g. 150 gives (150 <<
                // 16) / 100 = 98304, which is 1.5. Negative inputs keep their sign, and the
                // division truncates toward zero.
                animSpeed[i] = (dis.readShort() << 16) / 100;
                // Stored offsets are scaled by 20, e.g. a stored 3 becomes 60.
                animOffX[i] = 20 * dis.readShort();
                animOffY[i] = 20 * dis.readShort();
                animDx[i] = dis.readByte();
                animDy[i] = dis.readByte();
                animDz[i] = dis.readByte();
                animStart[i] = dis.readShort();
                // An unsigned byte is at most 255, so the cast to short loses nothing.
                animEnd[i] = (short)dis.readUnsignedByte();
                animLoop[i] = dis.readShort();
            }

            count = dis.readShort();
            pathIds = new int[count];
            pathX = new int[count];
            pathY = new int[count];
            pathDelay = new int[count];
            pathTime = new int[count];
            pathSpeed = new int[count];
            pathW = new int[count];
            pathH = new int[count];
            pathDx = new int[count];
            pathDy = new int[count];
            pathFlags = new int[count];
            pathKind = new int[count];
            // Read order differs from the array declarations (kind comes third). Each record is 22
            // bytes: four bytes, four shorts, two bytes and two ints.
            for (int i = 0; i < count; i++) {
                pathIds[i] = dis.readByte();
                pathX[i] = dis.readByte();
                pathKind[i] = dis.readUnsignedByte();
                pathY[i] = dis.readByte();
                pathW[i] = dis.readUnsignedShort();
                pathH[i] = dis.readUnsignedShort();
                pathDx[i] = dis.readShort();
                pathDy[i] = dis.readShort();
                pathFlags[i] = dis.readByte();
                pathDelay[i] = dis.readByte();
                pathTime[i] = dis.readInt();
                pathSpeed[i] = dis.readInt();
            }

            count = dis.readShort();
            soundIds = new int[count];
            soundA = new int[count];
            soundB = new int[count];
            soundC = new int[count];
            soundD = new int[count];
            soundE = new int[count];
            soundF = new int[count];
            for (int i = 0; i < count; i++) {
                // Each sound record is 15 bytes: three bytes, two shorts and two ints.
                soundIds[i] = dis.readByte();
                soundA[i] = dis.readByte();
                soundB[i] = dis.readByte();
                soundC[i] = dis.readShort();
                soundD[i] = dis.readShort();
                soundE[i] = dis.readInt();
                soundF[i] = dis.readInt();
            }

            count = dis.readShort();
            blobs = new byte[count][];
            for (int i = 0; i < blobs.length; i++) {
                // A negative length fails at the array allocation. readFully blocks until the
                // array is full or throws at end of stream.
                short len = dis.readShort();
                byte[] data = new byte[len];
                dis.readFully(data);
                blobs[i] = data;
            }
        } catch (Throwable e) {
            // The throw keyword only tells the compiler the method ends here; sneakyThrow itself
            // never returns.
            throw sneakyThrow(e);
        }
    }

    /**
     * The message soft keys are drawn last so they sit above the background, the effects and the
     * text box.
     */
    protected void draw() {
        drawBackground();
        updateEffects();
        drawTextLines();
        drawMessage();
    }

    protected void drawBackground() { }

    /**
     * While a message is open, the left soft key shows messages[32], and the right one shows
     * messages[53] only when textActive is set. The return skips the idle soft-key image,
     * images[8].
     */
    protected final void drawMessage() {
        GMIDlet.graphics.setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
        if (textState != -1) {
            String cancel = null;
            if (textActive) {
                cancel = GameScreen3.messages[53];
            }
            Util.drawSoftKeys(GameScreen3.messages[32], cancel);
            return;
        }
        Util.drawSoftKeyImages(GMIDlet.images[8], null);
        Util.drawSoftKeys(null, null);
    }

    /**
     * Lays out a centered box at 90% of the screen width. Example: width 240 gives w 216 and textX
     * 12; five 15 px lines on a 320 px screen give totalH 75 and textY 122. Text taller than the
     * screen gets a negative textY, which is raised to 0, so the overflow runs off the bottom.
     * textHold of -1 lets a confirm key close the box.
     */
    public static void showText(String text) {
        textWrap = false;
        textActive = true;
        textTimeout = Integer.MAX_VALUE;
        textState = Integer.MAX_VALUE;
        textHold = -1;
        int x = 0;
        int sw = GameScreen3.screenWidth;
        int sh = GameScreen3.screenHeight;
        int w = sw * 90 / 100;
        textWidth = w;
        textLines = TextList.wrapText(text, w, 1);
        int lineH = FontLoader.getLineHeight(1);
        int totalH = textLines.length * lineH;
        textHeight = totalH;
        textLineCount = textLines.length;
        textScroll = 0;
        textX = (sw - w) / 2;
        textY = (sh - totalH) / 2;
        textY = Math.max(0, textY);
    }

    /**
     * Every wrapped line is drawn from textY down, one line height apart, with anchor 20
     * (Graphics.TOP | Graphics.LEFT). textScroll plays no part here.
     */
    public static void drawTextLines() {
        if (textState == -1) return;
        Graphics g = GMIDlet.graphics;
        int sw = GameScreen3.screenWidth;
        int sh = GameScreen3.screenHeight;
        int px = textX;
        int py = textY;
        int pw = textWidth;
        int ph = textHeight;
        drawPanel(px, py, pw, ph);
        g.setClip(0, 0, sw, sh);
        int y = textY;
        int count = textLineCount;
        int lineH = FontLoader.getLineHeight(1);
        int i = 0;
        while (i < count) {
            FontLoader.drawString(1, textLines[i + 0], textX, y, 20);
            y += lineH;
            i++;
        }
    }

    /**
     * drawFrame puts the border outside the given rectangle, so the frame extends one cell beyond
     * the text on each side.
     */
    private static void drawPanel(int x, int y, int w, int h) {
        GMIDlet.graphics.setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
        drawFrame(GMIDlet.images[17], x, y, w, h);
    }

    /**
     * Returns true while the message stays open. When textActive is set, the key at
     * GMIDlet.keyCodes[12] closes it unconditionally. A confirm key or an expired countdown also
     * closes it unless textHold is non-negative. The key fields here and in GameScreen3 are zeroed
     * so the closing key is not also taken as game input.
     */
    public static boolean handleKey(int keyCode) {
        if (textState == -1) return false;
        boolean anyKey = textActive && keyCode == GMIDlet.keyCodes[12];
        if (anyKey) {
            pendingKey = 0;
            lastKey = 0;
            GameScreen3.pendingKey = 0;
            textState = -1;
        }
        boolean timedOut = isConfirmKey(keyCode);
        // A post-decrement, so the old value is compared. Starting from Integer.MAX_VALUE, the
        // countdown in practice never expires, and it is decremented on every call, including the
        // call that cancels.
        timedOut |= textTimeout-- < 0;
        if (timedOut) {
            pendingKey = 0;
            lastKey = 0;
            GameScreen3.pendingKey = 0;
            if (textHold < 0) {
                textState = -1;
            }
        }
        if (textState == -1) return false;
        return true;
    }

    public static boolean isConfirmKey(int keyCode) {
        // 53 is KEY_NUM5, so the keypad '5' confirms as well as the two configured keys.
        return keyCode == GMIDlet.keyCodes[11] || keyCode == GMIDlet.keyCodes[3] || keyCode == 53;
    }

    /**
     * Two passes over eight slots. The first pass ages each live slot (timer not -1), moves it up
     * 1 px and frees it once the timer reaches its duration, e.g. timer 8 with duration 10 becomes
     * 9 and stays, then becomes 10 on the next call and is freed. The second pass draws only
     * String contents, anchored at 17 (Graphics.TOP | Graphics.HCENTER). While effectCount is 0,
     * the early return means no slot is aged.
     */
    public static void updateEffects() {
        if (effectCount == 0) return;
        GMIDlet.graphics.setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);

        int count = 0;
        for (int i = 0; i < 8; i++) {
            if (effectTimer[i] == -1) continue;
            int duration = effectDuration[i];
            int timer = effectTimer[i] + 1;
            effectTimer[i] = timer;
            if (timer < duration) {
                effectY[i] -= 1;
                count++;
            } else if (timer >= duration) {
                effectTimer[i] = -1;
                continue;
            }
        }
        // The survivors counted in the first pass become effectCount, so a frame in which every
        // slot expires ends the updates until effectCount is raised again.
        effectCount = count;

        for (int i = 0; i < 8; i++) {
            if (effectTimer[i] == -1) continue;
            short x = effectX[i];
            short y = effectY[i];
            Object content = effectContent[i];
            if (content instanceof String) {
                FontLoader.drawString(1, (String)content, x, y, 17);
            }
        }
    }

    /**
     * -1 marks a slot as free; the first pass of updateEffects skips such slots.
     */
    public static void clearEffects() {
        effectCount = 0;
        for (int i = 0; i < 8; i++) {
            effectTimer[i] = -1;
            effectContent[i] = null;
        }
    }

    /**
     * Draws a nine-slice frame from one row of nine equal cells: cell 4 fills the center, cells 1,
     * 7, 3 and 5 are tiled along the top, bottom, left and right edges outside the rectangle, and
     * cells 0, 2, 6 and 8 sit at the outer corners. Columns left over when the width is not
     * divisible by 9 go unused.
     */
    public static void drawFrame(Image img, int x, int y, int w, int h) {
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
        int sw = img.getWidth() / 9;
        int sh = img.getHeight();
        Util.drawTiled(x, y, w, h, img, sw * 4, 0, sw, sh);
        Util.drawTiled(x, y - sh, w, sh, img, sw * 1, 0, sw, sh);
        Util.drawTiled(x, y + h, w, sh, img, sw * 7, 0, sw, sh);
        Util.drawTiled(x - sw, y, sw, h, img, sw * 3, 0, sw, sh);
        Util.drawTiled(x + w, y, sw, h, img, sw * 5, 0, sw, sh);
        Util.drawRegion(g, img, sw * 0, 0, sw, sh, x - sw, y - sh, 0);
        Util.drawRegion(g, img, sw * 2, 0, sw, sh, x + w, y - sh, 0);
        Util.drawRegion(g, img, sw * 6, 0, sw, sh, x - sw, y + h, 0);
        Util.drawRegion(g, img, sw * 8, 0, sw, sh, x + w, y + h, 0);
    }

    public static void drawPanel(Image img, int x, int y, int w, int h) {
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
        // A row of three equal cells: the left cap is drawn with anchor 20 at x, the right cap
        // with anchor 24 (TOP | RIGHT) so its right edge lands at x + w, and the middle cell is
        // tiled across the space between them.
        int sw = img.getWidth() / 3;
        int sh = img.getHeight();
        Util.drawTiled(x + sw, 1, w - sw * 2, h, img, sw * 1, 0, sw, sh);
        Util.drawRegion(g, img, sw * 0, 0, sw, sh, x, 1, 20);
        Util.drawRegion(g, img, sw * 2, 0, sw, sh, x + w, 1, 24);
    }

    public static void drawArrow(int x, int y, int dir, int corner) {
        Graphics g = GMIDlet.graphics;
        Image img = GMIDlet.images[18];
        // A row of five equal cells; dir selects the cell and corner is the anchor passed to
        // Util.drawRegion.
        int sw = img.getWidth() / 5;
        int sh = img.getHeight();
        Util.drawRegion(g, img, sw * dir, 0, sw, sh, x, y, corner);
    }

    /**
     * The panel is 90% of the screen width and inset 20 px from the top and bottom. Rows start one
     * line below the panel top and use bottom anchors, so each row's text sits just above its y.
     */
    static void drawList() {
        Graphics g = GMIDlet.graphics;
        int sw = GameScreen3.screenWidth;
        int sh = GameScreen3.screenHeight;
        g.setClip(0, 0, sw, sh);
        int w = sw * 90 / 100;
        int h = sh - 20 * 2;
        int px = (sw - w) / 2;
        final int py = 20;
        drawPanel(px, py, w, h);
        g.setClip(0, 0, sw, sh);
        int lineH = FontLoader.getLineHeight(1);
        int y = py + lineH;
        for (int i = 0; i < listCount; i++) {
            String label = listLabels[i];
            String value = listValues[i];
            // A null label leaves a blank row, but y still advances, so later rows keep their
            // places.
            if (label == null) {
                // no text
            } else if (value == null) {
                FontLoader.drawString(1, label, sw / 2, y, 33);
            } else {
                // A label with a value goes to the left edge and the value to the right edge, each
                // inset 3 px (anchors 36 and 40); a label alone is centered with anchor 33.
                FontLoader.drawString(1, label, px + 3, y, 36);
                FontLoader.drawString(1, value, px + w - 3, y, 40);
            }
            y += lineH;
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased and never checked at run time, and callers infer T as
        // RuntimeException, so checked exceptions pass through without a throws clause.
        throw (T) thrown;
    }
}
