package com.siemens.ct.max;

import com.siemens.ct.max.controller.ActionDispatcher;
import com.siemens.ct.max.io.SmsHttpClient;
import com.siemens.ct.max.ui.MainCanvas;
import com.siemens.mp.game.Light;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Max application startup class.
 * This is the entry point to the application. It will be instantiated by the
 * Java system and will call the available interface methods according to application
 * state changes.
 *
 * @see AppSettings
 */
public class Max extends MIDlet {
	public static Max instance;
	public static long startTime;

	public Max() {
		super();
		// Stored before anything else so the rest of the application can measure elapsed time from
		// construction.
		startTime = System.currentTimeMillis();
		initialize();
	}

	private void initialize() {
		// set light on
		Light.setLightOn();
		
		// Must be set before settings are read, because readSetting falls back to
		// Max.instance.getAppProperty.
		instance = this;
		// Initialize application settings by providing the link to the application object
		AppSettings.setApp(this);
	}
	
	public void startApp() {
		MainCanvas disp = MainCanvas.getInstance();
		Display.getDisplay(this).setCurrent(disp);
		disp.resume();
	}

	public void pauseApp() {
		MainCanvas.getInstance().pause();
	}

	public void destroyApp(boolean unconditional) {
		// Network, dispatcher and canvas are shut down before the instance is cleared and the
		// platform is told the MIDlet is gone.
		SmsHttpClient.getInstance().close();
		ActionDispatcher.stop();
		MainCanvas.getInstance().releaseResources();
		instance=null;    
		notifyDestroyed();
	}

	public static void exitApp() {
		// Throws NullPointerException if called after destroyApp has cleared the instance.
		instance.destroyApp(true);
	}
}
