/*
 * Stand-in for the Siemens phone API com.siemens.mp.io.File: buildPath gives the path of a
 * file in the MIDlet's own folder on the phone's file system, "0:/Java/<MIDlet-Name>/".
 */
package com.siemens.mp.io;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import org.microemu.MIDletBridge;

public class File {

    public static String buildPath(String name) {
        String folder = "0:/Java/";
        String midlet = MIDletBridge.getAppProperty("MIDlet-Name");
        String path = folder + (midlet == null ? "MIDlet" : midlet) + "/";
        makeFolders(folder, path);
        return path + name;
    }

    /** The phone keeps a MIDlet's folder ready: create it, one level at a time. */
    private static void makeFolders(String parent, String path) {
        try {
            String[] levels = {parent, path};
            for (int i = 0; i < levels.length; i++) {
                FileConnection fc = (FileConnection) Connector.open("file:///" + levels[i]);
                if (!fc.exists()) {
                    fc.mkdir();
                }
                fc.close();
            }
        } catch (Exception e) {
            // no file system: the caller's own file access reports it
        }
    }
}
