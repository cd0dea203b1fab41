package com.siemens.ct.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.siemens.ct.max.ui.MainCanvas;
import com.siemens.ct.max.ui.media.ImageItem;
import com.siemens.ct.max.ui.media.MediaGroup;
import com.siemens.ct.max.ui.media.SkinItem;
import com.siemens.ct.max.ui.skin.SoundPlayer;
import java.io.File;
import java.lang.reflect.Field;
import javax.microedition.media.Player;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;
import stubs.server.ContentServer;

/** Jobs 5 and 6: a download saved after the overwrite prompt, set as ringtone and played; a Java install from a JAD; a zip
 * extracted; an OMA descriptor's object installed and viewed. */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.siemens.ct.max.Max", jad = "target/Max.jad")
public class MaxDownloadTest {

    @Test
    public void downloadsAreSavedUsedAndInstalled() throws Exception {
        // a file that exists already, so the overwrite prompt comes up; the Java folders are the phone's own
        File tone = new File(MidletHarness.fsRoot, "0:/Sounds/tone.mid");
        // The install target inside the phone's own Java folders, checked after the JAD download.
        File jar = new File(MidletHarness.fsRoot, "0:/Java/jam/Applications/Game/Game.jar");
        // An existing file is what makes the overwrite prompt appear.
        tone.createNewFile();
        ContentServer server = Site.start();
        try {
            Site.openNews();
            Site.select("Tone", "overwrite");
            Site.answerFirst("overwrite", "dl-success"); // overwrite
            // 26 bytes is the served tone, so the old empty file was replaced.
            assertEquals(26, tone.length());
            Site.waitFor("dl-success", null);
            // labels gives "[a, b, ...]": dropping "[" and splitting on "," picks the first item
            // of the success page.
            Site.select(Site.labels(MainCanvas.getInstance().getCurrent()).substring(1).split(",")[0], "dl-success");
            MidletHarness.waitFor("the ringtone request", 5000, new MidletHarness.Condition() {
                public boolean holds() {
                    return MidletHarness.platformRequests.contains("native://STUP_RINGTO_MNU");
                }
            });

            Site.select("Play tone", "view"); // the saved file in a player
            // The player is private to SoundPlayer, so it is read by reflection.
            Field player = SoundPlayer.class.getDeclaredField("player");
            player.setAccessible(true);
            Object skin = ((SkinItem) ((MediaGroup) MainCanvas.getInstance().getCurrent().getMedia()).getItems()[0]).getSkin();
            assertEquals(Player.STARTED, ((Player) player.get(skin)).getState());
            MidletHarness.press(MidletHarness.LEFT);
            Site.waitFor("dl-success", null);
            MidletHarness.press(MidletHarness.LEFT); // back to the page of the download
            Site.waitFor("index", null);
            Site.select("Game", "maxViewDD");
            Site.select("Download", "dl-success");
            // 22 bytes is the served jar; its JAD is saved beside it.
            assertEquals(22, jar.length());
            assertTrue(new File(jar.getParentFile(), "Game.jad").isFile());
            boolean notified = false;
            // The trailing space in the prefix matches exactly status 900. Any one matching
            // request among all of them is enough.
            for (Object request : server.requests()) {
                notified |= ((String) request).startsWith("GET /notify?dataname=Status&datavalue=900 ");
            }
            assertTrue(server.requests().toString(), notified);

            // a zip goes into the folders for its entries' types; an OMA descriptor's object is fetched and viewed
            MidletHarness.press(MidletHarness.LEFT);
            Site.select("Pack", "dl-success");
            assertEquals(67, new File(MidletHarness.fsRoot, "0:/Pictures/pack.png").length());
            assertEquals(26, new File(MidletHarness.fsRoot, "0:/Sounds/pack.mid").length());
            // The zip's entries go to their type folders; the zip itself is not kept under Misc.
            assertFalse(new File(MidletHarness.fsRoot, "0:/Misc/pack.zip").exists());
            MidletHarness.press(MidletHarness.LEFT);
            Site.select("Card", "maxViewDD");
            Site.select("Download", "dl-success");
            // The OMA descriptor's own notify address receives the same status 900.
            assertTrue(server.requests().toString().contains("GET /dd-notify?dataname=Status&datavalue=900 "));
            Site.select("View", "view");
            // The object viewed is the 1-pixel-wide image the descriptor points to.
            assertEquals(1, ((ImageItem) MainCanvas.getInstance().getCurrent().getMedia()).getImage().getWidth());
        } finally {
            server.stop();
        }
    }
}
