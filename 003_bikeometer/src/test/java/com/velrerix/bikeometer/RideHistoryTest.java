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

/** J11-J14: the ride history from menu 2, on a ride the program recorded from the sensor. */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.velrerix.bikeometer.BikeOMeter", jad = "target/BikeOMeter.jad")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RideHistoryTest {

    static String ride;

    /** Through the wizard, rides a few metres from the sensor stand-in and stops the ride. */
    static void recorded() throws Exception {
        if (ride != null) {
            return;
        }
        MidletHarness.waitForText("Welcome", 30000);
        System.setProperty("phone.sensor.file", new File("src/test/resources/ride-20kmh.txt").getAbsolutePath());
        String[] steps = {"Next", "Next", "Next", "Next", "OK", "OK", "No"};
        for (int i = 0; i < steps.length; i++) {
            MidletHarness.pause(300);
            MidletHarness.command(steps[i]);
        }
        MidletHarness.waitFor("a ride with distance", 30000, new MidletHarness.Condition() {
            public boolean holds() {
                return CockpitCanvas.screenId == 4 && BikeOMeter.dispatcher.readings[3] > 0.01F;
            }
        });
        MidletHarness.press(-12);
        MidletHarness.waitForText("Rides", 10000);
        ride = BikeOMeter.sensorStore.tripName;
    }

    /** Opens menu 2 and the ride's month. */
    static void openRides() throws Exception {
        choose("Rides");
        MidletHarness.waitForText(ride.substring(4, 6) + "-" + ride.substring(6, 10), 10000);
        choose(ride.substring(4, 6) + "-" + ride.substring(6, 10));
        MidletHarness.waitForText("\n" + BikeOMeter.sensorStore.listTrips()[0], 10000);
    }

    /** Cancel on the ride list and on the month list leads back to the main menu. */
    static void backToMenu() throws Exception {
        MidletHarness.command("");
        MidletHarness.waitForText("Current ride", 10000);
        MidletHarness.command("");
        MidletHarness.waitForText("Start ride", 10000);
    }

    static void choose(String entry) throws Exception {
        List list = (List) MidletHarness.current();
        for (int i = 0; i < list.size(); i++) {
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
                return MidletHarness.current() == screen;
            }
        });
    }

    static void show(String what) {
        System.out.println("=== " + what + " [screenId=" + CockpitCanvas.screenId + "]\n" + MidletHarness.screenText());
    }

    @Test
    public void j11OpenRideShowsGraphProfileRenameAndNotes() throws Exception {
        recorded();
        openRides();
        choose(ride);
        MidletHarness.waitFor("the speed graph", 10000, new MidletHarness.Condition() {
            public boolean holds() {
                return CockpitCanvas.screenId == 10 && MidletHarness.current() == BikeOMeter.mainScreen;
            }
        });
        MidletHarness.press(-4);
        MidletHarness.waitForText("Profile", 10000);
        show("ride menu");
        choose("Info");
        MidletHarness.waitForText("Name" + ride, 10000);
        DisplayController ui = BikeOMeter.trackScreen;
        ui.getSettingsView().commandAction(ui.pauseCommand, ui.titleItem);
        waitFor(ui.noteBox);
        ui.noteBox.setString("Lake loop");
        MidletHarness.command("OK");
        ui.getSettingsView().commandAction(ui.pauseCommand, ui.speedItem);
        waitFor(ui.noteBox);
        ui.noteBox.setString("windy");
        MidletHarness.command("OK");
        MidletHarness.waitForText("NameLake loop", 5000);
        show("edited");
        MidletHarness.command("");
        show("cancel");
        MidletHarness.command("Yes");
        MidletHarness.pause(2000);
        show("after yes");
        System.out.println("index=" + TripRecorder.tripTable.fields[6] + " notes=" + TripRecorder.rideRecord.fields[23] + " name=" + TripRecorder.rideRecord.fields[0]);
        MidletHarness.press(-4);
        MidletHarness.waitForText("Profile", 10000);
        choose("Profile");
        MidletHarness.pause(2000);
        show("profile");
        MidletHarness.press(-12);
        MidletHarness.pause(1000);
        MidletHarness.press(-12);
        MidletHarness.waitForText("\n" + "Lake loop", 10000);
        backToMenu();
    }

    @Test
    public void j12ExportWritesReportGifAndMedia() throws Exception {
        recorded();
        File pictures = new File(MidletHarness.fsRoot, "0:/Pictures");
        pictures.mkdirs();
        java.nio.file.Files.write(new File(pictures, "bridge.jpg").toPath(), new byte[] {1, 2, 3});
        synchronized (BikeOMeter.sensorStore) {
            WaypointTable.tableName = ride;
            WaypointTable.tableExists();
            WaypointTable.addWaypoint(WaypointTable.findLastRecord(), 0.01F, (byte) 0, (byte) 0, (byte) 1, "/Pictures/bridge.jpg", "null");
            WaypointTable.closeDatabase();
        }
        String name = BikeOMeter.sensorStore.listTrips()[0];
        openRides();
        ((List) MidletHarness.current()).setSelectedIndex(0, true);
        MidletHarness.command("Export");
        MidletHarness.waitForText("Ride exported", 20000);
        File dir = new File(MidletHarness.fsRoot, "0:/Bike-o-Meter/rides/" + name);
        String html = new String(java.nio.file.Files.readAllBytes(new File(dir, name + ".html").toPath()), "UTF-8");
        // summary, the totals row, the marker with its photo; the logo and the photo beside it
        assertTrue(html, html.indexOf(">" + name + "</font>") > 0 && html.indexOf(" * </font>") > 0);
        assertTrue(html, html.indexOf("'>windy</font>") > 0 && html.indexOf("src='bridge.jpg'") > 0);
        assertEquals(3, new File(dir, "bridge.jpg").length());
        assertTrue(new File(dir, "siemens.gif").length() > 0);
        assertTrue(!new File(dir.getParentFile(), "work").exists());
        MidletHarness.command("OK");
        MidletHarness.waitForText("\n" + name, 10000);
        backToMenu();
    }

    @Test
    public void j14MakeTourFromRide() throws Exception {
        recorded();
        openRides();
        ((List) MidletHarness.current()).setSelectedIndex(0, true);
        MidletHarness.command("Make tour");
        MidletHarness.pause(3000);
        show("make tour");
        System.out.println(java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()));
        DisplayController ui = BikeOMeter.trackScreen;
        ui.nameField.setString("Lake tour"); ui.bikeField.setString("Town"); ui.brandField.setString("Port");
        show("form");
        ui.getMainMenu().commandAction(ui.nextCommand, ui.nameField);
        for (int i = 0; i < 4; i++) { MidletHarness.pause(1000); show("saved " + i); }
        System.out.println(java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()));
        String tour = null;
        String[] st = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; i < st.length; i++) if (st[i].startsWith("TR")) tour = st[i];
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(tour, false);
        System.out.println(tour + " records=" + rs.getNumRecords());
        TourRecord head = new TourRecord();
        com.velrerix.dbms.RecordDatabase db = new com.velrerix.dbms.RecordDatabase();
        db.open(tour);
        db.getRecord(1, head);
        System.out.println("head name=" + head.fields[0] + " first=" + ((int[]) head.fields[13])[0]);
        WaypointTable w = new WaypointTable();
        for (int id = ((int[]) head.fields[13])[0]; id != 0; id = ((int[]) w.fields[3])[0]) { w.resetBuffers(); db.getRecord(id, w); System.out.println(" wp " + id + " " + w.fields[0] + " " + w.fields[10] + " next=" + ((int[]) w.fields[3])[0]); }
        db.close();
    }
}
