/*
 * Checked exception that can carry a byte code; the code stays -1 unless the byte constructor sets
 * it.
 */
package com.velrerix.bikeometer;

 class TourException extends Exception {
 
  
  byte code = -1;
  
  public TourException() {    
    super();    
  }
  
  
  public TourException(byte code) {
    super();
    this.code = code;
  }
  
  public TourException(String message) {
    super(message);
  }
  
  public byte getCode() {
    return this.code;
  }
}
