package com.siemens.ct.max.xml;

/* Source of literal content looked up by a string. */
 
public interface ContentSource {
  /* Get the content for the given url as bytes. */
  public byte[] loadBytes(String url);
  
  /* Get the content for the given url as a string. */
  public String loadString(String url);
}
