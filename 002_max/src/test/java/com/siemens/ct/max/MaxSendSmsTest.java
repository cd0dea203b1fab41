package com.siemens.ct.max;

import static org.junit.Assert.assertEquals;

import com.siemens.ct.max.model.MenuItem;
import com.siemens.ct.max.ui.MainCanvas;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;

/** Job 10: a message's Send item sends an SMS only with the user's consent (sec-s prompt). */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.siemens.ct.max.Max", jad = "target/Max.jad")
public class MaxSendSmsTest {

    static final MainCanvas canvas = MainCanvas.getInstance();
    /**
     * Each sent SMS appears as one file here.
     */
    static final File outbox = new File(MidletHarness.fsRoot, ".sms/outbox");

    @Test
    public void sendAsksConsentEachTimeUntilAlwaysAndNeverSendsNothing() throws Exception {
        MaxMessagesTest.waitForPage("home");
        // key 9 replays Test-SMS-3, whose Send item sends JOIN to +4917012345
        MidletHarness.press('9');
        MaxMessagesTest.waitForPage("message");
        // Never stores "no" under max:sec:sms and sends nothing.
        send("Never");
        assertEquals("no", AppSettings.readSetting("max:sec:sms"));
        assertEquals(0, sent());
        send("Once");
        // Once sends a single SMS, and the prompt comes back on the next Send.
        waitForSent(1);
        String sms = new String(Files.readAllBytes(outbox.listFiles()[0].toPath()), "UTF-8");
        // The outbox file format: address and type headers, a blank line, then the text.
        assertEquals("address: sms://+4917012345\ntype: text\n\nJOIN", sms);
        back();
        // After Always, Send goes straight out without the sec-s page, as the last Send shows.
        send("Always");
        waitForSent(2);
        // no prompt any more
        back();
        MaxMessagesTest.select("Send");
        waitForSent(3);
    }

    /** Selects Send on the message, then the answer on the sec-s prompt. */
    static void send(String answer) throws Exception {
        MaxMessagesTest.waitForPage("message");
        MaxMessagesTest.select("Send");
        MaxMessagesTest.waitForPage("sec-s");
        MaxMessagesTest.select(answer);
    }

    /** From "Message sent." back to the list, and the message opened again. */
    static void back() throws Exception {
        // Every send ends on the "Message sent." info page.
        MaxMessagesTest.waitForPage("info-message");
        MaxMessagesTest.select("Back");
        MaxMessagesTest.waitForPage("list");
        MaxMessagesTest.select(((MenuItem) canvas.getScreens().getItems().elementAt(0)).getName());
        MaxMessagesTest.waitForPage("message");
    }

    static int sent() {
        String[] names = outbox.list();
        // list() is null until the outbox folder exists, which counts as nothing sent.
        return names == null ? 0 : names.length;
    }

    static void waitForSent(final int count) throws Exception {
        MidletHarness.waitFor(count + " sent", 10000, new MidletHarness.Condition() {
            public boolean holds() {
                return sent() == count;
            }
        });
    }
}
