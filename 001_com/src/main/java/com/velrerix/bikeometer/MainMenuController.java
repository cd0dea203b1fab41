/*
 * Drives the main menu of the bike computer and the screens it opens: an about form, a tools list,
 * and a two-step flow that turns the current speed totals into a text message and asks for a phone
 * number. Each screen registers this object as its command listener. commandAction decides what a
 * command means by pairing it with Labels.currentScreenId or Labels.subScreenId, which the show
 * methods set before displaying their screen. refreshMenu rebuilds the ride-dependent entries and
 * the recording flag from the ride header, and most flows return to the menu through it.
 */
package com.velrerix.bikeometer;

import com.siemens.mp.lcdui.Displayable;
import com.siemens.mp.lcdui.Form;
import com.siemens.mp.lcdui.XList;
import com.siemens.mp.lcdui.XListConfig;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

class MainMenuController implements CommandListener, ItemCommandListener
{
	private final Labels midlet;
    private com.siemens.mp.lcdui.XList menuList;
    private com.siemens.mp.lcdui.XListConfig listConfig = new XListConfig();
    /**
     * Eleven entries. Positions 6 and 7 are the ones refreshMenu removes or reinserts, so
     * commandAction has to map displayed rows back to these positions.
     */
    String[] menuItems = {
    		  Resources.getString(95),Resources.getString(200) ,
    		  Resources.getString(9) ,Resources.getString(96),
    		  Resources.getString(10)+" (*)",Resources.getString(70),Resources.getString(235),
    		  Resources.getString(79)+" (0)",
    		  Resources.getString(195)+" "+Resources.getString(107),Resources.getString(199),Resources.getString(97)
    		};
    /**
     * Eight tool entries in the order the tools-list handler expects: rows 0 to 6 open a dialog
     * titled by the matching string, and row 7 opens the about form.
     */
    String[] toolItems = {
    		   Resources.getString(163),Resources.getString(236),
    		   Resources.getString(237),Resources.getString(72),
    		   Resources.getString(34),Resources.getString(19),
    		   Resources.getString(20),Resources.getString(47)
    		};
    /**
     * The report built by showSpeedReport must fit in these 160 characters, or TextBox.setString
     * throws.
     */
    TextBox messageBox= new TextBox(Resources.getString(196),null,160,TextField.ANY);
    TextField phoneField= new TextField(Resources.getString(108),null,30,TextField.PHONENUMBER);
    String smsMessage=null;
    String smsDestination=null;
    String message =null;
    /**
     * Tracks the label shown at menu position 6: true while it shows string 235, false while it
     * shows string 238. The toggle branch flips the flag and the label together.
     */
    boolean recording=true;
    Form aboutForm=null;
    
	MainMenuController(Labels midlet)
	{
         this.midlet=midlet;
         // Built with all eleven items, so menuList.size() equals menuItems.length until
         // refreshMenu deletes the two ride entries.
         menuList=new com.siemens.mp.lcdui.XList(Resources.getString(184), List.IMPLICIT, menuItems, null,listConfig);
         menuList.addCommand(midlet.backCommand);
         menuList.setCommandListener(this);
         Displayable.setHeadlineIcon(menuList,midlet.headlineIcon);
         phoneField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
	}
	/**
	 * Chooses the menu shape from the first byte of rideHeader field 26: 0 drops positions 6 and
	 * 7, 2 restores them with label 238, and any other value restores them with label 235. The
	 * size checks make repeated calls insert or delete the pair only once.
	 */
	public void refreshMenu()
	{
		if(((byte[]) TripRecorder.rideHeader.fields[26])[0]==0)	
        {
        	if(menuList.size()==menuItems.length)
        	{
			     // Deleting index 6 twice removes original entries 6 and 7, because the second
			     // entry shifts up after the first delete.
			     menuList.delete(6);
			     menuList.delete(6);
        	}
        }
        else if(((byte[]) TripRecorder.rideHeader.fields[26])[0]==2)
        {
        	if(menuList.size()!=menuItems.length)
        	{
        		// Inserting at 6 and then at 7 restores both entries in their original order; the
        		// text of entry 6 is replaced just below.
        		menuList.insert(6,"dummy",null);
        		menuList.insert(7,Resources.getString(79)+" (0)",null);
        	}
        	// When a last marker exists, its formatted value is appended in parentheses; otherwise
        	// the bare label is used.
        	if(BikeOMeter.rideData.getLastMarker(true)==null)
				menuList.set(6,Resources.getString(238),null); 
			else
				menuList.set(6,Resources.getString(238)+" ("+BikeOMeter.settings.formatValue(BikeOMeter.database,BikeOMeter.rideData.getLastMarker(true))+")",null);
			recording=false;
        }
        else
        {
        	if(menuList.size()!=menuItems.length)
        	{
        		menuList.insert(6,"dummy",null);
        		menuList.insert(7,Resources.getString(79)+" (0)",null);
        	}
        	if(BikeOMeter.rideData.getLastMarker(true)==null)
				menuList.set(6,Resources.getString(235),null); 
			else
				menuList.set(6,Resources.getString(235)+" ("+BikeOMeter.settings.formatValue(BikeOMeter.database,BikeOMeter.rideData.getLastMarker(true))+")",null);
			recording=true;
        }
        // Screen id 91 routes the menu's Back and Select commands to the main-menu branches of
        // commandAction.
        Labels.currentScreenId = 91;
        BikeOMeter.currentScreen = menuList;
	    midlet.display.setCurrent(menuList);
	}
	public void showAbout()
	{
		// Reuses the shared midlet.formScreen, so its earlier items are deleted first. If the logo
		// can't be loaded, the form is shown without it. OK or Back on screen 76 returns through
		// refreshMenu.
		aboutForm = midlet.formScreen;
		aboutForm.deleteAll();
		aboutForm.setTitle(Resources.getString(56));
		try
		{
			Image headlineIcon = Image.createImage("/aboutus.png");
			ImageItem logo = new ImageItem(null, headlineIcon, Item.LAYOUT_CENTER, null);
	        aboutForm.appendStaticItem(logo);
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
		midlet.setScreen(aboutForm);
		aboutForm.addCommand(midlet.okCommand);
		aboutForm.addCommand(midlet.backCommand);
		aboutForm.setCommandListener(this);
        Labels.currentScreenId = 76;
        BikeOMeter.currentScreen = aboutForm;
	    midlet.display.setCurrent(aboutForm);
	}
	/**
	 * Fills messageBox with max speed, distance, average speed and elapsed time, taken from
	 * tracker.samples indices 2, 3, 4 and 1. It also stores the formatted texts in Labels but
	 * doesn't display anything.
	 */
	public void showSpeedReport()
	{
		float speed = 0;
		float maxSpeed = 0;
		float avgSpeed = 0;
		float distance = 0;
		String distanceUnit = "";
		String speedUnit = "";
		// The first byte of dataStore field 6 selects units: 0 keeps kilometres, and any other
		// value multiplies by 0.6213712 miles per kilometre. For example, 20 km/h becomes about
		// 12.43 mph before formatting.
		if(((byte[]) BikeOMeter.dataStore.fields[6])[0]==0)
		{
			distanceUnit = Resources.getString(309);
			speedUnit = "km/h";
			speed = BikeOMeter.tracker.samples[0];
			maxSpeed = BikeOMeter.tracker.samples[2];
			avgSpeed = BikeOMeter.tracker.samples[4];
			distance = BikeOMeter.tracker.samples[3];
		}
		else
		{
			distanceUnit= Resources.getString(310);
			speedUnit = "mph";
			speed = BikeOMeter.tracker.samples[0]*0.6213712f;
			maxSpeed = BikeOMeter.tracker.samples[2]*0.6213712f;
			avgSpeed = BikeOMeter.tracker.samples[4]*0.6213712f;
			distance = BikeOMeter.tracker.samples[3]*0.6213712f;
		}
		Labels.speedText=CockpitCanvas.formatDecimal(speed,2);		
		Labels.maxSpeedText=CockpitCanvas.formatDecimal(maxSpeed,2);		
		Labels.distanceText=CockpitCanvas.formatDecimal(distance,2);		
		Labels.avgSpeedText=CockpitCanvas.formatDecimal(avgSpeed,2);		
		// samples[1] is truncated to a long before it is formatted as a duration.
		Labels.elapsedText=CockpitCanvas.formatDuration((long)BikeOMeter.tracker.samples[1],true);
		
		messageBox.setString(Resources.getString(56)+"\n"+
				             Resources.getString(308)+":"+
				             Labels.maxSpeedText+" "+speedUnit+"\n"+		
				             Resources.getString(127)+":"+
				             Labels.distanceText+" "+ distanceUnit+"\n" +		
				             Resources.getString(307)+":"+
				             Labels.avgSpeedText+" "+speedUnit+"\n" +		
				             Resources.getString(105)+":"+Labels.elapsedText 
				             );
	}	
	public void showMessageBox()
	{
        // Screen id 93: Edit saves the text into smsMessage and moves to phone entry, and Back
        // returns to the menu.
        Labels.currentScreenId = 93;
		messageBox.addCommand(midlet.backCommand);
		messageBox.addCommand(midlet.editCommand);
		messageBox.setCommandListener(this);
		messageBox.setTitle(Resources.getString(195)+" "+Resources.getString(107));
	    BikeOMeter.currentScreen = messageBox;
	    midlet.display.setCurrent(messageBox);
	}
	public void showPhoneEntry()
	{
        // The shared form is cleared and its item state listener detached, so only the phone field
        // with OK and Back remain. OK on screen 94 then validates the number.
        midlet.formScreen.deleteAll();
        midlet.formScreen.setItemStateListener(null);
		midlet.setScreen(midlet.formScreen);
		midlet.formScreen.setTitle(Resources.getString(195)+" "+Resources.getString(107));
		midlet.formScreen.append(phoneField);
		midlet.formScreen.addCommand(midlet.okCommand);
		midlet.formScreen.addCommand(midlet.backCommand);
        Labels.currentScreenId = 94;
        midlet.formScreen.setCommandListener(this);
	    BikeOMeter.currentScreen = midlet.formScreen;
	    midlet.display.setCurrent(midlet.formScreen);
	}
	public byte sendSms()
	{
		 byte result=Labels.successCode;
		 String  dest="sms://"+smsDestination;
		 MessageConnection smsConn= null;
		 TextMessage txtMessage=null;
		try 
		{
			smsConn = (MessageConnection) Connector.open(dest);
			txtMessage= (TextMessage) smsConn.newMessage(MessageConnection.TEXT_MESSAGE);
			txtMessage.setAddress(dest);
			txtMessage.setPayloadText(smsMessage);
			smsConn.send(txtMessage);	    
			smsConn.close();
		}
		catch (Exception e) 
		{
			 result=Labels.failureCode;
			e.printStackTrace();
		}
		finally
		{
		   // Closing again here releases the connection on the failure path. Any exception from it
		   // is ignored, including the case where the open failed and smsConn is still null.
		   try
		   {
			 smsConn.close();
		   }
		   catch(Exception e){}
		   smsConn=null;
		   txtMessage=null;
		}
		return result;
	}
	public void promptSmsSend()
	{
		String prompt=Resources.getString(110);
        // Passes 94 as the screen id with this object as listener, matching the id 94 branches of
        // commandAction.
        midlet.prompt("",prompt,(short) 94,this);
	}
	
    public void promptSmsCancel()
    {
		String prompt=Resources.getString(111);
        midlet.prompt("",prompt,(short) 94,this);
    }
    /**
     * Branches are tested top to bottom and only the first match runs. The currentScreenId checks
     * therefore take precedence over the later subScreenId checks for the same command.
     */
    public void commandAction(Command c, javax.microedition.lcdui.Displayable d) 
    {	
        //MAIN MENU
        if(c == midlet.backCommand && Labels.currentScreenId == 91)
        {
            midlet.confirm(Resources.getString(97)+" "+Resources.getString(56)+" ?",null,(short) 91,this,true);
            BikeOMeter.currentScreen = menuList;
        }
        //OK in menu
        else if(c == List.SELECT_COMMAND && Labels.currentScreenId == 91 )
        {
        	byte index = (byte)menuList.getSelectedIndex();

        	// add is 0 when all eleven entries are shown and 2 when the ride entries are removed.
        	// Rows 0 to 5 are unaffected, and from row 6 on, index+add gives the menuItems
        	// position. For example, with the entries removed, displayed row 6 gives 6+2=8, the
        	// SMS entry.
        	byte add=(byte)(menuItems.length-menuList.size());
			if(index==0)
			{
				midlet.closeCurrent();
				// The main screen is shown only if changeState reports success.
				if(BikeOMeter.mainScreen.changeState((short) -1, (short) 3)) 
				{
					BikeOMeter.currentScreen=BikeOMeter.mainScreen;
				    midlet.display.setCurrent(BikeOMeter.mainScreen);
				}
			}
			else if(index==1) //Tour List
			{
				midlet.closeCurrent();
				midlet.getTourManager().showTourList();
			}
			else if(index==2)
			{
				midlet.closeCurrent();
				midlet.getRideController().showRideList();
			}
			else if(index==3)
			{
				midlet.getPathController().showMainMenu();
			}
			else if(index==4) 
			{
				// The dialog's Yes, Confirm and Cancel arrive in the id 9 branches below, which is
				// why currentScreenId is set to 9 right after it opens.
				midlet.confirm(Resources.getString(11),Resources.getString(10),(short) 9,this,true);
				Labels.currentScreenId = 9;
			}
			else if(index==5)
			{
	    		// Copies CockpitCanvas.timeBuffer into WaypointStore.storeName and resets the
	    		// time, distance and speed buffers to the text "null". It then sets screenState 70
	    		// and step 0, and fills the entry form before showing it.
	    		if(!WaypointStore.storeName.equals(CockpitCanvas.timeBuffer.toString()))
		    		WaypointStore.storeName=CockpitCanvas.timeBuffer.toString();
				midlet.timeItem.setString(null); midlet.timeBuffer.delete(0,midlet.timeBuffer.length());midlet.timeBuffer.append("null");
				midlet.distanceItem.setString("0");midlet.distanceBuffer.delete(0,midlet.distanceBuffer.length());midlet.distanceBuffer.append("null");
				midlet.speedBuffer.delete(0,midlet.speedBuffer.length());midlet.speedBuffer.append("null");
				midlet.screenState=70;midlet.selectedStep=0;
				midlet.getEntryController().fillEntryForm();midlet.getEntryController().showEntryForm();
			}
			else if(index+add==6)
			{
				// setTourActive receives recording as it was before the flip. The label then
				// switches between strings 238 and 235, the main screen state is changed, and a
				// 500 ms timed message is shown over the main screen.
				if(recording)
				{
			    	BikeOMeter.mainScreen.setTourActive(recording);
		        	if(BikeOMeter.rideData.getLastMarker(true)==null)
						menuList.set(6,Resources.getString(238),null);
					else
						menuList.set(6,Resources.getString(238)+" ("+BikeOMeter.settings.formatValue(BikeOMeter.database,BikeOMeter.rideData.getLastMarker(true))+")",null);
					recording=false;
					BikeOMeter.mainScreen.changeState((short) -1,(short) 3);
					midlet.showTimed(Resources.getString(239),null,BikeOMeter.mainScreen,500);
				}
				else
				{
			    	BikeOMeter.mainScreen.setTourActive(recording);
					if(BikeOMeter.rideData.getLastMarker(true)==null)
						menuList.set(6,Resources.getString(235),null);
					else
						menuList.set(6,Resources.getString(235)+" ("+BikeOMeter.settings.formatValue(BikeOMeter.database,BikeOMeter.rideData.getLastMarker(true))+")",null);
				    recording=true;
					BikeOMeter.mainScreen.changeState((short) -1, (short) 3);
					midlet.showTimed(Resources.getString(240),null,BikeOMeter.mainScreen,500);
				}
			}
			else if(index+add==7)
			{
	     		BikeOMeter.mainScreen.changeState((short)-1, (short) 12);
				BikeOMeter.currentScreen = BikeOMeter.mainScreen;
				midlet.display.setCurrent(BikeOMeter.mainScreen);
			}
			else if(index+add==8) //SMS
			{
		      // The report must be built first, since showMessageBox only attaches commands and
		      // displays the box.
		      showSpeedReport();
		      showMessageBox();
			}
			else if(index+add==9)
			{
               System.gc();
			   showTools();	
			}
			else if(index+add==10) 
			{
    			midlet.confirm(Resources.getString(97)+" "+Resources.getString(56)+" ?",null,(short) 91,this,true);
			}
        }
        else if(c == List.SELECT_COMMAND && Labels.currentScreenId == 98 )
        {
        	// Each tool dialog is opened with id 98, so Delete or Remove with subScreenId 98
        	// brings the user back to this list.
        	byte index=(byte)midlet.toolList.getSelectedIndex();
        	switch(index)
        	{
        	 	case 0:
        	        midlet.showDialog(Resources.getString(163),Resources.getString(21),(short) 98,this);
        	        break;
            	case 1:
            	    midlet.showDialog(Resources.getString(236),Resources.getString(39),(short) 98,this);
            	    break;
            	case 2:
            	    midlet.showDialog(Resources.getString(237),Resources.getString(37),(short) 98,this);
            	    break;
            	case 3:
            	    midlet.showDialog(Resources.getString(72),Resources.getString(89),(short) 98,this);
            	    break;
            	case 4:
            	    midlet.showDialog(Resources.getString(34),Resources.getString(284),(short) 98,this);
            	    break;
            	case 5:
            	    midlet.showDialog(Resources.getString(19),Resources.getString(22),(short) 98,this);
            	    break;
            	case 6:
            	    midlet.showDialog(Resources.getString(20),Resources.getString(23),(short) 98,this);
            	    break;
            	case 7:
					showAbout();
            	    break;	
        	}
        }
        else if( (c == midlet.okCommand ||c == midlet.backCommand) && Labels.currentScreenId == 76)
	    {
        	 refreshMenu();
	    }
        //MESSSAGE TEXT
        else if(c == midlet.editCommand && Labels.currentScreenId == 93)
	    {
        	// The edited text is captured here because the next showSpeedReport rewrites the
        	// shared box.
        	smsMessage=messageBox.getString();
		    showPhoneEntry();
	    }
        else if(c == midlet.backCommand && Labels.currentScreenId == 93)
	    {
        	refreshMenu();
	    }
        //PHONE NUMBER ENTRY 
        else if(c == midlet.backCommand && Labels.currentScreenId == 94)
	    {
		    showMessageBox();
	    }
        else if(c == midlet.yesCommand && Labels.currentScreenId == 9)
	    {
        	if(BikeOMeter.mainScreen.changeState((short) -1, (short) 64))
        	{
        		BikeOMeter.currentScreen=BikeOMeter.mainScreen;
        		BikeOMeter.display.setCurrent(BikeOMeter.mainScreen);
        	}
	    }
        else if(c == midlet.confirmCommand && Labels.currentScreenId == 9)
	    {
        	if(BikeOMeter.mainScreen.changeState((short) -1, (short) 3))
        	{
        		BikeOMeter.currentScreen=BikeOMeter.mainScreen;
        		BikeOMeter.display.setCurrent(BikeOMeter.mainScreen);
        	}
	    }
        else if(c == midlet.cancelCommand && Labels.currentScreenId == 9)
	    {
        	refreshMenu();
	    }
	   	else if(c == midlet.okCommand && Labels.currentScreenId == 94)
	    {
			// The number is trimmed before isValidPhone checks it. A valid number is kept in
			// smsDestination and leads to a confirm with id 94; an invalid one shows an alert that
			// returns to the phone form.
			smsDestination=phoneField.getString().trim();
			if(midlet.isValidPhone(smsDestination))
			{
				String warmsg = Resources.getString(198) ;
                midlet.confirm(warmsg,Resources.getString(56),(short) 94,this,true);
			}
			else
			{
               String failure = Resources.getString(109);
			    midlet.alertBox.setString(failure);
			    midlet.alertBox.setTitle(Resources.getString(56));
                midlet.alertBox.setImage(null);
    	        BikeOMeter.currentScreen=midlet.formScreen;
    		    midlet.display.setCurrent(midlet.alertBox,midlet.formScreen);
			}	
	    }
        //  SEND SMS PROMPT
	   	else if(c == midlet.yesCommand && Labels.subScreenId == 94)
	    {
	   		// Removing infoForm's listener keeps further commands from that form from reaching
	   		// this handler.
	   		midlet.infoForm.setCommandListener(null);
			BikeOMeter.mainScreen.changeState((short) -1, (short) 46);
	    }
	   	else if(c == midlet.confirmCommand && Labels.subScreenId == 94)
	    {
	        refreshMenu();
		}
	   	else if(c == midlet.cancelCommand && Labels.subScreenId == 94)
	    {
	    	BikeOMeter.currentScreen=midlet.formScreen;
		    midlet.display.setCurrent(midlet.formScreen);
		}
	   	else if((c == midlet.deleteCommand || c ==midlet.removeCommand) && Labels.subScreenId == 98)
	    {
	   		// subScreenId is reset to -1 so later commands on the tool list match only the
	   		// currentScreenId 98 branches.
	   		Labels.subScreenId=-1;
	   		Labels.currentScreenId = 98;
	   		BikeOMeter.currentScreen=midlet.toolList;
		    midlet.display.setCurrent(midlet.toolList);
	    }
	   	else if((c == midlet.refreshCommand || c ==midlet.reloadCommand) && Labels.subScreenId == 94)
	    {
	        refreshMenu();
	    }
	   	else if( c == midlet.backCommand && Labels.currentScreenId==98)
	    {
	   		refreshMenu();
	    }
	   	else if((c == midlet.deleteCommand || c ==midlet.removeCommand) && Labels.subScreenId == 93)
	    {
	   		BikeOMeter.currentScreen=messageBox;
		    midlet.display.setCurrent(messageBox);
	    } 
	   	else if( c == midlet.yesCommand && Labels.subScreenId == 91)//EXIT
	    {
    	try
    	{
	     	// On the exit confirmation, destroyApp runs and then notifyDestroyed. If destroyApp
	     	// throws, the trace is printed and notifyDestroyed is not reached.
	     	midlet.app.destroyApp(false);
    		midlet.app.notifyDestroyed();
    	}    	
		catch (Exception ddex) 
		{
			ddex.printStackTrace();
		}
	    }
	   	else if((c == midlet.confirmCommand || c ==midlet.cancelCommand) && Labels.subScreenId == 91)
	    {
  	    	BikeOMeter.currentScreen = menuList;
       	    midlet.display.setCurrent(menuList);
	    }
    }  
    public void commandAction(Command c, Item itm) 
    {
        
    }
    /**
     * Clears and refills the shared toolList, resets subScreenId to -1 and removes any XList state
     * listener before showing the list as screen 98.
     */
    public void showTools()
    {	
     	midlet.toolList.deleteAll();
		midlet.setScreen(midlet.toolList);
		midlet.fillList(midlet.toolList,toolItems);
        midlet.toolList.addCommand(midlet.backCommand);
        midlet.toolList.setCommandListener(this);
        midlet.toolList.setTitle(Resources.getString(199));
        Labels.currentScreenId = 98;
  	    Labels.subScreenId=-1;
  	    midlet.toolList.setXListStateListener(null);
  	    BikeOMeter.currentScreen = midlet.toolList;
	    midlet.display.setCurrent(midlet.toolList);
    }  
}
