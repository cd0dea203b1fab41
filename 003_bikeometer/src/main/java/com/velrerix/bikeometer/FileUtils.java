package com.velrerix.bikeometer;

import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;

public class FileUtils 
{
	static Class cachedClass;
	
	/**
	 * Truncates a float to 2 decimal places
	 * @param num float The number to truncate
	 * @return float The truncated number
	 */
	public static float truncate(float num)
	{
		// This relies on String.valueOf giving a '.' form; a form with an exponent such as
		// "1.0E-5" is cut at the wrong place.
		String strNum = String.valueOf(num);
		String decimals = strNum.substring(strNum.indexOf('.')+1);
		
		if(decimals.length() > 2)
			return Float.parseFloat(strNum.substring(0,strNum.indexOf('.')+3));
		return num;
	}
	
	//Builds a float from its integer part and its hundredths
	public static float fromIntegerAndHundredths(int integers, int hundredths)
	{
		return roundToDecimals(integers+hundredths/100f, 2);
	}
	
	/**
	 * Returns the first two decimal places of the argument as a byte
	 * @param number The number to return the first two decimals
	 * @return byte
	 */
	public static byte fractionHundredths(float number)
	{
		// Scaling by 1000 and dividing by 10 keeps two digits: 12.345 gives 1234 - 1200 = 34.
		return (byte)(((long)(number*1000)/10)-(long)number*100);
	}
	
	/**
	 *Rounds a float to the nearest integer
	 *@param number the number to round
	 *@return The rounded int
	 */
	public static int roundToInt(float number)
	{
		int floatPart = (int)number;
		// For negative numbers the fraction is at most 0, so -2.7 gives -2 and is never rounded
		// down.
		return (number-floatPart) >= 0.5 ? ++floatPart : (int)number;
	}
	
	/**
	 * Rounds a float to the corresponding number of decimals passed as argument
	 * @param number The number to round
	 * @param places The number of decimals
	 * @return The rounded float
	 */
	public static float roundToDecimals(float number, int places)
	{
		float roundedDecimals, result;
		int integer, dot;
		
		String str = String.valueOf(number);
		
		dot = str.indexOf('.');
		if(dot == -1) return number; //It's an integer, return it!
		
		// Return when there are no more digits than places, e.g. "1.25" with 2 places.
		if(dot+1+places >= str.length()) return number; //Nothing to round
		
		int end = dot+1+places;

		roundedDecimals = 0;
		if(end > dot + 1) //It is not the last digit
		{
			roundedDecimals = Float.parseFloat(str.substring( dot+1, end));
			// The digit just after the kept places decides the rounding: 1.236 with 2 places gives
			// 23 + 1 = 24, so 1.24.
			if(str.charAt(end)-'0' >= 5)
				roundedDecimals = roundedDecimals + 1;
		
		}
		
		integer  = (int)number;
		// A carry out of the decimals moves into the integer part: 1.996 gives 100, so the result
		// is 2.0.
		if(roundedDecimals >= 100 || (places==0 && str.charAt(end)-'0'>=5))
		{
			integer++;
			roundedDecimals = 0;
		}
		
		// The ".0" prefix keeps a leading zero, e.g. 5 becomes "1.05"; this padding is right only
		// for 2 places.
		if(roundedDecimals < 10)
			result = Float.parseFloat("" + integer + ".0" + (int)roundedDecimals);
		else
			result = Float.parseFloat("" + integer + "." + (int)roundedDecimals);
		
		//The sign is lost when the integer part is 0, restore it
		if(result != 0 && integer == 0 && number < 0)
			return result * -1f;
		return result;	
	}
	
	public static String formatDecimals(float number, int places)
	{
		String str = String.valueOf(number);
		
		int dot = str.indexOf('.') + 1;
		// The digits are cut, not rounded: 3.14159 with 2 places gives "3.14".
		if(dot + places >= str.length()) return str; //Nothing to format	
		
		int end = dot+places;
		
		return str.substring(0, end);
	}

	//--------------------------STORAGE UTILITIES-----------------
	/**
	 * Creates a directory, and its missing parents, in drive 0:
	 * @param path The directory path
	 * @param createHandle true to mark the created directory as hidden. Parents are never hidden
	 * @return 0 if the directory exists or was created, -1 otherwise
	 */
	public static int createDirectory(String path, boolean createHandle)
	{
		FileConnection fcon = null;
		
		try
		{
			fcon = (FileConnection)Connector.open("file:///0:" + path, Connector.READ_WRITE);
	
			// An existing directory ends the recursion, so the parents are created top down as the
			// calls return.
			if(fcon.exists()) return 0; //This is needed, because we go up and down in a recursive fashion

			if(createDirectory(fcon.getPath().substring(3), false) == 0) //Create parent
			{
				fcon.mkdir();
				fcon.setHidden(createHandle);
				return 0; //Created
			}

			return -1; //Could not create
		}
		catch(Exception e)
		{
			return -1; //Could not create
		}
		finally
		{
			if(fcon != null) try{fcon.close();}catch(Exception e){}
		}
	}
	
	/**
	 * Copies a file from the source file path to the destination file path.
	 * @param SourcePath String The absolute file path of the file to copy.
	 * @param DestPath String The absolute file path of the destination file.
	 * @param overwrite boolean true: existing destination files are replaced<br>
	 * 						   false: existing destination files make the copy fail
	 * @return boolean true: successful copy<br>
	 * 				   false: Could not copy
	 */
	public static boolean copyFile(final String SourcePath, final String DestPath, boolean overwrite)
	{
		FileConnection fcSource = null;
		FileConnection fcDest = null;
		
		try
		{
			fcSource = (FileConnection)Connector.open(SourcePath);
			fcDest = (FileConnection)Connector.open(DestPath);

			if(!fcSource.exists()) return false;
			
			return copyEntry(fcSource, fcDest, overwrite);
		}
		catch(Exception e) //Can be handled upper
		{
			return false; //Error
		}
		finally //Variables local to this method
		{
			if(fcSource != null) try{fcSource.close();}catch(IOException e){}
			if(fcDest != null) try{fcDest.close();}catch(IOException e){}
		}
	}
	
	public static boolean copyEntry(FileConnection fcSource, FileConnection fcDest, boolean overwrite)
	{
		InputStream inStream = null;
		OutputStream outStream = null;
		int bytesRead = -1;
		byte[] byteBuffer = new byte[2048];
		
		Enumeration fileList = null;
		StringBuffer fullSourcePath = null;
		StringBuffer fullDestPath = null;
		
		try
		{	
			if(!fcSource.exists()) return false; //Error
			
			//Copy directory recursively
			if(fcSource.isDirectory())
			{
				//Source/Destination path has final slash
				fullSourcePath = new StringBuffer();
				// The list is read before the connection is closed and reopened for each entry in
				// the loop below.
				fileList = fcSource.list("*",true);
				
				fullSourcePath.setLength(0);
				fullSourcePath.append("file://").append(fcSource.getPath()).append(fcSource.getName());
				if(!fullSourcePath.toString().endsWith("/"))
					fullSourcePath.append("/");
				String SourcePath = fullSourcePath.toString();
				//Destination path has final slash
				fullDestPath = new StringBuffer();
				fullDestPath.setLength(0);
				fullDestPath.append("file://").append(fcDest.getPath()).append(fcDest.getName());
				if(!fullDestPath.toString().endsWith("/"))
					fullDestPath.append("/");
				String DestPath = fullDestPath.toString();
				
				//Create the destination directory
				if(!fcDest.exists())
					fcDest.mkdir();
				
				while(fileList.hasMoreElements())
				{
					String entryName = (String)fileList.nextElement();
					
					//Setup source
					fullSourcePath.setLength(0);
					fullSourcePath.append(SourcePath).append(entryName);
					// Each entry reuses the parameter variables, so the connections the caller
					// passed in are closed here.
					fcSource.close();
					fcSource = (FileConnection)Connector.open(fullSourcePath.toString());
					
					//Setup destination
					fullDestPath.setLength(0);
					fullDestPath.append(DestPath).append(entryName);
					fcDest.close();
					fcDest = (FileConnection)Connector.open(fullDestPath.toString());
					
					if(!copyEntry(fcSource, fcDest, overwrite))
						return false;
				}
				
				return true;
			}
			else
			{
				// A file that exists is replaced only when overwrite is true; otherwise the copy
				// stops with false.
				if(fcDest.exists())
					if(overwrite)
						fcDest.delete();
					else //Cannot overwrite existing file
						return false;

				fcDest.create();
				inStream = fcSource.openInputStream();
				outStream = fcDest.openOutputStream();
			
				while((bytesRead = inStream.read(byteBuffer)) != -1)
					outStream.write(byteBuffer,0,bytesRead);
				
				outStream.flush();
				outStream.close();
				inStream.close();
			}			
		}
		catch(Exception e) //Can be handled upper
		{
			return false; //Error
		}
		finally //Variables local to this, but recursive, method
		{
			if(inStream != null) try{inStream.close();}catch(IOException e){}
			if(outStream != null) try{outStream.close();}catch(IOException e){}
		}
		
		return true;
	}
	
	/**
	 * Deletes the file pointed by this file path
	 * @param filePath String path of file to delete
	 * @return 0: successful delete<br>
	 * 		   -1: Could not delete
	 */
	public static byte deleteFile(String filePath)
	{
		FileConnection fcon = null;
		
		try
		{
			if(filePath == null) return -1;
			fcon = (FileConnection)Connector.open(filePath.toString());
			//In case you intend to delete a folder, it also deletes the folder

			return deleteEntry(fcon);
		}
		catch(Exception e) 
		{
			return -1; //Error. Can be handled upper
		}
	}
	/**
	 * Deletes the file pointed by this file connection
	 * @param fcon fileconnection of file to delete
	 * @return 0: successful delete<br>
	 * 		   -1: Could not delete
	 */
	public static byte deleteEntry(FileConnection fcon)
	{
		StringBuffer entryPath = new StringBuffer();
		Enumeration entryList = null;
		String fullEntryPath = null;
		
		try
		{
			if(fcon == null) return -1; //Cannot proceed further
			if(!fcon.exists()) return 0; //Nothing to delete, so there was no error!
			
			if(fcon.isDirectory())
			{
				fullEntryPath = "file://" + fcon.getPath() + fcon.getName();
				if(!fullEntryPath.endsWith("/")) fullEntryPath += "/";
				entryList = fcon.list("*",true);
				// The directory connection is closed before recursing; each child gets its own
				// connection.
				fcon.close();
				
				while(entryList.hasMoreElements())
				{
					entryPath.setLength(0);
					entryPath.append(fullEntryPath).append((String)entryList.nextElement());
					fcon = (FileConnection)Connector.open(entryPath.toString());
					// Subfolder recursion may already have deleted an entry, so one that is gone
					// is skipped.
					if(!fcon.exists()) continue; //Element deleted. Read next

					if(deleteEntry(fcon) != 0)
						return -1; // Error, cannot delete
				}
				//Empty directory. Delete it now
				fcon = (FileConnection)Connector.open(fullEntryPath);
			}
			
			fcon.delete();
		}
		catch(Exception e) 
		{
			return -1; //Error. Could not delete file
		}
		finally
		{
			if(fcon != null && fcon.isOpen())
				try{fcon.close();}catch(IOException e){}
		}
		
		return 0; //All was done, and everything went well
	}
	
	/**
	 * Checks whether drive 0: has more than the given free space
	 * @param size long - Min space in bytes
	 * @return boolean - true: if there is more than size bytes of free space
	 */
	public static boolean hasFreeSpace(long size)
	{
		
		FileConnection fs = null;
		boolean freeSpace = false;
		
		try
		{
		    fs = (FileConnection)Connector.open("file:///0:/");
		    freeSpace =  fs.availableSize() > size;
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			try{if(fs != null) fs.close();}catch(Exception e){}
		}
		return freeSpace;
	}
	
	/**
	 * @param file Name of the resource file
	 * @param directory absolute path of folder in FS where the file will be put
	 * @return true if resource was successfully extracted<br>
	 * false if resource could not be extracted
	 */
	public static boolean extractResource(String file, String directory)
	{
		//Connection and streams
		FileConnection fcon = null;
		InputStream inStream = null;
		OutputStream outStream = null;
		StringBuffer temp = new StringBuffer();
		byte[] byteBuffer = new byte[2048];
		int bytesRead = -1;
		
		try
		{
			//Open the destination file to write to it
			temp.setLength(0);
			temp.append(directory).append(file);
			fcon = (FileConnection)Connector.open(temp.toString());
	
			//If it exists, delete it, and recreate it
			if(fcon.exists())
			{
				// The connection is opened again after delete so that create starts on a fresh
				// handle.
				fcon.delete();
				fcon = (FileConnection)Connector.open(temp.toString());
			}
			
			fcon.create();
			
			temp.setLength(0);//Reinit
			temp.append("/").append(file);

			//Open the resource file to read from it
			if(cachedClass == null)cachedClass = loadClass("java.lang.Class");
			// getResourceAsStream needs an absolute "/" path to find the resource at the root of
			// the application jar.
			inStream = cachedClass.getResourceAsStream(temp.toString());
			outStream = fcon.openOutputStream();
		
			while((bytesRead = inStream.read(byteBuffer)) != -1)
				outStream.write(byteBuffer,0,bytesRead);
			
			//Finish with writing. The close is done in the finally clause
			outStream.flush();
		}
		catch(Exception e)
		{
			return false;
		}
		finally //Variables local to this method
		{
			if(inStream != null) try{inStream.close();}catch(IOException e){}
			// The output stream is closed only while the connection is still open.
			if(fcon != null && fcon.isOpen())
			{
				if(outStream != null) try{outStream.close();}catch(IOException e){}
				try{fcon.close();}catch(IOException e){}
			}
		}		
		//Resource successfully extracted
		return true;
	}
	
	/**
	 * Creates the folder at the specified path.<br>
	 * If it already exists, it is deleted before creation
	 * @param pathAndFile Full path and file to create
	 * @return Created FileConnection for supplied path and file name<br>
	 * null if folder cannot be created
	 */
	public static FileConnection openOrCreateDirectory(String pathAndFile)
	{
		FileConnection fcon = null;
		
		try
		{
			fcon = (FileConnection)Connector.open(pathAndFile);
			if(fcon.exists())
			{
				if(deleteEntry(fcon) != 0)
					return null; //Could not create folder
				// deleteEntry closes the connection it was given, so a new one is opened before
				// mkdir.
				fcon = (FileConnection)Connector.open(pathAndFile);
			}
			
			fcon.mkdir();
			fcon.setHidden(true);
			// The caller owns the returned connection and must close it.
			return fcon;
		}
		catch(Exception e)
		{
			return null; //Could not create the folder
		}
	}
	
	/**
	 * Renames a file to the supplied name
	 * @param fcon Fileconnection pointing to the file to rename
	 * @param newName The new name of the entry (only the name, no directories)
	 * @return true if file was successfully renamed<br>
	 * false if file could not be renamed
	 */
	public static boolean renameFile(FileConnection fcon, String newName)
	{
		FileConnection newFile = null;
		
		try
		{
			newFile = (FileConnection)Connector.open("file://"+fcon.getPath()+newName);
			if(newFile.exists()) //Destination name already exists!
				deleteEntry(newFile); //If we cannot delete it, we still can rename it to the new name

			//There is, or will be, no more entry with this file name. File is free
			fcon.rename(newName);
		}
		catch(IOException e)
		{
			return false; //Could not rename file
		}
		finally
		{
			if(newFile != null && newFile.isOpen())
				try{newFile.close();}catch(IOException e){}
		}
		return true;
	}
	
	//Resolves a class by name for the cached class reference
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
