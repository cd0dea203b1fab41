package com.siemens.ct.max.action;

import com.siemens.ct.max.AppSettings;
import com.siemens.ct.max.Max;
import com.siemens.ct.max.MaxException;
import com.siemens.ct.max.controller.ActionDispatcher;
import com.siemens.ct.max.controller.ContentController;
import com.siemens.ct.max.controller.RequestPool;
import com.siemens.ct.max.controller.ResourceCache;
import com.siemens.ct.max.controller.ScreenNavigator;
import com.siemens.ct.max.controller.Settings;
import com.siemens.ct.max.descriptor.BinaryDescriptor;
import com.siemens.ct.max.descriptor.DescriptorBase;
import com.siemens.ct.max.descriptor.TextDescriptor;
import com.siemens.ct.max.io.MediaTypes;
import com.siemens.ct.max.io.ResourceArchive;
import com.siemens.ct.max.io.ResponseData;
import com.siemens.ct.max.io.SmsHttpClient;
import com.siemens.ct.max.model.Command;
import com.siemens.ct.max.model.Page;
import com.siemens.ct.max.model.Property;
import com.siemens.ct.max.ui.KeyHandler;
import com.siemens.ct.max.ui.MainCanvas;
import com.siemens.ct.max.ui.skin.SkinManager;
import com.siemens.ct.max.xml.MadlTokens;
import com.siemens.mp.game.Light;
import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Executes the actions contained in i:send, i:download and a:Action elements in
 * MADL content.
 */
public class ActionRunner implements Runnable {
	/**
	 * This is the single shared instance. Every execute() overwrites request and currentModel, so
	 * all per-action state lives in these fields rather than in the thread.
	 */
	private static final ActionRunner INSTANCE = new ActionRunner();
	private static String installDir;
	private static String statusText;
	private RequestPool screens = RequestPool.getInstance();
	private Thread thread;
	private Page currentModel;
	private Property request;
	private String responseType;
	private String cancelTarget;
	private String cancelMessage;
	private String contentType;
	private Page targetModel;
	private Page messageModel;
	private Page returnModel;
	private boolean idle = true;
	private boolean pending;
	private boolean busy;
	private String installRoot;
	private DescriptorBase descriptor;
	private String descriptorUrl;

	private ActionRunner() {
	}

	public Command getDescriptorModel() {
		// Requires a loaded descriptor; this throws NullPointerException while descriptor is null.
		return descriptor.getSuite().createCommand();
	}

	public static ActionRunner getInstance() {
		return INSTANCE;
	}

	/**
	 * Executes the given action in the new thread if is not a screen changing
	 * action.
	 * 
	 * @param urlRef
	 *            The action identifier as a URI.
	 * @param request
	 *            The request data stored in the builder.
	 * @param synchronous
	 *            Whether the action should be executed immediately or later.
	 */
	public void execute(Page urlRef, Property request, boolean synchronous) {
		if (request != null) {
			currentModel = urlRef;
			this.request = request;

			// Download action should run in a separate thread
			if (needsBackground(this.request.getName())) {
				// The six names in needsBackground always get their own thread, because they may
				// block on a permission prompt or on network I/O.
				synchronous = false;
			}

			// Waits for the end of the pending action routine
			if (synchronous) {
				// Polls every 100 ms until the background thread sets idle again. sendMessage and
				// processDownload set idle to true before their prompt and transfer, so a
				// synchronous action can start while those are still running.
				while (!idle) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				run();

			} else {
				thread = new Thread(this);
				// Cleared before start() so that a synchronous execute() arriving meanwhile waits
				// for this thread.
				idle = false;
				thread.start();
			}
		}
	}

	public void run() {
		String name = request.getName();
		String action = request.getValue();
		if (name.equals("action://exiter")) {
			exitApp();
		} else if (name.equals("action://light")) {
			setLight(action);
		} else if (name.equals("action://vibrator")) {
			vibrate(action);
		} else if (name.equals("action://browser")) {
			openUri();
		} else if (name.equals("action://downloader")
				|| name.equals("action://dl-subscribe")
				|| name.equals("action://dl-unsubscribe")) {
			processDownload(name, action);
		} else if (name.equals("action://messenger")
				|| name.equals("action://msg-subscriber")
				|| name.equals("action://msg-unsubscriber")) {
			sendMessage(name, action);
		} else if (name.equals("action://cache")) {
			handleCache(action);
		} else if (name.equals("action://skinChanger")) {
			SkinManager.reloadSkin(action);
		} else if (name.equals("action://skinActivator")) {
			SkinManager.setInitialSkinName(action);
		} else if (name.equals("action://skinDeleter")) {
			SkinManager.resetSkin();
		} else if (name.equals("action://platform")) {
			try {
				// A true result means the platform needs the MIDlet to exit before handling the
				// request.
				if (((MIDlet) Max.instance).platformRequest(action)) {
					exitApp();
				} else {
					MainCanvas.getInstance().onShow();
				}
			} catch (Exception e) {
			}
		} else  if (name.equals("action://reset")){
			resetSettings();
		} else {
			// Unknown action names show error 430 and then return to the current page.
			openScreenWithError(currentModel.createCommand(), new MaxException(430));
		}

		// Also reached after branches that return early from their helper.
		idle = true;
	}

	/**
	 * Resets application settings to factory default.
	 */
	private void resetSettings() {
		try {
			// Deleting the properties file makes loadSettings(true) start from defaults; the skin
			// is then reloaded to match. Any exception stops the remaining steps without notice.
			FileConnection conn = (FileConnection) Connector.open(AppSettings.basePath + "properties");
			conn.delete();	
			conn.close();			
			AppSettings.loadSettings(true);			
			SkinManager.reloadSkin(AppSettings.getString(112));
		} catch (Exception e) {
		}	
		
	}
	
	/**
	 * Sends message at the given address.
	 * 
	 * @param name
	 *            The name of the action element in MADL.
	 * @param action
	 *            The action to be taken at backend.
	 */
	private void sendMessage(String name, String action) {
		if (action != null) {
			messageModel = currentModel;
			// When the action started from the message screen, results lead to the home screen
			// instead of back to the message screen.
			if (ScreenNavigator.anchorUrl("message").equals(
					messageModel.createCommand())) {
				messageModel = ScreenNavigator.getInstance().homeScreen();
			}

			// Sends the SMS
			if (action.equals("send")) {
				// Retrieves the parameters
				String address = request.resolveText("receiver");
				String message = request.resolveText("message");
				String uri = request.resolveText("uri");
				if (uri != null) {
					int index1 = uri.indexOf("//");
					int index2 = uri.indexOf("/", index1 + 2);
					address = uri.substring(index1 + 2, index2);
					message = uri.substring(index2 + 1);
				}

				String onSucceed = request.resolveValue("success");
				String message_success = request.getExtra("success");
				String onFail = request.resolveValue("failure");
				String message_failure = request.getExtra("failure");
				String progress = request.resolveText("info");

				MaxException error = null;
				boolean sentOK = false;
				// Marked idle before the blocking prompt and send, so synchronous actions no
				// longer queue behind this thread.
				idle = true;

				// Checks if sending SMSes is not permitted
				if (Settings.permissionsEnabled) {
					waitForUserChoice("max:sec:sms");
					// Read again after the prompt. An answer of "no" here means the user denied
					// sending.
					if ("no".equals(AppSettings.readSetting("max:sec:sms"))) {
						// Permission is denied
						if (messageModel != null
								&& messageModel.getId().equals("startup")) {
							String value = messageModel.home().getCommand().getTitle();
							ActionDispatcher.enqueue(screens.obtainOpenAddress(value));
							return;
						}

						// Permission is needed
						ActionDispatcher.enqueue(screens.obtainPage(messageModel));
						return;
					}
				}

				Page processScreen = ScreenNavigator.getInstance()
						.smsScreen();
				if (progress == null) {
					processScreen
							.setMedia(AppSettings.getString(20));
				} else {
					processScreen.setMedia(progress);
				}
				ActionDispatcher.enqueue(screens.obtainOpenAddress(ScreenNavigator
						.anchorUrl("sms")));

				try {
					KeyHandler.setEnabled(false);
					// Connects with SMS gateway
					sentOK = SmsHttpClient.getInstance().sendSms(address,
							message);

					// Unable to connect, session needed
				} catch (MaxException e1) {
					sentOK = false;
					error = e1;
					// Per the comment above, 105 means a session is needed. The message page is
					// queued again behind a loading screen, with no failure screen and no
					// madl:error set.
					if (error.getErrorCode() == 105) {
						MainCanvas canvas = MainCanvas.getInstance();
						canvas.showLoading();
						canvas.enqueue(messageModel, true);
						return;
					} else {
						Settings.setValue("madl:error",
								error.getFullMessage(), false);
					}
				} finally {
					// Also runs for the early return in the 105 branch, so keys are never left
					// disabled after a send.
					KeyHandler.setEnabled(true);
				}

				if (sentOK) {
					boolean subscription = false;

					// Handles special cases
					if (name.equals("action://msg-subscriber")) {
						Settings.setValue("max:subscribtion",
								"true", false);
						subscription = true;
					} else if (name.equals("action://msg-unsubscriber")) {
						Settings.setValue("max:subscribtion",
								"false", false);
						subscription = true;
					}

					// Message sent OK, shows info
					if (onSucceed == null) {
						String msg = AppSettings
								.getString(31);
						if (subscription) {
							openScreenWithText(ScreenNavigator
									.linkTo("home"), msg);
							return;
						} else {
							openScreenWithText(messageModel.createCommand(),
									msg);
						}
					} else {
						if (message_success != null) {
							Settings.setValue("madl:info",
									message_success, false);
						}
						ActionDispatcher
								.enqueue(screens.obtainOpenAddress(onSucceed));
						return;
					}

					// Unable to send message, shows error
				} else {
					if (message_failure != null) {
						Settings.setValue("madl:info",
								message_failure, false);
					}
					reportFailure(onFail, error);
				}
			} else {
				openScreenWithError(messageModel.createCommand(), new MaxException(430));
			}
		}
	}

	/**
	 * Handles cache actions.
	 * 
	 * @param action
	 *            The action taken at cache.
	 */
	private void handleCache(String action) {
		// refreshes the PUSH content cache
		if (action.equals("refresh")) {
			ActionDispatcher.enqueue(screens.obtainCode(58));

		} else if (action.equals("expiry")) {
			String url = request.resolveText("uri");
			if (url != null) {
				ResourceCache.getInstance().removeEntry(url);
			}

		} else if (action.equals("clear")) {
			ResourceCache.getInstance().clearAll();
		} else {
			openScreenWithError(currentModel.createCommand(), new MaxException(430));
		}
	}

	/**
	 * Opens the URI referenced in the action request.
	 */
	private void openUri() {
		targetModel = currentModel;
		if (ScreenNavigator.anchorUrl("message").equals(
				targetModel.createCommand())) {
			targetModel = ScreenNavigator.getInstance().homeScreen();
		}

		String url = request.resolveText("uri");
		if (url != null) {
			try {
				if (((MIDlet) Max.instance).platformRequest(url)) {
					Max.exitApp();
				} else {
					MainCanvas.getInstance().onShow();
				}
			} catch (ConnectionNotFoundException e) {
				ActionDispatcher.enqueue(screens.obtainPage(targetModel));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Activates the phone vibrator.
	 * 
	 * @param action
	 *            The action request.
	 */
	private void vibrate(String action) {
		if (action != null && action.equals("vibrate")) {
			String time = request.resolveText("duration");
			if (time != null) {
				try {
					// The duration is in milliseconds; a missing or non-numeric value is ignored.
					int ms = Integer.parseInt(time);
					Display.getDisplay(Max.instance).vibrate(ms);
				} catch (Exception e) {
				}
			}
		}
	}

	private void setLight(String action) {
		if (action != null) {
			if (action.equals("on")) {
				Light.setLightOn();
			} else if (action.equals("off")) {
				Light.setLightOff();
			}
		}
	}

	private void exitApp() {
		Max.exitApp();
	}

	private void navigateBack() {
		if (cancelTarget != null) {
			// Question and appear pages are not reopened after a cancel; their home command is
			// used instead.
			if (cancelTarget.equals(ScreenNavigator.anchorUrl("info-message"))) {
				if ("question".equals(returnModel.getId())
						|| "appear".equals(returnModel.getId())) {
					openScreenWithText(returnModel.home().getCommand(), cancelMessage);
				} else {
					openScreenWithText(returnModel.createCommand(), cancelMessage);
				}
			} else if (cancelTarget.equals(ScreenNavigator.anchorUrl("appear"))
					|| cancelTarget.equals(ScreenNavigator.anchorUrl("sec-i"))) {
				openScreenWithText(ScreenNavigator.linkTo("home"), cancelMessage);
			} else {
				ActionDispatcher.enqueue(screens.obtainInfoMessage(cancelMessage));
			}
		} else {
			openScreenWithText(ScreenNavigator.linkTo("home"), cancelMessage);
		}
	}

	/**
	 * Shows error if any occurs during file download process.
	 * 
	 * @param url
	 *            The URL to be opened when error occurs.
	 * @param message
	 *            The additional message.
	 * @param error
	 *            The exception object.
	 */
	private void reportError(String url, String message, MaxException error) {
		if (url != null) {
			ActionDispatcher.enqueue(screens.obtainOpenAddress(url));
		} else {
			Page screen = ScreenNavigator.getInstance().buildError(error,
					returnModel.createCommand());
			screen.setMedia(AppSettings.getString(51));
			ActionDispatcher.enqueue(screens.obtainPage(screen));
			// The descriptor state is reset only on the error-screen path; an onFail URL leaves it
			// loaded.
			if (busy) {
				descriptor = null;
				busy = false;
				pending = false;
			}
		}
	}

	/**
	 * Shows error if an exception occurs during sending SMS.
	 * 
	 * @param url
	 *            The URL to be opened when error occurs.
	 * @param error
	 *            The exception object.
	 */
	private void reportFailure(String url, MaxException error) {
		if (url != null) {
			ActionDispatcher.enqueue(screens.obtainOpenAddress(url));
		} else {
			Page screen = ScreenNavigator.getInstance().buildError(error,
					messageModel.createCommand());
			screen.setMedia(AppSettings.getString(32));
			ActionDispatcher.enqueue(screens.obtainPage(screen));
		}
	}

	/**
	 * Displays an error message or any other information on info-message
	 * screen.
	 * 
	 * @param url
	 *            The target of the screen's first child.
	 * @param title
	 *            The message title.
	 * @param error
	 *            The exception object.
	 */
	private void openScreen(Command url, String title, MaxException error) {
		Page screen = ScreenNavigator.getInstance().infoMessageScreen(title);
		if (error != null) {
			if (title == null) {
				screen.setMedia(error.getFullMessage());
			} else {
				screen.setMedia(new String[] { title, error.getFullMessage() });
			}
		}
		screen.getChild(0).setCommand(url);
		ActionDispatcher.enqueue(screens.obtainPage(screen));
	}

	private void openScreenWithText(Command commandUrl, String message) {
		openScreen(commandUrl, message, null);
	}

	private void openScreenWithError(Command url, MaxException error) {
		openScreen(url, null, error);
	}

	/**
	 * Reads action cancellation URL and optional info message displayed in case
	 * when action is cancelled by user. If this information is not set, then
	 * default message is displayed.
	 */
	private void readCancellation() {
		// Without a cancellation target, the info-message screen is used with a default text. A
		// custom text is also published as madl:info.
		cancelTarget = request.resolveValue("cancellation");

		if (cancelTarget == null) {
			cancelTarget = ScreenNavigator.anchorUrl("info-message");
			cancelMessage = AppSettings.getString(28);
		} else {
			cancelMessage = request.getExtra("cancellation");
			if (cancelMessage != null) {
				Settings.setValue("madl:info", cancelMessage, false);
			}
		}
	}

	/**
	 * Extracts the file extension from the URL.
	 * 
	 * @param url
	 *            The URL.
	 * @return The file extension.
	 */
	protected String getFileExtension(String url) {
		String extension = "";
		String fileName = getFileName(url);

		// The extension starts at the first dot and keeps it. "a.tar.gz" gives ".tar.gz"; "readme"
		// gives "".
		int index = fileName.indexOf('.');
		if (index != -1) {
			extension = fileName.substring(index, fileName.length());
		}
		return extension;
	}

	/**
	 * Extracts the file name from the URL.
	 * 
	 * @param url
	 *            The URL.
	 * @return The file name.
	 */
	protected String getFileName(String url) {
		int index = url.lastIndexOf('/');
		if (index == -1) {
			return url;
		} else {
			return url.substring(index + 1);
		}
	}

	/**
	 * Loads the Java Application Descriptor.
	 * 
	 * @param descriptor
	 *            The byte array storing the data to be processed.
	 * @throws MaxException
	 */
	private void loadJad(byte[] descriptor, Page suite) throws MaxException {
		int code = 900;
		busy = true;
		this.descriptor = new TextDescriptor(descriptor);
		this.descriptor.setSuite(suite);

		try {
			this.descriptor.parse();
			try {
				// An IOException on the storage root skips the free-space check entirely.
				FileConnection conn = (FileConnection) Connector.open("file:///0:");
				if (this.descriptor.getProperty("size") != null
						&& conn.availableSize() < Long.parseLong(this.descriptor
								.getProperty("size"))) {
					// Not Enough Memory
					code = 901;
				}
			} catch (IOException e) {
			}
			// Later checks overwrite earlier codes, so 906 wins over 907, and both win over 901.
			if (this.descriptor.getProperty("objectURI") == null) {
				code = 907;
			}
			// Mandatory attributes are missing from Descriptor
			if (this.descriptor.getProperty("MIDlet-Name") == null
					|| this.descriptor.getProperty("size") == null
					|| this.descriptor.getProperty("MIDlet-Version") == null
					|| this.descriptor.getProperty("MIDlet-Vendor") == null) {
				code = 906;
			}
		} catch (MaxException e) {
			// Not valid descriptor
			code = 906;
		} catch (Exception e) {
			// Unchecked exceptions, such as a non-numeric size, leave code 900, so the descriptor
			// is kept.
			code = 900;
		}

		if (code != 900) {
			checkInstallResult(code);
			this.descriptor = null;
		}
	}

	/**
	 * Loads jar file and saves JAD on the device.
	 * 
	 * @param url
	 *            The URL of the descriptor.
	 * @throws MaxException
	 */
	private void downloadJar(String url) throws MaxException {
		// Gets JAR file URL from descriptor
		String objectUri = this.descriptor
				.getProperty("objectURI");
		if (objectUri == null) {
			throw new MaxException(210);
		}

		// Determines the install path
		String name = this.descriptor
				.getProperty("MIDlet-Name");
		// Rejects names that would place the install folder outside installRoot, such as "a/b" or
		// "..".
		if (name != null && !isPlainName(name)) {
			// Not valid descriptor
			checkInstallResult(906);
			throw new MaxException(810, AppSettings.getString(55));
		}
		// For example, installRoot "Games" and name "Chess" give "Games/Chess/". The .jar and .jad
		// files are both written inside this folder.
		installDir = new StringBuffer().append(installRoot).append("/").append(
				name).append("/").toString();

		// Converts partial URL to absolute
		if (objectUri.lastIndexOf('/') == -1) {
			objectUri = new StringBuffer().append(
					url.substring(0, url.lastIndexOf('/') + 1)).append(
					objectUri).toString();
		}

		// Installs JAR and JAD files, in a folder of their own
		try {
			FileConnection folder = (FileConnection) Connector.open(new StringBuffer().append(
					"file:///").append(installDir).toString().replace('\\', '/'));
			if (!folder.exists()) {
				folder.mkdir();
			}
			folder.close();
			long size = Long.parseLong(this.descriptor
					.getProperty("size"));
			SmsHttpClient.getInstance().downloadToFile(objectUri,
					new StringBuffer().append(installDir).append(name).append(
							".jar").toString(), null, size);
		} catch (MaxException e) {
			// A download failure with 810 is reported to the notify URI as 907. checkInstallResult
			// then throws 810 again.
			if (e.getErrorCode() == 810) {
				checkInstallResult(907);
			} else {
				throw e;
			}
		} catch (IOException e) {
			throw new MaxException(230);
		}

		try {
			ResourceArchive.writeFile(new StringBuffer().append(
					"file:///").append(installDir).append(name).append(".jad")
					.toString().replace('\\', '/'), this.descriptor.getData(),
					false);
		} catch (Exception e1) {
			throw new MaxException(230);
		}
	}

	/**
	 * Checks that the given name denotes a single path element.
	 * 
	 * @param name
	 *            The name to be checked.
	 * @return True, if the name contains no directory parts.
	 */
	private static boolean isPlainName(String name) {
		// Dots are compared after trimming, so " .. " is rejected as well. Separators are searched
		// in the untrimmed name, which gives the same result.
		String trimmed = name.trim();
		return name.indexOf('/') == -1 && name.indexOf('\\') == -1
				&& !trimmed.equals(".") && !trimmed.equals("..");
	}

	/**
	 * Parses the OMA download descriptor given as byte array.
	 * 
	 * @param descriptor
	 *            The byte array storing the data to be processed.
	 * @throws MaxException
	 */
	private void loadDdXml(byte[] descriptor, Page suite) throws MaxException {
		int code = 900;
		busy = true;
		pending = false;
		this.descriptor = new BinaryDescriptor(descriptor);
		if (!pending) {
			this.descriptor.setSuite(suite);
		}

		try {
			this.descriptor.parse();

			// Checks the descriptor version
			if (this.descriptor.getProperty("DDVersion") != null
					&& !this.descriptor.getProperty("DDVersion")
							.equals("0.1")) {
				// Incompatible DDVersion
				code = 951;
			}

			// Checks if enough space is there for storing the object
			FileConnection conn = (FileConnection) Connector.open("file:///");
			if (this.descriptor.getProperty("size") != null
					&& conn.availableSize() < Long.parseLong(this.descriptor
							.getProperty("size"))) {
				// Not Enough Memory
				code = 901;
			}
		} catch (MaxException e) {
			// Not valid descriptor
			code = 906;
		} catch (Exception e) {
			code = 900;
		}

		if (code != 900) {
			checkInstallResult(code);
			this.descriptor = null;
		}
	}

	/**
	 * Sends the HTTP request to the GET PUSH message address informing if the
	 * installation was successful or not.
	 * 
	 * @param status
	 *            The installation status code.
	 * @param url
	 *            The PUSH message address.
	 * @throws MaxException
	 *             Thrown if any error occurs while connecting.
	 */
	private void sendInstallStatus(int status, String url) throws MaxException {
		MainCanvas canvas = MainCanvas.getInstance();
		canvas.onHide();
		canvas.showText(AppSettings.getString(33));
		StringBuffer finalUrl = new StringBuffer(url);
		finalUrl.append("?dataname=Status&datavalue=");
		finalUrl.append(new Integer(status).toString());
		SmsHttpClient.getInstance().download(finalUrl.toString(),
				(String[]) null);
	}

	/**
	 * Informs installation status and raises an exception if something went
	 * wrong.
	 * 
	 * @param code
	 *            The error code.
	 * @throws MaxException
	 */
	public void checkInstallResult(int code) throws MaxException {
		// Sends back error notification if needed
		if (descriptor.getProperty("installNotifyURI") != null) {
			sendInstallStatus(code, descriptor
					.getProperty("installNotifyURI"));
		}

		// Throws exceptions that have details of the error
		if (code == 951) {
			throw new MaxException(811,
					AppSettings.getString(65));
		} else if (code == 906
				|| code == 907) {
			throw new MaxException(810,
					AppSettings.getString(55));
		} else if (code == 901) {
			throw new MaxException(812,
					AppSettings.getString(59));
		}
	}

	/**
	 * Loads the PUSH content from the i:download element according to the
	 * contents definition set within.
	 * 
	 * @param action
	 *            The action to be taken.
	 */
	private void processDownload(String name, String action) {
		if (action != null) {
			SmsHttpClient http = SmsHttpClient.getInstance();

			// Cancel keeps the previous returnModel, so navigateBack returns to the page that
			// started the download. While a descriptor is loaded, the return goes to that
			// descriptor's suite page.
			if (!action.equals("cancel")) {
				if (busy) {
					returnModel = descriptor.getSuite();
				} else {
					returnModel = currentModel;
				}
			}

			// Action IDs
			String onFail = request.resolveValue("failure");
			String message_failure = request.getExtra("failure");
			String onSucceed = request.resolveValue("success");
			String message_success = request.getExtra("success");
			String src = request.resolveText("src");
			String dest = request.resolveText("dest");
			String onProgress = request.resolveValue("progress");
			String progressExtra = request.getExtra("progress");
			if (progressExtra != null) {
				Settings.setValue("madl:info", progressExtra, false);
			}
			String onContinue = request.resolveValue("continue");
			String target = ScreenNavigator.anchorUrl("home");

			if (onContinue == null) {
				try {
					// Defaults the continue target to the current page; home is used if that page
					// cannot be resolved.
					onContinue = ActionDispatcher.resolveUri(returnModel
							.createCommand());
				} catch (MaxException e) {
					onContinue = target;
				}
			}

			// The appear and sec-s screens are not valid places to continue, so they are mapped to
			// home and startup.
			if (ScreenNavigator.anchorUrl("appear").equals(onContinue)) {
				onContinue = target;
			} else if (ScreenNavigator.anchorUrl("sec-s").equals(onContinue)) {
				onContinue = ScreenNavigator.anchorUrl("startup");
			}
			idle = true;

			// Checks the user permission
			if (action.equals("start") || action.equals("sendStatus")) {
				if (Settings.permissionsEnabled) {
					waitForUserChoice("max:sec:i");
					if ("no".equals(AppSettings
							.readSetting("max:sec:i"))) {
						if (onContinue != null
								&& onContinue.equals(ScreenNavigator
										.anchorUrl("startup"))) {
							onContinue = ScreenNavigator.anchorUrl("home");
						}
						ActionDispatcher.enqueue(screens.obtainOpenAddress(onContinue));
						return;
					}
				}
			} else {
				// Cancels the running download
				if (action.equals("cancel")) {
					idle = true;
					// navigateBack runs only when a transfer was actually cancelled.
					if (http.cancel(true)) {
						navigateBack();
					}
				}
				return;
			}

			// The label lets sendStatus break out to the success handling below after the finally
			// block has re-enabled keys.
			download: try {
				KeyHandler.setEnabled(false);

				// Sends download status information
				if (action.equals("sendStatus")) {
					int status = 0;
					if (request.resolveText("status") == null) {
						// Without a status parameter, the code is taken after the last '=' in src.
						// For example, "...?code=906" gives 906. A non-numeric tail throws
						// NumberFormatException.
						String num = src.substring(src.lastIndexOf('=') + 1);
						status = Integer.parseInt(num);
					} else {
						status = Integer.parseInt(request.resolveText("status"));
					}
					checkInstallResult(status);
					pending = false;
					try {
						http.clearCookies();
					} catch (Exception e1) {
					}
					break download;
				}

				// A descriptor from an earlier round survives only while an install is in
				// progress.
				if (!busy) {
					descriptor = null;
				}
				if (returnModel == null
						|| ScreenNavigator.anchorUrl("message").equals(
								returnModel.createCommand())) {
					onContinue = ScreenNavigator.anchorUrl("home");
				}

				if (onProgress == null) {
					if (name.equals("action://downloader")) {
						onProgress = ScreenNavigator.anchorUrl("download");
					} else if (name.equals("action://dl-subscribe")) {
						onProgress = ScreenNavigator.anchorUrl("subscribe");
					} else if (name.equals("action://dl-unsubscribe")) {
						onProgress = ScreenNavigator.anchorUrl("unsubscribe");
					}
				}

				// Checks that the content source URL is set
				if (src == null || src.trim().length() == 0) {
					MaxException error = new MaxException(210);
					Settings.setValue("madl:error", error
							.getFullMessage(), false);
					reportError(onFail, message_failure, error);
					return;
				}

				readCancellation();
				statusText = onProgress;

				// Shows information on the downloading process
				if (onProgress != null) {
					ActionDispatcher.enqueue(screens.obtainOpenAddress(onProgress));
				} else {
					ActionDispatcher.enqueue(screens.obtainInfoMessage(progressExtra));
				}

				if (pending) {
					descriptor = null;
				}
				if (dest == null) {
					// Defaults dest to the last path segment of src, for example "app.jad".
					dest = src.substring(src.lastIndexOf('/') + 1, src.length());
				}
				byte[] post = null;
				contentType = http.getContentType();
				// Downloads the object of a loaded descriptor
				if (descriptor != null) {
					if (contentType
							.equals("text/vnd.sun.j2me.app-descriptor")
							|| getFileExtension(dest).equals(
									MediaTypes
											.getExtension("application/java-archive"))) {
						downloadJar(descriptorUrl);
					} else {
						post = http.downloadToFile(src, dest, descriptor
								.getNames(), 0);
					}
					try {
						responseType = http.getContentType();
						// Code 900 only notifies success and does not throw, so this catch is
						// normally not entered.
						checkInstallResult(900);
					} catch (MaxException e) {
						// It is corresponding to OK(200).
					}
				} else {
					post = http.downloadToFile(src, dest, null, 0);
					responseType = http.getContentType();
				}

				// Reads the content type of the downloaded data
				contentType = http.getContentType();

				// Loads the JAD descriptor
				if ("text/vnd.sun.j2me.app-descriptor"
						.equals(contentType)
						|| getFileExtension(dest).equals(
								MediaTypes
										.getExtension("text/vnd.sun.j2me.app-descriptor"))) {
					// A JAD arriving while a descriptor is still loaded is rejected with 1000,
					// which is handled silently below.
					installRoot = null;
					if (descriptor != null) {
						throw new MaxException(1000);
					}

					String javaApps = Settings.getLocalizedAppProperty("Dir-Java-Applications");

					// Checks the target directory
					if (dest != null) {
						String javaGames = Settings.getLocalizedAppProperty("Dir-Java-Games");
						// The install root follows the dest prefix "Applications" or "Games";
						// anything else falls back to the applications directory.
						if (dest.startsWith("Applications")) {
							installRoot = javaApps;
						} else if (dest.startsWith("Games")) {
							installRoot = javaGames;
						}
					}

					if (installRoot == null) {
						installRoot = new StringBuffer().append(javaApps)
								.append("/").toString();
					}

					// Overrides the caller's success target so that the loaded descriptor is
					// processed next.
					onSucceed = ScreenNavigator.anchorUrl("maxProcessDD");
					descriptorUrl = src;
					loadJad(post, currentModel);

					// Loads the OMA download descriptor
				} else if ("application/vnd.oma.dd+xml".equals(contentType)) {
					// An OMA descriptor may replace a loaded one only while pending is set.
					if (descriptor != null && !pending) {
						throw new MaxException(1000);
					}

					onSucceed = ScreenNavigator.anchorUrl("maxProcessDD");
					loadDdXml(post, currentModel);

					// Displays the downloaded MADL content
				} else if (new MadlTokens().getBmadlMimeType().equals(
						contentType)
						|| new MadlTokens().getXmadlMimeType().equals(
								contentType)) {
					showProgress(AppSettings
							.getString(4));
					ResponseData data = new ResponseData();
					data.setBytes(post);
					data.setName(contentType);
					data.setUrl(src);
					ContentController.getInstance().setSource(data);
					com.siemens.ct.max.controller.Request pair;

					// Resolves the return target
					Command returnTarget = currentModel.createCommand();
					// Content opened from the sec-s screen returns to startup instead of sec-s.
					if ("sec-s".equals(currentModel.getId())) {
						returnTarget = ScreenNavigator.linkTo("startup");
					}

					// Displays the MADL content
					pair = RequestPool.getInstance().obtainPair(returnTarget,
							new Command(src, src));
					ActionDispatcher.enqueue(pair);
					return;

					// Installs color skin on the device
				} else if ("application/vnd.mask".equals(contentType)) {
					showProgress(AppSettings
							.getString(21));
					// A true result goes to the success path, which defaults to the skin chooser.
					// False shows a 700 error screen.
					if (SkinManager.deleteSkinFile(dest)) {
						if (onSucceed == null) {
							onSucceed = ScreenNavigator.anchorUrl("skinChooser");
						}
					} else {
						MaxException error = new MaxException(700);
						Page screen = ScreenNavigator.getInstance()
								.buildError(error, returnModel.createCommand());
						screen.setMedia(AppSettings.getString(52));
						ActionDispatcher.enqueue(screens.obtainPage(screen));
						return;
					}

					// Extracts downloaded ZIP archive
				} else if ("application/zip".equals(contentType)) {
					try {
						// The archive file is deleted after extraction, so only the extracted
						// files remain.
						ResourceArchive.extractZip("file:///"
								+ SmsHttpClient.getSavedPath());
						FileConnection conn = (FileConnection) Connector
								.open("file:///" + SmsHttpClient.getSavedPath());
						if (conn.exists()) {
							conn.delete();
						}
						conn.close();
					} catch (IOException e) {
						Page error = ScreenNavigator.getInstance().buildError(
								new MaxException(230),
								returnModel.createCommand());
						ActionDispatcher.enqueue(screens.obtainPage(error));
						return;
					} catch (MaxException e) {
						Page error = ScreenNavigator.getInstance().buildError(
								e, returnModel.createCommand());
						ActionDispatcher.enqueue(screens.obtainPage(error));
						return;
					}
				}
			} catch (MaxException e) {
				// 1000 ends the round quietly. If an install was in progress it is reported as 902
				// and the descriptor state is reset. Cookies are cleared either way.
				if (e.getErrorCode() == 1000) {
					if (busy) {
						try {
							checkInstallResult(902);
						} catch (MaxException e1) {
						}
						descriptor = null;
						busy = false;
						pending = false;
					}
					try {
						http.clearCookies();
					} catch (Exception e1) {
					}
					return;
				}

				// 800 leads back to the cancellation target instead of an error screen.
				if (e.getErrorCode() == 800) {
					navigateBack();
					return;
				}

				// Reports object not found error when loading java app
				if (busy && e.getErrorCode() == 404) {
					try {
						pending = false;
						checkInstallResult(954);
					} catch (MaxException e1) {
					} finally {
						openScreenWithText(ScreenNavigator
								.linkTo("error-detail"),
								"Object not found on server!");
					}
					return;
				}

				// Report installation errors
				if (busy
						&& (e.getErrorCode() == 810
								|| e.getErrorCode() == 812
								|| e.getErrorCode() == 811 
								|| e.getErrorCode() == 222)) {
					reportDownloadError(e);
					return;
				}

				if (e.getErrorCode() == 223) {
					reportDownloadError(e);
					return;
				}

				// Opens the source URL in the browser
				if (e.getErrorCode() == 224) {
					// 224 hands src to the platform browser, returning to returnModel if that
					// fails.
					request.putText("uri", src);
					currentModel = returnModel;
					openUri();
					return;
				}

				// 225 resets the install state without showing anything.
				if (e.getErrorCode() == 225) {
					descriptor = null;
					busy = false;
					pending = false;
					return;
				}

				// 105 continues to onContinue under a loading screen instead of reporting an
				// error.
				if (e.getErrorCode() == 105) {
					ActionDispatcher.enqueue(screens.obtainOpenAddress(onContinue));
					MainCanvas.getInstance().showLoading();
					return;
				} else {
					Settings.setValue("madl:error", e.getFullMessage(),
							false);
				}
				reportError(onFail, message_failure, e);
				return;
			} finally {
				KeyHandler.setEnabled(true);
			}

			// Download part is finished successfully
			if (onSucceed == null) {
				// A successful round ends any install in progress.
				if (busy) {
					descriptor = null;
					busy = false;
					pending = false;
				}

				// Download completed successfully
				if (name.equals("action://downloader")
						&& !action.equals("sendStatus")) {
					String msg = AppSettings
							.getString(26);
					Page screen = ScreenNavigator.getInstance()
							.buildDownloadResult(returnModel.createCommand(),
									responseType, msg, http.getSavedUrl());
					ActionDispatcher.enqueue(screens.obtainPage(screen));
					return;
					
				// Report Subscription Download success
				} else if (name.equals("action://downloader")
						&& action.equals("sendStatus")) {


					ActionDispatcher.enqueue(screens.obtainPage(returnModel));
					return;
					
				// Sends subscribe success information
				} else if (name.equals("action://dl-subscribe")) {
					message_success = AppSettings
							.getString(24);
					Settings.setValue("max:subscribtion", "true", false);
					onSucceed = ScreenNavigator.anchorUrl("home");

					// Sends unsubscribe successful information
				} else if (name.equals("action://dl-unsubscribe")) {
					message_success = AppSettings
							.getString(25);
					Settings.setValue("max:subscribtion", "false", false);
					onSucceed = ScreenNavigator.anchorUrl("home");
				}

				// Operation executed successfully
			} else {
				if (message_success != null) {
					Settings.setValue("madl:info", message_success, false);
				}
			}

			if (onSucceed != null) {
				ActionDispatcher.enqueue(screens.obtainOpenAddress(onSucceed));
			} else {
				ActionDispatcher.enqueue(screens.obtainInfoMessage(message_success));
			}
		}
	}

	/**
	 * Reports download action error.
	 * 
	 * @param error
	 *            The exception object.
	 */
	private void reportDownloadError(MaxException error) {
		// getDescriptorModel dereferences descriptor, so it must be called before descriptor is
		// cleared below.
		Page page = ScreenNavigator.getInstance().buildError(error,
				getDescriptorModel());

		descriptor = null;
		busy = false;
		pending = false;
		page.setMedia(error.getDescription());
		ActionDispatcher.enqueue(screens.obtainPage(page));
	}

	/**
	 * Displays screen with the progress bar while content is loading.
	 * 
	 * @param message
	 *            The information message displayed above the progress bar.
	 */
	private void showProgress(String message) {
		MainCanvas canvas = MainCanvas.getInstance();
		canvas.onHide();
		canvas.showText(message);
	}

	/**
	 * Waits for user choice if needed.
	 * 
	 * @param property
	 *            The user preference name.
	 */
	private synchronized void waitForUserChoice(String property) {
		String value = AppSettings.readSetting(property);

		if ("no".equals(value) || "once".equals(value)) {
			Page prompt;
			if (property.equals("max:sec:i")) {
				prompt = ScreenNavigator.getInstance().secInScreen();
			} else {
				prompt = ScreenNavigator.getInstance().secSmsScreen();
			}
			prompt.setVisible(false);
			ActionDispatcher.enqueue(screens.obtainPage(prompt));

			synchronized (this) {
				try {
					// Blocks the action thread until resumeWaiting() calls notify(). The method
					// already holds this monitor, so the inner synchronized block just re-enters
					// it. Only the values "no" and "once" lead here; any other value returns at
					// once, and the caller then reads the setting again.
					wait();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Continues when confirm/disconfirm command is issued by user in cases when
	 * confirmation is needed.
	 */
	public synchronized void resumeWaiting() {
		// Wakes one thread parked in waitForUserChoice. A notify with no waiting thread is not
		// remembered, so this must follow the prompt that the waiting thread enqueued.
		notify();
	}

	/**
	 * Indicates whether the action should be executed in a separate thread.
	 * 
	 * @param action
	 *            The action to be executed.
	 * @return True, if a separate thread should be used.
	 */
	public static boolean needsBackground(String action) {
		if (action.equals("action://downloader")
				|| action.equals("action://messenger")
				|| action.equals("action://dl-subscribe")
				|| action.equals("action://msg-subscriber")
				|| action.equals("action://dl-unsubscribe")
				|| action.equals("action://msg-unsubscriber")) {
			return true;
		} else {
			return false;
		}
	}

	public static String getStatusText() {
		return statusText;
	}

	public DescriptorBase getDescriptor() {
		return descriptor;
	}
}
