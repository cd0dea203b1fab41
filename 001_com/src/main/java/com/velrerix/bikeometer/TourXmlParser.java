/*
 * Imports a tour from an XML file into the record database through the inherited parser's
 * callbacks. elementStart maps each tag to a one-character code. getPCData checks the text and
 * stores it into the Tour (section 1) or the shared WaypointStore (section 2), and elementEnd
 * writes the waypoint records. openTour runs on the tour tag and adds the tour as record 1.
 * commitTour runs on the route tag, checks the four required header fields and rewrites record 1.
 * Every validation failure goes through fail, which raises an exception to stop parsing; flags
 * tell importTour which code to return.
 */
package com.velrerix.bikeometer;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.xml.Parser;
import com.velrerix.dbms.DatabaseException;

 class TourXmlParser extends Parser {
  
  /**
   * Record 1 is the tour, and stage is one more than the number of the last record added. It
   * starts at 2, meaning no waypoint yet, and storeWaypoint rewrites record stage - 1.
   */
  private short stage = 2;
  /**
   * Distance in km of the last parsed waypoint. It is the lower bound for the next waypoint's
   * distance.
   */
  private float previousDistance = 0;
  /**
   * Tour distance in km, used as the upper bound for every waypoint distance.
   */
  private float maxDistance = 0;
  private float distanceScale = 1.0f;
  private byte importMode;
  /**
   * Set on each distance or altitude tag from its unit attribute. True means miles or feet, which
   * are converted to km or metres when parsed.
   */
  private boolean imperial = false;
  /**
   * Set only by fail(true); importTour maps it to -2.
   */
  private boolean failed = false;
  private boolean aborted = false;
  /**
   * Set when a waypoint repeats the previous waypoint's distance. elementEnd then overwrites the
   * previous record instead of adding a new one.
   */
  private boolean duplicateWaypoint = false;
  private Tour tour;
  /**
   * A single record reused for every waypoint. It is reallocated at each waypoint tag.
   */
  private WaypointStore routeRecord;  
  private StringBuffer buffer = new StringBuffer();
  private char currentTag;
  /**
   * 1 while the tour header is parsed, 2 after the route tag.
   */
  private int section;
  /**
   * Scratch position shared by elementStart and parseTime.
   */
  private int index = -1;
  /**
   * Text left by checkText after truncation; callers copy this, not the raw data.
   */
  private String value;
  private float parsedFloat;
  private short parsedShort;
  private byte parsedByte;
  private byte maxSurface;
  private byte maxDirection;
  private byte maxGradient;
  private byte maxDifficulty;
  private byte minutes;
  private short hours;
  private byte seconds;
  private String tourName;
  private String tourId;  
  private String basePath;
  private String fileSuffix;
  private String audioSuffixes = ".amr";
  private String imageSuffixes = ".png.gif.jpg.jpeg";
  
  //codes used internally (in the database) vs. external codes (in XML file)
  private byte[] surfaceCodes = { 0, 2, 1 };
  
  /**
   * Each tag name follows its one-character code, so the character at indexOf(name) - 1 is the
   * code. For example, distance yields '5' and waypoint yields 'D'.
   */
  private String tagNames = 
    "1tour2name3start4end5distance6time7difficulty"+
    "8photo9audioAcreatedbyBaltitudeCrouteDwaypoint"+
    "Edirection" + "Ftext" + "Gsurface" +
    "Hgradient" + "Inetaltitude";
  
  /**
   * Flags for tour name, start, end and distance; all four must be seen before the route tag.
   */
  private boolean [] sectionSeen = new boolean [4];
  /**
   * One-element flag recording whether the current waypoint has had a name.
   */
  private boolean [] routeSeen = new boolean [1];
  private boolean finished = false;
  
 
  
  public TourXmlParser() {
    
    // The highest accepted code for each list is its name count minus one; for example, three
    // surface names allow 0 to 2.
    this.maxSurface = (byte)(AppState.surfaceNames.length - 1);
    this.maxDirection = (byte)(AppState.directionNames.length - 1);
    this.maxGradient = (byte)(AppState.gradientNames.length - 1);
    this.maxDifficulty = (byte)(AppState.difficultyNames.length - 1);

  }
  
  
  private void openTour() {
    
    // Path is based on tour ID, not name
  
    try {
      
      tourId = tour.generateTourId();   
      BikeOMeter.database.open(tourId + "_tour");
           
      ((int []) tour.fields[13])[0] = 2;
      // The tour becomes record 1 here, before its header is complete; commitTour rewrites record
      // 1 once the header has been parsed.
      BikeOMeter.database.addRecord(tour);
      tour.addTourEntry(
          BikeOMeter.tempDatabase,
          tourName,
          tourId,
          distanceScale,
          importMode);
   
      buffer.setLength(0);
      // basePath is placed before every photo and audio path, so media paths point into the folder
      // named after the tour ID.
      buffer.append("/Bike-o-Meter/appData/tours/").append(tourId).append("/");
      
      basePath = buffer.toString();
    
    }
    catch (Exception error) {
      // fail(false) raises without setting failed, so a database error makes importTour return -1
      // rather than -2.
      fail(false);
    }
   
  }
  
  
  private void commitTour() {
    
    // check any required fields missing?
    
    for (int index = 0; index < sectionSeen.length; index++) {
      
      // fail always raises, so the first missing header field ends the loop.
      if (sectionSeen[index] == false) {
        fail(true);
      }
      
    }
    try {
      
      // Set before the update so that documentEnd accepts the document; if the update throws, fail
      // raises anyway.
      finished = true;
      BikeOMeter.database.updateRecord(1, tour);
    
    }
    catch (Exception error) {
      fail(false);
    }
  }
  
  
  private void nextWaypoint() {
    
    // A waypoint without a name tag is rejected.
    if (routeSeen[0] == false) {
      fail(true);
    }
    
    try {
    
      // At this point previousDistance holds this waypoint's own distance. If the first waypoint
      // is not at 0, a type-3 start waypoint is inserted first: stage goes 2→3 for record 2, then
      // 3→4 for this waypoint, which is stored as record 3.
      if (stage == 2 && previousDistance != 0) {
        emitWaypoint(++stage);
      }
   
      ((int []) routeRecord.fields[3])[0] = ++stage;
      // The type field takes the new stage value, so waypoints carry 3, 4, 5 and so on in order;
      // the route end rewrites the last one to 0.
      BikeOMeter.database.addRecord(routeRecord);
    
    }
    catch (Exception error) {
      fail(false);
    }
  }
  
  
  private void storeWaypoint(int type) {
    
    // allow waypoint to be emitted as another type
    
    try {
      
      ((int []) routeRecord.fields[3])[0] = type;  
      // Rewrites the latest record, number stage - 1, with routeRecord's current contents under
      // the given type.
      BikeOMeter.database.updateRecord((stage - 1), routeRecord);
    
    }
    catch (Exception error) {
      fail(false);
    }
  }
  
  
  private void emitWaypoint(int type) {
  
    // emit an additional waypoint record of the given type

    WaypointStore waypoint = null;
    
    try {
      
      // A new record is used rather than routeRecord, so the waypoint being parsed is left
      // untouched. Its name shares the tour's start StringBuffer object.
      waypoint = new WaypointStore();
      waypoint.fields[0] = tour.fields[1];
      ((byte []) waypoint.fields[13])[0] = 1;
      ((int []) waypoint.fields[3])[0] = type;
      // stage is not changed here; nextWaypoint advances it before calling, while the route-end
      // case leaves it at 2.
      BikeOMeter.database.addRecord(waypoint);
    
    }
    catch (Exception error) {
      fail(false);
    }
  }
  
  
  /**
   * <P>Imports the tour described by tour.xml in the work folder and renames
   * the given folder to the new tour ID.</P>
   * <P>Returns 0 on success, 1 if aborted, -2 on invalid data and -1 on
   * other errors.</P>
   **/
  
  public byte importTour(FileConnection listing, String name, byte mode) {
    
    String tourPath = null;
    
    this.tour = new Tour();
    this.routeRecord = new WaypointStore();
    
    try {

      tourName = name;
      importMode = mode;    

      buffer.setLength(0);
      // The input is always the fixed tour.xml in the work folder; listing is only renamed
      // afterwards.
      buffer.append("file:///0:/Bike-o-Meter/appData/tours/work/").append("tour.xml");
      
      tourPath = buffer.toString();
  
      Thread.sleep(500);
      
      parseFileXML(tourPath);
      
      BikeOMeter.deleteFile(tourPath);

      buffer.setLength(0);
      buffer.append(tourId).append("/");
      // The folder is renamed to the tour ID so that it matches the basePath built in openTour.
      listing.rename(buffer.toString());
      
    }
    catch (Exception error) {
     
      tour.publishTour(name);
      
      // aborted is tested before failed, so a user stop returns 1.
      if (aborted) {
        return 1;
      }
      else if (failed) {
        return -2;
      }
     
      return -1;
        
    }
    finally {
      
      // free resources
      
      value = null;  
      tour = null;
      routeRecord = null;
      tourId = null;
      fileSuffix = null;
      tourPath = null;
      basePath = null;
      // After this call buffer and tour are null, and finished, sectionSeen and the other flags
      // are never reset, so an instance serves one import.
      buffer = null;
      
      try {
        // Closes the tour store opened in openTour on every path.
        BikeOMeter.database.close();
      }
      catch (DatabaseException error) {
      }      
    
    }
    
    return 0;
    
 }
  
 
 protected void documentStart() {
 }
  
 
 protected void documentEnd() {
   
   // If the route tag never appeared, finished is still false and the document counts as invalid
   // data.
   if (finished != true) {
     fail(true);
   }
 }
  
 
 protected void elementEnd(String element) {
         
    // At the route's end, if no waypoint was written yet (stage 2), a type-0 record is added.
    // Otherwise the last waypoint record is rewritten with type 0.
    if (element.equals("route")) {
      
      if (stage == 2) {
        emitWaypoint(0);
      }
      else if (stage > 2) {
        ((int []) routeRecord.fields[3])[0] = 0;
        storeWaypoint(0);
      }
    }
    
    else if (element.equals("waypoint")) {

      // A duplicate overwrites record stage - 1 with this waypoint's data, keeping type stage, and
      // stage does not advance. For example, a second waypoint at 5.0 km after one at 5.0 km
      // replaces the first.
      if (duplicateWaypoint) {
        storeWaypoint(stage);
        duplicateWaypoint = false;
      }
      else {
        nextWaypoint();
        duplicateWaypoint = false;
      }
    }
    
  }
  
  
  protected void elementStart(String element, String []names, int count, String []values) {
    
   // An index of -1 means an unknown tag; fail raises before charAt would use index - 1.
   index = tagNames.indexOf(element);
   
   if (index == -1) {
     fail(true);
   }
   
   currentTag = tagNames.charAt(index - 1);
  
   switch (currentTag) {
   
    case '1':

      openTour();
      section = 1;
      break;
      
    case '5':
    
      // Reset before the unit check, so a distance without a unit attribute is in kilometres.
      imperial = false;
      // Only the first attribute is examined; a unit other than miles or km is invalid.
      if (count != 0) {
               
        if (names[0].equals("unit")) {
        
          if (values[0].equals("miles")) {
            imperial = true;
          }
          else if (!values[0].equals("km")) {
            fail(true);
          }
        }
      }      
      break;
      
    case '8':
      
      // consider only one photo per waypoint for now
      // a missing type attribute or an unknown suffix is tolerated
      
      if (!names[0].equals("type")) {
      }
      
      // fileSuffix is kept for the text callback, which appends it to the relative path.
      fileSuffix = "." + values[0];
      
      if (imageSuffixes.indexOf(fileSuffix) == -1) {
      }
      
      break;

    case '9':
    
      // consider only one audio file per waypoint for now
      // a missing type attribute or an unknown suffix is tolerated
      
      if (!names[0].equals("type")) {
      }
      
      fileSuffix = "." + values[0];
      
      if (audioSuffixes.indexOf(fileSuffix) == -1) {
      }
      
      break;
      
    case 'I':
    case 'B':
    
      // For altitudes, ft is converted, m or no unit stays in metres, and any other unit is
      // invalid.
      imperial = false;
      if (count != 0) {
               
        if (names[0].equals("unit")) {
        
          if (values[0].equals("ft")) {
            imperial = true;
          }
          else if (!values[0].equals("m")) {
            fail(true);
          }
        }
      }      
      break;

    case 'C':
    
      // The route tag closes the header: the required fields are checked and record 1 is rewritten
      // before any waypoint is stored.
      commitTour();
      section = 2;
      break;
      
    case 'D':
    
      // Each waypoint starts from newly allocated fields and must supply its own name.
      routeRecord.reallocateFields();
      routeSeen[0] = false;
      break;
   }
  }
  
   
  protected void getPCData(String data) {
    
    // stop the import on user request
    if (CockpitCanvas.isInputReady()) {
      // aborted is set before the division by zero raises an ArithmeticException, so importTour
      // returns 1.
      aborted = true;
      int k = 10/0;
    } 
    
    switch (currentTag) {
    
      case '2':

        // In section 1 this is the tour name; otherwise it is the current waypoint's name.
        if (section == 1) {  

          sectionSeen[0] = true;
          checkText(data, 30);
        
          // The tour name in the file must equal the name passed to importTour, compared before
          // truncation.
          if (tourName.equals(data) != true) {
            fail(true);
          }
          ((StringBuffer) tour.fields[0]).setLength(0);
          ((StringBuffer) tour.fields[0]).append(this.value);
        }
      
        else {
          
          routeSeen[0] = true;
          checkText(data, 30);
        
          ((StringBuffer) routeRecord.fields[0]).setLength(0);
          ((StringBuffer) routeRecord.fields[0]).append(this.value);
        }
      
        break;
               
      case '3':
      
        sectionSeen[1] = true;
        checkText(data, 30);
        ((StringBuffer) tour.fields[1]).setLength(0);
        ((StringBuffer) tour.fields[1]).append(this.value);
        break;
      
      case '4':
      
        sectionSeen[2] = true;
        checkText(data, 30);
        ((StringBuffer) tour.fields[2]).setLength(0);
        ((StringBuffer) tour.fields[2]).append(this.value);
        break;
      
      case '5':
      
        if (section == 1) {
          
          float limit = 9999.99f;
          
          sectionSeen[3] = true;
          checkDistance(data, 0, limit);
          // Values above the limit have already failed, so maxDistance equals the tour distance.
          // For example, 42.75 stores 42 in field 3 and its fraction through BikeOMeter.centsOf in
          // field 4.
          maxDistance = (parsedFloat < limit) ? parsedFloat : limit;
          ((short []) tour.fields[3])[0] = (short)parsedFloat;
          ((byte []) tour.fields[4])[0] = BikeOMeter.centsOf(parsedFloat);
        }
        
        else {
        
          // A waypoint must lie between the previous waypoint's distance and the tour distance, so
          // distances never decrease. For example, with a 50 km tour and a previous waypoint at
          // 12.3, a distance of 12.0 or 50.5 fails.
          checkDistance(data, previousDistance, maxDistance);
          
          // a waypoint at the same distance as the previous one
          // (except for the first waypoint) is flagged as a duplicate
          
          if (previousDistance == parsedFloat && stage != 2) {
            duplicateWaypoint = true;
          }
          else {
            duplicateWaypoint = false;
          }
          
          previousDistance = parsedFloat;
          
          ((short []) routeRecord.fields[1])[0] = (short)parsedFloat;
          ((byte []) routeRecord.fields[2])[0] = BikeOMeter.centsOf(parsedFloat);
        }
        
        break;
        
      case '6':
      
        // Time text must be hours:minutes:seconds, split by parseTime.
        parseTime(data);
        
        if (section == 1) {
          ((short []) tour.fields[5])[0] = hours;
          ((byte []) tour.fields[6])[0] = minutes;
          ((byte []) tour.fields[7])[0] = seconds;
        }
        else {
          ((short []) routeRecord.fields[4])[0] = hours;
          ((byte []) routeRecord.fields[5])[0] = minutes;
          ((byte []) routeRecord.fields[6])[0] = seconds;          
        }
                
        break;
        
      case '7':
      
        // Non-numeric text makes Byte.parseByte throw NumberFormatException here, outside fail, so
        // failed stays false.
        parsedByte = Byte.parseByte(data);
        
        if (parsedByte < 0 || parsedByte > maxDifficulty) {
          fail(true);
        }
        
        ((byte []) tour.fields[9])[0] = parsedByte;
        
        break;
        
      case '8':
      
        data = data.trim();
        
        // Empty text leaves the photo field unchanged.
        if (data.length() > 0) {
          
          // The relative path plus suffix must stay inside basePath. For example, text img/p1 with
          // type jpg is stored as basePath + img/p1.jpg.
          if (!isWithinBase(data + fileSuffix)) {
            fail(true);
          }
          
          if (section == 1) {
            ((StringBuffer) tour.fields[11]).setLength(0);
            ((StringBuffer) tour.fields[11]).append(basePath).append(data).append(fileSuffix);
          }
          else {
            ((StringBuffer) routeRecord.fields[10]).setLength(0);
            ((StringBuffer) routeRecord.fields[10]).append(basePath).append(data).append(fileSuffix);            
          }
        }
        
        break;
          
      case '9':
      
        data = data.trim();
        
        if (data.length() > 0) {
          
          if (!isWithinBase(data + fileSuffix)) {
            fail(true);
          }
          
          if (section == 1) {
            ((StringBuffer) tour.fields[12]).setLength(0);
            ((StringBuffer) tour.fields[12]).append(basePath).append(data).append(fileSuffix);
          }
          else {
            ((StringBuffer) routeRecord.fields[11]).setLength(0);
            ((StringBuffer) routeRecord.fields[11]).append(basePath).append(data).append(fileSuffix);
          }
        }
        
        break;

      case 'A':
      
        // The creator text is cut to 30 characters and silently dropped, not failed, when it is
        // not a valid label.
        if (data.length() > 30) {
          data = data.substring(0, 30);
        }
        
        if (AppState.isValidLabel(data)) {
          
          ((StringBuffer) tour.fields[15]).setLength(0);
          ((StringBuffer) tour.fields[15]).append(data);
        }
        
        break;
      
      case 'B':
        
        checkAltitude(data);
        
        // checkAltitude has already converted feet to metres, so both branches store the same
        // value.
        if (imperial) {
          ((short []) routeRecord.fields[7])[0] = parsedShort;
        }
        else {
          ((short []) routeRecord.fields[7])[0] = parsedShort;
        }
        
        break;
        
      case 'E':
      
        parsedByte = Byte.parseByte(data);
        
        if (parsedByte < 0 || parsedByte > maxDirection) {
          fail(true);
        }
        
        ((byte []) routeRecord.fields[8])[0] = parsedByte;
        break;
        
      case 'F':
      
        if (section == 1) {
          
          // Description text is cut to 250 characters; this branch fills the tour and the next the
          // waypoint.
          if (data.length() > 250) {
            data = data.substring(0, 250);
          }
          
          ((StringBuffer) tour.fields[8]).setLength(0);
          ((StringBuffer) tour.fields[8]).append(data);
        }
        
        else {
          
          if (data.length() > 250) {
            data = data.substring(0, 250);
          }
          
          ((StringBuffer) routeRecord.fields[9]).setLength(0);
          ((StringBuffer) routeRecord.fields[9]).append(data);
        }
        
        break;
        
      case 'G':
      
        parsedByte = Byte.parseByte(data);
        
        if (parsedByte < 0 || parsedByte > maxSurface) {
          fail(true);
        }
        
        ((byte []) routeRecord.fields[12])[0] = parsedByte;
        break;               
               
      case 'H':
        
        // internal codes don't match external codes
        
        parsedByte = Byte.parseByte(data);
        
        if (parsedByte < 0 || parsedByte > maxGradient) {
          fail(true);
        }
        
        ((byte []) routeRecord.fields[13])[0] = surfaceCodes[parsedByte];
        
        break;
        
      case 'I':
      
        checkAltitude(data);
        
        if (imperial) {
          ((short []) tour.fields[16])[0] = parsedShort;
        }
        else {
          ((short []) tour.fields[16])[0] = parsedShort;
        }
        
        break;
    }
  }
  
  
  private boolean isWithinBase(String relative) {
    
    // Paths starting with either slash are absolute and are rejected.
    if (relative.startsWith("/") || relative.startsWith("\\")) {
      return false;
    }
    
    int start = 0;
    int length = relative.length();
    
    // The loop runs to i == length so the last segment is checked too. Only a segment exactly
    // equal to .. fails, so a..b.png passes while img/../x.png does not.
    for (int i = 0; i <= length; i++) {
      if (i == length || relative.charAt(i) == '/' || relative.charAt(i) == '\\') {
        if (relative.substring(start, i).equals("..")) {
          return false;
        }
        start = i + 1;
      }
    }
    return true;
  }
  
  
  private void checkText(String text, int maxLength){
   
   try {
     
     // value receives the text cut to maxLength; for example, a 40-character name keeps its first
     // 30.
     value = text;
     if (text.length() > maxLength) {
       value = text.substring(0, maxLength);
     }
     
     if (!AppState.isValidLabel(value)) {
       fail(true);
     }
   }
   catch (Exception error) {
     // A raise from fail inside the try lands here and is raised again by the second fail(true),
     // so failed stays set.
     fail(true);
   }
 }
 
  
 private void checkDistance(String text, float min, float max){
   
   try {
     
     // Blank text fails, and errors from Float.parseFloat also reach the catch.
     if (text.trim().length() == 0) {
       fail(true);
     }
     
     parsedFloat = Float.parseFloat(text);
     
     if (imperial) {
       // Miles become km; for example, 10 miles becomes 16.0934.
       parsedFloat = parsedFloat * 1.60934f;    
     }
     
     if (parsedFloat < min || parsedFloat > max) {
       fail(true);
     }
   }
   
   catch (Exception error) {
     fail(true);
   }
 }
 
 
 private void checkAltitude(String text){
   
   try {
     
     if (text.trim().length() == 0) {
       fail(true);
     }
     
     parsedShort = Short.parseShort(text);
     
     if (imperial) {
       // Feet are converted to metres; the range 0–10000 applies after conversion.
       parsedShort = (short)(parsedShort / 3.2808f);
     }
     
     // For example, 3281 ft gives 3281 / 3.2808 = 1000.09, truncated to 1000 m and accepted;
     // negative heights fail.
     if (parsedShort < 0 || parsedShort > 10000) {
       fail(true);
     }
   }
   catch (Exception error) {
    fail(true);
   }
 }
  
 
 private void parseTime(String time){
   
   try {
     
     // For example, 2:05:30 gives 2, 5 and 30. A missing colon makes indexOf return -1 so that
     // substring throws, and the catch turns this into a failure.
     index = time.indexOf(':');
     hours = Short.parseShort(time.substring(0, index));
     
     if (hours > 999) {
       fail(true);
     }
     
     time = time.substring(index + 1);
     index = time.indexOf(':');
     minutes = Byte.parseByte(time.substring(0, index));
     
     if (minutes > 59) {
       fail(true);
     }
     
     time = time.substring(index + 1);
     seconds = Byte.parseByte(time);
     
     if (seconds > 59) {
       fail(true);
     }
     
   }
  
   catch (Exception error) {
     fail(true);
   }
 }
 
 
 
 /**
  * Every call raises; throwException only decides whether failed is set, which importTour maps to
  * -2 instead of -1.
  */
 private void fail(boolean throwException) {
    
  if (throwException) {
     failed = true;
   } 
   
   // abort parsing by raising an ArithmeticException
   
   int k = 10/0;
  }
}
