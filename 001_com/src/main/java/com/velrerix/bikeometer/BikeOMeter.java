package com.velrerix.bikeometer;

import com.siemens.ct.util.midp.logging.Log;
import com.siemens.mp.io.file.FileConnection;
import com.velrerix.dbms.RecordDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BikeOMeter extends MIDlet {
	public static String picturesFolder; // picture folder for this device
	public static CockpitCanvas mainScreen; // gui front end
	public static AppState notifier; // messages and config
	public static RecordDatabase database; // main database - config
	public static RecordDatabase tempDatabase; // temporary storage
	public static SettingsStore dataStore; // current user config
	public static RideTracker tracker;
	public static TripRecorder rideData;
	public static Tour settings;
	public static Display display;
	public static Displayable currentScreen;
	public static long startTime; // app start timestamp
	public static Calendar calendar; // calendar object
	public static int pendingCode; // cancel/resume trip
	public boolean active;
	private boolean paused = false;
	public static boolean isReady;
	public static String tourServerUrl;// base url of the tour file server

	public BikeOMeter() {
		try {
			Log.configure("both", "fine"); // "both","file","stdout","no"
									// "fine","info","warning","severe"
			Log.setThreadNames(true);
			Log.setTimestamps(true);

			// achieve compatibility on siemens devices
			picturesFolder = System.getProperty("com.siemens.mp.systemfolder.pictures");
			if (picturesFolder == null) // do we have support for system folders?
			{
				picturesFolder = "/Pictures/"; // use full paths
			} else {
				// The first two characters of the system folder property are dropped and a
				// trailing slash is added.
				picturesFolder = picturesFolder.substring(2) + "/"; // use system
																// folders
			}
			startTime = System.currentTimeMillis();
			display = Display.getDisplay(this); // main display
			mainScreen = new CockpitCanvas(this); // create mainscreen
			mainScreen.changeState(CockpitCanvas.screenState,
					(short) 1); // display subscreen

			currentScreen = mainScreen;
			display.setCurrent(mainScreen); // display main screen
			tourServerUrl = getAppProperty("TourServer-URL");
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	protected void startApp() throws MIDletStateChangeException {
		if (paused) {
			paused = false;
			display.setCurrent(currentScreen);
		}
	}

	public static boolean foldersExist() {
		int ok = 0;
		// Folders are created in order and the chain stops at the first one that fails.
		ok = createFolder("/Bike-o-Meter/rides/", false);
		if (ok == 0) {
			ok = createFolder("/Bike-o-Meter/tours/", false);
		}
		if (ok == 0) {
			ok = createFolder(picturesFolder, false);
		}
		// Application information that we want to hide
		if (ok == 0) {
			// The appData folders are created hidden.
			ok = createFolder("/Bike-o-Meter/appData/", true);
		}
		if (ok == 0) {
			ok = createFolder("/Bike-o-Meter/appData/rides/", true);
		}
		if (ok == 0) {
			ok = createFolder("/Bike-o-Meter/appData/tours/", true);
		}
		if (ok != 0) // abort if an error happened
		{
			return false;
		}
		return true;
	}

	public void resetDefaults() {
		try {
			((byte[]) dataStore.slots[0])[0] = (byte) 0;
			((byte[]) dataStore.slots[18])[0] = (byte) 2;
			((byte[]) dataStore.slots[15])[0] = (byte) 0;
			((byte[]) dataStore.slots[1])[0] = (byte) 0;
			((byte[]) dataStore.slots[2])[0] = (byte) 0;
			((short[]) dataStore.slots[3])[0] = (short) 2060;
			((short[]) dataStore.slots[4])[0] = (short) 2060;
			((byte[]) dataStore.slots[11])[0] = (byte) 5;
			((byte[]) dataStore.slots[12])[0] = (byte) 5;
			((byte[]) dataStore.slots[5])[0] = (byte) 4;
			((byte[]) dataStore.slots[7])[0] = (byte) 0;
			((byte[]) dataStore.slots[8])[0] = (byte) 0;
			((byte[]) dataStore.slots[6])[0] = (byte) 0;
			((StringBuffer) dataStore.slots[9]).setLength(0);
			((StringBuffer) dataStore.slots[9]).append("null");
			((byte[]) dataStore.slots[10])[0] = (byte) 0;
			((short[]) dataStore.slots[13])[0] = (short) 1;
			((StringBuffer) dataStore.slots[14]).setLength(0);
			((StringBuffer) dataStore.slots[14]).append("null");
			((StringBuffer) dataStore.slots[16]).setLength(0);
			((StringBuffer) dataStore.slots[16]).append(LocalizedStrings.getString(91));
			((StringBuffer) dataStore.slots[17]).setLength(0);
			((StringBuffer) dataStore.slots[17])
					.append(LocalizedStrings.getString(92));
			((int[]) dataStore.slots[19])[0] = (int) 0; // cancel/resume
			((byte[]) dataStore.slots[20])[0] = (byte) 0; // auto detect pause
			((short[]) dataStore.slots[21])[0] = (short) 0;
			((byte[]) dataStore.slots[22])[0] = (byte) 0;
			((byte[]) dataStore.slots[23])[0] = (byte) 1;
			((byte[]) dataStore.slots[24])[0] = (byte) 1;
			((byte[]) dataStore.slots[25])[0] = (byte) 3;
			((short[]) dataStore.slots[26])[0] = (short) 2004;
			dataStore.save(BikeOMeter.database);
		}

		catch (Exception e) {
		}

		pendingCode = 0;
	}

	protected void pauseApp() {
		paused = true;
	}

	/**
	 * The order matters: the run flags are cleared first, then the tracker is resumed so a thread
	 * blocked in suspend wakes up, sees running false and exits before it is joined.
	 */
	protected void destroyApp(boolean arg0) throws MIDletStateChangeException {
		try {
			// Save settings into Database

			((int[]) dataStore.slots[19])[0] = pendingCode;
			// Any exception aborts the rest of shutdown silently, including the final save.
			tracker.sensor.disconnect(); // disconnect sensor
			// cleanup saved data
			try {
				rideData.tripsTable.close();
			} catch (Exception e) {
			}
			try {
				rideData.rideTable.close();
			} catch (Exception e) {
			}
			try {
				database.close();
			} catch (Exception e) {
			}
			// shutdown screen
			mainScreen.running = false;
			tracker.running = false;
			if (tracker.sensor.thread != null) // wait for sensor thread to die
			{
				tracker.sensor.thread.join();
			}
			tracker.resume(); // note: allow tracker to die
			tracker.dispatcher.join(); // wait for tracker to die
			mainScreen.renderThread.join(); // wait for the main screen thread to die
			tracker.sensor = null;
			mainScreen = null;
			tracker = null;
			dataStore.save(BikeOMeter.database); // write database onto RMS
		} catch (Exception e) {
		}
	}

	// Getters and setters
	public static Tour getSettings() {
		if (settings == null) // must be created first
		{
			settings = new Tour(); // on-demand creation
		}
		return settings;
	}

	public static TripRecorder getRideData() {
		if (rideData == null) // must be created first
		{
			rideData = new TripRecorder(); // on-demand creation
		}
		return rideData;
	}

	public AppState getNotifier() {
		if (notifier == null) // must be created first
		{
			notifier = new AppState(this); // on-demand creation
		}
		return notifier;
	}

	public static Display getDisplay() {
		return display; // disallow setter
	}

	// functional code
	public static float combineCents(int base, int cents) {
		// combine cents converting 100 cents to a dollar
		return BikeOMeter.roundToDecimals((float) base + ((float) cents / 100), 2); // return
																					// 2
																					// decimal
																					// value
	}

	public static byte centsOf(float value) {
		// return cents of a floating point value
		return (byte) ((long) (value * 1000) / 10 - ((long) value * 100));
	}

	// truncate floating point value to 2 decimals
	// can be used to remove rounding errors
	public static float truncateToCents(float value) {
		String temp = String.valueOf(value);
		// This truncates and does not round: "12.3456" becomes 12.34.
		if (temp.substring(temp.indexOf('.') + 1).length() > 2) // more than 2 decimals
		{
			return Float.parseFloat(temp.substring(0, temp.indexOf('.') + 3));
		}
		return value;
	}

	/**
	 * Rounds half up by working on the decimal string. Example: 1.236 with 2 digits takes tail
	 * "23", and the next digit 6 makes it 24, so the result is 1.24.
	 */
	public static float roundToDecimals(float value, int digits) {
		// offset decimal accuracy
		// keep in mind that integer numbers may be shorter then digits
		String temp = String.valueOf(value);
		int offset = temp.indexOf('.');
		if (offset != -1) // do we have decimals ?
		{
			int decimalsLeft = offset + 1 + digits;
			if (decimalsLeft >= temp.length())
			{	return value; // return unchanged value we dont have it more precise than that
			}
			float tail = 0;
			if (decimalsLeft > offset + 1) // do we have more than 0 decimals
			{
				tail = Float.parseFloat(temp
						.substring(offset + 1, decimalsLeft));
				if (temp.charAt(decimalsLeft) - '0' >= 5) {
					tail++; // next decimal is 5 or more - round
				}
			}

			int base = (int) value;
			int limit = 1;
			for (int i = 0; i < digits; i++) {
				limit *= 10;
			}
			// A tail that carries to 10^digits moves into the integer part, e.g. 1.996 gives 2.0.
			// With 0 digits, only the first decimal decides.
			if (tail >= limit || ((digits == 0) && (temp.charAt(decimalsLeft) - '0' >= 5))) // round decimals
			{
				base++; // also round integer
				tail = 0;
			}
			float result;
			// A tail shorter than digits needs leading zeros, so 1.05 is not read back as 1.5.
			String tailText = "" + (int) tail;
			if (tailText.length() < digits) {
				while (tailText.length() < digits) {
					tailText = "0" + tailText;
				}
				result = Float.parseFloat("" + base + "." + tailText); // keep
																			// leading
																			// zero
																			// of
																			// 00.01
			} else {
				result = Float.parseFloat("" + base + "." + (int) tail);
			}
			return result;
		}

		return value; // return unchanged value
	}

	public static int roundToInt(float value)
	// round floating point number to integer using mathematical rounding
	{
		int base = 0;
		// Rounds half up toward positive infinity: 2.5 becomes 3, and -2.5 becomes -2.
		if ((value - (int) value) >= 0.5f) {
			base = (int) value + 1;
		} else {
			base = (int) value;
		}
		return base;
	}

	public static String formatDecimals(float value, int digits) {
		String temp = String.valueOf(value);
		// offset of the first decimal
		int offset = temp.indexOf('.') + 1;

		if (offset + digits >= temp.length()) // do we have enough decimals ?
		{
			return temp; // return unformatted number
		}
		// Cuts without rounding: 3.14159 with 2 digits gives "3.14".
		return temp.substring(0, offset + digits); // return formatted number
	}

	// jsr75 filesystem utilities
	// create a folder below file:///0: together with its missing parents

	public static int createFolder(String folderName, boolean makeHidden) {
		FileConnection file = null;
		int result = -1;
		try {
			file = (FileConnection) Connector.open("file:///0:"
					+ folderName, Connector.READ_WRITE);
			if (file.exists()) {
				return 0; // dont create if exists
			}
			// create the parent first
			if (createFolder(file.getPath().substring(3), false) == 0) {
				file.mkdir();
				file.setHidden(makeHidden);
				result = 0;
			}

		} catch (Exception e) {
		} finally {
			try {
				if (file != null) {
					file.close();
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Returns true even when the source does not exist, because then nothing is copied.
	 */
	public static boolean copyFile(String from, String to) {
		FileConnection fcAlbum = null;
		FileConnection fc = null;
		InputStream is = null;
		OutputStream os = null;
		int tempLength;
		byte[] tempArray;

		tempLength = -1; // signed
		tempArray = new byte[2048];
		try {
			fcAlbum = (FileConnection) Connector.open(from);
			fc = (FileConnection) Connector.open(to);

			// Prepare the output streams
			if (fcAlbum.exists()) {
				if (!fc.exists()) {
					fc.create();
				} else {
					fc.truncate(0);
				}
				is = fcAlbum.openInputStream();
				os = fc.openOutputStream();

				// Transfer the bytes
				while ((tempLength = is.read(tempArray)) != -1) {
					os.write(tempArray, 0, tempLength);
				}
				os.flush();
				// The streams are closed here on success; the finally block closes them only if a
				// connection is still open.
				os.close();
				is.close();
				fcAlbum.close();
				fc.close();
			}
			return true;
		} catch (IOException ioe) {

		} finally {
			if (fcAlbum != null) {
				if (fcAlbum.isOpen()) {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}

					try {
						fcAlbum.close();
					} catch (IOException e) {
					}
				}
			}
			if (fc != null) {
				if (fc.isOpen()) {
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
						}
					}

					try {
						fc.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return false;
	}

	public static byte deleteFile(String fileName) {
		FileConnection fc = null;
		int result = -1;
		try {
			if (fileName == null) {
				return -1; // abort if we dont have a filename
			}
			fc = (FileConnection) Connector.open(fileName.toString());
			result = deleteRecursive(fc);
		} catch (Exception e) {
			result = -1;
		}

		// Returns 0 on success or when the target does not exist, and -1 on error.
		return (byte) result;
	}

	public static byte deleteRecursive(FileConnection fc) {
		String currentFile = null;
		int result = -1;
		StringBuffer fileName = new StringBuffer();
		Enumeration listing = null;
		java.lang.Object file = null;
		try {
			if (fc == null) {
				return -1; // no connection
			}
			if (!fc.exists()) {
				// file doesnt even exist
				return 0; // no errors
			}
			if (fc.isDirectory()) {
				// iterate folders
				currentFile = fc.getURL();
				// The listing is taken before closing, because the folder itself can only be
				// deleted after its children. Directory URLs end in "/", so child names append
				// directly.
				listing = fc.list();
				fc.close();
				while (listing.hasMoreElements()) {
					fileName.setLength(0);
					fileName.append(currentFile).append(
							(String) listing.nextElement());
					file = Connector.open(fileName.toString());
					fc = (FileConnection) file;
					if (fc.exists()) {
						if (deleteRecursive(fc) != 0) {
							return -1; // return error
						}
					}
				}
				// The folder is reopened because the connection was closed before the children
				// were deleted.
				fc = (FileConnection) Connector.open(currentFile); // reopen the folder itself

			}
			fc.delete();
			result = 0; // we deleted a file successfully
		} catch (Exception e) {
			result = -1;
		} finally {
			try {
				if (fc != null) {
					if (fc.isOpen()) {
						fc.close();
					}
				}
			} catch (IOException ne) {
			}
		}
		return (byte) result;
	}
	/**
	 *
	 * @param bytes
	 *            number of bytes needed
	 * @return true if this volume has more than bytes available for use
	 */
	public static boolean hasFreeSpace(long bytes)
	{
		FileConnection fc = null;
		boolean hasSpace = false;
		try {
			fc = (FileConnection) Connector.open("file:///0:/");
			// The check is strict: exactly the requested number of bytes free counts as not
			// enough.
			if(fc.availableSize() > bytes)
			{
				hasSpace = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if(fc != null)
				{
					fc.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return hasSpace;
	}
}
