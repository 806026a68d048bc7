package unnamed;
import com.ixtatec.wrc3d.WRC3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

/*
 * Menu actions and key input handling of the GameCanvas class.
 * The other members used here are declared elsewhere in the class.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	// <editor-fold defaultstate="collapsed" desc="Variables">
	public volatile int frameBusy;
	public volatile boolean actionPending;
	public volatile int pendingValue;
	volatile int pendingState;
	static final int[] frameTable;
	private static WRC3D midlet;
	protected int[] data;
	protected Image[] images;
	protected int frameTime;
	protected int currentTime;
	private int counter;
	private long eventTime;
	private boolean paused;
	private int screenWidth;
	private boolean disposed;
	private byte cursorX2;
	private short cursorY;
	private String homeUrl;
	private Actor smallFont;
	private int stage;
	private boolean finalPhase;
	private int bestTime;
	private int listCount;
	private int listOffset;
	private int visibleRows;
	private int menuChoice;
	private int bestTime2;
	private Actor optionsMenu;
	private Actor animHead;
	private Actor helpMenu;
	private Actor activeSprite;
	private Actor letterGrid;
	private Actor confirmPage;
	private Actor frameHead;
	private Actor carMenu;
	private Actor confirmPanel;
	private int selectedCar;
	private String[] strings;
	private Actor gameMode;
	private Actor actorHead;
	private Actor menuHead;
	private Actor introScreen;
	private boolean capsLock;
	private char[] charBuffer;
	private boolean busy;
	private int loadPhase;
	private int normalFontId;
	private int highlightFontId;
	private int baseTime;
	private Actor characterGrid;
	private Actor backMenu;
	private Actor currentScreen;
	private String[] creditLines;
	private int[] creditFlags;
	private byte dialogMode;
	private boolean busy2;
	private boolean busy3;
	private byte previousMode;
	private int row;
	private int pendingAction2;
	private int lastKey;
	private int lastKeyTime;
	private int inputLength;
	private char glyphChar;
	private int charIndex;
	private int lastTime2;
	private boolean confirmPending;
	private boolean cancelPending;
	private int[] slotFlags;
	private String[] slotLabels;
	private int[] slotValues;
	private boolean adShown;
	private int lineCountTotal;
	private int scrollOffset2;
	private int viewportHeight;
	private String currentText;
	private int colorIndex;
	private int fontIdA;
	private boolean quitRequested;
	private boolean overflowed;
	private int lastScore;
	public Actor player;
	public boolean endAdDisabled;
	public int selectedId;
	public String[] messages;
	public String messageText;
	public String confirmText;
	public boolean allowTransition;
	public boolean canScroll;
	public int delay;
	public boolean finished2;
	int cursorX;
	int lockedMask;
	int eventFlags;
	Transform cameraTransform;
	int bonusCount;
	int auxCounter;
	int frameCounter;
	short[] glyphWidths;
	byte[] byteData;
	Actor activeNode;
	int clipWidth;
	int clipHeight;
	boolean dirty;
	int stateFlags;
	CompositingMode blendMode;
	int gameState;
	int clock;
	int selectedIndex;
	Actor level;
	int checkpoint2;
	int carCount;
	// </editor-fold>

	private void processAction()
	{
		// While a text box is open, the action key pages through the text instead of acting on the
		// menu item under the cursor.
		if (busy2)
		{
			// Advance one full page, then clamp so the last page ends on the last line. For
			// example, 25 lines, a 10-line view and offset 10 give 20, clamped to 15.
			scrollOffset2 += viewportHeight;

			if (scrollOffset2 > lineCountTotal - viewportHeight)
			{
				scrollOffset2 = lineCountTotal - viewportHeight;
			}

			return;
		}

		// Disabled items swallow the action, so none of the flag handling below runs for them.
		Actor tHead = currentScreen.items[currentScreen.cursor];

		if (tHead.active == false)
		{
			return;
		}

		int tFlags = tHead.actionMask;

		if (tFlags == 1024)
		{
			currentText = strings[12];

			busy2 = true;
			scrollOffset2 = 0;
			// Wraps to the screen width less a 20-pixel margin and keeps the total line count for
			// scroll limits.
			lineCountTotal = smallFont.wrapText(currentText, 0, currentText.length(), screenWidth - 20, 10, 0, 0, scrollOffset2);
		}

		// The worker job is chosen by frameBusy and reads pendingValue. Both are set before
		// startThread so the thread sees them.
		if ((tFlags & 0x4000000) == 0x4000000)
		{
			int tValue = tHead.value;
			captureState();

			// The quitRequested check lets only one such request start; later presses do nothing.
			if (!finished2 && quitRequested == false)
			{
				quitRequested = true;
				overflowed = false;
				actionPending = false;
				pendingValue = tValue;
				frameBusy = 2;
				startThread();
			}
		}
		else if ((tFlags & 0x20000000) == 0x20000000)
		{
			captureState();

			if (!finished2)
			{
				overflowed = false;
				actionPending = false;
				frameBusy = 4;
				startThread();
			}
		}
		else if ((tFlags & 0x80000000) == 0x80000000)
		{
			// Menu values 0 to 7 map to fixed frame values; any other value clears it to 0.
			menuChoice = tHead.value;
			Actor mHead = frameHead;

			switch (tHead.value)
			{
				case 0:
					mHead.value = 195;
					break;

				case 1:
					mHead.value = 197;
					break;

				case 2:
					mHead.value = 198;
					break;

				case 3:
					mHead.value = 202;
					break;

				case 4:
					mHead.value = 203;
					break;

				case 5:
					mHead.value = 205;
					break;

				case 6:
					mHead.value = 206;
					break;

				case 7:
					mHead.value = 210;
					break;

				default:
					mHead.value = 0;
					break;
			}

			// The value is read before captureState, so the message index does not depend on
			// anything that call changes.
			int tmpValue = tHead.value;
			captureState();

			if (!finished2)
			{
				actionPending = false;
				overflowed = false;

				for (int i = 0; i < 3; i++)
				{
					slotFlags[i] = 0;
					slotLabels[i] = "";
					slotValues[i] = 0;
				}

				// Without canScroll, no job starts; overflowed tells the rest of the code the
				// request was refused.
				if (canScroll)
				{
					frameBusy = 7;

					delay = 10;

					// When a job starts, the slot labels are null rather than empty, so the worker
					// can tell unfilled slots.
					for (int i = 0; i < 3; i++)
					{
						slotLabels[i] = null;
						slotFlags[i] = 0;
						slotValues[i] = 0;
					}

					confirmText = messages[tmpValue];
					startThread();
				}
				else
				{
					actionPending = false;
					overflowed = true;
				}
			}
		}
		else if ((tFlags & 0x10000000) == 0x10000000)
		{
			if (currentScreen.actionMask == 20 && selectedId == 0)
			{
				return;
			}

			if (tHead.value == 0)
			{
				// If the round cannot start, the player goes back to the screen this one returns
				// to.
				if (startRound(false) == false)
				{
					setCurrentScreen(currentScreen.returnTo);
					enterCurrentScreen();
					return;
				}
			}
		}

		// <editor-fold defaultstate="collapsed" desc="Handle flags">
		if ((tFlags & 1) != 0)
		{
			showMenuEntry(9);
		}

		if ((tFlags & 2) != 0)
		{
			advanceState();
		}

		if ((tFlags & 0x80) != 0)
		{
			if (tHead.value == 0)
			{
				finalPhase = true;
			}
			else
			{
				finalPhase = false;
			}
		}

		if ((tFlags & 0x20) != 0)
		{
			player.choice = tHead.value;

			resetState2();
			updateCheckpoints();

			backMenu.items[0].active = true;
			backMenu.items[1].active = true;
			backMenu.items[2].active = false;

			for (int i = 0; i < 16; i++)
			{
				player.inventory[i] = 0;
			}

			player.score = 0;
			player.update();
		}

		if ((tFlags & 0x100000) != 0)
		{
			actorHead.returnTo = backMenu;
		}

		// Flag 0x2000 excludes every handler in the else branch.
		if ((tFlags & 0x2000) != 0)
		{
			showMenuEntry(324);
		}
		else
		{
			if ((tFlags & 0x1000) != 0)
			{
				showMenuEntry(11);
			}

			if ((tFlags & 0x8000) != 0)
			{
				int index = 0;
				index += tHead.value;
				level.setFrame(tHead.value, tHead.value);
				level.animation = 0;
				level.loops = 1;

				// the current car is shown in its own pose
				if (index == selectedCar)
				{
					level.pose = 0;
				}
				else
				{
					level.pose = 3;
				}

				int levelFlags = level.actionMask;
				Actor levelActor = level;
			}

			if ((tFlags & 0x200000) != 0)
			{
				int frame = tHead.value;
				level.setFrame(frame, frame);
				level.animation = 7;
				level.loops = 1;
				level.pose = 0;

				int levelFlags = level.actionMask;
				Actor levelActor = level;
			}

			if ((tFlags & 0x4000) != 0)
			{
				player.choice = tHead.value;
			}

			// Cursor positions above 6 leave textIndex at 0, so strings[0] is shown.
			if (currentScreen == introScreen)
			{
				busy2 = true;
				int textIndex = 0;

				switch (currentScreen.cursor)
				{
					case 0:
						textIndex = 109;
						break;
					case 1:
						textIndex = 131;
						break;
					case 2:
						textIndex = 317;
						break;
					case 3:
						textIndex = 318;
						break;
					case 4:
						textIndex = 319;
						break;
					case 5:
						textIndex = 320;
						break;
					case 6:
						textIndex = 321;
						break;
				}

				this.currentText = strings[textIndex];
				scrollOffset2 = 0;
				lineCountTotal = smallFont.wrapText(currentText, 0, currentText.length(), screenWidth - 20, 10, 0, 0, scrollOffset2);
			}

			if ((tFlags & 0x400000) != 0)
			{
				showTextBox(strings[5]);
			}

			if ((tFlags & 8) != 0)
			{
				updateFrame();
				setFlags(8192);
			}

			if ((tFlags & 0x80000) != 0)
			{
				String playerName = new String(player.nameChars);

				// bestTime2 is cleared before submitting, so one result is submitted at most once.
				if (bestTime2 > 0)
				{
					bestTime2 = 0;
					player.submitScore(this.level.messageIndex, bestTime, playerName);
					resetState(4097);
					setCurrentScreen(gameMode);
					setCurrentScreen(optionsMenu);
					return;
				}
			}

			if ((tFlags & 4) != 0 && tHead.returnTo != null)
			{
				// Links the target screen back to this one, so backing out returns here. From
				// helpMenu with endAdDisabled, it returns to backMenu instead.
				tHead.returnTo.returnTo = currentScreen;

				if (endAdDisabled && currentScreen == helpMenu)
				{
					tHead.returnTo.returnTo = backMenu;
				}

				setCurrentScreen(tHead.returnTo);

				if (currentScreen == optionsMenu)
				{
					int index;

					// first entry whose bit is not set in the mask
					for (index = 0; (lockedMask & 1 << index) != 0 && index < carCount; index++)
					{
					}

					if (index >= carCount)
					{
						index = carCount - 1;
					}

					currentScreen.cursor = index;
				}

				if (currentScreen == animHead)
				{
					// The cursor starts at checkpoint2, clamped to the last valid entry.
					int cursor = checkpoint2;

					if (cursor >= carCount)
					{
						cursor = carCount - 1;
					}

					currentScreen.cursor = cursor;
				}
			}

			if (currentScreen == animHead)
			{
				animHead.returnTo = backMenu;
			}
		}
		// </editor-fold>
	}

	private void handleKey(int key)
	{
		// While busy3 is set, every key is ignored; only the fire bit clears it, and that key
		// press is consumed too.
		if (busy3 == true && (key & 0x80) == 128)
		{
			busy3 = false;
			return;
		}

		if (busy3 == true)
		{
			return;
		}

		// During load phase 1, either of these two keys moves loading on. Menus respond only once
		// loadPhase reaches 3.
		if (loadPhase == 1 && ((key & 0x200000) == 2097152 || (key & 0x100) == 256))
		{
			startPhase(136);
			updateFrame();
			loadPhase++;
			initMainMenu();
			return;
		}

		if (loadPhase != 3)
		{
			return;
		}

		if (dialogMode != 4)
		{
			if (stage == 11 && currentScreen.actionMask == 20)
			{
				if ((key & 0x80) == 128)
				{
					setCurrentScreen(backMenu);
					stage = 0;
				}

				return;
			}

			if (currentScreen.actionMask == 24 && (key & 0x40) != 64)
			{
				return;
			}

			if (currentScreen.actionMask == 20 || currentScreen.actionMask == 24 || currentScreen.actionMask == 22 || currentScreen.actionMask == 25 || currentScreen.actionMask == 21)
			{
				if (canAct() && !finished2 || currentScreen.actionMask == 22 && (key & 0x40) == 64)
				{
					return;
				}

				if (currentScreen.actionMask == 25 && (key & 0x80) == 128)
				{
					int previousOffset = listOffset;

					// Fire skips ahead one page, stopping at listCount - visibleRows - 1. With 12
					// entries and 5 rows, the offset stops at 6.
					for (int i = 0; i < visibleRows; i++)
					{
						if (listOffset < listCount - visibleRows - 1)
						{
							listOffset++;
						}
					}

					// the end of the list was already shown
					if (previousOffset == listOffset)
					{
						if (confirmPending == false)
						{
							if (stage == 11)
							{
								setCurrentScreen(confirmPanel);
								currentScreen.actionMask = 20;

								if (startRound(false) == false)
								{
									setCurrentScreen(currentScreen.returnTo);
									enterCurrentScreen();
								}

								return;
							}

							advanceState();
							return;
						}

						listOffset = 0;
						showTextBox(strings[279]);
					}

					return;
				}

				if (currentScreen.actionMask == 25 && (key & 0x40) == 64)
				{
					return;
				}
			}

			if ((key & 0x80) == 128 && currentScreen.actionMask == 22)
			{
				advanceState();
				advanceState();
				return;
			}

			if ((currentScreen.actionMask == 20 || currentScreen.actionMask == 21) && (key & 0x40) != 64)
			{
				return;
			}
		}

		int fireBit = key & 0x80;

		if (fireBit == 128 && currentScreen.actionMask == 20 && !finished2)
		{
			return;
		}

		if (currentScreen.actionMask == 25)
		{
			if (((key & 1) == 1 || (key & 0x40000) == 262144) && listOffset > 0)
			{
				listOffset--;
			}

			// Down scrolling here assumes five visible rows, independent of visibleRows.
			if (((key & 2) == 2 || (key & 0x1000000) == 16777216) && listCount > 5 && listOffset + 5 < listCount)
			{
				listOffset++;
			}
		}

		if (dialogMode != 4 && dialogMode != 5 && dialogMode != 1)
		{
			// name entry
			if (currentScreen.value == 6)
			{
				String name = new String(charBuffer).trim();
				int advanced = 0;

				// Fire or select with a name under 4 characters skips to the "too short" message
				// below. Any other key edits the name.
				if (key != 128 && key != 256 || name.length() >= 4)
				{
					// another key, or the same key after a pause, starts the next character
					if (lastKeyTime < currentTime - 1000 || this.lastKey != key)
					{
						// inputLength is the index of the last character, -1 when empty, and never
						// goes past 7. Clear does not advance.
						if (inputLength < 7 && key != 64)
						{
							inputLength++;
							advanced = 1;
						}

						glyphChar = ' ';
						charIndex = 0;
					}

					this.lastKey = key;

					switch (key)
					{
						case 16:
							cycleKeyChar(10);
							break;

						case 32:
							capsLock = !capsLock;
							// falls through

						default:
							// The caps toggle and unmapped keys undo the advance made above, so
							// they never consume a position.
							if (advanced != 0)
							{
								inputLength--;
							}

							return;

						case 64:
							// Clear deletes the last character. On an empty name it leaves entry
							// and unwinds screens to backMenu, but only when no best time is
							// pending.
							if (inputLength > -1)
							{
								charBuffer[inputLength--] = '\0';
								return;
							}

							try
							{
								if (bestTime2 <= 0)
								{
									while (currentScreen != backMenu)
									{
										advanceState();
									}
								}
							}
							catch (Exception ex)
							{
							}

							return;

						case 128:
						case 256:
							try
							{
								// Copies nine characters, so charBuffer and both player name
								// arrays must hold at least 9.
								for (int i = 0; i < 9; i++)
								{
									player.nameChars[i] = '\0';
									player.nameCopy[i] = '\0';
									player.nameChars[i] = charBuffer[i];
									player.nameCopy[i] = charBuffer[i];
								}

								processAction();
							}
							catch (Exception ex)
							{
							}

							return;

						case 65536:
							cycleKeyChar(0);
							break;

						case 131072:
							cycleKeyChar(1);
							break;

						case 262144:
							cycleKeyChar(2);
							break;

						case 524288:
							cycleKeyChar(3);
							break;

						case 1048576:
							cycleKeyChar(4);
							break;

						case 2097152:
							cycleKeyChar(5);
							break;

						case 4194304:
							cycleKeyChar(6);
							break;

						case 8388608:
							cycleKeyChar(7);
							break;

						case 16777216:
							cycleKeyChar(8);
							break;

						case 33554432:
							cycleKeyChar(9);
							break;
					}

					if (!capsLock && glyphChar <= 'Z' && glyphChar >= 'A')
					{
						// Without caps lock, uppercase letters are stored in lowercase; the ASCII
						// offset between the two cases is 32.
						charBuffer[inputLength] = (char) (glyphChar + 32);
					}
					else
					{
						charBuffer[inputLength] = glyphChar;
					}

					lastKeyTime = currentTime;
					return;
				}

				// the name is too short
				String message = strings[349];
				// The previous mode is saved so that closing the message returns to name entry.
				previousMode = dialogMode;
				dialogMode = 5;
				row = 0;
				pendingAction2 = -1;
				currentText = message;
				// The message is wrapped 40 pixels narrower than the screen and centred on
				// screenWidth / 2.
				lineCountTotal = smallFont.wrapText(currentText, 0, currentText.length(), screenWidth - 40, screenWidth / 2, 3, 1, 0);
				scrollOffset2 = 0;
				viewportHeight = 0;
				return;
			}

			if (((key & 4) == 4 || (key & 0x100000) == 1048576) && row < 1)
			{
				row++;
			}

			if (((key & 8) == 8 || (key & 0x400000) == 4194304) && row > 0)
			{
				row--;
			}

			if (((key & 1) == 1 || (key & 0x40000) == 262144) && scrollOffset2 > 0)
			{
				scrollOffset2--;
			}

			// Down scrolling stops once the last line is inside the viewport.
			if (((key & 2) == 2 || (key & 0x1000000) == 16777216) && lineCountTotal > 0 && scrollOffset2 + viewportHeight < lineCountTotal)
			{
				scrollOffset2++;
			}

			if ((key & 1) == 1 || (key & 0x40000) == 262144)
			{
				cursorY = 0;
			}
			else if ((key & 2) == 2 || (key & 0x1000000) == 16777216)
			{
				if (currentScreen == optionsMenu || currentScreen == animHead)
				{
					if (!busy2)
					{
						switch (currentScreen.cursor)
						{
							case 0:
								currentText = strings[215];
								break;
							case 1:
								currentText = strings[217];
								break;
							case 2:
								currentText = strings[218];
								break;
							case 3:
								currentText = strings[222];
								break;
							case 4:
								currentText = strings[223];
								break;
							case 5:
								currentText = strings[225];
								break;
							case 6:
								currentText = strings[226];
								break;
							case 7:
								currentText = strings[230];
								break;
							default:
								break;
						}

						scrollOffset2 = 0;
						busy2 = true;
					}
				}
				else if ((currentScreen == gameMode || currentScreen == actorHead) && !busy2)
				{
					switch (currentScreen.cursor)
					{
						case 0:
							currentText = strings[243];
							break;
						case 1:
							currentText = strings[244];
							break;
						case 2:
							currentText = strings[245];
							break;
						case 3:
							currentText = strings[246];
							break;
						case 4:
							currentText = strings[247];
							break;
						case 5:
							currentText = strings[248];
							break;
						default:
							break;
					}

					scrollOffset2 = 0;
					busy2 = true;
				}

				cursorY = 0;
			}

			if ((key & 4) == 4 || (key & 0x100000) == 1048576)
			{
				if (currentScreen != activeSprite && currentScreen != menuHead && currentScreen != introScreen && currentScreen != characterGrid && currentScreen != letterGrid && currentScreen != carMenu)
				{
					moveSelectionBack();

					if (cursorX2 != 1)
					{
						cursorY = 0;
					}
				}
				else
				{
					decreaseOption();
				}
			}

			if ((key & 8) == 8 || (key & 0x400000) == 4194304)
			{
				if (currentScreen != activeSprite && currentScreen != menuHead && currentScreen != introScreen && currentScreen != characterGrid && currentScreen != letterGrid && currentScreen != carMenu)
				{
					moveSelectionForward();

					if (cursorX2 != 2)
					{
						cursorY = 0;
					}
				}
				else
				{
					increaseOption();
				}
			}

			if (((key & 1) == 1 || (key & 0x40000) == 262144)
					&& (currentScreen == activeSprite || currentScreen == menuHead || currentScreen == introScreen || currentScreen == characterGrid || currentScreen == letterGrid || currentScreen == carMenu))
			{
				moveSelectionBack();

				if (cursorX2 != 1)
				{
					cursorY = 0;
				}
			}

			if (((key & 2) == 2 || (key & 0x1000000) == 16777216)
					&& (currentScreen == activeSprite || currentScreen == menuHead || currentScreen == introScreen || currentScreen == characterGrid || currentScreen == letterGrid || currentScreen == carMenu))
			{
				moveSelectionForward();

				if (cursorX2 != 2)
				{
					cursorY = 0;
				}
			}

			// Fire always acts. The select keys act only outside dialogMode 4, which never applies
			// inside this branch.
			if (fireBit == 128 || ((key & 0x100) == 256 || (key & 0x200000) == 2097152) && dialogMode != 4)
			{
				processAction();
			}

			// Back first closes an open text box; only a second press leaves the screen.
			if ((key & 0x40) == 64)
			{
				if (busy2)
				{
					busy2 = false;
				}
				else
				{
					advanceState();
				}
			}

			if (fireBit == 128 && confirmPending)
			{
				showTextBox(strings[279]);
				return;
			}
		}
		else if (dialogMode == 1)
		{
			// In dialogMode 1, arrow keys set the scroll direction. When busy is set, any key
			// closes the dialog.
			int exitNow = 0;

			if (!busy)
			{
				if ((key & 1) != 1 && (key & 0x40000) != 262144)
				{
					if ((key & 2) != 2 && (key & 0x1000000) != 16777216)
					{
						cursorX2 = 0;
						cursorY = 0;
					}
					else
					{
						cursorX2 = 2;
					}
				}
				else
				{
					cursorX2 = 1;
				}
			}
			else
			{
				exitNow = 1;
			}

			if (exitNow != 0 || (key & 0x40) == 64 || fireBit == 128)
			{
				// Closing restores the fonts and the dialog state that the dialog replaced.
				creditLines = null;
				creditFlags = null;
				busy = false;
				adShown = false;
				dialogMode = 0;
				normalFontId = fontIdA;
				highlightFontId = colorIndex;
				stateFlags = 4096;
				return;
			}
		}
		else if (dialogMode == 5)
		{
			if (fireBit == 128 || (key & 0x40) == 64 || (key & 0x100) == 256 || (key & 0x200000) == 2097152)
			{
				if (scrollOffset2 != scrollOffset2)
				{
					return;
				}

				dialogMode = previousMode;

				if (adShown)
				{
					adShown = false;
				}
			}

			if (((key & 1) == 1 || (key & 0x40000) == 262144) && scrollOffset2 > 0)
			{
				scrollOffset2--;
			}

			if (((key & 2) == 2 || (key & 0x1000000) == 16777216) && lineCountTotal > 0 && scrollOffset2 < lineCountTotal - 1)
			{
				scrollOffset2++;
				return;
			}
		}
		else if (fireBit != 128 && ((key & 0x100) != 256 && (key & 0x200000) != 2097152 || dialogMode == 4))
		{
			// the confirmation was declined
			if ((key & 0x40) == 64)
			{
				dialogMode = 0;

				// A cancel that was declined still leaves a pending confirmation, which is asked
				// next.
				if (cancelPending == true)
				{
					cancelPending = false;

					if (confirmPending == true)
					{
						showTextBox(strings[279]);
						return;
					}
				}

				if (confirmPending == true)
				{
					confirmPending = false;
					bestTime2 = 0;

					if (stage == 11)
					{
						setCurrentScreen(confirmPanel);
						currentScreen.actionMask = 20;

						if (startRound(false) == false)
						{
							setCurrentScreen(currentScreen.returnTo);
							enterCurrentScreen();
							return;
						}
					}
					else if (currentScreen.actionMask == 25)
					{
						try
						{
							advanceState();
						}
						catch (Exception e)
						{
						}
					}
				}

				// Declining on an item with flag 0x20 also leaves the screen.
				if ((currentScreen.items[currentScreen.cursor].actionMask & 0x20) != 0)
				{
					try
					{
						advanceState();
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
		else
		{
			// the confirmation was accepted
			dialogMode = 0;
			Actor tHead = currentScreen.items[currentScreen.cursor];

			int tFlags = tHead.actionMask;

			if (cancelPending == true)
			{
				cancelPending = false;
				// The value is taken from lastScore because the cursor item no longer describes
				// the pending request.
				int tValue = lastScore;

				captureState();

				if (!finished2)
				{
					actionPending = false;
					overflowed = false;

					if (allowTransition)
					{
						pendingValue = tValue;

						frameBusy = 1;
						messageText = null;
						startThread();
					}
				}

				confirmPage.returnTo = currentScreen;
				setCurrentScreen(confirmPage);
				return;
			}

			if (confirmPending == true)
			{
				confirmPending = false;
				int tValue = lastTime2;

				String tMessage = messages[level.messageIndex];

				captureState();

				if (!finished2)
				{
					actionPending = false;
					overflowed = false;

					if (allowTransition)
					{
						pendingValue = tValue;

						frameBusy = 9;
						messageText = tMessage;
						startThread();
					}
				}

				// Keeps confirmPage from returning to itself when it is already showing.
				if (currentScreen != confirmPage)
				{
					confirmPage.returnTo = currentScreen;
				}

				setCurrentScreen(confirmPage);
				return;
			}

			if ((tFlags & 0x400000) != 0)
			{
				this.activeNode.apply();

				try
				{
					// A true result means the platform needs the MIDlet to exit before the request
					// is served, so the canvas is marked disposed.
					if (((MIDlet) midlet).platformRequest(homeUrl) == true)
					{
						disposed = true;
					}
				}
				catch (Exception ex)
				{
				}
			}

			if (currentScreen.actionMask == 21)
			{
				int tmpNumber = menuChoice;
				player.setSlot(tmpNumber);
				player.update();
			}
			else if (currentScreen.actionMask == 20)
			{
				player.reset();
				player.update();
			}

			if ((tFlags & 0x4000) != 0)
			{
				player.choice = tHead.value;
				player.update();

				advanceState();
				return;
			}

			if (pendingAction2 == 324)
			{
				resetCounters();
				updateCheckpoints();
				player.update();
				return;
			}

			if (pendingAction2 == 11)
			{
				// Wipes the stored language and the name, then restarts from load phase 1 on
				// backMenu.
				deleteLanguageStore();
				updateFrame();

				for (int i = 0; i < 9; i++)
				{
					player.nameCopy[i] = '\0';
				}

				player.update();

				paused = false;

				resetScene();
				currentScreen = backMenu;
				loadPhase = 1;
				baseTime = 0;

				setFlags(16384);
				return;
			}

			if ((tFlags & 1) != 0)
			{
				disposed = true;
				return;
			}
		}
	}
}
