/*
 * Backs the cookie store with a Hashtable, so null keys or values make put throw.
 */
package com.siemens.ct.max.io;

import java.util.Enumeration;
import java.util.Hashtable;

public class HashCookieStore implements CookieStore {
    private Hashtable store;

    public HashCookieStore() {
        store = new Hashtable();
    }

    public void put(String key, Object val) {
        store.put(key, val);
    }

    public String get(String key) {
        // Throws ClassCastException if put stored a non-String value under this key.
        return (String) store.get(key);
    }

    public Enumeration keys() {
        return store.keys();
    }
    
    /**
     * Package-private, so only this package can empty the store.
     */
    void clear() {
    	store.clear();
    }

}
