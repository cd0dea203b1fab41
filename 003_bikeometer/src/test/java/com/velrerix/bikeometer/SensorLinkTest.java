package com.velrerix.bikeometer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;

/** The sensor link's rules, with the device file sensor-rules.txt. */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.velrerix.bikeometer.BikeOMeter", jad = "target/BikeOMeter.jad")
public class SensorLinkTest {

    @Test
    public void meanOfFourSpeedsAndAnswersToUnknownAndBadLines() throws Exception {
        RideRecordingTest.finishWizard();
        final File log = new File(MidletHarness.fsRoot, "sensor.log");
        // Set before the ride starts so the answer to the first line is logged.
        System.setProperty("phone.sensor.log", log.getPath());
        System.setProperty("phone.sensor.file", new File("src/test/resources/sensor-rules.txt").getAbsolutePath());
        MidletHarness.press(MidletHarness.FIRE); // menu 0: Start ride
        // the shown speed is the mean of the last four: (7.416 + 14.832 + 22.248 + 29.664) / 4
        MidletHarness.waitFor("the mean of four speeds", 15000, new MidletHarness.Condition() {
            public boolean holds() {
                // 18.54 = 74.16 / 4.
                return Math.abs(BikeOMeter.dispatcher.readings[0] - 18.54f) < 0.01;
            }
        });
        // JOK for ID_ and T_ lines, JERROR for an unknown line, BS_READY after three bad lines
        final String expected = "[BS_READY, JOK, JOK, JOK, JOK, JOK, JOK, JERROR, JOK, JERROR, JERROR, JERROR, BS_READY";
        MidletHarness.waitFor("the phone's answers", 10000, new MidletHarness.Condition() {
            public boolean holds() throws Exception {
                return log.exists() && Files.readAllLines(log.toPath()).toString().startsWith(expected);
            }
        });
        // 15 x 2.06 m = 30.9 m = 0.0309 km.
        assertEquals(0.0309, BikeOMeter.dispatcher.readings[3], 0.0001); // 15 turns x 2.06 m
    }
}
