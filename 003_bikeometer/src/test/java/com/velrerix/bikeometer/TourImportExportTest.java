package com.velrerix.bikeometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;

/** J16 and J17: a tour folder is imported with its photo, exported as XML with its media, and imported again. */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.velrerix.bikeometer.BikeOMeter", jad = "target/BikeOMeter.jad")
public class TourImportExportTest {

    /**
     * The sample tour that the tour server also serves, with its photo bridge.jpg.
     */
    static final File SAMPLE = new File("target/test-classes/tours/Europe/Alps/Lake");

    static File put(String folder, String name, byte[] content) throws Exception {
        // Paths lie under the emulated drive 0: of the harness's file system; an existing file is
        // overwritten.
        File file = new File(MidletHarness.fsRoot, "0:/" + folder + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /** Imports the entry of the import list (a folder, a .vcf or a BoM_ photo of the data inbox) shown as name. */
    static String importRow(int entry, String expected) throws Exception {
        // Row 2 of the tour list is Import tour; state 243 is its list of entries.
        TourEditTest.row(2);
        MidletHarness.press(MidletHarness.FIRE);
        TourDownloadTest.waitState(243);
        TourEditTest.row(entry);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitForText(expected, 10000);
        // Read before OK closes the message, so the caller can check its detail text.
        String shown = MidletHarness.screenText();
        MidletHarness.command("OK");
        MidletHarness.waitForText("Import tour", 10000);
        return shown;
    }

    @Test
    public void tourIsImportedExportedAndImportedAgain() throws Exception {
        byte[] xml = new String(Files.readAllBytes(new File(SAMPLE, "tour.xml").toPath()), "UTF-8")
                .replace("Turn right", "Turn right &amp; cross").getBytes("UTF-8"); // exported escaped, imported again
        put("Bike-o-Meter/tours/Lake", "tour.xml", xml);
        put("Bike-o-Meter/tours/Lake", "bridge.jpg", Files.readAllBytes(new File(SAMPLE, "bridge.jpg").toPath()));
        TourEditTest.toTourList();
        importRow(0, "Tour imported.");
        MidletHarness.waitForText("Import tour\nLake", 10000);
        TourStore store = BikeOMeter.getDbBuffer();
        String id = store.lookupValue(BikeOMeter.rideStorage, "Lake");
        String photo = "0:/Bike-o-Meter/appData/tours/" + id + "/bridge.jpg";
        assertTrue(new File(MidletHarness.fsRoot, photo).isFile());
        TourRecord tour = new TourRecord();
        int[] ids = new int[2];
        float[] distances = new float[2];
        String[] names = new String[2];
        tour.readRecords(BikeOMeter.rideStorage, id + "_tour", ids, distances, names);
        assertEquals("Bridge", names[1]);
        assertEquals(5.2f, distances[1], 0.001f);

        // J17: the export (over the folder it came from) writes the XML with the stylesheet link and the photo
        TourEditTest.row(3);
        MidletHarness.command("Export");
        MidletHarness.command("Yes");
        MidletHarness.waitForText("Tour exported.", 10000);
        MidletHarness.command("OK");
        String exported = new String(Files.readAllBytes(new File(MidletHarness.fsRoot, "0:/Bike-o-Meter/tours/Lake/tour.xml").toPath()), "UTF-8");
        assertTrue(exported, exported.indexOf("href='http://127.0.0.1:8690/xsl/en.xsl'") > 0);
        assertTrue(exported, exported.indexOf("<text>Turn right &amp; cross</text>") > 0);
        assertTrue(new File(MidletHarness.fsRoot, "0:/Bike-o-Meter/tours/Lake/bridge.jpg").isFile());

        // imported again (over the stored tour), as the .vcf and as the BoM_ photo of the data inbox (J16): the same tour
        put("Misc/Data inbox", "Lake.vcf", exported.getBytes("UTF-8"));
        put("Misc/Data inbox", "bridge.jpg", Files.readAllBytes(new File(SAMPLE, "bridge.jpg").toPath()));
        byte[] jpg = Files.readAllBytes(new File(SAMPLE, "bridge.jpg").toPath());
        // Pass 0 imports Lake.vcf; the end of the pass swaps that file for BoM_Lake.jpg, which
        // pass 1 imports. Entry 1 of the import list is the inbox file, after the tours folder at
        // 0.
        for (int form = 0; form < 2; form++) {
            MidletHarness.waitForText("Import tour\nLake", 10000);
            TourEditTest.row(2);
            MidletHarness.press(MidletHarness.FIRE);
            TourDownloadTest.waitState(243);
            TourEditTest.row(1);
            MidletHarness.press(MidletHarness.FIRE);
            // Yes replaces the tour already stored under the name Lake.
            MidletHarness.command("Yes");
            MidletHarness.waitForText("Tour imported.", 10000);
            MidletHarness.command("OK");
            MidletHarness.waitForText("Import tour\nLake", 10000);
            // Looked up again, as an import over the stored tour may give it another id.
            id = store.lookupValue(BikeOMeter.rideStorage, "Lake");
            tour.readRecords(BikeOMeter.rideStorage, id + "_tour", ids, distances, names);
            assertEquals("Bridge", names[1]);
            assertEquals(5.2f, distances[1], 0.001f);
            assertTrue(new File(MidletHarness.fsRoot, "0:/Bike-o-Meter/appData/tours/" + id + "/bridge.jpg").isFile());
            // then as a photo of the data inbox that carries the tour's parts after its picture
            new File(MidletHarness.fsRoot, "0:/Misc/Data inbox/Lake.vcf").delete();
            // Content-Length is taken from the string's length, which equals the byte count only
            // while the XML is ASCII.
            String part = "\r\nB\r\nContent-Length: %d\r\nContent-ID: <%s@x>\r\n";
            java.io.ByteArrayOutputStream bom = new java.io.ByteArrayOutputStream();
            bom.write(jpg);
            // The photo's bytes come first, then a multipart header with boundary B, the XML part
            // named Lake.xml and the photo part named bridge.jpg.
            bom.write(("\r\nContent-Type: multipart/mixed; boundary=B;" + String.format(part, exported.length(), "Lake.xml") + exported
                    + String.format(part, jpg.length, "bridge.jpg")).getBytes("UTF-8"));
            bom.write(jpg);
            put("Misc/Data inbox", "BoM_Lake.jpg", bom.toByteArray());
        }

        // a bad file is refused with the code's message
        new File(MidletHarness.fsRoot, "0:/Misc/Data inbox/BoM_Lake.jpg").delete();
        put("Misc/Data inbox", "Bad.vcf", "<tour><name>Bad</name><colour>red</colour></tour>".getBytes("UTF-8"));
        // With BoM_Lake.jpg deleted, entry 1 is Bad.vcf; its unknown element colour gives Data
        // error. under Import failed.
        assertTrue(importRow(1, "Import failed.").indexOf("Data error.") > 0);
    }
}
