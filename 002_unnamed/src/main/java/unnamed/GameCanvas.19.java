package unnamed;
import com.ixtatec.wrc3d.WRC3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    volatile int pendingAction;
    volatile int pendingState;
    private static WRC3D midlet;
    private static boolean exitConfirmed;
    protected int[] layout; // packed sprite sizes: width in the high 16 bits, height in the low 16 bits
    protected byte[][] rawData;
    protected Image[] images2;
    protected int pendingCount;
    protected int flags;
    protected String statusText;
    private int scrollX; // 16.16 fixed-point offset of a selected item text that is wider than the screen
    private int counter;
    private long eventTime;
    private int screenWidth;
    private int screenHeight;
    private Entity smallFont;
    private Entity largeFont;
    private int stage;
    private int bestTime2;
    private boolean scrollReverse;
    private Entity optionsMenu;
    private Entity animHead;
    private Entity creditsMenu;
    private Entity helpMenu;
    private Entity activeSprite;
    private Entity letterGrid;
    private Entity carMenu;
    private int languageIndex;
    private String[] strings;
    private Entity menuScreen;
    private Entity menuHead;
    private Entity introScreen;
    private char[] charBuffer;
    private int crashCount;
    private boolean busy;
    private int creditsPos;
    private int creditLineCount;
    private int creditTotalHeight;
    private int loadPhase;
    private int normalFontId;
    private int highlightFontId;
    private int introTicks;
    private int baseTime;
    private int deadline;
    private boolean finishPending;
    private boolean cursorMoved;
    private Entity characterGrid;
    private Entity backMenu;
    private Entity currentScreen;
    private String[] creditLines;
    private int[] creditFlags;
    private byte gameMode2;
    private boolean busy2;
    private boolean busy3;
    private int lastDelta2;
    private int lastKeyTime;
    private int inputLength;
    private int scrollOffset;
    private boolean adShown;
    private int lineCountTotal;
    private int scrollOffset2;
    private int viewportHeight;
    private String currentText;
    private int colorIndex;
    private int fontIdA;
    public boolean finished2;
    int bottomMargin;
    short[] glyphWidths;
    byte[] byteArrayR;
    byte[] byteArrayS;
    byte[] byteArrayT;
    byte[] buttonStates;
    int clipWidth;
    int stateFlags;
    CompositingMode blendMode;
    int gameState;
    int bulletCount;
    int clockTicks;
    int fogLevel;

    private void renderFrame() {
        // While busy3 is set, only the strings[104] notice and one soft-key sprite are drawn. All
        // other state is left untouched.
        if (!busy3) {
            // Screen id 6 draws nothing at all while checkDemoMode holds.
            if (currentScreen.id != 6 || !checkDemoMode()) {
                boolean menuEnabled;
                if (checkGhostSave()) {
                    menuEnabled = false;
                } else {
                    menuEnabled = true;
                }
                setClipRegion(0, 0, screenWidth, screenHeight);
                fillBox(0, 0, screenWidth, screenHeight, 0);
                if (currentScreen != menuScreen || !menuEnabled) {
                    int viewHeight = screenHeight;
                    // Only load phases 1 and 3 paint menus. Any other phase ends the frame after
                    // the screen has been cleared to black.
                    if (loadPhase != 1) {
                        if (loadPhase != 3) {
                            return;
                        }
                        // The credits are built only once the state is 4098 and the credits are
                        // not already loaded.
                        if (stateFlags == 4098 && gameMode2 != 1) {
                            fillBox(0, 0, screenWidth, screenHeight, 0);
                            try {
                                updateFrame();
                                String file;
                                switch (languageIndex) {
                                    case 0:
                                        file = "text_eng_credits.txt";
                                        break;
                                    case 1:
                                        file = "text_fre_credits.txt";
                                        break;
                                    case 2:
                                        file = "text_itl_credits.txt";
                                        break;
                                    case 3:
                                        file = "text_ger_credits.txt";
                                        break;
                                    case 4:
                                        file = "text_spn_credits.txt";
                                        break;
                                    default:
                                        file = "text_eng_credits.txt";
                                        break;
                                }
                                normalFontId = fontIdA;
                                highlightFontId = colorIndex;
                                System.gc();
                                // At most 256 credit lines are kept. This matches the limit passed
                                // to loadStrings and the size of creditFlags.
                                creditLines = new String[256];
                                int i = 0;
                                int lineFlags = 0;
                                creditFlags = new int[256];
                                creditLineCount = loadStrings(creditLines, file, 256);
                                // The total starts at 1, not 0, so it is one row more than the sum
                                // of the line counts.
                                creditTotalHeight = 1;
                                for (; i < creditLineCount; i++) {
                                    // A heading (0x500) lasts for one line only: it is cleared at
                                    // the start of the next line. Clearing ~0x500 also drops the
                                    // 0x100 centring bit, so text after a heading goes back to
                                    // left alignment unless it is marked again.
                                    if ((lineFlags & 0x500) == 0x500) {
                                        lineFlags &= ~0x500;
                                    }
                                    // a leading backslash marks a formatting or property line
                                    if (creditLines[i].length() >= 2 && creditLines[i].charAt(0) == '\\') {
                                        boolean stripPrefix = true;
                                        switch (creditLines[i].charAt(1)) {
                                            case 'a':
                                                stripPrefix = false;
                                                // Substituted lines skip the prefix strip. If the
                                                // property is absent, string concatenation yields
                                                // the text "null".
                                                creditLines[i] = "" + ((MIDlet) midlet).getAppProperty("MIDlet-Name");
                                                break;
                                            case 'c':
                                                lineFlags = 0x100;
                                                break;
                                            case 'h':
                                                lineFlags = 0x500;
                                                break;
                                            case 'l':
                                                // \l clears only the centring bit, so other style
                                                // bits set earlier stay on.
                                                lineFlags &= ~0x100;
                                                break;
                                            case 'n':
                                                stripPrefix = false;
                                                creditLines[i] = "v" + ((MIDlet) midlet).getAppProperty("MIDlet-Version");
                                                break;
                                            case 'v':
                                                creditLines[i] = "" + ((MIDlet) midlet).getAppProperty("MIDlet-Vendor");
                                                stripPrefix = false;
                                                break;
                                            default:
                                                break;
                                        }
                                        if (stripPrefix) {
                                            creditLines[i] = creditLines[i].substring(2);
                                        }
                                    }
                                    int lines = smallFont.drawWrapped(creditLines[i], 0, creditLines[i].length(), screenWidth - 8, screenWidth / 2, 0, 1, 0);
                                    // The low 8 bits of each creditFlags entry hold the wrapped
                                    // line count. A count of 256 or more would spill into the
                                    // style bits.
                                    int styleBits = lineFlags & ~0xff;
                                    // An empty or unwrappable line still takes one row, so
                                    // creditTotalHeight never undercounts.
                                    if (lines < 1) {
                                        lines = 1;
                                    }
                                    creditTotalHeight += lines;
                                    lineFlags = styleBits | lines;
                                    creditFlags[i] = lineFlags;
                                }
                                busy = true;
                                adShown = false;
                                // gameMode2 becomes 1 only after a load that completes, which
                                // keeps the credits from being parsed again on later frames.
                                gameMode2 = 1;
                                creditsPos = 0;
                                crashCount = 0;
                            } catch (Exception e) {
                            }
                        } else if (!busy2) {
                            if (currentScreen == null) {
                                return;
                            }
                            setClipRegion(0, 0, screenWidth, viewHeight);
                            paintScreen(viewHeight);
                            if (gameMode2 != 4 && gameMode2 != 5) {
                                drawStatusBar();
                            }
                            // The selected item's flags are read before anything else is drawn.
                            // The 0x800 bit later turns on the limit counter.
                            int itemFlags = currentScreen.items[currentScreen.selected].kind;
                            setClipRegion(0, 0, screenWidth, screenHeight);
                            if (currentScreen != creditsMenu) {
                                if (currentScreen == menuHead && currentScreen.selected == 1) {
                                    drawCenteredSprite(262, 1);
                                } else if (gameMode2 != 4 && currentScreen != helpMenu) {
                                    if (currentScreen.items[currentScreen.selected].kind != 0) {
                                        if (currentScreen.kind != 25 && currentScreen.kind != 24 && currentScreen.kind != 20
                                                && currentScreen.kind != 21 && currentScreen.kind != 22
                                                && currentScreen != activeSprite && currentScreen != optionsMenu
                                                && currentScreen != animHead && !busy2) {
                                            drawCenteredSprite(254, 0);
                                            drawCenteredSprite(262, 1);
                                        }
                                        if (currentScreen == backMenu && !busy2) {
                                            drawCenteredSprite(258, 1);
                                        } else if (currentScreen.kind != 22) {
                                            if (currentScreen.kind == 20) {
                                                if (!canAct() || finished2) {
                                                    if (stage == 11 && currentScreen.kind == 20) {
                                                        drawCenteredSprite(254, 0);
                                                    } else {
                                                        drawCenteredSprite(262, 1);
                                                    }
                                                }
                                            } else if (currentScreen.kind != 21) {
                                                if (currentScreen.kind != 24) {
                                                    if (currentScreen.kind == 25 && !canAct()) {
                                                        drawCenteredSprite(254, 0);
                                                    }
                                                } else if (!canAct()) {
                                                    drawCenteredSprite(262, 1);
                                                }
                                            } else if (!canAct() || finished2) {
                                                drawCenteredSprite(262, 1);
                                            }
                                        } else if (!canAct()) {
                                            drawCenteredSprite(254, 0);
                                        }
                                    } else if (currentScreen.kind != 25 && currentScreen.kind != 24 && currentScreen.kind != 20
                                            && currentScreen.kind != 21 && currentScreen.kind != 22) {
                                        drawCenteredSprite(262, 1);
                                    } else if (!canAct()) {
                                        drawCenteredSprite(262, 1);
                                    }
                                } else {
                                    drawCenteredSprite(254, 0);
                                    drawCenteredSprite(166, 1);
                                }
                            } else {
                                drawCenteredSprite(254, 0);
                                if (inputLength < 0) {
                                    if (bestTime2 <= 0) {
                                        drawCenteredSprite(262, 1);
                                    }
                                } else {
                                    drawCenteredSprite(174, 1);
                                }
                            }
                            boolean showTitle = true;
                            if (currentScreen.kind != 20 && currentScreen.kind != 24 && currentScreen.kind != 23
                                    && currentScreen.kind != 22 && currentScreen.kind != 21) {
                                if (currentScreen.kind == 25) {
                                    showTitle = false;
                                }
                            } else {
                                showTitle = true;
                            }
                            if (gameMode2 == 4 || currentScreen == creditsMenu || currentScreen == helpMenu) {
                                showTitle = false;
                            }
                            if (showTitle) {
                                this.largeFont.setColor(255, 255, 255);
                                drawFittedText(currentScreen.id);
                            }
                            int y = 31;
                            int centerX = screenWidth >> 1;
                            if (currentScreen == characterGrid || currentScreen == letterGrid || currentScreen == carMenu) {
                                int realWidth = currentScreen.value;
                                if (realWidth > 5) {
                                    realWidth = 5;
                                }
                                int extraY = 0;
                                if (realWidth > 1) {
                                    // Integer division truncates before the multiply, so the
                                    // offset rises in steps of 14 pixels per two items. realWidth
                                    // 2 or 3 gives 512 or 768 / 512 = 1, then 3584 >> 8 = 14.
                                    // Values 4 or 5 give 2, so 28.
                                    extraY = (realWidth << 8) / 512 * 3584 >> 8;
                                }
                                y = (screenHeight >> 1) - 10 - extraY;
                            }
                            // name entry
                            if (currentScreen == creditsMenu && gameMode2 != 5) {
                                // Precedence makes this (screenHeight - lineHeight) / 2, which
                                // centres one line of large text.
                                int top = screenHeight - largeFont.lineHeight() >> 1;
                                drawElement(230, screenWidth - (short) (layout[231] >> 16) - (short) (layout[230] >> 16) >> 1, top - 32);
                                int titleWidth = largeFont.stringWidth(strings[6], 0, strings[6].length());
                                centerX = screenWidth - titleWidth >> 1;
                                largeFont.drawString(strings[6], 0, strings[6].length(), screenWidth >> 1, top, 1);
                                int lineY = top + (largeFont.lineHeight() + 2);
                                fillBox(0, lineY, screenWidth, 1, 0xffffff);
                                y = lineY + 3;
                                fillBox(0, lineY + smallFont.lineHeight() + 6, screenWidth, 1, 0xffffff);
                                smallFont.setStyle(highlightFontId);
                                String custom = new String(charBuffer).trim();
                                int len = custom.length();
                                smallFont.setStyle(colorIndex);
                                smallFont.drawString(custom, 0, custom.length(), screenWidth >> 1, y, 1);
                                // Shortly after a key press, the caret moves back one character so
                                // that it sits under the letter being edited. It is clamped to 0
                                // for an empty name and to 7 characters at most.
                                if (lastKeyTime > flags - 1000 && --len < 0) {
                                    len = 0;
                                }
                                if (len >= 7) {
                                    len = 7;
                                }
                                int caretW = smallFont.stringWidth(custom, 0, len);
                                // blinking caret
                                if ((flags >> 9 & 1) != 0) {
                                    fillBox((screenWidth + caretW >> 1) - 1, y + smallFont.lineHeight(), 8, 1, 0xffffff);
                                }
                            }
                            if (gameMode2 != 4 && (currentScreen == menuHead || currentScreen == activeSprite)
                                    || currentScreen == introScreen || currentScreen == characterGrid
                                    || currentScreen == letterGrid || currentScreen == carMenu) {
                                int itemHeight;
                                if (currentScreen == carMenu) {
                                    // This is the number of visible rows, not a pixel height. The
                                    // car rows are 19 pixels tall and the others 16. For example,
                                    // screenHeight 208 gives (208 - 113) / 19 = 5 rows.
                                    itemHeight = (screenHeight - 60 - 53) / 19;
                                } else {
                                    itemHeight = (screenHeight - 60 - 53) / 16;
                                }
                                this.scrollOffset = 0;
                                // The clamps run in this order: keep the selection near the
                                // middle, do not scroll past the last full page, never scroll
                                // below the selection, and finally never go negative. The last
                                // clamp matters because value - itemHeight is negative when every
                                // item fits.
                                if (currentScreen.selected > itemHeight / 2) {
                                    this.scrollOffset = currentScreen.selected - itemHeight / 2;
                                }
                                if (this.scrollOffset > currentScreen.value - itemHeight) {
                                    this.scrollOffset = currentScreen.value - itemHeight;
                                }
                                if (this.scrollOffset > currentScreen.selected) {
                                    this.scrollOffset = currentScreen.selected;
                                }
                                if (this.scrollOffset < 0) {
                                    this.scrollOffset = 0;
                                }
                                int max = 0;
                                int itemCount = 0;
                                int realWidth = currentScreen.value;
                                int i = this.scrollOffset;
                                if (currentScreen == activeSprite || currentScreen == menuHead
                                        || currentScreen == introScreen || currentScreen == carMenu) {
                                    y = 59;
                                }
                                if ((flags >> 9 & 1) == 1 && (currentScreen == carMenu || currentScreen == introScreen)) {
                                    short arrowWidth = (short) (layout[235] >> 16);
                                    int x = screenWidth - arrowWidth - 2;
                                    if (this.scrollOffset != 0) {
                                        drawPanel(x, y + 2);
                                    }
                                    // The down arrow shows only when items remain below the last
                                    // visible row.
                                    if (this.scrollOffset + itemHeight < currentScreen.value && realWidth > 0) {
                                        if (currentScreen == carMenu) {
                                            drawHeader(x, y + (itemHeight - 1) * 19 + 2);
                                        } else {
                                            drawHeader(x, y + (itemHeight - 1 << 4) + 2);
                                        }
                                    }
                                }
                                // Disabled items are skipped without using up a row, so the rows
                                // shown can stretch past scrollOffset + itemHeight.
                                while (i < realWidth && itemCount < itemHeight && i < realWidth) {
                                    if (currentScreen.items[i].enabled) {
                                        int textIndex = currentScreen.items[i].value;
                                        if (currentScreen == carMenu) {
                                            drawIcon(currentScreen.items[i].id, 20, y);
                                        }
                                        if (i == currentScreen.selected) {
                                            if (currentScreen == carMenu) {
                                                smallFont.setStyle(highlightFontId);
                                                smallFont.drawString(strings[textIndex], 0, strings[textIndex].length(), 57, y, 0);
                                                max = y;
                                            } else {
                                                largeFont.setStyle(highlightFontId);
                                                max = y;
                                                largeFont.drawString(strings[textIndex], 0, strings[textIndex].length(), centerX, y, 1);
                                            }
                                        } else {
                                            smallFont.setStyle(normalFontId);
                                            if (currentScreen == carMenu) {
                                                smallFont.drawString(strings[textIndex], 0, strings[textIndex].length(), 57, y, 0);
                                            } else {
                                                smallFont.drawString(strings[textIndex], 0, strings[textIndex].length(), centerX, y + 2, 1);
                                            }
                                        }
                                        if (currentScreen != carMenu) {
                                            y += 16;
                                        } else {
                                            y += 19;
                                        }
                                        itemCount++;
                                        i++;
                                        continue;
                                    }
                                    i++;
                                }
                                // max holds the y of the selected row. If no visible row is
                                // selected, the highlight bars are drawn at the top instead.
                                if (currentScreen == carMenu) {
                                    drawElement(148, 1, max + 2);
                                    fillBox(0, max - 2 - 1, screenWidth, 1, 0xffffff);
                                    fillBox(0, max + 19 - 2, screenWidth, 1, 0xffffff);
                                } else {
                                    fillBox(0, max - 2 + 1, screenWidth, 1, 0xffffff);
                                    fillBox(0, max + 19 - 2 - 1, screenWidth, 1, 0xffffff);
                                }
                                // limit counter
                                if ((itemFlags & 0x800) != 0) {
                                    String txt = strings[287] + ": ";
                                    int len = txt.length();
                                    // Precedence makes this (labelWidth + screenWidth) / 2, the x
                                    // just after a centred "label: " prefix.
                                    int xPos = largeFont.stringWidth(txt, 0, len) + screenWidth >> 1;
                                    String remain = "" + this.pendingCount;
                                    largeFont.setStyle(colorIndex);
                                    int x = largeFont.stringWidth(remain, 0, remain.length());
                                    largeFont.drawString(remain, 0, remain.length(), xPos + (short) (layout[239] >> 16), max - 1, 0);
                                    // The decrement and increment marks blink on bit 8 and show
                                    // only when the count can move: above 0 and below 5.
                                    if (this.pendingCount > 0) {
                                        smallFont.lineHeight();
                                        if ((flags >> 8 & 1) == 1) {
                                            drawElement(242, xPos, max + 3);
                                        }
                                    }
                                    if (this.pendingCount < 5 && (flags >> 8 & 1) == 1) {
                                        drawElement(238, xPos + x + (short) (layout[243] >> 16), max + 3);
                                    }
                                }
                            } else {
                                // Screens with these kinds, and the modal, credits and help
                                // screens, draw no item list. lastItem 0 makes the loop below
                                // empty.
                                int lastItem = currentScreen.value;
                                if (currentScreen.kind == 20 || currentScreen.kind == 24 || currentScreen.kind == 25
                                        || currentScreen.kind == 22 || currentScreen.kind == 21) {
                                    lastItem = 0;
                                }
                                if (gameMode2 == 4 || currentScreen == creditsMenu || currentScreen == helpMenu) {
                                    lastItem = 0;
                                }
                                for (int j = this.scrollOffset; j < lastItem; j++) {
                                    if (!currentScreen.items[j].enabled && currentScreen != optionsMenu && currentScreen != animHead) {
                                        if (j == currentScreen.selected) {
                                            drawLockedItem();
                                        }
                                    } else if (j == currentScreen.selected) {
                                        int choiceY = (screenHeight >> 1) + 8;
                                        int stringY = choiceY + 3;
                                        fillBox(0, choiceY, screenWidth, 1, 0xffffff);
                                        fillBox(0, choiceY + smallFont.lineHeight() + 6, screenWidth, 1, 0xffffff);
                                        largeFont.setStyle(highlightFontId);
                                        String label = strings[currentScreen.items[j].value];
                                        if (currentScreen != optionsMenu && currentScreen != animHead) {
                                            // Only labels wider than the screen scroll. Narrower
                                            // labels are drawn centred and scrollX is left as it
                                            // is.
                                            int order = largeFont.stringWidth(label, 0, label.length());
                                            if (order > screenWidth) {
                                                // text wider than the screen scrolls back and forth
                                                int maxScroll = order - (screenWidth - 30) >> 1 << 16;
                                                int xPos22 = (screenWidth >> 1) + (scrollX >> 16);
                                                largeFont.drawString(label, 0, label.length(), xPos22, stringY, 1);
                                                // This is 30 units per 1000 of lastDelta2, in 16.16.
                                                // lastDelta2 = 50 gives (1500 << 16) / 1000 = 98304,
                                                // which is 1.5 pixels per frame.
                                                int step = (30 * lastDelta2 << 16) / 1000;
                                                if (!scrollReverse) {
                                                    scrollX -= step;
                                                    // The direction flips only once the offset passes
                                                    // the limit, so it can overshoot by up to one step
                                                    // before turning back.
                                                    if (scrollX < -maxScroll) {
                                                        scrollReverse = !scrollReverse;
                                                    }
                                                } else {
                                                    scrollX += step;
                                                    if (scrollX > maxScroll) {
                                                        scrollReverse = !scrollReverse;
                                                    }
                                                }
                                            } else {
                                                largeFont.drawString(label, 0, label.length(), screenWidth >> 1, stringY, 1);
                                            }
                                        } else {
                                            // Option screens put an icon before the label, so the
                                            // combined width of the icon and text is what gets
                                            // centred.
                                            int realWidth = largeFont.stringWidth(label, 0, label.length())
                                                    + (short) (layout[185] >> 16);
                                            short adPos = (short) (layout[267] >> 16);
                                            // A disabled option also gets a trailing sprite (266),
                                            // whose width is taken off the centring space.
                                            if (!currentScreen.items[j].enabled) {
                                                largeFont.drawString(label, 0, label.length(),
                                                        (screenWidth - realWidth - adPos >> 1) + (short) (layout[185] >> 16), stringY, 0);
                                                drawElement(266, (screenWidth - realWidth - adPos >> 1) + realWidth, stringY - 1);
                                                drawIcon(currentScreen.selected, (screenWidth - realWidth - adPos >> 1) - 5, stringY - 1);
                                                drawCenteredSprite(262, 1);
                                            } else {
                                                largeFont.drawString(label, 0, label.length(),
                                                        (screenWidth - realWidth >> 1) + (short) (layout[185] >> 16), stringY, 0);
                                                drawIcon(currentScreen.selected, (screenWidth - realWidth >> 1) - 5, stringY - 1);
                                                drawCenteredSprite(254, 0);
                                                drawCenteredSprite(262, 1);
                                            }
                                        }
                                        // Draw pointers
                                        if ((flags >> 7 & 7) != 0 && gameMode2 != 4 && gameMode2 != 5 && gameMode2 != 6) {
                                            // The pointer height comes from the sprite's height in
                                            // the low 16 bits of layout[149]. Every screen except
                                            // backMenu uses a third of the screen height instead.
                                            int adPosB = (screenHeight >> 1) + 8 - (short) (layout[149] & 0xffff) - 4;
                                            if (currentScreen != backMenu) {
                                                adPosB = screenHeight / 3 + 2;
                                            }
                                            drawElement(152, 2, adPosB);
                                            drawElement(148, screenWidth - (short) (layout[149] >> 16) - 2, adPosB);
                                        }
                                    } else {
                                        largeFont.setStyle(normalFontId);
                                    }
                                }
                            }
                        } else {
                            paintScreen(viewHeight);
                            int top;
                            if (currentScreen != introScreen && currentScreen != backMenu) {
                                top = 54 + (short) (layout[347] & 0xffff);
                                viewportHeight = (screenHeight - 21 - top) / smallFont.lineHeight();
                                // The first call's result gives the total wrapped line count. The
                                // second call limits drawing to the visible window that starts at
                                // scrollOffset2.
                                lineCountTotal = smallFont.drawWrapped(currentText, 0, currentText.length(), screenWidth - 20, 10,
                                        top + (short) (layout[235] & 0xffff), 0, 0);
                                smallFont.drawWrapped(currentText, 0, currentText.length(), screenWidth - 20, 10,
                                        top + (short) (layout[235] & 0xffff), 0, 0, scrollOffset2, scrollOffset2 + viewportHeight - 1);
                            } else {
                                top = 1;
                                viewportHeight = (screenHeight - 60 - 1) / smallFont.lineHeight() - 1;
                                // The compare is by reference, so it matches only the exact String
                                // held in strings[12]. Equal text from elsewhere does not match.
                                if (currentText == strings[12]) {
                                    statusText = "";
                                    String namePrefix = new String("");
                                    String versionPrefix = new String("");
                                    String name = namePrefix + ((MIDlet) midlet).getAppProperty("MIDlet-Name");
                                    String version = versionPrefix + ((MIDlet) midlet).getAppProperty("MIDlet-Version");
                                    formatText(currentText, 2, name, version, null);
                                    smallFont.drawWrapped(statusText, 0, statusText.length(), screenWidth - 20, screenWidth >> 1,
                                            1 + (short) (layout[235] & 0xffff), 1, 0, scrollOffset2, scrollOffset2 + viewportHeight - 1);
                                } else if (currentText == strings[131]) {
                                    smallFont.drawWrapped(currentText, 0, currentText.length(), screenWidth - 20, 10,
                                            1 + (short) (layout[235] & 0xffff), 0, 0, scrollOffset2, scrollOffset2 + viewportHeight - 1, 274);
                                } else {
                                    smallFont.drawWrapped(currentText, 0, currentText.length(), screenWidth - 20, 10,
                                            1 + (short) (layout[235] & 0xffff), 0, 0, scrollOffset2, scrollOffset2 + viewportHeight - 1);
                                }
                            }
                            // The scroll marks show only when there is text beyond the window in
                            // that direction.
                            if (scrollOffset2 + viewportHeight < lineCountTotal && (flags >> 9 & 1) == 1) {
                                drawHeader(screenWidth >> 1, top + viewportHeight * smallFont.lineHeight() + 3);
                            }
                            if (scrollOffset2 > 0 && (flags >> 9 & 1) == 1) {
                                drawPanel(screenWidth >> 1, top);
                            }
                            drawCenteredSprite(262, 1);
                            if (scrollOffset2 + viewportHeight < lineCountTotal) {
                                drawCenteredSprite(254, 0);
                            }
                            if (currentScreen != backMenu) {
                                if (currentScreen == introScreen) {
                                    this.largeFont.setColor(255, 255, 255);
                                    int titleIndex = currentScreen.items[currentScreen.selected].value;
                                    // Titles 108 and 107 borrow the titles of 106 and 105.
                                    if (titleIndex == 108) {
                                        titleIndex = 106;
                                    }
                                    if (titleIndex == 107) {
                                        titleIndex = 105;
                                    }
                                    drawFittedText(titleIndex);
                                }
                            } else {
                                this.largeFont.setColor(255, 255, 255);
                                drawFittedText(33);
                            }
                        }
                    } else {
                        fillBox(0, 0, screenWidth, screenHeight, 0);
                        drawElement(136, 0, 0);
                        // The title text first appears on the fourth frame (introTicks 3), since
                        // the counter rises after each frame.
                        if (introTicks >= 2 && introTicks > 2) {
                            drawTitle(screenHeight - (screenHeight >> 3) - smallFont.lineHeight() + 2 + smallFont.lineHeight());
                        }
                        introTicks++;
                    }
                    if (gameMode2 == 4 || gameMode2 == 5 || gameMode2 == 6) {
                        int adPos2 = (screenHeight >> 1) - 40;
                        drawElement(230, screenWidth - (short) (layout[231] >> 16) >> 1, adPos2);
                        int textY = adPos2 + ((short) (layout[231] & 0xffff) + smallFont.lineHeight());
                        smallFont.drawWrapped(currentText, 0, currentText.length(), screenWidth - 20, screenWidth >> 1, textY, 1, 0, -1, -1);
                        // Resetting gameMode2 means the confirm mark is drawn for one frame only,
                        // and the message box stops after it.
                        if (exitConfirmed && currentText == strings[100]) {
                            drawElement(356, screenWidth - 16 >> 1, (screenHeight >> 1) + 35);
                            gameMode2 = 0;
                        }
                    }
                    renderPreview();
                    // cursorMoved is set only when the pending finish has passed its deadline.
                    // Nothing after this mark is drawn on that frame.
                    if (finishPending && deadline < baseTime) {
                        drawElement(356, (screenWidth >> 1) - (short) (layout[357] >> 16), (screenHeight >> 1) - (short) (layout[357] & 0xffff));
                        cursorMoved = true;
                        return;
                    }
                }
            }
        } else {
            setClipRegion(0, 0, screenWidth, screenHeight);
            fillBox(0, 0, screenWidth, screenHeight, 0);
            smallFont.drawWrapped(strings[104], 0, strings[104].length(), screenWidth - 40, screenWidth >> 1, screenHeight >> 1, 5, 0, -1, -1);
            drawCenteredSprite(254, 0);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
