package com.siemens.ct.max.descriptor;

import com.siemens.ct.max.MaxException;
import com.siemens.ct.max.model.Page;

import java.util.Hashtable;

/**
 * Holds all the descriptor information of a Suite.
 */
public abstract class DescriptorBase
{
    /**
     * Base for JAD and XML descriptors. Subclasses fill properties in parse, and getProperty
     * returns null for absent keys.
     */
    private Page suite;

    /** name, vendor, size, and so on */
    protected Hashtable properties = new Hashtable();

    protected String text;
    protected byte[] data;
    
    /**
     * A plain counter with no synchronisation. Its meaning is set by callers.
     */
    private int count;

    /** points back to the parent suite */
    public Page getSuite()
    {
        return suite;
    }

    public void setSuite(Page suite)
    {
        this.suite = suite;
    }

    public String getProperty(String name)
    {
        return (String) properties.get(name);
    }

    public abstract String[] getNames();
    public abstract String[] getDisplayInfo();

    public abstract void parse() throws MaxException;

    /**
     * Raw content
     */
    public byte[] getData()
    {
        return data;
    }

	public int getCount() {
		return count;
	}

	public void incrementCount() {
		this.count++;
	}

	public void reset() {
		this.count = 0;
	}
}
