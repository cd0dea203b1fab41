/*
 * Stand-in for the Siemens phone API com.siemens.mp.resource.Resource: getCenterKeyIcon(int) gives
 * the phone's built-in icon for the centre (select) key, which the project hands to its commands.
 * The emulated phone has no such icons: the result is null, and a command then shows its label.
 */
package com.siemens.mp.resource;

import javax.microedition.lcdui.Image;

public class Resource {

    public static Image getCenterKeyIcon(int kind) {
        return null;
    }
}
