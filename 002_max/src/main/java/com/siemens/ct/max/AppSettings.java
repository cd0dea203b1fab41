package com.siemens.ct.max;

import com.siemens.ct.max.io.CookieStore;
import com.siemens.ct.max.io.PropertyFile;
import com.siemens.mp.io.File;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Max application settings.
 * This is the central store for static configuration settings and
 * user related propertiers. Furthermore it is the link to other resources
 * from the MIDlet such as translated strings.
 *
 * @see Max
 */
public class AppSettings implements CookieStore {


	/**
	 * Created during class initialization, so the constructor below runs before any static method
	 * of this class is used.
	 */
	private static AppSettings instance = new AppSettings();
	private static PropertyFile store;
	private static Hashtable values;
	private static String[] strings;
	public static boolean soundOn = true;
	private static Max app;
	public static String imageExtension = ".png";
	public static String basePath; 
	public static String dataPath; 
	public static Font plainFont;
	public static Font boldFont;
	public static Font titleFont;

	private static boolean rightToLeft;

	private AppSettings() {
		values = new Hashtable();
		plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		
		// Backslashes are turned into slashes so the path can be used in a file URL.
		String path = File.buildPath("");
		basePath =  "file:///" + path.replace('\\', '/');
		
		String platform = readSetting("microedition.platform");
		// On the CX6C platform the base path is taken from the persistent system folder property
		// instead.
		if (platform != null && platform.equals("CX6C")) {
			basePath = "file:///"+System.getProperty("com.siemens.mp.systemfolder.persistent")+"/Java/64558/";
		}
		dataPath = "file:///2:/PersistentData/Max/";
	}

	/**
	 * Register the global Max midlet with any further settings.
	 * @param midlet current midlet
	 */
	public static void setApp(Max midlet) {
		app = midlet;
	}

	/**
	 * Get app property
	 * @param name
	 * @return instant or default (JAD) value 
	 * @see #getStored
	 */
	public static String readSetting(String name) {
		// Lookup order: values held in memory, then system properties, then application (JAD)
		// properties.
		String value = (String) values.get(name);
		if (value == null) {
			value = System.getProperty(name);
			if (value == null) {
				// Needs Max.instance to be set, so this must not run before the MIDlet is
				// initialized.
				value = Max.instance.getAppProperty(name);
				}
			}
		return value;
		}
	
	/**
	 * Get stored property
	 * @param key
	 * @return value or null if not found
	 * @see #readSetting
	 */
	public static String getStored(String key) {
		return (String) values.get(key);
		}
	
	/**
	 * Get a translated message string
	 * @param pos
	 * @return message or null if not found
	 */
	public static String getString(int pos) {
		// Accepts 0..134, but the array holds only 134 entries, so 134 throws
		// ArrayIndexOutOfBoundsException.
		if (pos >= 0 && pos <= 134) {
			if (strings !=null) {
				return strings[pos];
				}
			else {
				return null;
			}
		}
		return null;
		}
	
	/**
	 * Get a setting or default value.
	 * @param key the requested setting key
	 * @param defaultValue the default value to return if key is not found
	 * @return value or default value
	 * @see #getStored
	 */
	public static String getOrDefault(String key, String defaultValue) {
		String result = readSetting(key);
		if (result != null) {
			return result;
		}
		return defaultValue;
	}
	
	/**
	 * Store a setting and save all settings.
	 * @param key the setting key
	 * @param value the new value
	 * @return previous value or null
	 * @see #saveSettings
	 */
	public static Object putAndSave(String key, String value) {
		// Every put writes the whole property file, so batch changes are cheaper through values
		// and a single saveSettings.
		Object result = values.put(key, value);
		saveSettings();
		return result;
	}

	/**
	 * Perform setting list loading and initialization.
	 * @param flush true to clear the current values; strings are only loaded if false
	 */
	public static void loadSettings(boolean flush) {
		if (flush) {
			values = new Hashtable();
			}
		// The property file is read only once; later calls reuse the same store even when flush is
		// true.
		if (store ==null) {
			store = new PropertyFile("properties","=", instance);
			store.loadText();
			}
		String value = readSetting("Subscription-Startup");
		if (value == null) {
			// Both spellings of the startup key are checked; the first one found wins.
			value = readSetting("Subscribtion-Startup");
		}
		String firstTime = readSetting("max:firstTime");
		// An existing first-time flag is kept; otherwise it is derived from the startup setting
		// and defaults to "false".
		if (firstTime != null) {
			values.put("max:firstTime", firstTime);
		}
		else if ("true".equals(value)) {
			values.put("max:firstTime", "true");
		}
		else {
			values.put("max:firstTime", "false");
		}
		loadSoundSetting();
		if (readSetting("max:skin") == null) {
			values.put("max:skin","theme");
		}
		String initialSig = getOrDefault("max:sec:i", "once");
		// "session" is not kept as a stored choice and is reset to "once" at each load.
		if (initialSig.equals("session")) {
			initialSig = "once";
		}
		values.put("max:sec:i",initialSig);
		initialSig = getOrDefault("max:sec:sms", "once");
		if (initialSig.equals("session")) {
			initialSig = "once";
		}
		values.put("max:sec:sms",initialSig);
		// Strings are loaded only on the non-flush path, so a flush keeps the current string
		// table.
		if (!flush) {
			loadStrings();
		}
		saveSettings();
	}

	public static void loadSoundSetting() {
		String value = readSetting("max:sound");
		if ("false".equals(value)) {
			soundOn = false;
		}
		else if ("true".equals(value)) {
			soundOn = true;
		}
		else {
			// A missing or unrecognised value is replaced by "true" so that the next save writes a
			// valid value.
			values.put("max:sound", "true");
			soundOn = true;
		}
	}

	/**
	 * Perform setting persistence.
	 */
	public static void saveSettings() {
		if (values.get("max:sound") == null) {
			String value = "false";
			if (soundOn) {
				value = "true";
			}			
			values.put("max:sound", value);
		}
		if (store ==null) {
			store = new PropertyFile("properties", "=", instance);
		}
		store.save();
	}

	/* (non-Javadoc)
	 * @see com.siemens.ct.max.io.CookieStore#put(java.lang.String, java.lang.Object)
	 */
	public void put(String key, Object value) {
		// Keys starting with "color." are held as Integer; a non-numeric value throws
		// NumberFormatException.
		if (key.startsWith("color.")) {
			values.put(key, Integer.valueOf((String) value));
			return;
		}
		values.put(key, value);
	}

	/* (non-Javadoc)
	 * @see com.siemens.ct.max.io.CookieStore#get(java.lang.String)
	 */
	public String get(String key) {
		if (key.startsWith("color.")) {
			// Throws NullPointerException for a "color." key that has no value.
			return ((Integer) values.get(key)).toString();
		}
		return (String) values.get(key);
	}

	/* (non-Javadoc)
	 * @see com.siemens.ct.max.io.CookieStore#keys()
	 */
	public Enumeration keys() {
		return values.keys();
	}

	/**
	 * Load the current strings. Uses the language codes from Siemens app manager
	 * for loading the correct language. If no language is found or the resource
	 * does not exists, the English language will be loaded instead.
	 */
	public static void loadStrings() {
		// Exactly 134 strings are read in order; a short file leaves the remaining entries null
		// because the exception is swallowed.
		strings = new String[134];
		try {
			String language = System.getProperty("com.siemens.language");
			// "ml" and an unset language both fall back to English.
			if (language == null || language.equals("ml")) {
				language = "en";
				}
			if ("ar".equals(language) || 
				"he".equals(language) || 
				"fa".equals(language) || 
				"ur".equals(language)) { 
				rightToLeft = true;
			}
			DataInputStream is = null;
			InputStream stream = null;
			stream = language.getClass().getResourceAsStream("/lang/"+language+".lng");
			if (stream == null) {
				stream = language.getClass().getResourceAsStream("/lang/en.lng"); // international version
				// The English fallback is always left to right, even when an RTL language was
				// requested.
				rightToLeft = false;
			}
			is = new DataInputStream(stream);
			for (int i = 0; i < 134; i++) {
				strings[i] = is.readUTF();
			}
			is.close();
		}
		catch (Exception e) {
		}
	}
	
	
	/**
	 * Replace the first occurrence of a token in a text string.
	 * @param text the original text
	 * @param subst the replacement
	 * @param token the token to be replaced
	 * @return string with replaced token
	 */
	public static String replaceToken(String text, String subst, String token) {
		int pos;
		// Only the first occurrence is replaced. For example, "a%1b%1" with "X" gives "aXb%1".
		if ((pos = text.indexOf(token)) != -1) {
			return text.substring(0, pos) + subst + text.substring(pos + token.length(), text.length());
		}
		return text;
	}

	/**
	 * Replace the first parameter (%1) with the given value
	 * @param text to be modifed
	 * @param value
	 * @return modified string
	 */
	public static String replaceParam(String text, String value) {
		return replaceToken(text, value,"%1");
		}

	/**
	 * Replace the first parameter (%1) with the given number
	 * @param text to be modifed
	 * @param value
	 * @return modified string
	 */
	public static String replaceParamNum(String text, int value) {
		return replaceParam(text, Integer.toString(value));
		}

	/**
	 * Check if right to left language is in use.
	 * @return true if right to left direction is raised
	 */
	public static final boolean isRightToLeft() {
		return rightToLeft;
	}
	
}
