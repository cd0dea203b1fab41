package com.velrerix.bikeometer;

import static org.junit.Assert.assertEquals;

import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;

/** TourParser's rules (0 parsed, -2 invalid file, -1 failed) and TourStore's codes, as the import uses them. */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.velrerix.bikeometer.BikeOMeter", jad = "target/BikeOMeter.jad")
public class TourParserTest {

    /**
     * HEAD and ROUTE are left open; each refused case is decided before the missing end tags
     * matter, and the accepted one closes them.
     */
    static final String HEAD = "<tour><name>T</name><start>A</start><end>B</end><distance unit='km'>5</distance>";
    static final String ROUTE = "<route><waypoint><name>W</name><distance unit='km'>2</distance>";
    /**
     * Numbers each parsed file and tour id TPn, so no two cases share one.
     */
    static int files;

    static int parse(String xml) throws Exception {
        TourImportExportTest.put("p", ++files + ".xml", xml.getBytes("UTF-8"));
        // T is the expected tour name, as the folder's name would be.
        return new TourParser().parse("file:///0:/p/" + files + ".xml", "T", "TP" + files, null);
    }

    @Test
    public void parserRefusesBadFilesAndStoreReportsItsCodes() throws Exception {
        MidletHarness.waitForText("Welcome", 30000); // the strings and labels the rules use are loaded
        TourStore store = BikeOMeter.getDbBuffer();
        Vector names = new Vector();
        assertEquals(-6, store.loadTours(names)); // no tour stored yet
        // Each case breaks one rule, e.g. 60 minutes in 1:60:0, a waypoint at 5.1 km on a 5 km
        // tour, or 1.5 km after 2 km.
        String[] invalid = {
            HEAD + "<colour>red</colour>", // unknown element
            HEAD.replace("<name>T", "<name>U") + ROUTE, // another name than expected (the folder's)
            HEAD.replace("<end>B", "<end>B?") + ROUTE, // a character that names can't hold
            HEAD.replace("km", "yd") + ROUTE, // unit
            HEAD + "<time>1:60:0</time>", // minutes
            HEAD + "<difficulty>3</difficulty>",
            HEAD + ROUTE.replace("km'>2", "km'>5.1"), // past the tour's distance
            HEAD + ROUTE + "</waypoint><waypoint><name>V</name><distance unit='km'>1.5</distance>", // decreasing
            HEAD + ROUTE + "<direction>7</direction>",
            HEAD + ROUTE + "<surface>4</surface>",
            HEAD + ROUTE + "<gradient>3</gradient>",
            HEAD + ROUTE + "<altitude unit='m'>10001</altitude>",
            HEAD + ROUTE + "<photo type='bmp'>p</photo>",
            HEAD + ROUTE + "<photo type='png'>../p</photo>",
        };
        for (int i = 0; i < invalid.length; i++) {
            assertEquals(invalid[i], -2, parse(invalid[i]));
        }
        // a waypoint without a name, and name, start, end or distance missing before the route: refused as failed
        assertEquals(-1, parse(HEAD + "<route><waypoint><distance unit='km'>2</distance></waypoint></route></tour>"));
        assertEquals(-1, parse(HEAD.replace("<start>A</start>", "") + ROUTE));
        // The only accepted file; it closes every element.
        assertEquals(0, parse(HEAD + "<time>0:45:0</time>" + ROUTE + "<altitude unit='ft'>1000</altitude>"
                + "<photo type='jpg'>p</photo></waypoint></route></tour>"));
        TourRecord tour = new TourRecord();
        WaypointTable w = new WaypointTable();
        tour.readRecordAt(BikeOMeter.rideStorage, "TP" + files + "_tour", w, 3); // after the head and the start (at 0 km)
        // 1000 ft is stored as 305 m (1000 × 0.3048 = 304.8, rounded), and photo p of type jpg
        // becomes p.jpg in the tour's folder.
        assertEquals("W 305 /Bike-o-Meter/appData/tours/TP" + files + "/p.jpg", w.fields[0] + " " + ((short[]) w.fields[7])[0] + " " + w.fields[10]);
        // The parsed tour is listed only once addEntry names it; before that, loadTours gave -6.
        assertEquals(true, store.addEntry(BikeOMeter.rideStorage, "T", "TP" + files, 5, (byte) 0));
        assertEquals(0, store.loadTours(names));
        assertEquals("[T]", names.toString());
        assertEquals("TP" + files, store.lookupValue(BikeOMeter.rideStorage, "T"));
        // An unknown name gives the text null.
        assertEquals("null", store.lookupValue(BikeOMeter.rideStorage, "X"));
    }
}
