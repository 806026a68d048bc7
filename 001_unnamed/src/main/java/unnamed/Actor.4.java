/*
 * Holds per-level timing tables and scratch state for a run, and resets both its own arrays and
 * many of the GameCanvas arrays it reaches through game. reset first clears every table to zero,
 * NUL or 59999999. It then calls initHighScores and resetTimeTable, lets fillCostTable write times
 * for the recognised level indices, and finally asks game to reset its cells and counters.
 * fillDelayTable and fillThresholds choose a row of constants by comparing childCount with
 * GameCanvas index fields, so whatever childCount holds at call time decides what they load.
 * clearChildren drops the two node arrays and zeroes their counts, including childCount.
 */
package unnamed;
import javax.microedition.m3g.Transform;

/**
 * Declares no constructor, so every array field is null until assigned. reset and resetCounters
 * expect their arrays to be allocated already; only delays and animValues are created by this
 * class's own methods.
 */
public final class Actor {
    private int cursor;
    public int exitFrame;
    /**
     * fillThresholds replaces this with a new array of game.indexCount entries. reset clears the
     * first 16 places, so it must hold at least 16 entries when reset runs.
     */
    public int[] animValues;
    public int colliderRadius;
    /**
     * Shared GameCanvas whose index fields select table rows and whose counters reset clears
     * directly. It must be non-null before reset or any fill method runs.
     */
    public GameCanvas game;
    /**
     * reset empties 15 characters here, and 9 each in labelChars and chars.
     */
    public char[] charBuffer;
    public char[] labelChars;
    /**
     * Needs at least five entries: resetCounters writes places 0 to 4, while reset zeroes only
     * places 0 to 3.
     */
    public int[] colorTable;
    /**
     * Five places. fillDelayTable creates it when null, but reset writes into it without a null
     * check, so it must exist before reset.
     */
    public int[] delays;
    /**
     * reset sets the first four places to 59999999.
     */
    public int[] lookup;
    public char[] chars;
    public int[] buffer;
    /**
     * Number of used slots in children3, and also the key that fillDelayTable and fillThresholds
     * compare with the GameCanvas index fields.
     */
    public int childCount;
    public Object lock2;
    public Actor[] children3;
    /**
     * Number of used slots in faceNodes; clearChildren uses it as the loop bound.
     */
    public int heading2;
    public Actor[] faceNodes;
    public int posX;
    public int colorRed;
    public int anchorX;
    public int anchorY;
    public int cameraYaw;
    /**
     * Four entries, zeroed by reset together with the first four of buffer.
     */
    public int[] sectorTimes;
    public int alongDist;
    public int extentQ;
    // Per-level times, five places each.
    public int[][] costTable;
    // Per-level labels, five places of nine characters each.
    public char[][][] costLabels;
    public int bodyColor;
    /**
     * Five entries, reset alongside the five nine-character rows of sprites2.
     */
    public int[] totalTimes;
    public char[][] sprites2;
    public int colorBlue;
    public int colorBase;
    public int alpha;
    public int avgSpeed;
    public int airTime;
    public int frameW;
    public int frameH;
    public Transform transform;
    public int dragX;

    /**
     * Because childCount is also the row selector for fillDelayTable and fillThresholds, calling
     * this first makes those methods pick the branch whose index field equals 0, if there is one.
     */
    public void clearChildren() {
        // The null checks let this run on arrays that were never allocated or were already
        // dropped; the counts are zeroed either way. A count larger than its array's length throws
        // before the array is dropped.
        if (children3 != null) {
            for (int i = 0; i < childCount; i++) {
                children3[i] = null;
            }
        }
        children3 = null;
        childCount = 0;
        if (faceNodes != null) {
            for (int i = 0; i < heading2; i++) {
                faceNodes[i] = null;
            }
        }
        faceNodes = null;
        heading2 = 0;
    }

    /**
     * After the call, place 0 holds 10921638 and places 1 to 4 hold -1; the camera yaw and
     * collider radius go back to 0.
     */
    public void resetCounters() {
        for (int i = 0; i < 5; i++) {
            colorTable[i] = -1;
        }
        // Must follow the loop, or the loop would overwrite place 0 with -1.
        colorTable[0] = 10921638;
        cameraYaw = 0;
        colliderRadius = 0;
    }

    /**
     * Every fixed-count loop below assumes its array is at least that long, or the write throws
     * ArrayIndexOutOfBoundsException. The order matters: fillCostTable must run after the cost
     * loop, so matched rows get real times while the others keep 59999999.
     */
    private void reset() {
        for (int i = 0; i < 16; i++) {
            animValues[i] = 0;
        }
        // Also rewinds the shared GameCanvas cursor, its position and both countdown timestamps.
        game.cursor = 0;
        game.currentPos = 0;
        game.countdownStartMs = 0;
        game.countdownEndMs = 0;
        // Sixteen rows of five places each: every cost starts at 59999999 and every nine-character
        // label is filled with NUL characters.
        for (int i = 0; i < 16; i++) {
            for (int col = 0; col < 5; col++) {
                costTable[i][col] = 59999999;
                for (int slot = 0; slot < 9; slot++) {
                    costLabels[i][col][slot] = '\0';
                }
            }
        }
        for (int col = 0; col < 5; col++) {
            totalTimes[col] = 0;
            for (int slot = 0; slot < 9; slot++) {
                sprites2[col][slot] = '\0';
            }
        }
        // Six columns on game: counts and times go to 0, and answers is set to the identity order,
        // so it reads 0,1,2,3,4,5 afterwards.
        for (int col = 0; col < 6; col++) {
            game.colCounts[col] = 0;
            game.times[col] = 0;
            game.answers[col] = col;
        }
        // rowCounts is sized by cellTotal, while cellHits and counts use six entries per cell.
        // With cellTotal 10, the second loop covers 60 entries and sets each cellHits entry to -1
        // rather than 0.
        for (int col = 0; col < game.cellTotal; col++) {
            game.rowCounts[col] = 0;
        }
        for (int col = 0; col < game.cellTotal * 6; col++) {
            game.cellHits[col] = -1;
            game.counts[col] = 0;
        }
        for (int col = 0; col < 4; col++) {
            sectorTimes[col] = 0;
            buffer[col] = 0;
        }
        colorRed = 0;
        bodyColor = 0;
        alongDist = 0;
        dragX = 0;
        extentQ = 0;
        exitFrame = 0;
        airTime = 0;
        for (int col = 0; col < 15; col++) {
            charBuffer[col] = '\0';
        }
        for (int col = 0; col < 9; col++) {
            labelChars[col] = '\0';
            chars[col] = '\0';
        }
        // Only the first four places are touched. delays[4] keeps its previous value until
        // fillDelayTable writes it, and colorTable[4] keeps the value resetCounters gave it.
        for (int col = 0; col < 4; col++) {
            lookup[col] = 59999999;
            colorTable[col] = 0;
            delays[col] = 59999999;
        }
        // Runs after all tables are cleared. resetTimeTable is then called for each of the 16
        // rows, before fillCostTable writes its values.
        initHighScores();
        for (int col = 0; col < 16; col++) {
            resetTimeTable(col);
        }
        // Rows the cost loop set to 59999999 are overwritten here only when their index matches a
        // GameCanvas index field.
        fillCostTable();
        // game's own resets come last, after this object's tables have been rebuilt.
        game.resetCells();
        game.resetCounters();
    }

    /**
     * Walks the first cellTotal rows, so cellTotal must not exceed the 16 rows that reset
     * prepares. A row is written only when its number equals one of game's index fields; rows that
     * match none are left unchanged.
     */
    private void fillCostTable() {
        for (int i = 0; i < game.cellTotal; i++) {
            // In the else-if chain the first matching field wins if two fields share a value. Each
            // branch writes all five places, so a matched row keeps nothing from before.
            if (i == game.indexFirst) {
                costTable[i][0] = GameCanvas.toMillis(1, 19, 64);
                costTable[i][1] = GameCanvas.toMillis(1, 21, 8);
                costTable[i][2] = GameCanvas.toMillis(1, 27, 32);
                costTable[i][3] = GameCanvas.toMillis(1, 29, 76);
                costTable[i][4] = GameCanvas.toMillis(1, 34, 0);
            } else if (i == game.indexSecond) {
                costTable[i][0] = GameCanvas.toMillis(1, 20, 81);
                costTable[i][1] = GameCanvas.toMillis(1, 28, 11);
                costTable[i][2] = GameCanvas.toMillis(1, 35, 65);
                costTable[i][3] = GameCanvas.toMillis(1, 43, 0);
                costTable[i][4] = GameCanvas.toMillis(1, 50, 24);
            } else if (i == game.indexTutorial) {
                costTable[i][0] = GameCanvas.toMillis(2, 17, 0);
                costTable[i][1] = GameCanvas.toMillis(2, 22, 11);
                costTable[i][2] = GameCanvas.toMillis(2, 28, 65);
                costTable[i][3] = GameCanvas.toMillis(2, 32, 0);
                costTable[i][4] = GameCanvas.toMillis(2, 38, 24);
            } else if (i == game.indexEndless) {
                costTable[i][0] = GameCanvas.toMillis(1, 58, 10);
                costTable[i][1] = GameCanvas.toMillis(2, 1, 2);
                costTable[i][2] = GameCanvas.toMillis(2, 3, 0);
                costTable[i][3] = GameCanvas.toMillis(2, 11, 12);
                costTable[i][4] = GameCanvas.toMillis(2, 19, 45);
            } else if (i == game.indexEndlessNumbers) {
                costTable[i][0] = GameCanvas.toMillis(1, 57, 0);
                costTable[i][1] = GameCanvas.toMillis(2, 1, 2);
                costTable[i][2] = GameCanvas.toMillis(2, 6, 0);
                costTable[i][3] = GameCanvas.toMillis(2, 11, 12);
                costTable[i][4] = GameCanvas.toMillis(2, 16, 45);
            } else if (i == game.indexEndlessLevels) {
                costTable[i][0] = GameCanvas.toMillis(1, 59, 89);
                costTable[i][1] = GameCanvas.toMillis(2, 2, 41);
                costTable[i][2] = GameCanvas.toMillis(2, 5, 45);
                costTable[i][3] = GameCanvas.toMillis(2, 9, 44);
                costTable[i][4] = GameCanvas.toMillis(2, 15, 1);
            } else if (i == game.modeLevelChooser) {
                costTable[i][0] = GameCanvas.toMillis(1, 39, 3);
                costTable[i][1] = GameCanvas.toMillis(1, 41, 2);
                costTable[i][2] = GameCanvas.toMillis(2, 43, 0);
                costTable[i][3] = GameCanvas.toMillis(2, 46, 12);
                costTable[i][4] = GameCanvas.toMillis(2, 49, 45);
            } else if (i == game.modeHelp) {
                costTable[i][0] = GameCanvas.toMillis(2, 36, 3);
                costTable[i][1] = GameCanvas.toMillis(2, 42, 36);
                costTable[i][2] = GameCanvas.toMillis(2, 48, 64);
                costTable[i][3] = GameCanvas.toMillis(2, 53, 48);
                costTable[i][4] = GameCanvas.toMillis(2, 59, 76);
            } else if (i == game.indexFirst) {
                costTable[i][0] = GameCanvas.toMillis(2, 40, 0);
                costTable[i][1] = GameCanvas.toMillis(2, 45, 0);
                costTable[i][2] = GameCanvas.toMillis(2, 50, 0);
                costTable[i][3] = GameCanvas.toMillis(2, 55, 0);
                costTable[i][4] = GameCanvas.toMillis(3, 0, 0);
            } else if (i == game.indexFirst) {
                costTable[i][0] = GameCanvas.toMillis(2, 40, 0);
                costTable[i][1] = GameCanvas.toMillis(2, 45, 0);
                costTable[i][2] = GameCanvas.toMillis(2, 50, 0);
                costTable[i][3] = GameCanvas.toMillis(2, 55, 0);
                costTable[i][4] = GameCanvas.toMillis(3, 0, 0);
            } else if (i == game.indexFirst) {
                costTable[i][0] = GameCanvas.toMillis(2, 40, 0);
                costTable[i][1] = GameCanvas.toMillis(2, 45, 0);
                costTable[i][2] = GameCanvas.toMillis(2, 50, 0);
                costTable[i][3] = GameCanvas.toMillis(2, 55, 0);
                costTable[i][4] = GameCanvas.toMillis(3, 0, 0);
            } else if (i == game.indexFirst) {
                costTable[i][0] = GameCanvas.toMillis(2, 40, 0);
                costTable[i][1] = GameCanvas.toMillis(2, 45, 0);
                costTable[i][2] = GameCanvas.toMillis(2, 50, 0);
                costTable[i][3] = GameCanvas.toMillis(2, 55, 0);
                costTable[i][4] = GameCanvas.toMillis(3, 0, 0);
            } else if (i == game.indexFirst) {
                costTable[i][0] = GameCanvas.toMillis(2, 40, 0);
                costTable[i][1] = GameCanvas.toMillis(2, 45, 0);
                costTable[i][2] = GameCanvas.toMillis(2, 50, 0);
                costTable[i][3] = GameCanvas.toMillis(2, 55, 0);
                costTable[i][4] = GameCanvas.toMillis(3, 0, 0);
            } else if (i == game.indexFirst) {
                costTable[i][0] = GameCanvas.toMillis(2, 40, 0);
                costTable[i][1] = GameCanvas.toMillis(2, 45, 0);
                costTable[i][2] = GameCanvas.toMillis(2, 50, 0);
                costTable[i][3] = GameCanvas.toMillis(2, 55, 0);
                costTable[i][4] = GameCanvas.toMillis(3, 0, 0);
            } else if (i == game.indexFirst) {
                costTable[i][0] = GameCanvas.toMillis(2, 40, 0);
                costTable[i][1] = GameCanvas.toMillis(2, 45, 0);
                costTable[i][2] = GameCanvas.toMillis(2, 50, 0);
                costTable[i][3] = GameCanvas.toMillis(2, 55, 0);
                costTable[i][4] = GameCanvas.toMillis(3, 0, 0);
            }
        }
    }

    /**
     * Loads the five times for the level selected by childCount, creating the five-place array
     * first if it is null. If childCount matches no index field, delays keeps its old contents,
     * which after reset means 59999999 in places 0 to 3.
     */
    public void fillDelayTable() {
        if (delays == null) {
            delays = new int[5];
        }
        // The row is chosen by childCount, not by a level field. For example, when childCount
        // equals game.indexSecond, delays[0] becomes GameCanvas.toMillis(1, 29, 51).
        if (this.childCount == game.indexFirst) {
            delays[0] = GameCanvas.toMillis(1, 27, 45);
            delays[1] = GameCanvas.toMillis(1, 30, 8);
            delays[2] = GameCanvas.toMillis(1, 38, 32);
            delays[3] = GameCanvas.toMillis(1, 43, 12);
            delays[4] = GameCanvas.toMillis(1, 47, 45);
        } else if (this.childCount == game.indexSecond) {
            delays[0] = GameCanvas.toMillis(1, 29, 51);
            delays[1] = GameCanvas.toMillis(1, 34, 11);
            delays[2] = GameCanvas.toMillis(1, 39, 65);
            delays[3] = GameCanvas.toMillis(1, 43, 0);
            delays[4] = GameCanvas.toMillis(1, 47, 24);
        } else if (this.childCount == game.indexTutorial) {
            delays[0] = GameCanvas.toMillis(2, 18, 0);
            delays[1] = GameCanvas.toMillis(2, 22, 11);
            delays[2] = GameCanvas.toMillis(2, 28, 65);
            delays[3] = GameCanvas.toMillis(2, 32, 0);
            delays[4] = GameCanvas.toMillis(2, 38, 24);
        } else if (this.childCount == game.indexEndless) {
            delays[0] = GameCanvas.toMillis(2, 1, 0);
            delays[1] = GameCanvas.toMillis(2, 3, 2);
            delays[2] = GameCanvas.toMillis(2, 11, 0);
            delays[3] = GameCanvas.toMillis(2, 19, 12);
            delays[4] = GameCanvas.toMillis(2, 22, 45);
        } else if (this.childCount == game.indexEndlessNumbers) {
            delays[0] = GameCanvas.toMillis(2, 1, 90);
            delays[1] = GameCanvas.toMillis(2, 3, 75);
            delays[2] = GameCanvas.toMillis(2, 6, 0);
            delays[3] = GameCanvas.toMillis(2, 11, 12);
            delays[4] = GameCanvas.toMillis(2, 16, 45);
        } else if (this.childCount == game.indexEndlessLevels) {
            delays[0] = GameCanvas.toMillis(2, 5, 89);
            delays[1] = GameCanvas.toMillis(2, 7, 41);
            delays[2] = GameCanvas.toMillis(2, 9, 45);
            delays[3] = GameCanvas.toMillis(2, 11, 44);
            delays[4] = GameCanvas.toMillis(2, 15, 1);
        } else if (this.childCount == game.modeLevelChooser) {
            delays[0] = GameCanvas.toMillis(1, 39, 3);
            delays[1] = GameCanvas.toMillis(1, 41, 2);
            delays[2] = GameCanvas.toMillis(1, 43, 0);
            delays[3] = GameCanvas.toMillis(1, 46, 12);
            delays[4] = GameCanvas.toMillis(1, 49, 45);
        } else if (this.childCount == game.modeHelp) {
            delays[0] = GameCanvas.toMillis(2, 24, 3);
            delays[1] = GameCanvas.toMillis(2, 30, 36);
            delays[2] = GameCanvas.toMillis(2, 35, 64);
            delays[3] = GameCanvas.toMillis(2, 42, 48);
            delays[4] = GameCanvas.toMillis(2, 50, 76);
        } else if (this.childCount == game.indexFirst) {
            delays[0] = GameCanvas.toMillis(2, 40, 0);
            delays[1] = GameCanvas.toMillis(2, 45, 0);
            delays[2] = GameCanvas.toMillis(2, 50, 0);
            delays[3] = GameCanvas.toMillis(2, 55, 0);
            delays[4] = GameCanvas.toMillis(3, 0, 0);
        } else if (this.childCount == game.indexFirst) {
            delays[0] = GameCanvas.toMillis(2, 40, 0);
            delays[1] = GameCanvas.toMillis(2, 45, 0);
            delays[2] = GameCanvas.toMillis(2, 50, 0);
            delays[3] = GameCanvas.toMillis(2, 55, 0);
            delays[4] = GameCanvas.toMillis(3, 0, 0);
        } else if (this.childCount == game.indexFirst) {
            delays[0] = GameCanvas.toMillis(2, 40, 0);
            delays[1] = GameCanvas.toMillis(2, 45, 0);
            delays[2] = GameCanvas.toMillis(2, 50, 0);
            delays[3] = GameCanvas.toMillis(2, 55, 0);
            delays[4] = GameCanvas.toMillis(3, 0, 0);
        } else if (this.childCount == game.indexFirst) {
            delays[0] = GameCanvas.toMillis(2, 40, 0);
            delays[1] = GameCanvas.toMillis(2, 45, 0);
            delays[2] = GameCanvas.toMillis(2, 50, 0);
            delays[3] = GameCanvas.toMillis(2, 55, 0);
            delays[4] = GameCanvas.toMillis(3, 0, 0);
        } else if (this.childCount == game.indexFirst) {
            delays[0] = GameCanvas.toMillis(2, 40, 0);
            delays[1] = GameCanvas.toMillis(2, 45, 0);
            delays[2] = GameCanvas.toMillis(2, 50, 0);
            delays[3] = GameCanvas.toMillis(2, 55, 0);
            delays[4] = GameCanvas.toMillis(3, 0, 0);
        } else if (this.childCount == game.indexFirst) {
            delays[0] = GameCanvas.toMillis(2, 40, 0);
            delays[1] = GameCanvas.toMillis(2, 45, 0);
            delays[2] = GameCanvas.toMillis(2, 50, 0);
            delays[3] = GameCanvas.toMillis(2, 55, 0);
            delays[4] = GameCanvas.toMillis(3, 0, 0);
        } else if (this.childCount == game.indexFirst) {
            delays[0] = GameCanvas.toMillis(2, 40, 0);
            delays[1] = GameCanvas.toMillis(2, 45, 0);
            delays[2] = GameCanvas.toMillis(2, 50, 0);
            delays[3] = GameCanvas.toMillis(2, 55, 0);
            delays[4] = GameCanvas.toMillis(3, 0, 0);
        } else if (this.childCount == game.gameIndex) {
            delays[0] = GameCanvas.toMillis(2, 40, 0);
            delays[1] = GameCanvas.toMillis(2, 45, 0);
            delays[2] = GameCanvas.toMillis(2, 50, 0);
            delays[3] = GameCanvas.toMillis(2, 55, 0);
            delays[4] = GameCanvas.toMillis(3, 0, 0);
        }
    }

    /**
     * Always starts from a fresh animValues of game.indexCount entries, then writes three
     * thresholds for the row chosen by childCount; if no row matches, every entry stays 0. The
     * first eight branches write place 2 with no length check, so indexCount must be at least 3
     * whenever one of them matches.
     */
    public void fillThresholds() {
        if (animValues != null) {
            animValues = null;
            animValues = null;
        }
        // Because the array is new on every call, values from an earlier level never carry over,
        // and any place not written below stays 0.
        animValues = new int[game.indexCount];
        if (this.childCount == game.indexFirst) {
            animValues[0] = 23000;
            animValues[1] = 44000;
            animValues[2] = 71000;
        } else if (this.childCount == game.indexSecond) {
            animValues[0] = 24100;
            animValues[1] = 50000;
            animValues[2] = 70300;
        } else if (this.childCount == game.indexTutorial) {
            animValues[0] = 37000;
            animValues[1] = 74400;
            animValues[2] = 110000;
        } else if (this.childCount == game.indexEndless) {
            // Only this row builds its values with GameCanvas.toMillis; the results go into the
            // same three places that the other rows fill with literals.
            animValues[0] = GameCanvas.toMillis(0, 33, 50);
            animValues[1] = GameCanvas.toMillis(1, 4, 60);
            animValues[2] = GameCanvas.toMillis(1, 34, 0);
        } else if (this.childCount == game.indexEndlessNumbers) {
            animValues[0] = 27200;
            animValues[1] = 53770;
            animValues[2] = 94100;
        } else if (this.childCount == game.indexEndlessLevels) {
            animValues[0] = 40000;
            animValues[1] = 71000;
            animValues[2] = 100000;
        } else if (this.childCount == game.modeLevelChooser) {
            animValues[0] = 21500;
            animValues[1] = 53200;
            animValues[2] = 81000;
        } else if (this.childCount == game.modeHelp) {
            animValues[0] = 42400;
            animValues[1] = 70000;
            animValues[2] = 107000;
        } else if (this.childCount == game.indexEndlessNumbers) {
            animValues[0] = 26200;
            animValues[1] = 52770;
            if (game.indexCount > 2) {
                animValues[2] = 92600;
            }
        } else if (this.childCount == game.indexFirst) {
            animValues[0] = 32500;
            animValues[1] = 65000;
            if (game.indexCount > 2) {
                animValues[2] = 97500;
            }
        } else if (this.childCount == game.indexFirst) {
            animValues[0] = 32500;
            animValues[1] = 65000;
            if (game.indexCount > 2) {
                animValues[2] = 97500;
            }
        } else if (this.childCount == game.indexFirst) {
            animValues[0] = 32500;
            animValues[1] = 65000;
            if (game.indexCount > 2) {
                animValues[2] = 97500;
            }
        } else if (this.childCount == game.indexFirst) {
            animValues[0] = 32500;
            animValues[1] = 65000;
            if (game.indexCount > 2) {
                animValues[2] = 97500;
            }
        } else if (this.childCount == game.indexFirst) {
            animValues[0] = 32500;
            animValues[1] = 65000;
            if (game.indexCount > 2) {
                animValues[2] = 97500;
            }
        } else if (this.childCount == game.indexFirst) {
            animValues[0] = 32500;
            animValues[1] = 65000;
            if (game.indexCount > 2) {
                animValues[2] = 97500;
            }
        } else if (this.childCount == game.indexFirst) {
            animValues[0] = 32500;
            animValues[1] = 65000;
            if (game.indexCount > 2) {
                animValues[2] = 97500;
            }
        } else if (this.childCount == game.gameIndex) {
            animValues[0] = 32500;
            animValues[1] = 65000;
            if (game.indexCount > 2) {
                animValues[2] = 97500;
            }
        }
    }
}
