/*
 * Keeps the message list as a Vector of MessageRecord objects behind a single lazily created
 * instance, and turns resource URIs into three reusable pages: the message list, one message, and
 * a delete confirmation. Persistence goes through a PropertyFile that is given this object as its
 * CookieStore, so put rebuilds records from stored text and get and keys turn records back into
 * text. Each page is cleared and rebuilt on every request. The unread flag is recomputed from
 * record status after reads and deletes, and every change is saved right away through
 * persistInstance.
 */
package com.siemens.ct.max.message;

import com.siemens.ct.max.AppSettings;
import com.siemens.ct.max.MaxException;
import com.siemens.ct.max.controller.CachedContent;
import com.siemens.ct.max.controller.ScreenNavigator;
import com.siemens.ct.max.controller.Settings;
import com.siemens.ct.max.io.CookieStore;
import com.siemens.ct.max.io.PropertyFile;
import com.siemens.ct.max.io.SmsHttpClient;
import com.siemens.ct.max.model.Command;
import com.siemens.ct.max.model.MenuItem;
import com.siemens.ct.max.model.Page;
import com.siemens.ct.max.model.Property;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class MessageStore implements CookieStore {

	private Vector messages; // a Vector with records of MessageRecord.class
	private boolean dirty; // true if there are any unread messages

	private PropertyFile storage;

	// these are currently visited messages
	private MessageRecord currentMessage;
	/**
	 * currentId holds the argument of the last message or delete URI; currentKey is scratch space
	 * that the search loops overwrite on each comparison.
	 */
	private String currentId;
	private String currentKey;

	// messages-specific stuff
	private static MessageStore instance;
	private Page listScreen;
	private Page messageScreen;
	private Page deleteScreen;

	/**
	 * Storage is loaded before instance is assigned, so any put that runs during loading reaches
	 * persistInstance while instance is still null, and nothing is saved back.
	 */
	private MessageStore() {

		messages = new Vector();
		initStorage();

		CachedContent root = ScreenNavigator.getRootScreen();
		// The three pages are built once, all under the root screen, and reused; builders call
		// clearChildren before adding items so old buttons do not pile up.
		listScreen = new Page("list", AppSettings.getString(75), root);
		listScreen.setWidth(320);
		messageScreen = new Page("message", AppSettings.getString(74), root);
		messageScreen.setWidth(320);
		deleteScreen = new Page("deleteConfirmation", AppSettings.getString(119), root);
		deleteScreen.setWidth(320);
	}

	/**
	 * The store is created on the first call, and later calls return the same object; until then
	 * persistInstance does nothing.
	 */
	public static final MessageStore getInstance() {

		if (instance == null) {
			instance = new MessageStore();
		}
		return instance;
	}

	// a search-by-name method used for auto-filling in message attributes when
	// just the id is provided
	public MessageRecord findMessage(String id) {

		// Linear scan that returns the first record with an equal id, and as a side effect leaves
		// it in currentMessage for the screen builders.
		if (id != null) {
			for (int i = 0; i < messages.size(); i++) {
				currentKey = ((MessageRecord) messages.elementAt(i)).id;
				if (currentKey.equals(id)) {
					currentMessage = (MessageRecord) messages.elementAt(i);
					return currentMessage;
				}
			}
		}
		return null;
	}

	// the store is responsible for resolving the visible
	// / hidden part of the URI
	public Page resolveScreen(String resourceURI) throws MaxException {

		if (resourceURI != null) {
			Page resultScr = null;
			String resourceName = null;
			String argument = null;

			// The URI is split at its first '&': "message&42" gives name "message" and argument
			// "42", "&42" gives no name, "list&" throws error 210, and "list" has no argument.
			int separatorIndex = resourceURI.indexOf('&');
			if (separatorIndex == 0) { // missing name
				resourceName = null;
				argument = resourceURI.substring(1);
			}
			else if (separatorIndex == (resourceURI.length() - 1)) { // missing
				// argument
				throw new MaxException(210);
			}
			else if (separatorIndex > 0) {
				resourceName = resourceURI.substring(0, separatorIndex);
				argument = resourceURI.substring(separatorIndex + 1);
			}
			else { // no argument
				resourceName = resourceURI;
			}

			// Names are matched with endsWith, so a prefixed name such as "x/list" still resolves;
			// a missing or unknown name makes the method return null.
			if (resourceName != null) {

				if (resourceName.endsWith("list")) {
					resultScr = buildListScreen();
				}
				else if (resourceName.endsWith("message")) {
					currentId = argument;
					resultScr = buildMessageScreen(currentId);
				}
				else if (resourceName.endsWith("deleteConfirmation")) {
					String id = argument;
					// The argument "all" shows the delete-all question; any other argument is
					// treated as one message id, and both choices are passed on to the delete
					// link.
					if ("all".equals(id)) {
						deleteScreen.setMedia(new String[] { AppSettings.getString(41) });
					}
					else {
						deleteScreen.setMedia(new String[] { AppSettings.getString(3) });
					}
					deleteScreen.clearChildren();
					deleteScreen.addChild(new MenuItem((byte) 2, AppSettings.getString(80),
							ScreenNavigator.linkTo("list")));
					deleteScreen.addChild(new MenuItem((byte) 2, AppSettings.getString(79), ScreenNavigator
							.linkTo("delete&" + id)));
					resultScr = deleteScreen;
				}
				else if (resourceName.endsWith("delete")) {
					currentId = argument;
					if (currentId != null) {
						if ("all".equals(currentId)) {
							// Deleting everything empties the list, so there can be no unread
							// record and the flag is cleared directly instead of rescanning.
							messages = new Vector();
							dirty = false;
						}
						else {
							for (int i = 0; i < messages.size(); i++) {
								currentKey = ((MessageRecord) messages.elementAt(i)).id;
								if (currentKey.equals(currentId)) {
									messages.removeElementAt(i);
								}
							}
							// The removed record may have been the only unread one, so the flag is
							// recomputed from the remaining records.
							updateUnreadFlag();
						}
						persistInstance();
					}
					// After any delete, even one with no argument, the list page is rebuilt and
					// returned.
					resultScr = buildListScreen();
				}
			}
			return resultScr;
		}
		else {
			return null;
		}
	}

	// shows the list screen if no id is given
	private Page buildMessageScreen(String argument) {

		String id = argument;
		if (id != null) {

			// If no record has this id, nothing is rebuilt and messageScreen is returned with the
			// content from its last build.
			currentMessage = findMessage(id);
			if (currentMessage != null) {
				// Status 2 marks the record as read; status 1 is what the list shows as unread.
				currentMessage.status = 2;
				updateUnreadFlag(); // this could have changed the message's
				// status
				// Compose the message screen using category, media, title and
				// body
				String title;
				String accessLabel = AppSettings.getString(66);
				String media = "";
				switch (currentMessage.actionKind) {
				case 0:
					accessLabel = AppSettings.getString(66);
					break;
				case 1:
					accessLabel = AppSettings.getString(117);
					break;
				case 2:
					accessLabel = AppSettings.getString(115);
					break;
				}
				// Content kind 1 replaces the action label, while kinds 2 to 7 leave the label
				// alone and only set a media prefix for the title.
				switch (currentMessage.contentKind) {
				case 1:
					accessLabel = AppSettings.getString(111);
					break;
				case 2:
					media = AppSettings.getString(76);
					break;
				case 3:
					media = AppSettings.getString(77);
					break;
				case 4:
					media = AppSettings.getString(112);
					break;
				case 5:
					media = AppSettings.getString(68);
					break;
				case 6:
					media = AppSettings.getString(114);
					break;
				case 7:
					media = AppSettings.getString(113);
					break;
				}
				title = currentMessage.title;
				if (media.length() != 0) {
					// For example, a media word "Video" and title "News" give the title "Video
					// News".
					title = media + " " + currentMessage.title;
				}

				String msgid = currentMessage.id;

				String msgtext = currentMessage.body;
				if (currentMessage.note != null && currentMessage.note.trim().length() != 0) {
					msgtext = msgtext + "\n(" + currentMessage.note + ")";
				}

				String location = currentMessage.link;

				messageScreen.clearChildren();
				if (currentMessage.body != null && currentMessage.body.trim().length() != 0) {
					messageScreen.setMedia(new String[] { title, msgtext });
				}
				else {
					messageScreen.setMedia(new String[] { title });
				}
				messageScreen.setEnabled(true);

				// Without a link, only the delete and reload buttons are offered.
				if (location != null) {
					// For content kind 1 the button navigates to the link directly; for other
					// kinds the action kind chooses a browser, messenger or downloader handler,
					// with download as the fallback.
					if (currentMessage.contentKind == 1) {
						MenuItem btn = new MenuItem((byte) 2, accessLabel, new Command(location, location));
						btn.setPriority(2);
						messageScreen.addChild(btn);
					}
					else {
						MenuItem btn = new MenuItem((byte) 2, accessLabel, null);
						Property act = null;
						if (currentMessage.actionKind == 1) {
							act = new Property("action://browser", "browse");
							act.putText("uri", location);
						}
						else if (currentMessage.actionKind == 2) {
							act = new Property("action://messenger", "send");
							act.putText("uri", location);
						}
						else { // DOWNLOAD
							act = new Property("action://downloader", "start");
							act.putText("src", location);
						}
						btn.addHandler(act);
						messageScreen.addChild(btn);
					}
				}
				messageScreen.addChild(new MenuItem((byte) 2, AppSettings.getString(71), ScreenNavigator
						.linkTo("deleteConfirmation&" + msgid)));
				// This button reloads the same message page through its own URI.
				messageScreen.addChild(new MenuItem((byte) 2, AppSettings.getString(88), ScreenNavigator
						.linkTo("message&" + msgid)));
				// the home button
				messageScreen.setHomeItem(new MenuItem((byte) 3, null, ScreenNavigator.linkTo("list")));

			}
		}
		else {
			return buildListScreen();
		}
		return messageScreen;
	}

	/**
	 * Builds the subscribe or unsubscribe action from the localized Subscription-On or
	 * Subscription-Off property, falling back to the keys spelled Subscribtion-On and
	 * Subscribtion-Off. Returns null when there is no URL, when the URL uses another scheme, or
	 * when an SMS URL cannot be parsed or is too long.
	 */
	public Property createSubscriptionAction(boolean isInput, String autoResponseUrl) {

		String url, addr, text;
		addr = text = null;
		String menuText;
		if (isInput) {
			menuText = AppSettings.getString(86);
			url = Settings.getLocalizedAppProperty("Subscription-On");
			if (url == null) {
				url = Settings.getLocalizedAppProperty("Subscribtion-On");
			}
		}
		else {
			menuText = AppSettings.getString(87);
			url = Settings.getLocalizedAppProperty("Subscription-Off");
			if (url == null) {
				url = Settings.getLocalizedAppProperty("Subscribtion-Off");
			}
		}

		if (url != null && url.startsWith("sms://")) {
			int ind = url.substring(6).indexOf('/');
			if (ind != -1) {
				addr = url.substring(6, ind + 6);
				text = url.substring(ind + 7);
			}

			if (menuText != null && text != null && addr != null && addr.length() > 0 && text.length() > 0) {
				String urlParams = text + " " + SmsHttpClient.userAgent();

				String misc = Settings.getMaxProperty("X-Max-IMEI");
				if (misc == null || !misc.equals("off")) {
					urlParams += " " + AppSettings.readSetting("com.siemens.IMEI");
				}

				// The SMS text (keyword, user agent and IMEI unless X-Max-IMEI is "off") must fit
				// in 160 characters; if it is longer, the method falls through and returns null.
				if ((urlParams.length()) <= 160) {
					String service = "action://msg-unsubscriber";
					if (isInput) {
						service = "action://msg-subscriber";
					}
					Property action = new Property(service, "send");
					action.putText("receiver", addr);
					action.putText("message", urlParams);

					// the auto-response URL is used for both success and failure
					if (autoResponseUrl != null) {
						action.putValue("success", autoResponseUrl);
						action.putValue("failure", autoResponseUrl);
					}
					return action;
				}
			}
		}
		else if (url != null && url.startsWith("http://")) {
			// An http URL is started as a download, with the whole URL as its source.
			String service = "action://dl-unsubscribe";
			if (isInput) {
				service = "action://dl-subscribe";
			}
			Property action = new Property(service, "start");
			action.putText("src", url);
			return action;
		}
		// unsupported subscription method
		return null;
	}

	private Page buildListScreen() {

		listScreen.clearChildren();
		String menuText = null;
		Property link2subscribe = null;

		boolean addInfoMenu = false;
		// A missing setting or "false" counts as not subscribed, so a subscribe item is offered;
		// any other value offers unsubscribe.
		String subscribe = AppSettings.readSetting("max:subscribtion");
		if (subscribe == null || "false".equals(subscribe)) {

			link2subscribe = createSubscriptionAction(true, null);
			if (link2subscribe != null) {
				menuText = AppSettings.getString(86);
				Command direct;

				// The item's link depends on the service name that createSubscriptionAction chose:
				// download-based subscription opens "subscribe", and SMS-based subscription opens
				// "sms".
				if ("action://dl-subscribe".equals(link2subscribe.getValue())) {
					direct = ScreenNavigator.linkTo("subscribe");
				}
				else {
					direct = ScreenNavigator.linkTo("sms");
				}
				MenuItem subBtn = new MenuItem((byte) 2, menuText, direct);

				subBtn.addHandler(link2subscribe);
				listScreen.addChild(subBtn);
				addInfoMenu = true;
			}
		}
		else {
			link2subscribe = createSubscriptionAction(false, null);
			if (link2subscribe != null) {
				menuText = AppSettings.getString(87);
				Command direct;

				if ("action://dl-unsubscribe".equals(link2subscribe.getValue())) {
					direct = ScreenNavigator.linkTo("unsubscribe");
				}
				else {
					direct = ScreenNavigator.linkTo("sms");
				}

				MenuItem unsubBtn = new MenuItem((byte) 2, menuText, direct);
				unsubBtn.addHandler(link2subscribe);
				listScreen.addChild(unsubBtn);
				addInfoMenu = true;
			}
		}

		// The info item appears only when a subscription item was added above.
		if (addInfoMenu) {
			// just a helper item
			MenuItem infoBtn = new MenuItem((byte) 2, AppSettings.getString(93), ScreenNavigator
					.linkTo("info-sub"));
			listScreen.addChild(infoBtn);
		}

		for (int i = 0; i < messages.size(); i++) {

			MessageRecord msgT = (MessageRecord) messages.elementAt(i);
			String id = msgT.id;
			String label = null;
			try {
				// Ids are parsed as millisecond timestamps, so id "1200000000000" shows as a date
				// after the title (before it in right-to-left layouts); a non-numeric id shows its
				// list position instead.
				String date = "(" + new Date(Long.parseLong(id)) + ")";
				if (AppSettings.isRightToLeft()) {
					label = date + " " + msgT.title;
				}
				else {
					label = msgT.title + " " + date;
				}
			}
			catch (NumberFormatException ne) {
				label = msgT.title + " (" + i + ")";
			}

			MenuItem btn = new MenuItem((byte) 40, label, ScreenNavigator.linkTo("message&" + id));
			btn.setTag(id);
			// The hint marks the unread records, which have status 1.
			if (msgT.status == 1) {
				btn.setHint("true");
			}
			else {
				btn.setHint("false");
			}
			listScreen.addChild(btn);
		}

		// The count heading, home item and delete-all item are added only when there are messages;
		// an empty list shows only the empty-list text.
		if (messages.size() > 0) {
			String msgTitle;
			if (messages.size() == 1) {
				msgTitle = AppSettings.getString(2);
			}
			else {
				msgTitle = AppSettings.replaceParamNum(AppSettings.getString(44), messages.size());
			}
			listScreen.setMedia(new String[] { msgTitle });
			listScreen.setHomeItem(new MenuItem((byte) 3, null, ScreenNavigator.linkTo("home")));
			listScreen.addChild(new MenuItem((byte) 2, AppSettings.getString(118), ScreenNavigator
					.linkTo("deleteConfirmation&all")));
		}
		else {
			listScreen.setMedia(new String[] { AppSettings.getString(1) });
		}

		return listScreen;
	}

	// registers a new entry into the store
	public void addMessage(MessageRecord message) {

		// New records go to the front, so the newest message is listed first.
		messages.insertElementAt(message, 0); // at the begin
		// The flag is set whatever the record's status; put calls this path only for unread
		// records.
		dirty = true;
		persistInstance();
	}

	public static void persistInstance() {

		if (instance != null) {
			instance.saveStorage();
		}
	}

	private void saveStorage() {

		storage.save();
	}

	// loads the persisted messages
	private void initStorage() {

		if (messages == null) {
			messages = new Vector();
		}

		if (storage == null) {
			storage = new PropertyFile("messages", "=", this);
		}
		storage.loadText();
	}

	// these three methods implement the cookieStore interface, allowing
	// this form to persist the message list
	public void put(String key, Object value) {

		// The stored value is "status:record", split at the first colon; the record part uses the
		// packed header that parseRecord expects. Unread records go through addMessage and end up
		// at the front, while read ones are appended in load order. A record that does not parse
		// is dropped without an error.
		int sep = ((String) value).indexOf(":");
		int status = Integer.parseInt(((String) value).substring(0, sep));
		String content = ((String) value).substring(sep + 1);
		try {
			MessageRecord message = parseRecord(content, true);
			message.id = key;
			message.status = status;
			if (message.status == 1) {
				addMessage(message);
			}
			else {
				messages.addElement(message);
			}
		}
		catch (MaxException e) {
			// if there is a problem with the property, skip the current message
			// - do not crash in a loop
		}
	}

	public String get(String key) {

		MessageRecord message;
		String rval = null;
		for (int i = 0; i < messages.size(); i++) {
			message = (MessageRecord) messages.elementAt(i);
			if (message.id.equals(key)) {
				// Content kind goes in the low four bits and action kind in the next bits, for
				// example content 3 and action 2 give char 35. Category is not written.
				char packedAttrs = (char) (message.contentKind + (message.actionKind << 4));

				rval = message.status + ":" + packedAttrs + message.title + ";" + message.note + ";" + message.link
						+ ";" + message.body;

				// The text is converted to bytes and back using the platform default encoding.
				byte bytes[] = rval.getBytes();
				rval = new String(bytes);

				return rval;
			}
		}
		return null;
	}

	private void updateUnreadFlag() {

		dirty = false;
		for (int i = 0; i < messages.size(); i++) {
			if (((MessageRecord) messages.elementAt(i)).status == 1) {
				dirty = true;
				break;
			}
		}
	}

	/**
	 * The ids are copied into a new Vector, so the enumeration does not change if messages are
	 * added or deleted later.
	 */
	public Enumeration keys() {

		Vector tmp = new Vector();
		for (int i = 0; i < messages.size(); i++) {
			tmp.addElement(((MessageRecord) messages.elementAt(i)).id);
		}
		return tmp.elements();
	}

	public int count() {

		return messages.size();
	}

	public static MessageRecord parseRecord(String ssc, boolean packedProps) throws MaxException {

		MaxException parseFailure = new MaxException(600);
		MessageRecord message = new MessageRecord();
		// Packed records have a single header char, so the title starts at index 1; unpacked
		// records have four header digits (category, action, two-digit content kind), so the title
		// starts at index 4.
		int err = packedProps ? 1 : 4;

		if (packedProps) {
			byte attrs = (byte) ssc.charAt(0);
			// From the packed char, the low four bits give the content kind, bits 4 to 6 give the
			// action kind, and bit 7 gives the category.
			message.contentKind = attrs & 0xf;
			message.actionKind = (attrs & 0xf0) >> 4 & 7;
			message.category = (attrs & 0xf0) >> 7;
		}
		else {
			try {
				message.category = Integer.parseInt(ssc.substring(0, 1));
				message.actionKind = Integer.parseInt(ssc.substring(1, 2));
				message.contentKind = Integer.parseInt(ssc.substring(2, 4));
			}
			catch (NumberFormatException ne) {
				throw parseFailure;
			}
		}

		// only the known action kinds are accepted
		if (message.actionKind != 0 && message.actionKind != 1
				&& message.actionKind != 2) {
			throw parseFailure;
		}

		int ps = err;
		int pe = ssc.indexOf(';', err);
		if (pe < ps) {
			throw parseFailure;
		}
		message.title = ssc.substring(ps, pe++);

		ps = pe;
		pe = ssc.indexOf(';', pe);
		if (pe < ps) {
			throw parseFailure;
		}
		message.note = ssc.substring(ps, pe++);

		ps = pe;
		pe = ssc.indexOf(';', pe);
		if (pe < ps) {
			throw parseFailure;
		}
		message.link = ssc.substring(ps, pe++);

		// set message body
		message.body = ssc.substring(pe, ssc.length());
		return message;
	}

	public boolean hasUnread() {

		return dirty;
	}
}
