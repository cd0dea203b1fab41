/*
 * Walks the app from the tour list down to one tour on a local TourServer that serves the test
 * tours folder, then checks that the downloaded tour is stored and listed. After each press the
 * test waits for the cockpit's state number, because the next screen can appear before the state
 * machine gets there. The state then reached opens the summary with Info, which must name
 * StartTown, and OK returns to it. A final FIRE starts the download, and the tour's name leads to
 * the storage id that names its photo folder.
 */
package com.velrerix.bikeometer;

import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;
import stubs.server.TourServer;

/** J18: from the tour list, category 1, category 2, a tour, its summary, then its download from the tour server. */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.velrerix.bikeometer.BikeOMeter", jad = "target/BikeOMeter.jad")
public class TourDownloadTest {

    /** Waits until the cockpit's state machine has reached the state (the screen is shown a moment earlier). */
    static void waitState(final int state) throws Exception {
        // The condition reads the static CockpitCanvas.screenId, so a screen drawn before the
        // state changes does not end the wait.
        MidletHarness.waitFor("state " + state, 10000, new MidletHarness.Condition() {
            public boolean holds() {
                return CockpitCanvas.screenId == state;
            }
        });
    }

    @Test
    public void downloadedTourIsStoredAndListed() throws Exception {
        // The try/finally stops the server even when an assertion fails, so DEFAULT_PORT is free
        // for the next test that opens a server.
        TourServer server = new TourServer(new File("target/test-classes/tours"), TourServer.DEFAULT_PORT);
        try {
            TourEditTest.toTourList();
            TourEditTest.row(1);
            MidletHarness.press(MidletHarness.FIRE);
            // Each FIRE opens the focused row of the list that is showing, and waiting first keeps
            // the next press off the previous screen.
            waitState(217);
            MidletHarness.press(MidletHarness.FIRE);
            waitState(221);
            MidletHarness.press(MidletHarness.FIRE);
            waitState(225);
            MidletHarness.command("Info");
            waitState(229);
            // indexOf must be above 0, so StartTown must appear after the text's first character;
            // the screen text is the failure message.
            assertTrue(MidletHarness.screenText(), MidletHarness.screenText().indexOf("StartTown") > 0);
            MidletHarness.command("OK");
            waitState(225);
            MidletHarness.press(MidletHarness.FIRE);
            MidletHarness.waitForText("Tour downloaded.", 10000);
            MidletHarness.command("OK");
            MidletHarness.waitForText("Import tour\nLake", 10000);
            // The name maps to the tour's storage id, which also names its folder under
            // appData/tours.
            String id = BikeOMeter.getDbBuffer().lookupValue(BikeOMeter.rideStorage, "Lake");
            assertTrue(new File(MidletHarness.fsRoot, "0:/Bike-o-Meter/appData/tours/" + id + "/bridge.jpg").isFile());
        } finally {
            server.stop();
        }
    }
}
