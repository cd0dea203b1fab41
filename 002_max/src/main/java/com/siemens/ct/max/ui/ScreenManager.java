package com.siemens.ct.max.ui;

import com.siemens.ct.max.AppSettings;
import com.siemens.ct.max.controller.Settings;
import com.siemens.ct.max.model.MenuItem;
import com.siemens.ct.max.model.Page;
import com.siemens.ct.max.io.ResourceArchive;
import com.siemens.ct.max.ui.media.MediaView;
import com.siemens.ct.max.ui.skin.SkinBase;
import com.siemens.ct.max.ui.skin.SkinManager;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays a list of menu items above the soft key bar.
 * Long labels of the selected item scroll, and a list that stays unchanged
 * is cached in an offscreen image.
 *
 * @see SoftKeyBar
 */
public class ScreenManager extends SoftKeyBar {
	/**
	 * true if the borders are rounded corners, false if they are straight
	 */
	private static boolean roundCorners;

	/**
	 * x offset of selected item in case of overflow
	 */
	private int scrollOffset;
	private int listX, rowHeight;

	/**
	 * index of the selected item
	 */
	private int selectedIndex;
	private int lastIndex;
	/**
	 * Text displayed on selected item
	 */
	private String selectedText;
	private int fontHeight;
	private long scrollStartMs;
	private int scrollPhase;
	private int scrollStep = 2;
	private int maxVisibleRows;
	/**
	 * number of visible item rows
	 */
	private int rowCount;
	private boolean visible;
	private boolean hasIcons;
	private int iconWidth;
	private Vector items;
	private Image bufferImage;
	private Image radioOnImage, radioOffImage;
	private Image checkOnImage, checkOffImage;
	private Image readIcon, unreadIcon;

	private boolean bufferReady;
	/**
	 * time in ms to wait before caching the menu in an offscreen image
	 */
	private final int scrollDelay = 1000;
	private long lastRedrawMs;
	private boolean redrawPending;
	private int bufferX, bufferY, bufferHeight, bufferWidth;
	private final int anchor = Graphics.LEFT | Graphics.TOP;
	private boolean textOverflow;
	private String selectionKey;
	private Hashtable scrollPositions = new Hashtable();
	private int visibleOffset;
	private Page conversation;
	private SkinBase skin;
	private boolean paused;

	/**
	 * Loads the item icons.
	 */
	public ScreenManager() {
		fontHeight = AppSettings.boldFont.getHeight();

		try {
			// load icons
			radioOnImage = ResourceArchive.loadBundledImage("images/radio-on" + AppSettings.imageExtension);
			radioOffImage = ResourceArchive.loadBundledImage("images/radio-off" + AppSettings.imageExtension);
			checkOnImage = ResourceArchive.loadBundledImage("images/check-on" + AppSettings.imageExtension);
			checkOffImage = ResourceArchive.loadBundledImage("images/check-off" + AppSettings.imageExtension);
			readIcon = ResourceArchive.loadBundledImage("images/msg-read" + AppSettings.imageExtension);
			unreadIcon = ResourceArchive.loadBundledImage("images/msg-unread" + AppSettings.imageExtension);
			// The radio icon width plus a 1 px gap, used as the text indent for every icon kind.
			iconWidth = radioOnImage.getWidth() + 1;

		} catch (IOException ex) { }
	}

	/**
	 * Pause the panel.
	 */
	public void pause() {
		paused = true;
	}

	/**
	 * Resume the panel.
	 */
	public void resume() {
		paused = false;
	}

	/**
	 * Return true if the menu is visible and not paused.
	 * @return true if the menu is visible and not paused
	 */
	public boolean isActive() {
		return visible && !paused;
	}

	/**
	 * Set visible or hidden.
	 * @param visible if true set visible, hidden otherwise.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Return current items list
	 * @return items
	 */
	public Vector getItems() {
		return items;		
	}

	/**
	 * Pass data to ScreenManager before painting.
	 * <br><b>NOTE:</b> clears screenShot buffer.
	 *
	 * @param conv is the conversation object to which this menu relates
	 * @param v is the items vector
	 * @param continuationList if true attempts to position pointer to last selected item
	 */
	public void setData(Page conv, Vector v, boolean continuationList) {
		conversation = conv;
		items = v;
		paused = false;

		// save position of previously selected item
		if (selectionKey != null) {
			// This must run before selectionKey is replaced, so the index is stored under the page
			// being left.
			scrollPositions.put(selectionKey, new Integer(selectedIndex));
		}
		
		// save selection position of this panel
		if (conversation != null) {
			// With a null page the old key stays, and the next save goes under it.
			selectionKey = conversation.getId();
		}
		
		// set number of visible rows
		if (v == null) {
			// This returns before resetSelection, so selectedIndex and the cache keep their old
			// values. paint draws nothing while items is null.
			rowCount = 0;
			return;
		}
		rowCount = v.size();
		
		hasIcons = false;
		selectedIndex = 0;
		visibleOffset = 0;

		// try to position on same option as last time
		if (continuationList) {
			// A stored index past the end of the new list is wrapped to 0 by resetSelection.
			Integer lastSelected = (Integer) scrollPositions.get(selectionKey);
			if (lastSelected != null) selectedIndex = lastSelected.intValue();
		}

		// check if option is list or check
		for (int count = 0; count < v.size(); count++) {
			MenuItem m = (MenuItem) v.elementAt(count);

			// move a matching item to the front if there are only 2 items
			if (v.size() == 2 && (AppSettings.getString(80).equals(m.getName())
					|| AppSettings.getString(81).equals(m.getName()))) {
				// With exactly two items, an item named AppSettings.getString(80) or (81) moves to
				// index 0, which drawPlaceholder shows on the right soft key. The size stays 2, so
				// the loop still ends after index 1.
				if (count != 0) {
					v.removeElementAt(count);
					v.insertElementAt(m, 0);
				}
			}

			switch (m.getType()) {
				case 5: // checkbox
					hasIcons = true;
					break;
				case 6: // radio button
				case 15:
					String key = m.getTag();
					String val = m.getHint();
					String curValue = Settings.get(key);
					// select preset item
					if (val != null && val.equals(curValue)) {
						// A radio item whose hint equals its stored setting overrides the
						// remembered position, and the last such item wins. The case falls
						// through, so radio items also set hasIcons.
						selectedIndex = count;
					}
				case 7: // message items
				case 8:
				case 9:
				case 10:
				case 40:
					hasIcons = true;
					break;
			}
		}

		resetSelection();
	}

	/**
	 * Paints this menu item each item is tested for scrollability to label redraw on key event.
	 * @param gr is the canvas graphics to use for drawing
	 */
	public void paint(Graphics gr) {
		if (!visible || paused || items == null || items.size() == 0) return;
		
		skin.setGraphics(gr);
		if (isSingleLine()) {
			drawPlaceholder(gr);
			return;
		}

		Graphics pg = gr;

		// A settings change drops the cache once so checkbox and radio states are drawn live
		// again.
		if (Settings.isInitialized()) {
			bufferReady = false;
			Settings.markUninitialized();
		}

		// check if we can used cached buffer
		if (bufferReady) {
			gr.drawImage(bufferImage, bufferX, bufferY, anchor);
			
			drawPlaceholder(gr);
			return;
		} else {
			bufferX = bufferY = 0;
		}

		// check if we should redraw as offscreen image
		boolean offscreen = redrawPending && System.currentTimeMillis() - lastRedrawMs > scrollDelay &&
				rowCount > 1 && !textOverflow;

		// The list is cached only after a live draw since the last change, more than scrollDelay
		// ms without change, with more than one row and no overflowing selected label. An
		// overflowing label needs a live repaint each frame to scroll. bufferWidth and
		// bufferHeight come from that earlier live pass.
		if (offscreen) {
			Image img = skin.getImage(0);
			bufferImage = Image.createImage(bufferWidth, bufferHeight);
			gr = bufferImage.getGraphics();

			bufferX = skin.getScreenWidth() - bufferWidth - 1;
			// bufferY works out to rowY - 4 and bufferX to listX - 3, so the frame drawn at xPos -
			// 3, yPos - 4 lands at 0,0 in the buffer.
			bufferY = skin.getLeftOffset() - bufferHeight + 1 - labelHeight;

			// clear background
			if (img != null) {
				// The skin image is shifted by the buffer position so its part under the list ends
				// up in the buffer.
				gr.drawImage(img, -bufferX, -bufferY, anchor);
			} else {
				gr.setColor(200, 200, 200);
				gr.fillRect(0, 0, bufferWidth, bufferHeight);
			}
		}

		// leave room for icons
		int iconX, offset = 0;
		if (hasIcons) {
			offset = iconWidth;
		}

		int oldColor = gr.getColor();
		Font oldFont = gr.getFont();
		// Soft key labels always go to pg, the canvas, never into the buffer. On the cached path
		// they are drawn over the image on every paint.
		if (!drawPlaceholder(pg)) {
			int borderWidth = skin.getTextY() - 2;
			listX = skin.getScreenWidth() - borderWidth + 2;
			int availableWidth = borderWidth - 6;

			boolean useScrollbar = false;
			// This overwrites the count from setData; moveUp and moveDown read this capped value.
			rowCount = items.size();

			// do we have fewer visible slots than we have items
			if (rowCount > maxVisibleRows) {
				rowCount = maxVisibleRows;
				useScrollbar = true;
			}

			// calculate bottom list array position
			int rowBottomPosition = rowCount * rowHeight;
			// The last row ends one pixel above the label strip.
			int rowY = height - labelHeight - rowBottomPosition - 1;

			// pad the background to take in small textual overflows
			bufferHeight = rowBottomPosition + 6;
			// The 6 extra pixels of height leave room for the frame and small text overflow.
			bufferWidth = borderWidth;

			// calculate x,y coordinate relative to the buffer image
			int xPos = listX - bufferX, yPos = rowY - bufferY;

			// fill the background
			int bgColor = skin.getColorWhiteBase();
			// 0xffffffff (-1) means the skin has no list background.
			if (bgColor != 0xffffffff) {
				gr.setColor(bgColor);
				gr.fillRoundRect(xPos - 3, yPos - 4, bufferWidth - 1, bufferHeight - 1, 10, 10);
			}
			
			// draw a surrounding frame
			gr.setColor(skin.getZeroB());
			drawFrame(gr, xPos - 3, yPos - 4, bufferWidth - 1, bufferHeight - 1);

			gr.setFont(AppSettings.plainFont); // set font
			int start = rowY, itemStartOffset = 0;
			boolean rollOver = false;

			if (useScrollbar) {
				availableWidth -= 2;
				// visibleOffset is the row of the selection inside the window, so the window
				// starts that many items above it.
				itemStartOffset = selectedIndex - visibleOffset;
				if (itemStartOffset < 0) {
					// The +1 covers the separator slot the window crosses. With 5 items,
					// selectedIndex 0 and visibleOffset 2 this gives -1, so the rows are item 4,
					// separator, item 0, item 1.
					itemStartOffset += 1;
					rollOver = true;
				}
			} else if (selectedIndex >= maxVisibleRows) {
				itemStartOffset = selectedIndex - maxVisibleRows + 1;
			}
			
			// check if we have overflow at all
			textOverflow = false;
			for (int count = 0; count < rowCount; count++) {
				int itemIndex = count + itemStartOffset;
				
				// Rows past the end wrap through one extra slot at index items.size(), drawn as a
				// dotted separator, so the cycle is items.size() + 1 long. A negative index, or
				// index 0 reached after a negative start, is raised by items.size().
				if (itemIndex < 0 || (rollOver && itemIndex == 0)) {
					rollOver = true;
					itemIndex += items.size();
				}
				
				if (itemIndex == items.size()) {
					gr.setColor(skin.getZeroB());
					gr.setStrokeStyle(Graphics.DOTTED);
					int lineY = yPos + rowHeight / 2;
					gr.drawLine(xPos - 2, lineY, xPos + borderWidth - 6, lineY);
					gr.setStrokeStyle(Graphics.SOLID);

					rowY += rowHeight;
					yPos += rowHeight;
					
					// at this point we should have decremented count to reselect row
					// with rollOver condition set to false and rowCount decremented
					if (rollOver) {
						// After wrapping from the top, the separator takes a row without using an
						// item slot. Stepping count back keeps the next item from being skipped,
						// and lowering rowCount keeps the total rows equal to the capped count.
						count--;
						rowCount--;
					}
					rollOver = false;
					continue;
				}

				// cater for indices larger than our number of items
				if (itemIndex >= items.size()) {
					// Maps the slots after the separator back to the start: with 5 items,
					// itemIndex 6 becomes 6 - 6 = 0.
					itemIndex -= items.size() + 1;
				}
				
				String s = ((MenuItem) items.elementAt(itemIndex)).getName();

				// if same item
				if (itemIndex == selectedIndex) {
					// if label is wider than the available space
					if (AppSettings.boldFont.stringWidth(s) > availableWidth - offset) {
						// start timer if first time to draw and on same item
						textOverflow = true;
						// 0 means the wait has not started; resetSelection sets it back to 0 on
						// every move.
						if (scrollStartMs == 0) {
							scrollStartMs = System.currentTimeMillis();
						}
					}

					gr.setColor(skin.getColorLightBlue());
					gr.fillRect(xPos - 2, yPos - 1, borderWidth - 2, fontHeight);

					// draw selected item icon
					iconX = xPos;
					if (AppSettings.isRightToLeft()) {
						iconX = skin.getScreenWidth() - 2 - iconWidth - bufferX;
						if (useScrollbar) iconX = iconX - 3;
					}

					drawIcon(gr, iconX, rowY - bufferY, itemIndex); // draw icons
					gr.setFont(AppSettings.boldFont);

					selectedText = s;
					gr.setColor(skin.getZeroD());

					// The selected label shifts left by scrollOffset, and the clip below hides
					// what leaves the row.
					int x = xPos + offset - scrollOffset;
					if (AppSettings.isRightToLeft()) {
						x = skin.getScreenWidth() - 4 - AppSettings.boldFont.stringWidth(s) - offset + scrollOffset - bufferX;
						if (useScrollbar) x = x - 3;
						
						gr.setClip(xPos, yPos, availableWidth - offset, fontHeight);
					} else {
						gr.setClip(xPos + 1 + offset, yPos, availableWidth - offset - 1, fontHeight);
					}
					
					gr.drawString(s, x, yPos, anchor); // draw text

					// scroll the label if it overflows
					if (textOverflow) {
						// Scrolling advances once per paint call, so its speed follows the repaint
						// rate. Phase 0 holds offset 0 for 2 s. Phase 1 moves scrollStep pixels
						// per paint. Phase 2 holds the end for 2 s, then returns to phase 0.
						switch (scrollPhase) {
							case 1: // phase 1 is while scrolling
							case 3:
								int width = AppSettings.boldFont.stringWidth(s);
								// Scrolling stops once the rest of the label fits. A 120 px label
								// in 80 px of room stops at offset 42, where 120 - 42 < 80.
								if ((scrollPhase == 1 && width - scrollOffset >= availableWidth - offset) ||
										(scrollPhase == 3 && scrollOffset > 0)) {
									scrollOffset += scrollStep;
								} else {
									// after forward scroll, scroll back
									scrollPhase++;
									if (scrollPhase > 2) scrollPhase = 0;
									scrollStartMs = System.currentTimeMillis();
								}
								break;
							case 0: // phase 0 is waiting before scrolling
							case 2: // phase 2 is waiting after forward scrolling
								if (scrollPhase == 0) scrollOffset = 0;
								if (System.currentTimeMillis() - scrollStartMs > 2000) {
									// start scrolling after 2 seconds
									// resume after 2 seconds
									scrollPhase++;
									if (scrollPhase == 3) {
										scrollPhase = 0;
										scrollStartMs = System.currentTimeMillis();
									}
								}
								break;
						}
					}
				} else {
					iconX = xPos;
					if (AppSettings.isRightToLeft()) {
						iconX = skin.getScreenWidth() - 2 - iconWidth - bufferX;
						if (useScrollbar) iconX = iconX - 3;
					}

					// draw appropriate icon
					drawIcon(gr, iconX, rowY - bufferY, itemIndex);

					gr.setFont(AppSettings.plainFont);
					gr.setColor(skin.getZeroC());

					int x = xPos + offset;
					if (AppSettings.isRightToLeft()) {
						x = skin.getScreenWidth() - 4 - AppSettings.plainFont.stringWidth(s) - offset - bufferX;
						if (useScrollbar) x = x - 3;
						
						gr.setClip(xPos, yPos, availableWidth - offset, fontHeight);
					} else {
						gr.setClip(xPos + 1 + offset, yPos, availableWidth - offset - 1, fontHeight);
					}
					
					gr.drawString(s, x, yPos, anchor);	// draw text
				}

				// Resets the per-row clip so the next row and the scrollbar are not cut.
				gr.setClip(0, 0, width, height);
				rowY += rowHeight;
				yPos += rowHeight;
			}

			if (useScrollbar) {
				drawScrollbar(gr, listX + borderWidth - 6 - 1 - bufferX, start - 1 - bufferY, 
						rowY - 1 - bufferY);
			}
			
			gr.setColor(oldColor);
			gr.setFont(oldFont);
		}

		// if we selected to draw offscreen
		if (offscreen) {
			pg.drawImage(bufferImage, bufferX, bufferY, anchor);
			bufferReady = true;
		} else {
			// The delay runs from the first unchanged live draw, so later repaints do not postpone
			// caching.
			if (!redrawPending) lastRedrawMs = System.currentTimeMillis();
			redrawPending = true;
		}

		// moveUp and moveDown act only when lastIndex equals selectedIndex. Only one move is taken
		// per paint, and further presses before the repaint are dropped.
		lastIndex = selectedIndex;
	}

	/**
	 * Draw the soft key labels for the list.
	 * @param gr is the graphics to use for drawing
	 * @return true if the items were drawn as single line labels
	 */
    private boolean drawPlaceholder(Graphics gr) {
    	// implement custom non-scrolling label for lists
		int labelType = items.size();
		if (isSingleLine()) {
			// draw a single centered label
			if (labelType == 1) {
	    		drawRightLabel(gr, ((MenuItem)items.elementAt(0)).getName());
	    		return true;
	    	} else if (labelType == 2) { // draw a 2 word label
	    		String secondLabel = ((MenuItem)items.elementAt(1)).getName();
	    		String firstLabel = ((MenuItem)items.elementAt(0)).getName();
	    		drawLeftLabel(gr, secondLabel);
	    		drawRightLabel(gr, firstLabel);
	    		return true;
	    	}
		}

		// general label depending on type of list
		String key = AppSettings.getString(82);
		// Outside single-line mode the right key shows a generic label, or a specific one for type
		// 5 or type 15 items.
		MenuItem m = (MenuItem) items.elementAt(selectedIndex);
		// custom labels for checkboxes and lists
		if (m.getType() == 5) {
    		key = AppSettings.getString(126);
		}
        else if (m.getType() == 15) {
        	key = AppSettings.getString(88);
        }
        drawRightLabel(gr, key);
        return false;
	}

	/**
	 * @param g is the canvas graphics to use for drawing
	 * @param x coord
	 * @param y coord
	 */
	private void drawIcon(Graphics g, int x, int y, int idx) {
		MenuItem m = (MenuItem) items.elementAt(idx);
		int type = m.getType();

		int fontH = AppSettings.plainFont.getHeight();
		// Centres the icon in a plain-font row: font height 15 and iconWidth 12 give ofs 1, so y
		// is unchanged.
		int ofs = (fontH - iconWidth) / 2;
		
		y = y + ofs - 1;
		String key = m.getTag();
		String val = m.getHint();
		String curValue = null;
		if (key != null) {
			curValue = Settings.get(key);
		}

		switch (type) {
			// draw checkbox
			case 5:
				if ("true".equals(curValue)) {
					g.drawImage(checkOnImage, x, y, anchor);
				} else {
					g.drawImage(checkOffImage, x, y, anchor);
				}
				break;
			// draw radio button
			case 6:
			case 15:
				if (val != null && val.equals(curValue)) {
					g.drawImage(radioOnImage, x, y, anchor);
				} else {
					g.drawImage(radioOffImage, x, y, anchor);
				}
				break;
			case 7:
			case 8:
			case 9:
			case 10:
				if ("true".equals(val)) {
					g.drawImage(unreadIcon, x, y, anchor);
				} else {
					g.drawImage(readIcon, x, y, anchor);
				}
				break;
			case 40:
				if ("true".equals(val)) {
					g.drawImage(unreadIcon, x, y, anchor);
				} else {
					g.drawImage(readIcon, x, y, anchor);
				}
				break;
		}
	}

	/**
	 * Test if a label fits into half of the soft key bar.
	 * @param s static label
	 * @return true if the label fits
	 */
	private boolean fitsWidth(String s) {
		int minWidth = AppSettings.titleFont.stringWidth(s);
		// After integer halving, the label must leave at least 1 px. With halfWidth 57, a 55 px
		// label fits and a 56 px label does not.
		int x = (halfWidth - minWidth) / 2;
		
		if (x > 0) return true;
		
		return false;
	}

	/**
	 * Test if a list should be drawn as single line tiles (1 or 2 items only).
	 * Any list with more items or labels wider than half the bar draws as normal
	 * scrolling list where labels can scroll along the bottom.
	 * @return true if should be painted as single line tile.
	 */
	public boolean isSingleLine() {
		// This also refreshes skin. paint uses skin before calling this, so updateLayout must have
		// set it first.
		skin = SkinManager.getCurrentSkin();
		if (items == null) return false;
		
		int labelType = items.size();
    	if (labelType == 1) { // draw a centered label
    		MenuItem m = (MenuItem) items.elementAt(0);
        	if (m.getType() == 2 || m.getType() == 1 ||
        		m.getType() == 20) {
    			return fitsWidth(m.getName());
        	}
    	} else if (labelType == 2) { // draw a 2 word label
    		MenuItem m = (MenuItem)items.elementAt(0);
    		MenuItem m2 = (MenuItem)items.elementAt(1);
    		// Two items form soft key tiles only if one is type 2 or 20 and both labels fit.
    		if (m.getType() == 2 || m2.getType() == 2 ||
            	m.getType() == 20 || m2.getType() == 20) {
    			return fitsWidth(m.getName()) && fitsWidth(m2.getName());
    		}
    	}
    	
    	return false;
	}

	/**
	 * Draw a scroll-bar at x between top and bottom
	 * @param g is the canvas graphics to use for drawing
	 */
	private void drawScrollbar(Graphics g, int x, int top, int bottom) {
		int h = bottom - top;
		
		g.setColor(skin.getColorBlue());
		g.fillRect(x + 1, top, 1, h);

		// Thumb height and position scale with the item count: h 60, 10 items and selectedIndex 3
		// give a 7 px thumb 18 px below top.
		int progressW = h / items.size() + 1;
		int progressH = top + (selectedIndex * h) / items.size();
		
		g.setColor(skin.getColorDarkBlue());
		g.fillRect(x, progressH, 3, progressW);
	}
	
	/**
	 * Frame theme
	 * @param g is the canvas graphics to use for drawing
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h) {
		if (roundCorners) {
			g.drawRoundRect(x, y, w, h, 10, 10);
		} else {
			// Corners are cut diagonally by 3 pixels.
			int rd = 3;
			g.drawLine(x + rd, y, x + w - rd, y);
			g.drawLine(x + rd, y + h, x + w - rd, y + h);
			g.drawLine(x, y + rd, x, y + h - rd);
			g.drawLine(x + w, y + rd, x + w, y + h - rd);
				
			g.drawLine(x + rd, y, x, y + rd);
			g.drawLine(x + w - rd, y, x + w, y + rd);
			g.drawLine(x + rd, y + h, x, y + h - rd);
			g.drawLine(x + w - rd, y + h, x + w, y + h - rd);
		}
	}

	/**
	 * Move selection down menu item.
	 */
	public void moveDown() {
		if (rowCount > 1) {
			// if event throttling not allow movement
			if (lastIndex != selectedIndex) return;
			
			selectedIndex ++;
			// The selection moves down the window up to the middle row; after that the list
			// scrolls under it.
			if (visibleOffset < maxVisibleRows / 2) visibleOffset++;
			
			// reset scrolling
			resetSelection();
		}
	}
	
	/**
	 * Move selection up menu item.
	 */
	public void moveUp() {
		if (rowCount > 1) {
			// if event throttling not allow movement
			if (lastIndex != selectedIndex) return;
			
			selectedIndex --;
			resetSelection();
		}
	}
	
	/**
	 * Define action after a move.
	 */
	private final void resetSelection() {
		// reset scrolling for item
		scrollOffset = 0;
		scrollStartMs = 0;
		scrollPhase = 0;
		scrollStep = 2;

		// reset index
		if (selectedIndex >= items.size()) {
			// Moving down past the last item selects the first, and moving up from the first
			// selects the last.
			selectedIndex = 0;
		} else if (selectedIndex < 0) {
			selectedIndex = items.size() - 1;
		}
		
		// reset screen buffer
		bufferReady = false;
		// Any move restarts the caching delay.
		redrawPending = false;
	}

	/**
	 *  Return selected screen item / label.
	 *  @param left true to return left-most label
	 *  @return Returns the label of the selected screen item
	 */
	public String getSelectedText(boolean left) {
		if (isSingleLine()) {
			// get left label
			if (left) return ((MenuItem)items.firstElement()).getName();
			// get right label
			else if (left == false && rowCount == 2) return ((MenuItem)items.elementAt(1)).getName();
		} else {
			 // return selected item
			if (left) return selectedText;
		}
		
		return null;
	}

	/**
	 * Check if selected item is a checkbox or radio button
	 * @return true if the selected item is a checkbox or radio button
	 */
	public boolean isSelectedChecked() {
		// bounds check
		if (selectedIndex >= items.size()) return false;

		// Only types 5 and 6 count; type 15 items do not.
		MenuItem item = (MenuItem) items.elementAt(selectedIndex);
		byte type = item.getType();

		// checkbox and radio button types
		return (type == 5 || type == 6);
	}

	/**
	 * Returns the number of items currently loaded
	 *
	 * @return number of items currently loaded
	 */
	public int getCount() {
		if (items == null) return 0;

		return items.size(); 
	}

	/**
	 * Return true if no items wait to be shown after the media.
	 * @return true if there are no items
	 */
	public boolean isAtEnd() {
		return getCount() == 0;
	}
	
	/**
	 * Update panel rendering specs after application settings change.
	 */
	public void updateLayout() {
		// set panel bounds
		skin = SkinManager.getCurrentSkin();
		setSize(skin.getScreenWidth(), skin.getLeftOffset());

		rowHeight = AppSettings.boldFont.getHeight();
		// Counts the rows that fit in the skin's text area; visibleOffset is kept at most half of
		// that.
		maxVisibleRows = skin.getTextBaseline() / rowHeight;
		if (visibleOffset > maxVisibleRows / 2) {
			visibleOffset = maxVisibleRows / 2;
		}

		MediaView media = MainCanvas.getInstance().getMediaPanel();
		media.setBounds(skin.getScreenWidth() - skin.getWidthValue() - 1,
				skin.getLoadTimeout(), skin.getWidthValue(), skin.getHeightValue());
		media.setScrollY(skin.getYOffset());

		// adjust progress bar
		ProgressBar prog = MainCanvas.getInstance().getProgressBar();
		if (prog != null) {
			media.setTitleSkin(prog);
		}
	}
}
