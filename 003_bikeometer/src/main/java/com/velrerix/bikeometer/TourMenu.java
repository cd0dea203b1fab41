package com.velrerix.bikeometer;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.lcdui.Image;
import com.siemens.mp.lcdui.XList;
import com.siemens.mp.lcdui.XListConfig;
import com.siemens.mp.lcdui.XListStateListener;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * Listens four ways. commandAction(Command, Displayable) serves the main list, rideList, mainForm,
 * noteBox and the dialogs raised with this object. commandAction(Command, Item) serves the form
 * and detail items, itemStateChanged tracks edits on the tour form, and highlightStateChanged
 * follows focus moves in mainList and rideList. The three download and import lists send their
 * commands to screens instead, and handleTransferCommand holds the cases that use them, keyed on
 * CockpitCanvas.screenId.
 */
class TourMenu implements CommandListener, ItemCommandListener, ItemStateListener, XListStateListener {
  /**
   * Source of every shared screen, item, command and buffer used below; commands are compared by
   * identity against its Command fields, so the same Command objects must be used when they are
   * added.
   */
  private final DisplayController ui;
  String[] menuLabels = {LangStrings.getString(202), LangStrings.getString(203)};
  /**
   * Recording names from sensorStore.listTrips, cached so showTourList(false) can redraw the list
   * without asking the store again; null or an empty array leads to the notice form instead.
   */
  String[] recordingNames = null;
  /**
   * Copy of averageItem's text taken when continueCommand is chosen on distanceItem, just before
   * the screen moves to the cockpit canvas.
   */
  StringBuffer imageLabel = new StringBuffer();
  /**
   * sortGroup selection index captured at the same moment as imageLabel.
   */
  byte byteCounter;
  /**
   * List row where the second group of tour names begins, computed by loadTours as
   * primaryTourCount + 3 to step over the three fixed rows, or -1 when that count is 0 or loading
   * failed. For example, primaryTourCount 4 gives 7, so rows 3 to 6 form the first group and rows
   * 7 and up the second.
   */
  int boundaryIndex;
  /**
   * Record for the tour being shown or edited. Its fields array is used by slot: 0 name, 1 and 2
   * the start and end fields, 3 and 4 distance as whole part and hundredths, 5 to 7 hours, minutes
   * and seconds, 8 the noteBox text, 9 the sortGroup index, 11 the image path, 15 the note field
   * and 16 the altitude. Text slots hold the string "null" when empty, and every reader below
   * compares against that marker.
   */
  public TourRecord tourData = new TourRecord();
  /**
   * Tour names from tourRepository.loadTours, in the same order as the main-list rows after the
   * three fixed ones; null after any load failure. refreshMainList, indexOfTour and
   * publishTourNames read it.
   */
  Vector tourList;
  /**
   * Rows shown by showEntryList, taken from tourData.splitTourNames when the view command is
   * chosen on photosItem.
   */
  String[] tourRows;
  /**
   * Count shared by two lists: loadTours stores the number of tour names here and loadWaypoints
   * the number of waypoint records, so whichever ran last decides how many rows refreshMainList
   * and showWaypointList build.
   */
  int tourCount;
  /**
   * Chooses between two ways into the new-tour form. False pre-fills distance, time and text from
   * the recorded ride and titles it with string 54; true leaves them empty and titles it with
   * string 204. finishEdit reads it to pick the return screen, and saveNewTour calls
   * rideStore.createRecord only when it is true and skipCopy is false.
   */
  boolean copyMade = false;
  /**
   * Cleared by createTour; while true, saveNewTour leaves out the rideStore.createRecord step even
   * when copyMade is set.
   */
  boolean skipCopy = false;
  /**
   * 1 when the highlighted main-list row is at or after boundaryIndex, else 0; reset on every
   * highlight of a tour row.
   */
  byte pastBoundary;
  /**
   * Number of records counted under "<title>_tour" by openTour, shown as the text of distanceItem
   * in the details view.
   */
  int lapCount = 0;
  /**
   * Row picked in the waypoint list. Row 0 is the fixed first entry, so the waypoint data for row
   * n sits at array offset n - 1 in the DisplayController arrays.
   */
  int selectedTour;
  /**
   * Tour distance in stored units as read by fillEditFormFromTour, kept before any mile conversion
   * is applied to the form text.
   */
  float lastDistance;
  /**
   * Name put back into CockpitCanvas.lastMessage when the details view is left with OK or cancel.
   */
  String previousName = null;
  StringBuffer scratchBuffer = new StringBuffer();
  /**
   * Row highlighted before the current one, starting at -1. highlightStateChanged adds the tour
   * commands only when moving from a fixed row (0 to 2) onto a tour row, and compares against this
   * value to find that move.
   */
  private int lastHighlight = -1;
  private CockpitCanvas screens;
  /**
   * Scratch vector filled by each tourStore fetch; every reload path empties it again in a finally
   * block, so it holds nothing between calls.
   */
  private Vector pendingResults = new Vector();
  /**
   * The three lists of the download and import chain: savedTours is filled by showRegionList,
   * searchResults by showAreaList, and folderList by showDownloadList or showImportList. All three
   * send their commands to screens rather than to this object.
   */
  private List savedTours;
  private List searchResults;
  private List folderList;
  /**
   * Row chosen in folderList. It indexes tourIds and tourSizes, which run parallel to that list's
   * rows, and selects the import source in importSelected.
   */
  private int currentIndex = 0;
  /**
   * Store used to fetch listings and summaries and to download, export, publish, import and remove
   * tours.
   */
  private TourRecord tourStore;
  /**
   * Index of saved tours by name: loadTours, lookupValue, addEntry, renameEntry and removeEntry
   * all go through it.
   */
  private TourStore tourRepository;
  /**
   * Category picked in savedTours (state 217) and passed to every later fetch, summary and
   * download call.
   */
  private String folderName;
  /**
   * Subcategory picked in searchResults (state 221), passed along with folderName.
   */
  private String tourFilter;
  /**
   * Tour name the current download, import, export or delete step works on; the file paths below
   * are built from it.
   */
  private String selectedTourName;
  /**
   * Value found for selectedTourName by removeTourEntry. deleteTourData and registerSelectedTour
   * reuse it, and nothing else here sets it, so removeTourEntry has to run before them.
   */
  private String tourFolder;
  /**
   * Result of indexOfTour for the selected name (-1, 0 or 1), set by checkSelectedTour and handed
   * to addEntry by registerSelectedTour.
   */
  private byte loadState;
  /**
   * Tour ids from the download listing, parallel to folderList rows.
   */
  private String[] tourIds = null;
  /**
   * Sizes parallel to folderList rows. Both showDownloadList and showImportList fill it, so it
   * matches whichever list was loaded last.
   */
  long[] tourSizes;
  /**
   * Row bounds from showImportList that split the import list into three sources; importSelected
   * compares currentIndex against these and the next two fields.
   */
  private int localCount = 0;
  private int sharedTours = 0;
  private int remoteTours = 0;
  /**
   * Last code returned by a store call; 0 means success in every check below.
   */
  private int resultCode;
  /**
   * Scratch buffer reused for file URLs and for item labels. Each use starts with setLength(0), so
   * two uses cannot be interleaved.
   */
  StringBuffer pathBuffer = new StringBuffer();
  int loadCompleted = 0;
  int indexZero = 0;
  BikeOMeter meter = null;
  public XList mainList;
  public XListConfig optionsMenu;
  public static int reservedIndex;
  /**
   * Size of the first group of tour names. loadTours turns it into boundaryIndex, and 0 means
   * there is no boundary.
   */
  public static int primaryTourCount;
  private Display display;
  /**
   * The three fixed rows of mainList; refreshMainList keeps rows 0 to 2 and rebuilds everything
   * after them.
   */
  String[] strListItems = {LangStrings.getString(202), LangStrings.getString(203), LangStrings.getString(144)};
  
  /**
   * Builds the screens once. BikeOMeter.mainScreen, display, getRecordStore() and getDbBuffer()
   * are read here, so they must be set up before this object is made. The value 3 is
   * List.IMPLICIT, so choosing a row sends List.SELECT_COMMAND to the listener.
   */
  TourMenu(DisplayController ui, BikeOMeter midlet) {
      this.meter = midlet;
      this.ui = ui;
      this.screens = BikeOMeter.mainScreen;
      this.display = BikeOMeter.display;
      this.optionsMenu = new XListConfig();
      // mainList starts with only the three fixed rows; tour rows are appended later by
      // refreshMainList(true).
      this.mainList = new XList(LangStrings.getString(143), 3, this.strListItems, null, this.optionsMenu);
      this.mainList.setXListStateListener(this);
      ((Displayable)this.mainList).setCommandListener(this);
      ((Displayable)this.mainList).addCommand(ui.cancelCommand);
      ((Displayable)this.mainList).addCommand(ui.backCommand);
      this.savedTours = new List(LangStrings.getString(143), 3);
      com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this.savedTours, ui.icon);
      ((Displayable)this.savedTours).setTitle(LangStrings.getString(10));
      ((Displayable)this.savedTours).addCommand(ui.cancelCommand);
      ((Displayable)this.savedTours).setCommandListener(this.screens);
      this.searchResults = new List(LangStrings.getString(143), 3);
      com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this.searchResults, ui.icon);
      ((Displayable)this.searchResults).setTitle(LangStrings.getString(10));
      ((Displayable)this.searchResults).addCommand(ui.cancelCommand);
      ((Displayable)this.searchResults).setCommandListener(this.screens);
      this.folderList = new List(LangStrings.getString(143), 3);
      com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this.folderList, ui.icon);
      ((Displayable)this.folderList).addCommand(ui.cancelCommand);
      ((Displayable)this.folderList).setCommandListener(this.screens);
      this.tourStore = BikeOMeter.getRecordStore();
      this.tourRepository = BikeOMeter.getDbBuffer();
  }
  
  /**
   * With verbose false the main list is shown as it stands. With true its tour rows are rebuilt
   * from tourList, so loadTours must have run first; after a failed load tourCount is 0, the loop
   * adds nothing and only the fixed rows remain. Both paths set rideIndex 15, which every
   * main-list branch of commandAction tests.
   */
  public void refreshMainList(boolean verbose) {
      if (!verbose) {
          DisplayController.rideIndex = 15;
          BikeOMeter.currentScreen = this.mainList;
          this.ui.display.setCurrent(this.mainList);
      } else {
          // Commands are reset to cancel and back because row 0, a fixed row, is selected below,
          // and fixed rows carry no tour commands.
          this.ui.removeAllCommands(this.mainList);
          ((Displayable)this.mainList).addCommand(this.ui.cancelCommand);
          ((Displayable)this.mainList).addCommand(this.ui.backCommand);
          // Deletes at row 3 until only the three fixed rows remain.
          while (((List)this.mainList).size() > 3) {
              ((List)this.mainList).delete(3);
          }
          for (int i = 0; i < this.tourCount; ++i) {
              ((List)this.mainList).append((String)this.tourList.elementAt(i), null);
          }
          ((List)this.mainList).setSelectedIndex(0, true);
          // lastHighlight 0 means the next move onto a tour row adds the tour commands again.
          this.lastHighlight = 0;
          DisplayController.rideIndex = 15;
          com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this.mainList, this.ui.icon);
          BikeOMeter.currentScreen = this.mainList;
          this.ui.display.setCurrent(this.mainList);
      }
  }
  
  /**
   * Fills tourList from the repository and sets tourCount and boundaryIndex. Result code 0 returns
   * the state held on entry; code 1 is passed back as the state itself; any other code, or an
   * exception, returns pendingAction and leaves tourList null, tourCount 0 and boundaryIndex -1.
   */
  public int loadTours() {
      byte state = DisplayController.state;
      try {
          this.tourList = new Vector();
          this.resultCode = this.tourRepository.loadTours(this.tourList);
          if (this.resultCode != 0) {
              this.tourList = null;
              this.tourCount = 0;
              this.boundaryIndex = -1;
              state = (this.resultCode == 1) ? ((byte)this.resultCode) : DisplayController.pendingAction;
          } else {
              // For example, primaryTourCount 2 gives boundaryIndex 5, so tour rows 3 and 4 are
              // the first group.
              this.boundaryIndex = TourMenu.primaryTourCount == 0 ? -1 : (TourMenu.primaryTourCount + 3);
              this.tourCount = this.tourList.size();
          }
      } catch (Exception e) {
          this.tourList = null;
          this.tourCount = 0;
          this.boundaryIndex = -1;
          state = DisplayController.pendingAction;
      }
      return state;
  }
  
  /**
   * Returns -1 when the name is not in tourList, 1 when its list row (vector index + 3) is at or
   * after boundaryIndex, and 0 otherwise, including when there is no boundary. Example:
   * boundaryIndex 7 and the name at vector index 5 give row 8, so 1. validateForm uses it to
   * reject names already taken, and checkSelectedTour to spot existing tours.
   */
  private byte indexOfTour(final String tourName) {
      byte index = -1;
      try {
          if (this.tourList != null && (index = (byte)this.tourList.indexOf(tourName)) != -1) {
              final byte actualIndex = (byte)(index + 3);
              // Without a boundary every found name counts as the first group.
              if (this.boundaryIndex == -1) {
                  return 0;
              }
              if (actualIndex >= this.boundaryIndex) {
                  return 1;
              }
              return 0;
          }
      } catch (Exception e) {}
      return -1;
  }
  
  /**
   * Keeps the soft commands in step with the highlighted row. On the main list (rideIndex 15),
   * tour rows get lap, select, repeat, send, save and, before the boundary, skip, while fixed rows
   * lose them all. On the waypoint list (rideIndex 25), row 0 has no pause or change.
   * lastHighlight is updated at the end in every case.
   */
  public void highlightStateChanged(final XList xList, final int selectedIndex) {
      if (DisplayController.rideIndex == 15 && selectedIndex > 2) {
          // The full set is added only when coming from a fixed row; moves between tour rows keep
          // the commands already there.
          if (this.lastHighlight <= 2) {
              ((Displayable)this.mainList).addCommand(this.ui.lapCommand);
              ((Displayable)this.mainList).addCommand(this.ui.selectCommand);
              ((Displayable)this.mainList).addCommand(this.ui.repeatCommand);
              ((Displayable)this.mainList).addCommand(this.ui.sendCommand);
              ((Displayable)this.mainList).addCommand(this.ui.backCommand);
          }
          // pastBoundary is recomputed here on every tour-row highlight.
          this.pastBoundary = 0;
          if (this.boundaryIndex != -1 && selectedIndex >= this.boundaryIndex) {
              this.pastBoundary = 1;
          }
          // Rows at or after the boundary get save without skip; every other tour row gets both
          // save and skip.
          if (this.boundaryIndex != -1 && (this.boundaryIndex == -1 || selectedIndex >= this.boundaryIndex)) {
              ((List)this.mainList).removeCommand(this.ui.skipCommand);
              ((Displayable)this.mainList).addCommand(this.ui.saveCommand);
          } else {
              // Adding a command already on the screen has no effect in MIDP, so repeating these
              // adds on each highlight changes nothing.
              try {
                  ((Displayable)this.mainList).addCommand(this.ui.saveCommand);
                  ((Displayable)this.mainList).addCommand(this.ui.skipCommand);
              } catch (Exception ex) {}
          }
      } else if (DisplayController.rideIndex == 15 && selectedIndex < 3) {
          ((List)this.mainList).removeCommand(this.ui.skipCommand);
          ((List)this.mainList).removeCommand(this.ui.repeatCommand);
          ((List)this.mainList).removeCommand(this.ui.sendCommand);
          ((List)this.mainList).removeCommand(this.ui.saveCommand);
          ((List)this.mainList).removeCommand(this.ui.lapCommand);
          ((List)this.mainList).removeCommand(this.ui.selectCommand);
          ((Displayable)this.mainList).addCommand(this.ui.backCommand);
      } else if (DisplayController.rideIndex == 25 && ((List)this.ui.rideList).getSelectedIndex() > 0) {
          ((Displayable)this.ui.rideList).addCommand(this.ui.pauseCommand);
          ((Displayable)this.ui.rideList).addCommand(this.ui.changeCommand);
      } else if (DisplayController.rideIndex == 25 && ((List)this.ui.rideList).getSelectedIndex() == 0) {
          ((List)this.ui.rideList).removeCommand(this.ui.pauseCommand);
          ((List)this.ui.rideList).removeCommand(this.ui.changeCommand);
      }
      this.lastHighlight = selectedIndex;
  }
  
  /**
   * Prepares for a new tour: zeroes the counters and speedLimit, takes a fresh name from
   * TourRecord.generateTourName and points ridePathBuffer at that tour's folder,
   * "/Bike-o-Meter/appData/tours/<title>/". createTour and importRecordedTour both save under
   * currentTitle, so it has to be set before either runs.
   */
  public void resetTourState() {
      DisplayController.counter.delete(0, DisplayController.counter.length());
      DisplayController.counter.append("0");
      DisplayController.tickCount = 0;
      DisplayController.speedLimit = 0.0f;
      DisplayController.lapIndex = 0;
      this.ui.currentTitle = TourRecord.generateTourName();
      this.ui.ridePathBuffer.delete(0, this.ui.ridePathBuffer.length());
      this.ui.ridePathBuffer.append("/Bike-o-Meter/appData/tours/").append(this.ui.currentTitle).append("/");
  }
  
  /**
   * Dispatches every command from the main list, rideList, mainForm, noteBox and the dialogs
   * raised with this object as listener. Branches test the command together with rideIndex or
   * alertAction, and the first match wins, so a new branch must go before any earlier one that
   * would catch the same pair. The code passed when a dialog is raised here reappears in the
   * alertAction tests that handle its buttons.
   */
  public void commandAction(final Command cmd, final Displayable displayable) {
      // Back on the main list asks with a text per fixed row (strings 57, 230, 231) or string 16
      // for any tour row; all use code 15, and stop or dismiss with alertAction 15 returns to the
      // list.
      if (cmd == this.ui.backCommand && DisplayController.rideIndex == 15) {
          if (((List)this.mainList).getSelectedIndex() == 0) {
              this.ui.showConfirm(LangStrings.getString(142), LangStrings.getString(57), (short)15, this);
          } else if (((List)this.mainList).getSelectedIndex() == 1) {
              this.ui.showConfirm(LangStrings.getString(142), LangStrings.getString(230), (short)15, this);
          } else if (((List)this.mainList).getSelectedIndex() == 2) {
              this.ui.showConfirm(LangStrings.getString(142), LangStrings.getString(231), (short)15, this);
          } else {
              this.ui.showConfirm(LangStrings.getString(142), LangStrings.getString(16), (short)15, this);
          }
      } else if ((cmd == this.ui.stopCommand || cmd == this.ui.dismissCommand) && DisplayController.alertAction == 15) {
          BikeOMeter.currentScreen = this.mainList;
          this.ui.display.setCurrent(this.mainList);
      } else if ((cmd == this.ui.stopCommand || cmd == this.ui.dismissCommand) && DisplayController.alertAction == 20) {
          BikeOMeter.currentScreen = this.ui.mainForm;
          this.ui.display.setCurrent(this.ui.mainForm);
      } else if (cmd == this.ui.exitCommand && DisplayController.rideIndex == 25) {
          this.ui.showConfirm(LangStrings.getString(142), LangStrings.getString(228), (short)25, this);
      } else if ((cmd == this.ui.stopCommand || cmd == this.ui.dismissCommand) && DisplayController.alertAction == 25) {
          BikeOMeter.currentScreen = this.ui.rideList;
          this.ui.display.setCurrent(this.ui.rideList);
      } else if ((cmd == this.ui.stopCommand || cmd == this.ui.dismissCommand) && DisplayController.alertAction == 30) {
          BikeOMeter.currentScreen = this.ui.mainForm;
          this.ui.display.setCurrent(this.ui.mainForm);
      } else if (cmd == this.ui.backCommand && DisplayController.rideIndex == 18) {
          this.ui.showConfirm(LangStrings.getString(142), LangStrings.getString(57), (short)18, this);
      } else if ((cmd == this.ui.stopCommand || cmd == this.ui.dismissCommand) && DisplayController.alertAction == 18) {
          BikeOMeter.currentScreen = this.ui.rideList;
          this.ui.display.setCurrent(this.ui.rideList);
      } else if (cmd == List.SELECT_COMMAND && DisplayController.rideIndex == 126) {
          if (((List)this.ui.rideList).getSelectedIndex() == 0) {
              this.showTourDetailsScreen();
          } else if (((List)this.ui.rideList).getSelectedIndex() == 1) {
              // Row 1 builds a record name from dbBuffer's value for the sensor store's last
              // marker plus "_tour", opens it and moves the cockpit to state 18 with rideList
              // stored as CockpitCanvas.returnScreen.
              CockpitCanvas.returnScreen = this.ui.rideList;
              final String tourName = new StringBuffer().append(BikeOMeter.dbBuffer.lookupValue(BikeOMeter.rideStorage, BikeOMeter.sensorStore.getLastMarker(false))).append("_tour").toString();
              BikeOMeter.recordStore.openTourCursor(BikeOMeter.rideStorage, tourName);
              BikeOMeter.mainScreen.dialogShown = true;
              BikeOMeter.mainScreen.transitionState((short)(-1), (short)18);
              BikeOMeter.currentScreen = BikeOMeter.mainScreen;
              this.ui.display.setCurrent(BikeOMeter.mainScreen);
          } else if (((List)this.ui.rideList).getSelectedIndex() == 2) {
              // Row 2 first strips the detail-item commands, then hands the selected tour name
              // from csvBuffer to the cockpit through lastMessage before state 3.
              this.handleBackKey();
              CockpitCanvas.lastMessage = this.ui.csvBuffer.toString();
              BikeOMeter.mainScreen.transitionState((short)(-1), (short)3);
              BikeOMeter.currentScreen = BikeOMeter.mainScreen;
              this.ui.display.setCurrent(BikeOMeter.mainScreen);
          }
      } else if (cmd == this.ui.cancelCommand && DisplayController.rideIndex == 126) {
          BikeOMeter.currentScreen = BikeOMeter.mainScreen;
          // Cancel passes the canvas's own screenId as the from-state, unlike the other moves
          // here, which pass -1.
          BikeOMeter.mainScreen.transitionState(CockpitCanvas.screenId, (short)6);
          BikeOMeter.currentScreen = BikeOMeter.mainScreen;
          this.ui.display.setCurrent(BikeOMeter.mainScreen);
      } else if (cmd == List.SELECT_COMMAND && DisplayController.rideIndex == 15) {
          if (((List)this.mainList).getSelectedIndex() == 0) {
              // Row 0 empties csvBuffer so no earlier tour name is carried into state 402.
              this.ui.csvBuffer.delete(0, this.ui.csvBuffer.length());
              BikeOMeter.mainScreen.transitionState((short)(-1), (short)402);
          } else if (((List)this.mainList).getSelectedIndex() == 1) {
              // Row 1 opens the WAP browser when BikeOMeter.tourServerUrl is null, else goes to
              // state 215.
              if (BikeOMeter.tourServerUrl == null) {
                  BikeOMeter.currentScreen = this.mainList;
                  this.meter.openWapBrowser();
              } else {
                  this.screens.transitionState((short)(-1), (short)215);
              }
          } else if (((List)this.mainList).getSelectedIndex() == 2) {
              // Row 2 sets rideIndex 121 before the move, so none of the main-list branches here
              // match while the canvas shows state 241.
              DisplayController.rideIndex = 121;
              this.screens.transitionState((short)(-1), (short)241);
              BikeOMeter.currentScreen = this.screens;
              BikeOMeter.display.setCurrent(this.screens);
          } else {
              // Any tour row opens that tour: tickCount is reset and the row text travels as
              // lastMessage to state 3; selectCommand below does the same.
              DisplayController.tickCount = 0;
              CockpitCanvas.lastMessage = ((List)this.mainList).getString(((List)this.mainList).getSelectedIndex());
              BikeOMeter.mainScreen.transitionState((short)(-1), (short)3);
              BikeOMeter.currentScreen = BikeOMeter.mainScreen;
              this.ui.display.setCurrent(BikeOMeter.mainScreen);
          }
      } else if (cmd == this.ui.cancelCommand && DisplayController.rideIndex == 15) {
          // Cancel on the main list runs the garbage collector before state 401.
          System.gc();
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)401);
      } else if (cmd == this.ui.lapCommand && DisplayController.rideIndex == 15) {
          // csvBuffer is refilled from the row even when the row is fixed; the return below stops
          // only the screen change.
          this.ui.csvBuffer.delete(0, this.ui.csvBuffer.length());
          this.ui.csvBuffer.append(((List)this.mainList).getString(((List)this.mainList).getSelectedIndex()).trim());
          if (((List)this.mainList).getSelectedIndex() <= 2) {
              return;
          }
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)44);
          BikeOMeter.currentScreen = BikeOMeter.mainScreen;
          BikeOMeter.display.setCurrent(BikeOMeter.mainScreen);
      } else if (cmd == this.ui.selectCommand && DisplayController.rideIndex == 15) {
          DisplayController.tickCount = 0;
          CockpitCanvas.lastMessage = ((List)this.mainList).getString(((List)this.mainList).getSelectedIndex());
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)3);
          BikeOMeter.currentScreen = BikeOMeter.mainScreen;
          this.ui.display.setCurrent(BikeOMeter.mainScreen);
      } else if (cmd == this.ui.skipCommand && DisplayController.rideIndex == 15) {
          // Skip sets copyMade and resets tickCount and lapIndex before the fixed-row check, so
          // those changes stay even when no move follows. The screen switches only when
          // transitionState reports true.
          this.copyMade = true;
          this.ui.csvBuffer.delete(0, this.ui.csvBuffer.length());
          this.ui.csvBuffer.append(((List)this.mainList).getString(((List)this.mainList).getSelectedIndex()).trim());
          DisplayController.tickCount = 0;
          DisplayController.lapIndex = 0;
          if (((List)this.mainList).getSelectedIndex() <= 2) {
              return;
          }
          if (BikeOMeter.mainScreen.transitionState((short)(-1), (short)46)) {
              BikeOMeter.currentScreen = BikeOMeter.mainScreen;
              BikeOMeter.display.setCurrent(BikeOMeter.mainScreen);
          }
      } else if ((cmd == this.ui.acceptCommand || cmd == this.ui.closeCommand) && DisplayController.alertAction == 138) {
          // Code 138 comes from showDetailsError, showFormError and showEditError, and all of them
          // come back to the main list here.
          DisplayController.rideIndex = 15;
          BikeOMeter.currentScreen = this.mainList;
          this.ui.display.setCurrent(this.mainList);
      } else if (cmd == this.ui.repeatCommand && DisplayController.rideIndex == 15) {
          // Repeat stores the tour name, then asks string 209 with code 17; yes goes to state 38,
          // no or none back to the list.
          this.ui.csvBuffer.delete(0, this.ui.csvBuffer.length());
          this.ui.csvBuffer.append(((List)this.mainList).getString(((List)this.mainList).getSelectedIndex()).trim());
          this.ui.showYesNo(LangStrings.getString(209), null, (short)17, this, true);
      } else if (cmd == this.ui.sendCommand && DisplayController.rideIndex == 15) {
          // Send asks string 210 with code 120 without refreshing csvBuffer; yes goes to state 40,
          // no or none back to the list.
          this.ui.showYesNo(LangStrings.getString(210), null, (short)120, this, true);
      } else if (cmd == this.ui.cancelCommand && DisplayController.rideIndex == 18) {
          // rideIndex 18 is the settings menu from showSettingsMenu.
          this.refreshMainList(false);
      } else if ((cmd == this.ui.cancelCommand || cmd == this.ui.okCommand) && DisplayController.rideIndex == 19) {
          // rideIndex 19 covers both the recording list and the no-recordings notice from
          // showTourList.
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)402);
      } else if (cmd == this.ui.cancelCommand && DisplayController.rideIndex == 20) {
          // mapMode 28 is the new-tour form (fillEditForm) and 29 the edit form
          // (fillEditFormFromTour). Unsaved changes (dirty) raise the code 20 question; an
          // unchanged form leaves to state 508 for new or 502 for edit. Any other mapMode value
          // also asks.
          if (this.ui.mapMode == 28) {
              if (this.ui.dirty) {
                  this.ui.showYesNo(LangStrings.getString(90), null, (short)20, this, true);
              } else {
                  BikeOMeter.mainScreen.transitionState((short)(-1), (short)508);
              }
          } else if (!this.ui.dirty && this.ui.mapMode == 29) {
              BikeOMeter.mainScreen.transitionState((short)(-1), (short)502);
          } else {
              this.ui.showYesNo(LangStrings.getString(90), null, (short)20, this, true);
          }
      } else if (cmd == this.ui.yesCommand && DisplayController.alertAction == 20) {
          // Yes takes the same moves as nextCommand (507) and applyCommand (503) on the form
          // items.
          if (this.ui.mapMode == 28) {
              BikeOMeter.mainScreen.transitionState((short)(-1), (short)507);
          } else if (this.ui.mapMode == 29) {
              BikeOMeter.mainScreen.transitionState((short)(-1), (short)503);
          }
      } else if (cmd == this.ui.noCommand && DisplayController.alertAction == 20) {
          // No takes the same targets as cancel on an unchanged form.
          if (this.ui.mapMode == 28) {
              BikeOMeter.mainScreen.transitionState((short)(-1), (short)508);
          } else if (this.ui.mapMode == 29) {
              BikeOMeter.mainScreen.transitionState((short)(-1), (short)502);
          }
      } else if (cmd == this.ui.noneCommand && DisplayController.alertAction == 20) {
          // None returns to the open form with its edits in place and rideIndex 20 set again.
          DisplayController.rideIndex = 20;
          BikeOMeter.currentScreen = this.ui.mainForm;
          this.ui.display.setCurrent(this.ui.mainForm);
      } else if (cmd == List.SELECT_COMMAND && DisplayController.rideIndex == 18) {
          // Settings-menu rows: row 0 clears copyMade and goes to 506, row 1 sets it and goes to
          // 505. screens is shown afterwards whatever row was picked.
          final byte selectedIndex = (byte)((List)this.ui.rideList).getSelectedIndex();
          if (selectedIndex == 0) {
              this.copyMade = false;
              BikeOMeter.mainScreen.transitionState((short)(-1), (short)506);
          } else if (selectedIndex == 1) {
              this.copyMade = true;
              BikeOMeter.mainScreen.transitionState((short)(-1), (short)505);
          }
          BikeOMeter.currentScreen = this.screens;
          BikeOMeter.display.setCurrent(this.screens);
      } else if (cmd == List.SELECT_COMMAND && DisplayController.rideIndex == 19) {
          // The chosen recording name is left in logText, the buffer importRecordedTour reads.
          DisplayController.logText.delete(0, DisplayController.logText.length());
          DisplayController.logText.append(((List)this.ui.rideList).getString(((List)this.ui.rideList).getSelectedIndex()));
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)30);
      } else if ((cmd == this.ui.acceptCommand || cmd == this.ui.closeCommand || cmd == Alert.DISMISS_COMMAND) && DisplayController.alertAction == 19) {
          // Code 19 is raised by showStorageError; closing that message goes to state 508.
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)508);
      } else if (cmd == this.ui.cancelCommand && DisplayController.rideIndex == 23) {
          // Cancel on noteBox leaves without asking when nothing changed: the box matches builder,
          // or builder holds the "null" marker and the box is empty. Example: builder "null" and
          // box "" return straight to the form; builder "abc" and box "abd" ask string 90 with
          // code 23.
          if (this.ui.builder.toString().trim().equals(this.ui.noteBox.getString().trim()) || (this.ui.builder.toString().trim().equals("null") && this.ui.noteBox.getString().trim().length() == 0)) {
              DisplayController.rideIndex = 20;
              BikeOMeter.currentScreen = this.ui.mainForm;
              this.ui.display.setCurrent(this.ui.mainForm);
              this.ui.display.setCurrentItem(this.ui.speedItem);
          } else {
              this.ui.showYesNo(LangStrings.getString(90), null, (short)23, this, true);
          }
      } else if ((cmd == this.ui.okCommand && DisplayController.rideIndex == 23) || (cmd == this.ui.yesCommand && DisplayController.alertAction == 23)) {
          // OK, or yes to the question, copies the box into builder, using the "null" marker for
          // an empty box, marks the form dirty and refreshes speedItem with placeholder string
          // 205.
          this.ui.builder.delete(0, this.ui.builder.length());
          if (this.ui.noteBox.getString().trim().length() > 0) {
              this.ui.builder.append(this.ui.noteBox.getString());
          } else {
              this.ui.builder.append("null");
          }
          this.ui.dirty = true;
          this.ui.setShortText(this.ui.speedItem, this.ui.builder.toString(), new StringBuffer().append("<").append(LangStrings.getString(205)).append(">").toString());
          DisplayController.rideIndex = 20;
          BikeOMeter.currentScreen = this.ui.mainForm;
          this.ui.display.setCurrent(this.ui.mainForm);
          this.ui.display.setCurrentItem(this.ui.speedItem);
      } else if (cmd == this.ui.noCommand && DisplayController.alertAction == 23) {
          // No discards the typed text and returns to the form with focus on speedItem.
          DisplayController.rideIndex = 20;
          BikeOMeter.currentScreen = this.ui.mainForm;
          this.ui.display.setCurrent(this.ui.mainForm);
          this.ui.display.setCurrentItem(this.ui.speedItem);
      } else if (cmd == this.ui.cancelCommand && DisplayController.alertAction == 23) {
          // Cancel on the question goes back to the box with the typed text still in it.
          BikeOMeter.currentScreen = this.ui.noteBox;
          this.ui.display.setCurrent(this.ui.noteBox);
      } else if (cmd == this.ui.yesCommand && DisplayController.alertAction == 17) {
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)38);
      } else if (cmd == this.ui.yesCommand && DisplayController.alertAction == 120) {
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)40);
      } else if ((cmd == this.ui.noCommand || cmd == this.ui.noneCommand) && (DisplayController.alertAction == 17 || DisplayController.alertAction == 120)) {
          DisplayController.rideIndex = 15;
          BikeOMeter.currentScreen = this.mainList;
          this.ui.display.setCurrent(this.mainList);
      } else if (cmd == this.ui.cancelCommand && DisplayController.rideIndex == 30) {
          // Cancel on the details view restores the name kept in previousName before state 500, as
          // OK does in the item handler.
          CockpitCanvas.lastMessage = this.previousName;
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)500);
      } else if ((cmd == this.ui.okCommand || cmd == this.ui.cancelCommand) && DisplayController.rideIndex == 31) {
          // pageIndex records where the image view was opened from: 30 from the details
          // view, 18 from the form. OK and Cancel return there.
          if (this.ui.pageIndex == 30) {
              this.showTourDetailsScreen();
          } else {
              this.showTourForm();
          }
          // Focus lands on averageItem, the item that opened the image view.
          this.ui.display.setCurrentItem(this.ui.averageItem);
      } else if ((cmd == this.ui.okCommand || cmd == this.ui.cancelCommand) && DisplayController.rideIndex == 32) {
          this.showTourDetailsScreen();
      } else if (cmd == this.ui.cancelCommand && DisplayController.rideIndex == 25) {
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)510);
      } else if ((cmd == this.ui.cancelCommand || cmd == this.ui.okCommand) && DisplayController.rideIndex == 62) {
          // OK or cancel on the entry list refills the detail items from tourData and csvBuffer,
          // then rebuilds the details screen.
          this.restoreTour();
          this.showTourDetailsScreen();
      } else if (cmd == List.SELECT_COMMAND && DisplayController.rideIndex == 62) {
          // Choosing an entry stores its trimmed name in logBuffer, resets the counter text to "0"
          // and sets paused before state 65.
          this.ui.logBuffer.delete(0, this.ui.logBuffer.length());
          this.ui.logBuffer.append(((List)this.ui.rideList).getString(((List)this.ui.rideList).getSelectedIndex()).trim());
          DisplayController.counter.delete(0, DisplayController.counter.length());
          DisplayController.counter.append("0");
          DisplayController.paused = true;
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)65);
      } else if (cmd == List.SELECT_COMMAND && DisplayController.rideIndex == 25 && ((List)this.ui.rideList).getSelectedIndex() == 0) {
          // Row 0 of the waypoint list starts a new waypoint: the fields are emptied, three
          // buffers get the "null" marker and listIndex 72 is set before state 511.
          DisplayController.lapIndex = 0;
          this.ui.ageField.setString("");
          this.ui.titleBuffer.delete(0, this.ui.titleBuffer.length());
          this.ui.titleBuffer.append("null");
          this.ui.waypointNameField.setString("");
          this.ui.weightField.setString("");
          this.ui.outputBuffer.delete(0, this.ui.outputBuffer.length());
          this.ui.outputBuffer.append("null");
          this.ui.pathBuffer.delete(0, this.ui.pathBuffer.length());
          this.ui.pathBuffer.append("null");
          this.ui.listIndex = 72;
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)511);
      } else if ((cmd == this.ui.pauseCommand && DisplayController.rideIndex == 25) || (cmd == List.SELECT_COMMAND && DisplayController.rideIndex == 25 && ((List)this.ui.rideList).getSelectedIndex() > 0)) {
          // Row 0 is caught by the branch above, so this handles pause or selection of rows 1 and
          // up; selectedTour keeps the row for loadWaypoint.
          this.selectedTour = ((List)this.ui.rideList).getSelectedIndex();
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)81);
      } else if (cmd == this.ui.changeCommand && DisplayController.rideIndex == 25) {
          this.selectedTour = ((List)this.ui.rideList).getSelectedIndex();
          // Row 0 has no waypoint to change. Row 1 only shows string 211; later rows ask string
          // 212 with code 25, and yes goes to 403.
          if (this.selectedTour == 0) {
              return;
          }
          if (this.selectedTour == 1) {
              this.ui.showMessage("", LangStrings.getString(211), (short)25, this);
          } else {
              this.ui.showYesNo(LangStrings.getString(212), null, (short)25, this, true);
          }
      } else if ((cmd == this.ui.acceptCommand || cmd == this.ui.closeCommand) && DisplayController.alertAction == 25) {
          DisplayController.rideIndex = 25;
          BikeOMeter.currentScreen = this.ui.rideList;
          this.ui.display.setCurrent(this.ui.rideList);
      } else if (cmd == this.ui.yesCommand && DisplayController.alertAction == 25) {
          // The question's listener is removed before the move, so no further button on it reaches
          // this handler.
          this.ui.questionAlert.setCommandListener(null);
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)403);
      } else if ((cmd == this.ui.noCommand || cmd == this.ui.noneCommand) && DisplayController.alertAction == 25) {
          DisplayController.rideIndex = 25;
          BikeOMeter.currentScreen = this.ui.rideList;
          this.ui.display.setCurrent(this.ui.rideList);
      } else if (cmd == this.ui.replaceCommand && DisplayController.rideIndex == 31) {
          // replaceCommand is only added to the image view opened from the form, and it opens the
          // picture browser.
          this.ui.getSummaryView().showPictureBrowser();
      } else if ((cmd == this.ui.acceptCommand || cmd == this.ui.closeCommand || cmd == Alert.DISMISS_COMMAND) && DisplayController.alertAction == 41) {
          // The message closes to the form, with the focus on the field to correct.
          BikeOMeter.currentScreen = this.ui.mainForm;
          this.ui.display.setCurrent(this.ui.mainForm);
          // focusItem is the field validateForm found wrong.
          this.ui.display.setCurrentItem(this.ui.focusItem);
      } else if ((cmd == this.ui.acceptCommand || cmd == this.ui.closeCommand || cmd == Alert.DISMISS_COMMAND) && DisplayController.alertAction == 20) {
          BikeOMeter.currentScreen = this.ui.mainForm;
          this.ui.display.setCurrent(this.ui.mainForm);
          // Code 20 as a plain message puts focus on tourStartField.
          this.ui.display.setCurrentItem(this.ui.tourStartField);
      } else if ((cmd == this.ui.acceptCommand || cmd == this.ui.closeCommand || cmd == Alert.DISMISS_COMMAND) && DisplayController.alertAction == 42) {
          // Code 42 comes from showResultMessage, showAlternateResultMessage and showErrorMessage;
          // closing any of them goes to state 36.
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)36);
      } else if (cmd == this.ui.saveCommand && DisplayController.rideIndex == 15) {
          // Save on a tour row: when no folder for the name exists under /Bike-o-Meter/tours/ the
          // flow goes to 237; when one exists, or the check fails, it goes to 274 and asks to
          // overwrite, and yes there leads to 275 in handleTransferCommand.
          this.selectedTourName = ((List)this.mainList).getString(((List)this.mainList).getSelectedIndex());
          if (this.tourFolderExists() == 0) {
              BikeOMeter.mainScreen.transitionState((short)(-1), (short)237);
          } else {
              BikeOMeter.mainScreen.transitionState((short)(-1), (short)274);
              this.confirmOverwriteExport();
          }
      }
  }
  
  /**
   * Shows a two-row menu whose rows lead to state 506 or 505 through the rideIndex 18 select
   * branch. commandLock is set so finishEdit later returns to showSettingsMenu or showTourList
   * instead of the report view.
   */
  public void showSettingsMenu() {
      final String[] items = { LangStrings.getString(54), LangStrings.getString(204) };
      ((List)this.ui.rideList).deleteAll();
      this.ui.removeAllCommands(this.ui.rideList);
      this.ui.fillList(this.ui.rideList, items);
      ((Displayable)this.ui.rideList).addCommand(this.ui.cancelCommand);
      ((Displayable)this.ui.rideList).addCommand(this.ui.backCommand);
      ((Displayable)this.ui.rideList).setCommandListener(this);
      DisplayController.rideIndex = 18;
      ((Displayable)this.ui.rideList).setTitle(LangStrings.getString(202));
      DisplayController.commandLock = true;
      this.ui.display.setCurrent(this.ui.rideList);
      BikeOMeter.currentScreen = this.ui.rideList;
  }
  
  /**
   * Shows the recordings, reloading names from the sensor store when b is true and reusing
   * recordingNames otherwise. With no names, a notice form with cancel and ok appears instead.
   * Both paths set rideIndex 19, so one cancel/ok branch in commandAction handles either.
   */
  public void showTourList(final boolean b) {
      if (b) {
          this.recordingNames = BikeOMeter.sensorStore.listTrips();
      }
      if (this.recordingNames == null || this.recordingNames.length <= 0) {
          this.ui.mainForm.deleteAll();
          this.ui.removeAllCommands(this.ui.mainForm);
          // Two leading line breaks move the notice down the form.
          this.ui.mainForm.appendStaticItem(new StringItem(null, new StringBuffer().append("\n\n").append(LangStrings.getString(29)).toString()));
          ((Displayable)this.ui.mainForm).addCommand(this.ui.cancelCommand);
          ((Displayable)this.ui.mainForm).addCommand(this.ui.okCommand);
          ((Displayable)this.ui.mainForm).setCommandListener(this);
          DisplayController.rideIndex = 19;
          ((Displayable)this.ui.mainForm).setTitle(LangStrings.getString(54));
          BikeOMeter.currentScreen = this.ui.mainForm;
          this.ui.display.setCurrent(this.ui.mainForm);
      } else {
          ((List)this.ui.rideList).deleteAll();
          this.ui.removeAllCommands(this.ui.rideList);
          this.ui.fillList(this.ui.rideList, this.recordingNames);
          ((Displayable)this.ui.rideList).addCommand(this.ui.cancelCommand);
          ((Displayable)this.ui.rideList).setCommandListener(this);
          ((Displayable)this.ui.rideList).setTitle(LangStrings.getString(54));
          DisplayController.rideIndex = 19;
          BikeOMeter.currentScreen = this.ui.rideList;
          this.ui.display.setCurrent(this.ui.rideList);
      }
  }
  
  /**
   * Prepares the form items for a new tour (mapMode 28): next commands on every field, empty text
   * fields, sortGroup index 1 and, unless copyMade, values from TripRecorder.rideRecord. Unit
   * labels follow dataHolder.fields[6]: 0 uses strings 237 and 241, other values 238 and 240. The
   * items are laid out later by showTourForm.
   */
  public void fillEditForm() {
      this.ui.mapMode = 28;
      this.ui.fillChoiceGroup(this.ui.sortGroup, DisplayController.unitLabels);
      ((Item)this.ui.sortGroup).setLabel(LangStrings.getString(148));
      this.ui.sortGroup.setSelectedIndex(1, true);
      ((Item)this.ui.sortGroup).addCommand(this.ui.nextCommand);
      ((Item)this.ui.sortGroup).setItemCommandListener(this);
      ((Item)this.ui.nameField).setLabel(new StringBuffer().append(LangStrings.getString(76)).append(" *").toString());
      // Name, start and end take at most 30 characters; the labels ending in " *" mark the four
      // fields validateForm requires.
      this.ui.nameField.setMaxSize(30);
      this.ui.nameField.setString("");
      ((Item)this.ui.nameField).addCommand(this.ui.nextCommand);
      ((Item)this.ui.nameField).setItemCommandListener(this);
      this.ui.noteField.setString("");
      ((Item)this.ui.noteField).addCommand(this.ui.nextCommand);
      ((Item)this.ui.noteField).setItemCommandListener(this);
      ((Item)this.ui.tourStartField).setLabel(new StringBuffer().append(LangStrings.getString(138)).append(" *").toString());
      this.ui.tourStartField.setMaxSize(30);
      this.ui.tourStartField.setString("");
      ((Item)this.ui.tourStartField).addCommand(this.ui.nextCommand);
      ((Item)this.ui.tourStartField).setItemCommandListener(this);
      ((Item)this.ui.tourEndField).setLabel(new StringBuffer().append(LangStrings.getString(139)).append(" *").toString());
      this.ui.tourEndField.setMaxSize(30);
      this.ui.tourEndField.setString("");
      ((Item)this.ui.tourEndField).addCommand(this.ui.nextCommand);
      ((Item)this.ui.tourEndField).setItemCommandListener(this);
      if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 0) {
          ((Item)this.ui.timeField).setLabel(new StringBuffer().append(LangStrings.getString(87)).append(" (").append(LangStrings.getString(237)).append(") ").append(" *").toString());
          ((Item)this.ui.heartRateField).setLabel(new StringBuffer().append(LangStrings.getString(23)).append(" (").append(LangStrings.getString(241)).append(") ").toString());
      } else {
          ((Item)this.ui.timeField).setLabel(new StringBuffer().append(LangStrings.getString(87)).append(" (").append(LangStrings.getString(238)).append(") ").append(" *").toString());
          ((Item)this.ui.heartRateField).setLabel(new StringBuffer().append(LangStrings.getString(23)).append(" (").append(LangStrings.getString(240)).append(") ").toString());
      }
      // timeField holds the distance, parsed as a float on save, at most 8 characters.
      this.ui.timeField.setMaxSize(8);
      ((Item)this.ui.timeField).addCommand(this.ui.nextCommand);
      ((Item)this.ui.timeField).setItemCommandListener(this);
      if (!this.copyMade) {
          // Distance default: the ride's distance (whole part and hundredths) with two decimals.
          // The same value becomes speedLimit, the smallest distance saveNewTour will store.
          DisplayController.speedLimit = FileUtils.fromIntegerAndHundredths(((short[])TripRecorder.rideRecord.fields[16])[0], ((byte[])TripRecorder.rideRecord.fields[17])[0]);
          this.ui.timeField.setString(FileUtils.formatDecimals(DisplayController.speedLimit, 2));
      } else {
          this.ui.timeField.setString("");
      }
      // prefs holds the duration as hours, minutes and seconds; its label shows the hhh:mm:ss
      // pattern.
      this.ui.prefs.setLabelText(new StringBuffer().append(LangStrings.getString(68)).append("(").append("hhh:mm:ss").append(")").toString());
      ((Item)this.ui.prefs).addCommand(this.ui.nextCommand);
      ((Item)this.ui.prefs).setItemCommandListener(this);
      if (!this.copyMade) {
          // The ride's time comes from rideRecord slots 13 to 15; with copyMade the time starts at
          // zero.
          this.ui.prefs.setTime(((short[])TripRecorder.rideRecord.fields[13])[0], ((byte[])TripRecorder.rideRecord.fields[14])[0], ((byte[])TripRecorder.rideRecord.fields[15])[0]);
      } else {
          this.ui.prefs.setTime(0, 0, 0);
      }
      this.ui.heartRateField.setMaxSize(5);
      // heartRateField holds the altitude, parsed as a short on save, and starts at "0" here.
      this.ui.heartRateField.setString("0");
      ((Item)this.ui.heartRateField).addCommand(this.ui.nextCommand);
      ((Item)this.ui.heartRateField).setItemCommandListener(this);
      this.ui.builder.delete(0, this.ui.builder.length());
      if (!this.copyMade) {
          // builder takes the ride's text from slot 23; with copyMade it stays empty, and
          // showTourForm passes it to setShortText with placeholder string 205.
          this.ui.builder.append(((StringBuffer)TripRecorder.rideRecord.fields[23]).toString());
      }
      ((Item)this.ui.speedItem).setLabel(LangStrings.getString(149));
      ((Item)this.ui.speedItem).addCommand(this.ui.nextCommand);
      ((Item)this.ui.speedItem).addCommand(this.ui.pauseCommand);
      ((Item)this.ui.speedItem).removeCommand(this.ui.viewCommand);
      ((Item)this.ui.speedItem).setItemCommandListener(this);
      // ui.scratchBuffer will hold the image path. It starts empty, and averageItem shows the
      // "<195>" placeholder that saveNewTour reads as no image.
      this.ui.scratchBuffer.delete(0, this.ui.scratchBuffer.length());
      ((Item)this.ui.averageItem).setLabel(LangStrings.getString(196));
      this.ui.averageItem.setText(new StringBuffer().append("<").append(LangStrings.getString(195)).append(">").toString());
      ((Item)this.ui.averageItem).removeCommand(this.ui.viewCommand);
      ((Item)this.ui.averageItem).addCommand(this.ui.nextCommand);
      ((Item)this.ui.averageItem).addCommand(this.ui.imageCommand);
      ((Item)this.ui.averageItem).setItemCommandListener(this);
      ((Item)this.ui.distanceItem).setLabel(LangStrings.getString(207));
      // distanceItem gets confirmCommand on the new-tour form; the edit form puts continueCommand
      // there instead.
      this.ui.distanceItem.setText(LangStrings.getString(197));
      ((Item)this.ui.distanceItem).removeCommand(this.ui.viewCommand);
      ((Item)this.ui.distanceItem).removeCommand(this.ui.continueCommand);
      ((Item)this.ui.distanceItem).addCommand(this.ui.nextCommand);
      ((Item)this.ui.distanceItem).addCommand(this.ui.confirmCommand);
      ((Item)this.ui.distanceItem).setItemCommandListener(this);
  }
  
  /**
   * Prepares the same items for editing the tour in tourData (mapMode 29), with applyCommand in
   * place of nextCommand and stored values converted for display. With dataHolder.fields[6] equal
   * to 1, distance is shown in miles and altitude in feet; saveNewTour and updateTour convert
   * entries back before storing.
   */
  public void fillEditFormFromTour() {
      this.ui.mapMode = 29;
      ((Item)this.ui.nameField).setLabel(new StringBuffer().append(LangStrings.getString(76)).append(" *").toString());
      this.ui.nameField.setMaxSize(30);
      ((Item)this.ui.nameField).addCommand(this.ui.applyCommand);
      ((Item)this.ui.nameField).setItemCommandListener(this);
      this.ui.nameField.setString(((StringBuffer)this.tourData.fields[0]).toString());
      // A stored "null" note is shown as an empty field.
      if (!((StringBuffer)this.tourData.fields[15]).toString().equals("null")) {
          this.ui.noteField.setString(((StringBuffer)this.tourData.fields[15]).toString());
      } else {
          this.ui.noteField.setString("");
      }
      ((Item)this.ui.noteField).addCommand(this.ui.applyCommand);
      ((Item)this.ui.noteField).setItemCommandListener(this);
      ((Item)this.ui.tourStartField).setLabel(new StringBuffer().append(LangStrings.getString(138)).append(" *").toString());
      this.ui.tourStartField.setMaxSize(30);
      ((Item)this.ui.tourStartField).addCommand(this.ui.applyCommand);
      ((Item)this.ui.tourStartField).setItemCommandListener(this);
      this.ui.tourStartField.setString(((StringBuffer)this.tourData.fields[1]).toString());
      ((Item)this.ui.tourEndField).setLabel(new StringBuffer().append(LangStrings.getString(139)).append(" *").toString());
      this.ui.tourEndField.setMaxSize(30);
      ((Item)this.ui.tourEndField).addCommand(this.ui.applyCommand);
      ((Item)this.ui.tourEndField).setItemCommandListener(this);
      this.ui.tourEndField.setString(((StringBuffer)this.tourData.fields[2]).toString());
      if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 0) {
          ((Item)this.ui.timeField).setLabel(new StringBuffer().append(LangStrings.getString(87)).append(" (").append(LangStrings.getString(237)).append(") ").append(" *").toString());
          ((Item)this.ui.heartRateField).setLabel(new StringBuffer().append(LangStrings.getString(23)).append(" (").append(LangStrings.getString(241)).append(" )").toString());
      } else {
          ((Item)this.ui.timeField).setLabel(new StringBuffer().append(LangStrings.getString(87)).append(" (").append(LangStrings.getString(238)).append(") ").append(" *").toString());
          ((Item)this.ui.heartRateField).setLabel(new StringBuffer().append(LangStrings.getString(23)).append(" (").append(LangStrings.getString(240)).append(" )").toString());
      }
      this.ui.timeField.setMaxSize(8);
      ((Item)this.ui.timeField).addCommand(this.ui.applyCommand);
      ((Item)this.ui.timeField).setItemCommandListener(this);
      // Slots 3 and 4 give whole part and hundredths; the unconverted value is kept in
      // lastDistance.
      float lastDistance = FileUtils.fromIntegerAndHundredths(((short[])this.tourData.fields[3])[0], ((byte[])this.tourData.fields[4])[0]);
      this.lastDistance = lastDistance;
      if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 1) {
          // 0.6213712 converts kilometres to miles. Example: slots 10 and 50 give 10.5, shown as
          // 6.52.
          lastDistance *= 0.6213712f;
      }
      this.ui.timeField.setString(String.valueOf(FileUtils.roundToDecimals(lastDistance, 2)));
      this.ui.prefs.setLabelText(new StringBuffer().append(LangStrings.getString(68)).append("(").append("hhh:mm:ss").append(")").toString());
      this.ui.prefs.setTime(((short[])this.tourData.fields[5])[0], ((byte[])this.tourData.fields[6])[0], ((byte[])this.tourData.fields[7])[0]);
      ((Item)this.ui.prefs).addCommand(this.ui.applyCommand);
      ((Item)this.ui.prefs).setItemCommandListener(this);
      this.ui.heartRateField.setMaxSize(5);
      short altitude = ((short[])this.tourData.fields[16])[0];
      if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 1) {
          // 3.28084 converts metres to feet; the result is rounded to two places, then cut to a
          // whole number. Example: 100 m gives 328.08, shown as 328.
          altitude = (short)(int)FileUtils.roundToDecimals(altitude * 3.28084f, 2);
      }
      this.ui.heartRateField.setString(String.valueOf(altitude));
      ((Item)this.ui.heartRateField).addCommand(this.ui.applyCommand);
      ((Item)this.ui.heartRateField).setItemCommandListener(this);
      this.ui.builder.delete(0, this.ui.builder.length());
      this.ui.builder.append(((StringBuffer)this.tourData.fields[8]).toString());
      ((Item)this.ui.speedItem).setLabel(LangStrings.getString(149));
      ((Item)this.ui.speedItem).addCommand(this.ui.applyCommand);
      ((Item)this.ui.speedItem).addCommand(this.ui.pauseCommand);
      ((Item)this.ui.speedItem).removeCommand(this.ui.viewCommand);
      ((Item)this.ui.speedItem).setItemCommandListener(this);
      this.ui.fillChoiceGroup(this.ui.sortGroup, DisplayController.unitLabels);
      // Slot 9 reselects the saved sortGroup row, so it must be a valid row of unitLabels.
      this.ui.sortGroup.setSelectedIndex(((byte[])this.tourData.fields[9])[0], true);
      ((Item)this.ui.sortGroup).setLabel(LangStrings.getString(148));
      ((Item)this.ui.sortGroup).addCommand(this.ui.applyCommand);
      ((Item)this.ui.sortGroup).setItemCommandListener(this);
      this.ui.scratchBuffer.delete(0, this.ui.scratchBuffer.length());
      ((Item)this.ui.averageItem).setLabel(LangStrings.getString(196));
      // With no stored image ("null"), both the item text and scratchBuffer get the "<195>"
      // placeholder; otherwise scratchBuffer keeps the path and the item shows string 86.
      if (((StringBuffer)this.tourData.fields[11]).toString().trim().equals("null")) {
          this.ui.averageItem.setText(new StringBuffer().append("<").append(LangStrings.getString(195)).append(">").toString());
          this.ui.scratchBuffer.append("<").append(LangStrings.getString(195)).append(">");
      } else {
          this.ui.scratchBuffer.append(((StringBuffer)this.tourData.fields[11]).toString());
          this.ui.averageItem.setText(LangStrings.getString(86));
      }
      ((Item)this.ui.averageItem).addCommand(this.ui.applyCommand);
      ((Item)this.ui.averageItem).addCommand(this.ui.imageCommand);
      ((Item)this.ui.averageItem).removeCommand(this.ui.viewCommand);
      ((Item)this.ui.averageItem).setItemCommandListener(this);
      ((Item)this.ui.distanceItem).setLabel(LangStrings.getString(207));
      // The edit form swaps confirmCommand for continueCommand on distanceItem.
      this.ui.distanceItem.setText(LangStrings.getString(197));
      ((Item)this.ui.distanceItem).removeCommand(this.ui.confirmCommand);
      ((Item)this.ui.distanceItem).removeCommand(this.ui.viewCommand);
      ((Item)this.ui.distanceItem).addCommand(this.ui.applyCommand);
      ((Item)this.ui.distanceItem).addCommand(this.ui.continueCommand);
      ((Item)this.ui.distanceItem).setItemCommandListener(this);
  }
  
  /**
   * Fills the read-only detail items from tourData and the tour name in csvBuffer, with okCommand
   * and backCommand on each; showTourDetailsScreen lays them out afterwards. speedItem and
   * averageItem get no commands when their value is the "null" marker, and showTourDetailsScreen
   * then leaves them out.
   */
  public void restoreTour() {
      ((Item)this.ui.nameItem).setLabel(LangStrings.getString(76));
      this.ui.nameItem.setText(this.ui.csvBuffer.toString());
      ((Item)this.ui.nameItem).addCommand(this.ui.okCommand);
      ((Item)this.ui.nameItem).addCommand(this.ui.backCommand);
      ((Item)this.ui.nameItem).setItemCommandListener(this);
      ((Item)this.ui.authorItem).setLabel(LangStrings.getString(150));
      // authorItem shows note slot 15, possibly the "null" marker, which showTourDetailsScreen
      // checks before adding it.
      this.ui.authorItem.setText(((StringBuffer)this.tourData.fields[15]).toString());
      ((Item)this.ui.authorItem).addCommand(this.ui.okCommand);
      ((Item)this.ui.authorItem).addCommand(this.ui.backCommand);
      ((Item)this.ui.authorItem).setItemCommandListener(this);
      ((Item)this.ui.startItem).setLabel(LangStrings.getString(138));
      this.ui.startItem.setText(((StringBuffer)this.tourData.fields[1]).toString());
      ((Item)this.ui.startItem).addCommand(this.ui.okCommand);
      ((Item)this.ui.startItem).addCommand(this.ui.backCommand);
      ((Item)this.ui.startItem).setItemCommandListener(this);
      ((Item)this.ui.endItem).setLabel(LangStrings.getString(139));
      this.ui.endItem.setText(((StringBuffer)this.tourData.fields[2]).toString());
      ((Item)this.ui.endItem).addCommand(this.ui.okCommand);
      ((Item)this.ui.endItem).addCommand(this.ui.backCommand);
      ((Item)this.ui.endItem).setItemCommandListener(this);
      if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 0) {
          ((Item)this.ui.distanceTextItem).setLabel(new StringBuffer().append(LangStrings.getString(87)).append(" (").append(LangStrings.getString(237)).append(") ").toString());
          ((Item)this.ui.altitudeItem).setLabel(new StringBuffer().append(LangStrings.getString(23)).append(" (").append(LangStrings.getString(241)).append(") ").toString());
      } else {
          ((Item)this.ui.distanceTextItem).setLabel(new StringBuffer().append(LangStrings.getString(87)).append(" (").append(LangStrings.getString(238)).append(") ").toString());
          ((Item)this.ui.altitudeItem).setLabel(new StringBuffer().append(LangStrings.getString(23)).append(" (").append(LangStrings.getString(240)).append(") ").toString());
      }
      float distance = FileUtils.fromIntegerAndHundredths(((short[])this.tourData.fields[3])[0], ((byte[])this.tourData.fields[4])[0]);
      if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 1) {
          // Same kilometre-to-mile factor as the edit form.
          distance *= 0.6213712f;
      }
      this.ui.distanceTextItem.setText(String.valueOf(FileUtils.roundToDecimals(distance, 2)));
      ((Item)this.ui.distanceTextItem).addCommand(this.ui.okCommand);
      ((Item)this.ui.distanceTextItem).addCommand(this.ui.backCommand);
      ((Item)this.ui.distanceTextItem).setItemCommandListener(this);
      ((Item)this.ui.durationItem).setLabel(new StringBuffer().append(LangStrings.getString(68)).append("(").append("hhh:mm:ss").append(")").toString());
      // Hours, minutes and seconds are joined without padding: 1, 5 and 3 show as "1:5:3".
      this.ui.durationItem.setText(new StringBuffer().append(((short[])this.tourData.fields[5])[0]).append(":").append(((byte[])this.tourData.fields[6])[0]).append(":").append(((byte[])this.tourData.fields[7])[0]).toString());
      ((Item)this.ui.durationItem).addCommand(this.ui.okCommand);
      ((Item)this.ui.durationItem).addCommand(this.ui.backCommand);
      ((Item)this.ui.durationItem).setItemCommandListener(this);
      short altitude = ((short[])this.tourData.fields[16])[0];
      if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 1) {
          // Same metre-to-foot rounding as the edit form: 250 m shows as 820.
          altitude = (short)(int)FileUtils.roundToDecimals(altitude * 3.28084f, 2);
      }
      this.ui.altitudeItem.setText(String.valueOf(altitude));
      ((Item)this.ui.altitudeItem).addCommand(this.ui.okCommand);
      ((Item)this.ui.altitudeItem).addCommand(this.ui.backCommand);
      ((Item)this.ui.altitudeItem).setItemCommandListener(this);
      this.ui.builder.delete(0, this.ui.builder.length());
      this.ui.builder.append(((StringBuffer)this.tourData.fields[8]).toString());
      ((Item)this.ui.speedItem).setLabel(LangStrings.getString(149));
      if (!this.ui.builder.toString().trim().equals("null")) {
          ((Item)this.ui.speedItem).addCommand(this.ui.okCommand);
          ((Item)this.ui.speedItem).addCommand(this.ui.viewCommand);
          ((Item)this.ui.speedItem).addCommand(this.ui.backCommand);
          ((Item)this.ui.speedItem).setItemCommandListener(this);
      }
      ((Item)this.ui.distanceItem).setLabel(LangStrings.getString(207));
      // distanceItem shows lapCount, the record count from openTour.
      this.ui.distanceItem.setText(String.valueOf(this.lapCount));
      ((Item)this.ui.distanceItem).removeCommand(this.ui.confirmCommand);
      ((Item)this.ui.distanceItem).removeCommand(this.ui.continueCommand);
      ((Item)this.ui.distanceItem).addCommand(this.ui.okCommand);
      ((Item)this.ui.distanceItem).addCommand(this.ui.viewCommand);
      ((Item)this.ui.distanceItem).addCommand(this.ui.backCommand);
      ((Item)this.ui.distanceItem).setItemCommandListener(this);
      ((Item)this.ui.profileItem).setLabel(LangStrings.getString(200));
      this.ui.profileItem.setText(LangStrings.getString(86));
      ((Item)this.ui.profileItem).addCommand(this.ui.okCommand);
      ((Item)this.ui.profileItem).addCommand(this.ui.viewCommand);
      ((Item)this.ui.profileItem).addCommand(this.ui.backCommand);
      ((Item)this.ui.profileItem).setItemCommandListener(this);
      ((Item)this.ui.difficultyItem).setLabel(LangStrings.getString(148));
      // Slot 9 indexes unitLabels directly, so a value outside that array throws here.
      this.ui.difficultyItem.setText(DisplayController.unitLabels[((byte[])this.tourData.fields[9])[0]]);
      ((Item)this.ui.difficultyItem).addCommand(this.ui.okCommand);
      ((Item)this.ui.difficultyItem).addCommand(this.ui.backCommand);
      ((Item)this.ui.difficultyItem).setItemCommandListener(this);
      this.ui.scratchBuffer.delete(0, this.ui.scratchBuffer.length());
      ((Item)this.ui.averageItem).setLabel(LangStrings.getString(196));
      this.ui.scratchBuffer.append(((StringBuffer)this.tourData.fields[11]).toString());
      ((Item)this.ui.averageItem).removeCommand(this.ui.imageCommand);
      // An empty text marks no image, which makes showTourDetailsScreen omit averageItem.
      if (this.ui.scratchBuffer.toString().trim().equals("null")) {
          this.ui.averageItem.setText("");
      } else {
          this.ui.averageItem.setText(LangStrings.getString(86));
          ((Item)this.ui.averageItem).addCommand(this.ui.okCommand);
          ((Item)this.ui.averageItem).addCommand(this.ui.viewCommand);
          ((Item)this.ui.averageItem).addCommand(this.ui.backCommand);
          ((Item)this.ui.averageItem).setItemCommandListener(this);
      }
      ((Item)this.ui.photosItem).setLabel(LangStrings.getString(55));
      this.ui.photosItem.setText(LangStrings.getString(86));
      ((Item)this.ui.photosItem).addCommand(this.ui.okCommand);
      ((Item)this.ui.photosItem).addCommand(this.ui.viewCommand);
      ((Item)this.ui.photosItem).addCommand(this.ui.backCommand);
      ((Item)this.ui.photosItem).setItemCommandListener(this);
  }
  
  /**
   * Strips every command and listener the two form builders put on the edit items, so the next
   * builder starts without leftovers. Removing a command that is not on an item has no effect; any
   * exception ends the removals quietly.
   */
  public void clearEditCommands() {
      try {
          ((Item)this.ui.sortGroup).removeCommand(this.ui.nextCommand);
          ((Item)this.ui.sortGroup).removeCommand(this.ui.applyCommand);
          ((Item)this.ui.sortGroup).removeCommand(this.ui.backCommand);
          ((Item)this.ui.nameField).removeCommand(this.ui.nextCommand);
          ((Item)this.ui.nameField).removeCommand(this.ui.applyCommand);
          ((Item)this.ui.nameField).removeCommand(this.ui.backCommand);
          ((Item)this.ui.nameField).setItemCommandListener(null);
          ((Item)this.ui.noteField).removeCommand(this.ui.nextCommand);
          ((Item)this.ui.noteField).removeCommand(this.ui.applyCommand);
          ((Item)this.ui.noteField).removeCommand(this.ui.backCommand);
          ((Item)this.ui.noteField).setItemCommandListener(null);
          ((Item)this.ui.tourStartField).removeCommand(this.ui.nextCommand);
          ((Item)this.ui.tourStartField).removeCommand(this.ui.applyCommand);
          ((Item)this.ui.tourStartField).removeCommand(this.ui.backCommand);
          ((Item)this.ui.tourStartField).setItemCommandListener(null);
          ((Item)this.ui.tourEndField).removeCommand(this.ui.nextCommand);
          ((Item)this.ui.tourEndField).removeCommand(this.ui.applyCommand);
          ((Item)this.ui.tourEndField).removeCommand(this.ui.backCommand);
          ((Item)this.ui.tourEndField).setItemCommandListener(null);
          ((Item)this.ui.timeField).removeCommand(this.ui.nextCommand);
          ((Item)this.ui.timeField).removeCommand(this.ui.applyCommand);
          ((Item)this.ui.timeField).removeCommand(this.ui.backCommand);
          ((Item)this.ui.timeField).setItemCommandListener(null);
          ((Item)this.ui.prefs).removeCommand(this.ui.nextCommand);
          ((Item)this.ui.prefs).removeCommand(this.ui.applyCommand);
          ((Item)this.ui.prefs).removeCommand(this.ui.backCommand);
          ((Item)this.ui.prefs).setItemCommandListener(null);
          ((Item)this.ui.heartRateField).removeCommand(this.ui.nextCommand);
          ((Item)this.ui.heartRateField).removeCommand(this.ui.applyCommand);
          ((Item)this.ui.heartRateField).removeCommand(this.ui.backCommand);
          ((Item)this.ui.heartRateField).setItemCommandListener(null);
          ((Item)this.ui.speedItem).removeCommand(this.ui.nextCommand);
          ((Item)this.ui.speedItem).removeCommand(this.ui.applyCommand);
          ((Item)this.ui.speedItem).removeCommand(this.ui.pauseCommand);
          ((Item)this.ui.speedItem).removeCommand(this.ui.backCommand);
          ((Item)this.ui.speedItem).removeCommand(this.ui.viewCommand);
          ((Item)this.ui.speedItem).setItemCommandListener(null);
          ((Item)this.ui.averageItem).removeCommand(this.ui.viewCommand);
          ((Item)this.ui.averageItem).removeCommand(this.ui.nextCommand);
          ((Item)this.ui.averageItem).removeCommand(this.ui.applyCommand);
          ((Item)this.ui.averageItem).removeCommand(this.ui.imageCommand);
          ((Item)this.ui.averageItem).removeCommand(this.ui.backCommand);
          ((Item)this.ui.averageItem).setItemCommandListener(null);
          ((Item)this.ui.distanceItem).removeCommand(this.ui.viewCommand);
          ((Item)this.ui.distanceItem).removeCommand(this.ui.continueCommand);
          ((Item)this.ui.distanceItem).removeCommand(this.ui.nextCommand);
          ((Item)this.ui.distanceItem).removeCommand(this.ui.applyCommand);
          ((Item)this.ui.distanceItem).removeCommand(this.ui.confirmCommand);
          ((Item)this.ui.distanceItem).removeCommand(this.ui.backCommand);
          ((Item)this.ui.distanceItem).setItemCommandListener(null);
      } catch (Exception e) {}
  }
  
  /**
   * Removes the commands and listeners restoreTour placed on the detail items; row 2 of the
   * details menu calls it before leaving for the cockpit.
   */
  public void handleBackKey() {
      ((Item)this.ui.nameItem).removeCommand(this.ui.okCommand);
      ((Item)this.ui.nameItem).removeCommand(this.ui.backCommand);
      ((Item)this.ui.nameItem).setItemCommandListener(null);
      ((Item)this.ui.authorItem).removeCommand(this.ui.okCommand);
      ((Item)this.ui.authorItem).removeCommand(this.ui.backCommand);
      ((Item)this.ui.authorItem).setItemCommandListener(null);
      ((Item)this.ui.startItem).removeCommand(this.ui.okCommand);
      ((Item)this.ui.startItem).removeCommand(this.ui.backCommand);
      ((Item)this.ui.startItem).setItemCommandListener(null);
      ((Item)this.ui.endItem).removeCommand(this.ui.okCommand);
      ((Item)this.ui.endItem).removeCommand(this.ui.backCommand);
      ((Item)this.ui.endItem).setItemCommandListener(null);
      ((Item)this.ui.distanceTextItem).removeCommand(this.ui.okCommand);
      ((Item)this.ui.distanceTextItem).removeCommand(this.ui.backCommand);
      ((Item)this.ui.distanceTextItem).setItemCommandListener(null);
      ((Item)this.ui.durationItem).removeCommand(this.ui.okCommand);
      ((Item)this.ui.durationItem).removeCommand(this.ui.backCommand);
      ((Item)this.ui.durationItem).setItemCommandListener(null);
      ((Item)this.ui.altitudeItem).removeCommand(this.ui.okCommand);
      ((Item)this.ui.altitudeItem).removeCommand(this.ui.backCommand);
      ((Item)this.ui.altitudeItem).setItemCommandListener(null);
      ((Item)this.ui.speedItem).removeCommand(this.ui.okCommand);
      ((Item)this.ui.speedItem).removeCommand(this.ui.viewCommand);
      ((Item)this.ui.speedItem).removeCommand(this.ui.backCommand);
      ((Item)this.ui.speedItem).setItemCommandListener(null);
      ((Item)this.ui.distanceItem).removeCommand(this.ui.okCommand);
      ((Item)this.ui.distanceItem).removeCommand(this.ui.viewCommand);
      ((Item)this.ui.distanceItem).removeCommand(this.ui.backCommand);
      ((Item)this.ui.distanceItem).setItemCommandListener(null);
      ((Item)this.ui.profileItem).removeCommand(this.ui.okCommand);
      ((Item)this.ui.profileItem).removeCommand(this.ui.viewCommand);
      ((Item)this.ui.profileItem).removeCommand(this.ui.backCommand);
      ((Item)this.ui.profileItem).setItemCommandListener(null);
      ((Item)this.ui.difficultyItem).removeCommand(this.ui.okCommand);
      ((Item)this.ui.difficultyItem).removeCommand(this.ui.backCommand);
      ((Item)this.ui.difficultyItem).setItemCommandListener(null);
      ((Item)this.ui.averageItem).removeCommand(this.ui.okCommand);
      ((Item)this.ui.averageItem).removeCommand(this.ui.viewCommand);
      ((Item)this.ui.averageItem).removeCommand(this.ui.backCommand);
      ((Item)this.ui.averageItem).setItemCommandListener(null);
      ((Item)this.ui.photosItem).removeCommand(this.ui.okCommand);
      ((Item)this.ui.photosItem).removeCommand(this.ui.viewCommand);
      ((Item)this.ui.photosItem).removeCommand(this.ui.backCommand);
      ((Item)this.ui.photosItem).setItemCommandListener(null);
  }
  
  /**
   * Strips speedItem and averageItem of both modes' commands; addNewItemCommands or
   * addEditItemCommands then puts back one mode's set.
   */
  public void removeItemCommands() {
      ((Item)this.ui.speedItem).removeCommand(this.ui.nextCommand);
      ((Item)this.ui.speedItem).removeCommand(this.ui.applyCommand);
      ((Item)this.ui.speedItem).removeCommand(this.ui.pauseCommand);
      ((Item)this.ui.speedItem).removeCommand(this.ui.backCommand);
      ((Item)this.ui.speedItem).setItemCommandListener(null);
      ((Item)this.ui.averageItem).removeCommand(this.ui.nextCommand);
      ((Item)this.ui.averageItem).removeCommand(this.ui.applyCommand);
      ((Item)this.ui.averageItem).removeCommand(this.ui.imageCommand);
      ((Item)this.ui.averageItem).removeCommand(this.ui.backCommand);
      ((Item)this.ui.averageItem).setItemCommandListener(null);
  }
  
  /**
   * Gives the two items the new-tour set with nextCommand, matching fillEditForm.
   */
  public void addNewItemCommands() {
      ((Item)this.ui.averageItem).addCommand(this.ui.nextCommand);
      ((Item)this.ui.averageItem).addCommand(this.ui.imageCommand);
      ((Item)this.ui.averageItem).addCommand(this.ui.backCommand);
      ((Item)this.ui.averageItem).setItemCommandListener(this);
      ((Item)this.ui.speedItem).addCommand(this.ui.nextCommand);
      ((Item)this.ui.speedItem).addCommand(this.ui.pauseCommand);
      ((Item)this.ui.speedItem).addCommand(this.ui.backCommand);
      ((Item)this.ui.speedItem).setItemCommandListener(this);
  }
  
  /**
   * Gives the two items the edit set with applyCommand, matching fillEditFormFromTour.
   */
  public void addEditItemCommands() {
      ((Item)this.ui.speedItem).addCommand(this.ui.applyCommand);
      ((Item)this.ui.speedItem).addCommand(this.ui.pauseCommand);
      ((Item)this.ui.speedItem).addCommand(this.ui.backCommand);
      ((Item)this.ui.speedItem).setItemCommandListener(this);
      ((Item)this.ui.averageItem).addCommand(this.ui.applyCommand);
      ((Item)this.ui.averageItem).addCommand(this.ui.imageCommand);
      ((Item)this.ui.averageItem).addCommand(this.ui.backCommand);
      ((Item)this.ui.averageItem).setItemCommandListener(this);
  }
  
  /**
   * Starts the trip named in logText, then, if its distance is above zero, saves an empty record
   * under "<title>_tour" and copies the recording's table from rideStorage to tourStorage under
   * that name. A zero or negative distance returns pendingAction before anything is saved, and any
   * exception does the same. dirty is cleared first, copyMade only on success.
   */
  public byte importRecordedTour() {
      byte state = DisplayController.state;
      this.ui.dirty = false;
      try {
          BikeOMeter.sensorStore.startTrip(DisplayController.logText.toString().trim());
          // The check reads the defaults that startTrip has just filled in.
          if (FileUtils.fromIntegerAndHundredths(((short[])TripRecorder.rideRecord.fields[16])[0], ((byte[])TripRecorder.rideRecord.fields[17])[0]) <= 0.0f) {
              return DisplayController.pendingAction;
          }
          this.tourData.resetState();
          this.tourData.saveRecord(BikeOMeter.rideStorage, new StringBuffer().append(this.ui.currentTitle).append("_tour").toString());
          // The table copied is the one getTripName gives for the recording name.
          String recordingPath = BikeOMeter.sensorStore.getTripName(DisplayController.logText.toString().trim());
          this.ui.rideStore.copyTable(BikeOMeter.rideStorage, BikeOMeter.tourStorage, recordingPath, new StringBuffer().append(this.ui.currentTitle).append("_tour").toString());
          this.copyMade = false;
      } catch (Exception e) {
          state = DisplayController.pendingAction;
      }
      return state;
  }
  
  /**
   * Prepares and shows the new-tour form in one step.
   */
  public void startNewTour() {
      this.fillEditForm();
      this.showTourForm();
  }
  
  /**
   * Closes both storages, ignoring errors, then shows strings 75 and 30 with code 19, whose close
   * leads to state 508.
   */
  public void showStorageError() {
      try {
          BikeOMeter.rideStorage.close();
          BikeOMeter.tourStorage.close();
      } catch (Exception e) {}
      this.ui.showMessage("", new StringBuffer().append(LangStrings.getString(75)).append(" ").append(LangStrings.getString(30)).toString(), (short)19, this);
  }
  
  public void showTourForm() {
      // Lays the edit items out on mainForm with spacers between them and sets rideIndex 20, the
      // value every form branch tests. The title follows the mode: string 82 for editing (mapMode
      // 29), 204 for a copyMade new tour, 54 otherwise. The form is its own item-state listener,
      // so itemStateChanged can mark it dirty.
      this.ui.mainForm.deleteAll();
      this.ui.removeAllCommands(this.ui.mainForm);
      if (this.ui.mapMode == 29) {
          ((Displayable)this.ui.mainForm).setTitle(LangStrings.getString(82));
      } else if (this.copyMade) {
          ((Displayable)this.ui.mainForm).setTitle(LangStrings.getString(204));
      } else {
          ((Displayable)this.ui.mainForm).setTitle(LangStrings.getString(54));
      }
      ((Form)this.ui.mainForm).append(this.ui.nameField);
      ((Form)this.ui.mainForm).append(this.ui.spacerTop);
      ((Form)this.ui.mainForm).append(this.ui.tourStartField);
      ((Form)this.ui.mainForm).append(this.ui.spacerBottom);
      ((Form)this.ui.mainForm).append(this.ui.tourEndField);
      ((Form)this.ui.mainForm).append(this.ui.spacerLeft);
      ((Form)this.ui.mainForm).append(this.ui.timeField);
      ((Form)this.ui.mainForm).append(this.ui.spacerRight);
      ((Form)this.ui.mainForm).append(this.ui.prefs);
      ((Form)this.ui.mainForm).append(this.ui.spacerHeader);
      ((Form)this.ui.mainForm).append(this.ui.heartRateField);
      ((Form)this.ui.mainForm).append(this.ui.spacerFooter);
      ((Form)this.ui.mainForm).append(this.ui.distanceItem);
      ((Form)this.ui.mainForm).append(this.ui.spacerRow1);
      ((Form)this.ui.mainForm).append(this.ui.sortGroup);
      ((Form)this.ui.mainForm).append(this.ui.spacerRow2);
      // speedItem shows builder's text, or placeholder string 205 as the empty text.
      this.ui.setShortText(this.ui.speedItem, this.ui.builder.toString(), new StringBuffer().append("<").append(LangStrings.getString(205)).append(">").toString());
      ((Form)this.ui.mainForm).append(this.ui.speedItem);
      ((Item)this.ui.speedItem).setItemCommandListener(this);
      ((Form)this.ui.mainForm).append(this.ui.spacerRow3);
      ((Form)this.ui.mainForm).append(this.ui.averageItem);
      ((Item)this.ui.averageItem).setItemCommandListener(this);
      ((Form)this.ui.mainForm).append(this.ui.spacerRow4);
      ((Form)this.ui.mainForm).append(this.ui.noteField);
      ((Displayable)this.ui.mainForm).addCommand(this.ui.cancelCommand);
      ((Displayable)this.ui.mainForm).setCommandListener(this);
      ((Form)this.ui.mainForm).setItemStateListener(this);
      // lastScreen and rideIndex both record the form as current.
      DisplayController.lastScreen = 20;
      DisplayController.rideIndex = 20;
      BikeOMeter.currentScreen = this.ui.mainForm;
      this.ui.display.setCurrent(this.ui.mainForm);
  }
  
  /**
   * Lays out the detail items filled by restoreTour and sets rideIndex 30. Text, image and note
   * items are added only when they hold a value: builder not "null", averageItem text not empty,
   * and authorItem neither "null" nor empty.
   */
  public void showTourDetailsScreen() {
      this.ui.mainForm.deleteAll();
      this.ui.removeAllCommands(this.ui.mainForm);
      ((Form)this.ui.mainForm).append(this.ui.nameItem);
      ((Form)this.ui.mainForm).append(this.ui.spacerTop);
      ((Form)this.ui.mainForm).append(this.ui.distanceTextItem);
      ((Form)this.ui.mainForm).append(this.ui.spacerBottom);
      ((Form)this.ui.mainForm).append(this.ui.durationItem);
      ((Form)this.ui.mainForm).append(this.ui.spacerLeft);
      ((Form)this.ui.mainForm).append(this.ui.distanceItem);
      ((Form)this.ui.mainForm).append(this.ui.spacerRight);
      ((Form)this.ui.mainForm).append(this.ui.profileItem);
      ((Form)this.ui.mainForm).append(this.ui.spacerHeader);
      ((Form)this.ui.mainForm).append(this.ui.altitudeItem);
      ((Form)this.ui.mainForm).append(this.ui.spacerFooter);
      ((Form)this.ui.mainForm).append(this.ui.startItem);
      ((Form)this.ui.mainForm).append(this.ui.spacerRow1);
      ((Form)this.ui.mainForm).append(this.ui.endItem);
      ((Form)this.ui.mainForm).append(this.ui.spacerRow2);
      ((Form)this.ui.mainForm).append(this.ui.difficultyItem);
      ((Form)this.ui.mainForm).append(this.ui.spacerRow4);
      if (!this.ui.builder.toString().trim().equals("null")) {
          // The details view uses an empty placeholder, unlike the form's string 205.
          this.ui.setShortText(this.ui.speedItem, this.ui.builder.toString(), "");
          ((Form)this.ui.mainForm).append(this.ui.speedItem);
          ((Form)this.ui.mainForm).append(this.ui.spacerRow5);
      }
      ((Form)this.ui.mainForm).append(this.ui.photosItem);
      ((Form)this.ui.mainForm).append(this.ui.spacerRow6);
      if (!this.ui.averageItem.getText().trim().equals("")) {
          ((Form)this.ui.mainForm).append(this.ui.averageItem);
          ((Form)this.ui.mainForm).append(this.ui.spacerRow7);
      }
      if (!this.ui.authorItem.getText().trim().equals("null") && !this.ui.authorItem.getText().trim().equals("")) {
          ((Form)this.ui.mainForm).append(this.ui.authorItem);
          ((Form)this.ui.mainForm).append(this.ui.spacerRow8);
      }
      ((Displayable)this.ui.mainForm).addCommand(this.ui.cancelCommand);
      ((Displayable)this.ui.mainForm).setCommandListener(this);
      DisplayController.rideIndex = 30;
      ((Displayable)this.ui.mainForm).setTitle(new StringBuffer().append(LangStrings.getString(84)).append(" ").append(LangStrings.getString(169)).toString());
      BikeOMeter.currentScreen = this.ui.mainForm;
      this.ui.display.setCurrent(this.ui.mainForm);
  }
  
  /**
   * Closes the current tour, then goes back to whichever screen started the form. commandLock is
   * set only by showSettingsMenu; without it, reportView is shown.
   */
  public void finishEdit() {
      // The tour is unpublished under the track screen's current title before any screen changes.
      this.tourData.unpublishTour(BikeOMeter.trackScreen.currentTitle);
      if (DisplayController.commandLock) {
          if (this.copyMade) {
              this.showSettingsMenu();
          } else {
              this.showTourList(false);
          }
      } else {
          this.ui.reportView.show();
      }
      // The edit commands are stripped after the next screen is set.
      this.clearEditCommands();
  }
  
  /**
   * Shows three rows (strings 31, 200 and 152) handled by the rideIndex 126 branches: details,
   * state 18 or state 3.
   */
  public void showDetailsMenu() {
      ((List)this.ui.rideList).deleteAll();
      this.ui.removeAllCommands(this.ui.rideList);
      ((List)this.ui.rideList).append(LangStrings.getString(31), null);
      ((List)this.ui.rideList).append(LangStrings.getString(200), null);
      ((List)this.ui.rideList).append(LangStrings.getString(152), null);
      ((Displayable)this.ui.rideList).addCommand(this.ui.cancelCommand);
      DisplayController.rideIndex = 126;
      ((Displayable)this.ui.rideList).setCommandListener(this);
      ((Displayable)this.ui.rideList).setTitle(new StringBuffer().append(LangStrings.getString(84)).append(" ").append(LangStrings.getString(169)).toString());
      BikeOMeter.currentScreen = this.ui.rideList;
      this.ui.display.setCurrent(this.ui.rideList);
  }
  
  /**
   * Counts the records under "<title>_tour" and reads them into DisplayController.valueCodes,
   * speeds and menuItems, all sized to that count. The arrays are replaced even for a count of 0,
   * and tourCount is overwritten with the count. Any exception returns pendingAction.
   */
  public byte loadWaypoints() {
      byte state = DisplayController.state;
      try {
          this.tourCount = this.tourData.countRecords(BikeOMeter.rideStorage, new StringBuffer().append(this.ui.currentTitle).append("_tour").toString());
          DisplayController.menuItems = new String[this.tourCount];
          DisplayController.valueCodes = new int[this.tourCount];
          DisplayController.speeds = new float[this.tourCount];
          if (this.tourCount > 0) {
              this.tourData.readRecords(BikeOMeter.rideStorage, new StringBuffer().append(this.ui.currentTitle).append("_tour").toString(), DisplayController.valueCodes, DisplayController.speeds, DisplayController.menuItems);
          }
      } catch (Exception e) {
          state = DisplayController.pendingAction;
      }
      return state;
  }
  
  /**
   * Shows row 0 (string 206) followed by one row per waypoint label, selects index clamped to the
   * last row, and offers pause and change only when a waypoint row is selected. Example: 4
   * waypoints make 5 rows, so index 7 becomes 4. With withAlert true, infoAlert is shown first and
   * rideList follows when it closes.
   */
  public void showWaypointList(int index, boolean withAlert) {
      String[] items = new String[this.tourCount + 1];
      items[0] = LangStrings.getString(206);
      if (this.tourCount > 0) {
          // Row n shows label n - 1, the offset loadWaypoint uses.
          for (int n = 1; n <= this.tourCount; n++) {
              items[n] = DisplayController.menuItems[n - 1];
          }
      }
      ((List)this.ui.rideList).deleteAll();
      this.ui.removeAllCommands(this.ui.rideList);
      this.ui.fillList(this.ui.rideList, items);
      if (index >= ((List)this.ui.rideList).size()) {
          index = ((List)this.ui.rideList).size() - 1;
      }
      // If selecting still fails, row 0 is used.
      try {
          ((List)this.ui.rideList).setSelectedIndex(index, true);
      } catch (Exception e) {
          ((List)this.ui.rideList).setSelectedIndex(0, true);
      }
      // Highlight moves go to highlightStateChanged, which adds or drops pause and change as the
      // row changes.
      this.ui.rideList.setXListStateListener(this);
      if (((List)this.ui.rideList).getSelectedIndex() > 0) {
          ((Displayable)this.ui.rideList).addCommand(this.ui.pauseCommand);
          ((Displayable)this.ui.rideList).addCommand(this.ui.exitCommand);
          ((Displayable)this.ui.rideList).addCommand(this.ui.changeCommand);
      } else {
          ((Displayable)this.ui.rideList).addCommand(this.ui.exitCommand);
      }
      ((Displayable)this.ui.rideList).addCommand(this.ui.cancelCommand);
      // rideIndex 25 routes this list's commands to the waypoint branches of commandAction.
      DisplayController.rideIndex = 25;
      ((Displayable)this.ui.rideList).setCommandListener(this);
      ((Displayable)this.ui.rideList).setTitle(LangStrings.getString(207));
      BikeOMeter.currentScreen = this.ui.rideList;
      if (withAlert) {
          this.ui.display.setCurrent(this.ui.infoAlert, this.ui.rideList);
      } else {
          this.ui.display.setCurrent(this.ui.rideList);
      }
  }
  
  public void update() {}
  
  /**
   * selectedTour is a list row, and waypoint arrays are 0-based, so row n reads offset n - 1. Row
   * 1 (the first waypoint) also sets hasPending.
   */
  public byte loadWaypoint() {
      byte state = DisplayController.state;
      try {
          if (this.selectedTour == 1) {
              DisplayController.hasPending = true;
          } else {
              DisplayController.hasPending = false;
          }
          DisplayController.lapIndex = this.selectedTour;
          // lapIndex ends as the 0-based offset: row 3 gives 2.
          DisplayController.lapIndex = this.selectedTour - 1;
          this.ui.rideStore.resetBuffers();
          // The record is read by its code from valueCodes, and its slots 0, 9, 10 and 11 are
          // copied into the ui buffers below. A row with no matching array entry throws and
          // returns pendingAction.
          this.tourData.readRecordAt(BikeOMeter.rideStorage, new StringBuffer().append(this.ui.currentTitle).append("_tour").toString(), this.ui.rideStore, DisplayController.valueCodes[this.selectedTour - 1]);
          this.ui.itemIndex = DisplayController.valueCodes[this.selectedTour - 1];
          this.ui.textBuffer.delete(0, this.ui.textBuffer.length());
          this.ui.titleBuffer.delete(0, this.ui.titleBuffer.length());
          this.ui.rideBuffer.delete(0, this.ui.rideBuffer.length());
          this.ui.textBuffer.append(((StringBuffer)this.ui.rideStore.fields[0]).toString());
          this.ui.titleBuffer.append(((StringBuffer)this.ui.rideStore.fields[9]).toString());
          this.ui.rideBuffer.append(((StringBuffer)this.ui.rideStore.fields[10]).toString());
          this.ui.pathBuffer.delete(0, this.ui.pathBuffer.length());
          this.ui.pathBuffer.append(((StringBuffer)this.ui.rideStore.fields[11]).toString());
          this.ui.groupIndex = 74;
      } catch (Exception e) {
          state = DisplayController.pendingAction;
      }
      return state;
  }
  
  /**
   * Empties the summary view's file list before showing its menu.
   */
  public void openSummary() {
      this.ui.getSummaryView().clearFileList();
      this.ui.getSummaryView().showMenu();
  }
  
  /**
   * Calls moveRecord with the codes of the row above and of the selected row, after setting
   * lapIndex to the selected offset. Row 1 has no row above, so index -1 throws and the catch
   * skips the move. modified is cleared in every case.
   */
  public void deleteSelectedWaypoint() {
      DisplayController.lapIndex = this.selectedTour - 1;
      try {
          this.tourData.moveRecord(BikeOMeter.rideStorage, new StringBuffer().append(this.ui.currentTitle).append("_tour").toString(), DisplayController.valueCodes[this.selectedTour - 2], DisplayController.valueCodes[this.selectedTour - 1]);
      } catch (Exception e) {}
      DisplayController.modified = false;
  }
  
  /**
   * Any user change on the edit form (rideIndex 20) marks it dirty, which makes cancel ask before
   * leaving.
   */
  public void itemStateChanged(Item item) {
      if (DisplayController.rideIndex == 20 && !this.ui.dirty) {
          this.ui.dirty = true;
      }
      // the end field follows the start field while the start is edited
      if (DisplayController.rideIndex == 20 && item == this.ui.tourStartField) {
          this.ui.tourEndField.setString(this.ui.tourStartField.getString());
      }
  }
  
  /**
   * Opens noteBox with text and a length limit. When the text is longer than the limit setString
   * throws and the box opens empty; null also opens it empty. OK and cancel reach the rideIndex 23
   * branches, so the caller sets rideIndex 23 first.
   */
  public void showNoteBox(String text, int maxSize) {
      this.ui.noteBox.setMaxSize(maxSize);
      try {
          this.ui.noteBox.setString(text);
      } catch (Exception e) {
          this.ui.noteBox.setString("");
      }
      ((Displayable)this.ui.noteBox).addCommand(this.ui.okCommand);
      ((Displayable)this.ui.noteBox).addCommand(this.ui.cancelCommand);
      ((Displayable)this.ui.noteBox).setCommandListener(this);
      BikeOMeter.currentScreen = this.ui.noteBox;
      this.ui.display.setCurrent(this.ui.noteBox);
  }
  
  /**
   * Copies the form into tourData and writes it under "<title>_tour", then adds the name to the
   * tour index. Empty text becomes the "null" marker. A parse error or store failure returns
   * pendingAction, and the garbage collector runs either way.
   */
  public byte saveNewTour() {
      byte state = DisplayController.state;
      try {
          ((Displayable)this.ui.mainForm).setCommandListener(null);
          ((StringBuffer)this.tourData.fields[0]).delete(0, ((StringBuffer)this.tourData.fields[0]).length());
          ((StringBuffer)this.tourData.fields[0]).append(this.ui.nameField.getString().trim());
          ((StringBuffer)this.tourData.fields[1]).delete(0, ((StringBuffer)this.tourData.fields[1]).length());
          ((StringBuffer)this.tourData.fields[1]).append(this.ui.tourStartField.getString());
          ((StringBuffer)this.tourData.fields[2]).delete(0, ((StringBuffer)this.tourData.fields[2]).length());
          ((StringBuffer)this.tourData.fields[2]).append(this.ui.tourEndField.getString());
          ((StringBuffer)this.tourData.fields[8]).delete(0, ((StringBuffer)this.tourData.fields[8]).length());
          ((StringBuffer)this.tourData.fields[15]).delete(0, ((StringBuffer)this.tourData.fields[15]).length());
          // builder empty after trimming means no text, stored as "null".
          if (this.ui.builder.toString().trim().length() > 0) {
              ((StringBuffer)this.tourData.fields[8]).append(this.ui.builder.toString());
          } else {
              ((StringBuffer)this.tourData.fields[8]).append("null");
          }
          if (this.ui.noteField.getString().trim().length() > 0) {
              ((StringBuffer)this.tourData.fields[15]).append(this.ui.noteField.getString());
          } else {
              ((StringBuffer)this.tourData.fields[15]).append("null");
          }
          ((StringBuffer)this.tourData.fields[10]).delete(0, ((StringBuffer)this.tourData.fields[10]).length());
          ((StringBuffer)this.tourData.fields[10]).append("null");
          ((StringBuffer)this.tourData.fields[11]).delete(0, ((StringBuffer)this.tourData.fields[11]).length());
          // The placeholder text on averageItem means no image was picked, so slot 11 gets "null";
          // otherwise the path in scratchBuffer.
          if (this.ui.averageItem.getText().trim().equals(new StringBuffer().append("<").append(LangStrings.getString(195)).append(">").toString())) {
              ((StringBuffer)this.tourData.fields[11]).append("null");
          } else {
              ((StringBuffer)this.tourData.fields[11]).append(this.ui.scratchBuffer.toString());
          }
          ((StringBuffer)this.tourData.fields[12]).delete(0, ((StringBuffer)this.tourData.fields[12]).length());
          ((StringBuffer)this.tourData.fields[12]).append("null");
          ((byte[])this.tourData.fields[9])[0] = (byte)this.ui.sortGroup.getSelectedIndex();
          float altitude;
          if (this.ui.heartRateField.getString().trim().length() > 0) {
              // Short.parseShort rejects decimals and values above 32767; validateForm has already
              // limited the range to 0 to 10000.
              altitude = Short.parseShort(this.ui.heartRateField.getString().trim());
          } else {
              altitude = 0.0f;
          }
          float distance = Float.parseFloat(this.ui.formatDecimal(this.ui.timeField.getString().trim()));
          if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 1) {
              // 1.609344 turns miles into kilometres and 0.3048 feet into metres. Example: 6.2
              // miles give 9.98; 1000 feet give 304.8, stored as 304.
              distance = FileUtils.roundToDecimals(distance * 1.609344f, 2);
              altitude = FileUtils.roundToDecimals(altitude * 0.3048f, 2);
          }
          // speedLimit is the smallest distance stored: fillEditForm sets it to the ride's
          // distance, openTourForEdit to the summed record distance. Example: limit 12.5 and entry
          // 10 store 12.5.
          if (distance < DisplayController.speedLimit) {
              distance = DisplayController.speedLimit;
          }
          ((short[])this.tourData.fields[16])[0] = (short)(int)altitude;
          ((short[])this.tourData.fields[3])[0] = (short)(int)distance;
          ((byte[])this.tourData.fields[4])[0] = FileUtils.fractionHundredths(distance);
          ((short[])this.tourData.fields[5])[0] = this.ui.prefs.getHours();
          ((byte[])this.tourData.fields[6])[0] = this.ui.prefs.getMinutes();
          ((byte[])this.tourData.fields[7])[0] = this.ui.prefs.getSeconds();
          ((int[])this.tourData.fields[13])[0] = 2;
          ((StringBuffer)this.tourData.fields[14]).delete(0, ((StringBuffer)this.tourData.fields[14]).length());
          ((StringBuffer)this.tourData.fields[14]).append("");
          // A rideStore record is created from the start field only for a copyMade tour, unless
          // skipCopy is set.
          if (this.copyMade && !this.skipCopy) {
              this.ui.rideStore.createRecord(BikeOMeter.rideStorage, this.ui.tourStartField.getString().trim(), new StringBuffer().append(this.ui.currentTitle).append("_tour").toString());
          }
          // updateRecord overwrites the empty record that createTour or importRecordedTour saved
          // under the same name.
          this.tourData.updateRecord(BikeOMeter.rideStorage, new StringBuffer().append(this.ui.currentTitle).append("_tour").toString());
          // The index entry maps the new name to the current title, the value lookupValue returns
          // later.
          this.tourRepository.addEntry(BikeOMeter.rideStorage, this.ui.nameField.getString().trim(), this.ui.currentTitle, 1.0f, (byte)0);
      } catch (Exception e) {
          state = DisplayController.pendingAction;
      }
      System.gc();
      return state;
  }
  
  public void showResultMessage() {
      // String 214 with code 42; closing it leads to state 36.
      this.ui.showMessage("", LangStrings.getString(214), (short)42, this);
  }
  
  public void showAlternateResultMessage() {
      // String 215 with code 42, handled like showResultMessage.
      this.ui.showMessage("", LangStrings.getString(215), (short)42, this);
  }
  
  public void showErrorMessage() {
      // String 75 with code 42, handled like showResultMessage.
      this.ui.showMessage("", LangStrings.getString(75), (short)42, this);
  }
  
  /**
   * Checks the edit form in order and stops at the first problem: the four required fields, the
   * isSafeText checks, a taken name, the distance range 0 to 9999.99 and, when given, the altitude
   * range 0 to 10000 and the note text. Each failure stores the field in focusItem, shows a
   * message with code 41 and returns pendingAction; success strips the edit commands and returns
   * DisplayController.state.
   */
  public int validateForm() {
      if (this.ui.nameField.getString().trim().length() <= 0) {
          this.ui.focusItem = this.ui.nameField;
          this.ui.showMessage("", LangStrings.getString(91), (short)41, this);
          return DisplayController.pendingAction;
      }
      if (this.ui.tourStartField.getString().trim().length() <= 0) {
          this.ui.focusItem = this.ui.tourStartField;
          this.ui.showMessage("", LangStrings.getString(91), (short)41, this);
          return DisplayController.pendingAction;
      }
      if (this.ui.tourEndField.getString().trim().length() <= 0) {
          this.ui.focusItem = this.ui.tourEndField;
          this.ui.showMessage("", LangStrings.getString(91), (short)41, this);
          return DisplayController.pendingAction;
      }
      if (this.ui.timeField.getString().trim().length() <= 0) {
          this.ui.focusItem = this.ui.timeField;
          this.ui.showMessage("", LangStrings.getString(91), (short)41, this);
          return DisplayController.pendingAction;
      }
      if (!DisplayController.isSafeText(this.ui.nameField.getString())) {
          this.ui.focusItem = this.ui.nameField;
          this.ui.showMessage("", LangStrings.getString(115), (short)41, this);
          return DisplayController.pendingAction;
      }
      // The taken-name check is skipped while the name equals the tour's own name in csvBuffer, so
      // an edit may keep its name; any result from indexOfTour above -1 counts as taken.
      if (!this.ui.csvBuffer.toString().trim().equals(this.ui.nameField.getString().trim()) && this.indexOfTour(this.ui.nameField.getString().trim()) > -1) {
          this.ui.focusItem = this.ui.nameField;
          this.ui.showMessage(LangStrings.getString(208), LangStrings.getString(213), (short)41, this);
          return DisplayController.pendingAction;
      }
      if (!DisplayController.isSafeText(this.ui.tourStartField.getString())) {
          this.ui.focusItem = this.ui.tourStartField;
          this.ui.showMessage("", LangStrings.getString(115), (short)41, this);
          return DisplayController.pendingAction;
      }
      if (!DisplayController.isSafeText(this.ui.tourEndField.getString())) {
          this.ui.focusItem = this.ui.tourEndField;
          this.ui.showMessage("", LangStrings.getString(115), (short)41, this);
          return DisplayController.pendingAction;
      }
      // The range check runs on the raw text, before any mile conversion in the save methods.
      if (!this.ui.isFloatInRange(this.ui.timeField.getString(), 0.0f, 9999.99f)) {
          this.ui.focusItem = this.ui.timeField;
          this.ui.showMessage("", LangStrings.getString(115), (short)41, this);
          return DisplayController.pendingAction;
      }
      if (this.ui.heartRateField.getString().trim().length() > 0 && !this.ui.isIntInRange(this.ui.heartRateField.getString(), 0, 10000)) {
          this.ui.focusItem = this.ui.heartRateField;
          this.ui.showMessage("", LangStrings.getString(115), (short)41, this);
          return DisplayController.pendingAction;
      }
      if (this.ui.noteField.getString().trim().length() > 0 && !DisplayController.isSafeText(this.ui.noteField.getString())) {
          this.ui.focusItem = this.ui.noteField;
          this.ui.showMessage("", LangStrings.getString(115), (short)41, this);
          return DisplayController.pendingAction;
      }
      this.clearEditCommands();
      return DisplayController.state;
  }
  
  /**
   * Reloads the tour record, overwrites the fields the edit form shows and writes it back; slots
   * the form does not show, such as 10, 12, 13 and 14, keep their loaded values. When the name
   * changed, the index entry is renamed from the old name in csvBuffer. Conversions, the
   * speedLimit floor and the failure result work as in saveNewTour.
   */
  public byte updateTour() {
      byte state = DisplayController.state;
      try {
          ((Displayable)this.ui.mainForm).setCommandListener(null);
          // openTourCursor loads the stored record into tourData before the form values are copied
          // over it; the storage is closed after that read.
          this.tourData.openTourCursor(BikeOMeter.rideStorage, new StringBuffer().append(this.ui.currentTitle).append("_tour").toString());
          BikeOMeter.rideStorage.close();
          ((StringBuffer)this.tourData.fields[0]).delete(0, ((StringBuffer)this.tourData.fields[0]).length());
          ((StringBuffer)this.tourData.fields[0]).append(this.ui.nameField.getString().trim());
          ((StringBuffer)this.tourData.fields[15]).delete(0, ((StringBuffer)this.tourData.fields[15]).length());
          ((StringBuffer)this.tourData.fields[1]).delete(0, ((StringBuffer)this.tourData.fields[1]).length());
          ((StringBuffer)this.tourData.fields[1]).append(this.ui.tourStartField.getString());
          ((StringBuffer)this.tourData.fields[2]).delete(0, ((StringBuffer)this.tourData.fields[2]).length());
          ((StringBuffer)this.tourData.fields[2]).append(this.ui.tourEndField.getString());
          ((StringBuffer)this.tourData.fields[8]).delete(0, ((StringBuffer)this.tourData.fields[8]).length());
          if (this.ui.noteField.getString().trim().length() > 0) {
              ((StringBuffer)this.tourData.fields[15]).append(this.ui.noteField.getString());
          } else {
              ((StringBuffer)this.tourData.fields[15]).append("null");
          }
          if (this.ui.builder.toString().trim().length() > 0) {
              ((StringBuffer)this.tourData.fields[8]).append(this.ui.builder.toString());
          } else {
              ((StringBuffer)this.tourData.fields[8]).append("null");
          }
          ((StringBuffer)this.tourData.fields[11]).delete(0, ((StringBuffer)this.tourData.fields[11]).length());
          if (this.ui.averageItem.getText().trim().equals(new StringBuffer().append("<").append(LangStrings.getString(195)).append(">").toString())) {
              ((StringBuffer)this.tourData.fields[11]).append("null");
          } else {
              ((StringBuffer)this.tourData.fields[11]).append(this.ui.scratchBuffer.toString());
          }
          ((byte[])this.tourData.fields[9])[0] = (byte)this.ui.sortGroup.getSelectedIndex();
          float altitude;
          if (this.ui.heartRateField.getString().trim().length() > 0) {
              altitude = Short.parseShort(this.ui.heartRateField.getString().trim());
          } else {
              altitude = 0.0f;
          }
          float distance = Float.parseFloat(this.ui.formatDecimal(this.ui.timeField.getString().trim()));
          if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 1) {
              distance = FileUtils.roundToDecimals(distance * 1.609344f, 2);
              altitude = FileUtils.roundToDecimals(altitude * 0.3048f, 2);
          }
          if (distance < DisplayController.speedLimit) {
              distance = DisplayController.speedLimit;
          }
          ((short[])this.tourData.fields[16])[0] = (short)(int)altitude;
          ((short[])this.tourData.fields[3])[0] = (short)(int)distance;
          ((byte[])this.tourData.fields[4])[0] = FileUtils.fractionHundredths(distance);
          ((short[])this.tourData.fields[5])[0] = this.ui.prefs.getHours();
          ((byte[])this.tourData.fields[6])[0] = this.ui.prefs.getMinutes();
          ((byte[])this.tourData.fields[7])[0] = this.ui.prefs.getSeconds();
          this.tourData.updateRecord(BikeOMeter.rideStorage, new StringBuffer().append(this.ui.currentTitle).append("_tour").toString());
          if (!this.ui.nameField.getString().trim().equals(this.ui.csvBuffer.toString().trim())) {
              this.tourRepository.renameEntry(BikeOMeter.rideStorage, this.ui.csvBuffer.toString().trim(), this.ui.nameField.getString().trim(), (byte)0);
          }
      } catch (Exception e) {
          state = DisplayController.pendingAction;
      }
      System.gc();
      return state;
  }
  
  /**
   * Loads the record, replaces only distance slots 3 and 4 and writes it back. Example: 12.34
   * stores 12 and the hundredths from fractionHundredths. Failures are ignored.
   */
  public void updateDistance(float distance) {
      try {
          this.tourData.openTourCursor(BikeOMeter.rideStorage, new StringBuffer().append(this.ui.currentTitle).append("_tour").toString());
          BikeOMeter.rideStorage.close();
          ((short[])this.tourData.fields[3])[0] = (short)(int)distance;
          ((byte[])this.tourData.fields[4])[0] = FileUtils.fractionHundredths(distance);
          this.tourData.updateRecord(BikeOMeter.rideStorage, new StringBuffer().append(this.ui.currentTitle).append("_tour").toString());
      } catch (Exception e) {}
  }
  
  /**
   * Resolves the name in csvBuffer to its id and loads the record and its waypoint count. The
   * "null" string from lookupValue, or a missing record, gives AppController.pendingAction.
   */
  public byte openTour() {
      byte result;
      try {
          this.ui.currentTitle = this.tourRepository.lookupValue(BikeOMeter.rideStorage, this.ui.csvBuffer.toString());
          if (this.ui.currentTitle.equals("null")) {
              return DisplayController.pendingAction;
          }
          // The record's existence is checked in tourStorage before it is opened.
          if (!BikeOMeter.tourStorage.exists(new StringBuffer().append(this.ui.currentTitle).append("_tour").toString())) {
              return DisplayController.pendingAction;
          }
          this.tourData.resetState();
          this.tourData.openTourCursor(BikeOMeter.rideStorage, new StringBuffer().append(this.ui.currentTitle).append("_tour").toString());
          // lapCount feeds distanceItem in restoreTour.
          this.lapCount = this.tourData.countRecords(BikeOMeter.rideStorage, new StringBuffer().append(this.ui.currentTitle).append("_tour").toString());
          result = DisplayController.state;
      } catch (Exception e) {
          result = DisplayController.pendingAction;
      }
      return result;
  }
  
  /**
   * Any exception while building the details shows string 75 with code 138, which returns to the
   * main list.
   */
  public void showTourDetailsOrError() {
      try {
          this.restoreTour();
          this.showTourDetailsScreen();
      } catch (Exception e) {
          this.showDetailsError();
      }
  }
  
  public void showDetailsError() {
      this.ui.showMessage("", LangStrings.getString(75), (short)138, this);
  }
  
  /**
   * Publishes the tour named in csvBuffer; an exception gives pendingAction.
   */
  public byte prepareCurrentTour() {
      byte result;
      try {
          this.tourData.publishTour(this.ui.csvBuffer.toString().trim());
          result = DisplayController.state;
      } catch (Exception e) {
          result = DisplayController.pendingAction;
      }
      return result;
  }
  
  /**
   * Copies tourList into an array and publishes all names at once. A null tourList, left by a
   * failed loadTours, throws and returns pendingAction.
   */
  public byte publishTourNames() {
      byte result;
      try {
          int size = this.tourList.size();
          String[] names = new String[size];
          for (int n = 0; n < size; n++) {
              names[n] = (String)this.tourList.elementAt(n);
          }
          this.tourData.publishTours(names);
          System.gc();
          result = DisplayController.state;
      } catch (Exception e) {
          result = DisplayController.pendingAction;
      }
      return result;
  }
  
  /**
   * Starts a new tour: clears dirty and skipCopy, prepares the new-tour form and saves an empty
   * record under "<title>_tour", which saveNewTour later updates. currentTitle must already hold
   * the new name.
   */
  public byte createTour() {
      byte state = DisplayController.state;
      try {
          this.ui.dirty = false;
          this.skipCopy = false;
          this.fillEditForm();
          this.tourData.resetState();
          this.tourData.saveRecord(BikeOMeter.rideStorage, new StringBuffer().append(this.ui.currentTitle).append("_tour").toString());
      } catch (Exception e) {
          state = DisplayController.pendingAction;
      }
      return state;
  }
  
  /**
   * Any exception while laying out the form shows showFormError instead.
   */
  public void showTourFormOrError() {
      try {
          this.showTourForm();
      } catch (Exception e) {
          this.showFormError();
      }
  }
  
  /**
   * Code 138 returns to the main list.
   */
  public void showFormError() {
      this.ui.showMessage("", LangStrings.getString(75), (short)138, this);
  }
  
  /**
   * Resolves csvBuffer's name to the tour id, sets speedLimit to the record's summed distance and
   * loads the record for editing. The "null" marker or a missing record returns pendingAction. A
   * failure when closing storage is caught on its own, so it cannot change the result.
   */
  public byte openTourForEdit() {
      byte state = DisplayController.state;
      try {
          this.ui.currentTitle = this.tourRepository.lookupValue(BikeOMeter.rideStorage, this.ui.csvBuffer.toString());
          if (this.ui.currentTitle.equals("null")) {
              return DisplayController.pendingAction;
          }
          if (!BikeOMeter.tourStorage.exists(new StringBuffer().append(this.ui.currentTitle).append("_tour").toString())) {
              return DisplayController.pendingAction;
          }
          this.tourData.resetState();
          // This sum becomes the minimum distance saveNewTour and updateTour will store.
          DisplayController.speedLimit = this.tourData.sumDistance(BikeOMeter.rideStorage, new StringBuffer().append(this.ui.currentTitle).append("_tour").toString());
          this.tourData.resetState();
          this.tourData.openTourCursor(BikeOMeter.rideStorage, new StringBuffer().append(this.ui.currentTitle).append("_tour").toString());
          try {
              BikeOMeter.rideStorage.close();
          } catch (Exception closeError) {}
      } catch (Exception e) {
          state = DisplayController.pendingAction;
      }
      return state;
  }
  
  /**
   * Points ridePathBuffer at the tour's folder, builds and shows the edit form, then clears dirty
   * so the form opens as unchanged. Any exception shows string 234 through showEditError.
   */
  public void editTour() {
      try {
          this.ui.ridePathBuffer.delete(0, this.ui.ridePathBuffer.length());
          this.ui.ridePathBuffer.append("/Bike-o-Meter/appData/tours/").append(this.ui.currentTitle).append("/");
          this.fillEditFormFromTour();
          this.showTourForm();
          this.ui.dirty = false;
      } catch (Exception e) {
          this.showEditError();
      }
  }
  
  public void showEditError() {
      // copyMade is set before the message; closing it (code 138) returns to the main list.
      this.copyMade = true;
      this.ui.showMessage("", LangStrings.getString(234), (short)138, this);
  }
  
  /**
   * The "0:" prefix is added before the path, and the image is loaded at 125x105. If loading
   * fails, a text line replaces the image. Replace is offered only when opened from the form
   * (pageIndex 18).
   */
  private void showImage(String path) {
      try {
          this.ui.mainForm.deleteAll();
          this.ui.removeAllCommands(this.ui.mainForm);
          ((Form)this.ui.mainForm).setItemStateListener(null);
          this.ui.placeholderImage = Image.createImageFromFile(new StringBuffer().append("0:").append(path).toString(), 125, 105);
          ((Form)this.ui.mainForm).append(this.ui.spacerTop);
          ((Form)this.ui.mainForm).append(this.ui.placeholderImage);
      } catch (Exception e) {
          ((Form)this.ui.mainForm).append(new StringBuffer().append("\n\n").append(LangStrings.getString(216)).toString());
      }
      ((Displayable)this.ui.mainForm).addCommand(this.ui.okCommand);
      if (this.ui.pageIndex == 18) {
          ((Displayable)this.ui.mainForm).addCommand(this.ui.replaceCommand);
      }
      ((Displayable)this.ui.mainForm).setTitle(LangStrings.getString(196));
      ((Displayable)this.ui.mainForm).addCommand(this.ui.cancelCommand);
      // rideIndex 31 routes OK and cancel to the branch that returns by pageIndex. The command
      // listener stays the one set by the form or details screen, both of which use this object.
      DisplayController.rideIndex = 31;
      BikeOMeter.currentScreen = this.ui.mainForm;
      this.ui.display.setCurrent(this.ui.mainForm);
  }
  
  /**
   * Shows text indented by four spaces on mainForm with rideIndex 32; OK and cancel return to the
   * details.
   */
  public void showFullText(String text) {
      this.ui.mainForm.deleteAll();
      this.ui.removeAllCommands(this.ui.mainForm);
      ((Form)this.ui.mainForm).append(new StringBuffer().append("    ").append(text).toString());
      ((Displayable)this.ui.mainForm).addCommand(this.ui.okCommand);
      ((Displayable)this.ui.mainForm).addCommand(this.ui.cancelCommand);
      ((Displayable)this.ui.mainForm).setCommandListener(this);
      DisplayController.rideIndex = 32;
      BikeOMeter.currentScreen = this.ui.mainForm;
      this.ui.display.setCurrent(this.ui.mainForm);
  }
  
  /**
   * Shows tourRows as a list, or a notice (string 133) with OK and cancel when there are none.
   * Both set rideIndex 62, where OK or cancel rebuild the details and list selection goes on to
   * state 65.
   */
  public void showEntryList() {
      if (this.tourRows != null && this.tourRows.length > 0) {
          ((List)this.ui.rideList).deleteAll();
          this.ui.removeAllCommands(this.ui.rideList);
          this.ui.fillList(this.ui.rideList, this.tourRows);
          ((Displayable)this.ui.rideList).addCommand(this.ui.cancelCommand);
          ((Displayable)this.ui.rideList).setCommandListener(this);
          DisplayController.rideIndex = 62;
          ((Displayable)this.ui.rideList).setTitle(LangStrings.getString(28));
          BikeOMeter.currentScreen = this.ui.rideList;
          this.ui.display.setCurrent(this.ui.rideList);
      } else {
          this.ui.mainForm.deleteAll();
          this.ui.removeAllCommands(this.ui.mainForm);
          this.ui.mainForm.appendStaticItem(new StringItem(null, LangStrings.getString(133)));
          ((Displayable)this.ui.mainForm).addCommand(this.ui.okCommand);
          ((Displayable)this.ui.mainForm).addCommand(this.ui.cancelCommand);
          ((Displayable)this.ui.mainForm).setCommandListener(this);
          DisplayController.rideIndex = 62;
          ((Displayable)this.ui.mainForm).setTitle(LangStrings.getString(28));
          BikeOMeter.currentScreen = this.ui.mainForm;
          this.ui.display.setCurrent(this.ui.mainForm);
      }
  }
  
  /**
   * Handles item commands on the edit form and the details view. Branches test the command, the
   * item and, for most, rideIndex 30 (details) or 20 (form); the first match wins.
   */
  public void commandAction(Command command, Item item) {
      if (command == this.ui.imageCommand && item == this.ui.averageItem) {
          // averageItem's image command: with no image picked (placeholder text) the picture
          // browser opens; otherwise the picked image is shown with pageIndex 18, which adds
          // replace to that view.
          DisplayController.lastKey = 21;
          if (this.ui.averageItem.getText().trim().equals(new StringBuffer().append("<").append(LangStrings.getString(195)).append(">").toString())) {
              this.ui.getSummaryView().showPictureBrowser();
          } else {
              this.ui.pageIndex = 18;
              this.showImage(this.ui.scratchBuffer.toString().trim());
          }
      } else if (command == this.ui.pauseCommand && item == this.ui.speedItem) {
          // rideIndex 23 routes the noteBox's OK and cancel to the matching branches of the other
          // commandAction; a "null" builder opens an empty box, with a 250-character limit either
          // way.
          DisplayController.rideIndex = 23;
          if (this.ui.builder.toString().trim().equals("null")) {
              this.showNoteBox(null, 250);
          } else {
              this.showNoteBox(this.ui.builder.toString(), 250);
          }
      } else if (command == this.ui.confirmCommand && item == this.ui.distanceItem) {
          // On the new-tour form, confirm on distanceItem goes to state 509 and shows screens.
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)509);
          BikeOMeter.currentScreen = this.screens;
          BikeOMeter.display.setCurrent(this.screens);
      } else if (command == this.ui.continueCommand && item == this.ui.distanceItem) {
          // On the edit form, continue copies averageItem's text and the sortGroup index, keeps
          // mapMode 29 and resets modified and lapIndex before state 504.
          this.imageLabel.delete(0, this.imageLabel.length());
          this.imageLabel.append(this.ui.averageItem.getText().trim());
          this.byteCounter = (byte)this.ui.sortGroup.getSelectedIndex();
          this.ui.mapMode = 29;
          DisplayController.modified = false;
          DisplayController.lapIndex = 0;
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)504);
          BikeOMeter.currentScreen = BikeOMeter.mainScreen;
          BikeOMeter.display.setCurrent(BikeOMeter.mainScreen);
      } else if (command == this.ui.viewCommand && item == this.ui.speedItem && DisplayController.rideIndex == 30) {
          // View on the text item opens the full-text screen with rideIndex 32.
          this.showFullText(this.ui.builder.toString());
      } else if (command == this.ui.viewCommand && item == this.ui.averageItem && DisplayController.rideIndex == 30) {
          // View on the image sets pageIndex 30, so OK or cancel there returns to the details.
          this.ui.pageIndex = 30;
          this.showImage(this.ui.scratchBuffer.toString().trim());
      } else if (command == this.ui.viewCommand && item == this.ui.distanceItem && DisplayController.rideIndex == 30) {
          // The name in effect before the waypoint view is kept in previousName. OK or Cancel on
          // the details view puts it back in CockpitCanvas.lastMessage.
          if (CockpitCanvas.lastMessage != null && CockpitCanvas.lastMessage.compareTo("null") != 0) {
              // A name in lastMessage is resolved through lookupName; null or the "null" marker is
              // kept as it is.
              this.previousName = BikeOMeter.dbBuffer.lookupName(BikeOMeter.rideStorage, CockpitCanvas.lastMessage);
          } else {
              this.previousName = CockpitCanvas.lastMessage;
          }
          // The tour's record name goes to the cockpit as lastMessage before state 6.
          CockpitCanvas.lastMessage = new StringBuffer().append(this.ui.currentTitle).append("_tour").toString();
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)6);
          BikeOMeter.currentScreen = BikeOMeter.mainScreen;
          this.ui.display.setCurrent(BikeOMeter.mainScreen);
      } else if (command == this.ui.viewCommand && item == this.ui.profileItem && DisplayController.rideIndex == 30) {
          // Profile view hands over the same record name, with mainForm as the return screen,
          // before state 18.
          CockpitCanvas.lastMessage = new StringBuffer().append(this.ui.currentTitle).append("_tour").toString();
          CockpitCanvas.returnScreen = this.ui.mainForm;
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)18);
          BikeOMeter.currentScreen = BikeOMeter.mainScreen;
          this.ui.display.setCurrent(BikeOMeter.mainScreen);
      } else if (command == this.ui.viewCommand && item == this.ui.photosItem && DisplayController.rideIndex == 30) {
          // Photos view loads this tour's entries into tourRows and shows them.
          this.tourRows = this.tourData.splitTourNames(BikeOMeter.rideStorage, new StringBuffer().append(this.ui.currentTitle).append("_tour").toString());
          this.showEntryList();
      } else if (command == this.ui.backCommand && DisplayController.rideIndex == 20) {
          // Back on the form asks with a text per mode (string 58 for edit, 227 for copyMade, 14
          // for new), all with code 20.
          if (this.ui.mapMode == 29) {
              this.ui.showConfirm(LangStrings.getString(142), LangStrings.getString(58), (short)20, this);
          } else if (this.copyMade) {
              this.ui.showConfirm(LangStrings.getString(142), LangStrings.getString(227), (short)20, this);
          } else {
              this.ui.showConfirm(LangStrings.getString(142), LangStrings.getString(14), (short)20, this);
          }
      } else if (command == this.ui.nextCommand && DisplayController.rideIndex == 20) {
          // next on the new-tour form goes to 507, apply on the edit form to 503.
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)507);
      } else if (command == this.ui.applyCommand && DisplayController.rideIndex == 20) {
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)503);
      } else if (command == this.ui.backCommand && DisplayController.rideIndex == 30) {
          // Back on details asks string 229 with code 30; stop or dismiss with alertAction 30
          // returns to mainForm.
          this.ui.showConfirm(LangStrings.getString(142), LangStrings.getString(229), (short)30, this);
      } else if (command == this.ui.okCommand && DisplayController.rideIndex == 30) {
          // OK restores previousName before state 500, as cancel does.
          CockpitCanvas.lastMessage = this.previousName;
          BikeOMeter.mainScreen.transitionState((short)(-1), (short)500);
      }
  }
  
  /**
   * Each confirm method raises a yes/no dialog whose buttons go to screens, and its code matches a
   * case in handleTransferCommand. Code 250 follows a download of a name already known; yes goes
   * to 251 and no back to the download list.
   */
  public void confirmOverwriteDownload() {
      this.ui.showYesNo(LangStrings.getString(50), LangStrings.getString(10), (short)250, this.screens, true);
  }
  
  public void confirmOverwriteExport() {
      // Code 274 follows save on a tour row whose folder exists; yes goes to 275, no back to the
      // main list.
      this.ui.showYesNo(LangStrings.getString(50), LangStrings.getString(19), (short)274, this.screens, true);
  }
  
  public void confirmOverwriteImport() {
      // Code 254 follows an import of a name already known; yes goes to 255, no back to the import
      // list.
      this.ui.showYesNo(LangStrings.getString(50), LangStrings.getString(144), (short)254, this.screens, true);
  }
  
  public void confirmExportStep() {
      // Codes 257, 261 and 265 move on with yes (258, 262, 266) and go to 238, 247 or 234 on no.
      this.ui.showYesNo(LangStrings.getString(125), LangStrings.getString(19), (short)257, this.screens, true);
  }
  
  public void confirmImportStep() {
      this.ui.showYesNo(LangStrings.getString(125), LangStrings.getString(144), (short)261, this.screens, true);
  }
  
  public void confirmDownloadStep() {
      this.ui.showYesNo(LangStrings.getString(125), LangStrings.getString(10), (short)265, this.screens, true);
  }
  
  /**
   * With reload, fetches categories into savedTours; a nonzero store code is returned without
   * changing the screen. Without reload, the list is shown as it stands. Returns 0 when shown and
   * -1 on exception, and the finally block empties pendingResults after a reload, even when
   * returning early.
   */
  public int showRegionList(boolean reload) {
      try {
          if (reload) {
              this.pendingResults.removeAllElements();
              this.resultCode = this.tourStore.fetchCategories(this.pendingResults);
              if (this.resultCode != 0) {
                  return this.resultCode;
              }
              this.ui.fillListFromVector(this.savedTours, this.pendingResults);
          }
          BikeOMeter.currentScreen = this.savedTours;
          this.display.setCurrent(this.savedTours);
          return 0;
      } catch (Exception e) {
          return -1;
      } finally {
          if (reload) {
              this.pendingResults.removeAllElements();
          }
      }
  }
  
  /**
   * Same pattern as showRegionList, fetching the subcategories of folderName into searchResults.
   */
  public int showAreaList(boolean reload) {
      try {
          if (reload) {
              this.pendingResults.removeAllElements();
              this.resultCode = this.tourStore.fetchSubcategories(this.pendingResults, this.folderName);
              if (this.resultCode != 0) {
                  return this.resultCode;
              }
              this.ui.fillListFromVector(this.searchResults, this.pendingResults);
          }
          BikeOMeter.currentScreen = this.searchResults;
          this.display.setCurrent(this.searchResults);
          return 0;
      } catch (Exception e) {
          return -1;
      } finally {
          if (reload) {
              this.pendingResults.removeAllElements();
          }
      }
  }
  
  /**
   * Same pattern for the tour listing of folderName and tourFilter. The fetch leaves three
   * parallel arrays in pendingResults: ids, titles and sizes, and the titles become folderList
   * rows.
   */
  public int showDownloadList(boolean reload) {
      try {
          if (reload) {
              this.pendingResults.removeAllElements();
              this.resultCode = this.tourStore.fetchTourListing(this.pendingResults, this.folderName, this.tourFilter);
              if (this.resultCode != 0) {
                  return this.resultCode;
              }
              // ids and sizes are kept so a folderList row index can find its id and size later.
              this.tourIds = (String[])this.pendingResults.elementAt(0);
              String[] titles = (String[])this.pendingResults.elementAt(1);
              this.tourSizes = (long[])this.pendingResults.elementAt(2);
              this.ui.fillList(this.folderList, titles);
              ((Displayable)this.folderList).setTitle(LangStrings.getString(10));
              // Commands are reset because showImportList puts a different set on the same list.
              this.ui.removeAllCommands(this.folderList);
              ((Displayable)this.folderList).addCommand(this.ui.cancelCommand);
              ((Displayable)this.folderList).addCommand(this.ui.backCommand);
              ((Displayable)this.folderList).addCommand(this.ui.downloadCommand);
              ((Displayable)this.folderList).addCommand(this.ui.infoCommand);
          }
          BikeOMeter.currentScreen = this.folderList;
          this.display.setCurrent(this.folderList);
          return 0;
      } catch (Exception e) {
          return -1;
      } finally {
          if (reload) {
              this.pendingResults.removeAllElements();
          }
      }
  }
  
  /**
   * Without reload, reshows mainForm as it was left. With reload, fetches the summary of the tour
   * at currentIndex into a Hashtable and fills the detail items from its keys. A nonzero fetch
   * code is returned before the form is touched; a missing or wrong value, such as a non-numeric
   * difficulty, throws and returns -1.
   */
  public int showTourInfo(boolean reload) {
      int metric = 0;
      try {
          if (!reload) {
              BikeOMeter.currentScreen = this.ui.mainForm;
              this.display.setCurrent(this.ui.mainForm);
              return 0;
          }
          Hashtable details = new Hashtable();
          this.resultCode = this.tourStore.fetchTourSummary(details, this.selectedTourName, this.tourIds[this.currentIndex], this.folderName, this.tourFilter);
          if (this.resultCode != 0) {
              return this.resultCode;
          }
          this.ui.mainForm.deleteAll();
          this.ui.removeAllCommands(this.ui.mainForm);
          ((Displayable)this.ui.mainForm).addCommand(this.ui.okCommand);
          ((Displayable)this.ui.mainForm).addCommand(this.ui.cancelCommand);
          // Only the presence of the key matters, not its value.
          if (details.get("usingMetricMiles") != null) {
              metric = 1;
          }
          ((Item)this.ui.nameItem).setLabel(LangStrings.getString(76));
          this.ui.nameItem.setText((String)details.get("name"));
          ((Form)this.ui.mainForm).append(this.ui.nameItem);
          ((Form)this.ui.mainForm).append(this.ui.spacerTop);
          ((Item)this.ui.startItem).setLabel(LangStrings.getString(138));
          this.ui.startItem.setText((String)details.get("start"));
          ((Form)this.ui.mainForm).append(this.ui.startItem);
          ((Form)this.ui.mainForm).append(this.ui.spacerBottom);
          ((Item)this.ui.endItem).setLabel(LangStrings.getString(139));
          this.ui.endItem.setText((String)details.get("end"));
          ((Form)this.ui.mainForm).append(this.ui.endItem);
          ((Form)this.ui.mainForm).append(this.ui.spacerLeft);
          this.pathBuffer.setLength(0);
          this.pathBuffer.append(LangStrings.getString(9)).append(" (");
          if (metric != 0) {
              this.pathBuffer.append(LangStrings.getString(238));
          } else {
              this.pathBuffer.append(LangStrings.getString(237));
          }
          this.pathBuffer.append(")");
          ((Item)this.ui.distanceTextItem).setLabel(this.pathBuffer.toString());
          this.ui.distanceTextItem.setText((String)details.get("distance"));
          ((Form)this.ui.mainForm).append(this.ui.distanceTextItem);
          ((Form)this.ui.mainForm).append(this.ui.spacerRight);
          this.pathBuffer.setLength(0);
          this.pathBuffer.append(LangStrings.getString(68)).append(" (").append("hhh:mm:ss").append(")");
          ((Item)this.ui.durationItem).setLabel(this.pathBuffer.toString());
          this.ui.durationItem.setText((String)details.get("time"));
          ((Form)this.ui.mainForm).append(this.ui.durationItem);
          ((Form)this.ui.mainForm).append(this.ui.spacerHeader);
          this.pathBuffer.setLength(0);
          this.pathBuffer.append(LangStrings.getString(23)).append(" (");
          if (metric != 0) {
              this.pathBuffer.append(LangStrings.getString(240));
          } else {
              this.pathBuffer.append(LangStrings.getString(241));
          }
          this.pathBuffer.append(")");
          ((Item)this.ui.altitudeItem).setLabel(this.pathBuffer.toString());
          this.ui.altitudeItem.setText((String)details.get("netaltitude"));
          ((Form)this.ui.mainForm).append(this.ui.altitudeItem);
          ((Form)this.ui.mainForm).append(this.ui.spacerFooter);
          ((Item)this.ui.difficultyItem).setLabel(LangStrings.getString(148));
          // The difficulty string must parse to an index within unitLabels.
          this.ui.difficultyItem.setText(DisplayController.unitLabels[Integer.parseInt((String)details.get("difficulty"))]);
          ((Form)this.ui.mainForm).append(this.ui.difficultyItem);
          ((Form)this.ui.mainForm).append(this.ui.spacerRow1);
          ((Item)this.ui.speedItem).setLabel(LangStrings.getString(149));
          this.ui.speedItem.setText((String)details.get("text"));
          ((Form)this.ui.mainForm).append(this.ui.speedItem);
          ((Form)this.ui.mainForm).append(this.ui.spacerRow2);
          ((Item)this.ui.authorItem).setLabel(LangStrings.getString(150));
          this.ui.authorItem.setText((String)details.get("createdby"));
          ((Form)this.ui.mainForm).append(this.ui.authorItem);
          ((Form)this.ui.mainForm).append(this.ui.spacerRow3);
          ((Item)this.ui.sizeItem).setLabel(LangStrings.getString(8));
          // Size divided by 1024 in whole units, then rounded: 5120 gives "5.0" followed by string
          // 201.
          float sizeKb = FileUtils.roundToDecimals(this.tourSizes[this.currentIndex] / 1024L, 2);
          this.pathBuffer.setLength(0);
          this.pathBuffer.append(sizeKb).append(" ").append(LangStrings.getString(201));
          this.ui.sizeItem.setText(this.pathBuffer.toString());
          ((Form)this.ui.mainForm).append(this.ui.sizeItem);
          ((Displayable)this.ui.mainForm).setCommandListener(this.screens);
          ((Displayable)this.ui.mainForm).setTitle(LangStrings.getString(146));
          BikeOMeter.currentScreen = this.ui.mainForm;
          this.display.setCurrent(this.ui.mainForm);
          return 0;
      } catch (Exception e) {
          return -1;
      }
  }
  
  /**
   * Downloads the tour at currentIndex by id and name; returns the store code, or -1 on exception.
   */
  public int downloadSelectedTour() {
      try {
          this.resultCode = this.tourStore.downloadTour(this.tourIds[this.currentIndex], this.selectedTourName, this.folderName, this.tourFilter);
          return this.resultCode;
      } catch (Exception e) {
          return -1;
      }
  }
  
  /**
   * Checks the folderList row at currentIndex before a transfer: -2 when its size does not fit, -3
   * when the name is already a known tour, 0 when neither, -1 on exception. It also sets
   * selectedTourName and loadState for the later steps.
   */
  public byte checkSelectedTour() {
      try {
          if (!FileUtils.hasFreeSpace(this.tourSizes[this.currentIndex])) {
              return -2;
          }
          this.selectedTourName = this.folderList.getString(this.currentIndex);
          this.loadState = this.indexOfTour(this.selectedTourName);
          if (this.loadState == -1) {
              return 0;
          }
          return -3;
      } catch (Exception e) {
          return -1;
      }
  }
  
  /**
   * Returns 0 when the folder "/Bike-o-Meter/tours/<name>/" on root 0 is absent, and -3 when it
   * exists or cannot be checked. The connection is closed in finally when it is still open.
   */
  public byte tourFolderExists() {
      FileConnection connection = null;
      try {
          this.pathBuffer.setLength(0);
          this.pathBuffer.append("file:///0:").append("/Bike-o-Meter/tours/").append(this.selectedTourName).append("/");
          connection = (FileConnection)Connector.open(this.pathBuffer.toString());
          if (!connection.exists()) {
              return 0;
          }
          return -3;
      } catch (Exception e) {
          return -3;
      } finally {
          if (connection != null && connection.isOpen()) {
              try {
                  ((Connection)connection).close();
              } catch (IOException e) {}
          }
      }
  }
  
  public void showNoSpaceForImport() {
      // Code 253; closing it returns to the import list.
      this.ui.showMessage(LangStrings.getString(144), LangStrings.getString(153), (short)253, this.screens);
  }
  
  public void showImportHelp() {
      // Code 273; stop or dismiss returns to the import list.
      this.ui.showConfirm(LangStrings.getString(144), LangStrings.getString(231), (short)273, this.screens);
  }
  
  public void showDownloadHelp() {
      // Code 290; stop or dismiss returns to the download list.
      this.ui.showConfirm(LangStrings.getString(10), LangStrings.getString(7), (short)290, this.screens);
  }
  
  public void showNoSpaceForDownload() {
      // Code 231; closing it returns to the download list.
      this.ui.showMessage(LangStrings.getString(10), LangStrings.getString(153), (short)231, this.screens);
  }
  
  public void showDownloadFinished() {
      // Code 235; closing it rebuilds the main list with reload.
      this.ui.showMessage(LangStrings.getString(10), LangStrings.getString(6), (short)235, this.screens);
  }
  
  /**
   * Exports selectedTourName through the store; -1 on exception.
   */
  public int installSelectedTour() {
      try {
          return this.tourStore.exportTour(this.selectedTourName);
      } catch (Exception e) {
          return -1;
      }
  }
  
  /**
   * Renames an existing folder to "<name>_backup/" before exporting, so the old copy stays until
   * deleteBackup or restoreBackup, which use the same path. FileConnection.rename takes a new
   * name, not a full URL. Returns the export code cast to a byte, or -1 on exception; the
   * connection is closed in finally.
   */
  public int backupAndInstall() {
      FileConnection connection = null;
      try {
          this.pathBuffer.setLength(0);
          this.pathBuffer.append("file:///0:").append("/Bike-o-Meter/tours/").append(this.selectedTourName).append("/");
          connection = (FileConnection)Connector.open(this.pathBuffer.toString());
          if (connection.exists()) {
              this.pathBuffer.setLength(0);
              this.pathBuffer.append(this.selectedTourName).append("_backup/");
              connection.rename(this.pathBuffer.toString());
          }
          this.resultCode = (byte)this.tourStore.exportTour(this.selectedTourName);
          return this.resultCode;
      } catch (Exception e) {
          return -1;
      } finally {
          if (connection != null) {
              try {
                  ((Connection)connection).close();
              } catch (IOException e) {}
          }
      }
  }
  
  /**
   * Deletes the backup folder; returns the FileUtils code or -1.
   */
  public int deleteBackup() {
      try {
          this.pathBuffer.setLength(0);
          this.pathBuffer.append("file:///0:").append("/Bike-o-Meter/tours/").append(this.selectedTourName).append("_backup/");
          this.resultCode = FileUtils.deleteFile(this.pathBuffer.toString());
          return this.resultCode;
      } catch (Exception e) {
          return -1;
      }
  }
  
  /**
   * Deletes the tour's folder; returns the FileUtils code or -1.
   */
  public int deleteTourFolder() {
      try {
          this.pathBuffer.setLength(0);
          this.pathBuffer.append("file:///0:").append("/Bike-o-Meter/tours/").append(this.selectedTourName).append("/");
          this.resultCode = FileUtils.deleteFile(this.pathBuffer.toString());
          return this.resultCode;
      } catch (Exception e) {
          return -1;
      }
  }
  
  /**
   * Renames the backup back to "<name>/" when it exists and returns 0, also when there is no
   * backup. On exception it deletes the backup and returns -1.
   */
  public byte restoreBackup() {
      try {
          this.pathBuffer.setLength(0);
          this.pathBuffer.append("file:///0:").append("/Bike-o-Meter/tours/").append(this.selectedTourName).append("_backup/");
          FileConnection connection = (FileConnection)Connector.open(this.pathBuffer.toString());
          if (connection.exists()) {
              this.pathBuffer.setLength(0);
              this.pathBuffer.append(this.selectedTourName).append("/");
              connection.rename(this.pathBuffer.toString());
          }
          return 0;
      } catch (Exception e) {
          this.deleteBackup();
          return -1;
      }
  }
  
  public void showExportFinished() {
      // Code 239; closing it returns to the main list.
      this.ui.showMessage(LangStrings.getString(19), LangStrings.getString(147), (short)239, this.screens);
  }
  
  /**
   * Same pattern as the other lists, loading the local listing into folderList with its own title
   * and commands. pendingResults holds names, sizes and three row bounds, kept as localCount,
   * sharedTours and remoteTours for importSelected.
   */
  public int showImportList(boolean reload) {
      try {
          if (reload) {
              this.pendingResults.removeAllElements();
              this.resultCode = this.tourStore.listLocalTours(this.pendingResults);
              if (this.resultCode != 0) {
                  return this.resultCode;
              }
              String[] names = (String[])this.pendingResults.elementAt(0);
              this.tourSizes = (long[])this.pendingResults.elementAt(1);
              this.localCount = ((Integer)this.pendingResults.elementAt(2)).intValue();
              this.sharedTours = ((Integer)this.pendingResults.elementAt(3)).intValue();
              this.remoteTours = ((Integer)this.pendingResults.elementAt(4)).intValue();
              this.folderList.deleteAll();
              this.ui.removeAllCommands(this.folderList);
              ((Displayable)this.folderList).addCommand(this.ui.cancelCommand);
              ((Displayable)this.folderList).addCommand(this.ui.backCommand);
              ((Displayable)this.folderList).setTitle(LangStrings.getString(144));
              this.ui.fillList(this.folderList, names);
          }
          BikeOMeter.currentScreen = this.folderList;
          this.display.setCurrent(this.folderList);
          return 0;
      } catch (Exception e) {
          return -1;
      } finally {
          if (reload) {
              this.pendingResults.removeAllElements();
          }
      }
  }
  
  /**
   * Picks the import source by row: below localCount importTour with false, below sharedTours
   * importTour with true, below remoteTours importPhoto, anything further -1. Example: bounds 3, 5
   * and 7 make row 4 the second kind, row 6 a photo and row 7 -1.
   */
  public int importSelected() {
      try {
          if (this.currentIndex < this.localCount) {
              return this.tourStore.importTour(this.selectedTourName, false);
          }
          if (this.currentIndex < this.sharedTours) {
              return this.tourStore.importTour(this.selectedTourName, true);
          }
          if (this.currentIndex >= this.remoteTours) {
              return -1;
          }
          return this.tourStore.importPhoto(this.selectedTourName);
      } catch (Exception e) {
          return -1;
      }
  }
  
  /**
   * Looks up the id for selectedTourName before removing its index entry, keeping it in tourFolder
   * for deleteTourData. Returns 0 on success, -1 on exception.
   */
  public byte removeTourEntry() {
      try {
          this.tourFolder = this.tourRepository.lookupValue(BikeOMeter.rideStorage, this.selectedTourName);
          this.tourRepository.removeEntry(BikeOMeter.tourStorage, this.selectedTourName);
          return 0;
      } catch (Exception e) {
          return -1;
      }
  }
  
  /**
   * Deletes "/Bike-o-Meter/appData/tours/<id>/" and then the store's record for the id; only the
   * record removal decides the result, 0 or -1.
   */
  public byte deleteTourData() {
      try {
          this.pathBuffer.setLength(0);
          this.pathBuffer.append("file:///0:").append("/Bike-o-Meter/appData/tours/").append(this.tourFolder).append("/");
          FileUtils.deleteFile(this.pathBuffer.toString());
          if (this.tourStore.removeTourRecord(this.tourFolder) == 0) {
              return 0;
          }
          return -1;
      } catch (Exception e) {
          return -1;
      }
  }
  
  /**
   * Publishes selectedTourName through tourStore; returns the store code or -1.
   */
  public int prepareSelectedTour() {
      try {
          this.resultCode = this.tourStore.publishTour(this.selectedTourName);
          return this.resultCode;
      } catch (Exception e) {
          return -1;
      }
  }
  
  /**
   * Adds the name to the index with tourFolder and loadState. When addEntry reports false the tour
   * data is deleted again and -1 returned.
   */
  public byte registerSelectedTour() {
      try {
          if (this.tourRepository.addEntry(BikeOMeter.tourStorage, this.selectedTourName, this.tourFolder, 1.0f, this.loadState)) {
              return 0;
          }
          this.deleteTourData();
          return -1;
      } catch (Exception e) {
          return -1;
      }
  }
  
  public void showImportFinished() {
      // Code 248; closing it rebuilds the main list with reload.
      this.ui.showMessage(LangStrings.getString(144), LangStrings.getString(151), (short)248, this.screens);
  }
  
  /**
   * Picks the message for an error code by the current cockpit state; a code a case does not list
   * shows nothing. Example: state 236 with code -2 shows string 10 and string 92 on two lines.
   */
  public void showTransferError(int code) {
      switch (CockpitCanvas.screenId) {
          // States 218, 222, 226 and 230 share one set of messages, all with code 236.
          case 218:
          case 222:
          case 226:
          case 230:
              if (code == -1) {
                  this.ui.showMessage(LangStrings.getString(10), LangStrings.getString(5), (short)236, this.screens);
                  break;
              }
              if (code == -3) {
                  this.ui.showMessage(LangStrings.getString(10), LangStrings.getString(4), (short)236, this.screens);
                  break;
              }
              if (code == -6) {
                  this.ui.showMessage(LangStrings.getString(10), LangStrings.getString(3), (short)236, this.screens);
                  break;
              }
              if (code == -5) {
                  this.ui.showMessage(LangStrings.getString(10), LangStrings.getString(2), (short)236, this.screens);
              }
              break;
          case 236:
              // In state 236, -1 shows string 1 instead of the string 5 used by the states above.
              if (code == -1) {
                  this.ui.showMessage(LangStrings.getString(10), LangStrings.getString(1), (short)236, this.screens);
                  break;
              }
              if (code == -3) {
                  this.ui.showMessage(LangStrings.getString(10), LangStrings.getString(4), (short)236, this.screens);
                  break;
              }
              if (code == -2) {
                  this.pathBuffer.setLength(0);
                  this.pathBuffer.append(LangStrings.getString(10)).append("\n").append(LangStrings.getString(92));
                  this.ui.showMessage(LangStrings.getString(10), this.pathBuffer.toString(), (short)236, this.screens);
                  break;
              }
              if (code == -5) {
                  this.ui.showMessage(LangStrings.getString(10), LangStrings.getString(2), (short)236, this.screens);
              }
              break;
          case 240:
              if (code == -1) {
                  this.ui.showMessage(LangStrings.getString(19), LangStrings.getString(154), (short)240, this.screens);
                  break;
              }
              if (code == -2) {
                  this.pathBuffer.setLength(0);
                  this.pathBuffer.append(LangStrings.getString(19)).append("\n").append(LangStrings.getString(92));
                  this.ui.showMessage(LangStrings.getString(19), this.pathBuffer.toString(), (short)240, this.screens);
              }
              break;
          case 245:
              if (code == -1) {
                  this.ui.showMessage(LangStrings.getString(144), LangStrings.getString(155), (short)249, this.screens);
                  break;
              }
              if (code == -6) {
                  // In state 245, -6 uses code 244, which returns to the main list.
                  this.ui.showMessage(LangStrings.getString(144), LangStrings.getString(49), (short)244, this.screens);
              }
              break;
          case 249:
              if (code == -1) {
                  this.ui.showMessage(LangStrings.getString(144), LangStrings.getString(155), (short)249, this.screens);
                  break;
              }
              if (code == -2) {
                  this.pathBuffer.setLength(0);
                  this.pathBuffer.append(LangStrings.getString(155)).append("\n").append(LangStrings.getString(92));
                  this.ui.showMessage(LangStrings.getString(144), this.pathBuffer.toString(), (short)249, this.screens);
              }
              break;
          default:
              break;
      }
  }
  
  /**
   * Runs the download, import and export dialogs as a state machine keyed on
   * CockpitCanvas.screenId. Each case matches the command, calls transitionState(from, to) with
   * the current state, and for list states reshows the list without reloading. Yes/no states move
   * on for yes and return to the listing for no or none.
   */
  public void handleTransferCommand(Command command, Displayable displayable) {
      switch (CockpitCanvas.screenId) {
          case 217:
              if (command == List.SELECT_COMMAND) {
                  // The chosen category is kept for every later fetch.
                  this.folderName = this.savedTours.getString(this.savedTours.getSelectedIndex());
                  this.screens.transitionState((short)217, (short)219);
                  break;
              }
              if (command == this.ui.cancelCommand) {
                  this.screens.transitionState((short)217, (short)-1);
                  this.refreshMainList(false);
              }
              break;
          case 218:
              if (command == this.ui.closeCommand || command == this.ui.acceptCommand) {
                  this.screens.transitionState((short)218, (short)-1);
                  this.refreshMainList(false);
              }
              break;
          case 221:
              if (command == List.SELECT_COMMAND) {
                  // The chosen subcategory narrows the listing fetched in the next state.
                  this.tourFilter = this.searchResults.getString(this.searchResults.getSelectedIndex());
                  this.screens.transitionState((short)221, (short)223);
                  break;
              }
              if (command == this.ui.cancelCommand) {
                  this.screens.transitionState((short)221, (short)217);
                  this.showRegionList(false);
              }
              break;
          case 222:
              if (command == this.ui.closeCommand || command == this.ui.acceptCommand) {
                  this.screens.transitionState((short)222, (short)217);
                  this.showRegionList(false);
              }
              break;
          case 225:
              if (command == List.SELECT_COMMAND || command == this.ui.downloadCommand) {
                  // Select or download reads the row and lets checkSelectedTour choose: a known
                  // name asks to overwrite, no space shows a notice, an error shows the message
                  // for -1, and 0 goes on to 233.
                  this.currentIndex = this.folderList.getSelectedIndex();
                  switch (this.checkSelectedTour()) {
                      case -3:
                          this.screens.transitionState((short)225, (short)250);
                          this.confirmOverwriteDownload();
                          break;
                      case -2:
                          this.screens.transitionState((short)225, (short)231);
                          this.showNoSpaceForDownload();
                          break;
                      case -1:
                          this.screens.transitionState((short)225, (short)236);
                          this.showTransferError(-1);
                          break;
                      case 0:
                          this.screens.transitionState((short)225, (short)233);
                          break;
                      default:
                          break;
                  }
                  break;
              }
              if (command == this.ui.cancelCommand) {
                  this.screens.transitionState((short)225, (short)221);
                  this.showAreaList(false);
                  break;
              }
              if (command == this.ui.infoCommand) {
                  // Info reads the row and its name before going to 227.
                  this.currentIndex = this.folderList.getSelectedIndex();
                  this.selectedTourName = this.folderList.getString(this.currentIndex);
                  this.screens.transitionState((short)225, (short)227);
                  break;
              }
              if (command == this.ui.backCommand) {
                  this.screens.transitionState((short)225, (short)290);
                  this.showDownloadHelp();
              }
              break;
          case 226:
              if (command == this.ui.closeCommand || command == this.ui.acceptCommand) {
                  this.screens.transitionState((short)226, (short)221);
                  this.showAreaList(false);
              }
              break;
          case 229:
              if (command == this.ui.cancelCommand || command == this.ui.okCommand) {
                  this.screens.transitionState((short)229, (short)225);
                  this.showDownloadList(false);
              }
              break;
          case 230:
              if (command == this.ui.closeCommand || command == this.ui.acceptCommand) {
                  this.screens.transitionState((short)230, (short)225);
                  this.showDownloadList(false);
              }
              break;
          case 231:
              if (command == this.ui.acceptCommand || command == this.ui.closeCommand) {
                  this.screens.transitionState((short)231, (short)225);
                  this.showDownloadList(false);
              }
              break;
          case 232:
              if (command == this.ui.yesCommand) {
                  // Yes runs the same check as select in state 225, reusing currentIndex.
                  switch (this.checkSelectedTour()) {
                      case -3:
                          this.screens.transitionState((short)232, (short)250);
                          this.confirmOverwriteDownload();
                          break;
                      case -2:
                          this.screens.transitionState((short)232, (short)231);
                          this.showNoSpaceForDownload();
                          break;
                      case -1:
                          this.screens.transitionState((short)232, (short)236);
                          this.showTransferError(-1);
                          break;
                      case 0:
                          this.screens.transitionState((short)232, (short)233);
                          break;
                      default:
                          break;
                  }
                  break;
              }
              if (command == this.ui.noCommand || command == this.ui.noneCommand) {
                  this.screens.transitionState((short)232, (short)225);
                  this.showDownloadList(false);
              }
              break;
          case 235:
              if (command == this.ui.closeCommand || command == this.ui.acceptCommand) {
                  this.screens.transitionState((short)235, (short)-1);
                  // 235 is raised by showDownloadFinished, so the main list is rebuilt with reload
                  // to include the new tour.
                  this.refreshMainList(true);
              }
              break;
          case 236:
              if (command == this.ui.closeCommand || command == this.ui.acceptCommand) {
                  this.screens.transitionState((short)236, (short)225);
                  this.showDownloadList(false);
              }
              break;
          case 239:
              if (command == this.ui.closeCommand || command == this.ui.acceptCommand) {
                  this.screens.transitionState((short)239, (short)-1);
                  this.refreshMainList(false);
              }
              break;
          case 240:
              if (command == this.ui.closeCommand || command == this.ui.acceptCommand) {
                  this.screens.transitionState((short)240, (short)-1);
                  this.refreshMainList(false);
              }
              break;
          case 243:
              if (command == List.SELECT_COMMAND) {
                  // Import rows set the name before the check, and the results lead to states 254,
                  // 253, 249 or 246.
                  this.currentIndex = this.folderList.getSelectedIndex();
                  this.selectedTourName = this.folderList.getString(this.currentIndex);
                  switch (this.checkSelectedTour()) {
                      case -3:
                          this.screens.transitionState((short)243, (short)254);
                          this.confirmOverwriteImport();
                          break;
                      case -2:
                          this.screens.transitionState((short)243, (short)253);
                          this.showNoSpaceForImport();
                          break;
                      case -1:
                          this.screens.transitionState((short)243, (short)249);
                          this.showTransferError(-1);
                          break;
                      case 0:
                          this.screens.transitionState((short)243, (short)246);
                          break;
                      default:
                          break;
                  }
                  break;
              }
              if (command == this.ui.cancelCommand) {
                  this.screens.transitionState((short)243, (short)-1);
                  this.refreshMainList(false);
                  break;
              }
              if (command == this.ui.backCommand) {
                  this.screens.transitionState((short)243, (short)273);
                  this.showImportHelp();
              }
              break;
          case 244:
              if (command == this.ui.closeCommand || command == this.ui.acceptCommand) {
                  this.screens.transitionState((short)244, (short)-1);
                  this.refreshMainList(false);
              }
              break;
          case 245:
              if (command == this.ui.closeCommand || command == this.ui.acceptCommand) {
                  this.screens.transitionState((short)245, (short)-1);
                  this.refreshMainList(false);
              }
              break;
          case 248:
              if (command == this.ui.closeCommand || command == this.ui.acceptCommand) {
                  this.screens.transitionState((short)248, (short)-1);
                  // 248 is raised by showImportFinished, so the main list is rebuilt with reload.
                  this.refreshMainList(true);
              }
              break;
          case 249:
              if (command == this.ui.closeCommand || command == this.ui.acceptCommand) {
                  this.screens.transitionState((short)249, (short)-1);
                  this.refreshMainList(false);
              }
              break;
          case 250:
              if (command == this.ui.yesCommand) {
                  this.screens.transitionState((short)250, (short)251);
                  break;
              }
              if (command == this.ui.noCommand || command == this.ui.noneCommand) {
                  this.screens.transitionState((short)250, (short)225);
                  this.showDownloadList(false);
              }
              break;
          case 253:
              if (command == this.ui.closeCommand || command == this.ui.acceptCommand) {
                  this.screens.transitionState((short)253, (short)243);
                  this.showImportList(false);
              }
              break;
          case 254:
              if (command == this.ui.yesCommand) {
                  this.screens.transitionState((short)254, (short)255);
                  break;
              }
              if (command == this.ui.noCommand || command == this.ui.noneCommand) {
                  this.screens.transitionState((short)254, (short)243);
                  this.showImportList(false);
              }
              break;
          case 257:
              if (command == this.ui.yesCommand) {
                  this.screens.transitionState((short)257, (short)258);
                  break;
              }
              if (command == this.ui.noCommand || command == this.ui.noneCommand) {
                  // The no branches of these states put screens on display before the move, unlike
                  // the others.
                  BikeOMeter.currentScreen = this.screens;
                  this.display.setCurrent(this.screens);
                  this.screens.transitionState((short)257, (short)238);
              }
              break;
          case 261:
              if (command == this.ui.yesCommand) {
                  this.screens.transitionState((short)261, (short)262);
                  break;
              }
              if (command == this.ui.noCommand || command == this.ui.noneCommand) {
                  BikeOMeter.currentScreen = this.screens;
                  this.display.setCurrent(this.screens);
                  this.screens.transitionState((short)261, (short)247);
              }
              break;
          case 265:
              if (command == this.ui.yesCommand) {
                  this.screens.transitionState((short)265, (short)266);
                  break;
              }
              if (command == this.ui.noCommand || command == this.ui.noneCommand) {
                  BikeOMeter.currentScreen = this.screens;
                  this.display.setCurrent(this.screens);
                  this.screens.transitionState((short)265, (short)234);
              }
              break;
          case 271:
              if (command == this.ui.yesCommand) {
                  this.screens.transitionState((short)271, (short)286);
                  break;
              }
              if (command == this.ui.noCommand || command == this.ui.noneCommand) {
                  BikeOMeter.currentScreen = this.screens;
                  this.display.setCurrent(this.screens);
                  this.screens.transitionState((short)271, (short)252);
              }
              break;
          case 272:
              if (command == this.ui.yesCommand) {
                  this.screens.transitionState((short)272, (short)282);
                  break;
              }
              if (command == this.ui.noCommand || command == this.ui.noneCommand) {
                  BikeOMeter.currentScreen = this.screens;
                  this.display.setCurrent(this.screens);
                  this.screens.transitionState((short)272, (short)256);
              }
              break;
          case 273:
              if (command == this.ui.stopCommand || command == this.ui.dismissCommand) {
                  // 273 is raised by showImportHelp; stop or dismiss returns to the import list.
                  this.screens.transitionState((short)273, (short)243);
                  this.showImportList(false);
              }
              break;
          case 274:
              if (command == this.ui.yesCommand) {
                  this.screens.transitionState((short)274, (short)275);
                  break;
              }
              if (command == this.ui.noCommand || command == this.ui.noneCommand) {
                  // Declining the export overwrite returns to the main list unchanged.
                  this.screens.transitionState((short)274, (short)-1);
                  this.refreshMainList(false);
              }
              break;
          case 277:
              if (command == this.ui.yesCommand) {
                  this.screens.transitionState((short)277, (short)278);
                  break;
              }
              if (command == this.ui.noCommand || command == this.ui.noneCommand) {
                  BikeOMeter.currentScreen = this.screens;
                  this.display.setCurrent(this.screens);
                  this.screens.transitionState((short)277, (short)276);
              }
              break;
          case 290:
              if (command == this.ui.stopCommand || command == this.ui.dismissCommand) {
                  // 290 is raised by showDownloadHelp; stop or dismiss returns to the download
                  // list.
                  this.screens.transitionState((short)290, (short)225);
                  this.showDownloadList(false);
              }
              break;
          default:
              break;
      }
  }
}
