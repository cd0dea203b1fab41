package com.siemens.ct.max.io;

import com.siemens.ct.max.controller.Settings;
import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.media.Manager;

/**
 * Maps MIME content types to content kinds, file name extensions
 * and download folders.
 */
public class MediaTypes {

	private static Hashtable typeTable;
	private static String[]  supportedContentTypes;

	static {
		// creates a static Hashtable to tell if an asset type is a sound or 
		// an image
		typeTable = new Hashtable();
		// Each entry carries a content kind code (0 sound, 1 image, 2 animation, 4 video, 5 theme,
		// 6 skin, 7 T9 database, 8 to 11 for the remaining types) and a file name extension that
		// includes the leading dot.
		typeTable.put("audio/x-midi",  new IndexEntry((byte) 0, true, true, ".mid"));
		typeTable.put("audio/midi",    new IndexEntry((byte) 0, true, true, ".mid"));
		typeTable.put("audio/x-wav",   new IndexEntry((byte) 0, true, true, ".wav"));
		typeTable.put("audio/wav",     new IndexEntry((byte) 0, true, true, ".wav"));
		typeTable.put("audio/amr",     new IndexEntry((byte) 0, true, false, ".amr"));
		typeTable.put("audio/mpeg",    new IndexEntry((byte) 0, true, true, ".mp3"));
		typeTable.put("application/x-smaf", new IndexEntry((byte) 0, true, false, " .mmf"));
		typeTable.put("application/vnd.smaf", new IndexEntry((byte) 0, true, false, ".mmf"));
		typeTable.put("application/x-imelody", new IndexEntry((byte) 0, true, false, ".mld"));
		typeTable.put("text/x-imelody", new IndexEntry((byte) 0, true, false, ".mld"));
		typeTable.put("image/gif",     new IndexEntry((byte) 2, true, false, ".gif"));
		typeTable.put("image/jpeg",    new IndexEntry((byte) 1, true, true, ".jpg"));
		typeTable.put("image/png",     new IndexEntry((byte) 1, true, true, ".png"));
		typeTable.put("image/bmp",     new IndexEntry((byte) 1, true, true, ".bmp"));
		typeTable.put("image/vnd.wap.wbmp", new IndexEntry((byte) 1, true, true, ".wbmp"));
		typeTable.put("image/tiff",    new IndexEntry((byte) 1, true, false, ".tif"));
		typeTable.put("application/vnd.siemens-mp.theme", new IndexEntry((byte) 5, true, false, ".sdt"));
		typeTable.put("application/vnd.siemens-mp.skin",  new IndexEntry((byte) 6, false, false, ".scs"));
		typeTable.put("application/vnd.siemens-mp.t9db",  new IndexEntry((byte) 7, true, false, ".ldb"));
		typeTable.put("video/3gpp",    new IndexEntry((byte) 4, true, false, ".3gp"));
		typeTable.put("text/vnd.sun.j2me.app-descriptor", new IndexEntry((byte) 8, true, true, ".jad"));
		typeTable.put("application/java-archive", new IndexEntry((byte) 9, true, true, ".jar"));
		typeTable.put("application/vnd.oma.dd+xml", new IndexEntry((byte) 10, false, false, ".dd"));
		typeTable.put("application/zip", new IndexEntry((byte) 11, false, false, ".zip"));
		
		// Entries for types the platform reports as playable from "file" get readOnly set, which
		// isSupported returns. Unknown audio types get a sound entry with no extension, so
		// getExtension returns null for them.
		supportedContentTypes = Manager.getSupportedContentTypes("file");
		for (int i=0; i<supportedContentTypes.length; i++) {
			IndexEntry entry = (IndexEntry)typeTable.get(supportedContentTypes[i]);
			if (entry != null) {
				entry.readOnly = true;
			}
			else {
				// Only audio types are added. Other unknown types stay out of the table, so
				// getTypeCode returns -1 for them.
				if (supportedContentTypes[i].startsWith("audio")) {
					typeTable.put(supportedContentTypes[i], new IndexEntry((byte) 0, true, true, null));
				}
			}
		}
	}
	
	/**
	 * Determines the type of a MIME content type.
	 *  
	 * @param MIMEType 	the MIME type
	 * @return			the content kind code, or -1, if the content type is unknown.
	 */
	public static byte getTypeCode(String MIMEType) {
		
		// Guarded here because Hashtable.get throws on a null key. The other lookups below have no
		// such guard.
		if (MIMEType == null) {
			return -1;
		}

		IndexEntry match = (IndexEntry)typeTable.get(MIMEType);
		if (match == null) {
			return -1;
		}
		else {
			return match.kind;
		}
	}

	/**
	 * Returns a file name extension for a MIME content type
	 * @param MIMEType	the MIME content type
	 * @return			the file name extension, or null
	 */
	public static String getExtension(String MIMEType) {
		
		// The extension includes the leading dot, for example ".mid" for "audio/midi".
		IndexEntry match = (IndexEntry)typeTable.get(MIMEType);
		if (match == null) {
			return null;
		}
		else {
			return match.name;
		}
	}

	/**
	 * Determines if a content type is supported by the phone.
	 * @param MIMEType	the content type
	 * @return			true, if the phone supports this content type
	 */
	public static boolean isSupported(String MIMEType) {
		
		IndexEntry match = (IndexEntry)typeTable.get(MIMEType);
		if (match == null) {
			return false;
		}
		else {
			// The answer comes from the readOnly flag, which the static block sets for types the
			// platform reports.
			return match.readOnly;
		}
	}

	/**
	 * Determines if a content type is marked as playable.
	 * @param MIMEType	the content type
	 * @return			true, if the content type is marked as playable
	 */
	public static boolean isPlayable(String MIMEType) {
		
		IndexEntry match = (IndexEntry)typeTable.get(MIMEType);
		if (match == null) {
			return false;
		}
		else {
			// The answer comes from the entry's hidden flag, set when the entry is created.
			return match.hidden;
		}
	}

	/**
	 * Determines the content kind of a MIME content type and returns a folder.
	 * @param MIMEContentType	the MIME content type
	 * @return  the download folder, or null, if no matching folder
	 * 		   can be found.
	 */
	public static String getFolderForMime(String MIMEContentType) {

		// An unknown or null type gives code -1, which no switch case matches, so the lookup falls
		// through to the misc folder.
		return getFolder(getTypeCode(MIMEContentType));
	}
	
	/**
	 * Determines the folder to store a download content in.
	 * @param fileExt	the file name extension (w/o the dot)
	 * @return			the download folder, or null, if a matching folder
	 * 		   			can not be found.
	 */
	public static String getFolderForExtension(String fileExt) {
		
		return getFolder(findTypeCodeByExtension(fileExt));
	}

	/**
	 * Linear scan over all entries, returning the kind of the first entry whose extension matches.
	 * Several MIME types share one extension (".mid", ".wav", ".mmf", ".mld"), but each shared
	 * pair has the same kind. Entries without an extension are skipped.
	 */
	private static byte findTypeCodeByExtension(String fileExt) {
		
		Enumeration enu = typeTable.elements();
		// The caller passes the extension without a dot, for example "jpg" becomes ".jpg".
		String ext = "." + fileExt;
		while (enu.hasMoreElements()) {
			IndexEntry ent = ((IndexEntry)enu.nextElement());
			if (ent.name != null && ent.name.equals(ext)) {
				return ent.kind;
			}
		}
		return -1;
	}
	
	/**
	 * Determines the download folder for a content kind.
	 * @param contentType	the content kind code (0 sound, 1 image, 2 animation,
	 * 						4 video, 5 theme, 6 skin, 7 T9 database)
	 * @return  the download folder, or null, if neither a matching folder
	 * 		    nor the misc folder can be found.
	 */
	public static String getFolder(byte contentType) {

		// Resolution order: the "-Ext" folder if the standard storage root is listed and writable,
		// then the "Dir-..." setting, then the system property for the kind's default folder, then
		// "Dir-Misc", then the misc system property.
		String folderName = null;
		String parPrefix = "com.siemens.mp.systemfolder.";
		String parName = null;
		String parName_Ext = null;
		String defaultFolder = null;
		String Ext = "-Ext";
		boolean useExt = false;
		String extFolder = null;
		
		
		  String root = Settings.get("Standard-Storage");
	      // useExt is set only when some listed file system root starts with the configured
	      // standard storage name.
	      Enumeration rootsEnum = FileSystemRegistry.listRoots();
		  while (rootsEnum.hasMoreElements()) 
		  {
			       String tempRoot = (String)rootsEnum.nextElement();
			       if (root != null && tempRoot.startsWith(root))
				   {
				   useExt = true;
				   break;
				   }
		  }
		
		// Codes 3 and 8 to 11 have no case, so they leave every name null and end in the misc
		// folder.
		switch (contentType) {
			
			case 0:
				parName = "Dir-Sounds";
				defaultFolder = "ringingtone";
				parName_Ext = parName + Ext;
				folderName = Settings.get(parName);
				if(useExt)
		        {
				    extFolder = Settings.get(parName_Ext); 
		        }
				break;
				
			case 1:
				parName = "Dir-Images";
				defaultFolder = "pictures";
				parName_Ext = parName + Ext;
				folderName = Settings.get(parName);
				if(useExt)
				{
				extFolder =  Settings.get(parName_Ext);
				}
				break;
				
			case 2:
				parName = "Dir-Animations";
				defaultFolder = "animation";
				parName_Ext = parName + Ext;
				folderName = Settings.get(parName);
				if(useExt)
		        {
				    extFolder = Settings.get(parName_Ext);
		        }
				break;
				
			case 4:
				parName = "Dir-Videos";
				defaultFolder = "videos";
				parName_Ext = parName + Ext;
				folderName = Settings.get(parName);
				if(useExt)
		        {				
				extFolder = Settings.get(parName_Ext); 
		        }
				break;
				
			case 5:
				parName = "Dir-Themes";
				defaultFolder = "themes";
				parName_Ext = parName + Ext;
				folderName = Settings.get(parName);
				if(useExt)
		        {				
				extFolder = Settings.get(parName_Ext);
				}
				break;
				
			case 6:
				parName = "Dir-Skins";
				defaultFolder = "skins";
				parName_Ext = parName + Ext;
				folderName = Settings.get(parName);
				if(useExt)
		        {			
				extFolder = Settings.get(parName_Ext); 
		        }
				break;
				
			case 7:
				parName = "Dir-T9";
				defaultFolder = "t9";
				parName_Ext = parName + Ext;
				folderName = Settings.get(parName);
				if(useExt)
		        {				
				extFolder = Settings.get(parName_Ext);
		        } 
				break;
		}
		String path = folderName;
		// if an external storage is available and writable, use only the external folder
		if(useExt && isWritableFolder(root))
		{
		path = extFolder;
		}
		
		// Also reached when the external folder was chosen but its "-Ext" setting is absent.
		if (path == null) { 
			// fall back to the folder property, then the system folder, then the misc folder
			path = folderName;
			if(path == null) {
				if (defaultFolder != null) {
				    path = System.getProperty(parPrefix + defaultFolder);
				}
				if (path == null) {
					path = Settings.get("Dir-Misc");
					if (path == null) {
			            path = System.getProperty(parPrefix + "misc");
					}
				}
			}
		}
		if (path != null) {
			// Backslashes are normalised, so a setting like "a\b" becomes "a/b".
			path = path.replace('\\', '/');
		}
		return path;
	}
	
	/* returns true if a test file can be written into the directory */
	private static boolean isWritableFolder(String str) {
    	
    	boolean isWritable = false;
        FileConnection fileConn = null; 
        OutputStream os = null; 
    	if(str != null)
    	{
    	    try {
 	            // The root string is appended directly before "test.txt", so it is expected to end
 	            // with "/".
 	            fileConn = (FileConnection)Connector.open("file:///"+str+"test.txt"); 
 	            fileConn.create();
 	            os = fileConn.openOutputStream();
 	            os.write("test".getBytes()); 
 	            // The file is deleted before the output stream is closed in finally.
 	            fileConn.delete();
 	            // Any exception along the way leaves the result false, and the test file may
 	            // remain.
 	            isWritable = true;
        } catch (Exception e) { 
             
        } 
        finally { 
        	try {
        		if (os != null)
        		 os.close();
        	}           
            catch (IOException e) 
            { 

            } 
            try {
            	if (fileConn != null)
            	 fileConn.close();
        }           
       catch (IOException e) 
       { 

       }           
        } 
    	}
		return isWritable;
    }
}
