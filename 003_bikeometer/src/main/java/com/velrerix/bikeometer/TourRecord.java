/*
 * Manages tour record stores whose record 1 is a header held in this object's 19 fields and whose
 * later records are waypoints chained by a next-position field, starting at header field 13 and
 * ending at 0. Imports from a tour directory, an inbox vcard, a photo carrying multipart data or a
 * server download all parse XML with TourParser into a store named by generateTourName. They
 * register that store in store and rename the work directory to its name, undoing these steps in
 * finally when lastResult is non-zero. Export and the waypoint readers share cursor, the history
 * and the static tempRecord, so openTourCursor must run before insertWaypoint, stepBack or
 * writeTourXml.
 */
package com.velrerix.bikeometer;

import com.siemens.mp.io.file.FileConnection;
import com.velrerix.dbms.DatabaseException;
import com.velrerix.dbms.RecordFormat;
import com.velrerix.dbms.RecordDatabase;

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

// Tour header record: imports, exports and downloads tours and walks the waypoint chain of a tour.
public class TourRecord extends RecordFormat {
	/**
	 * Shared registry of tour entries keyed by package name. Imports add to it, failed imports and
	 * publishTour remove from it, and exportTour looks the stored name up in it.
	 */
	public static TourStore store = BikeOMeter.getDbBuffer();
	/**
	 * Record position of the next waypoint for insertWaypoint to load; 0 means the chain is
	 * exhausted. openTourCursor sets it from header field 13, and collectWaypoints resets it
	 * there.
	 */
	int cursor;
	/**
	 * Result code of the running import, export or fetch. The finally blocks of the import and
	 * export methods read it to decide what to undo, which is why their returns assign it.
	 */
	int lastResult;
	/**
	 * Set by openTourCursor when the header points to a first waypoint, and set again by stepBack.
	 * Cleared once insertWaypoint loads a waypoint at or past the tour distance, or runs off the
	 * chain.
	 */
	boolean reachedEnd;
	/**
	 * Count of points loaded by insertWaypoint. It includes the synthetic closing point, which
	 * adds depth without adding a positionHistory entry.
	 */
	int historyDepth = 0;
	/**
	 * Positions of the waypoints loaded so far, in load order. openTourCursor sizes it to the
	 * record count plus 2, which holds every waypoint because the header takes one record.
	 */
	int[] positionHistory;
	/**
	 * Static scratch waypoint shared by every instance, so each waypoint read overwrites it.
	 * insertWaypoint relies on the distance left in it by the previous call.
	 */
	public static WaypointTable tempRecord = new WaypointTable();
	/**
	 * Static and reassigned by every fetch and by downloadTour; each of them closes it in its
	 * finally block.
	 */
	public static HttpConnection httpConnection;
	
	/**
	 * Allocates each field as a one-element array or a StringBuffer so RecordFormat can fill them
	 * in place. Field 13 holds the first waypoint's position and field 14 the comma-terminated
	 * tour name list. Fields 3 and 4 hold the tour distance as whole and hundredths parts, 5 to 7
	 * the time, and 16 the net altitude. Text fields 8, 10, 11 and 12 start as the literal "null",
	 * which writeTourXml treats as absent.
	 */
	public TourRecord() {
		super.fieldCount = 19;
		super.fields = new Object[super.fieldCount];
		super.fields[0] = new StringBuffer();
		super.fields[17] = new short[1];
		super.fields[18] = new byte[1];
		super.fields[1] = new StringBuffer();
		super.fields[2] = new StringBuffer();
		super.fields[3] = new short[1];
		super.fields[4] = new byte[1];
		super.fields[5] = new short[1];
		super.fields[6] = new byte[1];
		super.fields[7] = new byte[1];
		super.fields[8] = new StringBuffer("null");
		super.fields[9] = new byte[1];
		super.fields[10] = new StringBuffer("null");
		super.fields[11] = new StringBuffer("null");
		super.fields[12] = new StringBuffer("null");
		super.fields[13] = new int[1];
		super.fields[14] = new StringBuffer();
		super.fields[15] = new StringBuffer();
		super.fields[16] = new short[1];
	}
	/**
	 * @return 0 if OK
	 * @return -6 if no imported or recorded tours were found
	 * @return else -1
	 */
	public byte listLocalTours(Vector resultTable) {
		// Gathers three groups into one list: tour directories first, then inbox vcards, then
		// inbox BoM_ photos. It records where each group ends so the second pass can tell which
		// folder and naming rule applies to each entry.
		FileConnection fileConnection = null;
		Enumeration fileEnum = null;
		Vector dirNames = new Vector();
		String fileName = null;
		String[] results = null;
		long[] fileSizes = null;
		int xmlCount = 0;
		// Each end index starts at -1 and stays there when its group is empty; otherwise it
		// becomes xmlCount after the group, its exclusive end. With 2 directories, no vcards and 1
		// photo the values are 2, -1 and 3, so entry 2 fails the first two tests and is read as a
		// photo.
		int recordedCount = -1;
		int additionalRecordedCount = -1;
		int photoCount = -1;
		StringBuffer path = new StringBuffer();
	
		try {
			path.setLength(0);
			path.append("file:///0:").append("/Bike-o-Meter/tours/");
			// A missing tours directory skips the first group, which leaves recordedCount at -1.
			fileConnection = (FileConnection)Connector.open(path.toString());
			if (fileConnection.exists()) {
				fileEnum = fileConnection.list();
				while(fileEnum.hasMoreElements()) {
					fileName = (String)fileEnum.nextElement();
					// FileConnection lists subdirectories with a trailing slash; plain files in
					// the tours folder are ignored.
					if(fileName.endsWith("/")) {
						dirNames.addElement(fileName);
						xmlCount++;
						recordedCount++;
					}
				}
				if (recordedCount != -1) {
					recordedCount = xmlCount; //end index of the tour directories in the list
				}
			}
			// Closed before the variable is reused for the inbox folder.
			fileConnection.close();
			fileConnection = (FileConnection)Connector.open("file:///0:/Misc/Data inbox/");
			if (fileConnection.exists() && fileConnection.isDirectory()) {
				// The false argument leaves hidden files out of the listing.
				fileEnum = fileConnection.list("*.vcf", false);
				while(fileEnum.hasMoreElements()) {
					fileName = (String)fileEnum.nextElement();
					dirNames.addElement(fileName);
					xmlCount++;
					additionalRecordedCount++;
				}
				if (additionalRecordedCount != -1) {
					additionalRecordedCount = xmlCount; //end index of the vcard files in the list
				}
				//photos carrying a tour
				fileEnum = fileConnection.list("BoM_*.jpg", false);
				// The same inbox connection is listed again with a second filter, so photo entries
				// follow all vcard entries.
				while(fileEnum.hasMoreElements()) {
					fileName = (String)fileEnum.nextElement();
					dirNames.addElement(fileName);
					xmlCount++;
					photoCount++;
				}
				if (photoCount != -1) {
					photoCount = xmlCount; //end index of the photo files in the list
				}
			}
			fileConnection.close();
			// With nothing found, -6 is returned before any arrays are built or the Vector is
			// touched.
			if (xmlCount == 0) {
				return -6;
			}

			results = new String [xmlCount];
			fileSizes = new long[xmlCount];
			//add results and filesizes to array sequentially: tour directories, vcard files, then photos
			for (int i = 0; i < xmlCount; ++i) {
				// dirNames holds the raw listing names, including the trailing slash or extension
				// that the branches below strip.
				fileName = (String)dirNames.elementAt(i);
				if (i < recordedCount) {
					fileConnection = (FileConnection)Connector.open(path.toString() + fileName);
					// A directory name such as "Alps/" becomes "Alps"; the size is the total of
					// the directory's contents.
					results[i] = fileName.substring(0, fileName.indexOf("/"));
					fileSizes[i] = fileConnection.directorySize(false);
				} else if (i < additionalRecordedCount){
					fileConnection = (FileConnection)Connector.open("file:///0:/Misc/Data inbox/" + fileName);
					results[i] = fileName.substring(0,fileName.indexOf(".vcf"));
					fileSizes[i] = fileConnection.fileSize();
				} else if (i < photoCount){
					fileConnection = (FileConnection)Connector.open("file:///0:/Misc/Data inbox/" + fileName);
					// Drops the four-character "BoM_" prefix and the extension, so "BoM_Alps.jpg"
					// is listed as "Alps", the name importPhoto expects.
					results[i] = fileName.substring(4,fileName.indexOf(".jpg"));
					fileSizes[i] = fileConnection.fileSize();
				}
				fileConnection.close();
			}
			// The caller receives five elements in this order: names, sizes, then the three end
			// indexes, with -1 marking an empty group.
			resultTable.addElement(results);
			resultTable.addElement(fileSizes);
			resultTable.addElement(new Integer(recordedCount));
			resultTable.addElement(new Integer(additionalRecordedCount));
			resultTable.addElement(new Integer(photoCount));
			return 0;
		} catch (Exception e) {
			return -1;
		} finally {
			// Covers the exception paths, where a connection opened in the loop may still be open.
			if (fileConnection != null) {
				try {
					fileConnection.close();
				} catch (IOException e) {
				}
			}
		}
	}


	// Returns a result code: 0 for success, 1 for cancellation, -1 for general error,
	// else the code of the parser
	public int importTour(String packageName, boolean fromInbox) {
		// Runs in order: cancel check, open the source, parse into a new store, create the work
		// directory, copy media, register the entry, rename the work directory. Each step that
		// succeeds sets a flag so that finally can undo it.
		FileConnection fileConnection = null;
		Vector mediaFiles = new Vector();
		String uuid = null;
		String locationPrefix = null;
		StringBuffer path = new StringBuffer();
		boolean addedToBom = false;
		boolean parseSuccess = false;
		boolean workDirCreated = false;

		try {
			// A true CockpitCanvas.isReady() returns 1, the cancellation code. The same check is
			// repeated between the later steps and after every copied file.
			if (CockpitCanvas.isReady()) {
				return lastResult = 1;
			}

			// Locate and open the tour file
			path.setLength(0);
			// Inbox tours are a single .vcf file; local tours are the tour.xml inside the package
			// directory.
			if (fromInbox == true) {
				path.append("file:///0:/Misc/Data inbox/").append(packageName).append(".vcf");
			} else {
				path.append("file:///0:").append("/Bike-o-Meter/tours/").append(packageName).append("/tour.xml");
			}
			fileConnection = (FileConnection)Connector.open(path.toString());

			// Returns before any flag is set, so finally has nothing to undo beyond closing the
			// connection.
			if (!fileConnection.exists()) {
				return lastResult = -1;
			}
			//Parse xml into a new record store
			uuid = generateTourName();
			// The parser writes into a store named after uuid and adds the names of referenced
			// media files to mediaFiles.
			TourParser tourParser = new TourParser();
			lastResult = tourParser.parse(path.toString(), packageName, uuid, mediaFiles);
			// Set before the parser's code is checked, so a failed parse still makes finally
			// remove whatever store it created under uuid.
			parseSuccess = true;
			if (lastResult != 0) {
				return lastResult;
			}
			// Closed before the variable is reassigned to the work directory.
			fileConnection.close();
			//Create work directory for the media files
			locationPrefix = "file:///0:/Bike-o-Meter/appData/tours/work/";
			// A null from openOrCreateDirectory is treated as failure.
			fileConnection = FileUtils.openOrCreateDirectory(locationPrefix);
			if (fileConnection == null) {
				return lastResult = -1;
			}
			workDirCreated = true;
			int numberOfFiles = mediaFiles.size();

			if (numberOfFiles > 0) {
				//Copy media files to work directory
				path.setLength(0);
				if (fromInbox == true) {
					path.append("file:///0:/Misc/Data inbox/");
				} else {
					path.append("file:///0:").append("/Bike-o-Meter/tours/").append(packageName).append("/");
				}
				// Media sit beside the tour file, either in the inbox folder or in the package
				// directory. For file "a.jpg" in package "Alps", the copy goes from
				// .../tours/Alps/a.jpg to .../appData/tours/work/a.jpg.
				String oldFileLocation = path.toString();
				for (int counter = 0; counter < numberOfFiles; counter++) {
					String filename = (String)mediaFiles.elementAt(counter);
					path.setLength(0);
					path.append("file:///0:/Bike-o-Meter/appData/tours/work/").append(filename);
					String newFileLocation = path.toString();

					path.setLength(0);
					path.append(oldFileLocation).append(filename);
					FileUtils.copyFile(path.toString(), newFileLocation, true);
					
					if(CockpitCanvas.isReady()) {
						return lastResult = 1;
					}
				}
			}
			// Maps packageName to uuid. The trailing byte argument is 0 here and 1 for photo and
			// download imports.
			if (!store.addEntry(BikeOMeter.rideStorage, packageName, uuid, 1.0F, (byte) 0)) {
				return lastResult = -1;
			}
			//the finally block removes the entry again if a later step fails
			addedToBom = true;
			// Cancelling after registration still removes the entry in finally, because addedToBom
			// is already set.
			if (CockpitCanvas.isReady()) {
				return lastResult = 1;
			}

			// Renaming gives the media directory the store's name, the appData/tours/<name>/ form
			// that publishTour and unpublishTour delete.
			if (!FileUtils.renameFile(fileConnection, uuid)) {
				return lastResult = -1;
			}

			//success
			fileConnection.setHidden(false);
			return lastResult = 0;

		} catch (Exception e) {
			return lastResult = -1;
		} finally {
			// Any non-zero code undoes what the flags record. Cancellation (code 1) keeps the work
			// directory and its copied media, while every other failure deletes it.
			if (lastResult != 0) {
				// the parser may have created the tour's record store
				if (parseSuccess == true) {
					// removeTourRecord also closes the tour and ride storages before deleting uuid
					// + "_tour".
					this.removeTourRecord(uuid);
				}
				// successfully added to BOM file directory?
				if (addedToBom == true) {
					store.removeEntry(BikeOMeter.rideStorage, packageName);
				}
				if (lastResult != 1 && workDirCreated == true) {
					FileUtils.deleteEntry(fileConnection);
				}
			}
			// Closes the work directory connection, or the source file if failure came earlier;
			// close errors are ignored.
			if (fileConnection != null) {
				try {
					fileConnection.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// Returns a result code: 0 for success, 1 for cancellation, -1 for general error,
	// -2 if the photo holds no multipart boundary, else the code of the parser
	public int importPhoto(String packageName) {
		// Steps: cancel check, open the BoM_ photo in the inbox, create the work directory, and
		// unpack the multipart data behind the image into it. It then parses the unpacked XML,
		// deletes that XML, registers the entry and renames the work directory.
		FileConnection searchFileConnection = null;
		FileConnection workDirConnection = null;
		InputStream instream = null;
		String uuid = null;
		String locationPrefix = null;
		StringBuffer sb = new StringBuffer();
		boolean addedToBom = false;

		try {
			if (CockpitCanvas.isReady()) {
				return lastResult = 1;
			}

			// Locate and open the photo file
			sb.append("file:///0:/Misc/Data inbox/").append("BoM_").append(packageName).append(".jpg");
			// Built from the inbox path, the BoM_ prefix and packageName, matching the names
			// listLocalTours shows for photos.
			searchFileConnection = (FileConnection)Connector.open(sb.toString());

			if (!searchFileConnection.exists()) {
				return lastResult = -1;

			}
			//Create work directory for the unpacked files
			locationPrefix = "file:///0:/Bike-o-Meter/appData/tours/work/";
			workDirConnection = FileUtils.openOrCreateDirectory(locationPrefix);
			if (workDirConnection == null) {
				return lastResult = -1;

			}

			// unpackMultipartDirect returns 0, 1 for cancellation, -2 when there is no boundary,
			// or -1. Any non-zero code is passed on.
			instream = searchFileConnection.openInputStream();
			lastResult = unpackMultipartDirect(workDirConnection, instream);
			if (lastResult != 0) {
				return lastResult;
			}

			sb.setLength(0);
			// The tour XML is the part named after the package, found in the work directory the
			// unpacking wrote to.
			sb.append(workDirConnection.getURL()).append(packageName).append(".xml");
			//Parse xml into a new record store
			uuid = generateTourName();
			TourParser tourParser = new TourParser();
			// The media list is null because the media are already in the work directory from
			// unpacking, so nothing is copied.
			lastResult = tourParser.parse(sb.toString(), packageName, uuid, null);
			if (lastResult != 0) {
				return lastResult;
			}
			// Only the media remain in the directory that is about to be renamed.
			FileUtils.deleteFile(sb.toString());
			searchFileConnection.close();

			if (CockpitCanvas.isReady()) {
				return lastResult = 1;
			}
			if (!store.addEntry(BikeOMeter.rideStorage, packageName, uuid, 1.0F, (byte) 1)) {
				return lastResult = -1;
			}
			//the finally block removes the entry again if a later step fails
			addedToBom = true;
			if (CockpitCanvas.isReady()) {
				return lastResult = 1;
			}

			if (!FileUtils.renameFile(workDirConnection, uuid)) {
				return lastResult = -1;
			}

			//success
			workDirConnection.setHidden(false);
			return lastResult = 0;

		} catch (Exception e) {
			return lastResult = -1;

		} finally {
			if (searchFileConnection != null) {
				if (instream != null) {
					try {
						instream.close();
					} catch (IOException e) {
					}
				}
				try {
					searchFileConnection.close();
				} catch (IOException e) {
				}
			}
			// The work directory is deleted only for code -1. Other non-zero codes, such as -2, a
			// parser code or cancellation, only close it and leave its files in place.
			if (workDirConnection != null) {
				if (lastResult == -1) {
					FileUtils.deleteEntry(workDirConnection);
				} else {
					try {
						workDirConnection.close();
					} catch (IOException e) {
					}
				}
			}
			// The registration is removed for any non-zero code, including cancellation.
			if (lastResult != 0) {
				// successfully added to BOM file directory?
				if (addedToBom == true) {
					store.removeEntry(BikeOMeter.rideStorage, packageName);
				}
			}
		}
	}

	/**
	 * @return 0 if OK, 1 if cancelled, -2 if the tour could not be loaded, else -1
	 */
	public int exportTour(String packageName) {
		// Loads the tour named by the registry entry, writes its XML and a .vcf copy into
		// tours/work, and copies its media there. It then renames work to packageName, giving the
		// tours/<package>/tour.xml layout that listLocalTours and importTour read.
		FileConnection tempFileConnection = null;
		FileConnection workDirConnection = null;
		FileConnection outputWorkDirConnection = null;
		Vector mediaFiles = new Vector();
		Vector mediaDiskPaths = new Vector();
		String rideStoreIndex = null;
		String oldFileLocation = null;
		String newFileLocation = null;
		String dirName = null;
		OutputStream outStream = null;
		StringBuffer sb = new StringBuffer();

		try {
			// The registry returns the literal "null" for an unknown package rather than a null
			// reference.
			rideStoreIndex = store.lookupValue(BikeOMeter.rideStorage, packageName);
			if (rideStoreIndex.equals("null")) {
				return lastResult = -1;
			}
			if (CockpitCanvas.isReady()) {
				return lastResult = 1;
			}
			//Load the tour for reading its waypoints
			sb.setLength(0);
			// Tour stores are named by the stored uuid plus "_tour", the same form
			// removeTourRecord deletes.
			sb.append(rideStoreIndex).append("_tour");
			dirName = sb.toString();
			// Loads the header into this and places cursor on the first waypoint; the store is
			// left open for writeTourXml.
			boolean result = openTourCursor(BikeOMeter.rideStorage, dirName);
			if (!result) {
				return lastResult = -2;
			}
			if (CockpitCanvas.isReady()) {
				return lastResult = 1;
			}


			//create work directory
			dirName = "file:///0:/Bike-o-Meter/tours/work/";
			// Unlike the import work directory, this one lies under tours, not appData.
			workDirConnection = FileUtils.openOrCreateDirectory(dirName);
			if (workDirConnection == null) {
				return lastResult = -1;
			}
			//Write tour.xml to ./work
			sb.setLength(0);
			sb.append("file:///0:/Bike-o-Meter/tours/work/").append("tour.xml");
			dirName = sb.toString();
			tempFileConnection = (FileConnection)Connector.open(dirName);
			// A file left over from an earlier export is replaced.
			if (tempFileConnection.exists()) {
				tempFileConnection.delete();
			}
			tempFileConnection.create();
			//Write the xml and collect the names and paths of the referenced media files
			outStream = tempFileConnection.openOutputStream();

			// Consumes the waypoint chain from cursor. It fills the two Vectors with matching
			// names and stored paths, one pair per media element.
			writeTourXml(outStream, mediaFiles, mediaDiskPaths);

			outStream.close();
			if (CockpitCanvas.isReady()) {
				return lastResult = 1;
			}
			sb.setLength(0);
			// The .vcf holds the same XML, named after the package, matching the inbox form
			// importTour accepts.
			sb.append("file:///0:/Bike-o-Meter/tours/work/").append(packageName).append(".vcf");
			dirName = sb.toString();
			outputWorkDirConnection = (FileConnection)Connector.open(dirName);
			if (outputWorkDirConnection.exists()) {
				outputWorkDirConnection.delete();
			}
			outputWorkDirConnection.create();
			FileUtils.copyEntry(tempFileConnection, outputWorkDirConnection, true);

			if (CockpitCanvas.isReady()) {
				return lastResult = 1;
			}
			
			//copy the media files into the work directory
			int imagesFound = mediaFiles.size();
			if (imagesFound > 0) {
				for (int counter = 0; counter < imagesFound; counter++) {
					sb.setLength(0);
					sb.append("file:///0:").append((String)mediaDiskPaths.elementAt(counter));
					oldFileLocation = sb.toString();
					sb.setLength(0);
					sb.append("file:///0:/Bike-o-Meter/tours/work/").append((String)mediaFiles.elementAt(counter));
					newFileLocation = sb.toString();
					FileUtils.copyFile(oldFileLocation, newFileLocation, true);

					if(CockpitCanvas.isReady()) {
						return lastResult = 1;
					}
				}
			}
			//rename tour directory to name of exported file
			if(!FileUtils.renameFile(workDirConnection, packageName)) {
				return lastResult = -1;
			}
			workDirConnection.setHidden(false);
			return lastResult = 0;

		} catch (Exception e) {
			return lastResult = -1;
		} finally {
			// isOpen skips connections that are already closed. The output stream is closed again
			// in case an exception came between opening and closing it.
			if (tempFileConnection != null && tempFileConnection.isOpen()) {
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {
					}
				}
				try {
					tempFileConnection.close();
				} catch (IOException e) {
				}
			}
			if (outputWorkDirConnection != null && outputWorkDirConnection.isOpen()) {
				try {
					outputWorkDirConnection.close();
				} catch (IOException e) {
				}
			}
			if (workDirConnection != null) {
				// Only an error deletes the work directory. Success and cancellation just close
				// the connection, so a cancelled export leaves its files in tours/work.
				if (lastResult != 0 && lastResult != 1) {
					FileUtils.deleteEntry(workDirConnection);
				} else {
					try {
						workDirConnection.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Opens the store, reads the header from record 1 into this and sets cursor to its first
	 * waypoint. The store stays open because insertWaypoint and stepBack read it without opening
	 * it. Returns false for an empty name, a store with no records or any exception.
	 */
	public boolean openTourCursor(RecordDatabase recordStore, String tourStorage) {
		try {
			if (tourStorage == null || tourStorage.length() == 0) {
				return false;
			}
			recordStore.open(tourStorage);
			if (recordStore.getNumRecords() < 1) {
				return false;
			}
			// Overwrites every header field of this with the stored header.
			recordStore.getRecord(1, this);
			historyDepth = 0;
			cursor = ((int[])fields[13])[0];
			// reachedEnd is true when there are waypoints still to walk; a header with no
			// waypoints leaves it false.
			if (cursor == 0) {
				reachedEnd = false;
			} else {
				reachedEnd = true;
			}
			// With N waypoints the store holds N+1 records, so the N+3 slots exceed the N
			// positions insertWaypoint can store.
			positionHistory = new int[recordStore.getNumRecords() + 2];
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Refreshes the header's first-waypoint position from record 1, read through IntSlotStore. It
	 * copies the current ride distance from TripRecorder.rideRecord fields 16 and 17 into header
	 * fields 3 and 4. An empty store sets cursor to 0, and any exception returns false; the store
	 * is left open.
	 */
	public boolean readCursor(RecordDatabase recordStore, String tourStorage) {
		try {
			recordStore.open(tourStorage);
			if (recordStore.getNumRecords() > 0) {
				RecordFormat i = new IntSlotStore();
				recordStore.getRecord(1, i);
				((int[])fields[13])[0] = cursor = ((int[])i.fields[0])[0];
				((short[])fields[3])[0] = ((short[])TripRecorder.rideRecord.fields[16])[0];
				((byte[])fields[4])[0] = ((byte[])TripRecorder.rideRecord.fields[17])[0];
			} else {
				cursor = 0;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Appends this as a new record; in an empty store it becomes record 1, the header the other
	 * methods expect. Any failure is rethrown as a bare Exception without its cause.
	 */
	public void saveRecord(RecordDatabase recordStore, String tourStorage) throws Exception {
		try {
			recordStore.open(tourStorage);
			recordStore.addRecord(this);
			recordStore.close();
		} catch (Exception e) {
			throw new Exception();
		}
	}

	public void updateRecord(RecordDatabase recordStore, String tourStorage) throws Exception{
		try {
			recordStore.open(tourStorage);
			// Only record 1 is written, so this must hold the complete header.
			recordStore.setRecord(1, this);
			recordStore.close();
		} catch (Exception e) {
			throw new Exception();
		} finally {
			// The second close covers the failure path; a close error there is ignored.
			try {
				recordStore.close();
			} catch (Exception e) {
			}
		}
	}
	
	// Returns 0 for success, -1 for failure
	public byte removeTourRecord(String tourStorage) {
		// Both shared storages are closed first, each ignoring its own failure, before the tour's
		// store is deleted through rideStorage. Only a failing deleteDatabase returns -1.
		try {
			//close any open streams to the storages
			try {
				BikeOMeter.tourStorage.close();
			} catch (Exception e) {
			}
			try {
				BikeOMeter.rideStorage.close();
			} catch (Exception e) {
			}
			//remove recordstore
			BikeOMeter.rideStorage.deleteDatabase(tourStorage + "_tour");
			return 0;
		} catch(Exception e) {
			return -1;
		}
	}

	// Returns 0 for success, -1 for failure
	public byte publishTour(String packageName) {
		// Removes a tour: looks up its store name by package, clears the saved tour state when it
		// belongs to this tour, and drops the registry entry. It then deletes the "<name>_tour"
		// store and the appData/tours/<name>/ directory. The result follows only the directory
		// deletion.
		String definiteStorage = null;
		StringBuffer sb = new StringBuffer();
		int result = 0;
		String dirName = null;
		try {
			//get the storage name of the tour
			definiteStorage = store.lookupValue(BikeOMeter.tourStorage, packageName);
			// A null lookup returns -1 before anything is changed.
			if (definiteStorage == null) {
				return -1;
			}

			//reset the stored tour state if it belongs to this tour
			String lastPosBeforeReboot = BikeOMeter.sensorStore.getLastMarker(true);
			// getLastMarker(true) gives the store name kept before a reboot. Only a match resets
			// ride record field 26 and the pending distance.
			if (lastPosBeforeReboot != null && definiteStorage.compareTo(lastPosBeforeReboot) == 0) {
				((byte[])TripRecorder.rideRecord.fields[26])[0] = 0;
				BikeOMeter.sensorStore.setPendingDistance(0.0F);
			}
			sb.setLength(0);
			sb.append(definiteStorage).append("_tour");
			store.removeEntry(BikeOMeter.tourStorage, packageName);
			//close the open storages before deleting the tour's record store
			try {
				// All three open databases are closed, each ignoring failure, before
				// deleteDatabase runs.
				BikeOMeter.mainScreen.database.close();
			} catch (Exception e) {
			}
			try {
				BikeOMeter.tourStorage.close();
			} catch (Exception e) {
			}
			try {
				BikeOMeter.rideStorage.close();
			} catch (Exception e) {
			}
			BikeOMeter.rideStorage.deleteDatabase(sb.toString());

			//Delete the tour's data directory
			sb.setLength(0);
			sb.append("file:///0:").append("/Bike-o-Meter/appData/tours/").append(definiteStorage).append("/");
			dirName = sb.toString();
			// deleteFile returns 0 on success; any other value gives -1.
			result = FileUtils.deleteFile(dirName);
			if (result != 0) {
				return -1;
			} else {
				
				return 0;
			}
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Deletes the store and data directory named directly by packageName, with no registry lookup
	 * or entry removal. Returns DisplayController.state when the directory delete reports 0, and
	 * DisplayController.pendingAction when it fails or anything throws.
	 */
	public byte unpublishTour(String packageName) {
		byte result = DisplayController.state;
		StringBuffer sb = new StringBuffer();

		try {

			sb.append(packageName).append("_tour");
			//close the open storages before deleting the tour's record store
			try {
				BikeOMeter.tourStorage.close();
			} catch (Exception e) {
			}
			
			try {
				BikeOMeter.rideStorage.close();
			} catch (Exception e) {
			}
			BikeOMeter.rideStorage.deleteDatabase(sb.toString());
			//Delete the tour's data directory
			sb.delete(0, sb.length());
			sb.append("file:///0:").append("/Bike-o-Meter/appData/tours/").append(packageName).append("/");
			String dirName = sb.toString();
			int i = FileUtils.deleteFile(dirName);
			if (i != 0) {
				result = DisplayController.pendingAction;
				
			}
			return result;
		} catch(Exception e){
			result = DisplayController.pendingAction;
			
	return result;
		}
	}
	
	/**
	 * Calls publishTour for each name and ignores each result code. Returns the loop index: the
	 * array length after a full pass, or 0 when tourNames is null, because reading its length
	 * throws into the catch.
	 */
	public int publishTours(String[] tourNames){
		int i = 0;
	try {
		int numTours = tourNames.length;
		for(i = 0; i < numTours; i++){
			publishTour(tourNames[i]);
		}
	} catch (Exception e){
		
	}
		return i;
	}

	/**
	 * Reads the comma separated list of tour names from the given storage.
	 *
	 * @return  A String[] containing the names of the currently imported
	 *          tours, or null if the list could not be read
	 */
	public String[] splitTourNames(RecordDatabase gobook, String tourStorageIndex) {
		// Each name in field 14 ends with a comma, so the comma count is the name count. "A,B,"
		// gives "A" and "B"; text after the last comma is dropped, and an empty list gives an
		// empty array.
		String[] tourNames = null;
		int commaIndex = -1;
		int startPos = 0;
		int numTours = 0;

		try {
			//Read the tour list into this record
			gobook.open(tourStorageIndex);
			// Loads the header into this, so field 14 and every other field are overwritten.
			gobook.getRecord(1, this);

			/** Find out how many tours are in the list */
			while ((commaIndex = ((StringBuffer)fields[14]).toString().indexOf(",", commaIndex + 1)) != -1) {
				numTours++;
			}

			tourNames = new String[numTours];
			commaIndex = -1;

			for (int i = 0; i < numTours; i++) {
				commaIndex = ((StringBuffer)fields[14]).toString().indexOf(",", commaIndex + 1);
				tourNames[i] = ((StringBuffer)fields[14]).toString().substring(startPos, commaIndex);
				startPos = commaIndex + 1;

			}
		} catch (Exception e) {
			// On failure the result is null if the array was not yet built, otherwise an array
			// with trailing nulls.
			e.printStackTrace();

		} finally {
			try {
				gobook.close();

			} catch (Exception e) {
			}
		}

		return tourNames;

	}


	/**
	 * Works on the list already in field 14, so the header must be loaded first. An existing
	 * "name," is cut out and the name appended, moving it to the end: adding "A" to "A,B," gives
	 * "B,A,". The header is then written to record 1 of gobook's open store; failures are
	 * swallowed.
	 */
	public void addTourName(RecordDatabase gobook, String tourNameLong) {
		int nameIndex = -1;

		try {
			//look for an existing entry with this name
			nameIndex = ((StringBuffer)fields[14]).toString().indexOf(tourNameLong + ",");

			//remove the older entry
			if (nameIndex != -1) {
				((StringBuffer)fields[14]).delete(nameIndex, nameIndex + tourNameLong.length() + 1);

			}
			//add the new tourname to the index list
			((StringBuffer)fields[14]).append(tourNameLong + ",");

			//Add name to List
			gobook.setRecord(1, this);

		} catch (Exception e) {
		}

	}


	/**
	 * Retrieves a Vector of Strings containing the first level categories
	 * from the server.
  	 * @return byte 0 if successful, 1 if cancelled, -3 if the server cannot be reached,
  	 *         -5 for an unexpected response, -6 if there are none, -1 for general error
	 */
	public byte fetchCategories(Vector listx) {
		// Follows redirects by reopening at the Location header until the reply is neither 301 nor
		// 302. A non-200 reply returns -5, and an IOException while connecting returns -3. The
		// body is read as Count UTF strings, with Count taken from a response header.
		String tempname = null;
		int length;
		DataInputStream in = null;
		try {
			String url = BikeOMeter.tourServerUrl + "/TourManager";

			if (CockpitCanvas.isReady()) {
				return 1;
			}

			// GET the listing information from the server
			do {
				try {
					httpConnection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
					httpConnection.setRequestProperty("action", "getAllCategory1");
					
					// lastResult is shared with the other methods and here holds an HTTP status.
					lastResult = httpConnection.getResponseCode();
					
					if (lastResult == HttpConnection.HTTP_MOVED_TEMP || lastResult == HttpConnection.HTTP_MOVED_PERM) {
						url = httpConnection.getHeaderField("Location");
						// The redirected connection is closed before the loop opens the next one.
						// The last connection stays in httpConnection for reading and for finally.
						httpConnection.close();
					} else if (lastResult != HttpConnection.HTTP_OK) {
						return -5;
		
					}
				} catch (IOException ioe) {
					//Cannot resolve host address or file not found
					return -3;
	
				}
			} while (lastResult == HttpConnection.HTTP_MOVED_TEMP || lastResult == HttpConnection.HTTP_MOVED_PERM);


			if (CockpitCanvas.isReady()) {
				return 1;
			}

			// Read encapsulated data and collect data in listx			
			in = new DataInputStream(httpConnection.openInputStream());
			// A missing or non-numeric Count header throws and is reported as -1.
			length = Integer.parseInt(httpConnection.getHeaderField("Count"));

			// Zero entries return -6 before listx is touched.
			if (length == 0) { 
			return -6; 
			} 
			
			listx.ensureCapacity(length);
			// Cancelling mid-read leaves the names read so far in listx.
			for (int i = 0; i < length; ++i) {
				tempname = in.readUTF();
				listx.addElement(tempname);
				if (CockpitCanvas.isReady()) {
					return 1;
				}
			}
			return 0;
		} catch (Exception e) {
			return -1;
		} finally {
			// Both the stream and the connection are closed on every exit; close errors are
			// ignored.
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			try {
				if (httpConnection != null) {
					httpConnection.close();
		
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Retrieves a Vector of Strings containing the second level categories
	 * from the server.
	 * @param cat the first level category
  	 * @return byte 0 if successful, 1 if cancelled, -3 if the server cannot be reached,
  	 *         -5 for an unexpected response, -6 if there are none, -1 for general error
	 */
	public byte fetchSubcategories(Vector listx, String cat) {
		// Same request and reply handling as fetchCategories, with the chosen first-level category
		// sent as the category1 request property.
		DataInputStream in = null;
		int length = 0;
		String tempname = "null";
	
		try {
			String url = BikeOMeter.tourServerUrl + "/TourManager";

			if (CockpitCanvas.isReady()) {
				return 1;
			}
			// GET the listing information from the server
			do {
				try {
					httpConnection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
					httpConnection.setRequestProperty("action", "getAllCategory2");
					httpConnection.setRequestProperty("category1", cat);
					
					lastResult = httpConnection.getResponseCode();
					
					if (lastResult == HttpConnection.HTTP_MOVED_TEMP || lastResult == HttpConnection.HTTP_MOVED_PERM) {
						url = httpConnection.getHeaderField("Location");
						httpConnection.close();
					} else if (lastResult != HttpConnection.HTTP_OK) {
						return -5;
		
					}
				} catch (IOException ioe) {
					//Cannot resolve host address or file not found
					return -3;
	
				}
			} while (lastResult == HttpConnection.HTTP_MOVED_TEMP || lastResult == HttpConnection.HTTP_MOVED_PERM);

			if (CockpitCanvas.isReady()) {
				return 1;
			}

			//Read encapsulated data from HttpConnection and collect data in listx			
			in = new DataInputStream(httpConnection.openInputStream());
			length = Integer.parseInt(httpConnection.getHeaderField("Count"));
			
			if (length == 0) { 
			return -6; 
			}
			 
			listx.ensureCapacity(length);
			for (int i = 0; i < length; ++i) {
				tempname = in.readUTF();
				listx.addElement(tempname);
				if (CockpitCanvas.isReady()) {
					return 1;
				}
			}
			return 0;
		} catch (Exception e) {
			return -1;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			try {
				if (httpConnection != null) {
					httpConnection.close();
		
			}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same request handling as fetchCategories. Each reply entry is a UTF name, a UTF date and a
	 * long size, read into three parallel arrays. The arrays are appended to listx in that order
	 * only after all entries are read, so cancelling mid-read leaves listx unchanged.
	 */
	public byte fetchTourListing(Vector listx, String cat1, String cat2) {
		DataInputStream in = null;
		int length;
		String[] searchNames = null;
		String[] searchDates = null;
		long[] searchSizes = null;
		try {
			String url = BikeOMeter.tourServerUrl + "/TourManager";

			if (CockpitCanvas.isReady()) {
				return 1;
			}

			// GET the listing information from the server
			do {
				try {
					httpConnection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
					httpConnection.setRequestProperty("action", "getTourListing");
					httpConnection.setRequestProperty("category1", cat1);
					httpConnection.setRequestProperty("category2", cat2);
					
					lastResult = httpConnection.getResponseCode();
					
					if (lastResult == HttpConnection.HTTP_MOVED_TEMP || lastResult == HttpConnection.HTTP_MOVED_PERM) {
						url = httpConnection.getHeaderField("Location");
						httpConnection.close();
					} else if (lastResult != HttpConnection.HTTP_OK) {
						return -5;
		
					}
				} catch (IOException ioe) {
					//Cannot resolve host address or file not found
					return -3;
	
				}
			} while (lastResult == HttpConnection.HTTP_MOVED_TEMP || lastResult == HttpConnection.HTTP_MOVED_PERM);

			if (CockpitCanvas.isReady()) {
				return 1;
			}

			//Read encapsulated data from HttpConnection and collect data in searchNames, searchDates and searchSizes arrays			
			in = new DataInputStream(httpConnection.openInputStream());
			length = Integer.parseInt(httpConnection.getHeaderField("Count"));

			if (length == 0) { 
			return -6; 
			} 
			searchNames = new String[length];
			searchDates = new String[length];
			searchSizes = new long[length];
			for (int i = 0; i < length; ++i) {
				searchNames[i] = in.readUTF();
				searchDates[i] = in.readUTF();
				searchSizes[i] = in.readLong();
				if (CockpitCanvas.isReady()) {
					return 1;
				}
			}
			listx.addElement(searchNames);
			listx.addElement(searchDates);
			listx.addElement(searchSizes);
			return 0;
		} catch (Exception e) {
			return -1;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			try {
				if (httpConnection != null) {
					httpConnection.close();
		
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * After the usual redirect loop, reads the summary in a fixed order and stores each value as a
	 * string in channel. Distance and altitude are converted when the server's unit headers and
	 * the user setting differ. A missing unit header makes equals throw and gives -1.
	 */
	public byte fetchTourSummary(Hashtable channel, String tourname, String tourId, String category1, String category2) {
		DataInputStream in = null;
		float distance = 0;
		int altitude = 0;

		try {
			if (CockpitCanvas.isReady()) {
				return 1;
			}

			String url = BikeOMeter.tourServerUrl + "/TourManager";
			// GET the summary information from the server
			do {
				try {
					httpConnection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
					httpConnection.setRequestProperty("action", "getTourSummary");
					httpConnection.setRequestProperty("tourId", tourId);
					httpConnection.setRequestProperty("tourName", tourname);
					httpConnection.setRequestProperty("category1", category1);
					httpConnection.setRequestProperty("category2", category2);
					
					lastResult = httpConnection.getResponseCode();
					
					if (lastResult == HttpConnection.HTTP_MOVED_TEMP || lastResult == HttpConnection.HTTP_MOVED_PERM) {
						url = httpConnection.getHeaderField("Location");
						httpConnection.close();
					} else if (lastResult != HttpConnection.HTTP_OK) {
						return -5;
		
					}
				} catch (IOException ioe) {
					//Cannot resolve host address or file not found
					return -3;
	
				}
			} while (lastResult == HttpConnection.HTTP_MOVED_TEMP || lastResult == HttpConnection.HTTP_MOVED_PERM);
			
			if (CockpitCanvas.isReady()) {
				return 1;
			}

			//set when the user wants miles and feet
			boolean metric = true;
			// metric is true when dataHolder field 6 is non-zero; the conversions below then
			// produce miles and feet.
			if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 0) {
				metric = false;
			}

			in = new DataInputStream(httpConnection.openInputStream());
			// The reads must match the server's order: name, start, end, distance as a float,
			// time, altitude as an int, difficulty, text and creator.
			channel.put("name", in.readUTF());
			channel.put("start", in.readUTF());
			channel.put("end", in.readUTF());

			//Distance conversion
			boolean serverMetric = false;
			//set when the server sends the distance in miles
			distance = in.readFloat();
			String countryHeader = httpConnection.getHeaderField("distanceUnit");
			// Here serverMetric is true when the server reports miles.
			if (countryHeader.equals("miles")) {
				serverMetric = true;

			}
			// Example: 10 km from the server with metric true becomes 6.213712, stored rounded to
			// 6.21. Matching units pass through unchanged.
			if(serverMetric == false && metric == true) {
				//convert to miles from kilometers
				distance *= 0.6213712F;
			} else if(serverMetric == true && metric == false) {
				//convert to km from miles
				distance *= 1.609344F;
			}
			channel.put("distance", String.valueOf(FileUtils.roundToDecimals(distance, 2)));

			channel.put("time", in.readUTF());
			//Altitude conversion
			serverMetric = false;
			//set when the server sends the altitude in feet
			altitude = in.readInt();
			String altitudeHeader = httpConnection.getHeaderField("altitudeUnit");
			if (altitudeHeader.equals("ft")) {
				serverMetric = true;

			}
			// Example: 100 m with metric true becomes (int)328.084, that is 328; the cast
			// truncates toward zero.
			if(serverMetric == false && metric == true) {
				//convert to feet from meters
				altitude = (int)(altitude * 3.28084F);
			} else if(serverMetric == true && metric == false) {
				//convert to meters from feet
				altitude = (int)(altitude * 0.3048F);
			}
			channel.put("netaltitude", String.valueOf(altitude));
			channel.put("difficulty", in.readUTF());
			channel.put("text", in.readUTF());
			channel.put("createdby", in.readUTF());
			// The usingMetricMiles key is added only when metric is true, so its absence signals
			// the other setting.
			if (metric) {
				channel.put("usingMetricMiles", "true");
			}

			return 0;
		} catch (Exception e) {
			return -1;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			try {
				if (httpConnection != null) {
					httpConnection.close();
		
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes the header elements from this, then one waypoint element per record reached from
	 * cursor, converting units by the same setting as fetchTourSummary. Media elements go through
	 * buildMediaXml, which records each referenced file for exportTour to copy. Output is written
	 * as UTF-8 in chunks.
	 */
	private void writeTourXml(OutputStream outstream, Vector mediaFiles,Vector mediaFilePaths) throws Exception {
		boolean metric = true;
		float mileFeetDist = 0f;
		String text = null;
		//maps the stored gradient values to the XSD gradient values 
		byte[] directionsToXsdValues = new byte[] {0,2,1};
		StringBuffer sb = new StringBuffer();

		if (((byte[])BikeOMeter.dataHolder.fields[6])[0] == 0) {
			metric = false;
		}
		//write out the xml header and beginning tags for tour and route
  		sb.setLength(0);
  		// The stylesheet reference is built from xslUrl, the current locale and ".xsl".
  		sb.append("<?xml version='1.0' encoding='UTF-8'?> ")
  		.append("\n<?xml-stylesheet type='text/xsl' href='").append(BikeOMeter.xslUrl).append(LangStrings.locale).append(".xsl'?> ")
  		.append("\n\n<tour>\n\t<name>")
  		.append(escapeXml(((StringBuffer)fields[0]).toString())).append("</name>\n\t<start>")
  		.append(escapeXml(((StringBuffer)fields[1]).toString())).append("</start>\n\t<end>")
  		.append(escapeXml(((StringBuffer)fields[2]).toString())).append("</end>\n\t");
  		
  		// With metric set, the distance is written in miles: 20.0 becomes 12.427424 before
  		// FileUtils.truncate. Otherwise it is written in km as stored.
  		mileFeetDist = FileUtils.fromIntegerAndHundredths(((short[])fields[3])[0], ((byte[])fields[4])[0]);
  		if (metric) {
  			sb.append("<distance unit='miles'>").append(FileUtils.truncate(mileFeetDist*0.6213712F));
  		} else {
  			sb.append("<distance unit='km'>").append(mileFeetDist);
  		}
  		sb.append("</distance>");
  		// The time element is left out when hours, minutes and seconds are all 0. Otherwise it is
  		// written unpadded, for example 1:5:0.
  		if (((short[])fields[5])[0] != 0 || ((byte[])fields[6])[0] != 0 || ((byte[])fields[7])[0] != 0) {
  			sb.append("\n\t<time>").append(((short[])fields[5])[0]).append(":").append(((byte[])fields[6])[0]).append(":").append(((byte[])fields[7])[0]).append("</time>");
  		}
  		// Text is written only when it is non-empty and not the "null" placeholder, with &, < and
  		// > escaped.
  		if (((StringBuffer)fields[8]).length() > 0) {
  			text = ((StringBuffer)fields[8]).toString();
  			if (!text.equals("null")) {
  				sb.append("\n\t<text>").append(escapeXml(text)).append("</text>");
  			}
  		}
  		sb.append("\n\t<difficulty>").append(((byte[])fields[9])[0]).append("</difficulty>");

		if (((StringBuffer)fields[11]).length() > 0) {
			text = ((StringBuffer)fields[11]).toString();
			if (!text.equals("null")) {
				// buildMediaXml returns an empty string for paths without a directory or
				// extension, so no element is added.
				String xmlElemCont = buildMediaXml("photo", text, mediaFiles, mediaFilePaths, "\n\t");
				sb.append(xmlElemCont);
			}
		}
		if (((StringBuffer)fields[12]).length() > 0) {
			text = ((StringBuffer)fields[12]).toString();
			if (!text.equals("null")) {
				String xmlElemCont = buildMediaXml("audio", text, mediaFiles, mediaFilePaths, "\n\t");
				sb.append(xmlElemCont);
			}
		}
		if (((StringBuffer)fields[15]).length() > 0) {
			text = ((StringBuffer)fields[15]).toString();
			if (!text.equals("null")) {
				sb.append("\n\t<createdby>").append(escapeXml(text)).append("</createdby> ");
			}
		}

		//Net altitude
 		if (metric) {
 			// Altitude is stored in metres. With metric set it is converted to feet, so 100
 			// becomes 328 after rounding, and is then cast to short.
 			mileFeetDist = ((short[])fields[16])[0]*3.28084F;
 			sb.append("\n\t<netaltitude unit='ft'>").append((short)FileUtils.roundToDecimals(mileFeetDist,0));
 		} else {
 			sb.append("\n\t<netaltitude unit='m'>").append((short)FileUtils.roundToDecimals((float)((short[])fields[16])[0],0));
		}
  		sb.append("</netaltitude>");
  		
  		sb.append("\n\t<route>");
  		// The header is flushed before the route, so the buffer holds at most one waypoint at a
  		// time.
  		byte[] xmlText = sb.toString().getBytes("UTF-8");
  		outstream.write(xmlText);
  		sb.setLength(0);
  		// Stops when cursor reaches 0 after the last stored waypoint, so insertWaypoint's closing
  		// point is never written here.
  		while (cursor != 0) {
			//Load the next waypoint of the tour
			if (!insertWaypoint(BikeOMeter.rideStorage)) {
				// A failed waypoint read aborts the whole file, and exportTour then returns -1.
				throw new Exception();
			}
			//Insert waypoint data
			sb.append("\n\t\t<waypoint>\n\t\t\t<name>")
  			.append(escapeXml(tempRecord.fields[0].toString())).append("</name> ");
  			
			mileFeetDist = FileUtils.fromIntegerAndHundredths(((short[])tempRecord.fields[1])[0], ((byte[])tempRecord.fields[2])[0]);
  			if (metric) {
  				sb.append("\n\t\t\t<distance unit='miles'>").append(FileUtils.truncate(mileFeetDist*0.6213712F));
  			} else {
  				sb.append("\n\t\t\t<distance unit='km'>").append(mileFeetDist);
  			}
  			sb.append("</distance>");

  			// Waypoint time lives in fields 4 to 6 and follows the same rule as the tour time.
  			if (((short[])tempRecord.fields[4])[0] != 0 || ((byte[])tempRecord.fields[5])[0] != 0 || ((byte[])tempRecord.fields[6])[0] != 0) {
  				sb.append("\n\t\t\t<time>").append(((short[])tempRecord.fields[4])[0]).append(":").append(((byte[])tempRecord.fields[5])[0]).append(":").append(((byte[])tempRecord.fields[6])[0]).append("</time> ");
  			}
  			if (metric) {
  				sb.append("\n\t\t\t<altitude unit='ft'>");
  				sb.append((short)FileUtils.roundToDecimals((((short[])tempRecord.fields[7])[0]*3.28084F),0));
  			} else {
  				sb.append("\n\t\t\t<altitude unit='m'>");
  				sb.append((short)FileUtils.roundToDecimals((float)((short[])tempRecord.fields[7])[0],0));
  			}
  			sb.append("</altitude>");
  			// Direction and surface are written as the stored numbers; only the gradient is
  			// remapped.
  			sb.append("\n\t\t\t<direction>").append(((byte[])tempRecord.fields[8])[0]).append("</direction>")
  			.append("\n\t\t\t<surface>").append(((byte[])tempRecord.fields[12])[0]).append("</surface>")
  			.append("\n\t\t\t<gradient>").append(directionsToXsdValues[((byte[])tempRecord.fields[13])[0]]).append("</gradient>");

			if (((StringBuffer)tempRecord.fields[9]).length() > 0) {
				text = ((StringBuffer)tempRecord.fields[9]).toString();
				if (!text.equals("null")) {
					sb.append("\n\t\t\t<text>").append(escapeXml(text)).append("</text>");
				}
			}
			if (((StringBuffer)tempRecord.fields[10]).length() > 0) {
				text = ((StringBuffer)tempRecord.fields[10]).toString();
				if (!text.equals("null")) {
					String xmlElemCont = buildMediaXml("photo", text, mediaFiles, mediaFilePaths, "\n\t\t\t");
					sb.append(xmlElemCont);
				}
			}

			if (((StringBuffer)tempRecord.fields[11]).length() > 0) {
				text = ((StringBuffer)tempRecord.fields[11]).toString();
				if (!text.equals("null")) {
					String xmlElemCont = buildMediaXml("audio", text, mediaFiles, mediaFilePaths, "\n\t\t\t");
					sb.append(xmlElemCont);
				}
			}
  			sb.append("\n\t\t</waypoint>");
			// Each finished waypoint is written and the buffer cleared before the next one is
			// read.
			xmlText = sb.toString().getBytes("UTF-8");
			outstream.write(xmlText);
			sb.setLength(0);
		}
		sb.append("\n\t</route>\n</tour>");
		xmlText = sb.toString().getBytes("UTF-8");
		outstream.write(xmlText);
	}

	// Builds the xml element for a media file and records its name and path;
	// paths without a directory or without an extension give an empty string
	private String buildMediaXml(String elementName, String filePath, Vector mediaFiles,Vector mediaFilePaths, String indent) {
		// Takes the text after the last '/', lowercased, as the file name, and the text after its
		// last '.' as the type. "/Bike-o-Meter/pics/Alp.JPG" yields <photo type='jpg'>alp</photo>.
		// The path and "alp.jpg" are appended at the same index of the two Vectors.
		StringBuffer sb = new StringBuffer();
		String fileName = null;
		int slashIndex = -1;
		int dotIndex = -1;
		
		slashIndex = filePath.lastIndexOf('/');
		if (slashIndex != -1) {
			fileName = filePath.substring(slashIndex+1).toLowerCase();
		}
		if (fileName != null) {
			dotIndex = fileName.lastIndexOf('.');
		}
		// Both Vectors grow only together, which keeps names and paths paired by index for
		// exportTour.
		if (dotIndex != -1) {
			mediaFilePaths.addElement(filePath);
			mediaFiles.addElement(fileName);
			
			sb.setLength(0);
			sb.append(indent).append("<").append(elementName).append(" type='").append(fileName.substring(dotIndex+1)).append("'>")
			.append(fileName.substring(0, dotIndex)).append("</").append(elementName).append(">");
		}
		return sb.toString();
	}

	/**
	 * Skips the image data, then reads the multipart text after it line by line. Content-Type
	 * yields the boundary, Content-Length the size of the next part, and Content-ID the file name,
	 * after which that many bytes are copied into the work directory. Ends with 0 when the stream
	 * reports no bytes available.
	 */
	private byte unpackMultipartDirect(FileConnection workDirConnection, InputStream gzis) {
		FileConnection mediaFile = null;
		OutputStream outstream = null;
		StringBuffer sb = new StringBuffer();
		int singleByte = -1;
		char aSingleCharacter = 0;
		String contentType = null;
		int contentLength = -1;
		String fileName = null;
		byte[] copyBuffer = new byte[2048];
		int bytesJustRead = 0;

		try {
			// The first byte primes the two-byte window the loop slides through the stream.
			singleByte = gzis.read();
			do {
				// Keeps only the latest two bytes: the previous low byte shifted up, with the new
				// byte below it.
				singleByte = (singleByte&0xff)<<8 | gzis.read() & 0xff;
			} while (singleByte != 65497); //skip to the JPEG end of image marker, the multipart data follows it
			gzis.read(); //skip two bytes
			gzis.read();

			// The outer label lets boundary lines restart the loop directly.
			fileLoop:
			while (gzis.available() > 0) {
				sb.setLength(0); //read the next line
				// Lines end at '\n' only, so a preceding '\r' stays in the line; Content-Length is
				// trimmed, so it still parses.
				while((aSingleCharacter=(char)gzis.read()) != '\n') {
					sb.append(aSingleCharacter);

				}
				String currentLine = sb.toString();
				
				//get the boundary from the content type
				if (currentLine.startsWith("Content-Type:")) {
					int boundaryIndex = -1;
					boundaryIndex = currentLine.indexOf("boundary=");
					if (boundaryIndex == -1) {
						return -2;

					}
					// The boundary is the text from after "boundary=" to the last ';':
					// "Content-Type: multipart/mixed; boundary=XYZ;" gives "XYZ". A line with no
					// ';' after the boundary throws, which returns -1.
					contentType = currentLine.substring(boundaryIndex + 9, currentLine.lastIndexOf(';'));
					
				//get the length of the next part
				} else if (currentLine.startsWith("Content-Length:")) {
					// Takes the text after the 15-character "Content-Length:" prefix, trimmed:
					// "Content-Length: 5120" gives 5120.
					contentLength = Integer.parseInt(currentLine.substring(15).trim());
					
				//get the file name and copy the part into that file
				} else if (currentLine.startsWith("Content-ID:")) {
					// The name is the text between '<' and '@': "<route.xml@host>" gives
					// "route.xml".
					fileName = currentLine.substring(currentLine.indexOf('<') + 1, currentLine.indexOf('@'));
					// A name that could leave the work directory ends the unpacking with -1.
					if (!isPlainFileName(fileName)) {
						return -1;
					}
					// An existing file of that name is reused rather than created.
					mediaFile = (FileConnection)Connector.open(workDirConnection.getURL() + fileName);
					if (!mediaFile.exists()) {
						mediaFile.create();
					}
					outstream = mediaFile.openOutputStream();
					// A 5120-byte part is copied in reads of 2048, 2048 and 1024 bytes, or in more
					// reads when the stream returns fewer bytes.
					while (contentLength > 0) {
						if (CockpitCanvas.isReady()) {
							return 1;
						}
						if (contentLength > copyBuffer.length) {
							bytesJustRead = gzis.read(copyBuffer, 0, copyBuffer.length);
						} else {
							bytesJustRead = gzis.read(copyBuffer, 0, contentLength);
						}
						// A stream that ends early makes read return -1, which write rejects, so
						// the method ends with -1.
						outstream.write(copyBuffer, 0, bytesJustRead);
						contentLength -= bytesJustRead;
	
					}
					//close disk output streams
					outstream.close();
					mediaFile.close();
					gzis.read(); //skip the line end after the part
					gzis.read();
				//found next entry
				} else if (currentLine.startsWith(contentType)) {
					//boundary line, go on with the next part
					continue fileLoop;
				} else {
					// Any other line gives -1. So does any unmatched line seen before a
					// Content-Type line has set the boundary, because startsWith then receives
					// null.
					return -1;
				}
			}
		} catch (Exception e) {
			return -1;
		} finally {
			// Covers exits in the middle of a copy, including cancellation.
			if (mediaFile != null && mediaFile.isOpen()) {
				if (outstream != null) {
					try {
						outstream.close();
					} catch (IOException e) {
					}
				}
				try {
					mediaFile.close();
				} catch (IOException e) {
				}
			}
		}
		return 0;
	}

	// A part's file name must name a single entry inside the work directory
	private static boolean isPlainFileName(String name) {
		// Rejects empty names, "." and "..", names containing '/' or '\\', and the percent-encoded
		// forms %2f and %5c in either case. So "a.jpg" passes and "..%2Fx.jpg" fails.
		String lower = name.toLowerCase();
		return name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') == -1 && name.indexOf('\\') == -1
				&& lower.indexOf("%2f") == -1 && lower.indexOf("%5c") == -1;
	}

	// Replaces the characters that are not allowed as xml element content
	private static String escapeXml(String s) {
		// Replaces only &, < and >, which suffices for element content: "A&B" becomes "A&amp;B".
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

	/**
	 * Same line-driven unpacking as unpackMultipartDirect, but for a whole response body. The
	 * boundary is passed in, files go to the fixed appData work path, and the loop ends with 0
	 * when a line read hits end of stream.
	 */
	private byte unpackMultipartWork(InputStream gzis, String separator) {
		FileConnection workDirConnection = null;
		OutputStream outstream = null;
		StringBuffer sb = new StringBuffer();
		char aSingleCharacter = 0;
		int contentLength = -1;
		String fileName = null;
		int copyBuffer = 2048;
		byte[] copyBuffer2 = new byte[copyBuffer];
		int bytesJustRead = 0;

		try {
			fileLoop:
			while (true) {
				sb.setLength(0); //read the next line
				int nextByte;
				while((nextByte = gzis.read()) != '\n') {
					// End of stream, even mid-line, ends the loop normally with 0.
					if (nextByte == -1) {
						break fileLoop;
					}
					aSingleCharacter = (char)nextByte;
					sb.append(aSingleCharacter);

				}
				String currentLine = sb.toString();
				
				//get the length of the next part
				if (currentLine.startsWith("Content-Length:")) {
					contentLength = Integer.parseInt(currentLine.substring(15).trim());
					
				//get the file name and copy the part into that file
				} else if (currentLine.startsWith("Content-ID:")) {
					fileName = currentLine.substring(currentLine.indexOf('<') + 1, currentLine.indexOf('@'));
					if (!isPlainFileName(fileName)) {
						return -1;
					}
					sb.setLength(0);
					sb.append("file:///0:/Bike-o-Meter/appData/tours/work/").append(fileName);
					workDirConnection = (FileConnection)Connector.open(sb.toString());
					// create() throws on a name that already exists, so a repeated Content-ID
					// returns -1.
					workDirConnection.create();
					outstream = workDirConnection.openOutputStream();
					while (contentLength > 0) {
						if (CockpitCanvas.isReady()) {
							return 1;
						}
						// Reads at most 2048 bytes at a time, never past the part's length.
						if (contentLength > copyBuffer) {
							bytesJustRead = gzis.read(copyBuffer2, 0, copyBuffer);
						} else {
							bytesJustRead = gzis.read(copyBuffer2, 0, contentLength);
						}
						outstream.write(copyBuffer2, 0, bytesJustRead);
						contentLength -= bytesJustRead;
	
					}
					//close disk output streams
					outstream.close();
					workDirConnection.close();
					gzis.read(); //skip the line end after the part
					gzis.read();
				//found next entry
				} else if (currentLine.startsWith(separator)) {
					//boundary line, go on with the next part
					continue fileLoop;
				} else {
					// Any other line gives -1; parts written before it stay on disk.
					return -1;
				}
			}
		} catch (Exception e) {
			return -1;
		} finally {
			if (workDirConnection != null && workDirConnection.isOpen()) {
				if (outstream != null) {
					try {
						outstream.close();
					} catch (IOException e) {
					}
				}
				try {
					workDirConnection.close();
				} catch (IOException e) {
				}
			}
		}
		return 0;
	}

	/**
	 * Creates the appData work directory, requests the tour package with the getTour action and
	 * unpacks the multipart reply into it. It parses tour.xml into a new store, deletes the XML,
	 * registers the entry under tourName and renames the directory to the store name. On a
	 * non-zero code, finally undoes the store and the entry, and removes the directory except on
	 * cancellation.
	 */
	public int downloadTour(String tourId, String tourName, String category1, String category2) {
		InputStream instream = null;
		FileConnection workDirConnection = null;
		String uuid = null;
		String locationPrefix = null;
		StringBuffer sb = new StringBuffer();
		String separator = null;
		boolean addedToBom = false;
		boolean parseSuccess = false;

		try {
			if (CockpitCanvas.isReady()) {
				return lastResult = 1;
			}

			//Create work directory for the downloaded files
			locationPrefix = "file:///0:/Bike-o-Meter/appData/tours/work/";
			workDirConnection = FileUtils.openOrCreateDirectory(locationPrefix);
			if (workDirConnection == null) {
				return lastResult = -1;
			}

			// GET the tour package from the server

			String url = BikeOMeter.tourServerUrl + "/TourManager";
			// Same redirect handling as the fetch methods, except each code is also kept in
			// lastResult for finally.
			do {
				try {
					httpConnection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
					httpConnection.setRequestProperty("action", "getTour");
					httpConnection.setRequestProperty("tourId", tourId);
					httpConnection.setRequestProperty("category1", category1);
					httpConnection.setRequestProperty("category2", category2);
					
					lastResult = httpConnection.getResponseCode();
					
					if (lastResult == HttpConnection.HTTP_MOVED_TEMP || lastResult == HttpConnection.HTTP_MOVED_PERM) {
						url = httpConnection.getHeaderField("Location");
						httpConnection.close();
					} else if (lastResult != HttpConnection.HTTP_OK) {
						return lastResult = -5;
		
					}
				} catch (IOException ioe) {
					//Cannot resolve host address or file not found
					return lastResult = -3;
	
				}
			} while (lastResult == HttpConnection.HTTP_MOVED_TEMP || lastResult == HttpConnection.HTTP_MOVED_PERM);

			// lastResult still holds the HTTP status 200 at this point; every later return
			// replaces it.
			instream = httpConnection.openInputStream();
			
			if (CockpitCanvas.isReady()) {
				return lastResult = 1;
			}
			//Read boundary from Content-Type header of httpConnection
			String contentType = httpConnection.getHeaderField("Content-Type");
			int boundaryIndex = -1;
			boundaryIndex = contentType.indexOf("boundary=");
			if (boundaryIndex == -1) {
				return lastResult = -2;

			}
			// Same boundary rule as unpackMultipartDirect: the text after "boundary=" up to the
			// last ';'. A missing Content-Type header throws and gives -1.
			separator = contentType.substring(boundaryIndex + 9, contentType.lastIndexOf(';'));

			lastResult = unpackMultipartWork(instream, separator);
			if (lastResult != 0) {
				return lastResult;
			}

			//Parse xml into a new record store
			uuid = generateTourName();
			sb.setLength(0);
			sb.append("file:///0:/Bike-o-Meter/appData/tours/work/").append("tour.xml");
			TourParser tourParser = new TourParser();
			lastResult = tourParser.parse(sb.toString(), tourName, uuid, null);
			// Set before the code is checked, so finally still removes the store after a failed
			// parse.
			parseSuccess = true;
			if (lastResult != 0) {
				return lastResult;
			}
			FileUtils.deleteFile(sb.toString());

			// A failed registration skips the rename and returns -1.
			if (store.addEntry(BikeOMeter.rideStorage, tourName, uuid, 1.0F, (byte) 1)) {
				//the finally block removes the entry again if a later step fails
				addedToBom = true;

				if (!FileUtils.renameFile(workDirConnection, uuid)) {
					return lastResult = -1;
				}

				//success
				workDirConnection.setHidden(false);
				return lastResult = 0;
			}
			return lastResult = -1;
		} catch (Exception e) {
			return lastResult = -1;
		} finally {
			if (lastResult != 0) {
				// the parser may have created the tour's record store
				if (parseSuccess == true) {
					this.removeTourRecord(uuid);
				}
				// successfully added to BOM file directory?
				if (addedToBom == true) {
					store.removeEntry(BikeOMeter.rideStorage, tourName);
				}
				//remove the (partially) added files in ./work/, if it was ever created
				if (lastResult != 1 && workDirConnection != null) {
					FileUtils.deleteEntry(workDirConnection);
				}
			}
			// The static connection is closed on every exit.
			if (httpConnection != null) {
				try {
					httpConnection.close();
				} catch (Exception e) {
				}
			}
			// Closes the work directory connection on every exit; close errors are ignored.
			if (workDirConnection != null) {
				try {
					workDirConnection.close();
				} catch (IOException e) {
				}
			}
		}
	}


	/**
	 * Appends a waypoint. When only the header exists, the new record becomes the first waypoint
	 * and this is written back to record 1 with field 13 pointing at it, so this must hold the
	 * header. Later waypoints are appended with whatever next link they carry; errors are
	 * swallowed and the store is closed.
	 */
	public void readRecords(RecordDatabase recordStore, String recordStorageName, WaypointTable record) {
		try {
			recordStore.open(recordStorageName);
			if (recordStore.getNumRecords() == 1) {
				//first waypoint: the head record points to it
				int recordPointer = recordStore.addRecord(record);
				((int[])fields[13])[0] = recordPointer;
				recordStore.setRecord(1, this);

			} else {
				recordStore.addRecord(record);

			}
		} catch (Exception e) {

		} finally {
			try {
				recordStore.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Places newRecord in the chain ordered by distance, comparing whole parts first and
	 * hundredths second; equal distances go after existing ones. A positive exceptionPosition
	 * instead overwrites that record and keeps its next link. With only the header present the
	 * record becomes the first waypoint; an empty store is left alone, and errors are swallowed.
	 */
	public void insertSorted(RecordDatabase recordStore, String recordStorageName, WaypointTable newRecord, int exceptionPosition) {
		WaypointTable nextRecord = new WaypointTable();
		int temp = 0;
		// endFound and skipLast select front, end or middle insertion, while memory trails temp as
		// the chain is walked.
		boolean endFound = true;
		boolean skipLast = false;
		int memory = 0;
		int currentRecordPos = 0;

		try {
			recordStore.open(recordStorageName);

			//if there are waypoints besides the head record
			if (recordStore.getNumRecords() > 1) {
				// replace the record at exceptionPosition, keeping its link to the next waypoint
				if (exceptionPosition > 0) {
					recordStore.getRecord(exceptionPosition, nextRecord);
					// The replaced record's link is copied into newRecord so the chain stays
					// unbroken.
					temp = ((int[])nextRecord.fields[3])[0];

					((int[])newRecord.fields[3])[0] = temp;
					recordStore.setRecord(exceptionPosition, newRecord);
					nextRecord.resetBuffers();

				} else {
					//the head record holds the position of the first waypoint
					recordStore.getRecord(1, this);
					// Reloads the header from record 1 into this, overwriting its fields, and
					// takes the first waypoint's position.
					temp = ((int[])fields[13])[0];

					recordStore.getRecord(temp, nextRecord);
					// A smaller whole part than the first waypoint's sends the new record to the
					// front.
					if (((short[])newRecord.fields[1])[0] < ((short[])nextRecord.fields[1])[0]) {
						skipLast = true;
						endFound = false;
					}
					else if (((short[])newRecord.fields[1])[0] != ((short[])nextRecord.fields[1])[0] ||
							 ((byte[])newRecord.fields[2])[0] >= ((byte[])nextRecord.fields[2])[0]) {
						// The new record does not go before the first one, so the walk starts
						// after it. Example: for chain 1.50 then 3.00, inserting 2.25 sets memory
						// to 1.50's position. The walk stops at 3.00 because 2 < 3, leaving temp
						// there and endFound false.
						memory = temp;
						temp = ((int[])nextRecord.fields[3])[0];

						//walk the chain until a waypoint lies beyond the new one
						while (temp != 0) {
							nextRecord.resetBuffers();
							recordStore.getRecord(temp, nextRecord);

							if (((short[])newRecord.fields[1])[0] < ((short[])nextRecord.fields[1])[0]) {
								endFound = false;
								break;
							} else if (((short[])newRecord.fields[1])[0] == ((short[])nextRecord.fields[1])[0] &&
									((byte[])newRecord.fields[2])[0] < ((byte[])nextRecord.fields[2])[0]) {
								endFound = false;
								break;
							}
							memory = temp;
							temp = ((int[])nextRecord.fields[3])[0];
						}
					} else {
						// The same whole part with smaller hundredths also goes to the front.
						skipLast = true;
						endFound = false;
					}

					//insert the new record after position "memory" and before position "temp"
					currentRecordPos = recordStore.addRecord(newRecord);

					// Front insertion: the header points at the new record, and the new record's
					// link takes temp, the old first waypoint.
					if (skipLast) { //Put at the very front
						((int[])fields[13])[0] = currentRecordPos;
						recordStore.setRecord(1, this);

						nextRecord.resetBuffers();
						// The record is read back after addRecord so its link can be set at the
						// position it was given.
						recordStore.getRecord(currentRecordPos, nextRecord);
						((int[])nextRecord.fields[3])[0] = temp;
						recordStore.setRecord(currentRecordPos, nextRecord);

					} else if (endFound) {//Put at end of chain
						// End insertion links the old last waypoint to the new one; the new record
						// keeps the link value it arrived with.
						nextRecord.resetBuffers();
						recordStore.getRecord(memory, nextRecord);
						((int[])nextRecord.fields[3])[0] = currentRecordPos;
						recordStore.setRecord(memory, nextRecord);

					} else {//Put in the middle
						// Middle insertion points memory's link at the new record and the new
						// record's link at temp, the first waypoint beyond it.
						nextRecord.resetBuffers();
						recordStore.getRecord(memory, nextRecord);
						((int[])nextRecord.fields[3])[0] = currentRecordPos;
						recordStore.setRecord(memory, nextRecord);

						nextRecord.resetBuffers();
						recordStore.getRecord(currentRecordPos, nextRecord);
						((int[])nextRecord.fields[3])[0] = temp;
						recordStore.setRecord(currentRecordPos, nextRecord);
					}
				}

				//only the head record exists: the new record becomes the first waypoint
			} else if (recordStore.getNumRecords() == 1) {
				currentRecordPos = recordStore.addRecord(newRecord);
				((int[])fields[13])[0] = currentRecordPos;
				recordStore.setRecord(1, this);

			}
		} catch (Exception e) {
		} finally {
			try {
				recordStore.close();
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}

	/**
	 * Overwrites the record at recordPosition with newRecord as given, including its next link;
	 * insertSorted's exceptionPosition case keeps the old link instead. Errors are swallowed.
	 */
	public void replaceRecordAt(RecordDatabase recordStore, String recordStorageName, WaypointTable newRecord, int recordPosition) {
		try {
			recordStore.open(recordStorageName);
			recordStore.setRecord(recordPosition, newRecord);
		} catch (Exception e) {
		} finally {
			try {
				recordStore.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Deletes the waypoint at destinationPos and closes the gap in the chain. If it is the first
	 * waypoint, the header takes its link; otherwise sourcePos is relinked to the deleted record's
	 * link, so sourcePos must be its predecessor. Nothing happens when only the header is present.
	 */
	public void moveRecord(RecordDatabase recordStore, String recordStorageName, int sourcePos, int destinationPos) {
		int previousRecordPos = 0;

		try {
			tempRecord.resetBuffers();
			recordStore.open(recordStorageName);

			if (recordStore.getNumRecords() > 1) {
				//unlink the record at destinationPos from the chain, then delete it
				recordStore.getRecord(1, this);
				// Reloads the header into this, overwriting its fields.
				if (((int[])fields[13])[0] == destinationPos) {
					recordStore.getRecord(destinationPos, tempRecord);
					previousRecordPos = ((int[])tempRecord.fields[3])[0];
					((int[])fields[13])[0] = previousRecordPos;
					recordStore.setRecord(1, this);
				} else {
					recordStore.getRecord(destinationPos, tempRecord);
					previousRecordPos = ((int[])tempRecord.fields[3])[0];
					tempRecord.resetBuffers();
					recordStore.getRecord(sourcePos, tempRecord);
					((int[])tempRecord.fields[3])[0] = previousRecordPos;
					recordStore.setRecord(sourcePos, tempRecord);
				}
				// Deletion comes after relinking, so a relink that throws leaves the record in
				// place.
				recordStore.deleteRecord(destinationPos);
			}
		} catch (Exception e) {
		} finally {
			try {
				recordStore.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Assumes total distance = last point
	 **/
	public float sumDistance(RecordDatabase recordStore, String recordStorageName) {
		// Walks the chain and returns the distance of the last waypoint; it returns 0 if there is
		// none or any read fails.
		float accumulatedDistance = 0;
		int counter = 0;
		WaypointTable currentRecord = new WaypointTable();
		int temp = 0;

		try {
			recordStore.open(recordStorageName);

			if (recordStore.getNumRecords() > 0) {
				recordStore.getRecord(1, this);
				temp = ((int[])fields[13])[0];

				//iterate over the waypoints
				while (temp != 0) {
					counter++;
					recordStore.getRecord(temp, currentRecord);
					temp = ((int[])currentRecord.fields[3])[0];
					// A next link of 0 marks the last waypoint, whose distance is taken as the
					// tour's total.
					if (temp == 0) {
						//this is last iteration - get distance
					    accumulatedDistance = FileUtils.fromIntegerAndHundredths(((short[])currentRecord.fields[1])[0], ((byte[])currentRecord.fields[2])[0]);
						break;
					}
					currentRecord.resetBuffers();

				}
			}
		} catch (Exception e) {
		} finally {
			try {
				recordStore.close();
			} catch (Exception e) {
			}
		}
		return accumulatedDistance;

	}
	
	/**
	 * gets the number of points in a tour
	 */
	public int countRecords(RecordDatabase recordStore, String recordStorageName) {
		// Subtracts the header record. A store with 0 or 1 records, or one that fails to open,
		// counts 0.
		int numberOfRecords = 0;
		try {
			recordStore.open(recordStorageName);

			if (recordStore.getNumRecords() > 1) {
				numberOfRecords = recordStore.getNumRecords() - 1;
			} else {
				numberOfRecords = 0;
			}
		} catch (Exception e) {
			numberOfRecords = 0;
		} finally {
			try {
				recordStore.close();
			} catch (Exception e) {
			}
		}
		return numberOfRecords;
	}

	/**
	 * Uses whichever store is currently open and does not open it; a DatabaseException gives 0.
	 */
	public int lastIndex(RecordDatabase recordStore) {
		try {
			return recordStore.getNumRecords() - 1;
		} catch (DatabaseException e) {
			return 0;
		}
	}

	/**
	 * Fills the arrays in chain order with each waypoint's record position, distance and name. The
	 * arrays must hold every waypoint; running past their end throws into the empty catch, leaving
	 * the entries filled so far.
	 */
	public void readRecords(RecordDatabase recordStore, String recordStorageName, int[] position, float[] distance, String[] name) {
		int temp = 0;
		int counter = 0;

		try {
			recordStore.open(recordStorageName);

			if (recordStore.getNumRecords() > 0) {
				//Read list of records into the arrays
				recordStore.getRecord(1, this);
				temp = ((int[])fields[13])[0];
				while (temp != 0) {
					tempRecord.resetBuffers();
					recordStore.getRecord(temp, tempRecord);
					position[counter] = temp;
					distance[counter] = FileUtils.fromIntegerAndHundredths(((short[])tempRecord.fields[1])[0], ((byte[])tempRecord.fields[2])[0]);
					name[counter++] = ((StringBuffer)tempRecord.fields[0]).toString();
					temp = ((int[])tempRecord.fields[3])[0];

				}
			}
		} catch (Exception e) {
		} finally {
			try {
				recordStore.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads only when at least one waypoint exists besides the header; otherwise newRecord is left
	 * untouched. Errors are swallowed.
	 */
	public void readRecordAt(RecordDatabase recordStore, String recordStorageName, WaypointTable newRecord, int recordPosition) {
		try {
			recordStore.open(recordStorageName);
			//Only read if there are waypoints besides the head record
			if (recordStore.getNumRecords() > 1) {
				recordStore.getRecord(recordPosition, newRecord);
			}
		} catch (Exception e) {
		} finally {
			try {
				recordStore.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Walks from header field 13 through the already open store, filling one entry per waypoint.
	 * index, totalDist and direction are filled only when their selector holds the exact value
	 * tested below. A closing entry is added at the tour end unless the last waypoint lies there.
	 * Returns the last filled index, or 0 on any failure, and resets cursor to the first waypoint.
	 */
	public int collectWaypoints(RecordDatabase recordStore, int[] index, int[] totalDist, int[] direction,
			String[] distDesc, int whichTypeDist, int whichTypeTd, int whichTypeDir) {
		int numReturned = 0;
		int temp = 0;
		temp = ((int[])fields[13])[0];
		try {
			while (temp != 0) {
				//read next waypoint
				recordStore.getRecord(temp, tempRecord);

				//Which values to fetch in each iteration is determined by whichTypeX
				if (whichTypeDist == 7) {
					// index takes waypoint field 7 when whichTypeDist is 7.
					index[numReturned] = ((short[])tempRecord.fields[whichTypeDist])[0];
				}
				if (whichTypeTd == 1) {
					// Distances are scaled to whole*1000 + hundredths*10, so 12 and 34 give 12340.
					totalDist[numReturned] = ((short[])tempRecord.fields[whichTypeTd])[0]*1000
					+ ((byte[])tempRecord.fields[2])[0]*10;
				}
				if (whichTypeDir == 12) {
					direction[numReturned] = ((byte[])tempRecord.fields[12])[0];
				}
				distDesc[numReturned] = ((StringBuffer)tempRecord.fields[0]).toString();
				numReturned++;
				temp = ((int[])tempRecord.fields[3])[0];
			}
			// Example: three waypoints with the last at 12340 and a tour distance of 15000 fill
			// entries 0 to 3 and return 3. If the last already lies at 15000, direction[3] becomes
			// -1 and 2 is returned. The arrays therefore need one more slot than the waypoint
			// count.
			if (numReturned != 0) {
				//add an entry for the end of the tour unless the last waypoint already lies there
				direction[numReturned] = direction[numReturned-1];
				index[numReturned] = index[numReturned-1];
				if (totalDist[numReturned-1] != (((short[])fields[3])[0]*1000
				+ ((byte[])fields[4])[0]*10)) {
					totalDist[numReturned] = ((short[])fields[3])[0]*1000 + ((byte[])fields[4])[0]*10;
					distDesc[numReturned] = ((StringBuffer)fields[2]).toString();
				} else	{
					direction[numReturned] = -1;
					numReturned--;
				}
			}
			
		} catch (Exception e) {
			return 0;
		}
		cursor = ((int[])fields[13])[0];
		return numReturned;
	}

	/**
	 * Fills surface with each waypoint's surface in chain order, then repeats the last one for the
	 * tour end. The returned count is the record count minus the header, not the number walked;
	 * exceptions are swallowed.
	 */
	public int collectSurfaces(RecordDatabase recordStore, int[] surface) {
		int numSurfaces = 0;
		int temp = 0;
		try {
			numSurfaces = recordStore.getNumRecords()-1;
			temp = ((int[])fields[13])[0];
			int currentSurf = 0;
			while (temp != 0) {
				//read next waypoint
				recordStore.getRecord(temp, tempRecord);
				surface[currentSurf] = ((byte[])tempRecord.fields[12])[0];
				temp = ((int[])tempRecord.fields[3])[0];
				currentSurf++;
			}
		} catch (Exception e) {
		}
		// The array needs one slot beyond the waypoint count for this extra entry.
		if (numSurfaces != 0) {
			//repeat the last surface for the end of the tour
			surface[numSurfaces] = surface[numSurfaces-1];
		}
		return numSurfaces;
	}

	// Loads the waypoint at the cursor into tempRecord and advances the cursor;
	// past the last waypoint a closing point at the tour's end is built once
	public boolean insertWaypoint(RecordDatabase recordStore) {
		// Requires openTourCursor first, which sets cursor and allocates positionHistory, with the
		// store still open.
		try {
			if (cursor == 0) {
				reachedEnd = false;
				// The closing point is built only while the distance left in tempRecord is below
				// the tour distance. It then holds the tour end name and distance, so a second
				// call compares equal and returns false; this is what limits it to once.
				if (FileUtils.fromIntegerAndHundredths(((short[])tempRecord.fields[1])[0],((byte[])tempRecord.fields[2])[0]) < FileUtils.fromIntegerAndHundredths(((short[])fields[3])[0], ((byte[])fields[4])[0])) {
					((StringBuffer)tempRecord.fields[0]).delete(0, ((StringBuffer)tempRecord.fields[0]).length());
					((StringBuffer)tempRecord.fields[0]).append((StringBuffer)fields[2]);
					((short[])tempRecord.fields[1])[0] = ((short[])fields[3])[0];
					((byte[])tempRecord.fields[2])[0] = ((byte[])fields[4])[0];
					((StringBuffer)tempRecord.fields[11]).delete(0, ((StringBuffer)tempRecord.fields[11]).length());
					((StringBuffer)tempRecord.fields[11]).append("null");
					((StringBuffer)tempRecord.fields[10]).delete(0, ((StringBuffer)tempRecord.fields[10]).length());
					((StringBuffer)tempRecord.fields[10]).append("null");
					((StringBuffer)tempRecord.fields[9]).delete(0, ((StringBuffer)tempRecord.fields[9]).length());
					((StringBuffer)tempRecord.fields[9]).append(LangStrings.getString(48));
					((short[])tempRecord.fields[4])[0] = -1;
					((byte[])tempRecord.fields[8])[0] = 0;
					((byte[])tempRecord.fields[13])[0] = 1;
					// The closing point adds depth without a history entry, so stepBack from it
					// returns to the last real waypoint.
					historyDepth++;
					return true;
				} else {
					return false;
				}
			}
			recordStore.getRecord(cursor, tempRecord);

			// The position is recorded before cursor moves on to the loaded waypoint's link.
			positionHistory[historyDepth++] = cursor;
			cursor = ((int[])tempRecord.fields[3])[0];

			// Loading a waypoint at or past the tour distance clears reachedEnd.
			if (FileUtils.fromIntegerAndHundredths(((short[])tempRecord.fields[1])[0],((byte[])tempRecord.fields[2])[0]) >= FileUtils.fromIntegerAndHundredths(((short[])fields[3])[0], ((byte[])fields[4])[0])) {
				reachedEnd = false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Reloads into tempRecord the waypoint before the current one and sets cursor to the current
	 * one. The next insertWaypoint loads it again and overwrites its history slot. Example: after
	 * A, B and C, stepBack shows B and leaves cursor at C.
	 */
	public boolean stepBack(RecordDatabase recordStorage) {
		try {
			reachedEnd = true;
			// A depth of 0 or 1 has no earlier point to go back to.
			if (historyDepth <= 1) {
				return false;
			}
			recordStorage.getRecord(positionHistory[historyDepth-2], tempRecord);
			historyDepth--;

			cursor = ((int[])tempRecord.fields[3])[0];
			return true;
		} catch (Exception e) {
			// A failed read still returns true, with depth and cursor unchanged.
			return true;
		}
	}

	/**
	 * The store argument is not used.
	 */
	public boolean isReachedEnd(RecordDatabase recordStorage) {
		return reachedEnd;

	}
	/**
	 * True when stepBack can move back, that is after at least two loaded points.
	 */
	public boolean hasPrevious() {
		if (historyDepth <= 1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Clears the header for a new tour: text fields become empty or "null", numbers 0, and the
	 * first-waypoint link 0. Fields 8, 10, 17 and 18 keep their values.
	 */
	public void resetState () {
		((StringBuffer)fields[0]).delete(0,((StringBuffer)fields[0]).length());
		((StringBuffer)fields[1]).delete(0,((StringBuffer)fields[1]).length());
		((StringBuffer)fields[2]).delete(0,((StringBuffer)fields[2]).length());
		((StringBuffer)fields[11]).delete(0,((StringBuffer)fields[11]).length());
		((StringBuffer)fields[11]).append("null");
		((StringBuffer)fields[12]).delete(0,((StringBuffer)fields[12]).length());
		((StringBuffer)fields[12]).append("null");
		((StringBuffer)fields[14]).delete(0,((StringBuffer)fields[14]).length());
		((StringBuffer)fields[15]).delete(0,((StringBuffer)fields[15]).length());
		((StringBuffer)fields[15]).append("null");
		((short[])fields[3])[0] = 0;
		((byte[])fields[4])[0] = 0;
		((short[])fields[5])[0] = 0;
		((byte[])fields[6])[0] = 0;
		((byte[])fields[7])[0] = 0;
		((byte[])fields[9])[0] = 0;
		((int[])fields[13])[0] = 0;
		((short[])fields[16])[0] = 0;
	} 

	/**
	 * Builds a store name from the current local time: "TR", day, month and year, then hour,
	 * minute and second separated by underscores. Parts are not zero-padded, and the resolution is
	 * one second.
	 */
	public static String generateTourName() {
		StringBuffer tourNameLong = new StringBuffer();
		Calendar instance = Calendar.getInstance();

		tourNameLong.append("TR");
		tourNameLong.append(instance.get(Calendar.DAY_OF_MONTH));
		// Calendar months count from 0, hence the +1.
		tourNameLong.append(instance.get(Calendar.MONTH) + 1);
		tourNameLong.append(instance.get(Calendar.YEAR));

		long elapsedTime = System.currentTimeMillis() - BikeOMeter.startTime;
		tourNameLong.append("_").append(instance.get(Calendar.HOUR_OF_DAY));

		tourNameLong.append("_").append(instance.get(Calendar.MINUTE))
		.append("_").append(instance.get(Calendar.SECOND));

		return tourNameLong.toString();
	}

}
