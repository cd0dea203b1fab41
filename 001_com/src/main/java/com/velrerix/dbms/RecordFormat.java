package com.velrerix.dbms;

/*
	Class to use with RecordDatabase 
 	Define the record format of you record database
 	
 	The fields are defined as an Object array, 
 	fieldCount storage the number of fields in the Record

*/
public abstract class RecordFormat {
	/**
	 * Each entry must be a StringBuffer, an int[], a byte[] or a short[]; any other type makes
	 * reads and writes throw "Data type not supported".
	 */
	public Object[] fields;
	
	/**
	 * Must not exceed fields.length; getRecord checks this before reading.
	 */
	protected int fieldCount;
}
