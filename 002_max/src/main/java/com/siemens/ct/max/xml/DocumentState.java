package com.siemens.ct.max.xml;

import java.util.Hashtable;
import java.util.Vector;

/* Document state in the parser, used internally. */

public class DocumentState {
  /* Per-document fields */
  public byte wbxmlVersion, formatCode ;
  /**
   * Null pageIds leaves attributeCounts, attributeTables and pageNames null.
   */
  public byte[] pageIds;
  public int metadataSize, stringTableSize, attributeBlockSize;
  public int[] attributeCounts;
  public int bodyLength;
  public Hashtable metadata; /* String -> byte[] */
  public StringTable stringTable;
  public Hashtable[] attributeTables; /* Strings -> Integers, one per page */
  public String[] pageNames; /* Or null */
  public byte[] startTokens; /* Raw metadata block while it is read */
  public byte[] tagBlockBytes, attributeBlockBytes, bodyBytes;
  /**
   * Starts as value lengths from the header and is overwritten with the value bytes once they are
   * read after the body.
   */
  public Hashtable valueTable; /* Integers -> value lengths, later Integers -> byte[] */
  public Hashtable stringValues; /* Integers -> String */
  public Vector integerOffsets; /* Keys of valueTable in the order read */

  public DocumentState(byte version, byte flag, byte[] pageList) {
    wbxmlVersion=version;
    formatCode=flag;
    pageIds=pageList;
    metadata=new Hashtable();
    stringTable=new StringTable();
    // All per-page arrays share the length of pageList so the page index from readIndex fits each
    // of them.
    if (pageList!=null) {
      int nPages=pageList.length;
      attributeCounts=new int[nPages];
      attributeTables=new Hashtable[nPages];
      pageNames=new String[nPages];
      for (int i=0; i<pageList.length; i++)
        attributeTables[i]=new Hashtable();
    }	
  }
}
