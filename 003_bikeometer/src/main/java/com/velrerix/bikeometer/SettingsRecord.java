/*
 * Defines a 35-field record layout in which every field is a one-element array or a StringBuffer,
 * with its type fixed by index: StringBuffers at 0 and 23 to 25, ints at 27 and 34, shorts at 3,
 * 9, 13, 16, 18, 20, 28, 29, 30 and 32, and bytes elsewhere.
 */
package com.velrerix.bikeometer;

/**
 * Record layout with 35 fields, each a one-element array or a StringBuffer.
 */
class SettingsRecord extends com.velrerix.dbms.RecordFormat {

    public SettingsRecord() {
        // fieldCount sizes the array and must equal the number of assignments, and any reader must
        // cast a field to the type placed at its index.
        fieldCount = 35;
        fields = new Object[fieldCount];
        fields[0] = new StringBuffer();
        fields[1] = new byte[1];
        fields[2] = new byte[1];
        fields[3] = new short[1];
        fields[4] = new byte[1];
        fields[5] = new byte[1];
        fields[6] = new byte[1];
        fields[7] = new byte[1];
        fields[8] = new byte[1];
        fields[9] = new short[1];
        fields[10] = new byte[1];
        fields[11] = new byte[1];
        fields[12] = new byte[1];
        fields[13] = new short[1];
        fields[14] = new byte[1];
        fields[15] = new byte[1];
        fields[16] = new short[1];
        fields[17] = new byte[1];
        fields[18] = new short[1];
        fields[19] = new byte[1];
        fields[20] = new short[1];
        fields[21] = new byte[1];
        fields[22] = new byte[1];
        fields[23] = new StringBuffer();
        fields[24] = new StringBuffer();
        fields[25] = new StringBuffer();

        fields[26] = new byte[1];
        fields[27] = new int[1];
        fields[28] = new short[1];
        fields[29] = new short[1];
        fields[30] = new short[1];
        fields[31] = new byte[1];
        fields[32] = new short[1];
        fields[33] = new byte[1];
        fields[34] = new int[1];
    }
}
