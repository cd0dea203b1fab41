/*
 * Holds the app settings as one database record of 27 fields, read from or written to the store
 * named settings. Both load and save lock BikeOMeter.rideData, open the store, act on record 1 and
 * then close the store again. They print errors but otherwise swallow them.
 */
package com.velrerix.bikeometer;

import com.velrerix.dbms.RecordFormat;

 class SettingsStore extends RecordFormat {

   
  public SettingsStore() {
    
    // 27 Fields: 0-26
    
    fieldCount = 27;
    
    // Scalar fields live in one-element byte, short or int arrays, and text fields live in
    // StringBuffers. Setting field 10 before field 9 does not change the layout, since each slot
    // is addressed by index.
    fields = new Object[fieldCount];
    
    fields[0] = new byte [1];
    fields[1] = new byte [1];
    fields[2] = new byte [1];
    fields[3] = new short [1];
    fields[4] = new short [1];
    
    fields[5] = new byte [1];
    fields[6] = new byte [1];
    fields[7] = new byte [1];
    
    fields[8] = new byte [1];  
    fields[10] = new byte [1];
    
    fields[9] = new StringBuffer();  
    fields[11] = new byte [1];  
    fields[12] = new byte [1];
    
    fields[13] = new short [1];  
    fields[14] = new StringBuffer();  
    fields[15] = new byte [1];  
    fields[16] = new StringBuffer();
    
    fields[17] = new StringBuffer();
    fields[18] = new byte [1];
    fields[19] = new int [1];
    
    fields[20] = new byte [1];
    fields[21] = new short [1];
    
    fields[22] = new byte [1];
    fields[23] = new byte [1];
    fields[24] = new byte [1];
    fields[25] = new byte [1];
    
    fields[26] = new short [1];
    
  }
  
  
  public void load(com.velrerix.dbms.RecordDatabase database) {
    
    synchronized(BikeOMeter.rideData) {
      
      try {
        
        database.open("settings");
        
        // On an empty store nothing is read, so the fields keep the values they were given when
        // allocated.
        if (database.numRecords() > 0) {
          database.readRecord(1, this);
        }
      } 
      catch (Exception error) {
        error.printStackTrace();
        
      } 
      finally {
        
        try {
          // The close runs even after a failed open or read, and any error from the close itself
          // is ignored.
          database.close();
        }
        catch (Exception error) {
        }
        
      }
    }
  }
  
  
  public void save(com.velrerix.dbms.RecordDatabase database) {
    
    synchronized(BikeOMeter.rideData) {
      
      try {
        
        database.open("settings");
        
        // Only record 1 is used: the first save adds it and later saves overwrite it.
        if (database.numRecords() > 0) {
          database.updateRecord(1, this);
        }
        else {
          database.addRecord(this);
        }
      } 
      catch (Exception error) {
        error.printStackTrace();
        
      } 
      finally {
        
        try {
          database.close();
        }
        catch (Exception error) {
        }
        
      }
    }
  }
  
}
