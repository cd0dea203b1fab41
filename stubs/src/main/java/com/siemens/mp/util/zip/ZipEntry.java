/*
 * Stand-in for the Siemens phone API com.siemens.mp.util.zip.ZipEntry: wraps java.util.zip's entry.
 */
package com.siemens.mp.util.zip;

/**
 * Answers name, size and folder flag from a java.util.zip entry.
 */
public class ZipEntry {

    final java.util.zip.ZipEntry entry;

    ZipEntry(java.util.zip.ZipEntry entry) {
        this.entry = entry;
    }

    public String getName() {
        return entry.getName();
    }

    public long getSize() {
        return entry.getSize();
    }

    public boolean isDirectory() {
        return entry.isDirectory();
    }

    public String toString() {
        return entry.getName();
    }
}
