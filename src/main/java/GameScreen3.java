/*
 * Runs the game canvas on its own thread as a state machine that goes from startup through
 * resource loading into a menu loop and a game loop, and destroys the MIDlet when the loop ends.
 * Loading reads the bundled resources in a fixed order: the language list and settings, then the
 * main data with images and sounds, then sprites, the font and the localized messages. After that
 * it shows a language chooser or the home menu. Keys arrive on the UI thread and go straight to
 * the active view during play, or through the static pendingKey that the menu loop picks up. paint
 * draws according to the static phase and clears repaintPending, which repaintAndWait polls so the
 * loop waits for each frame. Nothing runs until startThread is called.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Abstract base for the game canvas. Subclasses supply the content panel, the action handling, the
 * game view and the save format, while the loading, menu and paint logic here works through many
 * static fields shared with other classes.
 */
abstract class GameScreen3 extends FullCanvas implements Runnable {
    /**
     * Set by the constructor and used by repaintAndWait, tickLoading and createRootPanel, so it
     * refers to the most recently constructed screen.
     */
    public static GameScreen3 instance = null;
    /**
     * Read only by the run loop: 0 is startup, 1 loading, 2 menus, 3 playing and 4 stop.
     */
    protected int state = 0;
    /**
     * Selects what paint draws (1 loader, 2 current panel, 3 active view, 4 loading screen) and
     * whether keyPressed forwards keys to the view. It can differ from state, because setPanel
     * drops it from 3 to 2 and showLoading sets 4 for a single frame.
     */
    private static int phase = 0;
    private static Thread thread;
    public static GameScreen2 activeView;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Holds only the latest key pressed outside play; the menu loop reads and clears it once per
     * pass, so earlier keys pressed between passes are replaced.
     */
    public static int pendingKey;
    /**
     * True when listRecordStores returned null at startup. In that case no state is loaded, a
     * language chooser may be offered, and slot 0 is written after loading.
     */
    private static boolean noRecordStores;
    /**
     * Stays -1 until loadLanguages runs; after that it counts the bundled languages, which are
     * packed at the front of langCodes.
     */
    public static int langCount = -1;
    public static int langIndex = -1;
    public static String[] langCodes;
    public static String[] messages;
    public static String portalUrl;
    public static String communityUrl;
    public static boolean demoMode;
    public static String[] demoMessages;
    public static String[] demoUrls;
    /**
     * Digits typed after '#', four bits per digit, newest digit lowest, at most four digits.
     */
    private int cheatCode;
    private int cheatDigits;
    private boolean debugMode = false;
    private boolean cheatEntry;
    /**
     * Set when '*' ends an entry while debug mode is on; the game thread then passes the code to
     * applyCheatCode, so the handler never runs on the UI thread.
     */
    private boolean cheatPending;
    protected TextList currentPanel;
    protected TextList basePanel;
    protected TextList pausePanel;
    /**
     * Serializes message reloading with the painting of panels whose style has bit 64, so such a
     * panel never paints while its texts are being replaced.
     */
    private final Object drawLock = new Object();
    /**
     * Written by the UI callbacks and read by handleResume on the game thread, hence volatile.
     */
    private volatile boolean visible;
    private volatile boolean hidden;
    static int frameCounter;
    /**
     * Set when the canvas comes back while a menu other than the pause panel is showing; the first
     * key afterwards replays sound event 0 if no game view exists.
     */
    private static boolean resumePending;
    static boolean firstKeyPressed;
    static long startTime;
    static int firstKeyTime;
    static int firstKeyValue;
    /**
     * Handshake between repaintAndWait, which sets it and waits, and paint, which draws only while
     * it is set and then clears it.
     */
    private static volatile boolean repaintPending;

    public GameScreen3() {
        instance = this;
        new Random(System.currentTimeMillis());
        startTime = System.currentTimeMillis();
        GMIDlet.setOption(5, 1);
        GMIDlet.setOption(6, 1);
    }

    /**
     * The millisecond clock is truncated to int, so the value wraps. A difference between two such
     * values is still correct as long as the interval is shorter than about 24.8 days.
     */
    static int timeMillis() {
        return (int) System.currentTimeMillis();
    }

    public final void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * The run loop sees state 4 after its current pass, leaves the loop and destroys the MIDlet.
     */
    public final void stopGame() {
        state = 4;
        SoundPlayer.stopCurrent();
    }

    public void showNotify() {
        visible = true;
    }

    /**
     * Pauses the active view right away on the UI thread; the game thread notices the hidden flag
     * later in handleResume.
     */
    public void hideNotify() {
        hidden = true;
        visible = false;
        SoundPlayer.stopCurrent();
        if (activeView != null) {
            activeView.pause();
        }
    }

    /**
     * If the canvas was hidden, blocks the game thread in 100 ms sleeps until it is shown again,
     * and repeats if it was hidden again during the wait. Returns true only when it had to wait.
     */
    private boolean handleResume() {
        if (hidden) {
            do {
                hidden = false;
                if (phase != 3 && currentPanel != pausePanel) {
                    resumePending = true;
                }
                do {
                    Util.sleep(100);
                } while (!visible);
            } while (hidden);
            return true;
        }
        return false;
    }

    public void keyPressed(int keyCode) {
        // Records the time of the first key and a random value once; later presses leave them
        // alone while firstKeyTime is non-zero.
        if (firstKeyTime == 0) {
            firstKeyPressed = true;
            firstKeyTime = (int) System.currentTimeMillis();
            firstKeyValue = Util.random(32);
        }
        // While an entry is open, digits accumulate and '*' closes the entry; any other key
        // cancels it without further effect.
        if (cheatEntry) {
            if (keyCode == Canvas.KEY_STAR) {
                // "#000*" toggles the debug overlay
                if (cheatCode == 0 && cheatDigits == 3) {
                    debugMode = !debugMode;
                } else {
                    // A completed code other than the toggle is queued for the game thread, but
                    // only in debug mode; otherwise the entry is dropped.
                    cheatPending = debugMode;
                }
                cheatEntry = false;
                return;
            } else if (cheatDigits != 4 && (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)) {
                // Each digit takes four bits. For example, keys 1 then 2 give (1 << 4) | 2 = 18,
                // which paint later shows as "12".
                cheatCode = cheatCode << 4 | keyCode - Canvas.KEY_NUM0;
                cheatDigits++;
                return;
            }
            cheatEntry = false;
            return;
        } else if (keyCode == Canvas.KEY_POUND) {
            // '#' opens an entry only in debug mode or when no game view exists. In every case the
            // key is consumed, so a view never receives '#'.
            if (debugMode || activeView == null) {
                cheatCode = 0;
                cheatDigits = 0;
                cheatEntry = true;
            }
            return;
        } else if (phase == 3) {
            activeView.keyPressed(keyCode);
            return;
        } else {
            pendingKey = keyCode;
        }
    }

    public void keyReleased(int keyCode) {
        // Releases matter only during play; menus work from presses alone.
        if (phase == 3) {
            activeView.keyReleased(keyCode);
        }
    }

    // Maps device-specific soft and navigation key codes to action indices
    public static int mapKeyCode(int keyCode) {
        // Any code not listed maps to -1, so callers must treat a negative result as no action.
        switch (keyCode) {
            case -7:
                return 1;
            case -6:
                return 0;
            case -5:
                return 3;
            case -4:
                return 10;
            case -3:
                return 9;
            case -2:
                return 8;
            case -1:
                return 7;
            case Canvas.KEY_NUM0:
                return 14;
            default:
                return -1;
        }
    }

    /**
     * Drives the whole lifecycle. Any exception escaping a state ends the loop the same way state
     * 4 does, and the MIDlet is destroyed.
     */
    public void run() {
        try {
            GameScreen3 screen = this;
            if (GMIDlet.display.getCurrent() != screen) {
                GMIDlet.display.setCurrent(screen);
            }
            GameScreen3.screenWidth = screen.getWidth();
            GameScreen3.screenHeight = screen.getHeight();
            // Checked once before loading, so the first-run decisions below all see the same
            // answer.
            GameScreen3.noRecordStores = RecordStore.listRecordStores() == null;
            TextList.canvas = screen;
            while (screen.state != 4) {
                switch (screen.state) {
                    case 0:
                        // Startup only switches to loading; the continue re-enters the switch with
                        // the new state.
                        screen.state = 1;
                        GameScreen3.phase = 1;
                        continue;
                    case 1:
                        // Saved state is read before the languages are chosen, so a language index
                        // it leaves in range is kept by loadLanguages.
                        if (!GameScreen3.noRecordStores) {
                            screen.loadState(0);
                        }
                        // The order matters: reloadMessages needs the langIndex chosen here, and
                        // handleKey later needs the key table that loadMainData fills.
                        boolean hasLanguages = screen.loadLanguages();
                        screen.tickLoader();
                        screen.loadMainData();
                        screen.tickLoader();
                        screen.loadSprites();
                        screen.loadFont();
                        screen.tickLoader();
                        screen.reloadMessages();
                        screen.tickLoader();
                        // Waits in 200 ms steps until a subclass's tickLoader reports the loader
                        // done; the base version returns true at once.
                        while (!screen.tickLoader()) {
                            Util.sleep(200);
                        }
                        screen.onResourcesLoaded();
                        screen.basePanel = screen.createContentPanel();
                        // On first run with more than one bundled language the chooser comes
                        // first; otherwise the home menu is shown.
                        if (GameScreen3.noRecordStores) {
                            if (hasLanguages) {
                                screen.setPanel(screen.createLanguagePanel());
                            } else {
                                screen.setPanel(screen.buildHomeMenu());
                            }
                        } else {
                            screen.setPanel(screen.buildHomeMenu());
                        }
                        screen.onLoad();
                        if (GameScreen3.noRecordStores) {
                            // On first run the state is written to slot 0 right after onLoad.
                            screen.saveState(0);
                        }
                        screen.state = 2;
                        GameScreen3.phase = 2;
                        // Drops any key pressed during loading so it does not act on the first
                        // menu.
                        GameScreen3.pendingKey = 0;
                        continue;
                    case 2:
                        while (screen.state == 2) {
                            // Back from hiding with no game and nothing deferred, sound event 0
                            // restarts at once; when resumePending is set it waits for the first
                            // key instead.
                            if (screen.handleResume() && GameScreen3.activeView == null && !resumePending) {
                                SoundPlayer.playEvent(0);
                            }
                            if (screen.cheatPending) {
                                screen.cheatPending = false;
                                screen.applyCheatCode(screen.cheatCode, screen.cheatDigits);
                            }
                            int key = pendingKey;
                            pendingKey = 0;
                            if (key != 0) {
                                if (resumePending) {
                                    resumePending = false;
                                    if (GameScreen3.activeView == null) {
                                        SoundPlayer.playEvent(0);
                                    }
                                }
                                screen.handleKey(screen.currentPanel, key);
                                // handleKey may have started a game or stopped the screen, and
                                // then the menu pass must not paint again.
                                if (screen.state != 2) {
                                    break;
                                }
                            }
                            // Paces the menu loop. If a pass took 50 ms, sleepMs is 150 and the
                            // sleep is capped at 100 ms; if it took 195 ms, sleepMs is 5, which is
                            // not above 10, so the thread only yields.
                            int startMs = (int) System.currentTimeMillis();
                            repaintAndWait();
                            int sleepMs;
                            if ((sleepMs = 200 - ((int) System.currentTimeMillis() - startMs)) > 10) {
                                Util.sleep(Math.min(100, sleepMs));
                            } else {
                                Thread.yield();
                            }
                        }
                        continue;
                    case 3:
                        while (screen.state == 3) {
                            // Keys are not queued during play because keyPressed hands them
                            // straight to the view.
                            pendingKey = 0;
                            boolean resumed = screen.handleResume();
                            boolean paused = GameScreen2.paused;
                            if (!resumed && !paused) {
                                if (screen.cheatPending) {
                                    screen.cheatPending = false;
                                    screen.applyCheatCode(screen.cheatCode, screen.cheatDigits);
                                }
                                // runFrame returning false means play goes on. Returning true ends
                                // the game, and endGame brings back the menus.
                                if (!GameScreen3.activeView.runFrame()) {
                                    continue;
                                }
                                screen.endGame();
                                continue;
                            }
                            // An in-game pause or a return from hiding both lead to the pause
                            // panel in menu state; pause is called here only for the in-game case,
                            // since hideNotify already paused the view.
                            if (paused) {
                                GameScreen3.activeView.pause();
                            }
                            screen.state = 2;
                            screen.pausePanel.layout();
                            screen.setPanel(screen.pausePanel);
                            if (resumed) {
                                break;
                            }
                            // Sound is stopped here only for an in-game pause; after hiding,
                            // hideNotify has already stopped it.
                            SoundPlayer.stopCurrent();
                            break;
                        }
                        continue;
                    default:
                        continue;
                }
            }
        } catch (Exception ex) {
        }
        // Reached after state 4 or after any exception in the loop.
        GMIDlet.instance.notifyDestroyed();
    }

    protected void onLoad() {
    }

    protected void paintLoader() {
    }

    protected void onResourcesLoaded() {
    }

    /**
     * Counts calls as a progress tick. Overrides return false while loading should continue, which
     * keeps the wait loop in run sleeping.
     */
    protected boolean tickLoader() {
        frameCounter++;
        return true;
    }

    /**
     * Lets other code advance the loader, but only while the screen is in the loading state.
     */
    public static void tickLoading() {
        if (instance != null && instance.state == 1) {
            instance.tickLoader();
        }
    }

    /**
     * Does nothing unless the font loader is enabled. A missing resource or a read error is
     * swallowed, and the font is simply not loaded.
     */
    protected final void loadFont() {
        InputStream resource;
        if (FontLoader.isEnabled()) {
            resource = getClass().getResourceAsStream(FontLoader.fontPath);
            try {
                FontLoader.load(new DataInputStream(resource));
            } catch (Exception e) {
            } finally {
                try {
                    resource.close();
                } catch (Exception e0) {
                }
            }
        }
    }

    /**
     * Reads /lang, which holds a list of language codes followed by key/value settings up to the
     * end of the stream. Returns true only when langIndex was not already valid and more than one
     * language is bundled, which tells run to offer the chooser.
     */
    private boolean loadLanguages() {
        InputStream resource;
        // Without /lang there are no languages, and the messages come from the plain /l18n
        // resource.
        if ((resource = getClass().getResourceAsStream("/lang")) == null) {
            langCount = 0;
            langCodes = null;
            return false;
        } else {
            try {
                DataInputStream stream;
                langCodes = Util.readStrings(stream = new DataInputStream(resource));
                langCount = 0;
                // keep only the languages whose string table is bundled
                for (int i = 0; i < langCodes.length; i++) {
                    String path = "/l18n__".concat(langCodes[i]);
                    InputStream entry;
                    if ((entry = getClass().getResourceAsStream(path)) == null) {
                        langCodes[i] = null;
                    } else {
                        entry.close();
                        langCodes[GameScreen3.langCount] = langCodes[i];
                        GameScreen3.langCount++;
                    }
                }
                demoUrls = new String[GameScreen3.langCount];
                demoMessages = new String[GameScreen3.langCount];
                // the settings are read until the end of the stream
                while (true) {
                    String key;
                    String value;
                    if ("demo".equals(key = stream.readUTF())) {
                        demoMode = true;
                    } else {
                        value = stream.readUTF();
                        int len;
                        int langIdx;
                        if ("portalURL".equals(key)) {
                            portalUrl = GameScreen3.resolveUrl(value);
                        }
                        if ("bonusURL".equals(key)) {
                            GameScreen3.resolveUrl(value);
                        }
                        if ("communityURL".equals(key)) {
                            communityUrl = GameScreen3.resolveUrl(value);
                        }
                        // Accepts only keys with exactly two characters after the prefix; for
                        // example "demoURL__fr" stores the resolved value for the language whose
                        // code is "fr".
                        if (key.startsWith("demoURL__") && (len = key.length()) == "demoURL__".length() + 2) {
                            for (langIdx = 0; langIdx < GameScreen3.langCount; langIdx++) {
                                if (key.startsWith(langCodes[langIdx], len - 2)) {
                                    demoUrls[langIdx] = GameScreen3.resolveUrl(value);
                                }
                            }
                        }
                        if (key.startsWith("demoMsg__") && (len = key.length()) == "demoMsg__".length() + 2) {
                            for (langIdx = 0; langIdx < GameScreen3.langCount; langIdx++) {
                                if (key.startsWith(langCodes[langIdx], len - 2)) {
                                    demoMessages[langIdx] = value;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                try {
                    resource.close();
                } catch (Exception e) {
                }
            }
            // A langIndex already in range, for instance restored with the saved state, is kept
            // and the chooser is not offered.
            if (langIndex >= 0 && langIndex < langCount) {
                return false;
            } else {
                // Chooses the first code that prefixes the device locale; for example the locale
                // "fr-FR" matches the code "fr". No locale, or no match, falls back to index 0.
                String property = System.getProperty("microedition.locale");
                if (property == null) {
                    langIndex = 0;
                } else {
                    for (langIndex = 0; langIndex < langCount && !property.startsWith(langCodes[langIndex]); langIndex++) {
                    }
                    if (langIndex >= langCount) {
                        langIndex = 0;
                    }
                }
                if (langCount <= 1) {
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * Reads /l in a fixed layout: a header short, the key code table, one byte, the image set
     * count, the image sets, the sounds and then the subclass data. Each read depends on the one
     * before, so their order must follow the file.
     */
    private void loadMainData() {
        InputStream resource = getClass().getResourceAsStream("/l");
        try {
            int typeCount;
            DataInputStream stream;
            (stream = new DataInputStream(resource)).readShort();
            stream.readFully(GMIDlet.keyCodes);
            tickLoader();
            stream.readByte();
            typeCount = stream.readByte() & 255;
            GMIDlet.allocateImages(19);

            // imageFlags[i] tells how many sets entry i spans. With a flag of 3 at i = 2, the
            // index jumps to 5 and two more sets are read with index 0; flags of 0 or 1 advance by
            // one.
            for (int i = 0; i < typeCount; ) {
                GMIDlet.readImageSet(stream, GMIDlet.images, GMIDlet.imageFlags, i, -1);

                int n = GMIDlet.imageFlags[i];
                i += Math.max(1, n);

                if (n > 1) {
                    for (; n > 1; --n) {
                        GMIDlet.readImageSet(stream, GMIDlet.images, GMIDlet.imageFlags, 0, -1);
                    }
                }

                tickLoader();
            }

            // Sounds and subclass data share this stream and must come after the images.
            SoundPlayer.load(stream);
            onLoadData(stream);
        } catch (Exception ignored) {
        } finally {
            try {
                resource.close();
            } catch (Exception e) {
            }

        }
    }

    protected void onLoadData(DataInputStream stream) {
    }

    /**
     * Reads /spr. Each sprite is finished only after every sprite has been read and stored in
     * Sprite.library.
     */
    private void loadSprites() {
        InputStream resource = getClass().getResourceAsStream("/spr");
        try {
            short spriteCount;
            DataInputStream stream;
            // The leading short sizes the sprite image tables before the tiles are read.
            Sprite.initImageTables((stream = new DataInputStream(resource)).readShort());
            Sprite.readTiles(stream);
            spriteCount = stream.readShort();
            Sprite.initSprites(spriteCount);
            Sprite shared = null;

            for (int i = 0; i < spriteCount; i++) {
                Sprite gameObj = new Sprite();
                gameObj.type = i;
                gameObj.readSprite(stream);
                // all sprites of kind 0 share the first such instance
                if (gameObj.kind() == 0) {
                    if (shared == null) {
                        shared = gameObj;
                    } else {
                        gameObj = shared;
                    }
                }

                // Slots are indexed by the loop counter. A kind-0 slot may therefore hold the
                // shared object, whose type field is the index of the first kind-0 sprite.
                Sprite.library[i] = gameObj;
            }

            // Image uses are counted only after every slot is filled, because shared kind-0 slots
            // point at an earlier object.
            for (int j = 0; j < spriteCount; ++j) {
                Sprite.addImageUses(j);
            }

            Sprite.refreshImages();
        } catch (Exception ignored) {
        } finally {
            try {
                resource.close();
            } catch (Exception e) {
            }
        }
    }

    protected void startGame() {
        // Clears the panel and paints one loading frame, so the loading screen is on display while
        // the view is built and reset.
        setPanel(null);
        showLoading();
        (activeView = createGameView()).reset();
        activeView.resume();
        state = 3;
        phase = 3;
        resumePending = false;
    }

    protected GameScreen2 createGameView() {
        // The base class cannot make a view; any subclass that starts games must override this.
        throw new IllegalArgumentException();
    }

    /**
     * Returns to the menus; onEnd is called on the view before activeView is cleared.
     */
    protected void endGame() {
        state = 2;
        phase = 2;
        activeView.onEnd();
        activeView = null;
        // Restarts sound event 0, the same event used when menus return from hiding.
        SoundPlayer.playEvent(0);
    }

    /**
     * Continues the existing view without reset, unlike startGame.
     */
    protected final void resumeGame() {
        setPanel(null);
        showLoading();
        resumePending = false;
        activeView.resume();
        state = 3;
        phase = 3;
    }

    /**
     * Draws only when repaintAndWait asked for it; repaints the system requests on its own draw
     * nothing. The flag is cleared even when drawing throws, so the waiting thread is always
     * released once this method is reached with the flag set.
     */
    public synchronized void paint(Graphics graphics) {
        FontLoader.graphics = graphics;
        GMIDlet.graphics = graphics;
        if (repaintPending) {
            try {
                Graphics g;
                (g = GMIDlet.graphics).translate(-g.getTranslateX(), -g.getTranslateY());
                switch (phase) {
                    case 1:
                        GameScreen3.screenWidth = getWidth();
                        GameScreen3.screenHeight = getHeight();
                        paintLoader();
                        break;
                    case 2:
                        paintPanel(currentPanel);
                        break;
                    case 3:
                        activeView.update();
                        break;
                    // Phase 4 falls through to the empty default.
                    case 4:
                        onPaintLoading();
                    default:
                }

                // Overlay text is "C", followed by "#" and the typed digits while an entry is
                // open.
                if (debugMode) {
                    int len = 0;
                    char[] chars = Util.charBuffer;
                    len++;
                    chars[0] = 'C';
                    if (cheatEntry) {
                        len++;
                        chars[1] = '#';
                        // each entered digit occupies four bits of cheatCode
                        int shift = 4 * cheatDigits - 4;
                        for (int i = 0;
                             i < cheatDigits; ++i) {
                            int digit = cheatCode >> shift & 15;
                            chars[len++] = (char) (digit + 48);
                            shift -= 4;
                        }
                    }
                    g.setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
                    g.setColor(65280);
                    g.drawChars(chars, 0, len, 0, 0, 0);
                }
            } catch (Exception ignored) {

            }
            repaintPending = false;
        }
    }

    public final void setPanel(TextList panel) {
        // Setting the same panel again is a no-op, so updateLabels is not repeated.
        if (currentPanel == panel) {
            return;
        }
        currentPanel = null;
        if (panel != null) {
            currentPanel = panel;
            // Showing a panel during play makes paint draw the panel instead of the view, even
            // while state is still 3.
            if (phase == 3) {
                phase = 2;
            }
            currentPanel.updateLabels();
        }
    }

    public static TextList createRootPanel() {
        // Width is the screen width less 16, centred at half the screen width with a top offset of
        // 20; keys are reported to the current screen instance.
        int lineHeight = Util.pickHeight(20, 24);
        TextList list;
        (list = new TextList(GameScreen3.screenWidth - 16, lineHeight)).offsetX = GameScreen3.screenWidth / 2;
        list.offsetY = 20;
        list.fixedHeight = list.height;
        list.anchor = Graphics.HCENTER | Graphics.TOP;
        list.style = 32;
        list.listener = instance;
        return list;
    }

    public static MenuItem createItem(int index, String[] options) {
        MenuItem item;
        (item = new MenuItem(0, index)).min = 0;
        item.max = 0;
        item.texts = options;
        return item;
    }

    public static MenuItem createLabel(String text) {
        MenuItem item;
        (item = new MenuItem(0, text)).min = 0;
        item.max = 0;
        return item;
    }

    /**
     * Builds a centred panel with a body text and two soft items. On a 176-pixel-wide screen
     * offsetX is 176 >> 1 = 88, then shifted to 86.
     */
    protected final TextList createButtonPanel(String text, MenuItem leftItem, MenuItem rightItem) {
        int lineHeight = Util.pickHeight(12, 22);
        TextList list = new TextList(GameScreen3.screenWidth - 16, lineHeight);
        list.style |= 0x10;
        list.offsetX = GameScreen3.screenWidth >> 1;
        list.offsetY = 12;
        list.anchor = Graphics.HCENTER | Graphics.TOP;
        list.offsetX -= 2;
        list.width -= 6;
        list.appendItem(2, text);
        list.leftItem = leftItem;
        list.rightItem = rightItem;
        list.layout();
        list.listener = this;
        return list;
    }

    protected final TextList createOptionPanel(MenuItem item, TextList parent, String text) {
        MenuItem parentItem = null;
        if (parent != null) {
            // A back item to the parent exists only when a parent is given; without one the panel
            // has no right item.
            parentItem = new MenuItem(3, 10, parent);
        }
        return createButtonPanel(text, item, parentItem);
    }

    protected final TextList createListPanel(MenuItem item, TextList parent, String text) {
        MenuItem parentItem = null;
        if (parent != null) {
            parentItem = new MenuItem(3, 5, parent);
        }
        return createButtonPanel(text, item, parentItem);
    }

    /**
     * Left-aligned panel with a 5-pixel margin on each side, used for text screens.
     */
    private static TextList createFooterPanel() {
        int lineHeight = Util.pickHeight(12, 20);
        TextList list;
        (list = new TextList(GameScreen3.screenWidth - 10, lineHeight)).style = 264;
        list.anchor = Graphics.TOP | Graphics.LEFT;
        list.offsetX = 5;
        list.offsetY = 12;
        return list;
    }

    /**
     * Opens the language's string table, skips its three length-prefixed blocks, then skips index
     * further sections before reading text lines from the next one. With index 1, one section is
     * skipped and the second is read.
     */
    private TextList loadTextSection(TextList panel, int index, int section) {
        String path = "/l18n";
        if (langCodes != null) {
            path = "/l18n__".concat(langCodes[langIndex]);
        }
        InputStream resource = getClass().getResourceAsStream(path);
        try {
            DataInputStream stream;
            (stream = new DataInputStream(resource)).skipBytes(stream.readUnsignedShort());
            stream.skipBytes(stream.readUnsignedShort());
            stream.skipBytes(stream.readUnsignedShort());
            int k = 0;

            while (true) {
                if (k >= index) {
                    // Reads and ignores the length of the chosen section, since readTextLines uses
                    // the counts inside it.
                    stream.readUnsignedShort();
                    panel = readTextLines(panel, stream, 1);
                    break;
                }

                stream.skipBytes(stream.readUnsignedShort());
                ++k;
            }
        } catch (Exception ignored) {
        } finally {
            try {
                resource.close();
            } catch (Exception ignored) {
            }
        }
        return panel;
    }

    /**
     * With one column it reads a short count and then that many UTF lines into the panel. With
     * more columns, each column's lines go into a separate item vector kept in itemGroups, and
     * display starts at column 0 with only a right arrow.
     */
    private TextList readTextLines(TextList panel, DataInputStream stream, int columns) {
        try {
            int count;
            if (columns == 1) {
                for (count = stream.readShort(); count-- > 0; this.addTextLine(panel, stream.readUTF())) {
                }
            } else {
                Vector[] vectors = new Vector[columns];

                for(int col = 0; col < columns; ++col) {
                    for(count = stream.readShort(); count-- > 0; this.addTextLine(panel, stream.readUTF())) {
                    }

                    vectors[col] = panel.items;
                    if (col + 1 < columns) {
                        panel.items = new Vector();
                    }
                }

                panel.itemGroups = vectors;
                panel.columnCount = 0;
                panel.hasLeft = false;
                panel.hasRight = true;
                panel.items = vectors[0];
            }
        } catch (Exception ignored) {
        }

        // Lays out even when reading stopped early, so the lines read so far are still shown.
        panel.layout();
        return panel;
    }

    private void addTextLine(TextList panel, String text) {
        // A line beginning "@I" is never added. With nothing or no digit after "@I" it is skipped,
        // and with a digit it throws, which readTextLines catches, so no further lines of that
        // section are read.
        if (text.startsWith("@I")) {
            int pos = 2;
            int length = text.length();
            if (pos >= length) {
                return;
            }
            int digit;
            if ((digit = text.charAt(pos) - 48) >= 0 && digit <= 9) {
                ++pos;
                if (pos < length) {
                    char ch;
                    if ((ch = text.charAt(pos)) == ' ') {
                        ++pos;
                    } else if (ch >= '0' && ch <= '9') {
                        ++pos;
                    }
                }
                if (pos < length) {
                    text.substring(pos);
                    MenuItem[] items = new MenuItem[2];
                    throw new IllegalArgumentException();
                } else {
                    throw new IllegalArgumentException();
                }
            }
        } else {
            panel.appendItem(2, text);
        }

    }

    /**
     * One item per language, showing the image from /lp__ plus the code when it loads and the code
     * text otherwise; commandId holds the language index for the action handler.
     */
    protected TextList createLanguagePanel() {
        int lineHeight = Util.pickHeight(20, 24);
        TextList list = new TextList(GameScreen3.screenWidth - 16, lineHeight);
        list.style |= 0x1220;
        list.anchor = Graphics.TOP | Graphics.LEFT;
        list.offsetX = GameScreen3.screenWidth / 8;
        list.offsetY = 20;
        int maxHeight = 0;
        for (int i = 0; i < langCount; i++) {
            try {
                Image image;
                MenuItem item;
                if ((image = Util.loadImage("/lp__".concat(langCodes[i]))) != null) {
                    maxHeight = Math.max(maxHeight, image.getHeight());
                    item = list.appendItem(0, image);
                } else {
                    item = list.appendItem(0, langCodes[i]);
                }
                item.commandId = (byte)i;
            } catch (Exception ignored) {
            }
        }
        list.leftItem = new MenuItem(4, null, Util.loadImage("lpok"));
        list.listener = this;
        list.layout();
        return list;
    }

    protected final TextList buildMainMenu() {
        return buildHomeMenu();
    }

    /**
     * Builds a text screen from section 1, with a "DEMO" line first in demo mode and a blank line
     * plus the labelled version number at the end, then shows it.
     */
    protected final void showAboutScreen(MenuItem item) {
        final MenuItem rightItem = item;
        GameScreen3 screen = this;
        TextList panel;
        (panel = createFooterPanel()).rightItem = rightItem;
        if (demoMode) {
            panel.appendItem(2, "DEMO");
        }
        screen.loadTextSection(panel, 1, 1);
        panel.appendItem(2, "");
        panel.appendItem(2, messages[15].concat(": ").concat("1.3.2"));
        screen.setPanel(panel);
    }

    /**
     * Builds and shows a text screen from section 0, with the given item on the right.
     */
    protected final TextList showSimpleScreen(MenuItem item) {
        final MenuItem rightItem = item;
        GameScreen3 screen = this;
        TextList panel;
        (panel = createFooterPanel()).rightItem = rightItem;
        screen.loadTextSection(panel, 0, 1);
        screen.setPanel(panel);
        return panel;
    }

    protected void paintPanel(TextList panel) {
        if (panel == null) {
            return;
        }
        // A negative fixedHeight marks a panel not yet measured: the first paint records its
        // height and lays it out again.
        if (panel.fixedHeight < 0) {
            panel.fixedHeight = panel.height;
            panel.layout();
        }
        paintBackground(panel);
        Graphics g;
        (g = GMIDlet.graphics).setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
        // Panels with style bit 64 paint under drawLock, so they never draw while reloadMessages
        // is replacing the message texts.
        if ((panel.style & 64) != 0) {
            synchronized (drawLock) {
                panel.paint(g);
            }
        } else {
            panel.paint(g);
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    protected void paintBackground(TextList panel) {
        // Fills the whole screen with a single colour before the panel is drawn.
        GMIDlet.graphics.setColor(8897534);
        GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void resetSaveData() {
        // Deletes only the store for slot 0.
        Util.deleteStore("Fort Apocalypse" + 0);
    }

    public final void loadState(int slot) {
        String name = "Fort Apocalypse" + slot;
        // readState gets a null stream when no record exists, so an override has to handle null
        // input.
        byte[] data = Util.readRecord(name, 0);
        DataInputStream stream = null;
        if (data != null) {
            stream = new DataInputStream(new ByteArrayInputStream(data));
        }
        try {
            readState(slot, stream);
        } catch (Exception ignored) {
        }
    }

    public final void saveState(int slot) {
        // The buffer starts at 150 bytes and grows as needed. Any error while writing means
        // nothing is saved for that slot.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(150);
        DataOutputStream stream = new DataOutputStream(bytes);
        try {
            writeState(slot, stream);
            byte[] data = bytes.toByteArray();
            String name = "Fort Apocalypse" + slot;
            Util.writeRecord(name, data, 0);
        } catch (Exception ignored) {
        }
    }

    protected void readState(int slot, DataInputStream stream) {
    }

    protected void writeState(int slot, DataOutputStream stream) {
    }

    /**
     * Loads the string table of the chosen language, or /l18n when none exists, then refreshes the
     * labels of the visible panel so the new texts show at once.
     */
    protected final void reloadMessages() {
        String path = "/l18n";
        if (langCodes != null) {
            path = "/l18n__".concat(langCodes[langIndex]);
        }
        InputStream resource = getClass().getResourceAsStream(path);
        try {
            // The parse replaces message texts that a locked panel paint may be reading.
            synchronized (drawLock) {
                readMessages(new DataInputStream(resource));
            }
        } catch (Exception ignored) {
        } finally {
            try {
                resource.close();
            } catch (Exception ignored) {
            }
        }
        TextList panel;
        if ((panel = currentPanel) != null) {
            panel.updateLabels();
        }
    }

    /**
     * Layout: a short, an image count, the images, a short, the message strings, a short, and then
     * the subclass data.
     */
    private void readMessages(DataInputStream stream) throws IOException {
        stream.readShort();
        int count = stream.readUnsignedShort();
        // The image arrays are created only on the first load, sized by that load's count; later
        // loads reuse them.
        if (GMIDlet.images == null) {
            GMIDlet.images = new Image[count];
            GMIDlet.imageFlags = new byte[count];
        }
        // Slots are cleared before reading, so images from the previous language do not stay
        // behind.
        for (int i = 0; i < count; i++) {
            GMIDlet.images[i] = null;
            GMIDlet.imageFlags[i] = 0;
        }
        Util.readImages(stream, GMIDlet.images, GMIDlet.imageFlags, count);
        stream.readShort();
        (messages = mergeMessages(messages, stream))[60] = messages[57] + " / " + messages[58];
        messages[61] = "//";
        messages[62] = "////";
        messages[63] = "//////";
        stream.readShort();
        readExtraData(stream);
    }

    protected void readExtraData(DataInputStream stream) {
    }

    /**
     * The first load keeps the incoming array. Later loads copy into the existing array, so its
     * identity stays the same, and the incoming table must not be longer than the existing one.
     */
    public static String[] mergeMessages(String[] existing, DataInputStream stream) {
        String[] incoming = Util.readStrings(stream);
        if (existing == null) {
            existing = incoming;
        } else {
            new StringBuffer().append("illegal messages: old=").append(existing.length).append(" new=")
                    .append(incoming.length).toString();
            for (int i = 0; i < incoming.length; i++) {
                existing[i] = incoming[i];
            }
        }
        return existing;
    }

    /**
     * Requests one repaint, forces it through serviceRepaints, then polls every 10 ms until paint
     * clears the flag, so the caller continues only after a frame has been drawn.
     */
    public static void repaintAndWait() {
        repaintPending = true;
        Canvas canvas;
        (canvas = instance).repaint();
        canvas.serviceRepaints();
        while (repaintPending) {
            Util.sleep(10);
        }
    }

    protected void handleKey(TextList panel, int key) {
        if (panel == null) {
            return;
        }
        // A multi-column panel handles left and right itself; keyCodes[9] or KEY_NUM4 moves back a
        // column and keyCodes[10] or KEY_NUM6 moves forward, while other keys go to the panel.
        if (panel.itemGroups != null) {
            if (key != GMIDlet.keyCodes[10] && key != GMIDlet.keyCodes[9] && key != Canvas.KEY_NUM4 && key != Canvas.KEY_NUM6) {
                panel.handleKey(key);
                return;
            }
            if (key != GMIDlet.keyCodes[10] && key != Canvas.KEY_NUM6) {
                if (panel.hasLeft) {
                    panel.hasRight = true;
                    // columnCount is the current column index. With three groups: right from 0
                    // gives 1 with both arrows, right again gives 2, which equals length - 1, so
                    // hasRight turns false; left from 2 gives 1, with both arrows again.
                    if (--panel.columnCount == 0) {
                        panel.hasLeft = false;
                    } else {
                        panel.hasLeft = true;
                    }
                }
            } else if (panel.hasRight) {
                panel.hasLeft = true;
                if (++panel.columnCount == panel.itemGroups.length - 1) {
                    panel.hasRight = false;
                } else {
                    panel.hasRight = true;
                }
            }
            panel.items = panel.itemGroups[panel.columnCount];
            panel.layout();
        } else {
            panel.handleKey(key);
        }
    }

    /**
     * Paints exactly one loading frame with phase 4, then restores the previous phase.
     */
    protected static void showLoading() {
        int savedPhase = phase;
        phase = 4;
        repaintAndWait();
        phase = savedPhase;
    }

    protected void onPaintLoading() {
    }

    protected boolean applyCheatCode(int code, int digits) {
        // The base version accepts every code without acting on it.
        return true;
    }

    /**
     * Builds the home menu as an option panel titled by message 37, whose left item leads to
     * basePanel with command id 1 and whose back item leads to basePanel too; the style bit 0x2000
     * is added on top.
     */
    private TextList buildHomeMenu() {
        TextList base = basePanel;
        GameScreen3 screen = this;
        GMIDlet.setOption(2, 0);
        MenuItem item;
        (item = new MenuItem(3, 9, base)).commandId = 1;
        TextList panel = screen.createOptionPanel(item, base, messages[37]);
        panel.style |= 0x2000;
        return panel;
    }

    protected abstract TextList createContentPanel();

    protected abstract void handleAction(MenuItem item, TextList panel);

    protected void paintItem(TextList panel, MenuItem item, int anchor) {
    }

    protected static void openUrl(String url) {
        // Stops sound first, then asks the platform to open the address and destroys the app
        // whether or not the request succeeded.
        SoundPlayer.stopCurrent();
        try {
            GMIDlet.instance.platformRequest(url);
        } catch (Exception ignored) {
        }
        GMIDlet.instance.destroyApp(true);
    }

    /**
     * Returns plain strings unchanged. "jad:K" returns the application property K, or null.
     * "jad:K|B" with a non-blank B returns B + "&url=" + the encoded property, or the property
     * alone when the result exceeds 128 characters, and null when the property is missing. For
     * example, "jad:K|B" with the property "p q" gives "B&url=p+q".
     */
    private static String resolveUrl(String spec) {
        String jadPrefix = "jad:";
        if (!spec.startsWith(jadPrefix)) {
            return spec;
        } else {
            int lastIndexOf;
            String appProperty;
            if ((lastIndexOf = (spec = spec.substring(jadPrefix.length())).lastIndexOf('|')) != -1 && spec.substring(lastIndexOf + 1).trim().length() != 0) {
                String key = spec.substring(0, lastIndexOf);
                spec = spec.substring(lastIndexOf + 1);
                if ((appProperty = GMIDlet.instance.getAppProperty(key)) == null) {
                    return null;
                } else {
                    if ((spec = spec + "&url=" + urlEncode(appProperty)).length() > 128) {
                        spec = appProperty;
                    }
                    return spec;
                }
            } else {
                // With no '|' or only blanks after it, the text before any '|' is the property
                // key.
                String key = lastIndexOf == -1 ? spec : spec.substring(0, lastIndexOf);
                return appProperty = GMIDlet.instance.getAppProperty(key);
            }
        }
    }

    /**
     * Keeps ASCII letters, digits, '-', '_' and '.', turns a space into '+', and writes any other
     * char as '%' plus its upper-case hex code without zero padding; for example '/' gives "%2F"
     * and a tab gives "%9".
     */
    private static String urlEncode(String s) {
        StringBuffer buffer = new StringBuffer();

        for(int i = 0; i < s.length(); ++i) {
            char ch;
            if ((ch = s.charAt(i)) == ' ') {
                buffer.append("+");
            } else if (ch < '0' || ch > '9' ) {
                if (ch < 'A' || ch > 'Z') {
                    if (ch >= 'a' && ch <= 'z') {
                        buffer.append(ch);
                    } else if (ch != '-' && ch != '_' && ch != '.') {
                        buffer.append("%");
                        buffer.append(Integer.toHexString(ch).toUpperCase());
                    } else {
                        buffer.append(ch);
                    }
                } else {
                    buffer.append(ch);
                }
            } else {
                buffer.append(ch);
            }
        }

        return buffer.toString();
    }
}
