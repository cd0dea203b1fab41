/*
 * Animation cut from numbered image files, each split into width x height frames. Frame sequence
 * entries are global frame numbers, and showFrame maps each to a sprite and a frame within it.
 * Only one sprite is visible at a time, and an entry of -1 leaves the frame shown before it on
 * screen.
 */
package com.siemens.ct.max.ui.skin;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite animation
 * 
 */
public class SpriteAnimation extends Animation {

	public SpriteAnimation(final int animationId, final int xPos, final int yPos, final String filename,
			final String extension, final int numOfSprites, final int width, final int height, int[] sequence) throws com.siemens.ct.max.MaxException {
		// Loads filename + "1" + extension up to filename + numOfSprites + extension; any failure
		// becomes MaxException 230.
		super(animationId);
		try {
			this.position = xPos;
			this.delay = yPos;
			this.frameSequence = sequence;
			nextFrame = 0;

			sprites = new Sprite[numOfSprites];

			for (int i = 0; i < numOfSprites; i++) {
				Image image = com.siemens.ct.max.io.ResourceArchive.getImage(filename
						+ Integer.toString(i + 1) + extension);
				if (image.getWidth() <= 0) {
					throw new com.siemens.ct.max.MaxException(230);
				}

				sprites[i] = new Sprite(image, width, height);
				sprites[i].setPosition(xPos, yPos);
				sprites[i].setVisible(false);
				layers.append(sprites[i]);

				// Frames per sheet come from the first image only; e.g. a 156x232 image with
				// 52x116 frames gives 36192 / 6032 = 6.
				if (i == 0) {
					framesPerSprite = (image.getWidth() * image.getHeight())
							/ (width * height);
				}
			}
			
			// A null sequence skips the initial display, as IdleAnimation sets its sequence later.
			if (frameSequence != null) {
				this.lastFrame = frameSequence.length;
				this.nextFrame = 0;
				if (frameSequence.length > 0) {
					this.layerIndex = frameSequence[0];
				}
				showFrame();
			}
		} catch (Exception ioex) {
			throw new com.siemens.ct.max.MaxException(230);
		}
	}

	/**
	 * Steps to the next entry unless already on the last frame.
	 */
	public void updateFrame() {		
		if (!this.isLastFrame()) {
			this.nextFrame++;
			this.layerIndex = frameSequence[this.nextFrame];
			if (this.layerIndex != -1) {
				showFrame();
			}
		}
		
	}

	private void showFrame() {
		// Frames larger than the image give 0 frames per sheet, which marks the animation as on
		// its final frame.
		if (framesPerSprite < 1) {
			currentFrame = lastFrame - 1;
			return;
		}
		if (this.layerIndex == -1) return;
		
		// E.g. entry 7 with 3 frames per sheet shows sprite 2, frame 1.
		int spriteIndex = this.layerIndex / framesPerSprite;

		int animationFrameIndex = this.layerIndex % framesPerSprite;

		if (spriteIndex < sprites.length) {
			if (this.sprite != sprites[spriteIndex]) {
				if (this.sprite != null) {
					this.sprite.setVisible(false);
				}
				this.sprite = sprites[spriteIndex];
				this.sprite.setVisible(true);
			}
			sprites[spriteIndex].setFrame(animationFrameIndex);
		} else {
			// A sheet index beyond the loaded sprites sets currentFrame to the sequence position
			// instead of drawing.
			currentFrame = nextFrame;
		}
	}
	
	/**
	 * Shows the first entry again; currentFrame is set to -1 after showFrame, overriding any value
	 * showFrame stored.
	 */
	public void reset() {
		nextFrame = 0;
		if (frameSequence != null && frameSequence.length > 0) {
			this.layerIndex = frameSequence[0];
		}
		showFrame();
		
		currentFrame = -1;
	}
}
