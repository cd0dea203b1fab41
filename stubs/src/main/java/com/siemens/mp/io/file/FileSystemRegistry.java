/*
 * Stand-in for the Siemens phone API com.siemens.mp.io.file.FileSystemRegistry:
 * hands on to JSR-75's registry, which lists the emulator's file system roots.
 */
package com.siemens.mp.io.file;

import java.util.Enumeration;

public class FileSystemRegistry {

    public static Enumeration listRoots() {
        return javax.microedition.io.file.FileSystemRegistry.listRoots();
    }
}
