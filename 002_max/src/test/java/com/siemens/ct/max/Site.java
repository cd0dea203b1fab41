package com.siemens.ct.max;

import com.siemens.ct.max.io.SmsHttpClient;
import com.siemens.ct.max.model.MenuItem;
import com.siemens.ct.max.model.Page;
import com.siemens.ct.max.ui.MainCanvas;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import stubs.harness.MidletHarness;
import stubs.server.ContentServer;

/** The sample site on the content server stand-in, and the steps through Max's pages the tests share. */
final class Site {

    /**
     * Relative to the working directory, the module folder.
     */
    static final File ROOT = new File("src/test/resources/site");

    private Site() {
    }

    static ContentServer start() throws Exception {
        return new ContentServer(ROOT, ContentServer.DEFAULT_PORT);
    }

    /** From the home page, News (Home-1) after allowing the network always: the index page. */
    static void openNews() throws Exception {
        // The sec-i page starts on Once; two presses down reach Always, so later downloads do not
        // ask again.
        waitFor("home", "News");
        MidletHarness.press(MidletHarness.FIRE);
        waitFor("sec-i", "Once");
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.DOWN);
        waitFor("sec-i", "Always");
        MidletHarness.press(MidletHarness.FIRE);
        waitFor("index", "Sport");
    }

    /** Moves the highlight down to the item and selects it, then waits for the page. */
    static void select(String label, String page) throws Exception {
        // Gives up after 100 presses, so a missing item fails with the page's labels and does not
        // loop forever.
        for (int i = 0; !label.equals(MainCanvas.getInstance().getScreens().getSelectedText(true)); i++) {
            if (i == 100) {
                throw new AssertionError("no item " + label + " in " + labels(MainCanvas.getInstance().getCurrent()));
            }
            MidletHarness.press(MidletHarness.DOWN);
        }
        MidletHarness.press(MidletHarness.FIRE);
        waitFor(page, null);
    }

    /** Selects the first answer of a question page (the highlight starts on it), then waits for the next page. */
    static void answerFirst(String question, String next) throws Exception {
        waitFor(question, null);
        // Lets the question start its text; while the menu is not active, FIRE only skips the
        // text.
        MidletHarness.pause(500);
        if (!MainCanvas.getInstance().getScreens().isActive()) {
            MidletHarness.press(MidletHarness.FIRE); // past the question's text
        }
        // The highlight must settle on the first answer before FIRE, or the press could be lost.
        waitFor(question, ((MenuItem) MainCanvas.getInstance().getCurrent().getChildren().elementAt(0)).getName());
        MidletHarness.press(MidletHarness.FIRE);
        waitFor(next, null);
    }

    /** Waits for the page, with the highlight on the item when one is given. */
    static void waitFor(final String page, final String item) throws Exception {
        MidletHarness.waitFor(page + " / " + item, 20000, new MidletHarness.Condition() {
            public boolean holds() {
                MainCanvas canvas = MainCanvas.getInstance();
                Page current = canvas.getCurrent();
                // A null page matches any page; an item also requires the menu to be active.
                return current != null && (page == null || page.equals(current.getId()))
                        && (item == null || canvas.getScreens().isActive() && item.equals(canvas.getScreens().getSelectedText(true)));
            }
        });
    }

    static String labels(Page page) {
        List names = new ArrayList();
        for (int i = 0; i < page.getChildCount(); i++) {
            names.add(((MenuItem) page.getChildren().elementAt(i)).getName());
        }
        return names.toString();
    }

    /**
     * 0 when the download succeeds, otherwise the MaxException's error code; other exceptions
     * propagate.
     */
    static int errorOf(String url) {
        try {
            SmsHttpClient.getInstance().download(url, null);
            return 0;
        } catch (MaxException e) {
            return e.getErrorCode();
        }
    }
}
