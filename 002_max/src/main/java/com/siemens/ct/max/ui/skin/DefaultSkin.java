/*
 * Built-in skin that returns fixed layout numbers and colours, and builds sprite animations from
 * image files under skin/skin-132x176-max/. getSpriteAnimation creates each animation type on its
 * first request and keeps it in an inherited field, so later requests return the same object. The
 * colour getters go through the shared Graphics, which must be set before they are called.
 */
package com.siemens.ct.max.ui.skin;

/**
 * Default skin, overrides getter methods with built in skin values.
 * 
 */
public class DefaultSkin extends BaseSkin {

	public int getWidthValue() {
		return		85;
	}

	public int getTextHeight() {
		return		2;
	}
	
	/**
	 * The text y position equals the skin's screen width.
	 */
	public int getTextY() {
		return		this.getScreenWidth();
	}
	
	public int getTextBaseline() {
		return		50;
	}
	
	public int getSpacing() {
		return		45;
	}
	
	public int getMinusOne() {
		return		-1;
	}
	
	public int getHeightValue() {
		return		135;
	}
	
	public int getLoadTimeout() {
		return		20;
	}
	
	public int getZeroAlt() {
		return		0;
	}

	public int getColorWhiteAlt() {
		return		0;
	}
	
	public int getColorLightBlue() {
		// Sets the shared Graphics colour and reads it back as a packed RGB int; the colour stays
		// set on that Graphics afterwards.
		graphics.setColor(221, 229, 231);
		return		graphics.getColor();
	}

	public int getZeroB() {
		graphics.setColor(99, 101, 99);
		return		graphics.getColor();
	}
	
	public int getColorBlue() {
		graphics.setColor(123, 142, 128);
		return		graphics.getColor();
	}
	
	public int getColorDarkBlue() {
		graphics.setColor(49, 37, 82);
		return		graphics.getColor();
	}

	public int getColorMidBlue() {
		graphics.setColor(248, 100, 0);
		return		graphics.getColor();
	}

	private int xShift = 0;
	/**
	 * xShift is added to every sprite's x and spriteYOffset subtracted from its y; e.g. appear is
	 * placed at 10 + -10 = 0, 0 - 4 = -4.
	 */
	public DefaultSkin() {
		basePath = "skin/skin-132x176-max/";
		this.xShift = -10;
		this.spriteYOffset = 4;
	}
	
	public Animation getSpriteAnimation(final int type)
		throws com.siemens.ct.max.MaxException {
		
		// The inherited load flags are passed to the archive before any images are read.
		com.siemens.ct.max.io.ResourceArchive.setMode(this.loadFlags);	
		
		// Appear uses three sheets of 52x116 frames; its sequence starts with -1, so the first
		// step shows no new frame.
		if(type == 102) {
			if(this.appearAnim == null) {
				this.appearAnim = new SpriteAnimation(type, 10 + this.xShift, 0 - this.spriteYOffset,
						basePath + this.animationsPath + "appear/appear", this.imageExtension, 3, 52, 116,
						new int[] {-1,0,1,2,3,4,5,6,7});
			}
			
			return this.appearAnim;
		}
		else if(type == 103) {
			if(this.disappearAnim == null) {
				// Disappear reuses the appear images, plays frames 7 down to 0, then 8, and ends
				// on -1.
				this.disappearAnim = new SpriteAnimation(type, 10 + this.xShift, 0 - this.spriteYOffset,
						basePath + this.animationsPath + "appear/appear", this.imageExtension, 3, 52, 116,
						new int[] {7, 6, 5, 4, 3, 2, 1, 0, 8,-1});
			}
			
			return this.disappearAnim;
		}
		else if(type == 101) {
			if(this.speakAnim == null) {
				this.speakAnim = new SpriteAnimation(type, 10 + this.xShift, 5 - this.spriteYOffset,
						basePath + this.animationsPath + "speak/speak", this.imageExtension, 2, 49, 104,
						new int[]  {0,1,2,3,4});
			}
			
			return this.speakAnim;
		}
		else if(type == 104) {
			if(this.happyAnim == null) {
				this.happyAnim = new SpriteAnimation(type, 6 + this.xShift, 0 - this.spriteYOffset,
						basePath + this.animationsPath + "happy/happy", this.imageExtension, 2, 57, 109,
						new int[] {0,1,2,3,3,3,2,1,0});
			}
			
			return this.happyAnim;
		}
		else if(type == 107) {
			if(this.unhappyAnim == null) {
				this.unhappyAnim = new SpriteAnimation(type, 5 + this.xShift, 5 - this.spriteYOffset,
						basePath + this.animationsPath + "unhappy/unhappy", this.imageExtension, 1, 57, 104,
						new int[] {0,0,1,1,1,1,1,1});
			}
			
			return this.unhappyAnim;
		}
		else if(type == 105) {
			if(this.laughAnim == null) {
				this.laughAnim = new SpriteAnimation(type, 10 + this.xShift, 5 - this.spriteYOffset,
						basePath + this.animationsPath + "laugh/laugh", this.imageExtension, 2, 49, 104,
						new int[] {0,1,1,2,2,1,1,2,2,1,1,2,2,1,1,0});
			}
			
			return this.laughAnim;
		}
		else if (type == 106) {
			if(this.downloadAnim == null) {
				this.downloadAnim = new SpriteAnimation(type, 5 + this.xShift, 0 - this.spriteYOffset,
						basePath + this.animationsPath + "download/download", this.imageExtension, 3, 54, 112,
						new int[] {0,0,1,2,3,4,5,2,3,4,5,2,3,4,5,6});
			}

			return this.downloadAnim;
		}
		else if(type == 100) {
			if(this.idleAnim == null) {
				// The idle images come from a fixed animations/idle/ path, not animationsPath, and
				// no sequence is passed; the first sequence added becomes the one shown first.
				IdleAnimation idleAnimation = new IdleAnimation(type, 5 + this.xShift, 5 - this.spriteYOffset,
					basePath + "animations/idle/idle", this.imageExtension, 5, 57, 104);

				// Sequence 0 holds frame 0 only; IdleAnimation.reset alternates it with a random
				// one of the other five.
				idleAnimation.addSequence(new int[] {0,0,0,0,0,0,0,0,0,0,0,0,0});
				idleAnimation.addSequence(new int[] {0,8,9,10,0,8,9,10,0,8,9,10});			
				idleAnimation.addSequence(new int[]  {0,1,0,1});
				idleAnimation.addSequence(new int[]  {0,2,2,2,2,3,4,4,3,2,2,2,2});
				idleAnimation.addSequence(new int[]  {0,11,11,12,12,12,12,12,11,11});				
				idleAnimation.addSequence(new int[] {0,5,6,7,7,7,7,6,5,0});
				
				this.idleAnim = idleAnimation;
			}
			return this.idleAnim;
		}
		
		// Any other type returns null.
		return null;
	}
}
