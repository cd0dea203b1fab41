/*
 * Runs the first start from a separate JAD. The startup question is answered Yes and the sec-s
 * consent Once, then the test waits for one outgoing SMS and checks its address and the start of
 * its text. After that it checks the stored subscription setting, and Unsubscribe in the message
 * list asks for consent again. With the app left on that consent page, two messages are dropped
 * into the inbox folder 16001, and only the one from the subscription number ends up in the
 * message store.
 */
package com.siemens.ct.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.siemens.ct.max.message.MessageStore;
import com.siemens.ct.max.ui.MainCanvas;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;

/** Job 9: the first run offers the SMS subscription (Subscription-On), sent after the sec-s consent. */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.siemens.ct.max.Max", jad = "target/test-classes/MaxSubscription.jad")
public class MaxSubscriptionTest {

    static final MainCanvas canvas = MainCanvas.getInstance();

    @Test
    public void firstRunSubscribesBySmsAndOnlySubscriptionSenderIsHeard() throws Exception {
        MaxMessagesTest.waitForPage("startup");
        MaxMessagesTest.select("Yes");
        MaxMessagesTest.waitForPage("sec-s");
        MaxMessagesTest.select("Once");
        // Waits for the first sent message, so that the outbox holds exactly one file and index 0
        // is that file.
        MaxSendSmsTest.waitForSent(1);
        String sms = new String(Files.readAllBytes(MaxSendSmsTest.outbox.listFiles()[0].toPath()), "UTF-8");
        // The whole message is passed as the assertion message, so a failure shows the text that
        // was actually sent.
        assertTrue(sms, sms.startsWith("address: sms://+4917012345\ntype: text\n\nMAX ON SIE-"));
        // the startup page's answer leads home
        MaxMessagesTest.waitForPage("home");
        // The key is read exactly as the code spells it.
        assertEquals("true", AppSettings.readSetting("max:subscribtion"));
        MaxMessagesTest.select("Messages");
        MaxMessagesTest.waitForPage("list");
        // The consent page is left unanswered, and the inbox checks below run while it is showing.
        MaxMessagesTest.select("Unsubscribe");
        MaxMessagesTest.waitForPage("sec-s");

        // Subscription-Sender: a message from another number is taken from the inbox but not kept
        File inbox = new File(MidletHarness.fsRoot, ".sms/inbox/16001");
        // Both bodies have the same form and differ only in sender and title, so the title that is
        // kept shows which sender was accepted.
        Files.write(new File(inbox, "1.sms").toPath(), "address: sms://+491111\n\n0001Spam;;;x".getBytes("UTF-8"));
        Files.write(new File(inbox, "2.sms").toPath(), "address: sms://+4917012345\n\n0001Offer;;;y".getBytes("UTF-8"));
        // Polls for up to 10 seconds until the store holds exactly one message.
        MidletHarness.waitFor("the subscribed sender's message", 10000, new MidletHarness.Condition() {
            public boolean holds() {
                return MessageStore.getInstance().count() == 1;
            }
        });
        // With a count of one, nextElement() returns the only key.
        assertEquals("Offer", MessageStore.getInstance().findMessage(MessageStore.getInstance().keys().nextElement().toString()).title);
        // Both files are gone: the foreign message was removed from the inbox even though it was
        // not stored.
        assertEquals(0, inbox.list().length);
    }
}
