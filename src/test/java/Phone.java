/*
 * Starts the game once in MicroEmulator's headless mode and gives tests reflective access to its
 * fields and methods. start must come first, since every other helper uses the MIDlet's class
 * loader or the current screen that start sets. Keys go in as keyPressed and keyReleased calls on
 * the screen object, and the game's state is read by polling static fields by name until a check
 * passes or a timeout fails the test.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game started once in MicroEmulator's headless mode, its keys pressed through GameScreen, its state read. */
final class Phone {
    /**
     * Standard MIDP and Nokia key codes for soft keys, arrows and fire.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static MIDlet midlet;
    static Object screen;

    static synchronized void start() throws Exception {
        // Repeated calls from several test classes reuse the one running emulator.
        if (midlet != null) {
            return;
        }
        Headless.main(new String[] {"--appclasspath", "target/classes", "GarfieldMidlet"});
        // Polls every 100 ms until the emulator has created the MIDlet; this loop has no timeout.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null) {
            Thread.sleep(100);
        }
        waitFor(() -> (screen = Display.getDisplay(midlet).getCurrent()) != null, 30);
        // gameReady can take up to three minutes to turn true.
        waitFor(() -> (Boolean) get(screen, "gameReady"), 180);
    }

    static Class<?> type(String name) throws Exception {
        // Loads through the MIDlet's class loader, so the static fields read are those of the
        // classes the running game uses.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, not inherited ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of an object, or a static field when target names a class of the game. */
    static Object get(Object target, String name) throws Exception {
        if (target instanceof String) {
            return field(type((String) target), name).get(null);
        }
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        if (target instanceof String) {
            field(type((String) target), name).set(null, value);
        } else {
            field(target.getClass(), name).set(target, value);
        }
    }

    static int num(String type, String name) throws Exception {
        return ((Number) get(type, name)).intValue();
    }

    static int[] player() throws Exception {
        return (int[]) get("Game", "player");
    }

    static Object game() throws Exception {
        return get(screen, "game");
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // Takes the first declared method whose name and argument count match; overloads with the
        // same count are not told apart, and inherited methods are not searched.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void down(int key) throws Exception {
        call(screen, "keyPressed", key);
    }

    static void up(int key) throws Exception {
        call(screen, "keyReleased", key);
    }

    /** Holds a key long enough for the game to sample it once a frame, then lets it go. */
    static void press(int key) throws Exception {
        down(key);
        // 250 ms down and 300 ms up leave the game time to see both the press and the release.
        Thread.sleep(250);
        up(key);
        Thread.sleep(300);
    }

    /** Presses a key, then waits for the menu state it leads to. */
    static void press(int key, int menuState) throws Exception {
        press(key);
        waitMenu(menuState);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The check runs at least once, every 50 ms, and the test fails with an AssertionError
        // once the deadline has passed.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + seconds + " s");
            }
            Thread.sleep(50);
        }
    }

    static void waitMenu(int state) throws Exception {
        waitFor(() -> num("Game", "menuState") == state, 30);
    }

    /** The most shorts the renderer's queue holds in a frame, over a few frames. */
    static int mostCommands() throws Exception {
        int most = 0;
        // Samples the queue size every 2 ms for one second and keeps the highest value.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            most = Math.max(most, num("TileRenderer", "commandCount"));
        }
        return most;
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            // Only record 1 is read; the store is closed even if reading throws.
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }
}
