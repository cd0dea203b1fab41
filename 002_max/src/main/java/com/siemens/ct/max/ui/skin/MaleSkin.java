/*
 * Configures a skin under a male base path that draws no sprites and plays no sounds. Every
 * animation state request returns one shared AnimationState, which is created with code 300 and
 * given no animation or sound here. Images other than the spike still load through BaseSkin. The
 * other overrides replace layout numbers and colour getters, and several of these set the
 * inherited graphics colour before returning it.
 */
package com.siemens.ct.max.ui.skin;

import com.siemens.ct.max.MaxException;
import javax.microedition.lcdui.Image;

public class MaleSkin extends BaseSkin {
	
	/**
	 * Code 300 is BaseSkin's appear code, but getAnimation returns this same object for any type.
	 */
	private AnimationState idleSequenceCache = new AnimationState(300);
	
	public MaleSkin() {
		// With BaseSkin defaults the background loads from
		// "skin/skin-132x176-male/images/background.png".
		basePath = "skin/skin-132x176-male/";
	}
		
	@Override
	public Animation getSpriteAnimation(int type) throws MaxException  {
		// this skin has no animations
		return null;
	}

	@Override
	public AnimationState getAnimation(int type) {
		// every type shares the same empty sequence
		return idleSequenceCache;
	}
	
	@Override
	public Image getImage(int type) {
		if (type == 5)
			// this skin has no speech bubble spike
			return null;
		return super.getImage(type);
	}

	/**
	 * getWidthValue and getTextY both return the screen width, 132 with BaseSkin's default.
	 */
	@Override
	public int getWidthValue() {
		return getScreenWidth();
	}

	@Override
	public int getTextY() {
		return getScreenWidth();
	}
	
	@Override
	public int getTextBaseline() {
		return 134;
	}
	
	@Override
	public int getTextHeight() {
		return 2;
	}
	
	@Override
	public int getSpacing() {
		return 2;
	}
	
	@Override
	public SoundPlayer getSound(int type) {
		return null;
	}
	
	@Override
	public int getMinusOne() {
		return -1;
	}
	
	/**
	 * The colour getters below set the graphics colour as a side effect, so the last one called
	 * decides the active colour.
	 */
	@Override
	public int getZeroAlt() {
		graphics.setColor(0xFF, 0xFF, 0xFF);
		return graphics.getColor();
	}
	
	@Override
	public int getLoadTimeout() {
		return 20;
	}
	
	@Override
	public int getHeightValue() {
		return 135;
	}
	
	/**
	 * Half of getLeftOffset, which BaseSkin returns as height: 176 / 2 = 88.
	 */
	@Override
	public int getYOffset() {
		return getLeftOffset() / 2;
	}
	@Override
	public int getColorWhiteBase() {
		return -1;
	}
	
	@Override
	public int getColorLightBlue() {
		graphics.setColor(0xFF, 0xCC, 0x00);
		return graphics.getColor();
	}

	@Override
	public int getZeroB() {
		graphics.setColor(156, 215, 247);
		return graphics.getColor();
	}

	@Override
	public int getZeroC() {
		graphics.setColor(255, 255, 255);
		return graphics.getColor();
	}

	@Override
	public int getColorBlue() {
		graphics.setColor(0xCE, 0xEB, 0xFF);
		return graphics.getColor();
	}

	@Override
	public int getColorDarkBlue() {
		graphics.setColor(255, 255, 255);
		return graphics.getColor();
	}
	

	@Override
	public int getColorMidBlue() {
		graphics.setColor(0xF8, 0x64, 0x00);
		return graphics.getColor();
	}
}
