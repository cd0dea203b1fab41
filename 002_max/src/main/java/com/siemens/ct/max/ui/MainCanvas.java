package com.siemens.ct.max.ui;

import com.siemens.ct.max.AppSettings;
import com.siemens.ct.max.MaxException;
import com.siemens.ct.max.controller.ActionDispatcher;
import com.siemens.ct.max.controller.CachedContent;
import com.siemens.ct.max.controller.RequestPool;
import com.siemens.ct.max.controller.ScreenNavigator;
import com.siemens.ct.max.controller.Settings;
import com.siemens.ct.max.io.ResourceArchive;
import com.siemens.ct.max.model.MenuItem;
import com.siemens.ct.max.model.Page;
import com.siemens.ct.max.ui.media.MediaItem;
import com.siemens.ct.max.ui.media.MediaView;
import com.siemens.ct.max.ui.skin.Animation;
import com.siemens.ct.max.ui.skin.AnimationState;
import com.siemens.ct.max.ui.skin.SkinBase;
import com.siemens.ct.max.ui.skin.SkinManager;
import com.siemens.ct.max.ui.skin.SoundPlayer;
import com.siemens.mp.game.Light;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The MainCanvas displays the start screen, the home screen, and manages
 * the screen and the skins used on the device
 *
 */
public class MainCanvas extends GameCanvas implements Runnable {

	private boolean lightOn;

	private boolean paused;

	private boolean needsAttention;
	
	private boolean actionPending;
	
	private boolean suspendAcknowledged;

	private boolean suspendRequested;

	private boolean initialized;

	private boolean firstActive;

	private boolean splashShown;

	private boolean playMessageSound;
	
	private boolean replaceMode;
	
	private boolean drawingFrame;
	
	private boolean homeShown;
	
	private int fps;

	private int frameCount;

	private int splashX;

	private int splashY;	
	
	private RequestPool controller;
	
	private static MainCanvas instance;

	private MediaView mediaPanel;
	
	private ScreenManager screenManager;

	private ProgressBar progress;

	private KeyHandler keyHandler;
	
	private Image splash;
	
	private AnimationState skin;
	
	private Vector screens;

	private Page current;

	private SoundPlayer messageSound;
	
	private Thread thread;
	
	private long fpsTimestamp;
	
	private long lastFrameTime;
	


	/**
	 * Constructs the full screen MainCanvas
	 */
	private MainCanvas() {
		
		// False keeps normal key events, so keyPressed still receives every key for the key
		// handler.
		super(false);
		
		setFullScreenMode(true);
		
		screens = new Vector();
		
	}

	/**
	 * Returns true if the backlight is on
	 * @return
	 */
	public boolean isLightOn() {

		return lightOn;

	}

	/**
	 * Turns the backlight on depending on the specified flag
	 * @param lightOn true if the backlight should be switched on, false if switched off
	 */
	public void setLightOn(boolean lightOn) {

		this.lightOn = lightOn;

		if (!lightOn) {

			Light.setLightOff();

		} else {

			Light.setLightOn();

		}

	}

	/**
	 * Get the progress bar value
	 * @return Progress ranging from 0 - 100
	 */
	public int getProgress() {

		return progress.getProgress();

	}

	/**
	 * Set the progress bar value
	 * @param progress Progress ranging from 0 - 100
	 */
	public void setProgress(int progress) {

		// The bar is created lazily and handed to the message panel once, so mediaPanel must
		// already exist; setting progress before run has initialized it fails.
		if (this.progress == null) {

			this.progress = new ProgressBar();

			mediaPanel.setTitleSkin(this.progress);
			
		}

		int lastProgress = this.progress.getProgress();

		this.progress.setProgress(progress);

		setLightOn(true);
		
		// Only callers outside the drawing thread sleep 20 ms, and only when progress rises, so
		// the drawing thread never blocks itself; lowering or repeating a value returns at once.
		if (progress > lastProgress && Thread.currentThread() != thread) {
			// give the drawing thread a moment to show the new progress
			try { 
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// intentionally empty
			}
		}
		
	}

	public void addProgress(int progress) {
		
		// Relies on setProgress having run once, because the bar field is null until then.
		setProgress(this.progress.getProgress() + progress);
		
	}

	/**
	 * Sets the progress position and animates it up to maxInterval
	 * @param position
	 * @param maxInterval
	 */
	public void setProgressLimit(int position, int maxInterval) {

		setProgressLimitStep(position, maxInterval, 1);
		
	}
	
	/**
	 * Sets progress position and starts progress animation up to maxInterval
	 * @param position
	 * @param maxInterval
	 * @param step
	 */
	public void setProgressLimitStep(int position, int maxInterval, int step) {

		setProgress(position);

		// The animation starts only when the limit lies above the start value; for example
		// position 20 and limit 80 animate toward 80 in steps of 1 by default.
		if (maxInterval > position) {

			progress.setAnimation(maxInterval, step);

		}

	}

	/**
	 * Returns the singleton instance
	 * @return
	 */
	public static final MainCanvas getInstance() {

		// Lazy creation with no locking; getInstance is expected to be called first from one
		// thread.
		if (instance == null) {

			instance = new MainCanvas();

		}

		return instance;

	}

	public void onHide() {

		screenManager.pause();

	}

	public void onShow() {

		screenManager.resume();

	}

	/**
	 * Hides the message panel
	 */
	public void hideMedia() {

		mediaPanel.setActive(false);

	}

	/**
	 * Shows a text in the message panel
	 * @param text
	 */
	public void showText(String text) {

		mediaPanel.setTitleText(getProgressBar(), text);

	}

	/**
	 * Starts the drawing thread or resumes it after a pause
	 */
	public void resume() {

		// A pending suspend is cleared instead of starting a second drawing thread; only when no
		// suspend is pending is a new thread created, so calling resume twice without pause starts
		// two loops.
		if (suspendRequested) {

			suspendAcknowledged = false;

			suspendRequested = false;

		} else {

			thread = new Thread(this);

			thread.start();

		}

	}

	/**
	 * Quits the MainCanvas
	 */
	public void quit() {

		paused = true;

	}

	/**
	 * Pauses the MainCanvas and waits until the drawing thread is suspended
	 */
	public void pause() {

		suspendRequested = true;

		// Only a thread other than the drawing thread waits here; the drawing thread would never
		// acknowledge its own suspend, so waiting on it would block forever. The wait polls every
		// 300 ms with no timeout.
		while (Thread.currentThread() != thread && !suspendAcknowledged) {
			
			try {
			
				Thread.sleep(300);
			
			} catch (InterruptedException e) {
				// intentionally empty
			}
			
		}

	}

	/**
	 * Main application loop
	 * picks the next page from the queue, updates the message panel and the menu,
	 * and draws the skin and the current page 
	 */
	public void run() {

		// first get the graphics object
		Graphics g = getGraphics();

		if (!initialized) {

			// we only get here the first time on startup

			controller = RequestPool.getInstance();
			
			// load the default settings
			AppSettings.loadSettings(false);
			
			Settings.init();
			
			// create the screen manager
			screenManager = new ScreenManager();

			// create the message panel
			mediaPanel = new MediaView();

			screenManager.updateLayout();
			
			SkinManager.getCurrentSkin().setGraphics(g);
			
			// create the component for key handling
			keyHandler = new KeyHandler(this);

			// enqueue the first page to display
			enqueue(ScreenNavigator.getInstance().appearScreen(), false);

			initialized = true;

		}

		while (!paused) {

			try {
			
				// While suspended the loop keeps running and polls every 300 ms; it neither draws
				// nor takes pages from the queue until resume clears both flags.
				if (suspendRequested) {
				
					// action on suspending the canvas
	
					// flush the graphics object
					flushGraphics();
	
					// shown that the application thread is now suspended
					suspendAcknowledged = true;
	
					// sleep, until resume lowers the flag
					try {
	
						Thread.sleep(300);
						
					} catch (InterruptedException e) {
						
						// intentionally empty
						
					}
									
					continue;
				}
				
				// frame start time for the adaptive delay
				lastFrameTime = System.currentTimeMillis();
								
				if (!screens.isEmpty()) {

					boolean changePage = false;

					int pos = 0;

					// new pages enqueued, decide which one to show
					Page next = (Page) screens.elementAt(0);
					
					Page last = current;

					boolean samePage = false;
					
					if (current != null) {
						
						samePage = current.getId() == next.getId();
						
					}
					
					if (current == null || skin.isDone()
							|| skin.isFinished() || replaceMode
							|| current.isVisible()) {

						// This branch drops the queued copy when replace mode asks again for the
						// page already shown and that page is not a page screen.
						if (replaceMode && samePage && 
								(!samePage || !ScreenNavigator.isPageScreen(current))) {
							
							// the same page is requested again in replace mode, drop the queued copy
							screens.removeElementAt(pos);
							
						} else if (current != ScreenNavigator.getInstance().secInScreen()
								&& current != ScreenNavigator.getInstance().secSmsScreen()
								|| current.isVisible()) {
							
							// the sec screens are only left when they allow it
							changePage = true;
							
							current = next;
							
						}
						
					}

					// get the page with the highest priority in the queue
					for (int i = 0; i < screens.size(); i++) {

						Page scn = (Page) screens.elementAt(i);

						// check priority
						if (scn.getPosition() > current.getPosition()) {

							changePage = true;

							// replace current page
							current = scn;

							// keep screen for later removal
							pos = i;

							break;

						}

					}

					// display the new current page
					if (changePage) {
						
						logState(current);
						
						// reset the progress bar
						setProgress(0);

						showText(AppSettings.getString(4));

						setLightOn(false);
						
						SkinBase skinDefinition = SkinManager.getCurrentSkin();
						
						int menuWidth = skinDefinition.getWidthValue();
						
						if (current.isLoaded())
							menuWidth = skinDefinition.getScreenWidth();
						
						mediaPanel.setBounds(skinDefinition.getScreenWidth() - menuWidth - 1,
								skinDefinition.getLoadTimeout(), menuWidth,
								skinDefinition.getHeightValue());
						
						// update the header text
						StatusBar.setTitle(current.getDisplayUrl());
						
						// determine whether a notification sound should be
						// played
						if ("new-message".equals(current.getId())
								&& AppSettings.soundOn) {

							playMessageSound = true;

						}

						// reset the home screen once, when leaving it or when
						// another page follows the first activation
						if (!homeShown 
								&& ((last != null && "home".equals(last.getId())) || (firstActive && !"home".equals(current.getId())))) {
							ScreenNavigator.getInstance().resetHome();
							homeShown = true;
						}
						
						// Removes the entry chosen above, either index 0 or the higher-priority
						// match.
						screens.removeElementAt(pos);

						// set the current page, update the message panel, reset
						// page status
						ActionDispatcher.setActivePage(current);

						actionPending = false;

						needsAttention = current.hasBackItem();

						// update the whole skin because the list size may be
						// different
						applySkin();

						// update the menu
						if (current.getChildCount() != 0) {
							
							screenManager.setData(current, current.getChildren(), replaceMode);

						} else {

							screenManager.setData(null, null, false);

						}

						// Replace mode applies to one page change only and is cleared after the
						// menu has used it.
						replaceMode = false;
						
					}

				}

				// increase frames drawed in a interval for fps attribute
				frameCount++;
				
				SkinManager.getCurrentSkin().setGraphics(g);

				drawingFrame = true;

				// draw the outputs
				drawFrame(g);

				drawingFrame = false;
				
				// send the output to screen
				flushGraphics();
				
				// calculate frames per second
				if (System.currentTimeMillis() - fpsTimestamp > 1*1000) {
					
					fps = frameCount;

					frameCount = 0;
					
					fpsTimestamp = System.currentTimeMillis();
					
				}

				// The worker thread starts only after the skin first becomes active, and only
				// once.
				if (!firstActive && skin != null && skin.isDone()) {

					firstActive = true;

					// start worker thread
					Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

					ActionDispatcher.start();

				}

				if (needsAttention && (skin.isDone() || skin.isFinished())
						&& !actionPending) {

					// alert the user when canvas is active
					triggerAlert();

				}

				// adaptive delay time between steps
				try {
					
					// Aims for one frame every 100 ms: a 30 ms frame sleeps 70 ms. The sleep never
					// drops below 10 ms, so slow frames still yield to other threads.
					long delayTime = 100 - (System.currentTimeMillis() - lastFrameTime);
					
					if (delayTime < 10)
						delayTime = 10;
					
					Thread.sleep(delayTime);
				
				} catch (InterruptedException e) {
				
					// intentionally empty
					
				}

			} catch (RuntimeException e) {
				
				// reset current pages queue and start again with the root page
				screens = new Vector();
				
				enqueue(ScreenNavigator.getInstance().homeScreen(), false);
				
				current = null;
				
			}
			
		}

	}

	private void logState(Page page) {
		
		Settings.setValue("madl:state", page.getId(), false);
		
		CachedContent doc = page.getController();
		
		if (doc != null) {
		
			if (doc != ScreenNavigator.getRootScreen())
				Settings.setHandler(doc);
		
			Settings.setValue("madl:document", doc.getName(), false);
			
			// Remaining time is stored in whole minutes: 150000 ms gives "2".
			Settings.setValue("madl:expiry", Long.toString(doc.remainingTime() / (60 * 1000)), false);
		
		}
		
	}

	/**
	 * Loads the skin animation for the current page
	 */
	public void applySkin() {
		
		SkinBase skinDefinition = SkinManager.getCurrentSkin();
		
		try {
			
			skin = skinDefinition.getAnimation(current.getWidth());
			
		} catch (MaxException e) {
						
			// The fallback is tried only when the selected skin is not already minimal; if that
			// load also fails, skin keeps its previous value.
			if (AppSettings.readSetting("max:skin").compareTo("minimal") != 0) {
				
				// presumably we cannot load the current selected skin
				// fallback to minimal skin
				SkinManager.setSkin(null);
				
				SkinBase minimalSkin = SkinManager.getCurrentSkin();
				
				try {
					
					skin = minimalSkin.getAnimation(current.getWidth());
					
				} catch (MaxException e1) {
					
					// intentionally empty					
				}
				
			}						
			
		}
		
		skin.reset();
		
		if (current.getMedia() != null) {
			
			mediaPanel.setMedia(current.getMedia());
			
			mediaPanel.setAutoAdvance(current.isEnabled());
			
		} else {
			
			mediaPanel.setMedia((MediaItem) null);
			
			if (skin != null)  {

				skin.setActive(true);
				
			}
			
		}
		
	}
	
	public void enqueue(Page page, boolean loadOnly) {

		// Null pages are ignored, so the queue never holds null.
		if (page == null)
			return;
		
		screens.addElement(page);
		// The flag belongs to the queue as a whole, so the most recent enqueue decides replace
		// mode for whichever page changes next.
		this.replaceMode = loadOnly;
				
	}

	public Page getCurrent() {
		
		return current;
		
	}


	protected void keyPressed(int keyCode) {

		super.keyPressed(keyCode);

		if (keyHandler != null) {

			keyHandler.handleKey(keyCode);

		}

	}

	protected void keyReleased(int keyCode) {

		// drops the latched state of the released key, so the key handler does not see it
		// again as held with the next key
		getKeyStates();

	}

	/**
	 * Draws the current skin
	 */
	public void drawFrame(Graphics g) {
		
		if (skin != null) {
			
			// draw the background
            skin.paint(g, current.isLoaded());	
			
			// draw message only in normal mode
			if (mediaPanel.isActive()) {	
				
				mediaPanel.paint(g);
				
			}
			
			// The skin is told each frame whether the message panel shows, so it can keep its
			// layout in step.
			skin.setActive(mediaPanel.isDone());

			boolean drawTitle = false;

			// determine, what text should be drawn if any
			int animation = -1;

			Animation animationState = skin.getAnimation();

			if (animationState != null) {

				animation = animationState.getAnimationId();

			}

			if (skin.isFinished() && mediaPanel.isDone()) {
				if (!mediaPanel.isActive()) {

					if (screenManager != null
							&& screenManager
									.getItems() != null) {

						drawTitle = true;

					}

				} else {
					int menuState = screenManager
							.getCount();

					if (menuState == 0
							&& current.hasBackItem()
							&& !actionPending) {

						triggerAlert();

					}

					if (screenManager.isActive()
							|| current == ScreenNavigator.getInstance().secInScreen()
							|| current == ScreenNavigator.getInstance().secSmsScreen()) {

						drawTitle = true;

					} else if (menuState != 0) {

						// remove text when menu disappears
						mediaPanel.setActive(false);

					}
				}

			} else {

				// animation 106 shows the menu title
				if (animation == 106) {

					drawTitle = true;

				}

			}

			// draw the progress while the backlight is on, else the menu
			if (lightOn && !mediaPanel.isProgressComplete()) {

				mediaPanel.paintTitle(g);

			} else {

				if (screenManager != null) {

					screenManager.setVisible(drawTitle);

					screenManager.paint(g);

				}

			}

			StatusBar.paint(g, drawTitle && !screenManager.isActive());

			// The first drawn frame turns the light flag off, which ends the progress display that
			// followed the splash.
			if (!splashShown) {

				lightOn = false;

				splashShown = true;

			}

			skin.playSound();

			// The sound player is created on first use and reused; the flag is cleared so the
			// sound plays only once per new-message page.
			if ((playMessageSound & AppSettings.soundOn)) {

				if (messageSound == null) {

					// load the notification sound
					messageSound = new SoundPlayer("/sounds/newMessage.mid", "audio/midi");

				}

				messageSound.reset();

				messageSound.play();

				playMessageSound = false;

			}

		}

	}

	private void triggerAlert() {
		
		// Setting actionPending first prevents the run loop and drawFrame from raising the same
		// alert again on the next frame.
		actionPending = true;

		skin.setForced(true);
		
		ActionDispatcher.enqueue(controller.obtainCode(50));
		
	}

	public ScreenManager getScreens() {

		return screenManager;

	}

	public MenuItem findHeader(String menuitemId) {
		
		if (current.getChildCount() != 0)
			return current.findChild(menuitemId);
		else
			return null;
	}
	
	public void paint(Graphics g) {
		
		// The splash or loading text is drawn before the first frame, after quit, and while
		// suspended; otherwise the game canvas buffer is painted unless a frame is being drawn
		// into it.
		if (!splashShown || paused || suspendAcknowledged) {
					
			if (splash == null) {
				
				try {
					
					ResourceArchive.setMode(0);
					
					splash = ResourceArchive.loadImage(AppSettings.dataPath+"splash.png");
				
				} catch (Exception e) {
					
					splash = null;
					
				}
				
			}
			
			// The bundled image is the second choice when the data path image cannot be loaded.
			if (splash == null) {
			
				try {
				
					splash = ResourceArchive.loadBundledImage("images/splash" + AppSettings.imageExtension);
				
				} catch (IOException e) {
					
					// intentionally empty
					
				}
				
			}
			
			// center the splash screen
			splashX = (getWidth() - splash.getWidth()) / 2;
			
			splashY = (getHeight() - splash.getHeight()) / 2;
					
			g.setColor(255, 255, 255);

			g.fillRect(0, 0, getWidth(), getHeight());
							
			// While suspended, the loading string is centered in place of the splash image.
			if (suspendAcknowledged) {
				
				String loadingText = AppSettings.getString(4);
				
				int x = (getWidth() - g.getFont().stringWidth(loadingText)) / 2;
				int y = (this.getHeight() - g.getFont().getHeight()) / 2;
				
				g.setColor(0, 0, 0);
				g.drawString(loadingText, x, y, Graphics.LEFT | Graphics.TOP);
				
			} else {
				
				g.drawImage(splash, splashX, splashY, Graphics.LEFT | Graphics.TOP);
				
			}
			
		} else if (!drawingFrame) {
						
			super.paint(g);
			
		}
		
	}

	public void resetMedia() {

		mediaPanel.finish();
		
	}
	
	public void updateMedia() {

		mediaPanel.skip();
		
	}

	public Graphics getGraphicsContext() {
		
		return getGraphics();
		
	}

	public ProgressBar getProgressBar() {
		
		return progress;
		
	}

	public void showLoading() {
		
		mediaPanel.setTextItems(new String[] { AppSettings.getString(4) });
		
	}

	public void releaseResources() {

		SoundPlayer.closeAll();
		
		SkinManager.getCurrentSkin().releaseListeners();
		
	}

	public MediaView getMediaPanel() {
		return mediaPanel;
	}

}
