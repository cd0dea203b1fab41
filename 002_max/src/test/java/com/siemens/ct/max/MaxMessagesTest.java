package com.siemens.ct.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.siemens.ct.max.message.MessageRecord;
import com.siemens.ct.max.message.MessageStore;
import com.siemens.ct.max.model.MenuItem;
import com.siemens.ct.max.model.Page;
import com.siemens.ct.max.ui.MainCanvas;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;

/** Job 8: messages arrive by SMS on port 16001, are stored, announced, listed, read and deleted. */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.siemens.ct.max.Max", jad = "target/Max.jad")
public class MaxMessagesTest {

    static final MainCanvas canvas = MainCanvas.getInstance();

    @Test
    public void droppedSmsIsStoredAnnouncedReadAndDeletedAndKey7ReplaysTestSms1() throws Exception {
        waitForPage("home");
        File inbox = new File(MidletHarness.fsRoot, ".sms/inbox/16001");
        Files.write(new File(inbox, "1.sms").toPath(),
                "address: sms://+4917012345\n\n0001Hello;a note;;Welcome to Max.".getBytes("UTF-8"));
        waitForPage("message");
        assertFalse(new File(inbox, "1.sms").exists());
        File store = new File(MidletHarness.fsRoot, "0:/Java/messages");
        String stored = new String(Files.readAllBytes(store.toPath()), "UTF-8");
        assertTrue(stored, stored.matches("\\d+=1:\u0001Hello;a note;;Welcome to Max.\\s*"));
        Field sound = MainCanvas.class.getDeclaredField("messageSound");
        sound.setAccessible(true);
        assertNotNull("new-message sound", sound.get(canvas));
        assertFalse(MessageStore.getInstance().hasUnread());

        // the message's home item leads to the list: the read message, then "Delete all"
        MidletHarness.press(MidletHarness.LEFT);
        waitForPage("list");
        MenuItem row = (MenuItem) canvas.getScreens().getItems().elementAt(0);
        assertTrue(row.getName(), row.getName().startsWith("Hello ("));
        assertEquals("false", row.getHint());
        // open it, choose Delete, confirm with Yes
        select(row.getName());
        waitForPage("message");
        select("Delete");
        waitForPage("deleteConfirmation");
        select("Yes");
        waitForPage("list");
        assertEquals(0, MessageStore.getInstance().count());
        assertFalse(new String(Files.readAllBytes(store.toPath()), "UTF-8").contains("Hello"));

        // key 7 replays Test-SMS-1; on the list, the alert leads back to the list, now with the unread message
        MidletHarness.press('7');
        MidletHarness.waitFor("the unread message listed", 10000, new MidletHarness.Condition() {
            public boolean holds() {
                Vector rows = canvas.getScreens().getItems();
                MenuItem row = rows == null || rows.isEmpty() ? null : (MenuItem) rows.elementAt(0);
                return "list".equals(canvas.getCurrent().getId()) && row != null
                        && row.getName().startsWith("News (") && "true".equals(row.getHint());
            }
        });
        assertTrue(new String(Files.readAllBytes(store.toPath()), "UTF-8").contains("=1:\u0011News;Today;"));
    }

    @Test
    public void recordsParseAndStoreInTheirTwoForms() throws Exception {
        waitForPage("home");
        // SMS form: category, action, two-digit content kind; only the body may hold ';'
        MessageRecord r = MessageStore.parseRecord("1203Title;note;http://x/y;a;b", false);
        assertEquals("1 2 3 Title note http://x/y a;b",
                r.category + " " + r.actionKind + " " + r.contentKind + " " + r.title + " " + r.note + " " + r.link + " " + r.body);
        String[] bad = {"0301T;n;l;b", "0x01T;n;l;b", "0001T;n", "01"};
        for (int i = 0; i < bad.length; i++) {
            try {
                MessageStore.parseRecord(bad[i], false);
                fail(bad[i]);
            } catch (MaxException e) {
                assertEquals(bad[i], 600, e.getErrorCode());
            } catch (StringIndexOutOfBoundsException e) {
                assertEquals("01", bad[i]);
            }
        }
        // stored form: status, packed kinds (content + action << 4), texts; read ones go last, unread first
        MessageStore store = MessageStore.getInstance();
        int count = store.count();
        store.put("41", "2:\u0023T;n;l;b");
        store.put("42", "1:\u0001U;;;");
        assertEquals("2:\u0023T;n;l;b", store.get("41"));
        assertEquals("1:\u0001U;;;", store.get("42"));
        assertEquals("42", store.keys().nextElement());
        assertEquals(3, store.findMessage("41").contentKind);
        assertTrue(store.hasUnread());
        store.resolveScreen("delete&41");
        store.resolveScreen("delete&42");
        assertEquals(count, store.count());
    }

    static void waitForPage(final String id) throws Exception {
        MidletHarness.waitFor("page " + id, 10000, new MidletHarness.Condition() {
            public boolean holds() {
                Page page = canvas.getCurrent();
                return page != null && id.equals(page.getId());
            }
        });
    }

    /** Skips the page's text to its menu, moves the highlight down to the item with this label and selects it. */
    static void select(final String label) throws Exception {
        MidletHarness.waitFor("the menu", 10000, new MidletHarness.Condition() {
            public boolean holds() {
                boolean shown = canvas.getScreens().isActive() && canvas.getScreens().getSelectedText(true) != null;
                if (!shown) {
                    MidletHarness.press(MidletHarness.FIRE);
                }
                return shown;
            }
        });
        // a two-item page shows its items as soft key labels: select takes the right one;
        // the menu drops a move while the last one is still drawn, so down is pressed until it shows
        MidletHarness.waitFor("the item " + label, 10000, new MidletHarness.Condition() {
            public boolean holds() {
                boolean shown = label.equals(canvas.getScreens().getSelectedText(true))
                        || label.equals(canvas.getScreens().getSelectedText(false));
                if (!shown) {
                    MidletHarness.press(MidletHarness.DOWN);
                }
                return shown;
            }
        });
        MidletHarness.press(MidletHarness.FIRE);
    }
}
