/*
 * Holds a menu command's title and target, which are fixed once constructed; toString prints them
 * as title, " : ", target.
 */
package com.siemens.ct.max.model;

/**
 * A command, used for menu items.
 */
public class Command {
  private String title;

  private String target;

  public Command(String title, String target) {
    this.title = title;
    this.target = target;
  }

  public String getTarget() {
    return this.target;
  }

  public String getTitle() {
    return this.title;
  }

  public String toString() {
    return title + " : " + getTarget();
  }
}
