package com.siemens.ct.max.ui;

import com.siemens.ct.max.AppSettings;
import com.siemens.ct.max.ui.skin.SkinBase;
import com.siemens.ct.max.ui.skin.SkinManager;

import javax.microedition.lcdui.Graphics;

/**
 * The progress bar displays the progress of several actions on the main canvas.
 * Call setProgress(x) to set a distinct value.
 * Call setAnimation(y, step) to set a target value and a step width.
 */
public class ProgressBar {
  /** X Offset position in the parent component */
  private int x;

  /** Y Offset position in the parent component */
  private int y;

  private int width;

  private int height;

  private int progress;

  /**
   * A target of -1 means no animation is running.
   */
  private int target = -1;

  private boolean showPercent = true;

  private int step = 1;

  private boolean forceLabel;
  /** Height of the label below the bar */
  private int labelHeight;
  /** Label text */
  private String label;

  public ProgressBar() {
    this(38, 45, 50, 4);
  }

  /**
   * Constructs a progress bar
   * 
   * @param x
   *          X Offset position in the parent component
   * @param y
   *          Y Offset position in the parent component
   * @param width
   *          the width of the progress bar
   * @param height
   *          the height of the progress bar
   */
  public ProgressBar(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;

    this.progress = 0;
  }

  /**
   * Draws the progress bar
   * 
   * @param g
   *          Graphics context
   */
  public void paint(Graphics g) {
    // Progress is clamped to 100 before drawing, so the fill never runs past the bar.
    if (progress > 100) {
      progress = 100;
    }

    // outer
    g.setColor(0, 0, 0);
    g.drawRect(x, y, width, height);

    // inner
    SkinBase s = SkinManager.getCurrentSkin();
    g.setColor(s.getColorMidBlue());
    // Fill width scales the inner width; for example width 50 at 40% gives 49 * 40 / 100 = 19
    // pixels.
    int progressX = (width - 1) * progress / 100;
    g.fillRect(x + 1, y + 1, progressX, height - 1);

    // rest
    g.setColor(255, 255, 255);
    g.fillRect(x + progressX + 1, y + 1, width - progressX - 1, height - 1);

    // label
    g.setColor(0, 0, 0);
    // With no label set and forceLabel false, no text is drawn; forceLabel draws the percentage
    // instead.
    if (forceLabel || this.label != null) {
      g.setFont(AppSettings.plainFont);
      String label = this.label;
      if (label == null) {
        label = Integer.toString(progress) + "%";
      }
      int textWidth = AppSettings.plainFont.stringWidth(label);
      // centered
      g.drawString(label, x + 2
          + (width - textWidth) / 2, y + height + 4,
          Graphics.TOP | Graphics.LEFT);
    }

    // Each paint moves progress one step towards the target and stops at it, so the animation
    // speed depends on the paint rate.
    if (target == -1 || progress >= target) {
      return;
    }

    progress += step;

    if (progress > target) {
      progress = target;
    }
  }

  /**
   * Updates the value of the progress bar.
   * 
   * @param p
   *          value of the progress from 1-100
   */
  public void setProgress(int p) {
    // reset
    if (p == 0 || p > progress) {
      this.progress = p;
      target = -1;
    }
  }

  /**
   * @param target
   *          value of the progress from 1-100
   * @param step
   *          How quick are we approaching the target
   */
  public void setAnimation(int target, int step) {
    this.target = target;
    this.step = step;
  }

  /**
   * Get the bottom most dimension
   * 
   * @return bar height plus label height
   */
  public int getBottom() {
    // labelHeight is only set by setLabel, so a forced percentage label is not counted.
    return height + labelHeight;
  }

  /**
   * @return the progress
   */
  public int getProgress() {
    return progress;
  }

  /**
   * Set bounds
   * 
   * @param x
   * @param y
   * @param width
   * @param height
   */
  public void setBounds(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;

  }

  /**
   * Sets the user visible bar label.
   * Null turns it off.
   * @param text string to display under bar
   */
  public void setLabel(String text) {
    this.label = text;
    if (label != null) {
      labelHeight = AppSettings.plainFont.getHeight();
    } else {
      labelHeight = 0;
    }
  }

}
