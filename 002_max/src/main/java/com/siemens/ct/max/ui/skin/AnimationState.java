/*
 * Tracks playback of one state made of Animation objects. paint draws the background when the skin
 * is not ready or when preloading, then draws the current animation. Once that animation reaches
 * its last frame, paint moves to the follow-up stored in animationMap, or else to the next entry
 * of the animations array. isDone and isFinished combine the last-frame test with the active and
 * forced flags, setActive can jump to the animation with id 100, and reset rewinds every animation
 * to the first entry.
 */
package com.siemens.ct.max.ui.skin;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Creates and maintains an animation objects's state.
 *
 */
public class AnimationState {

	/**
	 * Holds the type passed to the constructor or setIndex; SkinLoader.getAnimation overwrites it
	 * when it falls back to sequence 320.
	 */
	private int frameIndexValue;
	/**
	 * Position of the current animation in animations; paint advances it, while map follow-ups and
	 * setActive switch animations without touching it.
	 */
	private int sequenceIndex;
	private Animation currentAnimation;
	private Animation[] animations;
	private SoundPlayer currentSound;
	private SoundPlayer[] sounds;
	private Image backgroundImage;
	/**
	 * Created on the first putAnimation; maps an animation to the one played after it, and paint
	 * checks it before advancing the sequence.
	 */
	private Hashtable animationMap;
	private Hashtable eventMap;
	/**
	 * When set, isDone reports true at once; reset clears it.
	 */
	private boolean forced;
	private boolean active;
	
	public void setIndex(int index) {
		this.frameIndexValue = index;
	}
	
	public AnimationState(int frameIndex) {
		this.frameIndexValue = frameIndex;
	}

	public void setForced(boolean value) {
		this.forced = value;
	}
	
	/**
	 * Done needs the last array entry on its last frame while active; e.g. with three entries,
	 * animations[1] on its last frame gives false and animations[2] gives true. Without a current
	 * animation the result is the active flag.
	 */
	public boolean isDone() {
		if(this.forced) return true;
		boolean done = false; 
		
		if(this.currentAnimation != null) {	
			if(this.currentAnimation.isLastFrame()) {
				done = (this.active && this.animations[this.animations.length - 1] == 
					this.currentAnimation);
			}
		}
		else {
			done = this.active; 
		}		
		if(done) return true;
		
		return this.forced; 
	}
	
	/**
	 * Checks to see if the animation may be regarded as finished. 
	 * 
	 * @return true - if the animation is a repeatable one (idle, download), 
	 * 			or its last frame has been reached while active
	 * 			false - otherwise 
	 */
	public boolean isFinished() {
		if (this.currentAnimation != null) {
			int id = this.currentAnimation.getAnimationId();
			
			// Ids 100 and 106 count as finished at any frame.
			if (id == 100) {
				return true;
			} else if (id == 106) {
				return true;
			} else
				if (this.currentAnimation.isLastFrame() && this.active) {
				return true;
			}
		} else {
			return this.active;
		}
		return false;
	}
	
	public Animation[] getAnimations() {
		return this.animations;
	}
	
	/**
	 * With preload true only the background is drawn and nothing advances.
	 */
	public void paint(Graphics g, boolean preload) {
		SkinBase skin = SkinManager.getCurrentSkin();
		if (!skin.isReady() || preload) {
			this.backgroundImage = SkinManager.getCurrentSkin().getImage(0);
				if (this.backgroundImage != null) {					
					g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				else {
					// Without a background image a grey strip screen-width wide and getLeftOffset
					// high is filled.
					g.setColor(200, 200, 200);
					g.fillRect(0, 0, skin.getScreenWidth(), skin.getLeftOffset());					
				}
		}

		if (this.currentAnimation != null && !preload) {
			this.currentAnimation.paint(g);

			// Example with animations {A, B} and no map: when A ends, index becomes 1 and B
			// restarts; when B ends, index becomes 2 and B stays current, repainting its final
			// frame.
			if (this.currentAnimation.isLastFrame()) {

				Object nextObject = null;

				if (this.animationMap != null) {
					nextObject = this.animationMap.get(this.currentAnimation);
				}

				if (nextObject != null && nextObject instanceof Animation) {
					this.currentAnimation = (Animation) nextObject;
					this.currentAnimation.reset();
				} else {

					this.sequenceIndex++;

					// move on to the next animation of the sequence
					if (this.animations != null
							&& this.sequenceIndex < this.animations.length) {
						this.currentAnimation = this.animations[this.sequenceIndex];
						this.currentAnimation.reset();
					}
				}
			}
		}
	}
	
	public void playSound() {
		if (this.currentSound != null) {
			this.currentSound.play();
		}
	}

	/**
	 * A null or empty array still replaces animations but leaves the current animation and index
	 * unchanged.
	 */
	public void setAnimations(Animation[] animations) {
		this.animations = animations;
		if (animations != null && animations.length > 0) {
			this.currentAnimation = animations[0];
			this.sequenceIndex = 0;
		}
	}
	
	/**
	 * Null is ignored; otherwise the state becomes a one-entry sequence.
	 */
	public void setAnimation(Animation animation) {
		if (animation != null) {
			this.animations = new Animation[1];
			this.animations[0] = animation;
			this.currentAnimation = animation;
			this.sequenceIndex = 0;
		}
	}
	
	public void setSound(SoundPlayer sound) {
		if (sound != null) {
			this.sounds = new SoundPlayer[1];
			this.sounds[0] = sound;
			this.currentSound = sound;
		}
	}

	/**
	 * The second animation is played after the first one reaches its last frame, replacing any
	 * earlier mapping for that key.
	 */
	public void putAnimation(Object timeoutAnimation, Object idleAnimation) {
		if (this.animationMap == null) {
			this.animationMap = new Hashtable();
		}
		this.animationMap.put(timeoutAnimation, idleAnimation);
	}

	public void putEvent(Object key, Object value) {
		if (this.eventMap == null) {
			this.eventMap = new Hashtable();
		}
		this.eventMap.put(key, value);
	}

	public Animation getAnimation() {
		return this.currentAnimation;
	}

	public void reset() {
		// reset animations
		if (this.animations != null && this.animations.length > 0) {
			
			// Each animation is rewound and its finished flag cleared so isFinished and isDone
			// start over.
			for (int i = 0; i < this.animations.length; i++) {
				this.animations[i].reset();
				this.animations[i].setFinished(false);
			}
			
			// The sequence index is reset here, so paint starts counting from the first entry.
			this.currentAnimation = this.animations[0];
			this.sequenceIndex = 0;
		}
		if (this.currentSound != null) {
			this.currentSound.reset();
		}
		this.forced = false;
	}

	public void setBackgroundImage(Image backgroundImage) {
		this.backgroundImage = backgroundImage;
	}
	
	/**
	 * On activation, a current animation that is not id 100 and is either id 101 or finished is
	 * replaced by the first id-100 entry, restarted; without such an entry nothing changes.
	 */
	public void setActive(boolean active) {
		this.active = active;
		
		if (active && this.currentAnimation != null 
				&& this.currentAnimation.getAnimationId() != 100 
				&& (this.currentAnimation.getAnimationId() == 101 
						|| this.currentAnimation.isFinished())) {

			for (int i = 0; i < this.animations.length; i++) {
				if (this.animations[i].getAnimationId() == 100) {
					this.currentAnimation = this.animations[i];
					this.currentAnimation.reset();
					break;
				}
			}			
		}
	}
}
