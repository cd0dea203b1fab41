/*
 * Drives one whole session through the harness: the first-start wizard, a short ride fed from a
 * temporary sensor file, stopping it, then menu 8's summary screen and its Send flow. Two invalid
 * numbers are each refused with a message and a return to the number field before a valid one is
 * confirmed. The single file written to the harness's SMS outbox is then checked for the address
 * and the summary text.
 */
package com.velrerix.bikeometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import javax.microedition.lcdui.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;

/** J19: menu 8 sends the ride's summary to the number entered; numbers that aren't digits are refused. */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.velrerix.bikeometer.BikeOMeter", jad = "target/BikeOMeter.jad")
public class RideSmsTest {

    @Test
    public void menu8SendsTheRideSummaryAndRefusesNumbersThatArentDigits() throws Exception {
        MidletHarness.waitForText("Welcome", 30000);
        String[] steps = {"Next", "Next", "Next", "Next", "OK", "OK", "No"};
        for (int i = 0; i < steps.length; i++) {
            MidletHarness.command(steps[i]);
        }
        MidletHarness.waitForText("Start ride", 10000);
        // 5 s at 10 turns a second with 2060 mm: 74.16 km/h (shown cut to 74.15), 103 m
        File sensor = File.createTempFile("ride", ".txt");
        sensor.deleteOnExit();
        FileWriter w = new FileWriter(sensor);
        w.write("T_A,3E8\nT_A,3E8\nT_A,3E8\nT_A,3E8\nT_A,3E8\n");
        w.close();
        System.setProperty("phone.sensor.file", sensor.getAbsolutePath());
        MidletHarness.press(MidletHarness.FIRE); // menu 0: Start ride
        // Index 3 holds the distance in km, so 0.1 is passed only near the end of the ride: 50
        // turns × 2.06 m = 103 m, or 0.103 km.
        MidletHarness.waitFor("the ride's 103 m", 30000, new MidletHarness.Condition() {
            public boolean holds() {
                return BikeOMeter.dispatcher.readings[3] > 0.1f;
            }
        });
        MidletHarness.press(-12); // stop: back to the menu
        MidletHarness.waitForText("Send SMS", 10000);
        List menu = BikeOMeter.trackScreen.getReportView().menuList;
        // Moves the selection with DOWN presses until the selected entry reads Send SMS, so the
        // test doesn't depend on the entry's index in the menu.
        while (!menu.getString(menu.getSelectedIndex()).equals("Send SMS")) {
            MidletHarness.press(MidletHarness.DOWN);
        }
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitFor("the summary", 10000, new MidletHarness.Condition() {
            public boolean holds() {
                return MidletHarness.current() == BikeOMeter.trackScreen.getReportView().statsBox;
            }
        });
        MidletHarness.command("Send");
        // empty, and not digits after an optional +: refused, back to the number
        String[] refused = {" ", "12*3"};
        for (int i = 0; i < refused.length; i++) {
            BikeOMeter.trackScreen.getReportView().phoneField.setString(refused[i]);
            MidletHarness.command("OK");
            MidletHarness.waitForText("Invalid phone number.", 10000);
            MidletHarness.command("OK");
            MidletHarness.waitForText("Phone number", 10000);
        }
        // Spaces around the number are accepted: the address in the stored message below reads
        // +4917012345 without them.
        BikeOMeter.trackScreen.getReportView().phoneField.setString(" +4917012345 ");
        MidletHarness.command("OK");
        MidletHarness.waitForText("Send the SMS now?", 10000);
        MidletHarness.command("Yes");
        MidletHarness.waitForText("SMS sent.", 10000);
        File[] sent = new File(MidletHarness.fsRoot, ".sms/outbox").listFiles();
        // Exactly one file, since the two refused numbers sent nothing.
        assertEquals(1, sent.length);
        String sms = new String(Files.readAllBytes(sent[0].toPath()), "UTF-8");
        // The check stops at the tens digit of the seconds, so the ride's last second may vary;
        // the 103 m shows as 0.10 km.
        assertTrue(sms, sms.startsWith("address: sms://+4917012345\ntype: text\n\nBike-o-Meter\nMax speed:74.15 km/h\n"
                + "Distance:0.10 km\nAvg speed:74.15 km/h\nTime:00:00:0"));
    }
}
