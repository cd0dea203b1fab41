package com.siemens.ct.max.ui.media;

import javax.microedition.lcdui.Graphics;

/**
 * Page element. width and height are used for layout; rightAlignOffset is the right-to-left horizontal offset.
 */
abstract class Block {
    protected Block next;

    protected int width;
    protected int height;
    protected int rightAlignOffset;

    private final MediaView owner;

    Block(MediaView owner) {
        this.owner = owner;
    }

    public abstract void draw(Graphics graphics, int x, int y);
}
