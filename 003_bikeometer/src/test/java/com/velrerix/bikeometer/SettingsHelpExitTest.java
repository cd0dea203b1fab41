/*
 * Runs four steps in name order on one MIDlet run, each starting on the screen the last one left.
 * j20 records a ride and stops it, changes the bike name, wheel size, several list settings and an
 * alert, then reads the stored settings record back. j20a shows that an unsaved alert change is
 * dropped, and j21 opens each help topic and About. j22 confirms the exit and checks both the
 * settings save and the sensor stop; it has to run last, because the exit ends the MIDlet and
 * mainScreen becomes null.
 */
package com.velrerix.bikeometer;

import static com.velrerix.bikeometer.BikeOMeterStartTest.slot;
import static com.velrerix.bikeometer.BikeOMeterStartTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;

/** J20 settings from menu 3, J21 help and about from menu 9, J22 exit from menu 10 (last: it ends the MIDlet). */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.velrerix.bikeometer.BikeOMeter", jad = "target/BikeOMeter.jad")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsHelpExitTest {

    /**
     * Kept under target so that j22 can still read it after the MIDlet has ended.
     */
    static final File SENSOR_LOG = new File("target/settings-help-exit-sensor.log");

    /** Through the wizard to the cockpit with the sensor linked, then the red key stops the ride and shows the menu. */
    static void toTheMenu() throws Exception {
        // Deleted first so that a BS_STOP left by an earlier run can't satisfy j22.
        SENSOR_LOG.delete();
        System.setProperty("phone.sensor.log", SENSOR_LOG.getAbsolutePath());
        RideHistoryTest.recorded();
        MidletHarness.waitForText("Settings", 10000);
    }

    @Test
    public void j20SettingsAreStoredForTheNextStart() throws Exception {
        toTheMenu();
        DisplayController c = BikeOMeter.trackScreen;
        SettingsScreen settings = c.getHistoryView();
        RideHistoryTest.choose("Settings");
        MidletHarness.waitForText("Auto pause", 10000);
        RideHistoryTest.choose("Bikes");
        MidletHarness.waitForText("Bike 1", 10000); // the stored names are loaded
        // Sends the menu command for the bike list straight to the screen's handler, which opens
        // the name editor, noteBox.
        settings.commandAction(c.menuCommand, settings.profileChoice); // Rename
        MidletHarness.waitFor("the name editor", 10000, new MidletHarness.Condition() {
            public boolean holds() {
                return MidletHarness.current() == BikeOMeter.trackScreen.noteBox;
            }
        });
        c.noteBox.setString("Tourer");
        MidletHarness.command("OK");
        MidletHarness.waitForText("BikeTourer", 10000);
        // 2600 is above the 1000 - 2500 mm range, so the message appears and OK returns to the
        // bike form. 2200 is applied without a message and ends up stored as slot 3.
        String[] sizes = {"2600", "2200"}; // out of range: a message and back to the form; in range: applied
        for (int i = 0; i < sizes.length; i++) {
            c.wheelSizeField.setString(sizes[i]);
            settings.commandAction(c.editCommand, c.wheelSizeField);
            if (i == 0) {
                MidletHarness.waitForText("1000 - 2500 (mm)", 10000);
                MidletHarness.command("OK");
                MidletHarness.waitForText("BikeTourer", 10000);
            }
        }
        MidletHarness.waitForText("Auto pause", 10000);
        String[] entries = {"Units", "Log interval", "Auto pause"};
        // The index chosen for each entry, in the same order as the entries; the log interval's 4
        // shows up as slot 18 in the expected table below.
        int[] choices = {1, 4, 1};
        for (int i = 0; i < entries.length; i++) {
            RideHistoryTest.choose(entries[i]);
            c.sortGroup.setSelectedIndex(choices[i], true);
            MidletHarness.command("Save");
            MidletHarness.waitForText("Clear data", 10000);
        }
        RideHistoryTest.choose("Alerts");
        settings.modeChoice.setSelectedIndex(7, true); // 500 m
        MidletHarness.command("Save");
        MidletHarness.waitForText("Clear data", 10000);
        MidletHarness.command(""); // back: saves
        MidletHarness.waitForText("Start ride", 10000);

        SettingsRecord2 s = stored();
        assertEquals("Tourer", s.fields[16].toString());
        // Pairs of slot number and expected value, read through slot(). The assertion message
        // names the slot that differs.
        int[][] expected = {{3, 2200}, {15, 0}, {6, 1}, {18, 4}, {20, 1}, {13, 7}, {5, 4}, {0, 1}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("slot " + expected[i][0], expected[i][1], slot(s, expected[i][0]));
        }
    }

    @Test
    public void j20aAlertsShowTheStoredFlagsAfterChangesWereDiscarded() throws Exception {
        SettingsScreen settings = BikeOMeter.trackScreen.getHistoryView();
        RideHistoryTest.choose("Settings");
        // The second visit is the one that matters: it must again find index 0 after the first
        // visit set index 1 and answered No.
        for (int visit = 0; visit < 2; visit++) {
            MidletHarness.waitForText("Clear data", 10000);
            RideHistoryTest.choose("Alerts");
            MidletHarness.waitForText("Turn alert", 10000);
            assertEquals(0, settings.flag1Choice.getSelectedIndex()); // stored clear (j20)
            settings.flag1Choice.setSelectedIndex(1, true); // set, then left without saving
            // LCDUI doesn't call itemStateChanged for changes the application makes itself. The
            // call is made here to mark the form as changed, so that going back brings up the Save
            // changes? prompt.
            settings.itemStateChanged(settings.flag1Choice);
            MidletHarness.command("");
            MidletHarness.waitForText("Save changes?", 10000);
            MidletHarness.command("No");
        }
        MidletHarness.waitForText("Clear data", 10000);
        MidletHarness.command("");
        MidletHarness.waitForText("Start ride", 10000);
    }

    @Test
    public void j21HelpTopicsAndAbout() throws Exception {
        RideHistoryTest.choose("Help");
        String[] topics = {"Quick start", "Cockpit", "Markers", "Waypoints", "Tours", "Rides", "Auto pause"};
        String[] texts = {"Connect the sensor", "Left key", "While riding", "During a ride", "Plan a tour", "Every ride", "When on, the ride time stops"};
        for (int i = 0; i < topics.length; i++) {
            MidletHarness.waitForText("About", 10000);
            RideHistoryTest.choose(topics[i]);
            // Each topic's text begins with its title, a line break and the expected opening
            // words; OK goes back to the help list.
            MidletHarness.waitForText(topics[i] + "\n" + texts[i], 10000);
            MidletHarness.command("OK");
        }
        MidletHarness.waitForText("About", 10000);
        RideHistoryTest.choose("About");
        MidletHarness.waitFor("the about form", 10000, new MidletHarness.Condition() {
            public boolean holds() {
                // Waits for mainForm on screen with rideIndex at 76; after that, the form's first
                // item must be an image.
                return MidletHarness.current() == BikeOMeter.trackScreen.mainForm && DisplayController.rideIndex == 76;
            }
        });
        assertTrue(BikeOMeter.trackScreen.mainForm.get(0) instanceof javax.microedition.lcdui.ImageItem);
        MidletHarness.command("OK");
        MidletHarness.waitForText("Quick start", 10000);
        // Going back from the help list leads to the main menu.
        MidletHarness.command("");
        MidletHarness.waitForText("Start ride", 10000);
    }

    @Test
    public void j22ExitStopsTheSensorSavesTheSettingsAndEnds() throws Exception {
        RideHistoryTest.choose("Exit");
        MidletHarness.waitForText("Exit Bike-o-Meter ?", 10000);
        BikeOMeter.counter = 7; // written into slot 19 on exit
        MidletHarness.command("Yes");
        MidletHarness.waitFor("the settings saved on exit", 20000, new MidletHarness.Condition() {
            public boolean holds() {
                // Both must hold: mainScreen is null once the MIDlet ends, and slot 19 of the
                // stored record holds the counter's 7, so the settings were written on the way
                // out.
                return BikeOMeter.mainScreen == null && slot(stored(), 19) == 7;
            }
        });
        // The exit also sent BS_STOP over the sensor link, as the log shows.
        assertTrue(new String(Files.readAllBytes(SENSOR_LOG.toPath())).contains("BS_STOP"));
    }
}
