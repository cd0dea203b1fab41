package com.siemens.ct.max.xml;

import com.siemens.ct.max.MaxException;
import com.siemens.ct.max.ui.MainCanvas;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This class controls the translation of XML document byte streams
 * which conform to a particular schema/dictionary pair into
 * a binary representation of the same document.
**/
public class BinaryPageCompiler {
	//set Dictionary or Schema Info for compilation
	private ExtendedSchema dictionary;

    //set Delegate for handling of hrefs
    private ContentSource converter;
    
    //holds the compiled document together with its meta values
	private DocumentState page;
	
	//tokenization implementation is here
    private XmlTokenizer tokenizer = new XmlTokenizer();
    
    //show progress here
    private boolean showProgress = false;
    private int progressOffset;
    private int progressLimit;


    /** Constructor */
    public BinaryPageCompiler (ExtendedSchema dict, ContentSource conv) {
        dictionary = dict;
        converter = conv;
    }
    
    /**
     * This routine wraps the element and attribute name dictionaries
     * into a DocumentState instance.
     * 
     * This routine returns the data structure that holds all 
     * necessary information about a page.
     *
     * @return object holding binary form of page
     **/
    public DocumentState parse (InputStream is, int deflated_size) throws MaxException {
    	//allocate 
      byte[] dataBuf = new byte[deflated_size];
      int offset = 0;
      
      int currIDTagPos = 0;
      byte tagCode = 0;

      byte[] metaForEquiv = null;
      byte[] metaForContent = null;
      String lookup;

      boolean inMeta = false;
      boolean inBody = false;
      
	  //stream parse
      try {
    	  tokenizer.fill (is, deflated_size);
      }
      catch (IOException e1) {
    	  throw new MaxException (270);
      }
	  page = new DocumentState (dictionary.readType(), dictionary.readFlag(), dictionary.readData());
	  int token = tokenizer.nextToken();
	  
	  if (showProgress) {
	 	  progressOffset = MainCanvas.getInstance().getProgress();
    	  // Parsing may advance the bar by at most half of what remains, e.g. from 20 the limit is
    	  // 40.
    	  progressLimit = (100-progressOffset)/2;
	  }
	  //-1 marks the end of the stream
	  while ((token != -1)) {
		  // Table indices are written as two-byte shorts, so once the string table grows past
		  // 0xFFFF the page is rejected before more tokens are encoded.
		  if (page.stringTableSize > 0xFFFF) {
			  throw new MaxException (290);
		  }
		  
		  //1: start tag
    	  if (token == 1) {
    		  lookup = tokenizer.getTagName();
      		  if (lookup.equals ("body")) {
					  inBody = true;
      		  }
    		  else if (inBody) {
        		  tagCode = dictionary.lookupTag (lookup);
        		  if(dictionary.hasFlag (tagCode)) {
        			  // The offset of the ID tag byte is remembered so a later id attribute on
        			  // this element can map its name to where the element starts in the body.
        			  currIDTagPos = offset;
        		  }
        		  if (tagCode != 0) {
					  dataBuf = ensureCapacity (dataBuf, offset + 1);
					  dataBuf[offset++] = tagCode;
        		  }
        		  else {
    				  throw new MaxException (420);
        		  }
    		  }
      		  else if (lookup.equals ("meta")) {
      			  inMeta = true;
      		  }
    	  } 

    	  //2: attribute
    	  if ((token == 2) &&
    			  !inBody) {
    		  lookup = tokenizer.getAttrName();
        	  byte[] unenriched = tokenizer.getAttrValue();
        	  if (inMeta) {
            	  if (lookup.equals ("http-equiv")) {
            		  metaForEquiv = unenriched;
            	  }
            	  else if (lookup.equals ("content") && (metaForEquiv != null)) {
            		  metaForContent = unenriched;
            		  if ((new String (metaForEquiv)).equals ("expires")) {
            			  //special treatment for expires
            			  metaForContent = parseExpiry (new String (metaForContent)).getBytes();
            		  }
            		  String k = new String (metaForEquiv);
            		  page.metadata.put (k, metaForContent);
            		  // Metadata size counts key and value lengths plus four bytes of overhead per
            		  // entry.
            		  page.metadataSize += k.length() + metaForContent.length + 4;
            	  }
        	  }
    	  }
      
    	  //0: end tag
    	  if (token == 0 && !inBody) {
    		  if (tokenizer.getTagName().equals ("meta")) {
    			  inMeta = false;
    		  }
    	  }

    	  //has to be in body
    	  if (inBody) {
        	  if (token == 2) {
					  String attrName = tokenizer.getAttrName();
					  byte attrCode = dictionary.lookupAttr (attrName);
					  if (attrCode != 0) {
						  dataBuf = ensureCapacity (dataBuf, offset + 1);
						  dataBuf[offset++] = attrCode;
					  }
					  else {
						  throw new MaxException (420);
					  }
					  
					  byte[] unenriched = tokenizer.getAttrValue();
					  
					  int valueIdx = dictionary.lookupValueIndex (tagCode, attrCode, unenriched);
					  if (valueIdx == -1) {
						  throw new MaxException (420);
					  }
					  else if (valueIdx == -2) {
						  unenriched = decodeEntities (unenriched);
						  // Only values the dictionary does not enumerate (index -2) go to the
						  // page string table; entity decoding happens first so the same text
						  // written with and without entities shares one slot.
						  valueIdx = page.stringTable.intern (unenriched);
						  if (valueIdx >= 0) {
							  //recognized new value
							  page.stringTableSize += 2 + unenriched.length;
						  }
						  else {
							  // intern returns a negative value for a string already in the table,
							  // encoded as -(index+1); this recovers the existing index, e.g. -4
							  // becomes 3.
							  valueIdx = -(valueIdx+1);
						  }
					  }

					  lookup = new String (unenriched);
					  if (dictionary.matches (tagCode, attrCode)) {
						  if (page.valueTable == null) {
							  page.valueTable = new Hashtable();
							  page.stringValues = new Hashtable();
							  page.integerOffsets = new Vector();
						  }
						  
						  //resolve dereference only once
						  Integer vi = new Integer (valueIdx);
						  // Each distinct value index is dereferenced through the converter only
						  // once per page; later occurrences reuse the stored bytes and
						  // string-table slot.
						  if (!page.valueTable.containsKey (vi)) {
							  byte[] resolvedObj = converter.loadBytes (lookup);
							  String stringObj = converter.loadString (lookup);
							  // A reference that resolves to no bytes or to zero bytes fails the
							  // whole page, carrying the looked-up value in the exception.
							  if ((resolvedObj != null) && (resolvedObj.length > 0)) {
								  byte[] qq = stringObj.getBytes();
								  int sx = page.stringTable.intern (qq);
								  if (sx >= 0) {
									  //recognized new value
									  page.stringTableSize += 2 + qq.length;
								  }
								  else {
									  sx = -(sx+1);
								  }
								  //store dereferenced complex value
								  page.valueTable.put (vi, resolvedObj);
								  page.integerOffsets.addElement (vi);
								  page.stringValues.put (vi, new Integer (sx));
							  }
							  else {
								  throw new MaxException (260, lookup);
							  }
						  }
					  }
					  
					  //store referenced integer value
					  dataBuf = ensureCapacity (dataBuf, offset + 2);
					  DocumentWriter.putShort (dataBuf, offset, valueIdx);
					  offset += 2;
					  
	 	    		  if (attrName.equals ("id") && dictionary.hasFlag (tagCode)) {
	 	    			  int idslot = dictionary.readIndex (tagCode);
	 	    			  Hashtable ht = page.attributeTables[idslot];
	 	    			  // The first id seen in a slot becomes that slot's page name, costing a
	 	    			  // two-byte length plus its bytes in the slot's count.
	 	    			  if (page.pageNames[idslot] == null) {
	 	    				  page.pageNames[idslot] = lookup;
	 	    				  page.attributeCounts[idslot] += 2 + lookup.getBytes().length;
	 	    			  }
		    			  // Duplicate ids within the same slot are rejected, since each name must
		    			  // map to exactly one element offset.
		    			  if (ht.containsKey (lookup)) {
							  throw new MaxException (420);
		    			  }
		    			  else {
		    				  ht.put (lookup, new Integer (currIDTagPos));
		    				  page.attributeCounts[idslot] += lookup.getBytes().length + 4;
		    			  }
	 	    		  }
        	  }

        	  if (token == 0) {
        		  lookup = tokenizer.getTagName();
        		  if (lookup.equals ("body")) {
        			  inBody = false;
        		  }
        		  else {
					  tagCode = dictionary.lookupTag (lookup);
					  if (tagCode != 0) {
						  //47 closes the current element
						  dataBuf = ensureCapacity (dataBuf, offset + 1);
						  // The end-tag name is still checked against the dictionary even though
						  // only the generic close byte is written.
						  dataBuf[offset++] = 47;
					  }
					  else {
						  throw new MaxException (420);
					  }
        		  }
        	  }

        	  //3: text
        	  if (token == 3) {
        		  //store zero flag to denote text in data stream
        		  dataBuf = ensureCapacity (dataBuf, offset + 3);
        		  // A zero byte marks text; it cannot clash with tag codes because a tag code of
        		  // zero is rejected above.
        		  dataBuf[offset++] = 0;
        		  
        		  byte[] qq = tokenizer.getText();
        		  qq = decodeEntities (qq);

        		  //store pointer to string table opposite
        		  int sx = page.stringTable.intern (qq);
        		  if (sx >= 0) {
					  //recognized new value
					  page.stringTableSize += 2 + qq.length;
        		  }
        		  else {
        			  sx = -(sx+1);
        		  }
        		  
        		  DocumentWriter.putShort (dataBuf, offset, sx);
        		  offset += 2;
        	  }
    	  }
    	  
    	  //-2: tokenizer error
    	  if (token == -2) {
			  throw new MaxException (420);
    	  }
    	  token = tokenizer.nextToken();
		  if (showProgress) {
			  // Progress uses offset*250/deflated_size and is only pushed while it stays within
			  // the limit, so parsing fills at most part of the remaining progress range.
			  if ((progressOffset + (offset*250/deflated_size)) <= progressLimit) {
				  MainCanvas.getInstance().setProgress (progressOffset + (offset*250/deflated_size));
			  }
		  }
      }
      
      dataBuf = ensureCapacity (dataBuf, offset + 1);
      // The recorded length counts one byte past the last written token, so the body always ends
      // with one trailing zero from the grown buffer; an empty body still yields a single byte.
      page.bodyLength = offset + 1;
      page.bodyBytes = new byte[page.bodyLength];
      if (dataBuf.length > 0 && page.bodyLength > 0) {
    	  System.arraycopy (dataBuf, 0, page.bodyBytes, 0, page.bodyBytes.length);
      }
      dataBuf = null;

	  return page;
    }
    
    private static byte[] ensureCapacity (byte[] buf, int needed) {
    	if (needed <= buf.length) {
    		return buf;
    	}
    	// Growth at least doubles the buffer, so repeated single-byte appends stay amortized
    	// constant.
    	byte[] grown = new byte[Math.max (needed, buf.length * 2)];
    	System.arraycopy (buf, 0, grown, 0, buf.length);
    	return grown;
    }
    
    /**
     * decodeEntities
     * Input: byte array with interspersed XML character entities
     * Output: byte array with enriched XML character entities regarded as single char
     */
    private byte[] decodeEntities (byte[] q) {
		int fp = -1;
		// Decoding never lengthens the input, assuming each encoded character is no longer than
		// its entity, so a buffer of the input length suffices before trimming.
		byte[] qq = new byte[q.length];
		int offset = 0;
		int qqLen = q.length;
		for (int x = 0; x < qqLen; x++) {
			if (q[x] == 38) {
				int z = x;
				// z stops at the first ';' or at the end of input; the loop then resumes after z,
				// dropping the whole entity even if unrecognized.
				while (z < qqLen) {
					if (q[z] == 59) {
						break;
					}
					z++;
				}
				// The bounds flags keep a trailing '&' from reading past the array.
				boolean has1 = x + 1 < qqLen;
				boolean has2 = x + 2 < qqLen;
				// Named entities are recognized by their first one or two letters only, so "&lt;"
				// and "&lx;" both yield '<'.
				if (has1 && q[x+1] == 108) {
					//lt
					qq[offset++] = 60;
				}
				else if (has1 && q[x+1] == 103) {
					//gt
					qq[offset++] = 62;
				}
				else if (has1 && q[x+1] == 113) {
					//quot
					qq[offset++] = 34;
				}
				else if (has2 && q[x+1] == 97 && q[x+2] == 112) {
					//apos
					qq[offset++] = 39;
				}
				else if (has2 && q[x+1] == 97 && q[x+2] == 109) {
					//amp
					qq[offset++] = 38;
				}
				else if (has1 && q[x+1] == 35) {
					//expect &#dec;, &#xhex;
					try {
						// For "&#65;" with x at '&' and z at ';', the digits span z-x-2 bytes
						// starting at x+2. A malformed or unterminated numeric entity throws
						// inside this block and is dropped silently.
						byte[] dec = new byte[z-x-2];
						System.arraycopy (q, x+2, dec, 0, z-x-2);
						String n = new String (dec);
						int ni;
						if (dec[0] == 120) {
							//e.g. &#x2026;
							ni = Integer.parseInt (n.substring (1), 16);
						}
						else {
							ni = Integer.parseInt (n);
						}
						String pungWide = String.valueOf ((char)ni);
						byte[] narrow;
						try {
							// The first name is tried, with the standard charset name as a
							// fallback if the platform rejects it.
							narrow = pungWide.getBytes ("UTF_8");
						}
						catch (UnsupportedEncodingException u) {
							narrow = pungWide.getBytes ("UTF-8");
						}
						System.arraycopy (narrow, 0, qq, offset, narrow.length);
						offset += narrow.length;
					}
					catch (Exception ex) {
					}
				}
				x = z;
			}
			else {
				qq[offset++] = q[x];
			}
		}
		byte[] tt = new byte[offset];
		System.arraycopy (qq, 0, tt, 0, offset);
		qq = tt;
		return qq;
    }
    
    /**
     * parseExpiry
     * This routine takes care of many text
     * representations of various categories of HTTP Expire values.
     * 
     * This routine returns String representations of these time values
     * normalized to GMT.
     * 
     * @param the HTTP expiry in one of the formats given in the standard
     * ('never', '+mm', 'yyyy-mm-ddThh:mm:ssZ')
     * @return 0 if any error occurred, otherwise valid expiry
     */
	private String parseExpiry (String v) {
		if ("never".equals (v)) {
			return (new Long (Long.MAX_VALUE)).toString();
		}
		if ("always".equals (v)) {
			return (new Long (0)).toString();
		}
		// "+n" means n minutes from now, e.g. "+5" gives the current millis plus 300000; a
		// non-numeric suffix falls through to date parsing and then returns 0.
		if ((v.charAt (0) == '+') && (v.length() > 1)) {
			String vv = v.substring (1);
			long currentTime = System.currentTimeMillis();
			try {
				//minutes for parsing after plus
				return Long.toString (currentTime + 60000*Long.parseLong (vv));
			}
			catch (NumberFormatException ex) {
				//do nothing to continue after this
			}
		}
		
		int len = v.length();
		// Only "yyyy-mm-ddThh:mm:ssZ" (20 chars) or the same with a "+hh:mm" offset (25 chars) are
		// accepted; other lengths give 0.
		if ((len != 20) && (len != 25)) {
			return (new Long (0)).toString();
		}
		// These fixed sentinel dates map to "always" and "never" before field parsing.
		if (v.startsWith ("0000-00-00T00:00:00Z")) {
			return (new Long (0)).toString();
		}
		else if (v.startsWith ("9999-99-99T99:99:99Z")) {
			return (new Long (Long.MAX_VALUE)).toString();
		}
		
		//now chop out the single pieces
		String yearS, monS, dayS, hourS, minS, secS;
		String offsetHourS, offsetMinS;
		char offsetSing = '+';

		yearS = v.substring (0, 4);
		monS = v.substring (5, 7);
		dayS = v.substring (8, 10);
		hourS = v.substring (11, 13);
		minS = v.substring (14, 16);
		secS = v.substring (17, 19);
		offsetHourS = null;
		offsetMinS = null;
		if (len == 25) {
			//HTTP requires GMT but XML Schema defines that +08:00, for instance also exists
			offsetHourS = v.substring (20, 22);
			offsetMinS = v.substring (23);
			// Character 19 holds the offset sign in the 25-char form, where it replaces the 'Z'.
			offsetSing = v.charAt (19);
		}
		try {
			Integer yearI = new Integer (Integer.parseInt (yearS));
			Integer monI = new Integer (Integer.parseInt (monS));
			Integer dayI = new Integer (Integer.parseInt (dayS));
			Integer hourI = new Integer (Integer.parseInt (hourS));
			Integer minI = new Integer (Integer.parseInt (minS));
			Integer secI = new Integer (Integer.parseInt (secS));

			Calendar g = Calendar.getInstance (TimeZone.getTimeZone ("GMT"));
			//Object pattern (non-i18n) for compliant YYYY-MM-DDTHH:MM:SSZ, here with offset
			g.set (Calendar.YEAR, yearI.intValue());
			//0-based
			g.set (Calendar.MONTH, monI.intValue()-1);
			g.set (Calendar.DAY_OF_MONTH, dayI.intValue());
			g.set (Calendar.HOUR_OF_DAY, hourI.intValue());
			g.set (Calendar.MINUTE, minI.intValue());
			g.set (Calendar.SECOND, secI.intValue());
			g.set (Calendar.MILLISECOND, 0);

			//extend with offset, if exists - normalize to GMT
			long offset = 0;
			if ((offsetHourS != null) && (offsetMinS != null)) {
				Integer offsetHourI = new Integer (Integer.parseInt (offsetHourS));
				Integer offsetMinI = new Integer (Integer.parseInt (offsetMinS));
				//convert to millis
				offset = 1000*offsetHourI.intValue()*60*60;
				offset += 1000*offsetMinI.intValue()*60;

				if (offsetSing == '-') {
					//e.g. -07:00
					offset = -offset;
				}
			}
			// A positive offset means local time ahead of GMT, so subtracting it gives GMT; e.g.
			// 10:00+02:00 becomes 08:00 GMT.
			return Long.toString (g.getTime().getTime()-offset);
		}
		catch (NumberFormatException ex) {
		}
		return (new Long (0)).toString();
	}
	
	public void setShowProgress (boolean yeahCodeMessage) {
		showProgress = yeahCodeMessage;
	}
    
}
