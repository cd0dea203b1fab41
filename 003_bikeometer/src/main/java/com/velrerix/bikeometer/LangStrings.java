package com.velrerix.bikeometer;

import java.io.DataInputStream;
import java.io.InputStream;

public class LangStrings {   
    // the language identifier (eg. "en")
    public static String locale;         
    // the collection of language strings
    public static String[] strings;
    /**
     * Array sizes per device type: the full set holds 255 strings and the reduced set 242, read in
     * file order.
     */
    private static int fullCount = 255;
    private static int reducedCount = 242;

    /** 
     * Loads the language file of the device locale, or the English one
     * if that file does not exist.
     * Not thread-safe.
     */
    public LangStrings(boolean selectedDevice) {
        // get the preferred language of the device
        locale = System.getProperty("microedition.locale");
        if (selectedDevice) {
            strings = new String[LangStrings.fullCount];
        } else {
            strings = new String[LangStrings.reducedCount];
        }
        if (locale == null) {
            locale = "en";
        }
        loadStrings();
    }   
    
    /** 
     * For initializing the strings, tries to load the required language
     * first, then the default - only if needed.
     * Returns the number of strings read if OK, or the negated number of
     * strings read before the error.
     * Not thread-safe.
     */
    public int loadStrings() {
       InputStream is = null;
       DataInputStream dis = null;
       // for building the language path
       StringBuffer langpath = null;
       int i = 0;
       try {
           langpath = new StringBuffer();
           langpath.append("/lang/").append(locale).
                   append(".lng");
           int size = strings.length;
           is = this.getClass().getResourceAsStream(langpath.toString());
           if (is == null) {
               is = this.getClass().getResourceAsStream("/lang/en.lng");
           }
           dis = new DataInputStream(is);           
           // load the language strings just read
           for (i = 0; i < size; i++) {
               // Each entry is a modified-UTF-8 string with a length prefix; the file must hold at
               // least as many entries as the array.
               strings[i] = dis.readUTF();
           }
           return i;
       } catch (Exception e) {
           // e.g. a failure on the 10th read returns -9, and the remaining entries stay null. A
           // failure on the very first read returns 0.
           int j = -1 * i;
           return j;
       } finally {
           if (dis != null) {
               try {
                   // close the file stream when exiting method
                   dis.close();
               } catch (Exception e) {
               }
           }
       }
    }       // loadStrings()
    
    public static String getString(int code) {
        // Assumes a constructor has run and that the code is below the array size, which is 242 or
        // 255.
        return strings[code];
    }
}   // LangStrings
