/*
 * Abstract skin: subclasses supply images, animation states and layout numbers, and the base adds
 * defaults on top of them. The colour getters all work by setting a colour on the shared Graphics
 * given to setGraphics and reading it back. The base also builds sound folder paths and keeps a
 * list of SoundPlayers, which releaseListeners closes together.
 */
package com.siemens.ct.max.ui.skin;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstract base for concrete <i>SkinBase</i> subclasses. Declares abstract
 * methods for image and animation servers, as well as a number of 
 * getter methods relating to values used for image resource 
 * paths and dimensions.
 * 
 */
public abstract class SkinBase {

	protected String wavPath;
	protected String midiPath;

	protected String basePath;

	protected int sizeValue;
	protected int heightValue;
	protected int spacingValue;
	
	protected Graphics graphics;
	protected Vector listeners;
	
	public abstract Image getImage(int index);
	public abstract AnimationState getAnimation(int type) throws com.siemens.ct.max.MaxException;
	
	public abstract int getLeftOffset();
	public abstract int getScreenWidth();
	public abstract int getYOffset();
	public abstract int getWidthValue();
	public abstract int getHeightValue();
	public abstract int getLoadTimeout();
	public abstract int getTextY();
	public abstract int getTextBaseline();
	public abstract int getTextHeight();
	
	/**
	 * Default spacing is the screen width minus the width value; e.g. 132 - 85 = 47.
	 */
	public int getSpacing() {
		return getScreenWidth() - getWidthValue();
	}
	
	/**
	 * E.g. "snd" gives "snd/wav/" and "snd/midi/".
	 */
	public void setPaths(String path) {
		this.wavPath = path + "/wav/";
		this.midiPath = path + "/midi/";		
	}

	public int getOffsetX() {
		return 0;
	}

	/**
	 * Returns the colour as packed 0xRRGGBB; setGraphics must have been called first, and the
	 * colour remains set on the Graphics.
	 */
	public int getColorWhite() {
		this.graphics.setColor(255, 255, 255);
		return this.graphics.getColor();
	}
	
	public int getZero() {
		return 0;
	}

	public int getColorWhiteAlt() {
		this.graphics.setColor(255, 255, 255);
		return this.graphics.getColor();
	}
	
	public int getMinusOne() {
		return -1;
	}

	public int getZeroAlt() {
		return 0;
	}
	
	public int getColorWhiteBase() {
		this.graphics.setColor(255, 255, 255);
		return this.graphics.getColor();
	}
	
	public int getZeroB() {
		return 0;
	}
	
	public int getZeroC() {
		return 0;
	}
	
	public int getZeroD() {
		return 0;
	}
		
	public int getColorLightBlue() {
		this.graphics.setColor(182, 219, 255);
		return this.graphics.getColor();
	}
	
	public int getColorBlue() {
		this.graphics.setColor(146, 182, 255);
		return this.graphics.getColor();
	}
	
	public int getColorDarkBlue() {
		this.graphics.setColor(0, 109, 255);
		return this.graphics.getColor();
	}
	
	public int getColorMidBlue() {
		this.graphics.setColor(109, 146, 255);		
		return this.graphics.getColor();
	}

	public void setGraphics(Graphics g) {
		this.graphics = g;
	}
	
	public String getBasePathValue() {
		return this.basePath;
	}

	/**
	 * The list is created on the first add; duplicates are kept.
	 */
	public void addListener(SoundPlayer soundPlayer) {
		if(this.listeners == null) {
			this.listeners = new Vector();
		}
		this.listeners.addElement(soundPlayer); 
	}
	
	/**
	 * Each player is closed, then the list is dropped, so a later addListener starts a fresh list.
	 */
	public void releaseListeners() {
		if(this.listeners == null) {
			return;
		}
		for(int i = 0; i < this.listeners.size(); i++) {
			((SoundPlayer)this.listeners.elementAt(i)).close();
		}
		
		this.listeners = null; 
	}
	
	/**
	 * False by default, so AnimationState.paint draws the background on every call.
	 */
	public boolean isReady() {
		return false;
	}
}
