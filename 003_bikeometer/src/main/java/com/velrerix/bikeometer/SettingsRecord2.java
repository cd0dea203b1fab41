/*
 * Keeps application settings as a 27-slot RecordFormat that is stored as record 1 of the settings
 * table. loadSettings and saveSettings both lock BikeOMeter.sensorStore, open the table, read or
 * write record 1, then close it, ignoring any exception.
 */
package com.velrerix.bikeometer;

import com.velrerix.dbms.RecordFormat;
import com.velrerix.dbms.RecordDatabase;

/**
 * Settings record with 27 fields, read from and written to the "settings" table.
 */
class SettingsRecord2 extends RecordFormat
{
	public SettingsRecord2()
	{
		// Each slot is a one-element byte, short or int array or a StringBuffer, so every value
		// lives in a mutable holder.
		fieldCount = 27;
		fields = new Object[fieldCount];
		fields[0] = new byte[1];
		fields[1] = new byte[1];
		fields[2] = new byte[1];
		fields[3] = new short[1];
		fields[4] = new short[1];
		fields[5] = new byte[1];
		fields[6] = new byte[1];
		fields[7] = new byte[1];
		fields[8] = new byte[1];
		fields[10] = new byte[1];
		fields[9] = new StringBuffer();
		fields[11] = new byte[1];
		fields[12] = new byte[1];
		fields[13] = new short[1];
		fields[14] = new StringBuffer();
		fields[15] = new byte[1];
		fields[16] = new StringBuffer();
		fields[17] = new StringBuffer();
		fields[18] = new byte[1];
		fields[19] = new int[1];
		fields[20] = new byte[1];
		fields[21] = new short[1];
		fields[22] = new byte[1];
		fields[23] = new byte[1];
		fields[24] = new byte[1];
		fields[25] = new byte[1];
		fields[26] = new short[1];
	}
	
	public void loadSettings(RecordDatabase baseStore)
    {
        // Other code that locks BikeOMeter.sensorStore cannot run its locked work while the table
        // is open here.
        synchronized (BikeOMeter.sensorStore)
        {
        	try
	        {
	            baseStore.open("settings");
	            // On an empty table nothing is read, and the fields keep their current values.
	            if (baseStore.getNumRecords() > 0)
	            {
	                baseStore.getRecord(1, this);
	            }
	        }
	        catch (Exception e)
	        {
	        }	
	        finally
	        {
	        	try
	        	{
	        		baseStore.close();
	        	}
	        	catch (Exception e)
	        	{
	        	}
	        }
        }
    }
    
    public void saveSettings(RecordDatabase baseStore)
    {
        synchronized (BikeOMeter.sensorStore)
        {
        	try
        	{
	            baseStore.open("settings");
	            // Record 1 is updated once it exists and is added only when the table is empty, so
	            // this method never adds a second settings record.
	            if (baseStore.getNumRecords() > 0)
                {
                    baseStore.setRecord(1, this);
                }
	            else
	            {
	                baseStore.addRecord(this);
	            }
        	}
        	catch (Exception e)
        	{
        	}
        	finally
        	{
	        	try
	        	{
	        		baseStore.close();
	        	}
	        	catch (Exception e)
	        	{
	        	}
        	}
        }
    }
}
