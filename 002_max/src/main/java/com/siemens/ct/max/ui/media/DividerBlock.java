/*
 * Reserves vertical space for a divider and, when drawn, paints the owner's current progress bar
 * as a 4-pixel strip across the full content width, then flags the owner that a divider was shown.
 */
package com.siemens.ct.max.ui.media;

import javax.microedition.lcdui.Graphics;

class DividerBlock extends Block {
    private final MediaView owner;

    public DividerBlock(MediaView owner) {
        this(owner, 0);
    }

    public DividerBlock(MediaView owner, int extraGap) {
        super(owner);
        this.owner = owner;
        width = MediaView.maxWidth;
        // Height is the progress bar's bottom plus 6 pixels around the strip, plus any extra gap.
        height = MediaView.getSkinOf(owner).getBottom() + 6 + extraGap;
    }

    public void draw(Graphics graphics, int x, int y) {
        // Width is read again because maxWidth is static and may change after construction.
        width = MediaView.maxWidth;
        MediaView.getSkinOf(owner).setBounds(x, y + 3, width, 4);
        MediaView.getSkinOf(owner).paint(graphics);
        owner.dividerDrawn = true;
    }
}
