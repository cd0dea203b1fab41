/*
 * Runs a single background event loop that takes request objects off a shared queue and turns each
 * one into screen changes: navigation through menu items, commands on the active page, incoming
 * messages, alerts and errors. Other threads call the static enqueue, which appends to the vector
 * and notifies the loop. run first calls initialize, which builds the singletons and queues the
 * first screen, then alternates between processQueue and waiting. Handlers attached to menu items
 * and pages go through applyParams to the action runner, and loaded pages, error pages and
 * question dialogs are all handed to the canvas queue. The active page is set from outside through
 * setActivePage and is read by most branches.
 */
package com.siemens.ct.max.controller;

import com.siemens.ct.max.AppSettings;
import com.siemens.ct.max.MaxException;
import com.siemens.ct.max.action.ActionRunner;
import com.siemens.ct.max.io.SmsHttpClient;
import com.siemens.ct.max.message.MessageRecord;
import com.siemens.ct.max.message.MessageStore;
import com.siemens.ct.max.model.Command;
import com.siemens.ct.max.model.MenuItem;
import com.siemens.ct.max.model.Page;
import com.siemens.ct.max.model.Property;
import com.siemens.ct.max.ui.MainCanvas;
import com.siemens.mp.game.Light;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ActionDispatcher implements Runnable {

	/**
	 * Created eagerly; the static methods all act on this instance, and the private constructor
	 * keeps it the only one.
	 */
	private static ActionDispatcher instance = new ActionDispatcher();
		
	private boolean stopped;
	private Thread thread;
	private ContentController loader;
	private ScreenNavigator pageFactory;
	private ActionRunner actionManager;
	private MainCanvas screen;
	private RequestPool history;
	private Page currentPage;
	private Page activePage;
	private Page dialogPage;
	private Page errorPage;
	/**
	 * Menu item being carried out by the current navigation request; it is kept between requests
	 * so a reload request can check whether the last item was of type 20.
	 */
	private MenuItem pendingCommand;
	/**
	 * Address saved when loading ends in a question dialog; the type-20 branch reuses it as the
	 * target for the 'old', 'new' and 'current' answers.
	 */
	private Command lastAddress;
	private int navMode;
	protected Vector queue;
	private Request currentRequest;		// current request being processed
	private int requestType=-1;	// request type of current request
	/**
	 * Counts repeated type-58 requests while the page with id 'info' is active; reset on any other
	 * page.
	 */
	private int infoCount=0;
	/**
	 * Set by markReady; when it is already true as initialize runs, no start screen is queued
	 * unless it is the first launch.
	 */
	private boolean ready;
	/**
	 * Set once a message has been shown over the 'appear' page, so that case applies only the
	 * first time.
	 */
	private boolean appearShown;

	private ActionDispatcher() {
		
	}

	/**
	 * Builds the collaborating singletons in order, advancing the canvas progress bar at 0, 10,
	 * 20, 30, 60 and 90 percent.
	 */
	public void initialize() {
		screen=MainCanvas.getInstance();
		screen.setLightOn(true);
		screen.setProgressLimitStep(0,100,3);
		
		
		// 0% preparation
		queue = new Vector();
		history=RequestPool.getInstance();
		SmsHttpClient.getInstance();
		screen.setProgressLimitStep(10,100,3);

		// 10% action manager
		actionManager=ActionRunner.getInstance();
		screen.setProgressLimitStep(20,100,3);
		
		
		// 20% content controller
		loader=ContentController.getInstance();
		screen.setProgressLimitStep(30,100,3);
		
		// 30% ui
		pageFactory=ScreenNavigator.getInstance();
		screen.setProgressLimitStep(60,100,3);
		
		// On first launch the stored flag is cleared and the startup page is shown; otherwise,
		// unless markReady was called, an open request for the startup address is queued, or the
		// home screen is shown when no startup address is configured.
		if("true".equals(AppSettings.readSetting("max:firstTime"))){
			AppSettings.putAndSave("max:firstTime","false");
			String home=getStartupUrl();
			Page start=pageFactory.buildStartup(home);
			screen.enqueue(start,false);	
		}else if (!ready){
			Page home=pageFactory.homeScreen();
			boolean gotData=false;
			String startupUrl = getStartupUrl();
			
			if (startupUrl != null){//valid startup
				enqueue(history.obtainOpenAddress(startupUrl));
				gotData=true;
		    }
			if (!gotData) screen.enqueue(home,false);
			
		}
		screen.setProgressLimitStep(90,100,3);		
		Light.setLightOff();	
	}

	/**
	 * Reads the name in 'Standard-Startup', looks up 'Home-<name>' and returns the trimmed text
	 * after the first comma, so 'label, addr' gives 'addr'. Without a comma indexOf gives -1 and
	 * the whole value is returned; null when either property is missing.
	 */
	private String getStartupUrl() {
		String startUrl=null;
		String startup = Settings.getLocalizedAppProperty("Standard-Startup");
		if (startup != null) {
			String sUrl = Settings.getLocalizedAppProperty("Home-" + startup);
			if (sUrl!=null){
				int ind=sUrl.indexOf(",");
				startUrl=sUrl.substring(ind+1).trim();
			}
		}
		return startUrl;
	}
	
	/**
	 * Enqueue another request.
	 * @param req
	 */
	public static synchronized void enqueue(Request req) {
		// enqueue locks the class rather than the instance, so wake is called to take the instance
		// monitor that notify needs.
		instance.queue.addElement(req);
		
		// wake up thread
		instance.wake();
	}

	/**
	 * Callable from other threads to resume the loop
	 */
	public synchronized void wake() {
		notify();
	}

	public static void markReady() {
		instance.ready=true;		
	}
	
	/**
	 * Process the requests of the queue.
	 */
	private void processQueue() {
		
		// Drains the queue completely before the loop waits again; each request is removed before
		// it is handled, so one that throws is not retried.
		while (!queue.isEmpty()) {
			
			// get request
			currentRequest = (Request) queue.firstElement();
			queue.removeElement(queue.firstElement());
			// A null entry is skipped without being released to the pool.
			if (currentRequest == null)	continue;
			
			requestType=currentRequest.getCode();
			
			// ------------------------------------------- HANDLE REQUEST
			
			// navigation requests
			if (	(	(requestType==20) ||
					(requestType==50) ||
					(requestType==55) ||
					(requestType==70)
					)){
				
				// variables
				boolean reload = false;	// remote pages only: fetch the model object anew? 
				boolean resolve=false; // goto: run the handlers in the foreground
				boolean fromHome=false; // passed on when showing the target page
				Command old=null; // fallback address for error pages
				Command target=null; // the new target
				
				// find the command to be executed
				if (requestType==70){
					// Reload request: the second item is the target and the first is the fallback
					// for errors. Unless a type-20 item is already pending, the target is wrapped
					// in a new menu item so the code below handles it like a selected item.
					reload=true;
					target = currentRequest.getSecondItem();
					old = currentRequest.getFirstItem();
					if ((pendingCommand==null)||(pendingCommand.getType()!=20)){
						//register "transition verb"
						pendingCommand=new MenuItem((byte) 2,"new",target);
					}
				}else{
					// Other navigation requests take the item from the active page: its back item,
					// its home item, or the child named by the request text; the fallback is the
					// active page's own address.
					if (requestType==50) {
						pendingCommand = activePage.getBackItem();
					}else if (requestType==55){
						pendingCommand = activePage.home(); fromHome=true;
					}else {
						pendingCommand = activePage.findChild(currentRequest.getText());
					}
					old = activePage.createCommand();
				}


				if (pendingCommand != null) {

					// read target information
					target = pendingCommand.getCommand();
					
					// Type-1 items run their handlers in the foreground; action items only run
					// handlers and open no page.
					resolve=false;
					int priority=pendingCommand.getPriority();
					if (pendingCommand.getType()==1){
						resolve=true;
					} 
					
					if (pendingCommand.isAction()){
						target=null;
					}
					
					// parse configuration
				    navMode=0;
					// navMode is 0 by default and 6 for priority 2; a type-20 item overrides it by
					// its target title: 'old' gives 1, 'new' 2 and 'current' 5 with the saved
					// lastAddress as target, and 'last' gives 3 with the active page's address.
					if (priority==2){
						navMode=6;
					}			
					
					if (pendingCommand.getType()==20){
						if ("old".equals(target.getTitle())){
							target=lastAddress;
							navMode=1;
						}else if ("new".equals(target.getTitle())){
							target=lastAddress;
							navMode=2;
						}else if ("last".equals(target.getTitle())){
							target=activePage.createCommand();
							navMode=3;
						}else if ("current".equals(target.getTitle())){
							target=lastAddress;
							navMode=5;
						}
					}
					
					// patch in variables from here
					Enumeration var=pendingCommand.getParamKeys();
					if (var!=null){
						while(var.hasMoreElements()){
						  String key=(String) var.nextElement();
						  Settings.setValue(key,pendingCommand.getParam(key),activePage.isRemote());
						}
					}
                    // run actions
					try{
					  // A failing handler shows an error page but does not stop the target page
					  // from being opened below.
					  applyParams(activePage,pendingCommand.getHandlers(),resolve);
					}catch(MaxException e){
				      showError(e,old);
					}
							
					// open target page
					if (target!=null)
						try {
							// A null page from the loader is reported as error 510 with the target
							// title.
							currentPage = loader.open(target,navMode,activePage.isRemote(),reload,activePage);

							if (currentPage != null) {
								showPageMode(currentPage,fromHome);
							} else {
								showError( new MaxException(510,target.getTitle()),old);
							}
						} catch (MaxException e) {
						// Code 1000 is dropped silently and 105 shows nothing either; 320, 310 and
						// 330 keep the target in lastAddress and ask question 11, 10 or 12 instead
						// of showing an error page.
						if (e.getErrorCode() != 1000) {
							if (e.getErrorCode() == 320) {
									lastAddress=target;
									showDialog(11);
							} else if (e.getErrorCode() == 310) {
									lastAddress=target;
									showDialog(10);
							} else if (e.getErrorCode() == 330) {
									lastAddress=target;
									showDialog(12);
							} else {
								// some other error
									if (e.getErrorCode()!=105)
									showError(e,old);
							}
						}
					}

				} else {
					
					// No item matched: the text 'home' switches to the home screen when the active
					// page id is not 'home'; any other text gives error 510 with home as fallback.
					if ("home".equals(currentRequest.getText() )) {
						
						// show home menu
						if (activePage.getId()!="home")
							showPage(pageFactory.homeScreen());
						
					}else{
						// unknown address
						showError(new MaxException(510), 
							ScreenNavigator.linkTo("home"));
					}
				}
			
			// execute command based on name
			}else if (requestType==56){
				executeCommand(currentRequest.getText());

			}else if (requestType==58){
				// On the info page the first two requests raise infoCount to 2 and the third and
				// later ones show the credits screen. On a remote page the address is also kept
				// and question 13 is queued.
				if (activePage.getId().equals("info")){
					if(infoCount==2){
						showPage(pageFactory.creditsScreen());
					}else{
						infoCount++;
					}
				}else{
					infoCount=0;
				}
				// re-read current document
				if (activePage.isRemote()){
					lastAddress=activePage.createCommand();
					showDialog(13);
				}
			
			//receive message
			}else if (requestType==10){
				// The request text is a message key. The back item leads to that message's own
				// address when its record has category 1, when the home screen is active, or on
				// the 'appear' page the first time; otherwise the id is compared with 'appear'
				// and, if it differs, the back item returns to the active page.
				if (currentRequest.getText()!=null){
					// create a page in the usual way
					currentPage=ScreenNavigator.getInstance().newMessageScreen();

					String id=activePage.getId();					
					MessageRecord record = MessageStore.getInstance().findMessage(currentRequest.getText());
					int type=-1;
					if (record != null)	type=record.category;					
					if ((type==1)||
							(id.equals("home"))||
							((id.equals("appear"))&&(!appearShown))){
						// back leads to the message itself
						appearShown=true;
						currentPage.setBackItem(
							new MenuItem((byte) 4,null,ScreenNavigator.linkTo("http://max#message&"+currentRequest.getText())) );
						showPage(currentPage);
						
					
					// previous page was not the home screen
					}else{
						// and the active page is not the welcome page
						if (id!="appear"){
							// treat it as a normal alert message
							currentPage.setBackItem(
								new MenuItem((byte) 4,null,activePage.createCommand()) );
							showPage(currentPage);
						}
					}					

				}else{
					// unknown address
					showError(new MaxException(210), null);						
				}
				
			// open an address given as text
			}else if (requestType==33){
				// The text serves as both title and target of the address, opened as a non-remote
				// page with navMode 0 and no reload.
				Command address=new Command(currentRequest.getText(),currentRequest.getText());
				try{
					showPage(loader.open(address,0,false,false,activePage));
				}catch(MaxException e){
					if (e.getErrorCode() != 1000) {
						if (e.getErrorCode() == 320) {
							lastAddress=address;
							showDialog(11);
						} else {
							showError(e,activePage!=null ? activePage.createCommand() : ScreenNavigator.linkTo("home"));
						}
					}
				}

			//show normal alert
			}else if (requestType==30){
				currentPage=ScreenNavigator.getInstance().infoMessageScreen(currentRequest.extra);
				showPage(currentPage);	

			//show predefined screen 
			}else if (requestType==31){
				showPage(currentRequest.getResource());				

			//some error handling
			}else if (requestType==60){
				// Error requests fall back to the active page's address.
				showError(currentRequest.getError(),activePage.createCommand());

			} //end if execution by request type
			// release request
			history.release(currentRequest);

		} // end while processing queue for requests
	}

	private void showPage(final Page page) {showPageMode(page,false);}
	/**
	 * Runs the page's own attributes as background handlers before queueing it on the canvas; if
	 * one fails, an error page is queued instead, falling back to the active page or home.
	 */
	private void showPageMode(final Page page, boolean set) {
		if (page != null) {
			try {
				applyParams(page,page.getAttributes(),false);
				screen.enqueue(page,set);
			} catch (MaxException e) {
				showError(e,activePage!=null ? activePage.createCommand() : ScreenNavigator.linkTo("home"));
			}
		}
	}	
	public static void setActivePage(Page s) {instance.activePage=s;}
	/**
	 * alt is the address the error page offers to go on to; it may be null, as for a message
	 * request without text.
	 */
	private void showError(MaxException e,Command alt) {
		errorPage= pageFactory.buildError(e, alt);
		screen.enqueue(errorPage,false);
	}
	
	// question dialogs; the type selects texts and answers
	private void showDialog(int type) {
		// Question 10 offers one answer titled 'current'; 11 to 13 offer 'new' and 'old', the
		// titles the type-20 branch of processQueue maps to navMode 2 and 1. Only question 13 is
		// queued with the flag set to true.
		if (type==10){
			dialogPage=pageFactory.buildQuestion(
				AppSettings.getString(6),AppSettings.getString(81),
				new Command("current",""),
				null,null);
			screen.enqueue(dialogPage,false);
		}else if (type == 11){
			dialogPage=pageFactory.buildQuestion(
					AppSettings.getString(7),AppSettings.getString(79),
					new Command("new",""),
					AppSettings.getString(80),
					new Command("old","")					
			);
			screen.enqueue(dialogPage,false);
		}else if (type == 12){
			dialogPage=pageFactory.buildQuestion(
					AppSettings.getString(8),AppSettings.getString(79),
					new Command("new",""),
					AppSettings.getString(80),
					new Command("old","")					
			);
			screen.enqueue(dialogPage,false);
		}else if (type == 13){
			dialogPage=pageFactory.buildQuestion(
					AppSettings.getString(9),AppSettings.getString(79),
					new Command("new",""),
					AppSettings.getString(80),
					new Command("old","")					
			);
			screen.enqueue(dialogPage,true);
		}
	}
	
	
	/**
	 * Finds the named child of the active page; type 5 flips the boolean setting named by its tag
	 * and type 6 stores its hint there, both only when the hint is set. Its handlers then run in
	 * the foreground; an unknown name does nothing.
	 */
	public void executeCommand(String arg) {
		MenuItem c=activePage.findChild(arg);
		if (c!=null){
			byte type=c.getType();
			String tag=c.getTag();
			String value=c.getHint();
			switch(type){
			case 5:
				if (value!=null) Settings.toggleBoolean(tag,activePage.isRemote());
				break;
			case 6:
				if (value!=null) Settings.setValue(tag,value,activePage.isRemote());
				break;
			}
			
			Hashtable handlers=c.getHandlers();
			if (handlers != null) {
				try{
				  applyParams(activePage,handlers,true);
				}catch(MaxException e){
					showError(e,activePage.createCommand());
				}
			}
		}
	}
	
	/**
	 * Passes each property of the table to the action runner in the table's enumeration order,
	 * which Hashtable does not fix.
	 */
	private  void applyParams(Page v, Hashtable toApply,boolean foreground) throws MaxException{
	  Property prop=null;
	  String key=null;
	  if (toApply!=null){
	  for (Enumeration i=toApply.keys();i.hasMoreElements();) {
		 key = (String) i.nextElement();
		 prop = (Property) toApply.get(key);
		 if (prop!=null){
		   actionManager.execute(v, prop,foreground);
		 }else{
		   throw new MaxException(430,key);
		 }
	  }
	  }
	}
	
	/**
	 * run as a separate thread and enter the event loop.
	 */
	public void run() {
		
		// complete initialization and show home screen
		initialize();
		// initialize runs on this thread, so setup happens off the caller of start.
		screen.setLightOn(false);
		
		// enter event loop
		while (!stopped) {
			try {

				// process queued requests
				processQueue();
				
				// wait for new requests
				synchronized (this) {
					// The loop waits only when the queue is empty; the notify in wake ends the
					// wait.
					if (queue.isEmpty()) {
						try {
							wait();
						} catch (Exception ignore) {
						}
					}
				} // end synchronized
			} catch (RuntimeException x) {
				// A runtime exception while handling discards every pending request, and the loop
				// carries on.
				queue.removeAllElements();
			}
		} // end event loop		
	}

	/**
	 * Start the event loop.
	 */
	public static void start() {
		// The new thread runs initialize and then the event loop.
		instance.thread = new Thread(instance);
		instance.thread.start();
	}

	/**
	 * Stop everything.
	 */
	public static void stop() {
		// The flag is checked only at the top of each loop iteration.
		instance.stopped = true;
		if (instance.screen!=null)
			instance.screen.quit();
	}
	
	/**
	 * Resolves the command's title as a reference against its target as base; a missing title
	 * gives error 210 'NO URI' and a missing base error 210 'NO DOC'.
	 */
	public static String resolveUri(Command m) throws MaxException {
		String txt=m.getTitle();
		String base=m.getTarget();

		String nuUri=null;
		if (txt != null) {
			if (base!=null){
				UriReference uriRef=new UriReference(base);
				nuUri=uriRef.resolve(txt);
			}else{
				throw new MaxException(210,
				"NO DOC");
			}
		}else{
			throw new MaxException(210,
			"NO URI");
		}
		return nuUri;
	}

}
