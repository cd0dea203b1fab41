/*
 * Models a markup menu item whose name and command title may hold Settings variables, expanded on
 * each read rather than once when stored. Setting the name or command records whether it contains
 * a variable, so getName and getCommand only expand when needed. Handlers are Property objects
 * keyed by name and linked back to the item. The action flag is taken from ActionRunner for the
 * most recently added handler. Optional string params are kept in a lazily created table.
 */
package com.siemens.ct.max.model;

import com.siemens.ct.max.action.ActionRunner;
import com.siemens.ct.max.controller.Settings;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A menu item as defined in the markup.
 * Comprises a name, command, tag (identifier) and numeric priority.
 */
public class MenuItem {
  private Page page;
  private byte type;
  private String name;
  /**
   * True when the raw name contains a Settings variable; setName keeps it in step with name.
   */
  private boolean nameEncoded;
  private Command command;
  /**
   * Tracks only the command title; the command target is never expanded.
   */
  private boolean commandEncoded;
  private int priority;
  private Hashtable handlers;
  
  // --- ui ---
  private String tag;
  private String hint;
  
  private boolean hasAction;
    
  private Hashtable params;
    
  public MenuItem(byte type, String title, Command command) {
    this(type, title, command, null, null);
  }

  public MenuItem(byte type, String title, String tag, String hint) {
    this(type, title, null, tag, hint);
  }

  public MenuItem(byte type, String title, Command command, String tag, String hint) {
    this.type = type;
    setName(title);
    setCommand(command);
    // Every constructor path starts the priority at 1 until setPriority changes it.
    this.priority = 1;
    this.tag = tag;
    this.hint = hint;
  }
  
  public Page getPage() {
    return page;
  }
  
  public void setPage(Page page) {
    this.page = page;
  }

  public void setType(byte type) {
    this.type = type;
  }

  public byte getType() {
    return type;
  }
  
  public void setName(String name) {
    this.name = name;
    // Computed once here, so getName skips expansion when there is nothing to expand.
    this.nameEncoded = Settings.hasVariable(name);
  }

  public String getName() {
    // Expansion runs on every call, so the result follows the current Settings values.
    String s = nameEncoded?
      Settings.expandVariables(name): name;
    return s;
  }
  
  public void setCommand(Command command) {
    this.command = command;
    if (command != null) {
      this.commandEncoded = Settings.hasVariable(command.getTitle());
    } else {
      this.commandEncoded = false;
    }
  }

  public Command getCommand() {
    // A new Command holding the expanded title is returned and the stored one is left as is;
    // without variables the stored instance itself is returned.
    if (commandEncoded) {
      Command c = new Command(
          Settings.expandVariables(command.getTitle()),
          command.getTarget());
      return c;
    }
    return command;
  }

  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public void addHandler(Property handler) {
    if (handlers == null) {
      handlers = new Hashtable();
    }
    // Links the handler back to this item, so Property.getPage can reach the page through it.
    handler.setItem(this);
    String name = handler.getName();
    // A second handler with the same name replaces the first in the table.
    handlers.put(name, handler);
    
    // Overwrites the flag for every added handler, so isAction reflects only the last one added.
    this.hasAction = ActionRunner.needsBackground(name);
  }
  
  public Hashtable getHandlers() {
    return handlers;
  }
  
  public void clearHandlers() {
    // Drops the whole table; the next addHandler creates a new one, and isAction keeps its last
    // value.
    handlers = null;
  }
  
  public String getTag() {
    return this.tag;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }
  
  public String getHint() {
    return this.hint;
  }
  
  public void setHint(String hint) {
    this.hint = hint;
  }
  
  public String getParam(String key) {
    if (params != null) {
      return (String) params.get(key);
    }
    return null;
  }
  
  public Enumeration getParamKeys() {
    if (params != null) {
      // Returns null rather than an empty enumeration when no param was ever stored.
      return params.keys();
    }
    return null;
  }
  
  public Object putParam(String key, String value) {
    // Null keys or values are ignored because Hashtable rejects nulls; the return value is then
    // null, as for a new key.
    if (key == null || value == null) {
      return null;
    }
    if (params == null) {
      params = new Hashtable();
    }
    return params.put(key, value);
  }
  
  public boolean isAction() {
    return this.hasAction;
  }
  
}
