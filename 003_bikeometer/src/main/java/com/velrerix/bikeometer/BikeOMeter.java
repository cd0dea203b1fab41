/*
 * Serves as the MIDlet entry point and keeps the application's shared screens, record stores,
 * settings record and background dispatcher in public static fields that other classes read
 * directly. The constructor finds the pictures folder, shows the cockpit canvas and reads three
 * URLs from application properties. pauseApp and startApp cooperate through resumePending so that
 * a resume shows currentScreen again. destroyApp writes the counter into the settings, shuts down
 * the sensor link and stores, stops and joins the worker threads, then saves the settings. Some
 * shared objects are created lazily by their getters, and static helpers check the storage folders
 * and move data out of the old storage location.
 */
package com.velrerix.bikeometer;

import com.siemens.mp.io.file.FileConnection;
import com.velrerix.dbms.RecordDatabase;

import java.io.IOException;
import java.util.Calendar;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Application's main MIDlet. Holds the shared screens, stores and settings
 * and handles the MIDlet life cycle.
 */

public class BikeOMeter extends MIDlet {

    /**
     * contains the system's pictures folder path for this device
     */
    public static String picturesFolder;
    /**
     * application's main display canvas
     */
    public static CockpitCanvas mainScreen;
    /**
     * controller's screen
     */
    public static DisplayController trackScreen;
    /**
     * Settings are saved into rideStorage by resetState and destroyApp, and destroyApp also closes
     * it.
     */
    public static RecordDatabase rideStorage;
    public static RecordDatabase tourStorage;
    /**
     *Record container with the user's settings
     */
    public static SettingsRecord2 dataHolder;
    /**
     * dispatcher running its own thread
     */
    public static RideDispatcher dispatcher;
    /**
     * The RideDispatcher constructor replaces this with a fresh TripRecorder; getSensorStore only
     * creates one while it is still null.
     */
    public static TripRecorder sensorStore;
    public static TourRecord recordStore;
    public static TourStore dbBuffer;
    public static WaypointTable configStore;
    public static Display display;
    /**
     * reference to the displayable shown when the application resumes
     */
    public static Displayable currentScreen;
    /**
     * initial timestamp
     */
    public static long startTime;
    public static Calendar calendar;
    /**
     * Copied into settings field 19 when the MIDlet is destroyed, and reset to 0 by resetState.
     */
    public static int counter;
    public boolean ready;
    /**
     * Set by pauseApp and cleared by the next startApp, which is how a resume is told apart from
     * the first start.
     */
    private boolean resumePending = false;
    public static boolean locked;

    /**
     * These three URLs are filled from application properties in the constructor; getAppProperty
     * returns null for an undefined property, so each may be null.
     */
    public static String xslUrl;

    public static String wapBrowserUrl;

    public static String tourServerUrl;


    public BikeOMeter() {
        try {
            // When the platform property is present, its first two characters are dropped and a
            // trailing slash is added, so it can be used as a folder prefix like the "/Pictures/"
            // fallback.
            picturesFolder = System.getProperty("com.siemens.mp.systemfolder.pictures");
            if (picturesFolder == null) {
                picturesFolder = "/Pictures/";
            } else {
                picturesFolder = picturesFolder.substring(2) + "/";
            }
            startTime = System.currentTimeMillis();
            display = Display.getDisplay(this);
            mainScreen = new CockpitCanvas(this);
            mainScreen.transitionState(CockpitCanvas.screenId, (short) 1);

            // Recording the shown screen lets startApp restore it after a pause.
            currentScreen = mainScreen;
            display.setCurrent(mainScreen);

            xslUrl = this.getAppProperty("XSL-URL");

            wapBrowserUrl = this.getAppProperty("WAPBrowser-URL");

            tourServerUrl = this.getAppProperty("TourServer-URL");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call does nothing because the constructor already made mainScreen current; after
     * pauseApp it shows currentScreen again and clears the flag.
     */
    protected void startApp() throws MIDletStateChangeException {

        if (resumePending) {
            resumePending = false;
            display.setCurrent(currentScreen);
            return;
        }
    }

    /**
     * Returns true only when all six createDirectory calls return 0; the && chain stops at the
     * first nonzero result, so later folders are not attempted.
     */
    public static boolean foldersExist() {
        if (FileUtils.createDirectory("/Bike-o-Meter/rides/", false) == 0
                && FileUtils.createDirectory("/Bike-o-Meter/tours/", false) == 0
                && FileUtils.createDirectory(picturesFolder, false) == 0
                && FileUtils.createDirectory("/Bike-o-Meter/appData/", true) == 0
                && FileUtils.createDirectory("/Bike-o-Meter/appData/rides/", true) == 0
                && FileUtils.createDirectory("/Bike-o-Meter/appData/tours/", true) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Writes default values into the settings record by field index; each cast must match the
     * array type stored at that index.
     */
    public void resetState() {
        try {
            ((byte[]) dataHolder.fields[0])[0] = 0;
            ((byte[]) dataHolder.fields[18])[0] = 2;
            ((byte[]) dataHolder.fields[15])[0] = 0;
            ((byte[]) dataHolder.fields[1])[0] = 0;
            ((byte[]) dataHolder.fields[2])[0] = 0;
            ((short[]) dataHolder.fields[3])[0] = 2060;
            ((short[]) dataHolder.fields[4])[0] = 2060;
            ((byte[]) dataHolder.fields[11])[0] = 5;
            ((byte[]) dataHolder.fields[12])[0] = 5;
            ((byte[]) dataHolder.fields[5])[0] = 4;
            ((byte[]) dataHolder.fields[7])[0] = 0;
            ((byte[]) dataHolder.fields[8])[0] = 0;
            ((byte[]) dataHolder.fields[6])[0] = 0;
            ((StringBuffer) dataHolder.fields[9]).append("null");
            ((byte[]) dataHolder.fields[10])[0] = 0;
            ((short[]) dataHolder.fields[13])[0] = 1;
            ((StringBuffer) dataHolder.fields[14]).append("null");
            ((StringBuffer) dataHolder.fields[16]).append(LangStrings.getString(97));
            ((StringBuffer) dataHolder.fields[17]).append(LangStrings.getString(98));
            ((int[]) dataHolder.fields[19])[0] = 0;
            ((byte[]) dataHolder.fields[20])[0] = 0;
            ((short[]) dataHolder.fields[21])[0] = 0;
            ((byte[]) dataHolder.fields[22])[0] = 0;
            ((byte[]) dataHolder.fields[23])[0] = 1;
            ((byte[]) dataHolder.fields[24])[0] = 1;
            ((byte[]) dataHolder.fields[25])[0] = 3;
            ((short[]) dataHolder.fields[26])[0] = 2004;

            // Any exception from the casts or the save is swallowed, leaving the remaining
            // defaults unwritten and nothing saved, yet counter is still reset below.
            dataHolder.saveSettings(rideStorage);
        } catch (Exception ex) {
        }
        counter = 0;
    }



    protected void pauseApp() {
        resumePending = true;
    }


    /**
     * The counter is copied into field 19 first so the final saveSettings call stores it.
     */
    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        ((int[]) BikeOMeter.dataHolder.fields[19])[0] = counter;

        // The sensor link is disconnected, then each store is closed in its own try, so one
        // failing close does not skip the others.
        dispatcher.sensorReader.disconnect();
        try {
            sensorStore.tripsTable.close();
        } catch (Exception ex) {
        }
        try {
            sensorStore.tripStore.close();
        } catch (Exception ex) {
        }
        try {
            rideStorage.close();
        } catch (Exception e) {
        }

        // Clearing these flags lets the canvas worker and the dispatcher loop end; the joins below
        // wait for each thread.
        mainScreen.workerRunning = false;
        dispatcher.running = false;
        if(dispatcher.sensorReader.thread != null )
        try {
            dispatcher.sensorReader.thread.join();//wait for the sensor to stop reading
        } catch (InterruptedException e) {
        }

        // The dispatcher may be blocked in pauseUntilNotified; wakeUp notifies it and clears
        // paused, so its loop sees running false and exits, otherwise the join below could wait
        // forever.
        dispatcher.wakeUp();
        try {
            dispatcher.dispatcherThread.join();
        } catch (InterruptedException e) {
        }


          try
          {
              mainScreen.gameThread.join();//wait for the thread to stop
          }
          catch(InterruptedException ie){}

          dispatcher.sensorReader = null;
          CockpitCanvas.inputQueue = null;
          mainScreen = null;
          dispatcher = null;
          dataHolder.saveSettings(rideStorage);
    }


    /**
     * Returns the shared TripRecorder, creating it on first use.
     * @return TripRecorder Common TripRecorder instance
     */
    public static TripRecorder getSensorStore() {
      // Each lazy getter creates its instance on the first call while the field is null and
      // returns the same object afterwards; none is synchronized.
      if (sensorStore==null) sensorStore = new TripRecorder();
        return sensorStore;
    }

    public static WaypointTable getConfigStore() {
       if (configStore==null) configStore = new WaypointTable();
        return BikeOMeter.configStore;
    }

    public static TourRecord getRecordStore() {
         if (recordStore==null) recordStore = new TourRecord();
        return recordStore;
    }

    public static TourStore getDbBuffer() {
        if (dbBuffer==null) dbBuffer = new TourStore();
        return dbBuffer;
    }

    /**
     * Not static because the controller is constructed with this MIDlet.
     */
    public DisplayController getTrackScreen() {
        if (trackScreen==null) trackScreen = new DisplayController(this);
        return trackScreen;
    }

    /**
     * Copies the rides folder and then the tours folder from the old storage path to the new root.
     * If either copy reports false, it returns -1 and deletes nothing, and the tours copy is
     * skipped when the rides copy fails. Only after both succeed is the old folder deleted and 0
     * returned.
     */
    public static int migrateStorage() {
        FileConnection fileCon1 = null;
        FileConnection fileCon2 = null;
        FileConnection fileCon3 = null;
        FileConnection fileCon4 = null;
        String oldPathRide = "file:///0:/java/jam/Applications/Bike-o-Meter/storage/";
        String newPathTours = "file:///0:/Bike-o-Meter/tours/";
        if (!FileUtils.copyFile("file:///0:/java/jam/Applications/Bike-o-Meter/storage/rides/", "file:///0:/Bike-o-Meter/rides/", true) || !FileUtils.copyFile("file:///0:/java/jam/Applications/Bike-o-Meter/storage/tours/", "file:///0:/Bike-o-Meter/tours/", true
                )) {
            return -1;
        } else {
            FileUtils.deleteFile("file:///0:/java/jam/Applications/Bike-o-Meter/storage/");
            return 0;
        }
    }

    /**
     * An IOException from opening the old storage folder counts as absent, and an opened
     * connection is closed on every path.
     */
    public static boolean storageExists() {
        FileConnection fcon = null;
        try {
            fcon = (FileConnection) Connector.open("file:///0:/java/jam/Applications/Bike-o-Meter/storage/");
            if (fcon.exists()) {
                return true;
            } else {
                return false;
            }
        } catch (IOException ex) {
            return false;
        } finally {
            try {
                if (fcon != null) {
                    fcon.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * A ConnectionNotFoundException for wapBrowserUrl is ignored, so an unusable URL simply does
     * nothing.
     */
    public void openWapBrowser(){
        try {
            platformRequest(wapBrowserUrl);
        } catch (ConnectionNotFoundException ex) {
        }
}
}
