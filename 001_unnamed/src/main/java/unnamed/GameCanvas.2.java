/*
 * Renders a game canvas's full-screen panels, such as titles, stage info, rankings and results,
 * choosing one by screenState. paintState works with helper routines and two font objects,
 * smallFont and largeFont. Many panels build their text in the shared text field through helpers
 * like formatTime, showLine, showNumber and showTriple, then lay it out or draw it, so text is
 * reset or overwritten before each use. Layout reads sprite sizes from spriteData, where each
 * entry packs two signed 16-bit values: the high half is used as a width and the low half as a
 * height. The two ranking panels recompute scrollExtent on each paint, and the next paint compares
 * it with scrollOffset to decide which scroll indicators to show.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Indexed by level on panel 7 and printed as a number, so it needs an entry for every level
	 * shown there.
	 */
	public static final int[] palette;
	public int[] goals;
	public short[] stageNameIds;
	public static float fadeLevel = 0.0F;
	public int progress;
	public boolean active;
	public GameObject smallFont;
	public GameObject largeFont;
	public long startTime;
	public long lastTick;
	public boolean loaded;
	public boolean busy;
	public boolean cancelled;
	public int screenWidth;
	public int screenHeight;
	public boolean soundOn;
	public boolean running;
	public int cursor;
	public int bestTime;
	public int count;
	public int mode;
	public int screenState;
	public int pointer;
	public boolean finished;
	public GameObject session;
	public int scrollExtent;
	/**
	 * Maps an entry index to a slot in nameIds, whose value in turn indexes strings for that
	 * entry's name.
	 */
	public int[] rankOrder;
	public int[] stats;
	/**
	 * Holds the place, from 1 to 6, of each entry; panel 6 searches it linearly for each place.
	 */
	public int[] ranking;
	/**
	 * Per-entry times; values of 500000000 or more are shown as strings[335] instead of a
	 * formatted time.
	 */
	public int[] records;
	/**
	 * Maps a display row to an entry index; entry 0 is the one marked with sprite 148 and ranked
	 * on panel 11.
	 */
	public int[] order;
	public int[] nameIds;
	public int[] keyMap;
	public int stageIndex;
	public int nextStage;
	public int stageCount;
	public boolean showBoth;
	public int level;
	public int targetIndex;
	public int cellTotal;
	public String[] strings;
	public int scrollOffset;
	public int[] spriteData;
	/**
	 * Shared output buffer: formatting helpers leave their result here and the drawing calls read
	 * it back.
	 */
	public String text;

	// Draws the screen selected by screenState.
	private void paintState() {
		// A negative session.gapB replaces every panel with the progress screen.
		if (session.gapB < 0) {
			paintProgress();
			return;
		}
		// Reserves a bottom band for the scroll-down indicator and trims the list clip in panels 6
		// and 8.
		int lineHeight = smallFont.getAnimFrame() + 2;
		// Every panel except 0 shares the same frame: a black background, a 53-pixel header with a
		// divider at x 84, and a 60-pixel bottom band.
		if (screenState != 0) {
			fillClipRect(-1, -1, screenWidth + 1, screenHeight + 1, 0);
			fillClipRect(-1, -1, screenWidth + 1, 53, 0);
			drawClipRect(-1, -1, screenWidth + 1, 53, 0x404040);
			fillClipRect(84, -1, 1, 53, 0x404040);

			// The outlined box is only 40 tall inside the 60-pixel band, which leaves 20 pixels
			// below it for the corner dividers at x 21 and screenWidth - 21.
			fillClipRect(-1, screenHeight - 60, screenWidth + 1, 60, 0);
			drawClipRect(-1, screenHeight - 60, screenWidth + 1, 40, 0x404040);
			fillClipRect(43, screenHeight - 60, 1, 40, 0x404040);

			fillClipRect(21, screenHeight - 20, 1, 22, 0x404040);
			fillClipRect(screenWidth - 21, screenHeight - 20, 1, 22, 0x404040);
			drawSprite(270, 2, 8);
		}
		// x position of the name column, right of the marker sprite
		int nameX = (short) ((spriteData[149] & ~0xffff) >> 16) + 2;
		int state = screenState;
		switch (state) {
			case 0: {
				renderFrame();
				smallFont.setColor(255, 255, 255);
				setClip(0, 0, screenWidth, screenHeight);
				int titleId;
				// Mode 5 shows strings[136] when session.altitudeOffset is 7 and strings[137]
				// otherwise; every other mode shows strings[133].
				if (mode == 5) {
					if (session.altitudeOffset != 7) {
						titleId = 137;
					}
					else {
						titleId = 136;
					}
				}
				else {
					titleId = 133;
				}
				drawBoxedText(strings[titleId], screenWidth >> 1, (screenHeight >> 2) + 10);
				// The low half of spriteData[263] gives the footer height, and the area is blacked
				// out before sprite 254 is drawn over it.
				short footerHeight = (short) (spriteData[263] & 0xffff);
				fillClipRect(0, screenHeight - footerHeight, screenWidth, footerHeight, 0);
				drawSprite(254, 0, screenHeight - footerHeight);
				return;
			}
			case 7: {
				setClip(0, 0, screenWidth, screenHeight);
				// Half of the icon width, taken from the high half, centres the icon on the
				// three-quarter column; with screenWidth 240 that column is x 180.
				int halfIconWidth = (short) ((spriteData[201] & ~0xffff) >> 16) >> 1;
				int y = (short) (spriteData[201] & 0xffff) + 6;
				int width = screenWidth;
				drawByDirection(session.childCount, width - (width >> 2) - halfIconWidth, 6);
				smallFont.setColor(255, 255, 255);
				smallFont.drawString(strings[keyMap[session.childCount]], 0, strings[keyMap[session.childCount]].length(), width - (width >> 2), y, 1);
				y += smallFont.getAnimFrame() + 2;
				drawByRotation(session.childCount, 0, y);
				// The time row starts below sprite 347's height plus 2, and each following row
				// sits 10 pixels lower.
				int timeY = y + ((short) (spriteData[347] & 0xffff) + 2);
				int levelY = timeY + 10;
				smallFont.drawString(strings[163], 0, strings[163].length(), 10, timeY, 0);
				formatTime(bestTime);
				smallFont.drawString(text, 0, text.length(), screenWidth - 10, timeY, 2);
				smallFont.drawString(strings[164], 0, strings[164].length(), 10, levelY, 0);
				text = new StringBuffer().append("").append(level).toString();
				smallFont.drawString(text, 0, text.length(), screenWidth - 10, levelY, 2);
				int rowY = levelY + 10;
				smallFont.drawString(strings[168], 0, strings[168].length(), 10, rowY, 0);
				text = new StringBuffer().append("").append(palette[level]).toString();
				smallFont.drawString(text, 0, text.length(), screenWidth - 10, rowY, 2);
				rowY += 10;
				text = new StringBuffer().append("").append(session.alongDist).toString();
				// The value's width is measured first so the label wraps only in the space left of
				// the right-aligned value.
				int valueWidth = smallFont.measureText(text, 0, text.length());
				smallFont.layoutWrappedText(strings[167], 0, strings[167].length(), screenWidth - 10 - valueWidth, 10, rowY, 0,
						0, -1, -1);
				// Puts the value on the label's last wrapped line; if the label wraps into 2
				// sentences, valueY is rowY + 11.
				int valueY = rowY + 11 * (smallFont.countWrappedSentences(strings[167], 0, strings[167].length(), screenWidth - 10 - valueWidth, rowY, 0, 0) - 1);
				smallFont.drawString(text, 0, text.length(), screenWidth - 10, valueY, 2);
				drawWrappedText(157);
				drawSpriteCentered(254, 0);
				return;
			}
			case 3:
			case 5: {
				int titleY = (screenHeight >> 2) + 16;
				int nameY = titleY + 16;
				setClip(0, 0, screenWidth, screenHeight);
				smallFont.setColor(255, 255, 255);
				largeFont.drawString(strings[157], 0, strings[157].length(), screenWidth >> 1, titleY, 1);
				smallFont.drawString(strings[keyMap[session.childCount]], 0, strings[keyMap[session.childCount]].length(), screenWidth >> 1, nameY, 1);
				int timeY = nameY + 16;
				formatTime(bestTime);
				// The time is copied out because text is cleared and rebuilt for the level line
				// below.
				String time = new String(text);
				String label = new String(strings[163]);
				String labelWithSpace = new StringBuffer().append(label).append(" ").toString();
				String line = new StringBuffer().append(labelWithSpace).append(time).toString();
				smallFont.drawString(line, 0, line.length(), screenWidth >> 1, timeY, 1);
				text = "";
				String levelLabel = new String(strings[164]);
				// The pattern ending in " $0" is passed along with level, and the result is read
				// back from text.
				showNumber(new StringBuffer().append(levelLabel).append(" $0").toString(), level);
				smallFont.drawString(text, 0, text.length(), screenWidth >> 1, timeY + 16, 1);
				drawSpriteCentered(250, 1);
				drawSpriteCentered(254, 0);
				return;
			}
			case 8: {
				setClip(0, 0, screenWidth, screenHeight);
				smallFont.setColor(255, 255, 255);
				int rowY = 56;
				// The down indicator shows until scrollOffset reaches -scrollExtent, and the up
				// indicator shows once scrollOffset is below 0; both use the scrollExtent left by
				// the previous paint.
				if (scrollOffset > -scrollExtent) {
					addAt(screenWidth >> 1, screenHeight - lineHeight + 5);
				}
				if (scrollOffset < 0) {
					drawHud(screenWidth >> 1, 51);
				}
				// This loop counts the six rows, so it ends at 6 * 12 - 72 = 0.
				scrollExtent = 0;
				setClip(0, 0, screenWidth, screenHeight - lineHeight - 45);
				GameObject font = smallFont;
				// Six 12-pixel rows start at y 56, each showing a number, a truncated name and a
				// stat; rows with an even index get shading 0x393536, and odd rows are black.
				for (int row = 0; row < 6; row++) {
					text = "";
					text = new StringBuffer().append("").append(row + 1).toString();
					text = new StringBuffer().append(text).append(".").toString();
					String name = truncateText(new String(strings[nameIds[rankOrder[order[row]]]]), nameX,
							screenWidth - 40 - nameX, 0);
					text = new StringBuffer().append(text).append(name).toString();
					fillClipRect(0, rowY, screenWidth - 40, 12, (row & 1) != 1 ? 0x393536 : 0);
					font.layoutWrappedText(text, 0, text.length(), screenWidth - 40 - nameX, nameX, rowY + 1, 0,
							0, -1, -1);
					if (order[row] == 0) {
						// Centres the marker vertically in the 12-pixel row; a sprite 8 tall gets
						// an offset of (12 - 8) / 2 = 2.
						drawSprite(148, 0, rowY + (12 - readHalfword(148)) / 2);
					}
					scrollExtent++;
					text = new StringBuffer().append("").append(stats[order[row]]).toString();
					// The stat column is the rightmost 40 pixels, since screenWidth - (screenWidth
					// - 40) is 40.
					fillClipRect(screenWidth - 40, rowY, screenWidth - (screenWidth - 40), 12, (row & 1) != 1 ? 0x6b6869 : 0x3b3b3b);
					font.drawString(text, 0, text.length(), screenWidth - 40 + 5, rowY + 1, 0);
					rowY += 12;
					// Blanks everything from below the current row down to the bottom of the list
					// area.
					fillClipRect(0, rowY, screenWidth, screenHeight - lineHeight - 45 - rowY, 0);
				}
				scrollExtent *= 12;
				scrollExtent -= 72;
				setClip(0, 0, screenWidth, screenHeight);
				drawWrappedText(159);
				drawSpriteCentered(254, 0);
				return;
			}
			case 6: {
				int rowY = 56;
				setClip(0, 0, screenWidth, screenHeight - lineHeight - 45);
				smallFont.setColor(255, 255, 255);
				if (scrollOffset > -scrollExtent) {
					addAt(screenWidth >> 1, screenHeight - lineHeight + 5);
				}
				if (scrollOffset < 0) {
					drawHud(screenWidth >> 1, 51);
				}
				scrollExtent = 0;
				setClip(0, 0, screenWidth, screenHeight - lineHeight - 45);
				GameObject font = smallFont;
				// Each place from 1 to 6 is found by scanning ranking from entry 0, so every place
				// must appear in it.
				for (int place = 1; place <= 6; place++) {
					int entry = -1;
					do {
						entry++;
					} while (ranking[entry] != place);
					text = new StringBuffer().append("").append(place).toString();
					text = new StringBuffer().append(text).append(".").toString();
					String name = truncateText(new String(strings[nameIds[rankOrder[entry]]]), nameX,
							screenWidth - 71 - nameX, 0);
					text = new StringBuffer().append(text).append(name).toString();
					fillClipRect(0, rowY, screenWidth - 71, 12, (place & 1) != 1 ? 0x393536 : 0);
					font.layoutWrappedText(text, 0, text.length(), screenWidth - 71 - nameX, nameX, rowY + 1, 0,
							0, -1, -1);
					if (entry == 0) {
						drawSprite(148, 0, rowY + (12 - readHalfword(148)) / 2);
					}
					// This counts the six rows, so the result is 6 * 13 - 78 = 0.
					scrollExtent++;
					// Valid times are centred at screenWidth - 35 inside a 71-pixel shaded column,
					// while other values draw strings[335] with no shading behind it.
					if (records[entry] < 500000000) {
						fillClipRect(screenWidth - 71, rowY, screenWidth - (screenWidth - 71), 12, (place & 1) != 1 ? 0x6b6869 : 0x3b3b3b);
						formatTime(records[entry]);
						font.drawString(text, 0, text.length(), screenWidth - 35, rowY + 1, 1);
					}
					else {
						font.drawString(strings[335], 0, strings[335].length(), screenWidth - 35, rowY, 1);
					}
					rowY += 12;
					fillClipRect(0, rowY, screenWidth, screenHeight - lineHeight - 45 - rowY, 0);
				}
				setClip(0, 0, screenWidth, screenHeight);
				scrollExtent *= 13;
				scrollExtent -= 78;
				drawWrappedText(158);
				drawSpriteCentered(254, 0);
				return;
			}
			case 1: {
				setClip(0, 0, screenWidth, screenHeight);
				smallFont.setColor(255, 255, 255);
				text = "";
				// With showBoth set, the next name and the next stage are joined by showTriple;
				// otherwise the next name appears on a new line, unless childCount is already the
				// last cell, in which case strings[174] is shown.
				if (showBoth) {
					String prefix = new String("");
					String nextName = new StringBuffer().append(prefix).append(strings[keyMap[session.childCount + 1]]).toString();
					String stagePrefix = new String("");
					String stageName = new StringBuffer().append(stagePrefix).append(strings[stageNameIds[nextStage]]).toString();
					showTriple(strings[165], nextName, strings[347], stageName);
				}
				else if (session.childCount < cellTotal - 1) {
					String prefix = new String("\n");
					String nextName = new StringBuffer().append(prefix).append(strings[keyMap[session.childCount + 1]]).toString();
					showLine(strings[165], nextName);
				}
				else {
					text = strings[174];
				}
				largeFont.layoutWrappedText(text, 0, text.length(), screenWidth - 16, screenWidth >> 1, 53, 1,
						0, -1, -1);
				drawSpriteCentered(250, 1);
				drawSpriteCentered(254, 0);
				return;
			}
			case 9: {
				int step = 1;
				setClip(0, 0, screenWidth, screenHeight);
				smallFont.setColor(255, 255, 255);
				int y = (screenHeight >> 2) + 16;
				text = "";
				String list = new String("\n");
				// Lists the last stageCount stages ending at stageIndex; with stageIndex 5 and
				// stageCount 3 that is stages 3, 4 and 5, separated by strings[347] padded with
				// spaces.
				while (step <= stageCount) {
					int stage = stageIndex - stageCount + step;
					list = new StringBuffer().append(list).append(strings[stageNameIds[stage]]).toString();
					step++;
					if (step <= stageCount) {
						list = new StringBuffer().append(list).append(" ").append(strings[347]).append(" ").toString();
					}
				}
				showLine(strings[165], list);
				largeFont.layoutWrappedText(text, 0, text.length(), screenWidth - 16, screenWidth >> 1, y, 1,
						0, -1, -1);
				drawSpriteCentered(254, 0);
				return;
			}
			case 10: {
				setClip(0, 0, screenWidth, screenHeight);
				smallFont.setColor(255, 255, 255);
				int y = (screenHeight >> 2) + 16;
				text = "";
				// The amount still needed is the next stage's goal minus current progress.
				int remaining = goals[stageIndex + 1] - progress;
				showNumber(strings[166], remaining);
				largeFont.layoutWrappedText(text, 0, text.length(), screenWidth - 16, screenWidth >> 1, y, 1,
						0, -1, -1);
				drawSpriteCentered(254, 0);
				return;
			}
			case 11: {
				setClip(0, 0, screenWidth, screenHeight);
				resetViewport();
				int total = 0;
				int cell = 0;
				smallFont.setColor(255, 255, 255);
				text = "";
				for (; cell < cellTotal; cell++) {
					// Sums every sixth stats value, at indexes 0, 6, 12 and so on, for each of the
					// cellTotal cells.
					total += stats[6 * cell];
				}
				// When entry 0 is not first in order, its 1-based position is found; positions 1
				// to 5 choose strings[296] to strings[300], and anything later chooses
				// strings[301].
				if (order[0] != 0) {
					int pos = -1;
					do {
						pos++;
					} while (order[pos] != 0);
					int rankText;
					switch (++pos) {
						case 1:
							rankText = 296;
							break;
						case 2:
							rankText = 297;
							break;
						case 3:
							rankText = 298;
							break;
						case 4:
							rankText = 299;
							break;
						case 5:
							rankText = 300;
							break;
						default:
							rankText = 301;
							break;
					}
					showIndexedMessage(strings[173], total, strings[rankText]);
				}
				else {
					showNumber(strings[172], total);
				}
				largeFont.layoutWrappedText(text, 0, text.length(), screenWidth - 16, screenWidth >> 1, 40, 1,
						0, -1, -1);
				drawSpriteCentered(254, 0);
				return;
			}
			case 4: {
				setClip(0, 0, screenWidth, screenHeight);
				resetViewport();
				smallFont.setColor(255, 255, 255);
				text = "";
				int rankText;
				// Uses the same position-to-text mapping as panel 11, but takes the position from
				// session.rank.
				switch (session.rank) {
					case 1:
						rankText = 296;
						break;
					case 2:
						rankText = 297;
						break;
					case 3:
						rankText = 298;
						break;
					case 4:
						rankText = 299;
						break;
					case 5:
						rankText = 300;
						break;
					default:
						rankText = 301;
						break;
				}
				// Chooses the message according to whether the current child index equals
				// targetIndex.
				if (session.childCount == targetIndex) {
					showLine(strings[341], strings[rankText]);
				}
				else {
					showLine(strings[340], strings[rankText]);
				}
				largeFont.layoutWrappedText(text, 0, text.length(), screenWidth - 16, screenWidth >> 1, 40, 1,
						0, -1, -1);
				drawSpriteCentered(254, 0);
				drawSpriteCentered(166, 1);
				return;
			}
			default:
				return;
		}
	}
}
