/*
 * Record layout of 35 fields. The four text fields, at indices 0, 23, 24 and 25, are
 * StringBuffers; the rest are one-element byte, short or int arrays, with the int fields at 27 and
 * 34.
 */
package com.velrerix.bikeometer;

import com.velrerix.dbms.RecordFormat;

class TripSchema extends RecordFormat {

	public TripSchema() {
		super();
		// fieldCount sizes the array, so it must match the number of fields[f++] assignments
		// below; adding an entry without raising it throws ArrayIndexOutOfBoundsException.
		fieldCount = 35;
		int f=0;
		fields = new Object[fieldCount];
		fields[f++] = new StringBuffer();
		fields[f++] = new byte[1];
		fields[f++] = new byte[1];
		fields[f++] = new short[1];
		fields[f++] = new byte[1];
		fields[f++] = new byte[1];
		fields[f++] = new byte[1];
		fields[f++] = new byte[1];
		fields[f++] = new byte[1];
		fields[f++] = new short[1];
		fields[f++] = new byte[1];
		fields[f++] = new byte[1];
		fields[f++] = new byte[1];
		fields[f++] = new short[1];
		fields[f++] = new byte[1];
		fields[f++] = new byte[1];
		fields[f++] = new short[1];
		fields[f++] = new byte[1];
		fields[f++] = new short[1];
		fields[f++] = new byte[1];
		fields[f++] = new short[1];
		fields[f++] = new byte[1];
		fields[f++] = new byte[1];
		fields[f++] = new StringBuffer();
		fields[f++] = new StringBuffer();
		fields[f++] = new StringBuffer();
		fields[f++] = new byte[1];
		fields[f++] = new int[1];
		fields[f++] = new short[1];
		fields[f++] = new short[1];
		fields[f++] = new short[1];
		fields[f++] = new byte[1];
		fields[f++] = new short[1];
		fields[f++] = new byte[1];
		fields[f++] = new int[1];
	}

}
