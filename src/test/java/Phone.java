import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs FCNerds in MicroEmulator's headless host, with the game's statics shared with the test,
 * presses the phone's buttons as the device sends them and waits on the game's own state.
 */
final class Phone {

    private Phone() {
    }

    /** Starts the MIDlet as the phone does and waits for the sound question. */
    static SplashScreen start() {
        // The system class loader puts the game's classes in the test's loader, so the test reads
        // the same statics as the game.
        Headless.main(new String[] { "--usesystemclassloader", "FCNerds" });
        waitFor("splash screen", () -> screen() instanceof SplashScreen);
        return (SplashScreen) screen();
    }

    /** Starts the game, answers the sound question with a soft key and waits for the menu. */
    static MainMenu startToMenu(String softKey) {
        start();
        press(softKey);
        return menu();
    }

    /** Waits until the menu runs, its logo has landed and no slide is under way. */
    static MainMenu menu() {
        waitFor("menu at rest", () -> screen() instanceof MainMenu
                && ((Sprite) get(screen(), "logoDirt")).active && !(Boolean) get(screen(), "transitioning")
                && System.currentTimeMillis() - ((Long) get(screen(), "animStartTime")) > 600);
        return (MainMenu) screen();
    }

    /** From the main menu, moves to item and opens it. */
    static void open(int item) {
        MainMenu m = menu();
        // item must be 0–4. Otherwise selectedMenuIndex never matches and this loop never ends.
        while (getInt(m, "selectedMenuIndex") != item) {
            press("RIGHT");
        }
        press("SELECT");
        // Any state but 4 means the menu has left its main screen.
        waitFor("item opened", () -> MainMenu.state != 4 && !(Boolean) get(m, "transitioning"));
    }

    /** From the main menu, opens the start screen and starts mini-game 0, 1 or 2. */
    static MatchScreen startMatch(int game) {
        // When the start screen (64) is already open, the menu is not entered again.
        if (MainMenu.state != 64) {
            open(0);
        }
        MainMenu m = (MainMenu) screen();
        while (getInt(m, "gameSelection") != game) {
            press("DOWN");
        }
        press("SELECT");
        // Waits for the info box, so the caller's first SELECT closes it.
        waitFor("match", () -> screen() instanceof MatchScreen && MatchScreen.infoShown);
        return (MatchScreen) screen();
    }

    /**
     * Presses and releases a device button (SOFT1, SOFT2, SELECT, LEFT, RIGHT, UP, DOWN, 5, ...)
     * and waits until the frame that sees the tap has run.
     */
    static void press(String name) {
        J2SEButton b = button(name);
        int flag = flag(b);
        // Pressed and released at once. The canvas still records the tap for the next frame.
        input().buttonPressed(b, '\0');
        input().buttonReleased(b, '\0');
        // A button whose flag is 0 never shows up here, and this wait times out.
        waitFor("tap of " + name, () -> (canvas().getTappedKeys() & flag) != 0);
        // Waiting for the flag to clear makes sure the frame that used the tap has ended, so two
        // presses in a row are never merged.
        waitFor("frame after " + name, () -> (canvas().getTappedKeys() & flag) == 0);
    }

    /** Presses a button down, or releases it, without waiting. */
    static void hold(String name, boolean down) {
        if (down) {
            input().buttonPressed(button(name), '\0');
        } else {
            input().buttonReleased(button(name), '\0');
        }
    }

    /** The phone pauses the MIDlet, as for a call. */
    static void pauseApp() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    /** The phone resumes the MIDlet. */
    static void startApp() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
    }

    static GameCanvas canvas() {
        return (GameCanvas) getStatic(GameCanvas.class, "instance");
    }

    /** The layer the canvas runs now. */
    static GameLayer screen() {
        GameCanvas c = canvas();
        // null before the canvas exists, so waitFor conditions may be polled from the very start.
        return c == null ? null : (GameLayer) get(c, "screen");
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The default timeout is 20 s.
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, BooleanSupplier condition, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Polls every 2 ms until the condition holds or the time runs out.
            sleep(2);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The int the game stored under key in its record store, as SaveData writes it. */
    static int storedInt(String key) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("FCNerds3", false);
        try {
            byte[] v = rs.getRecord(valueRecord(rs, key));
            // A big-endian int whose first byte keeps the sign. For example, {0, 0, 0, 2} gives 2
            // and {-1, -1, -1, -1} gives -1.
            return (v[0] << 24) | ((v[1] & 0xFF) << 16) | ((v[2] & 0xFF) << 8) | (v[3] & 0xFF);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** The id of the record that holds key's value: SaveData stores each key, then its value. */
    static int valueRecord(RecordStore rs, String key) throws Exception {
        // Record ids start at 1. Keys sit in the odd ids with each value in the next id, so the
        // bound i < count keeps i + 1 within the store.
        for (int i = 1; i < rs.getNumRecords(); i += 2) {
            if (new String(rs.getRecord(i)).equals(key)) {
                return i + 1;
            }
        }
        throw new AssertionError("no record " + key);
    }

    /** Makes SaveData forget what it holds in memory, so load reads the store again. */
    static void forgetSaveData() throws Exception {
        set(SaveData.class, null, "keys", new Vector());
        set(SaveData.class, null, "values", new Vector());
    }

    /** Reads a field, private or inherited, of a game object. */
    static Object get(Object o, String name) {
        return read(o.getClass(), o, name);
    }

    static Object getStatic(Class c, String name) {
        return read(c, null, name);
    }

    static int getInt(Object o, String name) {
        return ((Integer) get(o, name)).intValue();
    }

    /**
     * set looks only in the class given, never in its superclasses.
     */
    private static void set(Class c, Object o, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static Object call(Object o, String name) throws Exception {
        // Finds only a no-argument method declared on the object's own class.
        Method m = o.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }

    private static Object read(Class c, Object o, String name) {
        // Walks from the object's class up through its superclasses. The first match wins, so a
        // field a subclass redeclares hides the superclass one.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(String name) {
        // Buttons are matched by the names the device gives them.
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getName().equals(name)) {
                return (J2SEButton) b;
            }
        }
        throw new IllegalArgumentException("no button " + name);
    }

    /* the key flag the game gives the button's key code */
    private static int flag(J2SEButton b) {
        try {
            Method m = GameCanvas.class.getDeclaredMethod("keyToFlag", int.class);
            m.setAccessible(true);
            // keyToFlag is called as a static method with the button's device key code.
            return ((Integer) m.invoke(null, b.getKeyCode())).intValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
