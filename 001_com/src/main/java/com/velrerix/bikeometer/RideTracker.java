package com.velrerix.bikeometer;

import java.util.Random;

import javax.microedition.lcdui.Displayable;

public class RideTracker implements Runnable {
	/**
	 * Tracks a bike ride in real time. Runs as the dispatcher thread that
	 * records lap samples and saves the ride data.
	 */
	// feedback
	public float distance = 0; // distance since last lap
	public float partialDistance = 0; // distance we travelled since last check
	private byte[] buffer = null;
	Thread dispatcher;
	byte[] recordBuffer = new byte[2000];
	public short sampleCount = 0; // number of samples
	float[] samples = new float[5]; // current ride samples
	int index = 0;
	boolean running; // control the run loop
	boolean idle; // does prevent math from being reset
	boolean autoPause; // users configuration
	public static boolean reloadRequested; // threaded reload of the notifier
	static boolean suspended; // allow recorder to not record anything in a
							// suspended mode
	BikeOMeter midlet; // midlet that created this object
	SensorReader sensor; // handle sensor data

	public static byte modeA = 10;
	public static byte modeB = 11;
	public static byte modeC = 12;
	public static byte modeD = 13;
	public static byte modeE = 14;
	public static byte modeF = 15;
	public static byte modeG = 16;

	public byte activeMode = 4; // mode used while useSavedMode is set
	public static byte noMode = -1;

	public static boolean useSavedMode = false; // use mode selection for
									// activation
	short mode = 0; // temp variable

	float lastSpeed = 0; // last valid speed
	float lastDistance = 0;
	long lastTimeMillis = 0;
	long elapsedMillis = 0;
	long pauseMillis = 0;
	float averageSpeed = 0; // average speed
	long idleMillis = 0;
	long movingMillis = 0;
	float weightedDistance = 0; // weighted bike distance since last lap
	float weightedSpeed = 0; // weighted speed since last lap
	long tickMillis = 0;
	long nextCheckpoint;
	float weightedTotal = 0;
	float weightedTime = 0;
	boolean alertShown = false;
	boolean warmedUp = false;

	public RideTracker(BikeOMeter midlet) {
		running = true;
		idle = true; // not doing anything at the moment
		reloadRequested = true; // initial load
		BikeOMeter.rideData = new TripRecorder();
		sensor = new SensorReader(); // sensor and bluetooth connectivity
		// The dispatcher thread starts inside the constructor, so run may begin before the fields
		// below are set.
		this.midlet = midlet;
		dispatcher = new Thread(this, " Dispatcher ");
		dispatcher.start();
	}

	/**
	 * Reset the various member fields to an initial value.
	 */
	public void reset()
	{
		for (int i=0;i<samples.length;i++)
		{
			samples[i] = 0;
		}
		partialDistance = 0;
		distance = 0;
		lastSpeed = 0;
		lastDistance = 0;
		lastTimeMillis = 0;
		elapsedMillis = 0;
		pauseMillis = 0;
		averageSpeed = 0;
		sampleCount = 0;
		weightedDistance = 0;
		weightedSpeed = 0;
		idleMillis = 0;
		movingMillis = 0;
	}
	public void run()
	{
		int incomingSpeed = 0, incomingDistance = 0, incomingMHR = 0, sampleLimit = 60;
		float lapSpeed = 0, weightedSum = 0;
		int confidence = 0, duration_score = 0, duration = 0;
		Random r = new Random();
		while (running) {
			try {
				if (BikeOMeter.notifier == null) // may have not been loaded yet
				{
					new LocalizedStrings();
					BikeOMeter.notifier = new AppState(midlet); // create one
					BikeOMeter.notifier.reload();
					reloadRequested = false;
					if (BikeOMeter.database.exists("Tempmarkers_marker")) {
						Markers.writeMarker(BikeOMeter.database, "Tempmarkers");
					}
				}
				if (reloadRequested && (BikeOMeter.notifier != null)) {
					BikeOMeter.notifier.reload();
					reloadRequested = false;
				}
				if (suspended)
				{
					alertShown = false;
					// While suspended the loop only sleeps, with an extra second in mode 4, and
					// records nothing.
					mode = (useSavedMode) ? activeMode : CockpitCanvas.screenState;

					switch (mode)
					{
						case 4:
						{
							try {
								Thread.sleep(1000);
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						}
					}
					Thread.sleep(50); // reduce cpu-time
					continue;
				}
				// An idle tracker blocks in suspend until resume is called.
				if (idle) {
					Thread.sleep(1000);
					suspend();
					alertShown = false;
					continue;
				}
				if (((byte[]) BikeOMeter.dataStore.slots[20])[0] == 0) // cache value
				{
					autoPause = false;
				}
				else
				{
					autoPause = true;
				}
				// The lap length is stored in minutes in slot 29 and converted to seconds, e.g. 5
				// becomes 300.
				if ((long) samples[1] < ((short[]) TripRecorder.rideHeader.slots[29])[0] * 60) {
					warmedUp = true; // was active before trip length was reached
				}
				if (BikeOMeter.rideData.rideActive)
				{
					// lap length reached: record the lap
					if ((long) samples[1] >= nextCheckpoint)
					{
						if ((!autoPause) && (movingMillis != 0) && (!alertShown) )
						{
							// number of laps elapsed since the checkpoint, plus the current one
							float unspentLoops = (((long) samples[1]) - nextCheckpoint)
							/ (((short[]) TripRecorder.rideHeader.slots[29])[0] * 60)
							+ 1;
							// When several laps passed without a sample, the lap's distance and
							// moving time are spread evenly, with one sample recorded for each
							// lap.
							if (unspentLoops >= 2.0f) // split the data evenly over the elapsed laps
							{
								weightedSum = 0;
								float normalDistance = distance / unspentLoops;
								float normalTime = (float) movingMillis
										/ unspentLoops;
								// Distance is multiplied by 1000 to get meters, divided by seconds
								// to get m/s, and multiplied by 3.6 to get km/h.
								float normalSpeed = (normalDistance * 1000 // meters
																		// per
																		// second
										/ (normalTime / 1000) // seconds
										* 3.6f); // km/h
								while (unspentLoops >= 1.0f) {
									weightedTotal += normalDistance;
									weightedTime += normalTime;
									weightedSum = (weightedTotal * 1000)
											/ weightedTime * 3.6f;
									// A result of -2 shows the alert once; alertShown then blocks
									// further alerts and samples until the next suspend.
									if (BikeOMeter.rideData.recordSample(normalSpeed,
											samples[4], normalSpeed,
											(short) 0) == -2) {
										Displayable currentScreen = BikeOMeter
												.display.getCurrent();
										BikeOMeter.notifier.showAlert(
												LocalizedStrings
														.getString(18), null,
												currentScreen, 1000);
										alertShown = true;
										break;
									}
									unspentLoops--;
									distance -= normalDistance;
									movingMillis -= normalTime;
								}
							}
							else // a single lap elapsed
							{
								float actualSpeed =
									((float) distance) // meters
									* 1000 / // meters per
										// second
									((float) movingMillis / 1000) // seconds
									* 3.6f; // km/h
								int result = BikeOMeter.rideData.recordSample(actualSpeed,
										samples[4], partialDistance,
										(short) 0);

								weightedTotal = samples[3];
								weightedTime = samples[1];
								if (result == -2)
								{
									Displayable currentScreen = BikeOMeter
											.display.getCurrent();
									BikeOMeter.notifier.showAlert(
											LocalizedStrings
													.getString(18), null,
											currentScreen, 1000);
									alertShown = true;
								}
							}
						}
						// Advances to the next multiple of the lap length. Example: at 730 s with
						// a 300 s lap, 730 - 130 + 300 gives 900.
						nextCheckpoint = (long) samples[1]
								- ((long) samples[1] %
									(((short[]) TripRecorder.rideHeader.slots[29])[0] * 60))
								+ (((short[]) TripRecorder.rideHeader.slots[29])[0] * 60);
						// reset arrays and variables to start a new lap
						partialDistance = 0;
						distance = 0;
						idleMillis = 0;
						movingMillis = 0;
						weightedDistance = 0;
						weightedSpeed = 0;
						sampleCount = 0; // reset - we started a new lap
					}
				}
				Thread.sleep(1500); // allow the phone to idle to save power
				if ((!alertShown) && (BikeOMeter.rideData.updateTotals() == -2)) {
					Displayable currentScreen = BikeOMeter.display.getCurrent();
					BikeOMeter.notifier.showAlert(
							LocalizedStrings
									.getString(18), null,
							currentScreen, 1000);
					alertShown = true;
				}
				// save the header only every few iterations
				if ((duration >= 3) && !alertShown) {
					if (BikeOMeter.rideData.saveHeader() == -2) {
						Displayable currentScreen = BikeOMeter.display.getCurrent();
						BikeOMeter.notifier.showAlert(
								LocalizedStrings
										.getString(18), null,
								currentScreen, 1000);
						alertShown = true;
					}
					System.gc();
					duration = 0;
				} else {
					duration++;
				}
								} catch (Exception e) {
				}
			}
		}

	public void setAutoPause(boolean state) {
		autoPause = state;
	}

	// helper methods to control the above code
	public synchronized void suspend() {
		try {
			alertShown = false; // only display alert once when suspended
			// This blocks the dispatcher while idle, until resume clears idle and calls notifyAll.
			while (idle) {
				wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public synchronized void resume() {
		this.notifyAll();
		// idle is cleared so the woken loop continues tracking instead of suspending again.
		idle = false;
	}

	public void setIdle(boolean test) {
		idle = test;
	}
}
