/*
 * Stand-in for the Siemens device API com.siemens.mp.game.Light (the display's backlight).
 * The emulator has no backlight: the state is kept so that it can be read back.
 */
package com.siemens.mp.game;

public class Light {

    private static boolean on;

    public static void setLightOn() {
        on = true;
    }

    public static void setLightOff() {
        on = false;
    }

    public static boolean isOn() {
        return on;
    }
}
