import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

import org.junit.Assert;

/**
 * Test helper: starts GMIDlet in MicroEmulator's headless host at 240x320, as org.microemu.app.Headless
 * does, keeps the record stores across restarts, and sends keys through the emulated display.
 * The MIDlet's classes are loaded anew by MicroEmulator at each start, so they are reached by name.
 */
final class Emulator {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /**
     * Static, so the stores outlive one Emulator and carry saved data into a later start(false).
     */
    private static RecordStoreManager records;
    /** A folder searched for the MIDlet's classes and resources before target/classes (null: none). */
    static String appClassPath;
    final Common common;
    final MIDlet midlet;
    final ClassLoader loader;

    private Emulator(Common common) {
        this.common = common;
        // The MIDlet that initMIDlet just started; its loader holds the app classes that type()
        // reaches.
        this.midlet = MIDletBridge.getCurrentMIDlet();
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the MIDlet; fresh wipes the record stores first, as on a first launch. */
    static Emulator start(boolean fresh) throws Exception {
        Headless headless = new Headless();
        // Read by reflection from Headless's field "emulator".
        Common common = (Common) field(headless, "emulator");
        List params = new ArrayList();
        params.add("--resizableDevice");
        params.add("240");
        params.add("320");
        if (appClassPath != null) {
            params.add("--appclasspath");
            params.add(appClassPath);
        }
        params.add("GMIDlet");
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // A fresh or first start keeps the stores Common made; any other start puts the kept ones
        // back so saved data survives the restart.
        if (fresh || records == null) {
            records = common.getRecordStoreManager();
        } else {
            common.setRecordStoreManager(records);
        }
        // Runs after the store manager is set, so the MIDlet's first reads already see the kept
        // stores.
        common.initMIDlet(true);
        return new Emulator(common);
    }

    /** Starts the MIDlet as on a first launch, with new empty record stores in memory that start(false) keeps. */
    static Emulator startFirst() throws Exception {
        records = new MemoryRecordStoreManager();
        return start(false);
    }

    /** The first record of the game's store for the slot, whose name ends in the slot number; null if none. */
    byte[] record(int slot) throws Exception {
        String[] names = records.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            // A suffix match: slot 1 also matches a name ending in 11, and the first match wins.
            if (names[i].endsWith(String.valueOf(slot))) {
                // Uses the MIDlet's own Util.readRecord, so index 0 means record id 1.
                return (byte[]) call(type("Util"), "readRecord", names[i], 0);
            }
        }
        return null;
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key on the current canvas, then lets the game loop see it. */
    void press(int key) throws Exception {
        display().keyPressed(key);
        display().keyReleased(key);
        // A fixed pause; the next press or check starts only after it.
        Thread.sleep(450);
    }

    void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    Canvas canvas() {
        return (Canvas) display().getCurrent();
    }

    Class type(String name) throws Exception {
        return loader.loadClass(name);
    }

    Object get(String className, String name) throws Exception {
        Field f = findField(type(className), name);
        return f.get(null);
    }

    void set(String className, String name, Object value) throws Exception {
        findField(type(className), name).set(null, value);
    }

    Object screen() throws Exception {
        return get("GameScreen3", "instance");
    }

    /** The panel that the menu loop shows now. */
    Object panel() throws Exception {
        return field(screen(), "currentPanel");
    }

    /** Waits until the condition's field path is non-null / true, up to the time given. */
    boolean waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (check.holds()) {
                return true;
            }
            Thread.sleep(100);
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return check.holds();
    }

    interface Check {
        boolean holds() throws Exception;
    }

    Object call(Object target, String name, Object... args) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                // The first method with this name and argument count wins, searched from the class
                // upward; overloads of the same arity are not told apart.
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    // A Class target means a static call; boxed arguments are unboxed by invoke.
                    return methods[i].invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Ends the MIDlet and waits for its loop thread, so that its notifyDestroyed cannot reach the next start. */
    void stop() {
        try {
            Thread loop = (Thread) get("GameScreen3", "thread");
            call(midlet, "destroyApp", Boolean.TRUE);
            if (loop != null) {
                // Waits at most 5 seconds, then goes on.
                loop.join(5000);
            }
        } catch (Exception ignored) {
        }
        // Runs even when ending the MIDlet failed.
        MIDletBridge.clear();
    }

    /** Waits for the menus after the loading bar. */
    void ready() throws Exception {
        // Up to 15 seconds for the splash and the loading bar.
        Assert.assertTrue("menus shown", waitFor(() -> screen() != null && (Integer) field(screen(), "state") == 2 && panel() != null, 15000));
    }

    /** Moves up or down to the menu item held in the screen's field, then presses fire. */
    void choose(String item) throws Exception {
        Object target = field(screen(), item);
        // At most eight steps, comparing by identity; an item not in the list gives index -1, so
        // it moves UP each time, and fire is still pressed.
        for (int i = 0; i < 8 && field(panel(), "selectedItem") != target; i++) {
            int at = ((Vector) field(panel(), "items")).indexOf(target);
            press(at < (Integer) field(panel(), "selectedIndex") ? UP : DOWN);
        }
        press(FIRE);
    }

    /** Types # digits * on the canvas. */
    void cheat(String digits) throws Exception {
        // 35 and 42 are the key codes of '#' and '*'; each digit is sent as its char code, e.g.
        // '1' as 49.
        press(35);
        for (char c : digits.toCharArray()) {
            press(c);
        }
        press(42);
        Thread.sleep(300);
    }

    /** Records in host what the MIDlet asks of the host; platformRequest is only recorded. */
    static void watchHost(final List<String> host) {
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("platformRequest")) {
                        host.add(name + " " + args[0]);
                        // FALSE is returned and the real host is never asked, so no browser opens.
                        return Boolean.FALSE;
                    }
                    if (name.equals("notifyDestroyed")) {
                        // Recorded and still forwarded, so the MIDlet really ends.
                        host.add(name);
                    }
                    return method.invoke(real, args);
                }));
    }

    static Object field(Object target, String name) throws Exception {
        return findField(target.getClass(), name).get(target);
    }

    static Field findField(Class c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // Reaches private fields; walking from the class upward, a subclass field shadows
                // one of the same name.
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
