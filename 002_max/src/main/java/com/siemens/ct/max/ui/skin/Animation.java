package com.siemens.ct.max.ui.skin;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * The holder of an animation
 */
public abstract class Animation {

    /**
     * The layer manager that paints the sprites.
     */
    protected LayerManager layers;
    /**
     * The id of this animation.
     */
    protected int animationId;
    protected int delay;
    protected int position;
    /**
     * Number of frames; the last frame has the index lastFrame - 1.
     */
    protected int lastFrame;
    protected int[] frameSequence;
    /**
     * Frame that becomes the current one on the next paint.
     */
    protected int nextFrame;
    /**
     * Current animation frame
     */
    protected int currentFrame;
    protected Sprite[] sprites;
    protected Sprite sprite;
    protected int framesPerSprite = 0;
    /**
     * Set once the last frame has been painted.
     */
    protected boolean finished;
    /**
     * If -1, the layers are not painted.
     */
    protected int layerIndex;


    /**
     * Creates a new instance of Animation
     *
     * @param animationId the id of the animation
     */
    public Animation(int animationId) {
        layers = new LayerManager();
        this.animationId = animationId;
    }


    /**
     * Called after each paint to update the animation state.
     */
    public abstract void updateFrame();


    /**
     * Resets the animation.
     */
    public abstract void reset();


    /**
     * Paints the animation and moves on to the next frame.
     *
     * @param g the graphics to paint on
     */
    public void paint(Graphics g) {
        if (layerIndex != -1) {
            // A layerIndex of -1 skips drawing, but the frame still advances below.
            this.layers.paint(g, 0, 0);
        }

        // The frame set by the last updateFrame() is taken only now, so painting always trails the
        // update by one call.
        currentFrame = nextFrame;

        // finished is only ever set here, never cleared; subclasses or setFinished must reset it
        // before a replay.
        if (currentFrame == lastFrame - 1) {
            finished = true;
        }
        updateFrame();
    }


    /**
     * @return true if currentFrame is the last frame in the list;
     * false otherwise.
     */
    public boolean isLastFrame() {
        if (currentFrame == lastFrame - 1) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * returns animationId
     *
     * @return the animation id
     */
    public int getAnimationId() {
        return animationId;
    }


    /**
     * returns finished
     *
     * @return whether it finished
     */
    public boolean isFinished() {
        return finished;
    }


    /**
     * Set the status
     *
     * @param finished true if finished
     */
    public void setFinished(boolean finished) {
        this.finished = finished;
    }



}
