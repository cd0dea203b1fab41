/*
 * Describes the "bmask" chunk format to WbxmlParser: its name, MIME type and three tag bytes.
 * readIndex gives each tag's position in TAG_BYTES, hasFlag tests whether a byte is one of them,
 * and the match and text hooks return false or null.
 */
package com.siemens.ct.max.xml;

public class BmaskFormat implements com.siemens.ct.max.xml.ChunkSource {
	public static String NAME = "bmask";
	public static String MIME_TYPE = "application/vnd.madl.bmask";
	
	/**
	 * As signed bytes these are -48, -26 and -34, the tags SkinParser passes to getAttributeTable.
	 */
	public static byte[] TAG_BYTES = new byte[] { (byte) 0xD0, (byte) 0xE6, (byte) 0xDE };
	
	public String getName() {
		return NAME;
	}
	
	public byte readType() {
		return 2;
	}
	
	public byte readFlag() {
		return 5; 
	}
	
	public int readIndex(byte flag) {
		if (flag == (byte) 0xD0)
			return 0;
		if (flag == (byte) 0xE6)
			return 1;
		if (flag == (byte) 0xDE)
			return 2;
		return -1;
	}
	
	public boolean matches(byte flag, byte token) {
		return false;
	}
	
	public boolean hasFlag(byte flag) {
		return (flag == (byte) 0xD0) || flag == ((byte) 0xE6) || (flag == (byte) 0xDE);
	}

	public byte[] readData() {
		return TAG_BYTES;
	}
	
	public String readText(byte flag, byte token, int length) {
		return null;
	}	  	
}
