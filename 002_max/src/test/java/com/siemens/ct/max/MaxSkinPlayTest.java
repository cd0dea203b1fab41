package com.siemens.ct.max;

import static com.siemens.ct.max.MaxNavigationTest.page;
import static com.siemens.ct.max.MaxNavigationTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.siemens.ct.max.ui.MainCanvas;
import com.siemens.ct.max.ui.skin.Animation;
import com.siemens.ct.max.ui.skin.AnimationState;
import com.siemens.ct.max.ui.skin.SkinBase;
import com.siemens.ct.max.ui.skin.SkinManager;
import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;
import stubs.server.ContentServer;

/** Job 7: the JAD's Standard-Skin downloaded from the content server; avatar animations 100-107 and sounds 200-205. */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.siemens.ct.max.Max", jad = "target/Max.jad")
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the skin downloaded first plays in the tests after
public class MaxSkinPlayTest {

    @Test
    public void downloadInstallsTheStandardSkin() throws Exception {
        // site is what the content server serves; src is where the skin is built.
        File site = new File(MidletHarness.fsRoot, "site"), src = new File(MidletHarness.fsRoot, "src/ocean");
        MaxSkinTest.tinySkin(src, "ocean");
        site.mkdirs();
        // The server offers the skin as a .mask packed from src.
        Files.write(new File(site, "ocean.mask").toPath(), MaxSkinTest.mask(src));
        ContentServer server = new ContentServer(site, ContentServer.DEFAULT_PORT);
        try {
            MidletHarness.press('1');
            page("home");
            select("Settings");
            page("settings");
            select("Skin");
            page("skinChooser");
            select("Download skin");
            // The sec-i prompt opens on Once; two steps down reach Always.
            Site.waitFor("sec-i", "Once");
            MidletHarness.press(MidletHarness.DOWN);
            MidletHarness.press(MidletHarness.DOWN);
            Site.waitFor("sec-i", "Always");
            MidletHarness.press(MidletHarness.FIRE);
            Site.waitFor("skinChooser", "Theme"); // the download entry gone, the standard skin after the built-in ones
            assertEquals("[Theme, minimal, Ocean]", Site.labels(MainCanvas.getInstance().getCurrent()));
            // The skin is installed as a compiled .bmask under the skins folder. The downloaded
            // .mask is not left in Misc.
            assertTrue(new File(MaxSkinTest.skins, "ocean/ocean.bmask").isFile());
            assertFalse(new File(MidletHarness.fsRoot, "0:/Misc/ocean.mask").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void previewPlaysTheAvatarAndItsSound() throws Exception {
        // Relies on the download test, run before this one, having left the skin chooser open with
        // Ocean on it.
        select("Ocean");
        page("skinHandler");
        // 320 is speak; its animations are 101 then 100, with sound 201.
        final AnimationState speak = SkinManager.getCurrentSkin().getAnimation(320); // the state the page shows
        assertEquals("201", sound(speak));
        MidletHarness.waitFor("idle played to its last frame", 10000, new MidletHarness.Condition() {
            public boolean holds() {
                // Reaching the last frame of 100 shows that speak's sequence ran to its end.
                return speak.getAnimation().getAnimationId() == 100 && speak.getAnimation().isFinished();
            }
        });
    }

    /**
     * Only fields declared on the object's own class are found, not inherited ones.
     */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * The id of the state's sound, whose locator must name a file of the skin (this host has no
     * sound device for sampled audio, so no player is made for it and none plays), else "".
     */
    static String sound(AnimationState state) throws Exception {
        // A state without sound gives "".
        Object sound = field(state, "currentSound");
        if (sound == null) {
            return "";
        }
        String src = (String) field(sound, "source");
        // The locator is basePath + "skin/" + a path under the skins folder; the 5 skips "skin/".
        assertTrue(src, src.startsWith(AppSettings.basePath + "skin/") && src.endsWith(".wav")
                && new File(MaxSkinTest.skins, src.substring(AppSettings.basePath.length() + 5)).isFile());
        return "" + field(sound, "type");
    }

    /** Per skin:// name (idle, speak, appear, ...): the state id, its animations' ids and its sound. */
    static String states(SkinBase skin) throws Exception {
        StringBuilder out = new StringBuilder("" + SkinManager.getResourceIdForUri("skin://other"));
        for (String name : MaxSkinTest.NAMES) {
            AnimationState state = skin.getAnimation(SkinManager.getResourceIdForUri("skin://" + name));
            out.append(' ').append(SkinManager.getResourceIdForUri("skin://" + name)).append(':');
            for (Animation a : state.getAnimations()) {
                out.append(a.getAnimationId()).append(',');
            }
            out.append(sound(state));
        }
        return out.toString();
    }

    @Test
    public void rulesBmaskFieldsStatesAndFrames() throws Exception {
        // The canvas is paused so its own painting leaves the animation's frame counter to the
        // paints below.
        MainCanvas.getInstance().pause(); // the avatar painted here only
        try {
            // the .bmask's fields: screen 132x176 (0xD0 112, 0xC9 112), text panel 80 wide at 20, 100
            // high (101, 110, 109), layout 2 (0xD0 113), menu 100 high (0xC9 113)
            SkinBase s = SkinManager.getCurrentSkin();
            assertEquals("132x176 80 20 100 2 100", s.getScreenWidth() + "x" + s.getLeftOffset() + " " + s.getWidthValue()
                    + " " + s.getLoadTimeout() + " " + s.getHeightValue() + " " + s.getTextHeight() + " " + s.getTextBaseline());
            // the states by skin:// name (others speak): their animations and sound
            assertEquals("320 330:100, 320:101,100,201 300:102,200 310:103,205 340:104,100,203"
                    + " 350:105,100,202 360:106,100, 345:107,100,204", states(s));
            // happy's frames 0,1,2, then idle's 0,1,2,1,0 in a loop, at 10 + 4 (0xED 112), 100 - 8 (0xD4);
            // after a reset of the state the same again
            AnimationState happy = s.getAnimation(340);
            Image screen = Image.createImage(132, 176);
            // px[0] is the sprite's corner, px[1] the pixel just left of it.
            int[] px = new int[2];
            for (int round = 0; round < 2; round++) {
                String seen = "";
                for (int i = 0; i < 10; i++) {
                    happy.paint(screen.getGraphics(), false);
                    screen.getRGB(px, 0, 1, 14, 92, 1, 1); // the sprite's corner, and the pixel left of it
                    screen.getRGB(px, 1, 1, 13, 92, 1, 1);
                    for (int f = 0; f < 3; f++) {
                        // Frame f is filled with hue f/3 at saturation 0.6 and brightness 0.9;
                        // alpha is masked off before comparing.
                        seen += (px[0] & 0xFFFFFF) == (Color.getHSBColor(f / 3f, 0.6f, 0.9f).getRGB() & 0xFFFFFF) ? f : "";
                    }
                    // Anything but the grey 0x808080 left of the sprite marks it drawn too far
                    // left.
                    seen += (px[1] & 0xFFFFFF) == 0x808080 ? "" : "?";
                }
                // Ten paints: happy 0,1,2, idle 0,1,2,1,0, then idle again 0,1, giving
                // "0120121001".
                assertEquals(seen, "0120121001", seen); // a reset animation starts on its sequence's first frame
                happy.reset();
            }

            // the built-in Hugo skin (DefaultSkin's values) with placeholders for its art and sounds
            File hugo = new File(MaxSkinTest.skins, "skin-132x176-hugo2");
            // Entries follow NAMES order; png takes the third number first, then the first two.
            String[] sizes = {"50x129x6", "50x128x2", "50x128x8", "49x126x6", "50x128x5", "50x131x4", "49x129x2", "50x129x6"};
            for (int i = 0; i < 8; i++) {
                String[] wh = sizes[i].split("x");
                String n = MaxSkinTest.NAMES[i];
                MaxSkinTest.png(new File(hugo, "animations/" + n + "/" + n + "1.png"), Integer.parseInt(wh[2]),
                        Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
                MaxSkinTest.wav(new File(hugo, "sounds/wav/" + n + ".wav"));
            }
            // The built-in skin is chosen by its display name.
            SkinManager.setSkin("Hugo outdoor");
            s = SkinManager.getCurrentSkin();
            assertEquals("132x176 83 20 135", s.getScreenWidth() + "x" + s.getLeftOffset() + " " + s.getWidthValue()
                    + " " + s.getLoadTimeout() + " " + s.getHeightValue());
            // Unlike Ocean, happy (340) and 345 end without an idle 100 after them.
            assertEquals("320 330:100, 320:101,100,201 300:102,200 310:103,205 340:104,203 350:105,100,202 360:106,"
                    + " 345:107,204", states(s));
        } finally {
            // Resumed in finally, so later tests get a running canvas even after a failure.
            MainCanvas.getInstance().resume();
        }
    }
}
