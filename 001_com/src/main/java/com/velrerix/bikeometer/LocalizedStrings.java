package com.velrerix.bikeometer;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Carga las cadenas de texto del lenguaje
*/
public class LocalizedStrings {
	
	public static String locale;
	//Cantidad de cadenas a cargar
	private static int stringCount = 314;
	
	//las cadenas se guardan aquí
	public static String[] strings = new String[stringCount];
		
	/**
	 * Constructor de la clase
	 */
	public LocalizedStrings(){
		// The locale is read once per construction and kept in a static field, so every instance
		// shares the last value read.
		locale = System.getProperty("microedition.locale");
		// Without a "microedition.locale" property the English file is requested.
		if(locale == null) locale = "en";
		
		// Strings are loaded eagerly, so getString is only meaningful after at least one instance
		// has been built.
		loadStrings();
	}
	
	/**
	 * Carga las cadenas desde un archivo de lenguaje
	 * Los archivos de lenguaje se encuentran en la carpeta /lang/
	 * con extensión .lng (e.g. en.lng); si no existe el del locale se usa en.lng
	 * Y deben tener el formato utf del Stream Data
	 * Este formato es el usado por DataOutputStream
	 *
	 * @return int Si la carga es exitosa devuelve el número de cadenas cargadas, de lo contrario devuelve el numero cambiado de signo
	 */
	public int loadStrings(){
		DataInputStream dis = null;
		InputStream is = null;
		int i = 0;
        StringBuffer buff = new StringBuffer();
		
		try{
			buff.append("/lang/").append(locale).append(".lng");
			is = getClass().getResourceAsStream(buff.toString());
			// A missing locale file falls back to en.lng; if that is missing too, reading from the
			// stream fails and the catch below reports the failure.
			if(is == null) is = getClass().getResourceAsStream("/lang/en.lng");
			
			dis = new DataInputStream(is);
			
			// Exactly stringCount entries are read in order; a file with fewer entries stops at
			// the first missing one, and the entries before it stay loaded.
			for( ;i<stringCount; i++) strings[i] = dis.readUTF();
			
			return i;
		}catch(Exception e){
			// The count of strings read before the failure is returned negated, so a failure on
			// the first string returns 0.
			return (i*-1);
		}finally{
            if(dis!=null) try{dis.close();}catch(Exception e){}
        }
	}

	/**
	 * Devuelve una cadena, consulta el global strings[]
	 *
	 * @param index el valor del índice de la cadena a consultar
	 * @returns String la cadena solicitada
	 */
	public static String getString(int index){
		// Index must be in 0..stringCount-1, otherwise the array access throws.
		return strings[index];
	}
		
}
