package com.siemens.ct.max.ui.skin;

import java.util.Random;
import java.util.Vector;

/**
 * Idle animation with support for frame sequences (building a custom animation
 * from the sprites without the need for further sprites)
 * 
 */
public class IdleAnimation extends SpriteAnimation {
	protected Vector animationSequences;
	protected Random random;
	protected int lastSequence = -1, currentSequence = -1;

	public IdleAnimation(final int type, final int xPos, final int yPos, final String filename, final String extension, final int numOfSprites, final int width, final int height)
		throws com.siemens.ct.max.MaxException {

		// A null sequence makes the superclass skip showFrame until a sequence exists.
		super(type, xPos, yPos, filename, extension, numOfSprites, width, height, null);

		this.animationSequences = new Vector();
	}

	/**
	 * Adds a sequence to the animation
	 * 
	 * @param sequence frame sequence indices
	 */
	public void addSequence(int[] sequence) {
		this.animationSequences.addElement(sequence);

		// The first sequence added becomes the one that plays and advances immediately.
		if (this.animationSequences.size() == 1) {
			updateFrame(); 
		}
	}

	/**
	 * @param animationSequences
	 */
	public void setSequences(Vector animationSequences) {
		this.animationSequences = animationSequences;
	}

	/**
	 * Updates the animation. Extracts the first animation sequence from the vector if this is the first time run. 
	 */
	public void updateFrame() {
		// Falls back to sequence 0 when no sequence has been chosen yet.
		if (this.frameSequence == null) {
			this.frameSequence = (int[]) this.animationSequences.elementAt(0);
			this.lastFrame = this.frameSequence.length;
		}
		
		super.updateFrame();
	}

	/**
	 * Resets the animation. Alternates between sequence 0 and a randomly chosen other sequence. 
	 */
	public void reset() {
		this.nextFrame = 0;
		currentFrame = -1;
		
		int nextSequence = 0;
		
		// Playback alternates: sequence 0, then a random other sequence, then 0 again.
		if (currentSequence == 0) {
			if (this.random == null) {
				// The fixed seed gives the same order of picks on every run.
				this.random = new Random(3428378L);
			}
			
			// the random sequence is neither sequence 0 nor the previously chosen one
			while ((nextSequence = Math.abs(this.random.nextInt() % this.animationSequences.size())) == 0
					|| nextSequence == this.lastSequence)
				;
			
			this.currentSequence = this.lastSequence = nextSequence;
			
		} else {
			// Returning to sequence 0 uses nextSequence's initial value of 0.
			this.currentSequence = 0;
		}
		
		this.frameSequence = (int[]) this.animationSequences.elementAt(nextSequence);
		this.lastFrame = this.frameSequence.length;
		super.reset();
	}
}
