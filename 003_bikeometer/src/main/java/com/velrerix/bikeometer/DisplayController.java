/*
 * Holds the shared user-interface objects of the bike computer MIDlet, plus small helpers that the
 * individual screens call. initWidgets builds the commands, text fields, string items, choice
 * groups, alerts, buffers and spacers once. The alert helpers and removeAllCommands work on those
 * objects, so initWidgets has to run before them. Each alert helper shows an alert on the Display,
 * records the visible screen in BikeOMeter.currentScreen and, for the interactive alerts, stores
 * the caller's action code in the static alertAction for the supplied CommandListener to branch
 * on. The remaining methods format and validate user input, fill lists, build the ride folder
 * path, and lazily create the screen objects that receive this controller.
 */
package com.velrerix.bikeometer;

import com.siemens.mp.lcdui.Command;
import com.siemens.mp.lcdui.Displayable;
import com.siemens.mp.lcdui.Form;
import com.siemens.mp.lcdui.XList;
import com.siemens.mp.lcdui.XListConfig;
import com.siemens.mp.resource.Resource;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

public class DisplayController {
	
	/**
	 * Ride table whose table name updateRidePath switches to the current trip id, together with
	 * the folder path.
	 */
	WaypointTable rideStore = new WaypointTable();
	/**
	 * Screen objects start null. The getter returning each type creates it on first request and
	 * then keeps it, so a screen keeps its state between visits.
	 */
	SettingsScreen historyView = null;
	WaypointScreens summaryView = null;
	MenuController reportView = null;
	TourMenu mainMenu = null;
	RideScreen settingsView = null;
	
	public StringItem titleItem,speedItem,averageItem,authorItem,distanceItem,startItem,
	endItem,altitudeItem,cadenceItem,distanceTextItem,tempItem,durationItem,dateItem,rideItem,pathItem,nameItem,
	headlineItem,profileItem,photosItem,difficultyItem,labelItem,infoItem;
	public StringItem sizeItem;
	public StringItem recordItem;
	public StringItem soundItem;
	
	/**
	 * MIDP matches commands by object reference, not by label. Several commands here share a label
	 * (backCommand and exitCommand, for example) yet stay distinct, so listeners must compare
	 * against the specific field.
	 */
	public Command backCommand, exitCommand, cancelCommand, dismissCommand, closeCommand, helpCommand; 
	public Command yesCommand, noCommand, viewCommand, exportCommand, selectCommand; 
	public Command stopCommand, pauseCommand, replaceCommand, lapCommand, changeCommand, 
	noneCommand, editCommand, saveCommand, imageCommand, resetCommand,confirmCommand;
	public Command nextCommand, retryCommand;
	public Command infoCommand;
	public Command recordCommand, playCommand, endCommand;
	public Command skipCommand, repeatCommand,cancelAlertCommand;
	public Command sendCommand,okCommand,downloadCommand,applyCommand,backAltCommand,rescanCommand;;
	public Command addItemCommand,continueCommand,menuCommand,acceptCommand;
	public TextField nameField,tourEndField,heightField,timeField,distanceField,
    heartRateField,wheelSizeField,commentField,waypointNameField,noteField,weightField,ageField,tourStartField,durationField;
	public XList rideList;
	public StringBuffer textBuffer,titleBuffer,pathBuffer,logBuffer,rideBuffer,outputBuffer,csvBuffer,ridePathBuffer,scratchBuffer,builder;
	public Spacer spacerTop, spacerBottom,spacerLeft,spacerRight,spacerHeader, spacerFooter,
	spacerRow1, spacerRow2,spacerRow3,spacerRow4,spacerRow5,spacerRow6,spacerRow7,spacerRow8,spacerRow9;
    public ImageItem iconItem=null;
    public ChoiceGroup sportGroup,modeGroup,sortGroup,optionGroup,typeGroup,intervalGroup;
	public Form mainForm, reportForm;
	public TextBox noteBox,numberBox,pinBox;
	public Alert infoAlert, messageAlert, confirmAlert,questionAlert;
	public Display display;
	public TimeDisplayItem prefs;
	public XListConfig listConfig;
	public BikeOMeter midlet;
	public byte pageIndex;
	public short selectedIndex;
	public byte viewState=0;
	public static byte lastKey=0;
	public byte listIndex,groupIndex,mapMode;
	byte sampleCount=0,rowIndex;
	public String labels[];
    public static int [] valueCodes;
    public static float [] speeds;
    public static String [] menuItems;
	public static Vector savedRides = new Vector();
	public static Vector pendingRides = new Vector();
	public static short rideCount;
	public int [] counts;
	public static int lastStart;
	public static byte unit;
	public static int rideId, lapIndex;
	public static boolean running;
	public static float speedLimit;
	public static boolean commandLock=false,paused=false;
	public static byte state=0;
	public static byte lastScreen;
	public static byte pendingAction=-1;
	public int itemIndex;
	public static int zoomLevel;
	public int pageNo;
	public static byte errorCode=0;
	/**
	 * These arrays are built when the class loads, so LangStrings must already return texts at
	 * that point. They feed the option, type and interval popups created in initWidgets.
	 */
	public static String [] modeLabels = { LangStrings.getString(164)+"(1)",LangStrings.getString(165)+"(2)",
	LangStrings.getString(166)+"(3)",LangStrings.getString(179)};
	public static String [] typeLabels = {LangStrings.getString(187)+"(5)",LangStrings.getString(189),
	LangStrings.getString(172)+"(6)",LangStrings.getString(191),LangStrings.getString(190),
	LangStrings.getString(171)+"(4)",LangStrings.getString(188)};
	public static String [] intervalLabels = {LangStrings.getString(173)+"(7)",LangStrings.getString(175),
	LangStrings.getString(174)+"(9)"};
	public static String [] unitLabels={LangStrings.getString(192),LangStrings.getString(193),LangStrings.getString(194)};
	public String [] speedOptions={"1","2","3","5","10","15","20","30"};
	public static String [] distanceOptions={"50","100","150","200","250","300","400","500"};
	public static String lastRideName=null,pendingTitle = null, pendingBody = null,pendingUrl=null,lastError=null;
	public String currentTitle;
	public VideoControl videoControl;
	public RecordControl recorder;
	public Player audioPlayer,videoPlayer;
	/**
	 * alertAction is static so it outlives each alert. The interactive alert helpers store the
	 * caller's action code here before showing the alert. It starts at -1.
	 */
	public static short rideIndex = -1, alertAction=-1;
	public boolean dirty=false;
	public static boolean ready, recording=false,
	modified=false,debug=false;
	public static String status;
	public Item focusItem;
	public static boolean hasPending;
	Image icon, placeholderImage;
	public static StringBuffer logText=new StringBuffer(),
	counter=new StringBuffer("0");
	public static int tickCount=0;
	float distanceKm=0; 
	/**
	 * Characters rejected by isSafeText: comma, double quote, both slashes, question mark,
	 * asterisk, colon, both angle brackets, vertical bar and carriage return.
	 */
	static byte [] invalidChars={',','"','/','\\','?','*',':','>','<','|','\r'};

   //constructor
	public DisplayController(BikeOMeter midlet) {
		// Copies the MIDlet's static Display, so BikeOMeter.display must already be set when this
		// controller is constructed.
		display = BikeOMeter.display;
		this.midlet = midlet;
	}

	/**
	 * Every widget is created inside one try block. If an exception occurs part way, the fields
	 * after that point stay null and the exception is swallowed. The finally clause still sets
	 * ready to true.
	 */
	public void initWidgets() {
	  try{
		// In MIDP a lower priority number means higher importance. The command type (SCREEN, BACK,
		// OK, CANCEL, HELP) guides which soft key or menu the device maps the command to.
		selectCommand = new Command(LangStrings.getString(195),Command.SCREEN,9,Resource.getCenterKeyIcon(1));
		backCommand = new Command(LangStrings.getString(142),Command.SCREEN,13,Resource.getCenterKeyIcon(1));
		exitCommand = new Command(LangStrings.getString(142),Command.HELP,0,Resource.getCenterKeyIcon(1));
		okCommand = new Command(LangStrings.getString(79),Command.SCREEN,5,Resource.getCenterKeyIcon(1));
	    rescanCommand = new Command(LangStrings.getString(79),Command.SCREEN,5,Resource.getCenterKeyIcon(1));

	    // These BACK commands have empty labels and can be told apart only by reference. Different
	    // alert helpers add different ones: dismissCommand, closeCommand or noneCommand.
	    cancelCommand = new Command("",Command.BACK,1);
		dismissCommand = new Command("",Command.BACK,1);
		closeCommand = new Command("",Command.BACK,1);
		helpCommand = new Command(LangStrings.getString(140),Command.BACK,12);
		
		nextCommand = new Command(LangStrings.getString(77),Command.SCREEN,2,Resource.getCenterKeyIcon(1));
	    applyCommand = new Command(LangStrings.getString(77),Command.SCREEN,2,Resource.getCenterKeyIcon(1));
	    retryCommand = new Command(LangStrings.getString(77),Command.SCREEN,2,Resource.getCenterKeyIcon(1));
		addItemCommand = new Command(LangStrings.getString(17),Command.SCREEN,7,Resource.getCenterKeyIcon(1));
	
		stopCommand = new Command(LangStrings.getString(86),Command.SCREEN,6,Resource.getCenterKeyIcon(1));
		pauseCommand = new Command(LangStrings.getString(82),Command.SCREEN,7,Resource.getCenterKeyIcon(1));
		replaceCommand = new Command(LangStrings.getString(145),Command.SCREEN,13,Resource.getCenterKeyIcon(1));
		lapCommand = new Command(LangStrings.getString(84),Command.SCREEN,5,Resource.getCenterKeyIcon(1));
		changeCommand = new Command(LangStrings.getString(85),Command.SCREEN,7,Resource.getCenterKeyIcon(1));
		editCommand = new Command(LangStrings.getString(77),Command.SCREEN,9,Resource.getCenterKeyIcon(1));
		menuCommand = new Command(LangStrings.getString(12),Command.SCREEN,14,Resource.getCenterKeyIcon(1));
		skipCommand = new Command(LangStrings.getString(82),Command.SCREEN,10,Resource.getCenterKeyIcon(1));
	    repeatCommand = new Command(LangStrings.getString(85),Command.SCREEN,11,Resource.getCenterKeyIcon(1));
		// showYesNo replaces yesCommand and noCommand with new instances. Any code comparing
		// against these fields sees the latest objects.
		yesCommand = new Command(LangStrings.getString(80),Command.OK,6,Resource.getCenterKeyIcon(1));
		noCommand = new Command(LangStrings.getString(81),Command.CANCEL,8,Resource.getCenterKeyIcon(1));
	    backAltCommand = new Command(LangStrings.getString(82),Command.SCREEN,6,Resource.getCenterKeyIcon(1));
	    confirmCommand = new Command(LangStrings.getString(197),Command.SCREEN,6,Resource.getCenterKeyIcon(1));	
	    continueCommand = new Command(LangStrings.getString(197),Command.SCREEN,6,Resource.getCenterKeyIcon(1));	
		downloadCommand = new Command(LangStrings.getString(152),Command.SCREEN,6,Resource.getCenterKeyIcon(1));	
		cancelAlertCommand = new Command(LangStrings.getString(79),Command.OK,6,Resource.getCenterKeyIcon(1));	
		saveCommand = new Command(LangStrings.getString(19),Command.SCREEN,7,Resource.getCenterKeyIcon(1));
		viewCommand = new Command(LangStrings.getString(199),Command.SCREEN,21,Resource.getCenterKeyIcon(1));
		imageCommand = new Command(LangStrings.getString(28),Command.SCREEN,6,Resource.getCenterKeyIcon(1));
		exportCommand = new Command(LangStrings.getString(136),Command.SCREEN,6,Resource.getCenterKeyIcon(1));
		acceptCommand = new Command(LangStrings.getString(79),Command.SCREEN,1,Resource.getCenterKeyIcon(1));
		sendCommand = new Command(LangStrings.getString(123),Command.SCREEN,12,Resource.getCenterKeyIcon(1));
		resetCommand = new Command(LangStrings.getString(89),Command.SCREEN,6,Resource.getCenterKeyIcon(1));
		noneCommand = new Command("",Command.BACK,6);
		infoCommand = new Command(LangStrings.getString(31), Command.SCREEN, 4, Resource.getCenterKeyIcon(8));
		recordCommand = new Command(LangStrings.getString(96),Command.SCREEN,5,Resource.getCenterKeyIcon(1));
		playCommand = new Command(LangStrings.getString(126),Command.SCREEN,5,Resource.getCenterKeyIcon(1));
		endCommand = new Command(LangStrings.getString(114),Command.SCREEN,5,Resource.getCenterKeyIcon(1));
		    
		//text input items 
		waypointNameField = new TextField(null,null,30,TextField.ANY);
		waypointNameField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		
		ageField = new TextField(null,null,3,TextField.NUMERIC);
		ageField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);		
		ageField.setConstraints(TextField.NUMERIC);
		
		weightField = new TextField(null,null,8,TextField.ANY);
		weightField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		// The field is created with ANY and narrowed to DECIMAL afterwards. It accepts up to 8
		// characters of decimal input.
		weightField.setConstraints(TextField.DECIMAL);
		
		nameField = new TextField(LangStrings.getString(76)+"   ",null,30,TextField.ANY);
        nameField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        
        tourStartField = new TextField(LangStrings.getString(138),null,30,TextField.ANY);
        tourStartField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		
		tourEndField = new TextField(LangStrings.getString(139),null,30,TextField.ANY);
        tourEndField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
       		
		heightField = new TextField(null,null,8,TextField.ANY);
        heightField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        
        timeField = new TextField(LangStrings.getString(87),null,8,TextField.DECIMAL);
        timeField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        
        distanceField = new TextField(LangStrings.getString(68),null,10,TextField.ANY);
        distanceField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        
        // The label shows an hhh:mm:ss pattern, but the ANY constraint does not enforce it. Any
        // format check has to happen where the text is read.
        durationField = new TextField(LangStrings.getString(68)+"("+"hhh:mm:ss"+")",null,10,TextField.ANY);
        durationField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
          
        noteField = new TextField(LangStrings.getString(150),null,30,TextField.ANY);
        noteField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        
		heartRateField = new TextField(null,null,3,TextField.NUMERIC);
		heartRateField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);		
		
		wheelSizeField = new TextField(LangStrings.getString(87),null,3,TextField.NUMERIC);
		wheelSizeField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);		
		
		// The URL constraint only selects the input mode. The 100 character maximum is the actual
		// length cap.
		commentField = new TextField(null,null,100,TextField.URL);
		commentField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);	
		
		// Uses the same label text (string 68) as distanceField and durationField.
		prefs = new TimeDisplayItem();
		prefs.setLabelText(LangStrings.getString(68));
		
		listConfig = new XListConfig();
		listConfig.setFlag(2,false);
		listConfig.setFlag(1,false);
		listConfig.setFlag(4,true);
		
		mainForm = new Form(null);
		reportForm = new Form(null);			
		rideList = new XList(null,Choice.IMPLICIT,listConfig);
		
		modeGroup = new ChoiceGroup(null,Choice.EXCLUSIVE);
		sportGroup = new ChoiceGroup(null,Choice.POPUP);
	    sortGroup = new ChoiceGroup(null,Choice.POPUP);	
	    // These three popups are filled from the static label arrays at construction. sportGroup
	    // and sortGroup start empty.
	    optionGroup= new ChoiceGroup(LangStrings.getString(162),Choice.POPUP,modeLabels,null);
	    typeGroup= new ChoiceGroup(LangStrings.getString(168),Choice.POPUP,typeLabels,null);
	    intervalGroup= new ChoiceGroup(LangStrings.getString(170),Choice.POPUP,intervalLabels,null);
	    
		//string items
		  titleItem = new StringItem(null,null);
		    titleItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    
		    speedItem = new StringItem(null,null);
		    speedItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    
		    distanceItem = new StringItem(null,null);
		    distanceItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    
		    startItem = new StringItem(null,null);
		    startItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    
		    endItem = new StringItem(null,null);
		    endItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    
		    altitudeItem = new StringItem(null,null);
		    altitudeItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    
		    cadenceItem = new StringItem(null,null);
		    cadenceItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    
		    averageItem = new StringItem(null,null);
		    averageItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    soundItem = new StringItem(null,null);
		    soundItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    
		    authorItem = new StringItem(null,null);
		    authorItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		   
		    distanceTextItem = new StringItem(null,null);
		    distanceTextItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    
		    tempItem = new StringItem(null,null);
		    tempItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    
		    rideItem = new StringItem(null,null);
		    rideItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
				
		    pathItem = new StringItem(null,null);
		    pathItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    
		    nameItem = new StringItem(null,null);
		    nameItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    
		    durationItem = new StringItem(null,null);
		    durationItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    
		    dateItem = new StringItem(null,null);
		    dateItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    
		    difficultyItem = new StringItem(null,null);
		    difficultyItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    
		    infoItem = new StringItem(null,null);
		    infoItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    sizeItem = new StringItem(null, null);
		    sizeItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    
		    labelItem = new StringItem(null,null);
		    labelItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    
		    headlineItem = new StringItem(null,null);
		    headlineItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    // The bold medium system font sets headline, profile, photos and record items apart
		    // from the plain items.
		    headlineItem.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
		    
		    profileItem = new StringItem(null,null);
		    profileItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    profileItem.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
		    
		    photosItem = new StringItem(null,null);
		    photosItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
		    photosItem.setFont( Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
		    recordItem = new StringItem(null, null);
		    recordItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		    recordItem.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
		    

		//alerts
		infoAlert = new Alert(null);
		messageAlert = new Alert(null);
		
		// Created here so that the first showYesNo call has an existing alert to strip commands
		// from.
		questionAlert = new Alert(null);
	
		    
		// Reusable buffers. updateRidePath, for example, rebuilds ridePathBuffer in place rather
		// than allocating a new buffer on each call.
		textBuffer = new StringBuffer();
		titleBuffer = new StringBuffer();
		builder = new StringBuffer();
		pathBuffer= new StringBuffer();
		csvBuffer=new StringBuffer();
		logBuffer=new StringBuffer();
		outputBuffer=new StringBuffer();		
		ridePathBuffer=new StringBuffer();		
		scratchBuffer=new StringBuffer();
		rideBuffer=new StringBuffer();
		
		//text boxes
		noteBox =  new TextBox(null,null,250,TextField.ANY);
        numberBox = new TextBox(null,null,7,TextField.DECIMAL);
        pinBox = new TextBox(null,null,7,TextField.NUMERIC);
        
        //spacers
		spacerTop = new Spacer(200, 7);
		spacerBottom = new Spacer(200,7);
		spacerLeft = new Spacer(200,7);
		spacerRight = new Spacer(200,7);
		spacerHeader = new Spacer(200,7);
		spacerFooter = new Spacer(200,7);
		spacerRow1 = new Spacer(200,7);
		spacerRow2 = new Spacer(200,7);
		spacerRow3 = new Spacer(200,7);
		spacerRow4 = new Spacer(200,7);
		spacerRow5 = new Spacer(200,7);
		spacerRow6 = new Spacer(200,7);
		spacerRow7 = new Spacer(200,7);
		spacerRow8 = new Spacer(200,7);
		spacerRow9 = new Spacer(200,7);
		
		// Created eagerly here. getMainMenu still checks for null, which covers an exception that
		// stopped initWidgets before this line.
		mainMenu = new TourMenu(this,midlet);
		
				// Loaded last. If the resource cannot be read, the exception lands in the catch
				// and icon stays null.
				icon=Image.createImage("/icon.png");
				
				}catch(Exception e){}
				finally
				  {ready=true;}
		
		// Headline icons are set only when the image loaded; otherwise the forms and list keep no
		// icon.
		if(icon!=null){
		Displayable.setHeadlineIcon(mainForm, icon); 
		Displayable.setHeadlineIcon(reportForm, icon); 
		Displayable.setHeadlineIcon(rideList, icon);
		}
		
	} 

   //show alerts
   public void showConfirm(String title,String text,short action,CommandListener screen){
	    // A new confirmation alert is made on each call, so commands or a listener from an earlier
	    // confirmation cannot carry over.
	    confirmAlert = new Alert(null);
	    confirmAlert.setString(text);
	    confirmAlert.setTitle(title);
		confirmAlert.setTimeout(Alert.FOREVER);
		// Adds an OK-type command and an empty BACK command. The listener tells them apart by
		// reference and reads alertAction to know what to confirm.
		confirmAlert.addCommand(cancelAlertCommand);
		confirmAlert.addCommand(dismissCommand);
		confirmAlert.setCommandListener(screen);
		// The action code is stored before the alert is shown, so it is already set when the
		// listener receives a command.
		alertAction=action;
		// currentScreen tracks the alert itself here, unlike showAlertOn, which records the screen
		// shown after the alert.
		BikeOMeter.currentScreen=confirmAlert;
		display.setCurrent(confirmAlert);
   }
	
	/**
	 * Reuses the shared messageAlert. Adding a command that is already present has no effect in
	 * MIDP, so repeated calls do not pile up commands. A title needs at least two characters after
	 * trimming; "A" or null falls back to string 116.
	 */
	public void showMessage(String title,String text,short action,CommandListener screen) {	   
	    messageAlert.setString(text);
	    if (title != null  &&  title.trim().length() > 1) {
	    	messageAlert.setTitle(title);
	        } 
	    else messageAlert.setTitle(LangStrings.getString(116));
		messageAlert.setTimeout(Alert.FOREVER);
		// messageAlert is shared with showMessageIcon, so any image left from an earlier icon
		// message is cleared here.
		messageAlert.setImage(null);
		messageAlert.addCommand(acceptCommand);
		messageAlert.addCommand(closeCommand);
		messageAlert.setCommandListener(screen);
		alertAction=action;
		BikeOMeter.currentScreen=messageAlert;
		display.setCurrent(messageAlert);
}   
	
/**
 * Same flow as showMessage, but it sets the given image on messageAlert. A null icon shows no
 * image.
 */
public void showMessageIcon(String title,String text,short action,CommandListener screen,Image icon) {	   
    messageAlert.setString(text);
    if (title != null  &&  title.trim().length() > 1) {
    	messageAlert.setTitle(title);
        } 
    else messageAlert.setTitle(LangStrings.getString(116));
	messageAlert.setTimeout(Alert.FOREVER);
	messageAlert.setImage(icon);
	messageAlert.addCommand(acceptCommand);
	messageAlert.addCommand(closeCommand);
	messageAlert.setCommandListener(screen);
	alertAction=action;
	BikeOMeter.currentScreen=messageAlert;
	display.setCurrent(messageAlert);
}   

	/**
	 * The parameter order is text then title, the reverse of showMessage. With reversed true, yes
	 * gets priority 6 and is added first while no gets 8. Otherwise no gets priority 6 and is
	 * added first while yes gets 8, which changes which answer the device favours.
	 */
	public void showYesNo(String text,String title,short action,CommandListener screen,boolean reversed) {
		
		// Strips commands from the previous question alert while yesCommand and noCommand still
		// reference the last call's instances, then replaces the alert with a fresh one.
		removeAllCommands(questionAlert);
		questionAlert= new Alert(null);
		questionAlert.setString(text);
		questionAlert.setTitle(LangStrings.getString(116));		
		questionAlert.setImage(null);
		questionAlert.setTimeout(Alert.FOREVER);
		if(reversed){
		yesCommand = new Command(LangStrings.getString(80),Command.OK,6,Resource.getCenterKeyIcon(1));
		noCommand = new Command(LangStrings.getString(81),Command.CANCEL,8,Resource.getCenterKeyIcon(1));
		questionAlert.addCommand(yesCommand);
		questionAlert.addCommand(noCommand);
		}
		else {
		yesCommand = new Command(LangStrings.getString(80),Command.OK,8,Resource.getCenterKeyIcon(1));
		noCommand = new Command(LangStrings.getString(81),Command.CANCEL,6,Resource.getCenterKeyIcon(1));
        questionAlert.addCommand(noCommand);
        questionAlert.addCommand(yesCommand);
		}
		
		// The default title (string 116) is overridden only by a title longer than two characters;
		// "OK", for instance, keeps the default.
		if(title!=null && title.length()>2)
	    	questionAlert.setTitle(title);
		// The empty-label BACK command gives the alert a back action. The listener can recognise
		// it by reference.
		questionAlert.addCommand(noneCommand);
	    questionAlert.setCommandListener(screen);
	    alertAction=action;
		BikeOMeter.currentScreen=questionAlert;
		display.setCurrent(questionAlert);
	}
	
	/**
	 * Shows the shared infoAlert for the given timeout, after which the Display moves on to
	 * screen. Clearing the listener restores the Alert's default dismiss behaviour. currentScreen
	 * is set to the following screen, not to the alert. The title parameter is not applied to the
	 * alert.
	 */
	public void showAlertOn(String text,String title,javax.microedition.lcdui.Displayable screen,int timeout) {
		  
		removeAllCommands(infoAlert);
		infoAlert.setString(text);
		infoAlert.setImage(null);
		infoAlert.setTitle(LangStrings.getString(116));
		infoAlert.setCommandListener(null);
		infoAlert.setTimeout(timeout);
		BikeOMeter.currentScreen=screen;
		display.setCurrent(infoAlert,screen);
	}
	
	/**
	 * Configures infoAlert like showAlertOn but does not call setCurrent. The caller chooses when
	 * to show it and which screen follows.
	 */
	public void showTimedAlert(String text,int timeout) {
		removeAllCommands(infoAlert);
		infoAlert.setString(text);
		infoAlert.setImage(null);
		infoAlert.setCommandListener(null);
		infoAlert.setTitle(LangStrings.getString(116));
		infoAlert.setTimeout(timeout);
	}
	
	/**
	 * Same flow as showAlertOn, but it places the given image on infoAlert.
	 */
	public void showAlertIcon(String text,String title, javax.microedition.lcdui.Displayable screen,int timeout,Image icon) {
		
		removeAllCommands(infoAlert);
		infoAlert.setString(text);
		infoAlert.setImage(icon);
		infoAlert.setTitle(LangStrings.getString(116));
		infoAlert.setTimeout(timeout);
		infoAlert.setCommandListener(null);
		BikeOMeter.currentScreen=screen;
		display.setCurrent(infoAlert,screen);
	}
	
	//format decimal fraction
	public String formatDecimal(String decimal){
    //set fail safe return value
	if(decimal.trim().length()>0){
	// Blank or whitespace-only input returns "0.00", but null input throws from trim. The digits
	// are appended untrimmed.
	StringBuffer sb=new StringBuffer("0.00");
	sb.delete(0,sb.length());					
	// Pads according to the length of the part from the dot onward. "12" has no dot and gives
	// "12.00"; "12." (length 1) gives "12.00"; "12.5" (2) gives "12.50"; "12.34" (3) stays as is.
	// A longer tail is parsed with Float.parseFloat, which throws NumberFormatException for
	// non-numeric text, and rounded by FileUtils.roundToDecimals.
	if(decimal.indexOf('.')==-1)
	sb.append(decimal).append(".00");
	else if(decimal.substring(decimal.indexOf('.')).length()==1)
				sb.append(decimal).append("00");	
	else if(decimal.substring(decimal.indexOf('.')).length()==2)
				sb.append(decimal).append("0");
	else if(decimal.substring(decimal.indexOf('.')).length()==3)
				sb.append(decimal);
	else if(decimal.substring(decimal.indexOf('.')).length()>3)
				sb.append(String.valueOf(FileUtils.roundToDecimals(Float.parseFloat(decimal), 2)));
	return sb.toString();
	}
	else return "0.00";
	}
	
		
   /**
    * Text longer than 10 characters after trimming is cut to its first 7 plus "...", so "Mountain
    * Ride" (13) becomes "Mountai...". Empty text or the literal "null" shows shortText instead.
    * Otherwise longText is shown as given, untrimmed.
    */
   public void setShortText(StringItem item,String longText,String shortText){
		if(longText.trim().length()>10) // limit text size
				item.setText(longText.trim().substring(0, 7) + "...");
				else
				 if(longText.trim().length() == 0 || longText.trim().trim().equals("null"))
					//reset to default
					item.setText(shortText);
				 else item.setText(longText);
	 }
   //ride folder path
   public void updateRidePath(){
	  // The store table and the folder path both come from sensorStore.tripId and must be
	  // updated together. Example path: /Bike-o-Meter/appData/rides/<tripId>/.
	  rideStore.setTableName(BikeOMeter.sensorStore.tripId);
	  // The buffer is cleared first so repeated calls replace the path instead of appending a
	  // second one.
	  ridePathBuffer.delete(0,ridePathBuffer.length());
      ridePathBuffer.append("/Bike-o-Meter").append("/").append("appData").append("/")
	  .append("rides").append("/").append(BikeOMeter.sensorStore.tripId).append("/");
	}

   //check if string is numeric
    public boolean isNumeric(String chars) {//checks if input is numeric
    // Accepts an optional leading plus followed by digits. "42" and "+42" pass, while "-42", "4.2"
    // and "" fail. Character.isDigit also accepts non-Latin digit characters.
    boolean result=false;
	try{
	   char[] temp = chars.toCharArray();
	   if(temp.length == 0)
	   return false;
	   int loc=0;
       if (temp[0] == '+')
       loc++;
       for(int i = loc; i < temp.length; i++)
	       if(!Character.isDigit(temp[i]))
           return false;
	  return true;
	}catch(Exception e){}
	// Reached only when an exception occurs, such as toCharArray on null input, so such input
	// yields false.
	return result;
	}
	
  //check if string is non-empty and free of reserved characters
  public static boolean isSafeText(String text){
	// Null, empty or all-whitespace text is rejected before the character scan. The scan compares
	// every character with every entry of invalidChars, so "Ride 1" passes and "a/b" fails.
	if(text==null || text.trim().length()==0) return false;
	int len=text.length();
	char[] arr=new char[len];
	text.getChars(0,len,arr,0);
	for(int i=0;i<len;i++){
		for(int k=0;k<invalidChars.length;k++) {
			if(arr[i]==invalidChars[k]) {
				return false;
      		}
		}
	}
  return true;
  }
   //parse string ensuring it is float & within range
   public boolean isFloatInRange(String txt,float min,float max){
   // Empty, negative or non-numeric text returns false. min and max are metric limits; imperial
   // input is converted before the comparison.
   float value=0;
   try{
	if(txt.trim().length()==0) return false;
	value=Float.parseFloat(txt);
	if(value<0) return false;
	// The unit setting is read from the first byte of dataHolder.fields[6], where 1 means
	// imperial. The value is multiplied by 1.609344, so "10" becomes 16.09 and fails a range of 0
	// to 15.
	if(((byte [])BikeOMeter.dataHolder.fields[6])[0]==1) //imperial - convert back to metric
	value = value * 1.609344f;
	if(value<min || value>max)
	return false; //outside specified range
     }catch(Exception e){return false;}
	 return true;
    }
   
   /**
    * min and max are metric limits, and imperial input is treated as feet. Negative or unparsable
    * text returns false.
    */
   public boolean isIntInRange(String txt,int min,int max){
	   int value=0;
	   boolean result=false;
	   try{
		   // Unlike isFloatInRange, empty or blank text counts as valid here, so an optional field
		   // may be left empty.
		   if(txt.trim().length()==0){
			 result = true;
			 return result;
		   }
		value=Integer.parseInt(txt);
		if(value<0) return false;
		if(((byte [])BikeOMeter.dataHolder.fields[6])[0]==1) //imperial - convert back to metric
		value = (int)(value * 0.3048f); //feet to meters
		if(value<min || value>max)
		return false; //outside specified range
	     }catch(Exception e){return false;}
		 return true;
	    }

   /**
    * Zeroes the static tick counter and sets the byte indexes to -1. The next use therefore starts
    * from an unset index rather than a stale selection.
    */
   public void resetState(){
    tickCount = 0;
	listIndex = -1;
	groupIndex = -1;
	sampleCount = -1;
   }
   
   /**
    * Clears the group, then appends each non-null entry without an image. items must be non-null,
    * and the byte counter limits the array to 127 entries.
    */
   public void fillChoiceGroup(ChoiceGroup list,String [] items){
		if(list.size()>0)
		list.deleteAll();
		for(byte i=0;i<items.length;i++)
			if(items[i]!=null)	
		 list.append(items[i],null);
	    }
   
   
   /**
    * Clears the list before checking items, so a null array leaves the list empty. Null entries
    * are skipped.
    */
   public void fillList(List list,String [] items){
	if(list.size()>0)
	list.deleteAll();
	if(items==null) return;
	for(byte i=0;i<items.length;i++)
		if(items[i]!=null)	
	 list.append(items[i],null);
    }
   
   /**
    * Returns without touching the list when either argument is null. Otherwise it replaces the
    * contents; each element must be a String or the cast throws.
    */
   public void fillListFromVector(List list,Vector items){
		if(items==null || list==null) return;
		list.deleteAll();
		int len=items.size();
		for(int i=0;i<len;i++)
		list.append(((String)items.elementAt(i)),null);
	    }
   
   /**
    * Appends after any existing entries without clearing. Null entries are skipped.
    */
   public void appendItems(List list,String [] items){
		if(items==null) return;
		for(byte i=0;i<items.length;i++)
			if(items[i]!=null)	
		 list.append(items[i],null);
	    }
   
   /**
    * Appends nothing at all when the icon is null. Every appended entry shares the one image.
    */
   public void appendItemsWithIcon(List list,String [] items,Image icon){
	   if(items==null || icon==null) return;
	   for(byte i=0;i<items.length;i++)
		     if(items[i]!=null)	
		 list.append(items[i],icon);
	    }
   
	/**
	 * Removing a command that is not on the Displayable has no effect in MIDP, so this can be
	 * called on any screen. It removes the instances the fields currently reference. applyCommand,
	 * retryCommand, confirmCommand, continueCommand, noneCommand, recordCommand, playCommand and
	 * endCommand are not in this list and must be removed separately.
	 */
	public void removeAllCommands(javax.microedition.lcdui.Displayable screen){
	    screen.removeCommand(cancelCommand);
	    screen.removeCommand(backCommand);
		screen.removeCommand(nextCommand);
		screen.removeCommand(stopCommand);
		screen.removeCommand(pauseCommand);
		screen.removeCommand(replaceCommand);
		screen.removeCommand(acceptCommand);
		screen.removeCommand(selectCommand);
		screen.removeCommand(changeCommand);
		screen.removeCommand(okCommand);
		screen.removeCommand(yesCommand);
        screen.removeCommand(noCommand);
        screen.removeCommand(backAltCommand);
		screen.removeCommand(editCommand);
		screen.removeCommand(saveCommand);
		screen.removeCommand(lapCommand);
		screen.removeCommand(viewCommand);
		screen.removeCommand(imageCommand);
		screen.removeCommand(exportCommand);
		screen.removeCommand(downloadCommand);
		screen.removeCommand(cancelAlertCommand);
		screen.removeCommand(dismissCommand);
		screen.removeCommand(closeCommand);
		screen.removeCommand(sendCommand);
        screen.removeCommand(repeatCommand);
        screen.removeCommand(skipCommand);
        screen.removeCommand(resetCommand);
		screen.removeCommand(exitCommand);
		screen.removeCommand(menuCommand);
		screen.removeCommand(helpCommand);
		screen.removeCommand(rescanCommand);
		screen.removeCommand(addItemCommand);
		screen.removeCommand(infoCommand);
	}
	
	/**
	 * Returns the TourMenu built in initWidgets, or creates it if that step never ran.
	 */
	public TourMenu getMainMenu() {
		if (mainMenu == null) {
			mainMenu = new TourMenu(this,midlet);
		}
		return mainMenu;
	}
	
	
	/**
	 * Creates the MenuController on first request and returns the same instance afterwards.
	 */
	public MenuController getReportView() {
		if (reportView == null) {
			reportView = new MenuController(this);
		}
		return reportView;
	}
	

 /**
  * Creates the RideScreen on first request and returns the same instance afterwards.
  */
 public RideScreen getSettingsView(){
	if (settingsView == null) {
		settingsView = new RideScreen(this);
		}
	 return settingsView;
 }
 
 
 /**
  * Creates the SettingsScreen on first request and returns the same instance afterwards.
  */
 public SettingsScreen getHistoryView() {
		if (historyView == null) {
			historyView = new SettingsScreen(this);
		}
		return historyView;
	}
	 
 /**
  * Creates the WaypointScreens on first request and returns the same instance afterwards.
  */
 public WaypointScreens getSummaryView() {
			if (summaryView == null) {
				summaryView = new WaypointScreens(this);
			}
			return summaryView;
} 
 
}
