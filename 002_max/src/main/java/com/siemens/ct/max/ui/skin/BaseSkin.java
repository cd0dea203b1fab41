/*
 * Supplies a skin's images, sprite animations, sounds and combined animation states from numeric
 * type codes. Each one is built on first request and cached in a field, so later calls return the
 * same object. getAnimation composes the lower getters: each state takes its animations from
 * getSpriteAnimation and its sound from getSound, both read once when the state is created.
 * Resource paths join the inherited basePath, the folder fields, a name and imageExtension, and
 * loadFlags is handed to ResourceArchive before image and animation loads. The int getters at the
 * end return fixed layout numbers, or values taken from width, height and speechBubbleHeight.
 */
package com.siemens.ct.max.ui.skin;

import com.siemens.ct.max.AppSettings;
import com.siemens.ct.max.MaxException;
import com.siemens.ct.max.io.ResourceArchive;
import javax.microedition.lcdui.Image;

public class BaseSkin extends SkinBase {
	/**
	 * Cached images stay null until getImage loads them; a load that throws leaves the field null,
	 * so the next call tries again.
	 */
	protected Image backgroundImage;
	protected Image speechBubbleSpikeImage;
	/**
	 * Cached sprite animations for the codes 100 to 107 handled by getSpriteAnimation.
	 */
	protected Animation idleAnim;
	protected Animation speakAnim;
	protected Animation appearAnim;
	protected Animation disappearAnim;
	protected Animation happyAnim;
	protected Animation unhappyAnim;
	protected Animation laughAnim;
	protected Animation downloadAnim;
	/**
	 * Sound players for codes 200 to 205 in getSound, created only while AppSettings.soundOn is
	 * true.
	 */
	protected SoundPlayer appearSound;
	protected SoundPlayer disappearSound;
	protected SoundPlayer speakSound;
	protected SoundPlayer laughSound;
	protected SoundPlayer happySound;
	protected SoundPlayer unhappySound;
	/**
	 * Animation states for the 300 to 360 codes of getAnimation, each built at most once per skin.
	 */
	protected AnimationState appearSequence;
	protected AnimationState disappearSequence;
	protected AnimationState speakSequence;
	protected AnimationState idleSequence;
	protected AnimationState happySequence;
	protected AnimationState unhappySequence;
	protected AnimationState laughSequence;
	protected AnimationState downloadSequence;
	
	// skin properties
	protected String imagesPath = "images/";
	protected String speechBubblePath = "speechbubble/";
	protected String animationsPath = "animations/";
	/**
	 * The constructor overwrites this with ".png", so instances start with that extension whatever
	 * AppSettings holds.
	 */
	protected String imageExtension = AppSettings.imageExtension;
	/**
	 * getScreenWidth returns width and getLeftOffset returns height; getHeightValue subtracts 2
	 * from height, so 176 gives 174.
	 */
	protected int width = 132;
	protected int height = 176;
	/**
	 * Subtracted from the y origin of every SpriteAnimation; with the default 0, speak, idle and
	 * laugh start at y 5 and the others at y 0.
	 */
	protected int spriteYOffset = 0;
	protected int speechBubbleHeight = 51;	
	/**
	 * Passed to ResourceArchive.setMode before image and animation loads, and to every SoundPlayer
	 * this class creates.
	 */
	protected int loadFlags = 0;
	
	public BaseSkin() {
		imageExtension = ".png";
	}
	
	/**
	 * Only type 0 (background) and type 5 (speech bubble spike) are known; any other type returns
	 * null.
	 */
	public Image getImage(int type) {
		
		// The mode is set before the switch, so the call also happens for unknown types.
		ResourceArchive.setMode(loadFlags);
		
		try {
			switch (type) {
			case 0:
				// With basePath "skin/skin-132x176-male/" this loads
				// "skin/skin-132x176-male/images/background.png".
				if (backgroundImage == null) 
					backgroundImage = ResourceArchive.getImage(basePath+imagesPath + "background" + imageExtension);
				return backgroundImage;
			case 5:
				// The spike path adds the speech bubble folder: basePath +
				// "images/speechbubble/speechbubbleSpike.png".
				if (speechBubbleSpikeImage == null)
					speechBubbleSpikeImage = ResourceArchive.getImage(basePath+imagesPath + speechBubblePath + "speechbubbleSpike" + imageExtension);
				return speechBubbleSpikeImage;
			}			
		} catch (Exception e) {			
			// the image part of the skin is skipped if it cannot be loaded
		}
		return null;
	}

	/**
	 * Maps codes 100 to 107 to cached animations and returns null for other codes. The three
	 * numbers after the extension fill the slots SkinParser passes as framesPerSprite, frameWidth
	 * and frameHeight; the array gives the frame indexes in play order.
	 */
	public Animation getSpriteAnimation(int type) throws MaxException {
		
		ResourceArchive.setMode(loadFlags);
		
		if (type == 102) {
			// Appear lists frames 0 to 8, each index twice.
			if (appearAnim == null)
				appearAnim = new SpriteAnimation(type, 0, 0-spriteYOffset, basePath+animationsPath+"appear/" + "appear", imageExtension, 2, 36, 75,
					new int[] { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8 });
			return appearAnim;
		}
		
		if (type == 103) {
			// Disappear reuses the appear frames ("appear/appear") with the list reversed, from 8
			// down to 0.
			if (disappearAnim == null)
				disappearAnim = new SpriteAnimation(type, 0, 0-spriteYOffset, basePath+animationsPath+"appear/" + "appear", imageExtension, 2, 36, 75,
					new int[] { 8, 8, 7, 7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 0, 0 });
			return disappearAnim;
		}
		
		if (type == 101) {
			if (speakAnim == null)
				speakAnim = new SpriteAnimation(type, 0, 5-spriteYOffset, basePath+animationsPath+"speak/" + "speak", imageExtension, 1, 36, 70,
					new int[] { 0, 1, 2, 3, 4 });
			return speakAnim;
		}

		if (type == 100) {
			// Idle is an IdleAnimation with six sequences: the first is thirteen copies of frame
			// 0, and the others cycle through frames 1 to 12.
			if (idleAnim == null) {
				IdleAnimation idle = new IdleAnimation(type, 0, 5-spriteYOffset, basePath+animationsPath+"idle/" + "idle", imageExtension, 3, 36, 70);
				idle.addSequence(new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
				idle.addSequence(new int[] { 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3 });
				idle.addSequence(new int[] { 0, 4, 0, 4 });
				idle.addSequence(new int[] { 0, 5, 5, 5, 5, 6, 7, 7, 6, 5, 5, 5, 5 });
				idle.addSequence(new int[] { 0, 8, 8, 9, 9, 9, 9, 9, 8, 8 });
				idle.addSequence(new int[] { 0, 10, 11, 12, 12, 12, 12, 12, 11, 10 });
				idleAnim = idle;
			}
			return idleAnim;
		}
		
		if (type == 104) {
			if (happyAnim == null)
				happyAnim = new SpriteAnimation(type, 0, 0-spriteYOffset, basePath+animationsPath+"happy/" + "happy", imageExtension, 1, 36, 75,
					new int[] { 0, 1, 2, 3, 3, 2, 1, 0 });
			return happyAnim;
		}
		
		// Unhappy has no frames of its own: the recursive call returns the cached speak animation,
		// building it if needed, so unhappyAnim and speakAnim become the same object.
		if (type == 107) {
			if (unhappyAnim == null)
				unhappyAnim = getSpriteAnimation(101);
			return unhappyAnim;
		}
		
		if (type == 105) {
			if (laughAnim == null)
				laughAnim = new SpriteAnimation(type, 0, 5-spriteYOffset, basePath+animationsPath+"laugh/" + "laugh", imageExtension, 1, 36, 70,
					new int[] { 0, 1, 2, 1, 2, 1, 2, 1, 0 });
			return laughAnim;
		}

		if (type == 106) {
			if (downloadAnim == null)
				downloadAnim = new SpriteAnimation(type, 0, 0-spriteYOffset, basePath+animationsPath+"download/" + "download", imageExtension, 2, 36, 75,
					new int[] { 0, 1, 2, 3, 4, 5, 6 });
			return downloadAnim;
		}

		return null;
	}
	
	/**
	 * Returns null while sound is off and creates no player; codes 200 to 205 map to wav files
	 * under the inherited wavPath, and any other code gives null.
	 */
	public SoundPlayer getSound(int type) {
		
		if (!AppSettings.soundOn)
			return null;
		
		if (type == 200) {
			if (appearSound == null)
				appearSound = new SoundPlayer(type, wavPath+"appear.wav", loadFlags);
			return appearSound;
		}
		
		if (type == 201) {
			if (speakSound == null)
				speakSound = new SoundPlayer(type, wavPath+"speak.wav", loadFlags);
			return speakSound;
		}
		
		if (type == 202) {
			if (laughSound == null)
				laughSound = new SoundPlayer(type, wavPath+"laugh.wav", loadFlags);
			return laughSound;
		}
		
		if (type == 203) {
			if (happySound == null)
				happySound = new SoundPlayer(type, wavPath+"happy.wav", loadFlags);
			return happySound;
		}
		
		if (type == 204) {
			if (unhappySound == null)
				unhappySound = new SoundPlayer(type, wavPath+"unhappy.wav", loadFlags);
			return unhappySound;
		}
		
		if (type == 205) {
			if (disappearSound == null)
				disappearSound = new SoundPlayer(type, wavPath+"disappear.wav", loadFlags);
			return disappearSound;
		}

		return null;
	}
	
	/**
	 * A state's sound is fetched only when the state is first built, so a state created with sound
	 * off keeps a null sound after sound is turned on.
	 */
	public AnimationState getAnimation(int type) throws MaxException {
		
		if (type == 300) {
			if (appearSequence == null) {
				appearSequence = new AnimationState(type);
				appearSequence.setAnimation(getSpriteAnimation(102));
				appearSequence.setSound(getSound(200));
			}
			return appearSequence;
		}
		
		if (type == 310) {
			if (disappearSequence == null) {
				disappearSequence = new AnimationState(type);
				disappearSequence.setAnimation(getSpriteAnimation(103));
				disappearSequence.setSound(getSound(205));
			}
			return disappearSequence;
		}
		
		if (type == 320) {
			if (speakSequence == null) {
				speakSequence = new AnimationState(type);
				// The speak state holds speak, then idle, and maps each of them to itself with
				// putAnimation, the same link shape SkinParser.applyLinks builds for a loop.
				speakSequence.setAnimations(new Animation[] { 
						getSpriteAnimation(101), 
						getSpriteAnimation(100) });
				speakSequence.setSound(getSound(201));
				speakSequence.putAnimation(speakSequence.getAnimations()[0], speakSequence.getAnimations()[0]);
				speakSequence.putAnimation(speakSequence.getAnimations()[1], speakSequence.getAnimations()[1]);
			}
			return speakSequence;
		}
		
		if (type == 340) {
			if (happySequence == null) {
				happySequence = new AnimationState(type);
				happySequence.setAnimation(getSpriteAnimation(104));
				happySequence.setSound(getSound(203));
			}
			return happySequence;
		}
		
		if (type == 345) {
			if (unhappySequence == null) {
				unhappySequence = new AnimationState(type);
				// Code 107 resolves to the shared speak animation, so unhappy plays speak frames
				// with the unhappy sound.
				unhappySequence.setAnimation(getSpriteAnimation(107));
				unhappySequence.setSound(getSound(204));
			}
			return unhappySequence;
		}
		
		if (type == 350) {
			if (laughSequence == null) {
				laughSequence = new AnimationState(type);
				laughSequence.setAnimations(new Animation[] { 
						getSpriteAnimation(105), 
						getSpriteAnimation(100) });
				laughSequence.setSound(getSound(202));
				laughSequence.putAnimation(laughSequence.getAnimations()[0], laughSequence.getAnimations()[0]);
				laughSequence.putAnimation(laughSequence.getAnimations()[1], laughSequence.getAnimations()[1]);
			}
			return laughSequence;
		}

		if (type == 330) {
			if (idleSequence == null) {
				// The idle and download states get no sound.
				idleSequence = new AnimationState(type);
				idleSequence.setAnimation(getSpriteAnimation(100));
				idleSequence.putAnimation(idleSequence.getAnimations()[0], idleSequence.getAnimations()[0]);
			}
			return idleSequence;
		}
		
		if (type == 360) {
			if (downloadSequence == null) {
				downloadSequence = new AnimationState(type);
				downloadSequence.setAnimation(getSpriteAnimation(106));
				downloadSequence.putAnimation(downloadSequence.getAnimations()[0], downloadSequence.getAnimations()[0]);
			}
			return downloadSequence;
		}
		
		// any other type falls back to the speak sequence
		getAnimation(320);
		return speakSequence;
	}
	
	/**
	 * getLeftOffset returns height (176 by default) and getYOffset returns speechBubbleHeight
	 * (51); MaleSkin halves getLeftOffset for its own getYOffset.
	 */
	public int getLeftOffset() {
		return height;
	}
	
	public int getScreenWidth() {
		return width;
	}
	
	public int getYOffset() {
		return speechBubbleHeight;
	}
	
	/**
	 * getWidthValue and getTextY both return 66; getTextBaseline returns 81.
	 */
	public int getWidthValue() {
		return 66;
	}

	public int getTextY() {
		return 66;
	}
	
	public int getTextBaseline() {
		return 81;
	}
	
	public int getTextHeight() {
		return 2;
	}
	
	public int getHeightValue() {
		return height-2;
	}
	
	public int getLoadTimeout() {
		return 1;
	}
	
	/**
	 * Sets a colour on the inherited graphics object and returns what getColor reports, so that
	 * colour stays set for later drawing.
	 */
	@Override
	public int getMinusOne() {
		graphics.setColor(0x1A, 0x6D, 0xAA);
		return graphics.getColor();
	}
}
