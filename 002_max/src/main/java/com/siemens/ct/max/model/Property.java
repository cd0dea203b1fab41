package com.siemens.ct.max.model;

import com.siemens.ct.max.MaxException;
import com.siemens.ct.max.controller.Settings;
import com.siemens.ct.max.controller.UriReference;

import java.util.Hashtable;

/**
 * A property as defined in the markup.
 * Has a name/value pair and might contain 0..n texts/values.
 */
public class Property {
  private Page page;
  private MenuItem item;
  private String name;
  private String value;
  private Hashtable texts;
  private Hashtable values;
  /** Extra values */
  private Hashtable extras;

  private UriReference loader;

  public Property(String name, String value) {
    this.name = name;
    this.value = value;
  }
  
  /**
   * A property attached to a menu item reaches its page through that item; returns null when
   * neither link is set.
   */
  public Page getPage() {
    if (page != null) {
      return page;
    } else if (item != null) {
      return item.getPage();
    }
    return null;
  }
  
  public void setPage(Page page) {
    this.page = page;
  }
  
  public void setItem(MenuItem item) {
    this.item = item;
  }
  
  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name= name;
  }
  
  public String getValue() {
    return this.value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public void putText(String name, String value) {
    if (texts == null) {
      texts = new Hashtable();
    }
    texts.put(name, value);
  }
  
  public void putValue(String name, String value) {
    putValueWithExtra(name, value, null);
  }
  
  /**
   * The extras table is created even when no extra is given; an existing extra for the name is
   * kept when extra is null.
   */
  public void putValueWithExtra(String name, String value, String extra) {
    if (values == null) {
      values = new Hashtable();
    }
    if (extras == null) {
      extras = new Hashtable();
    }
    values.put(name, value);
    if (extra != null) {
      extras.put(name, extra);
    }
  }
  
  /**
   * Looks up a stored text and expands its variables.
   * The texts "uri" and "src" are resolved against the page's URL.
   * 
   * @param name
   * @return the text, or null if it is missing or cannot be resolved
   */
  public String resolveText(String name) {
    if (name == null) {
      return null;
    }
    if (texts == null
        || !texts.containsKey(name)) {
      return null;
    }
    String text = Settings.expandVariables((String) texts.get(name));
    // Only "uri" and "src" are resolved against the page URL; other texts are returned only
    // expanded.
    if (!"uri".equals(name) && !"src".equals(name)) {
      return text;
    }
    try {
      // Needs a page and a controller; without them this throws instead of returning null.
      loader = new UriReference(getPage().getController().getUrl());
      return loader.resolve(text);
    } catch (MaxException me) {
      return null;
    }
  }

  /**
   * Looks up a stored value, expands its variables and resolves
   * it against the page's URL.
   * 
   * @param name
   * @return the value, or null if it is missing or cannot be resolved
   */
  public String resolveValue(String name) {
    // Unlike resolveText, every value is resolved against the page URL.
    if (values != null
        && values.containsKey(name)) {
      String text = Settings.expandVariables((String) values.get(name));
      try {
        loader = new UriReference(getPage().getController().getUrl());
        return loader.resolve(text);
      } catch (MaxException me) {
        return null;
      }
    }
    return null;
  }
  
  /**
   * Returns an extra value with its variables expanded.
   * @param name
   * @return the extra value, or null
   */
  public String getExtra(String name) {
    if (extras == null
        || !extras.containsKey(name)) {
      return null;
    }
    return Settings.expandVariables((String) extras.get(name));
  }

}
