package com.velrerix.bikeometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/**
 * J2: the start's upgrade states 78/79 copy the old storage folder's rides/ and tours/ to /Bike-o-Meter/ and
 * remove it. The start runs before a test can place the folder, so the test hands the cockpit state 78 as
 * state 1 does when BikeOMeter.storageExists() finds it.
 */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.velrerix.bikeometer.BikeOMeter", jad = "target/BikeOMeter.jad")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StorageMigrationTest {

    /**
     * Old storage folder, placed under the harness file root by put.
     */
    static final String OLD = "0:/java/jam/Applications/Bike-o-Meter/storage/";

    static void put(String path, String text) throws Exception {
        File f = new File(MidletHarness.fsRoot, path);
        // Creates the folder tree, as the old storage is nested several levels deep.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(MidletHarness.fsRoot, path).toPath()));
    }

    @Test
    public void j2UpgradeStatesMoveTheOldStorage() throws Exception {
        MidletHarness.waitForText("Welcome", 30000);
        put(OLD + "rides/RD1/RD1.html", "ride");
        put(OLD + "tours/Lake/tour.xml", "<tour/>");
        assertTrue(BikeOMeter.storageExists());
        // From -1 to 78, as state 1 does when it finds the old folder.
        assertTrue(BikeOMeter.mainScreen.transitionState((short) -1, (short) 78));
        MidletHarness.waitFor("the upgrade to end in state 80", 20000, new MidletHarness.Condition() {
            public boolean holds() {
                // The upgrade ends with screenId -1 and the old folder gone.
                return CockpitCanvas.screenId == -1 && !BikeOMeter.storageExists();
            }
        });
        assertEquals("ride", read("0:/Bike-o-Meter/rides/RD1/RD1.html"));
        assertEquals("<tour/>", read("0:/Bike-o-Meter/tours/Lake/tour.xml"));
        assertFalse(new File(MidletHarness.fsRoot, OLD).exists());
        // state 80 goes on as after any start: the wizard, as setup is not yet done
        MidletHarness.waitForText("Welcome", 10000);
    }

    @Test
    public void migrationKeepsTheOldFolderUnlessBothCopiesSucceed() throws Exception {
        // Runs after j2 in name order, so the old folder holds only rides/.
        put(OLD + "rides/RD2.html", "ride 2"); // no tours/: the second copy fails
        // -1 when a copy fails: the rides copy stays in place and the old folder is kept.
        assertEquals(-1, BikeOMeter.migrateStorage());
        assertTrue(BikeOMeter.storageExists());
        assertEquals("ride 2", read("0:/Bike-o-Meter/rides/RD2.html"));
    }
}
