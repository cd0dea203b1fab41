/*
 * Keeps distinct byte strings in insertion order and hands out their positions. Equality is by
 * content through a linear scan, so interning n strings costs O(n²) comparisons.
 */
package com.siemens.ct.max.xml;

import java.util.Enumeration;
import java.util.Vector;

public class StringTable {
  private Vector entries;
  /**
   * Always equals entries.size().
   */
  private int count;
  
  public StringTable () {
    entries = new Vector();
    count = 0;
  }

  /**
   * Returns the new index for unseen bytes and -(i+1) for a repeat of entry i, so a repeat of
   * entry 0 gives -1 and the two cases never overlap.
   */
  public int intern(byte[] addition) {
    int i = indexOf(addition);
    if (i == -1) {
      entries.addElement(addition);
      count += 1;
      return count-1;
    }
    else {
      return -(i+1);
    }
  }

  public Enumeration elements() {
    return entries.elements();
  }

  public byte[] get(int i) {
    return (byte[])entries.elementAt(i);
  }

  private int indexOf(byte[] key) {
    if (entries == null || entries.size() == 0) return -1;
    int s = entries.size();
    for (int i=0;i<s;i++) {
      if (equalBytes((byte[])entries.elementAt(i), key)) {
        return i;
      }
    }
    return -1;
  }

  private boolean equalBytes(byte[] a, byte[] b) {
    if (a.length != b.length) return false;
    for (int i=0;i<a.length;i++) {
      if (a[i] != b[i]) return false;
    }
    return true;
  }
}
