package phone;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Test harness: starts a MIDlet in MicroEmulator inside the test's JVM, as org.microemu.app.Headless does, and presses its keys. */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Common common;

    private Phone() {
    }

    /** Starts the MIDlet class with a fresh, empty record store; startApp has run when this returns. */
    public static MIDlet start(String midletClass) {
        if (common == null) {
            common = new Common(new EmulatorContext() {
                final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
                final J2SEInputMethod inputMethod = new J2SEInputMethod();
                final J2SEDeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                final J2SEFontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            });
        }
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                midletClass, "--propertiesjad", "bomber.jad")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        return MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the key and paint events queued so far have been handled. */
    public static void flush() {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Holds a key down for the given time, so that a game loop polling its key flags sees it. */
    public static void hold(int key, long millis) {
        display().keyPressed(key);
        flush();
        sleep(millis);
        display().keyReleased(key);
        flush();
    }

    /** A short press: down long enough for a few frames of the game loop. */
    public static void press(int key) {
        hold(key, 250);
        sleep(150);
    }

    /** Shows another screen and then the game again, which fires hideNotify and showNotify. */
    public static void hideAndShow() {
        Displayable game = display().getCurrent();
        display().setCurrent(new Form("call"));
        flush();
        sleep(300);
        display().setCurrent(game);
        flush();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to the given time for the condition; false if it never held. */
    public static boolean waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (condition.holds()) {
                    return true;
                }
            } catch (Exception e) {
                // not yet
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
