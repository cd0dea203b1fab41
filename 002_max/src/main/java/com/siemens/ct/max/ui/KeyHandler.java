package com.siemens.ct.max.ui;

import com.siemens.ct.max.AppSettings;
import com.siemens.ct.max.controller.ActionDispatcher;
import com.siemens.ct.max.controller.RequestPool;
import com.siemens.ct.max.controller.ScreenNavigator;
import com.siemens.ct.max.io.SmsHttpClient;
import com.siemens.ct.max.model.MenuItem;
import com.siemens.ct.max.model.Page;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * Receives input from the keypad of the underlying Canvas.
 * Manages the listener's enabled state.
 */
public class KeyHandler {
  /** Reference to the global instance. */
  private static KeyHandler instance;

  private static boolean enabled;

  private MainCanvas canvas;

  private ScreenManager navigator;

  private RequestPool strings;

  private String selection;

  private boolean pending;

  private MenuItem target;

  /**
   * Constructor for a KeyHandler object.
   * 
   * @param canvas
   *          owning canvas
   */
  public KeyHandler(MainCanvas canvas) {
    this.canvas = canvas;
    navigator = canvas.getScreens();
    strings = RequestPool.getInstance();
    enabled = true;
    instance = this;

    if (navigator == null) {
    }
  }

  /**
   * Receives key presses from the Canvas and hands the
   * resulting actions to the ActionDispatcher.
   * 
   * @param key
   *          key code received from Canvas
   */
  public void handleKey(int key) {
    // Cleared on each call so only a header found during this key press triggers the hide and
    // enqueue at the end.
    pending = false;
    int keyStates = ((GameCanvas) canvas).getKeyStates();

    // Check which keys are currently pressed
    // in addition to the key code provided to this method.
    
    if ((keyStates & GameCanvas.FIRE_PRESSED) != 0
        && key != -1 && key != -4) {
      key = -4;
      selection = navigator.getSelectedText(false);
      if (AppSettings.getString(79).equals(selection)) {
        key = -1;
      }
    }

    // Held direction keys win over the key code, so a held down key activates the navigator even
    // if another key was passed in.
    if ((keyStates & GameCanvas.DOWN_PRESSED) != 0
        || key == -60) {

      if (navigator.isActive()) {
        navigator.moveDown();
      }
    } else if ((keyStates & GameCanvas.UP_PRESSED) != 0
        || key == -59) {

      if (navigator.isActive()) {
        navigator.moveUp();
      }

    } else if ((keyStates & GameCanvas.LEFT_PRESSED) != 0
        || key == -12) {

      if (enabled) {
        ActionDispatcher.enqueue(strings.obtainCode(55));
      }
    } else if (key == '1') {
      if (enabled) {
        MainCanvas canvas = MainCanvas.getInstance();
        canvas.enqueue(ScreenNavigator.getInstance().homeScreen(), true);
      }
    } else if (key == '0' || key == 54) {
      // these keys are ignored
    } else if (key == 55) {
      // Keys 55 to 57 play the stored test messages 1 to 3.
      playTestSms(1);
    } else if (key == 56) {
      playTestSms(2);
    } else if (key == 57) {
      playTestSms(3);
    
    } else {
      switch (key) {
      case -62:
      case -7:
      case -4:
      case -2:
      case -1:
      case 2:
      case 5:
        if (navigator.isActive()) {
          // Key -1 reads the selection with false; all other keys in this group read it with true.
          if (key == -1) {
            selection = navigator.getSelectedText(false);
          } else {
            selection = navigator.getSelectedText(true);
          }

          if (navigator.isSelectedChecked()) {
            // link clicked
            ActionDispatcher.enqueue(strings
                .obtainExecute(selection));
          } else {
            if (selection != null) {
              target = canvas.findHeader(selection);
              if (target != null) {
                pending = true;
              }
            }
          }
        } else {
          // Without focus on the navigator, the current page must exist; its enabled state decides
          // between updating and resetting media.
          Page p = canvas.getCurrent();
          if (p.isEnabled()) {
            canvas.updateMedia();
          } else {
            canvas.resetMedia();
          }
        }
        break;

      case -11:
        if (enabled) {
          ActionDispatcher.enqueue(strings.obtainCode(58));
        }
        break;

      default:
        break;
      }
    }

    // Runs after the key branches, so the canvas is hidden before the header request is queued.
    if (pending) {
      canvas.onHide();
      ActionDispatcher.enqueue(strings
          .obtainFollowItem(selection));
    }
  }

  /**
   * Plays an SMS indicated by number from AppSettings.
   * @param number
   */
  public static void playTestSms(int number) {
    // Numbers other than 1 to 3 and missing settings do nothing.
    String value = null;
    if (number == 1) {
      value = AppSettings.readSetting("Test-SMS-1");
    } else if (number == 2) {
      value = AppSettings.readSetting("Test-SMS-2");
    } else if (number == 3) {
      value = AppSettings.readSetting("Test-SMS-3");
    }
    if (value != null) {
      // play it
      SmsHttpClient conn = SmsHttpClient.getInstance();
      conn.handleMessage(value, false);
    }
  }
  
  /**
   * Enables the key handler.
   * 
   * @param enable
   */
  public static void setEnabled(boolean enable) {
    enabled = enable;
  }

}
