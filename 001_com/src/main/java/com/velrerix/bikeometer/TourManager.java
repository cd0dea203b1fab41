/*
 * Drives the tour menu: an XList whose first three entries are fixed menu items and whose later
 * entries are the saved tour names read from the database. showTourList rebuilds that list and
 * turns the static savedStart and savedStop positions into list indexes. highlightStateChanged
 * uses those indexes to classify the highlighted tour and to choose which softkey commands are
 * offered. commandAction routes help requests and their return, keyed on AppState.state and
 * AppState.dialogState, and handles picks on the shared selection list in state 126.
 * resetTourState clears the shared AppState tour counters and points the tour and media folders at
 * a newly generated tour id.
 */
package com.velrerix.bikeometer;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.lcdui.Displayable;
import com.siemens.mp.lcdui.Image;
import com.siemens.mp.lcdui.XList;
import com.siemens.mp.lcdui.XListConfig;
import com.siemens.mp.lcdui.XListStateListener;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;

class TourManager implements	CommandListener, ItemCommandListener, ItemStateListener, XListStateListener
{

	public Tour tourRecord = new Tour();
	Tour backupRecord;
	Vector tourNames;
	String[] pointNames;
	int[] pointIndexes;
	String[] pointLabels;
	int tourCount;
	boolean editing = false;
	boolean markersSaved = false;
	byte locationType;// 0 = normal location - (0 - startmarker), 1 = track location - (startmarker - stopmarker), 2 = destination location -(stopmarker - end of list)
	int pointCount = 0;
	int selectedPoint;
	byte difficultyIndex;
	StringBuffer nameBuffer = new StringBuffer();
	StringBuffer noteBuffer = new StringBuffer();
	StringBuffer detailBuffer = new StringBuffer();
	StringBuffer textBuffer = new StringBuffer();
	String[] menuTitles = {LocalizedStrings.getString(260),	LocalizedStrings.getString(261)};
	StringBuffer pathBuffer = new StringBuffer();
	/**
	 * List index of the start marker in mainList, or -1 when none is saved; showTourList sets it
	 * to savedStart + 3 to skip the three menu entries.
	 */
	int startMarkerIndex;
	int stopMarkerIndex;
	float originalDistance;

	private CockpitCanvas mainScreen;
	private List tourListScreen;
	private Tour tourStore;
	private String[] localTourNames;
	private String[] localTourIds;
	private String serverName;
	private String serverPath;
	private String selectedTourName;
	private String importedTourId;
	private String[] importTourNames;
	private String[] serverTourIds = null;
	long[] serverTourSizes;
	private Hashtable tourDetails;
	private byte lastError;
	StringBuffer urlBuffer = new StringBuffer();
	int selectedIndex = 0;
	int listIndex = 0;
	
	TextField nameField = new TextField(
			LocalizedStrings.getString(108), null, 15,
			TextField.PHONENUMBER);
			
	private final AppState as;
	public XList mainList;
	public XListConfig listConfig;

	public static int savedIndex;
	/**
	 * A value of 0 in savedStart or savedStop means no marker, which showTourList maps to -1.
	 */
	public static int savedStop;
	public static int savedStart;
	
	/**
	 * These three entries take indexes 0 to 2 of mainList, so tour entries start at index 3
	 * everywhere below.
	 */
	String[] mainMenu = {LocalizedStrings.getString(260), LocalizedStrings.getString(261), LocalizedStrings.getString(203)};

	/**
	 * Builds both lists once. mainList reports highlight changes and commands to this object,
	 * while commands on tourListScreen go to the cockpit canvas. BikeOMeter.mainScreen must
	 * already be set, because it is captured here and registered as a listener.
	 */
	TourManager(AppState bas) 
	{
		as = bas;
		mainScreen = BikeOMeter.mainScreen;
		
		// Create X List object
		listConfig = new XListConfig();

		mainList = new XList(LocalizedStrings.getString(200), List.IMPLICIT, mainMenu, null, listConfig);

		// Add state listener to the java list object
		mainList.setXListStateListener(this);
		mainList.setCommandListener(this);
		mainList.addCommand(bas.backCommand);
		mainList.addCommand(bas.helpCommand);
		
		tourListScreen = new List(
				LocalizedStrings.getString(200), List.IMPLICIT);

		Displayable.setHeadlineIcon(tourListScreen, bas.headlineIcon);
		tourListScreen.addCommand(bas.backCommand);
		tourListScreen.setCommandListener(mainScreen);
		tourStore = BikeOMeter.getSettings();
	}

	public void showTourList() 
	{
		tourNames = tourRecord.listTourNames(BikeOMeter.database);
		// For example, savedStart 2 gives index 5, the third tour entry after the menu, and
		// savedStart 0 gives -1.
		startMarkerIndex = (savedStart == 0) ? -1 : savedStart + 3;
		stopMarkerIndex = (savedStop == 0) ? -1 : savedStop + 3;

		if (tourNames != null) {
			tourCount = tourNames.size();
		} else {
			tourCount = 0;
		}

		// Commands are stripped and only back and help are added again, so the tour commands come
		// back only when highlightStateChanged sees a tour entry.
		as.removeCommands(mainList);

		mainList.addCommand(as.backCommand);
		mainList.addCommand(as.helpCommand);
		// Keep only the three fixed menu entries before the tours
		while (mainList.size() > 3) {
			mainList.delete(3);
		}

		for (int i = 0; i < tourCount; i++) 
		{
			mainList.append((String) tourNames.elementAt(i), null);
		}

		// The list opens on its first menu entry, and state 15 marks it as the tour menu for the
		// listener methods.
		mainList.setSelectedIndex(0, true);
		AppState.state = 15;
		Displayable.setHeadlineIcon(mainList, as.headlineIcon);
		BikeOMeter.currentScreen = mainList;
		as.display.setCurrent(mainList);

		System.gc();
	}

	/* Method to check if tour exists */
	private boolean tourExists(String s) 
	{
		// Linear, case-sensitive search of the names loaded by the last showTourList; a null list
		// or any exception yields false.
		boolean found = false;
		try {
			if (tourNames != null) {
				int size = tourNames.size();
				for (int i = 0; i < size; i++) {
					String tour = (String) tourNames.elementAt(i);
					if (tour.equals(s)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
		}
		return found;
	}

	public void highlightStateChanged(XList list, int index) 
	{
		if (AppState.state == 15 && index > 2) // When main tour menu is shown and a tour
										// is selected
		{
			mainList.addCommand(as.useTourCommand);
			mainList.addCommand(as.detailsCommand);

			// Worked example with stop at 6: start -1 and index 7 gives 2; start 5 also gives 2
			// because start comes before stop; start 8 gives 2 for index 7 and 1 for index 9.
			locationType = 0;
			if (stopMarkerIndex != -1 && index >= stopMarkerIndex) 
			{// Marker selected is at or beyond the stop marker
				if (startMarkerIndex == -1) 
				{
					locationType = 2;
				} 
				else 
				{
					if (index < startMarkerIndex || startMarkerIndex < stopMarkerIndex) 
					{// Marker lies before the start marker, or the start marker comes first
						locationType = 2;
					} 
					else 
					{// Marker lies at or beyond the start marker
						locationType = 1;
					}
				}
			} 
			else 
			{
				if (startMarkerIndex != -1 && index >= startMarkerIndex) 
				{// Greater than or equal to startmarker
					locationType = 1;
				}
			}

			// Creating from the tour is withdrawn only when a start marker exists and the
			// highlighted tour is at or after it; otherwise both export and create are offered.
			if ((startMarkerIndex != -1)
					&& ((startMarkerIndex == -1) || (index >= startMarkerIndex))) {
				mainList.removeCommand(as.createFromTourCommand);
				mainList.addCommand(as.exportCommand);
			} else {
				// Exceptions while adding are ignored, so the delete and help commands below are
				// still added.
				try {
					mainList.addCommand(as.exportCommand);
					mainList.addCommand(as.createFromTourCommand);
				} catch (Exception e) {
				}
			}

			mainList.addCommand(as.deleteCommand);
			mainList.addCommand(as.deleteAllCommand);
			mainList.addCommand(as.helpCommand);
		} 
		else if (AppState.state == 15 && index < 3) // When main tour menu is shown and a
											// menu entry is selected
		{
			// Menu entries get none of the tour commands, only help.
			mainList.removeCommand(as.createFromTourCommand);
			mainList.removeCommand(as.deleteCommand);
			mainList.removeCommand(as.deleteAllCommand);
			mainList.removeCommand(as.exportCommand);
			mainList.removeCommand(as.detailsCommand);
			mainList.removeCommand(as.useTourCommand);
			mainList.addCommand(as.helpCommand);
		}
		else if (AppState.state == 25 && as.selectionList.getSelectedIndex()>0) 
		{
			// Entry 0 of the selection list never gets edit or delete; any later entry gets both.
			as.selectionList.addCommand(as.editCommand);
			as.selectionList.addCommand(as.deleteItemCommand);
		}
		else if (AppState.state == 25 && as.selectionList.getSelectedIndex()==0) 
		{
			as.selectionList.removeCommand(as.editCommand);
			as.selectionList.removeCommand(as.deleteItemCommand);
		}
	}

	/*
	 * Reset current tour
	 */
	public void resetTourState() {
		try {
			// Temporary markers are written only if publishing under that name succeeds, and any
			// exception is swallowed so the reset below still runs.
			if (BikeOMeter.database.publishTour("Tempmarkers_marker")) {
				WaypointStore.writeMarker(BikeOMeter.database, "Tempmarkers");
			}
		} catch (Exception e) {
		}

		// The marker counter is a shared StringBuffer, so it is cleared and set to the text 0
		// rather than replaced.
		AppState.markerCount.delete(0, AppState.markerCount.length());
		AppState.markerCount.append("0");
		AppState.tourStep = 0;
		AppState.minDistance = 0.0f;
		AppState.selectedWaypoint = 0;
		as.tourId = AppState.newTourId();
		// The shared buffers are emptied first because appending alone would chain onto the old
		// tour's path; both end up holding the same folder for the new tour id.
		as.tourFolder.delete(0, as.tourFolder.length());
		as.mediaFolder.delete(0, as.mediaFolder.length());
		as.tourFolder.append("/Bike-o-Meter/appData/tours/").append(as.tourId).append("/");
		as.mediaFolder.append("/Bike-o-Meter/appData/tours/").append(as.tourId).append("/");
	}

	public void commandAction(Command c, javax.microedition.lcdui.Displayable d) 
	{
		// The help text depends on the highlighted row: one text for each of the three menu
		// entries, and a common text for every tour.
		if (c == as.helpCommand && AppState.state == 15) 
		{
			if (mainList.getSelectedIndex() == 0) {
				as.showHelp(
						LocalizedStrings.getString(199),
						LocalizedStrings.getString(1), (short) 15, this);
			} else if (mainList.getSelectedIndex() == 1) {
				as.showHelp(
						LocalizedStrings.getString(199),
						LocalizedStrings.getString(289), (short) 15, this);
			} else if (mainList.getSelectedIndex() == 2) {
				as.showHelp(
						LocalizedStrings.getString(199),
						LocalizedStrings.getString(94), (short) 15, this);
			} else {
				as.showHelp(
						LocalizedStrings.getString(199),
						LocalizedStrings.getString(82), (short) 15, this);
			}

		} else if ((c == as.helpOkCommand || c == as.helpBackCommand)
				&& AppState.dialogState == 15) {
			// Closing a help dialog returns to the screen matching the dialogState passed to
			// showHelp: the tour menu, the form or the selection list.
			BikeOMeter.currentScreen = mainList;
			as.display.setCurrent(mainList);
		} else if ((c == as.helpOkCommand || c == as.helpBackCommand)
				&& AppState.dialogState == 20) {
			BikeOMeter.currentScreen = as.form;
			as.display.setCurrent(as.form);
		} else if (c == as.infoCommand && AppState.state == 25) {
			as.showHelp(
					LocalizedStrings.getString(199),
					LocalizedStrings.getString(286), (short) 25, this);
		} else if ((c == as.helpOkCommand || c == as.helpBackCommand)
				&& AppState.dialogState == 25) {
			BikeOMeter.currentScreen = as.selectionList;
			as.display.setCurrent(as.selectionList);
		} else if ((c == as.helpOkCommand || c == as.helpBackCommand)
				&& AppState.dialogState == 30) {
			BikeOMeter.currentScreen = as.form;
			as.display.setCurrent(as.form);
		} else if (c == as.helpCommand && AppState.state == 18) {
			as.showHelp(
					LocalizedStrings.getString(199),
					LocalizedStrings.getString(1), (short) 18, this);
		} else if ((c == as.helpOkCommand || c == as.helpBackCommand)
				&& AppState.dialogState == 18) {
			BikeOMeter.currentScreen = as.selectionList;
			as.display.setCurrent(as.selectionList);
		} else if (c == List.SELECT_COMMAND && AppState.state == 126) {
			if (as.selectionList.getSelectedIndex() == 0) {
				showTourActions();
			} else if (as.selectionList.getSelectedIndex() == 1) {
				CockpitCanvas.homeDisplayable = as.selectionList;
				// The record name is the ride's tour file name plus the suffix _tour. The cockpit
				// becomes current, and the selection list is kept as its home screen.
				String tourName = BikeOMeter.settings.getTourFileName(BikeOMeter.database,
						BikeOMeter.rideData.getRideName(false))
						+ "_tour";
				BikeOMeter.settings.openTourRecord(BikeOMeter.database, tourName);
				BikeOMeter.mainScreen.routeView = true;
				BikeOMeter.mainScreen.changeState((short) -1, (short) 18);
				BikeOMeter.currentScreen = BikeOMeter.mainScreen;
				as.display.setCurrent(BikeOMeter.mainScreen);
			} else if (as.selectionList.getSelectedIndex() == 2) {
				removeDetailCommands();
				CockpitCanvas.tourName = as.tourId == null ? as.selectedTourText() : as.selectedTourText();
			}
		}
	}

	/**
	 * Required because the class implements ItemCommandListener and ItemStateListener; item
	 * commands and item state changes are ignored.
	 */
	public void commandAction(Command c, Item item) 
	{
	}

	public void itemStateChanged(Item item) 
	{
	}
}
