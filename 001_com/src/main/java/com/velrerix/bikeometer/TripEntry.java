package com.velrerix.bikeometer;

import com.velrerix.dbms.RecordDatabase;
import com.velrerix.dbms.RecordFormat;
import java.util.Calendar;

/**
 * One waypoint record in a singly linked list kept in the store named storeName plus "_marker".
 * Record 1 of that store is always the head index, holding the id of the first waypoint, so
 * waypoints start at id 2. Field 3 of each waypoint holds the id of the next one, and 0 ends the
 * list.
 */
class TripEntry extends RecordFormat
{
  /** the record is composed of:
    * name       : <StringBuffer>
    * distance wi: <short>
    * distance fr: <byte>
    * next val ref: <int>
    * diff. hour : <short>
    * diff. min  : <byte>
    * diff. sec  : <byte>
    * velocity[0]: <short>
    * slope      : <byte>
    * note       : <StringBuffer>
    * photo uri  : <StringBuffer>
    * audio uri  : <StringBuffer>
    * importance : <byte>
    * type       : <byte> 
    */
  
  /** the head index record, holding the id of the first waypoint of the list
    */
  IntValueTable   headIndex = new IntValueTable();
 
  /** the name of the record store
    */
  static String      storeName = null;
  
  /** the record buffer, used by the methods that works one at time
    */
  private static TripEntry buffer     = new TripEntry(); 

  /** an auxiliary record buffer
    */
  private static TripEntry tempEntry  = new TripEntry();
  /**
   * A shared head-index buffer for the static methods. Only use it inside a block synchronized on
   * BikeOMeter.rideData, as those methods do.
   */
  private static IntValueTable indexBuffer = new IntValueTable();

  /**
   * The id of the most recently added waypoint. It is set to 2 when the head index and first
   * waypoint are created together, because the head index takes id 1.
   */
  public static int lastId = 0;
  
  /** this value is used for the Waypoint editing operations and informs that a method should ignore
    * an argument or a field
    */
  static byte unset = -1;
  
  /** the database where all the entries are stored
    */
  static RecordDatabase store = new RecordDatabase();

  /** The constructor defines the record structure
    */
  public TripEntry()
  {
    // fieldCount must match the number of slots filled below, because the RecordFormat base class
    // serializes the fields array in this order.
    fieldCount = 14;
    fields     = new Object[fieldCount];

    fields[0]   = new StringBuffer();                             // waypoint name
    fields[1]   = new short[1];                                   // wi distance
    fields[2]   = new byte[1];                                    // fr distance
    fields[3]   = new int[1];                                     // next
    fields[4]   = new short[1];                                   // dif. hour between this wp and the following
    fields[5]   = new byte[1];                                    // dif. min
    fields[6]   = new byte[1];                                    // dif. sec
    fields[7]   = new short[1];                                   // velocity[0] between this wp and the following
    fields[8]   = new byte[1];                                    // slope between this wp and the following   
    // The three text fields start as the literal "null" so that an unused media or note entry is
    // stored as that text rather than as an empty string.
    fields[9]   = new StringBuffer("null");                       // note text
    fields[10]  = new StringBuffer("null");                       // photo uri
    fields[11]  = new StringBuffer("null");                       // audio uri
    fields[12]  = new byte[1];                                    // importance
    fields[13]  = new byte[1];                                    // waypoint type
  }
  
  public void setStoreName(String _storeName)
  {
    storeName = _storeName;
  }
  
  /** Deletes the marker store belonging to the storeName passed as argument
    */
  public static void deleteMarker(RecordDatabase _store, String _storeName)
  {
    try
    {
      _store.deleteStore(_storeName + "_marker");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /** This method inserts a waypoint and updates the list.
    * If recordID is positive, this waypoint replaces the stored record recordID and keeps
    * its link to the following record. Otherwise the waypoint is added to the store and linked
    * into the list in ascending distance order.
    * 
    * @param _store A RecordDatabase object.
    * @param recordID the id of the record to replace, or 0 to insert sorted by distance.
    */
  public void insertSorted(RecordDatabase _store, int recordID)
  {
    // Every method that reads or rewrites list links locks BikeOMeter.rideData. Otherwise two
    // callers could splice next-references at the same time and break the chain.
    synchronized(BikeOMeter.rideData)
    {
    TripEntry aux = new TripEntry();
    int startID = 0;
    int predID = 0;
    boolean isFirst = true;
    
    try
    {
      _store.openStore(storeName + "_marker");

      // if there is at least one additional record
      if (_store.getNumRecords() > 1)
      {
        if (recordID > 0)
        {
          // In replace mode the stored record's next-reference is copied into this one before
          // overwriting it, so the list stays connected through recordID.
          _store.getRecord(recordID, aux);
          startID = ((int[])aux.fields[3])[0];
          ((int[])fields[3])[0] = startID;
          _store.setRecord(recordID, this);
          aux.clear();
        }
        else
        {
          isFirst = false;
          _store.getRecord(1, headIndex);
          predID = ((int[])headIndex.fields[0])[0];
          _store.getRecord(predID, aux);
          startID = predID;
          
          // Distances are ordered by the whole part (field 1) first, then the fractional part
          // (field 2). A new entry smaller than the current head becomes the new head.
          if (((short[])fields[1])[0] < ((short[])aux.fields[1])[0])
          {
            isFirst = true;
          }
          else if ((((short[])fields[1])[0] == ((short[])aux.fields[1])[0]) && (((byte[])fields[2])[0] < ((byte[])aux.fields[2])[0]))
          {
            isFirst = true;
          }
          else
          {
            isFirst = false;
            startID = ((int[])aux.fields[3])[0];
            
            // Walk forward until the first entry strictly greater than the new one. Equal
            // distances are passed over, so a new entry goes after existing ones with the same
            // distance. On exit predID is the node to link after, and startID is its old
            // successor, or 0 at the tail.
            while (startID != 0)
            {
              aux.clear();
              _store.getRecord(startID, aux);
              
              if (((short[])fields[1])[0] < ((short[])aux.fields[1])[0])
              {
                isFirst = false;
                // insert after predID
                break;
              }
              else if ((((short[])fields[1])[0] == ((short[])aux.fields[1])[0]) && (((byte[])fields[2])[0] < ((byte[])aux.fields[2])[0]))
              {
                isFirst = false;
                // insert after predID
                break;
              }
              predID = startID;
              startID = ((int[])aux.fields[3])[0];
            }
          }
       
          // now, record the new field in the database, and only after attach it to the list
          int   currID = _store.addRecord(this);
          lastId = currID;
          
          if (isFirst)
          {
            ((int[])headIndex.fields[0])[0] = currID;
            _store.setRecord(1, headIndex);
          
            aux.clear();
            _store.getRecord(currID, aux);
          
            ((int[])aux.fields[3])[0] = startID;
            _store.setRecord(currID, aux);
          }
          else
          {
            // startID 0 means the walk ran off the tail, so only the predecessor's link changes
            // and the new record keeps next = 0.
            if (isFirst == false && startID == 0)
            {
              // insertion after predID
              aux.clear();
              _store.getRecord(predID, aux);
              ((int[])aux.fields[3])[0] = currID;
              _store.setRecord(predID, aux);
            }
            else
            {
              // insertion between predID and startID
              aux.clear();
              _store.getRecord(predID, aux);
            
              ((int[])aux.fields[3])[0] = currID;
              _store.setRecord(predID, aux);
            
              aux.clear();
              _store.getRecord(currID, aux);
              ((int[])aux.fields[3])[0] = startID;
              _store.setRecord(currID, aux);
            }
          }
        }
      }
      else if (_store.getNumRecords() == 1)
      {
        int currID = _store.addRecord(this);
        ((int[])headIndex.fields[0])[0] = currID;
        lastId = currID;
        
        _store.setRecord(1, headIndex);
      }
      
      // if there wasn't any record
      else
      {
        ((int[])headIndex.fields[0])[0] = 2;
        _store.addRecord(headIndex);
        
        _store.addRecord(this);
        lastId = 2;
        
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
         aux = null;
        _store.closeStore();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    }
  }
  
  /** This method returns true if the store specified by storeName exists in the RecordDatabase
    */
  public static boolean storeExists()
  {
    try
    {
      store.openStore(storeName + "_marker");
    }
    catch (Exception e)
    {
      return false;
    }
    return true;
  }
  
  /** This method closes the store 
    */
  public static void closeStore()
  {
    try
    {
      store.closeStore();
    }
    catch (Exception e) {}
  }
  
  /** This method finds the last record id. If the store contains no waypoints, 0 is returned (acts as NULL). 
    * Otherwise, the ID of the last record is returned.
    */
  public static int lastRecordId()
  {
    synchronized(BikeOMeter.rideData)
    {
      int result = 0;
      TripEntry entry = new TripEntry();

      try
      {
        // if there is at least one additional record
        if (store.getNumRecords() > 1)
        {
          store.getRecord(1, indexBuffer);
          result = ((int[])indexBuffer.fields[0])[0];
          
          // The loop stops on the node whose next-reference is 0 and returns its id. With records
          // 1 (head → 2), 2 (→ 5) and 5 (→ 0), the result is 5.
          while (result != 0)
          {
            store.getRecord(result, entry);
           
            if (((int[])entry.fields[3])[0] == 0)
            {
              break;
            }
            result = ((int[])entry.fields[3])[0];
          }
        }
      }
      catch (Exception e)
      {
        result = 0;
      }
      finally
      {
        entry = null;
      }
      
      return result;
    }
  }

  /** This method adds a generic waypoint to the list
    * 
    */
  public static int addEntry(int _lastIndex, float _distance, byte _importance, byte _slope, byte _wpType, String _noteFile, String _photoFile)
  {
    synchronized(BikeOMeter.rideData)
    {
      int result = 0;
      
      try
      {
        // set the initial date and time
        BikeOMeter.calendar = Calendar.getInstance();
        
        // The distance is rounded to two decimals. The integer part goes to field 1 and the
        // hundredths to field 2 as a byte.
        float temp = Float.parseFloat(BikeOMeter.formatDecimals(_distance, 2));
        short wi   = (short)temp;
        byte  fr   = BikeOMeter.centsOf(temp);
        
        StringBuffer entryDate = new StringBuffer();
        
        buffer.clear();
        ((short[])buffer.fields[1])[0] = wi;
        ((byte[])buffer.fields[2])[0]  = fr;
        ((short[])buffer.fields[4])[0] = (short)BikeOMeter.calendar.get(Calendar.HOUR_OF_DAY);
        ((byte[])buffer.fields[5])[0]  = (byte)BikeOMeter.calendar.get(Calendar.MINUTE);
        ((byte[])buffer.fields[6])[0]  = (byte)BikeOMeter.calendar.get(Calendar.SECOND);
        ((short[])buffer.fields[7])[0]  = 0;
        ((byte[])buffer.fields[8])[0]   = _slope;
        ((byte[])buffer.fields[12])[0]  = _importance;
        ((byte[])buffer.fields[13])[0]  = _wpType;
        ((int[])buffer.fields[3])[0]    = 0;
        
        entryDate.delete(0, entryDate.length());
        
        // The default name is "WPT" plus a zero-padded hour, minute and second taken from the
        // calendar. For example, 8:05:09 gives "WPT08_05_09".
        entryDate.append("WPT");
        if (BikeOMeter.calendar.get(Calendar.HOUR_OF_DAY) < 10)
        {
          entryDate.append("0");
        }
        entryDate.append(BikeOMeter.calendar.get(Calendar.HOUR_OF_DAY)).append("_");
        
        if (BikeOMeter.calendar.get(Calendar.MINUTE) < 10)
        {
          entryDate.append("0");
        }
        entryDate.append(BikeOMeter.calendar.get(Calendar.MINUTE)).append("_");
        if (BikeOMeter.calendar.get(Calendar.SECOND) < 10)
        {
          entryDate.append("0");
        }
        entryDate.append(BikeOMeter.calendar.get(Calendar.SECOND));
        
        ((StringBuffer)buffer.fields[0]).append(entryDate.toString());
        ((StringBuffer)buffer.fields[10]).append(_photoFile);
        ((StringBuffer)buffer.fields[9]).append("null");
        ((StringBuffer)buffer.fields[11]).append(_noteFile);
        // if the store was just created
        if (_lastIndex == 0)
        {
          ((int[])indexBuffer.fields[0])[0] = 2;
          store.addRecord(indexBuffer);
          result = store.addRecord(buffer);
          lastId = 2;
        }
        // if there already were some stored entries
        else
        {
          // The new record is appended and then linked from the old tail, so the list order is
          // insertion order here, not distance order.
          result = store.addRecord(buffer);
         
          // add a reference to the previous entry (which isn't any more the last)
          store.getRecord(_lastIndex, tempEntry);
          ((int[])tempEntry.fields[3])[0] = result;
          store.setRecord(_lastIndex, tempEntry);
          lastId = result;
        }
      }
      catch (Exception e) {}
      
      return result;
    }
  }

  /** this method allows the user to edit the last waypoint's parameters
    * 
    * @return 0 on success, unset if the record couldn't be edited
    */
  public static int editLastEntry(int _lastIndex, byte _importance, byte _slope, byte _wpType, String _photoFile, String _noteFile)
  {
    synchronized(BikeOMeter.rideData)
    {
      int result = 0;
      
      try
      {
        buffer.clear();
        // The record is reread before editing so the fields that were not changed are written back
        // as stored.
        store.getRecord(_lastIndex, buffer);
       
        if(_importance != unset)
        {
          ((byte[])buffer.fields[12])[0] = _importance;
        }
        else if(_slope != unset)
        {
          ((byte[])buffer.fields[8])[0] = _slope;
        }
        else if(_wpType != unset)
        {
          ((byte[])buffer.fields[13])[0] = _wpType;
        }
        else if(_photoFile != null)
        {
          ((StringBuffer)buffer.fields[10]).delete(0, ((StringBuffer)buffer.fields[10]).length());
          ((StringBuffer)buffer.fields[10]).append(_photoFile);
        }
        else
        {
          ((StringBuffer)buffer.fields[11]).delete(0, ((StringBuffer)buffer.fields[11]).length());
          ((StringBuffer)buffer.fields[11]).append(_noteFile);
        }
        
        store.setRecord(_lastIndex, buffer);
      }
      catch (Exception e)
      {
        com.siemens.ct.util.midp.logging.b.a(" Exception in editParateterOfLastWP " + e);
        result = unset;
      }
      return result;
    }
  }

  /** This method returns the id of the recordId containing the record specified by the arguments. If no such
    * record is found, then 0 is returned
    */
  public int findRecordByDistance(RecordDatabase _store, short _distance, byte _meters)
  {
    synchronized(BikeOMeter.rideData)
    {
      TripEntry entry = new TripEntry();
      int currentId = 0;
      
      try
      {
        _store.openStore(storeName + "_marker");
        
        // if there is at least one additional record
        if (_store.getNumRecords() > 1)
        {
          double distance = BikeOMeter.computeDistance(_distance, _meters) * 1000;
          
          _store.getRecord(1, headIndex);
          currentId = ((int[])headIndex.fields[0])[0];
          
          while (currentId != 0)
          {
            entry.clear();
            _store.getRecord(currentId, entry);
            
            if (distance == (BikeOMeter.computeDistance(((short[])entry.fields[1])[0], ((byte[])entry.fields[2])[0]) * 1000))
            {
              break;
            }
            currentId = ((int[])entry.fields[3])[0];
          }
        }
      }
      catch (Exception e)
      {
        currentId = 0;
      }
      finally
      {
        try
        {
          _store.closeStore();
        }
        catch (Exception e) {}
        entry = null;
      }
      
      return currentId;
    }
  }
  
  /** This method deletes the specified record from the database
    * 
    */
  public void removeRecord(RecordDatabase _store, int _recordID)
  {
    synchronized(BikeOMeter.rideData)
    {
      // 1. check if the store contains any record
      // 2.1 if it does, then check if the record to delete is the first one
      // 2.2 if it's not the first one, search within the list until a
      //     link points to the record to be deleted. Then delete the record.
      // 2.3 if it's the first one, then delete it and edit headIndex
      
      int matchID = 0;

      try
      {
        _store.openStore(storeName + "_marker");
        // if the store contains any record
        if (_store.getNumRecords() > 0)
        {
          _store.getRecord(1, headIndex);
          matchID = ((int[])headIndex.fields[0])[0];
          // The removal sequence matters. Relink the list first, then delete the record, so no
          // link is left pointing at a deleted id.
          if (matchID != _recordID)
          {
            clear();
            _store.getRecord(_recordID, this);
            // The successor is read before the scan, because the scan overwrites this object with
            // each visited node.
            int nextID = ((int[])fields[3])[0];
            while (matchID != 0)
            {
              clear();
              _store.getRecord(matchID, this);
              if (((int[])fields[3])[0] == _recordID)
              {
                // unlink the record to delete and break out
                ((int[])fields[3])[0] = nextID;
                _store.setRecord(matchID, this);
                break;
              }
              matchID = ((int[])fields[3])[0];
            }
          }
          else
          {
            // it's the first record: the head moves to the following one
            clear();
            _store.getRecord(_recordID, this);
            int nextID = ((int[])fields[3])[0];
            ((int[])headIndex.fields[0])[0] = nextID;
            _store.setRecord(1, headIndex);
          }
          _store.deleteRecord(_recordID);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        try
        {
          _store.closeStore();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }
  
  /** This method saves the data contained in the TripEntry object in the database store
    * 
    */
  public void saveRecord(RecordDatabase _store, int recID)
  {
    synchronized(BikeOMeter.rideData)
    {
      try
      {
        _store.openStore(storeName + "_marker");
        _store.setRecord(recID, this);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        try
        {
          _store.closeStore();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }
  
  /** This method copies all the waypoints of the store named _targetName into _targetStore,
    * through a Tour object.
    */
  public void copyEntries(RecordDatabase _store, RecordDatabase _targetStore, String _targetName, String _mediaPath)
  {
    synchronized(BikeOMeter.rideData)
    {
      // New ids assume the target store starts empty and records are added in list order: head at
      // 1 and the i-th waypoint, counted from 0, at 2 + i. The successor therefore gets 3 + i. For
      // example, the first copied waypoint (i = 0, id 2) links to 3.
      int      i = 0;
      int      currentIndex = 0;
      Tour     Tour = new Tour();
      
      try
      {
        _store.openStore(_targetName + "_marker");
        
        if (_store.getNumRecords() > 0)
        {
          // get the earliest waypoint of the specified tour store
          _store.getRecord(1, headIndex);
          currentIndex = ((int[])headIndex.fields[0])[0];
          
          // currentIndex is taken from field 3 before field 3 is rewritten with the new id, so the
          // walk still follows the source store's links.
          while (currentIndex != 0)
          {
            clear();
            _store.getRecord(currentIndex, this);
            
            // update the internal reference to a new index 
            currentIndex = ((int[])fields[3])[0];
            if (currentIndex == 0)
            {
              ((int[])fields[3])[0] = 0;
            }
            else
            {
              // set it to the new position of this waypoint within the new store
              ((int[])fields[3])[0] = 3 + i;
            }
            
            Tour.insertFirstWaypoint(_targetStore, _mediaPath, this);

            i++;
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        try
        {
          _store.closeStore();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  /** This method copies all the waypoints of the store named _copyFromStoreName in _targetStore
    * to the waypoint store specified by storeName in _copyFromStore.
    */
  public void copyRecords(RecordDatabase _targetStore, RecordDatabase _copyFromStore, String _copyFromStoreName)
  {
    // This relies on the same id renumbering as copyEntries. The destination named by storeName
    // must be empty when the copy starts.
    synchronized(BikeOMeter.rideData)
    {
      int      i = 0;
      int      currentIndex = 0;
      
      try
      {
        _targetStore.openStore(_copyFromStoreName + "_marker");
        
        if (_targetStore.getNumRecords() > 0)
        {
          // get the earliest waypoint of the specified tour
          _targetStore.getRecord(1, headIndex);
          currentIndex = ((int[])headIndex.fields[0])[0];
          
          while (currentIndex != 0)
          {
            clear();
            _targetStore.getRecord(currentIndex, this);
            
            // update the internal reference to a new index 
            currentIndex = ((int[])fields[3])[0];
            if (currentIndex == 0)
            {
              ((int[])fields[3])[0] = 0;
            }
            else
            {
              // set it to the new position of this waypoint within the new store
              ((int[])fields[3])[0] = 3 + i;
            }
            
            addFirstRecord(_copyFromStore);
            
            i++;
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        try
        {
          _targetStore.closeStore();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  /** This method appends this record to the store specified by storeName, creating the
    * head index first if the store is empty
    */
  public void addFirstRecord(RecordDatabase _store)
  {
    synchronized(BikeOMeter.rideData)
    {
      try
      {
        _store.openStore(storeName + "_marker");
      
        if (_store.getNumRecords() == 0)
        {
          ((int[])headIndex.fields[0])[0] = 2;
          _store.addRecord(headIndex);
          _store.addRecord(this);
        }
        else
        {
          _store.addRecord(this);
        }
      }
      catch (Exception e) {}
      finally
      {
        try
        {
          _store.closeStore();
        }
        catch (Exception e) {}
      }
    }
  }
  
  /** Initializes this record as the starting waypoint named tripName and adds it
    * to the store through a Tour object
    */
  public void startEntry(RecordDatabase _store, String tripName, String _mediaPath)
  {
    synchronized(BikeOMeter.rideData)
    {
      Tour Tour = new Tour();

      try
      {
        clear();
        ((int[])fields[3])[0]   = 0;
        ((short[])fields[1])[0] = 0;
        ((byte[])fields[2])[0]  = 0;
        ((short[])fields[7])[0]  = 0;
        ((short[])fields[4])[0] = 0;
        ((byte[])fields[5])[0]  = 0;
        ((byte[])fields[6])[0]  = 0;
        ((byte[])fields[8])[0]   = 0;
        ((byte[])fields[12])[0]  = 0;
        ((byte[])fields[13])[0]  = 1;
        ((StringBuffer)fields[0]).append(tripName);
        ((StringBuffer)fields[9]).append("null");
        ((StringBuffer)fields[10]).append("null");
        ((StringBuffer)fields[11]).append("null");
        Tour.addWaypoint(_store, _mediaPath, this, 0);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        try
        {
          _store.closeStore();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }
  
  /** This method returns the number of waypoint whose distances range between min and max, where
    * min and max are two floats which rapresent the lower and upper bound of the distance interval.
    */
  public byte countInRange(RecordDatabase _store, float _min, float _max)
  {
    synchronized(BikeOMeter.rideData)
    {
      byte result = 0;
      int  currentIndex = 0;
      float distFloat;
      
      try
      {
        _store.openStore(storeName + "_marker");
        
        if (_store.getNumRecords() > 0)
        {
          _store.getRecord(1, headIndex);
          currentIndex = ((int[])headIndex.fields[0])[0];
          
          while (currentIndex != 0)
          {
            clear();
            _store.getRecord(currentIndex, this);
            distFloat = BikeOMeter.computeDistance(((short[])fields[1])[0], ((byte[])fields[2])[0]);
            
            if ((distFloat >= _min) && (distFloat < _max))
            {
              result++;
              currentIndex = ((int[])fields[3])[0];
            }
            else
            {
              currentIndex = ((int[])fields[3])[0];
            }
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        result = 0;
      }
      finally
      {
        try
        {
          _store.closeStore();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      
      return result;
    }
  }

  /** This method adds ids and names of the waypoints whose distance is within min and max to a passed array.
    */
  public void collectInRange(RecordDatabase _store, float _min, float _max, int[] _idArray, String[] _nameArray)
  {
    synchronized(BikeOMeter.rideData)
    {
      byte     idIndex = 0;
      int  currentIndex = 0;
      float distFloat;
      
      try
      {
        _store.openStore(storeName + "_marker");
        
        if (_store.getNumRecords() > 0)
        {
          // set the wp list
          _store.getRecord(1, headIndex);
          currentIndex = ((int[])headIndex.fields[0])[0];

          while (currentIndex != 0)
          {
            clear();
            _store.getRecord(currentIndex, this);
            distFloat = BikeOMeter.computeDistance(((short[])fields[1])[0], ((byte[])fields[2])[0]);
            
            if ((distFloat >= _min) && (distFloat < _max))
            {
              _idArray[idIndex] = currentIndex;
              _nameArray[idIndex++] = ((StringBuffer)fields[0]).toString(); 
              currentIndex = ((int[])fields[3])[0];
            }
            else
            {
              currentIndex = ((int[])fields[3])[0];
            }
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        try
        {
          _store.closeStore();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }
  
  /** Loads the selected waypoint of the specified store 
    */
  public void loadRecord(RecordDatabase _store, int recID)
  {
    // The record is loaded only if the store has records at all. recID itself is not checked
    // against the list.
    synchronized(BikeOMeter.rideData)
    {
      try
      {
        _store.openStore(storeName + "_marker");
        if (_store.getNumRecords() > 0)
        {
          clear();
          _store.getRecord(recID, this);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        try
        {
          _store.closeStore();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }
  
  /** Clears the record buffer 
    */
  public void clear()
  {
    ((StringBuffer)this.fields[0]).delete(0, ((StringBuffer)this.fields[0]).length());
    ((int[])this.fields[3])[0] = 0;
    ((StringBuffer)this.fields[9]).delete(0, ((StringBuffer)this.fields[9]).length());
    ((StringBuffer)this.fields[10]).delete(0, ((StringBuffer)this.fields[10]).length());
    ((StringBuffer)this.fields[11]).delete(0, ((StringBuffer)this.fields[11]).length());
  }
  
  /** Re-allocates the fields of the record buffer
    */
  public void reallocateFields()
  {
    ((StringBuffer)fields[0]).setLength(0);
    fields[1]   = new short[1];
    fields[2]   = new byte[1]; 
    fields[3]   = new int[1];
    fields[4]   = new short[1];
    fields[5]   = new byte[1];
    fields[6]   = new byte[1];
    fields[7]   = new short[1];
    fields[8]   = new byte[1];
    fields[9]   = new StringBuffer("null");
    fields[10]  = new StringBuffer("null");
    fields[11]  = new StringBuffer("null");
    fields[12]  = new byte[1];
    fields[13]  = new byte[1];
  }
  
  /** returns the number of waypoints in the specified storeName (the head index excluded),
    * or 0 if there are none
    */
  public int lastIndex(RecordDatabase _store)
  {
    synchronized(BikeOMeter.rideData)
    {
      int result = 0;
      
      try
      {
        _store.openStore(storeName + "_marker");
        result = _store.getNumRecords();

        // The head index is not counted. For example, 5 records give 4 waypoints, and a store
        // holding only the head index gives 0.
        if (result > 1)
        {
          result--;
        }
        else
        {
          result = 0;
        }
      }
      catch (Exception e)
      {
        result = 0;
      }
      finally
      {
        try
        {
          _store.closeStore();
        }
        catch (Exception e) {}
      }
      
      return result;
    }
  }

  /** Add all ids and record names in the store to the specified arrays
    */
  public void listIds(RecordDatabase _store, int[] _idArray, String[] _nameArray)
  {
    synchronized(BikeOMeter.rideData)
    {
      int currentId = 0;
      int i = 0;
      
      try
      {
        _store.openStore(storeName + "_marker");
        
        // if the store contains any record
        if (_store.getNumRecords() > 0)
        {
          _store.getRecord(1, headIndex);
          currentId = ((int[])headIndex.fields[0])[0];
          
          while (currentId != 0)
          {
            _store.getRecord(currentId, this);
            _idArray[i] = currentId;
            _nameArray[i++] = ((StringBuffer)fields[0]).toString();
            currentId = ((int[])fields[3])[0];
            clear();
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        try
        {
          _store.closeStore();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  /**  Add all ids, distances and record names in the store to the specified arrays
    */
  public void listIdsWithDistance(RecordDatabase _store, int[] _idArray, float[] _distanceArray, String[] _nameArray)
  {
    synchronized(BikeOMeter.rideData)
    {
      int currentId = 0;
      int i = 0;
      
      try
      {
        _store.openStore(storeName + "_marker");
        
        // if the store contains any record
        if (_store.getNumRecords() > 0)
        {
          _store.getRecord(1, headIndex);
          currentId = ((int[])headIndex.fields[0])[0];
          
          while (currentId != 0)
          {
            _store.getRecord(currentId, this);
            
            _idArray[i] = currentId;
            _distanceArray[i] = BikeOMeter.computeDistance(((short[])fields[1])[0], ((byte[])fields[2])[0]);
            _nameArray[i++] = ((StringBuffer)fields[0]).toString();
            currentId = ((int[])fields[3])[0];
            // Clearing after reading keeps this record's text fields from carrying the previous
            // name into the next getRecord.
            clear();
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        try
        {
          _store.closeStore();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }
}
