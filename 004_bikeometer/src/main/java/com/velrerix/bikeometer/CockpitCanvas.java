package com.velrerix.bikeometer;

import com.velrerix.dbms.Database;
import data.Tables;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Cockpit screen: renders the ride display into an off-screen buffer that paint() copies to the screen.
public class CockpitCanvas extends Canvas implements Runnable, CommandListener
{
  
   private static final int[] barColors = {0x66FF00, 0x33CC00};
   private static final int[] GAUGE_COLORS= new int[]{0x21217B,0xB5D621, 0x7B7B84,0x7B7B84,0x7B7B84 };
   private static final int[] needleColors = {0xFDBA77,0xFC8D1F,0xC86502,0xC86502,0xFC8D1F,0xFDBA77 };
   /**
    * There are ten bars, all 75 pixels high.
    */
   private static final int[] barHeights = {75, 75, 75, 75, 75, 75, 75, 75, 75, 75};

    /**
     * Several modes share a value, for example CADENCE, SPEED and LAP are all 0. They only differ
     * by the page they are used on, so do not compare them across pages.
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
    public static byte NO_MODE   = -1;
    public static Displayable currentDisplayable;
    
    private long lastUpdateTime;
    private long pauseRemaining;
    public static float smoothingFactor = 0.05f;
	public static boolean active;
    public static boolean showingSplash;

    public static byte lastMode;

    public static byte displayMode;
    public static byte lastMode2;
    public static int frameCounter;
    
    public static String lastMessage = new String();
    
    public String messageText=new String();
    public static String title= new String();
    
    Thread gameThread = null;

    Image backBuffer;
    
    private Image mainBackground;
    private Image altBackground;
           
    private Image headerIcon;
    

	private Image[] modeIcons=new Image[3];
    

   	private Image[] arrowIcons=new Image[3];
    private Image appImage;
    private Image backgroundImage;
   
    private Image bikeIcon;
   
    private Image cursorImage;
    private Image arrowImage;
    private Image ccImage;
    private Image tourImage;
    
    private Font bigFont ;
    private Font boldFont;
    private Font smallFont ;
    private Player audioPlayer ;
    private VolumeControl volumeControl;

    public static  int tileWidth=40;
    public static int tileHeight=40;
   
     
   
    private TiledLayer backgroundLayer;
    private TiledLayer cellLayer;

 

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
    private float currentSpeed = 0f;
    private float currentDistance;
    private float barScale = 2.0f;
    private float distance = 0f;
    private float baseDistance;
    private float distanceOffset = 0f;
    private float maxStep = 0f;
    private int frameCounter2 = 0;
    private int selectedIndex = 0;
    private int sampleCount = 0;
    private int elapsedSeconds = 0;
    private int segmentCount = 0;
    private long lastActivityTime = 0L;
    private long durationSeconds = 0L;
   
    private float[] samples      = new float[200];
    private int[]   pixelIndex   = new int[100];
    private int[]   distances    = new int[100];
    private String[] labelTable  = new String[100];
    private int[] iconMap     = new int[]{0, 0, 5, 5, 3, 6, 6};
    private float[] graphValues   = new float[500];
    private int[]   sectionTable  = new int[100];
    private byte frameState;
    private byte animPhase;
    private byte pendingMode;
    private int currentIndex = 0;
    private byte orientation;
    private byte hintState ;
    public static float lastCheckPoint;
    public static float currentPosition;
	boolean firstRun;

    private boolean initialized;
    private boolean loaded;
    private boolean drawing;
    private boolean longPressed;
    private boolean beepArmed;
    private boolean beepEnabled;
    private boolean beepAlert;
    private boolean alertDone;
    private boolean animating;
    private boolean autoScroll;
    private boolean hidden;
    private boolean blank;
    private boolean connected;
    private boolean altMode;
    private boolean arrivedFlag;
    private boolean doneFlag=false;

    public Database database = new Database();

    private BikeOMeter midlet;
    private SensorController settingsSource=null;
    public static short commandId=-1;
    public static InputQueue inputQueue;
    private Settings    settings;
    private Storage     storage; 
    public static StringBuffer logBuffer = new StringBuffer();
    private float endDistance;
    private Display display;
    private boolean active2=true;

  	private boolean paintSkipped;
    private boolean commandApplied;
	private int drawStage = 0;
	private int frameIndex = 0;
	private int entryIndex = 0;
	private int dragStart = 0;
	
	private float baseDistance2 = 0f;
	private float offsetX = 0f;
	private boolean pressed;
	private boolean selected;
	boolean dialogShown;
	private boolean paused;
	private boolean hasData;
	private boolean beepPlaying;
	private boolean exiting;
	
	private boolean dirtyMenu = false;
	private boolean dirtyLocal = false;
	private float epsilon = 0.01F;
	
	private String title2;
	
	private String lastText;
		 
	boolean hasGps;

	int tick=0;
	boolean keyHeld=false;
	boolean errorFlag=false;
	int pageCounter;

	
	String label;
	String unit;
	boolean compactLayout=false;
	float accumulator=0.0F;
	int elevationIndex=0;

    int cursorFrom;
	int currentIndex2;
    int itemCount;
    float lastStep;
    short frameDelay;
    
    byte altIconType, altIconIndex, altStatusIndex;
    String altMessage; 
    String altTitle;
    long pressStartTime = 0;
    int percentValue = 100;
    int minReading = 999;
    boolean minReached;

	public CockpitCanvas(BikeOMeter midlet)
    {
        try {
        	this.settingsSource = BikeOMeter.sensorController;
        	display=BikeOMeter.display;
            this.midlet = midlet;
                                  
            lastMode=0;
            displayMode=0;
            lastMode2=0;
            
            firstRun=true;
            blank=true;

            commandApplied=false;
            lastMessage="null";
           
          
            // Full-screen mode is set before the size is read, so the back buffer covers the whole
            // display.
            this.setFullScreenMode(true);
            bottomY = this.getHeight();
            width = this.getWidth();
            backBuffer = Image.createImage(width, bottomY);
            
            screenGraphics = backBuffer.getGraphics();
    
            setCommandIf(commandId,(short) -1);

            mainBackground = Image.createImage("/SiemensSoftex.png");            
     		appImage = Image.createImage("/app.png");  
     		
            inputQueue=new InputQueue (this,midlet);
           
            // The thread is started last, after the buffer, images and inputQueue exist, because
            // run() may use them straight away.
            gameThread = new Thread(this, " Cockpit ");
            gameThread.start();
            
        } catch (Exception ex) { ex.printStackTrace();
        }
    }
    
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
        	// There is no icon for the middle state, so drawing code must test this slot for null.
        	modeIcons[1]=null;
        	modeIcons[2]=Image.createImage("/downhill.png");
        	
        	arrowIcons[0] = Image.createImage("/dot.png");
        	arrowIcons[1]=Image.createImage("/up.png");
        	arrowIcons[2]=Image.createImage("/down.png");
      
			// The TiledLayer constructor needs the image width and height to be multiples of 44
			// and 30.
			backgroundLayer = new TiledLayer(3, 6,Image.createImage("/bgimage.png"), 44, 30);
		Thread.yield();
       
			// This is a strip of 16 cells, each 10x10, so it is 160 pixels wide.
			cellLayer = new TiledLayer(16,  1,Image.createImage("/surface.png"), 10, 10);
		Thread.yield();

	        // bikeIcon is a blank mutable 130x140 image. bufferGraphics below renders into it.
	        bikeIcon = Image.createImage(130, 140);
	        
	        bigFont =  Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_LARGE);
	        boldFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	        smallFont =  Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_SMALL);
            
	        int cellIndex=1;
	        
           
          
            // rows 2 and 3 repeat the same tiles
            for (int row = 0; row < 6; row++) {
                for (int col = 0; col < 3; col++) {                 
                    backgroundLayer.setCell(col, row, cellIndex);
                    if(row!=2 && row!=3)
                    	cellIndex++;
                }
            }
  
         
			// backgroundImage is a 40x40 off-screen tile, and cacheGraphics draws into it.
			backgroundImage = Image.createImage(tileWidth, tileHeight);
			cacheGraphics=backgroundImage.getGraphics();
      
            bufferGraphics = bikeIcon.getGraphics();
            
        } catch (Exception ex) {
            ex.printStackTrace();
          
        }
    }
    
  
    public static boolean hasSignal()
    {
    	// This relies on inputQueue, which is a static created in the constructor.
    	return inputQueue.hasSignal();
    }
    
    // Accessor methods
    public Settings getSettings()
    {
    	// The settings are fetched lazily on first use and cached afterwards.
    	if (settings == null) 
    		settings = midlet.getManager().getSettings();
    	
    	return settings;
    }

    public Storage getStorage()
    {
    	// The storage is fetched lazily on first use and cached afterwards.
    	if (storage == null) 
    		storage = midlet.getManager().getStorage();
    	
    	return storage;
    }

  	public void paint(Graphics g) {
		try {
			// blank starts true in the constructor, so the screen stays untouched until something
			// clears it.
			if(!blank && !paintSkipped)
				g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			
		} catch (Exception e) {
		} finally {
			// This is the handshake with shouldRepaint and requestRepaint. A new repaint is only
			// queued once the previous paint has finished and reset this flag. It is reset in
			// finally so that a paint that throws cannot block every later repaint.
			active2 = true;
		}
	}
  	

    private boolean shouldRepaint() {
        // This is a test-and-clear of active2, so at most one repaint is outstanding at a time. It
        // returns false while the canvas is hidden.
        if (isShown() && active2) {
            active2 = false;
            return true;
        }
        return false;
    }
    
    private void requestRepaint(boolean forceRefresh) {
    	paintSkipped=false;
        try {
            if (forceRefresh) {
                // Even a forced refresh waits for the previous paint to finish. The only
                // difference from the normal path is that isShown is not checked.
                if (active2) {
                    active2 = false;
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


  	private void clearImage(Image image) {
        // Only tileWidth by tileHeight pixels are cleared, which matches the size of
        // backgroundImage.
        for (int j = 0; j < tileWidth; j++) {
            for (int k = 0; k < tileHeight; k++) 
            {
            	com.siemens.mp.lcdui.Image.setPixelColor(image, j, k, 0x000000);
            }
        }
    }
  	
 	/**
 	 * This is a compare-and-set on the shared commandId. The constructor calls it with -1 and -1,
 	 * which succeeds while commandId is still at its initial -1.
 	 */
 	public synchronized boolean setCommandIf(short current,short won)
	{
		if(commandId==current)
		{
			commandId=won;
			commandApplied=true;
			return true;			
		} else return false;
	}

	// Draws the current page; a page that cannot be shown is skipped forward, or back while exiting.
	private void updateScreen() {
		// Pages run 0 to 5. The checks for pages 3, 4 and 5 are separate ifs rather than else-ifs,
		// so a page that is skipped forward hands over to the next page in the same call. For
		// example, page 2 with nothing to show sets 3, and page 3 is drawn at once. Page 0 and
		// page 5 always draw.
		if (frameState == 0) {
			drawSpeedGraph();
		} else if (frameState == 1) {
			if (loaded && !autoScroll) {
				drawTripScreen();
			} else if (exiting) {
				frameState = 0;
				updateScreen();
			} else {
				// Page 1 jumps straight to 5 rather than to 2. The final if below then draws the
				// totals in this same call.
				frameState = 5;
			}
		} else if (frameState == 2) {
			// The literal "null" is treated as empty text here, the same marker the constructor
			// writes into lastMessage.
			if (loaded && !autoScroll && (altMode && altMessage.compareTo("null") != 0 && altMessage.trim().length() != 0
					|| !altMode && ((StringBuffer) Tables.entries[9]).toString().trim().compareTo("null") != 0
					&& ((StringBuffer) Tables.entries[9]).toString().trim().length() != 0)) {
				drawInfoPanel();
			} else if (exiting) {
				frameState = 1;
				updateScreen();
			} else {
				frameState = 3;
			}
		}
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
		if (frameState == 5) {
			drawTotals();
		}
	}








}
