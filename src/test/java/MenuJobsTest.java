/*
 * Drives the MIDlet's menus by key presses through Emulator and checks each result by reading the
 * game's fields reflectively, the saved record, the strings a fresh call to paint draws, and the
 * calls that reach the host. Most tests go through mainMenu, which starts with empty in-memory
 * stores and answers the language chooser and the sound question. The @After method stops the
 * emulator so the old loop cannot reach the next start. Expected texts are read from the language
 * resources by strings, so the tests hold no copy of them. host is filled only once watchHost has
 * put its recording proxy in front of the emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** The menu jobs of issue 2, each run with keys on the MIDlet in MicroEmulator. */
public class MenuJobsTest {
    /**
     * Null until a test starts the emulator, so stop has nothing to end if startFirst threw.
     */
    private Emulator e;
    /** platformRequest and notifyDestroyed calls that reached the host. */
    private final List<String> host = new Vector<String>();

    @After
    public void stop() throws Exception {
        if (e != null) {
            e.stop();
        }
    }

    @Test
    public void startShowsSplashLoaderLanguageChooserSoundQuestionThenMainMenu() throws Exception {
        e = Emulator.startFirst();
        // Phase 1 is the splash and phase 2 the loading bar; the bar must also come with state 1
        // before the menus are awaited.
        assertTrue("splash", e.waitFor(() -> loader() == 1, 3000));
        assertTrue("loading bar", e.waitFor(() -> loader() == 2 && state() == 1, 6000));
        e.ready();
        assertTrue("language chooser", (style() & 0x1000) != 0);
        assertEquals(2, items().size());
        // DOWN then FIRE picks the second of the two languages, so langIndex becomes 1 and
        // messages must match the first 60 entries of the "de" message block.
        e.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(1, e.get("GameScreen3", "langIndex"));
        String[] messages = (String[]) e.get("GameScreen3", "messages");
        assertEquals(Arrays.asList(strings("de", 1)).subList(0, 60), Arrays.asList(messages).subList(0, 60));
        assertTrue("sound question", (style() & 0x2000) != 0);
        assertShows(messages[37]);
        // The left soft key answers yes, which turns option 2, the sound setting, on.
        e.press(Emulator.SOFT_LEFT);
        assertEquals("sound on", 1, sound());
        // with no audio device here the first sound may take a few seconds to fail
        assertTrue("main menu", e.waitFor(() -> e.panel() == screenField("basePanel"), 8000));
    }

    @Test
    public void mainMenuArrowsMoveFireOrLeftSoftChooseRightSoftGoesBack() throws Exception {
        mainMenu();
        Object menu = e.panel();
        assertSame(screenField("playCommand"), selected());
        e.press(Emulator.DOWN);
        assertSame(screenField("highScoreCommand"), selected());
        // The left soft key acts on the selected command as FIRE does, and the right one returns
        // to the same panel object kept in menu.
        e.press(Emulator.SOFT_LEFT);
        assertSame(screenField("highScorePanel"), e.panel());
        e.press(Emulator.SOFT_RIGHT);
        assertSame(menu, e.panel());
        e.press(Emulator.UP);
        assertSame(screenField("playCommand"), selected());
        e.press(Emulator.FIRE);
        assertSame(screenField("playMenu"), e.panel());
        e.press(Emulator.SOFT_RIGHT);
        assertSame(menu, e.panel());
    }

    @Test
    public void settingsSwitchSoundAndLanguageAndDoneSavesLanguageForRestart() throws Exception {
        mainMenu();
        e.choose("settingsCommand");
        assertSame(screenField("settingsPanel"), e.panel());
        // mainMenu answered no to sound, so the first FIRE on the sound row turns it on and the
        // second turns it off; the wait allows for the slow failing sound start.
        e.press(Emulator.FIRE);
        assertEquals("sound on", 1, sound());
        e.press(Emulator.FIRE);
        assertTrue("sound off", e.waitFor(() -> sound() == 0, 8000));
        // The English label of the right soft key is kept to show that switching the language
        // changes it.
        String doneEn = (String) Emulator.field(e.panel(), "rightLabel");
        e.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(1, e.get("GameScreen3", "langIndex"));
        String doneDe = (String) Emulator.field(e.panel(), "rightLabel");
        assertEquals(strings("de", 1)[5], doneDe);
        assertTrue(!doneDe.equals(doneEn));
        assertShows(strings("de", 1)[22]);
        // Byte 7 of record 0 holds the language index and stays 0 until Done writes it.
        assertEquals("saved only on Done", 0, record0()[7]);
        e.press(Emulator.SOFT_RIGHT);
        assertSame(screenField("basePanel"), e.panel());
        assertEquals(1, record0()[7]);
        e.stop();
        // start(false) keeps the stores from startFirst, so the saved language is loaded and the
        // chooser is skipped.
        e = Emulator.start(false);
        e.ready();
        assertEquals(1, e.get("GameScreen3", "langIndex"));
        assertTrue("no chooser", (style() & 0x1000) == 0);
        assertShows(strings("de", 1)[37]);
    }

    @Test
    public void helpAndCreditsShowLanguageFileTextsAndVersion() throws Exception {
        mainMenu();
        e.choose("helpCommand");
        // Whitespace is removed on both sides because the panel splits the texts into rows, which
        // rows joins with spaces.
        assertEquals(squeeze(String.join(" ", strings("en", 3))), squeeze(rows()));
        assertShows(strings("en", 3)[0]);
        e.press(Emulator.SOFT_RIGHT);
        e.choose("creditsCommand");
        // The last credits row is message 15 as a label, then ": " and the version, as MenuItem
        // builds labelled rows.
        String version = messages()[15] + ": 1.3.2";
        assertEquals(squeeze(String.join(" ", strings("en", 4)) + version), squeeze(rows()));
        assertShows(version);
    }

    @Test
    public void highScoreShowsBestAndSubmitOpensLinkBuilderUrl() throws Exception {
        mainMenu();
        e.choose("highScoreCommand");
        // With no best score the panel gets no submit soft key.
        assertNull("no submit without a score", Emulator.field(e.panel(), "leftItem"));
        e.press(Emulator.SOFT_RIGHT);
        // Sets the score directly in GameScreen so no game has to be played.
        e.set("GameScreen", "bestScore", 1234);
        e.choose("highScoreCommand");
        assertShows(messages()[33]);
        assertShows("1234");
        assertShows(messages()[64]);
        assertSame(screenField("submitScoreCommand"), Emulator.field(e.panel(), "leftItem"));
        Emulator.watchHost(host);
        // The first left soft key shows the confirmation text 56 and the second confirms it.
        e.press(Emulator.SOFT_LEFT);
        assertShows(messages()[56]);
        e.press(Emulator.SOFT_LEFT);
        // The expected link is built by the MIDlet's own LinkBuilder, so it holds the same session
        // values as the opened one.
        String url = (String) e.call(e.type("LinkBuilder"), "build", 1234, "en");
        assertTrue(url.startsWith(e.get("GameScreen3", "communityUrl") + "?score=1234&lang=en"));
        assertOpenedThenEnded(url);
    }

    @Test
    public void moreGamesOpensPortalUrl() throws Exception {
        mainMenu();
        Emulator.watchHost(host);
        e.choose("moreGamesCommand");
        assertShows(messages()[26]);
        e.press(Emulator.SOFT_LEFT);
        String portal = (String) e.get("GameScreen3", "portalUrl");
        assertTrue(portal.startsWith("http://localhost"));
        assertOpenedThenEnded(portal);
    }

    @Test
    public void exitAsksForConfirmationThenEndsMidlet() throws Exception {
        mainMenu();
        Emulator.watchHost(host);
        // The right soft key on the main menu asks before exiting; a second right soft key
        // declines, while the left one confirms.
        e.press(Emulator.SOFT_RIGHT);
        assertShows(messages()[34]);
        e.press(Emulator.SOFT_RIGHT);
        assertSame(screenField("basePanel"), e.panel());
        e.press(Emulator.SOFT_RIGHT, Emulator.SOFT_LEFT);
        assertTrue("MIDlet ends", e.waitFor(() -> host.contains("notifyDestroyed"), 2000));
        assertEquals(4, state());
    }

    // ---- helpers ----

    /** First launch through the chooser (first language) and the sound question (no), to the main menu. */
    private void mainMenu() throws Exception {
        e = Emulator.startFirst();
        e.ready();
        // FIRE picks the first language and the right soft key answers no to the sound question.
        e.press(Emulator.FIRE, Emulator.SOFT_RIGHT);
        assertSame(screenField("basePanel"), e.panel());
    }

    private int state() throws Exception {
        // -1 while the screen instance does not exist yet, for instance during the splash.
        return e.screen() == null ? -1 : (Integer) Emulator.field(e.screen(), "state");
    }

    private int loader() throws Exception {
        return e.screen() == null ? -1 : (Integer) Emulator.field(e.screen(), "loaderPhase");
    }

    private int sound() throws Exception {
        // getOption returns a byte, which is unboxed and widened here.
        return (Byte) e.call(e.type("GMIDlet"), "getOption", 2);
    }

    private int style() throws Exception {
        return (Integer) Emulator.field(e.panel(), "style");
    }

    private Vector items() throws Exception {
        return (Vector) Emulator.field(e.panel(), "items");
    }

    private Object selected() throws Exception {
        return Emulator.field(e.panel(), "selectedItem");
    }

    private Object screenField(String name) throws Exception {
        return Emulator.field(e.screen(), name);
    }

    private String[] messages() throws Exception {
        return (String[]) e.get("GameScreen3", "messages");
    }

    private byte[] record0() throws Exception {
        return e.record(0);
    }

    /** The texts of the current panel's rows. */
    private String rows() throws Exception {
        StringBuilder b = new StringBuilder();
        for (Object item : items()) {
            b.append(Emulator.field(item, "data")).append(' ');
        }
        return b.toString();
    }

    private static String squeeze(String s) {
        return s.replaceAll("\\s", "");
    }

    /** Paints the current screen through the MIDlet's paint and checks that the text was drawn (line breaks aside). */
    private void assertShows(String text) throws Exception {
        J2SEMutableImage image = new J2SEMutableImage(240, 320);
        final StringBuilder drawn = new StringBuilder();
        Graphics2D awt = (Graphics2D) ((BufferedImage) image.getImage()).getGraphics();
        awt.setClip(0, 0, 240, 320);
        // Records every string drawn while still drawing it, so paint runs as usual.
        Graphics g = new J2SEDisplayGraphics(awt, image) {
            public void drawString(String s, int x, int y, int anchor) {
                drawn.append(s);
                super.drawString(s, x, y, anchor);
            }
        };
        synchronized (e.screen()) { // paint is synchronized: the loop's own repaint can't take the request
            e.set("GameScreen3", "repaintPending", true);
            e.call(e.screen(), "paint", g);
        }
        assertTrue("shows " + text + " in " + drawn, squeeze(drawn.toString()).contains(squeeze(text)));
    }

    /** Entry n of the length-prefixed blocks of /l18n__lang: 1 the messages, 3 help, 4 credits. */
    private static String[] strings(String lang, int n) throws Exception {
        // Each block starts with an unsigned short byte length; n blocks are skipped, then block
        // n's length is read and dropped before its short count and UTF strings.
        DataInputStream in = new DataInputStream(MenuJobsTest.class.getResourceAsStream("/l18n__" + lang));
        for (int i = 0; i < n; i++) {
            in.skipBytes(in.readUnsignedShort());
        }
        in.readUnsignedShort();
        String[] s = new String[in.readShort()];
        for (int i = 0; i < s.length; i++) {
            s[i] = in.readUTF();
        }
        return s;
    }

    private void assertOpenedThenEnded(String url) throws Exception {
        assertTrue("MIDlet ends", e.waitFor(() -> host.contains("notifyDestroyed"), 2000));
        // Exactly these two calls in this order: the link opened first, then the MIDlet ending,
        // with nothing else sent to the host.
        assertEquals(Arrays.asList("platformRequest " + url, "notifyDestroyed"), host);
    }
}
