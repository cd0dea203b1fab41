/*
 * Reads skin settings, sprite animations and animation sequences from a bmask document decoded by
 * WbxmlParser, and writes the values into a SkinLoader and AnimationState objects. Each reader
 * jumps to a stream position found in an attribute table keyed by a tag byte. It then walks tokens
 * while counting nesting depth, dispatching on the current tag and attribute code until the depth
 * returns to zero. readSkin stores the SkinLoader that readAnimation, applyAnimNames and
 * applyLinks later use, so it has to be called before them. idTable turns names in the document
 * into the numeric animation, sound and layout codes that BaseSkin uses.
 */
package com.siemens.ct.max.xml;

import com.siemens.ct.max.AppSettings;
import com.siemens.ct.max.MaxException;
import com.siemens.ct.max.ui.skin.Animation;
import com.siemens.ct.max.ui.skin.AnimationState;
import com.siemens.ct.max.ui.skin.IdleAnimation;
import com.siemens.ct.max.ui.skin.SkinLoader;
import com.siemens.ct.max.ui.skin.SpriteAnimation;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parses a wbxml content
 * 
 * @see InputStream
 */
public class SkinParser {

	/**
	 * loopLinks maps an animation name to the name it links to and is rebuilt by each
	 * readSequence; applyLinks turns stopLinks entries into putEvent links.
	 */
	private Hashtable loopLinks = new Hashtable();
	private Hashtable stopLinks = new Hashtable();
	/**
	 * Animation names in the order they appear in the last sequence read; applyAnimNames turns
	 * them into the state's animation array.
	 */
	private Vector animNames = new Vector();
	private SkinLoader skinResources;

	/**
	 * Identifiers
	 */
	private Hashtable idTable = new Hashtable();

	/**
	 * Parser of the current wbxml stream
	 */
	private WbxmlParser reader;

	/**
	 * Types of bmask chunk records
	 */
	private BmaskFormat format;

	/**
	 * Last read attribute value and text
	 */
	private String currentText;
	private String currentValue;

	/**
	 * Prepare to parse a chunk
	 */
	public SkinParser() {
		format = new BmaskFormat();

		reader = new WbxmlParser(format);

		// Animation names map to the codes 100 to 107 of BaseSkin.getSpriteAnimation, sound names
		// to 200 to 205 of getSound, and layout names to 2 and 3; "appear" is a sound while
		// "appearAnim" is an animation.
		idTable.put("appearAnim", new Integer(102));
		idTable.put("disappearAnim", new Integer(
				103));
		idTable.put("downloadAnim", new Integer(
				106));
		idTable.put("happyAnim", new Integer(104));
		idTable.put("unhappyAnim", new Integer(107));
		idTable.put("idleAnim", new Integer(100));
		idTable.put("laughAnim", new Integer(105));
		idTable.put("speakAnim", new Integer(101));

		idTable.put("appear", new Integer(200));
		idTable.put("speak", new Integer(201));
		idTable.put("laugh", new Integer(202));
		idTable.put("disappear", new Integer(205));
		idTable.put("happy", new Integer(203));
		idTable.put("unhappy", new Integer(204));

		idTable.put("LAYOUT_65_2", new Integer(3));
		idTable.put("LAYOUT_65_1", new Integer(2));
	}

	/**
	 * Parse a stream and return the document state describing the content
	 * 
	 * @param in
	 *            The input stream containing the bmask data
	 * @return The document state
	 * @throws MaxException
	 *             On transport or format error
	 */
	public DocumentState parse(InputStream in) throws MaxException {

		DocumentState state = reader.parse(in);

		return state;
	}

	/**
	 * Read the skin configuration of the bmask file
	 * 
	 * @param skinResources_
	 *            The skin receiving the configuration values
	 * @throws MaxException
	 *             On transport or format error
	 */
	public void readSkin(SkinLoader skinResources_) throws MaxException {

		// get the address of the first config set

		skinResources = skinResources_;

		// -48 is the signed form of 0xD0, the first tag in BmaskFormat.TAG_BYTES; entry "1" of its
		// table gives the first config set's position, and if that entry is missing, intValue
		// fails with a NullPointerException.
		Hashtable mapping = reader.getAttributeTable((byte) -48);
		reader.setPosition(((Integer) mapping.get("1")).intValue());

		// level counts open tags; the loop ends when it returns to zero, after the end tag
		// matching the first start tag or as soon as an animation or sequence section starts.
		int level = 0;
		byte token = 0;
		int nextToken;

		do {
			nextToken = reader.next();

			// Token kinds: 1 is a start tag, 2 an attribute value, 3 text and 0 an end tag; -1
			// also lowers level so the loop can end.
			if (nextToken == 1) {
				// start tag
				token = reader.getToken();

				level++;

				// the animation and sequence sections end the config set
				switch (token) {
				// Forcing level to 0 ends the do-while at its check; -34 and -26 are the tags
				// readAnimation and readSequence use for their tables.
				case -34:
					level = 0;
					break;

				case -26:
					level = 0;
					break;

				}
			} else if (nextToken == 2) {
				// attribute value
				currentText = reader.getText();
				// Values are routed by attribute code and then by the enclosing tag, so one code
				// sets different fields: 98 under -57 is the x offset but under -19 the left
				// offset. Combinations not listed are ignored.
				switch (reader.getAttrCode()) {

				case 97:
					switch (token) {
					case -56:
						skinResources.setWidthValue(readHexValue());
						break;

					case -54:
						skinResources.setHeightValue(readHexValue());
						break;

					}
					break;

				case 98:
					switch (token) {
					case -57:
						skinResources.setXOffset(readHexValue());
						break;

					case -55:
						skinResources.setYOffset(readHexValue());
						break;

					case -19:
						skinResources.setLeftOffset(readHexValue());
						break;

					}
					break;

				case 99:
					switch (token) {
					case -55:
						skinResources.setRightOffset(readHexValue());
						break;

					case -19:
						skinResources.setBottomOffset(readHexValue());
						break;

					}
					break;

				case 100:
					switch (token) {
					case -57:
						skinResources.setDisplayedOffset(readHexValue());
						break;

					case -55:
						skinResources.setSpacing(readHexValue());
						break;

					case -19:
						skinResources.setTopOffset(readHexValue());
						break;

					}
					break;

				// Codes 101 and 109 to 113 parse decimal and the others hexadecimal, so "1A" gives
				// 26 through readHexValue but a NumberFormatException through readIntValue.
				case 101:
					skinResources.setLastIndex(readIntValue());
					break;

				case 102:
					skinResources.setStateValue(readHexValue());
					break;

				case 103:
					skinResources.setCurrentAnimationId(readHexValue());
					break;

				case 104:
					skinResources.setSpeakAnimationId(readHexValue());
					break;

				case 105:
					skinResources.setIdleAnimationId(readHexValue());
					break;

				case 106:
					skinResources.setHappyAnimationId(readHexValue());
					break;

				// Code 108 values are passed on as raw strings, unparsed.
				case 108:
					switch (token) {
					case -15:
						skinResources.setFolder(currentText);
						break;

					case -14:
						skinResources.setFrameSuffix(currentText);
						break;

					case -13:
						skinResources.setBasePath(currentText);
						break;

					case -12:
						skinResources.setImageFolder(currentText);
						break;

					}
					break;

				case 109:
					skinResources.setLoadTimeout(readIntValue());
					break;

				case 110:
					skinResources.setAlpha(readIntValue());
					break;

				case 112:
					switch (token) {
					case -55:
						skinResources.setTextHeight(readIntValue());
						break;

					case -48:
						skinResources.setScreenHeight(readIntValue());
						break;

					case -19:
						skinResources.setTextBaseline(readIntValue());
						break;

					}
					break;

				case 113:
					switch (token) {
					case -55:
						skinResources.setTextX(readIntValue());
						break;

					case -48:
						skinResources.setScreenWidth(readIntValue());
						break;

					case -19:
						skinResources.setTextY(readIntValue());
						break;

					}
					break;

				}
			} else if (nextToken == 3) {
				// text
				currentValue = reader.getLiteralText();

				switch (token) {
				case -45:
					skinResources.setRowIndex(Integer.valueOf(
							currentValue).intValue());
					break;

				case -44:
					skinResources.setFrameCounter(Integer.valueOf(
							currentValue).intValue());
					break;

				case -24:
					skinResources.setAnimationFrameRate(Integer.valueOf(
							currentValue).intValue());
					break;

				case -23:
					// This text is stored directly as name 5 in the loader's animationNames, the
					// table readAnimation and readSequence look up by id.
					skinResources.animationNames.put(new Integer(
							5), currentValue);
					break;

				case -17:
					skinResources.setBackgroundImage(currentValue);
					break;

				case -16:
					skinResources.setImageExtension(reader
							.getLiteralText());
					break;

				case -10:
					// "LAYOUT_65_1" gives 2 and "LAYOUT_65_2" gives 3; any other name makes the
					// lookup return null, and intValue then throws a NullPointerException.
					skinResources.setLayout(((Integer) idTable
							.get(currentValue)).intValue());
					break;

				}
			} else if (nextToken == 0) {
				// end tag
				level--;
			} else if (nextToken == -1) {
				level--;
			}
		} while (level != 0);

	}

	private int readIntValue() throws NumberFormatException {
		return Integer.valueOf(currentText).intValue();
	}

	/**
	 * Parses currentText as hexadecimal, so "ff" gives 255; "-1" returns -1 directly.
	 */
	private int readHexValue() {
		if ("-1".equals(currentText)) {
			return -1;
		}

		return Integer.valueOf(currentText, 16).intValue();
	}

	/**
	 * Finds the tag name stored for id in the loader's animationNames and jumps to that name's
	 * position in table -34 (0xDE). It collects sizes, offsets, row name, frames per sprite and
	 * index lists, then builds the animation at the closing -34 tag. Any type other than "default"
	 * or "multisequence" returns null, and an id with no name makes Hashtable.get throw a
	 * NullPointerException.
	 */
	public Animation readAnimation(int id) throws MaxException {

		String tag = (String) skinResources.animationNames.get(new Integer(
				id));

		// get the address of the animation description
		Hashtable h = reader.getAttributeTable((byte) -34);
		reader.setPosition(((Integer) h.get(tag)).intValue());

		// read attribute values
		int level = 0;
		byte token = 0;
		// Records the tag opened at each depth so an end tag can tell which element closed; the
		// array allows 31 nesting levels.
		byte[] tokens = new byte[32]; // tags of the open levels
		String animType = null;
		Vector indexesVector = new Vector();
		int frameWidth = 0;
		int frameHeight = 0;
		int offsetX = 0;
		int offsetY = 0;
		int framesPerSprite = 0;
		String rowName = null;

		SpriteAnimation anim = null;

		int nextToken;
		do {
			nextToken = reader.next();

			if (nextToken == 1) {
				// start tag
				token = reader.getToken();
				level++;
				tokens[level] = token;
			} else if (nextToken == 2) {
				// attribute value
				currentText = reader.getText();
				switch (reader.getAttrCode()) {

				case 108:
					if (token == -41)
						rowName = currentText;
					break;

				case 111:
					if (token == -34)
						animType = currentText;
					break;

				case 112:
					frameHeight = readIntValue();
					break;

				case 113:
					frameWidth = readIntValue();
					break;

				case 115:
					offsetX = readIntValue();
					break;

				case 116:
					offsetY = readIntValue();
					break;
				}
			} else if (nextToken == 3) {
				// text
				currentValue = new String(reader.getLiteralText());
				switch (token) {
				case -41:
					rowName = currentValue;
					break;

				case -40:
					framesPerSprite = Integer.valueOf(currentValue);
					break;

				}
			} else if (nextToken == 0) {
				// end tag
				token = tokens[level];
				level--;

				switch (token) {
				case -35:
					// A list such as "0,1,2" becomes an int array; a "default" animation uses only
					// the first list, while a "multisequence" one receives all of them.
					indexesVector.addElement(parseIntList(currentValue));
					break;

				case -34:
					// animType comes from attribute 111 on the -34 tag; if it is absent, equals
					// throws a NullPointerException. x adds the loader's frame counter and y
					// subtracts its bottom offset, so offsetX 4 with frame counter 2 gives 6.
					if (animType.equals("default")) {
						anim = new SpriteAnimation(
								id,
								offsetX + skinResources.getFrameCounter(),
								offsetY - skinResources.getBottomOffset(),
								skinResources.getBasePathValue()+skinResources.getFolder() + rowName,
								skinResources.getImageExtension(),
								framesPerSprite, frameWidth, frameHeight,
								(int[]) indexesVector.elementAt(0));
					}
					else if (animType.equals("multisequence")) {
						anim = new IdleAnimation(id,
								offsetX + skinResources.getFrameCounter(),
								offsetY - skinResources.getBottomOffset(),
								skinResources.getBasePathValue() + skinResources.getFolder() + rowName,
								skinResources.getImageExtension(),
								framesPerSprite, frameWidth, frameHeight);
						((IdleAnimation) anim).setSequences(indexesVector);
					}
					break;
				}
			} else if (nextToken == -1) {
				level--;
			}
		} while (level != 0);

		return anim;
	}

	/**
	 * Read an animation sequence description
	 * 
	 * @param skinResources_
	 *            The skin providing sounds and images
	 * @param animData
	 *            The sequence being filled
	 * @param type
	 *            The sequence type
	 * @throws MaxException
	 *             On transport or format error
	 */
	public synchronized void readSequence(SkinLoader skinResources_,
			AnimationState animData, int type) throws MaxException {

		// The name comes from the passed loader rather than the stored skinResources, and the
		// position from table -26 (0xE6).
		String tag = (String) skinResources_.animationNames
				.get(new Integer(type));

		Hashtable h = reader.getAttributeTable((byte) -26);
		reader.setPosition(((Integer) h.get(tag)).intValue());

		// read attribute values
		int level = 0;
		byte token = 0;
		byte[] tokens = new byte[32]; // tags of the open levels
		String groupType = null;
		String loopType = null;
		String previousAnimIndex = null;
		String animIndex = null;
		// loop targets by level
		Hashtable loopTargets = new Hashtable();
		// The shared loopLinks and animNames are cleared on each call, so afterwards they describe
		// only this sequence; synchronized keeps two readSequence calls from interleaving on them.
		loopLinks.clear();
		animNames.removeAllElements();

		int nextToken;
		do {
			nextToken = reader.next();

			if (nextToken == 1) {
				// start tag
				token = reader.getToken();
				level++;
				tokens[level] = token;
			} else if (nextToken == 2) {
				// attribute value
				currentText = reader.getText();
				// Attribute 111 gives a type: on a -52 tag it sets loopType, on a -53 tag
				// groupType.
				if (reader.getAttrCode() == 111) {
					if (token == -52)
						loopType = currentText;
					else if (token == -53)
						groupType = currentText;
				}
			} else if (nextToken == 3) {
				// text
				currentValue = new String(reader.getLiteralText());
				switch (token) {
				case -33:
					// The sound name goes through idTable, so "laugh" gives 202; with sound off
					// the state keeps whatever sound it already had.
					if (AppSettings.soundOn) {
						animData.setSound(skinResources_
								.getSound(((Integer) idTable
										.get(currentValue)).intValue()));
					}
					break;

				case -32:
					animNames.addElement(currentValue);
					// In a loop the first name is saved as the target for the parent depth, level
					// - 1, which is the depth the -52 end tag looks up; loopType is cleared so
					// later names are not saved.
					if ("loop".equals(loopType)) {
						loopTargets.put(new Integer(level - 1), currentValue);
						loopType = null;
					} else if (!"stop".equals(groupType) && "start".equals(groupType)) {
						groupType = null;
					}
					// animIndex holds the latest name and previousAnimIndex the one before it.
					previousAnimIndex = animIndex;
					animIndex = currentValue;
					break;

				case -27:
					skinResources_.animationNames.put(new Integer(
							0), currentValue);
					animData.setBackgroundImage(skinResources_
							.getImage(0));
					break;

				}
			} else if (nextToken == 0) {
				// end tag
				token = tokens[level];
				switch (token) {
				case -53:
					if (previousAnimIndex != null)
						loopLinks.put(previousAnimIndex, animIndex);
					break;

				case -52: {
					String loopTarget = (String) loopTargets.get(new Integer(level));
					if (loopTarget != null)
						loopLinks.put(animIndex, loopTarget);
					loopType = null;
					previousAnimIndex = null;
					break;
				}

				}
				// Unlike readAnimation, level drops after the switch, so the -52 case looks up
				// loopTargets at the depth of the closing tag.
				level--;
			} else if (nextToken == -1) {
				level--;
			}
		} while (level != 0);

		// put all animation names in the map
		if (animNames != null || animNames.size() > 0)
			applyAnimNames(animData);

		// put all animation links in the map
		if (loopLinks != null || loopLinks.size() > 0)
			applyLinks(animData);

	}

	/**
	 * Resolves each collected name through idTable and the stored skinResources, keeping document
	 * order; a name missing from idTable throws a NullPointerException.
	 */
	public void applyAnimNames(AnimationState animData) throws MaxException {
		Animation[] anims = new Animation[animNames.size()];
		for (int i = 0; i < anims.length; i++) {
			anims[i] = skinResources.getSkinAnimation(((Integer) idTable
					.get(animNames.elementAt(i))).intValue());
		}

		animData.setAnimations(anims);
	}

	/**
	 * Each loopLinks pair becomes putAnimation(from, to) and each stopLinks pair putEvent(from,
	 * to), resolved through idTable; Hashtable enumeration follows no fixed order.
	 */
	public void applyLinks(AnimationState animData) throws MaxException {
		for (Enumeration keyEnum = loopLinks.keys(); keyEnum
				.hasMoreElements();) {
			String key = (String) keyEnum.nextElement();
			int id = ((Integer) idTable.get(key)).intValue();
			animData.putAnimation(skinResources.getSkinAnimation(id),
					skinResources.getSkinAnimation(((Integer) idTable
							.get(loopLinks.get(key))).intValue()));
		}
		for (Enumeration keyEnum = stopLinks.keys(); keyEnum
				.hasMoreElements();) {
			String key = (String) keyEnum.nextElement();
			int id = ((Integer) idTable.get(key)).intValue();

			animData.putEvent(skinResources.getSkinAnimation(id),
					skinResources.getSkinAnimation(((Integer) idTable
							.get(stopLinks.get(key))).intValue()));
		}
	}

	/**
	 * @param list
	 *            Comma separated integers
	 * @return The parsed values
	 */
	protected int[] parseIntList(String list) {
		// Counting commas sizes the array: "3,1,4" has two commas, so it holds three values.
		int tokenCount = 1;

		for (int j = 0; j < list.length(); j++) {
			if (list.charAt(j) == ',')
				tokenCount++;
		}

		int[] values = new int[tokenCount];

		int start = 0;
		int comma;
		String val;

		for (int i = 0; i < values.length; i++) {
			// The last value has no trailing comma, so no comma found means the end of the string;
			// values are not trimmed, so "1, 2" and an empty string throw NumberFormatException.
			comma = list.indexOf(",", start);

			if (comma == -1) {
				comma = list.length();
			}

			val = list.substring(start, comma);
			values[i] = Integer.valueOf(val).intValue();

			start = comma + 1;
		}

		return values;
	}
}
