/*
 * Drives the game MIDlet inside MicroEmulator with key presses and menu choices, and reads and
 * writes its fields by reflection, to check sound, cheat codes and the demo build. Each test
 * reaches the main menu through menu(), which starts an emulator unless demo() already started
 * one, and stop() tears that emulator down after every test. Sound checks compare SoundPlayer's
 * current sound id with the event's table entry, then look through MIDletBridge's list of host
 * players for the started ones. Overlay and text checks paint the screen into an image through a
 * Graphics subclass that records drawn text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Issue 4 on the MIDlet in MicroEmulator: sound events through the host's JSR-135 players
 * (MicroEmulator's MidiAudioPlayer; with no sound card it has no sequencer, yet it is created,
 * started and closed as usual), the cheat codes, and the demo build.
 */
public class SoundCheatDemoTest {
    /**
     * Emulator for the current test; null until menu() or demo() starts one.
     */
    private Emulator e;
    /** platformRequest and notifyDestroyed calls that reached the host. */
    private final List<String> host = new Vector<String>();

    /**
     * Runs after every test, even a failed one, so the class path set by demo() and a running
     * emulator never carry over to the next test.
     */
    @After
    public void stop() throws Exception {
        Emulator.appClassPath = null;
        if (e != null) {
            e.stop();
        }
    }

    // ---- the jobs ----

    @Test
    public void menuMusicLevelMusicAndGameCuesPlayOnTheHostsMidiPlayers() throws Exception {
        menu(true);
        Player menuPlayer = playing(0);
        assertEquals("audio/midi", menuPlayer.getContentType());
        game();
        Object view = view();
        // Level music depends on the view's mode: mode 2 plays event 3, and any other mode plays
        // event 2.
        int levelEvent = (Integer) Emulator.field(view, "mode") == 2 ? 3 : 2;
        assertTrue("level music by mode", e.waitFor(() -> current() == soundOf(levelEvent), 2000));
        playing(levelEvent);
        // Starting the level music must have closed the menu player, since only one sound plays at
        // a time.
        assertEquals("menu player closed", Player.CLOSED, menuPlayer.getState());
        // A hit at (10,10) raises the explosion cue, a play-once event, which replaces the level
        // music and leaves musicTrack at -1.
        e.call(view, "onHit", 10, 10);
        assertTrue("explosion cue", e.waitFor(() -> current() == soundOf(5), 2000));
        playing(5);
        assertEquals(-1, Emulator.field(view, "musicTrack"));
        e.set("Playfield", "invulnerable", false); // the tutorial of level 1 keeps the hero unhurt
        // A damage of 1000 is meant to kill the hero and raise the death cue, event 7.
        e.call(view, "damage", 1000);
        assertTrue("death cue", e.waitFor(() -> current() == soundOf(7), 2000));
        playing(7);
    }

    @Test
    public void soundSettingIsObeyedAndPausingOrHidingStopsTheSound() throws Exception {
        menu(true);
        Player menuPlayer = playing(0);
        // Fire on the settings entry turns sound option 2 off, which closes the menu player.
        e.choose("settingsCommand");
        e.press(Emulator.FIRE);
        assertEquals((byte) 0, e.call(e.type("GMIDlet"), "getOption", 2));
        assertEquals(Player.CLOSED, menuPlayer.getState());
        assertSilent();
        // With the option off, even a direct playEvent must start nothing.
        e.call(e.type("SoundPlayer"), "playEvent", 5);
        assertSilent();
        // A second fire turns sound on again; the menu music returns on a new Player, not on the
        // closed one.
        e.press(Emulator.FIRE);
        Player again = playing(0);
        assertTrue(again != menuPlayer);
        // hiding the canvas stops the sound; the menu music comes back with the next key
        Object canvas = e.canvas();
        e.display().setCurrent(new Form("other"));
        assertTrue("hidden", e.waitFor(() -> current() == -1, 2000));
        assertSilent();
        e.display().setCurrent((Displayable) canvas);
        e.press(Emulator.DOWN);
        playing(0);
        // the host pausing the MIDlet stops it too
        MIDletBridge.getMIDletAccess(e.midlet).pauseApp();
        assertSilent();
        // back on show, from the settings to the main menu; the pause key in a game stops the level music
        e.display().setCurrent(new Form("other"));
        // Waits until the Form is really current, so that showing the canvas again is a real show
        // event.
        assertTrue(e.waitFor(() -> e.display().getCurrent() instanceof Form, 2000));
        e.display().setCurrent((Displayable) canvas);
        e.press(Emulator.SOFT_RIGHT);
        assertTrue(e.waitFor(() -> e.panel() == screenField("basePanel"), 5000));
        game();
        // Waits for a sound other than the menu music, that is, the level music.
        assertTrue(e.waitFor(() -> current() > 0 && current() != soundOf(0), 3000));
        // fire closes the tutorial's first message, which holds the pause key back
        for (int i = 0; i < 5 && (Integer) Emulator.field(view(), "state") != 0; i++) {
            e.press(Emulator.FIRE);
        }
        // Soft left is the pause key: it must open pausePanel and silence the level music.
        e.press(Emulator.SOFT_LEFT);
        assertSame(screenField("pausePanel"), e.panel());
        assertSilent();
    }

    @Test
    public void cheatCodesWorkOnceTheDebugOverlayIsOn() throws Exception {
        menu(false);
        // One level per entry of pathKind.
        int levels = levelCount();
        // Before the overlay is on, code 79 must leave highestLevel at 0.
        e.cheat("79");
        assertEquals("no overlay, no cheat", 0, e.get("GameScreen", "highestLevel"));
        // 000 switches the debug overlay on; it shows as the letter C in the top left corner.
        e.cheat("000");
        assertEquals("C", overlay());
        e.cheat("79");
        // 79 unlocks every level, so highestLevel becomes the last level index.
        assertEquals(levels - 1, e.get("GameScreen", "highestLevel"));
        e.press(Emulator.FIRE);
        e.choose("levelSelectCommand");
        // The level select lists one item per stage, as counted by stages().
        assertEquals(stages(levels), ((Vector) Emulator.field(e.panel(), "items")).size());
        e.press(Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT);
        // a campaign in progress continues from the level given by #9NN*
        e.set("GameScreen", "flags", 1);
        int code = firstOfLastStage();
        // The digits give the one-based level as two digits: for code 7 this types 908, and
        // maxLevel becomes the zero-based 7.
        e.cheat("9" + (code + 1) / 10 + (code + 1) % 10);
        assertEquals(code, e.get("GameScreen", "maxLevel"));
        e.choose("playCommand");
        assertSame(screenField("continueCommand"), Emulator.field(e.panel(), "selectedItem"));
        e.press(Emulator.FIRE);
        game();
        // The continued game starts at maxLevel, which the saved slot records.
        assertEquals(code, e.get("GameScreen2", "savedSlot"));
        Object view = view();
        // Health is lowered first, so that cheat 22 can be seen restoring it to 100 along with
        // invulnerability.
        Emulator.findField(view.getClass(), "health").set(view, 10);
        e.cheat("22");
        assertEquals(true, e.get("Playfield", "invulnerable"));
        assertEquals(100, Emulator.field(view, "health"));
        // the hero stands still in x and sinks slowly in y
        int y0 = (Integer) Emulator.field(view, "posY") >> 16;
        // 44 writes the save record, whose first two shorts hold x and y.
        e.cheat("44");
        int x = (Integer) Emulator.field(view, "posX") >> 16, y = (Integer) Emulator.field(view, "posY") >> 16;
        byte[] save = (byte[]) e.call(e.type("Util"), "readRecord", "save", 0);
        assertEquals(x, e.call(e.type("Util"), "readShort", save, 0));
        int savedY = (Integer) e.call(e.type("Util"), "readShort", save, 2);
        // The hero sinks between the two reads, so the saved y must lie between y0 and the later
        // y.
        assertTrue(y0 + " <= " + savedY + " <= " + y, y0 <= savedY && savedY <= y);
        // Moving the hero 40 pixels right and then using 45 must bring x back to the saved value.
        Emulator.findField(view.getClass(), "posX").set(view, (x + 40) << 16);
        e.cheat("45");
        assertEquals(x, (Integer) Emulator.field(view, "posX") >> 16);
        // 56 clears the level, which moves maxLevel one past code.
        e.cheat("56");
        assertTrue("level cleared", e.waitFor(() -> (Integer) e.get("GameScreen", "maxLevel") == code + 1, 5000));
        // From here host calls are recorded in host; cheat 11 must quit through notifyDestroyed.
        Emulator.watchHost(host);
        e.cheat("11");
        assertTrue("quit", e.waitFor(() -> host.contains("notifyDestroyed"), 3000));
    }

    @Test
    public void demoLangMakesADemoBuild() throws Exception {
        // demo() must run before menu(), so the first launch reads the demo lang.
        demo();
        menu(false);
        assertEquals(true, e.get("GameScreen3", "demoMode"));
        e.cheat("000");
        e.choose("playCommand");
        // Even with the overlay on, the demo play menu holds no level select.
        assertFalse("no level select", ((Vector) Emulator.field(e.panel(), "items")).contains(screenField("levelSelectCommand")));
        e.press(Emulator.FIRE);
        game();
        // Clears three levels with cheat 56; each pass first waits until the saved slot equals the
        // level and a view exists.
        for (int level = 0; level < 3; level++) {
            int at = level;
            assertTrue("level " + at, e.waitFor(() -> (Integer) e.get("GameScreen2", "savedSlot") == at && view() != null, 5000));
            e.cheat("56");
            // the end of a scene shows a summary that fire closes
            if (e.waitFor(() -> (Integer) Emulator.field(view(), "state") == 2, 2000)) {
                e.press(Emulator.FIRE);
            }
        }
        // After the third level the demo ends the game, so activeView becomes null while its
        // message shows.
        assertTrue("demo message", e.waitFor(() -> e.get("GameScreen3", "activeView") == null, 8000));
        assertEquals(3, e.get("GameScreen", "maxLevel"));
        assertShows("Get the full game");
        Emulator.watchHost(host);
        e.press(Emulator.SOFT_LEFT);
        assertTrue(e.waitFor(() -> host.contains("notifyDestroyed"), 3000));
        // The link from demoURL__en is requested before notifyDestroyed, so it is the first host
        // entry.
        assertEquals("platformRequest http://localhost:8080/full", host.get(0));
        e.stop();
        // A later launch of the same demo build, not the first one, must show DEMO in the credits.
        e = Emulator.start(false);
        e.ready();
        e.press(Emulator.SOFT_RIGHT);
        e.choose("creditsCommand");
        assertShows("DEMO");
    }

    // ---- the rules ----

    @Test
    public void eventsZeroToFourLoopForeverTheOthersPlayOnceOneSoundAtATime() throws Exception {
        menu(false);
        // loopCounts is indexed by sound id, not by event; -1 loops forever.
        int[] loops = (int[]) e.get("SoundPlayer", "loopCounts");
        // Turns sound option 2 on, since menu(false) declined sound.
        e.call(e.type("GMIDlet"), "setOption", 2, 1);
        Player last = null;
        for (int event : new int[] {0, 1, 2, 3, 5, 7, 9, 10}) {
            assertTrue("sound for event " + event, soundOf(event) > 0);
            // Events 0 to 4 loop (-1); the other events here play once (1).
            assertEquals(event <= 4 ? -1 : 1, loops[soundOf(event)]);
            e.call(e.type("SoundPlayer"), "playEvent", event);
            Player p = playing(event);
            // MicroEmulator's player keeps its loop count in iLoopCount, so the table value must
            // have reached setLoopCount.
            assertEquals(loops[soundOf(event)], Emulator.field(p, "iLoopCount"));
            if (last != null) {
                assertEquals("one sound at a time", Player.CLOSED, last.getState());
            }
            last = p;
        }
        // These events map to sound id 0, which means no sound, event 4 included.
        for (int event : new int[] {4, 6, 8, 11, 12}) {
            assertEquals("no sound for event " + event, 0, soundOf(event));
        }
    }

    @Test
    public void cheatDigitsPackAsNibblesAndOnlyKnownCodesAct() throws Exception {
        menu(false);
        Object s = e.screen();
        e.cheat("000");
        // The keys are the characters '#', '9', '0' and '3'; '#' starts the entry and each digit
        // shifts the code left four bits, so 9, 0, 3 pack as 0x903.
        e.press(35, 57, 48, 51);
        assertEquals("digits as nibbles", 0x903, Emulator.field(s, "cheatCode"));
        assertEquals("C#903", overlay());
        // '5' still fits as the fourth digit; '6' ends the entry and clears the code shown.
        e.press(53, 54);
        assertEquals("four digits at most", 0x9035, Emulator.field(s, "cheatCode"));
        assertFalse("a fifth key ends the entry", (Boolean) Emulator.field(s, "cheatEntry"));
        assertEquals("C", overlay());
        int last = levelCount() - 1;
        // applyCheatCode takes the packed digits and their count; 0x900 asks for level 00, which
        // clamps to index 0.
        assertEquals(true, e.call(s, "applyCheatCode", 0x900, 3));
        assertEquals("clamped to 0", 0, e.get("GameScreen", "maxLevel"));
        // Level 99 is past the end, so it clamps to the last index.
        assertEquals(true, e.call(s, "applyCheatCode", 0x999, 3));
        assertEquals("clamped to the last", last, e.get("GameScreen", "maxLevel"));
        assertEquals(true, e.call(s, "applyCheatCode", 0x9, 1));
        assertEquals("#9* is level 1", 0, e.get("GameScreen", "maxLevel"));
        // Unknown codes return false: 179 with three digits, and 7 alone.
        assertEquals(false, e.call(s, "applyCheatCode", 0x179, 3));
        assertEquals(false, e.call(s, "applyCheatCode", 0x7, 1));
        // 22 is a game code: in the menus it returns true yet leaves the hero not invulnerable.
        assertEquals("game codes are swallowed in the menus", true, e.call(s, "applyCheatCode", 0x22, 2));
        assertEquals(false, e.get("Playfield", "invulnerable"));
        e.cheat("000");
        assertEquals("overlay off", "", overlay());
    }

    @Test
    public void demoStopsTheCampaignPastLevelTwoAndLinksOnlyWhereGiven() throws Exception {
        // The shipped lang has no demo key, so only demo() makes a demo build.
        assertFalse("shipped /lang is a full build", langKeys().contains("demo"));
        demo();
        menu(false);
        e.set("GameScreen", "flags", 1);
        e.set("GameScreen", "maxLevel", 3);
        // langIndex 1 picks de, which has a demo message but no demoURL.
        e.set("GameScreen3", "langIndex", 1);
        // with three levels a campaign past level 2 is complete and the menu offers no Continue
        e.call(e.screen(), "handleAction", screenField("continueCommand"), screenField("playMenu"));
        assertNull("no game", e.get("GameScreen3", "activeView"));
        assertShows("Hol dir das volle Spiel");
        assertNull("no link in de", Emulator.field(e.panel(), "leftItem"));
        e.press(Emulator.SOFT_RIGHT);
        assertSame(screenField("basePanel"), e.panel());
        // maxLevel 2 is still inside the demo, so Play starts level 2.
        e.set("GameScreen", "maxLevel", 2);
        e.choose("playCommand");
        e.press(Emulator.FIRE);
        game();
        assertEquals("level 2 itself is played", 2, e.get("GameScreen2", "savedSlot"));
    }

    // ---- helpers ----

    /** First launch through the chooser (first language) and the sound question, to the main menu. */
    private void menu(boolean sound) throws Exception {
        // Keeps an emulator that demo() already started.
        if (e == null) {
            e = Emulator.startFirst();
        }
        e.ready();
        // Fire picks the first language; soft left then answers yes to sound, and soft right
        // answers no.
        e.press(Emulator.FIRE, sound ? Emulator.SOFT_LEFT : Emulator.SOFT_RIGHT);
        assertTrue("main menu", e.waitFor(() -> e.panel() == screenField("basePanel"), 3000));
    }

    /** From the main menu (or the play menu) into a running game. */
    private void game() throws Exception {
        // Play and fire are sent only from the main menu; from any other panel the game is just
        // awaited.
        if (e.panel() == screenField("basePanel")) {
            e.choose("playCommand");
            e.press(Emulator.FIRE);
        }
        // Screen state 3 together with an active view marks a running game.
        assertTrue("in game", e.waitFor(() -> (Integer) Emulator.field(e.screen(), "state") == 3 && view() != null, 8000));
    }

    /** Writes a demo /lang into a folder that MicroEmulator searches before target/classes. */
    private void demo() throws Exception {
        // The file holds a short count of 2, the codes en and de, then the demo key and the
        // demoURL and demoMsg strings, with __ joining key and language code.
        File dir = Files.createTempDirectory("demo").toFile();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        String[] entries = {"en", "de", "demo", "demoURL__en", "http://localhost:8080/full", "demoMsg__en",
            "Get the full game", "demoMsg__de", "Hol dir das volle Spiel"};
        for (String s : entries) {
            out.writeUTF(s);
        }
        try (FileOutputStream f = new FileOutputStream(new File(dir, "lang"))) {
            f.write(bytes.toByteArray());
        }
        // appClassPath must be set before startFirst, so that this launch finds this lang before
        // the built one.
        Emulator.appClassPath = dir.getPath();
        e = Emulator.startFirst();
    }

    private Object view() throws Exception {
        return e.get("GameScreen3", "activeView");
    }

    /**
     * -1 means that no sound is current.
     */
    private int current() throws Exception {
        return (Integer) e.get("SoundPlayer", "currentSndId");
    }

    /**
     * Maps an event to a sound id; 0 means the event has no sound.
     */
    private int soundOf(int event) throws Exception {
        return ((int[]) e.get("SoundPlayer", "eventSoundIndex"))[event];
    }

    /** The event's sound is the current one, and its player is the only started player of the host. */
    private Player playing(int event) throws Exception {
        assertTrue("plays event " + event, e.waitFor(() -> current() == soundOf(event), 3000));
        Thread.sleep(300); // playEvent returns 150 ms after setting currentSndId
        // players is indexed by sound id.
        Player p = ((Player[]) e.get("SoundPlayer", "players"))[soundOf(event)];
        List<Player> started = started();
        // Exactly one started player on the host shows that the previous sound was stopped.
        assertEquals(1, started.size());
        assertSame(p, started.get(0));
        return p;
    }

    private void assertSilent() throws Exception {
        assertEquals(-1, current());
        assertEquals(0, started().size());
    }

    private static List<Player> started() throws Exception {
        List<Player> started = new ArrayList<Player>();
        // MIDletBridge keeps every host player in a static list, read here by reflection; each
        // player is then checked by its state.
        for (Object p : (List) Emulator.findField(MIDletBridge.class, "players").get(null)) {
            if (((Player) p).getState() == Player.STARTED) {
                started.add((Player) p);
            }
        }
        return started;
    }

    private int levelCount() throws Exception {
        return ((int[]) e.get("GameScreen2", "pathKind")).length;
    }

    /**
     * Counts runs of equal neighbours in pathKind: for 1,1,2,2,2,1 it counts three stages.
     */
    private int stages(int levels) throws Exception {
        int[] kind = (int[]) e.get("GameScreen2", "pathKind");
        int n = 0;
        for (int i = 0; i < levels; i++) {
            n += i == 0 || kind[i] != kind[i - 1] ? 1 : 0;
        }
        return n;
    }

    /**
     * Walks back from the last level while the level before shares its kind: for 1,1,2,2,2 it
     * returns 2.
     */
    private int firstOfLastStage() throws Exception {
        int[] kind = (int[]) e.get("GameScreen2", "pathKind");
        int i = kind.length - 1;
        while (i > 0 && kind[i - 1] == kind[i]) {
            i--;
        }
        return i;
    }

    private Object screenField(String name) throws Exception {
        return Emulator.field(e.screen(), name);
    }

    private static List<String> langKeys() throws Exception {
        // Skips the language codes and collects every remaining string as a key, reading until
        // available() reports no more data.
        java.io.DataInputStream in = new java.io.DataInputStream(SoundCheatDemoTest.class.getResourceAsStream("/lang"));
        List<String> keys = new ArrayList<String>();
        for (int n = in.readShort(); n > 0; n--) {
            in.readUTF();
        }
        while (in.available() > 0) {
            keys.add(in.readUTF());
        }
        return keys;
    }

    /** What paint draws: the characters drawn at the top left corner (the overlay), or all strings. */
    private String painted(final boolean corner) throws Exception {
        // Paint goes into a 240 by 320 mutable image instead of the display.
        J2SEMutableImage image = new J2SEMutableImage(240, 320);
        Graphics2D awt = (Graphics2D) ((BufferedImage) image.getImage()).getGraphics();
        awt.setClip(0, 0, 240, 320);
        final StringBuilder drawn = new StringBuilder();
        Graphics g = new J2SEDisplayGraphics(awt, image) {
            public void drawString(String s, int x, int y, int anchor) {
                // In corner mode drawString adds nothing, so only drawChars at (0,0) counts; in
                // full mode only drawString text counts.
                drawn.append(corner ? "" : s);
                super.drawString(s, x, y, anchor);
            }

            public void drawChars(char[] c, int off, int len, int x, int y, int anchor) {
                drawn.append(corner && x == 0 && y == 0 ? new String(c, off, len) : "");
                super.drawChars(c, off, len, x, y, anchor);
            }
        };
        synchronized (e.screen()) { // paint is synchronized: the loop's own repaint can't take the request
            // Sets the pending flag while holding the lock, then paints with the recording
            // Graphics.
            e.set("GameScreen3", "repaintPending", true);
            e.call(e.screen(), "paint", g);
        }
        return drawn.toString();
    }

    private String overlay() throws Exception {
        return painted(true);
    }

    private void assertShows(String text) throws Exception {
        // Whitespace is removed on both sides, so breaks between drawn strings don't matter.
        String drawn = painted(false).replaceAll("\\s", "");
        assertTrue("shows " + text + " in " + drawn, drawn.contains(text.replaceAll("\\s", "")));
    }
}
