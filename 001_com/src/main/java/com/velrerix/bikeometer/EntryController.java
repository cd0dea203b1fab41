/*
 * Drives the ride-entry screens: a five-item menu, add and edit forms for speed records, a text
 * editor for names and notes, picture and sound previews, an audio recorder and a file browser
 * limited to picture or sound files. All screens reuse items, commands and buffers held by the
 * shared AppState owner. The static AppState.state, dialogState, returnState and
 * browserReturnState codes decide where each command goes. Both commandAction methods dispatch on
 * the command plus the current state code, and each screen method sets the code its commands are
 * matched against. A prepare method must run before its show method, because prepare sets labels,
 * values and item commands and show only lays out the form. Search methods fill owner.recordIds
 * and owner.recordNames before the list or edit screens read them. insertEntry, updateEntry and
 * their after-methods are public so the main screen's states 26 and 28 can finish a save.
 */
package com.velrerix.bikeometer;

import com.siemens.mp.io.file.FileConnection;
import com.velrerix.dbms.RecordDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.control.RecordControl;

/**
 * Handles the entry forms, the media file browser and the sound recorder.
 */
class EntryController implements CommandListener, ItemCommandListener, ItemStateListener

{

   /**
    * Shared application state. Every form item, command, record buffer and display call in this
    * class goes through it, so screens built here and elsewhere share the same item objects.
    */
   private final AppState owner;
   /**
    * Set to 2 when a picture is picked from the state 84 list.
    */
   private byte pictureSource;
   /**
    * Records where the previewed sound came from: 1 after saveRecording, 2 after a list pick. Back
    * in state 90 reopens the recorder for 1 and the sound browser otherwise.
    */
   private byte soundSource;
   /**
    * Database handle passed to every record load, insert, update, delete and range query made
    * here.
    */
   RecordDatabase store = new RecordDatabase();
   /**
    * True once the open add or edit form has changes. Back in states 55 and 56 asks for
    * confirmation while it is set. Both prepare methods and updateEntry clear it.
    */
   private boolean dirty;
   /**
    * Cleared when the recorder screen opens and set once capture has started without an exception.
    */
   private boolean recording;
   /**
    * Lower speed bound for validateNewEntry. In entry mode 71 it comes from lowText, converted to
    * miles and rounded to two decimals when the unit mode is 1. Any other mode resets it to 0.
    */
   private float minValue;
   /**
    * Upper speed bound, filled like minValue from highText. Outside mode 71 validateNewEntry
    * resets it to 9999.99.
    */
   private float maxValue;
   /**
    * Stops validateNewEntry from running twice for one save. Each validation failure clears it, as
    * does showing the overwrite confirm, and prepareNewEntry clears it for a fresh form.
    */
   private boolean busy = false;
   /**
    * Labels of the menu list. Their order must match cases 0 to 4 of the state 80 selection switch
    * in commandAction.
    */
   private String[] menuLabels = {LocalizedStrings.getString(15),
      LocalizedStrings.getString(256),
      LocalizedStrings.getString(70),
      LocalizedStrings.getString(44),
      LocalizedStrings.getString(45)};
   /**
    * Milliseconds since BikeOMeter.startTime. prepareNewEntry sets it only when the entry mode is
    * neither 70 nor 71.
    */
   public long elapsedTime = 0;
   /**
    * Decimal text of the upper value, read with Float.parseFloat. Non-numeric text throws out of
    * prepareNewEntry in modes 70 and 71, while the search methods catch it and report no matches.
    */
   public String highText = "0.0";
   /**
    * Decimal text of the lower value. It prefills the speed in mode 71 and bounds the record
    * searches.
    */
   public String lowText = "0.0";
   /**
    * Connection reused by deleteFile and saveRecording for the file currently being removed or
    * written.
    */
   FileConnection openFile = null;
   /**
    * Capture target set on the RecordControl by prepareRecorder. saveRecording writes its bytes to
    * a file and resets it.
    */
   ByteArrayOutputStream audioBuffer = null;
   /**
    * Connection to the folder the browser is listing. openBrowser closes and replaces it,
    * changeDirectory either moves it or reopens it.
    */
   private FileConnection browseDir;
   /**
    * URL the browser was opened at. At this path, listFiles adds the media folder shortcut and
    * Back leaves the browser.
    */
   private String rootUrl;
   /**
    * Full URL of the folder being listed, ending in a slash. When a file is chosen it is cut down
    * to the drive-relative file path before preview.
    */
   private StringBuffer currentPath = new StringBuffer();
   /**
    * Set by the browser Back command and cleared by a selection. goToParent climbs above the fixed
    * Pictures or Sounds folder only while it is true.
    */
   private boolean navigatedUp = false;
   /**
    * Implicit list that shows folder contents. Both its selections and its Back command reach
    * commandAction with displayable == browser.
    */
   private List browser = new List("", Choice.IMPLICIT);
   /**
    * Either "Pictures" or "Sounds". It picks which extensions are listed, the label of the root
    * shortcut, and whether a chosen file goes to previewPicture or previewSound.
    */
   private String mediaFolder = new String();
   /**
    * Folder icon loaded by openBrowser. It stays null if the resource cannot be loaded, and the
    * list then shows folders without an image.
    */
   private Image folderIcon;


   /**
    * Create the instance of the class
    *
    * @param ref referenced instance
    */
   public EntryController(final AppState ref)
   {
      super();
      // Only keeps the reference. No item or screen is touched until a prepare or show method
      // runs.
      owner = ref;
   }


   public void showMainMenu()
   {
      // The menu list object is shared with the record list, so its contents are rebuilt from
      // menuLabels on every call.
      owner.fillList(owner.menuList, menuLabels);
      owner.prepareScreen(owner.menuList);
      owner.menuList.setTitle(null);
      owner.menuList.addCommand(owner.backCommand);
      owner.menuList.setCommandListener(this);
      // State 80 sends List.SELECT_COMMAND to the five-way menu switch and Back to main screen
      // state 9.
      AppState.state = 80;
      owner.menuList.setTitle(LocalizedStrings.getString(118)); // form caption
      BikeOMeter.currentScreen = owner.menuList;
      owner.display.setCurrent(owner.menuList);
   }


   /**
    * Show the list of the matching records
    */
   private void showRecordList()
   {
      long ts, te, td;
      ts = System.currentTimeMillis();
      // recordNames must already hold the search results. List row i matches owner.recordIds[i],
      // which the selection handler relies on.
      final String[] menu = owner.recordNames;
      owner.menuList.deleteAll();
      owner.prepareScreen(owner.menuList);

      owner.fillList(owner.menuList, menu);
      owner.menuList.addCommand(owner.backCommand);
      owner.menuList.setCommandListener(this);
      owner.menuList.setTitle(LocalizedStrings.getString(73)); // form caption

      // State 81 makes a selection either open the record for editing (listAction 1) or ask to
      // delete it (listAction 2).
      AppState.state = 81;
      BikeOMeter.currentScreen = owner.menuList;
      owner.display.setCurrent(owner.menuList);
      te = System.currentTimeMillis();
      td = te - ts;
   }


   /**
    * Prepare the items of the add form
    */
   public void prepareNewEntry()
   {
      String tempString;
      float tempInteger;

      // Clears a save guard left set by an earlier form, so the new form can be saved.
      busy = false;

      BikeOMeter.calendar = Calendar.getInstance();

      owner.nameField.setLabel(LocalizedStrings.getString(113) + " *");
      owner.nameField.setMaxSize(30);
      owner.nameField.addCommand(owner.saveCommand);
      owner.nameField.addCommand(owner.exitCommand);
      owner.nameField.setItemCommandListener(this);

      // Byte 0 of settings field 6 is the unit mode. Mode 0 uses the first pair of unit labels;
      // any other value uses the second pair. The numeric conversions below run only when it is
      // exactly 1.
      final byte mode = ((byte[]) BikeOMeter.dataStore.fields[6])[0];
      if (mode == 0)
      {
         owner.speedField.setLabel(LocalizedStrings.getString(74) + " (" +
            LocalizedStrings.getString(309) + ") " + " *");

         owner.altitudeField.setLabel(LocalizedStrings.getString(234) + " (" +
            LocalizedStrings.getString(313) + ") ");
      }
      else
      {
         owner.speedField.setLabel(LocalizedStrings.getString(74) + " (" +
            LocalizedStrings.getString(310) + ") " + " *");

         owner.altitudeField.setLabel(LocalizedStrings.getString(234) + " (" +
            LocalizedStrings.getString(312) + ") ");
      }

      // Mode 70 prefills the speed from highText. Stored values are km/h, so unit mode 1 divides
      // by 1.60934, e.g. "32.19" becomes 32.19 / 1.60934 ≈ 20.00 before formatting to two
      // decimals.
      if (owner.entryMode == 70)
      {
         float auxFloat = Float.parseFloat(highText);
         if (((byte[]) BikeOMeter.dataStore.fields[6])[0] == 1)
         {
            auxFloat = auxFloat / 1.60934F;
         }
         owner.speedField.setString(BikeOMeter.formatDecimals(auxFloat, 2));
         owner.nameField.setString(timestampName());
      }
      else if (owner.entryMode == 71)
      {
         // Mode 71 takes its validation bounds from the searched range and prefills the speed just
         // above the lower bound.
         minValue = Float.parseFloat(lowText);
         maxValue = Float.parseFloat(highText);
         tempInteger = Float.parseFloat(lowText);
         // A positive lower value is nudged up by 0.05, e.g. lowText "20" shows as 20.05. Zero or
         // negative values are shown unchanged.
         if (tempInteger > 0F)
         {
            tempInteger += 0.05F;
         }
         // In unit mode 1 the bounds are converted and then reparsed from their two-decimal text.
         // validateNewEntry then compares against the same rounded values the user sees in the
         // field.
         if (((byte[]) BikeOMeter.dataStore.fields[6])[0] == 1)
         {
            tempInteger = tempInteger / 1.60934F;
            minValue = minValue / 1.60934F;
            maxValue = maxValue / 1.60934F;
            tempString = BikeOMeter.formatDecimals(minValue, 2);
            minValue = Float.parseFloat(tempString);

            tempString = BikeOMeter.formatDecimals(maxValue, 2);
            maxValue = Float.parseFloat(tempString);
         }
         owner.speedField.setString(BikeOMeter.formatDecimals(tempInteger, 2));
         owner.nameField.setString(timestampName());
      }
      else
      {
         // Other modes start with an empty speed and note how long the ride has run so far.
         owner.speedField.setString(null);

         elapsedTime = (System.currentTimeMillis() - BikeOMeter.startTime); // in Milliseconds
      }

      owner.speedField.addCommand(owner.saveCommand);
      owner.speedField.addCommand(owner.exitCommand);
      owner.speedField.setItemCommandListener(this);

      owner.noteItem.setLabel(LocalizedStrings.getString(210));
      owner.noteItem.addCommand(owner.saveCommand);
      owner.noteItem.addCommand(owner.editCommand);
      owner.noteItem.addCommand(owner.exitCommand);
      owner.noteItem.setItemCommandListener(this);

      // The category resets to the first entry and the vertical choice to index 1. The direction
      // reuses the last saved index, which insertEntry stores.
      owner.categoryChoice.setSelectedIndex(0, true);
      owner.categoryChoice.addCommand(owner.saveCommand);
      owner.categoryChoice.addCommand(owner.exitCommand);
      owner.categoryChoice.setItemCommandListener(this);

      owner.directionChoice.setSelectedIndex(AppState.lastDirectionIndex, true);
      owner.directionChoice.addCommand(owner.saveCommand);
      owner.directionChoice.addCommand(owner.exitCommand);
      owner.directionChoice.setItemCommandListener(this);

      owner.verticalChoice.setSelectedIndex(1, true);
      owner.verticalChoice.addCommand(owner.saveCommand);
      owner.verticalChoice.addCommand(owner.exitCommand);
      owner.verticalChoice.setItemCommandListener(this);

      owner.altitudeField.setMaxSize(5);
      // The altitude starts from the last value typed, which insertEntry writes back. The
      // five-character limit keeps the text within Short.parseShort range.
      owner.altitudeField.setString(String.valueOf(AppState.lastAltitude));
      owner.altitudeField.addCommand(owner.saveCommand);
      owner.altitudeField.addCommand(owner.exitCommand);
      owner.altitudeField.setItemCommandListener(this);

      owner.soundItem.setLabel(LocalizedStrings.getString(296));
      owner.soundItem.addCommand(owner.saveCommand);
      owner.soundItem.addCommand(owner.soundCommand);
      owner.soundItem.addCommand(owner.exitCommand);
      owner.soundItem.setItemCommandListener(this);
      // The form starts clean so Back without user changes leaves without a confirmation.
      dirty = false;
   }


   /**
    * Prepare the add form
    */
   public void showAddForm()
   {
      // The shared form is emptied first because the picture, sound, edit and recorder screens
      // reuse the same Form.
      owner.form.deleteAll();
      owner.prepareScreen(owner.form);
      owner.form.append(owner.nameField);
      owner.form.append(owner.headerSpacer);
      owner.form.append(owner.speedField);

      owner.form.append(owner.speedSpacer);
      owner.form.append(owner.categoryChoice);
      owner.form.append(owner.categorySpacer);
      owner.form.append(owner.directionChoice);

      owner.form.append(owner.directionSpacer);
      owner.form.append(owner.verticalChoice);
      owner.form.append(owner.verticalSpacer);
      owner.form.append(owner.altitudeField);
      owner.form.append(owner.altitudeSpacer);

      // The note item gets noteText, with the bracketed placeholder string passed as the
      // alternative text.
      owner.setItemText(owner.noteItem, owner.noteText.toString(),
         "<" +
            LocalizedStrings.getString(264) +
            ">");
      owner.form.append(owner.noteItem);

      // All three return codes point at this add form. Leaving the recorder, the browser or the
      // viewers then rebuilds it instead of the edit form.
      AppState.state = 55;
      AppState.returnState = 55;
      AppState.browserReturnState = 55;
      owner.form.addCommand(owner.backCommand);
      owner.form.setCommandListener(this);
      // The state listener lets any user change on the form set dirty.
      owner.form.setItemStateListener(this);

      owner.form.setTitle(LocalizedStrings.getString(265));
      BikeOMeter.currentScreen = owner.form;
      owner.display.setCurrent(owner.form);
   }


   /**
    * Build the default waypoint name.
    *
    * @return WPT followed by the current time as hh_mm_ss
    */
   private String timestampName()
   {
      // Takes a fresh calendar so the name carries the current time rather than the time the form
      // was prepared.
      BikeOMeter.calendar = Calendar.getInstance();

      final StringBuffer buffer = new StringBuffer();
      buffer.delete(0, buffer.length());
      buffer.append("WPT");
      // Each part is zero-padded to two digits, e.g. 9:05:30 gives "WPT09_05_30".
      if (BikeOMeter.calendar.get(Calendar.HOUR_OF_DAY) < 10)
      {
         buffer.append("0");
      }
      buffer.append(BikeOMeter.calendar.get(Calendar.HOUR_OF_DAY)).append("_");
      if (BikeOMeter.calendar.get(Calendar.MINUTE) < 10)
      {
         buffer.append("0");
      }
      buffer.append(BikeOMeter.calendar.get(Calendar.MINUTE)).append("_");
      if (BikeOMeter.calendar.get(Calendar.SECOND) < 10)
      {
         buffer.append("0");
      }
      buffer.append(BikeOMeter.calendar.get(Calendar.SECOND));
      return buffer.toString();

   }


   /**
    * Prepare the items of the edit form from the loaded record
    */
   public void prepareEditEntry()
   {
      // Requires owner.record to be loaded and recordName, noteText, picturePath and soundPath
      // filled. searchForEdit and the state 81 list selection do both before calling this.
      final String format;
      owner.nameField.setLabel(LocalizedStrings.getString(113) + " *");
      owner.nameField.setMaxSize(30);
      owner.nameField.addCommand(owner.saveCommand);
      owner.nameField.setItemCommandListener(this);
      // The name comes from the copy in recordName rather than from the record, so the back
      // handler can compare the field against it.
      owner.nameField.setString(owner.recordName.toString());


      owner.noteItem.setLabel(LocalizedStrings.getString(210));
      owner.noteItem.addCommand(owner.saveCommand);
      owner.noteItem.addCommand(owner.editCommand);
      owner.noteItem.setItemCommandListener(this);

      final byte mode = ((byte[]) BikeOMeter.dataStore.fields[6])[0];

      if (mode == 0)
      {
         owner.speedItem.setLabel(LocalizedStrings.getString(74) + " (" +
            LocalizedStrings.getString(309) + ") ");
         owner.altitudeField.setLabel(LocalizedStrings.getString(234) + " (" +
            LocalizedStrings.getString(313) + ") ");
      }
      else
      {
         owner.speedItem.setLabel(LocalizedStrings.getString(74) + " (" +
            LocalizedStrings.getString(310) + ") ");
         owner.altitudeField.setLabel(LocalizedStrings.getString(234) + " (" +
            LocalizedStrings.getString(312) + ") ");

      }
      // Speed is stored as a whole part in field 1 and a cents byte in field 2. combineCents joins
      // them into one float before the unit conversion.
      float auxFloat = BikeOMeter.combineCents(((short[]) owner.record.fields[1])[0],
         ((byte[]) owner.record.fields[2])[0]);

      // The value is converted to miles and rounded through its text form, then formatted again
      // for display. The edit form shows speed read-only, in a text item rather than a field.
      if (((byte[]) BikeOMeter.dataStore.fields[6])[0] == 1)
      {
         format = BikeOMeter.formatDecimals(auxFloat / 1.60934F, 2);
         auxFloat = Float.parseFloat(format);
      }
      owner.speedItem.setText(BikeOMeter.formatDecimals(auxFloat, 2));

      // Altitude is stored in meters as a short.
      short entryAlt = ((short[]) owner.record.fields[7])[0];


      if (((byte[]) BikeOMeter.dataStore.fields[6])[0] == 1)
      {
         // The compound assignment casts back to short and truncates, e.g. 100 m * 3.2808 = 328.08
         // shows as 328 ft.
         entryAlt *= 3.2808F;
      }

      owner.altitudeField.setMaxSize(5);
      owner.altitudeField.setString(String.valueOf(entryAlt));
      owner.altitudeField.addCommand(owner.saveCommand);
      owner.altitudeField.setItemCommandListener(this);

      // The time item gets its label and commands here, but showEditForm does not append it to the
      // form.
      owner.timeItem.setLabel(LocalizedStrings.getString(105) +
         "(" +
         "hhh:mm:ss" +
         ")");
      owner.speedItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
      owner.speedItem.addCommand(owner.saveCommand);
      owner.speedItem.setItemCommandListener(this);

      owner.timeItem.addCommand(owner.saveCommand);
      owner.timeItem.setItemCommandListener(this);

      owner.categoryChoice.addCommand(owner.saveCommand);
      owner.categoryChoice.setItemCommandListener(this);

      owner.verticalChoice.addCommand(owner.saveCommand);
      owner.verticalChoice.setItemCommandListener(this);

      owner.directionChoice.addCommand(owner.saveCommand);
      owner.directionChoice.setItemCommandListener(this);

      owner.soundItem.setLabel(LocalizedStrings.getString(296));
      owner.soundItem.addCommand(owner.saveCommand);
      owner.soundItem.addCommand(owner.soundCommand);
      owner.soundItem.setItemCommandListener(this);
      // Clears changes left over from an earlier form. The record values loaded above are the
      // baseline for later comparisons.
      dirty = false;
   }


   /**
    * Prepare the edit form
    */
   public void showEditForm()
   {
      owner.form.deleteAll();
      owner.prepareScreen(owner.form);

      owner.form.append(owner.nameField);
      owner.form.append(owner.headerSpacer);
      owner.form.append(owner.speedItem);
      owner.form.append(owner.speedSpacer);
      // The choices are set from the record each time the form is built. Returning from a
      // sub-screen therefore shows the values itemStateChanged has already copied into fields 8,
      // 12 and 13.
      owner.categoryChoice.setSelectedIndex(((byte[]) owner.record.fields[8])[0], true);
      owner.form.append(owner.categoryChoice);
      owner.form.append(owner.categorySpacer);
      owner.directionChoice.setSelectedIndex(((byte[]) owner.record.fields[12])[0], true);
      owner.form.append(owner.directionChoice);

      owner.form.append(owner.directionSpacer);
      owner.verticalChoice.setSelectedIndex(((byte[]) owner.record.fields[13])[0], true);
      owner.form.append(owner.verticalChoice);
      owner.form.append(owner.verticalSpacer);
      owner.form.append(owner.altitudeField);
      owner.form.append(owner.altitudeSpacer);

      owner.setItemText(owner.noteItem, owner.noteText.toString(),
         "<" +
            LocalizedStrings.getString(264) +
            ">");

      owner.form.append(owner.noteItem);

      // State, return and browser return codes all become 56, so the sub-screens come back to the
      // edit form.
      AppState.state = 56;
      AppState.returnState = 56;
      AppState.browserReturnState = 56;
      owner.form.addCommand(owner.backCommand);
      owner.form.setCommandListener(this);
      owner.form.setItemStateListener(this);
      // The item listener lets itemStateChanged copy choice changes straight into the loaded
      // record.
      owner.form.setTitle(LocalizedStrings.getString(68));

      BikeOMeter.currentScreen = owner.form;
      owner.display.setCurrent(owner.form);
   }


   /**
    * Removes the item commands of the form.
    */
   private void removeItemCommands()
   {
      // Called on every path that leaves the add or edit form. It takes off the commands the
      // prepare methods attached, so the shared items carry none when reused elsewhere.
      owner.nameField.removeCommand(owner.saveCommand);
      owner.nameField.removeCommand(owner.exitCommand);
      owner.nameField.setItemCommandListener(this);

      owner.noteItem.removeCommand(owner.saveCommand);
      owner.noteItem.removeCommand(owner.exitCommand);
      owner.noteItem.removeCommand(owner.editCommand);
      owner.noteItem.setItemCommandListener(this);

      owner.altitudeField.removeCommand(owner.saveCommand);
      owner.altitudeField.removeCommand(owner.exitCommand);
      owner.altitudeField.setItemCommandListener(this);

      owner.speedItem.removeCommand(owner.saveCommand);
      owner.speedItem.removeCommand(owner.exitCommand);
      owner.speedItem.setItemCommandListener(this);

      owner.timeItem.removeCommand(owner.saveCommand);
      owner.timeItem.removeCommand(owner.exitCommand);
      owner.timeItem.setItemCommandListener(this);

      owner.categoryChoice.removeCommand(owner.saveCommand);
      owner.categoryChoice.removeCommand(owner.exitCommand);
      owner.categoryChoice.setItemCommandListener(this);

      owner.verticalChoice.removeCommand(owner.saveCommand);
      owner.verticalChoice.removeCommand(owner.exitCommand);
      owner.verticalChoice.setItemCommandListener(this);

      owner.directionChoice.removeCommand(owner.saveCommand);
      owner.directionChoice.removeCommand(owner.exitCommand);
      owner.directionChoice.setItemCommandListener(this);

      // The sound item also loses its sound command, which only the two prepare methods add.
      owner.soundItem.removeCommand(owner.saveCommand);
      owner.soundItem.removeCommand(owner.exitCommand);
      owner.soundItem.removeCommand(owner.soundCommand);
      owner.soundItem.setItemCommandListener(this);

   }


   /**
    * Display the picture
    *
    * @param base picture path
    */
   private void showPicture(final String base)
   {
      try
      {
         // The shared form is cleared and the state listener removed, so showing the image does
         // not mark the entry dirty.
         owner.form.deleteAll();
         owner.prepareScreen(owner.form);

         owner.form.setItemStateListener(null);
         // Loads the picture from drive "0:" scaled to 125 by 105. A failure appends the localized
         // error text to the form instead.
         owner.pictureImage =
            com.siemens.mp.lcdui.Image.createImageFromFile("0:" + base, 125, 105);
         owner.form.append(owner.headerSpacer);
         owner.form.append(owner.pictureImage);
      }
      catch (Exception error)
      {
         owner.form.append("\n\n" + LocalizedStrings.getString(274));
         error.printStackTrace();
      }

      owner.form.addCommand(owner.okCommand);
      owner.form.addCommand(owner.browseCommand);
      owner.form.addCommand(owner.backCommand);

      // State 31 lets OK or Back rebuild the add or edit form, chosen by owner.pictureReturnState,
      // and lets the browse command open the picture browser.
      AppState.state = 31;
      BikeOMeter.currentScreen = owner.form;
      owner.display.setCurrent(owner.form);

   }


   /**
    * Play the sound file
    *
    * @param listData sound path
    */
   private void playSound(final String listData)
   {
      try
      {
         owner.form.deleteAll();
         owner.prepareScreen(owner.form);

         owner.form.setItemStateListener(null);
         // Playback starts as soon as the player is realized. The file connection opened next is
         // used only to read the size.
         owner.player = Manager.createPlayer("file:///0:" + listData);
         owner.player.realize();

         owner.player.start();

         final FileConnection fs =
            (FileConnection) Connector.open("file:///0:" + listData, Connector.READ_WRITE);
         // Size is shown in units of 1000 bytes, e.g. 25600 bytes shows as 25.6.
         owner.fileSizeKb = fs.fileSize() / 1000F;
         owner.sizeItem.setText(String.valueOf(owner.fileSizeKb));

         owner.form.append(owner.headerSpacer);
         owner.form.append(owner.speedSpacer);
         owner.form.append(owner.categorySpacer);
         owner.form.append(owner.sizeItem);
      }
      catch (Exception error)
      {
         owner.form.append("\n\n" + LocalizedStrings.getString(274));
         error.printStackTrace();
      }

      owner.form.addCommand(owner.stopCommand);
      owner.form.addCommand(owner.okCommand);
      owner.form.addCommand(owner.newRecordingCommand);
      owner.form.addCommand(owner.backCommand);
      owner.form.setCommandListener(this);

      // State 40 gives Stop and Play toggling, a new recording, and OK or Back to the form named
      // by owner.soundReturnState.
      AppState.state = 40;
      owner.form.setTitle(LocalizedStrings.getString(296));
      BikeOMeter.currentScreen = owner.form;
      owner.display.setCurrent(owner.form);

   }


   public void itemStateChanged(final Item item)
   {
      // Any change while the add or edit form is active marks it dirty.
      if (AppState.state == 55 || AppState.state == 56)
      {
         dirty = true;
      }
      // In edit state 56 the selected index goes straight into the record. updateEntry therefore
      // never reads the choices, and choosing the stored value again changes nothing.
      if (item == owner.categoryChoice && AppState.state == 56)
      {
         if (((byte[]) owner.record.fields[8])[0] ==
            (byte) owner.categoryChoice.getSelectedIndex())
         {
            return;
         }

         ((byte[]) owner.record.fields[8])[0] =
            (byte) owner.categoryChoice.getSelectedIndex();
         dirty = true;
         return;
      }
      else if (item == owner.directionChoice && AppState.state == 56)
      {
         if (((byte[]) owner.record.fields[12])[0] ==
            (byte) owner.directionChoice.getSelectedIndex())
         {
            return;
         }

         ((byte[]) owner.record.fields[12])[0] =
            (byte) owner.directionChoice.getSelectedIndex();
         dirty = true;
         return;
      }
      else if (item == owner.verticalChoice && AppState.state == 56)
      {
         if (((byte[]) owner.record.fields[13])[0] ==
            (byte) owner.verticalChoice.getSelectedIndex())
         {
            return;
         }

         ((byte[]) owner.record.fields[13])[0] =
            (byte) owner.verticalChoice.getSelectedIndex();
         dirty = true;
         return;
      }
      else if (item == owner.nameField && AppState.state == 56)
      {
         if (owner.nameField.getString().trim().equals(owner.recordName.toString().trim()))
         {
            return;
         }

         dirty = true;
      }

   }


   /**
    * Edit the captured value
    *
    * @param base      field content
    * @param maxLength field char capacity
    */
   public void editText(final String base, final int maxLength)
   {
      // The maximum size is set first, so the text below is checked against the new limit.
      owner.textEditor.setMaxSize(maxLength);
      try
      {
         // The string "null" marks an empty text in these buffers, so the editor opens blank
         // instead of showing the word.
         if (base.equals("null"))
         {
            owner.textEditor.setString(null);
         }
         else
         {
            owner.textEditor.setString(base);
         }
      }
      catch (Exception ignored)
      {
         // setString throws when the text breaks the size limit or constraints, and a null base
         // throws on equals. Both cases fall back to a blank editor.
         owner.textEditor.setString(null);
      }
      owner.textEditor.addCommand(owner.okCommand);
      owner.textEditor.addCommand(owner.backCommand);
      owner.textEditor.setCommandListener(this);
      // Each caller sets a state code (46, 47 or 48) first, and the displayable commandAction uses
      // that code to route the editor's OK and Back.
      BikeOMeter.currentScreen = owner.textEditor;
      owner.display.setCurrent(owner.textEditor);
   }


   public void returnToOverview()
   {
   }


   /**
    * Manage GUI commands
    */
   public void commandAction(final Command command, final Item item)
   {
      if (AppState.state == 55 && AppState.state == 56)
      {
         dirty = true;
      }

      // The editor states are 46 for the name in edit, 48 for the note in edit and 47 for the note
      // in add. They decide which buffer the editor's OK writes and which form it returns to.
      if (item == owner.nameItem && command == owner.editCommand && AppState.state == 56)
      {
         AppState.state = 46;
         /* open the text editor for the selected field */
         editText(owner.recordName.toString(), 30);
         return;
      }
      else if (item == owner.noteItem && command == owner.editCommand && AppState.state == 56)
      {
         AppState.state = 48;
         /* open the text editor for the selected field */
         editText(owner.noteText.toString(), 250);
         return;
      }
      else if (item == owner.noteItem && command == owner.editCommand && AppState.state == 55)
      {
         AppState.state = 47;
         /* open the text editor for the selected field */
         editText(owner.noteText.toString(), 250);
         return;
      }
      else if (item == owner.pictureItem && command == owner.viewCommand && AppState.state == 55)
      {
         // A picture item still showing its bracketed placeholder has no picture attached, so the
         // browser opens. Otherwise the attached picture is displayed.
         if (owner.pictureItem.getText().trim().equals("<" +
            LocalizedStrings.getString(278) + ">"))
         {
            browsePictures();
         }
         else
         {
            owner.pictureReturnState = 55;
            showPicture(owner.newPicturePath.toString().trim());
         }
         return;
      }
      else if (item == owner.soundItem && command == owner.soundCommand && AppState.state == 55)
      {
         // A sound item showing its placeholder has no sound yet, so a fresh recorder is set up.
         // Otherwise the attached sound plays.
         if (owner.soundItem.getText().trim().equals("<" +
            LocalizedStrings.getString(298) + ">"))
         {
            prepareRecorder();
            showRecorder();
         }
         else
         {
            owner.soundReturnState = 55;
            playSound(owner.newSoundPath.toString().trim());
         }
         return;
      }
      else if (item == owner.pictureItem && command == owner.viewCommand && AppState.state == 56)
      {
         if (owner.pictureItem.getText().trim().equals("<" +
            LocalizedStrings.getString(278) + ">"))
         {
            browsePictures();
         }
         else
         {
            owner.pictureReturnState = 56;
            showPicture(owner.picturePath.toString().trim());
         }
         return;
      }
      else if (item == owner.soundItem && command == owner.soundCommand && AppState.state == 56)
      {
         if (owner.soundItem.getText().trim().equals("<" +
            LocalizedStrings.getString(298) + ">"))
         {
            prepareRecorder();
            showRecorder();
         }
         else
         {
            owner.soundReturnState = 56;
            playSound(owner.soundPath.toString().trim());
         }
         return;
      }
      else if (command == owner.saveCommand && AppState.state == 56)
      {
         validateEdit();
         return;
      }
      else if (command == owner.saveCommand && AppState.state == 55)
      {
         validateNewEntry();
         return;

      }
      else if (command == owner.exitCommand && AppState.state == 55)
      {
         // Entry mode 70 uses its own exit message. Both prompts use dialog code 55, so dismissing
         // them returns to the form.
         if (owner.entryMode == 70)
         {
            owner.showExitPrompt(LocalizedStrings.getString(199),
               LocalizedStrings.getString(89),
               (short) 55,
               this);
         }
         else
         {
            owner.showExitPrompt(LocalizedStrings.getString(199),
               LocalizedStrings.getString(81),
               (short) 55,
               this);
         }
      }
   }


   /**
    * Open the picture file browser
    */
   public void browsePictures()
   {
      try
      {
         // The menu list is prepared and its state listener removed, but the picture browser list
         // is what gets shown.
         owner.prepareScreen(owner.menuList);
         owner.menuList.setXListStateListener(null);

         int i = 0;

         // mediaFolder and rootUrl must be set before openBrowser, because listFiles reads both to
         // filter entries and add the root shortcut.
         mediaFolder = "Pictures";
         rootUrl = "file:///0:" + owner.picturesFolder.toString();
         openBrowser("file:///0:" + owner.picturesFolder.toString());
         owner.display.setCurrent(browser);
      }
      catch (Exception e)
      {
      }
   }


   /**
    * Display the selected picture
    *
    * @param listData picture path
    */
   private void previewPicture(final String listData)
   {
      // The same shared form is reused. The state listener is removed so showing the image does
      // not touch dirty.
      try
      {
         owner.form.deleteAll();
         owner.prepareScreen(owner.form);

         owner.form.setItemStateListener(null);
         owner.pictureImage =
            com.siemens.mp.lcdui.Image.createImageFromFile("0:" + listData, 125, 105);
         // The chosen path and the load result are kept in AppState. The attach command in state
         // 85 reads them, and for return code 99 it adds a waypoint only if the picture loaded.
         AppState.selectedPicture = listData;
         owner.form.append(owner.headerSpacer);
         owner.form.append(owner.pictureImage);
         AppState.pictureLoaded = true;
      }
      catch (Exception error)
      {
         AppState.pictureLoaded = false;
         error.printStackTrace();
      }

      owner.form.addCommand(owner.browseCommand);
      owner.form.addCommand(owner.attachCommand);
      owner.form.addCommand(owner.backCommand);
      owner.form.setCommandListener(this);

      // State 85 offers browse, attach and back. Back reopens the picture browser.
      AppState.state = 85;
      owner.form.setTitle(LocalizedStrings.getString(252));
      BikeOMeter.currentScreen = owner.form;
      owner.display.setCurrent(owner.form);
   }


   /**
    * Delete the informed Sound file.
    *
    * @param url Sound full path
    */
   public void deleteFile(final String url)
   {
      try
      {
         // url is the drive-relative path, such as the sounds folder plus a file name. The drive
         // prefix is added here.
         openFile = (FileConnection) Connector.open("file:///0:" + url, Connector.READ_WRITE);
         if (openFile.exists())
         {
            openFile.delete();
         }
      }
      catch (Exception e)
      {
         try
         {
            openFile.close();
         }
         catch (Exception ignored)
         {
         }
      }
   }


   /**
    * Prepare the sound record request
    */
   public void prepareRecorder()
   {
      try
      {
         try
         {
            // Player.CLOSED is 0, so a recorder that is still open is closed before it is
            // replaced. A null recorder throws here, and the inner catch skips the close.
            if (owner.recorder.getState() != 0)
            {
               owner.recorder.close();
            }
         }
         catch (Exception ignored)
         {
         }
         // A new capture player is realized before its RecordControl is requested, because
         // controls are reliably available only once a player is realized.
         owner.recorder = Manager.createPlayer("capture://audio");
         owner.recorder.realize();

         owner.recordControl = (RecordControl) owner.recorder.getControl("RecordControl");

         // Each preparation gets an empty buffer. Capture does not start until the record command
         // arrives in state 88.
         audioBuffer = new ByteArrayOutputStream();
         owner.recordControl.setRecordStream(audioBuffer);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }


   /**
    * Prepare the sound record environment
    */
   public void showRecorder()
   {
      owner.form.deleteAll();
      owner.prepareScreen(owner.form);

      // State 88 routes record, stop, exit and back. prepareRecorder must already have set up the
      // recorder and buffer.
      recording = false;
      owner.form.addCommand(owner.recordCommand);
      owner.form.addCommand(owner.exitCommand);
      owner.form.addCommand(owner.backCommand);
      owner.form.setCommandListener(this);

      AppState.state = 88;
      owner.form.setTitle(LocalizedStrings.getString(296));
      BikeOMeter.currentScreen = owner.form;
      owner.display.setCurrent(owner.form);
   }


   /**
    * Save the recorded audio to a new file and show it.
    */
   public void saveRecording()
   {
      String filePath = null;
      try
      {
         // The file gets a name from owner.makeFileName(2) plus ".amr" in the sounds folder, and
         // is created if it does not exist yet.
         filePath = owner.makeFileName(2) + ".amr";
         openFile = (FileConnection) Connector.open("file:///0:" +
            owner.soundsFolder.toString() + filePath, Connector.READ_WRITE);
         if (!openFile.exists())
         {
            openFile.create();
         }
         final OutputStream MIDIoutputStream = openFile.openOutputStream();
         // The whole captured buffer is written in one call. fileSizeKb is taken from the buffer
         // so previewSound does not read the file size again, e.g. 4500 bytes gives 4.5.
         MIDIoutputStream.write(audioBuffer.toByteArray());
         owner.fileSizeKb = audioBuffer.size() / 1000F;
         // The buffer is reset after use, so a later recording on the same recorder starts empty.
         audioBuffer.reset();
         openFile.close();
         MIDIoutputStream.close();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      // Source 1 makes Back in the preview reopen the recorder instead of the sound browser.
      soundSource = 1;
      previewSound(owner.soundsFolder.toString() + filePath);
   }


   /**
    * Clear browser items
    */
   public void clearBrowser()
   {
      // Removing Back here pairs with openBrowser adding it again, so the list keeps a single Back
      // command.
      browser.deleteAll();
      browser.removeCommand(owner.backCommand);

   }


   /**
    * Place the received path at the path StringBuffer, init the icons, add the back
    * action, and register the event listener
    *
    * @param path folder path to be opened.
    */
   public void openBrowser(final String path)
   {
      System.out.println("openBrowser");
      // currentPath is reset to the opened URL. All later up and down moves edit this buffer in
      // place.
      currentPath.delete(0, currentPath.length());
      currentPath.append(path);
      try
      {
         folderIcon = Image.createImage("/dirIcon.png");
      }
      catch (Exception ignored)
      {
      }
      clearBrowser();
      browser.addCommand(owner.backCommand);
      browser.setCommandListener(this);
      try
      {
         // The previous folder connection is closed before a new one is opened, so only one folder
         // connection stays open.
         if (browseDir != null)
         {
            browseDir.close();
         }
         browseDir =
            (FileConnection) Connector.open(path);
      }
      catch (Exception e1)
      {
         System.out.println("Error opening file");
      }
      listFiles();
   }


   /**
    * Lists the folder items
    */
   private void listFiles()
   {
      Image fileIcon = null;
      String itemString;
      byte itemCount;

      browser.deleteAll();
      // State 137 marks the browser as active for the Back handler and for the alert that follows
      // an empty folder.
      AppState.state = 137;

      itemCount = 0;
      // At the root, the first row is a shortcut named after the media folder. Selecting it opens
      // that folder directly.
      if (currentPath.toString().equals(rootUrl))
      {
         itemCount = 1;
         browser.append(mediaFolder, folderIcon);
      }

      try
      {
         final Enumeration list = browseDir.list();
         while (list.hasMoreElements())
         {
            itemString = list.nextElement().toString();
            // Only folders and the allowed extensions are shown. A trailing slash is removed from
            // folder names, and the selection handler adds it back.
            if (isListable(itemString))
            {
               fileIcon = iconFor(itemString);
               if (itemString.endsWith("/"))
               {
                  browser.append(itemString.substring(0, itemString.length() - 1), fileIcon);
               }
               else
               {
                  browser.append(itemString.substring(0, itemString.length()), fileIcon);
               }
               itemCount++;
            }
         }
      }
      catch (Exception e)
      {
         System.out.println("listFiles(): Error: " + e);
      }
      // A folder with nothing to show sends the browser back one level and shows a message with
      // code 137. Dismissing the message lists the parent.
      if (itemCount == 0)
      {
         goToParent();
         changeDirectory("..");
         owner.showMessage("", LocalizedStrings.getString(171),
            (short) 137, this);
      }
      else
      {
         BikeOMeter.currentScreen = browser;
         owner.display.setCurrent(browser);
      }
   }


   /**
    * Removes the last folder from the current path.
    */
   private void goToParent()
   {
      // Removes the last path segment in place and leaves currentPath unchanged at the root or at
      // a locked media folder.
      final String path = currentPath.toString();

      if (path.equals(rootUrl))
      {
         return;
      }
      else if ((path.equals("file:///0:/Pictures/") ||
         path.equals("file:///0:/Sounds/")) &&
         !navigatedUp)
      {
         return;
      }
      else
      {
         currentPath.reverse();
         currentPath.deleteCharAt(0);
         final int slashIndex = currentPath.toString().indexOf('/');
         currentPath.delete(0, slashIndex);
         currentPath.reverse();
      }
   }


   private boolean isListable(final String itemString)
   {
      // The match is case-sensitive: names must end in lower-case ".amr", ".mid" or ".wav" here,
      // and ".png" or ".jpg" below. A name ending in "/" is a folder and is always listed.
      if (mediaFolder.equals("Sounds"))
      {
         if (!itemString.endsWith("/") &&
            !itemString.endsWith(".amr") &&
            !itemString.endsWith(".mid") &&
            !itemString.endsWith(".wav"))
         {
            return false;
         }
         return true;
      }
      else
      {
         if (!itemString.endsWith("/") &&
            !itemString.endsWith(".png") &&
            !itemString.endsWith(".jpg"))
         {
            return false;
         }
         return true;
      }
   }


   private Image iconFor(final String path)
   {
      try
      {
         if (path.endsWith("/"))
         {
            return folderIcon;
         }
         // The extension is everything after the first dot, e.g. "ride.png" gives "png". Each call
         // loads a fresh icon image from the resources.
         final String extension = path.substring(path.indexOf('.') + 1, path.length());
         if (extension.equals("png"))
         {
            return Image.createImage("/pngIcon.png");
         }
         else if (extension.equals("jpg"))
         {
            return Image.createImage("/jpgIcon.png");
         }
         else if (extension.equals("amr"))
         {
            return Image.createImage("/amrIcon.png");
         }
         else if (extension.equals("mid"))
         {
            return Image.createImage("/midIcon.png");
         }
         else if (extension.equals("wav"))
         {
            return Image.createImage("/wavIcon.png");
         }
         else
         {
            return null;
         }
      }
      catch (Exception e)
      {
         System.out.println("setIcon(): creating images");
         return null;
      }
   }


   private String changeDirectory(final String folder)
   {
      // ".." reopens the connection at currentPath, which goToParent has already shortened,
      // instead of moving the connection relatively.
      if (folder.equals(".."))
      {
         try
         {
            final String path = currentPath.toString();
            browseDir.close();
            browseDir = (FileConnection) Connector.open(path);
         }
         catch (IllegalArgumentException e)
         {
            System.out.println("IllegalArgumentException");
         }
         catch (IOException e)
         {
            System.out.println("IOException");
         }
      }
      else
      {
         try
         {
            // Any other name moves the connection into that child folder. A failure is taken to
            // mean the selection is a file, and "file" is returned.
            browseDir.setFileConnection(folder);
         }
         catch (Exception e)
         {
            System.out.println("setFileConnectionURL(): Error: " + e);
            return "file";
         }
      }
      System.out.println("dir: " + browseDir.getURL());
      return "dir";
   }


   /**
    * Open the sound file browser
    */
   private void browseSounds()
   {
      try
      {
         owner.prepareScreen(owner.menuList);
         owner.menuList.setXListStateListener(null);

         int i = 0;

         // Sets the sound filter and root before opening, the same order browsePictures needs.
         mediaFolder = "Sounds";
         rootUrl = "file:///0:" + owner.soundsFolder.toString();
         openBrowser("file:///0:" + owner.soundsFolder.toString());
         BikeOMeter.currentScreen = browser;
         owner.display.setCurrent(browser);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }


   /**
    * Display the selected sound
    *
    * @param listData sound path
    */
   private void previewSound(final String listData)
   {
      try
      {
         owner.form.deleteAll();
         owner.prepareScreen(owner.form);
         owner.form.setItemStateListener(null);

         // The chosen path and load result are kept for the state 90 OK handler, which attaches
         // the sound or adds a waypoint.
         AppState.selectedSound = listData;
         // -1 means the size is not yet known. A list pick sets it before calling here, and
         // saveRecording has already filled it from the buffer.
         if (owner.fileSizeKb == -1F)
         {

            final FileConnection fs =
               (FileConnection) Connector.open("file:///0:" + listData, Connector.READ_WRITE);
            owner.fileSizeKb = fs.fileSize() / 1000F;
         }
         owner.sizeItem.setText(String.valueOf(owner.fileSizeKb));
         // The player is only realized, not started. The play command in state 90 starts it.
         owner.player = Manager.createPlayer("file:///0:" + listData);
         AppState.soundLoaded = true;
         owner.player.realize();

         owner.form.append(owner.headerSpacer);
         owner.form.append(owner.speedSpacer);
         owner.form.append(owner.categorySpacer);
         owner.form.append(owner.sizeItem);
      }
      catch (Exception error)
      {
         AppState.soundLoaded = false;
         error.printStackTrace();
      }

      owner.form.addCommand(owner.playCommand);
      owner.form.addCommand(owner.deleteCommand);
      owner.form.addCommand(owner.okCommand);
      owner.form.addCommand(owner.listCommand);
      owner.form.addCommand(owner.newRecordingCommand);
      owner.form.addCommand(owner.backCommand);
      owner.form.setCommandListener(this);

      // State 90 offers play, delete, OK, list, new recording and back for this preview.
      AppState.state = 90;
      owner.form.setTitle(LocalizedStrings.getString(296));
      BikeOMeter.currentScreen = owner.form;
      owner.display.setCurrent(owner.form);
   }


   /**
    * Looks up the records between the low and the high value for editing.
    *
    * @return success or error
    */
   public byte searchForEdit()
   {
      byte code = AppState.RESULT_OK;
      float lowEntry = 0;
      float highEntry = 0;

      try
      {
         // Unparsable bounds count as zero matches, which ends in RESULT_ERROR below.
         lowEntry = Float.parseFloat(lowText);
         highEntry = Float.parseFloat(highText);
         owner.matchCount = owner.record.countInRange(store, lowEntry, highEntry);
      }
      catch (Exception e)
      {
         owner.matchCount = 0;
      }

      // A single match is loaded at once and its texts are copied into the owner buffers.
      // openSearchResult then opens the edit form without a list.
      if (owner.matchCount == 1)
      {
         try
         {
            owner.recordNames = new String[owner.matchCount];
            owner.recordIds = new int[owner.matchCount];
            owner.record.listInRange(store, lowEntry, highEntry, owner.recordIds, owner.recordNames);

            owner.record.clear();

            owner.selectedIndex = 0;
            owner.record.load(store, owner.recordIds[owner.selectedIndex]);
            owner.selectedId = owner.recordIds[owner.selectedIndex];
            owner.recordName.delete(0, owner.recordName.length());
            owner.noteText.delete(0, owner.noteText.length());
            owner.picturePath.delete(0, owner.picturePath.length());
            owner.soundPath.delete(0, owner.soundPath.length());
            owner.detailText.delete(0, owner.detailText.length());

            owner.recordName.append(((StringBuffer) owner.record.fields[0]).toString());
            owner.noteText.append(((StringBuffer) owner.record.fields[9]).toString());
            owner.picturePath.append(((StringBuffer) owner.record.fields[10]).toString());
            owner.soundPath.append(((StringBuffer) owner.record.fields[11]).toString());

            // Origin 73 makes leaving or saving the edit form return to main screen state 9 and
            // write through owner.record rather than the tour store.
            owner.editOrigin = 73;

            return code;
         }
         catch (Exception e)
         {
            code = AppState.RESULT_ERROR;
         }
      }
      else if (owner.matchCount != 0 && owner.matchCount != 1)
      {
         try
         {
            owner.recordNames = new String[owner.matchCount];
            owner.recordIds = new int[owner.matchCount];
            owner.record.listInRange(store, lowEntry, highEntry, owner.recordIds, owner.recordNames);
            AppState.listAction = 1;
         }
         catch (Exception e)
         {
            code = AppState.RESULT_ERROR;
         }
      }
      else
      {
         code = AppState.RESULT_ERROR;
      }

      return code;

   }


   /**
    * Looks up the records between the low and the high value for deleting.
    *
    * @return success or error
    */
   public byte searchForDelete()
   {
      byte code = AppState.RESULT_OK;
      float lowEntry = 0;
      float highEntry = 0;

      try
      {
         lowEntry = Float.parseFloat(lowText);
         highEntry = Float.parseFloat(highText);
         owner.matchCount = owner.record.countInRange(store, lowEntry, highEntry);
      }
      catch (Exception e)
      {
         owner.matchCount = 0;
      }
      // Any number of matches builds the list. listAction 2 turns a selection into a delete
      // confirmation.
      if (owner.matchCount != 0)
      {
         try
         {
            owner.recordNames = new String[owner.matchCount];
            owner.recordIds = new int[owner.matchCount];
            owner.record.listInRange(store, lowEntry, highEntry, owner.recordIds, owner.recordNames);
            AppState.listAction = 2;
            return code;
         }
         catch (Exception e)
         {
            code = AppState.RESULT_ERROR;
         }
      }
      else
      {
         code = AppState.RESULT_ERROR;
      }
      return code;

   }


   public void openSearchResult()
   {
      // Relies on the earlier searchForEdit call: one match goes straight to the form that search
      // already loaded.
      if (owner.matchCount == 1)
      {
         prepareEditEntry();
         showEditForm();
      }
      else
      {
         AppState.listAction = 1;
         showRecordList();
      }
   }


   public void openDeleteList()
   {
      AppState.listAction = 2;
      showRecordList();
   }


   public void showEmptyMessage()
   {
      // Dialog code 80 makes the message's dismissal return to main screen state 9.
      owner.showMessage("", LocalizedStrings.getString(279),
         (short) 80, this);
   }


   /**
    * Manage the selection for the form options
    */
   public void commandAction(final Command command, final Displayable displayable)
   {
      String auxString;
      String selectedFile;
      String folderPath;
      String targetPath;
      // Branches are tested in order and each one returns, so the first condition matching the
      // command plus state (or dialogState for dialogs) decides the action.
      if (command == owner.backCommand && AppState.state == 80)
      {
         System.gc();
         BikeOMeter.mainScreen.setState((short) -1, (short) 9);
         BikeOMeter.currentScreen = BikeOMeter.mainScreen;
         owner.display.setCurrent(BikeOMeter.mainScreen);
         return;
      }
      else if (command == List.SELECT_COMMAND &&
         AppState.state == 80)
      {
         // Index order follows menuLabels.
         switch (owner.menuList.getSelectedIndex())
         {
            case 0:
               BikeOMeter.notifier.getTrackScreen().reset();
               BikeOMeter.notifier.getTrackScreen().show();
               break;
            case 1:
               // Case 1 builds a table name from the ride name plus "_marker", creates the table
               // and switches the main screen to state 18. The menu list is kept as the home
               // screen.
               CockpitCanvas.homeDisplayable = owner.menuList;
               final String markerName =
                  BikeOMeter.rideData.name + "_marker";
               BikeOMeter.settings.createTable(BikeOMeter.database, markerName);
               CockpitCanvas.tourName = markerName;
               BikeOMeter.mainScreen.setState((short) -1, (short) 18);
               BikeOMeter.currentScreen = BikeOMeter.mainScreen;
               owner.display.setCurrent(BikeOMeter.mainScreen);
               break;
            case 2:
               // Case 2 resets the add-form buffers to the "null" marker and picks entry mode 71
               // before preparing and showing the add form.
               owner.nameField.setString(null);
               owner.noteText.delete(0, owner.noteText.length());
               owner.noteText.append("null");
               owner.altitudeField.setString(null);
               owner.newPicturePath.delete(0, owner.newPicturePath.length());
               owner.newPicturePath.append("null");
               owner.newSoundPath.delete(0, owner.newSoundPath.length());
               owner.newSoundPath.append("null");
               owner.entryMode = 71;
               prepareNewEntry();
               showAddForm();
               break;
            case 3:
               BikeOMeter.mainScreen.setState((short) -1, (short) 32);
               break;
            case 4:
               BikeOMeter.mainScreen.setState((short) -1, (short) 34);
               break;
         }

         return;
      }
      else if ((command == owner.promptOk ||
         command == owner.promptDismiss) &&
            AppState.dialogState == 80)
      {
         BikeOMeter.mainScreen.setState((short) -1, (short) 9);
         BikeOMeter.currentScreen = BikeOMeter.mainScreen;
         owner.display.setCurrent(BikeOMeter.mainScreen);
         return;
      }
      else if (command == List.SELECT_COMMAND &&
         AppState.state == 81)
      {
         // The row index selects the id from recordIds, in the same order showRecordList listed
         // the names.
         owner.selectedIndex = (byte) owner.menuList.getSelectedIndex();
         if (AppState.listAction == 1)
         {
            owner.record.clear();
            owner.record.load(store, owner.recordIds[owner.selectedIndex]);
            owner.selectedId = owner.recordIds[owner.selectedIndex];
            owner.recordName.delete(0, owner.recordName.length());
            owner.noteText.delete(0, owner.noteText.length());
            owner.picturePath.delete(0, owner.picturePath.length());
            owner.soundPath.delete(0, owner.soundPath.length());
            owner.detailText.delete(0, owner.detailText.length());

            owner.recordName.append(((StringBuffer) owner.record.fields[0]).toString());
            owner.noteText.append(((StringBuffer) owner.record.fields[9]).toString());
            owner.picturePath.append(((StringBuffer) owner.record.fields[10]).toString());
            owner.soundPath.append(((StringBuffer) owner.record.fields[11]).toString());

            owner.editOrigin = 73;

            prepareEditEntry();
            showEditForm();
         }
         else if (AppState.listAction == 2)
         {
            owner.showConfirm(LocalizedStrings.getString(270),
               null,
               (short) 81,
               this,
               true);
         }

         return;
      }
      else if ((command == owner.alertOk || command == owner.alertDismiss) &&
         AppState.dialogState == 80)
      {
         System.gc();
         BikeOMeter.mainScreen.setState((short) -1, (short) 9);
         BikeOMeter.currentScreen = BikeOMeter.mainScreen;
         owner.display.setCurrent(BikeOMeter.mainScreen);
         return;
      }
      else if (command == owner.confirmYes && AppState.dialogState == 81)
      {
         // Record id 2 is not deleted. A message with code 80 returns to the main screen instead.
         if (owner.recordIds[owner.selectedIndex] == 2)
         {
            owner.showMessage("", LocalizedStrings.getString(269),
               (short) 80, this);
            return;
         }
         try
         {
            // A failed delete is ignored, and both outcomes return to main screen state 9.
            owner.record.delete(store, owner.recordIds[owner.selectedIndex]);
            System.gc();
         }
         catch (Exception ignored)
         {
         }
         BikeOMeter.mainScreen.setState((short) -1, (short) 9);
         BikeOMeter.currentScreen = BikeOMeter.mainScreen;
         owner.display.setCurrent(BikeOMeter.mainScreen);
         return;
      }
      else if (command == owner.confirmNo && AppState.dialogState == 81)
      {
         System.gc();
         BikeOMeter.mainScreen.setState((short) -1, (short) 9);
         BikeOMeter.currentScreen = BikeOMeter.mainScreen;
         owner.display.setCurrent(BikeOMeter.mainScreen);
         return;
      }
      else if (command == owner.confirmCancel && AppState.dialogState == 81)
      {
         // Cancel goes back to the record list without changing anything.
         BikeOMeter.currentScreen = owner.menuList;
         owner.display.setCurrent(owner.menuList);
         return;
      }
      else if (command == owner.backCommand && AppState.state == 81)
      {
         showMainMenu();
         return;
      }
      else if (command == owner.browseCommand && AppState.state == 82)
      {
         browsePictures();
         return;
      }
      else if (command == owner.recordCommand && AppState.state == 88)
      {
         // Record is replaced by stop and the recording item is shown. The control starts
         // recording before the player starts, so capture begins writing into audioBuffer.
         owner.form.removeCommand(owner.recordCommand);
         owner.form.append(owner.headerSpacer);
         owner.form.append(owner.speedSpacer);

         owner.form.append(owner.recordingItem);

         owner.form.addCommand(owner.stopCommand);
         try
         {
            owner.recordControl.startRecord();
            owner.recorder.start();
            recording = true;
         }
         catch (Exception error)
         {
         }
         return;
      }
      else if (command == owner.stopCommand && AppState.state == 88)
      {
         try
         {
            // commit finishes writing to audioBuffer before the recorder closes. saveRecording
            // then writes the file and opens its preview.
            owner.recordControl.commit();
            owner.recorder.close();
         }
         catch (Exception e)
         {
         }
         saveRecording();
         return;
      }
      else if (command == List.SELECT_COMMAND &&
         AppState.state == 84)
      {
         // In states 84 and 89 the list text is a file name, so the picture or sound folder path
         // is added in front of it.
         pictureSource = 2;
         selectedFile =
            owner.menuList.getString(owner.menuList.getSelectedIndex());
         folderPath = owner.picturesFolder.toString();
         targetPath = folderPath + selectedFile;
         previewPicture(targetPath);
         return;
      }
      else if (command == List.SELECT_COMMAND &&
         AppState.state == 89)
      {
         soundSource = 2;
         // Clearing the size to -1 makes previewSound read it from the file.
         owner.fileSizeKb = -1F;
         selectedFile =
            owner.menuList.getString(owner.menuList.getSelectedIndex());
         folderPath = owner.soundsFolder.toString();
         targetPath = folderPath + selectedFile;
         previewSound(targetPath);
         return;
      }
      else if (command == owner.browseCommand && AppState.state == 85)
      {
         browsePictures();
         return;
      }
      else if (command == owner.listCommand && AppState.state == 90)
      {
         // browserReturnState 90 makes Back at the browser root return to this preview form.
         AppState.browserReturnState = 90;
         browseSounds();
         return;
      }
      else if (command == owner.deleteCommand && AppState.state == 90)
      {
         // After the file is deleted, any recording in progress is committed and closed, and a
         // fresh recorder is prepared so a new sound can be made.
         deleteFile(AppState.selectedSound);
         try
         {
            owner.recordControl.commit();
            owner.recorder.close();
         }
         catch (Exception e)
         {
         }
         prepareRecorder();
         showRecorder();
         return;
      }
      else if (command == owner.newRecordingCommand && AppState.state == 90)
      {
         try
         {
            owner.recordControl.commit();
            owner.recorder.close();
         }
         catch (Exception e)
         {
         }
         prepareRecorder();
         showRecorder();
         return;
      }
      else if (command == owner.backCommand && AppState.state == 90)
      {
         try
         {
            owner.player.stop();
            owner.player.close();
         }
         catch (Exception e)
         {
         }
         // Source 1 means the sound came from the recorder, so Back reopens it. Otherwise the
         // sound browser reopens.
         if (soundSource == 1)
         {
            prepareRecorder();
            showRecorder();
         }
         else
         {
            browseSounds();
         }

         return;
      }
      else if (command == owner.stopCommand && AppState.state == 90)
      {
         try
         {
            owner.player.stop();
            owner.form.removeCommand(owner.stopCommand);
            owner.form.addCommand(owner.playCommand);
         }
         catch (Exception e)
         {
         }
         return;
      }
      else if (command == owner.playCommand && AppState.state == 90)
      {
         try
         {
            owner.player.start();
            owner.form.removeCommand(owner.playCommand);
            owner.form.addCommand(owner.stopCommand);
         }
         catch (Exception e)
         {
         }
         return;
      }
      else if (command == owner.backCommand && AppState.state == 85)
      {
         browsePictures();
         return;
      }
      else if (command == owner.backCommand && AppState.state == 89)
      {
         showRecorder();
         return;
      }
      else if (command == owner.backCommand &&
         (AppState.state == 88 ||
            AppState.state == 82))
      {
         // stop and free all audio before leaving
         try
         {
            if (owner.player != null)
            {
               owner.player.close();
            }
            if (owner.recorder != null)
            {
               owner.recorder.close();
            }
         }
         catch (Exception e)
         {
         }

         owner.recordControl = null;

         owner.mediaControl = null;

         owner.player = null;
         owner.recorder = null;
         System.gc();

         // returnState chooses where to go: 56 is the edit form, 55 the add form, 21 or 22 refresh
         // the tour screen, and 99 or 100 set main screen state 3.
         if (AppState.returnState == 56)
         {
            showEditForm();
         }
         else if (AppState.returnState == 55)
         {
            showAddForm();
         }
         else if (AppState.returnState == 57)
         {
            returnToOverview();
         }
         else if (AppState.returnState == 21 ||
            AppState.returnState == 22)
         {
            owner.getTourScreen().refresh();
         }
         else if (AppState.returnState == 99 || AppState.returnState == 100)
         {
            BikeOMeter.mainScreen.setState((short) -1, (short) 3);
            BikeOMeter.currentScreen = BikeOMeter.mainScreen;
            owner.display.setCurrent(BikeOMeter.mainScreen);
         }
         System.gc();
         return;
      }
      else if (command == owner.attachCommand && AppState.state == 85)
      {
         // The preview player is closed before the attached picture is stored for the screen named
         // by returnState.
         try
         {
            if (owner.player != null)
            {
               owner.player.close();
            }
            owner.mediaControl = null;
            owner.player = null;
         }
         catch (Exception ignored)
         {
         }
         System.gc();

         // In the edit form the picture goes into the record copy and marks the form dirty. The
         // add form stores it in newPicturePath.
         if (AppState.returnState == 56)
         {
            owner.picturePath.delete(0, owner.picturePath.length());
            owner.picturePath.append(AppState.selectedPicture);
            dirty = true;
            showEditForm();
            owner.display.setCurrentItem(owner.pictureItem);
         }
         else if (AppState.returnState == 55)
         {
            owner.newPicturePath.delete(0, owner.newPicturePath.length());
            owner.newPicturePath.append(AppState.selectedPicture);
            showAddForm();
            owner.display.setCurrentItem(owner.pictureItem);
         }
         else if (AppState.returnState == 57)
         {
            returnToOverview();
         }
         else if (AppState.returnState == 21)
         {
            owner.tourPicturePath.delete(0, owner.tourPicturePath.length());
            owner.tourPicturePath.append(AppState.selectedPicture);
            owner.pictureItem.setText(LocalizedStrings.getString(126));
            owner.mediaChanged = true;
            owner.getTourScreen().refresh();
            owner.display.setCurrentItem(owner.pictureItem);
         }
         else if (AppState.returnState == 99)
         {
            // For return code 99 a loaded picture either opens a new waypoint or is added to the
            // last one. A new waypoint is made only when the distance since the last one exceeds
            // CockpitCanvas.changeThreshold.
            if (AppState.pictureLoaded)
            {
               AppState.pictureLoaded = false;
               if (CockpitCanvas.distanceNow - CockpitCanvas.lastDistance >
                  CockpitCanvas.changeThreshold)
               {
                  CockpitCanvas.lastDistance = CockpitCanvas.distanceNow;
                  // A new waypoint gets the picture and the "null" sound marker, and lastDistance
                  // moves to the current distance.
                  CockpitCanvas.tourResult =
                     WaypointStore.addWaypoint(CockpitCanvas.tourResult,
                        CockpitCanvas.distanceNow,
                        CockpitCanvas.currentMode,
                        CockpitCanvas.baseIndex,
                        CockpitCanvas.secondIndex,
                        AppState.selectedPicture,
                        "null");
                  BikeOMeter.mainScreen.setState((short) -1, (short) 4);
                  owner.showNotice(LocalizedStrings.getString(223) + " " +
                     LocalizedStrings.getString(252),
                     LocalizedStrings.getString(68),
                     BikeOMeter.mainScreen, 500);
               }
               else
               {
                  WaypointStore.editLastWaypoint(CockpitCanvas.tourResult,
                     CockpitCanvas.noValue,
                     CockpitCanvas.noValue,
                     CockpitCanvas.noValue,
                     AppState.selectedPicture,
                     null);
                  BikeOMeter.mainScreen.setState((short) -1, (short) 4);
                  owner.showNotice(LocalizedStrings.getString(280),
                     LocalizedStrings.getString(68),
                     BikeOMeter.mainScreen,
                     500);
               }
            }
            else
            {
               BikeOMeter.mainScreen.setState((short) -1, (short) 4);
               BikeOMeter.currentScreen = BikeOMeter.mainScreen;
               owner.display.setCurrent(BikeOMeter.mainScreen);
            }
         }

         return;
      }
      else if (command == owner.okCommand && AppState.state == 90)
      {
         // Handles the sound the same way the attach command handles pictures. The player is
         // stopped before it is closed because it may still be playing.
         try
         {
            if (owner.player != null)
            {
               owner.player.stop();
               owner.player.close();
            }
         }
         catch (Exception e)
         {
         }
         owner.recordControl = null;
         owner.player = null;
         System.gc();

         if (AppState.returnState == 56)
         {
            owner.soundPath.delete(0, owner.soundPath.length());
            owner.soundPath.append(AppState.selectedSound);
            dirty = true;
            showEditForm();
            owner.display.setCurrentItem(owner.soundItem);
         }
         else if (AppState.returnState == 55)
         {
            owner.newSoundPath.delete(0, owner.newSoundPath.length());
            owner.newSoundPath.append(AppState.selectedSound);
            showAddForm();
            owner.display.setCurrentItem(owner.soundItem);
         }
         else if (AppState.returnState == 57)
         {
            returnToOverview();
         }
         else if (AppState.returnState == 21)
         {
            owner.tourSoundPath.delete(0, owner.tourSoundPath.length());
            owner.tourSoundPath.append(AppState.selectedSound);
            owner.soundItem.setText(LocalizedStrings.getString(227));
            owner.mediaChanged = true;
            owner.getTourScreen().refresh();
            owner.display.setCurrentItem(owner.soundItem);
         }
         else if (AppState.returnState == 99)
         {
            if (AppState.soundLoaded)
            {
               AppState.soundLoaded = false;
               // New waypoints carry the "null" picture marker and the chosen sound. Otherwise the
               // sound is added to the last waypoint.
               if (CockpitCanvas.distanceNow - CockpitCanvas.lastDistance >
                  CockpitCanvas.changeThreshold)
               {
                  CockpitCanvas.lastDistance = CockpitCanvas.distanceNow;
                  CockpitCanvas.tourResult =
                     WaypointStore.addWaypoint(CockpitCanvas.tourResult,
                        CockpitCanvas.distanceNow,
                        CockpitCanvas.currentMode,
                        CockpitCanvas.baseIndex,
                        CockpitCanvas.secondIndex,
                        "null",
                        AppState.selectedSound);
                  BikeOMeter.mainScreen.setState((short) -1, (short) 4);
                  owner.showNotice(LocalizedStrings.getString(281),
                     LocalizedStrings.getString(68),
                     BikeOMeter.mainScreen,
                     500);
                  CockpitCanvas.lastDistance = CockpitCanvas.distanceNow;
               }
               else
               {
                  WaypointStore.editLastWaypoint(CockpitCanvas.tourResult,
                     CockpitCanvas.noValue,
                     CockpitCanvas.noValue,
                     CockpitCanvas.noValue,
                     null,
                     AppState.selectedSound);
                  BikeOMeter.mainScreen.setState((short) -1, (short) 4);
                  owner.showNotice(LocalizedStrings.getString(302),
                     LocalizedStrings.getString(68),
                     BikeOMeter.mainScreen,
                     500);
               }
            }
            else
            {
               BikeOMeter.mainScreen.setState((short) -1, (short) 4);
               BikeOMeter.currentScreen = BikeOMeter.mainScreen;
               owner.display.setCurrent(BikeOMeter.mainScreen);
            }
         }
         return;
      }
      else if (command == owner.okCommand && AppState.state == 46 ||
         command == owner.confirmYes &&
            AppState.dialogState == 46)
      {
         /* get that info and refresh the GUI */
         owner.recordName.delete(0, owner.recordName.length());
         // A blank name is stored as the "null" marker. Either way the form is marked dirty and
         // focus returns to the name item.
         if (owner.textEditor.getString().trim().length() > 0)
         {
            owner.recordName.append(owner.textEditor.getString());
         }
         else
         {
            owner.recordName.append("null");
         }
         dirty = true;
         owner.nameItem.setText(owner.recordName.toString());
         AppState.state = 56;

         BikeOMeter.currentScreen = owner.form;
         owner.display.setCurrent(owner.form);
         owner.display.setCurrentItem(owner.nameItem);
         return;
      }
      else if (command == owner.backCommand && AppState.state == 46)
      {
         // Trimmed text equal to the stored name returns without asking. Otherwise dialog 46
         // offers save (Yes), discard (No) or back to the editor (Cancel).
         if (owner.recordName.toString().trim().equals(owner.textEditor.getString().trim()))
         {
            AppState.state = 56;
            BikeOMeter.currentScreen = owner.form;
            owner.display.setCurrent(owner.form);
            return;
         }
         else
         {
            owner.showConfirm(LocalizedStrings.getString(130),
               null,
               (short) 46,
               this,
               true);
            return;
         }
      }
      else if (command == owner.confirmNo &&
         AppState.dialogState == 46)
      {
         AppState.state = 56;
         BikeOMeter.currentScreen = owner.form;
         owner.display.setCurrent(owner.form);
         return;
      }
      else if (command == owner.confirmCancel &&
         AppState.dialogState == 46)
      {
         BikeOMeter.currentScreen = owner.textEditor;
         owner.display.setCurrent(owner.textEditor);
         return;
      }
      else if (command == owner.okCommand && AppState.state == 48 ||
         command == owner.confirmYes &&
            AppState.dialogState == 48)
      {
         /* get that info and refresh the GUI */
         owner.noteText.delete(0, owner.noteText.length());
         // A blank note becomes the "null" marker. State 56 returns to the edit form with focus on
         // the note.
         if (owner.textEditor.getString().trim().length() > 0)
         {
            owner.noteText.append(owner.textEditor.getString());
         }
         else
         {
            owner.noteText.append("null");
         }
         owner.setItemText(owner.noteItem, owner.noteText.toString(),
            "<" +
               LocalizedStrings.getString(264) +
               ">");
         dirty = true;
         AppState.state = 56;

         BikeOMeter.currentScreen = owner.form;
         owner.display.setCurrent(owner.form);
         owner.display.setCurrentItem(owner.noteItem);
         return;
      }
      else if (command == owner.backCommand && AppState.state == 48)
      {
         // Same change check as for the name, with dialog code 48 for the note in edit.
         if (owner.noteText.toString().trim().equals(owner.textEditor.getString().trim()))
         {
            AppState.state = 56;
            BikeOMeter.currentScreen = owner.form;
            owner.display.setCurrent(owner.form);
            return;
         }
         else
         {
            owner.showConfirm(LocalizedStrings.getString(130),
               null,
               (short) 48,
               this,
               true);
            return;
         }
      }
      else if (command == owner.confirmCancel &&
         AppState.dialogState == 48)
      {
         BikeOMeter.currentScreen = owner.textEditor;
         owner.display.setCurrent(owner.textEditor);
         return;
      }
      else if (command == owner.confirmNo &&
         AppState.dialogState == 48)
      {
         AppState.state = 56;
         BikeOMeter.currentScreen = owner.form;
         owner.display.setCurrent(owner.form);
         return;
      }
      else if (command == owner.okCommand && AppState.state == 47 ||
         command == owner.confirmYes &&
            AppState.dialogState == 47)
      {
         /* get that info and refresh the GUI */
         owner.noteText.delete(0, owner.noteText.length());
         // The add-form note follows the same rules and returns to state 55.
         if (owner.textEditor.getString().trim().length() > 0)
         {
            owner.noteText.append(owner.textEditor.getString());
         }
         else
         {
            owner.noteText.append("null");
         }
         owner.setItemText(owner.noteItem, owner.noteText.toString(),
            "<" +
               LocalizedStrings.getString(264) +
               ">");
         dirty = true;
         AppState.state = 55;

         BikeOMeter.currentScreen = owner.form;
         owner.display.setCurrent(owner.form);
         owner.display.setCurrentItem(owner.noteItem);
         return;
      }
      else if (command == owner.backCommand && AppState.state == 47)
      {
         // Dialog code 47 keeps the confirmation answers on the add-form path.
         if (owner.noteText.toString().trim().equals(owner.textEditor.getString().trim()))
         {
            AppState.state = 55;
            BikeOMeter.currentScreen = owner.form;
            owner.display.setCurrent(owner.form);
            return;
         }
         else
         {
            owner.showConfirm(LocalizedStrings.getString(130),
               null,
               (short) 47,
               this,
               true);
            return;
         }
      }
      else if (command == owner.confirmNo &&
         AppState.dialogState == 47)
      {
         AppState.state = 55;
         BikeOMeter.currentScreen = owner.form;
         owner.display.setCurrent(owner.form);
         return;
      }
      else if (command == owner.confirmCancel &&
         AppState.dialogState == 47)
      {
         BikeOMeter.currentScreen = owner.textEditor;
         owner.display.setCurrent(owner.textEditor);
         return;
      }
      else if (command == owner.backCommand && AppState.state == 55)
      {
         // Unsaved changes ask first with dialog 55. Without changes the form is left according to
         // the entry mode: 70 to the marker screen, 71 to main screen state 9, any other to the
         // tour screen.
         if (dirty)
         {
            owner.showConfirm(LocalizedStrings.getString(130),
               null,
               (short) 55,
               this,
               true);
            return;
         }
         else
         {
            removeItemCommands();
            if (owner.entryMode == 70)
            {
               owner.getMarkerScreen().show();
               return;
            }
            else if (owner.entryMode == 71)
            {
               BikeOMeter.mainScreen.setState((short) -1, (short) 9);
               BikeOMeter.currentScreen = BikeOMeter.mainScreen;
               owner.display.setCurrent(BikeOMeter.mainScreen);
               return;
            }

            AppState.entryDone = false;
            owner.getTourScreen().show(0, AppState.entryDone);

            return;
         }
      }
      else if (command == owner.backCommand && AppState.state == 56)
      {
         // The name field is compared with the stored name directly, so a changed name always
         // counts as a change even if no state event marked it.
         if (!owner.recordName.toString().equals(owner.nameField.getString()))
         {
            dirty = true;
         }
         if (dirty)
         {
            owner.showConfirm(LocalizedStrings.getString(130),
               null,
               (short) 56,
               this,
               true);
            return;
         }
         else
         {
            removeItemCommands();
            // Origin 73 came from a record search and returns to the main screen. Other origins
            // return to the tour screen in AppState.tourMode.
            if (owner.editOrigin == 73)
            {
               BikeOMeter.mainScreen.setState((short) -1, (short) 9);
               BikeOMeter.currentScreen = BikeOMeter.mainScreen;
               owner.display.setCurrent(BikeOMeter.mainScreen);
               return;
            }
            AppState.entryDone = false;
            owner.getTourScreen().show(AppState.tourMode, AppState.entryDone);
            return;

         }
      }
      else if (command == owner.confirmYes &&
         AppState.dialogState == 55)
      {
         // Yes runs the normal validation, which may still stop on a field error or ask about
         // overwriting.
         validateNewEntry();
         return;
      }
      else if (command == owner.confirmNo &&
         AppState.dialogState == 55)
      {
         removeItemCommands();
         if (owner.entryMode == 70)
         {
            owner.getMarkerScreen().show();
            return;
         }
         else if (owner.entryMode == 71)
         {
            BikeOMeter.mainScreen.setState((short) -1, (short) 9);
            BikeOMeter.currentScreen = BikeOMeter.mainScreen;
            owner.display.setCurrent(BikeOMeter.mainScreen);
            return;
         }
         AppState.entryDone = false;
         owner.getTourScreen().show(0, AppState.entryDone);
         return;
      }
      else if (command == owner.confirmCancel &&
         (AppState.dialogState == 56 ||
            AppState.dialogState == 55))
      {
         BikeOMeter.currentScreen = owner.form;
         owner.display.setCurrent(owner.form);
         return;
      }
      else if (command == owner.confirmYes &&
         AppState.dialogState == 56)
      {
         validateEdit();
         return;
      }
      else if (command == owner.confirmNo &&
         AppState.dialogState == 56)
      {
         // No drops the changes already copied into owner.record by itemStateChanged and leaves
         // without saving.
         removeItemCommands();
         if (owner.editOrigin == 73)
         {
            BikeOMeter.mainScreen.setState((short) -1, (short) 9);
            BikeOMeter.currentScreen = BikeOMeter.mainScreen;
            owner.display.setCurrent(BikeOMeter.mainScreen);
         }
         else
         {
            AppState.entryDone = false;
            owner.getTourScreen().show(AppState.tourMode, AppState.entryDone);
         }
         return;
      }
      else if (command == owner.okCommand && AppState.state == 31 ||
         command == owner.backCommand && AppState.state == 31)
      {
         // The picture viewer returns to whichever form opened it and focuses the picture item.
         if (owner.pictureReturnState == 55)
         {
            showAddForm();
         }
         else
         {
            showEditForm();
         }

         owner.display.setCurrentItem(owner.pictureItem);
         return;
      }
      else if (command == owner.okCommand && AppState.state == 40 ||
         command == owner.backCommand && AppState.state == 40)
      {
         // The sound player returns to its source form and focuses the sound item.
         if (owner.soundReturnState == 55)
         {
            showAddForm();
         }
         else
         {
            showEditForm();
         }

         owner.display.setCurrentItem(owner.soundItem);
         return;
      }
      else if (command == owner.stopCommand && AppState.state == 40)
      {
         try
         {
            owner.player.stop();
         }
         catch (Exception e)
         {
         }

         owner.form.removeCommand(owner.stopCommand);
         owner.form.addCommand(owner.playCommand);
         return;
      }
      else if (command == owner.playCommand && AppState.state == 40)
      {
         try
         {
            owner.player.start();
         }
         catch (Exception e)
         {
         }

         owner.form.removeCommand(owner.playCommand);
         owner.form.addCommand(owner.stopCommand);
         return;
      }
      else if (command == owner.browseCommand && AppState.state == 31)
      {
         browsePictures();
         return;
      }
      else if (command == owner.newRecordingCommand && AppState.state == 40)
      {
         prepareRecorder();
         showRecorder();
         return;
      }
      else if (command == owner.exitCommand && AppState.state == 88)
      {
         owner.showExitPrompt(LocalizedStrings.getString(199),
            LocalizedStrings.getString(299),
            (short) 88,
            this);
         return;
      }
      else if ((command == owner.promptOk || command == owner.promptDismiss) &&
         (AppState.dialogState == 55 ||
            AppState.dialogState == 82 ||
            AppState.dialogState == 88))
      {
         BikeOMeter.currentScreen = owner.form;
         owner.display.setCurrent(owner.form);
         return;
      }
      else if (command == owner.confirmYes && AppState.dialogState == 104)
      {
         // Yes to the overwrite question in dialog 104 continues the save through main screen
         // state 26, the same path validateNewEntry takes when no confirmation is needed.
         BikeOMeter.mainScreen.setState((short) -1, (short) 26);
         return;
      }
      else if ((command == owner.confirmNo || command == owner.confirmCancel) &&
         AppState.dialogState == 104)
      {
         BikeOMeter.currentScreen = owner.form;
         owner.display.setCurrent(owner.form);
         return;
      }
      else if ((command == owner.alertOk || command == owner.alertDismiss) &&
         AppState.dialogState == 105)
      {
         return;
      }
      else if ((command == owner.alertOk || command == owner.alertDismiss) &&
         AppState.dialogState == 106)
      {
         return;
      }
      else if ((command == owner.alertOk || command == owner.alertDismiss) &&
         (AppState.dialogState == 55 ||
            AppState.dialogState == 56))
      {
         BikeOMeter.currentScreen = owner.form;
         owner.display.setCurrent(owner.form);
         return;
      }
      else if ((command == owner.alertOk || command == owner.alertDismiss) &&
         AppState.dialogState == 55)
      {
         owner.display.setCurrentItem(owner.invalidItem);
         return;
      }
      else if ((command == owner.alertOk || command == owner.alertDismiss) &&
         (AppState.dialogState == 85 ||
            AppState.state == 83 ||
            AppState.state == 82 ||
            AppState.state == 90 ||
            AppState.state == 88))
      {
         BikeOMeter.currentScreen = owner.form;
         owner.display.setCurrent(owner.form);
         return;
      }
      else if ((command == owner.alertOk || command == owner.alertDismiss) &&
         AppState.dialogState == 43)
      {
         owner.display.setCurrentItem(owner.invalidItem);
         return;
      }
      else if (displayable == browser &&
         command == List.SELECT_COMMAND)
      {
         navigatedUp = false;
         selectedFile =
            browser.getString(browser.getSelectedIndex());
         // The root shortcut row opens the fixed media folder as a new browser root.
         if (currentPath.toString().equals(rootUrl) &&
            selectedFile.equals(mediaFolder))
         {
            openBrowser("file:///0:/" + mediaFolder + "/");
            return;
         }
         // The slash is added before knowing whether the name is a folder, so a file selection
         // leaves a trailing slash that is removed below.
         currentPath.append(selectedFile).append("/");

         auxString = changeDirectory(selectedFile + "/");
         if (auxString.equals("dir"))
         {
            listFiles();
            return;
         }
         else if (auxString.equals("file"))
         {
            // strip the root from the path of the file to be opened
            final int rootIndex = currentPath.toString().indexOf("0:");
            currentPath.delete(0, rootIndex + 2);
            currentPath.delete(currentPath.length() - 1, currentPath.length());
            if (mediaFolder.equals("Pictures"))
            {
               previewPicture(currentPath.toString());
            }
            else
            {
               previewSound(currentPath.toString());
            }
            return;
         }
      }
      else if (displayable == browser && command == owner.backCommand &&
         AppState.state == 137)
      {
         // navigatedUp lets goToParent climb past the fixed media folder. At the drive root the
         // path is reset to rootUrl so the listing never goes above it.
         navigatedUp = true;
         if (!currentPath.toString().equals(rootUrl))
         {
            goToParent();
            if (currentPath.toString().equals("file:///0:/"))
            {
               currentPath.delete(0, currentPath.length());
               currentPath.append(rootUrl);
               changeDirectory("..");
               listFiles();
               return;
            }
            changeDirectory("..");
            listFiles();
            return;
         }
         else if (AppState.browserReturnState == 20)
         {
            owner.getTourScreen().refresh();
            return;
         }
         else if (AppState.browserReturnState == 90)
         {
            AppState.state = 90;
            BikeOMeter.currentScreen = owner.form;
            owner.display.setCurrent(owner.form);
            return;
         }
         else if (AppState.browserReturnState == 55)
         {
            showAddForm();
            return;
         }
         else if (AppState.browserReturnState == 56)
         {
            showEditForm();
            return;
         }
      }
      else if (command == owner.alertOk || command == owner.alertDismiss)
      {
         // Catches alerts not handled above. In state 137 this is the empty-folder message, and
         // the parent folder is listed again.
         if (AppState.state == 137)
         {
            listFiles();
            BikeOMeter.currentScreen = browser;
            owner.display.setCurrent(browser);
         }
         return;
      }
   }


   /**
    * Check the fields of the add form and look up where the new record goes.
    */
   private void validateNewEntry()
   {
      // The guard blocks a second save while one is running. Every failure path below clears it
      // before showing its message.
      if (busy)
      {
         return;
      }
      busy = true;
      final String nameText = owner.nameField.getString();
      final String speedText = owner.speedField.getString();
      // Checks run in a fixed order: empty name, empty speed, invalid name, speed out of range,
      // altitude out of range. The first failure marks its item and shows message code 43.
      if (nameText.trim().length() <= 0)
      {
         owner.invalidItem = owner.nameField;
         busy = false;
         owner.showMessage("", LocalizedStrings.getString(131), (short) 43, this);
         return;
      }
      if (speedText.trim().length() <= 0)
      {
         owner.invalidItem = owner.speedField;
         busy = false;
         owner.showMessage("", LocalizedStrings.getString(131), (short) 43, this);
         return;
      }
      if (!AppState.isValidName(nameText))
      {
         owner.invalidItem = owner.nameField;
         busy = false;
         owner.showMessage("", LocalizedStrings.getString(160), (short) 43, this);
         return;
      }
      // Only mode 71 keeps the search bounds. Any other mode accepts speeds from 0 to 9999.99.
      if (owner.entryMode != 71)
      {
         minValue = 0.0F;
         maxValue = 9999.99F;
      }
      if (!owner.isInRange(speedText, minValue, maxValue))
      {
         owner.invalidItem = owner.speedField;
         busy = false;
         owner.showMessage("", LocalizedStrings.getString(160), (short) 43, this);
         return;
      }
      final String altitudeText = owner.altitudeField.getString();
      // Altitude is optional. When given, it must pass owner.isInRange with bounds 0 and 10000.
      if (altitudeText.trim().length() > 0 && !owner.isInRange(altitudeText, 0, 10000))
      {
         owner.invalidItem = owner.altitudeField;
         busy = false;
         owner.showMessage("", LocalizedStrings.getString(160), (short) 43, this);
         return;
      }
      float speed = Float.parseFloat(owner.normalizeNumber(speedText));
      // the speed is kept in kilometers per hour
      if (((byte[]) BikeOMeter.dataStore.fields[6])[0] == 1)
      {
         // The value is converted to km/h and rounded to two decimals, e.g. 10 mph becomes 16.09.
         speed = Float.parseFloat(BikeOMeter.formatDecimals(speed * 1.60934F, 2));
      }
      if (AppState.maxSpeed < speed)
      {
         AppState.maxSpeed = speed;
      }
      // The speed is split into the short whole part and the cents byte that the record stores.
      // The cast truncates, e.g. 16.09 gives 16.
      owner.speedWhole = (short) speed;
      owner.speedCents = BikeOMeter.centsOf(speed);
      // Tour entries look up their slot in the tour table named tourName plus "_tour". Marker and
      // mode 71 entries, and those from source 28, look up their slot in owner.record.
      if (owner.entryMode != 70 && owner.entryMode != 71 && owner.entrySource != 28)
      {
         owner.targetId = owner.getTourScreen().tourStore.locate(BikeOMeter.database,
            owner.tourName + "_tour",
            owner.speedWhole,
            owner.speedCents);
      }
      else
      {
         owner.targetId = owner.record.locate(BikeOMeter.database, owner.speedWhole, owner.speedCents);
      }
      // A target id above zero asks whether to overwrite (dialog 104) and clears the guard. Mode
      // 70 with target 2, or no target, goes straight to main screen state 26. On that path busy
      // stays set until the next prepareNewEntry.
      if (owner.targetId == 2 && owner.entryMode == 70)
      {
         BikeOMeter.mainScreen.setState((short) -1, (short) 26);
      }
      else if (owner.targetId > 0)
      {
         owner.showConfirm(LocalizedStrings.getString(277), null, (short) 104, this, true);
         busy = false;
      }
      else
      {
         BikeOMeter.mainScreen.setState((short) -1, (short) 26);
      }
   }


   /**
    * Create the record from the add form and insert it.
    *
    * @return result code
    */
   public byte insertEntry()
   {
      // Synchronizes on the ride data object, so two record writes synchronized on it cannot
      // overlap.
      synchronized (BikeOMeter.rideData)
      {
         byte returnValue = AppState.RESULT_OK;
         short recordedAlt;

         try
         {
            owner.record.clear();
            ((short[]) owner.record.fields[1])[0] = owner.speedWhole;
            ((byte[]) owner.record.fields[2])[0] = owner.speedCents;

            ((short[]) owner.record.fields[4])[0] = 0;
            ((byte[]) owner.record.fields[5])[0] = 0;
            ((byte[]) owner.record.fields[6])[0] = 0;
            ((int[]) owner.record.fields[3])[0] = 0;

            // lastAltitude keeps the text as typed, before unit conversion, so the next add form
            // shows the same number.
            AppState.lastAltitude.delete(0, AppState.lastAltitude.length());
            if (owner.altitudeField.getString().trim().length() == 0)
            {
               recordedAlt = 0;
               AppState.lastAltitude.append("0");
            }
            else
            {
               recordedAlt =
                  Short.parseShort(owner.altitudeField.getString().trim());
               AppState.lastAltitude.append(owner.altitudeField.getString().trim());
            }
            // if english, than we must convert to meters, which is the
            /* primitive unit for internal storage */
            final int units = ((byte[]) BikeOMeter.dataStore.fields[6])[0];
            // Unit mode 1 treats the altitude as feet and stores meters, truncated, e.g. 1000 /
            // 3.2808 = 304.8 stored as 304.
            if (units == 1)
            {
               recordedAlt = (short) (recordedAlt / 3.2808F);
            }

            ((short[]) owner.record.fields[7])[0] = recordedAlt;

            ((byte[]) owner.record.fields[8])[0] =
               (byte) owner.categoryChoice.getSelectedIndex();
            ((byte[]) owner.record.fields[12])[0] =
               (byte) owner.directionChoice.getSelectedIndex();
            // Saves the direction so the next add form starts with it.
            AppState.lastDirectionIndex = owner.directionChoice.getSelectedIndex();
            ((byte[]) owner.record.fields[13])[0] =
               (byte) owner.verticalChoice.getSelectedIndex();

            ((StringBuffer) owner.record.fields[0]).append(owner.nameField.getString());

            // A blank note is stored as the "null" marker, matching how the editors fill noteText.
            if (owner.noteText.toString().trim().length() > 0)
            {
               ((StringBuffer) owner.record.fields[9]).append(owner.noteText.toString());
            }
            else
            {
               ((StringBuffer) owner.record.fields[9]).append("null");
            }

            ((StringBuffer) owner.record.fields[10]).
               append(owner.newPicturePath.toString());
            ((StringBuffer) owner.record.fields[11]).
               append(owner.newSoundPath.toString());
            // The same mode test as in validateNewEntry chooses the table, so the insert goes
            // where targetId was looked up.
            if (owner.entryMode != 70 && owner.entryMode != 71 && owner.entrySource != 28)
            {
               owner.getTourScreen().tourStore.insert(store,
                  owner.tourName + "_tour",
                  owner.record,
                  owner.targetId);
            }
            else
            {
               owner.record.insert(store, owner.targetId);
            }
            owner.record.clear();
         }
         catch (Exception e)
         {
            returnValue = AppState.RESULT_ERROR;
         }

         System.gc();
         return returnValue;
      }

   }


   public void afterInsert()
   {
      // Commands are removed first because each branch below leaves the form.
      removeItemCommands();

      if (owner.entryMode == 70)
      {
         owner.alert.setString(LocalizedStrings.getString(281));
         owner.alert.setImage(null);
         owner.alert.setTimeout(1000);
         // Mode 70 resets the cockpit flags and mode from the saved direction. It points
         // tourResult at WaypointStore.lastId and shows a one-second alert over main screen state
         // 3.
         CockpitCanvas.tripReset = false;
         CockpitCanvas.modeChanged = false;
         CockpitCanvas.currentMode = (byte) owner.directionChoice.getSelectedIndex();
         CockpitCanvas.tourResult = WaypointStore.lastId;
         BikeOMeter.mainScreen.setState((short) 27, (short) 3);

         BikeOMeter.currentScreen = BikeOMeter.mainScreen;
         owner.display.setCurrent(owner.alert, BikeOMeter.mainScreen);

         try
         {
            // The distance at the marker becomes the reference for the next waypoint spacing test.
            // Unparsable text keeps the old value.
            CockpitCanvas.lastDistance = Float.parseFloat(highText);
         }
         catch (Exception ignored)
         {
         }
      }
      else if (owner.entryMode == 71)
      {
         owner.showAlert(LocalizedStrings.getString(281), 2000);
         BikeOMeter.mainScreen.setState((short) 27, (short) 9);
         BikeOMeter.currentScreen = BikeOMeter.mainScreen;
         owner.display.setCurrent(owner.alert, BikeOMeter.mainScreen);
      }
      else
      {
         owner.showAlert(LocalizedStrings.getString(281), 2000);
         // Tour entries set entryDone before main screen state 24, so the tour screen can tell a
         // save happened.
         AppState.entryDone = true;
         BikeOMeter.mainScreen.setState((short) 27, (short) 24);
      }
   }


   /**
    * Speed is not checked because the edit form shows it read-only. The name and altitude checks
    * match validateNewEntry, and success hands off to main screen state 28.
    */
   public void validateEdit()
   {
      if (owner.nameField.getString().trim().length() <= 0)
      {
         owner.invalidItem = owner.nameField;
         owner.showMessage("", LocalizedStrings.getString(131),
            (short) 43, this);
         return;
      }
      else if (!AppState.isValidName(owner.nameField.getString()))
      {
         owner.invalidItem = owner.nameField;
         owner.showMessage("", LocalizedStrings.getString(160),
            (short) 43, this);
         return;
      }
      else if (owner.altitudeField.getString().trim().length() > 0 &&
         !owner.isInRange(owner.altitudeField.getString(), 0, 10000))
      {
         owner.invalidItem = owner.altitudeField;
         owner.showMessage("", LocalizedStrings.getString(160),
            (short) 43, this);
         return;
      }
      else
      {
         BikeOMeter.mainScreen.setState((short) -1, (short) 28);
      }
   }


   /**
    * Update the edited record
    *
    * @return updated code
    */
   public byte updateEntry()
   {
      synchronized (BikeOMeter.rideData)
      {
         byte returnValue = AppState.RESULT_OK;
         short recordedAlt;
         try
         {

            // Cleared first so the form reads as saved, whatever happens next.
            dirty = false;
            /* get the recorded altitude and store */
            if (owner.altitudeField.getString().trim().length() == 0)
            {
               recordedAlt = 0;
            }
            else
            {
               recordedAlt = Short.parseShort(owner.altitudeField.getString().trim());
            }
            // Feet are converted to stored meters with truncation, as in insertEntry.
            if (((byte[]) BikeOMeter.dataStore.fields[6])[0] == 1)
            {
               recordedAlt = (short) (recordedAlt / 3.2808F);
            }

            ((short[]) owner.record.fields[7])[0] = recordedAlt;

            ((StringBuffer) owner.record.fields[0]).
               delete(0, ((StringBuffer) owner.record.fields[0]).length());
            ((StringBuffer) owner.record.fields[9]).
               delete(0, ((StringBuffer) owner.record.fields[9]).length());
            ((StringBuffer) owner.record.fields[10]).
               delete(0, ((StringBuffer) owner.record.fields[10]).length());
            ((StringBuffer) owner.record.fields[11]).
               delete(0, ((StringBuffer) owner.record.fields[11]).length());

            ((StringBuffer) owner.record.fields[0]).
               append(owner.nameField.getString().trim());
            ((StringBuffer) owner.record.fields[10]).append(owner.picturePath.toString());
            ((StringBuffer) owner.record.fields[11]).append(owner.soundPath.toString());
            if (owner.noteText.toString().trim().length() > 0)
            {
               ((StringBuffer) owner.record.fields[9]).append(owner.noteText.toString());
            }
            else
            {
               ((StringBuffer) owner.record.fields[9]).append("null");
            }

            // Records opened from a search (origin 73), and those from source 28, update through
            // owner.record by selectedId. Others go to the tour table.
            if (owner.editOrigin != 73 && owner.entrySource != 28)
            {
               owner.getTourScreen().tourStore.update(store,
                  owner.tourName + "_tour",
                  owner.record,
                  owner.selectedId);
            }
            else
            {
               owner.record.update(store, owner.selectedId);
            }
            owner.record.clear();
         }
         catch (Exception e)
         {
            returnValue = AppState.RESULT_ERROR;
         }

         System.gc();
         return returnValue;
      }

   }


   public void afterUpdate()
   {
      removeItemCommands();

      // Origin 73 returns to main screen state 9 behind a two-second alert. Origin 74 sets
      // entryDone and moves to state 24 for the tour screen.
      if (owner.editOrigin == 73)
      {
         owner.showAlert(LocalizedStrings.getString(276), 2000);

         BikeOMeter.mainScreen.setState((short) 29, (short) 9);
         BikeOMeter.currentScreen = BikeOMeter.mainScreen;
         owner.display.setCurrent(owner.alert, BikeOMeter.mainScreen);
      }
      else if (owner.editOrigin == 74)
      {
         owner.showAlert(LocalizedStrings.getString(276), 2000);
         AppState.entryDone = true;
         BikeOMeter.mainScreen.setState((short) 29, (short) 24);
      }
   }

}
