/*
 * Stand-in for the Siemens phone API com.siemens.mp.util.zip.ZipFile: reads the archive named by a
 * file URL through the phone's file connection and hands the unpacking on to java.util.zip.
 */
package com.siemens.mp.util.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipInputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

/**
 * Reads every entry's bytes into memory in the constructor, closing the connection; later calls
 * answer from those tables.
 */
public class ZipFile {

    private final Vector names = new Vector();
    private final Hashtable entries = new Hashtable();
    private final Hashtable contents = new Hashtable();

    public ZipFile(String url) throws IOException {
        InputConnection connection = (InputConnection) Connector.open(url, Connector.READ);
        ZipInputStream zip = new ZipInputStream(connection.openInputStream());
        try {
            java.util.zip.ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                byte[] data = readAll(zip);
                // ZipInputStream reports -1 when the local header omits the size; the count of
                // bytes read fills it.
                if (entry.getSize() < 0) {
                    entry.setSize(data.length);
                }
                names.addElement(entry.getName());
                entries.put(entry.getName(), new ZipEntry(entry));
                contents.put(entry.getName(), data);
            }
        } finally {
            zip.close();
            connection.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The entries' names, in the archive's order. */
    public Enumeration entries() {
        return names.elements();
    }

    public ZipEntry getEntry(String name) {
        return (ZipEntry) entries.get(name);
    }

    public InputStream getInputStream(ZipEntry entry) {
        return new ByteArrayInputStream((byte[]) contents.get(entry.getName()));
    }

    public void close() {
        contents.clear();
    }
}
