/*
 * Wraps the shared root logger in static calls: configure reads an output mode and level name,
 * turns on the console or file outputs, and sets the level, while fine and severe forward messages
 * only once logging is enabled.
 */
package com.siemens.ct.util.midp.logging;

public class Log {

	private static Logger logger;

	/**
	 * Starts false, so every message is dropped until configure runs with an output other than
	 * null or "no".
	 */
	static boolean enabled;

	static {
		logger = Logger.getLogger("");
		logger.setLevel(Level.INFO);
	}

	public static void configure(String output, String level) {
		if ((output == null) || output.equals("no") || "off".equals(level)) {
			enabled = false;
		} else {
			enabled = true;
			if (output.equals("stdout") || output.equals("both")) {
				logger.setConsoleEnabled(true);
			}
			if (output.equals("file") || output.equals("both")) {
				logger.setFileEnabled(true);
			}
			// A null level sets OFF, while an unknown name such as "debug" keeps the INFO level
			// set at class load.
			if ((level != null) && !level.equals("off")) {
				if (level.equals("fine")) {
					logger.setLevel(Level.FINE);
				} else if (level.equals("info")) {
					logger.setLevel(Level.INFO);
				} else if (level.equals("warning")) {
					logger.setLevel(Level.WARNING);
				} else if (level.equals("severe")) {
					logger.setLevel(Level.SEVERE);
				}
			} else {
				logger.setLevel(Level.OFF);
			}
		}
	}

	public static final void fine(String msg) {
		if (enabled) {
			logger.fine(msg);
		}
	}

	public static final void severe(String msg) {
		if (enabled) {
			logger.severe(msg);
		}
	}

	public static final void setThreadNames(boolean enable) {
		Logger.setThreadNames(enable);
	}

	public static final void setTimestamps(boolean enable) {
		Logger.setTimestamps(enable);
	}
}
