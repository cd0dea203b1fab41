package com.velrerix.bikeometer;
import java.util.Calendar;

import com.velrerix.dbms.Database;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Worker thread and canvas for the cockpit. run() polls the shared commandId every 80 ms and
 * executes one step of the state it names. Many states move on through setCommandIf, so one pass
 * of the loop handles at most one state.
 */
public class CockpitCanvas extends Canvas implements Runnable, CommandListener 
{
	private static final int[] THEME_COLORS = {2171259, 11916833, 8092548, 8092548, 8092548};
	public static Displayable currentDisplayable;
	private long lastUpdateTime;		//Time the last marker message was shown
	private long remainingDelay;		//Rest of the marker message display time
	public static float smoothingFactor = 0.05F;
	public static boolean active;
	public static byte lastMode;
	public static byte displayMode;
	public static byte animPhase;
	public static int frameCounter;
	public static byte MODE_SPEED = 0;
	public static byte MODE_DISTANCE = 1;
	public static byte MODE_TIME = 2;
	public static byte MODE_CADENCE = 0;
	public static byte MODE_AVG_SPEED = 2;
	public static byte MODE_MAX_SPEED = 5;
	public static byte MODE_LAP = 0;
	public static byte MODE_SPLIT = 1;
	public static byte MODE_ELEVATION = 2;
	public static byte NO_MODE = -1;
	public static String lastMessage = new String();
	public String messageText = new String();

	//Images used by the cockpit
	private Image mainBackground;
	private Image altBackground;
	private Image[] modeIcons = new Image[3];
	private Image[] arrowIcons = new Image[3];
	private Image splashImage;
	private Image backgroundImage;
	private Image overlayImage;
	private Image shadowImage;
	private Image tourImage;

	//Application fonts used for canvas drawing
	private Font bigFont;
	private Font boldFont;
	private Font smallFont;

	//Player for MIDI audio beep
	private Player audioPlayer;
	private VolumeControl volumeControl;

	//Tiled layers used for the background and the cells
	private TiledLayer backgroundLayer;
	private TiledLayer cellLayer;

	//Graphics for canvas drawing
	private Graphics screenGraphics;
	private Graphics bufferGraphics;
	private Graphics cacheGraphics;
	private int bottomY;
	private int width;
	private Image[] cellIcons = new Image[9];
	private Image audioIcon;
	private Image dialImage;
	private Image bannerImage;
	private Image altInfoImage;
	private Image altBannerImage;
	private Image stopImage;
	private float currentDistance;
	private float distance = 0.0F;
	private float baseDistance;
	private float distanceOffset = 0.0F;
	private float maxStep = 0.0F;
	private int frameCounter2 = 0;
	private int selectedIndex = 0;
	private int currentIndex = 0;
	private int elapsedSeconds = 0;
	private int segmentCount = 0;
	private long lastActivityTime = 0L;
	private long durationSeconds = 0L;

	//Arrays for storing speed graph and route data 
	private int[] pixelIndex = new int[100];
	private int[] distances = new int[100];
	private String[] labelTable = new String[100];
	private int[] iconMap = {0, 0, 5, 5, 3, 6, 6};
	private float[] graphValues = new float[500];
	private int[] sectionTable = new int[100];
	private byte frameState;
	private byte altStatusIndex;
	private byte hintState;
	private int statsPage = 0;
	private byte screenIndex;
	private byte listIndex;
	public static float lastCheckPoint;
	public static float currentPosition;
	/**
	 * The run() loop keeps iterating only while this is true. Clearing it ends the worker thread
	 * after the current pass.
	 */
	boolean firstRun;		//Keeps the worker loop running
	private boolean movingForward;
	private boolean loaded;		//Set if a riding route is currently loaded
	private boolean drawing;
	private boolean longPressed;
	private boolean beepArmed;		//Set when beep alert could sound
	private boolean beepEnabled;
	private boolean beepAlert;
	private boolean alertDone;
	private boolean animating;
	private boolean autoScroll;
	private boolean hidden;
	private boolean resumeRoute;
	private boolean altMode;
	private boolean arrivedFlag;
	private boolean doneFlag = false;
	public Database database = new Database();
	public static String currentTourId = new String();
	private BikeOMeter midlet;
	/**
	 * -1 is the idle state. Every other value selects a case in run(), and most cases finish by
	 * handing over to the next state through setCommandIf.
	 */
	public static short commandId = -1;	//current state of the worker loop
	public static InputQueue inputQueue;
	private SettingsForm settingsForm;
	private TourMenu tourMenu;
	public static StringBuffer logBuffer = new StringBuffer();
	private float endDistance;
	private Display display;
	private boolean active2 = true;
	private boolean gpsActive;
	private boolean commandApplied;
	private int debugStage = 0;
	private int cursorFrom = 0;
	private int frameIndex = 0;
	private int dragStart = 0;
	private float baseDistance2 = 0.0F;
	private float scrollOffset = 0.0F;
	private boolean repaintNeeded;
	private boolean isTour;
	boolean dialogShown;
	private boolean paused;
	private boolean hasData;
	private boolean beepPlaying;		//Set when the beep sound is playing
	private boolean exiting;
	private boolean dirtyMenu = false;
	private boolean dirtyLocal = false;
	private float epsilon = 0.01F;
	private String headerText;	//Waypoint title (header)
	private String bodyText;	//Waypoint description
	boolean hasGps;
	int hash = 0; 				//Stores current tour string hashcode
	boolean keyHeld = false;
	int pageCounter;
	String label;
	String unit;
	boolean connected = false;
	float accumulator = 0.0F;
	int elevationIndex = 0;
	int markerOffset;
	int currentIndex2;
	float lastStep;
	short waypointCode;
	byte waypointIcon;
	byte waypointTurn;
	byte waypointFlags;
	String altMessage;
	String altTitle;
	/**
	 * Read once per pass and then set back to 999, so each key is handled a single time. The
	 * states treat 999 as "no key pressed".
	 */
	int bestTime = 999;	//last key code pressed, 999 when none

	/**
	 * Main worker loop. Any exception inside one pass is swallowed so the loop keeps running,
	 * which means a failing state is simply retried on the next pass.
	 */
	public void run()
	{
		// Holds the screen index from before a waypoint alert switched the cockpit to screen 1, so
		// it can be restored once the waypoint is passed. It is local to run(), so it lasts only
		// as long as this thread.
		byte savedFrameState = 0;
		while (firstRun) {
			try
			{
				// Base poll period. The idle state sleeps a further 250 ms, so a pass with nothing
				// to do takes about 330 ms.
				Thread.sleep(80L);
				switch (commandId)
				{
				case -1:
					// A -12 key in the idle state is consumed here so it is not carried into the
					// next state that starts.
					if (bestTime == -12) {
						bestTime = 999;
						break;
					}
					// Shows the message once after a command was applied, then clears the flag so
					// the message is not repeated on every idle pass.
					if (commandApplied) {
						commandApplied = false;
						showMessage(StringTable.get(83), false);
					}
					Thread.sleep(250L);
					break;

				//Initialize application engine
				case 1:
				{
					altMode = true;
					try {
						screenGraphics.drawImage(mainBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
					} catch (Exception e1) {}
					requestRepaint(false);
					// The stores and settings are created before the settings store is checked,
					// because the first-start test below reads through BikeOMeter.database.
					BikeOMeter.database = new Database();
					BikeOMeter.tourDatabase = new Database();
					BikeOMeter.configStore = new ConfigStore();
					BikeOMeter.settings = new Settings();
					try {
						screenGraphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					} catch (Exception e1) {}
					requestRepaint(false);

					//Check for first use after installation
					if (!BikeOMeter.database.hasStore("settings")) {
						BikeOMeter.firstStart = true;
						new StringTable(true);
						midlet.initDefaults();
					} else {
						BikeOMeter.settings.load(BikeOMeter.database);
						// A stored value of 0 in the first settings entry also counts as a first
						// start, even though the store exists.
						if (((byte[]) BikeOMeter.settings.values[0])[0] == 0) {
							BikeOMeter.firstStart = true;
						} else {
							BikeOMeter.firstStart = false;
						}
						// The string table is built only after firstStart is known, because its
						// constructor takes that flag.
						new StringTable(BikeOMeter.firstStart);
					}
					BikeOMeter.engine = new GpsEngine(midlet);
					BikeOMeter.engine.reset(true);
					BikeOMeter.tourNames = new TourNameResolver();
					BikeOMeter.tourData = new TourData();
					BikeOMeter.markerLog = new MarkerLog();
					BikeOMeter.configScreen = new ConfigScreen(midlet);
					BikeOMeter.configScreen.init();
					loadImages();
					BikeOMeter.prepare();
					if (!BikeOMeter.firstStart) {
						//Restore the last application state
						BikeOMeter.lastState = ((int[]) BikeOMeter.settings.values[19])[0];
						midlet.resumed = true;
					}
					// Blocks this worker until the config screen reports ready, polling every 500
					// ms. No other state runs meanwhile.
					while (!ConfigScreen.ready) {
						Thread.sleep(500L);
					}
					// The beep files are extracted to the card because the audio players in state
					// 4 open them through file URLs, not from the jar.
					MathUtil.extractResource("beep.mid", "file:///0:/Bike-o-Meter/appData/");
					MathUtil.extractResource("beep_left.mid", "file:///0:/Bike-o-Meter/appData/");

					//Check if there's an upgrade for Bike-o-Meter
					if (BikeOMeter.needsUpgrade()) {
						setCommandIf(commandId, (short) 78);
						break;
					}
					setCommandIf(commandId, (short) 80);
					break;
				}

				//Initialize the gps and the cockpit
				case 3:
				{
					debugStage = 100;
					showMessage(StringTable.get(135) + " cockpit", false);
					requestRepaint(true);
					System.gc();
					// A non-zero result from startRide() leaves commandId unchanged, so this setup
					// state runs again on the next pass.
					if (startRide() != 0) {
						break;
					}
					showMessage(StringTable.get(135) + " cockpit", false);
					requestRepaint(true);

					//Check if the GPS thread is already running
					if (BikeOMeter.engine.receiver.thread == null) {
						BikeOMeter.engine.receiver.thread = new Thread(BikeOMeter.engine.receiver, " BikeSet ");
						BikeOMeter.engine.receiver.thread.start();
					}
					showMessage(StringTable.get(135) + " cockpit", false);
					requestRepaint(true);
					currentTourId = "null";
					hasData = false;
					// The string "null" is used as the no-tour marker throughout, not a null
					// reference. The tour store name is the tour id with "_tour" appended.
					if (lastMessage != null && lastMessage.compareTo("null") != 0) {
						lastMessage = BikeOMeter.tourNames.resolve(BikeOMeter.database, lastMessage);
						BikeOMeter.configStore.setTourName(lastMessage);
						currentTourId = lastMessage;
						lastMessage = lastMessage + "_tour";
						hasData = true;
					} else {
						//Get last performed tour
						currentTourId = BikeOMeter.configStore.lastTourName(false);
						if (currentTourId != null) {
							lastMessage = currentTourId + "_tour";
						} else {
							lastMessage = "null";
							currentTourId = "null";
						}
					}

					//Check if the route could be loaded
					if (lastMessage != null && BikeOMeter.tourData.openTour(database, lastMessage)) {
						loaded = true;
						hash = lastMessage.hashCode();
						tourImage = Image.createImage("/tour.png");
						BikeOMeter.tourData.openRecord(database,
								((StringBuffer) ConfigStore.current.values[0]).toString());
						// The stored distance offset is rounded to 2 decimals, like every distance
						// compared in this class. This keeps the equality and ±0.01 checks below
						// consistent.
						distanceOffset = MathUtil.round(MathUtil.combine(((short[]) ConfigStore.current.values[30])[0],
								((byte[]) ConfigStore.current.values[31])[0]), 2);
					} else {
						loaded = false;
						tourImage = null;
						distanceOffset = 0.0F;
					}

					//Reset images that hold route and lap information
					audioIcon = null;
					bannerImage = null;
					dialImage = null;
					stopImage = null;
					altBannerImage = null;
					altInfoImage = null;
					drawing = true;
					showMessage(StringTable.get(135) + " cockpit", false);
					requestRepaint(true);
					// When no route is loaded and the setting is 0, a stored date that differs
					// from today triggers a save and then a reset of the ride counters.
					if (!loaded && ((byte[]) BikeOMeter.settings.values[7])[0] == 0) {
						//Check if the app was started on a new day
						Calendar calendar = Calendar.getInstance();
						if (((byte[]) ConfigStore.current.values[1])[0] - calendar.get(Calendar.DAY_OF_MONTH) != 0
								|| ((byte[]) ConfigStore.current.values[2])[0] - calendar.get(Calendar.MONTH) != 0
								|| ((short[]) ConfigStore.current.values[3])[0] - calendar.get(Calendar.YEAR) != 0) {
							int saveResult = BikeOMeter.configStore.save();
							// A save result of -2 only shows a message and the reset still goes
							// ahead. A result of -1 aborts to the file screen and leaves the
							// counters as they are.
							if (saveResult == -2) {
								BikeOMeter.configScreen.showTimedMessage(StringTable.get(34), null, this, 1000);
							} else if (saveResult == -1) {
								BikeOMeter.configScreen.showTimedMessage(StringTable.get(75), null, this, 1000);
								setCommandIf((short) 3, (short) -1);
								BikeOMeter.configScreen.getFileScreen().show();
								break;
							}
							BikeOMeter.engine.clear();
							reset();
						}
					}
					// The current speed is zeroed so the cockpit does not show a stale value
					// before the first GPS fix.
					BikeOMeter.engine.values[0] = 0.0F;
					debugStage = 104;
					if (hasGps) {
						BikeOMeter.configScreen.showTimedMessage(StringTable.get(25) + " : " + StringTable.get(92),
								null, this, 500);
					}
					debugStage = 105;
					showMessage(StringTable.get(135) + " cockpit", false);
					requestRepaint(true);
					if (loaded) {
						float progress = 0.0F;
						frameIndex = 0;
						animating = false;
						autoScroll = false;
						headerText = "null";
						bodyText = null;
						debugStage = 106;

						//Load the labels and segments
						selectedIndex = BikeOMeter.tourData.loadWaypoints(database, pixelIndex, distances,
								sectionTable, labelTable, 7, 1, 12);
						currentIndex = selectedIndex;
						if (sectionTable[selectedIndex + 1] == -1) {
							dragStart = selectedIndex + 1;
						} else {
							dragStart = selectedIndex;
						}
						debugStage = 107;
						float rideDistance = MathUtil.round(BikeOMeter.engine.values[3], 2);

						//Seek to the first waypoint ahead of the ridden distance
						do {
							if (BikeOMeter.tourData.next(database)) {
								animating = false;
								// Only the first waypoint read while hasData is set is captured
								// for the popup. bodyText being non-null blocks later ones.
								if (hasData && bodyText == null) {
									debugStage = 108;
									headerText = ((StringBuffer) TourData.current.values[9]).toString();
									bodyText = ((StringBuffer) TourData.current.values[0]).toString();
									byte iconIndex = ((byte[]) TourData.current.values[12])[0];
									byte turn = ((byte[]) TourData.current.values[8])[0];
									// Each icon has two cells. The second cell is used for every
									// turn value other than 0, 2 and 5. For example, icon 3 with
									// turn 4 uses cell 7.
									int cell = iconIndex * 2;
									if (turn != 0 && turn != 2 && turn != 5) {
										cell++;
									}
									debugStage = 109;
									clearImage(backgroundImage);
									debugStage = 110;
									// iconMap turns the turn value into a drawRegion transform, so
									// a single icon cell can be drawn rotated or mirrored.
									cacheGraphics.drawRegion(cellIcons[cell], 0, 0, 33, 33, iconMap[turn], 0, 0,
											Graphics.TOP | Graphics.LEFT);
									debugStage = 111;
								}
							} else {
								animating = true;
								autoScroll = true;
							}
							frameIndex++;
							baseDistance2 = currentDistance;
							debugStage = 112;
							// A waypoint distance is its stored short and byte parts combined,
							// plus the tour offset, rounded to 2 decimals.
							currentDistance = MathUtil.round(MathUtil.combine(((short[]) TourData.current.values[1])[0],
									((byte[]) TourData.current.values[2])[0]) + distanceOffset, 2);
						} while (!animating && currentDistance < rideDistance);
					}
					showMessage(StringTable.get(135) + " cockpit", false);
					requestRepaint(true);
					try {
						// The picture and banner images are optional. Any load failure leaves them
						// null, and the cockpit draws without them.
						if (loaded && ((StringBuffer) TourData.current.values[10]).toString().compareTo("null") != 0) {
							try {
								mainBackground = com.siemens.mp.lcdui.Image.createImageFromFile(
										"0:" + ((StringBuffer) TourData.current.values[10]).toString(), 125, 75);
								dialImage = Image.createImage("/image.png");
							} catch (Exception e1) {
								mainBackground = null;
								dialImage = null;
							}
						} else {
							mainBackground = null;
							dialImage = null;
						}
						if (loaded && ((StringBuffer) TourData.current.values[9]).toString().length() > 0) {
							bannerImage = Image.createImage("/text.png");
						} else {
							bannerImage = null;
						}
					} catch (Exception e1) {}

					//Check if the user has already arrived here
					arrivedFlag = false;
					// If the rider is already within 0.01 of the current waypoint, it is marked as
					// reached, so the next check does not sound an alert for it.
					float remaining = MathUtil.round(BikeOMeter.engine.values[3] - currentDistance, 2);
					if (remaining <= 0.01F && remaining >= 0.0F) {
						arrivedFlag = true;
					}
					showMessage(StringTable.get(135) + " cockpit", false);
					requestRepaint(true);
					nextPage();
					alertDone = false;
					beepAlert = false;
					beepEnabled = false;

					//Check if an audio alert should be played
					byte alertFlags = ((byte[]) BikeOMeter.settings.values[5])[0];
					// Bit 0 set disables waypoint alerts. Bit 1 set keeps the visual alert but
					// silences the sound.
					if ((alertFlags & 1) == 0) {
						beepEnabled = true;
						if ((alertFlags & 2) == 0) {
							beepAlert = true;
						}
					}
					alertDone = false;
					short alertIndex = ((short[]) BikeOMeter.settings.values[13])[0];
					// The chosen alert distance is stored in metres and converted to km. For
					// example, "150" gives 0.15.
					maxStep = MathUtil.round(Short.parseShort(ConfigScreen.alertDistances[alertIndex]) / 1000.0F, 2);
					beepArmed = false;
					lastActivityTime = 0L;
					// Screen 1 is the route screen, so it is selected only when a route is loaded
					// and still has waypoints ahead.
					if (loaded && !autoScroll) {
						frameState = 1;
					} else {
						frameState = 0;
					}
					setCommandIf((short) 3, (short) 4);
					showMessage(StringTable.get(135) + " cockpit", false);
					requestRepaint(true);
					elevationIndex = 0;
					bestTime = 999;
					BikeOMeter.engine.resume();
					BikeOMeter.engine.receiver.paused = false;
					altMode = false;
					connected = false;
					doneFlag = false;
					break;
				}

				//Handle keys and draw the cockpit
				case 4:
				{
					// While the canvas is hidden the key is left pending and nothing is drawn.
					// continue skips the button drawing and repaint at the end of the pass.
					if (!isShown()) {
						continue;
					}
					// The key is taken and cleared before dispatch, so a key that arrives during
					// the long handlers below is not lost.
					int key = bestTime;
					bestTime = 999;
					gpsActive = true;
					switch (key) {
					case -62:
					case -4:
						if (connected) {
							connected = false;
							repaintNeeded = true;
							longPressed = false;
							break;
						}
						// A long press on screens 0, 2 or 4 enters the connected view instead of
						// cycling screens. The next press of the same key leaves it again.
						if (longPressed && (frameState == 0 || frameState == 2 || frameState == 4)) {
							connected = true;
							try {
								backgroundLayer.paint(screenGraphics);
							} catch (Exception e1) {}
							longPressed = false;
							break;
						}

						//Loop cockpit screens 0-5
						if (frameState >= 5) {
							frameState = 0;
						} else {
							frameState++;
						}
						exiting = false;
						frameCounter2 = 0;
						bufferGraphics.setColor(0xFFFFFF);
						try {
							bufferGraphics.fillRect(0, 0, 130, 160);
						} catch (Exception e1) {}
						break;
					case -61:
						if (connected) {
							connected = false;
							repaintNeeded = true;
							longPressed = false;
							break;
						}
						if (frameState <= 0) {
							frameState = 5;
						} else {
							frameState--;
						}
						exiting = true;
						break;
					case -26:
					case -12:
					{
						if (altMode) {
							altMode = false;
							paused = false;
							repaintNeeded = true;
						}

						//Destroy the sound player
						if (audioPlayer != null) {
							try {
								audioPlayer.close();
							} catch (Exception e1) {}
						}
						connected = false;
						BikeOMeter.configStore.close(true);

						//Abort contact with the GPS
						BikeOMeter.engine.stopRequested = true;
						BikeOMeter.engine.receiver.paused = true;
						BikeOMeter.configScreen.getStats().duration = System.currentTimeMillis() - BikeOMeter.startTime;
						BikeOMeter.configScreen.getStats().distanceText = "" + BikeOMeter.engine.values[3];
						BikeOMeter.configScreen.saveStats();
						// The log is copied into the shared buffer because the file screen shown
						// next may read it after the store was closed.
						logBuffer.delete(0, logBuffer.length());
						logBuffer.append(BikeOMeter.configStore.log);
						BikeOMeter.configScreen.getFileScreen().show();
						lastMessage = "null";
						resumeRoute = false;
						setCommandIf((short) 4, (short) -1);
						break;
					}
					case -1:
						if (connected) {
							break;
						}
						nextPage();
						break;
					case 42:
						// The confirmation is shown only if the state change to 74 succeeded, so a
						// second press cannot open a second dialog.
						if (setCommandIf((short) 4, (short) 74)) {
							BikeOMeter.configScreen.showConfirmation(StringTable.get(27), StringTable.get(26),
									(short) 9, this, true);
							ConfigScreen.activeForm = 9;
						}
						break;
					case 48:
						// This resets the engine and goes to state 12, which browses the route to
						// choose a resume point. continue skips the drawing for this pass because
						// the cockpit is being left.
						if (loaded) {
							showMessage(StringTable.get(83), false);
							requestRepaint(false);
							if (altMode) {
								altMode = false;
								paused = false;
								repaintNeeded = true;
							}
							if (audioPlayer != null) {
								try {
									audioPlayer.close();
								} catch (Exception e1) {}
							}
							BikeOMeter.configStore.close(true);
							BikeOMeter.engine.reset(true);
							BikeOMeter.engine.receiver.paused = true;
							BikeOMeter.configScreen.getStats().distanceText = "" + BikeOMeter.engine.values[3];
							BikeOMeter.configScreen.saveStats();
							lastMessage = "null";
							setCommandIf((short) 4, (short) 12);
							showMessage(StringTable.get(83), false);
							requestRepaint(false);
							continue;
						}
						break;
					case 49:
						captureStartDistance();
						clearImage(backgroundImage);
						cellLayer.setPosition(0, 0);
						cellLayer.fillCells(0, 0, 4, 1, 1);
						cellLayer.paint(cacheGraphics);
						// A new marker is added only after moving more than smoothingFactor (0.05)
						// since the last checkpoint. Within that distance, the existing marker is
						// updated instead, but only when its type changes.
						if (!(currentPosition - lastCheckPoint > smoothingFactor) && (active || lastMode == MODE_SPEED)) {
							if (active && lastMode != MODE_SPEED) {
								BikeOMeter.configScreen.showTimedImageMessage(StringTable.get(162) + " "
										+ StringTable.get(163) + " " + StringTable.get(164).toUpperCase(),
										StringTable.get(167), this, 2000, backgroundImage);
								lastUpdateTime = System.currentTimeMillis();
								MarkerLog.update(frameCounter, MODE_SPEED, NO_MODE, NO_MODE, null, null);
								active = false;
								// The marker message stays on screen for a full 2000 ms. For
								// example, if the work above took 300 ms, the thread sleeps 1700
								// ms. Waits of 100 ms or less are skipped.
								remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
								if (remainingDelay > 100L) {
									Thread.sleep(remainingDelay);
								}
								// The cockpit is made current again after the timed message,
								// because the message replaced it on the display.
								BikeOMeter.current = this;
								BikeOMeter.configScreen.display.setCurrent(this);
							}
						} else {
							lastCheckPoint = currentPosition;
							BikeOMeter.configScreen.showTimedImageMessage(StringTable.get(161) + " "
									+ StringTable.get(162) + " " + StringTable.get(164).toUpperCase(),
									StringTable.get(167), this, 2000, backgroundImage);
							lastUpdateTime = System.currentTimeMillis();
							// MarkerLog.add returns the new marker index. That index is kept so
							// later updates within the same spot change this marker.
							frameCounter = MarkerLog.add(frameCounter, currentPosition, MODE_SPEED, MODE_CADENCE,
									MODE_SPLIT, "null", "null");
							remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
							if (remainingDelay > 100L) {
								Thread.sleep(remainingDelay);
							}
							BikeOMeter.current = this;
							BikeOMeter.configScreen.display.setCurrent(this);
							active = false;
							dirtyMenu = true;
							dirtyLocal = true;
						}
						lastMode = MODE_SPEED;
						break;
					case 50:
						captureStartDistance();
						clearImage(backgroundImage);
						cellLayer.setPosition(0, 0);
						cellLayer.fillCells(0, 0, 4, 1, 2);
						cellLayer.paint(cacheGraphics);
						if (!(currentPosition - lastCheckPoint > smoothingFactor) && (active || lastMode == MODE_DISTANCE)) {
							if (active && lastMode != MODE_DISTANCE) {
								BikeOMeter.configScreen.showTimedImageMessage(StringTable.get(162) + " "
										+ StringTable.get(163) + " " + StringTable.get(165).toUpperCase(),
										StringTable.get(167), this, 2000, backgroundImage);
								lastUpdateTime = System.currentTimeMillis();
								MarkerLog.update(frameCounter, MODE_DISTANCE, NO_MODE, NO_MODE, null, null);
								active = false;
								remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
								if (remainingDelay > 100L) {
									Thread.sleep(remainingDelay);
								}
								BikeOMeter.current = this;
								BikeOMeter.configScreen.display.setCurrent(this);
							}
						} else {
							lastCheckPoint = currentPosition;
							BikeOMeter.configScreen.showTimedImageMessage(StringTable.get(161) + " "
									+ StringTable.get(162) + " " + StringTable.get(165).toUpperCase(),
									StringTable.get(167), this, 2000, backgroundImage);
							lastUpdateTime = System.currentTimeMillis();
							frameCounter = MarkerLog.add(frameCounter, currentPosition, MODE_DISTANCE, MODE_CADENCE,
									MODE_SPLIT, "null", "null");
							remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
							if (remainingDelay > 100L) {
								Thread.sleep(remainingDelay);
							}
							BikeOMeter.current = this;
							BikeOMeter.configScreen.display.setCurrent(this);
							active = false;
							dirtyMenu = true;
							dirtyLocal = true;
						}
						lastMode = MODE_DISTANCE;
						break;
					case 51:
						captureStartDistance();
						clearImage(backgroundImage);
						cellLayer.setPosition(0, 0);
						cellLayer.fillCells(0, 0, 4, 1, 3);
						cellLayer.paint(cacheGraphics);
						if (!(currentPosition - lastCheckPoint > smoothingFactor) && (active || lastMode == MODE_TIME)) {
							if (active && lastMode != MODE_TIME) {
								BikeOMeter.configScreen.showTimedImageMessage(StringTable.get(162) + " "
										+ StringTable.get(163) + " " + StringTable.get(166).toUpperCase(),
										StringTable.get(167), this, 2000, backgroundImage);
								lastUpdateTime = System.currentTimeMillis();
								MarkerLog.update(frameCounter, MODE_TIME, NO_MODE, NO_MODE, null, null);
								active = false;
								remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
								if (remainingDelay > 100L) {
									Thread.sleep(remainingDelay);
								}
								BikeOMeter.current = this;
								BikeOMeter.configScreen.display.setCurrent(this);
							}
						} else {
							lastCheckPoint = currentPosition;
							BikeOMeter.configScreen.showTimedImageMessage(StringTable.get(161) + " "
									+ StringTable.get(162) + " " + StringTable.get(166).toUpperCase(),
									StringTable.get(167), this, 2000, backgroundImage);
							lastUpdateTime = System.currentTimeMillis();
							frameCounter = MarkerLog.add(frameCounter, currentPosition, MODE_TIME, MODE_CADENCE,
									MODE_SPLIT, "null", "null");
							remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
							if (remainingDelay > 100L) {
								Thread.sleep(remainingDelay);
							}
							BikeOMeter.current = this;
							BikeOMeter.configScreen.display.setCurrent(this);
							active = false;
							dirtyMenu = true;
							dirtyLocal = true;
						}
						lastMode = MODE_TIME;
						break;
					case 52:
						captureStartDistance();
						clearImage(backgroundImage);
						cacheGraphics.drawRegion(cellIcons[8], 0, 0, 33, 33, iconMap[MODE_MAX_SPEED], 0, 0,
								Graphics.TOP | Graphics.LEFT);
						// Keys 4 to 6 set the secondary marker field. dirtyLocal allows one update
						// of it at the same spot. After that, only a new position adds a marker.
						if (!(currentPosition - lastCheckPoint > smoothingFactor)
								&& (dirtyLocal || currentPosition == lastCheckPoint)) {
							if (dirtyLocal) {
								BikeOMeter.configScreen.showTimedImageMessage(StringTable.get(168) + " "
										+ StringTable.get(163) + " " + StringTable.get(171).toUpperCase(),
										StringTable.get(167), this, 2000, backgroundImage);
								lastUpdateTime = System.currentTimeMillis();
								MarkerLog.update(frameCounter, NO_MODE, MODE_MAX_SPEED, NO_MODE, null, null);
								dirtyLocal = false;
								remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
								if (remainingDelay > 100L) {
									Thread.sleep(remainingDelay);
								}
								BikeOMeter.current = this;
								BikeOMeter.configScreen.display.setCurrent(this);
							}
						} else {
							lastCheckPoint = currentPosition;
							BikeOMeter.configScreen.showTimedImageMessage(StringTable.get(161) + " "
									+ StringTable.get(168) + " " + StringTable.get(171).toUpperCase(),
									StringTable.get(167), this, 2000, backgroundImage);
							lastUpdateTime = System.currentTimeMillis();
							// A new secondary marker carries over lastMode, the primary marker
							// chosen with keys 1 to 3.
							frameCounter = MarkerLog.add(frameCounter, currentPosition, lastMode, MODE_MAX_SPEED,
									MODE_SPLIT, "null", "null");
							remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
							if (remainingDelay > 100L) {
								Thread.sleep(remainingDelay);
							}
							BikeOMeter.current = this;
							BikeOMeter.configScreen.display.setCurrent(this);
							active = true;
							dirtyMenu = true;
							dirtyLocal = false;
						}
						displayMode = MODE_MAX_SPEED;
						break;
					case 53:
						captureStartDistance();
						clearImage(backgroundImage);
						cacheGraphics.drawRegion(cellIcons[8], 0, 0, 33, 33, iconMap[MODE_CADENCE], 0, 0,
								Graphics.TOP | Graphics.LEFT);
						if (!(currentPosition - lastCheckPoint > smoothingFactor)
								&& (dirtyLocal || currentPosition == lastCheckPoint)) {
							if (dirtyLocal) {
								BikeOMeter.configScreen.showTimedImageMessage(StringTable.get(168) + " "
										+ StringTable.get(163) + " " + StringTable.get(187).toUpperCase(),
										StringTable.get(167), this, 2000, backgroundImage);
								lastUpdateTime = System.currentTimeMillis();
								MarkerLog.update(frameCounter, NO_MODE, MODE_CADENCE, NO_MODE, null, null);
								dirtyLocal = false;
								remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
								if (remainingDelay > 100L) {
									Thread.sleep(remainingDelay);
								}
								BikeOMeter.current = this;
								BikeOMeter.configScreen.display.setCurrent(this);
							}
						} else {
							lastCheckPoint = currentPosition;
							BikeOMeter.configScreen.showTimedImageMessage(StringTable.get(161) + " "
									+ StringTable.get(168) + " " + StringTable.get(187).toUpperCase(),
									StringTable.get(167), this, 2000, backgroundImage);
							lastUpdateTime = System.currentTimeMillis();
							frameCounter = MarkerLog.add(frameCounter, currentPosition, lastMode, MODE_CADENCE,
									MODE_SPLIT, "null", "null");
							remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
							if (remainingDelay > 100L) {
								Thread.sleep(remainingDelay);
							}
							BikeOMeter.current = this;
							BikeOMeter.configScreen.display.setCurrent(this);
							active = true;
							dirtyMenu = true;
							dirtyLocal = false;
						}
						displayMode = MODE_CADENCE;
						break;
					case 54:
						captureStartDistance();
						clearImage(backgroundImage);
						cacheGraphics.drawRegion(cellIcons[8], 0, 0, 33, 33, iconMap[MODE_AVG_SPEED], 0, 0,
								Graphics.TOP | Graphics.LEFT);
						if (!(currentPosition - lastCheckPoint > smoothingFactor)
								&& (dirtyLocal || currentPosition == lastCheckPoint)) {
							if (dirtyLocal) {
								BikeOMeter.configScreen.showTimedImageMessage(StringTable.get(168) + " "
										+ StringTable.get(163) + " " + StringTable.get(172).toUpperCase(),
										StringTable.get(167), this, 2000, backgroundImage);
								lastUpdateTime = System.currentTimeMillis();
								MarkerLog.update(frameCounter, NO_MODE, MODE_AVG_SPEED, NO_MODE, null, null);
								dirtyLocal = false;
								remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
								if (remainingDelay > 100L) {
									Thread.sleep(remainingDelay);
								}
								BikeOMeter.current = this;
								BikeOMeter.configScreen.display.setCurrent(this);
							}
						} else {
							lastCheckPoint = currentPosition;
							BikeOMeter.configScreen.showTimedImageMessage(StringTable.get(161) + " "
									+ StringTable.get(168) + " " + StringTable.get(172).toUpperCase(),
									StringTable.get(167), this, 2000, backgroundImage);
							lastUpdateTime = System.currentTimeMillis();
							frameCounter = MarkerLog.add(frameCounter, currentPosition, lastMode, MODE_AVG_SPEED,
									MODE_SPLIT, "null", "null");
							remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
							if (remainingDelay > 100L) {
								Thread.sleep(remainingDelay);
							}
							BikeOMeter.current = this;
							BikeOMeter.configScreen.display.setCurrent(this);
							active = true;
							dirtyMenu = true;
							dirtyLocal = false;
						}
						displayMode = MODE_AVG_SPEED;
						break;
					case 55:
						captureStartDistance();
						clearImage(backgroundImage);
						cacheGraphics.drawImage(modeIcons[MODE_LAP], 0, 0, Graphics.TOP | Graphics.LEFT);
						// Keys 7 and 9 set the third marker field. They use dirtyMenu, which a new
						// marker from keys 1 to 6 sets again.
						if (!(currentPosition - lastCheckPoint > smoothingFactor)
								&& (dirtyMenu || currentPosition == lastCheckPoint)) {
							if (dirtyMenu) {
								BikeOMeter.configScreen.showTimedImageMessage(StringTable.get(170) + " "
										+ StringTable.get(163) + " " + StringTable.get(173).toUpperCase(),
										StringTable.get(167), this, 2000, backgroundImage);
								lastUpdateTime = System.currentTimeMillis();
								MarkerLog.update(frameCounter, NO_MODE, NO_MODE, MODE_LAP, null, null);
								remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
								if (remainingDelay > 100L) {
									Thread.sleep(remainingDelay);
								}
								BikeOMeter.current = this;
								BikeOMeter.configScreen.display.setCurrent(this);
								dirtyMenu = false;
							}
						} else {
							lastCheckPoint = currentPosition;
							BikeOMeter.configScreen.showTimedImageMessage(StringTable.get(161) + " "
									+ StringTable.get(170) + " " + StringTable.get(173).toUpperCase(),
									StringTable.get(167), this, 2000, backgroundImage);
							lastUpdateTime = System.currentTimeMillis();
							frameCounter = MarkerLog.add(frameCounter, currentPosition, lastMode, MODE_CADENCE,
									MODE_LAP, "null", "null");
							remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
							if (remainingDelay > 100L) {
								Thread.sleep(remainingDelay);
							}
							BikeOMeter.current = this;
							BikeOMeter.configScreen.display.setCurrent(this);
							active = true;
							dirtyMenu = false;
							dirtyLocal = true;
						}
						animPhase = MODE_LAP;
						break;
					case 57:
						captureStartDistance();
						clearImage(backgroundImage);
						cacheGraphics.drawImage(modeIcons[MODE_ELEVATION], 0, 0, Graphics.TOP | Graphics.LEFT);
						if (!(currentPosition - lastCheckPoint > smoothingFactor)
								&& (dirtyMenu || currentPosition == lastCheckPoint)) {
							if (dirtyMenu) {
								BikeOMeter.configScreen.showTimedImageMessage(StringTable.get(170) + " "
										+ StringTable.get(163) + " " + StringTable.get(174).toUpperCase(),
										StringTable.get(167), this, 2000, backgroundImage);
								lastUpdateTime = System.currentTimeMillis();
								MarkerLog.update(frameCounter, NO_MODE, NO_MODE, MODE_ELEVATION, null, null);
								dirtyMenu = false;
								remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
								if (remainingDelay > 100L) {
									Thread.sleep(remainingDelay);
								}
								BikeOMeter.current = this;
								BikeOMeter.configScreen.display.setCurrent(this);
							}
						} else {
							// Unlike the other keys, this branch sets the flags before adding the
							// marker, but the resulting state is the same.
							BikeOMeter.configScreen.showTimedImageMessage(StringTable.get(161) + " "
									+ StringTable.get(170) + " " + StringTable.get(174).toUpperCase(),
									StringTable.get(167), this, 2000, backgroundImage);
							lastUpdateTime = System.currentTimeMillis();
							active = true;
							dirtyMenu = false;
							dirtyLocal = true;
							lastCheckPoint = currentPosition;
							frameCounter = MarkerLog.add(frameCounter, currentPosition, lastMode, MODE_CADENCE,
									MODE_ELEVATION, "null", "null");
							remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
							if (remainingDelay > 100L) {
								Thread.sleep(remainingDelay);
							}
							BikeOMeter.current = this;
							BikeOMeter.configScreen.display.setCurrent(this);
						}
						animPhase = MODE_ELEVATION;
						break;
					default:
						break;
					}
					bestTime = 999;

					//Show the popup of the first waypoint
					if (hasData && bodyText != null) {
						hasData = false;
						if (headerText.compareTo("null") == 0) {
							headerText = bodyText;
						}
						BikeOMeter.configScreen.showInfoImage(bodyText, headerText, (short) -1, this, backgroundImage);
					}
					if (repaintNeeded) {
						repaintNeeded = false;
						try {
							backgroundLayer.paint(screenGraphics);
						} catch (Exception e1) {}
						drawButtons();
					}
					if (loaded) {
						debugStage = 10;
						currentDistance = MathUtil.round(MathUtil.combine(((short[]) TourData.current.values[1])[0],
								((byte[]) TourData.current.values[2])[0]) + distanceOffset, 2);
						// With alerts disabled, maxStep is 0, so a waypoint only counts as reached
						// when the rider is exactly at its distance or past it.
						if (!beepEnabled) {
							maxStep = 0.0F;
						}

						//Check if the next waypoint is close enough
						if (!animating && !altMode
								&& MathUtil.round(currentDistance - BikeOMeter.engine.values[3], 2) <= maxStep) {
							// The alert is skipped for the tour start (distance equal to the
							// offset alone), while resuming, and for a waypoint that was already
							// reached when the ride started.
							if (beepEnabled && currentDistance != distanceOffset && !resumeRoute && !arrivedFlag) {
								beepArmed = true;
								beepPlaying = false;
								altMode = true;
								savedFrameState = frameState;
								frameState = 1;
							}
							arrivedFlag = false;
							// lastStep is the gap from the previous waypoint, capped at maxStep.
							// For example, a gap of 0.08 with maxStep 0.15 gives 0.08.
							float step = MathUtil.round(currentDistance - baseDistance2, 2);
							if (step < maxStep) {
								lastStep = step;
							} else {
								lastStep = maxStep;
							}
							// The reached waypoint's fields are copied before next() moves
							// TourData.current on, because the alert view keeps showing them.
							baseDistance2 = currentDistance;

							//Update waypoint data fields
							waypointIcon = ((byte[]) TourData.current.values[12])[0];
							waypointTurn = ((byte[]) TourData.current.values[8])[0];
							waypointFlags = ((byte[]) TourData.current.values[13])[0];
							altMessage = ((StringBuffer) TourData.current.values[9]).toString();
							altTitle = ((StringBuffer) TourData.current.values[0]).toString();
							waypointCode = ((short[]) TourData.current.values[7])[0];
							if (((StringBuffer) TourData.current.values[10]).toString().compareTo("null") != 0) {
								try {
									altBackground = com.siemens.mp.lcdui.Image.createImageFromFile(
											"0:" + ((StringBuffer) TourData.current.values[10]).toString(), 125, 75);
									altInfoImage = Image.createImage("/image.png");
								} catch (Exception e1) {
									altBackground = null;
									altInfoImage = null;
								}
							} else {
								altBackground = null;
								altInfoImage = null;
							}
							if (altMessage.compareTo("null") != 0 && altMessage.trim().length() != 0) {
								altBannerImage = Image.createImage("/text.png");
							} else {
								altBannerImage = null;
							}
							float nextDistance = 0.0F;

							//Switch to the next waypoint
							if (BikeOMeter.tourData.next(database)) {
								animating = false;
								frameIndex++;
								nextDistance = MathUtil.round(MathUtil.combine(((short[]) TourData.current.values[1])[0],
										((byte[]) TourData.current.values[2])[0]) + distanceOffset, 2);
								// Two waypoints within 0.01 of each other get an exit threshold of
								// 0, so the view moves on as soon as the first one is passed.
								if (MathUtil.round(nextDistance - baseDistance2, 2) <= 0.01) {
									epsilon = 0.0F;
								} else {
									epsilon = 0.01F;
								}
							} else {
								debugStage = 15;
								animating = true;
							}
							advanceWaypoint();
							// While resuming, the current distance jumps to the following
							// waypoint. nextDistance stays 0 if the tour had no further waypoint.
							if (resumeRoute) {
								currentDistance = nextDistance;
								if (MathUtil.round(currentDistance - baseDistance2, 2) < maxStep) {
									lastStep = currentDistance - baseDistance2;
								} else {
									lastStep = maxStep;
								}
							}
						}
					}

					//Leave the waypoint view once it was passed
					if (loaded && (MathUtil.round(BikeOMeter.engine.values[3] - currentDistance, 2) > epsilon && resumeRoute
							|| MathUtil.round(BikeOMeter.engine.values[3] - baseDistance2, 2) > epsilon && !resumeRoute)
							&& (altMode || animating && !autoScroll)) {
						doneFlag = false;
						altMode = false;
						paused = false;
						if (!resumeRoute) {
							frameState = savedFrameState;
						} else {
							resumeRoute = false;
						}
						// The tour has ended. The screen goes back to 0, the route image is
						// dropped, and the value 3 is stored in config entry 26.
						if (animating) {
							autoScroll = true;
							frameState = 0;
							((byte[]) ConfigStore.current.values[26])[0] = 3;
							tourImage = null;
							BikeOMeter.configScreen.showInfo(StringTable.get(169), StringTable.get(51), (short) -1, this);
						} else {
							autoScroll = false;
						}
						beepArmed = false;
						// Closing the player stops the looping beep. A new player is created for
						// the next alert.
						if (audioPlayer != null) {
							try {
								audioPlayer.close();
							} catch (Exception e1) {}
						}
					}
					if (resumeRoute) {
						resumeRoute = false;
					}
					// Screen 1 is always drawn, even while paused or in the connected view, so an
					// alert remains visible.
					if (!paused && !connected || frameState == 1) {
						try {
							backgroundLayer.paint(screenGraphics);
						} catch (Exception e1) {}

						//Arrow showing if the speed is above or below average
						int arrow = -1;
						// A speed of exactly 0 shows no arrow. Otherwise a gap of more than 1 from
						// values[4] picks arrow 1 (above) or 2 (below), and anything in between
						// picks arrow 0.
						if (BikeOMeter.engine.values[0] != 0.0) {
							if (BikeOMeter.engine.values[0] - BikeOMeter.engine.values[4] < -1.0F) {
								arrow = 2;
							} else if (BikeOMeter.engine.values[0] - BikeOMeter.engine.values[4] > 1.0F) {
								arrow = 1;
							} else {
								arrow = 0;
							}
						}
						if (arrow != -1) {
							screenGraphics.drawImage(arrowIcons[arrow], 20, 32, Graphics.HCENTER | Graphics.VCENTER);
						}
						if (((byte[]) BikeOMeter.settings.values[6])[0] == 0) {
							drawLabel(formatNumber(BikeOMeter.engine.values[0], 1), 0, 1);
							drawLabel("km/h", 0, 2);
						} else {
							// 0.6213712 converts km to miles. For example, 20 km/h shows as 12.4
							// mph.
							drawLabel(formatNumber(BikeOMeter.engine.values[0] * 0.6213712F, 1), 0, 1);
							drawLabel("mph", 0, 2);
						}
					}

					//Value of the selected stats page
					String value;
					// Page 0 shows elapsed time and page 4 shows the clock. The other pages show
					// engine.values[statsPage + 1] in the chosen units.
					if (this.statsPage + 1 == 1) {
						value = formatElapsed((long) BikeOMeter.engine.values[1], false);
					} else if (this.statsPage + 1 == 5) {
						value = formatClock(false);
					} else if (((byte[]) BikeOMeter.settings.values[6])[0] == 0) {
						value = formatNumber(BikeOMeter.engine.values[this.statsPage + 1], 1);
					} else {
						value = formatNumber(BikeOMeter.engine.values[this.statsPage + 1] * 0.6213712F, 1);
					}
					if (!paused && !connected || frameState == 1) {
						try {
							screenGraphics.setFont(bigFont);
							screenGraphics.setClip(0, 55, 132, 25);
							backgroundLayer.paint(screenGraphics);
							// If label, value and unit don't fit in 130 px, the label is clipped
							// so that the right-aligned value and unit stay fully visible.
							if (bigFont.stringWidth(label + " " + value + " " + unit) >= 130) {
								screenGraphics.setClip(0, 55, 130 - bigFont.stringWidth(value + " " + unit), 25);
								screenGraphics.drawString(label + " ", 1, 55, Graphics.TOP | Graphics.LEFT);
								screenGraphics.setClip(0, 0, width, bottomY);
								screenGraphics.drawString(value + " " + unit, 132, 55, Graphics.TOP | Graphics.RIGHT);
							} else {
								screenGraphics.drawString(label + " " + value + " " + unit, width / 2, 55,
										Graphics.TOP | Graphics.HCENTER);
								screenGraphics.setClip(0, 0, width, bottomY);
							}
						} catch (Exception e1) {}
					}
					updateScreen();
					// With the setting at 0, the stats page advances by itself when more than 5 s
					// have passed since lastActivityTime.
					if (((byte[]) BikeOMeter.settings.values[8])[0] == 0
							&& System.currentTimeMillis() - lastActivityTime > 5000L) {
						nextPage();
					}
					try {
						// A player is started only once per alert. beepPlaying stays set until the
						// waypoint view closes and the player is closed.
						if (beepAlert && beepArmed && !beepPlaying) {
							//Start the media player for a new tone
							if (waypointTurn <= 3) {
								audioPlayer = Manager.createPlayer("file:///0:/Bike-o-Meter/appData/beep.mid");
							} else {
								audioPlayer = Manager.createPlayer("file:///0:/Bike-o-Meter/appData/beep_left.mid");
							}
							audioPlayer.realize();
							try {
								volumeControl = (VolumeControl) audioPlayer.getControl("VolumeControl");
								volumeControl.setLevel(50);
							} catch (Exception e1) {}
							// A loop count of -1 repeats the tone without end, until the player is
							// closed.
							audioPlayer.setLoopCount(-1);
							audioPlayer.start();
							beepPlaying = true;
							Thread.sleep(100L);
						}
					} catch (Exception e1) {}
					break;
				}

				// State 12 falls through into 6 on purpose: it marks the route as being resumed
				// and then does the same route setup.
				case 12:
				{
					int page = this.statsPage;
					resumeRoute = true;
					setCommandIf((short) 12, (short) 6);
				}
				case 6:
				{
					showMessage(StringTable.get(83), false);
					requestRepaint(true);
					movingForward = false;
					initRoute();
					showMessage(StringTable.get(83), false);
					setCommandIf((short) 6, (short) 7);
					bestTime = 999;
					altMode = false;
					break;
				}

				//Browse the waypoints of the route
				case 7:
					// In route browsing, key -1 cycles the stats view through 0, 1 and 2.
					if (bestTime == -1) {
						if (altStatusIndex == 2) {
							altStatusIndex = 0;
						} else {
							altStatusIndex++;
						}
						frameCounter2 = 0;
						bufferGraphics.setColor(0xFFFFFF);
						bufferGraphics.fillRect(0, 0, 130, 100);
					} else if (bestTime != -4 && bestTime != -26) {
						if (bestTime == -12) {
							if (resumeRoute) {
								resumeRoute = false;
								BikeOMeter.configScreen.getFileScreen().show();
							} else {
								BikeOMeter.configScreen.getMainMenu().show();
							}
							setCommandIf((short) 7, (short) -1);
							bestTime = 999;
							break;
						}
						if (bestTime != 999) {
							int gameAction = getGameAction(bestTime);
							if (gameAction == LEFT) {
								// The page slides only when the direction is unchanged. Changing
								// direction just steps the record without animating.
								if (!movingForward && BikeOMeter.tourData.hasPrevious()) {
									slidePage(false);
								}
								baseDistance = MathUtil.combine(((short[]) TourData.current.values[1])[0],
										((byte[]) TourData.current.values[2])[0]);
								if (BikeOMeter.tourData.hasPrevious()) {
									BikeOMeter.tourData.previous(database);
									distance = MathUtil.combine(((short[]) TourData.current.values[1])[0],
											((byte[]) TourData.current.values[2])[0]);
									// distance is the gap between neighbouring waypoints, rounded.
									// For example, stepping back from 5.30 to 4.85 gives 0.45.
									distance = MathUtil.round(baseDistance - distance, 2);
									pageCounter--;
								}
								movingForward = false;
								hintState = 0;
								keyHeld = false;
							} else if (gameAction == RIGHT) {
								if (movingForward && BikeOMeter.tourData.hasNext(database)) {
									slidePage(true);
								}
								baseDistance = MathUtil.combine(((short[]) TourData.current.values[1])[0],
										((byte[]) TourData.current.values[2])[0]);
								if (BikeOMeter.tourData.next(database)) {
									distance = MathUtil.combine(((short[]) TourData.current.values[1])[0],
											((byte[]) TourData.current.values[2])[0]);
									distance -= baseDistance;
									distance = MathUtil.round(distance, 2);
									pageCounter++;
								}
								movingForward = true;
								hintState = 0;
								keyHeld = false;
							}
						}
					} else if (resumeRoute) {
						if (setCommandIf((short) 7, (short) 75)) {
							BikeOMeter.configScreen.showConfirmation(StringTable.get(233), StringTable.get(13),
									(short) -1, this, true);
							break;
						}
					} else {
						BikeOMeter.configScreen.getMainMenu().showRoutes();
						frameIndex = pageCounter;
						setCommandIf((short) 7, (short) -1);
					}
					bestTime = 999;
					paintStats();
					break;

				//Continue the ride from the selected waypoint
				case 8:
				{
					showMessage(StringTable.get(135) + " cockpit", false);
					requestRepaint(true);
					if (startRide() != 0) {
						break;
					}
					showMessage(StringTable.get(135) + " cockpit", false);
					requestRepaint(true);
					if (BikeOMeter.engine.receiver.thread == null) {
						BikeOMeter.engine.receiver.thread = new Thread(BikeOMeter.engine.receiver, " BikeSet ");
						BikeOMeter.engine.receiver.thread.start();
					}
					showMessage(StringTable.get(135) + " cockpit", false);
					requestRepaint(true);
					audioIcon = null;
					bannerImage = null;
					dialImage = null;
					stopImage = null;
					altBannerImage = null;
					altInfoImage = null;
					hasData = false;
					animating = false;
					autoScroll = false;
					currentDistance = MathUtil.round(MathUtil.combine(((short[]) TourData.current.values[1])[0],
							((byte[]) TourData.current.values[2])[0]) + distanceOffset, 2);
					selectedIndex = currentIndex;
					// Moves forward to the first waypoint at or beyond the recorded end distance,
					// the same way the initial seek in state 3 does.
					while (!animating && currentDistance < endDistance) {
						if (BikeOMeter.tourData.next(database)) {
							animating = false;
							frameIndex++;
							baseDistance2 = currentDistance;
							currentDistance = MathUtil.round(MathUtil.combine(((short[]) TourData.current.values[1])[0],
									((byte[]) TourData.current.values[2])[0]) + distanceOffset, 2);
							continue;
						}
						animating = true;
						autoScroll = true;
					}
					showMessage(StringTable.get(135) + " cockpit", false);
					requestRepaint(true);
					arrivedFlag = false;
					showMessage(StringTable.get(135) + " cockpit", false);
					requestRepaint(true);
					nextPage();
					alertDone = false;
					beepAlert = false;
					beepEnabled = false;
					byte alertFlags = ((byte[]) BikeOMeter.settings.values[5])[0];
					if ((alertFlags & 1) == 0) {
						beepEnabled = true;
						if ((alertFlags & 2) == 0) {
							beepAlert = true;
						}
					}
					alertDone = false;
					short alertIndex = ((short[]) BikeOMeter.settings.values[13])[0];
					maxStep = MathUtil.round(Short.parseShort(ConfigScreen.alertDistances[alertIndex]) / 1000.0F, 2);
					beepArmed = false;
					lastActivityTime = 0L;
					if (loaded && !autoScroll) {
						frameState = 1;
					} else {
						frameState = 0;
					}
					setCommandIf((short) 8, (short) 4);
					showMessage(StringTable.get(135) + " cockpit", false);
					requestRepaint(true);
					// When the canvas is marked hidden, the cockpit background and an empty panel
					// are drawn straight away, so no stale screen shows.
					if (hidden) {
						try {
							backgroundLayer.paint(screenGraphics);
							drawButtons();
							screenGraphics.setColor(0xFFFFFF);
							screenGraphics.fillRoundRect(3, 80, 126, 75, 6, 6);
						} catch (Exception e1) {}
					}
					elevationIndex = 0;
					bestTime = 999;
					BikeOMeter.engine.resume();
					BikeOMeter.engine.receiver.paused = false;
					altMode = false;
					connected = false;
					doneFlag = false;
					break;
				}
				case 9:
				{
					showMessage(StringTable.get(83), false);
					beginTrip();
					showMessage(StringTable.get(83), false);
					setCommandIf((short) 9, (short) 10);
					altMode = false;
					bestTime = 999;
					break;
				}

				//Show the stats of the ride segments
				case 10:
				{
					// The segment view allows indexes 0 to lastSegment. lastSegment shows the live
					// totals instead of graph values.
					int lastSegment = BikeOMeter.configStore.segmentCount();
					if (bestTime == -12) {
						if (ConfigScreen.editingNotes) {
							ConfigScreen.editingNotes = false;
							BikeOMeter.configScreen.getMainMenu().showNotes();
							setCommandIf((short) 10, (short) -1);
							break;
						}
						if (BikeOMeter.configScreen.getReportScreen().title.toString().equals(StringTable.get(47))) {
							BikeOMeter.configScreen.getReportScreen().show();
							setCommandIf((short) 10, (short) -1);
							break;
						}
						setCommandIf((short) 10, (short) 61);
						break;
					}
					if (bestTime != -26 && bestTime != -4) {
						if (bestTime == -1) {
							BikeOMeter.configScreen.showQuestion(StringTable.get(142), StringTable.get(41), (short) 80,
									BikeOMeter.configScreen.getReportScreen());
						} else if (bestTime != 999) {
							int gameAction = getGameAction(bestTime);
							if (gameAction == LEFT) {
								if (elapsedSeconds != 0) {
									elapsedSeconds--;
									segmentCount = elapsedSeconds > 11 ? 12 : elapsedSeconds + 1;
									// Each segment takes 3 floats in graphValues. A first value of
									// 999 marks a segment whose own minutes and seconds are in the
									// next two slots. Other segments last the stored length in
									// minutes times 60.
									if (graphValues[segmentCount * 3] == 999.0F) {
										this.durationSeconds -= (long) (graphValues[segmentCount * 3 + 1] * 60.0F
												+ graphValues[segmentCount * 3 + 2]);
									} else {
										this.durationSeconds -= (long) (((short[]) ConfigStore.current.values[29])[0] * 60);
									}
								}
							} else if (gameAction == RIGHT && elapsedSeconds < lastSegment) {
								elapsedSeconds++;
								segmentCount = elapsedSeconds > 11 ? 11 : elapsedSeconds;
								if (graphValues[segmentCount * 3] == 999.0F) {
									this.durationSeconds += (long) (graphValues[segmentCount * 3 + 1] * 60.0F
											+ graphValues[segmentCount * 3 + 2]);
								} else {
									this.durationSeconds += (long) (((short[]) ConfigStore.current.values[29])[0] * 60);
								}
							}
						}
					} else {
						BikeOMeter.configScreen.getStats().duration = System.currentTimeMillis() - BikeOMeter.startTime;
						BikeOMeter.configScreen.saveStats();
						BikeOMeter.configScreen.getStats().close();
						setCommandIf((short) 10, (short) -1);
					}
					bestTime = 999;
					drawGraph();
					try {
						screenGraphics.setColor(0xFFFFFF);
						screenGraphics.setFont(boldFont);
						screenGraphics.fillRoundRect(7, 22, 120, 60, 6, 6);
						screenGraphics.setColor(0);
					} catch (Exception e1) {}
					// The graph holds 12 segments (0 to 11), so later indexes reuse slot 11. For
					// example, index 14 reads graphValues[33] to [35].
					int segment = elapsedSeconds > 11 ? 11 : elapsedSeconds;
					if (graphValues[segment * 3] == 999.0F) {
						try {
							screenGraphics.drawString((int) graphValues[segment * 3 + 1] + ":"
									+ (int) graphValues[segment * 3 + 2], width / 2, 50, Graphics.TOP | Graphics.HCENTER);
						} catch (Exception e1) {}
						break;
					}
					StringBuffer buffer = new StringBuffer();
					if (elapsedSeconds == lastSegment) {
						if (((short[]) ConfigStore.current.values[13])[0] < 10) {
							buffer.append("0");
						}
						buffer.append(((short[]) ConfigStore.current.values[13])[0]);
						buffer.append(":");
						if (((byte[]) ConfigStore.current.values[14])[0] < 10) {
							buffer.append("0");
						}
						buffer.append(((byte[]) ConfigStore.current.values[14])[0]);
						buffer.append(":");
						if (((byte[]) ConfigStore.current.values[15])[0] < 10) {
							buffer.append("0");
						}
						buffer.append(((byte[]) ConfigStore.current.values[15])[0]);
					} else {
						long totalSeconds = this.durationSeconds;
						// Seconds are formatted as hh:mm:ss with zero padding. For example, 3725
						// shows as 01:02:05.
						byte seconds = (byte) (int) (totalSeconds % 60L);
						long totalMinutes = (totalSeconds - seconds) / 60L;
						int hours = (int) (totalMinutes / 60L);
						int minutes = (int) (totalMinutes % 60L);
						if (hours < 10) {
							buffer.append("0");
						}
						buffer.append(hours);
						buffer.append(":");
						if (minutes < 10) {
							buffer.append("0");
						}
						buffer.append(minutes);
						buffer.append(":");
						if (seconds < 10) {
							buffer.append("0");
						}
						buffer.append(seconds);
					}
					try {
						screenGraphics.drawString(StringTable.get(64) + ":" + buffer, width / 2, 23,
								Graphics.TOP | Graphics.HCENTER);
						screenGraphics.setFont(smallFont);
					} catch (Exception e1) {}
					buffer.setLength(0);
					if (elapsedSeconds == lastSegment) {
						if (((byte[]) BikeOMeter.settings.values[6])[0] == 0) {
							buffer.append(formatNumber(BikeOMeter.engine.maxSpeed, 1));
							buffer.append("km/h");
						} else {
							buffer.append(formatNumber(BikeOMeter.engine.maxSpeed * 0.6213712F, 1));
							buffer.append("mph");
						}
					} else if (((byte[]) BikeOMeter.settings.values[6])[0] == 0) {
						buffer.append(formatNumber(graphValues[segment * 3 + 2], 1));
						buffer.append("km/h");
					} else {
						buffer.append(formatNumber(graphValues[segment * 3 + 2] * 0.6213712F, 1));
						buffer.append("mph");
					}
					try {
						screenGraphics.drawString(StringTable.get(236) + ": " + buffer, 10, 40,
								Graphics.TOP | Graphics.LEFT);
					} catch (Exception e1) {}
					buffer.setLength(0);
					if (elapsedSeconds == lastSegment) {
						// Average speed is distance divided by hours. For example, 30 km in
						// 5400000 ms gives 30 / 1.5 = 20 km/h. The division is integer first, so
						// an elapsed time under 1 s divides by zero.
						float avgSpeed = (float) (BikeOMeter.engine.totalDistance
								/ (BikeOMeter.engine.elapsedTime / 1000L / 3600.0));
						if (((byte[]) BikeOMeter.settings.values[6])[0] == 0) {
							buffer.append(formatNumber(avgSpeed, 1));
							buffer.append("km/h");
						} else {
							buffer.append(formatNumber(avgSpeed * 0.6213712F, 1));
							buffer.append("mph");
						}
					} else if (((byte[]) BikeOMeter.settings.values[6])[0] == 0) {
						buffer.append(formatNumber(graphValues[segment * 3], 1));
						buffer.append("km/h");
					} else {
						buffer.append(formatNumber(graphValues[segment * 3] * 0.6213712F, 1));
						buffer.append("mph");
					}
					try {
						screenGraphics.drawString(StringTable.get(235) + ": " + buffer, 10, 52,
								Graphics.TOP | Graphics.LEFT);
					} catch (Exception e1) {}
					// A segment's distance is its average speed times the hours up to the end of
					// that segment. For example, 18 km/h at segment index 1 with 10-minute
					// segments gives 18 × 1200 / 3600 = 6.
					float rideDistance = graphValues[segment * 3 + 1]
							* ((elapsedSeconds + 1) * ((short[]) ConfigStore.current.values[29])[0] * 60 / 3600.0F);
					buffer.setLength(0);
					if (elapsedSeconds == lastSegment) {
						rideDistance = MathUtil.combine(((short[]) ConfigStore.current.values[16])[0],
								((byte[]) ConfigStore.current.values[17])[0]);
					}
					if (elapsedSeconds > 0) {
						BikeOMeter.configScreen.getStats().previousDistanceText = formatNumber(
								graphValues[(segment - 1) * 3 + 1]
								* (elapsedSeconds * ((short[]) ConfigStore.current.values[29])[0] * 60 / 3600.0F), 2);
					} else {
						BikeOMeter.configScreen.getStats().previousDistanceText = "0.00";
					}
					BikeOMeter.configScreen.getStats().distanceText = formatNumber(rideDistance, 2);
					if (((byte[]) BikeOMeter.settings.values[6])[0] == 0) {
						buffer.append(formatNumber(rideDistance, 1));
						buffer.append(StringTable.get(237));
					} else {
						buffer.append(formatNumber(rideDistance * 0.6213712F, 1));
						buffer.append(StringTable.get(238));
					}
					try {
						screenGraphics.drawString(StringTable.get(87) + ": " + buffer, 10, 64,
								Graphics.TOP | Graphics.LEFT);
					} catch (Exception e1) {}
					break;
				}

				//Continue the tour from the recorded distance
				case 14:
				{
					currentDistance = MathUtil.round(MathUtil.combine(((short[]) TourData.current.values[1])[0],
							((byte[]) TourData.current.values[2])[0]), 2);
					endDistance = MathUtil.round(MathUtil.combine(((short[]) ConfigStore.current.values[16])[0],
							((byte[]) ConfigStore.current.values[17])[0]), 2);
					// The offset shifts the tour so that the chosen waypoint lines up with the
					// recorded ride distance. For example, a waypoint at 4.00 with a ride at 6.50
					// gives an offset of 2.50.
					distanceOffset = MathUtil.round(endDistance - currentDistance, 2);
					baseDistance2 = MathUtil.round(MathUtil.combine(((short[]) TourData.current.values[1])[0],
							((byte[]) TourData.current.values[2])[0]), 2) + distanceOffset;
					((byte[]) ConfigStore.current.values[26])[0] = 1;
					try {
						tourImage = Image.createImage("/tour.png");
					} catch (Exception e1) {}
					BikeOMeter.configStore.setOffset(distanceOffset);
					lastMessage = "null";
					setCommandIf((short) 14, (short) 8);
					bestTime = 999;
					frameIndex = pageCounter;
					break;
				}
				case 15:
				{
					showMessage(messageText, false);
					requestRepaint(true);
					setCommandIf((short) 15, (short) 16);
					break;
				}
				case 16:
					showMessage(messageText, false);
					break;

				//Load an already performed tour
				case 18:
				{
					showMessage(StringTable.get(83), false);
					// A "_tour" suffix opens a planned tour. Any other name opens a recorded
					// track, and isTour records which one was opened.
					if (lastMessage.endsWith("_tour")) {
						BikeOMeter.tourData.openTour(database, lastMessage);
						isTour = true;
					} else {
						BikeOMeter.tourData.openTrack(database, lastMessage);
						isTour = false;
					}
					showMessage(StringTable.get(83), false);
					selectedIndex = BikeOMeter.tourData.loadWaypoints(database, pixelIndex, distances, sectionTable,
							labelTable, 7, 1, 12);
					showMessage(StringTable.get(83), false);
					cursorFrom = 0;
					currentIndex2 = 0;
					markerOffset = 0;
					elevationIndex = 0;
					showMessage(StringTable.get(83), false);
					if (sectionTable[selectedIndex + 1] == -1) {
						dragStart = selectedIndex + 1;
					} else {
						dragStart = selectedIndex;
					}
					setCommandIf((short) 18, (short) 19);
					altMode = false;
					bestTime = 999;
					break;
				}

				//Show the waypoints of the loaded tour
				case 19:
				{
					if (bestTime != -12 && bestTime != -4 && bestTime != -26) {
						if (bestTime != 999) {
							int gameAction = getGameAction(bestTime);
							if (gameAction == RIGHT) {
								if (currentIndex2 < selectedIndex) {
									currentIndex2++;
								}
							} else if (gameAction == LEFT && currentIndex2 != 0) {
								currentIndex2--;
							}
						}
						bestTime = 999;
						backgroundLayer.paint(screenGraphics);
						bufferGraphics.fillRect(0, 0, 130, 100);
						drawLapChart();
						screenGraphics.setColor(0xFFFFFF);
						screenGraphics.setFont(boldFont);
						screenGraphics.fillRoundRect(7, 22, 120, 55, 6, 6);
						screenGraphics.setColor(0);
						StringBuffer labelBuffer = new StringBuffer();
						String[] lines = new String[5];
						labelBuffer.delete(0, labelBuffer.length());
						labelBuffer.append(labelTable[currentIndex2]);
						wrapWords(labelBuffer.toString(), lines, boldFont, 80);
						labelBuffer.delete(0, labelBuffer.length());
						labelBuffer.append(lines[0]);
						// The "(n/total)" counter is left out only for the trailing extra section
						// entry.
						if (dragStart != selectedIndex || currentIndex2 + 1 <= dragStart) {
							labelBuffer.append(" (");
							labelBuffer.append(currentIndex2 + 1);
							labelBuffer.append("/");
							labelBuffer.append(dragStart);
							labelBuffer.append(")");
						}
						screenGraphics.drawString(labelBuffer.toString(), width / 2, 25, Graphics.TOP | Graphics.HCENTER);
						screenGraphics.setFont(smallFont);
						StringBuffer valueBuffer = new StringBuffer();
						valueBuffer.append(StringTable.get(176));
						valueBuffer.append(" : ");
						if (((byte[]) BikeOMeter.settings.values[6])[0] == 0) {
							valueBuffer.append(formatNumber(pixelIndex[currentIndex2], 2));
							valueBuffer.append(StringTable.get(241));
						} else {
							// 3.28084 converts metres to feet. For example, 100 m shows as 328.08.
							valueBuffer.append(formatNumber(pixelIndex[currentIndex2] * 3.28084F, 2));
							valueBuffer.append(StringTable.get(240));
						}
						screenGraphics.drawString(valueBuffer.toString(), width / 2, 43, Graphics.TOP | Graphics.HCENTER);
						valueBuffer.delete(0, valueBuffer.length());
						valueBuffer.append(StringTable.get(87));
						valueBuffer.append(" : ");
						if (((byte[]) BikeOMeter.settings.values[6])[0] == 0) {
							valueBuffer.append(formatNumber(distances[currentIndex2] / 1000.0F, 2));
							valueBuffer.append(StringTable.get(237));
						} else {
							valueBuffer.append(formatNumber(distances[currentIndex2] / 1000.0F * 0.6213712F, 2));
							valueBuffer.append(StringTable.get(238));
						}
						screenGraphics.drawString(valueBuffer.toString(), width / 2, 56, Graphics.TOP | Graphics.HCENTER);
						break;
					}
					// After the dialog, viewing goes on to route setup in state 6. Otherwise a
					// tour returns to the previous displayable, and a track goes to state 9.
					if (dialogShown) {
						setCommandIf((short) 19, (short) 6);
						showMessage(StringTable.get(83), false);
						dialogShown = false;
						break;
					}
					if (isTour) {
						lastMessage = "null";
						BikeOMeter.current = currentDisplayable;
						BikeOMeter.display.setCurrent(currentDisplayable);
						setCommandIf((short) 19, (short) -1);
						break;
					}
					lastMessage = "null";
					setCommandIf((short) 19, (short) 9);
					break;
				}
				case 20:
					// The pairs of transfer states share one pattern. The even state starts the
					// queue once it accepts, and the odd state polls status(). A negative status
					// means still running, 4 leads to the success handler and 5 to the failure
					// handler.
					if (inputQueue.start()) {
						setCommandIf((short) 20, (short) 21);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 21:
				{
					byte status = inputQueue.status();
					// Any non-negative status other than 4 or 5 leaves the state unchanged, so it
					// is polled again.
					if (status > -1) {
						if (status == 4) {
							if (setCommandIf((short) 21, (short) -1)) {
								getSettings().uploadSucceeded();
							}
							break;
						}
						if (status == 5 && setCommandIf((short) 21, (short) -1)) {
							getSettings().transferFailed();
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 22:
					if (inputQueue.start()) {
						setCommandIf((short) 22, (short) 23);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 23:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							if (setCommandIf((short) 23, (short) -1)) {
								getSettings().downloadSucceeded();
							}
							break;
						}
						if (status == 5 && setCommandIf((short) 23, (short) -1)) {
							getSettings().transferFailed();
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 24:
					if (inputQueue.start()) {
						setCommandIf((short) 24, (short) 25);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 25:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							if (setCommandIf((short) 25, (short) -1)) {
								getSettings().continueUpload(ConfigScreen.uploadIndex, ConfigScreen.uploadFlag);
							}
							break;
						}
						if (status == 5 && setCommandIf((short) 25, (short) -1)) {
							getSettings().uploadFailed();
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 26:
					if (inputQueue.start()) {
						setCommandIf((short) 26, (short) 27);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 27:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							if (setCommandIf((short) 27, (short) -1)) {
								BikeOMeter.configScreen.getStats().finishUpload();
							}
							break;
						}
						if (status == 5 && setCommandIf((short) 27, (short) -1)) {
							BikeOMeter.configScreen.getStats().finishUpload();
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 28:
					if (inputQueue.start()) {
						setCommandIf((short) 28, (short) 29);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 29:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							if (setCommandIf((short) 29, (short) -1)) {
								BikeOMeter.configScreen.getStats().finishSync();
							}
							break;
						}
						if (status == 5 && setCommandIf((short) 29, (short) -1)) {
							BikeOMeter.configScreen.getStats().finishSync();
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 30:
					if (inputQueue.start()) {
						setCommandIf((short) 30, (short) 31);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 31:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							if (setCommandIf((short) 31, (short) -1)) {
								getSettings().syncSucceeded();
							}
							break;
						}
						if (status == 5 && setCommandIf((short) 31, (short) -1)) {
							getSettings().syncFailed();
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 32:
					if (inputQueue.start()) {
						setCommandIf((short) 32, (short) 33);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 33:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							if (setCommandIf((short) 33, (short) -1)) {
								BikeOMeter.configScreen.getStats().sendSucceeded();
							}
							break;
						}
						if (status == 5 && setCommandIf((short) 33, (short) -1)) {
							BikeOMeter.configScreen.getStats().sendFailed();
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 34:
					if (inputQueue.start()) {
						setCommandIf((short) 34, (short) 35);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 35:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							if (setCommandIf((short) 35, (short) -1)) {
								BikeOMeter.configScreen.getStats().shareSucceeded();
							}
							break;
						}
						if (status == 5 && setCommandIf((short) 35, (short) -1)) {
							BikeOMeter.configScreen.getStats().sendFailed();
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 36:
					if (inputQueue.start()) {
						setCommandIf((short) 36, (short) 37);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 37:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							if (setCommandIf((short) 37, (short) -1)) {
								BikeOMeter.configScreen.getMainMenu().finishImport(true);
							}
							break;
						}
						if (status == 5 && setCommandIf((short) 37, (short) -1)) {
							BikeOMeter.configScreen.getMainMenu().finishImport(true);
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 38:
					if (inputQueue.start()) {
						setCommandIf((short) 38, (short) 39);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 39:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							setCommandIf((short) 39, (short) 36);
							break;
						}
						if (status == 5) {
							setCommandIf((short) 39, (short) 36);
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 40:
					if (inputQueue.start()) {
						setCommandIf((short) 40, (short) 41);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 41:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							setCommandIf((short) 41, (short) 36);
							break;
						}
						if (status == 5) {
							setCommandIf((short) 41, (short) 36);
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 42:
					if (inputQueue.start()) {
						setCommandIf((short) 42, (short) 43);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 43:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							if (setCommandIf((short) 43, (short) -1)) {
								BikeOMeter.configScreen.getMainMenu().importSucceeded();
							}
							break;
						}
						if (status == 5 && setCommandIf((short) 43, (short) -1)) {
							BikeOMeter.configScreen.getMainMenu().importFailed();
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 44:
					if (inputQueue.start()) {
						setCommandIf((short) 44, (short) 45);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 45:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							if (setCommandIf((short) 45, (short) -1)) {
								BikeOMeter.configScreen.getMainMenu().exportSucceeded();
							}
							break;
						}
						if (status == 5 && setCommandIf((short) 45, (short) -1)) {
							BikeOMeter.configScreen.getMainMenu().exportFailed();
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 46:
					if (inputQueue.start()) {
						setCommandIf((short) 46, (short) 47);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 47:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							if (setCommandIf((short) 47, (short) -1)) {
								BikeOMeter.configScreen.getMainMenu().backupSucceeded();
							}
							break;
						}
						if (status == 5 && setCommandIf((short) 47, (short) -1)) {
							BikeOMeter.configScreen.getMainMenu().backupFailed();
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 48:
					if (inputQueue.start()) {
						setCommandIf((short) 48, (short) 49);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 49:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							if (setCommandIf((short) 49, (short) -1)) {
								BikeOMeter.configScreen.getFileScreen().deleteSucceeded();
							}
							break;
						}
						if (status == 5 && setCommandIf((short) 49, (short) -1)) {
							BikeOMeter.configScreen.getFileScreen().deleteFailed();
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 50:
					if (inputQueue.start()) {
						setCommandIf((short) 50, (short) 51);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 51:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							if (setCommandIf((short) 51, (short) -1)) {
								BikeOMeter.configScreen.getReportScreen().show();
							}
							break;
						}
						if (status == 5 && setCommandIf((short) 51, (short) -1)) {
							BikeOMeter.configScreen.getReportScreen().sendFailed();
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 53:
				{
					showMessage(StringTable.get(44), true);
					requestRepaint(true);
					BikeOMeter.current = this;
					display.setCurrent(this);
					if (inputQueue.start()) {
						setCommandIf((short) 53, (short) 54);
						break;
					}
					// While the queue has not started, only a -12 or -4 key cancels the wait. The
					// key is then replaced with -1 so the next state does not read it as another
					// cancel.
					if (bestTime != -12 && bestTime != -4) {
						break;
					}
					setCommandIf((short) 53, (short) 57);
					bestTime = -1;
					getTourMenu().cancelLoading();
					break;
				}
				case 54:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							setCommandIf((short) 54, (short) 55);
							getTourMenu().loadingSucceeded();
							break;
						}
						if (status == 5) {
							setCommandIf((short) 54, (short) 56);
							getTourMenu().showError(inputQueue.error());
						}
						break;
					}
					if (bestTime != -12 && bestTime != -4) {
						showMessage(StringTable.get(44), true);
						break;
					}
					setCommandIf((short) 54, (short) 57);
					getTourMenu().cancelLoading();
					bestTime = -1;
					break;
				}
				case 58:
				{
					inputQueue.cancel();
					setCommandIf((short) 58, (short) 59);
					showMessage(StringTable.get(83), false);
					requestRepaint(true);
					BikeOMeter.current = this;
					display.setCurrent(this);
					break;
				}
				case 59:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							// After the cancel finishes with status 4, a second queue job is
							// started. Any other final status ends the flow straight away.
							if (inputQueue.start()) {
								setCommandIf((short) 59, (short) 60);
							}
							break;
						}
						setCommandIf((short) 59, (short) -1);
						getTourMenu().finishLoading();
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 60:
					if (inputQueue.status() > -1) {
						setCommandIf((short) 60, (short) -1);
						getTourMenu().finishLoading();
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				case 61:
					if (inputQueue.start()) {
						setCommandIf((short) 61, (short) 62);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 62:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							if (setCommandIf((short) 62, (short) -1)) {
								BikeOMeter.configScreen.getReportScreen().sendSucceeded();
							}
							break;
						}
						if (status == 5 && setCommandIf((short) 62, (short) -1)) {
							BikeOMeter.configScreen.getReportScreen().sendFailed();
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}

				//Save the ride and start a new one
				case 64:
				{
					showMessage(StringTable.get(83), false);
					requestRepaint(false);
					// The receiver is paused again on every spin, and the save waits until it is
					// idle, so no fix is written while the store is saved.
					BikeOMeter.engine.receiver.paused = true;

					//Wait until the receiver is idle
					while (!BikeOMeter.engine.receiver.idle) {
						BikeOMeter.engine.receiver.paused = true;
						Thread.yield();
					}
					short saveResult = (short) BikeOMeter.configStore.save();
					showMessage(StringTable.get(83), false);
					requestRepaint(false);
					if (saveResult == -2) {
						BikeOMeter.configScreen.showTimedMessage(StringTable.get(34), null, this, 1000);
					} else if (saveResult == -1 || saveResult == -3) {
						BikeOMeter.configScreen.showTimedMessage(StringTable.get(75), null, this, 1000);
						setCommandIf((short) 64, (short) -1);
						BikeOMeter.configScreen.getFileScreen().show();
						break;
					}
					showMessage(StringTable.get(83), false);
					requestRepaint(false);
					MarkerLog.clear();
					BikeOMeter.engine.clear();
					showMessage(StringTable.get(83), false);
					requestRepaint(false);
					resetTrip();
					BikeOMeter.current = BikeOMeter.mainCanvas;
					BikeOMeter.mainCanvas.activate();
					setCommandIf((short) 64, (short) 3);
					showMessage(StringTable.get(83), false);
					requestRepaint(false);
					break;
				}
				case 65:
					if (inputQueue.start()) {
						setCommandIf((short) 65, (short) 66);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 66:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							if (setCommandIf((short) 66, (short) -1)) {
								BikeOMeter.configScreen.getReportScreen().deleteSucceeded();
							}
							break;
						}
						if (status == 5 && setCommandIf((short) 66, (short) -1)) {
							BikeOMeter.configScreen.getReportScreen().deleteFailed();
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 68:
					if (inputQueue.start()) {
						setCommandIf((short) 68, (short) 69);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 69:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							setCommandIf((short) 69, (short) 61);
							break;
						}
						if (status == 5 && setCommandIf((short) 69, (short) -1)) {
							BikeOMeter.configScreen.getReportScreen().cancel();
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 70:
					if (inputQueue.start()) {
						setCommandIf((short) 70, (short) 71);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 71:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							setCommandIf((short) 71, (short) 50);
							break;
						}
						if (status == 5 && setCommandIf((short) 71, (short) -1)) {
							BikeOMeter.configScreen.getReportScreen().cancel();
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}

				//Stop the ride
				case 73:
				{
					BikeOMeter.engine.stopRequested = true;
					BikeOMeter.engine.receiver.paused = true;
					if (altMode) {
						altMode = false;
						paused = false;
						repaintNeeded = true;
					}

					//Destroy the sound player
					if (audioPlayer != null) {
						try {
							audioPlayer.close();
						} catch (Exception e1) {}
					}
					connected = false;
					BikeOMeter.configStore.close(true);
					BikeOMeter.configScreen.getStats().distanceText = "" + BikeOMeter.engine.values[3];
					BikeOMeter.configScreen.saveStats();
					logBuffer.delete(0, logBuffer.length());
					logBuffer.append(BikeOMeter.configStore.log);
					lastMessage = "null";
					resumeRoute = false;
					setCommandIf((short) 73, (short) -1);
					BikeOMeter.configScreen.getFileScreen().show();
					break;
				}
				case 76:
					if (inputQueue.start()) {
						setCommandIf((short) 76, (short) 77);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 77:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							if (setCommandIf((short) 77, (short) -1)) {
								BikeOMeter.configScreen.getStats().finishSync();
							}
							break;
						}
						if (status == 5 && setCommandIf((short) 77, (short) -1)) {
							BikeOMeter.configScreen.getStats().finishSync();
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 78:
					showMessage("Upgrading Application", false);
					BikeOMeter.current = this;
					display.setCurrent(this);
					if (inputQueue.start()) {
						setCommandIf((short) 78, (short) 79);
					}
					break;
				case 79:
					if (inputQueue.status() > -1) {
						setCommandIf((short) 79, (short) 80);
						break;
					}
					showMessage("Upgrading Application", false);
					break;
				case 80:
				{
					// On a first start the wizard handles both outcomes and the state ends idle.
					// Otherwise a GPS connection opens the cockpit, and no connection goes to the
					// file screen.
					boolean connectedToGps = BikeOMeter.engine.receiver.connect();
					if (BikeOMeter.firstStart) {
						if (connectedToGps) {
							setCommandIf((short) 80, (short) -1);
							BikeOMeter.configScreen.getWizard().finish();
							AppState.online = true;
							break;
						}
						setCommandIf((short) 80, (short) -1);
						BikeOMeter.configScreen.getWizard().showConnectionError();
						AppState.online = false;
						break;
					}
					if (connectedToGps) {
						setCommandIf((short) 80, (short) 3);
						BikeOMeter.current = this;
						BikeOMeter.display.setCurrent(this);
						break;
					}
					commandApplied = false;
					setCommandIf((short) 80, (short) -1);
					startRide();
					BikeOMeter.configScreen.getFileScreen().show();
					break;
				}
				case 81:
					if (inputQueue.start()) {
						setCommandIf((short) 81, (short) 82);
						showMessage(StringTable.get(83), false);
						requestRepaint(true);
						BikeOMeter.current = this;
						display.setCurrent(this);
					}
					break;
				case 82:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							if (setCommandIf((short) 82, (short) -1)) {
								BikeOMeter.configScreen.getMainMenu().finishRestore();
							}
							break;
						}
						if (status == 5 && setCommandIf((short) 82, (short) -1)) {
							BikeOMeter.configScreen.getMainMenu().finishRestore();
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 215:
					showMessage(StringTable.get(83), false);
					requestRepaint(true);
					BikeOMeter.current = this;
					display.setCurrent(this);
					if (inputQueue.start()) {
						setCommandIf((short) 215, (short) 216);
					}
					break;
				case 216:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							setCommandIf((short) 216, (short) 217);
							break;
						}
						if (status == 5) {
							setCommandIf((short) 216, (short) 218);
							getSettings().showError(inputQueue.error());
							break;
						}
						// Status 3 ends the transfer without either the success or the failure
						// route.
						if (status == 3) {
							setCommandIf((short) 216, (short) -1);
							getSettings().finishTransfer(false);
						}
						break;
					}
					if (bestTime == -12) {
						inputQueue.cancel();
						bestTime = -1;
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 219:
					showMessage(StringTable.get(83), false);
					requestRepaint(true);
					BikeOMeter.current = this;
					display.setCurrent(this);
					if (inputQueue.start()) {
						setCommandIf((short) 219, (short) 220);
					}
					break;
				case 220:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							setCommandIf((short) 220, (short) 221);
							break;
						}
						if (status == 5) {
							setCommandIf((short) 220, (short) 222);
							getSettings().showError(inputQueue.error());
							break;
						}
						if (status == 3) {
							setCommandIf((short) 220, (short) 217);
							getSettings().finishDownload(false);
						}
						break;
					}
					if (bestTime == -12) {
						inputQueue.cancel();
						bestTime = -1;
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 223:
					showMessage(StringTable.get(83), false);
					requestRepaint(true);
					BikeOMeter.current = this;
					display.setCurrent(this);
					if (inputQueue.start()) {
						setCommandIf((short) 223, (short) 224);
					}
					break;
				case 224:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							setCommandIf((short) 224, (short) 225);
							break;
						}
						if (status == 5) {
							setCommandIf((short) 224, (short) 226);
							getSettings().showError(inputQueue.error());
							break;
						}
						if (status == 3) {
							setCommandIf((short) 224, (short) 221);
							getSettings().finishSync(false);
						}
						break;
					}
					if (bestTime == -12) {
						inputQueue.cancel();
						bestTime = -1;
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 227:
					showMessage(StringTable.get(83), false);
					requestRepaint(true);
					BikeOMeter.current = this;
					display.setCurrent(this);
					if (inputQueue.start()) {
						setCommandIf((short) 227, (short) 228);
					}
					break;
				case 228:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							setCommandIf((short) 228, (short) 229);
							break;
						}
						if (status == 5) {
							setCommandIf((short) 228, (short) 230);
							getSettings().showError(inputQueue.error());
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 233:
				{
					showMessage(StringTable.get(0), true);
					requestRepaint(true);
					BikeOMeter.current = this;
					display.setCurrent(this);
					if (inputQueue.start()) {
						setCommandIf((short) 233, (short) 234);
						break;
					}
					if (bestTime != -12 && bestTime != -4) {
						break;
					}
					bestTime = -1;
					setCommandIf((short) 233, (short) 265);
					getSettings().cancelLogin();
					break;
				}
				case 234:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							setCommandIf((short) 234, (short) 235);
							getSettings().loginSucceeded();
							break;
						}
						if (status == 5) {
							setCommandIf((short) 234, (short) 236);
							getSettings().showError(inputQueue.error());
						}
						break;
					}
					if (bestTime != -12 && bestTime != -4) {
						showMessage(StringTable.get(0), true);
						break;
					}
					setCommandIf((short) 234, (short) 265);
					getSettings().cancelLogin();
					bestTime = -1;
					break;
				}
				case 237:
				{
					showMessage(StringTable.get(156), true);
					requestRepaint(true);
					BikeOMeter.current = this;
					display.setCurrent(this);
					if (inputQueue.start()) {
						setCommandIf((short) 237, (short) 238);
						break;
					}
					if (bestTime != -12 && bestTime != -4) {
						break;
					}
					setCommandIf((short) 237, (short) 257);
					getSettings().cancelRegistration();
					bestTime = -1;
					break;
				}
				case 238:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							setCommandIf((short) 238, (short) 239);
							getSettings().registrationSucceeded();
							break;
						}
						if (status == 5) {
							setCommandIf((short) 238, (short) 240);
							getSettings().showError(inputQueue.error());
						}
						break;
					}
					if (bestTime != -12 && bestTime != -4) {
						showMessage(StringTable.get(156), true);
						break;
					}
					setCommandIf((short) 238, (short) 257);
					getSettings().cancelRegistration();
					bestTime = -1;
					break;
				}
				case 241:
					showMessage(StringTable.get(83), false);
					requestRepaint(true);
					BikeOMeter.current = this;
					display.setCurrent(this);
					if (inputQueue.start()) {
						setCommandIf((short) 241, (short) 242);
					}
					break;
				case 242:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							setCommandIf((short) 242, (short) 243);
							break;
						}
						if (status == 5) {
							setCommandIf((short) 242, (short) 245);
							getSettings().showError(inputQueue.error());
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 246:
				{
					showMessage(StringTable.get(232), true);
					requestRepaint(true);
					BikeOMeter.current = this;
					display.setCurrent(this);
					if (inputQueue.start()) {
						setCommandIf((short) 246, (short) 247);
						break;
					}
					if (bestTime != -12 && bestTime != -4) {
						break;
					}
					bestTime = -1;
					setCommandIf((short) 246, (short) 261);
					getSettings().cancelPasswordReset();
					break;
				}
				case 247:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							setCommandIf((short) 247, (short) 248);
							getSettings().passwordResetSucceeded();
							break;
						}
						if (status == 5) {
							setCommandIf((short) 247, (short) 249);
							getSettings().showError(inputQueue.error());
						}
						break;
					}
					if (bestTime != -12 && bestTime != -4) {
						showMessage(StringTable.get(232), true);
						break;
					}
					setCommandIf((short) 247, (short) 261);
					getSettings().cancelPasswordReset();
					bestTime = -1;
					break;
				}
				case 251:
				{
					showMessage(StringTable.get(0), true);
					requestRepaint(true);
					BikeOMeter.current = this;
					display.setCurrent(this);
					if (inputQueue.start()) {
						setCommandIf((short) 251, (short) 252);
						break;
					}
					if (bestTime != -12 && bestTime != -4) {
						break;
					}
					bestTime = -1;
					setCommandIf((short) 251, (short) 271);
					getSettings().cancelLogin();
					break;
				}
				case 252:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							setCommandIf((short) 252, (short) 289);
							inputQueue.start();
							break;
						}
						if (status == 5) {
							setCommandIf((short) 252, (short) 236);
							getSettings().showError(inputQueue.error());
						}
						break;
					}
					if (bestTime != -12 && bestTime != -4) {
						showMessage(StringTable.get(0), true);
						break;
					}
					setCommandIf((short) 252, (short) 271);
					getSettings().cancelLogin();
					bestTime = -1;
					break;
				}
				case 255:
				{
					showMessage(StringTable.get(232), true);
					requestRepaint(true);
					BikeOMeter.current = this;
					display.setCurrent(this);
					if (inputQueue.start()) {
						setCommandIf((short) 255, (short) 256);
						break;
					}
					if (bestTime != -12 && bestTime != -4) {
						break;
					}
					bestTime = -1;
					setCommandIf((short) 255, (short) 272);
					getSettings().cancelPasswordReset();
					break;
				}
				case 256:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							setCommandIf((short) 256, (short) 285);
							inputQueue.start();
							break;
						}
						if (status == 5) {
							setCommandIf((short) 256, (short) 249);
							getSettings().showError(inputQueue.error());
						}
						break;
					}
					if (bestTime != -12 && bestTime != -4) {
						showMessage(StringTable.get(232), true);
						break;
					}
					setCommandIf((short) 256, (short) 272);
					getSettings().cancelPasswordReset();
					bestTime = -1;
					break;
				}
				case 258:
				{
					inputQueue.cancel();
					setCommandIf((short) 258, (short) 259);
					showMessage(StringTable.get(83), false);
					requestRepaint(true);
					BikeOMeter.current = this;
					display.setCurrent(this);
					break;
				}
				case 259:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							if (inputQueue.start()) {
								setCommandIf((short) 259, (short) 260);
							}
							break;
						}
						setCommandIf((short) 259, (short) -1);
						getSettings().finishTransfer(false);
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 260:
					if (inputQueue.status() > -1) {
						setCommandIf((short) 260, (short) -1);
						getSettings().finishTransfer(false);
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				case 262:
				{
					inputQueue.cancel();
					setCommandIf((short) 262, (short) 263);
					showMessage(StringTable.get(83), false);
					requestRepaint(true);
					BikeOMeter.current = this;
					display.setCurrent(this);
					break;
				}
				case 263:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							if (inputQueue.start()) {
								setCommandIf((short) 263, (short) 264);
							}
							break;
						}
						setCommandIf((short) 263, (short) -1);
						getSettings().finishTransfer(false);
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 264:
					if (inputQueue.status() > -1) {
						setCommandIf((short) 264, (short) -1);
						getSettings().finishTransfer(false);
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				case 266:
				{
					inputQueue.cancel();
					setCommandIf((short) 266, (short) 267);
					showMessage(StringTable.get(83), false);
					requestRepaint(true);
					BikeOMeter.current = this;
					display.setCurrent(this);
					break;
				}
				case 267:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							if (inputQueue.start()) {
								setCommandIf((short) 267, (short) 268);
							}
							break;
						}
						setCommandIf((short) 267, (short) -1);
						getSettings().finishTransfer(false);
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				}
				case 268:
					if (inputQueue.status() > -1) {
						setCommandIf((short) 268, (short) -1);
						getSettings().finishTransfer(false);
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				case 275:
				{
					showMessage(StringTable.get(156), true);
					requestRepaint(true);
					BikeOMeter.current = this;
					display.setCurrent(this);
					if (inputQueue.start()) {
						setCommandIf((short) 275, (short) 276);
						break;
					}
					if (bestTime != -12 && bestTime != -4) {
						break;
					}
					setCommandIf((short) 275, (short) 277);
					getSettings().cancelRegistration();
					bestTime = -1;
					break;
				}
				case 276:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							setCommandIf((short) 276, (short) 281);
							inputQueue.start();
							break;
						}
						if (status == 5) {
							setCommandIf((short) 276, (short) 240);
							getSettings().showError(inputQueue.error());
						}
						break;
					}
					if (bestTime != -12 && bestTime != -4) {
						showMessage(StringTable.get(156), true);
						break;
					}
					setCommandIf((short) 276, (short) 277);
					getSettings().cancelRegistration();
					bestTime = -1;
					break;
				}
				case 278:
				{
					inputQueue.cancel();
					setCommandIf((short) 278, (short) 279);
					showMessage(StringTable.get(83), false);
					requestRepaint(true);
					BikeOMeter.current = this;
					display.setCurrent(this);
					break;
				}
				case 279:
					if (inputQueue.status() > -1) {
						if (inputQueue.start()) {
							setCommandIf((short) 279, (short) 280);
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				case 280:
					if (inputQueue.status() > -1) {
						setCommandIf((short) 280, (short) -1);
						getSettings().finishTransfer(false);
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				case 281:
					if (inputQueue.status() > -1) {
						setCommandIf((short) 281, (short) 239);
						getSettings().registrationSucceeded();
						break;
					}
					showMessage(StringTable.get(156), false);
					break;
				case 282:
				{
					inputQueue.cancel();
					setCommandIf((short) 282, (short) 283);
					showMessage(StringTable.get(83), false);
					requestRepaint(true);
					BikeOMeter.current = this;
					display.setCurrent(this);
					break;
				}
				case 283:
					if (inputQueue.status() > -1) {
						if (inputQueue.start()) {
							setCommandIf((short) 283, (short) 284);
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				case 284:
					if (inputQueue.status() > -1) {
						setCommandIf((short) 284, (short) -1);
						getSettings().finishTransfer(false);
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				case 285:
					if (inputQueue.status() > -1) {
						setCommandIf((short) 285, (short) 248);
						getSettings().passwordResetSucceeded();
						break;
					}
					showMessage(StringTable.get(232), false);
					break;
				case 286:
				{
					inputQueue.cancel();
					setCommandIf((short) 286, (short) 287);
					showMessage(StringTable.get(83), false);
					requestRepaint(true);
					BikeOMeter.current = this;
					display.setCurrent(this);
					break;
				}
				case 287:
					if (inputQueue.status() > -1) {
						if (inputQueue.start()) {
							setCommandIf((short) 287, (short) 288);
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				case 288:
					if (inputQueue.status() > -1) {
						setCommandIf((short) 288, (short) -1);
						getSettings().finishTransfer(false);
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				case 289:
					if (inputQueue.status() > -1) {
						setCommandIf((short) 289, (short) 235);
						getSettings().loginSucceeded();
						break;
					}
					showMessage(StringTable.get(0), false);
					break;
				case 302:
				{
					showMessage(StringTable.get(44), true);
					requestRepaint(true);
					BikeOMeter.current = this;
					display.setCurrent(this);
					if (inputQueue.start()) {
						setCommandIf((short) 302, (short) 303);
						break;
					}
					if (bestTime != -12 && bestTime != -4) {
						break;
					}
					bestTime = -1;
					setCommandIf((short) 303, (short) 304);
					getTourMenu().cancelLoading();
					break;
				}
				case 303:
				{
					byte status = inputQueue.status();
					if (status > -1) {
						if (status == 4) {
							setCommandIf((short) 303, (short) 308);
							inputQueue.start();
							break;
						}
						if (status == 5) {
							setCommandIf((short) 303, (short) 56);
							getTourMenu().showError(inputQueue.error());
						}
						break;
					}
					if (bestTime != -12 && bestTime != -4) {
						showMessage(StringTable.get(44), true);
						break;
					}
					setCommandIf((short) 303, (short) 304);
					getTourMenu().cancelLoading();
					bestTime = -1;
					break;
				}
				case 305:
				{
					inputQueue.cancel();
					setCommandIf((short) 305, (short) 306);
					showMessage(StringTable.get(83), false);
					requestRepaint(true);
					BikeOMeter.current = this;
					display.setCurrent(this);
					break;
				}
				case 306:
					if (inputQueue.status() > -1) {
						if (inputQueue.start()) {
							setCommandIf((short) 306, (short) 307);
						}
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				case 307:
					if (inputQueue.status() > -1) {
						setCommandIf((short) 307, (short) -1);
						getTourMenu().finishLoading();
						break;
					}
					showMessage(StringTable.get(83), false);
					break;
				case 308:
					if (inputQueue.status() > -1) {
						setCommandIf((short) 308, (short) 55);
						getTourMenu().loadingSucceeded();
						break;
					}
					showMessage(StringTable.get(44), false);
					break;
				case 401:
				{
					BikeOMeter.configScreen.getFileScreen().show();
					setCommandIf((short) 401, (short) -1);
					break;
				}
				case 402:
				{
					getSettings().applyChanges();
					setCommandIf((short) 402, (short) -1);
					break;
				}
				case 403:
				{
					getSettings().prepareUpload();
					setCommandIf((short) 403, (short) 24);
					break;
				}
				case 412:
					if (BikeOMeter.configScreen.getStats().pollUpload()) {
						setCommandIf((short) 412, (short) -1);
					}
					break;
				case 413:
				{
					BikeOMeter.configScreen.getStats().refresh();
					setCommandIf((short) 413, (short) -1);
					break;
				}
				case 415:
					if (BikeOMeter.configScreen.getStats().pollSend()) {
						setCommandIf((short) 415, (short) -1);
					}
					break;
				case 416:
					if (BikeOMeter.configScreen.getStats().pollShare()) {
						setCommandIf((short) 416, (short) -1);
					}
					break;
				case 417:
					if (BikeOMeter.configScreen.getStats().pollSync()) {
						setCommandIf((short) 417, (short) -1);
					}
					break;
				case 418:
					if (BikeOMeter.configScreen.getStats().pollExport()) {
						setCommandIf((short) 418, (short) -1);
					}
					break;
				case 500:
				{
					BikeOMeter.current = getSettings().form;
					ConfigScreen.activeForm = 15;
					BikeOMeter.display.setCurrent(getSettings().form);
					getSettings().showForm();
					setCommandIf((short) 500, (short) -1);
					break;
				}
				case 502:
				{
					BikeOMeter.configScreen.userForm.setEditing(false);
					// The altitude is raised to the configured minimum before saving, so a stored
					// value is never below it.
					if (BikeOMeter.configScreen.userForm.altitude < ConfigScreen.minAltitude) {
						BikeOMeter.configScreen.userForm.setAltitude(ConfigScreen.minAltitude);
					}
					BikeOMeter.configScreen.userForm.save();
					setCommandIf((short) 502, (short) -1);
					break;
				}
				case 503:
				{
					if (BikeOMeter.configScreen.userForm.submit() == ConfigScreen.statusOk) {
						setCommandIf((short) 503, (short) 22);
						break;
					}
					setCommandIf((short) 503, (short) -1);
					break;
				}
				case 504:
				{
					showMessage(StringTable.get(83), false);
					requestRepaint(true);
					showMessage(StringTable.get(83), false);
					System.gc();
					BikeOMeter.configScreen.userForm.readFields();
					showMessage(StringTable.get(83), false);
					setCommandIf((short) 504, (short) 24);
					break;
				}
				case 505:
				{
					showMessage(StringTable.get(83), false);
					requestRepaint(true);
					BikeOMeter.configScreen.userForm.verifyLogin();
					setCommandIf((short) 505, (short) 42);
					break;
				}
				case 506:
				{
					showMessage(StringTable.get(83), false);
					requestRepaint(true);
					BikeOMeter.configScreen.userForm.verifyLogin();
					BikeOMeter.configScreen.userForm.login(true);
					setCommandIf((short) 506, (short) -1);
					break;
				}
				case 507:
				{
					if (BikeOMeter.configScreen.userForm.submit() == ConfigScreen.statusOk) {
						setCommandIf((short) 507, (short) 20);
						break;
					}
					setCommandIf((short) 507, (short) -1);
					break;
				}
				case 508:
				{
					BikeOMeter.configScreen.userForm.discard();
					setCommandIf((short) 508, (short) -1);
					break;
				}
				case 509:
				{
					showMessage(StringTable.get(83), false);
					requestRepaint(true);

					//Check if the tour history should be stored
					if (BikeOMeter.configScreen.userForm.keepHistory) {
						// Keeping history without a saved password needs one to be entered. If the
						// field is empty, the upload is not started.
						if (!BikeOMeter.configScreen.userForm.passwordSaved
								&& BikeOMeter.configScreen.passwordField.getString().trim().length() == 0) {
							BikeOMeter.configScreen.showInfo("", StringTable.get(217), (short) 20,
									BikeOMeter.configScreen.userForm);
							setCommandIf((short) 509, (short) -1);
							break;
						}
						if (!BikeOMeter.configScreen.userForm.passwordSaved
								&& BikeOMeter.configScreen.passwordField.getString().trim().length() > 0) {
							BikeOMeter.configScreen.tourNames.storePassword(BikeOMeter.database,
									BikeOMeter.configScreen.passwordField.getString().trim(),
									BikeOMeter.configScreen.tourName + "_tour");
							BikeOMeter.configScreen.userForm.passwordSaved = true;
						}
					}
					showMessage(StringTable.get(83), false);
					requestRepaint(true);
					BikeOMeter.configScreen.userForm.readFields();
					BikeOMeter.configScreen.userForm.userName.delete(0,
							BikeOMeter.configScreen.userForm.userName.length());
					BikeOMeter.configScreen.userForm.userName.append(BikeOMeter.configScreen.nameField.getText().trim());
					BikeOMeter.configScreen.userForm.category = (byte) BikeOMeter.configScreen.categoryChoice
							.getSelectedIndex();
					BikeOMeter.configScreen.formMode = 28;
					showMessage(StringTable.get(83), false);
					requestRepaint(true);
					System.gc();
					ConfigScreen.uploadFlag = false;
					ConfigScreen.uploadIndex = 0;
					setCommandIf((short) 509, (short) 24);
					break;
				}
				case 510:
				{
					BikeOMeter.configScreen.nameField.setText(BikeOMeter.configScreen.userForm.userName.toString());
					BikeOMeter.configScreen.fillChoice(BikeOMeter.configScreen.categoryChoice, ConfigScreen.categoryNames);
					BikeOMeter.configScreen.categoryChoice.setLabel(StringTable.get(148));
					BikeOMeter.configScreen.categoryChoice.setSelectedIndex(BikeOMeter.configScreen.userForm.category,
							true);
					BikeOMeter.configScreen.userForm.updateFavorite();
					if (BikeOMeter.configScreen.formMode == 29) {
						BikeOMeter.configScreen.userForm.showEditor();
					} else {
						BikeOMeter.configScreen.userForm.showCreator();
					}
					setCommandIf((short) 510, (short) -1);
					break;
				}
				case 511:
				{
					BikeOMeter.configScreen.getStats().store();
					BikeOMeter.configScreen.getStats().display();
					setCommandIf((short) 511, (short) -1);
					break;
				}
				case 513:
				{
					BikeOMeter.configScreen.routeBrowser.loadRoutes();
					setCommandIf((short) 513, (short) -1);
					break;
				}
				case 514:
				{
					BikeOMeter.configScreen.routeBrowser.prepareDownload();
					setCommandIf((short) 514, (short) 30);
					break;
				}
				case 515:
					if (BikeOMeter.configScreen.routeBrowser.pollRoutes()) {
						setCommandIf((short) 515, (short) -1);
					}
					break;
				case 516:
					if (BikeOMeter.configScreen.routeBrowser.pollDetails()) {
						setCommandIf((short) 516, (short) -1);
					}
					break;
				case 517:
				{
					System.gc();
					BikeOMeter.configScreen.routeBrowser.clearCache();
					setCommandIf((short) 517, (short) -1);
					break;
				}
				case 518:
				{
					BikeOMeter.configScreen.routeBrowser.openSelected();
					setCommandIf((short) 518, (short) -1);
					break;
				}
				case 519:
					if (BikeOMeter.configScreen.routeBrowser.pollDownload()) {
						setCommandIf((short) 519, (short) -1);
					}
					break;
				default:
					break;
				}

				//Draw the buttons on the screens that show them
				if (commandId == 4 || commandId == 10 || commandId == 7 || commandId == 19) {
					drawButtons();
				}
				requestRepaint(false);
			} catch (Exception e1) {}
		}
	}
}
