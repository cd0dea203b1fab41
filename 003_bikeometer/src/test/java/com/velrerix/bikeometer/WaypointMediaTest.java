/*
 * Runs one ride through the harness: the first-start wizard, a ride fed from a temporary sensor
 * file, then the menu's Waypoint form. The form's note, photo and memo are set by calling its
 * commandAction with the item each command belongs to. The waypoint is saved and then opened again
 * from the menu, and the test checks the stored paths and the memo's bytes. It then calls
 * exportRide and checks the HTML links and the files copied beside it. Each step waits for the
 * text or condition it needs before going on.
 */
package com.velrerix.bikeometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import javax.microedition.lcdui.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;

/**
 * J7: menu 5 adds a waypoint to the ride with a note, a photo from the Pictures folder and a voice
 * memo from the microphone; opened again it shows all three, and the ride's HTML export links them.
 */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.velrerix.bikeometer.BikeOMeter", jad = "target/BikeOMeter.jad")
public class WaypointMediaTest {

    /**
     * Writes the bytes to a temporary file that is deleted when the JVM exits; callers pass its
     * absolute path through a system property.
     */
    static File temp(String suffix, byte[] content) throws Exception {
        File f = File.createTempFile("memo", suffix);
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        out.write(content);
        out.close();
        return f;
    }

    /**
     * Every row whose text equals entry is selected, and then FIRE acts on the selection; if no
     * row matches, FIRE acts on the row already selected.
     */
    static void choose(String entry) {
        List list = (List) MidletHarness.current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
            }
        }
        MidletHarness.press(MidletHarness.FIRE);
    }

    @Test
    public void menu5WaypointKeepsNotePhotoAndVoiceMemoAndTheExportLinksThem() throws Exception {
        MidletHarness.waitForText("Welcome", 30000);
        // The seven commands take the wizard's pages in the order they appear, so this list must
        // follow that order.
        String[] steps = {"Next", "Next", "Next", "Next", "OK", "OK", "No"};
        for (int i = 0; i < steps.length; i++) {
            MidletHarness.command(steps[i]);
        }
        MidletHarness.waitForText("Start ride", 10000);
        // The property is set before Start ride is pressed, so the ride started by that press
        // reads this file.
        System.setProperty("phone.sensor.file", temp(".txt", "T_A,3E8\nT_A,3E8\nT_A,3E8\n".getBytes()).getAbsolutePath());
        MidletHarness.press(MidletHarness.FIRE); // Start ride
        // The ride must have covered some distance first; the waypoint's distance below (0.05) has
        // to lie before the ride's end.
        MidletHarness.waitFor("some distance", 30000, new MidletHarness.Condition() {
            public boolean holds() {
                return BikeOMeter.dispatcher.readings[3] > 0.05f;
            }
        });
        MidletHarness.press(-12);
        MidletHarness.waitForText("Waypoint", 10000);
        choose("Waypoint");
        MidletHarness.waitForText("New waypoint", 10000);
        WaypointScreens form = BikeOMeter.trackScreen.getSummaryView();
        DisplayController ui = BikeOMeter.trackScreen;

        // The command and item are passed together, as the form's item listener receives them; the
        // note box must be current before its text is set.
        form.commandAction(ui.pauseCommand, ui.speedItem); // the note
        MidletHarness.waitFor("the note box", 10000, new MidletHarness.Condition() {
            public boolean holds() {
                return MidletHarness.current() == BikeOMeter.trackScreen.noteBox;
            }
        });
        ui.noteBox.setString("Old bridge");
        MidletHarness.command("OK");
        // The picture is copied before the photo command so that the list it opens contains
        // bridge.png; Files.copy fails if the file already exists.
        Files.copy(new File("target/classes/arrow.png").toPath(), new File(MidletHarness.fsRoot, "0:/Pictures/bridge.png").toPath());
        form.commandAction(ui.imageCommand, ui.averageItem); // the photo: the Pictures folder
        MidletHarness.waitForText("bridge.png", 10000);
        choose("bridge.png");
        MidletHarness.waitFor("the picture view", 10000, new MidletHarness.Condition() {
            public boolean holds() {
                return DisplayController.rideIndex == 85 && MidletHarness.current() == BikeOMeter.trackScreen.mainForm;
            }
        });
        MidletHarness.command("OK");
        MidletHarness.waitForText("Old bridge", 10000);
        byte[] memo = "#!AMR\n voice".getBytes();
        // The microphone property must be set before the recorder opens; the recorded memo must
        // later equal these bytes exactly.
        System.setProperty("phone.microphone.file", temp(".amr", memo).getAbsolutePath());
        form.commandAction(ui.imageCommand, ui.soundItem); // the voice memo: the recorder
        MidletHarness.waitForText("Voice memo", 10000);
        MidletHarness.command("Record");
        MidletHarness.command("Stop");
        MidletHarness.command("OK");
        MidletHarness.waitForText("TextOld bridge\nPhotoShow\nVoice memoShow", 10000);
        ui.waypointNameField.setString("Bridge");
        ui.weightField.setString("0.05"); // before the ride's end: the search below takes [start, end)
        form.commandAction(ui.retryCommand, ui.waypointNameField); // save
        // Saving returns to the cockpit: both state 4 and the cockpit screen being current are
        // required.
        MidletHarness.waitFor("the cockpit", 10000, new MidletHarness.Condition() {
            public boolean holds() {
                return CockpitCanvas.screenId == 4 && MidletHarness.current() == BikeOMeter.mainScreen;
            }
        });

        // opened again from the waypoint menu: the note, the photo and the memo are there
        MidletHarness.press(-12);
        MidletHarness.waitForText("Start ride", 10000);
        form.showMenu();
        MidletHarness.waitForText("Edit waypoint", 10000);
        choose("Edit waypoint");
        MidletHarness.waitForText("Bridge", 10000); // the list: the ride's start and this one
        choose("Bridge");
        MidletHarness.waitForText("TextOld bridge\nPhotoShow\nVoice memoShow", 10000);
        // The photo keeps the path it was chosen from, while the memo's path lies in the ride's
        // appData folder under a WPT name.
        assertEquals("/Pictures/bridge.png", ui.rideBuffer.toString());
        String ride = BikeOMeter.sensorStore.tripId;
        String amr = ui.pathBuffer.toString();
        assertTrue(amr, amr.startsWith("/Bike-o-Meter/appData/rides/" + ride + "/WPT") && amr.endsWith(".amr"));
        assertArrayEquals(memo, Files.readAllBytes(new File(MidletHarness.fsRoot, "0:" + amr).toPath()));

        // exportRide returns 0 here and writes the HTML and the media into rides/<trip id>.
        assertEquals(0, BikeOMeter.sensorStore.exportRide(ride));
        File export = new File(MidletHarness.fsRoot, "0:/Bike-o-Meter/rides/" + ride);
        String html = new String(Files.readAllBytes(new File(export, ride + ".html").toPath()), "UTF-8");
        // The memo's file name, without its folder, is what the HTML links to and what the export
        // folder holds.
        String name = amr.substring(amr.lastIndexOf('/') + 1);
        assertTrue(html, html.indexOf("<A href='bridge.png'>") > 0 && html.indexOf("<A href='" + name + "'>") > 0
                && html.indexOf("Old bridge") > 0);
        assertTrue(new File(export, "bridge.png").exists());
        assertArrayEquals(memo, Files.readAllBytes(new File(export, name).toPath()));
    }
}
