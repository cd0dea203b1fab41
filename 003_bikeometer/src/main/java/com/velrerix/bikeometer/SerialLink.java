/*
 * Runs a serial link to a sensor: connect opens COM0 at 19200 baud and sends "BS_READY", and run,
 * which loops until disconnect clears running, reconnects whenever connected is false. Each pass
 * collects incoming bytes, splits them into carriage-return-terminated lines and answers each line
 * with "JOK", "JERROR" or "BS_READY". "T_" and "S_" lines carry two hexadecimal fields that become
 * speed, distance and time values in the fields of BikeOMeter.dispatcher. The connected, paused,
 * ready and idle flags are plain fields that the loop, connect, ensureConnected and disconnect all
 * read and write.
 */
package com.velrerix.bikeometer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Implements Runnable so that run can execute on its own thread while other code calls
 * ensureConnected, disconnect or sets the flags.
 */
public class SerialLink 
        implements Runnable {    
    
    /** link state: 1 while opening, 2 when open, -1 after a failure */
    private int state;
    /** switch for notifying the thread to exit */
    private boolean running = true;
    /**
     * Set true only after both streams are open and the handshake line has been written. It is
     * cleared by disconnect and by the loop's error handlers, and run calls connect at the start
     * of any pass where it is false.
     */
    boolean connected = false;
    /**
     * Read by run: while it is true the loop parses nothing, throws away any bytes that arrive and
     * answers each batch with "JERROR".
     */
    boolean paused = false;
    /**
     * Combined with connected by ensureConnected. It is set by a successful connect or by received
     * data, and cleared after any failure.
     */
    boolean ready = false;
    /**
     * False while the loop is polling for sensor data, true while it sleeps because it is
     * disconnected or paused.
     */
    boolean idle = false;
    /**
     * Holds the text after "ID_" from the most recent identifier line.
     */
    private String deviceId = "";
    /** serial connection with the sensor */    
    private CommConnection connection;
    /**
     * Both streams are opened in connect and closed by disconnect and by every error path; closing
     * errors are swallowed.
     */
    private InputStream input;
    private OutputStream output;
    // communication thread
    Thread thread = null;
    /**
     * Starts at 0, so the overspeed test for the first sample computes 0 and can never trip. After
     * each accepted sample it is reloaded from dataHolder, so a sample's speed uses the value
     * loaded by the sample before it.
     */
    private float wheelScale = 0;
    
    public SerialLink() {
        idle = true;
        connected = false;
    }
    public void connect() {
        try {
            state = 1;
            // Flow control is turned off in the URL. If open or either stream call throws, the
            // catch below closes whatever exists; closing a still-null reference throws, and that
            // is caught and ignored.
            connection = (CommConnection) Connector.open(
                    "comm:COM0;baudrate=" + 19200 +
                    ";autorts=off;autocts=off");
            // get the streams
            input = ((InputConnection) connection).openInputStream();
            output = ((OutputConnection) connection).openOutputStream();
            // Same handshake line the loop resends to restart the sensor after errors, overspeed
            // samples or silence.
            output.write("BS_READY\n".getBytes());
            output.flush();
            // The flags change only after the write succeeded, so any failure leaves connected
            // false and the next loop pass tries again.
            connected = true;
            state = 2;            
            ready = true;
            } catch (IOException ioe) {
                // an error has occured that makes us cancel the connection
                state = -1;
                ready = false;
                try {
                    output.close();
                } catch (Exception e) {
                }
                try {
                    input.close();
                } catch (Exception e) {
                }
                try {
                    connection.close();
                } catch (Exception e) {
                }               
            }
    }   // connect()
    
    /**
     * Calls connect only when not connected and reports success only if both ready and connected
     * hold afterwards; a failed connect returns false.
     */
    public boolean ensureConnected() {
        if (!connected) {
                // if not connected, try to do so
                connect();
        }
        return ready && connected;
    }
    
    /**
     * "BS_STOP" is sent only over an open link. The finally block runs even if that write fails,
     * so the flags are always cleared and the streams always closed.
     */
    public void disconnect() {
            try {
                if (connected) {
                    output.write("BS_STOP\n".getBytes());
                    output.flush();
                }
            } catch (Exception e) {
            } finally {                    
                connected = false;
                // Clearing running is what ends run; without it the loop would see connected false
                // and reopen the port.
                running = false;                                                                        
                try {
                    output.close();
                } catch (Exception e) {
                }
                try {
                    input.close();
                } catch (Exception e) {
                }
                try {
                    connection.close();
                } catch (Exception e) {
                }               
            }
    }   // disconnect()
    
    /**
     * Worker thread of the serial link. While connected and not paused it
     * reads the lines sent by the sensor, answers them and updates the
     * readings; it tries to reconnect when the connection is lost.
     */
    public void run() {
        String s;
        StringBuffer sb = new StringBuffer(50);
        // j selects which of the two fields a hex digit goes into: 0 before the comma, 1 after it.
        int i, j = 0, read, available;
        // cmp[0] is the first hexadecimal field of a sample and cmp[1] the second; speeds are
        // computed as cmp[0] over cmp[1].
        int[] cmp = new int[2];
        // Each counter triggers an input flush and "BS_READY" when it reaches 3, and is then reset
        // to 0.
        int errorCnt = 0, overspeedCnt = 0;
        // Caps one read at 256 bytes; any longer backlog is picked up on later passes.
        byte b[] = new byte[256];
        // Zero means no line has been received yet, so the 4-second silence restart cannot fire
        // before the first line arrives.
        long lastData = 0;
        // current speed and the last three accepted speeds
        float speed = 0, speed1 = 0, speed2 = 0, speed3 = 0;
        String st = "";
        while ( running ) {
            try {
                if (!connected) {
                    // if not connected, try to do so
                    connect();
                } 
                // A negative speed (-20) marks "no new value", so the rolling average is updated
                // only when a sample produced a speed or speed was reset to 0. With earlier speeds
                // 10, 10, 10 and a new 30, readings[0] becomes (30+10+10+10)/4 = 15.
                if (speed >= 0) {
                    // average over the last four speeds
                    float speed4 = speed3;
                    speed3 = speed2;
                    speed2 = speed1;
                    speed1 = speed;
                    BikeOMeter.dispatcher.readings[0] =
                         (speed1 + speed2 + speed3 + speed4) / 4;
                    // readings[2] and windowMaxSpeed keep the highest average seen, not the
                    // highest raw speed.
                    if (BikeOMeter.dispatcher.readings[2] < BikeOMeter.dispatcher.readings[0]) {
                        BikeOMeter.dispatcher.readings[2] = BikeOMeter.dispatcher.readings[0];
                    }
                    if (BikeOMeter.dispatcher.windowMaxSpeed < BikeOMeter.dispatcher.readings[0]) {
                        BikeOMeter.dispatcher.windowMaxSpeed = BikeOMeter.dispatcher.readings[0];
                    }
                    // no new speed until the next sample is computed
                    speed = -20;
                }
                if ((connected) && (!paused)) {
                    // we are connected to the sensor
                    idle = false;
                    // Polls roughly every 120 ms, giving the sensor time to fill the input buffer.
                    Thread.sleep(120);
                    if (input.available() > 0) {
                        ready = true;
                        // fetch the data chunk, no more than the buffer holds
                        read = input.read(b, 0, Math.min(input.available(), b.length));
                        // sb carries a partial line across reads; only text up to a '\r' is
                        // processed, and the rest waits for the next chunk.
                        sb.append(new String(b, 0, read));
                        s = sb.toString();
                        // split the data chunk into lines
                        i = s.indexOf('\r');
                        while (i > -1) {
                            Thread.yield();
                            s = s.substring(0, i);
                            st = s + " -> ";
                            // start processing this current line
                            int type = -1;
                            // The prefix decides the handling: "T_" and "S_" are treated
                            // identically, "ID_" stores the identifier, "JOK" and "JERROR" are
                            // replies from the device, and anything else stays -1 and falls to
                            // default.
                            if (s.startsWith("T_")) {
                                type = 1;
                                s=s.substring(2);
                            } else if (s.startsWith("S_")) {
                                type = 2;
                                s=s.substring(2);
                            } else if (s.startsWith("ID_")) {
                                type = 3;
                                deviceId=s.substring(3);
                            } else if (s.startsWith("JOK")) {
                                type = 5;
                            } else if (s.startsWith("JERROR")) {
                                type = 4;
                            }
                            switch (type) {
                                case 2: // "S_" sample
                                case 1: // "T_" sample
                                    errorCnt = 0;
                                    cmp[0] = 0;
                                    cmp[1] = 0;
                                    // the two fields are separated by a comma
                                    // thus, we change the field we update
                                    // after the comma
                                    j = 0;
                                    int length = s.length();
                                    int digit;
                                    // Parses hex digits: for "1A,3E8", 'A' gives 65-65+10 = 10 and
                                    // '3' gives 51-48 = 3, so cmp[0] = 26 and cmp[1] = 1000. Any
                                    // further comma keeps j at 1.
                                    for (int pos = 0; pos < length; pos++) {
                                        char c=s.charAt(pos);
                                        if (c == ',') {
                                            j = 1;
                                        } else {
                                            // the values are sequences of
                                            // hexadecimal digits
                                            if (c >= 'A') {
                                                digit = c - 65 + 10;
                                            } else {
                                                digit  = c - 48;
                                            }
                                            cmp[j] = cmp[j] * 16 + digit;
                                        }
                                    }
                                    // A second field of 0 skips all computing and only sends
                                    // "JOK", which keeps the divisions by cmp[1] below from
                                    // dividing by zero.
                                    if (cmp[1] > 0) {
                                        // a sample above 120 km/h is only
                                        // acknowledged; after three of them
                                        // the input is flushed and the
                                        // sensor restarted
                                        if (cmp[0] * wheelScale * 3600.0f / cmp[1] > 120) {
                                            // Example: wheelScale 2.1, cmp[0] = 1, cmp[1] = 50
                                            // gives 2.1*3600/50 = 151.2, an overspeed sample. Such
                                            // a sample never reaches the totals. Normal samples do
                                            // not reset the counter, so the three need not be
                                            // consecutive.
                                            overspeedCnt++;
                                            if (overspeedCnt == 3) {
                                                available = input.available();
                                                if (available > 0) {
                                                    byte[] junk = new byte[available];
                                                    input.read(junk, 0, available);
                                                }
                                                output.write("BS_READY\n".getBytes());
                                                output.flush();
                                                overspeedCnt = 0;
                                                // On this path the reply is "BS_READY" alone, with
                                                // no "JOK".
                                                break;
                                            }
                                            output.write("JOK\n".getBytes());
                                            output.flush();
                                            break;
                                        }
                                        // whole seconds covered by the
                                        // pending window and this sample
                                        long secs = (BikeOMeter.dispatcher.windowStart + cmp[1]) / 1000;
                                        if (secs > 0) {
                                            // milliseconds already elapsed
                                            // past the last whole second
                                            long rest = (BikeOMeter.dispatcher.windowStart + cmp[1]) % 1000;
                                            // calculate speed for the previous
                                            // seconds
                                            float prevpartial = (float)
                                                ((cmp[1] - rest) * cmp[0])
                                                    /cmp[1];
                                            speed = (BikeOMeter.dispatcher.avgSpeed + prevpartial)
                                                   / secs;
                                            // save the remainder for the next
                                            // partial second
                                            BikeOMeter.dispatcher.windowStart = rest;
                                            BikeOMeter.dispatcher.avgSpeed = cmp[0] - prevpartial;
                                            // The per-second value is scaled by wheelScale and
                                            // 3.6. When secs exceeds 1 the division above has
                                            // already spread the counts over all those seconds.
                                            speed = speed * wheelScale
                                                   * 3.6f;
                                        } else {
                                            // aggregate the values for the
                                            // intermediate sample
                                            BikeOMeter.dispatcher.windowStart += cmp[1];
                                            BikeOMeter.dispatcher.avgSpeed += cmp[0];
                                        }

                                        if (secs >= 0) {
                                            // Running totals of both fields; windowTime also gains
                                            // windowFactor for every sample.
                                            BikeOMeter.dispatcher.lastTime += cmp[0];
                                            BikeOMeter.dispatcher.elapsedTime += cmp[1];
                                            BikeOMeter.dispatcher.windowDistance += cmp[0];
                                            BikeOMeter.dispatcher.windowTime += cmp[1]
                                                   + BikeOMeter.dispatcher.windowFactor;

                                            // fields[15] is a byte array whose first element, plus
                                            // 3, picks another field; the first short of that
                                            // field divided by 1000 becomes the scale, so 2100
                                            // gives 2.1.
                                            wheelScale = 
                                                (float)((short[])BikeOMeter.dataHolder.fields
                                                        [((byte[])BikeOMeter.dataHolder.fields
                                                               [15])[0] + 3])[0]/1000;
                                            // A lastTime of 1000 with scale 2.1 adds 2.1 to
                                            // speedSum.
                                            BikeOMeter.dispatcher.readings[3] = 
                                                BikeOMeter.dispatcher.speedSum + BikeOMeter.dispatcher.lastTime * wheelScale / 1000;
                                            BikeOMeter.dispatcher.distance = 
                                                BikeOMeter.dispatcher.windowSpeed +
                                                BikeOMeter.dispatcher.windowDistance * wheelScale / 1000;
                                            // elapsedTime is divided by 1000, so 90000 adds 90 to
                                            // lastSpeed.
                                            BikeOMeter.dispatcher.readings[1] = 
                                            BikeOMeter.dispatcher.lastSpeed
                                            + BikeOMeter.dispatcher.elapsedTime / 1000.0f;
                                                // Total over time divided by hours: readings[3] = 10
                                                // and readings[1] = 1800 give 10/0.5 = 20.
                                                BikeOMeter.dispatcher.readings[4] = 
                                                    BikeOMeter.dispatcher.readings[3]
                                                        / (BikeOMeter.dispatcher.readings[1] / 3600);
                                        }
                                    }
                                    // Every sample that is not overspeed is acknowledged,
                                    // including samples with a zero second field.
                                    st += "JOK";
                                    output.write("JOK\n".getBytes());
                                    output.flush();
                                    break;
                                case 3: // device identifier
                                    errorCnt = 0;
                                    st += "JOK";
                                    output.write("JOK\n".getBytes());
                                    output.flush();
                                    break;
                                // The state is set to -1 with no reply sent, and errorCnt is left
                                // as it was.
                                case 4: // error reported by the device
                                    state = -1;
                                    break;
                                case 5: // acknowledgement
                                    errorCnt = 0;
                                    break;
                                // Each unrecognised line is answered with "JERROR". On the third
                                // one since the last reset, pending input is dropped and the
                                // sensor gets "BS_READY".
                                default:
                                    // unrecognised line
                                    st +="JERROR";
                                    output.write("JERROR\n".getBytes());
                                    output.flush();
                                    errorCnt++;
                                    if (errorCnt >= 3) {
                                        available = input.available();
                                        if (available > 0) {
                                            byte[] junk = new byte[available];                   
                                            input.read(junk, 0, available);
                                        }
                                        output.write("BS_READY\n".getBytes());
                                        output.flush();
                                        errorCnt = 0;
                                    }
                                    break; 
                            } 
                            // truncate the current line from the string
                            // buffer
                            sb.delete(0, i + 1);
                            s = sb.toString();
                            // try to fetch the following line
                            i= s.indexOf('\r');                             
                            // Refreshed for each processed line, including rejected ones, so any
                            // traffic holds off the silence restart.
                            lastData = System.currentTimeMillis();
                        } // while there are lines in the chunk
                    // if there is no data from the sensor
                    } else if (lastData != 0) {
                        // restart the sensor 4 seconds after the last data
                        // received
                        if ((System.currentTimeMillis() - lastData) >= 4000) {
                            // After 4000 ms without a line, a zero speed is fed into the average
                            // and "BS_READY" is resent. lastData is reset so the next attempt
                            // waits another 4 s.
                            speed = 0;
                            ready = false;
                            output.write("BS_READY\n".getBytes());
                            ready = true;
                            output.flush();
                            errorCnt = 0;
                            lastData = System.currentTimeMillis();
                        }
                    }
                } else {
                    // disconnected or paused, sleep 0.5 seconds before
                    // checking again
                    idle = true;
                    // Waits 0.5 s before checking again.
                    Thread.sleep(500);
                    // Zeroing all recent speeds makes the next pass average four zeros, so
                    // readings[0] drops to 0.
                    speed3 = speed2 = speed1 = speed = 0;                    
                    // Only when an open link is paused: unread bytes are discarded and each batch
                    // is answered with "JERROR".
                    if ((connected) && (paused)) { // not processing data
                        available = input.available();
                        // empty the receiving buffer
                        if (available > 0) {
                                byte[] junk = new byte[available];
                                input.read(junk, 0, available);
                                output.write("JERROR\n".getBytes());
                                output.flush();
                            }
                    }
                }
            } catch (IOException ioe) {
                // an error has occured that makes us cancel the connection
                connected = false;
                ready = false;
                speed = 0;
                try {
                    output.close();
                } catch (Exception e) {
                }
                try {
                    input.close();
                } catch (Exception e) {
                }
                try {
                    connection.close();
                } catch (Exception e) {
                }   
                if (!BikeOMeter.mainScreen.transitionState
                        ((short) 3, (short) 73)) {
                    BikeOMeter.mainScreen.transitionState
                        ((short) 4, (short) 73);
                }
            } catch (Exception e) {
                // some error has occured but continue
                connected = false;
                ready = false;
                speed = 0;
                try {
                    output.close();
                } catch (Exception et) {
                }
                try {
                    input.close();
                } catch (Exception et) {
                }
                try {
                    connection.close();
                } catch (Exception et) {
                }
            }                
        }                                                                      
    }   // run()
}   // SerialLink
