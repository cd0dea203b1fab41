/*
 * Static helpers for file and archive I/O on the device: reading and writing whole files through
 * FileConnection, loading images, unpacking a custom archive and a ZIP, and deleting directory
 * trees. openArchive parses the archive header into the static index, names, offsets and sizes,
 * then calls extractSkins, which writes every entry under skin/ below AppSettings.basePath.
 * readEntry, and image loading in archive mode, read from that same state, so openArchive has to
 * run first. extractZip checks free space, then sorts ZIP entries by file extension into folders
 * given by MediaTypes.
 */
package com.siemens.ct.max.io;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.util.zip.ZipEntry;
import com.siemens.mp.util.zip.ZipFile;

import com.siemens.ct.max.AppSettings;
import com.siemens.ct.max.MaxException;
import com.siemens.ct.max.ui.MainCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

/**
 * Provides access to resource files and archives.
 */
public class ResourceArchive
{
    /**
     * Image source switch: 1 loads from the JAR, 0 from the file system, and any other value from
     * the opened archive.
     */
    private static int mode = 0;
    private static String archivePath;
    /**
     * Maps each entry name to its position in the archive, stored as an Integer.
     */
    private static Hashtable index;
    /**
     * offsets[i] holds the number of data bytes of entry i; an entry's position is found by
     * summing the lengths before it.
     */
    private static int[] offsets;
    /**
     * Only sizes[0] is filled: it counts the header bytes. All later slots stay 0, so they skip
     * nothing.
     */
    private static int[] sizes;
    /**
     * Entry names in header order, which is also the order in which their data follows the header.
     */
    private static Vector names;

    public static void setMode(int mode1)
    {
        mode = mode1;
    }

    public static Image getImage(String name) throws Exception
    {
        if (mode == 1)
        {
            return loadBundledImage(name);
        }
        else
        {
            return loadImage(name);
        }
    }

    public static Image loadImage(String name) throws Exception
    {

        Image image = null;
        byte[] imgBuffer = null;

        // With mode 0 the name is a file path; otherwise it is an archive entry name. A null or
        // empty buffer, such as for a name not in the archive, gives a null image instead of an
        // exception.
        if (mode == 0)
        {
            imgBuffer = readFileBytes(name);
        }
        else
        {
            imgBuffer = readEntry(name);
        }

        if (imgBuffer != null && imgBuffer.length > 0)
        {
            image = Image.createImage(imgBuffer, 0, imgBuffer.length);
        }
        return image;

    }

    public static Image loadBundledImage(String name) throws IOException
    {
        Image image;
        // A leading "/" makes the name absolute within the JAR instead of relative to this class's
        // package.
        image = Image.createImage("/" + name);
        return image;

    }

    public static byte[] readFileBytes(String path) throws Exception
    {
        String uri;
        // Any path starting with "file" is taken as a full URI; others are relative to
        // AppSettings.basePath.
        if (path.startsWith("file"))
        {
            uri = path;
        }
        else
        {
            uri = AppSettings.basePath + path;
        }
        FileConnection fc = (FileConnection) Connector.open(uri);
        InputStream fis = null;

        int length = (int) fc.fileSize();
        byte[] data = new byte[length];

        fis = fc.openInputStream();

        int t = 0;

        // read as much data as you can
        try
        {	
        	int QUOTA =50000;
            while (t != length)
            {
                // Each call asks for at most 50000 bytes, so a 120000-byte file is requested as
                // 50000, 50000 and 20000; t advances by what read actually returns.
                int remaining = (t + QUOTA < length) ? QUOTA:length-t;

                
                t += fis.read(data, t, remaining);
            }
        }
        catch (Exception e)
        {
            // Stream and connection are closed before the failure is passed on.
            fis.close();
            fc.close();
            throw e;
        }

        fis.close();
        fc.close();

        return data;
    }

    /**
     * Writes the data to a file. An existing file is deleted first unless mode is set.
     */
    public static void writeFile(String path, byte[] data, boolean mode) throws Exception
    {
        FileConnection fc = null;
        OutputStream os = null;

        try
        {
            String uri;

            if (!path.startsWith("file://"))
            {
                uri = AppSettings.basePath + path;
            }
            else
            {
                uri = path;
            }

            fc = (FileConnection) Connector.open(uri);

            boolean exists = fc.exists();

            // With mode true, an existing file is kept and opened for output without being deleted
            // first.
            if (!mode && exists)
            {
                fc.delete();
                exists = false;
            }
            if (!exists)
            {
                fc.create();
            }

            os = fc.openOutputStream();

            final int QUOTA = 50000;
            int blocks = 0;
            int size = data.length;

            // Data is written in blocks of at most 50000 bytes, e.g. 120000 bytes as 50000, 50000
            // and 20000; empty data leaves an empty file.
            while (blocks < size)
            {
                int amount = (blocks + QUOTA < size) ? QUOTA : size - blocks;
                os.write(data, blocks, amount);
                blocks += amount;
            }
        }
        catch (Exception ex)
        {
            // The failure propagates, and the finally block still closes the stream and the
            // connection.
            throw ex;
        }
        finally
        {
            try
            {
                if (os != null)
                {
                    os.close();
                }
            }
            catch (IOException ioex)
            {
            }

            try
            {
                if (fc != null)
                {
                    fc.close();
                }
            }
            catch (IOException iocex)
            {
            }
        }

    }

    /**
     * Reads an archive index.
     */
    public static boolean openArchive(String path)
    {
        // State is replaced before reading, so after a failure the index holds whatever entries
        // were read before it.
        index = new Hashtable();
        names = new Vector();
        archivePath = path;

        FileConnection fc = null;
        InputStream fis = null;

        try
        {
            fc = (FileConnection) Connector.open(path);
            fis = fc.openInputStream();
            byte[] buf = new byte[3];

            // Header layout: three ASCII digits for the entry count, then for each entry three
            // digits of name length, the name bytes and five digits of data length. One entry
            // "a.png" of 1200 bytes gives "001", "005", "a.png", "01200", so sizes[0] ends at 3 +
            // 3 + 5 + 5 = 16 and the data begins at byte 16.
            fis.read(buf, 0, buf.length);
            int numfiles = Integer.parseInt(new String(buf));

            offsets = new int[numfiles];
            sizes = new int[numfiles];
            // A count of zero makes this store throw ArrayIndexOutOfBoundsException, so
            // openArchive returns false.
            sizes[0] = 3;

            for (int i = 0; i < numfiles; i++)
            {
                // Reading the header moves progress from 50 toward 75; with 4 entries the steps
                // are 50, 56, 62 and 68 under integer division.
                MainCanvas.getInstance().setProgress(50 + 25 * i / numfiles);
                byte[] array = new byte[3];
                fis.read(array, 0, 3);
                sizes[0] += 3;
                int namelength = Integer.parseInt(new String(array));

                array = new byte[namelength];
                fis.read(array, 0, array.length);
                sizes[0] += array.length;

                String name = new String(array);
                index.put(name, new Integer(i));
                names.addElement(name);

                array = new byte[5];
                fis.read(array, 0, array.length);
                sizes[0] += array.length;
                // Integer.parseInt throws on non-digit text, which, like any other failure here,
                // makes openArchive return false.
                int offset = Integer.parseInt(new String(array));
                offsets[i] = offset;

            }
        }
        catch (Exception ex1)
        {
            return false;
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException ioex)
                {
                }
            }

            if (fc != null)
            {
                try
                {
                    fc.close();
                }
                catch (IOException iocex)
                {
                }
            }
        }

        // Extraction runs only after the header has been read without error, and its result
        // becomes openArchive's result.
        return extractSkins();
    }

    public static byte[] readEntry(String name) throws IOException
    {
        byte[] rval = null;
        // A name not in the index returns null; the index exists only once openArchive has run.
        Integer intg = (Integer) index.get(name);

        if (intg != null)
        {
            int pos = intg.intValue();
            FileConnection fc;

            try
            {
                // archivePath is opened as given, as openArchive does.
                fc = (FileConnection) Connector.open(archivePath);
            }
            catch (Exception e1)
            {
                throw new IOException(e1.getMessage());
            }
            InputStream fis = fc.openInputStream();
            // The header length and the data lengths of all earlier entries are skipped.
            long skip = sizes[0];
            // With a 20-byte header and entry lengths 100 and 200, entry 2 starts at 20 + 100 +
            // 200 = 320.
            for (int i = 0; i < pos; i++)
            {
                skip += offsets[i];
            }
            fis.skip(skip);

            rval = new byte[offsets[pos]];
            fis.read(rval, 0, rval.length);
            fc.close();
        }

        return rval;
    }

    /**
     * Writes the skin archive into individual files under skin
     */
    public static boolean extractSkins()
    {
        FileConnection srcFile = null;
        int size = names.size();

        //index
        InputStream fis = null;

        try
        {
            srcFile = (FileConnection) Connector.open(archivePath);
            fis = srcFile.openInputStream();
            OutputStream fos = null;

            // The archive is read once, in sequence: the header is skipped before the first entry,
            // then each entry's data is read in order.
            for (int i = 0; i < size; i++)
            {
                // Extraction moves progress from 75 toward 100, in the same way as the header
                // loop.
                MainCanvas.getInstance().setProgress(75 + 25 * i / size);
                String name = (String) names.elementAt(i);
                // An entry name with a ".." segment ends extraction with false before that entry
                // is opened; entries before it stay written.
                if (!isRelativeInsideFolder(name))
                {
                    return false;
                }
                FileConnection fc = null;

                try
                {
                    String tmp = "skin/" + name;

                    fc = (FileConnection) Connector.open(AppSettings.basePath + tmp);
                    // a folder entry ("name/", no data) is made as a folder, the skin folder
                    // first if it is missing (mkdir is not recursive)
                    if (name.endsWith("/"))
                    {
                        FileConnection skinDir = (FileConnection) Connector.open(AppSettings.basePath + "skin/");
                        if (!skinDir.exists())
                        {
                            skinDir.mkdir();
                        }
                        if (!fc.exists())
                        {
                            fc.mkdir();
                        }
                        fc.close();
                        fis.skip(sizes[i]);
                        continue;
                    }
                    // An existing file is deleted and recreated, so its old content does not
                    // survive.
                    if (fc.exists())
                    {
                        fc.delete();
                    }
                    fc.create();

                    fos = fc.openOutputStream();

                    int datalength = offsets[i];
                    int table = sizes[i];

                    byte[] data = new byte[datalength];

                    // table is non-zero only for entry 0, where it skips the header.
                    if (table != 0)
                    {
                        fis.skip(table);
                    }
                    int pos = 0;

                    // A -1 or a thrown read ends the extraction with failure on a truncated
                    // archive.
                    while (pos != datalength)
                    {
                        try
                        {
                            int n = fis.read(data, pos, data.length - pos);
                            if (n == -1)
                            {
                                throw new IOException("Unexpected end of archive");
                            }
                            pos += n;
                        }
                        catch (Exception ex)
                        {
                            throw new IOException(ex.getMessage());
                        }
                    }
                    // Each file is closed before the next entry, so only one output is open at a
                    // time.
                    fos.write(data, 0, data.length);

                    fos.close();
                    fc.close();

                }
                catch (Exception e2)
                {
                    // Any failure on an entry, including the IOException from a short read, ends
                    // extraction with false; files already written are left in place.
                    e2.printStackTrace();
                    return false;
                }
            }
        }
        catch (IOException ioex)
        {
            return false;
        }
        finally
        {
            if (srcFile != null)
            {
                try
                {
                    srcFile.close();
                }
                catch (IOException srcfioex)
                {
                }
            }
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException fioex)
                {
                }
            }

        }

        return true;

    }

    private static boolean isRelativeInsideFolder(String name)
    {
        // Backslashes count as separators too. "a/../b" and "a\..\b" fail, while "a..b/c" passes,
        // because only a whole segment equal to ".." is rejected.
        String n = name.replace('\\', '/');
        int start = 0;
        // Using <= lets the last segment be checked: "a" gives one pass with start 0 and end 1,
        // then start 2 ends the loop.
        while (start <= n.length())
        {
            int end = n.indexOf('/', start);
            if (end == -1)
            {
                end = n.length();
            }
            if ("..".equals(n.substring(start, end)))
            {
                return false;
            }
            start = end + 1;
        }
        return true;
    }

    /**
     * Extracts the entries of a ZIP file into the folders for their
     * file types, after checking that there is space enough.
     */
    public static void extractZip(String path) throws IOException, MaxException
    {
        ZipFile zipFile = new ZipFile(path);

        Enumeration entries = zipFile.entries();
        String folderId;

        Hashtable folders = new Hashtable();

        // first loop to see whether there's space enough
        while (entries.hasMoreElements())
        {
            ZipEntry entry = zipFile.getEntry(entries.nextElement().toString());

            if (!entry.isDirectory())
            {

                String name = entry.getName();

                // The extension is everything after the first '.', so "song.mp3" gives "mp3"; the
                // folder key is the part of the MediaTypes folder before its first ':'.
                String ext = name.substring(name.indexOf('.') + 1);
                String folder = MediaTypes.getFolderForExtension(ext);
                folderId = folder.substring(0, folder.indexOf(':'));

                // The sizes of all files bound for the same folder key are summed.
                Long size = new Long(entry.getSize());
                Long acc = (Long) folders.get(folderId);

                if (acc != null)
                {
                    size = new Long(size.longValue() + acc.longValue());
                }
                folders.put(folderId, size);
            }

        }

        Enumeration keys = folders.keys();
        while (keys.hasMoreElements())
        {
            folderId = (String) keys.nextElement();
            FileConnection fc = (FileConnection) Connector.open("file:///" + folderId);

            // If any folder has less free space than its sum, the whole extraction is refused with
            // a MaxException before any file is written.
            if (fc.availableSize() < ((Long) folders.get(folderId)).longValue())
            {
                throw new MaxException(812);
            }
        }

        entries = zipFile.entries();
        while (entries.hasMoreElements())
        {
            //obtain the zip Entry
            ZipEntry entry = zipFile.getEntry(entries.nextElement().toString());

            if (!entry.isDirectory())
            {
                //open InputStream

                DataInputStream is = new DataInputStream(zipFile.getInputStream(entry));
                String name = entry.getName();
                // Directory parts of the entry name are dropped, so each file lands directly in
                // its type's folder.
                name = name.substring(name.lastIndexOf('/') + 1);
                String ext = name.substring(name.indexOf('.') + 1);
                String folder = MediaTypes.getFolderForExtension(ext);

                // open output stream
                FileConnection fc = (FileConnection) Connector.open("file:///" + folder + "/" + name);
                // An existing file is deleted first, so no old content remains.
                if (fc.exists())
                {
                    fc.delete();
                }
                fc.create();

                DataOutputStream os = fc.openDataOutputStream();

                //write to file
                int QUOTA = 1024 * 4;

                byte[] buffer = new byte[QUOTA];
                // read from file into buffer

                boolean eof = false;
                int len = 0;

                while (!eof)
                {
                    try
                    {
                        len = is.read(buffer);
                        // A full buffer is written whole. A shorter read is copied into an array
                        // of exactly len bytes, so no stale bytes from an earlier read are
                        // written.
                        if (len == QUOTA)
                        {
                            os.write(buffer); //quota size is same as block size
                            continue;
                        }
                        else
                        {
                            if (len < QUOTA && len != -1)
                            {
                                byte[] remaining = new byte[len];
                                for (int i = 0; i < len; i++)
                                {
                                    remaining[i] = buffer[i];
                                }
                                os.write(remaining);
                                continue;
                            }
                            else
                            {
                                // A -1 from read, or any exception, ends this entry's copy; the
                                // streams are then closed before the next entry.
                                eof = true;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        eof = true;
                    }
                }

                os.close();
                fc.close();
                is.close();
            }
        }

        zipFile.close();
        return;
    }
    
    /**
     * Deletes the given file, or the given directory with all its content.
     */
    public static boolean deleteTree(String base)
    {
        try
        {
            // Paths are relative to AppSettings.basePath.
            FileConnection fc = (FileConnection) Connector.open(AppSettings.basePath + base);

            if (fc.isDirectory())
            {
                Enumeration e = fc.list();

                // A trailing separator is added once, so children join as "skin/a.png" rather than
                // "skina.png".
                if (!base.endsWith("/") && !base.endsWith("\\"))
                {
                    base = base + "/";
                }

                while (e.hasMoreElements())
                {
                    // The normalized base already ends with a separator.
                    String next = base + ((String) e.nextElement());

                    if (!deleteTree(next))
                    {
                        return false;
                    }
                }
            }
            // Children are removed first, because FileConnection.delete can remove a directory
            // only when it is empty.
            fc.delete();
        }
        catch (Exception ignore)
        {
        }
        // Failures, such as a missing path, are ignored and still report true.
        return true;
    }    
    

}
