/*
 * Runs the jobs that tour, waypoint and ride screens request, on its own background thread,
 * choosing each job from the static CockpitCanvas.screenId. The constructor stores its
 * collaborators and starts the thread. run() then sleeps, waits in awaitRequest(), and dispatches
 * on screenId to a main-menu, settings, summary or report view method. A job runs only when
 * transitionTo(activeCode) returns true. Its integer result is kept in lastResult and mapped to a
 * state code: 4 for success, 5 for failure, and 3 where a job returns 1. Because lastResult
 * survives between requests, several restore and register jobs branch on the outcome of the job
 * before them.
 */
package com.velrerix.bikeometer;

public class StatusPollerThread extends StateThread {

	private final byte idleCode = 0;
	/**
	 * Passed to transitionTo before every job; a false return skips both the job and its result
	 * handling for that pass.
	 */
	private final byte activeCode = 1;
	
	CockpitCanvas context;
	/**
	 * Source of the track screen that getDevice() and getSettings() read their views from.
	 */
	BikeOMeter app;
	/**
	 * Main menu cached by getDevice(); stays null until first use.
	 */
	TourMenu device;
	RideScreen settings;
	/**
	 * Result of the most recent job, never reset between requests, so cases 280, 284, 288 and 307
	 * branch on the previous job's value.
	 */
	int lastResult = 0;
	static byte defaultValue = 0;

	/**
	 * Both collaborators are assigned before start(), so the new thread sees them. start() must
	 * stay last, since run() can begin before the constructor returns.
	 */
	public StatusPollerThread(CockpitCanvas context, BikeOMeter app) {
		this.context = context;
		this.app = app;
		start();
	}

	/**
	 * Looks up the main menu through app on first call and caches it; if the lookup yields null,
	 * the next call tries again.
	 */
	public TourMenu getDevice() {
		if (device == null) {
			device = app.getTrackScreen().getMainMenu();
		}
		return device;
	}

	/**
	 * Same lazy lookup as getDevice(), for the settings view; a null result is retried on the next
	 * call.
	 */
	public RideScreen getSettings() {
		if (settings == null) {
			settings = app.getTrackScreen().getSettingsView();
		}
		return settings;
	}
	
	/**
	 * Returns the raw job code, e.g. 1 after showRegionList(true) returned 1 and state 3 was set.
	 */
	public int getLastResult() {
		return lastResult;
	}

	@Override
	public void run() {
		try {
			// Loops while screenId is -1 or higher, so a value below -1 ends the thread after the
			// current pass. An exception outside the inner try, such as an interruption during
			// sleep, also ends run() with no state reported.
			while (CockpitCanvas.screenId >= -1) {
				// Pauses 100 ms on each pass before waiting for the next request.
				sleep(100);
				// Each pass waits here before reading screenId, so a job is dispatched only after
				// this call returns.
				awaitRequest();

				// Runs the request matching the current screen id once it has been claimed
				try {
				// screenId is read again here, so the job matches the id current at this moment;
				// ids with no case do nothing and the loop goes round again.
				switch (CockpitCanvas.screenId) {

				// Most cases share one shape: claim with activeCode, store the job result, report
				// 4 when it equals DisplayController.state and 5 otherwise.
				case 21:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().saveNewTour();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 23:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().updateTour();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 25:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().loadWaypoints();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 27:
					if (transitionTo(activeCode)) {
						// Summary-view jobs read the static BikeOMeter.trackScreen on every
						// request instead of using the cached device.
						lastResult = BikeOMeter.trackScreen.getSummaryView().saveNewWaypoint();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 29:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.trackScreen.getSummaryView().saveEditedWaypoint();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 31:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().importRecordedTour();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 33:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.trackScreen.getSummaryView().findWaypoints();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 35:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.trackScreen.getSummaryView().findWaypointsForDelete();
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
						lastResult = getDevice().prepareCurrentTour();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 41:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().publishTourNames();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 43:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().createTour();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 45:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().openTour();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 47:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().openTourForEdit();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 49:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.trackScreen.getReportView().sendSms();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 51:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.trackScreen.getSettingsView().loadDirectoryList();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				// Three-way result: 1 reports state 3, 0 reports 4, any other value reports 5.
				// Unlike the shared shape, success is tested against the literal 0.
				case 54:
					if (transitionTo(activeCode)) {
						lastResult = getSettings().loadRideData();
						if (lastResult == 1) {
							transitionTo((byte) 3);
						} else if (lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				// Only 0 counts as success here, so a 1 reports state 5, not 3.
				case 60:
					if (transitionTo(activeCode)) {
						lastResult = getSettings().checkRideFolderExists();
						if (lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 62:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.trackScreen.getSettingsView().loadRideList();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 66:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.trackScreen.getSettingsView().validateRideName();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 69:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.trackScreen.getSettingsView().createRideFolder();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 71:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.trackScreen.getSettingsView().saveRideNames();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 77:
					if (transitionTo(activeCode)) {
						lastResult = BikeOMeter.trackScreen.getSummaryView().saveMovedWaypoint();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;
					
				// The migration result is compared with 0 directly rather than with
				// DisplayController.state.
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
						lastResult = getDevice().loadWaypoint();
						if (lastResult == DisplayController.state) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				// Cases 216 through 228 map 1, 0 and any other value to states 3, 4 and 5.
				case 216:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().showRegionList(true);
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
						lastResult = getDevice().showAreaList(true);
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
						lastResult = getDevice().showDownloadList(true);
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
						lastResult = getDevice().showTourInfo(true);
						if (lastResult == 1) { 
							transitionTo((byte) 3);
						} else if (lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 234: // Download the tour, then reload the tour list
					if(transitionTo(activeCode)) {
						lastResult = getDevice().downloadSelectedTour();
						// A 1 from the download stops here with state 3 and no reload. Only a 0
						// goes on to loadTours, whose own 1, 0 or other result picks 3, 4 or 5.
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
						lastResult = getDevice().installSelectedTour();
						if(lastResult == 1) {
							transitionTo((byte) 3);
						} else if(lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				// Unlike the neighbouring list cases, a 1 here reports state 5.
				case 242:
					if (transitionTo(activeCode)) {
						lastResult = getDevice().showImportList(true);
						if (lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 247: // Import the tour, then reload the tour list
					if(transitionTo(activeCode)) {
						// Same flow as case 234, with importSelected in place of the download.
						lastResult = getDevice().importSelected();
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

				case 252: // Remove the old entry, download the tour and reload
					if(transitionTo(activeCode)) {
						// This result is overwritten on the next line, so only downloadSelectedTour
						// decides the outcome; removeTourEntry runs for its side effect.
						lastResult = getDevice().removeTourEntry();
						lastResult = getDevice().downloadSelectedTour();
						if(lastResult == 1) {
							transitionTo((byte) 3);
						} else if(lastResult != 0) {
							// registerSelectedTour() runs before failing, both when the download fails and when
							// the reload fails.
							getDevice().registerSelectedTour();
							transitionTo((byte) 5);
						} else {	
							// A successful download followed by a reload returning 1 gives state 3
							// without calling registerSelectedTour.
							lastResult = getDevice().loadTours();
							if(lastResult == 1) {
								transitionTo((byte) 3);
							} else if(lastResult == 0) {
								transitionTo((byte) 4);
							} else {
								getDevice().registerSelectedTour();
								transitionTo((byte) 5);
							}
						}
					}
					break;

				case 256: // Remove the old entry, import the tour and reload
					if(transitionTo(activeCode)) {
						// As in case 252, removeTourEntry's result is overwritten; importSelected
						// alone decides whether the reload runs.
						lastResult = getDevice().removeTourEntry();
						lastResult = getDevice().importSelected();
						if(lastResult == 1) {
							transitionTo((byte) 3);
						} else if(lastResult != 0) {
							// registerSelectedTour runs after an import failure and after a reload
							// failure, but not when either step returns 1.
							getDevice().registerSelectedTour();
							transitionTo((byte) 5);
						} else {
							lastResult = getDevice().loadTours();
							if(lastResult == 1) {
								transitionTo((byte) 3);
							} else if(lastResult == 0) {
								transitionTo((byte) 4);
							} else {
								getDevice().registerSelectedTour();
								transitionTo((byte) 5);
							}
						}
					}
					break;

				case 260:
					if(transitionTo(activeCode)) {
						lastResult = getDevice().deleteTourFolder();
						if(lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 264:
					if(transitionTo(activeCode)) {
						// The prepareSelectedTour result is overwritten, so only the reload
						// decides between states 4 and 5.
						lastResult = getDevice().prepareSelectedTour();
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
						lastResult = getDevice().prepareSelectedTour();
						if(lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				// If the rename fails with a value other than 0 or 1, restoreBackup() is attempted
				// before state 5 is reported.
				case 276: // Rename the old export folder to a backup, then export
					if(transitionTo(activeCode)) {
						lastResult = getDevice().backupAndInstall();
						if(lastResult == 1) {
							transitionTo((byte) 3);
						} else if(lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							getDevice().restoreBackup();  // Abort, try to restore
							transitionTo((byte) 5);
						}
					}
					break;
					
				case 280: // Restore backup tour
					if(transitionTo(activeCode)) {
						// Worked example: if case 276 left lastResult 0, deleteTourFolder runs and
						// then restoreBackup. If 276 left 2, restoreBackup already ran there and
						// this pass skips the delete.
						if(lastResult == 0) {
							getDevice().deleteTourFolder();
						}
						lastResult = getDevice().restoreBackup();
						if(lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 281: // Delete backup tour
					if(transitionTo(activeCode)) {
						// Only a 0 from deleteBackup counts as success; this case ignores the
						// earlier lastResult.
						lastResult = getDevice().deleteBackup();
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
						// 0; the registerSelectedTour() result is then overwritten by loadTours().
						if(lastResult == 0) {
							getDevice().prepareSelectedTour();
						}
						lastResult = getDevice().registerSelectedTour();
						lastResult = getDevice().loadTours();
						if(lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				// Cases 285 and 289 run the same job and map 0 to state 4 and anything else to 5.
				case 285:
					if(transitionTo(activeCode)) {
						lastResult = getDevice().deleteTourData();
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
						// registerSelectedTour() result decides the outcome.
						if(lastResult == 0) {
							getDevice().prepareSelectedTour();
						}
						lastResult = getDevice().registerSelectedTour();
						if(lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 289:
					if(transitionTo(activeCode)) {
						lastResult = getDevice().deleteTourData();
						if(lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 5);
						}
					}
					break;

				case 303: // Back up the ride folder, then export the ride
					if(transitionTo(activeCode)) {
						// A 1 reports state 3 without calling restoreRideFolder; only values other
						// than 0 and 1 restore.
						lastResult = getSettings().backupRide();
						if(lastResult == 1) {
							transitionTo((byte) 3);
						} else if(lastResult == 0) {
							transitionTo((byte) 4);
						} else {
							// On a failure the backup folder is restored before state 5 is
							// reported.
							getSettings().restoreRideFolder();
							transitionTo((byte) 5);
						}
					}
					break;

				case 307: // Restore the backup ride folder
					if(transitionTo(activeCode)) {
						// Deletes the ride folder only when the previous request (normally the
						// export in case 303) ended with 0; the restore result alone decides the outcome.
						if(lastResult == 0) {
							getSettings().checkRideFolderExists();
						}
						lastResult = getSettings().restoreRideFolder();
						if(lastResult == 0) {
							transitionTo((byte) 4);
						} else { 
							transitionTo((byte) 5);
						}
					}
					break;

				case 308: // Delete the backup ride folder
					if(transitionTo(activeCode)) {
						// The checkBackupFolder result alone decides the outcome, with no
						// dependence on earlier jobs.
						lastResult = getSettings().checkBackupFolder();
						if(lastResult == 0) {
							transitionTo((byte) 4);
						} else { 
							transitionTo((byte) 5);
						}
					}
					break;
				} 
				} catch (Exception e) {
					// Any exception from a job reports state 5 and keeps the loop running. If the
					// job call itself threw, lastResult keeps its earlier value, which later cases
					// may read.
					transitionTo((byte) 5);
				}
			}
		}
		catch (Exception e) { }	
	}
}
