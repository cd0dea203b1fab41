/*
 * Describes one screen of content: its id, a URL that may contain Settings variables, layout
 * numbers, media, child menu items, attributes and parameters. The CachedContent controller
 * supplies the base URL used by createCommand and isRemote. Child items and attributes are linked
 * back to the page when added, so they can reach its controller. Media can be given as strings,
 * which become a TextItem or a PageGroup of TextItems. Collections are created on first insert, so
 * the getters for children, attributes and parameters return null until then.
 */
package com.siemens.ct.max.model;

import com.siemens.ct.max.controller.CachedContent;
import com.siemens.ct.max.controller.ScreenNavigator;
import com.siemens.ct.max.controller.Settings;
import com.siemens.ct.max.ui.media.MediaGroup;
import com.siemens.ct.max.ui.media.MediaItem;
import com.siemens.ct.max.ui.media.PageGroup;
import com.siemens.ct.max.ui.media.TextItem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a screen of content that belongs to a URL.
 */
public class Page {
  // --- definition ---
  private String id;

  private String url;

  /**
   * Set by setUrl and read by getDisplayUrl to decide whether to expand variables.
   */
  private boolean urlEncoded;

  private int position;

  private int width;

  private boolean visible;

  private boolean enabled;

  // --- state ---
  private MediaItem media;

  private Hashtable attributes;

  private Hashtable parameters;

  private Vector children;

  private MenuItem homeItem, backItem;

  private MenuItem defaultHome;

  private CachedContent controller;

  private boolean loaded;

  public Page(String id, String url, CachedContent controller) {
    this.id = id;
    setUrl(url);
    this.controller = controller;
    position = 0;
    // Pages start at position 0 with a width of 320 until the setters change them.
    width = 320;
  }

  public Page(String id, CachedContent controller) {
    this(id, null, controller);
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return this.id;
  }

  public void setUrl(String url) {
    this.url = url;
    this.urlEncoded = Settings.hasVariable(this.url);
  }

  public String getDisplayUrl() {
    String link;
    if (urlEncoded) {
      link = Settings.expandVariables(this.url);
    } else {
      link = this.url;
    }
    return link;
  }

  public void setController(CachedContent controller) {
    this.controller = controller;
  }

  public CachedContent getController() {
    return this.controller;
  }

  public Command createCommand() {
    // The title is "#" plus the id, and the target is the controller's URL; for example, id "news"
    // gives the title "#news".
    return new Command("#" + (this.id), controller.getUrl());
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  /**
   * Convenience method for groups.
   * 
   * @param newContent
   */
  public void setMedia(String[] newContent) {
    // One string becomes a plain TextItem; two or more become a PageGroup. An empty array yields
    // an empty group, and null clears the media.
    if (newContent != null) {
      if (newContent.length == 1) {
        setMedia(new TextItem(newContent[0]));
      } else {
        MediaGroup group = new PageGroup();
        // The group is set as media before it is filled; the same object is filled afterwards, so
        // it ends with all the items.
        setMedia(group);
        for (int i = 0; i < newContent.length; i++) {
          group.add(new TextItem(newContent[i]));
        }
      }
    } else {
      // The cast selects the MediaItem overload, because a bare null would be ambiguous between
      // the three setMedia methods.
      setMedia((MediaItem) null);
    }
  }

  public void setMedia(String newContent) {
    if (newContent != null) {
      setMedia(new TextItem(newContent));
    } else {
      setMedia((MediaItem) null);
    }
  }

  public void addChild(MenuItem child) {
    if (children == null) {
      children = new Vector();
    }
    // Each child gets a reference back to this page before it is stored.
    child.setPage(this);
    children.addElement(child);
  }

  public void clearChildren() {
    if (children != null) {
      children.removeAllElements();
    }
  }

  public int getChildCount() {
    return (children == null)? 0 : children.size();
  }

  public Vector getChildren() {
    return children;
  }

  public MenuItem getChild(int x) {
    MenuItem child;
    // Any index outside 0 to size-1, or a page without children, yields null instead of an
    // exception.
    if (x >= 0 && children != null && x < children.size()) {
      child = (MenuItem) children.elementAt(x);
    } else {
      child = null;
    }
    return child;
  }

  /**
   * Matches the tag against each child's expanded getName(), not its tag field, and returns the
   * first match in insertion order.
   */
  public MenuItem findChild(String tag) {
    MenuItem child = null;
    if (tag == null || children == null) {
      return null;
    }
    for (int i = 0; i < children.size(); i++) {
      MenuItem mi = (MenuItem) children.elementAt(i);
      String name = mi.getName();
      if (tag.equals(name)) {
        child = mi;
        break;
      }
    }
    return child;
  }

  public MenuItem home() {
    if (homeItem != null) {
      return homeItem;
    } else {
      // When no home item is set, a type 3 item pointing at the navigator's "home" anchor on the
      // base URL is built once and reused.
      if (this.defaultHome == null) {
        this.defaultHome = new MenuItem((byte) 3, null, new Command(
            ScreenNavigator.anchorUrl("home"), ScreenNavigator.getBaseUrl()));
      }
      return this.defaultHome;
    }
  }

  public void setHomeItem(MenuItem item) {
    this.homeItem = item;
  }

  public MenuItem getBackItem() {
    return backItem;
  }

  public void setBackItem(MenuItem item) {
    this.backItem = item;
  }

  public void addAttribute(Property attr) {
    if (attributes == null) {
      attributes = new Hashtable();
    }
    attr.setPage(this);
    // Attributes are keyed by name, so a later attribute with the same name replaces the earlier
    // one.
    attributes.put(attr.getName(), attr);
  }

  public Hashtable getAttributes() {
    return attributes;
  }

  public boolean hasBackItem() {
    return backItem != null;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isRemote() {
    // Returns false only when the controller URL equals that exact fixed string; any other URL
    // counts as remote.
    return controller.getUrl().equals("http://max") ? false : true;
  }

  public MediaItem getMedia() {
    return media;
  }

  public void setMedia(MediaItem item) {
    this.media = item;
  }

  public Object putParameter(String key, String val) {
    // Null keys or values are skipped, since Hashtable rejects nulls; otherwise the previous value
    // for the key is returned.
    if (key == null || val == null) {
      return null;
    }
    if (parameters == null) {
      parameters = new Hashtable();
    }
    return parameters.put(key, val);
  }

  /**
   * Copies the page's supported parameters to the settings container.
   */
  public void applyParameters() {
    // Does nothing before any parameter is stored or when the page has no controller.
    if (parameters == null || controller == null) {
      return;
    }
    Enumeration it = parameters.keys();
    while (it.hasMoreElements()) {
      String name = (String) it.nextElement();
      String value = (String) parameters.get(name);
      // Keys that Settings does not support stay only in this page's table.
      if (Settings.supportsKey(name)) {
        Settings.setValue(name, value, false);
      }
    }
  }

  public boolean isVisible() {
    return this.visible;
  }

  public void setVisible(boolean enabled) {
    this.visible = enabled;
  }

  public boolean isLoaded() {
    return this.loaded;
  }

  public void setLoaded(boolean loaded) {
    this.loaded = loaded;
  }

}
