/*
 * Draws a racing game's 2D overlays and race frame on an MIDP Canvas. drawHud picks a menu screen
 * by currentNode.colorRed: five-row result tables, a hint, a scrollable message or the player
 * name, or a waiting text while loadComplete is false. renderFrame projects a far point through
 * the M3G camera to place a sky fill and a tiled background strip, renders the 3D layers between
 * prepareRender and releaseRenderTarget, then calls drawRace, which adds drawStatus, the start
 * countdown and timed messages. Several helpers leave their output in the shared field text, which
 * callers draw straight after them.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends Canvas implements Runnable {
    public volatile boolean loadComplete;
    /**
     * Last projected y value from renderFrame, kept static so it outlives this canvas; it is
     * substituted when the projected w comes out zero.
     */
    public static float fadeLevel = 0.0F;
    public static Graphics graphics;
    public int flags;
    public boolean showHud;
    public Actor hud;
    public Actor largeFont;
    public int pageIndex;
    public long startTime;
    public boolean soundEnabled;
    public boolean raceStarted;
    public boolean busy;
    public int screenWidth;
    public int screenHeight;
    public boolean paused;
    public boolean vibrationEnabled;
    public boolean keyPressed;
    public int baseY;
    public int baseZ;
    public int frameCount2;
    public boolean menuActive;
    public boolean trackLoaded;
    public int cameraAngle;
    public int menuIndex;
    public int scrollOffset;
    public int offsetX;
    public int offsetY;
    public CompositingMode compositingMode;
    public Camera camera;
    public Transform cameraTransform;
    public Transform cameraTransform2;
    /**
     * Receives the 16 row-major floats of cameraTransform in renderFrame; only entries 7 and 15
     * are read back.
     */
    public float[] vertexScratch;
    public int gameMode;
    /**
     * Race clock compared against 15100 for the countdown and against lastSelection for message
     * expiry.
     */
    public int animFrame;
    public int rotationIndex;
    public int lineCount;
    public int queuePos;
    public int linesPerPage;
    public int stateTimer;
    public int stateCounter;
    public Transform transform;
    public int cameraTime;
    public Actor player;
    public Actor opponent;
    public int keyState;
    public int keyRepeat;
    public byte[] keyBuffer;
    public Actor[] listNodesA;
    public int indexCount;
    public int bufferSize;
    public Actor[] cars;
    public String[] strings;
    public int selectedItem;
    /**
     * Value of animFrame at which the current timed message ends; once it is at or below
     * animFrame, drawRace calls endMessage (when positive).
     */
    public int lastSelection;
    /**
     * -1 selects the text message in pendingText; any other value is a sprite index drawn as the
     * message.
     */
    public int activeSelection;
    public boolean useFlash;
    /**
     * animFrame at which the sound condition in drawRace began holding, or 0 while it does not
     * hold.
     */
    public int pauseStart;
    public String pendingText;
    public Actor currentNode;
    public String playerName;
    public String hintText;
    public String errorText;
    public boolean hasLeader;
    public boolean nameSkipped;
    /**
     * drawHud treats this as the number of filled table rows; rows at or past it are drawn as
     * dashes.
     */
    public int dialogTimer;
    public int lastStage;
    public boolean pendingChange;
    public int[] scores;
    public long[] times2;
    public String[] labelTexts;
    /**
     * For a sprite index k, entry k + 1 packs the width in the high 16 bits and the signed height
     * in the low 16 bits, as every lookup below reads it.
     */
    public int[] spriteData;
    public int gameTimer;
    /**
     * Scratch output shared by formatTime, showNumber and showLine and drawn right after them, so
     * another helper called in between would replace what is drawn.
     */
    public String text;

    /**
     * Draws the menu screen whose id is currentNode.colorRed (20, 21, 22, 24 or 25). Ids are
     * tested one after another instead of with else-if, so each screen's block runs only if the id
     * still matches. Until loadComplete is set, a screen shows strings[310] or strings[308]
     * centred, picked by pendingChange (and for 20 and 21 also by hasLeader). pendingChange stays
     * set once isTimedOut reports true.
     */
    private void drawHud() {
        int cy = this.screenHeight >> 1;
        int tableX = this.screenWidth >> 1;
        if (isTimedOut()) {
            this.pendingChange = true;
        }
        if (this.currentNode.colorRed == 21) {
            if (!this.nameSkipped) {
                if (this.loadComplete) {
                    // Table layout: rows 14 pixels tall from y 56; the left part is screenWidth -
                    // 56 wide and holds rank (x 25) and name (x 35); the right part holds the
                    // value centred at tableW + 28. With screenWidth 176 the left part is 120
                    // wide, the right part 55, and the value is centred at x 148.
                    int tableY = 56;
                    int tableW = this.screenWidth - 56;
                    int count = 0;
                    int rowH = 14;
                    int selectedY = 0;
                    if (this.dialogTimer > 0) {
                        for (int i = 0; i < 5; i++) {
                            String scoreStr = "";
                            String name = "";
                            boolean isSelected = false;
                            if (this.currentNode.colorRed == 21) {
                                // A row is empty when its index reaches dialogTimer or it has no
                                // label, so dialogTimer 3 gives three filled rows and two rows of
                                // dashes.
                                if (i >= this.dialogTimer || this.labelTexts[i] == null) {
                                    // empty row: rank and dashes only
                                    int y = tableY;
                                    fillClipRect(0, y, tableW, rowH, (i & 1) != 0 ? 0 : 4407104);
                                    int rightW = (this.screenWidth - 1) - tableW;
                                    fillClipRect(tableW, y, rightW, rowH, (i & 1) == 0 ? 7762804 : 4539717);
                                    String rank = new String("");
                                    this.hud.drawString(new StringBuffer().append(rank).append(i + 1).toString(), 0, new String(new StringBuffer().append(rank).append(i + 1).toString()).length(), 25, tableY, 0);
                                    this.hud.drawString("-", 0, "-".length(), 35, tableY, 0);
                                    this.hud.drawString("-", 0, "-".length(), tableW, tableY, 0);
                                    tableY += rowH;
                                    continue;
                                } else {
                                    // The name is clipped to fit between x 35 and the right
                                    // column.
                                    name = truncateText(this.labelTexts[i], 35, tableW, 0);
                                    scoreStr = new StringBuffer().append("").append(this.scores[i]).toString();
                                    // The first filled row whose score equals lastStage gets the
                                    // highlight drawn after the loop.
                                    if (this.lastStage == this.scores[i]) {
                                        isSelected = true;
                                    }
                                }
                            }
                            // count only counts filled rows and decides which footer appears below
                            // the table.
                            count++;
                            // The time column shows whatever text holds after formatTime, not
                            // times2 directly.
                            formatTime((int) this.times2[i]);
                            int y2 = tableY;
                            // Row backgrounds alternate by index parity, with a separate pair of
                            // colours for the right column.
                            fillClipRect(0, y2, tableW, rowH, (i & 1) == 0 ? 4407104 : 0);
                            int rightW2 = (this.screenWidth - 1) - tableW;
                            fillClipRect(tableW, y2, rightW2, rowH, (i & 1) == 0 ? 7762804 : 4539717);
                            this.hud.drawString(scoreStr, 0, scoreStr.length(), 25, tableY, 0);
                            this.hud.drawString(name, 0, name.length(), 35, tableY, 0);
                            this.hud.drawString(this.text, 0, this.text.length(), tableW + 28, tableY, 1);
                            if (isSelected && selectedY == 0) {
                                selectedY = tableY;
                            }
                            tableY += rowH;
                        }
                        // selectedY stays 0 when no row matched, because the first row already
                        // starts at 56.
                        if (selectedY != 0) {
                            // The value from getAnimFrame is used as the highlight height: the
                            // marker sprite 148 is centred on it using the height packed in
                            // spriteData[149], and one-pixel lines mark its top and bottom edges
                            // across the full width.
                            int selW = this.hud.getAnimFrame();
                            drawSprite(148, 5, selectedY + (selW >> 1) - ((short) (this.spriteData[149] & 0xffff) >> 1));
                            fillClipRect(0, selectedY, this.screenWidth, 1, 16777215);
                            fillClipRect(0, (selectedY + selW) - 1, this.screenWidth, 1, 16777215);
                        }
                    }
                    if (this.lastStage != 0) {
                        if (this.currentNode.colorRed == 20) {
                            showNumber(this.strings[95], this.lastStage);
                            this.hud.layoutWrappedText(this.text, 0, this.text.length(), this.screenWidth - 16, tableX, tableY, 1, 0, -1, -1);
                        }
                    } else if (count > 0) {
                        this.hud.layoutWrappedText(this.strings[96], 0, this.strings[96].length(), this.screenWidth - 16, this.screenWidth >> 1, tableY, 1, 0, -1, -1);
                    }
                    // With no filled rows, including when dialogTimer is 0 or less, strings[312]
                    // is drawn 16 pixels above centre instead of a footer.
                    if (count == 0) {
                        this.hud.layoutWrappedText(this.strings[312], 0, this.strings[312].length(), this.screenWidth - 16, tableX, cy - 16, 1, 0, -1, -1);
                    }
                } else if (this.pendingChange || !this.hasLeader) {
                    this.hud.drawString(this.strings[310], 0, this.strings[310].length(), tableX, cy, 1);
                } else {
                    this.hud.drawString(this.strings[308], 0, this.strings[308].length(), tableX, cy, 1);
                }
            } else {
                // With nameSkipped set, the table comes from the player's stored rankings instead
                // of the loaded lists.
                drawRankings();
            }
        }
        if (this.currentNode.colorRed == 22) {
            // Sprite 230 is centred horizontally and placed so its bottom sits 5 pixels above y3,
            // which is 15 pixels above mid-screen.
            int spriteW = this.spriteData[231] >> 16;
            int y3 = (this.screenHeight >> 1) - (30 >> 1);
            int spriteW2 = spriteW >> 1;
            int spriteH = (short) (this.spriteData[231] & 65535);
            if (!this.loadComplete) {
                drawSprite(230, (this.screenWidth >> 1) - spriteW2, (y3 - spriteH) - 5);
                if (this.pendingChange) {
                    this.hud.drawString(this.strings[310], 0, this.strings[310].length(), tableX, cy, 1);
                } else {
                    this.hud.drawString(this.strings[308], 0, this.strings[308].length(), tableX, cy, 1);
                }
            } else {
                drawSprite(230, (this.screenWidth >> 1) - spriteW2, (y3 - spriteH) - 5);
                // showLine fills text from strings[269] and hintText, and the result is wrapped
                // starting at y3.
                showLine(this.strings[269], this.hintText);
                this.hud.layoutWrappedText(this.text, 0, this.text.length(), this.screenWidth - 16, this.screenWidth >> 1, y3, 1, 0, -1, -1);
            }
        }
        if (this.currentNode.colorRed == 25) {
            int cy2 = (this.screenHeight >> 2) + 16;
            // The message is wrapped from one quarter down the screen plus 16, showing only lines
            // queuePos to queuePos + linesPerPage.
            if (this.loadComplete) {
                this.hud.layoutWrappedText(this.errorText, 0, this.errorText.length(), this.screenWidth - 5, this.screenWidth / 2, cy2, 1, 0, this.queuePos, this.queuePos + this.linesPerPage);
                // blinking markers when more lines are above or below the visible page
                if (this.queuePos + this.linesPerPage + 1 < this.lineCount && ((this.gameTimer >> 9) & 1) == 1) {
                    // The down marker sits under the last visible line, using 17 pixels per line.
                    addAt(this.screenWidth >> 1, cy2 + (17 * this.linesPerPage));
                }
                if (this.queuePos > 0 && ((this.gameTimer >> 9) & 1) == 1) {
                    drawScrollUp(this.screenWidth >> 1, cy2 - 4);
                }
            } else if (this.pendingChange) {
                this.hud.drawString(this.strings[310], 0, this.strings[310].length(), tableX, cy, 1);
            } else {
                this.hud.drawString(this.strings[308], 0, this.strings[308].length(), tableX, cy, 1);
            }
        }
        if (this.currentNode.colorRed == 24) {
            if (this.loadComplete) {
                int cy3 = this.screenHeight >> 3;
                // The trimmed name is stored back, so later reads of playerName get it without
                // surrounding spaces.
                this.playerName = this.playerName.trim();
                if (this.playerName.length() > 0) {
                    // textH is the prompt's wrapped line count plus one, so the name starts one
                    // blank line below the prompt. With screenHeight 208, cy3 is 26 and the prompt
                    // starts at 42; a two-line prompt gives textH 3 and puts the name at 26 + 48 =
                    // 74.
                    int textH = 1 + this.hud.countWrappedLines(this.strings[313], 0, this.strings[313].length(), this.screenWidth - 16, cy3 + 16, 1, 0);
                    this.hud.layoutWrappedText(this.strings[313], 0, this.strings[313].length(), this.screenWidth - 16, this.screenWidth >> 1, cy3 + 16, 1, 0, -1, -1);
                    GameCanvas gameCanvas = this;
                    String rank2 = new String("");
                    gameCanvas.hud.layoutWrappedText(new StringBuffer().append(rank2).append(this.playerName).toString(), 0, new String(new StringBuffer().append(rank2).append(this.playerName).toString()).length(), this.screenWidth - 16, this.screenWidth >> 1, cy3 + (16 * textH), 1, 0, -1, -1);
                } else {
                    // A name that is blank after trimming shows strings[257] at mid-screen
                    // instead.
                    this.hud.layoutWrappedText(this.strings[257], 0, this.strings[257].length(), this.screenWidth - 16, this.screenWidth >> 1, cy, 1, 0, -1, -1);
                }
            } else if (!this.pendingChange) {
                this.hud.drawString(this.strings[308], 0, this.strings[308].length(), tableX, cy, 1);
            } else {
                this.hud.drawString(this.strings[310], 0, this.strings[310].length(), tableX, cy, 1);
            }
        }
        if (this.currentNode.colorRed == 20) {
            // With nameSkipped set, the entries stored on player are listed and the method returns
            // before the loaded table.
            if (this.nameSkipped) {
                drawEntries();
                return;
            }
            if (!this.loadComplete) {
                if (this.pendingChange || !this.hasLeader) {
                    this.hud.drawString(this.strings[310], 0, this.strings[310].length(), tableX, cy, 1);
                    return;
                } else {
                    this.hud.drawString(this.strings[308], 0, this.strings[308].length(), tableX, cy, 1);
                    return;
                }
            }
            // Same table as screen 21, but the right column shows times2 as a plain number,
            // left-aligned at tableW, rather than formatted time.
            int tableY2 = 56;
            int tableW2 = this.screenWidth - 56;
            int count2 = 0;
            int rowH2 = 14;
            int selectedY2 = 0;
            if (this.dialogTimer > 0) {
                for (int i2 = 0; i2 < 5; i2++) {
                    boolean isSelected2 = false;
                    String scoreStr2 = "";
                    String name2 = "";
                    String timeStr2 = "";
                    if (this.currentNode.colorRed == 20) {
                        if (i2 >= this.dialogTimer || this.labelTexts[i2] == null) {
                            // empty row: rank and dashes only
                            int y4 = tableY2;
                            fillClipRect(0, y4, tableW2, rowH2, (i2 & 1) == 0 ? 4407104 : 0);
                            int rightW3 = (this.screenWidth - 1) - tableW2;
                            fillClipRect(tableW2, y4, rightW3, rowH2, (i2 & 1) == 0 ? 7762804 : 4539717);
                            String rank3 = new String("");
                            this.hud.drawString(new StringBuffer().append(rank3).append(i2 + 1).toString(), 0, new String(new StringBuffer().append(rank3).append(i2 + 1).toString()).length(), 25, tableY2, 0);
                            this.hud.drawString("-", 0, "-".length(), 35, tableY2, 0);
                            this.hud.drawString("-", 0, "-".length(), 28 + tableW2, tableY2, 1);
                            tableY2 += rowH2;
                            continue;
                        } else {
                            name2 = truncateText(this.labelTexts[i2], 35, tableW2, 0);
                            scoreStr2 = new StringBuffer().append("").append(this.scores[i2]).toString();
                            timeStr2 = new StringBuffer().append("").append(this.times2[i2]).toString();
                            if (this.lastStage == this.scores[i2]) {
                                isSelected2 = true;
                            }
                        }
                    }
                    count2++;
                    int y5 = tableY2;
                    fillClipRect(0, y5, tableW2, rowH2, (i2 & 1) != 0 ? 0 : 4407104);
                    int rightW4 = (this.screenWidth - 1) - tableW2;
                    fillClipRect(tableW2, y5, rightW4, rowH2, (i2 & 1) != 0 ? 4539717 : 7762804);
                    this.hud.drawString(scoreStr2, 0, scoreStr2.length(), 25, tableY2, 0);
                    this.hud.drawString(name2, 0, name2.length(), 35, tableY2, 0);
                    this.hud.drawString(timeStr2, 0, timeStr2.length(), tableW2, tableY2, 0);
                    if (isSelected2 && selectedY2 == 0) {
                        selectedY2 = tableY2;
                    }
                    tableY2 += rowH2;
                }
                if (selectedY2 != 0) {
                    int mH = this.hud.getAnimFrame();
                    drawSprite(148, 5, selectedY2 + (mH >> 1) - ((short) (this.spriteData[149] & 0xffff) >> 1));
                    fillClipRect(0, selectedY2, this.screenWidth, 1, 16777215);
                    fillClipRect(0, (selectedY2 + mH) - 1, this.screenWidth, 1, 16777215);
                }
            }
            // A non-zero lastStage shows strings[95] with that number under the table; otherwise
            // strings[96] appears if any row was filled.
            if (this.lastStage != 0) {
                if (this.currentNode.colorRed == 20) {
                    showNumber(this.strings[95], this.lastStage);
                    this.hud.layoutWrappedText(this.text, 0, this.text.length(), this.screenWidth - 16, tableX, tableY2, 1, 0, -1, -1);
                }
            } else if (count2 > 0) {
                this.hud.layoutWrappedText(this.strings[96], 0, this.strings[96].length(), this.screenWidth - 16, this.screenWidth >> 1, tableY2, 1, 0, -1, -1);
            }
            if (count2 == 0) {
                this.hud.layoutWrappedText(this.strings[312], 0, this.strings[312].length(), this.screenWidth - 16, tableX, cy - 16, 1, 0, -1, -1);
            }
        }
    }

    /**
     * Lists five rankings from player.cellBuf and player.costTable for the row picked by
     * selectedItem. Names are char data, trimmed and clipped to the left column; times go through
     * formatTime into text. A row with a blank name or a cost of 59999999 shows dashes in both
     * columns.
     */
    private void drawRankings() {
        int tableY = 56;
        int tableW = this.screenWidth - 56;
        int i = this.selectedItem;
        for (int j = 0; j < 5; j++) {
            String name = new String(this.player.cellBuf[i][j]).trim();
            name = truncateText(name, 35, tableW, 0);
            String rankStr = new StringBuffer().append("").append(j + 1).toString();
            formatTime(this.player.costTable[i][j]);
            if (name.length() <= 0 || this.player.costTable[i][j] == 59999999) {
                this.text = "-";
                name = "-";
            }
            int y = tableY;
            fillClipRect(0, y, tableW, 14, (j & 1) != 0 ? 0 : 4407104);
            int rightW = (this.screenWidth - 1) - tableW;
            fillClipRect(tableW, y, rightW, 14, (j & 1) != 0 ? 4539717 : 7762804);
            this.hud.drawString(rankStr, 0, rankStr.length(), 25, tableY, 0);
            this.hud.drawString(name, 0, name.length(), 35, tableY, 0);
            this.hud.drawString(this.text, 0, this.text.length(), tableW + 28, tableY, 1);
            tableY += 14;
        }
    }

    /**
     * Lists five entries from player.labels2 with the numbers in player.caps, using the same table
     * layout and row colours as drawHud. An entry whose trimmed name is empty shows dashes in
     * place of both name and number.
     */
    private void drawEntries() {
        int tableY = 56;
        int tableW = this.screenWidth - 56;
        for (int i = 0; i < 5; i++) {
            String name = new String(this.player.labels2[i]);
            String rankStr = new String("");
            String scoreStr = new String("");
            String scoreStr2 = new StringBuffer().append(scoreStr).append(this.player.caps[i]).toString();
            String rankStr2 = new StringBuffer().append(rankStr).append(i + 1).toString();
            String nameStr = truncateText(name.trim(), 35, tableW, 0);
            String scoreStr3 = scoreStr2;
            if (nameStr.length() <= 0) {
                scoreStr3 = "-";
                nameStr = "-";
            }
            int y = tableY;
            fillClipRect(0, y, tableW, 14, (i & 1) != 0 ? 0 : 4407104);
            int rightW = (this.screenWidth - 1) - tableW;
            fillClipRect(tableW, y, rightW, 14, (i & 1) != 0 ? 4539717 : 7762804);
            this.hud.drawString(rankStr2, 0, rankStr2.length(), 25, tableY, 0);
            this.hud.drawString(nameStr, 0, nameStr.length(), 35, tableY, 0);
            this.hud.drawString(scoreStr3, 0, scoreStr3.length(), 28 + tableW, tableY, 1);
            tableY += 14;
        }
    }

    /**
     * Draws the race status across the top, chosen by opponent.altitudeOffset. Mode 0 shows a
     * counter box and a centred number, mode 7 a coloured gauge, and the other modes only the time
     * table. Modes 1 to 3 pass true to drawTimeTable; modes 4 to 6 pass false. The clip is reset
     * to the full screen before and after, so earlier clipping does not cut the overlay.
     */
    private void drawStatus() {
        setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.opponent.altitudeOffset == 0) {
            // The counter box (sprite 40) sits 8 pixels from the top-right corner and shows
            // bufferSize over currentFrame + 1, centred inside it.
            int comboW = this.spriteData[41] >> 16;
            int comboY = 8 + ((short) (this.spriteData[41] & 65535) >> 1);
            int comboX = (this.screenWidth - 8) - comboW;
            drawSprite(40, comboX, 8);
            this.text = new StringBuffer().append("").append(this.bufferSize).append('/').append(this.opponent.currentFrame + 1).toString();
            this.largeFont.drawString(this.text, 0, this.text.length(), comboX + (comboW >> 1), comboY, 5);
            drawTimeTable(false);
            int scoreIconW = this.spriteData[33] >> 16;
            int scoreTextY = 8 + ((short) (this.spriteData[33] & 65535) >> 1);
            // cameraAngle is shown divided by 1000, in white, centred under sprite 32.
            this.text = Integer.toString(this.cameraAngle / 1000);
            setClip(0, 0, this.screenWidth, this.screenHeight);
            drawSprite(32, ((this.screenWidth >> 1) - (scoreIconW >> 1)) + 0, 8);
            this.largeFont.setColor(255, 255, 255);
            this.largeFont.layoutWrappedText(this.text, 0, this.text.length(), this.screenWidth, ((this.screenWidth >> 1) + 0) - 0, scoreTextY, 5, 0, -1, -1);
        } else if (this.opponent.altitudeOffset == 7) {
            int barW = this.spriteData[57] >> 16;
            int barH = (short) (this.spriteData[57] & 65535);
            int barX = this.screenWidth - barW;
            int comboX2 = barX - 8;
            // The gauge interior is the sprite 57 frame minus a 3-pixel border on each side. It is
            // filled first at (barX - 5, 11), and the frame sprite is drawn over it at (barX - 8,
            // 8).
            int barInnerW = barW - 3 - 3;
            int barInnerH = barH - 3 - 3;
            int red = 0;
            int green = 0;
            // bar colour goes from green to red with the trail length and blinks when it is long
            if (this.cars[0].trailLength >= 57600 && (this.gameTimer & 511) <= 300) {
                if (this.cars[0].trailLength < 76800) {
                    red = 0;
                    green = 0;
                } else {
                    red = 255;
                    green = 0;
                }
            } else if (this.cars[0].trailLength <= 38400) {
                // Red rises with trailLength * 217 >> 15 while green stays full. For example,
                // 19200 gives red 127, and 38400 gives red 254.
                red = (this.cars[0].trailLength * 217) >> 15;
                green = 255;
                if (red > 255) {
                    red = 255;
                } else if (red < 0) {
                    red = 0;
                }
            } else {
                red = 255;
                // Past 38400 red stays full and green falls by the same slope. For example, 57600
                // gives 381 and green 130; near 76800 green reaches 3, and the clamp keeps it at 0
                // and up.
                green = 511 - ((this.cars[0].trailLength * 217) >> 15);
                if (green > 255) {
                    green = 255;
                } else if (green < 0) {
                    green = 0;
                }
            }
            int color = (red << 16) | (green << 8) | 0;
            fillClipRect(comboX2 + 3, 11, barInnerW, barInnerH, color);
            drawSprite(56, comboX2, 8);
            drawTimeTable(false);
        } else {
            switch (this.opponent.altitudeOffset) {
                case 6:
                    drawTimeTable(false);
                    break;
                case 1:
                case 2:
                    drawTimeTable(true);
                    break;
                case 3:
                    drawTimeTable(true);
                    break;
                case 4:
                case 5:
                    drawTimeTable(false);
                    break;
            }
        }
        setClip(0, 0, this.screenWidth, this.screenHeight);
        // gameMode 1 adds sprite 44 centred on the screen.
        if (this.gameMode == 1) {
            drawSpriteCentered(44, 0);
        }
        if (0 == 1) {
            drawSpriteCentered(250, 1);
        }
    }

    /**
     * Draws the race HUD over the rendered scene: status, track markers, a timed sound, the start
     * countdown, timed messages and optional coordinates. Timing is all measured in animFrame: the
     * race starts at 15100, and each countdown digit lasts 1000.
     */
    private void drawRace() {
        System.currentTimeMillis();
        drawStatus();
        if (this.opponent.altitudeOffset == 0 || this.opponent.altitudeOffset == 7) {
            drawTrackMarkers();
            // While cars[0] has audioEnabled set and airborne2 clear, pauseStart keeps the
            // animFrame at which this began. After more than 1500 units strings[336] is played,
            // and again on every later frame while the condition lasts. When the condition ends,
            // the timer resets.
            if (this.cars[0].audioEnabled && !this.cars[0].airborne2) {
                if (this.pauseStart != 0) {
                    if (this.animFrame - this.pauseStart > 1500) {
                        playSound(this.strings[336], false);
                    }
                } else {
                    this.pauseStart = this.animFrame;
                }
            } else if (this.pauseStart > 0) {
                this.pauseStart = 0;
            }
        }
        setClip(0, 0, this.screenWidth, this.screenHeight);
        // drawLives(0) stays up for the first 1000 units after the start, from animFrame 15100 up
        // to 16099.
        if (15100 - this.animFrame <= 0 && 15100 - this.animFrame > -1000) {
            drawLives(0);
        }
        // countdown before the start
        if (this.animFrame < 15100) {
            // If the opponent has ended, the clock jumps to 15100, so this frame shows the last
            // countdown step and the next one skips the countdown.
            if (this.opponent.ended && this.animFrame < 15100) {
                this.animFrame = 15100;
            }
            switch (this.opponent.altitudeOffset) {
                case 4:
                    this.hud.drawString("DRIVE BETWEEN", 0, "DRIVE BETWEEN".length(), this.screenWidth >> 1, ((0 + (this.screenHeight >> 4)) - 14) - 0, 1);
                    this.hud.drawString("THE CONES", 0, "THE CONES".length(), this.screenWidth >> 1, 0 + (this.screenHeight >> 4), 1);
                    break;
                case 5:
                    this.hud.drawString("EVADE THE COPS", 0, "EVADE THE COPS".length(), this.screenWidth >> 1, ((0 + (this.screenHeight >> 4)) - 7) - 0, 1);
                    break;
            }
            // Integer division picks the countdown step. For example, animFrame 11000 gives 4 and
            // drawLives(1); animFrame 14500 gives 0 and drawLives(5). Steps of 6 and above, from
            // animFrame 9100 and below, draw nothing besides the mode text.
            int countdown = (15100 - this.animFrame) / 1000;
            if (15100 - this.animFrame < 0) {
                countdown = -1;
            }
            switch (countdown) {
                case 0:
                    drawLives(5 - countdown);
                    // trackLoaded is first set during the last countdown second.
                    if (!this.trackLoaded) {
                        this.trackLoaded = true;
                    }
                    break;
                case 1:
                case 2:
                case 4:
                case 5:
                    drawLives(5 - countdown);
                    break;
                case 3:
                    setClip(0, 0, this.screenWidth, this.screenHeight);
                    drawLives(5 - countdown);
                    break;
            }
        } else if (this.lastSelection <= this.animFrame || this.gameMode != 1) {
            if (this.lastSelection > 0) {
                endMessage();
            }
        } else if (this.activeSelection == -1) {
            if (this.pendingText != null) {
                setClip(0, 0, this.screenWidth, this.screenHeight);
                int cy = this.screenWidth >> 1;
                // The text box goes below the gauge height (sprite 57) plus sprite 2's height plus
                // 8, centred at half the screen width.
                int y = ((((8 + (short) (this.spriteData[57] & 65535)) + (short) (this.spriteData[3] & 65535)) - 0) - 0) + 0;
                // With useFlash set, the message shows only while the remaining time modulo 1024
                // is above 512, i.e., about half of every 1024 units.
                if (!this.useFlash || ((this.lastSelection - this.animFrame) & 1023) > 512) {
                    drawBoxedText(this.pendingText, cy, y);
                }
            } else {
                // Without text, the message is marked as already expired, so the next frame takes
                // the endMessage branch.
                this.lastSelection = this.animFrame - 1;
            }
        } else {
            setClip(0, 0, this.screenWidth, this.screenHeight);
            if (this.useFlash) {
                if (((this.lastSelection - this.animFrame) & 1023) > 512) {
                    // The message sprite is centred horizontally using its packed width and placed
                    // 10 pixels below a quarter of the screen height.
                    drawSprite(this.activeSelection, (((this.screenWidth >> 1) - 0) - ((this.spriteData[this.activeSelection + 1] >> 16) >> 1)) - 0, (this.screenHeight >> 2) + 10);
                }
            } else {
                drawSprite(this.activeSelection, (((this.screenWidth >> 1) - 0) - ((this.spriteData[this.activeSelection + 1] >> 16) >> 1)) - 0, (this.screenHeight >> 2) + 10);
            }
        }
        // Bit 2 of flags prints cars[0]'s posX, posY and altitude shifted right by 8, 10 pixels
        // apart near the bottom-right corner.
        if ((this.flags & 2) != 0) {
            int info = this.cars[0].posX >> 8;
            String text = Integer.toString(info);
            this.hud.drawString(text, 0, text.length(), this.screenWidth - 68, this.screenHeight - 68, 0);
            int info2 = this.cars[0].posY >> 8;
            String text2 = Integer.toString(info2);
            this.hud.drawString(text2, 0, text2.length(), this.screenWidth - 68, this.screenHeight - 58, 0);
            int info3 = this.cars[0].altitude >> 8;
            String text3 = Integer.toString(info3);
            this.hud.drawString(text3, 0, text3.length(), this.screenWidth - 68, this.screenHeight - 48, 0);
        }
    }

    /**
     * Builds one race frame. updateRaceView runs first, then the horizon row is found from the
     * camera. A sky fill and a tiled background strip are drawn, then the 3D layers, then the 2D
     * overlay from drawRace. The overlay comes last so it is drawn on top of the 3D scene;
     * frameCount2 counts completed frames.
     */
    private void renderFrame() {
        int level;
        if (0 != 1) {
            updateRaceView();
            setClip(0, 0, this.screenWidth, this.screenHeight);
            // The tile size is read from the entry for sprite 106, but the tile drawn is sprite
            // opponent.energy.
            int stripW = this.spriteData[107] >> 16;
            int stripH = (short) (this.spriteData[107] & 65535);
            setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            // The view part is the transpose of transform, multiplied after the camera projection.
            // Translating by -10000 on z makes column 3 of the result the clip-space position of a
            // point 10000 units ahead. Its y and w are entries 7 and 15 of the row-major array.
            this.cameraTransform2.set(this.transform);
            this.cameraTransform2.transpose();
            this.camera.getProjection(this.cameraTransform);
            this.cameraTransform.postMultiply(this.cameraTransform2);
            this.cameraTransform.postTranslate(0.0f, 0.0f, -10000.0f);
            this.cameraTransform.get(this.vertexScratch);
            // A zero w would divide by zero. Both entries are replaced with the stored fadeLevel,
            // so the ratio is -1 and the row term is 0; if fadeLevel is itself 0, the NaN that
            // results also casts to int 0.
            if (this.vertexScratch[15] == 0.0f) {
                this.vertexScratch[15] = fadeLevel;
                this.vertexScratch[7] = fadeLevel;
            } else {
                fadeLevel = this.vertexScratch[7];
            }
            // screen row of the horizon, projected from a far point in front of the camera
            int clipY = (int) (((((-this.vertexScratch[7]) / this.vertexScratch[15]) + 1.0f) / 2.0f) * this.screenHeight) - (stripH - this.opponent.cosYaw);
            // The strip's top is clamped between minus a quarter and plus an eighth of the screen
            // height. For example, with screenHeight 208 it stays between -52 and 26.
            if (clipY > (this.screenHeight >> 3)) {
                level = this.screenHeight >> 3;
            } else if (clipY < (-(this.screenHeight >> 2))) {
                level = -(this.screenHeight >> 2);
            } else {
                level = clipY;
            }
            // Only a positive top leaves a band above the strip, and that band is filled with
            // opponent.bodyColor.
            if (level > 0) {
                fillClipRect(0, 0, this.screenWidth, level, this.opponent.bodyColor);
            }
            // The horizontal scroll comes from cameraTime + rotationIndex, scaled by six strip
            // widths over 65536 and taken modulo the strip width. Java's % keeps the sign, so a
            // positive start is moved left until it is at or before 0. Tiling then runs until the
            // screen width is covered.
            int startX = ((((this.cameraTime + this.rotationIndex) >> 8) * (stripW * 6)) >> 16) % stripW;
            while (startX > 0) {
                startX -= stripW;
            }
            while (startX < this.screenWidth) {
                drawSprite(this.opponent.energy, startX, level);
                startX += stripW;
            }
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            // The finally block makes releaseRenderTarget run even when a render step throws, so
            // every prepareRender is matched by a release.
            try {
                prepareRender();
                renderStrips();
                drawObstacles();
                renderObjects();
                if (this.cars[0].audioEnabled) {
                    // The five list nodes are rendered front to back or in reverse depending on
                    // cars[0].audioEnabled, which changes their draw order.
                    for (int i = 0; i < 5; i++) {
                        this.listNodesA[i].render();
                    }
                } else {
                    for (int i2 = 4; i2 > -1; i2--) {
                        this.listNodesA[i2].render();
                    }
                }
                // Mode 3 calls onTick only for cars[0]'s bodyType, and only when it is below
                // indexCount; mode 4 calls onTick for every index below indexCount.
                switch (this.opponent.altitudeOffset) {
                    case 3:
                        if (this.cars[0].bodyType < this.indexCount) {
                            onTick(this.cars[0].bodyType);
                            break;
                        }
                        break;
                    case 4:
                        for (int i3 = 0; i3 < this.indexCount; i3++) {
                            onTick(i3);
                        }
                        break;
                }
                // Cars 1 to currentFrame each get setLayout with their own comboCount; car 0 is
                // skipped.
                for (int i4 = 1; i4 < this.opponent.currentFrame + 1; i4++) {
                    setLayout(i4, this.cars[i4].comboCount);
                }
            } finally {
                releaseRenderTarget();
            }
            drawRace();
            this.frameCount2++;
            return;
        }
        if (0 < 0) {
            int length = ((Object[]) null).length;
        }
        int length = ((Object[]) null).length;
    }
}
