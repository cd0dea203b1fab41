package com.velrerix.bikeometer;

import com.velrerix.dbms.RecordDatabase;
import com.velrerix.dbms.DatabaseException;
import com.velrerix.dbms.RecordFormat;

import java.util.Vector;

/**
 * Each of the three fields holds entries of the form name>description>distance, each ending in a
 * comma; record 1 of the "Tours" store holds all of them.
 */
class TourStore extends RecordFormat 
{
	public TourStore() 
	{
		fieldCount = 3;
		fields = new Object[fieldCount];
		fields[0] = new StringBuffer();
		fields[1] = new StringBuffer();
		fields[2] = new StringBuffer();
	}
	
	/**
	 * Loads the names of the tours kept in the first two slots into the vector
	 * @param tourList Vector receiving the tour names
	 * @return byte <br>
	 * 	 0: tours loaded<br>
	 * 	 1: interrupted by the navigator<br>
	 * 	-1: error while loading<br>
	 * 	-6: No Tour record in the store
	 */
	public byte loadTours(Vector tourList)
	{
		int numTours = 0;
		// lastIndex starts at -1 so the first indexOf search begins at position 0.
		int storeSlot = 0, lastIndex = -1, oldIndex = 0;
		StringBuffer aux = new StringBuffer();
		
		try
		{
			// Checked before opening the store and again for each slot, so a ready navigator stops
			// loading early with result 1.
			if(CockpitCanvas.isReady())
				return 1;

			BikeOMeter.rideStorage.open("Tours");
			if(BikeOMeter.rideStorage.getNumRecords() == 0) // No Tour RecordStore
				return -6;
			
			//Read the Tours record
			BikeOMeter.rideStorage.getRecord(1,this);
			// Only slots 0 and 1 are read; slot 2 is never listed here.
			TourMenu.reservedIndex = 0;
			
			for(storeSlot = 0; storeSlot <= 1; storeSlot++)
			{
				if(CockpitCanvas.isReady())
					return 1;
				
				lastIndex = -1; //Start searching from position 0
				oldIndex = 0;
				
				String storing = ((StringBuffer)fields[storeSlot]).toString();

				//Read Tours from this slot
				numTours = 0;
				
				while(true)
				{
					//Read a Tour
					lastIndex = storing.indexOf(",", lastIndex+1);
					
					if(lastIndex == -1)
					{
						if(storeSlot == 1) // Last store
						{
							// primaryTourCount is the position in tourList of the first entry from slot
							// 1, e.g. 5 names in total with 2 from slot 1 gives 3.
							if(numTours>0)
								TourMenu.primaryTourCount = tourList.size() - numTours;
							else
								TourMenu.primaryTourCount = 0;
						}
						break; //This slot
					}
					
					aux.delete(0,aux.length());
					aux.append(storing.substring(oldIndex,lastIndex));
					
					String pathnDescription = aux.toString();

					//Add the name to the vector and increment tours count
					tourList.addElement(pathnDescription.substring(0,pathnDescription.indexOf(">")));
					numTours++;
					
					//next
					oldIndex = lastIndex+1;
				}
			}
		}catch(Exception e)
		{
			return -1;
		}
		finally
		{
			// The store is closed on every path, including the early returns of 1 and -6.
			try{BikeOMeter.rideStorage.close();}catch(DatabaseException e){}				
		}
		return 0;
	}
	
	/**
	 * slotIndex must be 0, 1 or 2; any other value throws and the method returns false.
	 */
	public boolean addEntry(RecordDatabase bos, String name, String description, float distanceInKm, byte slotIndex)
	{
		
		try
		{
			bos.open("Tours");
			
			if(bos.getNumRecords() != 0) //Tour Store with slots
		    {
				bos.getRecord(1, this);
				
				((StringBuffer)fields[slotIndex]).append(name).append(">").append(description).append(">").append(distanceInKm).append(",");
				bos.setRecord(1,this);
		    }
			else
			{
				//Start with empty slots
				((StringBuffer)fields[0]).delete(0, ((StringBuffer)fields[0]).length());
				((StringBuffer)fields[1]).delete(0, ((StringBuffer)fields[1]).length());
				((StringBuffer)fields[2]).delete(0, ((StringBuffer)fields[2]).length());
				
				((StringBuffer)fields[slotIndex]).append(name).append(">").append(description).append(">").append(distanceInKm).append(",");
				bos.addRecord(this);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			try{bos.close();}catch(Exception e){}
		}		
		return true;
	}

	public void removeEntry(RecordDatabase bos, String name)
	{
		
		try
		{
			bos.open("Tours");
			
			if(bos.getNumRecords() != 0) //Tour Store with slots
			{
				bos.getRecord(1,this);
				int index = -1, toursFile = 0;
				
				for(toursFile = 0; toursFile < 2; toursFile++)
				{
					// A match at position 0 needs no leading comma; further in, the match is
					// ",name>", so index points at that comma.
					index = ((StringBuffer)fields[toursFile]).toString().startsWith(
					            new StringBuffer().append(name).append(">").toString()
					          ) ? 0 : 
						((StringBuffer)fields[toursFile]).toString().indexOf(",".concat(name).concat(">"));
					
					if(index != -1) //Tour file found
						break;
                }
				
				if(index == -1) return; // Tour not found!
				
				// At position 0 the entry is deleted from 0 up to its comma; further in, deletion
				// starts after the previous comma so that comma stays.
				if(index == 0)
				{
					//Remove the first selection
					((StringBuffer)fields[toursFile]).delete(index,((StringBuffer)fields[toursFile]).toString().indexOf(",",index+1)+1);
				}
				else
					//There are selections before
					((StringBuffer)fields[toursFile]).delete(index+1,((StringBuffer)fields[toursFile]).toString().indexOf(",",index+1)+1);
				bos.setRecord(1,this);
			}
			
		}
		catch(Exception e)
		{
		}
		finally
		{
			try{bos.close();}catch(Exception e){}
		}
	}
	
	public String lookupName(RecordDatabase store, String description)
	{
		int index = 0, toursFile = 0, startSubstring = 0, endSubstring = 0;
		StringBuffer result = new StringBuffer("null");
		
		try
		{
			store.open("Tours");
			
			if(store.getNumRecords() != 0 && description != null) //Tour Store with slots
			{
				store.getRecord(1,this);
				
				for(toursFile = 0; toursFile < 2; toursFile++)
				{
					// This is a plain substring search, so the description may also match inside a
					// name, another description or a distance.
					index = ((StringBuffer)fields[toursFile]).toString().indexOf(description);
					if(index == -1) continue; //Tour file not found, keep looking
					break; //Tour file found, stop looking
                }
				
				if(index != -1)
				{
					//Get the name. At this index there is a description, because that was the parameter of the function
					startSubstring = ((StringBuffer)fields[toursFile]).toString().lastIndexOf((','),index-2);
					endSubstring = index - 1; // > is between name and description. It is i-1
					result.delete(0,result.length());
					result.append(((StringBuffer)fields[toursFile]).toString().substring(startSubstring+1,endSubstring));
				}
				
			}
			
		}
		catch(Exception e)
		{
			result.delete(0,result.length());
			result.append("null");
		}
		finally
		{
			try{store.close();}catch(DatabaseException e){}
		}
		return result.toString();
	}
	
	/**
	 * Returns the description stored for name, or the text "null" when nothing is found or an
	 * error occurs.
	 */
	public String lookupValue(RecordDatabase bos, String name)
	{
		int index = 0, toursFile = 0, startSubstring = 0, endSubstring = 0;
		StringBuffer result = new StringBuffer("null");
		
		try
		{
			bos.open("Tours");
			
			if(bos.getNumRecords() != 0 && name != null) //Tour Store with slots
			{
				bos.getRecord(1,this);
				
				for(toursFile = 0; toursFile < 2; toursFile++)
				{
					index = ((StringBuffer)fields[toursFile]).toString().startsWith(
				              new StringBuffer().append(name).append(">").toString()
				            ) ? 0 : 
						((StringBuffer)fields[toursFile]).toString().indexOf(",".concat(name).concat(">"));
					
					if(index == -1) continue; //Tour file not found, keep looking
					break; //Tour file found, stop looking
                }
				
				if(index != -1) //Tour index found
				{
					// The first '>' after the entry start ends the name; the next '>' ends the
					// description.
					startSubstring = ((StringBuffer)fields[toursFile]).toString().indexOf((">"),index);
					endSubstring = ((StringBuffer)fields[toursFile]).toString().indexOf((">"),startSubstring+1);
					result.delete(0,result.length());
					result.append(((StringBuffer)fields[toursFile]).toString().substring(startSubstring+1,endSubstring));
				}
			}
			
		}
		catch(Exception e)
		{
			result.delete(0,result.length());
			result.append("null");
		}
		finally
		{
			try{bos.close();}catch(Exception e){}
		}
		return result.toString();
	}
	
	/**
	 * update picks the slot to search; only that slot is changed.
	 */
	public void renameEntry(RecordDatabase bos, String oldName, String newName, byte update)
	{
		StringBuffer retStr = new StringBuffer("null");
				
		try
		{
			bos.open("Tours");
			
			if(bos.getNumRecords() != 0) //Tour Store with slots
			{
				bos.getRecord(1,this);
				int index = ((StringBuffer)fields[update]).toString().startsWith(
				              new StringBuffer().append(oldName).append(">").toString()
				            ) ? 0 : 
				            ((StringBuffer)fields[update]).toString().indexOf(",".concat(oldName).concat(">"));
				
				if(index == -1) return;

				//If we are not in the beginning of the stream, we have to adjust the start index
				index = index == 0 ? index : index+1;
				((StringBuffer)fields[update]).delete(index,index+oldName.length());
				((StringBuffer)fields[update]).insert(index,newName);
				bos.setRecord(1,this);
			}
		}
		catch(Exception e){}
		finally
		{
			try{bos.close();}catch(Exception e){}
		}
	}
}
