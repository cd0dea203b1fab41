package stubs.harness;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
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

    /** The keys of the phone stand-in (stubs/device/device.xml): the Siemens joystick and soft keys. */
    public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT1 = -1, SOFT2 = -4;

    /** Platform requests (browser, install, native://) that the MIDlet made. */
    public static final java.util.List platformRequests = new ArrayList();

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
        java.util.List params = new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--impl", PhoneInit.class.getName(),
                "--appclassloader", "relaxed", "--appclasspath", appClassPath, midletClass, "--propertiesjad", jad.getAbsolutePath()}));
        DeviceEntry device = new DeviceEntry("Phone with Siemens keys", null, "stubs/device/device.xml", true, false);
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

    /**
     * Presses and releases a key, as a user does, waits until the screen has handled both, then
     * lets the MIDlet's threads run. The emulator sets a game canvas's key state at once but hands
     * the key to the screen on its event thread: were the next key pressed before then, the
     * screen's handling of this key would read, and so clear, the next key's state.
     */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        final Object handled = new Object();
        synchronized (handled) {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    synchronized (handled) {
                        handled.notify();
                    }
                }
            });
            try {
                handled.wait(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        pause(150);
    }

    /**
     * Gives the current screen's command with this label, as the window does when its soft key
     * or menu entry is chosen.
     */
    public static void command(String label) throws Exception {
        Displayable d = current();
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (label.equals(c.getLabel())) {
                display().commandAction(c, d);
                pause(150);
                return;
            }
        }
        throw new AssertionError("no command \"" + label + "\" on " + screenText());
    }

    /** The current screen's title, texts, list entries and alert text, one a line. */
    public static String screenText() {
        Displayable d = current();
        StringBuffer text = new StringBuffer(String.valueOf(d == null ? null : d.getTitle()));
        if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                text.append('\n').append(item.getLabel() == null ? "" : item.getLabel());
                if (item instanceof StringItem) {
                    text.append(((StringItem) item).getText());
                } else if (item instanceof TextField) {
                    text.append(((TextField) item).getString());
                } else if (item instanceof ChoiceGroup) {
                    ChoiceGroup group = (ChoiceGroup) item;
                    text.append(group.getSelectedIndex() < 0 ? "" : group.getString(group.getSelectedIndex()));
                }
            }
        } else if (d instanceof List) {
            List list = (List) d;
            for (int i = 0; i < list.size(); i++) {
                text.append('\n').append(list.getString(i));
            }
        } else if (d instanceof Alert) {
            text.append('\n').append(((Alert) d).getString());
        }
        return text.toString();
    }

    /** Waits until the current screen's text (see {@link #screenText}) holds the given text. */
    public static void waitForText(final String expected, long timeoutMs) throws Exception {
        waitFor("a screen showing \"" + expected + "\"", timeoutMs, new Condition() {
            public boolean holds() {
                return current() != null && screenText().indexOf(expected) >= 0;
            }
        });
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
