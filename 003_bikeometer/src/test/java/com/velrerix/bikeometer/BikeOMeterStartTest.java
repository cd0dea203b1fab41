package com.velrerix.bikeometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;

/** On a fresh RMS Bike-o-Meter starts into the first-start wizard, and Next moves on. */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.velrerix.bikeometer.BikeOMeter", jad = "target/BikeOMeter.jad")
public class BikeOMeterStartTest {

    @Test
    public void freshStartShowsTheWizardAndNextMovesOn() throws Exception {
        waitForText("Welcome to Bike-o-Meter! Let's set up your bike computer.");
        Form form = (Form) MidletHarness.current();
        assertEquals("Bike-o-Meter", form.getTitle());
        // the defaults were stored, with the wizard still to be done (slot 0 = 0)
        assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("settings"));
        assertEquals(0, ((byte[]) BikeOMeter.dataHolder.fields[0])[0]);

        // the Next soft key (a form's soft keys belong to the window, so its command goes to the
        // form's listener as the window would hand it on)
        BikeOMeter.trackScreen.getHistoryView().commandAction(BikeOMeter.trackScreen.resetCommand, form);
        waitForText("Fix the phone in the handlebar holder.");
    }

    private static void waitForText(final String text) throws Exception {
        MidletHarness.waitFor("a form showing \"" + text + "\"", 30000, new MidletHarness.Condition() {
            public boolean holds() {
                Displayable d = MidletHarness.current();
                if (!(d instanceof Form)) {
                    return false;
                }
                Form form = (Form) d;
                for (int i = 0; i < form.size(); i++) {
                    if (form.get(i) instanceof StringItem && text.equals(((StringItem) form.get(i)).getText())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
