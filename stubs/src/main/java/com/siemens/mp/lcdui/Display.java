/*
 * Stand-in for the Siemens phone API com.siemens.mp.lcdui.Display: getColor(int) gives a colour of
 * the phone's current theme as 0xRRGGBB. The emulated phone has one plain theme: the indices
 * follow MIDP's Display.COLOR_* numbering (0 background, 1 foreground, 2 highlighted background,
 * 3 highlighted foreground, 4 border, 5 highlighted border), chosen so that text in colour 1 or 3
 * stays readable on colour 0 or 2. Other indices give black.
 */
package com.siemens.mp.lcdui;

public class Display {

    private static final int[] THEME = {
        0xFFFFFF, 0x000000, 0xDDE6F0, 0x000000, 0x808080, 0x3060A0
    };

    public static int getColor(int index) {
        if (index < 0 || index >= THEME.length) {
            return 0x000000;
        }
        return THEME[index];
    }
}
