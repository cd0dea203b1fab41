/*
 * Thread base class whose state byte is moved by synchronized methods. markReady takes INITIAL to
 * STARTED and wakes threads waiting in awaitWork. transition allows STARTED to READY, READY to
 * FAILED, RUNNING to CANCELLED, and READY or RUNNING to LOOPING. markRunning takes READY to
 * RUNNING.
 */
package com.velrerix.bikeometer;

 abstract class WorkerThread extends Thread {
 
  
  public static final byte STARTED = 0;
  public static final byte READY = 1;
  public static final byte RUNNING = 2;
  public static final byte CANCELLED = 3;
  public static final byte FAILED = 4;
  public static final byte LOOPING = 5;
  public static final byte INITIAL = 6;
 
  byte state = INITIAL;
  
 
 public synchronized boolean markReady() {
   if (state == INITIAL) {
     state = STARTED;
     notifyAll();
     return true;
   }
   return false;
 }
 
 
 public synchronized boolean markRunning() {
   if (state == READY) {
     state = RUNNING;
     return true;
   }
   return false;
 }
 
 
 /**
  * Hands out a final state once: FAILED, CANCELLED or LOOPING is returned and reset to INITIAL,
  * while any other state returns -1 and is left unchanged.
  */
 public synchronized byte takeState() {
   byte taken = -1;
   if (state == FAILED || state == CANCELLED || state == LOOPING) {
     taken = state;
     state = INITIAL;
   }
   return taken;
 }
 
 
 public synchronized boolean transition(byte transitionState) {
   
   if (transitionState == LOOPING && (state == READY || state == RUNNING)) {
     state = LOOPING;
     return true;
   }
   else if (transitionState == FAILED && state == READY) {
     state = FAILED;
     return true;
   }
   else if (transitionState == CANCELLED && state == RUNNING) {
     state = CANCELLED;
     return true;
   }
   else if (transitionState == READY && state == STARTED) {
     state = READY;
     return true;
   }
   return false;
 }
  
 
 public abstract void run();
 
 /**
  * Subclasses call this to wait until markReady's notifyAll; in any state other than INITIAL it
  * returns at once.
  */
 protected synchronized void awaitWork() throws Exception {
   if (state == INITIAL) {
     wait();
   }
 }
 
 public synchronized boolean isRunning() {
   if (this.state == RUNNING) {
     return true;
   }
   return false;
 }
 
}
