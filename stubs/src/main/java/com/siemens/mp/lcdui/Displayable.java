/*
 * Stand-in for the Siemens phone API com.siemens.mp.lcdui.Displayable: static helpers that put an
 * icon or a right-aligned text into the headline (title bar) of a screen. MicroEmulator's title
 * bar shows only the title, so both calls are accepted and have no visible effect.
 */
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Image;

public class Displayable {

    public static void setHeadlineIcon(javax.microedition.lcdui.Displayable screen, Image icon) {
    }

    public static void setHeadlineRightText(javax.microedition.lcdui.Displayable screen, String text) {
    }
}
