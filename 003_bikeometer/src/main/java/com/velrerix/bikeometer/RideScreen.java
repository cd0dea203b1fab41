/*
 * Drives the ride-browsing screens: a list of stored dates, the list of trips for one date, a
 * details form for one trip, a text editor for its name or note, and a list of its markers. The
 * load methods fill the name arrays from the sensor store and return DisplayController.state on
 * success or DisplayController.pendingAction on failure. The show methods rebuild one of the
 * owner's shared widgets, set DisplayController.rideIndex to that screen's code and make it
 * current. Both commandAction overloads dispatch on that code, on DisplayController.alertAction or
 * on CockpitCanvas.screenId, mostly by asking the main screen to transitionState. The folder
 * methods share rideName and pathBuilder, so checkRideFolder has to run before loadRideData,
 * backupRide, checkBackupFolder, checkRideFolderExists and restoreRideFolder.
 */
package com.velrerix.bikeometer;

import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

/**
 * Listens both to item commands on the trip details form and to screen commands on the list, the
 * form, the text editor and the alerts it shows. Every screen it builds belongs to owner and is
 * reused, so each show method first clears the widget's items and commands before filling it
 * again.
 */
class RideScreen implements CommandListener, ItemCommandListener {

    /**
     * Supplies every widget, command and shared buffer used here; this class creates no screens of
     * its own.
     */
    private final DisplayController owner;
    /**
     * Filled by loadDirectoryList with the text of dataHolder field 14, or with the literal "null"
     * when that read fails. showDirectoryList and the date-list SELECT branch compare it with
     * "null" to decide whether row 0 is the extra entry.
     */
    private StringBuffer selectedName = new StringBuffer();
    private Display display;

    /**
     * Taken from BikeOMeter.getSensorStore() in the constructor and used only for exportRide in
     * loadRideData and backupRide. Every other storage call goes through BikeOMeter.sensorStore
     * directly.
     */
    private TripRecorder rideStore;

    private byte pendingState = -1;
    /**
     * List position captured when the save command is pressed on the trip list; checkRideFolder
     * reads the ride name from this index rather than from the current selection.
     */
    private int selectedIndex = 0;

    /**
     * Scratch buffer shared by all folder methods; each one resets its length before building a
     * path, so the calls must not overlap.
     */
    private StringBuffer pathBuilder = new StringBuffer();
    /**
     * Set to 65 when the editor opens for the ride name and to 66 when it opens for the note.
     * Together with rideIndex 68 it tells the OK and cancel branches which buffer the editor text
     * belongs to.
     */
    private byte pendingAction;

    /**
     * Filled from listDates by loadDirectoryList; when it is null or empty, showDirectoryList
     * shows the empty message instead of the list.
     */
    private String[] dirNames;
    /**
     * Filled by loadRideList for the date held in selectedRide and set to null by saveRideNames
     * once the trips are deleted. The alert-cancel branch returns to the list only while this
     * array is non-empty.
     */
    private String[] rideNames;   // lista de piese din director
    /**
     * Marker texts loaded by loadNotes; showNotes skips entries that are null or the literal
     * "null".
     */
    private String[] notes = null;

    /**
     * indica modificari neparvenite salvate
     */
    private boolean hasUnsavedChanges;

    /**
     * Set only by checkRideFolder from the list row at selectedIndex; every later folder path is
     * built from this value.
     */
    private String rideName = null;

    /**
     * Set by startRide to true when the trip's stored distance is positive and to false otherwise.
     * It decides whether the detail items get the stop command and whether leaving the form goes
     * to the main screen (state 9) or back to the lists.
     */
    public boolean hasSpeedReading = true;
    /**
     * Holds either the date row picked in the date list or the text of string 47 for the extra
     * entry. loadRideList uses it as the date, and the exit paths compare it with string 47 to
     * decide whether to reopen the date list or the trip list.
     */
    public StringBuffer selectedRide = new StringBuffer();

    /**
     * Caches the store and the display; the cached display is used only by the "no" branches for
     * screen ids 57 and 304, while every other switch goes through owner.display.
     */
    RideScreen(DisplayController owner) {
        this.owner = owner;
        rideStore = BikeOMeter.getSensorStore();
        display = BikeOMeter.display;
    }

    /**
     * Rebuilds the shared list as the date list. It optionally adds string 47 as row 0 and then
     * adds the names in dirNames, so the date rows are shifted by one whenever that extra row is
     * present.
     */
    public void showDirectoryList() {
        owner.removeAllCommands(owner.rideList);
        ((List) owner.rideList).deleteAll();
        ((Displayable) owner.rideList).setTitle(LangStrings.getString(24));

        // The extra row is added only when loadDirectoryList could read field 14; the SELECT
        // branch for code 59 applies the same test, so both agree on what row 0 means.
        if (!selectedName.toString().equals("null")) {
            ((List) owner.rideList).append(LangStrings.getString(47), null);
        }

        if (dirNames != null && dirNames.length > 0) {
            try {
                // If the icon resource cannot be loaded or the icon append throws, the catch
                // appends the same names as plain text.
                owner.appendItemsWithIcon(
                        owner.rideList,
                        dirNames,
                        Image.createImage("/dirIcon.png")
                );
            } catch (Exception e) {
                owner.appendItems(owner.rideList, dirNames);
            }
            ((Displayable) owner.rideList).addCommand(owner.cancelCommand);
            ((Displayable) owner.rideList).setCommandListener(this);
            // Code 59 routes SELECT, cancel and OK on this list to the date-list branches of
            // commandAction.
            DisplayController.rideIndex = 59;
            BikeOMeter.currentScreen = owner.rideList;
            owner.display.setCurrent(owner.rideList);
        } else {
            // With no dates the message form is shown instead, and the list prepared above is left
            // off screen.
            showEmptyMessage();
        }
    }

    /**
     * Clears selectedName first so that repeated calls do not concatenate names. A failure to read
     * field 14 alone only stores "null" and still returns the unchanged state; only a failure of
     * listDates returns pendingAction.
     */
    public byte loadDirectoryList() {
        byte state = DisplayController.state;
        selectedName.delete(0, selectedName.length());

        try {
            dirNames = BikeOMeter.sensorStore.listDates();
            try {
                selectedName.append(((StringBuffer) BikeOMeter.dataHolder.fields[14]).toString());
            } catch (Exception e) {
                selectedName.append("null");
            }
        } catch (Exception e) {
            // In that case dirNames keeps whatever it held from an earlier call.
            state = DisplayController.pendingAction;
        }
        return state;
    }

    /**
     * Treats a null or empty result the same as an exception, so callers get pendingAction
     * whenever there is nothing to show for the date in selectedRide.
     */
    public byte loadRideList() {
        byte state = DisplayController.state;
        try {
            rideNames = BikeOMeter.sensorStore.listTripsForDate(selectedRide.toString());
            if (rideNames == null || rideNames.length == 0) {
                state = DisplayController.pendingAction;
            }
        } catch (Exception e) {
            state = DisplayController.pendingAction;
        }
        return state;
    }

    /**
     * Fills the shared form with the empty-list message from string 29 under code 75. OK and
     * cancel then reopen the report view, and back or exit asks for confirmation with alertAction
     * 75.
     */
    public void showEmptyMessage() {
        owner.mainForm.deleteAll();
        owner.removeAllCommands(owner.mainForm);
        // The two leading newlines push the message down from the top of the form.
        owner.mainForm.appendStaticItem(new StringItem(
                null,
                new StringBuffer().append("\n\n")
                .append(LangStrings.getString(29)).toString()));
        ((Displayable) owner.mainForm).addCommand(owner.okCommand);
        ((Displayable) owner.mainForm).addCommand(owner.backCommand);
        ((Displayable) owner.mainForm).addCommand(owner.cancelCommand);
        ((Displayable) owner.mainForm).setCommandListener(this);
        DisplayController.rideIndex = 75;
        ((Displayable) owner.mainForm).setTitle(LangStrings.getString(24));
        BikeOMeter.currentScreen = owner.mainForm;
        owner.display.setCurrent(owner.mainForm);
    }

    /**
     * Rebuilds the shared list as the trip list from rideNames and attaches the seven list
     * commands handled by the code-61 branches. It reads rideNames as it stands, so loadRideList
     * should have filled it beforehand.
     */
    public void showRideMenu() {
        ((List) owner.rideList).deleteAll();
        owner.removeAllCommands(owner.rideList);
        owner.fillList(owner.rideList, rideNames);
        ((Displayable) owner.rideList).addCommand(owner.exitCommand);
        ((Displayable) owner.rideList).addCommand(owner.lapCommand);
        ((Displayable) owner.rideList).addCommand(owner.addItemCommand);
        ((Displayable) owner.rideList).addCommand(owner.saveCommand);
        ((Displayable) owner.rideList).addCommand(owner.changeCommand);
        ((Displayable) owner.rideList).addCommand(owner.sendCommand);
        ((Displayable) owner.rideList).addCommand(owner.cancelCommand);
        ((Displayable) owner.rideList).setCommandListener(this);
        // Code 61 is checked by the lap, SELECT, add, change, send, save, back and cancel branches
        // of commandAction.
        DisplayController.rideIndex = 61;
        ((Displayable) owner.rideList).setTitle(LangStrings.getString(24));
        BikeOMeter.currentScreen = owner.rideList;
        owner.display.setCurrent(owner.rideList);
    }

    /**
     * Crream optiunile RideInfoMenu
     */
    public void showRideDetails() {
        // Fills the detail items from TripRecorder.rideRecord and attaches their item commands,
        // but does not put them on the form or show it; showDetailsForm does that and must follow.
        // The ride name is copied into owner.textBuffer and the note into owner.titleBuffer, and
        // from then on edits change only those buffers until saveRideData writes them back.
        owner.mainForm.deleteAll();

        ((Item) owner.titleItem).setLabel(LangStrings.getString(76));
        // textBuffer keeps the untouched name so that later comparisons with the editor text can
        // tell whether it changed.
        owner.textBuffer.delete(0, owner.textBuffer.length());
        owner.textBuffer.append(((StringBuffer) TripRecorder.rideRecord.fields[0]).toString());
        ((Item) owner.titleItem).addCommand(owner.okCommand);
        ((Item) owner.titleItem).addCommand(owner.pauseCommand);
        ((Item) owner.titleItem).setItemCommandListener(this);

        ((Item) owner.dateItem).setLabel(new StringBuffer()
                .append(LangStrings.getString(94))
                .append(" (dd/mm/yyyy)").toString());
        // Fields 1 to 3 are read as day, month and year; the month is stored from zero, so a
        // stored 0 is shown as 1. Numbers are not zero-padded, so day 5 of stored month 3 shows as
        // "5/4/" followed by the year.
        owner.dateItem.setText(new StringBuffer()
                .append(((byte[]) TripRecorder.rideRecord.fields[1])[0]).append("/")
                .append(((byte[]) TripRecorder.rideRecord.fields[2])[0] + 1).append("/")
                .append(((short[]) TripRecorder.rideRecord.fields[3])[0]).toString());
        ((Item) owner.dateItem).addCommand(owner.okCommand);
        ((Item) owner.dateItem).setItemCommandListener(this);

        ((Item) owner.distanceItem).setLabel(new StringBuffer()
                .append(LangStrings.getString(68)).append(" ").append("hhh:mm:ss").toString());
        // Shows fields 13, 14 and 15 joined by colons without padding, so 1, 5 and 9 appear as
        // "1:5:9" even though the label says hhh:mm:ss.
        owner.distanceItem.setText(new StringBuffer()
                .append(((short[]) TripRecorder.rideRecord.fields[13])[0]).append(":")
                .append(((byte[]) TripRecorder.rideRecord.fields[14])[0]).append(":")
                .append(((byte[]) TripRecorder.rideRecord.fields[15])[0]).toString());
        ((Item) owner.distanceItem).removeCommand(owner.stopCommand);
        ((Item) owner.distanceItem).removeCommand(owner.pauseCommand);
        ((Item) owner.distanceItem).addCommand(owner.okCommand);
        ((Item) owner.distanceItem).setItemCommandListener(this);

        // Distance from the short in field 16 and the byte in field 17; the average speed below is
        // built the same way from fields 20 and 21.
        float odometer = FileUtils.fromIntegerAndHundredths(
                ((short[]) TripRecorder.rideRecord.fields[16])[0],
                ((byte[]) TripRecorder.rideRecord.fields[17])[0]);
        float avgSpeed = FileUtils.fromIntegerAndHundredths(
                ((short[]) TripRecorder.rideRecord.fields[20])[0],
                ((byte[]) TripRecorder.rideRecord.fields[21])[0]);
        // Used only to pick which dataHolder text, field 16 or field 17, goes into the label item.
        byte speedUnit = ((byte[]) TripRecorder.rideRecord.fields[22])[0];

        ((Item) owner.labelItem).setLabel(LangStrings.getString(66));
        String odoValue;
        if (speedUnit == 0) {
            odoValue = ((StringBuffer) BikeOMeter.dataHolder.fields[16]).toString();
        } else {
            odoValue = ((StringBuffer) BikeOMeter.dataHolder.fields[17]).toString();
        }
        owner.labelItem.setText(odoValue);
        ((Item) owner.labelItem).addCommand(owner.okCommand);
        ((Item) owner.labelItem).setItemCommandListener(this);

        // When dataHolder field 6 is 0 the values stay as stored and the labels say km/h; any
        // other value switches the labels to miles and mph and converts both numbers.
        if (((byte[]) BikeOMeter.dataHolder.fields[6])[0] == 0) {
            ((Item) owner.pathItem).setLabel(new StringBuffer()
                    .append(LangStrings.getString(87))
                    .append(" (").append(LangStrings.getString(237)).append(") ").toString());
            ((Item) owner.infoItem).setLabel(new StringBuffer()
                    .append(LangStrings.getString(235))
                    .append(" (km/h) ").toString());
        } else {
            ((Item) owner.pathItem).setLabel(new StringBuffer()
                    .append(LangStrings.getString(87))
                    .append(" (").append(LangStrings.getString(238)).append(") ").toString());
            ((Item) owner.infoItem).setLabel(new StringBuffer()
                    .append(LangStrings.getString(235))
                    .append(" (mph) ").toString());
            // For example a stored 10.00 becomes 6.213712 before being cut to two decimals.
            float odoMiles = odometer * 0.6213712F;
            float speedMiles = avgSpeed * 0.6213712F;
            odometer = Float.parseFloat(FileUtils.formatDecimals(odoMiles, 2));
            avgSpeed = Float.parseFloat(FileUtils.formatDecimals(speedMiles, 2));
        }

        owner.pathItem.setText(FileUtils.formatDecimals(odometer, 2));
        owner.infoItem.setText(FileUtils.formatDecimals(avgSpeed, 2));

        ((Item) owner.pathItem).addCommand(owner.okCommand);
        ((Item) owner.pathItem).setItemCommandListener(this);
        ((Item) owner.infoItem).addCommand(owner.okCommand);
        ((Item) owner.infoItem).setItemCommandListener(this);

        ((Item) owner.tempItem).setLabel(LangStrings.getString(186));
        // With a speed reading, the two ride items and the temp item get both OK and stop, and
        // stop on the record or temp item is handled in the item commandAction.
        if (hasSpeedReading) {
            owner.rideItem.setText(LangStrings.getString(86));
            ((Item) owner.rideItem).addCommand(owner.okCommand);
            ((Item) owner.rideItem).addCommand(owner.stopCommand);
            ((Item) owner.rideItem).setItemCommandListener(this);
            owner.recordItem.setText(LangStrings.getString(86));
            ((Item) owner.recordItem).addCommand(owner.okCommand);
            ((Item) owner.recordItem).addCommand(owner.stopCommand);
            ((Item) owner.recordItem).setItemCommandListener(this);
            owner.tempItem.setText(LangStrings.getString(53));
            ((Item) owner.tempItem).addCommand(owner.okCommand);
            ((Item) owner.tempItem).addCommand(owner.stopCommand);
            ((Item) owner.tempItem).setItemCommandListener(this);
        } else {
            ((Item) owner.rideItem).removeCommand(owner.stopCommand);
            ((Item) owner.recordItem).removeCommand(owner.stopCommand);

            // Without a speed reading all three items show string 133 and keep only OK; the stop
            // commands are removed first so none remain from an earlier trip.
            owner.rideItem.setText(LangStrings.getString(133));
            owner.recordItem.setText(LangStrings.getString(133));
            owner.tempItem.setText(LangStrings.getString(133));

            ((Item) owner.rideItem).addCommand(owner.okCommand);
            ((Item) owner.rideItem).setItemCommandListener(this);
            ((Item) owner.recordItem).addCommand(owner.okCommand);
            ((Item) owner.recordItem).setItemCommandListener(this);
            ((Item) owner.tempItem).addCommand(owner.okCommand);
            ((Item) owner.tempItem).setItemCommandListener(this);
        }

        ((Item) owner.speedItem).setLabel(LangStrings.getString(95));
        // Cleared before appending because the buffer is shared and still holds the previous
        // trip's note.
        owner.titleBuffer.delete(0, owner.titleBuffer.length());
        owner.titleBuffer.append(((StringBuffer) TripRecorder.rideRecord.fields[23]).toString());
        ((Item) owner.speedItem).addCommand(owner.okCommand);
        ((Item) owner.speedItem).addCommand(owner.pauseCommand);
        ((Item) owner.speedItem).setItemCommandListener(this);
    }

    /**
     * Afiseaza formularul cu sumar traseu
     */
    public void showDetailsForm() {
        // Any exception while adding items leaves the form partly built, but the commands, the
        // title and the switch to the form still run.
        try {
            owner.mainForm.deleteAll();
            owner.removeAllCommands(owner.mainForm);

            // Shows the possibly edited name from textBuffer, not the stored record field.
            owner.titleItem.setText(owner.textBuffer.toString().trim());
            ((Form) owner.mainForm).append(owner.titleItem);
            ((Form) owner.mainForm).append(owner.spacerTop);
            ((Form) owner.mainForm).append(owner.dateItem);
            ((Form) owner.mainForm).append(owner.spacerBottom);
            ((Form) owner.mainForm).append(owner.distanceItem);
            ((Form) owner.mainForm).append(owner.spacerLeft);
            ((Form) owner.mainForm).append(owner.pathItem);
            ((Form) owner.mainForm).append(owner.spacerRight);
            ((Form) owner.mainForm).append(owner.infoItem);
            ((Form) owner.mainForm).append(owner.spacerHeader);
            ((Form) owner.mainForm).append(owner.labelItem);
            ((Form) owner.mainForm).append(owner.spacerFooter);
            // Shows the note through setShortText, passing the note text and a placeholder built
            // from string 32 in angle brackets.
            owner.setShortText(owner.speedItem, owner.titleBuffer.toString(),
                    new StringBuffer().append("<").append(LangStrings.getString(32)).append(">").toString());
            ((Form) owner.mainForm).append(owner.speedItem);
            ((Form) owner.mainForm).append(owner.spacerRow1);
            ((Form) owner.mainForm).append(owner.tempItem);
            ((Form) owner.mainForm).append(owner.spacerRow2);
        } catch (Exception e) {
        }

        ((Displayable) owner.mainForm).addCommand(owner.cancelCommand);
        ((Displayable) owner.mainForm).setCommandListener(this);

        // Code 64 marks the details form; every item command and the form's cancel and back
        // branches test for it.
        DisplayController.rideIndex = 64;
        ((Displayable) owner.mainForm).setTitle(new StringBuffer()
                .append(LangStrings.getString(84))
                .append(" ").append(LangStrings.getString(25)).toString());
        BikeOMeter.currentScreen = owner.mainForm;
        owner.display.setCurrent(owner.mainForm);
    }

    /**
     * Stergem comenzile din item-uri
     */
    private void clearItemCommands() {
        ((Item) owner.titleItem).removeCommand(owner.okCommand);
        ((Item) owner.titleItem).removeCommand(owner.pauseCommand);
        ((Item) owner.titleItem).setItemCommandListener(null);

        ((Item) owner.dateItem).removeCommand(owner.okCommand);
        ((Item) owner.dateItem).setItemCommandListener(null);
        ((Item) owner.distanceItem).removeCommand(owner.okCommand);
        ((Item) owner.distanceItem).setItemCommandListener(null);
        ((Item) owner.labelItem).removeCommand(owner.okCommand);
        ((Item) owner.labelItem).setItemCommandListener(null);
        ((Item) owner.pathItem).removeCommand(owner.okCommand);
        ((Item) owner.pathItem).setItemCommandListener(null);
        ((Item) owner.infoItem).removeCommand(owner.okCommand);
        ((Item) owner.infoItem).setItemCommandListener(null);
        ((Item) owner.rideItem).removeCommand(owner.okCommand);
        ((Item) owner.rideItem).removeCommand(owner.stopCommand);
        ((Item) owner.rideItem).setItemCommandListener(null);
        ((Item) owner.recordItem).removeCommand(owner.okCommand);
        ((Item) owner.recordItem).removeCommand(owner.stopCommand);
        ((Item) owner.recordItem).setItemCommandListener(null);
        ((Item) owner.tempItem).removeCommand(owner.okCommand);
        ((Item) owner.tempItem).removeCommand(owner.stopCommand);
        ((Item) owner.tempItem).setItemCommandListener(null);
        ((Item) owner.speedItem).removeCommand(owner.okCommand);
        ((Item) owner.speedItem).removeCommand(owner.pauseCommand);
        ((Item) owner.speedItem).setItemCommandListener(null);
    }

    /**
     * actiunile care sunt cerute de utilizator
     */
    public void commandAction(Command c, Item item) {

        // Item commands act only while the details form is current (rideIndex 64). Pause on the
        // title item opens the editor for the name with at most 30 characters, and a stored "null"
        // name opens it empty.
        if (item == owner.titleItem && c == owner.pauseCommand && DisplayController.rideIndex == 64) {
            // numele traseului
            pendingAction = 65;
            if (owner.textBuffer.toString().trim().equals("null")) {
                showTextEditor(null, 30);
            } else {
                showTextEditor(owner.textBuffer.toString(), 30);
            }

        } else if (item == owner.speedItem && c == owner.pauseCommand && DisplayController.rideIndex == 64) {
            // Pause on the note item opens the editor with at most 250 characters, again empty
            // when the note is "null".
            pendingAction = 66;
            if (owner.titleBuffer.toString().trim().equals("null")) {
                showTextEditor(null, 250);
            } else {
                showTextEditor(owner.titleBuffer.toString(), 250);
            }

        } else if (item == owner.recordItem && c == owner.stopCommand && DisplayController.rideIndex == 64) {
            // The form is recorded as CockpitCanvas.returnScreen before the main screen takes over
            // with state 9.
            CockpitCanvas.returnScreen = owner.mainForm;
            BikeOMeter.mainScreen.transitionState((short) -1, (short) 9);
            BikeOMeter.currentScreen = BikeOMeter.mainScreen;
            owner.display.setCurrent(BikeOMeter.mainScreen);

        } else if (item == owner.tempItem && c == owner.stopCommand && DisplayController.rideIndex == 64) {
            // Stop on the temp item only requests state 518 and leaves the display unchanged here.
            BikeOMeter.mainScreen.transitionState((short) -1, (short) 518);

        } else if (c == owner.okCommand && DisplayController.rideIndex == 64) {
            // OK on any item of the form requests state 519.
            BikeOMeter.mainScreen.transitionState((short) -1, (short) 519);
        }
    }

    /**
     * Afisam Notebox
     *
     * @param insertString de ce trebuie sa fie umplut
     * @param len de NoteBox.setMaxSize()
     */
    public void showTextEditor(String insertString, int len) {
        // The limit is set before the text, so setString is checked against the new length limit.
        owner.noteBox.setMaxSize(len);
        try {
            // setString throws when the text is longer than the maximum size or otherwise invalid
            // (the emulator also throws for null); in that case the editor opens empty.
            owner.noteBox.setString(insertString);
        } catch (Exception e) {
            // The editor then opens empty, for instance when a stored note is longer than 30
            // characters and lands in the 30-character name editor.
            owner.noteBox.setString("");
        }
        ((Displayable) owner.noteBox).addCommand(owner.okCommand);
        ((Displayable) owner.noteBox).addCommand(owner.cancelCommand);
        ((Displayable) owner.noteBox).setCommandListener(this);
        // Code 68 together with pendingAction tells commandAction whether OK or cancel applies to
        // the name or to the note.
        DisplayController.rideIndex = 68;
        BikeOMeter.currentScreen = owner.noteBox;
        owner.display.setCurrent(owner.noteBox);
    }

    /**
     * Afisam lista notelor
     */
    public void showNotes() {
        // Fills the shared form with one string per usable marker, each followed by a 200 by 7
        // spacer, or with string 133 when the array is null or empty.
        owner.mainForm.deleteAll();
        owner.removeAllCommands(owner.mainForm);
        if (notes != null && notes.length > 0) {
            for (int i = 0; i < notes.length; i++) {
                // If every entry is null or "null", the form ends up empty rather than showing
                // string 133.
                if (notes[i] != null && !notes[i].equals("null")) {
                    ((Form) owner.mainForm).append(notes[i]);
                    ((Form) owner.mainForm).append(new Spacer(200, 7));
                }
            }
        } else {
            owner.mainForm.appendStaticItem(new StringItem(null, LangStrings.getString(133)));
        }
        ((Displayable) owner.mainForm).addCommand(owner.okCommand);
        ((Displayable) owner.mainForm).addCommand(owner.cancelCommand);
        // Code 69 routes both OK and cancel to state 517.
        DisplayController.rideIndex = 69;
        ((Displayable) owner.mainForm).setCommandListener(this);
        ((Displayable) owner.mainForm).setTitle(LangStrings.getString(186));
        BikeOMeter.currentScreen = owner.mainForm;
        owner.display.setCurrent(owner.mainForm);
    }

    /**
     * Copiem traseul selectat in logBuffer si il verificam
     */
    public byte validateRideName() {
        // When the extra date-list entry was chosen, logBuffer is replaced with dataHolder field
        // 14 before starting. The trip is then started with the trimmed logBuffer text, and a
        // false result or an exception both give pendingAction.
        byte state = DisplayController.state;
        try {
            if (selectedRide.toString().equals(LangStrings.getString(47))) {
                owner.logBuffer.delete(0, owner.logBuffer.length());
                owner.logBuffer.append((StringBuffer) BikeOMeter.dataHolder.fields[14]);
            }
            if (BikeOMeter.sensorStore.startTrip(owner.logBuffer.toString().trim())) {
                state = DisplayController.state;
            } else {
                state = DisplayController.pendingAction;
            }
        } catch (Exception e) {
            state = DisplayController.pendingAction;
        }
        return state;
    }

    /**
     * Daca traseul are distanta revenim la ecranul principal,
     * altfel afisam detaliile traseului
     */
    public void startRide() {
        // A newly opened trip starts with no pending edits, so cancel and back will not ask about
        // saving.
        hasUnsavedChanges = false;

        // An unreadable distance counts as zero, so a missing record opens the details form
        // instead of the main screen.
        float odometer = 0.0F;
        try {
            odometer = FileUtils.fromIntegerAndHundredths(
                    ((short[]) TripRecorder.rideRecord.fields[16])[0],
                    ((byte[]) TripRecorder.rideRecord.fields[17])[0]);
        } catch (Exception e) {
            odometer = 0.0F;
        }

        // Zero or negative distance opens the details form in its no-speed layout, and a positive
        // distance hands over to the main screen with state 9.
        if (odometer <= 0.0F) {
            hasSpeedReading = false;
            showRideDetails();
            showDetailsForm();
        } else {
            hasSpeedReading = true;
            BikeOMeter.mainScreen.transitionState((short) -1, (short) 9);
            BikeOMeter.currentScreen = BikeOMeter.mainScreen;
            owner.display.setCurrent(BikeOMeter.mainScreen);
        }
    }

    public void showSaveConfirm() {
        // Shows strings 75 and 92 on two lines with alertAction 61, so its dismissal returns to
        // the trip list.
        owner.showMessage("",
                new StringBuffer().append(LangStrings.getString(75))
                .append("\n").append(LangStrings.getString(92)).toString(),
                (short) 61, this);
    }

    /**
     * @return pending action
     */
    public byte createRideFolder() {
        // Deletes the trip named in logBuffer, which is untrimmed here; the state is returned on
        // success and pendingAction on any exception.
        byte state = DisplayController.state;
        try {
            BikeOMeter.sensorStore.deleteTrip(owner.logBuffer.toString());
        } catch (Exception e) {
            state = DisplayController.pendingAction;
        }
        return state;
    }

    /**
     * Deletes all trips listed in rideNames. The array is dropped only after a successful delete,
     * so after a failure it still holds the old names.
     */
    public byte saveRideNames() {
        byte state = DisplayController.state;
        try {
            BikeOMeter.sensorStore.deleteTrips(rideNames);
            rideNames = null;
        } catch (Exception e) {
            state = DisplayController.pendingAction;
        }
        return state;
    }

    public void showSaveAlert() {
        // Same as showSaveConfirm but with string 75 alone.
        owner.showMessage("", LangStrings.getString(75),
                (short) 61, this);
    }

    /**
     * gestionarea comenzilor din liste, formulare si alerte
     */
    public void commandAction(Command c, Displayable displayable) {
        // Branches are tested in order and the first match wins. The screen-id checks come first,
        // so an alert shown through the main screen under ids 55, 56, 57, 301 or 304 takes
        // precedence over whatever rideIndex still holds.
        if ((c == owner.acceptCommand || c == owner.closeCommand)
                && CockpitCanvas.screenId == 55) {

            // Accept or close on the alert with id 55 or 56 leaves that state and reopens the trip
            // list.
            BikeOMeter.mainScreen.transitionState((short) 55, (short) -1);
            showRideMenu();

        } else if ((c == owner.acceptCommand || c == owner.closeCommand)
                && CockpitCanvas.screenId == 56) {

            BikeOMeter.mainScreen.transitionState((short) 56, (short) -1);
            showRideMenu();

        } else if (c == owner.yesCommand && CockpitCanvas.screenId == 301) {

            // Yes on the delete question (id 301) moves on to state 302; no or none leaves the
            // state and reopens the trip list.
            BikeOMeter.mainScreen.transitionState((short) 301, (short) 302);

        } else if ((c == owner.noCommand || c == owner.noneCommand)
                && CockpitCanvas.screenId == 301) {

            BikeOMeter.mainScreen.transitionState((short) 301, (short) -1);
            showRideMenu();

        } else if (c == owner.yesCommand && CockpitCanvas.screenId == 57) {

            // Yes on the name-conflict question (id 57) moves on to 58, and no or none shows the
            // main screen and moves on to 54.
            BikeOMeter.mainScreen.transitionState((short) 57, (short) 58);

        } else if ((c == owner.noCommand || c == owner.noneCommand)
                && CockpitCanvas.screenId == 57) {

            // The main screen is made current before the transition is requested, unlike the yes
            // branch, which leaves switching to the main screen.
            BikeOMeter.currentScreen = BikeOMeter.mainScreen;
            display.setCurrent(BikeOMeter.mainScreen);
            BikeOMeter.mainScreen.transitionState((short) 57, (short) 54);

        } else if (c == owner.yesCommand && CockpitCanvas.screenId == 304) {

            // Id 304 follows the same pattern: yes gives 305, while no or none shows the main
            // screen and gives 303.
            BikeOMeter.mainScreen.transitionState((short) 304, (short) 305);

        } else if ((c == owner.noCommand || c == owner.noneCommand)
                && CockpitCanvas.screenId == 304) {

            BikeOMeter.currentScreen = BikeOMeter.mainScreen;
            display.setCurrent(BikeOMeter.mainScreen);
            BikeOMeter.mainScreen.transitionState((short) 304, (short) 303);

        } else if ((c == List.SELECT_COMMAND) && (DisplayController.rideIndex == 59)) {

            // Row 0 is the extra entry only when selectedName is not "null", which matches the
            // test in showDirectoryList. Choosing it stores string 47 and requests state 65, and
            // any other row stores its date text and requests state 61.
            if (((List) owner.rideList).getSelectedIndex() == 0 && !selectedName.toString().equals("null")) {
                selectedRide.delete(0, selectedRide.length());
                selectedRide.append(LangStrings.getString(47));
                BikeOMeter.mainScreen.transitionState((short) -1, (short) 65);
            } else {
                selectedRide.delete(0, selectedRide.length());
                selectedRide.append(((List) owner.rideList).getString(((List) owner.rideList).getSelectedIndex()));
                BikeOMeter.mainScreen.transitionState((short) -1, (short) 61);
            }

        } else if ((c == owner.cancelCommand || c == owner.okCommand) && DisplayController.rideIndex == 59) {
            // Memory is collected before the report view is shown again.
            System.gc();
            owner.reportView.show();

        } else if ((c == owner.cancelCommand || c == owner.okCommand) && DisplayController.rideIndex == 61) {
            // Cancel or OK on the trip list requests state 513.
            BikeOMeter.mainScreen.transitionState((short) -1, (short) 513);

        } else if ((c == owner.cancelCommand || c == owner.okCommand) && DisplayController.rideIndex == 75) {
            // Leaving the empty-message form reopens the report view without collecting memory.
            owner.reportView.show();

        } else if ((c == owner.lapCommand || c == List.SELECT_COMMAND) && DisplayController.rideIndex == 61) {
            // Lap or SELECT on the trip list stores the trimmed trip name in logBuffer, resets the
            // shared counter to "0" and requests state 65. SELECT on the date list was already
            // taken by the code-59 branch.
            owner.logBuffer.delete(0, owner.logBuffer.length());
            owner.logBuffer.append(((List) owner.rideList).getString(((List) owner.rideList).getSelectedIndex()).trim());
            DisplayController.counter.delete(0, DisplayController.counter.length());
            DisplayController.counter.append("0");
            BikeOMeter.mainScreen.transitionState((short) -1, (short) 65);

        } else if (c == owner.addItemCommand && DisplayController.rideIndex == 61) {
            // Add on the trip list requests state 514.
            BikeOMeter.mainScreen.transitionState((short) -1, (short) 514);

        } else if (c == owner.changeCommand && DisplayController.rideIndex == 61) {
            // The name is captured before the question so that a later yes (state 68) works on the
            // trip that was selected when change was pressed.
            owner.logBuffer.delete(0, owner.logBuffer.length());
            owner.logBuffer.append(((List) owner.rideList).getString(((List) owner.rideList).getSelectedIndex()).trim());
            owner.showYesNo(LangStrings.getString(33),
                    LangStrings.getString(116), (short) 61, this, true);

        } else if (c == owner.sendCommand && DisplayController.rideIndex == 61) {
            // Send asks with alertAction 58; yes then requests state 70.
            owner.showYesNo(LangStrings.getString(43),
                    LangStrings.getString(116), (short) 58, this, true);

        } else if ((c == owner.noCommand || c == owner.noneCommand)
                && (DisplayController.alertAction == 61
                || DisplayController.alertAction == 58)) {

            // Answering no to either question returns to the trip list without changing it.
            BikeOMeter.currentScreen = owner.rideList;
            owner.display.setCurrent(owner.rideList);
        } else if (c == owner.yesCommand && DisplayController.alertAction == 61) {
            BikeOMeter.mainScreen.transitionState((short) -1, (short) 68);

        } else if (c == owner.yesCommand && DisplayController.alertAction == 58) {
            BikeOMeter.mainScreen.transitionState((short) -1, (short) 70);

        } else if (c == owner.cancelCommand && DisplayController.rideIndex == 64) {

            // Cancel on the details form asks with alertAction 64 when there are edits: yes
            // requests 516, no requests 515 and none returns to the form. Without edits it leaves
            // directly, choosing the same destination as handleStopRide.
            if (hasUnsavedChanges) {
                owner.showYesNo(LangStrings.getString(90),
                        LangStrings.getString(116), (short) 64, this, true);
            } else { /* Daca nu avem schimbari in traseu */

                if (!hasSpeedReading) {
                    // A paused report takes priority: the flag is cleared and the report view is
                    // reopened.
                    if (DisplayController.paused) {
                        DisplayController.paused = false;
                        owner.getReportView().show();
                    } else if (selectedRide.toString().equals(LangStrings.getString(47))) {
                        showDirectoryList();
                    } else {
                        showRideMenu();
                    }
                } else {
                    BikeOMeter.mainScreen.transitionState((short) -1, (short) 9);
                    BikeOMeter.currentScreen = BikeOMeter.mainScreen;
                    owner.display.setCurrent(BikeOMeter.mainScreen);
                }
                // Detaching the item commands keeps the shared items from firing this listener
                // once they sit on another screen.
                clearItemCommands();
            }
        } else if (c == owner.noCommand && DisplayController.alertAction == 64) {
            BikeOMeter.mainScreen.transitionState((short) -1, (short) 515);

        } else if (c == owner.noneCommand && DisplayController.alertAction == 64) {
            BikeOMeter.currentScreen = owner.mainForm;
            owner.display.setCurrent(owner.mainForm);

        } else if (c == owner.yesCommand && DisplayController.alertAction == 64) {
            BikeOMeter.mainScreen.transitionState((short) -1, (short) 516);

        } else if ((c == owner.okCommand && pendingAction == 65 && DisplayController.rideIndex == 68)
                || (c == owner.yesCommand && DisplayController.alertAction == 65)) {

            // Handles OK in the name editor, and also yes on the "discard changes?" question,
            // which accepts the editor text the same way. Unchanged text just returns to the form.
            // Text failing isSafeText gives message 115, and a name already present in the index
            // gives messages 208 and 213, both with alertAction 65 so that dismissal reopens the
            // editor.
            if (owner.textBuffer.toString().trim().equals(owner.noteBox.getString().trim())) {
                DisplayController.rideIndex = 64;
                BikeOMeter.currentScreen = owner.mainForm;
                owner.display.setCurrent(owner.mainForm);
                owner.display.setCurrentItem(owner.titleItem);
            } else if (DisplayController.isSafeText(owner.noteBox.getString().trim())) {
                if (TripRecorder.isInIndex(owner.noteBox.getString().trim())) {
                    owner.showMessage(LangStrings.getString(208),
                            LangStrings.getString(213), (short) 65, this);

                } else {
                    // Only textBuffer and the title item change here; the stored record is renamed
                    // later by saveRideData.
                    owner.textBuffer.delete(0, owner.textBuffer.length());
                    owner.textBuffer.append(owner.noteBox.getString().trim());
                    owner.titleItem.setText(owner.textBuffer.toString().trim());
                    hasUnsavedChanges = true;
                    DisplayController.rideIndex = 64;
                    BikeOMeter.currentScreen = owner.mainForm;
                    owner.display.setCurrent(owner.mainForm);
                    owner.display.setCurrentItem(owner.titleItem);
                }
            } else {
                owner.showMessage("", LangStrings.getString(115), (short) 65, this);
            }

        } else if ((c == owner.acceptCommand || c == owner.closeCommand || c == Alert.DISMISS_COMMAND)
                && DisplayController.alertAction == 65) {

            // After a rejected name the editor comes back with the rejected text still in it,
            // ready for correction.
            BikeOMeter.currentScreen = owner.noteBox;
            owner.display.setCurrent(owner.noteBox);

        } else if ((c == owner.acceptCommand || c == owner.closeCommand || c == Alert.DISMISS_COMMAND)
                && DisplayController.alertAction == 61) {

            // Dismissing an alert with code 61 puts the trip-list code and title back before
            // showing the list.
            DisplayController.rideIndex = 61;
            ((Displayable) owner.rideList).setTitle(LangStrings.getString(24));
            BikeOMeter.currentScreen = owner.rideList;
            owner.display.setCurrent(owner.rideList);

        } else if ((c == owner.okCommand && pendingAction == 66 && DisplayController.rideIndex == 68)
                || (c == owner.yesCommand && DisplayController.alertAction == 66)) {

            // The note is taken as typed, untrimmed and without any validation, and is marked as
            // an unsaved edit.
            owner.titleBuffer.delete(0, owner.titleBuffer.length());
            owner.titleBuffer.append(owner.noteBox.getString());

            owner.setShortText(owner.speedItem, owner.titleBuffer.toString(),
                    new StringBuffer().append("<").append(LangStrings.getString(32)).append(">").toString());
            hasUnsavedChanges = true;
            DisplayController.rideIndex = 64;
            BikeOMeter.currentScreen = owner.mainForm;
            owner.display.setCurrent(owner.mainForm);
            owner.display.setCurrentItem(owner.speedItem);

        } else if ((c == owner.okCommand || c == owner.cancelCommand) && DisplayController.rideIndex == 69) {

            // OK and cancel on the marker list both request state 517.
            BikeOMeter.mainScreen.transitionState((short) -1, (short) 517);

        } else if (c == owner.cancelCommand && pendingAction == 65 && DisplayController.rideIndex == 68) {

            // Cancel in the name editor returns at once when the text is unchanged; otherwise it
            // asks with alertAction 65, where yes accepts the text, no discards it and none
            // reopens the editor.
            if (owner.noteBox.getString().trim().equals(owner.textBuffer.toString().trim())) {
                DisplayController.rideIndex = 64;
                BikeOMeter.currentScreen = owner.mainForm;
                owner.display.setCurrent(owner.mainForm);
            } else {
                owner.showYesNo(LangStrings.getString(90), null, (short) 65, this, true);
            }

        } else if (c == owner.cancelCommand && pendingAction == 66 && DisplayController.rideIndex == 68) {

            // A stored "null" note with an empty editor counts as unchanged, so leaving an empty
            // note untouched asks nothing.
            if (!owner.titleBuffer.toString().trim().equals(owner.noteBox.getString().trim())) {
                if (!owner.titleBuffer.toString().trim().equals("null") || owner.noteBox.getString().trim().length() != 0) {
                    owner.showYesNo(LangStrings.getString(90), null, (short) 66, this, true);
                } else {
                    DisplayController.rideIndex = 64;
                    BikeOMeter.currentScreen = owner.mainForm;
                    owner.display.setCurrent(owner.mainForm);
                }
            } else {
                DisplayController.rideIndex = 64;
                BikeOMeter.currentScreen = owner.mainForm;
                owner.display.setCurrent(owner.mainForm);
            }

        } else if (c == owner.noCommand && (DisplayController.alertAction == 65 || DisplayController.alertAction == 66)) {
            // No discards the editor text; textBuffer or titleBuffer keep their earlier value.
            DisplayController.rideIndex = 64;
            BikeOMeter.currentScreen = owner.mainForm;
            owner.display.setCurrent(owner.mainForm);

        } else if (c == owner.noneCommand && (DisplayController.alertAction == 65 || DisplayController.alertAction == 66)) {
            BikeOMeter.currentScreen = owner.noteBox;
            owner.display.setCurrent(owner.noteBox);

        } else if ((c == owner.backCommand || c == owner.exitCommand) && DisplayController.rideIndex == 61) {
            // Back or exit on the trip list or the empty-message form asks for confirmation with
            // strings 142 and 22, and on the details form with strings 142 and 41.
            owner.showConfirm(LangStrings.getString(142),
                    LangStrings.getString(22), (short) 61, this);

        } else if ((c == owner.backCommand || c == owner.exitCommand) && DisplayController.rideIndex == 75) {
            owner.showConfirm(LangStrings.getString(142),
                    LangStrings.getString(22), (short) 75, this);

        } else if (c == owner.backCommand && DisplayController.rideIndex == 64) {
            owner.showConfirm(LangStrings.getString(142),
                    LangStrings.getString(41), (short) 64, this);

        } else if ((c == owner.cancelAlertCommand || c == owner.dismissCommand)
                && (DisplayController.alertAction == 61 || DisplayController.alertAction == 75)) {

            // Cancelling that confirmation returns to the trip list while it has names, otherwise
            // to the shared form.
            if (rideNames != null && rideNames.length > 0) {
                BikeOMeter.currentScreen = owner.rideList;
                owner.display.setCurrent(owner.rideList);
            } else {
                BikeOMeter.currentScreen = owner.mainForm;
                owner.display.setCurrent(owner.mainForm);
            }

        } else if ((c == owner.cancelAlertCommand || c == owner.dismissCommand) && DisplayController.alertAction == 64) {
            BikeOMeter.currentScreen = owner.mainForm;
            owner.display.setCurrent(owner.mainForm);

        } else if (c == owner.saveCommand && DisplayController.rideIndex == 61) {
            // Save on the trip list checks for a folder of the selected name: if it is absent (0)
            // state 53 is requested; if it exists or the check fails (-2), state 301 is requested
            // and the delete question is shown.
            selectedIndex = ((List) owner.rideList).getSelectedIndex();

            if (checkRideFolder() == 0) {
                BikeOMeter.mainScreen.transitionState((short) -1, (short) 53);
            } else {
                BikeOMeter.mainScreen.transitionState((short) -1, (short) 301);
                showRideDeleteAlert();
            }

        } else if ((c == owner.acceptCommand || c == owner.acceptCommand) && DisplayController.alertAction == 61) {
            showRideMenu();

        } else if ((c == owner.cancelAlertCommand || c == owner.dismissCommand) && DisplayController.alertAction == 80) {
            // Cancelling an alert with code 80 returns to the main screen.
            BikeOMeter.currentScreen = BikeOMeter.mainScreen;
            owner.display.setCurrent(BikeOMeter.mainScreen);
        }
    }

    /**
     * Incarcam notele traseului si le afisam
     */
    public void loadNotes() {
        // Loads the markers of the trip named in logBuffer and shows them; the array is replaced
        // even when the load returns null.
        notes = TripRecorder.loadMarkers(owner.logBuffer.toString());
        showNotes();
    }

    /**
     * Writes pending edits and then leaves the details form. It returns true when it reopened the
     * report view or the date list, and false when it handed over to the main screen, either with
     * state 9 or back to the trip list with 61.
     */
    public boolean handleBackKey() {
        boolean shouldExit = true;

        System.gc();
        if (hasUnsavedChanges) {
            // The flag is cleared after the save whether or not saveRideData succeeded, since that
            // method swallows its errors.
            saveRideData();
            hasUnsavedChanges = false;
        }

        if (!hasSpeedReading) {
            if (DisplayController.paused) {
                DisplayController.paused = false;
                owner.getReportView().show();
            } else if (selectedRide.toString().equals(LangStrings.getString(47))) {
                showDirectoryList();
            } else {
                BikeOMeter.mainScreen.transitionState((short) 519, (short) 61);
                shouldExit = false;
            }
        } else {
            BikeOMeter.mainScreen.transitionState((short) 519, (short) 9);
            BikeOMeter.currentScreen = BikeOMeter.mainScreen;
            owner.display.setCurrent(BikeOMeter.mainScreen);
            shouldExit = false;
        }
        clearItemCommands();
        return shouldExit;
    }

    /**
     * Like handleBackKey but saves unconditionally and requests its transitions from state 516
     * instead of 519.
     */
    public boolean handleExit() {
        boolean shouldExit = true;

        saveRideData();
        hasUnsavedChanges = false;
        if (!hasSpeedReading) {
            if (DisplayController.paused) {
                DisplayController.paused = false;
                owner.getReportView().show();
            } else if (selectedRide.toString().equals(LangStrings.getString(47))) {
                showDirectoryList();
            } else {
                BikeOMeter.mainScreen.transitionState((short) 516, (short) 61);
                shouldExit = false;
            }
        } else {
            shouldExit = false;
            // Here the main screen is made current before the transition is requested, the reverse
            // of the order in handleBackKey.
            BikeOMeter.currentScreen = BikeOMeter.mainScreen;
            owner.display.setCurrent(BikeOMeter.mainScreen);
            BikeOMeter.mainScreen.transitionState((short) 516, (short) 9);
        }

        clearItemCommands();

        return shouldExit;
    }

    /**
     * Leaves the details form without saving. The edited buffers are dropped the next time
     * showRideDetails refills them from the record.
     */
    public boolean handleStopRide() {
        boolean shouldExit = true;
        
        if (!hasSpeedReading) {
            if (DisplayController.paused) {
                DisplayController.paused = false;
                owner.getReportView().show();
            } else if (selectedRide.toString().equals(LangStrings.getString(47))) {
                showDirectoryList();
            } else {
                showRideMenu();
            }
        } else {
            // Only this path returns false; the no-speed paths switch screens here and return
            // true.
            BikeOMeter.mainScreen.transitionState((short) 515, (short) 9);
            BikeOMeter.currentScreen = BikeOMeter.mainScreen;
            owner.display.setCurrent(BikeOMeter.mainScreen);
            shouldExit = false;
        }

        clearItemCommands();
        
        return shouldExit;
    }

    /**
     * Incepem traseul selectat din lista
     */
    public void startSelectedTour() {
        // Resets the counter, tick count, speed limit, modified flag and CSV buffer before a new
        // tour, so nothing from the previous tour carries over.
        DisplayController.logText.delete(0, DisplayController.logText.length());
        // The selected trip-list row becomes the log text that the new tour starts from.
        DisplayController.logText.append(((List) owner.rideList).getString(((List) owner.rideList).getSelectedIndex()));
        DisplayController.counter.delete(0, DisplayController.counter.length());
        DisplayController.counter.append("0");
        DisplayController.tickCount = 0;
        DisplayController.speedLimit = 0.0F;
        // A fresh tour name is generated here, and the tour folder path below is built from it.
        owner.currentTitle = TourRecord.generateTourName();
        owner.csvBuffer.delete(0, owner.csvBuffer.length());
        DisplayController.modified = false;
        owner.ridePathBuffer.delete(0, owner.ridePathBuffer.length());
        // The path ends with a slash because it names a folder.
        owner.ridePathBuffer.append("/Bike-o-Meter/appData/tours/").append(owner.currentTitle).append("/");
        // resetState runs last, after every buffer and counter has been prepared.
        owner.resetState();
    }

    /**
     * Revenim la meniul principal sau la lista directoarelor
     */
    public void showPreviousScreen() {
        // Collects memory in either case; a paused report is resumed and the flag cleared,
        // otherwise the date list is rebuilt from the current dirNames.
        if (DisplayController.paused) {
            System.gc();
            DisplayController.paused = false;
            owner.getReportView().show();
        } else {
            System.gc();
            showDirectoryList();
        }
    }

    public void showRideDeleteAlert() {
        // The question uses code 301, which matches state 301 requested just before in the save
        // branch, so yes and no are handled by the id-301 branches.
        owner.showYesNo(LangStrings.getString(222),
                LangStrings.getString(19), (short) 301, this, true);
    }

    /**
     * Renames the trip in the index when the name in textBuffer differs from the stored one, then
     * always copies the note from titleBuffer into field 23 and flushes. Any exception is
     * swallowed, so a failure part way skips the remaining steps without telling the caller.
     */
    private void saveRideData() {
        try {
            String oldName = ((StringBuffer) TripRecorder.rideRecord.fields[0]).toString().trim();
            if (!oldName.equals(owner.textBuffer.toString().trim())) {
                // redenumim
                BikeOMeter.sensorStore.renameInIndex(oldName, owner.textBuffer.toString());
                // If dataHolder field 14 pointed to the old name, it is updated to the new one and
                // the settings are saved, so the extra date-list entry keeps matching the trip.
                if (((StringBuffer) BikeOMeter.dataHolder.fields[14]).toString().equals(oldName)) {
                    ((StringBuffer) BikeOMeter.dataHolder.fields[14]).delete(0, ((StringBuffer) BikeOMeter.dataHolder.fields[14]).length());
                    ((StringBuffer) BikeOMeter.dataHolder.fields[14]).append(owner.textBuffer.toString().trim());
                    BikeOMeter.dataHolder.saveSettings(BikeOMeter.rideStorage);
                }
                ((StringBuffer) TripRecorder.rideRecord.fields[0]).delete(0, ((StringBuffer) TripRecorder.rideRecord.fields[0]).length());
                ((StringBuffer) TripRecorder.rideRecord.fields[0]).append(owner.textBuffer.toString().trim());
            }
            ((StringBuffer) TripRecorder.rideRecord.fields[23]).delete(0, ((StringBuffer) TripRecorder.rideRecord.fields[23]).length());
            ((StringBuffer) TripRecorder.rideRecord.fields[23]).append(owner.titleBuffer.toString());
            // Flushing comes after both record fields are updated, so the name and the note are
            // written together.
            BikeOMeter.sensorStore.flush();
            Object unused = null;
        } catch (Exception exception) {
        }
    }

    public void showConfirmDelete() {
        // Shows strings 19 and 45 under code 55; accept or close then reopens the trip list
        // through the id-55 branch.
        owner.showMessage(LangStrings.getString(19),
                LangStrings.getString(45), (short) 55, this);
    }

    /**
     * The argument is not used; the follow-up message appears only while the main screen's id is
     * 56.
     */
    public void onAlertDismissed(int i) {
        if (CockpitCanvas.screenId == 56) {
            owner.showMessage(LangStrings.getString(19),
                    LangStrings.getString(124), (short) 56, this);
        }
    }

    public void showNameConflict() {
        // Asks with code 57, handled by the id-57 yes and no branches.
        owner.showYesNo(LangStrings.getString(125),
                LangStrings.getString(19), (short) 57, this, true);
    }

    /**
     * Verificam daca directorul 'numele traseului' exista sau nu.
     *
     * @return 0 daca directorul nu exista,
     * altfel (exista sau eroare), -2.
     */
    public byte checkRideFolder() {
        FileConnection fc = null;
        byte result;
        try {
            // rideName is assigned before anything that can fail on the file system, so the later
            // folder methods see this name even when the check returns -2.
            rideName = ((List) owner.rideList).getString(selectedIndex);
            pathBuilder.setLength(0);
            pathBuilder.append("file:///0:").append("/Bike-o-Meter/rides/").append(rideName).append("/");
            fc = (FileConnection) Connector.open(pathBuilder.toString());
            result = fc.exists() ? (byte) -2 : (byte) 0;
        } catch (Exception e) {
            result = -2;
        } finally {
            if (fc != null && fc.isOpen()) {
                try {
                    fc.close();
                } catch (IOException iOException) {
                }
            }
        }
        return result;
    }

    /**
     * Incarcam traseul
     *
     * @return rezultatul incarcarii, sau -1 la eroare
     */
    public byte loadRideData() {
        // rideName comes from the last checkRideFolder call; exportRide's result is passed through,
        // with -1 standing for any exception.
        try {
            // No value is checked here; the caller decides what the returned code means.
            return rideStore.exportRide(rideName);
        } catch (Exception e) {
            return (byte) -1;
        }
    }

    /**
     * Backup traseu
     *
     * @return rezultatul incarcarii traseului, sau -1 la eroare
     */
    public byte backupRide() {
        // Moves the ride folder aside as "<rideName>_backup/" and then loads rideName again; the
        // result is whatever exportRide returns, or -1 if opening, renaming or loading throws.
        FileConnection fileConnection = null;
        try {
            pathBuilder.setLength(0);
            pathBuilder.append("file:///0:").append("/Bike-o-Meter/rides/").append(rideName).append("/");
            fileConnection = (FileConnection) Connector.open(pathBuilder.toString());
            pathBuilder.setLength(0);
            pathBuilder.append(rideName).append("_backup/");
            // FileConnection.rename takes a new name rather than a full URL, so only
            // "<rideName>_backup/" is passed and the folder stays in the same parent.
            fileConnection.rename(pathBuilder.toString());
            // The ride is loaded again under its original name after its folder has been renamed.
            return rideStore.exportRide(rideName);
        } catch (Exception e) {
            return (byte) -1;
        } finally {
            // The connection is closed even after a failed rename or load.
            if (fileConnection != null) {
                try {
                    fileConnection.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Directorul backup al traseului
     *
     * @return returnam codul din 'deleteFile', sau -1
     */
    public byte checkBackupFolder() {
        // Deletes the "<rideName>_backup/" folder through FileUtils.deleteFile and returns that
        // call's code; an exception while building or deleting gives -1.
        try {
            pathBuilder.setLength(0);
            pathBuilder.append("file:///0:").append("/Bike-o-Meter/rides/").append(rideName).append("_backup/");
            return FileUtils.deleteFile(pathBuilder.toString());
        } catch (Exception e) {
        }
        return (byte) -1;
    }

    /**
     * Directorul traseului
     *
     * @return returnam codul din 'deleteFile', sau -1
     */
    public byte checkRideFolderExists() {
        // Deletes the folder of rideName itself through FileUtils.deleteFile, returning its code,
        // or -1 on an exception.
        try {
            pathBuilder.setLength(0);
            pathBuilder.append("file:///0:").append("/Bike-o-Meter/rides/").append(rideName).append("/");
            return FileUtils.deleteFile(pathBuilder.toString());
        } catch (Exception e) {
            return (byte) -1;
        }
    }

    /**
     * Renames "<rideName>_backup/" back to "<rideName>/" and returns 0. If opening or renaming
     * throws, the backup folder is deleted through checkBackupFolder and -1 is returned.
     */
    public byte restoreRideFolder() {
        try {
            pathBuilder.setLength(0);
            pathBuilder.append("file:///0:").append("/Bike-o-Meter/rides/").append(rideName).append("_backup/");
            FileConnection fileConnection = (FileConnection) Connector.open(pathBuilder.toString());
            pathBuilder.setLength(0);
            pathBuilder.append(rideName).append("/");
            fileConnection.rename(pathBuilder.toString());
            return 0;
        } catch (Exception e) {
            checkBackupFolder();
            return (byte) -1;
        }
    }
}
