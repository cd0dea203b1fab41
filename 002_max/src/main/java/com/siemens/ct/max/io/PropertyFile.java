/*
 * Saves a CookieStore's key/value pairs to a file and loads them back, in text or binary form.
 * save rewrites the file with one "key, separator, value" line per non-null entry, and loadText
 * parses that text. loadBinary and loadResource read a sequence of readUTF strings from a file or
 * a class-path resource and split each one at the separator. Paths starting with "file:" are used
 * as given; others get AppSettings.basePath in front. All I/O failures are swallowed, so callers
 * get no signal of them.
 */
package com.siemens.ct.max.io;

import com.siemens.ct.max.AppSettings;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;

import com.siemens.mp.io.file.FileConnection;

/**
 * Persists the name/value pairs of a CookieStore on disk.
 */
public class PropertyFile
{
    private CookieStore store;
    private String path;
    /**
     * Written between key and value by save and searched for by every loader.
     */
    private String separator;

    public PropertyFile (String filename, String separator, CookieStore store)
    {
        this.store = store;
        this.separator = separator;
        this.path = filename;
    }

    public void save()
    {
        FileConnection fc = null;
        OutputStream os = null;
        String key;
        String value;

        try
        {
            String uri = AppSettings.basePath + path;
            if (path.startsWith("file:"))
            {
                uri = path;
            }
            fc = (FileConnection) Connector.open(uri);
            boolean exists = fc.exists();

            // The file is deleted and created anew, so no bytes of a longer earlier version remain
            // after the new pairs.
            if (exists)
            {
                fc.delete();
                exists = false;
            }
            if (!exists)
            {
                fc.create();
            }

            os = fc.openOutputStream();
            String pair;

            if (os != null)
            {
                // Pairs come out in the store's enumeration order, and keys whose value is null
                // are left out. Key "a", separator "=" and value "1" write the line "a=1\n" in the
                // platform's default encoding.
                for (Enumeration keys = store.keys(); keys.hasMoreElements();)
                {
                    key = (String) keys.nextElement();
                    value = store.get(key);

                    if (value != null)
                    {
                        pair = key + separator + value + "\n";
                        os.write(pair.getBytes());
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }

        // Stream and connection are closed in separate try blocks, so a failure closing one still
        // lets the other close.
        try
        {
            if (os != null)
            {
                os.close();
            }
        }
        catch (IOException e)
        {
        }

        try
        {
            if (fc != null)
            {
                fc.close();
            }
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Load all name/value pairs from the text file.
     */
    public void loadText()
    {
        load(false);
    }

    public void loadBinary()
    {
        load(true);
    }

    /**
     * Load all name/value pairs from given file.
     */
    public void load(boolean binary)
    {
        FileConnection fc = null;
        try
        {
            String uri = AppSettings.basePath + path;
            if (path.startsWith("file:"))
            {
                uri = path;
            }

            fc = (FileConnection) Connector.open(uri);

            // A missing file returns at once and leaves the store as it was; loading only adds or
            // replaces pairs and never clears the store.
            if (!fc.exists())
            {
                fc.close();
                return;
            }

            int length = (int) fc.fileSize();
            InputStream is = fc.openInputStream();

            if (!binary)
            {
                parseBytes(is, length);
                is.close();
            }
            else //binary
            {
                DataInputStream dis = new DataInputStream(is);
                readRecords(dis);
                dis.close();
            }
        }
        catch (Throwable e)
        {
        }

        if (fc != null)
        {
            try
            {
                fc.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Read out the byte array to extract key/value pairs
     * 
     * @param is Input stream where to read data.
     * @param len Amount of bytes to read from stream.
     */
    private void parseBytes(InputStream is, int len) throws IOException
    {
        if (is == null)
        {
            return;
        }

        int length = len;
        byte[] data = new byte[length];

        int t = 0;
        // read as much data as you can
        while (t != length)
        {
            t += is.read(data, t, length - t);
        }

        // A zero-length file ends here without parsing.
        if (t != len || length <= 0)
        {
            return;
        }

        String dataString = new String(data);

        int nameend = 0;
        int valueend = 0;
        String key = null;

        // nameend also carries the start of the next line between iterations
        while (nameend >= 0)
        {
            int namestart = nameend;
            // Trace of "a=1\nb=2" with "=". The first pass finds the separator at 1 and the line
            // end at 3, giving key "a" and value "1", and resumes at 4. The second finds the
            // separator at 5 and no newline, so the value runs to the end, giving "b" and "2". The
            // third search finds no separator and the loop ends.
            nameend = dataString.indexOf(separator, valueend + 1);

            valueend = dataString.indexOf("\n", nameend + 1);
            if (valueend == -1)
            {
                valueend = dataString.length();
            }

            if (nameend != -1)
            {
                // Keys keep their surrounding spaces here, unlike in parseLine; only values are
                // trimmed.
                key = dataString.substring(namestart, nameend);
            }

            if (nameend > 0)
            {
                //windows line ends
                int isCarrRet = 0;
                // A CR before the LF is cut off, so Windows line ends leave no trailing '\r' in
                // the value.
                if (dataString.charAt(valueend - 1) == '\r')
                {
                    isCarrRet = 1;
                }

                String value = dataString.substring(nameend + 1, valueend - isCarrRet).trim();
                // A RuntimeException from the store drops just that pair; parsing goes on with the
                // next line.
                try
                {
                    if (key.length() != 0 && value.length() != 0)
                    {
                        store.put(key, value);
                    }
                }
                catch (RuntimeException e)
                {

                }
                nameend = valueend + 1;
            }
        }
    }

    /**
     * Load the property file from within the jar.
     */
    public void loadResource()
    {
        try
        {
            // The path is resolved by Class.getResourceAsStream. A missing resource yields null,
            // which makes is.available() throw, and the catch turns that into a silent no-op.
            InputStream is = getClass().getResourceAsStream(path);
            is.available();
            DataInputStream dis = new DataInputStream(is);
            readRecords(dis);
            dis.close();
        }
        catch (Throwable e)
        {
        }
    }

    private void readRecords(DataInputStream dis)
    {
        boolean err = false;

        // Records are read until readUTF throws, normally with EOFException at the end of the
        // data; pairs parsed before that stay in the store.
        while (!err)
        {
            try
            {
                String line = dis.readUTF();
                parseLine(line);
            }
            catch (Exception e)
            {
                err = true;
            }
        }
    }

    private void parseLine(String line)
    {
        // Splits at the first separator, so with "=" the record " a = b=c " gives key "a" and
        // value "b=c". Records without a separator, or with an empty trimmed key or value, are
        // ignored.
        int sepindex = line.indexOf(separator);
        if (sepindex != -1)
        {
            String key = line.substring(0, sepindex).trim();
            String value = line.substring(sepindex + 1).trim();
            try
            {
                if (key.length() != 0 && value.length() != 0)
                {
                    store.put(key, value);
                }
            }
            catch (RuntimeException e)
            {

            }
        }
    }

    /**
     * Later save and load calls use the new path; no file stays open between calls.
     */
    public void setPath(String path)
    {
        this.path = path;
    }
}
