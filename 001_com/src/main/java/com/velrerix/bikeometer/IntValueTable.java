/*
 * Record layout with a single field holding one int.
 */
package com.velrerix.bikeometer;

import com.velrerix.dbms.RecordFormat;

class IntValueTable extends RecordFormat {
	IntValueTable() {
		fieldCount = 1;		
		fields = new Object[fieldCount];
		fields[0] = new int[1];
	}
	
}
