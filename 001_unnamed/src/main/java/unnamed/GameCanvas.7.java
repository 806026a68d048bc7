/*
 * Loads the game once and then runs its main loop, driven by run on its own thread. The first pass
 * of run sets up graphics, the palette, the full-screen size and a packed int table read from
 * /data.bin. It then reads or rewrites a saved config record, starts the game and shows this
 * canvas. After that, run repeats update, repaint and sleep until finished2 or loaded2 ends it.
 * loadResources must run before buildActors, because it creates the four activeActors and the
 * helper actor that buildActors and clearScreen then configure for the current stage. setMode
 * stores a new mode and performs the setup that mode needs. The loop polls the public flags
 * audioOn, dirty, pauseRequested, finished2 and gameOver on every pass, so they can be set from
 * other code between frames.
 */
package unnamed;

import com.ixtatec.wrc3d.VservManager;
import com.ixtatec.wrc3d.WRC3D;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Canvas that also supplies the Runnable body in run, so loading and the frame loop both happen
 * away from the caller that starts the thread.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public short[] edgeTable;
    private static WRC3D app;
    public static float fadeLevel = 0.0F;
    public static boolean started;
    public boolean running;                     // true while resources are being loaded
    public Actor displayManager;
    public long lastTime;
    /**
     * Milliseconds the last frame took to draw; run subtracts it from a 16 ms frame budget to
     * choose how long to sleep.
     */
    public long renderTime;
    public TriangleStripArray[] stripArrays;
    public long startTime2;                     // time of the previous frame update
    public boolean shown;
    public boolean ready;
    public boolean soundLoaded;                 // set once the one-time initialization has run
    public int screenWidth;
    public int screenHeight;
    public boolean finished2;                   // set when the game should end
    public boolean loaded2;                     // leaves the main loop
    public boolean dirty;                       // request to resume from the suspended state
    public boolean audioOn;                     // suspended state
    public boolean pauseRequested;              // request to switch sound off while suspended
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public boolean hasSaved;
    public boolean loaded;
    public boolean finished;
    public String statusText;
    /**
     * Reset to 0 when loading ends and incremented once per loop pass, including passes that skip
     * the repaint.
     */
    public int frameCounter;
    public int idleCounter;
    public int eventTimer;
    public int cursor;
    public int cameraY;
    public int keepAliveTimer;
    public int connectTimer;
    public CompositingMode compositeModeAlt;
    /**
     * Holds the argument of setMode truncated to a byte, so values outside -128..127 wrap.
     */
    public int mode;
    public int timer2;
    public int progress;
    public int indexCount;
    public int avgSegmentLength;
    public short[] indexData;
    public int autoDrive;
    /**
     * Two textures made from a_flash1.png and a_flash2.png in loadResources.
     */
    public Image2D[] flashImages;
    public int blinkTimer;
    public int blinkInterval;
    public boolean blinking;
    public Mesh[] meshes2;
    /**
     * Filled by loadResources from a resource frame, with each stored short multiplied by 8 before
     * it is kept.
     */
    public int[] indexBuffer2;                  // 7 ints per box: x1, x2, y1, y2, centre x, centre y, squared extent
    public int blockedFlag;                     // number of boxes in indexBuffer2
    public int bonusCount2;
    public int bonusScore;
    public Actor meshGroups2;
    public Actor defaultActor;
    public Actor lastActor;
    public int carSlotA;
    public int carSlotB;
    public int anchorX;
    public int anchorY;
    public int anchorZ;
    public int baseX;
    public int baseY;
    public int baseZ;
    public boolean autoDrive2;
    public byte[] byteBuffer;
    public int counter2;
    public int cursor2;
    public int offsetZ;
    public Actor cameraKart;
    public int[] checkpointTimes;               // nearest track point of each checkpoint
    /**
     * Four 3D sprites built from pointer_01.png to pointer_04.png; all four share one Appearance.
     */
    public Sprite3D[] models;
    public Actor[] listNodesA;
    public int timeRemaining;
    public Actor[] listNodesB;
    public Actor[] actorPool;
    public int checkpointCount;
    /**
     * Three ints per checkpoint; setMode(1) uses the first two as x and y in units 16 times finer
     * than the track points.
     */
    public int[] checkpointData;
    public int extraCount;
    /**
     * Index 0 holds the player's car; clearScreen fills indices 1 to 5 by counting on from it
     * modulo 6.
     */
    public int[] carOrder;
    /**
     * Per-slot car choice for opponents; buildActors replaces -1 with a random 0 or 1.
     */
    public int[] opponentCars;
    public Actor[] activeActors;
    public int stageIdOne;
    public int stageIdTwo;
    public int stageIdThree;
    public int[] palLUTs;
    /**
     * Three ints per extra entry, set by buildActors to 1, 500000000 and 0.
     */
    public int[] checkpointTimes2;
    public int checkState;
    public int nextCheckpoint;
    public int introTimer;
    public int stageIdFour;
    public int stageIdFive;
    public Actor currentMenu;
    public boolean transitioning;
    public Actor menuActor;
    public Actor defaultItem;
    public int focusIndex;
    /**
     * Big-endian ints unpacked from /data.bin, one per four bytes of its payload.
     */
    public int[] spriteData;
    public int alarmLevel;
    public int flags2;
    public Actor hudActor;
    public boolean gameOver;                    // skips the next repaint when set
    public boolean initDone;

    /**
     * Settings passed to VservManager when the end screen is shown; rebuilt each time that screen
     * is started.
     */
    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    /**
     * Set before the end screen is created so that a second finished2 check in the same run
     * returns instead of creating another.
     */
    static boolean isEndInstanceRunning;

    // ═══════════ Resource Generation & Setup (MIDlet) ═══════════

    private void buildActors() {
        try {
            // A dataIndex of -1 skips both reads, so palLUTs and extraCount keep whatever values
            // they already had.
            int dataIndex = lastActor.dataIndex;
            if (dataIndex != -1) {
                palLUTs = readIntArray(dataIndex);
                extraCount = readIndexed(dataIndex);
            }

            // One triple per extra entry; with extraCount 0 the array is empty and the loop does
            // nothing.
            checkpointTimes2 = new int[extraCount * 3];
            for (int i = 0; i < extraCount; i++) {
                checkpointTimes2[i * 3 + 0] = 1;
                checkpointTimes2[i * 3 + 1] = 500000000;
                checkpointTimes2[i * 3 + 2] = 0;
            }

            // All four cars start marked finished, with tuning 0 and a palette slot chosen by the
            // stage's childCount; stages one and five share slot 1, stage three uses 3, stage four
            // uses 2, and any other stage uses 0.
            for (int i = 0; i < 4; i++) {
                activeActors[i].reset(i);
                activeActors[i].setVertexIndices(indexData, indexCount, avgSegmentLength);
                activeActors[i].finished = true;
                activeActors[i].setTuning(0);
                if (lastActor.childCount == stageIdOne || lastActor.childCount == stageIdFive) {
                    activeActors[i].setPaletteSlot(1);
                } else if (lastActor.childCount == stageIdThree) {
                    activeActors[i].setPaletteSlot(3);
                } else if (lastActor.childCount == stageIdFour) {
                    activeActors[i].setPaletteSlot(2);
                } else {
                    activeActors[i].setPaletteSlot(0);
                }
            }

            // The camera kart is reset with -1 rather than a slot number, but it shares the same
            // track vertex indices as the cars.
            cameraKart.reset(-1);
            cameraKart.setVertexIndices(indexData, indexCount, avgSegmentLength);

            int i2 = activeActors[0].segmentCount / 3;

            // An altitudeOffset of 7 loads the saved game for this stage and hands car setup to
            // clearScreen; any other value sets up a race against opponents here.
            if (lastActor.altitudeOffset == 7) {
                if (true) {
                    defaultActor.loadGame(lastActor.childCount);
                }
                clearScreen();
            } else {
                activeActors[0].active2 = true;
                activeActors[0].finished = false;
                activeActors[0].accelRate = 200;

                // Every choice starts at -1, so the player's entry always falls back to
                // defaultActor.dragX below.
                int[] iArr = new int[5];
                for (int i3 = 0; i3 < 5; i3++) {
                    iArr[i3] = -1;
                }

                for (int i4 = 0; i4 < 4; i4++) {
                    activeActors[i4].finished = true;
                }
                if (iArr[0] == -1) {
                    iArr[0] = defaultActor.dragX;
                }
                // Only values up to 255 index frameTable; larger values clear the frame, and the &
                // 255 below keeps only the low byte for configure and setTuning.
                if (iArr[0] <= 255) {
                    activeActors[0].audioOutput.setFrame(defaultActor.frameTable[iArr[0]]);
                } else {
                    activeActors[0].audioOutput.clearFrame();
                }
                activeActors[0].audioOutput.configure(iArr[0] & 255, false, false, false);
                activeActors[0].setTuning(iArr[0] & 255);

                activeActors[0].active2 = true;
                activeActors[0].finished = false;
                activeActors[0].accelRate = 200;

                // Opponents run from slot 1 to currentFrame, so currentFrame must stay below the
                // length of activeActors (4) and of opponentCars. Each one is placed two segments
                // before the end of its own track.
                for (int i5 = 1; i5 < lastActor.currentFrame + 1; i5++) {
                    resetCar(i5, activeActors[i5].segmentCount - 2);
                }
                for (int i6 = 1; i6 < lastActor.currentFrame + 1; i6++) {
                    activeActors[i6].active2 = false;
                    activeActors[i6].finished = false;

                    // A preset opponentCars entry is used as given; -1 is replaced by a random 0
                    // or 1.
                    int nextInt = iArr[i6] = opponentCars[i6];
                    if (nextInt == -1) {
                        nextInt = Math.abs(nextRandom()) % 2;
                        iArr[i6] = nextInt;
                    }
                    if (nextInt > 255) {
                    }
                    int i7 = 200;
                    activeActors[i6].audioOutput.clearFrame();

                    activeActors[i6].audioOutput.configure(iArr[i6] & 255, false, true, false);
                    activeActors[i6].setTuning(iArr[i6] & 255);

                    // Later slots lose less speed, because the factor is (256 - (4 - slot) * 8) /
                    // 256: 232/256 for slot 1, 240/256 for slot 2 and 248/256 for slot 3.
                    activeActors[i6].baseSpeed = (activeActors[i6].baseSpeed * (256 - ((4 - i6) << 3))) >> 8;
                    // A second per-stage factor out of 256 follows: 220 on stages two and three,
                    // 200 otherwise. For example, a baseSpeed of 1000 in slot 1 becomes
                    // 1000*232>>8 = 906, then 906*220>>8 = 778.
                    if (lastActor.childCount == stageIdTwo) {
                        i7 = 220;
                    } else if (lastActor.childCount == stageIdFour) {
                        i7 = 200;
                    } else if (lastActor.childCount == stageIdThree) {
                        i7 = 220;
                    }
                    activeActors[i6].baseSpeed = (activeActors[i6].baseSpeed * i7) >> 8;

                    // Each opponent gets a collision radius of 4000, a look-ahead of 1000 and a
                    // brake factor raised to 13/8 of its value, truncated by the shift.
                    activeActors[i6].collisionRadius = 5000 - 1000;
                    activeActors[i6].brakeFactor = (activeActors[i6].brakeFactor * 13) >> 3;
                    activeActors[i6].lookAhead = 2048 - 1048;
                }
            }
        } catch (Exception e) {
        }
    }

    private void loadResources() {
        // An exception at any step leaves the remaining steps undone, with no report.
        try {
            int i;
            lastActor.alongDist = 0;
            checkState = 1;

            Appearance appearance = new Appearance();
            // One Appearance with compositeModeAlt is shared by all four pointer sprites, so
            // changing it later affects every one of them.
            appearance.setCompositingMode(compositeModeAlt);
            for (i = 0; i < 4; i++) {
                String str;
                switch (i) {
                    case 0:
                        str = "pointer_01.png";
                        break;
                    case 1:
                        str = "pointer_02.png";
                        break;
                    case 2:
                        str = "pointer_03.png";
                        break;
                    default:
                        str = "pointer_04.png";
                        break;
                }

                Image image2 = loadImage(str);
                // Format 100 is Image2D.RGBA in M3G, so each pointer keeps its alpha channel.
                models[i] = new Sprite3D(false, new Image2D(100, image2), appearance);
            }

            flashImages = new Image2D[2];

            flashImages[0] = createTexture("a_flash1.png");
            flashImages[1] = createTexture("a_flash2.png");

            blinkTimer = 0;
            blinkInterval = 0;
            blinking = false;
            cameraY = 0;

            // activeActors must already be an array of at least four entries; only its elements
            // are created here.
            for (i = 0; i < 4; i++) {
                activeActors[i] = new Actor(this, false);
            }

            for (i = 0; i < 1; i++) {
                listNodesA[i] = new Actor(this, false);
            }

            // Both arrays of six are created empty; their elements stay null here.
            listNodesB = new Actor[6];
            actorPool = new Actor[6];

            // The single helper actor is reset with -20, snapped to its nearest waypoint, and
            // given a tuning of -2. It is then set as finished, airborne and disabled, with
            // several of its parameters fixed at 100.
            for (i = 0; i < 1; i++) {
                listNodesA[i].reset(-20);
                listNodesA[i].setVertexIndices(indexData, indexCount, avgSegmentLength);
                listNodesA[i].findNearestWaypoint();
                listNodesA[i].finished = true;
                listNodesA[i].airborne3 = true;
                listNodesA[i].setTuning(-2);

                listNodesA[i].fadeTimer = 100;
                listNodesA[i].radiusB = 100;
                listNodesA[i].dampingA = 100;
                listNodesA[i].chaseRange = 100;
                listNodesA[i].accelRate = 100;
                listNodesA[i].disabled = true;

            }

            // The box table is read only when the stage names a model path and a frame index.
            if (lastActor.label != null && lastActor.boneCount != -1) {
                String modelPath = lastActor.label;
                int modelIdx = lastActor.boneCount;

                if (modelIdx != -1 && modelPath != null) {
                    if (meshes2 != null) {
                        meshes2 = null;
                    }
                    if (this.indexBuffer2 != null) {
                        this.indexBuffer2 = null;
                    }

                    meshes2 = loadMeshes(modelPath);
                    int frame = getFrame(modelIdx);

                    // The first value in the frame is the box count; four shorts per box follow,
                    // in the order x1, x2, y1, y2.
                    blockedFlag = readChar(frame);

                    this.indexBuffer2 = new int[blockedFlag * 7];

                    for (i = 0; i < blockedFlag; i++) {
                        // Each short is multiplied by 8 by the left shift before it is stored.
                        int i2 = readShort(frame) << 3;
                        int i3 = readShort(frame) << 3;
                        int i4 = readShort(frame) << 3;
                        int i5 = readShort(frame) << 3;

                        this.indexBuffer2[i * 7 + 0] = i2;
                        this.indexBuffer2[i * 7 + 1] = i3;
                        this.indexBuffer2[i * 7 + 2] = i4;
                        this.indexBuffer2[i * 7 + 3] = i5;
                        // centre of the box
                        this.indexBuffer2[i * 7 + 4] = i3 + i2 >> 1;
                        this.indexBuffer2[i * 7 + 5] = i5 + i4 >> 1;

                        // squared size of the box, scaled down
                        int i8 = i3 - i2 >> 8;
                        int i9 = i5 - i4 >> 8;
                        this.indexBuffer2[i * 7 + 6] = i8 * i8 + i9 * i9;
                    }
                    // The frame is released only after all of its boxes have been read.
                    releaseImage(modelIdx);
                }
            }

        } catch (Exception e) {
        }

    }

    /**
     * Sets up the player car and the camera kart from carOrder for the saved-game path of
     * buildActors; the opponent slots are not configured here.
     */
    private void clearScreen() {
        int i = 0;
        activeActors[i].active2 = true;
        activeActors[i].finished = false;
        activeActors[i].accelRate = 200;
        for (int i2 = 0; i2 < 4; i2++) {
            activeActors[i2].finished = true;
        }
        // Any negative entry, not only -1, falls back to defaultActor.dragX.
        if (carOrder[i] < 0) {
            carOrder[i] = defaultActor.dragX;
        }
        if (carOrder[i] <= 255) {
            activeActors[i].audioOutput.setFrame(defaultActor.frameTable[carOrder[i]]);
            // The camera kart gets the same frame as the player car, so it matches that car's
            // appearance.
            cameraKart.audioOutput.setFrame(defaultActor.frameTable[carOrder[i]]);
        } else {
            activeActors[i].audioOutput.clearFrame();
        }
        activeActors[i].audioOutput.configure(carOrder[i] & 255, false, false, false);
        activeActors[i].setTuning(carOrder[i] & 255);
        activeActors[0].active2 = true;
        activeActors[0].finished = false;
        activeActors[0].accelRate = 200;
        // Example: carOrder[0] = 4 fills slots 1 to 5 with 5, 0, 1, 2, 3, so every car index from
        // 0 to 5 appears once.
        for (int i3 = 1; i3 < 6; i3++) {
            carOrder[i3] = (carOrder[0] + i3) % 6;
        }
        // The camera kart is configured and enabled using the player's car value.
        cameraKart.audioOutput.configure(carOrder[i], false, false, false);
        cameraKart.audioOutput.setEnabled(true);
        cameraKart.setTuning(carOrder[i] & 255);
        if (true) {
            // These three counters start from zero each time this runs.
            this.counter2 = 0;
            this.cursor2 = 0;
            this.offsetZ = 0;
        }
        if (false) {
            timer2 = 0;
            cameraKart.finished = true;
            char[][][] recording = activeActors[i].recording;
            activeActors[i].blinking = true;
            activeActors[i].idleTimer = 0;
            activeActors[i].accelRate = 200;
            activeActors[i].finished = false;
            char[][][] recording2 = activeActors[i].recording;
            activeActors[i].disabled = false;
            activeActors[i].ended = false;
            activeActors[i].idleTimer = 0;

            this.carSlotA = 0;
            this.carSlotB = 0;
            this.anchorX = this.baseX;
            this.anchorY = this.baseY;
            this.anchorZ = this.baseZ;
            for (int i4 = 0; i4 < 5; i4++) {
                actorPool[i4].ended = false;
            }
        } else if (autoDrive != 0 && autoDrive2) {
            cameraKart.accelRate = 200;
            cameraKart.finished = false;
            char[][][] recording3 = cameraKart.recording;
            cameraKart.disabled = false;
            cameraKart.ended = true;
            cameraKart.idleTimer = 0;

            this.carSlotA = 0;
            this.carSlotB = 0;
            this.anchorX = this.baseX;
            this.anchorY = this.baseY;
            this.anchorZ = this.baseZ;
        }
    }

    public final void run() {
        try {
            // Loading runs only on the first call; initDone keeps later calls from loading again.
            if (!initDone) {
                // While running is true the loop below does not call updateGame.
                running = true;
                try {
                    if (!soundLoaded) {
                        initGraphics();
                        initPalette();
                        setFullScreenMode(true);
                        screenWidth = getWidth();
                        screenHeight = getHeight();
                        clipX = 0;
                        clipY = 0;
                        clipWidth = screenWidth;
                        clipHeight = screenHeight;
                        hudActor = new Actor(this);
                        DataInputStream dataInputStream = null;
                        try {
                            // The resource starts with a byte count; its payload is read as count
                            // / 4 big-endian ints. For example, a count of 12 gives 3 ints. Any
                            // bytes past a multiple of 4 are read but not unpacked.
                            dataInputStream = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
                            int readInt = dataInputStream.readInt();
                            spriteData = new int[(readInt >> 2)];
                            byte[] bArr = new byte[readInt];
                            int i = readInt >> 2;
                            dataInputStream.readFully(bArr);
                            for (int i2 = 0; i2 < i; i2++) {
                                int i3 = (i2 << 2);
                                spriteData[i2] = ((bArr[i3] << 24) | ((bArr[i3 + 1] & 255) << 16) | ((bArr[i3 + 2] & 255) << 8) | (bArr[i3 + 3] & 255));
                            }
                        } finally {
                            if (dataInputStream != null) {
                                dataInputStream.close();
                            }
                        }

                        // Defaults are set before the stored record is read, so a missing or
                        // unreadable record still leaves defined values.
                        cursor = 0;
                        requestRestart();
                        byte[] bArr2 = new byte[96];
                        int[] iArr = new int[24];
                        RecordStore recordStore = null;
                        boolean recordRead = false;
                        try {
                            // The store is opened without creating it. A missing store is written
                            // fresh, and any other error resets to defaults first and then writes.
                            recordStore = RecordStore.openRecordStore("config", false);
                            recordStore.getRecord(1, bArr2, 0);
                            recordRead = true;
                        } catch (RecordStoreNotFoundException e2) {
                            saveConfig();
                        } catch (Exception e3) {
                            cursor = 0;
                            requestRestart();
                            saveConfig();
                        } finally {
                            if (recordStore != null) {
                                try { recordStore.closeRecordStore(); } catch (Exception e4) { }
                            }
                        }
                        // The 96-byte record holds 24 big-endian ints; only the first four are
                        // used here.
                        if (recordRead) {
                            for (int i4 = 0; i4 < 24; i4++) {
                                int i5 = (i4 << 2);
                                iArr[i4] = ((bArr2[i5] << 24) | ((bArr2[i5 + 1] & 255) << 16) | ((bArr2[i5 + 2] & 255) << 8) | (bArr2[i5 + 3] & 255));
                            }
                            // A first int other than 51 marks the record as unusable, so it is
                            // rewritten instead of being applied.
                            if (iArr[0] != 51) {
                                saveConfig();
                            } else {
                                hasSaved = iArr[1] != 0;
                                alarmLevel = iArr[2];
                                // the stored flag is always overridden
                                hasSaved = true;
                                // The cursor keeps only the low byte of the stored value, read as
                                // a signed byte.
                                cursor = (byte) iArr[3];
                            }
                        }
                        // alarmLevel is either the stored value or, when no valid record was read,
                        // whatever value the field already held.
                        setPendingInput(this.alarmLevel);
                        initGame();
                        soundLoaded = true;
                        // The canvas is shown only after loading has finished.
                        Display.getDisplay(app).setCurrent(this);
                    }
                } catch (Exception e6) {
                    // A failure while loading marks the game finished and leaves run without
                    // entering the loop.
                    finished2 = true;
                    initDone = true;
                    return;
                }
                running = false;
                frameCounter = 0;
                // Resetting the clock here keeps the loading time out of the first frame's elapsed
                // time.
                startTime2 = System.currentTimeMillis();
                initDone = true;
            }
            if (!started) {
                started = true;
            }
        } catch (Exception e7) {
            e7.printStackTrace();
            return;
        }
        while (true) {
            try {
                if (this.loaded2) {
                    return;
                }
                // While suspended, the loop only handles the pause and resume requests and skips
                // update, repaint and sleep.
                if (audioOn) {
                    if (pauseRequested) {
                        pauseRequested = false;
                        setSoundEnabled(false);
                    }
                    if (dirty) {
                        dirty = false;
                        audioOn = false;
                        // Resuming resets the clock so the time spent suspended is not passed to
                        // updateGame as elapsed time.
                        startTime2 = System.currentTimeMillis();
                        setSoundEnabled(true);
                    }
                    continue;
                }
                // A finished game hides the canvas, shuts down and shows the end screen once
                // through VservManager, then leaves run.
                if (finished2) {
                    if (true) {
                        hideNotify();
                        shutdown();
                        vservMidlet = app;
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
                    this.loaded2 = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            try {
                long currentTimeMillis = System.currentTimeMillis();
                // Elapsed time is capped at 200 ms, so after a 350 ms stall updateGame still
                // receives 200.
                int i6 = (int) (currentTimeMillis - startTime2);
                startTime2 = currentTimeMillis;
                if (i6 > 200) {
                    i6 = 200;
                }
                // Updates are skipped while loading and after the game has finished.
                if (!running && !finished2) {
                    updateGame(i6);
                }
            } catch (Throwable th3) {
                try {
                    th3.printStackTrace();
                    // Any Throwable from the update marks the game finished, so the check just
                    // below shuts the game down on this same pass.
                    finished2 = true;
                } catch (Exception e8) {
                    e8.printStackTrace();
                    return;
                }
            }
            try {
                try {
                    frameCounter++;
                    // finished2 is checked again here because updateGame may have set it.
                    if (finished2) {
                        if (true) {
                            hideNotify();
                            shutdown();
                            vservMidlet = app;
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
                        this.loaded2 = true;
                    }
                    // Setting gameOver skips exactly one repaint; the flag is cleared on every
                    // pass.
                    if (!gameOver) {
                        requestRepaint();
                    }
                    gameOver = false;
                    // aim for about 16 ms per frame, but always sleep at least 5 ms
                    int i7 = 16 - (int) renderTime;
                    if (i7 < 5) {
                        i7 = 5;
                    }
                    if (i7 > 0) {
                        try {
                            Thread.sleep(i7);
                        } catch (Exception e9) {
                        }
                    }
                } catch (Exception e10) {
                    e10.printStackTrace();
                    return;
                }
            } catch (Exception e11) {
                e11.printStackTrace();
                return;
            }
        }
    }

    /**
     * Switches the game mode and runs that mode's setup. Mode 1 starts a race, mode 2 moves on the
     * menu phase, mode 3 opens the menu, modes 4 to 6 prepare a stage, and mode 8 falls back to
     * mode 1.
     */
    private void setMode(int i) {
        this.mode = (byte) i;
        if (true) {
            // resetTimers runs for every mode, including modes that have no other setup.
            resetTimers();
        }
        try {
            if (i == 1) {
                // Starting a race clears the timers, the score, the progress and the message, then
                // links each checkpoint to a track point.
                this.introTimer = 1096;
                this.timeRemaining = 0;
                this.bonusScore = 0;
                this.eventTimer = 0;
                clearMessage();
                this.progress = 0;
                this.nextCheckpoint = 0;
                // find the track point nearest to each checkpoint
                for (int i2 = 0; i2 < 3; i2++) {
                    int[] iArr = this.checkpointTimes;
                    int i3;
                    // Only the first checkpointCount of the three slots are searched; any
                    // remaining slots point at track point 0.
                    if (i2 < checkpointCount) {
                        i3 = 0;

                        int i4 = this.checkpointData[(i2 * 3) + 0];
                        int i5 = this.checkpointData[(i2 * 3) + 1];
                        // The best squared distance starts at 500000000. Because the comparison is
                        // strict, a tie keeps the earlier track point.
                        int i6 = 100000000 * 5;
                        for (int i7 = 0; i7 < this.activeActors[0].segmentCount; i7++) {
                            // Track points use five ints each, with x and y first. They are
                            // multiplied by 16 to match the checkpoint scale, and each difference
                            // is divided by 16 again before squaring to keep the sum within int
                            // range.
                            int i8 = i4 - (this.activeActors[0].trackPoints[(i7 * 5) + 0] << 4);
                            int i9 = i5 - (this.activeActors[0].trackPoints[(i7 * 5) + 1] << 4);
                            int i10 = ((i8 >> 4) * (i8 >> 4)) + ((i9 >> 4) * (i9 >> 4));
                            if (i6 > i10) {
                                i6 = i10;
                                i3 = i7;
                            }
                        }
                    } else {
                        i3 = 0;
                    }
                    iArr[i2] = i3;
                }
            } else {
                if (i == 2) {
                    advanceMenuPhase();
                    return;
                }
                if (i == 3) {
                    // Five sprites are loaded and the menu state is reset before showMenu, with
                    // focus starting at index 3.
                    loadSprite(270, false);
                    loadSprite(230, false);
                    loadSprite(246, false);
                    loadSprite(234, false);
                    loadSprite(166, false);
                    this.bonusScore = 0;
                    this.flags2 = 0;
                    menuActor.selectedIndex = 0;
                    this.bonusCount2 = 0;
                    this.currentMenu = this.defaultItem;
                    this.currentMenu.selectedIndex = 0;
                    this.transitioning = false;
                    this.focusIndex = 3;
                    showMenu();
                    return;
                }
                // mode was just set to the byte of i, so for argument values in byte range this
                // covers modes 4, 5 and 6.
                if (i == 4 || i == 5 || this.mode == 6) {
                    prepareStage();
                    return;
                }
                if (i == 7) {
                    return;
                }
                // Mode 8 calls setMode(1), which stores mode 1 and runs resetTimers a second time.
                if (i == 8) {
                    setMode(1);
                    return;
                }
            }
        } catch (Exception e) {
        }
    }
}
