/*
 * Holds one archive entry's kind byte, its hidden and read-only flags and its name, all set by the
 * constructor and left public.
 */
package com.siemens.ct.max.io;

/**
 * Holds information about an archive entry.
 */
class IndexEntry
{
    public byte kind;
    public boolean hidden;
    public boolean readOnly;
    public String name;

    public IndexEntry (byte kind, boolean hidden, boolean readonly, String name)
    {
        this.kind = kind;
        this.hidden = hidden;
        this.readOnly = readonly;
        this.name = name;
    }

}
