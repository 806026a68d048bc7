/*
 * Holds a canvas's game state in public fields and drives its menu and race-result logic from it.
 * runMenuActions reads the selected child of currentMenu: colorBlue is the child index,
 * colliderRadius is a bitmask of actions, and coinCount2 is the action's parameter.
 * handleMenuResult applies a confirmed outcome, including sending any score or time that
 * prepareStage queued through pendingEvent and pendingLoad. handleKeyAction toggles bits in flags;
 * bits 0x40 to 0x200 are later read by setPaused and prepareStage to force a finishing position.
 * prepareStage computes the six-car rankings, cumulative per-slot sums, records and queued uploads
 * once a stage ends.
 */
package unnamed;
import com.ixtatec.wrc3d.WRC3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Command code for the worker thread, written by handleMenuResult before startThread (1 sends
     * a score, 9 sends a time); volatile so a write from one thread is seen by another.
     */
    public volatile int pendingCommand;
    public volatile boolean busy3;
    /**
     * Value sent with pendingCommand: a score for command 1 or a time for command 9.
     */
    public volatile int pendingAction;
    /**
     * Indexed by a ranking read from cellHits, which is always at least 1 here, to give points
     * added into counts; it needs an entry for every ranking up to 6.
     */
    public static final int[] palette;
    public static final int[] palette2;
    private static WRC3D app;
    public static float factor = 0.0F;
    public short[] indexArray;
    public int scoreOffset;
    /**
     * Bit set toggled by handleKeyAction; bits 0x40, 0x80, 0x100 and 0x200 force bufferSize and
     * the finishing position to 1, 2, 3 or 4, with the lowest set bit taking priority.
     */
    public int flags;
    /**
     * Bit 0x2000 forwards key codes to handleKey; bit 0x1000 lets key code 0x11 clear the stored
     * name.
     */
    public int cameraDistance;
    public boolean cameraReset;
    public boolean dirty;
    public boolean loaded;
    public Actor smallFont;
    public Actor largeFont;
    public boolean loading;
    public long startTime;
    public long lastTime;
    public short[] colorIndex;
    public boolean registered;
    public boolean busy2;
    public boolean active2;
    public int screenWidth;
    public int alarmLevel;
    public boolean finished2;
    public boolean loaded2;
    public boolean countdownDone;
    public boolean audioOn;
    public boolean entered;
    public int checkTimer;
    public boolean flagG;
    public boolean enabled;
    public String statusText;
    public Thread gameThread;
    public int baseValue;
    public int hudVisible;
    /**
     * Stage time, derived in prepareStage as animFrame minus 15100.
     */
    public int bestTime;
    public int currentRow;
    public boolean ready;
    public int bufferPos;
    public Mesh[] meshes;
    public PolygonMode backPolygonMode;
    public CompositingMode compositeModeAlt;
    public CompositingMode blendMode3;
    public Graphics3D graphics3D;
    public Camera camera;
    public int mode;
    public int animFrame;
    public int bestTimeIndex;
    public int bestTime2;
    public int clipHeight;
    public int bonusFlag;
    public int counter;
    public int bonusScore;
    public Transform transform;
    public Actor menuNode;
    public int frameCount;
    public int bestScore;
    public int cachedCount;
    public Actor profile;
    public Actor session;
    public int carSlotA;
    public int carSlotB;
    public int anchorX;
    public int anchorY;
    public int anchorZ;
    public int baseX;
    public int baseY;
    public int baseZ;
    public boolean autoDrive2;
    public int counter2;
    public int cursor2;
    public int offsetZ;
    public int dirtyCount;
    /**
     * Per-stage maximum of session.alongDist; prepareStage sums the first cellTotal entries into
     * scoreOffset.
     */
    public int[] rowCounts;
    public int[] counts;
    public int[] totalRankSums;
    /**
     * Flat table with six entries per stage, starting at childCount * 6, holding each car slot's
     * ranking; 0 or -1 marks a stage with no stored result.
     */
    public int[] cellHits;
    /**
     * 1-based finishing position of each of the six car slots, computed from times.
     */
    public int[] rankings;
    /**
     * Race time per car slot; slot 0 is the player and slots 1 to 5 are opponents.
     */
    public int[] times;
    /**
     * Car slot indices ordered by descending totalRankSums; 500000000 marks a free position while
     * the list is being built.
     */
    public int[] answers;
    public int currentPos;
    public int comboCount;
    /**
     * Slots 1 to 5 receive distinct opponent numbers 1 to 5, used to pick each opponent's time
     * from session.delays.
     */
    public int[] carOrder;
    public int bufferSize;
    public Actor[] cars;
    public int stageLimit;
    public int cellTotal;
    public String[] strings;
    public Actor exitNode;
    public int selectedItem;
    /**
     * Holds the recorded stage time, or 0; runMenuActions writes it once under action 0x80000 and
     * then clears it.
     */
    public int lives;
    public Actor actionGroup;
    public Actor currentMenu;
    public boolean transitioning;
    public int messageIndex;
    public Actor confirmNode;
    public Actor defaultActor;
    public Actor colorGroup;
    public Actor borderGroup;
    public Actor mainScreen;
    public Actor backgroundGroup;
    public Actor listMenu;
    public int textWidth;
    public int firstLine;
    public int textStep;
    public String currentText;
    public int focusIndex;
    public int clockMillis;
    public String pendingText2;
    public boolean hasDialog;
    public boolean exiting;
    public boolean needLogin;
    public int lastStage;
    public boolean pendingChange;
    public int pendingScore;
    public int pendingTime;
    public boolean pendingLoad;
    public boolean pendingEvent;
    public String[] menuLabels;
    public int soundOn;
    public int flags2;

    /**
     * While a text page is open, each call scrolls it. Otherwise it carries out the action bits of
     * the selected child of currentMenu. Several branches return early and skip the bits tested
     * after them, so the order of the tests matters.
     */
    private void runMenuActions() {
        if (transitioning) {
            // firstLine advances by textStep and is clamped to textWidth - textStep; with
            // textWidth 50 and textStep 10 it goes 10, 20, 30, 40 and then stays at 40.
            firstLine += textStep;
            if (firstLine > textWidth - textStep) {
                firstLine = textWidth - textStep;
            }
        } else {
            final Actor n1 = currentMenu.children[currentMenu.colorBlue];
            // Children with audioEnabled false take no action at all.
            if (n1.audioEnabled) {
                // Process actions.
                final int actions = n1.colliderRadius;
                if (actions == 1024) {
                    currentText = strings[12];
                    transitioning = true;
                    firstLine = 0x0;
                    textWidth = smallFont.countWrappedSentences(
                            currentText, 0x0,
                            currentText.length(),
                            screenWidth - 20,
                            0x0, 0x0, firstLine);
                }

                // These four bits are tested in priority order, and only the first one set is
                // acted on. 0x80000000 is the int sign bit, so that test also holds for a negative
                // mask.
                if ((actions & 0x4000000) == 0x4000000) {
                    startRequest(n1.coinCount2);
                } else {
                    if ((actions & 0x20000000) == 0x20000000) {
                        startRefresh();
                    } else {
                        if ((actions & 0x80000000) == 0x80000000) {
                            selectedItem = n1.coinCount2;
                            listMenu.code = indexToCode(n1.coinCount2);
                            openMenu(n1.coinCount2);
                        } else {
                            if ((actions & 0x10000000) == 0x10000000) {
                                // For 0x10000000, everything stops when the menu's colorRed is 20
                                // and lastStage is 0. With parameter 0 and setVibration(false)
                                // returning false, the page moves to currentMenu.nextNode and the
                                // view is reset.
                                if (currentMenu.colorRed == 20 && lastStage == 0) {
                                    return;
                                } else if (n1.coinCount2 == 0 && !setVibration(false)) {
                                    setPage(currentMenu.nextNode);
                                    resetView();
                                    return;
                                }
                            }
                        }
                    }
                }

                // From here on, each bit is tested independently of the others, and the tests run
                // in this order.
                if ((actions & 0x1) != 0) {
                    setSmallStatusMessage(0x9);
                }

                if ((actions & 0x2) != 0) {
                    refreshFocus();
                }

                if ((actions & 0x80) != 0) {
                    autoDrive2 = n1.coinCount2 == 0x0;
                }

                // For 0x20, the parameter is stored in profile.dragX and the cells and layout are
                // rebuilt. The first two actionGroup children are enabled and the third is
                // disabled. All 16 animValues and their total exitFrame are cleared, and the
                // profile is then persisted through save.
                if ((actions & 0x20) != 0) {
                    profile.dragX = (n1.coinCount2);
                    resetCells();
                    rebuildLayout();
                    actionGroup.children[0].audioEnabled = true;
                    actionGroup.children[1].audioEnabled = true;
                    actionGroup.children[2].audioEnabled = false;
                    for (int i = 0x0; i < 0x10; i++) {
                        profile.animValues[i] = 0;
                    }
                    profile.exitFrame =  0x0;
                    profile.save();
                }

                // The confirmation page will return to actionGroup instead of its earlier back
                // link.
                if ((actions & 0x100000) != 0x0) {
                    confirmNode.nextNode = actionGroup;
                }
                // Message 0x144 ends processing here; handleMenuResult tests messageIndex against
                // the same codes 0x144 and 0xb.
                if ((actions & 0x2000) != 0) {
                    setSmallStatusMessage(0x144);
                    return;
                }
                if ((actions & 0x1000) != 0) {
                    setSmallStatusMessage(0xb);
                }
                // For 0x8000, the level named by the parameter is loaded with altitudeOffset 0 and
                // colorRed 1. currentFrame becomes 0 when the parameter equals stageLimit and 3
                // otherwise.
                if ((actions & 0x8000) != 0) {
                    final int diff = 0 * 2 + n1.coinCount2;
                    session.loadLevel(n1.coinCount2, n1.coinCount2);
                    session.altitudeOffset = (0x0);
                    session.colorRed = (0x1);
                    if (diff != stageLimit) {
                        session.currentFrame = (0x3);
                    } else {
                        session.currentFrame = (0x0);
                    }
                    final char[][][] i = session.cellBuf;
                    final Actor session1 = session;
                }
                // Same as 0x8000 but with altitudeOffset 7 and currentFrame 0. altitudeOffset 7 is
                // the case where prepareStage computes six-car rankings.
                if ((actions & 0x200000) != 0) {
                    final int index = n1.coinCount2;
                    session.loadLevel(index, index);
                    session.altitudeOffset = 0x7;

                    session.colorRed = 0x1;
                    session.currentFrame = 0;
                    final char[][][] i = session.cellBuf;
                    final Actor session1 = session;
                }


                if ((actions & 0x4000) != 0) {
                    profile.dragX =  n1.coinCount2;
                }


                // On defaultActor, the selected index 0 to 6 picks the text page to open; any
                // other index leaves i at 0 and shows strings[0].
                if (currentMenu == defaultActor) {
                    transitioning = true;
                    int i = 0x0;
                    switch (currentMenu.colorBlue) {
                        case 0x0:
                            i = 0x6d;
                            break;
                        case 0x1:
                            i = 0x83;
                            break;
                        case 0x2:
                            i = 0x13d;
                            break;
                        case 0x3:
                            i = 0x13e;
                            break;
                        case 0x4:
                            i = 0x13f;
                            break;
                        case 0x5:
                            i = 0x140;
                            break;
                        case 0x6:
                            i = 0x141;
                            break;
                    }
                    currentText = strings[i];
                    firstLine = 0x0;
                    textWidth = smallFont.countWrappedSentences(
                            currentText, 0x0, currentText.length(),
                            screenWidth - 20, 0x0, 0x0, firstLine);
                }

                if ((actions & 0x400000) != 0) {
                    setStatusText(strings[0x5]);
                }
                // Timers are reset before switching to screen mode 0x2000.
                if ((actions & 0x8) != 0) {
                    resetTimers();
                    setScreenMode(0x2000);
                }

                // write time.
                if ((actions & 0x80000) != 0) {
                    String s = new String(profile.labelChars);

                    if (lives > 0) {
                        lives = 0;
                        profile.addTimeRecord(session.childCount,
                                bestTime,
                                s);
                        resetState(0x1001);
                        setPage(exitNode);
                        setPage(colorGroup);
                        return;
                    }
                }

                // Action 0x4 opens the child's nextNode and points its back link at the menu being
                // left. When needLogin is set and the menu being left is mainScreen, the back link
                // is actionGroup instead.
                if ((actions & 0x4) != 0) {
                    if (n1.nextNode != null) {
                        n1.nextNode.nextNode = currentMenu;

                        if (needLogin) {
                            if (currentMenu == mainScreen) {
                                n1.nextNode.nextNode = actionGroup;
                            }
                        }

                        setPage(n1.nextNode);

                        // Preselects the first cell whose bit in counter is clear, capped at
                        // cellTotal - 1. With counter 0b0111 and cellTotal 8, s is 3. With counter
                        // 0xffff (key code 0), s reaches 8 and is capped at 7.
                        if (currentMenu == colorGroup) {
                            int s = 0x0;
                            while ((counter & (0x1 << s)) != 0 && s < cellTotal) {
                                s++;
                            }

                            if (s >= cellTotal) {
                                s = cellTotal - 0x1;
                            }
                            currentMenu.colorBlue = s;
                        }

                        // The preselected cell is dirtyCount, capped to the last valid index
                        // cellTotal - 1.
                        if (currentMenu == borderGroup) {
                            int s = dirtyCount;
                            if (s >= cellTotal) {
                                s = cellTotal - 0x1;
                            }
                            currentMenu.colorBlue = s;
                        }
                    }
                }

                // While borderGroup is current, its back link is always reset to actionGroup.
                if (currentMenu == borderGroup) {
                    borderGroup.nextNode = actionGroup;
                    return;
                }
            }
        }
    }


    /**
     * Each call handles only one queued result and then returns. A queued score (pendingEvent) is
     * handled before a queued time (pendingLoad), so a stage that queued both needs two calls.
     * When nothing is queued, the call acts on the selected item's bits, on the menu's colorRed
     * and on messageIndex.
     */
    private void handleMenuResult() {
        final Actor n1 = currentMenu.children[currentMenu.colorBlue];
        int actions = n1.colliderRadius;

        if (pendingEvent) {
            pendingEvent = false;
            final int score = pendingScore;
            getCursorPos();

            // The send fields are written before startThread so the thread reads them. The thread
            // starts only when not exiting and hasDialog is set; the queued value is dropped
            // otherwise.
            if (!exiting) {
                busy3 = false;
                pendingChange = false;

                if (hasDialog) {
                    pendingAction = score;
                    pendingCommand = 0x1;
                    pendingText2 = null;
                    startThread();
                }
            }

            backgroundGroup.nextNode = currentMenu;
            setPage(backgroundGroup);
            return;
        } else if (pendingLoad) {
            pendingLoad = false;
            int i1 = pendingTime;
            // The stage label menuLabels[childCount] is sent along with the time.
            String s = menuLabels[session.childCount];
            getCursorPos();
            if (!exiting) {
                busy3 = false;
                pendingChange = false;

                if (hasDialog) {
                    pendingAction = i1;
                    pendingCommand = 0x9;
                    pendingText2 = s;
                    startThread();
                }
            }

            // The back link is not set when backgroundGroup is already current, so the page never
            // links back to itself.
            if (currentMenu != backgroundGroup) {
                backgroundGroup.nextNode = currentMenu;
            }
            setPage(backgroundGroup);
            return;
        }

        // MIDlet.platformRequest returns true when the MIDlet must exit before the request can be
        // served, so finished2 is set. Any exception, such as a URL the platform cannot handle, is
        // ignored.
        if ((actions & 0x400000) != 0) {
            stopScreen();
            try {
                if (((MIDlet) app).platformRequest(this.statusText)) {
                    finished2 = true;
                }
            } catch (Exception e) {
            }
        }

        // colorRed 0x14 resets the high scores and 0x15 resets the time table of selectedItem, the
        // index stored by action 0x80000000. Both are then persisted.
        switch (currentMenu.colorRed) {
            case 0x14:
                profile.initHighScores();
                profile.save();
                break;
            case 0x15:
                int v = selectedItem;
                profile.resetTimeTable(v);
                profile.save();
                break;
        }
        // Only the first matching branch of this chain runs.
        if ((actions & 0x4000) != 0) {
            profile.dragX =  n1.coinCount2;
            profile.save();
            refreshFocus();
            return;
        } else if (messageIndex == 0x144) {
            resetCounters();
            rebuildLayout();
            profile.save();
            return;
        } else if (messageIndex == 0xb) {
            deleteLanguageStore();
            resetTimers();
            for (int i = 0; i < 9; i++) {
                profile.chars[i] = 0x0;
            }

            profile.save();

            busy2 = false;
            resetToMap();
            currentMenu = actionGroup;
            focusIndex = 1;
            clockMillis = 0;
            setScreenMode(0x4000);
            return;
        } else if ((actions & 0x1) != 0) {
            finished2 = true;
            return;
        }
    }


    /**
     * Maps key code c to one action, and most codes toggle a single bit of flags. Bits 0x40 to
     * 0x200 can be set together; their readers use the lowest set bit. When cameraDistance has bit
     * 0x2000, codes 0x13 to 0x16 and all unmatched codes are also passed on to handleKey.
     */
    private void handleKeyAction(final int c) {
        if (c == 0x1) {
            // Adds 10000 to profile.extentQ each time the key is handled.
            profile.extentQ += 10000;
        } else if (c == 0x7) {
            if ((flags & 0x4) != 0) {
                flags &= (~0x4);
            } else {
                flags |= 0x4;
            }
        } else if (c == 0xb) {
            loading = !loading;
        } else if (c == 0x0) {
            counter = 0xffff;
            dirtyCount = cellTotal;
            rebuildLayout();
        } else if (c == 0x5) {
            if ((flags & 0x1) != 0) {
                flags &= (~0x1);
            } else {
                flags |= 0x1;
            }
        } else if (c == 0x8) {
            if ((flags & 0x8) != 0) {
                flags &= (~0x8);
            } else {
                flags |= 0x8;
            }
        } else if (c == 0x9) {
            if ((flags & 0x2) == 0) {
                flags |= 0x2;
            } else {
                flags &= (~0x2);
            }
        } else if (c == 0xc) {
            if (session.altitudeOffset != 0x7) {
                cars[0].setFinishTime(500000000, cars[0]);
            }
        } else if (c == 0xd) {
            this.currentPos = 0x0;
            this.comboCount = 0x0;
            cars[0].setTuning(profile.dragX);
        } else if (c == 0xe) {
            this.currentPos = 0x3;
            this.comboCount = 0x3;
            cars[0].setTuning(profile.dragX);
        } else if (c == 0xf) {
            this.currentPos = 0x6;
            this.comboCount = 0x6;
            cars[0].setTuning(profile.dragX);
        } else if (c == 0x10) {
            this.currentPos = 0x9;
            this.comboCount = 0x9;
            cars[0].setTuning(profile.dragX);
        } else if (c == 0x12) {
            if ((flags & 0x20) != 0) {
                flags &= (~0x20);
            } else {
                flags |= 0x20;
            }
        } else if (c == 0x13) {
            if ((flags & 0x40) != 0) {
                flags &= (~0x40);
            } else {
                flags |= 0x40;
            }
            if ((cameraDistance & 0x2000) != 0) {
                handleKey(c);
                return;
            }
        } else if (c == 0x14) {
            if ((flags & 0x80) != 0) {
                flags &= (~0x80);
            } else {
                flags |= 0x80;
            }
            if ((cameraDistance & 0x2000) != 0) {
                handleKey(c);
                return;
            }
        } else if (c == 0x15) {
            if ((flags & 0x100) != 0) {
                flags &= (~0x100);
            } else {
                flags |= 0x100;
            }
            if ((cameraDistance & 0x2000) != 0) {
                handleKey(c);
                return;
            }
        } else if (c == 0x16) {
            if ((flags & 0x200) != 0) {
                flags &= (~0x200);
            } else {
                flags |= 0x200;
            }
            if ((cameraDistance & 0x2000) != 0) {
                handleKey(c);
            }
        } else if (c == 0x17) {
            // Adds 5000 to alongDist, which prepareStage may copy into rowCounts as the stage's
            // maximum.
            this.session.alongDist += 5000;
        } else if ((cameraDistance & 0x2000) != 0) {
            handleKey(c);
        } else if ((cameraDistance & 0x1000) != 0 && c == 0x11) {
            for (int i = 0; i < 15; i++) {
                profile.charBuffer[i] = 0x0;
            }
            profile.save();
        }
    }


    /**
     * With state false, getSideOfTrack is cached once (cachedCount 0 means not yet cached, so a
     * result of 0 is fetched again next time). mode becomes 5, animFrame jumps ahead by 1000000,
     * and bufferSize becomes 6 for altitudeOffset 7 and 4 otherwise. Forced-position flags then
     * override bufferSize to 1 to 4, lowest bit first. With state true, gapB is clamped to
     * non-negative and animFrame is set to 6000. Only altitudeOffset 0, 6 or 7 then set bufferSize
     * to 1, copy colorRed into cars[0].boneCount and call beginPlay.
     */
    public final void setPaused(final boolean state) {
        if (!state) {
            if (this.cachedCount == 0) {
                this.bestTimeIndex = 0;
                this.cachedCount = getSideOfTrack();

            }
            setMode(0x5);
            this.animFrame += 1000000;

            if (session.altitudeOffset == 0x7) {
                this.bufferSize = 0x6;
            } else {
                this.bufferSize = 0x4;
            }

            if ((flags & 0x40) != 0) {
                this.bufferSize = 0x1;
            } else if ((flags & 0x80) != 0) {
                this.bufferSize = 0x2;
            } else if ((flags & 0x100) != 0) {
                this.bufferSize = 0x3;
            } else if ((flags & 0x200) != 0) {
                this.bufferSize = 0x4;
            }

        } else {
            if (session.gapB < 0) {
                session.gapB = 0;
            }
            this.animFrame = 6000;
            switch (session.altitudeOffset) {
                case 0x0:
                case 0x6:
                case 0x7:
                    bufferSize = 0x1;
                    cars[0].boneCount = (session.colorRed);
                    beginPlay();
                    break;
            }
        }
    }


    /**
     * Does nothing while advanceCounter returns true. Otherwise it finalizes the stage once: it
     * computes the time and rankings, updates records and queues results for handleMenuResult.
     */
    private void prepareStage() {
        if (!advanceCounter()) {
            releaseExtras();
            loadImages();
            if (0 == 1) {
                updateCheckpointState();
                return;
            }

            // Bonuses and both pending flags are cleared, so a result that is still queued from an
            // earlier stage is dropped.
            this.flagG = true;
            this.flags2 = (0x0);
            this.bonusFlag = (0x0);
            this.bonusScore = (0x0);
            pendingLoad = false;
            pendingEvent = false;
            cars[0].coinCount2 = (0x0);
            cars[0].healTicks = (0x0);
            // With animFrame 75100, bestTime is 60000.
            this.bestTime = this.animFrame - 15100;
            formatTime(this.bestTime);

            switch (session.altitudeOffset) {
                case 0x0:
                    // For altitudeOffset 0 in modes 5 and 6, bufferSize becomes currentFrame + 1.
                    if (mode == 5 || mode == 6) {
                        bufferSize = (session.currentFrame + 0x1);
                    }
                    break;
                case 0x7:
                    int index = 0x0;
                    // index is where this stage's six entries start in cellHits; stage 2 starts at
                    // 12.
                    index += session.childCount * 0x6;
                    final int collection = session.childCount;

                    boolean Main = mode == 5 || mode == 6;

                    // Slots 1 to 5 are cleared to -1 first, so slots not yet filled never count as
                    // clashes in the check below.
                    for (int i = 0x1; i < 0x6; i++) {
                        carOrder[i] = -0x1;
                    }

                    for (int i = 0x1; i < 0x6; i++) {
                        int i2 = 0x0;
                        // Each slot gets a random opponent 1 to 5. It is bumped by one, wrapping
                        // from 6 back to 1, until it differs from every other slot, and each bump
                        // restarts the scan at slot 1. If slot 1 holds 3 and slot 2 draws 3, slot
                        // 2 becomes 4.
                        carOrder[i] = (Math.abs(nextRandom())
                                % 5)
                                + 0x1;

                        while (i2 < 0x6) {
                            if ((carOrder[i] == carOrder[i2] && i2 != i)
                                    || carOrder[i] >= 0x6) {
                                carOrder[i] += 0x1;
                                if (carOrder[i] >= 0x6) {
                                    carOrder[i] = 0x1;
                                }
                                i2 = 0x1;
                            } else {
                                i2++;
                            }
                        }
                    }

                    // In modes 5 and 6 the player's time is 500000000, so the player ranks behind
                    // every opponent.
                    if (Main) {
                        times[0x0] = 500000000;
                    } else {
                        times[0x0] = bestTime;
                    }

                    for (int i = 0x1; i < 0x6; i++) {
                        times[i] = session.delays[carOrder[i] - 0x1];
                    }
                    // Equal times are split by adding 1 to the later slot, so every ranking is
                    // unique: 100, 100, 100 becomes 100, 101, 102.
                    for (int i = 0x0; i < 0x6; i++) {
                        for (int d = i + 0x1; d < 0x6; d++) {
                            if (times[i] == times[d]) {
                                times[d] += 0x1;
                            }
                        }
                    }

                    // The forced position comes from the lowest set bit among 0x40, 0x80, 0x100
                    // and 0x200, and -1 means none.
                    int set2 = -1;
                    if ((flags & 0x40) == 0) {
                        if ((flags & 0x80) == 0) {
                            if ((flags & 0x100) == 0) {
                                if ((flags & 0x200) != 0) {
                                    set2 = 0x4;
                                }
                            } else {
                                set2 = 0x3;
                            }
                        } else {
                            set2 = 0x2;
                        }
                    } else {
                        set2 = 0x1;
                    }

                    // A forced position replaces all times around bestTime. Slots below set2
                    // finish 1000 per slot ahead and the rest finish 1000 per slot behind. With
                    // set2 3 and bestTime 60000 the times are 60000, 59000, 58000, 63000, 64000,
                    // 65000, which puts the player third. Main is cleared so the result is
                    // recorded.
                    if (set2 != -1) {
                        Main = false;
                        times[0x0] = bestTime;
                        int set3 = 0x1;
                        while (set3 < set2) {
                            times[set3] = bestTime - set3 * 1000;
                            set3++;
                        }
                        while (set3 < 0x6) {
                            times[set3] = bestTime + set3 * 1000;
                            set3++;
                        }
                    }

                    for (int i = 0x0; i < 0x6; i++) {
                        // A ranking is 1 plus the number of strictly smaller times; in the example
                        // above the player's ranking is 1 + 2 = 3.
                        int ranking = 0x1;
                        for (int d = 0x0; d < 0x6; d++) {
                            if (times[i] > times[d]) {
                                ranking += 0x1;
                            }
                        }
                        rankings[i] = ranking;
                    }

                    // Unforced runs in modes 5 and 6 stop here, so nothing is stored and no later
                    // step of this case runs.
                    if (Main) {
                        break;
                    }

                    // The stored results are kept when the new ranking is no better than a real
                    // stored one (neither 0 nor -1) and the stage is not the one dirtyCount points
                    // at. For example, a stored 2 is kept against a new 3.
                    boolean case1 = true;
                    if (rankings[0x0] >= cellHits[index] && cellHits[index] != 0x0 && cellHits[index] != -0x1 && session.childCount != dirtyCount) {
                        case1 = false;
                    }
                    if (case1) {
                        // rowCounts keeps the highest alongDist for the stage, and scoreOffset is
                        // recomputed as the total over cellTotal stages.
                        if (session.alongDist > rowCounts[collection]) {
                            rowCounts[collection] = session.alongDist;
                        }

                        scoreOffset = 0x0;
                        for (int i = 0x0; i < cellTotal; i++) {
                            scoreOffset = scoreOffset
                                    + rowCounts[i];
                        }

                        for (int i = 0x0; i < 0x6; i++) {
                            cellHits[index + i] = (rankings[i]);
                        }

                        // bufferSize becomes the player's ranking for this stage.
                        this.bufferSize = (cellHits[index]);

                        for (int i = 0x0; i < 0x6; i++) {
                            counts[i] = 0x0;
                        }

                        // Each slot's points are summed over all stages through palette, counting
                        // only rankings above 0, so stages with no result add nothing.
                        for (int i = 0x0; i < 0x6; i++) {
                            for (int d = 0x0; d < cellTotal; d++) {
                                final int i4 = cellHits[d * 0x6 + i];
                                if (i4 > 0x0) {
                                    final int i3 = palette[i4];
                                    counts[i] += i3;
                                }
                            }
                        }
                        for (int i = 0x0; i < 0x6; i++) {
                            totalRankSums[i] = 0x0;
                        }
                        for (int i = 0x0; i < 0x6; i++) {
                            for (int d = 0x0; d < cellTotal; d++) {
                                totalRankSums[i] = totalRankSums[i]
                                        + counts[d
                                        * 0x6 + i];
                            }
                        }
                        for (int i = 0x0; i < 0x6; i++) {
                            this.answers[i] = 500000000;
                        }
                        // insert each index into the list sorted by descending sum
                        for (int i = 0x0; i < 0x6; i++) {
                            int i3 = 0x0;
                            while (i3 < 0x6) {
                                if (answers[i3] == 500000000
                                        || totalRankSums[i] > totalRankSums[answers[i3]]) {
                                    int i4 = i3;
                                    i4 = (0x6 - 0x1);
                                    while (i4 > i3) {
                                        answers[i4] = answers[i4 - 0x1];
                                        i4--;
                                    }
                                    answers[i3] = (i);
                                    i3 = 0x6;
                                } else {
                                    i3++;
                                }
                            }
                        }
                    }

                    // dirtyCount never stays below childCount + 1 after a six-car stage.
                    if (dirtyCount < session.childCount + 0x1) {
                        dirtyCount = session.childCount + 0x1;
                    }

                    // Both branches reset the car slots, the anchors (to baseX, baseY, baseZ) and
                    // the counters, and bestScore takes cursor2 either way. profile.saveGame runs
                    // only when cursor2 is lower than the previous bestScore.
                    if (bestScore > cursor2) {

                        bestScore = cursor2;
                        cars[0].saveState();
                        carSlotB = 0x0;
                        anchorX = 0x0;
                        anchorY = 0x0;
                        anchorZ = 0x0;
                        anchorX = baseX;
                        anchorY = baseY;
                        anchorZ = baseZ;
                        profile.saveGame(session.childCount);
                        carSlotA = 0x0;
                        this.counter2 = 0x0;
                        cursor2 = 0x0;
                        offsetZ = 0x0;
                    } else {
                        bestScore = cursor2;
                        cars[0].saveState();
                        carSlotB = 0x0;
                        anchorX = 0x0;
                        anchorY = 0x0;
                        anchorZ = 0x0;
                        anchorX = baseX;
                        anchorY = baseY;
                        anchorZ = baseZ;
                        carSlotA = 0x0;
                        this.counter2 = 0x0;
                        cursor2 = 0x0;
                        offsetZ = 0x0;
                    }
                    break;
                case 0x6:
                    break;
            }

            stopScreen();
            // Sound event 409 plays for a bufferSize of 1 outside modes 5 and 6, and 400 plays
            // otherwise; both need soundOn > 0.
            if (bufferSize == 1 && mode != 5 && mode != 6) {
                if (soundOn > 0) {
                    dispatchEvent(409, false);
                }
            } else {
                if (soundOn > 0) {
                    dispatchEvent(400, false);
                }
            }

            lives = 0x0;
            boolean liveModes = mode == 0x5 || mode == 0x6;

            // Times are recorded only outside modes 5 and 6, and not when needLogin and exiting
            // are both set.
            if (!liveModes && (!needLogin || !exiting)) {
                lives = 0x0;

                // adds the time.
                if (profile.findRangeIndex(session.childCount, bestTime) >= 0) {
                    if (bestTime < 0x0) {
                        bestTime = 0x1;
                    }
                    lives = bestTime;

                    String name = new String(profile.charBuffer);
                    String label = new String(profile.labelChars);

                    // trim off unnecessary spaces.
                    name = name.trim();
                    label = label.trim();

                    final int ns = name.length();
                    final int ls = label.length();

                    // The name from charBuffer is used first, and labelChars only when that name
                    // is empty; with both empty nothing is written.
                    if (ns > 0 || session.altitudeOffset == 0x7) {
                        if (ns > 0) {
                            profile.addTimeRecord(session.childCount, lives, name);
                        } else if (ls > 0) {
                            profile.addTimeRecord(session.childCount, lives, label);
                        }
                    }

                    // For altitudeOffset 7, lives keeps the time only when needLogin is set and
                    // not exiting; otherwise it is cleared so runMenuActions does not record it
                    // again.
                    if (session.altitudeOffset == 0x7) {
                        if (needLogin && !exiting) {
                        } else {
                            lives = 0x0;
                        }
                    }
                }
            }

            if (session.altitudeOffset == 0x7 && (!needLogin || !exiting) && !liveModes) {
                // calculate bonus
                final int collection = session.childCount;
                int i2 = 0x8ca0;
                int i3 = bestTime / 0xa;
                if (i2 - i3 > profile.animValues[collection]) {
                    int i4 = 0x0;
                    profile.animValues[collection] = i2 - i3;
                    profile.exitFrame = 0x0;
                    while (i4 < 0x10) {
                        profile.exitFrame += profile.animValues[i4];
                        i4++;
                    }
                    profile.save();
                }

                final int score = profile.exitFrame;
                final String label = new String(profile.labelChars);

                // The score record is added only when dirtyCount has reached cellTotal.
                if (dirtyCount == cellTotal) {
                    profile.addScoreRecord(score, label);
                }
            }

            // pendingTime and pendingScore are always updated, but the flags that make
            // handleMenuResult send them are set only when not exiting. The score is queued only
            // for altitudeOffset 7.
            if (!liveModes) {
                pendingTime = bestTime;
                if (!exiting) {
                    pendingLoad = true;
                }

                if (session.altitudeOffset == 0x7) {
                    pendingScore = profile.exitFrame;
                    if (!exiting) {
                        pendingEvent = true;
                    }
                }
            }

            // Persists the profile changes made above in one final call.
            profile.save();

            // Mode 6 ends with bonusFlag 3 instead of the 0 set at the start.
            if (mode == 0x6) {
                this.flags2 = (0x0);
                this.bonusFlag = (0x3);
            }
        }
    }


}
