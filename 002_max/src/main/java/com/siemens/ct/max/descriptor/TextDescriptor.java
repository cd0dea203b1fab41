package com.siemens.ct.max.descriptor;

import com.siemens.ct.max.AppSettings;
import com.siemens.ct.max.MaxException;

/**
 * This descriptor describes a J2ME MIDlet.
 */
public class TextDescriptor extends DescriptorBase
{
    /**
     * The bytes are decoded with the platform default charset, and the same array is kept as the
     * raw content.
     */
    public TextDescriptor (byte[] data)
    {
        text = new String(data);
        this.data = data;
    }

    /**
     * Generate an array of strings with the descriptor 
     * information for display.
     */
    public String[] getDisplayInfo()
    {
        String name = AppSettings.getString(104) + ": " + getProperty("MIDlet-Name");
        String vendor = AppSettings.getString(105) + ": " + getProperty("MIDlet-Vendor");
        String objsize = AppSettings.getString(106) + ": " + getProperty("size") + " Kb";
        String version = AppSettings.getString(46);
        version = AppSettings.replaceParam(version, getProperty("MIDlet-Version"));

        return new String[]
        { name, vendor, objsize, version };
    }

    /**
     * Read out the text content to extract key value pairs.
     */
    public void parse() throws MaxException
    {
        int index = 0;
        int length = text.length();

        do
        {
            // Each pass takes the text up to the next colon as a key. Once no colon is left,
            // parsing stops.
            int startvalue = text.indexOf(":", index);
            if (startvalue == -1)
            {
                break;
            }

            // make key
            String key = text.substring(index, startvalue).trim().trim();
            // The index moves to the colon that ends the key, so the value starts right after it.
            index = startvalue;

            // make value
            int endvalue = index;
            int startval = ++index;

            // read up till line end
            char c = text.charAt(endvalue);

            // A line ends at LF, CR or vertical tab (11). The loop leaves endvalue one past the
            // terminator it read.
            while (endvalue < length && c != '\n' && c != '\r' && c != 11)
            {
                c = text.charAt(endvalue++);
            }

            // Standard JAD attribute names are mapped to the internal keys that the download code
            // looks up.
            if ("MIDlet-Install-Notify".equals(key))
            {
                key = "installNotifyURI";
            }
            else if ("MIDlet-Jar-URL".equals(key))
            {
                key = "objectURI";
            }
            else if ("MIDlet-Jar-Size".equals(key))
            {
                key = "size";
            }

            String value = text.substring(startval, endvalue).trim();
            // An attribute with an empty value fails the whole descriptor with error 400.
            if (value.length() == 0)
            {
                throw new MaxException(400, AppSettings.getString(55));

            }
            properties.put(key, value);

            // The scan resumes after the terminator: past the LF of a CRLF pair, or right after a
            // lone LF.
            index = (c == '\r') ? endvalue + 1 : endvalue;
        } while (index < length);
    }

    public String[] getNames()
    {
        return null;
    }
}
