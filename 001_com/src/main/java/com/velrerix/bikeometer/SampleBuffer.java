/*
 * Record layout whose only field is an array of 1024 shorts.
 */
package com.velrerix.bikeometer;

import com.velrerix.dbms.RecordFormat;

class SampleBuffer extends RecordFormat {

	public SampleBuffer() {
		super();
		fieldCount = 1;
		int f=0;
		fields = new Object[fieldCount];
		fields[f++] = new short[1024];
	}
}
