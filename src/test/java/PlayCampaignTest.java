/*
 * Plays the campaign in the emulated MIDlet with key presses and checks each job: the play menu,
 * level select, flight and power, units and scoring, death and respawn, level exits and summaries,
 * the final high score panel and saved progress. Each test starts its own emulator through
 * mainMenu or campaign, and stop tears it down afterwards. game() stores the active view in v.
 * view, put and hurt lock on v because the level's fields are used under that lock. paint draws
 * one frame into an image through a Graphics subclass that records the strings, HUD digits and bar
 * widths into drawn, digits and hud, and the assertions read those.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Issue 3 on the MIDlet in MicroEmulator: play menu, campaign, single levels. Level fields are used under its lock. */
public class PlayCampaignTest {
    /**
     * Key codes taken from Emulator, plus the two fill colours that paint uses to tell the power
     * bar from the health bar.
     */
    private static final int UP = Emulator.UP, DOWN = Emulator.DOWN, FIRE = Emulator.FIRE, LEFT_SOFT = Emulator.SOFT_LEFT,
            RIGHT_SOFT = Emulator.SOFT_RIGHT, POWER_BAR = 10616832, HEALTH_BAR = 2600199;
    private Emulator e;
    private Object v;
    private final StringBuilder drawn = new StringBuilder();
    private final StringBuilder digits = new StringBuilder();
    /**
     * Filled in by paint: [0] is the power bar's width, [1] the health bar's width, [2] power in
     * whole units and [3] health.
     */
    private final int[] hud = new int[4];

    @After
    public void stop() throws Exception {
        if (e != null) {
            e.stop();
        }
    }

    // ---- the jobs ----

    @Test
    public void playMenuContinuesTheCampaignAndNewGameAsksBeforeDroppingIt() throws Exception {
        mainMenu();
        e.choose("playCommand");
        // With no campaign saved, the play menu offers only New game and Level select. progress(2,
        // 2, 0) then fakes a saved campaign, and Continue appears at the top.
        assertEquals(Arrays.asList(screen("newGameCommand"), screen("levelSelectCommand")), items());
        // Right soft leaves the play menu, so it is built again, with the faked progress, when it
        // is reopened.
        e.press(RIGHT_SOFT);
        progress(2, 2, 0);
        e.choose("playCommand");
        List<Object> menu = Arrays.asList(screen("continueCommand"), screen("newGameCommand"), screen("levelSelectCommand"));
        assertEquals(menu, items());
        e.press(FIRE);
        game();
        // Continue resumes at saved slot 2 with gameMode 2.
        assertEquals(2, slot());
        assertEquals(2, game("gameMode"));
        // Left soft pauses the game, Quit asks for confirmation and left soft confirms, which
        // brings back the menus.
        e.press(LEFT_SOFT);
        e.choose("quitCommand");
        e.press(LEFT_SOFT);
        assertTrue("quit", e.waitFor(() -> e.panel() == screen("basePanel"), 3000));
        e.choose("playCommand");
        e.choose("newGameCommand");
        // New game over existing progress first shows message 40. Right soft declines and leaves
        // maxLevel alone. Left soft starts over at slot 0 with maxLevel and flags cleared but
        // highestLevel kept.
        assertShows(((String[]) e.get("GameScreen3", "messages"))[40]);
        e.press(RIGHT_SOFT);
        assertSame("no: back to the play menu", screen("playMenu"), e.panel());
        assertEquals(2, game("maxLevel"));
        e.choose("newGameCommand");
        e.press(LEFT_SOFT);
        game();
        assertEquals(0, slot());
        assertEquals(0, game("maxLevel"));
        assertEquals(0, game("flags"));
        assertEquals("levels stay unlocked", 2, game("highestLevel"));
    }

    @Test
    public void levelSelectListsUnlockedStagesAndPlaysTheChosenOneBackToTheMenus() throws Exception {
        mainMenu();
        e.choose("playCommand");
        e.choose("levelSelectCommand");
        // At first only stage 1 is unlocked. Raising highestLevel to 2 adds a second entry.
        assertEquals(1, items().size());
        assertShows("Open Sky");
        // Two right softs back out to the main menu, so the level list is built again from the new
        // highestLevel.
        e.press(RIGHT_SOFT, RIGHT_SOFT);
        e.set("GameScreen", "highestLevel", 2);
        e.choose("playCommand");
        e.choose("levelSelectCommand");
        assertEquals(2, items().size());
        assertShows("Iron Walls");
        // DOWN picks the second entry. It starts at slot 2 with gameMode 0, not the campaign's 2.
        e.press(DOWN, FIRE);
        game();
        assertEquals(2, slot());
        assertEquals(0, game("gameMode"));
        // The column count shows which map loaded: 36 here, against 24 for the first level.
        assertEquals("map a2", 36, Emulator.field(Emulator.field(v, "tileMap"), "columns"));
        put("posX", 56 << 16, "posY", 262 << 16); // into the exit
        summary();
        e.press(FIRE);
        assertTrue("back at the menus", e.waitFor(() -> e.panel() == screen("basePanel"), 3000));
        // activeView is cleared once the level has ended and the menus are back.
        assertNull(e.get("GameScreen3", "activeView"));
    }

    @Test
    public void levelLoadsWithItsHudAndTheHeroFliesDrainsPowerFallsWithoutItAndFires() throws Exception {
        campaign();
        assertEquals(0, slot());
        assertEquals(1, view("mode"));
        assertEquals("map a0", 24, Emulator.field(Emulator.field(v, "tileMap"), "columns"));
        paint();
        assertEquals("full health bar", 100, hud[3]);
        int bar = hud[1];
        // The power bar's width is power * barWidth / 2002 with integer division, where barWidth
        // is the width of the full health bar. For example, a 100 pixel bar at power 1001 gives
        // 50.
        assertEquals(hud[2] * bar / 2002, hud[0]);
        // Six score digits, read from frames of image 7, all show zero before anything is scored.
        assertEquals("000000", digits.toString());
        int y = view("posY");
        hold(UP, 10);
        // Positions are 16.16 fixed point, so 5 << 16 is five pixels.
        assertTrue("climbs", view("posY") < y - (5 << 16));
        int x = view("posX"), power = view("power");
        hold(Emulator.RIGHT, 8);
        assertTrue("flies right", view("posX") > x + (5 << 16));
        assertTrue("power drains", view("power") < power - (20 << 16));
        paint();
        assertEquals(hud[2] * bar / 2002, hud[0]);
        assertTrue(hud[0] < bar);
        // '5' fires, and shots(1) counts the hero's live shots.
        e.display().keyPressed('5');
        e.display().keyReleased('5');
        assertTrue("a shot", e.waitFor(() -> shots(1) > 0, 2000));
        // With no power, UP no longer lifts the hero: subState becomes 5 and posY grows.
        put("power", 0);
        frames(2);
        y = view("posY");
        hold(UP, 6);
        assertEquals("falling", 5, view("subState"));
        assertTrue("falls", view("posY") > y + (5 << 16));
    }

    @Test
    public void unitsMoveFireTakeHitsAndDieWithExplosionsAndScore() throws Exception {
        campaign();
        // Takes the first walking unit. A change in its fixedX over four frames shows that it
        // moves.
        Object walker = ((Object[]) e.get("Playfield", "units"))[0];
        Object x = Emulator.field(walker, "fixedX");
        frames(4);
        assertTrue("walks", !x.equals(Emulator.field(walker, "fixedX")));
        // shots(6) counts shots flagged 2 or 4, which are the units' shots.
        assertTrue("units fire", e.waitFor(() -> shots(6) > 0, 8000));
        Object target = ((Object[]) e.get("Playfield", "enemies"))[0];
        assertEquals((byte) 16, Emulator.field(target, "kind"));
        List<Object> health = new ArrayList<Object>();
        // Each pass puts the hero at x 120, four pixels above the target's fixedY, and fires.
        // There are up to 30 passes, ending once the target's state drops to 1 or below. timer is
        // recorded after each shot, and the hits are expected to show there as 20 or 10.
        for (int i = 0; i < 30 && (Byte) Emulator.field(target, "state") > 1; i++) {
            put("posX", 120 << 16, "posY", ((Integer) Emulator.field(target, "fixedY") >> 16) - 4 << 16);
            e.press(FIRE);
            health.add(Emulator.field(target, "timer"));
        }
        assertTrue("dies", (Byte) Emulator.field(target, "state") <= 1);
        assertTrue("explodes", e.waitFor(this::exploding, 2000));
        assertTrue("hits: " + health, health.contains((short) 20) || health.contains((short) 10));
        // Killing the target is worth 200, which the HUD shows as 000200.
        assertEquals(200, e.get("GameScreen2", "levelScore"));
        paint();
        assertEquals("000200", digits.toString());
    }

    @Test
    public void heroTakesDamageDiesAndRespawnsAtTheCheckpointThatRefilledHisPower() throws Exception {
        campaign();
        // Put at 96,270 with no power. focusIndex turning 0 marks the checkpoint, and the test
        // then waits for power to refill past 200.
        put("posX", 96 << 16, "posY", 270 << 16, "power", 0);
        assertTrue("checkpoint", e.waitFor(() -> view("focusIndex") == 0, 3000));
        assertTrue("power refills", e.waitFor(() -> view("power") > 200 << 16, 8000));
        // Holding DOWN at 150,285 puts the hero against the ground, which costs health.
        put("posX", 150 << 16, "posY", 285 << 16);
        e.display().keyPressed(DOWN);
        assertTrue("hurt by the ground", e.waitFor(() -> view("health") < 100, 4000));
        e.display().keyReleased(DOWN);
        // With no power at 150,270 the hero keeps hitting the ground until health is 0 and
        // subState 2. He then respawns at the checkpoint, 96,282, with full health and power, and
        // lives reads 1.
        put("posX", 150 << 16, "posY", 270 << 16, "power", 0);
        assertTrue("dies", e.waitFor(() -> view("subState") == 2 && view("health") == 0, 6000));
        assertTrue("respawns", e.waitFor(() -> view("subState") == 1, 6000));
        assertEquals(96, view("posX") >> 16);
        assertEquals(282, view("posY") >> 16);
        assertEquals(100, view("health"));
        assertTrue("full power", view("power") >> 16 > 1990);
        assertEquals(1, view("lives"));
    }

    @Test
    public void exitEndsTheLevelASceneChangeShowsTheSummaryThenTheNextStageAndProgressIsSaved() throws Exception {
        mainMenu();
        e.cheat("000");
        campaign();
        put("posX", 262 << 16, "posY", 215 << 16); // in the exit's zone
        // Either flight state 3 is seen, or the loop has already gone on to slot 1.
        assertTrue("flight to the exit", e.waitFor(() -> view("subState") == 3 || slot() == 1, 3000));
        assertTrue("next level of the stage", e.waitFor(() -> slot() == 1, 8000));
        // Moving to the next level within the stage goes straight on in mode 2, without a summary
        // (state 0).
        assertEquals("no summary", 0, view("state"));
        assertEquals(2, view("mode"));
        e.set("GameScreen2", "levelScore", 300);
        e.cheat("56");
        summary();
        // The summary rows are stage, level name, a blank row, Score and, in the campaign, Total.
        // listCount limits how much of each array is live.
        assertEquals(Arrays.asList("Stage 1", "Open Sky", null, "Score", "Total"), list("listLabels"));
        int score = Integer.parseInt(list("listValues").get(3));
        assertTrue(score >= 300);
        assertEquals(Arrays.asList(null, null, null, "" + score, "" + score), list("listValues"));
        // Record 1 after the stage holds maxLevel 2, the score, highestLevel 2, flags 1 and a
        // bestScore equal to the score, since this is the first total.
        assertEquals(Arrays.asList(2, score, 2, 1, score), record());
        e.press(FIRE);
        assertTrue("next stage", e.waitFor(() -> slot() == 2 && view("state") == 0, 5000));
        // A fresh emulator must find the progress in the saved record: the main menu reports
        // maxLevel 2 and both scores, and Continue resumes at slot 2.
        e.stop();
        e = Emulator.start(false);
        e.ready();
        e.press(RIGHT_SOFT);
        assertEquals(2, game("maxLevel"));
        assertEquals(score, game("score"));
        assertEquals(score, game("bestScore"));
        e.choose("playCommand");
        assertEquals(items().get(0), screen("continueCommand"));
        assertEquals(3, items().size());
        e.press(FIRE);
        game();
        assertEquals(2, slot());
    }

    @Test
    public void theEndOfTheLastLevelShowsTheHighScorePanel() throws Exception {
        mainMenu();
        // The 700 banked plus the level's 50 gives a total of 750, which becomes the high score.
        // The record then holds maxLevel 3 and highestLevel 3.
        progress(2, 2, 700);
        e.choose("playCommand");
        e.press(FIRE);
        game();
        e.set("GameScreen2", "levelScore", 50);
        put("posX", 56 << 16, "posY", 262 << 16);
        summary();
        assertTrue(list("listLabels").contains("Every stage is clear. Well done!"));
        assertEquals("750", last());
        e.press(FIRE);
        assertTrue("high score", e.waitFor(() -> e.panel() == screen("highScorePanel"), 3000));
        assertShows("750");
        assertEquals(Arrays.asList(3, 750, 3, 1, 750), record());
        e.press(RIGHT_SOFT);
        e.choose("playCommand");
        // After the last stage is cleared there is nothing left to continue.
        assertFalse("nothing to continue", items().contains(screen("continueCommand")));
    }

    // ---- the rules ----

    @Test
    public void damageIsClampedIgnoredWhileInvulnerableAndDeathCostsSixHundredPoints() throws Exception {
        campaign();
        // Health starts at 100, so 30 damage takes 30. While invulnerable, the same damage takes
        // nothing. 1000 damage clamps health at 0 and kills, and the death costs 600 points: 1000
        // falls to 400. A second death from 400 stops at 0 instead of going to -200. With no
        // checkpoint reached, the respawn is at x 48.
        assertEquals(30, hurt(30));
        e.set("Playfield", "invulnerable", true);
        assertEquals("invulnerable", 0, hurt(30));
        e.set("Playfield", "invulnerable", false);
        e.set("GameScreen2", "levelScore", 1000);
        hurt(1000);
        assertEquals("clamped", 0, view("health"));
        assertEquals(2, view("subState"));
        assertTrue("respawns", e.waitFor(() -> view("subState") == 1, 6000));
        assertEquals(400, e.get("GameScreen2", "levelScore"));
        hurt(100);
        assertTrue(e.waitFor(() -> view("subState") == 1 && view("lives") == 2, 6000));
        assertEquals("never below 0", 0, e.get("GameScreen2", "levelScore"));
        assertEquals("start point without a checkpoint", 48, view("posX") >> 16);
    }

    @Test
    public void singleLevelPlayRunsToTheEndOfItsStageAndSavesNothing() throws Exception {
        mainMenu();
        e.cheat("000");
        // Option 6 is set to 0, as campaign() does, so no tutorial runs.
        e.call(e.type("GMIDlet"), "setOption", 6, 0);
        e.choose("playCommand");
        e.choose("levelSelectCommand");
        e.press(FIRE);
        game();
        e.cheat("56");
        // In single-level play, the next level of the same stage also follows without a summary.
        assertTrue("same stage: no summary", e.waitFor(() -> slot() == 1, 5000));
        assertEquals(0, view("state"));
        e.cheat("56");
        summary();
        // No Total row, nothing written to record 1 and score left at 0: single-level play saves
        // no progress.
        assertEquals("no total", Arrays.asList("Stage 1", "Open Sky", null, "Score"), list("listLabels"));
        e.press(FIRE);
        assertTrue(e.waitFor(() -> e.panel() == screen("basePanel"), 3000));
        assertNull(e.record(1));
        assertEquals(0, game("score"));
    }

    @Test
    public void bankingALevelScoreKeepsTheBestScoreUnlessItIsBeaten() throws Exception {
        mainMenu();
        // bestScore 5000 is above the banked 4000, so the first total should stay below it.
        e.cheat("000");
        e.set("GameScreen", "bestScore", 5000);
        progress(1, 1, 4000);
        campaign();
        assertEquals("continues at the stage start", 0, slot());
        e.cheat("56");
        e.set("GameScreen2", "levelScore", 500);
        e.cheat("56");
        summary();
        // 4000 plus a level score under 1000 stays below 5000, so bestScore keeps 5000. levelScore
        // is zeroed once it is banked.
        int score = Integer.parseInt(last());
        assertTrue(score < 5000);
        assertEquals("best kept", Arrays.asList(2, score, 2, 1, 5000), record());
        assertEquals(0, e.get("GameScreen2", "levelScore"));
        e.press(FIRE);
        assertTrue(e.waitFor(() -> slot() == 2 && view("state") == 0, 5000));
        // Another 2000 pushes the total to at least 6500, which beats the best, so bestScore
        // follows the score.
        e.set("GameScreen2", "levelScore", 2000);
        e.cheat("56");
        summary();
        score = Integer.parseInt(last());
        assertTrue(score >= 6500);
        assertEquals("best beaten", Arrays.asList(3, score, 3, 1, score), record());
    }

    // ---- helpers ----

    /** First launch: first language, no sound, main menu. */
    private void mainMenu() throws Exception {
        e = Emulator.startFirst();
        e.ready();
        e.press(FIRE, RIGHT_SOFT);
        assertSame(screen("basePanel"), e.panel());
    }

    /** A campaign in progress, as after its first stage. */
    private void progress(int maxLevel, int highestLevel, int score) throws Exception {
        // flags 1 is the value that record() reads back after a stage of a real campaign.
        e.set("GameScreen", "flags", 1);
        e.set("GameScreen", "maxLevel", maxLevel);
        e.set("GameScreen", "highestLevel", highestLevel);
        e.set("GameScreen", "score", score);
    }

    /** The play menu's first item (New game or Continue), with no tutorial. */
    private void campaign() throws Exception {
        if (e == null) {
            mainMenu();
        }
        e.call(e.type("GMIDlet"), "setOption", 6, 0);
        e.choose("playCommand");
        e.press(FIRE);
        game();
    }

    private void game() throws Exception {
        // Waits for screen state 3 and a non-null activeView. v is assigned inside the wait, so
        // later helpers use the newly started level.
        assertTrue("in game", e.waitFor(() -> (Integer) Emulator.field(e.screen(), "state") == 3
                && (v = e.get("GameScreen3", "activeView")) != null, 8000));
    }

    private void summary() throws Exception {
        assertTrue("summary", e.waitFor(() -> view("state") == 2, 5000));
    }

    private Object game(String name) throws Exception {
        return e.get("GameScreen", name);
    }

    private int slot() throws Exception {
        return (Integer) e.get("GameScreen2", "savedSlot");
    }

    private int view(String name) throws Exception {
        // Reads under the level's lock, so a frame cannot change the field halfway through.
        synchronized (v) {
            return (Integer) Emulator.field(v, name);
        }
    }

    private void put(Object... pairs) throws Exception {
        synchronized (v) {
            for (int i = 0; i < pairs.length; i += 2) {
                Emulator.findField(v.getClass(), (String) pairs[i]).set(v, pairs[i + 1]);
            }
        }
    }

    /** The health that damage took. */
    private int hurt(int damage) throws Exception {
        // Both reads and the damage call happen under one lock, so no frame changes health in
        // between.
        synchronized (v) {
            int health = view("health");
            e.call(v, "damage", damage);
            return health - view("health");
        }
    }

    private void frames(int n) throws Exception {
        // Waits for n more frames by frameCount, allowing one second per frame plus three seconds.
        int end = (Integer) e.get("GameScreen2", "frameCount") + n;
        assertTrue(e.waitFor(() -> (Integer) e.get("GameScreen2", "frameCount") >= end, 1000L * n + 3000));
    }

    private void hold(int key, int n) throws Exception {
        // Pressed and released through the display, as a player would, with frames counted rather
        // than time.
        e.display().keyPressed(key);
        frames(n);
        e.display().keyReleased(key);
        frames(1);
    }

    /** Live shots whose flags share a bit with mask: 1 the hero's, 2 and 4 the units'. */
    private int shots(int mask) throws Exception {
        int[] type = (int[]) e.get("Playfield", "effectActive"), flags = (int[]) e.get("Playfield", "effectFlags");
        int n = 0;
        // Scans all 32 effect slots. * binds before !=, so a slot counts when effectActive is
        // non-zero and its flags share a bit with mask.
        for (int i = 0; i < 32; i++) {
            n += type[i] * (flags[i] & mask) != 0 ? 1 : 0;
        }
        return n;
    }

    /** An explosion (effect sprite 16, sequence 4) runs. */
    private boolean exploding() throws Exception {
        Object[] effects = (Object[]) e.get("GameLevel", "effects");
        for (int i = 0; i < 32; i++) {
            // Bit i of activeMask marks effect slot i as live. Only a live slot whose type is 16
            // and whose sequence is 4 counts.
            if ((view("activeMask") >> i & 1) != 0 && (Integer) Emulator.field(effects[i], "type") == 16
                    && (Integer) e.call(effects[i], "getSequence") == 4) {
                return true;
            }
        }
        return false;
    }

    private Object screen(String name) throws Exception {
        return Emulator.field(e.screen(), name);
    }

    private List items() throws Exception {
        return (List) Emulator.field(e.panel(), "items");
    }

    /** The summary's labels or values. */
    private List<String> list(String name) throws Exception {
        // Only the first listCount entries are part of the summary.
        return Arrays.asList((String[]) e.get("GameScreen2", name)).subList(0, (Integer) e.get("GameScreen2", "listCount"));
    }

    private String last() throws Exception {
        List<String> values = list("listValues");
        return values.get(values.size() - 1);
    }

    /** Record 1: maxLevel, score, highestLevel, flags, then (past an unused int) bestScore. */
    private List<Integer> record() throws Exception {
        byte[] data = e.record(1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // 22 bytes: one unsigned short and five ints, 2 + 5 * 4.
        assertEquals(22, data.length);
        int max = in.readUnsignedShort(), score = in.readInt(), highest = in.readInt(), flags = in.readInt(), unused = in.readInt();
        return Arrays.asList(max, score, highest, flags, in.readInt());
    }

    private void assertShows(String text) throws Exception {
        paint();
        // Spaces are removed from both sides, because drawString's text is recorded without them.
        assertTrue(drawn.toString(), drawn.toString().contains(text.replace(" ", "")));
    }

    /** Paints through the MIDlet: notes the strings, the HUD's score digits, power and health bar widths and values. */
    private void paint() throws Exception {
        // A 240 by 320 image, clipped to its full size, receives the frame.
        J2SEMutableImage image = new J2SEMutableImage(240, 320);
        Graphics2D awt = (Graphics2D) ((BufferedImage) image.getImage()).getGraphics();
        awt.setClip(0, 0, 240, 320);
        drawn.setLength(0);
        digits.setLength(0);
        final Object glyphs = ((Object[]) e.get("GMIDlet", "images"))[7];
        Graphics g = new J2SEDisplayGraphics(awt, image) {
            public void drawString(String s, int x, int y, int anchor) {
                drawn.append(s.replace(" ", ""));
                super.drawString(s, x, y, anchor);
            }

            public void fillRect(int x, int y, int w, int h) {
                if (getColor() == POWER_BAR || getColor() == HEALTH_BAR) {
                    // Each fill in a bar colour overwrites the last, so hud holds the width of the
                    // final fill of each bar.
                    hud[getColor() == POWER_BAR ? 0 : 1] = w;
                }
                super.fillRect(x, y, w, h);
            }

            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
                if (img == glyphs) {
                    // The glyph frames sit side by side in the sheet, so the source x divided by
                    // the frame width gives the digit drawn.
                    digits.append(sx / w);
                }
                super.drawRegion(img, sx, sy, w, h, t, x, y, anchor);
            }
        };
        synchronized (e.screen()) { // no frame or paint of the host's in between
            // Raised under the screen's lock, so the game loop cannot take the request before this
            // paint does.
            e.set("GameScreen3", "repaintPending", true);
            e.call(e.screen(), "paint", g);
            if (v != null) {
                // Read inside the same lock, so the values match the bars just drawn.
                hud[2] = (Integer) Emulator.field(v, "power") >> 16;
                hud[3] = (Integer) Emulator.field(v, "health");
            }
        }
    }
}
