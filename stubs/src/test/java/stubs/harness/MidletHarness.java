package stubs.harness;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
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
import stubs.host.PhoneInit;

/**
 * Starts a MIDlet headless in this JVM, as MicroEmulator's Headless does, with the phone
 * stand-ins registered and RMS in memory; then presses keys and waits for screens.
 * Emulator state is global: one MIDlet per test JVM. Test classes run through {@link MidletRunner}.
 */
public final class MidletHarness {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /** Platform requests (browser, install, native://) that the MIDlet made. */
    public static final List platformRequests = new ArrayList();

    private MidletHarness() {
    }

    /** The MIDlet that runs, and the emulator's access to it. */
    public static MIDlet midlet;
    private static MIDletAccess access;

    /** The folder that holds the phone's file system: file:///0:/a is fsRoot/0:/a. */
    public static File fsRoot;

    /**
     * Starts the MIDlet described by the JAD, with the phone's file system in fsRoot, its classes
     * loaded from appClassPath by MicroEmulator's MIDlet class loader (which hands other classes on).
     */
    public static MIDlet start(String midletClass, File jad, File fsRoot, String appClassPath) {
        MidletHarness.fsRoot = fsRoot;
        System.setProperty(PhoneInit.FS_ROOT, fsRoot.getAbsolutePath());
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return false;
            }
        };
        Common emulator = new Common(context);
        List params = new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--impl", PhoneInit.class.getName(),
                "--appclassloader", "relaxed", "--appclasspath", appClassPath, midletClass, "--propertiesjad", jad.getAbsolutePath()}));
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        emulator.initParams(params, device, J2SEDevice.class);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        access = MIDletBridge.getMIDletAccess();
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet did not start: " + midlet);
        }
        return midlet;
    }

    public static DisplayAccess display() {
        return access.getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, as a user does, then lets the MIDlet's threads run. */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        pause(150);
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A condition polled by {@link #waitFor}. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Polls until the condition holds; fails with the message after timeoutMs. */
    public static void waitFor(String message, long timeoutMs, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + message);
            }
            pause(50);
        }
    }
}
