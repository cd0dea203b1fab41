/*
 * Schema for the MADL binary format: maps tag and attribute names to one-byte codes, lists the
 * known values of three tag/attribute pairs, and supplies the header constants and page tokens
 * that WbxmlParser checks through its ChunkSource. Its tables are filled once in the constructor
 * and are only read afterwards. The two page tokens in magicBytes are also the tag codes of state
 * and variable, and readIndex and hasFlag map them to page slots 0 and 1.
 */
package com.siemens.ct.max.xml;

import java.util.Hashtable;
import java.util.Vector;

public class MadlTokens implements ExtendedSchema {
  public static String xmadlName="xmadl", bmadlName="bmadl",
                       xmadlMimeType="application/vnd.madl.xmadl",
                       bmadlMimeType="application/vnd.madl.bmadl";
  /**
   * The parser takes the length of this array as its page count, so two entries give a header of
   * 10+2*2=14 bytes; the order must match readIndex.
   */
  public static byte[] magicBytes={(byte)0xff, (byte)0xf8};
  public static String[] reservedTags={"state", "variable"};

  /**
   * Every tag code is 0xe3 or higher, so each is negative as a byte and WbxmlParser.next() reads
   * it as a start tag; every attribute code is positive and not 0x2f, so it reads as an attribute.
   */
  private Hashtable tagCodes = new Hashtable(),
                    attrCodes = new Hashtable();
  /**
   * A value's position in its list is the index written to the body, so reordering or inserting
   * entries changes what stored indices decode to.
   */
  private Vector userTimeNames, inputTypeNames, valueTypeNames;

  public MadlTokens() {
    /* Tag codes */
    tagCodes.put("state", new Byte((byte)0xff));
    tagCodes.put("transition", new Byte((byte)0xfe));
    tagCodes.put("action", new Byte((byte)0xfd));
    tagCodes.put("param", new Byte((byte)0xfc));
    tagCodes.put("result", new Byte((byte)0xfb));
    tagCodes.put("variable", new Byte((byte)0xf8));
    tagCodes.put("setvar", new Byte((byte)0xf7));
    tagCodes.put("graphics", new Byte((byte)0xfa));
    tagCodes.put("par", new Byte((byte)0xea));
    tagCodes.put("seq", new Byte((byte)0xe9));
    tagCodes.put("simpletext", new Byte((byte)0xf9));
    tagCodes.put("text", new Byte((byte)0xe7));
    tagCodes.put("audio", new Byte((byte)0xe6));
    tagCodes.put("img", new Byte((byte)0xe5));
    tagCodes.put("video", new Byte((byte)0xe4));
    tagCodes.put("progress", new Byte((byte)0xe3));

    /* Attribute codes */
    attrCodes.put("id", new Byte((byte)0x69));
    attrCodes.put("label", new Byte((byte)0x6c));
    attrCodes.put("type", new Byte((byte)0x79));
    attrCodes.put("src", new Byte((byte)0x63));
    attrCodes.put("dest", new Byte((byte)0x64));
    attrCodes.put("key", new Byte((byte)0x6b));
    attrCodes.put("value", new Byte((byte)0x76));
    attrCodes.put("true", new Byte((byte)0x75));
    attrCodes.put("false", new Byte((byte)0x66));
    attrCodes.put("situation", new Byte((byte)0x73));
    attrCodes.put("trigger", new Byte((byte)0x74));

    /* Known values of the "type" attribute on "transition" */
    inputTypeNames=new Vector();
    inputTypeNames.addElement("wait");
    inputTypeNames.addElement("trigger");
    inputTypeNames.addElement("back");
    inputTypeNames.addElement("sequence");
    inputTypeNames.addElement("radio");
    inputTypeNames.addElement("checkbox");
    inputTypeNames.addElement("text");
    inputTypeNames.addElement("password");
    inputTypeNames.addElement("number");
    inputTypeNames.addElement("uri");

    /* Known values of the "trigger" attribute on "graphics" */
    userTimeNames=new Vector();
    userTimeNames.addElement("user");
    userTimeNames.addElement("time");

    /* Known values of the "type" attribute on "variable" */
    valueTypeNames=new Vector();
    valueTypeNames.addElement("boolean");
    valueTypeNames.addElement("string");
  }

  public String getXmadlName() { return xmadlName; }

  public String getBmadlName() { return bmadlName; }

  public String getXmadlMimeType() { return xmadlMimeType; }

  public String getBmadlMimeType() { return bmadlMimeType; }

  /**
   * Compared with the header's version byte; the parser also accepts 0x44 there.
   */
  public byte readType() { return 0x1; }

  /**
   * Must equal the header's format byte, or parsing fails with code 410.
   */
  public byte readFlag() {
    return 0x6;
  }

  public byte[] readData()
  { return magicBytes; }

  /**
   * Unknown names give 0, which the parser's body stream uses for attribute values, never for a
   * tag.
   */
  public byte lookupTag(String name) {
    byte rv=(byte)0x0;
    Byte code=(Byte)tagCodes.get(name);

    if (code!=null)
      rv=code.byteValue();
    return rv;
  }

  public byte lookupAttr(String name) {
    byte rv=(byte)0x0;
    Byte code=(Byte)attrCodes.get(name);

    if (code!=null)
      rv=code.byteValue();
    return rv;
  }

  /**
   * Gives (byte)0xfe, that is -2, when the pair has no list and (byte)0xff, that is -1, when the
   * value is absent; for example tag 0xfe, attribute 0x79 and value radio give 4. Value bytes are
   * decoded with the default charset.
   */
  public byte lookupValueIndex(byte tagCode, byte attrCode, byte[] data) {
    byte rv=(byte)0xfe;
    Vector names=null;

    if (tagCode==(byte)0xfe && attrCode==(byte)0x79)
      names=inputTypeNames;
    else if (tagCode==(byte)0xfa && attrCode==(byte)0x74)
      names=userTimeNames;
    else if (tagCode==(byte)0xf8 && attrCode==(byte)0x79)
      names=valueTypeNames;
    if (names!=null) {
      rv=(byte)names.indexOf(new String(data));
      if (rv >= 0)
        return rv;
      else return (byte)0xff;
    }
    else return rv;
  }

  /**
   * Reverses lookupValueIndex for the same three pairs; null makes the parser fall back to its
   * string table, and an index past the list end throws ArrayIndexOutOfBoundsException, which
   * next() turns into MaxException 400.
   */
  public String readText(byte tagCode, byte attrCode, int index) {
    Vector names=null;

    if (tagCode==(byte)0xfe && attrCode==(byte)0x79)
      names=inputTypeNames;
    else if (tagCode==(byte)0xfa && attrCode==(byte)0x74)
      names=userTimeNames;
    else if (tagCode==(byte)0xf8 && attrCode==(byte)0x79)
      names=valueTypeNames;
    if (names!=null)
      return (String)names.elementAt(index);
    else return null;
  }

  /**
   * Page slot of a page token, in magicBytes order; any other byte gives -1, so callers check
   * hasFlag first, as getAttributeTable does.
   */
  public int readIndex(byte flag) {
    if (flag==(byte)0xff)
      return 0;
    else if (flag==(byte)0xf8)
      return 1;
    else return -1;
  }

  public boolean hasFlag(byte flag)
  { return (flag==(byte)0xff || flag==(byte)0xf8); }

  /**
   * True only for src on text, audio, img and video; the parser then keeps the value index as the
   * attribute index.
   */
  public boolean matches(byte tagCode, byte attrCode) {
    return (attrCode==(byte)0x63) && (tagCode==(byte)0xe4 ||
                                      tagCode==(byte)0xe6 ||
                                      tagCode==(byte)0xe7 ||
                                      tagCode==(byte)0xe5);
  }
}
