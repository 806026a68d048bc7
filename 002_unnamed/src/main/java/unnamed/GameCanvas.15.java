package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class GameCanvas extends Canvas implements Runnable
{
	public volatile int pressedKeys;
	volatile int repaintCount;
	// Championship points awarded for finishing places 1..6
	private static int[] pointsForPlace = {
	    -1, 10, 8, 6, 5, 4, 3
	};
	private static int loungeMode;
	protected int[] imageIds;
	protected Image[] images;
	protected byte[][] soundData;
	protected int volume;
	protected int selectedItem;
	private int counter;
	private boolean paused;
	private byte scrollPositionX;
	private short scrollPositionY;
	private boolean raceActive;
	private boolean bmgExists;
	private int resultsPage;
	private int menuScroll;
	private int selectionIndex;
	private int raceTime;
	private int levelSelectScroll;
	private int pendingAction2;
	private int menuOffset;
	private int highScoreTime;
	private int levelSelectTimer;
	private int totalTrackScore;
	private int[] positions;
	private int[] opponentOrder;
	private int finishPosition;
	private int[] nearestWaypoints;
	private Actor optionsMenu;
	private String[] strings;
	private Actor onlineMenu;
	private Actor pauseMenu;
	private char[] nameBuffer;
	private boolean iconsAdded;
	private int pendingAction;
	private boolean showKeysMenu;
	private Actor backMenu;
	private Actor currentMenu;
	private Actor mapView;
	private Mesh worldMapMesh;
	private Mesh[] mapIndicatorMeshes;
	private Mesh[] mapCrosshairMeshes;
	private Mesh menuButtonMesh;
	private Mesh menuSelectionMesh;
	private boolean menuScrollInProgress;
	private boolean menuClosing;
	private int submittedTime;
	private boolean timeSubmitPending;
	private boolean scoreSubmitPending;
	private int pauseMenuAnim;
	private Image2D locationIconGreen;
	private Image2D locationIconRed;
	private Image2D[] menuIcons;
	private boolean isAdScreenDismissed;
	private boolean hideAds;
	private int submittedScore;
	private Random random;
	public Actor player;
	public boolean leaderboardHidden;
	public String userName;
	public boolean iplInDemoMode;
	int ghostFrame;
	int lapCount;
	int stateTimer;
	int loadStep;
	int menuIndex;
	byte[] saveBuffer;
	byte[] recordBuffer;
	int ghostLength;
	int ghostX;
	Actor resultsScreen;
	int displayMode;
	int debugFlags;
	CompositingMode compositing;
	int gameState;
	int elapsedTime;
	Actor level;
	int mapLevel;
	int[] trackScores;
	int[] driverPoints;
	int[] standingPoints;
	int[] championshipResults;
	int[] finishTimes;
	int[] standings;
	int ghostY;
	int ghostZ;
	int startX;
	int startY;
	int startZ;
	byte[] trackData;
	int recordIndex;
	int raceTicks;
	int recordTicks;
	int bonusScore;
	int idleTime;
	int bestTicks;
	Actor[] racers;
	int startPointCount;
	int[] startPoints;
	int trackCount;

	private void setGameState(int gameState)
	{
		// The stored state is narrowed to a byte, so only values -128..127 survive; updateFrame
		// runs before any state-specific setup.
		this.gameState = (byte)gameState;
		updateFrame();
		try
		{
			if(gameState == 1)
			{
				levelSelectTimer = 1096;
				levelSelectScroll = 0;
				stateTimer = 0;
				selectionIndex = 0;
				initLevelSelect();
				menuIndex = 0;
				menuOffset = 0;
				// For each start point, find the closest waypoint on the first racer's path
				for(int i = 0; i < 3; i++)
				{
					int nearest = 0;
					if(i < startPointCount)
					{
						// Start points are packed as triples, so point i starts at index i * 3;
						// only the first two values are used here.
						int pointX = startPoints[i * 3];
						int pointY = startPoints[i * 3 + 1];
						// Sentinel larger than any expected squared distance; if the racer has no
						// waypoints the result stays at waypoint 0.
						int best = 500000000;
						for(int w = 0; w < racers[0].waypointCount; w++)
						{
							// Waypoints are five ints apiece and are scaled by 16 to match start
							// point units; the differences are scaled back down before squaring to
							// keep the product within int range.
							int dx = pointX - (racers[0].waypoints[w * 5] << 4);
							int dy = pointY - (racers[0].waypoints[w * 5 + 1] << 4);
							int distance = (dx >> 4) * (dx >> 4) + (dy >> 4) * (dy >> 4);
							if(best > distance)
							{
								best = distance;
								nearest = w;
							}
						}
					}
					nearestWaypoints[i] = nearest;
				}
				return;
			}
			if(gameState == 2)
			{
				// Fallthrough: any state other than 1..6 and 8 returns without further setup;
				// state 8 is rerouted to state 1.
				this.iPLGamesScreen();
				return;
			}
			if(gameState == 3)
			{
				loadImage(270, false);
				loadImage(230, false);
				loadImage(246, false);
				loadImage(234, false);
				loadImage(166, false);
				stateTimer = 0;
				selectedItem = 0;
				pauseMenu.selection = 0;
				menuScroll = 0;
				currentMenu = optionsMenu;
				currentMenu.selection = 0;
				menuClosing = false;
				pendingAction = 3;
				openPauseMenu();
				return;
			}
			// States 4, 5 and 6 end a race. The third test reads the stored byte field, not the
			// parameter, so the two agree only while the value fits in a byte.
			if(gameState != 4 && gameState != 5 && this.gameState != 6)
			{
				if(gameState == 8)
					setGameState(1);
				return;
			}
			// Each race end counts as a retry, but state 5 resets the count to zero.
			level.retryCount++;
			if(this.gameState == 5)
				level.retryCount = 0;
			clearTrackData();
			try
			{
				loadImage(148, false);
				loadImage(254, false);
				loadImage(166, false);
				loadImage(262, false);
				loadImage(258, false);
				loadImage(174, false);
				loadImage(270, false);
				loadImage(200, false);
				loadImage(196, false);
				loadImage(204, false);
				loadImage(212, false);
				loadImage(224, false);
				loadImage(192, false);
				loadImage(188, false);
				loadImage(184, false);
			}
			catch(Exception exception)
			{
			}
			raceActive = true;
			selectedItem = 0;
			resultsPage = 0;
			stateTimer = 0;
			timeSubmitPending = false;
			scoreSubmitPending = false;
			racers[0].lap = 0;
			racers[0].speed = 0;
			// Race time is the elapsed time less a fixed offset of 15100, so it can come out
			// negative; that case is handled before any high score is stored.
			raceTime = elapsedTime - 15100;
			recordRaceTime(raceTime);
			if(level.modIsInc == 0)
			{
				if(this.gameState == 5 || this.gameState == 6)
					finishPosition = level.gridPosition + 1;
			}
			else if(level.modIsInc == 7)
			{
				int resultBase = level.trackIndex * 6;
				int track = level.trackIndex;
				boolean practice = false;
				// States 5 and 6 only rank the player's time against the others; they never write
				// results, ghosts or scores.
				if(this.gameState == 5 || this.gameState == 6)
					practice = true;
				for(int i = 1; i < 6; i++)
					opponentOrder[i] = -1;
				// Shuffle the five opponents into distinct slots 1..5
				for(int i = 1; i < 6; i++)
				{
					int j = 0;
					// Abs of the random value keeps the remainder non-negative, so each opponent
					// starts with a candidate in 1..5.
					opponentOrder[i] = Math.abs(random.nextInt()) % 5 + 1;
					while(j < 6)
					{
						// On a clash the candidate steps forward, wrapping 5 to 1, and the scan
						// restarts at slot 1. Slot 0 is never set by this loop, so it should not
						// match 1..5. With five opponents and five values the loop always ends
						// with a permutation.
						if(opponentOrder[i] == opponentOrder[j] && j != i || opponentOrder[i] >= 6)
						{
							opponentOrder[i]++;
							if(opponentOrder[i] >= 6)
								opponentOrder[i] = 1;
							j = 1;
							continue;
						}
						j++;
					}
				}
				if(practice)
					finishTimes[0] = 500000000;
				else
					finishTimes[0] = raceTime;
				for(int i = 1; i < 6; i++)
					finishTimes[i] = level.opponentTimes[opponentOrder[i] - 1];
				// Make every finish time distinct
				for(int i = 0; i < 6; i++)
				{
					for(int j = i + 1; j < 6; j++)
					{
						// Bumping later duplicates by one keeps the ranking below strict, so no
						// two drivers share a place. A bump can create a new tie with an earlier
						// index that has already been checked.
						if(finishTimes[i] == finishTimes[j])
							finishTimes[j]++;
					}
				}
				// Debug bits 0x40, 0x80, 0x100 and 0x200 force the player into places 1..4. The
				// times are rigged so forcedPlace - 1 drivers finish ahead. For example,
				// forcedPlace 3 sets times of raceTime - 1000 and raceTime - 2000 for drivers 1
				// and 2.
				int forcedPlace = -1;
				if((debugFlags & 0x40) != 0)
					forcedPlace = 1;
				else if((debugFlags & 0x80) != 0)
					forcedPlace = 2;
				else if((debugFlags & 0x100) != 0)
					forcedPlace = 3;
				else if((debugFlags & 0x200) != 0)
					forcedPlace = 4;
				if(forcedPlace != -1)
				{
					practice = false;
					int i = 1;
					finishTimes[0] = raceTime;
					for(; i < forcedPlace; i++)
						finishTimes[i] = raceTime - i * 1000;
					for(; i < 6; i++)
						finishTimes[i] = raceTime + i * 1000;
				}
				for(int i = 0; i < 6; i++)
				{
					// Place is 1 plus the number of strictly faster times, so after the
					// tie-breaking above the places run 1..6.
					int place = 1;
					for(int j = 0; j < 6; j++)
					{
						if(finishTimes[i] > finishTimes[j])
							place++;
					}
					positions[i] = place;
				}
				if(!practice)
				{
					boolean record;
					// A result is not recorded only when it fails to beat a stored real place (0
					// or -1 count as no result) on a track other than the newest unlocked one.
					if(positions[0] >= championshipResults[resultBase] && championshipResults[resultBase] != 0 && championshipResults[resultBase] != -1 && level.trackIndex != mapLevel)
						record = false;
					else
						record = true;
					if(record)
					{
						if(level.score > trackScores[track])
							trackScores[track] = level.score;
						totalTrackScore = 0;
						for(int i = 0; i < trackCount; i++)
							totalTrackScore += trackScores[i];
						for(int i = 0; i < 6; i++)
							championshipResults[resultBase + i] = positions[i];
						// championshipResults holds six places per track, laid out as trackIndex *
						// 6 + driver.
						finishPosition = championshipResults[resultBase];
						for(int i = 0; i < 6; i++)
							driverPoints[i] = 0;
						for(int i = 0; i < 6; i++)
						{
							for(int t = 0; t < trackCount; t++)
							{
								int place = championshipResults[t * 6 + i];
								if(place > 0)
									driverPoints[i] += pointsForPlace[place];
							}
						}
						for(int i = 0; i < 6; i++)
							standingPoints[i] = 0;
						for(int i = 0; i < 6; i++)
						{
							for(int t = 0; t < trackCount; t++)
								standingPoints[i] += driverPoints[t * 6 + i];
						}
						for(int i = 0; i < 6; i++)
							standings[i] = 500000000;
						// Insert each driver into the standings, highest points first
						for(int i = 0; i < 6; i++)
						{
							for(int slot = 0; slot < 6; slot++)
							{
								if(standings[slot] != 500000000 && standingPoints[i] <= standingPoints[standings[slot]])
									continue;
								for(int m = 5; m > slot; m--)
									standings[m] = standings[m - 1];
								standings[slot] = i;
								break;
							}
						}
					}
					if(mapLevel < level.trackIndex + 1)
						mapLevel = level.trackIndex + 1;
					// A faster run replaces the saved ghost. Either way, recording stops and ghost
					// playback is reset to the start position.
					if(bestTicks > raceTicks)
					{
						bestTicks = raceTicks;
						racers[0].stopRecording();
						ghostFrame = 0;
						ghostX = 0;
						ghostY = 0;
						ghostZ = 0;
						ghostX = startX;
						ghostY = startY;
						ghostZ = startZ;
						Actor profile = this.player;
						String name = "FFF_Ghost" + level.trackIndex + ".sav";
						try
						{
							// The store is deleted first so the new ghost replaces the old one. A
							// failed delete, such as when the store does not exist, is ignored.
							RecordStore.deleteRecordStore(name);
						}
						catch(RecordStoreException exception)
						{
						}
						RecordStore store = null;
						try
						{
							store = RecordStore.openRecordStore(name, true);
							if(store.getNumRecords() != 1)
							{
								if(store.getNumRecords() > 0)
								{
									store.closeRecordStore();
									RecordStore.deleteRecordStore(name);
									store = RecordStore.openRecordStore(name, true);
								}
								// Record layout: six 4-byte header ints (a leading 1, frameCount,
								// start x/y/z, start angle), then seven channels of frameCount
								// bytes each. For example, 100 frames gives 24 + 700 = 724 bytes.
								int size = 24 + profile.ghost.frameCount * 7;
								byte[] data = new byte[size];
								// Header of six ints, then seven byte channels of frameCount entries each
								profile.writeInt(data, 1, 0);
								profile.writeInt(data, profile.ghost.frameCount, 4);
								profile.writeInt(data, profile.ghost.startX, 8);
								profile.writeInt(data, profile.ghost.startY, 12);
								profile.writeInt(data, profile.ghost.startZ, 16);
								profile.writeInt(data, profile.ghost.startAngle, 20);
								int offset = 24;
								for(int f = 0; f < profile.ghost.frameCount; f++)
									data[offset++] = profile.ghost.deltaX[f];
								for(int f = 0; f < profile.ghost.frameCount; f++)
									data[offset++] = profile.ghost.deltaY[f];
								for(int f = 0; f < profile.ghost.frameCount; f++)
									data[offset++] = profile.ghost.deltaZ[f];
								for(int f = 0; f < profile.ghost.frameCount; f++)
									data[offset++] = profile.ghost.yaw[f];
								for(int f = 0; f < profile.ghost.frameCount; f++)
									data[offset++] = profile.ghost.pitch[f];
								for(int f = 0; f < profile.ghost.frameCount; f++)
									data[offset++] = profile.ghost.roll[f];
								for(int f = 0; f < profile.ghost.frameCount; f++)
									data[offset++] = profile.ghost.speed[f];
								store.addRecord(data, 0, size);
							}
							profile.ghost.saveFailed = false;
						}
						catch(RecordStoreFullException exception)
						{
							// A full store is flagged on the ghost so the failure can be reported.
							// Other store errors leave the flag as it was.
							profile.ghost.saveFailed = true;
						}
						catch(RecordStoreException exception)
						{
						}
						finally
						{
							if(store != null)
							{
								try
								{
									store.closeRecordStore();
								}
								catch(Exception exception)
								{
								}
							}
						}
					}
					else
					{
						bestTicks = raceTicks;
						racers[0].stopRecording();
						ghostFrame = 0;
						ghostX = 0;
						ghostY = 0;
						ghostZ = 0;
						ghostX = startX;
						ghostY = startY;
						ghostZ = startZ;
					}
					ghostLength = 0;
					recordIndex = 0;
					raceTicks = 0;
					recordTicks = 0;
				}
			}
			resultsScreen.refresh();
			// The win jingle plays only for first place in a scoring race; every other case gets
			// the regular finish sound, and only when volume is above zero.
			if(finishPosition == 1 && this.gameState != 5 && this.gameState != 6)
			{
				if(volume > 0)
					setChannel(409, false);
			}
			else if(volume > 0)
				setChannel(400, false);
			highScoreTime = 0;
			if(this.gameState != 5 && this.gameState != 6 && (!leaderboardHidden || !iplInDemoMode))
			{
				highScoreTime = 0;
				if(player.findScoreSlot(level.trackIndex, raceTime) >= 0)
				{
					if(raceTime < 0)
						raceTime = 1;
					highScoreTime = raceTime;
					String nickname = new String(player.nickname).trim();
					String account = new String(player.accountName).trim();
					if(nickname.length() > 0 || level.modIsInc == 7)
					{
						if(nickname.length() <= 0)
						{
							if(account.length() > 0)
								player.insertScore(level.trackIndex, highScoreTime, account);
						}
						else
							player.insertScore(level.trackIndex, highScoreTime, nickname);
					}
					if(level.modIsInc == 7 && (!leaderboardHidden || iplInDemoMode))
						highScoreTime = 0;
				}
			}
			if(level.modIsInc == 7 && !(leaderboardHidden && iplInDemoMode) && this.gameState != 5 && this.gameState != 6)
			{
				// Score falls by one point per 10 time units from 36000. For example, a race time
				// of 60000 gives 30000.
				int trackScore = 36000 - raceTime / 10;
				int track = level.trackIndex;
				if(trackScore > player.bestScores[track])
				{
					player.bestScores[track] = trackScore;
					player.totalScore = 0;
					// The total always sums 16 slots, whatever trackCount is.
					for(int i = 0; i < 16; i++)
						player.totalScore += player.bestScores[i];
					player.save();
				}
				int total = player.totalScore;
				String account = new String(player.accountName);
				if(mapLevel == trackCount)
					player.submitTotalScore(total, account);
			}
			if(this.gameState != 5 && this.gameState != 6)
			{
				submittedTime = raceTime;
				if(!iplInDemoMode)
					timeSubmitPending = true;
				if(level.modIsInc == 7)
				{
					submittedScore = player.totalScore;
					if(!iplInDemoMode)
						scoreSubmitPending = true;
				}
			}
			player.save();
			if(this.gameState == 6)
			{
				selectedItem = 0;
				resultsPage = 3;
			}
		}
		catch(Exception exception)
		{
		}
	}


	private void initMainMenu()
	{
		pauseMenuAnim = 0;
		if(!menuScrollInProgress && checkDemoMode())
		{
			menuScrollInProgress = true;
			player.mode = 2;
			level.setOffset(0, 0);
			level.modIsInc = 0;
			level.finalMod = 1;
			level.gridPosition = 3;
			int selected = this.level.selectedIndex;
			Actor currentLevel = this.level;
			updateFrame();
			setFlags(8192);
			return;
		}
		// Case 0 falls through into case 1 on purpose, so the first call both resets and loads.
		// Case 2 is the full menu build.
		switch(pendingAction)
		{
			case 0:
				resetState();
				pendingAction++;
			case 1:
				loadImage(136, false);
				break;
			case 2:
				if(!paused)
				{
					setLevel(403);
					paused = true;
				}
				if(volume > 0)
					startChannel(403);
				int iconIndex = 0;
				resetState();
				if(menuIcons[0] == null)
				{
					// Slot 0 goes to "continue". Each later icon fills the next free slot, so
					// optional entries (lounge, more games, leaderboard) shift the indices of
					// those after them.
					iconIndex++;
					menuIcons[0] = createImage2D("ui_main_continue.png");
				}
				if(menuIcons[iconIndex] == null)
					menuIcons[iconIndex++] = createImage2D("ui_main_championship.png");
				if(menuIcons[iconIndex] == null)
					menuIcons[iconIndex++] = createImage2D("ui_main_championship.png");
				if(menuIcons[iconIndex] == null)
					menuIcons[iconIndex++] = createImage2D("ui_main_arcade.png");
				if(!iplInDemoMode && loungeMode == 1 && menuIcons[iconIndex] == null)
					menuIcons[iconIndex++] = createImage2D("ui_main_iplaylounge.png");
				if(menuIcons[iconIndex] == null)
					menuIcons[iconIndex++] = createImage2D("ui_main_options.png");
				if(bmgExists && menuIcons[iconIndex] == null)
					menuIcons[iconIndex++] = createImage2D("ui_main_moregames.png");
				if(!leaderboardHidden && menuIcons[iconIndex] == null)
					menuIcons[iconIndex++] = createImage2D("ui_main_leaderboard.png");
				if(menuIcons[iconIndex] == null)
					menuIcons[iconIndex++] = createImage2D("ui_main_help.png");
				if(menuIcons[iconIndex] == null)
					menuIcons[iconIndex++] = createImage2D("ui_main_about.png");
				if(menuIcons[iconIndex] == null)
					menuIcons[iconIndex++] = createImage2D("ui_main_exit.png");
				if(locationIconGreen == null)
					locationIconGreen = createImage2D("location_icong.png");
				if(locationIconRed == null)
					locationIconRed = createImage2D("location_iconr.png");
				if(!iconsAdded)
				{
					iconsAdded = true;
				}
				loadImage(254, false);
				loadImage(166, false);
				loadImage(262, false);
				loadImage(258, false);
				loadImage(174, false);
				loadImage(274, false);
				loadImage(160, false);
				loadImage(152, false);
				loadImage(148, false);
				loadImage(156, false);
				loadImage(310, false);
				loadImage(320, false);
				loadImage(316, false);
				loadImage(306, false);
				loadImage(302, false);
				loadImage(324, false);
				loadImage(292, false);
				loadImage(284, false);
				loadImage(350, false);
				loadImage(346, false);
				loadImage(342, false);
				loadImage(338, false);
				loadImage(334, false);
				loadImage(330, false);
				loadImage(296, false);
				loadImage(288, false);
				loadImage(280, false);
				loadImage(200, false);
				loadImage(196, false);
				loadImage(204, false);
				loadImage(212, false);
				loadImage(224, false);
				loadImage(192, false);
				loadImage(188, false);
				loadImage(184, false);
				loadImage(230, false);
				loadImage(246, false);
				loadImage(234, false);
				loadImage(238, false);
				loadImage(242, false);
				setCurrentScreen(backMenu);
				if(!iplInDemoMode)
				{
					backMenu.items[2].subMenu = onlineMenu;
					backMenu.items[1].subMenu.items[0].subMenu = onlineMenu;
					int i = userName.length();
					// Account names hold at most 9 characters, matching the nine-char name
					// buffers.
					if(i > 9)
						i = 9;
					for(int j = 0; j < i; j++)
					{
						player.accountName[j] = userName.charAt(j);
						player.save();
					}
				}
				// With no track unlocked, only item 2 is offered; once one is unlocked, items 0
				// and 1 replace it.
				if(mapLevel < 1)
				{
					backMenu.items[0].enabled = false;
					backMenu.items[1].enabled = false;
					backMenu.items[2].enabled = true;
				}
				else
				{
					backMenu.items[0].enabled = true;
					backMenu.items[1].enabled = true;
					backMenu.items[2].enabled = false;
				}
				for(int i = 0; i < 9; i++)
					nameBuffer[i] = player.playerName[i];
				finishNameEntry();
				scrollPositionX = 0;
				scrollPositionY = 0;
				showKeysMenu = false;
				pendingAction = 3;
				// With pendingAction just set to 3, the banner branch is always taken, and the ad
				// is shown at most once.
				if(hideAds)
				{
					hideAds = false;
					if(pendingAction >= 3)
					{
						if(!isAdScreenDismissed)
						{
							isAdScreenDismissed = true;
							showBannerAd(104);
						}
					}
					else
						hideAds = true;
				}
				if(mapView == null)
					mapView = new Actor(this, false, false);
				if(worldMapMesh == null)
				{
					worldMapMesh = loadMeshes("world_map.m3g", 1)[0];
					mapIndicatorMeshes = loadMeshes("map_indicator.m3g", 1);
					mapCrosshairMeshes = loadMeshes("map_crosshair.m3g", 1);
				}
				if(menuButtonMesh == null)
				{
					menuButtonMesh = loadMeshes("main_menu_button.m3g", 1)[0];
					menuSelectionMesh = loadMeshes("main_menu_selection.m3g", 1)[0];
				}
				break;
		}
		pendingAction2 = 0;
		// An all-blank name gets the default string, cut to 9 characters. On overflow, slot 8 is
		// overwritten with a terminator.
		if(new String(player.playerName).trim().length() == 0)
		{
			String s = strings[331];
			for(int i = 0; i < s.length(); i++)
			{
				if(i >= 9)
				{
					player.playerName[i - 1] = (char)0;
					break;
				}
				player.playerName[i] = s.charAt(i);
			}
		}
	}
}
