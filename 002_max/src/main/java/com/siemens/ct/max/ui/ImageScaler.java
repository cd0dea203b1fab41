package com.siemens.ct.max.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Helper class used to scale up or down images.
 */
public class ImageScaler {

  /**
   * Scales an image using the scaling value as a reference.
   * 
   * @param img
   *          image to scale
   * @param srcScaling
   *          scaling value of the source, use 1000 for 100%
   */
  public static Image scale(Image img, int srcScaling) {
    // A scaling of 500 doubles the size and 2000 halves it; 0 throws ArithmeticException.
    int targetWidth = img.getWidth() * 1000 / srcScaling;
    int targetHeight = img.getHeight() * 1000 / srcScaling;
    int srcWidth = img.getWidth();
    int srcHeight = img.getHeight();
    
    Image src = Image.createImage(targetWidth, targetHeight);
    Graphics g = src.getGraphics();
    
    MainCanvas canvas = MainCanvas.getInstance();
    canvas.setProgress(0);
    // Progress is updated about ten times; small images update every row.
    int updateFrequency = Math.max(1, targetHeight / 10);
    
    // nearest neighbour sampling, one target pixel at a time
    for (int y=0; y < targetHeight; y++) {
      for (int x=0; x < targetWidth; x++) {
        // The 1x1 clip lets drawImage paint only the one source pixel shifted under it.
        g.setClip(x, y, 1, 1);
        int sx = x * srcWidth / targetWidth;
        int sy = y * srcHeight / targetHeight;
        
        // move selected source pixel into the clip rectangle
        g.drawImage(img, x - sx, y - sy, Graphics.LEFT | Graphics.TOP);
      }
      int progress = y * 100 / targetHeight;             
      if (y % updateFrequency == 0) {
        canvas.setProgress(progress + 1);
      }
    }
    // Copying gives an immutable image for the caller.
    Image result = Image.createImage(src);
    canvas.setLightOn(false);
    return result;
  }

}
