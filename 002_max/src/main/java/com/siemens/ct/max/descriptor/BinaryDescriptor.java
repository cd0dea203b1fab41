/*
 * Builds a descriptor from XML bytes. The constructor fills a tokenizer shared by every instance,
 * and parse walks its tokens: each text goes into the inherited properties table under the most
 * recent tag name, except text under "type", which goes into a list. getNames returns that list,
 * and getDisplayInfo turns the properties and the list into labelled lines. The tokenizer is
 * static, so parse reads whatever the most recently constructed instance loaded and has to run
 * before another instance is built.
 */
package com.siemens.ct.max.descriptor;

import com.siemens.ct.max.AppSettings;
import com.siemens.ct.max.MaxException;
import com.siemens.ct.max.xml.XmlTokenizer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Descriptor read from XML data.
 */
public class BinaryDescriptor extends DescriptorBase
{
    private Vector types = new Vector();

    private String value;
    /**
     * Name of the last tag seen; each text token is filed under it, and a nested tag replaces it.
     */
    private String currentKey;

    /**
     * Created once, on the first construction, and refilled by each later one.
     */
    private static XmlTokenizer parser;

    public BinaryDescriptor (byte[] xml) throws MaxException
    {
        if (parser == null)
        {
            parser = new XmlTokenizer();
        }
        load(xml);
    }

    public final String[] getNames()
    {
        if (types != null)
        {
            // New array holding the collected types in the order they were read; it is empty when
            // no "type" text was found.
            String[] rval = new String[types.size()];
            types.copyInto(rval);
            return rval;
        }
        return null;
    }

    public final String[] getDisplayInfo()
    {
        // A missing property prints as "null", because string concatenation turns a null reference
        // into that text.
        String name = AppSettings.getString(104) + ": " + getProperty("name");
        String vendor = AppSettings.getString(105) + ": " + getProperty("vendor");
        String objsize = AppSettings.getString(106) + ": " + getProperty("size") + "Kb";

        String descr = null;
        if (getProperty("description") != null)
        {
            descr = AppSettings.getString(108) + ": " + getProperty("description");
        }
        StringBuffer classes = new StringBuffer(AppSettings.getString(107) + ": ");

        int limit = 0;
        StringBuffer prof = new StringBuffer(AppSettings.getString(109) + ": ");

        // Each type is followed by two spaces, so types "a" and "b" give the label, ": ", then "a
        // b  ".
        for (Enumeration e = types.elements(); e.hasMoreElements();)
        {
            String str = (String) e.nextElement();
            classes.append(str + "  ");
        }

        if (limit == 1)
        {
            return new String[]
            { name, vendor, objsize, classes.toString(), descr, prof.toString(), AppSettings.getString(81) };
        }
        else
        {
            return new String[]
            { name, vendor, objsize, classes.toString(), descr };
        }

    }

    private void load(byte[] data) throws MaxException
    {
        try
        {
            // An IOException while filling becomes a MaxException, which the constructor passes
            // on.
            parser.fill(new ByteArrayInputStream(data), data.length);
        }
        catch (IOException e)
        {
            throw new MaxException(260);
        }
    }

    public void parse() throws MaxException
    {
        int depth = 0;

        int event;
        try
        {
            while ((event = parser.nextToken()) != -2)
            {
                // Depth rises on each event that yields a tag name and falls on event 0; a -1
                // event is accepted only when depth is back at zero.
                if (event == 0)
                {
                    depth--;
                }
                else if (event == 1)
                {
                    currentKey = parser.getTagName();
                    depth ++;
                }
                else if (event == 3)
                {
                    // Repeated "type" texts all stay in the list, while any other repeated key
                    // keeps only its last value.
                    value = new String(parser.getText());

                    if ("type".equals(currentKey))
                    {
                        types.addElement(value);
                    }
                    else
                    {
                        properties.put(currentKey, value);
                    }
                }
                else if (event == -1)
                {
                	//report invalid xml 
                    if (depth != 0)
                    {
                        throw new MaxException(400, AppSettings.getString(55));
                    }
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure inside the loop gives the same MaxException. For example, a text token
            // before any tag leaves currentKey null, and Hashtable.put then throws
            // NullPointerException.
            throw new MaxException(400, AppSettings.getString(55));
            
        }
        
        // Only a -1 event at depth zero breaks out with a normal return; running out on -2 is
        // reported as the same error.
        if (event == -2)
        {
            throw new MaxException(400, AppSettings.getString(55));
        }
    }

}
