package com.siemens.ct.max.ui.skin;

import com.siemens.ct.max.MaxException;

/**
 * Built-in skin without animations, using fixed colors only.
 */

public class MinimalSkin extends MaleSkin {

    /**
     * Creates new MinimalSkin
     */
    public MinimalSkin() {
        super();
        // Skin images are looked up under this built-in folder; the constructor sets it after
        // super() so it wins over the parent's value.
        basePath = "skin-132x176-buildin-M65/";
        loadFlags = 1;
    }

    /**
     * This skin has no animations.
     *
     * @param animationId the id of the animation
     * @return always null
     * @throws com.siemens.ct.max.MaxException never thrown here
     */
    public Animation getSpriteAnimation(int animationId) throws MaxException {
        return null;
    }

    /**
     * @return -1
     */
    public int getMinusOne() {
        return -1;
    }

    /**
     * @return the light blue color
     */
    public int getColorLightBlue() {
        // Each color getter sets the color on the shared graphics and reads it back, so calling
        // one leaves that color active on the graphics.
        graphics.setColor(247, 243, 239);
        return graphics.getColor();
    }

    /**
     * @return the main blue color
     */
    public int getZeroB() {
        graphics.setColor(0, 68, 136);
        return graphics.getColor();
    }

    /**
     * @return the blue color
     */
    public int getColorBlue() {
        graphics.setColor(168, 212, 248);
        return graphics.getColor();
    }

    /**
     * @return the dark blue color
     */
    public int getColorDarkBlue() {
        graphics.setColor(232, 244, 248);
        return graphics.getColor();
    }

    /**
     * @return the mid blue color
     */
    public int getColorMidBlue() {
        // Despite the name, this is an orange value.
        graphics.setColor(248, 144, 0);
        return graphics.getColor();
    }
}
