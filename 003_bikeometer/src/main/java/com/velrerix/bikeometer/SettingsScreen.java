/*
 * Runs the settings screens and the first-run setup walk-through, all built from the shared form,
 * list, alert and text box that the controller owns. Each show method clears and refills the
 * shared mainForm, or shows mainList, noteBox or an alert, registers this object as listener, and
 * sets DisplayController.rideIndex to a screen code. commandAction and itemStateChanged then
 * dispatch on the command together with rideIndex or DisplayController.alertAction, so each
 * screen's code must match the branches that expect it. Settings go from BikeOMeter.dataHolder
 * into member copies in loadSettings, are edited on the forms, and are written back into
 * dataHolder.fields by the accepting branches. They are persisted with saveSettings when the main
 * menu is cancelled, while the setup path saves once from saveSpeedUnit.
 */
package com.velrerix.bikeometer;

import com.siemens.mp.lcdui.Command;
import com.siemens.mp.lcdui.XList;
import com.siemens.mp.lcdui.XListConfig;
import com.siemens.mp.resource.Resource;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;

/**
 * Implements all three listener interfaces so one object receives commands from forms, alerts and
 * the list, commands attached to single items on the wheel profile form, and selection changes on
 * any form it builds.
 */
class SettingsScreen implements CommandListener, ItemStateListener, ItemCommandListener {
    /**
     * Owner of the display, the shared form, items and commands; every screen here reuses its
     * objects, so changing one of them here also changes it on other screens that show it.
     */
    private final DisplayController controller;
    /**
     * The order of these labels is the index seen in the List.SELECT_COMMAND switch, so entry 0
     * opens showIdleSetting and entry 7 opens confirmClearData; reordering requires changing the
     * switch too.
     */
    String[] mainMenuItems = {LangStrings.getString(46), LangStrings.getString(127), LangStrings.getString(99), LangStrings.getString(157), LangStrings.getString(110), LangStrings.getString(112), LangStrings.getString(35), LangStrings.getString(111)};
    /**
     * Static and public; it is read only when cancel is pressed on the setup prompt (code 110),
     * where true opens a yes/no dialog with code 110 instead of the discard alert.
     */
    public static boolean hasPendingChanges = false;
    /**
     * Default positions used when a wheel type is chosen: sizes26 index 5 pairs with
     * wheelCodesA[5], 2060; diameters28 index 5 pairs with wheelCodesB[5], 2200; diameters700
     * index 2 pairs with wheelCodesC[2], 2100.
     */
    private byte defaultIdxGroup0 = 5;
    private byte defaultIdxGroup1 = 5;
    private byte defaultIdxGroup2 = 2;
    /**
     * Two-entry list shared by several on/off forms; those forms store the selected index, 0 or 1,
     * so the entry order defines what each stored value means.
     */
    private String[] onOffOptions = {LangStrings.getString(108), LangStrings.getString(109)};
    /**
     * Holds the two profile names; its entries are refilled from bike1Name and bike2Name on every
     * showWheelProfiles, and its selected index picks which set of wheel members the form edits.
     */
    ChoiceGroup profileChoice = new ChoiceGroup(null, Choice.POPUP);
    /**
     * Index 1 of this choice sets bit 0 of optionFlags in saveDisplayOptions, and index 0 leaves
     * the bit clear.
     */
    ChoiceGroup flag1Choice = new ChoiceGroup(LangStrings.getString(158), Choice.POPUP, onOffOptions, null);
    /**
     * Index 1 sets bit 1 of optionFlags. Its label and entries are also refilled when the setup
     * speed unit form is accepted.
     */
    ChoiceGroup flag2Choice = new ChoiceGroup(LangStrings.getString(159), Choice.POPUP, onOffOptions, null);
    /**
     * Its selected index becomes listModeIndex and dataHolder field 13; the restore command
     * selects index 1.
     */
    ChoiceGroup modeChoice = new ChoiceGroup(LangStrings.getString(160), Choice.POPUP, DisplayController.distanceOptions, null);
    private boolean settingsChanged;
    /**
     * Set from sortGroup when form 2 is accepted, and compared with it on cancel to decide whether
     * to ask before leaving.
     */
    private byte selection2;
    /**
     * Copy of dataHolder field 20; when accepted, index 0 calls dispatcher.setIdle(true) and any
     * other index calls setIdle(false).
     */
    private byte unitFlag;
    /**
     * Copy of dataHolder field 18, the index selected on showSpeedOptionSetting.
     */
    private byte wheelIndex;
    /**
     * Working values of profiles 0 and 1. They are loaded from dataHolder, changed by
     * itemStateChanged while the profile form is open, and written back only by
     * applyWheelSettings; a no to the discard question reloads them from dataHolder.
     */
    private short wheelCircumference0;
    private short wheelCircumference1;
    private byte wheelIndex0;
    private byte wheelIndex1;
    /**
     * A wheel type picks the size list and code table: 0 uses sizes26 with wheelCodesA, 1 uses
     * diameters28 with wheelCodesB, and any other value uses diameters700 with wheelCodesC.
     */
    private byte wheelType0;
    private byte wheelType1;
    /**
     * Bit mask built by saveDisplayOptions: bit 2 is always set, and bits 0 and 1 follow
     * flag1Choice and flag2Choice.
     */
    private byte optionFlags;
    /**
     * Copy of field 6, used as the index into speedUnitOptions on the settings speed unit form and
     * compared with it on cancel.
     */
    private byte speedUnitIndex;
    private byte setting7Index;
    private byte setting8Index;
    /**
     * Selected index of modeChoice, stored as a short in field 13.
     */
    private short listModeIndex;
    /**
     * Which profile, 0 or 1, the shared wheel items currently show; loaded from field 15 and
     * written back to it by applyWheelSettings.
     */
    private byte activeGroup;
    /**
     * Item that gets focus when the error message from applyWheelSettings (code 3) is closed; that
     * method sets it to the size field.
     */
    private Item pendingItem;
    /**
     * Keeps a profile name as it was when the name editor opened, so cancel can tell whether the
     * text changed.
     */
    private StringBuffer scratchText = new StringBuffer();
    /**
     * These buffers are reused rather than replaced: every update clears them and appends.
     * customName goes to field 9, and the two bike names go to fields 16 and 17 when the menu is
     * left.
     */
    private StringBuffer customName = new StringBuffer();
    private StringBuffer bike1Name = new StringBuffer();
    private StringBuffer bike2Name = new StringBuffer();
    /**
     * The selected index of this choice becomes a wheel type, so the entry order must match the 0,
     * 1 and other branches that pick the size list.
     */
    String[] wheelTypeOptions = new String[]{
        LangStrings.getString(102),
        LangStrings.getString(104),
        LangStrings.getString(103)
    };
    /**
     * Index 0 or 1 is stored in field 6 by both speed unit forms.
     */
    String[] speedUnitOptions = {"km/h", "mph"};

    /**
     * Entry i below 9 pairs with wheelCodesA[i]. The tenth entry, string 107, has no code and is
     * recognised by its text, which puts 2060 into the size field.
     */
    String[] sizes26 = new String[]{
        "26x1.0",
        "26x1.3",
        "26x1.5",
        "26x1.75",
        "26x1.9",
        "26x2.0",
        "26x2.1",
        "26x2.25",
        "26x2.35",
        LangStrings.getString(107)
    };
    /**
     * Nine codes for the nine fixed sizes26 entries; a picked size is parsed with
     * Short.parseShort, and the number goes into wheelSizeField and the profile member.
     */
    String[] wheelCodesA = new String[]{"1910", "1960", "2000", "2020", "2040", "2060", "2080", "2120", "2140"};

    /**
     * Seven fixed sizes paired index by index with wheelCodesB, followed by the custom entry.
     */
    String[] diameters28 = new String[]{
        "28x0.75",
        "28x1.0",
        "28x1.125",
        "28x1.25",
        "28x1.375",
        "28x1.5",
        "28x1.75",
        LangStrings.getString(107)
    };
    String[] wheelCodesB = new String[]{"2110", "2130", "2140", "2160", "2180", "2200", "2250"};

    /**
     * Nine fixed sizes paired with wheelCodesC, then the custom entry. For example, 700x25c at
     * index 3 gives wheelCodesC[3], 2110.
     */
    String[] diameters700 = new String[]{
        "700x18c",
        "700x20c",
        "700x23c",
        "700x25c",
        "700x28c",
        "700x30c",
        "700x32c",
        "700x37c",
        "700x40c",
        LangStrings.getString(107)
    };
    String[] wheelCodesC = new String[]{"2070", "2090", "2100", "2110", "2130", "2150", "2160", "2190", "2220"};

    /**
     * Implicit list that serves as the main settings menu; it is built once in the constructor and
     * shown again by showMainMenu.
     */
    public XList mainList;
    public XListConfig config;

    /**
     * Builds the main list with the platform headline icon. Any exception is swallowed, which can
     * leave mainList or config null, but controller is assigned after the try, so it is set in
     * every case.
     */
    public SettingsScreen(DisplayController controller) {
        try {
            settingsChanged = false;
            config = new XListConfig();
            mainList = new XList(LangStrings.getString(132), XList.IMPLICIT, mainMenuItems, null, config);
            mainList.addCommand(controller.cancelCommand);
            com.siemens.mp.lcdui.Displayable.setHeadlineIcon(mainList, controller.icon);
        } catch (Exception e) {
        }
        this.controller = controller;
    }

    /**
     * Refreshes dataHolder from rideStorage and copies each setting into its member, so the forms
     * edit copies. The menu is shown even if the load or a cast throws; the members after the
     * failing one then keep their old values.
     */
    public void loadSettings() {
        try {
            BikeOMeter.dataHolder.loadSettings(BikeOMeter.rideStorage);
            wheelIndex = ((byte[]) BikeOMeter.dataHolder.fields[18])[0];
            wheelType0 = ((byte[]) BikeOMeter.dataHolder.fields[1])[0];
            wheelType1 = ((byte[]) BikeOMeter.dataHolder.fields[2])[0];
            wheelCircumference0 = ((short[]) BikeOMeter.dataHolder.fields[3])[0];
            wheelCircumference1 = ((short[]) BikeOMeter.dataHolder.fields[4])[0];
            wheelIndex0 = ((byte[]) BikeOMeter.dataHolder.fields[11])[0];
            wheelIndex1 = ((byte[]) BikeOMeter.dataHolder.fields[12])[0];
            unitFlag = ((byte[]) BikeOMeter.dataHolder.fields[20])[0];
            speedUnitIndex = ((byte[]) BikeOMeter.dataHolder.fields[6])[0];
            setting8Index = ((byte[]) BikeOMeter.dataHolder.fields[8])[0];
            setting7Index = ((byte[]) BikeOMeter.dataHolder.fields[7])[0];
            optionFlags = ((byte[]) BikeOMeter.dataHolder.fields[5])[0];
            listModeIndex = ((short[]) BikeOMeter.dataHolder.fields[13])[0];
            activeGroup = ((byte[]) BikeOMeter.dataHolder.fields[15])[0];
            // The buffers are emptied before appending; without this, a second call would join the
            // stored name onto the previous one.
            customName.delete(0, customName.length());
            bike1Name.delete(0, bike1Name.length());
            bike2Name.delete(0, bike2Name.length());
            customName.append(((StringBuffer) BikeOMeter.dataHolder.fields[9]).toString());
            bike1Name.append(((StringBuffer) BikeOMeter.dataHolder.fields[16]).toString());
            bike2Name.append(((StringBuffer) BikeOMeter.dataHolder.fields[17]).toString());
            // A load starts a clean session, with neither this screen nor the controller flagging
            // any change.
            settingsChanged = false;
            controller.dirty = false;
        } catch (Exception e) {
        }
        showMainMenu();
    }

    /**
     * First setup screen (code 110). It strips commands that later setup screens added, so only
     * cancel and reset remain. Reset steps forward to showHolderHint; cancel either asks whether
     * to exit or opens showDiscardPrompt.
     */
    public void showSetupPrompt() {
        controller.mainForm.deleteAll();
        controller.mainForm.removeCommand(controller.yesCommand);
        controller.mainForm.removeCommand(controller.noCommand);
        controller.mainForm.removeCommand(controller.resetCommand);
        controller.mainForm.removeCommand(controller.helpCommand);
        controller.headlineItem.setText(LangStrings.getString(253));
        controller.headlineItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
        controller.mainForm.appendStaticItem(controller.headlineItem);
        controller.mainForm.addCommand(controller.cancelCommand);
        DisplayController.rideIndex = 110;
        // The hint screens that follow set no listener themselves and depend on this one.
        controller.mainForm.setCommandListener(this);
        controller.mainForm.setTitle(LangStrings.getString(116));
        controller.mainForm.addCommand(controller.resetCommand);
        BikeOMeter.currentScreen = controller.mainForm;
        controller.display.setCurrent(controller.mainForm);
    }

    /**
     * Builds a new modal alert (code 111) with fresh yes and no commands stored on the controller.
     * commandAction compares commands by identity with controller.yesCommand and noCommand, so
     * these stored instances are the ones it recognises. Yes returns to the setup prompt, no opens
     * the save prompt, and dismiss asks whether to exit.
     */
    public void showDiscardPrompt() {
        controller.questionAlert = new Alert(null);
        controller.questionAlert.setString(LangStrings.getString(252));
        // Alert.FOREVER keeps the alert up until a command is chosen, so the reply always arrives
        // through commandAction.
        controller.questionAlert.setTimeout(Alert.FOREVER);
        DisplayController.rideIndex = 111;
        controller.yesCommand = new Command(LangStrings.getString(80), Command.OK, 6, Resource.getCenterKeyIcon(1));
        controller.noCommand = new Command(LangStrings.getString(81), Command.CANCEL, 8, Resource.getCenterKeyIcon(1));
        controller.questionAlert.addCommand(controller.yesCommand);
        controller.questionAlert.addCommand(controller.noCommand);
        controller.questionAlert.addCommand(controller.dismissCommand);
        controller.questionAlert.setCommandListener(this);
        controller.questionAlert.setTitle(LangStrings.getString(116));
        BikeOMeter.currentScreen = controller.questionAlert;
        controller.display.setCurrent(controller.questionAlert);
    }

    /**
     * Code 113: yes starts the intro pages at showIntroScreen, and no or dismiss goes straight to
     * finishSetup. It is built like showDiscardPrompt, with a different text and command order.
     */
    public void showSavePrompt() {
        controller.questionAlert = new Alert(null);
        controller.questionAlert.setTimeout(Alert.FOREVER);
        controller.questionAlert.setString(LangStrings.getString(254));
        DisplayController.rideIndex = 113;
        controller.yesCommand = new Command(LangStrings.getString(80), Command.OK, 6, Resource.getCenterKeyIcon(1));
        controller.noCommand = new Command(LangStrings.getString(81), Command.CANCEL, 8, Resource.getCenterKeyIcon(1));
        controller.questionAlert.addCommand(controller.noCommand);
        controller.questionAlert.addCommand(controller.yesCommand);
        controller.questionAlert.addCommand(controller.dismissCommand);
        controller.questionAlert.setCommandListener(this);
        controller.questionAlert.setTitle(LangStrings.getString(116));
        BikeOMeter.currentScreen = controller.questionAlert;
        controller.display.setCurrent(controller.questionAlert);
    }

    /**
     * First of seven help pages, codes 128 to 134. Reset moves to the next page and help to the
     * previous one; help on this first page asks whether to exit, using a yes/no dialog with code
     * 128.
     */
    public void showIntroScreen() {
        controller.mainForm.deleteAll();
        controller.mainForm.removeCommand(controller.yesCommand);
        controller.mainForm.removeCommand(controller.noCommand);
        controller.mainForm.removeCommand(controller.resetCommand);
        controller.mainForm.removeCommand(controller.helpCommand);
        controller.mainForm.removeCommand(controller.cancelCommand);
        controller.mainForm.addCommand(controller.resetCommand);
        controller.mainForm.addCommand(controller.helpCommand);
        DisplayController.rideIndex = 128;
        controller.mainForm.setCommandListener(this);
        controller.mainForm.setTitle(LangStrings.getString(116));
        try {
            // A missing or unreadable image only drops the picture; the text below is appended in
            // every case.
            controller.placeholderImage = Image.createImage("/demo_Intro.jpg");
            controller.iconItem = new ImageItem("", controller.placeholderImage, ImageItem.LAYOUT_LEFT, null);
            controller.mainForm.appendStaticItem(controller.iconItem);
        } catch (Exception e) {
        }
        controller.mainForm.append(LangStrings.getString(242));
        BikeOMeter.currentScreen = controller.mainForm;
        controller.display.setCurrent(controller.mainForm);
    }

    /**
     * Page 129. From here on the pages call setTimeout on controller.questionAlert and need it
     * non-null; on the setup path, showSavePrompt created it before the first page.
     */
    public void showDemoHolderScreen() {
        controller.mainForm.deleteAll();
        controller.questionAlert.setTimeout(Alert.FOREVER);
        DisplayController.rideIndex = 129;
        controller.mainForm.setCommandListener(this);
        try {
            controller.placeholderImage = Image.createImage("/demo_Holder.jpg");
            controller.iconItem = new ImageItem("", controller.placeholderImage, ImageItem.LAYOUT_LEFT, null);
            controller.mainForm.appendStaticItem(controller.iconItem);
        } catch (Exception e) {
        }
        controller.mainForm.append(LangStrings.getString(243));
        BikeOMeter.currentScreen = controller.mainForm;
        controller.display.setCurrent(controller.mainForm);
    }

    /**
     * Page 130; reset continues to showProfileScreen and help returns to showDemoHolderScreen.
     */
    public void showSpeedoScreen() {
        controller.mainForm.deleteAll();
        controller.questionAlert.setTimeout(Alert.FOREVER);
        DisplayController.rideIndex = 130;
        controller.mainForm.setCommandListener(this);
        try {
            controller.placeholderImage = Image.createImage("/demo_Speedo.png");
            controller.iconItem = new ImageItem("", controller.placeholderImage, ImageItem.LAYOUT_LEFT, null);
            controller.mainForm.appendStaticItem(controller.iconItem);
        } catch (Exception e) {
        }
        controller.mainForm.append(LangStrings.getString(244));
        BikeOMeter.currentScreen = controller.mainForm;
        controller.display.setCurrent(controller.mainForm);
    }

    /**
     * Page 131, between showSpeedoScreen and showInfoScreen.
     */
    public void showProfileScreen() {
        controller.mainForm.deleteAll();
        controller.questionAlert.setTimeout(Alert.FOREVER);
        DisplayController.rideIndex = 131;
        controller.mainForm.setCommandListener(this);
        try {
            controller.placeholderImage = Image.createImage("/demo_Profile.png");
            controller.iconItem = new ImageItem("", controller.placeholderImage, ImageItem.LAYOUT_LEFT, null);
            controller.mainForm.appendStaticItem(controller.iconItem);
        } catch (Exception e) {
        }
        controller.mainForm.append(LangStrings.getString(245));
        BikeOMeter.currentScreen = controller.mainForm;
        controller.display.setCurrent(controller.mainForm);
    }

    /**
     * Text-only page 132; unlike the image pages, it sets the title again.
     */
    public void showInfoScreen() {
        controller.mainForm.deleteAll();
        controller.questionAlert.setTimeout(Alert.FOREVER);
        DisplayController.rideIndex = 132;
        controller.mainForm.setCommandListener(this);
        controller.mainForm.setTitle(LangStrings.getString(116));
        controller.mainForm.append(LangStrings.getString(248));
        BikeOMeter.currentScreen = controller.mainForm;
        controller.display.setCurrent(controller.mainForm);
    }

    /**
     * Page 133, between showInfoScreen and showTipScreen.
     */
    public void showNoteScreen() {
        controller.mainForm.deleteAll();
        controller.questionAlert.setTimeout(Alert.FOREVER);
        DisplayController.rideIndex = 133;
        controller.mainForm.setCommandListener(this);
        controller.mainForm.setTitle(LangStrings.getString(116));
        controller.mainForm.append(LangStrings.getString(246));
        BikeOMeter.currentScreen = controller.mainForm;
        controller.display.setCurrent(controller.mainForm);
    }

    /**
     * Last page, 134; reset here ends the walk-through through finishSetup, and help returns to
     * showNoteScreen.
     */
    public void showTipScreen() {
        controller.mainForm.deleteAll();
        controller.questionAlert.setTimeout(Alert.FOREVER);
        DisplayController.rideIndex = 134;
        controller.mainForm.setCommandListener(this);
        controller.mainForm.setTitle(LangStrings.getString(116));
        controller.mainForm.append(LangStrings.getString(247));
        BikeOMeter.currentScreen = controller.mainForm;
        controller.display.setCurrent(controller.mainForm);
    }

    /**
     * Code 114, reached by reset on the setup prompt. The form keeps the cancel command and the
     * listener that showSetupPrompt set. Cancel or help returns there, and reset goes on to
     * showCableHint. In MIDP, adding a command that is already on the form has no effect, so
     * resetCommand stays single.
     */
    public void showHolderHint() {
        try {
            // deleteAll is inside the try, so if the image lines after it throw, the form is still
            // emptied before the text is appended.
            controller.mainForm.deleteAll();
            controller.placeholderImage = Image.createImage("/holder.png");
            controller.iconItem = new ImageItem("", controller.placeholderImage, ImageItem.LAYOUT_LEFT, null);
            controller.mainForm.appendStaticItem(controller.iconItem);
        } catch (Exception e) {
        }
        controller.headlineItem.setText(LangStrings.getString(249));
        controller.mainForm.append(controller.spacerTop);
        controller.mainForm.append(controller.headlineItem);
        controller.mainForm.addCommand(controller.resetCommand);
        controller.mainForm.addCommand(controller.helpCommand);
        DisplayController.rideIndex = 114;
        BikeOMeter.currentScreen = controller.mainForm;
        controller.display.setCurrent(controller.mainForm);
    }

    /**
     * Code 115, between showHolderHint and showWarningScreen; cancel or help goes back to the
     * holder hint.
     */
    public void showCableHint() {
        try {
            controller.mainForm.deleteAll();
            controller.placeholderImage = Image.createImage("/cable.png");
            controller.iconItem = new ImageItem("", controller.placeholderImage, ImageItem.LAYOUT_LEFT, null);
            controller.mainForm.appendStaticItem(controller.iconItem);
        } catch (Exception e) {
        }
        controller.headlineItem.setText(LangStrings.getString(250));
        controller.mainForm.append(controller.spacerTop);
        controller.mainForm.append(controller.headlineItem);
        controller.mainForm.addCommand(controller.resetCommand);
        controller.mainForm.addCommand(controller.helpCommand);
        DisplayController.rideIndex = 115;
        BikeOMeter.currentScreen = controller.mainForm;
        controller.display.setCurrent(controller.mainForm);
    }

    /**
     * Code 119. okCommand is removed because the wheel setup form, which cancel and help return
     * from, had added it; reset here opens that form.
     */
    public void showWarningScreen() {
        controller.mainForm.deleteAll();
        controller.mainForm.removeCommand(controller.okCommand);
        controller.headlineItem.setText(LangStrings.getString(251));
        controller.mainForm.append(controller.spacerTop);
        controller.mainForm.append(controller.headlineItem);
        controller.mainForm.addCommand(controller.resetCommand);
        controller.mainForm.addCommand(controller.helpCommand);
        DisplayController.rideIndex = 119;
        BikeOMeter.currentScreen = controller.mainForm;
        controller.display.setCurrent(controller.mainForm);
    }

    /**
     * Setup wheel form, code 116. It reads the profile selected by field 15 straight from
     * dataHolder rather than from the members, and itemStateChanged keeps the size field in step
     * as choices change. Ok validates and saves; cancel or help returns to showWarningScreen.
     */
    public void showWheelSettings() {
        try {
            controller.mainForm.deleteAll();
            controller.removeAllCommands(controller.mainForm);
            controller.mainForm.removeCommand(controller.resetCommand);
            controller.mainForm.removeCommand(controller.helpCommand);
            controller.mainForm.removeCommand(controller.okCommand);
            controller.mainForm.removeCommand(controller.cancelCommand);
            controller.sportGroup.setLabel(LangStrings.getString(100));
            controller.fillChoiceGroup(controller.sportGroup, wheelTypeOptions);
            controller.sportGroup.setLayout(Item.LAYOUT_CENTER);
            controller.sortGroup.setLabel(LangStrings.getString(106));
            controller.sortGroup.setLayout(Item.LAYOUT_CENTER);
            controller.fillChoiceGroup(controller.sortGroup, sizes26);
            controller.wheelSizeField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
            controller.wheelSizeField.setLabel(LangStrings.getString(105));
            // Four characters are enough for the accepted range of 1000 to 2500.
            controller.wheelSizeField.setMaxSize(4);
            byte selType;
            byte selIdx;
            short selDiam;
            // Field 15 picks the slot: 0 reads fields 1, 11 and 3, and any other value reads
            // fields 2, 12 and 4, the same split that saveWheelConfig writes to.
            if (((byte[]) BikeOMeter.dataHolder.fields[15])[0] == 0) {
                selType = ((byte[]) BikeOMeter.dataHolder.fields[1])[0];
                selIdx = ((byte[]) BikeOMeter.dataHolder.fields[11])[0];
                selDiam = ((short[]) BikeOMeter.dataHolder.fields[3])[0];
            } else {
                selType = ((byte[]) BikeOMeter.dataHolder.fields[2])[0];
                selIdx = ((byte[]) BikeOMeter.dataHolder.fields[12])[0];
                selDiam = ((short[]) BikeOMeter.dataHolder.fields[4])[0];
            }
            // A stored zero is shown as 2060, the code of sizes26 entry 5, so the field never
            // starts at 0.
            if (selDiam == 0) {
                selDiam = 2060;
            }
            controller.sportGroup.setSelectedIndex(selType, true);
            // The size list must match the type before selIdx is selected, since the three lists
            // hold 10, 8 and 10 entries; an index beyond the list throws, and the form is still
            // shown after the catch.
            if (selType == 0) {
                controller.fillChoiceGroup(controller.sortGroup, sizes26);
            } else if (selType == 1) {
                controller.fillChoiceGroup(controller.sortGroup, diameters28);
            } else {
                controller.fillChoiceGroup(controller.sortGroup, diameters700);
            }
            controller.sortGroup.setSelectedIndex(selIdx, true);
            controller.wheelSizeField.setString(String.valueOf(selDiam));
            controller.mainForm.append(controller.spacerTop);
            controller.mainForm.append(controller.sportGroup);
            controller.mainForm.append(controller.spacerBottom);
            controller.mainForm.append(controller.sortGroup);
            controller.mainForm.append(controller.spacerLeft);
            controller.mainForm.append(controller.wheelSizeField);
            controller.mainForm.addCommand(controller.okCommand);
            controller.mainForm.addCommand(controller.helpCommand);
            DisplayController.rideIndex = 116;
            controller.mainForm.setCommandListener(this);
            controller.mainForm.setItemStateListener(this);
            controller.mainForm.setTitle(LangStrings.getString(116));
        } catch (Exception e) {
        }
        // These two lines run outside the try, so the form is shown even if building it failed
        // partway.
        BikeOMeter.currentScreen = controller.mainForm;
        controller.display.setCurrent(controller.mainForm);
    }

    /**
     * Setup speed unit form, code 117. It reuses sportGroup, which held wheel types on the
     * previous form. The ok and help commands added there stay, and cancel is added. Ok stores the
     * unit and runs resetDevice; cancel or help reopens the wheel form.
     */
    public void showSpeedUnitForm() {
        controller.mainForm.deleteAll();
        try {
            byte savedUnit = ((byte[]) BikeOMeter.dataHolder.fields[6])[0];
            controller.fillChoiceGroup(controller.sportGroup, speedUnitOptions);
            controller.sportGroup.setLabel(LangStrings.getString(110));
            controller.sportGroup.setLayout(Item.LAYOUT_2);
            controller.sportGroup.setSelectedIndex(savedUnit, true);
            controller.mainForm.append(controller.spacerTop);
            controller.mainForm.append(controller.sportGroup);
            controller.mainForm.addCommand(controller.okCommand);
            controller.mainForm.addCommand(controller.helpCommand);
            controller.mainForm.addCommand(controller.cancelCommand);
            DisplayController.rideIndex = 117;
            controller.mainForm.setCommandListener(this);
            controller.mainForm.setItemStateListener(this);
            controller.mainForm.setTitle(LangStrings.getString(116));
        } catch (Exception e) {
        }
        BikeOMeter.currentScreen = controller.mainForm;
        controller.display.setCurrent(controller.mainForm);
    }

    /**
     * Writes type, size index and value into the slot chosen by field 15, then resets both profile
     * names, fields 16 and 17, to strings 97 and 98. Only dataHolder in memory changes;
     * saveSpeedUnit persists it later. Exceptions are swallowed, so a failed cast leaves the
     * remaining fields unwritten.
     */
    public void saveWheelConfig(byte type, byte idx, short diam) {
        try {
            if (((byte[]) BikeOMeter.dataHolder.fields[15])[0] == 0) {
                ((byte[]) BikeOMeter.dataHolder.fields[1])[0] = type;
                ((short[]) BikeOMeter.dataHolder.fields[3])[0] = diam;
                ((byte[]) BikeOMeter.dataHolder.fields[11])[0] = idx;
            } else {
                ((byte[]) BikeOMeter.dataHolder.fields[2])[0] = type;
                ((short[]) BikeOMeter.dataHolder.fields[4])[0] = diam;
                ((byte[]) BikeOMeter.dataHolder.fields[12])[0] = idx;
            }
            ((StringBuffer) BikeOMeter.dataHolder.fields[16]).delete(0, ((StringBuffer) BikeOMeter.dataHolder.fields[16]).length());
            ((StringBuffer) BikeOMeter.dataHolder.fields[16]).append(LangStrings.getString(97));
            ((StringBuffer) BikeOMeter.dataHolder.fields[17]).delete(0, ((StringBuffer) BikeOMeter.dataHolder.fields[17]).length());
            ((StringBuffer) BikeOMeter.dataHolder.fields[17]).append(LangStrings.getString(98));
        } catch (Exception e) {
        }
    }

    /**
     * Sets field 6 to the chosen index and field 0 to 1, then stores all settings, including the
     * wheel values saveWheelConfig wrote earlier in the same walk-through.
     */
    public void saveSpeedUnit(byte unit) {
        try {
            ((byte[]) BikeOMeter.dataHolder.fields[6])[0] = unit;
            ((byte[]) BikeOMeter.dataHolder.fields[0])[0] = 1;
            BikeOMeter.dataHolder.saveSettings(BikeOMeter.rideStorage);
        } catch (Exception e) {
        }
    }

    /**
     * Code 118. It shows a one-line message, blocks the calling thread for one second with
     * Thread.sleep, pauses the dispatcher, and then replaces the screen with the save prompt.
     */
    public void resetDevice() {
        controller.mainForm.deleteAll();
        controller.mainForm.removeCommand(controller.okCommand);
        controller.mainForm.removeCommand(controller.helpCommand);
        controller.mainForm.removeCommand(controller.resetCommand);
        controller.headlineItem.setText(LangStrings.getString(129));
        controller.mainForm.append(controller.headlineItem);
        controller.mainForm.removeCommand(controller.yesCommand);
        controller.mainForm.removeCommand(controller.noCommand);
        DisplayController.rideIndex = 118;
        controller.mainForm.setCommandListener(this);
        controller.mainForm.setTitle(LangStrings.getString(116));
        BikeOMeter.currentScreen = controller.mainForm;
        controller.display.setCurrent(controller.mainForm);
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }
        BikeOMeter.dispatcher.setPaused(true);
        System.gc();
        showSavePrompt();
    }

    /**
     * Resets both codes to 0, so branches keyed on an earlier form or dialog stop matching;
     * afterwards only List.SELECT_COMMAND and cancel with rideIndex 0 act. Adding cancelCommand
     * again has no effect if the list already has it.
     */
    public void showMainMenu() {
        mainList.addCommand(controller.cancelCommand);
        DisplayController.rideIndex = 0;
        DisplayController.alertAction = 0;
        mainList.setXListStateListener(null);
        mainList.setCommandListener(this);
        mainList.setTitle(LangStrings.getString(60));
        BikeOMeter.currentScreen = mainList;
        controller.display.setCurrent(mainList);
    }

    /**
     * Commits the wheel profile form. Only the profile selected in profileChoice is written to
     * dataHolder; the other profile's members and name are reloaded from dataHolder, so unsaved
     * edits to it are dropped. An empty or out-of-range field shows a message with code 3, keeps
     * the form open and points pendingItem at the field.
     */
    private void applyWheelSettings() {
        if (controller.wheelSizeField.getString().trim().length() == 0) {
            pendingItem = controller.wheelSizeField;
            controller.showMessage("", LangStrings.getString(115), (short) 3, this);
            return;
        }
        // Example: "2100" passes, while "950" or "2600" fails and produces the range message. With
        // at most four characters, a plain number stays within short range.
        short value = Short.parseShort(controller.wheelSizeField.getString().trim());
        if (value >= 1000 && value <= 2500) {
            // The active profile is taken from profileChoice at commit time and stored into field
            // 15 in the next line.
            activeGroup = (byte) profileChoice.getSelectedIndex();
            ((byte[]) BikeOMeter.dataHolder.fields[15])[0] = activeGroup;
            if (activeGroup == 0) {
                // The field text, not the member, becomes the committed value, so whatever is
                // shown is what is saved.
                wheelCircumference0 = value;
                ((byte[]) BikeOMeter.dataHolder.fields[1])[0] = wheelType0;
                ((short[]) BikeOMeter.dataHolder.fields[3])[0] = wheelCircumference0;
                ((byte[]) BikeOMeter.dataHolder.fields[11])[0] = wheelIndex0;
                ((StringBuffer) BikeOMeter.dataHolder.fields[16]).delete(0, ((StringBuffer) BikeOMeter.dataHolder.fields[16]).length());
                ((StringBuffer) BikeOMeter.dataHolder.fields[16]).append(bike1Name.toString());
                wheelType1 = ((byte[]) BikeOMeter.dataHolder.fields[2])[0];
                wheelCircumference1 = ((short[]) BikeOMeter.dataHolder.fields[4])[0];
                wheelIndex1 = ((byte[]) BikeOMeter.dataHolder.fields[12])[0];
                bike2Name.delete(0, bike2Name.length());
                bike2Name.append(((StringBuffer) BikeOMeter.dataHolder.fields[17]).toString());
            } else {
                wheelCircumference1 = value;
                ((byte[]) BikeOMeter.dataHolder.fields[2])[0] = wheelType1;
                ((short[]) BikeOMeter.dataHolder.fields[4])[0] = wheelCircumference1;
                ((byte[]) BikeOMeter.dataHolder.fields[12])[0] = wheelIndex1;
                ((StringBuffer) BikeOMeter.dataHolder.fields[17]).delete(0, ((StringBuffer) BikeOMeter.dataHolder.fields[17]).length());
                ((StringBuffer) BikeOMeter.dataHolder.fields[17]).append(bike2Name.toString());
                wheelType0 = ((byte[]) BikeOMeter.dataHolder.fields[1])[0];
                wheelCircumference0 = ((short[]) BikeOMeter.dataHolder.fields[3])[0];
                wheelIndex0 = ((byte[]) BikeOMeter.dataHolder.fields[11])[0];
                bike1Name.delete(0, bike1Name.length());
                bike1Name.append(((StringBuffer) BikeOMeter.dataHolder.fields[16]).toString());
            }
            // The item state listener is cleared so that later changes to the shared items are not
            // taken as profile edits; the item commands are removed after the menu is shown.
            controller.mainForm.setItemStateListener(null);
            System.gc();
            showMainMenu();
            detachWheelCommands();
            return;
        }
        pendingItem = controller.wheelSizeField;
        controller.showMessage("", new StringBuffer().append(LangStrings.getString(134)).append("\n ").append(1000).append(" - ").append(2500).append(" (").append(LangStrings.getString(239)).append(") ").toString(), (short) 3, this);
    }

    /**
     * Starts from 4, so bit 2 is always set. Example: flag1Choice at 1 and flag2Choice at 0 gives
     * 4 | 1 = 5, and both at 1 gives 7. Fields 5 and 13 change only in memory until the menu is
     * cancelled.
     */
    private void saveDisplayOptions() {
        optionFlags = (byte) 4;
        if (flag1Choice.getSelectedIndex() == 1) {
            optionFlags |= 1;
        }
        if (flag2Choice.getSelectedIndex() == 1) {
            optionFlags |= 2;
        }
        ((byte[]) BikeOMeter.dataHolder.fields[5])[0] = optionFlags;
        listModeIndex = (short) modeChoice.getSelectedIndex();
        ((short[]) BikeOMeter.dataHolder.fields[13])[0] = listModeIndex;
        settingsChanged = true;
    }

    /**
     * Handles commands attached to items on the wheel profile form (code 3). menuCommand on
     * profileChoice opens the name editor, editCommand applies the form, and backCommand shows a
     * confirm with code 3 that the alert branches close again.
     */
    @Override
    public void commandAction(javax.microedition.lcdui.Command cmd, Item item) {
        if (cmd == controller.menuCommand && item == profileChoice && DisplayController.rideIndex == 3) {
            // Switching to code 4 before opening the editor tells the ok and cancel branches of
            // the other commandAction that the text box holds a profile name.
            DisplayController.rideIndex = 4;
            // scratchText keeps the unedited name so that cancel can compare it with the text box.
            scratchText.delete(0, scratchText.length());
            if (profileChoice.getSelectedIndex() == 0) {
                scratchText.append(bike1Name.toString());
            } else {
                scratchText.append(bike2Name.toString());
            }
            // Profile names are limited to eight characters.
            showNoteEditor(scratchText.toString(), 8);
        } else if (cmd == controller.editCommand && DisplayController.rideIndex == 3) {
            applyWheelSettings();
        } else if (cmd == controller.backCommand && DisplayController.rideIndex == 3) {
            controller.showConfirm(LangStrings.getString(142), LangStrings.getString(118), (short) 3, this);
        }
    }

    /**
     * TextBox.setString throws IllegalArgumentException when the text exceeds the maximum size or
     * breaks the constraints; the catch then empties the box instead of failing. The caller sets
     * rideIndex beforehand.
     */
    public void showNoteEditor(String text, int maxLen) {
        controller.noteBox.setMaxSize(maxLen);
        try {
            controller.noteBox.setString(text);
        } catch (Exception e) {
            controller.noteBox.setString(null);
        }
        controller.noteBox.addCommand(controller.okCommand);
        controller.noteBox.addCommand(controller.cancelCommand);
        controller.noteBox.setCommandListener(this);
        BikeOMeter.currentScreen = controller.noteBox;
        controller.display.setCurrent(controller.noteBox);
    }

    /**
     * Central dispatcher. Branches are tested in order and the first match wins; each is keyed on
     * command identity plus rideIndex (the current screen) or alertAction (a dialog reply). The
     * same command objects serve many screens, so a new branch needs a code that no earlier branch
     * already matches.
     */
    public void commandAction(javax.microedition.lcdui.Command cmd, Displayable displayable) {
        // Replies to the discard prompt, code 111.
        if (cmd == controller.noCommand && DisplayController.rideIndex == 111) {
            showSavePrompt();
        } else if (cmd == controller.yesCommand && DisplayController.rideIndex == 111) {
            showSetupPrompt();
        } else if (cmd == controller.cancelCommand && DisplayController.rideIndex == 110) {
            if (hasPendingChanges) {
                controller.showYesNo(new StringBuffer().append(LangStrings.getString(62)).append(" ").append(LangStrings.getString(116)).append(" ?").toString(), null, (short) 110, this, true);
            } else {
                showDiscardPrompt();
            }
        } else if (cmd == controller.dismissCommand && DisplayController.rideIndex == 111) {
            // rideIndex is set to -1 so that no rideIndex-111 branch matches the next replies; the
            // yes/no dialog that follows is handled through alertAction 112.
            DisplayController.rideIndex = -1;
            controller.showYesNo(new StringBuffer().append(LangStrings.getString(62)).append(" ").append(LangStrings.getString(116)).append(" ?").toString(), null, (short) 112, this, true);
        } else if (cmd == controller.yesCommand && (DisplayController.alertAction == 112 || DisplayController.rideIndex == 110)) {
            exitApp();
        } else if ((cmd == controller.dismissCommand || cmd == controller.noCommand) && DisplayController.rideIndex == 110) {
            showSetupPrompt();
        } else if ((cmd == controller.dismissCommand || cmd == controller.noCommand) && DisplayController.alertAction == 112) {
            DisplayController.alertAction = -1;
            showDiscardPrompt();
        } else if (cmd == controller.resetCommand && DisplayController.rideIndex == 110) {
            showHolderHint();
        } else if (cmd == controller.resetCommand && DisplayController.rideIndex == 114) {
            showCableHint();
        } else if (cmd == controller.resetCommand && DisplayController.rideIndex == 115) {
            showWarningScreen();
        } else if (cmd == controller.resetCommand && DisplayController.rideIndex == 119) {
            showWheelSettings();
        } else if ((cmd == controller.cancelCommand || cmd == controller.helpCommand) && DisplayController.rideIndex == 116) {
            System.gc();
            showWarningScreen();
        } else if ((cmd == controller.cancelCommand || cmd == controller.helpCommand) && DisplayController.rideIndex == 119) {
            showCableHint();
        } else if ((cmd == controller.cancelCommand || cmd == controller.helpCommand) && DisplayController.rideIndex == 115) {
            showHolderHint();
        } else if ((cmd == controller.cancelCommand || cmd == controller.helpCommand) && DisplayController.rideIndex == 114) {
            showSetupPrompt();
        } else if (cmd == controller.okCommand && DisplayController.rideIndex == 116) {
            wheelType0 = (byte) controller.sportGroup.getSelectedIndex();
            wheelIndex0 = (byte) controller.sortGroup.getSelectedIndex();
            if (controller.wheelSizeField.getString().trim().length() == 0) {
                controller.showMessage("", LangStrings.getString(115), (short) 116, this);
                return;
            }
            // The accepted range is 1000 to 2500 inclusive, the same as in applyWheelSettings; a
            // failing value shows a message with code 116 and the form stays open.
            wheelCircumference0 = Short.parseShort(controller.wheelSizeField.getString().trim());
            if (wheelCircumference0 < 1000 || wheelCircumference0 > 2500) {
                controller.showMessage("", new StringBuffer().append(LangStrings.getString(134)).append("\n").append(1000).append(" - ").append(2500).append(" (").append(LangStrings.getString(239)).append(") ").toString(), (short) 116, this);
                return;
            } else {
                saveWheelConfig(wheelType0, wheelIndex0, wheelCircumference0);
                showSpeedUnitForm();
            }
        } else if (cmd == controller.okCommand && DisplayController.rideIndex == 117) {
            // Field 6 is saved, flag2Choice is refilled, and dataHolder is reloaded from storage
            // right after saveSettings, so memory matches the stored record before resetDevice.
            speedUnitIndex = (byte) controller.sportGroup.getSelectedIndex();
            saveSpeedUnit(speedUnitIndex);
            flag2Choice.setLabel(LangStrings.getString(159));
            controller.fillChoiceGroup(flag2Choice, onOffOptions);
            controller.headlineItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            BikeOMeter.dataHolder.loadSettings(BikeOMeter.rideStorage);
            System.gc();
            resetDevice();
        } else if ((cmd == controller.cancelCommand || cmd == controller.helpCommand) && DisplayController.rideIndex == 117) {
            // Cancel or help on the speed unit form rebuilds the wheel form from dataHolder.
            showWheelSettings();
        } else if ((cmd == controller.acceptCommand || cmd == controller.closeCommand) && DisplayController.alertAction == 116) {
            BikeOMeter.currentScreen = controller.mainForm;
            // After the message closes, focus goes back to the diameter field so the value can be
            // corrected. The form is made current first: the emulator's setCurrentItem does nothing.
            controller.display.setCurrent(controller.mainForm);
            controller.display.setCurrentItem(controller.wheelSizeField);
        } else if (cmd == controller.yesCommand && DisplayController.rideIndex == 113) {
            showIntroScreen();
        } else if ((cmd == controller.noCommand || cmd == controller.dismissCommand) && DisplayController.rideIndex == 113) {
            finishSetup();
            System.gc();
        } else if (cmd == controller.resetCommand && DisplayController.rideIndex == 128) {
            showDemoHolderScreen();
        } else if (cmd == controller.resetCommand && DisplayController.rideIndex == 129) {
            showSpeedoScreen();
        } else if (cmd == controller.resetCommand && DisplayController.rideIndex == 130) {
            showProfileScreen();
        } else if (cmd == controller.resetCommand && DisplayController.rideIndex == 131) {
            showInfoScreen();
        } else if (cmd == controller.resetCommand && DisplayController.rideIndex == 132) {
            showNoteScreen();
        } else if (cmd == controller.resetCommand && DisplayController.rideIndex == 133) {
            showTipScreen();
        } else if (cmd == controller.resetCommand && DisplayController.rideIndex == 134) {
            finishSetup();
        } else if (cmd == controller.helpCommand && DisplayController.rideIndex == 128) {
            controller.showYesNo(new StringBuffer().append(LangStrings.getString(62)).append(" ").append(LangStrings.getString(116)).append(" ?").toString(), null, (short) 128, this, true);
        } else if (cmd == controller.helpCommand && DisplayController.rideIndex == 129) {
            showIntroScreen();
        } else if (cmd == controller.helpCommand && DisplayController.rideIndex == 130) {
            showDemoHolderScreen();
        } else if (cmd == controller.helpCommand && DisplayController.rideIndex == 131) {
            showSpeedoScreen();
        } else if (cmd == controller.helpCommand && DisplayController.rideIndex == 132) {
            showProfileScreen();
        } else if (cmd == controller.helpCommand && DisplayController.rideIndex == 133) {
            showInfoScreen();
        } else if (cmd == controller.helpCommand && DisplayController.rideIndex == 134) {
            showNoteScreen();
        } else if (cmd == controller.yesCommand && DisplayController.rideIndex == 128) {
            exitApp();
        } else if ((cmd == controller.noCommand || cmd == controller.dismissCommand) && DisplayController.rideIndex == 128) {
            showIntroScreen();
        } else if (cmd == controller.yesCommand && DisplayController.rideIndex == 135) {
            exitApp();
        } else if (cmd == controller.noCommand && DisplayController.rideIndex == 135) {
            showSavePrompt();
        } else if (cmd == List.SELECT_COMMAND && DisplayController.rideIndex == 0) {
            switch (mainList.getSelectedIndex()) {
                case 0:
                    showIdleSetting();
                    break;
                case 1:
                    showSpeedOptionSetting();
                    break;
                case 2:
                    // dirty is cleared before opening forms 2 to 6; the profile form (3) and
                    // display options (5) use it to decide whether cancel asks.
                    controller.dirty = false;
                    showWheelProfiles();
                    break;
                case 3:
                    controller.dirty = false;
                    showDisplayOptions();
                    break;
                case 4:
                    controller.dirty = false;
                    showSpeedUnitSetting();
                    break;
                case 5:
                    controller.dirty = false;
                    showSetting7Form();
                    break;
                case 6:
                    controller.dirty = false;
                    showSetting8Form();
                    break;
                case 7:
                    confirmClearData();
                    break;
            }
        } else if ((cmd == controller.editCommand && DisplayController.rideIndex == 14) || (cmd == controller.yesCommand && DisplayController.alertAction == 14)) {
            ((byte[]) BikeOMeter.dataHolder.fields[20])[0] = (byte) controller.sortGroup.getSelectedIndex();
            // Code 14 edit, or yes to its dialog, also writes field 20 just above. Index 0 puts
            // the dispatcher into idle, and any other index takes it out.
            unitFlag = (byte) controller.sortGroup.getSelectedIndex();
            if (unitFlag == 0) {
                BikeOMeter.dispatcher.setIdle(true);
            } else {
                BikeOMeter.dispatcher.setIdle(false);
            }
            settingsChanged = true;
            showMainMenu();
        } else if ((cmd == controller.editCommand && DisplayController.rideIndex == 2) || (cmd == controller.yesCommand && DisplayController.alertAction == 2)) {
            // Form 2 only updates the member and marks settings changed before returning to the
            // menu.
            selection2 = (byte) controller.sortGroup.getSelectedIndex();
            settingsChanged = true;
            showMainMenu();
        } else if ((cmd == controller.editCommand && DisplayController.rideIndex == 1) || (cmd == controller.yesCommand && DisplayController.alertAction == 1)) {
            // Code 1 stores the index into field 18; unlike the other forms, it does not set
            // settingsChanged.
            wheelIndex = (byte) controller.sortGroup.getSelectedIndex();
            ((byte[]) BikeOMeter.dataHolder.fields[18])[0] = wheelIndex;
            showMainMenu();
        } else if (cmd == controller.cancelCommand && DisplayController.rideIndex == 1) {
            if (wheelIndex != (byte) controller.sortGroup.getSelectedIndex()) {
                controller.showYesNo(LangStrings.getString(90), null, (short) 1, this, true);
                return;
            }
            showMainMenu();
        } else if (cmd == controller.noCommand && DisplayController.alertAction == 1) {
            showMainMenu();
        } else if (cmd == controller.noCommand && (DisplayController.alertAction == 2 || DisplayController.alertAction == 6 || DisplayController.alertAction == 7 || DisplayController.alertAction == 8 || DisplayController.alertAction == 14 || DisplayController.alertAction == 5 || DisplayController.alertAction == 12)) {
            showMainMenu();
        } else if (cmd == controller.dismissCommand && (DisplayController.alertAction == 2 || DisplayController.alertAction == 5 || DisplayController.alertAction == 6 || DisplayController.alertAction == 7 || DisplayController.alertAction == 8 || DisplayController.alertAction == 14
                || DisplayController.alertAction == 1 || DisplayController.alertAction == 3 || DisplayController.alertAction == 12)) {
            // Dismiss returns to the open form with the user's selection intact.
            BikeOMeter.currentScreen = controller.mainForm;
            controller.display.setCurrent(controller.mainForm);
            return;
        } else if (cmd == controller.cancelCommand && DisplayController.rideIndex == 4) {
            if (scratchText.toString().equals(controller.noteBox.getString())) {
                DisplayController.rideIndex = 3;
                BikeOMeter.currentScreen = controller.mainForm;
                controller.display.setCurrent(controller.mainForm);
                return;
            }
            controller.showYesNo(LangStrings.getString(90), null, (short) 4, this, true);
        } else if (cmd == controller.dismissCommand && DisplayController.alertAction == 4) {
            // Dismiss reopens the editor with its text intact.
            BikeOMeter.currentScreen = controller.noteBox;
            controller.display.setCurrent(controller.noteBox);
            return;
        } else if (cmd == controller.noCommand && DisplayController.alertAction == 4) {
            // No discards the edit, and the profile form comes back with the old name.
            DisplayController.rideIndex = 3;
            BikeOMeter.currentScreen = controller.mainForm;
            controller.display.setCurrent(controller.mainForm);
            return;
        } else if ((cmd == controller.okCommand && DisplayController.rideIndex == 4) || (cmd == controller.yesCommand && DisplayController.alertAction == 4)) {
            // The trimmed text must pass DisplayController.isSafeText. The selected profile's
            // buffer and its profileChoice entry are replaced, and dirty is set so leaving the
            // form asks. Rejected text shows a message with code 4, and closing it returns to the
            // editor.
            if (DisplayController.isSafeText(controller.noteBox.getString().trim())) {
                if (profileChoice.getSelectedIndex() == 0) {
                    bike1Name.delete(0, bike1Name.length());
                    bike1Name.append(controller.noteBox.getString().trim());
                    profileChoice.set(0, bike1Name.toString(), null);
                } else {
                    bike2Name.delete(0, bike2Name.length());
                    bike2Name.append(controller.noteBox.getString().trim());
                    profileChoice.set(1, bike2Name.toString(), null);
                }
                controller.dirty = true;
                DisplayController.rideIndex = 3;
                controller.display.setCurrent(controller.mainForm);
                controller.display.setCurrentItem(profileChoice);
                return;
            }
            controller.showMessage("", LangStrings.getString(115), (short) 4, this);
        } else if ((cmd == controller.acceptCommand || cmd == controller.closeCommand) && DisplayController.alertAction == 4) {
            BikeOMeter.currentScreen = controller.noteBox;
            controller.display.setCurrent(controller.noteBox);
            return;
        } else if (cmd == controller.noCommand && DisplayController.alertAction == 3) {
            // No to the profile discard question (code 3) reloads both profiles' members and names
            // from dataHolder, so the next visit starts from stored values.
            bike1Name.delete(0, bike1Name.length());
            bike1Name.append(((StringBuffer) BikeOMeter.dataHolder.fields[16]).toString());
            wheelType0 = ((byte[]) BikeOMeter.dataHolder.fields[1])[0];
            wheelCircumference0 = ((short[]) BikeOMeter.dataHolder.fields[3])[0];
            wheelIndex0 = ((byte[]) BikeOMeter.dataHolder.fields[11])[0];
            bike2Name.delete(0, bike2Name.length());
            bike2Name.append(((StringBuffer) BikeOMeter.dataHolder.fields[17]).toString());
            wheelType1 = ((byte[]) BikeOMeter.dataHolder.fields[2])[0];
            wheelCircumference1 = ((short[]) BikeOMeter.dataHolder.fields[4])[0];
            wheelIndex1 = ((byte[]) BikeOMeter.dataHolder.fields[12])[0];
            showMainMenu();
            detachWheelCommands();
        } else if (cmd == controller.yesCommand && DisplayController.alertAction == 3) {
            // Yes saves through applyWheelSettings, which may still reject the size and show its
            // message.
            applyWheelSettings();
        } else if ((cmd == controller.acceptCommand || cmd == controller.closeCommand) && DisplayController.alertAction == 3) {
            // Closing the applyWheelSettings message, which also uses code 3, focuses pendingItem,
            // the size field.
            BikeOMeter.currentScreen = controller.mainForm;
            controller.display.setCurrent(controller.mainForm);
            controller.display.setCurrentItem(pendingItem);
        } else if (cmd == controller.editCommand && DisplayController.rideIndex == 5 || (cmd == controller.yesCommand && DisplayController.alertAction == 5)) {
            // Display options accepted: the three choices are folded into fields 5 and 13.
            saveDisplayOptions();
            showMainMenu();
        } else if ((cmd == controller.editCommand && DisplayController.rideIndex == 6) || (cmd == controller.yesCommand && DisplayController.alertAction == 6)) {
            ((byte[]) BikeOMeter.dataHolder.fields[6])[0] = (byte) controller.sortGroup.getSelectedIndex();
            // Field 6 was written just above; speedUnitIndex mirrors it so the next cancel
            // compares against the new value.
            speedUnitIndex = (byte) controller.sortGroup.getSelectedIndex();
            settingsChanged = true;
            showMainMenu();
        } else if ((cmd == controller.editCommand && DisplayController.rideIndex == 7) || (cmd == controller.yesCommand && DisplayController.alertAction == 7)) {
            ((byte[]) BikeOMeter.dataHolder.fields[7])[0] = (byte) controller.sortGroup.getSelectedIndex();
            // Field 7 and its mirror are updated together, so cancel on form 7 compares against
            // the saved index.
            setting7Index = (byte) controller.sortGroup.getSelectedIndex();
            settingsChanged = true;
            showMainMenu();
        } else if ((cmd == controller.editCommand && DisplayController.rideIndex == 8) || (cmd == controller.yesCommand && DisplayController.alertAction == 8)) {
            ((byte[]) BikeOMeter.dataHolder.fields[8])[0] = (byte) controller.sortGroup.getSelectedIndex();
            // Field 8 and its mirror are updated together, as for form 7.
            setting8Index = (byte) controller.sortGroup.getSelectedIndex();
            settingsChanged = true;
            showMainMenu();
        } else if ((cmd == controller.editCommand && DisplayController.rideIndex == 12) || (cmd == controller.yesCommand && DisplayController.alertAction == 12)) {
            // The trimmed comment text replaces customName, which goes into field 9 when the menu
            // is left.
            customName.delete(0, customName.length());
            customName.append(controller.commentField.getString().trim());
            settingsChanged = true;
            showMainMenu();
        } else if (cmd == controller.cancelCommand && DisplayController.rideIndex == 0) {
            // Leaving the menu commits: the name buffers go into fields 9, 16 and 17, and
            // BikeOMeter.counter goes into field 19. saveSettings then stores everything,
            // including the fields the accepting branches wrote directly.
            settingsChanged = false;
            ((StringBuffer) BikeOMeter.dataHolder.fields[9]).delete(0, ((StringBuffer) BikeOMeter.dataHolder.fields[9]).length());
            ((StringBuffer) BikeOMeter.dataHolder.fields[9]).append(customName.toString());
            ((StringBuffer) BikeOMeter.dataHolder.fields[16]).delete(0, ((StringBuffer) BikeOMeter.dataHolder.fields[16]).length());
            ((StringBuffer) BikeOMeter.dataHolder.fields[16]).append(bike1Name.toString());
            ((StringBuffer) BikeOMeter.dataHolder.fields[17]).delete(0, ((StringBuffer) BikeOMeter.dataHolder.fields[17]).length());
            ((StringBuffer) BikeOMeter.dataHolder.fields[17]).append(bike2Name.toString());
            ((int[]) BikeOMeter.dataHolder.fields[19])[0] = BikeOMeter.counter;
            BikeOMeter.dataHolder.saveSettings(BikeOMeter.rideStorage);
            System.gc();
            controller.getReportView().show();
        } else if ((cmd == controller.noCommand || cmd == controller.dismissCommand) && DisplayController.alertAction == 9) {
            // Clear-data dialog, code 9: yes resets the totals through clearData, and no or
            // dismiss only returns.
            showMainMenu();
        } else if (cmd == controller.yesCommand && DisplayController.alertAction == 9) {
            clearData();
            showMainMenu();
        } else if (cmd == controller.cancelCommand && DisplayController.rideIndex == 3) {
            // On the profile form, dirty (set by any item change) decides whether cancel asks;
            // with no change, the item commands are detached at once.
            settingsChanged = false;
            if (!controller.dirty) {
                showMainMenu();
                detachWheelCommands();
                return;
            }
            controller.showYesNo(LangStrings.getString(90), null, (short) 3, this, true);
        } else if (cmd == controller.cancelCommand && DisplayController.rideIndex == 2) {
            // Cancel on forms 2, 14, 6, 7 and 8 compares the current selection with the member
            // copy; only a difference opens the yes/no dialog, which uses rideIndex as its code.
            if (selection2 == (byte) controller.sortGroup.getSelectedIndex()) {
                showMainMenu();
                return;
            }
            controller.showYesNo(LangStrings.getString(90), null, DisplayController.rideIndex, this, true);
        } else if (cmd == controller.cancelCommand && DisplayController.rideIndex == 14) {
            if (unitFlag == (byte) controller.sortGroup.getSelectedIndex()) {
                showMainMenu();
                return;
            }
            controller.showYesNo(LangStrings.getString(90), null, DisplayController.rideIndex, this, true);
        } else if (cmd == controller.cancelCommand && DisplayController.rideIndex == 5) {
            // Form 5 uses dirty instead, which itemStateChanged or the restore command sets.
            if (!controller.dirty) {
                showMainMenu();
                return;
            }
            controller.showYesNo(LangStrings.getString(90), null, DisplayController.rideIndex, this, true);
        } else if (cmd == controller.cancelCommand && DisplayController.rideIndex == 6) {
            if (speedUnitIndex == (byte) controller.sortGroup.getSelectedIndex()) {
                showMainMenu();
                return;
            }
            controller.showYesNo(LangStrings.getString(90), null, DisplayController.rideIndex, this, true);
        } else if (cmd == controller.cancelCommand && DisplayController.rideIndex == 7) {
            if (setting7Index == (byte) controller.sortGroup.getSelectedIndex()) {
                showMainMenu();
                return;
            }
            controller.showYesNo(LangStrings.getString(90), null, DisplayController.rideIndex, this, true);
        } else if (cmd == controller.cancelCommand && DisplayController.rideIndex == 8) {
            if (setting8Index == (byte) controller.sortGroup.getSelectedIndex()) {
                showMainMenu();
                return;
            }
            controller.showYesNo(LangStrings.getString(90), null, DisplayController.rideIndex, this, true);
        } else if (cmd == controller.cancelCommand && DisplayController.rideIndex == 12) {
            // Form 12 compares trimmed strings, so added spaces alone do not count as a change.
            if (controller.commentField.getString().trim().equals(customName.toString().trim())) {
                showMainMenu();
                return;
            }
            controller.showYesNo(LangStrings.getString(90), null, DisplayController.rideIndex, this, true);
        } else if (cmd == controller.backCommand && DisplayController.rideIndex == 2) {
            // Back opens an informational confirm carrying the form's code; its confirm and cancel
            // commands land in the alertAction branches below, which show the form again.
            controller.showConfirm(LangStrings.getString(142), LangStrings.getString(121), (short) 2, this);
        } else if (cmd == controller.backCommand && DisplayController.rideIndex == 1) {
            controller.showConfirm(LangStrings.getString(142), LangStrings.getString(11), (short) 1, this);
        } else if (cmd == controller.backCommand && DisplayController.rideIndex == 14) {
            controller.showConfirm(LangStrings.getString(142), LangStrings.getString(40), (short) 14, this);
        } else if (cmd == controller.backCommand && DisplayController.rideIndex == 5) {
            controller.showConfirm(LangStrings.getString(142), LangStrings.getString(225), (short) 5, this);
        } else if (cmd == controller.backCommand && DisplayController.rideIndex == 6) {
            controller.showConfirm(LangStrings.getString(142), LangStrings.getString(120), (short) 6, this);
        } else if (cmd == controller.backCommand && DisplayController.rideIndex == 7) {
            controller.showConfirm(LangStrings.getString(142), LangStrings.getString(42), (short) 7, this);
        } else if (cmd == controller.backCommand && DisplayController.rideIndex == 8) {
            controller.showConfirm(LangStrings.getString(142), LangStrings.getString(119), (short) 8, this);
        } else if ((cmd == controller.confirmCommand || cmd == controller.cancelAlertCommand) && DisplayController.alertAction == 3) {
            // Each of these branches returns to mainForm without touching its items or commands.
            BikeOMeter.currentScreen = controller.mainForm;
            controller.display.setCurrent(controller.mainForm);
            return;
        } else if ((cmd == controller.confirmCommand || cmd == controller.cancelAlertCommand) && DisplayController.alertAction == 7) {
            BikeOMeter.currentScreen = controller.mainForm;
            controller.display.setCurrent(controller.mainForm);
            return;
        } else if ((cmd == controller.confirmCommand || cmd == controller.cancelAlertCommand) && DisplayController.alertAction == 8) {
            BikeOMeter.currentScreen = controller.mainForm;
            controller.display.setCurrent(controller.mainForm);
            return;
        } else if ((cmd == controller.confirmCommand || cmd == controller.cancelAlertCommand) && DisplayController.alertAction == 2) {
            BikeOMeter.currentScreen = controller.mainForm;
            controller.display.setCurrent(controller.mainForm);
            return;
        } else if ((cmd == controller.confirmCommand || cmd == controller.cancelAlertCommand) && DisplayController.alertAction == 1) {
            BikeOMeter.currentScreen = controller.mainForm;
            controller.display.setCurrent(controller.mainForm);
            return;
        } else if ((cmd == controller.confirmCommand || cmd == controller.cancelAlertCommand) && DisplayController.alertAction == 14) {
            BikeOMeter.currentScreen = controller.mainForm;
            controller.display.setCurrent(controller.mainForm);
            return;
        } else if ((cmd == controller.confirmCommand || cmd == controller.cancelAlertCommand) && DisplayController.alertAction == 5) {
            BikeOMeter.currentScreen = controller.mainForm;
            controller.display.setCurrent(controller.mainForm);
            return;
        } else if ((cmd == controller.confirmCommand || cmd == controller.cancelAlertCommand) && DisplayController.alertAction == 6) {
            BikeOMeter.currentScreen = controller.mainForm;
            controller.display.setCurrent(controller.mainForm);
            return;
        } else if ((cmd == controller.confirmCommand || cmd == controller.cancelAlertCommand) && DisplayController.alertAction == 12) {
            BikeOMeter.currentScreen = controller.mainForm;
            controller.display.setCurrent(controller.mainForm);
            return;
        } else if (cmd == controller.viewCommand && DisplayController.rideIndex == 5) {
            // restore the default display options
            modeChoice.setSelectedIndex(1, true);
            flag1Choice.setSelectedIndex(0, true);
            flag2Choice.setSelectedIndex(0, true);
            controller.dirty = true;
        }
    }

    /**
     * If the sensor reader cannot connect, mainScreen is reset and the report view is shown.
     * Otherwise the main screen is shown only when transitionState returns true, and the current
     * screen stays if it returns false. The dispatcher is paused in every case.
     */
    private void finishSetup() {
        if (!BikeOMeter.dispatcher.sensorReader.ensureConnected()) {
            BikeOMeter.mainScreen.reset();
            controller.getReportView().show();
        } else if (BikeOMeter.mainScreen.transitionState((short) -1, (short) 3)) {
            BikeOMeter.currentScreen = BikeOMeter.mainScreen;
            controller.display.setCurrent(BikeOMeter.mainScreen);
        }
        BikeOMeter.dispatcher.setPaused(true);
        System.gc();
    }

    /**
     * destroyApp(false) runs first, then notifyDestroyed reports the end to the platform. Any
     * exception, including MIDletStateChangeException, is swallowed, and if destroyApp throws,
     * notifyDestroyed is not reached.
     */
    private void exitApp() {
        try {
            controller.midlet.destroyApp(false);
            controller.midlet.notifyDestroyed();
        } catch (Exception e) {
        }
    }

    /**
     * Code 1: shows controller.speedOptions with wheelIndex selected. Unlike the other menu forms,
     * it registers no item state listener.
     */
    public void showSpeedOptionSetting() {
        controller.mainForm.deleteAll();
        controller.removeAllCommands(controller.mainForm);
        controller.fillChoiceGroup(controller.sortGroup, controller.speedOptions);
        controller.sortGroup.setLabel(new StringBuffer().append(LangStrings.getString(127)).append(" (").append(LangStrings.getString(128)).append(") ").toString());
        controller.sortGroup.setLayout(Item.LAYOUT_2);
        controller.sortGroup.setSelectedIndex(wheelIndex, true);
        controller.mainForm.append(controller.spacerTop);
        controller.mainForm.append(controller.sortGroup);
        controller.mainForm.addCommand(controller.editCommand);
        controller.mainForm.addCommand(controller.backCommand);
        controller.mainForm.addCommand(controller.cancelCommand);
        controller.mainForm.setCommandListener(this);
        controller.mainForm.setTitle(LangStrings.getString(60));
        DisplayController.rideIndex = 1;
        BikeOMeter.currentScreen = controller.mainForm;
        controller.display.setCurrent(controller.mainForm);
    }

    /**
     * Code 14: the on/off list with unitFlag selected; edit stores it, and cancel compares it with
     * unitFlag.
     */
    public void showIdleSetting() {
        controller.mainForm.deleteAll();
        controller.removeAllCommands(controller.mainForm);
        controller.fillChoiceGroup(controller.sortGroup, onOffOptions);
        controller.sortGroup.setLabel(LangStrings.getString(46));
        controller.sortGroup.setLayout(Item.LAYOUT_2);
        controller.sortGroup.setSelectedIndex(unitFlag, true);
        controller.mainForm.append(controller.spacerTop);
        controller.mainForm.append(controller.sortGroup);
        controller.mainForm.addCommand(controller.editCommand);
        controller.mainForm.addCommand(controller.backCommand);
        controller.mainForm.addCommand(controller.cancelCommand);
        DisplayController.rideIndex = 14;
        controller.mainForm.setCommandListener(this);
        controller.mainForm.setItemStateListener(this);
        controller.mainForm.setTitle(LangStrings.getString(60));
        BikeOMeter.currentScreen = controller.mainForm;
        controller.display.setCurrent(controller.mainForm);
    }

    /**
     * Code 3. Places profileChoice above the shared type, size and value items, and attaches edit
     * and back (plus menu on profileChoice) to the items themselves, so the item commandAction
     * handles them. Cancel is the only form command. detachWheelCommands must undo this on
     * leaving, because the same items appear on other screens.
     */
    public void showWheelProfiles() {
        controller.mainForm.deleteAll();
        controller.removeAllCommands(controller.mainForm);
        // Labels come from the working name buffers, so a rename accepted in the editor but not
        // yet saved still shows.
        String[] labels = new String[]{bike1Name.toString(), bike2Name.toString()};
        controller.fillChoiceGroup(profileChoice, labels);
        profileChoice.setLabel(LangStrings.getString(101));
        profileChoice.setLayout(Item.LAYOUT_2);
        // activeGroup must be 0 or 1, matching the two entries just filled.
        profileChoice.setSelectedIndex(activeGroup, true);
        profileChoice.addCommand(controller.menuCommand);
        profileChoice.addCommand(controller.editCommand);
        profileChoice.addCommand(controller.backCommand);
        profileChoice.setItemCommandListener(this);
        controller.sportGroup.setLabel(LangStrings.getString(100));
        controller.fillChoiceGroup(controller.sportGroup, wheelTypeOptions);
        controller.sportGroup.setLayout(Item.LAYOUT_CENTER);
        controller.sportGroup.addCommand(controller.editCommand);
        controller.sportGroup.addCommand(controller.backCommand);
        controller.sportGroup.setItemCommandListener(this);
        controller.sortGroup.setLabel(LangStrings.getString(106));
        controller.sortGroup.setLayout(Item.LAYOUT_CENTER);
        controller.sortGroup.addCommand(controller.editCommand);
        controller.sortGroup.addCommand(controller.backCommand);
        controller.sortGroup.setItemCommandListener(this);
        controller.wheelSizeField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        controller.wheelSizeField.setLabel(LangStrings.getString(105));
        controller.wheelSizeField.setMaxSize(4);
        controller.wheelSizeField.addCommand(controller.editCommand);
        controller.wheelSizeField.addCommand(controller.backCommand);
        controller.wheelSizeField.setItemCommandListener(this);
        // fillWheelFields sets the activeGroup values into the items before they are appended.
        fillWheelFields();
        controller.mainForm.append(profileChoice);
        controller.mainForm.append(controller.spacerTop);
        controller.mainForm.append(controller.sportGroup);
        controller.mainForm.append(controller.spacerBottom);
        controller.mainForm.append(controller.sortGroup);
        controller.mainForm.append(controller.spacerLeft);
        controller.mainForm.append(controller.wheelSizeField);
        controller.mainForm.addCommand(controller.cancelCommand);
        controller.mainForm.setCommandListener(this);
        controller.mainForm.setItemStateListener(this);
        DisplayController.rideIndex = 3;
        controller.mainForm.setTitle(LangStrings.getString(60));
        BikeOMeter.currentScreen = controller.mainForm;
        controller.display.setCurrent(controller.mainForm);
        // Focus starts on profileChoice, where menuCommand applies.
        controller.display.setCurrentItem(profileChoice);
    }

    /**
     * Removes what showWheelProfiles attached and clears the item state listener; every exit from
     * the profile form calls it after showMainMenu.
     */
    public void detachWheelCommands() {
        profileChoice.removeCommand(controller.menuCommand);
        profileChoice.removeCommand(controller.editCommand);
        profileChoice.removeCommand(controller.backCommand);
        profileChoice.setItemCommandListener(null);
        controller.sportGroup.removeCommand(controller.editCommand);
        controller.sportGroup.removeCommand(controller.backCommand);
        controller.sportGroup.setItemCommandListener(null);
        controller.sortGroup.removeCommand(controller.editCommand);
        controller.sortGroup.removeCommand(controller.backCommand);
        controller.sortGroup.setItemCommandListener(null);
        controller.wheelSizeField.removeCommand(controller.editCommand);
        controller.wheelSizeField.removeCommand(controller.backCommand);
        controller.wheelSizeField.setItemCommandListener(null);
        controller.mainForm.setItemStateListener(null);
        System.gc();
    }

    /**
     * Shows the working values of activeGroup: the type, the matching size list, the size index
     * and the value. The list is refilled before the index is set, so the index refers to the
     * right list.
     */
    public void fillWheelFields() {
        if (activeGroup == 0) {
            controller.sportGroup.setSelectedIndex(wheelType0, true);
            if (wheelType0 == 0) {
                controller.fillChoiceGroup(controller.sortGroup, sizes26);
            } else if (wheelType0 == 1) {
                controller.fillChoiceGroup(controller.sortGroup, diameters28);
            } else {
                controller.fillChoiceGroup(controller.sortGroup, diameters700);
            }
            controller.sortGroup.setSelectedIndex(wheelIndex0, true);
            // Appending to an empty buffer turns the short into text, the same result
            // String.valueOf gives elsewhere.
            controller.wheelSizeField.setString(new StringBuffer().append("").append(wheelCircumference0).toString());
        } else {
            controller.sportGroup.setSelectedIndex(wheelType1, true);
            if (wheelType1 == 0) {
                controller.fillChoiceGroup(controller.sortGroup, sizes26);
            } else if (wheelType1 == 1) {
                controller.fillChoiceGroup(controller.sortGroup, diameters28);
            } else {
                controller.fillChoiceGroup(controller.sortGroup, diameters700);
            }
            controller.sortGroup.setSelectedIndex(wheelIndex1, true);
            controller.wheelSizeField.setString(new StringBuffer().append("").append(wheelCircumference1).toString());
        }
    }

    /**
     * Keeps the size field in step with the type and size choices. On the setup wheel form (116)
     * only the items change; on the profile form (3) the working members of activeGroup change
     * too, and dirty is set.
     */
    public void itemStateChanged(Item item) {
        // A new type switches the list and selects that type's default size. For example, type 1
        // selects diameters28 index 5 and puts wheelCodesB[5], 2200, into the field.
        if (item == controller.sportGroup && DisplayController.rideIndex == 116) {
            if (controller.sportGroup.getSelectedIndex() == 0) {
                controller.wheelSizeField.setString(String.valueOf(Short.parseShort(wheelCodesA[defaultIdxGroup0])));
                controller.fillChoiceGroup(controller.sortGroup, sizes26);
                controller.sortGroup.setSelectedIndex(defaultIdxGroup0, true);
            } else if (controller.sportGroup.getSelectedIndex() == 1) {
                controller.wheelSizeField.setString(String.valueOf(Short.parseShort(wheelCodesB[defaultIdxGroup1])));
                controller.fillChoiceGroup(controller.sortGroup, diameters28);
                controller.sortGroup.setSelectedIndex(defaultIdxGroup1, true);
            } else {
                controller.wheelSizeField.setString(String.valueOf(Short.parseShort(wheelCodesC[defaultIdxGroup2])));
                controller.fillChoiceGroup(controller.sortGroup, diameters700);
                controller.sortGroup.setSelectedIndex(defaultIdxGroup2, true);
            }
        } else if (item == controller.sortGroup && DisplayController.rideIndex == 116) {
            // The custom entry is recognised by its text and gets 2060. Checking it first keeps
            // the index within the code tables, each of which has one entry fewer than its size
            // list.
            if (controller.sortGroup.getString(controller.sortGroup.getSelectedIndex()).equals(LangStrings.getString(107))) {
                controller.wheelSizeField.setString(String.valueOf(2060));
            } else if (controller.sportGroup.getSelectedIndex() == 0) {
                // Example: sizes26 index 3, 26x1.75, puts wheelCodesA[3], 2020, into the field.
                controller.wheelSizeField.setString(String.valueOf(Short.parseShort(wheelCodesA[controller.sortGroup.getSelectedIndex()])));
            } else if (controller.sportGroup.getSelectedIndex() == 1) {
                controller.wheelSizeField.setString(String.valueOf(Short.parseShort(wheelCodesB[controller.sortGroup.getSelectedIndex()])));
            } else {
                controller.wheelSizeField.setString(String.valueOf(Short.parseShort(wheelCodesC[controller.sortGroup.getSelectedIndex()])));
            }
        } else if (item == profileChoice && DisplayController.rideIndex == 3) {
            // Changing the profile loads the other profile's working values into the shared items;
            // an out-of-range index is caught, leaving the items partly updated.
            controller.dirty = true;
            activeGroup = (byte) profileChoice.getSelectedIndex();
            try {
                if (activeGroup == 0) {
                    controller.sportGroup.setSelectedIndex(wheelType0, true);
                    if (wheelType0 == 0) {
                        controller.fillChoiceGroup(controller.sortGroup, sizes26);
                    } else if (wheelType0 == 1) {
                        controller.fillChoiceGroup(controller.sortGroup, diameters28);
                    } else {
                        controller.fillChoiceGroup(controller.sortGroup, diameters700);
                    }
                    controller.sortGroup.setSelectedIndex(wheelIndex0, true);
                    controller.wheelSizeField.setString(String.valueOf(wheelCircumference0));
                } else {
                    controller.sportGroup.setSelectedIndex(wheelType1, true);
                    if (wheelType1 == 0) {
                        controller.fillChoiceGroup(controller.sortGroup, sizes26);
                    } else if (wheelType1 == 1) {
                        controller.fillChoiceGroup(controller.sortGroup, diameters28);
                    } else {
                        controller.fillChoiceGroup(controller.sortGroup, diameters700);
                    }
                    controller.sortGroup.setSelectedIndex(wheelIndex1, true);
                    controller.wheelSizeField.setString(String.valueOf(wheelCircumference1));
                }
            } catch (Exception e) {
            }
        } else if (item == controller.sortGroup && DisplayController.rideIndex == 3) {
            // A size picked on the profile form changes both the index and the value of
            // activeGroup. Example with type 2: index 4, 700x28c, gives wheelCodesC[4], 2130.
            controller.dirty = true;
            if (activeGroup == 0) {
                wheelIndex0 = (byte) controller.sortGroup.getSelectedIndex();
                if (controller.sortGroup.getString(controller.sortGroup.getSelectedIndex()).equals(LangStrings.getString(107))) {
                    wheelCircumference0 = 2060;
                    controller.wheelSizeField.setString(String.valueOf(wheelCircumference0));
                } else {
                    if (wheelType0 == 0) {
                        wheelCircumference0 = Short.parseShort(wheelCodesA[wheelIndex0]);
                    } else if (wheelType0 == 1) {
                        wheelCircumference0 = Short.parseShort(wheelCodesB[wheelIndex0]);
                    } else {
                        wheelCircumference0 = Short.parseShort(wheelCodesC[wheelIndex0]);
                    }
                    controller.wheelSizeField.setString(String.valueOf(wheelCircumference0));
                }
            } else {
                wheelIndex1 = (byte) controller.sortGroup.getSelectedIndex();
                if (controller.sortGroup.getString(controller.sortGroup.getSelectedIndex()).equals(LangStrings.getString(107))) {
                    wheelCircumference1 = 2060;
                    controller.wheelSizeField.setString(String.valueOf(wheelCircumference1));
                } else {
                    if (wheelType1 == 0) {
                        wheelCircumference1 = Short.parseShort(wheelCodesA[wheelIndex1]);
                    } else if (wheelType1 == 1) {
                        wheelCircumference1 = Short.parseShort(wheelCodesB[wheelIndex1]);
                    } else {
                        wheelCircumference1 = Short.parseShort(wheelCodesC[wheelIndex1]);
                    }
                    controller.wheelSizeField.setString(String.valueOf(wheelCircumference1));
                }
            }
        } else if (item == controller.sportGroup && DisplayController.rideIndex == 3) {
            // A type change on the profile form resets the size index and value to that type's
            // default, as on the setup form, and also stores them in the members.
            controller.dirty = true;
            if (activeGroup == 0) {
                wheelType0 = (byte) controller.sportGroup.getSelectedIndex();
                if (wheelType0 == 0) {
                    wheelIndex0 = defaultIdxGroup0;
                    wheelCircumference0 = Short.parseShort(wheelCodesA[wheelIndex0]);
                    controller.fillChoiceGroup(controller.sortGroup, sizes26);
                } else if (wheelType0 == 1) {
                    wheelIndex0 = defaultIdxGroup1;
                    wheelCircumference0 = Short.parseShort(wheelCodesB[wheelIndex0]);
                    controller.fillChoiceGroup(controller.sortGroup, diameters28);
                } else {
                    wheelIndex0 = defaultIdxGroup2;
                    wheelCircumference0 = Short.parseShort(wheelCodesC[wheelIndex0]);
                    controller.fillChoiceGroup(controller.sortGroup, diameters700);
                }
                controller.sortGroup.setSelectedIndex(wheelIndex0, true);
                controller.wheelSizeField.setString(String.valueOf(wheelCircumference0));
            } else {
                wheelType1 = (byte) controller.sportGroup.getSelectedIndex();
                if (wheelType1 == 0) {
                    wheelIndex1 = defaultIdxGroup0;
                    wheelCircumference1 = Short.parseShort(wheelCodesA[wheelIndex1]);
                    controller.fillChoiceGroup(controller.sortGroup, sizes26);
                } else if (wheelType1 == 1) {
                    wheelIndex1 = defaultIdxGroup1;
                    wheelCircumference1 = Short.parseShort(wheelCodesB[wheelIndex1]);
                    controller.fillChoiceGroup(controller.sortGroup, diameters28);
                } else {
                    wheelIndex1 = defaultIdxGroup2;
                    wheelCircumference1 = Short.parseShort(wheelCodesC[wheelIndex1]);
                    controller.fillChoiceGroup(controller.sortGroup, diameters700);
                }
                controller.sortGroup.setSelectedIndex(wheelIndex1, true);
                controller.wheelSizeField.setString(String.valueOf(wheelCircumference1));
            }
        } else if (item == controller.wheelSizeField && DisplayController.rideIndex == 3) {
            // Typed text goes straight into the member, and an empty field counts as 2060. The
            // range is checked only when applyWheelSettings runs.
            controller.dirty = true;
            short value = 0;
            if (controller.wheelSizeField.getString().trim().length() == 0) {
                value = 2060;
            } else {
                value = Short.parseShort(controller.wheelSizeField.getString().trim());
            }
            if (activeGroup == 0) {
                wheelCircumference0 = value;
            } else {
                wheelCircumference1 = value;
            }
            controller.dirty = true;
        } else if (item == controller.commentField && DisplayController.rideIndex == 12) {
            // Any change to the comment text marks the form dirty.
            controller.dirty = true;
        } else if (DisplayController.rideIndex == 5 && item == flag1Choice || item == flag2Choice || item == modeChoice) {
            controller.dirty = true;
        }
    }

    /**
     * Code 5. Loads the choices from optionFlags and listModeIndex, appends them with spacers, and
     * adds viewCommand for the restore. Exceptions are swallowed, so a listModeIndex outside
     * modeChoice stops the form from being shown.
     */
    public void showDisplayOptions() {
        try {
            controller.mainForm.deleteAll();
            controller.removeAllCommands(controller.mainForm);
            controller.mainForm.append(controller.spacerTop);
            // A set bit selects index 1 and a clear bit index 0, as the choices keep their
            // selection between visits.
            if ((optionFlags & 1) == 1) {
                flag1Choice.setSelectedIndex(1, true);
            } else {
                flag1Choice.setSelectedIndex(0, true);
            }
            if ((optionFlags & 2) == 2) {
                flag2Choice.setSelectedIndex(1, true);
            } else {
                flag2Choice.setSelectedIndex(0, true);
            }
            controller.mainForm.append(flag1Choice);
            controller.mainForm.append(controller.spacerBottom);
            modeChoice.setSelectedIndex(listModeIndex, true);
            controller.mainForm.append(modeChoice);
            controller.mainForm.append(controller.spacerLeft);
            controller.mainForm.append(flag2Choice);
            controller.mainForm.append(controller.spacerRight);
            controller.mainForm.addCommand(controller.editCommand);
            controller.mainForm.addCommand(controller.backCommand);
            controller.mainForm.addCommand(controller.cancelCommand);
            controller.mainForm.addCommand(controller.viewCommand);
            DisplayController.rideIndex = 5;
            // alertAction is set as well, so while this form is open the yes, no, dismiss and
            // confirm branches keyed on alertAction 5 all apply to it.
            DisplayController.alertAction = 5;
            controller.mainForm.setCommandListener(this);
            controller.mainForm.setItemStateListener(this);
            controller.mainForm.setTitle(LangStrings.getString(60));
            BikeOMeter.currentScreen = controller.mainForm;
            controller.display.setCurrent(controller.mainForm);
        } catch (Exception e) {
        }
    }

    /**
     * Code 6: the settings speed unit form, with speedUnitIndex selected; edit writes field 6.
     */
    public void showSpeedUnitSetting() {
        controller.mainForm.deleteAll();
        controller.removeAllCommands(controller.mainForm);
        controller.fillChoiceGroup(controller.sortGroup, speedUnitOptions);
        controller.sortGroup.setLabel(LangStrings.getString(110));
        controller.sortGroup.setLayout(Item.LAYOUT_2);
        controller.sortGroup.setSelectedIndex(speedUnitIndex, true);
        controller.mainForm.append(controller.spacerTop);
        controller.mainForm.append(controller.sortGroup);
        controller.mainForm.addCommand(controller.editCommand);
        controller.mainForm.addCommand(controller.backCommand);
        controller.mainForm.addCommand(controller.cancelCommand);
        controller.mainForm.setItemStateListener(this);
        controller.mainForm.setCommandListener(this);
        DisplayController.rideIndex = 6;
        controller.mainForm.setTitle(LangStrings.getString(60));
        BikeOMeter.currentScreen = controller.mainForm;
        controller.display.setCurrent(controller.mainForm);
    }

    /**
     * Code 7. setPreferredSize(150, -1) fixes the width at 150 and leaves the height unlocked, as
     * -1 means in MIDP.
     */
    public void showSetting7Form() {
        controller.mainForm.deleteAll();
        controller.removeAllCommands(controller.mainForm);
        controller.fillChoiceGroup(controller.sortGroup, onOffOptions);
        controller.sortGroup.setPreferredSize(150, -1);
        controller.sortGroup.setLabel(LangStrings.getString(112));
        controller.sortGroup.setLayout(Item.LAYOUT_2);
        controller.sortGroup.setSelectedIndex(setting7Index, true);
        controller.mainForm.append(controller.spacerTop);
        controller.mainForm.append(controller.sortGroup);
        controller.mainForm.addCommand(controller.editCommand);
        controller.mainForm.addCommand(controller.backCommand);
        controller.mainForm.addCommand(controller.cancelCommand);
        DisplayController.rideIndex = 7;
        controller.mainForm.setItemStateListener(this);
        controller.mainForm.setCommandListener(this);
        controller.mainForm.setTitle(LangStrings.getString(60));
        BikeOMeter.currentScreen = controller.mainForm;
        controller.display.setCurrent(controller.mainForm);
    }

    /**
     * Code 8: the same layout as form 7, backed by setting8Index and field 8.
     */
    public void showSetting8Form() {
        controller.mainForm.deleteAll();
        controller.removeAllCommands(controller.mainForm);
        controller.fillChoiceGroup(controller.sortGroup, onOffOptions);
        controller.sortGroup.setPreferredSize(150, -1);
        controller.sortGroup.setLabel(LangStrings.getString(35));
        controller.sortGroup.setLayout(Item.LAYOUT_2);
        controller.sortGroup.setSelectedIndex(setting8Index, true);
        controller.mainForm.append(controller.spacerTop);
        controller.mainForm.append(controller.sortGroup);
        controller.mainForm.addCommand(controller.editCommand);
        controller.mainForm.addCommand(controller.backCommand);
        controller.mainForm.addCommand(controller.cancelCommand);
        DisplayController.rideIndex = 8;
        controller.mainForm.setItemStateListener(this);
        controller.mainForm.setCommandListener(this);
        controller.mainForm.setTitle(LangStrings.getString(60));
        BikeOMeter.currentScreen = controller.mainForm;
        controller.display.setCurrent(controller.mainForm);
    }

    /**
     * Sets both rideIndex and the dialog code to 9; only the alertAction-9 branches act on the
     * reply.
     */
    public void confirmClearData() {
        DisplayController.rideIndex = 9;
        controller.showYesNo(LangStrings.getString(113), null, (short) 9, this, true);
    }

    /**
     * Delegates to sensorStore.resetTotals. A failure is printed, and the caller still shows the
     * menu.
     */
    public void clearData() {
        try {
            BikeOMeter.sensorStore.resetTotals();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
