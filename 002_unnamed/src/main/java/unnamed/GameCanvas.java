package unnamed;
import com.ixtatec.wrc3d.WRC3D;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas: input, 2D HUD drawing and 3D scene rendering.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    // -----------------------------------------------------------------------
    // Input state - see keyPressed / keyReleased
    // -----------------------------------------------------------------------
    private volatile int keysPressed;
    private volatile int keysReleased;
    private volatile boolean loading;

    public volatile int frameBusy;
    public    volatile boolean actionPending;
    public volatile int pendingAction;
    volatile int pendingValue;
    volatile int pendingState;

    static final int[] frameTable = {0, 20, 35, 50, 65, 80};
    private static float lastDepth = 0.0f;

    // -----------------------------------------------------------------------
    // Supporting data - game configuration
    // -----------------------------------------------------------------------
    private static int[] levelValues = { -1, 10, 8, 6, 5, 4, 3 };
    private static boolean introShown = true;
    private static int difficulty;
    private static String modeIpc = "IPC";
    private static String modeSpr = "SPR";
    private static String modeCng = "CNG";

    private static WRC3D app;
    private static boolean initDone = false;
    private static int loadedCount = 0;
    private static boolean exitConfirmed  = false;
    static Graphics graphics;

    static
    {
        int[] progressSteps = {0, 2991, 4913, 6802, 8161, 10000};
        System.currentTimeMillis();
    }

    protected int[] layout;
    protected Image[] images;
    protected byte[][] rawData;
    protected Image[] images2;
    protected int pendingCount;
    protected int flags;
    protected String statusText;
    private int frameCounter2;
    private int[] pathPoints;
    private int scrollX;
    private Actor[] pageSlots;
    private boolean firstRun;
    private int counter;
    private long lastTick;
    private boolean resumed;
    private boolean paused;
    private boolean painting;
    private int screenWidth;
    private int screenHeight;
    private boolean sizeKnown;
    private boolean exitRequested;
    private boolean shown;
    private boolean hidden;
    private TriangleStripArray[] stripArrays;
    private VertexArray[] vertexArrays;
    private Appearance[] appearances;
    private TriangleStripArray stripArray;
    private int[] stripLengths;
    private short[] vertexCoords;
    private short[] texCoords;
    private Transform meshTransform;
    private Mesh[] meshes;
    private PolygonMode polygonMode;
    private CompositingMode blendNormal;
    private CompositingMode blendAlpha;
    private CompositingMode blendAdd;
    private CompositingMode blendMultiply;
    private CompositingMode blendReplace;
    private CompositingMode blendDecal;
    private Background background;
    private Camera camera;
    private Transform viewTransform;
    private Transform worldTransform;
    private float[] floatValues;
    private int savedState;
    private byte choice;
    private short tickStep;
    private int baseRadius;
    private boolean hideRequested;
    private boolean sceneReady;
    private boolean animating;
    private boolean inputEnabled;
    private String titleText;
    private boolean initialized;
    private int loadStep;
    private Thread loopThread;
    private int frameRate;
    private int[] bootData;
    private boolean blinking;
    private boolean showFps;
    private boolean ready;
    private Actor smallFont;
    private Actor largeFont;
    private boolean timerRunning;
    private long startTime;
    private long pauseTime;
    private long elapsedTime;
    private Mesh[] meshes2;
    private VertexBuffer[] vertexBuffers;
    private VertexBuffer vertexBuffer;
    private int stage;
    private boolean dismissed;
    private Mesh[] meshList;
    private int[] boundingBoxes;
    private int boundingBoxCount;
    private int lastMenuOption;
    private int cursorY;
    private int cursorX;
    private boolean finalPhase;
    private boolean countdownDone;
    private Actor animCurrent;
    private int cameraPitch;
    private int cameraMode;
    private int cameraHeight;
    private int cameraDist;
    private int cameraZ;
    private int headingAngle;
    private int lightAngle;
    private int lightAmbient;
    private int lapCount;
    private int secondVertexCount;
    private short[] secondVertices;
    private boolean night;
    private int currentTrack;
    private int frameCount;
    private int language;
    private int checkpoint;
    private boolean raceStarted;
    private int hitCount;
    private int offsetX;
    private int offsetY;
    private int offsetZ;
    private int carY;
    private int carZ;
    private int rollAngle;
    private int steerAngle;
    private int anchorX;
    private int anchorY;
    private int anchorZ;
    private int shakeX;
    private int shakeY;
    private int shakeZ;
    private int dataSize;
    private int introTimer;
    private Image2D[] textures;
    private int listCount;
    private int listOffset;
    private short[] drawFront;
    private int[] drawDepth;
    private short[] drawBack;
    private int[] drawTex;
    private int[] drawTag;
    private int visibleRows;
    private int drawCount;
    private int drawAlpha;
    private int drawColor;
    private int pauseTimer;
    private int[] particleData;
    private int particleTick;
    private int[] particleState;
    private int turnSpeed;
    private int particleLimit;
    private int[] drawPad;
    private int tipPhase;
    private int animDelta;
    private int deform;
    private int tipSource;
    private int tipTarget;
    private int curTipText;
    private int contC;
    private int contD;
    private int charCount;
    private int charPtr;
    private int mapIndex;
    private Actor hudFont;
    private int textCursor;
    private int textEnd;
    private float zNear;
    private int curChar;
    private int[] sortScratch;
    private boolean[] finished3;
    private int[] measureColors;
    private int[] sortBuffer;
    private int animFrame;
    private boolean hasImages;
    private int[] particleCount;
    private boolean confirmPending;
    private int measureWidth;
    private Actor cursorSprite;
    private int[] driftOffsets;
    private Sprite3D[] sprites;
    private int measureIdx;
    private Transform spriteTransform;
    private Actor[] activeRacers;
    private Actor headerPanel;
    private Actor[] headerItems;
    private Actor footerPanel;
    private Actor[] footerItems;
    private Actor leftPanel;
    private Actor[] leftItems;
    private Actor rightPanel;
    private Actor[] rightItems;
    private Actor trackPanel;
    private Actor[] trackItems;
    private Actor carPanel;
    private Actor[] carItems;
    private Actor optionsPanel;
    private Actor[] optionsItems;
    private Actor recordsPanel;
    private Actor[] recordsItems;
    private Actor helpPanel;
    private Actor[] helpItems;
    private Actor aboutPanel;
    private Actor[] aboutItems;
    private Actor pausePanel;
    private Actor[] pauseItems;
    private Actor resultPanel;
    private Actor[] resultItems;
    private Actor loadPanel;
    private Actor[] loadItems;
    private int messageEnd;
    private int messageIndex;
    private boolean messageHold;
    private int messageColor;
    private String bundleName;
    private int fadeTarget;
    private int fadeLevel;
    private int phase;
    private boolean fading;
    private int fadeStep;
    private int fadeTimer;
    private String[] strings;
    private String[] altStrings;
    private Actor[] menuSlots;
    private Actor menuHead;
    private Actor introScreen;
    private Actor[] modelSlots;
    private Actor modelHead;
    private Actor[] actorSlots;
    private Actor actorHead;
    private Actor[] frameSlots;
    private Actor frameHead;
    private Actor[] animSlots;
    private boolean menuLocked;
    private char[] textBuffer;
    private int contA;
    private int contB;
    private boolean scrolling;
    private int speedSum;
    private boolean lapDone;
    private int frameCopyLen;
    private int ortho;
    private int remapLen;
    private int tiltAngle;
    private int colorR;
    private int colorG;
    private int colorB;
    private int baseTime;
    private int flickerStart;
    private int bestRaceTime;
    private int deadline;
    private boolean finishPending;
    private boolean carVisible;
    private boolean bestLapShown;
    private int frameState;
    private int frameProgress;
    private int animTagA;
    private int animTagB;
    private int animLoop;
    private Actor titleNode;
    private Actor[] carModels;
    private Actor trackModel;
    private Actor skyModel;
    private Actor shadowModel;
    private Mesh groundMesh;
    private Mesh[] trackMeshes;
    private Mesh[] sceneryMeshes;
    private Mesh skyMesh;
    private Mesh shadowMesh;
    private String[] trackNames;
    private int[] trackTimes;
    private byte gameMode2;
    private boolean soundOn;
    private boolean vibrationOn;
    private boolean musicOn;
    private boolean demoMode;
    private byte previousMode;
    private int row;
    private int pendingAction2;
    private int selection;
    private int scrollTop;
    private int menuCount;
    private int menuTop;
    private char inputChar;
    private int inputPos;
    private int drawPass;
    private boolean textDirty;
    private boolean nameEntered;
    private String versionText;
    private String serverReply;
    private String serverStatus;
    private int[] scoreValues;
    private String[] scoreNames;
    private int[] scoreRanks;
    private int scoreCount;
    private int scoreIndex;
    private int scorePage;
    private int netState;
    private int netTimer;
    private char lastChar;
    private int charIndex;
    private boolean upperCase;
    private int keyRepeat;
    private String editText;
    private boolean editing;
    private boolean editDone;
    private char[] charSet;
    private int spriteState;
    private int spriteFrame;
    private Image2D fontTexture;
    private Image2D hudTexture;
    private Image2D[] carTextures;
    private int[] actX;
    private int[] actY;
    private int[] actZ;
    private int anchor;
    private int outer;
    private int outFadeColor;
    private int inFade;
    private boolean blink;
    private boolean flash;
    private int lineCountTotal;
    private int scrollOffset2;
    private int viewportHeight;
    private String currentText;
    private int inBorderColor;
    private int outBorderColor;
    private boolean keyHeld;
    private boolean overflowed;
    private int timeMark;
    private int timeLimit;
    private int[] slotCount;
    private int[][] lapTimes;
    private boolean netBusy;
    private char[] digitChars;
    private Random random;
    private byte[] mapBytes;
    private byte[] textStarts;
    private short[] curveX;
    private short[] curveY;
    private short[] curveZ;
    private short[] edgeLeft;
    private short[] edgeRight;
    private short[] roadWidths;
    private short[] roadHeights;
    private short[] roadAngles;
    private short[] sceneryX;
    private short[] sceneryZ;
    private short[] sceneryType;
    private short[] sceneryScale;
    private int[] waypointTimes;
    private short[] roadBanks;
    private boolean cacheReady;
    private Hashtable cache;
    private Hashtable cacheB;
    private boolean cacheDirty;
    private Hashtable imageCache;
    public Graphics3D graphics3D;
    public Actor player;
    public boolean endAdDisabled;
    public boolean hasName;
    public int promoState;
    public int promoTimer;
    public boolean promoShown;
    public String[] promoTexts;
    public int[] promoIds;
    public long[] promoTimes;
    public String[] promoLinks;
    public String playerName;
    public String playerCode;
    public String scoreText;
    public String rankText;
    public boolean registered;
    public boolean online;
    public int onlineState;
    public boolean submitting;
    public boolean finished2;
    int raceTime;
    float[] matrix;
    boolean raceOver;
    int topMargin;
    int bottomMargin;
    int counterE;
    int lapStart;
    Transform cameraTransform;
    int carSpeed;
    int carGear;
    int carRpm;
    int carDamage;
    short[] trackData;
    byte[] trackFlags;
    byte[] trackTypes;
    byte[] trackShapes;
    byte[] trackObjects;
    byte[] trackSides;
    byte[] trackSigns;
    byte[] trackSounds;
    int trackLength;
    int trackStart;
    int trackEnd;
    Actor activeNode;
    int bodyLength;
    int clipWidth;
    int clipHeight;
    boolean clipSet;
    boolean redraw;
    int flags2;
    int stateFlags;
    PolygonMode spritePolygonMode;
    CompositingMode spriteBlend;
    CompositingMode shadowBlend;
    int gameState;
    int clock;
    byte[] frameBytes;
    byte[] delayBytes;
    int[] frameOffsets;
    int frameIndex;
    int frameTimer;
    int frameLimit;
    int frameStep;
    Actor ghostCar;
    int ghostIndex;
    int ghostTimer;
    Actor level;
    Image offscreen;
    Graphics offscreenGraphics;
    Sprite3D[] hudSprites;
    Sprite3D arrowSprite;
    Sprite3D shadowSprite;
    int spriteCount;
    int[] splitTimes;
    int[] bestSplits;
    int[] lapRecords;
    int[] stageTimes;
    int[] stageRanks;
    int[] stagePoints;
    int[] stageCars;
    int cursor;
    int menuX;
    int menuY;
    int menuWidth;
    int menuHeight;
    int menuSpacing;
    byte[] keyMap;
    byte[] soundData;
    byte[] musicData;
    byte[] saveData;
    byte[] configData;
    byte[] recordData;
    byte[] unlockData;
    int camX;
    int camY;
    int camZ;
    int targetX;
    int targetY;
    int targetZ;
    int lookYaw;
    int lookPitch;
    int lookRoll;
    int fov;
    boolean replay;
    short[] replayData;
    short[] replayTimes;
    boolean exiting;
    int currentIndex;
    Actor[] cars;
    Actor[] opponents;
    Actor[] markers;
    int carCount;
    int opponentCount;
    int markerCount;
    int[] positions;
    int position;
    int lap;
    int lapTotal;
    int stageIndex;
    int rallyIndex;
    int championship;
    int points;
    int bonus;
    int penalty;
    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    static boolean isEndInstanceRunning;

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------
    public GameCanvas(boolean continuePlaying)
    {
    }

    // -----------------------------------------------------------------------
    // Utility
    // -----------------------------------------------------------------------

    /** Converts minutes, seconds and hundredths into milliseconds. */
    final int timeToMillis(int minutes, int seconds, int hundredths)
    {
        // Hundredths are scaled by 10 because each hundredth is 10 ms. Example: (1, 2, 34) gives
        // (60 + 2) * 1000 + 340 = 62340.
        return (minutes * 60 + seconds) * 1000 + hundredths * 10;
    }

    /** Draws an outlined rectangle inside the current clip region. */
    private void strokeRect(int x, int y, int width, int height, int argb)
    {
        graphics.setColor(argb);
        // The clip top comes from bodyLength, which setClipRegion sets from its y argument. The
        // clip always starts at x 0, so the x passed to setClipRegion has no effect here.
        graphics.setClip(0, bodyLength, clipWidth, clipHeight);
        graphics.drawRect(x, y, width, height);
    }

    /** Fills a solid rectangle inside the current clip region. */
    private void fillBox(int x, int y, int width, int height, int argb)
    {
        graphics.setColor(argb);
        // This resets the clip on every call, so a clip set earlier by drawPanel or drawHeader
        // does not carry into this fill.
        graphics.setClip(0, bodyLength, clipWidth, clipHeight);
        graphics.fillRect(x, y, width, height);
    }

    /** Binds the 3D target, clears it and sets the camera. */
    private void beginRender()
    {
        // The target must be bound before clear and setCamera. A bound Graphics3D target stays
        // bound until it is released, and that release is not done here.
        graphics3D.bindTarget(graphics, true, 0);
        graphics3D.clear(background);
        graphics3D.setCamera(camera, cameraTransform);
    }

    private void initDefaults()
    {
        releaseImage2(270);
        releaseImage2(230);
        releaseImage2(246);
        releaseImage2(234);
        releaseImage2(166);
        gameState  = 2;
        stateFlags = 8192;
    }

    /** Clears the on-screen message. */
    private void clearPending() { messageEnd = 0; messageIndex = -1; bundleName = null; }

    private void advanceCounter() { flags = 0; fadeLevel = 0; phase++; }

    /** Awards the bonus for the player's car and shows the pickup message. */
    final void collectPickup()
    {
        bottomMargin += level.bonusValues[cars[0].slot];
        startMessage(strings[134], true);
        finished3[cars[0].slot] = true;
    }

    protected final void keyPressed(int keyCode)
    {
        keysPressed |= keyMask(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        keysReleased |= keyMask(keyCode);
    }

    private void resetState(int keys)
    {
        preloadGlyphs();
        flags2 &= ~0x0002;
        flags2 &= ~0x0040;
        flags2 &= ~0x0080;
        flags2 &= ~0x0100;
        flags2 &= ~0x0200;
        updateFrame();
        setFlags(4097);
    }

    protected final void showError(int code) { releaseImage(code); }

    public final void onUsernameReset(int result)
    {
        showTextBox("Username has been reset; restart phone to re-register Zentra Hub");
    }

    /* ======================================================================
     * Asset loading
     * ====================================================================== */

    final Image loadImage(String name)
    {
        try
        {
            StringBuffer path = new StringBuffer();
            path.append("/");
            path.append(name);
            return Image.createImage(path.toString());
        }
        catch (Exception e) { return null; }
    }

    protected final int readIndex(int index)
    {
        try
        {
            loadData(index);
            // The low 16 bits of the entry after index are used as a second index into layout. The
            // high 16 bits of that second entry are then returned, narrowed to a short.
            short h6 = (short)(layout[index + 1] & 0xFFFF);
            short h7 = (short)(layout[h6] >> 16);
            // The read cursor for readChar, readShort and readInt starts at layout[index]. Any
            // call to readIndex therefore repositions the next sequential read.
            counter = layout[index];
            return h7;
        }
        catch (Exception e) { return -1; }
    }

    protected final char readChar(int index)
    {
        // Bytes are signed in Java, so negative values get 256 added to give 0..255. Example: byte
        // -1 gives char 255.
        byte b8 = rawData[index][counter];
        ++counter;
        if (b8 >= 0) return (char) b8;
        return (char)(b8 + 256);
    }

    protected final short readShort(int index)
    {
        byte[] bytes = rawData[index];
        int h6 = counter;
        // The cursor moves by the width read, 2 here and 4 in readInt, so mixed reads stay in
        // step. Reading past the array throws, because readChar, readShort and readInt do not
        // catch.
        counter += 2;
        return (short) Actor.readShortAt(bytes, h6);
    }

    protected final int readInt(int index)
    {
        byte[] bytes = rawData[index];
        int h6 = counter;
        counter += 4;
        return Actor.readIntAt(bytes, h6);
    }

    /** Loads an image resource as an RGB texture image. */
    private Image2D createImage2D(String name)
    {
        Image image = loadImage(name);
        // Format 100 is Image2D.RGB, so any alpha in the source image is dropped.
        return new Image2D(100, image);
    }

    private void setClipRegion(int x, int y, int width, int height)
    {
        // Only y, width and height are stored. The x argument is ignored, and fillBox and
        // strokeRect always clip from x 0.
        bodyLength = y;
        clipWidth  = width;
        clipHeight = height;
    }

    protected final void sizeChanged(int width, int height)
    {
        // The width and height arguments are ignored and the size is read again from the Canvas.
        // Either way, the stored values match the current display.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    protected final void showTextWithNumber(String format, int value)
    {
        showMessageArgs(format, 1, Integer.toString(value), Integer.toString(0), Integer.toString(0));
    }

    protected final void showMessage(String str, String arg)
    {
        showMessageArgs(str, 1, arg, null, null);
    }

    private void renderMesh(Mesh mesh, Transform transform)
    {
        graphics3D.render(mesh, transform);
    }

    protected final synchronized void resetChannel(int id)
    {
        Actor actor = activeNode;
        // The channel is always looked up with 403, not with id.
        int h7 = actor.findChannel(403);
        actor.channels.setState(h7, -1);
        actor.channels.setPosition(h7, 0);
    }

    protected final synchronized void setChannel(int id, boolean config)
    {
        Actor actor = activeNode;
        int h7 = actor.findChannel(id);
        actor.channels.setState(h7, 1);
        actor.channels.setPosition(h7, 0);
    }

    private void setVertices(int startVertex, VertexArray colors, int vertexCount, short[] index)
    {
        colors.set(startVertex, vertexCount, index);
    }

    protected final void setMuted(boolean mute)
    {
        // The mute argument is ignored, and every call deactivates the node.
        activeNode.setActive(false);
    }

    protected final void setLevel(int level)
    {
        activeNode.setLevel(level);
    }

    public final void refresh()
    {
        repaint();
        // serviceRepaints blocks until the queued paint has run, so refresh returns only after the
        // frame is drawn.
        serviceRepaints();
    }

    public final synchronized void tick()
    {
        releaseAll();
        System.currentTimeMillis();
    }

    private void markDirty()
    {
        animating    = true;
        pendingCount = 1;
    }

    final void resetCounters()
    {
        currentIndex = 0;
        counterE     = 0;
    }

    private void resetRace()
    {
        hasName    = false;
        finished2  = true;
        endAdDisabled = true;
        buildNodeGraph();
    }

    public final synchronized void showNotify()
    {
        shown = true;
    }

    public final synchronized void hideNotify()
    {
        activeNode.pause();
        // introShown is static, so clearing it here affects every canvas instance.
        introShown   = false;
        hidden       = true;
        hideRequested = true;
    }

    private void pauseEngine()
    {
        activeNode.pause();
    }

    protected final void stopEngine()
    {
        activeNode.pause();
    }

    final int nextRandom()
    {
        return random.nextInt();
    }

    private int captureState()
    {
        timeMark = flags;
        return timeMark;
    }

    private int readSpriteHeight(int index)
    {
        // The index argument is ignored, and the height always comes from layout[149].
        // drawSeparators reads the same entry directly.
        return (short)(layout[149] & 0xFFFF);
    }

    /** Draws a centered marker between two white separator lines. */
    private void drawSeparators(int y)
    {
        int m6 = largeFont.lineHeight();
        // The marker is vertically centred on the line. Example: a line height of 20 and a marker
        // height of 8 give y + 10 - 4 = y + 6.
        drawElement(148, 5, y + (m6 >> 1) - ((short)(layout[149] & 0xFFFF) >> 1));
        // Each separator is one pixel tall. The second one sits one line height below the first.
        fillBox(0, y, screenWidth, 1, 0x00FFFFFF);
        fillBox(0, y + m6, screenWidth, 1, 0x00FFFFFF);
    }

    /** Resets the clip to the full screen and fills it with black. */
    private void clearScreen()
    {
        setClipRegion(0, 0, screenWidth, screenHeight);
        fillBox(0, 0, screenWidth, screenHeight, 0x000000);
    }

    private void drawPanel(int x, int y)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawElement(234, x, y);
    }

    private void drawHeader(int x, int y)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawElement(246, x, y);
    }

    /** Draws the icon for the given kind; unknown kinds use the first icon. */
    private void drawIcon(int kind, int xin, int yin)
    {
        switch (kind)
        {
            case 0: drawElement(200, xin, yin); break;
            case 1: drawElement(196, xin, yin); break;
            case 2: drawElement(204, xin, yin); break;
            case 3: drawElement(212, xin, yin); break;
            case 4: drawElement(224, xin, yin); break;
            case 5: drawElement(192, xin, yin); break;
            case 6: drawElement(188, xin, yin); break;
            case 7: drawElement(184, xin, yin); break;
            default: drawElement(200, xin, yin); break;
        }
    }

    final int getRowIndex(int menuIndex)
    {
        int col = 0;
        int row = 0;

        if (menuIndex == 7)
        {
            col = cursor % 3;
            // In this branch the row is cursor / 2, while getRowY uses cursor / 3.
            row = cursor / 2;
        }
        else
        {
            col = currentIndex % 3;
            row = currentIndex / 3;
        }

        // Columns 1 and 2 sit on the next row here. Rows outside 1..3 give 0.
        if (col >= 2) row++;

        switch (row)
        {
            case 1:  return 1;
            case 2:  return 2;
            case 3:  return 3;
            default: return 0;
        }
    }

    final int getRowY(int menuIndex)
    {
        int col = 0;
        int row = 0;

        if (menuIndex == 7)
        {
            col = cursor % 3;
            row = cursor / 3;
        }
        else
        {
            col = currentIndex % 3;
            row = currentIndex / 3;
        }

        // col is a remainder of 3, so it is never 3 or more. This increment never runs, and rows
        // outside 1..3 give y 0.
        if (col >= 3) row++;

        switch (row)
        {
            case 1:  return 60;
            case 2:  return 110;
            case 3:  return 160;
            default: return 0;
        }
    }

    final int getColumnX(int menuIndex)
    {
        int col = 0;
        int row = 0;

        if (menuIndex == 7)
        {
            col = cursor % 3;
            // In this branch the row is the raw cursor and is not divided. Any column above 0 then
            // moves the row up by one before the x lookup.
            row = cursor;
        }
        else
        {
            col = currentIndex % 3;
            row = currentIndex / 3;
        }

        if (col >= 1) row++;

        switch (row)
        {
            case 1:  return 7;
            case 2:  return 14;
            case 3:  return 21;
            default: return 0;
        }
    }

    /** Step towards a target: the scaled difference, at least one unit, or 0 when already there. */
    private int computeStep(int current, int target, float speed)
    {
        float diff = (float)(target - current);

        // Differences within 0.001 count as arrived, so the function returns 0 instead of a
        // sub-unit step.
        if (diff < 0.001f && diff > -0.001f) return 0;

        float pos = diff * speed;

        // Scaled steps of magnitude 1 or less are raised to one unit in the direction of the
        // target, so movement never stalls short of it. Example: diff 3 at speed 0.1 gives 1.
        if (!(pos > 1.0f) && !(pos < -1.0f))
        {
            return (diff < 0.0f) ? -1 : 1;
        }

        // The cast truncates toward zero. Example: diff -25 at speed 0.5 gives -12.
        return (int) pos;
    }

    /** Sets the mode from its code; unknown codes give -99, null leaves it unchanged. */
    public final void setMode(String modeString)
    {
        // With null the current difficulty stays as it is. Codes are matched with equals, so case
        // matters.
        if (modeString != null)
        {
            if (!modeString.equals(modeSpr))
            {
                if (!modeString.equals(modeCng))
                {
                    if (modeString.equals(modeIpc))
                    {
                        difficulty = 1;
                    }
                    else
                    {
                        difficulty = -99;
                    }
                }
                else
                {
                    difficulty = 3;
                }
            }
            else
            {
                difficulty = 2;
            }
        }
    }

    /** Message display: calls formatMessage with message and args. */
    final void showMessageArgs(String messageStr, int argCount, String arg0, String arg1, String arg2)
    {
        // Only the first argCount arguments are copied. An argCount above 3 leaves the extra slots
        // null, and a negative argCount throws.
        String[] messageArgs = new String[argCount];

        if (argCount >= 1) messageArgs[0] = arg0;
        if (argCount >= 2) messageArgs[1] = arg1;
        if (argCount >= 3) messageArgs[2] = arg2;

        formatMessage(messageStr, messageArgs);
    }

    /** Shows a timed message: 1.5 s, or 3 s when held. */
    private void startMessage(String text, boolean immediate)
    {
        messageEnd   = clock + 1500;
        messageIndex = -1;
        messageHold  = immediate;
        // Held messages last 3000 ms of clock and others last 1500 ms. The clock is read before
        // the hold is applied, so both end times share the same start.
        if (immediate) messageEnd = clock + 3000;
        bundleName = text;
    }

    /** Player name setter; stores the mapped name on the player and saves it. */
    public final void setPlayerName(String name, int flags)
    {
        if (name != null)
        {
            hasName = true;
            String result = transformString(name);

            // This compares references, so an equal string built again by transformString still
            // counts as a change and is saved.
            if (result != playerName)
            {
                playerName = result;
                // The loop copies exactly 15 characters. A mapped name shorter than 15 throws
                // StringIndexOutOfBoundsException before saveName runs.
                for (int index = 0; index < 15; ++index) player.nameChars[index] = playerName.charAt(index);
                player.saveName();
            }
        }
        else
        {
            hasName = false;
        }
    }

    /** Maps every character of the string through mapCharCode. */
    private String transformString(String str)
    {
        int length = str.length();
        char[] chars = str.toCharArray();
        for (int i = 0; i < length; ++i) chars[i] = (char) mapCharCode(chars[i]);
        return new String(chars);
    }

    /** Reads a short array packed in a string: the char at index is the count, followed by the values. */
    public static short[] readShortArray(int index, String string)
    {
        // The count is one char, so it ranges 0..65535. Each value is a char narrowed to a short,
        // so chars above 32767 become negative.
        char count = string.charAt(index);
        short[] array = new short[count];
        int pos = index + 1;
        for (int idx = 0; idx < count; ++idx) { array[idx] = (short) string.charAt(pos); ++pos; }
        return array;
    }

    /** Scans [startIdx, end) for the character c; returns its index, or end if absent. */
    final int indexOf(String s, int startIdx, int end, char c)
    {
        int idx = startIdx;
        for (; idx < end; ++idx) if (s.charAt(idx) == c) return idx;
        // When c is not found, this returns end, and not -1.
        return idx;
    }

    /** Side of the track segment the player's car is on: -1 or 1. */
    private int computeSide()
    {
        // Waypoints are stored five values per point, with x and y first. They are scaled by 16
        // (<< 4) to match the car position units. The next waypoint must exist, or this reads past
        // the end.
        int aX = cars[0].waypoints[(cars[0].waypointIndex + 1) * 5]     << 4;
        int aY = cars[0].waypoints[(cars[0].waypointIndex + 1) * 5 + 1] << 4;
        int bX = cars[0].waypoints[cars[0].waypointIndex * 5]            << 4;
        int bY = cars[0].waypoints[cars[0].waypointIndex * 5 + 1]        << 4;
        int abY = aY - bY;
        int abX = aX - bX;
        int apX = cars[0].posX - bX;
        int apY = cars[0].posY - bY;
        // The squared length is summed in int before the float conversion, so large offsets can
        // overflow.
        float lenSq = (float)(apX * apX + apY * apY);
        float apLength = Actor.sqrt(lenSq);
        float abLenSq = (float)(abX * abX + abY * abY);
        float invAbLength = Actor.invSqrt(abLenSq);
        // Offset from the point along AB at the player's distance from B
        int px = cars[0].posX - (int)(bX + abX * invAbLength * apLength);
        int py = cars[0].posY - (int)(bY + abY * invAbLength * apLength);
        // This is the 2D cross product of the offset with AB. Its sign tells which side of the
        // segment the car is on, and 0 counts as side 1.
        int cross = px * abY + py * (-abX);
        return cross > 0 ? -1 : 1;
    }

    /** True in IPC mode. */
    public final boolean isIpcMode()
    {
        if (difficulty != 1) return false;
        return true;
    }

    /** True in CNG mode. */
    public final boolean isCngMode()
    {
        if (difficulty != 3) return false;
        return true;
    }

    /** True in SPR mode. */
    public final boolean isSprMode()
    {
        if (difficulty != 2) return false;
        return true;
    }

    private boolean canAct()
    {
        if (actionPending || overflowed) return false;
        return true;
    }

    protected final int readSpriteData(int index)
    {
        if (index != -1)
        {
            int off = readIndex(index);
            short h7 = readShort(off);
            releaseImage(index);
            return h7;
        }
        else return 0;
    }

    /** Records the race time and sets a deadline two seconds after the base time. */
    private void scheduleEvent(int ms)
    {
        // carVisible is set to true just before the test, so the branch always runs and
        // finishPending always ends up true.
        finishPending = false;
        carVisible = false;
        carVisible = true;
        if (carVisible)
        {
            finishPending = true;
            carVisible = false;
            bestRaceTime = ms;
            // The deadline is measured from baseTime and not from the clock.
            deadline = baseTime + 2000;
        }
    }

    /** Opens the text box with the given string entry. */
    private void showMenuEntry(int index)
    {
        // The current mode is saved so the text box can return to it.
        previousMode = gameMode2;
        gameMode2 = 0x04;
        row = 0;
        pendingAction2 = index;
        currentText = strings[index];
        // This box wraps at the screen width minus 20. The wide and free-text variants use minus
        // 40.
        lineCountTotal = smallFont.countLines(strings[index], 0, strings[index].length(), screenWidth - 20, screenWidth / 2, 3, 1, 0);
        scrollOffset2 = 0;
        viewportHeight = 0;
    }

    /** Opens the wider-margin text box with the given string entry. */
    private void showMenuEntryWide(int index)
    {
        previousMode = gameMode2;
        gameMode2 = 0x05;
        row = 0;
        pendingAction2 = index;
        currentText = strings[index];
        lineCountTotal = smallFont.countLines(strings[index], 0, strings[index].length(), screenWidth - 40, screenWidth / 2, 3, 1, 0);
        scrollOffset2 = 0;
        viewportHeight = 0;
    }

    /** Opens the text box with free text. */
    private void showTextBox(String text)
    {
        previousMode = gameMode2;
        gameMode2 = 0x04;
        row = 0;
        // -1 means the text does not come from a strings entry.
        pendingAction2 = -1;
        currentText = text;
        lineCountTotal = smallFont.countLines(currentText, 0, currentText.length(), screenWidth - 40, screenWidth / 2, 3, 1, 0);
        scrollOffset2 = 0;
        viewportHeight = 0;
    }

}
