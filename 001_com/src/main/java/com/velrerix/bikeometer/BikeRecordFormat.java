package com.velrerix.bikeometer;

/**
 * Define el formato de un registro en particular para la base de datos de Bikes
 */
class BikeRecordFormat extends com.velrerix.dbms.RecordFormat {
	/**
	 * Constructor de la clase
	 */
	public BikeRecordFormat(){
		// Record layout written by RecordDatabase: each short[2] takes 4 bytes and each byte[2]
		// takes 2, so the fixed part is 3*(4+2) = 18 bytes, followed by a 2-byte length and the
		// text.
		fieldCount = 7;
		
		fields = new Object[fieldCount];
		//Agrega un objeto por cada campo
		fields[0] = new short[2];
		// byte[2] fields are stored and read as raw bytes, with no length prefix.
		fields[1] = new byte[2];
		fields[2] = new short[2];
		fields[3] = new byte[2];
		fields[4] = new short[2];
		fields[5] = new byte[2];
		// The text field must be a StringBuffer, because RecordDatabase casts text fields to
		// StringBuffer and clears it before each read.
		fields[6] = new StringBuffer();
	}
}
