/*
 * Holds the navigation helpers that the device and settings tests import statically, plus two
 * tests of the home menu. page polls until the canvas shows a page with the given id. select waits
 * for the menu, steps down with hold until the highlight shows the label, then fires. The tests
 * press keys between these waits, so each step starts only once the page before it is on screen.
 */
package com.siemens.ct.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.siemens.ct.max.model.Page;
import com.siemens.ct.max.ui.MainCanvas;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;

/** Jobs 2 and 12: the home menu and its keys, the info pages and the credits. */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.siemens.ct.max.Max", jad = "target/Max.jad")
public class MaxNavigationTest {

    /**
     * Obtained once when the class loads and shared by every helper and test here.
     */
    static final MainCanvas canvas = MainCanvas.getInstance();

    /**
     * Polls for up to 20 seconds, then returns the current page so a caller can inspect it.
     */
    static Page page(final String id) throws Exception {
        MidletHarness.waitFor("page " + id, 20000, new MidletHarness.Condition() {
            public boolean holds() {
                return canvas.getCurrent() != null && id.equals(canvas.getCurrent().getId());
            }
        });
        return canvas.getCurrent();
    }

    static void waitForMenu() throws Exception {
        MidletHarness.waitFor("the menu", 20000, new MidletHarness.Condition() {
            public boolean holds() {
                // The menu counts as ready only when it is active and one of its items is
                // highlighted.
                return canvas.getScreens().isActive() && canvas.getScreens().getSelectedText(true) != null;
            }
        });
    }

    /** Waits for the menu, moves the highlight down to the label and selects it. */
    static void select(String label) throws Exception {
        waitForMenu();
        // At most eight steps down; if the label is not reached by then, the assertion below fails
        // and shows the text that was highlighted last.
        for (int i = 0; i < 8 && !label.equals(canvas.getScreens().getSelectedText(true)); i++) {
            hold(MidletHarness.DOWN);
        }
        assertEquals(label, canvas.getScreens().getSelectedText(true));
        MidletHarness.press(MidletHarness.FIRE);
    }

    /** A key held down a moment, as a user presses it (the canvas sees it as held). */
    static void hold(int key) throws Exception {
        // The class is looked up by name in the class loader that loaded the harness, without
        // initialising it, and its key methods are called by reflection on the display the harness
        // returns.
        Class access = Class.forName("org.microemu.DisplayAccess", false, MidletHarness.class.getClassLoader());
        Object display = MidletHarness.class.getMethod("display").invoke(null);
        access.getMethod("keyPressed", int.class).invoke(display, key);
        MidletHarness.pause(150);
        access.getMethod("keyReleased", int.class).invoke(display, key);
        MidletHarness.pause(150);
    }

    @Test
    public void homeKeysMoveSelectGoBackAndHome() throws Exception {
        MidletHarness.press('1');
        page("home");
        select("Settings");
        page("settings");
        MidletHarness.press(MidletHarness.LEFT); // the page's home item
        page("home");
        select("Info");
        page("info");
        MidletHarness.press('1');
        page("home");
    }

    @Test
    public void infoPagesAndCreditsAfterThreeGreenKeys() throws Exception {
        MidletHarness.press('1');
        page("home");
        select("Info");
        page("info");
        select("Help");
        assertNotNull(page("help").getMedia());
        MidletHarness.press(MidletHarness.LEFT);
        page("info");
        select("About");
        page("about");
        MidletHarness.press(MidletHarness.LEFT);
        page("info");
        // Three presses of this key on the info page open the credits, a page with an empty id.
        for (int i = 0; i < 3; i++) {
            MidletHarness.press(-11);
        }
        Page credits = page("");
        // The credits are 340 wide and carry a Home item.
        assertEquals(340, credits.getWidth());
        assertNotNull(credits.findChild("Home"));
    }
}
