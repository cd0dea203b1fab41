/*
 * Drives the waypoint screens of the bike computer on a shared DisplayController: the waypoint
 * menu, a form for a new waypoint, a range search that opens one stored waypoint for editing or
 * lists several to pick or delete, and the attachment screens (a picture file browser, a voice
 * recorder and a sound player). Which screen is active, and which form a media or browser screen
 * returns to, is kept in static DisplayController codes (rideIndex, alertAction, lastKey,
 * rideCount, unit). Both commandAction methods dispatch on those codes. Form values travel through
 * StringBuffers and fields of screens.rideStore, where the text "null" marks an empty note or
 * attachment. The validate methods check input and hand over to the main screen with
 * transitionState codes, while the public save and finish methods, which nothing in this class
 * calls, write rideStore into the database or the tour record.
 */
package com.velrerix.bikeometer;

import com.siemens.mp.io.file.FileConnection;
import com.velrerix.dbms.RecordDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.control.RecordControl;

/**
 *  Screen handler for creating, editing and deleting waypoints
 */
                  
 class WaypointScreens
   implements CommandListener, ItemCommandListener, ItemStateListener
                    
                     {


   //Members
private final DisplayController screens;

  /**
   * Record store handed to every lookup, load, save and delete of a waypoint below:
   * collectInRange, loadRecord, saveRecord, storeRecord and deleteRecord. The tour methods
   * replaceRecordAt and the delete path also receive it.
   */
  RecordDatabase database = new RecordDatabase();
  
  /**
   * Set when a form item changes or an attachment or note is replaced, and cleared by
   * initEditFields, loadFormValues and the edit saves. While true, closeNewForm and closeEditForm
   * ask before leaving instead of going straight back.
   */
  private boolean modified;
  /**
   * Lower and upper bounds for the distance field check in validateForm and validateEdit. For list
   * 71 initEditFields fills them from startText and distanceText, converted to the display unit.
   * validateForm overwrites them for the other lists, and validateEdit resets them to 0.01 and
   * 9999.99.
   */
  private float rangeMin;
  private float rangeMax;
  /**
   * Re-entry guard for validateForm: set while a check runs and cleared on each rejected input,
   * when the yes/no question is shown, and by initEditFields.
   */
  private boolean busy = false;
  private StringBuffer searchTrack = new StringBuffer();
  private String pendingTitle = null;
  private String pendingLabel = null;

  /**
   * Distance of the loaded waypoint as stored, before any miles conversion, so validateEdit can
   * compare the re-entered value in the same unit.
   */
  private float originalDistance;
  /**
   * When true, validateEdit treats the distance field as required and range-checks it.
   * loadFormValues sets it according to whether the editable weightField or the read-only pathItem
   * carries the distance.
   */
  private boolean confirmLeaveMain;
  /**
   * Result of the last validateEdit comparison against originalDistance. Only when true is the new
   * distance written into rideStore and the neighbour check run.
   */
  private boolean distanceChanged;
  /**
   * Five menu entries for showMenu, in the order that the SELECT switch in commandAction expects:
   * index 0 shows ride details, 1 opens the marker view, 2 starts a new waypoint, and 3 and 4 go
   * to main-screen states.
   */
  private String[] labels = {
    LangStrings.getString(31), LangStrings.getString(200), LangStrings.getString(177), LangStrings.getString(218), LangStrings.getString(219) };
  /**
   * Milliseconds since BikeOMeter.startTime, taken by initEditFields only when the form is opened
   * from a list other than 70 or 71.
   */
  public long elapsedTime = 0L;
  /**
   * Distance and start distance as text, parsed with Float.parseFloat by initEditFields,
   * validateForm, findWaypoints and finishNewWaypoint. Text that is not a number throws
   * NumberFormatException: the find methods catch it and report no hits, but initEditFields does
   * not catch it.
   */
  public String distanceText = "0.0";
  public String startText = "0.0";

  /**
   * File that saveRecording writes the recorded audio into; it is closed again right after
   * writing.
   */
  FileConnection cachedFile = null;
  /**
   * In-memory target of the RecordControl. prepareRecorder creates it and saveRecording copies its
   * bytes to a file, then resets it.
   */
  ByteArrayOutputStream audioBuffer = null;
  /**
   * Where the previewed sound came from. saveRecording sets it to 1, so that Cancel on the preview
   * screen goes back to the recorder; any other value sends Cancel to the sound browser.
   */
  private byte soundSource;
  private String selectedSound;
  /**
   * Size of the current sound file in units of 1000 bytes, shown in sizeItem. For example, 25600
   * bytes gives 25.6.
   */
  private float fileSizeKb;
  /**
   * One open directory connection reused by the file browser. openDirectory closes the old one
   * before opening a new URL, and changeDirectory moves it down into a subfolder or reopens it
   * after navigateUp.
   */
  private FileConnection dirConnection;
  /**
   * URL where browsing starts. listDirectory shows the folder entry only here, and Cancel at this
   * level leaves the browser.
   */
  private String rootUrl;
  /**
   * Full URL of the listed directory, ending in a slash. A selected entry is appended to it and
   * navigateUp strips the last segment again.
   */
  private StringBuffer currentPath = new StringBuffer();
  private boolean allowParentNav = false;
  /**
   * Browser list shared by the picture and sound browsers. It is refilled by listDirectory and
   * owns the browser's Cancel command.
   */
  private List fileList = new List("", 3);
  /**
   * Either "Pictures" or "Sounds". It picks the file filter in isShownEntry, the title, and
   * whether a chosen file is shown as an image or previewed as a sound.
   */
  private String currentFolder = new String();

  /**
   * Directory icon loaded by openDirectory. It is used for the root folder entry and, through
   * iconFor, for every subdirectory entry.
   */
  private Image confirmDelete;



  /**
   * @param     screens  The DisplayController this screen-group belongs to
   */
  public WaypointScreens(DisplayController screens) {
    // Keeps the controller whose shared form items, lists, commands and buffers every method here
    // reuses; nothing else is set up until a show or init method runs.
    this.screens = screens;
  }



  
/**
 * landing menu for waypoints
 */
  public void showMenu() {
    // Refills the shared rideList with the five labels and strips commands left by earlier
    // screens, so that only Cancel and the implicit SELECT reach this listener.
    screens.fillList(screens.rideList, labels);
    screens.removeAllCommands(screens.rideList);
    screens.rideList.addCommand(screens.cancelCommand);
    screens.rideList.setCommandListener(this);
    // Code 80 routes Cancel back to the main screen and SELECT into the menu switch in
    // commandAction.
    DisplayController.rideIndex = 80;
    screens.rideList.setTitle(LangStrings.getString(78));
    BikeOMeter.currentScreen = screens.rideList;
    screens.display.setCurrent(screens.rideList);
  }


  /**
   * list of found waypoints to choose from
   */
  private void showChoiceList() {
    // screens.labels must already hold the hit names built by findWaypoints or
    // findWaypointsForDelete; they match screens.counts index for index.
    String[] sA = screens.labels;
    ((List)screens.rideList).deleteAll();
    screens.removeAllCommands(screens.rideList);
    screens.fillList(screens.rideList, sA);
    screens.rideList.addCommand(screens.cancelCommand);
    screens.rideList.setCommandListener(this);
    screens.rideList.setTitle(LangStrings.getString(207));
    // With code 81, a selection either opens the waypoint or asks about deleting it, depending on
    // DisplayController.unit (1 or 2).
    DisplayController.rideIndex = 81;
    BikeOMeter.currentScreen = screens.rideList;
    screens.display.setCurrent(screens.rideList);
  }


  /**
   * initialise form fields for a new waypoint
   */
  public void initEditFields() {
    // Clearing the guard lets validateForm run again on this fresh form.
    busy = false;
    // Refreshes the shared calendar, which buildWaypointName also renews before it reads the time.
    BikeOMeter.calendar = Calendar.getInstance();
    screens.waypointNameField.setLabel(new StringBuffer().append(LangStrings.getString(76)).append(" *").toString());
    screens.waypointNameField.setMaxSize(30);
    screens.waypointNameField.addCommand(screens.retryCommand);
    screens.waypointNameField.addCommand(screens.saveCommand);
    screens.waypointNameField.setItemCommandListener(this);
    // Units setting 0 labels the fields with strings 237 and 241, any other value with 238 and
    // 240; the same test below decides the miles conversion.
    if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 0) {
      screens.weightField.setLabel(new StringBuffer().append(LangStrings.getString(220)).append(" (").append(LangStrings.getString(237)).append(") ").append(" *").toString());
      screens.ageField.setLabel(new StringBuffer().append(LangStrings.getString(176)).append(" (").append(LangStrings.getString(241)).append(") ").toString());
    } else {
      screens.weightField.setLabel(new StringBuffer().append(LangStrings.getString(220)).append(" (").append(LangStrings.getString(238)).append(") ").append(" *").toString());
      screens.ageField.setLabel(new StringBuffer().append(LangStrings.getString(176)).append(" (").append(LangStrings.getString(240)).append(") ").toString());
    }
    // List 70 prefills the distance with distanceText, multiplied by 0.6213712 (kilometres to
    // miles) when the units setting is 1. For example, "10.0" becomes 6.21.
    if (screens.listIndex == 70) {
      float distVal = Float.parseFloat(distanceText);
      if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 1) {
        distVal *= 0.6213712F;
      }
      screens.weightField.setString(FileUtils.formatDecimals(distVal, 2));
      screens.waypointNameField.setString(buildWaypointName());
    } else if (screens.listIndex == 71) {
      rangeMin = Float.parseFloat(startText);
      rangeMax = Float.parseFloat(distanceText);
      float displayValue = Float.parseFloat(startText);
      // A positive start gets 0.05 added, so "3.2" is shown as 3.25; a start of 0 stays at 0.
      if (displayValue > 0.00F) { displayValue +=0.05F;}
      if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 1) {
        displayValue *= 0.6213712F;
        rangeMin *= 0.6213712F;
        rangeMax *= 0.6213712F;
        // Rounding the converted bounds to two decimals through the formatter keeps them
        // comparable with the two-decimal text the user enters.
        rangeMin = Float.parseFloat(FileUtils.formatDecimals(rangeMin, 2));
        rangeMax = Float.parseFloat(FileUtils.formatDecimals(rangeMax, 2));
      }
      screens.weightField.setString(FileUtils.formatDecimals(displayValue, 2));
      screens.waypointNameField.setString(buildWaypointName());
    } else {
      // Other lists start with an empty distance and record how long the ride has run.
      screens.weightField.setString("");
      elapsedTime = System.currentTimeMillis() - BikeOMeter.startTime;
    }
    screens.weightField.addCommand(screens.retryCommand);
    screens.weightField.addCommand(screens.saveCommand);
    screens.weightField.setItemCommandListener(this);
    screens.speedItem.setLabel(LangStrings.getString(149));
    screens.speedItem.addCommand(screens.retryCommand);
    screens.speedItem.addCommand(screens.pauseCommand);
    screens.speedItem.addCommand(screens.saveCommand);
    screens.speedItem.setItemCommandListener(this);
    screens.averageItem.setLabel(LangStrings.getString(196));
    screens.averageItem.addCommand(screens.imageCommand);
    screens.averageItem.setItemCommandListener(this);
    screens.soundItem.setLabel(LangStrings.getString(93));
    screens.soundItem.addCommand(screens.imageCommand);
    screens.soundItem.setItemCommandListener(this);
    screens.typeGroup.setSelectedIndex(0, true);
    screens.typeGroup.addCommand(screens.retryCommand);
    screens.typeGroup.addCommand(screens.saveCommand);
    screens.typeGroup.setItemCommandListener(this);
    // Restores the option chosen at the last save, since saveNewWaypoint stores it in
    // DisplayController.tickCount.
    screens.optionGroup.setSelectedIndex(DisplayController.tickCount, true);
    screens.optionGroup.addCommand(screens.retryCommand);
    screens.optionGroup.addCommand(screens.saveCommand);
    screens.optionGroup.setItemCommandListener(this);
    screens.intervalGroup.setSelectedIndex(1, true);
    screens.intervalGroup.addCommand(screens.retryCommand);
    screens.intervalGroup.addCommand(screens.saveCommand);
    screens.intervalGroup.setItemCommandListener(this);
    screens.ageField.setMaxSize(5);
    // Prefills the elevation with the text that saveNewWaypoint last put into
    // DisplayController.counter.
    screens.ageField.setString(String.valueOf(DisplayController.counter));
    screens.ageField.addCommand(screens.retryCommand);
    screens.ageField.addCommand(screens.saveCommand);
    screens.ageField.setItemCommandListener(this);
    // Prefilling the fields can trigger no itemStateChanged here, so the form counts as unchanged
    // until the user edits it.
    modified = false;
  }


  /**
   * form for a new waypoint
   */
  public void showEditForm() {
    // The form is shared with the view, picture and sound screens, so items and commands from the
    // previous screen are removed first.
    screens.mainForm.deleteAll();
    screens.removeAllCommands(screens.mainForm);
    ((Form)screens.mainForm).append(screens.waypointNameField);
    ((Form)screens.mainForm).append(screens.spacerTop);
    ((Form)screens.mainForm).append(screens.weightField);
    ((Form)screens.mainForm).append(screens.spacerBottom);
    ((Form)screens.mainForm).append(screens.typeGroup);
    ((Form)screens.mainForm).append(screens.spacerLeft);
    ((Form)screens.mainForm).append(screens.optionGroup);
    ((Form)screens.mainForm).append(screens.spacerRight);
    ((Form)screens.mainForm).append(screens.intervalGroup);
    ((Form)screens.mainForm).append(screens.spacerHeader);
    ((Form)screens.mainForm).append(screens.ageField);
    ((Form)screens.mainForm).append(screens.spacerFooter);
    // Shows the note held in titleBuffer, or the bracketed placeholder when there is none, through
    // setShortText.
    screens.setShortText(screens.speedItem, screens.titleBuffer.toString(), new StringBuffer().append("<").append(LangStrings.getString(205)).append(">").toString());
    ((Form)screens.mainForm).append(screens.speedItem);
    // The photo and the voice memo show "Show" once a file is attached, else their placeholder.
    screens.averageItem.setText(screens.pathBuffer.toString().equals("null") ? "<" + LangStrings.getString(195) + ">" : LangStrings.getString(86));
    ((Form)screens.mainForm).append(screens.averageItem);
    // The new-waypoint form keeps its picture path in pathBuffer and its memo path in
    // outputBuffer. showViewForm uses rideBuffer and pathBuffer instead.
    screens.soundItem.setText(screens.outputBuffer.toString().equals("null") ? "<" + LangStrings.getString(205) + ">" : LangStrings.getString(86));
    ((Form)screens.mainForm).append(screens.soundItem);
    // All three codes become 55: rideIndex routes the commands, lastKey tells the media screens
    // which form to rebuild, and rideCount tells the browser where its Back leads.
    DisplayController.rideIndex = 55;
    DisplayController.lastKey = 55;
    DisplayController.rideCount = 55;
    screens.mainForm.addCommand(screens.cancelCommand);
    screens.mainForm.setCommandListener(this);
    ((Form)screens.mainForm).setItemStateListener(this);
    screens.mainForm.setTitle(LangStrings.getString(206));
    BikeOMeter.currentScreen = screens.mainForm;
    screens.display.setCurrent(screens.mainForm);
  }


  /**
   * default waypoint name from the current time, "WPThh_mm_ss"
   * @return the name
   */
  private String buildWaypointName() {
    // Reads the current time, zero-padding each part to two digits. At 9:05:07 the result is
    // "WPT09_05_07". Names made within the same second are equal.
    BikeOMeter.calendar = Calendar.getInstance();
    StringBuffer sb = new StringBuffer();
    // The buffer is new and empty, so this delete changes nothing.
    sb.delete(0, sb.length());
    sb.append("WPT");
    if (BikeOMeter.calendar.get(Calendar.HOUR_OF_DAY) < 10) {
      sb.append("0");
    }
    sb.append(new StringBuffer().append(BikeOMeter.calendar.get(Calendar.HOUR_OF_DAY)).append("_").toString());
    if (BikeOMeter.calendar.get(Calendar.MINUTE) < 10) {
      sb.append("0");
    }
    sb.append(new StringBuffer().append(BikeOMeter.calendar.get(Calendar.MINUTE)).append("_").toString());
    if (BikeOMeter.calendar.get(Calendar.SECOND) < 10) {
      sb.append("0");
    }
    sb.append(BikeOMeter.calendar.get(Calendar.SECOND));
    return sb.toString();
  }


  /**
   * load the values of a stored waypoint into the form fields
   */
  public void loadFormValues() {
    // Only Retry is added to the name field here, not Save. The edit form saves through Retry,
    // which leads to validateEdit.
    screens.waypointNameField.setLabel(new StringBuffer().append(LangStrings.getString(76)).append(" *").toString());
    screens.waypointNameField.setMaxSize(30);
    screens.waypointNameField.addCommand(screens.retryCommand);
    screens.waypointNameField.setItemCommandListener(this);
    // textBuffer holds the stored name that findWaypoints or the list selection copied from
    // rideStore.
    screens.waypointNameField.setString(screens.textBuffer.toString());
    screens.speedItem.setLabel(LangStrings.getString(149));
    screens.speedItem.addCommand(screens.retryCommand);
    screens.speedItem.addCommand(screens.pauseCommand);
    screens.speedItem.setItemCommandListener(this);
    screens.averageItem.setLabel(LangStrings.getString(196));
    screens.averageItem.addCommand(screens.imageCommand);
    screens.averageItem.setItemCommandListener(this);
    screens.soundItem.setLabel(LangStrings.getString(93));
    screens.soundItem.addCommand(screens.imageCommand);
    screens.soundItem.setItemCommandListener(this);

    if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 0) {
      // For a waypoint found by range search (groupIndex 73) or while DisplayController.hasPending
      // is set, the distance goes into the read-only pathItem; otherwise it goes into the editable
      // weightField.
      if (screens.groupIndex == 73 || DisplayController.hasPending) {
        confirmLeaveMain = false;
        screens.pathItem.setLabel(new StringBuffer().append(LangStrings.getString(220)).append(" (").append(LangStrings.getString(237)).append(") ").toString());
      } else {
        confirmLeaveMain = true;
        screens.weightField.setLabel(new StringBuffer().append(LangStrings.getString(220)).append(" (").append(LangStrings.getString(237)).append(") ").append(" *").toString());
      }
      screens.ageField.setLabel(new StringBuffer().append(LangStrings.getString(176)).append(" (").append(LangStrings.getString(241)).append(") ").toString());
    } else {
      if (screens.groupIndex == 73 || DisplayController.hasPending) {
        screens.pathItem.setLabel(new StringBuffer().append(LangStrings.getString(220)).append(" (").append(LangStrings.getString(238)).append(") ").toString());
      } else {
        screens.weightField.setLabel(new StringBuffer().append(LangStrings.getString(220)).append(" (").append(LangStrings.getString(238)).append(") ").append(" *").toString());
      }
      screens.ageField.setLabel(new StringBuffer().append(LangStrings.getString(176)).append(" (").append(LangStrings.getString(240)).append(") ").toString());
    }
    // Rebuilds the stored distance from its whole part in field 1 and its hundredths in field 2.
    float distance = FileUtils.fromIntegerAndHundredths(((short[])screens.rideStore.fields[1])[0], ((byte[])screens.rideStore.fields[2])[0]);
    // Saved before the miles conversion, so that validateEdit compares kilometres with kilometres.
    originalDistance = distance;
    if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 1) {
      distance *= 0.6213712F;
    }
    float rounded = FileUtils.roundToDecimals(distance, 2);
    if (screens.groupIndex == 73 || DisplayController.hasPending) {
      screens.pathItem.setText(String.valueOf(rounded));
    } else {
      screens.weightField.setString(String.valueOf(rounded));
    }
    // Stored elevation in field 7. With units setting 1 it is multiplied by 3.28084 (metres to
    // feet) and cast to short, so 100 becomes 328.
    short elevation = ((short[])screens.rideStore.fields[7])[0];
    if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 1) {
      elevation = (short)FileUtils.roundToDecimals(elevation * 3.28084F, 2);
    }
    screens.ageField.setMaxSize(5);
    screens.ageField.setString(String.valueOf(elevation));
    screens.ageField.addCommand(screens.retryCommand);
    screens.ageField.setItemCommandListener(this);
    // The fixed pattern hhh:mm:ss is shown in the label as the expected time format.
    screens.cadenceItem.setLabel(new StringBuffer().append(LangStrings.getString(68)).append("(").append("hhh:mm:ss").append(")").toString());
    screens.pathItem.setLayout(513);
    screens.weightField.addCommand(screens.retryCommand);
    screens.weightField.setItemCommandListener(this);
    screens.pathItem.addCommand(screens.retryCommand);
    screens.pathItem.setItemCommandListener(this);
    screens.cadenceItem.addCommand(screens.retryCommand);
    screens.cadenceItem.setItemCommandListener(this);
    screens.typeGroup.addCommand(screens.retryCommand);
    screens.typeGroup.setItemCommandListener(this);
    screens.intervalGroup.addCommand(screens.retryCommand);
    screens.intervalGroup.setItemCommandListener(this);
    screens.optionGroup.addCommand(screens.retryCommand);
    screens.optionGroup.setItemCommandListener(this);
    // Loading the values is not an edit, so the form starts unchanged.
    modified = false;
  }


  /**
   * form for editing a stored waypoint
   */
  public void showViewForm() {
    // Clears whatever screen last used the shared form before the edit layout is built.
    screens.mainForm.deleteAll();
    screens.removeAllCommands(screens.mainForm);
    ((Form)screens.mainForm).append(screens.waypointNameField);
    ((Form)screens.mainForm).append(screens.spacerTop);
    // Shows the same distance item that loadFormValues filled, so the two methods must agree on
    // this test.
    if (screens.groupIndex == 73 || DisplayController.hasPending) {
      ((Form)screens.mainForm).append(screens.pathItem);
    } else {
      ((Form)screens.mainForm).append(screens.weightField);
    }
    ((Form)screens.mainForm).append(screens.spacerBottom);
    // The three choice groups are set from stored bytes 8, 12 and 13. itemStateChanged writes user
    // changes back into the same bytes.
    screens.typeGroup.setSelectedIndex(((byte[])screens.rideStore.fields[8])[0], true);
    ((Form)screens.mainForm).append(screens.typeGroup);
    ((Form)screens.mainForm).append(screens.spacerLeft);
    screens.optionGroup.setSelectedIndex(((byte[])screens.rideStore.fields[12])[0], true);
    ((Form)screens.mainForm).append(screens.optionGroup);
    ((Form)screens.mainForm).append(screens.spacerRight);
    screens.intervalGroup.setSelectedIndex(((byte[])screens.rideStore.fields[13])[0], true);
    ((Form)screens.mainForm).append(screens.intervalGroup);
    ((Form)screens.mainForm).append(screens.spacerHeader);
    ((Form)screens.mainForm).append(screens.ageField);
    ((Form)screens.mainForm).append(screens.spacerFooter);
    screens.setShortText(screens.speedItem, screens.titleBuffer.toString(), new StringBuffer().append("<").append(LangStrings.getString(205)).append(">").toString());
    ((Form)screens.mainForm).append(screens.speedItem);
    // On this form the picture path lives in rideBuffer and the memo path in pathBuffer, as
    // findWaypoints copies them from rideStore fields 10 and 11.
    screens.averageItem.setText(screens.rideBuffer.toString().equals("null") ? "<" + LangStrings.getString(195) + ">" : LangStrings.getString(86));
    ((Form)screens.mainForm).append(screens.averageItem);
    screens.soundItem.setText(screens.pathBuffer.toString().equals("null") ? "<" + LangStrings.getString(205) + ">" : LangStrings.getString(86));
    ((Form)screens.mainForm).append(screens.soundItem);
    ((Form)screens.mainForm).append(screens.spacerRow4);
    // Code 56 marks the edit form for commands, for returning from media screens (lastKey) and for
    // browser Back (rideCount).
    DisplayController.rideIndex = 56;
    DisplayController.lastKey = 56;
    DisplayController.rideCount = 56;
    screens.mainForm.addCommand(screens.cancelCommand);
    screens.mainForm.setCommandListener(this);
    ((Form)screens.mainForm).setItemStateListener(this);
    screens.mainForm.setTitle(LangStrings.getString(167));
    BikeOMeter.currentScreen = screens.mainForm;
    screens.display.setCurrent(screens.mainForm);
  }


  /**
   * remove the item commands and listeners of the waypoint form
   */
  private void removeItemCommands() {
    // Both forms attach Retry, Save and Pause to the shared items. Every form item is detached
    // here so that a later screen does not deliver item commands to this listener.
    screens.waypointNameField.removeCommand(screens.retryCommand);
    screens.waypointNameField.removeCommand(screens.saveCommand);
    screens.waypointNameField.setItemCommandListener(null);
    screens.speedItem.removeCommand(screens.retryCommand);
    screens.speedItem.removeCommand(screens.saveCommand);
    screens.speedItem.removeCommand(screens.pauseCommand);
    screens.speedItem.setItemCommandListener(null);
    screens.ageField.removeCommand(screens.retryCommand);
    screens.ageField.removeCommand(screens.saveCommand);
    screens.ageField.setItemCommandListener(null);
    screens.weightField.removeCommand(screens.retryCommand);
    screens.weightField.removeCommand(screens.saveCommand);
    screens.weightField.setItemCommandListener(null);
    screens.pathItem.removeCommand(screens.retryCommand);
    screens.pathItem.removeCommand(screens.saveCommand);
    screens.pathItem.setItemCommandListener(null);
    screens.cadenceItem.removeCommand(screens.retryCommand);
    screens.cadenceItem.removeCommand(screens.saveCommand);
    screens.cadenceItem.setItemCommandListener(null);
    screens.typeGroup.removeCommand(screens.retryCommand);
    screens.typeGroup.removeCommand(screens.saveCommand);
    screens.typeGroup.setItemCommandListener(null);
    screens.intervalGroup.removeCommand(screens.retryCommand);
    screens.intervalGroup.removeCommand(screens.saveCommand);
    screens.intervalGroup.setItemCommandListener(null);
    screens.optionGroup.removeCommand(screens.retryCommand);
    screens.optionGroup.removeCommand(screens.saveCommand);
    screens.optionGroup.setItemCommandListener(null);
    screens.averageItem.removeCommand(screens.imageCommand);
    screens.averageItem.setItemCommandListener(null);
    screens.soundItem.removeCommand(screens.imageCommand);
    screens.soundItem.setItemCommandListener(null);
  }


 /**
  * Tracks changes of the form items
  * @param item
  */
  public void itemStateChanged(Item item) {
    // Any change on the new form (55) or the edit form (56) marks it as modified.
    if ((DisplayController.rideIndex == 55) || (DisplayController.rideIndex == 56)) {
      modified = true;
    }
    // On the edit form, changed choice groups are written straight into rideStore bytes 8, 12 and
    // 13. The edit saves do not set these bytes again, so this is how the choices are stored.
    if (item == screens.typeGroup && DisplayController.rideIndex == 56) {
      if (((byte[])screens.rideStore.fields[8])[0] != (byte)screens.typeGroup.getSelectedIndex()) {
        ((byte[])screens.rideStore.fields[8])[0] = (byte)screens.typeGroup.getSelectedIndex();
        modified = true;
      }
    } else if (item == screens.optionGroup && DisplayController.rideIndex == 56) {
      if (((byte[])screens.rideStore.fields[12])[0] != (byte)screens.optionGroup.getSelectedIndex()) {
        ((byte[])screens.rideStore.fields[12])[0] = (byte)screens.optionGroup.getSelectedIndex();
        modified = true;
      }
    } else if (item == screens.intervalGroup && DisplayController.rideIndex == 56) {
      if (((byte[])screens.rideStore.fields[13])[0] != (byte)screens.intervalGroup.getSelectedIndex()) {
        ((byte[])screens.rideStore.fields[13])[0] = (byte)screens.intervalGroup.getSelectedIndex();
        modified = true;
      }
    } else if (item == screens.waypointNameField && DisplayController.rideIndex == 56) {
      // An unchanged name returns early, but modified has already been set above for any change on
      // these forms.
      if (screens.waypointNameField.getString().trim().equals(screens.textBuffer.toString().trim())) {
        return;
      }
      modified = true;
    }
  }


  /**
   * text input screen
   *
   * @param curval
   * @param dirLength
   */
  public void showTextInput(String curval, int dirLength) {
    // The text box length is set first because setString rejects longer text.
    screens.noteBox.setMaxSize(dirLength);
    try {
      // The text "null" stands for an empty value. Any exception from setString, or a null curval,
      // also leaves the box empty.
      if (curval.equals("null")) {
        screens.noteBox.setString("");
      } else {
        screens.noteBox.setString(curval);
      }
    } catch (Exception e) {
      screens.noteBox.setString("");
    }
    // OK and Cancel go to the screen commandAction, where rideIndex (46, 47 or 48, set by the
    // caller) says which buffer the text belongs to.
    screens.noteBox.addCommand(screens.okCommand);
    screens.noteBox.addCommand(screens.cancelCommand);
    screens.noteBox.setCommandListener(this);
    BikeOMeter.currentScreen = screens.noteBox;
    screens.display.setCurrent(screens.noteBox);
  }


  /**
   *  Item commands of the waypoint form
   * @param c
   * @param item
   */
  public void commandAction(Command c, Item item) {
    if ((DisplayController.rideIndex == 55) && (DisplayController.rideIndex == 56)) {
      modified = true;
    }
    // Pause on titleItem of the edit form edits the name with at most 30 characters under code 46.
    if ((item == screens.titleItem) && (c == screens.pauseCommand) && (DisplayController.rideIndex == 56)) {
      DisplayController.rideIndex = 46;
      showTextInput(screens.textBuffer.toString(), 30);
    }
    else if (item == screens.speedItem && c == screens.pauseCommand && DisplayController.rideIndex == 56) {
      DisplayController.rideIndex = 48;
      showTextInput(screens.titleBuffer.toString(), 250);
    } else if (item == screens.speedItem && c == screens.pauseCommand && DisplayController.rideIndex == 55) {
      DisplayController.rideIndex = 47;
      showTextInput(screens.titleBuffer.toString(), 250);
    } else if (item == screens.averageItem && c == screens.imageCommand && (DisplayController.rideIndex == 55 || DisplayController.rideIndex == 56)) {
      // The placeholder means no picture is attached yet, so the browser opens instead of the
      // picture.
      if (screens.averageItem.getText().trim().equals("<" + LangStrings.getString(195) + ">")) {
        showPictureBrowser();
      } else {
        // New form (55) pictures come from pathBuffer, edit form pictures from rideBuffer.
        showPicture((DisplayController.rideIndex == 55 ? screens.pathBuffer : screens.rideBuffer).toString().trim());
      }
    } else if (item == screens.soundItem && c == screens.imageCommand && (DisplayController.rideIndex == 55 || DisplayController.rideIndex == 56)) {
      // The placeholder means no voice memo is attached yet, so a fresh recorder is prepared
      // instead of playing the file.
      if (screens.soundItem.getText().trim().equals("<" + LangStrings.getString(205) + ">")) {
        prepareRecorder();
        showRecorder();
      } else {
        // The memo path comes from outputBuffer on the new form and from pathBuffer on the edit
        // form, matching what each show method reads.
        playSound((DisplayController.rideIndex == 55 ? screens.outputBuffer : screens.pathBuffer).toString().trim());
      }
    } else if (c == screens.retryCommand && DisplayController.rideIndex == 56) {
      validateEdit();
    } else if (c == screens.retryCommand && DisplayController.rideIndex == 55) {
      validateForm();
    } else if (c == screens.saveCommand && DisplayController.rideIndex == 55) {
      if (screens.listIndex == 70) {
        screens.showConfirm(LangStrings.getString(142), LangStrings.getString(21), (short) 55, this);
      } else {
        screens.showConfirm(LangStrings.getString(142), LangStrings.getString(15), (short) 55, this);
      }
    }
  }


  /**
   * file browser for the pictures folder
   */
  public void showPictureBrowser()
  {
    // Any failure while opening the pictures folder is swallowed and the current screen stays.
    try {
      screens.removeAllCommands(screens.rideList);
      screens.rideList.setXListStateListener(null);
      currentFolder = "Pictures";
      // The root is the pictures folder on drive 0. Back at this URL leaves the browser instead of
      // going up.
      rootUrl = new StringBuffer().append("file:///0:").append(BikeOMeter.picturesFolder.toString()).toString();
      openDirectory(new StringBuffer().append("file:///0:").append(BikeOMeter.picturesFolder.toString()).toString());
      screens.rideList.setTitle(LangStrings.getString(196));
      BikeOMeter.currentScreen = fileList;
      screens.display.setCurrent(fileList);
    } catch (Exception e) {}
  }


  /**
   * shows a picture file
   * @param x path of the picture
   */
  private void showPicture(String x) {
    try {
      screens.mainForm.deleteAll();
      screens.removeAllCommands(screens.mainForm);
      ((Form)screens.mainForm).setItemStateListener(null);
      // Loads the file from drive 0 as an image scaled to 125 by 105. A failure skips the image,
      // leaving an empty form with the commands below.
      screens.placeholderImage = com.siemens.mp.lcdui.Image.createImageFromFile(new StringBuffer().append("0:").append(x).toString(), 125, 105);
      // The path waits in DisplayController.status until returnWithPicture copies it into the
      // form's buffer.
      DisplayController.status = x;
      ((Form)screens.mainForm).append(screens.spacerTop);
      ((Form)screens.mainForm).append(screens.placeholderImage);
      // Records whether the image could be loaded.
      DisplayController.recording = true;
    } catch (Exception e) {
      DisplayController.recording = false;
    }
    screens.mainForm.addCommand(screens.selectCommand);
    screens.mainForm.addCommand(screens.rescanCommand);
    screens.mainForm.addCommand(screens.cancelCommand);
    screens.mainForm.setCommandListener(this);
    // Code 85: Select and Cancel go back to the browser, and Rescan moves the main screen to state
    // 413.
    DisplayController.rideIndex = 85;
    screens.mainForm.setTitle(LangStrings.getString(196));
    BikeOMeter.currentScreen = screens.mainForm;
    screens.display.setCurrent(screens.mainForm);
  }


  /**
   *  Clears the file list and its back command
   */
  public void clearFileList() {
    // Removing Cancel before openDirectory adds it again keeps the list from getting the command
    // twice.
    fileList.deleteAll();
    fileList.removeCommand(screens.cancelCommand);
  }


  /**
   *  Open a directory and list it
   * @param url directory name
   */
  public void openDirectory(String url) {
    // currentPath must equal the listed URL, because listDirectory compares it with rootUrl and
    // navigateUp and file selection edit it.
    currentPath.delete(0, currentPath.length());
    currentPath.append(url);
    try {
      // The directory icon is reloaded on each call; if loading fails, the previous icon, or null,
      // is used.
      confirmDelete = Image.createImage("/dirIcon.png");
    } catch (Exception e) {}
    clearFileList();
    fileList.addCommand(screens.cancelCommand);
    fileList.setCommandListener(this);
    try {
      // Only one directory connection is kept open: the old one is closed before the new URL is
      // opened. Errors are ignored, so listDirectory may list from an old or null connection and
      // then see no entries.
      if (dirConnection != null) {
        dirConnection.close();
      }
      dirConnection = (FileConnection)Connector.open(url);
    } catch (Exception e) {}
    listDirectory();
  }


  /**
   *  Fills the file list with the content of the current directory
   */
  private void listDirectory() {
    // b counts the listed entries, including the root folder entry.
    String f = null;
    byte b = 0;
    fileList.deleteAll();
    DisplayController.rideIndex = 137;
    // At the root, the folder itself is listed first, so that it can be opened even when the root
    // has no matching files.
    if (currentPath.toString().equals(rootUrl)) {
      b = 1;
      fileList.append(currentFolder, confirmDelete);
    }
    try {
      Enumeration e = dirConnection.list();
      while (e.hasMoreElements()) {
        f = e.nextElement().toString();
        // Entries that isShownEntry filters out are skipped and not counted.
        if (!isShownEntry(f)) {
          continue;
        }
        Image im = iconFor(f);
        // Directory names come with a trailing slash, which is cut off for display; the selection
        // handler adds it back.
        if (f.endsWith("/")) {fileList.append(f.substring(0, f.length() - 1), im);
        } else {fileList.append(f.substring(0, f.length()), im);}
        b = (byte)((b)+ 1);
      }
    } catch (Exception e) {}
    // An empty listing moves one level up, reopens the connection there and shows message 122
    // under code 137. Accept or Close on that message lists the parent.
    if (b == 0) {
      navigateUp();
      changeDirectory("..");
      screens.showMessage("", LangStrings.getString(122), (short) 137, this);
    } else {
      // The headline icon is a Siemens extension; only the pictures browser sets its own title
      // here.
      com.siemens.mp.lcdui.Displayable.setHeadlineIcon(fileList, screens.icon);
      if (currentFolder.equals("Pictures")) {
        fileList.setTitle(LangStrings.getString(196));
      }
      BikeOMeter.currentScreen = fileList;
      screens.display.setCurrent(fileList);
    }
  }


  /**
   * strips the last directory from the current path
   */
  private void navigateUp()
  {
    String tmpUp = currentPath.toString();
    if (!tmpUp.equals(rootUrl)) {
      // The Pictures and Sounds folders are a floor unless allowParentNav is set by Back, so
      // selection handling never climbs above them.
      if (((tmpUp.equals("file:///0:/Pictures/")) || (tmpUp.equals("file:///0:/Sounds/"))) &&
        (!allowParentNav)) {
        return;
      }
      currentPath.reverse();
      currentPath.deleteCharAt(0);
      int tmpLength = currentPath.toString().indexOf('/');
      currentPath.delete(0, tmpLength);
      currentPath.reverse();
    }
  }


  /**
   * Filters directories and the file types of the current folder
   * @param fileName
   * @return true if the entry is listed
   */
  private boolean isShownEntry(String fileName)
  {
    // Directories are always listed. The sounds browser adds .amr, .mid and .wav files, every
    // other folder .png and .jpg files. The test is case-sensitive, so "A.JPG" is hidden.
    if (currentFolder.equals("Sounds")) {
      if ((!fileName.endsWith("/")) && (!fileName.endsWith(".amr")) && (!fileName.endsWith(".mid")) && (!fileName.endsWith(".wav"))) {
        return false;
      }
      return true;
    }
    if ((!fileName.endsWith("/")) && (!fileName.endsWith(".png")) && (!fileName.endsWith(".jpg"))) {
      return false;
    }
    return true;
  }


  /**
   * icon for a directory entry by its extension
   * @param file
   * @return the icon or null
   */
  private Image iconFor(String file)
  {
    try {
      // Directories get the icon loaded by openDirectory. Files get an icon by the text after the
      // first dot, so "ride.png" gives "png". Unknown types, and any failure to load the icon,
      // return null.
      if (file.endsWith("/")) {
        return confirmDelete;
      }
      String ext = file.substring(file.indexOf('.') + 1, file.length());
      if (ext.equals("png")) {
        return Image.createImage("/pngIcon.png");
      }
      if (ext.equals("jpg")) {
        return Image.createImage("/jpgIcon.png");
      }
      if (ext.equals("amr")) {
        return Image.createImage("/amrIcon.png");
      }
      if (ext.equals("mid")) {
        return Image.createImage("/midIcon.png");
      }
      if (ext.equals("wav")) {
        return Image.createImage("/wavIcon.png");
      }
    }
    catch (Exception e) {}
    return null;
  }



  /**
   * changes the directory connection; returns "file" if the entry could not be opened as a directory
   */
  private String changeDirectory(String fsd) {
    // For "..", navigateUp has already trimmed currentPath, so the connection is reopened on it;
    // this branch returns "dir" even if reopening fails.
    if (fsd.equals("..")) {
      try {
        String newpath = currentPath.toString();
        dirConnection.close();
        dirConnection = ((FileConnection)Connector.open(newpath));
      } catch (IllegalArgumentException iae) {
      } catch (IOException ioe) {
      }
    } else {
      try {
        // setFileConnection is the Siemens way of moving the connection to a subfolder; if it
        // fails, the entry is taken for a file.
        dirConnection.setFileConnection(fsd);
      } catch (Exception e) {
        return "file";
      }
    }
    return "dir";
  }


  /**
   * Plays the voice memo and shows its size
   * @param listData sound path
   */
  private void playSound(String listData) {
    try {
      screens.mainForm.deleteAll();
      screens.removeAllCommands(screens.mainForm);
      ((Form)screens.mainForm).setItemStateListener(null);
      // Playback starts at once from drive 0; Stop (endCommand) and Play swap the commands later.
      screens.audioPlayer = Manager.createPlayer("file:///0:" + listData);
      screens.audioPlayer.realize();
      screens.audioPlayer.start();
      // A second connection is opened only to read the file size for display.
      FileConnection fs = (FileConnection)Connector.open("file:///0:" + listData, Connector.READ_WRITE);
      // For example, 51200 bytes is shown as 51.2.
      fileSizeKb = fs.fileSize() / 1000F;
      screens.sizeItem.setText(String.valueOf(fileSizeKb));
      ((Form)screens.mainForm).append(screens.spacerTop);
      ((Form)screens.mainForm).append(screens.spacerBottom);
      ((Form)screens.mainForm).append(screens.spacerLeft);
      ((Form)screens.mainForm).append(screens.sizeItem);
    } catch (Exception e) {
      ((Form)screens.mainForm).append("\n\n" + LangStrings.getString(75));
    }
    // Playback screen, code 40: End stops, OK or Cancel go back to the form, and Record discards
    // the current recording and opens the recorder.
    screens.mainForm.addCommand(screens.endCommand);
    screens.mainForm.addCommand(screens.okCommand);
    screens.mainForm.addCommand(screens.recordCommand);
    screens.mainForm.addCommand(screens.cancelCommand);
    screens.mainForm.setCommandListener(this);
    DisplayController.rideIndex = 40;
    screens.mainForm.setTitle(LangStrings.getString(93));
    BikeOMeter.currentScreen = screens.mainForm;
    screens.display.setCurrent(screens.mainForm);
  }


  /**
   * Prepares the sound recorder (the capture player and its RecordControl)
   */
  public void prepareRecorder() {
    try {
      try {
        // A player from an earlier recording is closed unless its state is already 0 (closed). A
        // null player throws here, which the inner catch ignores.
        if (screens.videoPlayer.getState() != 0) {
          screens.videoPlayer.close();
        }
      } catch (Exception e) {}
      // Opens audio capture and takes its RecordControl. Every failure is swallowed, so
      // screens.recorder may stay null and the Record command then does nothing.
      screens.videoPlayer = Manager.createPlayer("capture://audio");
      screens.videoPlayer.realize();
      screens.recorder = (RecordControl)screens.videoPlayer.getControl("RecordControl");
      audioBuffer = new ByteArrayOutputStream();
      // Recording goes into memory; saveRecording writes it to a file once recording ends.
      screens.recorder.setRecordStream(audioBuffer);
    } catch (Exception e) {}
  }


  /**
   * Shows the sound recorder
   */
  public void showRecorder() {
    // The recorder screen has only Record and Cancel. Record swaps itself for End when recording
    // starts.
    screens.mainForm.deleteAll();
    screens.removeAllCommands(screens.mainForm);
    screens.mainForm.addCommand(screens.recordCommand);
    screens.mainForm.addCommand(screens.cancelCommand);
    screens.mainForm.setCommandListener(this);
    // Code 88: Record starts capture, End commits and saves, Cancel moves the main screen to state
    // 412.
    DisplayController.rideIndex = 88;
    screens.mainForm.setTitle(LangStrings.getString(93));
    BikeOMeter.currentScreen = screens.mainForm;
    screens.display.setCurrent(screens.mainForm);
  }


  /**
   * Saves the recorded audio to a new file in the ride's (or tour's) folder and shows it
   */
  public void saveRecording() {
    String filePath = null;
    try {
      // The new file gets an ".amr" suffix. The file is created only if it does not already
      // exist.
      FileUtils.createDirectory(screens.ridePathBuffer.toString(), true);
      // The file name is the time-based waypoint name with ".amr" added, for example
      // "WPT09_05_07.amr". A second save within the same second reuses that file.
      filePath = buildWaypointName() + ".amr";
      cachedFile = (FileConnection)Connector.open("file:///0:" + screens.ridePathBuffer.toString() + filePath, Connector.READ_WRITE);
      if (!cachedFile.exists()) {
        cachedFile.create();
      }
      OutputStream out = cachedFile.openOutputStream();
      // The whole buffer is written at once; its size is read before reset so the preview can show
      // it without reopening the file.
      out.write(audioBuffer.toByteArray());
      fileSizeKb = audioBuffer.size() / 1000F;
      audioBuffer.reset();
      out.close();
      cachedFile.close();
    } catch (Exception e) {}
    // Marks the preview as coming from the recorder, so its Cancel returns to recording.
    soundSource = 1;
    previewSound(screens.ridePathBuffer.toString() + filePath);
  }


  /**
   * file browser for the voice memos, from the ride's (or tour's) folder
   */
  private void browseSounds() {
    try {
      screens.removeAllCommands(screens.rideList);
      screens.rideList.setXListStateListener(null);
      currentFolder = "Sounds";
      // The sound browser starts at the ride's folder on drive 0, which is also where
      // saveRecording puts new memos.
      rootUrl = "file:///0:" + screens.ridePathBuffer.toString();
      openDirectory("file:///0:" + screens.ridePathBuffer.toString());
      BikeOMeter.currentScreen = fileList;
      screens.display.setCurrent(fileList);
    } catch (Exception e) {}
  }


  /**
   * Shows a recorded or chosen sound file
   * @param listData sound path
   */
  private void previewSound(String listData) {
    try {
      screens.mainForm.deleteAll();
      screens.removeAllCommands(screens.mainForm);
      ((Form)screens.mainForm).setItemStateListener(null);
      // Remembered so OK can copy the path into the form buffer.
      selectedSound = listData;
      // The file is opened to read its size only when fileSizeKb holds -1; otherwise the size left
      // by saveRecording or an earlier preview is shown.
      if (fileSizeKb == -1F) {
        FileConnection fs = (FileConnection)Connector.open("file:///0:" + listData, Connector.READ_WRITE);
        fileSizeKb = fs.fileSize() / 1000F;
      }
      screens.sizeItem.setText(String.valueOf(fileSizeKb));
      // The player is realised but not started; Play starts it.
      screens.audioPlayer = Manager.createPlayer("file:///0:" + listData);
      screens.audioPlayer.realize();
      ((Form)screens.mainForm).append(screens.spacerTop);
      ((Form)screens.mainForm).append(screens.spacerBottom);
      ((Form)screens.mainForm).append(screens.spacerLeft);
      ((Form)screens.mainForm).append(screens.sizeItem);
    } catch (Exception e) {}
    screens.mainForm.addCommand(screens.playCommand);
    screens.mainForm.addCommand(screens.okCommand);
    screens.mainForm.addCommand(screens.selectCommand);
    screens.mainForm.addCommand(screens.recordCommand);
    screens.mainForm.addCommand(screens.cancelCommand);
    screens.mainForm.setCommandListener(this);
    // Code 90: Play and End control playback, OK accepts the file, Select opens the sound browser,
    // Record records again, and Cancel goes back.
    DisplayController.rideIndex = 90;
    screens.mainForm.setTitle(LangStrings.getString(93));
    BikeOMeter.currentScreen = screens.mainForm;
    screens.display.setCurrent(screens.mainForm);
  }


  /**
   * Closes the media players and returns to the previous screen
   * @return
   */
  public boolean closeMediaAndReturn()
  {
    // Closes both media players, drops their references and rebuilds the screen that lastKey
    // names. The result is false only for the debug branch, which hands control to the main
    // screen.
    boolean isDeleted = true;
    try {
      if (screens.audioPlayer != null) {
        screens.audioPlayer.close();
      }
      if (screens.videoPlayer != null) {
        screens.videoPlayer.close();
      }
    } catch (Exception e) {}
    // The references are cleared even if closing failed, so the next screen creates fresh players.
    screens.recorder = null;
    screens.videoControl = null;
    screens.audioPlayer = null;
    screens.videoPlayer = null;
    System.gc();
    // 56 rebuilds the edit form, 55 the new form, 21 or 22 the tour form. 99 or 100 go to the main
    // screen in debug mode, otherwise to the report view.
    if (DisplayController.lastKey == 56) {
      showViewForm();
    } else if (DisplayController.lastKey == 55) {
      showEditForm();
    } else if ((DisplayController.lastKey == 21) || (DisplayController.lastKey == 22)) {
      screens.getMainMenu().showTourForm();
    } else if ((DisplayController.lastKey == 99) || (DisplayController.lastKey == 100)) {
      if (DisplayController.debug) {
        BikeOMeter.mainScreen.transitionState((short)412,(short)3);
        BikeOMeter.currentScreen = BikeOMeter.mainScreen;
        screens.display.setCurrent(BikeOMeter.mainScreen);
        isDeleted = false;
      } else {
        screens.getReportView().show();
      }
    }
    System.gc();
    return isDeleted;
  }


  /**
   * Returns to the previous form with the chosen picture path
   */
  public void returnWithPicture() {
    try {
      if (screens.audioPlayer != null) {
        screens.audioPlayer.close();
      }
      screens.videoControl = null;
      screens.audioPlayer = null;
    } catch (Exception e) {}
    System.gc();
    // The path from DisplayController.status goes to the buffer that the target form reads
    // pictures from; the form is then rebuilt and averageItem focused.
    if (DisplayController.lastKey == 56) {
      screens.rideBuffer.delete(0, screens.rideBuffer.length());
      screens.rideBuffer.append(DisplayController.status);
      // Only the edit form is marked modified here; the new form is saved with its buffers anyway.
      modified = true;
      showViewForm();
      // The picture path goes to rideBuffer for the edit form, to pathBuffer for a new waypoint,
      // and to scratchBuffer for the tour form.
      screens.display.setCurrentItem(screens.averageItem);
    } else if (DisplayController.lastKey == 55) {
      screens.pathBuffer.delete(0, screens.pathBuffer.length());
      screens.pathBuffer.append(DisplayController.status);
      showEditForm();
      screens.display.setCurrentItem(screens.averageItem);
    } else if (DisplayController.lastKey == 21) {
      screens.scratchBuffer.delete(0, screens.scratchBuffer.length());
      screens.scratchBuffer.append(DisplayController.status);
      // The tour form needs its picture text and dirty flag set here before it is shown.
      screens.averageItem.setText(LangStrings.getString(86));
      screens.dirty = true;
      screens.getMainMenu().showTourForm();
      screens.display.setCurrentItem(screens.averageItem);
    }
  }


  /**
   * leaves the new-waypoint form, asking first if there are changes
   * @return
   */
  public boolean closeNewForm() {
    boolean cR = true;
    // With changes, a yes/no under code 55 asks first: Yes runs validateForm, No discards through
    // state 417, None returns to the form.
    if (modified) {
      screens.showYesNo(LangStrings.getString(90), null, (short) 55, this, true);
    } else {
      removeItemCommands();
      // Without changes: list 70 returns to the report view, list 71 to the main screen (result
      // false), any other list to the waypoint list from its top.
      if (screens.listIndex == 70) {
        screens.getReportView().show();
      } else if (screens.listIndex == 71) {
        cR = false;
        BikeOMeter.mainScreen.transitionState((short)415,(short)9);
        BikeOMeter.currentScreen = BikeOMeter.mainScreen;
        screens.display.setCurrent(BikeOMeter.mainScreen);
      } else {
        DisplayController.running = false;
        screens.getMainMenu().showWaypointList(0, DisplayController.running);
      }
    }
    return cR;
  }


  /**
   * leaves the edit form, asking first if there are changes
   * @return
   */
  public boolean closeEditForm() {
    boolean cR = true;
    // An untrimmed name that differs from the stored one counts as a change even if no item event
    // reported it.
    if (!screens.textBuffer.toString().equals(screens.waypointNameField.getString())) {
      modified = true;
    }
    if (modified) {
      screens.showYesNo(LangStrings.getString(90), null, (short) 56, this, true);
    } else {
      removeItemCommands();
      // A waypoint found by range search returns to the main screen (result false); others return
      // to the waypoint list at DisplayController.lapIndex.
      if (screens.groupIndex == 73) {
        cR = false;
        BikeOMeter.mainScreen.transitionState((short)416,(short)9);
        BikeOMeter.currentScreen = BikeOMeter.mainScreen;
        screens.display.setCurrent(BikeOMeter.mainScreen);
      } else {
        DisplayController.running = false;
        screens.getMainMenu().showWaypointList(DisplayController.lapIndex, DisplayController.running);
      }
    }
    return cR;
  }


  /**
   * leaves the new-waypoint form without saving
   * @return
   */
  public boolean discardNewForm()
  {
    // Same targets as closeNewForm without asking. The result is false only when control goes to
    // the main screen.
    boolean cR = true;
    removeItemCommands();
    if (screens.listIndex == 70) {
      screens.getReportView().show();
    } else if (screens.listIndex == 71) {
      BikeOMeter.mainScreen.transitionState((short)417,(short)9);
      BikeOMeter.currentScreen = BikeOMeter.mainScreen;
      screens.display.setCurrent(BikeOMeter.mainScreen);
      cR = false;
    } else {
      DisplayController.running = false;
      screens.getMainMenu().showWaypointList(0, DisplayController.running);
    }
    return cR;
  }


  /**
   * leaves the edit form without saving
   * @return
   */
  public boolean discardEditForm()
  {
    // Same targets as closeEditForm without asking, and false only for a waypoint found by range
    // search.
    boolean cR = true;
    removeItemCommands();
    if (screens.groupIndex == 73) {
      BikeOMeter.mainScreen.transitionState((short)418,(short)9);
      BikeOMeter.currentScreen = BikeOMeter.mainScreen;
      screens.display.setCurrent(BikeOMeter.mainScreen);
      cR = false;
    } else {
      DisplayController.running = false;
      screens.getMainMenu().showWaypointList(DisplayController.lapIndex, DisplayController.running);
    }
    return cR;
  }


  /**
   * Looks up the waypoints in the distance range; a single hit is loaded directly
   * @return
   */
  public byte findWaypoints()
  {
    // Returns DisplayController.state on success and DisplayController.pendingAction when nothing
    // matches or copying fails; the caller tells the outcomes apart by these codes.
    byte cR = DisplayController.state;
    // Local bounds that hide the fields of the same name, so this search leaves the form's
    // rangeMin and rangeMax alone.
    float rangeMin = 0.0F;
    float rangeMax = 0.0F;
    try {
      rangeMin = Float.parseFloat(startText);
      rangeMax = Float.parseFloat(distanceText);
      DisplayController.savedRides.removeAllElements();
      DisplayController.pendingRides.removeAllElements();
      // Clears both result vectors, then lets collectInRange fill them: names into pendingRides
      // and int arrays whose first element is a record index into savedRides. The hit count is
      // kept in lastStart, which showFoundWaypoints reads later.
      DisplayController.lastStart = screens.rideStore.collectInRange(database, rangeMin, rangeMax, DisplayController.savedRides, DisplayController.pendingRides);
    } catch (Exception e) {
      DisplayController.lastStart = 0;
    }
    // A single hit is loaded at once and its name, note, picture and memo are copied into the form
    // buffers, so showFoundWaypoints can show it without a list.
    if (DisplayController.lastStart == 1) {
      try {
        screens.labels = new String[DisplayController.lastStart];
        screens.counts = new int[DisplayController.lastStart];
        screens.labels[0] = ((String)DisplayController.pendingRides.elementAt(0));
        screens.counts[0] = ((int[])DisplayController.savedRides.elementAt(0))[0];
        // Buffers are reset before loading because rideStore text fields are filled by appending.
        screens.rideStore.resetBuffers();
        screens.rowIndex = 0;
        screens.rideStore.loadRecord(database, screens.counts[screens.rowIndex]);
        screens.itemIndex = screens.counts[screens.rowIndex];
        screens.textBuffer.delete(0, screens.textBuffer.length());
        screens.titleBuffer.delete(0, screens.titleBuffer.length());
        screens.rideBuffer.delete(0, screens.rideBuffer.length());
        screens.pathBuffer.delete(0, screens.pathBuffer.length());
        screens.textBuffer.append(((StringBuffer)screens.rideStore.fields[0]).toString());
        screens.titleBuffer.append(((StringBuffer)screens.rideStore.fields[9]).toString());
        screens.rideBuffer.append(((StringBuffer)screens.rideStore.fields[10]).toString());
        screens.pathBuffer.append(((StringBuffer)screens.rideStore.fields[11]).toString());
        // Code 73 marks a waypoint from the range search: the distance is read-only, and saving
        // and leaving go back to the main screen.
        screens.groupIndex = 73;
        cR = DisplayController.state;
      } catch (Exception e) {
        cR = DisplayController.pendingAction;
      }
    } else if (DisplayController.lastStart > 1) {
      try {
        screens.labels = new String[DisplayController.lastStart];
        screens.counts = new int[DisplayController.lastStart];
        for (int b = 0; b < DisplayController.lastStart; b++) {
          screens.labels[b] = ((String)DisplayController.pendingRides.elementAt(b));
          screens.counts[b] = ((int[])DisplayController.savedRides.elementAt(b))[0];
        }
        // Several hits fill labels and counts for showChoiceList, and unit 1 makes a selection
        // open the chosen waypoint.
        DisplayController.unit = 1;
        cR = DisplayController.state;
      } catch (Exception e) {
        cR = DisplayController.pendingAction;
      }
    } else {
      cR = DisplayController.pendingAction;
    }
    return cR;
  }


  /**
   *  Looks up the waypoints in the distance range for deleting
   * @return
   */
  public byte findWaypointsForDelete()
  {
    byte cR = DisplayController.state;
    float rangeMin = 0.0F;
    float rangeMax = 0.0F;
    try {
      rangeMin = Float.parseFloat(startText);
      rangeMax = Float.parseFloat(distanceText);
      DisplayController.savedRides.removeAllElements();
      DisplayController.pendingRides.removeAllElements();
      DisplayController.lastStart = screens.rideStore.collectInRange(database, rangeMin, rangeMax, DisplayController.savedRides, DisplayController.pendingRides);
    } catch (Exception e) {
      DisplayController.lastStart = 0;
    }
    // Unlike findWaypoints, one hit is listed too; unit 2 makes a selection ask about deleting.
    if (DisplayController.lastStart > 0) {
      try {
        screens.labels = new String[DisplayController.lastStart];
        screens.counts = new int[DisplayController.lastStart];
        for (int b = 0; b < DisplayController.lastStart; b++) {
          screens.labels[b] = ((String)DisplayController.pendingRides.elementAt(b));
          screens.counts[b] = ((int[])DisplayController.savedRides.elementAt(b))[0];
        }
        DisplayController.unit = 2;
        cR = DisplayController.state;
      } catch (Exception e) {
        cR = DisplayController.pendingAction;
      }
    } else {
      cR = DisplayController.pendingAction;
    }
    return cR;
  }


  /**
   * Shows the found waypoint, or the list if there are several
   */
  public void showFoundWaypoints() {
    // Depends on lastStart from the last findWaypoints call; one hit was already loaded there, so
    // only the form is built.
    if (DisplayController.lastStart == 1) {
      loadFormValues();
      showViewForm();
    } else {
      DisplayController.unit = 1;
      showChoiceList();
    }
  }


  /**
   * Shows the found waypoints for deleting
   */
  public void showWaypointsForDelete() {
    DisplayController.unit = 2;
    showChoiceList();
  }


  /**
   * Shows message 223 under code 80; Accept or Close on it return to the main screen.
   */
  public void showDeleteConfirm() {
    screens.showMessage("", LangStrings.getString(223), (short) 80, this);
  }


  /**
   * Screen commands
   * @param c
   * @param d
   */
  public void commandAction(Command c, Displayable d) {
    // Cancel on the menu returns to the main screen at state 9.
    if ((c == screens.cancelCommand) && (DisplayController.rideIndex == 80)) {
      System.gc();
      BikeOMeter.mainScreen.transitionState((short)-1,(short)9);
      BikeOMeter.currentScreen = BikeOMeter.mainScreen;
      screens.display.setCurrent(BikeOMeter.mainScreen);
    }
    else if ((c == List.SELECT_COMMAND) && (DisplayController.rideIndex == 80)) {
      // The cases follow the order of the labels array shown by showMenu.
      switch (((List)screens.rideList).getSelectedIndex()) {
      case 0:
        BikeOMeter.trackScreen.getSettingsView().showRideDetails();
        BikeOMeter.trackScreen.getSettingsView().showDetailsForm();
        break;
      case 1:
        CockpitCanvas.returnScreen = screens.rideList;
        // Case 1 reads the record named after the current trip id plus "_marker" and shows it on
        // the main screen, returning to this list afterwards.
        String temp = new StringBuffer().append(BikeOMeter.sensorStore.tripId).append("_marker").toString();
        BikeOMeter.recordStore.readCursor(BikeOMeter.rideStorage, temp);
        CockpitCanvas.lastMessage = temp;
        BikeOMeter.mainScreen.transitionState((short)-1,(short)18);
        BikeOMeter.currentScreen = BikeOMeter.mainScreen;
        screens.display.setCurrent(BikeOMeter.mainScreen);
        break;
      case 2:
        // Case 2 starts a new waypoint on list 71, clearing the fields and setting the note,
        // picture and memo buffers to "null" so the form shows placeholders.
        screens.waypointNameField.setString("");
        screens.titleBuffer.delete(0, screens.titleBuffer.length());
        screens.titleBuffer.append("null");
        screens.ageField.setString("");
        screens.pathBuffer.delete(0, screens.pathBuffer.length());
        screens.pathBuffer.append("null");
        screens.outputBuffer.delete(0, screens.outputBuffer.length());
        screens.outputBuffer.append("null");
        screens.listIndex = 71;
        initEditFields();
        showEditForm();
        break;
      case 3:
        BikeOMeter.mainScreen.transitionState((short)-1,(short)32);
        break;
      case 4:
        BikeOMeter.mainScreen.transitionState((short)-1,(short)34);
      }

      } else if (((c != screens.cancelAlertCommand) && (c != screens.dismissCommand)) || (DisplayController.alertAction != 80)) {
        // Reached for every command except Cancel-alert or Dismiss while alertAction is 80; that
        // pair falls to the final else.
        if ((c == List.SELECT_COMMAND) && (DisplayController.rideIndex == 81)) {
          screens.rowIndex = (byte)((List)screens.rideList).getSelectedIndex();
          // Unit 1 opens the chosen waypoint with the same loading steps as findWaypoints for a
          // single hit. Unit 2 asks whether to delete it.
          if (DisplayController.unit == 1) {
            screens.rideStore.resetBuffers();
            screens.rideStore.loadRecord(database, screens.counts[screens.rowIndex]);
            screens.itemIndex = screens.counts[screens.rowIndex];
            screens.textBuffer.delete(0, screens.textBuffer.length());
            screens.titleBuffer.delete(0, screens.titleBuffer.length());
            screens.rideBuffer.delete(0, screens.rideBuffer.length());
            screens.pathBuffer.delete(0, screens.pathBuffer.length());
            screens.textBuffer.append(((StringBuffer)screens.rideStore.fields[0]).toString());
            screens.titleBuffer.append(((StringBuffer)screens.rideStore.fields[9]).toString());
            screens.rideBuffer.append(((StringBuffer)screens.rideStore.fields[10]).toString());
            screens.pathBuffer.append(((StringBuffer)screens.rideStore.fields[11]).toString());
            screens.groupIndex = 73;
            loadFormValues();
            showViewForm();
          } else if (DisplayController.unit == 2) {
            // Yes, No and None on this question come back under alertAction 81.
            screens.showYesNo(LangStrings.getString(212), null, (short) 81, this, true);
          }
        }
        else if (((c == screens.acceptCommand) || (c == screens.closeCommand)) && (DisplayController.alertAction == 80)) {
          System.gc();
          BikeOMeter.mainScreen.transitionState((short)-1,(short)9);
          BikeOMeter.currentScreen = BikeOMeter.mainScreen;
          screens.display.setCurrent(BikeOMeter.mainScreen);
        } else if ((c == screens.yesCommand) && (DisplayController.alertAction == 81)) {
          screens.questionAlert.setCommandListener(null);
          // An entry whose record index is 2 is not deleted; message 211 is shown instead.
          if (screens.counts[screens.rowIndex] == 2) {
            screens.showMessage("", LangStrings.getString(211), (short) 80, this);
          } else {
            try {
              // The deleted span ends at the chosen record's index and starts at
              // DisplayController.rideId for the first row, or at the previous row's index
              // otherwise. For example, counts {5, 9} and row 1 give 5 to 9.
              int startIndex = 0;
              if (screens.rowIndex == 0) {
                startIndex = DisplayController.rideId;
              } else {
                startIndex = screens.counts[(screens.rowIndex - 1)];
              }
              screens.rideStore.deleteRecord(database, startIndex, screens.counts[screens.rowIndex]);
              System.gc();
            } catch (Exception localException2) {}
            BikeOMeter.mainScreen.transitionState((short)-1,(short)9);
            BikeOMeter.currentScreen = BikeOMeter.mainScreen;
            screens.display.setCurrent(BikeOMeter.mainScreen);
          }
        } else if ((c == screens.noCommand) && (DisplayController.alertAction == 81)) {
          System.gc();
          BikeOMeter.mainScreen.transitionState((short)-1,(short)9);
          BikeOMeter.currentScreen = BikeOMeter.mainScreen;
          screens.display.setCurrent(BikeOMeter.mainScreen);
        } else if ((c == screens.noneCommand) && (DisplayController.alertAction == 81)) {
          // None dismisses the question and returns to the hit list.
          BikeOMeter.currentScreen = screens.rideList;
          screens.display.setCurrent(screens.rideList);
        } else if ((c == screens.cancelCommand) && (DisplayController.rideIndex == 81)) {
          showMenu();
        }
        else if ((c == screens.selectCommand) && (DisplayController.rideIndex == 82)) {
          showPictureBrowser();
        }
        else if ((c == List.SELECT_COMMAND) && (DisplayController.rideIndex == 84)) {
          // Code 84 shows the picture chosen from rideList, located in the pictures folder.
          showPicture(new StringBuffer().append(BikeOMeter.picturesFolder.toString()).append(((List)screens.rideList).getString(((List)screens.rideList).getSelectedIndex())).toString());
        }
        else if ((c == screens.selectCommand) && (DisplayController.rideIndex == 85)) {
          showPictureBrowser();
        }
        else if ((c == screens.cancelCommand) && (DisplayController.rideIndex == 85)) {
          showPictureBrowser();
        }
        else if (((c == screens.cancelCommand) && (DisplayController.rideIndex == 88)) || ((c == screens.cancelCommand) && (DisplayController.rideIndex == 82))) {
          // Cancel on the recorder (88) or under code 82 is handled by the main screen as state
          // 412.
          BikeOMeter.mainScreen.transitionState((short)-1,(short)412);
        }
        else if ((c == screens.rescanCommand) && (DisplayController.rideIndex == 85)) {
          BikeOMeter.mainScreen.transitionState((short)-1,(short)413);
        }
        else if (((c == screens.okCommand) && (DisplayController.rideIndex == 46)) || ((c == screens.yesCommand) && (DisplayController.alertAction == 46))) {
          // Code 46: an empty or blank name is stored as "null", and the name item is updated
          // before returning to the edit form.
          screens.textBuffer.delete(0, screens.textBuffer.length());
          if (screens.noteBox.getString().trim().length() > 0) {
            screens.textBuffer.append(screens.noteBox.getString());
          } else {
            screens.textBuffer.append("null");
          }
          modified = true;
          screens.titleItem.setText(screens.textBuffer.toString());
          DisplayController.rideIndex = 56;
          BikeOMeter.currentScreen = screens.mainForm;
          screens.display.setCurrent(screens.mainForm);
          screens.display.setCurrentItem(screens.titleItem);
        }
        else if ((c == screens.cancelCommand) && (DisplayController.rideIndex == 46)) {
          // Cancel returns directly when the text is unchanged; otherwise it asks under code 46,
          // where Yes keeps the text, No drops it and None reopens the text box.
          if (screens.textBuffer.toString().trim().equals(screens.noteBox.getString().trim())) {
            DisplayController.rideIndex = 56;
            BikeOMeter.currentScreen = screens.mainForm;
            screens.display.setCurrent(screens.mainForm);
          } else {
            screens.showYesNo(LangStrings.getString(90), null, (short) 46, this, true);
          }
        } else if ((c == screens.noCommand) && (DisplayController.alertAction == 46)) {
          DisplayController.rideIndex = 56;
          BikeOMeter.currentScreen = screens.mainForm;
          screens.display.setCurrent(screens.mainForm);
        } else if ((c == screens.noneCommand) && (DisplayController.alertAction == 46)) {
          BikeOMeter.currentScreen = screens.noteBox;
          screens.display.setCurrent(screens.noteBox);
        }
        else if (((c == screens.okCommand) && (DisplayController.rideIndex == 48)) || ((c == screens.yesCommand) && (DisplayController.alertAction == 48))) {
          // Code 48: the note for the edit form is kept in titleBuffer; blank text becomes "null"
          // and the item shows the placeholder.
          screens.titleBuffer.delete(0, screens.titleBuffer.length());
          if (screens.noteBox.getString().trim().length() > 0) {
            screens.titleBuffer.append(screens.noteBox.getString());
          } else {
            screens.titleBuffer.append("null");
          }
          screens.setShortText(screens.speedItem, screens.titleBuffer.toString(), new StringBuffer().append("<").append(LangStrings.getString(205)).append(">").toString());
          modified = true;
          DisplayController.rideIndex = 56;
          BikeOMeter.currentScreen = screens.mainForm;
          screens.display.setCurrent(screens.mainForm);
          screens.display.setCurrentItem(screens.speedItem);
        }
        else if ((c == screens.cancelCommand) && (DisplayController.rideIndex == 48)) {
          // A stored "null" and an empty text box count as equal, so cancelling an untouched empty
          // note asks nothing.
          if ((screens.titleBuffer.toString().trim().equals(screens.noteBox.getString().trim())) || ((screens.titleBuffer.toString().trim().equals("null")) && (screens.noteBox.getString().trim().length() == 0))) {
            DisplayController.rideIndex = 56;
            BikeOMeter.currentScreen = screens.mainForm;
            screens.display.setCurrent(screens.mainForm);
          } else {
            screens.showYesNo(LangStrings.getString(90), null, (short) 48, this, true);
          }
        }
        else if ((c == screens.noneCommand) && (DisplayController.alertAction == 48)) {
          BikeOMeter.currentScreen = screens.noteBox;
          screens.display.setCurrent(screens.noteBox);
        } else if ((c == screens.noCommand) && (DisplayController.alertAction == 48)) {
          DisplayController.rideIndex = 56;
          BikeOMeter.currentScreen = screens.mainForm;
          screens.display.setCurrent(screens.mainForm);
        }
        else if (((c == screens.okCommand) && (DisplayController.rideIndex == 47)) || ((c == screens.yesCommand) && (DisplayController.alertAction == 47))) {
          // Code 47 is the same note handling as 48, but returns to the new-waypoint form.
          screens.titleBuffer.delete(0, screens.titleBuffer.length());
          if (screens.noteBox.getString().trim().length() > 0) {
            screens.titleBuffer.append(screens.noteBox.getString());
          } else {
            screens.titleBuffer.append("null");
          }
          screens.setShortText(screens.speedItem, screens.titleBuffer.toString(), new StringBuffer().append("<").append(LangStrings.getString(205)).append(">").toString());
          modified = true;
          DisplayController.rideIndex = 55;
          BikeOMeter.currentScreen = screens.mainForm;
          screens.display.setCurrent(screens.mainForm);
          screens.display.setCurrentItem(screens.speedItem);
        }
        else if ((c == screens.cancelCommand) && (DisplayController.rideIndex == 47)) {
          if ((screens.titleBuffer.toString().trim().equals(screens.noteBox.getString().trim())) || ((screens.titleBuffer.toString().trim().equals("null")) && (screens.noteBox.getString().trim().length() == 0))) {
            DisplayController.rideIndex = 55;
            BikeOMeter.currentScreen = screens.mainForm;
            screens.display.setCurrent(screens.mainForm);
          } else {
            screens.showYesNo(LangStrings.getString(90), null, (short) 47, this, true);
          }
        }
        else if ((c == screens.noCommand) && (DisplayController.alertAction == 47)) {
          DisplayController.rideIndex = 55;
          BikeOMeter.currentScreen = screens.mainForm;
          screens.display.setCurrent(screens.mainForm);
        } else if ((c == screens.noneCommand) && (DisplayController.alertAction == 47)) {
          BikeOMeter.currentScreen = screens.noteBox;
          screens.display.setCurrent(screens.noteBox);
        }
        else if ((c == screens.cancelCommand) && (DisplayController.rideIndex == 55)) {
          // Cancel on either form is passed to the main screen as states 415 and 416.
          BikeOMeter.mainScreen.transitionState((short)-1,(short)415);
        } else if ((c == screens.cancelCommand) && (DisplayController.rideIndex == 56)) {
          BikeOMeter.mainScreen.transitionState((short)-1,(short)416);
        } else if ((c == screens.yesCommand) && (DisplayController.alertAction == 55)) {
          validateForm();
        } else if ((c == screens.noCommand) && (DisplayController.alertAction == 55)) {
          BikeOMeter.mainScreen.transitionState((short)-1,(short)417);
        } else if (((c == screens.noneCommand) && (DisplayController.alertAction == 56)) || ((c == screens.noneCommand) && (DisplayController.alertAction == 55))) {
          BikeOMeter.currentScreen = screens.mainForm;
          screens.display.setCurrent(screens.mainForm);
        } else if ((c == screens.yesCommand) && (DisplayController.alertAction == 56)) {
          validateEdit();
        } else if ((c == screens.noCommand) && (DisplayController.alertAction == 56)) {
          BikeOMeter.mainScreen.transitionState((short)-1,(short)418);
        }
        else if (((c == screens.okCommand) || (c == screens.cancelCommand)) && (DisplayController.rideIndex == 31)) {
          if (DisplayController.lastKey == 55) {
            showEditForm();
          } else {
            showViewForm();
          }
          screens.display.setCurrentItem(screens.averageItem);
        } else if (((c == screens.cancelAlertCommand) || (c == screens.dismissCommand)) && ((DisplayController.alertAction == 55) || (DisplayController.alertAction == 82) || (DisplayController.alertAction == 88))) {
          BikeOMeter.currentScreen = screens.mainForm;
          screens.display.setCurrent(screens.mainForm);
        } else if ((c == screens.yesCommand) && (DisplayController.alertAction == 104)) {
          BikeOMeter.mainScreen.transitionState((short)-1,(short)26);
        } else if (((c == screens.noCommand) || (c == screens.noneCommand)) && (DisplayController.alertAction == 104)) {
          BikeOMeter.currentScreen = screens.mainForm;
          screens.display.setCurrent(screens.mainForm);
        } else if ((c == screens.yesCommand) && (DisplayController.alertAction == 105)) {
          BikeOMeter.mainScreen.transitionState((short)-1,(short)76);
        } else if (((c == screens.noCommand) || (c == screens.noneCommand)) && (DisplayController.alertAction == 105)) {
          BikeOMeter.currentScreen = screens.mainForm;
          screens.display.setCurrent(screens.mainForm);
        } else if (((c == screens.acceptCommand) || (c == screens.closeCommand)) && ((DisplayController.alertAction == 55) || (DisplayController.alertAction == 56))) {
          BikeOMeter.currentScreen = screens.mainForm;
          screens.display.setCurrent(screens.mainForm);
        } else if ((((c == screens.acceptCommand) || (c == screens.closeCommand)) && (DisplayController.alertAction == 55))) {
          // Branch covering Accept or Close under alertAction 55, the same condition as the branch
          // just above.
          screens.display.setCurrentItem(screens.focusItem);
        } else if (((c == screens.acceptCommand) || (c == screens.closeCommand)) && ((DisplayController.alertAction == 85) || (DisplayController.rideIndex == 83) || (DisplayController.rideIndex == 82) || (DisplayController.rideIndex == 90) || (DisplayController.rideIndex == 88))) {
          BikeOMeter.currentScreen = screens.mainForm;
          screens.display.setCurrent(screens.mainForm);
        } else if ((((c == screens.acceptCommand) || (c == screens.closeCommand)) && (DisplayController.alertAction == 43))) {
          BikeOMeter.currentScreen = screens.mainForm;
          screens.display.setCurrent(screens.mainForm);
          screens.display.setCurrentItem(screens.focusItem);
        } else if ((c == screens.recordCommand) && (DisplayController.rideIndex == 88)) {
          // Record swaps to End, so one command is shown at a time; start failures are ignored.
          screens.mainForm.removeCommand(screens.recordCommand);
          screens.mainForm.addCommand(screens.endCommand);
          try {
            screens.recorder.startRecord();
            screens.videoPlayer.start();
          } catch (Exception e) {}
        } else if ((c == screens.endCommand) && (DisplayController.rideIndex == 88)) {
          try {
            // Commit finishes writing into audioBuffer, and only then does saveRecording copy it
            // to a file.
            screens.recorder.commit();
            screens.videoPlayer.close();
          } catch (Exception e) {}
          saveRecording();
        } else if ((c == screens.selectCommand) && (DisplayController.rideIndex == 90)) {
          // Remembers the preview, so Back at the browser root returns to it.
          DisplayController.rideCount = 90;
          browseSounds();
        } else if ((c == screens.recordCommand) && ((DisplayController.rideIndex == 90) || (DisplayController.rideIndex == 40))) {
          // Finishes any pending recording, ignoring errors, before a new recorder is prepared.
          try {
            screens.recorder.commit();
            screens.videoPlayer.close();
          } catch (Exception e) {}
          prepareRecorder();
          showRecorder();
        } else if ((c == screens.cancelCommand) && (DisplayController.rideIndex == 90)) {
          try {
            screens.audioPlayer.stop();
            screens.audioPlayer.close();
          } catch (Exception e) {}
          // Cancel on a preview goes back to where the sound came from: the recorder after a
          // recording, otherwise the browser.
          if (soundSource == 1) {
            prepareRecorder();
            showRecorder();
          } else {
            browseSounds();
          }
        } else if ((c == screens.endCommand) && ((DisplayController.rideIndex == 90) || (DisplayController.rideIndex == 40))) {
          try {
            screens.audioPlayer.stop();
          } catch (Exception e) {}
          screens.mainForm.removeCommand(screens.endCommand);
          screens.mainForm.addCommand(screens.playCommand);
        } else if ((c == screens.playCommand) && ((DisplayController.rideIndex == 90) || (DisplayController.rideIndex == 40))) {
          try {
            screens.audioPlayer.start();
          } catch (Exception e) {}
          screens.mainForm.removeCommand(screens.playCommand);
          screens.mainForm.addCommand(screens.endCommand);
        } else if ((c == screens.okCommand) && (DisplayController.rideIndex == 90)) {
          try {
            if (screens.audioPlayer != null) {
              screens.audioPlayer.stop();
              screens.audioPlayer.close();
            }
          } catch (Exception e) {}
          // Player references are dropped before the form is rebuilt; the chosen path is in
          // selectedSound.
          screens.recorder = null;
          screens.audioPlayer = null;
          System.gc();
          // The memo path goes to pathBuffer for the edit form and to outputBuffer for a new
          // waypoint.
          if (DisplayController.lastKey == 56) {
            screens.pathBuffer.delete(0, screens.pathBuffer.length());
            screens.pathBuffer.append(selectedSound);
            modified = true;
            showViewForm();
            screens.display.setCurrentItem(screens.soundItem);
          } else if (DisplayController.lastKey == 55) {
            screens.outputBuffer.delete(0, screens.outputBuffer.length());
            screens.outputBuffer.append(selectedSound);
            showEditForm();
            screens.display.setCurrentItem(screens.soundItem);
          }
        } else if (((c == screens.okCommand) || (c == screens.cancelCommand)) && (DisplayController.rideIndex == 40)) {
          if (DisplayController.lastKey == 55) {
            showEditForm();
          } else {
            showViewForm();
          }
          screens.display.setCurrentItem(screens.soundItem);
        } else if ((d == fileList) && (c == List.SELECT_COMMAND)) {
          // A selection resets the floor that navigateUp keeps at the media folders.
          allowParentNav = false;
          String filsd = fileList.getString(fileList.getSelectedIndex());
          // The folder entry at the root opens that folder on drive 0; any other entry is tried as
          // a subdirectory first.
          if ((currentPath.toString().equals(rootUrl)) && (filsd.equals(currentFolder)))
            openDirectory(new StringBuffer().append("file:///0:/").append(currentFolder).append("/").toString());
          else {
            currentPath.append(filsd).append("/");
            // When moving fails, the entry is a file and the trailing slash just added is trimmed
            // again.
            String result = changeDirectory(new StringBuffer().append(filsd).append("/").toString());
            if (result.equals("dir"))
              listDirectory();
            else if (result.equals("file")) {
              // keep only the path after the drive letter, without the trailing slash
              int startIndex = currentPath.toString().indexOf("0:");
              currentPath.delete(0, startIndex + 2);
              currentPath.delete(currentPath.length() - 1, currentPath.length());
              if (currentFolder.equals("Pictures")) {
                showPicture(currentPath.toString()); } 
              else {
                previewSound(currentPath.toString()); }
            } 
          }
          
        } else if ((d == fileList) && (c == screens.cancelCommand) && (DisplayController.rideIndex == 137)) {
          // Back may climb above the media folders, unlike navigation triggered by an empty
          // folder.
          allowParentNav = true;
          if (!currentPath.toString().equals(rootUrl)) {
            navigateUp();
            // Climbing to the drive root jumps back to rootUrl instead of listing the whole drive.
            if (currentPath.toString().equals("file:///0:/")) {
              currentPath.delete(0, currentPath.length());
              currentPath.append(rootUrl);
              changeDirectory("..");
              listDirectory();
            } else {
              changeDirectory("..");
              listDirectory();
            }
          } else {
            // At the root, Back returns to the screen rideCount names: the tour form (20), the
            // sound preview (90), or the new (55) or edit (56) form.
            if (DisplayController.rideCount == 20) {
              screens.getMainMenu().showTourForm();
            }
            else if (DisplayController.rideCount == 90) {
              DisplayController.rideIndex = 90;
              BikeOMeter.currentScreen = screens.mainForm;
              screens.display.setCurrent(screens.mainForm);
            } else if (DisplayController.rideCount == 55) {
              showEditForm();
            } else if (DisplayController.rideCount == 56) {
              showViewForm();
            } 
          } } else if (((c == screens.acceptCommand) || (c == screens.closeCommand)) && (DisplayController.rideIndex == 137)) {
          // Accept or Close on the empty-folder message lists the directory that navigateUp moved
          // to.
          listDirectory();
          BikeOMeter.currentScreen = fileList;
          screens.display.setCurrent(fileList);
        }
      } else {
        // Cancel-alert or Dismiss on the code-80 message returns to the main screen at state 9.
        BikeOMeter.mainScreen.transitionState((short)-1,(short)9);
        BikeOMeter.currentScreen = BikeOMeter.mainScreen;
        screens.display.setCurrent(BikeOMeter.mainScreen);
      }
    }


  /**
   * checks the new-waypoint form and continues to saving
   */
  private void validateForm()
  {
    // The guard is set before checking; each rejected input clears it and shows a message under
    // code 43 with focusItem pointing at the field to fix.
    if (busy) {
      return;
    }
    busy = true;
    String maxSpeedText = screens.waypointNameField.getString();
    String wgtText = screens.weightField.getString();
    // The name and the distance are required; a blank entry shows message 91.
    if (maxSpeedText.trim().length() <= 0) {
      screens.focusItem = screens.waypointNameField;
      busy = false;
      screens.showMessage("", LangStrings.getString(91), (short) 43, this);
      return;
    }
    if (wgtText.trim().length() <= 0) {
      screens.focusItem = screens.weightField;
      busy = false;
      screens.showMessage("", LangStrings.getString(91), (short) 43, this);
      return;
    }
    // Names that DisplayController.isSafeText rejects get message 115.
    if (!DisplayController.isSafeText(maxSpeedText)) {
      screens.focusItem = screens.waypointNameField;
      busy = false;
      screens.showMessage("", LangStrings.getString(115), (short) 43, this);
      return;
    }
    // List 70 allows 0 up to distanceText rounded to two decimals; list 71 keeps the bounds from
    // initEditFields; other lists allow 0 to 9999.99.
    if (screens.listIndex == 70) {
      rangeMin = 0.0F;
      rangeMax = FileUtils.roundToDecimals(Float.parseFloat(distanceText), 2);
    } else if (screens.listIndex != 71) {
      rangeMin = 0.0F;
      rangeMax = 9999.99F;
    }
    if (!screens.isFloatInRange(wgtText, rangeMin, rangeMax)) {
      screens.focusItem = screens.weightField;
      busy = false;
      screens.showMessage("", LangStrings.getString(115), (short) 43, this);
      return;
    }

    String ageText = screens.ageField.getString();
    // Elevation is optional; when given it must pass isIntInRange with bounds 0 and 10000.
    if (ageText.trim().length() > 0 && !screens.isIntInRange(ageText, 0, 10000)) {
      screens.focusItem = screens.ageField;
      busy = false;
      screens.showMessage("", LangStrings.getString(115), (short) 43, this);
      return;
    }
    // The distance is normalised by formatDecimal and, with units setting 1, turned back into
    // kilometres. For example, 12.5 miles becomes 20.1168, rounded to 20.12.
    float tempValue = Float.parseFloat(screens.formatDecimal(wgtText));
    if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 1) {
      tempValue *= 1.609344F;
    }
    float limitValue = FileUtils.roundToDecimals(tempValue, 2);

    // The largest distance entered is kept in DisplayController.speedLimit.
    if (DisplayController.speedLimit < limitValue) {
      DisplayController.speedLimit = limitValue;
    }
    // The cast keeps the whole part (20 for 20.12); the hundredths part comes from
    // FileUtils.fractionHundredths, the same split used to store distances.
    screens.selectedIndex = (short)limitValue;
    screens.viewState = FileUtils.fractionHundredths(limitValue);
    // Lists 70 and 71 look the distance up in ride storage; other lists search the in-memory
    // speeds for an exact match and take its valueCodes entry, or 0 when none matches.
    if (screens.listIndex == 70) {
      screens.pageNo = screens.rideStore.findByDistance(BikeOMeter.rideStorage, screens.selectedIndex, screens.viewState);
    } else if (screens.listIndex == 71) {
      screens.pageNo = screens.rideStore.findByDistance(BikeOMeter.rideStorage, screens.selectedIndex, screens.viewState);
    } else {
      screens.pageNo = 0;
      int b = 0;
      while (b < DisplayController.speeds.length) {
        if (DisplayController.speeds[b] == limitValue) {
          screens.pageNo = DisplayController.valueCodes[b];
          break;
        }
        b++;
      }

    }
    // On list 70 a result of 2 continues to state 26. Any other positive result asks under code
    // 104, where Yes continues to state 26. A result of 0 continues at once.
    if ((screens.pageNo == 2) && (screens.listIndex == 70)) {
      BikeOMeter.mainScreen.transitionState((short)-1,(short)26);
    } else if (screens.pageNo > 0) {
      screens.showYesNo(LangStrings.getString(222), null, (short) 104, this, true);
      busy = false;
    } else {
      BikeOMeter.mainScreen.transitionState((short)-1,(short)26);
    }
  }


  /**
   * stores a new waypoint
   * @return state code
   */
  public byte saveNewWaypoint() {
    // Runs while holding the sensorStore lock, and reports DisplayController.state on success or
    // pendingAction when any step throws.
    synchronized (BikeOMeter.sensorStore) {
      byte cR = DisplayController.state;
      try {
        // Buffers are reset first because the text fields below are filled by appending.
        screens.rideStore.resetBuffers();
        ((short[])screens.rideStore.fields[1])[0] = screens.selectedIndex;
        ((byte[])screens.rideStore.fields[2])[0] = screens.viewState;
        DisplayController.counter.delete(0, DisplayController.counter.length());
        float ridePerim;
        // The elevation text is parsed as a short, so values beyond the short range throw and the
        // save reports failure.
        if (screens.ageField.getString().trim().length() == 0) {
          ridePerim = 0.0F;
          // The entered elevation is also kept in DisplayController.counter, which initEditFields
          // uses to prefill the next form.
          DisplayController.counter.append("0");
        } else {
          ridePerim = Short.parseShort(screens.ageField.getString().trim());
          DisplayController.counter.append(screens.ageField.getString().trim());
        }
        // Feet become metres and the cast drops the fraction: 1000 feet gives 304.8, stored as
        // 304.
        if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 1) {
          ridePerim = FileUtils.roundToDecimals(ridePerim * 0.3048F, 2);
        }
        ((short[])screens.rideStore.fields[7])[0] = (short)(int)ridePerim;
        ((byte[])screens.rideStore.fields[8])[0] = (byte)screens.typeGroup.getSelectedIndex();
        ((byte[])screens.rideStore.fields[12])[0] = (byte)screens.optionGroup.getSelectedIndex();
        // The chosen option is remembered, and initEditFields preselects it next time.
        DisplayController.tickCount = screens.optionGroup.getSelectedIndex();
        ((byte[])screens.rideStore.fields[13])[0] = (byte)screens.intervalGroup.getSelectedIndex();
        ((StringBuffer)screens.rideStore.fields[0]).append(screens.waypointNameField.getString());
        // A blank note is stored as "null"; the picture path goes to field 10 and the memo path to
        // field 11.
        if (screens.titleBuffer.toString().trim().length() > 0) {
          ((StringBuffer)screens.rideStore.fields[9]).append(screens.titleBuffer.toString());
        } else {
          ((StringBuffer)screens.rideStore.fields[9]).append("null");
        }
        ((StringBuffer)screens.rideStore.fields[11]).append(screens.outputBuffer.toString());
        ((StringBuffer)screens.rideStore.fields[10]).append(screens.pathBuffer.toString());
        // Lists 70 and 71 save into the waypoint database. Other lists insert into the tour record
        // named after the current tour id plus "_tour".
        if ((screens.listIndex == 70) || (screens.listIndex == 71)) {
          // pageNo, set by validateForm, is passed along with the record on both paths.
          screens.rideStore.saveRecord(database, screens.pageNo);
        } else {
          screens.getMainMenu().tourData.insertSorted(BikeOMeter.rideStorage, new StringBuffer().append(screens.currentTitle).append("_tour").toString(), screens.rideStore, screens.pageNo);
        }
      } catch (Exception e) {
        cR = DisplayController.pendingAction;
      }
      System.gc();
      return cR;
    }
  }


  /**
   * Detaches the form's item commands, then confirms the save. List 70 shows message 224 for one
   * second and hands the cockpit the chosen option, WaypointTable.lastRecordId and the distance.
   * List 71 alerts and goes to main-screen state 9. Other lists alert and go to state 24 with
   * DisplayController.running set.
   */
  public void finishNewWaypoint()
  {
    removeItemCommands();
    if (screens.listIndex == 70) {
      screens.infoAlert.setString(LangStrings.getString(224));
      screens.infoAlert.setImage(null);
      screens.infoAlert.setTimeout(1000);
      CockpitCanvas.showingSplash = false;
      CockpitCanvas.active = false;
      CockpitCanvas.lastMode = (byte)screens.optionGroup.getSelectedIndex();
      // frameCounter comes from WaypointTable and is passed to the cockpit with the saved distance.
      CockpitCanvas.frameCounter = WaypointTable.lastRecordId;
      BikeOMeter.mainScreen.transitionState((short)-1,(short)3);
      BikeOMeter.currentScreen = BikeOMeter.mainScreen;
      // The alert is shown first and the main screen follows when it closes.
      screens.display.setCurrent(screens.infoAlert, BikeOMeter.mainScreen);
      try {
        // An unparsable distanceText leaves CockpitCanvas.savedDistance as it was.
        CockpitCanvas.savedDistance = Float.parseFloat(distanceText);
      } catch (Exception localException1) {}
    } else if (screens.listIndex == 71) {
      screens.showTimedAlert(LangStrings.getString(224), 2000);
      BikeOMeter.mainScreen.transitionState((short)-1,(short)9);
      BikeOMeter.currentScreen = BikeOMeter.mainScreen;
      screens.display.setCurrent(screens.infoAlert, BikeOMeter.mainScreen);
    } else {
      screens.showTimedAlert(LangStrings.getString(224), 2000);
      DisplayController.running = true;
      BikeOMeter.mainScreen.transitionState((short)-1,(short)24);
    }
  }


  /**
   * checks the edit form and continues to saving
   */
  public void validateEdit() {
    float newValue = 0.0F;
    boolean setDefaultValue = false;
    boolean validate = false;
    // The name is always required. The distance is required only when confirmLeaveMain says it is
    // editable; rejected input shows a message under code 43.
    if (screens.waypointNameField.getString().trim().length() <= 0) {
      screens.focusItem = screens.waypointNameField;
      screens.showMessage("", LangStrings.getString(91), (short) 43, this);
      return;
    }
    if ((confirmLeaveMain) && (screens.weightField.getString().trim().length() <= 0)) {
      screens.focusItem = screens.weightField;
      screens.showMessage("", LangStrings.getString(91), (short) 43, this);
      return;
    }
    if (!DisplayController.isSafeText(screens.waypointNameField.getString())) {
      screens.focusItem = screens.waypointNameField;
      screens.showMessage("", LangStrings.getString(115), (short) 43, this);
      return;
    }
    // Elevation is optional; when given it must pass isIntInRange with bounds 0 and 10000.
    if ((screens.ageField.getString().trim().length() > 0) && (!screens.isIntInRange(screens.ageField.getString(), 0, 10000))) {
      screens.focusItem = screens.ageField;
      screens.showMessage("", LangStrings.getString(115), (short) 43, this);
      return;
    }
    if (confirmLeaveMain) {
      String wgtText = screens.weightField.getString();
      // Unlike the new form, the lower bound 0.01 rejects a distance of zero.
      rangeMin = 0.01F;
      rangeMax = 9999.99F;
      if (!screens.isFloatInRange(wgtText, rangeMin, rangeMax)) {

        screens.focusItem = screens.weightField;
        screens.showMessage("", LangStrings.getString(115), (short) 43, this);
        return;
      }
      // Converted back to kilometres and rounded to two decimals, in the same unit as
      // originalDistance.
      float tempValue = Float.parseFloat(screens.formatDecimal(wgtText));
      if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 1) {
        tempValue *= 1.609344F;
      }
      newValue = FileUtils.roundToDecimals(tempValue, 2);
      // The float comparison is exact, so re-entering the same two-decimal value counts as
      // unchanged.
      if (newValue != originalDistance) {
        distanceChanged = true;
      } else {
        distanceChanged = false;
      }
      if (distanceChanged) {
        if (DisplayController.speedLimit < newValue) {
          DisplayController.speedLimit = newValue;
        }
        screens.selectedIndex = (short)newValue;
        screens.viewState = FileUtils.fractionHundredths(newValue);
        // A changed distance is accepted in place only if it stays between its neighbours in
        // DisplayController.speeds.
        validate = isBetweenNeighbours(newValue);
      } else {
        validate = true;
      }
    }
    // Outside its neighbours the waypoint has to move: pageNo becomes the valueCodes entry of an
    // exactly equal speed, or 0 when none matches.
    if ((confirmLeaveMain) && (!validate)) {
      setDefaultValue = true;
      screens.pageNo = 0;
      for (int b = 0; b < DisplayController.speeds.length; b++) {
        if (DisplayController.speeds[b] == newValue) {
          screens.pageNo = DisplayController.valueCodes[b]; break;
        }
      }
    }

    // A match asks under code 105, where Yes leads to state 76. No match goes to state 76
    // directly. A distance that stays in place is written into rideStore fields 1 and 2 and saved
    // through state 28.
    if ((confirmLeaveMain) && (setDefaultValue) && (screens.pageNo > 0)) {
      screens.showYesNo(LangStrings.getString(222), null, (short) 105, this, true);
    } else if ((confirmLeaveMain) && (setDefaultValue) && (screens.pageNo == 0)) {
      BikeOMeter.mainScreen.transitionState((short)-1,(short)76);
    } else {
      if ((distanceChanged) && (confirmLeaveMain)) {
        ((short[])screens.rideStore.fields[1])[0] = screens.selectedIndex;
        ((byte[])screens.rideStore.fields[2])[0] = screens.viewState;
      }
      BikeOMeter.mainScreen.transitionState((short)-1,(short)28);
    }
  }


  /**
   * stores the edited waypoint in place
   * @return state code
   */
  public byte saveEditedWaypoint()
  {
    // Saves under the sensorStore lock. The choice groups were already written into rideStore by
    // itemStateChanged; the distance was written by validateEdit.
    synchronized (BikeOMeter.sensorStore) {
      byte cR = DisplayController.state;
      try {
        modified = false;
        float tourSpeed;
        if (screens.ageField.getString().trim().length() == 0) {
          tourSpeed = 0.0F;
        } else {
          // Same elevation handling as for a new waypoint: parsed as a short, converted from feet
          // when the units setting is 1, and truncated when stored.
          tourSpeed = Short.parseShort(screens.ageField.getString().trim());
        }
        if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 1) {
          tourSpeed = FileUtils.roundToDecimals(tourSpeed * 0.3048F, 2);
        }
        ((short[])screens.rideStore.fields[7])[0] = (short)(int)tourSpeed;
        ((StringBuffer)screens.rideStore.fields[0]).delete(0, ((StringBuffer)screens.rideStore.fields[0]).length());
        ((StringBuffer)screens.rideStore.fields[9]).delete(0, ((StringBuffer)screens.rideStore.fields[9]).length());
        ((StringBuffer)screens.rideStore.fields[0]).append(screens.waypointNameField.getString().trim());
        ((StringBuffer)screens.rideStore.fields[9]).delete(0, ((StringBuffer)screens.rideStore.fields[9]).length());
        if (screens.titleBuffer.toString().trim().length() > 0) {
          ((StringBuffer)screens.rideStore.fields[9]).append(screens.titleBuffer.toString());
        } else {
          ((StringBuffer)screens.rideStore.fields[9]).append("null");
        }
        ((StringBuffer)screens.rideStore.fields[10]).delete(0, ((StringBuffer)screens.rideStore.fields[10]).length());
        ((StringBuffer)screens.rideStore.fields[10]).append(screens.rideBuffer.toString());
        ((StringBuffer)screens.rideStore.fields[11]).delete(0, ((StringBuffer)screens.rideStore.fields[11]).length());
        ((StringBuffer)screens.rideStore.fields[11]).append(screens.pathBuffer.toString());
        // A waypoint from the range search (73) is stored in the database at itemIndex; any other
        // replaces its entry in the current tour record.
        if (screens.groupIndex == 73) {
          screens.rideStore.storeRecord(database, screens.itemIndex);
        } else {
          screens.getMainMenu().tourData.replaceRecordAt(database, new StringBuffer().append(screens.currentTitle).append("_tour").toString(), screens.rideStore, screens.itemIndex);
        }
      } catch (Exception e) {
        cR = DisplayController.pendingAction;
      }
      System.gc();
      return cR;
    }
  }


  /**
   * stores the edited waypoint at its new position
   * @return state code
   */
  public byte saveMovedWaypoint()
  {
    // Used when the new distance leaves the neighbour range: the record gets the distance from
    // validateEdit and the form's texts, then is moved within the tour record.
    synchronized (BikeOMeter.sensorStore) {
      byte cR = DisplayController.state;
      try {
        modified = false;
        float ridePerim;
        if (screens.ageField.getString().trim().length() == 0) {
          ridePerim = 0.0F;
        } else {
          ridePerim = Short.parseShort(screens.ageField.getString().trim());
        }
        if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 1) {
          ridePerim = FileUtils.roundToDecimals(ridePerim * 0.3048F, 2);
        }
        ((int[])screens.rideStore.fields[3])[0] = 0;
        ((short[])screens.rideStore.fields[1])[0] = screens.selectedIndex;
        ((byte[])screens.rideStore.fields[2])[0] = screens.viewState;
        ((short[])screens.rideStore.fields[7])[0] = (short)(int)ridePerim;
        ((StringBuffer)screens.rideStore.fields[0]).delete(0, ((StringBuffer)screens.rideStore.fields[0]).length());
        ((StringBuffer)screens.rideStore.fields[9]).delete(0, ((StringBuffer)screens.rideStore.fields[9]).length());
        ((StringBuffer)screens.rideStore.fields[0]).append(screens.waypointNameField.getString().trim());
        ((StringBuffer)screens.rideStore.fields[9]).delete(0, ((StringBuffer)screens.rideStore.fields[9]).length());
        if (screens.titleBuffer.toString().trim().length() > 0) {
          ((StringBuffer)screens.rideStore.fields[9]).append(screens.titleBuffer.toString());
        } else {
          ((StringBuffer)screens.rideStore.fields[9]).append("null");
        }
        ((StringBuffer)screens.rideStore.fields[10]).delete(0, ((StringBuffer)screens.rideStore.fields[10]).length());
        ((StringBuffer)screens.rideStore.fields[10]).append(screens.rideBuffer.toString());
        ((StringBuffer)screens.rideStore.fields[11]).delete(0, ((StringBuffer)screens.rideStore.fields[11]).length());
        ((StringBuffer)screens.rideStore.fields[11]).append(screens.pathBuffer.toString());
        // moveRecord gets the valueCodes entries at zoomLevel - 1 and zoomLevel; insertSorted then
        // adds the record using pageNo from validateEdit.
        screens.getMainMenu().tourData.moveRecord(BikeOMeter.rideStorage, new StringBuffer().append(screens.currentTitle).append("_tour").toString(),
          DisplayController.valueCodes[(DisplayController.zoomLevel - 1)], DisplayController.valueCodes[DisplayController.zoomLevel]);
        screens.getMainMenu().tourData.insertSorted(BikeOMeter.rideStorage, new StringBuffer().append(screens.currentTitle).append("_tour").toString(), screens.rideStore, screens.pageNo);
      } catch (Exception e) {
        cR = DisplayController.pendingAction;
      }
      System.gc();
      return cR;
    }
  }


  /**
   * Detaches the item commands and confirms with message 221. Waypoints from the range search (73)
   * return to main-screen state 9; group 74 sets running and goes to state 24.
   */
  public void finishEditedWaypoint()
  {
    removeItemCommands();
    if (screens.groupIndex == 73) {
      screens.showTimedAlert(LangStrings.getString(221), 2000);
      BikeOMeter.mainScreen.transitionState((short)-1,(short)9);
      BikeOMeter.currentScreen = BikeOMeter.mainScreen;
      screens.display.setCurrent(screens.infoAlert, BikeOMeter.mainScreen);
    } else if (screens.groupIndex == 74) {
      screens.showTimedAlert(LangStrings.getString(221), 2000);
      DisplayController.running = true;
      BikeOMeter.mainScreen.transitionState((short)-1,(short)24);
    }
  }


  /**
   * whether a distance lies strictly between the neighbouring entries of the current one
   * @param startval
   * @return
   */
  private boolean isBetweenNeighbours(float startval)
  {
    boolean cR = false;
    try {
      // Lower bound is the speed before the current entry, or 0 for zoomLevel 1 or less. The upper
      // bound is the speed after it, or startval + 10 at the last entry, so only the lower bound
      // applies there. For example, speeds {0, 5, 10, 15, 20} and zoomLevel 3 give 10 and 20, so
      // 12 passes and 20 does not.
      float pitStart = DisplayController.zoomLevel <= 1 ? 0.00F : DisplayController.speeds[(DisplayController.zoomLevel - 1)];
      float pitEnd = DisplayController.zoomLevel >= DisplayController.speeds.length - 1 ? startval + 10.00F : DisplayController.speeds[(DisplayController.zoomLevel + 1)];
      if ((startval > pitStart) && (startval < pitEnd)) {
        cR = true;
      }
    } catch (Exception e) {}
    // A bad index is caught and the result stays false, as for a value outside the bounds.
    return cR;
  }


  }
