package com.velrerix.bikeometer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public class CockpitCanvas extends Canvas implements Runnable, CommandListener
{
  public static byte displayMode = 0;
  public static byte MODE_DISTANCE = 1;
  public static String lastMessage = new String();

  private Image bikeIcon;
  private Image cursorImage;
  private Image tourImage;
  private Font smallFont;
  private TiledLayer backgroundLayer;
  private TiledLayer cellLayer;
  private Graphics screenGraphics;
  private Graphics bufferGraphics;
  private int bottomY;
  private int width;
  private float barScale=2;
  private float distanceOffset=0; 
  private int frameCounter2=0; 

  private int selectedIndex=0;
  private long lastActivityTime=0;
  private int[]  pixelIndex=new int[100];
  private int[]  distances=new int[100];
  private float[]  graphValues=new float[500];
  private int[]  sectionTable=new int[100];
  private int currentIndex=0;
  private boolean loaded, beepArmed, animating, autoScroll, altMode;
  public static short commandId=-1;
  private Settings dataModel;
  private int drawStage=0,frameIndex=0,entryIndex=0;
  private int dragStart=0;
  private  boolean hasData;
  private String title;
  String label;
  String unit;
  boolean compactLayout=false;
  float accumulator=0;
  int drawnCount;
  int currentIndex2;
  String altTitle;
  private static final int[] barColors = { 0x66ff00,0x33cc00 };



  private void slidePage(boolean direction) {
    boolean done=false;
    // Only endVal drives the loop: forward starts at 10 and counts down to 0, backward starts at 0
    // and counts up to 11, each step moving the cursor 10 pixels.
    int startVal=direction?100:0;
    int endVal=direction?10:0;
    backgroundLayer.paint(screenGraphics);
    drawButtons();
    screenGraphics.setColor(0xffffff);
    screenGraphics.fillRoundRect(3,25,126,78,6,6);
    int x2 = 0;
    int x3 = 7;
    cellLayer.fillCells(0,0,15,1,0);
    while (!done) {
      // The clip limits the background repaint to the strip holding the section tiles, then
      // restores the full clip before the tiles are drawn.
      screenGraphics.setClip(8,122,125,25);
      backgroundLayer.paint(screenGraphics);
      screenGraphics.setClip(0,0,width,bottomY);
      if(direction){
        // Forward slide: the first endVal cells show the current section and the rest show the
        // next one, so sectionTable[currentIndex+1] must exist.
        cellLayer.fillCells(0,0,endVal,1,sectionTable[currentIndex]+1);
        cellLayer.fillCells(endVal,0,11-endVal,1,sectionTable[currentIndex+1]+1);
      }else{
        // Backward slide needs currentIndex-1 to be a valid index, so currentIndex must be at
        // least 1 here.
        cellLayer.fillCells(0,0,endVal,1,sectionTable[currentIndex-1]+1);
        cellLayer.fillCells(endVal,0,11-endVal,1,sectionTable[currentIndex]+1);
      }
      cellLayer.setPosition(12,134);
      cellLayer.paint(screenGraphics);
      screenGraphics.setColor(249,210,57);
      screenGraphics.drawImage(cursorImage,8+(endVal*10),136,Graphics.VCENTER|Graphics.LEFT);
      if (direction) {
        endVal--;
      } else {
        endVal++;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {}
      // The loop stops when endVal reaches 0 or 11; with the start values above, one of those is
      // always reached.
      done=(endVal==0||endVal==11)?true:false;
      requestRepaint(false);
    }
    // The index advances only after the animation finishes, so every frame reads the outgoing and
    // incoming sections from the pre-move value.
    currentIndex=(byte)(direction?currentIndex+1:currentIndex-1);
  }

  public void reset() {
    lastMessage="null";
    loaded=false;
    tourImage=null;
    drawButtons();

  }

  private void nextPage() {
    // Pages cycle 0..4 and wrap back to 0; the switch uses currentIndex+1, so pages 1..5 map to
    // cases 1..5.
    currentIndex=(byte)(currentIndex>=4?0:currentIndex+1);
    switch (currentIndex+1) {
      case 1: {
          label=StringTable.get(68);
          unit=" ";
          break;
        }
      case 2: {
          label=StringTable.get(236);

          // A value of 0 in this setting selects metric units; anything else selects imperial,
          // matching the 0.6213712 km-to-mile factor used elsewhere.
          if ((((byte[])BikeOMeter.tables.fields[6])[0])==0){
            unit="km/h";
          }
          else {
            unit="mph";
          }
          break;
        }
      case 3: {
          label=StringTable.get(25);
          if ((((byte[])BikeOMeter.tables.fields[6])[0])==0) {
            unit=StringTable.get(237);
          } else {
            unit=StringTable.get(238);

          }
          break;
        }
      case 4: {
          label=StringTable.get(235);
          if ((((byte[])BikeOMeter.tables.fields[6])[0])==0) {
            unit="km/h";
          } else {
            unit="mph";
          }
          break;
        }
      case 5: {
          label=StringTable.get(65);
          unit="";
          break;
        }

    }
    // Changing page counts as user activity and restarts the inactivity timer.
    lastActivityTime=System.currentTimeMillis();
  }

  private void drawTotals() {
    try {
      StringBuffer sb=new StringBuffer();
      int y=7;
      int spacingY=3;
      bufferGraphics.setColor(0xffffff);
      bufferGraphics.fillRect(0,0,130,100);
      bufferGraphics.setColor(0xff);
      bufferGraphics.setFont(smallFont);
      bufferGraphics.drawString(((StringBuffer)(BikeOMeter.tables.fields[16])).toString()+": ",7,y,20);
      bufferGraphics.drawString(((StringBuffer)(BikeOMeter.tables.fields[17])).toString()+": ",7,y+spacingY+smallFont.getHeight(),20);
      bufferGraphics.drawString(StringTable.get(67)+": ",7,y+(spacingY+smallFont.getHeight())*2,20);
      if ((((byte[])BikeOMeter.tables.fields[6])[0])==0) {
        sb.append(formatNumber(BikeOMeter.history.totals[0],1));
        sb.append(StringTable.get(237));
      } else {
        // Converts km to miles, e.g. 100 km * 0.6213712 gives 62.1 shown with one decimal.
        sb.append(formatNumber(BikeOMeter.history.totals[0]*0.6213712f,1));
        sb.append(StringTable.get(238));
      }
      bufferGraphics.drawString(sb.toString(),115,y,Graphics.TOP|Graphics.RIGHT);
      sb.delete(0,sb.length());
      if ((((byte[])BikeOMeter.tables.fields[6])[0])==0) {
        sb.append(formatNumber(BikeOMeter.history.totals[1],1));
        sb.append(StringTable.get(237));
      } else {
        sb.append(formatNumber(BikeOMeter.history.totals[1]*0.6213712f,1));
        sb.append(StringTable.get(238));
      }
      bufferGraphics.drawString(sb.toString(),115,y+spacingY+smallFont.getHeight(),Graphics.TOP|Graphics.RIGHT);
      sb.delete(0,sb.length());
      if ((((byte[])BikeOMeter.tables.fields[6])[0])==0) {
        sb.append(formatNumber(BikeOMeter.history.totals[0]+BikeOMeter.history.totals[1],1));
        sb.append(StringTable.get(237));
      } else {
        sb.append(formatNumber((BikeOMeter.history.totals[0]+BikeOMeter.history.totals[1])*0.6213712f,1));
        sb.append(StringTable.get(238));
      }
      bufferGraphics.drawString(sb.toString(),115,y+(spacingY+smallFont.getHeight())*2,Graphics.TOP|Graphics.RIGHT);
      // Total seconds from two minute/hour pairs: e.g. 2 h 30 min gives 2*3600 + 30*60 = 9000.
      long ts = ((byte[])TripTimer.instance.fields[3])[0]*60+((short[])TripTimer.instance.fields[2])[0]*60*60;
      ts += ((byte[])TripTimer.instance.fields[3])[1]*60+((short[])TripTimer.instance.fields[2])[1]*60*60;
      bufferGraphics.drawString(formatElapsed(ts,false),115,y+(spacingY+smallFont.getHeight())*3,Graphics.TOP|Graphics.RIGHT);
      screenGraphics.setClip(4,81,124,74);
      screenGraphics.drawImage(bikeIcon,4,81,Graphics.TOP|Graphics.LEFT);
      screenGraphics.setClip(0,0,width,bottomY);

    } catch (Exception e) {}
  }
  private void drawSpeedGraph() {
    try {
      int result;
      byte buaf=0;
      int pixelPos=0;
      int zumm0=0;
      int zumm=0;
      float maxV=0,speed;
      //select data sources
      int startIndex=(BikeOMeter.history.count()>19)?BikeOMeter.history.count()-19:0;
      // The returned count is the number of entries, and each entry takes three floats in
      // graphValues, hence t advancing by 3 and the t/3 < s test.
      int s=BikeOMeter.history.copyGraph(graphValues,startIndex,21);
      int zz2=6;
      bufferGraphics.setColor(0xffffff);
      bufferGraphics.fillRect(0,0,130,140);
      int t=0;
      int v;
      while (t/3<s) {
        // The second value of each entry is the line height; 999 marks an entry with nothing to
        // draw, but its slot still advances the x position.
        if (graphValues[t+1]!=999) { // entries marked with 999 are skipped
          bufferGraphics.setColor(barColors[buaf]);
          // Alternates between the two green shades so neighbouring bars stay distinguishable.
          buaf^=1;
          if(graphValues[t]>maxV) maxV=graphValues[t];
          speed=graphValues[t];
          result=(int)(speed*barScale);
          bufferGraphics.fillRect(pixelPos,140-result,zz2,(int)(speed*barScale));
          zumm0=(int)(graphValues[t+1]*barScale);
          bufferGraphics.setColor(255);
          // The vertical line joins the previous line height to this one, then a horizontal line
          // runs across the bar, making a stepped profile.
          bufferGraphics.drawLine(pixelPos,140-zumm,pixelPos,140-zumm0);
          bufferGraphics.drawLine(pixelPos,140-zumm0,pixelPos+zz2,140-zumm0);
          zumm=zumm0;

        }
        t+=3;
        pixelPos+=zz2;
      }
      drawStage=22004;
      v=1;
      if(compactLayout) v=2;
      // With no history, the scale is chosen from the live reading so that the single bar still
      // fits.
      if (s==0) {
        if (BikeOMeter.sensors.readings[0]>80) {
          barScale=.5f*v;
        } else if (BikeOMeter.sensors.readings[0]>60) {
          barScale=.75f*v;
        } else if (BikeOMeter.sensors.readings[0]>50) {
          barScale=1*v;
        } else if (BikeOMeter.sensors.readings[0]>40) {
          barScale=1.2f*v;
        } else if (BikeOMeter.sensors.readings[0]>30) {
          barScale=1.5f*v;
        } else {
          barScale=2*v;
        }

      }
      bufferGraphics.setColor(0xf13c0d);
      // The live value is always drawn last, in red, in the slot just after the history bars.
      result=(int)(BikeOMeter.sensors.readings[0]*barScale);
      bufferGraphics.fillRect(pixelPos,140-result,zz2,(int)(BikeOMeter.sensors.readings[0]*barScale));
      zumm0=(int)(BikeOMeter.sensors.readings[4]*barScale);
      bufferGraphics.setColor(255);
      bufferGraphics.drawLine(pixelPos,140-zumm,pixelPos,140-zumm0);
      bufferGraphics.drawLine(pixelPos,140-zumm0,pixelPos+zz2,140-zumm0);
      bufferGraphics.setStrokeStyle(Graphics.DOTTED);
      bufferGraphics.setFont(smallFont);
      if(compactLayout){
        bufferGraphics.drawLine(0,20,132,20);
      }
      else
      bufferGraphics.drawLine(0,80,132,80);
      bufferGraphics.setStrokeStyle(Graphics.SOLID);
      bufferGraphics.setFont(smallFont);
      drawStage=22005;

      if((((byte[])BikeOMeter.tables.fields[6])[0])==0) {
        if(compactLayout){
            // The dotted line lies 120 px above the baseline when compact and 60 px otherwise, so
            // its label is that height divided by the scale; e.g. a scale of 1.5 gives 60/1.5 = 40
            // km/h.
            bufferGraphics.drawString(MathUtil.round(120/barScale)+"km/h",120,17,Graphics.BASELINE|Graphics.RIGHT);
       }
       else
          bufferGraphics.drawString(MathUtil.round(60/barScale)+"km/h",120,77,Graphics.BASELINE|Graphics.RIGHT);
      } else {
        if(compactLayout)
          bufferGraphics.drawString(MathUtil.round((120/barScale)*0.6213712f)+"mph",120,17,Graphics.BASELINE|Graphics.RIGHT);
        else
          bufferGraphics.drawString(MathUtil.round((60/barScale)*0.6213712f)+"mph",120,77,Graphics.BASELINE|Graphics.RIGHT);
      }
      // The scale for the next frame comes from this frame's maximum, so a change in the range is
      // applied one draw later. Double scale in compact layout doubles the pixel height.
      if (maxV>80) {
        barScale=.5f*v;
      } else if (maxV>60) {
        barScale=.75f*v;
      } else if (maxV>50) {
        barScale=1*v;
      } else if (maxV>40) {
        barScale=1.2f*v;
      } else if (maxV>30) {
        barScale=1.5f*v;
      } else {
        barScale=2*v;
      }
      if(compactLayout)
        screenGraphics.setClip(4,21,125,136);
      else
        screenGraphics.setClip(4,81,125,76);

      // frameCounter2 shifts the buffered image vertically inside the clip.
      screenGraphics.drawImage(bikeIcon,4,155+frameCounter2,Graphics.BOTTOM|Graphics.LEFT);
      screenGraphics.setClip(0,0,width,bottomY);

    } catch (Exception e) {}
  }



  private void drawLapChart() {
    float[] temp=new float[10];
    float maxUpdate=140;
    float maxSpeed;
    float myMax=40;
    float speedStep;
    try {
      accumulator=0;
      maxSpeed=40;
      int maxY=0;
      // Finds the min and max height over the first dragStart points to scale the profile
      // vertically.
      int minY=pixelIndex[0];
      for (int t=0;t<dragStart;t++) {
        if (maxY<pixelIndex[t]) {
          maxY=pixelIndex[t];
        }
        if (minY>pixelIndex[t]) {
          minY=pixelIndex[t];
        }
      }
      float zoomScale=50f;
      if(compactLayout)
         zoomScale=100f;
      // Pixels per height unit: e.g. a 200 m range at zoom 50 gives a step of 4, so 200 m spans 50
      // px. A flat profile gives 0, which the checks below handle.
      speedStep=(maxY-minY)/zoomScale;
      myMax=maxUpdate;
      accumulator=0;
      float scrollOffset=0;
      float selectionPos=0;
      if(commandId==4){
        // Current distance offset in km is turned into metres and divided by 40 to give pixels;
        // the view scrolls in whole 100 px pages and the marker stays within the page.
        float updatedMax=(BikeOMeter.sensors.readings[3]-distanceOffset)*1000/maxSpeed;
        if(updatedMax>=100)
         scrollOffset=updatedMax-(updatedMax%100);
        selectionPos=updatedMax%100;
      }else{
        // Outside live mode, scrolling keeps the selected point within the first 120 px.
        if (distances[currentIndex2]/maxSpeed>120) {
          scrollOffset=distances[currentIndex2]/maxSpeed-120f;
        }
      }
      bufferGraphics.setColor(0xffffff);
      bufferGraphics.fillRect(0,0,140,140);

      drawnCount=selectedIndex;
      for (int t=0;t<selectedIndex;t++) {
        temp[0]=accumulator;
        temp[1]=myMax-((pixelIndex[t]-minY)/speedStep)-10;
        accumulator=accumulator+((distances[t+1]-distances[t]))/maxSpeed;

        temp[2]=accumulator;
        temp[3]=myMax-((pixelIndex[t+1]-minY)/speedStep)-10;
        // Points that fall outside the plot, or a zero step, are pinned to a baseline value just
        // above the tile strip.
        if ((temp[1]>=myMax-10)||(temp[1]<=0)||(speedStep==0)) {
          temp[1]=myMax-13;
        }
        if ((temp[3]>=myMax-10)||(temp[3]<=0)||(speedStep==0)) {
          temp[3]=myMax-13;
        }
        temp[4]=temp[2];
        temp[5]=myMax;
        if(t==selectedIndex-1){ // end point of the last segment
          if (((commandId!=4&&currentIndex2==selectedIndex))||((commandId==4)&&(selectedIndex==entryIndex-1)&&(!altMode||(animating&&altMode)))) {
            bufferGraphics.setColor(0xff0000);
            }else{
              bufferGraphics.setColor(255);
            }
            bufferGraphics.fillRect((int)(temp[2]-3-scrollOffset),(int)(temp[3]-3),6,6);
        }
        bufferGraphics.setColor(0x000000);
        // A segment whose two ends are both pinned is not drawn as a slope.
        if ((temp[1]!=myMax-13)||(temp[3]!=myMax-13)) {
          bufferGraphics.drawLine((int)(temp[0]-scrollOffset),(int)temp[1],(int)(temp[2]-scrollOffset),(int)temp[3]);
        }
        bufferGraphics.drawLine((int)(temp[2]-scrollOffset),(int)temp[3],(int)(temp[4]-scrollOffset),(int)temp[5]);
        if (((commandId!=4&&t==currentIndex2))||((commandId==4)&&!altMode&&(t==entryIndex-1)||(commandId==4)&&altMode&&(t==entryIndex-2)&&!animating)) {
          bufferGraphics.setColor(0xff0000);
        }else{
          bufferGraphics.setColor(255);
        }
        bufferGraphics.fillRect((int)(temp[0]-3-scrollOffset),(int)temp[1]-3,6,6);
        // section tiles under the segment
        cellLayer.fillCells(0,0,15,1,0);
        int cursorFrom=0;
        // One tile per 10 px of segment width, rounded up by one; a TiledLayer of 15 columns is
        // painted in 14-tile (140 px) pieces until the remainder fits.
        int segCount=(int)(((temp[2]-temp[0])/10)+1);
        while(segCount>14) {
          cellLayer.setPosition((int)(temp[0]-scrollOffset+cursorFrom),(int)maxUpdate-10);
          try {
            cellLayer.fillCells(0,0,15,1,sectionTable[t]+1);
          } catch (Exception e) {
          }
          cellLayer.paint(bufferGraphics);
          segCount-=14;
          cursorFrom+=140;
        }
        cellLayer.setPosition((int)(temp[0]-scrollOffset+cursorFrom),(int)maxUpdate-10);
        try {
          cellLayer.fillCells(0,0,segCount,1,sectionTable[t]+1);
        } catch (Exception e) {
        }
        cellLayer.paint(bufferGraphics);
      }

      bufferGraphics.setColor(0xffffff);
      // Clears the tile strip to the right of the last point so tiles of longer segments do not
      // show past the profile end.
      bufferGraphics.fillRect((int)(temp[2]-scrollOffset),(int)maxUpdate-10,130,10);
      bufferGraphics.setColor(0xff0000);
      bufferGraphics.setStrokeStyle(Graphics.DOTTED);
      if(compactLayout)
        bufferGraphics.drawLine(0,20,132,20);
      else
        bufferGraphics.drawLine(0,80,132,80);
      bufferGraphics.setFont(smallFont);
      bufferGraphics.setColor(0xff0000);
      StringBuffer tmp=new StringBuffer();
      if ((((byte[])BikeOMeter.tables.fields[6])[0])==0) {
        tmp.append(formatNumber(maxY,0));
        tmp.append(StringTable.get(241));
      } else {
        // Converts metres to feet for the imperial label.
        tmp.append(formatNumber(maxY*3.28084f,0));
        tmp.append(StringTable.get(240));
      }
          if(compactLayout)
            bufferGraphics.drawString(tmp.toString(),127,17,Graphics.BASELINE|Graphics.RIGHT);
          else
              bufferGraphics.drawString(tmp.toString(),127,77,Graphics.BASELINE|Graphics.RIGHT);
          bufferGraphics.setColor(0xff);
      if (commandId==4) {
          String[] linesArray=new String[15];
          tmp.delete(0,tmp.length());
          if(altMode){
              tmp.append(altTitle);
          }else
          tmp.append((StringBuffer)Tables.instance.fields[0]);
        // Only the first wrapped line of the title is shown, followed by the position counter when
        // one is set.
        wrapWords(tmp.toString(),linesArray,smallFont,40);//text wrapping
          tmp.delete(0,tmp.length());
          tmp.append(linesArray[0]);
        if(((short[])Tables.instance.fields[4])[0]!=-1){
          tmp.append("(");
          if(altMode)
            tmp.append(entryIndex-1);
          else
            tmp.append(entryIndex);
          tmp.append("/");
          tmp.append(dragStart);
          tmp.append(")");
        }
          if(compactLayout)
            bufferGraphics.drawString(tmp.toString(),2,17,Graphics.BASELINE|Graphics.LEFT);
          else
          bufferGraphics.drawString(tmp.toString(),2,77,Graphics.BASELINE|Graphics.LEFT);

        bufferGraphics.setColor(0xff0000);
        bufferGraphics.drawLine((int)selectionPos,0,(int)selectionPos,(int)maxUpdate);
      }
      bufferGraphics.setStrokeStyle(Graphics.SOLID);
      if(compactLayout){
        screenGraphics.setClip(4,21,125,136);
      }
      else
        screenGraphics.setClip(4,81,125,76);
      screenGraphics.drawImage(bikeIcon,4,155,Graphics.BOTTOM|Graphics.LEFT);
      screenGraphics.setClip(0,0,width,bottomY);

    } catch (Exception e) {}
  }

}
