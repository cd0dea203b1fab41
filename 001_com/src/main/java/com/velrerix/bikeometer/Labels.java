/*
 * Builds and holds the shared user-interface toolkit for the app: its commands, text fields,
 * choice groups, string items, spacers, forms, lists, alerts and scratch string buffers, along
 * with helpers that show alerts, format and check user input and build track and waypoint names.
 * The constructor only stores the midlet and the display, and init() must run before anything else
 * because every widget and command is created there. The alert methods swap commands on shared
 * Alert objects, record the alert as BikeOMeter.currentScreen, and store the caller's id in the
 * static pendingAlertId so a listener can tell which prompt it is handling. The screen getters
 * create the ListScreen, ConfigScreen, AboutScreen, MainMenuScreen and HistoryScreen on first use,
 * each built with this object, and return the same instance on later calls.
 */
package com.velrerix.bikeometer;

import com.siemens.mp.lcdui.Command;
import com.siemens.mp.lcdui.Displayable;
import com.siemens.mp.lcdui.Form;
import com.siemens.mp.lcdui.XList;
import com.siemens.mp.lcdui.XListConfig;
import com.siemens.mp.resource.Resource;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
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

/**
 * Most fields are public, and many are static, so screens and listeners read and write them
 * directly; a static field is shared by every instance.
 */
public class Labels {
    public final String eventSoundPath;
    public Command label199Command;
    public Command helpCommand;
    public Command emptyBackCommand;
    public Command alertBackCommand;
    public Command infoBackCommand;
    public Command backCommand;
    public Command yesCommand;
    public Command noCommand;
    public Command label251Command;
    public Command label252Command;
    public Command label115LowCommand;
    public Command label213Command;
    public Command label205Command;
    public Command label254Command;
    public Command label87Command;
    public Command label12Command;
    public Command label126Command;
    public Command label122ItemCommand;
    public Command label204Command;
    public Command label157Command;
    public Command label303Command;
    public Command label172Command;
    public Command label176Command;
    public Command label129Command;
    public Command label122Command;
    public Command label125Command;
    public Command okCommand;
    public Command label115ThirdCommand;
    public Command label250Command;
    public Command label300Command;
    public Command okItemCommand;
    public Command label122SecondItemCommand;
    public Command label122ThirdItemCommand;
    public Command label295Command;
    public Command label124Command;
    public Command label115Command;
    public Command label253Command;
    public Command label253SecondCommand;
    public Command label227Command;
    public Command alertOkCommand;
    public Command label255Command;
    public Command label133Command;
    public Command label256Command;
    public Command label125ItemCommand;
    public Command label195Command;
    public Command infoOkCommand;
    public Command label304Command;
    public Command confirmBackCommand;
    public Command label78Command;
    public Command label296Command;
    public Command label115SecondCommand;
    public Command label4Command;
    public TextField label113Field;
    public TextField label59Field;
    public TextField label60Field;
    public TextField shortTextField;
    public TextField decimalField;
    public TextField timeField;
    public TextField label211Field;
    public TextField numberField;
    public TextField label127NumberField;
    public TextField urlField;
    public TextField textField;
    public TextField durationField;
    public TextField numericInputField;
    public TextField decimalInputField;
    public ChoiceGroup popupChoice;
    public ChoiceGroup exclusiveChoice;
    public ChoiceGroup secondPopupChoice;
    public ChoiceGroup label226Choice;
    public ChoiceGroup label65Choice;
    public ChoiceGroup label229Choice;
    public StringItem firstTextItem;
    public StringItem secondTextItem;
    public StringItem eighthTextItem;
    public StringItem ninthTextItem;
    public StringItem tenthTextItem;
    public StringItem fifthTextItem;
    public StringItem seventeenthTextItem;
    public StringItem sixthTextItem;
    public StringItem seventhTextItem;
    public StringItem eleventhTextItem;
    public StringItem twelfthTextItem;
    public StringItem thirteenthTextItem;
    public StringItem thirdTextItem;
    public StringItem fourthTextItem;
    public StringItem fourteenthTextItem;
    public StringItem fifteenthTextItem;
    public StringItem sixteenthTextItem;
    public StringItem firstBoldItem;
    public StringItem secondBoldItem;
    public StringItem thirdBoldItem;
    public StringItem centeredBoldItem;
    public StringItem eighteenthTextItem;
    public StringItem centeredNoteItem;
    public StringItem label301Item;
    public StringItem twentiethTextItem;
    public StringItem nineteenthTextItem;
    public TextBox noteBox;
    public TextBox decimalBox;
    public TextBox numberBox;
    public Spacer firstSpacer;
    public Spacer secondSpacer;
    public Spacer thirdSpacer;
    public Spacer fourthSpacer;
    public Spacer fifthSpacer;
    public Spacer sixthSpacer;
    public Spacer seventhSpacer;
    public Spacer eighthSpacer;
    public Spacer ninthSpacer;
    public Spacer tenthSpacer;
    public Spacer eleventhSpacer;
    public Spacer twelfthSpacer;
    public Spacer thirteenthSpacer;
    public Spacer fourteenthSpacer;
    public Spacer fifteenthSpacer;
    public StringBuffer firstBuffer;
    public StringBuffer secondBuffer;
    public StringBuffer fifthBuffer;
    public StringBuffer seventhBuffer;
    public StringBuffer thirdBuffer;
    public StringBuffer fourthBuffer;
    public StringBuffer eighthBuffer;
    public StringBuffer ninthBuffer;
    public StringBuffer sixthBuffer;
    public StringBuffer ridePathBuffer;
    public StringBuffer rideFolderBuffer;
    public StringBuffer tenthBuffer;
    public StringBuffer eleventhBuffer;
    public StringBuffer twelfthBuffer;
    public Form mainForm;
    public Form secondForm;
    public XList menuList;
    public XListConfig menuListConfig;
    public Display display;
    public Alert timedAlert;
    public Alert infoAlert;
    public Alert okAlert;
    public Alert confirmAlert;
    public ImageItem iconItem;
    public TimeInput timeInput;
    public BikeOMeter midlet;
    public byte mode;
    public short selection;
    public byte subMode;
    public static byte screenId;
    public byte selectedRow;
    public byte selectedColumn;
    public byte pendingAction;
    byte rowIndex;
    byte rowCount;
    byte direction;
    public String[] names;
    public static short itemCount;
    public int[] values;
    public byte unitIndex;
    public static byte lastScreen;
    public static int counter;
    public static boolean busy;
    public static float factor;
    public static boolean paused = false;
    public static byte stage = 0;
    public static byte lastChoice = -1;
    public int width;
    public int height;
    /**
     * Built once when the class is initialized, so Resources must be able to return these strings
     * by then. Some entries get a numbered suffix such as "(1)"; the rest are the bare resource
     * string.
     */
    public static String[] label65Options = {new StringBuffer().append(Resources.getString(225)).append("(1)").toString(),
            new StringBuffer().append(Resources.getString(66)).append("(2)").toString(),
            new StringBuffer().append(Resources.getString(67)).append("(3)").toString(), Resources.getString(71)};
    public static String[] label226Options = {new StringBuffer().append(Resources.getString(242)).append("(5)").toString(), Resources.getString(244),
            new StringBuffer().append(Resources.getString(231)).append("(6)").toString(), Resources.getString(246), Resources.getString(245),
            new StringBuffer().append(Resources.getString(230)).append("(4)").toString(), Resources.getString(243)};
    public static String[] label229Options = {new StringBuffer().append(Resources.getString(232)).append("(7)").toString(), Resources.getString(69),
            new StringBuffer().append(Resources.getString(233)).append("(9)").toString()};
    public static String[] label247Options = {Resources.getString(247), Resources.getString(248), Resources.getString(249)};
    /**
     * The options for small steps belong to the instance, while the large steps below are static;
     * both are numeric strings, ready for a ChoiceGroup or List.
     */
    public String[] smallStepOptions;
    public static String[] largeStepOptions = {"50", "100", "150", "200", "250", "300", "400", "500"};
    public static String savedName = null;
    public static String savedPath = null;
    public static String savedTitle = null;
    public static String savedValue = null;
    public static String savedText = null;
    public String currentPath;
    public VideoControl videoControl;
    public RecordControl recordControl;
    public Player videoPlayer;
    public Player audioPlayer;
    TripEntry tripEntry;
    MainMenuScreen mainMenuScreen;
    HistoryScreen historyScreen;
    ConfigScreen configScreen;
    ListScreen listScreen;
    AboutScreen aboutScreen;
    Image icon;
    Image background;
    public static short returnScreen = -1;
    /**
     * Starts at -1 and is overwritten by each showOkAlert, showInfoAlert and showConfirm call, so
     * it always holds the id of the most recently shown prompt.
     */
    public static short pendingAlertId = -1;
    public boolean dirty;
    public static boolean initialized;
    public static boolean saving = false;
    public static boolean loading = false;
    public static String lastError;
    public static String lastMessage;
    public Item focusedItem;
    public static StringBuffer sharedBuffer = new StringBuffer();
    public static StringBuffer countBuffer = new StringBuffer("0");
    public static int selectedIndex = 0;
    /**
     * Both are -1 and are final, for use as "no index" and "no value" markers.
     */
    public final int noIndex;
    public final float noValue;
    float progress;
    // Characters not allowed in names: ( ) + , " / - \ ? ! @ # & * : ; > < and carriage return
    static byte[] forbiddenChars = {40, 41, 43, 44, 34, 47, 45, 92, 63, 33, 64, 35, 38, 42, 58, 59, 62, 60, 13};

    /**
     * Only stores references and sets defaults, and creates no widgets. The display is copied from
     * BikeOMeter.display at this moment, so that static must already be set, or this object keeps
     * a null display.
     */
    public Labels(BikeOMeter midlet) {
        eventSoundPath = "/res/event.mid";
        iconItem = null;
        rowIndex = 0;
        smallStepOptions = new String[]{"1", "2", "3", "5", "10", "15", "20", "30"};
        tripEntry = new TripEntry();
        mainMenuScreen = null;
        historyScreen = null;
        configScreen = null;
        listScreen = null;
        aboutScreen = null;
        dirty = false;
        noIndex = -1;
        noValue = -1.0F;
        progress = 0.0F;
        display = BikeOMeter.display;
        this.midlet = midlet;
    }

    /**
     * Creates every shared command and widget. It has to run once before any show or remove
     * method, because those methods use these fields without null checks.
     */
    public void init() {
        try {
            // MIDP Command arguments are label, type and priority. Type 1 is SCREEN, 2 BACK, 3
            // CANCEL, 4 OK and 5 HELP, and a lower priority number places a command more
            // prominently.
            label250Command = new Command(Resources.getString(250), 1, 9, Resource.getCenterKeyIcon(1));
            label300Command = new Command(Resources.getString(300), 1, 8, Resource.getCenterKeyIcon(1));
            label199Command = new Command(Resources.getString(199), 1, 13, Resource.getCenterKeyIcon(1));
            helpCommand = new Command(Resources.getString(199), 5, 0, Resource.getCenterKeyIcon(1));
            okItemCommand = new Command(Resources.getString(119), 1, 5, Resource.getCenterKeyIcon(1));
            okCommand = new Command(Resources.getString(119), 1, 5, Resource.getCenterKeyIcon(1));
            // These back commands have empty labels and differ only in identity. removeCommand
            // compares references, so each one can be removed from its own alert on its own.
            emptyBackCommand = new Command("", 2, 1);
            alertBackCommand = new Command("", 2, 1);
            infoBackCommand = new Command("", 2, 1);
            backCommand = new Command(Resources.getString(197), 2, 12);
            label115Command = new Command(Resources.getString(115), 1, 2, Resource.getCenterKeyIcon(1));
            label115SecondCommand = new Command(Resources.getString(115), 1, 2, Resource.getCenterKeyIcon(1));
            label115ThirdCommand = new Command(Resources.getString(115), 1, 2, Resource.getCenterKeyIcon(1));
            label4Command = new Command(Resources.getString(4), 1, 7, Resource.getCenterKeyIcon(1));
            label126Command = new Command(Resources.getString(126), 1, 6, Resource.getCenterKeyIcon(1));
            label122ItemCommand = new Command(Resources.getString(122), 1, 7, Resource.getCenterKeyIcon(1));
            label204Command = new Command(Resources.getString(204), 1, 13, Resource.getCenterKeyIcon(1));
            label124Command = new Command(Resources.getString(124), 1, 7, Resource.getCenterKeyIcon(1));
            label125ItemCommand = new Command(Resources.getString(125), 1, 7, Resource.getCenterKeyIcon(1));
            label115LowCommand = new Command(Resources.getString(115), 1, 9, Resource.getCenterKeyIcon(1));
            label78Command = new Command(Resources.getString(78), 1, 14, Resource.getCenterKeyIcon(1));
            label122Command = new Command(Resources.getString(122), 1, 10, Resource.getCenterKeyIcon(1));
            label125Command = new Command(Resources.getString(125), 1, 11, Resource.getCenterKeyIcon(1));
            yesCommand = new Command(Resources.getString(120), 4, 6, Resource.getCenterKeyIcon(1));
            noCommand = new Command(Resources.getString(121), 3, 8, Resource.getCenterKeyIcon(1));
            label122SecondItemCommand = new Command(Resources.getString(122), 1, 6, Resource.getCenterKeyIcon(1));
            label122ThirdItemCommand = new Command(Resources.getString(122), 1, 6, Resource.getCenterKeyIcon(1));
            label251Command = new Command(Resources.getString(251), 1, 6, Resource.getCenterKeyIcon(1));
            label295Command = new Command(Resources.getString(295), 1, 7, Resource.getCenterKeyIcon(1));
            label252Command = new Command(Resources.getString(252), 1, 7, Resource.getCenterKeyIcon(2));
            label296Command = new Command(Resources.getString(296), 1, 9, Resource.getCenterKeyIcon(1));
            label303Command = new Command(Resources.getString(303), 1, 4, Resource.getCenterKeyIcon(8));
            label176Command = new Command(Resources.getString(176), 1, 6);
            label304Command = new Command(Resources.getString(304), 1, 7, Resource.getCenterKeyIcon(1));
            label253Command = new Command(Resources.getString(253), 1, 6, Resource.getCenterKeyIcon(1));
            label253SecondCommand = new Command(Resources.getString(253), 1, 6, Resource.getCenterKeyIcon(1));
            label205Command = new Command(Resources.getString(205), 1, 13, Resource.getCenterKeyIcon(1));
            label213Command = new Command(Resources.getString(213), 1, 6, Resource.getCenterKeyIcon(1));
            label227Command = new Command(Resources.getString(227), 1, 4, Resource.getCenterKeyIcon(7));
            alertOkCommand = new Command(Resources.getString(119), 4, 6, Resource.getCenterKeyIcon(1));
            label87Command = new Command(Resources.getString(87), 1, 7, Resource.getCenterKeyIcon(1));
            label254Command = new Command(Resources.getString(254), 4, 6, Resource.getCenterKeyIcon(1));
            label255Command = new Command(Resources.getString(255), 1, 21, Resource.getCenterKeyIcon(1));
            label12Command = new Command(Resources.getString(12), 1, 6, Resource.getCenterKeyIcon(1));
            label133Command = new Command(Resources.getString(133), 4, 1, Resource.getCenterKeyIcon(1));
            label256Command = new Command(Resources.getString(256), 4, 1, Resource.getCenterKeyIcon(1));
            label195Command = new Command(Resources.getString(195), 1, 6, Resource.getCenterKeyIcon(1));
            label157Command = new Command(Resources.getString(157), 1, 6, Resource.getCenterKeyIcon(1));
            infoOkCommand = new Command(Resources.getString(119), 1, 1, Resource.getCenterKeyIcon(1));
            label172Command = new Command(Resources.getString(172), 1, 12, Resource.getCenterKeyIcon(1));
            label129Command = new Command(Resources.getString(129), 1, 6, Resource.getCenterKeyIcon(1));
            confirmBackCommand = new Command("", 2, 6);
            // Layout 513 combines MIDP LAYOUT_LEFT with LAYOUT_NEWLINE_AFTER, so each field sits
            // on its own row; constraint 0 accepts any text, up to 30 characters here.
            textField = new TextField(null, null, 30, 0);
            textField.setLayout(513);
            numericInputField = new TextField(null, null, 3, 2);
            numericInputField.setLayout(513);
            numericInputField.setConstraints(2);
            // Constraint 5 is DECIMAL, which allows a fractional number of up to 8 characters.
            decimalInputField = new TextField(null, null, 8, 0);
            decimalInputField.setLayout(513);
            decimalInputField.setConstraints(5);
            label113Field = new TextField(new StringBuffer().append(Resources.getString(113)).append("   ").toString(), null, 30, 0);
            label113Field.setLayout(513);
            label59Field = new TextField(Resources.getString(59), null, 30, 0);
            label59Field.setLayout(513);
            label60Field = new TextField(Resources.getString(60), null, 30, 0);
            label60Field.setLayout(513);
            shortTextField = new TextField(null, null, 8, 0);
            shortTextField.setLayout(513);
            decimalField = new TextField(Resources.getString(127), null, 8, 5);
            decimalField.setLayout(513);
            timeField = new TextField(Resources.getString(105), null, 10, 0);
            timeField.setLayout(513);
            // The label tells the user the expected hhh:mm:ss form. This widget does not check it,
            // and the field accepts any text of up to 10 characters.
            durationField = new TextField(new StringBuffer().append(Resources.getString(105)).append("(").append("hhh:mm:ss").append(")")
                    .toString(), null, 10, 0);
            durationField.setLayout(513);
            label211Field = new TextField(Resources.getString(211), null, 30, 0);
            label211Field.setLayout(513);
            // Constraint 2 is NUMERIC, which limits the field to integers of up to 3 characters.
            numberField = new TextField(null, null, 3, 2);
            numberField.setLayout(513);
            label127NumberField = new TextField(Resources.getString(127), null, 3, 2);
            label127NumberField.setLayout(513);
            // Constraint 4 is the URL input mode, allowing 100 characters.
            urlField = new TextField(null, null, 100, 4);
            urlField.setLayout(513);
            timeInput = new TimeInput();
            timeInput.setLabel(Resources.getString(105));
            menuListConfig = new XListConfig();
            menuListConfig.setFlag(2, false);
            menuListConfig.setFlag(1, false);
            menuListConfig.setFlag(4, true);
            mainForm = new Form(null);
            secondForm = new Form(null);
            // The XList is made with type 3, the IMPLICIT list type in MIDP, and uses the config
            // flags set just above.
            menuList = new XList(null, 3, menuListConfig);
            // Type 1 is EXCLUSIVE, for radio-style choices, and type 4 is POPUP, for drop-down
            // choices.
            exclusiveChoice = new ChoiceGroup(null, 1);
            popupChoice = new ChoiceGroup(null, 4);
            secondPopupChoice = new ChoiceGroup(null, 4);
            // The three labelled popups are filled from the static option arrays built at class
            // initialization.
            label65Choice = new ChoiceGroup(Resources.getString(65), 4, label65Options, null);
            label226Choice = new ChoiceGroup(Resources.getString(226), 4, label226Options, null);
            label229Choice = new ChoiceGroup(Resources.getString(229), 4, label229Options, null);
            firstTextItem = new StringItem(null, null);
            firstTextItem.setLayout(513);
            secondTextItem = new StringItem(null, null);
            secondTextItem.setLayout(513);
            thirdTextItem = new StringItem(null, null);
            thirdTextItem.setLayout(513);
            fourthTextItem = new StringItem(null, null);
            fourthTextItem.setLayout(513);
            fifthTextItem = new StringItem(null, null);
            fifthTextItem.setLayout(513);
            sixthTextItem = new StringItem(null, null);
            sixthTextItem.setLayout(513);
            seventhTextItem = new StringItem(null, null);
            seventhTextItem.setLayout(513);
            eighthTextItem = new StringItem(null, null);
            eighthTextItem.setLayout(513);
            ninthTextItem = new StringItem(null, null);
            ninthTextItem.setLayout(513);
            tenthTextItem = new StringItem(null, null);
            tenthTextItem.setLayout(513);
            eleventhTextItem = new StringItem(null, null);
            eleventhTextItem.setLayout(513);
            twelfthTextItem = new StringItem(null, null);
            twelfthTextItem.setLayout(513);
            thirteenthTextItem = new StringItem(null, null);
            thirteenthTextItem.setLayout(513);
            fourteenthTextItem = new StringItem(null, null);
            fourteenthTextItem.setLayout(513);
            fifteenthTextItem = new StringItem(null, null);
            fifteenthTextItem.setLayout(513);
            sixteenthTextItem = new StringItem(null, null);
            sixteenthTextItem.setLayout(513);
            seventeenthTextItem = new StringItem(null, null);
            seventeenthTextItem.setLayout(513);
            eighteenthTextItem = new StringItem(null, null);
            eighteenthTextItem.setLayout(513);
            // Layout 515 combines LAYOUT_CENTER with LAYOUT_NEWLINE_AFTER, which centres the text
            // on its own line.
            centeredNoteItem = new StringItem(null, Resources.getString(86));
            centeredNoteItem.setLayout(515);
            label301Item = new StringItem(new StringBuffer().append(Resources.getString(301)).append(Resources.getString(259)).toString(), null);
            label301Item.setLayout(515);
            nineteenthTextItem = new StringItem(null, null);
            nineteenthTextItem.setLayout(513);
            twentiethTextItem = new StringItem(null, null);
            twentiethTextItem.setLayout(513);
            firstBoldItem = new StringItem(null, null);
            firstBoldItem.setLayout(513);
            // Font face 0 is SYSTEM, style 1 is BOLD and size 0 is MEDIUM.
            firstBoldItem.setFont(Font.getFont(0, 1, 0));
            secondBoldItem = new StringItem(null, null);
            secondBoldItem.setLayout(513);
            secondBoldItem.setFont(Font.getFont(0, 1, 0));
            thirdBoldItem = new StringItem(null, null);
            thirdBoldItem.setLayout(513);
            thirdBoldItem.setFont(Font.getFont(0, 1, 0));
            centeredBoldItem = new StringItem(null, null);
            centeredBoldItem.setLayout(515);
            centeredBoldItem.setFont(Font.getFont(0, 1, 0));
            // These alerts are reused across calls. okAlert is not created here because
            // showOkAlert builds a fresh one each time.
            timedAlert = new Alert(null);
            infoAlert = new Alert(null);
            confirmAlert = new Alert(null);
            firstBuffer = new StringBuffer();
            secondBuffer = new StringBuffer();
            thirdBuffer = new StringBuffer();
            fourthBuffer = new StringBuffer();
            fifthBuffer = new StringBuffer();
            sixthBuffer = new StringBuffer();
            seventhBuffer = new StringBuffer();
            eighthBuffer = new StringBuffer();
            ninthBuffer = new StringBuffer();
            ridePathBuffer = new StringBuffer();
            rideFolderBuffer = new StringBuffer();
            tenthBuffer = new StringBuffer();
            eleventhBuffer = new StringBuffer();
            twelfthBuffer = new StringBuffer();
            // The note box takes up to 250 characters of any text. The decimal and number boxes
            // each allow 7 characters with DECIMAL and NUMERIC constraints.
            noteBox = new TextBox(null, null, 250, 0);
            decimalBox = new TextBox(null, null, 7, 5);
            numberBox = new TextBox(null, null, 7, 2);
            // Each Spacer keeps a minimum size of 200 by 7 pixels. A separate instance exists for
            // each slot because an Item can belong to only one Form at a time.
            firstSpacer = new Spacer(200, 7);
            secondSpacer = new Spacer(200, 7);
            thirdSpacer = new Spacer(200, 7);
            fourthSpacer = new Spacer(200, 7);
            fifthSpacer = new Spacer(200, 7);
            sixthSpacer = new Spacer(200, 7);
            seventhSpacer = new Spacer(200, 7);
            eighthSpacer = new Spacer(200, 7);
            ninthSpacer = new Spacer(200, 7);
            tenthSpacer = new Spacer(200, 7);
            eleventhSpacer = new Spacer(200, 7);
            twelfthSpacer = new Spacer(200, 7);
            thirteenthSpacer = new Spacer(200, 7);
            fourteenthSpacer = new Spacer(200, 7);
            fifteenthSpacer = new Spacer(200, 7);
            // Created here ahead of time, so getListScreen usually returns this instance and does
            // not build another one.
            listScreen = new ListScreen(this);
            icon = Image.createImage("/icon.png");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The flag is set even when creation failed, so it means only that init has run, not
            // that every widget exists.
            initialized = true;
        }
        // The icon stays null when the image failed to load or an earlier step threw, and in that
        // case the headline icons are simply not set.
        if (icon != null) {
            Displayable.setHeadlineIcon(mainForm, icon);
            Displayable.setHeadlineIcon(secondForm, icon);
            Displayable.setHeadlineIcon(menuList, icon);
        }
    }

    /**
     * Builds a new Alert on every call, so no commands from an earlier OK alert carry over. The
     * given listener receives both the OK and back commands.
     */
    public void showOkAlert(String title, String text, short alertId, CommandListener listener) {
        okAlert = new Alert(null);
        okAlert.setString(text);
        okAlert.setTitle(title);
        // A timeout of -2 is Alert.FOREVER, so the alert stays up until a command is chosen.
        okAlert.setTimeout(-2);
        okAlert.addCommand(alertOkCommand);
        okAlert.addCommand(alertBackCommand);
        okAlert.setCommandListener(listener);
        // This is stored before the alert is shown, so the listener can read it when it handles
        // the command.
        pendingAlertId = alertId;
        BikeOMeter.currentScreen = okAlert;
        display.setCurrent(okAlert);
    }

    /**
     * Reuses the single infoAlert. Adding a command that is already on it has no effect in MIDP,
     * so repeated calls do not add duplicate OK or back commands.
     */
    public void showInfoAlert(String title, String text, short alertId, CommandListener listener) {
        infoAlert.setString(text);
        // A title of one character or less after trimming, or a null title, is replaced with
        // resource string 56. For example, "A" falls back to it and "OK" is kept.
        if (title != null && title.trim().length() > 1) {
            infoAlert.setTitle(title);
        } else {
            infoAlert.setTitle(Resources.getString(56));
        }
        infoAlert.setTimeout(-2);
        // The image is cleared, so a picture set by the overload below does not stay on later
        // plain calls.
        infoAlert.setImage(null);
        infoAlert.addCommand(infoOkCommand);
        infoAlert.addCommand(infoBackCommand);
        infoAlert.setCommandListener(listener);
        pendingAlertId = alertId;
        BikeOMeter.currentScreen = infoAlert;
        display.setCurrent(infoAlert);
    }

    /**
     * Same as the overload above, except that it shows the given image, which may be null, on the
     * shared info alert.
     */
    public void showInfoAlert(String title, String text, short alertId, CommandListener listener, Image image) {
        infoAlert.setString(text);
        if (title != null && title.trim().length() > 1) {
            infoAlert.setTitle(title);
        } else {
            infoAlert.setTitle(Resources.getString(56));
        }
        infoAlert.setTimeout(-2);
        infoAlert.setImage(image);
        infoAlert.addCommand(infoOkCommand);
        infoAlert.addCommand(infoBackCommand);
        infoAlert.setCommandListener(listener);
        pendingAlertId = alertId;
        BikeOMeter.currentScreen = infoAlert;
        display.setCurrent(infoAlert);
    }

    /**
     * Always shows a brand-new Alert with fresh yes and no commands. yesFirst decides which answer
     * gets priority 6 rather than 8, and which one is added first.
     */
    public void showConfirm(String text, String title, short alertId, CommandListener listener, boolean yesFirst) {
        // The old alert's commands have to be removed before yesCommand and noCommand are
        // reassigned below, because removeCommand matches by reference and would miss them once
        // the fields point at the new commands.
        removeCommands(confirmAlert);
        confirmAlert = new Alert(null);
        confirmAlert.setString(text);
        confirmAlert.setTitle(Resources.getString(56));
        confirmAlert.setImage(null);
        confirmAlert.setTimeout(-2);
        // With yesFirst set, yes has priority 6 and no has 8; otherwise the priorities and the
        // order of adding are swapped, so the preferred answer lands in the more prominent slot.
        if (yesFirst) {
            yesCommand = new Command(Resources.getString(120), 4, 6, Resource.getCenterKeyIcon(1));
            noCommand = new Command(Resources.getString(121), 3, 8, Resource.getCenterKeyIcon(1));
            confirmAlert.addCommand(yesCommand);
            confirmAlert.addCommand(noCommand);
        } else {
            yesCommand = new Command(Resources.getString(120), 4, 8, Resource.getCenterKeyIcon(1));
            noCommand = new Command(Resources.getString(121), 3, 6, Resource.getCenterKeyIcon(1));
            confirmAlert.addCommand(noCommand);
            confirmAlert.addCommand(yesCommand);
        }
        // A caller's title replaces the default only when it is longer than two characters
        // untrimmed. "Del" is kept, while "No" or null leaves resource string 56.
        if (title != null && title.length() > 2) {
            confirmAlert.setTitle(title);
        }
        confirmAlert.addCommand(confirmBackCommand);
        confirmAlert.setCommandListener(listener);
        pendingAlertId = alertId;
        BikeOMeter.currentScreen = confirmAlert;
        display.setCurrent(confirmAlert);
    }

    /**
     * Shows the shared timed alert and then moves to next when the timeout ends. The title is
     * always resource string 56, whatever title the caller passes.
     */
    public void showTimedAlert(String text, String title, javax.microedition.lcdui.Displayable next, int timeout) {
        // Clears any commands left over from earlier use, so the alert dismisses itself on its
        // timeout without a command listener.
        removeCommands(timedAlert);
        timedAlert.setString(text);
        timedAlert.setImage(null);
        timedAlert.setTitle(Resources.getString(56));
        timedAlert.setCommandListener(null);
        timedAlert.setTimeout(timeout);
        // currentScreen is set to the screen that follows, not to the alert, because the display
        // moves to next by itself once the alert times out.
        BikeOMeter.currentScreen = next;
        display.setCurrent(timedAlert, next);
    }

    /**
     * Sets up the timed alert the same way but does not show it, so the caller can show it later
     * with a display call of its own.
     */
    public void prepareTimedAlert(String text, int timeout) {
        removeCommands(timedAlert);
        timedAlert.setString(text);
        timedAlert.setImage(null);
        timedAlert.setCommandListener(null);
        timedAlert.setTitle(Resources.getString(56));
        timedAlert.setTimeout(timeout);
    }

    /**
     * Same as the four-argument version, with an image shown on the alert.
     */
    public void showTimedAlert(String text, String title, javax.microedition.lcdui.Displayable next, int timeout, Image image) {
        removeCommands(timedAlert);
        timedAlert.setString(text);
        timedAlert.setImage(image);
        timedAlert.setTitle(Resources.getString(56));
        timedAlert.setTimeout(timeout);
        timedAlert.setCommandListener(null);
        BikeOMeter.currentScreen = next;
        display.setCurrent(timedAlert, next);
    }

    // Track name built from the current date and time: TR<day><month><year>_<hour>_<minute>_<second>
    public static String trackName() {
        // Fields are added without zero padding. For example, 9:05:07 becomes "_9_5_7".
        StringBuffer buffer = new StringBuffer();
        Calendar instance = Calendar.getInstance();
        // Calendar months count from zero, hence the +1. Fields 5, 2 and 1 are day of month, month
        // and year, and 11, 12 and 13 below are hour of day, minute and second.
        buffer.append("TR").append(instance.get(5)).append(instance.get(2) + 1).append(instance.get(1));
        long elapsed = System.currentTimeMillis() - BikeOMeter.startTime;
        buffer.append("_").append(instance.get(11)).append("_").append(instance.get(12)).append("_")
                .append(instance.get(13));
        return buffer.toString();
    }

    // Waypoint name from the current date and a running counter, _P for kind 1 and _A otherwise
    public String waypointName(int kind) {
        // Each call uses the shared counter and then advances it, so successive names differ by
        // count. For example, with kind 1 and a count of 4 the name ends "_P4" and the count
        // becomes 5.
        StringBuffer buffer = new StringBuffer();
        Calendar instance = Calendar.getInstance();
        buffer.append("WPT").append(instance.get(5)).append(instance.get(2) + 1).append(instance.get(1));
        if (kind == 1) {
            buffer.append("_P").append(BikeOMeter.waypointCount);
        } else {
            buffer.append("_A").append(BikeOMeter.waypointCount);
        }
        BikeOMeter.waypointCount++;
        // The counter goes back to 0 when it has overflowed to a negative value or has reached
        // Integer.MAX_VALUE, so it never goes negative.
        if (BikeOMeter.waypointCount < 0 || BikeOMeter.waypointCount == Integer.MAX_VALUE) {
            BikeOMeter.waypointCount = 0;
        }
        ((int[]) BikeOMeter.settings.values[19])[0] = BikeOMeter.waypointCount;
        return buffer.toString();
    }

    // Pads or rounds a number to exactly two decimals
    public String formatTwoDecimals(String s) {
        // Blank or whitespace-only input gives "0.00". A null string throws, because trim is
        // called on it.
        StringBuffer buffer = new StringBuffer("0.00");
        if (s.trim().length() > 0) {
            buffer.delete(0, buffer.length());
            // 46 is the '.' character. For example, "5" becomes "5.00", "5." becomes "5.00", "5.1"
            // becomes "5.10", and "5.12" is kept as it is.
            if (s.indexOf(46) == -1) {
                buffer.append(s).append(".00");
            } else if (s.substring(s.indexOf(46)).length() == 1) {
                buffer.append(s).append("00");
            } else if (s.substring(s.indexOf(46)).length() == 2) {
                buffer.append(s).append("0");
            } else if (s.substring(s.indexOf(46)).length() == 3) {
                buffer.append(s);
            } else if (s.substring(s.indexOf(46)).length() > 3) {
                // With three or more decimals the value is rounded by BikeOMeter.round and turned
                // back into a string. That result is not padded again, so its digit count depends
                // on the float's own string form.
                buffer.append(String.valueOf(BikeOMeter.round(Float.parseFloat(s), 2)));
            }
        }
        return buffer.toString();
    }

    /**
     * Fits text into a short label. Trimmed text over 10 characters becomes its first 7 characters
     * plus "...", which is 10 in all; for example, "Morning ride loop" becomes "Morning...".
     */
    public void setShortText(StringItem item, String text, String fallback) {
        if (text.trim().length() > 10) {
            item.setText(new StringBuffer().append(text.trim().substring(0, 7)).append("...").toString());
        } else if (text.trim().length() != 0 && !text.trim().trim().equals("null")) {
            item.setText(text);
        } else {
            item.setText(fallback);
        }
    }

    /**
     * Both buffers are emptied before appending, so repeated calls do not pile up paths. Each ends
     * up as the same rides folder path for the current ride's id, with a trailing slash.
     */
    public void updateRidePaths() {
        tripEntry.setRide(BikeOMeter.currentRide.id);
        ridePathBuffer.delete(0, ridePathBuffer.length());
        rideFolderBuffer.delete(0, rideFolderBuffer.length());
        ridePathBuffer.append("/Bike-o-Meter/appData/rides/").append(BikeOMeter.currentRide.id).append("/");
        rideFolderBuffer.append("/Bike-o-Meter/appData/rides/").append(BikeOMeter.currentRide.id).append("/");
    }

    // Digits only, with an optional leading '+'
    public boolean isPhoneNumber(String s) {
        // An empty string returns false, and a null string throws inside the try and also returns
        // false. A lone "+" returns true, because the digit loop then has nothing to check.
        try {
            char[] chars = s.toCharArray();
            if (chars.length != 0) {
                int start = 0;
                if (chars[0] == '+') {
                    start = 1;
                }
                for (int i = start; i < chars.length; i++) {
                    // Character.isDigit decides what counts as a digit, so spaces, dashes or
                    // brackets make the check fail.
                    if (!Character.isDigit(chars[i])) {
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Returns false for null or blank names. Otherwise it checks every character, including
     * leading and trailing spaces, against forbiddenChars and rejects the name on the first match.
     */
    public static boolean isValidName(String s) {
        if (s != null && s.trim().length() != 0) {
            int length = s.length();
            char[] chars = new char[length];
            s.getChars(0, length, chars, 0);
            for (int i = 0; i < length; i++) {
                for (int j = 0; j < forbiddenChars.length; j++) {
                    if (chars[i] == forbiddenChars[j]) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Blank, negative or unparseable input returns false. The bounds are compared after any
     * conversion, so min and max are always in kilometres.
     */
    public boolean isDistanceInRange(String s, float min, float max) {
        try {
            if (s.trim().length() != 0) {
                float parseFloat = Float.parseFloat(s);
                if (!(parseFloat < 0.0F)) {
                    // imperial units: miles to kilometres
                    if (((byte[]) BikeOMeter.settings.values[6])[0] == 1) {
                        parseFloat *= 1.60934F;
                    }
                    // Both bounds are inclusive, so a value equal to min or max passes.
                    return !(parseFloat < min) && !(parseFloat > max);
                }
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Parses an integer and rejects negatives and unparseable text. The bounds are in metres, and
     * both are inclusive.
     */
    public boolean isAltitudeInRange(String s, int min, int max) {
        try {
            if (s.trim().length() != 0) {
                int parseInt = Integer.parseInt(s);
                if (parseInt >= 0) {
                    // imperial units: feet to metres
                    if (((byte[]) BikeOMeter.settings.values[6])[0] == 1) {
                        // The cast cuts off the fraction. For example, "1000" feet becomes 304.8
                        // and then 304 metres.
                        parseInt = (int) (parseInt / 3.2808F);
                    }
                    return parseInt >= min && parseInt <= max;
                }
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        // Blank input reaches this point and counts as in range, unlike the distance check, which
        // rejects it.
        return true;
    }

    /**
     * Resets the selection state. The row, column and row index go to -1, meaning nothing is
     * selected, while the shared static index goes back to 0.
     */
    public void resetSelection() {
        selectedIndex = 0;
        selectedRow = -1;
        selectedColumn = -1;
        rowIndex = -1;
    }

    /**
     * Replaces the group's contents with the non-null entries in order, with no images; null slots
     * are skipped rather than kept as blank rows.
     */
    public void fillChoice(ChoiceGroup group, String[] entries) {
        if (group.size() > 0) {
            group.deleteAll();
        }
        for (byte b = 0; b < entries.length; b++) {
            if (entries[b] != null) {
                group.append(entries[b], null);
            }
        }
    }

    /**
     * Empties the list first, so a null entries array leaves the list empty instead of keeping old
     * rows.
     */
    public void refillList(List list, String[] entries) {
        if (list.size() > 0) {
            list.deleteAll();
        }
        if (entries == null) {
            return;
        }
        for (byte b = 0; b < entries.length; b++) {
            if (entries[b] != null) {
                list.append(entries[b], null);
            }
        }
    }

    /**
     * Adds to the end without clearing, so calling it twice adds the entries twice. Null entries
     * are skipped.
     */
    public void appendToList(List list, String[] entries) {
        if (entries == null) {
            return;
        }
        for (byte b = 0; b < entries.length; b++) {
            if (entries[b] != null) {
                list.append(entries[b], null);
            }
        }
    }

    /**
     * Does nothing at all when either the entries or the image is null, so no rows are added
     * without an icon.
     */
    public void appendToList(List list, String[] entries, Image image) {
        if (entries != null && image != null) {
            for (byte b = 0; b < entries.length; b++) {
                if (entries[b] != null) {
                    list.append(entries[b], image);
                }
            }
        }
    }

    /**
     * Removes the shared commands from a screen before it is reused with new commands. MIDP
     * removeCommand has no effect for a command that is not present, so calling this on any screen
     * works. The second and third label115 commands, both label253 commands, infoOkCommand and
     * confirmBackCommand are not in this list and stay attached.
     */
    public void removeCommands(javax.microedition.lcdui.Displayable displayable) {
        displayable.removeCommand(emptyBackCommand);
        displayable.removeCommand(label199Command);
        displayable.removeCommand(label115Command);
        displayable.removeCommand(label126Command);
        displayable.removeCommand(label122ItemCommand);
        displayable.removeCommand(label204Command);
        displayable.removeCommand(label300Command);
        displayable.removeCommand(label250Command);
        displayable.removeCommand(label125ItemCommand);
        displayable.removeCommand(okItemCommand);
        displayable.removeCommand(yesCommand);
        displayable.removeCommand(noCommand);
        displayable.removeCommand(label251Command);
        displayable.removeCommand(label122SecondItemCommand);
        displayable.removeCommand(label122ThirdItemCommand);
        displayable.removeCommand(label252Command);
        displayable.removeCommand(label296Command);
        displayable.removeCommand(label295Command);
        displayable.removeCommand(label115LowCommand);
        displayable.removeCommand(label205Command);
        displayable.removeCommand(label254Command);
        displayable.removeCommand(label87Command);
        displayable.removeCommand(label124Command);
        displayable.removeCommand(label255Command);
        displayable.removeCommand(label12Command);
        displayable.removeCommand(label133Command);
        displayable.removeCommand(label256Command);
        displayable.removeCommand(label195Command);
        displayable.removeCommand(label213Command);
        displayable.removeCommand(alertOkCommand);
        displayable.removeCommand(alertBackCommand);
        displayable.removeCommand(infoBackCommand);
        displayable.removeCommand(label157Command);
        displayable.removeCommand(label303Command);
        displayable.removeCommand(label304Command);
        displayable.removeCommand(label176Command);
        displayable.removeCommand(label227Command);
        displayable.removeCommand(label172Command);
        displayable.removeCommand(label125Command);
        displayable.removeCommand(label122Command);
        displayable.removeCommand(label129Command);
        displayable.removeCommand(helpCommand);
        displayable.removeCommand(label78Command);
        displayable.removeCommand(backCommand);
        displayable.removeCommand(okCommand);
        displayable.removeCommand(label4Command);
    }

    /**
     * The same clean-up for an Item's own commands, covering only the commands meant for items
     * plus label199Command, label126Command and label227Command.
     */
    public void removeItemCommands(Item item) {
        item.removeCommand(okItemCommand);
        item.removeCommand(label122ItemCommand);
        item.removeCommand(label122SecondItemCommand);
        item.removeCommand(label122ThirdItemCommand);
        item.removeCommand(label125ItemCommand);
        item.removeCommand(label199Command);
        item.removeCommand(label126Command);
        item.removeCommand(label227Command);
    }

    /**
     * Each getter builds its screen on first call and returns that same instance afterwards, so
     * state held inside a screen lasts for the life of this object.
     */
    public ListScreen getListScreen() {
        if (listScreen == null) {
            listScreen = new ListScreen(this);
        }
        return listScreen;
    }

    public ConfigScreen getConfigScreen() {
        if (configScreen == null) {
            configScreen = new ConfigScreen(this);
        }
        return configScreen;
    }

    public AboutScreen getAboutScreen() {
        if (aboutScreen == null) {
            aboutScreen = new AboutScreen(this);
        }
        return aboutScreen;
    }

    public MainMenuScreen getMainMenuScreen() {
        if (mainMenuScreen == null) {
            mainMenuScreen = new MainMenuScreen(this);
        }
        return mainMenuScreen;
    }

    public HistoryScreen getHistoryScreen() {
        if (historyScreen == null) {
            historyScreen = new HistoryScreen(this);
        }
        return historyScreen;
    }
}
