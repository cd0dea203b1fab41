package com.velrerix.bikeometer;

import com.velrerix.dbms.RecordFormat;

/**
 * Record holding a single int array field
 *
 */
class IntSlotStore extends RecordFormat{

	/**
	 * One int array of length 1, starting at 0.
	 */
	IntSlotStore()
	{
		fieldCount = 1;
		fields = new Object[fieldCount];
		fields[0] = new int[1];
	}
}
