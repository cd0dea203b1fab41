/*
 * Declares read operations for a chunk stream: type and flag bytes, raw data, indexes, and text
 * for a flag and type pair.
 */
package com.siemens.ct.max.xml;

public interface ChunkSource
{
	public byte readType();
	public byte readFlag();
	public byte[] readData ();
	public int readIndex (byte type);
	public boolean hasFlag (byte type);
	public boolean matches (byte flag, byte type);
	public String readText (byte flag, byte type, int tokenSize);

}
