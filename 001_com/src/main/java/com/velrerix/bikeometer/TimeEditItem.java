/*
 * Form item for editing a duration shown as fixed-width text HHH:MM:SS, nine characters with
 * colons at positions 3 and 6. A cursor index and its pixel x move together through moveCursor(),
 * which skips the colons. keyPressed() writes a digit at the cursor and then steps right, and
 * paint() draws the text with the cursor cell inverted. setTime() rebuilds the text, and the
 * getters parse fixed substrings back out, so both depend on that layout.
 */
package com.velrerix.bikeometer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TimeEditItem extends CustomItem {
	private boolean traversable = false;
	/**
	 * Index into timeText of the highlighted character; it starts at 2, the last hour digit, and
	 * moveCursor() keeps it within 0 to 8, never on 3 or 6.
	 */
	private int cursor = 2;
	private int digit;
	private StringBuffer timeText = new StringBuffer();
	/**
	 * Pixel x of the cursor block, kept in step with cursor: 3 at index 0, plus 7 per digit and 12
	 * across a colon, so index 2 gives 17 and index 4 gives 29.
	 */
	private byte cursorX = 17;

	public TimeEditItem() {
		super("label");
		int interactionMode = getInteractionModes();
		traversable = (interactionMode & CustomItem.TRAVERSE_HORIZONTAL) != 0;
		timeText.append("000:00:00");
	}

	protected int getMinContentHeight() {
		return 18;
	}

	protected int getMinContentWidth() {
		return 70;
	}

	protected int getPrefContentHeight(int width) {
		return 18;
	}

	protected int getPrefContentWidth(int height) {
		return 70;
	}

	protected void paint(Graphics g, int w, int h) {
		g.setFont(Font.getFont(0, 0, 0));
		g.drawRect(0, 0, 69, 17);
		g.setColor(0xFFFFFF);
		g.fillRect(1, 1, 68, 16);
		g.setColor(0);
		// Black block at the cursor, then the cursor's character redrawn in white one pixel inside
		// it, so the selected digit appears inverted.
		g.fillRect(cursorX, 2, 9, 14);
		g.setColor(0);
		g.drawString(timeText.toString(), 3, 3, Graphics.LEFT | Graphics.TOP);
		g.setColor(0xFFFFFF);
		g.drawString(String.valueOf(timeText.charAt(cursor)), cursorX + 1, 3,
				Graphics.LEFT | Graphics.TOP);
	}

	protected boolean traverse(int dir, int w, int h, int[] visRect_inout) {
		// UP and DOWN make moveCursor() return false, letting focus leave the item; every other
		// direction returns true.
		return moveCursor(dir);
	}

	public void keyPressed(int keyCode) {
		// the first digit of minutes and seconds may not exceed 5
		if (isDigitKey(keyCode)
				&& (((cursor == 4 || cursor == 7) && digit <= 5) || (cursor != 4 && cursor != 7))) {
			timeText.setCharAt(cursor, String.valueOf(digit).charAt(0));
			this.moveCursor(Canvas.RIGHT);
		}

	}

	public boolean isDigitKey(int keyCode) {
		// Stores keyCode minus 48 in digit even when the key is not a digit.
		digit = keyCode - 48;
		return (digit >= 0 && digit <= 9);
	}

	public boolean isSeparator(int posIn) {
		return (posIn == 3 || posIn == 6);
	}

	public boolean isDigitSlot(int posIn) {
		return (posIn >= 0 && posIn <= 8);
	}

	public boolean moveCursor(int gameAction) {
		switch (gameAction) {
		case Canvas.RIGHT:
			// At index 8, index 9 is neither a separator nor a slot, so the cursor stays put;
			// moving left from index 0 likewise does nothing.
			if (isSeparator(cursor + 1)) {
				cursor = cursor + 2;
				cursorX += 12;
			} else if (isDigitSlot(cursor + 1)) {
				cursor++;
				cursorX = (byte) (cursorX + 3 + 3 + 1);
			}
			break;
		case Canvas.UP:
		case Canvas.DOWN:
			return false;
		case Canvas.LEFT:
			if (isSeparator(cursor - 1)) {
				cursor = cursor - 2;
				cursorX = (byte) (cursorX - 12);
			} else if (isDigitSlot(cursor - 1)) {
				cursor--;
				cursorX = (byte) (cursorX - 3 - 3 - 1);
			}
			break;
		}
		this.repaint();
		return true;
	}

	public void setTime(int hoursIn, int minutesIn, int secondsIn) {
		String hours = null, minutes = null, seconds = null;
		this.timeText.delete(0, this.timeText.length());

		// Hours below 100 are zero-padded to three characters, so 5 becomes 005 and 42 becomes
		// 042. The getters' fixed offsets hold only while hours fit in three digits and minutes
		// and seconds in two.
		if (hoursIn < 100 && hoursIn >= 10) {
			hours = "0" + hoursIn;
		} else if (hoursIn < 10) {
			hours = "00" + hoursIn;
		} else {
			hours = "" + hoursIn;
		}
		if (minutesIn < 10) {
			minutes = "0" + minutesIn;
		} else {
			minutes = "" + minutesIn;
		}
		if (secondsIn < 10) {
			seconds = "0" + secondsIn;
		} else {
			seconds = "" + secondsIn;
		}
		timeText.append(hours).append(":").append(minutes).append(":").append(
				seconds);
		this.repaint();
	}

	public void setLabelText(String textIn) {
		this.setLabel(textIn);
	}

	public short getHours() {
		String time = this.timeText.toString();
		// Characters 0 to 2 hold the hours; the getters below read minutes from 4 to 5 and seconds
		// from 7 to 8.
		short hoursOut = Short.parseShort(time.substring(0, 3));
		return hoursOut;
	}

	public byte getMinutes() {
		String time = this.timeText.toString();
		byte minutesOut = Byte.parseByte(time.substring(4, 6));
		return minutesOut;
	}

	public byte getSeconds() {
		String time = this.timeText.toString();
		byte secondsOut = Byte.parseByte(time.substring(7, 9));
		return secondsOut;
	}
}
