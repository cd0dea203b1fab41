/*
 * Central store for key/value settings, routed by key prefix: 'device:', 'max:' and 'madl:' keys
 * live in in-memory tables, and all other keys go to the CachedContent handler given through
 * setHandler. init fills the tables, reads the network and language codes and loads application
 * properties from the bundled and saved data files, which getLocalizedAppProperty then looks up by
 * the most specific code combination. get and setValueInScope form the read and write paths, and
 * expandVariables replaces '$(name)' markers in text using get.
 */
package com.siemens.ct.max.controller;

import com.siemens.ct.max.AppSettings;
import com.siemens.ct.max.Max;
import com.siemens.ct.max.action.ActionRunner;
import com.siemens.ct.max.io.PropertyFile;
import com.siemens.ct.max.io.SmsHttpClient;
import com.siemens.ct.max.ui.MainCanvas;

import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class Settings {

	private static Hashtable deviceProps;
	private static Hashtable maxProps;
	private static Hashtable madlProps;
	private static Hashtable appProps;

	private static CachedContent handler;
	private static boolean initialized;
	
	/**
	 * Network and language codes from the system; '*' when the platform gives none, which also
	 * matches the wildcard keys in the property lookup.
	 */
	private static String mcc, mnc, language;

	/**
	 * Cleared by init when the 'Permissions' property is 'off'.
	 */
	public static boolean permissionsEnabled=true;
	
	public static void init() {
		// Each table is built only while still null, so repeated init calls keep values set since;
		// the codes and files are read again every time.
		if (deviceProps==null){
			deviceProps=new Hashtable();
			deviceProps.put("device:user","Max");
			deviceProps.put("device:avatar","MAX");
		}
		if (maxProps == null) {
			maxProps = new Hashtable();
			maxProps.put("max:subscription", "false");
			maxProps.put("max:sec:i", AppSettings.readSetting("max:sec:i"));
			maxProps.put("max:sec:sms", AppSettings
					.readSetting("max:sec:sms"));
		}

		if (madlProps == null) {
			madlProps = new Hashtable();
			madlProps.put("madl:info", "");
			madlProps.put("madl:error", "");
		}

		if (appProps == null) {
			appProps = new Hashtable();
		}

		// eval device parameters
		mcc = System.getProperty("com.siemens.MCC");
		if (mcc == null)
			mcc = "*";
		mnc = System.getProperty("com.siemens.MNC");
		if (mnc == null)
			mnc = "*";
		language = System.getProperty("com.siemens.language");
		if (language == null)
			language = "*";
		initialized=true;

		
		// read Parameters
		TableStore table=new TableStore(appProps);
		
		// 1st, load settings from resource
		PropertyFile pFile = new  PropertyFile("/mml/max.dat",":",table);
		// The three loads fill appProps in turn: the bundled resource, then a text file and a
		// binary file under the data path.
		pFile.loadResource();
		
		// reconfigure from file
		pFile.setPath(AppSettings.dataPath+"max.dat");
		pFile.loadText();
		pFile.setPath(AppSettings.dataPath+"max-utf8.dat");
		pFile.loadBinary();
		// special case: permissions
		
		if ("off".equals(getLocalizedAppProperty("Permissions"))){
			permissionsEnabled=false;
		}
	}
	
    public static boolean isInitialized() {
		return initialized;
	}
    public static void markUninitialized(){
    	initialized=false;
    }
	
	public static void setHandler(CachedContent handler) {
		Settings.handler = handler;
	}

	private static String getDeviceProperty(String key) {
		// Hour and minute are zero-padded, so 9:05 gives '09:05'.
		if (key.equals("device:time")) {
			Calendar zeit = Calendar.getInstance();
			String stunden = Integer.toString(zeit.get(Calendar.HOUR_OF_DAY));
			if (stunden.length() == 1) {
				stunden = "0" + stunden;
			}
			String minuten = Integer.toString(zeit.get(Calendar.MINUTE));
			if (minuten.length() == 1) {
				minuten = "0" + minuten;
			}
			return stunden + ":" + minuten;
		} else if (key.equals("device:imei")) {
			return AppSettings.readSetting("com.siemens.IMEI");
		} else {
			return (deviceProps != null) ? (String) deviceProps.get(key) : null;
		}
	}

	public static String getMaxProperty(String key) {
		// Sound and skin come from the stored settings; other max: keys come from the table.
		if (key.equals("max:sound") || key.equals("max:skin")) {
			return AppSettings.readSetting(key);
		} else {
			return (maxProps != null) ? (String) maxProps.get(key) : null;
		}
	}

	// lookup order: stored setting, table, application properties; each from the most specific mcc/mnc/language key down
	public static String getLocalizedAppProperty(String key) {
		String property = null;
		String res = null;

		res = AppSettings.getStored(key);

		if (res == null) {
			// With mcc 'a', mnc 'b' and language 'c', key K is tried as 'a.b.c.K', 'a.b.*.K',
			// 'a.*.*.K', 'a.*.c.K' and finally plain 'K'; the same sequence is repeated against
			// the MIDlet's application properties.
			property = buildKey(key, mcc, mnc, language);
			res = (String) appProps.get(property);

			if (res == null) {
				property = buildKey(key, mcc, mnc, "*");
				res = (String) appProps.get(property);

				if (res == null) {
					property = buildKey(key, mcc, "*", "*");
					res = (String) appProps.get(property);

					if (res == null) {
						property = buildKey(key, mcc, "*", language);
						res = (String) appProps.get(property);

						if (res == null) {
							res = (String) appProps.get(key);
						}
					}
				}
			}
		}

		if (res == null) {
			property = buildKey(key, mcc, mnc, language);
			res = ((MIDlet)Max.instance).getAppProperty(property);

			if (res == null) {
				property = buildKey(key, mcc, mnc, "*");
				res = ((MIDlet)Max.instance).getAppProperty(property);

				if (res == null) {
					property = buildKey(key, mcc, "*", "*");
					res = ((MIDlet)Max.instance).getAppProperty(property);

					if (res == null) {
						property = buildKey(key, mcc, "*", language);
						res = ((MIDlet)Max.instance).getAppProperty(property);

						if (res == null) {
							res = ((MIDlet)Max.instance).getAppProperty(key);
						}
					}
				}
			}
		}

		return res;
	}

	private final static String buildKey(String key, String mcc, String mnc,
			String language) {
		StringBuffer buf = new StringBuffer(mcc);
		buf.append(".");
		buf.append(mnc);
		buf.append(".");
		buf.append(language);
		buf.append(".");
		buf.append(key);
		return buf.toString();
	}

	private static String getMadlProperty(String key) {
		return (madlProps != null) ? (String) madlProps.get(key) : null;
	}
	



	/**
	 * Asks the handler for a raw section value; null when no handler is set.
	 */
	public static String getRawValue(String page,String key){
		return (handler!=null)?handler.getSection(page,key):null;		
	}
		
	/**
	 * Writes by prefix and returns the previous value where one was replaced. With overwrite true,
	 * device: and max: keys are left unchanged and null is returned; a null value removes the key
	 * from its table. Every call marks the store initialized.
	 */
	public static Object setValueInScope(String key,String value,String subject,String section,boolean overwrite) {
		Object current=null;
		initialized=true;
		if (key != null) {

			if (key.startsWith("device:")) {
				if (overwrite) return null;
				if (value != null)
					current=deviceProps.put(key, value);
				else
					deviceProps.remove(key);
			} else if (key.startsWith("max:")) {
				if (overwrite) return null;
				if (value != null) {
					current=maxProps.put(key,value);
					if (key.equals("max:sound")) {
						
						AppSettings.putAndSave(key, value);
						AppSettings.loadSoundSetting();
						
					} else if (key.equals("max:subscribtion")) {
						
						AppSettings.putAndSave(key, value);
						
					} else if (key.equals("max:sec:i")
							|| key.equals("max:sec:sms")) {
						
					    // Saving a security flag also shows the matching security screen, hides
					    // the canvas and its media and lets the action runner resume.
					    AppSettings.putAndSave(key, value);
					    
						if (key.equals("max:sec:i")) {
							ScreenNavigator.getInstance().secInScreen()
									.setVisible(true);
						} else {
							ScreenNavigator.getInstance().secSmsScreen()
							.setVisible(true);
						}
					    MainCanvas canvas=MainCanvas.getInstance();
					    canvas.onHide();
					    canvas.hideMedia();
						ActionRunner.getInstance().resumeWaiting();
							
					}else if (key.equals("max:fo")){
						// wake up connection
						// note: value is never used
						SmsHttpClient t=SmsHttpClient.getInstance();
						t.wakeUp();
					}

				} else
					maxProps.remove(key);
			} else if (key.startsWith("madl:")) {
				if (value != null)
					current=madlProps.put(key, value);
				else
					madlProps.remove(key);
			} else if (handler != null) {
				// Any other key goes with its subject and section to the handler; without a
				// handler nothing is stored and null is returned.
				current=handler.setAttribute(key,value,subject,section);
			}
		}
		return current;
	}
	
	public static boolean supportsKey(String key){
		return (handler!=null)?
			handler.hasAttribute(key):
			false;
	}
	
	public static Object setValue(String key,String value,boolean overwrite) {
		return setValueInScope(key,value,null,null,overwrite);
	}
	
	

	/**
	 * Only exact 'true' or 'false' values flip; a missing or other value is left as is.
	 */
	public static void toggleBoolean(String key,boolean overwrite){
		String status=get(key);
		if ("false".equals(status)){
			setValue(key,"true",overwrite);
		}else if ("true".equals(status)){
			setValue(key,"false",overwrite);
		}
	}
	
	
	private final static String CMD_MARKER="$(";
	
	/**
	 * True when '$(' is followed somewhere after it by ')'.
	 */
	public static boolean hasVariable(String desc){
		int offset=0; 
		if (desc != null) {
			offset=desc.indexOf(CMD_MARKER);
			if (offset!=-1)
				if (desc.indexOf(")",offset+1)!=-1)
					return true;
		}
		return false;
	}
	
	
	public static String expandVariables(String desc){

		int offset=0; 
		boolean keepGoing=false;
		if (desc != null) {
			offset=desc.indexOf(CMD_MARKER);
			while(offset!=-1){
				
				//first close marker
				int termPos=desc.indexOf(")",offset+1);
				// Example: 'a$(x)b' with x set to '1' and no raw value becomes 'a1b'. A raw value
				// found for the name and value replaces the value. The offset moves past the
				// inserted text, so markers produced by a value are not expanded; an unknown name
				// stays in place and the search resumes at its ')'. A marker without ')' ends the
				// scan.
				keepGoing=false;
			    if (termPos!=-1){
				    keepGoing=true;
				    String name=desc.substring(offset+CMD_MARKER.length(),termPos);
					String val=get(name);
					if (val!=null){
						String newMean=getRawValue(name,val);
						if (newMean!=null) val=newMean;
						desc=desc.substring(0,offset)+val+desc.substring(termPos+1);
						offset+=val.length();
						
					}else{
						// unknown variable: continue after it
						offset=termPos;
					}
			    }else{
			    	keepGoing=false;
			    }
				if (keepGoing){
					offset=desc.indexOf(CMD_MARKER,offset);
				}else{
					offset=-1;
				}
			}
		}
		return desc; 
	}
	
	/**
	 * Reads by the same prefixes as setValueInScope, with device:time and device:imei computed; a
	 * null key or missing handler gives null.
	 */
	public static String get(String key) {	
		if (key != null) {
			if (key.startsWith("device:")) {
				return getDeviceProperty(key);
			} else if (key.startsWith("max:")) {
				return getMaxProperty(key);
			} else if (key.startsWith("madl:")) {
				return getMadlProperty(key);
			} else if (handler != null) {
				return handler.getAttribute(key);
			}
		}
		return null;
	}

}
