/*
 * Drives gameplay in the emulated MIDlet in two ways. First it plays as a player would, with keys
 * and timed waits, through the tutorial, path scrolling, a boss fight, the game screen's frame
 * loop and pause. Then it calls level, map and data methods directly to pin down their rules. Each
 * test starts an emulator through mainMenu, campaign or lastLevel, and stop tears it down. v() and
 * view() look up the active view afresh on every call, so they follow a restarted or ended level.
 * fly steers the hero toward a moving aim until a check holds. paint draws one frame into shot and
 * records what assertShows and assertArrows read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** The gameplay jobs of issue 3, each played with keys, then the rules they rest on. */
public class PlayLevelTest {
    private Emulator e;
    /**
     * The keys key() currently holds down. fly releases all of them when it stops, so no key stays
     * pressed into the next step.
     */
    private final Set<Integer> held = new TreeSet<Integer>();
    /** What the last paint drew: strings, and arrow sheet frames (image 18). */
    private final StringBuilder drawn = new StringBuilder();
    private final Set<Integer> arrows = new TreeSet<Integer>();
    /**
     * The image from the last paint, kept for pixel checks.
     */
    private BufferedImage shot;

    @After
    public void stop() throws Exception {
        if (e != null) {
            e.stop();
        }
    }

    @Test
    public void tutorialOnFirstLevelShowsArrowsAndMessagesStepByStep() throws Exception {
        campaign();
        assertEquals(1, view("mode"));
        // Level name 25 is shown first, with no arrows. FIRE moves on to phase 7, which shows the
        // right and left arrows.
        assertShows(name(25));
        assertArrows();
        e.press(Emulator.FIRE);
        assertEquals(7, view("phase"));
        assertArrows(0, 1);
        // Holding a direction for a second clears its arrow. Once both are done, phase 8 teaches
        // power, with power already below 500.
        hold(Emulator.LEFT, 1000);
        assertArrows(0);
        hold(Emulator.RIGHT, 1000);
        assertTrue("power lesson", e.waitFor(() -> view("phase") == 8 && view("state") == 1, 3000));
        assertShows(name(26));
        assertTrue("power low", view("power") >> 16 < 500);
        e.press(Emulator.FIRE);
        // Flying toward 96,320 reaches the checkpoint, phase 9, which refills power past 1001.
        fly(() -> new int[] {96, 320}, false, false, () -> view("phase") == 9);
        assertShows(name(27));
        assertTrue("refilled at the checkpoint", view("power") >> 16 > 1001);
        e.press(Emulator.FIRE);
        Object target = focus();
        // First climb above y 130, then close in 50 pixels left of the focus unit while firing,
        // until phase 0.
        fly(() -> new int[] {100, 100}, false, false, () -> y() < 130);
        fly(() -> new int[] {fx(target) - 50, fy(target)}, false, true, () -> view("phase") == 0);
        assertShows(name(29));
        e.press(Emulator.FIRE);
        // After the last message is confirmed, the hero flies to the exit by himself and the next
        // level starts in mode 2.
        assertTrue("flown to the exit", e.waitFor(() -> view("subState") >= 3, 3000));
        assertTrue("next level", e.waitFor(() -> slot() == 1 && view("mode") == 2, 30000));
    }

    @Test
    public void pathLevelScrollsAlongThePathChangesSpeedAndHaltsUntilFocusUnitIsGone() throws Exception {
        campaign();
        e.cheat("56");
        assertTrue("second level", e.waitFor(() -> slot() == 1, 3000));
        e.cheat("22");
        assertEquals(2, view("mode"));
        assertEquals(1, view("cameraMode"));
        // On this level the camera follows a path at absSpeed 2. Path nodes change that: a type 1
        // node slows it to 1, type 3 halts it (cameraMode 2), type 2 speeds it to 3, and the
        // path's end stops it (cameraMode 4).
        assertEquals("path level speed", 2, view("absSpeed"));
        int cam = view("cameraX");
        assertTrue("scrolls", e.waitFor(() -> view("cameraX") > cam + 20, 3000));
        assertTrue("type 1 node slows", e.waitFor(() -> view("targetIndex") == 1, 15000));
        assertEquals(1, view("absSpeed"));
        assertTrue("type 3 node halts", e.waitFor(() -> view("cameraMode") == 2, 15000));
        int halted = view("cameraX");
        // cameraX staying the same for a full second shows that the halt holds.
        Thread.sleep(1000);
        assertEquals(halted, view("cameraX"));
        Object focus = focus();
        // The camera stays halted until the focus unit is gone. state & 0xfe being 0 means its
        // state is 0 or 1.
        fly(() -> new int[] {fx(focus) - 60, fy(focus) - 12}, false, false, () -> view("cameraMode") != 2);
        assertEquals("focus unit gone", 0, ((Byte) Emulator.field(focus, "state")) & 0xfe);
        assertTrue("scrolls on", e.waitFor(() -> view("cameraX") > halted, 3000));
        assertTrue("type 2 node speeds up", e.waitFor(() -> view("absSpeed") == 3, 15000));
        assertTrue("path end stops", e.waitFor(() -> view("cameraMode") == 4, 30000));
    }

    @Test
    public void bossSidePartsThenCoreThenExplosionsThenFlightToExit() throws Exception {
        lastLevel();
        assertEquals(0, view("bossState"));
        // placed near the boss rather than flown across the level
        Emulator.findField(v().getClass(), "posX").set(v(), 120 << 16);
        assertTrue("boss on screen", e.waitFor(() -> view("bossState") == 1, 5000));
        List<Integer> states = new ArrayList<Integer>(Arrays.asList(1));
        // Each pass attacks whichever side part is still alive, the left one if its state is
        // non-zero, from 180,100 or 180,200, facing left and firing. It stops when that part's
        // state reaches 0 or bossState moves on. states records each change and must read 1, 2, 3.
        while (view("bossState") < 3) {
            int state = view("bossState");
            boolean left = part("leftUnit") != 0;
            fly(() -> new int[] {180, left ? 100 : 200}, true, true,
                    () -> view("bossState") != state || part(left ? "leftUnit" : "rightUnit") == 0);
            if (view("bossState") != state) {
                states.add(view("bossState"));
            }
        }
        assertEquals("side parts twice", Arrays.asList(1, 2, 3), states);
        int score = (Integer) e.get("GameScreen2", "levelScore");
        // The core is attacked from 130,150. Each hit on it is worth 150 and 31 hits bring it
        // down, so levelScore grows by at least 4650.
        fly(() -> new int[] {130, 150}, true, true, () -> view("bossState") > 3);
        assertEquals("core shot down", 4, view("bossState"));
        assertTrue("150 a hit, 31 hits", (Integer) e.get("GameScreen2", "levelScore") >= score + 31 * 150);
        int frames = (Integer) e.get("GameScreen2", "frameCount"), timer = view("bossTimer");
        assertTrue("explosions", e.waitFor(() -> view("bossTimer") < 10, 20000));
        // bossTimer drops at most once per 11 frames, plus one for a burst in progress when
        // counting started.
        assertTrue("a burst every 11 frames", timer - view("bossTimer") <= ((Integer) e.get("GameScreen2", "frameCount") - frames) / 11 + 1);
        assertTrue("flight to the exit", e.waitFor(() -> view("bossState") == 5 && view("subState") == 3, 20000));
        assertTrue("level cleared", e.waitFor(() -> view("state") == 2, 25000));
        e.press(Emulator.FIRE);
        // After FIRE on the summary the view is cleared and the main panel returns.
        assertTrue("back to the menus", e.waitFor(() -> v() == null && e.panel() == screen("basePanel"), 5000));
    }

    @Test
    public void gameScreenCreatesLevelAndDrivesItsFramesKeysAndEvents() throws Exception {
        campaign();
        Object level = v();
        // The screen's active view must be a GameLevel that reset already filled with a tile map.
        assertSame(e.type("GameLevel"), level.getClass());
        assertNotNull("reset started the level", Emulator.field(level, "tileMap"));
        int frames = (Integer) e.get("GameScreen2", "frameCount");
        assertTrue("runFrame runs frames", e.waitFor(() -> (Integer) e.get("GameScreen2", "frameCount") > frames + 5, 3000));
        assertFalse("resumed", (Boolean) e.get("GameScreen2", "paused"));
        paint();
        assertTrue("update draws the level and HUD", drawn.indexOf(name(25)) >= 0);
        e.press(Emulator.SOFT_LEFT);
        assertNull("left soft confirms a message: canPause is false", e.panel());
        assertEquals(0, view("state"));
        e.display().keyPressed(Emulator.RIGHT);
        Thread.sleep(300);
        // RIGHT sets bit 8 of keyMask, and releasing it clears the bit again.
        assertEquals("keyPressed", 8, e.get("GameScreen2", "keyMask"));
        e.display().keyReleased(Emulator.RIGHT);
        Thread.sleep(300);
        assertEquals("keyReleased", 0, e.get("GameScreen2", "keyMask"));
        e.cheat("44");
        // Slot 0 of record "save" must begin with the hero's x as a big-endian 16-bit value.
        byte[] saved = (byte[]) e.call(e.type("Util"), "readRecord", "save", 0);
        assertEquals("onKeyEvent saved the position", x(), (saved[0] << 8) | (saved[1] & 0xff));
        // Left soft opens the pause panel, four DOWNs reach Quit (the fifth item), FIRE asks and
        // left soft confirms.
        e.press(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.SOFT_LEFT);
        assertTrue("quit", e.waitFor(() -> v() == null, 3000));
        assertNull("onEnd released the level images", Emulator.field(Emulator.field(level, "tileMap"), "bgImage"));
    }

    @Test
    public void pauseBySoftKeyOrHidingOffersResumeRestartSettingsHelpQuit() throws Exception {
        campaign();
        // FIRE dismisses the first tutorial message, so that left soft pauses instead of
        // confirming it.
        e.press(Emulator.FIRE, Emulator.SOFT_LEFT);
        Object pause = screen("pausePanel");
        assertSame(pause, e.panel());
        assertEquals(Arrays.asList(screen("resumeCommand"), screen("restartLevelCommand"), screen("settingsCommand"),
                screen("helpCommand"), screen("quitCommand")), Emulator.field(pause, "items"));
        paint();
        assertShows(messages()[14]);
        // The pixel at 2,200 is not of the given colour, which shows the level is still drawn
        // beneath the panel.
        assertTrue("game drawn behind the panel", (shot.getRGB(2, 200) & 0xffffff) != 0x4a6b94);
        int frames = (Integer) e.get("GameScreen2", "frameCount");
        Thread.sleep(500);
        // frameCount standing still for half a second shows that no frames run while paused.
        assertEquals("no frames while paused", frames, e.get("GameScreen2", "frameCount"));
        e.press(Emulator.FIRE);
        assertNull("resumed", e.panel());
        assertTrue(e.waitFor(() -> (Integer) e.get("GameScreen2", "frameCount") > frames + 3, 3000));
        // hidden: pauseApp, another screen, then back
        MIDletBridge.getMIDletAccess(e.midlet).pauseApp();
        Object canvas = e.canvas();
        e.display().setCurrent(new Form("call"));
        Thread.sleep(300);
        e.display().setCurrent((javax.microedition.lcdui.Displayable) canvas);
        assertTrue("hidden: pause panel", e.waitFor(() -> e.panel() == pause, 3000));
        e.press(Emulator.DOWN, Emulator.FIRE);
        // Restart, the second item, rebuilds the level, and the test waits for the new level to
        // reach phase 7 with no panel.
        assertTrue("restart", e.waitFor(() -> v() != null && e.panel() == null && view("phase") == 7, 5000));
        // FIRE, then pause again and two DOWNs to Settings. In game its panel has one item.
        e.press(Emulator.FIRE, Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertSame(screen("pauseSettingsPanel"), e.panel());
        assertEquals("settings without language", 1, ((List) Emulator.field(e.panel(), "items")).size());
        e.press(Emulator.SOFT_RIGHT);
        assertSame(pause, e.panel());
        // The pause panel keeps its selection, so one DOWN each time moves on: first Help, then
        // Quit.
        e.press(Emulator.DOWN, Emulator.FIRE);
        assertSame("help, back to the pause panel", screen("backToPauseItem"), Emulator.field(e.panel(), "rightItem"));
        e.press(Emulator.SOFT_RIGHT);
        assertSame(pause, e.panel());
        e.press(Emulator.DOWN, Emulator.FIRE);
        assertShows(messages()[11]);
        e.press(Emulator.SOFT_RIGHT);
        assertSame("not quit", pause, e.panel());
        e.press(Emulator.FIRE, Emulator.SOFT_LEFT);
        assertSame(screen("basePanel"), e.panel());
        assertNull(v());
    }

    // ---- rules ----

    @Test
    public void aShotThatHitsTheGroundExplodesOnceAndIsGone() throws Exception {
        campaign();
        Object level = v();
        synchronized (level) {
            // activeMask is cleared so the explosion is the only live effect counted.
            Emulator.findField(level.getClass(), "activeMask").set(level, 0);
            // The shot is added and ticked once under the level lock. That tick must leave exactly
            // one explosion and free the shot's effectActive slot.
            int shot = (Integer) e.call(level, "addEffect", 1, 1, 8, 310, 0, 0);
            e.call(level, "onEffectTick", shot);
            assertEquals("one explosion", 1, Integer.bitCount(view("activeMask")));
            assertEquals(0, ((int[]) e.get("Playfield", "effectActive"))[shot]);
        }
    }

    @Test
    public void aFlyerOnTheHerosOwnSpotStillFires() throws Exception {
        lastLevel();
        Object level = v();
        Object flyer = ((Object[]) e.get("GameLevel", "flyingUnits"))[0];
        boolean fired = false;
        for (int frame = 0; frame < 3; frame++) {
            synchronized (level) {
                // The fractional part is masked off so the hero and the flyer sit on the same
                // whole pixel, with no velocity and shotTimer 0.
                int x = view("posX") & ~0xffff, y = view("posY") & ~0xffff;
                Object[] pairs = {level, "posX", x, level, "posY", y, level, "velX", 0, level, "velY", 0,
                        flyer, "fixedX", x, flyer, "fixedY", y, flyer, "shotTimer", (short) 0};
                // pairs holds triples of target, field name and value.
                for (int i = 0; i < pairs.length; i += 3) {
                    Emulator.findField(pairs[i].getClass(), (String) pairs[i + 1]).set(pairs[i], pairs[i + 2]);
                }
                int before = shotsNear(x >> 16, y >> 16);
                // Runs one frame under the level lock. A rise in the number of units' shots within
                // 32 pixels counts as firing, and any of the three frames may show it.
                e.call(level, "updateFrame");
                fired |= shotsNear(x >> 16, y >> 16) > before;
            }
            Thread.sleep(200);
        }
        assertTrue("fired", fired);
    }

    @Test
    public void levelTablesMayHoldMoreDifficultyRowsThanLevels() throws Exception {
        mainMenu();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1); // the skipped byte, then the version
        for (int table = 0; table < 5; table++) {
            out.writeShort(0); // no sprites, tiles, objects, animations or levels
        }
        // Two difficulty rows but no levels. Each row is five bytes with its index first, then a
        // short and two ints. loadData must still keep row 1, whose last int lands in soundF[1].
        out.writeShort(2);
        for (int row = 0; row < 2; row++) {
            out.write(new byte[] {(byte) row, 0, 0, 0, 0});
            out.writeShort(7);
            out.writeInt(8);
            out.writeInt(9);
        }
        // A closing zero count ends the data.
        out.writeShort(0);
        e.call(e.type("GameScreen2"), "loadData", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(9, ((int[]) e.get("GameScreen2", "soundF"))[1]);
    }

    @Test
    public void levelsHoldEveryTriggerKindThatInitBossSwitchesOnAndCheckpoints() throws Exception {
        mainMenu();
        Set<Integer> kinds = new TreeSet<Integer>();
        for (int level = 0; level < 3; level++) {
            for (Object t : (Object[]) Emulator.field(area(level), "triggers")) {
                int kind = (Byte) Emulator.field(t, "kind");
                // Kind 52 is keyed as 1000 + subtype, so its subtypes 64, 65 and 66 show up
                // separately.
                kinds.add(kind == 52 ? 1000 + (Byte) Emulator.field(t, "subtype") : kind);
            }
        }
        for (int kind : new int[] {0, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
                28, 29, 30, 31, 33, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 1064, 1065, 1066}) {
            assertTrue("kind " + kind + " in " + kinds, kinds.contains(kind));
        }
    }

    @Test
    public void tileCollisionBitsMarkSolidTilesAndQuarters() throws Exception {
        mainMenu();
        Object map = area(0);
        int columns = (Integer) Emulator.field(map, "columns");
        // findTileInRect returns the tile index (row * columns + column) with the collision bits
        // from bit 16 upward OR'd in, and 0 for nothing solid. The ground at row 19, column 0
        // gives 19 * columns | 0x300000. A rect in the free half of a tile with only some quarter
        // bits (0xc0000 or 0x50000) finds nothing.
        assertEquals("empty sky", 0, tiles(map, 20, 20, 40, 40));
        assertEquals("ground: tile index and bits", 19 * columns | 0x300000, tiles(map, 0, 305, 3, 307));
        assertEquals("landing surface", 12 * columns + 13 | 0x800000, tiles(map, 210, 195, 214, 197));
        assertEquals("full hazard", 18 * columns + 19 | 0xf0000, tiles(map, 305, 290, 308, 292));
        assertEquals("bottom quarters: top half is free", 0, tiles(map, 146, 161, 158, 166));
        assertEquals(10 * columns + 9 | 0xc0000, tiles(map, 146, 170, 158, 174));
        assertEquals("left quarters: right half is free", 0, tiles(map, 138, 162, 142, 174));
        assertEquals(10 * columns + 8 | 0x50000, tiles(map, 129, 162, 134, 174));
        assertEquals("top-down finds the first from the top left", 18 * columns + 19 | 0xf0000, tiles(map, 305, 290, 320, 310));
        // With false, the search starts from the bottom right and finds the ground tile below the
        // hazard.
        assertEquals("else the first from the bottom right", 19 * columns + 20 | 0x300000,
                e.call(map, "findTileInRect", 305, 290, 320, 310, false));
        assertEquals("a line below the map finds nothing", 0, e.call(map, "traceLine", 260, 324, 260, 360));
    }

    @Test
    public void pathWalkingFollowsEdgesLoopsAndEndsAtTheLastNode() throws Exception {
        mainMenu();
        Object map = area(1);
        Object walker = e.type("GameLevel").newInstance();
        // flash walks the given distance from the start of an edge on the map's path. It leaves
        // the point reached and the edge and offset, and it returns false past the last node.
        // Walking 150 from edge 0 ends 10 into edge 1, so edge 0 is 140 long. Walking 340 from
        // edge 5 wraps around the closed path and lands 20 into edge 5 again.
        assertArrayEquals("along the first edge", new int[] {170, 160, 0, 50}, walk(walker, map, 0, 50));
        assertArrayEquals("on to the next edge", new int[] {270, 160, 1, 10}, walk(walker, map, 0, 150));
        assertNull("past the last node", walk(walker, map, 0, 1000));
        assertArrayEquals("a closed path loops", new int[] {480, 60, 5, 20}, walk(walker, map, 5, 340));
        assertEquals("edge holding x", 2, e.call(e.type("Playfield"), "findAncestor", map, 400, 0));
    }

    // ---- helpers ----

    private void mainMenu() throws Exception {
        e = Emulator.startFirst();
        e.ready();
        // FIRE and right soft take the first launch through to the main menu.
        e.press(Emulator.FIRE, Emulator.SOFT_RIGHT);
    }

    /** The last level, chosen with the level cheat and level select. */
    private void lastLevel() throws Exception {
        mainMenu();
        e.cheat("000");
        e.cheat("903");
        // Play, then Level select, then its second entry, which starts at slot 2.
        e.press(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        assertTrue(e.waitFor(() -> v() != null && slot() == 2, 5000));
        e.cheat("22");
    }

    /** Main menu, debug overlay on (for cheats), Play, New game: the first level and its tutorial. */
    private void campaign() throws Exception {
        mainMenu();
        e.cheat("000");
        // Play, then the play menu's first item, New game.
        e.press(Emulator.FIRE, Emulator.FIRE);
        assertTrue("first level", e.waitFor(() -> v() != null && view("state") == 1, 5000));
    }

    private Object v() throws Exception {
        // Read afresh on every call, so it is null once the level has ended.
        return e.get("GameScreen3", "activeView");
    }

    private int view(String name) throws Exception {
        // Read through Number, so byte, short and int fields all come back as int.
        return ((Number) Emulator.field(v(), name)).intValue();
    }

    private Object screen(String name) throws Exception {
        return Emulator.field(e.screen(), name);
    }

    private int slot() throws Exception {
        return (Integer) e.get("GameScreen2", "savedSlot");
    }

    private int x() throws Exception {
        return view("posX") >> 16;
    }

    private int y() throws Exception {
        return view("posY") >> 16;
    }

    private static int fx(Object unit) throws Exception {
        return (Integer) Emulator.field(unit, "fixedX") >> 16;
    }

    private static int fy(Object unit) throws Exception {
        return (Integer) Emulator.field(unit, "fixedY") >> 16;
    }

    /** The first unit flagged as focus (flags bit 2) among the level's enemies. */
    private Object focus() throws Exception {
        Object[] units = (Object[]) e.get("Playfield", "enemies");
        // Only the first enemyCount slots of enemies are live.
        for (int i = 0; i < view("enemyCount"); i++) {
            if (((Byte) Emulator.field(units[i], "flags") & 2) != 0) {
                return units[i];
            }
        }
        throw new AssertionError("no focus unit");
    }

    private int part(String name) throws Exception {
        return (Byte) Emulator.field(Emulator.field(v(), name), "state");
    }

    private String[] messages() throws Exception {
        return (String[]) e.get("GameScreen3", "messages");
    }

    private String name(int i) throws Exception {
        return ((String[]) e.get("GameScreen", "levelNames"))[i];
    }

    /** Loads level i's area as startLevel does (the viewport sets the clip size). */
    private Object area(int i) throws Exception {
        Object map = e.call(e.type("TileMap"), "loadArea", i);
        e.call(e.type("TileMap"), "updateImages");
        e.call(map, "setViewport", 240, 302, 2, 1);
        return map;
    }

    private int tiles(Object map, int l, int t, int r, int b) throws Exception {
        // Uses the top-down search, the one most of the tile checks rely on.
        return (Integer) e.call(map, "findTileInRect", l, t, r, b, true);
    }

    /** Units' shots within 32 pixels of the point. */
    private int shotsNear(int x, int y) throws Exception {
        int[] type = (int[]) e.get("Playfield", "effectActive"), flags = (int[]) e.get("Playfield", "effectFlags");
        int[] ux = (int[]) e.get("Playfield", "unitX"), uy = (int[]) e.get("Playfield", "unitY");
        int n = 0;
        for (int i = 0; i < type.length; i++) {
            // flags exactly 2 picks the units' shots, and a non-zero effectActive marks a live
            // slot.
            n += type[i] != 0 && flags[i] == 2 && Math.abs(ux[i] - x) < 32 && Math.abs(uy[i] - y) < 32 ? 1 : 0;
        }
        return n;
    }

    private int[] walk(Object walker, Object map, int edge, int distance) throws Exception {
        // null when flash reports that the walk ran past the path's end.
        if (!(Boolean) e.call(walker, "flash", map, edge, distance)) {
            return null;
        }
        return new int[] {(Integer) Emulator.field(walker, "pathPointX"), (Integer) Emulator.field(walker, "pathPointY"),
                (Short) Emulator.field(walker, "targetIndex2"), (Short) Emulator.field(walker, "targetOffset2")};
    }

    private void hold(int key, long millis) throws Exception {
        e.display().keyPressed(key);
        Thread.sleep(millis);
        e.display().keyReleased(key);
        // The extra wait lets the release be handled before the next check.
        Thread.sleep(300);
    }

    private void key(int key, boolean down) throws Exception {
        // Sends a press or a release only when the state changes, so held mirrors the keys the
        // game sees as down.
        if (held.contains(key) != down) {
            if (down) {
                held.add(key);
                e.display().keyPressed(key);
            } else {
                held.remove(key);
                e.display().keyReleased(key);
            }
        }
    }

    interface Aim {
        int[] at() throws Exception;
    }

    /** Steers the hero with the arrow keys to the aimed point, facing the given way, firing if asked, until the check holds. */
    private void fly(Aim aim, boolean faceLeft, boolean fire, Emulator.Check until) throws Exception {
        // Gives up after 40 seconds. The final assert then fails.
        long end = System.currentTimeMillis() + 40000;
        while (!until.holds() && System.currentTimeMillis() < end) {
            int[] p = aim.at();
            int dx = p[0] - x();
            int dy = p[1] - y();
            boolean facesLeft = (Byte) Emulator.field(Emulator.field(v(), "hero"), "direction") == 1;
            // There is a 3 pixel dead zone horizontally. Inside it, a key turns the hero to the
            // asked facing (direction 1 is left). For example, dx -2 with faceLeft set and the
            // hero facing right presses LEFT only to turn. Vertically, UP is held above -2 and
            // DOWN beyond 4.
            key(Emulator.LEFT, dx < -3 || dx <= 3 && faceLeft && !facesLeft);
            key(Emulator.RIGHT, dx > 3 || dx >= -3 && !faceLeft && facesLeft);
            key(Emulator.UP, dy < -2);
            key(Emulator.DOWN, dy > 4);
            if (fire) {
                // FIRE is tapped once on every 60 ms pass rather than held.
                e.display().keyPressed(Emulator.FIRE);
                e.display().keyReleased(Emulator.FIRE);
            }
            Thread.sleep(60);
        }
        // Iterates over a copy, because key() removes entries from held.
        for (int k : new TreeSet<Integer>(held)) {
            key(k, false);
        }
        assertTrue("reached", until.holds());
    }

    /** Paints through the host display into an image, recording the strings and arrow frames drawn. */
    private void paint() throws Exception {
        J2SEMutableImage image = new J2SEMutableImage(240, 320);
        // Kept in the field so tests can read pixels of the frame.
        shot = (BufferedImage) image.getImage();
        drawn.setLength(0);
        arrows.clear();
        final Image arrowSheet = ((Image[]) e.get("GMIDlet", "images"))[18];
        Graphics2D awt = (Graphics2D) shot.getGraphics();
        awt.setClip(0, 0, 240, 320);
        Graphics g = new J2SEDisplayGraphics(awt, image) {
            public void drawString(String s, int x, int y, int anchor) {
                drawn.append(s).append(' ');
                super.drawString(s, x, y, anchor);
            }

            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
                if (img == arrowSheet) {
                    arrows.add(sx / w);
                }
                super.drawRegion(img, sx, sy, w, h, t, x, y, anchor);
            }
        };
        synchronized (e.screen()) { // paint is synchronized: the loop's own repaint can't take the request
            e.set("GameScreen3", "repaintPending", true);
            // Painted through the display, so the canvas the host shows is the one drawn.
            e.display().paint(g);
        }
    }

    private void assertShows(Object text) throws Exception {
        paint();
        // Whitespace is removed on both sides, because drawn joins the pieces of text with spaces.
        String squeezed = drawn.toString().replaceAll("\\s", "");
        assertTrue("shows " + text + " in " + drawn, squeezed.contains(((String) text).replaceAll("\\s", "")));
    }

    /** The arrow frames drawn over a few frames (they blink): 0 right, 1 left, 2 up, 3 down. */
    private void assertArrows(Integer... dirs) throws Exception {
        Set<Integer> seen = new TreeSet<Integer>();
        // Twelve paints 40 ms apart span the blinking, so each arrow that is shown lands in some
        // of them.
        for (int i = 0; i < 12; i++) {
            paint();
            seen.addAll(arrows);
            Thread.sleep(40);
        }
        assertEquals(new TreeSet<Integer>(Arrays.asList(dirs)), seen);
    }
}
