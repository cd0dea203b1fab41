package com.velrerix.bikeometer;

import java.util.Calendar;
import java.util.Vector;
import com.velrerix.dbms.RecordDatabase;
import com.velrerix.dbms.RecordFormat;

/**
 * Record 1 of each table's "_marker" store holds the chain head (an IntSlotStore); data records
 * start at id 2 and form a singly linked list through fields[3], where 0 ends the chain. Every
 * method below takes the lock on BikeOMeter.sensorStore, so walks and relinks never interleave.
 */
class WaypointTable extends RecordFormat {
	IntSlotStore header;
	static String tableName = null;
	/**
	 * Shared scratch records for the static methods; they are used only while holding the
	 * sensorStore lock, since each call resets and refills them.
	 */
	private static WaypointTable writeBuffer = new WaypointTable();
	private static WaypointTable editBuffer = new WaypointTable();
	private static IntSlotStore headerBuffer = new IntSlotStore();
	public static int lastRecordId = 0;
	/**
	 * Marker meaning "leave this field unchanged" for updateWaypoint; 0xFF is -1 as a signed byte.
	 */
	static byte unsetByte = (byte) 0xFF;

	/**
	 * Store used by the static methods; tableExists opens it and closeDatabase closes it, so those
	 * calls must be paired around addWaypoint and findLastRecord.
	 */
	static RecordDatabase database = new RecordDatabase();

	public WaypointTable() {
		super();
		header = new IntSlotStore();
		// The field order here is the record layout; resetBuffers, the casts in every method and
		// the stored data all depend on index and element type staying fixed.
		fieldCount = 14;
		fields = new Object[fieldCount];
		fields[0] = new StringBuffer(); // name
		fields[1] = new short[1]; // distanceWhole
		fields[2] = new byte[1]; // distanceFrac
		fields[3] = new int[1]; // nextRecordId
		fields[4] = new short[1]; // timeHrs;
		fields[5] = new byte[1]; // timeMin
		fields[6] = new byte[1]; // timeSec;
		fields[7] = new short[1];
		fields[8] = new byte[1]; // beep
		fields[9] = new StringBuffer("null");
		fields[10] = new StringBuffer("null");
		fields[11] = new StringBuffer("null");
		fields[12] = new byte[1]; // timeCode
		fields[13] = new byte[1]; // markerBit
	}
	public void setTableName(String thenameIsMyName) {
		tableName = thenameIsMyName;
	}

	/**
	 * Keeps the chain sorted by distance (whole part first, then hundredths). A positive placeHere
	 * replaces that record in place and keeps its link, so the chain order is never changed on
	 * overwrite even if the distance moved.
	 */
	public void saveRecord(RecordDatabase recordStoreName, int placeHere) {
		// add record in proper order or replaces existing one
		synchronized (BikeOMeter.sensorStore) {
			WaypointTable previous = new WaypointTable();
			int preRecordId = 0;
			boolean newHead = false;
			boolean newTail = true;
			int postRecordId = 0;
			int placement = 0;
			try {
				recordStoreName.open(tableName+"_marker"); // get table
				// reference to mark it if necessary
				if (recordStoreName.getNumRecords() > 1) {
					// a real table should have a marker record
					// replace existing record
					if (placeHere > 0) {
						recordStoreName.getRecord(placeHere, previous);
						((int[]) fields[3])[0] = ((int[]) previous.fields[3])[0];
						recordStoreName.setRecord(placeHere, this);
						previous.resetBuffers();
						return;
					}
					// loop through table to see where it belongs
					// get the head of chain
					recordStoreName.getRecord(1, header);
					postRecordId = ((int[]) header.fields[0])[0];
					recordStoreName.getRecord(postRecordId, previous);
					// Ties on distance keep insertion order: a new record goes after existing
					// equal ones, because only a strictly smaller value stops the walk.
					if (((short[]) fields[1])[0] < ((short[]) previous.fields[1])[0]) {
						// need to insert at the head of the chain
						newHead = true;
						newTail = false;
					} else if (((short[]) fields[1])[0] == ((short[]) previous.fields[1])[0]
						&& (((byte[]) fields[2])[0] < ((byte[]) previous.fields[2])[0])) {
						// need to insert at the head of the chain
						newHead = true;
						newTail = false;
					} else {
						preRecordId = postRecordId;
						postRecordId = ((int[]) previous.fields[3])[0];
						while (postRecordId != 0) {
							// walk the chain of records
							previous.resetBuffers();
							recordStoreName.getRecord(postRecordId, previous);
							// if distance less than existing record
							if (((short[]) fields[1])[0] < ((short[]) previous.fields[1])[0]) {
								// need to insert before current record
								newTail = false;
								break; // exit while loop
							}
							if ((((short[]) fields[1])[0] == ((short[]) previous.fields[1])[0]) &&
								(((byte[]) fields[2])[0] < ((byte[]) previous.fields[2])[0])) {
								// need to insert before current record
								newTail = false;
								break; // exit while loop
							}
							preRecordId = postRecordId;
							postRecordId = ((int[]) previous.fields[3])[0];
						}
					}
					// The record is added first so its id is known before any link points to it.
					// If a later write fails, the record stays stored but unreachable from the
					// head.
					placement = recordStoreName.addRecord(this);
					lastRecordId = placement;
					// check to see if we have appropriate condition
					if (newHead) {
						((int[]) header.fields[0])[0] = placement;
						recordStoreName.setRecord(1, header);
						// link the new head to the former first record
						previous.resetBuffers();
						// The stored copy of the new record still has link 0, so it is reread and
						// pointed at the old first record.
						recordStoreName.getRecord(placement, previous);
						((int[]) previous.fields[3])[0] = postRecordId;
						recordStoreName.setRecord(placement, previous);
						return;
					}
					// Walk ended at 0: only the old last record (preRecordId) needs to point at
					// the new one.
					if (newTail) {
						previous.resetBuffers();
						recordStoreName.getRecord(preRecordId, previous);
						((int[]) previous.fields[3])[0] = placement;
						recordStoreName.setRecord(preRecordId, previous);
						return;
					}
					// Middle insert: preRecordId -> placement -> postRecordId. Example: chain
					// 2(5.00) -> 3(9.00), inserting 7.00 as id 4 gives 2 -> 4 -> 3.
					previous.resetBuffers();
					recordStoreName.getRecord(preRecordId, previous);
					((int[]) previous.fields[3])[0] = placement;
					recordStoreName.setRecord(preRecordId, previous);
					previous.resetBuffers();
					recordStoreName.getRecord(placement, previous);
					((int[]) previous.fields[3])[0] = postRecordId;
					recordStoreName.setRecord(placement, previous);
					return;
				}
				// Store holds only record 1, so the new record becomes the sole chain entry.
				if (recordStoreName.getNumRecords() == 1) {
					// the table was just created, no content yet
					// add record 2 and reference it in table 1
					placement = recordStoreName.addRecord(this);
					((int[]) header.fields[0])[0] = placement;
					lastRecordId = placement;
					recordStoreName.setRecord(1, header);
					return;
				}
				// a new table, add info in record 1 of new table
				// add info in record 2 of new table
				((int[]) header.fields[0])[0] = 2;
				recordStoreName.addRecord(header);
				recordStoreName.addRecord(this);
				lastRecordId = 2;
				return;
			} catch (Exception cantGetTable) {
				return;
			} finally {
				try {
					recordStoreName.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Opening succeeds or throws; on success the store is left open for later static calls.
	 */
	public static boolean tableExists() {
		boolean exists = true;
		try {
			database.open(tableName+"_marker"); // get table
		} catch (Exception e) {
			exists = false;
		}
		return exists;
	}
	
	public static void closeDatabase() {
		try {
			database.close();
		} catch (Exception e) {}
	}

	/**
	 * Returns the id of the chain's last record, or 0 when the table has no data or a read fails;
	 * it walks the whole chain, so cost grows with the count.
	 */
	public static int findLastRecord(){
		synchronized(BikeOMeter.sensorStore) {
			int nextRecordId = 0;
			RecordFormat tempRecord = new WaypointTable();
			try {
				if (database.getNumRecords() > 1) {
					//table has at least one not marker record
					database.getRecord(1, headerBuffer); // get first counted record Id
					nextRecordId = ((int[]) headerBuffer.fields[0])[0];  // get start
					while (nextRecordId != 0) {
						//walk the linked list of records
						database.getRecord(nextRecordId, tempRecord);
						if (((int[]) tempRecord.fields[3])[0] == 0) {
							// next record is zero, found last record
							break;
						}
						nextRecordId = ((int[]) tempRecord.fields[3])[0];
					}
				}
			} catch (Exception ree) {
				nextRecordId = 0;
			}
			return nextRecordId;
		}
	}

	/**
	 * Appends a waypoint after priorId without sorting. priorId 0 means the table is empty: a
	 * header pointing at id 2 is written first. Returns the new record id, or 0 on failure.
	 */
	public static int addWaypoint(
		int priorId,
		float distance,
		byte timeCode,
		byte beep,
		byte markerBit,
		String savedName,
		String comments
		){
		synchronized(BikeOMeter.sensorStore) {
			int recordNumber = 0;
			try {
				int distanceWhole;
				byte distanceFrac;
				BikeOMeter.calendar = Calendar.getInstance();
				// Rounding to two decimals first keeps the whole and hundredths parts consistent,
				// e.g. 12.346 becomes 12.35, stored as 12 and 35.
				distance = Float.parseFloat(
						FileUtils.formatDecimals(distance, 2));
				// The whole part is kept in a short, so distances beyond 32767 wrap.
				distanceWhole = (short) distance;
				distanceFrac = FileUtils.fractionHundredths(distance);
				// no error, adapt variables to code
				StringBuffer name = new StringBuffer();
				writeBuffer.resetBuffers();
				((short[]) writeBuffer.fields[1])[0] = (short) distanceWhole;
				((byte[]) writeBuffer.fields[2])[0] = distanceFrac;
				((short[]) writeBuffer.fields[4])[0] = (short)BikeOMeter.calendar
					.get(Calendar.HOUR_OF_DAY);
				((byte[]) writeBuffer.fields[5])[0] = (byte)BikeOMeter
					.calendar.get(Calendar.MINUTE);
				((byte[]) writeBuffer.fields[6])[0] = (byte)BikeOMeter
					.calendar.get(Calendar.SECOND);
				((short[]) writeBuffer.fields[7])[0] = (short)0;
				((byte[]) writeBuffer.fields[8])[0] = beep;
				((byte[]) writeBuffer.fields[12])[0] = timeCode;
				((byte[]) writeBuffer.fields[13])[0] = markerBit;
				((int[]) writeBuffer.fields[3])[0] = 0; // nextRecordId
				// Name is "WPT" plus zero-padded HH_MM_SS from the same calendar reading, e.g.
				// 9:05:30 gives "WPT09_05_30".
				name.delete(0, name.length());
				name.append("WPT");
				if (BikeOMeter.calendar.get(Calendar.HOUR_OF_DAY) < 10) {
					name.append("0");
				}
				name.append(BikeOMeter.calendar.get(Calendar.HOUR_OF_DAY))
					.append("_");
				if (BikeOMeter.calendar.get(Calendar.MINUTE)< 10) {
					name.append("0");
				}
				name.append(BikeOMeter.calendar.get(Calendar.MINUTE)).append("_");
				if (BikeOMeter.calendar.get(Calendar.SECOND) < 10) {
					name.append("0");
				}
				name.append(BikeOMeter.calendar.get(Calendar.SECOND));
				((StringBuffer) writeBuffer.fields[0]).append(name.toString()); // Name
				((StringBuffer) writeBuffer.fields[10]).append(savedName);
				((StringBuffer) writeBuffer.fields[9]).append("null");
				((StringBuffer) writeBuffer.fields[11]).append(comments);
				if (priorId == 0 ) { // there is nothing before this one
					// add a new entry after required header
					// mark the header as existing
					// so reference to first tour is not overwritten
					((int[]) headerBuffer.fields[0])[0] = 2;
					// header is created
					database.addRecord(headerBuffer);
					// add the hint record
					recordNumber = database.addRecord(writeBuffer);
					// return the last record id
					lastRecordId = 2;
				} else {
					//one exists, we need to join to linked list
					// insert in linked list
					recordNumber = database.addRecord(writeBuffer);
					// get previous record
					database.getRecord(priorId, editBuffer);
					// link it to the new one
					((int[]) editBuffer.fields[3])[0] = recordNumber;
					database.setRecord(priorId, editBuffer);
					lastRecordId = recordNumber;
				}
			} catch (Exception ree) {
			}
			return recordNumber;
		}
	}

	/**
	 * Changes at most one field: the first argument that is not unsetByte or null wins, in the
	 * order timeCode, beep, markerBit, savedName, comments. Returns 0 on success and unsetByte
	 * (-1) on failure.
	 */
	public static int updateWaypoint(
		int entryID,
		byte timeCode,
		byte beep,
		byte markerBit,
		String savedName,
		String comments
		){
		// update an existing waypoint
		synchronized(BikeOMeter.sensorStore) {
			byte recordNumber = 0;
			try {
				writeBuffer.resetBuffers();
				// get record to overwrite
				database.getRecord(entryID, writeBuffer);
				if (timeCode != WaypointTable.unsetByte) {
					((byte[]) writeBuffer.fields[12])[0] = timeCode;
				} else if (beep != WaypointTable.unsetByte) {
					((byte[]) writeBuffer.fields[8])[0] = beep;
				} else if (markerBit != WaypointTable.unsetByte) {
					((byte[]) writeBuffer.fields[13])[0] = markerBit;
				} else if (savedName != null) {
					((StringBuffer) writeBuffer.fields[10]).delete(0, ((StringBuffer) writeBuffer.fields[10]).length());
					((StringBuffer) writeBuffer.fields[10]).append(savedName);
				} else if (comments != null) {
					((StringBuffer) writeBuffer.fields[11]).delete(0, ((StringBuffer) writeBuffer.fields[11]).length());
					((StringBuffer) writeBuffer.fields[11]).append(comments);
				}
				// write the record back to the database
				database.setRecord(entryID, writeBuffer);
				return recordNumber;
			} catch (Exception ree) {
				return WaypointTable.unsetByte;
			}
		}
	}
	
	/**
	 * Returns the first record in chain order whose distance equals whole+fraction, or 0 when none
	 * matches. Both sides go through the same conversion and scaling, so equal stored pairs
	 * compare equal.
	 */
	public int findByDistance(
		RecordDatabase inStore,
		short whole,
		byte fraction){
		synchronized(BikeOMeter.sensorStore) {
			int nextRecordId = 0;
			WaypointTable tempRecord = new WaypointTable();
			try {
				inStore.open(WaypointTable.tableName+"_marker"); // get table referance to create or mark it if necessary
				if (inStore.getNumRecords() > 1) { //a real table should have a marker record
					double distance = 1000 * FileUtils.fromIntegerAndHundredths(whole, fraction);
					inStore.getRecord(1, header);
					nextRecordId = ((int[]) header.fields[0])[0];
					while (nextRecordId != 0) {
						tempRecord.resetBuffers();
						inStore.getRecord(nextRecordId, tempRecord); // get this table record
						if (distance == 1000 * FileUtils.fromIntegerAndHundredths(((short[]) tempRecord.fields[1])[0], ((byte[]) tempRecord.fields[2])[0])) {
							break;
						}
						nextRecordId = ((int[]) tempRecord.fields[3])[0]; // get next record number
					}
				}
			} catch (Exception ree) { 
				nextRecordId = 0;
				} finally {
					try {
						inStore.close();
					} catch (Exception ree) {}
				}
			return nextRecordId;
		}
	}

	/**
	 * locationId must be the record that links to recordId unless recordId is the head; it is
	 * relinked to recordId's successor before the delete so the chain never points at a removed
	 * id.
	 */
	public void deleteRecord(RecordDatabase inStore, int locationId, int recordId) {
		synchronized(BikeOMeter.sensorStore) {
			try {
				inStore.open(tableName+"_marker"); // get table referance to create or mark it if necessary
				int followingId;
				resetBuffers();
				// it has at least one not marker record
				if (inStore.getNumRecords() > 0) {
					inStore.getRecord(1, header);
					if (((int[]) header.fields[0])[0] == recordId) {
						inStore.getRecord(recordId, this); // get this table record
						followingId = ((int[]) fields[3])[0];
						((int[]) header.fields[0])[0] = followingId;
						inStore.setRecord(1, header); // update header
					}	else {
						inStore.getRecord(recordId, this); // get this table record
						// save it for cleanup in parent record
						followingId = ((int[]) fields[3])[0];
						resetBuffers();
						inStore.getRecord(locationId, this); // get table record
						((int[]) fields[3])[0] = followingId; // set following record number
						inStore.setRecord(locationId, this); // store this table record
					}
				}
				// delete record
				inStore.deleteRecord(recordId);
			} catch (Exception ree) {
			} finally {
				try {
					inStore.close();
				} catch (Exception ree) {}
			}
		}
	}

	public void storeRecord(RecordDatabase inStore, int placeHere){
		synchronized(BikeOMeter.sensorStore) {
			try {
				inStore.open(tableName+"_marker"); // get table referance to create or mark it if necessary
				inStore.setRecord(placeHere, this); // store table record
			} catch (Exception ree) {
			} finally {
				try {
					inStore.close();
				} catch (Exception ree) {
					ree.printStackTrace();
				}
			}
		}
	}

	// copy every record of a table into another store, renumbering the chain links
	public void copyTable(RecordDatabase source, RecordDatabase target, String sourceTable, String targetTable){
		synchronized(BikeOMeter.sensorStore) {
			int nextLink = 3;
			TourRecord writer = new TourRecord();
			byte copiedCount = 0;
			try {
				// open closes the store a handle named last; the target's may be this very table
				// (an export reads it), so it is moved to the target before the source opens
				target.open(targetTable);
				target.close();
				source.open(sourceTable+"_marker"); // get table
				if (source.getNumRecords() > 0) {
					source.getRecord(1, header);
					int nextRecordId = ((int[]) header.fields[0])[0];
					while (nextRecordId != 0) {
						resetBuffers();
						source.getRecord(nextRecordId, this);
						nextRecordId = ((int[]) fields[3])[0];
						if (nextRecordId == 0) {
							((int[]) fields[3])[0] = 0;
						} else {
							((int[]) fields[3])[0] = nextLink;
						}
						writer.readRecords(target, targetTable, this);
						copiedCount++;
						nextLink++;
					}
				}
			} catch (Exception ree) {
				ree.printStackTrace();
			} finally {
				try {
					source.close();
				} catch (Exception ree) {
					ree.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds a record with only a name and markerBit 1 and hands it to insertSorted under
	 * savedName; the store is closed afterwards whether or not that succeeds.
	 */
	public void createRecord(RecordDatabase inStore, String hintText, String savedName){
		synchronized(BikeOMeter.sensorStore) {
			try {
				resetBuffers();
				((byte[]) fields[13])[0] = 1;
				((StringBuffer) fields[0]).append(hintText); // Name
				((StringBuffer) fields[9]).append("null");
				((StringBuffer) fields[10]).append("null");
				((StringBuffer) fields[11]).append("null");
				BikeOMeter.recordStore.insertSorted(inStore, savedName, this, 0);
			} catch (Exception ree) {
			} finally {
				try {
					inStore.close();
				} catch (Exception ree) {
					ree.printStackTrace();
				}
			}
		}
	}

	// collect waypoints in a distance range
	public int collectInRange(RecordDatabase inStore, float lowDistance, float highDistance, Vector numbers, Vector titles) {
		synchronized(BikeOMeter.sensorStore) {
			int encountered = 0;
			DisplayController.rideId = -1;
			float waypoint = 0;
			try {
				inStore.open(tableName+"_marker"); // get table referance to create or mark it if necessary
				//a real table should have a marker record
				if (inStore.getNumRecords() > 0) {
					// A fresh array per step is needed because the array itself is added to
					// numbers; reusing one would make every entry hold the final id.
					int[] nextRecordId = new int[1];
					inStore.getRecord(1, header); // get first counted record Id
					nextRecordId[0] = ((int[]) header.fields[0])[0];  // get start or end of table
					while  (nextRecordId[0] != 0) {
						resetBuffers();
						inStore.getRecord(nextRecordId[0], this);
						waypoint = FileUtils.fromIntegerAndHundredths(((short[]) fields[1])[0], ((byte[]) fields[2])[0]);
						// Range is half-open: low included, high excluded. A waypoint exactly at
						// highDistance is skipped but does not end the walk.
						if (waypoint >= lowDistance && waypoint < highDistance) {
							numbers.addElement(nextRecordId);
							titles.addElement(((StringBuffer) fields[0]).toString());
							encountered++;
						}	else {
							if (waypoint < lowDistance) {
								DisplayController.rideId = nextRecordId[0];
							}	else {
								if (waypoint > highDistance) {
									break; // exit the while loop
								}
							}
						}
						// get next record Id
						nextRecordId = new int[1];
						nextRecordId[0] = ((int[]) fields[3])[0];
					}
				}
			} catch (Exception ree) {
				encountered = 0;
				} finally {
					try {
						inStore.close();
					} catch (Exception ree) {}
				}
			return encountered;
		}
	}

	public void loadRecord(RecordDatabase inStore, int recordId){
		// load a waypoint record (given specified record id)
		synchronized(BikeOMeter.sensorStore) {
			try {
				inStore.open(tableName+"_marker"); // get table
				if (inStore.getNumRecords() > 0) {
					resetBuffers();
					inStore.getRecord(recordId, this);
				}
			} catch (Exception ree) {
			} finally {
				try {
					inStore.close();
				} catch (Exception ree) {
					ree.printStackTrace();
				}
			}
		}
	}

	/**
	 * Restores the empty state; markerBit resets to 1, not 0, so a reused buffer defaults to
	 * marked.
	 */
	public void resetBuffers() {
		((StringBuffer) fields[0]).delete(0, ((StringBuffer) fields[0]).length()); // name
		((short[]) fields[1])[0] = 0; // distanceWhole
		((byte[]) fields[2])[0] = 0; // distanceFrac
		((int[]) fields[3])[0] = 0; // nextRecordId
		((short[]) fields[4])[0] = 0; // timeHrs;
		((byte[]) fields[5])[0] = 0; // timeMin
		((byte[]) fields[6])[0] = 0; // timeSec;
		((short[]) fields[7])[0] = 0;
		((byte[]) fields[8])[0] = 0; // beep
		((byte[]) fields[12])[0] = 0; // timeCode
		((byte[]) fields[13])[0] = 1; // markerBit
		((StringBuffer) fields[9]).delete(0, ((StringBuffer) fields[9]).length());
		((StringBuffer) fields[10]).delete(0, ((StringBuffer) fields[10]).length());
		((StringBuffer) fields[11]).delete(0, ((StringBuffer) fields[11]).length());
	} 
	/**
	 * Counts records minus the header, so it also counts data records no longer reachable from the
	 * chain.
	 */
	public int countRecords(RecordDatabase inStore){
		// return the number of waypoints in the database
		synchronized(BikeOMeter.sensorStore) {
			int decrementedSize = 0;
			try {
				inStore.open(tableName+"_marker"); // get table referance to create or mark it if necessary
				int maximumSize;
				maximumSize = inStore.getNumRecords();
				if (maximumSize > 1) {
					return maximumSize - 1; // not counting table description record
				}
			} catch (Exception ree) {
				decrementedSize = 0;
			} finally {
				try {
					inStore.close();
				} catch (Exception ree) {}
			}
			return decrementedSize;
		}
	}
	/**
	 * Caller's arrays must hold at least the chain length; an overflow throws, is swallowed, and
	 * leaves the entries filled so far.
	 */
	public void readAll(RecordDatabase inStore, int[] recordId, float[] waypoint, String[] text){
		// return a list of all stored waypoints
		synchronized(BikeOMeter.sensorStore) {
			int encountered = 0;
			try {
				inStore.open(tableName+"_marker"); // get table
				if (inStore.getNumRecords() > 0) {
					int nextRecordId;
					inStore.getRecord(1, header);
					nextRecordId = ((int[]) header.fields[0])[0];
					while (nextRecordId != 0) {
						inStore.getRecord(nextRecordId, this);
						recordId[encountered] = nextRecordId;
						waypoint[encountered] = FileUtils.fromIntegerAndHundredths(((short[]) fields[1])[0], ((byte[]) fields[2])[0]);
						text[encountered++] = ((StringBuffer) fields[0]).toString();
						nextRecordId = ((int[]) fields[3])[0]; // get next record number
						resetBuffers();
					}
				}
			} catch (Exception ree) {
				} finally {
					try {
						inStore.close();
					} catch (Exception ree) {}
				}
		}
	}
}
