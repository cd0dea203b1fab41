/*
 * Emulator initialisation for the Siemens phone stand-ins (MicroEmulator's --impl class).
 * Registers the connection schemes that a Siemens phone has and MicroEmulator lacks:
 * - file: JSR-75 connections on a folder named by the setting phone.fsroot (system property;
 *   default ~/.microemulator/filesystem), handed to the MIDlet as com.siemens.mp.io.file.FileConnection.
 * - sms: the SMS network stand-in (SmsConnection): sent messages land as files in a folder, and
 *   files dropped into a folder reach the server connections (javax.wireless.messaging types,
 *   shared by all class loaders, so handed over as they are).
 * - comm: the Bike-o-Meter speed sensor on the serial port (SensorDevice).
 * Keys: as on the phone, a key's release reaches only the screen that got its press (MicroEmulator
 * hands it to whatever screen is current then, e.g. the canvas that a soft key's command shows).
 * It also sets the phone's system folder properties (com.siemens.mp.systemfolder.*), folders on
 * drive 0: that it creates, and creates the folders for Java applications and games that the
 * MIDlet's JAD names (Dir-Java-Applications, Dir-Java-Games), as a phone has them from the start.
 */
package stubs.host;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public class PhoneInit implements ImplementationInitialization {

    public static final String FS_ROOT = "phone.fsroot";

    /** The phone's system folders: property suffix and folder on drive 0:. */
    private static final String[][] SYSTEM_FOLDERS = {{"pictures", "Pictures"}, {"ringingtone", "Sounds"},
        {"animation", "Animations"}, {"videos", "Videos"}, {"themes", "Themes"}, {"skins", "Skins"}, {"t9", "T9"},
        {"misc", "Misc"}};

    private static java.io.File phoneRoot;

    private final FileSystem fileSystem = new FileSystem();

    public void registerImplementation(Map parameters) {
        Map fsParameters = new HashMap();
        String root = System.getProperty(FS_ROOT);
        if (root != null) {
            fsParameters.put("fsRoot", root);
        }
        phoneRoot = new java.io.File(root != null ? root : System.getProperty("user.home") + "/.microemulator/filesystem");
        for (int i = 0; i < SYSTEM_FOLDERS.length; i++) {
            new java.io.File(phoneRoot, "0:/" + SYSTEM_FOLDERS[i][1]).mkdirs();
            MIDletSystemProperties.setProperty("com.siemens.mp.systemfolder." + SYSTEM_FOLDERS[i][0], "0:/" + SYSTEM_FOLDERS[i][1]);
        }
        fileSystem.registerImplementation(fsParameters);
        final ConnectorDelegate files = ImplFactory.getCGFImplementation("file:///");
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return asMidletType(files.open(name, mode, timeouts), "com.siemens.mp.io.file.FileConnection", files);
            }
        });
        SensorDevice.register();
        ImplFactory.registerGCF("sms", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return new SmsConnection(name.substring(name.indexOf(':') + 1));
            }
        });
    }

    /**
     * The MIDlet may load the Siemens interfaces with its own class loader: a proxy made
     * with that loader passes the MIDlet's cast, and hands every call on to the host object.
     */
    static Connection asMidletType(Connection target, String interfaceName, final ConnectorDelegate opener)
            throws IOException {
        ClassLoader loader = midletClassLoader();
        Class type;
        try {
            type = Class.forName(interfaceName, false, loader);
        } catch (ClassNotFoundException e) {
            return target;
        }
        // made through a method handle: after some calls, Proxy.newProxyInstance's reflection
        // defines an accessor class in the MIDlet's loader, which fails (IllegalAccessError)
        final Connection[] current = {target};
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                Connection target = current[0];
                if (method.getName().equals("setFileConnection")) {
                    // JSR-75 moves the connection to a file or folder inside its folder (".." is the
                    // parent); MicroEmulator's does nothing: open that one instead
                    javax.microedition.io.file.FileConnection folder = (javax.microedition.io.file.FileConnection) target;
                    if (!folder.isDirectory()) {
                        throw new IOException("not a directory: " + folder.getURL());
                    }
                    String url = folder.getURL().endsWith("/") ? folder.getURL() : folder.getURL() + "/";
                    // A name holding a path such as "a/b" is followed here if it exists, whereas
                    // JSR-75 refuses any path in the name with IllegalArgumentException.
                    url = args[0].equals("..") ? url.substring(0, url.lastIndexOf('/', url.length() - 2) + 1) : url + args[0];
                    javax.microedition.io.file.FileConnection next = (javax.microedition.io.file.FileConnection) opener.open(url, Connector.READ_WRITE, false);
                    if (!next.exists() || url.endsWith("/") && !next.isDirectory()) {
                        // JSR-75: a name that does not exist (a file named as a folder, "x/") is refused
                        next.close();
                        throw new IllegalArgumentException(args[0] + " does not exist");
                    }
                    current[0] = next;
                    target.close();
                    return null;
                }
                if (method.getName().equals("mkdir")) {
                    // MicroEmulator's connection takes a folder for one (isDirectory, getURL's "/") only when
                    // it existed at the open: open the new folder again
                    ((javax.microedition.io.file.FileConnection) target).mkdir();
                    String url = ((javax.microedition.io.file.FileConnection) target).getURL();
                    current[0] = opener.open(url.endsWith("/") ? url : url + "/", Connector.READ_WRITE, false);
                    target.close();
                    return null;
                }
                if (method.getName().equals("availableSize")) {
                    // MicroEmulator answers 0 for a file that does not exist yet: the drive's free space
                    return new Long(phoneRoot.getUsableSpace());
                }
                if (method.getName().equals("rename") && ((String) args[0]).endsWith("/")) {
                    // the Siemens API names a directory's new name with its trailing slash; JSR-75 without
                    args = new Object[] {((String) args[0]).substring(0, ((String) args[0]).length() - 1)};
                }
                try {
                    Method hostMethod = target.getClass().getMethod(method.getName(), method.getParameterTypes());
                    hostMethod.setAccessible(true);
                    Object result = hostMethod.invoke(target, args);
                    if (method.getName().equals("list") && args != null && args.length == 2) {
                        // JSR-75's name filter, which MicroEmulator leaves unapplied: * stands for any characters
                        String pattern = ("\\Q" + args[0] + "\\E").replace("*", "\\E.*\\Q");
                        java.util.Vector matching = new java.util.Vector();
                        for (java.util.Enumeration names = (java.util.Enumeration) result; names.hasMoreElements();) {
                            String name = (String) names.nextElement();
                            if (name.matches(pattern)) {
                                matching.addElement(name);
                            }
                        }
                        return matching.elements();
                    }
                    return result;
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
        try {
            return (Connection) MethodHandles.publicLookup().findConstructor(Proxy.getProxyClass(loader, new Class[] {type}),
                    MethodType.methodType(void.class, InvocationHandler.class)).invoke(handler);
        } catch (Throwable e) {
            throw new IOException(e.toString());
        }
    }

    static ClassLoader midletClassLoader() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet != null) {
            ClassLoader loader = midlet.getClass().getClassLoader();
            if (loader instanceof MIDletClassLoader) {
                // the accessors that Java generates for the proxies' reflection come from the host:
                // the MIDlet's loader would make its own copies of their base classes, which fail
                ((MIDletClassLoader) loader).disableClassPreporcessing("jdk.internal.reflect.ConstructorAccessorImpl");
                ((MIDletClassLoader) loader).disableClassPreporcessing("jdk.internal.reflect.MethodAccessorImpl");
            }
            return loader;
        }
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : PhoneInit.class.getClassLoader();
    }

    public void notifyMIDletStart() {
        fileSystem.notifyMIDletStart();
        releaseToPressedScreen();
        String[] javaFolders = {MIDletBridge.getAppProperty("Dir-Java-Applications"), MIDletBridge.getAppProperty("Dir-Java-Games")};
        for (int i = 0; i < javaFolders.length; i++) {
            if (javaFolders[i] != null) {
                new java.io.File(phoneRoot, javaFolders[i]).mkdirs();
            }
        }
    }

    /**
     * Drops a key's release when its press went to another screen, or gave a command (then the
     * press reached no screen): the display access the emulator's keys go through is wrapped.
     */
    private static void releaseToPressedScreen() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        Display.getDisplay(midlet); // makes the display access if the MIDlet has not yet
        final DisplayAccess display = access.getDisplayAccess();
        final Map pressedOn = new java.util.Hashtable();
        access.setDisplayAccess((DisplayAccess) Proxy.newProxyInstance(DisplayAccess.class.getClassLoader(),
                new Class[] {DisplayAccess.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("keyPressed") && display.getCurrent() != null) {
                            pressedOn.put(args[0], display.getCurrent());
                        } else if (method.getName().equals("keyReleased") && pressedOn.remove(args[0]) != display.getCurrent()) {
                            return null;
                        }
                        try {
                            return method.invoke(display, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                }));
    }

    public void notifyMIDletDestroyed() {
        SmsConnection.closeAll();
        fileSystem.notifyMIDletDestroyed();
    }
}
