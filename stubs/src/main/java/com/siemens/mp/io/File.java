/*
 * Stand-in for the Siemens phone API com.siemens.mp.io.File: buildPath gives the path of a
 * file in the folder for Java applications' own files on the phone's file system, "0:/Java/".
 * It runs inside the MIDlet's class loader, so it uses MIDP APIs only.
 */
package com.siemens.mp.io;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class File {

    public static String buildPath(String name) {
        String folder = "0:/Java/";
        // the phone keeps the folder ready; the emulator's file system may not have it yet
        try {
            FileConnection fc = (FileConnection) Connector.open("file:///" + folder);
            if (!fc.exists()) {
                fc.mkdir();
            }
            fc.close();
        } catch (Exception e) {
            // no file system: the caller's own file access reports it
        }
        return folder + name;
    }
}
