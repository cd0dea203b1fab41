package com.siemens.ct.max.ui;

import com.siemens.ct.max.AppSettings;
import com.siemens.ct.max.ui.skin.SkinBase;
import com.siemens.ct.max.ui.skin.SkinManager;

import javax.microedition.lcdui.Graphics;

/**
 * The SoftKeyBar is a graphical overlay on the main application
 *
 * @see MainCanvas
 */
public class SoftKeyBar {
	/**
	 * Size of the bar and its labels
	 */
	protected int width, height, halfWidth, labelHeight, baseline;
	/**
	 * Set only in setSize, so setSize must run before either label is drawn.
	 */
	private SkinBase skin;

	/**
	 * Set size of this bar.
	 *
	 * @param w width
	 * @param h height
	 */
	public void setSize(int w, int h) {
		width = w;
        height = h;
        // Each label area is half the bar less 3 pixels, so a 176 px wide bar gives 85.
        halfWidth = width / 2 - 3;

        // adjust baseline according to font height
        skin = SkinManager.getCurrentSkin();
        // The label strip is 17 px tall with baseline 3 when the skin reports text height 3; any
        // other value gives 21 px and baseline 5.
        if (skin.getTextHeight() == 3) {
        	labelHeight = 17;
        	baseline = 3;
        } else {
        	labelHeight = 21;
        	baseline = 5;
        }
	}

	/**
	 * Draw bottom left label
	 * @param gr is the graphics to use for drawing
	 * @param left is the left label to draw
	 */
	public void drawLeftLabel(Graphics gr, String left) {
		// draw optional label background
		int labelBackground = skin.getMinusOne();
		if (labelBackground != 0xffffffff) {
			gr.setColor(labelBackground);
			gr.fillRect(0, height - labelHeight, halfWidth, labelHeight);
		}

		// draw left label
		int x = (halfWidth - AppSettings.titleFont.stringWidth(left)) / 2;
		// Labels wider than the area start at x 1 instead of being centred.
		if (x < 1) x = 1;
		gr.setColor(skin.getColorWhiteAlt());
		gr.setFont(AppSettings.titleFont);
		gr.drawString(left, x, height - labelHeight + baseline, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draw bottom right label
	 *
	 * @param gr is the graphics to use for drawing
	 * @param right is the right label to draw
	 */
	public void drawRightLabel(Graphics gr, String right) {
		// error check
		if (right == null) return;

		// draw optional label background
		int labelBackground = skin.getMinusOne();
		// 0xffffffff (-1) means the skin has no label background.
		if (labelBackground != 0xffffffff) {
			gr.setColor(labelBackground);
			gr.fillRect(width - halfWidth, height - labelHeight, halfWidth, labelHeight);
		}
		
		// draw right label
		int x = (halfWidth - AppSettings.titleFont.stringWidth(right)) / 2;
		if (x < 1) x = 1;
		gr.setColor(skin.getColorWhiteAlt());
		gr.setFont(AppSettings.titleFont);
		gr.drawString(right, width - halfWidth + 1 + x, height - labelHeight + baseline, Graphics.LEFT | Graphics.TOP);
	}
}
