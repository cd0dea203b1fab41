/*
 * Builds a page in code, shows it and checks the device actions started by its items. Each item
 * gets Property handlers through handler(), and the page reaches the screen when a RequestPool
 * request is enqueued on ActionDispatcher. Selecting Browser must record its URI as a platform
 * request, and selecting Light must turn the backlight on. The test then returns home and selects
 * Exit, which must clear Max.instance.
 */
package com.siemens.ct.max;

import static com.siemens.ct.max.MaxNavigationTest.page;
import static com.siemens.ct.max.MaxNavigationTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.siemens.ct.max.controller.ActionDispatcher;
import com.siemens.ct.max.controller.RequestPool;
import com.siemens.ct.max.controller.ScreenNavigator;
import com.siemens.ct.max.model.MenuItem;
import com.siemens.ct.max.model.Page;
import com.siemens.ct.max.model.Property;
import com.siemens.mp.game.Light;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;

/** Job 13: backlight, vibrate and browser actions from a page's items, then Exit from the home menu. */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.siemens.ct.max.Max", jad = "target/Max.jad")
public class MaxDeviceTest {

    /**
     * Creates a handler from an action URI and a value, adds an optional text under key, and
     * attaches it to the item. The Property is returned so a caller can change it further.
     */
    static Property handler(MenuItem item, String action, String value, String key, String text) {
        Property handler = new Property(action, value);
        if (key != null) {
            handler.putText(key, text);
        }
        item.addHandler(handler);
        return handler;
    }

    @Test
    public void backlightVibrateBrowserAndExit() throws Exception {
        page("home");
        // The page hangs under the root screen, so the page's home key leads back to home.
        Page device = new Page("device", "Device", ScreenNavigator.getRootScreen());
        device.setWidth(320);
        MenuItem browser = new MenuItem((byte) 1, "Browser", null);
        handler(browser, "action://browser", null, "uri", "http://127.0.0.1:8680/help.html");
        device.addChild(browser);
        MenuItem light = new MenuItem((byte) 1, "Light", null);
        handler(light, "action://light", "on", null, null);
        // A second handler on the same item: one selection runs both the light and the vibrator
        // action.
        handler(light, "action://vibrator", "vibrate", "duration", "200");
        device.addChild(light);
        // The page is not shown directly; it is queued as a request, as the application's own
        // actions are.
        ActionDispatcher.enqueue(RequestPool.getInstance().obtainPage(device));
        page("device");
        select("Browser");
        MidletHarness.pause(300);
        assertEquals("[http://127.0.0.1:8680/help.html]", MidletHarness.platformRequests.toString());
        // The light is switched off first, so isOn afterwards can only come from the item's
        // handler.
        Light.setLightOff();
        select("Light");
        MidletHarness.pause(300);
        assertTrue(Light.isOn());
        MidletHarness.press('1');
        page("home");
        select("Exit");
        // Exit is finished only when Max.instance is null, which may take up to 20 seconds.
        MidletHarness.waitFor("the exit", 20000, new MidletHarness.Condition() {
            public boolean holds() {
                return Max.instance == null;
            }
        });
    }
}
