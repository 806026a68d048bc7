package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;

// Part 17 of 19 of the GameCanvas class. This part handles the keys on the
// result and name-entry screens and draws the score tables. Members used here
// but declared in other parts:
//   void fillBox(int x, int y, int width, int height, int color)
//   void resetState(int code)
//   void showTextWithNumber(String text, int number)
//   void showMessage(String text, String value)
//   void setChannel(int channel, boolean on)
//   void loadText2(int id)
//   void updateCheckpoints()
//   void drawHeader(int x, int y)
//   void drawPanel(int x, int y)
//   void formatTime(int time)
//   void reset()
//   void resetState2()
//   void setCurrentScreen(Actor screen)
//   String truncateText(String text, int maxChars, int width, int offset)
//   void drawElement(int id, int x, int y)
public final class GameCanvas extends Canvas implements Runnable {
	public volatile boolean actionPending;
	volatile int pendingState;
	protected int[] layout;
	protected Image[] images2;
	protected int pendingCount;
	protected int flags;
	protected String statusText;
	private int screenWidth;
	private int screenHeight;
	private Actor smallFont;
	private int stage;
	private int bestTime;
	private int listCount;
	private int listOffset;
	private int visibleRows;
	private int menuChoice;
	private int bestTime2;
	private int currentTime;
	private int stepCount;
	private boolean animating2;
	private int cameraMode;
	private int maxScroll;
	private Actor animHead;
	private Actor creditsMenu;
	private Actor confirmPanel;
	private String[] strings;
	private Actor gameMode;
	private int dragOffset;
	private Actor backMenu;
	private Actor currentScreen;
	private boolean confirmPending;
	private boolean cancelPending;
	private String inputText;
	private String hintText;
	private String hintTextExtra;
	private boolean overflowed;
	private int timeMark;
	private int[] extraInts;
	public Actor player;
	public boolean endAdDisabled;
	public int resetCounter;
	public int selectedId;
	public int[] ids;
	public long[] times;
	public String[] menuLabels;
	public boolean canScroll;
	public boolean finished2;
	int checkpoint;
	int counterE;
	int bonusCount;
	short[] indexData;
	byte[] stateData;
	byte[] recordData;
	byte[] levelData;
	Actor activeNode;
	int gameState;
	boolean dirty;
	CompositingMode compositingMode;
	int selection;
	Actor level;
	int checkpoint2;
	int[] rankTimes;
	int cursor;
	byte[] extraData;
	int currentIndex;
	int carCount;

	/**
	 * Process input
	 *
	 * @param keys
	 */
	private void processInput(int keys) {
		// Input is ignored until the flags counter reaches 400; between 400 and 9999 it is also
		// held back while dirty is set on stage 1, so a key still down from the previous screen
		// cannot confirm the name entry at once.
		if (this.flags >= 400 && (this.flags >= 10000 || !this.dirty || this.stage != 1)) {
			// Stage 0 leaves on any of the three confirm bits (0x80, 0x100, 0x200000), the same
			// test every stage below uses. It picks the next result screen: kind 7 goes to stage
			// 7, an already recorded level index goes to 3, a value below cameraMode goes to 4,
			// otherwise 5.
			if (this.stage == 0
					&& ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152)) {
				if (this.level.kind != 7) {
					// counterE holds one bit per level index, so a level marks its result once.
					// For example, index 3 tests and sets bit 8, and the shift only works for
					// indexes 0 to 31.
					if ((this.counterE & 1 << this.level.index) == 0) {
						if (this.level.value >= this.cameraMode) {
							this.stage = 5;
							this.counterE |= (1 << this.level.index);
							// The new bit in counterE is saved right away, so the level counts as
							// done even if the player leaves before the later screens.
							this.player.save();
							return;
						}
						this.stage = 4;
						return;
					}
					this.stage = 3;
					return;
				}
				this.stage = 7;
				return;
			}
			switch (this.stage) {
				case 7:
					if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
						this.dragOffset = 0;
						this.flags = 0;
						this.stepCount = 0;
						// This advances cursor past every threshold in extraInts that currentTime
						// has reached, counting the steps. The scan needs a larger entry further
						// on to stop, or it runs past the end of the array.
						while (this.extraInts[this.cursor + 1] <= this.currentTime) {
							this.cursor++;
							this.stepCount++;
						}
						// The branch to stage 9 or 10 applies only while checkpoint2 differs from
						// carCount. When they are equal, the step count is dropped and stage 6
						// comes next.
						if (this.checkpoint2 != this.carCount) {
							if (this.stepCount > 0) {
								this.activeNode.stop();
								if (this.pendingCount > 0) {
									this.setChannel(406, false);
								}
								// cursor is clamped to 8, so a step past the last threshold still
								// reads a valid entry later.
								if (this.cursor >= 9) {
									this.cursor = 8;
								}
								this.stage = 9;
								this.player.save();
								return;
							}
							this.stage = 10;
							return;
						}
						this.dragOffset = 0;
						this.flags = 0;
						this.stage = 6;
						return;
					}
					break;

				case 10:
					if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
						this.dragOffset = 0;
						this.flags = 0;
						this.stage = 6;
						return;
					}
					break;

				case 9:
					if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
						this.dragOffset = 0;
						this.flags = 0;
						this.stage = 6;
						return;
					}
					break;

				case 6:
					if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
						this.dragOffset = 0;
						this.flags = 0;
						this.stage = 8;
						return;
					}
					break;

				case 8:
					// rankTimes[0] equal to 500000000 marks an empty ranking. In that case a
					// confirm returns straight to animHead with no final screen and no text.
					if (this.rankTimes[0] != 500000000) {
						// Stage 11 is reached only when checkpoint2 equals carCount. Any other
						// count returns to animHead and shows text 286 when cancelPending is set,
						// or text 279 when confirmPending is set.
						if (this.checkpoint2 == this.carCount) {
							if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
								this.flags = 0;
								this.stage = 11;
								return;
							}
						} else if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
							this.resetState(4097);
							this.setCurrentScreen(this.animHead);
							if (!this.cancelPending) {
								if (this.confirmPending) {
									this.loadText2(279);
									return;
								}
								return;
							}
							this.loadText2(286);
							return;
						}
					} else if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
						this.resetState(4097);
						this.setCurrentScreen(this.animHead);
						return;
					}
					break;

				case 3:
					if ((keys & 0x40) == 64) {
						this.reset();
					}
					break;

				case 5:
					if ((keys & 0x40) == 64) {
						this.reset();
					}
					if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
						this.activeNode.stop();
						if (this.pendingCount > 0) {
							this.setChannel(406, false);
						}
						this.flags = 0;

						boolean mode;
						// animating2 and stepCount are set only while a ranking exists, the level
						// index lies in -3..5 and currentIndex is below 9. In that case
						// currentIndex grows by exactly 1, so it stops at 9.
						if (this.rankTimes[0] == 500000000) {
							mode = false;
						} else {
							if (this.currentIndex < 9) {
								switch (this.level.index) {
								case -3:
								case -2:
								case -1:
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
									// This assigns stepCount = 1 and adds that same 1 to
									// currentIndex.
									this.currentIndex += (this.stepCount = 1);
									mode = true;
									break;

								default:
									mode = false;
									this.stepCount = 0;
									break;
								}
							} else {
								mode = false;
								this.stepCount = 0;
							}
						}
						this.animating2 = mode;
						this.stage = 1;
						return;
					}
					break;

				case 4:
					if ((keys & 0x40) == 64) {
						this.resetState(4097);
					}
					// Only a confirm key goes on to reset(); any other key, including 0x40 once
					// handled, ends the call here.
					if ((keys & 0x80) != 128 && (keys & 0x100) != 256 && (keys & 0x200000) != 2097152) {
						return;
					}
					this.reset();
					return;

				case 1:
					if ((keys & 0x40) != 64) {
						if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
							if (this.confirmPending) {
								this.resetState(4097);
								this.setCurrentScreen(this.gameMode);
								this.loadText2(279);
								return;
							}
							// The typed name and the default name are trimmed before use, so an
							// entry of only spaces counts as empty.
							String name = new String(this.player.nameChars);
							String defaultName = new String(this.player.defaultNameChars);
							String trimmedName = name.trim();
							String trimmedDefault = defaultName.trim();
							int nameLength = trimmedName.length();
							int defaultLength = trimmedDefault.length();
							// For kind 7 an empty name falls back to the default name. If that is
							// also blank, nothing is stored but the screen still moves on.
							if (nameLength > 0 || this.level.kind == 7) {
								if (nameLength <= 0) {
									if (defaultLength > 0) {
										this.player.addScore(this.level.index, this.bestTime2, trimmedDefault);
									}
								} else {
									this.player.addScore(this.level.index, this.bestTime2, trimmedName);
								}
								this.bestTime2 = 0;
								this.resetState(4097);
								this.setCurrentScreen(this.gameMode);
								return;
							}
							// With no name and no score stored, a positive bestTime2 leads to
							// creditsMenu unless endAdDisabled is set. With endAdDisabled set, the
							// key does nothing.
							if (!this.endAdDisabled) {
								if (this.bestTime2 <= 0) {
									this.bestTime2 = 0;
									this.resetState(4097);
									this.setCurrentScreen(this.gameMode);
								} else {
									this.resetState(4097);
									this.setCurrentScreen(this.creditsMenu);
								}
							}
						}
					} else {
						this.reset();
					}
					break;

				case 11:
					if ((keys & 0x80) != 128 && (keys & 0x100) != 256 && (keys & 0x200000) != 2097152) {
						return;
					}

					// The order matters here: the state is cleared and status 0 is saved before
					// updateCheckpoints runs and the back menu is rebuilt.
					this.resetState2();

					this.player.status = 0;
					this.player.save();

					this.updateCheckpoints();

					this.resetState(4097);

					// On the back menu only the third item stays usable after this.
					this.backMenu.items[0].enabled = false;
					this.backMenu.items[1].enabled = false;
					this.backMenu.items[2].enabled = true;

					// confirmPanel opens as screen 20 and returns to backMenu. This happens only
					// when neither the cancel flag nor the confirm flag is set.
					if (!this.cancelPending) {
						if (!this.confirmPending) {
							this.setCurrentScreen(this.confirmPanel);
							this.currentScreen.screenId = 20;
							this.currentScreen.returnScreen = this.backMenu;
							return;
						}
						this.loadText2(279);
						return;
					}
					this.loadText2(286);
					return;

				default:
					break;
			}

			// Keys not handled above scroll the list, or store the entered name
			if ((keys & 0x80) != 128 && (keys & 0x100) != 256 && (keys & 0x200000) != 2097152) {
				if ((keys & 1) != 1 && (keys & 0x40000) != 262144) {
					if ((keys & 2) == 2 || (keys & 0x1000000) == 16777216) {
						// dragOffset is clamped to the range [-maxScroll, 0]. For example, with
						// maxScroll 25 three down presses give -10, -20 and then -25.
						int minOffset = -this.maxScroll;
						this.dragOffset -= 10;
						if (this.dragOffset < minOffset) {
							this.dragOffset = minOffset;
						}
					}
				} else {
					this.dragOffset += 10;
					if (this.dragOffset > 0) {
						this.dragOffset = 0;
					}
				}
			} else {
				if (this.confirmPending) {
					this.resetState(4097);
					this.setCurrentScreen(this.gameMode);
					this.loadText2(279);
					return;
				}
				// A confirm here stores bestTime, not bestTime2, under the trimmed typed name.
				String name = (new String(this.player.nameChars)).trim();
				if (name.length() > 0) {
					this.player.addScore(this.level.index, this.bestTime, name);
					this.resetState(4097);
					if (this.level.kind == 7) {
						this.setCurrentScreen(this.backMenu);
						return;
					}
					this.setCurrentScreen(this.gameMode);
					return;
				}
				if ((this.bestTime2 > 0) && (this.endAdDisabled == false)) {
					this.resetState(4097);
					this.setCurrentScreen(this.creditsMenu);
					return;
				}
				this.resetState(4097);
				if (this.level.kind != 7) {
					this.setCurrentScreen(this.gameMode);
					return;
				}
				this.setCurrentScreen(this.backMenu);
			}
		}
	}

	/**
	 * Draws the five stored scores as 14-pixel rows starting at y 56. The name column is
	 * screenWidth - 56 wide; on a 176-pixel screen the split is at x 120 and the score is centred
	 * at 148.
	 */
	private void drawScoreTable()
	{
		int column = -56 + this.screenWidth;
		int row = 0;
		int y = 56;
		String score;
		String rank;
		while (row < 5)
		{
			String name = new String(this.player.scoreNames[row]);
			String rankPrefix = new String("");
			String scorePrefix = new String("");
			score = new StringBuffer().append(scorePrefix).append(this.player.scoreValues[row]).toString();
			rank = new StringBuffer().append(rankPrefix).append(row + 1).toString();
			String shownName = truncateText(name.trim(), 35, column, 0);
			// A blank name hides its score too, so an unused slot shows only dashes.
			if (shownName.length() <= 0)
			{
				shownName = "-";
				score = "-";
			}
			// Even rows and odd rows use different colours, so neighbouring rows stay apart.
			fillBox(0, y, column, 14, ((row & 0x1) == 0) ? 4407104 : 0);
			fillBox(column, y, -1 + this.screenWidth - column, 14, ((row & 0x1) == 0) ? 7762804 : 4539717);
			++row;
			this.smallFont.drawText(rank, 0, rank.length(), 25, y, 0);
			this.smallFont.drawText(shownName, 0, shownName.length(), 35, y, 0);
			this.smallFont.drawText(score, 0, score.length(), column + 28, y, 1);
			y += 14;
		}
	}

	private void drawResults() {
		int halfHeight = this.screenHeight >> 1;
		int halfWidth = this.screenWidth >> 1;
		int timedOut = 0;
		// After more than 20000 flag ticks since timeMark, overflowed is set. It stays set here,
		// and from then on the waiting text 310 replaces text 308.
		if (this.flags - this.timeMark > 20000)
		{
			timedOut = 1;
		}

		if (timedOut == 1)
		{
			this.overflowed = true;
		}

		if (this.currentScreen.screenId == 21)
		{
			if (!(this.finished2))
			{
				if (this.actionPending)
				{
					int count = 0;
					int highlightY = 0;
					int column = -56 + this.screenWidth;
					int y = 56;
					if (this.resetCounter > 0)
					{
						for (int row = 0; row < 5; ++row)
						{
							int selected = 0;
							String name = "";
							String idText = "";
							if (this.currentScreen.screenId == 21)
							{
								// A slot beyond resetCounter or with no label is drawn as dashes
								// and not counted. count therefore holds only the real entries,
								// which decides whether text 312 appears.
								if (row >= this.resetCounter || this.menuLabels[row] == null)
								{
									// Empty slot
									fillBox(0, y, column, 14, ((row & 0x1) != 0) ? 0 : 4407104);
									fillBox(column, y, -1 + this.screenWidth - column, 14, ((row & 0x1) != 0) ? 4539717 : 7762804);
									String rankPrefix = new String("");
									String rank = new String(rankPrefix + (row + 1));
									this.smallFont.drawText(rank, 0, rank.length(), 25, y, 0);
									this.smallFont.drawText("-", 0, "-".length(), 35, y, 0);
									this.smallFont.drawText("-", 0, "-".length(), column, y, 0);
									y += 14;
									continue;
								}
								name = truncateText(this.menuLabels[row], 35, column, 0);
								idText = new String("" + this.ids[row]);
								if (this.selectedId == this.ids[row])
								{
									selected = 1;
								}
							}

							count++;
							// formatTime leaves its result in statusText, which the third column
							// then draws.
							this.formatTime((int) this.times[row]);
							fillBox(0, y, column, 14, ((row & 0x1) != 0) ? 0 : 4407104);
							fillBox(column, y, -1 + this.screenWidth - column, 14, ((row & 0x1) != 0) ? 4539717 : 7762804);
							this.smallFont.drawText(idText, 0, idText.length(), 25, y, 0);
							this.smallFont.drawText(name, 0, name.length(), 35, y, 0);
							this.smallFont.drawText(this.statusText, 0, this.statusText.length(), column + 28, y, 1);
							// Only the first row matching selectedId gets the marker. A highlightY
							// of 0 means none, which works because rows start at y 56.
							if ((selected != 0) && (highlightY == 0))
							{
								highlightY = y;
							}
							y += 14;
						}
						if (highlightY != 0)
						{
							int lineHeight = this.smallFont.getLineHeight();
							// The marker is centred on the row: half the line height minus half
							// the element height, taken from the low 16 bits of layout[149].
							drawElement(148, 5, highlightY + (lineHeight >> 1) - ((short) (this.layout[149] & 0xFFFF) >> 1));
							fillBox(0, highlightY, this.screenWidth, 1, 16777215);
							fillBox(0, highlightY + lineHeight - 1, this.screenWidth, 1, 16777215);
						}
					}
					if (this.selectedId != 0)
					{
						if (this.currentScreen.screenId == 20)
						{
							showTextWithNumber(this.strings[95], this.selectedId);
							this.smallFont.drawTextBox(this.statusText, 0, this.statusText.length(), -16 + this.screenWidth, halfWidth, y, 1, 0, -1, -1);
						}
					}
					else if (count > 0)
					{
						this.smallFont.drawTextBox(this.strings[96], 0, this.strings[96].length(), -16 + this.screenWidth, this.screenWidth >> 1, y, 1, 0, -1, -1);
					}
					if (count == 0)
					{
						this.smallFont.drawTextBox(this.strings[312], 0, this.strings[312].length(), -16 + this.screenWidth, halfWidth, halfHeight - 16, 1, 0, -1, -1);
					}
				}
				else if ((this.overflowed) || (!(this.canScroll)))
				{
					this.smallFont.drawText(this.strings[310], 0, this.strings[310].length(), halfWidth, halfHeight, 1);
				}
				else
				{
					this.smallFont.drawText(this.strings[308], 0, this.strings[308].length(), halfWidth, halfHeight, 1);
				}
			} else {
				// finished data display
				int row = 0;
				int column = this.screenWidth - 56;
				int choice = this.menuChoice;
				int y = 56;
				while (row < 5) {
					String name = truncateText(new String(this.player.levelNames[choice][row]).trim(), 35, column, 0);
					String rank = new String("" + (row + 1));
					formatTime(this.player.levelTimes[choice][row]);
					// A blank name or the time 59999999 marks an empty slot, and both columns show
					// a dash.
					if (name.length() <= 0 || this.player.levelTimes[choice][row] == 59999999) {
						name = "-";
						this.statusText = "-";
					}
					fillBox(0, y, column, 14, (row & 0x1) != 0 ? 0 : 4407104);
					fillBox(column, y, -1 + this.screenWidth - column, 14, ((row & 0x1) != 0 ? 4539717 : 7762804));
					this.smallFont.drawText(rank, 0, rank.length(), 25, y, 0);
					this.smallFont.drawText(name, 0, name.length(), 35, y, 0);
					this.smallFont.drawText(this.statusText, 0, this.statusText.length(), column + 28, y, 1);
					y += 14;
					row++;
				}
			}
		}
		if (this.currentScreen.screenId == 22)
		{
			int top = (this.screenHeight >> 1) - 15;
			// The high 16 bits of layout[231] hold the icon width and the low 16 bits its height.
			// The icon is centred and placed 5 pixels above top.
			int halfIconWidth = (short) (this.layout[231] >> 16) >> 1;
			short iconHeight = (short) (this.layout[231] & 0xFFFF);
			if (!(this.actionPending))
			{
				this.drawElement(230, (this.screenWidth >> 1) - halfIconWidth, top - iconHeight - 5);
				if (this.overflowed)
				{
					this.smallFont.drawText(this.strings[310], 0, this.strings[310].length(), halfWidth, halfHeight, 1);
				}
				else
				{
					this.smallFont.drawText(this.strings[308], 0, this.strings[308].length(), halfWidth, halfHeight, 1);
				}
			}
			else
			{
				this.drawElement(230, (this.screenWidth >> 1) - halfIconWidth, top - iconHeight - 5);
				showMessage(this.strings[269], this.hintText);
				this.smallFont.drawTextBox(this.statusText, 0, this.statusText.length(), -16 + this.screenWidth, this.screenWidth >> 1, top, 1, 0, -1, -1);
			}
		}
		if (this.currentScreen.screenId == 25)
		{
			int top = (this.screenHeight >> 2) + 16;
			if (this.actionPending)
			{
				this.smallFont.drawTextBox(this.hintTextExtra, 0, this.hintTextExtra.length(), -5 + this.screenWidth, this.screenWidth / 2, top, 1, 0, this.listOffset, this.listOffset + this.visibleRows);
				// Blinking markers when more lines lie below or above
				if (this.listOffset + this.visibleRows + 1 < this.listCount && (1 == (1 & this.flags >> 9)))
				{
					drawHeader(this.screenWidth >> 1, top + this.visibleRows * 17);
				}
				if (this.listOffset > 0 && (1 == (1 & this.flags >> 9)))
				{
					drawPanel(this.screenWidth >> 1, top - 4);
				}
			}
			else if (!(this.overflowed))
			{
				this.smallFont.drawText(this.strings[308], 0, this.strings[308].length(), halfWidth, halfHeight, 1);
			}
			else
			{
				this.smallFont.drawText(this.strings[310], 0, this.strings[310].length(), halfWidth, halfHeight, 1);
			}
		}
		if (this.currentScreen.screenId == 24)
		{
			if (this.actionPending)
			{
				int top = this.screenHeight >> 3;
				// inputText is trimmed in place. An input of only spaces shows text 257 instead of
				// the entered text.
				this.inputText = this.inputText.trim();
				if (this.inputText.length() > 0)
				{
					// The entered text starts one 16-pixel line below the last wrapped line of
					// text 313.
					int textY = top + 16 * (1 + this.smallFont.countTextLines(this.strings[313], 0, this.strings[313].length(), -16 + this.screenWidth, this.screenWidth >> 1, top + 16, 1, 0));
					this.smallFont.drawTextBox(this.strings[313], 0, this.strings[313].length(), -16 + this.screenWidth, this.screenWidth >> 1, top + 16, 1, 0, -1, -1);
					String shownInput = new String("" + this.inputText);
					this.smallFont.drawTextBox(shownInput, 0, shownInput.length(), -16 + this.screenWidth, this.screenWidth >> 1, textY, 1, 0, -1, -1);
				}
				else
				{
					this.smallFont.drawTextBox(this.strings[257], 0, this.strings[257].length(), -16 + this.screenWidth, this.screenWidth >> 1, halfHeight, 1, 0, -1, -1);
				}
			}
			else if (!(this.overflowed))
			{
				this.smallFont.drawText(this.strings[308], 0, this.strings[308].length(), halfWidth, halfHeight, 1);
			}
			else
			{
				this.smallFont.drawText(this.strings[310], 0, this.strings[310].length(), halfWidth, halfHeight, 1);
			}
		}

		if (this.currentScreen.screenId != 20)
		{
			return;
		}

		if (this.finished2)
		{
			drawScoreTable();
			return;
		}

		if (!(this.actionPending))
		{
			if ((this.overflowed) || (!(this.canScroll)))
			{
				this.smallFont.drawText(this.strings[310], 0, this.strings[310].length(), halfWidth, halfHeight, 1);
				return;
			}

			this.smallFont.drawText(this.strings[308], 0, this.strings[308].length(), halfWidth, halfHeight, 1);
			return;
		}

		// Screen 20 repeats the screen 21 table but prints the raw time number without formatTime,
		// and it places that time left-aligned at column.
		int highlightY = 0;
		int column = -56 + this.screenWidth;
		int y = 56;
		int count = 0;
		if (this.resetCounter > 0) {
			for (int row = 0; row < 5; row++) {
				int selected = 0;
				String idText = "";
				String name = "";
				String timeText = "";
				if (this.currentScreen.screenId == 20
						&& (row >= this.resetCounter || this.menuLabels[row] == null)) {
					// Empty slot
					fillBox(0, y, column, 14,
							(row & 0x1) == 0 ? 4407104 : 0);
					fillBox(column, y, -1 + this.screenWidth - column, 14,
							(row & 0x1) == 0 ? 7762804 : 4539717);
					String rank = new String("" + (row + 1));
					this.smallFont.drawText(rank, 0, rank.length(), 25, y, 0);
					this.smallFont.drawText("-", 0, "-".length(), 35, y, 0);
					this.smallFont.drawText("-", 0, ("-").length(), column + 28, y, 1);
				} else {
					if (this.currentScreen.screenId == 20) {
						name = truncateText(this.menuLabels[row], 35, column, 0);
						idText = new String("" + this.ids[row]);
						timeText = new String("" + this.times[row]);
						if ((this.selectedId == this.ids[row]))
							selected = 1;
					}
					count++;
					fillBox(0, y, column, 14, ((row & 0x1) == 0 ? 4407104 : 0));
					fillBox(column, y, -1 + this.screenWidth - column, 14, ((row & 0x1) == 0 ? 7762804 : 4539717));
					this.smallFont.drawText(idText, 0, idText.length(), 25, y, 0);
					this.smallFont.drawText(name, 0, name.length(), 35, y, 0);
					this.smallFont.drawText(timeText, 0, timeText.length(), column, y, 0);
					if ((selected != 0) && (highlightY == 0))
						highlightY = y;
				}
				y += 14;
			}
			if (highlightY != 0) {
				int lineHeight = this.smallFont.getLineHeight();
				drawElement(148, 5, highlightY + (lineHeight >> 1) - ((short) (0xFFFF & this.layout[149]) >> 1));
				fillBox(0, highlightY, this.screenWidth, 1, 16777215);
				fillBox(0, highlightY + lineHeight - 1, this.screenWidth, 1, 16777215);
			}
		}
		if (this.selectedId != 0) {
			if (this.currentScreen.screenId == 20) {
				showTextWithNumber(this.strings[95], this.selectedId);
				this.smallFont.drawTextBox(this.statusText, 0, this.statusText.length(), -16 + this.screenWidth, halfWidth, y, 1, 0, -1, -1);
			}
		} else if (count > 0)
			this.smallFont.drawTextBox(this.strings[96], 0, this.strings[96].length(), -16 + this.screenWidth, this.screenWidth >> 1, y, 1, 0, -1, -1);
		if (count == 0)
			this.smallFont.drawTextBox(this.strings[312], 0, this.strings[312].length(), -16 + this.screenWidth, halfWidth, halfHeight - 16, 1, 0, -1, -1);
	}
}
