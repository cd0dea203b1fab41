/*
 * Stand-in for the Siemens phone API com.siemens.mp.lcdui.Command: a MIDP command that can carry
 * an icon. The icon is handed to MicroEmulator's Command.setImage when one is given.
 */
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Image;

public class Command extends javax.microedition.lcdui.Command {

    public Command(String label, int commandType, int priority) {
        super(label, commandType, priority);
    }

    public Command(String label, int commandType, int priority, Image icon) {
        super(label, commandType, priority);
        if (icon != null) {
            setImage(icon);
        }
    }
}
