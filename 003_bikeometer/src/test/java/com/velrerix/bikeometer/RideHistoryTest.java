/*
 * Ride-history tests that run in name order and share one recorded ride. Each test first calls
 * recorded(), which goes through the wizard, rides from the sensor file and stops only on the
 * first call, storing the trip name in ride. The tests build on each other: t1 renames the ride to
 * "Lake loop" with the note "windy", t2 exports into the folder named after it, t4 needs that
 * folder to exist and then deletes it, and t5 deletes the rides. openRides, choose and backToMenu
 * navigate by screen text and list entries, and waitFor and waitForId poll the displayed screen.
 */
package com.velrerix.bikeometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import javax.microedition.lcdui.List;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;

/** J11-J14: the ride history from menu 2, on a ride the program recorded from the sensor (run in order). */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.velrerix.bikeometer.BikeOMeter", jad = "target/BikeOMeter.jad")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RideHistoryTest {

    /**
     * The recorded trip name; it is null until recorded() has run, and being static it outlives
     * each test instance.
     */
    static String ride;

    /** Through the wizard, rides a few metres from the sensor stand-in and stops the ride. */
    static void recorded() throws Exception {
        // Later tests reuse the ride that is already recorded instead of running the wizard again.
        if (ride != null) {
            return;
        }
        MidletHarness.waitForText("Welcome", 30000);
        System.setProperty("phone.sensor.file", new File("src/test/resources/ride-20kmh.txt").getAbsolutePath());
        // Four Next steps reach the circumference form, the two OKs confirm it and the units form
        // as filled, and No declines the introduction.
        String[] steps = {"Next", "Next", "Next", "Next", "OK", "OK", "No"};
        for (int i = 0; i < steps.length; i++) {
            // Commands are sent without waiting for text, so each one pauses for 300 ms first.
            MidletHarness.pause(300);
            MidletHarness.command(steps[i]);
        }
        // Waits for cockpit state 4 with readings[3] above 0.01, polling for up to 30 seconds.
        MidletHarness.waitFor("a ride with distance", 30000, new MidletHarness.Condition() {
            public boolean holds() {
                return CockpitCanvas.screenId == 4 && BikeOMeter.dispatcher.readings[3] > 0.01F;
            }
        });
        MidletHarness.press(-12);
        MidletHarness.waitForText("Rides", 10000);
        // The name is read only after the Rides menu shows, once the ride has been stopped.
        ride = BikeOMeter.sensorStore.tripName;
    }

    /** Opens menu 2 and the ride's month. */
    static void openRides() throws Exception {
        choose("Rides");
        // The month entry is built from characters 4-5 and 6-9 of the trip name; a name such as
        // "RD01012026_1", the form used in t4, gives "01-2026".
        MidletHarness.waitForText(ride.substring(4, 6) + "-" + ride.substring(6, 10), 10000);
        choose(ride.substring(4, 6) + "-" + ride.substring(6, 10));
        // Waits for the first trip in the list to appear on a line of its own.
        MidletHarness.waitForText("\n" + BikeOMeter.sensorStore.listTrips()[0], 10000);
    }

    /** Cancel on the ride list and on the month list leads back to the main menu. */
    static void backToMenu() throws Exception {
        // The empty label is the cancel command; each step waits for its text before the next
        // command is sent.
        MidletHarness.command("");
        MidletHarness.waitForText("Current ride", 10000);
        MidletHarness.command("");
        MidletHarness.waitForText("Start ride", 10000);
    }

    static void choose(String entry) throws Exception {
        // The current screen must be a List; anything else ends the test with ClassCastException.
        List list = (List) MidletHarness.current();
        for (int i = 0; i < list.size(); i++) {
            // Only an exact match is selected. If no entry matches, the loop ends and an
            // AssertionError lists the screen text.
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                MidletHarness.press(MidletHarness.FIRE);
                return;
            }
        }
        throw new AssertionError(entry + " not in " + MidletHarness.screenText());
    }

    static void waitFor(final Object screen) throws Exception {
        MidletHarness.waitFor(String.valueOf(screen), 10000, new MidletHarness.Condition() {
            public boolean holds() {
                // Compares by identity with the expected displayable.
                return MidletHarness.current() == screen;
            }
        });
    }

    static void waitForId(final int id) throws Exception {
        MidletHarness.waitFor("state " + id, 10000, new MidletHarness.Condition() {
            public boolean holds() {
                // The state id alone is not enough: the main screen must also be the one
                // displayed.
                return CockpitCanvas.screenId == id && MidletHarness.current() == BikeOMeter.mainScreen;
            }
        });
    }

    static boolean store(String name) throws Exception {
        // Checks whether a record store with this exact name exists.
        return java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).contains(name);
    }

    @Test
    public void t1OpenRideShowsGraphProfileRenameAndNotes() throws Exception {
        recorded();
        openRides();
        choose(ride);
        waitForId(10); // the speed graph: its totals give the stored average, as the Info form does
        final StringBuffer drawn = new StringBuffer();
        // Replaces the private screenGraphics field of the main screen with a Graphics that only
        // records text. Every later drawString through that field is collected, one line per call,
        // in drawn.
        java.lang.reflect.Field screen = CockpitCanvas.class.getDeclaredField("screenGraphics");
        screen.setAccessible(true);
        screen.set(BikeOMeter.mainScreen, new javax.microedition.lcdui.Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                drawn.append(text).append('\n');
            }
        });
        // Combines fields 20 and 21 of the ride record into the average that the graph text must
        // show.
        final float average = FileUtils.fromIntegerAndHundredths(((short[]) TripRecorder.rideRecord.fields[20])[0],
                ((byte[]) TripRecorder.rideRecord.fields[21])[0]);
        // Above 1, so the text check below cannot pass on a ride that never moved.
        assertTrue(average > 1);
        MidletHarness.waitFor("the graph's average", 5000, new MidletHarness.Condition() {
            public boolean holds() {
                // Expects the average formatted to one decimal, followed by "km/h" and the end of
                // that drawn line.
                return drawn.indexOf("Avg speed: " + CockpitCanvas.formatNumber(average, 1) + "km/h\n") >= 0;
            }
        });
        MidletHarness.press(-4);
        MidletHarness.waitForText("Profile", 10000);
        choose("Info");
        MidletHarness.waitForText("Name" + ride, 10000);
        DisplayController ui = BikeOMeter.trackScreen;
        // Calls commandAction directly: pauseCommand on titleItem opens the note box for the name,
        // and on speedItem below it opens the note box for the note.
        ui.getSettingsView().commandAction(ui.pauseCommand, ui.titleItem);
        waitFor(ui.noteBox);
        ui.noteBox.setString("Lake loop");
        MidletHarness.command("OK");
        ui.getSettingsView().commandAction(ui.pauseCommand, ui.speedItem);
        waitFor(ui.noteBox);
        ui.noteBox.setString("windy");
        MidletHarness.command("OK");
        // The label and the value appear joined in the screen text.
        MidletHarness.waitForText("NameLake loop", 5000);
        MidletHarness.command("");
        MidletHarness.command("Yes"); // save changes
        waitForId(10);
        // An index entry has the form "name>trip,", and after the rename the new name points to
        // the same trip.
        assertEquals("Lake loop>" + ride + ",", TripRecorder.tripTable.fields[6].toString());
        SettingsRecord header = new SettingsRecord();
        com.velrerix.dbms.RecordDatabase db = new com.velrerix.dbms.RecordDatabase();
        // Header record 1 of the ride's _trip store holds the name in field 0 and the note in
        // field 23; the store is closed before the assertion.
        db.open(ride + "_trip");
        db.getRecord(1, header);
        db.close();
        assertEquals("Lake loop|windy", header.fields[0] + "|" + header.fields[23]);
        MidletHarness.press(-4);
        MidletHarness.waitForText("Profile", 10000);
        choose("Profile");
        // Profile opens state 19; each later press of key -12 steps back, first to state 10 and
        // then to the ride list.
        waitForId(19);
        MidletHarness.press(-12);
        waitForId(10);
        MidletHarness.press(-12);
        MidletHarness.waitForText("\nLake loop", 10000);
        backToMenu();
    }

    @Test
    public void t2ExportWritesReportGifAndMedia() throws Exception {
        recorded();
        File pictures = new File(MidletHarness.fsRoot, "0:/Pictures");
        pictures.mkdirs();
        // Three bytes, so that the exported copy can be checked by its length.
        java.nio.file.Files.write(new File(pictures, "bridge.jpg").toPath(), new byte[] {1, 2, 3});
        // The waypoint table is written while holding the recorder's lock, and the database is
        // closed before the lock is released.
        synchronized (BikeOMeter.sensorStore) { // a marker with a photo, as the waypoint screen adds one
            WaypointTable.tableName = ride;
            WaypointTable.tableExists();
            // The photo path is given without the 0: root that the file was written under.
            WaypointTable.addWaypoint(WaypointTable.findLastRecord(), 0.01F, (byte) 0, (byte) 0, (byte) 1, "/Pictures/bridge.jpg", "null");
            WaypointTable.closeDatabase();
        }
        openRides();
        MidletHarness.command("Export");
        MidletHarness.waitForText("Ride exported", 20000);
        // The folder is named after the name given in t1, so this test needs t1 to have run.
        File dir = new File(MidletHarness.fsRoot, "0:/Bike-o-Meter/rides/Lake loop");
        String html = new String(java.nio.file.Files.readAllBytes(new File(dir, "Lake loop.html").toPath()), "UTF-8");
        // the summary, the totals row with the markers, the marker with its photo
        assertTrue(html, html.indexOf(">Lake loop</font>") > 0 && html.indexOf("'>windy</font>") > 0);
        assertTrue(html, html.indexOf(" * </font>") > 0 && html.indexOf("src='bridge.jpg'") > 0);
        assertEquals(3, new File(dir, "bridge.jpg").length());
        assertTrue(new File(dir, "siemens.gif").length() > 0);
        // No work folder is left next to the ride folders after the export.
        assertTrue(!new File(dir.getParentFile(), "work").exists());
        MidletHarness.command("OK");
        MidletHarness.waitForText("\nLake loop", 10000);
        backToMenu();
    }

    @Test
    public void t3MakeTourFromRideMarkers() throws Exception {
        recorded();
        openRides();
        MidletHarness.command("Make tour");
        MidletHarness.waitForText("From ride", 10000);
        DisplayController ui = BikeOMeter.trackScreen;
        // The form opens with the ride's time field filled.
        assertEquals("0.01", ui.timeField.getString());
        ui.nameField.setString("Lake tour");
        ui.tourStartField.setString("Town");
        ui.tourEndField.setString("Port");
        // Sends nextCommand straight to the main menu's listener instead of going through a key
        // press.
        ui.getMainMenu().commandAction(ui.nextCommand, ui.nameField);
        MidletHarness.waitForText("Tour saved", 10000);
        MidletHarness.command("OK");
        MidletHarness.waitForText("Tours\nNew tour\nDownload tour\nImport tour\nLake tour", 10000);
        MidletHarness.command("");
        MidletHarness.waitForText("Start ride", 10000);
        // The tour store is named after currentTitle plus "_tour", and the name must start with
        // TR.
        String tour = ui.currentTitle + "_tour";
        assertTrue(tour, tour.startsWith("TR"));
        TourRecord head = new TourRecord();
        WaypointTable waypoint = new WaypointTable();
        com.velrerix.dbms.RecordDatabase db = new com.velrerix.dbms.RecordDatabase();
        db.open(tour);
        db.getRecord(1, head);
        StringBuffer names = new StringBuffer(head.fields[0].toString());
        // Follows a chain of waypoints: field 13 of the header holds the first record id, field 3
        // of each waypoint holds the next one, and 0 ends the chain. The buffers are cleared
        // before each read.
        for (int id = ((int[]) head.fields[13])[0]; id != 0; id = ((int[]) waypoint.fields[3])[0]) {
            waypoint.resetBuffers();
            db.getRecord(id, waypoint);
            names.append(",").append(waypoint.fields[0]).append(" ").append(waypoint.fields[10]);
        }
        db.close();
        // the start marker and the marker with the photo
        assertTrue(names.toString(), names.toString().matches("Lake tour,WPT[0-9_]+ null,WPT[0-9_]+ /Pictures/bridge.jpg"));
    }

    @Test
    public void t4ExportResultsAndIndexEntries() throws Exception {
        recorded();
        TripRecorder store = BikeOMeter.sensorStore;
        // An unknown ride name gives -2.
        assertEquals(-2, store.exportRide("Nothing"));
        // The cancel state is set and restored while holding the queue's lock, so the export sees
        // state 2 and returns 1; afterwards the state is put back to 6.
        synchronized (CockpitCanvas.inputQueue) {
            CockpitCanvas.inputQueue.state = 2; // a cancel asked for
            assertEquals(1, store.exportRide("Lake loop"));
            CockpitCanvas.inputQueue.state = 6;
        }
        // the folder is already there (the export screen backs it up first)
        assertEquals(-1, store.exportRide("Lake loop"));
        File dir = new File(MidletHarness.fsRoot, "0:/Bike-o-Meter/rides/Lake loop");
        // The files are deleted first, because File.delete() does not remove a folder that still
        // has contents.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
        // 0 once the folder no longer exists.
        assertEquals(0, store.exportRide("Lake loop"));

        // This is the index buffer itself, not a copy, so edits made here are what the recorder
        // reads.
        StringBuffer index = (StringBuffer) TripRecorder.tripTable.fields[6];
        String kept = index.toString();
        index.setLength(0);
        index.append("A>RD01012026_1,BA>RD02012026_1,B>RD03022026_2,");
        // Names match exactly: "B" finds its own trip and not BA's, and "C" finds nothing, so the
        // result is null.
        assertEquals("RD02012026_1|RD03022026_2|null", store.getTripName("BA") + "|" + store.getTripName("B") + "|" + store.getTripName("C"));
        // Months come from the trip names: RD01012026_1 and RD02012026_1 both give 01-2026, and
        // RD03022026_2 gives 02-2026, each listed once.
        assertEquals("01-2026,02-2026", store.listDates()[0] + "," + store.listDates()[1]);
        assertEquals("A,BA", store.listTripsForDate("01-2026")[0] + "," + store.listTripsForDate("01-2026")[1]);
        // Removing B leaves BA in place even though that name ends in B.
        store.removeFromIndex("B");
        assertEquals("A>RD01012026_1,BA>RD02012026_1,", index.toString());
        store.removeFromIndex("A");
        assertEquals("BA>RD02012026_1,", index.toString());
        assertTrue(TripRecorder.isInIndex("BA") && !TripRecorder.isInIndex("A"));
        // Restores the real index before another call writes it back.
        index.setLength(0);
        index.append(kept);
        store.removeFromIndex("none"); // writes the index back
    }

    @Test
    public void t5DeleteOneRideThenAll() throws Exception {
        recorded();
        // Starts a second ride and confirms with Yes; that ride's trip name becomes the current
        // one.
        choose("New ride (*)");
        MidletHarness.command("Yes");
        waitForId(4);
        String second = BikeOMeter.sensorStore.tripName;
        // While the cockpit is showing, key -12 is pressed again on every poll until the menu text
        // contains Rides.
        MidletHarness.waitFor("the main menu", 10000, new MidletHarness.Condition() {
            public boolean holds() { // a storage alert may cover the cockpit first
                if (MidletHarness.current() == BikeOMeter.mainScreen) {
                    MidletHarness.press(-12);
                }
                return MidletHarness.screenText().indexOf("Rides") > 0;
            }
        });
        openRides();
        ((List) MidletHarness.current()).setSelectedIndex(0, true);
        MidletHarness.command("Delete");
        MidletHarness.command("Yes");
        MidletHarness.waitFor("one ride left", 10000, new MidletHarness.Condition() {
            public boolean holds() {
                // The list must show only the current, second ride.
                return MidletHarness.screenText().equals("Rides\n" + BikeOMeter.sensorStore.tripName);
            }
        });
        // The first ride's trip and marker stores are gone, while the second ride's trip store
        // remains.
        assertTrue(!store(ride + "_trip") && !store(ride + "_marker") && store(second + "_trip"));
        assertEquals(second + ">" + second + ",", TripRecorder.tripTable.fields[6].toString());
        MidletHarness.command("Delete all");
        MidletHarness.command("Yes");
        MidletHarness.waitForText("No rides recorded yet.", 10000);
        assertTrue(!store(second + "_trip") && !store(second + "_marker")); // the current ride's markers too
        // After Delete all, the index is empty text.
        assertEquals("", TripRecorder.tripTable.fields[6].toString());
        MidletHarness.command("");
        MidletHarness.waitForText("Start ride", 10000);
        choose("Start ride"); // a new ride stores its start marker again
        waitForId(4);
        com.velrerix.dbms.RecordDatabase db = new com.velrerix.dbms.RecordDatabase();
        db.open(BikeOMeter.sensorStore.tripName + "_marker");
        // A newly started ride's marker store holds two records.
        assertEquals(2, db.getNumRecords());
        db.close();
    }
}
