/*
 * Background worker that turns screen states into actions. Each pass of run() sleeps 100 ms and
 * waits in awaitWork(). It then reads the static CockpitCanvas.screenState and, for a recognized
 * state, calls one method on the tour manager, clock, ride controller or shutdown handler. Every
 * action runs only after transition((byte) 1) returns true; its byte result is stored in
 * lastResult and mapped to transition 3, 4 or 5. lastResult carries over between passes, so
 * several states behave differently depending on the previous action's result. Trip-log and
 * settings objects are fetched lazily from the midlet's notifier and cached.
 */
package com.velrerix.bikeometer;

public class ControlThread extends WorkerThread {
	CockpitCanvas app;
	/**
	 * Source of the notifier used by getTripLog() and getSettings(); it must be non-null before
	 * the first lazy lookup.
	 */
	BikeOMeter midlet;
	/**
	 * Null until getTripLog() first caches it.
	 */
	TourManager tripLog;
	/**
	 * Null until getSettings() first caches it.
	 */
	RideController settings;
	
	private final byte idleCode = 0;
	private final byte readyCode = 1;
	/**
	 * Byte outcome of the most recent action; it starts at 0 and survives across loop passes,
	 * which states 280, 284, 288 and 307 read before overwriting it.
	 */
	byte lastResult = 0;
	static byte defaultResult = 0;
	/**
	 * Both references are stored before start(), so run() never sees them unset; the thread begins
	 * running as soon as the object is constructed.
	 */
	public ControlThread(CockpitCanvas app, BikeOMeter midlet) {
		
		this.app = app;
		this.midlet = midlet;
		this.start();
	}
	/**
	 * Looks up the tour manager through the midlet's notifier once and returns the cached
	 * reference afterwards; if the lookup yields null, it is retried on the next call.
	 */
	public TourManager getTripLog() {
		if (tripLog == null) {
			tripLog =  midlet.getNotifier().getTourManager();
		}
		return tripLog;
	}
	
	/**
	 * Same lazy caching as getTripLog(), for the ride controller.
	 */
	public RideController getSettings() {
		if (settings == null) {
			settings =  midlet.getNotifier().getRideController();
		}
		return settings;
	}
	
	/**
	 * Exposes the outcome of the last completed action to other code.
	 */
	public byte getLastResult() {
		return lastResult;
	}
	
	// Polls the screen state and runs the matching action, reporting the outcome through transition()
	public void run() {
		try {
			// Keeps polling while screenState is -1 or higher; a lower value ends the thread at
			// the next check.
			while (CockpitCanvas.screenState >= -1) {
				// The sleep and awaitWork() sit outside the inner try, so an interruption here
				// reaches the outer catch and stops the loop instead of being reported as an
				// action failure.
				Thread.sleep(100);
				this.awaitWork();
				// Any exception from an action, or from the lookups before it, is caught per pass
				// and reported as transition 5, so one failing action does not end the thread.
				try {
				switch (CockpitCanvas.screenState) {
				
				case 21:
					// Pattern for states 21 to 71 except 54 and 60: AppState.FAILED maps to
					// transition 4 and any other result to 5. These cases reach their managers
					// through the static BikeOMeter.notifier on every pass rather than through the
					// cached getters.
					if (transition((byte) 1)) {
						lastResult = BikeOMeter.notifier.getTourManager().enterBackground();
						if (lastResult == AppState.FAILED) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 23:
					if (transition((byte) 1)) {
						lastResult = BikeOMeter.notifier.getTourManager().showDashboard();
						if (lastResult == AppState.FAILED) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 25:
					if (transition((byte) 1)) {
						lastResult = BikeOMeter.notifier.getTourManager().setupBody();
						if (lastResult == AppState.FAILED) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 27:
					if (transition((byte) 1)) {
						lastResult = BikeOMeter.notifier.getClock().setupTime();
						if (lastResult == AppState.FAILED) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 29:
					if (transition((byte) 1)) {
						lastResult = BikeOMeter.notifier.getClock().resetTime();
						if (lastResult == AppState.FAILED) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 31:
					if (transition((byte) 1)) {
						lastResult = BikeOMeter.notifier.getTourManager().setupDistance();
						if (lastResult == AppState.FAILED) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 33:
					if (transition((byte) 1)) {
						lastResult = BikeOMeter.notifier.getClock().selectTimeUnit();
						if (lastResult == AppState.FAILED) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 35:
					if (transition((byte) 1)) {
						lastResult = BikeOMeter.notifier.getClock().selectTimeDisplay();
						if (lastResult == AppState.FAILED) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 37:
					if (transition((byte) 1)) {
						lastResult = BikeOMeter.notifier.getTourManager().setupSpeed();
						if (lastResult == AppState.FAILED) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 39:
					if (transition((byte) 1)) {
						lastResult = BikeOMeter.notifier.getTourManager().resetTrip();
						if (lastResult == AppState.FAILED) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 41:
					if (transition((byte) 1)) {
						lastResult = BikeOMeter.notifier.getTourManager().handleCall();
						if (lastResult == AppState.FAILED) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 43:
					if (transition((byte) 1)) {
						lastResult = BikeOMeter.notifier.getTourManager().handleMessage();
						if (lastResult == AppState.FAILED) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 45:
					if (transition((byte) 1)) {
						lastResult = BikeOMeter.notifier.getTourManager().sendProfile();
						if (lastResult == AppState.FAILED) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 47:
					if (transition((byte) 1)) {
						lastResult = BikeOMeter.notifier.getShutdownHandler().shutdown();
						if (lastResult == AppState.FAILED) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				
				case 54:
					if (transition((byte) 1)) {
						lastResult = getSettings().loadProfileSettings();
						// Three-way mapping used by many later states: result 1 goes to transition
						// 3, 0 to 4 and anything else to 5. For example, loadProfileSettings()
						// returning 2 ends in transition 5.
						if (lastResult == 1) {
							transition((byte) 3);
						} else if (lastResult == 0) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 60:
					if (transition((byte) 1)) {
						lastResult = getSettings().showAbout();
						// Only 0 is treated specially here; 1 and every other value end in
						// transition 5.
						if (lastResult == 0) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 62:
					if (transition((byte) 1)) {
						lastResult = BikeOMeter.notifier.getRideController().upgrade();
						if (lastResult == AppState.FAILED) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 66:
					if (transition((byte) 1)) {
						lastResult = BikeOMeter.notifier.getRideController().customize();
						if (lastResult == AppState.FAILED) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 69:
					if (transition((byte) 1)) {
						lastResult = BikeOMeter.notifier.getRideController().selectMetric();
						if (lastResult == AppState.FAILED) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 71:
					if (transition((byte) 1)) {
						// Like state 60, completeTransfer() has no branch for transition 3.
						lastResult = BikeOMeter.notifier.getRideController().setupSensors();
						if (lastResult == AppState.FAILED) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 216:
					if (transition((byte) 1)) {
						lastResult = getTripLog().saveCurrent();
						if (lastResult == 1) {
							transition((byte) 3);
						} else if (lastResult == 0) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 220:
					if (transition((byte) 1)) {
						// States 264 and 268 run the same openTrip() call with the same mapping.
						lastResult = getTripLog().discardCurrent();
						if (lastResult == 1) {
							transition((byte) 3);
						} else if (lastResult == 0) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 224:
					if (transition((byte) 1)) {
						lastResult = getTripLog().showCurrentDetail();
						if (lastResult == 1) {
							transition((byte) 3);
						} else if (lastResult == 0) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 228:
					if (transition((byte) 1)) {
						lastResult = getTripLog().openCurrentManager();
						if (lastResult == 1) {
							transition((byte) 3);
						} else if (lastResult == 0) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 234:
					if (transition((byte) 1)) {
						lastResult = getTripLog().uploadProfile();
						if (lastResult == 1) {
							transition((byte) 3);
						} else if (lastResult == 0) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 238:
					if (transition((byte) 1)) {
						lastResult = getTripLog().prepareTransfer();
						if (lastResult == 1) {
							transition((byte) 3);
						} else if (lastResult == 0) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 242:
					if (transition((byte) 1)) {
						lastResult = getTripLog().completeTransfer();
						if (lastResult == 0) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 247:
					if (transition((byte) 1)) {
						lastResult = getTripLog().loadDebug();
						if (lastResult == 1) {
							transition((byte) 3);
						} else if (lastResult == 0) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 252:
					if (transition((byte) 1)) {
						// The clearGrid() result is overwritten at once, so only uploadProfile()
						// chooses the outcome; on the default branch the list is refreshed before
						// transition 5.
						lastResult = getTripLog().clearGrid();
						lastResult = getTripLog().uploadProfile();
						if (lastResult == 1) {
							transition((byte) 3);
						} else if (lastResult == 0) {
							transition((byte) 4);
						} else {
							getTripLog().refreshList();
							transition((byte) 5);
						}
					}
					break;
				case 256:
					if (transition((byte) 1)) {
						// As in state 252, only the second call decides; here that is loadDebug().
						lastResult = getTripLog().clearGrid();
						lastResult = getTripLog().loadDebug();
						if (lastResult == 1) {
							transition((byte) 3);
						} else if (lastResult == 0) {
							transition((byte) 4);
						} else {
							getTripLog().refreshList();
							transition((byte) 5);
						}
					}
					break;
				case 260:
					if (transition((byte) 1)) {
						lastResult = getTripLog().loadTrip();
						if (lastResult == 0) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 264:
					if (transition((byte) 1)) {
						lastResult = getTripLog().openTrip();
						if (lastResult == 0) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 268:
					if (transition((byte) 1)) {
						lastResult = getTripLog().openTrip();
						if (lastResult == 0) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 276:
					if (transition((byte) 1)) {
						lastResult = getTripLog().showOptions();
						if (lastResult == 1) {
							transition((byte) 3);
						} else if (lastResult == 0) {
							transition((byte) 4);
						} else {
							// On a result other than 0 or 1, editTrip() also runs before
							// transition 5, and its own result is discarded.
							getTripLog().editTrip();
							transition((byte) 5);
						}
					}
					break;
				case 280:
					if (transition((byte) 1)) {
						// Reads lastResult from the previous action before overwriting it: if that
						// returned 0, loadTrip() runs first. For example, after state 260 ends
						// with loadTrip() returning 0, entering 280 calls loadTrip() again and
						// then editTrip(), whose result alone decides between 4 and 5.
						if (lastResult == 0) {
							getTripLog().loadTrip();
						}
						lastResult = getTripLog().editTrip();
						if (lastResult == 0) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 281:
					if (transition((byte) 1)) {
						lastResult = getTripLog().restoreTrip();
						if (lastResult == 0) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 284:
					if (transition((byte) 1)) {
						// Same dependence on the previous result as state 280, with openTrip()
						// before refreshList(); state 288 repeats this exactly, and states 285 and
						// 289 both call restoreShortTrip().
						if (lastResult == 0) {
							getTripLog().openTrip();
						}
						lastResult = getTripLog().refreshList();
						if (lastResult == 0) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 285:
					if (transition((byte) 1)) {
						lastResult = getTripLog().restoreShortTrip();
						if (lastResult == 0) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 288:
					if (transition((byte) 1)) {
						if (lastResult == 0) {
							getTripLog().openTrip();
						}
						lastResult = getTripLog().refreshList();
						if (lastResult == 0) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 289:
					if (transition((byte) 1)) {
						lastResult = getTripLog().restoreShortTrip();
						if (lastResult == 0) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 303:
					if (transition((byte) 1)) {
						lastResult = getSettings().selectDistanceUnit();
						if (lastResult == 1) {
							transition((byte) 3);
						} else if (lastResult == 0) {
							transition((byte) 4);
						} else {
							// The default branch also calls setIdleTimeout() and ignores its
							// result.
							getSettings().setIdleTimeout();
							transition((byte) 5);
						}
					}
					break;
				case 307:
					if (transition((byte) 1)) {
						// If the previous action returned 0, showAbout() runs first; only the
						// result of setIdleTimeout() picks transition 4 or 5.
						if (lastResult == 0) {
							getSettings().showAbout();
						}
						lastResult = getSettings().setIdleTimeout();
						if (lastResult == 0) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				case 308:
					if (transition((byte) 1)) {
						lastResult = getSettings().setLogo();
						if (lastResult == 0) {
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				}
				} catch (Exception e) {
					transition((byte) 5);
				}
			}
		} catch (Exception ex) {
			// Reached when sleeping or waiting throws, or when transition() throws inside the
			// inner catch; the thread then ends.
			ex.printStackTrace();
		}
		
	}
	
}
