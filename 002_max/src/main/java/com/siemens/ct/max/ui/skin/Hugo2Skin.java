/*
 * Supplies this skin's folder, layout numbers and colors, and builds its animations when they are
 * first asked for. getSpriteAnimation maps ids 100 to 107 to sprite animations read from folders
 * under basePath. Each one is created on the first request and kept in an inherited field, so
 * later calls return the same object, and any other id gives null. The color getters set a color
 * on the inherited graphics field and read it back, so each call leaves that color set on the
 * graphics context. Several getters only forward to another one.
 */
package com.siemens.ct.max.ui.skin;

import com.siemens.ct.max.MaxException;
import com.siemens.ct.max.io.ResourceArchive;

/**
 * The skinbase for hugo2
 */
public class Hugo2Skin extends DefaultSkin {

    /**
     * Added to the x position of every animation. With it at 0, the speak animation sits at -2 and
     * the others at 0.
     */
    private int offset = 0;

    /**
     * Creates a new instance of Hugo2Skin.
     */
    public Hugo2Skin() {
        super();
        // Each animation path is built from this prefix, for example
        // "skin/skin-132x176-hugo2/animations/speak/speak", and is passed to SpriteAnimation
        // together with imageExtension.
        basePath = "skin/skin-132x176-hugo2/";
        offset = 0;
        // getSpriteAnimation subtracts this from each animation's vertical position, so changing
        // it shifts every animation built after the change.
        spriteYOffset = 10;
        speechBubbleHeight = 75;
    }


    /**
     * Returns a hugo-specific animation
     *
     * @param animationId the animation id
     * @return the animation
     * @throws com.siemens.ct.max.MaxException exception
     */
    public Animation getSpriteAnimation(int animationId) throws MaxException {
        // This runs on every call, before any cache check, so even returning an animation that
        // already exists switches the archive mode to loadFlags.
        ResourceArchive.setMode(loadFlags);

        if (animationId == 103) {
            // The cached animation is built only once, so values read here, such as basePath,
            // offset and spriteYOffset, are fixed at its first request and later changes don't
            // reach it.
            if (disappearAnim == null) {
                // The vertical position is relative to spriteYOffset: with spriteYOffset 10 this gives 42 - 10 =
                // 32. The int array lists frame indexes in play order.
                disappearAnim = new SpriteAnimation(animationId, offset - 0, 42 - spriteYOffset,
                        basePath + "animations/disappear/disappear",
                        imageExtension, 1, 49, 126, new int[]{0, 1, 2, 3, 4, 5, -1});
            }
            return disappearAnim;
        } else
            if (animationId == 102) {
                if (appearAnim == null) {
                    appearAnim = new SpriteAnimation(animationId, offset - 0, 41 - spriteYOffset,
                            basePath + "animations/appear/appear",
                            imageExtension, 1, 50, 128, new int[]{-1, 0, 1, 2, 3, 4, 5, 6, 7});
                }
                return appearAnim;
            } else
                if (animationId == 101) {
                    if (speakAnim == null) {
                        speakAnim = new SpriteAnimation(animationId, offset - 2, 42 - spriteYOffset,
                                basePath + "animations/speak/speak",
                                imageExtension, 1, 50, 128, new int[]{0, 1, 0, 0, 1, 0, 1, 1});
                    }
                    return speakAnim;
                } else
                    if (animationId == 104) {
                        if (happyAnim == null) {
                            // Happy, unhappy, laugh and download build their folder from the
                            // inherited animationsPath, while appear, disappear, speak and idle
                            // write "animations/" directly.
                            happyAnim = new SpriteAnimation(animationId, offset, 42 - spriteYOffset,
                                    basePath + animationsPath + "happy/happy",
                                    imageExtension, 1, 50, 128, new int[]{4, 3, 2, 1, 0, 0, 0, 0, 0});
                        }
                        return happyAnim;
                    } else
                        if (animationId == 107) {
                            if (unhappyAnim == null) {
                                unhappyAnim = new SpriteAnimation(animationId, offset, 41 - spriteYOffset,
                                        basePath + animationsPath + "unhappy/unhappy",
                                        imageExtension, 1, 50, 129, new int[]{0, 1, 2, 3, 4, 5, 5, 5, 5, 5, 5, 5, 5, 4, 3, 2, 1, 0});
                            }
                            return unhappyAnim;
                        } else
                            if (animationId == 105) {
                                if (laughAnim == null) {
                                    laughAnim = new SpriteAnimation(animationId, offset, 42 - spriteYOffset,
                                            basePath + animationsPath + "laugh/laugh",
                                            imageExtension, 1, 50, 131, new int[]{2, 2, 3, 3, 2, 2, 3, 3, 2, 2, 3, 3, 0, 0, 1, 1,
                                                    0, 0, 1, 1, 0, 0, 1, 1});
                                }
                                return laughAnim;
                            } else
                                if (animationId == 106) {
                                    if (downloadAnim == null) {
                                        downloadAnim = new SpriteAnimation(animationId, offset, 42 - spriteYOffset,
                                                basePath + animationsPath + "download/download",
                                                imageExtension, 1, 49, 129, new int[]{0, 1, 0, 1, 0, 1, 0, 1, 0, 1});
                                    }
                                    return downloadAnim;
                                } else
                                    if (animationId == 100) {
                                        if (idleAnim == null) {
                                            // Idle is an IdleAnimation that holds three separate
                                            // frame sequences instead of one array. It is stored
                                            // in idleAnim only after all three are added.
                                            IdleAnimation anim = new IdleAnimation(animationId,
                                                    offset - 0, 42 - spriteYOffset, basePath + "animations/idle/idle",
                                                    imageExtension, 1, 50, 129);

                                            anim.addSequence(new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
                                            anim.addSequence(new int[]{0, 1, 2, 3, 2, 3, 2, 3, 2, 1, 0});
                                            anim.addSequence(new int[]{0, 0, 0, 4, 4, 5, 5, 5, 5, 4, 4, 0});

                                            idleAnim = anim;
                                        }
                                        return idleAnim;
                                    }




        // Any id outside 100 to 107, for example 108, reaches this line, so callers must handle a
        // null animation.
        return null;
    }


    public int getWidthValue() {
        return 83;
    }


    public int getTextY() {
        return 83;
    }


    public int getTextBaseline() {
        // Derived from the inherited getLeftOffset; if that returned 50, the baseline would be 8.
        return getLeftOffset() - 42;
    }


    public int getSpacing() {
        return 2;
    }


    public int getColorLightBlue() {
        // Gives the same color as getZeroC, just as getZeroAlt does.
        return getZeroC();
    }


    public int getZeroB() {
        // Graphics.getColor returns the color that was just set as 0x00RRGGBB, here 0x2024B8. The
        // graphics context keeps this as its current color afterwards.
        graphics.setColor(0x20, 0x24, 0xb8);
        return graphics.getColor();
    }


    public int getNoneIndex() {
        return -1;
    }


    public int getZeroC() {
        graphics.setColor(0xf8, 0xfc, 0xf8);
        return graphics.getColor();
    }


    public int getColorWhiteAlt() {
        graphics.setColor(0x00, 0x00, 0x60);
        return graphics.getColor();
    }


    public int getZeroAlt() {
        return getZeroC();
    }


    /**
     * Forwards to getZeroB, so changing that color changes this one too.
     */
    public int getZero() {
        return getZeroB();
    }


    public int getColorMidBlue() {
        graphics.setColor(0xf8, 0x90, 0x00);
        return graphics.getColor();
    }


    public int getColorDarkBlue() {
        graphics.setColor(0xe8, 0xec, 0xf8);
        return graphics.getColor();
    }


    public int getColorBlue() {
        graphics.setColor(0xa8, 0xc0, 0xf8);
        return graphics.getColor();
    }

}
