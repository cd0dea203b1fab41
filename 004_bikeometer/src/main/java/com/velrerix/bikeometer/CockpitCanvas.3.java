package com.velrerix.bikeometer;

import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import com.velrerix.dbms.Database;

public class CockpitCanvas extends Canvas implements Runnable, CommandListener 
{    
      
    private Image mainBackground;
    private Image headerIcon;
    private Image[] modeIcons = new Image[3];
   
    private Image cursorImage;
    private Image arrowImage;
    private Image ccImage;
    private Image tourImage;

    private Font bigFont;
    private Font boldFont;
    private Font smallFont;

    private Player audioPlayer;
    private VolumeControl volumeControl;
    private TiledLayer backgroundLayer;
    private TiledLayer cellLayer;
    private Graphics screenGraphics;
    private int bottomY;
    private int width; 
    private Image audioIcon;
    private Image dialImage, bannerImage;
    private float currentDistance;
    private float distance = 0;
    private float baseDistance;
    private float distanceOffset = 0;
    private int selectedIndex = 0;
    private int elapsedSeconds = 0;
    private long durationSeconds = 0; 
          
    private float[] graphValues = new  float[500];
        
    private int[] sectionTable = new int[100];
         
    public static byte displayMode;
   
    private byte animPhase;
    public static byte MODE_DISTANCE = 1;
    public static byte MODE_MAX_SPEED = 5;
    private byte pendingMode;
        
    private int currentIndex = 0;  
     
    public static float savedDistance;

    private boolean initialized;
    private boolean loaded;
    private boolean drawing; 
    private boolean beepArmed;
    private boolean alertDone;   

    private boolean animating;  
    private boolean autoScroll;  
    private boolean hidden;  
    private boolean blank;  
    private boolean connected;
    private boolean altMode;    
    private boolean arrivedFlag;
    private boolean doneFlag = false;
     
    public Database database = new Database();
    public static String lastMessage = new String();
    public static short commandId = -1;
    private boolean commandApplied;
    private int frameIndex = 0;
    
    private int entryIndex = 0;
    private int dragStart = 0; 
    private boolean paused;
    private String title;
    public static int frameCounter;
    boolean hasGps;
    int lastMessageHash = 0; 
    boolean errorFlag = false; 
    int pageCounter; 
    boolean compactLayout = false;
    
    /**
     * Each field reads a fresh Calendar, so a read that falls on a minute or hour boundary can mix
     * two different times.
     */
    private String formatClock(boolean withSeconds) {
        StringBuffer buffer = new StringBuffer();
        int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if(hours < 10) {
            buffer.append("0");
        }
        buffer.append(hours);
        buffer.append(":");
        int minutes = Calendar.getInstance().get(Calendar.MINUTE);
        if(minutes < 10) {
            buffer.append("0");
        }
        buffer.append(minutes);
        if(withSeconds) {
            buffer.append(":");  
            int seconds = Calendar.getInstance().get(Calendar.SECOND);
            if(seconds < 10) {
                buffer.append("0");
            }
            buffer.append(seconds);
        } 
        return buffer.toString();
    }
    
      
    public void showNotify() 
    {
        blank = false;
    }
    
    public void hideNotify() 
    {
        blank = true;
    }
     
    /**
     * enabled == false turns tour mode on. It loads the tour icon, sets the sensor distance to the
     * lifetime total minus the stored base, and sets flag field 26 to 1. Otherwise field 26 is set
     * to 2 and the sensor gets back total minus offset. The buttons are redrawn in both cases so
     * that the tour icon appears or disappears.
     */
    public void setTourMode(boolean enabled) { 
        loaded = (enabled == false);
        if (loaded) { 
            try { 
                tourImage = Image.createImage("/tour.png");
                distanceOffset = MathUtil.toFloat(((short[])ConfigStore.metadata.fields[30])[0], ((byte[])ConfigStore.metadata.fields[31])[0]);
                // Example: a stored base of 120.5 and a total of 130.75 give an offset of 10.25,
                // which becomes the trip distance shown.
                distanceOffset = MathUtil.round(BikeOMeter.meter.totals[3] - distanceOffset, 2);
                ((byte[])ConfigStore.metadata.fields[26])[0] = 1;
                BikeOMeter.sensor.setDistance(distanceOffset);
                
            } catch (Exception e) { 
                e.printStackTrace(); 
            } 
        } else {
            tourImage = null; 
            ((byte[])ConfigStore.metadata.fields[26])[0] = 2;
            BikeOMeter.sensor.setDistance(BikeOMeter.meter.totals[3] - distanceOffset);
        }
        drawButtons();
    }
    
    private void loadImages2() {
        try { 
             
            // Route fields hold the literal text "null" when no file is set, so they are compared
            // against that text rather than checked for a null reference.
            if( ((StringBuffer)Tables.route.fields[10]).toString().compareTo("null") != 0) { 
                try {
                    // Any failure to load the picture clears both the picture and its icon, so the
                    // picture page and the icon row stay in step.
                    mainBackground = com.siemens.mp.lcdui.Image.createImageFromFile("0:" + ((StringBuffer)Tables.route.fields[10]).toString(), 125, 75);
                    dialImage = Image.createImage("/image.png");  
                } catch (Exception e) {
                    mainBackground = null; 
                    dialImage = null;
                }
            } else {
                mainBackground = null; 
                dialImage = null;
            }      
            if( ((StringBuffer)Tables.route.fields[9]).toString().compareTo("null") != 0) { 
                bannerImage = Image.createImage("/text.png");  
            } else {
                bannerImage = null;
                paused = false; 
            }
            // Audio is only started when alertDone is set and the route names a sound file.
            if( alertDone && ((StringBuffer)Tables.route.fields[11]).toString().compareTo("null") != 0 ) {
                 audioIcon = Image.createImage("/audio.png");
                   
                        audioPlayer = Manager.createPlayer("file:///0:" + ((StringBuffer)Tables.route.fields[11]).toString());
                        audioPlayer.realize(); 
                        try {
                            // If the player has no VolumeControl, the cast or setLevel fails. That
                            // failure is swallowed so playback still starts.
                            volumeControl = (VolumeControl)(((Controllable)audioPlayer).getControl("VolumeControl"));
                            volumeControl.setLevel(50);
                        } catch (Exception e) {
                            // volume control is optional
                        }
                        audioPlayer.start(); 
            } else {
                 audioIcon = null;
            }
            if(compactLayout) 
                try {
                    backgroundLayer.paint(screenGraphics);
                } catch (Exception e) {
                }
 
        } catch ( IOException e ) {
            mainBackground = null;   
            e.printStackTrace(); 
        } catch (MediaException e) {
             
            e.printStackTrace(); 
        }
    }
    
    /**
     * Resets the trip counters, repaints, and starts the meter. If graphValues[0] is the marker
     * 999, the duration comes from slots 1 and 2 as minutes and seconds. Example: 2 and 30 give
     * 150 seconds. Otherwise field 29 supplies the duration in minutes.
     */
    private void beginTrip() {
        try {
            selectedIndex = 0;
            elapsedSeconds = 0;
            backgroundLayer.paint(screenGraphics);
            drawButtons(); 
            BikeOMeter.meter.trip.running = true;
            
            BikeOMeter.meter.start(true);
            BikeOMeter.screens.refresh();
            if(graphValues[0] == 999) {
                durationSeconds = (long) ( (graphValues[1] * 60) + graphValues[2] );
            } else {
                durationSeconds = ((short[])ConfigStore.metadata.fields[29])[0] *60;
            }

        } catch (Exception e) { }
    }
     
    /**
     * Returns 0 when the ride screen is ready and -1 when the caller should stay in the menu. Only
     * statuses -1 and -3 abort early; status -2 shows an alert and then continues.
     */
    public int startRide()  {
        try {  
            hidden = true;
          
            hasGps = false;
             
            if( (StringBuffer)BikeOMeter.settings.fields[14] != null && !((StringBuffer)BikeOMeter.settings.fields[14]).toString().equals("null")) {  
               // hasGps is set when connect returns false, not when it succeeds.
               if( !BikeOMeter.sensor.connect(((StringBuffer)BikeOMeter.settings.fields[14]).toString()) ) {
                    hasGps = true; 
                    short canvasResult = (short)BikeOMeter.sensor.getStatus();
                    resetTrip();
                    if (canvasResult == -2) {
                        BikeOMeter.screens.showAlert(StringTable.get(34), null, this, 1000);

                    } else if (canvasResult == -1 || canvasResult == -3) {
                        BikeOMeter.screens.showAlert(StringTable.get(75), null, this, 1000);

                        setCommandIf((short)3, (short)-1);
                        BikeOMeter.screens.getMenu().show();
                        return -1;
                    }

               } else {  
                    // On a successful connect, the saved distance is restored from fields 21 and
                    // 22 and rounded to 2 decimals, and the report frame count is reset.
                    savedDistance = MathUtil.round( MathUtil.toFloat(((short[])BikeOMeter.settings.fields[21])[0],  ((byte[])BikeOMeter.settings.fields[22])[0]), 2);
                    
                    BikeOMeter.screens.refresh(); 
                    
                    ReportBuilder.reset();
                    frameCounter = ReportBuilder.getFrameCount();
                         
               }

            } else { 
                 
                    short canvasResult = (short)BikeOMeter.sensor.getStatus();
                    resetTrip();
                    if (canvasResult == -2) {
                        BikeOMeter.screens.showAlert(StringTable.get(34), null, this, 1000);
                    } else if (canvasResult == -1 || canvasResult == -3) {
                        BikeOMeter.screens.showAlert(StringTable.get(75), null, this, 1000);
                        setCommandIf((short)3, (short)-1);
                        BikeOMeter.screens.getMenu().show();
                        return -1;
                    } 
            }

            drawing = true;  
            drawButtons();
            return 0;

        } catch (Exception e) {  
            e.printStackTrace(); 
            return -1;
        }
    }
    
    /**
     * The header is drawn unless altMode is set with a command id other than 4. The softkey labels
     * depend on the static commandId. Any exception is swallowed, so a missing image leaves a
     * partly drawn bar.
     */
    private void drawButtons() {
        try { 
            if(!altMode || (altMode && commandId == 4 )) {
                //BACKGROUND
                screenGraphics.setColor(0, 0, 107);
                screenGraphics.fillRect(0, 0, width, 18);
                //ICON
                screenGraphics.drawImage(headerIcon, 4, 1, 0x14);
                //TITLE 
                screenGraphics.setColor(0xffffff);
                screenGraphics.setFont(boldFont);
                
                screenGraphics.drawString("Bike-o-Meter" , width/2, 2, 0x11);
            }
           
            screenGraphics.setColor(0xffffff);
            screenGraphics.setFont(boldFont);
           
            int labelX = 45;
            
            switch (commandId) {
                case 4:
                    screenGraphics.drawString(StringTable.get(69), 41, bottomY, 0x21);
                    screenGraphics.drawString(StringTable.get(169), 0x71, bottomY, 0x21);
                    screenGraphics.drawImage(arrowImage, 75, bottomY, 0x24);
                    screenGraphics.drawImage(arrowImage, 2, bottomY, 0x24);
                    screenGraphics.drawImage(ccImage, this.width/2, bottomY, 0x21);
                    if (tourImage!=null) {
                        screenGraphics.drawImage(tourImage, 116, 2, 0x14);
                    }
                    break;

                case 7:
                    if (connected) {
                        screenGraphics.drawString(StringTable.get(18), 101, bottomY, 0x21);
                        screenGraphics.drawString(StringTable.get(31), 31, bottomY, 0x21);
                    } else { 
                        screenGraphics.drawString(StringTable.get(78), 101, bottomY, 0x21);
                        screenGraphics.drawString(StringTable.get(69), 31, bottomY, 0x21);
                    }
                    screenGraphics.drawImage(ccImage, this.width/2, bottomY, 0x21);

                    break;
                            
                case 10:
                    screenGraphics.drawString(StringTable.get(142), 31, bottomY, 0x21);
                    screenGraphics.drawString(StringTable.get(78) , 101, bottomY, 0x21);
                    screenGraphics.drawImage(ccImage, this.width/2, bottomY, 0x21);

                    break;
                                   
                case 19:
                    screenGraphics.drawString(StringTable.get(79), 101, bottomY, 0x21);
                    screenGraphics.drawImage(ccImage, this.width/2, bottomY, 0x21);
                    break; 

                default:
                    //none
                    break;
            } 
        } catch(Exception e) { 
        }
        
    }
    
     
    /**
     * col selects the row (30 px pitch under the 19 px header) and row selects the column (44 px
     * wide). The text is centred in the cell. Example: col 1, row 2 centres at x 110, about y 64.
     */
    private void drawLabel(String text, int col, int row) { 
        int x = row * 44;
        int y = col * 30 + 19;
        
        try { 
            screenGraphics.setColor(0xffffff);
            screenGraphics.setFont(bigFont);
            int absY = y + 15 - bigFont.getHeight()/2;
            screenGraphics.drawString(text, x + 22, absY, 0x11);   
        
        } catch (Exception e) {
        }
    }
    
    /**
     * Splits a second count into hh:mm and an optional :ss, zero-padded. Example: 3725 seconds
     * gives "01:02:05". Hours are not wrapped at 24, so 90000 seconds gives "25:00".
     */
    public static String formatElapsed(long seconds, boolean showSeconds) {
        StringBuffer buffer = new StringBuffer();  
        // The remainder is below 60, so it fits in a byte. It is removed before the division so
        // that the minute count is exact.
        byte secs = (byte) (seconds % 60);
        seconds -= secs;
        seconds /= 60;
        
        int hours = (int) (seconds / 60);
        int mins = (int) (seconds % 60);
        
        if( hours < 10) {
            buffer.append('0');
        }
        buffer.append(hours);
        buffer.append(":");
        if( mins < 10) {
            buffer.append('0');
        }  
        buffer.append(mins);
        if(showSeconds) {
            buffer.append(":");  
            if( secs < 10) {
                buffer.append('0'); 
            }  
            buffer.append(secs);
        } 
    
    return buffer.toString();     
    }
    
        
    /**
     * Formats by cutting the text of String.valueOf, so it truncates and never rounds. Example:
     * 3.14159f with 2 decimals gives "3.14", and 2.5f with 2 decimals gives "2.5" unchanged
     * because the text has too few digits. With 0 decimals it returns the part before the point,
     * "3".
     */
    public static String formatNumber(float value, int decimals) {
        String raw = String.valueOf(value);
        // This is one past the decimal point. If the text has no point, pos is 0 and the
        // zero-decimals branch would call substring(0, -1) and throw.
        int pos = raw.indexOf('.') + 1;
        if (decimals == 0) {
            return raw.substring(0, pos-1);
        }
        // When the text is shorter than the requested precision, the raw string is returned, so
        // the number of decimals shown can vary from value to value.
        if (pos + decimals >= raw.length()) {
            return raw;
        }
        return raw.substring(0, pos + decimals);
    }
    
    /**
     * Sets distance as the gap between the current route entry and the previous one, using
     * baseDistance. The routes cursor moves forward and back, so each next must be matched by
     * previous to leave the current record loaded.
     */
    private void initRoute() {
        try {
            //labels
            bannerImage = Image.createImage("/text.png");
            dialImage = Image.createImage("/image.png");
            audioIcon = Image.createImage("/audio.png");

            cursorImage = Image.createImage("/Board.png"); 
            //distance
          
            baseDistance = 0;
            currentDistance = 0;
            distance = -1;
            
            if(connected) { 
                
                // At or past the last section, the previous record gives the base and the cursor
                // is then moved back. initialized, animating and autoScroll mark the end of the
                // route.
                if(entryIndex >= dragStart) {
                    
                   distance = MathUtil.round(MathUtil.toFloat(((short[])Tables.route.fields[1])[0], ((byte[])Tables.route.fields[2])[0]), 2);
                                    
                   BikeOMeter.routes.previous(database);
                    
                   baseDistance = MathUtil.round(MathUtil.toFloat(((short[])Tables.route.fields[1])[0], ((byte[])Tables.route.fields[2])[0]), 2);
                   BikeOMeter.routes.next(database);
                   
                   initialized = true;
                   animating = true;
                   autoScroll = true;

                } else { 
                        selectedIndex = BikeOMeter.routes.count(database);

                        // doneFlag steps one entry back and also lowers entryIndex to match.
                        if(doneFlag) {
                             
                            distance = MathUtil.round(MathUtil.toFloat(((short[])Tables.route.fields[1])[0], ((byte[])Tables.route.fields[2])[0]), 2);
                            BikeOMeter.routes.previous(database); 
                            baseDistance = MathUtil.round(MathUtil.toFloat(((short[])Tables.route.fields[1])[0], ((byte[])Tables.route.fields[2])[0]), 2);
                            
                            entryIndex--;

                        } else { 
                                //default baseDistance     
                                baseDistance = MathUtil.round(MathUtil.toFloat(((short[])Tables.route.fields[1])[0], ((byte[])Tables.route.fields[2])[0]), 2);
                                distance = baseDistance;
                             
                                // With no next record, distance equals baseDistance, so the gap
                                // computed below is 0 and the route counts as finished.
                                if(BikeOMeter.routes.next(database)) {
                                    distance = MathUtil.round(MathUtil.toFloat(((short[])Tables.route.fields[1])[0], ((byte[])Tables.route.fields[2])[0]), 2);
                                    BikeOMeter.routes.previous(database);
                                } else {
                            
                                    initialized = true;
                                    animating = true;
                                    autoScroll = true;
                                }
                        }
    
                }

                pageCounter = entryIndex; 
                 
            } else { 
                  
                 // A different route name, or no entry yet, restarts at entry 1. The hash is
                 // stored after the select so that a later call can tell whether the route
                 // changed.
                 if(lastMessageHash != lastMessage.hashCode() || entryIndex == 0) {
                    
                    entryIndex = 1;
                }
            
                BikeOMeter.routes.select(database, lastMessage);
                
                lastMessageHash = lastMessage.hashCode();
                
                // dragStart keeps the section count that is shown as the total in "(n/total)".
                selectedIndex = BikeOMeter.routes.loadSections(database, sectionTable);
                dragStart = selectedIndex;
                 
                pageCounter = 1; 
                currentIndex = 0;
                
                // The first next loads the base entry and the second loads the following one. The
                // final previous leaves the cursor on the base entry.
                BikeOMeter.routes.next(database);
                baseDistance = MathUtil.round(MathUtil.toFloat(((short[])Tables.route.fields[1])[0], ((byte[])Tables.route.fields[2])[0]), 2);
                BikeOMeter.routes.next(database);
                distance = MathUtil.round(MathUtil.toFloat(((short[])Tables.route.fields[1])[0], ((byte[])Tables.route.fields[2])[0]), 2);
                BikeOMeter.routes.previous(database);
                
            } 
              //distance relative to base distance
            distance = MathUtil.round(distance - baseDistance, 2);
            
              //pagecounter to zero based
            currentIndex = pageCounter - 1;
            
            animPhase = 0;
    
        } catch (Exception e) { 
        } 
         
    }
    
    /**
     * animPhase picks the page: 0 shows data, 1 shows text, 2 shows the picture. Pages with no
     * content fall through to the next one in the same call, from 1 to 2, and from 2 back to 0,
     * although phase 0 is then only drawn on the next paint.
     */
    private void paintStats() {
        
        final String[] metricValues = {StringTable.get(187), StringTable.get(189),
                                StringTable.get(172), 
                                StringTable.get(191), StringTable.get(190), 
                                StringTable.get(171), StringTable.get(188) };
        
        final String[] units = new String[20];
        
        try {
            backgroundLayer.paint(screenGraphics);
            drawButtons(); 
            
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRoundRect(3, 25, 126, 78, 10, 10);

            cellLayer.setPosition(12, 134);
            cellLayer.fillCells(0, 0, 15, 1, 0);
            // The first 10 cells are filled with the current section's tile; tile indices are
            // offset by 1 because 0 is the empty tile.
            cellLayer.fillCells(0, 0, 10, 1, sectionTable[currentIndex] +1);
            cellLayer.setCell(11, 0, 0);
            cellLayer.paint(screenGraphics);
            
            screenGraphics.drawImage(cursorImage, 10, 136, 6);
            screenGraphics.drawImage(cursorImage, 108, 136, 6);
 
            if(initialized ) {
                screenGraphics.fillTriangle(119, 100, 127, 97, 115, 130); 
            } else {
                screenGraphics.fillTriangle(4, 97, 11, 100, 15, 130);  
            } 
            
            if(animPhase == 0) { 
                screenGraphics.setFont(boldFont);
                   
                StringBuffer sb = new StringBuffer();
                
                if(((byte[])BikeOMeter.settings.fields[6])[0] == 0) {
                    
                    sb.append(formatNumber(distance, 2));
                    sb.append(StringTable.get(237));
                    
                } else {
                    // 0.6213712 converts km to miles, so 10 km shows as 6.21.
                    sb.append(formatNumber(distance * 0.6213712f, 2)); 
                    sb.append(StringTable.get(238));
                       
                }
                  
                screenGraphics.drawString(sb.toString(), width/2, 130, 0x1 | 0x40);

                // The current entry is drawn in red while connected.
                if(connected && entryIndex == pageCounter) {
                    screenGraphics.setColor(0xff0000); 
                } else {
                    screenGraphics.setColor(0x000000);
                }
                
                sb.delete(0, sb.length());
                sb.append((Object)(StringBuffer)Tables.route.fields[0]);
                // The name is wrapped to 70 px and only the first line is shown.
                wrapChars(sb.toString(), units, boldFont, 70);
                
                sb.delete(0, sb.length());
                sb.append(units[0]);
                
                // A field 4 value of -1 marks an entry outside the section list, so no counter or
                // type line is drawn for it.
                if( ((short[])Tables.route.fields[4])[0] != -1 ) {
                       
                    sb.append(" (");
                    sb.append(pageCounter);
                    sb.append("/");
                    sb.append(dragStart);
                    sb.append(")");
                    
                }
                
                screenGraphics.drawString(sb.toString(), width/2, 27, 0x11);
                
                //ROUTE DISTANCE
                screenGraphics.setColor(0x000000);
                sb.delete(0, sb.length());
                
                sb.append(StringTable.get(87));
                sb.append(" : ");
                
                float totalDistance = MathUtil.toFloat(((short[])Tables.route.fields[1])[0], ((byte[])Tables.route.fields[2])[0]);
                
                if(((byte[])BikeOMeter.settings.fields[6])[0] == 0) {
                    
                    sb.append(formatNumber(totalDistance, 2));
                    sb.append(StringTable.get(237));
                    
                } else {
                    
                    sb.append(formatNumber(totalDistance * 0.6213712f, 2));
                    sb.append(StringTable.get(238));
                     
                }
                
                screenGraphics.setFont(smallFont);
                screenGraphics.drawString(sb.toString(), 8, 42, 0x14);
                
                //ALTITUDE
                sb.delete(0, sb.length());
                sb.append(StringTable.get(176));
                sb.append(" : ");
                
                float altVal = ((short[])Tables.route.fields[7])[0];
                
                if(((byte[])BikeOMeter.settings.fields[6])[0] == 0) {
                    sb.append(formatNumber(altVal, 2));
                    sb.append(StringTable.get(241));
                    
                } else {
                    // 3.28084 converts metres to feet, so 100 m shows as 328.08.
                    sb.append(formatNumber(altVal * 3.28084f, 2));
                    sb.append(StringTable.get(240));
                    
                }
                
                screenGraphics.drawString(sb.toString(), 8, 55, 0x14);
                
                if( ((short[])Tables.route.fields[4])[0] != -1 ) {
                 
                    sb.delete(0, sb.length());
                    sb.append(StringTable.get(168));
                    sb.append(" : ");
                     
                     // Field 8 indexes the 7-entry label table, so values from 0 to 6 are valid.
                     sb.append(metricValues[((byte[])Tables.route.fields[8])[0]]);
               
                    screenGraphics.drawString(sb.toString(), 8, 66, 0x14);

                }
                //ICONS BOTTOM
                
                //MODE
                if(((byte[])Tables.route.fields[13])[0] != 1) {
                    
                    screenGraphics.drawImage(modeIcons[((byte[])Tables.route.fields[13])[0]], 15, 84, 0x14);
                    
                }
               
                int left = width/2;
                
                if( ((StringBuffer)Tables.route.fields[9]).toString().compareTo("null") != 0) {
     
                    screenGraphics.drawImage(bannerImage, left, 84, 0x14);
                    left += 20;
                    
                }

                if( ((StringBuffer)Tables.route.fields[10]).toString().compareTo("null") != 0) {
     
                    screenGraphics.drawImage(dialImage, left, 84, 0x14);
                    left += 20;
                    
                }
            
            }
           
            if(animPhase == 1) { // text page
                
                if( ((StringBuffer)Tables.route.fields[9]).toString().compareTo("null") != 0) {
                    
                    int count = wrapWords(((StringBuffer)Tables.route.fields[9]).toString(), units, smallFont, 100);
                    
                    screenGraphics.setFont(smallFont);
                    screenGraphics.setColor(0x0);
                    
                    int units_y = 35;
                    
                    // At most 5 wrapped lines fit in the box.
                    for(int i=0; (i < count) && (i<5); i++) {
                            
                        screenGraphics.drawString(units[i], width/2, units_y, 0x11);
                        
                        units_y += smallFont.getHeight();
                         
                    } 
                } else {
                    animPhase = 2; // go to picture page
                }
            } 
            
            if(animPhase == 2) { // picture page
                
                 if( ((StringBuffer)Tables.route.fields[10]).toString().compareTo("null") != 0) {
                      
                     // The picture is reloaded from file only when entering phase 2, because
                     // pendingMode holds the phase from the previous paint.
                     if(pendingMode != animPhase) {
                         mainBackground = com.siemens.mp.lcdui.Image.createImageFromFile("0:" + ((StringBuffer)Tables.route.fields[10]).toString(), 125, 75); 
                     }
                     
                    screenGraphics.setClip(4, 26, 126, 75);
                    screenGraphics.drawImage(mainBackground, 4, 27, 0x14);
                    // The clip is restored to the area above the softkeys.
                    screenGraphics.setClip(0, 0, width, bottomY);
                    
                 } else {
                     animPhase = 0; //default back
                 }

            }
            
            pendingMode = animPhase;

        } catch (Exception e) { 
            e.printStackTrace();
            errorFlag = true;
        }
    }
  
} //end class
