/*
 * Checks the settings menu, the property file class and the requests the dispatcher accepts. The
 * first test toggles sound, looks at the skin chooser, clears a planted cache file and resets to
 * factory values, reading the properties file after each step. The second test drives PropertyFile
 * over an in-memory CookieStore. The third test enqueues one RequestPool request of each kind on
 * ActionDispatcher and waits for the page each one should open.
 */
package com.siemens.ct.max;

import static com.siemens.ct.max.MaxNavigationTest.page;
import static com.siemens.ct.max.MaxNavigationTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.siemens.ct.max.controller.ActionDispatcher;
import com.siemens.ct.max.controller.RequestPool;
import com.siemens.ct.max.controller.ScreenNavigator;
import com.siemens.ct.max.io.CookieStore;
import com.siemens.ct.max.io.PropertyFile;
import com.siemens.ct.max.model.Page;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;

/** Job 11: the settings, stored in `properties`; the property file's rules; the request codes. */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.siemens.ct.max.Max", jad = "target/Max.jad")
public class MaxSettingsTest {

    /**
     * The application's folder under the harness's file system root; properties, test.properties
     * and the cache all live here.
     */
    static final File base = new File(MidletHarness.fsRoot, "0:/Java");

    /**
     * Reads the whole settings file so the tests can search it for a key=value line.
     */
    static String stored() throws Exception {
        return new String(Files.readAllBytes(new File(base, "properties").toPath()));
    }

    @Test
    public void soundSkinClearCacheAndFactoryReset() throws Exception {
        MidletHarness.press('1');
        page("home");
        select("Settings");
        page("settings");
        select("Sound");
        // One selection of Sound switches it off and writes max:sound=false to the file at once.
        assertFalse(AppSettings.soundOn);
        assertTrue(stored().contains("max:sound=false\n"));
        select("Skin");
        assertEquals(3, page("skinChooser").getChildCount()); // Download skin (the JAD's Standard-Skin), Theme, minimal
        MidletHarness.press(MidletHarness.LEFT);
        page("settings");
        // A planted file, so the cache has something for Clear cache to delete.
        File cached = new File(base, "cache/1234");
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        select("Clear cache");
        page("clearCache");
        // The first FIRE moves past the question's text to its menu; the second picks the
        // highlighted first item, Yes.
        MidletHarness.press(MidletHarness.FIRE); // past the question
        MaxNavigationTest.waitForMenu();
        MidletHarness.press(MidletHarness.FIRE); // Yes
        page("settings");
        // Deleting happens after the page changes, so the test waits before checking the file.
        MidletHarness.pause(500);
        assertFalse(cached.exists());
        select("Factory reset");
        page("home");
        MidletHarness.pause(500);
        assertTrue(AppSettings.soundOn);
        assertTrue(stored().contains("max:sound=true\n"));
    }

    @Test
    public void propertyFileWritesAndReadsPairs() throws Exception {
        final Hashtable table = new Hashtable();
        // A CookieStore backed by a plain Hashtable, so the test can fill and inspect what
        // PropertyFile reads and writes.
        CookieStore store = new CookieStore() {
            public void put(String key, Object val) {
                table.put(key, val);
            }

            public String get(String key) {
                return (String) table.get(key);
            }

            public java.util.Enumeration keys() {
                return table.keys();
            }
        };
        // Keys and values are split at "=".
        PropertyFile file = new PropertyFile("test.properties", "=", store);
        table.put("url", "http://h/p?a=b");
        file.save();
        // Each pair is saved as key, separator, value and a newline.
        assertEquals("url=http://h/p?a=b\n", new String(Files.readAllBytes(new File(base, "test.properties").toPath())));
        // Windows line ends, a value with the separator, an empty value and a line without one
        Files.write(new File(base, "test.properties").toPath(), "a=1\r\nb=x=y\nc=\ne=5".getBytes());
        table.clear();
        // The carriage return is dropped, b is split only at its first "=" and keeps x=y, the
        // empty value of c leaves c out, and e=5 is read without a final line end.
        file.loadText();
        // A TreeMap sorts the keys, because a Hashtable's order is not fixed.
        assertEquals("{a=1, b=x=y, e=5}", new java.util.TreeMap(table).toString());
        file.setPath("missing");
        file.loadText(); // a missing file leaves the store as it was
        // The three pairs from the last load are still there.
        assertEquals(3, table.size());
    }

    @Test
    public void dispatcherRequestCodes() throws Exception {
        MidletHarness.press('1');
        page("home");
        RequestPool pool = RequestPool.getInstance();
        // Each request below is queued on the dispatcher, and the test then waits for the page it
        // should bring up.
        ActionDispatcher.enqueue(pool.obtainInfoMessage("Note"));
        page("info-message");
        ActionDispatcher.enqueue(pool.obtainError(new MaxException(510, "x")));
        Page error = page("error");
        // An error page offers Info and Back.
        assertTrue(error.findChild("Info") != null && error.findChild("Back") != null);
        MidletHarness.press('1'); // the error's text waits for the user
        page("home");
        ActionDispatcher.enqueue(pool.obtainPage(ScreenNavigator.getInstance().settingsScreen()));
        page("settings");
        // An address built from the anchor info opens the info page.
        ActionDispatcher.enqueue(pool.obtainOpenAddress(ScreenNavigator.anchorUrl("info")));
        page("info");
        ActionDispatcher.enqueue(pool.obtainCode(55)); // the page's home item
        page("home");
        // The item is found by its label on the page shown now.
        ActionDispatcher.enqueue(pool.obtainFollowItem("Settings")); // an item by its label
        page("settings");
        // The sound value is read first so the check holds whichever state earlier steps left
        // behind.
        boolean sound = AppSettings.soundOn;
        ActionDispatcher.enqueue(pool.obtainExecute("Sound")); // a checkbox toggles
        // The toggle runs on the dispatcher, so the test waits before reading soundOn.
        MidletHarness.pause(500);
        assertEquals(!sound, AppSettings.soundOn);
        ActionDispatcher.enqueue(pool.obtainPage(ScreenNavigator.getInstance().disappearScreen()));
        page("disappear");
    }
}
