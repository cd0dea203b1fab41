/*
 * Runs a background thread that turns the ride's running totals into one stored sample per fixed
 * time interval. The interval is field 29 of TripRecorder.rideRecord times 60, compared against
 * the ride time in readings[1]. When that time passes nextBoundary, the window's distance and
 * windowTime become a sample in BikeOMeter.sensorStore, split evenly when several intervals were
 * missed, and a new window starts. Each active pass also saves the recorder header, and every
 * fourth pass updates totals and runs the garbage collector. The thread starts paused and blocks
 * until wakeUp; a -2 result from a store call shows one alert, not repeated until the thread
 * pauses again.
 */
package com.velrerix.bikeometer;

import java.util.Random;

import javax.microedition.lcdui.Displayable;

public class RideDispatcher implements Runnable {

    public float distance = 0;

    public float windowMaxSpeed = 0;
    private byte[] gpsBuffer = null;
    Thread dispatcherThread;
    byte[] rawBuffer =  new byte[2000];
    public int sampleIndex = 0;

    float[] readings = new float[5];
    int pointIndex = 0;

    boolean running;
    boolean paused;
    boolean idle;
    BikeOMeter midlet;
    SerialLink sensorReader;

    public static byte EVENT_START = 10;
    public static byte EVENT_PAUSE = 11;
    public static byte EVENT_RESUME = 12;
    public static byte EVENT_STOP = 13;
    public static byte EVENT_LAP = 14;
    public static byte EVENT_ALERT = 15;
    public static byte EVENT_TICK = 16;



    public byte mode = 4;
    public static byte NONE = -1;

    public static boolean trackingEnabled = false;
    short tick = 0;
    float speedSum = 0;
    float lastSpeed = 0;
    long lastTime = 0;
    long elapsedTime = 0;
    long windowStart = 0;
    float avgSpeed = 0;
    long windowDistance = 0, windowTime = 0;
    float windowSpeed = 0, windowFactor = 0;
    long lastTick = 0;
    long nextBoundary;
    float accumulatedDistance = 0;
    float accumulatedTime = 0;//ms
    boolean alertRaised = false;

    boolean moved = false;


    /**
     * The thread starts with paused true, so run blocks at once until wakeUp.
     */
    public RideDispatcher(BikeOMeter midlet) {
        running = true;
        paused = true;
        BikeOMeter.sensorStore = new TripRecorder();
        sensorReader = new SerialLink();
        dispatcherThread = new Thread(this, " Dispatcher ");
        dispatcherThread.start();
        this.midlet = midlet;
    }



    /**
     * Zeroes readings and the current window but leaves accumulatedDistance, accumulatedTime and
     * nextBoundary unchanged.
     */
    public void resetTrackingState() {
        for(int i = 0; i < readings.length; i++)
        readings[i] = 0;
        windowMaxSpeed = 0;
        distance = 0;
        speedSum = 0;
        lastSpeed = 0;
        lastTime = 0;
        elapsedTime = 0;
        windowStart = 0;
        avgSpeed = 0;
        sampleIndex = 0;
        windowSpeed = 0;
        windowFactor = 0;
        windowDistance = 0;
        windowTime = 0;
    }

    public void run() {

        int cleanSensorCount = 0, updateScrollScreenCount = 0, active = 0;
        float savedDistance = 0, savedTime = 0;
        int autoRestartCount = 60, currentAutoRestart = 0, intervalTimer = 0, garbageCount = 0;
        new Random();

        while (running) {

            // Any exception inside a pass is swallowed and the loop continues with the next pass.
            try {
                if (paused)
                {
                    pauseUntilNotified();
                    alertRaised = false;
                    continue;
                }
                // Settings field 20 decides idle: zero means not idle, and any other value stops
                // samples from being written at a boundary.
                if (((byte[]) BikeOMeter.dataHolder.fields[20])[0] == 0) {
                    idle = false;

                } else {
                    idle = true;
                }

                /* set while the ride time is still below one averaging interval */
            if(((long)readings[1] < ((short[])TripRecorder.rideRecord.fields[29])[0]*60) ){
            moved = true;
            }

                if (BikeOMeter.sensorStore.started) {
                if((long)readings[1] >= nextBoundary){

                        // Skipping when windowTime is 0 keeps the speed divisions below from
                        // dividing by zero; the boundary still advances either way.
                        if (!idle && windowTime != 0) {

                               if(!alertRaised){
                                        /* number of whole intervals passed since the last boundary, plus one */
                                        float parts = ((long)readings[1] - nextBoundary) / ((((short[])TripRecorder.rideRecord.fields[29])[0]) * 60) + 1;

                                        /* spread the window over every missed interval */
                                        if (parts >= 2) {

                                            // Example: interval 60, nextBoundary 60 and
                                            // readings[1] 190 give (130 / 60 = 2 in long division)
                                            // + 1 = 3 parts; with distance 0.3 and windowTime
                                            // 90000, each part gets 0.1 and 30000, so gapSpeed =
                                            // 100 / 30 * 3.6 = 12.
                                            float pDist = 0;
                                            float pTime = 0;
                                            float gapDist = distance / parts;
                                            float gapTime = (float) windowTime / parts;
                                            float gapSpeed = gapDist * 1000 / (gapTime / 1000) * 3.6f;
                                            // Each part is stored as its own sample with gapSpeed
                                            // as both speed values, and its share is taken off
                                            // distance and windowTime, so a break leaves only the
                                            // unwritten remainder.
                                            while (parts >= 1) {

                                                accumulatedDistance += gapDist;
                                                accumulatedTime += gapTime;
                                                float avgSpeed = (accumulatedDistance * 1000) / accumulatedTime * 3.6f;

                                                int result = BikeOMeter.sensorStore.addSample(gapSpeed, readings[4], gapSpeed, (short) 0);

                                                if (result == -2) {
                                                    Displayable backScreen = BikeOMeter.display.getCurrent();
                                                    BikeOMeter.trackScreen.showAlertOn(LangStrings.getString(34), null, backScreen, 1000);
                                                    alertRaised = true;
                                                    break;
                                                }
                                                parts--;
                                                distance -= gapDist;
                                                windowTime -= gapTime;
                                            }
                                        } else {
                                            // With a single part, the whole window is one sample
                                            // with windowMaxSpeed as its peak, and the accumulated
                                            // totals are set back to readings[3] and readings[1].
                                            int result = BikeOMeter.sensorStore.addSample(distance * 1000 / ((float) windowTime / 1000) * 3.6f, readings[4], windowMaxSpeed, (short) 0);
                                            accumulatedDistance = readings[3];
                                            accumulatedTime = readings[1];
                                            if (result == -2) {
                                                Displayable backScreen = BikeOMeter.display.getCurrent();
                                                BikeOMeter.trackScreen.showAlertOn(LangStrings.getString(34), null, backScreen, 1000);
                                                alertRaised = true;
                                            }
                                        }
                                }
                         }

                        /* align the next boundary to the following interval and start a new window */
                        nextBoundary = (long) readings[1] - (long) readings[1] % (((short[]) TripRecorder.rideRecord.fields[29])[0] * 60)
                                + ((short[]) TripRecorder.rideRecord.fields[29])[0] * 60;
                        // Example: readings[1] 190 and interval 60 give 190 - 10 + 60 = 240 as the
                        // next boundary, after which the window fields are cleared.
                        windowMaxSpeed = 0;
                        distance = 0;
                        windowDistance = 0;
                        windowTime = 0;
                        windowSpeed = 0;
                        windowFactor = 0;
                        sampleIndex = 0;
                }
                }

                // The sleep paces the loop at about 1.5 seconds per active pass.
                Thread.sleep(1500L);

                if (!alertRaised && BikeOMeter.sensorStore.saveHeader() == -2) {
                    Displayable backScreen = BikeOMeter.display.getCurrent();
                    BikeOMeter.trackScreen.showAlertOn(LangStrings.getString(34), null, backScreen, 1000);
                    alertRaised = true;
                }

                // garbageCount counts only passes that reach this point, so this branch runs on
                // every fourth one; continue skips the increment after the reset.
                if (garbageCount >= 3 && !alertRaised) {
                    if (BikeOMeter.sensorStore.updateTotals() == -2) {
                        Displayable backScreen = BikeOMeter.display.getCurrent();
                        BikeOMeter.trackScreen.showAlertOn(LangStrings.getString(34), null, backScreen, 1000);
                        alertRaised = true;
                    }
                    System.gc();
                    garbageCount = 0;
                    continue;
                }
                garbageCount++;
               } catch (Exception ex) {
            }
        }

    }

    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    /**
     * Waiting in a loop means it returns only once paused is false; an interrupt is printed and
     * also ends the wait.
     */
    public synchronized void pauseUntilNotified() {
        try {
            alertRaised = false;
            while (paused) {
                wait();
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both steps run under the same lock as pauseUntilNotified, so the waiting thread cannot
     * resume until paused is already false.
     */
    public synchronized void wakeUp() {
        notifyAll();
        paused = false;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

}
