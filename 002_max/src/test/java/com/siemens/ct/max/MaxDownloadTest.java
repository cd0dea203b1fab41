package com.siemens.ct.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.siemens.ct.max.ui.MainCanvas;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;
import stubs.server.ContentServer;

/** Jobs 5 and 6: a download saved after the overwrite prompt, set as ringtone; a Java install from a JAD. */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.siemens.ct.max.Max", jad = "target/Max.jad")
public class MaxDownloadTest {

    @Test
    public void downloadsAreSavedUsedAndInstalled() throws Exception {
        // files that exist already, so the overwrite prompt comes up: in the phone's sounds folder and its
        // folder for Java applications
        File tone = new File(MidletHarness.fsRoot, "0:/Sounds/tone.mid");
        File jar = new File(MidletHarness.fsRoot, "0:/Java/jam/Applications/Game/Game.jar");
        jar.getParentFile().mkdirs();
        tone.createNewFile();
        jar.createNewFile();
        ContentServer server = Site.start();
        try {
            Site.openNews();
            Site.select("Tone", "overwrite");
            Site.answerFirst("overwrite", "dl-success"); // overwrite
            assertEquals(26, tone.length());
            Site.waitFor("dl-success", null);
            Site.select(Site.labels(MainCanvas.getInstance().getCurrent()).substring(1).split(",")[0], "dl-success");
            MidletHarness.waitFor("the ringtone request", 5000, new MidletHarness.Condition() {
                public boolean holds() {
                    return MidletHarness.platformRequests.contains("native://STUP_RINGTO_MNU");
                }
            });

            MidletHarness.press(MidletHarness.LEFT); // back to the page of the download
            Site.waitFor("index", null);
            Site.select("Game", "maxViewDD");
            Site.select("Download", "overwrite");
            Site.answerFirst("overwrite", "dl-success");
            assertEquals(22, jar.length());
            assertTrue(new File(jar.getParentFile(), "Game.jad").isFile());
            boolean notified = false;
            for (Object request : server.requests()) {
                notified |= ((String) request).startsWith("GET /notify?dataname=Status&datavalue=900 ");
            }
            assertTrue(server.requests().toString(), notified);
        } finally {
            server.stop();
        }
    }
}
