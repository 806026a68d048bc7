/*
 * Routes key presses, passed as an int bitmask, through several menu and screen state machines
 * whose state lives entirely in public fields. handlePhase steps attemptCount through a start-up
 * sequence. It hands input to handleInput when attemptCount is 6, and to handleInput2 while
 * disposed is set. handleInput2 drives the paged menus, choosing behaviour from focusIndex, mode2
 * and currentMenu.colorRed. updateMenuState walks a results flow keyed by bonusFlag and gated by
 * flags2. Bits are tested with mask compares, and pairs such as 1 and 0x40000, or 0x100 and
 * 0x200000, are often treated as one key.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;

/**
 * All three input methods read and write the fields below directly, so a value set in one method
 * steers branches in another; bonusFlag and currentMenu.colorRed are shared this way between
 * handleInput2 and updateMenuState.
 */
public final class GameCanvas extends Canvas implements Runnable {
  public volatile int inputState;
  /**
   * Read by updateMenuState at index indexOffset + 1 onward; the counting loop there stops only at
   * the first entry greater than totalScore.
   */
  public int[] scoreThresholds;
  public static float fadeLevel = 0.0F;
  public short[] vertexIndices;
  public int totalScore;
  public int stageCount;
  public int[] valueTable;
  public int cameraDistance;
  public boolean active;
  public Actor rootNode;
  public int tick;
  public long startTime;
  public VertexArray[] vertexArrays;
  public short[] colorIndex;
  public boolean enabled;
  public int counter;
  public boolean dirty;
  public boolean loaded;
  public int mode;
  public int phase;
  public boolean hasSaved;
  public boolean showHud;
  public boolean paused;
  public int angle;
  public int bestTime;
  public Transform worldTransform;
  public Mesh[] meshes;
  public PolygonMode frontPolygonMode;
  public PolygonMode backPolygonMode;
  public CompositingMode compositingModeBlend;
  public CompositingMode blendMode3;
  public Graphics3D graphics3D;
  public Camera camera;
  public float[] matrix;
  public float[] normals;
  /**
   * Set to 1 or 2 by the mode2 == 1 branch of handleInput2, and 0 otherwise; a matching value
   * keeps itemCode from being cleared when focus moves.
   */
  public byte state;
  public short itemCode;
  public int lineCount;
  public int queuePos;
  public int linesPerPage;
  /**
   * Selects the screen handled by updateMenuState; the values 0, 1 and 3 to 11 each have their own
   * branch, and any other value falls through to the shared confirm and scroll code.
   */
  public int bonusFlag;
  public boolean started;
  public boolean stopped;
  public int stepCount;
  public Actor lastActor;
  public Actor session;
  /**
   * Bounds scrollOffset from below: updateMenuState keeps scrollOffset within [-scrollY2, 0].
   */
  public int scrollY2;
  public int dirtyCount;
  public int[] times;
  /**
   * Index into scoreThresholds that only grows in updateMenuState, apart from being clamped to 8
   * when it reaches 9 or more on the way to screen 9.
   */
  public int indexOffset;
  public int comboFlag;
  public boolean resumeAvailable;
  public int cellTotal;
  public int progressStep;
  /**
   * Step counter for handlePhase: steps 0 and 1 wait for progressStep >= 3000, step 2 is a
   * five-row picker, step 4 is a yes/no choice, and step 6 hands off to handleInput.
   */
  public int attemptCount;
  public int cursorRow;
  public String[] texts;
  public Actor exitNode;
  public int lives;
  public Actor bodyGroup;
  public Actor pageFD;
  public Actor bottomGroup;
  public Actor actionGroup;
  public Actor currentMenu;
  /**
   * Chooses the handleInput2 sub-mode: 4, 5 and 1 have their own branches, and any other value
   * runs the general menu navigation.
   */
  public byte mode2;
  /**
   * Set when the down key opens a description text for certain menus; the next 0x40 press clears
   * it instead of calling refreshFocus.
   */
  public boolean transitioning;
  public boolean disposed;
  public byte prevStateCode;
  public int scrollPos;
  public Actor confirmNode;
  public Actor fontGroupA;
  public Actor defaultActor;
  public Actor colorGroup;
  public Actor borderGroup;
  public Actor backNode;
  public Actor defaultItem;
  public Actor optionGroup;
  public boolean blinkOn;
  public int textWidth;
  public int firstLine;
  public int textStep;
  public String currentText;
  public boolean centered;
  public int focusIndex;
  public int scrollOffset;
  public boolean exiting;
  public boolean needLogin;
  public boolean pendingLoad;
  public boolean pendingEvent;
  public int alarmLevel;
  /**
   * Compared against 400 and 10000 before updateMenuState accepts input; every screen change in
   * the shown code zeroes it, so the gate applies afresh on the new screen.
   */
  public int flags2;

  /**
   * Consumes only the 0x80 bit while disposed is set, clearing the flag; otherwise focusIndex 1
   * advances loading and focusIndex 3 runs menu input, and any other focusIndex ignores the keys.
   */
  private void handleInput2(int keys) {
    if (this.disposed && (keys & 0x80) == 128) {
      this.disposed = false;
      return;
    }
    if (!this.disposed) {
      // Either confirm bit moves focusIndex from 1 to 2, after releaseImage2 and resetTimers run,
      // and then calls stepLoading.
      if (this.focusIndex == 1 && ((keys & 0x200000) == 2097152 || (keys & 0x100) == 256)) {
        this.releaseImage2(136);
        this.resetTimers();
        this.focusIndex++;
        this.stepLoading();
      } else if (this.focusIndex == 3) {
        // The colorRed checks below act as gates that swallow keys for particular pages; none of
        // them apply in mode2 4.
        if (this.mode2 != 4) {
          // With bonusFlag 11 on a colorRed 20 page, every key except 0x80 is ignored, and 0x80
          // returns to actionGroup and clears bonusFlag.
          if (this.bonusFlag == 11 && this.currentMenu.colorRed == 20) {
            if ((keys & 0x80) == 128) {
              this.setPage(this.actionGroup);
              this.bonusFlag = 0;
              return;
            }
            return;
          }
          // A colorRed 24 page reacts only to the 0x40 bit.
          if (this.currentMenu.colorRed == 24 && (keys & 0x40) != 64) {
            return;
          }
          if (this.currentMenu.colorRed == 20 || this.currentMenu.colorRed == 24
              || this.currentMenu.colorRed == 22 || this.currentMenu.colorRed == 25
              || this.currentMenu.colorRed == 21) {
            // For these pages, input is dropped while isIdle() holds and exiting is false; a
            // colorRed 22 page also drops the 0x40 bit.
            if (this.isIdle() && !this.exiting
                || this.currentMenu.colorRed == 22 && (keys & 0x40) == 64) {
              return;
            }
            if (this.currentMenu.colorRed == 25 && (keys & 0x80) == 128) {
              int previousPos = this.queuePos;
              // Pages forward by at most linesPerPage lines, stopping before lineCount -
              // linesPerPage - 1. Example: lineCount 20 and linesPerPage 5 give a limit of 14, so
              // queuePos 10 becomes 14.
              for (int step = 0; step < this.linesPerPage; step++) {
                if (this.queuePos < this.lineCount - this.linesPerPage - 1) {
                  this.queuePos++;
                }
              }
              // An unchanged queuePos means the last page was already shown, so 0x80 then leaves
              // the page instead of scrolling.
              if (previousPos == this.queuePos) {
                if (!this.pendingLoad) {
                  if (this.bonusFlag == 11) {
                    this.setPage(this.pageFD);
                    this.currentMenu.colorRed = 20;
                    // When advanceMenu(false) returns false, control falls back to the nextNode of
                    // the current menu and the view is reset.
                    if (!this.advanceMenu(false)) {
                      this.setPage(this.currentMenu.nextNode);
                      this.resetView();
                      return;
                    }
                    return;
                  }
                  this.refreshFocus();
                  return;
                }
                this.queuePos = 0;
                this.setStatusText(this.texts[279]);
                return;
              }
              return;
            }
            if (this.currentMenu.colorRed == 25 && (keys & 0x40) == 64) {
              return;
            }
          }
          // On a colorRed 22 page, 0x80 calls refreshFocus twice in a row.
          if ((keys & 0x80) == 128 && this.currentMenu.colorRed == 22) {
            this.refreshFocus();
            this.refreshFocus();
            return;
          }
          // Pages with colorRed 20 or 21 pass only the 0x40 bit on to the handling below.
          if ((this.currentMenu.colorRed == 20 || this.currentMenu.colorRed == 21)
              && (keys & 0x40) != 64) {
            return;
          }
        }
        int fire = keys & 0x80;
        // A 0x80 press on a colorRed 20 page while not exiting skips all of the handling below.
        if (fire != 128 || this.currentMenu.colorRed != 20 || this.exiting) {
          if (this.currentMenu.colorRed == 25) {
            if (((keys & 1) == 1 || (keys & 0x40000) == 262144) && this.queuePos > 0) {
              this.queuePos--;
            }
            // Keeps a five-line window inside lineCount. Example: lineCount 8 lets queuePos reach
            // at most 2, since 2 + 5 < 8 but 3 + 5 is not.
            if (((keys & 2) == 2 || (keys & 0x1000000) == 16777216)
                && this.lineCount > 5 && this.queuePos + 5 < this.lineCount) {
              this.queuePos++;
            }
          }
          if (this.mode2 != 4) {
            if (this.mode2 != 5) {
              if (this.mode2 != 1) {
                // A menu whose posX2 is 6 takes all of its input through handleInput3 and skips
                // the general navigation.
                if (this.currentMenu.posX2 == 6) {
                  this.handleInput3(keys);
                  return;
                }
                // scrollPos is only ever moved between 0 and 1 here, by the 4 and 8 bit pairs.
                if (((keys & 4) == 4 || (keys & 0x100000) == 1048576) && this.scrollPos < 1) {
                  this.scrollPos++;
                }
                if (((keys & 8) == 8 || (keys & 0x400000) == 4194304) && this.scrollPos > 0) {
                  this.scrollPos--;
                }
                if (((keys & 1) == 1 || (keys & 0x40000) == 262144) && this.firstLine > 0) {
                  this.firstLine--;
                }
                // firstLine stays below textWidth - textStep. Example: textWidth 10 and textStep 4
                // stop firstLine at 6.
                if (((keys & 2) == 2 || (keys & 0x1000000) == 16777216)
                    && this.textWidth > 0
                    && this.firstLine + this.textStep < this.textWidth) {
                  this.firstLine++;
                }
                // Either vertical key clears itemCode. The down key also loads a description for
                // some menus, resetting the firstLine step just made above.
                if ((keys & 1) != 1 && (keys & 0x40000) != 262144) {
                  if ((keys & 2) == 2 || (keys & 0x1000000) == 16777216) {
                    // exitNode and confirmNode pick their text from texts 243 to 248 by colorBlue
                    // 0 to 5, while colorGroup and borderGroup use a separate list for colorBlue 0
                    // to 7. Other colorBlue values leave currentText as it was, but transitioning
                    // is still set.
                    if (this.currentMenu != this.colorGroup
                        && this.currentMenu != this.borderGroup) {
                      if ((this.currentMenu == this.exitNode
                          || this.currentMenu == this.confirmNode) && !this.transitioning) {
                        switch (this.currentMenu.colorBlue) {
                          case 0:
                            this.currentText = this.texts[243];
                            break;
                          case 1:
                            this.currentText = this.texts[244];
                            break;
                          case 2:
                            this.currentText = this.texts[245];
                            break;
                          case 3:
                            this.currentText = this.texts[246];
                            break;
                          case 4:
                            this.currentText = this.texts[247];
                            break;
                          case 5:
                            this.currentText = this.texts[248];
                            break;
                          default:
                            break;
                        }
                        this.firstLine = 0;
                        this.transitioning = true;
                      }
                    } else if (!this.transitioning) {
                      switch (this.currentMenu.colorBlue) {
                        case 0:
                          this.currentText = this.texts[215];
                          break;
                        case 1:
                          this.currentText = this.texts[217];
                          break;
                        case 2:
                          this.currentText = this.texts[218];
                          break;
                        case 3:
                          this.currentText = this.texts[222];
                          break;
                        case 4:
                          this.currentText = this.texts[223];
                          break;
                        case 5:
                          this.currentText = this.texts[225];
                          break;
                        case 6:
                          this.currentText = this.texts[226];
                          break;
                        case 7:
                          this.currentText = this.texts[230];
                          break;
                        default:
                          break;
                      }
                      this.firstLine = 0;
                      this.transitioning = true;
                    }
                    this.itemCode = 0;
                  }
                } else {
                  this.itemCode = 0;
                }
                // For the six menus listed, the horizontal keys change alarmLevel and the vertical
                // keys move focus; every other menu moves focus with the horizontal keys.
                if ((keys & 4) == 4 || (keys & 0x100000) == 1048576) {
                  if (this.currentMenu != this.defaultItem && this.currentMenu != this.fontGroupA
                      && this.currentMenu != this.defaultActor
                      && this.currentMenu != this.bottomGroup
                      && this.currentMenu != this.optionGroup
                      && this.currentMenu != this.bodyGroup) {
                    this.moveFocusPrev();
                    if (this.state != 1) {
                      this.itemCode = 0;
                    }
                  } else {
                    this.lowerAlarm();
                  }
                }
                if ((keys & 8) == 8 || (keys & 0x400000) == 4194304) {
                  if (this.currentMenu != this.defaultItem && this.currentMenu != this.fontGroupA
                      && this.currentMenu != this.defaultActor
                      && this.currentMenu != this.bottomGroup
                      && this.currentMenu != this.optionGroup
                      && this.currentMenu != this.bodyGroup) {
                    this.moveFocusNext();
                    if (this.state != 2) {
                      this.itemCode = 0;
                    }
                  } else {
                    this.raiseAlarm();
                  }
                }
                if (((keys & 1) == 1 || (keys & 0x40000) == 262144)
                    && (this.currentMenu == this.defaultItem
                        || this.currentMenu == this.fontGroupA
                        || this.currentMenu == this.defaultActor
                        || this.currentMenu == this.bottomGroup
                        || this.currentMenu == this.optionGroup
                        || this.currentMenu == this.bodyGroup)) {
                  this.moveFocusPrev();
                  if (this.state != 1) {
                    this.itemCode = 0;
                  }
                }
                if (((keys & 2) == 2 || (keys & 0x1000000) == 16777216)
                    && (this.currentMenu == this.defaultItem
                        || this.currentMenu == this.fontGroupA
                        || this.currentMenu == this.defaultActor
                        || this.currentMenu == this.bottomGroup
                        || this.currentMenu == this.optionGroup
                        || this.currentMenu == this.bodyGroup)) {
                  this.moveFocusNext();
                  if (this.state != 2) {
                    this.itemCode = 0;
                  }
                }
                // mode2 is never 4 in this branch, so any confirm bit runs the menu actions.
                if (fire == 128
                    || ((keys & 0x100) == 256 || (keys & 0x200000) == 2097152)
                        && this.mode2 != 4) {
                  this.runMenuActions();
                }
                // A 0x40 press first closes a description opened by the down key; only when none
                // is open does it call refreshFocus.
                if ((keys & 0x40) == 64) {
                  if (!this.transitioning) {
                    this.refreshFocus();
                  } else {
                    this.transitioning = false;
                  }
                }
                // Runs after runMenuActions, so the status text 279 is set after the menu action
                // has already been taken.
                if (fire == 128 && this.pendingLoad) {
                  this.setStatusText(this.texts[279]);
                  return;
                }
              } else {
                boolean closeMenu = false;
                // Without centered, each call records the vertical key in state, using 1 for up, 2
                // for down and 0 for neither, and the 0 case also clears itemCode. With centered
                // set, the menu closes on the first call.
                if (!this.centered) {
                  if ((keys & 1) != 1 && (keys & 0x40000) != 262144) {
                    if ((keys & 2) != 2 && (keys & 0x1000000) != 16777216) {
                      this.state = 0;
                      this.itemCode = 0;
                    } else {
                      this.state = 2;
                    }
                  } else {
                    this.state = 1;
                  }
                } else {
                  closeMenu = true;
                }
                if (closeMenu || (keys & 0x40) == 64 || fire == 128) {
                  this.clearMenu();
                  // Closing this menu also sets cameraDistance to 4096.
                  this.cameraDistance = 4096;
                  return;
                }
              }
            } else {
              if (fire == 128 || (keys & 0x40) == 64 || (keys & 0x100) == 256
                  || (keys & 0x200000) == 2097152) {
                int previousLine = this.firstLine;
                for (int step = 0; step < 0; step++) {
                  if (this.firstLine < this.textWidth - 0 - 1) {
                    this.firstLine++;
                  }
                }
                if (previousLine != this.firstLine) {
                  return;
                }
                // Leaving the text view restores the mode saved in prevStateCode and clears
                // blinkOn.
                this.mode2 = this.prevStateCode;
                if (this.blinkOn) {
                  this.blinkOn = false;
                }
              }
              if (((keys & 1) == 1 || (keys & 0x40000) == 262144) && this.firstLine > 0) {
                this.firstLine--;
              }
              // Scrolling down stops at textWidth - 1, and returns at once so no further key in
              // the same mask is handled.
              if (((keys & 2) == 2 || (keys & 0x1000000) == 16777216)
                  && this.textWidth > 0 && this.firstLine < this.textWidth - 1) {
                this.firstLine++;
                return;
              }
            }
          } else {
            // mode2 is 4 inside this branch, so only the 0x80 bit passes this test; the 0x40 bit
            // instead ends the mode through processEvents. Both paths reset mode2 to 0 first.
            if (fire == 128 || ((keys & 0x100) == 256 || (keys & 0x200000) == 2097152)
                && this.mode2 != 4) {
              this.mode2 = 0;
              this.handleMenuResult();
              return;
            }
            if ((keys & 0x40) == 64) {
              this.mode2 = 0;
              this.processEvents();
              return;
            }
          }
        }
      }
    }
  }

  /**
   * Input at any step other than 6 is handled here; once attemptCount passes 10, every key is
   * ignored unless disposed is set.
   */
  private void handlePhase(int keys) {
    if (this.attemptCount != 6) {
      if (this.disposed) {
        this.handleInput2(keys);
        return;
      }
      // Steps 0 and 1 ignore keys until progressStep reaches 3000, while steps 2 to 10 accept them
      // at once.
      if (this.attemptCount <= 10 && (this.progressStep >= 3000 || this.attemptCount >= 2)) {
        if (this.attemptCount == 2) {
          // Confirming step 2 applies cursorRow through setLanguage and applyLocale, stores it with
          // saveLanguage, and zeroes progressStep and flags2 before advancing.
          if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
            this.setLanguage(this.cursorRow);
            applyLocale(this.cursorRow);
            this.saveLanguage();
            this.progressStep = 0;
            this.flags2 = 0;
            this.attemptCount++;
            return;
          }
          // cursorRow stays in 0 to 4. When both horizontal keys are held and cursorRow is above
          // 0, the left key wins; the vertical keys then move the row again and return.
          if ((keys & 4) != 4 && (keys & 0x100000) != 1048576 || this.cursorRow <= 0) {
            if (((keys & 8) == 8 || (keys & 0x400000) == 4194304) && this.cursorRow < 4) {
              this.cursorRow++;
            }
          } else {
            this.cursorRow--;
          }
          if (((keys & 1) == 1 || (keys & 0x40000) == 262144) && this.cursorRow > 0) {
            this.cursorRow--;
            return;
          }
          if (((keys & 2) == 2 || (keys & 0x1000000) == 16777216) && this.cursorRow < 4) {
            this.cursorRow++;
            return;
          }
        } else if (this.attemptCount != 4) {
          // Only the 0x100 and 0x200000 bits advance these steps; 0x80 does not.
          if ((keys & 0x200000) == 2097152 || (keys & 0x100) == 256) {
            this.progressStep = 0;
            this.flags2 = 0;
            this.attemptCount++;
            // Step 2 is skipped when isCatalogReady() is true. Example: step 1 advances to 2 and
            // then straight to 3.
            if (this.attemptCount == 2 && this.isCatalogReady()) {
              this.flags2 = 0;
              this.attemptCount++;
            }
            // Step 10 is never shown: step 9 advances to 10 and then to 11, which the gate above
            // rejects.
            if (this.attemptCount == 10) {
              this.flags2 = 0;
              this.attemptCount++;
            }
          }
        } else {
          if ((keys & 0x80) == 128) {
            // Accepting keeps a positive airTime as the alarm level; otherwise both values become
            // 5 and the profile is reset.
            if (this.lastActor.airTime > 0) {
              this.alarmLevel = this.lastActor.airTime;
            } else {
              this.alarmLevel = 5;
              this.lastActor.airTime = 5;
              this.lastActor.save();
            }
            this.hasSaved = true;
            this.progressStep = 0;
            this.flags2 = 0;
            this.attemptCount++;
            return;
          }
          // Declining zeroes alarmLevel and airTime, clears hasSaved and resets the profile before
          // advancing.
          if ((keys & 0x40) == 64) {
            this.alarmLevel = 0;
            this.progressStep = 0;
            this.flags2 = 0;
            this.flags2 = 0;
            this.attemptCount++;
            this.hasSaved = false;
            this.lastActor.airTime = 0;
            this.lastActor.save();
            return;
          }
        }
      }
      return;
    }
    this.handleInput(keys);
  }

  /**
   * Handles key presses on the result screens that bonusFlag selects; each screen either changes
   * bonusFlag, moves to a menu page through resetState(4097) and setPage, or falls through to the
   * shared confirm and scroll code at the end.
   */
  private void updateMenuState(int keys) {
    // Input needs flags2 of at least 400, and screen 1 with showHud set needs at least 10000.
    // Example: flags2 500 is enough on screen 3 but not on screen 1 while showHud is true.
    if (this.flags2 >= 400 && (this.flags2 >= 10000 || !this.showHud || this.bonusFlag != 1)) {
      int screen = this.bonusFlag;
      // On screen 0, a key without a confirm bit falls through to the shared scroll code below.
      if (screen == 0
          && ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152)) {
        this.onResultConfirmed();
      } else {
        if (screen != 7) {
          if (screen != 10) {
            if (screen != 9) {
              if (screen != 6) {
                if (screen != 8) {
                  if (screen != 3) {
                    if (screen != 5) {
                      if (screen == 4) {
                        // Screen 4 checks 0x40 first, so a mask holding both 0x40 and a confirm
                        // bit calls resetState(4097) and then resetLevel.
                        if ((keys & 0x40) == 64) {
                          this.resetState(4097);
                        }
                        if ((keys & 0x80) != 128 && (keys & 0x100) != 256
                            && (keys & 0x200000) != 2097152) {
                          return;
                        }
                        this.resetLevel();
                        return;
                      }
                      if (screen == 1) {
                        if ((keys & 0x40) != 64) {
                          if ((keys & 0x80) == 128 || (keys & 0x100) == 256
                              || (keys & 0x200000) == 2097152) {
                            // A pending load overrides name entry: the screen goes to exitNode and
                            // queues text 279.
                            if (this.pendingLoad) {
                              this.resetState(4097);
                              this.setPage(this.exitNode);
                              this.queueText(279);
                              return;
                            }
                            String name = new String(this.lastActor.charBuffer);
                            String altName = new String(this.lastActor.altCharBuffer);
                            String trimmedName = name.trim();
                            String trimmedAltName = altName.trim();
                            int length = trimmedName.length();
                            int altLength = trimmedAltName.length();
                            // The name from charBuffer is preferred. altCharBuffer is used only
                            // when altitudeOffset is 7 and the first name is blank. Either record
                            // stores lives as its value, and lives is then zeroed.
                            if (length > 0 || this.session.altitudeOffset == 7) {
                              if (length <= 0) {
                                if (altLength > 0) {
                                  this.lastActor.addTimeRecord(this.session.childCount, this.lives,
                                      trimmedAltName);
                                }
                              } else {
                                this.lastActor.addTimeRecord(this.session.childCount, this.lives,
                                    trimmedName);
                              }
                              this.lives = 0;
                              this.resetState(4097);
                              this.setPage(this.exitNode);
                              return;
                            }
                            // With needLogin set, nothing is done here, so control reaches the
                            // shared confirm block below. The name there is still blank and
                            // needLogin is true, so it ends at exitNode, or at actionGroup when
                            // altitudeOffset is 7.
                            if (!this.needLogin) {
                              if (this.lives <= 0) {
                                this.lives = 0;
                                this.resetState(4097);
                                this.setPage(this.exitNode);
                              } else {
                                this.resetState(4097);
                                this.setPage(this.backNode);
                              }
                            }
                          }
                        } else {
                          this.resetLevel();
                        }
                      } else if (screen == 11) {
                        if ((keys & 0x80) != 128 && (keys & 0x100) != 256
                            && (keys & 0x200000) != 2097152) {
                          return;
                        }
                        // Screen 11 clears the cells and profile, then enables audio only on the
                        // third child of actionGroup, so actionGroup must have at least three
                        // children.
                        this.resetCells();
                        this.lastActor.flags = 0;
                        this.lastActor.save();
                        this.refreshProgress();
                        this.resetState(4097);
                        this.actionGroup.children[0].audioEnabled = false;
                        this.actionGroup.children[1].audioEnabled = false;
                        this.actionGroup.children[2].audioEnabled = true;
                        if (this.pendingEvent) {
                          this.queueText(286);
                          return;
                        }
                        // With no event or load pending, the pageFD menu gets colorRed 20 and
                        // actionGroup as nextNode, which handleInput2 uses to return to
                        // actionGroup.
                        if (!this.pendingLoad) {
                          this.setPage(this.pageFD);
                          this.currentMenu.colorRed = 20;
                          this.currentMenu.nextNode = this.actionGroup;
                          return;
                        }
                        this.queueText(279);
                        return;
                      }
                    } else {
                      // Screen 5 checks 0x40 before the confirm bits, so both in one mask run
                      // resetLevel and then the confirm path.
                      if ((keys & 0x40) == 64) {
                        this.resetLevel();
                      }
                      if ((keys & 0x80) == 128 || (keys & 0x100) == 256
                          || (keys & 0x200000) == 2097152) {
                        this.stopScreen();
                        if (this.alarmLevel > 0) {
                          this.dispatchEvent(406, false);
                        }
                        this.flags2 = 0;
                        // Confirming screen 5 records whether play can continue and moves to
                        // screen 1.
                        this.resumeAvailable = this.canContinue();
                        this.bonusFlag = 1;
                        return;
                      }
                    }
                  } else if ((keys & 0x40) == 64) {
                    // Screen 3 reacts only to 0x40; any other key reaches the shared code below.
                    this.resetLevel();
                  }
                } else if (this.times[0] != 500000000) {
                  // On screen 8, a full count (dirtyCount equal to cellTotal) leads to screen 11;
                  // otherwise confirm opens borderGroup and queues text 286 or 279 if an event or
                  // load is pending. When times[0] holds 500000000, confirm opens borderGroup with
                  // no text.
                  if (this.dirtyCount == this.cellTotal) {
                    if ((keys & 0x80) == 128 || (keys & 0x100) == 256
                        || (keys & 0x200000) == 2097152) {
                      this.flags2 = 0;
                      this.bonusFlag = 11;
                      return;
                    }
                  } else if ((keys & 0x80) == 128 || (keys & 0x100) == 256
                      || (keys & 0x200000) == 2097152) {
                    this.resetState(4097);
                    this.setPage(this.borderGroup);
                    if (this.pendingEvent) {
                      this.queueText(286);
                      return;
                    }
                    if (this.pendingLoad) {
                      this.queueText(279);
                      return;
                    }
                    return;
                  }
                } else if ((keys & 0x80) == 128 || (keys & 0x100) == 256
                    || (keys & 0x200000) == 2097152) {
                  this.resetState(4097);
                  this.setPage(this.borderGroup);
                  return;
                }
              } else if ((keys & 0x80) == 128 || (keys & 0x100) == 256
                  || (keys & 0x200000) == 2097152) {
                // Screen 6 moves to screen 8, and screens 9 and 10 below both move to screen 6,
                // each resetting scrollOffset and flags2.
                this.scrollOffset = 0;
                this.flags2 = 0;
                this.bonusFlag = 8;
                return;
              }
            } else if ((keys & 0x80) == 128 || (keys & 0x100) == 256
                || (keys & 0x200000) == 2097152) {
              this.scrollOffset = 0;
              this.flags2 = 0;
              this.bonusFlag = 6;
              return;
            }
          } else if ((keys & 0x80) == 128 || (keys & 0x100) == 256
              || (keys & 0x200000) == 2097152) {
            this.scrollOffset = 0;
            this.flags2 = 0;
            this.bonusFlag = 6;
            return;
          }
        } else if ((keys & 0x80) == 128 || (keys & 0x100) == 256
            || (keys & 0x200000) == 2097152) {
          // comboFlag is rebuilt from 0 on each confirm. Example: with indexOffset 0, thresholds
          // 100, 200 and 300 at indices 1 to 3, and totalScore 250, two entries pass, giving
          // comboFlag 2 and indexOffset 2.
          this.scrollOffset = 0;
          this.flags2 = 0;
          this.comboFlag = 0;
          // Count how many score thresholds the total has passed
          while (this.scoreThresholds[this.indexOffset + 1] <= this.totalScore) {
            this.indexOffset++;
            this.comboFlag++;
          }
          // When dirtyCount differs from cellTotal, any passed threshold leads to screen 9 and
          // none leads to screen 10; when they are equal, screen 6 is shown instead.
          if (this.dirtyCount != this.cellTotal) {
            if (this.comboFlag > 0) {
              this.stopScreen();
              if (this.alarmLevel > 0) {
                this.dispatchEvent(406, false);
              }
              // The clamp runs only on the way to screen 9 and keeps indexOffset at most 8.
              if (this.indexOffset >= 9) {
                this.indexOffset = 8;
              }
              this.bonusFlag = 9;
              this.lastActor.save();
              return;
            }
            this.bonusFlag = 10;
            return;
          }
          this.scrollOffset = 0;
          this.flags2 = 0;
          this.bonusFlag = 6;
          return;
        }
        // Reached by any screen whose branch above did not return, including screen values with no
        // branch of their own and screen 1 when needLogin is set.
        if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
          if (!this.pendingLoad) {
            // Unlike screen 1, this record stores bestTime rather than lives and reads only
            // charBuffer.
            String s = new String(this.lastActor.charBuffer).trim();
            if (s.length() <= 0) {
              // A blank name goes back to backNode only while lives remain and no login is needed;
              // otherwise it goes to actionGroup when altitudeOffset is 7, or to exitNode.
              if (this.lives > 0 && !this.needLogin) {
                this.resetState(4097);
                this.setPage(this.backNode);
                return;
              }
              this.resetState(4097);
              if (this.session.altitudeOffset == 7) {
                this.setPage(this.actionGroup);
                return;
              }
              this.setPage(this.exitNode);
              return;
            }
            this.lastActor.addTimeRecord(this.session.childCount, this.bestTime, s);
            this.resetState(4097);
            if (this.session.altitudeOffset == 7) {
              this.setPage(this.actionGroup);
              return;
            }
            this.setPage(this.exitNode);
            return;
          }
          // A pending load skips name handling altogether and queues text 279 on exitNode.
          this.resetState(4097);
          this.setPage(this.exitNode);
          this.queueText(279);
          return;
        }
        // The vertical keys scroll by 10 within [-scrollY2, 0]. Example: scrollY2 25 gives -10,
        // -20 and then -25 on three down presses.
        if ((keys & 1) != 1 && (keys & 0x40000) != 262144) {
          if ((keys & 2) == 2 || (keys & 0x1000000) == 16777216) {
            int minOffset = -this.scrollY2;
            this.scrollOffset -= 10;
            if (this.scrollOffset < minOffset) {
              this.scrollOffset = minOffset;
              return;
            }
          }
        } else {
          // The up key moves scrollOffset back toward 0 and never above it.
          this.scrollOffset += 10;
          if (this.scrollOffset > 0) {
            this.scrollOffset = 0;
            return;
          }
        }
      }
    }
  }
}
