/*
 * Adapts a caller-supplied Hashtable to CookieStore writes: put stores a value under its key, or
 * removes the key when the value's string form is "delete".
 */
package com.siemens.ct.max.controller;

import com.siemens.ct.max.io.CookieStore;

import java.util.Enumeration;
import java.util.Hashtable;

class TableStore implements CookieStore {
	Hashtable table;

	TableStore(Hashtable table) {
		this.table = table;
	}

	// CookieStore

	public void put(String key, Object value) {
		if (value.toString().equals("delete")) {
			table.remove(key);
		}
		else {
			table.put(key, value);
		}
	}

	public String get(String key) {
		return null;
	}

	public Enumeration keys() {
		return null;
	}
}
