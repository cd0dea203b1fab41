package com.siemens.ct.max.io;

import com.siemens.ct.max.AppSettings;
import com.siemens.ct.max.MaxException;
import com.siemens.ct.max.action.ActionRunner;
import com.siemens.ct.max.controller.ActionDispatcher;
import com.siemens.ct.max.controller.RequestPool;
import com.siemens.ct.max.controller.ScreenNavigator;
import com.siemens.ct.max.controller.Settings;
import com.siemens.ct.max.controller.UriReference;
import com.siemens.ct.max.message.MessageRecord;
import com.siemens.ct.max.message.MessageStore;
import com.siemens.ct.max.ui.MainCanvas;
import com.siemens.ct.max.ui.skin.SkinBase;
import com.siemens.ct.max.ui.skin.SkinManager;
import com.siemens.ct.max.xml.MadlTokens;
import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * This class downloads data from the web and returns the result in a
 * byte array.<br/>
 * A SMS Receiver is also set up here.
 * 
 */
public class SmsHttpClient implements MessageListener {
	
	private static SmsHttpClient instance = null;
	
	private HashCookieStore cookies = new HashCookieStore();
	private InputStream inputStream;
	private OutputStream outputStream;
	private static String savedPath;
	private static String contentLength;
	private boolean cancelled;
	// indicates if at least one header has been received
	private boolean responded;
	//indicates if in responded cancel() succeeded
	private boolean aborted;
	private int progressTotal;
	private HttpConnection httpConnection;
	private String contentType;
	private String savedUrl;
	private String sessionId;
	private RequestPool controller;
	private long lastTime;
	private SmsReceiver receiver;
	private MessageConnection smsConnection;
	private boolean closed;
	private Vector senders;
	
	/**
	 * Parses Subscription-Sender as a comma-separated list, e.g. "a, b" gives [a, b]. An empty
	 * entry between commas is kept as "". Absent or "*" leaves senders null, which accepts any
	 * sender.
	 */
	private SmsHttpClient() {
		String sendersStr = Settings.getLocalizedAppProperty("Subscription-Sender");
		if (sendersStr != null && !"*".equals(sendersStr)) {
			senders = new Vector();
			int idx = 0;
			boolean finished = false;
			while (!finished) {
				int nIdx = sendersStr.indexOf(",", idx);
				if (nIdx == -1) {
					nIdx = sendersStr.length();
					finished = true;
				}
				String sender = sendersStr.substring(idx, nIdx).trim();
				idx = nIdx + 1;
				senders.addElement(sender);
			}
		}
		openSmsListener();
		this.controller = RequestPool.getInstance();
	}
	
	/**
	 * Singleton.
	 * @return instance
	 */
	public static SmsHttpClient getInstance() {
		// Lazy and unsynchronized; the first call also opens the SMS listener.
		if (instance == null) instance = new SmsHttpClient();
		return instance;
	}
		
	/**
	 * Returns false without sending when either argument is null; other failures become a
	 * MaxException. The connection is always closed.
	 */
	public boolean sendSms(String phone, String text) throws MaxException {
		if (phone == null || text == null) {
			return false;
		}
		MessageConnection conn = null;
		try {
			String address = "sms://" + phone;
			conn = (MessageConnection) Connector.open(address);
			TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setAddress(address);
			msg.setPayloadText(text);
			conn.send(msg);
		} catch (java.io.IOException e) {
			throw new MaxException(230);
		} catch (IllegalArgumentException e) {
			throw new MaxException(600);
		} catch (Throwable e) {
			throw new MaxException(230);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (java.io.IOException e) {
				}
			}
		}
		return true;
	}

	public void onBinaryMessage(byte[] binary) {
		// Decodes with the platform default charset; binary payloads are always parsed with force
		// set.
		String text = new String (binary);
		handleMessage(text, true);
	}

	/**
	 * Stores the parsed message with a time-based id and queues a new-message action; a parse
	 * failure queues an error action instead.
	 */
	public void handleMessage(String text, boolean force) {
		try {
			MessageRecord msg = MessageStore.parseRecord(text, force);
			long t = System.currentTimeMillis();
			// Bumps the id when two messages arrive in the same millisecond, e.g. 1000 then 1000
			// gives 1001.
			if (t == lastTime) {
				t++;
			}
			lastTime = t;
			msg.id = Long.toString(t); 
			msg.status = 1;
			MessageStore.getInstance().addMessage(msg);
			ActionDispatcher.enqueue(controller.obtainNewMessage(msg.id));
			ActionDispatcher.markReady();
		} catch (MaxException e) {
			ActionDispatcher.enqueue(controller.obtainError(e));
		}
	}
	
	/**
	 * Any failure here is swallowed, leaving SMS reception off while HTTP downloads still work.
	 */
	public void openSmsListener() {
		try {
			smsConnection = (MessageConnection) Connector.open("sms://:16001");
			smsConnection.setMessageListener(this);
			// closed must be false before the thread starts, or its loop would exit at once.
			closed = false;
			receiver = new SmsReceiver();
			new Thread(receiver).start();
		} catch (Throwable e) {}
	}

	/**
	 * Receives one SMS for each signal and hands it on if the sender is accepted.
	 */
	private class SmsReceiver implements Runnable {
		/**
		 * Counts notifications not yet consumed, so a signal sent before the thread waits is not
		 * lost.
		 */
		private int signals = 0;
		public void run() {
			while (!closed) {
				synchronized(this) {
					// Waits only when no signal is pending; each pass consumes exactly one signal.
					if (signals == 0) {
						try {
							wait();
						} catch (Exception e) {}
					}
					signals--;
				}
				try {
					// The blocking receive runs outside the lock, so signal() is not held up.
					Message sms = smsConnection.receive();
					boolean accepted = true;
					if (senders != null) {
						accepted = false;
						for (int i = 0; i < senders.size(); i++) {
							String address = "sms://" + (String) senders.elementAt(i);
							System.out.println("Sender: " + address + ", Address: " + sms.getAddress());
							if (address.equals(sms.getAddress())) {
								accepted = true;
								break;
							}
						}
					}
					if (accepted) {
						if (sms instanceof BinaryMessage) {
							onBinaryMessage(((BinaryMessage) sms).getPayloadData());
						} else {
							// Any message that is not binary is treated as text.
							String text = ((TextMessage) sms).getPayloadText(); 
							handleMessage(text, false);
						}
					}
				} catch (java.io.IOException e) {}
			}
		}
		public synchronized void signal() {
			signals++;
			notify();
		}
	}

	/**
	 * Only signals the receiver thread; the message itself is received there.
	 */
	public void notifyIncomingMessage(MessageConnection smsConnection) {
		receiver.signal();
	}

	/**
	 * Sets closed first so the receiver loop stops at its next check; the listener is removed
	 * before the connection is closed.
	 */
	public void close() {
		closed = true;
		try {
			if (smsConnection != null) {
				smsConnection.setMessageListener(null);
				smsConnection.close();
			}
		} catch (java.io.IOException e) {}
	}
	
	
	/**
	 * Download the data at the given URI. But check that the content
	 * type of the downloaded data is one of the given mime types.
	 * Download to Big DATAVAR: return value
	 * @param uri The URI for download; it must be a fully-qualified URL
	 * @param mimeTypes a one element array containing a JAVA DAP, or null; 
	 * is ignored if null
	 * @return The downloaded data in a byte array.
	 * @throws MaxException Can denote that downloading has failed (or
	 * also that the received data did not have one of the given 
	 * mime types)
	 */
	public byte[] download(String uri, String mimeTypes[]) throws MaxException {
		return doRequest(uri, mimeTypes, null, false, null);
	}

	/**
	 * Download the data at the given URI. But check that the content
	 * type of the downloaded data is one of the given mime types.
	 * And check that the length of the downloaded data equals
	 * a given length.
	 * Download to FLASH: streams and URI as return value
	 * @param uri The URI for download; it must be a fully-qualified URL 
	 * @param file filename a filename or a directory; the result is written 
	 *        to the given file or in the given directory (must end of a '/' 
	 *        or a '\'); a plain filename is put into the folder calculated 
	 *        from the mime type; if it is null the filename from the url is used
	 * @param mimeTypes a one element array containing a JAVA DAP, or null;
	 *        is ignored if null
	 * @param expectedSize the expected content length, or 0 to skip the check
	 *
	 * @return The downloaded data in a byte array.
	 * @throws MaxException Can denote that downloading has failed (or
	 * also that the received data did not have one of the given 
	 * mime types or the file already existed and the user denied the overwrite 
	 * or the given file is corrupt)
	 */
	public byte[] downloadToFile(String uri, String file, String mimeTypes[], 
                                              long expectedSize) throws MaxException {
		return doRequestWithLength(uri, mimeTypes, file, true, null, expectedSize);
	}
	
	/**
	 * Expected length 0 skips the length check.
	 */
	private byte[] doRequest (String uri, String mimeTypes[], String file, boolean store, ResponseData responseData) throws MaxException {
		return doRequestWithLength(uri, mimeTypes, file, store, responseData,  0);
	}
	
	/**
	 * Runs one download: follows up to five redirects, checks status, length and content type,
	 * then returns the bytes or streams them to a file. Connection, streams and flags are instance
	 * fields shared with cancel(), so only one download runs at a time.
	 */
	private byte[] doRequestWithLength(String uri, String mimeTypes[], 
			String file, boolean store, ResponseData responseData, 
			long expectedLength) throws MaxException {
		// Resets the flags that cancel() writes. responded stays false until the redirect loop
		// ends, so cancel() can still abort while connecting.
		cancelled = false;
		aborted = false;
		responded = false;
		inputStream = null;
		outputStream = null;
		httpConnection = null;
		String fileName = null;
		long t = 0;
		MainCanvas canvas = MainCanvas.getInstance();
		boolean downloadCompleted = false;
		FileConnection filecon = null;
		byte[] readData = null;
		if (responseData != null) {
			responseData.setUrl(uri);
		}
		try {
			canvas.setProgressLimit(0, 5);
			int httpStatusCode = 0;
			int maxRedirect = 5;
			int i = 0;
			// Repeats while no status was obtained or the status is 301 to 303, with at most five
			// attempts. A status still 0 after a swallowed runtime error also retries.
			while ((httpStatusCode == 0 || 
					(httpStatusCode > HttpConnection.HTTP_MULT_CHOICE && 
					httpStatusCode < HttpConnection.HTTP_NOT_MODIFIED )
				    ) && i < maxRedirect) {
				openConnection(uri);
				try {
					httpStatusCode = httpConnection.getResponseCode();
					if (httpStatusCode > HttpConnection.HTTP_MULT_CHOICE && 
						httpStatusCode < HttpConnection.HTTP_NOT_MODIFIED ) {
						String location = httpConnection.getHeaderField("location");
						// Host-relative locations are resolved against the current URI; anything
						// else, including null, replaces it as it is.
						if (location != null && location.startsWith("/")) {
							UriReference baseUri = new UriReference(uri);
							uri = baseUri.resolve(location);
						} else {
							uri = location;
						}
						// A 302 keeps the reported URL at the earlier address; 301 and 303 update
						// it.
						if (responseData != null && httpStatusCode != HttpConnection.HTTP_MOVED_TEMP) {
							responseData.setUrl(uri);
						}
					}
				} catch (RuntimeException e) {
				}
				i++;
			}
			// From here on, cancel() no longer closes the connection; it only sets cancelled for
			// the read loop.
			responded = true;
			if (aborted) {
				throw new MaxException(1000);
			}
			if (httpStatusCode != HttpConnection.HTTP_OK) {
				if (httpStatusCode == HttpConnection.HTTP_UNAUTHORIZED || 
					httpStatusCode == HttpConnection.HTTP_PROXY_AUTH) {
					throw new MaxException(223, uri);					
				}
				throw new MaxException(221, "" + httpStatusCode + ", " + httpConnection.getResponseMessage());
			}
			
			// The length is checked only when expectedLength is non-zero; an unknown length of -1
			// then fails it.
			if (expectedLength != 0 && 
				((ContentConnection)httpConnection).getLength() != expectedLength) {
				throw new MaxException(810);
			}
					
			contentType = ((ContentConnection)httpConnection).getType();
			
			// Check if we have enough memory to hold the decripted MASK file 
			if ("application/vnd.mask".equals(contentType)) {
				FileConnection fc = (FileConnection) Connector.open(AppSettings.basePath);
				// Requires free space of at least twice the announced length, e.g. 400000 bytes
				// for a 200000-byte response.
				if (fc.availableSize() < 2 * ((ContentConnection)httpConnection).getLength()) {
					throw new MaxException(812, AppSettings.getString(59));
				}
			}		
					
			// if a mime type list is given, check the received content type
			// and throw exception if mime type does not match
			boolean mimeTypeAcquired = true;  
			if (mimeTypes != null) {
				mimeTypeAcquired = false;
				for (i = 0; i < mimeTypes.length; i++) {
					// This is a substring match, so "text/plain" also matches "text/plain;
					// charset=utf-8". The first match is recorded as the response name.
					if (contentType.indexOf(mimeTypes[i]) != -1) {
						mimeTypeAcquired = true;
						if (responseData != null) {
							responseData.setName(mimeTypes[i]);
						}
						break;
					}
				}
			}
			if (!mimeTypeAcquired) {
				throw new MaxException(222);
			}
			if (contentType != null && (contentType.indexOf("vnd.wap") != -1)) {
				throw new MaxException(224);
			}
			
			// Descriptor and MADL types are never written to a file and end progress at 75; the
			// mask type ends at 50, and everything else at 100.
			if ("application/vnd.oma.dd+xml".equals(contentType) || 
					"text/vnd.sun.j2me.app-descriptor".equals(contentType) ||
					MadlTokens.xmadlMimeType.equals(contentType) ||
					MadlTokens.bmadlMimeType.equals(contentType)) {
				store = false;
				setProgressTotal(75);
			} else if ("application/vnd.mask".equals(contentType)) {
				setProgressTotal(50);
			} else {
				setProgressTotal(100);
			}
			// This is -1 when the server sends no length, which selects the chunked read below.
			long contentLength  = ((ContentConnection)httpConnection).getLength();
			if (store) {
				String contentDisp = null;
				contentDisp = httpConnection.getHeaderField("Content-Disposition"); 
				if (contentDisp != null) {
					//take the file name from the content disposition header, including extension
					int fnIdx = contentDisp.indexOf("filename=");
					// Everything after filename= is taken, including any quotes or later
					// parameters; 9 is the length of "filename=".
					fileName = fnIdx != -1 ? contentDisp.substring(fnIdx + 9) : httpConnection.getFile(); //do not strip extension, if it is there
				} else {
					//take the file name from the url
					fileName = httpConnection.getFile();
				}
				//strip late parts
				int lidx = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));

				// Keeps only the last path segment for either slash kind, e.g. "/a/b/c.jpg" gives
				// "c.jpg".
				if (lidx != -1) {
					fileName = fileName.substring(lidx + 1);
				}	
				// Rejects names for the current or parent folder; the IllegalArgumentException
				// surfaces as a MaxException.
				if (fileName.equals(".") || fileName.equals("..")) {
					throw new IllegalArgumentException(fileName);
				}
				
				String pathName = null;
				// A bare name goes into the folder for the content type, or stays bare if none is
				// known. A name ending in a separator gets the server's name appended, and null
				// uses the server's name alone.
				if (file != null && file.indexOf("/") == -1 && file.indexOf("\\") == -1) {
					//path name calculated from mime type
					pathName = MediaTypes.getFolderForMime(contentType);
					if (pathName != null) {
						file = pathName + "\\" + file;
					}
				} else if (file != null && (file.endsWith("/") || (file.endsWith("\\")))) {
				    //path name given
					file = file + fileName;
				} else if (file == null) {
					//no path
					file = fileName;
				}
				
				//create the file
				if (file != null) {
					file = file.replace('\\', '/');
					if (file.startsWith("0:") || file.startsWith("4:")) {
						pathName = "file:///" + file;
					} else {
 						pathName = AppSettings.basePath + file;
 					}
					pathName = AppSettings.replaceToken(pathName, " ", "%20");
					filecon = (FileConnection) Connector.open(pathName);
					savedPath = pathName.substring(8);
					// A failed size query is ignored and the download goes ahead; the MaxException
					// for too little space is not caught here.
					try {
						if (filecon.availableSize() < contentLength) {
							throw new MaxException(812);
						}
					} catch (RuntimeException e)
					{
						// it may be that the available size can not be evaluated
					}
					if (filecon.exists()) {
						// Check if the user want to overwrite the file.
						// I.e. show an question dialog and then delete, if the user said, OK and return an error otherwise
						String ss = pathName.substring(11);
						ScreenNavigator sn = ScreenNavigator.getInstance();
						ActionDispatcher.enqueue(controller.obtainPage(sn.overwriteScreen(ss)));
						// Blocks this thread until another thread calls wakeUp(); the answer is
						// then read from the max:fo property.
						synchronized (this) { 
							try {
								wait();
							} catch (Exception e) {}
						}
						// Only an explicit "true" allows overwriting; any other value ends the
						// download with an error.
						if ("true".equals(Settings.getMaxProperty("max:fo"))) {
							String str = ActionRunner.getStatusText();
							ActionDispatcher.enqueue(controller.obtainOpenAddress(str));
							filecon.delete();
						} else {
							throw new MaxException(225);
						}
					}
					filecon.create();
					//remember the url of the saved file
					savedUrl = pathName;
					outputStream = filecon.openOutputStream();
				}
			}
			// Cookies and the session id are taken from the final response only.
			inputStream = ((InputConnection)httpConnection).openInputStream();
			storeCookies(httpConnection);
			sessionId = httpConnection.getHeaderField("jsessionId");;
			if (contentLength != -1) {
				long start = System.currentTimeMillis();
				// When storing, data passes through a buffer of at most 5000 bytes; otherwise the
				// whole body is read into one array of the announced length.
				int partSize = 5000;
				if (store) {
					readData = new byte[(contentLength < partSize)?(int)contentLength:partSize];
				} else {
					readData = new byte[(int)contentLength];
				}
				int p = 0; 
				while (!cancelled && p != contentLength) {
					int bytesReadStep = 0;
					if (!store) {
						bytesReadStep = inputStream.read(readData, p, (int)contentLength - p);
					} else {
						int remaining = (int)contentLength - p;
						int toRead = remaining < partSize ? remaining : partSize; 
						bytesReadStep = inputStream.read(readData, 0, toRead);
						outputStream.write(readData, 0, bytesReadStep);
					}
					p = p + bytesReadStep;
					// Maps bytes read onto 5..progressTotal, e.g. half the body with progressTotal
					// 100 gives 5 + 95/2 = 52.
					canvas.setProgress(5 + (int) (p * (progressTotal - 5) / contentLength));
					long delta = System.currentTimeMillis() - start;
					// Estimates remaining seconds from the average rate so far, plus one. E.g.
					// 10000 ms for a quarter gives (40000 - 10000)/1000 + 1 = 31.
					long left = (delta * contentLength / p - delta) / 1000 + 1;
					String divide = "";
					// Pads the seconds to two digits, so 65 s shows as "1:05".
					if (left % 60 < 10) {
						divide = "0";
					}
					String seconds = left / 60 + ":" + divide + left % 60;
					canvas.getMediaPanel().getSkin().setLabel(seconds);
				}
				// The first cancel noticed while reading reports one code; aborted records that it
				// was reported.
				if (cancelled && !aborted) {
					aborted = true;
					throw new MaxException(800);
				}
			} else {
				// Unknown length: reads 10000-byte chunks until end of stream and grows the result
				// on each chunk. An empty body returns null.
				int partSize = 10000;
				byte[] part = new byte[partSize];
				byte[] sum = null;
				int read = 0;
				int len = 0;
				while (read != -1) {
					read = inputStream.read(part, 0, partSize);
					if (read > 0) {
						if (store) {
							outputStream.write(part, 0, read);
						}
						int oldLen = len;
						len = len + read;
						byte[] copy = new byte[len];
						if (sum != null) {
						 	System.arraycopy(sum, 0, copy, 0, sum.length);
							
						}
						System.arraycopy(part, 0, copy, oldLen, read);
						sum = copy;
					}
				}
				readData = sum;
			}
			// Set before the finally block so the light is left on after success.
			downloadCompleted = true;
			if (responseData != null) {
				responseData.setBytes(readData);
			}
			// Stored as an int string; this is "-1" when the length was unknown.
			SmsHttpClient.contentLength = Integer.toString((int)contentLength);
			return readData;
		} catch (IOException e) {
			// An I/O error after cancel() reports the cancel or abort code instead of a plain
			// network failure.
			if (aborted) {
				throw new MaxException(1000);			
			} else 	if (cancelled){
				aborted = true;
				throw new MaxException(800);			
			} else {
				throw new MaxException(230);
			}
		} catch (IllegalArgumentException e) {
			// Bad file names, illegal URIs and other runtime errors all map to one code.
			throw new MaxException(105);
		} catch (RuntimeException e) {
			throw new MaxException(105);
		} finally {
			canvas.getMediaPanel().getSkin().setLabel((String)null);
			try {
				closeStreams();
				// A cancelled download deletes its partly written file.
				if (cancelled && file != null && filecon != null && 
						filecon.exists()) {
					filecon.delete();
				}
				if (filecon != null) {
					filecon.close();
				}
			} catch (java.io.IOException e) {
			}
			if (!downloadCompleted) {
				canvas.setLightOn(false);
			}
		}
	}
	
	
	/**
	 * Open and setup the HTTP connection according to the given URI
	 * @param uri
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	private void openConnection(String uri) throws IOException, IllegalArgumentException {
		// Closes the previous connection when following a redirect.
		if (httpConnection != null) {
			httpConnection.close();
		}
		httpConnection = (HttpConnection) Connector.open(uri);
		if (httpConnection != null) {
			// Cookie errors are ignored so the request is still sent.
			try {
				if (applyCookies(httpConnection, uri) == false) {
					if (sessionId != null) {
						uri = uri + sessionId;
					}	
				}
			} catch (Exception e) {}
		
			String ua = userAgent();
			httpConnection.setRequestProperty("user-agent", ua); 
			httpConnection.setRequestProperty("cache-control", "max-age=0"); //disable proxy caching
			String mcc = AppSettings.getOrDefault("com.siemens.MCC", "?");
			httpConnection.setRequestProperty("X-Max-MCC", mcc);
			String mnc = AppSettings.getOrDefault("com.siemens.MNC", "?");
			httpConnection.setRequestProperty("X-Max-MNC", mnc);
			String imei = Settings.getMaxProperty("X-Max-IMEI");
			// The IMEI header is sent unless the X-Max-IMEI property is exactly "off".
			if (imei == null || !imei.equals("off")) {
				imei = AppSettings.getOrDefault("com.siemens.IMEI", "?");
				httpConnection.setRequestProperty("X-Max-IMEI", imei);
			}
			String platform = AppSettings.readSetting("microedition.platform");
			httpConnection.setRequestProperty("X-Max-Platform", platform);
			String os = AppSettings.getOrDefault("com.siemens.OSVersion", "?");
			httpConnection.setRequestProperty("X-Max-OSVersion", os);
			String locale = AppSettings.readSetting("microedition.locale");
			httpConnection.setRequestProperty("X-Max-Locale", locale);
			String language = AppSettings.getOrDefault("com.siemens.language", "?");
			httpConnection.setRequestProperty("X-Max-Language", language);
			String version = AppSettings.readSetting("MIDlet-Version");
			httpConnection.setRequestProperty("X-Max-Version", version);
			String theme = AppSettings.readSetting("com.siemens.mp.theme");
			if (theme != null) {
				httpConnection.setRequestProperty("X-Max-Theme", theme);
			}
			SkinBase skin = SkinManager.getCurrentSkin();
			httpConnection.setRequestProperty("X-Max-Display-Size", skin.getScreenWidth() + "x" + skin.getLeftOffset());
			httpConnection.setRequestProperty("X-Max-Image-Size", skin.getWidthValue() + "x" + skin.getHeightValue());
		}
	}
	
	/**
	 * cancel() also calls this from another thread; each field is nulled after closing, so a
	 * repeated call skips it.
	 */
	private synchronized void closeStreams() throws java.io.IOException{
		if (inputStream != null) {
			inputStream.close(); 
			inputStream = null;
		}
		if (outputStream != null) {
			outputStream.close(); 
			outputStream = null;
		}
		if (httpConnection != null) {
			httpConnection.close(); 
			httpConnection = null; 
		}
	}
	
		
	/**
	 * The user agent to be sent in the HTTP requests
	 * @return the user agent string
	 */
	public static String userAgent() {
		String model = AppSettings.readSetting("microedition.platform");
		String version = AppSettings.readSetting("com.siemens.OSVersion");
		String maxVersion = AppSettings.readSetting("MIDlet-Version");			
		return "SIE-" + model + "/" + version + " MAX " + maxVersion;
	}

	/**
	 * Cancells the current download (if any) and the opening of the connection 
	 * if that was not completed before.
	 * 
	 * @param val true to cancel, false to reset
	 * @return returns true if download cancell request accepted;
	 * this is possible, if no response from the server received so far
	 */
	public boolean cancel(boolean val){
	    // Before the first response, this closes the connection whatever val is and returns true.
	    // After that, it only sets the flag, and the read loop checks it.
	    cancelled = val;
	    if (!responded) {
			aborted = true;
			try {
				closeStreams();
			} catch (IOException e) {
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @param progressTotal The progressTotal to set.
	 */
	public void setProgressTotal(int progressTotal) {
		this.progressTotal = progressTotal;
	}
	
    /**
     * Stores the cookies of the specified http connection for the given domain.
     * @param connection
     */
    private void storeCookies( HttpConnection connection ) throws IOException {
        try {
            String newCookie = connection.getHeaderField("Set-Cookie");
            if (newCookie != null) {
	            // Reads only the first Set-Cookie header and its part before the first semicolon;
	            // it replaces any earlier cookie for that host.
	            int semi = newCookie.indexOf(";");
	            String setCookie = semi == -1 ? newCookie : newCookie.substring(0, semi);
	            String domain = connection.getHost();
	            if (domain != null) {
		            domain = domain.toUpperCase();
		    		cookies.put(domain, setCookie);
	            }
            }
        } catch (Exception e) {
            // Any failure, including a runtime one, is rethrown as IOException, so the download
            // reports it as a network error.
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * Gets the saved cookies for the domain of the given uri and applies them to the current http connection.
     * @param connection 
     * @param uri
     * @return true, if cookies are applied, false if not
     * @throws Exception
     */
    private boolean applyCookies(HttpConnection connection, String uri) throws Exception {
    	int start = uri.indexOf("://");
    	start = start == -1 ? 0 : start + 3;
    	int firstSlash = uri.indexOf("/", start);
    	int firstColon = uri.indexOf(":", start);
    	int idx;
    	if (firstSlash == -1 && firstColon == -1) {
    		idx = uri.length();
    	} else if (firstSlash == -1) {
    		idx = firstColon;
    	} else if (firstColon == -1) {
    		idx = firstSlash;
    	} else if (firstSlash < firstColon) {
    		idx = firstSlash;
    	} else {
    		idx = firstColon;
    	}
    	String domain = uri.substring(start, idx);
        domain = domain.toUpperCase();
        StringBuffer sb = new StringBuffer();
        Enumeration keys = cookies.keys();
        String cookiesDomain = "";
        String cookiesValue = "";
        while (keys.hasMoreElements()) {
            cookiesDomain = (String) keys.nextElement();
            cookiesValue =  cookies.get(cookiesDomain);
            // Matches the host or any subdomain: a cookie for EXAMPLE.COM is sent to A.EXAMPLE.COM
            // but not to NOTEXAMPLE.COM.
            if (domain.equals(cookiesDomain) || domain.endsWith("." + cookiesDomain)) {
                sb.append(cookiesValue);
                // Every cookie gets a trailing "; ", including the last.
                sb.append("; ");
            } 
        }
        String requestedCookies = sb.toString();
        if (requestedCookies != null && !requestedCookies.equals("")) {
	        connection.setRequestProperty("cookie", requestedCookies);
	        return true;
        } else {
            return false;
        }
    }
    
    public void clearCookies() throws Exception {
    	cookies.clear();
    }
    
    public String getContentType(){
        return contentType;
    }
    
    public String getSavedUrl(){
        return savedUrl;
    }
    
    /**
     * Releases the download thread waiting for the overwrite answer.
     */
    public synchronized void wakeUp() {
    	notify();
    }
    
    public static String getSavedPath() {
    	return savedPath;
    }
    
    public static String getContentLength() {
    	return contentLength;
    }
	
    static boolean isClosed(SmsHttpClient smsClient) {
    	return smsClient.closed;
    }
    
    static MessageConnection getConnection(SmsHttpClient smsClient) {
    	return smsClient.smsConnection;
    }
    
    static Vector getSenders(SmsHttpClient smsClient) {
    	return smsClient.senders;
    }
}
