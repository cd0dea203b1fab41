/*
 * Turns a tour XML document into records in BikeOMeter.rideStorage. The callbacks elementStart,
 * getPCData and elementEnd fill a reusable tourRecord and waypointRecord as tags arrive. When the
 * route element opens, finishTour checks the required header elements and adds the tour record.
 * After that, each closing waypoint adds or overwrites a waypoint record, and route records are
 * written around them. Every failed check goes through fail, which throws to unwind the parser,
 * and parse turns the failed and aborted flags into its return code.
 */
package com.velrerix.bikeometer;

import com.siemens.mp.xml.Parser;
import com.velrerix.dbms.RecordFormat;

import java.util.Vector;

/**
 * Parses a tour XML file. Stores one tour record and adds the corresponding
 * waypoint records, plus a route record for the tour.
 */
class TourParser extends Parser
{
	/**
	 * Reused buffers: the tour record is stored when the route opens, and the waypoint record is
	 * cleared and refilled for each waypoint element.
	 */
	private TourRecord tourRecord;
	private WaypointTable waypointRecord;
	
	private String expectedTourName;
	private String tourId;
	private Vector filenames;
	
	/**
	 * Counter behind waypoint ids. 2 means nothing has been written yet, and finishWaypoint
	 * pre-increments it, so the first waypoint gets id 3.
	 */
	private short waypointIndex = 2;
	/**
	 * lastDistance is the previous waypoint's distance in km and is the lower bound for the next
	 * one. tourDistance is the tour's distance and is the upper bound.
	 */
	private float lastDistance = 0;
	private float tourDistance = 0;
	/**
	 * Set by the unit attribute of the most recent distance, altitude or netaltitude element. A
	 * distance element sets it again from its own unit.
	 */
	private boolean useMiles = false;
	
	/**
	 * failed marks an invalid file, so parse returns -2. aborted marks a user stop, so parse
	 * returns 1. skipWaypoint means the current waypoint repeats the previous distance.
	 */
	private boolean failed = false;
	private boolean aborted = false;
	private boolean skipWaypoint = false;
	
	private StringBuffer textBuffer = new StringBuffer();
	private int tagIndex = -1;
	private String parsedText;
	private float parsedFloat;
	private short parsedShort; 
	private byte parsedByte;
	
	private byte maxDifficulty;
	private byte maxGradient;
	private byte maxSurface;
	private byte maxCategory;
	
	// value map: 0->0; 1->2; 2->1
	private byte[] surfaceMap = {0,2,1};
	
	private short durationHours;
	private byte durationMinutes;
	private byte durationSeconds;
	
	private String audioExtensions = ".amr";
	private String photoExtensions = ".png.gif.jpg.jpeg";
	private String basePath;
	private String suffix;

	/**
	 * 1 inside the tour header and 2 from the route element on. It decides whether name, distance,
	 * time, text, photo and audio go to the tour record or the waypoint record.
	 */
	private int section;
	private char currentTag;
	// Each element name is preceded by its one-character tag code
	private String tagNames 
	= ( "1" + "tour"
	  + "2" + "name"
	  + "3" + "start"
	  + "4" + "end"
	  + "5" + "distance"
	  + "6" + "time"
	  + "7" + "difficulty"
	  + "8" + "photo"
	  + "9" + "audio"
	  + "A" + "createdby"
	  + "B" + "altitude"
	  + "C" + "route"
	  + "D" + "waypoint"
	  + "E" + "direction"
	  + "F" + "text"
	  + "G" + "surface"
	  + "H" + "gradient"
	  + "I" + "netaltitude"
	  );
	  
	/**
	 * Flags for name, start, end and distance in the tour header, in that order. finishTour
	 * requires all four.
	 */
	private boolean[] requiredSeen = new boolean[4];
	private boolean[] waypointOpen = new boolean[1];
	private boolean tourSaved = false;

    public TourParser()
    {
    	// Each bound is the last index of a DisplayController label array, so a parsed code is
    	// accepted only if it indexes a label. With four labels the bound is 3.
    	maxDifficulty = (byte) (DisplayController.modeLabels.length - 1);
    	maxGradient = (byte) (DisplayController.typeLabels.length - 1);
    	maxSurface = (byte) (DisplayController.intervalLabels.length - 1);
    	maxCategory = (byte) (DisplayController.unitLabels.length - 1);
    }
    
	/**
	 * Runs when the route element opens, so all required header elements must appear before it.
	 */
	private void finishTour()
	{
		try
		{
			// XML file must not lack any required markup
			for (int i = 0; i < requiredSeen.length; i++)
			{
				if ( !requiredSeen[i] )
				{
					throw new Exception();
				}
			}
					
			// If adding the record fails, fail(false) still ends parsing, and parse returns -1.
			tourSaved = true;
			StringBuffer fileEntry = new StringBuffer()
			.append(tourId).append("_tour");
			// The table is named after the tour id, so id abc gives abc_tour. It stays open for
			// the waypoint records and is closed in parse.
			BikeOMeter.rideStorage.open(fileEntry.toString());
			BikeOMeter.rideStorage.addRecord(tourRecord);
		}
		catch (Exception e)
		{
			fail(false);
		}
	}
	
	private void finishWaypoint()
	{
		try
		{
			// A waypoint must have had a name
			if ( !waypointOpen[0] )
			{
				throw new Exception();
			}
			waypointOpen[0] = false;
			
			// If the first waypoint lies beyond distance 0, a route record is added first. The
			// route record then gets id 3 and the waypoint gets id 4.
			if ( (waypointIndex == 2) && (lastDistance != 0) )
			{
				// First waypoint not at distance 0: write the route record first
				writeRouteRecord(++waypointIndex);
			}
			
			((int[])waypointRecord.fields[3])[0] = ++waypointIndex;
			BikeOMeter.rideStorage.addRecord(waypointRecord);
		}
		catch (Exception e)
		{
			fail(false);
		}
	}
	
	/**
	 * Instead of adding a record, rewrites the stored record at position waypointIndex - 1 with
	 * the current waypoint buffer and the given id.
	 */
	private void saveWaypointAt(int waypointIndex)
	{
		try
		{
			((int[])waypointRecord.fields[3])[0] = waypointIndex;
			BikeOMeter.rideStorage.setRecord(this.waypointIndex - 1, waypointRecord);
		}
		catch (Exception e)
		{
			fail(false);
		}
	}
	
	/**
	 * Builds a fresh record so the waypoint being parsed is left untouched. It copies the tour's
	 * start text into field 0 and sets field 13 to 1.
	 */
	private void writeRouteRecord(int id)
	{
		RecordFormat waypoint = null;
		try
		{
			waypoint = new WaypointTable();
			waypoint.fields[0] = tourRecord.fields[1];
			((byte[])waypoint.fields[13])[0] = 1;
			((int[])waypoint.fields[3])[0] = id;

			BikeOMeter.rideStorage.addRecord(waypoint);
		}
		catch (Exception e)
		{
			fail(false);
		}
	}
    
    /**
     * Parsing starts. User can abort at any time. The store is updated incrementally,
     * so interrupting parsing may leave incomplete data behind.
     * 
     * @param xmlFile			Name of the file to parse.
     * @param expectedTourName	Name that the tour's name element must match.
     * @param uniqueTourID		Name of the tour's directory.
     * @param downloadQueue		List that will be filled in with the names of associated files, or null.
     * @return					0 - parsed; 1 - aborted by user; -1 - an exception occurred; 
     * 							-2 - invalid file. 
     */
	public byte parse
	(
		String xmlFile, 
		String expectedTourName, 
		String uniqueTourID, 
		Vector downloadQueue
	)
	{
		tourRecord = new TourRecord();
		waypointRecord = new WaypointTable();

		try
		{
			this.expectedTourName = expectedTourName;
			this.tourId = uniqueTourID;
			this.filenames = downloadQueue;
			// Media paths are stored under /Bike-o-Meter/appData/tours/<id>/, so id 7 gives
			// /Bike-o-Meter/appData/tours/7/.
			textBuffer.setLength(0);
			textBuffer.append("/Bike-o-Meter/appData/tours/").append(uniqueTourID).append("/");
			basePath = textBuffer.toString();
	    	parseFileXML(xmlFile);
		}
		catch (Exception e)
		{
			// Every exception ends up here, including the one thrown by fail. aborted is checked
			// before failed. Errors from number parsing, substring or storage leave both flags
			// false and give -1.
			if (aborted)
			{
				return 1;
			}
			else if (failed)
			{
				return -2;
			}
			else
			{
				return -1;
			}
		}
		finally
		{
			// Runs on every outcome: it drops the buffers and closes rideStorage, ignoring a
			// failure to close.
			this.parsedText = null;
			this.tourRecord = null;
			this.waypointRecord = null;
			this.suffix = null;
			this.basePath = null;
			this.textBuffer = null;
			try
			{
				BikeOMeter.rideStorage.close();
			}
			catch (com.velrerix.dbms.DatabaseException e) {}
		}
		
		return 0;
	}

    protected void documentStart()
    {
    }

    protected void documentEnd()
    {
    	// A document without a route element never stores its tour, so it is rejected as invalid.
    	if ( !tourSaved )
    	{
    		fail(true);
    	}
    }

    protected void elementEnd(String uri)
    {
		if ( uri.equals("route") )
		{
			// If no waypoint was stored, a single route record with id 0 is added. Otherwise the
			// current buffer is written back with id 0.
			if ( waypointIndex == 2 )
			{
				writeRouteRecord(0);
			}
			else if ( waypointIndex > 2 )
			{
				((int[])waypointRecord.fields[3])[0] = 0;
				saveWaypointAt(0);
			}
		}
		else if ( uri.equals("waypoint") )
		{
			// A waypoint that repeats the previous distance overwrites the stored record instead
			// of adding a new one.
			if ( skipWaypoint )
			{
				saveWaypointAt(waypointIndex);
				skipWaypoint = false;
			}
			else
			{
				finishWaypoint();
				skipWaypoint = false;
			}
		}
    }

    protected void elementStart(String uri, String[] names, int count, String[] values)
    {
		// The tag code is the character just before the element name in tagNames. For example,
		// name starts at index 6 and charAt(5) is '2'. fail throws on an unknown name, so charAt
		// is never called with -2.
		tagIndex = tagNames.indexOf(uri);
		if (tagIndex == -1)
		{
			fail(true);
		}	
		
		currentTag = tagNames.charAt(tagIndex - 1);
		switch (currentTag)
		{
			// Opening the route ends the header: the tour record is checked and stored before
			// section switches to 2.
			case 'C':
				finishTour();
				section = 2;
				break;
			case 'D':
				// The text, photo and audio fields start as the literal text null, which stays if
				// the waypoint has no such elements.
				waypointRecord.resetBuffers();
				((StringBuffer)waypointRecord.fields[9]).append("null");
				((StringBuffer)waypointRecord.fields[10]).append("null");
				((StringBuffer)waypointRecord.fields[11]).append("null");
				break;
			case 'B':
			case 'I':
				// The first attribute must be unit. ft means feet, m means meters, and any other
				// value is invalid.
				if (count == 0)
				{
					fail(true);
				}
				if ( !names[0].equals("unit") )
				{
					fail(true);
				}
				if ( values[0].equals("ft") )
				{
					useMiles = true;
				}
				else
				{
					useMiles = false;
					if ( !values[0].equals("m") )
					{
						fail(true);
					}
				}
				break;
			case '5':
				// In the header, a distance element counts as required as soon as it opens, even
				// before its text arrives.
				if (section == 1)
				{
					requiredSeen[3] = true;
				}
				if (count == 0)
				{
					fail(true);
				}
				if ( !names[0].equals("unit") )
				{
					fail(true);
				}
				if ( values[0].equals("miles") )
				{
					useMiles = true;
				}
				else
				{
					useMiles = false;
					if ( !values[0].equals("km") )
					{
						fail(true);
					}
				}
				break;
			// Start of the tour: field 13 of the tour record is set to 2, and the header section
			// begins.
			case '1':
				((int[])tourRecord.fields[13])[0] = 2;
				section = 1;
				break;
			case '8':
				if (count == 0)
				{
					fail(true);
				}
				if ( !names[0].equals("type") )
				{
					fail(true);
				}
				// The type attribute becomes the file suffix, so jpg gives .jpg. The suffix is
				// then looked up in the allowed list by substring search.
				suffix = new StringBuffer().append(".").append(values[0]).toString();
				if ( photoExtensions.indexOf(suffix) == -1 )
				{
					fail(true);
				}
				break;
			case '9':
				if (count == 0)
				{
					fail(true);
				}
				if ( !names[0].equals("type") )
				{
					fail(true);
				}
				suffix = new StringBuffer().append(".").append(values[0]).toString();
				if ( audioExtensions.indexOf(suffix) == -1 )
				{
					fail(true);
				}
				break;
		}
    }

    protected void getPCData(String data)
	{
    	// Checked on every text callback, so parsing stops with code 1 as soon as
    	// CockpitCanvas.isReady() returns true.
    	if ( CockpitCanvas.isReady() )
    	{
    		aborted = true;
    		fail(false);
    	}
		switch (currentTag)
		{
			case 'C':
				break;
			case 'D':
				break;
			case 'B':
				// parseAltitude has already converted feet, so both branches store meters.
				parseAltitude(data);
				if (useMiles)
				{
					((short[])waypointRecord.fields[7])[0] = parsedShort;
				}
				else
				{
					((short[])waypointRecord.fields[7])[0] = parsedShort;
				}
				break;
			case 'I':
				parseAltitude(data);
				if (useMiles)
				{
					((short[])tourRecord.fields[16])[0] = parsedShort;
				}
				else
				{
					((short[])tourRecord.fields[16])[0] = parsedShort;
				}
				break;
			case '5':
				if (section == 1)
				{
					requiredSeen[3] = true;
					// Miles are converted before the range check, so 10 miles becomes 16.09344 km.
					// The value is stored as whole km plus hundredths from
					// FileUtils.fractionHundredths.
					parseFloatInRange(data, 0, 9999.99f);
					tourDistance = (parsedFloat < 9999.99f) ? parsedFloat : 9999.99f;
					((short[])tourRecord.fields[3])[0] = (short)parsedFloat;
					((byte[])tourRecord.fields[4])[0] = FileUtils.fractionHundredths(parsedFloat);
				}
				else
				{
					// Waypoint distances must not decrease and must not exceed the tour distance.
					// After 5.0 in a tour of 20.0, only values from 5.0 to 20.0 are accepted.
					parseFloatInRange(data, lastDistance, tourDistance);
					// Same distance as the previous waypoint: update the stored record instead
					if ( (lastDistance == parsedFloat) && (waypointIndex != 2) )
					{
						skipWaypoint = true;
					}
					else
					{
						skipWaypoint = false;
					}
					lastDistance = parsedFloat;
					((short[])waypointRecord.fields[1])[0] = (short)parsedFloat;
					((byte[])waypointRecord.fields[2])[0] = FileUtils.fractionHundredths(parsedFloat);
				}
				break;
			case 'F':
				if (section == 1)
				{
					// Text longer than 250 characters is cut to 250, not rejected.
					if (data.length() > 250)
					{
						data = data.substring(0, 250);
					}
					((StringBuffer)tourRecord.fields[8]).setLength(0);
					((StringBuffer)tourRecord.fields[8]).append(data);
				}
				else
				{
					if (data.length() > 250)
					{
						data = data.substring(0, 250);
					}
					((StringBuffer)waypointRecord.fields[9]).setLength(0);
					((StringBuffer)waypointRecord.fields[9]).append(data);
				}
				break;
			case 'E':
				// A code must lie between 0 and its bound. Text that is not a number throws from
				// Byte.parseByte, and parse then returns -1.
				parsedByte = Byte.parseByte(data);
				if ( (parsedByte < 0) || (parsedByte > maxGradient) )
				{
					fail(true);	
				}
				((byte[])waypointRecord.fields[8])[0] = parsedByte;
				break;
			case 'G':
				parsedByte = Byte.parseByte(data);
				if ( (parsedByte < 0) || (parsedByte > maxDifficulty) )
				{
					fail(true);	
				}
				((byte[])waypointRecord.fields[12])[0] = parsedByte;
				break;
			case 'H':
				parsedByte = Byte.parseByte(data);
				if ( (parsedByte < 0) || (parsedByte > maxSurface) )
				{
					fail(true);	
				}
				((byte[])waypointRecord.fields[13])[0] = surfaceMap[parsedByte];
				break;
			case 'A':
				if (data.length() > 30)
				{
					data = data.substring(0, 30);
				}
				// Unlike names, unsafe createdby text is skipped without failing the file.
				if ( DisplayController.isSafeText(data) )
				{
					((StringBuffer)tourRecord.fields[15]).setLength(0);
					((StringBuffer)tourRecord.fields[15]).append(data);
				}
				break;
			case '1':
				break;
			case '2':
				if (section == 1)
				{
					requiredSeen[0] = true;
					storeText(data, 30);
					// The name is compared before truncation, so the full text must equal
					// expectedTourName.
					if ( !expectedTourName.equals(data) )
					{
						fail(true);
					}
					((StringBuffer)tourRecord.fields[0]).setLength(0);
					((StringBuffer)tourRecord.fields[0]).append(parsedText);
				}
				else
				{
					// The name is what finishWaypoint checks to accept a waypoint.
					waypointOpen[0] = true;
					storeText(data, 30);
					((StringBuffer)waypointRecord.fields[0]).setLength(0);
					((StringBuffer)waypointRecord.fields[0]).append(parsedText);
				}
				break;
			case '3':
				requiredSeen[1] = true;
				storeText(data, 30);
				((StringBuffer)tourRecord.fields[1]).setLength(0);
				((StringBuffer)tourRecord.fields[1]).append(parsedText);
				break;
			case '4':
				requiredSeen[2] = true;
				storeText(data, 30);
				((StringBuffer)tourRecord.fields[2]).setLength(0);
				((StringBuffer)tourRecord.fields[2]).append(parsedText);
				break;
			case '6':
				parseDuration(data);
				if (section == 1)
				{
					((short[])tourRecord.fields[5])[0] = durationHours;
					((byte[])tourRecord.fields[6])[0] = durationMinutes;
					((byte[])tourRecord.fields[7])[0] = durationSeconds;
				}
				else
				{
					((short[])waypointRecord.fields[4])[0] = durationHours;
					((byte[])waypointRecord.fields[5])[0] = durationMinutes;
					((byte[])waypointRecord.fields[6])[0] = durationSeconds;
				}
				break;
			case '7':
				parsedByte = Byte.parseByte(data);
				if ( (parsedByte < 0) || (parsedByte > maxCategory) )
				{
					fail(true);	
				}
				((byte[])tourRecord.fields[9])[0] = parsedByte;
				break;
			case '8':
				if (data.length() > 0)
				{
					// Data pics/a with type png adds pics/a.png to the queue and stores basePath
					// followed by pics/a.png.
					if ( !isWithinTourFolder(data) )
					{
						fail(true);
					}
					textBuffer.setLength(0);
					textBuffer.append(data).append(suffix);
					if (filenames != null)
					{
						filenames.addElement(textBuffer.toString());
					}
					if (section == 1)
					{
						((StringBuffer)tourRecord.fields[11]).setLength(0);
						((StringBuffer)tourRecord.fields[11]).append(basePath).append(textBuffer);
					}
					else
					{
						((StringBuffer)waypointRecord.fields[10]).setLength(0);
						((StringBuffer)waypointRecord.fields[10]).append(basePath).append(textBuffer);
					}
				}
				break;
			case '9':
				if (data.length() > 0)
				{
					if ( !isWithinTourFolder(data) )
					{
						fail(true);
					}
					textBuffer.setLength(0);
					textBuffer.append(data).append(suffix);		
					if (filenames != null)
					{
						filenames.addElement(textBuffer.toString());
					}
					if (section == 1)
					{
						((StringBuffer)tourRecord.fields[12]).setLength(0);
						((StringBuffer)tourRecord.fields[12]).append(basePath).append(textBuffer);
					}
					else
					{
						((StringBuffer)waypointRecord.fields[11]).setLength(0);
						((StringBuffer)waypointRecord.fields[11]).append(basePath).append(textBuffer);
					}
				}
				break;
		}
	}
    
 	/**
 	 * Rejects names that start with a slash or backslash, and any segment equal to two dots. So
 	 * img/../x fails while a..b passes.
 	 */
 	private static boolean isWithinTourFolder(String name)
	{
		if ( name.startsWith("/") || name.startsWith("\\") )
		{
			return false;
		}
		int start = 0;
		int length = name.length();
		// Running on to i == length treats the end of the name as a final separator, so the last
		// segment is checked too.
		for (int i = 0; i <= length; i++)
		{
			if ( (i == length) || (name.charAt(i) == '/') || (name.charAt(i) == '\\') )
			{
				if ( name.substring(start, i).equals("..") )
				{
					return false;
				}
				start = i + 1;
			}
		}
		return true;
	}
 	
 	/**
 	 * Truncates to maxLength first, then fails if DisplayController.isSafeText rejects the result.
 	 */
 	private void storeText(String parsedText, int maxLength)
	{
		this.parsedText = parsedText;
		if (this.parsedText.length() > maxLength)
		{
			this.parsedText = parsedText.substring(0, maxLength);
		}
		if ( !DisplayController.isSafeText(this.parsedText) )
		{
			fail(true);
		}
	}
 	
	private void parseFloatInRange(String data, float min, float max)
	{
		if (data.trim().length() == 0)
		{
			fail(true);
		}
		parsedFloat = Float.parseFloat(data);
		if (useMiles)
		{
			parsedFloat = parsedFloat * 1.609344f; 
		}
		if ( (parsedFloat < min) || (parsedFloat > max) )
		{
			fail(true);
		}
	}
	
	private void parseAltitude(String rawValue)
	{
		if (rawValue.trim().length() == 0)
		{
			fail(true);
		}
		// Feet are converted to meters before the 0 to 10000 check, so 1000 ft gives 304.8 before
		// FileUtils.roundToDecimals rounds it to no decimals.
		parsedShort = Short.parseShort(rawValue);
		if (useMiles)
		{
			parsedShort = (short)FileUtils.roundToDecimals(parsedShort * 0.3048f, 0);
		}
		if ( (parsedShort < 0) || (parsedShort > 10000) )
		{
			fail(true);
		}
	}
	
	/**
	 * Expects hours:minutes:seconds, so 12:05:30 gives 12, 5 and 30. Hours may go up to 999,
	 * minutes and seconds up to 59. A missing colon throws from substring, and parse then returns
	 * -1.
	 */
	private void parseDuration(String data)
	{
		tagIndex = data.indexOf(':');
		durationHours = Short.parseShort(data.substring(0, tagIndex));
		if ( (durationHours > 999) || (durationHours < 0) )
		{
			fail(true);
		}
		data = data.substring(tagIndex + 1);
		tagIndex = data.indexOf(':');
		durationMinutes = Byte.parseByte(data.substring(0, tagIndex));
		if ( (durationMinutes > 59) || (durationMinutes < 0) )
		{
			fail(true);
		}
		durationSeconds = Byte.parseByte(data.substring(tagIndex + 1));
		if ( (durationSeconds > 59) || (durationSeconds < 0) )
		{
			fail(true);
		}
	}
	
	/**
	 * The flag decides whether parse reports an invalid file (-2) or another error (-1), unless
	 * aborted is set.
	 */
	private void fail(boolean missingTag)
	{
		if (missingTag)
		{
			failed = true;
		}
		// Deliberately throws an ArithmeticException to stop parsing
		int error = 10 / 0;
	}
}
