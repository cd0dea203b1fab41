/*
 * Provides a form item for entering a duration as the fixed text HHH:MM:SS, edited one digit at a
 * time. The character index cursor and the pixel offset cursorX move together, so a highlighted
 * block sits under the digit being edited. Digit keys overwrite that character and step right,
 * skipping the colons. setTime rebuilds the text from numbers, and the getters parse it back from
 * fixed positions.
 */
package com.velrerix.bikeometer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public class TimeDisplayItem extends CustomItem {

    private boolean traversable = false;
    private int cursor = 2, digit;
    private StringBuffer text = new StringBuffer();
    /**
     * Starts at 17 pixels to match cursor 2, the last hour digit; each digit step is 7 pixels and
     * a jump over a colon is 12.
     */
    private byte cursorX = 17;

    public TimeDisplayItem() {
        super("label");
        traversable = (getInteractionModes() & CustomItem.TRAVERSE_HORIZONTAL) != 0;
        text.append("000:00:00");
    }

    /*here we set the bounds*/
    protected int getMinContentHeight() {
        return 18;
    }

    protected int getMinContentWidth() {
        return 70;
    }

    protected int getPrefContentHeight(int width) {
        return 18;
    }

    protected int getPrefContentWidth(int width) {
        return 70;
    }

    /**
     * Draws the whole text in black, then redraws only the cursor's character in white over the
     * black block so it appears inverted.
     */
    protected void paint(Graphics g, int w, int h) {
        g.setFont(Font.getFont(
                Font.FACE_SYSTEM,
                Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM));
        g.drawRect(0, 0, 69, 17);
        g.setColor(16777215);
        g.fillRect(1, 1, 68, 16);

        g.setColor(0);
        g.fillRect(this.cursorX, 2, 9, 14);
        g.setColor(0);
        g.drawString(text.toString(), 3, 3, Graphics.LEFT | Graphics.TOP);
        g.setColor(16777215);
        g.drawString(String.valueOf(text.charAt(cursor)), cursorX + 1, 3, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * UP and DOWN return false so focus can leave the item, while left and right keep it inside
     * even at either end.
     */
    protected boolean traverse(int dir, int vW, int vH, int[] visRect_inout) {
        return moveCursor(dir);
    }

    /**
     * isDigit must run first because it stores the pressed digit in the digit field, which the
     * range check then reads; key codes 48 to 57 are the characters '0' to '9'.
     */
    public void keyPressed(int value) {
        /* minute and second tens digits only accept 0-5 */
        if (isDigit(value) && !( ( ( (cursor == 4 || cursor == 7)) && digit > 5) )) {
            text.setCharAt(cursor, String.valueOf(digit).charAt(0));
            moveCursor(Canvas.RIGHT);

        }
    }

    public boolean isDigit(int val) {
        digit = val - 48;
        if (digit >= 0 && digit <= 9) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSeparator(int position) {
        if (position == 3 || position == 6) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isValidPosition(int position) {
        if (position >= 0 && position <= 8) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example: from cursor 2 at x 17, RIGHT finds a colon at 3 and jumps to cursor 4 at x 29; at
     * cursor 8, RIGHT reaches the invalid position 9 and nothing moves.
     */
    public boolean moveCursor(int keyCode) {
        switch (keyCode) {
            case Canvas.LEFT:
                if (isSeparator(cursor - 1)) {
                    cursor -= 2;
                    cursorX -= 12;
                } else if (isValidPosition(cursor - 1)) {
                    cursor -= 1;
                    cursorX -= 7;
                }
                break;
            case Canvas.RIGHT:
                if (isSeparator(cursor + 1)) {
                    cursor += 2;
                    cursorX += 12;
                } else if (isValidPosition(cursor + 1)) {
                    cursor += 1;
                    cursorX += 7;
                }
                break;

            case Canvas.UP:
                return false;
            case Canvas.DOWN:
                return false;
        }
        repaint();
        return true;
    }

    /**
     * Pads hours to three digits and minutes and seconds to two, so 5, 7 and 9 become 005:07:09;
     * the fixed layout holds hours from 0 to 999.
     */
    public void setTime(int hours, int minutes, int seconds) {
        String 	i = null,
				k = null,
				p = null;


		text.delete(0,text .length() );
        if (hours < 100 && hours >= 10) {
            i = "0" + hours;
        } else if(hours < 10) {
            i = "00" + hours;
        }else{
            i = "" + hours;
        }
        if (minutes < 10) {
            k = "0" + minutes;
        }else{
            k = "" + minutes;
        }

        if (seconds < 10) {
            p = "0" + seconds;
        }else{
        p = "" + seconds;
        }

        text.append(i).append(":").append(k).append(":").append(p);
        repaint();
    }

    public void setLabelText(String label) {
        setLabel(label);
    }

    /**
     * The getters read fixed slices of the text: characters 0 to 2 for hours, 4 to 5 for minutes
     * and 7 to 8 for seconds.
     */
    public short getHours() {
        return Short.parseShort(text.toString().substring(0, 3));
    }

    public byte getMinutes() {
        return Byte.parseByte(text.toString().substring(4, 6));
    }

    public byte getSeconds() {
        return Byte.parseByte(text.toString().substring(7, 9));
    }

}
