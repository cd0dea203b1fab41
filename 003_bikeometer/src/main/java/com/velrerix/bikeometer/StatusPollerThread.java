package com.velrerix.bikeometer;

/**
 * Worker thread that serves requests keyed by Navigator.screenId; it starts itself in the
 * constructor, so both fields must be assigned before start() runs.
 */
public class StatusPollerThread extends StateThread {

	private final byte idleCode = 0;
	private final byte activeCode = 1;
	
	/**
	 * Only ever assigned from the constructor; run() reads screenId through the static Navigator
	 * field, not this reference.
	 */
	CockpitCanvas context;
	BikeOMeter app;
	TourMenu device;
	RideScreen settings;
	/**
	 * Holds the outcome of the last request; several cases (280, 284, 288, 307) branch on the
	 * value left here by the previous request, so the order in which requests arrive matters.
	 */
	int lastResult = 0;
	static byte defaultValue = 0;

	public StatusPollerThread(CockpitCanvas context, BikeOMeter app) {
		this.context = context;
		this.app = app;
		// start() comes last so that run() never sees context or app unset.
		start();
	}

	/**
	 * Resolved lazily on first use, not in the constructor, because app.getTrackScreen() may not
	 * be ready when this thread is created; once cached it is never refreshed.
	 */
	public TourMenu getDevice() {
		if (device == null) {
			device = app.getTrackScreen().getTourMenu();
		}
		return device;
	}

	/**
	 * Same lazy lookup as getDevice(); the RideScreen found first is kept for the lifetime of the
	 * thread.
	 */
	public RideScreen getSettings() {
		if (settings == null) {
			settings = app.getTrackScreen().getRideScreen();
		}
		return settings;
	}
	
	public int getLastResult() {
		return lastResult;
	}

	@Override
	public void run() {
		try {
			// The loop keeps running while screenId is -1 or higher; any value below -1 ends the
			// thread.
			while (CockpitCanvas.screenId >= -1) {
				// Polls every 100 ms, so a request waits up to that long before it is picked up.
				sleep(100);
				// Blocks until a request is pending; the switch below then reads screenId again,
				// so it must not change between these two steps.
				awaitRequest();

				// Runs the request matching the current screen id once it has been claimed
				switch (CockpitCanvas.screenId) {

				case 21:
					// The action runs only if claiming the request with the active code succeeds;
					// otherwise this pass does nothing for that screen id.
					if (transitionTo(activeCode)) {
						lastResult = getDevice().saveNewTour();
						// Success here means matching AppController.state, not a fixed 0; matching
						// leads to state 4 and anything else to state 5.
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 23:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().saveTourSegments();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 25:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().saveEdits();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 27:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.trackScreen.getTracks().clearTrackList();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 29:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.trackScreen.getTracks().importTrack();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 31:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().loadTourMetadata();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 33:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.trackScreen.getTracks().loadTrack();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 35:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.trackScreen.getTracks().saveTrackAs();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 37:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().loadTours();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 39:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().loadTourForEdit();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 41:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().resetEditState();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 43:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().removeTour();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 45:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().updateTour();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 47:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().clearTourList();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 49:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.trackScreen.getTourLoader().loadCurrentTour();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 51:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.trackScreen.getCurrentTour().pauseTour();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 54:
					if (transitionTo(activeCode)) {
						lastResult = getSettings().applyChanges();
						// Unlike most cases, this result is compared against literals: 1 leads to
						// state 3, 0 to state 4, and any other value to state 5.
						if (lastResult == 1) {
							transitionTo((byte) 3);
						} else if (lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 60:
					if (transitionTo(activeCode)) {
						lastResult = getSettings().saveSettings();
						if (lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 62:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.trackScreen.getCurrentTour().resumeTour();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 66:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.trackScreen.getCurrentTour().stopTour();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 69:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.trackScreen.getCurrentTour().clearTour();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 71:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.trackScreen.getCurrentTour().syncTour();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 77:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.trackScreen.getTracks().loadCurrentWithWaypoints();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;
					
				case 79:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.migrateStorage();
						if (lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 82:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().refreshTour();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 216:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().showTourFolderList(true);
						if (lastResult == 1) {
							transitionTo((byte) 3);
						} else if (lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;
					
				case 220:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().showTourSubset(true);
						if (lastResult == 1) {
							transitionTo((byte) 3);
						} else if (lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}				
					}
					break;
					
				case 224:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().showTourDetailsScreen(true);
						if (lastResult == 1) {
							transitionTo((byte) 3);
						} else if (lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 228:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().showTourFolders(true);
						if (lastResult == 1) { 
							transitionTo((byte) 3);
						} else if (lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				// Reloading the tour list happens only when the copy returned 0; a result of 1
				// stops at state 3 without reloading.
				case 234: // Copy to folder, then reload the tours of the current folder
					if(transitionTo(activeCode)) {
						lastResult = getDevice().copyToFolder();
						if(lastResult == 1) {
							transitionTo((byte) 3);
						} else if(lastResult != 0) {
							transitionTo((byte) 5);
						} else {	
							lastResult = getDevice().loadTours();
							if(lastResult == 1) {
								transitionTo((byte) 3);
							} else if(lastResult == 0) {
								transitionTo((byte) 4);
							} else {
								transitionTo((byte) 5);
							}
						}
					}
					break;

				case 238:
					if(transitionTo(activeCode)) {
						lastResult = getDevice().openFolder();
						if(lastResult == 1) {
							transitionTo((byte) 3);
						} else if(lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 242:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().showTourFolder(true);
						if (lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 247: // Move to folder, then reload the tours of the current folder
					if(transitionTo(activeCode)) {
						lastResult = getDevice().moveToFolder();
						if(lastResult == 1) {
							transitionTo((byte) 3);
						} else if(lastResult != 0) {
							transitionTo((byte) 5);
						} else {
							lastResult = getDevice().loadTours();
							if(lastResult == 1) {
								transitionTo((byte) 3);
							} else if(lastResult == 0) {
								transitionTo((byte) 4);
							} else {
								transitionTo((byte) 5);
							}
						}
					}
					break;

				case 252: // Locate the copied tour, copy to folder and reload
					if(transitionTo(activeCode)) {
						// This result is overwritten on the next line, so only copyToFolder
						// decides the outcome; lookUpTourPath runs for its side effect.
						lastResult = getDevice().lookUpTourPath();
						lastResult = getDevice().copyToFolder();
						if(lastResult == 1) {
							transitionTo((byte) 3);
						} else if(lastResult != 0) {
							// saveTour() runs before failing, both when the copy fails and when
							// the reload fails.
							getDevice().saveTour();
							transitionTo((byte) 5);
						} else {	
							lastResult = getDevice().loadTours();
							if(lastResult == 1) {
								transitionTo((byte) 3);
							} else if(lastResult == 0) {
								transitionTo((byte) 4);
							} else {
								getDevice().saveTour();
								transitionTo((byte) 5);
							}
						}
					}
					break;

				case 256: // Locate the moved tour, move to folder and reload
					if(transitionTo(activeCode)) {
						lastResult = getDevice().lookUpTourPath();
						lastResult = getDevice().moveToFolder();
						if(lastResult == 1) {
							transitionTo((byte) 3);
						} else if(lastResult != 0) {
							getDevice().saveTour();
							transitionTo((byte) 5);
						} else {
							lastResult = getDevice().loadTours();
							if(lastResult == 1) {
								transitionTo((byte) 3);
							} else if(lastResult == 0) {
								transitionTo((byte) 4);
							} else {
								getDevice().saveTour();
								transitionTo((byte) 5);
							}
						}
					}
					break;

				case 260:
					if(transitionTo(activeCode)) {
						lastResult = getDevice().moveTourBack();
						if(lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 264:
					if(transitionTo(activeCode)) {
						// The copy result is discarded; only the reload result decides between
						// state 4 and state 5.
						lastResult = getDevice().copyTourFiles();
						lastResult = getDevice().loadTours();
						if(lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 268:
					if(transitionTo(activeCode)) {
						lastResult = getDevice().copyTourFiles();
						if(lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				// If the rename fails with a value other than 0 or 1, restoreTour() is attempted
				// before state 5 is reported.
				case 276: // Rename source to backup tour
					if(transitionTo(activeCode)) {
						lastResult = getDevice().renameTourToBackup();
						if(lastResult == 1) {
							transitionTo((byte) 3);
						} else if(lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							getDevice().restoreTour();  // Abort, try to restore
							transitionTo((byte) 5);
						}
					}
					break;
					
				case 280: // Restore backup tour
					if(transitionTo(activeCode)) {
						// Depends on lastResult from the previous request: the tour is moved back
						// only when that request ended with 0.
						if(lastResult == 0) {
							getDevice().moveTourBack();
						}
						lastResult = getDevice().restoreTour();
						if(lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 281: // Delete backup tour
					if(transitionTo(activeCode)) {
						lastResult = getDevice().deleteBackupTour();
						if(lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 284: 
					if(transitionTo(activeCode)) {
						// As in case 280, the files are copied only if the previous request left
						// 0; the saveTour() result is then overwritten by loadTours().
						if(lastResult == 0) {
							getDevice().copyTourFiles();
						}
						lastResult = getDevice().saveTour();
						lastResult = getDevice().loadTours();
						if(lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 285:
					if(transitionTo(activeCode)) {
						lastResult = getDevice().deleteTourFiles();
						if(lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						} 
					}
					break;

				case 288:
					if(transitionTo(activeCode)) {
						// Same precondition as case 284, but without the reload, so here the
						// saveTour() result decides the outcome.
						if(lastResult == 0) {
							getDevice().copyTourFiles();
						}
						lastResult = getDevice().saveTour();
						if(lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 289:
					if(transitionTo(activeCode)) {
						lastResult = getDevice().deleteTourFiles();
						if(lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 303: // Validate settings
					if(transitionTo(activeCode)) {
						lastResult = getSettings().validateSettings();
						if(lastResult == 1) {
							transitionTo((byte) 3);
						} else if(lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							// On a failed validation the settings are reloaded before state 5 is
							// reported.
							getSettings().reloadSettings();	// Reload screen to clear state
							transitionTo((byte) 5);
						}
					}
					break;

				case 307: // Save settings
					if(transitionTo(activeCode)) {
						// Saves only when the previous request (normally the validation in case
						// 303) ended with 0; the reload result alone decides the outcome.
						if(lastResult == 0) {
							getSettings().saveSettings();
						}
						lastResult = getSettings().reloadSettings();
						if(lastResult == 0) {
							transitionTo((byte) 4);
						} else { 
							transitionTo((byte) 5);
						}
					}
					break;

				case 308: // Bluetooth sensor scan
					if(transitionTo(activeCode)) {
						lastResult = getSettings().scanSensors();
						if(lastResult == 0) {
							transitionTo((byte) 4);
						} else { 
							transitionTo((byte) 5);
						}
					}
					break;
				} 
			}
		}
		catch (Exception e) { }	
	}
}
