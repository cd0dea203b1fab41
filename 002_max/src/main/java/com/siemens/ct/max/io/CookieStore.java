/*
 * Declares keyed storage whose put accepts any object but get returns strings.
 */
package com.siemens.ct.max.io;

import java.util.Enumeration;

public interface CookieStore {
    public void put(String key, Object val);
    public String get(String key);
    public Enumeration keys();
}
