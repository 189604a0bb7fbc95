import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test harness: starts the MIDlet Main in MicroEmulator without a window, as
 * org.microemu.app.Headless does, with a record store in memory that a restart can keep. The game
 * is loaded by the emulator's MIDlet class loader, so its classes are reached by reflection.
 */
public class Host {

    final RecordStoreManager store;
    ClassLoader loader;

    Host(RecordStoreManager store) {
        this.store = store;
    }

    static Host start() throws Exception {
        return start(new MemoryRecordStoreManager());
    }

    static Host start(RecordStoreManager store) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Host h = new Host(store);
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent display = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        common.setRecordStoreManager(store);
        List<String> args = new ArrayList<String>();
        args.add("--appclasspath");
        args.add("target/classes");
        args.add("Main");
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        h.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return h;
    }

    Class<?> cls(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    /** A static field of a game class, or a field of a game object. */
    Object get(Object clsOrObject, String field) throws Exception {
        Field f = find(clsOrObject, field);
        return f.get(clsOrObject instanceof String ? null : clsOrObject);
    }

    int num(Object clsOrObject, String field) throws Exception {
        Object v = get(clsOrObject, field);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    void set(Object clsOrObject, String field, Object value) throws Exception {
        find(clsOrObject, field).set(clsOrObject instanceof String ? null : clsOrObject, value);
    }

    private Field find(Object clsOrObject, String field) throws Exception {
        Class<?> c = clsOrObject instanceof String ? cls((String) clsOrObject) : clsOrObject.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(field);
    }

    /** Calls a static method of a game class, or a method of a game object, by name and argument count. */
    Object call(Object clsOrObject, String method, Object... args) throws Exception {
        Class<?> c = clsOrObject instanceof String ? cls((String) clsOrObject) : clsOrObject.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(clsOrObject instanceof String ? null : clsOrObject, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    Canvas canvas() throws Exception {
        return (Canvas) get("Main", "canvas");
    }

    MIDlet midlet() throws Exception {
        return (MIDlet) get("Main", "instance");
    }

    /** Presses a key code and holds it long enough for the game loop and the next paint to see it. */
    void key(int code) throws Exception {
        hold(code, 120);
        Thread.sleep(40);
    }

    /** Holds a key code for a while, as a player holding a key does. */
    void hold(int code, long ms) throws Exception {
        call(canvas(), "keyPressed", code);
        Thread.sleep(ms);
        call(canvas(), "keyReleased", code);
    }

    void action(int gameAction) throws Exception {
        key(canvas().getKeyCode(gameAction));
    }

    /** Waits until Main.state is the given state. */
    void waitState(int state) throws Exception {
        waitFor("Main", "state", state);
    }

    /** Waits until a static number or boolean field of a game class has the value (1 for true). */
    void waitFor(String cls, String field, int value) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (num(cls, field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(cls + "." + field + " is " + num(cls, field) + ", waited for " + value);
            }
            Thread.sleep(5);
        }
    }

    /** Starts a new game from the menu and pages through the level intro until play runs. */
    void newGame() throws Exception {
        waitState(2);
        set("HighScores", "menuCursor", (byte) 1);
        action(Canvas.FIRE);
        pageUntil(12);
    }

    /**
     * Pages with DOWN through the texts of states 10 and 11 until the game reaches the state; state
     * 12 counts once play runs (phase 2).
     */
    void pageUntil(int state) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (num("Main", "state") != state || state == 12 && num("Main", "phase") != 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + num("Main", "state") + ", waited for " + state);
            }
            int s = num("Main", "state");
            if ((s == 10 || s == 11) && num("Main", "phase") == 11) {
                action(Canvas.DOWN);
            }
            Thread.sleep(20);
        }
    }

    /** Paints the canvas into an image of the screen's size, as the host does. */
    Image paint() throws Exception {
        Image img = Image.createImage(num("GameCanvas", "screenWidth"), num("GameCanvas", "screenHeight"));
        call(canvas(), "paint", img.getGraphics());
        return img;
    }

    static int rgb(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xffffff;
    }

    /** Counts the pixels of one colour in a rectangle of the image. */
    static int count(Image img, int rgb, int x, int y, int w, int h) {
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, x, y, w, h);
        int n = 0;
        for (int p : px) {
            if ((p & 0xffffff) == rgb) {
                n++;
            }
        }
        return n;
    }

    /** Opens the game's record store "hs"; the game closes it after each use. */
    RecordStore records() throws Exception {
        return store.openRecordStore("hs", false);
    }

    byte[] record(int id) throws Exception {
        return records().getRecord(id);
    }

    /** Ends the game loop and the sound thread, so that the next host starts alone. */
    void stop() throws Exception {
        set("Main", "quitting", true);
        Thread.sleep(100);
    }
}
