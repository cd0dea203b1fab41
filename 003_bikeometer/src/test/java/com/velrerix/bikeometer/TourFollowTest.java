package com.velrerix.bikeometer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;

/**
 * J8-J10 on one ride (ride-20kmh.txt) along a short tour: Mill at 0.08 km, Gate at 0.15 km, the end at
 * 0.2 km; turn alerts at the default 100 m. The methods run in name order.
 */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.velrerix.bikeometer.BikeOMeter", jad = "target/BikeOMeter.jad")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TourFollowTest {

    /**
     * Distances rise along the route and stay within the tour's 0.2 km; the tests read Mill's and
     * Gate's direction, surface and gradient back.
     */
    static final String TOUR = "<tour><name>Short</name><start>Town</start><end>Port</end><distance unit='km'>0.2</distance>"
            + "<route><waypoint><name>Start</name><distance unit='km'>0</distance></waypoint>"
            + "<waypoint><name>Mill</name><distance unit='km'>0.08</distance><direction>2</direction><surface>1</surface>"
            + "<gradient>0</gradient></waypoint><waypoint><name>Gate</name><distance unit='km'>0.15</distance>"
            + "<direction>5</direction><surface>2</surface><gradient>2</gradient></waypoint></route></tour>";

    /**
     * readings[3] is the distance ridden in km; at 20 km/h the tour's 0.2 km takes 36 s, within
     * the 60 s timeout.
     */
    static void waitDistance(final double km) throws Exception {
        MidletHarness.waitFor(km + " km ridden", 60000, new MidletHarness.Condition() {
            public boolean holds() {
                return BikeOMeter.dispatcher.readings[3] >= km;
            }
        });
    }

    /** The waypoint the cockpit shows: name, direction, surface, stored gradient (0 up, 1 flat, 2 down). */
    static String shown() {
        CockpitCanvas c = BikeOMeter.mainScreen;
        return c.altTitle + " " + c.altDirection + " " + c.altIconIndex + " " + c.altStatusIndex;
    }

    @Test
    public void a_selectedTourIsFollowedAsTheDistanceGrows() throws Exception {
        // Written into the tours folder, it is row 0 of the import list.
        TourImportExportTest.put("Bike-o-Meter/tours/Short", "tour.xml", TOUR.getBytes("UTF-8"));
        TourEditTest.toTourList();
        TourImportExportTest.importRow(0, "Tour imported.");
        MidletHarness.waitForText("Import tour\nShort", 10000);
        // Set before the tour is selected, so the ride started from it reads this sensor file.
        System.setProperty("phone.sensor.file", new File("src/test/resources/ride-20kmh.txt").getAbsolutePath());
        TourEditTest.row(3);
        MidletHarness.command("Select");
        MidletHarness.waitForText("Start", 10000); // the first waypoint
        MidletHarness.command("OK");
        // Between the start and Mill, Mill is the waypoint shown.
        waitDistance(0.04);
        assertEquals("Mill 2 1 0", shown());
        // the bar of the leg to Mill (0.08 km, 0.04-0.05 km ridden) is filled about half way
        MidletHarness.waitFor("the leg's bar half full", 3000, new MidletHarness.Condition() {
            public boolean holds() {
                // At y 105 the bar is filled at x 40 and empty at x 85, matching about 0.04 of the
                // leg's 0.08 km.
                return RideRecordingTest.pixel(40, 105) == 0 && RideRecordingTest.pixel(85, 105) == 0xFFFFFF;
            }
        });
        waitDistance(0.09);
        // Gate's gradient 2 in the XML shows as stored value 1, while Mill's 0 stays 0.
        assertEquals("Gate 5 2 1", shown());
    }

    /** Presses the key until the cockpit reaches the state (a key pressed during a long cockpit pass is dropped). */
    static void key(int code, int state) {
        // At most ten presses, 500 ms apart, before the assertion fails.
        for (int i = 0; i < 10 && CockpitCanvas.screenId != state; i++) {
            MidletHarness.press(code);
            MidletHarness.pause(500);
        }
        assertEquals(state, CockpitCanvas.screenId);
    }

    /** Stops the ride to the main menu, waits for its text and chooses the row; the cockpit reaches the state. */
    static void menuRow(String text, int row, int state) throws Exception {
        // State -1 is the state while the main menu shows.
        key(-12, -1);
        MidletHarness.waitForText(text, 10000);
        TourEditTest.row(row);
        MidletHarness.press(MidletHarness.FIRE);
        TourDownloadTest.waitState(state);
        MidletHarness.waitFor("the cockpit", 5000, new MidletHarness.Condition() {
            public boolean holds() {
                return MidletHarness.current() == BikeOMeter.mainScreen; // after the alert
            }
        });
    }

    /**
     * Needs the ride of test a still running; the name order runs a first.
     */
    @Test
    public void b_menu6UnlinksAndLinksTheTour() throws Exception {
        waitDistance(0.16); // past Gate before the red key stops the sensor: the steps (c) start at the end
        menuRow("Waypoint\nUnlink tour (Short)\nTour steps (0)", 6, 4);
        // Byte 0 of field 26 of the ride record holds the link: 2 once unlinked, 1 once linked
        // again.
        assertEquals(2, ((byte[]) TripRecorder.rideRecord.fields[26])[0]);
        menuRow("Waypoint\nLink tour (Short)", 6, 4);
        assertEquals(1, ((byte[]) TripRecorder.rideRecord.fields[26])[0]);
    }

    @Test
    public void c_key0AndMenu7StepThroughTheWaypoints() throws Exception {
        // Key 0 opens the tour steps, state 7.
        key('0', 7);
        assertEquals("Port", TourRecord.tempRecord.fields[0].toString()); // the tour's end comes next
        // LEFT steps back one waypoint, from the end to Gate.
        MidletHarness.press(MidletHarness.LEFT);
        MidletHarness.pause(500);
        assertEquals("Gate", TourRecord.tempRecord.fields[0].toString());
        // Key -4 on a step asks whether to continue the ride from it.
        MidletHarness.press(-4);
        MidletHarness.waitForText("Continue the ride from this waypoint?", 10000);
        MidletHarness.command("Yes");
        TourDownloadTest.waitState(4);
        // After continuing from Gate the menu shows Tour steps (0), and row 7 opens the steps
        // again.
        menuRow("Tour steps (0)", 7, 7);
    }
}
