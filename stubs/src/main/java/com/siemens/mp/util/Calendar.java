/*
 * Stand-in for the Siemens phone API com.siemens.mp.util.Calendar: getInstance() gives a calendar
 * set to the current time in the phone's time zone, which here is java.util.Calendar's.
 */
package com.siemens.mp.util;

public class Calendar {

    public static java.util.Calendar getInstance() {
        return java.util.Calendar.getInstance();
    }
}
