/*
 * A Canvas that runs the front end of a rally game: it reads app properties, sets up two fonts and
 * per-key lookup tables, builds a tree of menu nodes, and draws one of several text or dialog
 * screens. initGame is the entry point for setup. It fills keyMap, dialogOpen and the fonts before
 * buildMenuGroups runs, because the menu builders read them, and buildBottomMenus must finish
 * before the main action list refers to bottomGroup. The static platform, together with the
 * exiting, dialogOpen and needLogin flags, decides how many entries each menu gets, and loadIcons
 * follows the same optional steps when it fills textures. showMessage and showText set inputState,
 * lineCount, queuePos and linesPerPage, and renderState reads them to choose and page the text
 * screen.
 */
package unnamed;
import com.ixtatec.wrc3d.WRC3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class RallyGameCanvas extends Canvas implements Runnable {
    /**
     * Set to -1 by advanceMenuPhase. It is volatile, like the next two fields, so a write from one
     * thread is seen by the next read on another.
     */
    public volatile int barAnim;
    public volatile int barLevel;
    /**
     * Read by showText: only the value 9 sends the result to the alongDist branch instead of the
     * bodyColor branch.
     */
    public volatile int pendingCommand;
    public volatile boolean busy3;
    private static WRC3D app;
    public static boolean initialized;
    public static float fadeLevel = 0.0f;
    /**
     * Selects one of three layouts (1, 2 or 3) in renderState, buildMenuGroups and
     * buildBottomMenus; any other value skips every platform-specific entry.
     */
    public static int platform;
    public Actor[] backMenus;
    public boolean transitioning2;
    public int cursor;
    public int[] indexBuffer;
    public int cameraDistance2;
    public boolean cameraReset;
    public boolean entered;
    public Actor smallFont;
    public Actor largeFont;
    public int keysDown;
    public int keysUp;
    public boolean loading;
    public long startTime;
    public long lastTime;
    public long frameCount;
    public VertexBuffer vertexBuffer;
    public VertexArray[] vertexArrays;
    public boolean soundOn;
    public boolean busy2;
    public boolean vibrationOn;
    public int screenWidth;
    public int screenHeight;
    public boolean suspended;
    public boolean shown;
    public boolean dirty;
    public boolean active2;
    public boolean showHud;
    public boolean dialogOpen;
    public String statusText;
    public boolean idle;
    public int flags;
    public boolean countdownDone;
    public int cameraAngle;
    public int lastKey;
    public PolygonMode backPolygonMode;
    public CompositingMode compositing;
    public CompositingMode blendMode3;
    public CompositingMode depthMode;
    public Transform cameraTransform2;
    public byte[] meshDataA;
    public byte[] meshDataB;
    public byte[] meshDataC;
    public byte[] meshDataD;
    public byte[] meshDataE;
    public int baseValue;
    /**
     * Total wrapped lines of the current message; renderState compares it with queuePos +
     * linesPerPage to decide whether a "more below" marker is drawn.
     */
    public int lineCount;
    public int queuePos;
    public int linesPerPage;
    public boolean keysLocked;
    public boolean hasPending;
    public int bonusScore;
    public Transform transform;
    public Actor lastActor;
    public Actor session;
    public byte[] byteBuffer;
    public byte[] dataBytesB;
    public boolean[] checkpointBeaten;
    /**
     * Six values, 231 to 236, the same ids used as first arguments of the pagesB and pagesC
     * entries.
     */
    public int[] choiceIndex;
    /**
     * One entry per cell (cellTotal long), indexed by the keyIndex fields; buildMenuGroups uses
     * each value as the first argument of the colorItems and borderItems entries.
     */
    public int[] keyMap;
    /**
     * Two ints per cell, at 2*i and 2*i+1, for the same cell indices as keyMap.
     */
    public int[] colorPairs;
    public int[] carOrder;
    public int keyIndexDown;
    public int keyIndexLeft;
    public int keyIndexRight;
    public int keyIndexUp;
    public int cellTotal;
    public int progressStep;
    public int attemptCount;
    public boolean resetPending;
    public String[] strings;
    public String[] labelTable;
    public Actor[] pagesA;
    public Actor mainMenu;
    public Actor[] pagesB;
    public Actor exitNode;
    public Actor[] pagesC;
    public int lives;
    public int keyIndexFire;
    public int keyIndexSoft;
    public int keyIndexBack;
    public Actor altListMenu;
    public Actor[] bodyItems;
    public Actor bodyGroup;
    public Actor[] detailPageItems;
    public Actor detailPage;
    public Actor[] bottomItems;
    public Actor bottomGroup;
    public Actor[] actionItems;
    public Actor actionGroup;
    public Actor currentMenu;
    public byte mode2;
    public boolean routeReady;
    public boolean transitioning;
    public boolean disposed;
    public Actor confirmNode;
    public Actor[] fontPoolA;
    public Actor fontGroupA;
    public Actor[] fontPoolB;
    public Actor defaultActor;
    public Actor[] colorItems;
    public Actor colorGroup;
    public Actor[] borderItems;
    public Actor borderGroup;
    public Actor[] backItems;
    public Actor backNode;
    public Actor[] navItems;
    public Actor mainScreen;
    public Actor[] pageItems;
    public Actor defaultItem;
    public Actor[] optionItems;
    public Actor optionGroup;
    public Actor focusCar;
    public Actor[] infoPageItems;
    public Actor infoPage;
    public Actor[] scorePageItems;
    public Actor scorePage;
    public Actor[] listMenuItems;
    public Actor listMenu;
    public Actor[] altListMenuItems;
    public int selectionMark;
    public Image2D[] textures;
    public int[] iconLeft;
    public int[] iconRight;
    public int[] iconTop;
    public int lineHeight;
    public int halfLine;
    public int firstVisible;
    public boolean blinkOn;
    public boolean blinkOff;
    public int focusId;
    public int backColor;
    public int lineSpan;
    public boolean centered;
    public boolean drawOverlay;
    public int focusIndex;
    public int dimColor;
    public int accentColor;
    public int counter3;
    public int awardIndex;
    public String errorText;
    /**
     * Chooses the screen renderState draws: 1 to 7 each have a branch, and any other value draws
     * only the background.
     */
    public int inputState;
    public String messageText;
    public boolean exiting;
    public boolean needLogin;
    public boolean pendingChange;
    public int pendingScore;
    public int pendingTime;
    public int flags2;
    public boolean gameOver;

    /**
     * Always draws the background first, then overlays the screen for the current inputState.
     * States 2, 3 and 5 share the same text box, centred horizontally with its top 32 pixels above
     * mid-screen.
     */
    private void renderState() {
        drawBackground();
        switch (this.inputState) {
            case 1:
                drawInfoScreen();
                break;
            case 2:
                drawWrappedText(85);
                // Draws only the wrapped lines from queuePos up to queuePos + linesPerPage, so the
                // text box shows one page of the message that showMessage counted. A null
                // messageText draws no text.
                if (this.messageText != null) {
                    this.smallFont.layoutWrappedText(this.messageText, 0, this.messageText.length(), this.screenWidth - 5, this.screenWidth >> 1, (this.screenHeight >> 1) - 32, 1, 0, this.queuePos, this.queuePos + this.linesPerPage);
                }
                // Shows the "more below" marker only when lines remain past this page and bit 9 of
                // flags2 is set. For example, lineCount 10, queuePos 0 and linesPerPage 3 give
                // 0+3+1 = 4 < 10, so the marker is placed 4 line heights below the text top.
                if (this.queuePos + this.linesPerPage + 1 < this.lineCount && (this.flags2 >> 9 & 1) == 1) {
                    addAt(this.screenWidth >> 1, ((this.screenHeight >> 1) - 32) + ((this.linesPerPage + 1) * this.smallFont.getAnimFrame()));
                }
                // Shows the "more above" marker once the page has scrolled past the first line, 4
                // pixels above the text top, under the same flags2 bit 9.
                if (this.queuePos > 0 && (this.flags2 >> 9 & 1) == 1) {
                    drawHud(this.screenWidth >> 1, ((this.screenHeight >> 1) - 32) - 4);
                }
                drawSpriteCentered(254, 0);
                break;
            case 3:
                drawWrappedText(309);
                // A message of zero or one character is replaced by strings[78]. This state also
                // calls length() on messageText, so it must be non-null here.
                if (this.messageText.length() <= 1) {
                    this.smallFont.layoutWrappedText(this.strings[78], 0, this.strings[78].length(), this.screenWidth - 16, this.screenWidth >> 1, (this.screenHeight >> 1) - 32, 1, 0, -1, -1);
                } else {
                    this.smallFont.layoutWrappedText(this.messageText, 0, this.messageText.length(), this.screenWidth - 16, this.screenWidth >> 1, (this.screenHeight >> 1) - 32, 1, 0, -1, -1);
                }
                drawSpriteCentered(262, 1);
                break;
            case 4:
                // The title id depends on platform; a platform outside 1 to 3 draws no title, but
                // the largeFont body text below is still laid out.
                switch (platform) {
                    case 1:
                        drawWrappedText(75);
                        break;
                    case 2:
                        drawWrappedText(47);
                        break;
                    case 3:
                        drawWrappedText(67);
                        break;
                }
                // Uses the large font with a wider margin (screenWidth - 20) and a top 25 pixels
                // above mid-screen, unlike the small-font states.
                this.largeFont.layoutWrappedText(this.strings[83], 0, this.strings[83].length(), this.screenWidth - 20, this.screenWidth >> 1, (this.screenHeight >> 1) - 25, 1, 0, -1, -1);
                break;
            case 5:
                drawWrappedText(310);
                // Picks one of three body strings. When the text is not Italian, the network is
                // unavailable and isMidpLimited is false, no body text is drawn, only the title
                // and sprite.
                if (!isItalian()) {
                    if (!isNetworkAvailable()) {
                        if (isMidpLimited()) {
                            this.smallFont.layoutWrappedText(this.strings[79], 0, this.strings[79].length(), this.screenWidth - 16, this.screenWidth >> 1, (this.screenHeight >> 1) - 32, 1, 0, -1, -1);
                        }
                    } else {
                        this.smallFont.layoutWrappedText(this.strings[69], 0, this.strings[69].length(), this.screenWidth - 16, this.screenWidth >> 1, (this.screenHeight >> 1) - 32, 1, 0, -1, -1);
                    }
                } else {
                    this.smallFont.layoutWrappedText(this.strings[44], 0, this.strings[44].length(), this.screenWidth - 16, this.screenWidth >> 1, (this.screenHeight >> 1) - 32, 1, 0, -1, -1);
                }
                drawSpriteCentered(254, 0);
                break;
            case 6:
                drawHighScoreLabel();
                break;
            case 7:
                drawChoiceMenu();
                break;
        }
    }

    /**
     * Setup order matters. Properties set dialogOpen, then fonts, keyMap and colorPairs are built,
     * then buildMenuGroups reads keyMap and dialogOpen, and lineHeight is read from smallFont only
     * after its char table is loaded.
     */
    private void initGame() {
        this.entered = false;
        this.showHud = false;
        this.keysDown = 0;
        this.keysUp = 0;
        this.dialogOpen = false;
        this.statusText = null;
        // Demo mode is enabled only when the property equals exactly "Y"; a missing property or
        // any other value leaves showHud false.
        if (app.getAppProperty("UNITYDEMOMODE") != null && app.getAppProperty("UNITYDEMOMODE").equals("Y")) {
            this.showHud = true;
        }
        // The presence of this property alone sets dialogOpen, which later adds an entry to
        // actionItems and an extra texture in loadIcons.
        if (app.getAppProperty("UNITYGAMECATALOGURL") != null) {
            this.dialogOpen = true;
            this.statusText = new String(app.getAppProperty("UNITYGAMECATALOGURL"));
        }
        app.initFromAppProperties();
        this.smallFont = new Actor(this, false, false, false, false, false);
        this.largeFont = new Actor(this, false, false, false, false, false);
        this.smallFont.resetCounters2();
        this.largeFont.resetCounters2();
        this.smallFont.loadCharTable(584);
        this.largeFont.loadCharTable(579);
        initPalette();
        this.checkpointBeaten = new boolean[3];
        // cellTotal and every keyIndex field must already be set and each index must be below
        // cellTotal. Writes go in this order, so if two indices are equal, the later assignment
        // wins.
        this.keyMap = new int[this.cellTotal];
        this.keyMap[this.keyIndexLeft] = 205;
        this.keyMap[this.keyIndexRight] = 206;
        this.keyMap[this.keyIndexFire] = 197;
        this.keyMap[this.keyIndexUp] = 210;
        this.keyMap[0] = 195;
        this.keyMap[this.keyIndexSoft] = 198;
        this.keyMap[this.keyIndexDown] = 203;
        this.keyMap[this.keyIndexBack] = 202;
        // Each cell owns two consecutive slots. For example, keyIndexLeft = 3 stores its pair at
        // slots 6 and 7.
        this.colorPairs = new int[this.cellTotal * 2];
        this.colorPairs[this.keyIndexLeft * 2] = 8145492;
        this.colorPairs[this.keyIndexLeft * 2 + 1] = -1720440;
        this.colorPairs[this.keyIndexRight * 2] = 101749;
        this.colorPairs[this.keyIndexRight * 2 + 1] = 1928602;
        this.colorPairs[this.keyIndexFire * 2] = 500985;
        this.colorPairs[this.keyIndexFire * 2 + 1] = 2792318;
        this.colorPairs[this.keyIndexUp * 2] = -149130;
        this.colorPairs[this.keyIndexUp * 2 + 1] = 2400850;
        this.colorPairs[0 * 2] = 344087;
        this.colorPairs[0 * 2 + 1] = 2038897;
        this.colorPairs[this.keyIndexSoft * 2] = -4620724;
        this.colorPairs[this.keyIndexSoft * 2 + 1] = 904105;
        this.colorPairs[this.keyIndexDown * 2] = 1165084;
        this.colorPairs[this.keyIndexDown * 2 + 1] = 2802415;
        this.colorPairs[this.keyIndexBack * 2] = 1105276;
        this.colorPairs[this.keyIndexBack * 2 + 1] = 1769374;
        this.choiceIndex = new int[6];
        this.choiceIndex[1] = 232;
        this.choiceIndex[2] = 233;
        this.choiceIndex[0] = 231;
        this.choiceIndex[5] = 236;
        this.choiceIndex[3] = 234;
        this.choiceIndex[4] = 235;
        this.focusIndex = 0;
        this.counter3 = 0;
        this.transitioning = false;
        this.routeReady = false;
        // These two colours are copied into accentColor and dimColor once the fonts and menus are
        // built.
        this.focusId = 0xffffff;
        this.backColor = 0x808080;
        this.drawOverlay = false;
        this.lives = 0;
        this.blinkOn = false;
        this.mode2 = (byte) 0;
        // Loaded before buildMenuGroups, so it is in place while the menu tree is created.
        loadImage(356, false);
        buildMenuGroups();
        // halfLine is a quarter of the line height rounded up: lineHeight 13 gives (13+3)>>2 = 4,
        // and lineSpan becomes 17.
        this.lineHeight = this.smallFont.getAnimFrame();
        this.halfLine = this.lineHeight + 3 >> 2;
        this.lineSpan = this.lineHeight + this.halfLine;
        this.dimColor = this.backColor;
        this.accentColor = this.focusId;
        this.lastActor = new Actor(this, false, false, false);
        this.session = new Actor(this, false, false, false, false);
        this.transform = new Transform();
        this.carOrder = new int[6];
        this.countdownDone = false;
        this.keysLocked = false;
        this.active2 = true;
        this.cameraDistance2 = 16384;
        this.flags2 = 0;
        this.cameraReset = true;
        // enterState runs before the clock is sampled, so startTime measures from the end of
        // setup. frameCount starts at 1, not 0.
        enterState();
        this.startTime = System.currentTimeMillis();
        this.lastTime = 0L;
        this.frameCount = 1L;
        // loading is cleared only at the very end, after all of the above has run.
        this.loading = false;
    }

    /**
     * Reloads a fixed set of images and the profile. attemptCount acts as a flag here: the value
     * -99 keeps the loaded profile state and skips resetting the attempt counter and the catalog
     * dialog.
     */
    private void resetMenus() {
        this.resetPending = true;
        loadImage(142, false);
        loadImage(124, false);
        loadImage(130, false);
        loadImage(184, false);
        loadImage(220, false);
        loadImage(208, false);
        loadImage(216, false);
        loadImage(188, false);
        loadImage(254, false);
        loadImage(166, false);
        loadImage(148, false);
        loadImage(270, false);
        loadImage(174, false);
        this.progressStep = 0;
        this.disposed = false;
        // loadProfile always runs once here and runs a second time below unless attemptCount is
        // -99.
        this.lastActor.loadProfile();
        if (this.attemptCount != -99) {
            this.lastActor.loadProfile();
            this.attemptCount = 0;
            this.dialogOpen = false;
            this.statusText = null;
            // Same rule as in initGame: the catalog property being present re-enables the dialog
            // and stores a copy of its value.
            if (app.getAppProperty("UNITYGAMECATALOGURL") != null) {
                this.dialogOpen = true;
                this.statusText = new String(app.getAppProperty("UNITYGAMECATALOGURL"));
            }
        }
        if (this.attemptCount == 2 && isCatalogReady()) {
            this.attemptCount++;
            this.flags2 = 0;
        }
        // Fills labelTable with 11 entries read from text_keys.txt.
        loadStrings(this.labelTable, "text_keys.txt", 11);
    }

    /**
     * Does nothing while exiting. A non-negative mode starts a paged text display of the localized
     * message. A negative mode instead marks a result on lastActor and rebuilds its layout.
     */
    public final void showText(int mode, String message) {
        if (!this.exiting) {
            if (message != null) {
                // The localized form replaces the argument, so both the stored errorText and the
                // line count below use the localized text.
                message = localizeText(message);
                this.errorText = message;
            } else {
                this.pendingChange = true;
                this.busy3 = false;
            }
            // For a non-negative mode, message must be non-null, because its length is taken
            // below.
            if (mode >= 0) {
                this.busy3 = true;
                // Clears lastActor.colorRed and rebuilds its layout only when it was non-zero,
                // which avoids a needless rebuild.
                if (this.lastActor.colorRed != 0) {
                    this.lastActor.colorRed = 0;
                    this.lastActor.rebuildLayout();
                }
                this.lineCount = this.smallFont.countWrappedSentences(message, 0, message.length(), this.screenWidth - 5, (this.screenHeight >> 1) + 15, 1, 0);
                this.queuePos = 0;
                // The page size is derived from half the screen height in 16-pixel lines, minus
                // one. For example, screenHeight 320 gives 160/16 - 1 = 9 lines per page.
                this.linesPerPage = ((this.screenHeight >> 1) / 16) - 1;
                return;
            }
            this.pendingChange = true;
            this.busy3 = false;
            // pendingCommand is read once here. Any value other than 9 sets bit 1 and copies
            // pendingScore. The value 9 sets bit 2 and copies pendingTime and session.childCount
            // instead.
            if (this.pendingCommand != 9) {
                this.lastActor.colorRed |= 1;
                this.lastActor.bodyColor = this.pendingScore;
                this.lastActor.rebuildLayout();
                return;
            }
            this.lastActor.colorRed |= 2;
            this.lastActor.alongDist = this.pendingTime;
            this.lastActor.accumulatedBytes = this.session.childCount;
            this.lastActor.rebuildLayout();
        }
    }

    /**
     * Without highlight, the message becomes the paged state 2, which shows 3 lines per page
     * starting from the top. With highlight, it becomes state 3, which draws the whole text
     * without paging.
     */
    public final void showMessage(String text, boolean highlight) {
        this.messageText = text;
        if (!highlight) {
            if (text != null) {
                // Uses the same width and vertical offset as renderState's state 2, so the counted
                // lines match the drawn ones. For null text, the previous lineCount and paging are
                // kept.
                this.lineCount = this.smallFont.countWrappedSentences(text, 0, text.length(), this.screenWidth - 5, (this.screenHeight >> 1) - 32, 1, 0);
                this.queuePos = 0;
                this.linesPerPage = 3;
            }
            this.inputState = 2;
        } else {
            this.inputState = 3;
        }
    }

    /**
     * Resets per-phase values, picks lastKey from the current baseValue, then advances baseValue
     * through the cycle 0 to 4. The two checks before the switch can skip phases 2 and 3.
     */
    private void advanceMenuPhase() {
        this.active2 = false;
        this.hasPending = false;
        resetTimers();
        this.barAnim = -1;
        this.barLevel = -1;
        this.bonusScore = 0;
        this.lastKey = 0;
        // Phase 2 is skipped when session.altitudeOffset is 0.
        if (this.session.altitudeOffset == 0 && this.baseValue == 2) {
            this.baseValue = 3;
        }
        // Phase 3 is kept only when session.childCount equals the down, left or up key index.
        // Because this check follows the previous one, a skipped phase 2 can fall through to 4.
        // For example, baseValue 2, altitudeOffset 0 and an unmatched childCount go to 3, then to
        // 4, giving lastKey 320.
        if (this.baseValue == 3 && !(this.session.childCount == this.keyIndexDown || this.session.childCount == this.keyIndexLeft || this.session.childCount == this.keyIndexUp)) {
            this.baseValue = 4;
        }
        switch (this.baseValue) {
            case 0:
                this.lastKey = 316;
                break;
            case 1:
                this.lastKey = 317;
                break;
            case 2:
                this.lastKey = 319;
                break;
            case 3:
                this.lastKey = 321;
                break;
            case 4:
                this.lastKey = 320;
                break;
        }
        // The next phase is taken from the adjusted value, so a skipped phase is not visited in
        // this round. Starting at 4, the cycle wraps to 0.
        this.baseValue = (this.baseValue + 1) % 5;
    }

    /**
     * A pending transitioning2 is turned into gameOver exactly once, then selection and scroll
     * state are cleared. iconTop must already hold at least 8 entries, and iconLeft and iconRight
     * at least 6.
     */
    private void resetFrame() {
        if (this.transitioning2) {
            this.transitioning2 = false;
            this.gameOver = true;
        }
        this.blinkOn = false;
        this.mode2 = (byte) 0;
        this.centered = false;
        this.firstVisible = 0;
        this.selectionMark = 0;
        // awardIndex is taken from lastActor.dragX and applied before rebuildLayout, so the
        // rebuilt layout sees the current value.
        this.awardIndex = this.lastActor.dragX;
        setAwardIndex(this.awardIndex);
        rebuildLayout();
        this.iconTop[0] = 346;
        this.iconTop[1] = 338;
        this.iconTop[2] = 350;
        this.iconTop[3] = 284;
        this.iconTop[4] = 292;
        this.iconTop[5] = 342;
        this.iconTop[6] = 334;
        this.iconTop[7] = 330;
        this.iconLeft[0] = 288;
        this.iconLeft[1] = 292;
        this.iconLeft[2] = 338;
        this.iconLeft[3] = 296;
        this.iconLeft[4] = 338;
        this.iconLeft[5] = 280;
        this.iconRight[0] = 316;
        this.iconRight[1] = 310;
        this.iconRight[2] = 320;
        this.iconRight[3] = 302;
        this.iconRight[4] = 324;
        this.iconRight[5] = 306;
    }

    /**
     * Builds the menu tree from the bottom up. Each group constructor receives an array that is
     * already filled, and entries receive the node they point to, so every referenced node is
     * created before the entries that name it.
     */
    private void buildMenuGroups() {
        buildFonts();
        this.listMenuItems = new Actor[1];
        this.listMenuItems[0] = new Actor(28, Integer.MIN_VALUE, 1, null);
        this.listMenu = new Actor(28, this.listMenuItems, 1, 21);

        this.bodyItems = new Actor[8];
        this.bodyItems[0] = new Actor(179, -2147483644, 0, this.listMenu);
        this.bodyItems[1] = new Actor(181, -2147483644, 1, this.listMenu);
        this.bodyItems[2] = new Actor(182, -2147483644, 2, this.listMenu);
        this.bodyItems[3] = new Actor(186, -2147483644, 3, this.listMenu);
        this.bodyItems[4] = new Actor(187, -2147483644, 4, this.listMenu);
        this.bodyItems[5] = new Actor(189, -2147483644, 5, this.listMenu);
        this.bodyItems[6] = new Actor(190, -2147483644, 6, this.listMenu);
        this.bodyItems[7] = new Actor(194, -2147483644, 7, this.listMenu);

        this.bodyGroup = new Actor(146, this.bodyItems, 8, 10);

        this.detailPageItems = new Actor[1];
        this.detailPageItems[0] = new Actor(342, 268435456, 1, null);
        this.detailPage = new Actor(342, this.detailPageItems, 1, 20);

        this.altListMenuItems = new Actor[1];
        this.altListMenuItems[0] = new Actor(28, 268435456, 1, null);
        this.altListMenu = new Actor(28, this.altListMenuItems, 1, 21);

        // This call must come here: it uses bodyGroup and detailPage built above, and the
        // actionItems below point at the bottomGroup it creates.
        buildBottomMenus();

        this.pagesA = new Actor[2];
        this.pagesA[0] = new Actor(115, 136, 0, null);
        this.pagesA[1] = new Actor(116, 136, 1, null);
        this.mainMenu = new Actor(350, this.pagesA, 2, 9);

        // colorItems and borderItems take their first argument from keyMap, so initGame must fill
        // keyMap before this runs. Both hold one entry per cell and differ only in their second
        // argument and in their target (none versus mainMenu).
        this.colorItems = new Actor[this.cellTotal];
        for (int i = 0; i < this.cellTotal; i++) {
            this.colorItems[i] = new Actor(this.keyMap[i], 32776, i, null);
        }
        this.colorGroup = new Actor(153, this.colorItems, this.cellTotal, 8);

        this.borderItems = new Actor[this.cellTotal];
        for (int i = 0; i < this.cellTotal; i++) {
            this.borderItems[i] = new Actor(this.keyMap[i], 2097156, i, this.mainMenu);
        }
        this.borderGroup = new Actor(153, this.borderItems, this.cellTotal, 8);

        // pagesB and pagesC use the same six ids as choiceIndex. pagesB entries all open
        // colorGroup, and pagesC entries all open borderGroup.
        this.pagesB = new Actor[6];
        this.pagesB[0] = new Actor(231, 16388, 0, this.colorGroup);
        this.pagesB[1] = new Actor(232, 16388, 1, this.colorGroup);
        this.pagesB[2] = new Actor(233, 16388, 2, this.colorGroup);
        this.pagesB[3] = new Actor(234, 16388, 3, this.colorGroup);
        this.pagesB[4] = new Actor(235, 16388, 4, this.colorGroup);
        this.pagesB[5] = new Actor(236, 16388, 5, this.colorGroup);
        this.exitNode = new Actor(152, this.pagesB, 6, 7);

        this.pagesC = new Actor[6];
        this.pagesC[0] = new Actor(231, 36, 0, this.borderGroup);
        this.pagesC[1] = new Actor(232, 36, 1, this.borderGroup);
        this.pagesC[2] = new Actor(233, 36, 2, this.borderGroup);
        this.pagesC[3] = new Actor(234, 36, 3, this.borderGroup);
        this.pagesC[4] = new Actor(235, 36, 4, this.borderGroup);
        this.pagesC[5] = new Actor(236, 36, 5, this.borderGroup);
        this.confirmNode = new Actor(152, this.pagesC, 6, 7);

        this.backItems = new Actor[1];
        this.backItems[0] = new Actor(6, 524292, 0, this.confirmNode);
        this.backNode = new Actor(6, this.backItems, 1, 0);

        this.navItems = new Actor[2];
        this.navItems[0] = new Actor(16, 1048580, 0, this.backNode);
        this.navItems[1] = new Actor(17, 6, 0, null);
        this.mainScreen = new Actor(144, this.navItems, 2, 0);

        this.fontPoolA = new Actor[3];
        this.fontPoolA[0] = new Actor(11, 4096, 0, null);
        this.fontPoolA[1] = new Actor(287, 2048, 0, null);
        this.fontPoolA[2] = new Actor(323, 8192, 0, null);
        this.fontGroupA = new Actor(35, this.fontPoolA, 3, 0);

        this.fontPoolB = new Actor[2];
        this.fontPoolB[0] = new Actor(108, 1024, 0, null);
        this.fontPoolB[1] = new Actor(107, 1024, 1, null);
        this.defaultActor = new Actor(27, this.fontPoolB, 2, 0);

        // one extra slot when a game catalog URL is configured
        int i = 9;
        if (this.dialogOpen) {
            i++;
        }
        this.actionItems = new Actor[i];
        this.actionItems[0] = new Actor(140, 2097156, 0, this.borderGroup);
        this.actionItems[1] = new Actor(141, 20, 0, this.mainScreen);
        this.actionItems[2] = new Actor(141, 524292, 0, this.backNode);
        this.actionItems[3] = new Actor(143, 16388, 0, this.exitNode);

        // The first four slots are always filled, so optional entries start at index 4.
        int idx = 0 + 1 + 1 + 1 + 1;

        // Slot 4 is filled only when not exiting and platform is 1 to 3. Otherwise idx stays at 4
        // and every later entry moves up one slot.
        if (!this.exiting) {
            switch (platform) {
                case 1:
                    this.actionItems[4] = new Actor(75, 4, 0, this.bottomGroup);
                    idx++;
                    break;
                case 2:
                    this.actionItems[4] = new Actor(47, 4, 0, this.bottomGroup);
                    idx++;
                    break;
                case 3:
                    this.actionItems[4] = new Actor(67, 4, 0, this.bottomGroup);
                    idx++;
                    break;
            }
        }

        this.actionItems[idx] = new Actor(36, 4, 0, this.fontGroupA);
        idx++;

        if (this.dialogOpen) {
            // The catalog entry has no target node and exists only when the UNITYGAMECATALOGURL
            // property was present.
            this.actionItems[idx] = new Actor(38, 4194304, 0, null);
            idx++;
        }

        if (!this.needLogin) {
            this.actionItems[idx] = new Actor(89, 4, 0, this.bottomGroup);
            idx++;
        }

        this.actionItems[idx] = new Actor(28, 4, 0, this.defaultActor);
        idx++;
        this.actionItems[idx] = new Actor(34, 1024, 0, null);
        idx++;
        this.actionItems[idx] = new Actor(30, 1, 0, null);
        idx++;

        // idx now equals the number of filled slots and is passed as the group's count, so unused
        // trailing slots in the array are ignored.
        this.actionGroup = new Actor(7, this.actionItems, idx, 0);
        // The main action list starts as the current menu, with both blink flags cleared.
        this.currentMenu = this.actionGroup;
        this.blinkOn = false;
        this.blinkOff = false;

        // Entry 3 targets the same defaultActor node as one of the main action entries.
        this.pageItems = new Actor[5];
        this.pageItems[0] = new Actor(99, 2, 0, null);
        this.pageItems[1] = new Actor(103, 65536, 0, null);
        this.pageItems[2] = new Actor(287, 2048, 0, null);
        this.pageItems[3] = new Actor(28, 4, 0, this.defaultActor);
        this.pageItems[4] = new Actor(101, 262144, 0, null);
        this.defaultItem = new Actor(104, this.pageItems, 5, 0);
    }

    /**
     * Builds the option list and the bottom menu group for the current platform. Each group's
     * count matches the number of slots its platform branch fills.
     */
    private void buildBottomMenus() {
        this.scorePageItems = new Actor[1];
        this.scorePageItems[0] = new Actor(28, 33554432, 0, null);
        this.scorePage = new Actor(82, this.scorePageItems, 1, 22);

        this.infoPageItems = new Actor[1];
        this.infoPageItems[0] = new Actor(28, 134217728, 1, null);
        this.infoPage = new Actor(28, this.infoPageItems, 1, 25);

        this.optionItems = new Actor[10];
        // Platform 1 fills five options with descending indices 5 to 1; platforms 2 and 3 fill all
        // ten with 10 to 1. Any other platform leaves optionGroup unassigned.
        switch (platform) {
            case 1:
                this.optionItems[0] = new Actor(270, 67108868, 5, this.scorePage);
                this.optionItems[1] = new Actor(271, 67108868, 4, this.scorePage);
                this.optionItems[2] = new Actor(272, 67108868, 3, this.scorePage);
                this.optionItems[3] = new Actor(273, 67108868, 2, this.scorePage);
                this.optionItems[4] = new Actor(274, 67108868, 1, this.scorePage);
                this.optionGroup = new Actor(82, this.optionItems, 5, 0);
                break;
            case 2:
                this.optionItems[0] = new Actor(57, 67108868, 10, this.scorePage);
                this.optionItems[1] = new Actor(58, 67108868, 9, this.scorePage);
                this.optionItems[2] = new Actor(59, 67108868, 8, this.scorePage);
                this.optionItems[3] = new Actor(60, 67108868, 7, this.scorePage);
                this.optionItems[4] = new Actor(61, 67108868, 6, this.scorePage);
                this.optionItems[5] = new Actor(62, 67108868, 5, this.scorePage);
                this.optionItems[6] = new Actor(63, 67108868, 4, this.scorePage);
                this.optionItems[7] = new Actor(64, 67108868, 3, this.scorePage);
                this.optionItems[8] = new Actor(65, 67108868, 2, this.scorePage);
                this.optionItems[9] = new Actor(66, 67108868, 1, this.scorePage);
                this.optionGroup = new Actor(81, this.optionItems, 10, 0);
                break;
            case 3:
                this.optionItems[0] = new Actor(259, 67108868, 10, this.scorePage);
                this.optionItems[1] = new Actor(260, 67108868, 9, this.scorePage);
                this.optionItems[2] = new Actor(261, 67108868, 8, this.scorePage);
                this.optionItems[3] = new Actor(262, 67108868, 7, this.scorePage);
                this.optionItems[4] = new Actor(263, 67108868, 6, this.scorePage);
                this.optionItems[5] = new Actor(264, 67108868, 5, this.scorePage);
                this.optionItems[6] = new Actor(265, 67108868, 4, this.scorePage);
                this.optionItems[7] = new Actor(266, 67108868, 3, this.scorePage);
                this.optionItems[8] = new Actor(267, 67108868, 2, this.scorePage);
                this.optionItems[9] = new Actor(268, 67108868, 1, this.scorePage);
                this.optionGroup = new Actor(81, this.optionItems, 10, 0);
                break;
        }

        this.bottomItems = new Actor[5];

        // Not exiting: platform 2 fills bottom slots 0 to 4 (count 5), platform 3 fills 0 to 3
        // (count 4), and platform 1 fills 0 to 2 (count 3). Only platforms 2 and 3 build focusCar,
        // with 81 or 28 respectively as the inner entry's third argument.
        if (!this.exiting) {
            if (platform == 2) {
                this.backMenus = new Actor[1];
                this.backMenus[0] = new Actor(28, 0, 81, null);
                this.focusCar = new Actor(50, this.backMenus, 1, 24);

                this.bottomItems[4] = new Actor(147, 4, 0, this.bodyGroup);
                this.bottomItems[3] = new Actor(311, 268435460, 0, this.detailPage);
                this.bottomItems[2] = new Actor(48, 1073741824, 0, null);
                this.bottomItems[1] = new Actor(256, 536870916, 0, this.focusCar);
                this.bottomItems[0] = new Actor(81, 4, 0, this.optionGroup);

            } else if (platform == 3) {
                this.backMenus = new Actor[1];
                this.backMenus[0] = new Actor(28, 0, 28, null);
                this.focusCar = new Actor(50, this.backMenus, 1, 24);

                this.bottomItems[1] = new Actor(147, 4, 0, this.bodyGroup);
                this.bottomItems[0] = new Actor(311, 268435460, 0, this.detailPage);
                this.bottomItems[2] = new Actor(81, 4, 0, this.optionGroup);
                this.bottomItems[3] = new Actor(256, 536870916, 0, this.focusCar);

            } else if (platform == 1) {
                this.bottomItems[1] = new Actor(147, 4, 0, this.bodyGroup);
                this.bottomItems[0] = new Actor(89, 268435460, 0, this.detailPage);
                this.bottomItems[2] = new Actor(82, 4, 0, this.optionGroup);
            }

            if (platform == 2) {
                this.bottomGroup = new Actor(47, this.bottomItems, 5, 0);
            } else if (platform == 1) {
                this.bottomGroup = new Actor(74, this.bottomItems, 3, 0);
            } else if (platform == 3) {
                this.bottomGroup = new Actor(67, this.bottomItems, 4, 0);
            }
        } else if (!this.needLogin) {
            this.bottomItems[1] = new Actor(147, 4, 0, this.bodyGroup);
            this.bottomItems[0] = new Actor(311, 268435460, 0, this.detailPage);
            this.bottomGroup = new Actor(342, this.bottomItems, 2, 0);
        }
    }

    /**
     * textures must already have enough slots. Slots 1 and 2 load the same image, and slot 4 gets
     * the extra image only for platform 1 when not exiting, which shifts every later image up one
     * slot otherwise.
     */
    private void loadIcons() {
        this.textures[0] = createTexture("ui_main_continue.png");
        this.textures[1] = createTexture("ui_main_championship.png");
        this.textures[2] = createTexture("ui_main_championship.png");
        this.textures[3] = createTexture("ui_main_arcade.png");
        int idx = 0 + 1 + 1 + 1 + 1;
        if (!this.exiting && platform == 1) {
            this.textures[4] = createTexture("ui_main_iplaylounge.png");
            idx++;
        }
        this.textures[idx] = createTexture("ui_main_options.png");
        idx++;
        // The optional images follow the same dialogOpen and needLogin conditions that decide the
        // optional actionItems entries.
        if (this.dialogOpen) {
            this.textures[idx] = createTexture("ui_main_moregames.png");
            idx++;
        }
        if (!this.needLogin) {
            this.textures[idx] = createTexture("ui_main_leaderboard.png");
            idx++;
        }
        this.textures[idx] = createTexture("ui_main_help.png");
        idx++;
        this.textures[idx] = createTexture("ui_main_about.png");
        idx++;
        this.textures[idx] = createTexture("ui_main_exit.png");
    }
}
