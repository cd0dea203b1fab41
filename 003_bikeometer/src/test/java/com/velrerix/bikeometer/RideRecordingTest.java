package com.velrerix.bikeometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrerix.dbms.RecordDatabase;
import java.io.File;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;

/**
 * One ride from the sensor stand-in (ride-66s.txt: 29.664 km/h, 543.84 m in 66 s with the default
 * 2060 mm wheel): menu 0 records it, the cockpit pages show it, hot keys mark it, `*` starts the next.
 * The methods run in name order on the same ride.
 */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.velrerix.bikeometer.BikeOMeter", jad = "target/BikeOMeter.jad")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RideRecordingTest {

    /**
     * Index 0 is the shown speed in km/h, 1 the ride time in s, 3 the distance in km and 4 the
     * average speed, as the assertions below read them.
     */
    static float[] readings() {
        return BikeOMeter.dispatcher.readings;
    }

    /** Goes through the first-start wizard (no sensor attached yet) to the main menu. */
    static void finishWizard() throws Exception {
        MidletHarness.waitForText("Welcome", 30000);
        // The answers follow the wizard's screens in order; the wait for "Start ride" confirms the
        // last one reached the main menu.
        String[] steps = {"Next", "Next", "Next", "Next", "OK", "OK", "No"};
        for (int i = 0; i < steps.length; i++) {
            MidletHarness.command(steps[i]);
        }
        MidletHarness.waitForText("Start ride", 10000);
    }

    @Test
    public void a_startRideRecordsSpeedDistanceSamplesAndTotals() throws Exception {
        finishWizard();
        ((byte[]) BikeOMeter.dataHolder.fields[18])[0] = 0; // log interval 1 min, as the settings set it
        // Read when the ride starts, so it must be set before FIRE.
        System.setProperty("phone.sensor.file", new File("src/test/resources/ride-66s.txt").getAbsolutePath());
        MidletHarness.press(MidletHarness.FIRE); // menu 0: Start ride
        MidletHarness.waitFor("66 s of ride time", 90000, new MidletHarness.Condition() {
            public boolean holds() {
                return readings()[1] >= 66;
            }
        });
        // 543.84 m / 66 s = 8.24 m/s = 29.664 km/h, which is 264 turns of 2.06 m.
        assertEquals(29.664, readings()[0], 0.01); // shown speed, km/h
        assertEquals(0.54384, readings()[3], 0.0001); // distance, km
        assertEquals(29.664, readings()[4], 0.01); // average speed
        // one sample (window speed, average, peak) at the 1 min boundary, in the ride's store
        MidletHarness.waitFor("a sample", 5000, new MidletHarness.Condition() {
            public boolean holds() {
                return BikeOMeter.sensorStore.getSampleCount() == 1;
            }
        });
        float[] sample = new float[3];
        assertEquals(1, BikeOMeter.sensorStore.readSamples(sample, 0, 1));
        // Index 0 is the window speed and 2 the peak; at a constant speed both equal the ride
        // speed, and 0.011 allows for 29.664.
        assertEquals(29.66, sample[0], 0.011);
        assertEquals(29.66, sample[2], 0.011);
        final String ride = BikeOMeter.sensorStore.tripId;
        assertTrue(ride.startsWith("RD"));
        // the totals of bike 1 in Trips (written every few seconds)
        MidletHarness.waitFor("the totals in Trips", 10000, new MidletHarness.Condition() {
            public boolean holds() {
                StateSlots totals = new StateSlots();
                // A handle of its own: opening fails while the program holds Trips, so the
                // condition answers false and is tried again.
                RecordDatabase db = new RecordDatabase();
                try {
                    db.open("Trips");
                    db.getRecord(db.getNumRecords(), totals);
                    db.close();
                } catch (Exception e) {
                    return false; // the program had it open at that moment
                }
                // 54 is 543.84 m in units of 10 m (0.54 km); field 6 must name this ride followed
                // by ">".
                return ((byte[]) totals.fields[1])[0] == 54 && totals.fields[6].toString().indexOf(ride + ">") >= 0;
            }
        });
    }

    /** The colour of a pixel of the cockpit as it is shown. */
    static int pixel(int x, int y) {
        // Painting into an image of the screen's size reads the pixels as painted now, whatever
        // was last shown.
        Image shown = Image.createImage(BikeOMeter.mainScreen.getWidth(), BikeOMeter.mainScreen.getHeight());
        BikeOMeter.mainScreen.paint(shown.getGraphics());
        int[] rgb = new int[1];
        shown.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so the result compares with a 0xRRGGBB constant.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void b_cockpitPagesShowTheSampleGraphAndKeysChangeThePage() throws Exception {
        // page 0: the speed graph, the stored sample as the first (green) bar
        MidletHarness.pause(500);
        assertEquals(0x66FF00, pixel(6, 150));
        MidletHarness.press(-4); // next page: the totals (no tour: pages 1-4 are skipped)
        MidletHarness.pause(500);
        // Only "not green" is asserted, since this test fixes no colour for the totals page at (6,
        // 150).
        assertFalse(pixel(6, 150) == 0x66FF00);
        MidletHarness.press(-61); // previous page, back to the graph
        MidletHarness.pause(500);
        assertEquals(0x66FF00, pixel(6, 150));
    }

    @Test
    public void c_hotKeysStoreMarkersInTheRidesMarkerStore() throws Exception {
        // '4' and '9' at the same spot change the marker '2' created instead of adding records, so
        // the store ends with 3.
        MidletHarness.press('2'); // new marker 0.54 km from the last: surface track (1)
        MidletHarness.pause(2500);
        MidletHarness.press('4'); // the same spot: direction left (5)
        MidletHarness.pause(2500);
        MidletHarness.press('9'); // the same spot: gradient (2)
        MidletHarness.pause(2500);
        RecordDatabase db = new RecordDatabase();
        db.open(BikeOMeter.sensorStore.tripId + "_marker");
        assertEquals(3, db.getNumRecords()); // chain head, the ride's start marker, the new one
        WaypointTable marker = new WaypointTable();
        db.getRecord(3, marker);
        db.close();
        assertEquals(54, ((byte[]) marker.fields[2])[0]); // 0.54 km
        assertEquals(1, ((byte[]) marker.fields[12])[0]);
        assertEquals(5, ((byte[]) marker.fields[8])[0]);
        assertEquals(2, ((byte[]) marker.fields[13])[0]);
    }

    @Test
    public void d_starKeyStartsANewRideInANewTripStore() throws Exception {
        // Relies on the ride started in a_ still running, as the methods run in name order.
        String first = BikeOMeter.sensorStore.tripId;
        MidletHarness.press('*');
        MidletHarness.waitForText("Start a new ride?", 5000);
        MidletHarness.command("Yes");
        MidletHarness.waitFor("state 4 with a new ride", 10000, new MidletHarness.Condition() {
            public boolean holds() {
                return BikeOMeter.mainScreen.screenId == 4;
            }
        });
        String second = BikeOMeter.sensorStore.tripId;
        assertFalse(first.equals(second));
        assertEquals(second, BikeOMeter.dataHolder.fields[14].toString()); // the current ride
        // The new ride starts from 0 km.
        assertEquals(0, readings()[3], 0);
        // the first ride was saved: its header holds its distance
        SettingsRecord header = new SettingsRecord();
        RecordDatabase db = new RecordDatabase();
        db.open(first + "_trip");
        db.getRecord(1, header);
        db.close();
        // 54 is the first ride's 0.54 km.
        assertEquals(54, ((byte[]) header.fields[17])[0]);
        // The new ride's store exists as soon as the ride starts.
        assertTrue(java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).contains(second + "_trip"));
    }
}
