/*
 * Drives the ride browsing screens of a MIDP phone app: a list built from getRideDates, the rides
 * for one chosen entry, a detail form for one ride's header, and export work on ride folders in
 * the file system. Each show method fills a shared Form or List held by AppState, sets
 * AppState.screenId and registers this object as listener. Both commandAction overloads then
 * dispatch on the command together with screenId, AppState.dialogState or
 * CockpitCanvas.screenState, and hand longer work to BikeOMeter.mainScreen.changeState with
 * numeric state codes. Edits on the detail form wait in nameBuffer, pictureBuffer and the dirty
 * flag until saveEdits writes them to TripRecorder.rideHeader. The file helpers share rideName and
 * pathBuffer, and rideName is set only by checkRideFolder, so that call must come first.
 */
package com.velrerix.bikeometer;

import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

/**
 * Implements all three LCDUI listener interfaces, so one instance receives the screen commands of
 * the list, form and text box, the item commands of the detail form fields, and the detail form's
 * item state changes.
 */
class RideController
implements CommandListener, ItemCommandListener, ItemStateListener {
    /**
     * Shared holder of the screens, commands, buffers and form items this controller reuses; each
     * show method clears and refills the same Form or List object rather than building a new one.
     */
    private final AppState screens;
    /**
     * Holds the name array loaded last: getRideDates output from showRideList, or getRideNamesFor
     * output from loadRides. showRideMenu, removeRides and the warning handler all read it, so its
     * content depends on which loader ran most recently.
     */
    String[] rideNames;
    /**
     * Marker lines loaded by the notes item command and rendered by showTextLines, where null
     * entries and the text "null" are skipped.
     */
    String[] textLines = null;
    /**
     * Set when a name or picture text is accepted from the text box; on leaving the detail form it
     * decides between saving, asking, or leaving directly, and it is cleared by checkRideDistance
     * and after each save.
     */
    boolean dirty;
    /**
     * Text of the entry chosen on the top ride list; compared with string 29 to tell the extra
     * first entry from a normal one, and passed to getRideNamesFor by loadRides.
     */
    public StringBuffer selection = new StringBuffer();
    /**
     * Folder name used by every file helper below; assigned only in checkRideFolder, from the list
     * entry at selectedIndex.
     */
    String rideName = null;
    /**
     * Chosen by checkRideDistance, false when the value in header fields 16/17 is zero or
     * unreadable. It decides the media item texts and commands in showRideEditForm and where ok
     * and back lead from the detail form.
     */
    public boolean hasData = true;
    /**
     * Set to 65 while the text box edits the name and to 66 while it edits the picture text; the
     * text box handlers match on it together with screenId 68.
     */
    private byte pendingAction;
    private TripRecorder ridesStore;
    /**
     * Last code returned by saveRide or deleteFile; -1 until a helper stores one.
     */
    private byte resultCode = -1;
    /**
     * List index captured when export is chosen and read back by checkRideFolder to find rideName.
     */
    private int selectedIndex = 0;
    /**
     * Reused path builder for all file helpers; each one resets it with setLength(0) before
     * building, so two helpers must not run interleaved.
     */
    private StringBuffer pathBuffer = new StringBuffer();

    /**
     * Keeps the shared screen holder and takes the ride store from BikeOMeter.getRideData(); the
     * file helpers use this stored reference, while the list and edit code reads
     * BikeOMeter.rideData directly.
     */
    RideController(AppState state) {
        this.screens = state;
        this.ridesStore = BikeOMeter.getRideData();
    }

    /**
     * Rebuilds the top ride list from getRideDates. When dataStore field 14 holds a name, an extra
     * entry with string 29 is appended before the names, and the SELECT branch of commandAction
     * relies on it sitting at index 0.
     */
    public void showRideList() {
        this.screens.setScreen(this.screens.rideList);
        this.screens.rideList.deleteAll();
        this.screens.rideList.setTitle(LocalizedStrings.getString(9));
        this.rideNames = BikeOMeter.rideData.getRideDates();
        // Field 14 counts as unset only when its text is "null"; any other content adds the extra
        // entry.
        if (!((StringBuffer)BikeOMeter.dataStore.fields[14]).toString().equals("null")) {
            this.screens.rideList.append(LocalizedStrings.getString(29), null);
        }
        // With no names the list is never shown, even if the extra entry was added; the empty
        // message form appears instead.
        if (this.rideNames != null && this.rideNames.length > 0) {
            // Image.createImage throws when the resource cannot be read, and any exception here
            // falls back to a plain text fill, so the list still appears without icons.
            try {
                Image icon = Image.createImage((String)"/dirIcon.png");
                this.screens.fillListWithIcons(this.screens.rideList, this.rideNames, icon);
            }
            catch (Exception e) {
                this.screens.fillList(this.screens.rideList, this.rideNames);
            }
            // Back is added only on the non-empty path; the empty path puts its own commands on
            // the form.
            this.screens.rideList.addCommand(this.screens.backCommand);
            this.screens.rideList.setCommandListener((CommandListener)this);
            // screenId 59 routes List.SELECT_COMMAND and back or ok on this list to their branches
            // in commandAction(Command, Displayable).
            AppState.screenId = 59;
            BikeOMeter.currentScreen = this.screens.rideList;
            this.screens.display.setCurrent((Displayable)this.screens.rideList);
        } else {
            this.showEmptyList();
        }
    }

    /**
     * Loads the rides matching the current selection text into rideNames. Returns failureCode when
     * the store gives null, an empty array, or throws; in the first two cases rideNames is still
     * overwritten with that null or empty result, because the assignment comes before the check.
     */
    public byte loadRides() {
        System.currentTimeMillis();
        byte result = AppState.successCode;
        try {
            this.rideNames = BikeOMeter.rideData.getRideNamesFor(this.selection.toString());
            if (this.rideNames == null || this.rideNames.length == 0) {
                result = AppState.failureCode;
            }
            System.currentTimeMillis();
        }
        catch (Exception e) {
            result = AppState.failureCode;
        }
        return result;
    }

    /**
     * Shows a message form when there are no rides, with ok, delete and back. Under screenId 75,
     * ok and back reload the ride index and delete shows a warning; the two leading newlines move
     * the message down from the top of the form.
     */
    public void showEmptyList() {
        this.screens.form.deleteAll();
        this.screens.setScreen(this.screens.form);
        this.screens.form.appendStaticItem(new StringItem(null, new StringBuffer().append("\n\n").append(LocalizedStrings.getString(13)).toString()));
        this.screens.form.addCommand(this.screens.okCommand);
        this.screens.form.addCommand(this.screens.deleteCommand);
        this.screens.form.addCommand(this.screens.backCommand);
        this.screens.form.setCommandListener((CommandListener)this);
        AppState.screenId = 75;
        this.screens.form.setTitle(LocalizedStrings.getString(9));
        BikeOMeter.currentScreen = this.screens.form;
        this.screens.display.setCurrent((Displayable)this.screens.form);
    }

    /**
     * Lists rideNames with the per-ride commands on the same List that showRideList uses; only
     * screenId 61 tells the two apart in commandAction, so the id set here must match the command
     * branches keyed to 61.
     */
    public void showRideMenu() {
        this.screens.rideList.deleteAll();
        this.screens.setScreen(this.screens.rideList);
        this.screens.appendLines(this.screens.rideList, this.rideNames);
        this.screens.rideList.addCommand(this.screens.helpCommand);
        this.screens.rideList.addCommand(this.screens.openCommand);
        this.screens.rideList.addCommand(this.screens.tourCommand);
        this.screens.rideList.addCommand(this.screens.exportCommand);
        this.screens.rideList.addCommand(this.screens.deleteRideCommand);
        this.screens.rideList.addCommand(this.screens.deleteAllCommand);
        this.screens.rideList.addCommand(this.screens.backCommand);
        this.screens.rideList.setCommandListener((CommandListener)this);
        AppState.screenId = 61;
        this.screens.rideList.setTitle(LocalizedStrings.getString(9));
        BikeOMeter.currentScreen = this.screens.rideList;
        this.screens.display.setCurrent((Displayable)this.screens.rideList);
    }

    /**
     * Fills the detail form items from TripRecorder.rideHeader without showing them;
     * showDetailForm appends and displays them, so this call must come first. It also puts
     * commands on each item and makes this object their item listener, and clearItemCommands
     * removes exactly these attachments.
     */
    public void showRideEditForm() {
        this.screens.form.deleteAll();
        this.screens.nameField.setLabel(LocalizedStrings.getString(113));
        // nameBuffer keeps the edited name apart from the header copy in field 0, so saveEdits can
        // compare the two and rename only on a real change.
        this.screens.nameBuffer.delete(0, this.screens.nameBuffer.length());
        this.screens.nameBuffer.append(((StringBuffer)TripRecorder.rideHeader.fields[0]).toString());
        this.screens.nameField.addCommand(this.screens.okCommand);
        this.screens.nameField.addCommand(this.screens.editCommand);
        this.screens.nameField.setItemCommandListener((ItemCommandListener)this);
        this.screens.dateField.setLabel(new StringBuffer().append(LocalizedStrings.getString(134)).append(" (dd/mm/yyyy)").toString());
        // Day, month and year come from header fields 1, 2 and 3 without zero padding; the month
        // byte is shown plus one, so a stored 4 displays as 5 under the dd/mm/yyyy label and day 7
        // shows as "7".
        this.screens.dateField.setText(new StringBuffer().append((int)((byte[])TripRecorder.rideHeader.fields[1])[0]).append("/").append(((byte[])TripRecorder.rideHeader.fields[2])[0] + 1).append("/").append(((short[])TripRecorder.rideHeader.fields[3])[0]).toString());
        this.screens.dateField.addCommand(this.screens.okCommand);
        this.screens.dateField.setItemCommandListener((ItemCommandListener)this);
        this.screens.timeField.setLabel(new StringBuffer().append(LocalizedStrings.getString(105)).append(" ").append("hhh:mm:ss").toString());
        // Fields 13, 14 and 15 are joined with colons and no padding, so 2, 5 and 9 display as
        // "2:5:9" even though the label reads hhh:mm:ss.
        this.screens.timeField.setText(new StringBuffer().append(((short[])TripRecorder.rideHeader.fields[13])[0]).append(":").append((int)((byte[])TripRecorder.rideHeader.fields[14])[0]).append(":").append((int)((byte[])TripRecorder.rideHeader.fields[15])[0]).toString());
        // Removing clear and edit first leaves ok as the only one of these three commands on the
        // shared time item, whatever an earlier user of that item attached.
        this.screens.timeField.removeCommand(this.screens.clearCommand);
        this.screens.timeField.removeCommand(this.screens.editCommand);
        this.screens.timeField.addCommand(this.screens.okCommand);
        this.screens.timeField.setItemCommandListener((ItemCommandListener)this);
        // Each displayed value is built by combineCents from a short and a byte header field,
        // 16/17 and 20/21; the 16/17 pair is the same one checkRideDistance tests.
        float temp = BikeOMeter.combineCents(((short[])TripRecorder.rideHeader.fields[16])[0], ((byte[])TripRecorder.rideHeader.fields[17])[0]);
        float avgSpeed = BikeOMeter.combineCents(((short[])TripRecorder.rideHeader.fields[20])[0], ((byte[])TripRecorder.rideHeader.fields[21])[0]);
        byte rideType = ((byte[])TripRecorder.rideHeader.fields[22])[0];
        this.screens.typeField.setLabel(LocalizedStrings.getString(46));
        // A type byte of 0 shows the text of dataStore field 16; any other value shows field 17.
        String type = rideType == 0 ? ((StringBuffer)BikeOMeter.dataStore.fields[16]).toString() : ((StringBuffer)BikeOMeter.dataStore.fields[17]).toString();
        this.screens.typeField.setText(type);
        this.screens.typeField.addCommand(this.screens.okCommand);
        this.screens.typeField.setItemCommandListener((ItemCommandListener)this);
        // The unit follows dataStore field 6: 0 keeps the stored values with km/h labels, any
        // other value converts them and uses mph labels.
        if (((byte[])BikeOMeter.dataStore.fields[6])[0] == 0) {
            this.screens.speedField.setLabel(new StringBuffer().append(LocalizedStrings.getString(127)).append(" (").append(LocalizedStrings.getString(309)).append(") ").toString());
            this.screens.avgSpeedField.setLabel(new StringBuffer().append(LocalizedStrings.getString(307)).append(" (km/h) ").toString());
        } else {
            this.screens.speedField.setLabel(new StringBuffer().append(LocalizedStrings.getString(127)).append(" (").append(LocalizedStrings.getString(310)).append(") ").toString());
            this.screens.avgSpeedField.setLabel(new StringBuffer().append(LocalizedStrings.getString(307)).append(" (mph) ").toString());
            // kilometres to miles
            temp *= 0.6213712f;
            // Example: a stored 20.0 becomes 20 × 0.6213712 = 12.427424 before being reduced to
            // two decimals below.
            avgSpeed *= 0.6213712f;
            // Parsing the formatted text back stores the two-decimal value in the floats, so the
            // display formatting below works on numbers already reduced.
            temp = Float.parseFloat(BikeOMeter.formatDecimals(temp, 2));
            avgSpeed = Float.parseFloat(BikeOMeter.formatDecimals(avgSpeed, 2));
        }
        this.screens.speedField.setText(BikeOMeter.formatDecimals(temp, 2));
        this.screens.avgSpeedField.setText(BikeOMeter.formatDecimals(avgSpeed, 2));
        this.screens.speedField.addCommand(this.screens.okCommand);
        this.screens.speedField.setItemCommandListener((ItemCommandListener)this);
        this.screens.avgSpeedField.addCommand(this.screens.okCommand);
        this.screens.avgSpeedField.setItemCommandListener((ItemCommandListener)this);
        this.screens.notesField.setLabel(LocalizedStrings.getString(241));
        // With data, the photo, sound and notes items offer ok and clear, and clear on sound or
        // notes leads to the main screen or the marker list in commandAction(Command, Item).
        // Without data all three show string 185 and clear is removed, leaving only ok.
        if (this.hasData) {
            this.screens.photoField.setText(LocalizedStrings.getString(126));
            this.screens.photoField.addCommand(this.screens.okCommand);
            this.screens.photoField.addCommand(this.screens.clearCommand);
            this.screens.photoField.setItemCommandListener((ItemCommandListener)this);
            this.screens.soundField.setText(LocalizedStrings.getString(126));
            this.screens.soundField.addCommand(this.screens.okCommand);
            this.screens.soundField.addCommand(this.screens.clearCommand);
            this.screens.soundField.setItemCommandListener((ItemCommandListener)this);
            this.screens.notesField.setText(LocalizedStrings.getString(35));
            this.screens.notesField.addCommand(this.screens.okCommand);
            this.screens.notesField.addCommand(this.screens.clearCommand);
            this.screens.notesField.setItemCommandListener((ItemCommandListener)this);
        } else {
            this.screens.photoField.removeCommand(this.screens.clearCommand);
            this.screens.soundField.removeCommand(this.screens.clearCommand);
            this.screens.photoField.setText(LocalizedStrings.getString(185));
            this.screens.soundField.setText(LocalizedStrings.getString(185));
            this.screens.notesField.setText(LocalizedStrings.getString(185));
            this.screens.photoField.addCommand(this.screens.okCommand);
            this.screens.photoField.setItemCommandListener((ItemCommandListener)this);
            this.screens.soundField.addCommand(this.screens.okCommand);
            this.screens.soundField.setItemCommandListener((ItemCommandListener)this);
            this.screens.notesField.addCommand(this.screens.okCommand);
            this.screens.notesField.setItemCommandListener((ItemCommandListener)this);
        }
        // pictureBuffer is loaded from header field 23 and is what saveEdits writes back to that
        // field.
        this.screens.pictureField.setLabel(LocalizedStrings.getString(136));
        this.screens.pictureBuffer.delete(0, this.screens.pictureBuffer.length());
        this.screens.pictureBuffer.append(((StringBuffer)TripRecorder.rideHeader.fields[23]).toString());
        this.screens.pictureField.addCommand(this.screens.okCommand);
        this.screens.pictureField.addCommand(this.screens.editCommand);
        this.screens.pictureField.setItemCommandListener((ItemCommandListener)this);
    }

    /**
     * Appends the items prepared by showRideEditForm in a fixed order and shows the form under
     * screenId 64, which every item command branch requires. If an append throws, the trace is
     * printed and the form is still shown with the items added so far.
     */
    public void showDetailForm() {
        try {
            this.screens.form.deleteAll();
            this.screens.setScreen(this.screens.form);
            // The name item is refreshed from nameBuffer on each call, so returning from the
            // marker list shows the latest accepted name.
            this.screens.nameField.setText(this.screens.nameBuffer.toString().trim());
            this.screens.form.append((Item)this.screens.nameField);
            this.screens.form.append((Item)this.screens.headerField);
            this.screens.form.append((Item)this.screens.dateField);
            this.screens.form.append((Item)this.screens.timeLabel);
            this.screens.form.append((Item)this.screens.timeField);
            this.screens.form.append((Item)this.screens.speedSpacer);
            this.screens.form.append((Item)this.screens.speedField);
            this.screens.form.append((Item)this.screens.avgSpeedSpacer);
            this.screens.form.append((Item)this.screens.avgSpeedField);
            this.screens.form.append((Item)this.screens.typeSpacer);
            this.screens.form.append((Item)this.screens.typeField);
            this.screens.form.append((Item)this.screens.pictureSpacer);
            // setItemText receives both the buffer text and a bracketed text built from string 16
            // for the picture item.
            this.screens.setItemText(this.screens.pictureField, this.screens.pictureBuffer.toString(), new StringBuffer().append("<").append(LocalizedStrings.getString(16)).append(">").toString());
            this.screens.form.append((Item)this.screens.pictureField);
            this.screens.form.append((Item)this.screens.footerSpacer);
            this.screens.form.append((Item)this.screens.notesField);
            this.screens.form.append((Item)this.screens.footerField);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Back and the listeners are set after the try, so the form can always be left even when
        // an append failed.
        this.screens.form.addCommand(this.screens.backCommand);
        this.screens.form.setCommandListener((CommandListener)this);
        this.screens.form.setItemStateListener((ItemStateListener)this);
        AppState.screenId = 64;
        this.screens.form.setTitle(new StringBuffer().append(LocalizedStrings.getString(124)).append(" ").append(LocalizedStrings.getString(8)).toString());
        BikeOMeter.currentScreen = this.screens.form;
        this.screens.display.setCurrent((Displayable)this.screens.form);
    }

    /**
     * Detaches each command and item listener that showRideEditForm put on the detail items. It
     * runs on every path that leaves the detail form for good (ok, back without edits, and the yes
     * or no answer to the save question), so the shared items stop reporting commands to this
     * object.
     */
    private void clearItemCommands() {
        this.screens.nameField.removeCommand(this.screens.okCommand);
        this.screens.nameField.removeCommand(this.screens.editCommand);
        this.screens.nameField.setItemCommandListener(null);
        this.screens.dateField.removeCommand(this.screens.okCommand);
        this.screens.dateField.setItemCommandListener(null);
        this.screens.timeField.removeCommand(this.screens.okCommand);
        this.screens.timeField.setItemCommandListener(null);
        this.screens.typeField.removeCommand(this.screens.okCommand);
        this.screens.typeField.setItemCommandListener(null);
        this.screens.speedField.removeCommand(this.screens.okCommand);
        this.screens.speedField.setItemCommandListener(null);
        this.screens.avgSpeedField.removeCommand(this.screens.okCommand);
        this.screens.avgSpeedField.setItemCommandListener(null);
        this.screens.photoField.removeCommand(this.screens.okCommand);
        this.screens.photoField.removeCommand(this.screens.clearCommand);
        this.screens.photoField.setItemCommandListener(null);
        this.screens.soundField.removeCommand(this.screens.okCommand);
        this.screens.soundField.removeCommand(this.screens.clearCommand);
        this.screens.soundField.setItemCommandListener(null);
        this.screens.notesField.removeCommand(this.screens.okCommand);
        this.screens.notesField.removeCommand(this.screens.clearCommand);
        this.screens.notesField.setItemCommandListener(null);
        this.screens.pictureField.removeCommand(this.screens.okCommand);
        this.screens.pictureField.removeCommand(this.screens.editCommand);
        this.screens.pictureField.setItemCommandListener(null);
    }

    /**
     * Handles item commands from the detail form; every branch requires screenId 64, so item
     * commands arriving while another screen is current are ignored. Edit on the name or picture
     * item opens the text box with a limit of 30 or 250 characters and records the field in
     * pendingAction.
     */
    public void commandAction(Command c, Item i) {
        if (i == this.screens.nameField && c == this.screens.editCommand && AppState.screenId == 64) {
            this.pendingAction = 65;
            // A buffer holding the text "null" counts as empty, so the text box opens blank
            // instead of showing that word.
            if (this.screens.nameBuffer.toString().trim().equals("null")) {
                this.showTextInput(null, 30);
            } else {
                this.showTextInput(this.screens.nameBuffer.toString(), 30);
            }
        } else if (i == this.screens.pictureField && c == this.screens.editCommand && AppState.screenId == 64) {
            this.pendingAction = 66;
            if (this.screens.pictureBuffer.toString().trim().equals("null")) {
                this.showTextInput(null, 250);
            } else {
                this.showTextInput(this.screens.pictureBuffer.toString(), 250);
            }
        } else if (i == this.screens.soundField && c == this.screens.clearCommand && AppState.screenId == 64) {
            // Clear on the sound item makes the detail form the main canvas's home displayable,
            // then switches the main screen to state 9 and shows it.
            CockpitCanvas.homeDisplayable = this.screens.form;
            BikeOMeter.mainScreen.changeState((short)-1, (short)9);
            BikeOMeter.currentScreen = BikeOMeter.mainScreen;
            this.screens.display.setCurrent((Displayable)BikeOMeter.mainScreen);
        } else if (i == this.screens.notesField && c == this.screens.clearCommand && AppState.screenId == 64) {
            this.textLines = TripRecorder.loadMarkers(this.screens.selectedName.toString());
            this.showTextLines();
        } else if (c == this.screens.okCommand && AppState.screenId == 64) {
            System.gc();
            if (this.dirty) {
                this.saveEdits();
                this.dirty = false;
            }
            if (!this.hasData) {
                if (AppState.navPending) {
                    AppState.navPending = false;
                    this.screens.getTourManager().showPointsMenu();
                } else if (this.selection.toString().equals(LocalizedStrings.getString(29))) {
                    this.showRideList();
                } else {
                    BikeOMeter.mainScreen.changeState((short)-1, (short)61);
                }
            } else {
                BikeOMeter.mainScreen.changeState((short)-1, (short)9);
                BikeOMeter.currentScreen = BikeOMeter.mainScreen;
                this.screens.display.setCurrent((Displayable)BikeOMeter.mainScreen);
            }
            this.clearItemCommands();
        }
    }

    /**
     * Reuses the shared text box for the name or the picture text. TextBox.setString throws
     * IllegalArgumentException when the text exceeds the maximum size, so a 40-character name with
     * pSize 30 falls back to an empty box.
     */
    public void showTextInput(String pText, int pSize) {
        // The limit is set before the text, so the new text is checked against this call's limit
        // rather than the one left by the previous edit.
        this.screens.textBox.setMaxSize(pSize);
        try {
            this.screens.textBox.setString(pText);
        }
        catch (Exception e) {
            this.screens.textBox.setString(null);
        }
        this.screens.textBox.addCommand(this.screens.okCommand);
        this.screens.textBox.addCommand(this.screens.backCommand);
        this.screens.textBox.setCommandListener((CommandListener)this);
        // screenId 68 together with pendingAction selects the ok and back handlers for this box.
        AppState.screenId = 68;
        BikeOMeter.currentScreen = this.screens.textBox;
        this.screens.display.setCurrent((Displayable)this.screens.textBox);
    }

    /**
     * Lists textLines as form strings, each followed by a 200 by 7 spacer. A null or empty array
     * shows string 185 instead, but an array whose entries are all null or "null" leaves the form
     * with no items.
     */
    public void showTextLines() {
        this.screens.form.deleteAll();
        this.screens.setScreen(this.screens.form);
        if (this.textLines != null && this.textLines.length > 0) {
            int i = 0;
            while (i < this.textLines.length) {
                if (this.textLines[i] != null && !this.textLines[i].equals("null")) {
                    this.screens.form.append(this.textLines[i]);
                    this.screens.form.append((Item)new Spacer(200, 7));
                }
                ++i;
            }
        } else {
            this.screens.form.appendStaticItem(new StringItem(null, LocalizedStrings.getString(185)));
        }
        this.screens.form.addCommand(this.screens.okCommand);
        this.screens.form.addCommand(this.screens.backCommand);
        AppState.screenId = 69;
        this.screens.form.setCommandListener((CommandListener)this);
        this.screens.form.setTitle(LocalizedStrings.getString(241));
        BikeOMeter.currentScreen = this.screens.form;
        this.screens.display.setCurrent((Displayable)this.screens.form);
    }

    /**
     * Registered on the detail form but reacts to no change; edits arrive only through commands.
     */
    public void itemStateChanged(Item item) {
    }

    /**
     * Opens the ride named in selectedName through rideData.openRide and reports success or
     * failure. When the chosen list entry was string 29, selectedName is first replaced by the
     * name held in dataStore field 14. Any exception counts as failure.
     */
    public byte checkRideName() {
        byte result = AppState.successCode;
        try {
            if (this.selection.toString().equals(LocalizedStrings.getString(29))) {
                this.screens.selectedName.delete(0, this.screens.selectedName.length());
                this.screens.selectedName.append((Object)(StringBuffer)BikeOMeter.dataStore.fields[14]);
            }
            if (BikeOMeter.rideData.openRide(this.screens.selectedName.toString().trim())) {
                result = AppState.successCode;
            } else {
                result = AppState.failureCode;
            }
        }
        catch (Exception e) {
            result = AppState.failureCode;
        }
        return result;
    }

    /**
     * Decides how a just opened ride is shown from the value in header fields 16/17. Zero, a
     * negative value, or a field that throws when read (treated as 0) sets hasData false and opens
     * the detail form; otherwise hasData is true and the main screen goes to state 9. dirty is
     * cleared first, so an earlier ride's edit flag cannot cause a save for this one.
     */
    public void checkRideDistance() {
        this.dirty = false;
        float temp = 0.0f;
        try {
            temp = BikeOMeter.combineCents(((short[])TripRecorder.rideHeader.fields[16])[0], ((byte[])TripRecorder.rideHeader.fields[17])[0]);
        }
        catch (Exception e) {
            temp = 0.0f;
        }
        if (temp <= 0.0f) {
            this.hasData = false;
            // showRideEditForm must come before showDetailForm, which only appends and shows the
            // items the first call filled.
            this.showRideEditForm();
            this.showDetailForm();
        } else {
            this.hasData = true;
            BikeOMeter.mainScreen.changeState((short)-1, (short)9);
            BikeOMeter.currentScreen = BikeOMeter.mainScreen;
            this.screens.display.setCurrent((Displayable)BikeOMeter.mainScreen);
        }
    }

    /**
     * Shows strings 112 and 132 on two lines as an alert tagged 61, with this object as listener.
     */
    public void confirmDiscard() {
        this.screens.showAlert("", new StringBuffer().append(LocalizedStrings.getString(112)).append("\n").append(LocalizedStrings.getString(132)).toString(), (short)61, this);
    }

    /**
     * Deletes the ride named in selectedName through rideData.deleteRide; returns failureCode only
     * if that call throws.
     */
    public byte createRide() {
        byte result = AppState.successCode;
        try {
            BikeOMeter.rideData.deleteRide(this.screens.selectedName.toString());
        }
        catch (Exception e) {
            result = AppState.failureCode;
        }
        return result;
    }

    /**
     * Deletes every ride in rideNames in one deleteRides call and returns failureCode only if it
     * throws; which names are removed depends on the loader that filled rideNames last.
     */
    public byte removeRides() {
        byte result = AppState.successCode;
        try {
            BikeOMeter.rideData.deleteRides(this.rideNames);
        }
        catch (Exception e) {
            result = AppState.failureCode;
        }
        return result;
    }

    /**
     * Shows string 112 as an alert tagged 61, with this object as listener.
     */
    public void confirmQuit() {
        this.screens.showAlert("", LocalizedStrings.getString(112), (short)61, this);
    }

    /**
     * Dispatches screen commands. Branches are tested top to bottom and the first match wins, each
     * keyed on the command plus CockpitCanvas.screenState, AppState.screenId or
     * AppState.dialogState, so reordering can change which handler runs when more than one key
     * matches at once.
     */
    public void commandAction(Command c, Displayable d) {
        // Either alert button in state 55 or 56 leaves that state and returns to the ride menu.
        // Yes in 301, 57 or 304 moves on to 302, 58 or 305; no or cancel in 301 returns to the
        // ride menu, while in 57 or 304 it shows the main screen and moves it to 54 or 303.
        if ((c == this.screens.alertOkCommand || c == this.screens.alertCloseCommand) && CockpitCanvas.screenState == 55) {
            BikeOMeter.mainScreen.changeState((short)55, (short)-1);
            this.showRideMenu();
        } else if ((c == this.screens.alertOkCommand || c == this.screens.alertCloseCommand) && CockpitCanvas.screenState == 56) {
            BikeOMeter.mainScreen.changeState((short)56, (short)-1);
            this.showRideMenu();
        } else if (c == this.screens.yesCommand && CockpitCanvas.screenState == 301) {
            BikeOMeter.mainScreen.changeState((short)301, (short)302);
        } else if ((c == this.screens.noCommand || c == this.screens.cancelCommand) && CockpitCanvas.screenState == 301) {
            BikeOMeter.mainScreen.changeState((short)301, (short)-1);
            this.showRideMenu();
        } else if (c == this.screens.yesCommand && CockpitCanvas.screenState == 57) {
            BikeOMeter.mainScreen.changeState((short)57, (short)58);
        } else if ((c == this.screens.noCommand || c == this.screens.cancelCommand) && CockpitCanvas.screenState == 57) {
            BikeOMeter.currentScreen = BikeOMeter.mainScreen;
            BikeOMeter.getDisplay().setCurrent((Displayable)BikeOMeter.mainScreen);
            BikeOMeter.mainScreen.changeState((short)57, (short)54);
        } else if (c == this.screens.yesCommand && CockpitCanvas.screenState == 304) {
            BikeOMeter.mainScreen.changeState((short)304, (short)305);
        } else if ((c == this.screens.noCommand || c == this.screens.cancelCommand) && CockpitCanvas.screenState == 304) {
            BikeOMeter.currentScreen = BikeOMeter.mainScreen;
            BikeOMeter.getDisplay().setCurrent((Displayable)BikeOMeter.mainScreen);
            BikeOMeter.mainScreen.changeState((short)304, (short)303);
        } else if (c == (Command)List.SELECT_COMMAND && AppState.screenId == 59) {
            // Index 0 is the extra first entry when showRideList added one.
            if (this.screens.rideList.getSelectedIndex() == 0 && !((StringBuffer)BikeOMeter.dataStore.fields[14]).toString().equals("null")) {
                this.selection.delete(0, this.selection.length());
                this.selection.append(LocalizedStrings.getString(29));
                BikeOMeter.mainScreen.changeState((short)-1, (short)65);
            } else {
                this.selection.delete(0, this.selection.length());
                this.selection.append(this.screens.rideList.getString(this.screens.rideList.getSelectedIndex()));
                BikeOMeter.mainScreen.changeState((short)-1, (short)61);
            }
        } else if ((c == this.screens.backCommand || c == this.screens.okCommand) && AppState.screenId == 59) {
            System.gc();
            this.screens.rideIndex.reload();
        } else if ((c == this.screens.backCommand || c == this.screens.okCommand) && AppState.screenId == 61) {
            if (AppState.navPending) {
                System.gc();
                AppState.navPending = false;
                this.screens.getTourManager().showPointsMenu();
            } else {
                System.gc();
                this.showRideList();
            }
        } else if ((c == this.screens.backCommand || c == this.screens.okCommand) && AppState.screenId == 75) {
            this.screens.rideIndex.reload();
        } else if ((c == this.screens.openCommand || c == (Command)List.SELECT_COMMAND) && AppState.screenId == 61) {
            this.screens.selectedName.delete(0, this.screens.selectedName.length());
            this.screens.selectedName.append(this.screens.rideList.getString(this.screens.rideList.getSelectedIndex()).trim());
            AppState.tripDistanceText.delete(0, AppState.tripDistanceText.length());
            AppState.tripDistanceText.append("0");
            BikeOMeter.mainScreen.changeState((short)-1, (short)65);
        } else if (c == this.screens.tourCommand && AppState.screenId == 61) {
            AppState.tourNameBuffer.delete(0, AppState.tourNameBuffer.length());
            AppState.tourNameBuffer.append(this.screens.rideList.getString(this.screens.rideList.getSelectedIndex()));
            AppState.tripDistanceText.delete(0, AppState.tripDistanceText.length());
            AppState.tripDistanceText.append("0");
            AppState.tourIndex = 0;
            AppState.tripDistance = 0.0f;
            this.screens.tourId = AppState.generateId();
            this.screens.tourPath.delete(0, this.screens.tourPath.length());
            this.screens.tourMediaPath.delete(0, this.screens.tourMediaPath.length());
            this.screens.tourPath.append("/Bike-o-Meter/appData/tours/").append(this.screens.tourId).append("/");
            this.screens.tourMediaPath.append("/Bike-o-Meter/appData/tours/").append(this.screens.tourId).append("/");
            this.screens.reloadTours();
            // When the database holds "Tempmarkers_marker", markers are written under
            // "Tempmarkers"; any exception here is ignored, so the switch to state 30 still
            // happens.
            try {
                if (BikeOMeter.database.hasMarker("Tempmarkers_marker")) {
                    WaypointStore.writeMarker(BikeOMeter.database, "Tempmarkers");
                }
            }
            catch (Exception e) {
            }
            BikeOMeter.mainScreen.changeState((short)-1, (short)30);
        } else if (c == this.screens.deleteRideCommand && AppState.screenId == 61) {
            // The trimmed selection is copied into selectedName before the confirm is shown; yes
            // on this confirm (code 61) leads to state 68, while yes on the delete-all confirm
            // (code 58) leads to state 70.
            this.screens.selectedName.delete(0, this.screens.selectedName.length());
            this.screens.selectedName.append(this.screens.rideList.getString(this.screens.rideList.getSelectedIndex()).trim());
            this.screens.showConfirm(LocalizedStrings.getString(17), LocalizedStrings.getString(56), (short)61, this, true);
        } else if (c == this.screens.deleteAllCommand && AppState.screenId == 61) {
            this.screens.showConfirm(LocalizedStrings.getString(26), LocalizedStrings.getString(56), (short)58, this, true);
        } else if ((c == this.screens.noCommand || c == this.screens.cancelCommand) && (AppState.dialogState == 61 || AppState.dialogState == 58)) {
            BikeOMeter.currentScreen = this.screens.rideList;
            this.screens.display.setCurrent((Displayable)this.screens.rideList);
        } else if (c == this.screens.yesCommand && AppState.dialogState == 61) {
            BikeOMeter.mainScreen.changeState((short)-1, (short)68);
        } else if (c == this.screens.yesCommand && AppState.dialogState == 58) {
            BikeOMeter.mainScreen.changeState((short)-1, (short)70);
        } else if (c == this.screens.backCommand && AppState.screenId == 64) {
            if (this.dirty) {
                this.screens.showConfirm(LocalizedStrings.getString(130), LocalizedStrings.getString(56), (short)64, this, true);
            } else {
                if (!this.hasData) {
                    if (AppState.navPending) {
                        AppState.navPending = false;
                        this.screens.getTourManager().showPointsMenu();
                    } else if (this.selection.toString().equals(LocalizedStrings.getString(29))) {
                        this.showRideList();
                    } else {
                        this.showRideMenu();
                    }
                } else {
                    BikeOMeter.mainScreen.changeState((short)-1, (short)9);
                    BikeOMeter.currentScreen = BikeOMeter.mainScreen;
                    this.screens.display.setCurrent((Displayable)BikeOMeter.mainScreen);
                }
                this.clearItemCommands();
            }
        } else if (c == this.screens.noCommand && AppState.dialogState == 64) {
            if (!this.hasData) {
                if (AppState.navPending) {
                    AppState.navPending = false;
                    this.screens.getTourManager().showPointsMenu();
                } else if (this.selection.toString().equals(LocalizedStrings.getString(29))) {
                    this.showRideList();
                } else {
                    this.showRideMenu();
                }
            } else {
                BikeOMeter.mainScreen.changeState((short)-1, (short)9);
                BikeOMeter.currentScreen = BikeOMeter.mainScreen;
                this.screens.display.setCurrent((Displayable)BikeOMeter.mainScreen);
            }
            this.clearItemCommands();
        } else if (c == this.screens.cancelCommand && AppState.dialogState == 64) {
            BikeOMeter.currentScreen = this.screens.form;
            this.screens.display.setCurrent((Displayable)this.screens.form);
        } else if (c == this.screens.yesCommand && AppState.dialogState == 64) {
            this.saveEdits();
            this.dirty = false;
            if (!this.hasData) {
                if (AppState.navPending) {
                    AppState.navPending = false;
                    this.screens.getTourManager().showPointsMenu();
                } else if (this.selection.toString().equals(LocalizedStrings.getString(29))) {
                    this.showRideList();
                } else {
                    BikeOMeter.mainScreen.changeState((short)-1, (short)61);
                }
            } else {
                BikeOMeter.currentScreen = BikeOMeter.mainScreen;
                this.screens.display.setCurrent((Displayable)BikeOMeter.mainScreen);
                BikeOMeter.mainScreen.changeState((short)-1, (short)9);
            }
            this.clearItemCommands();
        } else if (c == this.screens.okCommand && this.pendingAction == 65 && AppState.screenId == 68 || c == this.screens.yesCommand && AppState.dialogState == 65) {
            if (this.screens.nameBuffer.toString().trim().equals(this.screens.textBox.getString().trim())) {
                AppState.screenId = 64;
                BikeOMeter.currentScreen = this.screens.form;
                this.screens.display.setCurrent((Displayable)this.screens.form);
                // setCurrentItem puts focus back on the name item, where editing started.
                this.screens.display.setCurrentItem((Item)this.screens.nameField);
                return;
            }
            if (AppState.isValidName(this.screens.textBox.getString().trim())) {
                if (TripRecorder.hasRide(this.screens.textBox.getString().trim())) {
                    // Since an unchanged name already returned above, this check only rejects
                    // names that belong to another ride.
                    this.screens.showAlert(LocalizedStrings.getString(266), LocalizedStrings.getString(271), (short)65, this);
                } else {
                    // Only the buffer and the item change here; the store is renamed later, when
                    // saveEdits runs on leaving the form.
                    this.screens.nameBuffer.delete(0, this.screens.nameBuffer.length());
                    this.screens.nameBuffer.append(this.screens.textBox.getString().trim());
                    this.screens.nameField.setText(this.screens.nameBuffer.toString().trim());
                    this.dirty = true;
                    AppState.screenId = 64;
                    BikeOMeter.currentScreen = this.screens.form;
                    this.screens.display.setCurrent((Displayable)this.screens.form);
                    this.screens.display.setCurrentItem((Item)this.screens.nameField);
                }
            } else {
                this.screens.showAlert("", LocalizedStrings.getString(160), (short)65, this);
            }
        } else if ((c == this.screens.alertOkCommand || c == this.screens.alertCloseCommand || c == Alert.DISMISS_COMMAND) && AppState.dialogState == 65) {
            BikeOMeter.currentScreen = this.screens.textBox;
            this.screens.display.setCurrent((Displayable)this.screens.textBox);
        } else if ((c == this.screens.alertOkCommand || c == this.screens.alertCloseCommand || c == Alert.DISMISS_COMMAND) && AppState.dialogState == 61) {
            AppState.screenId = 61;
            this.screens.rideList.setTitle(LocalizedStrings.getString(9));
            BikeOMeter.currentScreen = this.screens.rideList;
            this.screens.display.setCurrent((Displayable)this.screens.rideList);
        } else if (c == this.screens.okCommand && this.pendingAction == 66 && AppState.screenId == 68 || c == this.screens.yesCommand && AppState.dialogState == 66) {
            this.screens.pictureBuffer.delete(0, this.screens.pictureBuffer.length());
            this.screens.pictureBuffer.append(this.screens.textBox.getString());
            this.screens.setItemText(this.screens.pictureField, this.screens.pictureBuffer.toString(), new StringBuffer().append("<").append(LocalizedStrings.getString(16)).append(">").toString());
            this.dirty = true;
            AppState.screenId = 64;
            BikeOMeter.currentScreen = this.screens.form;
            this.screens.display.setCurrent((Displayable)this.screens.form);
            this.screens.display.setCurrentItem((Item)this.screens.pictureField);
        } else if ((c == this.screens.okCommand || c == this.screens.backCommand) && AppState.screenId == 69) {
            System.gc();
            this.showDetailForm();
        } else if (c == this.screens.backCommand && this.pendingAction == 65 && AppState.screenId == 68) {
            if (this.screens.textBox.getString().trim().equals(this.screens.nameBuffer.toString().trim())) {
                AppState.screenId = 64;
                BikeOMeter.currentScreen = this.screens.form;
                this.screens.display.setCurrent((Displayable)this.screens.form);
            } else {
                this.screens.showConfirm(LocalizedStrings.getString(130), null, (short)65, this, true);
            }
        } else if (c == this.screens.backCommand && this.pendingAction == 66 && AppState.screenId == 68) {
            // For the picture, a buffer holding "null" together with an empty box also counts as
            // unchanged. Example: buffer "null" and box "   " trim to "null" and length 0, so no
            // question is asked.
            if (this.screens.pictureBuffer.toString().trim().equals(this.screens.textBox.getString().trim()) || this.screens.pictureBuffer.toString().trim().equals("null") && this.screens.textBox.getString().trim().length() == 0) {
                AppState.screenId = 64;
                BikeOMeter.currentScreen = this.screens.form;
                this.screens.display.setCurrent((Displayable)this.screens.form);
            } else {
                this.screens.showConfirm(LocalizedStrings.getString(130), null, (short)66, this, true);
            }
        } else if (c == this.screens.noCommand && (AppState.dialogState == 65 || AppState.dialogState == 66)) {
            AppState.screenId = 64;
            BikeOMeter.currentScreen = this.screens.form;
            this.screens.display.setCurrent((Displayable)this.screens.form);
        } else if (c == this.screens.cancelCommand && (AppState.dialogState == 65 || AppState.dialogState == 66)) {
            BikeOMeter.currentScreen = this.screens.textBox;
            this.screens.display.setCurrent((Displayable)this.screens.textBox);
        } else if ((c == this.screens.deleteCommand || c == this.screens.helpCommand) && AppState.screenId == 61) {
            this.screens.showWarning(LocalizedStrings.getString(199), LocalizedStrings.getString(75), (short)61, this);
        } else if ((c == this.screens.deleteCommand || c == this.screens.helpCommand) && AppState.screenId == 75) {
            this.screens.showWarning(LocalizedStrings.getString(199), LocalizedStrings.getString(75), (short)75, this);
        } else if (c == this.screens.deleteCommand && AppState.screenId == 64) {
            this.screens.showWarning(LocalizedStrings.getString(199), LocalizedStrings.getString(24), (short)64, this);
        } else if ((c == this.screens.warningOkCommand || c == this.screens.warningCloseCommand) && (AppState.dialogState == 61 || AppState.dialogState == 75)) {
            // Closing the warning returns to the ride list while rideNames has entries, else to
            // the form.
            if (this.rideNames != null && this.rideNames.length > 0) {
                BikeOMeter.currentScreen = this.screens.rideList;
                this.screens.display.setCurrent((Displayable)this.screens.rideList);
            } else {
                BikeOMeter.currentScreen = this.screens.form;
                this.screens.display.setCurrent((Displayable)this.screens.form);
            }
        } else if ((c == this.screens.warningOkCommand || c == this.screens.warningCloseCommand) && AppState.dialogState == 64) {
            BikeOMeter.currentScreen = this.screens.form;
            this.screens.display.setCurrent((Displayable)this.screens.form);
        } else if (c == this.screens.exportCommand && AppState.screenId == 61) {
            this.selectedIndex = this.screens.rideList.getSelectedIndex();
            if (this.checkRideFolder() == 0) {
                BikeOMeter.mainScreen.changeState((short)-1, (short)53);
            } else {
                BikeOMeter.mainScreen.changeState((short)-1, (short)301);
                this.confirmOverwrite();
            }
        } else if ((c == this.screens.alertOkCommand || c == this.screens.alertOkCommand) && AppState.dialogState == 61) {
            this.showRideMenu();
        } else if ((c == this.screens.warningOkCommand || c == this.screens.warningCloseCommand) && AppState.dialogState == 80) {
            BikeOMeter.currentScreen = BikeOMeter.mainScreen;
            this.screens.display.setCurrent((Displayable)BikeOMeter.mainScreen);
        }
    }

    /**
     * Writes the edited name and picture text into TripRecorder.rideHeader and persists it. The
     * store rename runs only when the trimmed names differ, and dataStore field 14 follows the
     * rename when it held the old name, being saved to the database at once. Example: old "Ride1"
     * and buffer "Trip" call renameRide("Ride1", "Trip") and set header field 0 to "Trip". An
     * exception stops the steps partway and nothing is reported to the caller.
     */
    private void saveEdits() {
        try {
            String old = ((StringBuffer)TripRecorder.rideHeader.fields[0]).toString().trim();
            if (!old.equals(this.screens.nameBuffer.toString().trim())) {
                BikeOMeter.rideData.renameRide(old, this.screens.nameBuffer.toString());
                if (((StringBuffer)BikeOMeter.dataStore.fields[14]).toString().equals(old)) {
                    ((StringBuffer)BikeOMeter.dataStore.fields[14]).delete(0, ((StringBuffer)BikeOMeter.dataStore.fields[14]).length());
                    ((StringBuffer)BikeOMeter.dataStore.fields[14]).append(this.screens.nameBuffer.toString().trim());
                    BikeOMeter.dataStore.save(BikeOMeter.database);
                }
                ((StringBuffer)TripRecorder.rideHeader.fields[0]).delete(0, ((StringBuffer)TripRecorder.rideHeader.fields[0]).length());
                ((StringBuffer)TripRecorder.rideHeader.fields[0]).append(this.screens.nameBuffer.toString().trim());
            }
            ((StringBuffer)TripRecorder.rideHeader.fields[23]).delete(0, ((StringBuffer)TripRecorder.rideHeader.fields[23]).length());
            ((StringBuffer)TripRecorder.rideHeader.fields[23]).append(this.screens.pictureBuffer.toString());
            // Field 23 is written on every save, even when only the name changed, and one
            // persistHeader call stores both changes.
            BikeOMeter.rideData.persistHeader();
        }
        catch (Exception e) {
        }
    }

    /**
     * Shows strings 87 and 28 as an alert tagged 55, the number whose screenState branch in
     * commandAction returns to the ride menu.
     */
    public void confirmDeleteRides() {
        this.screens.showAlert(LocalizedStrings.getString(87), LocalizedStrings.getString(28), (short)55, this);
    }

    public void promptSecondConfirm(byte confirm) {
        // The alert with strings 87 and 174 appears only while the main canvas is in state 56; in
        // any other state this call does nothing.
        if (CockpitCanvas.screenState == 56) {
            this.screens.showAlert(LocalizedStrings.getString(87), LocalizedStrings.getString(174), (short)56, this);
        }
    }

    /**
     * Asks with strings 175 and 87 under code 57; the screenState 57 branches answer it, yes
     * moving the main screen from 57 to 58, no or cancel showing it and moving it to 54.
     */
    public void confirmReset() {
        this.screens.showConfirm(LocalizedStrings.getString(175), LocalizedStrings.getString(87), (short)57, this, true);
    }

    /**
     * Asks with strings 277 and 87 under code 301 before an existing ride folder is overwritten;
     * yes moves the main screen from 301 to 302, no or cancel returns to the ride menu.
     */
    public void confirmOverwrite() {
        this.screens.showConfirm(LocalizedStrings.getString(277), LocalizedStrings.getString(87), (short)301, this, true);
    }

    /** Returns 0 when the ride folder does not exist yet, -2 when it exists or cannot be checked. */
    public byte checkRideFolder() {
        FileConnection rideFolder = null;
        try {
            this.rideName = this.screens.rideList.getString(this.selectedIndex);
            this.pathBuffer.setLength(0);
            this.pathBuffer.append("file:///0:").append("/Bike-o-Meter/rides/").append(this.rideName).append("/");
            rideFolder = (FileConnection)Connector.open((String)this.pathBuffer.toString());
            if (!rideFolder.exists()) {
                byte b = 0;
                return b;
            }
            byte b = -2;
            return b;
        }
        catch (Exception e) {
            byte b = -2;
            return b;
        }
        finally {
            // The finally block closes the connection on every return path, including the
            // exception path.
            if (rideFolder != null && rideFolder.isOpen()) {
                try {
                    rideFolder.close();
                }
                catch (IOException e) {}
            }
        }
    }

    /**
     * Calls saveRide on the stored ride store for rideName and keeps its code in resultCode; any
     * exception gives -1. rideName must already be set by checkRideFolder.
     */
    public byte loadRideData() {
        try {
            this.resultCode = this.ridesStore.saveRide(this.rideName);
        }
        catch (Exception e) {
            this.resultCode = -1;
        }
        return this.resultCode;
    }

    /**
     * Renames the existing ride folder and then calls saveRide for the same name, returning its
     * code. A failure at any step returns -1; if the rename succeeded but saveRide then threw, the
     * folder stays under the backup name.
     */
    public byte backupRide() {
        FileConnection rideFolder = null;
        try {
            this.pathBuffer.setLength(0);
            this.pathBuffer.append("file:///0:").append("/Bike-o-Meter/rides/").append(this.rideName).append("/");
            rideFolder = (FileConnection)Connector.open((String)this.pathBuffer.toString());
            this.pathBuffer.setLength(0);
            this.pathBuffer.append(this.rideName).append("_backup/");
            // rename is given only the new folder name, so "Ride1/" becomes the sibling
            // "Ride1_backup/" in the same rides folder.
            rideFolder.rename(this.pathBuffer.toString());
            this.resultCode = this.ridesStore.saveRide(this.rideName);
            byte b = this.resultCode;
            return b;
        }
        catch (Exception e) {
            byte b = -1;
            return b;
        }
        finally {
            if (rideFolder != null) {
                try {
                    rideFolder.close();
                }
                catch (IOException e) {}
            }
        }
    }

    /**
     * Deletes the "<rideName>_backup/" folder through BikeOMeter.deleteFile and returns that
     * call's code, or -1 if it throws.
     */
    public byte readBackup() {
        try {
            this.pathBuffer.setLength(0);
            this.pathBuffer.append("file:///0:").append("/Bike-o-Meter/rides/").append(this.rideName).append("_backup/");
            this.resultCode = BikeOMeter.deleteFile(this.pathBuffer.toString());
            return this.resultCode;
        }
        catch (Exception e) {
            byte b = -1;
            return b;
        }
    }

    /**
     * Deletes the ride folder "<rideName>/" through BikeOMeter.deleteFile and returns that call's
     * code, or -1 if it throws.
     */
    public byte readRide() {
        try {
            this.pathBuffer.setLength(0);
            this.pathBuffer.append("file:///0:").append("/Bike-o-Meter/rides/").append(this.rideName).append("/");
            this.resultCode = BikeOMeter.deleteFile(this.pathBuffer.toString());
            return this.resultCode;
        }
        catch (Exception e) {
            byte b = -1;
            return b;
        }
    }

    /**
     * Renames "<rideName>_backup/" back to "<rideName>/" when the backup exists. It returns 0 both
     * after a rename and when there was no backup, and -1 on any exception, so 0 alone does not
     * show that a restore happened.
     */
    public byte restoreRide() {
        FileConnection rideFolder = null;
        try {
            this.pathBuffer.setLength(0);
            this.pathBuffer.append("file:///0:").append("/Bike-o-Meter/rides/").append(this.rideName).append("_backup/");
            rideFolder = (FileConnection)Connector.open((String)this.pathBuffer.toString());
            if (rideFolder.exists()) {
                this.pathBuffer.setLength(0);
                this.pathBuffer.append(this.rideName).append("/");
                rideFolder.rename(this.pathBuffer.toString());
            }
            return 0;
        }
        catch (Exception e) {
            byte b = -1;
            return b;
        }
        finally {
            if (rideFolder != null) {
                try {
                    rideFolder.close();
                }
                catch (IOException e) {}
            }
        }
    }
}
