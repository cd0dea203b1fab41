/*
 * Stand-in for the Siemens phone API com.siemens.mp.lcdui.XListStateListener: told when the
 * focused (highlighted) row of an XList changes.
 */
package com.siemens.mp.lcdui;

public interface XListStateListener {

    void highlightStateChanged(XList list, int highlightedIndex);
}
