import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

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

    Object get(String cls, String field) throws Exception {
        Field f = cls(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }
}
