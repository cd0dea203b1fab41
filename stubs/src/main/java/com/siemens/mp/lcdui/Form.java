/*
 * Stand-in for the Siemens phone API com.siemens.mp.lcdui.Form: a MIDP Form that can also hold
 * static items (items that take no focus). The emulator's Form has no such notion, so a static
 * item is appended like any other.
 */
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Item;

public class Form extends javax.microedition.lcdui.Form {

    public Form(String title) {
        super(title);
    }

    public int appendStaticItem(Item item) {
        return append(item);
    }
}
