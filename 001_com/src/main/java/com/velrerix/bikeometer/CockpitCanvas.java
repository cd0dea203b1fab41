/*
 * Runs the ride cockpit and the app's busy, confirmation and transfer screens on one background
 * thread that redraws every 80 ms. The static screenState selects what run() does on each pass.
 * changeState(current, next) moves it only while it still holds the expected value, so the run
 * loop, commandAction and other screens cannot overwrite each other's transitions. Key events are
 * parked in pendingKey, where 999 means none, and the next pass consumes them. All drawing goes to
 * the off-screen backBuffer, chart pages first into chartImage, and paint() only copies backBuffer
 * to the display.
 */
package com.velrerix.bikeometer;

import com.velrerix.dbms.RecordDatabase;

import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * One object serves as the canvas, the render loop, the soft command handler and the media
 * listener. The constructor starts the loop thread, so every field run() reads must be set before
 * renderThread.start().
 */
public class CockpitCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {

	/**
	 * Two bar colors. The chart loops flip an index with color ^= 1, so consecutive speed bars
	 * alternate between them.
	 */
	private final static int[] barColors = new int[] { 6749952, 3394560 };
	private final static int[] gaugeColors = new int[] { 2171259, 11916833, 8092548, 8092548, 8092548 };
	/**
	 * Six shades for the busy bar in showMessage. The six cells are painted from index
	 * animationPhase, wrapping after index 5, and the start shifts on each call, so the shades
	 * appear to move.
	 */
	private final static int[] transitionColors = new int[] { 2303014, 7237230, 9079434, 9079434, 7237230, 2303014 };
	private final static int[] barHeights = new int[] { 75, 75, 75, 75, 75, 75, 75, 75, 75, 75 };

	/**
	 * Screen that the profile viewer (state 19) returns to when showTextFlag is set, which state
	 * 18 does for names ending in _tour. It is assigned outside this class.
	 */
	public static Displayable homeDisplayable;
	/**
	 * pressTime and waitMillis time the 2-second image alerts raised by the hotkeys. After the
	 * waypoint call the thread sleeps for whatever is left of the 2000 ms, then takes the display
	 * back.
	 */
	private long pressTime;
	private long waitMillis;

	/**
	 * Distance gap, in the units of tracker.values[3], beyond which a hotkey press creates a new
	 * waypoint instead of editing the last one. With 0.05, presses at 1.00 and 1.04 touch one
	 * waypoint, while presses at 1.00 and 1.06 create two.
	 */
	public static float changeThreshold = 0.05F;
	/**
	 * Set when a direction or slope key has just created a waypoint, so that a following surface
	 * key within changeThreshold edits that waypoint instead of adding another. resetTrip also
	 * sets it.
	 */
	public static boolean modeChanged;
	public static boolean tripReset;
	/**
	 * currentMode, selectedView and currentSlope hold the last surface, direction and slope chosen
	 * by the number keys. New direction and slope waypoints reuse currentMode as their surface.
	 */
	public static byte currentMode;
	public static byte selectedView;
	public static byte currentSlope;
	/**
	 * Handle returned by WaypointStore.addWaypoint and passed to the next addWaypoint or
	 * updateWaypoint. When an existing ride is resumed, prepareRide seeds it from
	 * WaypointStore.lastIndex().
	 */
	public static int tourResult;

	// Surface codes.
	public static byte modeFirst = 0, modeSecond = 1, modeThird = 2;
	// Direction codes.
	public static byte baseIndex = 0, altIndex = 2, lastIndex = 5;
	// Slope codes.
	public static byte noneIndex = 0, firstIndex = 1, secondIndex = 2;
	/**
	 * Passed to WaypointStore.updateWaypoint for each field a key does not change, so one key
	 * edits only its own field.
	 */
	public static byte noValue = -1;
	/**
	 * Name of the tour or ride store. The text "null" means none, and state 18 opens names ending
	 * in "_tour" as tours and anything else as a ride.
	 */
	public static String tourName = new String();

	/**
	 * Text that states 15 and 16 repeat on the busy screen. Other code sets it before entering
	 * state 15.
	 */
	public String messageText = new String();

	/**
	 * Thread that executes run(). The constructor starts it, and it keeps looping while running is
	 * true.
	 */
	Thread renderThread = null;

	/**
	 * Full-screen off-screen image. Every screen draws here and paint() copies it out, so a
	 * half-drawn frame is not shown while drawSuspended is set.
	 */
	private Image backBuffer;
	private Image routeImage;
	private Image iconImage;
	/**
	 * Indexed by slope code. Index 1 stays null and every draw checks slope != 1 first, so code 1
	 * draws no icon.
	 */
	private Image[] slopeImages = new Image[3];
	/**
	 * Trend arrows indexed by trendIndex in the cockpit. 0 means the speed is within one unit of
	 * values[4], 1 means above it and 2 means below it.
	 */
	private Image[] arrowImages = new Image[3];
	private Image splashImage;
	/**
	 * scratchWidth by scratchHeight image holding the icon shown in hotkey alerts and in the
	 * first-step announcement. clearImage wipes exactly this area.
	 */
	private Image scratchImage;
	/**
	 * 130x140 image that the chart pages draw into before it is clipped into backBuffer below the
	 * speed gauge.
	 */
	private Image chartImage;
	private Image boardImage;
	private Image arrowImage;
	private Image centerKeyImage;
	private Image tourIcon;
	private Font titleFont;
	private Font boldFont;
	private Font smallFont;
	private Player mediaPlayer;
	public static int scratchWidth = 40;
	public static int scratchHeight = 40;
	/**
	 * backgroundLayer is the 3x6 grid of 44x30 tiles behind the cockpit. surfaceLayer is a one-row
	 * strip of 10x10 tiles whose tile number is the step surface code plus one; tile 0 leaves a
	 * cell empty.
	 */
	private TiledLayer backgroundLayer;
	private TiledLayer surfaceLayer;
	private Graphics backGraphics;
	private Graphics chartGraphics;
	private Graphics scratchGraphics;
	private int screenHeight;
	private int screenWidth;
	/**
	 * Road icons stored in pairs per road type, straight first and right-hand second, so the index
	 * is type * 2 plus one for a turning surface. Index 8 is the arrow used by the direction
	 * hotkeys.
	 */
	private Image[] roadImages = new Image[9];
	private Image audioIcon;
	private Image imageIcon;
	private Image textIcon;
	private float scrollOffset = 0.0F;
	private float currentDistance;
	/**
	 * Pixels per speed unit in the bar charts. Each chart draw resets it from the largest value
	 * just drawn, from 0.5 above 80 down to 2 at 30 or less, so the next frame fits. Zoom doubles
	 * it in the cockpit chart.
	 */
	private float chartScale = 2.0F;
	private float deltaDistance = 0.0F;
	private float prevDistance2;
	private float tourOffset = 0.0F;
	private float maxSpeedLimit = 0.0F;
	/**
	 * Vertical pixel offset. Key releases nudge it, drawScrollText decrements it to scroll text
	 * upward, drawSpeedChart adds it to the chart's y position, and page changes reset it to 0.
	 */
	private int scrollY = 0;
	private int stepTotal = 0;
	private int listIndex = 0;
	private int listBase = 0;
	private long lastInfoTime = 0L;
	private long elapsedSeconds = 0L;
	private float[] speedHistory = new float[200];
	/**
	 * elevations, distances, stepNames and stepFlags are parallel per-step arrays filled by
	 * tours.readSteps. drawProfileChart reads distances[i + 1] and elevations[i + 1], so one entry
	 * past stepTotal must also be valid.
	 */
	private int[] elevations = new int[100];
	private int[] distances = new int[100];
	private String[] stepNames = new String[100];
	/**
	 * Passed as the transform argument of drawRegion, so each entry turns the 33x33 road icon for
	 * a surface or direction code. The values 0, 5, 3 and 6 are the Sprite codes for no rotation
	 * and for 90, 180 and 270 degrees.
	 */
	private int[] iconOffsets = { 0, 0, 5, 5, 3, 6, 6 };
	/**
	 * Segment triples from recorder.readSegments. The charts draw the first value as the bar and
	 * the second as the connecting line. A first value of 999 marks a triple whose second and
	 * third values are minutes and seconds. A second value of 999 makes the chart skip the triple.
	 */
	private float[] chartData = new float[500];
	private int[] stepFlags = new int[100];
	/**
	 * Cockpit page, 0 to 5: speed chart, step progress, step text, step image, elevation profile
	 * and totals. dispatchState skips the pages that need a running tour.
	 */
	private byte state;
	/**
	 * Tour browser view, 0 to 3: details, text, image and audio. animateTimeline moves past any
	 * view for which the step has no media.
	 */
	private byte subPage;
	private byte lastSubPage;
	/**
	 * In the cockpit this selects the rotating info line, 0 to 4. In the tour browser it tracks
	 * the step index into stepFlags instead.
	 */
	private byte infoPage = 0;
	/**
	 * animationPhase is the start shade of the busy bar; it steps down by one per showMessage call
	 * and wraps from 0 to 5. barPhase is the working copy used while the six cells are painted.
	 */
	private byte barPhase;
	private byte animationPhase;
	/**
	 * lastDistance is the ridden distance of the last created waypoint. distanceNow is captured by
	 * captureDistance at each hotkey press and compared with it.
	 */
	public static float lastDistance;
	public static float distanceNow;
	boolean running;
	private boolean movingForward;
	private boolean tourActive;
	private boolean overlayShown;
	private boolean keyHeld;
	private boolean targetReached;
	private boolean alertEnabled;
	private boolean beepEnabled;
	private boolean soundEnabled;
	private boolean offRoute;
	private boolean tourEnded;
	private boolean tourLoaded;
	private boolean paused;
	private boolean restartTour;
	private boolean transitioning;
	private RecordDatabase tourRecords = new RecordDatabase();
	public static String rideLabel = new String();
	private BikeOMeter meter;
	private RideTracker tracker = null;
	/**
	 * Current screen of the run loop; -1 is the idle state, which only shows a waiting message.
	 * Change it through changeState so concurrent transitions cannot clash.
	 */
	public static short screenState = -1;
	/**
	 * Connection helper used by the transfer states. While its poll() returns a negative value,
	 * those states keep showing the busy message.
	 */
	public static ControlThread softKeys;
	private TourManager tourScreen;
	private RideController settingsScreen;
	public static StringBuffer timeBuffer = new StringBuffer();
	/**
	 * True once the last requested frame has been painted. refreshDisplay clears it when it asks
	 * for a repaint, so at most one repaint is queued at a time.
	 */
	boolean repaintPending = true;
	/**
	 * Set while the cockpit frame is being rebuilt so that paint() skips a half-drawn backBuffer.
	 * refreshDisplay clears it.
	 */
	boolean drawSuspended;
	boolean screenChanged;
	int profileIndex = 0;
	int debugStep = 0;
	int lapNumber = 0;
	int lapTotal = 0;
	float prevDistance = 0.0F;
	float spareDistance = 0.0F;
	boolean repaintFlag;
	boolean redrawBackground;
	boolean showTextFlag;
	boolean pendingRestartFlag;
	boolean showText;
	boolean pendingRestart;
	boolean beepPlaying;
	boolean reversed;
	boolean beepPending;
	boolean slopePending = false;
	boolean hotkeyPending = false;
	/**
	 * How far past the step point the rider must be before the step counts as passed. It drops to
	 * 0 when the next step lies within 0.01 of the current one.
	 */
	float arrivalMargin = 0.01F;
	String pendingTitle;
	String pendingTourName;
	boolean rideRestarted;
	int tourHash = 0;
	boolean audioStarted = false;
	boolean mediaError = false;
	/**
	 * Step shown in the tour browser, 1-based like the (n/total) label.
	 */
	int currentStep;
	String infoLabel;
	String infoUnit;
	boolean zoomed = false;
	float profileLength = 0.0F;
	int scrollIndex = 0;
	int visibleSteps;
	int selectedStep;
	int visibleBars;
	byte nextIcon;
	byte nextTurn;
	byte nextSign;
	String nextText;
	String currentText;
	short nextLimit;
	float stepDistance;
	long keyPressTime = 0L;
	/**
	 * Milliseconds a key must be held, counted from the first keyRepeated call, before it counts
	 * as a long press.
	 */
	int repeatDelay = 100;
	/**
	 * Last key code from the key callbacks, or 999 when there is none. The run loop reads it once
	 * per pass and resets it.
	 */
	int pendingKey = 999;
	/**
	 * Set when a long press has been reported, so the following keyReleased does not report the
	 * same key again.
	 */
	boolean keyConsumed;
	Player highPlayer;
	boolean highPlaying;

	/**
	 * Sizes the back buffer to the full screen, sets the screen state to idle and starts the
	 * render thread. Images, fonts and stores are loaded later by state 1.
	 */
	public CockpitCanvas(BikeOMeter meter) {
		try {
			tracker = BikeOMeter.tracker;
			currentSlope = 0;
			selectedView = 0;
			currentMode = 0;
			// Full-screen mode is set before getWidth and getHeight are read, so the buffer also
			// covers the bottom rows where drawHeader writes the soft key labels.
			setFullScreenMode(true);
			screenHeight = getHeight();
			screenWidth = getWidth();
			running = true;
			this.meter = meter;
			backBuffer = Image.createImage(screenWidth, screenHeight);
			backGraphics = backBuffer.getGraphics();
			tourName = "null";
			screenChanged = false;
			// Passing screenState as the expected value makes the change unconditional. It also
			// sets screenChanged, so the idle state draws its message once.
			changeState(screenState, (short) -1);
			// paint() stays blank until showNotify clears this.
			paused = true;
			routeImage = Image.createImage("/SiemensSoftex.png");
			splashImage = Image.createImage("/app.png");
			softKeys = new ControlThread(this, meter);
			renderThread = new Thread(this, " Cockpit ");
			renderThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads every image and font the cockpit draws with; run() calls it during start-up after the
	 * splash is shown. A failure prints the trace and leaves the remaining fields null, and the
	 * draw methods then fail inside their own catch blocks.
	 */
	private void loadImages() {
		try {
			iconImage = Image.createImage("/icon.png");
			// The yields between large loads let other threads run during the slow start-up.
			Thread.yield();
			arrowImage = Image.createImage("/arrow.png");
			centerKeyImage = Image.createImage("/CC.png");
			roadImages[0] = Image.createImage("/road_straight.png");
			roadImages[1] = Image.createImage("/road_right.png");
			roadImages[2] = Image.createImage("/track_straight.png");
			roadImages[3] = Image.createImage("/track_right.png");
			roadImages[4] = Image.createImage("/narrowpath_straight.png");
			roadImages[5] = Image.createImage("/narrowpath_right.png");
			roadImages[6] = Image.createImage("/pushcarry_straight.png");
			roadImages[7] = Image.createImage("/pushcarry_right.png");
			roadImages[8] = Image.createImage("/arrowStraight1.png");
			slopeImages[0] = Image.createImage("/uphill.png");
			slopeImages[1] = null;
			slopeImages[2] = Image.createImage("/downhill.png");
			arrowImages[0] = Image.createImage("/dot.png");
			arrowImages[1] = Image.createImage("/up.png");
			arrowImages[2] = Image.createImage("/down.png");

			// 3 columns by 6 rows of 44x30 tiles, 132x180 pixels, which is the whole cockpit
			// background.
			backgroundLayer = new TiledLayer(3, 6, Image.createImage("/bgimage.png"), 44, 30);
			Thread.yield();
			// 16 cells of 10x10 tiles, a 160-pixel strip used for the surface bars and the alert
			// icon.
			surfaceLayer = new TiledLayer(16, 1, Image.createImage("/surface.png"), 10, 10);
			Thread.yield();
			chartImage = Image.createImage(130, 140);
			// System face: large plain for values, medium bold for titles, small plain for detail
			// text.
			titleFont = Font.getFont(0, 0, 16);
			boldFont = Font.getFont(0, 1, 0);
			smallFont = Font.getFont(0, 0, 8);
			// Numbers the background tiles row by row but does not advance on rows 2 and 3. Rows 0
			// and 1 get tiles 1 to 6, rows 2 and 3 repeat tile 7, row 4 gets 7, 8, 9 and row 5
			// gets 10, 11, 12. bgimage.png must therefore hold at least 12 tiles.
			int tileIndex = 1;
			for (int row = 0; row < 6; row++) {
				for (int col = 0; col < 3; col++) {
					backgroundLayer.setCell(col, row, tileIndex);
					tileIndex = row != 2 && row != 3 ? tileIndex + 1 : tileIndex;
				}
			}
			scratchImage = Image.createImage(scratchWidth, scratchHeight);
			scratchGraphics = scratchImage.getGraphics();
			chartGraphics = chartImage.getGraphics();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static so other screens can query the shared connection helper. It needs a cockpit to have
	 * been constructed, because softKeys is assigned in the constructor.
	 */
	public static boolean isInputReady() {
		return softKeys.isReady();
	}

	/**
	 * Fetched lazily from the screen registry on first use and then cached. The transfer states
	 * call into it for every step.
	 */
	public TourManager getTourScreen() {
		if (tourScreen == null) {
			tourScreen = meter.getScreens().getTourManager();
		}
		return tourScreen;
	}

	public RideController getSettingsScreen() {
		if (settingsScreen == null) {
			settingsScreen = meter.getScreens().getRideController();
		}
		return settingsScreen;
	}

	////////////////////////////////////////////////////////////////////////
	// # Canvas.
	public void paint(Graphics g) {
		// Copies the back buffer, top-left anchored, only while the canvas is visible and no frame
		// is being rebuilt. The finally block marks the frame as consumed even if drawing failed;
		// otherwise refreshDisplay would never request another repaint.
		try {
			if (!paused && !drawSuspended) {
				g.drawImage(backBuffer, 0, 0, 20);
			}
		} catch (Exception e) {
			return;
		} finally {
			repaintPending = true;
		}
	}

	/**
	 * Grants one repaint when the canvas is shown and the previous frame was painted. It clears
	 * the flag so the next grant waits for paint().
	 */
	boolean claimRepaint() {
		if (isShown() && repaintPending) {
			repaintPending = false;
			return true;
		}
		return false;
	}

	/**
	 * Pushes backBuffer to the screen and waits for the paint with serviceRepaints, so the caller
	 * can keep drawing without tearing. force skips the isShown check, which lets busy messages
	 * flush while another screen may be current. In either mode nothing is requested while the
	 * previous repaint is still outstanding.
	 */
	void refreshDisplay(boolean force) {
		drawSuspended = false;
		try {
			if (force) {
				if (repaintPending) {
					repaintPending = false;
					repaint();
					serviceRepaints();
				}
			} else if (claimRepaint()) {
				repaint();
				serviceRepaints();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sets every pixel of the scratchWidth by scratchHeight area of the given image to 0 through
	 * the platform's per-pixel call, so the next icon is drawn on an empty square. The area size
	 * is fixed and does not follow the size of the image passed in.
	 */
	private void clearImage(Image image) {
		for (int x = 0; x < scratchWidth; x++) {
			for (int y = 0; y < scratchHeight; y++) {
				com.siemens.mp.lcdui.Image.setPixelColor(image, x, y, 0);
			}
		}
	}

	/**
	 * Compare-and-set on screenState, synchronized so the run loop and UI callbacks cannot both
	 * pass the check. When the state has moved on it returns false and changes nothing, and
	 * callers use that to skip their follow-up action. For example, a yes in state 74 leads to 64
	 * only if the state is still 74.
	 */
	public synchronized boolean changeState(short current, short next) {
		if (screenState == current) {
			screenState = next;
			screenChanged = true;
			return true;
		}
		return false;
	}

	/**
	 * Draws the current cockpit page into backBuffer. Pages 0 to 2 form an else-if chain, but 3, 4
	 * and 5 are separate ifs, so a forward skip lands on the next page within the same call, while
	 * a backward skip recurses. Example without a tour, going back from page 5 to 4: 4 becomes 3,
	 * 3 becomes 2, 2 becomes 1, 1 becomes 0, and the speed chart is drawn.
	 */
	void dispatchState() {
		// Pages that cannot be shown are skipped in the current browsing
		// direction; the speed summary (state 5) is always available.
		if (state == 0) {
			drawSpeedChart();
		} else if (state == 1) {
			if (tourActive && !tourEnded) {
				drawTourProgress();
			} else if (reversed) {
				state = 0;
				dispatchState();
			} else {
				// Going forward from page 1 jumps straight to the totals, because pages 2 to 4
				// also need a running tour.
				state = 5;
			}
		} else if (state == 2) {
			// The step text page needs text in field 9 that is neither empty nor the "null"
			// placeholder.
			if (tourActive && !tourEnded
					&& ((StringBuffer) Tour.scratch.fields[9]).toString().trim().compareTo("null") != 0
					&& ((StringBuffer) Tour.scratch.fields[9]).toString().trim().length() != 0) {
				drawScrollText();
			} else if (reversed) {
				state = 1;
				dispatchState();
			} else {
				state = 3;
			}
		}

		if (state == 3) {
			if (tourActive && !tourEnded && routeImage != null) {
				drawRouteImage();
			} else if (reversed) {
				state = 2;
				dispatchState();
			} else {
				state = 4;
			}
		}

		if (state == 4) {
			if (tourActive && !tourEnded) {
				drawProfileChart();
			} else if (reversed) {
				state = 3;
				dispatchState();
			} else {
				state = 5;
			}
		}
		if (state == 5) {
			drawSummaryPage();
		}
	}

	////////////////////////////////////////////////////////////////////////
	// # Runnable interface.
	public void run() {
		// Render loop. Every 80 ms it runs one step of the screen in screenState, then, for every
		// state except -1 and 15, redraws the header and flushes the frame. Exceptions are
		// swallowed per pass, so a failing state is simply retried on the next pass. The loop ends
		// only when running is cleared.
		int index = 0;
		// Page to return to after a step alert has forced page 1. It is restored once the step has
		// been passed.
		byte savedState = 0;
		int readIndex = 0;
		while (running) {
			try {
				Thread.sleep(80L);
				switch (screenState) {
				// Idle state. It discards a pending key code -12, otherwise draws the waiting
				// message once per state change, then sleeps an extra 250 ms and asks for garbage
				// collection.
				case -1:
					if (pendingKey == -12) {
						pendingKey = 999;
						break;
					}
					if (screenChanged) {
						screenChanged = false;
						showMessage(LocalizedStrings.getString(123), false);
					}
					Thread.sleep(250L);
					System.gc();
					break;
				// Start-up. Two splash pictures are shown while the global stores are created,
				// then images and settings are loaded. Depending on the sensor connection it
				// routes to the first-start settings, to the ride (state 3) or to the main menu.
				case 1: {
					transitioning = true;
					try {
						backGraphics.drawImage(routeImage, 0, 0, 20);
						refreshDisplay(false);
					} catch (Exception e) {
					}
					// The stores are replaced with fresh objects before the settings are loaded
					// into them below.
					BikeOMeter.settingsDb = new RecordDatabase();
					BikeOMeter.tourDb = new RecordDatabase();
					BikeOMeter.tours = new Tour();
					BikeOMeter.tracker = new RideTracker(meter);
					BikeOMeter.settings = new SettingsStore();
					try {
						backGraphics.drawImage(splashImage, 0, 0, 20);
						refreshDisplay(false);
					} catch (Exception e) {
					}
					loadImages();
					// open returns false when the settings store could not be opened; default
					// settings are then created instead of loaded.
					if (!BikeOMeter.settingsDb.open("settings")) {
						meter.createDefaultSettings();
					} else {
						BikeOMeter.settings.load(BikeOMeter.settingsDb);
					}
					// A zero in the first byte of settings field 0 marks a first start. It resets
					// the tracker and skips reading the stored calibration.
					if (((byte[]) BikeOMeter.settings.fields[0])[0] == 0) {
						BikeOMeter.firstStart = true;
						BikeOMeter.tracker.reset(true);
					} else {
						BikeOMeter.firstStart = false;
					}
					BikeOMeter.applySettings();
					if (!BikeOMeter.firstStart) {
						BikeOMeter.calibration = ((int[]) BikeOMeter.settings.fields[19])[0];
						meter.calibrated = true;
					}

					// Blocks start-up until other code sets AppState.initialized, checking every
					// 500 ms.
					while (!AppState.initialized) {
						Thread.sleep(500L);
					}

					// The four MIDI files are copied to the device file system, where the beep
					// code later opens them by file URL.
					BikeOMeter.recorder.copyResource("beep.mid", "file:///0:/Bike-o-Meter/appData/");
					BikeOMeter.recorder.copyResource("beep_left.mid", "file:///0:/Bike-o-Meter/appData/");
					BikeOMeter.recorder.copyResource("highfreq_right.mid", "file:///0:/Bike-o-Meter/appData/");
					BikeOMeter.recorder.copyResource("highfreq_left.mid", "file:///0:/Bike-o-Meter/appData/");
					boolean connected = BikeOMeter.tracker.sensor.isConnected();
					// On a first start the settings screen is shown whether or not the sensor is
					// connected, and the render loop goes idle.
					if (BikeOMeter.firstStart) {
						if (connected) {
							changeState(screenState, (short) -1);
							BikeOMeter.ui.settingsMenu().showConnected();
							SettingsScreen.sensorConnected = true;
							break;
						}
						changeState(screenState, (short) -1);
						BikeOMeter.ui.settingsMenu().showDisconnected();
						SettingsScreen.sensorConnected = false;
						break;
					}

					// On a normal start with a connected sensor, state 3 prepares the ride and the
					// cockpit becomes current.
					if (connected) {
						changeState(screenState, (short) 3);
						BikeOMeter.current = this;
						BikeOMeter.display.setCurrent(this);
						break;
					}

					screenChanged = false;
					changeState(screenState, (short) -1);
					// Without a sensor the ride record is still prepared before the main menu is
					// shown.
					prepareRide();
					BikeOMeter.ui.mainMenu().show();
					break;
				}
				// Starting a ride. It prepares the ride record, starts the sensor thread, opens
				// the tour or names a new ride, winds the tour forward to the ridden distance,
				// reads the alert settings and finally moves to state 4. The busy message is
				// redrawn between steps so the bar keeps moving.
				case 3: {
					debugStep = 100;
					showMessage(new StringBuffer().append(LocalizedStrings.getString(193)).append(" cockpit").toString(),
							false);
					refreshDisplay(true);
					System.gc();

					// When prepareRide fails it has already moved to idle and shown the menu.
					if (prepareRide() != 0) {
						break;
					}

					showMessage(new StringBuffer().append(LocalizedStrings.getString(193)).append(" cockpit").toString(),
							false);
					refreshDisplay(true);

					// The sensor thread is created only if none exists yet; later rides reuse it.
					if (BikeOMeter.tracker.sensor.thread == null) {
						BikeOMeter.tracker.sensor.thread = new Thread(BikeOMeter.tracker.sensor, " BikeSet ");
						BikeOMeter.tracker.sensor.thread.start();
					}

					showMessage(new StringBuffer().append(LocalizedStrings.getString(193)).append(" cockpit").toString(),
							false);
					refreshDisplay(true);
					rideLabel = "null";
					pendingRestart = false;

					// A preset tour name resumes that tour's recording and sets pendingRestart so
					// its first step is announced; otherwise a new ride name is created. In both
					// cases the tour store name is the ride name plus _tour, so ride1 gives
					// ride1_tour.
					if (tourName != null && tourName.compareTo("null") != 0) {
						tourName = BikeOMeter.tours.resolveName(BikeOMeter.settingsDb, tourName);
						BikeOMeter.recorder.startTour(tourName);
						rideLabel = tourName;
						tourName = new StringBuffer().append(tourName).append("_tour").toString();
						pendingRestart = true;
					} else {
						rideLabel = BikeOMeter.recorder.createRideName(false);
						if (rideLabel != null) {
							tourName = new StringBuffer().append(rideLabel).append("_tour").toString();
						} else {
							tourName = "null";
							rideLabel = "null";
						}
					}

					// A successful openTour is what makes this a tour ride. tourOffset then shifts
					// the step distances by the offset stored in ride header fields 30 and 31.
					if (tourName != null && BikeOMeter.tours.openTour(tourRecords, tourName)) {
						tourActive = true;
						tourHash = tourName.hashCode();
						tourIcon = Image.createImage("/tour.png");
						BikeOMeter.tours.selectRide(tourRecords,
								((StringBuffer) TripRecorder.rideHeader.fields[0]).toString());
						tourOffset = BikeOMeter.readDistance(((short[]) TripRecorder.rideHeader.fields[30])[0],
								((byte[]) TripRecorder.rideHeader.fields[31])[0]);
					} else {
						tourActive = false;
						tourIcon = null;
						tourOffset = 0.0F;
					}
					audioIcon = null;
					textIcon = null;
					imageIcon = null;
					overlayShown = true;

					showMessage(new StringBuffer().append(LocalizedStrings.getString(193)).append(" cockpit").toString(),
							false);
					refreshDisplay(true);

					// A new day starts a new ride record.
					if (!tourActive && ((byte[]) BikeOMeter.settings.fields[7])[0] == 0) {
						// Calendar fields 5, 2 and 1 are day of month, month and year. They are
						// compared with ride header fields 1, 2 and 3, and any difference rolls
						// the recording over to a new ride record.
						Calendar now = com.siemens.mp.util.Calendar.getInstance();
						if (((byte[]) TripRecorder.rideHeader.fields[1])[0] - now.get(5) != 0
								|| ((byte[]) TripRecorder.rideHeader.fields[2])[0] - now.get(2) != 0
								|| ((short[]) TripRecorder.rideHeader.fields[3])[0] - now.get(1) != 0) {
							// A rollOver result of -2 shows a warning and continues. A result of
							// -1 shows an error and aborts to the main menu before the cockpit
							// starts.
							int code = BikeOMeter.recorder.rollOver();
							if (code == -2) {
								BikeOMeter.ui.showAlert(LocalizedStrings.getString(18), null, this, 1000);
							} else if (code == -1) {
								BikeOMeter.ui.showAlert(LocalizedStrings.getString(112), null, this, 1000);
								changeState((short) 3, (short) -1);
								BikeOMeter.ui.mainMenu().show();
								break;
							}
							BikeOMeter.tracker.clearTotals();
							resetDevice();
						}
					}

					// The current speed starts at zero, so the first frame shows no trend arrow.
					BikeOMeter.tracker.values[0] = 0.0F;
					debugStep = 104;
					if (rideRestarted) {
						BikeOMeter.ui.showAlert(new StringBuffer().append(LocalizedStrings.getString(8)).append(" : ")
								.append(LocalizedStrings.getString(132)).toString(), null, this, 500);
					}
					debugStep = 105;
					showMessage(new StringBuffer().append(LocalizedStrings.getString(193)).append(" cockpit").toString(),
							false);
					refreshDisplay(true);
					if (tourActive) {
						lapNumber = 0;
						offRoute = false;
						tourEnded = false;
						pendingTitle = "null";
						pendingTourName = null;
						debugStep = 106;
						stepTotal = BikeOMeter.tours.readSteps(tourRecords, elevations, distances, stepFlags, stepNames,
								7, 1, 12);
						// A -1 flag just past the last step adds one entry to the total shown as
						// (n/total).
						if (stepFlags[stepTotal + 1] == -1) {
							lapTotal = stepTotal + 1;
						} else {
							lapTotal = stepTotal;
						}
						debugStep = 107;
						// Skip the steps already passed.
						do {
							// Each pass moves to the next step. The loop stops at the first step
							// whose distance plus tourOffset is not below the ridden distance
							// values[3], or when next() reports no more steps, which ends the
							// tour. Example: if next() yields steps at 1.0, 2.5 and 4.0 with
							// offset 0 and 3.1 ridden, the loop stops on the 4.0 step with
							// lapNumber 3.
							if (BikeOMeter.tours.next(tourRecords)) {
								offRoute = false;
								// Only the first step read while pendingRestart is set is
								// captured. Its text and name are announced later by showInfo,
								// with the road icon prepared in scratchImage.
								if (pendingRestart && pendingTourName == null) {
									debugStep = 108;
									pendingTitle = ((StringBuffer) Tour.scratch.fields[9]).toString();
									pendingTourName = ((StringBuffer) Tour.scratch.fields[0]).toString();
									byte type = ((byte[]) Tour.scratch.fields[12])[0];
									byte surface = ((byte[]) Tour.scratch.fields[8])[0];
									// Road icon index: two images per road type, the second one
									// for surfaces other than 0, 2 and 5. Type 1 with surface 3
									// picks roadImages[3].
									int roadIndex = type * 2;
									if (surface != 0 && surface != 2 && surface != 5) {
										roadIndex++;
									}
									debugStep = 109;
									clearImage(scratchImage);
									debugStep = 110;
									scratchGraphics.drawRegion(roadImages[roadIndex], 0, 0, 33, 33,
											iconOffsets[surface], 0, 0, 20);
									debugStep = 111;
								}
							} else {
								offRoute = true;
								tourEnded = true;
							}
							lapNumber++;
							prevDistance = currentDistance;
							debugStep = 112;
							currentDistance = BikeOMeter.readDistance(((short[]) Tour.scratch.fields[1])[0],
									((byte[]) Tour.scratch.fields[2])[0]) + tourOffset;
						} while (!offRoute && currentDistance < BikeOMeter.tracker.values[3]);
					}

					showMessage(new StringBuffer().append(LocalizedStrings.getString(193)).append(" cockpit").toString(),
							false);
					refreshDisplay(true);
					try {
						// Field 10 names an image file for the step. It is loaded scaled to 125x75
						// for page 3; otherwise routeImage becomes null and that page is skipped.
						if (tourActive && ((StringBuffer) Tour.scratch.fields[10]).toString().compareTo("null") != 0) {
							routeImage = com.siemens.mp.lcdui.Image.createImageFromFile(new StringBuffer().append("0:")
									.append(((StringBuffer) Tour.scratch.fields[10]).toString()).toString(), 125, 75);
						} else {
							routeImage = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					showMessage(new StringBuffer().append(LocalizedStrings.getString(193)).append(" cockpit").toString(),
							false);
					refreshDisplay(true);
					nextInfoPage();
					soundEnabled = false;
					beepEnabled = false;
					alertEnabled = false;
					// Settings field 5 is a bit mask in which a set bit turns a feature off: bit 0
					// all step alerts, bit 1 the beep, bit 2 step audio. Beep and audio also need
					// alerts to be on. A mask of 2 gives alerts and audio without the beep.
					byte mask = ((byte[]) BikeOMeter.settings.fields[5])[0];
					if ((mask & 1) == 0) {
						alertEnabled = true;
						if ((mask & 2) == 0) {
							beepEnabled = true;
						}
						if ((mask & 4) == 0) {
							soundEnabled = true;
						}
					}

					short alertIndex = ((short[]) BikeOMeter.settings.fields[13])[0];
					// The chosen alert distance entry is divided by 1000, so an entry of 200 gives
					// 0.2 in ridden-distance units. Steps within this distance ahead are
					// announced.
					maxSpeedLimit = Short.parseShort(AppState.alertDistances[alertIndex]) / 1000.0F;
					targetReached = false;
					lastInfoTime = 0L;
					// A running tour opens on the progress page; otherwise the cockpit opens on
					// the speed chart.
					if (tourActive && !tourEnded) {
						state = 1;
					} else {
						state = 0;
					}
					changeState((short) 3, (short) 4);
					showMessage(new StringBuffer().append(LocalizedStrings.getString(193)).append(" cockpit").toString(),
							false);
					refreshDisplay(true);
					// tourLoaded is set by prepareRide. Background, header and the white panel are
					// pre-drawn so the first cockpit frame is not blank.
					if (tourLoaded) {
						try {
							backgroundLayer.paint(backGraphics);
							drawHeader();
							backGraphics.setColor(16777215);
							backGraphics.fillRoundRect(3, 80, 126, 75, 6, 6);
						} catch (Exception e) {
						}
					}
					scrollIndex = 0;
					pendingKey = 999;
					// The tracker starts and the sensor stop request is cleared only after all
					// cockpit fields have been set.
					BikeOMeter.tracker.start();
					BikeOMeter.tracker.sensor.stopRequested = false;
					transitioning = false;
					zoomed = false;
					break;
				}
				// Cockpit frame. It handles at most one key, updates the tour position, draws the
				// speed, the info line and the current page, and plays beeps. When the canvas is
				// hidden, continue skips the pass, including the header redraw and flush at the
				// end of the loop.
				case 4: {
					if (!isShown()) {
						continue;
					}
					int key = pendingKey;
					pendingKey = 999;
					// Blocks paint() until refreshDisplay runs at the end of the pass, so a partly
					// drawn frame is not shown.
					drawSuspended = true;
					switch (key) {
					// Next-page keys. While zoomed, a press only leaves zoom. A long press
					// (keyHeld, set by keyRepeated) on the speed, text or profile page enters
					// zoom. Otherwise the page advances, wrapping from 5 to 0.
					case -62:
					case -4:
						if (zoomed) {
							zoomed = false;
							redrawBackground = true;
							keyHeld = false;
							break;
						}
						if (keyHeld && (state == 0 || state == 2 || state == 4)) {
							zoomed = true;
							try {
								backgroundLayer.paint(backGraphics);
							} catch (Exception e) {
							}
							keyHeld = false;
							break;
						}
						if (zoomed) {
							break;
						}
						if (state >= 5) {
							state = 0;
						} else {
							state++;
						}
						// Sets the forward direction for the skips in dispatchState, resets the
						// scroll and clears the chart image for the new page. repaintFlag makes
						// the rest of this frame skip drawing.
						reversed = false;
						scrollY = 0;
						try {
							chartGraphics.setColor(16777215);
							chartGraphics.fillRect(0, 0, 130, 160);
							repaintFlag = true;
						} catch (Exception e) {
						}
						break;

					// Previous-page key. It leaves zoom or steps back, wrapping from 0 to 5, and
					// marks the direction so dispatchState skips pages backwards.
					case -61:
						if (zoomed) {
							zoomed = false;
							redrawBackground = true;
							keyHeld = false;
							break;
						}
						if (state <= 0) {
							state = 5;
						} else {
							state--;
						}
						reversed = true;
						break;

					// End-of-ride keys. They stop the media, the recorder and the sensor, store
					// the duration and distance for the summary, and keep the ride name in
					// timeBuffer. Then the main menu is shown and the loop goes idle.
					case -26:
					case -12:
						if (transitioning) {
							transitioning = false;
							showText = false;
							redrawBackground = true;
						}
						if (mediaPlayer != null) {
							mediaPlayer.close();
						}
						if (highPlayer != null) {
							highPlayer.stop();
						}
						zoomed = false;
						BikeOMeter.recorder.stop(true);
						BikeOMeter.tracker.finished = true;
						BikeOMeter.tracker.sensor.stopRequested = true;
						BikeOMeter.ui.rideSummary().duration = System.currentTimeMillis() - BikeOMeter.startTime;
						BikeOMeter.ui.rideSummary().distanceText = new StringBuffer().append("")
								.append(BikeOMeter.tracker.values[3]).toString();
						BikeOMeter.ui.saveState();
						timeBuffer.delete(0, timeBuffer.length());
						timeBuffer.append(BikeOMeter.recorder.rideName);
						BikeOMeter.ui.mainMenu().show();
						tourName = "null";
						restartTour = false;
						changeState((short) 4, (short) -1);
						repaintFlag = true;
						break;

					// Key code -1 rotates the info line unless zoomed.
					case -1:
						if (zoomed) {
							break;
						}
						nextInfoPage();
						break;

					// The star key asks for confirmation. State 74 waits for commandAction, where
					// yes leads to state 64 and no or cancel return to 4. changeState prevents a
					// second prompt while one is open.
					case 42:
						if (changeState((short) 4, (short) 74)) {
							BikeOMeter.ui.showConfirm(LocalizedStrings.getString(11), LocalizedStrings.getString(10),
									(short) 9, this, true);
							AppState.dialogId = 9;
						}
						break;

					// Key 0 during a tour stops this ride and moves to state 12, which restarts
					// from the tour. continue skips the rest of the frame so nothing is drawn over
					// the busy message.
					case 48:
						if (tourActive) {
							showMessage(LocalizedStrings.getString(123), false);
							refreshDisplay(false);
							if (transitioning) {
								transitioning = false;
								showText = false;
								redrawBackground = true;
							}
							if (mediaPlayer != null) {
								mediaPlayer.close();
							}
							if (highPlayer != null) {
								highPlayer.stop();
							}
							BikeOMeter.recorder.stop(true);
							BikeOMeter.tracker.reset(true);
							BikeOMeter.tracker.sensor.stopRequested = true;
							BikeOMeter.ui.rideSummary().distanceText = new StringBuffer().append("")
									.append(BikeOMeter.tracker.values[3]).toString();
							BikeOMeter.ui.saveState();
							tourName = "null";
							changeState((short) 4, (short) 12);
							showMessage(LocalizedStrings.getString(123), false);
							refreshDisplay(false);
							continue;
						}
						break;

					// Keys 1 to 3 set the surface. Within changeThreshold of the last waypoint, a
					// surface change right after a direction or slope key (modeChanged) edits that
					// waypoint, and repeating the current surface does nothing. Farther away, or
					// with a different surface and no pending edit, a waypoint is added at
					// distanceNow. Example: with the last waypoint at 2.00, a press at 2.03 after
					// a direction key edits it, and a press at 2.10 adds one.
					case 49:
						captureDistance();
						clearImage(scratchImage);
						// The alert icon is four surface tiles of this key's code, drawn at the
						// top left of the cleared scratch image.
						surfaceLayer.setPosition(0, 0);
						surfaceLayer.fillCells(0, 0, 4, 1, 1);
						surfaceLayer.paint(scratchGraphics);
						if (!(distanceNow - lastDistance > changeThreshold)
								&& (modeChanged || currentMode == modeFirst)) {
							if (modeChanged && currentMode != modeFirst) {
								BikeOMeter.ui.showImageAlert(new StringBuffer().append(LocalizedStrings.getString(65))
										.append(" ").append(LocalizedStrings.getString(224)).append(" ")
										.append(LocalizedStrings.getString(225).toUpperCase()).toString(),
										LocalizedStrings.getString(68), this, 2000, scratchImage);
								// The waypoint is written while the 2-second alert is showing.
								// Only the time left of the 2000 ms is slept, and the sleep is
								// skipped at 100 ms or less; then the cockpit is made current
								// again.
								pressTime = System.currentTimeMillis();
								WaypointStore.updateWaypoint(tourResult, modeFirst, noValue, noValue, null, null);
								modeChanged = false;
								waitMillis = 2000L - (System.currentTimeMillis() - pressTime);
								if (waitMillis > 100L) {
									Thread.sleep(waitMillis);
								}
								BikeOMeter.current = this;
								BikeOMeter.ui.display.setCurrent(this);
							}
						} else {
							// For a new waypoint, lastDistance moves to this press. slopePending
							// and hotkeyPending are set so a slope or direction key pressed right
							// after edits this waypoint.
							lastDistance = distanceNow;
							BikeOMeter.ui.showImageAlert(new StringBuffer().append(LocalizedStrings.getString(223))
									.append(" ").append(LocalizedStrings.getString(65)).append(" ")
									.append(LocalizedStrings.getString(225).toUpperCase()).toString(),
									LocalizedStrings.getString(68), this, 2000, scratchImage);
							pressTime = System.currentTimeMillis();
							tourResult = WaypointStore.addWaypoint(tourResult, distanceNow, modeFirst, baseIndex,
									firstIndex, "null", "null");
							waitMillis = 2000L - (System.currentTimeMillis() - pressTime);
							if (waitMillis > 100L) {
								Thread.sleep(waitMillis);
							}
							BikeOMeter.current = this;
							BikeOMeter.ui.display.setCurrent(this);
							modeChanged = false;
							slopePending = true;
							hotkeyPending = true;
						}
						currentMode = modeFirst;
						break;

					// Same rules as key 1, with the second surface code.
					case 50:
						com.siemens.ct.util.midp.logging.b.b(" Hot key 2");
						captureDistance();
						clearImage(scratchImage);
						surfaceLayer.setPosition(0, 0);
						surfaceLayer.fillCells(0, 0, 4, 1, 2);
						surfaceLayer.paint(scratchGraphics);
						if (!(distanceNow - lastDistance > changeThreshold)
								&& (modeChanged || currentMode == modeSecond)) {
							if (modeChanged && currentMode != modeSecond) {
								BikeOMeter.ui.showImageAlert(new StringBuffer().append(LocalizedStrings.getString(65))
										.append(" ").append(LocalizedStrings.getString(224)).append(" ")
										.append(LocalizedStrings.getString(66).toUpperCase()).toString(),
										LocalizedStrings.getString(68), this, 2000, scratchImage);
								pressTime = System.currentTimeMillis();
								WaypointStore.updateWaypoint(tourResult, modeSecond, noValue, noValue, null, null);
								modeChanged = false;
								waitMillis = 2000L - (System.currentTimeMillis() - pressTime);
								if (waitMillis > 100L) {
									Thread.sleep(waitMillis);
								}
								BikeOMeter.current = this;
								BikeOMeter.ui.display.setCurrent(this);
							}
						} else {
							lastDistance = distanceNow;
							BikeOMeter.ui.showImageAlert(new StringBuffer().append(LocalizedStrings.getString(223))
									.append(" ").append(LocalizedStrings.getString(65)).append(" ")
									.append(LocalizedStrings.getString(66).toUpperCase()).toString(),
									LocalizedStrings.getString(68), this, 2000, scratchImage);
							pressTime = System.currentTimeMillis();
							tourResult = WaypointStore.addWaypoint(tourResult, distanceNow, modeSecond, baseIndex,
									firstIndex, "null", "null");
							waitMillis = 2000L - (System.currentTimeMillis() - pressTime);
							if (waitMillis > 100L) {
								Thread.sleep(waitMillis);
							}
							BikeOMeter.current = this;
							BikeOMeter.ui.display.setCurrent(this);
							modeChanged = false;
							slopePending = true;
							hotkeyPending = true;
						}
						currentMode = modeSecond;
						break;

					// Same rules as key 1, with the third surface code.
					case 51:
						captureDistance();
						clearImage(scratchImage);
						surfaceLayer.setPosition(0, 0);
						surfaceLayer.fillCells(0, 0, 4, 1, 3);
						surfaceLayer.paint(scratchGraphics);
						if (!(distanceNow - lastDistance > changeThreshold)
								&& (modeChanged || currentMode == modeThird)) {
							if (modeChanged && currentMode != modeThird) {
								BikeOMeter.ui.showImageAlert(new StringBuffer().append(LocalizedStrings.getString(65))
										.append(" ").append(LocalizedStrings.getString(224)).append(" ")
										.append(LocalizedStrings.getString(67).toUpperCase()).toString(),
										LocalizedStrings.getString(68), this, 2000, scratchImage);
								pressTime = System.currentTimeMillis();
								WaypointStore.updateWaypoint(tourResult, modeThird, noValue, noValue, null, null);
								modeChanged = false;
								waitMillis = 2000L - (System.currentTimeMillis() - pressTime);
								if (waitMillis > 100L) {
									Thread.sleep(waitMillis);
								}
								BikeOMeter.current = this;
								BikeOMeter.ui.display.setCurrent(this);
							}
						} else {
							lastDistance = distanceNow;
							BikeOMeter.ui.showImageAlert(new StringBuffer().append(LocalizedStrings.getString(223))
									.append(" ").append(LocalizedStrings.getString(65)).append(" ")
									.append(LocalizedStrings.getString(67).toUpperCase()).toString(),
									LocalizedStrings.getString(68), this, 2000, scratchImage);
							pressTime = System.currentTimeMillis();
							tourResult = WaypointStore.addWaypoint(tourResult, distanceNow, modeThird, baseIndex,
									firstIndex, "null", "null");
							waitMillis = 2000L - (System.currentTimeMillis() - pressTime);
							if (waitMillis > 100L) {
								Thread.sleep(waitMillis);
							}
							BikeOMeter.current = this;
							BikeOMeter.ui.display.setCurrent(this);
							modeChanged = false;
							slopePending = true;
							hotkeyPending = true;
						}
						currentMode = modeThird;
						break;

					// Keys 4 to 6 set the direction and keep currentMode. Within changeThreshold,
					// the press edits the last waypoint's direction once while hotkeyPending is
					// set. At exactly the same distance with nothing pending, nothing is stored.
					// Otherwise a waypoint is added and modeChanged is set, so a following surface
					// key edits it.
					case 52:
						captureDistance();
						clearImage(scratchImage);
						// The direction icon is roadImages[8], turned by the iconOffsets entry for
						// the direction code.
						scratchGraphics.drawRegion(roadImages[8], 0, 0, 33, 33, iconOffsets[lastIndex], 0, 0, 20);
						if (!(distanceNow - lastDistance > changeThreshold)
								&& (hotkeyPending || distanceNow == lastDistance)) {
							if (hotkeyPending) {
								BikeOMeter.ui.showImageAlert(new StringBuffer().append(LocalizedStrings.getString(226))
										.append(" ").append(LocalizedStrings.getString(224)).append(" ")
										.append(LocalizedStrings.getString(230).toUpperCase()).toString(),
										LocalizedStrings.getString(68), this, 2000, scratchImage);
								pressTime = System.currentTimeMillis();
								WaypointStore.updateWaypoint(tourResult, noValue, lastIndex, noValue, null, null);
								hotkeyPending = false;
								waitMillis = 2000L - (System.currentTimeMillis() - pressTime);
								if (waitMillis > 100L) {
									Thread.sleep(waitMillis);
								}
								BikeOMeter.current = this;
								BikeOMeter.ui.display.setCurrent(this);
							}
						} else {
							lastDistance = distanceNow;
							BikeOMeter.ui.showImageAlert(new StringBuffer().append(LocalizedStrings.getString(223))
									.append(" ").append(LocalizedStrings.getString(226)).append(" ")
									.append(LocalizedStrings.getString(230).toUpperCase()).toString(),
									LocalizedStrings.getString(68), this, 2000, scratchImage);
							pressTime = System.currentTimeMillis();
							tourResult = WaypointStore.addWaypoint(tourResult, distanceNow, currentMode, lastIndex,
									firstIndex, "null", "null");
							waitMillis = 2000L - (System.currentTimeMillis() - pressTime);
							if (waitMillis > 100L) {
								Thread.sleep(waitMillis);
							}
							BikeOMeter.current = this;
							BikeOMeter.ui.display.setCurrent(this);
							modeChanged = true;
							slopePending = true;
							hotkeyPending = false;
						}
						selectedView = lastIndex;
						break;

					// Same rules as key 4, with the base direction.
					case 53:
						captureDistance();
						clearImage(scratchImage);
						scratchGraphics.drawRegion(roadImages[8], 0, 0, 33, 33, iconOffsets[baseIndex], 0, 0, 20);
						if (!(distanceNow - lastDistance > changeThreshold)
								&& (hotkeyPending || distanceNow == lastDistance)) {
							if (hotkeyPending) {
								BikeOMeter.ui.showImageAlert(new StringBuffer().append(LocalizedStrings.getString(226))
										.append(" ").append(LocalizedStrings.getString(224)).append(" ")
										.append(LocalizedStrings.getString(242).toUpperCase()).toString(),
										LocalizedStrings.getString(68), this, 2000, scratchImage);
								pressTime = System.currentTimeMillis();
								WaypointStore.updateWaypoint(tourResult, noValue, baseIndex, noValue, null, null);
								hotkeyPending = false;
								waitMillis = 2000L - (System.currentTimeMillis() - pressTime);
								if (waitMillis > 100L) {
									Thread.sleep(waitMillis);
								}
								BikeOMeter.current = this;
								BikeOMeter.ui.display.setCurrent(this);
							}
						} else {
							lastDistance = distanceNow;
							BikeOMeter.ui.showImageAlert(new StringBuffer().append(LocalizedStrings.getString(223))
									.append(" ").append(LocalizedStrings.getString(226)).append(" ")
									.append(LocalizedStrings.getString(242).toUpperCase()).toString(),
									LocalizedStrings.getString(68), this, 2000, scratchImage);
							pressTime = System.currentTimeMillis();
							tourResult = WaypointStore.addWaypoint(tourResult, distanceNow, currentMode, baseIndex,
									firstIndex, "null", "null");
							waitMillis = 2000L - (System.currentTimeMillis() - pressTime);
							if (waitMillis > 100L) {
								Thread.sleep(waitMillis);
							}
							BikeOMeter.current = this;
							BikeOMeter.ui.display.setCurrent(this);
							modeChanged = true;
							slopePending = true;
							hotkeyPending = false;
						}
						selectedView = baseIndex;
						break;

					// Same rules as key 4, with the alternate direction.
					case 54:
						captureDistance();
						clearImage(scratchImage);
						scratchGraphics.drawRegion(roadImages[8], 0, 0, 33, 33, iconOffsets[altIndex], 0, 0, 20);
						if (!(distanceNow - lastDistance > changeThreshold)
								&& (hotkeyPending || distanceNow == lastDistance)) {
							if (hotkeyPending) {
								BikeOMeter.ui.showImageAlert(new StringBuffer().append(LocalizedStrings.getString(226))
										.append(" ").append(LocalizedStrings.getString(224)).append(" ")
										.append(LocalizedStrings.getString(231).toUpperCase()).toString(),
										LocalizedStrings.getString(68), this, 2000, scratchImage);
								pressTime = System.currentTimeMillis();
								WaypointStore.updateWaypoint(tourResult, noValue, altIndex, noValue, null, null);
								hotkeyPending = false;
								waitMillis = 2000L - (System.currentTimeMillis() - pressTime);
								if (waitMillis > 100L) {
									Thread.sleep(waitMillis);
								}
								BikeOMeter.current = this;
								BikeOMeter.ui.display.setCurrent(this);
							}
						} else {
							lastDistance = distanceNow;
							BikeOMeter.ui.showImageAlert(new StringBuffer().append(LocalizedStrings.getString(223))
									.append(" ").append(LocalizedStrings.getString(226)).append(" ")
									.append(LocalizedStrings.getString(231).toUpperCase()).toString(),
									LocalizedStrings.getString(68), this, 2000, scratchImage);
							pressTime = System.currentTimeMillis();
							tourResult = WaypointStore.addWaypoint(tourResult, distanceNow, currentMode, altIndex,
									firstIndex, "null", "null");
							waitMillis = 2000L - (System.currentTimeMillis() - pressTime);
							if (waitMillis > 100L) {
								Thread.sleep(waitMillis);
							}
							BikeOMeter.current = this;
							BikeOMeter.ui.display.setCurrent(this);
							modeChanged = true;
							slopePending = true;
							hotkeyPending = false;
						}
						selectedView = altIndex;
						break;

					// Keys 7 and 9 set the slope with the same pattern, gated by slopePending.
					// Within changeThreshold the last waypoint's slope is edited once. Otherwise a
					// waypoint with the base direction and this slope is added, and modeChanged
					// and hotkeyPending are both set.
					case 55:
						captureDistance();
						clearImage(scratchImage);
						scratchGraphics.drawImage(slopeImages[noneIndex], 0, 0, 20);
						if (!(distanceNow - lastDistance > changeThreshold)
								&& (slopePending || distanceNow == lastDistance)) {
							if (slopePending) {
								BikeOMeter.ui.showImageAlert(new StringBuffer().append(LocalizedStrings.getString(229))
										.append(" ").append(LocalizedStrings.getString(224)).append(" ")
										.append(LocalizedStrings.getString(232).toUpperCase()).toString(),
										LocalizedStrings.getString(68), this, 2000, scratchImage);
								pressTime = System.currentTimeMillis();
								WaypointStore.updateWaypoint(tourResult, noValue, noValue, noneIndex, null, null);
								waitMillis = 2000L - (System.currentTimeMillis() - pressTime);
								if (waitMillis > 100L) {
									Thread.sleep(waitMillis);
								}
								BikeOMeter.current = this;
								BikeOMeter.ui.display.setCurrent(this);
								slopePending = false;
							}
						} else {
							lastDistance = distanceNow;
							BikeOMeter.ui.showImageAlert(new StringBuffer().append(LocalizedStrings.getString(223))
									.append(" ").append(LocalizedStrings.getString(229)).append(" ")
									.append(LocalizedStrings.getString(232).toUpperCase()).toString(),
									LocalizedStrings.getString(68), this, 2000, scratchImage);
							pressTime = System.currentTimeMillis();
							tourResult = WaypointStore.addWaypoint(tourResult, distanceNow, currentMode, baseIndex,
									noneIndex, "null", "null");
							waitMillis = 2000L - (System.currentTimeMillis() - pressTime);
							if (waitMillis > 100L) {
								Thread.sleep(waitMillis);
							}
							BikeOMeter.current = this;
							BikeOMeter.ui.display.setCurrent(this);
							modeChanged = true;
							slopePending = false;
							hotkeyPending = true;
						}
						currentSlope = noneIndex;
						break;

					// Same as key 7, with the second slope code. The fields are updated in a
					// different order, but the result is the same.
					case 57:
						captureDistance();
						clearImage(scratchImage);
						scratchGraphics.drawImage(slopeImages[secondIndex], 0, 0, 20);
						if (!(distanceNow - lastDistance > changeThreshold)
								&& (slopePending || distanceNow == lastDistance)) {
							if (slopePending) {
								BikeOMeter.ui.showImageAlert(new StringBuffer().append(LocalizedStrings.getString(229))
										.append(" ").append(LocalizedStrings.getString(224)).append(" ")
										.append(LocalizedStrings.getString(233).toUpperCase()).toString(),
										LocalizedStrings.getString(68), this, 2000, scratchImage);
								pressTime = System.currentTimeMillis();
								WaypointStore.updateWaypoint(tourResult, noValue, noValue, secondIndex, null, null);
								slopePending = false;
								waitMillis = 2000L - (System.currentTimeMillis() - pressTime);
								if (waitMillis > 100L) {
									Thread.sleep(waitMillis);
								}
								BikeOMeter.current = this;
								BikeOMeter.ui.display.setCurrent(this);
							}
						} else {
							BikeOMeter.ui.showImageAlert(new StringBuffer().append(LocalizedStrings.getString(223))
									.append(" ").append(LocalizedStrings.getString(229)).append(" ")
									.append(LocalizedStrings.getString(233).toUpperCase()).toString(),
									LocalizedStrings.getString(68), this, 2000, scratchImage);
							pressTime = System.currentTimeMillis();
							modeChanged = true;
							slopePending = false;
							hotkeyPending = true;
							lastDistance = distanceNow;
							tourResult = WaypointStore.addWaypoint(tourResult, distanceNow, currentMode, baseIndex,
									secondIndex, "null", "null");
							waitMillis = 2000L - (System.currentTimeMillis() - pressTime);
							if (waitMillis > 100L) {
								Thread.sleep(waitMillis);
							}
							BikeOMeter.current = this;
							BikeOMeter.ui.display.setCurrent(this);
						}
						currentSlope = secondIndex;
						break;

					default:
						break;
					}
					// Any key that arrived while a handler was sleeping through an alert is
					// dropped here.
					pendingKey = 999;
					// A page change or the end of the ride skips the rest of this frame; the next
					// pass draws the new page.
					if (repaintFlag) {
						repaintFlag = false;
						break;
					}
					// The first step captured in state 3 is announced once, using its name as the
					// title when it has no text.
					if (pendingRestart && pendingTourName != null) {
						pendingRestart = false;
						if (pendingTitle.compareTo("null") == 0) {
							pendingTitle = pendingTourName;
						}
						BikeOMeter.ui.showInfo(pendingTourName, pendingTitle, (short) -1, this, scratchImage);
					}
					if (redrawBackground) {
						redrawBackground = false;
						try {
							backgroundLayer.paint(backGraphics);
						} catch (Exception e) {
						}
						drawHeader();
					}
					debugStep = 0;
					debugStep = 1;
					// Trend arrow, from the current speed values[0] compared with values[4] using
					// a one-unit dead band. 25.0 against 23.5 gives 1 (the up image), 22.0 gives 2
					// and 24.0 gives 0. A speed of exactly 0 draws no arrow.
					int trendIndex = -1;
					debugStep = 2;
					if (BikeOMeter.tracker.values[0] != 0.0) {
						debugStep = 3;
						if (BikeOMeter.tracker.values[0] - BikeOMeter.tracker.values[4] < -1.0F) {
							trendIndex = 2;
						} else if (BikeOMeter.tracker.values[0] - BikeOMeter.tracker.values[4] > 1.0F) {
							trendIndex = 1;
						} else {
							trendIndex = 0;
						}
					}
					if (tourActive) {
						debugStep = 10;
						// currentDistance is the upcoming step's point in ride distance:
						// tourOffset shifts tour-relative step distances onto the distance ridden.
						currentDistance = BikeOMeter.readDistance(((short[]) Tour.scratch.fields[1])[0],
								((byte[]) Tour.scratch.fields[2])[0]) + tourOffset;
						// With alerts off the look-ahead shrinks to zero, so a step is only taken
						// once it has been reached.
						if (!alertEnabled) {
							maxSpeedLimit = 0.0F;
						}
						// The next step is within the alert distance: advance to it.
						if (!offRoute && !transitioning
								&& currentDistance - BikeOMeter.tracker.values[3] <= maxSpeedLimit) {
							// An alert starts only when alerts are on, the step is not at the tour
							// start, it lies more than 0.01 ahead and no tour restart is in
							// progress. It forces page 1 and remembers the page to return to.
							if (alertEnabled && currentDistance != tourOffset
									&& (!restartTour || currentDistance - BikeOMeter.tracker.values[3] < 0.01)
									&& currentDistance - BikeOMeter.tracker.values[3] > 0.01) {
								targetReached = true;
								beepPlaying = false;
								beepPending = false;
								highPlaying = false;
								transitioning = true;
								savedState = state;
								state = 1;
							}
							restartTour = false;
							// stepDistance is the span over which the progress bar counts down,
							// capped at the look-ahead distance.
							if (currentDistance - prevDistance < maxSpeedLimit) {
								stepDistance = currentDistance - prevDistance;
							} else {
								stepDistance = maxSpeedLimit;
							}
							prevDistance = currentDistance;
							// The step about to be passed is copied out before next() overwrites
							// Tour.scratch. The progress and text pages show these copies while
							// transitioning.
							nextIcon = ((byte[]) Tour.scratch.fields[12])[0];
							nextTurn = ((byte[]) Tour.scratch.fields[8])[0];
							nextSign = ((byte[]) Tour.scratch.fields[13])[0];
							nextText = ((StringBuffer) Tour.scratch.fields[9]).toString();
							currentText = ((StringBuffer) Tour.scratch.fields[0]).toString();
							nextLimit = ((short[]) Tour.scratch.fields[7])[0];
							if (BikeOMeter.tours.next(tourRecords)) {
								debugStep = 14;
								offRoute = false;
								lapNumber++;
								float nextDistance = BikeOMeter.readDistance(((short[]) Tour.scratch.fields[1])[0],
										((byte[]) Tour.scratch.fields[2])[0]) + tourOffset;
								// When the following step lies within 0.01, the margin drops to 0,
								// so the current step counts as passed as soon as it is reached.
								if (nextDistance - prevDistance <= 0.01) {
									stepDistance = nextDistance - prevDistance;
									arrivalMargin = 0.0F;
								} else {
									stepDistance = maxSpeedLimit;
									arrivalMargin = 0.01F;
								}
							} else {
								debugStep = 15;
								offRoute = true;
							}

							// Loads the media of the step now in Tour.scratch. Field 10 gives the
							// image icon and the scaled picture, field 9 the text icon, and, when
							// audio is enabled, the file in field 11 starts playing.
							try {
								if (((StringBuffer) Tour.scratch.fields[10]).toString().compareTo("null") != 0) {
									routeImage = com.siemens.mp.lcdui.Image.createImageFromFile(new StringBuffer()
											.append("0:").append(((StringBuffer) Tour.scratch.fields[10]).toString())
											.toString(), 125, 75);
									imageIcon = Image.createImage("/image.png");
								} else {
									routeImage = null;
									imageIcon = null;
								}
								if (((StringBuffer) Tour.scratch.fields[9]).toString().compareTo("null") != 0) {
									textIcon = Image.createImage("/text.png");
								} else {
									textIcon = null;
									showText = false;
								}
								if (soundEnabled
										&& ((StringBuffer) Tour.scratch.fields[11]).toString().compareTo("null") != 0) {
									audioIcon = Image.createImage("/audio.png");
									mediaPlayer = Manager.createPlayer(new StringBuffer().append("file:///0:")
											.append(((StringBuffer) Tour.scratch.fields[11]).toString()).toString());
									mediaPlayer.realize();
									mediaPlayer.start();
								} else {
									audioIcon = null;
								}
								if (zoomed) {
									try {
										backgroundLayer.paint(backGraphics);
									} catch (Exception e) {
									}
								}
							} catch (IOException e) {
								routeImage = null;
								e.printStackTrace();
							} catch (MediaException e) {
								e.printStackTrace();
							}
						}
					}
					// The announced step is passed once the ridden distance exceeds it by
					// arrivalMargin. The saved page returns and the media stop. If no steps were
					// left, the tour ends with a notice and the speed chart.
					if (tourActive && BikeOMeter.tracker.values[3] - prevDistance >= arrivalMargin
							&& (transitioning || offRoute && !tourEnded)) {
						transitioning = false;
						showText = false;
						if (!restartTour) {
							state = savedState;
						} else {
							restartTour = false;
						}
						if (offRoute) {
							tourEnded = true;
							state = 0;
							BikeOMeter.ui.showNotice(LocalizedStrings.getString(228), LocalizedStrings.getString(33),
									(short) -1, this);
						} else {
							tourEnded = false;
						}
						targetReached = false;
						if (mediaPlayer != null) {
							mediaPlayer.close();
						}
						if (highPlayer != null) {
							highPlayer.close();
						}
					}
					// The speed is redrawn unless a zoomed or text view covers it; page 1 always
					// shows it.
					if (!showText && !zoomed || state == 1) {
						try {
							backgroundLayer.paint(backGraphics);
						} catch (Exception e) {
						}
						if (trendIndex != -1) {
							backGraphics.drawImage(arrowImages[trendIndex], 20, 32, 3);
						}
						// Settings field 6 is the unit choice. 0 shows km/h; any other value
						// converts with 0.6213712 miles per kilometre.
						if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
							debugStep = 8;
							drawLabel(formatDecimal(BikeOMeter.tracker.values[0], 1), 0, 1);
							drawLabel("km/h", 0, 2);
						} else {
							debugStep = 9;
							drawLabel(formatDecimal(BikeOMeter.tracker.values[0] * 0.6213712F, 1), 0, 1);
							drawLabel("mph", 0, 2);
						}
					}
					String valueText;
					// infoPage selects the value. 0 shows the time in values[1] as hh:mm, 4 shows
					// the clock, and 1 to 3 show values[2] to values[4] with one decimal.
					if (infoPage + 1 == 1) {
						debugStep = 21;
						valueText = formatDuration((long) BikeOMeter.tracker.values[1], false);
					} else if (infoPage + 1 == 5) {
						valueText = getClockText(false);
					} else {
						debugStep = 18;
						if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
							debugStep = 19;
							valueText = formatDecimal(BikeOMeter.tracker.values[infoPage + 1], 1);
						} else {
							debugStep = 20;
							valueText = formatDecimal(BikeOMeter.tracker.values[infoPage + 1] * 0.6213712F, 1);
						}
					}
					if (!showText && !zoomed || state == 1) {
						try {
							backGraphics.setFont(titleFont);
							backGraphics.setClip(0, 55, 132, 25);
							backgroundLayer.paint(backGraphics);
							// When label, value and unit together reach 130 pixels, the label is
							// clipped to the space the right-aligned value leaves free. Otherwise
							// the whole line is centered.
							if (titleFont.stringWidth(new StringBuffer().append(infoLabel).append(" ")
									.append(valueText).append(" ").append(infoUnit).toString()) >= 130) {
								backGraphics.setClip(0, 55, 130 - titleFont.stringWidth(new StringBuffer()
										.append(valueText).append(" ").append(infoUnit).toString()), 25);
								backGraphics.drawString(new StringBuffer().append(infoLabel).append(" ").toString(), 1,
										55, 20);
								backGraphics.setClip(0, 0, screenWidth, screenHeight);
								backGraphics.drawString(new StringBuffer().append(valueText).append(" ")
										.append(infoUnit).toString(), 132, 55, 24);
							} else {
								backGraphics.drawString(new StringBuffer().append(infoLabel).append(" ")
										.append(valueText).append(" ").append(infoUnit).toString(), screenWidth / 2,
										55, 17);
								backGraphics.setClip(0, 0, screenWidth, screenHeight);
							}
						} catch (Exception e) {
						}
					}
					dispatchState();
					// With settings field 8 at 0, the info line rotates every 5 seconds.
					if (((byte[]) BikeOMeter.settings.fields[8])[0] == 0) {
						debugStep = 24;
						if (System.currentTimeMillis() - lastInfoTime > 5000L) {
							debugStep = 25;
							nextInfoPage();
							debugStep = 250;
						}
					}
					try {
						// While an alert is active, a beep starts on the first pass, because
						// beepPlaying was cleared when the alert began. It beeps again once the
						// rider is within 0.02 of the step, which also clears targetReached. Turn
						// codes up to 3 use beep.mid and higher codes use beep_left.mid.
						if (beepEnabled && targetReached) {
							if (prevDistance - BikeOMeter.tracker.values[3] <= 0.02) {
								targetReached = false;
								if (mediaPlayer != null) {
									mediaPlayer.close();
								}
								if (highPlayer != null) {
									highPlayer.stop();
								}
								if (nextTurn <= 3) {
									mediaPlayer = Manager.createPlayer("file:///0:/Bike-o-Meter/appData/beep.mid");
								} else {
									mediaPlayer = Manager.createPlayer("file:///0:/Bike-o-Meter/appData/beep_left.mid");
								}
								mediaPlayer.realize();
								mediaPlayer.setLoopCount(1);
								mediaPlayer.start();
								beepPlaying = true;
								beepPending = true;
							}
							if (!beepPlaying) {
								if (mediaPlayer != null) {
									mediaPlayer.close();
								}
								if (nextTurn <= 3) {
									mediaPlayer = Manager.createPlayer("file:///0:/Bike-o-Meter/appData/beep.mid");
								} else {
									mediaPlayer = Manager.createPlayer("file:///0:/Bike-o-Meter/appData/beep_left.mid");
								}
								mediaPlayer.realize();
								mediaPlayer.setLoopCount(1);
								mediaPlayer.start();
								beepPlaying = true;
								beepPending = true;
								Thread.sleep(100L);
							}
						}
						// The header is redrawn only when the signal-lost flag changes;
						// overlayShown tracks the last value drawn.
						if (BikeOMeter.tracker.signalLost && !overlayShown) {
							overlayShown = true;
							debugStep = 28;
							drawHeader();
							repaint();
						} else if (!BikeOMeter.tracker.signalLost && overlayShown) {
							overlayShown = false;
							debugStep = 29;
							drawHeader();
							repaint();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				// Restart from a tour. It names a new ride with its _tour store and sets
				// restartTour before loading the tour in state 6.
				case 12: {
					byte savedPage = infoPage;
					tourName = BikeOMeter.recorder.createRideName(true);
					if (tourName != null) {
						tourName = new StringBuffer().append(tourName).append("_tour").toString();
					}
					restartTour = true;
					changeState((short) 12, (short) 6);
				}
				// Falls through to load the tour.
				case 6:
					showMessage(LocalizedStrings.getString(123), false);
					refreshDisplay(true);
					// initTour opens the tour and positions the browser; state 7 then shows it.
					initTour();
					showMessage(LocalizedStrings.getString(123), false);
					changeState((short) 6, (short) 7);
					pendingKey = 999;
					movingForward = false;
					transitioning = false;
					break;
				// Tour browser. Key -1 cycles the view, -26 and -4 leave or ask about continuing
				// the restarted tour (state 75), and -12 goes back. The left and right game
				// actions move one step, with a slide animation.
				case 7:
					if (pendingKey == -1) {
						if (subPage == 3) {
							subPage = 0;
						} else {
							subPage++;
						}
						scrollY = 0;
						chartGraphics.setColor(16777215);
						chartGraphics.fillRect(0, 0, 130, 100);
					} else if (pendingKey == -26) {
						// Without a restart the tour list is shown, and the last step viewed is
						// kept in lapNumber.
						if (!restartTour) {
							BikeOMeter.ui.tourMenu().showTours();
							lapNumber = currentStep;
							changeState((short) 7, (short) -1);
							pendingKey = 999;
							break;
						}
						if (changeState((short) 7, (short) 75)) {
							BikeOMeter.ui.showConfirm(LocalizedStrings.getString(292), LocalizedStrings.getString(79),
									(short) -1, this, true);
							break;
						}
					} else if (pendingKey == -4) {
						if (restartTour) {
							if (changeState((short) 7, (short) 75)) {
								BikeOMeter.ui.showConfirm(LocalizedStrings.getString(292),
										LocalizedStrings.getString(79), (short) -1, this, true);
								break;
							}
						} else {
							BikeOMeter.ui.tourMenu().showTours();
							lapNumber = currentStep;
							changeState((short) 7, (short) -1);
						}
					} else {
						if (pendingKey == -12) {
							tourName = "null";
							if (restartTour) {
								restartTour = false;
								BikeOMeter.ui.mainMenu().show();
							} else {
								BikeOMeter.ui.tourMenu().show();
							}
							changeState((short) 7, (short) -1);
							pendingKey = 999;
							break;
						}
						if (pendingKey != 999) {
							// Game action 2 is LEFT and 5 is RIGHT. deltaDistance becomes the
							// distance between the two steps, rounded to two decimals, and is
							// shown on view 0.
							int gameAction = getGameAction(pendingKey);
							if (gameAction == 2) {
								// The slide, which also moves infoPage, plays only when the
								// previous move went in the same direction.
								if (!movingForward && BikeOMeter.tours.hasPrevious()) {
									animateSlide(false);
								}
								prevDistance2 = BikeOMeter.readDistance(((short[]) Tour.scratch.fields[1])[0],
										((byte[]) Tour.scratch.fields[2])[0]);
								if (BikeOMeter.tours.hasPrevious()) {
									BikeOMeter.tours.previous(tourRecords);
									deltaDistance = BikeOMeter.readDistance(((short[]) Tour.scratch.fields[1])[0],
											((byte[]) Tour.scratch.fields[2])[0]);
									// Going back, the gap is the old step's distance minus the new
									// step's distance.
									deltaDistance = BikeOMeter.roundToDecimals(prevDistance2 - deltaDistance, 2);
									currentStep--;
								}
								movingForward = false;
								lastSubPage = 0;
								audioStarted = false;
							} else if (gameAction == 5) {
								if (movingForward && BikeOMeter.tours.hasNext(tourRecords)) {
									animateSlide(true);
								}
								prevDistance2 = BikeOMeter.readDistance(((short[]) Tour.scratch.fields[1])[0],
										((byte[]) Tour.scratch.fields[2])[0]);
								if (BikeOMeter.tours.next(tourRecords)) {
									deltaDistance = BikeOMeter.readDistance(((short[]) Tour.scratch.fields[1])[0],
											((byte[]) Tour.scratch.fields[2])[0]);
									deltaDistance -= prevDistance2;
									deltaDistance = BikeOMeter.roundToDecimals(deltaDistance, 2);
									currentStep++;
								}
								movingForward = true;
								lastSubPage = 0;
								audioStarted = false;
							}
						}
					}
					pendingKey = 999;
					animateTimeline();
					break;
				case 9:
					showMessage(LocalizedStrings.getString(123), false);
					showMessage(LocalizedStrings.getString(123), false);
					resetTour();
					showMessage(LocalizedStrings.getString(123), false);
					changeState((short) 9, (short) 10);
					transitioning = false;
					pendingKey = 999;
					break;
				// Ride segment viewer. Left and right move listIndex over the recorded segments,
				// and elapsedSeconds follows the time at the selected segment. The panel shows
				// time, two speeds and distance for the segment, or for the whole ride when
				// listIndex equals the segment count.
				case 10: {
					int segmentCount = BikeOMeter.recorder.segmentCount();
					if (pendingKey == -12) {
						// The back key returns to the tour list or ride menu it came from.
						// Otherwise it hands over to state 61, whose answer leads to
						// deleteConfirmed or deleteCancelled.
						if (AppState.fromTourList) {
							AppState.fromTourList = false;
							BikeOMeter.ui.tourMenu().showSelected();
							changeState((short) 10, (short) -1);
							break;
						}
						if (BikeOMeter.ui.rideMenu().title.toString().equals(LocalizedStrings.getString(29))) {
							BikeOMeter.ui.rideMenu().show();
							changeState((short) 10, (short) -1);
							break;
						}
						changeState((short) 10, (short) 61);
						break;
					}
					if (pendingKey != -26 && pendingKey != -4) {
						if (pendingKey == -1) {
							BikeOMeter.ui.showChoice(LocalizedStrings.getString(199), LocalizedStrings.getString(24),
									(short) 80, BikeOMeter.ui.rideMenu());
						} else if (pendingKey != 999) {
							int gameAction = getGameAction(pendingKey);
							if (gameAction == 2) {
								// Only the last 12 segments fit on screen, so listBase is the
								// on-screen slot of the segment being left or entered. Its time is
								// subtracted or added: minutes and seconds from a 999 triple,
								// otherwise ride header field 29 in minutes, so 5 gives 300
								// seconds.
								if (listIndex != 0) {
									listIndex--;
									listBase = listIndex > 11 ? 12 : listIndex + 1;
									if (chartData[listBase * 3] == 999.0F) {
										elapsedSeconds -= (long) (chartData[listBase * 3 + 1] * 60.0F
												+ chartData[listBase * 3 + 2]);
									} else {
										elapsedSeconds -= (long) (((short[]) TripRecorder.rideHeader.fields[29])[0] * 60);
									}
								}
							} else if (gameAction == 5 && listIndex < segmentCount) {
								listIndex++;
								listBase = listIndex > 11 ? 11 : listIndex;
								if (chartData[listBase * 3] == 999.0F) {
									elapsedSeconds += (long) (chartData[listBase * 3 + 1] * 60.0F
											+ chartData[listBase * 3 + 2]);
								} else {
									elapsedSeconds += (long) (((short[]) TripRecorder.rideHeader.fields[29])[0] * 60);
								}
							}
						}
					} else {
						// Keys -26 and -4 store the ride duration and show the ride result.
						BikeOMeter.ui.rideSummary().duration = System.currentTimeMillis() - BikeOMeter.startTime;
						BikeOMeter.ui.saveState();
						BikeOMeter.ui.rideSummary().showResult();
						changeState((short) 10, (short) -1);
					}
					pendingKey = 999;
					drawTourList();
					try {
						backGraphics.setColor(16777215);
						backGraphics.setFont(boldFont);
						backGraphics.fillRoundRect(7, 22, 120, 60, 6, 6);
						backGraphics.setColor(0);
					} catch (Exception e) {
					}
					// The panel's slot is capped at 11, the last on-screen bar.
					int segmentIndex = listIndex > 11 ? 11 : listIndex;
					if (chartData[segmentIndex * 3] == 999.0F) {
						try {
							backGraphics.drawString(new StringBuffer().append((int) chartData[segmentIndex * 3 + 1])
									.append(":").append((int) chartData[segmentIndex * 3 + 2]).toString(),
									screenWidth / 2, 50, 17);
						} catch (Exception e) {
						}
						break;
					}
					StringBuffer stepBuffer = new StringBuffer();
					// On the total entry the time comes from ride header fields 13 to 15,
					// formatted as hh:mm:ss with zero padding.
					if (listIndex == segmentCount) {
						if (((short[]) TripRecorder.rideHeader.fields[13])[0] < 10) {
							stepBuffer.append("0");
						}
						stepBuffer.append(((short[]) TripRecorder.rideHeader.fields[13])[0]);
						stepBuffer.append(":");
						if (((byte[]) TripRecorder.rideHeader.fields[14])[0] < 10) {
							stepBuffer.append("0");
						}
						stepBuffer.append(((byte[]) TripRecorder.rideHeader.fields[14])[0]);
						stepBuffer.append(":");
						if (((byte[]) TripRecorder.rideHeader.fields[15])[0] < 10) {
							stepBuffer.append("0");
						}
						stepBuffer.append(((byte[]) TripRecorder.rideHeader.fields[15])[0]);
					} else {
						// Splits elapsedSeconds into hh:mm:ss; 3725 gives 01:02:05.
						long cumulativeSeconds = elapsedSeconds;
						byte seconds = (byte) (int) (cumulativeSeconds % 60L);
						long totalMinutes = (cumulativeSeconds - seconds) / 60L;
						int hours = (int) (totalMinutes / 60L);
						int minutes = (int) (totalMinutes % 60L);
						if (hours < 10) {
							stepBuffer.append("0");
						}
						stepBuffer.append(hours);
						stepBuffer.append(":");
						if (minutes < 10) {
							stepBuffer.append("0");
						}
						stepBuffer.append(minutes);
						stepBuffer.append(":");
						if (seconds < 10) {
							stepBuffer.append("0");
						}
						stepBuffer.append(seconds);
					}
					try {
						backGraphics.drawString(new StringBuffer().append(LocalizedStrings.getString(48)).append(":")
								.append((Object) stepBuffer).toString(), screenWidth / 2, 23, 17);
						backGraphics.setFont(smallFont);
					} catch (Exception e) {
					}
					stepBuffer.setLength(0);
					if (listIndex == segmentCount) {
						if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
							stepBuffer.append(formatDecimal(BikeOMeter.tracker.topSpeed, 1));
							stepBuffer.append("km/h");
						} else {
							stepBuffer.append(formatDecimal(BikeOMeter.tracker.topSpeed * 0.6213712F, 1));
							stepBuffer.append("mph");
						}
					} else if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
						stepBuffer.append(formatDecimal(chartData[segmentIndex * 3 + 2], 1));
						stepBuffer.append("km/h");
					} else {
						stepBuffer.append(formatDecimal(chartData[segmentIndex * 3 + 2] * 0.6213712F, 1));
						stepBuffer.append("mph");
					}
					try {
						backGraphics.drawString(new StringBuffer().append(LocalizedStrings.getString(308)).append(": ")
								.append((Object) stepBuffer).toString(), 10, 40, 20);
					} catch (Exception e) {
					}
					stepBuffer.setLength(0);
					if (listIndex == segmentCount) {
						// Average speed is total distance divided by hours; elapsedMillis / 1000
						// truncates to whole seconds first. Example: a distance of 12 over 1 800
						// 000 ms is 12 / 0.5 = 24.
						float averageSpeed = (float) (BikeOMeter.tracker.totalDistance
								/ (BikeOMeter.tracker.elapsedMillis / 1000L / 3600.0));
						if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
							stepBuffer.append(formatDecimal(averageSpeed, 1));
							stepBuffer.append("km/h");
						} else {
							stepBuffer.append(formatDecimal(averageSpeed * 0.6213712F, 1));
							stepBuffer.append("mph");
						}
					} else if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
						stepBuffer.append(formatDecimal(chartData[segmentIndex * 3], 1));
						stepBuffer.append("km/h");
					} else {
						stepBuffer.append(formatDecimal(chartData[segmentIndex * 3] * 0.6213712F, 1));
						stepBuffer.append("mph");
					}
					try {
						backGraphics.drawString(new StringBuffer().append(LocalizedStrings.getString(307)).append(": ")
								.append((Object) stepBuffer).toString(), 10, 52, 20);
					} catch (Exception e) {
					}
					// Segment distance is the slot's second value times the hours up to and
					// including this segment, each segment lasting field 29 minutes. Example:
					// value 20, listIndex 2 and 5 minutes gives 20 * 0.25 h = 5.0. The total entry
					// uses the ride distance from header fields 16 and 17 instead.
					float segmentDist = chartData[segmentIndex * 3 + 1]
							* ((listIndex + 1) * ((short[]) TripRecorder.rideHeader.fields[29])[0] * 60 / 3600.0F);
					stepBuffer.setLength(0);
					if (listIndex == segmentCount) {
						segmentDist = BikeOMeter.readDistance(((short[]) TripRecorder.rideHeader.fields[16])[0],
								((byte[]) TripRecorder.rideHeader.fields[17])[0]);
					}
					// The start distance handed to the summary is computed the same way, from the
					// previous slot and listIndex segments.
					if (listIndex > 0) {
						BikeOMeter.ui.rideSummary().startDistanceText = formatDecimal(chartData[(segmentIndex - 1) * 3 + 1]
								* (listIndex * ((short[]) TripRecorder.rideHeader.fields[29])[0] * 60 / 3600.0F), 2);
					} else {
						BikeOMeter.ui.rideSummary().startDistanceText = "0.00";
					}
					BikeOMeter.ui.rideSummary().distanceText = formatDecimal(segmentDist, 2);
					if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
						stepBuffer.append(formatDecimal(segmentDist, 1));
						stepBuffer.append(LocalizedStrings.getString(309));
					} else {
						stepBuffer.append(formatDecimal(segmentDist * 0.6213712F, 1));
						stepBuffer.append(LocalizedStrings.getString(310));
					}
					try {
						backGraphics.drawString(new StringBuffer().append(LocalizedStrings.getString(127)).append(": ")
								.append((Object) stepBuffer).toString(), 10, 64, 20);
					} catch (Exception e) {
					}
					break;
				}
				// Continue the tour from here. tourOffset is set so the current step's distance
				// maps to the ridden distance: 5.30 ridden at a step at 2.10 gives 3.20. The
				// offset is stored in the ride, and state 3 restarts the cockpit.
				case 14:
					currentDistance = BikeOMeter.readDistance(((short[]) Tour.scratch.fields[1])[0],
							((byte[]) Tour.scratch.fields[2])[0]);
					tourOffset = BikeOMeter.roundToDecimals(BikeOMeter.tracker.values[3] - currentDistance, 2);
					((byte[]) TripRecorder.rideHeader.fields[26])[0] = 1;
					BikeOMeter.recorder.setTourOffset(tourOffset);
					tourName = "null";
					changeState((short) 14, (short) 3);
					pendingKey = 999;
					break;
				// Custom message. It is drawn and flushed once, then state 16 keeps redrawing it
				// so the busy bar animates.
				case 15:
					showMessage(messageText, false);
					refreshDisplay(true);
					changeState((short) 15, (short) 16);
					break;
				case 16:
					showMessage(messageText, false);
					break;
				// Profile viewer setup. A name ending in _tour opens a tour and any other name
				// opens a ride; the step arrays are read and the selection is reset before state
				// 19.
				case 18:
					showMessage(LocalizedStrings.getString(123), false);
					if (tourName.endsWith("_tour")) {
						BikeOMeter.tours.openTour(tourRecords, tourName);
						showTextFlag = true;
					} else {
						BikeOMeter.tours.openRide(tourRecords, tourName);
						showTextFlag = false;
					}
					showMessage(LocalizedStrings.getString(123), false);
					stepTotal = BikeOMeter.tours.readSteps(tourRecords, elevations, distances, stepFlags, stepNames, 7, 1,
							12);
					showMessage(LocalizedStrings.getString(123), false);
					profileIndex = 0;
					selectedStep = 0;
					visibleSteps = 0;
					scrollIndex = 0;
					showMessage(LocalizedStrings.getString(123), false);
					if (stepFlags[stepTotal + 1] == -1) {
						lapTotal = stepTotal + 1;
					} else {
						lapTotal = stepTotal;
					}
					changeState((short) 18, (short) 19);
					transitioning = false;
					pendingKey = 999;
					break;
				// Profile viewer. Left and right move selectedStep within 0..stepTotal, and each
				// pass redraws the profile with a panel for the selected step. Keys -12, -4 and
				// -26 leave: to state 6 when pendingRestartFlag is set, to homeDisplayable for
				// tours, otherwise to state 9.
				case 19: {
					if (pendingKey != -12 && pendingKey != -4 && pendingKey != -26) {
						if (pendingKey != 999) {
							int gameAction = getGameAction(pendingKey);
							if (gameAction == 5) {
								if (selectedStep < stepTotal) {
									selectedStep++;
								}
							} else if (gameAction == 2 && selectedStep != 0) {
								selectedStep--;
							}
						}
						pendingKey = 999;
						backgroundLayer.paint(backGraphics);
						chartGraphics.fillRect(0, 0, 130, 100);
						drawProfileChart();
						backGraphics.setColor(16777215);
						backGraphics.setFont(boldFont);
						backGraphics.fillRoundRect(7, 22, 120, 55, 6, 6);
						backGraphics.setColor(0);
						StringBuffer infoBuffer = new StringBuffer();
						String[] lines = new String[5];
						infoBuffer.delete(0, infoBuffer.length());
						infoBuffer.append(stepNames[selectedStep]);
						// The title uses only the first wrapped line of the step name.
						wrapByWords(infoBuffer.toString(), lines, boldFont, 80);
						infoBuffer.delete(0, infoBuffer.length());
						infoBuffer.append(lines[0]);
						// The (n/total) counter is hidden only when there is no extra -1 entry and
						// the selection lies past lapTotal.
						if (lapTotal != stepTotal || selectedStep + 1 <= lapTotal) {
							infoBuffer.append(" (");
							infoBuffer.append(selectedStep + 1);
							infoBuffer.append("/");
							infoBuffer.append(lapTotal);
							infoBuffer.append(")");
						}
						backGraphics.drawString(infoBuffer.toString(), screenWidth / 2, 25, 17);
						backGraphics.setFont(smallFont);
						StringBuffer elevBuffer = new StringBuffer();
						elevBuffer.append(LocalizedStrings.getString(234));
						elevBuffer.append(" : ");
						if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
							// Elevations are converted with 3.28084 feet per metre for imperial
							// units. Distances are divided by 1000, then multiplied by the mile
							// factor for imperial units.
							elevBuffer.append(formatDecimal(elevations[selectedStep], 2));
							elevBuffer.append(LocalizedStrings.getString(313));
						} else {
							elevBuffer.append(formatDecimal(elevations[selectedStep] * 3.28084F, 2));
							elevBuffer.append(LocalizedStrings.getString(312));
						}
						backGraphics.drawString(elevBuffer.toString(), screenWidth / 2, 43, 17);
						elevBuffer.delete(0, elevBuffer.length());
						elevBuffer.append(LocalizedStrings.getString(127));
						elevBuffer.append(" : ");
						if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
							elevBuffer.append(formatDecimal(distances[selectedStep] / 1000.0F, 2));
							elevBuffer.append(LocalizedStrings.getString(309));
						} else {
							elevBuffer.append(formatDecimal(distances[selectedStep] / 1000.0F * 0.6213712F, 2));
							elevBuffer.append(LocalizedStrings.getString(310));
						}
						backGraphics.drawString(elevBuffer.toString(), screenWidth / 2, 56, 17);
						break;
					}
					if (pendingRestartFlag) {
						changeState((short) 19, (short) 6);
						showMessage(LocalizedStrings.getString(123), false);
						pendingRestartFlag = false;
						break;
					}
					if (showTextFlag) {
						tourName = "null";
						BikeOMeter.current = homeDisplayable;
						BikeOMeter.display.setCurrent(homeDisplayable);
						changeState((short) 19, (short) -1);
						break;
					}
					tourName = "null";
					changeState((short) 19, (short) 9);
					break;
				}
				// States 20 to 47 come in pairs. The even state retries softKeys.connect() on each
				// pass; once it succeeds, it moves to the odd state and makes this canvas current.
				// The odd state polls, and results 4 and 5 each lead to a different follow-up, in
				// most pairs guarded by changeState so it runs only once.
				case 20:
					if (softKeys.connect()) {
						changeState((short) 20, (short) 21);
						showMessage(LocalizedStrings.getString(123), false);
						refreshDisplay(true);
						BikeOMeter.current = this;
						BikeOMeter.getDisplay().setCurrent(this);
					}
					break;
				case 21: {
					// poll() stays negative until the connection helper has a result.
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							if (changeState((short) 21, (short) -1)) {
								getTourScreen().confirmDeleteAll();
							}
							break;
						}
						if (result == 5 && changeState((short) 21, (short) -1)) {
							getTourScreen().confirmReset();
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 22:
					if (softKeys.connect()) {
						changeState((short) 22, (short) 23);
						showMessage(LocalizedStrings.getString(123), false);
						refreshDisplay(true);
						BikeOMeter.current = this;
						BikeOMeter.getDisplay().setCurrent(this);
					}
					break;
				case 23: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							if (changeState((short) 23, (short) -1)) {
								getTourScreen().confirmDeleteMarkers();
							}
							break;
						}
						if (result == 5 && changeState((short) 23, (short) -1)) {
							getTourScreen().confirmReset();
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 24:
					if (softKeys.connect()) {
						changeState((short) 24, (short) 25);
						showMessage(LocalizedStrings.getString(123), false);
						refreshDisplay(true);
						BikeOMeter.current = this;
						BikeOMeter.getDisplay().setCurrent(this);
					}
					break;
				case 25: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							if (changeState((short) 25, (short) -1)) {
								getTourScreen().exportTour(AppState.selectedTour, AppState.selectedTarget);
							}
							break;
						}
						if (result == 5 && changeState((short) 25, (short) -1)) {
							getTourScreen().onExit();
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 26:
					if (softKeys.connect()) {
						changeState((short) 26, (short) 27);
						showMessage(LocalizedStrings.getString(123), false);
						refreshDisplay(true);
						BikeOMeter.current = this;
						BikeOMeter.getDisplay().setCurrent(this);
					}
					break;
				case 27: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							BikeOMeter.ui.rideSummary().retry();
							break;
						}
						if (result == 5) {
							BikeOMeter.ui.rideSummary().retry();
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 28:
					if (softKeys.connect()) {
						changeState((short) 28, (short) 29);
						showMessage(LocalizedStrings.getString(123), false);
						refreshDisplay(true);
						BikeOMeter.current = this;
						BikeOMeter.getDisplay().setCurrent(this);
					}
					break;
				case 29: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							BikeOMeter.ui.rideSummary().retrySave();
							break;
						}
						if (result == 5) {
							BikeOMeter.ui.rideSummary().retrySave();
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 30:
					if (softKeys.connect()) {
						changeState((short) 30, (short) 31);
						showMessage(LocalizedStrings.getString(123), false);
						refreshDisplay(true);
						BikeOMeter.current = this;
						BikeOMeter.getDisplay().setCurrent(this);
					}
					break;
				case 31: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							if (changeState((short) 31, (short) -1)) {
								getTourScreen().resetEditForm();
							}
							break;
						}
						if (result == 5 && changeState((short) 31, (short) -1)) {
							getTourScreen().confirmDelete();
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 32:
					if (softKeys.connect()) {
						changeState((short) 32, (short) 33);
						showMessage(LocalizedStrings.getString(123), false);
						refreshDisplay(true);
						BikeOMeter.current = this;
						BikeOMeter.getDisplay().setCurrent(this);
					}
					break;
				case 33: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							if (changeState((short) 33, (short) -1)) {
								BikeOMeter.ui.rideSummary().save();
							}
							break;
						}
						if (result == 5 && changeState((short) 33, (short) -1)) {
							BikeOMeter.ui.rideSummary().discard();
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 34:
					if (softKeys.connect()) {
						changeState((short) 34, (short) 35);
						showMessage(LocalizedStrings.getString(123), false);
						refreshDisplay(true);
						BikeOMeter.current = this;
						BikeOMeter.getDisplay().setCurrent(this);
					}
					break;
				case 35: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							if (changeState((short) 35, (short) -1)) {
								BikeOMeter.ui.rideSummary().saveAs();
							}
							break;
						}
						if (result == 5 && changeState((short) 35, (short) -1)) {
							BikeOMeter.ui.rideSummary().discard();
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 36:
					if (softKeys.connect()) {
						changeState((short) 36, (short) 37);
						showMessage(LocalizedStrings.getString(123), false);
						refreshDisplay(true);
						BikeOMeter.current = this;
						BikeOMeter.getDisplay().setCurrent(this);
					}
					break;
				case 37: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							if (changeState((short) 37, (short) -1)) {
								BikeOMeter.ui.tourMenu().showList();
							}
							break;
						}
						if (result == 5 && changeState((short) 37, (short) -1)) {
							BikeOMeter.ui.tourMenu().showList();
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 38:
					if (softKeys.connect()) {
						changeState((short) 38, (short) 39);
						showMessage(LocalizedStrings.getString(123), false);
						refreshDisplay(true);
						BikeOMeter.current = this;
						BikeOMeter.getDisplay().setCurrent(this);
					}
					break;
				case 39: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							if (changeState((short) 39, (short) -1)) {
								BikeOMeter.ui.tourMenu().showList();
							}
							break;
						}
						if (result == 5 && changeState((short) 39, (short) -1)) {
							BikeOMeter.ui.tourMenu().showList();
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 40:
					if (softKeys.connect()) {
						changeState((short) 40, (short) 41);
						showMessage(LocalizedStrings.getString(123), false);
						refreshDisplay(true);
						BikeOMeter.current = this;
						BikeOMeter.getDisplay().setCurrent(this);
					}
					break;
				case 41: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							if (changeState((short) 41, (short) -1)) {
								BikeOMeter.ui.tourMenu().deleteConfirmed();
							}
							break;
						}
						if (result == 5 && changeState((short) 41, (short) -1)) {
							BikeOMeter.ui.tourMenu().deleteCancelled();
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 42:
					if (softKeys.connect()) {
						changeState((short) 42, (short) 43);
						showMessage(LocalizedStrings.getString(123), false);
						refreshDisplay(true);
						BikeOMeter.current = this;
						BikeOMeter.getDisplay().setCurrent(this);
					}
					break;
				case 43: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							if (changeState((short) 43, (short) -1)) {
								BikeOMeter.ui.tourMenu().renameConfirmed();
							}
							break;
						}
						if (result == 5 && changeState((short) 43, (short) -1)) {
							BikeOMeter.ui.tourMenu().renameCancelled();
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 44:
					if (softKeys.connect()) {
						changeState((short) 44, (short) 45);
						showMessage(LocalizedStrings.getString(123), false);
						refreshDisplay(true);
						BikeOMeter.current = this;
						BikeOMeter.getDisplay().setCurrent(this);
					}
					break;
				case 45: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							if (changeState((short) 45, (short) -1)) {
								BikeOMeter.ui.tourMenu().importConfirmed();
							}
							break;
						}
						if (result == 5 && changeState((short) 45, (short) -1)) {
							BikeOMeter.ui.tourMenu().importCancelled();
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 46:
					if (softKeys.connect()) {
						changeState((short) 46, (short) 47);
						showMessage(LocalizedStrings.getString(123), false);
						refreshDisplay(true);
						BikeOMeter.current = this;
						BikeOMeter.getDisplay().setCurrent(this);
					}
					break;
				case 47: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							if (changeState((short) 47, (short) -1)) {
								BikeOMeter.ui.mainMenu().confirmAction();
							}
							break;
						}
						if (result == 5 && changeState((short) 47, (short) -1)) {
							BikeOMeter.ui.mainMenu().cancelAction();
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				// Settings sync. Unlike the pairs above, the message is drawn and the canvas made
				// current before every connect attempt. Result 4 starts the sync (state 55), 5
				// shows the helper's last error (state 56), and key -12 cancels (state 57).
				case 53:
					showMessage(LocalizedStrings.getString(27), false);
					refreshDisplay(true);
					BikeOMeter.current = this;
					BikeOMeter.getDisplay().setCurrent(this);
					if (softKeys.connect()) {
						changeState((short) 53, (short) 54);
					}
					break;
				case 54: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							changeState((short) 54, (short) 55);
							getSettingsScreen().startSync();
							break;
						}
						if (result == 5) {
							changeState((short) 54, (short) 56);
							getSettingsScreen().showError(softKeys.lastError());
						}
						break;
					}
					if (pendingKey == -12) {
						changeState((short) 54, (short) 57);
						getSettingsScreen().cancelSync();
						pendingKey = -1;
						break;
					}
					showMessage(LocalizedStrings.getString(27), false);
					break;
				}
				// Reset-and-reconnect chain. 58 resets the helper. 59 waits for a result, then
				// reconnects on 4 or returns to the settings menu otherwise. 60 returns to the
				// menu once the reconnect reports.
				case 58:
					softKeys.reset();
					changeState((short) 58, (short) 59);
					showMessage(LocalizedStrings.getString(123), false);
					refreshDisplay(true);
					BikeOMeter.current = this;
					BikeOMeter.getDisplay().setCurrent(this);
					break;
				case 59: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							if (softKeys.connect()) {
								changeState((short) 59, (short) 60);
							}
							break;
						}
						changeState((short) 59, (short) -1);
						getSettingsScreen().showMenu();
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 60:
					if (softKeys.poll() > -1) {
						changeState((short) 60, (short) -1);
						getSettingsScreen().showMenu();
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				case 61:
					if (softKeys.connect()) {
						changeState((short) 61, (short) 62);
						showMessage(LocalizedStrings.getString(123), false);
						refreshDisplay(true);
						BikeOMeter.current = this;
						BikeOMeter.getDisplay().setCurrent(this);
					}
					break;
				case 62: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							if (changeState((short) 62, (short) -1)) {
								BikeOMeter.ui.rideMenu().deleteConfirmed();
							}
							break;
						}
						if (result == 5 && changeState((short) 62, (short) -1)) {
							BikeOMeter.ui.rideMenu().deleteCancelled();
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				// Reached after the star-key prompt is confirmed. It stops the sensor thread and
				// waits for it, rolls the recording over to a new ride, and clears waypoints and
				// totals. It then restarts the cockpit through state 3 with the ride screen shown.
				case 64: {
					showMessage(LocalizedStrings.getString(123), false);
					refreshDisplay(false);
					BikeOMeter.tracker.sensor.stopRequested = true;
					// Spins with yield until the sensor thread reports stopped, re-asserting the
					// stop request on each turn.
					while (!BikeOMeter.tracker.sensor.stopped) {
						BikeOMeter.tracker.sensor.stopRequested = true;
						Thread.yield();
					}
					short code = (short) BikeOMeter.recorder.rollOver();
					showMessage(LocalizedStrings.getString(123), false);
					refreshDisplay(false);
					// Same rollOver handling as in state 3, except that -3 also aborts to the main
					// menu.
					if (code == -2) {
						BikeOMeter.ui.showAlert(LocalizedStrings.getString(18), null, this, 1000);
					} else if (code == -1 || code == -3) {
						BikeOMeter.ui.showAlert(LocalizedStrings.getString(112), null, this, 1000);
						changeState((short) 64, (short) -1);
						BikeOMeter.ui.mainMenu().show();
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					refreshDisplay(false);
					WaypointStore.clear();
					BikeOMeter.tracker.clearTotals();
					showMessage(LocalizedStrings.getString(123), false);
					refreshDisplay(false);
					resetTrip();
					BikeOMeter.current = BikeOMeter.rideScreen;
					BikeOMeter.rideScreen.show();
					changeState((short) 64, (short) 3);
					showMessage(LocalizedStrings.getString(123), false);
					refreshDisplay(false);
					break;
				}
				case 65:
					if (softKeys.connect()) {
						changeState((short) 65, (short) 66);
						showMessage(LocalizedStrings.getString(123), false);
						refreshDisplay(true);
						BikeOMeter.current = this;
						BikeOMeter.getDisplay().setCurrent(this);
					}
					break;
				case 66: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							if (changeState((short) 66, (short) -1)) {
								BikeOMeter.ui.rideMenu().clearConfirmed();
							}
							break;
						}
						if (result == 5 && changeState((short) 66, (short) -1)) {
							BikeOMeter.ui.rideMenu().clearCancelled();
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 68:
					if (softKeys.connect()) {
						changeState((short) 68, (short) 69);
						showMessage(LocalizedStrings.getString(123), false);
						refreshDisplay(true);
						BikeOMeter.current = this;
						BikeOMeter.getDisplay().setCurrent(this);
					}
					break;
				case 69: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							changeState((short) 69, (short) 61);
							break;
						}
						if (result == 5 && changeState((short) 69, (short) -1)) {
							BikeOMeter.ui.rideMenu().back();
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 70:
					if (softKeys.connect()) {
						changeState((short) 70, (short) 71);
						showMessage(LocalizedStrings.getString(123), false);
						refreshDisplay(true);
						BikeOMeter.current = this;
						BikeOMeter.getDisplay().setCurrent(this);
					}
					break;
				case 71: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							if (changeState((short) 71, (short) -1)) {
								BikeOMeter.ui.rideMenu().show();
							}
							break;
						}
						if (result == 5 && changeState((short) 71, (short) -1)) {
							BikeOMeter.ui.rideMenu().back();
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				// Stops the ride without the summary. The recorder and tracker are reset and the
				// main menu is shown; repaintFlag makes the next cockpit pass skip drawing.
				case 73:
					if (transitioning) {
						transitioning = false;
						redrawBackground = true;
					}
					BikeOMeter.recorder.stop(true);
					changeState((short) 73, (short) -1);
					BikeOMeter.tracker.reset(true);
					BikeOMeter.tracker.sensor.stopRequested = true;
					BikeOMeter.ui.mainMenu().show();
					repaintFlag = true;
					break;
				// Tour transfer chain, states 215 to 289. Each start state redraws its message and
				// retries connect. Each polling state moves on with 4, goes to an error screen
				// with 5, and in some states goes back to an earlier step with 3. Key -12 either
				// resets the helper or cancels through the tour screen.
				case 215:
					showMessage(LocalizedStrings.getString(123), false);
					refreshDisplay(true);
					BikeOMeter.current = this;
					BikeOMeter.getDisplay().setCurrent(this);
					if (softKeys.connect()) {
						changeState((short) 215, (short) 216);
					}
					break;
				case 216: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							changeState((short) 216, (short) 217);
							getTourScreen().startTransfer();
							break;
						}
						if (result == 5) {
							changeState((short) 216, (short) 218);
							getTourScreen().showError(softKeys.lastError());
							break;
						}
						if (result == 3) {
							changeState((short) 216, (short) -1);
							getTourScreen().showList();
						}
						break;
					}
					if (pendingKey == -12) {
						softKeys.reset();
						pendingKey = -1;
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 219:
					showMessage(LocalizedStrings.getString(123), false);
					refreshDisplay(true);
					BikeOMeter.current = this;
					BikeOMeter.getDisplay().setCurrent(this);
					if (softKeys.connect()) {
						changeState((short) 219, (short) 220);
					}
					break;
				case 220: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							changeState((short) 220, (short) 221);
							getTourScreen().sendHeader();
							break;
						}
						if (result == 5) {
							changeState((short) 220, (short) 222);
							getTourScreen().showError(softKeys.lastError());
							break;
						}
						// Result 3 restarts the transfer at state 217.
						if (result == 3) {
							changeState((short) 220, (short) 217);
							getTourScreen().startTransfer();
						}
						break;
					}
					if (pendingKey == -12) {
						softKeys.reset();
						pendingKey = -1;
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 223:
					showMessage(LocalizedStrings.getString(123), false);
					refreshDisplay(true);
					BikeOMeter.current = this;
					BikeOMeter.getDisplay().setCurrent(this);
					if (softKeys.connect()) {
						changeState((short) 223, (short) 224);
					}
					break;
				case 224: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							changeState((short) 224, (short) 225);
							getTourScreen().sendBody();
							break;
						}
						if (result == 5) {
							changeState((short) 224, (short) 226);
							getTourScreen().showError(softKeys.lastError());
							break;
						}
						// Result 3 goes back to sending the header.
						if (result == 3) {
							changeState((short) 224, (short) 221);
							getTourScreen().sendHeader();
						}
						break;
					}
					if (pendingKey == -12) {
						softKeys.reset();
						pendingKey = -1;
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 227:
					showMessage(LocalizedStrings.getString(123), false);
					refreshDisplay(true);
					BikeOMeter.current = this;
					BikeOMeter.getDisplay().setCurrent(this);
					if (softKeys.connect()) {
						changeState((short) 227, (short) 228);
					}
					break;
				case 228: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							changeState((short) 228, (short) 229);
							getTourScreen().finishSend();
							break;
						}
						if (result == 5) {
							changeState((short) 228, (short) 230);
							getTourScreen().showError(softKeys.lastError());
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 233:
					showMessage(LocalizedStrings.getString(221), false);
					refreshDisplay(true);
					BikeOMeter.current = this;
					BikeOMeter.getDisplay().setCurrent(this);
					if (softKeys.connect()) {
						changeState((short) 233, (short) 234);
					}
					break;
				case 234: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							changeState((short) 234, (short) 235);
							getTourScreen().receiveHeader();
							break;
						}
						if (result == 5) {
							changeState((short) 234, (short) 236);
							getTourScreen().showError(softKeys.lastError());
						}
						break;
					}
					if (pendingKey == -12) {
						changeState((short) 234, (short) 265);
						getTourScreen().cancelReceive();
						pendingKey = -1;
						break;
					}
					showMessage(LocalizedStrings.getString(221), false);
					break;
				}
				case 237:
					showMessage(LocalizedStrings.getString(220), false);
					refreshDisplay(true);
					BikeOMeter.current = this;
					BikeOMeter.getDisplay().setCurrent(this);
					if (softKeys.connect()) {
						changeState((short) 237, (short) 238);
					}
					break;
				case 238: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							changeState((short) 238, (short) 239);
							getTourScreen().receiveBody();
							break;
						}
						if (result == 5) {
							changeState((short) 238, (short) 240);
							getTourScreen().showError(softKeys.lastError());
						}
						break;
					}
					if (pendingKey == -12) {
						changeState((short) 238, (short) 257);
						getTourScreen().cancelReceiveBody();
						pendingKey = -1;
						break;
					}
					showMessage(LocalizedStrings.getString(220), false);
					break;
				}
				case 241:
					showMessage(LocalizedStrings.getString(123), false);
					refreshDisplay(true);
					BikeOMeter.current = this;
					BikeOMeter.getDisplay().setCurrent(this);
					if (softKeys.connect()) {
						changeState((short) 241, (short) 242);
					}
					break;
				case 242: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							// Result 4 sends the next part while the tour screen has more data;
							// otherwise it finishes in state 244.
							if (getTourScreen().hasMoreData()) {
								changeState((short) 242, (short) 243);
								getTourScreen().sendNext();
								break;
							}
							changeState((short) 242, (short) 244);
							getTourScreen().sendDone();
							break;
						}
						if (result == 5) {
							changeState((short) 242, (short) 245);
							getTourScreen().showError(softKeys.lastError());
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 246:
					showMessage(LocalizedStrings.getString(291), false);
					refreshDisplay(true);
					BikeOMeter.current = this;
					BikeOMeter.getDisplay().setCurrent(this);
					if (softKeys.connect()) {
						changeState((short) 246, (short) 247);
					}
					break;
				case 247: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							changeState((short) 247, (short) 248);
							getTourScreen().receiveNext();
							break;
						}
						if (result == 5) {
							changeState((short) 247, (short) 249);
							getTourScreen().showError(softKeys.lastError());
						}
						break;
					}
					if (pendingKey == -12) {
						changeState((short) 247, (short) 261);
						getTourScreen().cancelReceiveNext();
						pendingKey = -1;
						break;
					}
					showMessage(LocalizedStrings.getString(291), false);
					break;
				}
				case 251:
					showMessage(LocalizedStrings.getString(221), false);
					refreshDisplay(true);
					BikeOMeter.current = this;
					BikeOMeter.getDisplay().setCurrent(this);
					if (softKeys.connect()) {
						changeState((short) 251, (short) 252);
					}
					break;
				case 252: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							// Result 4 reconnects and waits in state 289 before receiving the
							// header again.
							changeState((short) 252, (short) 289);
							softKeys.connect();
							break;
						}
						if (result == 5) {
							changeState((short) 252, (short) 236);
							getTourScreen().showError(softKeys.lastError());
						}
						break;
					}
					if (pendingKey == -12) {
						changeState((short) 252, (short) 271);
						getTourScreen().cancelReceive();
						pendingKey = -1;
						break;
					}
					showMessage(LocalizedStrings.getString(221), false);
					break;
				}
				case 255:
					showMessage(LocalizedStrings.getString(291), false);
					refreshDisplay(true);
					BikeOMeter.current = this;
					BikeOMeter.getDisplay().setCurrent(this);
					if (softKeys.connect()) {
						changeState((short) 255, (short) 256);
					}
					break;
				case 256: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							// Result 4 reconnects and waits in state 285 before receiving the next
							// part.
							changeState((short) 256, (short) 285);
							softKeys.connect();
							break;
						}
						if (result == 5) {
							changeState((short) 256, (short) 249);
							getTourScreen().showError(softKeys.lastError());
						}
						break;
					}
					if (pendingKey == -12) {
						changeState((short) 256, (short) 272);
						getTourScreen().cancelReceiveNext();
						pendingKey = -1;
						break;
					}
					showMessage(LocalizedStrings.getString(291), false);
					break;
				}
				// States 258 to 288 hold reset, wait, reconnect and return chains like 58 to 60,
				// each ending in the tour list.
				case 258:
					softKeys.reset();
					changeState((short) 258, (short) 259);
					showMessage(LocalizedStrings.getString(123), false);
					refreshDisplay(true);
					BikeOMeter.current = this;
					BikeOMeter.getDisplay().setCurrent(this);
					break;
				case 259: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							if (softKeys.connect()) {
								changeState((short) 259, (short) 260);
							}
							break;
						}
						changeState((short) 259, (short) -1);
						getTourScreen().showList();
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 260:
					if (softKeys.poll() > -1) {
						changeState((short) 260, (short) -1);
						getTourScreen().showList();
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				case 262:
					softKeys.reset();
					changeState((short) 262, (short) 263);
					showMessage(LocalizedStrings.getString(123), false);
					refreshDisplay(true);
					BikeOMeter.current = this;
					BikeOMeter.getDisplay().setCurrent(this);
					break;
				case 263: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							if (softKeys.connect()) {
								changeState((short) 263, (short) 264);
							}
							break;
						}
						changeState((short) 263, (short) -1);
						getTourScreen().showList();
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 264:
					if (softKeys.poll() > -1) {
						changeState((short) 264, (short) -1);
						getTourScreen().showList();
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				case 266:
					softKeys.reset();
					changeState((short) 266, (short) 267);
					showMessage(LocalizedStrings.getString(123), false);
					refreshDisplay(true);
					BikeOMeter.current = this;
					BikeOMeter.getDisplay().setCurrent(this);
					break;
				case 267: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							if (softKeys.connect()) {
								changeState((short) 267, (short) 268);
							}
							break;
						}
						changeState((short) 267, (short) -1);
						getTourScreen().showList();
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				}
				case 268:
					if (softKeys.poll() > -1) {
						changeState((short) 268, (short) -1);
						getTourScreen().showList();
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				case 275:
					showMessage(LocalizedStrings.getString(220), false);
					refreshDisplay(true);
					BikeOMeter.current = this;
					BikeOMeter.getDisplay().setCurrent(this);
					if (softKeys.connect()) {
						changeState((short) 275, (short) 276);
					}
					break;
				case 276: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							// Result 4 reconnects and waits in state 281 before receiving the
							// body.
							changeState((short) 276, (short) 281);
							softKeys.connect();
							break;
						}
						if (result == 5) {
							changeState((short) 276, (short) 240);
							getTourScreen().showError(softKeys.lastError());
						}
						break;
					}
					if (pendingKey == -12) {
						changeState((short) 276, (short) 277);
						getTourScreen().cancelReceiveBody();
						pendingKey = -1;
						break;
					}
					showMessage(LocalizedStrings.getString(220), false);
					break;
				}
				case 278:
					softKeys.reset();
					changeState((short) 278, (short) 279);
					showMessage(LocalizedStrings.getString(123), false);
					refreshDisplay(true);
					BikeOMeter.current = this;
					BikeOMeter.getDisplay().setCurrent(this);
					break;
				case 279:
					if (softKeys.poll() > -1) {
						if (softKeys.connect()) {
							changeState((short) 279, (short) 280);
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				case 280:
					if (softKeys.poll() > -1) {
						changeState((short) 280, (short) -1);
						getTourScreen().showList();
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				case 281:
					if (softKeys.poll() > -1) {
						changeState((short) 281, (short) 239);
						getTourScreen().receiveBody();
						break;
					}
					showMessage(LocalizedStrings.getString(220), false);
					break;
				case 282:
					softKeys.reset();
					changeState((short) 282, (short) 283);
					showMessage(LocalizedStrings.getString(123), false);
					refreshDisplay(true);
					BikeOMeter.current = this;
					BikeOMeter.getDisplay().setCurrent(this);
					break;
				case 283:
					if (softKeys.poll() > -1) {
						if (softKeys.connect()) {
							changeState((short) 283, (short) 284);
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				case 284:
					if (softKeys.poll() > -1) {
						changeState((short) 284, (short) -1);
						getTourScreen().showList();
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				case 285:
					if (softKeys.poll() > -1) {
						changeState((short) 285, (short) 248);
						getTourScreen().receiveNext();
						break;
					}
					showMessage(LocalizedStrings.getString(291), false);
					break;
				case 286:
					softKeys.reset();
					changeState((short) 286, (short) 287);
					showMessage(LocalizedStrings.getString(123), false);
					refreshDisplay(true);
					BikeOMeter.current = this;
					BikeOMeter.getDisplay().setCurrent(this);
					break;
				case 287:
					if (softKeys.poll() > -1) {
						if (softKeys.connect()) {
							changeState((short) 287, (short) 288);
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				case 288:
					if (softKeys.poll() > -1) {
						changeState((short) 288, (short) -1);
						getTourScreen().showList();
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				case 289:
					if (softKeys.poll() > -1) {
						changeState((short) 289, (short) 235);
						getTourScreen().receiveHeader();
						break;
					}
					showMessage(LocalizedStrings.getString(221), false);
					break;
				// Second settings sync entry. Result 4 reconnects and waits in state 308, which
				// starts the sync; 5 shows the error, and -12 cancels to state 304.
				case 302:
					showMessage(LocalizedStrings.getString(27), false);
					refreshDisplay(true);
					BikeOMeter.current = this;
					BikeOMeter.getDisplay().setCurrent(this);
					if (softKeys.connect()) {
						changeState((short) 302, (short) 303);
					}
					break;
				case 303: {
					byte result = softKeys.poll();
					if (result > -1) {
						if (result == 4) {
							changeState((short) 303, (short) 308);
							softKeys.connect();
							break;
						}
						if (result == 5) {
							changeState((short) 303, (short) 56);
							getSettingsScreen().showError(softKeys.lastError());
						}
						break;
					}
					if (pendingKey == -12) {
						changeState((short) 303, (short) 304);
						getSettingsScreen().cancelSync();
						pendingKey = -1;
						break;
					}
					showMessage(LocalizedStrings.getString(27), false);
					break;
				}
				// States 305 to 307 reset the helper, reconnect on any result and return to the
				// settings menu when the reconnect reports.
				case 305:
					softKeys.reset();
					changeState((short) 305, (short) 306);
					showMessage(LocalizedStrings.getString(123), false);
					refreshDisplay(true);
					BikeOMeter.current = this;
					BikeOMeter.getDisplay().setCurrent(this);
					break;
				case 306:
					if (softKeys.poll() > -1) {
						if (softKeys.connect()) {
							changeState((short) 306, (short) 307);
						}
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				case 307:
					if (softKeys.poll() > -1) {
						changeState((short) 307, (short) -1);
						getSettingsScreen().showMenu();
						break;
					}
					showMessage(LocalizedStrings.getString(123), false);
					break;
				case 308:
					if (softKeys.poll() > -1) {
						changeState((short) 308, (short) 55);
						getSettingsScreen().startSync();
						break;
					}
					showMessage(LocalizedStrings.getString(27), false);
					break;
				default:
					break;
				}

				// Every state except 15 and idle gets its title bar redrawn and a frame flushed.
				// The iconImage check waits until loadImages has run.
				if (screenState != 15 && screenState != -1) {
					if (iconImage != null) {
						drawHeader();
					}
					refreshDisplay(false);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Formats the device clock as hh:mm, or hh:mm:ss when withSeconds is set. Calendar fields 11,
	 * 12 and 13 are hour of day, minute and second.
	 */
	private String getClockText(boolean withSeconds) {
		StringBuffer buffer = new StringBuffer();
		int hour = Calendar.getInstance().get(11);
		if (hour < 10) {
			buffer.append("0");
		}
		buffer.append(hour);
		buffer.append(":");
		int minute = Calendar.getInstance().get(12);
		if (minute < 10) {
			buffer.append("0");
		}
		buffer.append(minute);
		if (withSeconds) {
			buffer.append(":");
			int second = Calendar.getInstance().get(13);
			if (second < 10) {
				buffer.append("0");
			}
			buffer.append(second);
		}
		return buffer.toString();
	}

	////////////////////////////////////////////////////////////////////////
	// # Canvas overrides

	public void showNotify() {
		// paint() draws only while the canvas is shown.
		paused = false;
	}

	public void hideNotify() {
		paused = true;
	}

	/**
	 * Attaches or detaches the tour during a ride; the parameter is inverted, so true detaches.
	 * Attaching sets tourOffset to the ridden distance minus the stored one and marks header field
	 * 26 with 1. Detaching marks it with 2 and stores the ridden distance minus the current
	 * offset. The header is redrawn to show or hide the tour icon.
	 */
	public void setTourActive(boolean inactive) {
		tourActive = !inactive;
		if (tourActive) {
			try {
				tourIcon = Image.createImage("/tour.png");
				tourOffset = BikeOMeter.readDistance(((short[]) TripRecorder.rideHeader.fields[30])[0],
						((byte[]) TripRecorder.rideHeader.fields[31])[0]);
				// Example: a stored 1.20 with 4.00 ridden gives an offset of 2.80.
				tourOffset = BikeOMeter.roundToDecimals(BikeOMeter.tracker.values[3] - tourOffset, 2);
				((byte[]) TripRecorder.rideHeader.fields[26])[0] = 1;
				BikeOMeter.recorder.setTourOffset(tourOffset);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			tourIcon = null;
			((byte[]) TripRecorder.rideHeader.fields[26])[0] = 2;
			BikeOMeter.recorder.setTourOffset(BikeOMeter.tracker.values[3] - tourOffset);
		}
		drawHeader();
	}

	/**
	 * Prepares the segment viewer of state 10. It clears the counters, stops and resets the
	 * tracker, and starts elapsedSeconds at the first segment's time, taken from a 999 triple or
	 * from the header segment length.
	 */
	private void resetTour() {
		try {
			stepTotal = 0;
			listIndex = 0;
			backgroundLayer.paint(backGraphics);
			drawHeader();
			BikeOMeter.tracker.sensor.stopRequested = true;
			BikeOMeter.tracker.reset(true);
			BikeOMeter.ui.saveState();
			if (chartData[0] == 999.0F) {
				elapsedSeconds = (long) (chartData[1] * 60.0F + chartData[2]);
			} else {
				elapsedSeconds = ((short[]) TripRecorder.rideHeader.fields[29])[0] * 60;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Prepares the ride record before the cockpit is shown.
	 *
	 * @return 0 on success, -1 on error
	 */
	public int prepareRide() {
		try {
			tourLoaded = true;
			rideRestarted = false;
			// Settings field 14 names the ride in progress. A stored name whose record is gone
			// starts a new ride and sets rideRestarted for a warning. An existing record is
			// resumed, with its last waypoint distance taken from settings fields 21 and 22.
			if ((StringBuffer) BikeOMeter.settings.fields[14] != null
					&& !((StringBuffer) BikeOMeter.settings.fields[14]).toString().equals("null")) {
				if (!BikeOMeter.recorder.exists(((StringBuffer) BikeOMeter.settings.fields[14]).toString())) {
					rideRestarted = true;
					// A startRide result of -2 warns and continues; -1 or -3 aborts to the main
					// menu and returns -1, so state 3 stops.
					short code = (short) BikeOMeter.recorder.startRide();
					resetTrip();
					if (code == -2) {
						BikeOMeter.ui.showAlert(LocalizedStrings.getString(18), null, this, 1000);
					} else if (code == -1 || code == -3) {
						BikeOMeter.ui.showAlert(LocalizedStrings.getString(112), null, this, 1000);
						changeState((short) 3, (short) -1);
						BikeOMeter.ui.mainMenu().show();
						return -1;
					}
				} else {
					lastDistance = BikeOMeter.readDistance(((short[]) BikeOMeter.settings.fields[21])[0],
							((byte[]) BikeOMeter.settings.fields[22])[0]);
					BikeOMeter.ui.saveState();
					WaypointStore.open();
					tourResult = WaypointStore.lastIndex();
				}
			} else {
				short code = (short) BikeOMeter.recorder.startRide();
				resetTrip();
				if (code == -2) {
					BikeOMeter.ui.showAlert(LocalizedStrings.getString(18), null, this, 1000);
				} else if (code == -1 || code == -3) {
					BikeOMeter.ui.showAlert(LocalizedStrings.getString(112), null, this, 1000);
					changeState((short) 3, (short) -1);
					BikeOMeter.ui.mainMenu().show();
					return -1;
				}
			}
			// overlayShown starts true, so if the signal is present the cockpit redraws the header
			// on its first signal check.
			overlayShown = true;
			drawHeader();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	// Draws the title bar and the soft key labels of the current screen.
	private void drawHeader() {
		try {
			// The title bar is skipped while a busy message is up. The exception is the cockpit,
			// where transitioning instead means a step alert.
			if (!transitioning || transitioning && screenState == 4) {
				backGraphics.setColor(0, 0, 107);
				backGraphics.fillRect(0, 0, screenWidth, 18);
				backGraphics.drawImage(iconImage, 4, 1, 20);
				backGraphics.setColor(16777215);
				backGraphics.setFont(boldFont);
				backGraphics.drawString("Bike-o-Meter", screenWidth / 2, 2, 17);
			}

			backGraphics.setColor(16777215);
			backGraphics.setFont(boldFont);
			int y = 45;

			switch (screenState) {
			case 4:
				// Anchor 33 is bottom-center, so the soft key labels sit on the bottom edge; 36 is
				// bottom-left, for the arrows.
				backGraphics.drawString(LocalizedStrings.getString(106), 41, screenHeight, 33);
				backGraphics.drawString(LocalizedStrings.getString(228), 113, screenHeight, 33);
				backGraphics.drawImage(arrowImage, 75, screenHeight, 36);
				backGraphics.drawImage(arrowImage, 2, screenHeight, 36);
				backGraphics.drawImage(centerKeyImage, screenWidth / 2, screenHeight, 33);
				if (tourIcon != null) {
					backGraphics.drawImage(tourIcon, 116, 2, 20);
				}
				return;
			case 7:
				if (restartTour) {
					backGraphics.drawString(LocalizedStrings.getString(83), 101, screenHeight, 33);
					backGraphics.drawString(LocalizedStrings.getString(15), 31, screenHeight, 33);
				} else {
					backGraphics.drawString(LocalizedStrings.getString(118), 101, screenHeight, 33);
					backGraphics.drawString(LocalizedStrings.getString(106), 31, screenHeight, 33);
				}
				backGraphics.drawImage(centerKeyImage, screenWidth / 2, screenHeight, 33);
				return;
			case 10:
				backGraphics.drawString(LocalizedStrings.getString(199), 31, screenHeight, 33);
				backGraphics.drawString(LocalizedStrings.getString(118), 101, screenHeight, 33);
				backGraphics.drawImage(centerKeyImage, screenWidth / 2, screenHeight, 33);
				return;
			case 15:
			case 16:
				break;
			case 19:
				backGraphics.drawString(LocalizedStrings.getString(119), 101, screenHeight, 33);
				backGraphics.drawImage(centerKeyImage, screenWidth / 2, screenHeight, 33);
				break;
			default:
				return;
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Formats a count of seconds as hh:mm, or hh:mm:ss, with two-digit padding. Hours do not wrap,
	 * so 90000 seconds gives 25:00. Example: 3725 with seconds gives 01:02:05.
	 */
	public static String formatDuration(long totalSeconds, boolean withSeconds) {
		StringBuffer buffer = new StringBuffer();
		byte seconds = (byte) (int) (totalSeconds % 60L);
		long totalMinutes = (totalSeconds - seconds) / 60L;
		int hours = (int) (totalMinutes / 60L);
		int minutes = (int) (totalMinutes % 60L);
		if (hours < 10) {
			buffer.append('0');
		}
		buffer.append(hours);
		buffer.append(":");
		if (minutes < 10) {
			buffer.append('0');
		}
		buffer.append(minutes);
		if (withSeconds) {
			buffer.append(":");
			if (seconds < 10) {
				buffer.append('0');
			}
			buffer.append(seconds);
		}
		return buffer.toString();
	}

	/**
	 * Cuts the decimal representation of a value after the given number of
	 * fraction digits.
	 */
	public static String formatDecimal(float value, int digits) {
		String label = String.valueOf(value);
		// i is the index just after the decimal point. 12.345 with 1 digit gives 12.3, and with 0
		// digits gives 12. When the text has no more digits than requested, as with 12.0 and 2, it
		// is returned whole. The value is truncated, not rounded.
		int i = label.indexOf('.') + 1;
		if (digits == 0) {
			return label.substring(0, i - 1);
		}
		if (i + digits >= label.length()) {
			return label;
		}
		return label.substring(0, i + digits);
	}

	private void drawLabel(String text, int row, int column) {
		// Labels are centered inside a 44x30 background tile.
		int startX = column * 44;
		int startY = row * 30 + 19;
		try {
			backGraphics.setColor(16777215);
			backGraphics.setFont(titleFont);
			// Centers the large font vertically in a 30-pixel row that starts 19 pixels down,
			// below the title bar. Anchor 17 centers it horizontally on the tile middle, so row 0,
			// column 1 draws at x 66.
			int y = startY + 15 - titleFont.getHeight() / 2;
			backGraphics.drawString(text, startX + 22, y, 17);
		} catch (Exception e) {
		}
	}

	/**
	 * Opens tourName in the tour browser and positions it on a step: on a restart, the step the
	 * recorded ride reached; otherwise the first step. Both paths read one step ahead so
	 * deltaDistance can be the gap to the next step, then step back with previous(). currentStep
	 * and infoPage follow each move.
	 */
	private void initTour() {
		try {
			textIcon = Image.createImage("/text.png");
			imageIcon = Image.createImage("/image.png");
			audioIcon = Image.createImage("/audio.png");
			boardImage = Image.createImage("/Board.png");
			if (tourHash != tourName.hashCode() || lapNumber == 0) {
				lapNumber = 1;
			}
			BikeOMeter.tours.openTour(tourRecords, tourName);
			tourHash = tourName.hashCode();
			stepTotal = BikeOMeter.tours.readSurfaces(tourRecords, stepFlags);
			currentStep = 1;
			infoPage = 0;
			if (restartTour) {
				tourOffset = BikeOMeter.readDistance(((short[]) TripRecorder.rideHeader.fields[30])[0],
						((byte[]) TripRecorder.rideHeader.fields[31])[0]);
				float endDistance = BikeOMeter.readDistance(((short[]) TripRecorder.rideHeader.fields[16])[0],
						((byte[]) TripRecorder.rideHeader.fields[17])[0]);
				prevDistance2 = 0.0F;
				currentDistance = 0.0F;
				deltaDistance = -1.0F;
				// Move to the step reached by the recorded ride.
				do {
					// Advances while steps remain and their shifted distance is below the ride
					// distance from header fields 16 and 17; prevDistance2 trails deltaDistance by
					// one step. Running out of steps undoes the last counter increment and ends
					// the tour.
					if (BikeOMeter.tours.next(tourRecords)) {
						offRoute = false;
						currentStep++;
						infoPage++;
						prevDistance2 = deltaDistance;
						currentDistance = BikeOMeter.readDistance(((short[]) Tour.scratch.fields[1])[0],
								((byte[]) Tour.scratch.fields[2])[0]) + tourOffset;
						deltaDistance = currentDistance - tourOffset;
					} else {
						infoPage--;
						currentStep--;
						offRoute = true;
						tourEnded = true;
					}
				} while (!offRoute && currentDistance < endDistance);
				// One more step is read so that deltaDistance holds the next step's distance. If
				// there is none, currentStep is lowered to stay on the last step.
				if (BikeOMeter.tours.next(tourRecords)) {
					prevDistance2 = deltaDistance;
					deltaDistance = BikeOMeter.readDistance(((short[]) Tour.scratch.fields[1])[0],
							((byte[]) Tour.scratch.fields[2])[0]);
				} else if (!offRoute) {
					currentStep--;
				}
			} else {
				// Normal start: the first two steps are read, with the first distance kept in
				// prevDistance2 and the second in deltaDistance.
				BikeOMeter.tours.next(tourRecords);
				prevDistance2 = BikeOMeter.readDistance(((short[]) Tour.scratch.fields[1])[0],
						((byte[]) Tour.scratch.fields[2])[0]);
				currentStep++;
				infoPage++;
				BikeOMeter.tours.next(tourRecords);
				deltaDistance = BikeOMeter.readDistance(((short[]) Tour.scratch.fields[1])[0],
						((byte[]) Tour.scratch.fields[2])[0]);
			}
			// Example: steps at 1.25 and 3.50 give a deltaDistance of 2.25 after previous()
			// returns to the first step.
			deltaDistance = BikeOMeter.roundToDecimals(deltaDistance - prevDistance2, 2);
			BikeOMeter.tours.previous(tourRecords);
			currentStep--;
			infoPage--;
			lapNumber = currentStep;
			subPage = 0;
			// currentStep is capped at the step count read by readSurfaces.
			if (currentStep > stepTotal) {
				currentStep = stepTotal;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws one frame of the tour browser for the step in Tour.scratch: the surface strip and
	 * direction triangle, then the view chosen by subPage. A view without content falls through to
	 * the next one in the same call, text to image to audio. Audio without content wraps to view 0
	 * for the next call. A media exception sets mediaError, so the next call skips audio.
	 */
	private void animateTimeline() {
		// Surface names indexed by the step's surface code in field 8; seven entries for codes 0
		// to 6.
		String[] surfaceNames = { LocalizedStrings.getString(242), LocalizedStrings.getString(244),
				LocalizedStrings.getString(231), LocalizedStrings.getString(246), LocalizedStrings.getString(245),
				LocalizedStrings.getString(230), LocalizedStrings.getString(243) };
		String[] lines = new String[20];
		try {
			backgroundLayer.paint(backGraphics);
			drawHeader();
			backGraphics.setColor(16777215);
			backGraphics.fillRoundRect(3, 25, 126, 78, 10, 10);

			// The strip at (12, 134) first clears 15 cells, then fills 10 with the surface tile of
			// step infoPage and empties cell 11.
			surfaceLayer.setPosition(12, 134);
			surfaceLayer.fillCells(0, 0, 15, 1, 0);
			surfaceLayer.fillCells(0, 0, 10, 1, stepFlags[infoPage] + 1);
			surfaceLayer.setCell(11, 0, 0);
			surfaceLayer.paint(backGraphics);
			backGraphics.setColor(249, 210, 57);
			backGraphics.drawImage(boardImage, 10, 136, 6);
			backGraphics.drawImage(boardImage, 108, 136, 6);
			backGraphics.setColor(16777215);

			if (movingForward) {
				backGraphics.fillTriangle(119, 100, 127, 97, 115, 130);
			} else {
				backGraphics.fillTriangle(4, 97, 11, 100, 15, 130);
			}

			backGraphics.setColor(16777215);
			// Step details: distance, elevation and surface.
			if (subPage == 0) {
				// Player state 400 is STARTED, so returning to view 0 stops audio left playing by
				// view 3.
				if (mediaPlayer != null && mediaPlayer.getState() == 400) {
					mediaPlayer.stop();
				}
				backGraphics.setFont(boldFont);
				StringBuffer buffer = new StringBuffer();
				if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
					buffer.append(formatDecimal(deltaDistance, 2));
					buffer.append(LocalizedStrings.getString(309));
				} else {
					buffer.append(formatDecimal(deltaDistance * 0.6213712F, 2));
					buffer.append(LocalizedStrings.getString(310));
				}
				backGraphics.drawString(buffer.toString(), screenWidth / 2, 130, 65);

				// On a restart, the step the ride reached is titled in red (0xFF0000).
				if (restartTour && lapNumber == currentStep) {
					backGraphics.setColor(16711680);
				} else {
					backGraphics.setColor(0);
				}

				buffer.delete(0, buffer.length());
				buffer.append((Object) (StringBuffer) Tour.scratch.fields[0]);
				wrapByChars(buffer.toString(), lines, boldFont, 70);
				buffer.delete(0, buffer.length());
				buffer.append(lines[0]);
				// A field 4 value of -1 hides the counter and the surface line.
				if (((short[]) Tour.scratch.fields[4])[0] != -1) {
					buffer.append(" (");
					buffer.append(currentStep);
					buffer.append("/");
					buffer.append(stepTotal);
					buffer.append(")");
				}
				backGraphics.drawString(buffer.toString(), screenWidth / 2, 27, 17);
				backGraphics.setColor(0);

				buffer.delete(0, buffer.length());
				buffer.append(new StringBuffer().append(LocalizedStrings.getString(127)).append(" : ").toString());
				float stepStart = BikeOMeter.readDistance(((short[]) Tour.scratch.fields[1])[0],
						((byte[]) Tour.scratch.fields[2])[0]);
				if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
					buffer.append(formatDecimal(stepStart, 2));
					buffer.append(LocalizedStrings.getString(309));
				} else {
					buffer.append(formatDecimal(stepStart * 0.6213712F, 2));
					buffer.append(LocalizedStrings.getString(310));
				}
				backGraphics.setFont(smallFont);
				backGraphics.drawString(buffer.toString(), 8, 42, 20);

				buffer.delete(0, buffer.length());
				buffer.append(new StringBuffer().append(LocalizedStrings.getString(234)).append(" : ").toString());
				float elevation = ((short[]) Tour.scratch.fields[7])[0];
				if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
					buffer.append(formatDecimal(elevation, 2));
					buffer.append(LocalizedStrings.getString(313));
				} else {
					buffer.append(formatDecimal(elevation * 3.28084F, 2));
					buffer.append(LocalizedStrings.getString(312));
				}
				backGraphics.drawString(buffer.toString(), 8, 55, 20);

				if (((short[]) Tour.scratch.fields[4])[0] != -1) {
					buffer.delete(0, buffer.length());
					buffer.append(new StringBuffer().append(LocalizedStrings.getString(226)).append(" : ").toString());
					buffer.append(surfaceNames[((byte[]) Tour.scratch.fields[8])[0]]);
					backGraphics.drawString(buffer.toString(), 8, 66, 20);
				}

				// Slope code 1 has no image.
				if (((byte[]) Tour.scratch.fields[13])[0] != 1) {
					backGraphics.drawImage(slopeImages[((byte[]) Tour.scratch.fields[13])[0]], 15, 84, 20);
				}

				// Media icons are laid out from the screen middle to the right, 20 pixels apart,
				// only for media the step has.
				int x = screenWidth / 2;
				if (((StringBuffer) Tour.scratch.fields[9]).toString().compareTo("null") != 0) {
					backGraphics.drawImage(textIcon, x, 84, 20);
					x += 20;
				}
				if (((StringBuffer) Tour.scratch.fields[10]).toString().compareTo("null") != 0) {
					backGraphics.drawImage(imageIcon, x, 84, 20);
					x += 20;
				}
				if (((StringBuffer) Tour.scratch.fields[11]).toString().compareTo("null") != 0) {
					backGraphics.drawImage(audioIcon, x, 84, 20);
				}
			}

			// Step text.
			if (subPage == 1) {
				if (((StringBuffer) Tour.scratch.fields[9]).toString().compareTo("null") != 0) {
					int count = wrapByWords(((StringBuffer) Tour.scratch.fields[9]).toString(), lines, smallFont, 100);
					backGraphics.setFont(smallFont);
					backGraphics.setColor(0);
					int i = 0;
					int y = 35;
					while (i < count && i < 5) {
						backGraphics.drawString(lines[i], screenWidth / 2, y, 17);
						i++;
						y += smallFont.getHeight();
					}
				} else {
					subPage = 2;
				}
			}

			// Step image.
			if (subPage == 2) {
				if (((StringBuffer) Tour.scratch.fields[10]).toString().compareTo("null") != 0) {
					// The picture is loaded only when the view is entered, not on every frame.
					if (lastSubPage != subPage) {
						routeImage = com.siemens.mp.lcdui.Image.createImageFromFile(new StringBuffer().append("0:")
								.append(((StringBuffer) Tour.scratch.fields[10]).toString()).toString(), 125, 75);
					}
					backGraphics.setClip(4, 26, 126, 75);
					backGraphics.drawImage(routeImage, 4, 27, 20);
					backGraphics.setClip(0, 0, screenWidth, screenHeight);
				} else {
					subPage = 3;
				}
				audioStarted = false;
			}

			// Step audio.
			if (subPage == 3) {
				if (!mediaError && ((StringBuffer) Tour.scratch.fields[11]).toString().compareTo("null") != 0) {
					// Audio starts on the first frame of the view. Later frames show played and
					// total time, or the 00:00/00:00 placeholder while either time is unknown
					// (-1).
					if (!audioStarted) {
						mediaPlayer = Manager.createPlayer(new StringBuffer().append("file:///0:")
								.append(((StringBuffer) Tour.scratch.fields[11]).toString()).toString());
						mediaPlayer.realize();
						mediaPlayer.start();
						audioStarted = true;
					} else {
						backGraphics.setFont(boldFont);
						backGraphics.setColor(0);
						String progress = "00:00/00:00";
						if (mediaPlayer.getDuration() != -1L && mediaPlayer.getMediaTime() != -1L) {
							// Player times are in microseconds.
							progress = new StringBuffer()
									.append(formatDuration(mediaPlayer.getMediaTime() / 1000000L, false)).append("/")
									.append(formatDuration(mediaPlayer.getDuration() / 1000000L, false)).toString();
						}
						backGraphics.drawString(LocalizedStrings.getString(227), screenWidth / 2, 35, 17);
						backGraphics.drawString(progress, screenWidth / 2, 55, 17);
					}
				} else {
					subPage = 0;
				}
			}
			// lastSubPage lets the image view detect when it is entered; mediaError is cleared
			// after a frame without errors.
			lastSubPage = subPage;
			mediaError = false;
		} catch (Exception e) {
			e.printStackTrace();
			mediaError = true;
		}
	}

	/**
	 * Animates the surface strip sliding by one step at 100 ms per frame, then moves infoPage by
	 * one. Forward, the boundary runs from 10 down to 1 (10 frames) and the next surface grows
	 * from the right. Backward, it runs from 0 to 10 (11 frames) and the previous surface grows
	 * from the left. The board icon follows the boundary at x = 8 + position * 10.
	 */
	private void animateSlide(boolean forward) {
		backgroundLayer.paint(backGraphics);
		drawHeader();
		backGraphics.setColor(16777215);
		backGraphics.fillRoundRect(3, 25, 126, 78, 6, 6);
		int done = 0;
		int startX = 0;
		int endX = 0;
		int steps = 7;
		int offset = forward ? 100 : 0;
		int position = forward ? 10 : 0;
		surfaceLayer.fillCells(0, 0, 15, 1, 0);
		while (done == 0) {
			backGraphics.setClip(8, 122, 125, 25);
			backgroundLayer.paint(backGraphics);
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
			if (forward) {
				surfaceLayer.fillCells(0, 0, position, 1, stepFlags[infoPage] + 1);
			} else {
				surfaceLayer.fillCells(0, 0, position, 1, stepFlags[infoPage - 1] + 1);
			}
			if (forward) {
				surfaceLayer.fillCells(position, 0, 11 - position, 1, stepFlags[infoPage + 1] + 1);
			} else {
				surfaceLayer.fillCells(position, 0, 11 - position, 1, stepFlags[infoPage] + 1);
			}
			surfaceLayer.setPosition(12, 134);
			surfaceLayer.paint(backGraphics);
			backGraphics.setColor(249, 210, 57);
			backGraphics.drawImage(boardImage, 8 + position * 10, 136, 6);
			position = forward ? position - 1 : position + 1;
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			done = position != 0 && position != 11 ? 0 : 1;
			refreshDisplay(false);
		}
		infoPage = (byte) (forward ? infoPage + 1 : infoPage - 1);
	}

	/**
	 * Drops the tour from the cockpit and redraws the header without the tour icon. State 3 calls
	 * it after a new-day rollover.
	 */
	public void resetDevice() {
		tourName = "null";
		tourActive = false;
		tourIcon = null;
		drawHeader();
	}

	/**
	 * Advances infoPage through 0 to 4, wrapping from 4 to 0, and sets the label and unit shown
	 * with it, with units following settings field 6. It also restarts the 5-second timer for
	 * auto-rotation.
	 */
	private void nextInfoPage() {
		infoPage = (byte) (infoPage >= 4 ? 0 : infoPage + 1);
		switch (infoPage + 1) {
		case 1:
			infoLabel = LocalizedStrings.getString(105);
			infoUnit = " ";
			break;
		case 2:
			infoLabel = LocalizedStrings.getString(308);
			if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
				infoUnit = "km/h";
				break;
			}
			infoUnit = "mph";
			break;
		case 3:
			infoLabel = LocalizedStrings.getString(8);
			if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
				infoUnit = LocalizedStrings.getString(309);
				break;
			}
			infoUnit = LocalizedStrings.getString(310);
			break;
		case 4:
			infoLabel = LocalizedStrings.getString(307);
			if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
				infoUnit = "km/h";
				break;
			}
			infoUnit = "mph";
			break;
		case 5:
			infoLabel = LocalizedStrings.getString(100);
			infoUnit = "";
			break;
		default:
			break;
		}
		lastInfoTime = System.currentTimeMillis();
	}

	// Shows the distance totals and the riding time.
	private void drawSummaryPage() {
		try {
			StringBuffer buffer = new StringBuffer();
			int y = 7;
			int gap = 3;
			chartGraphics.setColor(16777215);
			chartGraphics.fillRect(0, 0, 130, 100);
			chartGraphics.setColor(255);
			chartGraphics.setFont(smallFont);
			// Labels come from settings fields 16 and 17, plus a total line. The values are
			// recorder totals 0 and 1 and their sum, right-aligned at x 115 (anchor 24 is
			// top-right).
			chartGraphics.drawString(new StringBuffer()
					.append(((StringBuffer) BikeOMeter.settings.fields[16]).toString()).append(": ").toString(), 7, y,
					20);
			chartGraphics.drawString(new StringBuffer()
					.append(((StringBuffer) BikeOMeter.settings.fields[17]).toString()).append(": ").toString(), 7,
					y + gap + smallFont.getHeight(), 20);
			chartGraphics.drawString(new StringBuffer().append(LocalizedStrings.getString(103)).append(": ").toString(),
					7, y + (gap + smallFont.getHeight()) * 2, 20);
			if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
				buffer.append(formatDecimal(BikeOMeter.recorder.totals[0], 1));
				buffer.append(LocalizedStrings.getString(309));
			} else {
				buffer.append(formatDecimal(BikeOMeter.recorder.totals[0] * 0.6213712F, 1));
				buffer.append(LocalizedStrings.getString(310));
			}
			chartGraphics.drawString(buffer.toString(), 115, y, 24);
			buffer.delete(0, buffer.length());
			if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
				buffer.append(formatDecimal(BikeOMeter.recorder.totals[1], 1));
				buffer.append(LocalizedStrings.getString(309));
			} else {
				buffer.append(formatDecimal(BikeOMeter.recorder.totals[1] * 0.6213712F, 1));
				buffer.append(LocalizedStrings.getString(310));
			}
			chartGraphics.drawString(buffer.toString(), 115, y + gap + smallFont.getHeight(), 24);
			buffer.delete(0, buffer.length());
			if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
				buffer.append(formatDecimal(BikeOMeter.recorder.totals[0] + BikeOMeter.recorder.totals[1], 1));
				buffer.append(LocalizedStrings.getString(309));
			} else {
				buffer.append(formatDecimal((BikeOMeter.recorder.totals[0] + BikeOMeter.recorder.totals[1])
						* 0.6213712F, 1));
				buffer.append(LocalizedStrings.getString(310));
			}
			chartGraphics.drawString(buffer.toString(), 115, y + (gap + smallFont.getHeight()) * 2, 24);
			// Riding time adds two hour and minute pairs, from trip totals field 2 (hours) and
			// field 3 (minutes). Example: 1 h 30 min and 0 h 45 min give 8100 seconds, shown as
			// 02:15.
			long tourSeconds = (long) (((byte[]) TripRecorder.tripTotals.fields[3])[0] * 60
					+ ((short[]) TripRecorder.tripTotals.fields[2])[0] * 3600)
					+ (((byte[]) TripRecorder.tripTotals.fields[3])[1] * 60
							+ ((short[]) TripRecorder.tripTotals.fields[2])[1] * 3600);
			chartGraphics.drawString(formatDuration(tourSeconds, false), 115, y + (gap + smallFont.getHeight()) * 3,
					24);
			// The chart image is clipped to the 124x74 panel under the gauge.
			backGraphics.setClip(4, 81, 124, 74);
			backGraphics.drawImage(chartImage, 4, 81, 20);
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the recent segments as bars with a line, then the current speed as a final bar with
	 * the average as its line, and copies the result below the gauge, or over the full area when
	 * zoomed. It uses chartScale from the previous frame, then recomputes it from the largest
	 * plotted speed, so the scale catches up one frame after a change.
	 */
	private void drawSpeedChart() {
		try {
			int x = 0;
			int prevHeight = 0;
			int lineHeight = 0;
			// Reading starts 19 segments before the end so the newest segments fill the chart;
			// with 30 segments it reads from index 11.
			int start = BikeOMeter.recorder.segmentCount() > 19 ? BikeOMeter.recorder.segmentCount() - 19 : 0;
			int count = BikeOMeter.recorder.readSegments(chartData, start, 21);
			debugStep = 22001;
			byte color = 0;
			int barWidth = 6;
			chartGraphics.setColor(16777215);
			chartGraphics.fillRect(0, 0, 130, 140);
			debugStep = 22002;
			float maxSpeed = 0.0F;
			int i = 0;
			while (i / 3 < count) {
				// A 999 second value skips the segment, though x still advances. A 999 first value
				// draws the second value as the bar in the line color and keeps the line at its
				// previous height.
				if (chartData[i + 1] != 999.0F) {
					int height;
					if (chartData[i] == 999.0F) {
						chartGraphics.setColor(255);
						int bar = (int) (chartData[i + 1] * chartScale);
						chartGraphics.fillRect(x, 140 - bar, barWidth, bar);
						height = lineHeight;
					} else {
						chartGraphics.setColor(barColors[color]);
						color ^= 1;
						if (chartData[i] > maxSpeed) {
							maxSpeed = chartData[i];
						}
						int bar = (int) (chartData[i] * chartScale);
						chartGraphics.fillRect(x, 140 - bar, barWidth, bar);
						lineHeight = height = (int) (chartData[i + 1] * chartScale);
					}
					chartGraphics.setColor(255);
					chartGraphics.drawLine(x, 140 - prevHeight, x, 140 - height);
					chartGraphics.drawLine(x, 140 - height, x + barWidth, 140 - height);
					prevHeight = height;
				}
				i += 3;
				x += barWidth;
			}
			debugStep = 22004;
			// Zoom doubles the scale for the taller clip area.
			int factor = 1;
			if (zoomed) {
				factor = 2;
			}
			// With no recorded segments, the scale follows the current speed instead.
			if (count == 0) {
				if (BikeOMeter.tracker.values[0] > 80.0F) {
					chartScale = 0.5F * factor;
				} else if (BikeOMeter.tracker.values[0] > 60.0F) {
					chartScale = 0.75F * factor;
				} else if (BikeOMeter.tracker.values[0] > 50.0F) {
					chartScale = 1 * factor;
				} else if (BikeOMeter.tracker.values[0] > 40.0F) {
					chartScale = 1.2F * factor;
				} else if (BikeOMeter.tracker.values[0] > 30.0F) {
					chartScale = 1.5F * factor;
				} else {
					chartScale = 2 * factor;
				}
			}
			chartGraphics.setColor(15809549);
			int currentBar = (int) (BikeOMeter.tracker.values[0] * chartScale);
			chartGraphics.fillRect(x, 140 - currentBar, barWidth, currentBar);
			int averageLine = (int) (BikeOMeter.tracker.values[4] * chartScale);
			chartGraphics.setColor(255);
			chartGraphics.drawLine(x, 140 - prevHeight, x, 140 - averageLine);
			chartGraphics.drawLine(x, 140 - averageLine, x + barWidth, 140 - averageLine);
			// A dotted reference line at a fixed height is labelled with the speed it stands for:
			// 60 / chartScale normally, 120 / chartScale when zoomed. A scale of 1.5 labels it 40
			// km/h.
			chartGraphics.setStrokeStyle(1);
			if (zoomed) {
				chartGraphics.drawLine(0, 20, 132, 20);
			} else {
				chartGraphics.drawLine(0, 80, 132, 80);
			}
			chartGraphics.setStrokeStyle(0);
			chartGraphics.setFont(smallFont);
			debugStep = 22005;
			if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
				if (zoomed) {
					chartGraphics.drawString(new StringBuffer().append(BikeOMeter.roundToInt(120.0F / chartScale))
							.append("km/h").toString(), 120, 17, 72);
				} else {
					chartGraphics.drawString(new StringBuffer().append(BikeOMeter.roundToInt(60.0F / chartScale))
							.append("km/h").toString(), 120, 77, 72);
				}
			} else if (zoomed) {
				chartGraphics.drawString(new StringBuffer()
						.append(BikeOMeter.roundToInt(120.0F / chartScale * 0.6213712F)).append("mph").toString(), 120,
						17, 72);
			} else {
				chartGraphics.drawString(new StringBuffer()
						.append(BikeOMeter.roundToInt(60.0F / chartScale * 0.6213712F)).append("mph").toString(), 120,
						77, 72);
			}
			if (maxSpeed > 80.0F) {
				chartScale = 0.5F * factor;
			} else if (maxSpeed > 60.0F) {
				chartScale = 0.75F * factor;
			} else if (maxSpeed > 50.0F) {
				chartScale = 1 * factor;
			} else if (maxSpeed > 40.0F) {
				chartScale = 1.2F * factor;
			} else if (maxSpeed > 30.0F) {
				chartScale = 1.5F * factor;
			} else {
				chartScale = 2 * factor;
			}
			if (zoomed) {
				backGraphics.setClip(4, 21, 125, 136);
			} else {
				backGraphics.setClip(4, 81, 125, 76);
			}
			// Anchor 36 is bottom-left, so the bottom of the 140-pixel chart sits at y 155 and its
			// top rows are clipped away unless zoomed. scrollY shifts it.
			backGraphics.drawImage(chartImage, 4, 155 + scrollY, 36);
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
			debugStep = 22006;
			debugStep = 22007;
		} catch (Exception e) {
		}
	}

	// Draws the elevation profile of the tour.
	private void drawProfileChart() {
		float[] points = new float[10];
		float bottom = 140.0F;
		try {
			profileLength = 0.0F;
			// xScale divides values from the distances array into pixels, so 4000 becomes 100
			// pixels. The elevation range is stretched over 50 pixels, or 100 when zoomed, so a
			// 300 range gives a yScale of 6 per pixel.
			float xScale = 40.0F;
			float maxElevation = 0.0F;
			float minElevation = elevations[0];
			for (int i = 0; i < lapTotal; i++) {
				if (maxElevation < elevations[i]) {
					maxElevation = elevations[i];
				}
				if (minElevation > elevations[i]) {
					minElevation = elevations[i];
				}
			}
			float chartHeight = 50.0F;
			if (zoomed) {
				chartHeight = 100.0F;
			}
			float yScale = (maxElevation - minElevation) / chartHeight;
			profileLength = 0.0F;
			float scrollX = 0.0F;
			float marker = 0.0F;
			// In the cockpit, the view pages in 100-pixel blocks along the ridden tour distance,
			// and marker is the rider's x within the block. 5.0 ridden gives 125 pixels, a scrollX
			// of 100 and a marker at 25. In the viewer, the selected step is kept within 120
			// pixels of the left edge.
			if (screenState == 4) {
				float position = (BikeOMeter.tracker.values[3] - tourOffset) * 1000.0F / xScale;
				if (position >= 100.0F) {
					scrollX = position - position % 100.0F;
				}
				marker = position % 100.0F;
			} else if (distances[selectedStep] / xScale > 120.0F) {
				scrollX = distances[selectedStep] / xScale - 120.0F;
			} else {
				scrollX = 0.0F;
			}
			chartGraphics.setColor(16777215);
			chartGraphics.fillRect(0, 0, 140, 140);
			int i = 0;
			visibleSteps = stepTotal;
			for (; i < stepTotal; i++) {
				points[0] = profileLength;
				// Each step draws a slope line to the next point, a drop line to the bottom and a
				// dot. Points at or below the surface strip, above the top, or on a flat range are
				// pinned 13 pixels above the bottom. A segment with both ends pinned draws no
				// slope line.
				points[1] = bottom - (elevations[i] - minElevation) / yScale - 10.0F;
				profileLength += (distances[i + 1] - distances[i]) / xScale;
				points[2] = profileLength;
				points[3] = bottom - (elevations[i + 1] - minElevation) / yScale - 10.0F;
				if (points[1] >= bottom - 10.0F || points[1] <= 0.0F || yScale == 0.0F) {
					points[1] = bottom - 13.0F;
				}
				if (points[3] >= bottom - 10.0F || points[3] <= 0.0F || yScale == 0.0F) {
					points[3] = bottom - 13.0F;
				}
				points[4] = points[2];
				points[5] = bottom;
				// The end point of the last segment gets its own dot, drawn red when it is
				// selected or when the cockpit has passed the last step.
				if (i == stepTotal - 1) {
					if (screenState != 4 && selectedStep == stepTotal
							|| screenState == 4 && stepTotal == lapNumber - 1) {
						chartGraphics.setColor(16711680);
					} else {
						chartGraphics.setColor(255);
					}
					chartGraphics.fillRect((int) (points[2] - 3.0F - scrollX), (int) (points[3] - 3.0F), 6, 6);
				}
				chartGraphics.setColor(0);
				if (points[1] != bottom - 13.0F || points[3] != bottom - 13.0F) {
					chartGraphics.drawLine((int) (points[0] - scrollX), (int) points[1], (int) (points[2] - scrollX),
							(int) points[3]);
				}
				chartGraphics.drawLine((int) (points[2] - scrollX), (int) points[3], (int) (points[4] - scrollX),
						(int) points[5]);
				// The dot of the selected step is red. In the cockpit the current step's dot is
				// red, or the previous step's while an alert is transitioning.
				if (screenState != 4 && i == selectedStep
						|| screenState == 4 && !transitioning && i == lapNumber - 1
						|| screenState == 4 && transitioning && i == lapNumber - 2) {
					chartGraphics.setColor(16711680);
				} else {
					chartGraphics.setColor(255);
				}
				chartGraphics.fillRect((int) (points[0] - 3.0F - scrollX), (int) points[1] - 3, 6, 6);
				surfaceLayer.fillCells(0, 0, 15, 1, 0);
				// The surface strip under a segment is drawn in blocks of 14 cells, 140 pixels
				// each, followed by the remainder. A 300-pixel segment uses 31 cells: two full
				// blocks, then 3 cells.
				int cells = (int) ((points[2] - points[0]) / 10.0F + 1.0F);
				int offset = 0;
				while (cells > 14) {
					surfaceLayer.setPosition((int) (points[0] - scrollX + offset), (int) bottom - 10);
					try {
						surfaceLayer.fillCells(0, 0, 15, 1, stepFlags[i] + 1);
					} catch (Exception e) {
					}
					surfaceLayer.paint(chartGraphics);
					cells -= 14;
					offset += 140;
				}
				surfaceLayer.setPosition((int) (points[0] - scrollX + offset), (int) bottom - 10);
				try {
					surfaceLayer.fillCells(0, 0, cells, 1, stepFlags[i] + 1);
				} catch (Exception e) {
				}
				surfaceLayer.paint(chartGraphics);
			}
			// Blanks the strip to the right of the last point.
			chartGraphics.setColor(16777215);
			chartGraphics.fillRect((int) (points[2] - scrollX), (int) bottom - 10, 130, 10);
			chartGraphics.setColor(16711680);
			chartGraphics.setStrokeStyle(1);
			if (zoomed) {
				chartGraphics.drawLine(0, 20, 132, 20);
			} else {
				chartGraphics.drawLine(0, 80, 132, 80);
			}
			chartGraphics.setFont(smallFont);
			chartGraphics.setColor(16711680);
			StringBuffer buffer = new StringBuffer();
			if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
				buffer.append(formatDecimal(maxElevation, 0));
				buffer.append(LocalizedStrings.getString(313));
			} else {
				buffer.append(formatDecimal(maxElevation * 3.28084F, 0));
				buffer.append(LocalizedStrings.getString(312));
			}
			if (zoomed) {
				chartGraphics.drawString(buffer.toString(), 127, 17, 72);
			} else {
				chartGraphics.drawString(buffer.toString(), 127, 77, 72);
			}
			chartGraphics.setColor(255);
			// In the cockpit, the current step's name and counter are drawn, plus a red line at
			// the rider's position marker.
			if (screenState == 4) {
				String[] lines = new String[15];
				buffer.delete(0, buffer.length());
				if (transitioning) {
					buffer.append(currentText);
				} else {
					buffer.append((Object) (StringBuffer) Tour.scratch.fields[0]);
				}
				wrapByWords(buffer.toString(), lines, smallFont, 40);
				buffer.delete(0, buffer.length());
				buffer.append(lines[0]);
				if (((short[]) Tour.scratch.fields[4])[0] != -1) {
					buffer.append("(");
					if (transitioning) {
						buffer.append(lapNumber - 1);
					} else {
						buffer.append(lapNumber);
					}
					buffer.append("/");
					buffer.append(lapTotal);
					buffer.append(")");
				}
				if (zoomed) {
					chartGraphics.drawString(buffer.toString(), 2, 17, 68);
				} else {
					chartGraphics.drawString(buffer.toString(), 2, 77, 68);
				}
				// Current position marker.
				chartGraphics.setColor(16711680);
				chartGraphics.drawLine((int) marker, 0, (int) marker, (int) bottom);
			}
			chartGraphics.setStrokeStyle(0);
			if (zoomed) {
				backGraphics.setClip(4, 21, 125, 136);
			} else {
				backGraphics.setClip(4, 81, 125, 76);
			}
			backGraphics.drawImage(chartImage, 4, 155, 36);
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Draws the speed bars of the recorded segments.
	private void drawTourList() {
		try {
			int x = 6;
			int prevHeight = 0;
			int spareHeight = 0;
			int lineHeight = 0;
			// At most 12 bars are shown, ending at the selection. From listIndex 12 on, reading
			// starts at listIndex - 11 and the selection stays in slot 11.
			int start = listIndex > 11 ? listIndex - 11 : 0;
			visibleBars = BikeOMeter.recorder.readSegments(chartData, start, 23);
			byte color = 0;
			int barWidth = 6;
			backgroundLayer.paint(backGraphics);
			drawHeader();
			int selected = listIndex > 11 ? 11 : listIndex;
			float maxSpeed = 0.0F;
			int i = 0;
			int unusedHeight = spareHeight;
			while (i / 3 < visibleBars) {
				// A skipped segment moves x back, so the next bar takes its place.
				if (chartData[i + 1] == 999.0F) {
					x -= barWidth;
				} else {
					if (selected == i / 3) {
						backGraphics.setColor(16747008);
					} else {
						backGraphics.setColor(barColors[color]);
					}
					int height;
					if (chartData[i] == 999.0F) {
						if (selected != i / 3) {
							backGraphics.setColor(255);
						}
						int bar = (int) (chartData[i + 1] * chartScale);
						backGraphics.fillRect(x, 155 - bar, barWidth, bar);
						height = lineHeight;
					} else {
						if (maxSpeed < chartData[i]) {
							maxSpeed = chartData[i];
						}
						color ^= 1;
						int bar = (int) (chartData[i] * chartScale);
						backGraphics.fillRect(x, 155 - bar, barWidth, bar);
						lineHeight = height = (int) (chartData[i + 1] * chartScale);
					}
					backGraphics.setColor(255);
					backGraphics.drawLine(x, 155 - prevHeight, x, 155 - height);
					backGraphics.drawLine(x, 155 - height, x + barWidth, 155 - height);
					prevHeight = height;
				}
				i += 3;
				x += barWidth;
			}
			backGraphics.setColor(15809549);
			// The extra last bar is the ride's average speed, capped at 60 pixels.
			int averageBar = (int) (BikeOMeter.tracker.totalDistance
					/ (BikeOMeter.tracker.elapsedMillis / 1000L / 3600.0F) * chartScale);
			if (maxSpeed < BikeOMeter.tracker.values[4]) {
				maxSpeed = BikeOMeter.tracker.values[4];
			}
			if (averageBar > 60) {
				averageBar = 60;
			}
			backGraphics.fillRect(x, 155 - averageBar, barWidth, averageBar);
			backGraphics.setColor(16777215);
			backGraphics.setStrokeStyle(1);
			backGraphics.drawLine(0, 95, 132, 95);
			backGraphics.setStrokeStyle(0);
			backGraphics.setFont(smallFont);
			// Sets the scale for the next draw from the largest segment speed or values[4].
			if (maxSpeed > 80.0F) {
				chartScale = 0.5F;
			} else if (maxSpeed > 60.0F) {
				chartScale = 0.75F;
			} else if (maxSpeed > 50.0F) {
				chartScale = 1.0F;
			} else if (maxSpeed > 40.0F) {
				chartScale = 1.2F;
			} else if (maxSpeed > 30.0F) {
				chartScale = 1.5F;
			} else {
				chartScale = 2.0F;
			}
			if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
				backGraphics.drawString(new StringBuffer().append(BikeOMeter.roundToInt(60.0F / chartScale))
						.append("km/h").toString(), 130, 95, 72);
			} else {
				backGraphics.drawString(new StringBuffer()
						.append(BikeOMeter.roundToInt(60.0F / chartScale * 0.6213712F)).append("mph").toString(), 130,
						95, 72);
			}
		} catch (Exception e) {
		}
	}

	// Shows the distance to the next step and its turn.
	private void drawTourProgress() {
		try {
			chartGraphics.setColor(16777215);
			chartGraphics.fillRect(0, 0, 130, 100);
			chartGraphics.setColor(0);
			chartGraphics.drawRect(24, 19, 68, 10);
			currentDistance = BikeOMeter.readDistance(((short[]) Tour.scratch.fields[1])[0],
					((byte[]) Tour.scratch.fields[2])[0]) + tourOffset;
			int unusedCount = 0;
			float unusedDistance = 0.0F;
			byte roadType = ((byte[]) Tour.scratch.fields[12])[0];
			byte surface = ((byte[]) Tour.scratch.fields[8])[0];
			byte slope = ((byte[]) Tour.scratch.fields[13])[0];
			StringBuffer buffer = new StringBuffer();
			buffer.delete(0, buffer.length());
			buffer.append((Object) (StringBuffer) Tour.scratch.fields[0]);
			float remaining;
			int percent;
			// While an alert is transitioning, the remaining distance and percentage refer to the
			// step being passed (prevDistance over stepDistance) and to the copied icon fields.
			// Otherwise they refer to the next step, over the span since the last one. Past the
			// point, remaining is held at 0 and the bar is full.
			if (transitioning) {
				remaining = prevDistance - BikeOMeter.tracker.values[3];
				percent = (int) ((1.0 - remaining / stepDistance) * 100.0);
				if (remaining < 0.0F) {
					remaining = 0.0F;
					percent = 100;
				}
				roadType = nextIcon;
				surface = nextTurn;
				slope = nextSign;
				buffer.delete(0, buffer.length());
				buffer.append(currentText);
			} else {
				remaining = currentDistance - BikeOMeter.tracker.values[3];
				percent = (int) ((1.0 - remaining / (currentDistance - prevDistance)) * 100.0);
				if (remaining < 0.0F) {
					remaining = 0.0F;
					percent = 100;
				}
			}
			// The bar width is percent / 1.54, so 100 percent fills 64 pixels of the 68-pixel
			// frame.
			chartGraphics.fillRect(26, 21, (int) BikeOMeter.roundToDecimals((float) (percent / 1.54), 2), 7);
			chartGraphics.setFont(boldFont);
			if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
				// The remaining distance is shown times 1000 with no decimals; for imperial units
				// it is also multiplied by the feet-per-metre factor.
				chartGraphics.drawString(new StringBuffer().append(formatDecimal(remaining * 1000.0F, 0))
						.append(LocalizedStrings.getString(313)).toString(), screenWidth / 2, 4, 17);
			} else {
				chartGraphics.drawString(new StringBuffer().append(formatDecimal(remaining * 1000.0F * 3.28084F, 0))
						.append(LocalizedStrings.getString(312)).toString(), screenWidth / 2, 4, 17);
			}
			int roadIndex = roadType * 2;
			if (surface != 0 && surface != 2 && surface != 5) {
				roadIndex++;
			}
			chartGraphics.drawRegion(roadImages[roadIndex], 0, 0, 33, 33, iconOffsets[surface], 5, 36, 20);
			String[] lines = new String[5];
			int count = wrapByChars(buffer.toString(), lines, boldFont, 65);
			chartGraphics.drawString(lines[0], 45, 38, 20);
			if (count > 1) {
				chartGraphics.drawString(lines[1], 45, 54, 20);
			}
			int x = 4;
			int y = 16;
			// When an image icon is also shown, the audio icon moves to the top slot.
			if (imageIcon != null) {
				chartGraphics.drawImage(imageIcon, x, y, 20);
				y = 1;
			}
			if (audioIcon != null) {
				chartGraphics.drawImage(audioIcon, x, y, 20);
			}
			if (slope != 1) {
				chartGraphics.drawImage(slopeImages[slope], 97, 19, 20);
			}
			if (textIcon != null) {
				chartGraphics.drawImage(textIcon, 99, 2, 20);
			}
			chartGraphics.setColor(16711680);
			chartGraphics.drawLine(0, 33, 125, 33);
			backGraphics.setClip(4, 81, 124, 74);
			backGraphics.drawImage(chartImage, 4, 81, 20);
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the current step picture into the page panel. dispatchState calls it only when
	 * routeImage is not null.
	 */
	private void drawRouteImage() {
		try {
			chartGraphics.setColor(16777215);
			chartGraphics.fillRect(0, 0, 130, 100);
			chartGraphics.drawImage(routeImage, 0, 0, 20);
			backGraphics.setClip(4, 81, 124, 74);
			backGraphics.drawImage(chartImage, 4, 81, 20);
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Scrolls the text of the current step.
	private void drawScrollText() {
		String[] lines = new String[20];
		String text;
		String title;
		short elevation;
		float distance;
		// During an alert, the copied text of the step being passed is shown; otherwise the
		// current step's text.
		if (transitioning) {
			text = this.nextText;
			title = this.currentText;
			elevation = this.nextLimit;
			distance = this.prevDistance;
		} else {
			text = ((StringBuffer) Tour.scratch.fields[9]).toString();
			title = ((StringBuffer) Tour.scratch.fields[0]).toString();
			elevation = ((short[]) Tour.scratch.fields[7])[0];
			distance = currentDistance;
		}
		// When zoomed, a header with title, (n/total), distance and elevation fills the top, and
		// the text panel below it is framed.
		if (zoomed) {
			backGraphics.setColor(16777215);
			backGraphics.fillRect(0, 21, 132, 136);
			int x = 15;
			int top = 16;
			StringBuffer buffer = new StringBuffer();
			backGraphics.setColor(0);
			backGraphics.setFont(boldFont);
			int y = top + 15 - boldFont.getHeight() / 2;
			buffer.delete(0, buffer.length());
			buffer.append(title);
			wrapByChars(buffer.toString(), lines, boldFont, 70);
			buffer.delete(0, buffer.length());
			buffer.append(lines[0]);
			if (lapNumber <= lapTotal) {
				buffer.append(" (");
				buffer.append(lapNumber);
				buffer.append("/");
				buffer.append(lapTotal);
				buffer.append(")");
			}
			backGraphics.drawString(buffer.toString(), x, y, 20);
			buffer.setLength(0);
			buffer.append(LocalizedStrings.getString(127));
			buffer.append(" ");
			if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
				buffer.append(formatDecimal(distance, 1));
				buffer.append(LocalizedStrings.getString(309));
			} else {
				buffer.append(formatDecimal(distance * 0.6213712F, 1));
				buffer.append(LocalizedStrings.getString(310));
			}
			backGraphics.drawString(buffer.toString(), 15, 40, 20);
			buffer.setLength(0);
			buffer.append(LocalizedStrings.getString(234));
			buffer.append(" ");
			if (((byte[]) BikeOMeter.settings.fields[6])[0] == 0) {
				buffer.append(formatDecimal(elevation, 1));
				buffer.append(LocalizedStrings.getString(313));
			} else {
				buffer.append(formatDecimal(elevation * 3.28084F, 1));
				buffer.append(LocalizedStrings.getString(312));
			}
			backGraphics.drawString(buffer.toString(), 15, 58, 20);
			backGraphics.drawRect(3, 77, 125, 77);
		}
		chartGraphics.setColor(16777215);
		chartGraphics.fillRect(0, 0, 130, 100);
		chartGraphics.setColor(0);
		chartGraphics.setFont(smallFont);
		int count = wrapByWords(text, lines, smallFont, 120);
		int i = 0;
		int y = scrollY + 1;
		while (i < count) {
			chartGraphics.drawString(lines[i], 5, y, 20);
			i++;
			y += smallFont.getHeight();
		}
		// Text longer than six lines scrolls up one pixel per frame. Once every line has moved
		// above the top, scrollY jumps to six line heights down, so the text re-enters from below.
		if (count > 6) {
			if (-scrollY >= count * smallFont.getHeight()) {
				scrollY = 6 * smallFont.getHeight();
			} else {
				scrollY--;
			}
		}
		backGraphics.setClip(4, 81, 124, 72);
		backGraphics.drawImage(chartImage, 4, 81, 20);
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Splits a string into lines of at most the given width, breaking at any
	 * character.
	 *
	 * @return the number of lines
	 */
	private int wrapByChars(String text, String[] lines, Font font, int maxWidth) {
		int length = 0;
		int lineIndex = 0;
		int unused = 0;
		// Each line grows one character at a time while its measured width is at most maxWidth and
		// text remains. The caller's array must have room for every line, and empty text yields 0
		// lines.
		for (int start = 0; start + length < text.length(); start += length, length = 1) {
			for (; font.substringWidth(text, start, length) <= maxWidth && length + start < text.length(); length++) {
			}
			lines[lineIndex++] = new String(text.substring(start, start + length));
		}
		return lineIndex;
	}

	/**
	 * Splits a string into lines of less than the given width, breaking after
	 * spaces where possible.
	 *
	 * @return the number of lines
	 */
	private int wrapByWords(String str, String[] lines, Font font, int maxWidth) {
		int spaceIndex = 0;
		int lineStart = 0;
		int lineIndex = 0;
		int lastSpace = 0;
		// Walks from space to space, keeping each space on the line it ends. When the text up to
		// the next space reaches maxWidth, the line ends at the last space, or, if no space fits,
		// the word itself is cut. The remainder always becomes a final line, so empty text gives
		// one empty line.
		while (spaceIndex < str.length()) {
			spaceIndex = str.indexOf(' ', lastSpace + 1);
			if (spaceIndex == -1) {
				spaceIndex = str.length();
			} else {
				spaceIndex++;
			}
			if (font.substringWidth(str, lineStart, spaceIndex - lineStart) >= maxWidth) {
				if (lineStart == lastSpace) {
					// A single word is too wide: cut it.
					for (; font.substringWidth(str, lineStart, spaceIndex - lineStart) >= maxWidth; spaceIndex--) {
					}
				} else {
					spaceIndex = lastSpace;
				}
				lines[lineIndex++] = new String(str.substring(lineStart, spaceIndex));
				lineStart = spaceIndex;
				lastSpace = spaceIndex;
				continue;
			}
			lastSpace = spaceIndex;
		}
		lines[lineIndex++] = new String(str.substring(lineStart, spaceIndex));
		return lineIndex;
	}

	/**
	 * Draws a busy screen into backBuffer: up to three wrapped lines of text, a framed bar of six
	 * shaded cells, and optionally the soft key label. It sets transitioning, which drawHeader
	 * reads as a busy message, and sleeps 50 ms, so repeated calls animate the bar. Null text
	 * draws nothing.
	 */
	void showMessage(String text, boolean withSoftKey) {
		try {
			if (text == null) {
				return;
			}
			transitioning = true;
			backGraphics.setColor(16777215);
			backGraphics.fillRect(0, 0, screenWidth, screenHeight);
			backGraphics.setColor(0);
			backGraphics.setFont(boldFont);
			if (withSoftKey) {
				backGraphics.drawString(LocalizedStrings.getString(128), 101, screenHeight, 33);
			}
			String[] lines = new String[20];
			int count = wrapByWords(text, lines, boldFont, 130);
			int i = 0;
			// Lines are stacked upward so the last one sits at y 53; with two lines, the first
			// starts one line height higher.
			int y = 53 - (count - 1) * boldFont.getHeight();
			while (i < count && i < 3) {
				backGraphics.drawString(lines[i], screenWidth / 2, y, 17);
				i++;
				y += boldFont.getHeight();
			}
			backGraphics.drawRect(19, 67, 99, 16);
			// Animated busy bar.
			barPhase = animationPhase;
			for (int k = 0; k < 6; k++) {
				backGraphics.setColor(transitionColors[barPhase]);
				backGraphics.fillRect(21 + k * 16, 69, 16, 13);
				if (barPhase == 5) {
					barPhase = 0;
				} else {
					barPhase++;
				}
			}
			if (animationPhase == 0) {
				animationPhase = 5;
			} else {
				animationPhase--;
			}
			Thread.sleep(50L);
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns a held key into a single long press. The first repeat stamps the time, and the first
	 * repeat at least repeatDelay ms later posts the key with keyHeld set and marks it consumed.
	 */
	protected void keyRepeated(int keyCode) {
		if (keyPressTime == 0L) {
			keyPressTime = System.currentTimeMillis();
		}
		if (keyPressTime != 0L && System.currentTimeMillis() - keyPressTime >= repeatDelay) {
			keyHeld = true;
			pendingKey = keyCode;
			keyPressTime = 0L;
			keyConsumed = true;
		}
	}

	/**
	 * Posts the key for the run loop unless a long press already did. Up and down (game actions 1
	 * and 6) also nudge scrollY, and down decrements only when scrollY is not 0.
	 */
	protected void keyReleased(int keyCode) {
		keyPressTime = 0L;
		if (keyConsumed) {
			keyConsumed = false;
			return;
		}
		pendingKey = keyCode;
		int gameAction = getGameAction(keyCode);
		if (gameAction == 1) {
			scrollY++;
		} else if (gameAction == 6 && scrollY != 0) {
			scrollY--;
		}
	}

	/**
	 * Takes one snapshot of the ridden distance per hotkey press, so all comparisons in that
	 * handler use the same value.
	 */
	public void captureDistance() {
		distanceNow = BikeOMeter.tracker.values[3];
	}

	/**
	 * Starts a fresh waypoint list for a new ride, with the first waypoint at 0 using the first
	 * surface, base direction and first slope. The stored last-waypoint distance in settings
	 * fields 21 and 22 is zeroed. modeChanged and hotkeyPending let the first keys edit that
	 * waypoint instead of adding one.
	 */
	public void resetTrip() {
		BikeOMeter.ui.saveState();
		WaypointStore.open();
		tourResult = WaypointStore.addWaypoint(0, 0.0F, modeFirst, baseIndex, firstIndex, "null", "null");
		((short[]) BikeOMeter.settings.fields[21])[0] = 0;
		((byte[]) BikeOMeter.settings.fields[22])[0] = 0;
		lastDistance = 0.0F;
		currentMode = modeFirst;
		modeChanged = true;
		tripReset = true;
		hotkeyPending = true;
	}

	/**
	 * Soft command handler. States 199 to 299 go to the tour screen. In the cockpit, ok or back
	 * just reshows the canvas. Prompt 74 maps yes to state 64, and no or cancel back to 4. Prompt
	 * 75 maps yes to 14, no to a plain ride through state 3, and cancel back to the browser.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (screenState > 198 && screenState < 300) {
			getTourScreen().handleCommand(command, displayable);
		} else {
			switch (screenState) {
			case 3:
			case 4:
				if (command != BikeOMeter.ui.okCommand && command != BikeOMeter.ui.backCommand) {
					break;
				}
				BikeOMeter.current = this;
				BikeOMeter.ui.display.setCurrent(this);
				break;
			case 74:
				if (command == BikeOMeter.ui.yesCommand) {
					changeState((short) 74, (short) 64);
				} else if (command == BikeOMeter.ui.noCommand || command == BikeOMeter.ui.cancelCommand) {
					changeState((short) 74, (short) 4);
				}
				BikeOMeter.current = this;
				BikeOMeter.ui.display.setCurrent(this);
				break;
			case 75:
				if (command == BikeOMeter.ui.yesCommand) {
					changeState((short) 75, (short) 14);
				} else if (command == BikeOMeter.ui.noCommand) {
					tourName = "null";
					restartTour = false;
					pendingKey = 999;
					changeState((short) 75, (short) 3);
				} else if (command == BikeOMeter.ui.cancelCommand) {
					pendingKey = 999;
					changeState((short) 75, (short) 7);
				}
				BikeOMeter.current = this;
				BikeOMeter.ui.display.setCurrent(this);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Media events. When a beep starts while beepPending is set, the matching right or left
	 * high-frequency player is created, realized with 1000 loops, and marked with highPlaying. End
	 * of media or a stop clears highPlaying.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		try {
			if (event == "started") {
				if (beepPending && !highPlaying) {
					if (nextTurn <= 3) {
						highPlayer = Manager.createPlayer("file:///0:/Bike-o-Meter/appData/highfreq_right.mid");
					} else {
						highPlayer = Manager.createPlayer("file:///0:/Bike-o-Meter/appData/highfreq_left.mid");
					}
					highPlayer.realize();
					highPlayer.setLoopCount(1000);
					beepPending = false;
					highPlaying = true;
				}
			} else if ((event == "endOfMedia" || event == "stoppedAtTime") && highPlaying) {
				highPlaying = false;
			}
		} catch (Exception e) {
		}
	}
}
