package com.siemens.ct.max;

import static com.siemens.ct.max.MaxNavigationTest.page;
import static com.siemens.ct.max.MaxNavigationTest.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.siemens.ct.max.ui.skin.SkinLoader;
import com.siemens.ct.max.ui.skin.SkinManager;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;

/** Job 7: skins (chooser, preview, activate, delete, .mask install), avatar animations and sounds. */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.siemens.ct.max.Max", jad = "target/Max.jad")
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the install leaves the canvas on its progress
public class MaxSkinTest {

    /**
     * The phone's skin folder, which the chooser lists and where the .mask install unpacks.
     */
    static final File skins = new File(MidletHarness.fsRoot, "0:/Java/skin");

    /**
     * A .bmask document: header (version 2, format 5, sizes of metadata, string table, the pages
     * of tags 0xD0/0xE6/0xDE and the body, value count; two bytes each, low byte first), string
     * table, pages (name, then key and body position pairs), body (a tag is a negative byte, 0x2F
     * ends it, an attribute is its code and a string index, text is 0 and a string index).
     */
    static class Bmask {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final List<String> strings = new ArrayList<String>();
        final List<Map<String, Integer>> pages = new ArrayList<Map<String, Integer>>();

        /**
         * One map per page, because bytes() always writes exactly three page blocks; a page passed
         * to tag() must be 0, 1 or 2.
         */
        Bmask() {
            for (int i = 0; i < 3; i++) {
                pages.add(new LinkedHashMap<String, Integer>());
            }
        }

        /**
         * The key records the body offset before the tag byte, so it points at the tag itself; a
         * null key adds no page entry.
         */
        Bmask tag(int page, String key, int tag) {
            if (key != null) {
                pages.get(page).put(key, body.size());
            }
            body.write(tag);
            return this;
        }

        Bmask attr(int code, String value) {
            body.write(code);
            return ref(value);
        }

        /**
         * A text element closes itself: tag, 0, string index, then 0x2F.
         */
        Bmask text(int tag, String value) {
            body.write(tag);
            body.write(0);
            return ref(value).end();
        }

        Bmask end() {
            body.write(0x2F);
            return this;
        }

        /**
         * Each string is stored once, and every reference uses the index of its first occurrence.
         */
        Bmask ref(String s) {
            if (!strings.contains(s)) {
                strings.add(s);
            }
            short2(body, strings.indexOf(s));
            return this;
        }

        /**
         * Low byte first. write() keeps only the low eight bits, so only 0 to 0xFFFF round-trip;
         * 300 becomes 0x2C, 0x01.
         */
        static void short2(ByteArrayOutputStream out, int v) {
            out.write(v & 0xFF);
            out.write(v >> 8);
        }

        /**
         * The prefix counts characters, so a string must encode to one byte per character for the
         * prefix to match the bytes written.
         */
        static void string(ByteArrayOutputStream out, String s) {
            short2(out, s.length());
            out.write(s.getBytes(), 0, s.length());
        }

        /**
         * This appends to body, so call it once per Bmask; a second call adds another 0x2F.
         */
        byte[] bytes() {
            body.write(0x2F); // the spare last byte
            ByteArrayOutputStream table = new ByteArrayOutputStream();
            for (String s : strings) {
                string(table, s);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream[] blocks = new ByteArrayOutputStream[3];
            // Header in the order of the class comment: version, format, metadata size (0), string
            // table size, then three page sizes.
            out.write(2);
            out.write(5);
            short2(out, 0);
            short2(out, table.size());
            // A page's size goes into the header before its bytes, so each block is built here and
            // written after the table.
            for (int i = 0; i < 3; i++) {
                blocks[i] = new ByteArrayOutputStream();
                string(blocks[i], "p" + i);
                for (Map.Entry<String, Integer> e : pages.get(i).entrySet()) {
                    string(blocks[i], e.getKey());
                    short2(blocks[i], e.getValue());
                }
                short2(out, blocks[i].size());
            }
            short2(out, body.size());
            short2(out, 0);
            out.write(table.toByteArray(), 0, table.size());
            for (int i = 0; i < 3; i++) {
                out.write(blocks[i].toByteArray(), 0, blocks[i].size());
            }
            out.write(body.toByteArray(), 0, body.size());
            return out.toByteArray();
        }
    }

    /** A sheet of frames w x h, each frame a plain colour (a single frame grey): a blank placeholder for missing art. */
    static void png(File file, int frames, int w, int h) throws Exception {
        file.getParentFile().mkdirs();
        // Frames sit side by side, so three 40x60 frames make a 120x60 sheet.
        BufferedImage img = new BufferedImage(frames * w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < frames; i++) {
            java.awt.Graphics g = img.getGraphics();
            // Hues spread evenly so neighbouring frames differ: three frames get hues 0, 1/3 and
            // 2/3.
            g.setColor(frames == 1 ? Color.GRAY : Color.getHSBColor(i / (float) frames, 0.6f, 0.9f));
            g.fillRect(i * w, 0, w, h);
        }
        ImageIO.write(img, "png", file);
    }

    /** A tenth of a second of silence: a blank placeholder for a missing sound. */
    static void wav(File file) throws Exception {
        file.getParentFile().mkdirs();
        // 800 zero bytes of 8 kHz, 8-bit signed mono are 800 frames, a tenth of a second of
        // silence.
        AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(new byte[800]),
                new AudioFormat(8000, 8, 1, true, false), 800), AudioFileFormat.Type.WAVE, file);
    }

    /**
     * Opens a keyless 0xCC element on page 1 that loops the animation; the caller closes it with
     * end().
     */
    static Bmask loop(Bmask b, String anim) {
        return b.tag(1, null, 0xCC).attr(111, "loop").text(0xE0, anim);
    }

    /** The animations 100-107 by name; the states 300-360 and the sounds 200-205 share these names. */
    static final String[] NAMES = {"idle", "speak", "appear", "disappear", "happy", "laugh", "download", "unhappy"};

    /**
     * The skin "name": a .bmask with layout, colours, the animations 100-107 (three frames, idle
     * five, 40x60 at 10,100) and the sequences (the state's animation, then idle in a loop but after
     * appear and disappear, and the sound of its name, none for idle and download), art and sounds.
     */
    static byte[] tinySkin(File dir, String name) throws Exception {
        Bmask b = new Bmask();
        // This 0xD0 element stays open until the end() after the 0xD4 text, so the elements in
        // between are its children.
        b.tag(0, "1", 0xD0).attr(112, "132").attr(113, "2").attr(101, "80").attr(110, "20").attr(109, "100");
        b.tag(0, null, 0xC9).attr(112, "176").attr(113, "100").attr(98, "A8D4F8").attr(99, "004488").end();
        b.tag(0, null, 0xC8).attr(97, "E8F4F8").end().tag(0, null, 0xCA).attr(97, "F89000").end();
        b.tag(0, null, 0xED).attr(112, "4").attr(113, "100").attr(99, "F7F3EF").attr(100, "FFFFFF").end();
        b.tag(0, null, 0xF1).attr(108, "anim/").end().tag(0, null, 0xF4).attr(108, "img/").end();
        b.tag(0, null, 0xF3).attr(108, "wav/").end().text(0xF0, ".png").text(0xEF, "background").text(0xD4, "8").end();
        for (String n : NAMES) {
            String a = n + "Anim";
            // Keyed on page 2 by the animation name, which with "1" gives the art file; idle's
            // sequence 0,1,2,1,0 plays five frames from a three-frame sheet.
            b.tag(2, a, 0xDE).attr(111, "default").attr(112, "60").attr(113, "40").attr(115, "10").attr(116, "100");
            b.text(0xD7, a).text(0xD8, "1").text(0xDD, n.equals("idle") ? "0,1,2,1,0" : "0,1,2").end();
            png(new File(dir, "anim/" + a + "1.png"), 3, 40, 60);
            // The state is keyed on page 1 by its bare name and closed by the end() after the
            // sound.
            b.tag(1, n, 0xE6);
            if (!n.equals("idle")) {
                b.text(0xE0, a);
            }
            if (!n.endsWith("appear")) { // appear and disappear end on their last frame
                loop(b, "idleAnim").end();
            }
            if (!n.equals("idle") && !n.equals("download")) {
                b.text(0xDF, n);
                wav(new File(dir, "wav/" + n + ".wav"));
            }
            b.end();
        }
        png(new File(dir, "img/background.png"), 1, 132, 176);
        // The only call to bytes(); maskInstallsSkin compares these bytes with the installed file.
        byte[] bytes = b.bytes();
        Files.write(new File(dir, name + ".bmask").toPath(), bytes);
        return bytes;
    }

    @Test
    public void chooserPreviewActivateDelete() throws Exception {
        tinySkin(new File(skins, "tiny"), "tiny");
        MidletHarness.press('1');
        page("home");
        select("Settings");
        page("settings");
        select("Skin");
        assertEquals(4, page("skinChooser").getChildCount()); // Download skin, Theme, minimal, tiny
        select("tiny");
        page("skinHandler");
        assertTrue(SkinManager.getCurrentSkin() instanceof SkinLoader); // the preview
        select("Activate");
        page("skinChooser");
        assertEquals("tiny", SkinManager.getInitialSkinName());
        select("tiny");
        page("skinHandler");
        MaxNavigationTest.waitForMenu();
        MidletHarness.press(MidletHarness.SOFT1); // the left soft key: Delete
        // Delete first asks a question; wait until its Yes item exists and the media panel is
        // playing it.
        MidletHarness.waitFor("the question", 20000, new MidletHarness.Condition() {
            public boolean holds() throws Exception {
                return page("skinHandler").findChild("Yes") != null && MaxNavigationTest.canvas.getMediaPanel().isActive();
            }
        });
        MidletHarness.pause(2000); // the question written out
        MidletHarness.press(MidletHarness.FIRE); // past the question
        MaxNavigationTest.waitForMenu();
        MidletHarness.press(MidletHarness.FIRE); // Yes
        MidletHarness.pause(1000);
        MidletHarness.press(MidletHarness.FIRE); // the new skin shows the question again
        page("skinChooser");
        MidletHarness.pause(500);
        // Deleting removes the whole skin folder, and the chooser drops back to three entries.
        assertFalse(new File(skins, "tiny").exists());
        assertEquals(3, page("skinChooser").getChildCount());
    }

    /** A .mask archive: three digits for the count, per file three for the name length, the name, five for the size; then the data. */
    static byte[] mask(File dir) throws Exception {
        // Separate streams, because the header lists every entry and size before any data.
        ByteArrayOutputStream head = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
        List<File> files = new ArrayList<File>();
        // The root folder is the first entry, named after the folder itself.
        files.add(dir); // folders are entries "name/" without data
        collect(dir, files);
        head.write(String.format("%03d", files.size()).getBytes());
        for (File f : files) {
            // Entry names start with the folder's name, as in "mskin/anim/idleAnim1.png".
            String name = dir.getName() + f.getPath().substring(dir.getPath().length()) + (f.isDirectory() ? "/" : "");
            byte[] bytes = f.isDirectory() ? new byte[0] : Files.readAllBytes(f.toPath());
            // Fixed widths: names up to 999 characters, files up to 99999 bytes; the root gives
            // "006mskin/00000".
            head.write(String.format("%03d%s%05d", name.length(), name, bytes.length).getBytes());
            data.write(bytes);
        }
        data.writeTo(head);
        return head.toByteArray();
    }

    /**
     * A folder is listed before its contents, so the installer meets every folder before the files
     * in it.
     */
    static void collect(File f, List<File> out) {
        for (File c : f.listFiles()) {
            out.add(c);
            if (c.isDirectory()) {
                collect(c, out);
            }
        }
    }

    @Test
    public void maskInstallsSkin() throws Exception {
        MidletHarness.press('1');
        page("home");
        File src = new File(MidletHarness.fsRoot, "src/mskin");
        byte[] bmask = tinySkin(src, "mskin");
        File mask = new File(MidletHarness.fsRoot, "0:/Misc/mskin.mask"); // the folder for its type
        Files.write(mask.toPath(), mask(src));
        // Expected to unpack the archive into the skin folder and remove the .mask, as the checks
        // below show.
        assertTrue(SkinManager.deleteSkinFile("mskin.mask"));
        assertArrayEquals(bmask, Files.readAllBytes(new File(skins, "mskin/mskin.bmask").toPath()));
        assertFalse(mask.exists());
        assertTrue(java.util.Arrays.asList(SkinManager.listSkins()).contains("mskin"));
    }
}
