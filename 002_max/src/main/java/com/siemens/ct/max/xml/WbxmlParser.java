package com.siemens.ct.max.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import com.siemens.ct.max.MaxException;

/** Reads a binary document into a DocumentState and steps through its body.
 */

public class WbxmlParser {
  /* Current state of the reader */
  private InputStream input;
  private DocumentState document;
  /**
   * Only counted during parse; the block readers overwrite it with their local end offset.
   */
  private int bytesRead; // For initial phases

  /* The schema associated with this parser. */
  private ChunkSource schema;

  /* The current event and its details */
  private int eventType, valueIndex, attrIndex;
  private byte currentToken, attrToken;
  private String textValue, /* Text of the current attribute */ 
                 literalText; /* Text of the current attribute value */

  /* The read position in the body bytes. */
  private int position;

  public WbxmlParser(ChunkSource s)
  { schema=s; }

  /** The method parses the input stream and returns the document state.
   */
  public DocumentState parse(InputStream inStream) throws MaxException {
    input=inStream;
    bytesRead=0;
    try {
      int hSize, nPages;
      byte[] header;
      // The header size depends on the page count: 2 + 2 + 2 + 2 per page + 2 + 2, e.g. two pages
      // give 14 bytes.
      nPages=schema.readData().length;
      /* Version and flag bytes, four two-byte sizes and one two-byte size per page */
      hSize=10+2*nPages;
      header=new byte[hSize];
      // Only a short read of under two bytes is rejected here; a partly filled header still goes
      // on with zeros.
      if (input.read(header, 0, hSize)<2)
        throw new MaxException(280);
      else bytesRead+=header.length;
      document=new DocumentState(header[0], header[1], schema.readData());
      if ((document.wbxmlVersion==schema.readType() ||
           document.wbxmlVersion==(byte)0x44) &&
          document.formatCode==schema.readFlag()) {
        int hPos=2, hRV;
        document.metadataSize=readShort(header, hPos);
        hPos+=2;
        document.stringTableSize=readShort(header, hPos);
        hPos+=2;
        document.attributeBlockSize=0;
        for (int i=0; i<nPages; i++) {
          int nextSize=readShort(header, hPos);
          // The position does not advance past the last page size if fewer than four header bytes
          // remain.
          if (hPos<header.length-3) hPos+=2;
          document.attributeCounts[i]=nextSize;
          document.attributeBlockSize+=nextSize;
        }
        document.bodyLength=readShort(header, hPos);
        hPos+=2;
        hRV=readShort(header, hPos);
        hPos+=2;
        // Each value entry is four bytes: a two-byte key and a two-byte length, both low byte
        // first.
        if (hRV>0) {
          int ioRV;
          Integer I1;
          byte[] offs;
          document.integerOffsets=new Vector();
          document.valueTable=new Hashtable();
          document.stringValues=new Hashtable();
          offs=new byte[4*hRV];
          ioRV=0;
          if (input.read(offs, 0, offs.length)!=offs.length)
            throw new MaxException(270);	  
          for (int i=0; i<hRV; i++) {
            int i1=readShort(offs, ioRV);
            ioRV+=2;
            int i2=readShort(offs, ioRV);
            ioRV+=2;
            I1=new Integer(i1);
            document.integerOffsets.addElement(I1);
            document.valueTable.put(I1, new Integer(i2));
            bytesRead+=4;
          }
        }
        // Blocks must be read in stream order: values table, metadata, string table, attribute
        // block, body, then value data.
        if (document.metadataSize>0) {
          document.startTokens=new byte[document.metadataSize];
          readFully(document.startTokens, document.metadataSize);
          readMetadata(document);
          bytesRead+=document.metadataSize;
          document.startTokens=null;
        }
        if (document.stringTableSize>0) {
          document.tagBlockBytes=new byte[document.stringTableSize];
          readFully(document.tagBlockBytes, document.stringTableSize);
          readStringTable(document);
          bytesRead+=document.stringTableSize;
          document.tagBlockBytes=null;
        }
        if (document.attributeBlockSize>0) {
          document.attributeBlockBytes=new byte[document.attributeBlockSize];
          readFully(document.attributeBlockBytes, document.attributeBlockSize);
          readAttributeBlock(document);
          bytesRead+=document.attributeBlockSize;
          document.attributeBlockBytes=null;
        }
        document.bodyBytes=new byte[document.bodyLength];
        readFully(document.bodyBytes, document.bodyLength);
        bytesRead+=document.bodyLength;
        // Value data follows the body, so this must run after the body is read.
        readValueBlocks(document);
      }
      else throw new MaxException(410);
    }
    catch (IOException e)
    { throw new MaxException(270); }
    catch (ArrayIndexOutOfBoundsException e)
    { throw new MaxException(400); }

    return document;
  }

  /** This method sets a new document state for parser to work with
   * @param document  The document state to use.
   */
  protected void setDocument(DocumentState document)
  { this.document=document; }

  /** This method reads the metadata block as name/value pairs.
   */
  private void readMetadata(DocumentState d) throws MaxException {
    int mPosition;
    if (d.startTokens==null)
      throw new MaxException(400);
    // Fewer than four bytes left cannot hold two length prefixes, so trailing bytes are skipped.
    for (mPosition=0; mPosition<d.metadataSize-3; ) {
      int length=readShort(d.startTokens, mPosition); 
      mPosition+=2;
      byte[] name=new byte[length];
	  
      copyBytes(d.startTokens, mPosition, name);
      mPosition+=name.length;

      String key=new String(name);
      length=readShort(d.startTokens, mPosition); 
      mPosition+=2;

      byte[] valueBytes=new byte[length];
      copyBytes(d.startTokens, mPosition, valueBytes);
      mPosition+=valueBytes.length;

      d.metadata.put(key, valueBytes);
    }
    bytesRead=mPosition;
  }

  /** This method parses a character block and inserts all strings into
   *  the string table for future access.
   */
  private void readStringTable(DocumentState d) throws MaxException {
    int mPosition;
    if (d.tagBlockBytes==null)
      throw new MaxException(400);
    // An entry is a two-byte length and its bytes, so a one-byte string ends three bytes short.
    for (mPosition=0; mPosition<d.stringTableSize-1; ) {
      int length=readShort(d.tagBlockBytes, mPosition); 
      mPosition+=2;
      byte[] nameBytes=new byte[length];

      copyBytes(d.tagBlockBytes, mPosition, nameBytes);
      mPosition+=nameBytes.length;

      // String indexes used by the body follow the order of first appearance; repeated strings are
      // not added again.
      d.stringTable.intern(nameBytes);
    }
    bytesRead=mPosition;
  }

  /** This parses the attribute block and stores the page names and
   *  attribute tables into the document state.
   */
  private void readAttributeBlock(DocumentState d) throws MaxException {
    int mPosition=0, nTables=0;

    if (d.attributeBlockBytes==null)
      throw new MaxException(400);
    if (d.pageIds!=null)
      nTables=d.pageIds.length;
    if (nTables>0) {
      for (int i=0; i<nTables; i++) {
        int attrBase=mPosition; /* Start of this page's section */
        currentToken=d.pageIds[i];
        int nextSize=d.attributeCounts[i];
        Hashtable attrTable=d.attributeTables[i]; /* String -> Integer */
        if (nextSize>0) {
          int length=readShort(d.attributeBlockBytes, mPosition);
          mPosition+=2;
          byte[] nameBytes=new byte[length];

          copyBytes(d.attributeBlockBytes, mPosition, nameBytes);
          mPosition+=nameBytes.length;

          String pageName=new String(nameBytes);
          d.pageNames[i]=pageName;

          // The section size counts the page name too, since the loop measures from attrBase.
          while (mPosition-attrBase<nextSize) {
            byte[] keyName;

            length=readShort(d.attributeBlockBytes, mPosition);
            mPosition+=2;
            keyName=new byte[length];

            copyBytes(d.attributeBlockBytes, mPosition, keyName);
            mPosition+=keyName.length;

            String key=new String(keyName);
            int value=readShort(d.attributeBlockBytes, mPosition);
            mPosition+=2;
            attrTable.put(key, new Integer(value));
          }
          bytesRead=mPosition;
        }  
      }
    }
  }

  /** This method reads all the values that follow the body in the input stream.
   */
  private void readValueBlocks(DocumentState d) throws MaxException {
    if (d.integerOffsets!=null) {
      Enumeration e=d.integerOffsets.elements();
      byte[] sindex=new byte[2];

      while (e.hasMoreElements()) {
        Integer I2=(Integer)e.nextElement();
        Integer I1=(Integer)d.valueTable.get(I2);

        if (I1!=null) {
          // A length below 2 cannot hold the string index and is treated as a format error.
          int dlen=I1.intValue()-2; /* Minus the two-byte string index */	
          if (dlen<0)
            throw new MaxException(400);

          try {
            input.read(sindex, 0, 2);
            int i1=readShort(sindex, 0);
            byte[] sb=d.stringTable.get(i1);

            d.stringValues.put(I2, new String(sb));
            byte[] db=new byte[dlen];
            if (input.read(db, 0, dlen)==dlen)
              d.valueTable.put(I2, db);
            else throw new MaxException(400);
          }
          catch (IOException e2)
          { throw new MaxException(400); }
        }
      }
    }  
  }

  /** This method returns array of bytes  associated to a specified value index.
   * @param index  An index to the value that should returned
   */
  protected byte[] getValueBytes(int index)
  { return (byte[])document.valueTable.get(new Integer(index)); }

  /** This method returns a string presentation of a value 
   *  associated to a specified value index.
   * @param index  An index to the value that should returned
   */
  protected String getStringValue(int index)
  { return (String)document.stringValues.get(new Integer(index)); }

  /** This method returns the "expires" metadata value, or 0 if it is missing.
   */
  protected long getExpires() throws MaxException {
    long rv;
    byte[] expiresBytes=(byte[])document.metadata.get("expires");
    String expiresStr;

    if (expiresBytes!=null)
      expiresStr=new String(expiresBytes);
    else expiresStr=new Long(0).toString();
    try { rv=Long.parseLong(expiresStr); }
    catch (NumberFormatException e)
    { throw new MaxException(300, expiresStr); }
    return rv;
  }

  /* Attribute table of the page for this token, or null */
  public Hashtable getAttributeTable(byte flag) {
    if (schema.hasFlag(flag))
      return document.attributeTables[schema.readIndex(flag)];
    else return null;
  }

  /* Name of the page for this token, or null */
  protected String getPageName(byte flag) {
    if (schema.hasFlag(flag))
      return document.pageNames[schema.readIndex(flag)];
    else return null;
  }

  /** This method sets the read position in the body bytes
   * @param pos  A position in the bytearray
   */
  public void setPosition(int pos)
  { position=pos; }

  /* Event codes */
  final static int END_DOCUMENT=-1, END_TAG=0, START_TAG=1,
                   ATTRIBUTE=2, ATTRIBUTE_VALUE=3,
                   ERROR=-2;

  /** This method reads the next event found in the document body.
   */
  public int next() throws MaxException {
    try {
      // The last body byte is never read as an event, so bodies end with one spare byte.
      if (position>=document.bodyLength-1)
        return eventType=END_DOCUMENT;
      // Signed bytes: values 0x80 to 0xff are negative and mark start tags.
      if (document.bodyBytes[position]<0) {
        eventType=START_TAG;
        currentToken=document.bodyBytes[position];
        position++;
        return eventType;
      }
      if (document.bodyBytes[position]==(byte)0x2f) {
        eventType=END_TAG;
        currentToken=(byte)0x2f;
        position++;
        return eventType;
      }
      else if (document.bodyBytes[position]>0) { 
        eventType=ATTRIBUTE;
        attrToken=document.bodyBytes[position];
        position++;
        valueIndex=readShort(document.bodyBytes, position);
        position+=2;
        /* Look up attribute value */
        textValue=schema.readText(currentToken, attrToken, valueIndex);
        if (schema.matches(currentToken, attrToken))
          attrIndex=valueIndex;
        if (textValue==null) {
          try { 
            // "UTF_8" is not the standard charset name; the inner fallback retries with "UTF-8",
            // then the platform default.
            textValue=new String(document.stringTable.get(valueIndex), "UTF_8"); 
          }
          catch (UnsupportedEncodingException e) {
            try {
              textValue=new String(document.stringTable.get(valueIndex), "UTF-8"); 
            }
            catch (Exception e2) {
              textValue=new String(document.stringTable.get(valueIndex));
            }
          }
          catch (Exception e) {
            textValue=new String(document.stringTable.get(valueIndex));
          }
        }
        if (textValue==null)
          throw new MaxException(420, Integer.toString(valueIndex));
        return eventType;
      }
      else if (document.bodyBytes[position]==0) {
        eventType=ATTRIBUTE_VALUE;
        position++;
        valueIndex=readShort(document.bodyBytes, position);
        position+=2;
        /* Look up tag content */
        literalText=schema.readText(currentToken, attrToken, valueIndex);
        if (schema.matches(currentToken, attrToken))
          attrIndex=valueIndex;
        if (literalText==null)
          literalText=new String(document.stringTable.get(valueIndex));
        if (literalText==null)
          throw new MaxException(420, Integer.toString(valueIndex));
        return eventType;
      }
      else {
        eventType=ERROR;
        /* Let offset advance, so that we avoid looping indefinitely. */
        position++;
        return eventType;
      }
    }
    catch (ArrayIndexOutOfBoundsException e) 
    { throw new MaxException(400); }
  }

  /** This method returns the current tag token.
   */
  public byte getToken()
  { return currentToken; }

  /** This method returns the current attribute code used in the bytecode.
   */
  public byte getAttrCode()
  { return attrToken; }

  /** This method returns the string representation of the current attribute.
   */
  public String getText()
  { return textValue; }

  /** This method returns the numeric index of the current attribute value.
   */
  protected int getAttrIndex()
  { return attrIndex; }

  /** This method returns the text of the current attribute value event.
   */
  public String getLiteralText()
  { return literalText; }

  /* Two-byte reading, encoded with the low byte first. */
  private int readShort(byte[] array, int ofs) {
    int n3=(int)array[ofs];

    if (n3<0) n3+=256;
    ofs++;
    int n2=(int)array[ofs];
    if (n2<0) n2+=256;
    return n3+256*n2;
  }

  /** Reads len bytes from the input into buf, repeating partial reads. */
  private void readFully(byte[] buf, int len) throws IOException {
    int n=0;
    while (n<len) {
      int r=input.read(buf, n, len-n);
      if (r<0) throw new IOException();
      n+=r;
    }
  }

  /** Copies dest.length bytes from src, starting at ofs, into dest. */
  private void copyBytes(byte[] src, int ofs, byte[] dest) {
    System.arraycopy(src,ofs,dest,0,dest.length);
  }
}
