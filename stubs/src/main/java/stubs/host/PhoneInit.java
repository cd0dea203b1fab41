/*
 * Emulator initialisation for the Siemens phone stand-ins (MicroEmulator's --impl class).
 * Registers the connection schemes that a Siemens phone has and MicroEmulator lacks:
 * - file: JSR-75 connections on a folder named by the setting phone.fsroot (system property;
 *   default ~/.microemulator/filesystem), handed to the MIDlet as com.siemens.mp.io.file.FileConnection.
 */
package stubs.host;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import javax.microedition.io.Connection;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public class PhoneInit implements ImplementationInitialization {

    public static final String FS_ROOT = "phone.fsroot";

    private final FileSystem fileSystem = new FileSystem();

    public void registerImplementation(Map parameters) {
        Map fsParameters = new HashMap();
        String root = System.getProperty(FS_ROOT);
        if (root != null) {
            new java.io.File(root, "0:").mkdirs();
            fsParameters.put("fsRoot", root);
        }
        fileSystem.registerImplementation(fsParameters);
        final ConnectorDelegate files = ImplFactory.getCGFImplementation("file:///");
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return asMidletType(files.open(name, mode, timeouts), "com.siemens.mp.io.file.FileConnection");
            }
        });
    }

    /**
     * The MIDlet may load the Siemens interfaces with its own class loader: a proxy made
     * with that loader passes the MIDlet's cast, and hands every call on to the host object.
     */
    static Connection asMidletType(final Connection target, String interfaceName) throws IOException {
        ClassLoader loader = midletClassLoader();
        Class type;
        try {
            type = Class.forName(interfaceName, false, loader);
        } catch (ClassNotFoundException e) {
            return target;
        }
        return (Connection) Proxy.newProxyInstance(loader, new Class[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                try {
                    Method hostMethod = target.getClass().getMethod(method.getName(), method.getParameterTypes());
                    hostMethod.setAccessible(true);
                    return hostMethod.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        });
    }

    static ClassLoader midletClassLoader() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet != null) {
            return midlet.getClass().getClassLoader();
        }
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : PhoneInit.class.getClassLoader();
    }

    public void notifyMIDletStart() {
        fileSystem.notifyMIDletStart();
    }

    public void notifyMIDletDestroyed() {
        fileSystem.notifyMIDletDestroyed();
    }
}
