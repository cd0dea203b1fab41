/*
 * Drives a bike computer's settings menu, a first-run setup wizard, an intro demo walk-through and
 * the exit prompts, all on UI objects shared through AppState: one Form, one TextBox, one Alert
 * and shared choice items. Each show method rebuilds the shared form, sets AppState.screenState
 * and registers this object as listener. commandAction and itemStateChanged then branch on that
 * state, or on AppState.alertOrigin after a question, error or help alert, to pick the next
 * screen. Settings are mirrored between private fields and slots of BikeOMeter.dataStore.values,
 * and are written to the database by dataStore.save, which is called in saveUnitIndex and when the
 * main menu is left with back. The wizard moves through states 111, 114, 115, 119, 116 and 117,
 * and ends in saveAndRestart.
 */
package com.velrerix.bikeometer;

import com.siemens.mp.game.Light;
import com.siemens.mp.lcdui.Command;
import com.siemens.mp.lcdui.Displayable;
import com.siemens.mp.lcdui.XList;
import com.siemens.mp.lcdui.XListConfig;
import com.siemens.mp.lcdui.XListStateListener;
import com.siemens.mp.resource.Resource;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;

/**
 * Receives four kinds of events: screen commands, commands on the wheel form's items
 * (ItemCommandListener), choice edits (ItemStateListener) and the menu list's highlight changes
 * (XListStateListener).
 */
class SettingsScreen implements CommandListener, ItemStateListener, XListStateListener, ItemCommandListener {
    private final AppState app;
    /**
     * The position of each label is the index handled by the switch on List.SELECT_COMMAND in
     * commandAction: 0 sound form, 1 gear form, 2 wheel choice, 3 alert options, 4 unit select, 5
     * field form A, 6 field form B, 7 reset prompt. Reordering this array must be matched there.
     */
    String [] menuItems = {
            LocalizedStrings.getString( 6),
            LocalizedStrings.getString(58),
            LocalizedStrings.getString(54),
            LocalizedStrings.getString(62),
            LocalizedStrings.getString(153),
            LocalizedStrings.getString(55),
            LocalizedStrings.getString(5),
            LocalizedStrings.getString(3)
    	};
    /**
     * When true, back on the startup screen asks a question with origin 111 instead of opening the
     * warning alert. Nothing in this class changes it.
     */
    public static boolean confirmBeforeExit = false; 
    /**
     * The three default indices are the tyre entries preselected when a wheel type changes: 5 in
     * the 26-inch list, 5 in the 28-inch list and 2 in the 700c list. For example, type 0 picks
     * tyreLabels26[5] "26x2.0" and wheelSizeCodes1910[5] "2060".
     */
    private byte defaultFirstIndex = 5;
    private byte defaultSecondIndex = 5;
    private byte defaultThirdIndex = 2;
    /**
     * This two-entry list backs speedFlagGroup, cadenceFlagGroup and the sound and field forms. In
     * the flag groups, index 1 is the entry that storeOptions turns into a set bit.
     */
    private String []onOffLabels = {LocalizedStrings.getString(151),  LocalizedStrings.getString(152)};

    /**
     * Its two entries are filled in showWheelChoice with the wheel names of slot 0 and slot 1, so
     * the selected index is the wheel slot.
     */
    ChoiceGroup wheelChoice = new ChoiceGroup(null, Choice.POPUP);
    ChoiceGroup speedFlagGroup = new ChoiceGroup(LocalizedStrings.getString( 222),Choice.POPUP,onOffLabels,null);
    ChoiceGroup cadenceFlagGroup = new ChoiceGroup(LocalizedStrings.getString( 63),Choice.POPUP,onOffLabels,null);
    /**
     * The selected index of this group is stored as alertMode in data-store slot 13.
     */
    ChoiceGroup modeGroup = new ChoiceGroup(LocalizedStrings.getString( 64),Choice.POPUP,AppState.alertModeLabels,null);

    /**
     * Set to true after an option is stored into the data store. Cleared by loadSettings, on back
     * from the wheel choice and on back from the main menu.
     */
    private boolean dirty;
    /**
     * backlightIndex, cadenceIndex and lightIndex cache data-store slots 20, 18 and 10. The back
     * handlers compare these caches with the current selection to decide whether to ask before
     * discarding.
     */
    private byte backlightIndex;
    private byte cadenceIndex;
    private byte lightIndex;
    /**
     * Each wheel value has two fields. The unprefixed field belongs to slot 0 and mirrors store
     * slots 3, 11 and 1; the alt field belongs to slot 1 and mirrors store slots 4, 12 and 2.
     */
    private short wheelMm;
    private short altWheelMm;
    private byte wheelSizeIndex;
    private byte altWheelSizeIndex;
    private byte wheelTypeIndex;
    private byte altWheelTypeIndex;
    /**
     * Bit 0 holds the speed flag and bit 1 the cadence flag, both built in storeOptions and read
     * back in showAlertOptions.
     */
    private byte alertFlags;
    public byte speedUnitIndex;
    private byte fieldIndexA;
    private byte fieldIndexB;
    private short alertMode;
    /**
     * Mirrors data-store slot 15 and selects which pair of wheel fields the wheel-choice handlers
     * read and write.
     */
    private byte  activeWheelSlot;
    /**
     * The item that gets focus again once a wheel-size error with origin 3 is dismissed.
     */
    private Item  pendingItem;
    /**
     * Holds the wheel name as it was when the text editor opened, so back can tell whether
     * anything was typed.
     */
    private StringBuffer editBuffer = new StringBuffer();
    /**
     * nameBuffer, wheelTextA and wheelTextB cache store slots 9, 16 and 17. They are copied back
     * into the store only when the main menu is left with back.
     */
    private StringBuffer nameBuffer = new StringBuffer();
    private StringBuffer wheelTextA = new StringBuffer();
    private StringBuffer wheelTextB = new StringBuffer();
    /**
     * These are the wheel type labels. Type index 0, 1 and 2 select tyreLabels26, tyreLabels28 and
     * tyreLabels700, together with their code arrays.
     */
    String [] unitLabels = {LocalizedStrings.getString(143), LocalizedStrings.getString(145), LocalizedStrings.getString(144)};
    String [] speedUnitLabels = {"km/h", "mph"};

    
    /**
     * Each tyre list ends with localized label 150, which has no entry in its code array.
     * tyreLabels26 has 10 labels but wheelSizeCodes1910 only 9, so that last entry must be matched
     * by string and mapped to 2060 before any code lookup.
     */
    String [] tyreLabels26 = {"26x1.0","26x1.3","26x1.5","26x1.75","26x1.9","26x2.0","26x2.1","26x2.25","26x2.35",LocalizedStrings.getString(150)};
    /**
     * Parallel to tyreLabels26 by index: label i is turned into a size value by
     * Short.parseShort(wheelSizeCodes1910[i]).
     */
    String [] wheelSizeCodes1910 = {"1910","1960","2000", "2020", "2040", "2060", "2080", "2120", "2140"};
    /**
     * tyreLabels28 has 8 labels against 7 codes in wheelSizeCodes2110. The label at index 7 is the
     * localized custom entry.
     */
    String [] tyreLabels28 = {"28x0.75","28x1.0","28x1.125","28x1.25","28x1.375","28x1.5","28x1.75",LocalizedStrings.getString(150)};
    String [] wheelSizeCodes2110 = {"2110","2130","2140", "2160", "2180", "2200", "2250"};
    /**
     * tyreLabels700 has 10 labels against 9 codes in wheelSizeCodes2070. The label at index 9 is
     * the localized custom entry.
     */
    String [] tyreLabels700 = {"700x18c","700x20c","700x23c","700x25c","700x28c","700x30c","700x32c","700x37c","700x40c",LocalizedStrings.getString(150)};
    String [] wheelSizeCodes2070 = {"2070","2090","2100", "2110", "2130", "2150", "2160", "2190", "2220"};
    private int savedMenuIndex;
    public XList menuList;
    public XListConfig menuConfig;
    
    /**
     * Builds the IMPLICIT menu list, so that choosing an entry fires List.SELECT_COMMAND, and
     * reads the speed unit from store slot 6. app is assigned after the try, so the final field is
     * set even when the try throws.
     */
    public SettingsScreen(AppState app)	{
        try {
            this.dirty = false;
            menuConfig = new XListConfig();
            menuList = new XList(LocalizedStrings.getString(184), Choice.IMPLICIT, menuItems, null, menuConfig);
            // Read here as well as in loadSettings, so speedUnitIndex is set before loadSettings
            // first runs.
            speedUnitIndex = ((byte[])BikeOMeter.dataStore.values[6])[0];
            menuList.addCommand(app.backCommand);
            Displayable.setHeadlineIcon(menuList,app.headlineIcon);
    	} catch(Exception ex) {}
            this.app = app;
    }
    
    
	/**
	 * Reloads the whole data store from the database and copies every slot this screen edits into
	 * its cache fields. It then clears dirty and app.modified and shows the menu. An exception
	 * stops the copying part way, but the menu is still shown with whatever the fields already
	 * held.
	 */
	public void loadSettings() {
        try {
            BikeOMeter.dataStore.load(BikeOMeter.database);
            this.cadenceIndex      = ((byte[])BikeOMeter.dataStore.values[18])[0];
            
            this.wheelTypeIndex    = ((byte[])BikeOMeter.dataStore.values[1])[0];
            this.altWheelTypeIndex = ((byte[])BikeOMeter.dataStore.values[2])[0];
            this.wheelMm           = ((short[])BikeOMeter.dataStore.values[3])[0];
            this.altWheelMm        = ((short[])BikeOMeter.dataStore.values[4])[0];
            this.wheelSizeIndex    = ((byte[])BikeOMeter.dataStore.values[11])[0];
            this.altWheelSizeIndex = ((byte[])BikeOMeter.dataStore.values[12])[0];
            
            this.backlightIndex = ((byte[])BikeOMeter.dataStore.values[20])[0];
            this.lightIndex = ((byte[])BikeOMeter.dataStore.values[10])[0];
            this.speedUnitIndex = ((byte[])BikeOMeter.dataStore.values[6])[0];
            this.fieldIndexB    = ((byte[])BikeOMeter.dataStore.values[8])[0];
            this.fieldIndexA    = ((byte[])BikeOMeter.dataStore.values[7])[0];
            this.alertFlags     = ((byte[])BikeOMeter.dataStore.values[5])[0];
            this.alertMode      = ((short[])BikeOMeter.dataStore.values[13])[0] ;
            this.activeWheelSlot= ((byte[])BikeOMeter.dataStore.values[15])[0];
            // The buffers are reused across calls, so they are emptied first; otherwise each
            // reload would append a second copy of the stored name.
            this.nameBuffer.delete(0,this.nameBuffer.length());
            this.wheelTextA.delete(0,this.wheelTextA.length());
            this.wheelTextB.delete(0,this.wheelTextB.length());
            
            this.nameBuffer.append(((StringBuffer)BikeOMeter.dataStore.values[9]).toString());
            this.wheelTextA.append(((StringBuffer)BikeOMeter.dataStore.values[16]).toString());
            this.wheelTextB.append(((StringBuffer)BikeOMeter.dataStore.values[17]).toString());
            
            this.dirty = false;
            app.modified = false;
        } catch(Exception ex) {}
        showMainMenu();
    }
    
	/**
	 * First wizard page (state 111). Commands that later wizard pages may have left on the shared
	 * form are removed before back and next are added. Back leads to the exit prompts and next
	 * leads to the holder setup.
	 */
	public void showStartupScreen() {
            app.form.deleteAll();
            app.form.removeCommand(app.yesCommand);
            app.form.removeCommand(app.noCommand);
            app.form.removeCommand(app.nextCommand);
            app.form.removeCommand(app.previousCommand);
            app.infoText.setText(LocalizedStrings.getString(179));
            app.infoText.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_NEWLINE_AFTER);
            app.form.appendStaticItem(app.infoText);
            app.form.addCommand(app.backCommand);
            // The state is set before the listener is attached, so the first command from this
            // form already meets the 111 branches.
            AppState.screenState = 111;
            app.form.setCommandListener(this);
            app.form.setTitle(LocalizedStrings.getString(56)); 
            app.form.addCommand(app.nextCommand);
            BikeOMeter.currentScreen=app.form;
            app.display.setCurrent(app.form);
	}
	
	/**
	 * Warning alert (state 112) that stays up until a command is chosen. alertOrigin is reset to
	 * 0, so the first yes takes the branch that returns to the startup screen rather than the exit
	 * branch.
	 */
	public void showWarningAlert() {
            app.alert = new Alert(null);
            app.alert.setString(LocalizedStrings.getString(178));
            app.alert.setTimeout(Alert.FOREVER);
            AppState.screenState = 112;
            AppState.alertOrigin = 0;
            // New yes and no objects are stored in app. commandAction matches commands by
            // identity, so from now on these instances are the ones the yes and no branches react
            // to.
            app.yesCommand = new Command(LocalizedStrings.getString( 120),4,6,Resource.getCenterKeyIcon(1));
            app.noCommand = new Command(LocalizedStrings.getString(121),3,8,Resource.getCenterKeyIcon(1));
            app.alert.addCommand(app.yesCommand);
            app.alert.addCommand(app.noCommand);
            app.alert.addCommand(app.alertBackCommand);
            app.alert.setCommandListener(this);
            app.alert.setTitle(LocalizedStrings.getString(56)); 
            BikeOMeter.currentScreen=app.alert;
            app.display.setCurrent(app.alert);
	}
	
	/**
	 * Confirm alert (state 113). Yes starts the intro demo; no or back opens the main menu
	 * obtained from BikeOMeter.notifier.
	 */
	public void showConfirmAlert() {
            app.alert = new Alert(null);
            app.alert.setTimeout(Alert.FOREVER);
            app.alert.setString(LocalizedStrings.getString(180));
            AppState.screenState = 113;
            app.yesCommand = new Command(LocalizedStrings.getString(120), 4, 6,Resource.getCenterKeyIcon(1));
            app.noCommand = new Command(LocalizedStrings.getString(121), 3, 8,Resource.getCenterKeyIcon(1));
            app.alert.addCommand(app.noCommand);
            app.alert.addCommand(app.yesCommand);
            app.alert.addCommand(app.alertBackCommand);
            app.alert.setCommandListener(this);
            app.alert.setTitle(LocalizedStrings.getString(56)); 
            BikeOMeter.currentScreen=app.alert;
            app.display.setCurrent(app.alert);
	}
	
	/**
	 * First demo page (state 128). Back is removed and next and previous are added; previous on
	 * this page asks the exit question with origin 128. A failed image load is swallowed, so the
	 * page text is still appended.
	 */
	public void showIntroDemo() {
            app.form.deleteAll();
            app.form.removeCommand(app.yesCommand);
            app.form.removeCommand(app.noCommand);
            app.form.removeCommand(app.nextCommand);
            app.form.removeCommand(app.previousCommand);
	    app.form.removeCommand(app.backCommand);
	    app.form.addCommand(app.nextCommand);
	    app.form.addCommand(app.previousCommand);
	    
            AppState.screenState = 128;
            app.form.setCommandListener(this);
            app.form.setTitle(LocalizedStrings.getString(56));
            try {
                app.image=  Image.createImage("/demo_Intro.jpg");
                app.imageItem = new ImageItem("",app.image,Item.LAYOUT_LEFT,null);
                app.form.appendStaticItem(app.imageItem);
            }catch(Exception ex) {}
            app.form.append(LocalizedStrings.getString(187));
            BikeOMeter.currentScreen=app.form;
            app.display.setCurrent(app.form);
	}
	   
	
	/**
	 * Demo page 129. It adds no commands, because it relies on the next and previous commands that
	 * showIntroDemo left on the shared form.
	 */
	public void showHolderDemo() {
            app.form.deleteAll();
            app.alert.setTimeout(Alert.FOREVER);
            AppState.screenState = 129;
            app.form.setCommandListener(this);
            try {
                app.image=  Image.createImage("/demo_Holder.jpg");
                app.imageItem = new ImageItem("",app.image,Item.LAYOUT_LEFT,null);
                app.form.appendStaticItem(app.imageItem);
            }catch(Exception ex) {}
            app.form.append(LocalizedStrings.getString(188));
            BikeOMeter.currentScreen=app.form;
            app.display.setCurrent(app.form);
	}
	
	/**
	 * Demo page 130, which is reached by next from 129 and by previous from 131.
	 */
	public void showSpeedoDemo() {
            app.form.deleteAll();
            app.alert.setTimeout(Alert.FOREVER);
            AppState.screenState = 130;
            app.form.setCommandListener(this);
            try {
                app.image=  Image.createImage("/demo_Speedo.png");
                app.imageItem = new ImageItem("",app.image,Item.LAYOUT_LEFT,null);
                app.form.appendStaticItem(app.imageItem);
            }catch(Exception ex) {}
            app.form.append(LocalizedStrings.getString(189));
            BikeOMeter.currentScreen=app.form;
            app.display.setCurrent(app.form);
	}
	
	/**
	 * Demo page 131, which is reached by next from 130 and by previous from 132.
	 */
	public void showProfileDemo() {
            app.form.deleteAll();
            app.alert.setTimeout(Alert.FOREVER);
            AppState.screenState = 131;
            app.form.setCommandListener(this);
            try {
                app.image=  Image.createImage("/demo_Profile.png");
                app.imageItem = new ImageItem("",app.image,Item.LAYOUT_LEFT,null);
                app.form.appendStaticItem(app.imageItem);
            }catch(Exception ex) {}
            app.form.append(LocalizedStrings.getString(190));
            BikeOMeter.currentScreen=app.form;
            app.display.setCurrent(app.form);
	}
	
	/**
	 * Demo page 132, which shows text only.
	 */
	public void showHelpPage() {
            app.form.deleteAll();
            app.alert.setTimeout(Alert.FOREVER);
            AppState.screenState = 132;    
            app.form.setCommandListener(this);
            app.form.setTitle(LocalizedStrings.getString(56));
            app.form.append(LocalizedStrings.getString(88));
            BikeOMeter.currentScreen=app.form;
            app.display.setCurrent(app.form);
	}
	
	/**
	 * Demo page 133, which shows text only and sits between the help page and the note page.
	 */
	public void showInfoPage() {
            app.form.deleteAll();
            app.alert.setTimeout(Alert.FOREVER);
            AppState.screenState = 133;
            app.form.setCommandListener(this);
            app.form.setTitle(LocalizedStrings.getString(56));
            app.form.append(LocalizedStrings.getString(191));
            BikeOMeter.currentScreen=app.form;
            app.display.setCurrent(app.form);
	}
	
	/**
	 * Last demo page (134). Next from here opens the application's main menu.
	 */
	public void showNotePage() {
            app.form.deleteAll();
            app.alert.setTimeout(Alert.FOREVER);
            AppState.screenState = 134;
            app.form.setCommandListener(this);
            app.form.setTitle(LocalizedStrings.getString(56));
            app.form.append(LocalizedStrings.getString(192));
            BikeOMeter.currentScreen=app.form;
            app.display.setCurrent(app.form);
	}
	
	/**
	 * Wizard page 114. Next and previous are added without first removing them; MIDP addCommand
	 * ignores a command that is already on the screen, so repeating the call on each page does not
	 * duplicate it.
	 */
	public void showHolderSetup() {
            try {
                app.form.deleteAll();
	        app.image= Image.createImage("/holder.png");
	        app.imageItem = new ImageItem("",app.image,Item.LAYOUT_LEFT,null);
	        app.form.appendStaticItem(app.imageItem);
            } catch(Exception ex) {}
            app.infoText.setText(LocalizedStrings.getString(41));
	    app.form.append(app.topSpacer);
	    app.form.append(app.infoText);
	    app.form.addCommand(app.nextCommand);
	    app.form.addCommand(app.previousCommand);
	    AppState.screenState = 114;
            BikeOMeter.currentScreen=app.form;
            app.display.setCurrent(app.form);
            
    }
	
	
	
	/**
	 * Wizard page 115. If the image cannot be loaded, a log line is written and the text part is
	 * still built.
	 */
	public void showCableSetup() {
            try {
                app.form.deleteAll();
	        app.image= Image.createImage("/cable.png");
	        app.imageItem = new ImageItem("",app.image,Item.LAYOUT_LEFT,null);
	        app.form.appendStaticItem(app.imageItem);
            } catch(Exception ex) { com.siemens.ct.util.midp.logging.b.b("Exception during holder setup");}
            app.infoText.setText(LocalizedStrings.getString(42));
	    app.form.append(app.topSpacer);
	    app.form.append(app.infoText);
	    app.form.addCommand(app.nextCommand);
	    app.form.addCommand(app.previousCommand);
	    AppState.screenState = 115;
            BikeOMeter.currentScreen=app.form;
            app.display.setCurrent(app.form);
    }
	
	/**
	 * Wizard page 119. The done command is removed because the wheel form (116) adds it, and
	 * previous from that form returns here.
	 */
	public void showSensorPrompt() {
            app.form.deleteAll();
            app.form.removeCommand(app.doneCommand);
            app.infoText.setText(LocalizedStrings.getString(43));
	    app.form.append(app.topSpacer);
	    app.form.append(app.infoText);
	    app.form.addCommand(app.nextCommand);
	    app.form.addCommand(app.previousCommand);
	    AppState.screenState = 119;
            BikeOMeter.currentScreen=app.form;
            app.display.setCurrent(app.form);
    }
	
	/**
	 * Wizard wheel form (state 116). It is filled from the data store for the slot in store slot
	 * 15, not from the cache fields. When the stored value is 0 (for example, on a fresh store),
	 * the size field shows 2060.
	 */
	public void showWheelForm() {
        try {
            app.form.deleteAll();
            app.prepareForm(app.form);
            app.form.removeCommand(app.nextCommand);
            app.form.removeCommand(app.previousCommand);
            app.form.removeCommand(app.doneCommand);
            app.form.removeCommand(app.backCommand);
            app.typeChoice.setLabel(LocalizedStrings.getString(139));
            app.setChoices(app.typeChoice,unitLabels);
    	    app.typeChoice.setLayout(Item.LAYOUT_CENTER);
	    app.optionChoice.setLabel(LocalizedStrings.getString(147));
    	    app.optionChoice.setLayout(Item.LAYOUT_CENTER);
    	    app.setChoices(app.optionChoice,this.tyreLabels26);
    	    app.sizeField.setLayout(Item.LAYOUT_LEFT|Item.LAYOUT_NEWLINE_AFTER);
    	    app.sizeField.setLabel(LocalizedStrings.getString(146));
    	    // Four characters cover the accepted range of 1000 to 2500.
    	    app.sizeField.setMaxSize(4);
    	    byte typeIndex;
    	    byte sizeIndex;
    	    short mm;
    	    if( (((byte[])BikeOMeter.dataStore.values[15])[0]) == 0 ) {
    		typeIndex       = ((byte[])BikeOMeter.dataStore.values[1])[0];
    		sizeIndex       = ((byte[])BikeOMeter.dataStore.values[11])[0];
    		mm              = ((short[])BikeOMeter.dataStore.values[3])[0];
    	    } else {
            typeIndex  = ((byte[])BikeOMeter.dataStore.values[2])[0];
            sizeIndex  = ((byte[])BikeOMeter.dataStore.values[12])[0];
            mm         = ((short[])BikeOMeter.dataStore.values[4])[0];
    	    }
    	    if(mm==0)
    		    mm = 2060;
    	    // The type is selected before the option list is replaced, because the option list
    	    // depends on the type: 0 uses the 26-inch labels, 1 the 28-inch labels and anything
    	    // else the 700c labels.
    	    app.typeChoice.setSelectedIndex(typeIndex, true);
    	    if(typeIndex==0) {
    		app.setChoices(app.optionChoice, tyreLabels26);
    	    } else if (typeIndex==1) {
    		app.setChoices(app.optionChoice, tyreLabels28);
    	    } else {
    		app.setChoices(app.optionChoice, tyreLabels700);
    	    }
    	    // sizeIndex must fit the list chosen above. Otherwise setSelectedIndex throws
    	    // IndexOutOfBoundsException, the outer catch takes it, and the form is shown with the
    	    // items appended so far.
    	    app.optionChoice.setSelectedIndex(sizeIndex, true);
    	    app.sizeField.setString(String.valueOf(mm));
    	    app.form.append(app.topSpacer);
    	    app.form.append(app.typeChoice);
    	    app.form.append(app.typeSpacer);
    	    app.form.append(app.optionChoice);
    	    app.form.append(app.optionSpacer);
    	    app.form.append(app.sizeField);
    	    app.form.addCommand(app.doneCommand);
    	    app.form.addCommand(app.previousCommand);
    	    AppState.screenState = 116;
    	    app.form.setCommandListener(this);
    	    app.form.setItemStateListener(this);
    	    app.form.setTitle(LocalizedStrings.getString(56));
        } catch(Exception ex){}
        BikeOMeter.currentScreen=app.form;
        app.display.setCurrent(app.form);
    }
	
	/**
	 * Wizard speed unit form (state 117). It reuses the shared typeChoice with the two unit labels
	 * and preselects the unit stored in slot 6.
	 */
	public void showSpeedUnitForm() {
    	    app.form.deleteAll();
    	    try {
                byte unit  = ((byte[])BikeOMeter.dataStore.values[6])[0]; 
    	        app.setChoices(app.typeChoice,speedUnitLabels);
    	        app.typeChoice.setLabel(LocalizedStrings.getString(153));
    	        app.typeChoice.setLayout(Item.LAYOUT_2);
    	        app.typeChoice.setSelectedIndex(unit, true);
    	        app.form.append(app.topSpacer);
    	        app.form.append(app.typeChoice);
    	        app.form.addCommand(app.doneCommand);
    	        app.form.addCommand(app.previousCommand);
    	        app.form.addCommand(app.backCommand);
    	        AppState.screenState = 117;
    	        app.form.setCommandListener(this);
    	        app.form.setItemStateListener(this);
    	        app.form.setTitle(LocalizedStrings.getString(56));
    	    }catch(Exception ex) {}
    	    BikeOMeter.currentScreen=app.form;
    	    app.display.setCurrent(app.form);
	}
	
	/**
	 * Writes type, size and size index into the slot selected by store slot 15, then resets both
	 * wheel names (slots 16 and 17) to localized strings 91 and 92. Only the values array changes
	 * here; in the wizard, the following saveUnitIndex call persists it.
	 */
	public void saveWheelSettings(byte typeIndex, byte sizeIndex, short mm) {
    	    try {
                // Slot 15 equal to 0 selects store slots 1, 3 and 11; any other value selects
                // slots 2, 4 and 12.
                if( ((byte[])BikeOMeter.dataStore.values[15])[0] == 0 ) {
                    ((byte[])BikeOMeter.dataStore.values[1])[0] = typeIndex;
                    ((short[])BikeOMeter.dataStore.values[3])[0] = mm;
                    ((byte[])BikeOMeter.dataStore.values[11])[0] = sizeIndex;
                } else {
                    ((byte[])BikeOMeter.dataStore.values[2])[0] = typeIndex;
                    ((short[])BikeOMeter.dataStore.values[4])[0] = mm;
                    ((byte[])BikeOMeter.dataStore.values[12])[0] = sizeIndex;
                }
    			((StringBuffer)BikeOMeter.dataStore.values[16]).delete(0,((StringBuffer)BikeOMeter.dataStore.values[16]).length());
    			((StringBuffer)BikeOMeter.dataStore.values[16]).append(LocalizedStrings.getString(91));
    			((StringBuffer)BikeOMeter.dataStore.values[17]).delete(0,((StringBuffer)BikeOMeter.dataStore.values[17]).length());
    			((StringBuffer)BikeOMeter.dataStore.values[17]).append(LocalizedStrings.getString(92));
            }catch(Exception ex) {}
    }
	
    /**
     * Stores the unit index in slot 6 and the value 1 in slot 0, then saves the whole store.
     * Everything already placed in the values array, such as the wheel settings from
     * saveWheelSettings, is written with it.
     */
    public void saveUnitIndex(byte unitIndex) {
  	try{
  	    ((byte[])BikeOMeter.dataStore.values[6])[0] = unitIndex;
  	    ((byte[])BikeOMeter.dataStore.values[0])[0] = (byte)1;
  	    // Any exception from the save is swallowed, so the caller goes on as if it succeeded.
  	    BikeOMeter.dataStore.save(BikeOMeter.database);
        } catch(Exception ex) {}
    }
	
	/**
	 * Final wizard step (state 118). It clears the shared form down to an info text, pauses, and
	 * then leaves the wizard by a route that depends on whether the tracker's sensor is connected.
	 */
	public void saveAndRestart()
	{
    	    app.form.deleteAll();
    	    app.form.removeCommand(app.doneCommand);
    	    app.form.removeCommand(app.previousCommand);
    	    app.form.removeCommand(app.nextCommand);
    	    app.infoText.setText(LocalizedStrings.getString(181));
    	    app.form.append(app.infoText);
    	    app.form.removeCommand(app.yesCommand);
    	    app.form.removeCommand(app.noCommand);
    	    AppState.screenState = 118;
    	    app.form.setCommandListener(this);
    	    app.form.setTitle(LocalizedStrings.getString(56));
            BikeOMeter.currentScreen=app.form;
            app.display.setCurrent(app.form);
	    try {
                // Pauses the calling thread for 500 ms after the info screen is requested, before
                // switching away from it.
                Thread.sleep(500);
    	    } catch(Exception ex) {}
            // Without a connected sensor, the ride is prepared and the app main menu is shown.
            // With one, the main screen changes state with the arguments -1 and 3 and is shown. In
            // both cases the tracker is then set idle.
            if(!BikeOMeter.tracker.sensor.isConnected()) {
                BikeOMeter.mainScreen.prepareRide();
                app.getMainMenu().show();
            } else {
                BikeOMeter.mainScreen.changeState((short)-1, (short)3);
                BikeOMeter.currentScreen = BikeOMeter.mainScreen;
                app.display.setCurrent((BikeOMeter.mainScreen));
            } 
    	    BikeOMeter.tracker.setIdle(true);
    	    System.gc();
    }
        
    /**
     * Shows the settings list (state 0). alertOrigin is reset to 0 so that an origin left by an
     * earlier question cannot match the alertOrigin branches while the menu is up. Adding
     * backCommand again is harmless because addCommand ignores duplicates.
     */
    public void showMainMenu() {
        if(this.dirty) {
            
        }
        menuList.addCommand(app.backCommand);
        AppState.screenState = 0;
        AppState.alertOrigin = 0;
        // Clears the XList highlight listener each time the menu is shown.
        menuList.setXListStateListener(null);
        menuList.setCommandListener(this);
	menuList.setTitle(LocalizedStrings.getString(96));
        BikeOMeter.currentScreen=menuList;
        app.display.setCurrent(menuList);
    }
	
	/**
	 * Writes "size-position" into the headline, with the position counted from 1. With 8 entries
	 * and the third one highlighted, the headline reads "8-3".
	 */
	public void highlightStateChanged(XList list, int arg1)
	{
		Displayable.setHeadlineRightText(menuList, 
				new StringBuffer()
					.append(menuList.size())
					.append("-")
					.append(menuList.getSelectedIndex() + 1)
					.toString()); 
	}
	
	/**
	 * Runs on OK in the wheel choice (state 3), or on yes after its discard question. An empty or
	 * out-of-range size shows an error with origin 3 and records sizeField as pendingItem, so
	 * dismissing the error puts focus back on it. For example, 900 or 2600 is rejected and 2060 is
	 * accepted.
	 */
	private	void applyWheelSize()
	{
	    if(app.sizeField.getString().trim().length()==0) {
    		pendingItem = app.sizeField;
		app.showError("",LocalizedStrings.getString(160),(short)3,this); 
	    } else {
		// The value has already been trimmed and checked as non-empty, and the next line enforces
		// the range of 1000 to 2500 inclusive.
		short parseShort = Short.parseShort(app.sizeField.getString().trim());
		if ( parseShort < 1000 ||  parseShort > 2500) {
        		pendingItem = app.sizeField;
    			app.showError("",(new StringBuffer()).append(LocalizedStrings.getString(186)).append("\n ")
    			        .append(1000).append(" - ")
    			        .append(2500).append(" (").append(LocalizedStrings.getString(311)).append(") ").toString(),(short)3,this);
    		} else {
	    	    	// The slot selected in wheelChoice becomes the active wheel and is written to
	    	    	// store slot 15.
	    	    	this.activeWheelSlot = (byte)this.wheelChoice.getSelectedIndex();
    			((byte[])BikeOMeter.dataStore.values[15])[0] = this.activeWheelSlot;
			// Writes slot 0's cached type, size, size index and name into the store. It then
			// reloads slot 1's cache from the store, which drops any unsaved edits made to slot 1
			// during this visit.
			if (this.activeWheelSlot == 0)	{
				this.wheelMm = parseShort;
	    		((byte[])BikeOMeter.dataStore.values[1])[0] = this.wheelTypeIndex;
				((short[])BikeOMeter.dataStore.values[3])[0] = this.wheelMm;
	    		((byte[])BikeOMeter.dataStore.values[11])[0] = this.wheelSizeIndex;
	    		((StringBuffer)BikeOMeter.dataStore.values[16]).delete(0,((StringBuffer)BikeOMeter.dataStore.values[16]).length());
	    		((StringBuffer)BikeOMeter.dataStore.values[16]).append(wheelTextA.toString());
				this.altWheelTypeIndex = ((byte[])BikeOMeter.dataStore.values[2])[0];
				this.altWheelMm = ((short[])BikeOMeter.dataStore.values[4])[0];
				this.altWheelSizeIndex = ((byte[])BikeOMeter.dataStore.values[12])[0];
				this.wheelTextB.delete(0,this.wheelTextB.length());
	    		this.wheelTextB.append(((StringBuffer)BikeOMeter.dataStore.values[17]).toString());
			} else {
				// Mirror of the slot 0 branch: slot 1 is written to store slots 2, 4, 12 and 17,
				// and slot 0's cache is reloaded from slots 1, 3, 11 and 16.
				this.altWheelMm = parseShort;
				((byte[])BikeOMeter.dataStore.values[2])[0] = this.altWheelTypeIndex;
				((short[])BikeOMeter.dataStore.values[4])[0] = this.altWheelMm;
	    		((byte[])BikeOMeter.dataStore.values[12])[0] = this.altWheelSizeIndex;
	    		((StringBuffer)BikeOMeter.dataStore.values[17]).delete(0,((StringBuffer)BikeOMeter.dataStore.values[17]).length());
	    		((StringBuffer)BikeOMeter.dataStore.values[17]).append(wheelTextB.toString());
				this.wheelTypeIndex = ((byte[])BikeOMeter.dataStore.values[1])[0];
				this.wheelMm = ((short[])BikeOMeter.dataStore.values[3])[0];
				this.wheelSizeIndex = ((byte[])BikeOMeter.dataStore.values[11])[0];
				this.wheelTextA.delete(0,this.wheelTextA.length());
	    		this.wheelTextA.append(((StringBuffer)BikeOMeter.dataStore.values[16]).toString());
			}
			// The menu is shown before detachListeners runs. detachListeners strips the ok, help
			// and edit item commands and the item listener from the shared items, so they do not
			// follow those items onto other forms.
			app.form.setItemStateListener(null);
			System.gc();
			showMainMenu();
			detachListeners();
		}
	    }
	}

	/**
	 * Rebuilds alertFlags from zero, so a group switched back to index 0 clears its bit. With
	 * speed at index 1 and cadence at index 0 the flags are 1; with both at index 1 they are 3.
	 * Only the values array changes; it is saved when the main menu is left with back.
	 */
	private void storeOptions() {
		alertFlags = 0;
		if(speedFlagGroup.getSelectedIndex()==1) alertFlags |= 1;
		if(cadenceFlagGroup.getSelectedIndex()==1) alertFlags |= 2;
		((byte[])BikeOMeter.dataStore.values[5])[0] = alertFlags; 
		// The mode group's index is stored directly as alertMode in slot 13.
		alertMode = (short)modeGroup.getSelectedIndex();
		((short[])BikeOMeter.dataStore.values[13])[0] = alertMode;
		this.dirty = true;
	}

	
    /**
     * Handles commands attached to the wheel-choice items. Each branch acts only in state 3, so
     * these item commands do nothing on any other screen.
     */
    public void commandAction(javax.microedition.lcdui.Command c, Item item) {
        if(c == this.app.editCommand && item == wheelChoice && AppState.screenState == 3) {
            // The state changes to 4 before the editor opens, so the editor's done and back
            // commands reach the state-4 branches of the screen handler.
            AppState.screenState = 4;
            this.editBuffer.delete(0,this.editBuffer.length());
            if(this.wheelChoice.getSelectedIndex()==0) {
		this.editBuffer.append(this.wheelTextA.toString());		
            } else {
		this.editBuffer.append(this.wheelTextB.toString());				
            }
            // The text box opens with the selected slot's current name and is limited to 8
            // characters.
            this.showTextEditor(this.editBuffer.toString(),8);
        } else if (c == this.app.okCommand && AppState.screenState == 3) {
            applyWheelSize();
        } else if (c == this.app.helpCommand && AppState.screenState == 3) {
            this.app.showHelp(LocalizedStrings.getString(199),LocalizedStrings.getString(166),(short)3,this);
        }
    }
    
    /**
     * setMaxSize is called before setString because TextBox.setString throws
     * IllegalArgumentException when the text is too long or does not fit the constraints. In that
     * case the catch empties the box instead.
     */
    public void showTextEditor(String text, int maxSize) {
            this.app.textBox.setMaxSize(maxSize);
            try {
                this.app.textBox.setString(text);
            } catch(Exception ex) {
                this.app.textBox.setString(null);
            }
            this.app.textBox.addCommand(this.app.doneCommand);
            this.app.textBox.addCommand(this.app.backCommand);
            this.app.textBox.setCommandListener(this);
            BikeOMeter.currentScreen = this.app.textBox;
            this.app.display.setCurrent(this.app.textBox);
    }
   
	/**
	 * The command listener handler.
	 * 
	 * @param c the command fired
	 * @param d the screen handled by the command
	 */
	public void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d)
	    {
	        // Checked top to bottom, and the first matching branch wins, so the order decides
	        // which state or alertOrigin test takes a command. For example, yes on the warning
	        // alert is caught by the return-to-startup branch before the exit branch further down.
	        if(c == this.app.noCommand && AppState.screenState == 112)
	        {
	    	// No on the warning alert moves on to the confirm alert instead of leaving.
	    	this.showConfirmAlert();
	    	    } 
	        else if(c == this.app.yesCommand && AppState.screenState == 112 && AppState.alertOrigin != 112)
	        {
	    	// Reached only while alertOrigin is not 112. Once alertOrigin is 112, the same yes
	    	// falls through to the exit branch below.
	    	this.showStartupScreen();
	    	    } 
	        else if(c == this.app.backCommand && AppState.screenState == 111)
	        {
	            // If confirmBeforeExit is set, an exit question with origin 111 is asked;
	            // otherwise the warning alert opens.
	            if(SettingsScreen.confirmBeforeExit) {
	                this.app.showQuestion((new StringBuffer()).append(LocalizedStrings.getString( 97))
	                        .append(" ")
	                        .append(LocalizedStrings.getString(56)).append(" ?").toString(),null,(short)111,this,true);
	            } else {
	                this.showWarningAlert();
	            }
	        }
	        else if(c == this.app.alertBackCommand && AppState.screenState == 112)
	        {
	            // Back on the warning alert asks the exit question with origin 112.
	            this.app.showQuestion((new StringBuffer()).append(LocalizedStrings.getString(97))
	                    .append(" ")
	                    .append(LocalizedStrings.getString(56))
	                    .append(" ?").toString(),null,(short)112,this,true);
	        }
	        else if(c == this.app.yesCommand && (AppState.screenState == 112 || AppState.screenState == 111))
	        {
	     	try {
	                // destroyApp is called by hand because MIDlet.notifyDestroyed does not call
	                // it. The MIDlet first releases what it holds and then tells the platform it
	                // has ended.
	                this.app.midlet.destroyApp(false);
	       	        this.app.midlet.notifyDestroyed();
	            } catch(Exception ex) {
	                ex.printStackTrace();
	            }
	        }
	        else if((c == this.app.alertBackCommand || c == this.app.noCommand) && AppState.screenState == 111)
	    	    showStartupScreen();
	        else if(c == this.app.nextCommand && AppState.screenState == 111)
	    	    showHolderSetup();
	        else if (c == this.app.nextCommand && AppState.screenState == 114)
	            showCableSetup();
	        else if (c == this.app.nextCommand && AppState.screenState == 115)
	            showSensorPrompt();
	        else if (c == this.app.nextCommand && AppState.screenState == 119)
	            showWheelForm();
	        else if ((c == this.app.backCommand || c == this.app.previousCommand) && AppState.screenState == 116) {
	    	        // Back or previous from the wizard wheel form returns to the sensor prompt;
	    	        // the following branches step back one wizard page each.
	    	        System.gc();
	    	        showSensorPrompt();
	        	} else if ((c == this.app.backCommand || c == this.app.previousCommand) && AppState.screenState == 119 ) {
	    	        // From the sensor prompt (119), back or previous returns to the cable page.
	    	        showCableSetup();
	    	} else if ((c == this.app.backCommand || c == this.app.previousCommand) && AppState.screenState == 115 ) {
	    	        // From the cable page (115), back or previous returns to the holder page.
	    	        showHolderSetup();
	    	} else if ((c == this.app.backCommand || c == this.app.previousCommand) && AppState.screenState == 114 ) {
	    	        // From the holder page (114), back or previous returns to the startup screen.
	    	        showStartupScreen();
	    	} else if (c == this.app.doneCommand && AppState.screenState == 116) {
	    	    // The type and size indices are copied from the form before validation, so the
	    	    // fields hold the new selection even when an error is shown.
	    	    this.wheelTypeIndex = (byte)this.app.typeChoice.getSelectedIndex();
	    	    this.wheelSizeIndex = (byte)this.app.optionChoice.getSelectedIndex();
	    	    if(this.app.sizeField.getString().trim().length()==0) {
	    		this.app.showError("",LocalizedStrings.getString(160),(short)116,this);
	    	    } else {
	    		// A parsed value below 1000 or above 2500 shows a range error with origin 116. For
	    		// example, 2060 passes and is saved, and the unit form follows.
	    		this.wheelMm = Short.parseShort(this.app.sizeField.getString().trim());
	    		if (this.wheelMm < 1000 || this.wheelMm > 2500) {		
	    			this.app.showError("",(new StringBuffer()).append(LocalizedStrings.getString(186)).append("\n")
	                        .append(1000).append(" - ")
	                        .append(2500).append(" (").append(LocalizedStrings.getString(311)).append(") ").toString(),(short)116,this);
	    		} else {
	    		    // The wheel values go into the values array first, and the speed unit form
	    		    // follows; the store is saved once the unit is confirmed.
	    		    this.saveWheelSettings(this.wheelTypeIndex,this.wheelSizeIndex,this.wheelMm);
	    		    showSpeedUnitForm();
	    		}
	    	    }
	    } else if (c == this.app.doneCommand && AppState.screenState == 117) {
	    	// Saves the chosen unit and persists the store, resets the cadence group's label and
	    	// choices, and reloads the store from the database before the closing screen.
	    	this.speedUnitIndex = (byte)this.app.typeChoice.getSelectedIndex();
	    	this.saveUnitIndex(this.speedUnitIndex);
	    	this.cadenceFlagGroup.setLabel(LocalizedStrings.getString(63));
	    	this.app.setChoices(this.cadenceFlagGroup, this.onOffLabels);
	    	this.app.infoText.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_NEWLINE_AFTER);
	    	
	    	// Reloads the values from the database right after saveUnitIndex has written them.
	    	BikeOMeter.dataStore.load(BikeOMeter.database);
	    	System.gc();
	    	this.saveAndRestart();
	    } else if ((c == this.app.backCommand || c == this.app.previousCommand) && AppState.screenState == 117) {
	        // Back from the unit form rebuilds the wheel form from the store, which now holds the
	        // values saved by saveWheelSettings.
	        this.showWheelForm();
	    } else if ((c == this.app.errorOkCommand || c == this.app.errorBackCommand) && AppState.alertOrigin == 116) {
	    		// setCurrentItem shows the form and puts focus on the size field, so the user can
	    		// correct the value after the error.
	    		BikeOMeter.currentScreen = this.app.form;
	    		this.app.display.setCurrentItem(this.app.sizeField);
	    }
	    else if(c == this.app.yesCommand && AppState.screenState == 113) 
	        this.showIntroDemo();
	    else if((c == this.app.noCommand || c == this.app.alertBackCommand) &&  AppState.screenState == 113) {
	        // No or back on the confirm alert skips the demo and opens the main menu obtained from
	        // the notifier.
	        BikeOMeter.notifier.getMainMenu().show();
	        System.gc();
	    }
	    else if(c == this.app.nextCommand && AppState.screenState == 128)
	        showHolderDemo();
	    else if(c == this.app.nextCommand && AppState.screenState == 129)
	        showSpeedoDemo();
	    else if(c == this.app.nextCommand && AppState.screenState == 130)
	        showProfileDemo();
	    else if(c == this.app.nextCommand && AppState.screenState == 131)
	        showHelpPage();
	    else if(c == this.app.nextCommand && AppState.screenState == 132)
	        showInfoPage();
	    else if(c == this.app.nextCommand && AppState.screenState == 133)
	        showNotePage();
	    else if( c == this.app.nextCommand && AppState.screenState == 134 ) {
	        // Next on the last demo page leaves the demo for the application main menu.
	        this.app.getMainMenu().show();
	    }	    
	    else if(c == this.app.previousCommand && AppState.screenState == 128)
	    	this.app.showQuestion((new StringBuffer()).append(LocalizedStrings.getString( 97))
	    	        .append(" ")
	    	        .append(LocalizedStrings.getString(56)).append(" ?").toString(),null,(short)128,this,true);
	    else if((c == this.app.previousCommand) && AppState.screenState == 129)
	    	showIntroDemo();
	    else if((c == this.app.previousCommand) && AppState.screenState == 130)
	    	showHolderDemo();
	    else if((c == this.app.previousCommand) && AppState.screenState == 131)
	    	showSpeedoDemo();
	    else if((c == this.app.previousCommand) &&  AppState.screenState == 132)
	    	showProfileDemo();
	    else if((c == this.app.previousCommand) &&  AppState.screenState == 133)
	        showHelpPage();
	    else if((c == this.app.previousCommand) &&  AppState.screenState == 134)
	        showInfoPage();
	    else if((c == this.app.yesCommand)  && AppState.screenState == 128) {
	        // Yes while the state is still 128 exits the application; this is the answer to the
	        // exit question asked by previous on the first demo page.
	        try {
	            this.app.midlet.destroyApp(false);
	            this.app.midlet.notifyDestroyed();
	        } catch(Exception ex) { ex.printStackTrace(); }
	    }
	    else if((c == this.app.noCommand)  && AppState.screenState == 128) {
	    	// No rebuilds the first demo page.
	    	showIntroDemo();
	    }
	    else if((c == this.app.yesCommand) && AppState.screenState == 135) {
	    	// Yes in state 135 exits the application, and no in state 135 opens the confirm alert.
	    	try {
	    		this.app.midlet.destroyApp(false);
	    		this.app.midlet.notifyDestroyed();
	    	} catch(Exception ex) { ex.printStackTrace(); }
	    }
	    else if((c == this.app.noCommand) && AppState.screenState == 135)
	    	showConfirmAlert();
	    else if((c == this.app.errorOkCommand || c == this.app.errorBackCommand)  && AppState.alertOrigin == 113) {   		
	    	// Same exit route as saveAndRestart, except that the main screen is only shown when
	    	// changeState returns true. The tracker is set idle either way.
	    	if(!BikeOMeter.tracker.sensor.isConnected()){
	    		BikeOMeter.mainScreen.prepareRide();
	    		this.app.getMainMenu().show();
	    	} else if(BikeOMeter.mainScreen.changeState((short)-1, (short)3)) {
	    		BikeOMeter.currentScreen=BikeOMeter.mainScreen;
           		this.app.display.setCurrent(BikeOMeter.mainScreen);
	    	}
	    	BikeOMeter.tracker.setIdle(true);
	    	System.gc();
	    }
	    else if (c == List.SELECT_COMMAND && AppState.screenState == 0) {
	    	// Cases 2 to 6 reset app.modified before opening their form, so the form's change
	    	// tracking starts clean.
	    	switch(this.menuList.getSelectedIndex()) {
	    	case 0:
	         showSoundForm();
	         break;
	    	case 1:
	         showGearForm();
	         break;
	    	case 2:  
	         this.app.modified = false;
		 showWheelChoice();
	         break;
	    	case 3:
	         this.app.modified = false;
		 showAlertOptions();
		 break;
	    	case 4:
	    	 this.app.modified = false;
		    showUnitSelect();
		    break;
	    	case 5:
	    	 this.app.modified = false;
		    showFieldFormA();
		    break;
	    	case 6:
	    	 this.app.modified = false;
		    showFieldFormB();
		    break;
	    	case 7:
	         showResetPrompt();
	         break;
	    	default:
	         break;
		}
	    }
	    else if((c == this.app.okCommand && AppState.screenState == 14) || 
	    	(c == this.app.yesCommand && AppState.alertOrigin == 14))
	    {
	     	((byte[])BikeOMeter.dataStore.values[20])[0] = (byte)this.app.optionChoice.getSelectedIndex();
	     	// Stores the sound form's choice in slot 20 and in the cache. Index 0 turns auto pause
	     	// on and any other index turns it off. The same branch serves yes on the discard
	     	// question with origin 14.
	     	this.backlightIndex = (byte)this.app.optionChoice.getSelectedIndex();
	     	if(this.backlightIndex == 0)
	    	BikeOMeter.tracker.setAutoPause(true);
	    	    else
	    	BikeOMeter.tracker.setAutoPause(false);
	     	this.dirty = true;
	    	this.showMainMenu();
	    }
	    else if((c == this.app.okCommand && AppState.screenState == 2) || 
	    	(c == this.app.yesCommand && AppState.alertOrigin == 2))
	    {
	    	((byte[])BikeOMeter.dataStore.values[10])[0] = (byte)this.app.optionChoice.getSelectedIndex();
	     	// Stores the light choice in slot 10 and switches the light at once: index 0 turns it
	     	// on and any other index turns it off.
	     	this.lightIndex = (byte)this.app.optionChoice.getSelectedIndex();
	    	this.dirty = true;
	    	if(((byte[])BikeOMeter.dataStore.values[10])[0] == 0)
	    	Light.setLightOn();
	    	    else
	    	Light.setLightOff();
	    	this.showMainMenu();
	    }	         	
	    else if((c == this.app.okCommand && AppState.screenState == 1) || 
	    	(c == this.app.yesCommand && AppState.alertOrigin == 1))
	    {
	     	// Stores the gear form's choice in slot 18 and in cadenceIndex, and returns to the
	     	// menu.
	     	this.cadenceIndex = (byte)this.app.optionChoice.getSelectedIndex();
	     	((byte[])BikeOMeter.dataStore.values[18])[0] = this.cadenceIndex;
	    	this.showMainMenu();
	    }	         	
	    else if(c == this.app.backCommand && AppState.screenState == 1) {
	      // If the selection differs from the cached value, back asks the discard question with
	      // origin 1 instead of returning to the menu.
	      if(this.cadenceIndex != (byte)this.app.optionChoice.getSelectedIndex())
		this.app.showQuestion(LocalizedStrings.getString(130),null,(short)1,this,true);
	      else
		this.showMainMenu();
	    }
	    else if(c == this.app.noCommand && AppState.alertOrigin == 1)
	     	this.showMainMenu();
	    else if(c == this.app.noCommand && (AppState.alertOrigin == 2 || AppState.alertOrigin == 6
	    		|| AppState.alertOrigin == 7 || AppState.alertOrigin == 8 || AppState.alertOrigin == 14
	    		|| AppState.alertOrigin == 5 || AppState.alertOrigin == 12))
	     	this.showMainMenu();
	    else if(c == this.app.alertBackCommand && (AppState.alertOrigin == 2 || AppState.alertOrigin == 5
	    		|| AppState.alertOrigin == 6 || AppState.alertOrigin == 7 || AppState.alertOrigin == 8
	    		|| AppState.alertOrigin == 14 || AppState.alertOrigin == 6)) {
            	// Back on a discard question returns to the still-built form, so the pending edit
            	// is kept.
            	BikeOMeter.currentScreen=this.app.form;
            	this.app.display.setCurrent(this.app.form);
	    }
	    else if(c == this.app.alertBackCommand && (AppState.alertOrigin == 1 || AppState.alertOrigin == 3
	    		|| AppState.alertOrigin == 12)) {
            	// Same as above for origins 1, 3 and 12: the form is shown again unchanged.
            	BikeOMeter.currentScreen=this.app.form;
            	this.app.display.setCurrent(this.app.form);
	    }
	    else if(c == this.app.backCommand && AppState.screenState == 4) {
	    	// If the editor text still equals editBuffer, back returns straight to the wheel form
	    	// (state 3); otherwise it asks the discard question with origin 4.
	    	if(this.editBuffer.toString().equals(this.app.textBox.getString())) {
	    		AppState.screenState = 3;
	    		BikeOMeter.currentScreen=this.app.form;
	    		this.app.display.setCurrent(this.app.form);
	    	} else {
	    		this.app.showQuestion(LocalizedStrings.getString(130),null,(short)4,this,true);
	    	}
	    }
	    else if(c == this.app.alertBackCommand && AppState.alertOrigin == 4) {
	    	// Back on that question returns to the editor with the typed text kept.
	    	BikeOMeter.currentScreen=this.app.textBox;
	    	this.app.display.setCurrent(this.app.textBox);
	    }
	    else if(c == this.app.noCommand && AppState.alertOrigin == 4) {
	    	// No on that question drops the typed text and returns to the wheel form.
	    	AppState.screenState = 3;
	    	BikeOMeter.currentScreen=this.app.form;
	    	this.app.display.setCurrent(this.app.form);
	    }
	    else if((c == this.app.doneCommand && AppState.screenState == 4) ||
	    	(c == this.app.yesCommand && AppState.alertOrigin == 4)) {
	    	// The trimmed text must pass AppState.isValidText. It then replaces the selected
	    	// slot's cached name and the matching wheelChoice entry, and modified is set so that
	    	// back from the wheel form asks before discarding.
	    	if(AppState.isValidText(this.app.textBox.getString().trim())) {
	    		if(this.wheelChoice.getSelectedIndex() == 0) {
	    			this.wheelTextA.delete(0,this.wheelTextA.length());
	    			this.wheelTextA.append(this.app.textBox.getString().trim());
	    			this.wheelChoice.set(0, this.wheelTextA.toString(), null);
	    		} else {
	    			this.wheelTextB.delete(0,this.wheelTextB.length());
	    			this.wheelTextB.append(this.app.textBox.getString().trim());
	    			this.wheelChoice.set(1, this.wheelTextB.toString(), null);
	    		}
	    		this.app.modified = true;
	    		AppState.screenState = 3;
	    		// setCurrentItem shows the form and focuses wheelChoice in one call.
	    		this.app.display.setCurrentItem(this.wheelChoice);
	    	} else {
	    		// An invalid name shows an error with origin 4; dismissing that error returns to
	    		// the editor (next branch).
	    		this.app.showError("",LocalizedStrings.getString(160),(short)4,this);
	    	}
	    }
	    else if((c == this.app.errorOkCommand || c == this.app.errorBackCommand) && AppState.alertOrigin == 4) {
	    	BikeOMeter.currentScreen=this.app.textBox;
	    	this.app.display.setCurrent(this.app.textBox);
	    }
	    else if(c == this.app.noCommand && AppState.alertOrigin == 3) {
	    	// No on the wheel discard question reloads both slots' caches from the store, dropping
	    	// every edit, then shows the menu and detaches the item listeners.
	    	this.wheelTextA.delete(0,this.wheelTextA.length());
	    	this.wheelTextA.append(((StringBuffer)BikeOMeter.dataStore.values[16]).toString());
	    	this.wheelTypeIndex = ((byte[])BikeOMeter.dataStore.values[1])[0];
	    	this.wheelMm = ((short[])BikeOMeter.dataStore.values[3])[0];
	    	this.wheelSizeIndex = ((byte[])BikeOMeter.dataStore.values[11])[0];
	    	this.wheelTextB.delete(0,this.wheelTextB.length());
	    	this.wheelTextB.append(((StringBuffer)BikeOMeter.dataStore.values[17]).toString());
	    	this.altWheelTypeIndex = ((byte[])BikeOMeter.dataStore.values[2])[0];
	    	this.altWheelMm = ((short[])BikeOMeter.dataStore.values[4])[0];
	    	this.altWheelSizeIndex = ((byte[])BikeOMeter.dataStore.values[12])[0];
	    	this.showMainMenu();
	    	this.detachListeners();
	    }
	    else if(c == this.app.yesCommand && AppState.alertOrigin == 3) {
	    	// Yes applies the edits, but applyWheelSize may show a size error and stay on the form
	    	// instead of leaving.
	    	applyWheelSize();
	    }
	    else if((c == this.app.errorOkCommand || c == this.app.errorBackCommand) && AppState.alertOrigin == 3) {
	    	BikeOMeter.currentScreen=this.app.form;
	    	// Focus returns to the item recorded by applyWheelSize, which is the size field.
	    	this.app.display.setCurrentItem(this.pendingItem);
	    }
	    else if(c == this.app.okCommand && AppState.screenState == 5) {
	    	// OK on the alert options stores the three groups and returns to the menu.
	    	storeOptions();
	    	showMainMenu();
	    }
	    else if(c == this.app.yesCommand && AppState.alertOrigin == 5) {
	    	// Yes with origin 5 stores the groups the same way.
	    	storeOptions();
	    	showMainMenu();
	    }
	    else if((c == this.app.okCommand && AppState.screenState == 6) || 
	    	(c == this.app.yesCommand && AppState.alertOrigin == 6))
	    {
	    	((byte[])BikeOMeter.dataStore.values[6])[0] = (byte)this.app.optionChoice.getSelectedIndex();
	     	// Stores the unit choice in slot 6 and in the cache.
	     	this.speedUnitIndex = (byte)this.app.optionChoice.getSelectedIndex();
	      	this.dirty = true;
	    	this.showMainMenu();
	    }	         	
	    else if((c == this.app.okCommand && AppState.screenState == 7) || 
	    	(c == this.app.yesCommand && AppState.alertOrigin == 7))
	    {
	    	((byte[])BikeOMeter.dataStore.values[7])[0] = (byte)this.app.optionChoice.getSelectedIndex();
	    	// Stores field form A's choice in slot 7 and in the cache.
	    	this.fieldIndexA   = (byte)this.app.optionChoice.getSelectedIndex();
	      	this.dirty = true;
	    	this.showMainMenu();
	    }	         	
	    else if((c == this.app.okCommand && AppState.screenState == 8) || 
		    	(c == this.app.yesCommand && AppState.alertOrigin == 8))
	    	    {
	    		((byte[])BikeOMeter.dataStore.values[8])[0] = (byte)this.app.optionChoice.getSelectedIndex();
		     	// Stores field form B's choice in slot 8 and in the cache.
		     	this.fieldIndexB   = (byte)this.app.optionChoice.getSelectedIndex();
		      	this.dirty = true;
		    	this.showMainMenu();
		    }	         	
	    else if((c == this.app.okCommand && AppState.screenState == 12) ||
	    	(c == this.app.yesCommand && AppState.alertOrigin == 12)) {
	    	// The trimmed name goes into nameBuffer only; it reaches slot 9 when the main menu is
	    	// left with back.
	    	this.nameBuffer.delete(0,this.nameBuffer.length());
	    	this.nameBuffer.append(this.app.nameField.getString().trim());
	    	this.dirty = true;
	    	this.showMainMenu();
	    }
	    else if (c == this.app.backCommand && AppState.screenState == 0) {
	    	// Leaving the settings copies the cached name and wheel names into slots 9, 16 and 17,
	    	// and BikeOMeter.pendingCode into slot 19. It then saves the whole store, including
	    	// every value the OK branches already placed there.
	    	this.dirty = false;
	    	((StringBuffer)BikeOMeter.dataStore.values[9]).delete(0,((StringBuffer)BikeOMeter.dataStore.values[9]).length());
	    	((StringBuffer)BikeOMeter.dataStore.values[9]).append(this.nameBuffer.toString());
	    	((StringBuffer)BikeOMeter.dataStore.values[16]).delete(0,((StringBuffer)BikeOMeter.dataStore.values[16]).length());
	    	((StringBuffer)BikeOMeter.dataStore.values[16]).append(this.wheelTextA.toString());
	    	((StringBuffer)BikeOMeter.dataStore.values[17]).delete(0,((StringBuffer)BikeOMeter.dataStore.values[17]).length());
	    	((StringBuffer)BikeOMeter.dataStore.values[17]).append(this.wheelTextB.toString());
	    	((int[])BikeOMeter.dataStore.values[19])[0] = BikeOMeter.pendingCode;
	    	BikeOMeter.dataStore.save(BikeOMeter.database);
	    	System.gc();
	    	this.app.getMainMenu().show();
	    }
	    else if((c == this.app.noCommand || c == this.app.alertBackCommand) && AppState.alertOrigin == 9)
	    	this.showMainMenu();    
	    else if(c == this.app.yesCommand && AppState.alertOrigin == 9) {
	    	// Yes on the reset question clears the ride data and returns to the menu.
	    	this.resetDevice();
	    	this.showMainMenu();
	    }
	    else if (c == this.app.backCommand && AppState.screenState == 0) {
	    	System.gc();
	    	this.app.getMainMenu().show();
	    }
	    else if (c == this.app.backCommand && AppState.screenState == 3) {
		// If nothing on the wheel form was changed, it closes at once; otherwise it asks the
		// discard question with origin 3.
		this.dirty = false;
		if(!this.app.modified) {
			this.showMainMenu();
			this.detachListeners();
			return;
		}
	    	this.app.showQuestion(LocalizedStrings.getString(130),null,(short)3,this,true);
	     }
	    else if(c == this.app.backCommand && AppState.screenState == 2) {
	      // Back on the light form asks before discarding only when the selection differs from the
	      // cached light index; the question's origin is the current state, 2.
	      if(this.lightIndex == (byte)this.app.optionChoice.getSelectedIndex())
		this.showMainMenu();
	      else
		this.app.showQuestion(LocalizedStrings.getString(130),null,AppState.screenState,this,true);
	    }
	    else if(c == this.app.backCommand && AppState.screenState == 14) {
	      // Same check for the sound form against the cached backlight index, with origin 14.
	      if(this.backlightIndex == (byte)this.app.optionChoice.getSelectedIndex())
		this.showMainMenu();
	      else
		this.app.showQuestion(LocalizedStrings.getString(130),null,AppState.screenState,this,true);
	    }
	    else if(c == this.app.backCommand && AppState.screenState == 5) {
	        // The alert options have three groups, so this check uses app.modified, which
	        // itemStateChanged and the defaults command set, rather than comparing indices.
	        if(!this.app.modified)
	          this.showMainMenu();
	        else
	          this.app.showQuestion(LocalizedStrings.getString(130),null,AppState.screenState,this,true);
	    }
	    else if(c == this.app.backCommand && AppState.screenState == 6) {
	      // Same check for the unit form against speedUnitIndex, with origin 6.
	      if(this.speedUnitIndex == (byte)this.app.optionChoice.getSelectedIndex())
		this.showMainMenu();
	      else
		this.app.showQuestion(LocalizedStrings.getString(130),null,AppState.screenState,this,true);
	    }
	    else if(c == this.app.backCommand && AppState.screenState == 7) {
	      // Same check for field form A against fieldIndexA, with origin 7.
	      if(this.fieldIndexA == (byte)this.app.optionChoice.getSelectedIndex())
		this.showMainMenu();
	      else
		this.app.showQuestion(LocalizedStrings.getString(130),null,AppState.screenState,this,true);
	    }
	    else if(c == this.app.backCommand && AppState.screenState == 8) {
	      // Same check for field form B against fieldIndexB, with origin 8.
	      if(this.fieldIndexB == (byte)this.app.optionChoice.getSelectedIndex())
		this.showMainMenu();
	      else
		this.app.showQuestion(LocalizedStrings.getString(130),null,AppState.screenState,this,true);
	    }
	    else if(c == this.app.backCommand && AppState.screenState == 12) {
	      // Both sides are trimmed, so a change that only adds spaces counts as unchanged.
	      if(this.app.nameField.getString().trim().equals(this.nameBuffer.toString().trim()))
		this.showMainMenu();
	      else
		this.app.showQuestion(LocalizedStrings.getString(130),null,AppState.screenState,this,true);
	    }
	    else if (c == this.app.helpCommand && AppState.screenState == 2) {
	    	// Each help branch passes its own state as origin, so the help dismissal branches
	    	// below can send the user back to the same form.
	    	this.app.showHelp(LocalizedStrings.getString(199),LocalizedStrings.getString(170),(short)2,this);
	    } 
	    else if (c == this.app.helpCommand && AppState.screenState == 1) {
	    	this.app.showHelp(LocalizedStrings.getString(199),LocalizedStrings.getString(77),(short)1,this);
	    }
	    else if (c == this.app.helpCommand && AppState.screenState == 14) {
	    	this.app.showHelp(LocalizedStrings.getString(199),LocalizedStrings.getString(23),(short)14,this);
	    }
	    else if (c == this.app.helpCommand && AppState.screenState == 5) {
	    	this.app.showHelp(LocalizedStrings.getString(199),LocalizedStrings.getString(283),(short)5,this);
	    }
	    else if (c == this.app.helpCommand && AppState.screenState == 6) {
	    	this.app.showHelp(LocalizedStrings.getString(199),LocalizedStrings.getString(169),(short)6,this);
	    }
	    else if (c == this.app.helpCommand && AppState.screenState == 7) {
	    	this.app.showHelp(LocalizedStrings.getString(199),LocalizedStrings.getString(25),(short)7,this);
	    }
	    else if (c == this.app.helpCommand && AppState.screenState == 8) {
	    	this.app.showHelp(LocalizedStrings.getString(199),LocalizedStrings.getString(168),(short)8,this);
	    } 
	    else if((c == this.app.helpOkCommand || c == this.app.helpBackCommand) && (AppState.alertOrigin == 3
	    		|| AppState.alertOrigin == 7 || AppState.alertOrigin == 8 || AppState.alertOrigin == 2
	    		|| AppState.alertOrigin == 1 || AppState.alertOrigin == 14)) {
            	// Dismissing help redisplays the shared form with its current selections.
            	BikeOMeter.currentScreen=this.app.form;
            	this.app.display.setCurrent(this.app.form);
	    }
	    else if((c == this.app.helpOkCommand || c == this.app.helpBackCommand) && (AppState.alertOrigin == 5
	    		|| AppState.alertOrigin == 6 || AppState.alertOrigin == 12)) {
            	// Same as the branch above, for origins 5, 6 and 12.
            	BikeOMeter.currentScreen=this.app.form;
            	this.app.display.setCurrent(this.app.form);
	    }
	    else if(c == this.app.defaultsCommand  && AppState.screenState == 5) {
               // Defaults set only the groups on screen (mode 1, both flags at index 0). Nothing
               // is stored until OK, and modified is set so that back asks first.
               modeGroup.setSelectedIndex(1, true);
   	       speedFlagGroup.setSelectedIndex(0, true);            
   	       cadenceFlagGroup.setSelectedIndex(0, true); 
   	       this.app.modified = true;	      
            }
	}
	
    /**
     * Gear form (state 1): the shared optionChoice is refilled with app.gearLabels and preselects
     * the cached cadenceIndex.
     */
    public void showGearForm() {
        app.form.deleteAll();
        app.prepareForm(app.form);
	app.setChoices(app.optionChoice,app.gearLabels);
	app.optionChoice.setLabel((new StringBuffer()).append(LocalizedStrings.getString( 58)).append(" (").append(LocalizedStrings.getString(177)).append(") ").toString());
        app.optionChoice.setLayout(Item.LAYOUT_2);
        app.optionChoice.setSelectedIndex(cadenceIndex, true);
        app.form.append(app.topSpacer);
        app.form.append(app.optionChoice);
        app.form.addCommand(app.okCommand);
        app.form.addCommand(app.helpCommand);
        app.form.addCommand(app.backCommand);
        app.form.setCommandListener(this);
        app.form.setTitle(LocalizedStrings.getString(96));
	AppState.screenState = 1;
        BikeOMeter.currentScreen=app.form;
        app.display.setCurrent(app.form);
    }
	
    /**
     * Sound form (state 14): on/off choice preselected from backlightIndex, with an item listener
     * attached.
     */
    public void showSoundForm() {
        app.form.deleteAll();
        app.prepareForm(app.form);
	app.setChoices(app.optionChoice,onOffLabels);
	app.optionChoice.setLabel( LocalizedStrings.getString(6)); 
        app.optionChoice.setLayout(Item.LAYOUT_2);
        app.optionChoice.setSelectedIndex(backlightIndex, true);
        app.form.append(app.topSpacer);
        app.form.append(app.optionChoice);
        app.form.addCommand(app.okCommand);
        app.form.addCommand(app.helpCommand);
        app.form.addCommand(app.backCommand);
        AppState.screenState = 14;
        app.form.setCommandListener(this);
        app.form.setItemStateListener(this);
        app.form.setTitle(LocalizedStrings.getString(96));
        BikeOMeter.currentScreen=app.form;
        app.display.setCurrent(app.form);
    }
	
	/**
	 * Wheel choice form (state 3). wheelChoice and the shared type, option and size items each get
	 * ok and help item commands, and they are filled from the cache fields of the active slot.
	 * detachListeners undoes this setup.
	 */
	public void showWheelChoice() {
    	this.app.form.deleteAll();
    	this.app.prepareForm(this.app.form);
    	    String [] labels = new String[2];
    	    labels[0]=this.wheelTextA.toString();
    	    labels[1]=this.wheelTextB.toString();
    	app.setChoices(wheelChoice,labels );
    	wheelChoice.setLabel(LocalizedStrings.getString(141));
    	wheelChoice.setLayout(Item.LAYOUT_2);
    	// activeWheelSlot must be 0 or 1, the only indices in the two-entry list.
    	wheelChoice.setSelectedIndex(this.activeWheelSlot, true);
    	wheelChoice.addCommand(this.app.editCommand);
    	wheelChoice.addCommand(this.app.okCommand);
    	wheelChoice.addCommand(this.app.helpCommand);
    	wheelChoice.setItemCommandListener(this);
    	
    	app.typeChoice.setLabel(LocalizedStrings.getString(139));
    	this.app.setChoices(this.app.typeChoice,unitLabels);
    	app.typeChoice.setLayout(Item.LAYOUT_CENTER);
    	app.typeChoice.addCommand(this.app.okCommand);
    	app.typeChoice.addCommand(this.app.helpCommand);
    	app.typeChoice.setItemCommandListener(this);
    	
    	app.optionChoice.setLabel(LocalizedStrings.getString(147));
    	app.optionChoice.setLayout(Item.LAYOUT_CENTER);
    	app.optionChoice.addCommand(this.app.okCommand);
    	app.optionChoice.addCommand(this.app.helpCommand);
    	app.optionChoice.setItemCommandListener(this);
    	
    	app.sizeField.setLayout(Item.LAYOUT_LEFT|Item.LAYOUT_NEWLINE_AFTER);
    	app.sizeField.setLabel(LocalizedStrings.getString(146));
    	app.sizeField.setMaxSize(4);
    	app.sizeField.addCommand(this.app.okCommand);
    	app.sizeField.addCommand(this.app.helpCommand);
    	app.sizeField.setItemCommandListener(this);
    	// The shared items are filled before they are appended, so the form first appears with the
    	// active slot's values.
    	this.populateWheelFields();
    	
    	app.form.append(this.wheelChoice);
    	app.form.append(this.app.topSpacer);
    	app.form.append(this.app.typeChoice);
    	app.form.append(this.app.typeSpacer);
    	app.form.append(this.app.optionChoice);
    	app.form.append(this.app.optionSpacer);
    	app.form.append(this.app.sizeField);
    	this.savedMenuIndex = this.app.optionChoice.getSelectedIndex();
    	app.form.addCommand(this.app.backCommand);
    	app.form.setCommandListener(this);
    	app.form.setItemStateListener(this);
    	AppState.screenState = 3;
    	
    	app.form.setTitle(LocalizedStrings.getString(96));
	BikeOMeter.currentScreen=app.form;
        app.display.setCurrent(app.form); 
        // Called after setCurrent so that focus starts on the wheel selector.
        app.display.setCurrentItem(wheelChoice);
    } 
	
	/**
	 * Removes everything showWheelChoice attached to the shared items, because the gear, sound and
	 * other forms reuse optionChoice and would otherwise show ok, help or edit as item commands.
	 */
	public void detachListeners() {
		this.wheelChoice.removeCommand(this.app.editCommand);
		this.wheelChoice.removeCommand(this.app.okCommand);
		this.wheelChoice.removeCommand(this.app.helpCommand);
		this.wheelChoice.setItemCommandListener(null);
		
		this.app.typeChoice.removeCommand(this.app.okCommand);
		this.app.typeChoice.removeCommand(this.app.helpCommand);
		this.app.typeChoice.setItemCommandListener(null);
		
		this.app.optionChoice.removeCommand(this.app.okCommand);
		this.app.optionChoice.removeCommand(this.app.helpCommand);
		this.app.optionChoice.setItemCommandListener(null);
		
		this.app.sizeField.removeCommand(this.app.okCommand);
		this.app.sizeField.removeCommand(this.app.helpCommand);
		this.app.sizeField.setItemCommandListener(null);
		
		this.app.form.setItemStateListener(null);
		System.gc();
	}
    
    /**
     * Selects the slot's type first, swaps in the matching tyre list, then selects the size index
     * and writes the size value as text. For example, type 2 with index 2 and 2100 shows "700x23c"
     * and "2100".
     */
    public void populateWheelFields() {
    	if( this.activeWheelSlot == 0) {
	    	this.app.typeChoice.setSelectedIndex(this.wheelTypeIndex, true);
	    	if(this.wheelTypeIndex==0) {
	    		this.app.setChoices(this.app.optionChoice, this.tyreLabels26);
	    	} else if (this.wheelTypeIndex==1) {
	    		this.app.setChoices(this.app.optionChoice, this.tyreLabels28);
	    	} else {
	    		this.app.setChoices(this.app.optionChoice, this.tyreLabels700);
	    	}
	    	this.app.optionChoice.setSelectedIndex(this.wheelSizeIndex, true);
	    	this.app.sizeField.setString((new StringBuffer()).append("").append(this.wheelMm).toString());
    	} else {    		
	    	this.app.typeChoice.setSelectedIndex(this.altWheelTypeIndex, true);
	    	if(this.altWheelTypeIndex==0) {
	    		this.app.setChoices(this.app.optionChoice, this.tyreLabels26);
	    	} else if (this.altWheelTypeIndex==1) {
	    		this.app.setChoices(this.app.optionChoice, this.tyreLabels28);
	    	} else {
	    		this.app.setChoices(this.app.optionChoice, this.tyreLabels700);
	    	}
	    	this.app.optionChoice.setSelectedIndex(this.altWheelSizeIndex, true);
	    	this.app.sizeField.setString((new StringBuffer()).append("").append(this.altWheelMm).toString());
    	}
    }
    	
    /**
     * In the wizard (116), only the shared items change and the done branch reads them later. In
     * the wheel choice (3), each change is written straight into the active slot's cache fields
     * and sets app.modified.
     */
    public void itemStateChanged(Item item) {    
        // A type change resets the list to that type's default tyre. For example, type 1 takes
        // index 5: "28x1.5" and wheelSizeCodes2110[5], which is "2200".
        if(item == this.app.typeChoice && AppState.screenState == 116) {
            if (this.app.typeChoice.getSelectedIndex() == 0) {
                this.app.sizeField.setString(String.valueOf(Short.parseShort(this.wheelSizeCodes1910[this.defaultFirstIndex])));
                this.app.setChoices(this.app.optionChoice, this.tyreLabels26);
                this.app.optionChoice.setSelectedIndex(this.defaultFirstIndex, true);
            } else if (this.app.typeChoice.getSelectedIndex() == 1) {
                this.app.sizeField.setString(String.valueOf(Short.parseShort(this.wheelSizeCodes2110[this.defaultSecondIndex])));
                this.app.setChoices(this.app.optionChoice, this.tyreLabels28);
                this.app.optionChoice.setSelectedIndex(this.defaultSecondIndex, true);
            } else {
                this.app.sizeField.setString(String.valueOf(Short.parseShort(this.wheelSizeCodes2070[this.defaultThirdIndex])));
                this.app.setChoices(this.app.optionChoice, this.tyreLabels700);
                this.app.optionChoice.setSelectedIndex(this.defaultThirdIndex, true);
            }
        }
        else if(item == this.app.optionChoice && AppState.screenState == 116) {
            // The custom entry is tested by string before any code lookup, because it sits one
            // past the end of each code array; it sets the field to 2060.
            if (this.app.optionChoice.getString(this.app.optionChoice.getSelectedIndex()).equals(LocalizedStrings.getString(150))) {
                this.app.sizeField.setString(String.valueOf(2060));
            } 
            else if (this.app.typeChoice.getSelectedIndex() == 0) {
                // Ordinary entries look up the code at the same index. For example, type 0 with
                // option 3 "26x1.75" gives wheelSizeCodes1910[3], which is "2020".
                this.app.sizeField.setString(String.valueOf(Short.parseShort(this.wheelSizeCodes1910[this.app.optionChoice.getSelectedIndex()])));
            } else if (this.app.typeChoice.getSelectedIndex() == 1) {
                this.app.sizeField.setString(String.valueOf(Short.parseShort(this.wheelSizeCodes2110[this.app.optionChoice.getSelectedIndex()])));
            } else {
                this.app.sizeField.setString(String.valueOf(Short.parseShort(this.wheelSizeCodes2070[this.app.optionChoice.getSelectedIndex()])));
            }
        
        } else if(item == this.wheelChoice && AppState.screenState == 3) {
        		
        		// Switching wheels loads the newly selected slot's cached values into the shared
        		// items; exceptions such as an out-of-range index are swallowed.
        		this.app.modified = true;
        		this.activeWheelSlot = (byte)this.wheelChoice.getSelectedIndex();
        		try {
	        		if( this.activeWheelSlot == 0) {
	        		    this.app.typeChoice.setSelectedIndex(this.wheelTypeIndex, true);
	        	    	if(this.wheelTypeIndex==0) {
	        	    		this.app.setChoices(this.app.optionChoice, this.tyreLabels26);
	        	    	} else if (this.wheelTypeIndex==1) {
	        	    		this.app.setChoices(this.app.optionChoice, this.tyreLabels28);
	        	    	} else {
	        	    		this.app.setChoices(this.app.optionChoice, this.tyreLabels700);
	        	    	}
	        	    	this.app.optionChoice.setSelectedIndex(this.wheelSizeIndex, true);
	        	    	this.app.sizeField.setString(String.valueOf(this.wheelMm));
	        		} else {
		        		this.app.typeChoice.setSelectedIndex(this.altWheelTypeIndex, true);
		        	    	if(this.altWheelTypeIndex==0) {
		        	    		this.app.setChoices(this.app.optionChoice, this.tyreLabels26);
		        	    	} else if (this.altWheelTypeIndex==1) {
		        	    		this.app.setChoices(this.app.optionChoice, this.tyreLabels28);
		        	    	} else {
		        	    		this.app.setChoices(this.app.optionChoice, this.tyreLabels700);
		        	    	}
		        	    	this.app.optionChoice.setSelectedIndex(this.altWheelSizeIndex, true);
		        	    	this.app.sizeField.setString(String.valueOf(this.altWheelMm));
		        	}
        		} catch(Exception ex){}
        	} else if(item == this.app.optionChoice && AppState.screenState == 3) {
        			// The size index and size value are updated in the active slot's cache, using
        			// that slot's cached type index to choose the code array.
        			this.app.modified = true;
        			if(this.activeWheelSlot==0) {
	                    this.wheelSizeIndex = (byte)this.app.optionChoice.getSelectedIndex();
	                    if (this.app.optionChoice.getString(this.app.optionChoice.getSelectedIndex()).equals(LocalizedStrings.getString(150))) {
	                    this.wheelMm = 2060;
	                    this.app.sizeField.setString(String.valueOf(this.wheelMm));
	                    } else {
	                        if (this.wheelTypeIndex == 0) {
	                            this.wheelMm = Short.parseShort(this.wheelSizeCodes1910[this.wheelSizeIndex]);
	                        } else if (this.wheelTypeIndex == 1) {
	                            this.wheelMm = Short.parseShort(this.wheelSizeCodes2110[this.wheelSizeIndex]);
	                        } else {
	                            this.wheelMm = Short.parseShort(this.wheelSizeCodes2070[this.wheelSizeIndex]);
	                        }
	                        this.app.sizeField.setString(String.valueOf(this.wheelMm));
	                    }
        			} else {
        	                    this.altWheelSizeIndex = (byte)this.app.optionChoice.getSelectedIndex();
        	                    if (this.app.optionChoice.getString(this.app.optionChoice.getSelectedIndex()).equals(LocalizedStrings.getString(150))) {
        	                    this.altWheelMm = 2060;
        	                    this.app.sizeField.setString(String.valueOf(this.altWheelMm));
        	                    } else {
        	                        if (this.altWheelTypeIndex == 0) {
        	                            this.altWheelMm = Short.parseShort(this.wheelSizeCodes1910[this.altWheelSizeIndex]);
        	                        } else if (this.altWheelTypeIndex == 1) {
        	                            this.altWheelMm = Short.parseShort(this.wheelSizeCodes2110[this.altWheelSizeIndex]);
        	                        } else {
        	                            this.altWheelMm = Short.parseShort(this.wheelSizeCodes2070[this.altWheelSizeIndex]);
        	                        }
        	                        this.app.sizeField.setString(String.valueOf(this.altWheelMm));
        	                   }
        			}
        		} else if(item == this.app.typeChoice && AppState.screenState == 3) {
        			// A type change resets the slot to the type's default tyre. For example, type
        			// 2 takes index 2: "700x23c" with size 2100.
        			this.app.modified = true;
        		 if(this.activeWheelSlot==0) {	
        				this.wheelTypeIndex = (byte)this.app.typeChoice.getSelectedIndex();
	                    if(this.wheelTypeIndex == 0) {
	                    	this.wheelSizeIndex = this.defaultFirstIndex;
	                        this.wheelMm = Short.parseShort(this.wheelSizeCodes1910[ this.wheelSizeIndex]);
	                        this.app.setChoices(this.app.optionChoice, this.tyreLabels26);
	                    } else if(this.wheelTypeIndex == 1) {
	                    	this.wheelSizeIndex = this.defaultSecondIndex;
	                        this.wheelMm = Short.parseShort(this.wheelSizeCodes2110[ this.wheelSizeIndex]);
	                        this.app.setChoices(this.app.optionChoice, this.tyreLabels28);
	                    } else {
	                    	this.wheelSizeIndex = this.defaultThirdIndex;
	                        this.wheelMm= Short.parseShort(this.wheelSizeCodes2070[ this.wheelSizeIndex]);
	                        this.app.setChoices(this.app.optionChoice, this.tyreLabels700);
	                    }
	                    this.app.optionChoice.setSelectedIndex( this.wheelSizeIndex, true);
	                    this.app.sizeField.setString(String.valueOf(this.wheelMm));
        			} else {
        				this.altWheelTypeIndex = (byte)this.app.typeChoice.getSelectedIndex();
        				if(this.altWheelTypeIndex == 0) {
        	                    	this.altWheelSizeIndex = this.defaultFirstIndex;
        	                        this.altWheelMm = Short.parseShort(this.wheelSizeCodes1910[ this.altWheelSizeIndex]);
        	                        this.app.setChoices(this.app.optionChoice, this.tyreLabels26);
        	                    } else if(this.altWheelTypeIndex == 1) {
        	                    	this.altWheelSizeIndex = this.defaultSecondIndex;
        	                        this.altWheelMm = Short.parseShort(this.wheelSizeCodes2110[ this.altWheelSizeIndex]);
        	                        this.app.setChoices(this.app.optionChoice, this.tyreLabels28);
        	                    } else {
        	                    	this.altWheelSizeIndex = this.defaultThirdIndex;
        	                        this.altWheelMm= Short.parseShort(this.wheelSizeCodes2070[ this.altWheelSizeIndex]);
        	                        this.app.setChoices(this.app.optionChoice, this.tyreLabels700);
        	                    }
        	                    this.app.optionChoice.setSelectedIndex( this.altWheelSizeIndex, true);
        	                    this.app.sizeField.setString(String.valueOf(this.altWheelMm));

        			}
        		} else if(item == this.app.sizeField && AppState.screenState == 3) {
        			// A blank field stores 2060. Other text is parsed without a range check,
        			// because applyWheelSize checks the range when OK is pressed.
        			this.app.modified = true;
                    short parsed = 0;
        			if(this.app.sizeField.getString().trim().length()==0) {
                        parsed = (short)2060;
        			} else {
                        parsed = Short.parseShort(this.app.sizeField.getString().trim());        		    
        			}
        			if( this.activeWheelSlot == 0 ) 
                        this.wheelMm = parsed;
        			    else 
        			      this.altWheelMm = parsed; 
        			this.app.modified = true;
        	}    
        	else if(item == this.app.nameField && AppState.screenState == 12) {
        			// Marks the name form as changed so that its back handler compares names
        			// before leaving.
        			this.app.modified = true;        		
        	}
        	else if(AppState.screenState == 5 && item == this.speedFlagGroup || item==this.cadenceFlagGroup || item==this.modeGroup) {
        			// Marks the alert-option form as changed so that back from state 5 asks before
        			// discarding.
        			this.app.modified = true;
        	}	    	
	}
        
	/**
	 * Alert options form (state 5). The speed and cadence groups are set from the bits of
	 * alertFlags and the mode group from alertMode, and a defaults command is added. Any exception
	 * is printed, and the form may then be left part built.
	 */
	public void showAlertOptions() {
        try {           
            this.app.form.deleteAll();
	        this.app.prepareForm(this.app.form);            
	        this.app.form.append(this.app.topSpacer);           
	        // A set bit moves a group to index 1 and a cleared bit moves it to index 0, because
	        // these ChoiceGroups are instance fields that persist between visits.
	        if((this.alertFlags & 1) == 1)
		     this.speedFlagGroup.setSelectedIndex(1, true);
	        else
		     this.speedFlagGroup.setSelectedIndex(0, true);
	        // Bit 2 of alertFlags holds the cadence flag.
	        if((this.alertFlags & 2) == 2) 
		     this.cadenceFlagGroup.setSelectedIndex(1, true);
	        else
		     this.cadenceFlagGroup.setSelectedIndex(0, true);
	    
	        this.app.form.append(speedFlagGroup);
	        this.app.form.append(this.app.typeSpacer);
	        // alertMode is used directly as the index of the mode group.
	        this.modeGroup.setSelectedIndex(this.alertMode, true);
	        this.app.form.append(modeGroup);
	        this.app.form.append(this.app.optionSpacer);
	        this.app.form.append(this.cadenceFlagGroup);
	        this.app.form.append(this.app.bottomSpacer);
	
	        this.app.form.addCommand(this.app.okCommand);
	        this.app.form.addCommand(this.app.helpCommand);
	        this.app.form.addCommand(this.app.backCommand);
	        this.app.form.addCommand(this.app.defaultsCommand);
	        // alertOrigin is also set to 5, so the yes-with-origin-5 branch and the origin-5 help
	        // and alert dismissal branches match for this form.
	        AppState.screenState = 5; AppState.alertOrigin = 5;
	        this.app.form.setCommandListener(this);
	        this.app.form.setItemStateListener(this);
	        this.app.form.setTitle(LocalizedStrings.getString(96));
	        BikeOMeter.currentScreen=this.app.form;
	        this.app.display.setCurrent(this.app.form);
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("Error in Alert UI ").append(ex).toString());
            ex.printStackTrace();
        }
        // Printed after every run, whether or not an exception occurred.
        System.out.println("Finished Alrt UI");
	
    }
	
	/**
	 * Unit select (state 6): the shared optionChoice is filled with the two unit labels and
	 * preselected from speedUnitIndex.
	 */
	public void showUnitSelect() {
            app.form.deleteAll();
            app.prepareForm(app.form);
	    app.setChoices(app.optionChoice,this.speedUnitLabels);
	    app.optionChoice.setLabel( LocalizedStrings.getString(153)); 
            app.optionChoice.setLayout(Item.LAYOUT_2);
            app.optionChoice.setSelectedIndex(this.speedUnitIndex, true);
            app.form.append(app.topSpacer);
            app.form.append(app.optionChoice);
            app.form.addCommand(app.okCommand);
            app.form.addCommand(app.helpCommand);
            app.form.addCommand(app.backCommand);
            app.form.setItemStateListener(this);
            app.form.setCommandListener(this);
            AppState.screenState = 6;
            app.form.setTitle(LocalizedStrings.getString(96));
            BikeOMeter.currentScreen=app.form;
            app.display.setCurrent(app.form);
	}
	
	/**
	 * Field form A (state 7): on/off choice preselected from fieldIndexA. The width is fixed at
	 * 150 and the height of -1 leaves the height unlocked.
	 */
	public void showFieldFormA() {
	        
            app.form.deleteAll();
            app.prepareForm(app.form);
	    app.setChoices(app.optionChoice,onOffLabels);
	    app.optionChoice.setPreferredSize(150,-1);
	    app.optionChoice.setLabel( LocalizedStrings.getString(55)); 
            app.optionChoice.setLayout(Item.LAYOUT_2);
            app.optionChoice.setSelectedIndex(this.fieldIndexA, true);
            app.form.append(app.topSpacer);
            app.form.append(app.optionChoice);
            
            app.form.addCommand(app.okCommand);
            app.form.addCommand(app.helpCommand);
            app.form.addCommand(app.backCommand);
            AppState.screenState = 7;
            app.form.setItemStateListener(this);
            app.form.setCommandListener(this);
            app.form.setTitle(LocalizedStrings.getString(96));
            BikeOMeter.currentScreen=app.form;
            app.display.setCurrent(app.form);
	}
	
	/**
	 * Field form B (state 8): same layout as form A, preselected from fieldIndexB.
	 */
	public void showFieldFormB() {
	    app.form.deleteAll();
            app.prepareForm(app.form);
	    app.setChoices(app.optionChoice,onOffLabels);
	    app.optionChoice.setPreferredSize(150,-1);
	    app.optionChoice.setLabel( LocalizedStrings.getString(5)); 
            app.optionChoice.setLayout(Item.LAYOUT_2);
            app.optionChoice.setSelectedIndex(this.fieldIndexB, true);
            app.form.append(app.topSpacer);
            app.form.append(app.optionChoice);
            
            app.form.addCommand(app.okCommand);
            app.form.addCommand(app.helpCommand);
            app.form.addCommand(app.backCommand);
            AppState.screenState = 8;
            app.form.setItemStateListener(this);
            app.form.setCommandListener(this);
            app.form.setTitle(LocalizedStrings.getString(96));
            BikeOMeter.currentScreen=app.form;
            app.display.setCurrent(app.form);
	}
	
	/**
	 * The state is set to 9 before asking. The question's origin 9 is handled by the reset
	 * branches: yes resets, and no or back returns to the menu.
	 */
	public void showResetPrompt() {
            AppState.screenState = 9;
            this.app.showQuestion(LocalizedStrings.getString(154),null, (short)9, this,true); 
    }
	
	/**
	 * Clears the ride data. An exception is only printed, and the caller returns to the menu
	 * either way.
	 */
	public void resetDevice() {
		try {
   	    	BikeOMeter.rideData.clear();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
