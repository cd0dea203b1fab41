package com.siemens.ct.max.controller;

import com.siemens.ct.max.AppSettings;
import com.siemens.ct.max.MaxException;
import com.siemens.ct.max.action.ActionRunner;
import com.siemens.ct.max.io.MediaTypes;
import com.siemens.ct.max.io.ResourceArchive;
import com.siemens.ct.max.io.SmsHttpClient;
import com.siemens.ct.max.message.MessageStore;
import com.siemens.ct.max.model.Command;
import com.siemens.ct.max.model.MenuItem;
import com.siemens.ct.max.model.Page;
import com.siemens.ct.max.model.Property;
import com.siemens.ct.max.ui.KeyHandler;
import com.siemens.ct.max.ui.MainCanvas;
import com.siemens.ct.max.ui.media.ImageItem;
import com.siemens.ct.max.ui.media.MediaGroup;
import com.siemens.ct.max.ui.media.PageGroup;
import com.siemens.ct.max.ui.media.PlainGroup;
import com.siemens.ct.max.ui.media.SkinItem;
import com.siemens.ct.max.ui.media.SpacerItem;
import com.siemens.ct.max.ui.media.TextItem;
import com.siemens.ct.max.ui.skin.SkinManager;
import com.siemens.ct.max.ui.skin.SoundPlayer;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The Screen factory. Produces MAX Model Pages(Ram-Screens) for different
 * application states. It returns Singelton pages for some states, which will be
 * reused whenever possible.
 * <p>
 * The Screens may be accessed by the primary Bind-Strategy. It provides only
 * static URLs.
 */

public class ScreenNavigator {

	private static boolean subscribed;

	private static ScreenNavigator instance;

	private static CachedContent rootScreen;

	private Page homeScreen;

	private Page appearScreen;

	private Page disappearScreen;

	private Page exitScreen;

	private Page infoMessageScreen;

	private Page questionScreen;

	private Page errorScreen;

	private Page errorDetailScreen;

	private String errorDetail;

	private Page newMessageScreen;

	private Page settingsScreen;

	private Page skinChooserScreen;

	private Page downloadScreen;

	private Page dlSuccessScreen;

	private Page infoDlScreen;
	/** The content kind of the download that dlSuccessScreen was built for (an install-notify GET follows it). */
	private byte downloadCode;

	private Page subscribeScreen;

	private Page unsubscribeScreen;

	private Page smsScreen;

	private Page secInScreen;

	private Page secSmsScreen;

	private Page pageScreen;

	private Page overwriteScreen;

	private MenuItem primaryCommand;

	private MenuItem leftCommand;

	private MenuItem centerCommand;

	private MenuItem rightCommand;

	private MenuItem infoCommand;

	private boolean minimalHome;

	private ScreenNavigator() {}

	/**
	 * The static fields are initialized only on the first call. Later calls return the same
	 * navigator, root screen and subscription flag.
	 */
	public static ScreenNavigator getInstance() {
		if (instance == null) {
			instance = new ScreenNavigator();
			subscribed = false;
			rootScreen = new CachedContent();
			rootScreen.setUrl(ScreenNavigator.getBaseUrl());
		}
		return instance;
	}

	/**
	 * Returns a Screen present in this Navigation for a Title.
	 * 
	 * @return Page a Screen to be displayed.
	 * @param state
	 *            String an identifier that marks the screen that should be
	 *            returned.
	 * @param local
	 *            boolean if true the Resulting screen is fabricated locally if
	 *            false a screen is created from remote content.
	 * @exception com.siemens.ct.max.MaxException
	 */
	public Page getScreen(String state, boolean local) throws MaxException {
		// The order of these suffix tests matters: "disappear" also ends with "appear", so it has
		// to be matched here, before the remote "appear" test below.
		if (state.endsWith("home")) {
			return homeScreen();
		} else if (state.endsWith("download")) {
			return downloadScreen();
		} else if (state.endsWith("sms")) {
			return smsScreen();
		} else if (state.endsWith("settings")) {
			return settingsScreen();
		} else if (state.endsWith("help")) {
			return buildPage("help", AppSettings.getString(95), new String[]{AppSettings.getString(16)}, linkTo("info"), AppSettings.getString(81), linkTo("home"), null, null, null, null);
		} else if (state.endsWith("disappear")) {
			return disappearScreen();
		} else if (state.endsWith("skinChooser")) {
			return skinChooserScreen();
		}

		// Callers asking for a local screen get null for every state that needs remote content or
		// runtime data, rather than falling through to the error screen.
		if (local) {
			return null;
		}

		/* remote pages */
		if (state.endsWith("appear")) {
			return appearScreen();
		} else if (state.endsWith("exit")) {
			return exitScreen();
		} else if (state.endsWith("info-message")) {
			return infoMessageScreen("");
		} else if (state.endsWith("sec-i")) {
			return secInScreen();
		} else if (state.endsWith("sec-s")) {
			return secSmsScreen();
		} else if (state.endsWith("unsubscribe")) {
			// This test must stay before the "subscribe" test, because "unsubscribe" also ends
			// with "subscribe" and would otherwise open the subscribe screen.
			return unsubscribeScreen();
		} else if (state.endsWith("subscribe")) {
			return subscribeScreen();
		} else if (state.endsWith("startup")) {
			return startupScreen();
		} else if (state.endsWith("info")) {
			return buildPage("info", AppSettings.getString(93), null, linkTo("home"), AppSettings.getString(95), linkTo("help"), AppSettings.getString(94), linkTo("legal"), AppSettings.getString(97), linkTo("about"));
		} else if (state.endsWith("legal")) {
			return buildPage("legal", AppSettings.getString(94), new String[]{AppSettings.getString(15)}, linkTo("info"), AppSettings.getString(81), linkTo("home"), null, null, null, null);
		} else if (state.endsWith("info-sub")) {
			return buildPage("info-sub", AppSettings.getString(93), new String[]{AppSettings.getString(132)}, linkTo("list"), AppSettings.getString(81), linkTo("list"), null, null, null, null);
		} else if (state.endsWith("about")) {
			// MIDlet-Version
			String version = AppSettings.replaceParam(AppSettings.getString(46), AppSettings.readSetting("MIDlet-Version"));

			// microedition.platform
			String platform = AppSettings.replaceParam(AppSettings.getString(47), AppSettings.readSetting("microedition.platform"));

			// com.siemens.OSVersion
			String firmware = AppSettings.replaceParam(AppSettings.getString(48), AppSettings.readSetting("com.siemens.OSVersion"));

			// com.siemens.mp.theme
			String theme = AppSettings.replaceParam(AppSettings.getString(133), AppSettings.readSetting("com.siemens.mp.theme"));

			// buildPage fills and returns the shared pageScreen, so this branch and the
			// "clearCache" branch read pageScreen directly afterwards.
			buildPage("about", AppSettings.getString(97), new String[]{version, platform, firmware, theme, AppSettings.getString(17)}, linkTo("info"), AppSettings.getString(81), linkTo("home"), null, null, null, null);
			pageScreen.setEnabled(true);
			return pageScreen;
		} else if (state.endsWith("clearCache")) {
			buildPage("clearCache", AppSettings.getString(98), new String[]{AppSettings.getString(13)}, linkTo("settings"), AppSettings.getString(79), linkTo("settings"), AppSettings.getString(80), linkTo("settings"), null, null);
			// The clear handler is attached to the confirm item, which is looked up by its label.
			// It has to be added after buildPage, because buildPage clears the handlers of the
			// shared items.
			Property handler = new Property("action://cache", "clear");
			pageScreen.findChild(AppSettings.getString(79)).addHandler(handler);
			return pageScreen;
		} else if (state.endsWith("error-detail")) {
			if (errorDetail != null) {
				errorScreen.setMedia(new String[]{errorDetail});
			}
			return errorDetailScreen;
		} else if (state.endsWith("error")) {
			return errorScreen;
		} else if (state.endsWith("view")) {
			return viewScreen();
		} else if (state.endsWith("maxViewDD")) {
			KeyHandler.setEnabled(true);
			// The descriptor lines come from the descriptor that ActionRunner currently holds, and
			// the default command moves on to "maxProcessDD".
			Page page = buildDownloadPage("maxViewDD", ActionRunner.getInstance().getDescriptor().getDisplayInfo(), linkTo("maxProcessDD"));
			page.setEnabled(true);
			return page;

		} else if (state.endsWith("maxProcessDD")) {
			KeyHandler.setEnabled(false);
			// The page keeps the id "maxViewDD" and has no default command. Key input is switched
			// off above while the descriptor is processed.
			Page page = buildDownloadPage("maxViewDD", new String[]{AppSettings.getString(37)}, null);

			System.out.println("state.graphicsIsUserControlled(): " + page.isEnabled());

			int size = ActionRunner.getInstance().getDescriptor().getCount();
			if (size != 0) {
				page.setMedia((String)null);
			}

			page.setEnabled(false);
			// The descriptor is reset only after its size has been read, so the next download
			// descriptor starts empty.
			ActionRunner.getInstance().getDescriptor().reset();
			return page;
		} else if (state.endsWith("skinDeleter")) {
			return skinDeleterScreen();
		} else if (state.endsWith("dl-success")) {
			return dlSuccessScreen;
		} else if (state.indexOf("skinHandler") != -1) {
			return buildSkinHandler(state);
		} else if (state.endsWith("info-dl")) {
			return infoDlScreen();
		}
		/*
		 * Check whether the state is a message. The scheme is message or
		 * subscription.
		 */
		Page result = MessageStore.getInstance().resolveScreen(state);
		if (result != null) {
			return result;
		}
		// We have received a screen we do not know of or can not build,
		// so we map the unknown screen to an error screen.
		return buildError(new com.siemens.ct.max.MaxException(510, state), null);

	}

	/**
	 * Handles the Screen-Building of a download descriptor page.
	 * 
	 * @param id
	 *            String
	 * @param media
	 *            String[]
	 * @param left
	 *            Command
	 */
	private Page buildDownloadPage(String id, String[] media, Command left) {
		// The download page is built on the shared pageScreen. Its three option commands are
		// appended after buildPage, because buildPage clears all children first.
		Page page = buildPage(id, AppSettings.getString(93), media, left, null, null, null, null, null, null);
		// The first option starts the download of the descriptor's "objectURI" and goes to the
		// info message on cancellation.
		addOptionCommand(page, AppSettings.getString(34), null, null, null, anchorUrl("info-message"), "action://downloader", "start", "src", ActionRunner.getInstance().getDescriptor().getProperty("objectURI"));
		addOptionCommand(page, AppSettings.getString(36), linkTo("maxViewDD"), null, null, null, null, null, null, null);
		// The third option sends status 902 to the downloader and opens the descriptor model.
		addOptionCommand(page, AppSettings.getString(35), ActionRunner.getInstance().getDescriptorModel(), null, null, null, "action://downloader", "sendStatus", "status", Integer.toString(902));
		return page;
	}

	/**
	 * Compiles a new Page under the Id an URL and binds the menu commands.
	 * 
	 * @return Page
	 * @param id
	 *            String
	 * @param url
	 *            String
	 * @param media
	 *            String[]
	 * @param defaultCommand
	 * @param leftLabel
	 * @param leftCommand
	 * @param centralLabel
	 * @param centerCommand
	 * @param rightLabel
	 * @param rightCommand
	 */
	public Page buildPage(String id, String url, String[] media, Command defaultCommand, String leftLabel, Command leftCommand, String centralLabel, Command centerCommand, String rightLabel, Command rightCommand) {
		// One Page and one set of menu items are created once and reused by every buildPage call.
		// A page returned earlier is therefore overwritten by the next call.
		if (pageScreen == null) {
			pageScreen = new Page("", rootScreen);
			primaryCommand = new MenuItem((byte) 3, null, null);
			pageScreen.setHomeItem(primaryCommand);
			this.leftCommand = new MenuItem((byte) 2, null, null);
			this.centerCommand = new MenuItem((byte) 2, null, null);
			this.rightCommand = new MenuItem((byte) 2, null, null);
		}
		pageScreen.setId(id);
		pageScreen.setUrl(url);
		pageScreen.setMedia(media);

		// Handlers are cleared on every call so that handlers added for an earlier page do not
		// fire on the new one.
		primaryCommand.clearHandlers();
		primaryCommand.setCommand(defaultCommand);

		// Children are cleared before the labelled items are added again. A null label leaves that
		// item off the page.
		pageScreen.clearChildren();
		pageScreen.setEnabled(true);

		this.leftCommand.clearHandlers();
		if (leftLabel != null) {
			this.leftCommand.setType((byte) 2);
			this.leftCommand.setName(leftLabel);
			this.leftCommand.setCommand(leftCommand);
			pageScreen.addChild(this.leftCommand);
		}

		this.centerCommand.clearHandlers();
		if (centralLabel != null) {
			this.centerCommand.setType((byte) 2);
			this.centerCommand.setName(centralLabel);
			this.centerCommand.setCommand(centerCommand);
			pageScreen.addChild(this.centerCommand);
		}

		this.rightCommand.clearHandlers();
		if (rightLabel != null) {
			this.centerCommand.setType((byte) 2);
			this.rightCommand.setName(rightLabel);
			this.rightCommand.setCommand(rightCommand);
			pageScreen.addChild(this.rightCommand);
		}
		return pageScreen;
	}

	/**
	 * Build the Possibility to accomplish or discard a skin selection.
	 * 
	 * @param state
	 *            String
	 * @return Page
	 */
	public Page buildSkinHandler(String state) {
		// The state must hold two '&' characters: "...skinHandler&ocean&standard" gives the skinId
		// "ocean". Without the second '&', substring throws.
		int skinIdStart = state.indexOf('&');
		String token = state.substring(skinIdStart+1);
		int skinIdEnd = token.indexOf('&');
		final String skinId = token.substring(0,skinIdEnd);
		String label = SkinManager.getInitialSkinName();

		String centerLabel = null;
		Command centerCommand = null;
		// Only custom skins get the delete option. Built-in skins show just the confirm item.
		if (SkinManager.isCustomSkin(skinId)) {
			centerLabel = AppSettings.getString(71);
			centerCommand = linkTo("skinDeleter");
		}
		buildPage("skinHandler", AppSettings.getString(68), null, linkTo("skinChooser"), AppSettings.getString(128), linkTo("skinChooser"), centerLabel, centerCommand, null, null);
		// These handlers are added after buildPage, because buildPage clears them. The confirm
		// item activates the chosen skin, and the default command restores the initial skin.
		leftCommand.addHandler(new Property("action://skinActivator", skinId));
		primaryCommand.addHandler(new Property("action://skinChanger", label));
		return pageScreen;
	}

	/**
	 * Builds the confirmation page for deleting a skin.
	 * 
	 * @return Page
	 */
	public Page skinDeleterScreen() {
		// This reuses the id "skinHandler" and the shared pageScreen. All three commands lead back
		// to the skin chooser.
		buildPage("skinHandler", AppSettings.getString(68), null, linkTo("skinChooser"), AppSettings.getString(79), linkTo("skinChooser"), AppSettings.getString(80), linkTo("skinChooser"), null, null);
		pageScreen.setMedia(AppSettings.getString(18));
		leftCommand.addHandler(new Property("action://skinDeleter", null));
		// The type is set after buildPage, because buildPage always resets the left item to type
		// 2.
		leftCommand.setType((byte) 1);
		return pageScreen;
	}

	/**
	 * Builds the page asking whether an existing download should be
	 * overwritten.
	 * 
	 * @param inputLabel
	 *            String
	 * @return Page
	 */
	public Page overwriteScreen(String inputLabel) {
		// The two items are built once. They differ only in their "max:fo" parameter, true for the
		// confirm label and false for the deny label.
		if (overwriteScreen == null) {
			overwriteScreen = new Page("overwrite", rootScreen);
			MenuItem menuitem = new MenuItem((byte) 2, AppSettings.getString(79), linkTo("home"));
			menuitem.putParam("max:fo", "true");
			menuitem.setCommand(linkTo("home"));
			overwriteScreen.addChild(menuitem);
			menuitem = new MenuItem((byte) 2, AppSettings.getString(80), linkTo("home"));
			menuitem.putParam("max:fo", "false");
			menuitem.setCommand(linkTo("home"));
			overwriteScreen.addChild(menuitem);
			overwriteScreen.setEnabled(true);
		}
		// Spaces are escaped before the label is placed into the message, so "my song.mid" becomes
		// "my%20song.mid".
		String url = AppSettings.replaceToken(inputLabel, " ", "%20");
		overwriteScreen.setMedia(AppSettings.replaceParam(AppSettings.getString(130), url));
		return overwriteScreen;
	}

	/**
	 * Creates the skin chooser screen, containing an entry for each available
	 * skin. This screen is either built or updated during every call.
	 * 
	 * @return Page vom Typ Page
	 */
	public Page skinChooserScreen() {
		// The progress range is set before the skin list is loaded.
		MainCanvas.getInstance().setProgressLimitStep(0, 100, 4);
		if (skinChooserScreen == null) {
			skinChooserScreen = new Page("skinChooser", AppSettings.getString(68), rootScreen);
			skinChooserScreen.setWidth(320);
			skinChooserScreen.setHomeItem(new MenuItem((byte) 3, null, linkTo("settings")));
		}
		// The chooser's children are rebuilt on every call so that skins added or deleted since
		// the last visit show up.
		skinChooserScreen.clearChildren();
		SkinManager.loadStandardSkin();
		String skins[] = SkinManager.listSkins();

		// The download option appears only when no standard skin is installed and a download label
		// is known.
		if (!SkinManager.isStandardFound()) {
			String dlLabel = SkinManager.getStandardSkinLabel();
			if (dlLabel != null) {
				MenuItem option = new MenuItem((byte) 2, AppSettings.getString(99), null);
				Property dlHandler = new Property("action://downloader", "start");
				dlHandler.putText("src", dlLabel);
				option.addHandler(dlHandler);
				skinChooserScreen.addChild(option);
			}
		}

		MenuItem items[] = new MenuItem[skins.length];
		String currentSkin = SkinManager.getInitialSkinName();
		// "minimal", "standard" and "theme" get localized names. Any other skin is shown under its
		// raw name. A standard skin without a name falls back to a fixed string.
		for (int i = 0; i < skins.length; i++) {
			String s;
			if (skins[i].equals("minimal")) {
				s = AppSettings.getString(90);
			} else if (skins[i].equals("standard")) {
				s = SkinManager.getStandardSkinName();
				if (s == null) {
					s = AppSettings.getString(92);
				}
			} else if (skins[i].equals("theme")) {
				s = AppSettings.getString(112);
			} else {
				s = skins[i];
			}
			// The link encodes "skinHandler&<skin>&<current>", which is the format
			// buildSkinHandler parses.
			items[i] = new MenuItem((byte) 15, s, linkTo("skinHandler&" + skins[i] + '&' + currentSkin), "max:skin", skins[i]);
			items[i].addHandler(new Property("action://skinChanger", s));
			skinChooserScreen.addChild(items[i]);
		}
		MainCanvas.getInstance().setLightOn(false);

		return skinChooserScreen;
	}

	/**
	 * Creates a Screen for Exit.
	 * 
	 * @return Page
	 */
	public Page exitScreen() {
		if (exitScreen == null) {
			exitScreen = new Page("exit", rootScreen);
			Property property = new Property("action://exiter", "exit");
			// The exit screen carries no items. Its exiter attribute runs the exit.
			exitScreen.addAttribute(property);
		}
		return exitScreen;
	}

	/**
	 * Creates the download progress screen and binds the cancel command.
	 * 
	 * @return Page
	 */
	public Page downloadScreen() {
		if (downloadScreen == null) {
			downloadScreen = new Page("download", AppSettings.getString(66), rootScreen);
			downloadScreen.setWidth(360);
			MediaGroup mediaGroup = new PlainGroup();
			mediaGroup.add(new TextItem(AppSettings.getString(19)));
			// The spacer is one line of the plain font high.
			mediaGroup.add(new SpacerItem(AppSettings.plainFont.getHeight()));
			downloadScreen.setMedia(mediaGroup);
			Property attribute = new Property("action://downloader", "cancel");
			// On cancellation the downloader goes to the info-message screen with the cancel text.
			attribute.putValueWithExtra("cancellation", "info-message", AppSettings.getString(28));
			MenuItem command = new MenuItem((byte) 1, AppSettings.getString(70), null);
			command.addHandler(attribute);
			downloadScreen.addChild(command);
		}
		return downloadScreen;
	}

	/**
	 * Creates the subscribe progress screen and binds the cancel command.
	 * 
	 * @return Page
	 */
	public Page subscribeScreen() {
		if (subscribeScreen == null) {
			// The subscribe and unsubscribe screens also use the page id "download". Only the
			// cached field and the action zone tell them apart.
			subscribeScreen = new Page("download", AppSettings.getString(86), rootScreen);
			subscribeScreen.setWidth(360);
			MediaGroup mediaGroup = new PlainGroup();
			mediaGroup.add(new TextItem(AppSettings.getString(22)));
			mediaGroup.add(new SpacerItem());
			subscribeScreen.setMedia(mediaGroup);
			Property attribute = new Property("action://dl-subscribe", "cancel");
			attribute.putValueWithExtra("cancellation", "info-message", AppSettings.getString(29));
			MenuItem command = new MenuItem((byte) 1, AppSettings.getString(70), null);
			command.addHandler(attribute);
			subscribeScreen.addChild(command);
		}
		return subscribeScreen;
	}

	/**
	 * Creates the unsubscribe progress screen and binds the cancel command.
	 * 
	 * @return Page
	 */
	public Page unsubscribeScreen() {
		if (unsubscribeScreen == null) {
			unsubscribeScreen = new Page("download", AppSettings.getString(87), rootScreen);
			unsubscribeScreen.setWidth(360);
			MediaGroup mediaGroup = new PlainGroup();
			mediaGroup.add(new TextItem(AppSettings.getString(23)));
			mediaGroup.add(new SpacerItem());
			unsubscribeScreen.setMedia(mediaGroup);
			Property attribute = new Property("action://dl-unsubscribe", "cancel");
			attribute.putValueWithExtra("cancellation", "info-message", AppSettings.getString(30));
			MenuItem command = new MenuItem((byte) 1, AppSettings.getString(70), null);
			command.addHandler(attribute);
			unsubscribeScreen.addChild(command);
		}
		return unsubscribeScreen;
	}

	/**
	 * Creates the SMS screen.
	 * 
	 * @return Page
	 */
	public Page smsScreen() {
		if (smsScreen == null) {
			smsScreen = new Page("sms", rootScreen);
			smsScreen.setWidth(320);
			smsScreen.setMedia(AppSettings.getString(20));
			smsScreen.setPosition(1);
		}
		return smsScreen;
	}

	/**
	 * Present the security call.
	 * 
	 * @return Page
	 */
	public Page secInScreen() {
		if (secInScreen == null) {
			secInScreen = new Page("sec-i", rootScreen);
			secInScreen.setWidth(320);
			secInScreen.setMedia(AppSettings.getString(42));
			// All four items write the same key "max:sec:i". Only the value differs: once,
			// session, always or no.
			secInScreen.addChild(new MenuItem((byte) 6, AppSettings.getString(120), "max:sec:i", "once"));
			secInScreen.addChild(new MenuItem((byte) 6, AppSettings.getString(121), "max:sec:i", "session"));
			secInScreen.addChild(new MenuItem((byte) 6, AppSettings.getString(122), "max:sec:i", "always"));
			secInScreen.addChild(new MenuItem((byte) 6, AppSettings.getString(124), "max:sec:i", "no"));
			secInScreen.setPosition(2);
		}
		return secInScreen;
	}

	/**
	 * Present the security call.
	 * 
	 * @return Page
	 */
	public Page secSmsScreen() {
		if (secSmsScreen == null) {
			secSmsScreen = new Page("sec-s", rootScreen);
			secSmsScreen.setWidth(320);
			secSmsScreen.setMedia(AppSettings.getString(43));
			// This is the same set of choices as secInScreen, but stored under the key
			// "max:sec:sms".
			secSmsScreen.addChild(new MenuItem((byte) 6, AppSettings.getString(120), "max:sec:sms", "once"));
			secSmsScreen.addChild(new MenuItem((byte) 6, AppSettings.getString(121), "max:sec:sms", "session"));
			secSmsScreen.addChild(new MenuItem((byte) 6, AppSettings.getString(122), "max:sec:sms", "always"));
			secSmsScreen.addChild(new MenuItem((byte) 6, AppSettings.getString(124), "max:sec:sms", "no"));
			secSmsScreen.setPosition(2);
		}
		return secSmsScreen;
	}

	/**
	 * Creates the error screen for an exception and, if a full message is
	 * available, the matching detail screen.
	 * 
	 * @return Page
	 */
	public Page buildError(MaxException e, Command home) {
		// The detail is cleared first so that the detail of an earlier error is not shown for an
		// exception without one. A null exception yields only the generic message.
		errorDetail = null;
		String description = null;
		if (e != null) {
			errorDetail = e.getDescription();
			description = e.getFullMessage();
		}

		if (errorScreen == null) {
			errorScreen = new Page("error", AppSettings.getString(72), rootScreen);
			errorScreen.setEnabled(true);
			errorScreen.setWidth(320);
		}

		errorScreen.clearChildren();
		if (anchorUrl("message").equals(home)) {
			// last screen was message => do not go back to the message!
			home = linkTo("home");
		}
		if (home != null) {
			// The target and title together are compared with absolute anchor URLs. An error
			// reached from the appear screen or a message returns home instead of re-entering that
			// screen.
			String s = home.getTarget() + home.getTitle();
			if (s.equals(anchorUrl("appear")) || s.equals(anchorUrl("message"))) {
				// last screen was appearance screen or message => do not go back to message, but home screen
				home = linkTo("home");
			}
		} else {
			// A missing home command defaults to the home screen.
			home = linkTo("home");
		}

		// The detail screen and its entry on the error screen exist only when the exception has a
		// full message. Its home item returns to the error screen.
		if (description != null) {
			if (errorDetailScreen == null) {
				errorDetailScreen = new Page("error-detail", AppSettings.getString(72), rootScreen);
				errorDetailScreen.setEnabled(true);
				errorDetailScreen.setWidth(320);
			}
			errorDetailScreen.clearChildren();
			errorDetailScreen.setMedia(new String[] {description});
			errorDetailScreen.setHomeItem(new MenuItem((byte) 3, null, linkTo("error")));
			errorScreen.addChild(new MenuItem((byte) 2, AppSettings.getString(93), linkTo("error-detail")));
			errorDetailScreen.addChild(new MenuItem((byte) 2, AppSettings.getString(81), home));
		}

		String errorMessage = AppSettings.getString(49);
		if (errorDetail != null) {
			errorScreen.setMedia(new String[] {errorMessage, errorDetail});
		} else {
			errorScreen.setMedia(new String[] {errorMessage});
		}
		// The back item is added last, so when the detail link is present it comes before the back
		// item.
		errorScreen.addChild(new MenuItem((byte) 2, AppSettings.getString(81), home));

		return errorScreen;
	}

	/**
	 * Creates a Screen for Questions.
	 * 
	 * @param question
	 *            String
	 * @param option1
	 *            String
	 * @param command1
	 *            Command
	 * @param option2
	 *            String
	 * @param command2
	 *            Command
	 * @return Page
	 */
	public Page buildQuestion(String question, String option1, Command command1, String option2, Command command2) {
		if (questionScreen == null) {
			questionScreen = new Page("question", AppSettings.getString(89), rootScreen);
			questionScreen.setEnabled(false);
			questionScreen.setWidth(320);
		}
		questionScreen.setMedia(new String[] {question});
		questionScreen.clearChildren();
		Page current = MainCanvas.getInstance().getCurrent();
		// The cancel item returns to the page that was current when the question was built.
		MenuItem cancelItem = new MenuItem((byte) 3, "", current.createCommand());
		if (option1 != null && command1 != null) {
			MenuItem menuitem1 = new MenuItem((byte) 20, option1, command1);
			questionScreen.addChild(menuitem1);
			// The cancel item becomes the home item only for the option whose label matches the
			// cancel text. An option is added only when both its label and its command are
			// present.
			if (AppSettings.getString(80).equals(option1)) {
				questionScreen.setHomeItem(cancelItem);
			}
		}

		if (option2 != null && command2 != null) {
			MenuItem menuitem2 = new MenuItem((byte) 20, option2, command2);
			questionScreen.addChild(menuitem2);
			if (AppSettings.getString(80).equals(option2)) {
				questionScreen.setHomeItem(cancelItem);
			}
		}
		return questionScreen;
	}

	/**
	 * Creates the info screen showing the given message.
	 * 
	 * @param message
	 *            String
	 * @return Page
	 */
	public Page infoMessageScreen(String message) {
		if (infoMessageScreen == null) {
			infoMessageScreen = new Page("info-message", AppSettings.getString(74), rootScreen);
			infoMessageScreen.setWidth(320);
			// One back item is created once and reused.
			infoCommand = new MenuItem((byte) 2, AppSettings.getString(81), linkTo("home"));
		}
		// It is re-added only when the page has no children, which keeps it from being duplicated
		// across calls.
		if (infoMessageScreen.getChildCount() == 0) {
			infoMessageScreen.addChild(infoCommand);
		}

		infoMessageScreen.setEnabled(false);
		infoMessageScreen.setMedia(message);
		return infoMessageScreen;
	}

	/**
	 * Creates Screen for new Messages.
	 * 
	 * @return Page
	 */
	public Page newMessageScreen() {
		if (newMessageScreen == null) {
			newMessageScreen = new Page("new-message", rootScreen);
			newMessageScreen.setMedia(new String[] {AppSettings.getString(0)});
			newMessageScreen.setWidth(340);
			newMessageScreen.setPosition(1);
		}
		return newMessageScreen;
	}

	/**
	 * Appear-Screen.
	 * 
	 * @return Page
	 */
	public Page appearScreen() {
		if (appearScreen == null) {
			appearScreen = new Page("appear", rootScreen);
			appearScreen.setWidth(300);
			appearScreen.setPosition(1);
		}
		return appearScreen;
	}

	/**
	 * disappear-Screen, whose back item leads to the exit screen.
	 * 
	 * @return Page
	 */
	public Page disappearScreen() {
		if (disappearScreen == null) {
			disappearScreen = new Page("disappear", rootScreen);
			disappearScreen.setWidth(310);
			MenuItem back = new MenuItem((byte) 4, null, linkTo("exit"));
			disappearScreen.setBackItem(back);
		}
		return disappearScreen;
	}

	/**
	 * Creates the startup screen, offering to subscribe via SMS.
	 * 
	 * @param back
	 *            the URL that points to the screen that is shown when the user
	 *            declines or presses the "back" button.
	 * @return Page
	 */
	public Page buildStartup(String back) {
		if (back == null) {
			back = anchorUrl("home");
		}
		Command backCommand = new Command(back, back);
		Page page = new Page("startup", AppSettings.getString(40), rootScreen);
		page.setWidth(320);
		page.setMedia(new String[] {AppSettings.getString(38)});
		MenuItem yesItem = new MenuItem((byte) 2, AppSettings.getString(79), linkTo("sms"));
		Property action = MessageStore.getInstance().createSubscriptionAction(true, back);
		if (action != null) {
			yesItem.addHandler(action);
		}
		page.addChild(yesItem);
		page.addChild(new MenuItem((byte) 2, AppSettings.getString(80), backCommand));
		page.setHomeItem(new MenuItem((byte) 3, "", backCommand));
		return page;
	}

	/**
	 * Creates the startup screen leading back to the home screen.
	 * 
	 * @return Page
	 */
	public Page startupScreen() {
		return buildStartup(null);
	}

	/**
	 * Creates the settings screen.
	 * 
	 * @return Page
	 */
	public Page settingsScreen() {
		if (settingsScreen == null) {
			settingsScreen = new Page("settings", AppSettings.getString(83), rootScreen);
			settingsScreen.setWidth(320);
			settingsScreen.addChild(new MenuItem((byte) 5, AppSettings.getString(84), "max:sound", AppSettings.readSetting("max:sound")));
			settingsScreen.addChild(new MenuItem((byte) 2, AppSettings.getString(68), linkTo("skinChooser")));
			settingsScreen.addChild(new MenuItem((byte) 2, AppSettings.getString(98), linkTo("clearCache")));
			MenuItem menuitem = new MenuItem((byte) 2, AppSettings.getString(131), linkTo("home"));
			menuitem.addHandler(new Property("action://reset", null));
			settingsScreen.addChild(menuitem);
			settingsScreen.setHomeItem(new MenuItem((byte) 3, null, linkTo("home")));
		}
		return settingsScreen;
	}

	/**
	 * Creates the Default-Home-Screen in MAX. Rebuilds it once messages are
	 * present.
	 * 
	 * @return Page
	 */
	public Page homeScreen() {
		int messageCount = MessageStore.getInstance().count();
		// The home screen is rebuilt when it has never been built, or when messages have arrived
		// while no subscription entry has been added yet. Once the list entry is added, later
		// calls reuse the page.
		if (homeScreen == null || ((!subscribed) && (messageCount > 0))) {
			homeScreen = new Page("home", AppSettings.getString(67), rootScreen);
			homeScreen.setWidth(320);
			// After resetHome the two intro lines are left out of every rebuilt home screen.
			if (!minimalHome) {
				String media[];
				media = new String[] {AppSettings.getString(10), AppSettings.getString(11)};
				homeScreen.setMedia(media);
			} else {
				homeScreen.setMedia((String[])null);
			}
			String label;
			String url;
			// The properties "Home-1" to "Home-19" are read. In "News,news.xml" the part before
			// the comma becomes the item text and the part after it the target. Entries without a
			// comma, or with an empty part, are skipped.
			for (int i = 1; i < 20; i++) {
				label = Settings.getLocalizedAppProperty("Home-" + i);
				if (label != null) {
					int j = label.indexOf(",");
					if (j != -1) {
						try {
							url = label.substring(0, j).trim();
							label = label.substring(j + 1).trim();
							if (((url != null) && (url.length() != 0)) && ((label != null) && (label.length() != 0))) {
								homeScreen.addChild(new MenuItem((byte) 2, url, new Command(label, label)));
							}
						} catch (RuntimeException e) {
							//this can not be as long as there are property values existent, the catch is as a dead end
						}
					}
				}
			}
			// Both spellings of the property name are accepted. The first one found wins.
			label = Settings.getLocalizedAppProperty("Subscription-On");
			if (label == null) {
				label = Settings.getLocalizedAppProperty("Subscribtion-On");
			}
			url = Settings.getLocalizedAppProperty("Subscription-Off");
			if (url == null) {
				url = Settings.getLocalizedAppProperty("Subscribtion-Off");
			}
			// The list entry appears when messages exist or when both subscription properties are
			// set.
			if (messageCount > 0 || (label != null && url != null)) {
				subscribed = true;
				homeScreen.addChild(new MenuItem((byte) 2, AppSettings.getString(75), linkTo("list"))); // ID = 75
			}
			homeScreen.addChild(new MenuItem((byte) 2, AppSettings.getString(83), linkTo("settings"))); // ID = 83
			homeScreen.addChild(new MenuItem((byte) 2, AppSettings.getString(93), linkTo("info")));
			homeScreen.addChild(new MenuItem((byte) 2, AppSettings.getString(73), linkTo("disappear")));
		}
		// The position is reset on every call, whether or not the page was rebuilt.
		homeScreen.setPosition(0);
		return homeScreen;
	}

	/**
	 * Cleans the first two lines of the home screen.
	 */
	public void resetHome() {
		// The flag is kept so that later rebuilds of the home screen also leave out the intro
		// lines.
		minimalHome = true;
		if (homeScreen != null) {
			homeScreen.setMedia((String)null);
		}
	}

	/**
	 * Returns an absolute URLs that points to a menu item.
	 */
	public static final String anchorUrl(String anchorName) {
		return getBaseUrl() + '#' + anchorName;
	}

	/**
	 * Returns an commands that links to a menu item.
	 */
	public static Command linkTo(String anchorName) {
		// Unlike anchorUrl, this keeps the anchor and the base URL as separate parts of the
		// command.
		return new Command("#" + anchorName, getBaseUrl());
	}

	/**
	 * Returns a page to show the credits Dialog.
	 */
	public Page creditsScreen() {
		Page page = new Page("", "", rootScreen);
		page.setWidth(340);
		MediaGroup mediaGroup = new PageGroup();
		mediaGroup.add(new TextItem("MAX Creators: Alex Brandt and Chris Vogel."));
		try {
			Image image = ResourceArchive.loadBundledImage("images/kl.png");
			mediaGroup.add(new ImageItem(image));
		} catch (IOException e) { /* ignore */ }
		mediaGroup.add(new TextItem("Dedicated to Anna, Ben, Clara, David, Emil and Frida."));
		page.setMedia(mediaGroup);
		page.setEnabled(true);
		page.addChild(new MenuItem((byte) 2, AppSettings.getString(67), linkTo("home")));
		return page;
	}

	/**
	 * Returns true whether the Page is the commone PageScreen.
	 * 
	 * @param p
	 *            Page
	 * @return boolean
	 */
	public static final boolean isPageScreen(Page p) {
		// getInstance must have been called first. Otherwise instance is null and this throws.
		return p == instance.pageScreen;
	}

	/**
	 * Returns the Base URL of the MAX-Applikation
	 */
	public static String getBaseUrl() {
		return "http://max";
	}

	/**
	 * Add a new Option Command to a download screen. The commands require other
	 * argumets, all being usual for descriptors.
	 * 
	 * @param page
	 *            Page
	 * @param label
	 *            String
	 * @param command
	 *            Command
	 * @param done
	 *            String
	 * @param loading
	 *            String
	 * @param error
	 *            String
	 * @param zone
	 *            String
	 * @param type
	 *            String
	 * @param key
	 *            String
	 * @param value
	 *            String
	 */
	private void addOptionCommand(Page page, String label, Command command, String done, String loading, String error, String zone, String type, String key, String value) {
		MenuItem item = new MenuItem((byte) 2, label, command);
		page.addChild(item);
		// A handler is attached only when both zone and type are given. The "auth" value is always
		// set, and the optional values are set only when they are not null.
		if (zone != null && type != null) {
			Property declaration = new Property(zone, type);
			declaration.putValue("auth", anchorUrl("auth"));
			if (loading != null) {
				declaration.putValue("progress", loading);
			}
			if (done != null) {
				declaration.putValue("success", done);
			}
			if (error != null) {
				declaration.putValue("cancellation", error);
			}

			// The text entry is added only when both key and value are present.
			if (key != null && value != null) {
				declaration.putText(key, value);
			}

			item.addHandler(declaration);
		}
	}

	/**
	 * Generates a Screen for the result of a download - and dependent of the
	 * Media-Type a specific Screen with Activition-Options.
	 * 
	 * @param left
	 *            Command
	 * @param type
	 *            String
	 * @param message
	 *            String
	 * @param location
	 *            String
	 * @return Page
	 */
	public Page buildDownloadResult(Command left, String type, String message, String location) {
		String label = null;
		Command command = null;
		Command left2 = null;
		Property action = null;
		byte code = -1;

		if (type != null) {
			// A code of -1 means the type is unknown, so no action and no view option are offered.
			code = MediaTypes.getTypeCode(type);
			if (code != -1) {
				boolean supported = MediaTypes.isSupported(type);
				boolean playable = MediaTypes.isPlayable(type);

				switch (code) {
				case 0:
					if (supported) {
						label = AppSettings.getString(102);
						command = linkTo("view");
					}
					if (playable) {
						action = new Property("action://platform", "native://STUP_RINGTO_MNU");
					}
					break;

				case 1:
					if (supported) {
						label = AppSettings.getString(88);
						command = linkTo("view");
					}
					if (playable) {
						action = new Property("action://platform", "native://STUP_DISPLAYMNU");
					}
					break;

				case 2:
					if (playable) {
						action = new Property("action://platform", "native://STUP_SCREENSAVR");
					}
					break;

				case 5:
					if (playable) {
						action = new Property("action://platform", "native://STUP_THEMES_MNU");
					}
					break;

				case 9:
					if (supported) {
						StringBuffer buffer = new StringBuffer("javaexec://");
						if (location.startsWith("file://")) {
							location = location.substring(7);
						}
						buffer.append(location);
						action = new Property("action://platform", buffer.toString());
					}
					break;

				default:
					break;
				}
			}
		}

		// The success screen is created once and refilled on every call. infoDlScreen and
		// viewScreen rely on it existing.
		if (dlSuccessScreen == null) {
			dlSuccessScreen = new Page("dl-success", rootScreen);
		}

		downloadCode = code;
		dlSuccessScreen.setMedia(message);
		dlSuccessScreen.setHomeItem(new MenuItem((byte) 3, null, left));
		dlSuccessScreen.clearChildren();

		if (action != null) {
			String labelText;
			// Code 9 gets its own label for the action item. All other action types share one
			// label.
			if (code == 9) {
				labelText = AppSettings.getString(103);
			} else {
				labelText = AppSettings.getString(110);
			}
			MenuItem item = new MenuItem((byte) 1, labelText, null);
			item.addHandler(action);
			dlSuccessScreen.addChild(item);
		}

		if (label != null && command != null) {
			dlSuccessScreen.addChild(new MenuItem((byte) 2, label, command));
		}

		dlSuccessScreen.addChild(new MenuItem((byte) 2, AppSettings.getString(93), linkTo("info-dl")));
		// The last item returns through the caller's left command, which is also the home item.
		dlSuccessScreen.addChild(new MenuItem((byte) 2, AppSettings.getString(111), left));

		return dlSuccessScreen;
	}

	/**
	 * MediaTypeInfoPage, Displays the saved path and content length of the
	 * download.
	 * 
	 * @return Page
	 */
	public Page infoDlScreen() {
		if (infoDlScreen == null) {
			infoDlScreen = new Page("info-dl", AppSettings.getString(93), rootScreen);
			infoDlScreen.setWidth(320);
			infoDlScreen.setEnabled(true);
			infoDlScreen.addChild(new MenuItem((byte) 2, AppSettings.getString(81), linkTo("dl-success")));
			infoDlScreen.setHomeItem(new MenuItem((byte) 3, null, linkTo("dl-success")));
		}

		String[] text = new String[2];
		text[0] = new StringBuffer().append(AppSettings.getString(66)).append(": ").append(SmsHttpClient.getSavedPath()).toString();
		text[1] = new StringBuffer().append(AppSettings.getString(106)).append(": ").append(SmsHttpClient.getContentLength()).toString();
		infoDlScreen.setMedia(text);
		// dlSuccessScreen must already exist, because buildDownloadResult has to have run before
		// this screen is reached.
		dlSuccessScreen.setMedia((String)null);
		return infoDlScreen;
	}

	public Page viewScreen() {
		Page page = null;
		String url = SmsHttpClient.getInstance().getSavedUrl();
		byte code = downloadCode;

		// Only image code 1 and tone code 0 are viewable. Any other type returns null, although
		// the success screen media is still cleared.
		if (code == 1) {
			Image image = null;
			try {
				ResourceArchive.setMode(0);
				image = ResourceArchive.getImage(url);
				// A width of -1 counts as a failed load, the same as a null image. Both fall back
				// to the bundled question mark image.
				if (image == null || image.getWidth() == -1) {
					throw new MaxException(900);
				}
			} catch (Exception e) {
				try {
					// use the question mark image if the image load fails
					image = ResourceArchive.loadBundledImage("images/q-mark.png");
				} catch (final IOException e2) { }
			}
			ImageItem imageItem = new ImageItem(image);
			imageItem.setChecked(true);
			// The image view reuses the shared pageScreen and marks it loaded, with the success
			// screen as its way back.
			page = buildPage("view", null, null, linkTo("dl-success"), AppSettings.getString(81), linkTo("dl-success"), null, null, null, null);
			page.setMedia(imageItem);
			page.setUrl(AppSettings.getString(88));
			page.setLoaded(true);
		} else if (code == 0) {
			// start playing the tone:
			SoundPlayer sh = new SoundPlayer(0, url, 0);
			// The tone loops and replays when stopped, for as long as the view is open.
			sh.setLooping(true);
			sh.setReplayOnStop(true);
			MediaGroup mediaGroup = new PlainGroup();
			SkinItem skinItem = new SkinItem(sh);
			page = buildPage("view", null, null, linkTo("dl-success"), AppSettings.getString(85), linkTo("dl-success"), null, null, null, null);
			mediaGroup.add(skinItem);
			String tone = AppSettings.getString(102);
			mediaGroup.add(new TextItem(tone));
			page.setMedia(mediaGroup);
			page.setUrl(tone);
			// The tone page is left disabled and not loaded, unlike the image view.
			page.setEnabled(false);
			page.setLoaded(false);
		}
		dlSuccessScreen.setMedia((String)null);

		return page;
	}

	/**
	 * Returns the ROOT of the predefined screens.
	 */
	public static CachedContent getRootScreen() {
		return rootScreen;
	}
}
