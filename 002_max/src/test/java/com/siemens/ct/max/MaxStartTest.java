/*
 * Starts the midlet from its JAD and checks that it reaches the home page with the menu News,
 * Settings, Info, Exit, that DOWN and then UP move the highlight to Settings and back to News, and
 * that the file system holds the 0:/Java folder. Every check after a key press goes through
 * waitForHighlight, which polls the canvas instead of reading it once, so the test does not depend
 * on when the press is handled.
 */
package com.siemens.ct.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.siemens.ct.max.model.MenuItem;
import com.siemens.ct.max.model.Page;
import com.siemens.ct.max.ui.MainCanvas;
import java.io.File;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;

/** Max starts from its JAD to the home menu, and the keys move the highlight. */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.siemens.ct.max.Max", jad = "target/Max.jad")
public class MaxStartTest {

    @Test
    public void startsToHomeMenuAndKeysMoveTheHighlight() throws Exception {
        // One canvas instance is fetched before any waiting; the anonymous conditions close over
        // it, which is why it is final.
        final MainCanvas canvas = MainCanvas.getInstance();
        // Polls for up to 20 seconds. getScreens() is checked for null before getCount(), so the
        // condition stays false instead of throwing while the menu is still being built.
        MidletHarness.waitFor("the home page", 20000, new MidletHarness.Condition() {
            public boolean holds() {
                Page page = canvas.getCurrent();
                return page != null && "home".equals(page.getId()) && canvas.getScreens() != null
                        && canvas.getScreens().getCount() > 0;
            }
        });
        // The same instance, not just an equal one, must be the displayable the harness shows.
        assertSame(canvas, MidletHarness.current());
        Vector items = canvas.getScreens().getItems();
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            // Each element is cast to MenuItem; an element of any other type ends the test with a
            // ClassCastException.
            labels[i] = ((MenuItem) items.elementAt(i)).getName();
        }
        // Home-1 from the JAD, then Settings, Info and Exit, with the labels of en.lng
        assertEquals("[News, Settings, Info, Exit]", java.util.Arrays.asList(labels).toString());
        // The highlight starts on the first item.
        waitForHighlight(canvas, "News");

        MidletHarness.press(MidletHarness.DOWN);
        waitForHighlight(canvas, "Settings");
        MidletHarness.press(MidletHarness.UP);
        waitForHighlight(canvas, "News");
        // Max's base path lies on the phone's file system
        assertTrue(new File(MidletHarness.fsRoot, "0:/Java").isDirectory());
    }

    /**
     * label.equals(...) is called on the expected text, so a null selection keeps the condition
     * false instead of throwing; it gives up after five seconds.
     */
    private static void waitForHighlight(final MainCanvas canvas, final String label) throws Exception {
        MidletHarness.waitFor("the highlight on " + label, 5000, new MidletHarness.Condition() {
            public boolean holds() {
                return label.equals(canvas.getScreens().getSelectedText(true));
            }
        });
    }
}
