/*
 * Drives the Max midlet against a local content server and checks how pages are fetched, compiled,
 * cached and stored. The first test opens the news index, checks its items, variables, media and
 * the requests it caused, then follows a link into the cache, returns without a new request and
 * reloads under a smaller cache limit. The second test compiles small MADL documents with
 * BinaryPageCompiler and DocumentWriter, compares the bytes and reads them back through
 * DocumentLoader. It then asks the server for a redirect and two failing addresses.
 */
package com.siemens.ct.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.siemens.ct.max.controller.CachedContent;
import com.siemens.ct.max.controller.ResourceCache;
import com.siemens.ct.max.controller.Settings;
import com.siemens.ct.max.io.SmsHttpClient;
import com.siemens.ct.max.model.MenuItem;
import com.siemens.ct.max.model.Page;
import com.siemens.ct.max.ui.MainCanvas;
import com.siemens.ct.max.ui.media.ImageItem;
import com.siemens.ct.max.ui.media.MediaGroup;
import com.siemens.ct.max.ui.media.MediaItem;
import com.siemens.ct.max.ui.media.TextItem;
import com.siemens.ct.max.xml.BinaryPageCompiler;
import com.siemens.ct.max.xml.DocumentLoader;
import com.siemens.ct.max.xml.DocumentWriter;
import com.siemens.ct.max.xml.MadlTokens;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;
import stubs.server.ContentServer;

/** Jobs 3 and 4: pages from the content server, compiled on the phone or binary, and the cache. */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.siemens.ct.max.Max", jad = "target/Max.jad")
public class MaxContentTest {

    @Test
    public void pagesAreFetchedShownCachedAndReloaded() throws Exception {
        // Every test that starts the server stops it in its finally block, so the server stops
        // even when an assertion fails.
        ContentServer server = Site.start();
        try {
            // A limit large enough to keep the index and both pages; it is lowered to 800 further
            // down to force an eviction.
            ResourceCache.maxCacheSize = 1000;
            Site.openNews();
            Page index = MainCanvas.getInstance().getCurrent();
            // The labels are listed in the order of the index's children, so elementAt(1) below is
            // Alerts.
            assertEquals("[Sport, Alerts, Tone, Game, Pack, Card]", Site.labels(index));
            assertEquals(5, ((MenuItem) index.getChildren().elementAt(1)).getType()); // checkbox
            // The checkbox is backed by the variable alerts, which reads as the string false
            // before anything is toggled.
            assertEquals("false", Settings.get("alerts")); // variable
            MediaGroup media = (MediaGroup) index.getMedia();
            assertEquals("Today's news", ((TextItem) media.getItems()[0]).getText());
            assertTrue(media.getItems()[1] instanceof ImageItem); // img src fetched while compiling
            // Requests are recorded in the order they arrive, so entry 0 is the index and entry 1
            // is the image fetched while the index was compiled.
            assertTrue(server.requests().get(0).contains("x-max-version=1.0.0"));
            assertTrue(server.requests().get(1), server.requests().get(1).startsWith("GET /dot.png {accept")
                    && server.requests().get(1).contains("cookie=session="));

            // The second argument is the id of the page expected once Sport is selected.
            Site.select("Sport", "sport");
            assertEquals("Goals: 3", ((TextItem) MainCanvas.getInstance().getCurrent().getMedia()).getText());
            assertEquals(6, ((MenuItem) MainCanvas.getInstance().getCurrent().getChildren().elementAt(0)).getType());
            File cache = new File(MidletHarness.fsRoot, "0:/Java/cache");
            // One file per cached document: the index, Sport, and the page that returning to News
            // opens.
            assertEquals(3, cache.list().length); // two pages and the index
            // The request count is kept for two uses: to prove that the next navigation sends
            // nothing, and as the position of the first request the reload sends.
            int fetched = server.requests().size();
            Site.select("News", "index");
            assertEquals("served from the cache", fetched, server.requests().size());

            // the reload dialog fetches anew; past the size limit the least recently used page goes
            ResourceCache.maxCacheSize = 800;
            MidletHarness.press(-11);
            Site.answerFirst("question", "index"); // reload
            // The reload request is the first one recorded after the saved count, and its first 16
            // characters hold the method and path.
            assertEquals("GET /index.xmadl", server.requests().get(fetched).substring(0, 16));
            // The pause gives the cache time to write and evict before its files are counted; with
            // the limit at 800, one of the three files goes.
            MidletHarness.pause(500);
            assertEquals(2, cache.list().length);
        } finally {
            server.stop();
        }
    }

    @Test
    public void compilerOutputAndServerAnswers() throws Exception {
        // A single state whose one transition points back to itself through the anchor #a.
        byte[] xml = "<madl><body><state id=\"a\" label=\"b\"><transition label=\"c\" dest=\"#a\"/></state></body></madl>".getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The parser is given the stream and its length; the written bytes are then compared as a
        // whole.
        new DocumentWriter().write(new BinaryPageCompiler(new MadlTokens(), null).parse(new ByteArrayInputStream(xml), xml.length), out);
        // version, format, metadata size, string table size, two name tables, body length, no values;
        // the strings a b c #a; the table of state ids; the body
        assertEquals(Arrays.toString(new byte[] {1, 6, 0, 0, 13, 0, 8, 0, 0, 0, 17, 0, 0, 0,
                1, 0, 'a', 1, 0, 'b', 1, 0, 'c', 2, 0, '#', 'a', 1, 0, 'a', 1, 0, 'a', 0, 0,
                -1, 0x69, 0, 0, 0x6c, 1, 0, -2, 0x6c, 2, 0, 0x64, 3, 0, '/', '/', 0}), Arrays.toString(out.toByteArray()));
        // groups nested in a group, each closed before its sibling: the page keeps their order
        xml = ("<madl><body><state id=\"p\" label=\"P\"><seq><par><simpletext value=\"A\"/></par><seq><simpletext value=\"B\"/></seq>"
                + "<par><simpletext value=\"C\"/></par><simpletext value=\"D\"/></seq></state></body></madl>").getBytes();
        // The same buffer is emptied so that it holds only the second document.
        out.reset();
        new DocumentWriter().write(new BinaryPageCompiler(new MadlTokens(), null).parse(new ByteArrayInputStream(xml), xml.length), out);
        DocumentLoader loader = new DocumentLoader();
        // The binary form is read back into a fresh CachedContent, so state p is rebuilt from the
        // written bytes alone.
        loader.load(new ByteArrayInputStream(out.toByteArray()), new CachedContent());
        MediaItem[] items = ((MediaGroup) loader.loadEntry("p").getMedia()).getItems();
        // The two par groups stay groups holding A and C at indexes 0 and 2. B, from the seq
        // nested in the outer seq, sits at index 1 as a plain text item, and D follows at index 3.
        assertEquals("A B C D", ((TextItem) ((MediaGroup) items[0]).getItems()[0]).getText() + " " + ((TextItem) items[1]).getText()
                + " " + ((TextItem) ((MediaGroup) items[2]).getItems()[0]).getText() + " " + ((TextItem) items[3]).getText());

        ContentServer server = Site.start();
        try {
            Site.waitFor(null, null); // Max has started
            SmsHttpClient http = SmsHttpClient.getInstance();
            // The redirect from old.bmadl must end at the bytes of sport.bmadl in the site folder.
            assertEquals(Arrays.toString(Files.readAllBytes(new File(Site.ROOT, "sport.bmadl").toPath())),
                    Arrays.toString(http.download("http://127.0.0.1:8680/old.bmadl", null))); // a redirect
            // A missing page must end in error 221 from the client.
            assertEquals(221, Site.errorOf("http://127.0.0.1:8680/missing.xmadl"));
            assertEquals(223, Site.errorOf("http://127.0.0.1:8680/secret.xmadl")); // 401
        } finally {
            server.stop();
        }
    }
}
