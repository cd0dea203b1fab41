/*
 * Stand-in for the Siemens phone API com.siemens.mp.lcdui.XListConfig: display flags for an XList.
 * The emulator draws an XList as a plain List, so the flags are only kept.
 */
package com.siemens.mp.lcdui;

public class XListConfig {

    private int flags;

    public XListConfig() {
    }

    public void setFlag(int flag, boolean on) {
        if (on) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }
}
