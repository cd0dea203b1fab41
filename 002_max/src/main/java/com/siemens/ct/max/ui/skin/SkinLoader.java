package com.siemens.ct.max.ui.skin;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A skin loader, which maintains a hash table of already loaded
 * images, animations, sounds and animation states. It reads the skin
 * from a <i>skin</i> XML document. Several skins may be registered.
 */
public class SkinLoader extends SkinBase {
	
	protected String imageExtension = ".rgb";
	protected String soundExtension = ".wav";
	protected String frameSuffix;
	protected int textY;
	protected int frameCounter;
	protected String skinName;
	protected String folder;
	protected String imageFolder;
	protected int alpha;
	protected int heightValue2;
	protected int widthValue;
	protected int textX;
	protected int heightOffset;
	protected int loadDelay;
	protected int idleAnimationId;
	protected int happyAnimationId;
	protected int speakAnimationId;
	protected int currentAnimationId;
	protected int xOffset;
	protected int yOffset;
	protected int spacing;
	protected int leftOffset;
	protected int animationFrameRate;
	protected int topOffset;
	protected int rightOffset;
	protected int bottomOffset;
	protected int displayedOffset;
	protected int lastIndex;
	protected int screenWidth;
	protected int screenHeight;
	protected int loadTimeout;
	public Hashtable cache;

	
	protected com.siemens.ct.max.xml.SkinParser xmlParser; 
	
	public Hashtable animationNames = new Hashtable();

	/**
	 * Maps animation ids to the base file names used to build image and sound paths. Ids 100-107,
	 * 200-205 and 300-360 are three separate ranges, and several of them share a name.
	 */
	private SkinLoader() {
		this.animationNames.put(new Integer(100), "idleAnim");
		this.animationNames.put(new Integer(101), "speakAnim");
		this.animationNames.put(new Integer(102), "appearAnim");
		this.animationNames.put(new Integer(103), "disappearAnim");
		this.animationNames.put(new Integer(104), "happyAnim");
		this.animationNames.put(new Integer(105), "laughAnim");
		this.animationNames.put(new Integer(106), "downloadAnim");
		this.animationNames.put(new Integer(107), "unhappyAnim");
		
		this.animationNames.put(new Integer(300), "appear");
		this.animationNames.put(new Integer(310), "disappear");
		this.animationNames.put(new Integer(340), "happy");
		this.animationNames.put(new Integer(350), "laugh");
		this.animationNames.put(new Integer(360), "download");
		this.animationNames.put(new Integer(345), "unhappy");
		this.animationNames.put(new Integer(330), "idle");
		this.animationNames.put(new Integer(320), "speak");
		
		this.animationNames.put(new Integer(200), "appear");
		this.animationNames.put(new Integer(205), "disappear");
		this.animationNames.put(new Integer(201), "speak");
		this.animationNames.put(new Integer(202), "laugh");
		this.animationNames.put(new Integer(203), "happy");
		this.animationNames.put(new Integer(204), "unhappy");	
	}
	
	
	
	
	/**
	 * Returns the animation frame rate
	 * 
	 * @return animationFrameRate
	 */
	public int getSpacing() {
		return this.animationFrameRate;
	}

	/**
	 * Returns idle animation id
	 * 
	 * @return idleAnimationId
	 */
	public int getZeroC() {
		return this.idleAnimationId;
	}

	/**
	 * Returns happy animation id
	 * 
	 * @return happyAnimationId
	 */
	public int getColorWhite() {
		return this.happyAnimationId;
	}

	/**
	 * Returns speak animation id
	 * 
	 * @return speakAnimationId
	 */
	public int getZero() {
		return this.speakAnimationId;
	}

	
	public void setAnimationFrameRate(int frameRate) {
		animationFrameRate = frameRate;
	}
	
	/**
	 * idle animation id setter
	 * 
	 * @param idleAnimation
	 */
	public void setIdleAnimationId(int idleAnimation) {
		this.idleAnimationId = idleAnimation;
	}

	/**
	 * happy animation id setter
	 * 
	 * @param happyAnimation
	 */
	public void setHappyAnimationId(int happyAnimation) {
		this.happyAnimationId = happyAnimation;
	}

	/**
	 * speak animation id setter
	 * 
	 * @param speakAnimation
	 */
	public void setSpeakAnimationId(int speakAnimation) {
		this.speakAnimationId = speakAnimation;
	}

	/**
	 * current animation id setter
	 * 
	 * @param currentAnimation
	 */
	public void setCurrentAnimationId(int currentAnimation) {
		this.currentAnimationId = currentAnimation;
	}

	/**
	 * Returns the id of the current animation
	 * 
	 * @return currentAnimationId
	 */
	public int getOffsetX() {
		return this.currentAnimationId;
	}

	public int getZeroAlt() {
		return this.leftOffset;
	}

	/**
	 * @return Returns the topOffset.
	 */
	public int getColorWhiteBase() {
		return this.topOffset;
	}

	/**
	 * @return Returns the rightOffset.
	 */
	public int getZeroB() {
		return this.rightOffset;
	}

	/**
	 * @return Returns the bottomOffset.
	 */
	public int getColorLightBlue() {
		return this.bottomOffset;
	}

	/**
	 * @return Returns the xOffset.
	 */
	public int getZeroD() {
		return this.xOffset;
	}

	public int getColorBlue() {
		return this.yOffset;
	}

	/**
	 * @return Returns the widthValue.
	 */
	public int getColorDarkBlue() {
		return this.widthValue;
	}

	/**
	 * @return Returns the heightValue2.
	 */
	public int getColorMidBlue() {
		return this.heightValue2;
	}

	/**
	 * @return Returns the spacing.
	 */
	public int getColorWhiteAlt() {
		return this.spacing;
	}

	/**
	 * @param leftOffset
	 *            The leftOffset to set.
	 */
	public void setLeftOffset(int leftOffset) {
		this.leftOffset = leftOffset;
	}

	/**
	 * @param topOffset
	 *            The topOffset to set.
	 */
	public void setTopOffset(int topOffset) {
		this.topOffset = topOffset;
	}

	/**
	 * @param rightOffset
	 *            The rightOffset to set.
	 */
	public void setRightOffset(int rightOffset) {
		this.rightOffset = rightOffset;
	}

	/**
	 * @param bottomOffset
	 *            The bottomOffset to set.
	 */
	public void setBottomOffset(int bottomOffset) {
		this.bottomOffset = bottomOffset;
	}

	/**
	 * @param stringValue
	 *            The displayedOffset to set.
	 */
	public void setDisplayedOffset(int stringValue) {
		this.displayedOffset = stringValue;
	}

	/**
	 * @param xOffset
	 *            The xOffset to set.
	 */
	public void setXOffset(int xOffset) {
		this.xOffset = xOffset;
	}

	public void setYOffset(int yOffset) {
		this.yOffset = yOffset;
	}

	/**
	 * @param widthValue
	 *            The widthValue to set.
	 */
	public void setWidthValue(int widthValue) {
		this.widthValue = widthValue;
	}

	/**
	 * @param heightValue
	 *            The heightValue2 to set.
	 */
	public void setHeightValue(int heightValue) {
		this.heightValue2 = heightValue;
	}

	/**
	 * @param stateValue
	 *            The lastIndex to set.
	 */
	public void setStateValue(int stateValue) {
		this.lastIndex = stateValue;
	}

	/**
	 * @param spacing
	 *            The spacing to set.
	 */
	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	private static Hashtable registry;
	
	/**
	 * Returns the single skin loader object, creating it on first use
	 * 
	 */
	static private SkinLoader instance;
	/**
	 * Lazily creates one shared instance. The check and the assignment are not synchronized.
	 */
	static public SkinLoader getInstance() {
		if(instance == null) {
			instance = new SkinLoader();
		}
		return instance;
	}
	
	/**
	 * Register a skin with its internal ID and its skin file
	 * 
	 * @param name
	 * @param folder
	 */
	public static void registerSkin(String name, String folder) {
		// The registry is static and is created on first registration, so it is shared by every
		// loader.
		if(registry == null) {
			registry = new Hashtable();
		}
		registry.put(name, folder);
	}
	
	/**
	 * Find a skin entry in the registry
	 * 
	 * @param name
	 * @return the entry as a String 
	 */
	public static String findSkin(String name) {
		// Returns null both before any registration and for a name that was never registered.
		if(registry == null) {
			return null;
		}
		else {
			return (String)registry.get(name);
		}
	}
	
	/**
	 * Clear all registry entries
	 */
	public static void clearSkins() {
		// Drops the whole table; a later load() returns false until registerSkin is called again.
		registry = null;
	}
	
	/**
	 * Load a registered skin from its XML skin document
	 * 
	 * @param name
	 * @return true if successful 
	 */
	public boolean load(String name) {
		String filePath;
		byte[] bytes = null;
		
		if(registry == null) {
			return false;
		}

		this.skinName = name;
		// Resets the load mode to 0 before each load; later resource reads pass this value to
		// ResourceArchive.setMode.
		this.loadTimeout = 0;
		filePath = (String)registry.get(name);

		try {
			bytes = com.siemens.ct.max.io.ResourceArchive.readFileBytes("skin/" + name + "/" + filePath);
		} catch (Exception e) {
			return false;
		}
		xmlParser = new com.siemens.ct.max.xml.SkinParser();

		try {
			xmlParser.parse(new ByteArrayInputStream(bytes));
			// A new cache is created before readSkin so values parsed from the skin land in the
			// new table, not one left from the previous skin.
			this.cache = new Hashtable();
			xmlParser.readSkin(this);			
			// basePath changes only after a successful parse, so a failed load keeps the previous
			// path for images.
			this.basePath = "skin/" + name + "/";
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @param lastIndex
	 *            The alpha to set.
	 */
	public void setLastIndex(int lastIndex) {
		this.alpha = lastIndex;
	}

	/**
	 * Return an image by animation type
	 * 
	 * @param animationId
	 *            - the animation type
	 * @return the requested image
	 */
	public Image getImage(int animationId) {

		// Must run before any ResourceArchive read so the image is fetched in the current load
		// mode.
		com.siemens.ct.max.io.ResourceArchive.setMode(this.loadTimeout);
		StringBuffer fileName;
		
		Integer key = (new Integer(animationId));
		
		// Images, animations, sounds and states share this one table keyed by int id. An id must
		// therefore be fetched through only one of the getters, or the cast on return will not
		// match.
		if (!cache.containsKey(key)) {
			fileName = new StringBuffer(this.basePath);
			fileName.append(this.imageFolder);
			// Only id 5 gets the frame suffix between the image folder and the file name.
			if (animationId == 5) {
				fileName.append(this.frameSuffix);
			}
			// An id missing from animationNames is appended as the text "null".
			fileName.append((String) this.animationNames.get(key));
			fileName.append(this.imageExtension);

			try {
				// A failed load stores nothing, so null is returned and the load is tried again on
				// the next call.
				cache.put(key, com.siemens.ct.max.io.ResourceArchive.getImage(fileName.toString()));				
			}
			catch (Exception e) {
			}
		}
		return (Image) cache.get(key);

	}

	/**
	 * Get a full animation from skin file
	 * 
	 * @param type - the animation type
	 * @return the requested animation
	 * @throws com.siemens.ct.max.MaxException
	 */
	public Animation getSkinAnimation(final int type)
			throws com.siemens.ct.max.MaxException {

		com.siemens.ct.max.io.ResourceArchive.setMode(this.loadTimeout);
		
		Integer key = (new Integer(type));
		Animation animation;
		if (!cache.containsKey(key)) {
				// Unlike getImage, parser exceptions propagate here and nothing is cached for the
				// id.
				animation = xmlParser.readAnimation(type);
				cache.put(key, animation);
		}
		return (Animation) cache.get(key);
	}

	/**
	 * Get an animation sound
	 * 
	 * @param type - the animation type
	 * @return the requested sound, or null if sound is off
	 */
	public SoundPlayer getSound(int type) {
		
		// With sound off, returns null and caches nothing, so turning sound on later still loads
		// the file.
		if (!com.siemens.ct.max.AppSettings.soundOn)
			return null;
		
		Integer key = (new Integer(type));
		StringBuffer fileName;
		
		if (!cache.containsKey(key)) {
			// Sound paths use the skin name, not basePath.
			fileName = new StringBuffer("skin/");
			fileName.append(skinName);
			fileName.append("/");
			fileName.append(this.wavPath);
			fileName.append((String) this.animationNames.get(new Integer(type)));
			fileName.append(this.soundExtension);
			cache.put(key, new SoundPlayer(type, fileName.toString(), this.loadTimeout));
		}
		return (SoundPlayer) cache.get(key);
	}
	
	
	public AnimationState getAnimation(final int type)
		throws com.siemens.ct.max.MaxException {
	
		Integer key = (new Integer(type));
		// A new state is built even when a cached one is returned, and is then discarded.
		AnimationState animSeq = new AnimationState(type);
		
		if (!cache.containsKey(key)) {
			try {
				xmlParser.readSequence(this, animSeq, type);
				cache.put(key, animSeq);
				return (AnimationState) cache.get(key);
			}
			catch (Exception ex) {
				// fall back to the sequence with id 320
				if (type == 320) {
					return animSeq;
				}
				animSeq = this.getAnimation(320);
				// The shared fallback state is relabelled with the requested id, so its id is that
				// of the last caller.
				animSeq.setIndex(type);
				cache.put(key, animSeq);
				return animSeq;
			}
		}
		return (AnimationState) cache.get(key);
	}

	
	/**
	 * @return Returns the textX.
	 */
	public int getLeftOffset() {
		return this.textX;
	}

	/**
	 * @param offsetX
	 *            The textX to set.
	 */
	public void setTextHeight(int offsetX) {
		this.textX = offsetX;
	}

	/**
	 * @return Returns the screenWidth.
	 */
	public int getScreenWidth() {
		return this.screenWidth;
	}

	/**
	 * @param screenWidth
	 *            The textY to set.
	 */
	public void setFrameCounter(int screenWidth) {
		this.textY = screenWidth;
	}

	/**
	 * @param counter
	 *            The frameCounter to set.
	 */
	public void setTextBaseline(int counter) {
		this.frameCounter = counter;
	}

	/**
	 * @return Returns the textY.
	 */
	public int getBottomOffset() {
		return this.textY;
	}

	/**
	 * @return Returns the frameCounter.
	 */
	public int getFrameCounter() {
		return this.frameCounter;
	}

	/**
	 * @param offsetY
	 *            The screenWidth to set.
	 */
	public void setScreenHeight(int offsetY) {
		this.screenWidth = offsetY;
	}

	/**
	 * @return Returns the screenHeight.
	 */
	public int getYOffset() {
		return this.screenHeight;
	}

	/**
	 * @param animReady
	 *            The screenHeight to set.
	 */
	public void setRowIndex(int animReady) {
		this.screenHeight = animReady;
	}

	public void setFolder(String name) {
		this.folder = name;
	}

	public void setImageFolder(String name) {
		this.imageFolder = name;
	}

	/**
	 * Sets the file name of the background image, which getImage(0) loads.
	 */
	public void setBackgroundImage(String name) {
		this.animationNames.put(new Integer(0), name);
	}

	/**
	 * Sets the layout (2 or 3), which getTextHeight returns.
	 */
	public void setLayout(int layout) {
		this.sizeValue = layout;
	}
	
	public void setBasePath(String path) {
		// Despite its name, this sets wavPath, the prefix used by getSound.
		this.wavPath = path;
	}

	public void setFrameSuffix(String name) {
		this.frameSuffix = name;
	}

	public void setImageExtension(String ext) {
		this.imageExtension = ext;
	}

	public void setSoundExtension(String ext) {
		this.soundExtension = ext;
	}

	
	public String getImageExtension() {
		return this.imageExtension;
	}
	
	public String getBasePathValue() {
		return this.basePath;
	}
	
	
	public String getFolder() {
		return this.folder;
	}
	

	public int getWidthValue() {
		return this.alpha;
	}

	public int getTextY() {
		return this.heightValue;
	}

	public int getTextBaseline() {
		return this.spacingValue;
	}

	public int getTextHeight() {
		return this.sizeValue;
	}

	public void setTextX(int textX) {
		this.spacingValue = textX;
	}

	public void setScreenWidth(int fontSize) {
		this.sizeValue = fontSize;
	}

	
	public int getHeightValue() {
		return this.heightOffset;
	}
	
	public void setLoadTimeout(int delay) {
		// Stores into heightOffset, which getHeightValue returns, not into the load mode field.
		this.heightOffset = delay;
	}
	
	public int getLoadTimeout() {
		return this.loadDelay;
	}
	
	public void setAlpha(int delay) {
		this.loadDelay = delay;
	}
	
	public void setTextY(int y) {
		this.heightValue = y;
	}
	
}
