/*
 * Sets up a seven-field record layout: three pairs of two-element short and byte arrays, then a
 * StringBuffer in slot 6.
 */
package com.velrerix.bikeometer;

import com.velrerix.dbms.RecordFormat;

class StateSlots extends RecordFormat {

    public StateSlots() {
        super();
        this.fieldCount = 7;
        this.fields = new Object[this.fieldCount];
        this.fields[0] = new short[2];
        this.fields[1] = new byte[2];
        this.fields[2] = new short[2];
        this.fields[3] = new byte[2];
        this.fields[4] = new short[2];
        this.fields[5] = new byte[2];
        this.fields[6] = new StringBuffer();
    }
}
