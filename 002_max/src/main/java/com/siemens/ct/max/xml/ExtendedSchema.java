package com.siemens.ct.max.xml;

/* Schema lookups from names and values to their binary codes.
 */
 
public interface ExtendedSchema extends ChunkSource {
  /* Look up the tag code for this tag name, or 0 if it is unknown.
   */
  public byte lookupTag(String name);

  /* Look up the attribute code for this attribute name, or 0 if it is unknown.
   */
  public byte lookupAttr(String name);

  /* Look up the index of this value among the known values for this tag and
   * attribute; -1 if it is not among them, -2 if the pair has no known values.
   */
  public byte lookupValueIndex(byte tagCode, byte attrCode, byte[] value);
}
