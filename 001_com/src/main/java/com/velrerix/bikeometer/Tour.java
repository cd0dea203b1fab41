package com.velrerix.bikeometer;

import com.siemens.mp.io.file.FileConnection;
import com.velrerix.dbms.DatabaseException;
import com.velrerix.dbms.RecordDatabase;
import com.velrerix.dbms.RecordFormat;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class Tour extends RecordFormat {
	/**
	 * Indices of waypoints already visited, used to step back. The array grows on demand in
	 * advanceWaypoint.
	 */
	int[]				indexStack		= new int[100];
	int					stackDepth		= 0;
	int					currentIndex;
	/**
	 * Shared by all Tour objects. advanceWaypoint, retreatWaypoint and the collect methods leave
	 * the current waypoint here, and callers read it from here.
	 */
	public static WaypointStore scratch			= new WaypointStore();
	/**
	 * Every server method opens its request into this one static field and closes it in finally.
	 * Only one request at a time may therefore run through any Tour object.
	 */
	public static HttpConnection	httpConnection;		// Stores global connection handle to the tour server
	/**
	 * Set when a tour with at least one waypoint is opened, and by retreatWaypoint. Cleared when a
	 * waypoint at or past the tour distance is reached, or when the list ends.
	 */
	boolean				atLast;

	public Tour() {
		// The layout must match the stored tour header. Text fields default to the string "null",
		// which buildMediaTag and saveTour treat as absent. Fields 0 to 2 also carry the three
		// Tours lists while fieldCount is 3.
		fieldCount = 19;
		this.fields = new Object[fieldCount];
		this.fields[0] = new StringBuffer();				// name
		this.fields[1] = new StringBuffer();				// start
		this.fields[2] = new StringBuffer();				// end
		this.fields[3] = new short[1];						// distanceWhole
		this.fields[4] = new byte[1];						// distanceFractional
		this.fields[5] = new short[1];						// timeHours
		this.fields[6] = new byte[1];						// timeMinutes
		this.fields[7] = new byte[1];						// timeSeconds
		this.fields[8] = new StringBuffer("null");			// text
		this.fields[9] = new byte[1];						// difficulty
		this.fields[10] = new StringBuffer("null");
		this.fields[11] = new StringBuffer("null");			// photoFilename
		this.fields[12] = new StringBuffer("null");			// audioFilename
		this.fields[13] = new int[1];						// first node index
		this.fields[14] = new StringBuffer();		// comma-separated name list
		this.fields[15] = new StringBuffer(); // creator
		this.fields[16] = new short[1];						// netAltitude
		this.fields[17] = new short[1];
		this.fields[18] = new byte[1];
	}

	/*
	 * This method returns a Hashtable containing the names and filesizes of all
	 * tours directories in the /0:/Bike-o-Meter/tours/ directory
	 */

	public Hashtable listTours() throws CancelException {
		// Returns null when the tours folder does not exist. Otherwise importTourList holds folder
		// names without the trailing '/', and importTourSizes holds their sizes at the same
		// positions. Any failure becomes CancelException -1.
		Hashtable returnValue = null;				// Stores return value of this method
		FileConnection fileConnection = null;			// Stores most recently opened
		// FileConnection
 		String folderPath = null;					// Stores directory names from
		// enumeration
		int counter = 0;							// Counter
		Vector tourTemp = new Vector(0, 1);			// Temporary storage vector
		Enumeration tourEnum = null;				// Used to list folders found
		StringBuffer path = new StringBuffer();		// Stores text path representation
		int tourCount = 0;							// Stores size of arrays

		try {

			path.setLength(0);
			path.append("file:///0:").append("/Bike-o-Meter/tours/");
			fileConnection = (FileConnection) Connector.open(path.toString());

			if (!fileConnection.exists()) {
				return returnValue;
			}

			tourEnum = fileConnection.list();
			while (tourEnum.hasMoreElements()) {
				folderPath = (String) tourEnum.nextElement();
				// FileConnection.list marks directories with a trailing '/', so only folders count
				// as tours.
				if (folderPath.endsWith("/")) {
					tourTemp.addElement(folderPath);

				}

			}

			fileConnection.close();

			// Grab all folder names
			tourCount = tourTemp.size();
			String[] nameArray = new String[tourCount];
			long[] sizeArray = new long[tourCount];

			for (counter = 0; counter < tourCount; counter++) {
				folderPath = (String) tourTemp.elementAt(counter);
				fileConnection = (FileConnection) Connector.open(path.toString() + folderPath);
				nameArray[counter] = folderPath.substring(0, folderPath.indexOf('/'));
				// directorySize(false) leaves nested folders out of the size.
				sizeArray[counter] = fileConnection.directorySize(false);
				fileConnection.close();
			}
			returnValue = new Hashtable();
			returnValue.put("importTourList", nameArray);
			returnValue.put("importTourSizes", sizeArray);

		} catch (Exception e) {
			throw new CancelException((byte) -1);
		} finally {
			if (fileConnection != null && fileConnection.isOpen()) {
				try {
					fileConnection.close();
				} catch (IOException e) {
				}
			}
		}

		return returnValue;
	}

	/**
	 * This method copies all of the files residing in a tour directory on the
	 * file system to the work directory
	 */
	public byte copyTourToWork(String tourName) {
		// Returns 0 on success, 1 when cancelled and -1 when a folder cannot be used or a copy
		// fails; otherwise it returns the code from importTour. Any non-zero result deletes the
		// work directory.
		FileConnection dirIn = null;
		FileConnection dirOut = null;
		String rootURL = null;
		String fileName = null;
		StringBuffer path = new StringBuffer();
		byte success = 0;

		try {
			if (CancelFlag.isCancelled()) {
				success = 1;
				return success;
			}

			// Acquire a connection to input directory
			path.setLength(0);
			path.append("file:///0:").append("/Bike-o-Meter/tours/").append(tourName).append("/");
			dirIn = (FileConnection) Connector.open(path.toString());
			if (!dirIn.exists()) {
				success = -1;
				return success;
			}

			rootURL = dirIn.getURL();

			// openWorkDirectory empties any earlier work directory, so files from a previous
			// import never mix with this one.
			dirOut = openWorkDirectory();
			if (dirOut == null) {
				success = -1;
				return success;
			}

			if (CancelFlag.isCancelled()) {
				success = 1;
				return success;
			}

			// Copy all files
			Enumeration dirEnum = dirIn.list();
			while (dirEnum.hasMoreElements()) {
				fileName = (String) dirEnum.nextElement();
				if (!BikeOMeter
						.copyFile(rootURL + fileName, "file:///0:/Bike-o-Meter/appData/tours/work/" + fileName)) {
					success = -1;
					return success;
				}
				if (CancelFlag.isCancelled()) {
					success = 1;
					return success;
				}
			}

			// Now, parse the XML
			TourXmlParser parser = new TourXmlParser();
			success = parser.importTour(dirOut, tourName, (byte) 0);

			if (success != 0) {
				return success;
			}

			if (CancelFlag.isCancelled()) {
				success = 1;
			} else {
				success = 0;
			}

		} catch (Exception e) {
			success = -1;
		} finally {
			if (success != 0) {
				// On error, delete work folder
				BikeOMeter.deleteRecursive(dirOut);
			}
			if (dirIn != null) {
				try {
					dirIn.close();
				} catch (IOException e1) {
				}
			}
			if (dirOut != null) {
				try {
					dirOut.close();
				} catch (IOException e1) {
				}
			}
		}

		return success;
	}

	/**
	 * This method saves a tour from the TourDB to the specified subdirectory on
	 * the JSR-75 file system, along with all photo and audio files and the XML
	 * file
	 */

	public byte saveTour(String tourName) {
		// Returns 0 on success, 1 when cancelled and -2 when the tour record cannot be opened. Any
		// other failure returns -1, including a tour with no Tours entry. Any non-zero result
		// deletes the target folder.
		byte success = 0;
		FileConnection dirOut = null;
		OutputStream fileOut = null;
		Hashtable waypointList = new Hashtable();
		String dstPath = null;
		String fileName = null;
		StringBuffer path = new StringBuffer();
		String recordName = null;

		try {

			// Acquire list of files to be copied (photo, audio)
			recordName = getTourFileName(BikeOMeter.database, tourName);

			// getTourFileName reports a missing entry as the string "null", never as a null
			// reference.
			if (recordName.equals("null")) {
				success = -1;
				return success;
			}

			path.setLength(0);
			path.append(recordName).append("_tour");
			// This must follow getTourFileName, which read the Tours lists into fields 0 to 2.
			// Reading record 1 again puts back this tour's own name, start and end, and resets
			// traversal.
			if (!openTourRecord(BikeOMeter.database, path.toString())) {
				success = -2;
				return success;
			}

			if (CancelFlag.isCancelled()) {
				success = 1;
				return success;
			}

			// Acquire a reference to the target directory
			path.setLength(0);
			path.append("file:///0:").append("/Bike-o-Meter/tours/").append(tourName).append("/");
			dstPath = path.toString();

			dirOut = (FileConnection) Connector.open(dstPath);

			// Create the directory
			if (!dirOut.exists()) {
				dirOut.mkdir();
			}
			dirOut.close();

			if (CancelFlag.isCancelled()) {
				success = 1;
				return success;
			}

			// Now generate the Tour XML file
			path.append("tour.xml");
			dirOut = (FileConnection) Connector.open(path.toString());
			// Create XML file. Overwrite if it exists
			if (dirOut.exists()) {
				dirOut.delete();
			}

			dirOut.create();

			fileOut = dirOut.openOutputStream();
			writeTourXml(fileOut, waypointList, false);
			fileOut.close();
			dirOut.close();

			// Now copy all media files
			if (CancelFlag.isCancelled()) {
				success = 1;
				return success;
			}
			// Media files are copied only after the XML, because writeTourXml is what fills
			// waypointList.
			Enumeration fileList = waypointList.elements();
			while (fileList.hasMoreElements()) {
				fileName = "file:///0:" + (String) fileList.nextElement();
				path.setLength(0);
				path.append(dstPath).append(fileName.substring(fileName.lastIndexOf('/') + 1));

				if (!BikeOMeter.copyFile(fileName, path.toString())) {
					success = -1;
					return success;
				}

				if (CancelFlag.isCancelled()) {
					success = 1;
					return success;
				}
			}

			// Success!
			if (CancelFlag.isCancelled()) {
				success = 1;
			} else {
				success = 0;
			}

		} catch (Exception ex) {
			success = -1;
		} finally {
			if (dirOut != null && dirOut.isOpen()) {
				if (fileOut != null) {
					try {
						fileOut.close();
					} catch (IOException e1) {
					}
				}

				try {
					dirOut.close();
				} catch (IOException e1) {
				}
			}
			if (success != 0) {
				// On error, delete the target folder
				BikeOMeter.deleteFile(dstPath);
			}
		}
		return success;
	}

	/**
	 * This method will attempt to locate and open the record of the specified
	 * database that corresponds to this tour. If it's found, this method
	 * initializes the waypoint list and returns true. If this tour is not
	 * found, or some other error occurs, this method returns false.
	 */

	public boolean openTourRecord(RecordDatabase tourDatabase, String recordName) {
		try {

			if (recordName == null || recordName.length() == 0) {
				return false;
			}

			// The database is left open, because advanceWaypoint, retreatWaypoint,
			// collectWaypoints and collectSurfaces read waypoints from it without opening it.
			tourDatabase.open(recordName);
			if (tourDatabase.numRecords() < 1) {
				return false;
			}

			// Read the waypoint list
			tourDatabase.readRecord(1, this);

			// Traversal restarts at the first waypoint: the back stack is emptied, and atLast is
			// true only when the tour has at least one waypoint.
			stackDepth = 0;
			currentIndex = ((int[]) fields[13])[0];
			if (currentIndex == 0)
				atLast = false;
			else
				atLast = true;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/*
	 * This method reads the first waypoint index from the first record of the
	 * specified database and takes the tour distance from the current ride
	 * header. If the database is empty, the waypoint index is set to 0.
	 */

	public boolean readTourRecord(RecordDatabase tourDatabase, String recordName) {
		try {
			tourDatabase.open(recordName);
			if (tourDatabase.numRecords() > 0) {
				// Record 1 is read here through a one-field IntValueTable to get only the first
				// waypoint index. The tour's other fields keep their values.
				IntValueTable waypointList = new IntValueTable();
				tourDatabase.readRecord(1, waypointList);
				((int[]) fields[13])[0] = ((int[]) waypointList.fields[0])[0];
				this.currentIndex = ((int[]) waypointList.fields[0])[0];
				((short[]) fields[3])[0] = ((short[]) TripRecorder.rideHeader.fields[16])[0];
				((byte[]) fields[4])[0] = ((byte[]) TripRecorder.rideHeader.fields[17])[0];
			} else {
				// An empty database leaves fields[13] unchanged, but currentIndex becomes 0, so
				// traversal finds no waypoints.
				currentIndex = 0;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * This method appends a new record to the specified database using the data
	 * stored in this record
	 */

	public void appendRecord(RecordDatabase recordDatabase, String databaseName) throws Exception {
		// Any failure is printed and rethrown as a plain Exception without the original cause.
		try {

			recordDatabase.open(databaseName);
			recordDatabase.addRecord(this);
			recordDatabase.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception();
		}
	}

	/**
	 * This method updates the first record in the specified database using the
	 * data stored in this record.
	 */

	public void updateRecord(RecordDatabase outputDatabase, String recordName) throws Exception {

		try {
			outputDatabase.open(recordName);
			outputDatabase.updateRecord(1, this);
			outputDatabase.close();

		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception();
		}
	}

	/*
	 * This method deletes the specified tour: its entry in the Tours record,
	 * its database and its folder.
	 */

	public byte publishTour(String tourName) {
		StringBuffer path = new StringBuffer();
		String recordName = null;

		try {

			recordName = getTourFileName(BikeOMeter.tempDatabase, tourName);
			if (recordName == null) {
				return (byte) -1;
			}

			// When the removed tour matches the ride's last marker, byte field 26 of the ride
			// header and the lap distance are zeroed.
			String pendingTourName = BikeOMeter.rideData.getLastMarker(true);
			if (pendingTourName != null && recordName.compareTo(pendingTourName) == 0) {
				((byte[]) TripRecorder.rideHeader.fields[26])[0] = 0;
				BikeOMeter.rideData.setLapDistance((float) 0);
			}

			path.setLength(0);
			path.append(recordName).append("_tour");

			// The steps run in order: list entry, then the "_tour" database, then the folder under
			// appData/tours. A later failure leaves the earlier steps done, and only a successful
			// folder delete returns 0.
			removeTourEntry(BikeOMeter.tempDatabase, tourName);

			try {
				BikeOMeter.tempDatabase.close();
			} catch (Exception e) {
			}

			try {
				BikeOMeter.database.close();
			} catch (Exception e) {
			}

			BikeOMeter.database.deleteDatabase(path.toString());
			path.setLength(0);
			path.append("file:///0:").append("/Bike-o-Meter/appData/tours/").append(recordName).append("/");

			if (BikeOMeter.deleteFile(path.toString()) == 0) {
				return (byte) 0;
			}

			return (byte) -1;

		} catch (Exception e) {
			e.printStackTrace();
			return (byte) -1;
		}
	}

	/*
	 * This method publishes all of the tours listed in the tourList array and
	 * returns the number that were processed.
	 */

	public int publishTours(String[] tourList) {
		// Per-tour results are ignored. The count is of tours attempted, which is tourList.length
		// unless an exception stops the loop.
		int publishCount = 0;       // Stores number of files processed
		try {
			for (publishCount = 0; publishCount < tourList.length; publishCount++) {
				publishTour(tourList[publishCount]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return publishCount;
		}

		return publishCount;
	}

	/*
	 * This method reads the comma-separated name list stored in fields[14] of
	 * the first record of the specified database and returns it as an array.
	 */

	public String[] fetchWaypointNames(RecordDatabase recordDatabase, String databaseName) {
		// Returns null when the record cannot be read. Reading record 1 also replaces this
		// object's header fields, and the database is always closed afterwards.
		int numCategories = 0;
		int lastSeparator = -1;
		int strPos;
		String[] returnValue = null;				// Stored return value

		try {
			// Read the record with the list of names. Each name is followed
			// by a comma.
			recordDatabase.open(databaseName);
			recordDatabase.readRecord(1, this);

			// Pass 1: determine number of records
			while ((lastSeparator = ((StringBuffer) this.fields[14]).toString().indexOf(",", lastSeparator + 1)) != -1) {
				numCategories++;
			}

			returnValue = new String[numCategories];

			// Pass 2: grab data
			lastSeparator = -1;
			strPos = 0;
			for (int counter = 0; counter < numCategories; counter++) {
				lastSeparator = ((StringBuffer) fields[14]).toString().indexOf(",", lastSeparator + 1);
				returnValue[counter] = ((StringBuffer) fields[14]).toString().substring(strPos, lastSeparator);
				strPos = lastSeparator + 1;
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				recordDatabase.close();
			} catch (Exception e) {
			}
		}
		return returnValue;
	}

	/*
	 * This method adds the specified waypoint name to the string stored in the
	 * fields[14] attribute of Tour, which stores a list
	 */

	public void addWaypointName(RecordDatabase recordDatabase, String waypointName) {
		try {
			// Remove any old entry with matching name
			int strPos;

			// The database must already be open, since only updateRecord is called. A name already
			// present is moved to the end of the list.
			strPos = ((StringBuffer) fields[14]).toString().indexOf(waypointName + ",");
			if (strPos != -1) {
				((StringBuffer) fields[14]).delete(strPos, strPos + waypointName.length() + 1);
			}

			// Now append the new name
			((StringBuffer) fields[14]).append(waypointName + ",");

			// Now update the database entry
			recordDatabase.updateRecord(1, this);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * This method fetches a listing of all available category 1 values from
	 * the tour server for purposes of populating a GUI list.
	 */

	public String[] fetchAllCategories() throws CancelException {
		// Throws CancelException with 1 when cancelled, -3 when connecting fails, -5 on a non-OK
		// response and -6 when Count is 0. Any other failure, a missing Count header included,
		// gives -1.
		String[] returnValue = null;				// Stored return value
		DataInputStream inputStream = null;				// Input stream to server
		String urlTarget = null;				// Stores intermediate destination
		// URL
		int responseCode;						// Response code from server
		int numCategories = 0;					// Number of categories to load

		try {

			urlTarget = BikeOMeter.tourServerUrl + "/TourManager";
			if (CancelFlag.isCancelled()) {
				throw new CancelException((byte) 1);
			}
			// Attempt to access the URL
			try {
				do {
					// Parameters go out as request headers and are set again on every pass, so a
					// redirect to the Location URL repeats the same request. The loop ends at the
					// first answer that is not a redirect.
					httpConnection = (HttpConnection) Connector.open(urlTarget, Connector.READ_WRITE, true);
					httpConnection.setRequestProperty("action", "getAllCategory1");
					responseCode = httpConnection.getResponseCode();
					if (responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM) {
						urlTarget = httpConnection.getHeaderField("Location");
						httpConnection.close();
					} else {
						if (responseCode != HttpConnection.HTTP_OK) {
							throw new CancelException((byte) -5);
						}
					}
				} while (responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM);
			} catch (IOException e) {
				throw new CancelException((byte) -3);
			}

			if (CancelFlag.isCancelled()) {
				throw new CancelException((byte) 1);
			}

			// Server response accepted. Open input stream and read data
			inputStream = new DataInputStream(httpConnection.openInputStream());
			// Count gives the number of readUTF strings that follow. Each string is a two-byte
			// length followed by modified UTF-8.
			numCategories = Integer.parseInt(httpConnection.getHeaderField("Count"));
			if (numCategories == 0) {
				throw new CancelException((byte) -6);
			}

			returnValue = new String[numCategories];
			for (int couter = 0; couter < numCategories; couter++) {
				returnValue[couter] = inputStream.readUTF();
				if (CancelFlag.isCancelled()) {
					throw new CancelException((byte) 1);
				}
			}
		} catch (CancelException ce) {
			throw ce;
		} catch (Exception e) {
			throw new CancelException((byte) -1);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e1) {
			}
			try {
				if (httpConnection != null) {
					httpConnection.close();
				}
			} catch (Exception e2) {
			}
			System.gc();
		}

		return returnValue;
	}

	/*
	 * This method queries the tour server for category2 values based on a
	 * filter category1 value.
	 */

	public String[] fetchCategory2List(String category1) throws CancelException {
		// Same protocol and error codes as fetchAllCategories, with category1 sent as an extra
		// request header.
		String[] returnValue = null;				// Stored return value
		DataInputStream inputStream = null;				// Input stream to server
		String urlTarget = null;				// Stores intermediate destination
		// URL
		int responseCode;						// Response code from server
		int numCategories = 0;					// Number of categories to load

		try {
			urlTarget = BikeOMeter.tourServerUrl + "/TourManager";

			if (CancelFlag.isCancelled()) {
				throw new CancelException((byte) 1);
			}
			// Attempt to access the URL
			try {
				do {
					httpConnection = (HttpConnection) Connector.open(urlTarget, Connector.READ_WRITE, true);
					httpConnection.setRequestProperty("action", "getAllCategory2");
					httpConnection.setRequestProperty("category1", category1);
					responseCode = httpConnection.getResponseCode();
					if (responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM) {
						urlTarget = httpConnection.getHeaderField("Location");
						httpConnection.close();
					} else {
						if (responseCode != HttpConnection.HTTP_OK) {
							throw new CancelException((byte) -5);
						}
					}
				} while (responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM);
			} catch (IOException e) {
				throw new CancelException((byte) -3);
			}

			if (CancelFlag.isCancelled()) {
				throw new CancelException((byte) 1);
			}

			// Server response accepted. Open input stream and read data
			inputStream = new DataInputStream(httpConnection.openInputStream());
			numCategories = Integer.parseInt(httpConnection.getHeaderField("Count"));
			if (numCategories == 0) {
				throw new CancelException((byte) -6);
			}

			returnValue = new String[numCategories];
			for (int couter = 0; couter < numCategories; couter++) {
				returnValue[couter] = inputStream.readUTF();
				if (CancelFlag.isCancelled()) {
					throw new CancelException((byte) 1);
				}
			}

		} catch (CancelException ce) {
			throw ce;
		} catch (Exception e) {
			throw new CancelException((byte) -1);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e1) {
			}
			try {
				if (httpConnection != null) {
					httpConnection.close();
				}
			} catch (Exception e2) {
			}
			System.gc();
		}

		return returnValue;
	}

	/*
	 * This method queries the tour server for a listing of all tours in the
	 * specified category1 and category2 values.
	 */

	public Hashtable fetchTourListing(String category1, String category2) throws CancelException {
		// Each tour arrives as id, name and size (readUTF, readUTF, readLong) in that order. The
		// three arrays are parallel by position.
		Hashtable returnValue = null;				// Stored return value
		DataInputStream inputStream = null;				// Input stream to server
		String urlTarget = null;				// Stores intermediate destination
		// URL
		int responseCode = HttpConnection.HTTP_MOVED_TEMP; // Response code from
		// server
		int tourCount;							// Number of tours to load

		try {

			urlTarget = BikeOMeter.tourServerUrl + "/TourManager";
			if (CancelFlag.isCancelled()) {
				throw new CancelException((byte) 1);
			}
			// Attempt to access the URL
			try {
				do {
					httpConnection = (HttpConnection) Connector.open(urlTarget, Connector.READ_WRITE, true);
					httpConnection.setRequestProperty("action", "getTourListing");
					httpConnection.setRequestProperty("category1", category1);
					httpConnection.setRequestProperty("category2", category2);
					responseCode = httpConnection.getResponseCode();
					if (responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM) {
						urlTarget = httpConnection.getHeaderField("Location");
						httpConnection.close();
					} else {
						if (responseCode != HttpConnection.HTTP_OK) {
							throw new CancelException((byte) -5);
						}
					}
				} while (responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM);
			} catch (IOException e) {
				throw new CancelException((byte) -3);
			}

			if (CancelFlag.isCancelled()) {
				throw new CancelException((byte) 1);
			}

			// Server response accepted. Open input stream and read data
			inputStream = new DataInputStream(httpConnection.openInputStream());
			tourCount = Integer.parseInt(httpConnection.getHeaderField("Count"));
			if (tourCount == 0) {
				throw new CancelException((byte) -6);
			}

			String[] keys1 = new String[tourCount];
			String[] keys2 = new String[tourCount];
			long[] tourSizes = new long[tourCount];

			for (int couter = 0; couter < tourCount; couter++) {
				keys1[couter] = inputStream.readUTF();
				keys2[couter] = inputStream.readUTF();
				tourSizes[couter] = inputStream.readLong();
				if (CancelFlag.isCancelled()) {
					throw new CancelException((byte) 1);
				}
			}

			returnValue = new Hashtable();
			returnValue.put("serverTourIds", keys1);
			returnValue.put("serverTourNames", keys2);
			returnValue.put("serverTourSizes", tourSizes);

		} catch (CancelException ce) {
			throw ce;
		} catch (Exception e) {
			throw new CancelException((byte) -1);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e1) {
			}
			try {
				if (httpConnection != null) {
					httpConnection.close();
				}
			} catch (Exception e2) {
			}
			System.gc();
		}

		return returnValue;
	}

	/*
	 * This method queries the tour server for a summary of the
	 * characteristics of the tour that correspond to the specified tour ID and
	 * category values.
	 */

	public Hashtable fetchTourSummary(String tourId, String category1, String category2) throws CancelException {
		// The body must hold, in this order: name, start, end, a float distance, time, an int net
		// altitude, difficulty, text and creator. The distanceUnit and altitudeUnit headers give
		// the server's units, and a missing one ends in CancelException -1.
		Hashtable returnValue = null;				// Stored return value
		DataInputStream inputStream = null;				// Input stream to server
		String urlTarget = null;				// Stores intermediate destination
		// URL
		int responseCode;						// Response code from server
		float distance;							// Used as intermediate storage
		int netAltitude = 0;
		int units = 0; // Used to determine if we need to convert km to
		// miles
		int curUnits = 0; // Used to signal changes in user's preferred
		// unit choice

		try {

			urlTarget = BikeOMeter.tourServerUrl + "/TourManager";
			if (CancelFlag.isCancelled()) {
				throw new CancelException((byte) 1);
			}
			// Attempt to access the URL
			try {
				do {
					httpConnection = (HttpConnection) Connector.open(urlTarget, Connector.READ_WRITE, true);
					httpConnection.setRequestProperty("action", "getTourSummary");
					httpConnection.setRequestProperty("tourId", tourId);
					httpConnection.setRequestProperty("category1", category1);
					httpConnection.setRequestProperty("category2", category2);
					responseCode = httpConnection.getResponseCode();
					if (responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM) {
						urlTarget = httpConnection.getHeaderField("Location");
						httpConnection.close();
					} else {
						if (responseCode != HttpConnection.HTTP_OK) {
							throw new CancelException((byte) -5);
						}
					}
				} while (responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM);
			} catch (IOException e) {
				throw new CancelException((byte) -3);
			}

			if (CancelFlag.isCancelled()) {
				throw new CancelException((byte) 1);
			}

			// Convert different units (km/mi) if necessary
			curUnits = ((byte[]) BikeOMeter.dataStore.fields[6])[0];
			// Any non-zero preference byte selects miles and feet. It is folded to 1 so that only
			// two cases remain.
			if (curUnits == 0) {
				curUnits = 0;
			} else {
				curUnits = 1;
			}

			// Server response accepted. Open input stream and read data
			inputStream = new DataInputStream(httpConnection.openInputStream());
			returnValue = new Hashtable();

			returnValue.put("name", inputStream.readUTF());
			returnValue.put("start", inputStream.readUTF());
			returnValue.put("end", inputStream.readUTF());

			distance = inputStream.readFloat();
			units = (httpConnection.getHeaderField("distanceUnit").equals("miles") ? 1 : 0);
			// Conversion happens only when server and user units differ. 10 km for a miles user
			// becomes 10 / 1.60934 = 6.2137 before rounding to two decimals.
			if (units == 0 && curUnits != 0) {
				distance = distance / 1.60934F;
			} else if (units != 0 && curUnits == 0) {
				distance = distance * 1.60934F;
			}

			returnValue.put("distance", String.valueOf(BikeOMeter.roundToDecimals(distance, 2)));

			returnValue.put("time", inputStream.readUTF());

			netAltitude = inputStream.readInt();
			units = (httpConnection.getHeaderField("altitudeUnit").equals("ft") ? 1 : 0);
			if (units == 0 && curUnits != 0) {
				// The int cast drops the fraction: 100 m becomes 328 ft, and 328 ft converted back
				// becomes 99 m.
				netAltitude = (int) (netAltitude * 3.2808F);
			} else if (units != 0 && curUnits == 0) {
				netAltitude = (int) (netAltitude / 3.2808F);
			}
			returnValue.put("netaltitude", String.valueOf(netAltitude));

			returnValue.put("difficulty", inputStream.readUTF());
			returnValue.put("text", inputStream.readUTF());
			returnValue.put("createdby", inputStream.readUTF());
			// The key is absent for metric users.
			if (curUnits != 0) {
				returnValue.put("usingMetricMiles", "true");
			}
		} catch (CancelException ce) {
			throw ce;
		} catch (Exception e) {
			throw new CancelException((byte) -1);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e1) {
			}
			try {
				if (httpConnection != null) {
					httpConnection.close();
				}
			} catch (Exception e2) {
			}
			System.gc();
		}

		return returnValue;
	}

	// This method writes the tour XML to the provided output stream
	private void writeTourXml(OutputStream outputStream, Hashtable waypointList, boolean relativePaths)
			throws Exception {
		// Walks the waypoint list from currentIndex, so traversal must be reset first
		// (openTourRecord does this). currentIndex ends at 0.
		StringBuffer str = new StringBuffer();
		float distance = 0;
		int curUnits;
		// Maps the stored gradient byte to the value written: 0 stays 0, 1 is written as 2 and 2
		// as 1. Any other stored value throws ArrayIndexOutOfBoundsException.
		byte[] gradientList = { 0, 2, 1 };

		curUnits = ((byte[]) BikeOMeter.dataStore.fields[6])[0];
		if (curUnits == 0) {
			curUnits = 0;
		} else {
			curUnits = 1;
		}

		str.setLength(0);

		// Write header information
		str.append("<?xml version='1.0' encoding='UTF-8'?> ").append("<?xml-stylesheet type='text/xsl' href='")
				.append(BikeOMeter.tourServerUrl).append("/files/stylesheets/").append(LocalizedStrings.locale)
				.append(".xsl'?> ").append("<tour> <name>").append(escapeXml(((StringBuffer) fields[0]).toString())).append("</name> <start>")
				.append(escapeXml(((StringBuffer) fields[1]).toString())).append("</start> <end>").append(escapeXml(((StringBuffer) fields[2]).toString()))
				.append("</end> ");

		// Segregated writing out units, in case the user uses mile pref
		distance = BikeOMeter.distanceOf(((short[]) fields[3])[0], ((byte[]) fields[4])[0]);
		if (curUnits != 0) {
			// Stored distances are in km. For a miles user, 16.09 km becomes 16.09 / 1.60934 =
			// 9.998 before truncateToCents.
			str.append("<distance unit='miles'>").append(BikeOMeter.truncateToCents(distance / 1.60934F));

		} else {
			str.append("<distance unit='km'>").append(distance);
		}

		// Time parts are appended without zero padding, so 1 h 5 min 3 s is written as 1:5:3.
		str.append("</distance> <time>").append(((short[]) fields[5])[0]).append(":").append(((byte[]) fields[6])[0])
				.append(":").append(((byte[]) fields[7])[0]).append("</time> <text>")
				.append(escapeXml(((StringBuffer) fields[8]).toString())).append("</text> <difficulty>").append(((byte[]) fields[9])[0])
				.append("</difficulty> ").append(
						buildMediaTag("photo", (StringBuffer) fields[11], relativePaths, waypointList))
				.append(buildMediaTag("audio", (StringBuffer) fields[12], relativePaths, waypointList))
				.append("<createdby>").append(escapeXml(((StringBuffer) fields[15]).toString())).append("</createdby> ");

		// Segregated writing out units, in case the user uses mile pref
		if (curUnits != 0) {
			// Feet values are cast to short, so 100 m is written as 328. Altitudes above about
			// 9987 m overflow the short.
			str.append("<netaltitude unit='ft'>").append((short) (((short[]) this.fields[16])[0] * 3.2808F));
		} else {
			str.append("<netaltitude unit='m'>").append(((short[]) this.fields[16])[0]);
		}
		str.append("</netaltitude> <route>");

		// The header and then each waypoint are written as soon as they are built, and str is
		// emptied, so only one waypoint's text is held at a time.
		outputStream.write(str.toString().getBytes("UTF-8"));
		str.setLength(0);

		// Write waypoint list in sequence
		while (currentIndex != 0) {
			// A failed read ends the walk with an exception, which saveTour turns into -1.
			if (!advanceWaypoint(BikeOMeter.database)) {
				throw new Exception();
			}

			str.append("<waypoint> <name>").append(escapeXml(((StringBuffer) scratch.fields[0]).toString())).append("</name> ");

			// Segregated writing out units, in case the user uses mile
			// pref
			distance = BikeOMeter.distanceOf(((short[]) scratch.fields[1])[0], ((byte[]) scratch.fields[2])[0]);
			if (curUnits != 0) {
				str.append("<distance unit='miles'>").append(
						BikeOMeter.truncateToCents(distance / 1.60934F));
			} else {
				str.append("<distance unit='km'>").append(distance);
			}

			str.append("</distance> <time>").append(((short[]) scratch.fields[4])[0]).append(":").append(
					((byte[]) scratch.fields[5])[0]).append(":").append(((byte[]) scratch.fields[6])[0])
					.append("</time> ");

			// Segregated writing out units, in case the user uses mile
			// pref
			if (curUnits != 0) {
				str.append("<altitude unit='ft'>").append(
						(short) (((short[]) scratch.fields[7])[0] * 3.2808F));
			} else {
				str.append("<altitude unit='m'>").append(((short[]) scratch.fields[7])[0]);
			}

			str
					.append("</altitude> <direction>").append(((byte[]) scratch.fields[8])[0]).append(
							"</direction> <surface>").append(((byte[]) scratch.fields[12])[0]).append(
							"</surface> <gradient>").append(gradientList[((byte[]) scratch.fields[13])[0]]).append(
							"</gradient> <text>").append(escapeXml(((StringBuffer) scratch.fields[9]).toString())).append(
							"</text> ").append(
							buildMediaTag("photo", (StringBuffer) scratch.fields[10], relativePaths, waypointList)).append(
							buildMediaTag("audio", (StringBuffer) scratch.fields[11], relativePaths, waypointList)).append(
							" </waypoint>");

			outputStream.write(str.toString().getBytes("UTF-8"));
			str.setLength(0);
		}

		// Write tail
		str.append("</route> </tour>");
		outputStream.write(str.toString().getBytes("UTF-8"));
	}

	/*
	 * This method generates an XML tag for a waypoint media file, records the
	 * file in waypointList and returns the tag as a string
	 */

	private String buildMediaTag(String tagName, StringBuffer filename, boolean relativePaths, Hashtable waypointList) {

		StringBuffer returnValue = new StringBuffer(); // Stores return string

		// The string "null" marks an absent file, the constructor's default. It produces no tag
		// and no copy entry.
		String path = filename.toString().trim();
		if (path.equals("null")) {
			return "";
		}

		int slashPos = path.lastIndexOf('/');
		// "/dir/Photo1.JPG" gives key photo1.jpg, type jpg and element text photo1. The type is
		// taken after the last '.', the text before the first '.'.
		String str = path.substring(slashPos + 1).toLowerCase();

		returnValue.setLength(0);
		returnValue.append("<" + tagName + " type='").append(
				str.substring(str.lastIndexOf('.') + 1)).append("'");

		if (relativePaths) {
			returnValue.append(" href='cid:").append(str).append("@media.example'");
		}

		returnValue.append(">").append(str.substring(0, str.indexOf('.'))).append(
				"</" + tagName + "> ");

		waypointList.put(str, path);
		return returnValue.toString();
	}

	/**
	 * This method parses a multipart file containing textual XML and binary
	 * images and/or audio data. It writes every part announced by a
	 * Content-ID line to the input directory. The loop that reads the
	 * multipart file ends when read() reports the end of the stream.
	 */

	private byte extractMultipart(FileConnection inputDirectory, InputStream inputStream, String boundary) {
		// Returns 0 when the stream ends, 1 when cancelled, and -1 on an unexpected line, an
		// unusable part name or any exception.
		byte result = 0;							// Stores return value of this
		// subroutine
		int mediaLen = -1;							// Stores length of data section
		FileConnection outputFile = null;					// Used for intermediate operations
		StringBuffer headerStore = new StringBuffer();		// Stores characters of each line
		char ch;									// Used for intermediate storage
		int readResult = -1;						// Stores return value of read
		// method
		String str = null;							// Used for intermediate string
		// manipulation
		String filename = null;						// Used to store most recent
		// filename
		OutputStream output = null;						// Used to write out media data
		// read in
		final int BUFFER_SIZE = 2048;				// Size of multipart read buffer
		byte[] readBuffer = new byte[BUFFER_SIZE];	// Read buffer

		try {
			System.gc();

			// Search for a media type section in the multipart file
			while (true) {
				// Read in a full line
				headerStore.setLength(0);
				// Lines end at '\n' only, so a trailing '\r' stays in str. The trim() and the
				// '<'/'@' search below do not depend on it.
				while ((readResult = inputStream.read()) != -1 && (ch = (char) readResult) != '\n') {
					headerStore.append(ch);
				}
				if (readResult == -1) {
					break;
				}

				// Every line must be Content-Length, Content-ID or begin with the boundary. Each
				// part needs its own Content-Length line before its Content-ID line, because
				// mediaLen is not reset after a part. A part without one gets an empty file.
				str = headerStore.toString();

				// "Content-Length:" is 15 characters, so "Content-Length: 2048" gives 2048 after
				// substring(15).trim().
				if (str.startsWith("Content-Length:")) {

					// Length of the following part
					mediaLen = Integer.parseInt(str.substring(15).trim());

				} else if (str.startsWith("Content-ID:")) {
					str = str.substring(str.indexOf('<') + 1, str.indexOf('@'));
					filename = str;
					if (!isPlainFileName(filename)) {
						// Part names must refer to a file directly inside the directory
						return (byte) -1;
					}
					outputFile = (FileConnection) Connector.open(inputDirectory.getURL() + filename);

					// openWorkDirectory emptied the directory beforehand, so this normally creates
					// a new file.
					if (!outputFile.exists()) {
						outputFile.create();
					}

					// Open output stream to write out data
					output = outputFile.openOutputStream();

					// Now grab data
					while (mediaLen > 0) {

						// Cancelling in the middle of a part returns 1, and the finally block
						// closes the partly written file.
						if (CancelFlag.isCancelled()) {
							return (byte) 1;
						}

						// At most one buffer is read per pass, so a 5000-byte part is read as
						// 2048, 2048, then 904 bytes.
						int readLen = mediaLen > readBuffer.length ? readBuffer.length : mediaLen;
						// At end of stream read returns -1. The write below then throws, and the
						// method returns -1.
						readResult = inputStream.read(readBuffer, 0, readLen);
						output.write(readBuffer, 0, readResult);
						mediaLen -= readResult;
					}

					// Media section complete. Close file and iterate once more
					output.close();
					outputFile.close();
					// The body starts right after the Content-ID line. The two bytes after it are
					// skipped unchecked, and the next line must be a header or boundary line.
					inputStream.read();		// CRLF (2 bytes)
					inputStream.read();
				} else if (!str.startsWith(boundary)) {
					// Unexpected line in the multipart data
					return (byte) -1;
				}
			}

		} catch (Exception e) {
			result = -1;
		} finally {
			if (outputFile != null && outputFile.isOpen()) {
				if (output != null) {
					try {
						output.close();
					} catch (IOException e1) {
					}
				}
				try {
					outputFile.close();
				} catch (IOException e1) {
				}
			}
		}

		return result;
	}

	/*
	 * This method tells whether name denotes a single file within a directory,
	 * without any path separators, escapes or relative directory references.
	 */

	private static boolean isPlainFileName(String name) {
		// The name is joined into a file URL, where an escape such as %2F decodes to '/'. That is
		// why '%' is rejected along with the separators.
		return name.length() > 0 && name.indexOf('/') == -1 && name.indexOf('\\') == -1
				&& name.indexOf('%') == -1 && !name.equals(".") && !name.equals("..");
	}

	/*
	 * This method replaces the characters that are not allowed as xml element
	 * content
	 */

	private static String escapeXml(String s) {
		// Only &, < and > are replaced, which suffices for element text. Quotes stay as they are,
		// so the result belongs in element content only. "a&b" becomes "a&amp;b".
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') {
				out.append("&amp;");
			} else if (c == '<') {
				out.append("&lt;");
			} else if (c == '>') {
				out.append("&gt;");
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/*
	 * This method asks the tour server for the specified tour. The received
	 * multipart data is extracted to the work directory and imported.
	 */

	public int downloadTour(String tourId, String tourName, String category1, String category2) {
		// Returns 0 on success, 1 when cancelled, -1 on general failure, -2 when Content-Type has
		// no boundary, -3 when connecting fails and -5 on a non-OK response. Otherwise it returns
		// the code from extractMultipart or importTour.
		FileConnection dirOut = null;                            // Output directory
		InputStream multiInStream;                        // Multipart input stream
		String multiHeader = null;              // Multipart header tag
		int index = -1;                         // Used for intermediate storage
		String boundary = null;                 // Stores header of multipart file
		String urlTarget = null;                // Stores intermediate destination
		// URL
		int responseCode = -1;                    // Response code from server

		byte error = (byte) -1;

		try {
			urlTarget = BikeOMeter.tourServerUrl + "/TourManager";
			if (CancelFlag.isCancelled()) {
				error = 1;
				return error;
			}

			// Establish a connection to server and request
			try {
				do {
					httpConnection = (HttpConnection) Connector.open(urlTarget, Connector.READ_WRITE, true);
					httpConnection.setRequestProperty("action", "getTour");
					httpConnection.setRequestProperty("tourId", tourId);
					httpConnection.setRequestProperty("category1", category1);
					httpConnection.setRequestProperty("category2", category2);
					responseCode = httpConnection.getResponseCode();
					if (responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM) {
						urlTarget = httpConnection.getHeaderField("Location");
						httpConnection.close();
					} else {
						if (responseCode != HttpConnection.HTTP_OK) {
							error = (byte) -5;
							return error;
						}
					}
				} while (responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM);
			} catch (IOException e) {
				error = (byte) -3;
				return error;
			}

			// Success! Now open received multipart file
			multiInStream = httpConnection.openInputStream();
			if (CancelFlag.isCancelled()) {
				error = 1;
				return error;
			}
			dirOut = openWorkDirectory();
			if (dirOut == null) {
				error = -1;
				return error;
			}

			multiHeader = httpConnection.getHeaderField("Content-Type");
			// For "multipart/related; boundary=abc; type=text/xml" the boundary is abc: the text
			// between "boundary=" (9 characters) and the last ';'. A missing header, or no ';'
			// after the boundary, throws and gives -1.
			index = multiHeader.indexOf("boundary=");
			if (index == -1) {
				error = -2;
				return error;
			}
			boundary = multiHeader.substring(index + 9, multiHeader
					.lastIndexOf(';'));
			error = extractMultipart(dirOut, multiInStream, boundary);
			if (error != 0) {
				return error;
			}

			TourXmlParser parser = new TourXmlParser();
			error = parser.importTour(dirOut, tourName, (byte) 1);
			if (error != 0) {
				return error;
			}

			if (CancelFlag.isCancelled()) {
				error = 1;
			} else {
				error = 0;
			}

		} catch (Exception ex) {
			error = -1;
		} finally {
			// Erase any fragment output on error
			if (error != 0) {
				// Any non-zero result, cancellation included, deletes the partly filled work
				// directory.
				BikeOMeter.deleteRecursive(dirOut);
			}

			if (httpConnection != null) {
				try {
					httpConnection.close();
				} catch (Exception e1) {
				}
			}
			if (dirOut != null) {
				try {
					dirOut.close();
				} catch (IOException e1) {
				}
			}

			System.gc();
		}

		return error;
	}

	/*
	 * This method adds a waypoint record to the specified tour database. If it
	 * is the first waypoint, the tour's first node index is set to it.
	 */

	public void addWaypoint(RecordDatabase tourDatabase, String recordName, WaypointStore waypoint) {
		int tempStore = 0;

		try {

			tourDatabase.open(recordName);

			// numRecords 1 means only the header exists, so this first waypoint becomes the list
			// head. Later waypoints are added without any link being changed, so their own
			// fields[3] decides where they lead. Failures are ignored.
			if (tourDatabase.numRecords() == 1) {
				// Only one record as of yet. Write the waypoint entry
				tempStore = tourDatabase.addRecord(waypoint);

				// Write the waypoint index to first record
				((int[]) fields[13])[0] = tempStore;
				tourDatabase.updateRecord(1, this);
			} else {
				tourDatabase.addRecord(waypoint);
			}

		} catch (Exception e) {
		} finally {
			try {
				tourDatabase.close();
			} catch (Exception e1) {
			}
		}
	}

	/*
	 * This method inserts a waypoint into the tour's waypoint list, ordered by
	 * distance. If relativeWaypointIndex is positive, the waypoint replaces the
	 * one stored at that index instead.
	 */

	public void insertWaypointSorted(RecordDatabase outputDatabase, String recordName, WaypointStore segment,
			int relativeWaypointIndex) {
		// Ordered by whole distance, then by fraction, and a waypoint equal to an existing one
		// goes after it. Record 1 is the header; the others are waypoints linked through
		// fields[3], with 0 ending the list.
		WaypointStore next = new WaypointStore();
		boolean end = true;
		boolean before = false;
		int index = 0;
		int previousIndex = 0;
		int newIndex = 0;

		try {
			outputDatabase.open(recordName);

			if (outputDatabase.numRecords() > 1) {
				// Replace the waypoint at the given index, keeping its link
				if (relativeWaypointIndex > 0) {
					// The old record's link is copied into segment so the list shape stays as it
					// is. The new distance is not re-sorted.
					outputDatabase.readRecord(relativeWaypointIndex, next);
					index = ((int[]) next.fields[3])[0];
					((int[]) segment.fields[3])[0] = index;
					outputDatabase.updateRecord(relativeWaypointIndex, segment);
					next.clearFields();
					return;
				}
				outputDatabase.readRecord(1, this);
				index = ((int[]) fields[13])[0];
				outputDatabase.readRecord(index, next);
				// Compared with the head: a smaller whole distance, or an equal whole with a
				// smaller fraction, goes in front. Anything else walks the list.
				if (((short[]) segment.fields[1])[0] < ((short[]) next.fields[1])[0]) {
					before = true;
					end = false;
				} else if (((short[]) segment.fields[1])[0] != ((short[]) next.fields[1])[0]
						|| ((byte[]) segment.fields[2])[0] >= ((byte[]) next.fields[2])[0]) {
					// Walk the list to the first waypoint lying further along
					previousIndex = index;
					index = ((int[]) next.fields[3])[0];
					// The walk stops at the first waypoint strictly further along, with
					// previousIndex being the one before it. Reaching 0 means appending.
					while (index != 0) {
						next.clearFields();
						outputDatabase.readRecord(index, next);
						if (((short[]) segment.fields[1])[0] < ((short[]) next.fields[1])[0]) {
							end = false;
							break;
						} else if (((short[]) segment.fields[1])[0] == ((short[]) next.fields[1])[0]) {
							if (((byte[]) segment.fields[2])[0] < ((byte[]) next.fields[2])[0]) {
								end = false;
								break;
							}
						}
						previousIndex = index;
						index = ((int[]) next.fields[3])[0];
					}
				} else {
					before = true;
					end = false;
				}

				// The new record's index is only known after addRecord, so the links are patched
				// afterwards.
				newIndex = outputDatabase.addRecord(segment);
				if (before == true) {
					// Prepending waypoint to start of tour
					((int[]) fields[13])[0] = newIndex;
					// The header is pointed at the new record, and the new record at the old head.
					// Both writes are needed, or the old waypoints drop out of the list.
					outputDatabase.updateRecord(1, this);
					next.clearFields();
					outputDatabase.readRecord(newIndex, next);
					((int[]) next.fields[3])[0] = index;
					outputDatabase.updateRecord(newIndex, next);
				} else if (end == true) {
					// Appending waypoint to end of tour
					next.clearFields();
					outputDatabase.readRecord(previousIndex, next);
					((int[]) next.fields[3])[0] = newIndex;
					outputDatabase.updateRecord(previousIndex, next);
				} else {
					next.clearFields();
					outputDatabase.readRecord(previousIndex, next);
					((int[]) next.fields[3])[0] = newIndex;
					outputDatabase.updateRecord(previousIndex, next);
					next.clearFields();
					outputDatabase.readRecord(newIndex, next);
					((int[]) next.fields[3])[0] = index;
					outputDatabase.updateRecord(newIndex, next);
				}
			} else if (outputDatabase.numRecords() == 1) {
				// First waypoint of the tour
				index = outputDatabase.addRecord(segment);
				((int[]) fields[13])[0] = index;
				outputDatabase.updateRecord(1, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				outputDatabase.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/*
	 * This method searches the tour data structure to locate a waypoint with a
	 * specified distance stamp. If the waypoint is found, its index is returned
	 * as an integer. Otherwise, 0 is returned.
	 */

	public int findWaypointIndex(RecordDatabase outputDatabase, String recordName, short targetWhole, byte targetFrac) {
		// A local scratch is used so that the shared static scratch, which holds the current
		// traversal waypoint, is left untouched.
		WaypointStore scratch = new WaypointStore();
		int index = 0;

		try {
			outputDatabase.open(recordName);
			if (outputDatabase.numRecords() > 1) {
				// Distances are compared exactly after scaling by 1000. Returns 0 when no waypoint
				// matches or only the header exists.
				double target = BikeOMeter.distanceOf(targetWhole, targetFrac) * 1000.0F;
				index = 0;
				outputDatabase.readRecord(1, this);
				index = ((int[]) fields[13])[0];
				while (index != 0) {
					scratch.clearFields();
					outputDatabase.readRecord(index, scratch);
					double candidate = BikeOMeter.distanceOf(((short[]) scratch.fields[1])[0],
							((byte[]) scratch.fields[2])[0]) * 1000.0F;

					if (target == candidate) {
						break;
					}

					index = ((int[]) scratch.fields[3])[0];
				}

				return index;
			}

		} catch (Exception e) {
			index = 0;
		} finally {
			try {
				outputDatabase.close();
			} catch (Exception e1) {
			}
			scratch = null;
		}
		return index;
	}

	/*
	 * This method updates the entry at the specified index to the data provided
	 * by segment.
	 */

	public void writeWaypoint(RecordDatabase outputDatabase, String recordName, WaypointStore segment, int entryIndex) {
		try {
			outputDatabase.open(recordName);
			outputDatabase.updateRecord(entryIndex, segment);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				outputDatabase.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/*
	 * This method deletes a waypoint at the specified location. This is
	 * accomplished by locating the previous waypoint, and modifying it so that
	 * its destinationIndex field points to the waypoint after the one to be
	 * removed.
	 */

	public void removeWaypoint(RecordDatabase outputDatabase, String recordName, int targetIndex) {
		int index = 0;
		int tempStore;
		WaypointStore scratch = new WaypointStore();

		try {
			outputDatabase.open(recordName);
			if (outputDatabase.numRecords() <= 1) {
				return;
			}

			outputDatabase.readRecord(1, this);
			index = ((int[]) fields[13])[0];
			// If the target is the head, the header's first index moves to the target's successor.
			// Otherwise the predecessor is found by walking from the head and relinked past the
			// target. In both cases the target's link is read before the record is deleted.
			if (index != targetIndex) {
				outputDatabase.readRecord(targetIndex, scratch);
				tempStore = ((int[]) scratch.fields[3])[0];
				while (index != 0) {
					scratch.clearFields();
					outputDatabase.readRecord(index, scratch);
					if (((int[]) scratch.fields[3])[0] == targetIndex) {
						((int[]) scratch.fields[3])[0] = tempStore;
						outputDatabase.updateRecord(index, scratch);
						break;
					}
					index = ((int[]) scratch.fields[3])[0];
				}
			} else {
				outputDatabase.readRecord(targetIndex, scratch);
				tempStore = ((int[]) scratch.fields[3])[0];
				((int[]) fields[13])[0] = tempStore;
				outputDatabase.updateRecord(1, this);
			}
			outputDatabase.deleteRecord(targetIndex);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				outputDatabase.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			scratch = null;
		}
	}

	/*
	 * This method returns the total distance of the tour stored in tourName
	 */

	public float getTourDistance(RecordDatabase outputDatabase, String tourName) {

		WaypointStore scratch = new WaypointStore();
		float result = 0;
		int counter = 0;
		try {
			outputDatabase.open(tourName);
			if (outputDatabase.numRecords() <= 0) {
				return 0;
			}

			// The result is the distance of the last waypoint in the list, not the header's stored
			// distance. It is 0 when there are no waypoints or on failure.
			outputDatabase.readRecord(1, this);
			int index = ((int[]) this.fields[13])[0];
			while (index != 0) {
				counter++;
				outputDatabase.readRecord(index, scratch);
				index = ((int[]) scratch.fields[3])[0];

				if (index == 0) {
					result = BikeOMeter.distanceOf(((short[]) scratch.fields[1])[0], ((byte[]) scratch.fields[2])[0]);
					break;
				}
				scratch.clearFields();
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = 0;
		} finally {
			try {
				outputDatabase.close();
			} catch (Exception e1) {
			}
		}
		scratch = null;
		return result;
	}

	/*
	 * This method counts the number of waypoints on the tour list stored in
	 * recordName.
	 */

	public int countWaypoints(RecordDatabase outputDatabase, String recordName) {
		int result = 0;

		try {
			outputDatabase.open(recordName);

			// Record 1 is the header, so n records hold n - 1 waypoints.
			if (outputDatabase.numRecords() > 1) {
				result = outputDatabase.numRecords() - 1;
			} else {
				result = 0;
			}
		} catch (Exception e) {
			result = 0;
		} finally {
			try {
				outputDatabase.close();
			} catch (Exception e1) {
			}
		}

		return result;
	}

	/*
	 * This method populates the tourWaypointIndex[] and tourWaypoints[] arrays
	 * with a list of pointers to the tour waypoints and their names
	 */

	public void loadWaypointList(RecordDatabase outputDatabase, String recordName, int[] tourWaypointIndex,
			String[] tourWaypoints) {
		WaypointStore scratch = new WaypointStore();
		int counter = 0;
		int index = 0;

		try {

			outputDatabase.open(recordName);
			if (outputDatabase.numRecords() > 0) {

				outputDatabase.readRecord(1, this);
				index = ((int[]) fields[13])[0];
				// Both arrays need one slot per linked waypoint. A shorter array raises an
				// exception that is only printed, and it leaves the arrays partly filled.
				while (index != 0) {
					outputDatabase.readRecord(index, scratch);
					tourWaypointIndex[counter] = index;
					tourWaypoints[counter++] = ((StringBuffer) scratch.fields[0]).toString();
					index = ((int[]) scratch.fields[3])[0];
					scratch.clearFields();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				outputDatabase.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			scratch = null;
		}
	}

	/*
	 * This method loads the waypoint at the specified location in the Tour
	 * database into targetRecord.
	 */

	public void readWaypoint(RecordDatabase outputDatabase, String recordName, WaypointStore targetRecord, int targetId) {
		try {
			outputDatabase.open(recordName);

			// With only the header stored, nothing is read and targetRecord is left unchanged.
			if (outputDatabase.numRecords() > 1) {
				outputDatabase.readRecord(targetId, targetRecord);
			} else {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				outputDatabase.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/*
	 * This method collects data from each waypoint of the tour into the
	 * provided arrays: the altitude if altitudeFieldId is 7, the distance if
	 * targetFieldId is 1 and the surface value if nadirFieldId is 12. The
	 * waypoint names are always copied. An end entry is added after the last
	 * waypoint.
	 */

	public int collectWaypoints(RecordDatabase outputDatabase, int[] altitudeData, int[] coordinateData, int[] nadirList,
			String[] waypointNames, int altitudeFieldId, int targetFieldId, int nadirFieldId) {
		// The database must already be open, and this object must hold the tour header. All arrays
		// need one slot more than the number of waypoints, and all four are written for the end
		// entry even when their field id is not given.
		int index = 0; // Used for intermediate storage
		int counter = 0; // Used for iteration

		try {

			// Read first node in the database
			index = ((int[]) fields[13])[0];

			// Copy in each waypoint
			while (index != 0) {
				outputDatabase.readRecord(index, scratch);
				if (altitudeFieldId == 7) {
					altitudeData[counter] = ((short[]) scratch.fields[altitudeFieldId])[0];
				}

				if (targetFieldId == 1) {
					// Distances are packed as whole * 1000 + fraction * 10, so 12 and 34 give
					// 12340.
					coordinateData[counter] = (((short[]) scratch.fields[targetFieldId])[0] * 1000)
							+ (((byte[]) scratch.fields[2])[0] * 10);
				}

				if (nadirFieldId == 12) {
					nadirList[counter] = ((byte[]) scratch.fields[12])[0]; // Add
					// the
					// nadir
					// value
				}
				waypointNames[counter] = ((StringBuffer) scratch.fields[0]).toString(); // Record
				// waypoint's
				// name
				index = ((int[]) scratch.fields[3])[0];
				counter++;
			}

			// Repeat the final entry and add the tour end point
			if (counter != 0) {
				// The return value is the index of the last entry, not a count. Take three
				// waypoints with the last at 12340 and a total of 15000: entries 0 to 3 are filled
				// and 3 is returned. If the last waypoint already lies at 15000, 2 is returned,
				// and slot 3 gets a nadir of -1.
				nadirList[counter] = nadirList[counter - 1];
				altitudeData[counter] = altitudeData[counter - 1];

				// If the last waypoint is not at the same distance, set the
				// distance
				// to the ride total and name to the carried forward waypoint
				if (coordinateData[counter - 1] != ((((short[]) fields[3])[0] * 1000) + (((byte[]) fields[4])[0] * 10))) {
					coordinateData[counter] = (((short[]) fields[3])[0] * 1000) + (((byte[]) fields[4])[0] * 10);
					waypointNames[counter] = ((StringBuffer) fields[2]).toString();
				} else {
					nadirList[counter] = (byte) -1;			// No nadir value
					counter--;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

		// Traversal is reset to the first waypoint afterwards, but the back stack is not cleared.
		currentIndex = ((int[]) this.fields[13])[0];
		return counter;
	}

	/*
	 * This method copies the surface value of each waypoint of the tour into
	 * nadirList. An extra entry, copied from the last one, is added at the end.
	 * It returns the number of waypoints in the database.
	 */

	public int collectSurfaces(RecordDatabase outputDatabase, int[] nadirList) {

		int counter = 0;
		int index = 0;

		try {

			// The count comes from the record total, not from the walk, and nadirList needs
			// counter + 1 slots. The database must already be open, and this object must hold the
			// header.
			counter = outputDatabase.numRecords() - 1;

			// Read first node in the database
			index = ((int[]) this.fields[13])[0];

			// Copy data into provided arrays
			int position = 0;
			while (index != 0) {
				outputDatabase.readRecord(index, scratch);
				nadirList[position] = ((byte[]) scratch.fields[12])[0];
				index = ((int[]) scratch.fields[3])[0];
				position++;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (counter != 0) {
			nadirList[counter] = nadirList[counter - 1];  // Add this to insure
			// N >= N-1
		}
		return counter;
	}

	/*
	 * This method loads the next waypoint of the tour into scratch. Past the
	 * last stored waypoint it builds a final waypoint at the tour's end point
	 * if the last waypoint lies before it. It returns false when there is no
	 * further waypoint, and true otherwise.
	 */

	public boolean advanceWaypoint(RecordDatabase outputDatabase) {

		boolean result = true;
		// Now using stack to move through waypoints
		try {
			// Past the last stored waypoint, scratch still holds that waypoint. If it lies short
			// of the tour distance, scratch is rewritten into a final waypoint at the tour's end
			// point and true is returned. That waypoint then sits at the tour distance, so the
			// next call returns false.
			if (currentIndex == 0) {
				atLast = false;
				if (BikeOMeter.distanceOf(((short[]) scratch.fields[1])[0],
						((byte[]) scratch.fields[2])[0]) < BikeOMeter.distanceOf(
						((short[]) fields[3])[0], ((byte[]) fields[4])[0])) {

					((StringBuffer) scratch.fields[0]).delete(0,
							((StringBuffer) scratch.fields[0]).length());
					((StringBuffer) scratch.fields[0])
							.append((StringBuffer) this.fields[2]);
					((short[]) scratch.fields[1])[0] = ((short[]) this.fields[3])[0];
					((byte[]) scratch.fields[2])[0] = ((byte[]) this.fields[4])[0];
					((StringBuffer) scratch.fields[11]).delete(0,
							((StringBuffer) scratch.fields[11]).length());
					((StringBuffer) scratch.fields[11]).append("null");
					((StringBuffer) scratch.fields[10]).delete(0,
							((StringBuffer) scratch.fields[10]).length());
					((StringBuffer) scratch.fields[10]).append("null");
					((StringBuffer) scratch.fields[9]).delete(0,
							((StringBuffer) scratch.fields[9]).length());

					((StringBuffer) scratch.fields[9])
							.append(LocalizedStrings.getString(30));
					((short[]) scratch.fields[4])[0] = -1;
					((byte[]) scratch.fields[8])[0] = 0;
					((byte[]) scratch.fields[13])[0] = (byte) 1;
					// The depth grows without an index being pushed, so hasPath and
					// retreatWaypoint count the built end waypoint as a step.
					stackDepth++;
				} else {
					result = false;
				}
			} else {
				outputDatabase.readRecord(currentIndex, scratch);
				// The back stack starts at 100 entries and doubles when full, so 100 becomes 200.
				if (stackDepth >= indexStack.length) {
					int[] grown = new int[stackDepth * 2];
					System.arraycopy(indexStack, 0, grown, 0, indexStack.length);
					indexStack = grown;
				}
				// The index just loaded is pushed so that retreatWaypoint can walk back through
				// the singly linked list.
				indexStack[stackDepth++] = currentIndex;
				currentIndex = ((int[]) scratch.fields[3])[0];
				// atLast is cleared once the loaded waypoint is at or beyond the tour distance.
				if (BikeOMeter.distanceOf(((short[]) scratch.fields[1])[0],
						((byte[]) scratch.fields[2])[0]) >= BikeOMeter
						.distanceOf(((short[]) fields[3])[0],
								((byte[]) fields[4])[0]))
					atLast = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/*
	 * This method decrements the waypoint index if possible. It returns true if
	 * the index was changed and false otherwise.
	 */

	public boolean retreatWaypoint(RecordDatabase outputDatabase) {

		boolean result = true;

		// Now using index stack to retreat through waypoints
		try {
			// atLast is set on every call, even when there is nothing to retreat to.
			atLast = true;
			// One entry means the first waypoint is current and nothing lies before it.
			if (stackDepth <= 1) {
				result = false;
			} else {
				// The top of the stack is the waypoint now in scratch, so the entry below it is
				// reloaded. currentIndex becomes that waypoint's link, which is the waypoint just
				// left, so advancing again returns to it.
				outputDatabase.readRecord(indexStack[stackDepth - 2], scratch);
				stackDepth--;
				currentIndex = ((int[]) scratch.fields[3])[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/*
	 * This method returns the atLast flag, which is cleared once the end of the
	 * tour has been reached.
	 */

	public boolean isAtLast(RecordDatabase outputDatabase) {
		// outputDatabase is not used.
		return atLast;
	}

	/*
	 * This method indicates whether there is a previous waypoint to retreat
	 * to.
	 */

	public boolean hasPath() {
		if (stackDepth <= 1)
			return false;
		else
			return true;
	}

	/*
	 * This method generates and returns a vector containing a list of all tours
	 * stored in the Tours database, and sets the start and stop markers of
	 * TourManager.
	 */

	public Vector listTourNames(RecordDatabase outputDatabase) {
		// The Tours record has three fields, so fieldCount is narrowed to 3 for the read and set
		// back to 19 in finally. Without that reset, later header reads would use the short
		// layout. The read also replaces name, start and end in this object with the three lists.
		fieldCount = 3;
		Vector returnVector = new Vector(); // Stores return value (array of tour
		// names)
		int strPos1 = -1;
		int strPos2 = 0; // Stores positions in string
		int index = 0;
		int tourCount = 0;
		StringBuffer str = new StringBuffer();
		try {
			outputDatabase.open("Tours");

			if (outputDatabase.numRecords() == 0) {
				// Returns null rather than an empty vector when no Tours record exists. fieldCount
				// is still restored by finally.
				return null;
			}
			// Tours database contains one record. Return value may contain a
			// list of tours
			outputDatabase.readRecord(1, this);
			TourManager.rowCount = 0;
			for (index = 0, tourCount = 0; index <= 2; index++, tourCount = 0) {
				strPos1 = -1;
				strPos2 = 0;
				// Each list is a run of entries, each ending in ','. An entry is
				// name>recordName>distance, for example "Lake>TR_A>12.5,", and only the part
				// before the first '>' is returned. Text after the last ',' is ignored.
				String temp = ((StringBuffer) this.fields[index]).toString();

				while ((strPos1 = temp.indexOf(",", strPos1 + 1)) != -1) {
					str.delete(0, str.length());
					str.append(temp.substring(strPos2, strPos1));

					strPos2 = strPos1 + 1;
					tourCount++;
					// Value found. Store in return vector
					String tourName = str.toString();
					tourName = tourName.substring(0, tourName.indexOf(">"));
					returnVector.addElement(tourName);
				}

				// Markers are positions in the returned vector. With 2, 3 and 1 entries in lists
				// 0, 1 and 2, startMarker is 2 and stopMarker is 5. An empty list sets its marker
				// to 0.
				if (index == 1) {
					if (tourCount > 0)
						TourManager.startMarker = returnVector.size() - tourCount;
					else
						TourManager.startMarker = 0;
				} else if (index == 2) {
					if (tourCount > 0)
						TourManager.stopMarker = returnVector.size() - tourCount;
					else
						TourManager.stopMarker = 0;

				}
			}
		} catch (Exception e) {
			this.fieldCount = 19;
			e.printStackTrace();
			return null;
		} finally {
			this.fieldCount = 19;
			try {
				outputDatabase.close();
			} catch (DatabaseException e1) {
			}

		}

		return returnVector;
	}

	/*
	 * This method adds a tour to the appropriate list of the Tours database.
	 * The list is specified by listType
	 */

	public boolean addTourEntry(RecordDatabase tourDatabase, String tourName, String recordName, float distance,
			byte listType) {
		// listType must be 0, 1 or 2, and it selects both the list and the field. A tour that is
		// already listed is appended again, not replaced.
		this.fieldCount = 3;
		try {
			tourDatabase.open("Tours");
			// The first entry creates the single Tours record, and the other two lists start
			// empty.
			if (tourDatabase.numRecords() == 0) {
				// Tours record does not yet exist. Initialize
				((StringBuffer) this.fields[0]).delete(0, ((StringBuffer) this.fields[0]).length());
				((StringBuffer) this.fields[1]).delete(0, ((StringBuffer) this.fields[1]).length());
				((StringBuffer) this.fields[2]).delete(0, ((StringBuffer) this.fields[2]).length());
				((StringBuffer) this.fields[listType]).append(tourName).append(">").append(recordName).append(">").append(
						distance).append(",");
				tourDatabase.addRecord(this);
			}

			else {
				// Tours record already exists. Provided entry may not be
				// included
				// Write the file name to end of appropriate field
				tourDatabase.readRecord(1, this);
				((StringBuffer) fields[listType]).append(tourName).append(">").append(recordName).append(">").append(
						distance).append(",");
				tourDatabase.updateRecord(1, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			this.fieldCount = 19;
			try {
				tourDatabase.close();
			} catch (Exception e) {
			}
		}
		return true;
	}

	/*
	 * This method removes a tour entry from the list of the Tours database
	 * that contains it
	 */

	public void removeTourEntry(RecordDatabase tourDatabase, String tourName) {
		int index = 0;
		int entrySize = 0;
		byte listType = 0;
		this.fieldCount = 3;

		try {
			tourDatabase.open("Tours");
			if (tourDatabase.numRecords() == 0) {
				return;
			}

			// Tours database contains one record. Search each list for tour.
			tourDatabase.readRecord(1, this);

			// A match counts only at the start of a list or right after a ',', so removing Lake
			// leaves BigLake alone. Only the first list holding the name is changed.
			for (listType = 0; listType < 3; listType++) {

				if (((StringBuffer) fields[listType]).toString().startsWith(tourName + ">")) {
					index = 0;
				} else {
					index = ((StringBuffer) fields[listType]).toString().indexOf("," + tourName + ">");
				}

				if (index != -1) {
					if (index == 0) {
						entrySize = ((StringBuffer) fields[listType]).toString().indexOf(",", index + 1);
					} else {
						// Skip the leading ',' so that the entry and its own trailing ',' are
						// deleted: "A>x>1,Lake>y>2," becomes "A>x>1,".
						index++;
						entrySize = ((StringBuffer) fields[listType]).toString().indexOf(",", index);
					}
					((StringBuffer) fields[listType]).delete(index, entrySize + 1);

					tourDatabase.updateRecord(1, this);

					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.fieldCount = 19;
			try {
				tourDatabase.close();
			} catch (Exception e) {
			}

		}
	}

	/*
	 * This method replaces the tour name oldId with recordName in the list
	 * specified by listType
	 */

	public void replaceTourEntry(RecordDatabase tourDatabase, String oldId, String recordName, byte listType) {

		int index = 0;

		this.fieldCount = 3;
		try {
			tourDatabase.open("Tours");

			if (tourDatabase.numRecords() == 0) {
				// Tours record does not yet exist. Exit
				return;
			}
			// Tours database contains one record. May contain tour name.
			tourDatabase.readRecord(1, this);
			// Only the name part up to the first '>' is replaced, so "Lake>TR_A>12.5," with
			// recordName New becomes "New>TR_A>12.5,". Only the given list is searched.
			if (((StringBuffer) fields[listType]).toString().startsWith(oldId + ">")) {
				index = 0;
			} else {
				index = ((StringBuffer) fields[listType]).toString().indexOf("," + oldId + ">");
			}

			if (index != -1) {
				// Erase the existing name and write the new one in its place
				// Find start of tour name

				index = (index == 0 ? index : index + 1);
				((StringBuffer) fields[listType]).delete(index, index + oldId.length());
				((StringBuffer) fields[listType]).insert(index, recordName);
				tourDatabase.updateRecord(1, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.fieldCount = 19;
			try {
				tourDatabase.close();
			} catch (Exception e) {
			}
		}
	}

	/*
	 * This method returns the name of the tour whose entry contains the
	 * specified id, or the string "null" if the tour is not found.
	 */

	public String getTourName(RecordDatabase tourDatabase, String tourId) {
		int strPos1 = 0; // Stores position in target string
		int strPos2 = 0; // Stores position in target string
		// The string "null", not a null reference, stands for not found.
		StringBuffer tourName = new StringBuffer("null");
		this.fieldCount = 3;
		try {
			tourDatabase.open("Tours");
			if (tourDatabase.numRecords() != 0 && tourId != null) {
				// Tours database contains one record. May contain tour name.
				tourDatabase.readRecord(1, this);

				for (byte listType = 0; listType < 3; listType++) {
					// tourId is searched anywhere in the list. The name is the text from the ','
					// before the entry (or from the list start) up to the character before the
					// match. In "A>x>1,Lake>TR_A>12.5," the id TR_A gives Lake.
					strPos1 = ((StringBuffer) this.fields[listType]).toString().indexOf(tourId);
					if (strPos1 != -1) {
						// Tour name found. Grab it and exit

						strPos2 = ((StringBuffer) this.fields[listType]).toString().lastIndexOf(',', strPos1 - 2);
						tourName.delete(0, tourName.length());
						tourName.append(((StringBuffer) this.fields[listType]).toString().substring(strPos2 + 1,
								strPos1 - 1));
						break;
					}
				}
			}

			tourDatabase.close();
		} catch (Exception tourNameExcep) {

			com.siemens.ct.util.midp.logging.b.a("Tour_getNameOfTour()_Exception : " + tourNameExcep);
			tourNameExcep.printStackTrace();
			tourName.delete(0, tourName.length());
			tourName.append("null");
		} finally {
			this.fieldCount = 19;
		}
		return tourName.toString();
	}

	/*
	 * This method returns the file name of the specified tour entry, or the
	 * string "null" if the tour is not found.
	 */

	public String getTourFileName(RecordDatabase tourDatabase, String tourId) {
		int strPos1 = 0; // Stores position in target string
		int strPos2 = 0; // Stores position in target string
		StringBuffer tourFileName = new StringBuffer("null");
		this.fieldCount = 3;

		try {
			tourDatabase.open("Tours");
			if (tourDatabase.numRecords() != 0 && tourId != null) {
				// Tours database contains one record. May contain tour
				// name.
				tourDatabase.readRecord(1, this);

				for (byte listType = 0; listType < 3; listType++) {
					// Matching works as in removeTourEntry. The result is the text between the
					// first and second '>' of the entry, so Lake gives TR_A in "Lake>TR_A>12.5,".
					// When the entry is not found, the string "null" is returned.
					if (((StringBuffer) this.fields[listType]).toString().startsWith(tourId + ">")) {
						strPos1 = 0;
					} else {
						strPos1 = ((StringBuffer) this.fields[listType]).toString().indexOf("," + tourId + ">");
					}
					if (strPos1 != -1) {
						// Tour name found. Grab it and exit

						strPos1 = ((StringBuffer) this.fields[listType]).toString().indexOf(">", strPos1);

						strPos2 = ((StringBuffer) this.fields[listType]).toString().indexOf(">", strPos1 + 1);

						tourFileName.delete(0, tourFileName.length());
						tourFileName.append(((StringBuffer) this.fields[listType]).toString().substring(strPos1 + 1,
								strPos2));
						break;
					}
				}

			}

			tourDatabase.close();
		} catch (Exception tourNameExcep) {

			com.siemens.ct.util.midp.logging.b.a("Tour_getFileNameOfTour()_Exception : " + tourNameExcep);
			tourNameExcep.printStackTrace();
			tourFileName.delete(0, tourFileName.length());
			tourFileName.append("null");
		} finally {
			this.fieldCount = 19;
		}

		return tourFileName.toString();
	}

	/**
	 * Only the string fields other than text (8) are emptied. Numeric fields keep their values.
	 */
	public void clearFields() {
		((StringBuffer) fields[0]).delete(0, ((StringBuffer) fields[0]).length());
		((StringBuffer) fields[1]).delete(0, ((StringBuffer) fields[1]).length());
		((StringBuffer) fields[2]).delete(0, ((StringBuffer) fields[2]).length());

		((StringBuffer) fields[10]).delete(0, ((StringBuffer) fields[10]).length());
		((StringBuffer) fields[11]).delete(0, ((StringBuffer) fields[11]).length());
		((StringBuffer) fields[12]).delete(0, ((StringBuffer) fields[12]).length());
		((StringBuffer) fields[14]).delete(0, ((StringBuffer) fields[14]).length());
		((StringBuffer) fields[15]).delete(0, ((StringBuffer) fields[15]).length());
	}

	public String generateTourId() {
		// Parts are appended without zero padding, and day, month and year are run together with
		// no separator.
		StringBuffer str = new StringBuffer();
		String tourFileName = null;

		// Use system clock to create a filename string
		Calendar currentTime = Calendar.getInstance();
		long firstTime = System.currentTimeMillis() - 60000L;

		// Generate first (date) part of the filename
		str.append("TR").append(currentTime.get(Calendar.DAY_OF_MONTH)).append(
				currentTime.get(Calendar.MONTH) + 1).append(currentTime.get(Calendar.YEAR));
		// Generate second (time) part of filename
		str.append("_").append(currentTime.get(Calendar.HOUR_OF_DAY)).append("_").append(currentTime.get(Calendar.MINUTE))
				.append("_").append(currentTime.get(Calendar.SECOND));

		tourFileName = str.toString();

		str = null;

		return tourFileName;
	}

	private FileConnection openWorkDirectory() {
		// Returns an open connection to a newly created work directory, which the caller closes.
		// Returns null when the old directory cannot be deleted or any step fails.
		FileConnection result = null;
		try {

			result = (FileConnection) Connector.open("file:///0:/Bike-o-Meter/appData/tours/work/");

			// If it exists, recursively delete contents of work directory
			if (result.exists()) {
				if (BikeOMeter.deleteRecursive(result) != 0) {
					return null;
				}
			}
			// Create new, fresh work directory
			result.mkdir();
		} catch (Exception e) {
			return null;
		}
		return result;
	}

}
