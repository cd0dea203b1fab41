package com.siemens.ct.max.ui;

import com.siemens.ct.max.AppSettings;
import com.siemens.ct.max.io.ResourceArchive;
import com.siemens.ct.max.message.MessageStore;
import com.siemens.ct.max.ui.skin.SkinBase;
import com.siemens.ct.max.ui.skin.SkinManager;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the title line and the unread message icon.
 * 
 */
public class StatusBar {
  private static String title;
  /** Whether the title was shortened to fit */
  private static boolean titleTruncated;
  /** Width reserved for the ellipsis */
  private static int ellipsisWidth;
  
  private static SkinBase skin;
  private static int titleAdjust;
  private static int titleWidth;
  private static Image unreadIcon;
  /** Ends up with zero if icon could not be loaded */
  private static int iconWidth;

  /**
   * Displays the unread image and the title field.
   * 
   * @param g
   *          graphics object to use for drawing.
   * @param shaded
   *          whether the title is drawn
   */
  public static void paint(Graphics g, boolean shaded) {
    skin = SkinManager.getCurrentSkin();
    // Reset on each paint so the title keeps the full width when there is no unread message or no
    // icon.
    iconWidth = 0;
    if (MessageStore.getInstance().hasUnread()) {
      if (unreadIcon == null) {
        try {
          unreadIcon = ResourceArchive.loadBundledImage("images/msg-unread" + AppSettings.imageExtension);
        } catch (IOException ie) {}
    
      }
      if (unreadIcon != null) {
        iconWidth = unreadIcon.getWidth() + 2;
        int x = skin.getScreenWidth() - iconWidth;
        if (AppSettings.isRightToLeft()) {
          x = 2;
        }
        g.drawImage(unreadIcon, x, 2, Graphics.TOP | Graphics.LEFT);
      }
    }
    
    if (title != null && shaded) {
      titleAdjust = skin.getTextHeight();
      int x = skin.getSpacing();
      int y = 2;
      titleWidth = skin.getScreenWidth() - x - 2 - iconWidth;
      Font font = AppSettings.titleFont;
      g.setColor(skin.getZeroAlt());
      // The title is shortened only once after setTitle; later width changes do not trim it again.
      // The first removed character reserves 9 pixels for the three dots.
      if (!titleTruncated) {
        while (font.stringWidth(title) + ellipsisWidth > titleWidth) {
          title = title.substring(0, title.length() - 1);
          titleTruncated = true;
          ellipsisWidth = 9;
        }
      }
      if (AppSettings.isRightToLeft()) {
        x = skin.getScreenWidth() - 2 - font.stringWidth(title);
      }
      g.setFont(font);
      g.drawString(title, x, y, Graphics.TOP | Graphics.LEFT);
      
      if (titleTruncated) {
        int fontHeight = font.getHeight();
        int pos = x + font.stringWidth(title) + 1;
        if (AppSettings.isRightToLeft()) {
          // move ellipsis in front of title
          pos = x - ellipsisWidth + 1;
        }
        int posY = y + fontHeight - 4;
        if (titleAdjust == 2) {
          posY--;
        }
        // Draws three dots 3 pixels apart, filling the 9 reserved pixels.
        for (int i=0; i < 9; i += 3) {
          g.drawRect(pos + i, posY, 1, 1);
        }
      }
    }
  }
  
  /**
   * Sets the title to be displayed when shaded is true.
   * @param newTitle new title text
   */
  public static void setTitle(String newTitle) {
    // Resets truncation so the next paint measures the new title again.
    title = newTitle;
    titleTruncated = false;
    ellipsisWidth = 0;
  }
  
}
