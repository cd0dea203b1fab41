package com.velrerix.bikeometer;

import com.velrerix.dbms.RecordDatabase;
import java.io.IOException;
import java.util.Calendar;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Cockpit screen: renders the ride display into an off-screen buffer that paint() copies to the screen.
/**
 * Worker thread and canvas for the cockpit. run() polls the shared screenId every 80 ms and
 * executes one step of the state it names. Many states move on through transitionState, so one pass
 * of the loop handles at most one state.
 */
public class CockpitCanvas extends Canvas implements Runnable, CommandListener
{
  
   /**
    * Two bar fill colours for the speed graphs; the graph routines flip colorIndex with XOR 1
    * after each bar, so neighbouring bars alternate between these two entries.
    */
   private static final int[] barColors = {0x66FF00, 0x33CC00};
   private static final int[] GAUGE_COLORS= new int[]{0x21217B,0xB5D621, 0x7B7B84,0x7B7B84,0x7B7B84 };
   /**
    * Six colours for the animated progress bar in showMessage; needleIndex wraps from 5 back to 0,
    * so the array must keep exactly six entries or the bar indexes past its end.
    */
   private static final int[] needleColors = {0xFDBA77,0xFC8D1F,0xC86502,0xC86502,0xFC8D1F,0xFDBA77 };
   private static final int[] barHeights = {75, 75, 75, 75, 75, 75, 75, 75, 75, 75};

    /**
     * Mode bytes written into waypoint records through WaypointTable.addWaypoint and
     * updateWaypoint and also used as indices into iconMap and modeIcons; several share a value
     * (0, 1 or 2), so which meaning a value carries depends only on the argument slot it is passed
     * in.
     */
    public static byte MODE_CADENCE = 0;
    public static byte MODE_SPEED   = 0;
    public static byte MODE_SPLIT   = 1;
    public static byte MODE_AVG_SPEED   = 2;
    public static byte MODE_DISTANCE= 1;
    public static byte MODE_ELEVATION= 2;
    public static byte MODE_TIME = 2;
    public static byte MODE_MAX_SPEED = 5;
    public static byte MODE_LAP = 0;
    /**
     * Passed in the argument slots of WaypointTable.updateWaypoint that the current key case is
     * not setting; keys 1 to 3 fill the first slot, keys 4 to 6 the second and keys 7 and 9 the
     * third.
     */
    public static byte NO_MODE   = -1;
    /**
     * Displayable that state 19 brings back when the entry it showed was a tour; it is assigned
     * outside this class and is only read here.
     */
    public static Displayable returnScreen;
    
	private long lastUpdateTime;		//Time the last marker message was shown
	private long remainingDelay;		//Rest of the marker message display time
    /**
     * Distance that currentPosition must move beyond lastCheckPoint before a key 1 to 9 press adds
     * a new waypoint instead of editing the latest one; with lastCheckPoint 2.00 and
     * currentPosition 2.04 the difference 0.04 is not above 0.05, so the edit path is taken.
     */
    public static float smoothingFactor = 0.05f;
	/**
	 * Set by resetTrip and by a new waypoint from keys 4 to 9, cleared by keys 1 to 3; together
	 * with lastMode it decides whether a key 1 to 3 press may edit the latest waypoint rather than
	 * add one.
	 */
	public static boolean active;
    public static boolean showingSplash;

    /**
     * Last mode chosen with keys 1 to 3; keys 4 to 9 pass it as the first mode when they create a
     * new waypoint, so the new record keeps the current choice.
     */
    public static byte lastMode;

    /**
     * Last value chosen with keys 4 to 6, kept apart from lastMode so keys 1 to 3 still compare
     * against their own previous choice.
     */
    public static byte displayMode;
    /**
     * Last value chosen with key 7 or 9.
     */
    public static byte lastMode2;
    /**
     * Index returned by WaypointTable.addWaypoint or findLastRecord; every later updateWaypoint
     * call passes it back so that edits land on the most recently created waypoint.
     */
    public static int frameCounter;
    
    /**
     * Name of the tour to open, or the string "null" when there is none; a "_tour" suffix marks a
     * tour record name, which state 18 tests with endsWith, and every emptiness test compares with
     * the text "null" rather than the null reference.
     */
    public static String lastMessage = new String();
    
    /**
     * Text shown by states 15 and 16; whoever moves the machine into state 15 must set it first.
     */
    public String messageText=new String();
    private String title;
    
    /**
     * Worker thread that executes run(); it is started at the end of the constructor.
     */
    Thread gameThread = null;

    /**
     * Full-screen off-screen image; screenGraphics draws into it and paint() copies it to the
     * display in one call.
     */
    Image backBuffer;
    
	//Images used by the cockpit
    private Image mainBackground;
    /**
     * Picture of the waypoint being approached while an alert is active, loaded from the file path
     * in field 10 of the waypoint record; null when the waypoint has none or loading failed.
     */
    private Image altBackground;
           
    /**
     * Header icon that drawButtons places at (4, 1).
     */
    private Image headerIcon;
    

	/**
	 * Indexed by the status byte in field 13 of a waypoint record; entry 1 stays null, and every
	 * caller skips status 1 before drawing from this array.
	 */
	private Image[] modeIcons=new Image[3];
    

   	/**
   	 * Trend arrows for the live speed: index 0 is the dot, 1 the up arrow and 2 the down arrow,
   	 * chosen in state 4 by comparing the current speed with readings[4].
   	 */
   	private Image[] arrowIcons=new Image[3];
    /**
     * Not loaded or drawn by the code here, so it stays null.
     */
    private Image appImage;
    /**
     * 40x40 mutable image used as the icon in alerts and popups; clearImage blacks it out and the
     * key handlers draw a tile strip or an arrow into it through cacheGraphics.
     */
    private Image backgroundImage;
   
    /**
     * Mutable 130x140 image that serves as the lower-panel buffer: every page routine draws into
     * it through bufferGraphics and then copies a clipped region onto the screen buffer.
     */
    private Image bikeIcon;
   
    /**
     * Cursor marker loaded by initRoute and drawn under the section strip by paintStats and
     * slidePage; it is null until initRoute has run once.
     */
    private Image cursorImage;
    /**
     * Decorations for the softkey bar drawn by drawButtons; ccImage sits at the horizontal centre
     * of the bottom edge.
     */
    private Image arrowImage;
    private Image ccImage;
    /**
     * Header icon shown in the softkey bar for state 4 only while non-null; it is loaded when a
     * route becomes active and cleared when the route ends or is dropped.
     */
    private Image tourImage;
    
	//Application fonts used for canvas drawing
    private Font bigFont ;
	/**
	 * 粗体字
	 */
    private Font boldFont;
	/**
	 * 普通字
	 */
    private Font smallFont ;
	//Player for MIDI audio beep
    private Player audioPlayer ;
    /**
     * Volume control of the current player, set to level 50 when the player offers one.
     */
    private VolumeControl volumeControl;

    /**
     * Size of backgroundImage; clearImage loops over exactly this area, so an image passed to it
     * must be at least this large.
     */
    public static  int tileWidth=40;
    public static int tileHeight=40;
   
     
   
	//Tiled layers used for the background and the cells
    private TiledLayer backgroundLayer;
    /**
     * Strip of 16 by 1 surface tiles, each 10x10; tile sectionTable[x] + 1 draws the surface of
     * section x, and tile 0 leaves a cell empty.
     */
    private TiledLayer cellLayer;

 

	//Graphics for canvas drawing
    private Graphics screenGraphics;
    /**
     * Draws into bikeIcon, the lower-panel buffer.
     */
    private Graphics bufferGraphics;
    /**
     * Draws into backgroundImage, the alert icon.
     */
    private Graphics cacheGraphics;
    /**
     * Canvas height; the softkey labels are anchored to this bottom edge.
     */
    private int bottomY;
    private int width;
    /**
     * Surface icons stored in pairs: even index for the straight variant and odd index for the
     * turning one, picked as iconType * 2 plus 1 for a turn; index 8 is the straight arrow used by
     * keys 4 to 6.
     */
    private Image[] cellIcons = new Image[9];
    private Image audioIcon;
    private Image dialImage;
    private Image bannerImage;
    private Image altInfoImage;
    private Image altBannerImage;
    private Image stopImage;
    /**
     * Not read by the code here.
     */
    private float currentSpeed = 0f;
    /**
     * Ride distance of the next waypoint: the stored waypoint distance plus distanceOffset,
     * rounded to two decimals.
     */
    private float currentDistance;
    /**
     * Pixels per speed unit in the bar graphs; each graph recomputes it from its largest value
     * after drawing, so a new scale takes effect on the following frame.
     */
    private float barScale = 2.0f;
    /**
     * Gap between the waypoint under the route browser cursor and its neighbour, rounded to two
     * decimals; paintStats prints it under the section strip.
     */
    private float distance = 0f;
    /**
     * Distance of the waypoint the browser was on before the last move, used to compute distance.
     */
    private float baseDistance;
    /**
     * Shift added to stored waypoint distances so they line up with the ride odometer in
     * readings[3]; it comes from ride record fields 30 and 31 when a tour is opened, or from
     * endDistance minus the waypoint distance when a tour is continued.
     */
    private float distanceOffset = 0f;
    /**
     * Distance before a waypoint at which the approach alert starts, in the unit of readings[3]:
     * the selected option in distanceOptions divided by 1000, so "500" gives 0.5; it is set to 0
     * when beeps are disabled.
     */
    private float maxStep = 0f;
    /**
     * Vertical shift of the live speed graph inside its clip; the page keys reset it to 0.
     */
    private int bikeIconOffsetY = 0;
    /**
     * Count or last index of waypoints reported by the record store; loops over segments run up to
     * it, and the overview cursor cannot pass it.
     */
    private int selectedIndex = 0;
    /**
     * Not read by the code here.
     */
    private int sampleCount = 0;
    /**
     * Selected segment in the statistics state 10, starting at 0; its name notwithstanding, it is
     * a segment index stepped by LEFT and RIGHT.
     */
    private int elapsedSeconds = 0;
    private int segmentCount = 0;
    /**
     * Time of the last nextPage call; state 4 moves to the next statistics line when auto cycling
     * is on and more than 5000 ms have passed since.
     */
    private long lastActivityTime = 0L;
    /**
     * Accumulated time in seconds up to the selected segment in state 10, adjusted segment by
     * segment as LEFT and RIGHT are pressed.
     */
    private long durationSeconds = 0L;
   
	//Arrays for storing speed graph and route data 
    private float[] samples      = new float[200];
    /**
     * Per-waypoint elevation, distance in metres (divided by 1000 when shown) and label, filled by
     * collectWaypoints; each holds at most 100 entries.
     */
    private int[]   waypointElevations   = new int[100];
    private int[]   distances    = new int[100];
    private String[] labelTable  = new String[100];
    /**
     * Maps a turn byte from field 8 to a drawRegion transform: 0 is Sprite.TRANS_NONE, 5
     * TRANS_ROT90, 3 TRANS_ROT180 and 6 TRANS_ROT270; turn values 0 to 6 are valid indices.
     */
    private int[] iconMap     = new int[]{0, 0, 5, 5, 3, 6, 6};
    /**
     * Sample triples read by readSamples, up to 166 entries; the value 999 in a slot marks an
     * entry that the graph routines and state 10 treat specially.
     */
    private float[] graphValues   = new float[500];
    /**
     * Surface index per section, added to 1 to select a cellLayer tile; a -1 right after the last
     * collected entry makes dragStart count one entry more.
     */
    private int[]   sectionTable  = new int[100];
    /**
     * Current cockpit panel page 0 to 5: 0 live speed graph, 1 trip progress, 2 waypoint text, 3
     * waypoint picture, 4 elevation profile, 5 totals.
     */
    private byte frameState;
    /**
     * Sub page of the route browser: 0 details, 1 text, 2 picture.
     */
    private byte animPhase;
    /**
     * Sub page drawn by the previous paintStats call; the picture is reloaded from file only when
     * phase 2 is entered from another phase.
     */
    private byte pendingMode;
    /**
     * Section index under the browser cursor; slidePage moves it by one and paintStats uses it to
     * pick the strip tile.
     */
    private int currentIndex = 0;
    private byte orientation;
    private byte hintState ;
    /**
     * Ride distance at the most recently created waypoint, and at the current key press; the key
     * handlers compare the two against smoothingFactor.
     */
    public static float lastCheckPoint;
    public static float currentPosition;
	boolean workerRunning;		//Keeps the worker loop running

    /**
     * Set by initRoute when the cursor sits on the last waypoint; paintStats then draws its
     * pointer triangle on the right side instead of the left.
     */
    private boolean initialized;
	private boolean loaded;		//Set if a riding route is currently loaded
    /**
     * Set true in the ride setup states and not read by the code here.
     */
    private boolean drawing;
    /**
     * Set by keyRepeated for a held key; a press of the -62 or -4 key with this set freezes the
     * cockpit on pages 0, 2 and 4.
     */
    private boolean longPressed;
	private boolean beepArmed;		//Set when beep alert could sound
    /**
     * True when bit 0 of the alert flags in settings field 5 is clear; it enables the approach
     * alert view.
     */
    private boolean beepEnabled;
    /**
     * True when bits 0 and 1 of the alert flags are both clear; it enables the looping beep during
     * an alert.
     */
    private boolean beepAlert;
    /**
     * Reset to false during ride setup; loadWaypointMedia plays waypoint audio only while it is
     * set.
     */
    private boolean alertDone;
    /**
     * Set when insertWaypoint returns false, which the code treats as the end of the route;
     * together with autoScroll it makes pages 1 to 4 skip themselves.
     */
    private boolean animating;
    /**
     * Set once the end of the route has been handled; pages 1 to 4 require it to be false.
     */
    private boolean autoScroll;
    /**
     * Set by startRide; state 8 then repaints the background, softkeys and a blank panel after
     * setup.
     */
    private boolean hidden;
    /**
     * True until showNotify runs and again after hideNotify once another screen has taken over;
     * paint() copies nothing while it is set.
     */
    private boolean blank;
    /**
     * Freeze flag set by a long press on pages 0, 2 or 4; while set the top of the cockpit is not
     * redrawn, and the -62, -4 and -61 keys first clear it instead of changing page.
     */
    private boolean connected;
    /**
     * Set when an approach alert starts; the panels then show the alt* copies of the approached
     * waypoint while the record cursor has already moved to the next one.
     */
    private boolean altMode;
    /**
     * Set when the ride is already at the next waypoint when the cockpit starts, so the first
     * approach does not raise an alert.
     */
    private boolean arrivedFlag;
    /**
     * Cleared at every ride setup; initRoute steps back one waypoint when it is set.
     */
    private boolean doneFlag=false;

    /**
     * Store handle passed to every recordStore cursor call, so the cursor position is kept with
     * this canvas.
     */
    public RecordDatabase database = new RecordDatabase();

    private BikeOMeter midlet;
    /**
     * Copy of the dispatcher reference taken in the constructor; not read by the code here.
     */
    private RideDispatcher settingsSource=null;
	/**
	 * -1 is the idle state. Every other value selects a case in run(), and most cases finish by
	 * handing over to the next state through transitionState.
	 */
	public static short screenId = -1;	//current state of the worker loop
    /**
     * Background job runner shared by all transfer states: prepare() or begin() starts a job, and
     * consumeResult() returns a negative value while it is still running.
     */
    public static StatusPollerThread inputQueue;
    private TourMenu    settings;
    private RideScreen     storage; 
    /**
     * Holds the trip name after a ride is stopped, cleared and refilled each time.
     */
    public static StringBuffer logBuffer = new StringBuffer();
    /**
     * Ride distance from the ride record, set in state 14; state 8 advances the route cursor until
     * the next waypoint reaches it.
     */
    private float endDistance;
    private Display display;
    /**
     * True when no repaint is pending; requestRepaint clears it and paint() sets it again, so the
     * worker never queues more than one repaint.
     */
    private boolean paintDone=true;

  	/**
  	 * Suppresses the copy in paint(); requestRepaint clears it before every request.
  	 */
  	private boolean paintSkipped;
    /**
     * Set by every successful transitionState; the idle state shows string 83 once and clears it,
     * and state 80 clears it so that idle after a failed connection shows nothing.
     */
    private boolean commandApplied;
	/**
	 * Progress markers written at fixed points while drawing.
	 */
	private int drawStage = 0;
	/**
	 * Position of the record cursor in the route, counted as insertWaypoint advances; shown as the
	 * first number of the "(n/m)" counter.
	 */
	private int entryIndex = 0;
	/**
	 * Number of route entries shown as the second number of the "(n/m)" counter.
	 */
	private int dragStart = 0;
	
	/**
	 * Ride distance of the waypoint just passed or being approached, that is the start of the
	 * current leg; the progress bar measures the leg from here.
	 */
	private float previousWaypointDistance = 0f;
	private float offsetX = 0f;
	private boolean pressed;
	private boolean selected;
	/**
	 * Checked by state 19 when it is left; when set, the tour is reopened through state 6 instead
	 * of leaving.
	 */
	boolean dialogShown;
	/**
	 * Cleared whenever an alert ends; while set together with a page other than 1 the speed line
	 * and statistics line are not redrawn.
	 */
	private boolean paused;
	private boolean hasData;
	/**
	 * Set once the beep player is started for an alert, so state 4 starts it only once per alert.
	 */
	private boolean beepPlaying;		//Set when the beep sound is playing
	/**
	 * Set by the page-back key; a page that cannot be shown then steps further back instead of
	 * forward.
	 */
	private boolean exiting;
	
	/**
	 * dirtyMenu lets key 7 or 9 edit the latest waypoint and dirtyLocal lets keys 4 to 6 do so;
	 * creating a waypoint with keys 1 to 3 sets both.
	 */
	private boolean dirtyMenu = false;
	private boolean dirtyLocal = false;
	/**
	 * Distance the rider must be past a waypoint before its alert view ends; it drops to 0 when
	 * the next waypoint lies within 0.01 of the current one.
	 */
	private float epsilon = 0.01F;
	
	private String title2;
	
	private String lastText;
		 
	boolean hasGps;

	/**
	 * Not read by the code here.
	 */
	int tick=0;
	boolean keyHeld=false;
	boolean errorFlag=false;
	/**
	 * One-based position of the browser cursor in the route; LEFT and RIGHT change it by one.
	 */
	int pageCounter;

	
	/**
	 * Title and unit of the statistics line, set by nextPage.
	 */
	String label;
	String unit;
	/**
	 * When true the panels use the tall area from y 21 with 136 pixels height instead of the lower
	 * area from y 81; the dotted reference line moves from y 80 to y 20.
	 */
	boolean compactLayout=false;
	/**
	 * Running x position along the elevation profile, in pixels.
	 */
	float accumulator=0.0F;
	/**
	 * Reset to 0 in the setup states.
	 */
	int elevationIndex=0;

    int cursorFrom;
	/**
	 * Waypoint selected in the overview state 19, kept between 0 and selectedIndex.
	 */
	int selectedWaypoint;
    int itemCount;
    /**
     * Length of the leg being approached, capped at maxStep; the trip progress bar in alert mode
     * measures against it.
     */
    float lastStep;
    /**
     * Not read by the code here.
     */
    short frameDelay;
    
    /**
     * Copies of the approached waypoint's icon, status, message, title, elevation and direction,
     * taken before the cursor moves on, so the alert panels keep showing that waypoint.
     */
    byte altIconType, altIconIndex, altStatusIndex;
    String altMessage; 
    String altTitle;
	/**
	 * Time of the first repeat event of a held key, 0 when no hold is being timed.
	 */
	long lastKeyPressed = 0L;
	/**
	 * Minimum hold time in ms before keyRepeated reports a long press.
	 */
	int longPressMs = 100;
	int lastKeyCode = 999;	//last key code pressed, 999 when none
    /**
     * Not read by the code here.
     */
    boolean minReached;

	private Image splashImage;
	private Image overlayImage;
	private Image shadowImage;
	/**
	 * Statistics line shown in state 4, 0 to 4; nextPage advances it with wrap-around.
	 */
	private int statsPage = 0;
	private byte screenIndex;
	private byte listIndex;
	private boolean movingForward;
	/**
	 * Set when the route browser was entered from a running ride; it changes the softkey labels,
	 * the seek logic and the alert checks.
	 */
	private boolean resumeRoute;
	public static String currentTourId = new String();
	/**
	 * Not read by the code here.
	 */
	private RideScreen settingsForm;
	private TourMenu tourMenu;
	private boolean gpsActive;
	private int debugStage = 0;
	private float scrollOffset = 0.0F;
	private boolean repaintNeeded;
	/**
	 * Whether state 18 opened a tour record (name ending in "_tour") or a ride; state 19 returns
	 * to returnScreen only for tours.
	 */
	private boolean isTour;
	private String headerText;	//Waypoint title (header)
	private String bodyText;	//Waypoint description
	int lastMessageHash = 0; 				//Stores current tour string hashcode
	/**
	 * Reset to 0 when a tour is loaded; not read by the code here.
	 */
	int markerOffset;
    /**
     * Saved ride distance read from settings fields 21 and 22 when startRide resumes an existing
     * trip.
     */
    public static float savedDistance;
  private TourMenu dataModel;
  /**
   * Number of segments drawLapChart plotted in its last call.
   */
  int drawnCount;
	/**
	 * Vertical offset of the waypoint text on page 2; the UP and DOWN keys move it, and text
	 * longer than six lines scrolls it automatically.
	 */
	private int scrollPos = 0;
	/**
	 * Colour index and starting phase of the showMessage progress bar; the phase moves back by one
	 * per call so the pattern appears to travel.
	 */
	private byte needleIndex;
	private byte needlePhase;
	/**
	 * Reset to 0 by resetTrip.
	 */
	public static float tripDistance;
	private boolean autoScroll2;
	private boolean needsScroll = true;
	private boolean needsRedraw = false;
	short altElevation;
	byte altDirection;
	boolean completed;

	/**
	 * Prepares the canvas and starts the worker; the heavy setup runs later in state 1 on the
	 * worker thread. Any exception is printed and ends the constructor early, which can leave the
	 * thread unstarted.
	 */
	public CockpitCanvas(BikeOMeter midlet)
    {
        try {
        	this.settingsSource = BikeOMeter.dispatcher;
        	display=BikeOMeter.display;
            this.midlet = midlet;
                                  
            // Static mode bytes are reset so a new canvas starts from a known waypoint mode.
            lastMode=0;
            displayMode=0;
            lastMode2=0;
            
            // Must be true before the thread starts, or run() returns at once.
            workerRunning=true;
            // Nothing is copied to the display until showNotify reports the canvas as visible.
            blank=true;

            commandApplied=false;
            // The string "null" tells state 3 that no tour was requested.
            lastMessage="null";
           
          
            // Full-screen mode is set before the size is read because it changes the reported
            // height and width, and the back buffer gets the full display size.
            this.setFullScreenMode(true);
            bottomY = this.getHeight();
            width = this.getWidth();
            backBuffer = Image.createImage(width, bottomY);
            
            // Every screen drawing routine goes through this Graphics, so all output lands in
            // backBuffer.
            screenGraphics = backBuffer.getGraphics();
    
            // Comparing screenId with itself always succeeds: this sets screenId to -1 and
            // commandApplied to true, so the idle state shows its message once.
            transitionState(screenId,(short) -1);

            // Both images are loaded here because state 1 draws them before loadImages runs.
            mainBackground = Image.createImage("/SiemensSoftex.png");            
     		splashImage = Image.createImage("/app.png");  
     		
            // Static, so whichever canvas was built last owns the job runner that all transfer
            // states poll.
            inputQueue=new StatusPollerThread (this,midlet);
           
            // Started last so that every field the worker reads has already been set.
            gameThread = new Thread(this, " Cockpit ");
            gameThread.start();
            
        } catch (Exception ex) { ex.printStackTrace();
        }
    }
    
    /**
     * Loads the images, tile layers and fonts used while riding; state 1 calls it after the stores
     * and widgets exist. Thread.yield between slow decodes lets other threads run, and a failed
     * load stops the remaining ones, leaving those fields null.
     */
    private void loadImages() {
        try {
        	headerIcon=Image.createImage("/icon.png");
        	Thread.yield();
        	arrowImage=Image.createImage("/arrow.png");
        	ccImage=Image.createImage("/CC.png");
            
           
            cellIcons[0] = Image.createImage("/road_straight.png");
            cellIcons[1] = Image.createImage("/road_right.png");
            cellIcons[2] = Image.createImage("/track_straight.png");
            cellIcons[3] = Image.createImage("/track_right.png");
            cellIcons[4]=Image.createImage("/narrowpath_straight.png");
            cellIcons[5]=Image.createImage("/narrowpath_right.png");
            cellIcons[6]=Image.createImage("/pushcarry_straight.png");
            cellIcons[7]=Image.createImage("/pushcarry_right.png");
            cellIcons[8]=Image.createImage("/arrowStraight1.png");
            
        
        	modeIcons[0]=Image.createImage("/uphill.png");
        	// Status 1 has no icon; every draw from modeIcons first checks that the status is not
        	// 1.
        	modeIcons[1]=null;
        	modeIcons[2]=Image.createImage("/downhill.png");
        	
        	arrowIcons[0] = Image.createImage("/dot.png");
        	arrowIcons[1]=Image.createImage("/up.png");
        	arrowIcons[2]=Image.createImage("/down.png");
      
			// Background of 3 columns by 6 rows of 44x30 tiles, 132x180 pixels; painting it over
			// screenGraphics erases earlier content.
			backgroundLayer = new TiledLayer(3, 6,Image.createImage("/bgimage.png"), 44, 30);
		Thread.yield();
       
			cellLayer = new TiledLayer(16,  1,Image.createImage("/surface.png"), 10, 10);
		Thread.yield();

	        // Mutable so that bufferGraphics can draw into it; the panel routines fill it with
	        // white before drawing.
	        bikeIcon = Image.createImage(130, 140);
	        
	        bigFont =  Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_LARGE);
	        boldFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	        // Fonts are obtained only here, so any drawing before state 1 reaches this point works
	        // without them and the surrounding catch blocks absorb the failures.
	        smallFont =  Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_SMALL);
            
	        // TiledLayer tile indices start at 1 because 0 means an empty cell.
	        int cellIndex=1;
	        
           
          
            // rows 2 and 3 repeat the same tiles
            for (int row = 0; row < 6; row++) {
                for (int col = 0; col < 3; col++) {                 
                    backgroundLayer.setCell(col, row, cellIndex);
                    // Trace of the loop: row 0 gets tiles 1 to 3, row 1 tiles 4 to 6, rows 2, 3
                    // and 4 all get tiles 7 to 9, and row 5 gets 10 to 12, so bgimage.png must
                    // hold at least 12 tiles.
                    if(row!=2 && row!=3)
                    	cellIndex++;
                }
            }
  
         
			// 40x40 icon canvas for alerts; cacheGraphics is its only drawing handle.
			backgroundImage = Image.createImage(tileWidth, tileHeight);
			cacheGraphics=backgroundImage.getGraphics();
      
            bufferGraphics = bikeIcon.getGraphics();
            
        } catch (Exception ex) {
            ex.printStackTrace();
          
        }
    }
    
  
    /**
     * True while the job runner reports that it is running; it fails with a NullPointerException
     * if no canvas has been constructed, because inputQueue is still null.
     */
    public static boolean isReady()
    {
    	return inputQueue.isRunning();
    }
    
    // Accessor methods
    public TourMenu getSettings()
    {
    	// The menu is fetched from the track screen on first use and cached, so later calls return
    	// the same object.
    	if (settings == null) 
    		settings = midlet.getTrackScreen().getMainMenu();
    	
    	return settings;
    }

    /**
     * Same lazy caching as getSettings, for the settings view.
     */
    public RideScreen getStorage()
    {
    	if (storage == null) 
    		storage = midlet.getTrackScreen().getSettingsView();
    	
    	return storage;
    }

  	/**
  	 * Copies the finished back buffer in one call; the finally block sets paintDone even when
  	 * drawing fails, so requestRepaint can always issue the next repaint.
  	 */
  	public void paint(Graphics g) {
		try {
			if(!blank && !paintSkipped)
				g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			
		} catch (Exception e) {
		} finally {
			paintDone = true;
		}
	}
  	

    private boolean shouldRepaint() {
        // This is a test-and-clear of paintDone, so at most one repaint is outstanding at a time. It
        // returns false while the canvas is hidden.
        if (isShown() && paintDone) {
            paintDone = false;
            return true;
        }
        return false;
    }
    
    /**
     * A forced refresh skips the isShown test but still waits for the previous paint to finish;
     * serviceRepaints blocks until paint() has run, so the worker stays in step with the display.
     */
    private void requestRepaint(boolean forceRefresh) {
    	paintSkipped=false;
        try {
            if (forceRefresh) {
                if (paintDone) {
                    paintDone = false;
                    repaint();
                    serviceRepaints();
                }
            } else {
                if (shouldRepaint()) {
                    repaint();
                    serviceRepaints();
                }
            }
        }
        catch (Exception ignored) {}
    }


  	/**
  	 * Sets every pixel of the tileWidth x tileHeight area to black through the vendor extension's
  	 * setPixelColor, giving the alert icon a clean background; the image must be at least 40x40.
  	 */
  	private void clearImage(Image image) {
        for (int j = 0; j < tileWidth; j++) {
            for (int k = 0; k < tileHeight; k++) 
            {
            	com.siemens.mp.lcdui.Image.setPixelColor(image, j, k, 0x000000);
            }
        }
    }
  	
 	/**
 	 * This is a compare-and-set on the shared screenId. The constructor calls it with -1 and -1,
 	 * which succeeds while screenId is still at its initial -1.
 	 */
 	public synchronized boolean transitionState(short current,short won)
	{
		// Only a caller that still sees the expected state wins; a step that another thread has
		// already moved on therefore cannot overwrite the new state.
		if(screenId==current)
		{
			screenId=won;
			// Every successful change raises this flag, which the idle state turns into one
			// progress message.
			commandApplied=true;
			return true;			
		} else return false;
	}

	// Draws the current page; a page that cannot be shown is skipped forward, or back while exiting.
	private void updateScreen() {
		// Page 0 needs no route data, so it is always drawn and ends any backward search.
		if (frameState == 0) {
			drawLiveSpeedGraph();
		} else if (frameState == 1) {
			// Pages 1 to 4 need a loaded route that has not ended; otherwise a skipped page moves
			// back when exiting, or forward when not.
			if (loaded && !autoScroll) {
				drawTripScreen();
			} else if (exiting) {
				frameState = 0;
				updateScreen();
			} else {
				frameState = 5;
			}
		} else if (frameState == 2) {
			// Page 2 also needs text: in alert mode the saved altMessage, otherwise field 9 of the
			// current waypoint, each neither empty nor the string "null".
			if (loaded && !autoScroll && (altMode && altMessage.compareTo("null") != 0 && altMessage.trim().length() != 0
					|| !altMode && ((StringBuffer) TourRecord.tempRecord.fields[9]).toString().trim().compareTo("null") != 0
					&& ((StringBuffer) TourRecord.tempRecord.fields[9]).toString().trim().length() != 0)) {
				drawInfoPanel();
			} else if (exiting) {
				frameState = 1;
				updateScreen();
			} else {
				frameState = 3;
			}
		}
		// Plain if instead of else-if, so a forward skip from page 2 reaches this test in the same
		// call; the || binds last, so outside alert mode a non-null mainBackground alone is enough
		// to draw page 3.
		if (frameState == 3) {
			if (loaded && !autoScroll && altMode && altBackground != null || !altMode && mainBackground != null) {
				drawBackground();
			} else if (exiting) {
				frameState = 2;
				updateScreen();
			} else {
				frameState = 4;
			}
		}
		if (frameState == 4) {
			if (loaded && !autoScroll) {
				drawLapChart();
			} else if (exiting) {
				frameState = 3;
				updateScreen();
			} else {
				frameState = 5;
			}
		}
		// Reached directly when page 1 or page 4 skips forward, so the totals page is drawn in the
		// same call.
		if (frameState == 5) {
			drawTotals();
		}
	}

	/**
	 * Worker loop; each pass sleeps 80 ms, executes the state in screenId once, draws the softkey
	 * bar for the states that show one and asks for a repaint.
	 */
	public void run()
	{
		// Page to return to when an approach alert forced page 1; kept in the loop's local scope
		// so it survives from pass to pass.
		byte savedFrameState = 0;
		while (workerRunning) {
			// Any exception in a step is swallowed; because screenId is then unchanged, the same
			// step runs again on the next pass.
			try
			{
				Thread.sleep(80L);
				switch (screenId)
				{
				// Idle state: a pending -12 key is consumed, then a transition into idle shows
				// string 83 once; the extra 250 ms sleep makes idle polling about 330 ms per pass.
				case -1:
					if (lastKeyCode == -12) {
						lastKeyCode = 999;
						break;
					}
					if (commandApplied) {
						commandApplied = false;
						showMessage(LangStrings.getString(83), false);
					}
					Thread.sleep(250L);
					break;

				//Initialize application engine
				case 1:
				{
					// Set during startup and cleared again at the end of state 3.
					altMode = true;
					try {
						// Two splash frames are drawn and requested for display before the slow
						// store creation and after it.
						screenGraphics.drawImage(mainBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
					} catch (Exception e1) {}
					requestRepaint(false);
					// The stores and settings are created before the settings store is checked,
					// because the first-start test below reads through BikeOMeter.rideStorage.
					BikeOMeter.rideStorage = new RecordDatabase();
					// These stores are created on the worker thread; every later state reads them
					// through the static fields on BikeOMeter.
					BikeOMeter.tourStorage = new RecordDatabase();
					BikeOMeter.sensorStore = new TripRecorder();
					BikeOMeter.dataHolder = new SettingsRecord2();
					try {
						screenGraphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					} catch (Exception e1) {}
					requestRepaint(false);

					//Check for first use after installation
					if (!BikeOMeter.rideStorage.exists("settings")) {
						// First run: no "settings" record exists, so the app is locked and its
						// state reset.
						BikeOMeter.locked = true;
						new LangStrings(true);
						midlet.resetState();
					} else {
						BikeOMeter.dataHolder.loadSettings(BikeOMeter.rideStorage);
						// The first byte of settings field 0 decides the lock; the value 0 keeps
						// the app locked.
						if (((byte[]) BikeOMeter.dataHolder.fields[0])[0] == 0) {
							BikeOMeter.locked = true;
						} else {
							BikeOMeter.locked = false;
						}
						// LangStrings is built with the lock state in both branches.
						new LangStrings(BikeOMeter.locked);
					}
					// The dispatcher starts paused; state 3 wakes it once the cockpit is ready.
					BikeOMeter.dispatcher = new RideDispatcher(midlet);
					BikeOMeter.dispatcher.setPaused(true);
					BikeOMeter.dbBuffer = new TourStore();
					BikeOMeter.recordStore = new TourRecord();
					BikeOMeter.configStore = new WaypointTable();
					BikeOMeter.trackScreen = new DisplayController(midlet);
					// The widgets must exist before loadImages and before the ready wait below.
					BikeOMeter.trackScreen.initWidgets();
					loadImages();
					BikeOMeter.foldersExist();
					// Only an unlocked app restores its counter from settings field 19 and marks
					// the midlet ready.
					if (!BikeOMeter.locked) {
						//Restore the last application state
						BikeOMeter.counter = ((int[]) BikeOMeter.dataHolder.fields[19])[0];
						midlet.ready = true;
					}
					// Blocks the worker, polling every 500 ms, until DisplayController.ready is
					// set elsewhere; no other state runs meanwhile.
					while (!DisplayController.ready) {
						Thread.sleep(500L);
					}
					// The beep tunes are copied to the file system so that state 4 can open them
					// by file URL with Manager.createPlayer.
					FileUtils.extractResource("beep.mid", "file:///0:/Bike-o-Meter/appData/");
					FileUtils.extractResource("beep_left.mid", "file:///0:/Bike-o-Meter/appData/");

					//Check if there's an upgrade for Bike-o-Meter
					if (BikeOMeter.storageExists()) {
						// Passing the current screenId as expected value makes the change succeed
						// unless another thread changes the state between the read and the call;
						// an available upgrade goes through 78 and 79 before 80.
						transitionState(screenId, (short) 78);
						break;
					}
					transitionState(screenId, (short) 80);
					break;
				}

				//Initialize the gps and the cockpit
				case 3:
				{
					// Progress marker; the same field records later checkpoints of this state.
					debugStage = 100;
					// Repeated showMessage and forced repaint calls between the slow steps keep
					// the progress bar moving, since each call shifts the animation and sleeps 50
					// ms.
					showMessage(LangStrings.getString(135) + " cockpit", false);
					requestRepaint(true);
					System.gc();
					// A non-zero result from startRide() leaves screenId unchanged, so this setup
					// state runs again on the next pass.
					if (startRide() != 0) {
						// startRide may also have moved the state to -1 after a fatal save error,
						// in which case the next pass is idle.
						break;
					}
					showMessage(LangStrings.getString(135) + " cockpit", false);
					requestRepaint(true);

					//Check if the GPS thread is already running
					if (BikeOMeter.dispatcher.sensorReader.thread == null) {
						// The sensor reader thread is created only once; later setups reuse it.
						BikeOMeter.dispatcher.sensorReader.thread = new Thread(BikeOMeter.dispatcher.sensorReader, " BikeSet ");
						BikeOMeter.dispatcher.sensorReader.thread.start();
					}
					showMessage(LangStrings.getString(135) + " cockpit", false);
					requestRepaint(true);
					// hasData marks a tour that was named explicitly, whose first waypoint is
					// shown as a popup.
					currentTourId = "null";
					hasData = false;
					if (lastMessage != null && lastMessage.compareTo("null") != 0) {
						// A named tour is resolved to its record name, recorded as a marker and
						// remembered as currentTourId; the "_tour" suffix turns it into the record
						// name opened below.
						lastMessage = BikeOMeter.dbBuffer.lookupValue(BikeOMeter.rideStorage, lastMessage);
						BikeOMeter.sensorStore.addMarker(lastMessage);
						currentTourId = lastMessage;
						lastMessage = lastMessage + "_tour";
						hasData = true;
					} else {
						//Get last performed tour
						currentTourId = BikeOMeter.sensorStore.getLastMarker(false);
						// Without a named tour the last ride marker is reused, or "null" is stored
						// for both names when none exists.
						if (currentTourId != null) {
							lastMessage = currentTourId + "_tour";
						} else {
							lastMessage = "null";
							currentTourId = "null";
						}
					}

					//Check if the route could be loaded
					if (lastMessage != null && BikeOMeter.recordStore.openTourCursor(database, lastMessage)) {
						// The route counts as loaded only when its record cursor opens.
						loaded = true;
						// Remembers which tour is open so that initRoute can tell whether a
						// different one was requested.
						lastMessageHash = lastMessage.hashCode();
						tourImage = Image.createImage("/tour.png");
						// The ride's name is added to the tour record before the offset is read.
						BikeOMeter.recordStore.addTourName(database,
								((StringBuffer) TripRecorder.rideRecord.fields[0]).toString());
						// Offset from ride record fields 30 and 31, rounded to two decimals,
						// lining the tour's distances up with the odometer.
						distanceOffset = FileUtils.roundToDecimals(FileUtils.fromIntegerAndHundredths(((short[]) TripRecorder.rideRecord.fields[30])[0],
								((byte[]) TripRecorder.rideRecord.fields[31])[0]), 2);
					} else {
						loaded = false;
						tourImage = null;
						distanceOffset = 0.0F;
					}

					//Reset images that hold route and lap information
					audioIcon = null;
					// Media of an earlier tour is dropped so that none of it is drawn before the
					// new waypoint's media is loaded.
					bannerImage = null;
					dialImage = null;
					stopImage = null;
					altBannerImage = null;
					altInfoImage = null;
					drawing = true;
					showMessage(LangStrings.getString(135) + " cockpit", false);
					requestRepaint(true);
					// Only without a route and with the first byte of settings field 7 equal to 0:
					// a ride whose stored day, month or year differs from today is finished.
					// Calendar.MONTH counts from 0, so the stored month byte must count from 0 as
					// well for the comparison to match.
					if (!loaded && ((byte[]) BikeOMeter.dataHolder.fields[7])[0] == 0) {
						//Check if the app was started on a new day
						Calendar calendar = Calendar.getInstance();
						if (((byte[]) TripRecorder.rideRecord.fields[1])[0] - calendar.get(Calendar.DAY_OF_MONTH) != 0
								|| ((byte[]) TripRecorder.rideRecord.fields[2])[0] - calendar.get(Calendar.MONTH) != 0
								|| ((short[]) TripRecorder.rideRecord.fields[3])[0] - calendar.get(Calendar.YEAR) != 0) {
							int saveResult = BikeOMeter.sensorStore.finish();
							// A result of -2 shows string 34 and continues; -1 shows string 75,
							// moves state 3 to idle and opens the report view.
							if (saveResult == -2) {
								BikeOMeter.trackScreen.showAlertOn(LangStrings.getString(34), null, this, 1000);
							} else if (saveResult == -1) {
								BikeOMeter.trackScreen.showAlertOn(LangStrings.getString(75), null, this, 1000);
								transitionState((short) 3, (short) -1);
								BikeOMeter.trackScreen.getReportView().show();
								break;
							}
							// After a finished ride the tracking state and the loaded route are
							// reset for a new one.
							BikeOMeter.dispatcher.resetTrackingState();
							reset();
						}
					}
					// Speed starts at 0, so no trend arrow is drawn until a reading arrives.
					BikeOMeter.dispatcher.readings[0] = 0.0F;
					debugStage = 104;
					// hasGps is set by startRide when the named trip could not be resumed and a
					// new one was created.
					if (hasGps) {
						BikeOMeter.trackScreen.showAlertOn(LangStrings.getString(25) + " : " + LangStrings.getString(92),
								null, this, 500);
					}
					debugStage = 105;
					showMessage(LangStrings.getString(135) + " cockpit", false);
					requestRepaint(true);
					// With a route: collect the route arrays, then advance the cursor to the first
					// waypoint that lies at or beyond the ride distance readings[3].
					if (loaded) {
						float progress = 0.0F;
						entryIndex = 0;
						animating = false;
						autoScroll = false;
						headerText = "null";
						bodyText = null;
						debugStage = 106;

						//Load the labels and segments
						selectedIndex = BikeOMeter.recordStore.collectWaypoints(database, waypointElevations, distances,
								sectionTable, labelTable, 7, 1, 12);
						currentIndex = selectedIndex;
						// A -1 after the last collected section makes the counter denominator
						// count one more entry.
						if (sectionTable[selectedIndex + 1] == -1) {
							dragStart = selectedIndex + 1;
						} else {
							dragStart = selectedIndex;
						}
						debugStage = 107;
						// Current ride distance that the seek loop compares against.
						float rideDistance = FileUtils.roundToDecimals(BikeOMeter.dispatcher.readings[3], 2);

						//Seek to the first waypoint ahead of the ridden distance
						do {
							// The do-while reads at least one waypoint. Trace with readings[3] 3.5
							// and waypoints at 1.0, 2.0 and 4.0: the loop reads 1.0, then 2.0,
							// then stops at 4.0 with previousWaypointDistance 2.0 and entryIndex
							// 3.
							if (BikeOMeter.recordStore.insertWaypoint(database)) {
								animating = false;
								// Only for the first waypoint read for a named tour: its title and
								// text are kept for the popup in state 4, and its surface icon is
								// drawn into the alert image.
								if (hasData && bodyText == null) {
									debugStage = 108;
									headerText = ((StringBuffer) TourRecord.tempRecord.fields[9]).toString();
									bodyText = ((StringBuffer) TourRecord.tempRecord.fields[0]).toString();
									byte iconIndex = ((byte[]) TourRecord.tempRecord.fields[12])[0];
									byte turn = ((byte[]) TourRecord.tempRecord.fields[8])[0];
									// Straight icons are even and turning icons odd; a turn byte
									// of 0, 2 or 5 keeps the straight one, so iconIndex 2 with
									// turn 1 gives cell 5.
									int cell = iconIndex * 2;
									if (turn != 0 && turn != 2 && turn != 5) {
										cell++;
									}
									debugStage = 109;
									clearImage(backgroundImage);
									debugStage = 110;
									// The 33x33 icon is rotated by the transform iconMap gives for
									// the turn byte.
									cacheGraphics.drawRegion(cellIcons[cell], 0, 0, 33, 33, iconMap[turn], 0, 0,
											Graphics.TOP | Graphics.LEFT);
									debugStage = 111;
								}
							} else {
								// No further waypoint: the route has ended, which also ends the
								// seek loop.
								animating = true;
								autoScroll = true;
							}
							entryIndex++;
							// The old value becomes the start of the leg before currentDistance
							// moves to the newly read waypoint.
							previousWaypointDistance = currentDistance;
							debugStage = 112;
							currentDistance = FileUtils.roundToDecimals(FileUtils.fromIntegerAndHundredths(((short[]) TourRecord.tempRecord.fields[1])[0],
									((byte[]) TourRecord.tempRecord.fields[2])[0]) + distanceOffset, 2);
						} while (!animating && currentDistance < rideDistance);
					}
					showMessage(LangStrings.getString(135) + " cockpit", false);
					requestRepaint(true);
					try {
						// The waypoint picture comes from the file path in field 10, scaled to
						// 125x75, with an overlay icon; "null" or a failed load leaves both images
						// null.
						if (loaded && ((StringBuffer) TourRecord.tempRecord.fields[10]).toString().compareTo("null") != 0) {
							try {
								mainBackground = com.siemens.mp.lcdui.Image.createImageFromFile(
										"0:" + ((StringBuffer) TourRecord.tempRecord.fields[10]).toString(), 125, 75);
								dialImage = Image.createImage("/image.png");
							} catch (Exception e1) {
								mainBackground = null;
								dialImage = null;
							}
						} else {
							mainBackground = null;
							dialImage = null;
						}
						// The text banner appears when field 9 holds any text.
						if (loaded && ((StringBuffer) TourRecord.tempRecord.fields[9]).toString().length() > 0) {
							bannerImage = Image.createImage("/text.png");
						} else {
							bannerImage = null;
						}
					} catch (Exception e1) {}

					//Check if the user has already arrived here
					arrivedFlag = false;
					float remaining = FileUtils.roundToDecimals(BikeOMeter.dispatcher.readings[3] - currentDistance, 2);
					// Ride already 0 to 0.01 past the waypoint at start, for example both at 4.00:
					// the first approach then raises no alert.
					if (remaining <= 0.01F && remaining >= 0.0F) {
						arrivedFlag = true;
					}
					showMessage(LangStrings.getString(135) + " cockpit", false);
					requestRepaint(true);
					// Advances to the next statistics line and sets its label and unit.
					nextPage();
					alertDone = false;
					beepAlert = false;
					beepEnabled = false;

					//Check if an audio alert should be played
					byte alertFlags = ((byte[]) BikeOMeter.dataHolder.fields[5])[0];
					// Flags 0 enable both alert view and beep; flags 2 enable the view only; any
					// value with bit 0 set enables neither.
					if ((alertFlags & 1) == 0) {
						beepEnabled = true;
						if ((alertFlags & 2) == 0) {
							beepAlert = true;
						}
					}
					alertDone = false;
					short alertIndex = ((short[]) BikeOMeter.dataHolder.fields[13])[0];
					// The option text is parsed as a short and divided by 1000, so "200" gives
					// 0.2.
					maxStep = FileUtils.roundToDecimals(Short.parseShort(DisplayController.distanceOptions[alertIndex]) / 1000.0F, 2);
					beepArmed = false;
					lastActivityTime = 0L;
					// Start on the trip page when the route is loaded and still running, otherwise
					// on the speed graph.
					if (loaded && !autoScroll) {
						frameState = 1;
					} else {
						frameState = 0;
					}
					// Explicit 3 to 4 so that a change made elsewhere during setup is not
					// overwritten.
					transitionState((short) 3, (short) 4);
					showMessage(LangStrings.getString(135) + " cockpit", false);
					requestRepaint(true);
					elevationIndex = 0;
					lastKeyCode = 999;
					// The data flow resumes only after every cockpit field has been prepared.
					BikeOMeter.dispatcher.wakeUp();
					BikeOMeter.dispatcher.sensorReader.paused = false;
					altMode = false;
					connected = false;
					doneFlag = false;
					break;
				}

				//Handle keys and draw the cockpit
				case 4:
				{
					// Nothing runs while the canvas is hidden; continue skips the softkeys and
					// repaint, but the sleep at the top still paces the loop.
					if (!isShown()) {
						continue;
					}
					// The key is read and cleared at once and cleared again after the switch.
					int key = lastKeyCode;
					lastKeyCode = 999;
					gpsActive = true;
					// Key codes 42 and 48 to 57 are Canvas.KEY_STAR and KEY_NUM0 to KEY_NUM9; the
					// negative codes are device keys.
					switch (key) {
					// First press ends a freeze; a long press on pages 0, 2 or 4 starts one; a
					// short press moves to the next page with wrap from 5 to 0, clears exiting so
					// skipped pages move forward, and wipes the panel buffer.
					case -62:
					case -4:
						if (connected) {
							connected = false;
							repaintNeeded = true;
							longPressed = false;
							break;
						}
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
						bikeIconOffsetY = 0;
						bufferGraphics.setColor(0xFFFFFF);
						try {
							bufferGraphics.fillRect(0, 0, 130, 160);
						} catch (Exception e1) {}
						break;
					// Moves to the previous page with wrap from 0 to 5; exiting makes unavailable
					// pages step further back.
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
					// Stops the ride: ends any alert, closes the player, saves a checkpoint,
					// pauses the dispatcher and sensor reader, passes elapsed time and distance to
					// the summary view, keeps the trip name in logBuffer, shows the report view
					// and goes idle.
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
						BikeOMeter.sensorStore.checkpoint(true);

						//Abort contact with the GPS
						BikeOMeter.dispatcher.paused = true;
						BikeOMeter.dispatcher.sensorReader.paused = true;
						BikeOMeter.trackScreen.getSummaryView().elapsedTime = System.currentTimeMillis() - BikeOMeter.startTime;
						BikeOMeter.trackScreen.getSummaryView().distanceText = "" + BikeOMeter.dispatcher.readings[3];
						BikeOMeter.trackScreen.updateRidePath();
						logBuffer.delete(0, logBuffer.length());
						logBuffer.append(BikeOMeter.sensorStore.tripName);
						BikeOMeter.trackScreen.getReportView().show();
						lastMessage = "null";
						resumeRoute = false;
						transitionState((short) 4, (short) -1);
						break;
					}
					// Next statistics line, ignored while frozen.
					case -1:
						if (connected) {
							break;
						}
						nextPage();
						break;
					// Key * moves to state 74 and asks yes or no; commandAction then continues to
					// 64 (save and start a new ride) on yes or back to 4 on no.
					case 42:
						if (transitionState((short) 4, (short) 74)) {
							BikeOMeter.trackScreen.showYesNo(LangStrings.getString(27), LangStrings.getString(26),
									(short) 9, this, true);
							DisplayController.rideIndex = 9;
						}
						break;
					// Key 0, only with a route: ends any alert, saves a checkpoint, pauses the
					// sensors and moves to state 12 to browse the route while riding; continue
					// skips the end-of-pass drawing so the progress message stays.
					case 48:
						if (loaded) {
							showMessage(LangStrings.getString(83), false);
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
							BikeOMeter.sensorStore.checkpoint(true);
							BikeOMeter.dispatcher.setPaused(true);
							BikeOMeter.dispatcher.sensorReader.paused = true;
							BikeOMeter.trackScreen.getSummaryView().distanceText = "" + BikeOMeter.dispatcher.readings[3];
							BikeOMeter.trackScreen.updateRidePath();
							lastMessage = "null";
							transitionState((short) 4, (short) 12);
							showMessage(LangStrings.getString(83), false);
							requestRepaint(false);
							continue;
						}
						break;
					// Key 1 sets the first waypoint mode to MODE_SPEED; the current ride distance
					// is captured and a four-cell strip of surface tile 1 becomes the alert icon.
					case 49:
						captureStartDistance();
						clearImage(backgroundImage);
						cellLayer.setPosition(0, 0);
						cellLayer.fillCells(0, 0, 4, 1, 1);
						cellLayer.paint(cacheGraphics);
						// Within smoothingFactor of the last waypoint and with active set or the
						// same mode chosen, the latest waypoint is edited only when active is set
						// and the mode differs; repeating the same mode does nothing. Otherwise a
						// new waypoint is added at currentPosition. Example: checkpoint 1.00,
						// position 1.10 gives 0.10 > 0.05, so a waypoint is added.
						if (!(currentPosition - lastCheckPoint > smoothingFactor) && (active || lastMode == MODE_SPEED)) {
							if (active && lastMode != MODE_SPEED) {
								BikeOMeter.trackScreen.showAlertIcon(LangStrings.getString(162) + " "
										+ LangStrings.getString(163) + " " + LangStrings.getString(164).toUpperCase(),
										LangStrings.getString(167), this, 2000, backgroundImage);
								lastUpdateTime = System.currentTimeMillis();
								WaypointTable.updateWaypoint(frameCounter, MODE_SPEED, NO_MODE, NO_MODE, null, null);
								active = false;
								// Sleeps for what remains of the 2000 ms alert, so state 4 pauses
								// for up to 2 s; the canvas is then made current again to replace
								// the alert.
								remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
								if (remainingDelay > 100L) {
									Thread.sleep(remainingDelay);
								}
								BikeOMeter.currentScreen = this;
								BikeOMeter.trackScreen.display.setCurrent(this);
							}
						} else {
							lastCheckPoint = currentPosition;
							BikeOMeter.trackScreen.showAlertIcon(LangStrings.getString(161) + " "
									+ LangStrings.getString(162) + " " + LangStrings.getString(164).toUpperCase(),
									LangStrings.getString(167), this, 2000, backgroundImage);
							lastUpdateTime = System.currentTimeMillis();
							// New waypoint with this mode in the first slot and the default second
							// and third modes; dirtyMenu and dirtyLocal let keys 4 to 9 edit it
							// next.
							frameCounter = WaypointTable.addWaypoint(frameCounter, currentPosition, MODE_SPEED, MODE_CADENCE,
									MODE_SPLIT, "null", "null");
							remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
							if (remainingDelay > 100L) {
								Thread.sleep(remainingDelay);
							}
							BikeOMeter.currentScreen = this;
							BikeOMeter.trackScreen.display.setCurrent(this);
							active = false;
							dirtyMenu = true;
							dirtyLocal = true;
						}
						lastMode = MODE_SPEED;
						break;
					// Key 2: the same handling as key 1 with MODE_DISTANCE, strip tile 2 and
					// string 165.
					case 50:
						captureStartDistance();
						clearImage(backgroundImage);
						cellLayer.setPosition(0, 0);
						cellLayer.fillCells(0, 0, 4, 1, 2);
						cellLayer.paint(cacheGraphics);
						if (!(currentPosition - lastCheckPoint > smoothingFactor) && (active || lastMode == MODE_DISTANCE)) {
							if (active && lastMode != MODE_DISTANCE) {
								BikeOMeter.trackScreen.showAlertIcon(LangStrings.getString(162) + " "
										+ LangStrings.getString(163) + " " + LangStrings.getString(165).toUpperCase(),
										LangStrings.getString(167), this, 2000, backgroundImage);
								lastUpdateTime = System.currentTimeMillis();
								WaypointTable.updateWaypoint(frameCounter, MODE_DISTANCE, NO_MODE, NO_MODE, null, null);
								active = false;
								remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
								if (remainingDelay > 100L) {
									Thread.sleep(remainingDelay);
								}
								BikeOMeter.currentScreen = this;
								BikeOMeter.trackScreen.display.setCurrent(this);
							}
						} else {
							lastCheckPoint = currentPosition;
							BikeOMeter.trackScreen.showAlertIcon(LangStrings.getString(161) + " "
									+ LangStrings.getString(162) + " " + LangStrings.getString(165).toUpperCase(),
									LangStrings.getString(167), this, 2000, backgroundImage);
							lastUpdateTime = System.currentTimeMillis();
							frameCounter = WaypointTable.addWaypoint(frameCounter, currentPosition, MODE_DISTANCE, MODE_CADENCE,
									MODE_SPLIT, "null", "null");
							remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
							if (remainingDelay > 100L) {
								Thread.sleep(remainingDelay);
							}
							BikeOMeter.currentScreen = this;
							BikeOMeter.trackScreen.display.setCurrent(this);
							active = false;
							dirtyMenu = true;
							dirtyLocal = true;
						}
						lastMode = MODE_DISTANCE;
						break;
					// Key 3: the same handling as key 1 with MODE_TIME, strip tile 3 and string
					// 166.
					case 51:
						captureStartDistance();
						clearImage(backgroundImage);
						cellLayer.setPosition(0, 0);
						cellLayer.fillCells(0, 0, 4, 1, 3);
						cellLayer.paint(cacheGraphics);
						if (!(currentPosition - lastCheckPoint > smoothingFactor) && (active || lastMode == MODE_TIME)) {
							if (active && lastMode != MODE_TIME) {
								BikeOMeter.trackScreen.showAlertIcon(LangStrings.getString(162) + " "
										+ LangStrings.getString(163) + " " + LangStrings.getString(166).toUpperCase(),
										LangStrings.getString(167), this, 2000, backgroundImage);
								lastUpdateTime = System.currentTimeMillis();
								WaypointTable.updateWaypoint(frameCounter, MODE_TIME, NO_MODE, NO_MODE, null, null);
								active = false;
								remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
								if (remainingDelay > 100L) {
									Thread.sleep(remainingDelay);
								}
								BikeOMeter.currentScreen = this;
								BikeOMeter.trackScreen.display.setCurrent(this);
							}
						} else {
							lastCheckPoint = currentPosition;
							BikeOMeter.trackScreen.showAlertIcon(LangStrings.getString(161) + " "
									+ LangStrings.getString(162) + " " + LangStrings.getString(166).toUpperCase(),
									LangStrings.getString(167), this, 2000, backgroundImage);
							lastUpdateTime = System.currentTimeMillis();
							frameCounter = WaypointTable.addWaypoint(frameCounter, currentPosition, MODE_TIME, MODE_CADENCE,
									MODE_SPLIT, "null", "null");
							remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
							if (remainingDelay > 100L) {
								Thread.sleep(remainingDelay);
							}
							BikeOMeter.currentScreen = this;
							BikeOMeter.trackScreen.display.setCurrent(this);
							active = false;
							dirtyMenu = true;
							dirtyLocal = true;
						}
						lastMode = MODE_TIME;
						break;
					// Key 4 sets the second waypoint mode to MODE_MAX_SPEED; the icon is the
					// straight arrow turned by iconMap[5], which is Sprite.TRANS_ROT270.
					case 52:
						captureStartDistance();
						clearImage(backgroundImage);
						cacheGraphics.drawRegion(cellIcons[8], 0, 0, 33, 33, iconMap[MODE_MAX_SPEED], 0, 0,
								Graphics.TOP | Graphics.LEFT);
						// The edit path needs dirtyLocal or the same position as the last
						// waypoint, and only dirtyLocal actually edits; otherwise a new waypoint
						// is added with lastMode in the first slot and active set.
						if (!(currentPosition - lastCheckPoint > smoothingFactor)
								&& (dirtyLocal || currentPosition == lastCheckPoint)) {
							if (dirtyLocal) {
								BikeOMeter.trackScreen.showAlertIcon(LangStrings.getString(168) + " "
										+ LangStrings.getString(163) + " " + LangStrings.getString(171).toUpperCase(),
										LangStrings.getString(167), this, 2000, backgroundImage);
								lastUpdateTime = System.currentTimeMillis();
								WaypointTable.updateWaypoint(frameCounter, NO_MODE, MODE_MAX_SPEED, NO_MODE, null, null);
								dirtyLocal = false;
								remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
								if (remainingDelay > 100L) {
									Thread.sleep(remainingDelay);
								}
								BikeOMeter.currentScreen = this;
								BikeOMeter.trackScreen.display.setCurrent(this);
							}
						} else {
							lastCheckPoint = currentPosition;
							BikeOMeter.trackScreen.showAlertIcon(LangStrings.getString(161) + " "
									+ LangStrings.getString(168) + " " + LangStrings.getString(171).toUpperCase(),
									LangStrings.getString(167), this, 2000, backgroundImage);
							lastUpdateTime = System.currentTimeMillis();
							frameCounter = WaypointTable.addWaypoint(frameCounter, currentPosition, lastMode, MODE_MAX_SPEED,
									MODE_SPLIT, "null", "null");
							remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
							if (remainingDelay > 100L) {
								Thread.sleep(remainingDelay);
							}
							BikeOMeter.currentScreen = this;
							BikeOMeter.trackScreen.display.setCurrent(this);
							active = true;
							dirtyMenu = true;
							dirtyLocal = false;
						}
						// displayMode remembers the choice without touching lastMode.
						displayMode = MODE_MAX_SPEED;
						break;
					// Key 5: as key 4 with MODE_CADENCE, value 0, so the arrow is drawn unrotated.
					case 53:
						captureStartDistance();
						clearImage(backgroundImage);
						cacheGraphics.drawRegion(cellIcons[8], 0, 0, 33, 33, iconMap[MODE_CADENCE], 0, 0,
								Graphics.TOP | Graphics.LEFT);
						if (!(currentPosition - lastCheckPoint > smoothingFactor)
								&& (dirtyLocal || currentPosition == lastCheckPoint)) {
							if (dirtyLocal) {
								BikeOMeter.trackScreen.showAlertIcon(LangStrings.getString(168) + " "
										+ LangStrings.getString(163) + " " + LangStrings.getString(187).toUpperCase(),
										LangStrings.getString(167), this, 2000, backgroundImage);
								lastUpdateTime = System.currentTimeMillis();
								WaypointTable.updateWaypoint(frameCounter, NO_MODE, MODE_CADENCE, NO_MODE, null, null);
								dirtyLocal = false;
								remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
								if (remainingDelay > 100L) {
									Thread.sleep(remainingDelay);
								}
								BikeOMeter.currentScreen = this;
								BikeOMeter.trackScreen.display.setCurrent(this);
							}
						} else {
							lastCheckPoint = currentPosition;
							BikeOMeter.trackScreen.showAlertIcon(LangStrings.getString(161) + " "
									+ LangStrings.getString(168) + " " + LangStrings.getString(187).toUpperCase(),
									LangStrings.getString(167), this, 2000, backgroundImage);
							lastUpdateTime = System.currentTimeMillis();
							frameCounter = WaypointTable.addWaypoint(frameCounter, currentPosition, lastMode, MODE_CADENCE,
									MODE_SPLIT, "null", "null");
							remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
							if (remainingDelay > 100L) {
								Thread.sleep(remainingDelay);
							}
							BikeOMeter.currentScreen = this;
							BikeOMeter.trackScreen.display.setCurrent(this);
							active = true;
							dirtyMenu = true;
							dirtyLocal = false;
						}
						displayMode = MODE_CADENCE;
						break;
					// Key 6: as key 4 with MODE_AVG_SPEED, value 2, so the arrow is turned by
					// Sprite.TRANS_ROT90.
					case 54:
						captureStartDistance();
						clearImage(backgroundImage);
						cacheGraphics.drawRegion(cellIcons[8], 0, 0, 33, 33, iconMap[MODE_AVG_SPEED], 0, 0,
								Graphics.TOP | Graphics.LEFT);
						if (!(currentPosition - lastCheckPoint > smoothingFactor)
								&& (dirtyLocal || currentPosition == lastCheckPoint)) {
							if (dirtyLocal) {
								BikeOMeter.trackScreen.showAlertIcon(LangStrings.getString(168) + " "
										+ LangStrings.getString(163) + " " + LangStrings.getString(172).toUpperCase(),
										LangStrings.getString(167), this, 2000, backgroundImage);
								lastUpdateTime = System.currentTimeMillis();
								WaypointTable.updateWaypoint(frameCounter, NO_MODE, MODE_AVG_SPEED, NO_MODE, null, null);
								dirtyLocal = false;
								remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
								if (remainingDelay > 100L) {
									Thread.sleep(remainingDelay);
								}
								BikeOMeter.currentScreen = this;
								BikeOMeter.trackScreen.display.setCurrent(this);
							}
						} else {
							lastCheckPoint = currentPosition;
							BikeOMeter.trackScreen.showAlertIcon(LangStrings.getString(161) + " "
									+ LangStrings.getString(168) + " " + LangStrings.getString(172).toUpperCase(),
									LangStrings.getString(167), this, 2000, backgroundImage);
							lastUpdateTime = System.currentTimeMillis();
							frameCounter = WaypointTable.addWaypoint(frameCounter, currentPosition, lastMode, MODE_AVG_SPEED,
									MODE_SPLIT, "null", "null");
							remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
							if (remainingDelay > 100L) {
								Thread.sleep(remainingDelay);
							}
							BikeOMeter.currentScreen = this;
							BikeOMeter.trackScreen.display.setCurrent(this);
							active = true;
							dirtyMenu = true;
							dirtyLocal = false;
						}
						displayMode = MODE_AVG_SPEED;
						break;
					// Key 7 sets the third waypoint mode to MODE_LAP and uses modeIcons[0] as the
					// icon; editing is governed by dirtyMenu instead of dirtyLocal. Key 8 has no
					// case.
					case 55:
						captureStartDistance();
						clearImage(backgroundImage);
						cacheGraphics.drawImage(modeIcons[MODE_LAP], 0, 0, Graphics.TOP | Graphics.LEFT);
						if (!(currentPosition - lastCheckPoint > smoothingFactor)
								&& (dirtyMenu || currentPosition == lastCheckPoint)) {
							if (dirtyMenu) {
								BikeOMeter.trackScreen.showAlertIcon(LangStrings.getString(170) + " "
										+ LangStrings.getString(163) + " " + LangStrings.getString(173).toUpperCase(),
										LangStrings.getString(167), this, 2000, backgroundImage);
								lastUpdateTime = System.currentTimeMillis();
								WaypointTable.updateWaypoint(frameCounter, NO_MODE, NO_MODE, MODE_LAP, null, null);
								remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
								if (remainingDelay > 100L) {
									Thread.sleep(remainingDelay);
								}
								BikeOMeter.currentScreen = this;
								BikeOMeter.trackScreen.display.setCurrent(this);
								dirtyMenu = false;
							}
						} else {
							lastCheckPoint = currentPosition;
							BikeOMeter.trackScreen.showAlertIcon(LangStrings.getString(161) + " "
									+ LangStrings.getString(170) + " " + LangStrings.getString(173).toUpperCase(),
									LangStrings.getString(167), this, 2000, backgroundImage);
							lastUpdateTime = System.currentTimeMillis();
							frameCounter = WaypointTable.addWaypoint(frameCounter, currentPosition, lastMode, MODE_CADENCE,
									MODE_LAP, "null", "null");
							remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
							if (remainingDelay > 100L) {
								Thread.sleep(remainingDelay);
							}
							BikeOMeter.currentScreen = this;
							BikeOMeter.trackScreen.display.setCurrent(this);
							active = true;
							dirtyMenu = false;
							dirtyLocal = true;
						}
						lastMode2 = MODE_LAP;
						break;
					// Key 9: as key 7 with MODE_ELEVATION and modeIcons[2].
					case 57:
						captureStartDistance();
						clearImage(backgroundImage);
						cacheGraphics.drawImage(modeIcons[MODE_ELEVATION], 0, 0, Graphics.TOP | Graphics.LEFT);
						if (!(currentPosition - lastCheckPoint > smoothingFactor)
								&& (dirtyMenu || currentPosition == lastCheckPoint)) {
							if (dirtyMenu) {
								BikeOMeter.trackScreen.showAlertIcon(LangStrings.getString(170) + " "
										+ LangStrings.getString(163) + " " + LangStrings.getString(174).toUpperCase(),
										LangStrings.getString(167), this, 2000, backgroundImage);
								lastUpdateTime = System.currentTimeMillis();
								WaypointTable.updateWaypoint(frameCounter, NO_MODE, NO_MODE, MODE_ELEVATION, null, null);
								dirtyMenu = false;
								remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
								if (remainingDelay > 100L) {
									Thread.sleep(remainingDelay);
								}
								BikeOMeter.currentScreen = this;
								BikeOMeter.trackScreen.display.setCurrent(this);
							}
						} else {
							BikeOMeter.trackScreen.showAlertIcon(LangStrings.getString(161) + " "
									+ LangStrings.getString(170) + " " + LangStrings.getString(174).toUpperCase(),
									LangStrings.getString(167), this, 2000, backgroundImage);
							lastUpdateTime = System.currentTimeMillis();
							active = true;
							dirtyMenu = false;
							dirtyLocal = true;
							lastCheckPoint = currentPosition;
							frameCounter = WaypointTable.addWaypoint(frameCounter, currentPosition, lastMode, MODE_CADENCE,
									MODE_ELEVATION, "null", "null");
							remainingDelay = 2000L - (System.currentTimeMillis() - lastUpdateTime);
							if (remainingDelay > 100L) {
								Thread.sleep(remainingDelay);
							}
							BikeOMeter.currentScreen = this;
							BikeOMeter.trackScreen.display.setCurrent(this);
						}
						lastMode2 = MODE_ELEVATION;
						break;
					default:
						break;
					}
					lastKeyCode = 999;

					//Show the popup of the first waypoint
					if (hasData && bodyText != null) {
						hasData = false;
						if (headerText.compareTo("null") == 0) {
							headerText = bodyText;
						}
						BikeOMeter.trackScreen.showMessageIcon(bodyText, headerText, (short) -1, this, backgroundImage);
					}
					// After a freeze or alert ends, the background and softkey bar are repainted.
					if (repaintNeeded) {
						repaintNeeded = false;
						try {
							backgroundLayer.paint(screenGraphics);
						} catch (Exception e1) {}
						drawButtons();
					}
					// Route tracking: the next waypoint's ride distance is recomputed from the
					// record on every pass.
					if (loaded) {
						debugStage = 10;
						currentDistance = FileUtils.roundToDecimals(FileUtils.fromIntegerAndHundredths(((short[]) TourRecord.tempRecord.fields[1])[0],
								((byte[]) TourRecord.tempRecord.fields[2])[0]) + distanceOffset, 2);
						// With beeps off the trigger distance is 0, so the check below fires only
						// once the rider reaches the waypoint.
						if (!beepEnabled) {
							maxStep = 0.0F;
						}

						//Check if the next waypoint is close enough
						if (!animating && !altMode
								&& FileUtils.roundToDecimals(currentDistance - BikeOMeter.dispatcher.readings[3], 2) <= maxStep) {
							// An alert starts only when enabled, when the waypoint is not the
							// route start (a stored distance of 0 makes currentDistance equal
							// distanceOffset), when not resuming and when the rider was not
							// already there at start; with maxStep 0.2, waypoint 4.00 and ride
							// 3.85, the remaining 0.15 triggers it.
							if (beepEnabled && currentDistance != distanceOffset && !resumeRoute && !arrivedFlag) {
								beepArmed = true;
								beepPlaying = false;
								altMode = true;
								savedFrameState = frameState;
								frameState = 1;
							}
							arrivedFlag = false;
							// Leg length capped at maxStep: a leg of 0.5 with maxStep 0.2 gives
							// lastStep 0.2.
							float step = FileUtils.roundToDecimals(currentDistance - previousWaypointDistance, 2);
							if (step < maxStep) {
								lastStep = step;
							} else {
								lastStep = maxStep;
							}
							previousWaypointDistance = currentDistance;

							//Update waypoint data fields
							altIconIndex = ((byte[]) TourRecord.tempRecord.fields[12])[0];
							// The approached waypoint's fields are copied now because
							// insertWaypoint below replaces TourRecord.tempRecord with the next
							// one.
							altDirection = ((byte[]) TourRecord.tempRecord.fields[8])[0];
							altStatusIndex = ((byte[]) TourRecord.tempRecord.fields[13])[0];
							altMessage = ((StringBuffer) TourRecord.tempRecord.fields[9]).toString();
							altTitle = ((StringBuffer) TourRecord.tempRecord.fields[0]).toString();
							altElevation = ((short[]) TourRecord.tempRecord.fields[7])[0];
							if (((StringBuffer) TourRecord.tempRecord.fields[10]).toString().compareTo("null") != 0) {
								try {
									altBackground = com.siemens.mp.lcdui.Image.createImageFromFile(
											"0:" + ((StringBuffer) TourRecord.tempRecord.fields[10]).toString(), 125, 75);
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
							// Stays 0 when the route has ended, which a resumed ride then uses as
							// its target.
							float nextDistance = 0.0F;

							//Switch to the next waypoint
							if (BikeOMeter.recordStore.insertWaypoint(database)) {
								// The cursor moves on at once, so from the next pass
								// currentDistance refers to the following waypoint.
								animating = false;
								entryIndex++;
								nextDistance = FileUtils.roundToDecimals(FileUtils.fromIntegerAndHundredths(((short[]) TourRecord.tempRecord.fields[1])[0],
										((byte[]) TourRecord.tempRecord.fields[2])[0]) + distanceOffset, 2);
								// Waypoints within 0.01 of each other get epsilon 0, so the alert
								// for the first ends as soon as the rider passes it.
								if (FileUtils.roundToDecimals(nextDistance - previousWaypointDistance, 2) <= 0.01) {
									epsilon = 0.0F;
								} else {
									epsilon = 0.01F;
								}
							} else {
								debugStage = 15;
								animating = true;
							}
							// Loads the media of the new cursor waypoint into the non-alert image
							// fields.
							loadWaypointMedia();
							// While resuming, the target becomes the next waypoint at once, and
							// lastStep is the uncapped leg when it is shorter than maxStep.
							if (resumeRoute) {
								currentDistance = nextDistance;
								if (FileUtils.roundToDecimals(currentDistance - previousWaypointDistance, 2) < maxStep) {
									lastStep = currentDistance - previousWaypointDistance;
								} else {
									lastStep = maxStep;
								}
							}
						}
					}

					//Leave the waypoint view once it was passed
					if (loaded && (FileUtils.roundToDecimals(BikeOMeter.dispatcher.readings[3] - currentDistance, 2) > epsilon && resumeRoute
							|| FileUtils.roundToDecimals(BikeOMeter.dispatcher.readings[3] - previousWaypointDistance, 2) > epsilon && !resumeRoute)
							&& (altMode || animating && !autoScroll)) {
						// The alert or end view closes once the rider is more than epsilon past
						// the target: currentDistance when resuming, previousWaypointDistance
						// otherwise; the page shown before the alert comes back.
						doneFlag = false;
						altMode = false;
						paused = false;
						if (!resumeRoute) {
							frameState = savedFrameState;
						} else {
							resumeRoute = false;
						}
						// Route ended: page 0, ride record field 26 set to 3, tour icon removed
						// and message 169 shown; autoScroll keeps this block from running again.
						if (animating) {
							autoScroll = true;
							frameState = 0;
							((byte[]) TripRecorder.rideRecord.fields[26])[0] = 3;
							tourImage = null;
							BikeOMeter.trackScreen.showMessage(LangStrings.getString(169), LangStrings.getString(51), (short) -1, this);
						} else {
							autoScroll = false;
						}
						// Every alert end stops the beep by closing the player.
						beepArmed = false;
						if (audioPlayer != null) {
							try {
								audioPlayer.close();
							} catch (Exception e1) {}
						}
					}
					// Resuming lasts for one pass only.
					if (resumeRoute) {
						resumeRoute = false;
					}
					// The top of the cockpit is redrawn unless paused or frozen; the trip page
					// always redraws it.
					if (!paused && !connected || frameState == 1) {
						try {
							backgroundLayer.paint(screenGraphics);
						} catch (Exception e1) {}

						//Arrow showing if the speed is above or below average
						int arrow = -1;
						// Speed 0 draws no arrow; otherwise more than 1 below readings[4] gives
						// the down arrow, more than 1 above gives up, and anything within 1 gives
						// the dot, so 18.0 against 20.0 gives down.
						if (BikeOMeter.dispatcher.readings[0] != 0.0) {
							if (BikeOMeter.dispatcher.readings[0] - BikeOMeter.dispatcher.readings[4] < -1.0F) {
								arrow = 2;
							} else if (BikeOMeter.dispatcher.readings[0] - BikeOMeter.dispatcher.readings[4] > 1.0F) {
								arrow = 1;
							} else {
								arrow = 0;
							}
						}
						if (arrow != -1) {
							screenGraphics.drawImage(arrowIcons[arrow], 20, 32, Graphics.HCENTER | Graphics.VCENTER);
						}
						// The first byte of settings field 6 equal to 0 selects km/h; any other
						// value converts by 0.6213712 and shows mph.
						if (((byte[]) BikeOMeter.dataHolder.fields[6])[0] == 0) {
							drawLabel(formatNumber(BikeOMeter.dispatcher.readings[0], 1), 0, 1);
							drawLabel("km/h", 0, 2);
						} else {
							drawLabel(formatNumber(BikeOMeter.dispatcher.readings[0] * 0.6213712F, 1), 0, 1);
							drawLabel("mph", 0, 2);
						}
					}

					//Value of the selected stats page
					String value;
					if (this.statsPage + 1 == 1) {
						value = formatElapsed((long) BikeOMeter.dispatcher.readings[1], false);
					} else if (this.statsPage + 1 == 5) {
						value = formatClock(false);
					} else if (((byte[]) BikeOMeter.dataHolder.fields[6])[0] == 0) {
						value = formatNumber(BikeOMeter.dispatcher.readings[this.statsPage + 1], 1);
					} else {
						value = formatNumber(BikeOMeter.dispatcher.readings[this.statsPage + 1] * 0.6213712F, 1);
					}
					if (!paused && !connected || frameState == 1) {
						try {
							screenGraphics.setFont(bigFont);
							screenGraphics.setClip(0, 55, 132, 25);
							backgroundLayer.paint(screenGraphics);
							// When the whole line is 130 pixels or wider, the label is clipped to
							// the space left of the right-aligned value; otherwise the line is
							// centred.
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
					// Draws the current panel page into the panel buffer and copies it onto the
					// screen.
					updateScreen();
					// With auto cycling on (first byte of settings field 8 equal to 0) the
					// statistics line advances every 5 s.
					if (((byte[]) BikeOMeter.dataHolder.fields[8])[0] == 0
							&& System.currentTimeMillis() - lastActivityTime > 5000L) {
						nextPage();
					}
					try {
						// The beep starts once per alert; an altDirection above 3 selects the left
						// tune.
						if (beepAlert && beepArmed && !beepPlaying) {
							//Start the media player for a new tone
							if (altDirection <= 3) {
								audioPlayer = Manager.createPlayer("file:///0:/Bike-o-Meter/appData/beep.mid");
							} else {
								audioPlayer = Manager.createPlayer("file:///0:/Bike-o-Meter/appData/beep_left.mid");
							}
							audioPlayer.realize();
							try {
								volumeControl = (VolumeControl) audioPlayer.getControl("VolumeControl");
								volumeControl.setLevel(50);
							} catch (Exception e1) {}
							// A loop count of -1 repeats until the player is closed when the alert
							// ends.
							audioPlayer.setLoopCount(-1);
							audioPlayer.start();
							beepPlaying = true;
							Thread.sleep(100L);
						}
					} catch (Exception e1) {}
					break;
				}

				// Resumes route browsing during a ride: resumeRoute is set and the missing break
				// falls into case 6, which therefore runs in the same pass and finds screenId
				// already at 6.
				case 12:
				{
					int page = this.statsPage;
					resumeRoute = true;
					transitionState((short) 12, (short) 6);
				}
				case 6:
				{
					showMessage(LangStrings.getString(83), false);
					requestRepaint(true);
					movingForward = false;
					// Positions the cursor and computes the distance shown for the browser.
					initRoute();
					showMessage(LangStrings.getString(83), false);
					transitionState((short) 6, (short) 7);
					lastKeyCode = 999;
					altMode = false;
					break;
				}

				//Browse the waypoints of the route
				case 7:
					// Key -1 cycles the sub page 0, 1, 2 and clears the panel buffer area.
					if (lastKeyCode == -1) {
						if (animPhase == 2) {
							animPhase = 0;
						} else {
							animPhase++;
						}
						bikeIconOffsetY = 0;
						bufferGraphics.setColor(0xFFFFFF);
						bufferGraphics.fillRect(0, 0, 130, 100);
					} else if (lastKeyCode != -4 && lastKeyCode != -26) {
						// -12 leaves the browser: the report view when resuming, otherwise the
						// tour details, then idle.
						if (lastKeyCode == -12) {
							if (resumeRoute) {
								resumeRoute = false;
								BikeOMeter.trackScreen.getReportView().show();
							} else {
								BikeOMeter.trackScreen.getMainMenu().showTourDetailsOrError();
							}
							transitionState((short) 7, (short) -1);
							lastKeyCode = 999;
							break;
						}
						if (lastKeyCode != 999) {
							int gameAction = getGameAction(lastKeyCode);
							if (gameAction == LEFT) {
								// LEFT: the slide runs only when the previous move was not forward
								// and a previous entry exists; distance becomes the gap between
								// the old and new waypoint, so 3.20 back to 2.50 gives 0.70.
								if (!movingForward && BikeOMeter.recordStore.hasPrevious()) {
									slidePage(false);
								}
								baseDistance = FileUtils.fromIntegerAndHundredths(((short[]) TourRecord.tempRecord.fields[1])[0],
										((byte[]) TourRecord.tempRecord.fields[2])[0]);
								if (BikeOMeter.recordStore.hasPrevious()) {
									BikeOMeter.recordStore.stepBack(database);
									distance = FileUtils.fromIntegerAndHundredths(((short[]) TourRecord.tempRecord.fields[1])[0],
											((byte[]) TourRecord.tempRecord.fields[2])[0]);
									distance = FileUtils.roundToDecimals(baseDistance - distance, 2);
									pageCounter--;
								}
								movingForward = false;
								hintState = 0;
								keyHeld = false;
							} else if (gameAction == RIGHT) {
								// RIGHT: the slide runs only after a previous forward move and
								// when isReachedEnd reports true; the cursor then advances and
								// distance is the new waypoint minus the old one.
								if (movingForward && BikeOMeter.recordStore.isReachedEnd(database)) {
									slidePage(true);
								}
								baseDistance = FileUtils.fromIntegerAndHundredths(((short[]) TourRecord.tempRecord.fields[1])[0],
										((byte[]) TourRecord.tempRecord.fields[2])[0]);
								if (BikeOMeter.recordStore.insertWaypoint(database)) {
									distance = FileUtils.fromIntegerAndHundredths(((short[]) TourRecord.tempRecord.fields[1])[0],
											((byte[]) TourRecord.tempRecord.fields[2])[0]);
									distance -= baseDistance;
									distance = FileUtils.roundToDecimals(distance, 2);
									pageCounter++;
								}
								movingForward = true;
								hintState = 0;
								keyHeld = false;
							}
						}
					} else if (resumeRoute) {
						// While resuming, -4 or -26 asks whether to continue from here;
						// commandAction case 75 goes to 14 on yes, 3 on no and back to 7 on none.
						if (transitionState((short) 7, (short) 75)) {
							BikeOMeter.trackScreen.showYesNo(LangStrings.getString(233), LangStrings.getString(13),
									(short) -1, this, true);
							break;
						}
					} else {
						// Otherwise the details menu opens and the cursor position is kept in
						// entryIndex.
						BikeOMeter.trackScreen.getMainMenu().showDetailsMenu();
						entryIndex = pageCounter;
						transitionState((short) 7, (short) -1);
					}
					lastKeyCode = 999;
					// The browser page is redrawn on every pass.
					paintStats();
					break;

				//Continue the ride from the selected waypoint
				case 8:
				{
					// Continues the ride from the selected waypoint: as state 3, but keeps the
					// loaded route and seeks until the next waypoint reaches endDistance, which
					// state 14 set.
					showMessage(LangStrings.getString(135) + " cockpit", false);
					requestRepaint(true);
					if (startRide() != 0) {
						break;
					}
					showMessage(LangStrings.getString(135) + " cockpit", false);
					requestRepaint(true);
					if (BikeOMeter.dispatcher.sensorReader.thread == null) {
						BikeOMeter.dispatcher.sensorReader.thread = new Thread(BikeOMeter.dispatcher.sensorReader, " BikeSet ");
						BikeOMeter.dispatcher.sensorReader.thread.start();
					}
					showMessage(LangStrings.getString(135) + " cockpit", false);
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
					currentDistance = FileUtils.roundToDecimals(FileUtils.fromIntegerAndHundredths(((short[]) TourRecord.tempRecord.fields[1])[0],
							((byte[]) TourRecord.tempRecord.fields[2])[0]) + distanceOffset, 2);
					selectedIndex = currentIndex;
					// A plain while loop, so no step is taken when the current waypoint already
					// lies at or beyond endDistance.
					while (!animating && currentDistance < endDistance) {
						if (BikeOMeter.recordStore.insertWaypoint(database)) {
							animating = false;
							entryIndex++;
							previousWaypointDistance = currentDistance;
							currentDistance = FileUtils.roundToDecimals(FileUtils.fromIntegerAndHundredths(((short[]) TourRecord.tempRecord.fields[1])[0],
									((byte[]) TourRecord.tempRecord.fields[2])[0]) + distanceOffset, 2);
							continue;
						}
						animating = true;
						autoScroll = true;
					}
					showMessage(LangStrings.getString(135) + " cockpit", false);
					requestRepaint(true);
					arrivedFlag = false;
					showMessage(LangStrings.getString(135) + " cockpit", false);
					requestRepaint(true);
					nextPage();
					alertDone = false;
					beepAlert = false;
					beepEnabled = false;
					byte alertFlags = ((byte[]) BikeOMeter.dataHolder.fields[5])[0];
					if ((alertFlags & 1) == 0) {
						beepEnabled = true;
						if ((alertFlags & 2) == 0) {
							beepAlert = true;
						}
					}
					alertDone = false;
					short alertIndex = ((short[]) BikeOMeter.dataHolder.fields[13])[0];
					maxStep = FileUtils.roundToDecimals(Short.parseShort(DisplayController.distanceOptions[alertIndex]) / 1000.0F, 2);
					beepArmed = false;
					lastActivityTime = 0L;
					if (loaded && !autoScroll) {
						frameState = 1;
					} else {
						frameState = 0;
					}
					transitionState((short) 8, (short) 4);
					showMessage(LangStrings.getString(135) + " cockpit", false);
					requestRepaint(true);
					// hidden was set by startRide; the background, softkeys and a blank panel are
					// drawn before the first cockpit pass.
					if (hidden) {
						try {
							backgroundLayer.paint(screenGraphics);
							drawButtons();
							screenGraphics.setColor(0xFFFFFF);
							screenGraphics.fillRoundRect(3, 80, 126, 75, 6, 6);
						} catch (Exception e1) {}
					}
					elevationIndex = 0;
					lastKeyCode = 999;
					BikeOMeter.dispatcher.wakeUp();
					BikeOMeter.dispatcher.sensorReader.paused = false;
					altMode = false;
					connected = false;
					doneFlag = false;
					break;
				}
				// Prepares the segment statistics and moves to state 10.
				case 9:
				{
					showMessage(LangStrings.getString(83), false);
					beginTrip();
					showMessage(LangStrings.getString(83), false);
					transitionState((short) 9, (short) 10);
					altMode = false;
					lastKeyCode = 999;
					break;
				}

				//Show the stats of the ride segments
				case 10:
				{
					// Number of recorded segments; the last one shows the ride's totals instead of
					// segment values.
					int lastSegment = BikeOMeter.sensorStore.getSampleCount();
					if (lastKeyCode == -12) {
						// -12 leaves: to the entry list when the display controller was paused, to
						// the directory list when the selected ride text equals string 47, and to
						// the transfer in state 61 otherwise.
						if (DisplayController.paused) {
							DisplayController.paused = false;
							BikeOMeter.trackScreen.getMainMenu().showEntryList();
							transitionState((short) 10, (short) -1);
							break;
						}
						if (BikeOMeter.trackScreen.getSettingsView().selectedRide.toString().equals(LangStrings.getString(47))) {
							BikeOMeter.trackScreen.getSettingsView().showDirectoryList();
							transitionState((short) 10, (short) -1);
							break;
						}
						transitionState((short) 10, (short) 61);
						break;
					}
					if (lastKeyCode != -26 && lastKeyCode != -4) {
						if (lastKeyCode == -1) {
							// -1 opens a confirm dialog with return state 80.
							BikeOMeter.trackScreen.showConfirm(LangStrings.getString(142), LangStrings.getString(41), (short) 80,
									BikeOMeter.trackScreen.getSummaryView());
						} else if (lastKeyCode != 999) {
							int gameAction = getGameAction(lastKeyCode);
							if (gameAction == LEFT) {
								if (elapsedSeconds != 0) {
									elapsedSeconds--;
									// The triple index of the segment being left: graphValues
									// holds the window starting at elapsedSeconds - 11, so it sits
									// at elapsedSeconds + 1 capped at 12. Moving from segment 3 to
									// 2 subtracts the duration of triple 3.
									segmentCount = elapsedSeconds > 11 ? 12 : elapsedSeconds + 1;
									// A 999 in slot 0 means slots 1 and 2 hold minutes and
									// seconds; otherwise every segment lasts the ride record's
									// field 29 minutes.
									if (graphValues[segmentCount * 3] == 999.0F) {
										this.durationSeconds -= (long) (graphValues[segmentCount * 3 + 1] * 60.0F
												+ graphValues[segmentCount * 3 + 2]);
									} else {
										this.durationSeconds -= (long) (((short[]) TripRecorder.rideRecord.fields[29])[0] * 60);
									}
								}
							} else if (gameAction == RIGHT && elapsedSeconds < lastSegment) {
								elapsedSeconds++;
								// Moving right adds the duration of the segment entered, found at
								// elapsedSeconds capped at 11.
								segmentCount = elapsedSeconds > 11 ? 11 : elapsedSeconds;
								if (graphValues[segmentCount * 3] == 999.0F) {
									this.durationSeconds += (long) (graphValues[segmentCount * 3 + 1] * 60.0F
											+ graphValues[segmentCount * 3 + 2]);
								} else {
									this.durationSeconds += (long) (((short[]) TripRecorder.rideRecord.fields[29])[0] * 60);
								}
							}
						}
					} else {
						// -26 or -4 returns to the summary menu and goes idle.
						BikeOMeter.trackScreen.getSummaryView().elapsedTime = System.currentTimeMillis() - BikeOMeter.startTime;
						BikeOMeter.trackScreen.updateRidePath();
						BikeOMeter.trackScreen.getSummaryView().showMenu();
						transitionState((short) 10, (short) -1);
					}
					lastKeyCode = 999;
					// Reloads graphValues for the current window and draws the bars before the
					// text panel.
					drawTripSpeedGraph();
					try {
						screenGraphics.setColor(0xFFFFFF);
						screenGraphics.setFont(boldFont);
						screenGraphics.fillRoundRect(7, 22, 120, 60, 6, 6);
						screenGraphics.setColor(0);
					} catch (Exception e1) {}
					int segment = elapsedSeconds > 11 ? 11 : elapsedSeconds;
					// A segment marked with 999 shows only minutes:seconds; the break still lets
					// the end-of-pass drawing run.
					if (graphValues[segment * 3] == 999.0F) {
						try {
							screenGraphics.drawString((int) graphValues[segment * 3 + 1] + ":"
									+ (int) graphValues[segment * 3 + 2], width / 2, 50, Graphics.TOP | Graphics.HCENTER);
						} catch (Exception e1) {}
						break;
					}
					StringBuffer buffer = new StringBuffer();
					// The last segment shows the ride's total time from record fields 13, 14 and
					// 15 as hh:mm:ss; earlier ones are derived from durationSeconds, so 3725 s
					// gives 01:02:05.
					if (elapsedSeconds == lastSegment) {
						if (((short[]) TripRecorder.rideRecord.fields[13])[0] < 10) {
							buffer.append("0");
						}
						buffer.append(((short[]) TripRecorder.rideRecord.fields[13])[0]);
						buffer.append(":");
						if (((byte[]) TripRecorder.rideRecord.fields[14])[0] < 10) {
							buffer.append("0");
						}
						buffer.append(((byte[]) TripRecorder.rideRecord.fields[14])[0]);
						buffer.append(":");
						if (((byte[]) TripRecorder.rideRecord.fields[15])[0] < 10) {
							buffer.append("0");
						}
						buffer.append(((byte[]) TripRecorder.rideRecord.fields[15])[0]);
					} else {
						long totalSeconds = this.durationSeconds;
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
						screenGraphics.drawString(LangStrings.getString(64) + ":" + buffer, width / 2, 23,
								Graphics.TOP | Graphics.HCENTER);
						screenGraphics.setFont(smallFont);
					} catch (Exception e1) {}
					buffer.setLength(0);
					if (elapsedSeconds == lastSegment) {
						// The first value line uses readings[2] for the last segment and slot 2 of
						// the triple for earlier ones.
						if (((byte[]) BikeOMeter.dataHolder.fields[6])[0] == 0) {
							buffer.append(formatNumber(BikeOMeter.dispatcher.readings[2], 1));
							buffer.append("km/h");
						} else {
							buffer.append(formatNumber(BikeOMeter.dispatcher.readings[2] * 0.6213712F, 1));
							buffer.append("mph");
						}
					} else if (((byte[]) BikeOMeter.dataHolder.fields[6])[0] == 0) {
						buffer.append(formatNumber(graphValues[segment * 3 + 2], 1));
						buffer.append("km/h");
					} else {
						buffer.append(formatNumber(graphValues[segment * 3 + 2] * 0.6213712F, 1));
						buffer.append("mph");
					}
					try {
						screenGraphics.drawString(LangStrings.getString(236) + ": " + buffer, 10, 40,
								Graphics.TOP | Graphics.LEFT);
					} catch (Exception e1) {}
					buffer.setLength(0);
					if (elapsedSeconds == lastSegment) {
						// The ride's stored average speed, as its Info form shows it (opening a
						// stored ride leaves no elapsed time to divide by).
						float avgSpeed = FileUtils.fromIntegerAndHundredths(((short[]) TripRecorder.rideRecord.fields[20])[0],
								((byte[]) TripRecorder.rideRecord.fields[21])[0]);
						if (((byte[]) BikeOMeter.dataHolder.fields[6])[0] == 0) {
							buffer.append(formatNumber(avgSpeed, 1));
							buffer.append("km/h");
						} else {
							buffer.append(formatNumber(avgSpeed * 0.6213712F, 1));
							buffer.append("mph");
						}
					} else if (((byte[]) BikeOMeter.dataHolder.fields[6])[0] == 0) {
						buffer.append(formatNumber(graphValues[segment * 3], 1));
						buffer.append("km/h");
					} else {
						buffer.append(formatNumber(graphValues[segment * 3] * 0.6213712F, 1));
						buffer.append("mph");
					}
					try {
						screenGraphics.drawString(LangStrings.getString(235) + ": " + buffer, 10, 52,
								Graphics.TOP | Graphics.LEFT);
					} catch (Exception e1) {}
					// Estimated distance: slot 1 times the hours covered so far. With slot 1 at
					// 20.0, elapsedSeconds 1 and 10-minute segments this is 20.0 * (2 * 10 * 60 /
					// 3600) = 6.67; the last segment uses the stored ride distance instead.
					float rideDistance = graphValues[segment * 3 + 1]
							* ((elapsedSeconds + 1) * ((short[]) TripRecorder.rideRecord.fields[29])[0] * 60 / 3600.0F);
					buffer.setLength(0);
					if (elapsedSeconds == lastSegment) {
						rideDistance = FileUtils.fromIntegerAndHundredths(((short[]) TripRecorder.rideRecord.fields[16])[0],
								((byte[]) TripRecorder.rideRecord.fields[17])[0]);
					}
					// The summary view's start value is the same estimate for the previous
					// segment, or "0.00" for the first.
					if (elapsedSeconds > 0) {
						BikeOMeter.trackScreen.getSummaryView().startText = formatNumber(
								graphValues[(segment - 1) * 3 + 1]
								* (elapsedSeconds * ((short[]) TripRecorder.rideRecord.fields[29])[0] * 60 / 3600.0F), 2);
					} else {
						BikeOMeter.trackScreen.getSummaryView().startText = "0.00";
					}
					BikeOMeter.trackScreen.getSummaryView().distanceText = formatNumber(rideDistance, 2);
					if (((byte[]) BikeOMeter.dataHolder.fields[6])[0] == 0) {
						buffer.append(formatNumber(rideDistance, 1));
						buffer.append(LangStrings.getString(237));
					} else {
						buffer.append(formatNumber(rideDistance * 0.6213712F, 1));
						buffer.append(LangStrings.getString(238));
					}
					try {
						screenGraphics.drawString(LangStrings.getString(87) + ": " + buffer, 10, 64,
								Graphics.TOP | Graphics.LEFT);
					} catch (Exception e1) {}
					break;
				}

				//Continue the tour from the recorded distance
				case 14:
				{
					// Continues a tour from the ride's recorded distance: the offset is the ride
					// distance minus the cursor waypoint's distance, so a waypoint at 2.00 and a
					// ride at 5.50 give 3.50, moving every waypoint onto the odometer.
					currentDistance = FileUtils.roundToDecimals(FileUtils.fromIntegerAndHundredths(((short[]) TourRecord.tempRecord.fields[1])[0],
							((byte[]) TourRecord.tempRecord.fields[2])[0]), 2);
					endDistance = FileUtils.roundToDecimals(FileUtils.fromIntegerAndHundredths(((short[]) TripRecorder.rideRecord.fields[16])[0],
							((byte[]) TripRecorder.rideRecord.fields[17])[0]), 2);
					distanceOffset = FileUtils.roundToDecimals(endDistance - currentDistance, 2);
					previousWaypointDistance = FileUtils.roundToDecimals(FileUtils.fromIntegerAndHundredths(((short[]) TourRecord.tempRecord.fields[1])[0],
							((byte[]) TourRecord.tempRecord.fields[2])[0]), 2) + distanceOffset;
					((byte[]) TripRecorder.rideRecord.fields[26])[0] = 1;
					try {
						tourImage = Image.createImage("/tour.png");
					} catch (Exception e1) {}
					BikeOMeter.sensorStore.setPendingDistance(distanceOffset);
					lastMessage = "null";
					// State 8 then seeks forward to endDistance and restarts the cockpit.
					transitionState((short) 14, (short) 8);
					lastKeyCode = 999;
					entryIndex = pageCounter;
					break;
				}
				// Shows messageText with a forced repaint, then keeps showing it in state 16 until
				// another thread changes the state.
				case 15:
				{
					showMessage(messageText, false);
					requestRepaint(true);
					transitionState((short) 15, (short) 16);
					break;
				}
				case 16:
					showMessage(messageText, false);
					break;

				//Load an already performed tour
				case 18:
				{
					// Opens a tour record when the name ends in "_tour", otherwise a ride record,
					// then collects its arrays and resets the overview indices.
					showMessage(LangStrings.getString(83), false);
					if (lastMessage.endsWith("_tour")) {
						BikeOMeter.recordStore.openTourCursor(database, lastMessage);
						isTour = true;
					} else {
						BikeOMeter.recordStore.readCursor(database, lastMessage);
						isTour = false;
					}
					showMessage(LangStrings.getString(83), false);
					selectedIndex = BikeOMeter.recordStore.collectWaypoints(database, waypointElevations, distances, sectionTable,
							labelTable, 7, 1, 12);
					showMessage(LangStrings.getString(83), false);
					cursorFrom = 0;
					selectedWaypoint = 0;
					markerOffset = 0;
					elevationIndex = 0;
					showMessage(LangStrings.getString(83), false);
					if (sectionTable[selectedIndex + 1] == -1) {
						dragStart = selectedIndex + 1;
					} else {
						dragStart = selectedIndex;
					}
					transitionState((short) 18, (short) 19);
					altMode = false;
					lastKeyCode = 999;
					break;
				}

				//Show the waypoints of the loaded tour
				case 19:
				{
					// Overview of a loaded tour: LEFT and RIGHT move selectedWaypoint within 0 to
					// selectedIndex, and the profile, label, elevation and distance of that
					// waypoint are drawn.
					if (lastKeyCode != -12 && lastKeyCode != -4 && lastKeyCode != -26) {
						if (lastKeyCode != 999) {
							int gameAction = getGameAction(lastKeyCode);
							if (gameAction == RIGHT) {
								if (selectedWaypoint < selectedIndex) {
									selectedWaypoint++;
								}
							} else if (gameAction == LEFT && selectedWaypoint != 0) {
								selectedWaypoint--;
							}
						}
						lastKeyCode = 999;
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
						labelBuffer.append(labelTable[selectedWaypoint]);
						wrapWords(labelBuffer.toString(), lines, boldFont, 80);
						labelBuffer.delete(0, labelBuffer.length());
						labelBuffer.append(lines[0]);
						// The "(n/m)" counter is shown when dragStart differs from selectedIndex
						// or the selection is within the first dragStart entries.
						if (dragStart != selectedIndex || selectedWaypoint + 1 <= dragStart) {
							labelBuffer.append(" (");
							labelBuffer.append(selectedWaypoint + 1);
							labelBuffer.append("/");
							labelBuffer.append(dragStart);
							labelBuffer.append(")");
						}
						screenGraphics.drawString(labelBuffer.toString(), width / 2, 25, Graphics.TOP | Graphics.HCENTER);
						screenGraphics.setFont(smallFont);
						StringBuffer valueBuffer = new StringBuffer();
						valueBuffer.append(LangStrings.getString(176));
						valueBuffer.append(" : ");
						if (((byte[]) BikeOMeter.dataHolder.fields[6])[0] == 0) {
							valueBuffer.append(formatNumber(waypointElevations[selectedWaypoint], 2));
							valueBuffer.append(LangStrings.getString(241));
						} else {
							// 3.28084 converts metres to feet.
							valueBuffer.append(formatNumber(waypointElevations[selectedWaypoint] * 3.28084F, 2));
							valueBuffer.append(LangStrings.getString(240));
						}
						screenGraphics.drawString(valueBuffer.toString(), width / 2, 43, Graphics.TOP | Graphics.HCENTER);
						valueBuffer.delete(0, valueBuffer.length());
						valueBuffer.append(LangStrings.getString(87));
						valueBuffer.append(" : ");
						if (((byte[]) BikeOMeter.dataHolder.fields[6])[0] == 0) {
							// Distances are stored in metres and shown in km or miles.
							valueBuffer.append(formatNumber(distances[selectedWaypoint] / 1000.0F, 2));
							valueBuffer.append(LangStrings.getString(237));
						} else {
							valueBuffer.append(formatNumber(distances[selectedWaypoint] / 1000.0F * 0.6213712F, 2));
							valueBuffer.append(LangStrings.getString(238));
						}
						screenGraphics.drawString(valueBuffer.toString(), width / 2, 56, Graphics.TOP | Graphics.HCENTER);
						break;
					}
					// An exit key reopens the tour in the browser when dialogShown is set; a tour
					// returns to returnScreen; a ride goes on to its statistics in state 9.
					if (dialogShown) {
						transitionState((short) 19, (short) 6);
						showMessage(LangStrings.getString(83), false);
						dialogShown = false;
						break;
					}
					if (isTour) {
						lastMessage = "null";
						BikeOMeter.currentScreen = returnScreen;
						BikeOMeter.display.setCurrent(returnScreen);
						transitionState((short) 19, (short) -1);
						break;
					}
					lastMessage = "null";
					transitionState((short) 19, (short) 9);
					break;
				}
				// Each pair of states from here follows one pattern: the first calls prepare()
				// and, once it returns true, moves to the polling state and brings this canvas to
				// the front; the second shows the progress message while consumeResult() is
				// negative and hands over on status 4 or 5; any other non-negative status leaves
				// the state as is.
				case 20:
					if (inputQueue.prepare()) {
						transitionState((short) 20, (short) 21);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 21:
				{
					// The follow-up screen is shown only when this step's own change from 21
					// succeeds, so it opens once even if another thread moved the state meanwhile.
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (transitionState((short) 21, (short) -1)) {
								getSettings().showResultMessage();
							}
							break;
						}
						if (status == 5 && transitionState((short) 21, (short) -1)) {
							getSettings().showErrorMessage();
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 22:
					if (inputQueue.prepare()) {
						transitionState((short) 22, (short) 23);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 23:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (transitionState((short) 23, (short) -1)) {
								getSettings().showAlternateResultMessage();
							}
							break;
						}
						if (status == 5 && transitionState((short) 23, (short) -1)) {
							getSettings().showErrorMessage();
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 24:
					if (inputQueue.prepare()) {
						transitionState((short) 24, (short) 25);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 25:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (transitionState((short) 25, (short) -1)) {
								getSettings().showWaypointList(DisplayController.lapIndex, DisplayController.running);
							}
							break;
						}
						if (status == 5 && transitionState((short) 25, (short) -1)) {
							getSettings().showStorageError();
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 26:
					if (inputQueue.prepare()) {
						transitionState((short) 26, (short) 27);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 27:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (transitionState((short) 27, (short) -1)) {
								BikeOMeter.trackScreen.getSummaryView().finishNewWaypoint();
							}
							break;
						}
						if (status == 5 && transitionState((short) 27, (short) -1)) {
							BikeOMeter.trackScreen.getSummaryView().finishNewWaypoint();
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 28:
					if (inputQueue.prepare()) {
						transitionState((short) 28, (short) 29);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 29:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (transitionState((short) 29, (short) -1)) {
								BikeOMeter.trackScreen.getSummaryView().finishEditedWaypoint();
							}
							break;
						}
						if (status == 5 && transitionState((short) 29, (short) -1)) {
							BikeOMeter.trackScreen.getSummaryView().finishEditedWaypoint();
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 30:
					if (inputQueue.prepare()) {
						transitionState((short) 30, (short) 31);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 31:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (transitionState((short) 31, (short) -1)) {
								getSettings().startNewTour();
							}
							break;
						}
						if (status == 5 && transitionState((short) 31, (short) -1)) {
							getSettings().showFormError();
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 32:
					if (inputQueue.prepare()) {
						transitionState((short) 32, (short) 33);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 33:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (transitionState((short) 33, (short) -1)) {
								BikeOMeter.trackScreen.getSummaryView().showFoundWaypoints();
							}
							break;
						}
						if (status == 5 && transitionState((short) 33, (short) -1)) {
							BikeOMeter.trackScreen.getSummaryView().showDeleteConfirm();
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 34:
					if (inputQueue.prepare()) {
						transitionState((short) 34, (short) 35);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 35:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (transitionState((short) 35, (short) -1)) {
								BikeOMeter.trackScreen.getSummaryView().showWaypointsForDelete();
							}
							break;
						}
						if (status == 5 && transitionState((short) 35, (short) -1)) {
							BikeOMeter.trackScreen.getSummaryView().showDeleteConfirm();
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 36:
					if (inputQueue.prepare()) {
						transitionState((short) 36, (short) 37);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 37:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (transitionState((short) 37, (short) -1)) {
								BikeOMeter.trackScreen.getMainMenu().refreshMainList(true);
							}
							break;
						}
						if (status == 5 && transitionState((short) 37, (short) -1)) {
							BikeOMeter.trackScreen.getMainMenu().refreshMainList(true);
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 38:
					if (inputQueue.prepare()) {
						transitionState((short) 38, (short) 39);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 39:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							// Both outcomes chain into the transfer started by state 36.
							transitionState((short) 39, (short) 36);
							break;
						}
						if (status == 5) {
							transitionState((short) 39, (short) 36);
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 40:
					if (inputQueue.prepare()) {
						transitionState((short) 40, (short) 41);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 41:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							transitionState((short) 41, (short) 36);
							break;
						}
						if (status == 5) {
							transitionState((short) 41, (short) 36);
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 42:
					if (inputQueue.prepare()) {
						transitionState((short) 42, (short) 43);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 43:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (transitionState((short) 43, (short) -1)) {
								BikeOMeter.trackScreen.getMainMenu().showTourFormOrError();
							}
							break;
						}
						if (status == 5 && transitionState((short) 43, (short) -1)) {
							BikeOMeter.trackScreen.getMainMenu().showFormError();
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 44:
					if (inputQueue.prepare()) {
						transitionState((short) 44, (short) 45);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 45:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (transitionState((short) 45, (short) -1)) {
								BikeOMeter.trackScreen.getMainMenu().showTourDetailsOrError();
							}
							break;
						}
						if (status == 5 && transitionState((short) 45, (short) -1)) {
							BikeOMeter.trackScreen.getMainMenu().showDetailsError();
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 46:
					if (inputQueue.prepare()) {
						transitionState((short) 46, (short) 47);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 47:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (transitionState((short) 47, (short) -1)) {
								BikeOMeter.trackScreen.getMainMenu().editTour();
							}
							break;
						}
						if (status == 5 && transitionState((short) 47, (short) -1)) {
							BikeOMeter.trackScreen.getMainMenu().showEditError();
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 48:
					if (inputQueue.prepare()) {
						transitionState((short) 48, (short) 49);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 49:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (transitionState((short) 49, (short) -1)) {
								BikeOMeter.trackScreen.getReportView().confirmSend();
							}
							break;
						}
						if (status == 5 && transitionState((short) 49, (short) -1)) {
							BikeOMeter.trackScreen.getReportView().confirmCall();
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 50:
					if (inputQueue.prepare()) {
						transitionState((short) 50, (short) 51);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 51:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (transitionState((short) 51, (short) -1)) {
								BikeOMeter.trackScreen.getSettingsView().showDirectoryList();
							}
							break;
						}
						if (status == 5 && transitionState((short) 51, (short) -1)) {
							BikeOMeter.trackScreen.getSettingsView().showEmptyMessage();
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				// Shows string 44 with the softkey label; once the job starts it polls in 54, and
				// a -12 or -4 press before that switches to 57 and shows the name conflict screen.
				case 53:
				{
					showMessage(LangStrings.getString(44), true);
					requestRepaint(true);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					if (inputQueue.prepare()) {
						transitionState((short) 53, (short) 54);
						break;
					}
					if (lastKeyCode != -12 && lastKeyCode != -4) {
						break;
					}
					transitionState((short) 53, (short) 57);
					lastKeyCode = -1;
					getStorage().showNameConflict();
					break;
				}
				case 54:
				{
					// Status 4 asks to confirm a delete (state 55), status 5 reports the job's
					// last result (state 56), and -12 or -4 while running switches to 57.
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							transitionState((short) 54, (short) 55);
							getStorage().showConfirmDelete();
							break;
						}
						if (status == 5) {
							transitionState((short) 54, (short) 56);
							getStorage().onAlertDismissed(inputQueue.getLastResult());
						}
						break;
					}
					if (lastKeyCode != -12 && lastKeyCode != -4) {
						showMessage(LangStrings.getString(44), true);
						break;
					}
					transitionState((short) 54, (short) 57);
					getStorage().showNameConflict();
					lastKeyCode = -1;
					break;
				}
				// begin() starts the job without a readiness check; state 59 chains a second job
				// on status 4, and any other outcome returns to the ride menu.
				case 58:
				{
					inputQueue.begin();
					transitionState((short) 58, (short) 59);
					showMessage(LangStrings.getString(83), false);
					requestRepaint(true);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					break;
				}
				case 59:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (inputQueue.prepare()) {
								transitionState((short) 59, (short) 60);
							}
							break;
						}
						transitionState((short) 59, (short) -1);
						getStorage().showRideMenu();
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 60:
					if (inputQueue.consumeResult() > -1) {
						transitionState((short) 60, (short) -1);
						getStorage().showRideMenu();
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				case 61:
					if (inputQueue.prepare()) {
						transitionState((short) 61, (short) 62);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 62:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (transitionState((short) 62, (short) -1)) {
								BikeOMeter.trackScreen.getSettingsView().showRideMenu();
							}
							break;
						}
						if (status == 5 && transitionState((short) 62, (short) -1)) {
							BikeOMeter.trackScreen.getSettingsView().showEmptyMessage();
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}

				//Save the ride and start a new one
				case 64:
				{
					// Saves the ride and starts a new one; the sensor reader is paused and polled
					// until idle so finish() writes without concurrent readings.
					showMessage(LangStrings.getString(83), false);
					requestRepaint(false);
					BikeOMeter.dispatcher.sensorReader.paused = true;

					//Wait until the receiver is idle
					while (!BikeOMeter.dispatcher.sensorReader.idle) {
						// The pause flag is set again on every spin, and Thread.yield lets the
						// reader thread reach its idle point.
						BikeOMeter.dispatcher.sensorReader.paused = true;
						Thread.yield();
					}
					short saveResult = (short) BikeOMeter.sensorStore.finish();
					showMessage(LangStrings.getString(83), false);
					requestRepaint(false);
					// -2 only warns; -1 or -3 warns, goes idle and opens the report view.
					if (saveResult == -2) {
						BikeOMeter.trackScreen.showAlertOn(LangStrings.getString(34), null, this, 1000);
					} else if (saveResult == -1 || saveResult == -3) {
						BikeOMeter.trackScreen.showAlertOn(LangStrings.getString(75), null, this, 1000);
						transitionState((short) 64, (short) -1);
						BikeOMeter.trackScreen.getReportView().show();
						break;
					}
					showMessage(LangStrings.getString(83), false);
					requestRepaint(false);
					WaypointTable.tableExists();
					BikeOMeter.dispatcher.resetTrackingState();
					showMessage(LangStrings.getString(83), false);
					requestRepaint(false);
					// Starts a fresh waypoint table, then state 3 sets the cockpit up again.
					resetTrip();
					BikeOMeter.currentScreen = BikeOMeter.mainScreen;
					BikeOMeter.display.setCurrent(BikeOMeter.mainScreen);
					transitionState((short) 64, (short) 3);
					showMessage(LangStrings.getString(83), false);
					requestRepaint(false);
					break;
				}
				case 65:
					if (inputQueue.prepare()) {
						transitionState((short) 65, (short) 66);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 66:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (transitionState((short) 66, (short) -1)) {
								BikeOMeter.trackScreen.getSettingsView().startRide();
							}
							break;
						}
						if (status == 5 && transitionState((short) 66, (short) -1)) {
							BikeOMeter.trackScreen.getSettingsView().showSaveConfirm();
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 68:
					if (inputQueue.prepare()) {
						transitionState((short) 68, (short) 69);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 69:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							// Status 4 continues with the transfer in state 61.
							transitionState((short) 69, (short) 61);
							break;
						}
						if (status == 5 && transitionState((short) 69, (short) -1)) {
							BikeOMeter.trackScreen.getSettingsView().showSaveAlert();
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 70:
					if (inputQueue.prepare()) {
						transitionState((short) 70, (short) 71);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 71:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							// Status 4 continues with the transfer in state 50.
							transitionState((short) 71, (short) 50);
							break;
						}
						if (status == 5 && transitionState((short) 71, (short) -1)) {
							BikeOMeter.trackScreen.getSettingsView().showSaveAlert();
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}

				//Stop the ride
				case 73:
				{
					// Stop request from another screen: the same steps as the -12 key in state 4,
					// except that the summary view gets no elapsed time.
					BikeOMeter.dispatcher.paused = true;
					BikeOMeter.dispatcher.sensorReader.paused = true;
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
					BikeOMeter.sensorStore.checkpoint(true);
					BikeOMeter.trackScreen.getSummaryView().distanceText = "" + BikeOMeter.dispatcher.readings[3];
					BikeOMeter.trackScreen.updateRidePath();
					logBuffer.delete(0, logBuffer.length());
					logBuffer.append(BikeOMeter.sensorStore.tripName);
					lastMessage = "null";
					resumeRoute = false;
					transitionState((short) 73, (short) -1);
					BikeOMeter.trackScreen.getReportView().show();
					break;
				}
				case 76:
					if (inputQueue.prepare()) {
						transitionState((short) 76, (short) 77);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 77:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (transitionState((short) 77, (short) -1)) {
								BikeOMeter.trackScreen.getSummaryView().finishEditedWaypoint();
							}
							break;
						}
						if (status == 5 && transitionState((short) 77, (short) -1)) {
							BikeOMeter.trackScreen.getSummaryView().finishEditedWaypoint();
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				// Upgrade job shown with a fixed English text; when it finishes, state 80 follows.
				case 78:
					showMessage("Upgrading Application", false);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					if (inputQueue.prepare()) {
						transitionState((short) 78, (short) 79);
					}
					break;
				case 79:
					if (inputQueue.consumeResult() > -1) {
						transitionState((short) 79, (short) 80);
						break;
					}
					showMessage("Upgrading Application", false);
					break;
				case 80:
				{
					// A locked app always ends at the setup prompt, with hasPendingChanges equal
					// to the connection result; an unlocked app goes to the cockpit when
					// connected, or otherwise goes idle, starts the ride record and opens the
					// report view.
					boolean connectedToGps = BikeOMeter.dispatcher.sensorReader.ensureConnected();
					if (BikeOMeter.locked) {
						if (connectedToGps) {
							transitionState((short) 80, (short) -1);
							BikeOMeter.trackScreen.getHistoryView().showSetupPrompt();
							SettingsScreen.hasPendingChanges = true;
							break;
						}
						transitionState((short) 80, (short) -1);
						BikeOMeter.trackScreen.getHistoryView().showSetupPrompt();
						SettingsScreen.hasPendingChanges = false;
						break;
					}
					if (connectedToGps) {
						transitionState((short) 80, (short) 3);
						BikeOMeter.currentScreen = this;
						BikeOMeter.display.setCurrent(this);
						break;
					}
					// Cleared so that the idle state shows no progress message after this path.
					commandApplied = false;
					transitionState((short) 80, (short) -1);
					startRide();
					BikeOMeter.trackScreen.getReportView().show();
					break;
				}
				case 81:
					if (inputQueue.prepare()) {
						transitionState((short) 81, (short) 82);
						showMessage(LangStrings.getString(83), false);
						requestRepaint(true);
						BikeOMeter.currentScreen = this;
						display.setCurrent(this);
					}
					break;
				case 82:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (transitionState((short) 82, (short) -1)) {
								BikeOMeter.trackScreen.getSummaryView().loadFormValues();
								BikeOMeter.trackScreen.getSummaryView().showViewForm();
							}
							break;
						}
						if (status == 5 && transitionState((short) 82, (short) -1)) {
							BikeOMeter.trackScreen.getSummaryView().loadFormValues();
								BikeOMeter.trackScreen.getSummaryView().showViewForm();
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				// Status 3 is also handled here; a -12 press while polling calls begin() and marks
				// the key as consumed with -1.
				case 215:
					showMessage(LangStrings.getString(83), false);
					requestRepaint(true);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					if (inputQueue.prepare()) {
						transitionState((short) 215, (short) 216);
					}
					break;
				case 216:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							transitionState((short) 216, (short) 217);
							break;
						}
						if (status == 5) {
							transitionState((short) 216, (short) 218);
							getSettings().showTransferError(inputQueue.getLastResult());
							break;
						}
						if (status == 3) {
							transitionState((short) 216, (short) -1);
							getSettings().refreshMainList(false);
						}
						break;
					}
					if (lastKeyCode == -12) {
						inputQueue.begin();
						lastKeyCode = -1;
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 219:
					showMessage(LangStrings.getString(83), false);
					requestRepaint(true);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					if (inputQueue.prepare()) {
						transitionState((short) 219, (short) 220);
					}
					break;
				case 220:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							transitionState((short) 220, (short) 221);
							break;
						}
						if (status == 5) {
							transitionState((short) 220, (short) 222);
							getSettings().showTransferError(inputQueue.getLastResult());
							break;
						}
						if (status == 3) {
							transitionState((short) 220, (short) 217);
							getSettings().showRegionList(false);
						}
						break;
					}
					if (lastKeyCode == -12) {
						inputQueue.begin();
						lastKeyCode = -1;
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 223:
					showMessage(LangStrings.getString(83), false);
					requestRepaint(true);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					if (inputQueue.prepare()) {
						transitionState((short) 223, (short) 224);
					}
					break;
				case 224:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							transitionState((short) 224, (short) 225);
							break;
						}
						if (status == 5) {
							transitionState((short) 224, (short) 226);
							getSettings().showTransferError(inputQueue.getLastResult());
							break;
						}
						if (status == 3) {
							transitionState((short) 224, (short) 221);
							getSettings().showAreaList(false);
						}
						break;
					}
					if (lastKeyCode == -12) {
						inputQueue.begin();
						lastKeyCode = -1;
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 227:
					showMessage(LangStrings.getString(83), false);
					requestRepaint(true);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					if (inputQueue.prepare()) {
						transitionState((short) 227, (short) 228);
					}
					break;
				case 228:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							transitionState((short) 228, (short) 229);
							break;
						}
						if (status == 5) {
							transitionState((short) 228, (short) 230);
							getSettings().showTransferError(inputQueue.getLastResult());
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				// Shows string 0 with the softkey label while waiting for the job; -12 or -4
				// switches to the confirm step in 265.
				case 233:
				{
					showMessage(LangStrings.getString(0), true);
					requestRepaint(true);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					if (inputQueue.prepare()) {
						transitionState((short) 233, (short) 234);
						break;
					}
					if (lastKeyCode != -12 && lastKeyCode != -4) {
						break;
					}
					lastKeyCode = -1;
					transitionState((short) 233, (short) 265);
					getSettings().confirmDownloadStep();
					break;
				}
				case 234:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							transitionState((short) 234, (short) 235);
							getSettings().showDownloadFinished();
							break;
						}
						if (status == 5) {
							transitionState((short) 234, (short) 236);
							getSettings().showTransferError(inputQueue.getLastResult());
						}
						break;
					}
					if (lastKeyCode != -12 && lastKeyCode != -4) {
						showMessage(LangStrings.getString(0), true);
						break;
					}
					transitionState((short) 234, (short) 265);
					getSettings().confirmDownloadStep();
					lastKeyCode = -1;
					break;
				}
				case 237:
				{
					showMessage(LangStrings.getString(156), true);
					requestRepaint(true);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					if (inputQueue.prepare()) {
						transitionState((short) 237, (short) 238);
						break;
					}
					if (lastKeyCode != -12 && lastKeyCode != -4) {
						break;
					}
					transitionState((short) 237, (short) 257);
					getSettings().confirmExportStep();
					lastKeyCode = -1;
					break;
				}
				case 238:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							transitionState((short) 238, (short) 239);
							getSettings().showExportFinished();
							break;
						}
						if (status == 5) {
							transitionState((short) 238, (short) 240);
							getSettings().showTransferError(inputQueue.getLastResult());
						}
						break;
					}
					if (lastKeyCode != -12 && lastKeyCode != -4) {
						showMessage(LangStrings.getString(156), true);
						break;
					}
					transitionState((short) 238, (short) 257);
					getSettings().confirmExportStep();
					lastKeyCode = -1;
					break;
				}
				case 241:
					showMessage(LangStrings.getString(83), false);
					requestRepaint(true);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					if (inputQueue.prepare()) {
						transitionState((short) 241, (short) 242);
					}
					break;
				case 242:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							transitionState((short) 242, (short) 243);
							break;
						}
						if (status == 5) {
							transitionState((short) 242, (short) 245);
							getSettings().showTransferError(inputQueue.getLastResult());
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 246:
				{
					showMessage(LangStrings.getString(232), true);
					requestRepaint(true);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					if (inputQueue.prepare()) {
						transitionState((short) 246, (short) 247);
						break;
					}
					if (lastKeyCode != -12 && lastKeyCode != -4) {
						break;
					}
					lastKeyCode = -1;
					transitionState((short) 246, (short) 261);
					getSettings().confirmImportStep();
					break;
				}
				case 247:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							transitionState((short) 247, (short) 248);
							getSettings().showImportFinished();
							break;
						}
						if (status == 5) {
							transitionState((short) 247, (short) 249);
							getSettings().showTransferError(inputQueue.getLastResult());
						}
						break;
					}
					if (lastKeyCode != -12 && lastKeyCode != -4) {
						showMessage(LangStrings.getString(232), true);
						break;
					}
					transitionState((short) 247, (short) 261);
					getSettings().confirmImportStep();
					lastKeyCode = -1;
					break;
				}
				case 251:
				{
					showMessage(LangStrings.getString(0), true);
					requestRepaint(true);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					if (inputQueue.prepare()) {
						transitionState((short) 251, (short) 252);
						break;
					}
					if (lastKeyCode != -12 && lastKeyCode != -4) {
						break;
					}
					lastKeyCode = -1;
					transitionState((short) 251, (short) 271);
					getSettings().confirmDownloadStep();
					break;
				}
				case 252:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							// Status 4 moves to 289 and starts a second job at once; 289 shows the
							// download as finished when it completes.
							transitionState((short) 252, (short) 289);
							inputQueue.prepare();
							break;
						}
						if (status == 5) {
							transitionState((short) 252, (short) 236);
							getSettings().showTransferError(inputQueue.getLastResult());
						}
						break;
					}
					if (lastKeyCode != -12 && lastKeyCode != -4) {
						showMessage(LangStrings.getString(0), true);
						break;
					}
					transitionState((short) 252, (short) 271);
					getSettings().confirmDownloadStep();
					lastKeyCode = -1;
					break;
				}
				case 255:
				{
					showMessage(LangStrings.getString(232), true);
					requestRepaint(true);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					if (inputQueue.prepare()) {
						transitionState((short) 255, (short) 256);
						break;
					}
					if (lastKeyCode != -12 && lastKeyCode != -4) {
						break;
					}
					lastKeyCode = -1;
					transitionState((short) 255, (short) 272);
					getSettings().confirmImportStep();
					break;
				}
				case 256:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							// Status 4 moves to 285 and starts a second job; 285 shows the import
							// as finished.
							transitionState((short) 256, (short) 285);
							inputQueue.prepare();
							break;
						}
						if (status == 5) {
							transitionState((short) 256, (short) 249);
							getSettings().showTransferError(inputQueue.getLastResult());
						}
						break;
					}
					if (lastKeyCode != -12 && lastKeyCode != -4) {
						showMessage(LangStrings.getString(232), true);
						break;
					}
					transitionState((short) 256, (short) 272);
					getSettings().confirmImportStep();
					lastKeyCode = -1;
					break;
				}
				// Three-step chain: begin(), poll, prepare a second job, poll again, then refresh
				// the main list.
				case 258:
				{
					inputQueue.begin();
					transitionState((short) 258, (short) 259);
					showMessage(LangStrings.getString(83), false);
					requestRepaint(true);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					break;
				}
				case 259:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (inputQueue.prepare()) {
								transitionState((short) 259, (short) 260);
							}
							break;
						}
						transitionState((short) 259, (short) -1);
						getSettings().refreshMainList(false);
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 260:
					if (inputQueue.consumeResult() > -1) {
						transitionState((short) 260, (short) -1);
						getSettings().refreshMainList(false);
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				case 262:
				{
					inputQueue.begin();
					transitionState((short) 262, (short) 263);
					showMessage(LangStrings.getString(83), false);
					requestRepaint(true);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					break;
				}
				case 263:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (inputQueue.prepare()) {
								transitionState((short) 263, (short) 264);
							}
							break;
						}
						transitionState((short) 263, (short) -1);
						getSettings().refreshMainList(false);
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 264:
					if (inputQueue.consumeResult() > -1) {
						transitionState((short) 264, (short) -1);
						getSettings().refreshMainList(false);
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				case 266:
				{
					inputQueue.begin();
					transitionState((short) 266, (short) 267);
					showMessage(LangStrings.getString(83), false);
					requestRepaint(true);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					break;
				}
				case 267:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							if (inputQueue.prepare()) {
								transitionState((short) 267, (short) 268);
							}
							break;
						}
						transitionState((short) 267, (short) -1);
						getSettings().refreshMainList(false);
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				}
				case 268:
					if (inputQueue.consumeResult() > -1) {
						transitionState((short) 268, (short) -1);
						getSettings().refreshMainList(false);
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				case 275:
				{
					showMessage(LangStrings.getString(156), true);
					requestRepaint(true);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					if (inputQueue.prepare()) {
						transitionState((short) 275, (short) 276);
						break;
					}
					if (lastKeyCode != -12 && lastKeyCode != -4) {
						break;
					}
					transitionState((short) 275, (short) 277);
					getSettings().confirmExportStep();
					lastKeyCode = -1;
					break;
				}
				case 276:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							// Status 4 moves to 281 and starts a second job; 281 shows the export
							// as finished.
							transitionState((short) 276, (short) 281);
							inputQueue.prepare();
							break;
						}
						if (status == 5) {
							transitionState((short) 276, (short) 240);
							getSettings().showTransferError(inputQueue.getLastResult());
						}
						break;
					}
					if (lastKeyCode != -12 && lastKeyCode != -4) {
						showMessage(LangStrings.getString(156), true);
						break;
					}
					transitionState((short) 276, (short) 277);
					getSettings().confirmExportStep();
					lastKeyCode = -1;
					break;
				}
				case 278:
				{
					inputQueue.begin();
					transitionState((short) 278, (short) 279);
					showMessage(LangStrings.getString(83), false);
					requestRepaint(true);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					break;
				}
				case 279:
					if (inputQueue.consumeResult() > -1) {
						if (inputQueue.prepare()) {
							transitionState((short) 279, (short) 280);
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				case 280:
					if (inputQueue.consumeResult() > -1) {
						transitionState((short) 280, (short) -1);
						getSettings().refreshMainList(false);
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				case 281:
					if (inputQueue.consumeResult() > -1) {
						transitionState((short) 281, (short) 239);
						getSettings().showExportFinished();
						break;
					}
					showMessage(LangStrings.getString(156), false);
					break;
				case 282:
				{
					inputQueue.begin();
					transitionState((short) 282, (short) 283);
					showMessage(LangStrings.getString(83), false);
					requestRepaint(true);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					break;
				}
				case 283:
					if (inputQueue.consumeResult() > -1) {
						if (inputQueue.prepare()) {
							transitionState((short) 283, (short) 284);
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				case 284:
					if (inputQueue.consumeResult() > -1) {
						transitionState((short) 284, (short) -1);
						getSettings().refreshMainList(false);
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				case 285:
					if (inputQueue.consumeResult() > -1) {
						transitionState((short) 285, (short) 248);
						getSettings().showImportFinished();
						break;
					}
					showMessage(LangStrings.getString(232), false);
					break;
				case 286:
				{
					inputQueue.begin();
					transitionState((short) 286, (short) 287);
					showMessage(LangStrings.getString(83), false);
					requestRepaint(true);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					break;
				}
				case 287:
					if (inputQueue.consumeResult() > -1) {
						if (inputQueue.prepare()) {
							transitionState((short) 287, (short) 288);
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				case 288:
					if (inputQueue.consumeResult() > -1) {
						transitionState((short) 288, (short) -1);
						getSettings().refreshMainList(false);
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				case 289:
					if (inputQueue.consumeResult() > -1) {
						transitionState((short) 289, (short) 235);
						getSettings().showDownloadFinished();
						break;
					}
					showMessage(LangStrings.getString(0), false);
					break;
				case 302:
				{
					showMessage(LangStrings.getString(44), true);
					requestRepaint(true);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					if (inputQueue.prepare()) {
						transitionState((short) 302, (short) 303);
						break;
					}
					if (lastKeyCode != -12 && lastKeyCode != -4) {
						break;
					}
					lastKeyCode = -1;
					transitionState((short) 302, (short) 304);
					getStorage().showNameConflict();
					break;
				}
				case 303:
				{
					byte status = inputQueue.consumeResult();
					if (status > -1) {
						if (status == 4) {
							// Status 4 moves to 308 and starts a second job; 308 then asks to
							// confirm a delete.
							transitionState((short) 303, (short) 308);
							inputQueue.prepare();
							break;
						}
						if (status == 5) {
							transitionState((short) 303, (short) 56);
							getStorage().onAlertDismissed(inputQueue.getLastResult());
						}
						break;
					}
					if (lastKeyCode != -12 && lastKeyCode != -4) {
						showMessage(LangStrings.getString(44), true);
						break;
					}
					transitionState((short) 303, (short) 304);
					getStorage().showNameConflict();
					lastKeyCode = -1;
					break;
				}
				case 305:
				{
					inputQueue.begin();
					transitionState((short) 305, (short) 306);
					showMessage(LangStrings.getString(83), false);
					requestRepaint(true);
					BikeOMeter.currentScreen = this;
					display.setCurrent(this);
					break;
				}
				case 306:
					if (inputQueue.consumeResult() > -1) {
						if (inputQueue.prepare()) {
							transitionState((short) 306, (short) 307);
						}
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				case 307:
					if (inputQueue.consumeResult() > -1) {
						transitionState((short) 307, (short) -1);
						getStorage().showRideMenu();
						break;
					}
					showMessage(LangStrings.getString(83), false);
					break;
				case 308:
					if (inputQueue.consumeResult() > -1) {
						transitionState((short) 308, (short) 55);
						getStorage().showConfirmDelete();
						break;
					}
					showMessage(LangStrings.getString(44), false);
					break;
				// States from 401 up perform one action for another screen and go idle, or move to
				// a transfer state.
				case 401:
				{
					BikeOMeter.trackScreen.getReportView().show();
					transitionState((short) 401, (short) -1);
					break;
				}
				case 402:
				{
					getSettings().showSettingsMenu();
					transitionState((short) 402, (short) -1);
					break;
				}
				case 403:
				{
					getSettings().deleteSelectedWaypoint();
					transitionState((short) 403, (short) 24);
					break;
				}
				// Retried on every pass until the summary view reports success.
				case 412:
					if (BikeOMeter.trackScreen.getSummaryView().closeMediaAndReturn()) {
						transitionState((short) 412, (short) -1);
					}
					break;
				case 413:
				{
					BikeOMeter.trackScreen.getSummaryView().returnWithPicture();
					transitionState((short) 413, (short) -1);
					break;
				}
				case 415:
					if (BikeOMeter.trackScreen.getSummaryView().closeNewForm()) {
						transitionState((short) 415, (short) -1);
					}
					break;
				case 416:
					if (BikeOMeter.trackScreen.getSummaryView().closeEditForm()) {
						transitionState((short) 416, (short) -1);
					}
					break;
				case 417:
					if (BikeOMeter.trackScreen.getSummaryView().discardNewForm()) {
						transitionState((short) 417, (short) -1);
					}
					break;
				case 418:
					if (BikeOMeter.trackScreen.getSummaryView().discardEditForm()) {
						transitionState((short) 418, (short) -1);
					}
					break;
				// Returns to the main list with rideIndex 15 and lets the settings menu handle the
				// back key.
				case 500:
				{
					BikeOMeter.currentScreen = getSettings().mainList;
					DisplayController.rideIndex = 15;
					BikeOMeter.display.setCurrent(getSettings().mainList);
					getSettings().handleBackKey();
					transitionState((short) 500, (short) -1);
					break;
				}
				case 502:
				{
					BikeOMeter.trackScreen.mainMenu.clearEditCommands();
					// Raises the menu's lastDistance to at least DisplayController.speedLimit
					// before the list is refreshed.
					if (BikeOMeter.trackScreen.mainMenu.lastDistance < DisplayController.speedLimit) {
						BikeOMeter.trackScreen.mainMenu.updateDistance(DisplayController.speedLimit);
					}
					BikeOMeter.trackScreen.mainMenu.refreshMainList(false);
					transitionState((short) 502, (short) -1);
					break;
				}
				case 503:
				{
					// A form whose validation result equals DisplayController.state starts the
					// transfer in state 22; any other result goes idle.
					if (BikeOMeter.trackScreen.mainMenu.validateForm() == DisplayController.state) {
						transitionState((short) 503, (short) 22);
						break;
					}
					transitionState((short) 503, (short) -1);
					break;
				}
				case 504:
				{
					showMessage(LangStrings.getString(83), false);
					requestRepaint(true);
					showMessage(LangStrings.getString(83), false);
					System.gc();
					BikeOMeter.trackScreen.mainMenu.clearEditCommands();
					showMessage(LangStrings.getString(83), false);
					transitionState((short) 504, (short) 24);
					break;
				}
				case 505:
				{
					showMessage(LangStrings.getString(83), false);
					requestRepaint(true);
					BikeOMeter.trackScreen.mainMenu.resetTourState();
					transitionState((short) 505, (short) 42);
					break;
				}
				case 506:
				{
					showMessage(LangStrings.getString(83), false);
					requestRepaint(true);
					BikeOMeter.trackScreen.mainMenu.resetTourState();
					BikeOMeter.trackScreen.mainMenu.showTourList(true);
					transitionState((short) 506, (short) -1);
					break;
				}
				case 507:
				{
					if (BikeOMeter.trackScreen.mainMenu.validateForm() == DisplayController.state) {
						transitionState((short) 507, (short) 20);
						break;
					}
					transitionState((short) 507, (short) -1);
					break;
				}
				case 508:
				{
					BikeOMeter.trackScreen.mainMenu.finishEdit();
					transitionState((short) 508, (short) -1);
					break;
				}
				case 509:
				{
					showMessage(LangStrings.getString(83), false);
					requestRepaint(true);

					//Check if the tour history should be stored
					if (BikeOMeter.trackScreen.mainMenu.copyMade) {
						// When a copy was made and no start name was typed, message 217 is shown
						// and the state goes idle; with a name, a record named after the current
						// title plus "_tour" is created once, and skipCopy prevents a second one.
						if (!BikeOMeter.trackScreen.mainMenu.skipCopy
								&& BikeOMeter.trackScreen.tourStartField.getString().trim().length() == 0) {
							BikeOMeter.trackScreen.showMessage("", LangStrings.getString(217), (short) 20,
									BikeOMeter.trackScreen.mainMenu);
							transitionState((short) 509, (short) -1);
							break;
						}
						if (!BikeOMeter.trackScreen.mainMenu.skipCopy
								&& BikeOMeter.trackScreen.tourStartField.getString().trim().length() > 0) {
							BikeOMeter.trackScreen.rideStore.createRecord(BikeOMeter.rideStorage,
									BikeOMeter.trackScreen.tourStartField.getString().trim(),
									BikeOMeter.trackScreen.currentTitle + "_tour");
							BikeOMeter.trackScreen.mainMenu.skipCopy = true;
						}
					}
					showMessage(LangStrings.getString(83), false);
					requestRepaint(true);
					BikeOMeter.trackScreen.mainMenu.clearEditCommands();
					// The typed name and sort choice are stored on the menu so that state 510 can
					// restore the form.
					BikeOMeter.trackScreen.mainMenu.imageLabel.delete(0,
							BikeOMeter.trackScreen.mainMenu.imageLabel.length());
					BikeOMeter.trackScreen.mainMenu.imageLabel.append(BikeOMeter.trackScreen.nameField.getString().trim());
					BikeOMeter.trackScreen.mainMenu.byteCounter = (byte) BikeOMeter.trackScreen.sortGroup
							.getSelectedIndex();
					BikeOMeter.trackScreen.mapMode = 28;
					showMessage(LangStrings.getString(83), false);
					requestRepaint(true);
					System.gc();
					DisplayController.running = false;
					DisplayController.lapIndex = 0;
					transitionState((short) 509, (short) 24);
					break;
				}
				case 510:
				{
					BikeOMeter.trackScreen.nameField.setString(BikeOMeter.trackScreen.mainMenu.imageLabel.toString());
					BikeOMeter.trackScreen.fillChoiceGroup(BikeOMeter.trackScreen.sortGroup, DisplayController.unitLabels);
					BikeOMeter.trackScreen.sortGroup.setLabel(LangStrings.getString(148));
					BikeOMeter.trackScreen.sortGroup.setSelectedIndex(BikeOMeter.trackScreen.mainMenu.byteCounter,
							true);
					BikeOMeter.trackScreen.mainMenu.showTourForm();
					// mapMode 29 restores the edit commands, any other value the commands for a
					// new item.
					if (BikeOMeter.trackScreen.mapMode == 29) {
						BikeOMeter.trackScreen.mainMenu.addEditItemCommands();
					} else {
						BikeOMeter.trackScreen.mainMenu.addNewItemCommands();
					}
					transitionState((short) 510, (short) -1);
					break;
				}
				case 511:
				{
					BikeOMeter.trackScreen.getSummaryView().initEditFields();
					BikeOMeter.trackScreen.getSummaryView().showEditForm();
					transitionState((short) 511, (short) -1);
					break;
				}
				case 513:
				{
					BikeOMeter.trackScreen.getSettingsView().showPreviousScreen();
					transitionState((short) 513, (short) -1);
					break;
				}
				case 514:
				{
					BikeOMeter.trackScreen.getSettingsView().startSelectedTour();
					transitionState((short) 514, (short) 30);
					break;
				}
				case 515:
					if (BikeOMeter.trackScreen.getSettingsView().handleStopRide()) {
						transitionState((short) 515, (short) -1);
					}
					break;
				case 516:
					if (BikeOMeter.trackScreen.getSettingsView().handleExit()) {
						transitionState((short) 516, (short) -1);
					}
					break;
				case 517:
				{
					System.gc();
					BikeOMeter.trackScreen.getSettingsView().showDetailsForm();
					transitionState((short) 517, (short) -1);
					break;
				}
				case 518:
				{
					BikeOMeter.trackScreen.getSettingsView().loadNotes();
					transitionState((short) 518, (short) -1);
					break;
				}
				case 519:
					if (BikeOMeter.trackScreen.getSettingsView().handleBackKey()) {
						transitionState((short) 519, (short) -1);
					}
					break;
				default:
					break;
				}

				//Draw the buttons on the screens that show them
				if (screenId == 4 || screenId == 10 || screenId == 7 || screenId == 19) {
					drawButtons();
				}
				// Runs after every state step; it repaints only when the canvas is shown and no
				// earlier repaint is pending.
				requestRepaint(false);
			} catch (Exception e1) {}
		}
	}
    
    /**
     * Formats the current time as HH:mm or HH:mm:ss with zero padding, so 9:05 gives "09:05"; each
     * field comes from its own Calendar.getInstance call.
     */
    private String formatClock(boolean withSeconds) {
        StringBuffer buffer = new StringBuffer();
        int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if(hours < 10) {
            buffer.append("0");
        }
        buffer.append(hours);
        buffer.append(":");
        int minutes = Calendar.getInstance().get(Calendar.MINUTE);
        if(minutes < 10) {
            buffer.append("0");
        }
        buffer.append(minutes);
        if(withSeconds) {
            buffer.append(":");  
            int seconds = Calendar.getInstance().get(Calendar.SECOND);
            if(seconds < 10) {
                buffer.append("0");
            }
            buffer.append(seconds);
        } 
        return buffer.toString();
    }
    
      
    /**
     * The back buffer is copied again once the canvas is visible.
     */
    public void showNotify() 
    {
        blank = false;
    }
    
    public void hideNotify() 
    {
        // setCurrent(this) while this canvas is already current hides it after showing it again;
        // it stays blank only when another screen took its place.
        blank = !isShown();
    }
     
    /**
     * The argument is inverted: false makes the route active. The offset becomes the ride distance
     * minus ride record fields 30 and 31, so 6.00 and 1.50 give 4.50; true drops the route, sets
     * field 26 to 2 and passes the route distance covered to the trip store.
     */
    public void setTourActive(boolean enabled) { 
        loaded = (enabled == false);
        if (loaded) { 
            try { 
                tourImage = Image.createImage("/tour.png");
                distanceOffset = FileUtils.fromIntegerAndHundredths(((short[])TripRecorder.rideRecord.fields[30])[0], ((byte[])TripRecorder.rideRecord.fields[31])[0]);
                distanceOffset = FileUtils.roundToDecimals(BikeOMeter.dispatcher.readings[3] - distanceOffset, 2);
                ((byte[])TripRecorder.rideRecord.fields[26])[0] = 1;
                BikeOMeter.sensorStore.setPendingDistance(distanceOffset);
                
            } catch (Exception e) { 
                e.printStackTrace(); 
            } 
        } else {
            tourImage = null; 
            ((byte[])TripRecorder.rideRecord.fields[26])[0] = 2;
            BikeOMeter.sensorStore.setPendingDistance(BikeOMeter.dispatcher.readings[3] - distanceOffset);
        }
        drawButtons();
    }
    
    /**
     * Loads the media of the waypoint the cursor now stands on: picture from field 10, text banner
     * from field 9 and, only while alertDone is set, audio from field 11, which starts playing at
     * once. An IOException clears mainBackground; a MediaException is only printed.
     */
    private void loadWaypointMedia() {
        try { 
             
            if( ((StringBuffer)TourRecord.tempRecord.fields[10]).toString().compareTo("null") != 0) { 
                try {
                    mainBackground = com.siemens.mp.lcdui.Image.createImageFromFile("0:" + ((StringBuffer)TourRecord.tempRecord.fields[10]).toString(), 125, 75);
                    dialImage = Image.createImage("/image.png");  
                } catch (Exception e) {
                    mainBackground = null; 
                    dialImage = null;
                }
            } else {
                mainBackground = null; 
                dialImage = null;
            }      
            if( ((StringBuffer)TourRecord.tempRecord.fields[9]).toString().compareTo("null") != 0) { 
                bannerImage = Image.createImage("/text.png");  
            } else {
                bannerImage = null;
                // Without text there is nothing for the pause to wait on, so paused is cleared.
                paused = false; 
            }
            if( alertDone && ((StringBuffer)TourRecord.tempRecord.fields[11]).toString().compareTo("null") != 0 ) {
                 audioIcon = Image.createImage("/audio.png");
                   
                        audioPlayer = Manager.createPlayer("file:///0:" + ((StringBuffer)TourRecord.tempRecord.fields[11]).toString());
                        audioPlayer.realize(); 
                        try {
                            volumeControl = (VolumeControl)(((Controllable)audioPlayer).getControl("VolumeControl"));
                            volumeControl.setLevel(50);
                        } catch (Exception e) {
                            // volume control is optional
                        }
                        audioPlayer.start(); 
            } else {
                 audioIcon = null;
            }
            // In compact layout the background is repainted because the panel covers the tall
            // area.
            if(compactLayout) 
                try {
                    backgroundLayer.paint(screenGraphics);
                } catch (Exception e) {
                }
 
        } catch ( IOException e ) {
            mainBackground = null;   
            e.printStackTrace(); 
        } catch (MediaException e) {
             
            e.printStackTrace(); 
        }
    }
    
    /**
     * Prepares the statistics view on segment 0: sensors paused, then the first segment's duration
     * from slots 1 and 2 of a 999-marked triple, or segment minutes times 60, so 5 minutes give
     * 300 s.
     */
    private void beginTrip() {
        try {
            selectedIndex = 0;
            elapsedSeconds = 0;
            backgroundLayer.paint(screenGraphics);
            drawButtons(); 
            BikeOMeter.dispatcher.sensorReader.paused = true;
            
            BikeOMeter.dispatcher.setPaused(true);
            BikeOMeter.trackScreen.updateRidePath();
            if(graphValues[0] == 999) {
                durationSeconds = (long) ( (graphValues[1] * 60) + graphValues[2] );
            } else {
                durationSeconds = ((short[])TripRecorder.rideRecord.fields[29])[0] *60;
            }

        } catch (Exception e) { }
    }
     
    /**
     * Resumes the trip named in settings field 14 or creates a new one, returning 0 on success and
     * -1 when creation failed or an exception occurred. On failure it moves state 3 to idle, so a
     * call from another state leaves that state unchanged.
     */
    public int startRide()  {
        try {  
            hidden = true;
          
            hasGps = false;
             
            if( (StringBuffer)BikeOMeter.dataHolder.fields[14] != null && !((StringBuffer)BikeOMeter.dataHolder.fields[14]).toString().equals("null")) {  
               // A named trip that cannot be started is replaced by a new one, and hasGps records
               // that.
               if( !BikeOMeter.sensorStore.startTrip(((StringBuffer)BikeOMeter.dataHolder.fields[14]).toString()) ) {
                    hasGps = true; 
                    short canvasResult = (short)BikeOMeter.sensorStore.createTrip();
                    resetTrip();
                    // -2 only warns; -1 or -3 warns, shows the report view and aborts the setup.
                    if (canvasResult == -2) {
                        BikeOMeter.trackScreen.showAlertOn(LangStrings.getString(34), null, this, 1000);

                    } else if (canvasResult == -1 || canvasResult == -3) {
                        BikeOMeter.trackScreen.showAlertOn(LangStrings.getString(75), null, this, 1000);

                        transitionState((short)3, (short)-1);
                        BikeOMeter.trackScreen.getReportView().show();
                        return -1;
                    }

               } else {  
                    // Resuming restores the saved distance from settings fields 21 and 22 and
                    // continues numbering at the last waypoint record.
                    savedDistance = FileUtils.roundToDecimals( FileUtils.fromIntegerAndHundredths(((short[])BikeOMeter.dataHolder.fields[21])[0],  ((byte[])BikeOMeter.dataHolder.fields[22])[0]), 2);
                    
                    BikeOMeter.trackScreen.updateRidePath(); 
                    
                    WaypointTable.tableExists();
                    frameCounter = WaypointTable.findLastRecord();
                         
               }

            } else { 
                 
                    short canvasResult = (short)BikeOMeter.sensorStore.createTrip();
                    resetTrip();
                    if (canvasResult == -2) {
                        BikeOMeter.trackScreen.showAlertOn(LangStrings.getString(34), null, this, 1000);
                    } else if (canvasResult == -1 || canvasResult == -3) {
                        BikeOMeter.trackScreen.showAlertOn(LangStrings.getString(75), null, this, 1000);
                        transitionState((short)3, (short)-1);
                        BikeOMeter.trackScreen.getReportView().show();
                        return -1;
                    } 
            }

            drawing = true;  
            drawButtons();
            return 0;

        } catch (Exception e) {  
            e.printStackTrace(); 
            return -1;
        }
    }
    
    /**
     * The header is drawn unless altMode is set with a command id other than 4. The softkey labels
     * depend on the static screenId. Any exception is swallowed, so a missing image leaves a
     * partly drawn bar.
     */
    private void drawButtons() {
        try { 
            // The header is drawn unless altMode is set with a state other than 4.
            if(!altMode || (altMode && screenId == 4 )) {
                //BACKGROUND
                screenGraphics.setColor(0, 0, 107);
                screenGraphics.fillRect(0, 0, width, 18);
                //ICON
                screenGraphics.drawImage(headerIcon, 4, 1, 0x14);
                //TITLE 
                screenGraphics.setColor(0xffffff);
                screenGraphics.setFont(boldFont);
                
                screenGraphics.drawString("Bike-o-Meter" , width/2, 2, 0x11);
            }
           
            screenGraphics.setColor(0xffffff);
            screenGraphics.setFont(boldFont);
           
            int labelX = 45;
            
            // Anchors 0x21, 0x24, 0x14 and 0x11 are Graphics BOTTOM|HCENTER, BOTTOM|LEFT, TOP|LEFT
            // and TOP|HCENTER.
            switch (screenId) {
                case 4:
                    screenGraphics.drawString(LangStrings.getString(69), 41, bottomY, 0x21);
                    screenGraphics.drawString(LangStrings.getString(169), 0x71, bottomY, 0x21);
                    screenGraphics.drawImage(arrowImage, 75, bottomY, 0x24);
                    screenGraphics.drawImage(arrowImage, 2, bottomY, 0x24);
                    screenGraphics.drawImage(ccImage, this.width/2, bottomY, 0x21);
                    if (tourImage!=null) {
                        screenGraphics.drawImage(tourImage, 116, 2, 0x14);
                    }
                    break;

                case 7:
                    // While resuming, the browser softkeys show strings 18 and 31 instead of 78
                    // and 69.
                    if (resumeRoute) {
                        screenGraphics.drawString(LangStrings.getString(18), 101, bottomY, 0x21);
                        screenGraphics.drawString(LangStrings.getString(31), 31, bottomY, 0x21);
                    } else { 
                        screenGraphics.drawString(LangStrings.getString(78), 101, bottomY, 0x21);
                        screenGraphics.drawString(LangStrings.getString(69), 31, bottomY, 0x21);
                    }
                    screenGraphics.drawImage(ccImage, this.width/2, bottomY, 0x21);

                    break;
                            
                case 10:
                    screenGraphics.drawString(LangStrings.getString(142), 31, bottomY, 0x21);
                    screenGraphics.drawString(LangStrings.getString(78) , 101, bottomY, 0x21);
                    screenGraphics.drawImage(ccImage, this.width/2, bottomY, 0x21);

                    break;
                                   
                case 19:
                    screenGraphics.drawString(LangStrings.getString(79), 101, bottomY, 0x21);
                    screenGraphics.drawImage(ccImage, this.width/2, bottomY, 0x21);
                    break; 

                default:
                    //none
                    break;
            } 
        } catch(Exception e) { 
        }
        
    }
    
     
    /**
     * Places text in a background cell: row selects the 44-pixel column, col the 30-pixel row
     * starting at y 19. Row 1, col 0 gives x 44, so the text is centred at x 66 and vertically in
     * the cell.
     */
    private void drawLabel(String text, int col, int row) { 
        int x = row * 44;
        int y = col * 30 + 19;
        
        try { 
            screenGraphics.setColor(0xffffff);
            screenGraphics.setFont(bigFont);
            int absY = y + 15 - bigFont.getHeight()/2;
            screenGraphics.drawString(text, x + 22, absY, 0x11);   
        
        } catch (Exception e) {
        }
    }
    
    /**
     * Formats seconds as hh:mm and optionally :ss; 3725 gives 5 s left over and 62 minutes, so
     * "01:02" or "01:02:05". More than 99 hours print three or more digits.
     */
    public static String formatElapsed(long seconds, boolean showSeconds) {
        StringBuffer buffer = new StringBuffer();  
        byte secs = (byte) (seconds % 60);
        seconds -= secs;
        seconds /= 60;
        
        int hours = (int) (seconds / 60);
        int mins = (int) (seconds % 60);
        
        if( hours < 10) {
            buffer.append('0');
        }
        buffer.append(hours);
        buffer.append(":");
        if( mins < 10) {
            buffer.append('0');
        }  
        buffer.append(mins);
        if(showSeconds) {
            buffer.append(":");  
            if( secs < 10) {
                buffer.append('0'); 
            }  
            buffer.append(secs);
        } 
    
    return buffer.toString();     
    }
    
        
    /**
     * Cuts the decimal text without rounding: 12.345 with 1 decimal gives "12.3" and with 0
     * decimals "12"; a text that is shorter than requested, such as "5.0" with 2 decimals, is
     * returned whole.
     */
    public static String formatNumber(float value, int decimals) {
        String raw = String.valueOf(value);
        int pos = raw.indexOf('.') + 1;
        if (decimals == 0) {
            return raw.substring(0, pos-1);
        }
        if (pos + decimals >= raw.length()) {
            return raw;
        }
        return raw.substring(0, pos + decimals);
    }
    
    /**
     * Sets the browser cursor and the gap to its neighbour. When resuming it works from the cursor
     * the ride left, marking the route as ended when the cursor is at or past dragStart; otherwise
     * it reopens the tour and starts at its first waypoint. Every record move is paired with its
     * reverse, so the cursor ends where it is shown.
     */
    private void initRoute() {
        try {
            //labels
            bannerImage = Image.createImage("/text.png");
            dialImage = Image.createImage("/image.png");
            audioIcon = Image.createImage("/audio.png");

            cursorImage = Image.createImage("/Board.png"); 
            //distance
          
            baseDistance = 0;
            currentDistance = 0;
            // -1 is the starting value before the branches below set the neighbour's distance.
            distance = -1;
            
            if(resumeRoute) { 
                
                if(entryIndex >= dragStart) {
                    
                   distance = FileUtils.roundToDecimals(FileUtils.fromIntegerAndHundredths(((short[])TourRecord.tempRecord.fields[1])[0], ((byte[])TourRecord.tempRecord.fields[2])[0]), 2);
                                    
                   // Steps back to read the previous waypoint's distance, then forward again to
                   // restore the cursor.
                   BikeOMeter.recordStore.stepBack(database);
                    
                   baseDistance = FileUtils.roundToDecimals(FileUtils.fromIntegerAndHundredths(((short[])TourRecord.tempRecord.fields[1])[0], ((byte[])TourRecord.tempRecord.fields[2])[0]), 2);
                   BikeOMeter.recordStore.insertWaypoint(database);
                   
                   initialized = true;
                   animating = true;
                   autoScroll = true;

                } else { 
                        // Before the end: refresh the last index, then either step back one (when
                        // doneFlag is set) or peek at the next waypoint and step back again.
                        selectedIndex = BikeOMeter.recordStore.lastIndex(database);

                        if(doneFlag) {
                             
                            distance = FileUtils.roundToDecimals(FileUtils.fromIntegerAndHundredths(((short[])TourRecord.tempRecord.fields[1])[0], ((byte[])TourRecord.tempRecord.fields[2])[0]), 2);
                            BikeOMeter.recordStore.stepBack(database); 
                            baseDistance = FileUtils.roundToDecimals(FileUtils.fromIntegerAndHundredths(((short[])TourRecord.tempRecord.fields[1])[0], ((byte[])TourRecord.tempRecord.fields[2])[0]), 2);
                            
                            entryIndex--;

                        } else { 
                                //default baseDistance     
                                baseDistance = FileUtils.roundToDecimals(FileUtils.fromIntegerAndHundredths(((short[])TourRecord.tempRecord.fields[1])[0], ((byte[])TourRecord.tempRecord.fields[2])[0]), 2);
                                distance = baseDistance;
                             
                                if(BikeOMeter.recordStore.insertWaypoint(database)) {
                                    distance = FileUtils.roundToDecimals(FileUtils.fromIntegerAndHundredths(((short[])TourRecord.tempRecord.fields[1])[0], ((byte[])TourRecord.tempRecord.fields[2])[0]), 2);
                                    BikeOMeter.recordStore.stepBack(database);
                                } else {
                            
                                    initialized = true;
                                    animating = true;
                                    autoScroll = true;
                                }
                        }
    
                }

                pageCounter = entryIndex; 
                 
            } else { 
                  
                 // entryIndex restarts at 1 for a different tour or the first visit.
                 if(lastMessageHash != lastMessage.hashCode() || entryIndex == 0) {
                    
                    entryIndex = 1;
                }
            
                BikeOMeter.recordStore.openTourCursor(database, lastMessage);
                
                lastMessageHash = lastMessage.hashCode();
                
                // Collects only the surface table for the strip; its count is the counter
                // denominator.
                selectedIndex = BikeOMeter.recordStore.collectSurfaces(database, sectionTable);
                dragStart = selectedIndex;
                 
                pageCounter = 1; 
                currentIndex = 0;
                
                // Reads the first waypoint as base and the second as neighbour, then steps back so
                // the cursor rests on the first.
                BikeOMeter.recordStore.insertWaypoint(database);
                baseDistance = FileUtils.roundToDecimals(FileUtils.fromIntegerAndHundredths(((short[])TourRecord.tempRecord.fields[1])[0], ((byte[])TourRecord.tempRecord.fields[2])[0]), 2);
                BikeOMeter.recordStore.insertWaypoint(database);
                distance = FileUtils.roundToDecimals(FileUtils.fromIntegerAndHundredths(((short[])TourRecord.tempRecord.fields[1])[0], ((byte[])TourRecord.tempRecord.fields[2])[0]), 2);
                BikeOMeter.recordStore.stepBack(database);
                
            } 
              //distance relative to base distance
            distance = FileUtils.roundToDecimals(distance - baseDistance, 2);
            
              //pagecounter to zero based
            currentIndex = pageCounter - 1;
            
            animPhase = 0;
    
        } catch (Exception e) { 
        } 
         
    }
    
    /**
     * Draws one route browser page: the section strip with cursors, then the sub page chosen by
     * animPhase. A text page without text falls through to the picture page in the same call, and
     * a picture page without a picture resets to phase 0; a failure is printed and sets errorFlag.
     */
    private void paintStats() {
        
        // Labels indexed by the turn byte in field 8, turn values 0 to 6.
        final String[] metricValues = {LangStrings.getString(187), LangStrings.getString(189),
                                LangStrings.getString(172), 
                                LangStrings.getString(191), LangStrings.getString(190), 
                                LangStrings.getString(171), LangStrings.getString(188) };
        
        // Scratch array for wrapped lines, 20 entries.
        final String[] units = new String[20];
        
        try {
            backgroundLayer.paint(screenGraphics);
            drawButtons(); 
            
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRoundRect(3, 25, 126, 78, 10, 10);

            // Strip at y 134: all cells cleared, the first 10 given the current section's tile and
            // cell 11 left empty.
            cellLayer.setPosition(12, 134);
            cellLayer.fillCells(0, 0, 15, 1, 0);
            cellLayer.fillCells(0, 0, 10, 1, sectionTable[currentIndex] +1);
            cellLayer.setCell(11, 0, 0);
            cellLayer.paint(screenGraphics);
            
            screenGraphics.drawImage(cursorImage, 10, 136, 6);
            screenGraphics.drawImage(cursorImage, 108, 136, 6);
 
            // The pointer sits on the right on the last waypoint and on the left otherwise.
            if(initialized ) {
                screenGraphics.fillTriangle(119, 100, 127, 97, 115, 130); 
            } else {
                screenGraphics.fillTriangle(4, 97, 11, 100, 15, 130);  
            } 
            
            if(animPhase == 0) { 
                screenGraphics.setFont(boldFont);
                   
                StringBuffer sb = new StringBuffer();
                
                if(((byte[])BikeOMeter.dataHolder.fields[6])[0] == 0) {
                    
                    sb.append(formatNumber(distance, 2));
                    sb.append(LangStrings.getString(237));
                    
                } else {
                    sb.append(formatNumber(distance * 0.6213712f, 2)); 
                    sb.append(LangStrings.getString(238));
                       
                }
                  
                screenGraphics.drawString(sb.toString(), width/2, 130, 0x1 | 0x40);

                // The current entry is drawn in red while resuming.
                if(resumeRoute && entryIndex == pageCounter) {
                    screenGraphics.setColor(0xff0000); 
                } else {
                    screenGraphics.setColor(0x000000);
                }
                
                sb.delete(0, sb.length());
                sb.append((Object)(StringBuffer)TourRecord.tempRecord.fields[0]);
                wrapChars(sb.toString(), units, boldFont, 70);
                
                sb.delete(0, sb.length());
                sb.append(units[0]);
                
                // A field 4 value other than -1 shows the "(n/m)" counter and the turn label
                // below.
                if( ((short[])TourRecord.tempRecord.fields[4])[0] != -1 ) {
                       
                    sb.append(" (");
                    sb.append(pageCounter);
                    sb.append("/");
                    sb.append(dragStart);
                    sb.append(")");
                    
                }
                
                screenGraphics.drawString(sb.toString(), width/2, 27, 0x11);
                
                //ROUTE DISTANCE
                screenGraphics.setColor(0x000000);
                sb.delete(0, sb.length());
                
                sb.append(LangStrings.getString(87));
                sb.append(" : ");
                
                float totalDistance = FileUtils.fromIntegerAndHundredths(((short[])TourRecord.tempRecord.fields[1])[0], ((byte[])TourRecord.tempRecord.fields[2])[0]);
                
                if(((byte[])BikeOMeter.dataHolder.fields[6])[0] == 0) {
                    
                    sb.append(formatNumber(totalDistance, 2));
                    sb.append(LangStrings.getString(237));
                    
                } else {
                    
                    sb.append(formatNumber(totalDistance * 0.6213712f, 2));
                    sb.append(LangStrings.getString(238));
                     
                }
                
                screenGraphics.setFont(smallFont);
                screenGraphics.drawString(sb.toString(), 8, 42, 0x14);
                
                //ALTITUDE
                sb.delete(0, sb.length());
                sb.append(LangStrings.getString(176));
                sb.append(" : ");
                
                float altVal = ((short[])TourRecord.tempRecord.fields[7])[0];
                
                if(((byte[])BikeOMeter.dataHolder.fields[6])[0] == 0) {
                    sb.append(formatNumber(altVal, 2));
                    sb.append(LangStrings.getString(241));
                    
                } else {
                    sb.append(formatNumber(altVal * 3.28084f, 2));
                    sb.append(LangStrings.getString(240));
                    
                }
                
                screenGraphics.drawString(sb.toString(), 8, 55, 0x14);
                
                if( ((short[])TourRecord.tempRecord.fields[4])[0] != -1 ) {
                 
                    sb.delete(0, sb.length());
                    sb.append(LangStrings.getString(168));
                    sb.append(" : ");
                     
                     sb.append(metricValues[((byte[])TourRecord.tempRecord.fields[8])[0]]);
               
                    screenGraphics.drawString(sb.toString(), 8, 66, 0x14);

                }
                //ICONS BOTTOM
                
                //MODE
                if(((byte[])TourRecord.tempRecord.fields[13])[0] != 1) {
                    
                    screenGraphics.drawImage(modeIcons[((byte[])TourRecord.tempRecord.fields[13])[0]], 15, 84, 0x14);
                    
                }
               
                // Icons are placed from the centre rightwards, 20 pixels apart.
                int left = width/2;
                
                if( ((StringBuffer)TourRecord.tempRecord.fields[9]).toString().compareTo("null") != 0) {
     
                    screenGraphics.drawImage(bannerImage, left, 84, 0x14);
                    left += 20;
                    
                }

                if( ((StringBuffer)TourRecord.tempRecord.fields[10]).toString().compareTo("null") != 0) {
     
                    screenGraphics.drawImage(dialImage, left, 84, 0x14);
                    left += 20;
                    
                }
            
            }
           
            if(animPhase == 1) { // text page
                
                if( ((StringBuffer)TourRecord.tempRecord.fields[9]).toString().compareTo("null") != 0) {
                    
                    int count = wrapWords(((StringBuffer)TourRecord.tempRecord.fields[9]).toString(), units, smallFont, 100);
                    
                    screenGraphics.setFont(smallFont);
                    screenGraphics.setColor(0x0);
                    
                    int units_y = 35;
                    
                    // At most five lines of text fit on the page.
                    for(int i=0; (i < count) && (i<5); i++) {
                            
                        screenGraphics.drawString(units[i], width/2, units_y, 0x11);
                        
                        units_y += smallFont.getHeight();
                         
                    } 
                } else {
                    animPhase = 2; // go to picture page
                }
            } 
            
            if(animPhase == 2) { // picture page
                
                 if( ((StringBuffer)TourRecord.tempRecord.fields[10]).toString().compareTo("null") != 0) {
                      
                     // The file picture is decoded only on entering phase 2, not on every pass.
                     if(pendingMode != animPhase) {
                         mainBackground = com.siemens.mp.lcdui.Image.createImageFromFile("0:" + ((StringBuffer)TourRecord.tempRecord.fields[10]).toString(), 125, 75); 
                     }
                     
                    screenGraphics.setClip(4, 26, 126, 75);
                    screenGraphics.drawImage(mainBackground, 4, 27, 0x14);
                    screenGraphics.setClip(0, 0, width, bottomY);
                    
                 } else {
                     animPhase = 0; //default back
                 }

            }
            
            pendingMode = animPhase;

        } catch (Exception e) { 
            e.printStackTrace();
            errorFlag = true;
        }
    }



  /**
   * Slides the section boundary one cell per frame, 11 frames of 20 ms with a repaint each, then
   * moves currentIndex by one. Forward, the next section grows from the right as endVal falls from
   * 10 to 0; backward, the previous section grows from the left as endVal rises. The neighbour
   * index must exist in sectionTable.
   */
  private void slidePage(boolean direction) {
    boolean done=false;
    int startVal=direction?100:0;
    int endVal=direction?10:0;
    backgroundLayer.paint(screenGraphics);
    drawButtons();
    screenGraphics.setColor(0xffffff);
    screenGraphics.fillRoundRect(3,25,126,78,6,6);
    int x2 = 0;
    int x3 = 7;
    cellLayer.fillCells(0,0,15,1,0);
    while (!done) {
      screenGraphics.setClip(8,122,125,25);
      backgroundLayer.paint(screenGraphics);
      screenGraphics.setClip(0,0,width,bottomY);
      if(direction){
        cellLayer.fillCells(0,0,endVal,1,sectionTable[currentIndex]+1);
        cellLayer.fillCells(endVal,0,11-endVal,1,sectionTable[currentIndex+1]+1);
      }else{
        cellLayer.fillCells(0,0,endVal,1,sectionTable[currentIndex-1]+1);
        cellLayer.fillCells(endVal,0,11-endVal,1,sectionTable[currentIndex]+1);
      }
      cellLayer.setPosition(12,134);
      cellLayer.paint(screenGraphics);
      screenGraphics.setColor(249,210,57);
      screenGraphics.drawImage(cursorImage,8+(endVal*10),136,Graphics.VCENTER|Graphics.LEFT);
      if (direction) {
        endVal--;
      } else {
        endVal++;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {}
      done=(endVal==0||endVal==11)?true:false;
      requestRepaint(false);
    }
    // The byte cast keeps the index within -128 to 127.
    currentIndex=(byte)(direction?currentIndex+1:currentIndex-1);
  }

  /**
   * Drops the loaded route, so pages 1 to 4 skip themselves and the tour icon leaves the header.
   */
  public void reset() {
    lastMessage="null";
    loaded=false;
    tourImage=null;
    drawButtons();

  }

  private void nextPage() {
    // Pages cycle 0..4 and wrap back to 0; the switch uses statsPage+1, so pages 1..5 map to
    // cases 1..5.
    statsPage=(statsPage>=4?0:statsPage+1);
    switch (statsPage+1) {
      case 1: {
          label=LangStrings.getString(68);
          unit=" ";
          break;
        }
      case 2: {
          label=LangStrings.getString(236);

          if ((((byte[])BikeOMeter.dataHolder.fields[6])[0])==0){
            unit="km/h";
          }
          else {
            unit="mph";
          }
          break;
        }
      case 3: {
          label=LangStrings.getString(25);
          if ((((byte[])BikeOMeter.dataHolder.fields[6])[0])==0) {
            unit=LangStrings.getString(237);
          } else {
            unit=LangStrings.getString(238);

          }
          break;
        }
      case 4: {
          label=LangStrings.getString(235);
          if ((((byte[])BikeOMeter.dataHolder.fields[6])[0])==0) {
            unit="km/h";
          } else {
            unit="mph";
          }
          break;
        }
      case 5: {
          label=LangStrings.getString(65);
          unit="";
          break;
        }

    }
    // Restarts the 5 s auto-advance timer.
    lastActivityTime=System.currentTimeMillis();
  }

  /**
   * Totals page: the two accumulated distances labelled by settings fields 16 and 17, their sum
   * and a time built from trip table fields. Field 3 entries are multiplied by 60 and field 2
   * entries by 3600, so 1 and 30 plus 0 and 45 give 8100 s, "02:15".
   */
  private void drawTotals() {
    try {
      StringBuffer sb=new StringBuffer();
      int y=7;
      int spacingY=3;
      bufferGraphics.setColor(0xffffff);
      bufferGraphics.fillRect(0,0,130,100);
      bufferGraphics.setColor(0xff);
      bufferGraphics.setFont(smallFont);
      bufferGraphics.drawString(((StringBuffer)(BikeOMeter.dataHolder.fields[16])).toString()+": ",7,y, Graphics.TOP | Graphics.LEFT);
      bufferGraphics.drawString(((StringBuffer)(BikeOMeter.dataHolder.fields[17])).toString()+": ",7,y+spacingY+smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
      bufferGraphics.drawString(LangStrings.getString(67)+": ",7,y+(spacingY+smallFont.getHeight())*2, Graphics.TOP | Graphics.LEFT);
      if ((((byte[])BikeOMeter.dataHolder.fields[6])[0])==0) {
        sb.append(formatNumber(BikeOMeter.sensorStore.accumulatedDistance[0],1));
        sb.append(LangStrings.getString(237));
      } else {
        sb.append(formatNumber(BikeOMeter.sensorStore.accumulatedDistance[0]*0.6213712f,1));
        sb.append(LangStrings.getString(238));
      }
      bufferGraphics.drawString(sb.toString(),115,y,Graphics.TOP|Graphics.RIGHT);
      sb.delete(0,sb.length());
      if ((((byte[])BikeOMeter.dataHolder.fields[6])[0])==0) {
        sb.append(formatNumber(BikeOMeter.sensorStore.accumulatedDistance[1],1));
        sb.append(LangStrings.getString(237));
      } else {
        sb.append(formatNumber(BikeOMeter.sensorStore.accumulatedDistance[1]*0.6213712f,1));
        sb.append(LangStrings.getString(238));
      }
      bufferGraphics.drawString(sb.toString(),115,y+spacingY+smallFont.getHeight(),Graphics.TOP|Graphics.RIGHT);
      sb.delete(0,sb.length());
      if ((((byte[])BikeOMeter.dataHolder.fields[6])[0])==0) {
        sb.append(formatNumber(BikeOMeter.sensorStore.accumulatedDistance[0]+BikeOMeter.sensorStore.accumulatedDistance[1],1));
        sb.append(LangStrings.getString(237));
      } else {
        sb.append(formatNumber((BikeOMeter.sensorStore.accumulatedDistance[0]+BikeOMeter.sensorStore.accumulatedDistance[1])*0.6213712f,1));
        sb.append(LangStrings.getString(238));
      }
      bufferGraphics.drawString(sb.toString(),115,y+(spacingY+smallFont.getHeight())*2,Graphics.TOP|Graphics.RIGHT);
      long ts = ((byte[])TripRecorder.tripTable.fields[3])[0]*60+((short[])TripRecorder.tripTable.fields[2])[0]*60*60;
      ts += ((byte[])TripRecorder.tripTable.fields[3])[1]*60+((short[])TripRecorder.tripTable.fields[2])[1]*60*60;
      bufferGraphics.drawString(formatElapsed(ts,false),115,y+(spacingY+smallFont.getHeight())*3,Graphics.TOP|Graphics.RIGHT);
      screenGraphics.setClip(4,81,124,74);
      screenGraphics.drawImage(bikeIcon,4,81,Graphics.TOP|Graphics.LEFT);
      screenGraphics.setClip(0,0,width,bottomY);

    } catch (Exception e) {}
  }
  private void drawLiveSpeedGraph() {
    try {
      int result;
      byte colorIndex=0;
      int pixelPos=0;
      int lineHeight=0;
      int previousLineHeight=0;
      float maxV=0,speed;
      //select data sources
      int startIndex=(BikeOMeter.sensorStore.getSampleCount()>19)?BikeOMeter.sensorStore.getSampleCount()-19:0;
      // Reads up to 21 samples from the last 19 onward, one 6-pixel bar each starting at x 0, with
      // the bar base at y 140 in the panel buffer.
      int s=BikeOMeter.sensorStore.readSamples(graphValues,startIndex,21);
      int barWidth=6;
      bufferGraphics.setColor(0xffffff);
      bufferGraphics.fillRect(0,0,130,140);
      int t=0;
      int v;
      while (t/3<s) {
        // Slot 0 draws the bar, slot 1 a step line; entries marked 999 draw nothing but still take
        // their 6 pixels.
        if (graphValues[t+1]!=999) { // entries marked with 999 are skipped
          bufferGraphics.setColor(barColors[colorIndex]);
          colorIndex^=1;
          if(graphValues[t]>maxV) maxV=graphValues[t];
          speed=graphValues[t];
          result=(int)(speed*barScale);
          bufferGraphics.fillRect(pixelPos,140-result,barWidth,(int)(speed*barScale));
          lineHeight=(int)(graphValues[t+1]*barScale);
          bufferGraphics.setColor(255);
          bufferGraphics.drawLine(pixelPos,140-previousLineHeight,pixelPos,140-lineHeight);
          bufferGraphics.drawLine(pixelPos,140-lineHeight,pixelPos+barWidth,140-lineHeight);
          previousLineHeight=lineHeight;

        }
        t+=3;
        pixelPos+=barWidth;
      }
      drawStage=22004;
      v=1;
      if(compactLayout) v=2;
      // Without samples the scale is chosen now from the current speed; otherwise it follows the
      // largest sample after drawing, for the next frame.
      if (s==0) {
        if (BikeOMeter.dispatcher.readings[0]>80) {
          barScale=.5f*v;
        } else if (BikeOMeter.dispatcher.readings[0]>60) {
          barScale=.75f*v;
        } else if (BikeOMeter.dispatcher.readings[0]>50) {
          barScale=1*v;
        } else if (BikeOMeter.dispatcher.readings[0]>40) {
          barScale=1.2f*v;
        } else if (BikeOMeter.dispatcher.readings[0]>30) {
          barScale=1.5f*v;
        } else {
          barScale=2*v;
        }

      }
      bufferGraphics.setColor(0xf13c0d);
      result=(int)(BikeOMeter.dispatcher.readings[0]*barScale);
      // The live bar uses the current speed and the line readings[4].
      bufferGraphics.fillRect(pixelPos,140-result,barWidth,(int)(BikeOMeter.dispatcher.readings[0]*barScale));
      lineHeight=(int)(BikeOMeter.dispatcher.readings[4]*barScale);
      bufferGraphics.setColor(255);
      bufferGraphics.drawLine(pixelPos,140-previousLineHeight,pixelPos,140-lineHeight);
      bufferGraphics.drawLine(pixelPos,140-lineHeight,pixelPos+barWidth,140-lineHeight);
      bufferGraphics.setStrokeStyle(Graphics.DOTTED);
      bufferGraphics.setFont(smallFont);
      if(compactLayout){
        bufferGraphics.drawLine(0,20,132,20);
      }
      else
      bufferGraphics.drawLine(0,80,132,80);
      bufferGraphics.setStrokeStyle(Graphics.SOLID);
      bufferGraphics.setFont(smallFont);
      drawStage=22005;

      // The dotted line sits 60 pixels above the base, so its label is 60 / barScale: a scale of
      // 1.2 labels it 50 km/h; the compact layout uses 120 pixels.
      if((((byte[])BikeOMeter.dataHolder.fields[6])[0])==0) {
        if(compactLayout){
            bufferGraphics.drawString(FileUtils.roundToInt(120/barScale)+"km/h",120,17,Graphics.BASELINE|Graphics.RIGHT);
       }
       else
          bufferGraphics.drawString(FileUtils.roundToInt(60/barScale)+"km/h",120,77,Graphics.BASELINE|Graphics.RIGHT);
      } else {
        if(compactLayout)
          bufferGraphics.drawString(FileUtils.roundToInt((120/barScale)*0.6213712f)+"mph",120,17,Graphics.BASELINE|Graphics.RIGHT);
        else
          bufferGraphics.drawString(FileUtils.roundToInt((60/barScale)*0.6213712f)+"mph",120,77,Graphics.BASELINE|Graphics.RIGHT);
      }
      // More than 80 gives 0.5 px per unit, more than 30 up to 1.5, anything else 2; compact
      // layout doubles each step.
      if (maxV>80) {
        barScale=.5f*v;
      } else if (maxV>60) {
        barScale=.75f*v;
      } else if (maxV>50) {
        barScale=1*v;
      } else if (maxV>40) {
        barScale=1.2f*v;
      } else if (maxV>30) {
        barScale=1.5f*v;
      } else {
        barScale=2*v;
      }
      if(compactLayout)
        screenGraphics.setClip(4,21,125,136);
      else
        screenGraphics.setClip(4,81,125,76);

      // bikeIconOffsetY shifts the buffered image vertically inside the clip.
      screenGraphics.drawImage(bikeIcon,4,155+bikeIconOffsetY,Graphics.BOTTOM|Graphics.LEFT);
      screenGraphics.setClip(0,0,width,bottomY);

    } catch (Exception e) {}
  }



  /**
   * Draws the elevation profile into the panel buffer. Vertically, speedStep is metres per pixel
   * over a 50-pixel range: elevations 200 to 300 give 2, so 250 lands at 140 - 25 - 10 = 105.
   * Horizontally each pixel is 40 m. In the cockpit the view pages by 100 pixels around the ride
   * position; in the overview it keeps the selected waypoint within 120 pixels.
   */
  private void drawLapChart() {
    float[] temp=new float[10];
    float maxUpdate=140;
    float maxSpeed;
    float myMax=40;
    float speedStep;
    try {
      accumulator=0;
      maxSpeed=40;
      int maxY=0;
      int minY=waypointElevations[0];
      // Extremes are taken over the first dragStart waypoints.
      for (int t=0;t<dragStart;t++) {
        if (maxY<waypointElevations[t]) {
          maxY=waypointElevations[t];
        }
        if (minY>waypointElevations[t]) {
          minY=waypointElevations[t];
        }
      }
      float zoomScale=50f;
      if(compactLayout)
         zoomScale=100f;
      speedStep=(maxY-minY)/zoomScale;
      myMax=maxUpdate;
      accumulator=0;
      float scrollOffset=0;
      float selectionPos=0;
      if(screenId==4){
        // Ride position in pixels: 5.2 km past the offset gives 130, so the view starts at 100 and
        // the red line sits at x 30.
        float updatedMax=(BikeOMeter.dispatcher.readings[3]-distanceOffset)*1000/maxSpeed;
        if(updatedMax>=100)
         scrollOffset=updatedMax-(updatedMax%100);
        selectionPos=updatedMax%100;
      }else{
        if (distances[selectedWaypoint]/maxSpeed>120) {
          scrollOffset=distances[selectedWaypoint]/maxSpeed-120f;
        }
      }
      bufferGraphics.setColor(0xffffff);
      bufferGraphics.fillRect(0,0,140,140);

      drawnCount=selectedIndex;
      for (int t=0;t<selectedIndex;t++) {
        temp[0]=accumulator;
        temp[1]=myMax-((waypointElevations[t]-minY)/speedStep)-10;
        accumulator=accumulator+((distances[t+1]-distances[t]))/maxSpeed;

        temp[2]=accumulator;
        temp[3]=myMax-((waypointElevations[t+1]-minY)/speedStep)-10;
        // Points below the chart, at or above the top, or on a flat profile are pinned to myMax -
        // 13; a segment with both ends pinned draws no slope line.
        if ((temp[1]>=myMax-10)||(temp[1]<=0)||(speedStep==0)) {
          temp[1]=myMax-13;
        }
        if ((temp[3]>=myMax-10)||(temp[3]<=0)||(speedStep==0)) {
          temp[3]=myMax-13;
        }
        temp[4]=temp[2];
        temp[5]=myMax;
        // The last segment's end point is red when it is the current or selected one, blue
        // otherwise.
        if(t==selectedIndex-1){ // end point of the last segment
          if (((screenId!=4&&selectedWaypoint==selectedIndex))||((screenId==4)&&(selectedIndex==entryIndex-1)&&(!altMode||(animating&&altMode)))) {
            bufferGraphics.setColor(0xff0000);
            }else{
              bufferGraphics.setColor(255);
            }
            bufferGraphics.fillRect((int)(temp[2]-3-scrollOffset),(int)(temp[3]-3),6,6);
        }
        bufferGraphics.setColor(0x000000);
        if ((temp[1]!=myMax-13)||(temp[3]!=myMax-13)) {
          bufferGraphics.drawLine((int)(temp[0]-scrollOffset),(int)temp[1],(int)(temp[2]-scrollOffset),(int)temp[3]);
        }
        bufferGraphics.drawLine((int)(temp[2]-scrollOffset),(int)temp[3],(int)(temp[4]-scrollOffset),(int)temp[5]);
        // The segment start is red for the selected waypoint in the overview, or the one just
        // passed in the cockpit (one earlier during an alert).
        if (((screenId!=4&&t==selectedWaypoint))||((screenId==4)&&!altMode&&(t==entryIndex-1)||(screenId==4)&&altMode&&(t==entryIndex-2)&&!animating)) {
          bufferGraphics.setColor(0xff0000);
        }else{
          bufferGraphics.setColor(255);
        }
        bufferGraphics.fillRect((int)(temp[0]-3-scrollOffset),(int)temp[1]-3,6,6);
        // section tiles under the segment
        cellLayer.fillCells(0,0,15,1,0);
        int cursorFrom=0;
        // Surface tiles under the segment, one per 10 pixels; long segments are painted in chunks
        // of 15 cells advancing 140 pixels.
        int segCount=(int)(((temp[2]-temp[0])/10)+1);
        while(segCount>14) {
          cellLayer.setPosition((int)(temp[0]-scrollOffset+cursorFrom),(int)maxUpdate-10);
          try {
            cellLayer.fillCells(0,0,15,1,sectionTable[t]+1);
          } catch (Exception e) {
          }
          cellLayer.paint(bufferGraphics);
          segCount-=14;
          cursorFrom+=140;
        }
        cellLayer.setPosition((int)(temp[0]-scrollOffset+cursorFrom),(int)maxUpdate-10);
        try {
          cellLayer.fillCells(0,0,segCount,1,sectionTable[t]+1);
        } catch (Exception e) {
        }
        cellLayer.paint(bufferGraphics);
      }

      bufferGraphics.setColor(0xffffff);
      // Blanks the strip right of the last segment's end.
      bufferGraphics.fillRect((int)(temp[2]-scrollOffset),(int)maxUpdate-10,130,10);
      bufferGraphics.setColor(0xff0000);
      bufferGraphics.setStrokeStyle(Graphics.DOTTED);
      if(compactLayout)
        bufferGraphics.drawLine(0,20,132,20);
      else
        bufferGraphics.drawLine(0,80,132,80);
      bufferGraphics.setFont(smallFont);
      bufferGraphics.setColor(0xff0000);
      StringBuffer tmp=new StringBuffer();
      if ((((byte[])BikeOMeter.dataHolder.fields[6])[0])==0) {
        tmp.append(formatNumber(maxY,0));
        tmp.append(LangStrings.getString(241));
      } else {
        tmp.append(formatNumber(maxY*3.28084f,0));
        tmp.append(LangStrings.getString(240));
      }
          if(compactLayout)
            bufferGraphics.drawString(tmp.toString(),127,17,Graphics.BASELINE|Graphics.RIGHT);
          else
              bufferGraphics.drawString(tmp.toString(),127,77,Graphics.BASELINE|Graphics.RIGHT);
          bufferGraphics.setColor(0xff);
      // In the cockpit the current waypoint's title and counter are added, with the counter one
      // lower during an alert.
      if (screenId==4) {
          String[] linesArray=new String[15];
          tmp.delete(0,tmp.length());
          if(altMode){
              tmp.append(altTitle);
          }else
          tmp.append((StringBuffer)TourRecord.tempRecord.fields[0]);
        wrapWords(tmp.toString(),linesArray,smallFont,40);//text wrapping
          tmp.delete(0,tmp.length());
          tmp.append(linesArray[0]);
        if(((short[])TourRecord.tempRecord.fields[4])[0]!=-1){
          tmp.append("(");
          if(altMode)
            tmp.append(entryIndex-1);
          else
            tmp.append(entryIndex);
          tmp.append("/");
          tmp.append(dragStart);
          tmp.append(")");
        }
          if(compactLayout)
            bufferGraphics.drawString(tmp.toString(),2,17,Graphics.BASELINE|Graphics.LEFT);
          else
          bufferGraphics.drawString(tmp.toString(),2,77,Graphics.BASELINE|Graphics.LEFT);

        bufferGraphics.setColor(0xff0000);
        bufferGraphics.drawLine((int)selectionPos,0,(int)selectionPos,(int)maxUpdate);
      }
      bufferGraphics.setStrokeStyle(Graphics.SOLID);
      if(compactLayout){
        screenGraphics.setClip(4,21,125,136);
      }
      else
        screenGraphics.setClip(4,81,125,76);
      screenGraphics.drawImage(bikeIcon,4,155,Graphics.BOTTOM|Graphics.LEFT);
      screenGraphics.setClip(0,0,width,bottomY);

    } catch (Exception e) {}
  }

/*
 * Cockpit screen: speed graph, trip and info panels, word and character
 * wrapping, the progress message and key handling.
 */

	private void drawTripSpeedGraph() {
		// Segment bars for the statistics screen, drawn straight into the screen buffer with the
		// base at y 155; it reads 23 samples from elapsedSeconds - 11 so the selected segment sits
		// at index min(elapsedSeconds, 11).
		try {
			int xPos = 6;
			int prevHeight = 0;
			int lastValue = 0;
			byte colorIndex = 0;
			float maxValue = 0.0F;
			int firstEntry = elapsedSeconds > 11 ? elapsedSeconds - 11 : 0;
			itemCount = BikeOMeter.sensorStore.readSamples(graphValues, firstEntry,
					23);
			int barWidth = 6;

			backgroundLayer.paint(screenGraphics);

			drawButtons();

			int current = elapsedSeconds > 11 ? 11 : elapsedSeconds;

			// Entries are triples; 999 marks a missing value
			for (int i = 0; i / 3 < itemCount; i += 3) {

				// A 999 in slot 1 steps x back before the shared advance below, so the entry takes
				// no space.
				if (graphValues[i + 1] == 999.0F) {
					xPos -= barWidth;
				} else {

					// The selected segment is drawn in orange.
					if (current == i / 3) {
						screenGraphics.setColor(16747008);
					} else {
						screenGraphics.setColor(barColors[colorIndex]);
					}

					int lineHeight;
					// A 999 in slot 0 draws a blue bar of slot 1 height, and the line keeps its
					// previous level.
					if (graphValues[i] == 999.0F) {
						if (current != i / 3) {
							screenGraphics.setColor(255);
						}
						int barHeight = (int) (graphValues[i + 1] * barScale);
						screenGraphics.fillRect(xPos, 155 - barHeight,
								barWidth, barHeight);
						lineHeight = lastValue;
					} else {

						if (maxValue < graphValues[i]) {
							maxValue = graphValues[i];
						}

						colorIndex ^= 1;

						int barHeight = (int) (graphValues[i] * barScale);
						screenGraphics.fillRect(xPos, 155 - barHeight,
								barWidth, barHeight);
						lastValue = lineHeight = (int) (graphValues[i + 1] * barScale);
					}

					screenGraphics.setColor(255);
					screenGraphics.drawLine(xPos, 155 - prevHeight,
							xPos, 155 - lineHeight);
					screenGraphics.drawLine(xPos, 155 - lineHeight,
							xPos + barWidth, 155 - lineHeight);
					prevHeight = lineHeight;
				}

				xPos += barWidth;
			}

			screenGraphics.setColor(15809549);
			// The final bar is the average over the ride: distance divided by elapsed hours, so 12
			// km in 1,800,000 ms gives 24 and 48 pixels at scale 2, capped at 60 pixels.
			int speedHeight = (int) (BikeOMeter.dispatcher.readings[3]
					/ (BikeOMeter.dispatcher.elapsedTime / 1000L / 3600.0F) * barScale);
			if (maxValue < BikeOMeter.dispatcher.readings[4]) {
				maxValue = BikeOMeter.dispatcher.readings[4];
			}

			if (speedHeight > 60) {
				speedHeight = 60;
			}

			screenGraphics.fillRect(xPos, 155 - speedHeight, barWidth,
					speedHeight);
			screenGraphics.setColor(16777215);
			screenGraphics.setStrokeStyle(1);
			screenGraphics.drawLine(0, 95, 132, 95);
			screenGraphics.setStrokeStyle(0);
			screenGraphics.setFont(smallFont);

			// The scale is updated for the next call, as in the live graph, without the compact
			// doubling.
			if (maxValue > 80.0F) {
				barScale = 0.5F;

			} else if (maxValue > 60.0F) {
				barScale = 0.75F;

			} else if (maxValue > 50.0F) {
				barScale = 1.0F;

			} else if (maxValue > 40.0F) {
				barScale = 1.2F;

			} else if (maxValue > 30.0F) {
				barScale = 1.5F;
			} else {
				barScale = 2.0F;
			}

			if (((byte[]) BikeOMeter.dataHolder.fields[6])[0] == 0)
				screenGraphics
						.drawString(
								new StringBuffer()
										.append(
                                                FileUtils
                                                        .roundToInt(60.0F / barScale))
										.append("km/h").toString(), 130, 95,
								72);
			else {
				screenGraphics
						.drawString(
								new StringBuffer()
										.append(
                                                FileUtils
                                                        .roundToInt(60.0F / barScale * 0.6213712F))
										.append("mph").toString(), 130, 95,
								72);
			}
		} catch (Exception e) {}
	}

	/**
	 * Trip page: metres or feet to the next waypoint, a progress bar for the leg, the turn icon,
	 * up to two title lines and the media icons. During an alert it shows the saved alt* waypoint
	 * and measures against lastStep.
	 */
	private void drawTripScreen() {
		try {
			bufferGraphics.setColor(16777215);
			bufferGraphics.fillRect(0, 0, 130, 100);
			bufferGraphics.setColor(0);

			bufferGraphics.drawRect(24, 19, 68, 10);

			currentDistance = FileUtils
					.roundToDecimals(FileUtils
							.fromIntegerAndHundredths(((short[]) TourRecord.tempRecord.fields[1])[0],
									((byte[]) TourRecord.tempRecord.fields[2])[0])
							+ distanceOffset, 2);

			byte iconType = ((byte[]) TourRecord.tempRecord.fields[12])[0];
			byte direction = ((byte[]) TourRecord.tempRecord.fields[8])[0];
			byte status = ((byte[]) TourRecord.tempRecord.fields[13])[0];
			StringBuffer titleBuf = new StringBuffer();

			titleBuf.delete(0, titleBuf.length());
			titleBuf.append((Object) (StringBuffer) TourRecord.tempRecord.fields[0]);
			float distance;
			int progress;
			if (altMode) {

				// During an alert the target is previousWaypointDistance, the approached waypoint:
				// with lastStep 0.2 and 0.05 left the bar shows 75 percent.
				distance = previousWaypointDistance - BikeOMeter.dispatcher.readings[3];

				progress = (int) ((1.0D - distance / lastStep) * 100.0D);

				// Past the target the distance is shown as 0 and the bar as full.
				if (distance < 0.0F) {
					distance = 0.0F;
					progress = 100;
				}

				iconType = altIconIndex;
				direction = altDirection;
				status = altStatusIndex;

				titleBuf.delete(0, titleBuf.length());
				titleBuf.append(altTitle);
			} else {

				distance = currentDistance - BikeOMeter.dispatcher.readings[3];
				// Leg length is currentDistance - previousWaypointDistance; if they are equal, the division
				// yields infinity or NaN instead of a number.
				progress = (int) ((1.0D - distance / (currentDistance - previousWaypointDistance)) * 100.0D);
				if (distance < 0.0F) {
					distance = 0.0F;
					progress = 100;
				}
			}

			// 100 percent divided by 1.54 gives about 65 pixels, filling the frame drawn at x 24
			// to 92.
			bufferGraphics.fillRect(26, 21, (int) FileUtils
					.roundToDecimals((float) (progress / 1.54D),
                            2), 7);

			bufferGraphics.setFont(boldFont);

			if (((byte[]) BikeOMeter.dataHolder.fields[6])[0] == 0)
				bufferGraphics
						.drawString(
								new StringBuffer()
										.append(formatNumber(
                                                distance * 1000.0F, 0)).append(LangStrings.getString(241))
										.toString(), width / 2, 4, 17);
			else {
				bufferGraphics
						.drawString(
								new StringBuffer()
										.append(
                                                formatNumber(distance * 1000.0F * 3.28084F,
                                                        0)).append(LangStrings.getString(240))
										.toString(), width / 2, 4, 17);
			}

			// Same icon choice as the first-waypoint popup: even straight icon, odd turning icon.
			int iconIndex = iconType * 2;
			if (direction != 0 && direction != 2 && direction != 5) {
				iconIndex++;
			}

			bufferGraphics.drawRegion(cellIcons[iconIndex], 0, 0, 33, 33,
					iconMap[direction], 5, 36, 20);

			String[] labelLines = new String[5];
			int lineCount = wrapChars(titleBuf.toString(),
					labelLines, boldFont, 65);

			bufferGraphics.drawString(labelLines[0], 45, 38, Graphics.TOP | Graphics.LEFT);

			if (lineCount > 1) {
				bufferGraphics.drawString(labelLines[1], 45, 54, Graphics.TOP | Graphics.LEFT);
			}

			// iconX is passed as the y coordinate: the picture overlay sits at (4, 16) and the
			// audio icon moves up to (4, 1) when the overlay is drawn.
			int x = 4;
			int iconX = 16;

			if (altMode) {
				if (altInfoImage != null) {
					bufferGraphics.drawImage(altInfoImage, x, iconX, Graphics.TOP | Graphics.LEFT);
					iconX = 1;
				}
			} else if (dialImage != null) {
				bufferGraphics.drawImage(dialImage, x, iconX, Graphics.TOP | Graphics.LEFT);
				iconX = 1;
			}

			if (audioIcon != null) {
				bufferGraphics.drawImage(audioIcon, x, iconX, Graphics.TOP | Graphics.LEFT);
			}

			if (status != 1) {
				int bannerX = 97;
				int bannerY = 19;
				bufferGraphics.drawImage(modeIcons[status], bannerX,
						bannerY, 20);
			}

			if (altMode) {
				if (altBannerImage != null) {
					bufferGraphics.drawImage(altBannerImage, 99, 2, Graphics.TOP | Graphics.LEFT);
				}
			} else if (bannerImage != null) {
				bufferGraphics.drawImage(bannerImage, 99, 2, Graphics.TOP | Graphics.LEFT);
			}

			bufferGraphics.setColor(16711680);
			bufferGraphics.drawLine(0, 33, 125, 33);

			screenGraphics.setClip(4, 81, 124, 74);
			screenGraphics.drawImage(bikeIcon, 4, 81, Graphics.TOP | Graphics.LEFT);
			screenGraphics.setClip(0, 0, width, bottomY);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Picture page: the saved alt picture during an alert, otherwise the current one, copied
	 * through the panel clip.
	 */
	private void drawBackground() {
		try {
			bufferGraphics.setColor(16777215);
			bufferGraphics.fillRect(0, 0, 130, 100);
			if (altMode) {
				Image destMake = altBackground;
				bufferGraphics.drawImage(destMake, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				Image destMake = mainBackground;
				bufferGraphics.drawImage(destMake, 0, 0, Graphics.TOP | Graphics.LEFT);
			}

			screenGraphics.setClip(4, 81, 124, 74);
			screenGraphics.drawImage(bikeIcon, 4, 81, Graphics.TOP | Graphics.LEFT);
			screenGraphics.setClip(0, 0, width, bottomY);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Text page: message, title, elevation and distance come from the alt* copies during an alert,
	 * otherwise from the current record. In compact layout a header with counter, distance and
	 * elevation is drawn first; the text is word-wrapped at 120 pixels and drawn from scrollPos.
	 */
	private void drawInfoPanel() {
		String[] splitLines = new String[20];
		String msgText;
		String infoLabel;
		short elevation;
		float speedVal;

        if (altMode) {
            msgText = altMessage;
            infoLabel = altTitle;
            elevation = altElevation;
            speedVal = previousWaypointDistance;
        } else {
            msgText = ((StringBuffer) TourRecord.tempRecord.fields[9]).toString();
            infoLabel = ((StringBuffer) TourRecord.tempRecord.fields[0]).toString();
            elevation = ((short[]) TourRecord.tempRecord.fields[7])[0];
            speedVal = currentDistance;
        }

		if (compactLayout) {
			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(0, 21, 132, 136);

			int labelInset = 15;
			int labelY = 16;

			StringBuffer sb = new StringBuffer();

			screenGraphics.setColor(0);
			screenGraphics.setFont(boldFont);
			int y = labelY + 15 - boldFont.getHeight() / 2;

			sb.delete(0, sb.length());
			sb.append(infoLabel);

			wrapChars(sb.toString(), splitLines,
					boldFont, 70);
			sb.delete(0, sb.length());
			sb.append(splitLines[0]);

			// The counter shows only while entryIndex is within dragStart, and one lower during an
			// alert.
			if (entryIndex <= dragStart) {
				sb.append(" (");
				if (altMode)
					sb.append(entryIndex - 1);
				else {
					sb.append(entryIndex);
				}
				sb.append("/");
				sb.append(dragStart);
				sb.append(")");
			}
			screenGraphics.drawString(sb.toString(), labelInset,
					y, 20);

			sb.setLength(0);
			sb.append(LangStrings.getString(87));
			sb.append(" ");
			if (((byte[]) BikeOMeter.dataHolder.fields[6])[0] == 0) {
                sb.append(formatNumber(speedVal, 1));
				sb.append(LangStrings.getString(237));
            } else {
                sb.append(formatNumber(speedVal * 0.6213712F, 1));
				sb.append(LangStrings.getString(238));
			}
			screenGraphics.drawString(sb.toString(), 15, 40, Graphics.TOP | Graphics.LEFT);

			sb.setLength(0);
			sb.append(LangStrings.getString(176));
			sb.append(" ");
			if (((byte[]) BikeOMeter.dataHolder.fields[6])[0] == 0) {
                sb.append(formatNumber(elevation, 1));
				sb.append(LangStrings.getString(241));
            } else {
                sb.append(formatNumber(elevation * 3.28084F, 1));
				sb.append(LangStrings.getString(240));
			}
			screenGraphics.drawString(sb.toString(), 15, 58, Graphics.TOP | Graphics.LEFT);

			screenGraphics.drawRect(3, 77, 125, 77);
		}

		bufferGraphics.setColor(16777215);
		bufferGraphics.fillRect(0, 0, 130, 100);

		bufferGraphics.setColor(0);
		bufferGraphics.setFont(smallFont);
		int lineCount = wrapWords(msgText, splitLines, smallFont,
				120);
		int detailIndex = 0;
		int lineY = scrollPos + 1;

		while (detailIndex < lineCount) {
			bufferGraphics.drawString(splitLines[detailIndex], 5, lineY, Graphics.TOP | Graphics.LEFT);
			detailIndex++;
			lineY += smallFont.getHeight();
		}

		// Long text scrolls up and restarts from below once it has left the panel
		if (lineCount > 6) {
			// Text longer than six lines moves up 1 pixel per call and, once fully gone, restarts
			// six lines below the top: with 8 lines of 12 pixels scrollPos runs from 0 to -96 and
			// then jumps to 72.
			if (-scrollPos >= lineCount
                    * smallFont.getHeight())
                scrollPos = 6 * smallFont.getHeight();
            else {
                scrollPos--;
            }
		}

		screenGraphics.setClip(4, 81, 124, 72);

		screenGraphics.drawImage(bikeIcon, 4, 81, Graphics.TOP | Graphics.LEFT);

		screenGraphics.setClip(0, 0, width, bottomY);
	}

	/**
	 * Breaks text by characters: each line grows until its width exceeds maxWidth or the text
	 * ends, so the character that overflows stays on the line. Empty text returns 0 and leaves
	 * lines untouched; lines must hold every line produced.
	 */
	private int wrapChars(String text, String[] lines,
			Font fontObj, int maxWidth) {
		int charCount = 0;
		int lineCount = 0;
		for (int lineStart = 0; lineStart + charCount < text.length(); lineStart += charCount, charCount = 1) {

			while ((fontObj.substringWidth(text, lineStart,
					charCount) <= maxWidth)
					&& (charCount + lineStart < text.length()))
				charCount++;

			lines[lineCount++] = new String(text.substring(lineStart,
					lineStart + charCount));
		}
		return lineCount;
	}

	/**
	 * Breaks text at spaces; a single word wider than maxWidth is cut character by character, and
	 * a line containing a carriage return ends two characters after it. Trace: "ab cd" too wide as
	 * a whole gives "ab " and "cd". The last part is always added, so empty text returns one empty
	 * line.
	 */
	private int wrapWords(String text, String[] lines,
			Font fontObj, int maxWidth) {
		int breakPos = 0;
		int lineStart = 0;
		int lineCount = 0;
		int markerPos = 0;
		char spaceChar = ' ';

		while (breakPos < text.length()) {

			breakPos = text.indexOf(spaceChar, markerPos + 1);

			if (breakPos == -1) {
				breakPos = text.length();
			} else {

				breakPos++;
			}

			if (fontObj.substringWidth(text, lineStart, breakPos
					- lineStart) >= maxWidth) {

				if (lineStart == markerPos) {
					while (fontObj.substringWidth(text, lineStart,
							breakPos - lineStart) >= maxWidth)
						breakPos--;
				} else {
					breakPos = markerPos;
				}

				if ((text.substring(lineStart, breakPos)
						.indexOf('\r')) != -1) {
					breakPos = lineStart
							+ text.substring(lineStart, breakPos)
									.indexOf('\r') + 2;
				}
				lines[lineCount++] = new String(
						text.substring(lineStart, breakPos));

				lineStart = breakPos;
				markerPos = breakPos;
			} else {

				markerPos = breakPos;
			}
		}
		lines[lineCount++] = new String(text
				.substring(lineStart, breakPos));
		return lineCount;
	}

	/**
	 * Draws a full-screen progress screen: up to three lines of text placed so the last one sits
	 * at y 53, a frame and six coloured cells whose pattern shifts one place per call. It does not
	 * repaint; callers request that. The 50 ms sleep paces repeated calls, and null text draws
	 * nothing.
	 */
	void showMessage(String text, boolean showLogo) {
		try {
			if (text == null)
				return;
			screenGraphics.setColor(com.siemens.mp.lcdui.Display
					.getColor(2));

			screenGraphics.fillRect(0, 0, width, bottomY);

			screenGraphics.setColor(com.siemens.mp.lcdui.Display
					.getColor(1));

			screenGraphics.setFont(boldFont);

			if (showLogo) {
				// Softkey label 88 in the lower right when showLogo is set.
				screenGraphics.drawString(LangStrings.getString(88), 101, bottomY, 33);
			}

			String[] lines = new String[20];

			int lineCount = wrapWords(text, lines, boldFont, 130);
			int i = 0;
			int pixelOffset = 53 - (lineCount - 1) * boldFont.getHeight();
			while (i < lineCount && i < 3) {

				screenGraphics.drawString(lines[i], width / 2,
						pixelOffset, 17);
				i++;
				pixelOffset += boldFont.getHeight();
			}

			screenGraphics.setColor(16777215);
			screenGraphics.drawRect(19, 67, 99, 16);

			screenGraphics.setColor(0);
			screenGraphics.drawLine(20, 84, 119, 84);

			screenGraphics.drawLine(21, 85, 120, 85);

			screenGraphics.drawLine(119, 68, 119, 84);

			screenGraphics.drawLine(120, 69, 120, 85);

			// Six coloured cells, shifted by one each call to animate the bar
			needleIndex = needlePhase;
			for (int cell = 0; cell < 6; cell++) {
				screenGraphics.setColor(needleColors[needleIndex]);
				screenGraphics.fillRect(21 + cell * 16, 69, 16, 13);
				if (needleIndex == 5)
					needleIndex = 0;
				else {
					needleIndex++;
				}
			}

			if (needlePhase != 0) {
				needlePhase--;
			} else {
				needlePhase = 5;
			}

			Thread.sleep(50L);
			screenGraphics.setClip(0, 0, width, bottomY);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * The first repeat event starts timing; a repeat at least longPressMs later records the key
	 * with longPressed set, and completed makes the following release skip recording it again.
	 */
	protected void keyRepeated(int keyCode) {
		if (lastKeyPressed == 0L) {
			lastKeyPressed = System.currentTimeMillis();
		}
		if ((lastKeyPressed != 0L)
				&& (System.currentTimeMillis() - lastKeyPressed >= longPressMs)) {
			longPressed = true;
			lastKeyCode = keyCode;
			lastKeyPressed = 0L;
			completed = true;
		}
	}

	/**
	 * A short press is recorded only on release. UP and DOWN (game actions 1 and 6) move scrollPos
	 * up and down, and DOWN stops at 0.
	 */
	protected void keyReleased(int keyCode) {
		lastKeyPressed = 0L;
		if (completed) {
			completed = false;
			return;
		}
		lastKeyCode = keyCode;
		int gameAction = getGameAction(keyCode);
		if (gameAction == 1) {

			scrollPos += 1;
		} else if (gameAction == 6) {
			if (scrollPos == 0)
				return;
			scrollPos -= 1;
		}
	}

	/**
	 * Snapshots the ride distance so that a key handler compares one value throughout.
	 */
	public void captureStartDistance() {
		currentPosition = BikeOMeter.dispatcher.readings[3];
	}

	/**
	 * Starts a fresh waypoint table with a first waypoint at distance 0 and default modes, zeroes
	 * the saved distance in settings fields 21 and 22, and resets lastMode and active so the first
	 * key 1 to 3 press edits that waypoint.
	 */
	public void resetTrip() {
		BikeOMeter.trackScreen.updateRidePath();
		WaypointTable.tableExists();
		frameCounter = WaypointTable.addWaypoint(0, 0.0F, MODE_SPEED,
				MODE_CADENCE, MODE_SPLIT, "null", "null");
		((short[]) BikeOMeter.dataHolder.fields[21])[0] = 0;
		((byte[]) BikeOMeter.dataHolder.fields[22])[0] = 0;
		tripDistance = 0.0F;
		lastMode = MODE_SPEED;
		active = true;
		showingSplash = true;
		needsRedraw = true;
	}

	/**
	 * Commands for states 199 to 299 go to the settings transfer handler. States 3 and 4 bring the
	 * canvas back after an alert; 74 closes the player and moves to 64 on yes, or back to 4 on no;
	 * 75 moves to 14 on yes, to a fresh cockpit setup in 3 on no and back to the browser in 7 on
	 * none.
	 */
	public void commandAction(Command command, Displayable displayable) {

		if ((screenId > 198) && (screenId < 300)) {
			getSettings().handleTransferCommand(command, displayable);
		} else
			switch (screenId) {
			case 3:
			case 4:
				if ((command == BikeOMeter.trackScreen.acceptCommand)
						|| (command == BikeOMeter.trackScreen.backCommand)) {
					BikeOMeter.currentScreen = this;
					BikeOMeter.trackScreen.display.setCurrent(this);
				}
				break;

			case 74:
				if ((command == BikeOMeter.trackScreen.yesCommand)) {
					try {
                        // A missing player raises an exception here, which the catch absorbs
                        // before the state change.
                        audioPlayer.close();
					} catch (Exception exc) {
					}

					transitionState((short) 74, (short) 64);
				} else if ((command == BikeOMeter.trackScreen.noCommand)
						|| (command == BikeOMeter.trackScreen.noneCommand)) {
					transitionState((short) 74, (short) 4);
				}

				BikeOMeter.currentScreen = this;
				BikeOMeter.trackScreen.display.setCurrent(this);
				break;

			case 75:
				if ((command == BikeOMeter.trackScreen.yesCommand)) {
					transitionState((short) 75, (short) 14);
				} else if ((command == BikeOMeter.trackScreen.noCommand)) {
					lastMessage = "null";
					connected = false;
                    lastKeyCode = 999;
					transitionState((short) 75, (short) 3);
				} else if ((command == BikeOMeter.trackScreen.noneCommand)) {
					lastKeyCode = 999;
					transitionState((short) 75, (short) 7);
				}

				BikeOMeter.currentScreen = this;
				BikeOMeter.trackScreen.display.setCurrent(this);
				break;

			default:
				break;
			}
	}
} //end class
