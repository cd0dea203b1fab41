/*
 * Turns a parsed binary document into runtime objects. load or reload hands a DocumentState to the
 * WbxmlParser, takes the name-to-offset index from its table -1, and replays the entries listed in
 * table -8 into the controller as attributes. loadEntry then moves the parser to one named entry
 * and walks its start, attribute and end events, building a Page with menu items, properties,
 * parameters and a tree of media groups. Both walks keep a 32-slot tag stack, read attributes
 * against the most recent tag, and mostly act when an element closes. load or reload must run
 * before hasEntry or loadEntry, since they set the controller and the name index.
 */
package com.siemens.ct.max.xml;

import com.siemens.ct.max.MaxException;
import com.siemens.ct.max.controller.CachedContent;
import com.siemens.ct.max.model.Command;
import com.siemens.ct.max.model.MenuItem;
import com.siemens.ct.max.model.Page;
import com.siemens.ct.max.model.Property;
import com.siemens.ct.max.ui.MainCanvas;
import com.siemens.ct.max.ui.media.ErrorItem;
import com.siemens.ct.max.ui.media.HintItem;
import com.siemens.ct.max.ui.media.ImageItem;
import com.siemens.ct.max.ui.media.MediaGroup;
import com.siemens.ct.max.ui.media.MediaItem;
import com.siemens.ct.max.ui.media.PageGroup;
import com.siemens.ct.max.ui.media.PlainGroup;
import com.siemens.ct.max.ui.media.SkinItem;
import com.siemens.ct.max.ui.media.SpacerItem;
import com.siemens.ct.max.ui.media.TextItem;
import com.siemens.ct.max.ui.skin.SkinManager;
import com.siemens.ct.max.ui.skin.SoundPlayer;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Image;

public class DocumentLoader {

	/**
	 * Shared by every call: load and reload replace its document, and both walks move its read
	 * position.
	 */
	private WbxmlParser parser;
	/**
	 * Passed to the parser at construction and not used elsewhere here.
	 */
	private MadlTokens state = new MadlTokens();
	/**
	 * Receives the entry attributes, is given to every Page that loadEntry returns, and supplies
	 * its URL to each Command built.
	 */
	private CachedContent controller;
	/**
	 * Maps entry names to Integer body offsets: loadEntry casts its values and hasEntry tests its
	 * keys.
	 */
	private Hashtable nameIndex;
	/**
	 * When set, loadEntry steps the MainCanvas progress and switches its light off when it
	 * finishes or when a name is missing.
	 */
	private boolean showProgress;

	public DocumentLoader() {

		parser = new WbxmlParser(state);
	}

	/**
	 * Parses the stream first, because the name index and the entry table both come from the
	 * parsed result. The returned DocumentState can later go to reload without parsing again.
	 */
	public DocumentState load(InputStream in, CachedContent controller) throws MaxException {

		this.controller = controller;
		DocumentState ds = parser.parse(in);

		nameIndex = parser.getAttributeTable((byte) -1);

		readEntries(controller);

		return ds;
	}

	/**
	 * Works like load but reuses a DocumentState that is already parsed. The controller is
	 * replaced, so the entries are replayed into the new one.
	 */
	public void reload(DocumentState documentState, CachedContent controller) throws MaxException {

		parser.setDocument(documentState);

		// gets the name-index built already
		nameIndex = parser.getAttributeTable((byte) -1);

		this.controller = controller;

		readEntries(controller);
	}

	/**
	 * Each value in table -8 is a body offset. The parser is moved there and the element tree is
	 * walked until depth returns to zero. Each closing -8 element whose name (attribute 105) lacks
	 * a device:, max: or madl: prefix goes to setAttribute with the values of attributes 118, 117
	 * and 102. Any failure during the walk, including a value that is not an Integer, becomes
	 * MaxException 270.
	 */
	private void readEntries(CachedContent controller) throws MaxException {

		Hashtable enthash = parser.getAttributeTable((byte) -8);

		if (enthash == null) {
			// no entry-hash
			return;
		}

		Enumeration e = enthash.elements();

		if (e == null) {
			return;
		}

		while (e.hasMoreElements()) {
			try {
				Object object = e.nextElement();
				if (object == null) {
					continue;
				}
				Integer i = (Integer) object;

				int offset = i.intValue();
				parser.setPosition(offset);

				// Slot 0 is never filled, because the first start tag goes to index 1, so at most
				// 31 nested levels fit.
				byte[] tagStack = new byte[32];
				byte tag = 0;
				byte attr = 0;
				int tagDepth = 0;
				// The first event is read here and handled at the top of the loop. The walk ends
				// when the entry's root element closes and depth falls back to 0.
				int ev = parser.next();
				String attrN = null;
				String attrV = null;
				String attrT = null;
				String attrF = null;

				do {
					if (ev == 1) // start tag
					{
						tag = parser.getToken();
						tagStack[++tagDepth] = tag;
						switch (tag) {
						// A new -8 element clears its name and value, so one element's name or
						// value does not carry over to the next.
						case -8:
							attrN = null;
							attrV = null;
							break;
						default:
							break;
						}
					} else if (ev == 2) { // attribute
						attr = parser.getAttrCode();
						String value = parser.getText();
						switch (attr) {
						case 105:
							attrN = value;
							break;
						case 118:
							attrV = value;
							break;
						case 117:
							attrT = value;
							break;
						case 102:
							attrF = value;
							break;
						default:
							break;
						}
					} else if (ev == 0) { // end tag
						tag = tagStack[tagDepth--];
						switch (tag) {
						case -8:
							if (attrN != null) {
								// Names in the reserved prefixes are skipped, and a missing value
								// is sent as an empty string. Example: name "color" with no 118
								// attribute gives setAttribute("color", "", attrT, attrF).
								if (!attrN.startsWith("device:") && !attrN.startsWith("max:") && !attrN.startsWith("madl:")) {
									if (attrV == null) {
										attrV = "";
									}
									controller.setAttribute(attrN, attrV, attrT, attrF);
								}
							}
							break;
						default:
							break;
						}
					} else if (ev == -1) {
						// End of document counts as closing one level, so an entry that is cut off
						// at depth 1 still stops.
						--tagDepth;
					}

					ev = parser.next();
				} while (tagDepth != 0);

			} catch (Exception ex) {
				throw new MaxException(270);
			}
		}
	}

	/**
	 * Returns the expiry value the parser holds for the current document.
	 */
	public long getTimestamp() throws MaxException {
		return parser.getExpires();
	}

	/**
	 * Null ids are never entries. Other ids are looked up in the name index from the last load or
	 * reload.
	 */
	public boolean hasEntry(String id) {
		if (id != null) {
			return nameIndex.containsKey(id);
		}

		return false;
	}

	public String getName() {
		return parser.getPageName((byte) -1);
	}

	/**
	 * Looks up the entry's offset, then replays its events. Start tags open objects and reset
	 * their attribute holders, attribute events fill the holders chosen by the current tag, and
	 * end tags attach the finished object. Returns null if the entry contains no -1 element, and
	 * the page gets the controller before it is returned.
	 */
	public Page loadEntry(String name) throws MaxException {

		int contentIndex;

		if (showProgress) {
			MainCanvas mc = MainCanvas.getInstance();
			// Moves the progress limit 2 steps ahead toward 100, but only while the light is on.
			// Example: at progress 40 the limit becomes 42.
			if (mc.isLightOn()) {
				mc.setProgressLimitStep(mc.getProgress() + 2, 100, 2);
			}
		}

		try {
			// A missing name makes get return null, so unboxing throws. That case and a
			// non-Integer value both become MaxException 510, after the light is switched off.
			contentIndex = ((Integer) nameIndex.get(name)).intValue();
		} catch (Exception e) {
			if (showProgress) {
				MainCanvas.getInstance().setLightOn(false);
			}
			throw new MaxException(510);
		}

		parser.setPosition(contentIndex);

		// Slot 0 is not used. A start tag whose slot is later set to 0 closes through the default
		// branch.
		byte[] tagStack = new byte[32];
		byte tag = 0;
		byte attr = 0;
		String attrv;
		int tagDepth = 0;
		int ev;
		Page page = null;
		MenuItem item = null;
		Property property = null;

		// Holds the open media groups. Pops stop at one entry, so the outer group of the page
		// stays current for later siblings.
		Stack stack = new Stack();
		MediaItem currentGroup = null;
		String id = null;
		String load = null;
		String enab = null;
		String text = null;
		String itemName = null;
		String cmd = null;
		String type = null;
		String hint = null;
		String temp = null;
		String propname = null;
		String proptype = null;
		String textname = null;
		String textvalue = null;
		String paramname = null;
		String paramvalue = null;
		String valuename = null;
		String valuevalue = null;
		String valuetitle = null;

		do {

			// Unlike readEntries, the event is read at the top of the loop, so the entry's first
			// start tag is handled in the first pass.
			ev = parser.next();
			if (ev == 1) // start tag
			{
				tag = parser.getToken();
				tagStack[++tagDepth] = tag;
				switch (tag) {
				case -23:
					// The first group becomes the page media; a nested group of the other kind is
					// added to the enclosing one and pushed, any other nesting is ignored and its end
					// tag pops nothing.
					if (currentGroup == null) {
						currentGroup = new PageGroup();
						stack.push(currentGroup);
						page.setMedia(currentGroup);
					} else if (currentGroup.getKind() == 0) {
						PageGroup subGroup = new PageGroup();
						((MediaGroup) currentGroup).add(subGroup);
						stack.push(subGroup);
						currentGroup = subGroup;
					} else {
						tagStack[tagDepth] = 0;
					}

					break;
				case -22:
					if (currentGroup == null) {
						currentGroup = new PlainGroup();
						stack.push(currentGroup);
						page.setMedia(currentGroup);
					} else if (currentGroup.getKind() == 1) {
						PlainGroup subGroup = new PlainGroup();
						((MediaGroup) currentGroup).add(subGroup);
						stack.push(subGroup);
						currentGroup = subGroup;
					} else {
						tagStack[tagDepth] = 0;
					}
					break;
				case -9:
					paramname = null;
					paramvalue = null;
					break;
				case -7:
					text = null;
					break;
				case -6:
					load = null;
					enab = null;
					break;
				case -5:
					valuename = null;
					valuevalue = null;
					valuetitle = null;
					break;
				case -4:
					textname = null;
					textvalue = null;
					break;
				case -3:
					property = new Property(null, null);
					propname = null;
					proptype = null;
					break;
				case -2:
					item = new MenuItem((byte) 0, null, null);
					itemName = null;
					cmd = null;
					type = null;
					hint = null;
					temp = null;
					break;
				case -1:
					page = new Page(null, null);
					id = null;
					break;
				default:
					break;
				}
			} else if (ev == 2) { // attribute
				attr = parser.getAttrCode();
				attrv = parser.getText();
				// Several tags share the same attribute codes, so the last tag seen decides which
				// holder a value fills. Example: 118 is the text value under -4 but the property
				// type under -3.
				switch (attr) {
				case 100:
					if (tag == -2) {
						cmd = attrv;
					} else if (tag == -5) {
						valuetitle = attrv;
					}
					break;
				case 105:
					if (tag == -3) {
						propname = attrv;
					} else if (tag == -1) {
						id = attrv;
					}
					break;
				case 107:
					if (tag == -4) {
						textname = attrv;
					} else if (tag == -2) {
						hint = attrv;
					} else if (tag == -9) {
						paramname = attrv;
					}
					break;
				case 108:
					if (tag == -2) {
						itemName = attrv;
					} else if (tag == -1) {
						// The URL goes straight to the page, which must already exist from its -1
						// start tag.
						page.setUrl(attrv);
					}
					break;
				case 115:
					if (tag == -6) {
						load = attrv;
					}
					break;
				case 116:
					if (tag == -6 && attrv != null) {
						enab = attrv;
					}
					break;
				case 118:
					if (tag == -4) {
						textvalue = attrv;
					} else if (tag == -9) {
						paramvalue = attrv;
					} else if (tag == -3) {
						proptype = attrv;
					} else if (tag == -5) {
						valuevalue = attrv;
					} else if (tag == -7) {
						text = attrv;
					} else if (tag == -2) {
						temp = attrv;
					}
					break;
				case 121:
					if (tag == -5) {
						valuename = attrv;
					} else if (tag == -2) {
						if (attrv != null) {
							type = attrv;
						}
					} else if (tag == -3) {
						propname = attrv;
					}
					break;
				default:
					break;
				}
			} else if (ev == 0) { // end tag
				tag = tagStack[tagDepth--];
				switch (tag) {
				// Leaf media are added when their element closes, each through addMedia.
				case -29:
					currentGroup = addMedia(page, stack, currentGroup, new SpacerItem());
					break;
				case -28: {
					// The count is passed to getValueBytes to fetch this element's bytes. They are
					// discarded here, and an ErrorItem with null content is added.
					int count = parser.getAttrIndex();
					// skips the embedded data
					parser.getValueBytes(count);
					currentGroup = addMedia(page, stack, currentGroup, new ErrorItem(null));
					break;
				}
				case -27: {
					int count = parser.getAttrIndex();
					byte[] imagebytes = parser.getValueBytes(count);
					// The image is built from the embedded bytes, and only a non-null result is
					// added.
					Image image = Image.createImage(imagebytes, 0, imagebytes.length);
					if (image != null) {
						currentGroup = addMedia(page, stack, currentGroup, new ImageItem(image));
					}
					break;
				}
				case -26: {
					int count = parser.getAttrIndex();
					byte[] soundbytes = parser.getValueBytes(count);
					// The same count also fetches the content type for the SoundPlayer, which is
					// then wrapped in a SkinItem.
					String contentType = parser.getStringValue(count);
					SoundPlayer player = new SoundPlayer(soundbytes, contentType);
					currentGroup = addMedia(page, stack, currentGroup, new SkinItem(player));
					break;
				}
				case -25: {
					int count = parser.getAttrIndex();
					// skips the embedded data
					parser.getValueBytes(count);
					currentGroup = addMedia(page, stack, currentGroup, new HintItem(null));
					break;
				}
				case -23:
				case -22:
					// Only the end of a group that was pushed comes here: it returns to its
					// parent. The page's first group stays at the bottom for later siblings.
					if (stack.size() > 1) {
						stack.pop();
						currentGroup = (MediaItem) stack.peek();
					}
					break;
				case -9:
					// A parameter needs both a name and a value and skips the reserved prefixes.
					// Inside an open menu item it goes to the item, otherwise to the page.
					if (paramname != null && paramvalue != null) {
						if (!paramname.startsWith("device:") && !paramname.startsWith("max:") && !paramname.startsWith("madl:")) {
							if (item != null) {
								item.putParam(paramname, paramvalue);
							} else if (page != null) {
								page.putParameter(paramname, paramvalue);
							}
						}
					}
					break;
				case -7:
					currentGroup = addMedia(page, stack, currentGroup, new TextItem(text));
					break;
				case -6:
					// A load URI sets the page width from the skin resource id. An enab of "user"
					// enables the page, "time" or a missing enab disables it, and any other value
					// leaves it unchanged. Without load nothing changes.
					if (load != null) {
						page.setWidth(SkinManager.getResourceIdForUri(load));
						if (enab != null) {
							if (enab.equals("user")) {
								page.setEnabled(true);
							} else if (enab.equals("time")) {
								page.setEnabled(false);
							}
						} else {
							page.setEnabled(false);
						}
					}
					break;
				case -5:
					if (property != null) {
						// A value needs both a name and a title. The optional value attribute
						// selects putValueWithExtra instead of putValue.
						if (valuename != null && valuetitle != null) {
							if (valuevalue != null) {
								property.putValueWithExtra(valuename, valuetitle, valuevalue);
							} else {
								property.putValue(valuename, valuetitle);
							}
						}
					}
					break;
				case -4:
					if (textname != null && textvalue != null && property != null) {
						property.putText(textname, textvalue);
					}
					break;
				case -3:
					// A property is kept only when it has a name and a type. It becomes a handler
					// of the open menu item or, outside items, a page attribute. It is cleared
					// either way, so later -4 and -5 elements outside a property are dropped.
					if (propname != null && proptype != null && property != null) {
						property.setName(propname);
						property.setValue(proptype);
						if (item != null) {
							item.addHandler(property);
						} else {
							if (page != null) {
								page.addAttribute(property);
							}
						}
					}
					property = null;
					break;
				case -2: {
					// maps the type attribute to the item kind, plain command by default
					int submode = 2;
					if (type != null) {
						if (type.equals("wait")) {
							submode = 1;
						} else if (type.equals("sequence")) {
							submode = 4;
						} else if (type.equals("back")) {
							submode = 3;
						} else if (type.equals("checkbox")) {
							submode = 5;
						} else if (type.equals("radio")) {
							submode = 6;
						} else if (type.equals("text")) {
							submode = 7;
						} else if (type.equals("password")) {
							submode = 8;
						} else if (type.equals("number")) {
							submode = 9;
						} else if (type.equals("uri")) {
							submode = 10;
						}
					}
					// Each kind keeps the item only when its attributes fit. Kind 2 needs a name
					// and a command, kind 1 a name and no command, kinds 3 and 4 a command and no
					// name, and kinds 5 to 10 a name and a hint. An item that fails its check is
					// dropped.
					if (item != null) {
						item.setType((byte) submode);
						if (submode == 2) {
							if (itemName != null && cmd != null) {
								item.setName(itemName);
								item.setCommand(new Command(cmd, controller.getUrl()));
								page.addChild(item);
							}
						} else if (submode == 1) {
							if (itemName != null && cmd == null) {
								item.setName(itemName);
								page.addChild(item);
							}
						} else if (submode == 3) {
							if (itemName == null && cmd != null) {
								item.setCommand(new Command(cmd, controller.getUrl()));
								page.setBackItem(item);
							}
						} else if (submode == 4) {
							if (itemName == null && cmd != null) {
								item.setCommand(new Command(cmd, controller.getUrl()));
								page.setHomeItem(item);
							}
						} else if (submode == 7 || submode == 9 || submode == 8 || submode == 10) {
							if (itemName != null && hint != null) {
								item.setName(itemName);
								item.setTag(hint);
								item.setHint(temp);
								page.addChild(item);
							}
						} else if (submode == 5 || submode == 6) {
							if (itemName != null && hint != null) {
								// A checkbox without a value attribute gets "false" as its hint,
								// while a radio item keeps null.
								if (temp == null && submode == 5) {
									temp = "false";
								}
								item.setName(itemName);
								item.setTag(hint);
								item.setHint(temp);
								page.addChild(item);
							}
						}

						// Cleared so that later properties and parameters attach to the page
						// again.
						item = null;
					}
					break;
				}
				case -1:
					// The page id comes from its own attribute, which may differ from the name
					// used to look the entry up.
					if (id != null) {
						page.setId(id);
						if (!name.equals(id)) {
						}
					}
					break;
				default:
					break;
				}
			} else if (ev == -1) {
				// End of document ends the walk, so a truncated entry cannot run forever.
				tagDepth = 0;
			}

		} while (tagDepth != 0);

		// The progress light is switched off once the walk ends.
		if (showProgress) {
			MainCanvas.getInstance().setLightOn(false);
		}

		if (page != null) {
			page.setController(controller);
		}

		return page;
	}

	/**
	 * The first media item becomes the page media directly. When the current item is a lone leaf
	 * (kind neither 0 nor 1), it is wrapped in a new PageGroup, which is pushed and set as the
	 * page media. The new item is then appended to the group. Returns the item that is now
	 * current. Example: a text followed by an image gives PageGroup [text, image].
	 */
	private MediaItem addMedia(Page page, Stack stack, MediaItem currentGroup, MediaItem item) {
		if (item != null) {
			if (currentGroup == null) {
				page.setMedia(item);
				currentGroup = item;
			} else {
				if (currentGroup.getKind() != 0 && currentGroup.getKind() != 1) {
					// wraps the single media item into a group
					PageGroup page_group = new PageGroup();
					stack.push(page_group);
					page_group.add(currentGroup);
					currentGroup = page_group;
					page.setMedia(currentGroup);
				}
				((MediaGroup) currentGroup).add(item);
			}
		}

		return currentGroup;
	}

	public void setShowProgress(boolean flag) {
		showProgress = flag;
	}

}
