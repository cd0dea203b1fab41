package com.velrerix.bikeometer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;
import stubs.server.TourServer;

/** J18's error paths (-6, -5, -3), each with its message, and the WAP browser when no tour server is set. */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.velrerix.bikeometer.BikeOMeter", jad = "target/BikeOMeter.jad")
public class TourDownloadErrorTest {

    /** Download tour, then Select on each list shown, until the message; OK, then Back to the tour list. */
    static void download(String message) throws Exception {
        // Rows count from 0: row 1 is Download tour, after New tour.
        TourEditTest.row(1);
        MidletHarness.press(MidletHarness.FIRE);
        // The message can follow any of the lists, so Select is pressed at most three more times,
        // 2 s apart, stopping as soon as the message shows.
        for (int i = 0; i < 3 && MidletHarness.screenText().indexOf(message) < 0; i++) {
            MidletHarness.pause(2000);
            MidletHarness.press(MidletHarness.FIRE);
        }
        MidletHarness.waitForText("Download\n" + message, 10000);
        MidletHarness.command("OK");
        // The error can leave the screen one or more category lists deep, so Back is given at most
        // three times until the tour list shows.
        for (int i = 0; i < 3 && MidletHarness.screenText().indexOf("Import tour") < 0; i++) {
            MidletHarness.pause(1000);
            MidletHarness.command(""); // Back from the category lists
        }
        MidletHarness.waitForText("Import tour", 10000);
    }

    @Test
    public void downloadErrorsShowTheirMessages() throws Exception {
        // An empty folder leaves the server no tour to list, which the midlet reports as count 0.
        File root = Files.createTempDirectory("tours").toFile();
        TourServer server = new TourServer(root, TourServer.DEFAULT_PORT);
        TourEditTest.toTourList();
        download("No tours available."); // Count: 0 (-6)
        new File(root, "Europe/Alps/Lake").mkdirs(); // a tour folder without its XML: the listing is answered 404 (-5)
        download("Server error.");
        server.stop();
        download("No connection to the tour server."); // -3
        // With no tour server URL set, Download tour asks the platform to open the WAP page
        // instead.
        BikeOMeter.tourServerUrl = null;
        TourEditTest.row(1);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.pause(500);
        assertEquals("[http://127.0.0.1:8690/wap]", MidletHarness.platformRequests.toString());
    }
}
