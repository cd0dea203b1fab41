/*
 * Drives the main menu and the screens it opens: a settings list, an about page, a statistics text
 * box and a phone-number form for sending those statistics by SMS. Each show method stores a
 * screen code in DisplayController.rideIndex and sets BikeOMeter.currentScreen before displaying.
 * The one commandAction dispatcher chooses its branch from the pressed command plus that code, or
 * plus DisplayController.alertAction for dialog replies. The menu list and the controller's shared
 * form and list are reused across visits, so each show method clears and rebuilds what it needs.
 * Menu entries 6 and 7 appear only in some ride states.
 */
package com.velrerix.bikeometer;

import com.siemens.mp.lcdui.Form;
import com.siemens.mp.lcdui.XList;
import com.siemens.mp.lcdui.XListConfig;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Every screen it shows registers this object as listener, so screen commands and dialog replies
 * all arrive in the same dispatcher.
 */
class MenuController implements CommandListener, ItemCommandListener {

    private XListConfig listConfig;
    public XList menuList;
    /**
     * Holds the eleven full menu labels. commandAction compares this length with the live list
     * size to learn how many entries are hidden, so the order must match the index branches there.
     */
    String[] menuItems;
    /**
     * Holds eight settings labels in the order of the case 0–7 branches that run while rideIndex
     * is 98; case 7 opens the about page.
     */
    String[] settingsItems;
    TextBox statsBox;
    TextField phoneField;
    /**
     * Only ever points at controller.mainForm, which showAbout borrows.
     */
    Form aboutForm;
    /**
     * Filled from the stats box on Export and used as the SMS payload by sendSms.
     */
    String smsText;
    String phoneNumber;
    String lastText;
    /**
     * True when the next selection of menu entry 6 turns the tour on. show() derives it from the
     * ride state, and the toggle branch flips it.
     */
    boolean toggleOn;
    private final DisplayController controller;

    MenuController(DisplayController controller) {
       
        listConfig = new XListConfig();
        menuItems = new String[] {LangStrings.getString(59), LangStrings.getString(143), LangStrings.getString(24), LangStrings.getString(60),
        new StringBuffer().append(LangStrings.getString(26)).append(" (*)").toString(), LangStrings.getString(177), LangStrings.getString(178),
        new StringBuffer().append(LangStrings.getString(13)).append(" (0)").toString(), new StringBuffer().append(LangStrings.getString(136)).append(" ").append(LangStrings.getString(70)).toString() , LangStrings.getString(142), LangStrings.getString(62)};
        settingsItems = new String[] {LangStrings.getString(117), LangStrings.getString(180), LangStrings.getString(181), LangStrings.getString(182),
        LangStrings.getString(52), LangStrings.getString(36), LangStrings.getString(37), LangStrings.getString(61)};
        // Phone-number input of at most 30 characters, appended to the shared main form by
        // showPhoneForm.
        phoneField = new TextField(LangStrings.getString(71), null, 30, TextField.PHONENUMBER);
        // Text box with a 160-character capacity. In MIDP, TextBox.setString throws
        // IllegalArgumentException for longer text, so the statistics text must fit.
        statsBox = new TextBox(LangStrings.getString(137), null, 160, TextField.ANY);
        smsText = null;
        phoneNumber = null;
        lastText = null;
        toggleOn = true;
        aboutForm = null;
        this.controller = controller;
        // An IMPLICIT list reports a selection as List.SELECT_COMMAND, which the dispatcher
        // handles while rideIndex is 91.
        menuList = new XList(LangStrings.getString(132), Choice.IMPLICIT, menuItems, null, listConfig);
        this.menuList.addCommand(controller.cancelCommand);
        this.menuList.setCommandListener(this);
        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this.menuList, controller.icon);
       
        ((Item) this.phoneField).setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
    }

    public void show() {
        // Byte 0 of ride record field 26 decides the menu shape. Values 0 and 3 hide entries 6 and
        // 7. Value 2 shows them with label 183 and toggleOn false; any other value shows them with
        // label 178 and toggleOn true.
        if (((byte[]) TripRecorder.rideRecord.fields[26])[0] != 0 && ((byte[]) TripRecorder.rideRecord.fields[26])[0] != 3) {
            if (((byte[]) TripRecorder.rideRecord.fields[26])[0] == 2) {
                // A full list already holds both entries. Otherwise the two removed entries are
                // re-inserted at 6 and 7, and the placeholder at 6 is overwritten by the set
                // below.
                if (((List) this.menuList).size() == menuItems.length) {
                }
                else {
                    ((List) this.menuList).insert(6, "dummy", null);
                    ((List) this.menuList).insert(7, new StringBuffer().append(LangStrings.getString(13)).append(" (0)").toString(), null);
                }
                // When a last marker exists, its name, looked up through dbBuffer, follows the
                // label in parentheses.
                if (BikeOMeter.sensorStore.getLastMarker(true) == null) {
                    ((List) this.menuList).set(6, LangStrings.getString(183), null);
                }
                else {
                    ((List) this.menuList).set(6, new StringBuffer().append(LangStrings.getString(183)).append(" (").append(BikeOMeter.dbBuffer.lookupName(BikeOMeter.rideStorage, BikeOMeter.sensorStore.getLastMarker(true))).append(")").toString(), null);
                }
                this.toggleOn = false;
            }
            else {
                if (((List) this.menuList).size() == menuItems.length) {
                }
                else {
                    ((List) this.menuList).insert(6, "dummy", null);
                    ((List) this.menuList).insert(7, new StringBuffer().append(LangStrings.getString(13)).append(" (0)").toString(), null);
                }
                if (BikeOMeter.sensorStore.getLastMarker(true) == null) {
                    ((List) this.menuList).set(6, LangStrings.getString(178), null);
                }
                else {
                    ((List) this.menuList).set(6, new StringBuffer().append(LangStrings.getString(178)).append(" (").append(BikeOMeter.dbBuffer.lookupName(BikeOMeter.rideStorage, BikeOMeter.sensorStore.getLastMarker(true))).append(")").toString(), null);
                }
                this.toggleOn = true;
            }
        }
        else if (((List) this.menuList).size() == menuItems.length) {
            ((List) this.menuList).delete(6);
            ((List) this.menuList).delete(6);
        }
        // Code 91 marks the main menu as current for the dispatcher.
        DisplayController.rideIndex = 91;
        BikeOMeter.currentScreen = this.menuList;
        this.controller.display.setCurrent(this.menuList);
    }

    public void showAbout() {
        // Borrows the controller's shared main form, so its previous items and commands are
        // cleared first.
        this.aboutForm = this.controller.mainForm;
        this.aboutForm.deleteAll();
        this.controller.removeAllCommands(this.aboutForm);
        (this.aboutForm).setTitle(LangStrings.getString(116));
        try {
            // A missing or unreadable image raises IOException, which is ignored. The page then
            // shows only its title and commands.
            final Image image = Image.createImage("/aboutus.png");
            // Layout value 3 is Item.LAYOUT_CENTER in MIDP.
            final ImageItem imageItem = new ImageItem((String)null, image, 3, (String)null);
            this.aboutForm.appendStaticItem(imageItem);
        }
        catch (IOException ex) {}
        (this.aboutForm).addCommand(this.controller.okCommand);
        (this.aboutForm).addCommand(this.controller.cancelCommand);
        (this.aboutForm).setCommandListener(this);
        // Code 76 sends both OK and Cancel back to the settings list.
        DisplayController.rideIndex = 76;
        BikeOMeter.currentScreen = this.aboutForm;
        this.controller.display.setCurrent(this.aboutForm);
    }

    public void showStats() {
        final String unitName;
        String speedUnit;
        float reading0;
        float reading2;
        float reading4;
        float reading3;
        // Byte 0 of dataHolder field 6 picks the units. A value of 0 keeps the km-based readings;
        // any other value multiplies each reading by 0.6213712, so 20 km/h becomes about 12.43
        // mph.
        if (((byte[]) BikeOMeter.dataHolder.fields[6])[0] == 0) {
            unitName = LangStrings.getString(237);
            speedUnit = "km/h";
            reading0 = BikeOMeter.dispatcher.readings[0];
            reading2 = BikeOMeter.dispatcher.readings[2];
            reading4 = BikeOMeter.dispatcher.readings[4];
            reading3 = BikeOMeter.dispatcher.readings[3];
        }
        else {
            unitName = LangStrings.getString(238);
            speedUnit = "mph";
            reading0 = BikeOMeter.dispatcher.readings[0] * 0.6213712f;
            reading2 = BikeOMeter.dispatcher.readings[2] * 0.6213712f;
            reading4 = BikeOMeter.dispatcher.readings[4] * 0.6213712f;
            reading3 = BikeOMeter.dispatcher.readings[3] * 0.6213712f;
        }
        // The formatted values are also stored in DisplayController statics. reading0 is formatted
        // and stored there but does not appear in the text.
        DisplayController.lastRideName = CockpitCanvas.formatNumber(reading0, 2);
        DisplayController.pendingTitle = CockpitCanvas.formatNumber(reading2, 2);
        DisplayController.pendingBody = CockpitCanvas.formatNumber(reading3, 2);
        DisplayController.pendingUrl = CockpitCanvas.formatNumber(reading4, 2);
        // Reading 1 is truncated to a long before it is formatted as elapsed time.
        DisplayController.lastError = CockpitCanvas.formatElapsed((long)BikeOMeter.dispatcher.readings[1], true);
        // Builds one line each for the title, the three labelled values with their units and the
        // elapsed time.
        this.statsBox.setString(new StringBuffer().append(LangStrings.getString(116)).append("\n").append(LangStrings.getString(236)).append(":").append(DisplayController.pendingTitle).append(" ").append(speedUnit).append("\n").append(LangStrings.getString(87)).append(":").append(DisplayController.pendingBody).append(" ").append(unitName).append("\n").append(LangStrings.getString(235)).append(":").append(DisplayController.pendingUrl).append(" ").append(speedUnit).append("\n").append(LangStrings.getString(68)).append(":").append(DisplayController.lastError).toString());
    }

    public void showStatsBox() {
        // In MIDP, adding a command already present on a displayable has no effect, so repeated
        // visits do not duplicate Cancel and Export.
        this.statsBox.addCommand(this.controller.cancelCommand);
        this.statsBox.addCommand(this.controller.exportCommand);
        this.statsBox.setCommandListener(this);
        this.statsBox.setTitle(new StringBuffer().append(LangStrings.getString(136)).append(" ").append(LangStrings.getString(70)).toString());
        // Code 93 lets Export open the phone form and Cancel return to the menu.
        DisplayController.rideIndex = 93;
        BikeOMeter.currentScreen = this.statsBox;
        this.controller.display.setCurrent(this.statsBox);
    }

    public void showPhoneForm() {
        // Clears the shared main form's items, item state listener and commands, which earlier
        // screens may have left behind.
        this.controller.mainForm.deleteAll();
        this.controller.mainForm.setItemStateListener(null);
        this.controller.removeAllCommands(this.controller.mainForm);
        this.controller.mainForm.setTitle(new StringBuffer().append(LangStrings.getString(136)).append(" ").append(LangStrings.getString(70)).toString());
        this.controller.mainForm.append((Item)this.phoneField);
        this.controller.mainForm.addCommand(this.controller.okCommand);
        this.controller.mainForm.addCommand(this.controller.cancelCommand);
        // Code 94 makes OK validate the number and Cancel return to the stats box.
        DisplayController.rideIndex = 94;
        this.controller.mainForm.setCommandListener(this);
        BikeOMeter.currentScreen = this.controller.mainForm;
        this.controller.display.setCurrent(this.controller.mainForm);
    }

    /**
     * Needs phoneNumber and smsText to be set first, as the phone-form OK and stats-box Export
     * branches do. Returns DisplayController.state on success, or DisplayController.pendingAction
     * if opening, building or sending throws.
     */
    public byte sendSms () {
        byte result = DisplayController.state;
        MessageConnection smsconn = null;
        Message msg = null;
        String addr = new StringBuffer().append("sms://").append(this.phoneNumber).toString();
        try {
            smsconn = (MessageConnection) Connector.open(addr);
            TextMessage txtmsg = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
            txtmsg.setAddress(addr);
            txtmsg.setPayloadText(this.smsText);
            smsconn.send(txtmsg);
            smsconn.close();
        } catch (Exception e) {
            result = DisplayController.pendingAction;
        }
        finally {
            // Closes the connection whatever the outcome. If open failed, smsconn is still null,
            // and the NullPointerException that follows is swallowed here.
            try {
                smsconn.close();
            } catch(Exception e) {}
            smsconn = null;
            msg = null;
        }

        return result;
    }

    public void confirmSend() {
        // Passes code 94 and this listener; 94 is the code that the dispatcher's SMS-flow
        // alertAction branches test.
        this.controller.showMessage("", LangStrings.getString(73), (short) 94, this);
    }

    public void confirmCall() {
        this.controller.showMessage("", LangStrings.getString(74), (short) 94, this);
    }

    public void commandAction(final Command command, final Item item) {
    }

    public void commandAction(final Command command, final Displayable displayable) {
        // Branches are tried in order, and each pairs a command with a code. The rideIndex
        // branches handle screen commands; the later alertAction branches handle dialog replies,
        // using the same codes this class passes to the dialog helpers.
        if(command == this.controller.cancelCommand && DisplayController.rideIndex == 91) {
            // Cancel on the menu asks whether to exit; the Yes and No branches for code 91 below
            // handle the answer.
            this.controller.showYesNo(new StringBuffer().append(LangStrings.getString(62)).append(" ").append(LangStrings.getString(116)).append(" ?").toString(), (String)null, (short) 91, this, true);
            BikeOMeter.currentScreen = this.menuList;
            return;
        }
        if(command == List.SELECT_COMMAND && DisplayController.rideIndex == 91) {
            byte selectedIndex = (byte) ((List) this.menuList).getSelectedIndex();
            // number of optional entries currently removed from the menu
            byte removedCount = (byte) (this.menuItems.length - ((List) this.menuList).size());
            // Entries 0–5 are never removed, so their indices are compared directly. Later
            // branches add removedCount to map back to full-list positions: with nine entries,
            // index 6 becomes 6 + 2 = 8, the statistics entry.
            if (selectedIndex == 0) {
                this.controller.resetState();
                // Only a true result from transitionState switches the display to the main screen;
                // selections 1 and 2 ignore the result.
                if ( BikeOMeter.mainScreen.transitionState((short) -1, (short) 3) ) {
                    BikeOMeter.currentScreen = BikeOMeter.mainScreen;
                    this.controller.display.setCurrent(BikeOMeter.mainScreen);
                }
            }else if (selectedIndex == 1) {
                this.controller.resetState();
                if ( BikeOMeter.mainScreen.transitionState((short) -1, (short) 36) ) {
                }
            }
            else if (selectedIndex == 2) {
                this.controller.resetState();
                if ( BikeOMeter.mainScreen.transitionState((short) -1, (short) 50) ) {
                }
            }
            else if (selectedIndex == 3) {
                this.controller.getHistoryView().loadSettings();
            }
            else if (selectedIndex == 4) {
                // Code 9 routes the Yes, No and None replies to the branches further down.
                this.controller.showYesNo(LangStrings.getString(27), LangStrings.getString(26), (short) 9, this, true);
                DisplayController.rideIndex = 9;
            }
            else if (selectedIndex == 5) {
                // Copies the log buffer text into WaypointTable.tableName only when the two
                // differ.
                if (!WaypointTable.tableName.equals(CockpitCanvas.logBuffer.toString())) {
                    WaypointTable.tableName = CockpitCanvas.logBuffer.toString();
                }
                // Resets the controller's edit fields before the summary edit form is initialised
                // and shown. The buffers are refilled with the literal text "null".
                this.controller.waypointNameField.setString("");
                this.controller.titleBuffer.delete(0, this.controller.titleBuffer.length());
                this.controller.titleBuffer.append("null");
                this.controller.ageField.setString("0");
                this.controller.outputBuffer.delete(0, this.controller.outputBuffer.length());
                this.controller.outputBuffer.append("null");
                this.controller.pathBuffer.delete(0, this.controller.pathBuffer.length());
                this.controller.pathBuffer.append("null");
                this.controller.listIndex = 70;
                this.controller.sampleCount = 0;
                this.controller.getSummaryView().initEditFields();
                this.controller.getSummaryView().showEditForm();
            }
            else if (selectedIndex + removedCount == 6) {
                // Each selection flips toggleOn and swaps the label between 183 and 178, the same
                // pair of labels show() sets for states 2 and other.
                if (this.toggleOn) {
                    ( BikeOMeter.mainScreen).setTourActive(this.toggleOn);
                    // The branches for positions 6 and 7 run only on the full list. With two
                    // entries hidden, indices 4 and 5 would map to 6 and 7, but the branches above
                    // catch them first. So set(6, ...) always targets the toggle entry.
                    if (BikeOMeter.sensorStore.getLastMarker(true) == null) {
                        ((List)this.menuList).set(6, LangStrings.getString(183), null);
                    }
                    else {
                        ((List)this.menuList).set(6, new StringBuffer().append(LangStrings.getString(183)).append(" (").append(BikeOMeter.dbBuffer.lookupName(BikeOMeter.rideStorage, BikeOMeter.sensorStore.getLastMarker(true))).append(")").toString(), null);
                    }
                    this.toggleOn = false;
                    // Returns the main screen to state 3, then shows string 184 as an alert over
                    // it.
                    BikeOMeter.mainScreen.transitionState((short) -1, (short) 3);
                    this.controller.showAlertOn(LangStrings.getString(184), (String)null, BikeOMeter.mainScreen, 500);
                }
                else {
                    ( BikeOMeter.mainScreen).setTourActive(this.toggleOn);
                    if (BikeOMeter.sensorStore.getLastMarker(true) == null) {
                        ((List)this.menuList).set(6, LangStrings.getString(178), null);
                    }
                    else {
                        ((List)this.menuList).set(6, new StringBuffer().append(LangStrings.getString(178)).append(" (").append(BikeOMeter.dbBuffer.lookupName(BikeOMeter.rideStorage, BikeOMeter.sensorStore.getLastMarker(true))).append(")").toString(), null);
                    }
                    this.toggleOn = true;
                    // Same return to state 3 as the other side of the toggle, followed here by an
                    // alert with string 185.
                    BikeOMeter.mainScreen.transitionState((short) -1, (short) 3);
                    this.controller.showAlertOn(LangStrings.getString(185), (String)null, BikeOMeter.mainScreen, 500);
                }
            }
            else if (selectedIndex + removedCount == 7) {
                BikeOMeter.mainScreen.transitionState((short) -1, (short) 12);
                BikeOMeter.currentScreen = BikeOMeter.mainScreen;
                this.controller.display.setCurrent(BikeOMeter.mainScreen);
            }
            else if (selectedIndex + removedCount == 8) {
                this.showStats();
                this.showStatsBox();
            }
            else if (selectedIndex + removedCount == 9) {
                // Requests garbage collection before building the settings list.
                System.gc();
                this.showSettingsList();
            }
            else if (selectedIndex + removedCount == 10) {
                this.controller.showYesNo(new StringBuffer().append(LangStrings.getString(62)).append(" ").append(LangStrings.getString(116)).append(" ?").toString(), (String)null, (short) 91, this, true);
            }
        }
        else if (command == List.SELECT_COMMAND && DisplayController.rideIndex == 98) {
            // Case order matches settingsItems. Cases 0–6 use their own label as the confirm title
            // and pass code 98, whose Cancel or Dismiss reply comes back to the list.
            switch (((List)this.controller.rideList).getSelectedIndex()) {
                case 0: {
                    this.controller.showConfirm(LangStrings.getString(117), LangStrings.getString(38), (short) 98, this);
                    return;
                }
                case 1: {
                    this.controller.showConfirm(LangStrings.getString(180), LangStrings.getString(20), (short) 98, this);
                    return;
                }
                case 2: {
                    this.controller.showConfirm(LangStrings.getString(181), LangStrings.getString(56), (short) 98, this);
                    return;
                }
                case 3: {
                    this.controller.showConfirm(LangStrings.getString(182), LangStrings.getString(21), (short) 98, this);
                    return;
                }
                case 4: {
                    this.controller.showConfirm(LangStrings.getString(52), LangStrings.getString(226), (short) 98, this);
                    return;
                }
                case 5: {
                    this.controller.showConfirm(LangStrings.getString(36), LangStrings.getString(39), (short) 98, this);
                    return;
                }
                case 6: {
                    this.controller.showConfirm(LangStrings.getString(37), LangStrings.getString(40), (short) 98, this);
                    return;
                }
                case 7: {
                    this.showAbout();
                    return;
                }
            }
        }
        else if ((command == this.controller.okCommand || command == this.controller.cancelCommand) && DisplayController.rideIndex == 76) {
            this.showSettingsList();
        }
        else if (command == this.controller.exportCommand && DisplayController.rideIndex == 93) {
            // Reads the box's current text, so edits made in the box become the SMS text.
            this.smsText = this.statsBox.getString();
            this.showPhoneForm();
        }
        else if (command == this.controller.cancelCommand && DisplayController.rideIndex == 93) {
            this.show();
        }
        else if (command == this.controller.cancelCommand && DisplayController.rideIndex == 94) {
            this.showStatsBox();
        }
        else if (command == this.controller.yesCommand && DisplayController.rideIndex == 9) {
            if ( BikeOMeter.mainScreen.transitionState((short) -1, (short) 64) ) {
                BikeOMeter.currentScreen = BikeOMeter.mainScreen;
                BikeOMeter.display.setCurrent(BikeOMeter.mainScreen);
            }
        }
        else if (command == this.controller.noCommand && DisplayController.rideIndex == 9) {
            if ( BikeOMeter.mainScreen.transitionState((short) -1, (short) 3) ) {
                BikeOMeter.currentScreen = BikeOMeter.mainScreen;
                BikeOMeter.display.setCurrent( BikeOMeter.mainScreen);
            }
        }
        else if (command == this.controller.noneCommand && DisplayController.rideIndex == 9) {
            this.show();
        }
        else if (command == this.controller.okCommand && DisplayController.rideIndex == 94) {
            // The entry is trimmed before isNumeric checks it. A failing number shows string 72 in
            // the info alert, which then returns to the phone form.
            this.phoneNumber = this.phoneField.getString().trim();
            if (this.controller.isNumeric(this.phoneNumber)) {
                this.controller.showYesNo(LangStrings.getString(141), LangStrings.getString(116), (short) 94, this, true);
            }
            else {
                this.controller.infoAlert.setString(LangStrings.getString(72));
                (this.controller.infoAlert).setTitle(LangStrings.getString(116));
                this.controller.infoAlert.setImage((Image)null);
                BikeOMeter.currentScreen = this.controller.mainForm;
                this.controller.display.setCurrent(this.controller.infoAlert, this.controller.mainForm);
            }
        }
        else if (command == this.controller.yesCommand && DisplayController.alertAction == 94) {
            // Detaches this listener from the question alert before transitionState takes over
            // with code 48.
            this.controller.questionAlert.setCommandListener((CommandListener)null);
            BikeOMeter.mainScreen.transitionState((short) -1, (short) 48);
        }
        else if (command == this.controller.noCommand && DisplayController.alertAction == 94) {
            this.show();
        }
        else if (command == this.controller.noneCommand && DisplayController.alertAction == 94) {
            BikeOMeter.currentScreen = this.controller.mainForm;
            this.controller.display.setCurrent(this.controller.mainForm);
        }
        else if (command == this.controller.cancelAlertCommand && DisplayController.alertAction == 98) {
            // Resetting alertAction to -1 stops later commands from matching the code-98 dialog
            // branches once the list is back.
            DisplayController.alertAction = -1;
            DisplayController.rideIndex = 98;
            BikeOMeter.currentScreen = this.controller.rideList;
            this.controller.display.setCurrent(this.controller.rideList);
        }
        else if (command == this.controller.dismissCommand && DisplayController.alertAction == 98) {
            DisplayController.alertAction = -1;
            DisplayController.rideIndex = 98;
            BikeOMeter.currentScreen = this.controller.rideList;
            this.controller.display.setCurrent(this.controller.rideList);
        }
        else if ((command == this.controller.acceptCommand || command == this.controller.closeCommand) && DisplayController.alertAction == 94) {
            this.show();
        }
        else if (command == this.controller.cancelCommand && DisplayController.rideIndex == 98) {
            this.show();
        }
        else if (command == this.controller.cancelAlertCommand && DisplayController.alertAction == 93) {
            BikeOMeter.currentScreen = this.statsBox;
            this.controller.display.setCurrent(this.statsBox);
        }
        else if (command == this.controller.dismissCommand && DisplayController.alertAction == 93) {
            BikeOMeter.currentScreen = this.statsBox;
            this.controller.display.setCurrent(this.statsBox);
        }
        else if (command == this.controller.yesCommand && DisplayController.alertAction == 91) {
            try {
                // destroyApp(false) followed by notifyDestroyed ends the MIDlet; any exception is
                // only printed.
                this.controller.midlet.destroyApp(false);
                this.controller.midlet.notifyDestroyed();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else if ((command == this.controller.noCommand || command == this.controller.noneCommand) && DisplayController.alertAction == 91) {
            BikeOMeter.currentScreen = this.menuList;
            this.controller.display.setCurrent(this.menuList);
        }
    }

    /**
     * Clears the controller's shared list and its commands before filling it from settingsItems,
     * so no earlier entries or commands remain.
     */
    public void showSettingsList() {
        ((List)this.controller.rideList).deleteAll();
        this.controller.removeAllCommands(this.controller.rideList);
        this.controller.fillList(this.controller.rideList, this.settingsItems);
        this.controller.rideList.addCommand(this.controller.cancelCommand);
        this.controller.rideList.setCommandListener(this);
        (this.controller.rideList).setTitle(LangStrings.getString(142));
        DisplayController.rideIndex = 98;
        // Code 98 plus a cleared alertAction make the dispatcher treat selections as settings
        // choices rather than as stale dialog replies.
        DisplayController.alertAction = -1;
        this.controller.rideList.setXListStateListener(null);
        BikeOMeter.currentScreen = this.controller.rideList;
        this.controller.display.setCurrent(this.controller.rideList);
    }
}
