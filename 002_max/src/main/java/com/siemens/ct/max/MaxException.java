/*
 * Exception that carries an integer error code and an optional detail message. The code picks
 * which translated string from AppSettings describes the error. getFullMessage builds user-facing
 * text that ends with the code. getDescription returns only the translated description.
 */
package com.siemens.ct.max;

/**
 * Max application exception class
 * This exception may be used as a general exception if code throws an
 * not further specified error situation. It may also be strongly be
 * defined by an error code.
 */
public class MaxException extends Exception {

	private int errorCode = INTERNAL_ERROR;

	public static final int INTERNAL_ERROR = 100;

	public static final int NETWORK_ERROR = 110;

	public static final int CANCELED = 105;

	public static final int SESSION_ERROR = 270;

	public static final int INVALID_DOCUMENT = 210;

	public static final int NO_GUI = 220;

	public static final int MESSAGE_SEND = 221;

	public static final int EMAIL_NO_ADDRESS = 222;

	public static final int NO_FULLSCREEN = 230;

	public static final int SHOW_HTML = 260;

	public static final int SIGN_NOT_INITIALIZED = 300;

	public static final int SIGN_SIGN = 310;

	public static final int SIGN_VERIFY = 320;

	public static final int SIGN_SIGNATURE = 330;

	public static final int NO_MESSAGE = 400;

	public static final int NO_CHARSET_TRANSLATE = 401;

	public static final int IMAGE_ERROR = 430;

	public static final int MEDIA_ERROR = 410;

	public static final int SIGNUP_EXPIRED = 420;

	public static final int XFORM_ERROR = 890;

	public static final int SAVE_ERROR = 550;

	public static final int DESTROY_APP = 900;
	
	public static final int PHONEBOOK = 510;

	public static final int DRM = 600;
	
	public static final int DRM_DOWNLOAD_NOT_ALLOWED = 812;

	public static final int DRM_VERSION_UNSUPPORTED = 811;

	public static final int DRM_DEVICE_ERROR = 810;

	public static final int SHORTCUT_EXISTS = 700;
	
	public static final int SMS_ERROR = 800;
	
	public static final int DOWNLOAD_IN_PROGRESS = 1000;
	
	/**
	 * The detail becomes the exception message, and getFullMessage substitutes it into its
	 * templated texts.
	 */
	public MaxException(int errorCode, String detail) {
		super(detail);
		this.errorCode = errorCode;
	}

	/**
	 * Without a detail, getMessage returns null.
	 */
	public MaxException(int errorCode) {
		this(errorCode, null);
	}

	/**
	 * @return errorCode
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Get a full error description for the current exception.
	 * @return error code, detail and description
	 * @see #getDescription
	 */
	public String getFullMessage() {
		// Suffix holding the code, e.g. " [221]" for MESSAGE_SEND.
		String extra = new StringBuffer().append(" [").append(errorCode).append("]").toString(); 
		String details = "";
		String result = null;
		// Only NO_GUI, MESSAGE_SEND and DRM_DOWNLOAD_NOT_ALLOWED use a translated template whose
		// first %1 is replaced by the detail; every other code gets translated string 58. For
		// example, MESSAGE_SEND with detail "x" yields string 61 with "x" in place of %1, followed
		// by " [221]".
		switch (errorCode) {
			case NO_GUI:
				result = AppSettings.replaceParam(AppSettings.getString(63),getMessage());
				break;
			case MESSAGE_SEND:
				result = AppSettings.replaceParam(AppSettings.getString(61),getMessage());
				break;
			case DRM_DOWNLOAD_NOT_ALLOWED:
				result = AppSettings.replaceParam(AppSettings.getString(60),getMessage());
				break;
			default:
				result = AppSettings.getString(58);
		}
		return result + extra;
	}

	/**
	 * Get an error description for the current exception code.
	 * @return error description (without code and detail)
	 * @see #getFullMessage
	 */
	public String getDescription() {
		String message = null;
		// Codes share translated texts: 55 for internal, network and session errors and the DRM
		// device and version errors, 54 for image, media, signup, DRM, phonebook and any unlisted
		// code. CANCELED leaves the message null.
		switch (errorCode) {
			case DRM_DEVICE_ERROR:
				message = AppSettings.getString(55);
				break;
			case DRM_VERSION_UNSUPPORTED:
				message = AppSettings.getString(55);
				break;
			case DRM_DOWNLOAD_NOT_ALLOWED:
				message = AppSettings.getString(60);
				break;
			case CANCELED:
				break;
			case IMAGE_ERROR:
				message = AppSettings.getString(54);
				break;
			case MEDIA_ERROR:
				message = AppSettings.getString(54);
				break;
			case SIGNUP_EXPIRED:
				message = AppSettings.getString(54);
				break;
			case INTERNAL_ERROR:
				message = AppSettings.getString(55);
				break;
			case NETWORK_ERROR:
			case SESSION_ERROR:
				message = AppSettings.getString(55);
				break;
			case DRM:
			case PHONEBOOK:
				message = AppSettings.getString(54);
				break;
			case NO_FULLSCREEN:
				message = AppSettings.getString(56);
				break;
			case SHORTCUT_EXISTS:
				message = AppSettings.getString(52);
				break;
			case SMS_ERROR:
				message = AppSettings.getString(28);
				break;
			default:
				message = AppSettings.getString(54);
		}
		// Can be null, both for CANCELED and whenever getString finds no strings loaded.
		return message;
	}
}
