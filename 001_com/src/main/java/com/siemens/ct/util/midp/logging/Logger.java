package com.siemens.ct.util.midp.logging;

import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;

public class Logger {

	private static Hashtable loggers = new Hashtable();
	/**
	 * These switches are static, so the instance setters for console and file change the output
	 * for every logger at once.
	 */
	private static boolean console, file, threadNames, timestamps;

	private String fileName =
		"file:///0:/java/jam/BikeOMeter/";
	private FileConnection fileConn = null;
	private OutputStream fileOut = null;
	private StringBuffer log = null;
	private long createdAt;
	private Logger parent;
	private int knownLoggerCount;
	private Level level;
	private String name; // fully qualified name
	private int indent = 0; // indent when log use file

	private static Logger root = new Logger("");

	static {
		loggers.put("", root);
		root.setParent(null);
		root.setLevel(Level.WARNING);
	}

	private Logger(String name) {
		this.name = name;
		createdAt = System.currentTimeMillis();
	}

	/**
	 * Walks the dotted name upward: for "a.b.c" it tries "a.b", then "a", and falls back to the
	 * root. An empty name has no ancestor.
	 */
	private Logger findAncestor(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		synchronized (loggers) {
			for (;;) {
				int ix = name.lastIndexOf('.');
				if (ix < 0) {
					return root;
				}
				String parentString = name.substring(0, ix);
				Logger candidate = (Logger) loggers.get(parentString);
				if (candidate != null) {
					return candidate;
				}
				name = parentString;
			}
		}
	}

	/**
	 * Log a FINE message.
	 * <p>
	 * If the logger is currently enabled for the FINE message level then the
	 * given message is written.
	 *
	 * @param msg
	 *            The string message.
	 */
	public void fine(String msg) {
		log(Level.FINE, msg);
	}

	/**
	 * Get the Level set for this Logger.
	 *
	 * @return the Level of this Logger (may be null).
	 */
	public Level getLevel() {
		return level;
	}

	/**
	 * Return a logger for a named subsystem.
	 * <p>
	 * If a logger has already been created with the given name it is returned.
	 * Otherwise a new logger is created.
	 * <p>
	 *
	 * @param name
	 *            A dot-separated name for the logger.
	 * @return a suitable Logger.
	 * @exception NullPointerException
	 *                if the name is null.
	 */
	public static synchronized Logger getLogger(String name) {
		Logger result = (Logger) loggers.get(name);
		if (result == null) {
			// only allocate the new logger if it isn't there.
			result = new Logger(name);
			loggers.put(name, result);
		}
		return result;
	}

	/**
	 * Get the parent for this Logger.
	 *
	 * @return the parent Logger. (may be null).
	 */
	public Logger getParent() {
		// The parent is cached and looked up again only when the number of registered loggers has
		// changed since the last setParent.
		if (loggers.size() != knownLoggerCount) {
			setParent(findAncestor(name));
		}
		return parent;
	}

	/**
	 * Log a SEVERE message.
	 * <p>
	 * If the logger is currently enabled for the SEVERE message level then the
	 * given message is written.
	 *
	 * @param msg
	 *            The string message.
	 */
	public void severe(String msg) {
		log(Level.SEVERE, msg);
	}

	/**
	 * Check if a message of the given level would actually be logged by this
	 * logger.
	 *
	 * @param level
	 *            a message logging level
	 * @return true if the given message level is currently being logged.
	 */
	public boolean isLoggable(Level level) {
		if (level == null) {
			return false;
		}
		Logger current = this;
		while (current != null) {
			Level levelForThis = current.getLevel();
			if (levelForThis != null) {
				if (levelForThis == Level.OFF) {
					// This has an explicit level and it is OFF.
					return false;
				}

				// A message passes when its value is at least the threshold, e.g. WARNING (3)
				// passes an INFO (2) threshold but FINE (1) does not.
				return level.getValue() >= levelForThis.getValue();
			}
			// A logger with no level of its own defers to the nearest ancestor that has one.
			current = current.getParent();
		}
		return false;
	}

	/**
	 * Log a message, with no arguments.
	 * <p>
	 * If the logger is currently enabled for the given message level then the
	 * given message is written.
	 * <p>
	 *
	 * @param level
	 *            One of the message level identifiers, e.g. Level.INFO
	 * @param msg
	 *            The string message.
	 */
	public void log(Level level, String msg) {
		log(level, msg, null);
	}
	/**
	 * Log a message, with an associated Throwable.
	 * <p>
	 * If the logger is currently enabled for the given message level then the
	 * given message is written.
	 */
	public void log(Level level, String msg, Throwable th) {
		if (level == null) {
			level = Level.FINE;
		}
		if (!isLoggable(level)) {
			return;
		}

		String message = msg;

		// One buffer per logger is reused and cleared on each call rather than allocated per
		// message.
		if (log == null) {
			this.log = new StringBuffer(5000);
		} else {
			this.log.delete(0, log.length());
		}

		if (th != null) {
			message = msg + " " + th;
		}

		if (threadNames) {
			message = Thread.currentThread().getName() + " " + message;
		}
		// Prefixes are prepended in reverse order, giving "delta [ freeMemory ] [LEVEL] thread
		// message".
		message = level + " " + message;
		message = " [ " + Runtime.getRuntime().freeMemory() + " ] " + message;
		if (timestamps) {
			// milliseconds since this logger was created
			long delta = System.currentTimeMillis() - createdAt;
			message = delta + " " + message;
		}
		if (console) {
			System.out.println(message);
		}
		if (file) {
			// Indentation and the CRLF line ending apply only to file output, not to the console
			// line printed above.
			for (int i = 0; i < indent; i++) {
				message = "\t" + message;
			}
			message += "\r\n";

			try {
				if (fileOut == null) {
					// The file is opened lazily on the first write, with a timestamped name
					// appended to the folder path.
					fileName += "Log" + System.currentTimeMillis() + ".txt";
					fileConn = (FileConnection) Connector.open(fileName);
					if (fileConn.exists()) {
						fileConn.delete();
					}
					fileConn.create();
					fileOut = fileConn.openOutputStream();
				}

				fileOut.write(message.getBytes());
			} catch (IOException ioe) {
				System.out.println("Error writing log to file: " + ioe);
			}
		}
	}

	/**
	 * Set the message Level for this Logger.
	 *
	 * @param newLevel
	 *            The new Level. May be null.
	 */
	public void setLevel(Level newLevel) {
		level = newLevel;
	}

	/**
	 * Set the file state.
	 *
	 * @param state
	 *            true to write messages to a log file
	 */
	public void setFileEnabled(boolean state) {
		file = state;
	}

	/**
	 * Set the console state.
	 *
	 * @param state
	 *            true to write messages to standard output
	 */
	public void setConsoleEnabled(boolean state) {
		console = state;
	}

	/**
	 * Set the parent for this Logger.
	 */
	public void setParent(Logger parent) {
		this.parent = parent;
		knownLoggerCount = loggers.size();
	}

	public static void setThreadNames(boolean enable) {
		threadNames = enable;
	}

	public static void setTimestamps(boolean enable) {
		timestamps = enable;
	}

}
