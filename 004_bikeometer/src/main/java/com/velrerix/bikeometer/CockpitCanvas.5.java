package com.velrerix.bikeometer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;

/*
 * Cockpit screen: speed graph, trip and info panels, word and character
 * wrapping, the progress message and key handling.
 */
public class CockpitCanvas extends Canvas implements Runnable, CommandListener {

	private Image mainBackground;
	private Image altBackground;
	private Image[] modeIcons = new Image[3];

	private Image bikeIcon;

	/**
	 * 粗体字
	 */
	private Font boldFont;
	/**
	 * 普通字
	 */
	private Font smallFont;

	private Player audioPlayer;
	private TiledLayer backgroundLayer;
	private TiledLayer cellLayer;
	private Graphics screenGraphics;
	private Graphics bufferGraphics;
	private int bottomY;
	private int width;
	private Image[] cellIcons = new Image[9];

	private Image audioIcon;
	private Image dialImage;
	private Image bannerImage;
	private Image altInfoImage;
	private Image altBannerImage;
	private float currentDistance;
	private float distOffset = 0.0F;
	private float barScale = 2.0F;

	private int scrollPos = 0;

	private int autoScroll = 0;

	private int elapsedSeconds = 0;

	private int[] iconMap = { 0, 0, 5, 5, 3, 6, 6 };
	private float[] graphValues = new float[500];

	private byte needleIndex;

	private byte needlePhase;

	private static final int[] barColors = { 6749952, 3394560 };

	private static final int[] needleColors = { 16628343, 16551199,
			13133058, 13133058, 16551199, 16628343 };

	public static float tripDistance;
	public static float currentPosition;

	public static byte MODE_SPEED = 0;

	public static byte MODE_CADENCE = 0;

	public static byte MODE_SPLIT = 1;

	public static byte displayMode;

	public static byte lastMode;

	public static boolean active;

	public static boolean showingSplash;

	public static int frameCounter;

	private boolean longPressed;

	private boolean autoScroll2;

	private boolean connected;

	private boolean altMode;
	public static short commandId = -1;

	private boolean needsScroll = true;

	private int entryIndex = 0;

	private int dragStart = 0;

	private float lastPosition = 0.0F;

	private boolean needsRedraw = false;

	private String title;

	boolean compactLayout = false;

	public static String lastMessage = new String();

	int itemCount;
	float altTripLength;
	short altElevation;
	byte altIconIndex;
	byte altDirection;
	byte altStatusIndex;
	String altMessage;
	String altTitle;

	long lastKeyPressed = 0L;
	int longPressMs = 100;
	int bestTime = 999;
	boolean completed;

	private void drawSpeedGraph() {
		try {
			int xPos = 6;
			int prevHeight = 0;
			int lastValue = 0;
			byte colorIndex = 0;
			float maxValue = 0.0F;
			// Start the graph 11 entries back so the current entry sits in column 11; before 11
			// seconds have passed it starts at 0 and the current column equals elapsedSeconds.
			int firstEntry = elapsedSeconds > 11 ? elapsedSeconds - 11 : 0;
			itemCount = BikeOMeter.speedLog.read(graphValues, firstEntry,
					23);
			int barWidth = 6;

			backgroundLayer.paint(screenGraphics);

			drawButtons();

			int current = elapsedSeconds > 11 ? 11 : elapsedSeconds;

			// Entries are triples; 999 marks a missing value
			for (int i = 0; i / 3 < itemCount; i += 3) {

				if (graphValues[i + 1] == 999.0F) {
					// A missing second value undoes the step added below, so the column takes no
					// width and the next entry draws in its place.
					xPos -= barWidth;
				} else {

					if (current == i / 3) {
						screenGraphics.setColor(16747008);
					} else {
						screenGraphics.setColor(barColors[colorIndex]);
					}

					int lineHeight;
					// A missing first value draws only the second value as a blue bar, and the
					// step line keeps the last known height.
					if (graphValues[i] == 999.0F) {
						if (current != i / 3) {
							screenGraphics.setColor(255);
						}
						int barHeight = (int) (graphValues[i + 1] * barScale);
						screenGraphics.fillRect(xPos, 155 - barHeight,
								barWidth, barHeight);
						lineHeight = lastValue;
					} else {

						if (maxValue < graphValues[i]) {
							maxValue = graphValues[i];
						}

						// Alternates the two bar colours only for entries with a first value, so
						// bars with a gap between them may share a colour.
						colorIndex ^= 1;

						int barHeight = (int) (graphValues[i] * barScale);
						screenGraphics.fillRect(xPos, 155 - barHeight,
								barWidth, barHeight);
						lastValue = lineHeight = (int) (graphValues[i + 1] * barScale);
					}

					screenGraphics.setColor(255);
					screenGraphics.drawLine(xPos, 155 - prevHeight,
							xPos, 155 - lineHeight);
					screenGraphics.drawLine(xPos, 155 - lineHeight,
							xPos + barWidth, 155 - lineHeight);
					prevHeight = lineHeight;
				}

				xPos += barWidth;
			}

			screenGraphics.setColor(15809549);
			int speedHeight = (int) (BikeOMeter.trip.distance
					/ (BikeOMeter.trip.elapsedMillis / 1000L / 3600.0F) * barScale);
			if (maxValue < BikeOMeter.trip.stats[4]) {
				maxValue = BikeOMeter.trip.stats[4];
			}

			// Capped at 60 px so the average bar never rises above the reference line at y = 95,
			// which is 60 px above the baseline at y = 155.
			if (speedHeight > 60) {
				speedHeight = 60;
			}

			screenGraphics.fillRect(xPos, 155 - speedHeight, barWidth,
					speedHeight);
			screenGraphics.setColor(16777215);
			screenGraphics.setStrokeStyle(1);
			screenGraphics.drawLine(0, 95, 132, 95);
			screenGraphics.setStrokeStyle(0);
			screenGraphics.setFont(smallFont);

			// The scale is chosen after the bars are drawn, so a new maximum only changes bar
			// heights on the next frame.
			if (maxValue > 80.0F) {
				barScale = 0.5F;

			} else if (maxValue > 60.0F) {
				barScale = 0.75F;

			} else if (maxValue > 50.0F) {
				barScale = 1.0F;

			} else if (maxValue > 40.0F) {
				barScale = 1.2F;

			} else if (maxValue > 30.0F) {
				barScale = 1.5F;
			} else {
				barScale = 2.0F;
			}

			// The reference line is 60 px above the baseline, so its label is 60 / barScale; at
			// scale 1.5 it reads 40 km/h, and the mph branch multiplies that by 0.6213712.
			if (((byte[]) BikeOMeter.settings.values[6])[0] == 0)
				screenGraphics
						.drawString(
								new StringBuffer()
										.append(
                                                MathUtil
                                                        .format(60.0F / barScale))
										.append("km/h").toString(), 130, 95,
								72);
			else {
				screenGraphics
						.drawString(
								new StringBuffer()
										.append(
                                                MathUtil
                                                        .format(60.0F / barScale * 0.6213712F))
										.append("mph").toString(), 130, 95,
								72);
			}
		} catch (Exception e) {}
	}

	private void drawTripScreen() {
		try {
			bufferGraphics.setColor(16777215);
			bufferGraphics.fillRect(0, 0, 130, 100);
			bufferGraphics.setColor(0);

			bufferGraphics.drawRect(24, 19, 68, 10);

			currentDistance = MathUtil
					.round(MathUtil
							.combine(((short[]) Waypoint.current.values[1])[0],
									((byte[]) Waypoint.current.values[2])[0])
							+ distOffset, 2);

			byte iconType = ((byte[]) Waypoint.current.values[12])[0];
			byte direction = ((byte[]) Waypoint.current.values[8])[0];
			byte status = ((byte[]) Waypoint.current.values[13])[0];
			StringBuffer titleBuf = new StringBuffer();

			titleBuf.delete(0, titleBuf.length());
			titleBuf.append((Object) (StringBuffer) Waypoint.current.values[0]);
			float distance;
			int progress;
			if (altMode) {

				distance = lastPosition - BikeOMeter.trip.stats[3];

				// Progress is the share of the leg already covered; when the remaining distance is
				// negative the target has been passed, so it shows 0 and 100 percent.
				progress = (int) ((1.0D - distance / altTripLength) * 100.0D);

				if (distance < 0.0F) {
					distance = 0.0F;
					progress = 100;
				}

				iconType = altIconIndex;
				direction = altDirection;
				status = altStatusIndex;

				titleBuf.delete(0, titleBuf.length());
				titleBuf.append(altTitle);
			} else {

				distance = currentDistance - BikeOMeter.trip.stats[3];
				// Leg length is currentDistance - lastPosition; if they are equal, the division
				// yields infinity or NaN instead of a number.
				progress = (int) ((1.0D - distance / (currentDistance - lastPosition)) * 100.0D);
				if (distance < 0.0F) {
					distance = 0.0F;
					progress = 100;
				}
			}

			// Dividing by 1.54 maps 0 to 100 percent onto 0 to about 65 px, inside the 68 px frame
			// drawn at x = 24.
			bufferGraphics.fillRect(26, 21, (int) MathUtil
					.round((float) (progress / 1.54D),
                            2), 7);

			bufferGraphics.setFont(boldFont);

			if (((byte[]) BikeOMeter.settings.values[6])[0] == 0)
				bufferGraphics
						.drawString(
								new StringBuffer()
										.append(formatNumber(
                                                distance * 1000.0F, 0)).append(StringTable.get(241))
										.toString(), width / 2, 4, 17);
			else {
				bufferGraphics
						.drawString(
								new StringBuffer()
										.append(
                                                formatNumber(distance * 1000.0F * 3.28084F,
                                                        0)).append(StringTable.get(240))
										.toString(), width / 2, 4, 17);
			}

			// Each icon type has two cells; the odd one is used for every direction except 0, 2
			// and 5, and iconMap gives the drawRegion transform for each direction.
			int iconIndex = iconType * 2;
			if (direction != 0 && direction != 2 && direction != 5) {
				iconIndex++;
			}

			bufferGraphics.drawRegion(cellIcons[iconIndex], 0, 0, 33, 33,
					iconMap[direction], 5, 36, 20);

			String[] labelLines = new String[5];
			int lineCount = wrapChars(titleBuf.toString(),
					labelLines, boldFont, 65);

			bufferGraphics.drawString(labelLines[0], 45, 38, 20);

			if (lineCount > 1) {
				bufferGraphics.drawString(labelLines[1], 45, 54, 20);
			}

			int x = 4;
			int iconX = 16;

			if (altMode) {
				if (altInfoImage != null) {
					bufferGraphics.drawImage(altInfoImage, x, iconX, 20);
					// When the dial image is drawn, the audio icon moves up to y = 1 instead of
					// overlapping it at y = 16.
					iconX = 1;
				}
			} else if (dialImage != null) {
				bufferGraphics.drawImage(dialImage, x, iconX, 20);
				iconX = 1;
			}

			if (audioIcon != null) {
				bufferGraphics.drawImage(audioIcon, x, iconX, 20);
			}

			// Status 1 has no icon; every other status must index modeIcons, which has 3 entries.
			if (status != 1) {
				int bannerX = 97;
				int bannerY = 19;
				bufferGraphics.drawImage(modeIcons[status], bannerX,
						bannerY, 20);
			}

			if (altMode) {
				if (altBannerImage != null) {
					bufferGraphics.drawImage(altBannerImage, 99, 2, 20);
				}
			} else if (bannerImage != null) {
				bufferGraphics.drawImage(bannerImage, 99, 2, 20);
			}

			bufferGraphics.setColor(16711680);
			bufferGraphics.drawLine(0, 33, 125, 33);

			screenGraphics.setClip(4, 81, 124, 74);
			screenGraphics.drawImage(bikeIcon, 4, 81, 20);
			screenGraphics.setClip(0, 0, width, bottomY);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	private void drawBackground() {
		try {
			bufferGraphics.setColor(16777215);
			bufferGraphics.fillRect(0, 0, 130, 100);
			if (altMode) {
				Image destMake = altBackground;
				bufferGraphics.drawImage(destMake, 0, 0, 20);
			} else {
				Image destMake = mainBackground;
				bufferGraphics.drawImage(destMake, 0, 0, 20);
			}

			screenGraphics.setClip(4, 81, 124, 74);
			screenGraphics.drawImage(bikeIcon, 4, 81, 20);
			screenGraphics.setClip(0, 0, width, bottomY);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	private void drawInfoPanel() {
		String[] splitLines = new String[20];
		String msgText;
		String infoLabel;
		short elevation;
		float speedVal;

        if (altMode) {
            msgText = altMessage;
            infoLabel = altTitle;
            elevation = altElevation;
            speedVal = lastPosition;
        } else {
            msgText = ((StringBuffer) Waypoint.current.values[9]).toString();
            infoLabel = ((StringBuffer) Waypoint.current.values[0]).toString();
            elevation = ((short[]) Waypoint.current.values[7])[0];
            speedVal = currentDistance;
        }

		if (compactLayout) {
			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(0, 21, 132, 136);

			int labelInset = 15;
			int labelY = 16;

			StringBuffer sb = new StringBuffer();

			screenGraphics.setColor(0);
			screenGraphics.setFont(boldFont);
			int y = labelY + 15 - boldFont.getHeight() / 2;

			sb.delete(0, sb.length());
			sb.append(infoLabel);

			wrapChars(sb.toString(), splitLines,
					boldFont, 70);
			sb.delete(0, sb.length());
			sb.append(splitLines[0]);

			// The position counter shows only while entryIndex is at most dragStart; in alt mode
			// it is shown one lower.
			if (entryIndex <= dragStart) {
				sb.append(" (");
				if (altMode)
					sb.append(entryIndex - 1);
				else {
					sb.append(entryIndex);
				}
				sb.append("/");
				sb.append(dragStart);
				sb.append(")");
			}
			screenGraphics.drawString(sb.toString(), labelInset,
					y, 20);

			sb.setLength(0);
			sb.append(StringTable.get(87));
			sb.append(" ");
			if (((byte[]) BikeOMeter.settings.values[6])[0] == 0) {
                sb.append(formatNumber(speedVal, 1));
				sb.append(StringTable.get(237));
            } else {
                sb.append(formatNumber(speedVal * 0.6213712F, 1));
				sb.append(StringTable.get(238));
			}
			screenGraphics.drawString(sb.toString(), 15, 40, 20);

			sb.setLength(0);
			sb.append(StringTable.get(176));
			sb.append(" ");
			if (((byte[]) BikeOMeter.settings.values[6])[0] == 0) {
                sb.append(formatNumber(elevation, 1));
				sb.append(StringTable.get(241));
            } else {
                sb.append(formatNumber(elevation * 3.28084F, 1));
				sb.append(StringTable.get(240));
			}
			screenGraphics.drawString(sb.toString(), 15, 58, 20);

			screenGraphics.drawRect(3, 77, 125, 77);
		}

		bufferGraphics.setColor(16777215);
		bufferGraphics.fillRect(0, 0, 130, 100);

		bufferGraphics.setColor(0);
		bufferGraphics.setFont(smallFont);
		int lineCount = wrapWords(msgText, splitLines, smallFont,
				120);
		int detailIndex = 0;
		int lineY = scrollPos + 1;

		while (detailIndex < lineCount) {
			bufferGraphics.drawString(splitLines[detailIndex], 5, lineY, 20);
			detailIndex++;
			lineY += smallFont.getHeight();
		}

		// Long text scrolls up and restarts from below once it has left the panel
		if (lineCount > 6) {
			if (-scrollPos >= lineCount
                    * smallFont.getHeight())
                scrollPos = 6 * smallFont.getHeight();
            else {
                scrollPos--;
            }
		}

		screenGraphics.setClip(4, 81, 124, 72);

		screenGraphics.drawImage(bikeIcon, 4, 81, 20);

		screenGraphics.setClip(0, 0, width, bottomY);
	}

	private int wrapChars(String text, String[] lines,
			Font fontObj, int maxWidth) {
		int charCount = 0;
		int lineCount = 0;
		// After the first line charCount restarts at 1, so every line holds at least one character
		// and the loop always moves forward; an empty string gives 0 lines and leaves the array
		// untouched.
		for (int lineStart = 0; lineStart + charCount < text.length(); lineStart += charCount, charCount = 1) {

			// Grows the line until it is wider than maxWidth or reaches the end of the text; the
			// array must have a slot for every line produced.
			while ((fontObj.substringWidth(text, lineStart,
					charCount) <= maxWidth)
					&& (charCount + lineStart < text.length()))
				charCount++;

			lines[lineCount++] = new String(text.substring(lineStart,
					lineStart + charCount));
		}
		return lineCount;
	}

	private int wrapWords(String text, String[] lines,
			Font fontObj, int maxWidth) {
		int breakPos = 0;
		int lineStart = 0;
		int lineCount = 0;
		int markerPos = 0;
		char spaceChar = ' ';

		while (breakPos < text.length()) {

			// Searches from markerPos + 1, so a space at the very start of a line never yields an
			// empty line.
			breakPos = text.indexOf(spaceChar, markerPos + 1);

			if (breakPos == -1) {
				breakPos = text.length();
			} else {

				// The break goes after the space, so each line keeps its trailing space.
				breakPos++;
			}

			if (fontObj.substringWidth(text, lineStart, breakPos
					- lineStart) >= maxWidth) {

				// A single word wider than maxWidth is cut character by character until it fits.
				if (lineStart == markerPos) {
					while (fontObj.substringWidth(text, lineStart,
							breakPos - lineStart) >= maxWidth)
						breakPos--;
				} else {
					breakPos = markerPos;
				}

				// A carriage return ends the line early; the + 2 keeps the return and the
				// character after it on this line.
				if ((text.substring(lineStart, breakPos)
						.indexOf('\r')) != -1) {
					breakPos = lineStart
							+ text.substring(lineStart, breakPos)
									.indexOf('\r') + 2;
				}
				lines[lineCount++] = new String(
						text.substring(lineStart, breakPos));

				lineStart = breakPos;
				markerPos = breakPos;
			} else {

				markerPos = breakPos;
			}
		}
		// The remaining text always becomes the last line, so an empty string gives one empty line
		// and a count of 1.
		lines[lineCount++] = new String(text
				.substring(lineStart, breakPos));
		return lineCount;
	}

	void showMessage(String text, boolean showLogo) {
		try {
			if (text == null)
				return;
			screenGraphics.setColor(com.siemens.mp.lcdui.Display
					.getColor(2));

			screenGraphics.fillRect(0, 0, width, bottomY);

			screenGraphics.setColor(com.siemens.mp.lcdui.Display
					.getColor(1));

			screenGraphics.setFont(boldFont);

			if (showLogo) {
				screenGraphics.drawString(StringTable.get(88), 101, bottomY, 33);
			}

			String[] lines = new String[20];

			int lineCount = wrapWords(text, lines, boldFont, 130);
			int i = 0;
			// Centres the text block around y = 53 by raising the first line one line height for
			// each extra line; only the first three lines are drawn.
			int pixelOffset = 53 - (lineCount - 1) * boldFont.getHeight();
			while (i < lineCount && i < 3) {

				screenGraphics.drawString(lines[i], width / 2,
						pixelOffset, 17);
				i++;
				pixelOffset += boldFont.getHeight();
			}

			screenGraphics.setColor(16777215);
			screenGraphics.drawRect(19, 67, 99, 16);

			screenGraphics.setColor(0);
			screenGraphics.drawLine(20, 84, 119, 84);

			screenGraphics.drawLine(21, 85, 120, 85);

			screenGraphics.drawLine(119, 68, 119, 84);

			screenGraphics.drawLine(120, 69, 120, 85);

			// Six coloured cells, shifted by one each call to animate the bar
			needleIndex = needlePhase;
			for (int cell = 0; cell < 6; cell++) {
				screenGraphics.setColor(needleColors[needleIndex]);
				screenGraphics.fillRect(21 + cell * 16, 69, 16, 13);
				if (needleIndex == 5)
					needleIndex = 0;
				else {
					needleIndex++;
				}
			}

			if (needlePhase != 0) {
				needlePhase--;
			} else {
				needlePhase = 5;
			}

			// The 50 ms pause limits how fast the progress bar can move when this is called in a
			// loop.
			Thread.sleep(50L);
			screenGraphics.setClip(0, 0, width, bottomY);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	protected void keyRepeated(int keyCode) {
		// The first repeat records the start time; once the key has been held for longPressMs, it
		// counts as a long press.
		if (lastKeyPressed == 0L) {
			lastKeyPressed = System.currentTimeMillis();
		}
		if ((lastKeyPressed != 0L)
				&& (System.currentTimeMillis() - lastKeyPressed >= longPressMs)) {
			longPressed = true;
			bestTime = keyCode;
			lastKeyPressed = 0L;
			// Marks the press as used so the release that follows does not also scroll.
			completed = true;
		}
	}

	protected void keyReleased(int keyCode) {
		lastKeyPressed = 0L;
		if (completed) {
			completed = false;
			return;
		}
		bestTime = keyCode;
		int gameAction = getGameAction(keyCode);
		// Game action 1 is UP and 6 is DOWN; DOWN stops at 0, so scrollPos never drops below 0
		// through keys.
		if (gameAction == 1) {

			scrollPos += 1;
		} else if (gameAction == 6) {
			if (scrollPos == 0)
				return;
			scrollPos -= 1;
		}
	}

	public void captureStartDistance() {
		currentPosition = BikeOMeter.trip.stats[3];
	}

	public void resetTrip() {
		BikeOMeter.midlet.prepareNewTrip();
		ReportBuilder.clear();
		frameCounter = ReportBuilder.addEntry(0, 0.0F, MODE_SPEED,
				MODE_CADENCE, MODE_SPLIT, "null", "null");
		((short[]) BikeOMeter.settings.values[21])[0] = 0;
		((byte[]) BikeOMeter.settings.values[22])[0] = 0;
		tripDistance = 0.0F;
		lastMode = MODE_SPEED;
		active = true;
		showingSplash = true;
		needsRedraw = true;
	}

	public void commandAction(Command command, Displayable displayable) {

		// Command ids 199 to 299 belong to the settings screen and are passed on unchanged.
		if ((commandId > 198) && (commandId < 300)) {
			getSettings().handleCommand(command, displayable);
		} else
			switch (commandId) {
			case 3:
			case 4:
				if ((command == BikeOMeter.midlet.doneCommand)
						|| (command == BikeOMeter.midlet.backCommand)) {
					BikeOMeter.currentScreen = this;
					BikeOMeter.midlet.display.setCurrent(this);
				}
				break;

			case 74:
				if ((command == BikeOMeter.midlet.okCommand)) {
					try {
                        audioPlayer.close();
					} catch (Exception exc) {
					}

					setCommandIf((short) 74, (short) 64);
				} else if ((command == BikeOMeter.midlet.cancelCommand)
						|| (command == BikeOMeter.midlet.nextCommand)) {
					setCommandIf((short) 74, (short) 4);
				}

				BikeOMeter.currentScreen = this;
				BikeOMeter.midlet.display.setCurrent(this);
				break;

			case 75:
				if ((command == BikeOMeter.midlet.okCommand)) {
					setCommandIf((short) 75, (short) 14);
				} else if ((command == BikeOMeter.midlet.cancelCommand)) {
					// Cancel also clears the stored message, the connection flag and the last key,
					// so the next session starts with nothing left over.
					lastMessage = "null";
					connected = false;
                    bestTime = 999;
					setCommandIf((short) 75, (short) 3);
				} else if ((command == BikeOMeter.midlet.nextCommand)) {
					bestTime = 999;
					setCommandIf((short) 75, (short) 7);
				}

				BikeOMeter.currentScreen = this;
				BikeOMeter.midlet.display.setCurrent(this);
				break;

			default:
				break;
			}
	}
}
