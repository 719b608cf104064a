/*
 * Checks the rules behind the menus and saved progress, using one MIDlet started in MicroEmulator
 * and Emulator's reflection helpers. The tests cover TextList selection and scrolling, text
 * splitting into rows, option items that step their values, the key table, record storage and
 * saving and loading progress. start launches the MIDlet once for the whole class and stop shuts
 * it down, so every test shares its static state. The TextList tests build their own lists, but
 * the other tests read and write the shared GameScreen, GameScreen2 and GameScreen3 fields and the
 * record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu jobs rest on, run on the classes of one MIDlet started in MicroEmulator. */
public class MenuRulesTest {
    /**
     * Shared by every test and set only once in start, so a change one test makes to the MIDlet's
     * statics is still there for the tests that follow.
     */
    private static Emulator e;

    @BeforeClass
    public static void start() throws Exception {
        e = Emulator.startFirst();
        // the key table and the messages are read before the splash and loading bar end
        assertTrue(e.waitFor(() -> e.screen() != null && e.get("GameScreen3", "messages") != null, 10000));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Taken before destroyApp so the game loop's thread can still be found and joined. The
        // join is capped at five seconds, so a loop that does not end cannot hold up the run.
        Thread loop = (Thread) e.get("GameScreen3", "thread");
        e.call(e.midlet, "destroyApp", true);
        loop.join(5000);
        e.stop();
    }

    @Test
    public void textListSelectionSkipsTextRowsAndWindowFollowsIt() throws Exception {
        // rows of 30 pixels in a 90 pixel list: three fit; style 0x20 as the menus have
        Object list = e.type("TextList").getConstructor(int.class, int.class).newInstance(200, 90);
        set(list, "style", 0x20);
        // The second row is appended with kind 1. The steps below show the selection jumping over
        // it in both directions, 0 to 2 going down and 2 to 0 going up, so such a row is never
        // selected.
        for (Object[] row : new Object[][] {{0, "A"}, {1, "text"}, {0, "B"}, {0, "C"}, {0, "D"}}) {
            set(e.call(list, "appendItem", row[0], row[1]), "itemHeight", (short) 30);
        }
        // Laid out only after every row height is set, because the window of three visible rows
        // depends on those heights.
        e.call(list, "layout");
        // The window moves only when the selection leaves it. DOWN to row 3 scrolls firstVisible
        // to 1, and DOWN to row 4 scrolls it to 2. Another DOWN on the last row changes nothing.
        // UP stays inside rows 2 to 4 until it skips row 1 and lands on 0, which pulls the window
        // back to 0.
        int[][] steps = { // key, then selectedIndex and firstVisible after it
            {Emulator.DOWN, 2, 0}, {Emulator.DOWN, 3, 1}, {Emulator.DOWN, 4, 2}, {Emulator.DOWN, 4, 2},
            {Emulator.UP, 3, 2}, {Emulator.UP, 2, 2}, {Emulator.UP, 0, 0}};
        assertEquals(0, Emulator.field(list, "selectedIndex"));
        for (int[] step : steps) {
            e.call(list, "handleKey", step[0]);
            assertEquals(step[1], Emulator.field(list, "selectedIndex"));
            assertEquals(step[2], Emulator.field(list, "firstVisible"));
            // selectedItem must follow the element at selectedIndex after every key, not only
            // after the first.
            assertEquals(((java.util.Vector) Emulator.field(list, "items")).get(step[1]), Emulator.field(list, "selectedItem"));
        }
    }

    @Test
    public void textSplitsAtLineBreaksKeepingBlankLinesButNoTrailingRow() throws Exception {
        Object list = e.type("TextList").getConstructor(int.class, int.class).newInstance(200, 90);
        // Kind 2 text with three line breaks: the empty line between "first" and "last" becomes a
        // row of its own, but the break at the very end adds none, which gives three rows.
        e.call(list, "appendItem", 2, "first\n\nlast\n");
        java.util.Vector items = (java.util.Vector) Emulator.field(list, "items");
        assertEquals(3, items.size());
        assertEquals("last", Emulator.field(items.get(2), "data"));
    }

    @Test
    public void optionItemsStepTheirValueOnSelectKeysAndWrap() throws Exception {
        Object list = e.type("TextList").getConstructor(int.class, int.class).newInstance(200, 90);
        // A null text with a two-entry options array gives an item whose value toggles between 0
        // and 1. The loop shows that FIRE, left soft and '5' each step it once: 1, then 0, then 1.
        Object sound = e.call(list, "appendItem", 0, null);
        set(sound, "options", new int[] {8, 7});
        // Three labels give the values 0 to 2. FIRE steps the value by one and wraps from 2 back
        // to 0.
        Object three = e.call(list, "appendItem", 0, new Object[] {"a", "b", "c"});
        e.call(list, "layout");
        int[] keys = {Emulator.FIRE, Emulator.SOFT_LEFT, '5'};
        for (int i = 0; i < keys.length; i++) {
            e.call(list, "handleKey", keys[i]);
            assertEquals((i + 1) % 2, e.call(sound, "getValue"));
        }
        // DOWN moves the selection to the second option item. After that, FIRE steps only that
        // item, and the first keeps the 1 it was left at.
        e.call(list, "handleKey", Emulator.DOWN);
        assertEquals("moving does not step", 1, e.call(sound, "getValue"));
        int[] expected = {1, 2, 0, 1};
        for (int value : expected) {
            e.call(list, "handleKey", Emulator.FIRE);
            assertEquals(value, e.call(three, "getValue"));
        }
    }

    @Test
    public void keyTableFromDataMapsToActionsAndGameKeys() throws Exception {
        // keyCodes is indexed by action and holds the MicroEmulator key code for it. mapKeyCode
        // does the reverse lookup and returns -1 for a key that has no action, as '#' shows.
        byte[] keyCodes = (byte[]) e.get("GMIDlet", "keyCodes");
        int[][] actions = { // action index, MicroEmulator key code
            {0, Emulator.SOFT_LEFT}, {1, Emulator.SOFT_RIGHT}, {3, Emulator.FIRE}, {7, Emulator.UP},
            {8, Emulator.DOWN}, {9, Emulator.LEFT}, {10, Emulator.RIGHT}, {14, '0'}};
        for (int[] a : actions) {
            assertEquals(a[1], keyCodes[a[0]]);
            assertEquals(a[0], e.call(e.type("GameScreen3"), "mapKeyCode", a[1]));
        }
        assertEquals(-1, e.call(e.type("GameScreen3"), "mapKeyCode", (int) '#'));

        Object view = e.type("GameScreen2").newInstance();
        // keyMask gains bits for each held key. UP adds 16, RIGHT 8, FIRE 2 and '7' adds 36, so
        // the mask reads 16, 24, 26 and then 62. Releasing UP later clears only its own bit, 62 -
        // 16 = 46.
        int[][] presses = { // key, then GameScreen2.pendingKey and keyMask after pressing it
            {Emulator.UP, 4, 16}, {Emulator.RIGHT, 3, 24}, {Emulator.FIRE, 1, 26}, {'7', 0, 62}};
        for (int[] p : presses) {
            e.call(view, "keyPressed", p[0]);
            assertEquals(p[1], e.get("GameScreen2", "pendingKey"));
            assertEquals(p[2], e.get("GameScreen2", "keyMask"));
        }
        e.call(view, "keyReleased", Emulator.UP);
        assertEquals(46, e.get("GameScreen2", "keyMask"));
        e.call(view, "keyPressed", Emulator.SOFT_LEFT);
        assertEquals("left soft asks for the pause panel", true, e.get("GameScreen2", "paused"));
    }

    @Test
    public void recordsAndSavedProgressRoundTrip() throws Exception {
        Class util = e.type("Util");
        // Reading a record that was never written gives null rather than throwing.
        assertNull(e.call(util, "readRecord", "test", 0));
        e.call(util, "writeRecord", "test", new byte[] {1, 2}, 0);
        e.call(util, "writeRecord", "test", new byte[] {3}, 1);
        // Writing slot 0 a second time replaces its bytes, even with a longer array, and leaves
        // slot 1 untouched.
        e.call(util, "writeRecord", "test", new byte[] {4, 5, 6}, 0);
        assertArrayEquals(new byte[] {4, 5, 6}, (byte[]) e.call(util, "readRecord", "test", 0));
        assertArrayEquals(new byte[] {3}, (byte[]) e.call(util, "readRecord", "test", 1));

        // The distinct values 100 to 105 make it show up as a wrong number if saveState or
        // loadState swaps or skips a field.
        String[] fields = {"maxLevel", "score", "highestLevel", "flags", "savedSlot", "bestScore"};
        for (int i = 0; i < fields.length; i++) {
            e.set("GameScreen", fields[i], 100 + i);
        }
        e.call(e.screen(), "saveState", 2);
        for (String f : fields) {
            e.set("GameScreen", f, 0);
        }
        e.call(e.screen(), "loadState", 2);
        for (int i = 0; i < fields.length; i++) {
            assertEquals(fields[i], 100 + i, e.get("GameScreen", fields[i]));
        }
        // Saved again to slot 0 so that resetSaveData has a record to delete.
        e.call(e.screen(), "saveState", 0);
        e.call(e.type("GameScreen3"), "resetSaveData");
        assertNull("reset deletes the saved state", e.record(0));
    }

    /**
     * Sets a field on target by name, for the TextList fields the tests change directly.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Emulator.findField(target.getClass(), name).set(target, value);
    }
}
