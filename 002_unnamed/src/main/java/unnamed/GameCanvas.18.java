package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;

/**
 * Full-screen canvas that paints every game screen from one paint method. What it draws is chosen
 * by stateFlags, then gameState, then stage or phase and subState.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * While set, paint draws only the single loading element centred on screen and skips all other
     * screens.
     */
    private volatile boolean loading;
    volatile int pendingAction;

    volatile int pendingState;

    // crash penalty per booster count
    private static int[] levelValues = { -1, 10, 8, 6, 5, 4, 3 };
    private static boolean introShown;

    private static int difficulty;

    static Graphics graphics;

    protected int[] layout;
    protected Image[] images;
    protected byte[][] rawData;

    protected Image[] images2;

    protected int pendingCount;

    protected int flags;

    protected String statusText;

    private int counter;

    private int screenWidth;
    private int screenHeight;

    private boolean disposed;

    private boolean animating;

    private boolean inputEnabled;
    private boolean initialized;

    private Actor smallFont;
    private Actor largeFont;

    private boolean showFps;

    private long frameStartTime;
    private long frameEndTime;
    private long frameDuration;

    private int stage;

    private int bestTime;
    private int introTimer;

    private int listCount;
    private int listOffset;

    private int visibleRows;

    private int currentTime;

    private int[] cameraList;

    private int[] nameIndexes;

    private int[] levelNameIndexes;

    private int stepCount;
    private boolean animating2;
    private int cameraMode;
    private int maxScroll;

    private Actor activeSprite;

    private int fadeLevel;
    private int phase;
    private int pressCount;
    private String[] strings;
    private int dragOffset;

    private Actor currentScreen;
    private byte gameMode2;

    private boolean busy3;

    private int lastKeyTime;

    private int selectedSlot;

    private int subState;

    private String dialogText;

    private boolean menuLocked;

    private char[] inputChars;

    private int colorIndex;

    private int[] extraInts;

    private short[] shortBuffer;

    public Actor player;
    public boolean hasName;
    public String playerName;

    float[] floatArray;
    int auxValue;

    int bottomMargin;

    int bonusCount;

    byte[] tableBytes;

    byte[] buttonStates;

    int recordA;

    Actor activeNode;

    int clipWidth;

    int stateFlags;

    CompositingMode blendMode;

    int gameState;

    int clock;

    Actor level;

    int[] lastKey;

    int[] amounts;

    int[] rankTimes;

    int[] rankOrder;

    int cursor;

    int kind;

    byte[] extraBytes;

    int currentIndex;

    Actor[] cars;

    int lastLevelIndex;

    int carCount;

    @Override
    public final void paint(Graphics gc)
    {
        // The returned time is discarded; frame timing is taken from frameStartTime, which is set
        // at the end of the previous painted frame.
        System.currentTimeMillis();
        if (!disposed)
        {
            // The Graphics is kept in a static field only for the length of this call so the
            // drawing helpers can reach it. It is cleared again before paint returns.
            graphics = gc;
            if (!loading)
            {
                // Nothing but the loading indicator is drawn until input is enabled and
                // initialisation has finished.
                if (!disposed && inputEnabled && initialized)
                {
                    // Bit 0x2000 selects the in-game screens keyed by gameState. Otherwise bit
                    // 0x1000 renders the scene and bit 0x4000 runs the startup sequence keyed by
                    // phase.
                    if ((stateFlags & 0x2000) != 0)
                    {
                        int state = this.gameState;
                        if (state == 1) {
                            renderFrame2();
                        } else if (state == 2) {
                            paintMenu();
                        } else if (state == 3) {
                            renderFrame();
                            if (currentScreen == activeSprite) {
                                // Modes 0, 1, 3 and 4 all draw the same element. Other modes, such
                                // as 2, draw nothing extra here.
                                switch (currentScreen.mode) {
                                    case 0:
                                        drawCenteredSprite(254, 0);
                                        break;
                                    case 1:
                                        drawCenteredSprite(254, 0);
                                        break;
                                    case 3:
                                        drawCenteredSprite(254, 0);
                                        break;
                                    case 4:
                                        drawCenteredSprite(254, 0);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // gameMode2 value 4 draws two elements, while every other value draws
                            // only element 250 in slot 1.
                            if (gameMode2 == 4) {
                                drawCenteredSprite(166, 1);
                                drawCenteredSprite(254, 0);
                            } else {
                                drawCenteredSprite(250, 1);
                            }
                        } else if (state != 4 && state != 6 && state != 5) {
                            if (state == 7) {
                                // layout entries pack two 16-bit values: width in the high half
                                // and height in the low half. Here the low half gives the height
                                // of the bottom bar.
                                short barHeight = (short) (layout[263] & 0xFFFF);
                                fillBox(0, screenHeight - barHeight, screenWidth, barHeight, 0);
                                drawSoftkeyLabel(104, 0);
                                drawSoftkeyLabel(25, 1);
                            }
                        } else if (level.selection >= 0) {
                            // Row pitch is the small font's line height plus 2 pixels. The lists
                            // use it to keep their clip above the bottom bar.
                            int fontHeight = smallFont.lineHeight() + 2;
                            // Every stage except 0 first clears the screen and draws the top panel
                            // 53 pixels high and the bottom frame 60 pixels high. The per-stage
                            // content is then drawn over them.
                            if (stage != 0)
                            {
                                fillBox(-1, -1, screenWidth + 1, screenHeight + 1, 0);
                                fillBox(-1, -1, screenWidth + 1, 53, 0);
                                strokeRect(-1, -1, screenWidth + 1, 53, 0x404040);
                                fillBox(84, -1, 1, 53, 0x404040);
                                fillBox(-1, screenHeight - 60, screenWidth + 1, 60, 0);
                                strokeRect(-1, screenHeight - 60, screenWidth + 1, 40, 0x404040);
                                fillBox(43, screenHeight - 60, 1, 40, 0x404040);
                                fillBox(21, screenHeight - 20, 1, 22, 0x404040);
                                fillBox(screenWidth - 21, screenHeight - 20, 1, 22, 0x404040);
                                drawElement(270, 2, 8);
                            }
                            if (stage == 0) {
                                renderFrame2();
                                smallFont.setColor(255, 255, 255);
                                setClipRegion(0, 0, screenWidth, screenHeight);
                                int messageIndex;
                                // gameState 5 picks message 136 or 137 depending on level.status
                                // being 7; the other result states use 133.
                                if (this.gameState == 5) {
                                    if (level.status == 7) {
                                        messageIndex = 136;
                                    } else {
                                        messageIndex = 137;
                                    }
                                } else {
                                    messageIndex = 133;
                                }
                                drawBoxedText(strings[messageIndex], screenWidth >> 1, (screenHeight >> 2) + 10);
                                short barHeight = (short) (layout[263] & 0xFFFF);
                                fillBox(0, screenHeight - barHeight, screenWidth, barHeight, 0);
                                drawElement(254, 0, screenHeight - barHeight);
                            } else if (stage == 7) {
                                // statistics of the current level
                                setClipRegion(0, 0, screenWidth, screenHeight);
                                // Half the icon width, from the high 16 bits of layout[201]. For
                                // example, layout[201] = 0x00400020 gives a width of 64, so this
                                // is 32, and topMargin becomes 32 + 6 = 38.
                                int iconHalfWidth = (short) (layout[201] >> 16) >> 1;
                                int topMargin = (short) (layout[201] & 0xFFFF) + 6;
                                int width = screenWidth;
                                // The icon is centred on the point three quarters of the way
                                // across the screen, so it lines up with the level name drawn
                                // centred at the same x.
                                drawIcon(level.levelIndex, width - (width >> 2) - iconHalfWidth, 6);

                                smallFont.setColor(255, 255, 255);
                                smallFont.drawText(strings[levelNameIndexes[level.levelIndex]], 0, strings[levelNameIndexes[level.levelIndex]].length(), width - (width >> 2), topMargin, 1);

                                int iconY = topMargin + (smallFont.lineHeight() + 2);
                                // Each level index has its own element. Unknown indices fall back
                                // to the element used for level 0.
                                switch (level.levelIndex) {
                                    case 0:
                                        drawElement(346, 0, iconY);
                                        break;
                                    case 1:
                                        drawElement(338, 0, iconY);
                                        break;
                                    case 2:
                                        drawElement(350, 0, iconY);
                                        break;
                                    case 3:
                                        drawElement(284, 0, iconY);
                                        break;
                                    case 4:
                                        drawElement(292, 0, iconY);
                                        break;
                                    case 5:
                                        drawElement(342, 0, iconY);
                                        break;
                                    case 6:
                                        drawElement(334, 0, iconY);
                                        break;
                                    case 7:
                                        drawElement(330, 0, iconY);
                                        break;
                                    default:
                                        drawElement(346, 0, iconY);
                                        break;
                                }

                                // The time row starts 2 pixels below the per-level element, whose
                                // height is taken from the low half of layout[347]. The later rows
                                // follow at fixed 10-pixel steps.
                                int timeY = iconY + ((short) (layout[347] & 0xFFFF) + 2);
                                int boostersY = timeY + 10;
                                smallFont.drawText(strings[163], 0, strings[163].length(), 10, timeY, 0);
                                // formatTime writes its result into statusText, which is drawn on
                                // the next line.
                                formatTime(bestTime);
                                smallFont.drawText(statusText, 0, statusText.length(), screenWidth - 10, timeY, Graphics.RIGHT);
                                smallFont.drawText(strings[164], 0, strings[164].length(), 10, boostersY, 0);
                                statusText = new StringBuffer().append("").append(cameraMode).toString();
                                smallFont.drawText(statusText, 0, statusText.length(), screenWidth - 10, boostersY, Graphics.RIGHT);

                                int penaltyY = boostersY + 10;
                                smallFont.drawText(strings[168], 0, strings[168].length(), 10, penaltyY, 0);
                                // Looks up the penalty for the current booster count. A cameraMode
                                // outside 0..6 would throw ArrayIndexOutOfBoundsException.
                                statusText = new StringBuffer().append("").append(levelValues[cameraMode]).toString();
                                smallFont.drawText(statusText, 0, statusText.length(), screenWidth - 10, penaltyY, Graphics.RIGHT);

                                penaltyY += 10;
                                statusText = new StringBuffer().append("").append(level.score).toString();
                                // The score is measured first so the wrapped label can use the
                                // width left of it. Its last line then shares a baseline with the
                                // score.
                                int scoreWidth = smallFont.textWidth(statusText, 0, statusText.length());
                                smallFont.drawWrappedText(strings[167], 0, strings[167].length(), screenWidth - 10 - scoreWidth, 10, penaltyY, 0, 0, -1, -1);
                                // Lines are 11 pixels apart. The score goes on the label's last
                                // wrapped line, so a single-line label puts it at penaltyY.
                                int scoreY = penaltyY + 11 * (smallFont.wrappedLineCount(strings[167], 0, strings[167].length(), screenWidth - 10 - scoreWidth, 10, penaltyY, 0, 0) - 1);
                                smallFont.drawText(statusText, 0, statusText.length(), screenWidth - 10, scoreY, Graphics.RIGHT);

                                drawFittedText(157);
                                drawCenteredSprite(254, 0);
                            } else if (stage == 3 || stage == 5) {
                                int titleY = (screenHeight >> 2) + 16;
                                int nameY = titleY + 16;
                                setClipRegion(0, 0, screenWidth, screenHeight);
                                smallFont.setColor(255, 255, 255);
                                largeFont.drawText(strings[157], 0, strings[157].length(), screenWidth >> 1, titleY, 1);
                                smallFont.drawText(strings[levelNameIndexes[level.levelIndex]], 0, strings[levelNameIndexes[level.levelIndex]].length(), screenWidth >> 1, nameY, 1);
                                formatTime(bestTime);
                                // statusText is reused as scratch space by the helpers called
                                // below. The formatted time is therefore copied out before
                                // statusText is cleared.
                                String time = new String(statusText);
                                String label = new String(strings[163]);
                                String labelSpaced = new StringBuffer().append(label).append(" ").toString();
                                String timeLine = new StringBuffer().append(labelSpaced).append(time).toString();
                                int timeY = nameY + 16;
                                smallFont.drawText(timeLine, 0, timeLine.length(), screenWidth >> 1, timeY, 1);
                                statusText = "";
                                String boostersLabel = new String(strings[164]);
                                // showTextWithNumber fills statusText, replacing the $0
                                // placeholder with cameraMode, and the following line draws the
                                // result.
                                showTextWithNumber(new StringBuffer().append(boostersLabel).append(" $0").toString(), cameraMode);
                                smallFont.drawText(statusText, 0, statusText.length(), screenWidth >> 1, timeY + 16, 1);
                                drawCenteredSprite(250, 1);
                                drawCenteredSprite(254, 0);
                            } else if (stage == 8) {
                                // ranking list
                                setClipRegion(0, 0, screenWidth, screenHeight);
                                smallFont.setColor(255, 255, 255);
                                int rowY = 56;
                                // The down indicator shows while there is content below the
                                // visible area, that is, while dragOffset is above -maxScroll. The
                                // up indicator shows once the list has been scrolled at all.
                                if (dragOffset > -maxScroll) {
                                    drawHeader(screenWidth >> 1, screenHeight - fontHeight + 5);
                                }
                                if (dragOffset < 0) {
                                    drawPanel(screenWidth >> 1, 51);
                                }
                                // maxScroll is reset here, but this loop never increments it.
                                // After the scaling below it always ends up -72 for this list.
                                maxScroll = 0;
                                setClipRegion(0, 0, screenWidth, screenHeight - fontHeight - 45);
                                int row = 0;
                                Actor font = smallFont;
                                while (row < 6) {
                                    statusText = "";
                                    statusText = new StringBuffer().append("").append(row + 1).toString();
                                    statusText = new StringBuffer().append(statusText).append(".").toString();
                                    // rankOrder maps display row to entry, lastKey maps entry to a
                                    // name slot, and nameIndexes maps that slot to a string index.
                                    // The name is cut to fit the column left of the 40-pixel value
                                    // column.
                                    String name = truncateText(new String(strings[nameIndexes[lastKey[rankOrder[row]]]]),
                                            (short) (layout[149] >> 16) + 2,
                                            screenWidth - 40 - ((short) (layout[149] >> 16) + 2), 0);
                                    statusText = new StringBuffer().append(statusText).append(name).toString();
                                    int nameWidth = screenWidth - 40;
                                    int rowColor;
                                    // Even rows get the lighter fill, odd rows black, so adjacent
                                    // rows alternate.
                                    if ((row & 1) != 1) {
                                        rowColor = 3749174;
                                    } else {
                                        rowColor = 0;
                                    }
                                    fillBox(0, rowY, nameWidth, 12, rowColor);
                                    font.drawWrappedText(statusText, 0, statusText.length(),
                                            screenWidth - 40 - ((short) (layout[149] >> 16) + 2),
                                            (short) (layout[149] >> 16) + 2, rowY + 1, 0, 0, -1, -1);
                                    // Entry 0 is marked with an icon, vertically centred in the
                                    // 12-pixel row.
                                    if (rankOrder[row] == 0) {
                                        drawElement(148, 0, rowY + (12 - getRowY(148)) / 2);
                                    }
                                    statusText = new StringBuffer().append("").append(amounts[rankOrder[row]]).toString();
                                    int valueX = screenWidth - 40;
                                    int valueWidth = screenWidth - (screenWidth - 40);
                                    int valueColor;
                                    if ((row & 1) == 1) {
                                        valueColor = 3881787;
                                    } else {
                                        valueColor = 7039081;
                                    }
                                    row++;
                                    fillBox(valueX, rowY, valueWidth, 12, valueColor);
                                    font.drawText(statusText, 0, statusText.length(), screenWidth - 40 + 5, rowY + 1, 0);
                                    rowY += 12;
                                    // Everything below the current row, down to the list clip
                                    // bottom, is cleared each iteration. This leaves the area
                                    // under the last row blank.
                                    fillBox(0, rowY, screenWidth, screenHeight - fontHeight - 45 - rowY, 0);
                                }
                                // Rows are 12 pixels high. The 6 rows shown (72 pixels) are
                                // subtracted, so maxScroll is the scroll range in pixels.
                                maxScroll *= 12;
                                maxScroll -= 72;
                                setClipRegion(0, 0, screenWidth, screenHeight);
                                drawFittedText(159);
                                drawCenteredSprite(254, 0);
                            } else if (stage == 6) {
                                // best times list
                                setClipRegion(0, 0, screenWidth, screenHeight - fontHeight - 45);
                                int rowY = 56;
                                smallFont.setColor(255, 255, 255);
                                if (dragOffset > -maxScroll) {
                                    drawHeader(screenWidth >> 1, screenHeight - fontHeight + 5);
                                }
                                if (dragOffset < 0) {
                                    drawPanel(screenWidth >> 1, 51);
                                }
                                maxScroll = 0;
                                int place = 1;
                                setClipRegion(0, 0, screenWidth, screenHeight - fontHeight - 45);
                                Actor font = smallFont;
                                for (; place <= 6; place++) {
                                    // Linear search for the entry whose place equals the current
                                    // one. It assumes every place from 1 to 6 occurs in
                                    // cameraList; if one is missing the search runs past the array
                                    // end and throws.
                                    int entry = -1;
                                    do {
                                        entry++;
                                    } while (cameraList[entry] != place);
                                    statusText = new StringBuffer().append("").append(place).toString();
                                    statusText = new StringBuffer().append(statusText).append(".").toString();
                                    String name = truncateText(new String(strings[nameIndexes[lastKey[entry]]]),
                                            (short) (layout[149] >> 16) + 2,
                                            screenWidth - 71 - ((short) (layout[149] >> 16) + 2), 0);
                                    statusText = new StringBuffer().append(statusText).append(name).toString();
                                    int nameWidth = screenWidth - 71;
                                    int rowColor;
                                    if ((place & 1) == 1) {
                                        rowColor = 0;
                                    } else {
                                        rowColor = 3749174;
                                    }
                                    fillBox(0, rowY, nameWidth, 12, rowColor);
                                    font.drawWrappedText(statusText, 0, statusText.length(),
                                            screenWidth - 71 - ((short) (layout[149] >> 16) + 2),
                                            (short) (layout[149] >> 16) + 2, rowY + 1, 0, 0, -1, -1);
                                    if (entry == 0) {
                                        drawElement(148, 0, rowY + (12 - getRowY(148)) / 2);
                                    }
                                    maxScroll++;
                                    // Times of 500000000 or more mean no time is recorded. Those
                                    // rows show a placeholder string instead of a formatted time.
                                    if (rankTimes[entry] < 500000000) {
                                        int timeX = screenWidth - 71;
                                        int timeWidth = screenWidth - (screenWidth - 71);
                                        int timeColor;
                                        if ((place & 1) == 1) {
                                            timeColor = 3881787;
                                        } else {
                                            timeColor = 7039081;
                                        }
                                        fillBox(timeX, rowY, timeWidth, 12, timeColor);
                                        formatTime(rankTimes[entry]);
                                        font.drawText(statusText, 0, statusText.length(), screenWidth - 35, rowY + 1, 1);
                                    } else {
                                        font.drawText(strings[335], 0, strings[335].length(), screenWidth - 35, rowY, 1);
                                    }
                                    rowY += 12;
                                    fillBox(0, rowY, screenWidth, screenHeight - fontHeight - 45 - rowY, 0);
                                }
                                setClipRegion(0, 0, screenWidth, screenHeight);
                                // maxScroll counts the 6 rows, uses a 13-pixel pitch and subtracts
                                // 78 (6 × 13), so it always comes to 0 here.
                                maxScroll *= 13;
                                maxScroll -= 78;
                                drawFittedText(158);
                                drawCenteredSprite(254, 0);
                            } else if (stage == 1) {
                                setClipRegion(0, 0, screenWidth, screenHeight);
                                smallFont.setColor(255, 255, 255);
                                statusText = "";
                                // With animating2 set, the message names both the next level and a
                                // stunt from shortBuffer. levelIndex + 1 must then be a valid
                                // level.
                                if (animating2) {
                                    String namePrefix = new String("");
                                    String nextName = new StringBuffer().append(namePrefix)
                                            .append(strings[levelNameIndexes[level.levelIndex + 1]]).toString();
                                    String stuntPrefix = new String("");
                                    String stuntName = new StringBuffer().append(stuntPrefix)
                                            .append(strings[shortBuffer[currentIndex]]).toString();
                                    showMessageParts(strings[165], 3, nextName, strings[347], stuntName);
                                } else if (level.levelIndex < carCount - 1) {
                                    String namePrefix = new String("\n");
                                    String nextName = new StringBuffer().append(namePrefix)
                                            .append(strings[levelNameIndexes[level.levelIndex + 1]]).toString();
                                    showMessage(strings[165], nextName);
                                } else {
                                    statusText = strings[174];
                                }
                                largeFont.drawWrappedText(statusText, 0, statusText.length(), screenWidth - 16, screenWidth >> 1, 53, 1, 0, -1, -1);
                                drawCenteredSprite(250, 1);
                                drawCenteredSprite(254, 0);
                            } else if (stage == 9) {
                                setClipRegion(0, 0, screenWidth, screenHeight);
                                smallFont.setColor(255, 255, 255);
                                int textY = (screenHeight >> 2) + 16;
                                int step = 1;
                                statusText = "";
                                String stuntList = new String("\n");
                                // Lists the last stepCount stunts, ending at cursor, joined by
                                // string 347. For example, cursor = 5 and stepCount = 3 give
                                // indices 3, 4 and 5.
                                while (step <= stepCount) {
                                    int stuntIndex = cursor - stepCount + step;
                                    step++;
                                    stuntList = new StringBuffer().append(stuntList).append(strings[shortBuffer[stuntIndex]])
                                            .toString();
                                    if (step <= stepCount) {
                                        stuntList = new StringBuffer().append(stuntList).append(" ")
                                                .append(strings[347]).append(" ").toString();
                                    }
                                }
                                showMessage(strings[165], stuntList);
                                largeFont.drawWrappedText(statusText, 0, statusText.length(), screenWidth - 16, screenWidth >> 1, textY, 1, 0, -1, -1);
                                drawCenteredSprite(254, 0);
                            } else if (stage == 10) {
                                setClipRegion(0, 0, screenWidth, screenHeight);
                                smallFont.setColor(255, 255, 255);
                                int textY = (screenHeight >> 2) + 16;
                                statusText = "";
                                // Remaining count until the next threshold in extraInts, relative
                                // to currentTime. cursor + 1 must be a valid index.
                                int remaining = extraInts[cursor + 1] - currentTime;
                                showTextWithNumber(strings[166], remaining);
                                largeFont.drawWrappedText(statusText, 0, statusText.length(), screenWidth - 16, screenWidth >> 1, textY, 1, 0, -1, -1);
                                drawCenteredSprite(254, 0);
                            } else if (stage == 11) {
                                setClipRegion(0, 0, screenWidth, screenHeight);
                                paintResultBackground();
                                smallFont.setColor(255, 255, 255);
                                statusText = "";
                                int total = 0;
                                // Sums every sixth entry of amounts, one per car.
                                for (int car = 0; car < carCount; car++) {
                                    total += amounts[6 * car];
                                }
                                // Finds the display row that holds entry 0 and turns it into a
                                // 1-based place. Places 6 and above share the last rank string.
                                if (rankOrder[0] != 0) {
                                    int place = -1;
                                    do {
                                        place++;
                                    } while (rankOrder[place] != 0);
                                    int rankString;
                                    switch (++place) {
                                        case 1:
                                            rankString = 296;
                                            break;
                                        case 2:
                                            rankString = 297;
                                            break;
                                        case 3:
                                            rankString = 298;
                                            break;
                                        case 4:
                                            rankString = 299;
                                            break;
                                        case 5:
                                            rankString = 300;
                                            break;
                                        default:
                                            rankString = 301;
                                            break;
                                    }
                                    String format = strings[173];
                                    String rankName = strings[rankString];
                                    showMessageArgs(format, new String[]{Integer.toString(total), rankName});
                                } else {
                                    showTextWithNumber(strings[172], total);
                                }
                                largeFont.drawWrappedText(statusText, 0, statusText.length(), screenWidth - 16, screenWidth >> 1, 40, 1, 0, -1, -1);
                                drawCenteredSprite(254, 0);
                            } else if (stage == 4) {
                                setClipRegion(0, 0, screenWidth, screenHeight);
                                paintResultBackground();
                                smallFont.setColor(255, 255, 255);
                                statusText = "";
                                int rankString;
                                switch (level.rank) {
                                    case 1:
                                        rankString = 296;
                                        break;
                                    case 2:
                                        rankString = 297;
                                        break;
                                    case 3:
                                        rankString = 298;
                                        break;
                                    case 4:
                                        rankString = 299;
                                        break;
                                    case 5:
                                        rankString = 300;
                                        break;
                                    default:
                                        rankString = 301;
                                        break;
                                }
                                // The last level uses a different message with the same rank text.
                                if (level.levelIndex == lastLevelIndex) {
                                    showMessage(strings[341], strings[rankString]);
                                } else {
                                    showMessage(strings[340], strings[rankString]);
                                }
                                largeFont.drawWrappedText(statusText, 0, statusText.length(), screenWidth - 16, screenWidth >> 1, 40, 1, 0, -1, -1);
                                drawCenteredSprite(254, 0);
                                drawCenteredSprite(166, 1);
                            }
                        } else {
                            paintMenu();
                        }
                    } else {
                        if ((stateFlags & 0x1000) == 0) {
                            if ((stateFlags & 0x4000) != 0) {
                                if (!busy3)
                                {
                                    setClipRegion(0, 0, screenWidth, screenHeight);
                                    // Every startup phase begins from a full white fill under a
                                    // full-screen clip. The phases below may then paint over it.
                                    fillBox(0, 0, screenWidth, screenHeight, 16777215);

                                    int centerX = screenWidth >> 1;
                                    int footerY = screenHeight - (screenHeight >> 3);

                                    switch (phase) {
                                        // Phase 0 lasts one frame: it resets the progress counters
                                        // and moves to the logo phase.
                                        case 0:
                                            fillBox(0, 0, screenWidth, screenHeight, 16777215);
                                            fadeLevel = 0;
                                            flags = 0;
                                            phase++;
                                            break;
                                        case 1:
                                        {
                                            // logo with loading progress bar
                                            drawElement(130, screenWidth - (short) (layout[131] >> 16) - (short) (layout[130] >> 16) >> 1, screenHeight - (short) (layout[131] & 0xFFFF) >> 1);
                                            // The bar is about 80% of the screen width (205/256)
                                            // plus 4 pixels of border. For example, screenWidth
                                            // 240 gives a fill width of 192 and a bar width of
                                            // 196.
                                            int barWidth = (screenWidth * 205 >> 8) + 4;
                                            int barY = screenHeight - 16;
                                            int barX = screenWidth - barWidth >> 1;
                                            int fillWidth = screenWidth * 205 >> 8;
                                            int fillY = barY + 1 + 1;
                                            strokeRect(barX, barY, barWidth, 8, 16732928);
                                            int fillX = barX + 1 + 1;
                                            // fadeLevel counts 0..5000 for an empty-to-full bar.
                                            // For example, 2500 on a 240-wide screen fills 96 of
                                            // 192 pixels.
                                            strokeRect(fillX, fillY, fadeLevel * fillWidth / 5000, 4, 16732928);
                                            fillBox(fillX, fillY, fadeLevel * fillWidth / 5000, 4, 16732928);
                                            break;
                                        }
                                        case 2:
                                            // language selection
                                            if (!isCngMode() && !isSprMode()) {
                                                fillBox(0, 0, screenWidth, screenHeight, 0);
                                                // Options are 36 pixels apart from y = 12.
                                                // pressCount selects the row; the highlight is 25
                                                // pixels high, with lines at its top and bottom.
                                                fillBox(0, 12 + pressCount * 36, screenWidth, 25, 2106908);
                                                strokeRect(0, 12 + pressCount * 36, screenWidth, 1, 16777215);
                                                strokeRect(0, 12 + pressCount * 36 + 17 + 8, screenWidth, 1, 16777215);

                                                drawElement(184, 16, 16);
                                                smallFont.drawText("English", 0, "English".length(), 58, 21, 0);
                                                drawElement(220, 16, 52);
                                                smallFont.drawText(transformString("Fran\u00e7ais"), 0, transformString("Fran\u00e7ais").length(), 58, 57, 0);
                                                drawElement(208, 16, 88);
                                                smallFont.drawText("Italiano", 0, "Italiano".length(), 58, 93, 0);
                                                drawElement(216, 16, 124);
                                                smallFont.drawText("Deutsch", 0, "Deutsch".length(), 58, 129, 0);
                                                drawElement(188, 16, 160);
                                                smallFont.drawText(transformString("Espa\u00f1ol"), 0, transformString("Espa\u00f1ol").length(), 58, 165, 0);

                                                // The softkey label is overwritten with English text
                                                // here because no language strings are loaded yet.
                                                strings[21] = "SELECT";
                                                drawCenteredSprite(254, 0);
                                                break;
                                            }
                                            // Loading the language, reading its bytes and saving
                                            // the choice happen in this order. The saved choice is
                                            // the language actually loaded.
                                            loadText(pressCount);
                                            scanBytes(pressCount);
                                            saveLanguage();
                                            fadeLevel = 0;
                                            flags = 0;
                                            phase++;
                                            break;
                                        case 3:
                                            fillBox(0, 0, screenWidth, screenHeight, 0);
                                            smallFont.drawWrappedText(strings[315], 0, strings[315].length(), screenWidth, screenWidth >> 1, screenHeight >> 1, 5, 0, -1, -1);
                                            drawTitle(footerY);
                                            break;
                                        case 4:
                                        {
                                            // The countdown counter is zeroed only on the first
                                            // ever visit, tracked by a static flag, so it does not
                                            // restart on later visits.
                                            if (!introShown)
                                            {
                                                flags = 0;
                                                introShown = true;
                                            }

                                            paintScreen(screenHeight);
                                            introTimer = 0;

                                            // flags counts milliseconds up to 10000. Once it
                                            // passes 10000 the saved count is taken over and the
                                            // next phase begins.
                                            if (flags < 10000)
                                            {
                                                // countdown before continuing, text depends on saved data
                                                boolean hasSave;
                                                if (player.savedCount <= 0) {
                                                    hasSave = false;
                                                } else {
                                                    hasSave = true;
                                                }

                                                int logoY = (screenHeight >> 1) - 40;
                                                drawElement(230, screenWidth - (short) (layout[231] >> 16) >> 1, logoY);
                                                int textY = logoY + ((short) (layout[231] & 0xFFFF) + smallFont.lineHeight());

                                                largeFont.setColorIndex(colorIndex);

                                                statusText = "";
                                                // Seconds left, rounded up: 10000 - flags = 9500
                                                // gives 10, and 1 gives 1. Separate strings handle
                                                // singular and plural for both the saved and the
                                                // unsaved case.
                                                int seconds = (10000 - flags) / 1000 + 1;
                                                if (hasSave)
                                                {
                                                    if (seconds != 1) {
                                                        showTextWithNumber(strings[4], seconds);
                                                    } else {
                                                        showTextWithNumber(strings[2], seconds);
                                                    }
                                                } else if (seconds == 1) {
                                                    showTextWithNumber(strings[1], seconds);
                                                } else {
                                                    showTextWithNumber(strings[3], seconds);
                                                }

                                                smallFont.drawWrappedText(statusText, 0, statusText.length(), screenWidth - 20, screenWidth >> 1, textY, 1, 0, -1, -1);
                                            } else {
                                                animating = player.savedCount > 0;
                                                pendingCount = player.savedCount;

                                                fadeLevel = 0;
                                                flags = 0;
                                                phase++;
                                            }

                                            drawCenteredSprite(254, 0);
                                            drawCenteredSprite(166, 1);
                                            break;
                                        }
                                        case 5:
                                            fillBox(0, 0, screenWidth, screenHeight, 0);
                                            smallFont.drawWrappedText(strings[83], 0, strings[83].length(), screenWidth, screenWidth >> 1, screenHeight >> 1, 5, 0, -1, -1);
                                            break;
                                        case 6:
                                            setClipRegion(0, 0, screenWidth, screenHeight);
                                            fillBox(0, 0, screenWidth, screenHeight, 0);

                                            // screenWidth - -1 - -1 is screenWidth + 2, which
                                            // spans from x = -1 to one pixel past the right edge.
                                            fillBox(-1, -1, screenWidth - -1 - -1, 54, 0);
                                            fillBox(84, -1, 1, 54, 4210752);
                                            fillBox(-1, 53, screenWidth - -1 - -1, 1, 4210752);

                                            drawElement(270, 84 - (short) (layout[271] >> 16) >> 1, 53 - (short) (layout[271] & 0xFFFF) >> 1);
                                            fillBox(-1, screenHeight - 60, screenWidth - -1 - -1, 60, 0);
                                            fillBox(-1, screenHeight - 60, screenWidth - -1 - -1, 1, 4210752);
                                            fillBox(43, screenHeight - 60, 1, 39, 4210752);

                                            fillBox(-1, screenHeight - 21, screenWidth - -1 - -1, 1, 4210752);
                                            fillBox(21, screenHeight - 21, 1, 21, 4210752);
                                            fillBox(screenWidth - 21, screenHeight - 21, 1, 21, 4210752);

                                            switch (subState) {
                                                case 1:
                                                {
                                                    // name entry
                                                    drawFittedText(85);
                                                    int iconY = (screenHeight >> 2) + 15;
                                                    drawElement(230, screenWidth - (short) (layout[231] >> 16) - (short) (layout[230] >> 16) >> 1, iconY);

                                                    largeFont.textWidth(strings[86], 0, strings[86].length());
                                                    int promptY = iconY + ((short) (layout[231] & 0xFFFF) + 2);

                                                    smallFont.drawText(strings[86], 0, strings[86].length(), screenWidth >> 1, promptY, 1);

                                                    int lineY = promptY + smallFont.lineHeight();

                                                    fillBox(0, lineY, screenWidth, 1, 16777215);

                                                    int nameY = lineY;

                                                    fillBox(0, nameY + smallFont.lineHeight() + 6, screenWidth, 1, 16777215);

                                                    // trim drops the padding characters of the
                                                    // fixed-size input buffer.
                                                    String name = new String(inputChars).trim();

                                                    int length = name.length();
                                                    int nameX = screenWidth >> 1;

                                                    largeFont.setColorIndex(colorIndex);

                                                    nameY += 3;

                                                    largeFont.drawText(name, 0, name.length(), nameX, nameY, 1);

                                                    // Within 1000 of the last key press the cursor stays
                                                    // one character back. It is never placed before the
                                                    // start.
                                                    if (lastKeyTime > flags - 1000 && --length < 0) {
                                                        length = 0;
                                                    }
                                                    // Cursor position is capped at 10 characters.
                                                    if (length >= 10) {
                                                        length = 10;
                                                    }

                                                    int typedWidth = largeFont.textWidth(name, 0, length);

                                                    // blinking cursor
                                                    if ((flags >> 9 & 1) != 0) {
                                                        fillBox(nameX + (typedWidth >> 1) - 1, nameY + smallFont.lineHeight(), 8, 1, 16777215);
                                                    }

                                                    if (selectedSlot > -1) {
                                                        drawCenteredSprite(174, 1);
                                                    } else {
                                                        drawCenteredSprite(262, 1);
                                                    }
                                                    drawCenteredSprite(254, 0);
                                                    break;
                                                }
                                                case 2:
                                                    drawFittedText(85);

                                                    smallFont.drawWrappedText(dialogText, 0, dialogText.length(), screenWidth - 5, screenWidth >> 1, (screenHeight >> 1) - 32, 1, 0, listOffset, listOffset + visibleRows);

                                                    // The down arrow shows only while rows remain below
                                                    // the visible window of visibleRows. The up arrow
                                                    // shows only once listOffset is above 0.
                                                    if (listOffset + visibleRows + 1 < listCount && (flags >> 9 & 1) == 1) {
                                                        drawHeader(screenWidth >> 1, (screenHeight >> 1) - 32 + (visibleRows + 1) * smallFont.lineHeight());
                                                    }

                                                    if (listOffset > 0 && (flags >> 9 & 1) == 1) {
                                                        drawPanel(screenWidth >> 1, (screenHeight >> 1) - 32 - 4);
                                                    }

                                                    drawCenteredSprite(254, 0);
                                                    break;
                                                case 3:
                                                    drawFittedText(309);

                                                    // Text of length 0 or 1 is treated as empty, and a
                                                    // default string is shown instead.
                                                    if (dialogText.length() <= 1) {
                                                        smallFont.drawWrappedText(strings[78], 0, strings[78].length(), screenWidth - 16, screenWidth >> 1, (screenHeight >> 1) - 32, 1, 0, -1, -1);
                                                    } else {
                                                        smallFont.drawWrappedText(dialogText, 0, dialogText.length(), screenWidth - 16, screenWidth >> 1, (screenHeight >> 1) - 32, 1, 0, -1, -1);
                                                    }

                                                    drawCenteredSprite(262, 1);
                                                    break;
                                                case 4:
                                                    // difficulty values outside 1..3 draw no title.
                                                    switch (difficulty) {
                                                        case 1:
                                                            drawFittedText(75);
                                                            break;
                                                        case 2:
                                                            drawFittedText(47);
                                                            break;
                                                        case 3:
                                                            drawFittedText(67);
                                                            break;
                                                        default:
                                                            break;
                                                    }

                                                    largeFont.drawWrappedText(strings[83], 0, strings[83].length(), screenWidth - 20, screenWidth >> 1, (screenHeight >> 1) - 25, 1, 0, -1, -1);
                                                    break;
                                                case 5:
                                                    drawFittedText(310);

                                                    if (isCngMode()) {
                                                        smallFont.drawWrappedText(strings[44], 0, strings[44].length(), screenWidth - 16, screenWidth >> 1, (screenHeight >> 1) - 32, 1, 0, -1, -1);
                                                    } else if (isSprMode()) {
                                                        smallFont.drawWrappedText(strings[69], 0, strings[69].length(), screenWidth - 16, screenWidth >> 1, (screenHeight >> 1) - 32, 1, 0, -1, -1);
                                                    } else if (isIpcMode()) {
                                                        smallFont.drawWrappedText(strings[79], 0, strings[79].length(), screenWidth - 16, screenWidth >> 1, (screenHeight >> 1) - 32, 1, 0, -1, -1);
                                                    }

                                                    drawCenteredSprite(254, 0);
                                                    break;
                                                case 6:
                                                    if (hasName) {
                                                        drawFittedText(93);

                                                        String name = new String(playerName);
                                                        String greeting = new String(strings[84]);
                                                        String question = new String(strings[94]);

                                                        String greetingLine = new StringBuffer().append(greeting).append(" ").append(name).toString();
                                                        short iconWidth = (short) (layout[149] >> 16);

                                                        int firstStyle;
                                                        // menuLocked picks which of the two lines is
                                                        // highlighted. The highlighted line uses the large
                                                        // font, and the channel marker is placed at its
                                                        // height.
                                                        if (!menuLocked) {
                                                            firstStyle = 0;
                                                        } else {
                                                            firstStyle = 1;
                                                        }
                                                        int secondStyle;
                                                        if (!menuLocked) {
                                                            secondStyle = 1;
                                                        } else {
                                                            secondStyle = 0;
                                                        }

                                                        int textLeft = 5 + iconWidth + 5;
                                                        String firstLine = truncateText(greetingLine, textLeft, screenWidth - 5, firstStyle);
                                                        String secondLine = truncateText(question, textLeft, screenWidth - 5, secondStyle);

                                                        int firstY = (screenHeight >> 2) + 30;
                                                        int secondY = (screenHeight >> 2) + 50;

                                                        if (menuLocked) {
                                                            setChannel(firstY - (largeFont.lineHeight() >> 1));
                                                            largeFont.drawText(firstLine, 0, firstLine.length(), (screenWidth >> 1) + (iconWidth >> 1), firstY - (largeFont.lineHeight() >> 1), 1);
                                                            smallFont.drawText(secondLine, 0, secondLine.length(), (screenWidth >> 1) + (iconWidth >> 1), secondY - (smallFont.lineHeight() >> 1), 1);
                                                        } else {
                                                            setChannel(secondY - (largeFont.lineHeight() >> 1));
                                                            smallFont.drawText(firstLine, 0, firstLine.length(), (screenWidth >> 1) + (iconWidth >> 1), firstY - (largeFont.lineHeight() >> 1), 1);
                                                            largeFont.drawText(secondLine, 0, secondLine.length(), (screenWidth >> 1) + (iconWidth >> 1), secondY - (smallFont.lineHeight() >> 1), 1);
                                                        }

                                                        drawCenteredSprite(254, 0);
                                                    }
                                                    break;
                                                case 7:
                                                {
                                                    drawFittedText(92);

                                                    int firstY = (screenHeight >> 2) + 30;
                                                    int secondY = (screenHeight >> 2) + 50;

                                                    String question = new String(strings[94]);
                                                    short iconWidth = (short) (layout[149] >> 16);

                                                    int firstStyle;
                                                    if (menuLocked) {
                                                        firstStyle = 1;
                                                    } else {
                                                        firstStyle = 0;
                                                    }
                                                    int secondStyle;
                                                    if (menuLocked) {
                                                        secondStyle = 0;
                                                    } else {
                                                        secondStyle = 1;
                                                    }

                                                    String secondLine = truncateText(question, 5 + iconWidth + 5, screenWidth - 5, secondStyle);

                                                    // For difficulty outside 1..3 this stays 0, so
                                                    // string 0 is shown.
                                                    int messageIndex = 0;
                                                    switch (difficulty) {
                                                        case 1:
                                                            messageIndex = 76;
                                                            break;
                                                        case 2:
                                                            messageIndex = 49;
                                                            break;
                                                        case 3:
                                                            messageIndex = 72;
                                                            break;
                                                        default:
                                                            break;
                                                    }

                                                    String firstLine = truncateText(new String(strings[messageIndex]), 5 + iconWidth + 5, screenWidth - 5, firstStyle);

                                                    if (!menuLocked) {
                                                        setChannel(secondY - (largeFont.lineHeight() >> 1));
                                                        smallFont.drawText(firstLine, 0, firstLine.length(), (screenWidth >> 1) + (iconWidth >> 1), firstY - (largeFont.lineHeight() >> 1), 1);
                                                        largeFont.drawText(secondLine, 0, secondLine.length(), (screenWidth >> 1) + (iconWidth >> 1), secondY - (smallFont.lineHeight() >> 1), 1);
                                                    } else {
                                                        setChannel(firstY - (largeFont.lineHeight() >> 1));
                                                        largeFont.drawText(firstLine, 0, firstLine.length(), (screenWidth >> 1) + (iconWidth >> 1), firstY - (largeFont.lineHeight() >> 1), 1);
                                                        smallFont.drawText(secondLine, 0, secondLine.length(), (screenWidth >> 1) + (iconWidth >> 1), secondY - (smallFont.lineHeight() >> 1), 1);
                                                    }

                                                    drawCenteredSprite(254, 0);
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 7:
                                            fillBox(0, 0, screenWidth, screenHeight, 0);

                                            drawElement(124, screenWidth - (short) (layout[125] >> 16) - (short) (layout[124] >> 16) >> 1, screenHeight - (short) (layout[125] & 0xFFFF) >> 1);

                                            fillBox(0, footerY - 2 - smallFont.lineHeight(), screenWidth, smallFont.lineHeight() + 2, 0);

                                            smallFont.drawWrappedText(strings[348], 0, strings[348].length(), screenWidth, centerX, footerY - smallFont.lineHeight(), 1, 0, -1, -1);

                                            drawTitle(footerY);
                                            break;
                                        case 8:
                                            drawElement(142, screenWidth - (short) (layout[143] >> 16) - (short) (layout[142] >> 16) >> 1, screenHeight - (short) (layout[143] & 0xFFFF) >> 1);

                                            drawTitle(footerY);
                                            break;
                                        // Unknown phases clear to white and advance by one each
                                        // frame.
                                        default:
                                            fillBox(0, 0, screenWidth, screenHeight, 16777215);

                                            flags = 0;
                                            phase++;
                                            break;
                                    }
                                } else if (phase > 2)
                                {
                                    setClipRegion(0, 0, screenWidth, screenHeight);
                                    fillBox(0, 0, screenWidth, screenHeight, 0x000000);

                                    smallFont.drawWrappedText(strings[104], 0, strings[104].length(), screenWidth - 40, screenWidth >> 1, screenHeight >> 1, 5, 0, -1, -1);

                                    drawCenteredSprite(254, 0);
                                }
                            }
                        } else
                        {
                            renderFrame();
                        }
                    }

                    frameEndTime = System.currentTimeMillis();
                    frameDuration = frameEndTime - frameStartTime;

                    // Clamped to at least 1 ms so the FPS division below never divides by zero.
                    if (frameDuration <= 0L)
                    {
                        frameDuration = 1L;
                    }

                    if (showFps)
                    {
                        // FPS with one decimal: 40 ms gives 1000/40 = 25 and (10000/40) - 250 = 0,
                        // so "25,0". 30 ms gives 33 and 333 - 330 = 3, so "33,3".
                        int fps = (int) (1000 / frameDuration);
                        int fpsTenths = (int) (10000 / frameDuration) - 10 * fps;

                        fillBox(screenWidth - 74, 8, 74, 56, 0);

                        smallFont.setColor(255, 255, 255);

                        statusText = new StringBuffer().append("").append(fps).append(",").append(fpsTenths).toString();

                        smallFont.drawText(statusText, 0, statusText.length(), screenWidth - 37, 8, 1);
                        // In the driving state the overlay also shows the first car's position.
                        if (this.gameState == 1)
                        {
                            statusText = "";
                            statusText = new StringBuffer().append(statusText).append("X: ").toString();
                            statusText = new StringBuffer().append(statusText).append(cars[0].posX).toString();
                            smallFont.drawText(statusText, 0, statusText.length(), screenWidth - 74, 22, 0);

                            statusText = "";
                            statusText = new StringBuffer().append(statusText).append("Y: ").toString();
                            statusText = new StringBuffer().append(statusText).append(cars[0].posY).toString();
                            smallFont.drawText(statusText, 0, statusText.length(), screenWidth - 74, 36, 0);

                            statusText = "";
                            statusText = new StringBuffer().append(statusText).append("Z: ").toString();
                            statusText = new StringBuffer().append(statusText).append(cars[0].posZ).toString();
                            smallFont.drawText(statusText, 0, statusText.length(), screenWidth - 74, 50, 0);
                        }
                    }

                    // The timing for the next frame starts here, so frameDuration covers the time
                    // from the end of one paint to the end of the next.
                    frameStartTime = System.currentTimeMillis();
                }
            }
            else
            {
                drawElement(356, screenWidth - 16 >> 1, screenHeight - 24 >> 1);
            }

            // Released so the helpers cannot draw with a stale Graphics after paint returns.
            graphics = null;
        }
    }
}
