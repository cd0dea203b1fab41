/*
 * Wraps an image as a layout block. Unframed images are first shrunk to the content area by the
 * owner's fitImage. If no image results, the bundled images/q-mark.png is loaded instead. Width
 * and height come from whichever image is kept. Drawing either blits the image at the given spot
 * or, when framed, clips to the screen above a bottom padding and paints a white rounded backing
 * with a frame around the image before restoring the clip size.
 */
package com.siemens.ct.max.ui.media;

import com.siemens.ct.max.io.ResourceArchive;
import com.siemens.ct.max.ui.skin.SkinBase;
import com.siemens.ct.max.ui.skin.SkinManager;
import com.siemens.ct.max.ui.ScreenManager;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ImageBlock extends Block {
    private Image image;
    private boolean framed;
    private final MediaView owner;

    public ImageBlock(MediaView owner, Image image, boolean framed) {
        super(owner);
        this.owner = owner;
        this.framed = framed;

        // Only unframed images are scaled to the content area; framed images keep their size and
        // are clipped at draw time.
        if (!framed) {
            image = owner.fitImage(image);
        }

        // If loading the bundled image also fails, image stays null, width and height stay 0, and
        // draw returns at once.
        if (image == null) {
            try {
                image = ResourceArchive.loadBundledImage("images/q-mark.png");
            } catch (IOException ignored) {
            }
        }

        this.image = image;
        if (image != null) {
            width = image.getWidth();
            height = image.getHeight();
        }
    }

    public void draw(Graphics graphics, int x, int y) {
        if (image == null) {
            return;
        }

        if (framed) {
            int bottomPadding = 21;
            int screenWidth = SkinManager.getCurrentSkin().getScreenWidth();
            // screenHeight is taken from the skin's getLeftOffset value and sets the clip height
            // below.
            int screenHeight = SkinManager.getCurrentSkin().getLeftOffset();
            int xOffset;
            int yOffset;

            // A skin whose getTextHeight returns 3 gets 17 pixels of bottom padding instead of 21.
            if (SkinManager.getCurrentSkin().getTextHeight() == 3) {
                bottomPadding = 17;
            }

            // The offsets only detect an image that does not fit: a non-positive offset moves
            // drawing to 0 on that axis, otherwise the caller's x and y are kept. For example,
            // screen width 128 and image width 140 give -6, so x becomes 0.
            xOffset = (screenWidth - image.getWidth()) / 2;
            yOffset = (screenHeight - image.getHeight() - bottomPadding) / 2;

            if (xOffset <= 0) {
                x = 0;
            }

            if (yOffset <= 0) {
                y = 0;
            }

            // Only the clip width and height are saved; the clip is restored with its origin at
            // 0,0.
            int savedWidth = graphics.getClipWidth();
            int savedHeight = graphics.getClipHeight();
            graphics.setClip(0, 0, screenWidth, screenHeight - bottomPadding);

            SkinBase skin = SkinManager.getCurrentSkin();
            graphics.setColor(skin.getColorWhite());
            // Backing and frame reach 3 pixels past the image on every side, so a 100x80 image
            // gets a 106x86 box starting at x-3, y-3.
            graphics.fillRoundRect(x - 3, y - 3, width + 6, height + 6, 10, 10);
            graphics.setColor(skin.getZero());
            ScreenManager.drawFrame(graphics, x - 3, y - 3, width + 6, height + 6);
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, savedWidth, savedHeight);
        } else {
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
