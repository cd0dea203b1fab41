/*
 * The tests run in name order, so the second one continues from the wizard state that the first
 * leaves on screen. The first waits for the welcome text and compares a settings record, freshly
 * loaded from RMS, slot by slot with the expected defaults. The second steps through the wizard
 * prompts and checks that wheel sizes just outside the range are refused. It then accepts 2500 and
 * mph, checks what was stored, walks the introduction slides, and waits for the cockpit.
 */
package com.velrerix.bikeometer;

import static org.junit.Assert.assertEquals;

import com.velrerix.dbms.RecordDatabase;
import java.io.File;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;

/** J1: on a fresh RMS the start stores resetState's defaults and runs the first-start wizard to the cockpit. */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.velrerix.bikeometer.BikeOMeter", jad = "target/BikeOMeter.jad")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BikeOMeterStartTest {

    /** The settings record as the next start reads it from RMS. */
    static SettingsRecord2 stored() {
        // A new record loaded through a new RecordDatabase shows what RMS holds, not the in-memory
        // BikeOMeter.dataHolder.
        SettingsRecord2 settings = new SettingsRecord2();
        settings.loadSettings(new RecordDatabase());
        return settings;
    }

    static int slot(SettingsRecord2 s, int i) {
        Object f = s.fields[i];
        // Returns element 0 of whichever array the field holds: byte[], short[] or, failing those,
        // int[]. Any other type throws ClassCastException. A byte slot is sign-extended, so a
        // stored 0xFF reads as -1.
        return f instanceof byte[] ? ((byte[]) f)[0] : f instanceof short[] ? ((short[]) f)[0] : ((int[]) f)[0];
    }

    @Test
    public void aFreshStartStoresTheDefaults() throws Exception {
        // Start-up is given 30 seconds.
        MidletHarness.waitForText("Welcome to Bike-o-Meter! Let's set up your bike computer.", 30000);
        assertEquals("Bike-o-Meter", MidletHarness.current().getTitle());
        SettingsRecord2 s = stored();
        // slot: 0 setup done, 3/4 circumference, 11/12 tyre index, 5 alert mask, 6 unit, 13 alert distance index,
        // 15 active bike, 18 recording interval index, 20 auto-pause
        int[][] defaults = {{0, 0}, {3, 2060}, {4, 2060}, {11, 5}, {12, 5}, {5, 4}, {6, 0}, {13, 1}, {15, 0}, {18, 2}, {20, 0}};
        // Each pair is {slot, expected}; for example {3, 2060} expects a circumference of 2060 in
        // slot 3, and the failure message names the slot.
        for (int i = 0; i < defaults.length; i++) {
            assertEquals("slot " + defaults[i][0], defaults[i][1], slot(s, defaults[i][0]));
        }
        assertEquals("Bike 1", s.fields[16].toString());
        assertEquals("Bike 2", s.fields[17].toString());
        // toString() is called on the field, so slot 14 must hold an object whose text is "null",
        // not a null reference, or this line throws NullPointerException.
        assertEquals("null", s.fields[14].toString());
    }

    @Test
    public void bWizardRefusesWheelSizesOutOfRangeStoresSettingsAndReachesTheCockpit() throws Exception {
        String[] prompts = {"Fix the phone in the handlebar holder.", "Plug the sensor cable into the phone.", "Now enter the size of your wheel.", "Circumf. (mm)"};
        // Each Next advances one step, and the next prompt must appear within 10 seconds; the
        // fourth prompt is the circumference form.
        for (int i = 0; i < prompts.length; i++) {
            MidletHarness.command("Next");
            MidletHarness.waitForText(prompts[i], 10000);
        }
        // the wheel size runs from 1000 to 2500 mm: outside it a message keeps the user on the form
        String[] refused = {"999", "2501"};
        // 999 and 2501 sit one below and one above the range. Each is refused with the message,
        // the OK on the message returns to the form, and slot 3 in memory stays at its default of
        // 2060.
        for (int i = 0; i < refused.length; i++) {
            BikeOMeter.trackScreen.wheelSizeField.setString(refused[i]);
            MidletHarness.command("OK");
            MidletHarness.waitForText("Please enter a value between\n1000 - 2500 (mm)", 10000);
            MidletHarness.command("OK");
            MidletHarness.waitForText("Circumf. (mm)", 10000);
            assertEquals(2060, slot(BikeOMeter.dataHolder, 3));
        }
        // 2500, the upper bound itself, is accepted and moves on to the units form.
        BikeOMeter.trackScreen.wheelSizeField.setString("2500");
        MidletHarness.command("OK");
        MidletHarness.waitForText("Units", 10000);
        BikeOMeter.trackScreen.sportGroup.setSelectedIndex(1, true); // mph
        MidletHarness.command("OK");
        MidletHarness.waitForText("Do you want to see a short introduction?", 10000);
        // After the units are confirmed, RMS holds slot 0 = 1, slot 3 = 2500 and slot 6 = 1,
        // matching the mph index chosen above.
        SettingsRecord2 s = stored();
        assertEquals(1, slot(s, 0));
        assertEquals(2500, slot(s, 3));
        assertEquals(1, slot(s, 6));

        MidletHarness.command("Yes");
        String[] slides = {"turns your phone", "rides in a holder", "shows speed", "Ride history", "Plan tours", "While riding", "Have a good ride!"};
        for (int i = 0; i < slides.length; i++) {
            MidletHarness.waitForText(slides[i], 10000);
            if (i == slides.length - 1) {
                // The sensor file is set before the Next on the last slide, so it is in place by
                // the time the cockpit opens.
                System.setProperty("phone.sensor.file", new File("src/test/resources/ride-20kmh.txt").getAbsolutePath());
            }
            MidletHarness.command("Next");
        }
        MidletHarness.waitFor("the cockpit", 30000, new MidletHarness.Condition() {
            public boolean holds() {
                // Both conditions must hold: cockpit state 4 and the main screen being the one
                // displayed.
                return CockpitCanvas.screenId == 4 && MidletHarness.current() == BikeOMeter.mainScreen;
            }
        });
    }
}
