package com.siemens.ct.max.controller;

import com.siemens.ct.max.io.ResponseData;
import com.siemens.ct.max.model.Page;
import com.siemens.ct.max.xml.DocumentState;

import java.util.Hashtable;

/**
 * Cached response with an absolute expiry time in milliseconds, attributes, parsed page models and
 * document state.
 */
public class CachedContent extends ResponseData {

	/**
	 * Zero means no expiry was set; callers treat this as never expiring even though isExpired is
	 * then true.
	 */
	private long expiry = 0;

	private boolean stale;

	private Hashtable attributes;

	private Hashtable models;

	private com.siemens.ct.max.xml.DocumentState document;

	/**
	 * @return expiry
	 */
	public long getExpiry() {
		return expiry;
	}

	/**
	 * @param expiry expiry to set
	 */
	public void setExpiry(long expiry) {
		this.expiry = expiry;
	}

	public long remainingTime() {
		long now = System.currentTimeMillis();
		return expiry - now;
	}

	public boolean isExpired() {
		return remainingTime() < 0;
	}

	/**
	 * @return stale
	 */
	public boolean isStale() {
		return stale;
	}

	/**
	 * @param stale stale to set
	 */
	public void setStale(boolean stale) {
		this.stale = stale;
	}

	/**
	 * Check if an HTTP header attribute or other attribute exists for
	 * this content element.
	 * @param key
	 * @return true if this attribute exists
	 */
	public boolean hasAttribute(String key) {
		if (attributes != null) {
			return attributes.containsKey(key);
		}
		return false;
	}

	/**
	 * Get an HTTP attribute of this content element.
	 * @param key
	 * @return value for the attribute or null if not found
	 * @see #setAttribute
	 */
	public String getAttribute(String key) {
		if (attributes != null) {
			String value = (String) attributes.get(key);
			if (value == null) {
				return null;
			}
			// Stored attributes have the form value|first|second, and this returns only the part
			// before the first bar.
			int pos1 = value.indexOf("|");
			if (pos1 > -1) {
				return value.substring(0, pos1);
			}
			return value;
		}
		return null;
	}

	/**
	 * Get a part of an HTTP attribute of this content element.
	 * @param key attribute name
	 * @param first flag to determine if first or second value of the
	 * attribute value
	 * @return value for the attribute or null if not found
	 * @see #setAttribute
	 */
	public String getSection(String key, String first) {
		if (attributes != null) {
			boolean isFirst = true;
			if ("true".equals(first)) {
				isFirst = true;
			}
			else if ("false".equals(first)) {
				isFirst = false;
			}
			else {
				return null;
			}
			String value = (String) attributes.get(key);
			if (value == null) {
				return null;
			}
			int pos1 = value.indexOf("|");
			// If there is no bar, pos1 is -1 and the search starts at index 0.
			int pos2 = value.indexOf("|", pos1 + 1);
			if (pos1 > -1) {
				if (isFirst) {
					// An empty first section, as in "a||b", gives null.
					if (pos1 + 1 < pos2) {
						return value.substring(pos1 + 1, pos2);
					}
					return null;
				}
				// The second section must have at least two characters. For example, "a|b|c" gives
				// null, while "a|b|cd" gives "cd".
				if (pos2 + 2 < value.length()) {
					return value.substring(pos2 + 1);
				}
				return null;
			}
			return null;
		}
		return null;
	}

	/**
	 * Store a general attribute for this content element.
	 * @param key attribute name
	 * @param value attribute value
	 * @param first attribute first section value (e.g. for Content-Type)
	 * @param second attribute second section value (e.g. for Content-Type)
	 * @return old value for the attribute or null if not found
	 */
	public Object setAttribute(String key, String value, String first, String second) {
		if (key != null) {
			if (attributes == null) {
				attributes = new Hashtable();
			}
			// A missing section keeps its bar position, so "v|f|" and "v||s" can still be split by
			// getSection.
			if (first != null && second != null) {
				value = value + "|" + first + "|" + second;
			}
			else if (first != null) {
				value = value + "|" + first + "|";
			}
			else if (second != null) {
				value = value + "||" + second;
			}
			return attributes.put(key, value);
		}
		return null;
	}

	public Page getModel(String id) {
		if (models == null) {
			return null;
		}
		return (Page) models.get(id);
	}

	public void putModel(String id, Page page) {
		if (models == null) {
			models = new Hashtable();
		}
		models.put(id, page);
	}

	/**
	 * @return document
	 */
	public DocumentState getDocument() {
		return document;
	}

	/**
	 * @param document document to set
	 */
	public void setDocument(DocumentState document) {
		this.document = document;
	}
}
