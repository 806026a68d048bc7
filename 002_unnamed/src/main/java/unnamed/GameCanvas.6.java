package unnamed;

import com.ixtatec.wrc3d.VservManager;
import com.ixtatec.wrc3d.WRC3D;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
   volatile int releasedKey;
   volatile int pressedKey;
   private static int variant;
   private static WRC3D midlet;
   protected int[] data;
   protected Image[] images;
   protected int volume;
   protected int splashProgress;
   protected String message;
   private int[] trackPositions;
   private Actor[] rallyItems;
   private int cursor;
   private byte heldKeys;
   private short keyRepeatTime;
   private boolean frameReady;
   private boolean soundOn;
   private boolean hasExtraItem;
   private int raceStage;
   private int pauseChoice;
   private boolean inputLocked;
   private int hintTextId;
   private int hintIndex;
   private int[] trackNameIds;
   private Actor trackMenu;
   private Actor[] trackSelectItems;
   private Actor trackSelectMenu;
   private Actor[] championshipItems;
   private Actor championshipMenu;
   private Actor[] careerItems;
   private Actor careerMenu;
   private Actor[] pauseItems;
   private Actor pauseMenu;
   private Actor[] levelItems;
   private Actor levelMenu;
   private Actor[] bonusItems;
   private Actor bonusMenu;
   private Actor[] messageItems;
   private Actor messageMenu;
   private Actor[] promptItems;
   private Actor promptMenu;
   private Actor[] confirmItems;
   private Actor confirmMenu;
   private Actor[] infoItems;
   private Actor infoMenu;
   private Actor[] choiceItems;
   private Actor choiceMenu;
   private Actor[] noticeItems;
   private Actor noticeMenu;
   private Actor[] extraItems;
   private int loadStep;
   private Actor[] yesNoItems;
   private Actor yesNoMenu;
   private Actor rallyMenu;
   private Actor[] rallySelectItems;
   private Actor rallySelectMenu;
   private Actor[] optionItems;
   private Actor optionsMenu;
   private Actor[] aboutItems;
   private Actor aboutMenu;
   private Actor[] trackItems;
   private int countdownStep;
   private int countdownWidth;
   private boolean countingDown;
   private int countdownOffset;
   private int countdownSteps;
   private int introStage;
   private int elapsedTime;
   private int menuEnterTime;
   private int currentTime;
   private int transitionDeadline;
   private boolean transitionPending;
   private boolean transitionDone;
   private boolean transitionReady;
   private int titleScroll;
   private int sliderOffset;
   private int mapX;
   private int mapY;
   private int mapZoom;
   private Actor extraMenu;
   private Actor[] mainItems;
   private Actor mainMenu;
   private Actor currentMenu;
   private Actor nextMenu;
   private byte pauseMode;
   private boolean menuLocked;
   private boolean pauseRequested;
   private boolean exitRequested;
   private int frameDelta;
   private int animPhase;
   private int scrollOffset;
   private boolean menuScrolled;
   private boolean menuAnimated;
   private boolean restoringSelection;
   public Actor profile;
   public boolean reducedExtras;
   public boolean reducedMenu;
   int tickCount;
   int scoreValue;
   int inputMask;
   Transform transform;
   int lineCount;
   short[] indexBuffer;
   byte[] recordData;
   byte[] saveData;
   Actor soundNode;
   int frameIndex;
   boolean introSoundPending;
   int settingsFlags;
   CompositingMode compositing;
   int gameState;
   Actor currentRace;
   int selectedTrack;
   int selectedCar;
   int selectedStage;
   int unlockTrack1;
   int unlockTrack2;
   int unlockTrack3;
   int trackCount;
   static Hashtable configHashTable;
   static MIDlet vservMidlet;
   static boolean isEndInstanceRunning;

   private void buildMenus() {
      initMenuData();
      confirmItems = new Actor[1];
      confirmItems[0] = new Actor(28, Integer.MIN_VALUE, 1, null);
      confirmMenu = new Actor(28, confirmItems, 1, 21);
      choiceItems = new Actor[8];
      choiceItems[0] = new Actor(179, -2147483644, 0, confirmMenu);
      choiceItems[1] = new Actor(181, -2147483644, 1, confirmMenu);
      choiceItems[2] = new Actor(182, -2147483644, 2, confirmMenu);
      choiceItems[3] = new Actor(186, -2147483644, 3, confirmMenu);
      choiceItems[4] = new Actor(187, -2147483644, 4, confirmMenu);
      choiceItems[5] = new Actor(189, -2147483644, 5, confirmMenu);
      choiceItems[6] = new Actor(190, -2147483644, 6, confirmMenu);
      choiceItems[7] = new Actor(194, -2147483644, 7, confirmMenu);
      choiceMenu = new Actor(146, choiceItems, 8, 10);
      noticeItems = new Actor[1];
      noticeItems[0] = new Actor(342, 268435456, 1, null);
      noticeMenu = new Actor(342, noticeItems, 1, 20);
      infoItems = new Actor[1];
      infoItems[0] = new Actor(28, 268435456, 1, null);
      infoMenu = new Actor(28, infoItems, 1, 21);
      promptItems = new Actor[1];
      promptItems[0] = new Actor(28, 33554432, 0, null);
      promptMenu = new Actor(82, promptItems, 1, 22);
      messageItems = new Actor[1];
      messageItems[0] = new Actor(28, 134217728, 1, null);
      messageMenu = new Actor(28, messageItems, 1, 25);
      levelItems = new Actor[10];
      // Variant 1 gets a 5-entry level list, variants 2 and 3 get 10 entries with different text
      // ids; any other variant leaves levelMenu null, and the extras entries below would then
      // point at null.
      if (variant != 1) {
         if (variant != 2) {
            if (variant == 3) {
               levelItems[0] = new Actor(259, 67108868, 10, promptMenu);
               levelItems[1] = new Actor(260, 67108868, 9, promptMenu);
               levelItems[2] = new Actor(261, 67108868, 8, promptMenu);
               levelItems[3] = new Actor(262, 67108868, 7, promptMenu);
               levelItems[4] = new Actor(263, 67108868, 6, promptMenu);
               levelItems[5] = new Actor(264, 67108868, 5, promptMenu);
               levelItems[6] = new Actor(265, 67108868, 4, promptMenu);
               levelItems[7] = new Actor(266, 67108868, 3, promptMenu);
               levelItems[8] = new Actor(267, 67108868, 2, promptMenu);
               levelItems[9] = new Actor(268, 67108868, 1, promptMenu);
               levelMenu = new Actor(81, levelItems, 10, 0);
            }
         } else {
            levelItems[0] = new Actor(57, 67108868, 10, promptMenu);
            levelItems[1] = new Actor(58, 67108868, 9, promptMenu);
            levelItems[2] = new Actor(59, 67108868, 8, promptMenu);
            levelItems[3] = new Actor(60, 67108868, 7, promptMenu);
            levelItems[4] = new Actor(61, 67108868, 6, promptMenu);
            levelItems[5] = new Actor(62, 67108868, 5, promptMenu);
            levelItems[6] = new Actor(63, 67108868, 4, promptMenu);
            levelItems[7] = new Actor(64, 67108868, 3, promptMenu);
            levelItems[8] = new Actor(65, 67108868, 2, promptMenu);
            levelItems[9] = new Actor(66, 67108868, 1, promptMenu);
            levelMenu = new Actor(81, levelItems, 10, 0);
         }
      } else {
         levelItems[0] = new Actor(270, 67108868, 5, promptMenu);
         levelItems[1] = new Actor(271, 67108868, 4, promptMenu);
         levelItems[2] = new Actor(272, 67108868, 3, promptMenu);
         levelItems[3] = new Actor(273, 67108868, 2, promptMenu);
         levelItems[4] = new Actor(274, 67108868, 1, promptMenu);
         levelMenu = new Actor(82, levelItems, 5, 0);
      }
      extraItems = new Actor[5];
      if (!reducedMenu) {
         if (variant == 2) {
            bonusItems = new Actor[1];
            bonusItems[0] = new Actor(28, 0, 81, null);
            bonusMenu = new Actor(50, bonusItems, 1, 24);
            extraItems[4] = new Actor(147, 4, 0, choiceMenu);
            extraItems[3] = new Actor(311, 268435460, 0, noticeMenu);
            extraItems[2] = new Actor(48, 1073741824, 0, null);
            extraItems[1] = new Actor(256, 536870916, 0, bonusMenu);
            extraItems[0] = new Actor(81, 4, 0, levelMenu);
         } else if (variant == 3) {
            bonusItems = new Actor[1];
            bonusItems[0] = new Actor(28, 0, 28, null);
            bonusMenu = new Actor(50, bonusItems, 1, 24);
            extraItems[1] = new Actor(147, 4, 0, choiceMenu);
            extraItems[0] = new Actor(311, 268435460, 0, noticeMenu);
            extraItems[2] = new Actor(81, 4, 0, levelMenu);
            extraItems[3] = new Actor(256, 536870916, 0, bonusMenu);
         } else if (variant == 1) {
            extraItems[1] = new Actor(147, 4, 0, choiceMenu);
            extraItems[0] = new Actor(89, 268435460, 0, noticeMenu);
            extraItems[2] = new Actor(82, 4, 0, levelMenu);
         }
         // extraMenu item count must match how many extraItems slots were filled above: 5 for
         // variant 2, 4 for variant 3, 3 for variant 1.
         if (variant != 2) {
            if (variant != 1) {
               if (variant == 3) {
                  extraMenu = new Actor(67, extraItems, 4, 0);
               }
            } else {
               extraMenu = new Actor(74, extraItems, 3, 0);
            }
         } else {
            extraMenu = new Actor(47, extraItems, 5, 0);
         }
      } else if (!reducedExtras) {
         extraItems[1] = new Actor(147, 4, 0, choiceMenu);
         extraItems[0] = new Actor(311, 268435460, 0, noticeMenu);
         extraMenu = new Actor(342, extraItems, 2, 0);
      }
      int i = 0;
      yesNoItems = new Actor[2];
      yesNoItems[0] = new Actor(115, 136, 0, null);
      yesNoItems[1] = new Actor(116, 136, 1, null);
      yesNoMenu = new Actor(350, yesNoItems, 2, 9);
      // trackCount and trackNameIds must be set before buildMenus; trackNameIds needs at least
      // trackCount entries.
      trackItems = new Actor[trackCount];
      for (; i < trackCount; i++) {
         trackItems[i] = new Actor(trackNameIds[i], 32776, i, null);
      }
      trackMenu = new Actor(153, trackItems, trackCount, 8);
      int i1 = 0;
      trackSelectItems = new Actor[trackCount];
      for (; i1 < trackCount; i1++) {
         trackSelectItems[i1] = new Actor(trackNameIds[i1], 2097156, i1, yesNoMenu);
      }
      trackSelectMenu = new Actor(153, trackSelectItems, trackCount, 8);
      rallyItems = new Actor[6];
      rallyItems[0] = new Actor(231, 16388, 0, trackMenu);
      rallyItems[1] = new Actor(232, 16388, 1, trackMenu);
      rallyItems[2] = new Actor(233, 16388, 2, trackMenu);
      rallyItems[3] = new Actor(234, 16388, 3, trackMenu);
      rallyItems[4] = new Actor(235, 16388, 4, trackMenu);
      int i2 = 9;
      rallyItems[5] = new Actor(236, 16388, 5, trackMenu);
      rallyMenu = new Actor(152, rallyItems, 6, 7);
      rallySelectItems = new Actor[6];
      rallySelectItems[0] = new Actor(231, 36, 0, trackSelectMenu);
      rallySelectItems[1] = new Actor(232, 36, 1, trackSelectMenu);
      rallySelectItems[2] = new Actor(233, 36, 2, trackSelectMenu);
      rallySelectItems[3] = new Actor(234, 36, 3, trackSelectMenu);
      rallySelectItems[4] = new Actor(235, 36, 4, trackSelectMenu);
      rallySelectItems[5] = new Actor(236, 36, 5, trackSelectMenu);
      rallySelectMenu = new Actor(152, rallySelectItems, 6, 7);
      championshipItems = new Actor[1];
      championshipItems[0] = new Actor(6, 524292, 0, rallySelectMenu);
      championshipMenu = new Actor(6, championshipItems, 1, 0);
      careerItems = new Actor[2];
      careerItems[0] = new Actor(16, 1048580, 0, championshipMenu);
      careerItems[1] = new Actor(17, 6, 0, null);
      careerMenu = new Actor(144, careerItems, 2, 0);
      optionItems = new Actor[3];
      optionItems[0] = new Actor(11, 4096, 0, null);
      optionItems[1] = new Actor(287, 2048, 0, null);
      optionItems[2] = new Actor(323, 8192, 0, null);
      optionsMenu = new Actor(35, optionItems, 3, 0);
      aboutItems = new Actor[2];
      aboutItems[0] = new Actor(108, 1024, 0, null);
      aboutItems[1] = new Actor(107, 1024, 1, null);
      aboutMenu = new Actor(27, aboutItems, 2, 0);
      if (hasExtraItem) {
         i2 = 9 + 1;
      }
      // Main menu size: 9 slots, or 10 when hasExtraItem adds one. Items fill positions 0-3, then
      // an optional extras entry, options, the optional extra item, the optional reduced-extras
      // entry, about, two fixed tail entries. Example: not reducedMenu, variant 2, hasExtraItem,
      // not reducedExtras gives indices up to 9, exactly filling 10 slots; fewer optional entries
      // leave trailing nulls beyond the count passed to mainMenu.
      this.mainItems = new Actor[i2];
      this.mainItems[0] = new Actor(140, 2097156, 0, trackSelectMenu);
      this.mainItems[1] = new Actor(141, 20, 0, careerMenu);
      this.mainItems[2] = new Actor(141, 524292, 0, championshipMenu);
      // The first four entries are always present, so the running index starts at 4.
      int i3 = 0 + 1 + 1 + 1 + 1;
      this.mainItems[3] = new Actor(143, 16388, 0, rallyMenu);
      if (!reducedMenu) {
         if (variant != 2) {
            if (variant != 1) {
               if (variant == 3) {
                  this.mainItems[4] = new Actor(67, 4, 0, extraMenu);
                  i3++;
               }
            } else {
               this.mainItems[4] = new Actor(75, 4, 0, extraMenu);
               i3++;
            }
         } else {
            this.mainItems[4] = new Actor(47, 4, 0, extraMenu);
            i3++;
         }
      }
      this.mainItems[i3] = new Actor(36, 4, 0, optionsMenu);
      int i4 = i3 + 1;
      int i5;
      if (hasExtraItem) {
         i5 = i4 + 1;
         this.mainItems[i4] = new Actor(38, 4194304, 0, null);
      } else {
         i5 = i4;
      }
      if (!reducedExtras) {
         // This entry opens extraMenu, which is null when both reducedMenu and reducedExtras are
         // false in the other branch only if variant is not 1, 2 or 3.
         this.mainItems[i5] = new Actor(89, 4, 0, extraMenu);
         i5++;
      }
      this.mainItems[i5] = new Actor(28, 4, 0, aboutMenu);
      Actor[] items = this.mainItems;
      int i6 = i5 + 1;
      items[i6] = new Actor(34, 1024, 0, null);
      int i7 = i6 + 1;
      this.mainItems[i7] = new Actor(30, 1, 0, null);
      // The count passed is the last filled index plus one, so trailing unused array slots are
      // excluded from navigation.
      mainMenu = new Actor(7, this.mainItems, i7 + 1, 0);
      currentMenu = mainMenu;
      menuScrolled = false;
      menuAnimated = false;
      pauseItems = new Actor[5];
      pauseItems[0] = new Actor(99, 2, 0, null);
      pauseItems[1] = new Actor(103, 65536, 0, null);
      pauseItems[2] = new Actor(287, 2048, 0, null);
      pauseItems[3] = new Actor(28, 4, 0, aboutMenu);
      pauseItems[4] = new Actor(101, 262144, 0, null);
      pauseMenu = new Actor(104, pauseItems, 5, 0);
   }

   private void startLoading() {
      frameReady = false;
      inputLocked = false;
      resetInput();
      pressedKey = -1;
      releasedKey = -1;
      inputMask = 0;
      hintTextId = 0;
      // Hint rotation: mode 0 skips hint 2, and hint 3 is shown only on one of the three unlock
      // tracks, otherwise hint 4 is used instead.
      if (currentRace.mode == 0 && hintIndex == 2) {
         hintIndex = 3;
      }
      if (hintIndex == 3 && currentRace.trackId != unlockTrack1 && currentRace.trackId != unlockTrack2 && currentRace.trackId != unlockTrack3) {
         hintIndex = 4;
      }
      switch (hintIndex) {
         case 0:
            hintTextId = 316;
            break;
         case 1:
            hintTextId = 317;
            break;
         case 2:
            hintTextId = 319;
            break;
         case 3:
            hintTextId = 321;
            break;
         case 4:
            hintTextId = 320;
            break;
         default:
            break;
      }
      // Cycles through 0..4 so the next loading screen shows the following hint.
      hintIndex = (hintIndex + 1) % 5;
      // Loading runs on its own max-priority thread so the canvas keeps painting progress; the
      // input state is cleared first so keys pressed earlier do not leak into the new screen.
      Thread thread = new Thread(new Actor(this));
      thread.setPriority(10);
      thread.start();
   }

   private void increaseVolume() {
      // Only acts when the selected entry is the volume slider (flag 0x800). Volume is kept in
      // 0..5 and stored in the profile on every press, even at the limit.
      if ((currentMenu.children[currentMenu.selected].flags & 0x800) != 0) {
         if (volume < 5) {
            volume++;
            boolean on;
            if (volume > 0) {
               on = true;
            } else {
               on = false;
            }
            soundOn = on;
            setVolume(volume);
            applySound(false);
         }
         profile.volume = volume;
         profile.save();
         // With setting 0x1000 a short effect previews the new level; otherwise the sample sound
         // plays only when volume is above zero.
         if ((settingsFlags & 0x1000) == 4096) {
            if (volume > 0 && volume > 0) {
               playEffect(403);
            }
         } else if (volume > 0) {
            playSound(397, true);
         }
         refreshMenu();
      }
      // Menus with flags 2 shift the slider graphic; increase and decrease move it by 5 in
      // opposite directions.
      if (currentMenu.flags == 2) {
         sliderOffset -= 5;
      }
   }

   private void decreaseVolume() {
      if ((currentMenu.children[currentMenu.selected].flags & 0x800) != 0) {
         int previous = this.volume;
         if (this.volume > 0) {
            this.volume--;
            boolean on;
            if (this.volume <= 0) {
               on = false;
            } else {
               on = true;
            }
            soundOn = on;
            setVolume(this.volume);
            applySound(false);
         }
         // Muting happens only on the transition to zero, not on repeated presses at zero.
         if (previous > 0 && this.volume == 0) {
            soundNode.mute();
         }
         if (this.volume > 0) {
            if ((settingsFlags & 0x1000) == 4096) {
               if (this.volume > 0) {
                  playEffect(403);
               }
            } else {
               playSound(397, true);
            }
         }
         profile.volume = this.volume;
         profile.save();
         refreshMenu();
      }
      if (currentMenu.flags == 2) {
         sliderOffset += 5;
      }
   }

   private void handlePause(boolean resuming) {
      heldKeys = 0;
      keyRepeatTime = 0;
      if (!resuming) {
         // With setting 0x2000 and outside states 3, 5, 6 and active race stages, the pause key
         // returns to the main menu instead of showing the pause menu. On an exception the game
         // cleans up and shows the end-of-session ad once; isEndInstanceRunning guards against
         // showing it twice.
         if ((settingsFlags & 0x2000) != 0 && gameState != 3 && (gameState != 4 || gameState == 4 && raceStage == 0) && gameState != 5 && gameState != 6) {
            try {
               heldKeys = 0;
               keyRepeatTime = 0;
               if ((settingsFlags & 0x2000) != 0) {
                  try {
                     openMainMenu();
                  } catch (Exception e) {}
               }
               pauseMenu.selected = 0;
               return;
            } catch (Exception e) {
               cleanup();
               vservMidlet = midlet;
               if (isEndInstanceRunning) {
                  return;
               }
               isEndInstanceRunning = true;
               configHashTable = new Hashtable<>();
               configHashTable.put("staticAdOnlyOnFailure", "false");
               configHashTable.put("zoneId", "YOUR_ZONE_ID");
               configHashTable.put("viewMandatory", "true");
               configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
               configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
               configHashTable.put("staticAdPosition", "0");
               configHashTable.put("staticAdTemplate", "staticAd_end.txt");
               configHashTable.put("showAds", "true");
               new VservManager(vservMidlet, configHashTable).showAtEnd();
               return;
            }
         }
         if ((settingsFlags & 0x1000) == 0 && ((settingsFlags & 0x4000) == 0 || loadStep <= 2)) {
            if ((settingsFlags & 0x4000) != 0 && loadStep == 1) {
               exitRequested = true;
               return;
            }
         } else if (currentMenu.flags != 25 && currentMenu.flags != 24 && currentMenu.flags != 20 && currentMenu.flags != 21 && currentMenu.flags != 22 && loadStep != 6 && introStage != 1) {
            pauseRequested = true;
            return;
         }
      }
   }

   private void handleKeys(int keys) {
      if (gameState != 1) {
         if (gameState == 3) {
            // Menu keys are ignored until splashProgress reaches 400.
            if (splashProgress >= 400) {
               // Mask 0x80 and 0x40 are the two soft keys; in pauseMode 4 either one just leaves
               // that mode, 0x40 also clearing the pause choice.
               if (pauseMode == 4 && (keys & 0x80) == 128) {
                  pauseMode = 0;
               } else if (pauseMode == 4 && (keys & 0x40) == 64) {
                  pauseMode = 0;
                  pauseChoice = 0;
               } else if ((keys & 0x40) == 64 && currentMenu == pauseMenu) {
                  pauseChoice = 2;
               } else if (currentMenu == pauseMenu && ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152)) {
                  switch (currentMenu.selected) {
                     case 0:
                        pauseChoice = 2;
                        break;
                     case 1:
                        openScreen(102);
                        pauseChoice = 3;
                        break;
                     case 3:
                        menuAction(keys);
                        break;
                     case 4:
                        openScreen(100);
                        pauseChoice = 1;
                        break;
                     default:
                        break;
                  }
               } else {
                  menuAction(keys);
               }
            }
         } else if (gameState == 7) {
            if ((keys & 0x80) != 128) {
               if ((keys & 0x40) == 64 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                  closeScreen(0);
               }
            } else {
               try {
                  resetInput();
                  openMainMenu();
               } catch (Exception e) {}
            }
         }
      } else {
         keyRepeatTime = 0;
         if ((keys & 0x80) == 128) {
            resetInput();
            openMainMenu();
         } else {
            inputMask |= keys;
         }
      }
      // Race states 4-6 forward keys to race handling after the menu logic above.
      if (gameState == 4 || gameState == 5 || gameState == 6) {
         handleRaceKeys(keys);
      }
   }

   private void update(int delta) {
      if (!pauseRequested && currentMenu != null) {
         int noSave;
         if (!hasSavedGame()) {
            noSave = 1;
         } else {
            noSave = 0;
         }
         // With no saved game the yes/no prompt is answered automatically with entry 1.
         if (currentMenu == yesNoMenu && noSave != 0) {
            currentMenu.selected = 1;
            confirmSelection();
            return;
         }
         // An empty name on a category 6 menu gets the default "Player" name; the name array needs
         // room for 7 chars including the terminator.
         if (currentMenu.category == 6 && nameIsEmpty()) {
            try {
               int i1;
               // fill in the default player name, terminated by a null char
               for (i1 = 0; i1 < "Player".length(); i1++) {
                  profile.name[i1] = "Player".charAt(i1);
               }
               profile.name[i1] = '\0';
               confirmSelection();
               return;
            } catch (Exception e) {}
         } else {
            elapsedTime += delta;
            this.frameDelta = delta;
            // scrollOffset decays toward zero by delta per frame from either sign, snapping to
            // zero once within delta.
            if (scrollOffset <= delta) {
               if (scrollOffset < -delta) {
                  scrollOffset += delta;
               } else {
                  scrollOffset = 0;
               }
            } else {
               scrollOffset -= delta;
            }
            // animPhase advances in 12-bit fixed point, 4096 per millisecond.
            animPhase += delta << 12;
            // The intro stage ends after 10 seconds of elapsed time.
            if (introStage == 1 && elapsedTime >= 10000) {
               changeState(136);
               introStage++;
               finishIntro();
               return;
            }
            if (introStage == 3) {
               if (introSoundPending) {
                  startMusic(291);
                  introSoundPending = false;
               }
               titleScroll += delta >> 1;
               // A pending menu transition applies only after the 2000 ms deadline set while
               // outside intro stage 3. Menus flagged 7 carry their selection over, menus flagged
               // 9 restore the profile's last index.
               if (transitionPending && transitionReady && transitionDeadline < elapsedTime && nextMenu != null) {
                  nextMenu.reset();
                  menuEnterTime = currentTime;
                  if (currentMenu.flags == 7) {
                     nextMenu.select(currentMenu.selected, false, false, false);
                  }
                  if (currentMenu.flags == 9) {
                     int lastIndex = profile.lastIndex;
                     restoringSelection = true;
                     nextMenu.select(lastIndex, false, false, false);
                     restoringSelection = false;
                  }
                  transitionPending = false;
                  transitionReady = false;
                  transitionDone = true;
               }
            } else {
               transitionDeadline = elapsedTime + 2000;
            }
            if (currentMenu.flags == 8) {
               // move the map view towards the selected track's position
               int i1 = trackPositions[currentMenu.selected << 1];
               // trackPositions holds x,y pairs in 16.16 fixed point; y is offset by 4 units
               // (262144). Each frame moves delta/512 of the remaining distance, e.g. delta 32
               // covers 1/16 of the gap.
               int i2 = delta * (trackPositions[(currentMenu.selected << 1) + 1] - 262144 - mapY) >> 9;
               int i3 = delta * (i1 - mapX) >> 9;
               int abs;
               if (Math.abs(i2) <= Math.abs(i3)) {
                  abs = Math.abs(i3);
               } else {
                  abs = Math.abs(i2);
               }
               // Zoom follows movement speed and eases back toward 1000 by 1/16 per frame.
               mapZoom += delta * (abs >> 15) - (mapZoom - 1000) >> 4;
               int i4;
               if (i2 <= 0) {
                  i4 = i2 - 200;
               } else {
                  i4 = i2 + 200;
               }
               int i5;
               if (i3 > 0) {
                  i5 = i3 + 200;
               } else {
                  i5 = i3 - 200;
               }
               // The ±200 bias guarantees progress, so a step of exactly zero distance still
               // moves; in effect movement applies whenever the raw step is non-zero or positive.
               if (Math.abs(i5) > 200) {
                  mapX += i5;
               }
               if (Math.abs(i4) > 200) {
                  mapY += i4;
               }
            }
            if (pauseMode < 3) {
               if (!countingDown) {
                  keyRepeatTime += delta;
                  if (pauseMode != 1) {
                     // Held direction keys auto-repeat after 400 ms; the repeated action resets
                     // the timer inside the called method.
                     if (keyRepeatTime > 400) {
                        byte keys = this.heldKeys;
                        if ((keys & 1) == 1 || (keys & 0x40000) == 262144) {
                           selectPrevious();
                           return;
                        }
                        if ((keys & 2) == 2 || (keys & 0x1000000) == 16777216) {
                           selectNext();
                           return;
                        }
                        if ((keys & 4) == 4 || (keys & 0x100000) == 1048576) {
                           decreaseVolume();
                           return;
                        }
                        if ((keys & 8) == 8 || (keys & 0x400000) == 4194304) {
                           increaseVolume();
                           return;
                        }
                     }
                  } else if (keyRepeatTime > 100) {
                     keyRepeatTime = 0;
                     if (((this.heldKeys & 1) == 1 || (this.heldKeys & 0x40000) == 262144) && countdownStep > 0) {
                        countdownStep--;
                        if (countdownStep < 0) {
                           countdownStep = 0;
                           return;
                        }
                     }
                  }
               } else {
                  // The countdown banner scrolls 4608/256 = 18 pixels per second; when it has
                  // moved its full width the next step starts, and after the last step the menu
                  // action fires.
                  int i1 = 4608 * delta / 1000;
                  countdownOffset -= i1;
                  if (countdownOffset >> 8 <= -countdownWidth) {
                     countdownOffset = 0;
                     countdownStep++;
                     if (countdownStep >= countdownSteps) {
                        countingDown = false;
                        menuAction(0);
                        return;
                     }
                  }
               }
            }
         }
      }
   }

   private void selectNext() {
      // Main menu navigation waits until the previous scroll animation has finished.
      if (!menuLocked && (scrollOffset == 0 || currentMenu != mainMenu)) {
         if ((currentMenu == mainMenu || currentMenu == trackMenu) && heldKeys == 2) {
            if (currentMenu != mainMenu) {
               if (currentMenu == trackMenu) {
                  int i = trackPositions[currentMenu.selected << 1] >> 16;
                  int i1 = trackPositions[(currentMenu.selected << 1) + 1] - 262144;
                  // On the track map, a held key only moves on once the map has reached the
                  // current track's position.
                  if (mapX >> 16 != i && mapY >> 16 != i1 >> 16) {
                     return;
                  }
                  keyRepeatTime = 0;
               }
            } else {
               if (keyRepeatTime < 400) {
                  return;
               }
               keyRepeatTime = 0;
            }
         }
         int found = 0;
         if (currentMenu == mainMenu && currentMenu.children[currentMenu.selected].enabled) {
            scrollOffset = 250;
         }
         // advance to the next selectable entry, wrapping around
         do {
            currentMenu.selected++;
            if (currentMenu.selected >= currentMenu.count) {
               currentMenu.selected = 0;
            }
            // An entry is selectable only if its flags are non-zero and it is enabled; track menus
            // accept disabled entries. If no child qualifies this loop never ends, so every menu
            // reached here must hold at least one entry with non-zero flags that is enabled or
            // sits in a track menu.
            if (currentMenu.children[currentMenu.selected].flags != 0 && (currentMenu.children[currentMenu.selected].enabled || currentMenu == trackMenu || currentMenu == trackSelectMenu)) {
               found = 1;
            }
         } while (found == 0);
         onSelectionChanged();
      }
   }

   private void selectPrevious() {
      if (!menuLocked && (scrollOffset == 0 || currentMenu != mainMenu)) {
         if ((currentMenu == mainMenu || currentMenu == trackMenu) && heldKeys == 1) {
            if (currentMenu != mainMenu) {
               if (currentMenu == trackMenu) {
                  int i = trackPositions[currentMenu.selected << 1] >> 16;
                  int i1 = trackPositions[(currentMenu.selected << 1) + 1] - 262144;
                  if (mapX >> 16 != i && mapY >> 16 != i1 >> 16) {
                     return;
                  }
                  keyRepeatTime = 0;
               }
            } else {
               if (keyRepeatTime < 400) {
                  return;
               }
               keyRepeatTime = 0;
            }
         }
         scrollOffset = -250;
         int found = 0;
         // step back to the previous selectable entry, wrapping around
         do {
            currentMenu.selected--;
            if (currentMenu.selected < 0) {
               currentMenu.selected = currentMenu.count - 1;
            }
            // Same selectability rule as selectNext; a menu with no qualifying entry would spin
            // here forever.
            if (currentMenu.children[currentMenu.selected].flags != 0 && (currentMenu.children[currentMenu.selected].enabled || currentMenu == trackMenu || currentMenu == trackSelectMenu)) {
               found = 1;
            }
         } while (found == 0);
         onSelectionChanged();
      }
   }
}
