package com.velrerix.bikeometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.harness.MidletHarness;
import stubs.harness.MidletRunner;
import stubs.harness.MidletTest;

/** J15: menu 1 lists the tours; a tour is created with waypoints, edited and deleted. */
@RunWith(MidletRunner.class)
@MidletTest(midlet = "com.velrerix.bikeometer.BikeOMeter", jad = "target/BikeOMeter.jad")
public class TourEditTest {

    /** From the first start through the wizard to the tour list (menu 1). */
    static void toTourList() throws Exception {
        RideRecordingTest.finishWizard();
        // Rows count from 0: row 1 is the second entry of the main menu.
        row(1);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitForText("New tour\nDownload tour\nImport tour", 10000);
    }

    /** Moves the focus of the current list to the top, then down to the row, key by key. */
    static void row(int r) {
        List list = (List) MidletHarness.current();
        // One UP press more than the list has rows reaches the top from any row, as long as the
        // focus stops at the first row.
        for (int i = 0; i <= list.size(); i++) {
            MidletHarness.press(MidletHarness.UP);
        }
        for (int i = 0; i < r; i++) {
            MidletHarness.press(MidletHarness.DOWN);
        }
        // Gives the midlet time to handle the last key before the caller's next action.
        MidletHarness.pause(300);
    }

    @Test
    public void tourIsCreatedEditedAndDeleted() throws Exception {
        toTourList();
        // The form's fields are filled through their objects rather than key by key.
        DisplayController ui = BikeOMeter.trackScreen;
        TourMenu tours = ui.getMainMenu();
        // The new list's focus is on row 0, New tour.
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitForText("From ride\nEmpty tour", 10000);
        row(1);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitForText("Empty tour\nName *", 10000);
        ui.tourStartField.setString("Town");
        ui.tourEndField.setString("Port");
        ui.timeField.setString("12.5");
        // saved without a name: the message closes to the form, with what was typed still there
        tours.commandAction(ui.nextCommand, ui.nameField);
        MidletHarness.waitForText("Please fill in all fields marked *.", 10000);
        MidletHarness.command("OK");
        MidletHarness.waitForText("Start *Town", 10000);
        ui.nameField.setString("Hill");
        // the form's item commands, as the window hands them to the item's listener
        tours.commandAction(ui.confirmCommand, ui.distanceItem);
        MidletHarness.waitForText("New waypoint\nTown", 10000);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitForText("Position", 10000);
        ui.waypointNameField.setString("Bridge");
        ui.weightField.setString("5.2");
        // retryCommand on the waypoint form saves the waypoint, and the waypoint list shows again.
        ui.getSummaryView().commandAction(ui.retryCommand, ui.waypointNameField);
        MidletHarness.waitForText("Town\nBridge", 10000);
        // The command with the empty label is Back; it closes the list to the tour form.
        MidletHarness.command("");
        MidletHarness.waitForText("Name *Hill", 10000);
        tours.commandAction(ui.nextCommand, ui.nameField);
        MidletHarness.waitForText("Tour saved.", 10000);
        MidletHarness.command("OK");
        MidletHarness.waitForText("Import tour\nHill", 10000);

        // Row 3 is the first tour, after New tour, Download tour and Import tour.
        row(3);
        MidletHarness.command("Edit");
        MidletHarness.waitForText("Name *Hill", 10000);
        ui.nameField.setString("Hill 2");
        tours.commandAction(ui.applyCommand, ui.nameField);
        MidletHarness.waitForText("Tour changed.", 10000);
        MidletHarness.command("OK");
        MidletHarness.waitForText("Import tour\nHill 2", 10000);
        // Looking up the new name shows that the rename reached the store.
        String id = BikeOMeter.getDbBuffer().lookupValue(BikeOMeter.rideStorage, "Hill 2");
        assertEquals(2, tours.tourData.countRecords(BikeOMeter.rideStorage, id + "_tour"));

        row(3);
        MidletHarness.command("Delete");
        MidletHarness.command("Yes");
        MidletHarness.waitForText("Tours\nNew tour\nDownload tour\nImport tour", 10000);
        assertFalse(MidletHarness.screenText().endsWith("Hill 2"));
        // Deleting removes the tour's stored records as well as its row.
        assertFalse(BikeOMeter.rideStorage.exists(id + "_tour"));
    }
}
