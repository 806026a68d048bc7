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
import javax.microedition.m3g.Texture2D;
import javax.microedition.rms.RecordStore;
import java.io.DataInputStream;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import com.ixtatec.wrc3d.VservManager;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.m3g.Object3D;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStoreException;

/**
 * Main game canvas: input, 2D HUD drawing and 3D scene rendering.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    // -----------------------------------------------------------------------
    // Input state - see keyPressed / keyReleased
    /**
     * Written from event callbacks and read in the update thread, hence volatile; each holds one
     * bit per key.
     */
	// -----------------------------------------------------------------------
    private volatile int keysPressed;
    private volatile int keysReleased;
    /**
     * While set, paint draws only the single loading element centred on screen and skips all other
     * screens.
     */
	private volatile boolean loading;

    // <editor-fold defaultstate="collapsed" desc="Variables">
	public volatile int frameBusy;
    public    volatile boolean actionPending;
    public volatile int pendingAction;
    public volatile int pendingValue;
    volatile int pendingState;

    static final int[] frameTable = {0, 20, 35, 50, 65, 80};
    private static float lastDepth = 0.0f;

    // -----------------------------------------------------------------------
    // Supporting data - game configuration
    // crash penalty per booster count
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

    // packed sprite sizes: width in the high 16 bits, height in the low 16 bits
	protected int[] layout;
    protected Image[] images;
    protected byte[][] rawData;
    protected Image[] images2;
    protected int pendingCount;
    protected int flags;
    protected String statusText;
    private int frameCounter2;
    private int[] pathPoints;
    // 16.16 fixed-point offset of a selected item text that is wider than the screen
	private int scrollX;
    private boolean firstRun;
    private int counter;
    private long lastTick;
    private boolean resumed;
    private boolean paused;
    private boolean painting;
    private int screenWidth;
    private int screenHeight;
    private boolean sizeKnown;
    private volatile boolean shown;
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
    CompositingMode blendMultiply;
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
    private boolean sceneReady;
    private boolean animating;
    private boolean inputEnabled;
    private String titleText;
    private boolean initialized;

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
    private VertexBuffer[] vertexBuffers;
    private VertexBuffer vertexBuffer;
    private int stage;
    private boolean dismissed;
    private Mesh[] meshList;
    private int[] boundingBoxes;
    private int boundingBoxCount;
    private int lastMenuOption;
    private int cursorY;
    int cursorX;
    private boolean finalPhase;
    private boolean countdownDone;
    private Actor animCurrent;
    private int cameraPitch;
    private int playerPlace;
    private int cameraHeight;
    private int cameraDist;
    int cameraZ;
    int headingAngle;
    private int lightAngle;
    private int lightAmbient;
    int lapCount;
    private int secondVertexCount;
    private short[] secondVertices;
    private boolean night;
    private int frameCount;
    private int language;
    int checkpoint;
    private boolean raceStarted;
    int hitCount;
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
    private int[] radarStates;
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
    private Actor menuHead;
    private Actor introScreen;
    private Actor modelHead;
    private Actor actorHead;
    private Actor frameHead;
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
    public boolean nameEntered;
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
    int clipX;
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
    int[] byteMap;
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
        // The clip is the one setClipRegion stored (bodyLength is its top).
        graphics.setClip(clipX, bodyLength, clipWidth, clipHeight);
        graphics.drawRect(x, y, width, height);
    }

    /** Fills a solid rectangle inside the current clip region. */
    private void fillBox(int x, int y, int width, int height, int argb)
    {
        graphics.setColor(argb);
        // This resets the clip on every call, so a clip set earlier by drawPanel or drawHeader
        // does not carry into this fill.
        graphics.setClip(clipX, bodyLength, clipWidth, clipHeight);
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
        bottomMargin += level.stagePower[cars[0].waypointIndex];
        startMessage(strings[134], true);
        finished3[cars[0].waypointIndex] = true;
    }

    protected final void keyPressed(int keyCode)
    {
        keysPressed |= keyMask(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        keysReleased |= keyMask(keyCode);
    }

    private void resetState(int screen)
    {
        preloadGlyphs();
        flags2 &= ~0x0002;
        flags2 &= ~0x0040;
        flags2 &= ~0x0080;
        flags2 &= ~0x0100;
        flags2 &= ~0x0200;
        updateFrame();
        setFlags(screen);
    }

    protected final void showError(int code) { releaseData(code); }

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
        return (short) Actor.readShort(bytes, h6);
    }

    protected final int readInt(int index)
    {
        byte[] bytes = rawData[index];
        int h6 = counter;
        counter += 4;
        return Actor.readInt(bytes, h6);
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
        clipX = x;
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
        activeNode.decreaseStep(id);
    }

    protected final synchronized void setChannel(int id, boolean config)
    {
        Actor actor = activeNode;
        int h7 = actor.indexOfValue(id);
        actor.audioOutput.setFrameValue(h7, 1);
        actor.audioOutput.playTrack(h7, 0);
    }

    private void setVertices(int startVertex, VertexArray colors, int vertexCount, short[] index)
    {
        colors.set(startVertex, vertexCount, index);
    }

    protected final void setMuted(boolean mute)
    {
        // The mute argument is ignored, and every call deactivates the node.
        activeNode.reportProgress();
    }

    protected final void setLevel(int level)
    {
        activeNode.loadSound(level);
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
        buildMenus();
    }

    public final synchronized void showNotify()
    {
        shown = true;
    }

    public final synchronized void hideNotify()
    {
        activeNode.stopTrack();
        // introShown is static, so clearing it here affects every canvas instance.
        introShown   = false;
        hidden       = true;
        pauseRequested = true;
    }

    private void pauseEngine()
    {
        activeNode.stopTrack();
    }

    protected final void stopEngine()
    {
        activeNode.stopTrack();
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
        // The low half of entry index + 1 (001 getSpriteHeight); for sprite 148 that is layout[149].
        return (short)(layout[index + 1] & 0xFFFF);
    }

    /** Draws a centered marker between two white separator lines. */
    private void drawSeparators(int y)
    {
        int m6 = largeFont.getAnimFrame();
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
                // All 15 places are written, those past a shorter name with '\0'.
                for (int index = 0; index < 15; ++index) player.charBuffer[index] = index < playerName.length() ? playerName.charAt(index) : '\0';
                player.save();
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
        // so chars above 32767 become negative. A table left empty by decompilation gives an empty array.
        if (string.length() == 0) return new short[0];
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
        int aX = cars[0].trackPoints[(cars[0].waypointIndex + 1) * 5]     << 4;
        int aY = cars[0].trackPoints[(cars[0].waypointIndex + 1) * 5 + 1] << 4;
        int bX = cars[0].trackPoints[cars[0].waypointIndex * 5]            << 4;
        int bY = cars[0].trackPoints[cars[0].waypointIndex * 5 + 1]        << 4;
        int abY = aY - bY;
        int abX = aX - bX;
        int apX = cars[0].posX - bX;
        int apY = cars[0].posY - bY;
        // The squared length is summed in int before the float conversion, so large offsets can
        // overflow.
        float lenSq = (float)(apX * apX + apY * apY);
        float apLength = Actor.fastSqrt(lenSq);
        float abLenSq = (float)(abX * abX + abY * abY);
        float invAbLength = Actor.inverseSqrtEstimate(abLenSq);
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
            releaseData(index);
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
        lineCountTotal = smallFont.countWrappedSentences(strings[index], 0, strings[index].length(), screenWidth - 20, 3, 1, 0);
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
        lineCountTotal = smallFont.countWrappedSentences(strings[index], 0, strings[index].length(), screenWidth - 40, 3, 1, 0);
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
        lineCountTotal = smallFont.countWrappedSentences(currentText, 0, currentText.length(), screenWidth - 40, 3, 1, 0);
        scrollOffset2 = 0;
        viewportHeight = 0;
    }
	// ---- from GameCanvas.2.java ----


    private static WRC3D midlet;

    protected int[] values;

    private int sceneState;

    private long eventTime;

    private boolean needsUpdate;

    private boolean running;

    private int[] comboBuffer;

    private int nextState;

    private boolean cameraEnabled;

    private int cameraDistance;

    private int baseDistance;

    private int baseHeight;

    private int baseAngle;

    private int entryCount;

    private short[] entryIds;

    private int[] entryColors;

    private short[] edgeIndices;

    private int[] colorValues;

    private int[] entryDistances;

    private int pendingCount2;

    private int entryCount2;

    private boolean scrollReverse;

    private int[] checkpointTimes;

    int eventFlags;

    private int languageIndex;

    private String[] labels;

    private Actor menuScreen;

    private Actor gameMode;

    private boolean capsLock;

    private char[] charBuffer;

    private int defaultIndex;

    private int previewYaw;

    private Actor currentScreen;

    private Actor carPreview;

    private Mesh trackMesh;

    private Mesh[] carMeshes;

    private Mesh[] partMeshes;

    private Mesh backgroundMesh;

    private boolean meshesLoaded;

    private int lastKeyTime;

    private int inputLength;

    private String inputText;

    private String hintText;

    private String hintTextExtra;

    private int[] slotFlags;

    private String[] slotLabels;

    private int[] slotValues;



    private String dialogText;

    private char[] inputChars;

    private Image2D backgroundImage;

    private Image2D fontImage;

    private Image2D[] hudImages;

    private int[] hudIndexA;

    private int[] buttonY;

    private int[] columnX;

    private int previewPitch;

    private int scrollOffset;

    private int[] cheatCode;

    private int[][] cheatTable;

    private boolean stopped;

    private char[] numberBuffer;

    private byte[] extraCounts;

    private byte[] primaryCounts;

    private short[] tableA;

    private short[] tableB;

    private short[] tableC;

    private short[] tableD;

    private short[] tableE;

    private short[] tableF;

    private short[] tableG;

    private short[] tableH;

    private short[] tableI;

    private short[] tableJ;

    private short[] tableK;

    private short[] tableL;

    private int[] extraInts;

    private short[] shortBuffer;

    private boolean debugMode2;

    private Hashtable meshCache;

    private boolean ghostMode;

    private Hashtable tertiaryCache;

    public String[] recordNames;

    public int[] ids;

    public long[] times;

    public String[] menuLabels;

    public String confirmText;

    int bonusCount;

    int stateTimer;

    int drawMode;

    int loadStage;

    byte[] optionData;

    boolean dirty;

    Image bufferImage;

    Graphics bufferGraphics;

    Sprite3D playerSprite;

    Sprite3D opponentSprite;
    Sprite3D[] effectSprites;

    int animTimer;

    int selectionCount;

    boolean hasSave;

    int modeChase;

    int modeRace;

    int stateRace;

    int stateResults;

    int stateReplay;

    int extraRallyId;

    public final void showDialog(String text, boolean modal) {
        this.dialogText = text;
        if (!modal) {
            if (text != null) {
                listCount = smallFont.countWrappedSentences(text, 0, text.length(), screenWidth - 5, (screenHeight >> 1) - 32, 1, 0);
                listOffset = 0;
                visibleRows = 3;
            }
            subState = 2;
            return;
        }
        subState = 3;
    }

    // Draws the rotating car preview.
    private void renderCarPreview() {
        drawMode = 0;
        setClipRegion(0, 0, screenWidth, screenHeight);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        Transform transform = new Transform();
        transform.postTranslate(0.0F, 0.4759375F, -7.234375F);
        transform.postRotate(previewPitch, 1.0F, 0.0F, 0.0F);
        transform.postRotate(previewYaw >> 5, 0.0F, 1.0F, 0.0F);
        setFieldOfView(70.0F);
        cameraTransform.setIdentity();
        try {
            beginRender();
            if (renderRequested) {
                carPreview.cameraYaw = (previewYaw >> 5 << 8) / 360 << 16 & 0xffffff;
                carPreview.render(0, transform, true, true, false);
            }
        } finally {
            graphics3D.releaseTarget();
        }
    }

    public GameCanvas(WRC3D app) {
        this();
        ready = false;
        paused = false;
        comboBuffer = new int[5];
        bufferImage = Image.createImage(128, 128);
        Image.createImage(64, 32);
        bufferGraphics = null;
        playerSprite = null;
        opponentSprite = null;
        checkpointTimes = new int[3];
        sprites = new Sprite3D[4];
        languageIndex = 0;
        strings = new String[353];
        labels = new String[11];
        trackMesh = null;
        carMeshes = null;
        partMeshes = null;
        groundMesh = null;
        backgroundMesh = null;
        meshesLoaded = false;
        charBuffer = new char[9];
        backgroundImage = null;
        fontImage = null;
        hudImages = new Image2D[10];
        hudIndexA = new int[6];
        buttonY = new int[6];
        columnX = new int[16];
        recordNames = new String[16];
        ids = new int[10];
        times = new long[10];
        menuLabels = new String[10];
        inputText = new String();
        new String();
        new String();
        new String();
        new String();
        new String();
        new String();
        hintText = new String();
        hintTextExtra = new String();
        slotFlags = new int[3];
        slotLabels = new String[3];
        slotValues = new int[3];
        confirmText = new String();
        inputChars = new char[10];
        numberBuffer = new char[10];
        random = new Random(System.currentTimeMillis());
        extraCounts = new byte[]{};
        primaryCounts = new byte[]{};
        tableA = readShortArray(32,
                "");
        tableB = readShortArray(50,
                "");
        tableC = readShortArray(32,
                "");
        tableD = readShortArray(63,
                "");
        tableE = readShortArray(0,
                "");
        tableF = readShortArray(17,
                "");
        tableG = readShortArray(32,
                "");
        tableH = readShortArray(50,
                "");
        tableI = readShortArray(8,
                "");
        tableJ = readShortArray(108,
                "");
        tableK = readShortArray(39,
                "");
        tableL = readShortArray(87,
                "");
        extraInts = new int[]{};
        shortBuffer = readShortArray(76,
                "");
        firstRun = true;
        debugMode2 = false;
        cache = new Hashtable<>();
        meshCache = new Hashtable<>();
        ghostMode = false;
        hasSave = false;
        tertiaryCache = new Hashtable<>();
        cheatCode = new int[]{16};
        cheatTable = new int[][]{};
        loading = false;
        midlet = app;
        running = false;
    }

    final void initStates() {
        modeChase = 1;
        modeRace = 2;
        stateRace = 3;
        codeA = 4;
        codeB = 5;
        stateResults = 6;
        codeC = 7;
        stateReplay = 8;
        extraRallyId = 9;
        carCount = 8;
    }

    public final void initRecordNames() {
        recordNames[0] = new String("rally0");
        recordNames[1] = new String("rally1");
        recordNames[2] = new String("rally2");
        recordNames[3] = new String("rally3");
        recordNames[4] = new String("rally4");
        recordNames[5] = new String("rally5");
        recordNames[6] = new String("rally6");
        recordNames[7] = new String("rally7");
        recordNames[8] = new String("rally8");
        recordNames[9] = new String("rally9");
        recordNames[10] = new String("rally10");
        recordNames[11] = new String("rally11");
        recordNames[12] = new String("rally12");
        recordNames[13] = new String("rally13");
        recordNames[14] = new String("rally14");
        recordNames[15] = new String("rally15");
    }

    private void finishNameEntry() {
        inputLength = new String(charBuffer).trim().length() - 1;
        lastKeyTime = 0;
        capsLock = true;
    }

    public final void startLoop() {
        stopped = false;
        running = true;
        eventTime = System.currentTimeMillis();
        System.currentTimeMillis();
        if (loopThread == null) {
            loopThread = new Thread(this);
            loopThread.start();
        }
    }

    private void updateFrame() {
        if (needsUpdate) {
            loading = true;
            refresh();
            loading = false;
        }
    }

    private void resetToMenu() {
        stateTimer = 0;
        if (gameState != 3) {
            returnState = gameState;
        }
        if (gameState != 2) {
            setGameState(3);
            return;
        }
        dismissed = true;
    }

    private boolean checkDemoMode() {
        if (((MIDlet) midlet)
                .getAppProperty("UNITYDEMOMODE") != null && ((MIDlet) midlet)
                                                                     .getAppProperty("UNITYDEMOMODE").equals("Y")) {
            dirty = true;
            return true;
        } else {
            dirty = false;
            return false;
        }
    }

    private void clearTrackData() {
        entryCount2 = 0;
        if (particleData != null) {
            particleData = null;
            particleData = null;
        }
        radarStates = null;
        radarStates = null;
    }

    private void clearEntries() {
        entryCount = 0;
        if (entryIds != null) {
            entryIds = null;
            entryIds = null;
        }
        if (entryColors != null) {
            entryColors = null;
            entryColors = null;
        }
        if (edgeIndices != null) {
            edgeIndices = null;
            edgeIndices = null;
        }
        if (colorValues != null) {
            colorValues = null;
            colorValues = null;
        }
        if (entryDistances != null) {
            entryDistances = null;
            entryDistances = null;
        }
    }

    // Loads the camera settings of the selected preset.
    private void applyCameraPreset() {
        if (cameraEnabled) {
            switch (loadStage) {
                case 0:
                    baseDistance = -300;
                    baseHeight = -55;
                    baseAngle = -372827;
                    break;
                case 1:
                    baseDistance = 0;
                    baseHeight = 490;
                    baseAngle = 0;
                    break;
                case 2:
                    baseDistance = -200;
                    baseHeight = -350;
                    baseAngle = -699050;
                    break;
                default:
                    break;
            }
            cameraDistance = baseDistance;
        }
    }

    private void setCurrentScreen(Actor screen) {
        System.gc();
        this.currentScreen = screen;
        scrollOffset = 0;
        if (this.currentScreen == gameMode) {
            this.currentScreen.colorBlue = defaultIndex;
        }
        if (this.currentScreen == menuScreen
                || this.currentScreen == gameMode
                || this.currentScreen == actorHead) {
            scheduleEvent(defaultIndex);
        }
        enterCurrentScreen();
    }

    private void enterCurrentScreen() {
        sceneState = 0;
        scrollReverse = true;
        pendingCount2 = 0;
        Actor entry = currentScreen.children[currentScreen.colorBlue];
        if (currentScreen == gameMode || currentScreen == actorHead) {
            scheduleEvent(entry.coinCount2);
        }
        // Keep the selected entry within the nine visible rows.
        if (scrollOffset <= currentScreen.colorBlue) {
            if ((currentScreen.colorBlue - scrollOffset) + 1 > 9)
                scrollOffset = (currentScreen.colorBlue - 9) + 1;
        } else {
            scrollOffset = currentScreen.colorBlue;
        }
        deadline = baseTime + 2000;
    }
	// ---- from GameCanvas.3.java ----

    private int[] appearanceIndex;
    private short[] sourceFlags;
    private short[] cellFlags;
    private Actor animFallback;
    private Actor optionsMenu;
    private Actor animHead;
    private Actor creditsMenu;
    private Actor helpMenu;
    private Actor activeSprite;
    private Actor letterGrid;
    private Actor cameraHead;
    private Actor confirmPage;
    private Actor nodeHead;
    private Actor linkHead;
    private Actor carMenu;
    private Actor confirmPanel;
    private Actor characterGrid;
    private Actor backMenu;
    private int glyphIndex;
    private char glyphChar;
    private boolean cancelPending;
    private int lastKey2;
    private char currentChar;
    private int charPos;
    private boolean textMode;
    public boolean allowTransition;
    int frameCounter;
    int lastOption;
    int finished;
    boolean ready2;
    Actor animHolder;
    int checkpoint2;
    int[] lastKey;
    int[] edgeIndex;
    int buildCount;
    /**
     * For each group, slots are cleared up to the head's size before the head is nulled, because
     * that size is needed for the loop. The slot arrays themselves are kept for reuse.
     */
    private void clearCaches()
    {
        if(mainItems != null &&  backMenu != null)
        {
            for (int i = 0;i < backMenu.childCount;i++)
            {
                mainItems[i] = null;
            }
        }
        backMenu = null;
        if(confirmItems != null &&  frameHead != null)
        {
            for (int i = 0; i < frameHead.childCount;i++)
            {
                confirmItems[i] = null;
            }
        }
        frameHead = null;
        if(choiceItems != null &&  carMenu != null)
        {
            for (int i = 0;i < carMenu.childCount;i++)
            {
                choiceItems[i] = null;
            }
        }
        carMenu = null;
        if(noticeItems != null && confirmPanel != null)
        {
            for (int i = 0;i < confirmPanel.childCount; i++)
            {
                noticeItems[i] = null;
            }
        }
        confirmPanel = null;
        if(infoItems != null && linkHead != null)
        {
            for (int i = 0; i < linkHead.childCount;i++)
            {
                infoItems[i] = null;
            }
        }
        linkHead = null;
        if(extraItems != null && characterGrid != null)
        {
            for (int i = 0; i < characterGrid.childCount; i++)
            {
                extraItems[i] = null;
            }
        }
        characterGrid = null;
        if(yesNoItems != null  && menuScreen != null)
        {
            for (int i = 0; i < menuScreen.childCount; i++)
            {
                yesNoItems[i] = null;
            }
        }
        menuScreen = null;
        if(trackItems != null &&  optionsMenu != null)
        {
            for (int i = 0; i < optionsMenu.childCount; i++)
            {
                trackItems[i] = null;
            }
        }
        optionsMenu = null;
        if(trackSelectItems != null &&  animHead != null)
        {
            for (int i = 0; i < animHead.childCount; i++)
            {
                trackSelectItems[i] = null;
            }
        }
        animHead = null;
        if(rallyItems != null && gameMode != null)
        {
            for (int i = 0;i < gameMode.childCount;i++)
            {
                rallyItems[i] = null;
            }
        }
        gameMode = null;
        if(rallySelectItems != null && actorHead != null)
        {
            for (int i = 0;i < actorHead.childCount;i++)
            {
                rallySelectItems[i] = null;
            }
        }
        actorHead = null;
        if(championshipItems != null && creditsMenu != null)
        {
            for (int i = 0; i < creditsMenu.childCount; i++)
            {
                championshipItems[i] = null;
            }
        }
        creditsMenu = null;
        if(careerItems != null && helpMenu != null)
        {
            for (int i = 0;i < helpMenu.childCount;i++)
            {
                careerItems[i] = null;
            }
        }
        helpMenu = null;
        if(optionItems != null && menuHead != null)
        {
            for (int i = 0;i < menuHead.childCount;i++)
            {
                optionItems[i] = null;
            }
        }
        menuHead = null;
        if(aboutItems != null && introScreen != null)
        {
            for (int i = 0; i < introScreen.childCount;i++)
            {
                aboutItems[i] = null;
            }
        }
        introScreen = null;
        if(pauseItems != null && activeSprite != null)
        {
            for (int i = 0; i < activeSprite.childCount; i++)
            {
                pauseItems[i] = null;
            }
        }
        activeSprite = null;
        if(messageItems != null  && nodeHead != null)
        {
            for (int i = 0; i < nodeHead.childCount; i++)
            {
                messageItems[i] = null;
            }
        }
        nodeHead = null;
        if(promptItems != null  && confirmPage != null)
        {
            for (int i = 0; i < confirmPage.childCount;i++)
            {
                promptItems[i] = null;
            }
        }
        confirmPage = null;
        if(levelItems != null &&  letterGrid != null)
        {
            for (int i = 0; i < letterGrid.childCount;i++)
            {
                levelItems[i] = null;
            }
        }
        letterGrid = null;
        if(bonusItems != null &&  cameraHead != null)
        {
            for (int i = 0; i < cameraHead.childCount;i++)
            {
                bonusItems[i] = null;
            }
        }
        cameraHead = null;
    }
    public GameCanvas()
    {
        this(false);
        rawData = new byte[20][];
        images2 = new Image[33];
        this.activeNode = null;
        statusText = "";
        final int imageCount = 33;
        this.images = new Image[imageCount];
        // Every image entry starts out null, so images are loaded on demand.
        for (int i = 0; i < imageCount; i++)
        {
            this.images[i] = null;
        }
    }
    final void resetState2()
    {
        // edgeIndex must hold at least carCount * 6 entries, trackScores at least carCount, and
        // lastKey at least 6.
        for (int i = 0; i < this.carCount * 6; i++)
        {
            this.edgeIndex[i] = -1;
        }
        for (int i = 0; i < this.carCount; i++)
        {
            this.trackScores[i] = 0;
        }
        for (int i = 0; i < 6; i++)
        {
            this.lastKey[i] = -1;
        }
        this.checkpoint2 = 0;
        this.cursor = 0;
    }
    private void setAnimating(int count)
    {
        this.pendingCount = count;
        // Zero or a negative count leaves animating false.
        if (count > 0)
        {
            this.animating = true;
            return;
        }
        this.animating = false;
    }
    private void setFlags(final int flags)
    {
        // The scene is released unless both bits of 0x1800 are already set in the current flags,
        // or the new flags carry 0x4000.
        if ((this.stateFlags & 0x1800) != 6144 && (flags & 0x4000) != 16384)
        {
            releaseScene();
        }
        // The garbage collector is requested before initScreen so the next screen loads after
        // released objects can be reclaimed.
        System.gc();
        this.stateFlags = flags;
        initScreen();
    }
    private void loadText2(final int index)
    {
        // A text box is shown only when transitions are allowed and finished2 is false. In every
        // other case the pending cancel is cleared instead.
        if (this.allowTransition)
        {
            if (!finished2)
            {
                showTextBox(this.strings[index]);
            }
            else
            {
                this.cancelPending = false;
            }
        }
        else
        {
            this.cancelPending = false;
        }
    }
    private void advanceText(final int index)
    {
        // When textMode is off, the index itself is used as the character and charPos does not
        // advance.
        if (this.charPos < this.labels[index].length())
        {
            if (this.textMode)
            {
                this.currentChar = this.labels[index].charAt(this.charPos++);
            }
            else
            {
                this.currentChar = (char) index;
            }
        }
        // The position wraps to 0 at the end of the label. A one-character label also clears
        // lastKey2 to -1.
        if (this.charPos == this.labels[index].length())
        {
            if (this.charPos == 1)
            {
                this.lastKey2 = -1;
            }
            this.charPos = 0;
        }
    }
    private void advanceLabel(final int index)
    {
        if (this.charIndex < this.labels[index].length())
        {
            this.glyphChar = this.labels[index].charAt(this.charIndex++);
        }
        // The glyph position wraps to 0 at the end of the label. A one-character label also sets
        // glyphIndex to -1.
        if (this.charIndex == this.labels[index].length())
        {
            if (this.charIndex == 1)
            {
                this.glyphIndex = -1;
            }
            this.charIndex = 0;
        }
    }
    private void setFieldOfView(final float fov)
    {
        float aspect;
        if ((this.stateFlags & 0x2000) != 0)
        {
            // leave room for the bars above and below the 3D view
            final int reserved
                    = ((short) (this.layout[37] & 65535)
                       + (short) (this.layout[61] & 65535)
                       + 16);
            aspect = this.screenWidth / (float) (this.screenHeight - reserved);
        }
        else
        {
            aspect = this.screenWidth / (float) this.screenHeight;
        }
        // The near plane is at 0.5 and the far plane at 1000.
        this.camera.setPerspective(fov, aspect, 0.5F, 1000.0F);
    }
    private void drawItems(final int count)
    {
        // Item spacing comes from the high 16 bits of the layout entry.
        final short spacing = (short) (this.layout[71] >> 16);
        final int y = this.screenHeight >> 2;
        // Five items are centred horizontally. For example, with a page width of 240 and spacing
        // 20, drawing starts at x = 120 - 50 = 70.
        int x = (this.screenWidth >> 1) - (5 * spacing >> 1);
        for (int i = 0; i < 5; i++)
        {
            // The first "count" items use element 66 and the rest use element 70. A count of 0 or
            // less draws all five as element 70.
            if (i >= count)
            {
                drawElement(70, x, y);
            }
            else
            {
                drawElement(66, x, y);
            }
            x += spacing;
        }
    }
    private void updateVertexData(short[] points, int count)
    {
        int lastY = -1;
        int lastX = -1;
        int index = 0;
        this.animFallback.initState();
        // The lookup state is reset whenever the last located position differs from the one
        // requested before it.
        for (/**/; index < count; index++)
        {
            if (lastX != this.animFallback.velX || lastY != this.animFallback.heading2)
            {
                this.animFallback.initState();
            }
            // Points use a stride of five shorts. x and -y are shifted left by 12 (multiplied by
            // 4096) before the lookup, and the result is written into slot 3.
            lastX = points[index * 5] << 12;
            lastY = -points[index * 5 + 1] << 12;
            this.animHolder.findPath(lastX, lastY, this.animFallback);
            points[index * 5 + 3] = this.animFallback.firstEdgeNode;
        }
    }
    private void initVertexData(short[] points, int count, int dataIndex)
    {
        for (int i = 0; i < count; i++)
        {
            points[i * 5] = readShort(dataIndex);
            points[i * 5 + 1] = (short) (-readShort(dataIndex));
            points[i * 5 + 2] = readShort(dataIndex);
            // Slot 3 starts at -1, meaning no cell yet, and slot 4 starts at 0. The y coordinate
            // is stored negated.
            points[i * 5 + 3] = -1;
            points[i * 5 + 4] = 0;
        }
    }
    protected final int[] readIndexArray(final int resource)
    {
        // A resource of -1 yields null without reading anything.
        if (resource != -1)
        {
            final int dataIndex = readIndex(resource);
            final short count = readShort(dataIndex);
            final int[] values = new int[count * 3];
            for (int i = 0; i < count; i++)
            {
                // Each entry is three values scaled by 16, with the middle one negated. For
                // example, a stored 5 becomes 80 and becomes -80 in the second slot.
                values[i * 3] = readShort(dataIndex) << 4;
                values[i * 3 + 1] = -readShort(dataIndex) << 4;
                values[i * 3 + 2] = readShort(dataIndex) << 4;
            }
            // The resource is released once its values have been copied.
            releaseData(resource);
            return values;
        }
        return null;
    }
    private boolean loadMeshSet(int meshIndex)
    {
        // Mesh sets are cached by their resource index, boxed as an Integer key. A miss rebuilds
        // everything from the resource stream; a hit only restores the fields and reattaches the
        // path.
        Object[] cached
                = (Object[]) this.cache.get(new Integer(meshIndex));
        if (cached == null)
        {
            int appearanceSlot = 0;
            // Every readShort and readInt below pulls the next value from one sequential stream.
            // The order of reads must match the resource layout exactly, or every later value
            // shifts.
            final int dataIndex = readIndex(meshIndex);
            final short textureCount = readShort(dataIndex);
            // Four ints of texture info are kept for each texture.
            final int[] textureInfo = new int[textureCount << 2];
            final Texture2D[] textures
                    = this.loadTextures(dataIndex, textureCount, textureInfo);
            // One Appearance is built per texture slot, all sharing the same polygon and
            // compositing mode. A null texture still gets an Appearance, just without a texture
            // bound.
            this.appearances = new Appearance[textures.length];
            while (appearanceSlot < this.appearances.length)
            {
                this.appearances[appearanceSlot] = new Appearance();
                if (textures[appearanceSlot] != null)
                {
                    this.appearances[appearanceSlot].setTexture(0, textures[appearanceSlot]);
                }
                this.appearances[appearanceSlot].setPolygonMode(this.polygonMode);
                this.appearances[appearanceSlot].setCompositingMode(this.blendDecal);
                appearanceSlot++;
            }
            // section table: each section has a texture triple plus its left and right lanes
            final short sectionCount = readShort(dataIndex);
            final short leftCount = readShort(dataIndex);
            final short rightCount = readShort(dataIndex);
            // Lane coordinates take two ints per entry and lane info takes three (texture, then
            // two values passed to smoothStrip). Entries for all sections are packed one after
            // another, and leftIndex and rightIndex run across sections.
            final int[] leftCoords = new int[leftCount << 1];
            final int[] rightCoords = new int[rightCount << 1];
            final int[] sectionInfo = new int[sectionCount * 3];
            final int[] leftInfo = new int[leftCount * 3];
            final int[] rightInfo = new int[rightCount * 3];
            final int[] leftPerSection = new int[sectionCount];
            int rightIndex = 0;
            int leftIndex = 0;
            final int[] rightPerSection = new int[sectionCount];
            for (int section = 0; section < sectionCount; section++)
            {
                sectionInfo[section * 3] = readShort(dataIndex);
                sectionInfo[section * 3 + 1] = readShort(dataIndex);
                sectionInfo[section * 3 + 2] = readShort(dataIndex);
                int left = 0;
                leftPerSection[section] = readShort(dataIndex);
                rightPerSection[section] = readShort(dataIndex);
                while (left < leftPerSection[section])
                {
                    left++;
                    leftCoords[leftIndex << 1] = readShort(dataIndex);
                    leftCoords[(leftIndex << 1) + 1] = readShort(dataIndex);
                    leftInfo[leftIndex * 3] = readShort(dataIndex);
                    leftInfo[leftIndex * 3 + 1] = readShort(dataIndex);
                    leftInfo[leftIndex * 3 + 2] = readShort(dataIndex);
                    leftIndex++;
                }
                int right = 0;
                while (right < rightPerSection[section])
                {
                    rightCoords[rightIndex << 1] = readShort(dataIndex);
                    rightCoords[(rightIndex << 1) + 1] = readShort(dataIndex);
                    rightInfo[rightIndex * 3] = readShort(dataIndex);
                    rightInfo[rightIndex * 3 + 1] = readShort(dataIndex);
                    rightInfo[rightIndex * 3 + 2] = readShort(dataIndex);
                    right++;
                    rightIndex++;
                }
            }
            final short stripCount = readShort(dataIndex);
            int stripIndex = 0;
            final short pathCount = readShort(dataIndex);
            this.appearanceIndex = new int[stripCount];
            this.vertexArrays = new VertexArray[stripCount];
            int leftOffset = 0;
            int rightOffset = 0;
            for (int path = 0; path < pathCount; path++)
            {
                final short pathSection = readShort(dataIndex);
                final short repeatCount = readShort(dataIndex);
                final short segmentCount = readShort(dataIndex);
                final int[] segmentStarts = new int[segmentCount];
                final int[] segmentSections = new int[segmentCount];
                for (int s = 0; s < segmentCount; s++)
                {
                    segmentStarts[s] = readShort(dataIndex);
                    segmentSections[s] = readShort(dataIndex);
                }
                int point = 0;
                final short pointCount = readShort(dataIndex);
                final int[] points = new int[pointCount * 5];
                final short stripLength = readShort(dataIndex);
                final int[] pointStrips
                        = new int[pathCount * pointCount];
                this.cellFlags = new short[pathCount * pointCount];
                for (/**/; point != pointCount; point++)
                {
                    final int x = readInt(dataIndex);
                    final int y = readInt(dataIndex);
                    final int z = readInt(dataIndex);
                    final short pointData3 = readShort(dataIndex);
                    final short pointData4 = readShort(dataIndex);
                    final int base = point * 5;
                    points[base] = x;
                    points[base + 1] = y;
                    points[base + 2] = z;
                    points[base + 3] = pointData3;
                    points[base + 4] = pointData4;
                }
                // Each path point contributes two vertices to a strip, one on each edge. For
                // example, a stripLength of 5 gives 10 vertices and a 30-short coordinate buffer.
                final int vertsPerStrip = stripLength << 1;
                // The side vectors hold two 3-short points per path point: the inner edge at index
                // 2p and the outer edge at 2p + 1.
                final short[] sides = buildSideVectors(points, pointCount);
                final short[] leftPoints = new short[pointCount * leftPerSection[pathSection] * 3];
                this.blendPath(points, pointCount, sides, leftCoords, leftOffset, leftPerSection[pathSection], true, leftPoints, segmentCount, segmentStarts, segmentSections);
                final short[] rightPoints = new short[pointCount * rightPerSection[pathSection] * 3];
                this.blendPath(points, pointCount, sides, rightCoords, rightOffset, rightPerSection[pathSection], false, rightPoints, segmentCount, segmentStarts, segmentSections);
                this.vertexBuffer = new VertexBuffer();
                this.vertexBuffer.setDefaultColor(-16777216);
                // Positions are 3-component shorts and texture coordinates are 2-component shorts.
                // Both are sized for stripCount strips of vertsPerStrip vertices, and each strip
                // starts at stripIndex * vertsPerStrip.
                final VertexArray positionArray
                        = new VertexArray(stripCount * vertsPerStrip, 3, 2);
                final VertexArray texArray
                        = new VertexArray(stripCount * vertsPerStrip, 2, 2);
                final int[] stripLengths = new int[1];
                stripLengths[0] = vertsPerStrip;
                this.stripArrays = new TriangleStripArray[stripCount];
                // Each TriangleStripArray indexes its own contiguous block of vertsPerStrip
                // vertices. For example, with 10 vertices per strip, strip 3 starts at vertex 30.
                for (int strip = 0; strip < this.stripArrays.length; strip++)
                {
                    this.stripArrays[strip]
                            = new TriangleStripArray(
                            strip * vertsPerStrip, stripLengths);
                }
                int segment = -1;
                int current = 0;
                final short[] settingsBuffer = new short[2];
                final short[] leftNormals = new short[leftPerSection[pathSection] << 1];
                final short[] rightNormals = new short[rightPerSection[pathSection] << 1];
                while (current < pointCount - 1)
                {
                    // The segment moves forward at most one step per span, once current reaches
                    // the start of the next segment. The first span must therefore be at or past
                    // segmentStarts[0], or segment stays -1.
                    if (segmentStarts.length > segment + 1
                        && current >= segmentStarts[segment + 1])
                    {
                        segment++;
                    }
                    final int here = current * 5;
                    final int next = (current + 1) * 5;
                    // a point repeated at the same position builds no strips
                    if (points[here] != points[next]
                        || points[here + 1] != points[next + 1]
                        || points[here + 2] != points[next + 2])
                    {
                        int v = -1;
                        final short[] strip = new short[vertsPerStrip * 3];
                        // middle strip between the two path edges
                        for (int p = current; p < current + stripLength && p < pointCount; p++)
                        {
                            final int outer = ((p << 1) + 1) * 3;
                            final int inner = (p << 1) * 3;
                            // Vertices are stored as (x, z, -y), swapping and negating axes from
                            // the source point order. The same mapping is used for every strip
                            // below.
                            strip[++v] = sides[outer];
                            strip[++v] = sides[outer + 2];
                            strip[++v] = (short) (-sides[outer + 1]);
                            strip[++v] = sides[inner];
                            strip[++v] = sides[inner + 2];
                            strip[++v] = (short) (-sides[inner + 1]);
                        }
                        this.setVertices(
                                stripIndex * vertsPerStrip, positionArray, vertsPerStrip,
                                strip);
                        // The section used for texturing is the path's base section plus the
                        // current segment's section offset.
                        int info = pathSection + segmentSections[segment];
                        int texture = sectionInfo[info * 3];
                        this.smoothStrip(
                                false, vertsPerStrip, strip, texArray,
                                stripIndex * vertsPerStrip, textureInfo,
                                texture,
                                sectionInfo[info * 3 + 1],
                                sectionInfo[info * 3 + 2],
                                settingsBuffer, 0, true);
                        this.appearanceIndex[stripIndex] = texture;
                        for (int k = 0; k < stripLength - 1; k++)
                        {
                            // Each span covered by this strip records the strip number and the
                            // flags of the strip's texture, so the path can be mapped back to
                            // strips and cells.
                            pointStrips[path * (pointCount - 1) + current + k]
                                = stripIndex;
                            this.cellFlags[path * (pointCount - 1) + current + k]
                                = this.sourceFlags[texture];
                        }
                        v = -1;
                        stripIndex++;
                        // first left lane, joined to the inner path edge
                        for (int p = current; p < current + stripLength && p < pointCount; p++)
                        {
                            final int lane = p * leftPerSection[pathSection] * 3;
                            final int inner = (p << 1) * 3;
                            strip[++v] = sides[inner];
                            strip[++v] = sides[inner + 2];
                            strip[++v] = (short) (-sides[inner + 1]);
                            strip[++v] = leftPoints[lane];
                            strip[++v] = leftPoints[lane + 2];
                            strip[++v] = (short) (-leftPoints[lane + 1]);
                        }
                        this.setVertices(
                                stripIndex * vertsPerStrip, positionArray, vertsPerStrip,
                                strip);
                        // Lane info for a segment starts at leftOffset plus segment section times
                        // lanes per section. Lane "band" then adds band to that index.
                        info = leftOffset + segmentSections[segment] * leftPerSection[pathSection];
                        texture = leftInfo[info * 3];
                        int band = 1;
                        int nextStrip = stripIndex + 1;
                        this.smoothStrip(
                                false, vertsPerStrip, strip, texArray,
                                stripIndex * vertsPerStrip, textureInfo,
                                texture,
                                leftInfo[info * 3 + 1],
                                leftInfo[info * 3 + 2],
                                leftNormals, 0, true);
                        this.appearanceIndex[stripIndex] = texture;
                        // Each further left lane joins lane band - 1 to lane band. These strips
                        // take consecutive indices after the first left lane.
                        for (/**/; band < leftPerSection[pathSection]; band++)
                        {
                            v = -1;
                            for (int p = current; p < current + stripLength && p < pointCount; p++)
                            {
                                final int prev = (p * leftPerSection[pathSection] + band - 1) * 3;
                                final int lane = (p * leftPerSection[pathSection] + band) * 3;
                                strip[++v] = leftPoints[prev];
                                strip[++v] = leftPoints[prev + 2];
                                strip[++v] = (short) -leftPoints[prev + 1];
                                strip[++v] = leftPoints[lane];
                                strip[++v] = leftPoints[lane + 2];
                                strip[++v] = (short) -leftPoints[lane + 1];
                            }
                            this.setVertices(
                                    nextStrip * vertsPerStrip, positionArray, vertsPerStrip,
                                    strip);
                            info = leftOffset + band + segmentSections[segment] * leftPerSection[pathSection];
                            texture = leftInfo[info * 3];
                            this.smoothStrip(
                                    false, vertsPerStrip, strip, texArray,
                                    nextStrip * vertsPerStrip, textureInfo, texture,
                                    leftInfo[info * 3 + 1],
                                    leftInfo[info * 3 + 2],
                                    leftNormals, band << 1, true);
                            this.appearanceIndex[nextStrip] = texture;
                            nextStrip++;
                        }
                        v = -1;
                        // first right lane, joined to the outer path edge
                        for (int p = current; p < current + stripLength && p < pointCount; p++)
                        {
                            final int lane = p * rightPerSection[pathSection] * 3;
                            strip[++v] = rightPoints[lane];
                            strip[++v] = rightPoints[lane + 2];
                            strip[++v] = (short) (-rightPoints[lane + 1]);
                            final int outer = ((p << 1) + 1) * 3;
                            strip[++v] = sides[outer];
                            strip[++v] = sides[outer + 2];
                            strip[++v] = (short) (-sides[outer + 1]);
                        }
                        this.setVertices(
                                nextStrip * vertsPerStrip, positionArray, vertsPerStrip,
                                strip);
                        info = rightOffset + segmentSections[segment] * rightPerSection[pathSection];
                        texture = rightInfo[info * 3];
                        band = 1;
                        // The right lanes continue numbering after the last left strip. stripIndex
                        // is moved past the first right lane here, so the loop below writes right
                        // lanes 1 and up.
                        stripIndex = nextStrip + 1;
                        this.smoothStrip(
                                false, vertsPerStrip, strip, texArray,
                                nextStrip * vertsPerStrip, textureInfo, texture,
                                rightInfo[info * 3 + 1], rightInfo[info * 3 + 2],
                                rightNormals, 0, false);
                        this.appearanceIndex[nextStrip] = texture;
                        for (/**/; band < rightPerSection[pathSection]; band++)
                        {
                            v = -1;
                            for (int p = current; p < current + stripLength && p < pointCount; p++)
                            {
                                final int lane = (p * rightPerSection[pathSection] + band) * 3;
                                final int prev = (p * rightPerSection[pathSection] + band - 1) * 3;
                                // Right lanes list the outer point first and the inner point
                                // second, the reverse of the left lanes. This keeps the strip
                                // winding consistent on both sides.
                                strip[++v] = rightPoints[lane];
                                strip[++v] = rightPoints[lane + 2];
                                strip[++v] = (short) -rightPoints[lane + 1];
                                strip[++v] = rightPoints[prev];
                                strip[++v] = rightPoints[prev + 2];
                                strip[++v] = (short) -rightPoints[prev + 1];
                            }
                            this.setVertices(
                                    stripIndex * vertsPerStrip, positionArray, vertsPerStrip,
                                    strip);
                            info = rightOffset + band + segmentSections[segment]
                                   * rightPerSection[pathSection];
                            texture = rightInfo[info * 3];
                            this.smoothStrip(
                                    false, vertsPerStrip, strip, texArray,
                                    stripIndex * vertsPerStrip, textureInfo, texture,
                                    rightInfo[info * 3 + 1],
                                    rightInfo[info * 3 + 2],
                                    rightNormals, band << 1, false);
                            this.appearanceIndex[stripIndex] = texture;
                            stripIndex++;
                        }
                        // current advances by stripLength - 1, so adjacent strips share their
                        // boundary point. For example, with stripLength 5, strips cover points 0
                        // to 4, then 4 to 8.
                        current += stripLength - 1;
                    }
                    else
                    {
                        // A zero-length span still advances by a full strip step, so the strip
                        // indices it would have used are left unfilled.
                        current += stripLength - 1;
                    }
                }
                // Lane offsets move past every repeat of this path's section, so the next path
                // reads its own lane entries.
                leftOffset += leftPerSection[pathSection] * repeatCount;
                rightOffset += rightPerSection[pathSection] * repeatCount;
                this.animHolder.buildFaces(sides, pointCount, pointStrips, this.cellFlags);
                // Positions are scaled by 1/32 and texture coordinates by 1/256 to turn the stored
                // shorts into model units.
                this.vertexBuffer.setPositions(positionArray, 1.0F / 32.0F, null);
                this.vertexBuffer.setTexCoords(
                        0, texArray, 1.0F / 256.0F, null);
                storeSnapshot(meshIndex, pointCount, pointStrips, sides);
            }
            showError(meshIndex);
            // The flag tables are dropped only after assignPath has received cellFlags, so the
            // path keeps its reference.
            sourceFlags = null;
            cellFlags = null;
            System.gc();
            return true;
        }
        // Cache hit: the entry is an Object[] whose slots 0 to 11 hold, in order, meshes, vertex
        // buffers, vertex arrays, the single strip array, the vertex buffer, the strip arrays,
        // appearances, appearance indices, cell flags, side vectors, the point count (as an
        // Integer) and the point-to-strip table. Whatever stores the entry must keep this exact
        // order.
        this.meshes = (Mesh[]) cached[0];
        this.vertexBuffers = (VertexBuffer[]) cached[1];
        this.vertexArrays = (VertexArray[]) cached[2];
        this.stripArray = (TriangleStripArray) cached[3];
        this.vertexBuffer = (VertexBuffer) cached[4];
        this.stripArrays = (TriangleStripArray[]) cached[5];
        this.appearances = (Appearance[]) cached[6];
        this.appearanceIndex = (int[]) cached[7];
        this.cellFlags = (short[]) cached[8];
        short[] sides = (short[]) cached[9];
        int pointCount = (Integer) cached[10];
        int[] pointStrips = (int[]) cached[11];
        animHolder.buildFaces(sides, pointCount, pointStrips, this.cellFlags);
        this.storeSnapshot(meshIndex, pointCount, pointStrips, sides);
        return true;
    }
	// ---- from GameCanvas.4.java ----


    protected int[] intTable;
    protected byte[][] byteTables;
    protected Image[] extraImages;
    protected int idleTimer;
    private int pausedState;
    private int ghostCheckMask;
    private Actor secondaryScreen;
    public String requestExtra;
    float floatData[];
    boolean active;
    short shortTable[];
    byte dataBuffer[];
    byte buffer[];
    int keys;
    int dirtyFlags;
    int score;
    CompositingMode compositingMode;
    int yOffset;
    int stageCount;
    byte byteData[];

    // V coordinates grow with the distance travelled along the strip; their low byte carries over to the next strip.
    private void smoothStrip(boolean mode, int vertexCount, short positions[], VertexArray texCoords, int firstIndex, int points[], int pointIndex, int segment, int scale, short carry[], int carryIndex, boolean swapSides)
    {
        // Texture V is counted in 1/256 units, so invScale turns the road scale into distance per
        // V step. For example, scale 512 gives invScale 0.5.
        float invScale = 1.0F / (scale * 0.00390625F);
        float origin[] = {
            points[pointIndex << 2], points[(pointIndex << 2) + 1], 0.0F
        };
        short coords[] = new short[vertexCount << 1];
        int even = 0;
        short rightV = 0;
        int odd = 1;
        short leftV = 0;
        if(swapSides)
        {
            even = 1;
            odd = 0;
        }
        for(; even < vertexCount; even += 2)
        {
            // Even rows (odd rows when swapSides) get U = 256 and the others U = 0, so the two
            // sides of the strip span the texture width.
            coords[even << 1] = 256;
        }

        for(; odd < vertexCount; odd += 2)
        {
            coords[odd << 1] = 0;
        }

        // The first two V values come from the previous strip's carry, so the texture continues
        // with no seam.
        coords[1] = carry[carryIndex];
        coords[3] = carry[carryIndex + 1];
        for(int row = 2; row < vertexCount; row += 2)
        {
            int prev = row - 1;
            int next = row + 1;
            int prevRow = row - 2;
            int prevRowBase = prevRow * 3;
            int prevBase = prev * 3;
            // The 0.03125 factor turns the 1/32 fixed point positions to floats. The row two
            // vertices back is the same side one step earlier.
            float dx = (positions[row * 3] - positions[prevRowBase]) * 0.03125F;
            float dy = (positions[row * 3 + 1] - positions[prevRowBase + 1]) * 0.03125F;
            float dz = (positions[row * 3 + 2] - positions[prevRowBase + 2]) * 0.03125F;
            float leftLength = Actor.fastSqrt(dx * dx + dy * dy + dz * dz);
            float dx2 = (positions[next * 3] - positions[prevBase]) * 0.03125F;
            float dy2 = (positions[next * 3 + 1] - positions[prevBase + 1]) * 0.03125F;
            float dz2 = (positions[next * 3 + 2] - positions[prevBase + 2]) * 0.03125F;
            // Both side lengths are added and then scaled by 128, which gives the average of the
            // two sides times 256. Using the average keeps V equal across the width of the road.
            float step = (leftLength + Actor.fastSqrt(dx2 * dx2 + dy2 * dy2 + dz2 * dz2)) * (128.0F * invScale);
            leftV = (short)(step + coords[(prevRow << 1) + 1]);
            rightV = (short)(step + coords[(prev << 1) + 1]);
            coords[(row << 1) + 1] = leftV;
            coords[(next << 1) + 1] = rightV;
        }

        // Only the low byte is carried over, which keeps V small across many strips. It works
        // because the texture repeats every 256.
        carry[carryIndex] = (short)(leftV & 0xff);
        carry[carryIndex + 1] = (short)(rightV & 0xff);
        texCoords.set(firstIndex, vertexCount, coords);
    }

    private void blendPath(int points[], int pointCount, short sides[], int profile[], int profileBase, int profileSize, boolean useFirstSide, short out[], int sectionCount, int sectionEnds[], 
            int sectionProfiles[])
    {
        float dir[] = new float[2];
        float vertex[] = new float[3];
        int fromBase = profileBase + sectionProfiles[0] * profileSize;
        int toBase = fromBase;
        int sectionLength = pointCount;
        float blend = 0.0F;
        int section = 0;
        for(int point = 0; point < pointCount; point++)
        {
            int sideBase = point * 6;
            // dir is the 2D vector from the centre point (1/256 fixed point) to the first side
            // vertex (1/32 fixed point), normalised on the next lines.
            dir[0] = sides[sideBase] * 0.03125F - points[point * 5] * 0.00390625F;
            dir[1] = sides[sideBase + 1] * 0.03125F - points[point * 5 + 1] * 0.00390625F;
            float invLength = Actor.inverseSqrtEstimate(dir[0] * dir[0] + dir[1] * dir[1]);
            dir[0] *= invLength;
            dir[1] *= invLength;
            // Once the last section end is passed, section equals sectionCount. After that the
            // blend and the bases stay fixed.
            if(section < sectionCount)
                if(point >= sectionEnds[section])
                {
                    section++;
                    blend = 0.0F;
                    if(section != sectionCount)
                    {
                        // The blend runs from the previous section's profile to this section's
                        // profile over the points between the two ends.
                        sectionLength = sectionEnds[section] - sectionEnds[section - 1];
                        fromBase = profileBase + sectionProfiles[section - 1] * profileSize;
                        toBase = profileBase + sectionProfiles[section] * profileSize;
                    } else
                    {
                        // Past the last end, from and to are the same profile, so blend no longer
                        // changes the shape.
                        sectionLength = pointCount - sectionEnds[section - 1];
                        toBase = profileBase + sectionProfiles[section - 1] * profileSize;
                        fromBase = toBase;
                    }
                } else
                {
                    // blend rises from 0 to just under 1 as point nears sectionEnds[section]. For
                    // example, with length 10 and end 20, point 15 gives 0.5. A zero-length
                    // section would divide by zero.
                    blend = (float)(sectionLength - (sectionEnds[section] - point)) / sectionLength;
                }
            for(int j = 0; j < profileSize; j++)
            {
                int from = (j + fromBase) << 1;
                vertex[0] = dir[0];
                vertex[1] = dir[1];
                int to = (j + toBase) << 1;
                // The profile x value is a lateral offset along dir. The y value on line 187 is a
                // height. Both are in 1/256 units, scaled on lines 188 to 190.
                vertex[0] *= profile[from] + blend * (profile[to] - profile[from]);
                vertex[1] *= profile[from] + blend * (profile[to] - profile[from]);
                int fromHeight = from + 1;
                vertex[2] = profile[fromHeight] + blend * (profile[to + 1] - profile[fromHeight]);
                vertex[0] *= 0.00390625F;
                vertex[1] *= 0.00390625F;
                vertex[2] *= 0.00390625F;
                // The profile is hung from one road edge: the second side vertex by default, the
                // first when useFirstSide is true.
                if(!useFirstSide)
                {
                    vertex[0] += sides[sideBase + 3] * 0.03125F;
                    vertex[1] += sides[sideBase + 4] * 0.03125F;
                    vertex[2] += sides[sideBase + 5] * 0.03125F;
                } else
                {
                    vertex[0] += sides[sideBase] * 0.03125F;
                    vertex[1] += sides[sideBase + 1] * 0.03125F;
                    vertex[2] += sides[sideBase + 2] * 0.03125F;
                }
                // Output is laid out as pointCount x profileSize vertices of 3 shorts in 1/32
                // fixed point. The out array must hold pointCount*profileSize*3 entries.
                int outBase = point * profileSize * 3 + j * 3;
                out[outBase] = (short)(vertex[0] * 32.0F);
                out[outBase + 1] = (short)(vertex[1] * 32.0F);
                out[outBase + 2] = (short)(vertex[2] * 32.0F);
            }

        }

    }

    /**
     * Points are 5 ints each: x, y, height, half width and bank, in 1/256 fixed point. The result
     * holds 6 shorts per point, the left and right edge x, y, z in 1/32 units. It needs at least 2
     * points.
     */
    private short[] buildSideVectors(int points[], int pointCount)
    {
        short sides[] = new short[pointCount * 6];
        float back[] = new float[2];
        float ahead[] = new float[2];
        float backNormal[] = new float[2];
        float aheadNormal[] = new float[2];
        float normal[] = new float[2];
        for(int point = 0; point < pointCount; point++)
        {
            boolean isLast = false;
            boolean isDuplicate = false;
            if(point == 0)
            {
                int nextBase = (point + 1) * 5;
                ahead[0] = (points[nextBase] - points[point * 5]) * 0.00390625F;
                ahead[1] = (points[nextBase + 1] - points[point * 5 + 1]) * 0.00390625F;
                // The first point uses only the forward direction, rotated 90 degrees, as its side
                // normal.
                normal[0] = ahead[1];
                normal[1] = -ahead[0];
            } else
            if(point == pointCount - 1)
            {
                isLast = true;
                int prevBase = (point - 1) * 5;
                back[0] = (points[point * 5] - points[prevBase]) * 0.00390625F;
                back[1] = (points[point * 5 + 1] - points[prevBase + 1]) * 0.00390625F;
                normal[0] = back[1];
                normal[1] = -back[0];
            } else
            {
                int base = point * 5;
                int prev = point - 1;
                // A repeat point copies its neighbour's sides, so it never normalises a
                // zero-length direction.
                if(points[base] == points[prev * 5] && points[base + 1] == points[prev * 5 + 1] && points[base + 2] == points[prev * 5 + 2])
                {
                    // Same position as the previous point: reuse its side vertices.
                    int sideBase = point * 6;
                    int prevSideBase = prev * 6;
                    sides[sideBase] = sides[prevSideBase];
                    sides[sideBase + 1] = sides[prevSideBase + 1];
                    sides[sideBase + 2] = sides[prevSideBase + 2];
                    sides[sideBase + 3] = sides[prevSideBase + 3];
                    sides[sideBase + 4] = sides[prevSideBase + 4];
                    sides[sideBase + 5] = sides[prevSideBase + 5];
                    isDuplicate = true;
                } else
                {
                    int nextBase = (point + 1) * 5;
                    back[0] = (points[base] - points[prev * 5]) * 0.00390625F;
                    back[1] = (points[base + 1] - points[prev * 5 + 1]) * 0.00390625F;
                    ahead[0] = (points[nextBase] - points[base]) * 0.00390625F;
                    ahead[1] = (points[nextBase + 1] - points[base + 1]) * 0.00390625F;
                    backNormal[0] = back[1];
                    backNormal[1] = -back[0];
                    aheadNormal[0] = ahead[1];
                    aheadNormal[1] = -ahead[0];
                    float invLength = Actor.inverseSqrtEstimate(backNormal[0] * backNormal[0] + backNormal[1] * backNormal[1]);
                    backNormal[0] *= invLength;
                    backNormal[1] *= invLength;
                    float invLength2 = Actor.inverseSqrtEstimate(aheadNormal[0] * aheadNormal[0] + aheadNormal[1] * aheadNormal[1]);
                    aheadNormal[0] *= invLength2;
                    aheadNormal[1] *= invLength2;
                    // For interior points, the two unit segment normals are summed, so the edge
                    // follows the bisector of the corner.
                    normal[0] = backNormal[0] + aheadNormal[0];
                    normal[1] = backNormal[1] + aheadNormal[1];
                }
            }
            if(!isDuplicate)
            {
                float invLength = 1.0F * Actor.inverseSqrtEstimate(normal[0] * normal[0] + normal[1] * normal[1]);
                int base = point * 5;
                // Scale the unit normal by the half width of the road at this point.
                normal[0] *= invLength * points[base + 3];
                normal[1] *= invLength * points[base + 3];
                if(!isLast)
                {
                    int sideBase = point * 6;
                    // Multiplying by 0.125 turns 1/256 into 1/32 units, which the same as >> 3 on
                    // the heights.
                    sides[sideBase] = (short)((points[base] + normal[0]) * 0.125F);
                    sides[sideBase + 1] = (short)((points[base + 1] + normal[1]) * 0.125F);
                    int heightIndex = base + 2;
                    sides[sideBase + 2] = (short)(points[heightIndex] >> 3);
                    sides[sideBase + 3] = (short)((points[base] - normal[0]) * 0.125F);
                    sides[sideBase + 4] = (short)((points[base + 1] - normal[1]) * 0.125F);
                    sides[sideBase + 5] = (short)(points[heightIndex] >> 3);
                } else
                {
                    // The last point is offset from its own position, like the others.
                    int sideBase = point * 6;
                    sides[sideBase] = (short)((points[base] + normal[0]) * 0.125F);
                    sides[sideBase + 1] = (short)((points[base + 1] + normal[1]) * 0.125F);
                    sides[sideBase + 2] = (short)(points[base + 2] >> 3);
                    sides[sideBase + 3] = (short)((points[base] - normal[0]) * 0.125F);
                    sides[sideBase + 4] = (short)((points[base + 1] - normal[1]) * 0.125F);
                    sides[sideBase + 5] = (short)(points[base + 2] >> 3);
                }
                // Banking raises one side of the road.
                if(points[base + 4] > 0)
                    sides[point * 6 + 2] = (short)((points[base + 2] >> 3) + (points[base + 4] >> 4));
                else
                    sides[point * 6 + 5] = (short)((points[base + 2] >> 3) - (points[base + 4] >> 4));
            }
        }

        return sides;
    }

    /**
     * Stores copies of the mesh arrays under key, so the track geometry can be brought back later.
     * points and sides are stored by reference, and so is the vertexBuffers array at index 1. A
     * key already in use is replaced.
     */
    private void storeSnapshot(int key, int count, int points[], short sides[])
    {
        Object snapshot[] = new Object[12];
        Mesh meshCopy[] = null;
        if(meshes != null)
        {
            meshCopy = new Mesh[meshes.length];
            System.arraycopy(meshes, 0, meshCopy, 0, meshCopy.length);
        }
        snapshot[0] = meshCopy;
        VertexBuffer bufferCopy[] = null;
        if(vertexBuffers != null)
        {
            bufferCopy = new VertexBuffer[vertexBuffers.length];
            System.arraycopy(vertexBuffers, 0, bufferCopy, 0, bufferCopy.length);
        }
        // This stores the vertexBuffers field itself, not bufferCopy, so later changes to that
        // array show in the snapshot.
        snapshot[1] = vertexBuffers;
        VertexArray arrayCopy[] = null;
        if(vertexArrays != null)
        {
            arrayCopy = new VertexArray[vertexArrays.length];
            System.arraycopy(vertexArrays, 0, arrayCopy, 0, arrayCopy.length);
        }
        snapshot[2] = arrayCopy;
        snapshot[3] = stripArray;
        snapshot[4] = vertexBuffer;
        TriangleStripArray stripCopy[] = null;
        if(stripArrays != null)
        {
            stripCopy = new TriangleStripArray[stripArrays.length];
            System.arraycopy(stripArrays, 0, stripCopy, 0, stripCopy.length);
        }
        snapshot[5] = stripCopy;
        Appearance appearanceCopy[] = null;
        if(appearances != null)
        {
            appearanceCopy = new Appearance[appearances.length];
            System.arraycopy(appearances, 0, appearanceCopy, 0, appearanceCopy.length);
        }
        snapshot[6] = appearanceCopy;
        int intCopy[] = null;
        if(appearanceIndex != null)
        {
            intCopy = new int[appearanceIndex.length];
            System.arraycopy(appearanceIndex, 0, intCopy, 0, intCopy.length);
        }
        snapshot[7] = intCopy;
        short shortCopy[] = null;
        if(cellFlags != null)
        {
            shortCopy = new short[cellFlags.length];
            System.arraycopy(cellFlags, 0, shortCopy, 0, shortCopy.length);
        }
        snapshot[8] = shortCopy;
        short sideData[] = sides;
        snapshot[9] = sideData;
        snapshot[10] = new Integer(count);
        snapshot[11] = points;
        cache.put(new Integer(key), ((Object) (snapshot)));
    }

    private void loadText(int languageIndex)
    {
        // language is set before the file is read. It stays set even if loading fails and the
        // exception is swallowed.
        language = languageIndex;
        String fileName = "";
        try
        {
            switch(language)
            {
            case 0:
                fileName = "text_eng.txt";
                break;

            case 1:
                fileName = "text_fre.txt";
                break;

            case 2:
                fileName = "text_itl.txt";
                break;

            case 3:
                fileName = "text_ger.txt";
                break;

            case 4:
                fileName = "text_spn.txt";
                break;

            default:
                fileName = "text_eng.txt";
                break;
            }
            // The text table is filled with 353 strings from the chosen file. Unknown indices fall
            // back to English.
            loadStrings(strings, fileName, 353);
        }
        catch(Exception ex)
        {
            return;
        }
    }

    private void setLocale(int languageIndex)
    {
        String locale = new String("");
        switch(languageIndex)
        {
        case 0:
            locale = "en";
            break;

        case 1:
            locale = "fr";
            break;

        case 2:
            locale = "it";
            break;

        case 3:
            locale = "de";
            break;

        case 4:
            locale = "es";
            break;

        default:
            locale = "en";
            break;
        }
        // Indices match loadText: 0 English, 1 French, 2 Italian, 3 German, 4 Spanish.
        Actor.initApp(midlet, locale);
    }

    /**
     * Turns a key code into one bit of the keys mask. Digits use bits 16 to 25, '#' and '*' use 16
     * and 32, and the negative codes use the low bits. Any other key gives 0.
     */
    public static int keyMask(int keyCode)
    {
        switch(keyCode)
        {
        default:
            return 0;

        case 49: // '1'
            return 131072;

        case 50: // '2'
            return 0x40000;

        case 51: // '3'
            return 0x80000;

        case 52: // '4'
            return 0x100000;

        case 53: // '5'
            return 0x200000;

        case 54: // '6'
            return 0x400000;

        case 55: // '7'
            return 0x800000;

        case 56: // '8'
            return 0x1000000;

        case 57: // '9'
            return 0x2000000;

        case 35: // '#'
            return 16;

        case 42: // '*'
            return 32;

        case 48: // '0'
            return 0x10000;

        case -1:
            return 1;

        case -2:
            return 2;

        case -3:
            return 4;

        case -4:
            return 8;

        case -5:
            return 0x100;

        case -6:
            return 128;

        case -7:
            return 64;
        }
    }

    // Maps a character code to the index of its glyph in the font.
    private int mapCharCode(int code)
    {
        // Signed bytes from text data are shifted into 0..255 before lookup.
        if(code < 0)
            code += 256;
        // Printable ASCII up to 'z' maps to itself. The extra glyphs start at 123, in the order of
        // this table.
        if(code >= 32 && code <= 122)
            return code;
        int glyphs[] = new int[59];
        glyphs[0] = 161;
        glyphs[1] = 163;
        glyphs[2] = 169;
        glyphs[3] = 191;
        glyphs[4] = 171;
        glyphs[5] = 187;
        glyphs[6] = 176;
        glyphs[7] = 192;
        glyphs[8] = 193;
        glyphs[9] = 194;
        glyphs[10] = 196;
        glyphs[11] = 199;
        glyphs[12] = 200;
        glyphs[13] = 201;
        glyphs[14] = 202;
        glyphs[15] = 203;
        glyphs[16] = 204;
        glyphs[17] = 205;
        glyphs[18] = 206;
        glyphs[19] = 207;
        glyphs[20] = 209;
        glyphs[21] = 210;
        glyphs[22] = 211;
        glyphs[23] = 212;
        glyphs[24] = 214;
        glyphs[25] = 217;
        glyphs[26] = 218;
        glyphs[27] = 219;
        glyphs[28] = 220;
        glyphs[29] = 223;
        glyphs[30] = 224;
        glyphs[31] = 225;
        glyphs[32] = 226;
        glyphs[33] = 228;
        glyphs[34] = 231;
        glyphs[35] = 232;
        glyphs[36] = 233;
        glyphs[37] = 234;
        glyphs[38] = 235;
        glyphs[39] = 236;
        glyphs[40] = 237;
        glyphs[41] = 238;
        glyphs[42] = 239;
        glyphs[43] = 241;
        glyphs[44] = 242;
        glyphs[45] = 243;
        glyphs[46] = 32;
        glyphs[47] = 46;
        glyphs[48] = 170;
        glyphs[49] = 246;
        glyphs[50] = 249;
        glyphs[51] = 250;
        glyphs[52] = 251;
        glyphs[53] = 252;
        glyphs[54] = 8364;
        glyphs[55] = 8220;
        glyphs[56] = 8222;
        glyphs[57] = 39;
        glyphs[58] = 244;
        for(int index = 0; index < 59; index++)
        {
            if(glyphs[index] < 0)
                glyphs[index] += 256;
            if(code == glyphs[index])
                return 123 + index;
        }

        // Codes not in the table fall back to similar glyphs. Anything still unknown becomes a
        // space.
        switch(code)
        {
        case 28: // '\034'
            return 178;

        case 30: // '\036'
            return 179;

        case 95: // '_'
            // 95 is within 32..122, so this call returns at once and does not recurse forever.
            return mapCharCode(95);

        case 133: // '\205'
            return mapCharCode(95);

        case 145: // '\221'
        case 146: // '\222'
            return mapCharCode(39);

        case 147: // '\223'
        case 148: // '\224'
            return mapCharCode(34);

        case 150: // '\226'
            return mapCharCode(45);

        case 160: // ' '
            return 169;

        case 172: // '\254'
            return mapCharCode(8364);

        case 186: // 'º'
            return mapCharCode(176);

        case 228: // 'ä'
            return 155;

        case 231: // 'ç'
            return 157;

        case 233: // 'é'
            return 159;

        case 235: // 'ë'
            return 161;

        case 241: // 'ñ'
            return 166;

        case 246: // 'ö'
            return 172;

        case 255: // 'ÿ'
            return 1;

        case 8211: 
            return mapCharCode(45);

        case 8220: 
        case 8221: 
            return mapCharCode(34);
        }
        return mapCharCode(32);
    }

    private void preloadGlyphs()
    {
        try
        {
            releaseImage2(148);
            releaseImage2(254);
            releaseImage2(166);
            releaseImage2(262);
            releaseImage2(258);
            releaseImage2(174);
            releaseImage2(270);
            releaseImage2(200);
            releaseImage2(196);
            releaseImage2(204);
            releaseImage2(212);
            releaseImage2(224);
            releaseImage2(192);
            releaseImage2(188);
            releaseImage2(184);
            return;
        }
        catch(Exception ex)
        {
            return;
        }
    }

    private void deleteLanguageStore()
    {
        try
        {
            RecordStore.deleteRecordStore("currentLanguage2");
            return;
        }
        catch(Exception ex)
        {
            return;
        }
    }

    private void flushPending(boolean force)
    {
        try
        {
            activeNode.stopTrack();
            if(pendingCount > 0)
                resetChannel(403);
            return;
        }
        catch(Exception ex)
        {
            return;
        }
    }

    private void startThread()
    {
        if(finished2)
            return;
        try
        {
            Thread thread = new Thread(midlet);
            thread.start();
        }
        catch(Exception ex) { }
    }

    private boolean startRequest(String data, String extra)
    {
        if(finished2)
            return false;
        // While a request is busy, the call does nothing and still reports success.
        if(!hasName)
        {
            // In connection modes 2 and 3 the extra string is required. Without it no request
            // starts.
            if(difficulty == 2 || difficulty == 3)
            {
                if(extra == null)
                    return false;
                requestExtra = new String(extra);
            }
            playerName = new String(data);
            try
            {
                frameBusy = 0;
                Thread thread = new Thread(midlet);
                thread.start();
            }
            catch(Exception ex)
            {
                return false;
            }
        }
        return true;
    }

    private boolean startRound(boolean force)
    {
        // State is captured even when the network is disabled or unavailable.
        captureState();
        if(finished2)
            return true;
        actionPending = false;
        overflowed = false;
        if(!canScroll)
        {
            actionPending = false;
            overflowed = true;
            return false;
        } else
        {
            frameBusy = 3;
            // A round request allows up to 10 retries.
            delay = 10;
            startThread();
            return true;
        }
    }

    public final void enterMenu(boolean success)
    {
        if(finished2)
            return;
        if(success)
        {
            int index = 0;
            // Only the first 10 result lines are transformed, so resultLines must hold at least 10
            // entries.
            do
            {
                if(index >= 10)
                    break;
                if(menuLabels[index] != null)
                    menuLabels[index] = transformString(menuLabels[index]);
                index++;
            } while(true);
            actionPending = true;
            flags = 0;
        } else
        {
            overflowed = true;
            resetCounter = 0;
            actionPending = false;
        }
    }

    public final void leaveMenu(boolean success)
    {
        if(finished2)
            return;
        if(success)
        {
            actionPending = true;
            flags = 0;
        } else
        {
            overflowed = true;
            resetCounter = 0;
            actionPending = false;
        }
    }

    public final void setRunState(boolean success, boolean cancelled)
    {
        if(finished2)
            return;
        // A cancelled run marks the request failed and leaves requestFinished as it was.
        if(cancelled)
        {
            overflowed = true;
            return;
        }
        if(success)
        {
            actionPending = true;
            flags = 0;
        } else
        {
            // A failed run still counts as finished, unlike enterMenu and leaveMenu.
            actionPending = true;
        }
    }

    private void updateRace(int ticks)
    {
        if(gameState == 5)
        {
            // In state 5 the player is held to 90% of current speed, and every active rival is
            // stopped.
            cars[0].baseSpeed = (int)(cars[0].speed * 0.9F);
            for(int index = 0; index < 4; index++)
            {
                if(actorPool[index].state < 1)
                    continue;
                actorPool[index].velX = 0;
                actorPool[index].componentCount = 0;
                actorPool[index].speed = 0;
                actorPool[index].brakeFactor = 0;
            }

        }
        if(pausedState == 0)
        {
            updatePhysics(ticks);
            // After more than 10000 idle units, input 128 is injected, the same mask as key code
            // -6.
            if(idleTimer > 10000)
            {
                processInput(128);
                idleTimer = 0;
            }
        }
    }

    private void handleKey2(int action)
    {
        switch(action)
        {
        case 3:
        case 19:
            switchState(true);
            break;

        case 4:
        case 20:
        case 21:
        case 22:
            switchState(false);
            break;

        case 10:
            if(cars[0].active2)
            {
                // This toggles bit 23 of the 24-bit packed value: subtracting, masking to 24 bits
                // and adding back flips it. It happens only on every second press.
                cars[0].heading2 -= 0x800000;
                cars[0].heading2 &= 0xffffff;
                cars[0].heading2 += 0x800000;
                cars[0].active2 = false;
                dirtyFlags |= 2;
            } else
            {
                cars[0].active2 = true;
            }
            break;

        default:
            break;
        }
    }

    private void updateCheckpoints()
    {
        optionsMenu.colorBlue = 0;
        int index = 1;
        animHead.colorBlue = 0;
        optionsMenu.children[0].audioEnabled = true;
        // Item 0 is always enabled. Item i needs bit i-1 of unlockMask.
        for(; index < carCount; index++)
            if((counterE & 1 << index - 1) != 0)
            {
                optionsMenu.children[index].audioEnabled = true;
                optionsMenu.colorBlue = index;
            } else
            {
                optionsMenu.children[index].audioEnabled = false;
            }

        animHead.children[0].audioEnabled = true;
        for(int item = 1; item < carCount; item++)
            if(checkpoint2 < item || item >= carCount)
            {
                animHead.children[item].audioEnabled = false;
            } else
            {
                animHead.colorBlue = item;
                animHead.children[item].audioEnabled = true;
            }

    }

    // Bit 24 of the mask records whether the current track's ghost record was missing.
    private boolean checkGhostSave()
    {
        boolean missing = false;
        if(currentScreen == menuScreen)
        {
            // The record store is searched only once per track. Bit trackId marks the track as
            // checked, so track ids must stay below 24.
            if((1 << level.childCount & ghostCheckMask) <= 0)
            {
                Actor primary = smallFont;
                int trackId = level.childCount;
                String prefix = new String("FFF_Ghost");
                String baseName = (new StringBuffer()).append(prefix).append(trackId).toString();
                String storeName = (new StringBuffer()).append(baseName).append(".sav").toString();
                boolean found = false;
                String stores[] = RecordStore.listRecordStores();
                if(stores != null)
                {
                    for(int index = 0; index < stores.length; index++)
                    {
                        if(stores[index].compareTo(storeName) != 0)
                            continue;
                        found = true;
                        break;
                    }

                }
                if(!found)
                    missing = true;
                if(missing)
                    ghostCheckMask |= 0x1000000;
                ghostCheckMask |= 1 << level.childCount;
            } else
            if((0x1000000 & ghostCheckMask) == 0)
            {
                missing = false;
            } else
            {
                missing = true;
            }
        }
        // Returns false only on the ghost screen when the ghost save is missing.
        if(missing)
        {
            return false;
        } else
        {
            return true;
        }
    }
	// ---- from GameCanvas.5.java ----

    private int lastTime;
    private int direction;
    private boolean busy;
    private int pendingAction3;
    private boolean adShown;
    float[] floatArray;
    byte[] buttonStates;
    PolygonMode polygonMode2;
    CompositingMode blendMode;
    int lastMove;
    byte[] byteTable;

    // Replaces each "$n" placeholder with the n-th argument
    void formatMessage(String string, String[] stringArray) {
        StringBuffer stringBuffer = new StringBuffer();
        int n = 0;
        int n2 = 0;
        while ((n2 = string.indexOf('$', n)) != -1) {
            stringBuffer.append(string.substring(n, n2));
            // The character after '$' is read as a single decimal digit, so only $0..$9 are
            // supported; a '$' as the last character throws StringIndexOutOfBoundsException.
            int n3 = string.charAt(n2 + 1) - 48;
            // Out-of-range or non-digit placeholders are dropped silently rather than copied
            // through.
            if (n3 >= 0 && n3 < stringArray.length) {
                stringBuffer.append(stringArray[n3]);
            }
            // Skips both the '$' and its digit, e.g. "Lap $0 of $1" with {"2","5"} becomes "Lap 2
            // of 5".
            n = n2 + 2;
        }
        stringBuffer.append(string.substring(n, string.length()));
        this.statusText = stringBuffer.toString();
    }

    /**
     * Shortens the text until it plus "..." fits between x positions n and n2, using the font
     * chosen by n3 (0 small, 1 or 2 large); text that already fits is returned unchanged.
     */
    private String truncateText(String string, int n, int n2, int n3) {
        int f = 0;
        int n5 = 0;
        String string2 = new String(string);
        int n4 = string.length();
        switch (n3) {
            case 0: {
                f = this.smallFont.measureText(string, 0, n4);
                n5 = this.smallFont.measureText("...", 0, 3);
                break;
            }
            case 1: {
                f = this.largeFont.measureText(string, 0, n4);
                n5 = this.largeFont.measureText("...", 0, 3);
                break;
            }
            case 2: {
                f = this.largeFont.measureText(string, 0, n4);
                n5 = this.largeFont.measureText("...", 0, 3);
                break;
            }
            default: {
                break;
            }
        }
        // For an unknown font selector both widths stay 0, so the text is always returned as is.
        if (f <= n2 - n) {
            return string2;
        }
        // Each pass measures the original string over the first n4 characters, so the width
        // shrinks one character at a time; if even "..." alone is wider than the space, this runs
        // until substring fails on an empty string.
        while (f + n5 > n2 - n) {
            string2 = string2.substring(0, n4 - 1);
            n4 = string2.length();
            switch (n3) {
                case 0: {
                    f = this.smallFont.measureText(string, 0, n4);
                    continue;
                }
                case 1: {
                    f = this.largeFont.measureText(string, 0, n4);
                    continue;
                }
                case 2: {
                    f = this.largeFont.measureText(string, 0, n4);
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
        // The ellipsis is appended only when something was cut.
        string2 = new StringBuffer().append(string2).append("...").toString();
        return string2;
    }

    private void drawBoxedText(String string, int n, int n2) {
        int n5 = n2 + 4;
        // Widths and heights get 2 pixels of padding; the outer box adds 2 more on each side as a
        // border in the colour 13158600.
        int n3 = this.largeFont.measureWrappedText(string, 0, string.length(), this.screenWidth, n2, 1, 0) + 2;
        int n4 = this.largeFont.countWrappedLines(string, 0, string.length(), this.screenWidth, 0) + 2;
        // The outer box is drawn first so the inner black box covers all but a 2-pixel frame.
        this.fillBox(n - (n3 >> 1) - 2, n5 - 4, n3 + 4, n4 + 4, 13158600);
        this.fillBox(n - (n3 >> 1), n5 - 2, n3, n4, 0);
        this.largeFont.layoutWrappedText(string, 0, string.length(), this.screenWidth, n, n5, 1, 0, -1, -1);
    }

    private void drawTitle(int n) {
        this.fillBox(0, n, this.screenWidth, this.smallFont.getAnimFrame() + 2, 0);
        this.smallFont.layoutWrappedText(this.strings[0], 0, this.strings[0].length(), this.screenWidth, this.screenWidth >> 1, n + 2, 1, 0, -1, -1);
    }

    // Moves the left margin right until the text fits in at most two lines
    private void drawFittedText(int n) {
        int n2 = 20;
        int n3 = this.smallFont.getAnimFrame() + 2;
        // The loop also keeps going while the measured width equals the margin itself, so the
        // margin grows at least until that coincidence is broken.
        while (this.largeFont.countWrappedSentences(this.strings[n], 0, this.strings[n].length(), n2, this.screenHeight - n3 - 25, 4, 0) > 2 || n2 == this.largeFont.measureWrappedText(this.strings[n], 0, this.strings[n].length(), n2, this.screenHeight - n3 - 25, 4, 0)) {
            ++n2;
        }
        this.largeFont.layoutWrappedText(this.strings[n], 0, this.strings[n].length(), n2, this.screenWidth - n2 - 10, this.screenHeight - n3 - 25, 4, 0, -1, -1);
    }

    private void drawLabel(int n, int n2) {
        // Labels sit one pixel higher than a full title line from the bottom edge.
        int n3 = this.smallFont.getAnimFrame() + 2 - 1;
        int n4 = this.smallFont.measureText(this.strings[n], 0, this.strings[n].length()) + 2;
        this.smallFont.setColorFromRgb(16777215);
        // n2 selects the corner: 0 centres the label on the left soft-key area, anything else on
        // the right.
        if (n2 == 0) {
            this.smallFont.drawString(this.strings[n], 0, this.strings[n].length(), n4 >> 1, this.screenHeight - n3, 1);
        } else {
            this.smallFont.drawString(this.strings[n], 0, this.strings[n].length(), this.screenWidth - (n4 >> 1), this.screenHeight - n3, 1);
        }
    }

    private void drawCenteredSprite(int n, int n2) {
        // The high half of entry n+1 holds the width and the low half the height, as signed 16-bit
        // values.
        short s = (short)(this.layout[n + 1] >> 16);
        short s2 = (short)(this.layout[n + 1] & 0xFFFF);
        // Centres the sprite vertically inside the bottom 21-pixel strip.
        int n3 = this.screenHeight - 21 + (this.screenHeight - (this.screenHeight - 21) - s2 >> 1);
        if (n2 == 0) {
            this.drawElement(n, 21 - s >> 1, n3);
        } else {
            int n4 = this.screenWidth - 21 + (this.screenWidth - (this.screenWidth - 21) - s >> 1);
            this.drawElement(n, n4, n3);
        }
    }

    // Decrements the image's reference count kept in the low half of its layout entry
    protected final void releaseImage2(int n) {
        // Entry n+2 high half indexes the shared image record; that record keeps the image slot in
        // its high half and the count in its low half.
        short s = (short)(this.layout[n + 2] >> 16);
        int n2 = (short)(this.layout[s] & 0xFFFF);
        short s2 = (short)(this.layout[s] >> 16);
        // The image is dropped only when the count reaches exactly zero; further releases clamp
        // the count at 0 instead of going negative.
        if (--n2 == 0) {
            this.images[s2] = null;
        }
        if (n2 < 0) {
            n2 = 0;
        }
        int n3 = this.layout[s];
        // Rewrites only the count half so the image slot index is kept.
        n3 &= 0xFFFF0000;
        this.layout[s] = n3 |= n2;
    }

    /**
     * Walks the child list stored at the index in the low half of entry n+1; the list length is in
     * that record's high half.
     */
    protected final void unloadChildren(int n) {
        short s = (short)(this.layout[n + 1] & 0xFFFF);
        short s2 = (short)(this.layout[s] >> 16);
        for (int i = 0; i < s2; ++i) {
            int n2 = this.readPackedShort(s, i);
            int n3 = n2 + 1;
            int n4 = (short)(this.layout[n3] & 0xFFFF);
            // The false flag is passed for every child; what it selects is defined by loadImage.
            this.loadImage(n4, false);
        }
    }

    protected final void releaseChildren(int n) {
        short s = (short)(this.layout[n + 1] & 0xFFFF);
        short s2 = (short)(this.layout[s] >> 16);
        for (int i = 0; i < s2; ++i) {
            int n2 = this.readPackedShort(s, i);
            int n3 = n2 + 1;
            int n4 = (short)(this.layout[n3] & 0xFFFF);
            this.releaseImage2(n4);
        }
    }

    private void drawSprite(int n, int n2, int n3) {
        // This mirrored variant subtracts the x offset and draws from images2, the flipped copies,
        // where drawElement adds it.
        int n4 = n2 - (short)(this.layout[n] >> 16);
        int n5 = n3 + (short)(this.layout[n] & 0xFFFF);
        short s = (short)(this.layout[n + 1] >> 16);
        short s2 = (short)(this.layout[n + 1] & 0xFFFF);
        short s3 = (short)(this.layout[n + 2] & 0xFFFF);
        short s4 = (short)(this.layout[n + 3] >> 16);
        boolean bl = (short)(this.layout[n + 4] & 0xFFFF) != 0;
        short s5 = (short)(this.layout[n + 2] >> 16);
        short s6 = (short)(this.layout[s5] >> 16);
        // The image is positioned so its right edge lines up with the clip, making the frame read
        // from the opposite side of the sheet.
        this.drawClipped(s6, n4 + s3 - this.images[s6].getWidth(), n5 - s4, n4 - s, n5, s, s2, bl, true);
    }

    final void drawElement(int n, int n2, int n3) {
        int n4 = n2 + (short)(this.layout[n] >> 16);
        int n5 = n3 + (short)(this.layout[n] & 0xFFFF);
        short s = (short)(this.layout[n + 1] >> 16);
        short s2 = (short)(this.layout[n + 1] & 0xFFFF);
        short s3 = (short)(this.layout[n + 2] & 0xFFFF);
        short s4 = (short)(this.layout[n + 3] >> 16);
        boolean bl = (short)(this.layout[n + 4] & 0xFFFF) != 0;
        short s5 = (short)(this.layout[n + 2] >> 16);
        short s6 = (short)(this.layout[s5] >> 16);
        this.drawClipped(s6, n4 - s3, n5 - s4, n4, n5, s, s2, bl, false);
    }

    /**
     * Intersects the frame rectangle with the drawing area from x 0 to clipWidth and y bodyLength
     * to bodyLength+clipHeight before drawing.
     */
    final void drawClipped(int n, int n2, int n3, int n4, int n5, int n6, int n7, boolean bl, boolean bl2) {
        int n8 = n4;
        int n9 = n5;
        int n10 = n6;
        int n11 = n7;
        if (n8 < 0) {
            n10 -= 0 - n8;
            n8 = 0;
        }
        if (n8 + n10 > 0 + this.clipWidth) {
            n10 = 0 + this.clipWidth - n8;
        }
        if (n9 < this.bodyLength) {
            n11 -= this.bodyLength - n9;
            n9 = this.bodyLength;
        }
        if (n9 + n11 > this.bodyLength + this.clipHeight) {
            n11 = this.bodyLength + this.clipHeight - n9;
        }
        // Nothing is drawn, and the clip is left unchanged, when the frame lies entirely outside
        // the area.
        if (n10 <= 0 || n11 <= 0) {
            return;
        }
        graphics.setClip(n8, n9, n10, n11);
        // An unloaded image is skipped silently; the clip has already been set at this point.
        if (this.images[n] == null) {
            return;
        }
        if (bl2 && this.images2[n] == null) {
            return;
        }
        if (bl2) {
            // Anchor 20 is TOP|LEFT.
            graphics.drawImage(this.images2[n], n2, n3, 20);
        } else {
            graphics.drawImage(this.images[n], n2, n3, 20);
        }
    }

    // Reads the big-endian int table from /data.bin; I/O errors are rethrown unchecked
    protected final void loadData() {
        try {
            DataInputStream dataInputStream = null;
            try {
                dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/data.bin"));
                int n = dataInputStream.readInt();
                // The leading int gives the byte length; any 1–3 bytes past a multiple of four are
                // read but ignored.
                this.layout = new int[n >> 2];
                byte[] byArray = new byte[n];
                int n2 = n >> 2;
                dataInputStream.readFully(byArray);
                for (int i = 0; i < n2; ++i) {
                    int n3 = i << 2;
                    // Big-endian decode; only the top byte keeps its sign.
                    this.layout[i] = byArray[n3] << 24 | (byArray[n3 + 1] & 0xFF) << 16 | (byArray[n3 + 2] & 0xFF) << 8 | byArray[n3 + 3] & 0xFF;
                }
            }
            finally {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            }
        }
        catch (Throwable throwable) {
            // Rethrows checked exceptions without declaring them, so callers get the original
            // exception type.
            throw GameCanvas.sneakyThrow(throwable);
        }
    }

    private void loadConfig() {
        RecordStore recordStore = null;
        this.language = 0;
        // The language and dirty flag are reset before reading so every failure path ends with
        // defaults.
        this.markDirty();
        // Only the first 16 bytes hold data, but the buffer allows for 24 ints; getRecord throws
        // if the stored record is larger than 96 bytes.
        byte[] byArray = new byte[96];
        int[] nArray = new int[24];
        try {
            recordStore = RecordStore.openRecordStore("config", false);
            recordStore.getRecord(1, byArray, 0);
        }
        catch (RecordStoreNotFoundException recordStoreNotFoundException) {
            // A missing store is created with current defaults.
            this.saveConfig();
            return;
        }
        catch (Exception exception) {
            this.language = 0;
            this.markDirty();
            this.saveConfig();
            return;
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception exception) {}
            }
        }
        for (int i = 0; i < 24; ++i) {
            int n = i << 2;
            nArray[i] = byArray[n] << 24 | (byArray[n + 1] & 0xFF) << 16 | (byArray[n + 2] & 0xFF) << 8 | byArray[n + 3] & 0xFF;
        }
        // 51 marks a valid settings record
        if (nArray[0] != 51) {
            this.saveConfig();
            return;
        }
        // This value is overwritten two lines below, so the animation flag always ends up true
        // after a valid load.
        this.animating = nArray[1] != 0;
        this.pendingCount = nArray[2];
        this.animating = true;
        // Only the low byte of the stored language is kept.
        this.language = (byte)nArray[3];
    }

    private void saveConfig() {
        // Layout: marker 51, animation flag, pending count, language; four big-endian ints, 16
        // bytes.
        int[] nArray = new int[]{51, this.animating ? 1 : 0, this.pendingCount, this.language};
        RecordStore recordStore = null;
        byte[] byArray = new byte[16];
        for (int i = 0; i < 4; ++i) {
            int n = nArray[i];
            int n2 = i << 2;
            byArray[n2] = (byte)(n >> 24);
            byArray[n2 + 1] = (byte)(n >> 16);
            byArray[n2 + 2] = (byte)(n >> 8);
            byArray[n2 + 3] = (byte)n;
        }
        try {
            recordStore = RecordStore.openRecordStore("config", true);
            // Record 1 is overwritten if any record exists, otherwise created; save failures are
            // ignored.
            if (recordStore.getNumRecords() != 0) {
                recordStore.setRecord(1, byArray, 0, byArray.length);
            } else {
                recordStore.addRecord(byArray, 0, byArray.length);
            }
        }
        catch (Exception exception) {
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception exception) {}
            }
        }
    }

    private void saveLanguage() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("currentLanguage2", true);
            byte[] byArray = new byte[1];
            byArray[0] = (byte)this.languageIndex;
            // Any store without exactly one record is recreated so the language always sits in
            // record 1.
            if (recordStore.getNumRecords() != 1) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("currentLanguage2");
                recordStore = RecordStore.openRecordStore("currentLanguage2", true);
                recordStore.addRecord(byArray, 0, 1);
            } else {
                byte[] byArray2 = recordStore.getRecord(1);
                byArray2[0] = (byte)this.languageIndex;
                recordStore.setRecord(1, byArray2, 0, 1);
            }
        }
        catch (RecordStoreFullException recordStoreFullException) {
            // A full store is remembered in ready2 instead of being retried.
            this.ready2 = true;
        }
        catch (Exception exception) {
            this.deleteLanguageStore();
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception exception) {}
            }
        }
    }

    private boolean loadLanguage() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("currentLanguage2", false);
            if (recordStore.getNumRecords() == 1) {
                byte[] byArray = recordStore.getRecord(1);
                this.languageIndex = byArray[0];
                // Only indexes 0..4 are accepted; anything else falls back to 0 without loading
                // text.
                if (this.languageIndex > -1 && this.languageIndex < 5) {
                    this.loadText(this.languageIndex);
                    this.setLocale(this.languageIndex);
                    return true;
                }
                this.languageIndex = 0;
                return false;
            }
            this.languageIndex = 0;
            return false;
        }
        catch (InvalidRecordIDException invalidRecordIDException) {
            this.deleteLanguageStore();
            this.languageIndex = 0;
            return false;
        }
        catch (Exception exception) {
            this.deleteLanguageStore();
            this.languageIndex = 0;
            return false;
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception exception) {}
            }
        }
    }

    private void startGame() {
        // The side, start time and anchor position from the first car are captured only once,
        // while still unset (zero).
        if (this.direction == 0) {
            this.direction = this.computeSide();
        }
        if (this.lastTime == 0) {
            this.lastTime = this.clock;
            this.anchorX = this.cars[0].posX;
            this.anchorZ = this.cars[0].posY;
            this.anchorY = this.cars[0].altitude;
        }
        // Advances the load stage from 1 to 2 only; other stages are left as they are.
        if (this.loadStage == 1) {
            this.loadStage = 2;
        }
        this.level.active2 = true;
        if (this.gameState != 4) {
            this.setGameState(4);
        }
    }

    private void resetState() {
        // The debug flag is set only on the very first reset.
        if (this.firstRun) {
            this.firstRun = false;
            this.debugMode2 = true;
        }
        this.adShown = false;
        this.gameMode2 = 0;
        this.busy = false;
        this.scrollOffset = 0;
        this.pendingAction3 = 0;
        this.defaultIndex = this.player.dragX;
        this.scheduleEvent(this.defaultIndex);
        this.updateCheckpoints();
        this.columnX[0] = 346;
        this.columnX[1] = 338;
        this.columnX[2] = 350;
        this.columnX[3] = 284;
        this.columnX[4] = 292;
        this.columnX[5] = 342;
        this.columnX[6] = 334;
        this.columnX[7] = 330;
        this.hudIndexA[0] = 288;
        this.hudIndexA[1] = 292;
        this.hudIndexA[2] = 338;
        this.hudIndexA[3] = 296;
        this.hudIndexA[4] = 338;
        this.hudIndexA[5] = 280;
        this.buttonY[0] = 316;
        this.buttonY[1] = 310;
        this.buttonY[2] = 320;
        this.buttonY[3] = 302;
        this.buttonY[4] = 324;
        this.buttonY[5] = 306;
    }
	// ---- from GameCanvas.6.java ----

   protected int[] data;
   protected String message;
   private Actor[] rallyItems;
   private boolean frameReady;
   private int raceStage;
   private boolean inputLocked;
   private int hintTextId;
   private int hintIndex;

   private Actor[] trackSelectItems;
   private Actor[] championshipItems;
   private Actor[] careerItems;
   private Actor[] levelItems;
   private Actor[] bonusItems;
   private Actor[] messageItems;
   private Actor[] promptItems;
   private Actor[] confirmItems;
   private Actor[] infoItems;
   private Actor[] choiceItems;
   private Actor[] noticeItems;
   private Actor[] extraItems;
   private Actor[] yesNoItems;
   private Actor[] rallySelectItems;
   private Actor[] optionItems;
   private int countdownStep;
   private int countdownWidth;
   private boolean countingDown;
   private int countdownOffset;
   private int countdownSteps;
   private int introStage;
   int elapsedTime;
   private int menuEnterTime;
   private int currentTime;
   private int transitionDeadline;
   private boolean transitionPending;
   private boolean transitionDone;
   private boolean transitionReady;
   private int titleScroll;
   private int sliderOffset;
   private Actor[] mainItems;
   private Actor nextMenu;
   private boolean pauseRequested;
   private int frameDelta;
   private int previewRotation;
   private boolean menuScrolled;
   private boolean menuAnimated;
   private boolean restoringSelection;
   int tickCount;
   int scoreValue;
   Transform transform;
   int lineCount;
   short[] indexBuffer;
   boolean introSoundPending;
   CompositingMode compositing;
   int selectedTrack;
   int selectedStage;
   int codeA;
   int codeB;
   int codeC;

   private void buildMenus() {
      clearCaches();
      confirmItems = new Actor[1];
      confirmItems[0] = new Actor(28, Integer.MIN_VALUE, 1, null);
      frameHead = new Actor(28, confirmItems, 1, 21);
      choiceItems = new Actor[8];
      choiceItems[0] = new Actor(179, -2147483644, 0, frameHead);
      choiceItems[1] = new Actor(181, -2147483644, 1, frameHead);
      choiceItems[2] = new Actor(182, -2147483644, 2, frameHead);
      choiceItems[3] = new Actor(186, -2147483644, 3, frameHead);
      choiceItems[4] = new Actor(187, -2147483644, 4, frameHead);
      choiceItems[5] = new Actor(189, -2147483644, 5, frameHead);
      choiceItems[6] = new Actor(190, -2147483644, 6, frameHead);
      choiceItems[7] = new Actor(194, -2147483644, 7, frameHead);
      carMenu = new Actor(146, choiceItems, 8, 10);
      noticeItems = new Actor[1];
      noticeItems[0] = new Actor(342, 268435456, 1, null);
      confirmPanel = new Actor(342, noticeItems, 1, 20);
      infoItems = new Actor[1];
      infoItems[0] = new Actor(28, 268435456, 1, null);
      linkHead = new Actor(28, infoItems, 1, 21);
      promptItems = new Actor[1];
      promptItems[0] = new Actor(28, 33554432, 0, null);
      confirmPage = new Actor(82, promptItems, 1, 22);
      messageItems = new Actor[1];
      messageItems[0] = new Actor(28, 134217728, 1, null);
      nodeHead = new Actor(28, messageItems, 1, 25);
      levelItems = new Actor[10];
      // Platform (difficulty) 1 gets a 5-entry level list, 2 and 3 get 10 entries with different
      // text ids; any other value leaves letterGrid null, and the extras entries below would then
      // point at null.
      if (difficulty != 1) {
         if (difficulty != 2) {
            if (difficulty == 3) {
               levelItems[0] = new Actor(259, 67108868, 10, confirmPage);
               levelItems[1] = new Actor(260, 67108868, 9, confirmPage);
               levelItems[2] = new Actor(261, 67108868, 8, confirmPage);
               levelItems[3] = new Actor(262, 67108868, 7, confirmPage);
               levelItems[4] = new Actor(263, 67108868, 6, confirmPage);
               levelItems[5] = new Actor(264, 67108868, 5, confirmPage);
               levelItems[6] = new Actor(265, 67108868, 4, confirmPage);
               levelItems[7] = new Actor(266, 67108868, 3, confirmPage);
               levelItems[8] = new Actor(267, 67108868, 2, confirmPage);
               levelItems[9] = new Actor(268, 67108868, 1, confirmPage);
               letterGrid = new Actor(81, levelItems, 10, 0);
            }
         } else {
            levelItems[0] = new Actor(57, 67108868, 10, confirmPage);
            levelItems[1] = new Actor(58, 67108868, 9, confirmPage);
            levelItems[2] = new Actor(59, 67108868, 8, confirmPage);
            levelItems[3] = new Actor(60, 67108868, 7, confirmPage);
            levelItems[4] = new Actor(61, 67108868, 6, confirmPage);
            levelItems[5] = new Actor(62, 67108868, 5, confirmPage);
            levelItems[6] = new Actor(63, 67108868, 4, confirmPage);
            levelItems[7] = new Actor(64, 67108868, 3, confirmPage);
            levelItems[8] = new Actor(65, 67108868, 2, confirmPage);
            levelItems[9] = new Actor(66, 67108868, 1, confirmPage);
            letterGrid = new Actor(81, levelItems, 10, 0);
         }
      } else {
         levelItems[0] = new Actor(270, 67108868, 5, confirmPage);
         levelItems[1] = new Actor(271, 67108868, 4, confirmPage);
         levelItems[2] = new Actor(272, 67108868, 3, confirmPage);
         levelItems[3] = new Actor(273, 67108868, 2, confirmPage);
         levelItems[4] = new Actor(274, 67108868, 1, confirmPage);
         letterGrid = new Actor(82, levelItems, 5, 0);
      }
      extraItems = new Actor[5];
      if (!finished2) {
         if (difficulty == 2) {
            bonusItems = new Actor[1];
            bonusItems[0] = new Actor(28, 0, 81, null);
            cameraHead = new Actor(50, bonusItems, 1, 24);
            extraItems[4] = new Actor(147, 4, 0, carMenu);
            extraItems[3] = new Actor(311, 268435460, 0, confirmPanel);
            extraItems[2] = new Actor(48, 1073741824, 0, null);
            extraItems[1] = new Actor(256, 536870916, 0, cameraHead);
            extraItems[0] = new Actor(81, 4, 0, letterGrid);
         } else if (difficulty == 3) {
            bonusItems = new Actor[1];
            bonusItems[0] = new Actor(28, 0, 28, null);
            cameraHead = new Actor(50, bonusItems, 1, 24);
            extraItems[1] = new Actor(147, 4, 0, carMenu);
            extraItems[0] = new Actor(311, 268435460, 0, confirmPanel);
            extraItems[2] = new Actor(81, 4, 0, letterGrid);
            extraItems[3] = new Actor(256, 536870916, 0, cameraHead);
         } else if (difficulty == 1) {
            extraItems[1] = new Actor(147, 4, 0, carMenu);
            extraItems[0] = new Actor(89, 268435460, 0, confirmPanel);
            extraItems[2] = new Actor(82, 4, 0, letterGrid);
         }
         // extraMenu item count must match how many extraItems slots were filled above: 5 for
         // variant 2, 4 for variant 3, 3 for variant 1.
         if (difficulty != 2) {
            if (difficulty != 1) {
               if (difficulty == 3) {
                  characterGrid = new Actor(67, extraItems, 4, 0);
               }
            } else {
               characterGrid = new Actor(74, extraItems, 3, 0);
            }
         } else {
            characterGrid = new Actor(47, extraItems, 5, 0);
         }
      } else if (!endAdDisabled) {
         extraItems[1] = new Actor(147, 4, 0, carMenu);
         extraItems[0] = new Actor(311, 268435460, 0, confirmPanel);
         characterGrid = new Actor(342, extraItems, 2, 0);
      }
      int i = 0;
      yesNoItems = new Actor[2];
      yesNoItems[0] = new Actor(115, 136, 0, null);
      yesNoItems[1] = new Actor(116, 136, 1, null);
      menuScreen = new Actor(350, yesNoItems, 2, 9);
      // carCount and levelNameIndexes must be set before buildMenus; levelNameIndexes needs at least
      // carCount entries.
      trackItems = new Actor[carCount];
      for (; i < carCount; i++) {
         trackItems[i] = new Actor(levelNameIndexes[i], 32776, i, null);
      }
      optionsMenu = new Actor(153, trackItems, carCount, 8);
      int i1 = 0;
      trackSelectItems = new Actor[carCount];
      for (; i1 < carCount; i1++) {
         trackSelectItems[i1] = new Actor(levelNameIndexes[i1], 2097156, i1, menuScreen);
      }
      animHead = new Actor(153, trackSelectItems, carCount, 8);
      rallyItems = new Actor[6];
      rallyItems[0] = new Actor(231, 16388, 0, optionsMenu);
      rallyItems[1] = new Actor(232, 16388, 1, optionsMenu);
      rallyItems[2] = new Actor(233, 16388, 2, optionsMenu);
      rallyItems[3] = new Actor(234, 16388, 3, optionsMenu);
      rallyItems[4] = new Actor(235, 16388, 4, optionsMenu);
      int i2 = 9;
      rallyItems[5] = new Actor(236, 16388, 5, optionsMenu);
      gameMode = new Actor(152, rallyItems, 6, 7);
      rallySelectItems = new Actor[6];
      rallySelectItems[0] = new Actor(231, 36, 0, animHead);
      rallySelectItems[1] = new Actor(232, 36, 1, animHead);
      rallySelectItems[2] = new Actor(233, 36, 2, animHead);
      rallySelectItems[3] = new Actor(234, 36, 3, animHead);
      rallySelectItems[4] = new Actor(235, 36, 4, animHead);
      rallySelectItems[5] = new Actor(236, 36, 5, animHead);
      actorHead = new Actor(152, rallySelectItems, 6, 7);
      championshipItems = new Actor[1];
      championshipItems[0] = new Actor(6, 524292, 0, actorHead);
      creditsMenu = new Actor(6, championshipItems, 1, 0);
      careerItems = new Actor[2];
      careerItems[0] = new Actor(16, 1048580, 0, creditsMenu);
      careerItems[1] = new Actor(17, 6, 0, null);
      helpMenu = new Actor(144, careerItems, 2, 0);
      optionItems = new Actor[3];
      optionItems[0] = new Actor(11, 4096, 0, null);
      optionItems[1] = new Actor(287, 2048, 0, null);
      optionItems[2] = new Actor(323, 8192, 0, null);
      menuHead = new Actor(35, optionItems, 3, 0);
      aboutItems = new Actor[2];
      aboutItems[0] = new Actor(108, 1024, 0, null);
      aboutItems[1] = new Actor(107, 1024, 1, null);
      introScreen = new Actor(27, aboutItems, 2, 0);
      if (hasExtraSlot) {
         i2 = 9 + 1;
      }
      // Main menu size: 9 slots, or 10 when hasExtraSlot adds one. Items fill positions 0-3, then
      // an optional extras entry, options, the optional extra item, the optional reduced-extras
      // entry, about, two fixed tail entries. Example: not finished2, difficulty 2, hasExtraSlot,
      // not endAdDisabled gives indices up to 9, exactly filling 10 slots; fewer optional entries
      // leave trailing nulls beyond the count passed to mainMenu.
      this.mainItems = new Actor[i2];
      this.mainItems[0] = new Actor(140, 2097156, 0, animHead);
      this.mainItems[1] = new Actor(141, 20, 0, helpMenu);
      this.mainItems[2] = new Actor(141, 524292, 0, creditsMenu);
      // The first four entries are always present, so the running index starts at 4.
      int i3 = 0 + 1 + 1 + 1 + 1;
      this.mainItems[3] = new Actor(143, 16388, 0, gameMode);
      if (!finished2) {
         if (difficulty != 2) {
            if (difficulty != 1) {
               if (difficulty == 3) {
                  this.mainItems[4] = new Actor(67, 4, 0, characterGrid);
                  i3++;
               }
            } else {
               this.mainItems[4] = new Actor(75, 4, 0, characterGrid);
               i3++;
            }
         } else {
            this.mainItems[4] = new Actor(47, 4, 0, characterGrid);
            i3++;
         }
      }
      this.mainItems[i3] = new Actor(36, 4, 0, menuHead);
      int i4 = i3 + 1;
      int i5;
      if (hasExtraSlot) {
         i5 = i4 + 1;
         this.mainItems[i4] = new Actor(38, 4194304, 0, null);
      } else {
         i5 = i4;
      }
      if (!endAdDisabled) {
         // This entry opens characterGrid, which is null when finished2 is false and difficulty
         // is not 1, 2 or 3.
         this.mainItems[i5] = new Actor(89, 4, 0, characterGrid);
         i5++;
      }
      this.mainItems[i5] = new Actor(28, 4, 0, introScreen);
      Actor[] items = this.mainItems;
      int i6 = i5 + 1;
      items[i6] = new Actor(34, 1024, 0, null);
      int i7 = i6 + 1;
      this.mainItems[i7] = new Actor(30, 1, 0, null);
      // The count passed is the last filled index plus one, so trailing unused array slots are
      // excluded from navigation.
      backMenu = new Actor(7, this.mainItems, i7 + 1, 0);
      currentScreen = backMenu;
      menuScrolled = false;
      menuAnimated = false;
      pauseItems = new Actor[5];
      pauseItems[0] = new Actor(99, 2, 0, null);
      pauseItems[1] = new Actor(103, 65536, 0, null);
      pauseItems[2] = new Actor(287, 2048, 0, null);
      pauseItems[3] = new Actor(28, 4, 0, introScreen);
      pauseItems[4] = new Actor(101, 262144, 0, null);
      activeSprite = new Actor(104, pauseItems, 5, 0);
   }

   private void startLoading() {
      frameReady = false;
      inputLocked = false;
      updateFrame();
      pendingState = -1;
      pendingAction = -1;
      eventFlags = 0;
      hintTextId = 0;
      // Hint rotation: mode 0 skips hint 2, and hint 3 is shown only on one of the three unlock
      // tracks, otherwise hint 4 is used instead.
      if (level.altitudeOffset == 0 && hintIndex == 2) {
         hintIndex = 3;
      }
      if (hintIndex == 3 && level.childCount != codeA && level.childCount != codeB && level.childCount != codeC) {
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
      Thread thread = new Thread(new Actor(this, false, false, false, false, false, false, false));
      thread.setPriority(10);
      thread.start();
   }

   private void increaseVolume() {
      // Only acts when the selected entry is the volume slider (flag 0x800). Volume is kept in
      // 0..5 and stored in the profile on every press, even at the limit.
      if ((currentScreen.children[currentScreen.colorBlue].colliderRadius & 0x800) != 0) {
         if (pendingCount < 5) {
            pendingCount++;
            boolean on;
            if (pendingCount > 0) {
               on = true;
            } else {
               on = false;
            }
            soundOn = on;
            setAnimating(pendingCount);
            setMuted(false);
         }
         player.airTime = pendingCount;
         player.save();
         // With setting 0x1000 a short effect previews the new level; otherwise the sample sound
         // plays only when volume is above zero.
         if ((stateFlags & 0x1000) == 4096) {
            if (pendingCount > 0 && pendingCount > 0) {
               resetChannel(403);
            }
         } else if (pendingCount > 0) {
            setChannel(397, true);
         }
         saveConfig();
      }
      // Menus with flags 2 shift the slider graphic; increase and decrease move it by 5 in
      // opposite directions.
      if (currentScreen.colorRed == 2) {
         sliderOffset -= 5;
      }
   }

   private void decreaseVolume() {
      if ((currentScreen.children[currentScreen.colorBlue].colliderRadius & 0x800) != 0) {
         int previous = this.pendingCount;
         if (this.pendingCount > 0) {
            this.pendingCount--;
            boolean on;
            if (this.pendingCount <= 0) {
               on = false;
            } else {
               on = true;
            }
            soundOn = on;
            setAnimating(this.pendingCount);
            setMuted(false);
         }
         // Muting happens only on the transition to zero, not on repeated presses at zero.
         if (previous > 0 && this.pendingCount == 0) {
            activeNode.stopTrack();
         }
         if (this.pendingCount > 0) {
            if ((stateFlags & 0x1000) == 4096) {
               if (this.pendingCount > 0) {
                  resetChannel(403);
               }
            } else {
               setChannel(397, true);
            }
         }
         player.airTime = this.pendingCount;
         player.save();
         saveConfig();
      }
      if (currentScreen.colorRed == 2) {
         sliderOffset += 5;
      }
   }

   private void handlePause(boolean resuming) {
      cursorX2 = 0;
      cursorY = 0;
      if (!resuming) {
         // With setting 0x2000 and outside states 3, 5, 6 and active race stages, the pause key
         // returns to the main menu instead of showing the pause menu. On an exception the game
         // cleans up and shows the end-of-session ad once; isEndInstanceRunning guards against
         // showing it twice.
         if ((stateFlags & 0x2000) != 0 && gameState != 3 && (gameState != 4 || gameState == 4 && raceStage == 0) && gameState != 5 && gameState != 6) {
            try {
               cursorX2 = 0;
               cursorY = 0;
               if ((stateFlags & 0x2000) != 0) {
                  try {
                     resetToMenu();
                  } catch (Exception e) {}
               }
               activeSprite.colorBlue = 0;
               return;
            } catch (Exception e) {
               tick();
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
         if ((stateFlags & 0x1000) == 0 && ((stateFlags & 0x4000) == 0 || loadPhase <= 2)) {
            if ((stateFlags & 0x4000) != 0 && loadPhase == 1) {
               hasSave = true;
               return;
            }
         } else if (currentScreen.colorRed != 25 && currentScreen.colorRed != 24 && currentScreen.colorRed != 20 && currentScreen.colorRed != 21 && currentScreen.colorRed != 22 && loadPhase != 6 && introStage != 1) {
            busy3 = true;
            return;
         }
      }
   }

   private void handleKeys(int keys) {
      if (gameState != 1) {
         if (gameState == 3) {
            // Menu keys are ignored until splashProgress reaches 400.
            if (flags >= 400) {
               // Mask 0x80 and 0x40 are the two soft keys; in pauseMode 4 either one just leaves
               // that mode, 0x40 also clearing the pause choice.
               if (gameMode2 == 4 && (keys & 0x80) == 128) {
                  gameMode2 = 0;
               } else if (gameMode2 == 4 && (keys & 0x40) == 64) {
                  gameMode2 = 0;
                  nextState = 0;
               } else if ((keys & 0x40) == 64 && currentScreen == activeSprite) {
                  nextState = 2;
               } else if (currentScreen == activeSprite && ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152)) {
                  switch (currentScreen.colorBlue) {
                     case 0:
                        nextState = 2;
                        break;
                     case 1:
                        showMenuEntry(102);
                        nextState = 3;
                        break;
                     case 3:
                        handleKey(keys);
                        break;
                     case 4:
                        showMenuEntry(100);
                        nextState = 1;
                        break;
                     default:
                        break;
                  }
               } else {
                  handleKey(keys);
               }
            }
         } else if (gameState == 7) {
            if ((keys & 0x80) != 128) {
               if ((keys & 0x40) == 64 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                  setGameState(0);
               }
            } else {
               try {
                  updateFrame();
                  resetToMenu();
               } catch (Exception e) {}
            }
         }
      } else {
         cursorY = 0;
         if ((keys & 0x80) == 128) {
            updateFrame();
            resetToMenu();
         } else {
            eventFlags |= keys;
         }
      }
      // Race states 4-6 forward keys to race handling after the menu logic above.
      if (gameState == 4 || gameState == 5 || gameState == 6) {
         processInput(keys);
      }
   }

   private void update(int delta) {
      if (!busy3 && currentScreen != null) {
         int noSave;
         if (!checkGhostSave()) {
            noSave = 1;
         } else {
            noSave = 0;
         }
         // With no saved game the yes/no prompt is answered automatically with entry 1.
         if (currentScreen == menuScreen && noSave != 0) {
            currentScreen.colorBlue = 1;
            processAction();
            return;
         }
         // In demo mode the name screen (title 6) gets the default "Player" name; the name array
         // needs room for 7 chars including the terminator.
         if (currentScreen.nodeType == 6 && checkDemoMode()) {
            try {
               int i1;
               // fill in the default player name, terminated by a null char
               for (i1 = 0; i1 < "Player".length(); i1++) {
                  player.charBuffer[i1] = "Player".charAt(i1);
               }
               player.charBuffer[i1] = '\0';
               processAction();
               return;
            } catch (Exception e) {}
         } else {
            elapsedTime += delta;
            this.frameDelta = delta;
            // scrollOffset decays toward zero by delta per frame from either sign, snapping to
            // zero once within delta.
            if (pendingAction3 <= delta) {
               if (pendingAction3 < -delta) {
                  pendingAction3 += delta;
               } else {
                  pendingAction3 = 0;
               }
            } else {
               pendingAction3 -= delta;
            }
            // animPhase advances in 12-bit fixed point, 4096 per millisecond.
            previewRotation += delta << 12;
            // The intro stage ends after 10 seconds of elapsed time.
            if (introStage == 1 && elapsedTime >= 10000) {
               releaseImage2(136);
               introStage++;
               initMainMenu();
               return;
            }
            if (introStage == 3) {
               if (introSoundPending) {
                  setChannel(291, true);
                  introSoundPending = false;
               }
               titleScroll += delta >> 1;
               // A pending menu transition applies only after the 2000 ms deadline set while
               // outside intro stage 3. Menus flagged 7 carry their selection over, menus flagged
               // 9 restore the profile's last index.
               if (transitionPending && transitionReady && transitionDeadline < elapsedTime && nextMenu != null) {
                  nextMenu.colorBlue = 0;
                  menuEnterTime = currentTime;
                  if (currentScreen.colorRed == 7) {
                     nextMenu.select(currentScreen.colorBlue, false, false, false);
                  }
                  if (currentScreen.colorRed == 9) {
                     int lastIndex = player.dragX;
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
            if (currentScreen.colorRed == 8) {
               // move the map view towards the selected track's position
               int i1 = pathPoints[currentScreen.colorBlue << 1];
               // trackPositions holds x,y pairs in 16.16 fixed point; y is offset by 4 units
               // (262144). Each frame moves delta/512 of the remaining distance, e.g. delta 32
               // covers 1/16 of the gap.
               int i2 = delta * (pathPoints[(currentScreen.colorBlue << 1) + 1] - 262144 - cameraPitch) >> 9;
               int i3 = delta * (i1 - cameraYaw) >> 9;
               int abs;
               if (Math.abs(i2) <= Math.abs(i3)) {
                  abs = Math.abs(i3);
               } else {
                  abs = Math.abs(i2);
               }
               // Zoom follows movement speed and eases back toward 1000 by 1/16 per frame.
               cameraZoom += delta * (abs >> 15) - (cameraZoom - 1000) >> 4;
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
                  cameraYaw += i5;
               }
               if (Math.abs(i4) > 200) {
                  cameraPitch += i4;
               }
            }
            if (gameMode2 < 3) {
               if (!countingDown) {
                  cursorY += delta;
                  if (gameMode2 != 1) {
                     // Held direction keys auto-repeat after 400 ms; the repeated action resets
                     // the timer inside the called method.
                     if (cursorY > 400) {
                        byte keys = this.cursorX2;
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
                  } else if (cursorY > 100) {
                     cursorY = 0;
                     if (((this.cursorX2 & 1) == 1 || (this.cursorX2 & 0x40000) == 262144) && countdownStep > 0) {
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
                        handleKey(0);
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
      if (!busy2 && (pendingAction3 == 0 || currentScreen != backMenu)) {
         if ((currentScreen == backMenu || currentScreen == optionsMenu) && cursorX2 == 2) {
            if (currentScreen != backMenu) {
               if (currentScreen == optionsMenu) {
                  int i = pathPoints[currentScreen.colorBlue << 1] >> 16;
                  int i1 = pathPoints[(currentScreen.colorBlue << 1) + 1] - 262144;
                  // On the track map, a held key only moves on once the map has reached the
                  // current track's position.
                  if (cameraYaw >> 16 != i || cameraPitch >> 16 != i1 >> 16) {
                     return;
                  }
                  cursorY = 0;
               }
            } else {
               if (cursorY < 400) {
                  return;
               }
               cursorY = 0;
            }
         }
         int found = 0;
         if (currentScreen == backMenu && currentScreen.children[currentScreen.colorBlue].audioEnabled) {
            pendingAction3 = 250;
         }
         // advance to the next selectable entry, wrapping around
         do {
            currentScreen.colorBlue++;
            if (currentScreen.colorBlue >= currentScreen.childCount) {
               currentScreen.colorBlue = 0;
            }
            // An entry is selectable only if its flags are non-zero and it is enabled; track menus
            // accept disabled entries. If no child qualifies this loop never ends, so every menu
            // reached here must hold at least one entry with non-zero flags that is enabled or
            // sits in a track menu.
            if (currentScreen.children[currentScreen.colorBlue].colliderRadius != 0 && (currentScreen.children[currentScreen.colorBlue].audioEnabled || currentScreen == optionsMenu || currentScreen == animHead)) {
               found = 1;
            }
         } while (found == 0);
         enterCurrentScreen();
      }
   }

   private void selectPrevious() {
      if (!busy2 && (pendingAction3 == 0 || currentScreen != backMenu)) {
         if ((currentScreen == backMenu || currentScreen == optionsMenu) && cursorX2 == 1) {
            if (currentScreen != backMenu) {
               if (currentScreen == optionsMenu) {
                  int i = pathPoints[currentScreen.colorBlue << 1] >> 16;
                  int i1 = pathPoints[(currentScreen.colorBlue << 1) + 1] - 262144;
                  if (cameraYaw >> 16 != i || cameraPitch >> 16 != i1 >> 16) {
                     return;
                  }
                  cursorY = 0;
               }
            } else {
               if (cursorY < 400) {
                  return;
               }
               cursorY = 0;
            }
         }
         pendingAction3 = -250;
         int found = 0;
         // step back to the previous selectable entry, wrapping around
         do {
            currentScreen.colorBlue--;
            if (currentScreen.colorBlue < 0) {
               currentScreen.colorBlue = currentScreen.childCount - 1;
            }
            // Same selectability rule as selectNext; a menu with no qualifying entry would spin
            // here forever.
            if (currentScreen.children[currentScreen.colorBlue].colliderRadius != 0 && (currentScreen.children[currentScreen.colorBlue].audioEnabled || currentScreen == optionsMenu || currentScreen == animHead)) {
               found = 1;
            }
         } while (found == 0);
         enterCurrentScreen();
      }
   }
	// ---- from GameCanvas.7.java ----

    public volatile int runState;
    volatile int inputState;
    protected int baseX;
    protected int baseY;
    private int frameDelay;
    private boolean loaded;
    private Transform tempTransform;
    private Transform projectionTransform;
    private Transform auxTransform;
    private boolean resetDone;
    private boolean optionEnabled;
    private Mesh[] sceneMeshes;
    private int displayMode;
    private Image2D[] flashImages;
    private int checkpointCount;
    private int[] checkpoints;
    private int resumeCount;
    private Actor animExtra;
    private Transform sparkTransform;
    private String resourceName;

    private int speed;
    private Mesh[] mapIndicators;
    private Mesh[] mapCrosshairs;
    private boolean busy2;
    private Image2D mapImage;
    private short[] indexData;

    boolean moveBlocked;
    int timer;
    int elapsed;
    int totalCount;
    byte[] layerBytes;
    byte[] maskBytes;
    byte[] pathBytes;
    byte[] zoneBytes;
    byte[] flagBytes;
    byte[] animData;
    int keyMask;
    CompositingMode overlayMode;
    byte[] stepBytes;
    int[] intValues;
    int activeCount;
    byte[] tileBytes;
    byte[] rowBytes;
    byte[] columnBytes;
    byte[] cellBytes;
    byte[] edgeBytes;
    byte[] auxBytes;
    byte[] markBytes;
    int margin;
    int spacing;
    short[] shortValues;
    short[] shortIndices;
    boolean textured;
    Actor[] effectNodes;
    Actor[] markerNodes;
    int groupCounter;
    int[] groupIndexArray;

    private void processSoftKeys()
    {
        busy2 = false;

        //finish name entry before leaving these screens
        if (currentScreen.nextNode == creditsMenu || currentScreen == animHead)
        {
            finishNameEntry();
        }
        if (currentScreen == creditsMenu)
        {
            for (int i = 0; i < 9; i++)
            {
                charBuffer[i] = player.charBuffer[i];
            }
            finishNameEntry();
            // A pending resume returns straight to the game mode screen and skips the normal move
            // to the target screen.
            if (resumeCount > 0)
            {
                resumeCount = 0;
                setCurrentScreen(gameMode);
                return;
            }
        }

        //go to destination screen
        if (currentScreen.nextNode != null)
        {
            speed = 0;
            if (gameMode2 == 2)
            {
                gameMode2 = 0;
            }
            if (currentScreen == gameMode)
            {
                scheduleEvent(player.selectedMode);
                gameMode2 = 0;
            }
            currentScreen.colorBlue = 0;
            setCurrentScreen(currentScreen.nextNode);
            // A new screen opens a 2000 ms window measured from baseTime.
            deadline = baseTime + 2000;
            return;
        }

        //no destination: select the last entry of the back menu
        backMenu.colorBlue = backMenu.childCount - 1;
        currentScreen.children[currentScreen.colorBlue].state = 1;
        showMenuEntry(9);
    }

    private void releaseAll()
    {
        if (loaded)
        {
            // The scene goes first because releaseScene still reads level and the Entity state
            // that are cleared below.
            releaseScene();
            saveConfig();
            smallFont.releaseModel();
            largeFont.releaseModel();
            player = null;
            level = null;
            cameraTransform = null;
            byteMap = null;
            stopEngine();
            releaseImage2(356);
            clearCaches();
            for (int i = 0; i < 353; i += 1)
            {
                if (strings[i] != null)
                {
                    strings[i] = null;
                }
            }
            if (labels != null)
            {
                for (int i = 0; i < 11; i += 1)
                {
                    labels[i] = null;
                }
            }
            System.gc();
            layout = null;
            loaded = false;
            releaseArrays();
            polygonMode = null;
            polygonMode2 = null;
            blendMultiply = null;
            blendAlpha = null;
            blendNormal = null;
            overlayMode = null;
            blendReplace = null;
            blendMode = null;
            blendAdd = null;
            blendDecal = null;
            floatArray = null;
            tempTransform = null;
            projectionTransform = null;
            auxTransform = null;
            floatValues = null;
            background = null;
            camera = null;
            graphics3D = null;
            System.gc();
        }
    }


    private void releaseArrays()
    {
        int i;
        if (this.vertexBuffers != null)
        {
            for (i = 0; i < this.vertexBuffers.length; i++)
            {
                this.vertexBuffers[i] = null;
            }
            this.vertexBuffers = null;
        }
        if (this.vertexArrays != null)
        {
            for (i = 0; i < this.vertexArrays.length; i++)
            {
                this.vertexArrays[i] = null;
            }
            this.vertexArrays = null;
        }
        if (this.stripArray != null)
        {
            this.stripArray = null;
        }
        if (this.appearances != null)
        {
            for (i = 0; i < this.appearances.length; i++)
            {
                this.appearances[i] = null;
            }
            this.appearances = null;
        }
        if (this.appearanceIndex != null)
        {
            this.appearanceIndex = null;
        }
        this.sourceFlags = null;
        this.cellFlags = null;
    }

    private void releaseScene()
    {
        this.inputEnabled = false;
        this.initialized = false;
        int i;
        if ((this.stateFlags & 8192) != 0)
        {
            pauseEngine();
            clearTrackData();
            if (this.sprites != null)
            {
                for (i = 0; i < 4; i++)
                {
                    this.sprites[i] = null;
                }
            }
            if (this.flashImages != null)
            {
                this.flashImages[0] = null;
                this.flashImages[1] = null;
                this.flashImages = null;
            }
            if (this.cars != null)
            {
                for (i = 0; i < 4; i++)
                {
                    if (this.cars[i] != null)
                    {
                        this.cars[i].releaseArrays();
                        this.cars[i] = null;
                    }
                }
            }
            if (this.activeRacers != null)
            {
                for (i = 0; i < 1; i++)
                {
                    if (this.activeRacers[i] != null)
                    {
                        this.activeRacers[i].releaseArrays();
                        this.activeRacers[i] = null;
                    }
                }
            }
            if (this.effectNodes != null)
            {
                for (i = 0; i < 5; i++)
                {
                    this.effectNodes[i] = null;
                }
                this.effectNodes = null;
                this.effectNodes = null;
            }
            if (this.markerNodes != null)
            {
                for (i = 0; i < 5; i++)
                {
                    this.markerNodes[i] = null;
                }
                this.markerNodes = null;
                this.markerNodes = null;
            }

            if (this.meshList != null) this.meshList = null;
            if (this.boundingBoxes != null)
            {
                boundingBoxes = null;
                this.boundingBoxes = null;
            }
            System.gc();
            if (this.vertices != null) this.vertices = null;
            if (this.secondVertices != null) this.secondVertices = null;
            System.gc();
            releaseArrays();
            // This uses level, so level must still be set here; releaseAll clears it only after
            // this method returns.
            releaseImage2(level.energy);
            if (level.exitFrame != -1)
            {
                groupCounter = 0;
                if (groupIndexArray != null)
                {
                    groupIndexArray = null;
                    this.groupIndexArray = null;
                }
            }
            if (level.endFrame != -1)
            {
                this.checkpointCount = 0;
                if (checkpoints != null)
                {
                    checkpoints = null;
                    this.checkpoints = null;
                }
            }
            clearEntries();
            if (this.meshes != null)
            {
                for (i = 0; i < this.meshes.length; i++)
                {
                    this.meshes[i] = null;
                }
                this.meshes = null;
            }
            System.gc();
            this.sparkTransform = null;
            if (positions != null)
            {
                positions = null;
            }
            releaseImage2(10);
            releaseImage2(6);
            releaseImage2(2);
            releaseImage2(14);
            releaseImage2(76);
            releaseImage2(66);
            releaseImage2(70);
            releaseImage2(32);
            releaseImage2(56);
            releaseImage2(40);
            stopEngine();
            Actor.clearIntTable();
            Actor.clearShortTable();
            if (cars != null)
            {
                for (i = 0; i < 4; i++)
                {
                    if (cars[i] != null)
                    {
                        cars[i].releaseArrays();
                        cars[i] = null;
                    }
                }
                cars = null;
                cars = null;
            }
            if (activeRacers != null)
            {
                for (i = 0; i < 1; i++)
                {
                    if (activeRacers[0] != null)
                    {
                        activeRacers[0].releaseArrays();
                        activeRacers[0] = null;
                    }
                }
                activeRacers = null;
                activeRacers = null;
            }
            if (animExtra != null)
            {
                animExtra.releaseArrays();
                animExtra = null;
            }
            if (animHolder != null)
            {
                if (animHolder.children3 != null)
                {
                    for (i = 0; i < animHolder.childCount; i += 1)
                    {
                        animHolder.children3[i] = null;
                    }
                }
                animHolder.children3 = null;
                animHolder.childCount = 0;
                if (animHolder.faceNodes != null)
                {
                    for (i = 0; i < animHolder.heading2; i += 1)
                    {
                        animHolder.faceNodes[i] = null;
                    }
                }
                animHolder.faceNodes = null;
                animHolder.heading2 = 0;
                animHolder = null;
                animHolder = null;
            }
            if (animFallback != null)
            {
                animFallback = null;
            }
            if (animCurrent != null)
            {
                animCurrent = null;
            }
            if (layerBytes != null)
            {
                layerBytes = null;
            }
            if (maskBytes != null)
            {
                maskBytes = null;
            }
            if (pathBytes != null)
            {
                pathBytes = null;
            }
            if (zoneBytes != null)
            {
                zoneBytes = null;
            }
            if (flagBytes != null)
            {
                flagBytes = null;
            }
            if (animData != null)
            {
                animData = null;
            }
            if (buttonStates != null)
            {
                buttonStates = null;
            }
            if (tileBytes != null)
            {
                tileBytes = null;
            }
            if (rowBytes != null)
            {
                rowBytes = null;
            }
            if (columnBytes != null)
            {
                columnBytes = null;
            }
            if (cellBytes != null)
            {
                cellBytes = null;
            }
            if (edgeBytes != null)
            {
                edgeBytes = null;
            }
            if (auxBytes != null)
            {
                auxBytes = null;
            }
            if (markBytes != null)
            {
                markBytes = null;
            }
            if (shortValues != null)
            {
                shortValues = null;
            }
            if (shortIndices != null)
            {
                shortIndices = null;
            }
            if (frameBytes != null)
            {
                frameBytes = null;
            }
            if (stepBytes != null)
            {
                stepBytes = null;
            }
            if (intValues != null)
            {
                intValues = null;
            }
            resourceName = null;
            sceneMeshes = null;
            vertexBuffers = null;
            vertexBuffer = null;
            stripArrays = null;
            vertexArrays = null;
            appearances = null;
            stripArray = null;
            System.gc();
            // The loadPhase of 2 is set by both the track teardown and resetScene, but not by the
            // 16384 branch.
            this.loadPhase = 2;
            return;
        }
        if ((this.stateFlags & 4096) != 0)
        {
            resetScene();
            return;
        }
        if ((this.stateFlags & 16384) != 0)
        {
            releaseImage2(254);
            releaseImage2(166);
            releaseImage2(184);
            releaseImage2(220);
            releaseImage2(208);
            releaseImage2(216);
            releaseImage2(188);
            releaseImage2(130);
            releaseImage2(142);
            releaseImage2(124);
            releaseImage2(148);
            releaseImage2(174);
            releaseImage2(270);
        }
    }

    private void resetScene()
    {
        this.currentScreen = null;
        if (this.carPreview != null)
        {
            this.carPreview = null;
            this.carPreview = null;
        }
        if (this.mapMesh != null)
        {
            this.mapMesh = null;
        }
        if (this.markerMeshes != null)
        {
            this.markerMeshes = null;
        }
        if (this.selectedMarkerMeshes != null)
        {
            this.selectedMarkerMeshes = null;
        }
        if (this.locationIconGreen != null)
        {
            this.locationIconGreen = null;
            this.locationIconGreen = null;
        }
        if (this.locationIconRed != null)
        {
            this.locationIconRed = null;
            this.locationIconRed = null;
        }
        this.markerMeshes = null;
        this.mapMesh = null;
        this.locationIconGreen = null;
        this.locationIconRed = null;
        this.menuButtonMesh = null;
        this.menuSelectionMesh = null;
        for (int i = 0; i < 10; i++)
        {
            if (this.hudImages[i] != null)
            {
                this.hudImages[i] = null;
            }
        }
        if (this.locationIconGreen != null)
        {
            this.locationIconGreen = null;
            this.locationIconGreen = null;
        }
        if (this.locationIconRed != null)
        {
            this.locationIconRed = null;
            this.locationIconRed = null;
        }
        releaseImage2(136);
        releaseImage2(230);
        releaseImage2(246);
        releaseImage2(234);
        releaseImage2(238);
        releaseImage2(242);
        releaseImage2(292);
        releaseImage2(284);
        releaseImage2(350);
        releaseImage2(346);
        releaseImage2(342);
        releaseImage2(338);
        releaseImage2(334);
        releaseImage2(330);
        releaseImage2(288);
        releaseImage2(296);
        releaseImage2(280);
        releaseImage2(200);
        releaseImage2(196);
        releaseImage2(204);
        releaseImage2(212);
        releaseImage2(224);
        releaseImage2(192);
        releaseImage2(188);
        releaseImage2(184);
        releaseImage2(310);
        releaseImage2(320);
        releaseImage2(316);
        releaseImage2(306);
        releaseImage2(302);
        releaseImage2(324);
        releaseImage2(254);
        releaseImage2(166);
        releaseImage2(262);
        releaseImage2(258);
        releaseImage2(174);
        releaseImage2(274);
        releaseImage2(160);
        releaseImage2(152);
        releaseImage2(148);
        releaseImage2(156);
        // activeNode is touched only while animating, so it may be null otherwise.
        if (this.animating)
        {
            this.activeNode.stopTrack();
        }
        stopEngine();
        this.resetDone = true;
        this.loadPhase = 2;
        System.gc();
    }

    private void prepareAnimation(int groupId, int animIdx)
    {
        if (animIdx >= this.cars[groupId].segmentCount)
        {
            animIdx = this.cars[groupId].segmentCount - 1;
        }
        this.cars[groupId].active = false;
        frameDelay = 0;
        this.moveBlocked = false;
        this.cars[groupId].placeWheels(animIdx);
        this.cars[groupId].initState();
        this.cars[groupId].placeAt(animIdx);
        this.cars[groupId].speed = 0;
        // The offset places the car half of measure(1) back along its heading, and the angle's low
        // 8 bits are ignored. The product is shifted right 14 bits, so a cosFixed result of 16384
        // with a radius of 20 gives offsetX = -20.
        int radius = this.cars[groupId].getSize(1) >> 1;
        int offsetX = -(Actor.cosFixed(this.cars[groupId].heading2 >> 8) * radius) >> 14;
        int offsetY = -(Actor.sinFixed(this.cars[groupId].heading2 >> 8) * radius) >> 14;
        this.cars[groupId].offsetX = offsetX;
        this.cars[groupId].offsetZ = offsetY;
    }

    protected final int readPackedShort(int resId, int stringIndex)
    {
        stringIndex += 1;
        int offset = (stringIndex >> 1) + resId;
        if ((stringIndex & 1) == 0)
        {
            return (layout[offset] >> 16) & 65535;
        }

        return layout[offset] & 65535;
    }

    protected final void releaseData(int resId)
    {
        int offset = (short) (layout[resId + 1] & 65535);
        int refCount = ((short) (layout[offset] & 65535)) - 1;
        if (refCount == 0)
        {
            int dataIndex = (short) (layout[offset] >> 16);
            rawData[dataIndex] = null;
            System.gc();
        }
        // The high half, which holds the rawData slot, is kept and only the count is rewritten.
        layout[offset] = (layout[offset] & 0xFFFF0000) | refCount;
    }

    protected final void loadImage(int index, boolean loadingLayer)
    {
        try
        {
            int offset = (short) (layout[index + 2] >> 16);
            // the low 16 bits of a layout entry hold its reference count
            int refCount = (short) (layout[offset] & 65535);
            refCount++;
            int stamp = (short) (layout[offset] >> 16);
            int entryId = (short) (layout[offset + 1] & 65535);
            // This is true only when the count was zero before this call, meaning nothing holds
            // the image yet.
            if (0 == refCount - 1)
            {
                String imgName = "/" + Integer.toString(entryId) + ".png";
                images[stamp] = Image.createImage(imgName);
                if (loadingLayer)
                {
                    imgName = "/f/" + Integer.toString(entryId) + ".png";
                    this.images2[stamp] = Image.createImage(imgName);
                }
            }
            // The count is stored even when nothing was loaded, so every call must be matched by a
            // release.
            layout[offset] = (layout[offset] & 0xFFFF0000) | refCount;
        } catch (Throwable throwable)
        {
            // Checked exceptions from image creation leave as unchecked ones, so callers declare
            // nothing.
            throw sneakyThrow(throwable);
        }
    }

    protected final void loadData(int index)
    {
        int offset;
        try
        {
            offset = (short) (layout[index + 1] & 65535);
            int refCount = (short) (layout[offset] & 65535);

            refCount += 1;
            int entryId;

            // The file is read only on the first reference, and later calls only raise the count.
            if (0 == refCount - 1)
            {
                entryId = (short) (layout[offset] >> 16);
                String filename = "/" + Integer.toString(entryId) + ".dat";
                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
                try
                {
                    int sizeCheck = dis.readInt();
                    rawData[entryId] = new byte[sizeCheck];
                    // readFully fails if the file is shorter than its stated length, so the count
                    // is then not raised.
                    dis.readFully(rawData[entryId]);
                } finally
                {
                    dis.close();
                }
            }

            layout[offset] = (layout[offset] & 0xFFFF0000) | refCount;
        } catch (Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }


    private int loadStrings(String[] target, String filename, int count)
    {
        try
        {
            boolean active = true;
            int slot = 0;
            for (int i = 0; i < count; i++)
            {
                target[i] = null;
            }
            System.gc();
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + filename));
            byte[] raw;
            try
            {
                byte[] buffer = Actor.readAll(stream);
                int length = buffer.length;
                // readUTF expects a 2-byte big-endian length before the bytes, so one is added
                // here. For example, a 300-byte file gets the prefix bytes 0x01, 0x2C.
                raw = new byte[length + 2];
                raw[0] = (byte) (length >> 8);
                raw[1] = (byte) length;
                for (int i = 0; i < length; i += 1)
                {
                    raw[i + 2] = buffer[i];
                }
            } finally
            {
                stream.close();
            }

            stream = new DataInputStream(new ByteArrayInputStream(raw));
            try
            {
                String rootString;
                try
                {
                    String rawString = stream.readUTF();
                    rootString = rawString;
                } catch (Exception ex)
                {
                    // If the bytes do not decode as modified UTF-8, the whole text becomes empty.
                    rootString = "";
                }

                boolean first = true;
                int position = 0;
                // Slot 0 starts empty, so the first characters append to "" rather than to null.
                target[0] = "";
                while (active)
                {
                    boolean needsReset2 = (target[slot] == null);
                    if (needsReset2)
                    {
                        target[slot] = "";
                    }
                    if (first)
                    {
                        char value = rootString.charAt(position++);
                        if ((value != '\n') && (value != '\r'))
                        {
                            value = (char) (mapCharCode(value));
                            target[slot] = target[slot] + value;
                        } else if (value == '\n' && ++slot < count)
                        {
                            target[slot] = "";
                        }

                        if (position >= rootString.length())
                        {
                            first = false;
                        }
                    } else
                    {
                        switch (language)
                        {
                            case 0:
                                target[slot++] = "English!";
                                break;
                            case 1:
                                target[slot++] = "French!";
                                break;
                            case 2:
                                target[slot++] = "Italian!";
                                break;
                            case 3:
                                target[slot++] = "German!";
                                break;
                            case 4:
                                target[slot++] = "Spanish!";
                                break;
                            default:
                                target[slot++] = "Random!";
                                break;
                        }
                    }
                    // The loop ends only by filling every slot, so the return value is count
                    // whenever the loop finishes.
                    if (slot >= count)
                    {
                        active = false;
                    }
                }
            } finally
            {
                stream.close();
            }

            System.gc();
            return slot;
        } catch (Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }


    final Mesh[] loadMeshes(String filename, int n)
    {
        Object3D[] objects = null;
        String name = "/" + filename;
        try
        {
            // Ghost variants are cached under a separate key because their textures are replaced.
            // For example, "/car.m3g" and "/car.m3g*ghost*" are two entries.
            String cacheName = name + (this.textured && this.ghostMode ? "*ghost*" : "");
            objects = (Object3D[]) this.meshCache.get(cacheName);
            if (objects == null)
            {
                objects = Actor.load(name);
                if (this.textured && this.ghostMode)
                {
                    // The texture file name is the model name without its extension plus
                    // "_texture.png". For example, "/car.m3g" becomes "/car_texture.png".
                    Image image = Image.createImage(name.substring(0, name.lastIndexOf('.')) + "_texture.png");
                    int width = image.getWidth();
                    int height = image.getHeight();
                    int[] rgb = new int[width * height];
                    image.getRGB(rgb, 0, width, 0, 0, width, height);
                    Actor.toGrayscale(rgb);
                    image = Image.createImage(width, height);
                    image.getGraphics().drawRGB(rgb, 0, width, 0, 0, width, height, false);
                    // 99 is Image2D.RGB, so the tinted image keeps no alpha channel.
                    Image2D image2D = new Image2D(99, image);
                    for (int ix = 0; ix < objects.length; ix++)
                    {
                        if (objects[ix] instanceof Mesh)
                        {
                            Mesh mesh = (Mesh) objects[ix];
                            int submeshCount = mesh.getSubmeshCount();
                            for (int iy = 0; iy < submeshCount; iy++)
                            {
                                // Every submesh must have an appearance with a texture in unit 0
                                // here; the ghost image replaces the one loaded from the file.
                                mesh.getAppearance(iy).getTexture(0).setImage(image2D);
                            }
                        }
                    }
                }
                this.meshCache.put(cacheName, objects);
            }
        } catch (IOException ioException)
        {
        }


        int count = 0;

        int counter = 0;
        // The objects are counted first so the result array has exactly the size of the meshes
        // found.
        for (int i = 0; i < objects.length; i++)
        {
            if (objects[i] instanceof Mesh)
            {
                ++count;
            }
        }

        Mesh[] meshes = new Mesh[count];
        for (int i = 0; i < objects.length; i++)
        {
            if (objects[i] instanceof Mesh)
            {
                meshes[counter] = (Mesh) objects[i];
                counter++;
            }
        }
        return meshes;
    }

    private Texture2D[] loadTextures(int stringIndex, int textureCount, int[] scalingFactors)
    {
        Texture2D[] textures;
        textures = new Texture2D[textureCount];

        this.sourceFlags = new short[textureCount];
        for (int i = 0; i < textureCount; i++)
        {
            scalingFactors[i << 2] = 0;
            scalingFactors[(i << 2) + 1] = 0;
            byte[] buffer = this.rawData[stringIndex];
            // each name is stored as a length byte followed by its characters
            int length = buffer[this.counter] & 255;
            int start = this.counter + 1;
            char[] array = new char[length];
            // The counter moves on before the characters are copied, so the next name starts right
            // after this one's bytes. For example, a name of length 9 at position 0 moves the
            // counter to 10.
            this.counter += length + 1;
            int j;
            for (j = 0; j < length; j++)
            {
                array[j] = (char) (buffer[start + j] & 255);
            }

            // The second character sets the low two bits of the flags: S gives 2, M gives 3, G
            // gives 1, and A or anything else gives 0. Names must be at least 3 characters long,
            // because array[2] is read next.
            switch (array[1])
            {
                case 'a':
                case 'A':
                    this.sourceFlags[i] = (short) (this.sourceFlags[i]);
                    break;
                case 'S':
                case 's':
                    this.sourceFlags[i] = (short) (this.sourceFlags[i] | 2);
                    break;
                case 'M':
                case 'm':
                    this.sourceFlags[i] = (short) (this.sourceFlags[i] | 3);
                    break;
                case 'G':
                case 'g':
                    this.sourceFlags[i] = (short) (this.sourceFlags[i] | 1);
                    break;
                default:
                    this.sourceFlags[i] = (short) (this.sourceFlags[i]);
            }
            switch (array[2])
            {
                case 'W':
                case 'w':
                    // A W or w in the third character adds bit 256 on top of the low bits.
                    this.sourceFlags[i] = (short) (this.sourceFlags[i] | 256);
            }

            String filename = new String(array);
            // "black.png" gets no texture, so its slot in the result stays null and callers must
            // accept null entries.
            if (!filename.equals("black.png"))
            {
                byte[] imageData = Actor.loadResource("/" + filename);
                Image image;
                try {
                    image = Image.createImage(imageData, 0, imageData.length);
                } catch (Exception e) {
                    image = null;
                }
                // RGBA (100) when the PNG bytes show transparency, RGB (99) otherwise.
                Image2D image2D = new Image2D(Actor.hasTransparency(imageData, 0) ? 100 : 99, image);
                Texture2D texture = new Texture2D(image2D);
                // These are the M3G constants for base-level mipmapping with nearest image
                // filtering, REPEAT wrapping on both axes, and REPLACE blending.
                texture.setFiltering(208, 210);
                texture.setWrapping(241, 241);
                texture.setBlending(228);
                textures[i] = texture;
            }
        }

        return textures;
    }
	// ---- from GameCanvas.8.java ----

    byte[] byteArrayT;
    short vertices[];    
    private int spawnX;
    private int averageEdgeLength;
    private int extraCount;
    private int primaryCount;
    private int randomVariant;

    private void loadVertexData(int index, int secondIndex) {
        int arrayIndex = this.readIndex(index);
        this.spawnX = this.readShort(arrayIndex);
        int offset = arrayIndex;
        // The buffer must hold 5 shorts per vertex, matching the stride used by the length loop.
        this.vertices = new short[this.spawnX * 5];
        this.initVertexData(this.vertices, this.spawnX, offset);
        short[] array = this.vertices;
        int count = this.spawnX;
        int totalLength = 0;
        for (int i = 0; i < count; ++i) {
            // Each vertex is 5 shorts with x,y first. Only the count-1 consecutive pairs form
            // segments, so the last vertex adds no length.
            if (i + 1 < count) {
                int next = (i + 1) * 5;
                int dx = array[i * 5] - array[next];
                int dy = array[i * 5 + 1] - array[next + 1];
                if (dx < 0) {
                    dx = -dx;
                }
                if (dy < 0) {
                    dy = -dy;
                }
                int max;
                if (dx < dy) {
                    max = dy;
                    dy = dx;
                }
                else {
                    max = dx;
                }
                // integer approximation of the segment length
                int distance = max * 1007 + dy * 441;
                // The correction only applies when the shorter side is more than 1/16 of the
                // longer one. For nearly axis-aligned segments the plain sum is already close.
                if (max < dy << 4) {
                    distance -= max * 40;
                }
                totalLength += distance + 512 >> 10;
            }
        }
        // This throws when the vertex count is zero.
        this.averageEdgeLength = totalLength / count;
        this.updateVertexData(this.vertices, this.spawnX);
        this.releaseData(index);
        if (secondIndex != -1) {
            offset = this.readIndex(secondIndex);
            this.secondVertexCount = this.readShort(offset);
            int secondOffset = offset;
            this.secondVertices = new short[this.secondVertexCount * 5];
            this.initVertexData(this.secondVertices, this.secondVertexCount, secondOffset);
            this.updateVertexData(this.secondVertices, this.secondVertexCount);
        }
        // Differences are shifted down by 8 before squaring so that the sum of squares stays
        // within int range.
        int radiusX = this.vertices[0] - this.vertices[4] >> 8;
        int radiusY = this.vertices[1] - this.vertices[5] >> 8;
        this.baseRadius = (int)Actor.fastSqrt((float)(radiusX * radiusX + radiusY * radiusY));
    }
    
    private void loadModel(String string, int boxIndex) {
        if (boxIndex != -1 && string != null) {
            if (this.meshList != null) {
                this.meshList = null;
            }
            if (this.boundingBoxes != null) {
                this.boundingBoxes = null;
            }
            this.meshList = this.loadMeshes(string, 0);
            int n = this.readIndex(boxIndex);
            this.boundingBoxCount = this.readChar(n);
            // Each box takes 7 ints: minX, maxX, minY, maxY, centre X, centre Y and squared
            // extent. Bounds are scaled by 8 when read.
            this.boundingBoxes = new int[this.boundingBoxCount * 7];
            for (int i = 0; i < this.boundingBoxCount; ++i) {
                // The read order minX, maxX, minY, maxY must match the stored record layout.
                int minX = this.readShort(n) << 3;
                int maxX = this.readShort(n) << 3;
                int minY = this.readShort(n) << 3;
                int maxY = this.readShort(n) << 3;
                this.boundingBoxes[i * 7] = minX;
                this.boundingBoxes[i * 7 + 1] = maxX;
                this.boundingBoxes[i * 7 + 2] = minY;
                this.boundingBoxes[i * 7 + 3] = maxY;
                this.boundingBoxes[i * 7 + 4] = maxX + minX >> 1;
                this.boundingBoxes[i * 7 + 5] = maxY + minY >> 1;
                // The extent is shifted down by 8 before squaring so the product cannot overflow
                // int.
                this.boundingBoxes[i * 7 + 6] = (maxX - minX >> 8) * (maxX - minX >> 8) + (maxY - minY >> 8) * (maxY - minY >> 8);
            }
            this.releaseData(boxIndex);
        }
    }
    
    private void loadEntries(int index) {
        this.entryCount = 0;
        this.extraCount = 0;
        this.primaryCount = 0;
        if (index != -1) {
            this.primaryCount = this.readShort(this.readIndex(index));
            this.releaseData(index);
        }
        // extraCount is still 0 here, so only an empty primary count clears the arrays and
        // returns.
        if (this.primaryCount == 0 && this.extraCount == 0) {
            this.entryIds = null;
            this.entryColors = null;
            this.edgeIndices = null;
            return;
        }
        this.entryCount = this.primaryCount + this.extraCount;
        this.entryIds = new short[this.entryCount];
        this.entryColors = new int[this.entryCount << 2];
        this.edgeIndices = new short[this.entryCount];
        // The mask gives 0..3, and 3 is clamped to 2, so variant 2 comes up twice as often as 0 or
        // 1.
        this.randomVariant = this.random.nextInt() & 0x3;
        if (this.randomVariant > 2) {
            this.randomVariant = 2;
        }
        if (this.primaryCount > 0) {
            int written = 0;
            int read = 0;
            // The resource is reopened from its start, and the leading count short is read again
            // only to skip it.
            int arrayIndex = this.readIndex(index);
            this.readShort(arrayIndex);
            while (read < this.entryCount) {
                short entryId = this.readShort(arrayIndex);
                this.entryIds[written] = entryId;
                // four little-endian 32-bit values per entry
                int word0 = this.readChar(arrayIndex) | this.readChar(arrayIndex) << 8 | this.readChar(arrayIndex) << 16 | this.readChar(arrayIndex) << 24;
                int word1 = this.readChar(arrayIndex) | this.readChar(arrayIndex) << 8 | this.readChar(arrayIndex) << 16 | this.readChar(arrayIndex) << 24;
                int word2 = this.readChar(arrayIndex) | this.readChar(arrayIndex) << 8 | this.readChar(arrayIndex) << 16 | this.readChar(arrayIndex) << 24;
                int word3 = this.readChar(arrayIndex) | this.readChar(arrayIndex) << 8 | this.readChar(arrayIndex) << 16 | this.readChar(arrayIndex) << 24;
                this.entryColors[written << 2] = word0;
                this.entryColors[(written << 2) + 1] = word2;
                this.entryColors[(written << 2) + 2] = word1;
                this.entryColors[(written << 2) + 3] = word3;
                ++read;
                this.edgeIndices[written] = -1;
                ++written;
            }
            this.entryCount = written;
            // The counts read from the file are replaced by per-level values indexed by
            // level.buildCount. That index must be within both tables.
            this.primaryCount = this.primaryCounts[this.level.animIndex];
            this.extraCount = this.extraCounts[this.level.animIndex];
            // This consumes the trailing short after the records before the resource is released.
            this.readShort(arrayIndex);
            this.releaseData(index);
        }
        this.colorValues = new int[1];
        for (int i = 0; i < 1; ++i) {
            this.colorValues[i] = -1;
        }
        this.entryDistances = new int[this.entryCount];
    }
	// ---- from GameCanvas.9.java ----


    Actor[] sortedActors, actorPool;
    int lapCounter;
    private int lastDelta;
    private int blinkDuration;
    private int blinkTimer;
    private int phaseFlags, phaseTimer, checkpointIndex, scoringMode, lastDistance, overtimeAccum;
    boolean debugMode;
    int counterM;
    int gridIndex;


    /**
     * Advances one frame of the race by delta milliseconds. It runs the actors, the path
     * followers, the replay recorder, particles, ranking and the mode rules, then moves the clock
     * and the camera. Everything that compares against clock in this pass sees the value from
     * before this frame is added.
     */
    private void updatePhysics(int delta) {
        if (dismissed) {
            resetToMenu();
            dismissed = false;
        }
        particleTick += delta;
        // The step is capped at 200 ms so that a long stall cannot push actors through walls in
        // one jump. particleTick is updated before this cap, so it still gets the full elapsed
        // time.
        if (delta > 200) {
            delta = 200;
        }
        counterM -= delta;
        if (counterM < 0) {
            counterM = 0;
        }
        if (frameCounter > 0) {
            // While frameCounter runs, the whole simulation goes at a third of the speed. For
            // example, 60 ms becomes 20 ms, and the counter itself also counts down by the reduced
            // step.
            delta /= 3;
            frameCounter -= delta;
            if (frameCounter < 0) {
                frameCounter = 0;
            }
            applyCameraPreset();
        }
        // A pending 0x10000 event toggles loadStage between 0 and 1, but only once clock has
        // passed 10100. Before that it resets loadStage to 0. The bit is cleared here, so each
        // event is handled only once.
        if ((eventFlags & 0x10000) == 65536) {
            if (clock > 10100) {
                loadStage++;
                if (loadStage >= 2) {
                    loadStage = 0;
                }
            } else {
                loadStage = 0;
            }
            applyCameraPreset();
            eventFlags &= ~0x10000;
        }
        // A zero step skips all motion, which also keeps the 65536 / delta division from dividing
        // by zero. For example, delta 40 gives invDelta 1638, the inverse step in 16.16 fixed
        // point.
        if (delta != 0) {
            int pass = 1;
            
            int invDelta = 65536 / delta;
            // insertion sort of the actors by their sort key
            while (pass < 5) {
                int pos = pass;
                int key = sortedActors[pass].alpha;
                Actor current = sortedActors[pass];
                while (sortedActors[pos - 1].alpha > key) {
                    sortedActors[pos] = sortedActors[pos - 1];
                    // Stopping at 0 keeps the pos - 1 lookup inside the array.
                    if (--pos <= 0) {
                        break;
                    }
                }
                pass++;
                sortedActors[pos] = current;
            }
            if(!level.active2){
	            if (entryCount != 0) {
	                int slot = 0;
	                // store the active slot's state back into its entry
	                for(int j=0; j<1; j++){
		                // colorValues[0] holds the entry index that slot 0 currently shows. Each
		                // entry uses four ints (x, y, z, angle), so the index is shifted left by
		                // 2. A negative index means the slot holds no entry and nothing is written
		                // back.
		                int off = colorValues[0] << 2;
		                if (off >= 0) {
		                    // off >> 2 turns the int offset back into the entry index, so
		                    // edgeIndices stays one value per entry.
		                    edgeIndices[off >> 2] = activeRacers[0].wheels[0].firstEdgeNode;
		                    entryColors[off] = activeRacers[0].posX;
		                    int[] colors = entryColors;
		                    int next = off + 1;
		                    colors[next] = activeRacers[0].posY;
		                    int next2 = next + 1;
		                    entryColors[next2] = activeRacers[0].altitude;
		                    entryColors[next2 + 1] = activeRacers[0].heading2;
		                }
	                }
	                // bring a nearby entry into the active slot
	                for (int j = 0; j < entryCount; j++) {
	                    int off = j << 2;
	                    int next = off + 1;
	                    // Both differences are shifted down by 8 before squaring so the product
	                    // stays inside an int. The limit of 4096 means a radius of 64 after the
	                    // shift, which is 16384 raw units.
	                    int dist = (entryColors[off] - cars[0].posX >> 8) * (entryColors[off] - cars[0].posX >> 8) + (entryColors[next] - cars[0].posY >> 8) * (entryColors[next] - cars[0].posY >> 8);
	                    entryDistances[j] = dist;
	                    // Only one slot exists, so only the first close entry with an id of at
	                    // least primaryCount is brought in. Entries further on in the loop still
	                    // get their distance stored.
	                    if (entryDistances[j] < 4096 && entryIds[j] >= primaryCount && slot < 1) {
	                        activeRacers[slot].posX = entryColors[off];
	                        activeRacers[slot].posY = entryColors[next];
	                        activeRacers[slot].altitude = entryColors[off + 2];
	                        activeRacers[slot].heading2 = entryColors[off + 3];
	                        activeRacers[slot].deltaU = 0;
	                        activeRacers[slot].deltaV = 0;
	                        activeRacers[slot].chargeLevel = entryIds[j];
	                        activeRacers[slot].velX = 0;
	                        activeRacers[slot].componentCount = 0;
	                        activeRacers[slot].gravity = 0;
	                        activeRacers[slot].countdown = 0;
	                        activeRacers[slot].colorGreen = 0;
	                        activeRacers[slot].speed = 0;
	                        activeRacers[slot].finished = false;
	                        activeRacers[slot].disabled = false;
	                        Actor racer = activeRacers[slot];
	                        short id = entryIds[j];
	                        short first;
	                        // Ids from primaryCount to primaryCount + extraCount index the
	                        // per-theme tables. Ids outside that range get 0, and a theme outside
	                        // 0 to 5 gets -1.
	                        if (id - primaryCount <= extraCount) {
	                            if (id - primaryCount >= 0) {
	                                switch (level.animIndex) {
		                                // These tables hold two shorts per id, so the index is
		                                // doubled. For example, id - primaryCount = 3 reads
		                                // elements 6 and 7.
		                                case 0: first = tableB[id - primaryCount << 1];
		                                    break;
		                                case 1: first = tableD[id - primaryCount << 1];
		                                    break;
		                                case 2: first = tableF[id - primaryCount << 1];
		                                    break;
		                                case 3: first = tableH[id - primaryCount << 1];
		                                    break;
		                                case 4: first = tableJ[id - primaryCount << 1];
		                                    break;
		                                case 5: first = tableL[id - primaryCount << 1];
		                                    break;
	                                    default: first = -1;
	                                        break;
	                                }
	                            } else {
	                                first = 0;
	                            }
	                        } else {
	                            first = 0;
	                        }
	                        racer.fadeTimer = first;
	                        Actor racer2 = activeRacers[slot];
	                        short second;
	                        if (id - primaryCount <= extraCount) {
	                            if (id - primaryCount >= 0) {
	                                switch (level.animIndex) {
		                                case 0: second = tableB[(id - primaryCount << 1) + 1];
		                                    break;
		                                case 1: second = tableD[(id - primaryCount << 1) + 1];
		                                    break;
		                                case 2: second = tableF[(id - primaryCount << 1) + 1];
		                                    break;
		                                case 3: second = tableH[(id - primaryCount << 1) + 1];
		                                    break;
		                                case 4: second = tableJ[(id - primaryCount << 1) + 1];
		                                    break;
		                                case 5: second = tableL[(id - primaryCount << 1) + 1];
		                                    break;
	                                    default: second = -1;
	                                        break;
	                                }
	                            } else {
	                                second = 0;
	                            }
	                        } else {
	                            second = 0;
	                        }
	                        racer2.radiusB = second;
	                        Actor racer3 = activeRacers[slot];
	                        short third;
	                        if (id - primaryCount <= extraCount) {
	                            if (id - primaryCount >= 0) {
	                                switch (level.animIndex) {
		                                // This group of tables holds one short per id, so the
		                                // index is not doubled.
		                                case 0: third = tableA[id - primaryCount];
		                                    break;
		                                case 1: third = tableC[id - primaryCount];
		                                    break;
		                                case 2: third = tableE[id - primaryCount];
		                                    break;
		                                case 3: third = tableG[id - primaryCount];
		                                    break;
		                                case 4: third = tableI[id - primaryCount];
		                                    break;
		                                case 5: third = tableK[id - primaryCount];
		                                    break;
	                                    default: third = -1;
	                                        break;
	                                }
	                            } else {
	                                third = 0;
	                            }
	                        } else {
	                            third = 0;
	                        }
	                        racer3.accelRate = third;
	                        // An entry with edge index -1 has no stored material, so the wheels
	                        // fall back to their default.
	                        if (edgeIndices[j] != -1) {
	                            activeRacers[slot].wheels[0].firstEdgeNode = edgeIndices[j];
	                            activeRacers[slot].wheels[1].firstEdgeNode = edgeIndices[j];
	                            activeRacers[slot].wheels[2].firstEdgeNode = edgeIndices[j];
	                            activeRacers[slot].wheels[3].firstEdgeNode = edgeIndices[j];
	                        } else {
	                            activeRacers[slot].wheels[0].initState();
	                            activeRacers[slot].wheels[1].initState();
	                            activeRacers[slot].wheels[2].initState();
	                            activeRacers[slot].wheels[3].initState();
	                        }
	                        // A single fixed step of 1024 with inverse 64 (65536 / 1024) settles
	                        // the placed actor before it joins the frame.
	                        activeRacers[slot].simulate(1024, 64);
	                        activeRacers[slot].ageFrames = 1;
	                        char[][][] time = activeRacers[slot].cellBuf;
	                        // Remembering which entry fills the slot lets the next frame write its
	                        // state back to that same entry.
	                        colorValues[slot] = j;
	                        slot++;
	                        
	                    }
	                    
	                }
	                // Any slot left unfilled is disabled so it takes no part in collision or
	                // drawing.
	                for (; slot < 1; slot++) {
	                    activeRacers[slot].finished = true;
	                }
	               
	            }
            }
            for (int index = 0; index < 5; index++) {
                Actor racer = actorPool[index];
                // focusDistance is a Manhattan distance to the canvas focus. Low-detail actors
                // report a quarter of it.
                racer.distToTarget = Math.abs(racer.posX - racer.game.cameraX) + Math.abs(racer.posY - racer.game.cameraZ);
                if (racer.airborne3) {
                    racer.distToTarget >>= 2;
                }
                racer.deltaU += racer.countdown * delta;
                racer.deltaV += racer.colorGreen * delta;
                // Actors with controlType below 2 turn at half the rate about Z.
                if (racer.contactStrength < 2){
                    racer.heading2 += racer.speed * delta >> 1;
                }else{
                    racer.heading2 += racer.speed * delta;
                }
                
                if (0!=0) {
                    racer.ammoReserve += racer.countdown * delta;
                    racer.coinCount += racer.speed * delta;
                    if (Math.abs(racer.ammoReserve) <= Math.abs(16777216)) {
                        if (Math.abs(racer.ammoReserve) <= Math.abs(6553600)) {
                            racer.altitude += racer.gravity * delta >> 10;
                        } else {
                            racer.gravity -= 5000 * delta >> 10;
                            if (racer.altitude < 10) {
                                racer.gravity = 0;
                            }
                        }
                    } else {
                        racer.ammoReserve = 0;
                        int hits = racer.game.hitCount;
                    }
                    if (Math.abs(racer.coinCount) <= Math.abs(16777216)) {
                    }else{
                    	racer.coinCount = 0;
                    	int hits = racer.game.hitCount;
                    }
                    if (racer.deltaV <= 1048576) {
                        if (racer.deltaV < -1048576) {
                            racer.deltaV = -1048576;
                        }
                    } else {
                        racer.deltaV = 1048576;
                    }
                    
                }
                racer.applyTransform();
                // Pitch and roll stay within plus or minus 2097152, whatever updateTransform
                // produced.
                if (racer.deltaU <= 2097152) {
                    if (racer.deltaU < -2097152) {
                        racer.deltaU = -2097152;
                    }
                } else {
                    racer.deltaU = 2097152;
                }
                if (racer.deltaV <= 2097152) {
                    if (racer.deltaV < -2097152) {
                        racer.deltaV = -2097152;
                    }
                } else {
                    racer.deltaV = 2097152;
                }
            }
            // Before clock 15100 the cars are held still each frame. After it, a pending start
            // moves the player car into state and animation 2 once.
            if (clock >= 15100) {
                if (cars[0].nearestIndex < 2 && cars[0].audioEnabled) {
                    cars[0].placeAt( 2);
                    cars[0].resetForStage( 2);
                    cars[0].audioEnabled = false;
                }
                if (level.altitudeOffset == 0 && debugMode) {
                    frameCounter2 += delta;
                    if (lapCounter <= cars[0].waypointIndex && frameCounter2 > 0) {
                        // baseRadius must not be zero here.
                        int step = 1000 / baseRadius;
                        prepareAnimation(++lapCounter, cars[0].nearestIndex + step);
                    }
                }
                for (int index = 0; index < 5; index++) {
                    if (!actorPool[index].disabled) {
                        // The inverse step is recomputed here. It equals invDelta.
                        actorPool[index].step(delta, 65536 / delta);
                    }
                }
            } else {
                for (int index = 0; index < 5; index++) {
                    sortedActors[index].velX = 0;
                    sortedActors[index].componentCount = 0;
                    sortedActors[index].dirtyFlag = 0;
                }
            }
            // Each pair is tested once, because other always starts after index. Disabled or
            // suspended actors, and those with collisionTimer above 2000, are left out on both
            // sides.
            for (int index = 0; index < 5; index++) {
                if (!sortedActors[index].finished && sortedActors[index].ageFrames <= 2000 && !sortedActors[index].disabled) {
                    for (int other = index + 1; other < 5; other++) {
                        if (!sortedActors[other].finished && sortedActors[other].ageFrames <= 2000 && !sortedActors[other].disabled && Math.abs(sortedActors[index].posX - sortedActors[other].posX) < 4000 && Math.abs(sortedActors[index].posY - sortedActors[other].posY) < 4000 && Math.abs(sortedActors[index].altitude - sortedActors[other].altitude) < 1000) {
                            sortedActors[index].checkCollision(sortedActors[other], delta, invDelta);
                        }
                    }
                }
            }
            // Integration runs after all collisions, so it works from the velocities that collide
            // left behind.
            for (int index = 0; index < 5; index++) {
                if (!actorPool[index].disabled) {
                    actorPool[index].simulate(delta, invDelta);
                }
            }
            if (clock > 15100) {
                for (int index = 0; index < 5; index++) {
                    Actor racer = actorPool[index];
                    if (racer.ended) {
                        // follow the spline through the path points
                        racer.game.finished += delta;
                        // Each segment lasts segmentDuration >> its shift. Whole segments are
                        // skipped while their end time has passed. The loop stops two before the
                        // end, because the spline needs points segment + 1 and segment + 2.
                        while (racer.idleTimer < racer.game.propCount - 2) {
                            int candidate = racer.game.cursorX + (racer.game.propFirst >> racer.game.propTypes[racer.idleTimer]);
                            if (candidate > racer.game.finished) {
                                break;
                            }
                            racer.game.cursorX = candidate;
                            racer.idleTimer++;
                        }
                        int startTime = racer.game.cursorX;
                        int segment = racer.idleTimer;
                        if (segment < racer.game.propCount - 2) {
                            int p0x = racer.game.propX[segment] << 4;
                            int p0y = racer.game.propZ[segment] << 4;
                            // On the first segment there is no earlier point, so p0 equals p1 and
                            // that tangent is zero.
                            if (segment >= 1) {
                                p0x = racer.game.propX[segment - 1] << 4;
                                p0y = racer.game.propZ[segment - 1] << 4;
                            }
                            int p1x = racer.game.propX[segment] << 4;
                            int p1y = racer.game.propZ[segment] << 4;
                            int p2x = racer.game.propX[segment + 1] << 4;
                            int p2y = racer.game.propZ[segment + 1] << 4;
                            int p3x = racer.game.propX[segment + 2] << 4;
                            int p3y = racer.game.propZ[segment + 2] << 4;
                            byte b = 0;
                            if (segment >= 1) {
                                b = racer.game.propTypes[segment - 1];
                            }
                            byte b1 = racer.game.propTypes[segment];
                            int dx1 = p2x - p1x;
                            int dy1 = p2y - p1y;
                            byte b2 = racer.game.propTypes[segment + 1];
                            // The shift differences scale each neighbour's tangent by the ratio of
                            // segment durations, so speed stays even across segments of unequal
                            // length.
                            int tx = (p3x - p1x - dx1 << b2 >> b1) + dx1;
                            int ty = dy1 + (p3y - p1y - dy1 << b2 >> b1);
                            int ix = p0x - p1x << b >> b1;
                            // t is the segment fraction in 14-bit fixed point, where 16384 means
                            // the end of the segment. It is clamped because pathTime can pass the
                            // last segment. scaled = t >> 6 runs from 0 to 256.
                            int t = (racer.game.finished - startTime << 14) / (racer.game.propFirst >> racer.game.propTypes[segment]);
                            int zero = p1y - p1y;
                            int iy = p0y - p1y << b >> b1;
                            int zero2 = p1x - p1x;
                            if (t > 16384) {
                                t = 16384;
                            }
                            int scaled = t >> 6;
                            int newX = p1x + racer.splineSegment(ix, zero2, dx1, tx, t);
                            int newY = p1y + racer.splineSegment(iy, zero, dy1, ty, t);
                            racer.posX = newX;
                            racer.posY = newY;
                            // Velocity is the position change since the previous frame, scaled by
                            // 1024 per millisecond.
                            racer.velX = (racer.posX - racer.game.propLast << 10) / delta;
                            racer.componentCount = (racer.posY - racer.game.propVisible << 10) / delta;
                            racer.speed = 0;
                            racer.game.propLast = racer.posX;
                            racer.game.propVisible = racer.posY;
                            byte b3 = racer.game.propAngles[segment];
                            int diff = racer.game.propAngles[segment + 1] - b3;
                            // take the shorter way around the 256-step circle
                            if (diff <= 128) {
                                if (diff < -128) {
                                    diff += 256;
                                }
                            } else {
                                diff -= 256;
                            }
                            // b3 << 8 plus diff times a 0 to 256 fraction gives a 16-bit angle.
                            // The further << 8 moves it to the 24-bit scale of angleZ.
                            racer.heading2 = (b3 << 8) + diff * scaled;
                            racer.heading2 <<= 8;
                        }
                    } else if (0 != 0) {
                        racer.game.finished += delta;
                        while (racer.game.cursorX + (racer.game.cellAngles[racer.idleTimer] & 0xff) < racer.game.finished && racer.idleTimer < racer.game.lastOption - 2) {
                            racer.game.cursorX += racer.game.cellAngles[racer.idleTimer] & 0xff;
                            racer.game.recordMove += racer.game.cellHeights[racer.idleTimer];
                            racer.game.lastPhase += racer.game.cellTypes[racer.idleTimer];
                            racer.game.recordKind += racer.game.cellTextures[racer.idleTimer];
                            racer.idleTimer++;
                        }
                        int hits = racer.game.hitCount;
                        int segment = racer.idleTimer;
                        if (racer.idleTimer >= 1 && racer.game.cellAngles[racer.idleTimer - 1] != 0 && racer.game.cellAngles[racer.idleTimer] != 0 && racer.game.cellAngles[racer.idleTimer + 1] != 0) {
                            int startX = racer.game.cursorX - (racer.game.cellAngles[racer.idleTimer - 1] & 0xff);
                            int endX = racer.game.cursorX;
                            int midX = racer.game.cursorX + (racer.game.cellAngles[racer.idleTimer] & 0xff);
                            int nextX = midX + (racer.game.cellAngles[racer.idleTimer + 1] & 0xff);
                            int clipped = racer.game.finished;
                            if (clipped > midX) {
                                clipped = midX;
                            }
                            int span = midX - endX;
                            int frac = (clipped - endX << 14) / span;
                            int scaled = frac >> 6;
                            int full = frac;
                            int d0 = -racer.game.cellHeights[racer.idleTimer - 1] * span;
                            int e0 = -racer.game.cellTypes[racer.idleTimer - 1] * span;
                            int f0 = -racer.game.cellTextures[racer.idleTimer - 1] * span;
                            byte b = racer.game.cellHeights[racer.idleTimer];
                            byte b1 = racer.game.cellTypes[racer.idleTimer];
                            byte b2 = racer.game.cellTextures[racer.idleTimer];
                            int d1 = racer.game.cellHeights[racer.idleTimer + 1] * span;
                            int e1 = racer.game.cellTypes[racer.idleTimer + 1] * span;
                            int f1 = racer.game.cellTextures[racer.idleTimer + 1] * span;
                            int d2 = d0 / (endX - startX);
                            int f2 = f0 / (endX - startX);
                            int d3 = d1 / (nextX - midX) + b;
                            int e3 = e1 / (nextX - midX) + b1;
                            int e2 = e0 / (endX - startX);
                            racer.targetX = racer.splineSegment(d2 << 8, 0, b << 8, d3 << 8, full) >> 3;
                            racer.targetY = racer.splineSegment(e2 << 8, 0, b1 << 8, e3 << 8, full) >> 3;
                            int f3 = f1 / (nextX - midX) + b2;
                            racer.targetZ = racer.splineSegment(f2 << 8, 0, b2 << 8, f3 << 8, full) >> 3;
                            racer.targetX += racer.game.recordMove << 5;
                            racer.targetY += racer.game.lastPhase << 5;
                            racer.targetZ += racer.game.recordKind << 5;
                            byte b3 = racer.game.cellObjects[racer.idleTimer - 1];
                            int diff = racer.game.cellObjects[racer.idleTimer] - b3;
                            if (diff <= 128) {
                                if (diff < -128) {
                                    diff += 256;
                                }
                            } else {
                                diff -= 256;
                            }
                            racer.pitch = (b3 << 8) + diff * scaled;
                            byte b4 = racer.game.cellGridFlags[racer.idleTimer - 1];
                            int diff2 = racer.game.cellGridFlags[racer.idleTimer] - b4;
                            if (diff2 <= 128) {
                                if (diff2 < -128) {
                                    diff2 += 256;
                                }
                            } else {
                                diff2 -= 256;
                            }
                            racer.dirCount = (b4 << 8) + diff2 * scaled;
                            byte b5 = racer.game.cellShades[racer.idleTimer - 1];
                            int diff3 = racer.game.cellShades[racer.idleTimer] - b5;
                            if (diff3 <= 128) {
                                if (diff3 < -128) {
                                    diff3 += 256;
                                }
                            } else {
                                diff3 -= 256;
                            }
                            racer.heading = (b5 << 8) + diff3 * scaled;
                            racer.pitch <<= 8;
                            racer.dirCount <<= 8;
                            racer.heading <<= 8;
                            if (0 != 0) {
                                racer.posX = racer.targetX;
                                racer.posY = racer.targetY;
                                racer.altitude = racer.targetZ;
                                racer.deltaU = racer.pitch;
                                racer.deltaV = racer.dirCount;
                                racer.heading2 = racer.heading;
                                int w0 = (racer.game.finished - endX - 8 << 14) / (midX - endX);
                                int w1 = (racer.game.finished - endX + 8 << 14) / (midX - endX);
                                if (w0 > 16384) {
                                    w0 = 16384;
                                }
                                if (w1 > 16384) {
                                    w1 = 16384;
                                }
                                int a0 = racer.splineSegment(d2 << 8, 0, b << 8, d3 << 8, w0);
                                int a1 = racer.splineSegment(e2 << 8, 0, b1 << 8, e3 << 8, w0);
                                int a2 = racer.splineSegment(f2 << 8, 0, b2 << 8, f3 << 8, w0);
                                int s0 = racer.splineSegment(d2 << 8, 0, b << 8, d3 << 8, w1) - a0 << 3;
                                int s1 = racer.splineSegment(e2 << 8, 0, b1 << 8, e3 << 8, w1) - a1 << 3;
                                int s2 = racer.splineSegment(f2 << 8, 0, b2 << 8, f3 << 8, w1) - a2 << 3;
                                racer.velX = s0;
                                racer.componentCount = s1;
                                racer.gravity = s2;
                                racer.velX = 0;
                                racer.componentCount = 0;
                                racer.gravity = 0;
                                racer.countdown = 0;
                                racer.colorGreen = 0;
                                racer.speed = 0;
                            }
                        } else {
                            racer.targetX = racer.game.cellHeights[racer.idleTimer] << 5;
                            racer.targetY = racer.game.cellTypes[racer.idleTimer] << 5;
                            racer.targetZ = racer.game.cellTextures[racer.idleTimer] << 5;
                            racer.pitch = racer.game.cellObjects[racer.idleTimer] << 16;
                            racer.dirCount = racer.game.cellGridFlags[racer.idleTimer] << 16;
                            racer.heading = racer.game.cellShades[racer.idleTimer] << 16;
                            if (0 != 0) {
                                racer.posX = racer.targetX;
                                racer.posY = racer.targetY;
                                racer.altitude = racer.targetZ;
                                racer.deltaU = racer.pitch;
                                racer.deltaV = racer.dirCount;
                                racer.heading2 = racer.heading;
                                racer.velX = 0;
                                racer.componentCount = 0;
                                racer.gravity = 0;
                                racer.countdown = 0;
                                racer.colorGreen = 0;
                                racer.speed = 0;
                            }
                        }
                    }
                    // record the movement as byte-sized deltas, at most 900 entries
                    if (0 == 0 && racer.active2) {
                        racer.game.bulletCount += delta;
                        if (racer.game.gridIndex < 900) {
                            if (racer.game.gridIndex == 0) {
                                int slot = racer.game.gridIndex;
                                racer.game.tileAngles[slot] = 0;
                                racer.game.tileHeights[slot] = 0;
                                racer.game.tileTypes[slot] = 0;
                                racer.game.tileTextures[slot] = 0;
                                racer.game.tileObjects[slot] = (byte) (racer.deltaU >> 16);
                                racer.game.tileFlags[slot] = (byte) (racer.deltaV >> 16);
                                racer.game.tileShades[slot] = (byte) (racer.heading2 >> 16);
                                racer.game.recordStartX = racer.posX >> 5;
                                racer.game.recordStartY = racer.posY >> 5;
                                racer.game.recordStartZ = racer.altitude >> 5;
                                racer.game.gridOffset = 0;
                                racer.game.buildCount = racer.posX >> 5;
                                racer.game.clockTicks = racer.posY >> 5;
                                racer.game.fogLevel = racer.altitude >> 5;
                                racer.game.gridIndex++;
                            }
                            // A new sample is taken only after more than 200 ms have passed since
                            // the last one.
                            if (racer.game.bulletCount - racer.game.gridOffset > 200) {

                                int slot = racer.game.gridIndex;
                                int dt = racer.game.bulletCount - racer.game.gridOffset;
                                int dx = (racer.posX >> 5) - racer.game.buildCount;
                                int dy = (racer.posY >> 5) - racer.game.clockTicks;
                                int dz = (racer.altitude >> 5) - racer.game.fogLevel;
                                // split steps that do not fit into a byte
                                while (dt > 255 || dx < -128 || dx > 127 || dy < -128 || dy > 127 || dz < -128 || dz > 127) {
                                    int big;
                                    if (dt < Math.abs(dx) << 1) {
                                        big = Math.abs(dx) << 1;
                                    } else {
                                        big = dt;
                                    }
                                    if (big < Math.abs(dy) << 1) {
                                        big = Math.abs(dy) << 1;
                                    }
                                    if (big < Math.abs(dz) << 1) {
                                        big = Math.abs(dz) << 1;
                                    }
                                    int div = big + 1;
                                    int stepT = (dt << 8) / div;
                                    int stepX = (dx << 8) / div;
                                    int stepY = (dy << 8) / div;
                                    int stepZ = (dz << 8) / div;
                                    racer.game.gridOffset += stepT;
                                    racer.game.buildCount += stepX;
                                    racer.game.clockTicks += stepY;
                                    racer.game.fogLevel += stepZ;
                                    // lastRecord still advances when the buffer is full, so the
                                    // loop always ends.
                                    if (racer.game.gridIndex < 900) {
                                        racer.game.tileAngles[slot] = (byte) stepT;
                                        racer.game.tileHeights[slot] = (byte) stepX;
                                        racer.game.tileTypes[slot] = (byte) stepY;
                                        racer.game.tileTextures[slot] = (byte) stepZ;
                                        racer.game.tileObjects[slot] = (byte) (racer.deltaU >> 16);
                                        racer.game.tileFlags[slot] = (byte) (racer.deltaV >> 16);
                                        racer.game.tileShades[slot] = (byte) (racer.heading2 >> 16);
                                        racer.game.gridIndex++;
                                        slot = racer.game.gridIndex;
                                    }
                                    dt = racer.game.bulletCount - racer.game.gridOffset;
                                    dx = (racer.posX >> 5) - racer.game.buildCount;
                                    dy = (racer.posY >> 5) - racer.game.clockTicks;
                                    dz = (racer.altitude >> 5) - racer.game.fogLevel;
                                }
                                if (racer.game.gridIndex < 900) {
                                    racer.game.tileAngles[slot] = (byte) dt;
                                    racer.game.tileHeights[slot] = (byte) dx;
                                    racer.game.tileTypes[slot] = (byte) dy;
                                    racer.game.tileTextures[slot] = (byte) dz;
                                    racer.game.tileObjects[slot] = (byte) (racer.deltaU >> 16);
                                    racer.game.tileFlags[slot] = (byte) (racer.deltaV >> 16);
                                    racer.game.tileShades[slot] = (byte) (racer.heading2 >> 16);
                                    racer.game.gridIndex++;
                                }
                                // The reference point moves to the current position even if
                                // nothing was stored, so deltas never pile up across a full
                                // buffer.
                                racer.game.gridOffset = racer.game.bulletCount;
                                racer.game.buildCount = racer.posX >> 5;
                                racer.game.clockTicks = racer.posY >> 5;
                                racer.game.fogLevel = racer.altitude >> 5;
                            }
                        }
                    }
                }
            }
        }
        int flag = 0;
        // Particles come from wheel 0's surface flag 0x100 while accelInput is negative, and only
        // at speed of at least half of maxSpeed.
        if (cars[0].anchorX < 0) {
            if ((cars[0].wheels[0].activeFace & 0x100) != 0) {
                flag = 1;
                if (cars[0].distance < cars[0].baseSpeed >> 1) {
                    flag = 0;
                }
            }
            if (flag == 1) {
                // Masking with 0x4000 gives 0 or 16384, so the offset is either -8192 or +8192.
                int rx = (random.nextInt() & 0x4000) - 8192;
                int ry = (random.nextInt() & 0x4000) - 8192;
                for (int index = 0; index < 2; index++) {
                    rx = cars[0].posX + (cars[0].wheels[index].velX + rx >> 8) >> 1;
                    ry = cars[0].posY - (cars[0].wheels[index].heading2 + ry >> 8) >> 1;
                    cars[0].spawnParticle(4, 120, rx, ry, (cars[0].wheels[index].colorGreen >> 8) + 15);
                }
            }
        }
        switch (level.altitudeOffset) {
            case 0:
                if (gameState == 1) {
                    if (clock > 15100 && (flags2 & 8) == 0) {
                        bottomMargin -= delta;
                    }
                    if (bottomMargin < 0) {
                        bottomMargin = 0;
                        if (gameState == 1) {
                            switchState(false);
                        }
                    }
                    // Each car's rank is 1 plus the number of cars ahead of it. A car is ahead if
                    // it has more progress, or equal progress and a greater trackPosition. Cars
                    // tied on both get the same rank.
                    for (int a = 0; a < level.currentFrame + 1; a++) {
                        int rank = 1;
                        for (int b = 0; b < level.currentFrame + 1; b++) {
                            if (a != b) {
                                int diff = cars[a].nearestIndex - cars[b].nearestIndex;
                                if (diff >= 0) {
                                    if (diff == 0 && cars[a].distance2 < cars[b].distance2) {
                                        rank++;
                                    }
                                } else {
                                    rank++;
                                }
                            }
                        }
                        cars[a].rank = rank;
                    }
                    if (gameState != 5 && gameState != 6) {
                        playerPlace = cars[0].rank;
                    }
                }
                // Reaching lapTotal laps ends the race through startGame.
                if (cars[0].boneCount >= level.colorRed) {
                    startGame();
                }
                break;
            case 7:
                if (checkpointIndex < checkpointCount && level.endFrame != -1) {
                    if ((phaseFlags & 1) == 0) {
                        if ((phaseFlags & 2) != 0) {
                            // Manhattan distance minus half the smaller axis approximates the true
                            // distance. For example, dx 3000 and dy 4000 give 5500 against a true
                            // 5000. Leaving 6400 clears bit 2.
                            int dx = checkpoints[checkpointIndex * 3] - cars[0].posX;
                            int dy = checkpoints[checkpointIndex * 3 + 1] - cars[0].posY;
                            int manhattan = Math.abs(dx) + Math.abs(dy);
                            int minAxis;
                            if (Math.abs(dx) >= Math.abs(dy)) {
                                minAxis = Math.abs(dy);
                            } else {
                                minAxis = Math.abs(dx);
                            }
                            if (manhattan - (minAxis >> 1) >= 6400) {
                                phaseFlags ^= 2;
                            }
                        }
                        if ((phaseFlags & 8) != 0) {
                            int points = 0;
                            // Points depend on scoringMode. Mode 0 gives phaseTimer * 2000 / 1200,
                            // so 600 gives 1000. Mode 1 gives phaseTimer * 20. Mode 2 gives
                            // 1800000 divided by the elapsed clock, with at most 180000 when 10 or
                            // less has elapsed.
                            if (scoringMode != 0) {
                                if (scoringMode != 1) {
                                    if (scoringMode == 2) {
                                        phaseTimer = clock - phaseTimer;
                                        if (phaseTimer > 10) {
                                            points = 1800000 / phaseTimer;
                                        } else {
                                            points = 180000;
                                        }
                                    }
                                } else {
                                    points = phaseTimer * 2000 / 100;
                                }
                            } else {
                                points = phaseTimer * 2000 / 1200;
                            }
                            level.alongDist += points;
                            statusText = "";
                            statusText = new StringBuffer().append(statusText).append(points).toString();
                            phaseTimer = 0;
                            // Setting phaseFlags to 1 ends this checkpoint's phase. A message is
                            // shown only for a positive score.
                            phaseFlags = 1;
                            if (points > 0) {
                                startMessage(statusText, false);
                            }
                            checkpointIndex++;
                        } else if (scoringMode == 0) {
                            if ((phaseFlags & 4) != 0) {
                                if (cars[0].frameIndex != clock) {
                                    if (clock - cars[0].frameIndex > phaseTimer) {
                                        phaseTimer = clock - cars[0].frameIndex;
                                    }
                                } else if ((phaseFlags & 2) == 0) {
                                    phaseFlags = 8;
                                }
                            }
                        } else if (scoringMode != 1) {
                            if (scoringMode == 2) {
                                if ((phaseFlags & 4) != 0) {
                                    phaseTimer = clock;
                                    phaseFlags ^= 4;
                                }
                                if ((phaseFlags & 2) == 0) {
                                    phaseFlags = 8;
                                }
                            }
                        } else if ((phaseFlags & 4) != 0) {
                            phaseTimer = cars[0].getDistanceBand();
                            phaseFlags = 8;
                        }
                    } else {
                        int dx = checkpoints[checkpointIndex * 3] - cars[0].posX;
                        int dy = checkpoints[checkpointIndex * 3 + 1] - cars[0].posY;
                        int manhattan = Math.abs(dx) + Math.abs(dy);
                        int minAxis;
                        if (Math.abs(dx) >= Math.abs(dy)) {
                            minAxis = Math.abs(dy);
                        } else {
                            minAxis = Math.abs(dx);
                        }
                        lastDistance = manhattan - (minAxis >> 1);
                        // Within 6400 the checkpoint starts: its third int gives the scoring mode,
                        // and bits 2 and 4 are set. From 6400 up to 51200, bit 0x10 is set and
                        // overtimeAccum collects the time.
                        if (lastDistance >= 6400) {
                            if (lastDistance < 51200) {
                                phaseFlags |= 0x10;
                                overtimeAccum += delta;
                            }
                        } else {
                            scoringMode = checkpoints[checkpointIndex * 3 + 2];
                            phaseTimer = 0;
                            phaseFlags = 6;
                        }
                    }
                }
                // 360000 ms after the start at clock 15100, the game moves to state 5.
                if (gameState != 5 && clock - 15100 > 360000) {
                    setGameState(5);
                }
                if ((phaseFlags & 2) != 0) {
                    if (blinking) {
                        blinkTimer += delta;
                        // While bit 2 is set, the blink stays on for 150 ms, then stays off for a
                        // random 0 to 511 ms.
                        if (blinkTimer > 150) {
                            blinking = false;
                            blinkDuration = random.nextInt() & 0x1ff;
                            random.nextInt();
                            blinkTimer = 0;
                        }
                    } else {
                        blinkTimer += delta;
                        if (blinkTimer > blinkDuration) {
                            blinking = true;
                            blinkTimer = 0;
                        }
                    }
                } else {
                    blinking = false;
                }
                if (cars[0].boneCount >= level.colorRed) {
                    startGame();
                }
                break;
        }
        if (gameState != 1) {
            if ((gameState == 4 || gameState == 5) && level.altitudeOffset == 7) {
                Actor racer = cars[0];
                // The effect comes from wheel 0 or wheel 1, picked at random.
                int pick = racer.game.random.nextInt() & 1;
                int rx = (racer.game.random.nextInt() & 0x4000) - 8192;
                int ry = (racer.game.random.nextInt() & 0x4000) - 8192;
                racer.spawnParticle(2, 250, racer.posX + (racer.wheels[pick].velX + rx >> 8) >> 1, racer.posY - (racer.wheels[pick].heading2 + ry >> 8) >> 1, (racer.wheels[pick].colorGreen >> 8) + 15);
            }
        } else if (Math.abs(cars[0].speed) >= 3000) {

        }
        // The clock advances by the capped and possibly slowed step, not by the real elapsed time.
        clock += delta;
        lastDelta = delta;
        updateCamera(delta);
    }
	// ---- from GameCanvas.10.java ----

	private int pitch;
	private int fogEnd;
	private int spinAccumulator;
	private int randomSeed;
	private int recordKey;
	private int targetAngle;
	private float zoom;
    int shakeTimer;
    byte[] dataBytes;
    int recordMove;
	int cameraX;
    int lastPhase;
    int recordKind;
    int kind;
    int bulletCount;
    int gridOffset;
    int recordStartX, recordStartY, recordStartZ;
    int stallTime;
    boolean autoSteer, autoDrive;
    int normalDifficulty;
    int fastDifficulty;
    int bonusDifficulty;

	final void switchState(boolean enableCam) {
		if (!enableCam) {
			if (this.direction == 0) {
				this.spinAccumulator = 0;
				this.direction = this.computeSide();
			}
			setGameState(5);
			// Adding a large offset to clock jumps past every intro threshold (15100 and others),
			// so the camera stays in race mode during the end state.
			this.clock += 1000000;
			if (this.level.altitudeOffset == 7) {
				this.playerPlace = 6;
			} else {
				this.playerPlace = 4;
			}
			// The flags2 bits override the place chosen by race mode, and the lowest set bit
			// among 64/128/256/512 wins.
			if ((this.flags2 & 64) != 0) {
				this.playerPlace = 1;
			} else if ((this.flags2 & 128) != 0) {
				this.playerPlace = 2;
			} else if ((this.flags2 & 256) != 0) {
				this.playerPlace = 3;
			} else if ((this.flags2 & 512) != 0) {
				this.playerPlace = 4;
			}
		} else {
			if (this.level.gapB < 0) {
				this.level.gapB = 0;
			}
			this.clock = 6000;
			switch (this.level.altitudeOffset) {
			case 0:
			case 6:
			case 7:
				this.playerPlace = 1;
				this.cars[0].boneCount = this.level.colorRed;
				startGame();
				break;
			}
		}
	}

	private void updateCamera(int deltaTime) {
		if (cameraEnabled) {
			if (level.active2) {
				int newLap = level.lap;
				if (0 != 0) {
					cameraZ = cars[0].posY;
					carY = cars[0].altitude;
				} else {
					cameraX = cars[0].posX;
					cameraZ = cars[0].posY;
					carY = cars[0].altitude;
				}
			} else {
				cameraX = cars[0].posX;
				cameraZ = cars[0].posY;
				carY = cars[0].altitude;
			}
			if (0 == 0) {
				targetAngle = cars[0].heading2;
				boolean target = gameState == 4;
				if (target) {
					targetAngle = bonusCount + 1048576;
				}
				if (cars[0].velX == 0 && cars[0].componentCount == 0) {
					targetAngle = cars[0].heading2;
				} else {
					// The velocity is negated, so the camera sits behind the direction of travel,
					// not along the nose. When the car has no velocity, heading is used, because
					// angleOf(0, 0) has no direction.
					targetAngle = Actor.approxAngle(-cars[0].velX << 16,
							-cars[0].componentCount << 16) & 16777215;
				}
				targetAngle &= 16777215;
				bonusCount &= 16777215;
				// take the shorter way round the 24-bit angle circle
				if (bonusCount - targetAngle <= 8388608) {
					if (bonusCount - targetAngle < -8388608) {
						bonusCount += 16777216;
					}
				} else {
					bonusCount -= 16777216;
				}
				// Below clock 15100 the camera still follows the intro; the heading snaps to
				// actorPool[0] rather than easing toward the car.
				if (clock >= 15100) {
					// The heading eases in a frame relative to the target. The gap closes by at
					// most deltaTime * speed per frame, clamps at zero so it never overshoots,
					// then goes back to an absolute angle.
					bonusCount -= targetAngle;
					// The turn rate scales with the square of the car's speed. A slow car's camera
					// barely swings, so it does not spin around a car that is sitting still.
					int x = ((cars[0].velX * cars[0].velX)
							+ (cars[0].componentCount * cars[0].componentCount) >> 16) * 80;
					int speed = 10000;
					if (!cars[0].airborne2) {
						if (cars[0].slideFactor > 0) {
							if (cars[0].slideFactor < 256) {
								// A skid of 0 keeps 10000 and a skid of 255 gives about 1284. For
								// example, skid 128 gives 1250 + (128 * 8750 >> 8) = 5625.
								speed = 1250 + ((256 - cars[0].slideFactor)
										* (10000 - 1250) >> 8);
							} else {
								speed = 1250;
							}
						}
					} else {
						speed = 1250;
					}
					if (x <= speed) {
						speed = x;
					}
					if (bonusCount <= 0) {
						if (bonusCount < 0) {
							bonusCount += deltaTime * speed;
							if (bonusCount > 0) {
								bonusCount = 0;
							}
						}
					} else {
						bonusCount -= deltaTime * speed;
						if (bonusCount < 0) {
							bonusCount = 0;
						}
					}
					bonusCount += targetAngle;
				} else {
					targetAngle = actorPool[0].heading2;
					bonusCount = targetAngle;
				}
				bonusCount &= 16777215;
			}
		}
	}

	private void updateView() {
		this.zoom = 87.0f;
		if (clock < 15100) {
			loadStage = 0;
			this.applyCameraPreset();
		}
		if (0 == 0 && cars[0].airTime > 0) {
			if (cars[0].airTime <= 750) {
				// The field of view widens while the car is airborne. It reaches 87 + 750/40 =
				// 105.75 at airTime 750, and past that point it uses the (3000 - airTime)/100
				// ramp, which gives 109.5 at 750.
				this.zoom += cars[0].airTime / 40.0f;
			} else {
				this.zoom += (3000 - cars[0].airTime) / 100.0f;
			}
		}
		if (cameraEnabled) {
			this.setFieldOfView(this.zoom);
		}
		if (loadStage != 1 && loadStage != 10 && clock > 10100) {
			// The follow distance comes from speed >> 5 and is clamped to 200..800. In the air it
			// changes by (airTime - 1500)/50, so it pulls in before 1500 ms of air and pushes out
			// after.
			cameraDistance = cars[0].speed >> 5;
			if (cameraDistance >= 200) {
				if (cameraDistance > 800) {
					cameraDistance = 800;
				}
			} else {
				cameraDistance = 200;
			}
			if (cars[0].airTime > 0) {
				cameraDistance += (cars[0].airTime - 1500) / 50;
			}
			cameraDistance += this.baseDistance;
		} else {
			cameraDistance = this.baseDistance;
		}
		// angles are 24-bit fixed point; 2.1457672E-5 turns them into degrees
		int cameraPosX = Actor.sinFixed(this.bonusCount >> 8) * this.cameraDistance >> 14;
		int cameraPosZ = Actor.cosFixed(this.bonusCount >> 8) * this.cameraDistance >> 14;
		this.cameraTransform.setIdentity();
		this.cameraTransform.postTranslate(0.00390625f * (cameraX + cameraPosX),
				0.00390625f * (carY + fogEnd),
				0.00390625f * (cameraZ + cameraPosZ));
		int cameraYaw = baseAngle;
		cameraYaw += cars[0].deltaU;
		int cameraRoll = 0;
		if (shakeTimer > 0) {
			if (gameState != 3) {
				// While shakeTimer is running, yaw and roll each get a random offset in
				// -32767..32768, about 0.7 degrees. gameState 3 does not shake.
				cameraYaw += (random.nextInt() & 65535) - 32767;
				cameraRoll += (random.nextInt() & 65535) - 32767;
			}
		}
		if (loadStage == 1) {
			float val = 2.1457672E-5f * (this.bonusCount = cars[0].heading2);
			this.cameraTransform.postRotate(val, 0.0f, 1.0f, 0.0f);
			this.cameraTransform.postRotate(
					2.1457672E-5f * cameraYaw, 1.0f, 0.0f, 0.0f);
			this.cameraTransform.postRotate(0.0f, 0.0f, 0.0f, 1.0f);
			this.cameraTransform.postRotate(
					2.1457672E-5f * cameraRoll, 0.0f, 1.0f, 0.0f);
			return;
		}
		if (loadStage == 10) {
			float val = 2.1457672E-5f * (this.targetAngle + 8388608);
			this.cameraTransform.postRotate(val, 0.0f, 1.0f, 0.0f);
			this.cameraTransform.postRotate(2.1457672E-5f * cameraYaw,
					1.0f, 0.0f, 0.0f);
			this.cameraTransform.postRotate(0.0f, 0.0f, 0.0f, 1.0f);
			this.cameraTransform.postRotate(
					2.1457672E-5f * cameraRoll, 0.0f, 1.0f, 0.0f);
			return;
		}
		if (clock < 15100) {
			int newLap = level.lap;
			if (0 == 0) {
				// intro fly-around before the race starts
				int pathX = cars[0].trackPoints[10] << 4;
				int pathZ = cars[0].trackPoints[11] << 4;
				int introPitch = cameraYaw - 2097152;
				float blend = lastDelta / 1200.0f;
				if (clock >= 1500) {
					if (clock < 6000) {
						offsetX += computeStep(offsetX, 500, blend);
						offsetY += computeStep(offsetY, 700, blend);
						offsetZ += computeStep(offsetZ, -600, blend);
						tiltAngle += computeStep(tiltAngle, -40, blend);
						randomSeed += computeStep(randomSeed, 130, blend);
						cars[0].posX += computeStep(cars[0].posX, pathX, blend);
						cars[0].posY += computeStep(cars[0].posY, pathZ, blend);
						this.cameraTransform.setIdentity();
						this.cameraTransform.postTranslate(pathX * 0.00390625f, carY * 0.00390625f,
								pathZ * 0.00390625f);
						this.cameraTransform.postRotate(bonusCount * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
						this.cameraTransform.postTranslate(offsetX * 0.00390625f, offsetY * 0.00390625f,
								offsetZ * 0.00390625f);
						// randomSeed and recordKey are passed to postRotate as plain degrees, not
						// 24-bit angles. tiltAngle is also in degrees and is converted to 24-bit
						// before scaling.
						this.cameraTransform.postRotate(randomSeed, 0.0f, 1.0f, 0.0f);
						this.cameraTransform.postRotate((int) ((tiltAngle << 24) / 360.0f) * 2.1457672E-5f,
								1.0f, 0.0f, 0.0f);
						// This maps degrees to a 24-bit angle through a 16-bit step. For example,
						// 90 becomes (90 << 16) / 360 << 8 = 4194304, a quarter turn.
						lightAngle = (randomSeed % 360 << 16) / 360 << 8;
					} else if (clock >= 6500) {
						this.cameraTransform.setIdentity();
						this.cameraTransform.postTranslate(pathX * 0.00390625f,
								(carY + fogEnd) * 0.00390625f, pathZ * 0.00390625f);
						float fastBlend = blend * 1.654f;
						recordKey += computeStep(recordKey, -90, fastBlend);
						shakeX += computeStep(shakeX, 0, fastBlend);
						shakeY += computeStep(shakeY, 512, fastBlend);
						shakeZ += computeStep(shakeZ, 1406, fastBlend);
						offsetX += computeStep(offsetX, 0, fastBlend);
						offsetY += computeStep(offsetY, 0, fastBlend);
						offsetZ += computeStep(offsetZ, 0, fastBlend);
						pitch = -486937;
						tiltAngle += computeStep(tiltAngle, (int) (pitch * 2.1457672E-5f), fastBlend);
						this.cameraTransform.postRotate(bonusCount * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
						this.cameraTransform.postRotate(recordKey, 0.0f, 1.0f, 0.0f);
						this.cameraTransform.postTranslate(offsetX * 0.00390625f, offsetY * 0.00390625f,
								offsetZ * 0.00390625f);
						this.cameraTransform.postRotate(randomSeed, 0.0f, 1.0f, 0.0f);
						this.cameraTransform.postRotate((int) ((tiltAngle << 24) / 360.0f) * 2.1457672E-5f,
								1.0f, 0.0f, 0.0f);
						this.cameraTransform.postTranslate(0.0f, shakeY * 0.00390625f, shakeZ * 0.00390625f);
						lightAngle = (recordKey % 360 << 16) / 360 << 8;
					} else {
						offsetX = 900;
						offsetY = 300;
						offsetZ = 0;
						tiltAngle = 0;
						randomSeed = 90;
						this.cameraTransform.setIdentity();
						this.cameraTransform.postTranslate(pathX * 0.00390625f,
								(carY + fogEnd) * 0.00390625f, pathZ * 0.00390625f);
						this.cameraTransform.postRotate(bonusCount * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
						this.cameraTransform.postTranslate(offsetX * 0.00390625f, offsetY * 0.00390625f,
								offsetZ * 0.00390625f);
						this.cameraTransform.postRotate(randomSeed, 0.0f, 1.0f, 0.0f);
						this.cameraTransform.postRotate((int) ((tiltAngle << 24) / 360.0f) * 2.1457672E-5f,
								1.0f, 0.0f, 0.0f);
						recordKey = 0;
						shakeX = 0;
						shakeY = 0;
						shakeZ = 0;
						pitch = -486937;
						lightAngle = (randomSeed % 360 << 16) / 360 << 8;
					}
				} else {
					offsetX = -800;
					offsetY = 1000;
					offsetZ = 700;
					tiltAngle = -40;
					randomSeed = 230;
					cars[0].posX += computeStep(cars[0].posX, pathX, blend);
					cars[0].posY += computeStep(cars[0].posY, pathZ, blend);
					pitch = introPitch;
					this.cameraTransform.setIdentity();
					this.cameraTransform.postTranslate(pathX * 0.00390625f, carY * 0.00390625f,
							pathZ * 0.00390625f);
					this.cameraTransform.postRotate(bonusCount * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
					this.cameraTransform.postTranslate(offsetX * 0.00390625f, offsetY * 0.00390625f,
							offsetZ * 0.00390625f);
					this.cameraTransform.postRotate(randomSeed, 0.0f, 1.0f, 0.0f);
					this.cameraTransform.postRotate((int) ((tiltAngle << 24) / 360.0f) * 2.1457672E-5f,
							1.0f, 0.0f, 0.0f);
					lightAngle = (randomSeed % 360 << 16) / 360 << 8;
				}
				// A zero lastDelta would divide by zero in the next line, so it falls back to 30
				// ms.
				if (lastDelta == 0) {
					lastDelta = 30;
				}
				int inverseDelta = 65536 / lastDelta;
				cars[0].step(lastDelta, inverseDelta);
				// Velocity is zeroed between the force step and the position step, so the car
				// stays on the grid during the intro while forces still settle it.
				cars[0].velX = 0;
				cars[0].componentCount = 0;
				cars[0].simulate(lastDelta, inverseDelta);
				return;
			}
		}
		this.randomSeed = 0;
		if (this.gameState == 5) {
			float step = lastDelta / 800.0f;
			// In the end state the camera orbits by easing spinAccumulator toward 8912896,
			// slightly more than half a turn. The direction sign chosen in switchState sets which
			// way it turns, and bonusCount wraps at both ends of 0..16777215.
			int factor = this.computeStep(this.spinAccumulator, 8912896, step);
			this.spinAccumulator += factor;
			if (this.direction >= 0) {
				this.bonusCount -= factor;
				if (this.bonusCount < 0) {
					this.bonusCount = 16777215;
				}
			} else {
				this.bonusCount += factor;
				if (this.bonusCount > 16777215) {
					this.bonusCount = 0;
				}
			}
		}
		this.cameraTransform
				.postRotate(2.1457672E-5f * this.bonusCount,
						0.0f, 1.0f, 0.0f);
		this.cameraTransform
				.postRotate(2.1457672E-5f * this.pitch,
						1.0f, 0.0f, 0.0f);
		this.cameraTransform.postRotate(0.0f, 0.0f, 0.0f, 1.0f);
		this.cameraTransform
				.postRotate(2.1457672E-5f * cameraRoll,
						0.0f, 1.0f, 0.0f);
		// This is the look-ahead distance for sampling the ground. At zoom 87 it is 5.5 * 256 =
		// 1408, and it shrinks as zoom widens.
		int n1 = (int) ((6.5f - this.zoom / 87.0f) * 256.0f);
		animCurrent.velX = this.cars[0].wheels[2].velX;
		animCurrent.heading2 = this.cars[0].wheels[2].heading2;
		animCurrent.colorGreen = this.cars[0].wheels[2].colorGreen;
		animCurrent.firstEdgeNode = this.cars[0].wheels[2].firstEdgeNode;
		int cosine = Actor.sinFixed(this.bonusCount >> 8);
		int sinus = Actor.cosFixed(this.bonusCount >> 8);
		int minusSine = -sinus;
		int n2 = this.cameraX + (cosine * n1 >> 14)
				+ (minusSine * -300 >> 14);
		int n3 = this.cameraZ + (sinus * n1 >> 14)
				+ (cosine * -300 >> 14);
		// The ground is probed at two points 300 units to either side of the look-ahead spot,
		// using wheels 2 and 3 as seeds. A miss (contactId -1) falls back to the probe point at
		// the car's height.
		this.animHolder.findPath(n2 << 8, -n3 << 8, animCurrent);
		if (animCurrent.firstEdgeNode == -1) {
			animCurrent.velX = n2 << 8;
			animCurrent.heading2 = -n3 << 8;
			animCurrent.colorGreen = this.carY << 8;
		}
		int maxX = (-this.animCurrent.heading2 >> 8) - this.cameraZ;
		int maxY = (this.animCurrent.velX >> 8) - this.cameraX;
		int n6 = this.animCurrent.colorGreen;
		int maxZ = (maxY * cosine + maxX * sinus) >> 14;
		this.animCurrent.velX = this.cars[0].wheels[3].velX;
		this.animCurrent.heading2 = this.cars[0].wheels[3].heading2;
		this.animCurrent.colorGreen = this.cars[0].wheels[3].colorGreen;
		this.animCurrent.firstEdgeNode = this.cars[0].wheels[3].firstEdgeNode;
		int n7 = this.cameraX + (cosine * n1 >> 14)
				- (minusSine * -300 >> 14);
		int n8 = this.cameraZ + (sinus * n1 >> 14)
				- (cosine * -300 >> 14);
		this.animHolder.findPath(n7 << 8, -n8 << 8, animCurrent);
		if (this.animCurrent.firstEdgeNode == -1) {
			this.animCurrent.velX = n7 << 8;
			this.animCurrent.heading2 = -n8 << 8;
			this.animCurrent.colorGreen = this.carY << 8;
		}
		int n9 = (this.animCurrent.velX >> 8) - this.cameraX;
		int n10 = (-this.animCurrent.heading2 >> 8) - this.cameraZ;
		int n11 = this.animCurrent.colorGreen;
		int minimumZ = (n9 * cosine + n10 * sinus) >> 14;
		// The nearer of the two probe distances is used, so the pitch is set by the closer ground.
		if (maxZ <= minimumZ) {
			minimumZ = maxZ;
		}
		int n12 = (n6 + n11) >> 9;
		int n13 = this.baseAngle;
		int n14;
		if (cars[0].contactStrength < 1) {
			n14 = n13 + cars[0].deltaU;
		} else {
			n14 = n13
					- Actor.approxAngle((n12 - this.carY) << 8, minimumZ << 8);
		}
		this.pitch -= n14;
		// The pitch decays exponentially toward the target n14 at a rate set by lastDelta, so
		// longer frames converge faster.
		this.pitch = (int) ((long) this.pitch
				* Actor.expFixed(-lastDelta * 100) >> 16);
		this.pitch += n14;
		this.cameraTransform.postTranslate(
				0.0f,
				2.0f,
				256.0f * (0.00390625f * minimumZ) * 0.00390625f);
		if (stage == 0 && gameState == 4) {
			float[] array = new float[16];
			// This replay camera is anchored 8 nodes behind the car on the path, offset by (1200,
			// 750, -3500) and turned to face along the path. The car must be at least 8 nodes in
			// for the path index to be valid.
			int n15 = cars[0].nearestIndex - 8;
			int x3 = cars[0].trackPoints[5 * n15] << 4;
			int z2 = cars[0].trackPoints[5 * n15 + 1] << 4;
			this.animHolder.findPath(x3 << 8, -z2 << 8, this.animCurrent);
			int n16 = 5 * (n15 + 1);
			float y3 = (Actor.approxAngle(-((cars[0].trackPoints[n16] << 4) - x3) << 16,
					-((cars[0].trackPoints[n16 + 1] << 4) - z2) << 16) & 16777215) * 2.1457672E-5f;
			this.cameraTransform.setIdentity();
			this.cameraTransform.postTranslate(0.00390625f * this.anchorX,
					0.00390625f * this.anchorY, 0.00390625f * this.anchorZ);
			this.cameraTransform.postRotate(y3, 0.0f, 1.0f, 0.0f);
			this.cameraTransform.postTranslate(0.00390625f * 1200,
					0.00390625f * 750, 0.00390625f * -3500);
			this.cameraTransform.get(array);
			int x4 = (int) (array[3] / 0.00390625f);
			int y4 = (int) (array[7] / 0.00390625f);
			int z3 = (int) (array[11] / 0.00390625f);
			int dx = cars[0].posX - x4;
			int dz = cars[0].posY - z3;
			int dy = cars[0].altitude - y4 << 16;
			this.bonusCount = (Actor.approxAngle(dx << 16, dz << 16) & 16777215) - 8388608;
			long tmpZ = Actor.cosFixed(this.bonusCount >> 8) * dz;
			long tmpX = Actor.sinFixed(this.bonusCount >> 8) * dx;
			this.pitch = (Actor.approxAngle(
					(int) (-tmpX - tmpZ) >> 14 << 16,
					dy) & 16777215)
					- 4194304;
			this.cameraTransform.setIdentity();
			this.cameraTransform.postTranslate(0.00390625f * x4,
					0.00390625f * y4, 0.00390625f * z3);
			this.cameraTransform
					.postRotate(2.1457672E-5f * this.bonusCount, 0.0f, 1.0f,
							0.0f);
			this.cameraTransform.postRotate(
					this.pitch * -2.1457672E-5f, 1.0f, 0.0f,
					0.0f);
			// After an impact above 400, bit 2 is set in eventFlags. Past 400 ms, the player's
			// velocity is damped by 10% per frame and the other three cars are stopped.
			if (clock - lastTime > 0) {
				if (cars[0].decayTimer <= 400) {
					eventFlags = 0;
				} else {
					eventFlags |= 2;
				}
				if (clock - lastTime > 400) {
					cars[0].velX *= 0.9;
					cars[0].componentCount *= 0.9;
					int n17 = 1;
					cars[0].gravity *= 0.9;
					while (n17 < 4) {
						cars[n17].velX = 0;
						cars[n17].componentCount = 0;
						cars[n17].gravity = 0;
						++n17;
					}
				}
			}
		}
	}
	
	private void resetPlayers() {
		this.cars[0].active2 = true;
		this.cars[0].finished = false;
		this.cars[0].accelRate = 200;
		for (int i = 0; i < 4; ++i) {
			this.cars[i].finished = true;
		}
		if (this.lastKey[0] < 0) {
			this.lastKey[0] = player.dragX;
		}
		if (this.lastKey[0] <= 255) {
			cars[0].audioOutput.setStateValues(player.slotTable[lastKey[0]]);
			animExtra.audioOutput.setStateValues(player.slotTable[lastKey[0]]);
		} else {
			cars[0].audioOutput.initPalette();
		}
		this.cars[0].audioOutput.selectCarModel(this.lastKey[0] & 255, false, false, false);
		this.cars[0].applyStats(this.lastKey[0] & 255);
		this.cars[0].active2 = true;
		this.cars[0].finished = false;
		this.cars[0].accelRate = 200;
		for (int i = 1; i < 6; ++i) {
			// The other grid slots cycle through the six cars, starting after the player's pick.
			// Values above 255 are liveries, and their low byte is the car type.
			this.lastKey[i] = (i + this.lastKey[0]) % 6;
		}
		ghostMode = true;
		animExtra.audioOutput.selectCarModel(this.lastKey[0], false, false, false);
		ghostMode = false;
		animExtra.applyStats(this.lastKey[0] & 255);
		this.gridIndex = 0;
		this.bulletCount = 0;
		this.gridOffset = 0;
		if (this.lastOption != 0 && finalPhase) {
			animExtra.accelRate = 200;
			animExtra.finished = false;
			int n2 = animExtra.lap;
			animExtra.disabled = false;
			animExtra.ended = true;
			animExtra.idleTimer = 0;
			this.finished = 0;
			this.cursorX = 0;
			this.recordMove = this.lastMove;
			this.lastPhase = this.headingAngle;
			this.recordKind = this.kind;
		}
	}
	
	private void setupOpponents() {
		this.cars[0].active2 = true;
		this.cars[0].finished = false;
		this.cars[0].accelRate = 200;
		final int[] array = new int[5];
		for (int i = 0; i < 5; ++i) {
			array[i] = -1;
		}
		for (int i = 0; i < 4; ++i) {
			this.cars[i].finished = true;
		}
		if (array[0] == -1) {
			array[0] = player.dragX;
		}
		if (array[0] <= 255) {
			this.cars[0].audioOutput.setStateValues(player.slotTable[array[0]]);
		} else {
			this.cars[0].audioOutput.initPalette();
		}

		this.cars[0].audioOutput.selectCarModel(array[0] & 255, false, false, false);
		this.cars[0].applyStats(array[0] & 255);
		this.cars[0].active2 = true;
		this.cars[0].finished = false;
		this.cars[0].accelRate = 200;
		for (int i = 1; i < this.level.currentFrame + 1; ++i) {
			prepareAnimation(i, this.cars[i].segmentCount - 2);
		}
		for (int i = 1; i < this.level.currentFrame + 1; ++i) {
			this.cars[i].active2 = false;
			this.cars[i].finished = false;
			array[i] = this.byteMap[i];
			if (array[i] == -1) {
				// A byteMap entry of -1 means no car was chosen, so one of car types 0 or 1 is
				// picked at random.
				array[i] = Math.abs(this.random.nextInt()) % 2;
			}
			if (array[i] > 255) {
				this.cars[i].audioOutput.initPalette();
			} else {
				this.cars[i].audioOutput.initPalette();
			}
			this.cars[i].audioOutput.selectCarModel(array[i] & 255, false, true, false);
			this.cars[i].applyStats(array[i] & 255);
			// Opponents get slower the lower their slot: i=1 keeps 232/256 and i=3 keeps 248/256.
			// Each is then scaled by 200 or 220 over 256 depending on difficulty.
			this.cars[i].baseSpeed = this.cars[i].baseSpeed * (256 - (4 - i << 3)) >> 8;
			int difficulty = 200;
			if (this.level.difficulty != this.fastDifficulty) {
				if (this.level.difficulty != this.normalDifficulty) {
					if (this.level.difficulty == this.bonusDifficulty) {
						difficulty = 220;
					}
				} else {
					difficulty = 200;
				}
			} else {
				difficulty = 220;
			}
			this.cars[i].baseSpeed = this.cars[i].baseSpeed * difficulty >> 8;
			this.cars[i].collisionRadius = 4000;
			this.cars[i].brakeFactor = this.cars[i].brakeFactor * 13 >> 3;
			this.cars[i].lookAhead = 1000;
		}
	}
	// ---- from GameCanvas.11.java ----
/**
 * Canvas that drives the game from one per-frame update: it consumes the key bits gathered since
 * the last frame, then advances the current screen or race state by the elapsed time.
 */


    /**
     * Runs one frame. i is the elapsed time added to flags and passed to physics, so every timer
     * compared against flags is in the same unit as i.
     */
    private void updateFrame(int i)
    {
        if(!inputEnabled)
            return;
        int j = 0;
        // Key events arrive as single bits from 1 up to 0x2000000; the loop stops when the shifted
        // bit reaches 0x4000000, so bit 26 and above are never looked at.
        for(int k = 1; k != 0x4000000; k <<= 1)
        {
            if((k & keysPressed) == 0)
                continue;
            // j counts the pressed bits seen so far; only the first pressed key of a frame (j ==
            // 1) drives the menus below, further keys in the same frame are ignored there.
            j++;
            if(!inputEnabled)
                continue;
            // match the keys typed so far against the cheat sequences
            if(comboIndex >= 1)
            {
                // Once at least one key of a sequence has matched, every new key is appended and
                // all rows of cheatTable (24 in the game; lost in decompilation, so none here) are
                // searched for a row whose prefix equals the buffer
                // and whose next entry is -1, meaning the sequence is complete.
                int j1 = 0;
                int last = comboIndex - 1;
                // comboIndex is one past the number of buffered keys, so the newest key goes to
                // comboIndex - 1 and rows are compared over positions 0..last.
                comboBuffer[last] = k;
                comboIndex++;
                boolean flag;
                while(true)
                {
                    flag = false;
                    // No row matched completely: flag ends false and j1 is reset, so the switch
                    // below is skipped.
                    if(j1 >= cheatTable.length)
                    {
                        j1 = 0;
                        break;
                    }
                    flag = true;
                    for(int k1 = 0; k1 <= last; k1++)
                    {
                        if(cheatTable[j1][k1] != comboBuffer[k1])
                        {
                            flag = false;
                            break;
                        }
                    }
                    // A row only counts when the buffer matches it and ends exactly here; a row
                    // that merely starts with the buffer keeps the search going.
                    if(flag && cheatTable[j1][last + 1] == -1)
                        break;
                    j1++;
                }

                if(flag)
                {
                    // j1 is the row index of the completed sequence; rows not listed fall to the
                    // default branch.
                    switch(j1)
                    {
                    case 1: // '\001'
                        player.extentQ += 10000;
                        break;

                    case 7: // '\007'
                        if((flags2 & 4) == 0)
                            flags2 |= 4;
                        else
                            flags2 &= ~4;
                        break;

                    case 11: // '\013'
                        showFps = !showFps;
                        break;

                    case 0: // '\0'
                        // 65535 is the largest unsigned 16-bit value.
                        counterE = 65535;
                        checkpoint2 = carCount;
                        updateCheckpoints();
                        break;

                    case 5: // '\005'
                        if((flags2 & 1) == 0)
                            flags2 |= 1;
                        else
                            flags2 &= ~1;
                        break;

                    case 8: // '\b'
                        if((flags2 & 8) != 0)
                            flags2 &= ~8;
                        else
                            flags2 |= 8;
                        break;

                    case 9: // '\t'
                        if((flags2 & 2) != 0)
                            flags2 &= ~2;
                        else
                            flags2 |= 2;
                        break;

                    case 12: // '\f'
                        if(level.altitudeOffset != 7)
                            cars[0].applyImpact(500000000, cars[0]);
                        break;

                    case 13: // '\r'
                        // Cases 13 to 16 move both cursor and currentIndex to the same value (0,
                        // 3, 6 or 9) and re-apply the player's car.
                        cursor = 0;
                        currentIndex = 0;
                        cars[0].applyStats(player.dragX);
                        break;

                    case 14: // '\016'
                        cursor = 3;
                        currentIndex = 3;
                        cars[0].applyStats(player.dragX);
                        break;

                    case 15: // '\017'
                        cursor = 6;
                        currentIndex = 6;
                        cars[0].applyStats(player.dragX);
                        break;

                    case 16: // '\020'
                        cursor = 9;
                        currentIndex = 9;
                        cars[0].applyStats(player.dragX);
                        break;

                    case 18: // '\022'
                        if((flags2 & 0x20) == 0)
                            flags2 |= 0x20;
                        else
                            flags2 &= ~0x20;
                        break;

                    case 19: // '\023'
                        if((flags2 & 0x40) != 0)
                            flags2 &= ~0x40;
                        else
                            flags2 |= 0x40;
                        // Bit 0x2000 of stateFlags marks the in-race state; the toggle takes
                        // effect anywhere but is only announced during a race.
                        if((stateFlags & 0x2000) != 0)
                            announceCheat(j1);
                        break;

                    case 20: // '\024'
                        if((flags2 & 0x80) != 0)
                            flags2 &= ~0x80;
                        else
                            flags2 |= 0x80;
                        if((stateFlags & 0x2000) != 0)
                            announceCheat(j1);
                        break;

                    case 21: // '\025'
                        if((flags2 & 0x100) != 0)
                            flags2 &= ~0x100;
                        else
                            flags2 |= 0x100;
                        if((stateFlags & 0x2000) != 0)
                            announceCheat(j1);
                        break;

                    case 22: // '\026'
                        if((flags2 & 0x200) != 0)
                            flags2 &= ~0x200;
                        else
                            flags2 |= 0x200;
                        if((stateFlags & 0x2000) != 0)
                            announceCheat(j1);
                        break;

                    case 23: // '\027'
                        // 5000 is added in the same unit as the race timers below.
                        level.alongDist += 5000;
                        break;

                    default:
                        if((stateFlags & 0x2000) == 0)
                        {
                            // Row 17 clears all 15 name characters and saves the profile, only
                            // while bit 0x1000 is set and bit 0x2000 is clear.
                            if((stateFlags & 0x1000) != 0 && j1 == 17)
                            {
                                for(int l1 = 0; l1 < 15; l1++)
                                    player.charBuffer[l1] = '\0';

                                player.save();
                            }
                        } else
                        {
                            announceCheat(j1);
                        }
                        break;
                    }
                    // A completed sequence resets the buffer, and continue skips normal handling
                    // of this key, so the final key of a sequence never reaches the menus or the
                    // game.
                    comboIndex = 0;
                    continue;
                }
                // After five buffered keys with no complete match the buffer restarts; a prefix of
                // up to five keys is therefore kept even if no row matches.
                if(last >= 4)
                    comboIndex = 0;
            } else
            if(k == cheatCode[comboIndex])
                comboIndex++;
            else
                comboIndex = 0;
            // Outside a race the key goes to the menu logic; during a race it goes to
            // handleGameKey.
            if((stateFlags & 0x2000) == 0)
            {
                if(j == 1)
                {
                    if((stateFlags & 0x1000) == 0)
                    {
                        if((stateFlags & 0x4000) != 0)
                        {
                            // Phase 6 is the name and number entry screen, split into subStates.
                            if(phase == 6)
                            {
                                switch(subState)
                                {
                                case 1: // '\001'
                                {
                                    // Bits 0x80 and 0x100 confirm the entry; any other key edits
                                    // the text.
                                    if((k & 0x80) != 128 && (k & 0x100) != 256)
                                    {
                                        // In the modes tested by isCngMode or isSprMode, keys 1
                                        // and 2 switch between name and number entry instead of
                                        // typing.
                                        if(!isCngMode() && !isSprMode() || (k & 2) != 2 && (k & 1) != 1)
                                        {
                                            boolean typed = false;
                                            if(textMode)
                                            {
                                                // A fresh slot is opened when the same key is not
                                                // repeated within 1000 time units for the name, or
                                                // 60 for the number; pressing the same key quickly
                                                // cycles letters in the current slot instead.
                                                if(lastKeyTime2 < flags - 1000 || lastKey2 != k)
                                                {
                                                    // Both buffers hold 10 chars, so slot indexes run
                                                    // from -1 (empty) to 9; keys 64, 4 and 32 are
                                                    // editing keys and never open a slot.
                                                    if(selectedSlot < 9 && k != 64 && k != 4 && k != 32)
                                                    {
                                                        typed = true;
                                                        selectedSlot++;
                                                    }
                                                    currentChar = ' ';
                                                    charPos = 0;
                                                }
                                            } else
                                            if(lastKeyTime2 < flags - 60 || lastKey2 != k)
                                            {
                                                if(numberLength < 9 && k != 64 && k != 4 && k != 32)
                                                {
                                                    typed = true;
                                                    numberLength++;
                                                }
                                                currentChar = ' ';
                                                charPos = 0;
                                            }
                                            lastKey2 = k;
                                            // Bits 0x10000 to 0x2000000 are the digit keys 0 to 9,
                                            // and bit 16 is passed as key 10.
                                            switch(k)
                                            {
                                            case 4: // '\004'
                                            case 64: // '@'
                                                if(textMode)
                                                {
                                                    // Key 64 on an empty name leaves the entry screen
                                                    // for subState 7.
                                                    if(selectedSlot == -1 && k == 64)
                                                        subState = 7;
                                                    if(selectedSlot > -1)
                                                        inputChars[selectedSlot--] = '\0';
                                                } else
                                                if(numberLength > -1)
                                                {
                                                    numberBuffer[numberLength--] = '\0';
                                                }
                                                // continue skips storing a char and updating
                                                // lastKeyTime2, so a delete never extends the
                                                // cycling window.
                                                continue;

                                            case 16: // '\020'
                                                advanceText(10);
                                                break;

                                            case 32: // ' '
                                                capsLock = !capsLock;
                                                continue;

                                            case 0x10000:
                                                advanceText(0);
                                                break;

                                            case 0x20000:
                                                advanceText(1);
                                                break;

                                            case 0x40000:
                                                advanceText(2);
                                                break;

                                            case 0x80000:
                                                advanceText(3);
                                                break;

                                            case 0x100000:
                                                advanceText(4);
                                                break;

                                            case 0x200000:
                                                advanceText(5);
                                                break;

                                            case 0x400000:
                                                advanceText(6);
                                                break;

                                            case 0x800000:
                                                advanceText(7);
                                                break;

                                            case 0x1000000:
                                                advanceText(8);
                                                break;

                                            case 0x2000000:
                                                advanceText(9);
                                                break;

                                            default:
                                                // An unmapped key that had opened a slot gives it
                                                // back, so the length is unchanged.
                                                if(typed)
                                                {
                                                    if(textMode)
                                                        selectedSlot--;
                                                    else
                                                        numberLength--;
                                                }
                                                continue;
                                            }
                                            if(textMode)
                                            {
                                                // Letters A-Z are stored lowercase when capsLock is
                                                // off; +32 is the ASCII distance from upper to lower
                                                // case, e.g. 'A' (65) becomes 'a' (97).
                                                if(!capsLock && currentChar <= 'Z' && currentChar >= 'A')
                                                    inputChars[selectedSlot] = (char)(currentChar + 32);
                                                else
                                                    inputChars[selectedSlot] = currentChar;
                                            } else
                                            {
                                                // In number mode currentChar holds a digit value;
                                                // +48 turns it into the ASCII digit, e.g. 7 becomes
                                                // '7'.
                                                numberBuffer[numberLength] = (char)(currentChar + 48);
                                            }
                                            lastKeyTime2 = flags;
                                        } else
                                        {
                                            textMode = !textMode;
                                        }
                                        break;
                                    }
                                    // Confirming moves to subState 4 and restarts its timer, which
                                    // the frame update uses for its 27000 time-unit limit.
                                    stateStart = flags;
                                    subState = 4;
                                    stateStart = flags;
                                    char ac1[] = new char[10];
                                    for(int j2 = 0; j2 < 10; j2++)
                                    {
                                        ac1[j2] = '\0';
                                        // Zero chars are left as '\0'; trim() then removes them
                                        // from the ends, since trim drops every char up to and
                                        // including space.
                                        if(inputChars[j2] != 0)
                                            ac1[j2] = inputChars[j2];
                                    }

                                    String s = new String("");
                                    for(int k2 = 0; k2 < 10; k2++)
                                        if(numberBuffer[k2] != 0)
                                            s = (new StringBuffer()).append(s).append(numberBuffer[k2]).toString();

                                    String s1 = new String(numberBuffer);
                                    nameEntered = false;
                                    String s7 = new String(ac1);
                                    s7 = s7.trim();
                                    // The number is sent only in the modes tested by isCngMode or
                                    // isSprMode, otherwise null is passed.
                                    if(isCngMode() || isSprMode())
                                        startRequest(s7, s1);
                                    else
                                        startRequest(s7, null);
                                    break;
                                }

                                case 2: // '\002'
                                    // In the list, confirm keys move on; up keys scroll back to 0
                                    // and down keys scroll forward, keeping four visible rows,
                                    // e.g. with 10 entries listOffset stops at 6.
                                    if((k & 0x80) == 128 || (k & 0x100) == 256 || (k & 0x200000) == 0x200000)
                                        advanceCounter();
                                    if(((k & 1) == 1 || (k & 0x40000) == 0x40000) && listOffset > 0)
                                        listOffset--;
                                    if(((k & 2) == 2 || (k & 0x1000000) == 0x1000000) && listCount > 4)
                                        if(listOffset + 4 < listCount)
                                            listOffset++;
                                    break;

                                case 3: // '\003'
                                    if((k & 0x40) == 64 || (k & 0x100) == 256 || (k & 0x200000) == 0x200000)
                                        subState = 1;
                                    break;

                                case 5: // '\005'
                                    if((k & 0x80) == 128)
                                    {
                                        resetRace();
                                        flags = 0;
                                        phase++;
                                    }
                                    break;

                                case 6: // '\006'
                                    // Up and down both just flip menuLocked, making a two-option
                                    // choice.
                                    if((k & 1) == 1 || (k & 0x40000) == 0x40000)
                                        menuLocked = menuLocked ? false : true;
                                    else
                                    if((k & 2) == 2 || (k & 0x1000000) == 0x1000000)
                                        menuLocked = menuLocked ? false : true;
                                    else
                                    if((k & 0x200000) == 0x200000 || (k & 0x100) == 256 || (k & 0x80) == 128)
                                    {
                                        // With the first option the counter only advances; with
                                        // the other, race data, caches and the node graph are
                                        // rebuilt first.
                                        if(menuLocked)
                                        {
                                            advanceCounter();
                                        } else
                                        {
                                            resetRace();
                                            clearCaches();
                                            buildMenus();
                                            advanceCounter();
                                        }
                                    }
                                    break;

                                case 7: // '\007'
                                    if((k & 1) == 1 || (k & 0x40000) == 0x40000)
                                        menuLocked = menuLocked ? false : true;
                                    else
                                    if((k & 2) == 2 || (k & 0x1000000) == 0x1000000)
                                        menuLocked = menuLocked ? false : true;
                                    else
                                    if((k & 0x200000) == 0x200000 || (k & 0x100) == 256 || (k & 0x80) == 128)
                                    {
                                        if(menuLocked)
                                        {
                                            subState = 1;
                                        } else
                                        {
                                            resetRace();
                                            advanceCounter();
                                        }
                                    }
                                    break;

                                default:
                                    break;
                                }
                            } else
                            if(!busy3)
                            {
                                // Before phase 2 a key only acts once fadeLevel reaches 3000;
                                // beyond phase 10 keys are ignored.
                                if(phase <= 10 && (fadeLevel >= 3000 || phase >= 2))
                                {
                                    // Phase 2 is the language choice: languageIndex selects among
                                    // five entries (0..4) and confirming loads, applies and saves
                                    // it.
                                    if(phase == 2)
                                    {
                                        if((k & 0x80) == 128 || (k & 0x100) == 256 || (k & 0x200000) == 0x200000)
                                        {
                                            loadText(languageIndex);
                                            setLocale(languageIndex);
                                            saveLanguage();
                                            fadeLevel = 0;
                                            flags = 0;
                                            phase++;
                                        } else
                                        {
                                            // Left/right and up/down are checked separately, so
                                            // one key may move the choice only once per branch
                                            // while still staying within 0..4.
                                            if(((k & 4) == 4 || (k & 0x100000) == 0x100000) && languageIndex > 0)
                                                languageIndex--;
                                            else
                                            if(((k & 8) == 8 || (k & 0x400000) == 0x400000) && languageIndex < 4)
                                                languageIndex++;
                                            if(((k & 1) == 1 || (k & 0x40000) == 0x40000) && languageIndex > 0)
                                                languageIndex--;
                                            else
                                            if(((k & 2) == 2 || (k & 0x1000000) == 0x1000000) && languageIndex < 4)
                                                languageIndex++;
                                        }
                                    } else
                                    if(phase == 4)
                                    {
                                        if((k & 0x80) == 128)
                                        {
                                            // Accepting with no saved count starts at 5 and saves
                                            // it; declining sets the count to 0 and saves that.
                                            if(player.airTime <= 0)
                                            {
                                                pendingCount = 5;
                                                player.airTime = 5;
                                                player.save();
                                            } else
                                            {
                                                pendingCount = player.airTime;
                                            }
                                            animating = true;
                                            fadeLevel = 0;
                                            flags = 0;
                                            phase++;
                                        } else
                                        if((k & 0x40) == 64)
                                        {
                                            fadeLevel = 0;
                                            flags = 0;
                                            pendingCount = 0;
                                            flags = 0;
                                            phase++;
                                            animating = false;
                                            player.airTime = 0;
                                            player.save();
                                        }
                                    } else
                                    if((k & 0x200000) == 0x200000 || (k & 0x100) == 256)
                                    {
                                        fadeLevel = 0;
                                        flags = 0;
                                        phase++;
                                        // Skipping into phase 2 jumps straight past it when a
                                        // saved language loads, and phase 10 is always skipped
                                        // past.
                                        if(phase == 2)
                                            if(loadLanguage())
                                            {
                                                flags = 0;
                                                phase++;
                                            }
                                        if(phase == 10)
                                        {
                                            flags = 0;
                                            phase++;
                                        }
                                    }
                                }
                            } else
                            {
                                handleKey(k);
                            }
                        }
                    } else
                    {
                        handleKey(k);
                    }
                }
            } else
            {
                handleKeys(k);
            }
        }

        // Pressed bits are cleared only after all were handled; bits set by other threads during
        // this loop are lost with them.
        keysPressed = 0;
        for(int k = 1; k != 0x4000000; k <<= 1)
        {
            // Releases are ignored until the first full frame has set initialized.
            if((k & keysReleased) != 0 && inputEnabled && initialized)
                if((stateFlags & 0x2000) != 0)
                {
                    if(gameState == 1)
                    {
                        eventFlags &= ~k;
                        cursorX2 = 0;
                        cursorY = 0;
                    }
                } else
                if((stateFlags & 0x1000) != 0)
                {
                    cursorX2 = 0;
                    cursorY = 0;
                }
        }

        keysReleased = 0;
        // The screen clock flags only advances once the scene is ready.
        if(sceneReady)
            flags += i;
        if((stateFlags & 0x2000) != 0)
        {
            switch(gameState)
            {
            case 1: // '\001'
                updatePhysics(i);
                break;

            case 2: // '\002'
                // Loading runs stages 0 to 6, one per frame; after stage 6 the race starts and
                // pending items are flushed once.
                if(pendingState >= 0)
                {
                    if(pendingState < 7)
                    {
                        // the race is loaded one stage per frame
                        switch(pendingState)
                        {
                        case 0: // '\0'
                            level.gapB = 0;
                            try
                            {
                                loadMeshSet(level.colliderRadius);
                                loadImage(level.energy, false);
                                // In race type 7 a valid stored car index is used for slot 0,
                                // otherwise the player's car.
                                if(level.altitudeOffset == 7 && lastKey[0] >= 0)
                                    byteMap[0] = lastKey[0];
                                else
                                    byteMap[0] = player.dragX;
                                for(int j1 = 1; j1 < 6; j1++)
                                    byteMap[j1] = -1;

                                // give every other slot a random index not used yet
                                for(int l1 = 1; l1 < 6; l1++)
                                {
                                    int j3 = 0;
                                    // Math.abs(nextInt()) stays negative for Integer.MIN_VALUE;
                                    // the >= 6 test below catches any value outside 0..5 and moves
                                    // it on.
                                    byteMap[l1] = Math.abs(random.nextInt()) % 6;
                                    while(j3 < 6)
                                    {
                                        // On a clash or an out-of-range value the index is bumped
                                        // with wraparound and the whole check starts again, so
                                        // slots 0..5 end with distinct values. Example: if slot 0
                                        // holds 2 and slot 1 draws 2, slot 1 becomes 3.
                                        if(byteMap[l1] == byteMap[j3] && j3 != l1 || byteMap[l1] >= 6)
                                        {
                                            byteMap[l1]++;
                                            if(byteMap[l1] >= 6)
                                                byteMap[l1] = 0;
                                            j3 = 0;
                                        } else
                                        {
                                            j3++;
                                        }
                                    }
                                }

                                if(level.exitFrame != -1)
                                {
                                    int i3 = level.exitFrame;
                                    groupIndexArray = readIndexArray(i3);
                                    groupCounter = readSpriteData(i3);
                                    // sectionTimes has one entry per group; slot 2 is written only
                                    // when more than two groups exist, since the array may be
                                    // shorter.
                                    level.stagePower = new int[level.game.groupCounter];
                                    if(level.childCount == 0)
                                    {
                                        level.power = 35000;
                                        level.stagePower[0] = 30000;
                                        level.stagePower[1] = 30000;
                                        if(level.game.groupCounter > 2)
                                            level.stagePower[2] = 30000;
                                    } else
                                    if(level.childCount == level.game.modeChase)
                                    {
                                        level.power = 37000;
                                        level.stagePower[0] = 30000;
                                        level.stagePower[1] = 30000;
                                        if(level.game.groupCounter > 2)
                                            level.stagePower[2] = 30000;
                                    } else
                                    if(level.childCount == level.game.stateResults)
                                    {
                                        level.power = 30000;
                                        level.stagePower[0] = 30000;
                                        level.stagePower[1] = 30000;
                                        if(level.game.groupCounter > 2)
                                            level.stagePower[2] = 33000;
                                    } else
                                    if(level.childCount == level.game.codeC)
                                    {
                                        level.power = 62000;
                                        level.stagePower[0] = 30000;
                                        level.stagePower[1] = 30000;
                                        if(level.game.groupCounter > 2)
                                            level.stagePower[2] = 35000;
                                    } else
                                    if(level.childCount == level.game.codeB)
                                    {
                                        level.power = 51000;
                                        level.stagePower[0] = 30000;
                                        level.stagePower[1] = 30000;
                                        if(level.game.groupCounter > 2)
                                            level.stagePower[2] = 33000;
                                    } else
                                    if(level.childCount == level.game.stateRace)
                                    {
                                        level.power = 45000;
                                        level.stagePower[0] = 30000;
                                        level.stagePower[1] = 30000;
                                        if(level.game.groupCounter > 2)
                                            level.stagePower[2] = 35000;
                                    } else
                                    if(level.childCount == level.game.modeRace)
                                    {
                                        level.power = 62000;
                                        level.stagePower[0] = 30000;
                                        level.stagePower[1] = 30000;
                                        if(level.game.groupCounter > 2)
                                            level.stagePower[2] = 33000;
                                    } else
                                    if(level.childCount == level.game.codeA)
                                    {
                                        level.power = 50000;
                                        level.stagePower[0] = 30000;
                                        level.stagePower[1] = 30000;
                                        if(level.game.groupCounter > 2)
                                            level.stagePower[2] = 30000;
                                    } else
                                    if(level.childCount == level.game.stateReplay)
                                    {
                                        level.power = 40000;
                                        level.stagePower[0] = 30000;
                                        level.stagePower[1] = 30000;
                                        if(level.game.groupCounter > 2)
                                            level.stagePower[2] = 30000;
                                    }
                                    level.game.bottomMargin = level.power;
                                }
                                if(level.altitudeOffset == 7)
                                {
                                    if(level.endFrame != -1)
                                    {
                                        int j2 = level.endFrame;
                                        checkpoints = readIndexArray(j2);
                                        checkpointCount = readSpriteData(j2);
                                        // The third value of each checkpoint triple is shifted
                                        // right by 8, dropping its low byte.
                                        for(int k4 = 0; k4 < checkpointCount; k4++)
                                            checkpoints[k4 * 3 + 2] >>= 8;

                                    }
                                    // Five medal times, fastest first, are built from three parts
                                    // each by toTime.
                                    if(level.delays == null)
                                        level.delays = new int[5];
                                    if(level.childCount == 0)
                                    {
                                        level.delays[0] = level.game.timeToMillis(1, 27, 45);
                                        level.delays[1] = level.game.timeToMillis(1, 30, 8);
                                        level.delays[2] = level.game.timeToMillis(1, 38, 32);
                                        level.delays[3] = level.game.timeToMillis(1, 43, 12);
                                        level.delays[4] = level.game.timeToMillis(1, 47, 45);
                                    } else
                                    if(level.childCount == level.game.modeChase)
                                    {
                                        level.delays[0] = level.game.timeToMillis(1, 29, 51);
                                        level.delays[1] = level.game.timeToMillis(1, 34, 11);
                                        level.delays[2] = level.game.timeToMillis(1, 39, 65);
                                        level.delays[3] = level.game.timeToMillis(1, 43, 0);
                                        level.delays[4] = level.game.timeToMillis(1, 47, 24);
                                    } else
                                    if(level.childCount == level.game.modeRace)
                                    {
                                        level.delays[0] = level.game.timeToMillis(2, 18, 0);
                                        level.delays[1] = level.game.timeToMillis(2, 22, 11);
                                        level.delays[2] = level.game.timeToMillis(2, 28, 65);
                                        level.delays[3] = level.game.timeToMillis(2, 32, 0);
                                        level.delays[4] = level.game.timeToMillis(2, 38, 24);
                                    } else
                                    if(level.childCount == level.game.stateRace)
                                    {
                                        level.delays[0] = level.game.timeToMillis(2, 1, 0);
                                        level.delays[1] = level.game.timeToMillis(2, 3, 2);
                                        level.delays[2] = level.game.timeToMillis(2, 11, 0);
                                        level.delays[3] = level.game.timeToMillis(2, 19, 12);
                                        level.delays[4] = level.game.timeToMillis(2, 22, 45);
                                    } else
                                    if(level.childCount == level.game.codeA)
                                    {
                                        level.delays[0] = level.game.timeToMillis(2, 1, 90);
                                        level.delays[1] = level.game.timeToMillis(2, 3, 75);
                                        level.delays[2] = level.game.timeToMillis(2, 6, 0);
                                        level.delays[3] = level.game.timeToMillis(2, 11, 12);
                                        level.delays[4] = level.game.timeToMillis(2, 16, 45);
                                    } else
                                    if(level.childCount == level.game.codeB)
                                    {
                                        level.delays[0] = level.game.timeToMillis(2, 5, 89);
                                        level.delays[1] = level.game.timeToMillis(2, 7, 41);
                                        level.delays[2] = level.game.timeToMillis(2, 9, 45);
                                        level.delays[3] = level.game.timeToMillis(2, 11, 44);
                                        level.delays[4] = level.game.timeToMillis(2, 15, 1);
                                    } else
                                    if(level.childCount == level.game.stateResults)
                                    {
                                        level.delays[0] = level.game.timeToMillis(1, 39, 3);
                                        level.delays[1] = level.game.timeToMillis(1, 41, 2);
                                        level.delays[2] = level.game.timeToMillis(1, 43, 0);
                                        level.delays[3] = level.game.timeToMillis(1, 46, 12);
                                        level.delays[4] = level.game.timeToMillis(1, 49, 45);
                                    } else
                                    if(level.childCount == level.game.codeC)
                                    {
                                        level.delays[0] = level.game.timeToMillis(2, 24, 3);
                                        level.delays[1] = level.game.timeToMillis(2, 30, 36);
                                        level.delays[2] = level.game.timeToMillis(2, 35, 64);
                                        level.delays[3] = level.game.timeToMillis(2, 42, 48);
                                        level.delays[4] = level.game.timeToMillis(2, 50, 76);
                                    } else
                                    if(level.childCount == level.game.stateReplay)
                                    {
                                        level.delays[0] = level.game.timeToMillis(2, 40, 0);
                                        level.delays[1] = level.game.timeToMillis(2, 45, 0);
                                        level.delays[2] = level.game.timeToMillis(2, 50, 0);
                                        level.delays[3] = level.game.timeToMillis(2, 55, 0);
                                        level.delays[4] = level.game.timeToMillis(3, 0, 0);
                                    }
                                    // Unlike sectionTimes, slot 2 here is written unguarded for
                                    // most tracks, so these tracks need at least three groups; a
                                    // second codeA branch below is never reached because the
                                    // earlier one matches first.
                                    level.animValues = new int[level.game.groupCounter];
                                    if(level.childCount == 0)
                                    {
                                        level.animValues[0] = 23000;
                                        level.animValues[1] = 44000;
                                        level.animValues[2] = 71000;
                                    } else
                                    if(level.childCount == level.game.modeChase)
                                    {
                                        level.animValues[0] = 24100;
                                        level.animValues[1] = 50000;
                                        level.animValues[2] = 70300;
                                    } else
                                    if(level.childCount == level.game.modeRace)
                                    {
                                        level.animValues[0] = 37000;
                                        level.animValues[1] = 74400;
                                        level.animValues[2] = 110000;
                                    } else
                                    if(level.childCount == level.game.stateRace)
                                    {
                                        level.animValues[0] = level.game.timeToMillis(0, 33, 50);
                                        level.animValues[1] = level.game.timeToMillis(1, 4, 60);
                                        level.animValues[2] = level.game.timeToMillis(1, 34, 0);
                                    } else
                                    if(level.childCount == level.game.codeA)
                                    {
                                        level.animValues[0] = 27200;
                                        level.animValues[1] = 53770;
                                        level.animValues[2] = 94100;
                                    } else
                                    if(level.childCount == level.game.codeB)
                                    {
                                        level.animValues[0] = 40000;
                                        level.animValues[1] = 71000;
                                        level.animValues[2] = 100000;
                                    } else
                                    if(level.childCount == level.game.stateResults)
                                    {
                                        level.animValues[0] = 21500;
                                        level.animValues[1] = 53200;
                                        level.animValues[2] = 81000;
                                    } else
                                    if(level.childCount == level.game.codeC)
                                    {
                                        level.animValues[0] = 42400;
                                        level.animValues[1] = 70000;
                                        level.animValues[2] = 107000;
                                    } else
                                    if(level.childCount == level.game.codeA)
                                    {
                                        level.animValues[0] = 26200;
                                        level.animValues[1] = 52770;
                                        if(level.game.groupCounter > 2)
                                            level.animValues[2] = 92600;
                                    } else
                                    if(level.childCount == level.game.stateReplay)
                                    {
                                        level.animValues[0] = 32500;
                                        level.animValues[1] = 65000;
                                        if(level.game.groupCounter > 2)
                                            level.animValues[2] = 97500;
                                    }
                                }
                                loadEntries(level.bodyType);
                                String s6 = level.modelName;
                                if(level.modelName != null)
                                    meshes = loadMeshes(s6, 5);
                                else
                                    meshes = null;
                            }
                            catch(Exception exception)
                            {
                                exception.printStackTrace();
                            }
                            break;

                        case 1: // '\001'
                            try
                            {
                                loadStage = 2;
                                char[][][] k1 = level.cellBuf;
                                loadStage = 0;
                                applyCameraPreset();
                                loadVertexData(level.distance2, level.extentA);
                                // Start camera position comes from the first two shorts of this
                                // level's 5-short record, scaled by 16.
                                cameraX = vertices[levelIndex * 5] << 4;
                                cameraZ = vertices[levelIndex * 5 + 1] << 4;
                                carY = 0;
                                // 0x400000 is a quarter of the 24-bit angle range also used by the
                                // 0x400000 offset in stage 4.
                                bonusCount = 0x400000;
                            }
                            catch(Exception exception)
                            {
                                // a failed stage is skipped
                            }
                            break;

                        case 2: // '\002'
                            try
                            {
                                level.alongDist = 0;
                                phaseFlags = 1;
                                Appearance appearance = new Appearance();
                                appearance.setCompositingMode(compositeT);
                                for(int i1 = 0; i1 < 4; i1++)
                                {
                                    String s8;
                                    if(i1 == 0)
                                        s8 = "pointer_01.png";
                                    else
                                    if(i1 == 1)
                                        s8 = "pointer_02.png";
                                    else
                                    if(i1 == 2)
                                        s8 = "pointer_03.png";
                                    else
                                        s8 = "pointer_04.png";
                                    Image image1 = loadImage(s8);
                                    // 100 is the M3G Image2D format RGBA.
                                    Image2D image2d = new Image2D(100, image1);
                                    sprites[i1] = new Sprite3D(false, image2d, appearance);
                                }

                                flashImages = new Image2D[2];
                                flashImages[0] = createImage2D("a_flash1.png");
                                flashImages[1] = createImage2D("a_flash2.png");
                                blinkTimer = 0;
                                blinkDuration = 0;
                                blinking = false;
                                hitCount = 0;
                                // Four cars are made here; stage 5 relies on exactly four entries
                                // of cars.
                                for(int k5 = 0; k5 < 4; k5++)
                                    cars[k5] = new Actor(this, false);

                                for(int j2 = 0; j2 < 1; j2++)
                                    activeRacers[j2] = new Actor(this, false);

                                sortedActors = new Actor[6];
                                actorPool = new Actor[6];
                                for(int l3 = 0; l3 < 1; l3++)
                                {
                                    activeRacers[l3].reset(-20);
                                    activeRacers[l3].setVertexIndices(vertices, spawnX, averageEdgeLength);
                                    activeRacers[l3].findNearestPoint();
                                    activeRacers[l3].finished = true;
                                    activeRacers[l3].airborne3 = true;
                                    activeRacers[l3].applyStats(-2);
                                    activeRacers[l3].fadeTimer = 100;
                                    activeRacers[l3].radiusB = 100;
                                    activeRacers[l3].dampingA = 100;
                                    activeRacers[l3].chaseRange = 100;
                                    activeRacers[l3].accelRate = 100;
                                    activeRacers[l3].disabled = true;
                                }

                                if(level.label != null && level.labelIndex != -1)
                                    loadModel(level.label, level.labelIndex);
                            }
                            catch(Exception exception)
                            {
                                // a failed stage is skipped
                            }
                            break;

                        case 3: // '\003'
                            loadGhostData();
                            break;

                        case 4: // '\004'
                        {
                            cameraPhase = 0;
                            // Heading is scaled by 256 relative to the angle tables, so it is
                            // shifted down by 8; the results carry 14 fractional bits, removed by
                            // the >> 14 below.
                            int k3 = -Actor.sinFixed(cars[0].heading2 >> 8);
                            int l3 = -Actor.cosFixed(cars[0].heading2 >> 8);
                            // Adding 0x400000 turns the heading by a quarter, giving the sideways
                            // direction.
                            int i4 = cars[0].heading2 + 0x400000;
                            int k4 = -Actor.sinFixed(i4 >> 8);
                            int l4 = -Actor.cosFixed(i4 >> 8);
                            int i5 = 0;
                            while(i5 < 1) 
                            {
                                int k5 = k3 >> 14;
                                int l5 = l3 >> 14;
                                if(level.gapB == 0)
                                {
                                    // In normal mode the car is put 7000 units back along the line
                                    // from track point 5 to track point 10 (both scaled by 16); a
                                    // zero-length line would divide by zero.
                                    int i6 = cars[0].trackPoints[10] << 4;
                                    int k6 = cars[0].trackPoints[11] << 4;
                                    int l6 = i6 - (cars[0].trackPoints[5] << 4);
                                    int i7 = k6 - (cars[0].trackPoints[6] << 4);
                                    float f2 = Actor.fastSqrt((float)(l6 * l6 + i7 * i7));
                                    cars[0].posX = i6 - (int)((float)l6 / f2 * 7000F);
                                    cars[0].posY = k6 - (int)((float)i7 / f2 * 7000F);
                                } else
                                {
                                    cars[0].posX = cars[0].trackPoints[10] << 4;
                                    cars[0].posY = cars[0].trackPoints[11] << 4;
                                }
                                cars[0].altitude = 0;
                                i5++;
                                cars[0].posX += k5;
                                cars[0].posY += l5;
                                // The car is then moved 600 units sideways, again in 14-bit fixed
                                // point.
                                cars[0].posX += (k4 * -600) >> 14;
                                cars[0].posY += (l4 * -600) >> 14;
                                cars[0].findNearestPoint();
                            }
                            bonusCount = cars[0].heading2;
                            int k1 = cars[0].trackPoints[0] << 4;
                            int l2 = cars[0].trackPoints[(cars[0].segmentCount - 1) * 5] << 4;
                            Math.abs(l2 - k1);
                            break;
                        }

                        case 5: // '\005'
                            for(int l = 0; l < 4; l++)
                                sortedActors[l] = cars[l];

                            sortedActors[4] = animExtra;
                            for(int i2 = 0; i2 < 1; i2++)
                                sortedActors[5] = activeRacers[0];

                            for(int k2 = 0; k2 < 4; k2++)
                                actorPool[k2] = cars[k2];

                            actorPool[4] = animExtra;
                            for(int j3 = 0; j3 < 1; j3++)
                                actorPool[5] = activeRacers[0];

                            // Two settling steps run with the value 1310 so the cars come to rest
                            // before the race starts; impulses are cleared between integration and
                            // collision.
                            for(int j4 = 0; j4 < 2; j4++)
                            {
                                for(int j5 = 0; j5 < 4; j5++)
                                    cars[j5].step(i, 1310);

                                for(int j6 = 0; j6 < 4; j6++)
                                {
                                    cars[j6].velX = 0;
                                    cars[j6].componentCount = 0;
                                    cars[j6].gravity = 0;
                                }

                                // Only car 0 is collided against the others; cars 1 to 3 are not
                                // tested against each other.
                                for(int j7 = 1; j7 < 4; j7++)
                                    cars[0].checkCollision(cars[j7], i, 1310);

                                for(int k7 = 0; k7 < 4; k7++)
                                    cars[k7].simulate(i, 1310);

                            }

                            updateCamera(100);
                            updateView();
                            if(finalPhase && level.altitudeOffset == 7)
                            {
                                animExtra.buildSpline();
                                finished = 1;
                            }
                            break;

                        case 6: // '\006'
                            if(level.gapB == 0)
                                debugMode = true;
                            else
                                debugMode = false;
                            break;

                        default:
                            break;
                        }
                        // pendingState advances even if a stage threw, so loading always finishes
                        // after seven frames.
                        pendingState++;
                        pendingAction = -1;
                    } else
                    {
                        setGameState(1);
                        if(pendingCount > 0 && !dismissed && level.gapB == 0)
                            flushPending(true);
                    }
                }
                break;

            case 3: // '\003'
                if(nextState != 0 && gameMode2 != 4)
                    if(nextState == 1)
                    {
                        // Leaving needs two confirmations: the first shows the prompt, the second
                        // resets and returns to the back menu.
                        if(exitConfirmed)
                        {
                            exitConfirmed = false;
                            cars[0].lap = 0;
                            frameCounter = 0;
                            level.gapB = 0;
                            initDefaults();
                            currentScreen = backMenu;
                            // 4097 sets bits 0x1000 and 0x1, switching the state to the game loop
                            // branch.
                            setFlags(4097);
                            keysPressed = 0;
                            keysReleased = 0;
                        } else
                        {
                            exitConfirmed = true;
                            showMenuEntry(100);
                        }
                    } else
                    if(nextState == 3)
                    {
                        initDefaults();
                        reset();
                    } else
                    if(nextState == 2)
                    {
                        initDefaults();
                        gameState = returnState;
                        if(pendingCount > 0)
                            flushPending(false);
                    } else
                    {
                        nextState = 0;
                    }
                break;

            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
                updateRace(i);
                break;

            case 7: // '\007'
                setGameState(0);
                break;
            }
        } else
        if((stateFlags & 0x1000) == 0)
        {
            if((stateFlags & 0x4000) != 0)
            {
                int l = fadeLevel;
                if(!busy3)
                {
                    // On the waiting phases fadeLevel is held at 3000 so keys stay enabled and the
                    // timer never auto-advances.
                    if(phase == 4 || phase == 2 || phase == -99 || phase == 6)
                        fadeLevel = 3000;
                    else
                        fadeLevel += i;
                    // A phase advances by itself after 5000 time units, or after 2000 in phase 8.
                    if(fadeLevel > 5000 || phase == 8 && fadeLevel > 2000)
                    {
                        fadeLevel = 0;
                        flags = 0;
                        phase++;
                        if(phase == 2)
                            if(loadLanguage())
                            {
                                flags = 0;
                                phase++;
                            }
                    }
                    if(phase == 3)
                    {
                        // The first visit marks the intro seen and saves; phase 3 then waits for
                        // readyFlag.
                        if(player.introSeen == 0)
                        {
                            phase = 3;
                            player.introSeen = 1;
                            player.save();
                            readyFlag = false;
                        }
                        if(readyFlag)
                            phase++;
                    }
                    // l != 0 makes this run only on the frame the fade had advanced from, not on
                    // re-entry with a zero level.
                    if(phase == 5 && l != 0)
                        if(saveEnabled)
                        {
                            phase = 6;
                            for(int l1 = 0; l1 < 10; l1++)
                                inputChars[l1] = '\0';

                            for(int i2 = 0; i2 < 10; i2++)
                                numberBuffer[i2] = '\0';

                            selectedSlot = -1;
                            numberLength = -1;
                            lastKeyTime2 = 0;
                            capsLock = true;
                            menuLocked = true;
                            introPending = true;
                            stateStart = flags;
                            subState = 4;
                            if(saveEnabled)
                            {
                                stateStart = flags;
                                if(!nameEntered)
                                {
                                    nameChecked = true;
                                    boolean flag1 = false;
                                    for(int i3 = 0; i3 < 15; i3++)
                                    {
                                        // A saved name is used if any of its 15 chars is non-zero;
                                        // otherwise the midlet nickname, with null or empty
                                        // counting as no name.
                                        if(player.charBuffer[i3] == 0)
                                            continue;
                                        flag1 = true;
                                        break;
                                    }

                                    if(flag1)
                                    {
                                        playerName = new String();
                                        for(int j3 = 0; j3 < 15; j3++)
                                            if(player.charBuffer[j3] != 0 && player.charBuffer[j3] != 0)
                                                playerName = (new StringBuffer()).append(playerName).append(player.charBuffer[j3]).toString();

                                        hasName = true;
                                    } else
                                    {
                                        hasName = false;
                                        actionPending = false;
                                        playerName = midlet.getNickname();
                                        if(playerName != null)
                                            if(playerName.length() == 0)
                                                hasName = false;
                                            else
                                                hasName = true;
                                        else
                                            hasName = false;
                                    }
                                }
                                if(!hasName)
                                {
                                    if(nameChecked)
                                        subState = 5;
                                    else
                                        subState = 7;
                                } else
                                {
                                    subState = 6;
                                    menuLocked = true;
                                }
                                introPending = false;
                            } else
                            {
                                resetRace();
                                clearCaches();
                                buildMenus();
                                advanceCounter();
                            }
                            textMode = true;
                        } else
                        {
                            phase = 7;
                        }
                    if(phase == 6)
                        switch(subState)
                        {
                        default:
                            break;

                        case 4: // '\004'
                            // The wait times out to subState 5 after 27000 time units since
                            // stateStart.
                            if(flags - stateStart > 27000)
                                subState = 5;
                            else
                            if(introPending && actionPending)
                            {
                                introPending = false;
                                if(hasName)
                                    subState = 6;
                                else
                                    subState = 7;
                            }
                            break;
                        }
                    // Past phase 10 the intro ends and 4096 sets only bit 0x1000.
                    if(phase > 10)
                    {
                        setFlags(4096);
                    }
                } else
                {
                    // While busy3 the clock is wound back by the elapsed time, cancelling the
                    // earlier increment so screen timers stand still.
                    flags -= i;
                }
            }
        } else
        {
            update(i);
        }
        initialized = true;
    }
    private byte cursorX2;
    private int comboIndex;
    private int returnState;
    private int cameraPhase;
    private int levelIndex;
    private boolean readyFlag;
    private boolean busy3;
    private int stateStart;
    private int lastKeyTime2;
    private int numberLength;
    private int selectedSlot;
    private boolean introPending;
    private int subState;
    public boolean nameChecked;
    public boolean saveEnabled;
    int viewMode;
    byte byteArrayQ[];
    byte byteArrayR[];
    int recordA;
    CompositingMode compositeT;
    byte byteArrayAJ[];
	// ---- from GameCanvas.12.java ----

  private static boolean engineStarted;
  private static int frameTick;
  private boolean disposed;
  private boolean stopRequested;
  private int renderStart;
  private boolean hasExtraSlot;
  private String homeUrl;
  private long frameStartTime;
  private long frameEndTime;
  private long frameDuration;
  private int detailLevel;
  private int sparkCount;
  private int bestTime;
  private boolean overlayShown;
  private int scoreTotal;
  private int scoreBonus;
  private int menuTimer;
  private int cameraStep;
  private int cameraY;
  private int nameIndexes[];
  private int levelNameIndexes[];
  private int ghostFrame;
  private int penaltyTime;
  private int menuIndex;
  private int rowHeight;
  private boolean introDone;
  private int loadPhase;
  private int fontIdA;
  private int colorIndex;
  private int menuOffset;
  private byte menuMode;
  private boolean menuChanged;
  private int lastTime2;
  private int fontHeight;
  private int fontPadding;
  private boolean textWrapped;
  private int highlightColor;
  private int shadowYOffset;
  private boolean quitRequested;
  private int lastScore;
  int tileRow;
  short shortArray[];
  byte tileHeights[];
  byte tileTypes[];
  byte tileTextures[];
  byte tileAngles[];
  byte tileObjects[];
  byte tileFlags[];
  byte tileShades[];
  int tileCount;
  int tileCursor;
  int tileColumn;
  byte propTypes[];
  byte propAngles[];
  int propData[];
  int propCount;
  int propFirst;
  int propLast;
  int propVisible;
  int tileMinX;
  int tileMinZ;
  int tileMaxX;
  int tileMaxZ;
  int tileStep;
  byte cellHeights[];
  byte cellTypes[];
  byte cellTextures[];
  byte cellAngles[];
  byte cellObjects[];
  byte cellGridFlags[];
  byte cellShades[];
  int cellCount;
  int cellCursor;
  int cellRow;
  int cellColumn;
  int cellMinX;
  int cellMinZ;
  int cellMaxX;
  int cellMaxZ;
  int cellStep;
  int nearestDistance;
  boolean cellsDirty;
  short propX[];
  short propZ[];
  int raceTick;

  /**
   * Restarts the current level: when meshes were loaded, frees them and reloads this level's mesh
   * and vertex sets before resetting race state. Order matters, since arrays are cleared and gc
   * runs before the reload to keep peak memory down.
   */
  private void reset() {
    preloadGlyphs();


    if (level.gapB > 0) {
      level.gapB = 0;
      releaseArrays();


      if (shortArray != null) {
        shortArray = null;
      }
      if (secondVertices != null) {
        secondVertices = null;
      }
      System.gc();

      loadMeshSet(level.colliderRadius);
      loadVertexData(level.distance2, level.distance2);
    }


    pauseEngine();

    flags = 0;
    clock = 0;
    bestTime = 0;
    bottomMargin = level.power;
    playerPlace = 4;
    actorPool[0].active2 = true;
    actorPool[0].speed = 0;
    actorPool[0].nearestIndex = 0;
    lapCounter = 0;
    frameCounter2 = 0;
    debugMode = true;
    int i = cars[0].segmentCount / 3;
    int ii = 1;


    level.active2 = false;


    for (ii = 1; ii < 4; ii++) {
      // Slots 1 to 3 become computer cars; slot 0 is left for the player.
      actorPool[ii].finished = true;
    }
    clearEntries();
    loadEntries(level.bodyType);
    // A failure starting the worker is ignored and the reset still completes.
    try {
      startLoading();
    } catch (Exception ex) {}

    dataSize = 97;
    gameState = 2;
    pendingState = 3;
    pendingAction = -1;
    level.alongDist = 0;
    hitCount = 0;

  }

  public final void run() {



    // One-time setup guarded by stopped; after it runs, stopped stays true so later calls go
    // straight to the loop.
    if (!stopped) {
      running = true;
      try {

        // Create the 3D objects only the first time
        if (loaded == false) {
          // Obtain the Graphics3D singleton object
          graphics3D = Graphics3D.getInstance();

          // Configure rendering settings
          background = new Background();
          background.setColor(0x577994);
          // Colour clearing is off, so each frame must cover the whole screen; only depth is
          // cleared.
          background.setColorClearEnable(false);
          background.setDepthClearEnable(true);

          camera = new Camera();
          // The aspect ratio is fixed at 1 regardless of the screen size read later.
          camera.setPerspective(80.0f, 1, 0.5f, 1000.0f);


          polygonMode = new PolygonMode();
          polygonMode2 = new PolygonMode();

          blendMultiply = new CompositingMode();
          blendAlpha = new CompositingMode();
          blendNormal = new CompositingMode();
          compositeT = new CompositingMode();

          blendReplace = new CompositingMode();
          blendDecal = new CompositingMode();
          blendMode = new CompositingMode();
          blendAdd = new CompositingMode();

          // polygonMode2 differs from polygonMode only in having perspective correction off.
          polygonMode2.setPerspectiveCorrectionEnable(false);
          polygonMode2.setCulling(PolygonMode.CULL_BACK);
          polygonMode2.setShading(PolygonMode.SHADE_FLAT);

          polygonMode.setPerspectiveCorrectionEnable(true);
          polygonMode.setCulling(PolygonMode.CULL_BACK);
          polygonMode.setShading(PolygonMode.SHADE_FLAT);

          blendNormal.setDepthTestEnable(false);
          blendNormal.setDepthWriteEnable(false);


          blendMode.setDepthTestEnable(true);
          blendMode.setDepthWriteEnable(false);
          blendMode.setBlending(CompositingMode.ALPHA_ADD);


          blendAdd.setDepthTestEnable(false);
          blendAdd.setDepthWriteEnable(false);
          blendAdd.setBlending(CompositingMode.ALPHA_ADD);

          compositeT.setDepthTestEnable(true);
          compositeT.setDepthWriteEnable(false);
          compositeT.setBlending(CompositingMode.ALPHA);


          blendReplace.setDepthTestEnable(false);
          blendReplace.setDepthWriteEnable(true);
          blendReplace.setBlending(CompositingMode.ALPHA);

          blendDecal.setDepthTestEnable(true);
          blendDecal.setDepthWriteEnable(true);
          blendDecal.setBlending(CompositingMode.REPLACE);
          // Fragments with alpha below 0.5 are discarded, giving cut-out transparency while still
          // writing depth.
          blendDecal.setAlphaThreshold(0.5f);

          blendMultiply.setDepthTestEnable(true);
          blendMultiply.setDepthWriteEnable(true);

          blendAlpha.setDepthTestEnable(false);
          blendAlpha.setDepthWriteEnable(true);

          new Transform();
          new Transform();
          new Transform();
          tempTransform = new Transform();
          floatArray = new float[16];

          projectionTransform = new Transform();
          auxTransform = new Transform();
          floatValues = new float[16];


          initStates();


          // Full-screen mode is set before reading the size so width and height reflect the full
          // display.
          setFullScreenMode(true);

          screenWidth = getWidth();
          screenHeight = getHeight();
          bodyLength = 0;
          clipWidth = screenWidth;
          clipHeight = screenHeight;
          activeNode = new Actor(this);

          loadData();
          loadConfig();

          setAnimating(pendingCount);

          inputEnabled = false;
          this.dirty = false;
          this.keysPressed = 0;
          this.keysReleased = 0;
          this.hasExtraSlot = false;
          this.homeUrl = null;

          // The property is read twice; the demo flag is set only for an exact "Y".
          if (midlet.getAppProperty("UNITYDEMOMODE") != null
              && midlet.getAppProperty("UNITYDEMOMODE").equals("Y")) {
            this.dirty = true;
          }


          if (midlet.getAppProperty("UNITYGAMECATALOGURL") != null) {
            this.hasExtraSlot = true;
            this.homeUrl = new String(midlet.getAppProperty(
                "UNITYGAMECATALOGURL"));
          }

          midlet.readAppProperties();

          smallFont = new Actor(this, false, false, false, false, false);
          largeFont = new Actor(this, false, false, false, false, false);
          smallFont.resetCounters2();
          largeFont.resetCounters2();
          smallFont.loadCharTable(584);
          largeFont.loadCharTable(579);


          // initStates runs a second time after the fonts and app properties are set up.
          initStates();
          finished3 = new boolean[3];

          // Arrays are sized by carCount and indexed by codeA, codeB, codeC, modeChase, modeRace,
          // stateRace and stateResults, so those must all be below carCount, as initStates is
          // expected to set them.
          levelNameIndexes = new int[carCount];
          levelNameIndexes[codeB] = 205;
          levelNameIndexes[stateResults] = 206;
          levelNameIndexes[modeChase] = 197;
          levelNameIndexes[codeC] = 210;
          levelNameIndexes[0] = 195;
          levelNameIndexes[modeRace] = 198;
          levelNameIndexes[codeA] = 203;
          levelNameIndexes[stateRace] = 202;


          // Two values per track
          pathPoints = new int[carCount << 1];
          pathPoints[codeB << 1] = 8145492;
          pathPoints[(codeB << 1) + 1] = -1720440;
          pathPoints[stateResults << 1] = 101749;
          pathPoints[(stateResults << 1) + 1] = 1928602;
          pathPoints[modeChase << 1] = 500985;
          pathPoints[(modeChase << 1) + 1] = 2792318;
          pathPoints[codeC << 1] = -149130;
          pathPoints[(codeC << 1) + 1] = 2400850;
          pathPoints[0] = 344087;
          pathPoints[1] = 2038897;
          pathPoints[modeRace << 1] = -4620724;
          pathPoints[(modeRace << 1) + 1] = 904105;
          pathPoints[codeA << 1] = 1165084;
          pathPoints[(codeA << 1) + 1] = 2802415;
          pathPoints[stateRace << 1] = 1105276;
          pathPoints[(stateRace << 1) + 1] = 1769374;


          nameIndexes = new int[6];
          nameIndexes[1] = 232;
          nameIndexes[2] = 233;
          nameIndexes[0] = 231;
          nameIndexes[5] = 236;
          nameIndexes[3] = 234;
          nameIndexes[4] = 235;

          loadPhase = 0;
          menuOffset = 0;
          menuLocked = false;
          menuChanged = false;
          highlightColor = 0xffffff;
          shadowYOffset = 0x808080;
          introDone = false;
          menuTimer = 0;
          textWrapped = false;
          menuMode = 0;
          loadImage(356, false);
          buildMenus();
          fontHeight = smallFont.getAnimFrame();
          // Padding is about a quarter of the font height, rounded up: a 13 px font gives
          // (13+3)>>2 = 4, so rows are 17 px.
          fontPadding = fontHeight + 3 >> 2;
          rowHeight = fontHeight + fontPadding;
          fontIdA = shadowYOffset;
          colorIndex = highlightColor;

          player = new Actor(this, false, false, false);
          level = new Actor(this, false, false, false, false);
          cameraTransform = new Transform();
          byteMap = new int[6];
          overlayShown = false;
          needsUpdate = true;
          stateFlags = 16384;
          flags = 0;
          sceneReady = true;
          initScreen();
          frameStartTime = System.currentTimeMillis();
          frameEndTime = 0L;
          frameDuration = 1L;
          showFps = false;
          loaded = true;
          Display.getDisplay(midlet).setCurrent(this);
        }

      } catch (Exception e) {
        disposed = true;
        stopped = true;
        return;
      }

      running = false;
      frameCount = 0;
      eventTime = System.currentTimeMillis();
      stopped = true;

    }

    if (!engineStarted) {
      engineStarted = true;
    }


    // Main loop
    for (; ; ) {

      // stopRequested is checked before the pause branch so a stop takes effect even while paused.
      if (stopRequested) {
        return;
      }

      // While paused the loop spins without sleeping; pause and resume are one-shot requests
      // cleared here.
      if (hidden) {
        if (pauseRequested) {
          pauseRequested = false;
          handlePause(false);
        }
        if (shown) {
          shown = false;
          hidden = false;
          // Resetting eventTime on resume keeps the paused interval out of the next frame delta.
          eventTime = System.currentTimeMillis();
          handlePause(true);
        }
      }
      else {

        // If game has been disposed
        if (disposed) {
          hideNotify();
          tick();

          vservMidlet = midlet; // Initialize the vserv midlet

          // Show the end ad only once
          if (isEndInstanceRunning == false) {
            isEndInstanceRunning = true;


            configHashTable = new Hashtable();
            configHashTable.put("staticAdOnlyOnFailure", "false");
            configHashTable.put("zoneId", "YOUR_ZONE_ID");
            configHashTable.put("viewMandatory", "true");
            configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
            configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
            configHashTable.put("staticAdPosition", "0");
            configHashTable.put("staticAdTemplate", "staticAd_end.txt");
            configHashTable.put("showAds", "true");

            ( (new VservManager(vservMidlet, configHashTable))).showAtEnd();
          }

          return;
        }


        // frameTick is static and shared by all instances, so the collection cadence continues
        // across canvases.
        if (Actor.gcEnabled && frameTick++ % Actor.gcInterval == 0) {
          System.gc();
          try {  Thread.sleep(Actor.gcPause); } catch (Exception ex) {}
        }

        // A pending save request is dropped when the menu reaches phase 2 with bit 16384 set;
        // leaving that state any other way, except phase 1 with the bit set, marks busy3 before
        // dropping it.
        if (hasSave) {
          if ( ( (stateFlags & 16384) == 16384) && (phase == 2)) {
            hasSave = false;
          }
          else if (( (stateFlags & 16384) == 0) || (phase != 1)) {
            busy3 = true;
            hasSave = false;
          }
        }

        try {
          // Time elapsed since the last frame
          long i = System.currentTimeMillis();
          // The cast to int is taken before the cap, so only a sane positive delta is expected; a
          // backwards clock gives a negative k that passes through uncapped.
          int k = (int) (i - eventTime);
          eventTime = i;

          // Cap the frame delta
          if (k > 200) {
            k = 200;
          }

          // No frame update runs while the load step still has running set or after disposal; an
          // exception other than RuntimeException ends the game, while RuntimeExceptions propagate
          // out of run.
          if (! (running) && !disposed) {
            updateFrame(k);
          }
        }
        catch (RuntimeException runtimeexception) {
          throw runtimeexception;
        }
        catch (Exception e) {
          System.out.println(e);
          e.printStackTrace();
          disposed = true;
        }
        frameCount++;

        // If game has been disposed
        if (disposed) {
          hideNotify();
          tick();

          vservMidlet = midlet; // Initialize the vserv midlet

          // Show the end ad only once
          if (isEndInstanceRunning == false) {
            isEndInstanceRunning = true;

            configHashTable = new Hashtable();
            configHashTable.put("staticAdOnlyOnFailure", "false");
            configHashTable.put("zoneId", "YOUR_ZONE_ID");
            configHashTable.put("viewMandatory", "true");
            configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
            configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
            configHashTable.put("staticAdPosition", "0");
            configHashTable.put("staticAdTemplate", "staticAd_end.txt");
            configHashTable.put("showAds", "true");

            ( (new VservManager(vservMidlet, configHashTable))).showAtEnd();
          }

          return;
        }

        if (! (debugMode2)) {
          refresh();
        }
        debugMode2 = false;

        // Sleep for the rest of a 16 ms frame, at least 1 ms
        int ii;

        // frameDuration is set to 1 at load, so the first sleep is 15 ms; a frame taking 16 ms or
        // longer still sleeps 1 ms to yield to other threads.
        ii = 16 - (int) frameDuration;


        if (ii < 1) {
          ii = 1;
        }

        // Always true after the clamp above.
        if (ii > 0) {
          try  {Thread.sleep(ii); }
          catch (Exception ex) {}

        }


      }
    }
  }

  /**
   * Sets up the screen chosen by stateFlags: bit 8192 selects the race setup, otherwise bit 4096
   * clear with bit 16384 set selects the menu, and bit 4096 set selects the main menu.
   */
  private void initScreen() {

    if ( (stateFlags & 8192) == 8192) {

      gameState = 2;
      setGameState(2);

      sparkTransform = new Transform();
      level.gapB = 0;
      scoreTotal = 0;
      scoreBonus = 0;
      positions = new int[6];
      penaltyTime = 0;
      loadImage(10, true);
      loadImage(6, true);
      loadImage(2, true);
      loadImage(14, true);
      loadImage(76, false);
      loadImage(66, false);
      loadImage(70, false);
      loadImage(32, false);
      loadImage(56, false);
      loadImage(40, false);


      // The level channels are registered only once across calls.
      if (! ready) {
        setLevel(397);
        setLevel(403);
        setLevel(409);
        setLevel(400);
        setLevel(406);
        ready = true;
      }


      Actor.loadIntTable(this);
      Actor.loadShortTable(this);

      cameraX = 0;
      cameraZ = 0;
      cameraY = 0;
      bonusCount = 0;
      pitch = 0;
      shortArray = null;
      secondVertices = null;
      spawnX = 0;
      secondVertexCount = 0;
      averageEdgeLength = 0;


      playerPlace = 4;
      lapCounter = 0;

      cars = new Actor[4];

      animExtra = new Actor(this, false);
      activeRacers = new Actor[1];
      markerCount = 0;
      animHolder = new Actor(false);
      animFallback = new Actor(false, false, false);
      animCurrent = new Actor(false, false, false);
      sortedActors = null;
      actorPool = null;
      raceTick = 0;
      frameIndex = 0;
      clock = 0;
      renderStart = 0;
      cameraStep = 1;
      sparkCount = 0;
      ghostFrame = 0;
      ghostIndex = -1;
      detailLevel = 1;
      cameraEnabled = true;
      hitCount = 0;
      bestTime = 0;

      // Both grids have 900 cells; the prop tables hold at most 85 entries.
      tileHeights = new byte[900];
      tileTypes = new byte[900];
      tileTextures = new byte[900];
      tileAngles = new byte[900];
      tileObjects = new byte[900];
      tileFlags = new byte[900];
      tileShades = new byte[900];
      tileCount = 0;
      tileCursor = 0;
      tileRow = 0;
      tileColumn = 0;
      tileMinX = 0;
      tileMinZ = 0;
      tileMaxX = 0;
      tileMaxZ = 0;
      tileStep = 0;
      cellHeights = new byte[900];
      cellTypes = new byte[900];
      cellTextures = new byte[900];
      cellAngles = new byte[900];
      cellObjects = new byte[900];
      cellGridFlags = new byte[900];
      cellShades = new byte[900];
      cellCount = 0;
      cellCursor = 0;
      cellRow = 0;
      cellColumn = 0;
      cellMinX = 0;
      cellMinZ = 0;
      cellMaxX = 0;
      cellMaxZ = 0;
      cellStep = 0;
      // Starts at the maximum so any real distance replaces it.
      nearestDistance = Integer.MAX_VALUE;
      cellsDirty = true;
      propX = new short[85];
      propZ = new short[85];
      propTypes = new byte[85];
      propAngles = new byte[85];
      propData = new int[85];
      propCount = 0;
      propFirst = 0;
      propLast = 0;
      propVisible = 0;

      bundleName = null;
      level.finished = false;

    }
    else if ( (stateFlags & 4096) == 0) {
      if ( (stateFlags & 16384) == 16384) {

        loadPhase = 1;
        phase = 2;

        backMenu.colorBlue = 0;
        setAnimating(0);
        if (pendingCount > 0) {
          resetChannel(403);
        }

        activeNode.simulateStep();


        setAnimating(pendingCount);

        readyFlag = true;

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

        menuIndex = 0;
        busy3 = false;
        hasSave = false;


        player.loadProfile();
        // phase was just set to 2, so this branch always runs and sets phase to 0.
        if (phase != -99) {
          player.loadProfile();
          phase = 0;
          this.hasExtraSlot = false;
          this.homeUrl = null;
          if (midlet.getAppProperty("UNITYGAMECATALOGURL") != null) {
            this.hasExtraSlot = true;
            this.homeUrl = new String(midlet.getAppProperty(
                "UNITYGAMECATALOGURL"));
          }
        }


        // phase is 0 here, so this block never runs.
        if (phase == 2 && loadLanguage()) {
          phase++;
          flags = 0;
        }
        loadStrings(labels, "text_keys.txt", 11);
      }

    }
    else {
      initMainMenu();
    }


    inputEnabled = true;
    initialized = false;
  }

  /**
   * Shows a wrapped hint when i is non-negative; a negative i hides it and shows the score, or,
   * when frameBusy is 9, the time and track record. s must be non-null when i is non-negative,
   * since its length is used for wrapping.
   */
  public final void showText(int i, String s) {
    if (finished2 ) {
      return;
    }

    if (s != null) {
      s = transformString(s);

      hintTextExtra = s;
    }
    else {
      overflowed = true;
      actionPending = false;
    }
    if (i >= 0) {
      actionPending = true;


      if (player.colorRed != 0) {
        player.colorRed = 0;
        player.save();
      }


      listCount = smallFont.countWrappedSentences(s, 0, s.length(), screenWidth - 5,
                                       (screenHeight >> 1) + 15, 1, 0);
      listOffset = 0;
      // Visible rows assume 16 px lines in the lower half of the screen: a 320 px screen gives
      // 160/16 - 1 = 9.
      visibleRows = (screenHeight >> 1) / 16 - 1;
    }
    else {
      overflowed = true;
      actionPending = false;

      if (frameBusy != 9) {
        player.colorRed |= 1;
        player.bodyColor = lastScore;
        player.save();
      }
      else {
        player.colorRed |= 2;
        player.alongDist = lastTime2;
        player.accumulatedBytes = level.childCount;
        player.save();
      }
    }
  }

  /**
   * Builds the hint text only when i matches pendingValue; the string table used depends on
   * difficulty, and an unmatched case leaves an empty name, giving just ".".
   */
  public final void setLevelName(int i) {
    if (finished2) {
      return;
    }

    quitRequested = false;
    if (i == pendingValue) {
      String s = "";
      if (difficulty == 1) {
        switch (i) {
          case 1:
            s = strings[274];
            break;
          case 2:
            s = strings[273];
            break;
          case 3:
            s = strings[272];
            break;
          case 4:
            s = strings[271];
            break;
          case 5:
            s = strings[270];
            break;
          default:
            break;
        }
      }
      else if (difficulty == 2) {
        switch (i) {
          case 1:
            s = strings[66];
            break;
          case 2:
            s = strings[65];
            break;
          case 3:
            s = strings[64];
            break;
          case 4:
            s = strings[63];
            break;
          case 5:
            s = strings[62];
            break;
          case 6:
            s = strings[61];
            break;
          case 7:
            s = strings[60];
            break;
          case 8:
            s = strings[59];
            break;
          case 9:
            s = strings[58];
            break;
          case 10:
            s = strings[57];
            break;
          default:
            break;
        }
      }
      else if (difficulty == 3) {
        switch (i) {
          case 1:
            s = strings[268];
            break;
          case 2:
            s = strings[267];
            break;
          case 3:
            s = strings[266];
            break;
          case 4:
            s = strings[265];
            break;
          case 5:
            s = strings[264];
            break;
          case 6:
            s = strings[263];
            break;
          case 7:
            s = strings[262];
            break;
          case 8:
            s = strings[261];
            break;
          case 9:
            s = strings[260];
            break;
          case 10:
            s = strings[259];
            break;
          default:
            break;
        }
      }
      actionPending = true;
      hintText = new StringBuffer().append(s).append(".").toString();
    }
    else {
      overflowed = true;
    }
  }



  /**
   * Formats milliseconds as mm:ss.cc into statusText, clamping negatives to zero. Example: 83456
   * gives "01:23.45". Minutes are not capped, so 600000 and over print three or more digits.
   */
  private void formatTime(int i) {
    if (i < 0) {
      i = 0;
    }
    int ii = i / 10 % 100;
    int k = i / 1000 % 60;
    int j = i / 60000;
    StringBuffer s = new StringBuffer();
    if (j < 10) {
      s.append('0');
    }
    s.append(j);
    s.append(':');
    if (k < 10) {
      s.append('0');
    }
    s.append(k);
    s.append('.');
    if (ii < 10) {
      s.append('0');
    }
    s.append(ii);

    statusText = s.toString();
  }


  /**
   * Shows the gap between this sector's split and the level's reference for it, as a signed
   * m:ss.cc string, and records per sector whether the car was within the reference. Requires
   * cars[0].sector to be a valid index into level.sectorTimes and finished3; finished3 has only 3
   * entries.
   */
  final void updateSplitTime() {
    int ii = hitCount;
    // Split times are measured from clock minus 15100, so the previous value in hitCount is
    // subtracted to get the time spent in this sector alone.
    hitCount = clock - 15100;
    int i1 = hitCount - ii;
    // Reference time of the current sector
    int i2 = 0;
    // Sector times are cumulative, so the reference for a later sector is the difference from the
    // one before it; sector 0 uses its own value directly.
    if (cars[0].waypointIndex > 0) {
      i2 = level.animValues[cars[0].waypointIndex] - level.animValues[cars[0].waypointIndex - 1];
    }
    else {
      i2 = level.animValues[cars[0].waypointIndex];
    }
    // A split equal to the reference counts as within it.
    if (i1 <= i2) {
      finished3[cars[0].waypointIndex] = true;
    }
    else {
      finished3[cars[0].waypointIndex] = false;
    }

    // Negative means faster than the reference; the sign is kept in flag and the magnitude is
    // formatted. Example: 61234 ms becomes "+01:01.23".
    i2 = i1 - i2;
    boolean flag = false;
    if (i2 < 0) {
      flag = true;
      i2 = -i2;
    }
    int k = i2 / 10 % 100;
    int i = i2 / 1000 % 60;
    int j = i2 / 60000;
    StringBuffer s = new StringBuffer();
    if (flag == true) {
      s.append('-');
    }
    else {
      s.append('+');
    }

    if (j < 10) {
      s.append('0');
    }
    s.append(j);
    s.append(':');
    if (i < 10) {
      s.append('0');
    }
    s.append(i);
    s.append('.');
    if (k < 10) {
      s.append('0');
    }
    s.append(k);

    statusText = s.toString();
    startMessage(statusText, true);
  }
	// ---- from GameCanvas.13.java ----


    private int auxValue;
    private int radarBlinkTimer;
    private int raceStartTime;
    private int contentTop;
    private boolean renderRequested;
    private int spinSpeed;
    private int cameraYaw;
    private int cameraZoom;
    private Mesh mapMesh;
    private Mesh[] markerMeshes;
    private Mesh[] selectedMarkerMeshes;
    private Mesh menuButtonMesh;
    private Mesh menuSelectionMesh;

    byte[] auxData;
    int loadIndex;

    int fogLevel;

    /**
     * Draws the race timer and the checkpoint progress bars.
     */
    private void drawTimer(boolean countUp) {
        // Each layout entry packs an element size as width in the high 16 bits and height in the
        // low 16 bits; both halves are read as signed shorts.
        short iconHeight = (short) (layout[37] & 0xffff);
        short iconWidth = (short) (layout[37] >> 16);
        int textX = (8 + ((iconWidth - 54 - 6) >> 1));
        int textY = (8 + ((iconHeight >> 1) + 2));
        // When counting down, the clock minus the 15100 offset gives the race time unless a final
        // time was frozen; counting up yields a non-positive value that the clamps below turn into
        // 00:00:00.
        int timeMs = !countUp ? ((bestTime > 0) ? bestTime : (clock - 15100))
                : (clock <= 15100) ? -15100 : (0 - clock);
        // The displayed fraction is hundredths, not milliseconds: 83456 ms gives 1 minute, 23
        // seconds and 45 hundredths.
        int milliSecs = (timeMs / 10) % 100;
        int secs = (timeMs / 1000) % 60;
        int mins = timeMs / 60000;
        // Negative times give negative parts under Java's truncating division and remainder, so
        // each part is clamped to zero on its own.
        if (mins < 0)
            mins = 0;
        if (secs < 0)
            secs = 0;
        if (milliSecs < 0)
            milliSecs = 0;
        drawElement(36, 8, 8);
        drawElement(60, 8, (8 + iconHeight));
        StringBuffer stringbuffer = new StringBuffer();
        // Pads to two digits; minutes of 100 or more simply print three digits and push into the
        // separator at textX + 18.
        if (mins < 10)
            stringbuffer.append('0');
        stringbuffer.append(mins);
        String text = stringbuffer.toString();
        largeFont.drawString(text, 0, text.length(), textX, textY, 4);
        stringbuffer.setLength(0);
        stringbuffer.append(strings[332]);
        text = stringbuffer.toString();
        largeFont.drawString(text, 0, text.length(), textX + 18, textY, 4);
        stringbuffer.setLength(0);
        if (secs < 10)
            stringbuffer.append('0');
        stringbuffer.append(secs);
        text = stringbuffer.toString();
        largeFont.drawString(text, 0, text.length(), textX + 18 + 3, textY, 4);
        stringbuffer.setLength(0);
        stringbuffer.append(strings[333]);
        text = stringbuffer.toString();
        largeFont.drawString(text, 0, text.length(), textX + 36 + 3, textY, 4);
        stringbuffer.setLength(0);
        if (milliSecs < 10) {
            stringbuffer.append('0');
        }
        stringbuffer.append(milliSecs);
        text = stringbuffer.toString();
        largeFont.drawString(text, 0, text.length(), textX + 36 + 6, textY, 4);
        statusText = "";
        short barsWidth = (short) (layout[61] >> 16);
        short barHeight = (short) (layout[61] & 0xffff);
        barsWidth -= 6;
        int barY = 8 + iconHeight + 3;
        barHeight -= 6;
        // The bar area is split into four segments with a 1-pixel gap; a 63-pixel area minus 6
        // padding gives 57, so each segment is (57 - 3) / 4 = 13 pixels wide.
        int segmentWidth = (barsWidth - 3) / 4;
        // Past the third checkpoint the segment ends at the car's end time minus 8 rather than at
        // a stored checkpoint time; a zero checkpoint time is treated the same way below.
        int mainTimer = cars[0].waypointIndex < 3 ? (checkpointTimes[cars[0].waypointIndex]) : (cars[0].segmentCount - 8);
        int carTimer = cars[0].nearestIndex;
        int segmentDuration = 0;
        int segmentElapsed = 0;
        if (cars[0].waypointIndex > 0) {
            mainTimer = mainTimer == 0 ? (cars[0].segmentCount - 8)
                    : (mainTimer);
            segmentDuration = (mainTimer - checkpointTimes[cars[0].waypointIndex - 1]);
            segmentElapsed = (carTimer - checkpointTimes[cars[0].waypointIndex - 1]);
            // Keeps the current segment's bar from being drawn with zero or negative width right
            // after a checkpoint is crossed.
            if (segmentElapsed < 1)
                segmentElapsed = 1;
        } else {
            segmentDuration = (mainTimer - raceStartTime);
            segmentElapsed = (carTimer - raceStartTime);
        }
        int segmentStep = segmentWidth + 1;
        fillBox(11, barY, segmentWidth, barHeight, 0);
        fillBox(11 + segmentStep, barY, segmentWidth, barHeight, 0);
        fillBox(11 + segmentStep * 2, barY, segmentWidth, barHeight, 0);
        fillBox(11 + segmentStep * 3, barY, segmentWidth, barHeight, 0);
        // The progress bar width is the elapsed share of the current segment; a zero segment
        // duration makes the float ratio infinite or NaN before the int cast.
        fillBox(11 + segmentStep * cars[0].waypointIndex, barY,
                (int) (segmentWidth * ((float) segmentElapsed / (float) segmentDuration)), barHeight, 0xffffff);
        // Completed segments are recoloured over the progress fill: green when the checkpoint was
        // passed in time, red otherwise.
        for (int index = 0; index < cars[0].waypointIndex; index++) {
            if (!finished3[index]) {
                fillBox(11 + segmentStep * index, barY, segmentWidth, barHeight, 0xff0000);
            } else {
                fillBox(11 + segmentStep * index, barY, segmentWidth, barHeight, 65280);
            }
        }
        // In state 4 the last segment shows the finish outcome, green only when finishState is 1.
        if (gameState == 4) {
            if (1 != playerPlace) {
                fillBox(11 + segmentStep * 3, barY, segmentWidth, barHeight, 0xff0000);
            } else {
                fillBox(11 + segmentStep * 3, barY, segmentWidth, barHeight, 65280);
            }
        }
    }

    /**
     * Draw radar.
     */
    private void drawRadar() {
        // Nothing is drawn while the player's car is active but not yet revealed.
        if (cars[0].audioEnabled && !cars[0].airborne2) {
            return;
        }
        final short iconHeight = (short) (layout[77] & 0xffff);
        final short iconWidth = (short) (layout[77] >> 16);
        final int xCenter = (screenWidth >> 1) - (iconWidth >> 1);
        final int y2 = (8 + (short) (layout[57] & 0xffff));
        // Scales squared distance into half the screen width; a screen narrower than 2 pixels
        // would divide by zero here, and wider than 4096 pixels makes rangeDiv zero.
        final int rangeDiv = 2048 / (screenWidth >> 1);
        // The blink cycle is 400 units long; objects that are moving away are visible for the
        // first 300 of it.
        if (radarBlinkTimer > 400) {
            radarBlinkTimer = 0;
        }
        for (int index = entryCount2 - 1; index > -1; index--) {
            // radarObjects holds triples of x, y and a flag word whose bits above 8 give the team;
            // radarStates uses the same three slots per object as mode, closest distance and
            // in-range flag.
            int base = index * 3;
            int distIndex = base + 1;
            int flagIndex = distIndex + 1;
            int objX = particleData[base];
            int objY = particleData[distIndex];
            int objTeam = particleData[flagIndex] >> 8;
            // Coordinates are shifted right by 8 before squaring so the squared distance stays
            // within int range.
            int dist = ((objX - cars[0].posX) >> 8) * ((objX - cars[0].posX) >> 8)
                    + ((objY - cars[0].posY) >> 8) * ((objY - cars[0].posY) >> 8);
            if (dist < 2048) {
                int element = -1;
                if (dist < radarStates[distIndex])
                    radarStates[distIndex] = dist;
                // On first entering range the object is marked approaching and its closest
                // distance reset high; once the distance grows past the recorded minimum it
                // switches to mode 2, drawn as behind.
                if (0 == radarStates[flagIndex]) {
                    radarStates[base] = 1;
                    radarStates[distIndex] = 500000000;
                } else if (dist > radarStates[distIndex])
                    radarStates[base] = 2;
                radarStates[flagIndex] = 1;
                // Negative teams use the same sprite as the positive value but are drawn mirrored
                // on the right side.
                switch (Math.abs(objTeam)) {
                    case 0:
                        element = 76;
                        break;
                    case 1:
                        element = 2;
                        break;
                    case 2:
                        element = 6;
                        break;
                    case 3:
                        element = 10;
                        break;
                    case 4:
                        element = 14;
                }
                if (element != -1) {
                    // Team 0 is drawn one icon height lower than the other teams.
                    final short yOfs = objTeam != 0 ? ((short) (0))
                            : iconHeight;
                    if (radarStates[base] != 2) {
                        if (objTeam < 0) {
                            // on the right
                            drawSprite(element, iconWidth + xCenter
                                    + dist / rangeDiv, y2 + yOfs);
                        } else if (objTeam > 0) {
                            // on the left
                            drawElement(element, xCenter
                                    - dist / rangeDiv, y2 + yOfs);
                        } else {
                            // center X
                            drawElement(element, xCenter, y2 + yOfs);
                        }
                    } else if (radarBlinkTimer < 300) {
                        // Objects behind are pinned to the edge of the radar icon instead of being
                        // placed by distance.
                        if (objTeam < 0) {
                            // behind on the right
                            drawSprite(element, xCenter + iconWidth, y2
                                    + yOfs);
                        } else {
                            // behind on the left
                            drawElement(element, xCenter, y2 + yOfs);
                        }
                    }
                }
            } else
                radarStates[flagIndex] = 0;
        }
    }

    /**
     * Draws the loading screen with its progress bar.
     */
     private void drawTitle() {
        setClipRegion(0, 0, screenWidth, screenHeight);
        fillBox(0, 0, screenWidth, screenHeight, 0);
        // Centres the header element inside the 84 by 53 box that paintScreen outlines with frame
        // lines.
        drawElement(270, 84 - (short) (layout[271] >> 16) >> 1, 53 - (short) (layout[271] & 0xffff) >> 1);
        int textY = (screenHeight >> 1) - 40;
        smallFont.setColor(255, 255, 255);
        // The bar spans 205/256 of the screen width, about 80 percent, with a 4-pixel frame
        // margin.
        int frameWidth = (screenWidth * 205 >> 8) + 4;
        int barY = screenHeight - 16;
        int frameX = screenWidth - frameWidth >> 1;
        int barX = frameX + 1 + 1;
        int barWidth = screenWidth * 205 >> 8;
        int innerY = barY + 1 + 1;
        // Text 316 alone is drawn with the extra trailing argument 274.
        if (316 == hintTextId) {
            smallFont.layoutWrappedSentences(strings[hintTextId],
                    0,
                    strings[hintTextId].length(),
                    screenWidth - 40,
                    screenWidth >> 1,
                    textY,
                    1,
                    0,
                    -1,
                    -1,
                    274);
        } else {
            smallFont.layoutWrappedText(strings[hintTextId],
                    0,
                    strings[hintTextId].length(),
                    screenWidth - 40,
                    screenWidth >> 1,
                    textY,
                    1,
                    0,
                    -1,
                    -1);
        }
        smallFont.drawString(
                strings[97],
                0,
                strings[97].length(),
                screenWidth >> 1,
                barY - smallFont.getAnimFrame(),
                1);
        strokeRect(frameX, barY, frameWidth, 8, 16777215);
        // Progress is pendingState sevenths plus pendingAction within the current step; 28672 is 7
        // * 4096, so a pendingAction of 4096 adds one more seventh.
        int progress = Math.max(0, pendingAction);
        strokeRect(barX, innerY, pendingState * barWidth / 7
                + progress * barWidth / 28672, 4, 16777215);
        fillBox(barX, innerY, pendingState * barWidth / 7 + progress
                * barWidth / 28672, 4, 16777215);
        // A negative pendingState counts up by one per drawn frame until it reaches zero.
        if (pendingState < 0) {
            pendingState++;
        }
    }

    /**
     * Draws the help text, or the carousel of item previews in 3D.
     */
    private void renderPreview() {
        // The help screen shows a fixed picture and text instead of the 3D carousel.
        if (currentScreen == helpMenu) {
            int y = (screenHeight >> 1) - 40;
            drawElement(230, screenWidth - (short) (layout[231] >> 16) >> 1,
                    y);
            y += (short) (layout[231] & 0xffff) + smallFont.getAnimFrame();
            smallFont.layoutWrappedText(strings[144],
                    0,
                    strings[144].length(),
                    screenWidth - 20,
                    screenWidth >> 1,
                    y,
                    1,
                    0,
                    -1,
                    -1);
        } else if (gameMode2 != 4 && currentScreen == backMenu
                && menuButtonMesh != null && !busy2
                && loadPhase == 3) {
            setClipRegion(0, 0, screenWidth, screenHeight);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            setFieldOfView(70.0F);
            try {
                int ring = 2;
                beginRender();
                Transform transform = new Transform();
                cameraTransform.setIdentity();
                // Rings are drawn from the outermost inward so nearer items are painted last; ring
                // 0 is the centre slot 2 and would otherwise be drawn twice.
                for (; ring >= 0; ring--) {
                    for (int side = 0; side < 2; side++) {
                        int itemIndex = currentScreen.colorBlue;
                        int slot = (side != 1) ? (-ring) : ring;
                        slot += 2;
                        // While sliding, the second pass of ring 0 draws the item entering from
                        // off-screen, slot -1 for positive pendingAction3 or slot 5 for negative;
                        // with no slide it is skipped.
                        if (side == 1 && ring == 0) {
                            if (pendingAction3 <= 0) {
                                if (pendingAction3 >= 0) {
                                    continue;
                                }
                                slot = 5;
                            } else
                                slot = -1;
                        }
                        // Walks from the selected item to the item for this slot, skipping
                        // inactive items and wrapping around; if no item is active these loops
                        // never end.
                        int steps = slot - 2;
                        // step to the nearest active item in either direction
                        for (/**/; steps < 0; steps++) {
                            do
                                itemIndex = (itemIndex + currentScreen.childCount - 1)
                                        % currentScreen.childCount;
                            while (!currentScreen.children[itemIndex].audioEnabled);
                        }
                        for (/**/; steps > 0; steps--) {
                            do
                                itemIndex = (itemIndex + 1) % currentScreen.childCount;
                            while (!currentScreen.children[itemIndex].audioEnabled);
                        }
                        int offsetX = 0;
                        transform.setIdentity();
                        int offsetZ = 0;
                        int offsetY = 0;
                        int angle = 0;
                        // pendingAction3 runs from -250 to 250, so each slot moves toward its
                        // neighbour's position and angle; at 250 slot 1 reaches slot 2's x of 0
                        // and angle of 5.
                        switch (slot) {
                            case 0:
                                offsetX = (-2000 + ((pendingAction3 >= 0) ? (pendingAction3
                                        * 1000 / 250)
                                        : 0));
                                offsetY = 312 - (pendingAction3 << 6) / 250;
                                offsetZ = -4480 - pendingAction3 * -640 / 250;
                                angle = -35 + pendingAction3 * 20 / 250;
                                break;
                            case 1:
                                offsetX = -1000 + pendingAction3 * 1000 / 250;
                                angle = -15 + pendingAction3 * 20 / 250;
                                offsetZ = -3840 - pendingAction3 * -640 / 250;
                                offsetY = 248 - (pendingAction3 << 6) / 250;
                                break;
                            case -1:
                                offsetX = -2000;
                                offsetY = 376 - (pendingAction3 << 6) / 250;
                                offsetZ = -5120 - pendingAction3 * -640 / 250;
                                angle = -55 + pendingAction3 * 20 / 250;
                                break;
                            case 5:
                                offsetX = 2000;
                                offsetY = 376 + (pendingAction3 << 6) / 250;
                                offsetZ = -5120 + pendingAction3 * -640 / 250;
                                angle = 55 + pendingAction3 * 20 / 250;
                                break;
                            case 4:
                                offsetX = (2000 + ((pendingAction3 > 0 ? (0)
                                        : (pendingAction3 * 1000) / 250)));
                                offsetY = 312 + (pendingAction3 << 6) / 250;
                                offsetZ = -4480 + pendingAction3 * -640 / 250;
                                angle = 35 + pendingAction3 * 20 / 250;
                                break;
                            case 3:
                                offsetX = 1000 + pendingAction3 * 1000 / 250;
                                angle = 15 + pendingAction3 * 20 / 250;
                                offsetZ = -3840 + pendingAction3 * -640 / 250;
                                offsetY = 248 + (pendingAction3 << 6) / 250;
                                break;
                            case 2:
                                offsetX = 0 + pendingAction3 * 1000 / 250;
                                angle = 0 + pendingAction3 * 15 / 250;
                                offsetZ = -3200 + (Math.abs(pendingAction3) * -640 / 250);
                                offsetY = 184 + (Math.abs(pendingAction3) << 6) / 250;
                        }
                        // 0.00390625 is 1/256, turning fixed-point units into world units; offsets
                        // also depend on the screen height.
                        transform.postTranslate(
                                (offsetX * 0.00390625F), ((offsetY + (screenHeight << 1)) * (0.00390625F)),
                                (float) ((offsetZ - screenHeight) * 0.99) * 0.00390625F);
                        // Degrees are turned into a 24-bit angle and 2.1457673E-5 converts that
                        // back to degrees, so angles use the same fixed-point scale as the camera
                        // values.
                        transform.postRotate(
                                (int) ((angle << 24) / 360.0F) * 2.1457673E-5F, (0.0F), (1.0F), (0.0F));
                        // An item without a preview image is drawn with whatever texture the
                        // previous item left on the mesh.
                        if (null != hudImages[itemIndex]) {
                            Image2D image = hudImages[itemIndex];
                            menuButtonMesh.getAppearance(0).getTexture(0).setImage(image);
                        }
                        graphics3D.render(menuButtonMesh, transform);
                    }
                }
                // The overlay is only drawn when the carousel is at rest, spinning by
                // previewRotation on top of the centre item's transform.
                if (0 == pendingAction3) {
                    transform.postRotate(
                            ((previewRotation & 16777215) * (2.1457673E-5F)),
                            (0.0F), (1.0F), (0.0F));
                    graphics3D.render(menuSelectionMesh, transform);
                }
            } finally {
                // The render target is released even if rendering throws, so the 2D graphics stay
                // usable.
                graphics3D.releaseTarget();
            }
        }
    }

    /**
     * Draws the menu screen: the 3D map, frame lines, headers and the current item.
     */
    private void paintScreen(int clipHeight) {
        setClipRegion(0, 0, screenWidth, clipHeight);
        fillBox(0, 0, screenWidth, screenHeight, 0);
        if (currentScreen != null) {
            if (8 == currentScreen.colorRed && !busy2
                    && gameMode2 != 4 && gameMode2 != 5 && mapMesh != null) {
                setFieldOfView(60.0F);
                int headerHeight = (short) (layout[271] & 0xffff);
                // The 3D map fills the space between the header and the bottom 30 pixels.
                int viewHeight = screenHeight - headerHeight - 30;
                setClipRegion(0, 0, screenWidth, screenHeight);
                graphics.setClip(0, headerHeight, screenWidth, viewHeight);
                Transform transform = new Transform();
                transform.setIdentity();
                transform.postTranslate(0.0F,
                        0.0F, -cameraZoom * 0.00390625F);
                transform.postRotate(
                        cameraPitch * (2.1457673E-5F), (1.0F),
                        (0.0F), (0.0F));
                transform.postRotate(-cameraYaw * 2.1457673E-5F, 0.0F,
                        1.0F, 0.0F);
                cameraTransform.setIdentity();
                try {
                    // The map and the markers are each rendered in their own bind and release
                    // pair.
                    beginRender();
                    graphics3D.render(mapMesh, transform);
                } finally {
                    graphics3D.releaseTarget();
                }
                try {
                    beginRender();
                    for (int marker = 0; marker < carCount; marker++) {
                        transform.setIdentity();
                        transform.postTranslate(0.0F, 0.0F,
                                -cameraZoom * 0.00390625F);
                        transform.postRotate(cameraPitch * 2.1457673E-5F,
                                1.0F, 0.0F, 0.0F);
                        transform.postRotate(-cameraYaw * 2.1457673E-5F,
                                0.0F, 1.0F, 0.0F);
                        // Each marker uses two angles from markerAngles: yaw at index 2n and pitch
                        // at 2n + 1.
                        transform.postRotate(pathPoints[(marker << 1)]
                                * 2.1457673E-5F, 0.0F, 1.0F, 0.0F);
                        transform.postRotate(-pathPoints[(marker << 1) + 1]
                                * 2.1457673E-5F, 1.0F, 0.0F, 0.0F);
                        // Markers grow with zoom; integer division happens before the float scale,
                        // so a zoom of 1500 gives 128 * 2000 / 1000 = 256, then 1.0.
                        float scale = (128 * (2 * cameraZoom - 1000)) / 1000 * 0.00390625F;
                        int zoom = cameraZoom;
                        transform.postScale(scale, scale, 1.0F);
                        int scaleFactor = (128 * (2 * cameraZoom - 1000)) / 1000;
                        if (marker == currentScreen.colorBlue) {
                            renderMesh(selectedMarkerMeshes[0], transform);
                        } else {
                            renderMesh(markerMeshes[0], transform);
                        }
                    }
                } finally {
                    graphics3D.releaseTarget();
                }
                // Blacks out the lower half below the map so the footer graphics draw over a clean
                // area.
                fillBox(-1, (screenHeight >> 1) + 8, screenWidth + 2, screenHeight,
                        0);
            }
            if (!busy2
                    || (currentScreen != introScreen && currentScreen != backMenu)) {
                fillBox(-1, -1, screenWidth + 2, 54, 0);
                fillBox(84, -1, 1, 54, 4210752);
                fillBox(-1, 53, screenWidth + 2, 1, 4210752);
                drawElement(270, 84 - (short) (layout[271] >> 16) >> 1, 53 - (short) (layout[271] & 0xffff) >> 1);
            }
            if (!busy2
                    || (currentScreen == introScreen || (busy2 && (currentScreen == backMenu)))) {
                fillBox(-1, screenHeight - 60, screenWidth + 2, 60,
                        0);
                fillBox(-1, screenHeight - 60, screenWidth + 2, 1,
                        4210752);
                fillBox(43, screenHeight - 60, 1, 39, 4210752);
            }
            fillBox(-1, screenHeight - 21, screenWidth + 2, 1, 4210752);
            fillBox(21, screenHeight - 21, 1, 21, 4210752);
            fillBox(screenWidth - 21, screenHeight - 21, 1, 21, 4210752);
            if ((currentScreen == optionsMenu || currentScreen == animHead || currentScreen == gameMode || currentScreen == actorHead)
                    && !busy2 && gameMode2 != 4 && gameMode2 != 5
                    && gameMode2 != 6) {
                // Bit 8 of flags controls whether element 246 is drawn above text 150.
                if (1 == (flags >> 8 & 1))
                    drawElement(246, screenWidth - (short) (layout[247] >> 16)
                            >> 1, (screenHeight >> 1) + 30);
                smallFont.setColorFromRgb(4210752);
                smallFont.drawString(
                        strings[150],
                        0,
                        strings[150].length(),
                        screenWidth >> 1,
                        (screenHeight >> 1) + 30 - 2 + (short) (layout[247] & 0xffff),
                        1);
            }
            if (8 == currentScreen.colorRed && busy2) {
                // contentTop is set to just below the map element, using its height from the
                // following layout entry.
                contentTop = 54 + (short) (layout[(columnX[currentScreen.colorBlue]) + 1] & 0xffff);
                drawElement(columnX[currentScreen.colorBlue], 0, 54);
                drawIcon(currentScreen.colorBlue, 7, 54);
            }
            if (7 == currentScreen.colorRed && busy2) {
                drawElement(hudIndexA[currentScreen.colorBlue], 0, 54);
                contentTop = 54 + (short) (layout[(hudIndexA[currentScreen.colorBlue]) + 1] & 0xffff);
                drawElement(buttonY[currentScreen.colorBlue], 0, 54);
            }
            setClipRegion(0, 0, screenWidth, screenHeight);
            previewPitch = 20;
            if (2 == currentScreen.colorRed
                    || 1 == currentScreen.colorRed
                    || 7 == currentScreen.colorRed
                    || 9 == currentScreen.colorRed) {
                if (gameMode2 != 4 && !busy2) {
                    if (1 == currentScreen.colorRed) {
                        previewYaw += spinSpeed << 5;
                    }
                    // Types 1 and 2 hand over to renderScene and return early, skipping the rest
                    // of this method.
                    if (7 != currentScreen.colorRed && 9 != currentScreen.colorRed) {
                        renderRequested = true;
                        renderCarPreview();
                        return;
                    }
                    smallFont.setColorFromRgb(16777215);
                    int x = (screenWidth - (short) (layout[161] >> 16) >> 1);
                    int y = (screenHeight >> 1) + 8
                            - (short) (layout[161] & 0xffff);
                    // Keeps the element below the 54-pixel header band.
                    if (y <= 53)
                        y = 54;
                    drawElement(160, x, y);
                    if (9 != currentScreen.colorRed
                            || 0 == currentScreen.colorBlue) {
                        setFieldOfView(70.0F);
                        int screenType = currentScreen.colorRed;
                        renderCarPreview();
                    }
                }
            }
        }
    }
	// ---- from GameCanvas.14.java ----


  // Packed sprite sizes: width in the high 16 bits, height in the low 16 bits.


  protected String text;

  private int penaltyStart;
  int targetValue;
  int currentValue;
  byte[] carData;
  byte[] mapData;

  private void renderFrame2() {
    int i1 = (short) (layout[0x107] & 0xFFFF) + 26;
    updateView();
    int i2 = (short) (layout[0x25] & 0xFFFF) + (short) (layout[0x3d] & 0xFFFF) + 16;
    setClipRegion(0, i2, screenWidth, screenHeight - i2 - i1);
    short word0 = (short) (layout[0x6b] >> 16);
    short word1 = (short) (layout[0x6b] & 0xFFFF);
    int i8 = (short) (layout[0x25] & 0xFFFF) + (short) (layout[0x3d] & 0xFFFF) + 16;
    short word3 = (short) (layout[0x107] & 0xFFFF);
    setClipRegion(0, i8, screenWidth, screenHeight - i8 - word3);

    sparkTransform.set(cameraTransform);
    sparkTransform.transpose();

    camera.getProjection(projectionTransform);
    projectionTransform.postMultiply(sparkTransform);
    projectionTransform.postTranslate(0.0F, 0.0F, -10000F);

    projectionTransform.get(floatValues);

    // A zero w term would make the perspective divide below blow up; the last good depth is reused
    // instead, and it is only remembered when w is nonzero.
    if (floatValues[15] == 0.0F) {
      floatValues[15] = lastDepth;
      floatValues[7] = lastDepth;
    } else {
      lastDepth = floatValues[7];
    }
    int i9 = (short) (layout[0x25] & 0xFFFF) + (short) (layout[0x3d] & 0xFFFF) + 16;
    short word2 = (short) (layout[0x107] & 0xFFFF);
    // Projects a point 10000 units ahead to a screen row: the normalized device y in [-1,1] maps
    // to the clipped 3D viewport height, then the background sprite height is subtracted. For
    // example, with y/w of 0 and a viewport from 40 to 280, the row is 160 minus the sprite height
    // plus twice the bottom bar height.
    int k1 = (int) ((1.0F + -floatValues[7] / floatValues[15]) / 2.0F
            * (screenHeight - i9 - word2) + i9)
        - word1 + word2 + word2;

    // The horizon row is clamped to the range from minus a quarter of the screen height up to one
    // eighth of it, so the background never slides too far.
    if (k1 <= screenHeight >> 3)
    {
      if (k1 < -(screenHeight >> 2))
        k1 = -(screenHeight >> 2);
    }
    else
    {
      k1 = screenHeight >> 3;
    }
    // Scrolls the tiled background with heading; the modulo keeps the offset within one tile
    // width.
    int l1 = ((bonusCount + lightAngle >> 8) * (word0 * 6) >> 16) % word0;
    // Pulls the start left of or onto column zero so that tiling covers the left edge; the next
    // loop then fills until the right edge.
    for (; l1 > 0; l1 -= word0);
    for (; l1 < screenWidth; l1 += word0) {
      drawElement(level.energy, l1, k1);
    }
    int k9 = (short) (layout[0x25] & 0xFFFF) + (short) (layout[0x3d] & 0xFFFF) + 16;
    graphics.setClip(0, k9, screenWidth, screenHeight - k9 - i1);
    try {
      beginRender();

      // Multiplying the seed spreads the wobble phase, so each seed gives a different view
      // direction for segment culling.
      int i = randomSeed * 46603;

      int j4 = Actor.cosFixed(bonusCount + i >> 8) >> 4;
      int j1 = Actor.sinFixed(bonusCount + i >> 8) >> 4;
      // Dot product of the wobble direction with the lead actor's heading; 6553 is about 0.1 in
      // 16.16 fixed point. The sign picks how many track strips behind and ahead of the current
      // segment get drawn.
      int k4 = (j4 * actorPool[0].dirX >> 4) + (j1 * actorPool[0].energy >> 4);
      int l = stripArrays.length;
      int i3 = actorPool[0].wheels[0].currentFrame;
      int k3;
      int l3;
      if (k4 >= -6553) {
        if (k4 > 6553) {
          k3 = i3 - 8;
          l3 = i3 + 16;
        } else {
          k3 = i3 - 28;
          l3 = i3 + 16;
        }
      } else {
        k3 = i3 - 28;
        l3 = i3 + 8;
      }
      // The strip window is clamped to the array bounds, so segments near the start or end of the
      // track stay in range.
      if (k3 < 0)
        k3 = 0;
      if (l3 > l)
        l3 = l;
      for (int j3 = k3; j3 < l3; j3++)
        graphics3D.render(vertexBuffer, stripArrays[j3], appearances[appearanceIndex[j3]], null);

      if (boundingBoxes != null && meshList != null) {
        tempTransform.setIdentity();
        for (int i5 = 0; i5 < boundingBoxCount; i5++) {
          // Each bounding box uses 7 ints; indices 4 to 6 hold centre x, centre z and a radius
          // term, all compared in positions shifted right by 8.
          int i6 = i5 * 7;
          int i15 = boundingBoxes[i6 + 4];
          int i17 = boundingBoxes[i6 + 5];
          int k16 = boundingBoxes[i6 + 6];
          int l14 = cars[0].posX - i15 >> 8;
          int l13 = cars[0].posY - i17 >> 8;
          // Skips meshes whose squared distance minus the radius term is 65536 or more, that is,
          // farther than roughly 256 units.
          if ((l14 * l14 + l13 * l13) - k16 >= 65536)
            continue;
          graphics3D.render(meshList[i5], tempTransform);
        }
      }
      for (int i7 = 0; i7 < entryCount; i7++) {
        // Entries that are far away, or whose id exceeds the mesh count for this track, are
        // skipped; four ints per entry hold x, z, y and a rotation.
        if (entryDistances[i7] >= 8192 || entryIds[i7] >= (extraCounts[level.childCount] + primaryCounts[level.childCount]))
          continue;
        int j9x = entryColors[i7 << 2];
        int j2x = entryColors[(i7 << 2) + 1];
        int k8 = entryColors[(i7 << 2) + 2];
        int l8 = entryColors[(i7 << 2) + 3];

        // Id 0 is only drawn while blinking is set, which gives it a flashing look.
        if ((0 == entryIds[i7]) && !blinking) {
          continue;
        }
        sparkTransform.setIdentity();
        // 0.00390625 is 1/256 and converts 24.8 fixed-point positions to float. The rotation scale
        // converts the angle units to degrees.
        sparkTransform.postTranslate(j9x * 0.00390625F, k8 * 0.00390625F, j2x * 0.00390625F);
        sparkTransform.postRotate(l8 * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
        renderMesh(meshes[entryIds[i7]], sparkTransform);
      }

      // Drawing order is reversed when driving the wrong way, so these overlays still go back to
      // front.
      if (!cars[0].audioEnabled) {
        for (int k7 = 4; k7 > -1; k7--) {
          sortedActors[k7].render();
        }
      } else {
        for (int k7 = 0; k7 < 5; k7++) {
          sortedActors[k7].render();
        }
      }

      switch (level.altitudeOffset) {
        case 3:
          if (cars[0].waypointIndex < groupCounter) {
          }
          break;

        case 4:
          for (int j18 = 0; j18 < groupCounter; j18++) {
          }
          break;

        default:
          break;
      }

      for (int k11 = 1; k11 < level.currentFrame + 1; k11++) {
        int ap1 = cars[k11].rank;
        if (actorPool[k11].distance < 25000) {
          int px = actorPool[k11].posX;
          int py = actorPool[k11].altitude;
          int pz = actorPool[k11].posY;
          int dx = px - cars[0].posX;
          int dz = pz - cars[0].posY;
          int dist3 = Math.abs(dx) + Math.abs(dz) >> 8;
          // Lifts the sprite by the base offset plus a quadratic term in distance, so far
          // opponents sit higher. For example, a distance of 40 gives 400 + 610 added before the
          // 1/256 scale.
          float f11 = (py + (dist3 * dist3 / 4 + 610)) * 0.00390625F;
          tempTransform.setIdentity();
          tempTransform.postTranslate(px * 0.00390625F, f11, pz * 0.00390625F);
          graphics3D.render(sprites[ap1 - 1], tempTransform);
        }
      }
    } finally {
      // The target must be released even if rendering throws; otherwise the next bindTarget fails.
      graphics3D.releaseTarget();
    }
    long l = System.currentTimeMillis();
    setClipRegion(0, 0, screenWidth, screenHeight);
    int k2 = (short) (layout[0x25] & 0xFFFF) + (short) (layout[0x3d] & 0xFFFF) + 16;
    fillBox(0, 0, screenWidth, k2, 0);
    if (level.altitudeOffset == 0) {
      short word6 = (short) (layout[0x29] >> 16);
      int l9 = 8 + ((short) (layout[0x29] & 0xFFFF) >> 1);
      int i10 = screenWidth - 8 - word6;
      drawElement(40, i10, 8);
      int j10 = i10 + (word6 >> 1);
      text = new StringBuffer().append("").append(playerPlace).append('/').append(level.currentFrame + 1)
              .toString();
      largeFont.drawString(text, 0, text.length(), j10, l9, 5);
      drawTimer(false);
      short word7 = (short) (layout[0x21] >> 16);
      word7 >>= 1;
      l9 = 8 + ((short) (layout[0x21] & 0xFFFF) >> 1);
      text = Integer.toString(bottomMargin / 1000);
      setClipRegion(0, 0, screenWidth, screenHeight);
      drawElement(32, (screenWidth >> 1) - word7, 8);
      largeFont.setColor(255, 255, 255);
      largeFont.layoutWrappedText(text, 0, text.length(), screenWidth, screenWidth >> 1, l9, 5, 0, -1, -1);
    } else if (level.altitudeOffset == 7) {
      short word10 = (short) (layout[57] >> 16);
      short word12 = (short) (layout[57] & 0xFFFF);
      int i2s = screenWidth - word10 - 8;
      int l2f;
      int i4d;
      // The speed gauge colour goes from green through yellow to red, and flashes black or red for
      // part of each 512-tick cycle above 57600.
      if (cars[0].speed >= 57600 && (flags & 0x1ff) <= 300) {
        if (cars[0].speed < 76800) {
          l2f = 0;
          i4d = 0;
        } else {
          l2f = 0;
          i4d = 255;
        }
      } else if (cars[0].speed > 38400) {
        // speed*217>>15 is about speed/151; at 38400 this gives 254, so green fades out between
        // 38400 and about 77000.
        int j7b = 511 - (cars[0].speed * 217 >> 15);
        int i4dx = 255;
        if (j7b > 255) {
          j7b = 255;
        } else if (j7b < 0) {
          j7b = 0;
        }
        l2f = j7b;
        i4d = i4dx;
      } else {
        int i3t = cars[0].speed * 217 >> 15;
        if (i3t > 255) {
          i3t = 255;
        } else if (i3t < 0) {
          i3t = 0;
        }
        l2f = 255;
        i4d = i3t;
      }
      fillBox(i2s + 3, 8 + 3, word10 - 4 - 2, word12 - 4 - 2, (i4d << 16) | (l2f << 8));
      drawElement(56, i2s, 8);
      drawTimer(false);
    } else if (level.altitudeOffset == 1 || level.altitudeOffset == 2 || level.altitudeOffset == 3) {
      drawTimer(true);
    } else if (level.altitudeOffset == 4) {
      drawTimer(false);
    } else if (level.altitudeOffset == 5) {
      drawTimer(false);
    } else if (level.altitudeOffset == 6) {
      drawTimer(false);
    }
    setClipRegion(0, 0, screenWidth, screenHeight);
    int k2g = (short) (layout[0x107] & 0xFFFF) + 26;
    fillBox(0, screenHeight - k2g, screenWidth, k2g, 0);
    if (gameState == 1) {
      drawCenteredSprite(44, 0);
    }
    if (level.altitudeOffset == 0 || level.altitudeOffset == 7) {
      drawRadar();
      if (cars[0].audioEnabled && !cars[0].airborne2) {
        if (penaltyStart != 0) {
          // The wrong-way message only appears after 1.5 s of continuous wrong-way driving;
          // penaltyStart of 0 means no timer is running.
          if (clock - penaltyStart > 1500) {
            startMessage(strings[0x150], false);
          }
        } else {
          penaltyStart = clock;
        }
      } else if (penaltyStart > 0) {
        penaltyStart = 0;
      }
    }
    setClipRegion(0, 0, screenWidth, screenHeight);
    // For the first second after the countdown ends at 15100 ms, the start item 0 is shown.
    if (15100 - clock <= 0 && 15100 - clock > -1000) {
      drawItems(0);
    }
    if (clock < 15100) {
      boolean l2t = level.ended;
      if (0 != 0 && clock < 15100) {
        clock = 15100;
      }
      switch (level.altitudeOffset) {
        case 4:
          smallFont.drawString("DRIVE BETWEEN", 0, "DRIVE BETWEEN".length(), screenWidth >> 1,
              (screenHeight >> 4) - 14, 1);
          smallFont.drawString("THE CONES", 0, "THE CONES".length(), screenWidth >> 1, screenHeight >> 4,
              1);
          break;

        case 5:
          smallFont.drawString("EVADE THE COPS", 0, "EVADE THE COPS".length(), screenWidth >> 1,
              (screenHeight >> 4) - 7, 1);
          break;

        default:
          break;
      }
      // Seconds left in the countdown map to item index 5 down to 0; a negative remaining time is
      // forced to -1 so that nothing is drawn.
      int l11 = (15100 - clock) / 1000;
      if (15100 - clock < 0) {
        l11 = -1;
      }
      switch (l11) {
        case 0:
          drawItems(5 - l11);
          if (!countdownDone) {
            countdownDone = true;
          }
          break;

        case 1:
          drawItems(5 - l11);
          break;

        case 2:
          drawItems(5 - l11);
          break;

        case 3:
          setClipRegion(0, 0, screenWidth, screenHeight);
          drawItems(5 - l11);
          break;

        case 4:
          drawItems(5 - l11);
          break;
        case 5:
          drawItems(5 - l11);
          break;

        default:
          break;
      }
    } else if (messageEnd <= clock || gameState != 1) {
      if (messageEnd > 0) {
        clearPending();
      }
    } else if (messageIndex == -1) {
      if (bundleName != null) {
        setClipRegion(0, 0, screenWidth, screenHeight);
        int k12 = screenWidth >> 1;
        int i10g = 8 + (short) (layout[0x39] & 0xFFFF) + (short) (layout[0x03] & 0xFFFF);
        // In hold mode the text blinks: it is shown during the upper half of each 1024 ms cycle.
        if (!messageHold || (messageEnd - clock & 0x3ff) > 512) {
          drawBoxedText(bundleName, k12, i10g);
        }
      } else {
        // With no bundle text there is nothing to show, so the message is expired right away.
        messageEnd = clock - 1;
      }
    } else {
      setClipRegion(0, 0, screenWidth, screenHeight);
      if (messageHold) {
        if ((messageEnd - clock & 0x3ff) > 512)
          drawElement(messageIndex, (screenWidth >> 1) - ((short) (layout[messageIndex + 1] >> 16) >> 1),
              (screenHeight >> 2) + 10);
      } else {
        drawElement(messageIndex, (screenWidth >> 1) - ((short) (layout[messageIndex + 1] >> 16) >> 1),
            (screenHeight >> 2) + 10);
      }
    }
    // Bit 1 of flags2 turns on a readout of the lead car's position in whole units.
    if ((flags2 & 2) != 0) {
      String s1zg = Integer.toString(cars[0].posX >> 8);
      smallFont.drawString(s1zg, 0, s1zg.length(), screenWidth - 68, screenHeight - 68, 0);
      String s8g = Integer.toString(cars[0].posY >> 8);
      smallFont.drawString(s8g, 0, s8g.length(), screenWidth - 68, screenHeight - 58, 0);
      String s9g = Integer.toString(cars[0].altitude >> 8);
      smallFont.drawString(s9g, 0, s9g.length(), screenWidth - 68, screenHeight - 48, 0);
    }
    frameCount++;
  }

  private void loadGhostData() {
    try {
      int k = level.activeFace;
      if (k != -1) {
        particleData = readIndexArray(k);
        entryCount2 = readSpriteData(k);
      }

      // Each particle uses three ints: state, a large initial timer or distance, and zero.
      radarStates = new int [entryCount2 * 3];
      for (int j = 0; j < entryCount2; j++) {
        radarStates[j * 3 + 0] = 1;
        radarStates[j * 3 + 1] = 500000000;
        radarStates[j * 3 + 2] = 0;
      }

      for (int j = 0; j < 4; j++) {
        cars[j].reset(j);
        cars[j].setVertexIndices(vertices, spawnX, averageEdgeLength);
        cars[j].finished = true;

        cars[j].applyStats(0);

        // The track id picks the AI behaviour; the checks run in order, so an id matching several
        // codes takes the first match.
        if (level.childCount == codeB || level.childCount == modeRace) {
          cars[j].setPaletteSlot(1);
          continue;
        }

        if (level.childCount == codeC) {
          cars[j].setPaletteSlot(3);
          continue;
        }

        if (level.childCount == modeChase) {
          cars[j].setPaletteSlot(2);
          continue;
        }
        cars[j].setPaletteSlot(0);
      }

      animExtra.reset(-1);
      animExtra.setVertexIndices(vertices, spawnX, averageEdgeLength);
      int lapThird = cars[0].segmentCount / 3 ;

      if (level.altitudeOffset == 7) {
        Actor playerActor = player;
        int trackVersion = level.childCount ;

        // Ghost data is not read while dirty is set; until a record is loaded, the defaults leave no samples
        // and a best time of MAX_VALUE, so any lap beats it.
        if (playerActor.game.dirty == false) {
          playerActor.game.lastOption = 0;
          playerActor.game.finished = 0;
          playerActor.game.lapCount = Integer.MAX_VALUE;

          String ghostFileName = "FFF_Ghost" + trackVersion;
          ghostFileName = ghostFileName + ".sav";
          RecordStore rsGhost = null;

          try {
            rsGhost = RecordStore.openRecordStore(ghostFileName, false);

            if (rsGhost.getNumRecords() == 1) {
              byte[] byteArrayData = rsGhost.getRecord(1);

              if (byteArrayData != null) {
                // The first int is a format marker; only the value 1 is accepted, and other
                // records leave the defaults.
                if ((playerActor.readSignedInt(byteArrayData, 0) == 1)) {
                  playerActor.game.lastOption = playerActor.readSignedInt(byteArrayData, 4);
                  playerActor.game.finished = playerActor.readSignedInt(byteArrayData, 8);
                  playerActor.game.lapCount = playerActor.game.finished;
                  playerActor.game.lastMove = playerActor.readSignedInt(byteArrayData, 12);
                  playerActor.game.headingAngle = playerActor.readSignedInt(byteArrayData, 16);
                  // Six 4-byte header values precede the sample data.
                  int dataPointer = 0;
                  dataPointer += 4;
                  dataPointer += 4;
                  dataPointer += 4;
                  dataPointer += 4;
                  dataPointer += 4;
                  dataPointer += 4;
                  playerActor.game.kind = playerActor.readSignedInt(byteArrayData, 20);

                  // Seven channels are stored one after another, each sampleCount bytes long. The
                  // sample arrays must be at least sampleCount long, or an exception ends loading
                  // through the outer catch.
                  for (int i = 0; i < playerActor.game.lastOption; i++) {
                    playerActor.game.cellHeights[i] = byteArrayData[dataPointer++];
                  }
                  for (int i = 0; i < playerActor.game.lastOption; i++) {
                    playerActor.game.cellTypes[i] =  byteArrayData[dataPointer++];
                  }
                  for (int i = 0; i < playerActor.game.lastOption; i++) {
                    playerActor.game.cellTextures[i] =  byteArrayData[dataPointer++];
                  }
                  for (int i = 0; i < playerActor.game.lastOption; i++) {
                    playerActor.game.cellObjects[i] =  byteArrayData[dataPointer++];
                  }
                  for (int i = 0; i < playerActor.game.lastOption; i++) {
                    playerActor.game.cellGridFlags[i] =  byteArrayData[dataPointer++];
                  }
                  for (int i = 0; i < playerActor.game.lastOption; i++) {
                    playerActor.game.cellShades[i] =  byteArrayData[dataPointer++];
                  }
                  for (int i = 0; i < playerActor.game.lastOption; i++) {
                    playerActor.game.cellAngles[i] =  byteArrayData[dataPointer++];
                  }

                }
              }
            }
          } catch (RecordStoreFullException e1) {
            playerActor.game.lastOption = 0;
            playerActor.game.finished = 0;
            playerActor.game.lapCount = Integer.MAX_VALUE;
            playerActor.game.ready2 = true;
          } catch (RecordStoreException e1) {
            playerActor.game.lastOption = 0;
            playerActor.game.finished = 0;
            playerActor.game.lapCount = Integer.MAX_VALUE;
          } finally {
            try {
              // The store is always closed; a failure on close is ignored.
              if (rsGhost != null) {
                rsGhost.closeRecordStore();
              }
            } catch (Exception e) {
            }
          }
        }
        resetPlayers();
        return;
      } else {
        setupOpponents();
        return;
      }
    } catch (Exception e) {
      return;
    }

  }
	// ---- from GameCanvas.15.java ----

	public volatile int pressedKeys;
	volatile int repaintCount;
	// Championship points awarded for finishing places 1..6
	private static int[] pointsForPlace = {
	    -1, 10, 8, 6, 5, 4, 3
	};
	protected int[] imageIds;
	private byte scrollPositionX;
	private short scrollPositionY;
	private boolean raceActive;
	private int selectionIndex;
	private int levelSelectScroll;
	private int bestTime2;
	private int levelSelectTimer;
	private int totalTrackScore;


	private boolean iconsAdded;
	private boolean showKeysMenu;
	private boolean menuScrollInProgress;
	private boolean menuClosing;
	private int pauseMenuAnim;
	private Image2D locationIconGreen;
	private Image2D locationIconRed;

	public String userName = "";
	byte[] saveBuffer;
	byte[] recordBuffer;
	int[] trackScores;
	int[] amounts;
	int[] standingPoints;
	int[] rankTimes;
	int[] rankOrder;
	int bonusScore;
	int idleTime;

	private void setGameState(int gameState)
	{
		// The stored state is narrowed to a byte, so only values -128..127 survive; updateFrame
		// runs before any state-specific setup.
		this.gameState = (byte)gameState;
		updateFrame();
		try
		{
			if(gameState == 1)
			{
				levelSelectTimer = 1096;
				levelSelectScroll = 0;
				stateTimer = 0;
				selectionIndex = 0;
				clearPending();
				menuIndex = 0;
				checkpointIndex = 0;
				// For each start point, find the closest waypoint on the first racer's path
				for(int i = 0; i < 3; i++)
				{
					int nearest = 0;
					if(i < checkpointCount)
					{
						// Start points are packed as triples, so point i starts at index i * 3;
						// only the first two values are used here.
						int pointX = checkpoints[i * 3];
						int pointY = checkpoints[i * 3 + 1];
						// Sentinel larger than any expected squared distance; if the racer has no
						// waypoints the result stays at waypoint 0.
						int best = 500000000;
						for(int w = 0; w < cars[0].segmentCount; w++)
						{
							// Waypoints are five ints apiece and are scaled by 16 to match start
							// point units; the differences are scaled back down before squaring to
							// keep the product within int range.
							int dx = pointX - (cars[0].trackPoints[w * 5] << 4);
							int dy = pointY - (cars[0].trackPoints[w * 5 + 1] << 4);
							int distance = (dx >> 4) * (dx >> 4) + (dy >> 4) * (dy >> 4);
							if(best > distance)
							{
								best = distance;
								nearest = w;
							}
						}
					}
					checkpointTimes[i] = nearest;
				}
				return;
			}
			if(gameState == 2)
			{
				// Fallthrough: any state other than 1..6 and 8 returns without further setup;
				// state 8 is rerouted to state 1.
				this.startLoading();
				return;
			}
			if(gameState == 3)
			{
				loadImage(270, false);
				loadImage(230, false);
				loadImage(246, false);
				loadImage(234, false);
				loadImage(166, false);
				stateTimer = 0;
				flags = 0;
				activeSprite.colorBlue = 0;
				nextState = 0;
				currentScreen = activeSprite;
				currentScreen.colorBlue = 0;
				menuClosing = false;
				loadPhase = 3;
				enterCurrentScreen();
				return;
			}
			// States 4, 5 and 6 end a race. The third test reads the stored byte field, not the
			// parameter, so the two agree only while the value fits in a byte.
			if(gameState != 4 && gameState != 5 && this.gameState != 6)
			{
				if(gameState == 8)
					setGameState(1);
				return;
			}
			// Each race end counts as a retry, but state 5 resets the count to zero.
			level.gapB++;
			if(this.gameState == 5)
				level.gapB = 0;
			clearTrackData();
			try
			{
				loadImage(148, false);
				loadImage(254, false);
				loadImage(166, false);
				loadImage(262, false);
				loadImage(258, false);
				loadImage(174, false);
				loadImage(270, false);
				loadImage(200, false);
				loadImage(196, false);
				loadImage(204, false);
				loadImage(212, false);
				loadImage(224, false);
				loadImage(192, false);
				loadImage(188, false);
				loadImage(184, false);
			}
			catch(Exception exception)
			{
			}
			raceActive = true;
			flags = 0;
			stage = 0;
			stateTimer = 0;
			confirmPending = false;
			cancelPending = false;
			cars[0].lap = 0;
			cars[0].speed = 0;
			// Race time is the elapsed time less a fixed offset of 15100, so it can come out
			// negative; that case is handled before any high score is stored.
			bestTime = clock - 15100;
			formatTime(bestTime);
			if(level.altitudeOffset == 0)
			{
				if(this.gameState == 5 || this.gameState == 6)
					playerPlace = level.currentFrame + 1;
			}
			else if(level.altitudeOffset == 7)
			{
				int resultBase = level.childCount * 6;
				int track = level.childCount;
				boolean practice = false;
				// States 5 and 6 only rank the player's time against the others; they never write
				// results, ghosts or scores.
				if(this.gameState == 5 || this.gameState == 6)
					practice = true;
				for(int i = 1; i < 6; i++)
					byteMap[i] = -1;
				// Shuffle the five opponents into distinct slots 1..5
				for(int i = 1; i < 6; i++)
				{
					int j = 0;
					// Abs of the random value keeps the remainder non-negative, so each opponent
					// starts with a candidate in 1..5.
					byteMap[i] = Math.abs(random.nextInt()) % 5 + 1;
					while(j < 6)
					{
						// On a clash the candidate steps forward, wrapping 5 to 1, and the scan
						// restarts at slot 1. Slot 0 is never set by this loop, so it should not
						// match 1..5. With five opponents and five values the loop always ends
						// with a permutation.
						if(byteMap[i] == byteMap[j] && j != i || byteMap[i] >= 6)
						{
							byteMap[i]++;
							if(byteMap[i] >= 6)
								byteMap[i] = 1;
							j = 1;
							continue;
						}
						j++;
					}
				}
				if(practice)
					rankTimes[0] = 500000000;
				else
					rankTimes[0] = bestTime;
				for(int i = 1; i < 6; i++)
					rankTimes[i] = level.delays[byteMap[i] - 1];
				// Make every finish time distinct
				for(int i = 0; i < 6; i++)
				{
					for(int j = i + 1; j < 6; j++)
					{
						// Bumping later duplicates by one keeps the ranking below strict, so no
						// two drivers share a place. A bump can create a new tie with an earlier
						// index that has already been checked.
						if(rankTimes[i] == rankTimes[j])
							rankTimes[j]++;
					}
				}
				// Debug bits 0x40, 0x80, 0x100 and 0x200 force the player into places 1..4. The
				// times are rigged so forcedPlace - 1 drivers finish ahead. For example,
				// forcedPlace 3 sets times of bestTime - 1000 and bestTime - 2000 for drivers 1
				// and 2.
				int forcedPlace = -1;
				if((flags2 & 0x40) != 0)
					forcedPlace = 1;
				else if((flags2 & 0x80) != 0)
					forcedPlace = 2;
				else if((flags2 & 0x100) != 0)
					forcedPlace = 3;
				else if((flags2 & 0x200) != 0)
					forcedPlace = 4;
				if(forcedPlace != -1)
				{
					practice = false;
					int i = 1;
					rankTimes[0] = bestTime;
					for(; i < forcedPlace; i++)
						rankTimes[i] = bestTime - i * 1000;
					for(; i < 6; i++)
						rankTimes[i] = bestTime + i * 1000;
				}
				for(int i = 0; i < 6; i++)
				{
					// Place is 1 plus the number of strictly faster times, so after the
					// tie-breaking above the places run 1..6.
					int place = 1;
					for(int j = 0; j < 6; j++)
					{
						if(rankTimes[i] > rankTimes[j])
							place++;
					}
					positions[i] = place;
				}
				if(!practice)
				{
					boolean record;
					// A result is not recorded only when it fails to beat a stored real place (0
					// or -1 count as no result) on a track other than the newest unlocked one.
					if(positions[0] >= edgeIndex[resultBase] && edgeIndex[resultBase] != 0 && edgeIndex[resultBase] != -1 && level.childCount != checkpoint2)
						record = false;
					else
						record = true;
					if(record)
					{
						if(level.alongDist > trackScores[track])
							trackScores[track] = level.alongDist;
						totalTrackScore = 0;
						for(int i = 0; i < carCount; i++)
							totalTrackScore += trackScores[i];
						for(int i = 0; i < 6; i++)
							edgeIndex[resultBase + i] = positions[i];
						// championshipResults holds six places per track, laid out as trackIndex *
						// 6 + driver.
						playerPlace = edgeIndex[resultBase];
						for(int i = 0; i < 6; i++)
							amounts[i] = 0;
						for(int i = 0; i < 6; i++)
						{
							for(int t = 0; t < carCount; t++)
							{
								int place = edgeIndex[t * 6 + i];
								if(place > 0)
									amounts[i] += pointsForPlace[place];
							}
						}
						for(int i = 0; i < 6; i++)
							standingPoints[i] = 0;
						for(int i = 0; i < 6; i++)
						{
							for(int t = 0; t < carCount; t++)
								standingPoints[i] += amounts[t * 6 + i];
						}
						for(int i = 0; i < 6; i++)
							rankOrder[i] = 500000000;
						// Insert each driver into the standings, highest points first
						for(int i = 0; i < 6; i++)
						{
							for(int slot = 0; slot < 6; slot++)
							{
								if(rankOrder[slot] != 500000000 && standingPoints[i] <= standingPoints[rankOrder[slot]])
									continue;
								for(int m = 5; m > slot; m--)
									rankOrder[m] = rankOrder[m - 1];
								rankOrder[slot] = i;
								break;
							}
						}
					}
					if(checkpoint2 < level.childCount + 1)
						checkpoint2 = level.childCount + 1;
					// A faster run replaces the saved ghost. Either way, recording stops and ghost
					// playback is reset to the start position.
					if(lapCount > bulletCount)
					{
						lapCount = bulletCount;
						cars[0].saveState();
						cursorX = 0;
						recordMove = 0;
						lastPhase = 0;
						recordKind = 0;
						recordMove = lastMove;
						lastPhase = headingAngle;
						recordKind = kind;
						Actor profile = this.player;
						String name = "FFF_Ghost" + level.childCount + ".sav";
						try
						{
							// The store is deleted first so the new ghost replaces the old one. A
							// failed delete, such as when the store does not exist, is ignored.
							RecordStore.deleteRecordStore(name);
						}
						catch(RecordStoreException exception)
						{
						}
						RecordStore store = null;
						try
						{
							store = RecordStore.openRecordStore(name, true);
							if(store.getNumRecords() != 1)
							{
								if(store.getNumRecords() > 0)
								{
									store.closeRecordStore();
									RecordStore.deleteRecordStore(name);
									store = RecordStore.openRecordStore(name, true);
								}
								// Record layout: six 4-byte header ints (a leading 1, lastOption,
								// finished, lastMove, headingAngle, kind), then seven channels of
								// lastOption bytes each. For example, 100 frames gives 24 + 700 = 724 bytes.
								int size = 24 + profile.game.lastOption * 7;
								byte[] data = new byte[size];
								// Header of six ints, then seven byte channels of frameCount entries each
								profile.writeInt(data, 1, 0);
								profile.writeInt(data, profile.game.lastOption, 4);
								profile.writeInt(data, profile.game.finished, 8);
								profile.writeInt(data, profile.game.lastMove, 12);
								profile.writeInt(data, profile.game.headingAngle, 16);
								profile.writeInt(data, profile.game.kind, 20);
								int offset = 24;
								for(int f = 0; f < profile.game.lastOption; f++)
									data[offset++] = profile.game.cellHeights[f];
								for(int f = 0; f < profile.game.lastOption; f++)
									data[offset++] = profile.game.cellTypes[f];
								for(int f = 0; f < profile.game.lastOption; f++)
									data[offset++] = profile.game.cellTextures[f];
								for(int f = 0; f < profile.game.lastOption; f++)
									data[offset++] = profile.game.cellObjects[f];
								for(int f = 0; f < profile.game.lastOption; f++)
									data[offset++] = profile.game.cellGridFlags[f];
								for(int f = 0; f < profile.game.lastOption; f++)
									data[offset++] = profile.game.cellShades[f];
								for(int f = 0; f < profile.game.lastOption; f++)
									data[offset++] = profile.game.cellAngles[f];
								store.addRecord(data, 0, size);
							}
							profile.game.ready2 = false;
						}
						catch(RecordStoreFullException exception)
						{
							// A full store is flagged on the ghost so the failure can be reported.
							// Other store errors leave the flag as it was.
							profile.game.ready2 = true;
						}
						catch(RecordStoreException exception)
						{
						}
						finally
						{
							if(store != null)
							{
								try
								{
									store.closeRecordStore();
								}
								catch(Exception exception)
								{
								}
							}
						}
					}
					else
					{
						lapCount = bulletCount;
						cars[0].saveState();
						cursorX = 0;
						recordMove = 0;
						lastPhase = 0;
						recordKind = 0;
						recordMove = lastMove;
						lastPhase = headingAngle;
						recordKind = kind;
					}
					finished = 0;
					gridIndex = 0;
					bulletCount = 0;
					gridOffset = 0;
				}
			}
			activeNode.stopTrack();
			// The win jingle plays only for first place in a scoring race; every other case gets
			// the regular finish sound, and only when volume is above zero.
			if(playerPlace == 1 && this.gameState != 5 && this.gameState != 6)
			{
				if(pendingCount > 0)
					setChannel(409, false);
			}
			else if(pendingCount > 0)
				setChannel(400, false);
			bestTime2 = 0;
			if(this.gameState != 5 && this.gameState != 6 && (!endAdDisabled || !finished2))
			{
				bestTime2 = 0;
				if(player.findRangeIndex(level.childCount, bestTime) >= 0)
				{
					if(bestTime < 0)
						bestTime = 1;
					bestTime2 = bestTime;
					String nickname = new String(player.charBuffer).trim();
					String account = new String(player.labelChars).trim();
					if(nickname.length() > 0 || level.altitudeOffset == 7)
					{
						if(nickname.length() <= 0)
						{
							if(account.length() > 0)
								player.addTimeRecord(level.childCount, bestTime2, account);
						}
						else
							player.addTimeRecord(level.childCount, bestTime2, nickname);
					}
					if(level.altitudeOffset == 7 && (!endAdDisabled || finished2))
						bestTime2 = 0;
				}
			}
			if(level.altitudeOffset == 7 && !(endAdDisabled && finished2) && this.gameState != 5 && this.gameState != 6)
			{
				// Score falls by one point per 10 time units from 36000. For example, a race time
				// of 60000 gives 30000.
				int trackScore = 36000 - bestTime / 10;
				int track = level.childCount;
				if(trackScore > player.animValues[track])
				{
					player.animValues[track] = trackScore;
					player.totalScore = 0;
					// The total always sums 16 slots, whatever trackCount is.
					for(int i = 0; i < 16; i++)
						player.totalScore += player.animValues[i];
					player.save();
				}
				int total = player.totalScore;
				String account = new String(player.labelChars);
				if(checkpoint2 == carCount)
					player.addScoreRecord(total, account);
			}
			if(this.gameState != 5 && this.gameState != 6)
			{
				lastTime2 = bestTime;
				if(!finished2)
					confirmPending = true;
				if(level.altitudeOffset == 7)
				{
					lastScore = player.totalScore;
					if(!finished2)
						cancelPending = true;
				}
			}
			player.save();
			if(this.gameState == 6)
			{
				flags = 0;
				stage = 3;
			}
		}
		catch(Exception exception)
		{
		}
	}


	private void initMainMenu()
	{
		pauseMenuAnim = 0;
		if(!menuScrollInProgress && checkDemoMode())
		{
			menuScrollInProgress = true;
			player.selectedMode = 2;
			level.loadLevel(0, 0);
			level.altitudeOffset = 0;
			level.colorRed = 1;
			level.currentFrame = 3;
			char[][][] selected = this.level.cellBuf;
			Actor currentLevel = this.level;
			updateFrame();
			setFlags(8192);
			return;
		}
		// Case 0 falls through into case 1 on purpose, so the first call both resets and loads.
		// Case 2 is the full menu build.
		switch(loadPhase)
		{
			case 0:
				resetState();
				loadPhase++;
			case 1:
				loadImage(136, false);
				break;
			case 2:
				if(!paused)
				{
					setLevel(403);
					paused = true;
				}
				if(pendingCount > 0)
					resetChannel(403);
				int iconIndex = 0;
				resetState();
				if(hudImages[0] == null)
				{
					// Slot 0 goes to "continue". Each later icon fills the next free slot, so
					// optional entries (lounge, more games, leaderboard) shift the indices of
					// those after them.
					iconIndex++;
					hudImages[0] = createImage2D("ui_main_continue.png");
				}
				if(hudImages[iconIndex] == null)
					hudImages[iconIndex++] = createImage2D("ui_main_championship.png");
				if(hudImages[iconIndex] == null)
					hudImages[iconIndex++] = createImage2D("ui_main_championship.png");
				if(hudImages[iconIndex] == null)
					hudImages[iconIndex++] = createImage2D("ui_main_arcade.png");
				if(!finished2 && difficulty == 1 && hudImages[iconIndex] == null)
					hudImages[iconIndex++] = createImage2D("ui_main_iplaylounge.png");
				if(hudImages[iconIndex] == null)
					hudImages[iconIndex++] = createImage2D("ui_main_options.png");
				if(hasExtraSlot && hudImages[iconIndex] == null)
					hudImages[iconIndex++] = createImage2D("ui_main_moregames.png");
				if(!endAdDisabled && hudImages[iconIndex] == null)
					hudImages[iconIndex++] = createImage2D("ui_main_leaderboard.png");
				if(hudImages[iconIndex] == null)
					hudImages[iconIndex++] = createImage2D("ui_main_help.png");
				if(hudImages[iconIndex] == null)
					hudImages[iconIndex++] = createImage2D("ui_main_about.png");
				if(hudImages[iconIndex] == null)
					hudImages[iconIndex++] = createImage2D("ui_main_exit.png");
				if(locationIconGreen == null)
					locationIconGreen = createImage2D("location_icong.png");
				if(locationIconRed == null)
					locationIconRed = createImage2D("location_iconr.png");
				if(!iconsAdded)
				{
					iconsAdded = true;
				}
				loadImage(254, false);
				loadImage(166, false);
				loadImage(262, false);
				loadImage(258, false);
				loadImage(174, false);
				loadImage(274, false);
				loadImage(160, false);
				loadImage(152, false);
				loadImage(148, false);
				loadImage(156, false);
				loadImage(310, false);
				loadImage(320, false);
				loadImage(316, false);
				loadImage(306, false);
				loadImage(302, false);
				loadImage(324, false);
				loadImage(292, false);
				loadImage(284, false);
				loadImage(350, false);
				loadImage(346, false);
				loadImage(342, false);
				loadImage(338, false);
				loadImage(334, false);
				loadImage(330, false);
				loadImage(296, false);
				loadImage(288, false);
				loadImage(280, false);
				loadImage(200, false);
				loadImage(196, false);
				loadImage(204, false);
				loadImage(212, false);
				loadImage(224, false);
				loadImage(192, false);
				loadImage(188, false);
				loadImage(184, false);
				loadImage(230, false);
				loadImage(246, false);
				loadImage(234, false);
				loadImage(238, false);
				loadImage(242, false);
				setCurrentScreen(backMenu);
				if(!nameEntered)
				{
					backMenu.children[2].nextNode = actorHead;
					backMenu.children[1].nextNode.children[0].nextNode = actorHead;
					int i = userName.length();
					// Account names hold at most 9 characters, matching the nine-char name
					// buffers.
					if(i > 9)
						i = 9;
					for(int j = 0; j < i; j++)
					{
						player.labelChars[j] = userName.charAt(j);
						player.save();
					}
				}
				// With no track unlocked, only item 2 is offered; once one is unlocked, items 0
				// and 1 replace it.
				if(checkpoint2 < 1)
				{
					backMenu.children[0].audioEnabled = false;
					backMenu.children[1].audioEnabled = false;
					backMenu.children[2].audioEnabled = true;
				}
				else
				{
					backMenu.children[0].audioEnabled = true;
					backMenu.children[1].audioEnabled = true;
					backMenu.children[2].audioEnabled = false;
				}
				for(int i = 0; i < 9; i++)
					charBuffer[i] = player.chars[i];
				finishNameEntry();
				scrollPositionX = 0;
				scrollPositionY = 0;
				showKeysMenu = false;
				loadPhase = 3;
				// With loadPhase just set to 3, this branch is always taken after hideNotify,
				// and the strings[104] notice (busy3) is shown at most once per phone pause.
				if(shown)
				{
					shown = false;
					if(loadPhase >= 3)
					{
						if(!introShown)
						{
							introShown = true;
							busy3 = true;
						}
					}
					else
						shown = true;
				}
				if(carPreview == null)
					carPreview = new Actor(this, false, false);
				if(mapMesh == null)
				{
					mapMesh = loadMeshes("world_map.m3g", 1)[0];
					markerMeshes = loadMeshes("map_indicator.m3g", 1);
					selectedMarkerMeshes = loadMeshes("map_crosshair.m3g", 1);
				}
				if(menuButtonMesh == null)
				{
					menuButtonMesh = loadMeshes("main_menu_button.m3g", 1)[0];
					menuSelectionMesh = loadMeshes("main_menu_selection.m3g", 1)[0];
				}
				break;
		}
		pendingAction2 = 0;
		// An all-blank name gets the default string, cut to 9 characters. On overflow, slot 8 is
		// overwritten with a terminator.
		if(new String(player.chars).trim().length() == 0)
		{
			String s = strings[331];
			for(int i = 0; i < s.length(); i++)
			{
				if(i >= 9)
				{
					player.chars[i - 1] = (char)0;
					break;
				}
				player.chars[i] = s.charAt(i);
			}
		}
	}
	// ---- from GameCanvas.16.java ----
/*
 * Menu actions and key input handling of the GameCanvas class.
 * The other members used here are declared elsewhere in the class.
 */

	protected int frameTime;
	private int menuChoice;
	private int normalFontId;
	private int highlightFontId;
	private String[] creditLines;
	private int[] creditFlags;

	public int selectedId;
	public String messageText;
	public boolean canScroll;
	public int delay;
	int auxCounter;
	int selectedIndex;
	// </editor-fold>

	private void processAction()
	{
		// While a text box is open, the action key pages through the text instead of acting on the
		// menu item under the cursor.
		if (busy2)
		{
			// Advance one full page, then clamp so the last page ends on the last line. For
			// example, 25 lines, a 10-line view and offset 10 give 20, clamped to 15.
			scrollOffset2 += viewportHeight;

			if (scrollOffset2 > lineCountTotal - viewportHeight)
			{
				scrollOffset2 = lineCountTotal - viewportHeight;
			}

			return;
		}

		// Disabled items swallow the action, so none of the flag handling below runs for them.
		Actor tHead = currentScreen.children[currentScreen.colorBlue];

		if (tHead.audioEnabled == false)
		{
			return;
		}

		int tFlags = tHead.colliderRadius;

		if (tFlags == 1024)
		{
			currentText = strings[12];

			busy2 = true;
			scrollOffset2 = 0;
			// Wraps to the screen width less a 20-pixel margin and keeps the total line count for
			// scroll limits.
			lineCountTotal = smallFont.countWrappedSentences(currentText, 0, currentText.length(), screenWidth - 20, 0, 0, scrollOffset2);
		}

		// The worker job is chosen by frameBusy and reads pendingValue. Both are set before
		// startThread so the thread sees them.
		if ((tFlags & 0x4000000) == 0x4000000)
		{
			int tValue = tHead.coinCount2;
			captureState();

			// The quitRequested check lets only one such request start; later presses do nothing.
			if (!finished2 && quitRequested == false)
			{
				quitRequested = true;
				overflowed = false;
				actionPending = false;
				pendingValue = tValue;
				frameBusy = 2;
				startThread();
			}
		}
		else if ((tFlags & 0x20000000) == 0x20000000)
		{
			captureState();

			if (!finished2)
			{
				overflowed = false;
				actionPending = false;
				frameBusy = 4;
				startThread();
			}
		}
		else if ((tFlags & 0x80000000) == 0x80000000)
		{
			// Menu values 0 to 7 map to fixed frame values; any other value clears it to 0.
			menuChoice = tHead.coinCount2;
			Actor mHead = frameHead;

			switch (tHead.coinCount2)
			{
				case 0:
					mHead.coinCount2 = 195;
					break;

				case 1:
					mHead.coinCount2 = 197;
					break;

				case 2:
					mHead.coinCount2 = 198;
					break;

				case 3:
					mHead.coinCount2 = 202;
					break;

				case 4:
					mHead.coinCount2 = 203;
					break;

				case 5:
					mHead.coinCount2 = 205;
					break;

				case 6:
					mHead.coinCount2 = 206;
					break;

				case 7:
					mHead.coinCount2 = 210;
					break;

				default:
					mHead.coinCount2 = 0;
					break;
			}

			// The value is read before captureState, so the message index does not depend on
			// anything that call changes.
			int tmpValue = tHead.coinCount2;
			captureState();

			if (!finished2)
			{
				actionPending = false;
				overflowed = false;

				for (int i = 0; i < 3; i++)
				{
					slotFlags[i] = 0;
					slotLabels[i] = "";
					slotValues[i] = 0;
				}

				// Without canScroll, no job starts; overflowed tells the rest of the code the
				// request was refused.
				if (canScroll)
				{
					frameBusy = 7;

					delay = 10;

					// When a job starts, the slot labels are null rather than empty, so the worker
					// can tell unfilled slots.
					for (int i = 0; i < 3; i++)
					{
						slotLabels[i] = null;
						slotFlags[i] = 0;
						slotValues[i] = 0;
					}

					confirmText = recordNames[tmpValue];
					startThread();
				}
				else
				{
					actionPending = false;
					overflowed = true;
				}
			}
		}
		else if ((tFlags & 0x10000000) == 0x10000000)
		{
			if (currentScreen.colorRed == 20 && selectedId == 0)
			{
				return;
			}

			if (tHead.coinCount2 == 0)
			{
				// If the round cannot start, the player goes back to the screen this one returns
				// to.
				if (startRound(false) == false)
				{
					setCurrentScreen(currentScreen.nextNode);
					enterCurrentScreen();
					return;
				}
			}
		}

		// <editor-fold defaultstate="collapsed" desc="Handle flags">
		if ((tFlags & 1) != 0)
		{
			showMenuEntry(9);
		}

		if ((tFlags & 2) != 0)
		{
			processSoftKeys();
		}

		if ((tFlags & 0x80) != 0)
		{
			if (tHead.coinCount2 == 0)
			{
				finalPhase = true;
			}
			else
			{
				finalPhase = false;
			}
		}

		if ((tFlags & 0x20) != 0)
		{
			player.dragX = tHead.coinCount2;

			resetState2();
			updateCheckpoints();

			backMenu.children[0].audioEnabled = true;
			backMenu.children[1].audioEnabled = true;
			backMenu.children[2].audioEnabled = false;

			for (int i = 0; i < 16; i++)
			{
				player.animValues[i] = 0;
			}

			player.exitFrame = 0;
			player.save();
		}

		if ((tFlags & 0x100000) != 0)
		{
			actorHead.nextNode = backMenu;
		}

		// Flag 0x2000 excludes every handler in the else branch.
		if ((tFlags & 0x2000) != 0)
		{
			showMenuEntry(324);
		}
		else
		{
			if ((tFlags & 0x1000) != 0)
			{
				showMenuEntry(11);
			}

			if ((tFlags & 0x8000) != 0)
			{
				int index = 0;
				index += tHead.coinCount2;
				level.loadLevel(tHead.coinCount2, tHead.coinCount2);
				level.altitudeOffset = 0;
				level.colorRed = 1;

				// three opponents (currentFrame), none on rally extraRallyId
				if (index == extraRallyId)
				{
					level.currentFrame = 0;
				}
				else
				{
					level.currentFrame = 3;
				}

				char[][][] levelFlags = level.cellBuf;
				Actor levelActor = level;
			}

			if ((tFlags & 0x200000) != 0)
			{
				int frame = tHead.coinCount2;
				level.loadLevel(frame, frame);
				level.altitudeOffset = 7;
				level.colorRed = 1;
				level.currentFrame = 0;

				char[][][] levelFlags = level.cellBuf;
				Actor levelActor = level;
			}

			if ((tFlags & 0x4000) != 0)
			{
				player.dragX = tHead.coinCount2;
			}

			// Cursor positions above 6 leave textIndex at 0, so strings[0] is shown.
			if (currentScreen == introScreen)
			{
				busy2 = true;
				int textIndex = 0;

				switch (currentScreen.colorBlue)
				{
					case 0:
						textIndex = 109;
						break;
					case 1:
						textIndex = 131;
						break;
					case 2:
						textIndex = 317;
						break;
					case 3:
						textIndex = 318;
						break;
					case 4:
						textIndex = 319;
						break;
					case 5:
						textIndex = 320;
						break;
					case 6:
						textIndex = 321;
						break;
				}

				this.currentText = strings[textIndex];
				scrollOffset2 = 0;
				lineCountTotal = smallFont.countWrappedSentences(currentText, 0, currentText.length(), screenWidth - 20, 0, 0, scrollOffset2);
			}

			if ((tFlags & 0x400000) != 0)
			{
				showTextBox(strings[5]);
			}

			if ((tFlags & 8) != 0)
			{
				updateFrame();
				setFlags(8192);
			}

			if ((tFlags & 0x80000) != 0)
			{
				String playerName = new String(player.charBuffer);

				// bestTime2 is cleared before submitting, so one result is submitted at most once.
				if (bestTime2 > 0)
				{
					bestTime2 = 0;
					player.addTimeRecord(this.level.childCount, bestTime, playerName);
					resetState(4097);
					setCurrentScreen(gameMode);
					setCurrentScreen(optionsMenu);
					return;
				}
			}

			if ((tFlags & 4) != 0 && tHead.nextNode != null)
			{
				// Links the target screen back to this one, so backing out returns here. From
				// helpMenu with endAdDisabled, it returns to backMenu instead.
				tHead.nextNode.nextNode = currentScreen;

				if (endAdDisabled && currentScreen == helpMenu)
				{
					tHead.nextNode.nextNode = backMenu;
				}

				setCurrentScreen(tHead.nextNode);

				if (currentScreen == optionsMenu)
				{
					int index;

					// first entry whose bit is not set in the mask
					for (index = 0; (counterE & 1 << index) != 0 && index < carCount; index++)
					{
					}

					if (index >= carCount)
					{
						index = carCount - 1;
					}

					currentScreen.colorBlue = index;
				}

				if (currentScreen == animHead)
				{
					// The cursor starts at checkpoint2, clamped to the last valid entry.
					int cursor = checkpoint2;

					if (cursor >= carCount)
					{
						cursor = carCount - 1;
					}

					currentScreen.colorBlue = cursor;
				}
			}

			if (currentScreen == animHead)
			{
				animHead.nextNode = backMenu;
			}
		}
		// </editor-fold>
	}

	private void handleKey(int key)
	{
		// While busy3 is set, every key is ignored; only the fire bit clears it, and that key
		// press is consumed too.
		if (busy3 == true && (key & 0x80) == 128)
		{
			busy3 = false;
			return;
		}

		if (busy3 == true)
		{
			return;
		}

		// During load phase 1, either of these two keys moves loading on. Menus respond only once
		// loadPhase reaches 3.
		if (loadPhase == 1 && ((key & 0x200000) == 2097152 || (key & 0x100) == 256))
		{
			releaseImage2(136);
			updateFrame();
			loadPhase++;
			initMainMenu();
			return;
		}

		if (loadPhase != 3)
		{
			return;
		}

		if (gameMode2 != 4)
		{
			if (stage == 11 && currentScreen.colorRed == 20)
			{
				if ((key & 0x80) == 128)
				{
					setCurrentScreen(backMenu);
					stage = 0;
				}

				return;
			}

			if (currentScreen.colorRed == 24 && (key & 0x40) != 64)
			{
				return;
			}

			if (currentScreen.colorRed == 20 || currentScreen.colorRed == 24 || currentScreen.colorRed == 22 || currentScreen.colorRed == 25 || currentScreen.colorRed == 21)
			{
				if (canAct() && !finished2 || currentScreen.colorRed == 22 && (key & 0x40) == 64)
				{
					return;
				}

				if (currentScreen.colorRed == 25 && (key & 0x80) == 128)
				{
					int previousOffset = listOffset;

					// Fire skips ahead one page, stopping at listCount - visibleRows - 1. With 12
					// entries and 5 rows, the offset stops at 6.
					for (int i = 0; i < visibleRows; i++)
					{
						if (listOffset < listCount - visibleRows - 1)
						{
							listOffset++;
						}
					}

					// the end of the list was already shown
					if (previousOffset == listOffset)
					{
						if (confirmPending == false)
						{
							if (stage == 11)
							{
								setCurrentScreen(confirmPanel);
								currentScreen.colorRed = 20;

								if (startRound(false) == false)
								{
									setCurrentScreen(currentScreen.nextNode);
									enterCurrentScreen();
								}

								return;
							}

							processSoftKeys();
							return;
						}

						listOffset = 0;
						showTextBox(strings[279]);
					}

					return;
				}

				if (currentScreen.colorRed == 25 && (key & 0x40) == 64)
				{
					return;
				}
			}

			if ((key & 0x80) == 128 && currentScreen.colorRed == 22)
			{
				processSoftKeys();
				processSoftKeys();
				return;
			}

			if ((currentScreen.colorRed == 20 || currentScreen.colorRed == 21) && (key & 0x40) != 64)
			{
				return;
			}
		}

		int fireBit = key & 0x80;

		if (fireBit == 128 && currentScreen.colorRed == 20 && !finished2)
		{
			return;
		}

		if (currentScreen.colorRed == 25)
		{
			if (((key & 1) == 1 || (key & 0x40000) == 262144) && listOffset > 0)
			{
				listOffset--;
			}

			// Down scrolling here assumes five visible rows, independent of visibleRows.
			if (((key & 2) == 2 || (key & 0x1000000) == 16777216) && listCount > 5 && listOffset + 5 < listCount)
			{
				listOffset++;
			}
		}

		if (gameMode2 != 4 && gameMode2 != 5 && gameMode2 != 1)
		{
			// name entry
			if (currentScreen.nodeType == 6)
			{
				String name = new String(charBuffer).trim();
				int advanced = 0;

				// Fire or select with a name under 4 characters skips to the "too short" message
				// below. Any other key edits the name.
				if (key != 128 && key != 256 || name.length() >= 4)
				{
					// another key, or the same key after a pause, starts the next character
					if (lastKeyTime < flags - 1000 || this.glyphIndex != key)
					{
						// inputLength is the index of the last character, -1 when empty, and never
						// goes past 7. Clear does not advance.
						if (inputLength < 7 && key != 64)
						{
							inputLength++;
							advanced = 1;
						}

						glyphChar = ' ';
						charIndex = 0;
					}

					this.glyphIndex = key;

					switch (key)
					{
						case 16:
							advanceLabel(10);
							break;

						case 32:
							capsLock = !capsLock;
							// falls through

						default:
							// The caps toggle and unmapped keys undo the advance made above, so
							// they never consume a position.
							if (advanced != 0)
							{
								inputLength--;
							}

							return;

						case 64:
							// Clear deletes the last character. On an empty name it leaves entry
							// and unwinds screens to backMenu, but only when no best time is
							// pending.
							if (inputLength > -1)
							{
								charBuffer[inputLength--] = '\0';
								return;
							}

							try
							{
								if (bestTime2 <= 0)
								{
									while (currentScreen != backMenu)
									{
										processSoftKeys();
									}
								}
							}
							catch (Exception ex)
							{
							}

							return;

						case 128:
						case 256:
							try
							{
								// Copies nine characters, so charBuffer and both player name
								// arrays must hold at least 9.
								for (int i = 0; i < 9; i++)
								{
									player.charBuffer[i] = '\0';
									player.chars[i] = '\0';
									player.charBuffer[i] = charBuffer[i];
									player.chars[i] = charBuffer[i];
								}

								processAction();
							}
							catch (Exception ex)
							{
							}

							return;

						case 65536:
							advanceLabel(0);
							break;

						case 131072:
							advanceLabel(1);
							break;

						case 262144:
							advanceLabel(2);
							break;

						case 524288:
							advanceLabel(3);
							break;

						case 1048576:
							advanceLabel(4);
							break;

						case 2097152:
							advanceLabel(5);
							break;

						case 4194304:
							advanceLabel(6);
							break;

						case 8388608:
							advanceLabel(7);
							break;

						case 16777216:
							advanceLabel(8);
							break;

						case 33554432:
							advanceLabel(9);
							break;
					}

					if (!capsLock && glyphChar <= 'Z' && glyphChar >= 'A')
					{
						// Without caps lock, uppercase letters are stored in lowercase; the ASCII
						// offset between the two cases is 32.
						charBuffer[inputLength] = (char) (glyphChar + 32);
					}
					else
					{
						charBuffer[inputLength] = glyphChar;
					}

					lastKeyTime = flags;
					return;
				}

				// the name is too short
				String message = strings[349];
				// The previous mode is saved so that closing the message returns to name entry.
				previousMode = gameMode2;
				gameMode2 = 5;
				row = 0;
				pendingAction2 = -1;
				currentText = message;
				// The message is wrapped 40 pixels narrower than the screen and centred on
				// screenWidth / 2.
				lineCountTotal = smallFont.countWrappedSentences(currentText, 0, currentText.length(), screenWidth - 40, 3, 1, 0);
				scrollOffset2 = 0;
				viewportHeight = 0;
				return;
			}

			if (((key & 4) == 4 || (key & 0x100000) == 1048576) && row < 1)
			{
				row++;
			}

			if (((key & 8) == 8 || (key & 0x400000) == 4194304) && row > 0)
			{
				row--;
			}

			if (((key & 1) == 1 || (key & 0x40000) == 262144) && scrollOffset2 > 0)
			{
				scrollOffset2--;
			}

			// Down scrolling stops once the last line is inside the viewport.
			if (((key & 2) == 2 || (key & 0x1000000) == 16777216) && lineCountTotal > 0 && scrollOffset2 + viewportHeight < lineCountTotal)
			{
				scrollOffset2++;
			}

			if ((key & 1) == 1 || (key & 0x40000) == 262144)
			{
				cursorY = 0;
			}
			else if ((key & 2) == 2 || (key & 0x1000000) == 16777216)
			{
				if (currentScreen == optionsMenu || currentScreen == animHead)
				{
					if (!busy2)
					{
						switch (currentScreen.colorBlue)
						{
							case 0:
								currentText = strings[215];
								break;
							case 1:
								currentText = strings[217];
								break;
							case 2:
								currentText = strings[218];
								break;
							case 3:
								currentText = strings[222];
								break;
							case 4:
								currentText = strings[223];
								break;
							case 5:
								currentText = strings[225];
								break;
							case 6:
								currentText = strings[226];
								break;
							case 7:
								currentText = strings[230];
								break;
							default:
								break;
						}

						scrollOffset2 = 0;
						busy2 = true;
					}
				}
				else if ((currentScreen == gameMode || currentScreen == actorHead) && !busy2)
				{
					switch (currentScreen.colorBlue)
					{
						case 0:
							currentText = strings[243];
							break;
						case 1:
							currentText = strings[244];
							break;
						case 2:
							currentText = strings[245];
							break;
						case 3:
							currentText = strings[246];
							break;
						case 4:
							currentText = strings[247];
							break;
						case 5:
							currentText = strings[248];
							break;
						default:
							break;
					}

					scrollOffset2 = 0;
					busy2 = true;
				}

				cursorY = 0;
			}

			if ((key & 4) == 4 || (key & 0x100000) == 1048576)
			{
				if (currentScreen != activeSprite && currentScreen != menuHead && currentScreen != introScreen && currentScreen != characterGrid && currentScreen != letterGrid && currentScreen != carMenu)
				{
					selectPrevious();

					if (cursorX2 != 1)
					{
						cursorY = 0;
					}
				}
				else
				{
					decreaseVolume();
				}
			}

			if ((key & 8) == 8 || (key & 0x400000) == 4194304)
			{
				if (currentScreen != activeSprite && currentScreen != menuHead && currentScreen != introScreen && currentScreen != characterGrid && currentScreen != letterGrid && currentScreen != carMenu)
				{
					selectNext();

					if (cursorX2 != 2)
					{
						cursorY = 0;
					}
				}
				else
				{
					increaseVolume();
				}
			}

			if (((key & 1) == 1 || (key & 0x40000) == 262144)
					&& (currentScreen == activeSprite || currentScreen == menuHead || currentScreen == introScreen || currentScreen == characterGrid || currentScreen == letterGrid || currentScreen == carMenu))
			{
				selectPrevious();

				if (cursorX2 != 1)
				{
					cursorY = 0;
				}
			}

			if (((key & 2) == 2 || (key & 0x1000000) == 16777216)
					&& (currentScreen == activeSprite || currentScreen == menuHead || currentScreen == introScreen || currentScreen == characterGrid || currentScreen == letterGrid || currentScreen == carMenu))
			{
				selectNext();

				if (cursorX2 != 2)
				{
					cursorY = 0;
				}
			}

			// Fire always acts. The select keys act only outside gameMode2 4, which never applies
			// inside this branch.
			if (fireBit == 128 || ((key & 0x100) == 256 || (key & 0x200000) == 2097152) && gameMode2 != 4)
			{
				processAction();
			}

			// Back first closes an open text box; only a second press leaves the screen.
			if ((key & 0x40) == 64)
			{
				if (busy2)
				{
					busy2 = false;
				}
				else
				{
					processSoftKeys();
				}
			}

			if (fireBit == 128 && confirmPending)
			{
				showTextBox(strings[279]);
				return;
			}
		}
		else if (gameMode2 == 1)
		{
			// In gameMode2 1, arrow keys set the scroll direction. When busy is set, any key
			// closes the dialog.
			int exitNow = 0;

			if (!busy)
			{
				if ((key & 1) != 1 && (key & 0x40000) != 262144)
				{
					if ((key & 2) != 2 && (key & 0x1000000) != 16777216)
					{
						cursorX2 = 0;
						cursorY = 0;
					}
					else
					{
						cursorX2 = 2;
					}
				}
				else
				{
					cursorX2 = 1;
				}
			}
			else
			{
				exitNow = 1;
			}

			if (exitNow != 0 || (key & 0x40) == 64 || fireBit == 128)
			{
				// Closing restores the fonts and the dialog state that the dialog replaced.
				creditLines = null;
				creditFlags = null;
				busy = false;
				adShown = false;
				gameMode2 = 0;
				normalFontId = fontIdA;
				highlightFontId = colorIndex;
				stateFlags = 4096;
				return;
			}
		}
		else if (gameMode2 == 5)
		{
			if (fireBit == 128 || (key & 0x40) == 64 || (key & 0x100) == 256 || (key & 0x200000) == 2097152)
			{
				if (scrollOffset2 != scrollOffset2)
				{
					return;
				}

				gameMode2 = previousMode;

				if (adShown)
				{
					adShown = false;
				}
			}

			if (((key & 1) == 1 || (key & 0x40000) == 262144) && scrollOffset2 > 0)
			{
				scrollOffset2--;
			}

			if (((key & 2) == 2 || (key & 0x1000000) == 16777216) && lineCountTotal > 0 && scrollOffset2 < lineCountTotal - 1)
			{
				scrollOffset2++;
				return;
			}
		}
		else if (fireBit != 128 && ((key & 0x100) != 256 && (key & 0x200000) != 2097152 || gameMode2 == 4))
		{
			// the confirmation was declined
			if ((key & 0x40) == 64)
			{
				gameMode2 = 0;

				// A cancel that was declined still leaves a pending confirmation, which is asked
				// next.
				if (cancelPending == true)
				{
					cancelPending = false;

					if (confirmPending == true)
					{
						showTextBox(strings[279]);
						return;
					}
				}

				if (confirmPending == true)
				{
					confirmPending = false;
					bestTime2 = 0;

					if (stage == 11)
					{
						setCurrentScreen(confirmPanel);
						currentScreen.colorRed = 20;

						if (startRound(false) == false)
						{
							setCurrentScreen(currentScreen.nextNode);
							enterCurrentScreen();
							return;
						}
					}
					else if (currentScreen.colorRed == 25)
					{
						try
						{
							processSoftKeys();
						}
						catch (Exception e)
						{
						}
					}
				}

				// Declining on an item with flag 0x20 also leaves the screen.
				if ((currentScreen.children[currentScreen.colorBlue].colliderRadius & 0x20) != 0)
				{
					try
					{
						processSoftKeys();
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
		else
		{
			// the confirmation was accepted
			gameMode2 = 0;
			Actor tHead = currentScreen.children[currentScreen.colorBlue];

			int tFlags = tHead.colliderRadius;

			if (cancelPending == true)
			{
				cancelPending = false;
				// The value is taken from lastScore because the cursor item no longer describes
				// the pending request.
				int tValue = lastScore;

				captureState();

				if (!finished2)
				{
					actionPending = false;
					overflowed = false;

					if (allowTransition)
					{
						pendingValue = tValue;

						frameBusy = 1;
						messageText = null;
						startThread();
					}
				}

				nodeHead.nextNode = currentScreen;
				setCurrentScreen(nodeHead);
				return;
			}

			if (confirmPending == true)
			{
				confirmPending = false;
				int tValue = lastTime2;

				String tMessage = recordNames[level.childCount];

				captureState();

				if (!finished2)
				{
					actionPending = false;
					overflowed = false;

					if (allowTransition)
					{
						pendingValue = tValue;

						frameBusy = 9;
						messageText = tMessage;
						startThread();
					}
				}

				// Keeps nodeHead from returning to itself when it is already showing.
				if (currentScreen != nodeHead)
				{
					nodeHead.nextNode = currentScreen;
				}

				setCurrentScreen(nodeHead);
				return;
			}

			if ((tFlags & 0x400000) != 0)
			{
				this.activeNode.stopTrack();

				try
				{
					// A true result means the platform needs the MIDlet to exit before the request
					// is served, so the canvas is marked disposed.
					if (((MIDlet) midlet).platformRequest(homeUrl) == true)
					{
						disposed = true;
					}
				}
				catch (Exception ex)
				{
				}
			}

			if (currentScreen.colorRed == 21)
			{
				int tmpNumber = menuChoice;
				player.resetTimeTable(tmpNumber);
				player.save();
			}
			else if (currentScreen.colorRed == 20)
			{
				player.initHighScores();
				player.save();
			}

			if ((tFlags & 0x4000) != 0)
			{
				player.dragX = tHead.coinCount2;
				player.save();

				processSoftKeys();
				return;
			}

			if (pendingAction2 == 324)
			{
				resetCounters();
				updateCheckpoints();
				player.save();
				return;
			}

			if (pendingAction2 == 11)
			{
				// Wipes the stored language and the name, then restarts from load phase 1 on
				// backMenu.
				deleteLanguageStore();
				updateFrame();

				for (int i = 0; i < 9; i++)
				{
					player.chars[i] = '\0';
				}

				player.save();

				paused = false;

				resetScene();
				currentScreen = backMenu;
				loadPhase = 1;
				baseTime = 0;

				setFlags(16384);
				return;
			}

			if ((tFlags & 1) != 0)
			{
				disposed = true;
				return;
			}
		}
	}
	// ---- from GameCanvas.17.java ----
// Part 17 of 19 of the GameCanvas class. This part handles the keys on the
// result and name-entry screens and draws the score tables. Members used here
// but declared in other parts:
//   void fillBox(int x, int y, int width, int height, int color)
//   void resetState(int code)
//   void showTextWithNumber(String text, int number)
//   void showMessage(String text, String value)
//   void setChannel(int channel, boolean on)
//   void loadText2(int id)
//   void updateCheckpoints()
//   void drawHeader(int x, int y)
//   void drawPanel(int x, int y)
//   void formatTime(int time)
//   void reset()
//   void resetState2()
//   void setCurrentScreen(Actor screen)
//   String truncateText(String text, int maxChars, int width, int offset)
//   void drawElement(int id, int x, int y)

	private int stepCount;
	private boolean animating2;
	private int maxScroll;
	private int dragOffset;
	public int resetCounter;
	byte[] stateData;
	byte[] levelData;
	byte[] extraData;

	/**
	 * Process input
	 *
	 * @param keys
	 */
	private void processInput(int keys) {
		// Input is ignored until the flags counter reaches 400; between 400 and 9999 it is also
		// held back while dirty is set on stage 1, so a key still down from the previous screen
		// cannot confirm the name entry at once.
		if (this.flags >= 400 && (this.flags >= 10000 || !this.dirty || this.stage != 1)) {
			// Stage 0 leaves on any of the three confirm bits (0x80, 0x100, 0x200000), the same
			// test every stage below uses. It picks the next result screen: kind 7 goes to stage
			// 7, an already recorded level index goes to 3, a value below playerPlace goes to 4,
			// otherwise 5.
			if (this.stage == 0
					&& ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152)) {
				if (this.level.altitudeOffset != 7) {
					// counterE holds one bit per level index, so a level marks its result once.
					// For example, index 3 tests and sets bit 8, and the shift only works for
					// indexes 0 to 31.
					if ((this.counterE & 1 << this.level.childCount) == 0) {
						if (this.level.difficulty >= this.playerPlace) {
							this.stage = 5;
							this.counterE |= (1 << this.level.childCount);
							// The new bit in counterE is saved right away, so the level counts as
							// done even if the player leaves before the later screens.
							this.player.save();
							return;
						}
						this.stage = 4;
						return;
					}
					this.stage = 3;
					return;
				}
				this.stage = 7;
				return;
			}
			switch (this.stage) {
				case 7:
					if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
						this.dragOffset = 0;
						this.flags = 0;
						this.stepCount = 0;
						// This advances cursor past every threshold in extraInts that the total
						// score has reached, counting the steps. The scan stops at a larger entry or at
						// the table's end (the table came out of decompilation empty).
						while (this.cursor + 1 < this.extraInts.length && this.extraInts[this.cursor + 1] <= this.player.totalScore) {
							this.cursor++;
							this.stepCount++;
						}
						// The branch to stage 9 or 10 applies only while checkpoint2 differs from
						// carCount. When they are equal, the step count is dropped and stage 6
						// comes next.
						if (this.checkpoint2 != this.carCount) {
							if (this.stepCount > 0) {
								this.activeNode.stopTrack();
								if (this.pendingCount > 0) {
									this.setChannel(406, false);
								}
								// cursor is clamped to 8, so a step past the last threshold still
								// reads a valid entry later.
								if (this.cursor >= 9) {
									this.cursor = 8;
								}
								this.stage = 9;
								this.player.save();
								return;
							}
							this.stage = 10;
							return;
						}
						this.dragOffset = 0;
						this.flags = 0;
						this.stage = 6;
						return;
					}
					break;

				case 10:
					if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
						this.dragOffset = 0;
						this.flags = 0;
						this.stage = 6;
						return;
					}
					break;

				case 9:
					if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
						this.dragOffset = 0;
						this.flags = 0;
						this.stage = 6;
						return;
					}
					break;

				case 6:
					if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
						this.dragOffset = 0;
						this.flags = 0;
						this.stage = 8;
						return;
					}
					break;

				case 8:
					// rankTimes[0] equal to 500000000 marks an empty ranking. In that case a
					// confirm returns straight to animHead with no final screen and no text.
					if (this.rankTimes[0] != 500000000) {
						// Stage 11 is reached only when checkpoint2 equals carCount. Any other
						// count returns to animHead and shows text 286 when cancelPending is set,
						// or text 279 when confirmPending is set.
						if (this.checkpoint2 == this.carCount) {
							if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
								this.flags = 0;
								this.stage = 11;
								return;
							}
						} else if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
							this.resetState(4097);
							this.setCurrentScreen(this.animHead);
							if (!this.cancelPending) {
								if (this.confirmPending) {
									this.loadText2(279);
									return;
								}
								return;
							}
							this.loadText2(286);
							return;
						}
					} else if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
						this.resetState(4097);
						this.setCurrentScreen(this.animHead);
						return;
					}
					break;

				case 3:
					if ((keys & 0x40) == 64) {
						this.reset();
					}
					break;

				case 5:
					if ((keys & 0x40) == 64) {
						this.reset();
					}
					if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
						this.activeNode.stopTrack();
						if (this.pendingCount > 0) {
							this.setChannel(406, false);
						}
						this.flags = 0;

						boolean mode;
						// animating2 and stepCount are set only while a ranking exists, the level
						// index lies in -3..5 and currentIndex is below 9. In that case
						// currentIndex grows by exactly 1, so it stops at 9.
						if (this.rankTimes[0] == 500000000) {
							mode = false;
						} else {
							if (this.currentIndex < 9) {
								switch (this.level.childCount) {
								case -3:
								case -2:
								case -1:
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
									// This assigns stepCount = 1 and adds that same 1 to
									// currentIndex.
									this.currentIndex += (this.stepCount = 1);
									mode = true;
									break;

								default:
									mode = false;
									this.stepCount = 0;
									break;
								}
							} else {
								mode = false;
								this.stepCount = 0;
							}
						}
						this.animating2 = mode;
						this.stage = 1;
						return;
					}
					break;

				case 4:
					if ((keys & 0x40) == 64) {
						this.resetState(4097);
					}
					// Only a confirm key goes on to reset(); any other key, including 0x40 once
					// handled, ends the call here.
					if ((keys & 0x80) != 128 && (keys & 0x100) != 256 && (keys & 0x200000) != 2097152) {
						return;
					}
					this.reset();
					return;

				case 1:
					if ((keys & 0x40) != 64) {
						if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
							if (this.confirmPending) {
								this.resetState(4097);
								this.setCurrentScreen(this.gameMode);
								this.loadText2(279);
								return;
							}
							// The typed name and the default name are trimmed before use, so an
							// entry of only spaces counts as empty.
							String name = new String(this.player.charBuffer);
							String defaultName = new String(this.player.labelChars);
							String trimmedName = name.trim();
							String trimmedDefault = defaultName.trim();
							int nameLength = trimmedName.length();
							int defaultLength = trimmedDefault.length();
							// For kind 7 an empty name falls back to the default name. If that is
							// also blank, nothing is stored but the screen still moves on.
							if (nameLength > 0 || this.level.altitudeOffset == 7) {
								if (nameLength <= 0) {
									if (defaultLength > 0) {
										this.player.addTimeRecord(this.level.childCount, this.bestTime2, trimmedDefault);
									}
								} else {
									this.player.addTimeRecord(this.level.childCount, this.bestTime2, trimmedName);
								}
								this.bestTime2 = 0;
								this.resetState(4097);
								this.setCurrentScreen(this.gameMode);
								return;
							}
							// With no name and no score stored, a positive bestTime2 leads to
							// creditsMenu unless endAdDisabled is set. With endAdDisabled set, the
							// key does nothing.
							if (!this.endAdDisabled) {
								if (this.bestTime2 <= 0) {
									this.bestTime2 = 0;
									this.resetState(4097);
									this.setCurrentScreen(this.gameMode);
								} else {
									this.resetState(4097);
									this.setCurrentScreen(this.creditsMenu);
								}
							}
						}
					} else {
						this.reset();
					}
					break;

				case 11:
					if ((keys & 0x80) != 128 && (keys & 0x100) != 256 && (keys & 0x200000) != 2097152) {
						return;
					}

					// The order matters here: the state is cleared and status 0 is saved before
					// updateCheckpoints runs and the back menu is rebuilt.
					this.resetState2();

					this.player.flags = 0;
					this.player.save();

					this.updateCheckpoints();

					this.resetState(4097);

					// On the back menu only the third item stays usable after this.
					this.backMenu.children[0].audioEnabled = false;
					this.backMenu.children[1].audioEnabled = false;
					this.backMenu.children[2].audioEnabled = true;

					// confirmPanel opens as screen 20 and returns to backMenu. This happens only
					// when neither the cancel flag nor the confirm flag is set.
					if (!this.cancelPending) {
						if (!this.confirmPending) {
							this.setCurrentScreen(this.confirmPanel);
							this.currentScreen.colorRed = 20;
							this.currentScreen.nextNode = this.backMenu;
							return;
						}
						this.loadText2(279);
						return;
					}
					this.loadText2(286);
					return;

				default:
					break;
			}

			// Keys not handled above scroll the list, or store the entered name
			if ((keys & 0x80) != 128 && (keys & 0x100) != 256 && (keys & 0x200000) != 2097152) {
				if ((keys & 1) != 1 && (keys & 0x40000) != 262144) {
					if ((keys & 2) == 2 || (keys & 0x1000000) == 16777216) {
						// dragOffset is clamped to the range [-maxScroll, 0]. For example, with
						// maxScroll 25 three down presses give -10, -20 and then -25.
						int minOffset = -this.maxScroll;
						this.dragOffset -= 10;
						if (this.dragOffset < minOffset) {
							this.dragOffset = minOffset;
						}
					}
				} else {
					this.dragOffset += 10;
					if (this.dragOffset > 0) {
						this.dragOffset = 0;
					}
				}
			} else {
				if (this.confirmPending) {
					this.resetState(4097);
					this.setCurrentScreen(this.gameMode);
					this.loadText2(279);
					return;
				}
				// A confirm here stores bestTime, not bestTime2, under the trimmed typed name.
				String name = (new String(this.player.charBuffer)).trim();
				if (name.length() > 0) {
					this.player.addTimeRecord(this.level.childCount, this.bestTime, name);
					this.resetState(4097);
					if (this.level.altitudeOffset == 7) {
						this.setCurrentScreen(this.backMenu);
						return;
					}
					this.setCurrentScreen(this.gameMode);
					return;
				}
				if ((this.bestTime2 > 0) && (this.endAdDisabled == false)) {
					this.resetState(4097);
					this.setCurrentScreen(this.creditsMenu);
					return;
				}
				this.resetState(4097);
				if (this.level.altitudeOffset != 7) {
					this.setCurrentScreen(this.gameMode);
					return;
				}
				this.setCurrentScreen(this.backMenu);
			}
		}
	}

	/**
	 * Draws the five stored scores as 14-pixel rows starting at y 56. The name column is
	 * screenWidth - 56 wide; on a 176-pixel screen the split is at x 120 and the score is centred
	 * at 148.
	 */
	private void drawScoreTable()
	{
		int column = -56 + this.screenWidth;
		int row = 0;
		int y = 56;
		String score;
		String rank;
		while (row < 5)
		{
			String name = new String(this.player.labels2[row]);
			String rankPrefix = new String("");
			String scorePrefix = new String("");
			score = new StringBuffer().append(scorePrefix).append(this.player.caps[row]).toString();
			rank = new StringBuffer().append(rankPrefix).append(row + 1).toString();
			String shownName = truncateText(name.trim(), 35, column, 0);
			// A blank name hides its score too, so an unused slot shows only dashes.
			if (shownName.length() <= 0)
			{
				shownName = "-";
				score = "-";
			}
			// Even rows and odd rows use different colours, so neighbouring rows stay apart.
			fillBox(0, y, column, 14, ((row & 0x1) == 0) ? 4407104 : 0);
			fillBox(column, y, -1 + this.screenWidth - column, 14, ((row & 0x1) == 0) ? 7762804 : 4539717);
			++row;
			this.smallFont.drawString(rank, 0, rank.length(), 25, y, 0);
			this.smallFont.drawString(shownName, 0, shownName.length(), 35, y, 0);
			this.smallFont.drawString(score, 0, score.length(), column + 28, y, 1);
			y += 14;
		}
	}

	private void drawResults() {
		int halfHeight = this.screenHeight >> 1;
		int halfWidth = this.screenWidth >> 1;
		int timedOut = 0;
		// After more than 20000 flag ticks since timeMark, overflowed is set. It stays set here,
		// and from then on the waiting text 310 replaces text 308.
		if (this.flags - this.timeMark > 20000)
		{
			timedOut = 1;
		}

		if (timedOut == 1)
		{
			this.overflowed = true;
		}

		if (this.currentScreen.colorRed == 21)
		{
			if (!(this.finished2))
			{
				if (this.actionPending)
				{
					int count = 0;
					int highlightY = 0;
					int column = -56 + this.screenWidth;
					int y = 56;
					if (this.resetCounter > 0)
					{
						for (int row = 0; row < 5; ++row)
						{
							int selected = 0;
							String name = "";
							String idText = "";
							if (this.currentScreen.colorRed == 21)
							{
								// A slot beyond resetCounter or with no label is drawn as dashes
								// and not counted. count therefore holds only the real entries,
								// which decides whether text 312 appears.
								if (row >= this.resetCounter || this.menuLabels[row] == null)
								{
									// Empty slot
									fillBox(0, y, column, 14, ((row & 0x1) != 0) ? 0 : 4407104);
									fillBox(column, y, -1 + this.screenWidth - column, 14, ((row & 0x1) != 0) ? 4539717 : 7762804);
									String rankPrefix = new String("");
									String rank = new String(rankPrefix + (row + 1));
									this.smallFont.drawString(rank, 0, rank.length(), 25, y, 0);
									this.smallFont.drawString("-", 0, "-".length(), 35, y, 0);
									this.smallFont.drawString("-", 0, "-".length(), column, y, 0);
									y += 14;
									continue;
								}
								name = truncateText(this.menuLabels[row], 35, column, 0);
								idText = new String("" + this.ids[row]);
								if (this.selectedId == this.ids[row])
								{
									selected = 1;
								}
							}

							count++;
							// formatTime leaves its result in statusText, which the third column
							// then draws.
							this.formatTime((int) this.times[row]);
							fillBox(0, y, column, 14, ((row & 0x1) != 0) ? 0 : 4407104);
							fillBox(column, y, -1 + this.screenWidth - column, 14, ((row & 0x1) != 0) ? 4539717 : 7762804);
							this.smallFont.drawString(idText, 0, idText.length(), 25, y, 0);
							this.smallFont.drawString(name, 0, name.length(), 35, y, 0);
							this.smallFont.drawString(this.statusText, 0, this.statusText.length(), column + 28, y, 1);
							// Only the first row matching selectedId gets the marker. A highlightY
							// of 0 means none, which works because rows start at y 56.
							if ((selected != 0) && (highlightY == 0))
							{
								highlightY = y;
							}
							y += 14;
						}
						if (highlightY != 0)
						{
							int lineHeight = this.smallFont.getAnimFrame();
							// The marker is centred on the row: half the line height minus half
							// the element height, taken from the low 16 bits of layout[149].
							drawElement(148, 5, highlightY + (lineHeight >> 1) - ((short) (this.layout[149] & 0xFFFF) >> 1));
							fillBox(0, highlightY, this.screenWidth, 1, 16777215);
							fillBox(0, highlightY + lineHeight - 1, this.screenWidth, 1, 16777215);
						}
					}
					if (this.selectedId != 0)
					{
						if (this.currentScreen.colorRed == 20)
						{
							showTextWithNumber(this.strings[95], this.selectedId);
							this.smallFont.layoutWrappedText(this.statusText, 0, this.statusText.length(), -16 + this.screenWidth, halfWidth, y, 1, 0, -1, -1);
						}
					}
					else if (count > 0)
					{
						this.smallFont.layoutWrappedText(this.strings[96], 0, this.strings[96].length(), -16 + this.screenWidth, this.screenWidth >> 1, y, 1, 0, -1, -1);
					}
					if (count == 0)
					{
						this.smallFont.layoutWrappedText(this.strings[312], 0, this.strings[312].length(), -16 + this.screenWidth, halfWidth, halfHeight - 16, 1, 0, -1, -1);
					}
				}
				else if ((this.overflowed) || (!(this.canScroll)))
				{
					this.smallFont.drawString(this.strings[310], 0, this.strings[310].length(), halfWidth, halfHeight, 1);
				}
				else
				{
					this.smallFont.drawString(this.strings[308], 0, this.strings[308].length(), halfWidth, halfHeight, 1);
				}
			} else {
				// finished data display
				int row = 0;
				int column = this.screenWidth - 56;
				int choice = this.menuChoice;
				int y = 56;
				while (row < 5) {
					String name = truncateText(new String(this.player.cellBuf[choice][row]).trim(), 35, column, 0);
					String rank = new String("" + (row + 1));
					formatTime(this.player.costTable[choice][row]);
					// A blank name or the time 59999999 marks an empty slot, and both columns show
					// a dash.
					if (name.length() <= 0 || this.player.costTable[choice][row] == 59999999) {
						name = "-";
						this.statusText = "-";
					}
					fillBox(0, y, column, 14, (row & 0x1) != 0 ? 0 : 4407104);
					fillBox(column, y, -1 + this.screenWidth - column, 14, ((row & 0x1) != 0 ? 4539717 : 7762804));
					this.smallFont.drawString(rank, 0, rank.length(), 25, y, 0);
					this.smallFont.drawString(name, 0, name.length(), 35, y, 0);
					this.smallFont.drawString(this.statusText, 0, this.statusText.length(), column + 28, y, 1);
					y += 14;
					row++;
				}
			}
		}
		if (this.currentScreen.colorRed == 22)
		{
			int top = (this.screenHeight >> 1) - 15;
			// The high 16 bits of layout[231] hold the icon width and the low 16 bits its height.
			// The icon is centred and placed 5 pixels above top.
			int halfIconWidth = (short) (this.layout[231] >> 16) >> 1;
			short iconHeight = (short) (this.layout[231] & 0xFFFF);
			if (!(this.actionPending))
			{
				this.drawElement(230, (this.screenWidth >> 1) - halfIconWidth, top - iconHeight - 5);
				if (this.overflowed)
				{
					this.smallFont.drawString(this.strings[310], 0, this.strings[310].length(), halfWidth, halfHeight, 1);
				}
				else
				{
					this.smallFont.drawString(this.strings[308], 0, this.strings[308].length(), halfWidth, halfHeight, 1);
				}
			}
			else
			{
				this.drawElement(230, (this.screenWidth >> 1) - halfIconWidth, top - iconHeight - 5);
				showMessage(this.strings[269], this.hintText);
				this.smallFont.layoutWrappedText(this.statusText, 0, this.statusText.length(), -16 + this.screenWidth, this.screenWidth >> 1, top, 1, 0, -1, -1);
			}
		}
		if (this.currentScreen.colorRed == 25)
		{
			int top = (this.screenHeight >> 2) + 16;
			if (this.actionPending)
			{
				this.smallFont.layoutWrappedText(this.hintTextExtra, 0, this.hintTextExtra.length(), -5 + this.screenWidth, this.screenWidth / 2, top, 1, 0, this.listOffset, this.listOffset + this.visibleRows);
				// Blinking markers when more lines lie below or above
				if (this.listOffset + this.visibleRows + 1 < this.listCount && (1 == (1 & this.flags >> 9)))
				{
					drawHeader(this.screenWidth >> 1, top + this.visibleRows * 17);
				}
				if (this.listOffset > 0 && (1 == (1 & this.flags >> 9)))
				{
					drawPanel(this.screenWidth >> 1, top - 4);
				}
			}
			else if (!(this.overflowed))
			{
				this.smallFont.drawString(this.strings[308], 0, this.strings[308].length(), halfWidth, halfHeight, 1);
			}
			else
			{
				this.smallFont.drawString(this.strings[310], 0, this.strings[310].length(), halfWidth, halfHeight, 1);
			}
		}
		if (this.currentScreen.colorRed == 24)
		{
			if (this.actionPending)
			{
				int top = this.screenHeight >> 3;
				// inputText is trimmed in place. An input of only spaces shows text 257 instead of
				// the entered text.
				this.inputText = this.inputText.trim();
				if (this.inputText.length() > 0)
				{
					// The entered text starts one 16-pixel line below the last wrapped line of
					// text 313.
					int textY = top + 16 * (1 + this.smallFont.countWrappedSentences(this.strings[313], 0, this.strings[313].length(), -16 + this.screenWidth, top + 16, 1, 0));
					this.smallFont.layoutWrappedText(this.strings[313], 0, this.strings[313].length(), -16 + this.screenWidth, this.screenWidth >> 1, top + 16, 1, 0, -1, -1);
					String shownInput = new String("" + this.inputText);
					this.smallFont.layoutWrappedText(shownInput, 0, shownInput.length(), -16 + this.screenWidth, this.screenWidth >> 1, textY, 1, 0, -1, -1);
				}
				else
				{
					this.smallFont.layoutWrappedText(this.strings[257], 0, this.strings[257].length(), -16 + this.screenWidth, this.screenWidth >> 1, halfHeight, 1, 0, -1, -1);
				}
			}
			else if (!(this.overflowed))
			{
				this.smallFont.drawString(this.strings[308], 0, this.strings[308].length(), halfWidth, halfHeight, 1);
			}
			else
			{
				this.smallFont.drawString(this.strings[310], 0, this.strings[310].length(), halfWidth, halfHeight, 1);
			}
		}

		if (this.currentScreen.colorRed != 20)
		{
			return;
		}

		if (this.finished2)
		{
			drawScoreTable();
			return;
		}

		if (!(this.actionPending))
		{
			if ((this.overflowed) || (!(this.canScroll)))
			{
				this.smallFont.drawString(this.strings[310], 0, this.strings[310].length(), halfWidth, halfHeight, 1);
				return;
			}

			this.smallFont.drawString(this.strings[308], 0, this.strings[308].length(), halfWidth, halfHeight, 1);
			return;
		}

		// Screen 20 repeats the screen 21 table but prints the raw time number without formatTime,
		// and it places that time left-aligned at column.
		int highlightY = 0;
		int column = -56 + this.screenWidth;
		int y = 56;
		int count = 0;
		if (this.resetCounter > 0) {
			for (int row = 0; row < 5; row++) {
				int selected = 0;
				String idText = "";
				String name = "";
				String timeText = "";
				if (this.currentScreen.colorRed == 20
						&& (row >= this.resetCounter || this.menuLabels[row] == null)) {
					// Empty slot
					fillBox(0, y, column, 14,
							(row & 0x1) == 0 ? 4407104 : 0);
					fillBox(column, y, -1 + this.screenWidth - column, 14,
							(row & 0x1) == 0 ? 7762804 : 4539717);
					String rank = new String("" + (row + 1));
					this.smallFont.drawString(rank, 0, rank.length(), 25, y, 0);
					this.smallFont.drawString("-", 0, "-".length(), 35, y, 0);
					this.smallFont.drawString("-", 0, ("-").length(), column + 28, y, 1);
				} else {
					if (this.currentScreen.colorRed == 20) {
						name = truncateText(this.menuLabels[row], 35, column, 0);
						idText = new String("" + this.ids[row]);
						timeText = new String("" + this.times[row]);
						if ((this.selectedId == this.ids[row]))
							selected = 1;
					}
					count++;
					fillBox(0, y, column, 14, ((row & 0x1) == 0 ? 4407104 : 0));
					fillBox(column, y, -1 + this.screenWidth - column, 14, ((row & 0x1) == 0 ? 7762804 : 4539717));
					this.smallFont.drawString(idText, 0, idText.length(), 25, y, 0);
					this.smallFont.drawString(name, 0, name.length(), 35, y, 0);
					this.smallFont.drawString(timeText, 0, timeText.length(), column, y, 0);
					if ((selected != 0) && (highlightY == 0))
						highlightY = y;
				}
				y += 14;
			}
			if (highlightY != 0) {
				int lineHeight = this.smallFont.getAnimFrame();
				drawElement(148, 5, highlightY + (lineHeight >> 1) - ((short) (0xFFFF & this.layout[149]) >> 1));
				fillBox(0, highlightY, this.screenWidth, 1, 16777215);
				fillBox(0, highlightY + lineHeight - 1, this.screenWidth, 1, 16777215);
			}
		}
		if (this.selectedId != 0) {
			if (this.currentScreen.colorRed == 20) {
				showTextWithNumber(this.strings[95], this.selectedId);
				this.smallFont.layoutWrappedText(this.statusText, 0, this.statusText.length(), -16 + this.screenWidth, halfWidth, y, 1, 0, -1, -1);
			}
		} else if (count > 0)
			this.smallFont.layoutWrappedText(this.strings[96], 0, this.strings[96].length(), -16 + this.screenWidth, this.screenWidth >> 1, y, 1, 0, -1, -1);
		if (count == 0)
			this.smallFont.layoutWrappedText(this.strings[312], 0, this.strings[312].length(), -16 + this.screenWidth, halfWidth, halfHeight - 16, 1, 0, -1, -1);
	}
	// ---- from GameCanvas.18.java ----
/**
 * Full-screen canvas that paints every game screen from one paint method. What it draws is chosen
 * by stateFlags, then gameState, then stage or phase and subState.
 */


    byte[] tableBytes;



    byte[] extraBytes;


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
                            drawTitle();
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
                                drawLabel(104, 0);
                                drawLabel(25, 1);
                            }
                        } else if (level.selection >= 0) {
                            // Row pitch is the small font's line height plus 2 pixels. The lists
                            // use it to keep their clip above the bottom bar.
                            int fontHeight = smallFont.getAnimFrame() + 2;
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
                                    if (level.altitudeOffset == 7) {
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
                                drawIcon(level.childCount, width - (width >> 2) - iconHalfWidth, 6);

                                smallFont.setColor(255, 255, 255);
                                smallFont.drawString(strings[levelNameIndexes[level.childCount]], 0, strings[levelNameIndexes[level.childCount]].length(), width - (width >> 2), topMargin, 1);

                                int iconY = topMargin + (smallFont.getAnimFrame() + 2);
                                // Each level index has its own element. Unknown indices fall back
                                // to the element used for level 0.
                                switch (level.childCount) {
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
                                smallFont.drawString(strings[163], 0, strings[163].length(), 10, timeY, 0);
                                // formatTime writes its result into statusText, which is drawn on
                                // the next line.
                                formatTime(bestTime);
                                smallFont.drawString(statusText, 0, statusText.length(), screenWidth - 10, timeY, Graphics.RIGHT);
                                smallFont.drawString(strings[164], 0, strings[164].length(), 10, boostersY, 0);
                                statusText = new StringBuffer().append("").append(playerPlace).toString();
                                smallFont.drawString(statusText, 0, statusText.length(), screenWidth - 10, boostersY, Graphics.RIGHT);

                                int penaltyY = boostersY + 10;
                                smallFont.drawString(strings[168], 0, strings[168].length(), 10, penaltyY, 0);
                                // Looks up the value for the player's place. A playerPlace
                                // outside 0..6 would throw ArrayIndexOutOfBoundsException.
                                statusText = new StringBuffer().append("").append(levelValues[playerPlace]).toString();
                                smallFont.drawString(statusText, 0, statusText.length(), screenWidth - 10, penaltyY, Graphics.RIGHT);

                                penaltyY += 10;
                                statusText = new StringBuffer().append("").append(level.alongDist).toString();
                                // The score is measured first so the wrapped label can use the
                                // width left of it. Its last line then shares a baseline with the
                                // score.
                                int scoreWidth = smallFont.measureText(statusText, 0, statusText.length());
                                smallFont.layoutWrappedText(strings[167], 0, strings[167].length(), screenWidth - 10 - scoreWidth, 10, penaltyY, 0, 0, -1, -1);
                                // Lines are 11 pixels apart. The score goes on the label's last
                                // wrapped line, so a single-line label puts it at penaltyY.
                                int scoreY = penaltyY + 11 * (smallFont.countWrappedSentences(strings[167], 0, strings[167].length(), screenWidth - 10 - scoreWidth, penaltyY, 0, 0) - 1);
                                smallFont.drawString(statusText, 0, statusText.length(), screenWidth - 10, scoreY, Graphics.RIGHT);

                                drawFittedText(157);
                                drawCenteredSprite(254, 0);
                            } else if (stage == 3 || stage == 5) {
                                int titleY = (screenHeight >> 2) + 16;
                                int nameY = titleY + 16;
                                setClipRegion(0, 0, screenWidth, screenHeight);
                                smallFont.setColor(255, 255, 255);
                                largeFont.drawString(strings[157], 0, strings[157].length(), screenWidth >> 1, titleY, 1);
                                smallFont.drawString(strings[levelNameIndexes[level.childCount]], 0, strings[levelNameIndexes[level.childCount]].length(), screenWidth >> 1, nameY, 1);
                                formatTime(bestTime);
                                // statusText is reused as scratch space by the helpers called
                                // below. The formatted time is therefore copied out before
                                // statusText is cleared.
                                String time = new String(statusText);
                                String label = new String(strings[163]);
                                String labelSpaced = new StringBuffer().append(label).append(" ").toString();
                                String timeLine = new StringBuffer().append(labelSpaced).append(time).toString();
                                int timeY = nameY + 16;
                                smallFont.drawString(timeLine, 0, timeLine.length(), screenWidth >> 1, timeY, 1);
                                statusText = "";
                                String boostersLabel = new String(strings[164]);
                                // showTextWithNumber fills statusText, replacing the $0
                                // placeholder with playerPlace, and the following line draws the
                                // result.
                                showTextWithNumber(new StringBuffer().append(boostersLabel).append(" $0").toString(), playerPlace);
                                smallFont.drawString(statusText, 0, statusText.length(), screenWidth >> 1, timeY + 16, 1);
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
                                // This loop counts the six rows, so maxScroll ends at 6 * 12 - 72 = 0.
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
                                    font.layoutWrappedText(statusText, 0, statusText.length(),
                                            screenWidth - 40 - ((short) (layout[149] >> 16) + 2),
                                            (short) (layout[149] >> 16) + 2, rowY + 1, 0, 0, -1, -1);
                                    // Entry 0 is marked with an icon, vertically centred in the
                                    // 12-pixel row.
                                    if (rankOrder[row] == 0) {
                                        drawElement(148, 0, rowY + (12 - getRowY(148)) / 2);
                                    }
                                    maxScroll++;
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
                                    font.drawString(statusText, 0, statusText.length(), screenWidth - 40 + 5, rowY + 1, 0);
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
                                    // positions; if one is missing the search runs past the array
                                    // end and throws.
                                    int entry = -1;
                                    do {
                                        entry++;
                                    } while (positions[entry] != place);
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
                                    font.layoutWrappedText(statusText, 0, statusText.length(),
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
                                        font.drawString(statusText, 0, statusText.length(), screenWidth - 35, rowY + 1, 1);
                                    } else {
                                        font.drawString(strings[335], 0, strings[335].length(), screenWidth - 35, rowY, 1);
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
                                            .append(strings[levelNameIndexes[level.childCount + 1]]).toString();
                                    String stuntPrefix = new String("");
                                    String stuntName = new StringBuffer().append(stuntPrefix)
                                            .append(strings[shortBuffer[currentIndex]]).toString();
                                    showMessageArgs(strings[165], 3, nextName, strings[347], stuntName);
                                } else if (level.childCount < carCount - 1) {
                                    String namePrefix = new String("\n");
                                    String nextName = new StringBuffer().append(namePrefix)
                                            .append(strings[levelNameIndexes[level.childCount + 1]]).toString();
                                    showMessage(strings[165], nextName);
                                } else {
                                    statusText = strings[174];
                                }
                                largeFont.layoutWrappedText(statusText, 0, statusText.length(), screenWidth - 16, screenWidth >> 1, 53, 1, 0, -1, -1);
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
                                largeFont.layoutWrappedText(statusText, 0, statusText.length(), screenWidth - 16, screenWidth >> 1, textY, 1, 0, -1, -1);
                                drawCenteredSprite(254, 0);
                            } else if (stage == 10) {
                                setClipRegion(0, 0, screenWidth, screenHeight);
                                smallFont.setColor(255, 255, 255);
                                int textY = (screenHeight >> 2) + 16;
                                statusText = "";
                                // Remaining count until the next threshold in extraInts, relative
                                // to the total score. cursor + 1 must be a valid index.
                                int remaining = extraInts[cursor + 1] - player.totalScore;
                                showTextWithNumber(strings[166], remaining);
                                largeFont.layoutWrappedText(statusText, 0, statusText.length(), screenWidth - 16, screenWidth >> 1, textY, 1, 0, -1, -1);
                                drawCenteredSprite(254, 0);
                            } else if (stage == 11) {
                                setClipRegion(0, 0, screenWidth, screenHeight);
                                clearScreen();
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
                                    formatMessage(format, new String[]{Integer.toString(total), rankName});
                                } else {
                                    showTextWithNumber(strings[172], total);
                                }
                                largeFont.layoutWrappedText(statusText, 0, statusText.length(), screenWidth - 16, screenWidth >> 1, 40, 1, 0, -1, -1);
                                drawCenteredSprite(254, 0);
                            } else if (stage == 4) {
                                setClipRegion(0, 0, screenWidth, screenHeight);
                                clearScreen();
                                smallFont.setColor(255, 255, 255);
                                statusText = "";
                                int rankString;
                                switch (playerPlace) {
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
                                if (level.childCount == renderStart) {
                                    showMessage(strings[341], strings[rankString]);
                                } else {
                                    showMessage(strings[340], strings[rankString]);
                                }
                                largeFont.layoutWrappedText(statusText, 0, statusText.length(), screenWidth - 16, screenWidth >> 1, 40, 1, 0, -1, -1);
                                drawCenteredSprite(254, 0);
                                drawCenteredSprite(166, 1);
                            }
                        } else {
                            drawTitle();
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
                                                // languageIndex selects the row; the highlight is 25
                                                // pixels high, with lines at its top and bottom.
                                                fillBox(0, 12 + languageIndex * 36, screenWidth, 25, 2106908);
                                                strokeRect(0, 12 + languageIndex * 36, screenWidth, 1, 16777215);
                                                strokeRect(0, 12 + languageIndex * 36 + 17 + 8, screenWidth, 1, 16777215);

                                                drawElement(184, 16, 16);
                                                smallFont.drawString("English", 0, "English".length(), 58, 21, 0);
                                                drawElement(220, 16, 52);
                                                smallFont.drawString(transformString("Fran\u00e7ais"), 0, transformString("Fran\u00e7ais").length(), 58, 57, 0);
                                                drawElement(208, 16, 88);
                                                smallFont.drawString("Italiano", 0, "Italiano".length(), 58, 93, 0);
                                                drawElement(216, 16, 124);
                                                smallFont.drawString("Deutsch", 0, "Deutsch".length(), 58, 129, 0);
                                                drawElement(188, 16, 160);
                                                smallFont.drawString(transformString("Espa\u00f1ol"), 0, transformString("Espa\u00f1ol").length(), 58, 165, 0);

                                                // The softkey label is overwritten with English text
                                                // here because no language strings are loaded yet.
                                                strings[21] = "SELECT";
                                                drawCenteredSprite(254, 0);
                                                break;
                                            }
                                            // Loading the language, reading its bytes and saving
                                            // the choice happen in this order. The saved choice is
                                            // the language actually loaded.
                                            loadText(languageIndex);
                                            setLocale(languageIndex);
                                            saveLanguage();
                                            fadeLevel = 0;
                                            flags = 0;
                                            phase++;
                                            break;
                                        case 3:
                                            fillBox(0, 0, screenWidth, screenHeight, 0);
                                            smallFont.layoutWrappedText(strings[315], 0, strings[315].length(), screenWidth, screenWidth >> 1, screenHeight >> 1, 5, 0, -1, -1);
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
                                                if (player.airTime <= 0) {
                                                    hasSave = false;
                                                } else {
                                                    hasSave = true;
                                                }

                                                int logoY = (screenHeight >> 1) - 40;
                                                drawElement(230, screenWidth - (short) (layout[231] >> 16) >> 1, logoY);
                                                int textY = logoY + ((short) (layout[231] & 0xFFFF) + smallFont.getAnimFrame());

                                                largeFont.setColorFromRgb(colorIndex);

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

                                                smallFont.layoutWrappedText(statusText, 0, statusText.length(), screenWidth - 20, screenWidth >> 1, textY, 1, 0, -1, -1);
                                            } else {
                                                animating = player.airTime > 0;
                                                pendingCount = player.airTime;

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
                                            smallFont.layoutWrappedText(strings[83], 0, strings[83].length(), screenWidth, screenWidth >> 1, screenHeight >> 1, 5, 0, -1, -1);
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

                                                    largeFont.measureText(strings[86], 0, strings[86].length());
                                                    int promptY = iconY + ((short) (layout[231] & 0xFFFF) + 2);

                                                    smallFont.drawString(strings[86], 0, strings[86].length(), screenWidth >> 1, promptY, 1);

                                                    int lineY = promptY + smallFont.getAnimFrame();

                                                    fillBox(0, lineY, screenWidth, 1, 16777215);

                                                    int nameY = lineY;

                                                    fillBox(0, nameY + smallFont.getAnimFrame() + 6, screenWidth, 1, 16777215);

                                                    // trim drops the padding characters of the
                                                    // fixed-size input buffer.
                                                    String name = new String(inputChars).trim();

                                                    int length = name.length();
                                                    int nameX = screenWidth >> 1;

                                                    largeFont.setColorFromRgb(colorIndex);

                                                    nameY += 3;

                                                    largeFont.drawString(name, 0, name.length(), nameX, nameY, 1);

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

                                                    int typedWidth = largeFont.measureText(name, 0, length);

                                                    // blinking cursor
                                                    if ((flags >> 9 & 1) != 0) {
                                                        fillBox(nameX + (typedWidth >> 1) - 1, nameY + smallFont.getAnimFrame(), 8, 1, 16777215);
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

                                                    smallFont.layoutWrappedText(dialogText, 0, dialogText.length(), screenWidth - 5, screenWidth >> 1, (screenHeight >> 1) - 32, 1, 0, listOffset, listOffset + visibleRows);

                                                    // The down arrow shows only while rows remain below
                                                    // the visible window of visibleRows. The up arrow
                                                    // shows only once listOffset is above 0.
                                                    if (listOffset + visibleRows + 1 < listCount && (flags >> 9 & 1) == 1) {
                                                        drawHeader(screenWidth >> 1, (screenHeight >> 1) - 32 + (visibleRows + 1) * smallFont.getAnimFrame());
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
                                                        smallFont.layoutWrappedText(strings[78], 0, strings[78].length(), screenWidth - 16, screenWidth >> 1, (screenHeight >> 1) - 32, 1, 0, -1, -1);
                                                    } else {
                                                        smallFont.layoutWrappedText(dialogText, 0, dialogText.length(), screenWidth - 16, screenWidth >> 1, (screenHeight >> 1) - 32, 1, 0, -1, -1);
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

                                                    largeFont.layoutWrappedText(strings[83], 0, strings[83].length(), screenWidth - 20, screenWidth >> 1, (screenHeight >> 1) - 25, 1, 0, -1, -1);
                                                    break;
                                                case 5:
                                                    drawFittedText(310);

                                                    if (isCngMode()) {
                                                        smallFont.layoutWrappedText(strings[44], 0, strings[44].length(), screenWidth - 16, screenWidth >> 1, (screenHeight >> 1) - 32, 1, 0, -1, -1);
                                                    } else if (isSprMode()) {
                                                        smallFont.layoutWrappedText(strings[69], 0, strings[69].length(), screenWidth - 16, screenWidth >> 1, (screenHeight >> 1) - 32, 1, 0, -1, -1);
                                                    } else if (isIpcMode()) {
                                                        smallFont.layoutWrappedText(strings[79], 0, strings[79].length(), screenWidth - 16, screenWidth >> 1, (screenHeight >> 1) - 32, 1, 0, -1, -1);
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
                                                            drawSeparators(firstY - (largeFont.getAnimFrame() >> 1));
                                                            largeFont.drawString(firstLine, 0, firstLine.length(), (screenWidth >> 1) + (iconWidth >> 1), firstY - (largeFont.getAnimFrame() >> 1), 1);
                                                            smallFont.drawString(secondLine, 0, secondLine.length(), (screenWidth >> 1) + (iconWidth >> 1), secondY - (smallFont.getAnimFrame() >> 1), 1);
                                                        } else {
                                                            drawSeparators(secondY - (largeFont.getAnimFrame() >> 1));
                                                            smallFont.drawString(firstLine, 0, firstLine.length(), (screenWidth >> 1) + (iconWidth >> 1), firstY - (largeFont.getAnimFrame() >> 1), 1);
                                                            largeFont.drawString(secondLine, 0, secondLine.length(), (screenWidth >> 1) + (iconWidth >> 1), secondY - (smallFont.getAnimFrame() >> 1), 1);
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
                                                        drawSeparators(secondY - (largeFont.getAnimFrame() >> 1));
                                                        smallFont.drawString(firstLine, 0, firstLine.length(), (screenWidth >> 1) + (iconWidth >> 1), firstY - (largeFont.getAnimFrame() >> 1), 1);
                                                        largeFont.drawString(secondLine, 0, secondLine.length(), (screenWidth >> 1) + (iconWidth >> 1), secondY - (smallFont.getAnimFrame() >> 1), 1);
                                                    } else {
                                                        drawSeparators(firstY - (largeFont.getAnimFrame() >> 1));
                                                        largeFont.drawString(firstLine, 0, firstLine.length(), (screenWidth >> 1) + (iconWidth >> 1), firstY - (largeFont.getAnimFrame() >> 1), 1);
                                                        smallFont.drawString(secondLine, 0, secondLine.length(), (screenWidth >> 1) + (iconWidth >> 1), secondY - (smallFont.getAnimFrame() >> 1), 1);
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

                                            fillBox(0, footerY - 2 - smallFont.getAnimFrame(), screenWidth, smallFont.getAnimFrame() + 2, 0);

                                            smallFont.layoutWrappedText(strings[348], 0, strings[348].length(), screenWidth, centerX, footerY - smallFont.getAnimFrame(), 1, 0, -1, -1);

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

                                    smallFont.layoutWrappedText(strings[104], 0, strings[104].length(), screenWidth - 40, screenWidth >> 1, screenHeight >> 1, 5, 0, -1, -1);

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

                        smallFont.drawString(statusText, 0, statusText.length(), screenWidth - 37, 8, 1);
                        // In the driving state the overlay also shows the first car's position.
                        if (this.gameState == 1)
                        {
                            statusText = "";
                            statusText = new StringBuffer().append(statusText).append("X: ").toString();
                            statusText = new StringBuffer().append(statusText).append(cars[0].posX).toString();
                            smallFont.drawString(statusText, 0, statusText.length(), screenWidth - 74, 22, 0);

                            statusText = "";
                            statusText = new StringBuffer().append(statusText).append("Y: ").toString();
                            statusText = new StringBuffer().append(statusText).append(cars[0].altitude).toString();
                            smallFont.drawString(statusText, 0, statusText.length(), screenWidth - 74, 36, 0);

                            statusText = "";
                            statusText = new StringBuffer().append(statusText).append("Z: ").toString();
                            statusText = new StringBuffer().append(statusText).append(cars[0].posY).toString();
                            smallFont.drawString(statusText, 0, statusText.length(), screenWidth - 74, 50, 0);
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
	// ---- from GameCanvas.19.java ----
 // packed sprite sizes: width in the high 16 bits, height in the low 16 bits
     // 16.16 fixed-point offset of a selected item text that is wider than the screen
    
    private int crashCount;
    private int creditsPos;
    private int creditLineCount;
    private int creditTotalHeight;
    private int introTicks;
    private boolean cursorMoved;
    int clockTicks;


    private void announceCheat(int row) {
        // The cheat rows carry no text of their own; the toggle is confirmed with the short effect.
        if (pendingCount > 0) resetChannel(403);
    }

    // A disabled selected entry: highlight lines, its label and the lock sprite 266 after it, and
    // only the back soft key, as renderFrame draws a disabled option entry.
    private void drawLockedItem() {
        int y = (screenHeight >> 1) + 8;
        String label = strings[currentScreen.children[currentScreen.colorBlue].coinCount2];
        int x = screenWidth - largeFont.measureText(label, 0, label.length()) - (short) (layout[267] >> 16) >> 1;
        fillBox(0, y, screenWidth, 1, 0xffffff);
        fillBox(0, y + smallFont.getAnimFrame() + 6, screenWidth, 1, 0xffffff);
        largeFont.drawString(label, 0, label.length(), x, y + 3, 0);
        drawElement(266, x + largeFont.measureText(label, 0, label.length()), y + 2);
        drawCenteredSprite(262, 1);
    }

    private void renderFrame() {
        // While busy3 is set, only the strings[104] notice and one soft-key sprite are drawn. All
        // other state is left untouched.
        if (!busy3) {
            // Screen id 6 draws nothing at all while checkDemoMode holds.
            if (currentScreen.nodeType != 6 || !checkDemoMode()) {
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
                                    int lines = smallFont.countWrappedSentences(creditLines[i], 0, creditLines[i].length(), screenWidth - 8, 0, 1, 0);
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
                                drawResults();
                            }
                            // The selected item's flags are read before anything else is drawn.
                            // The 0x800 bit later turns on the limit counter.
                            int itemFlags = currentScreen.children[currentScreen.colorBlue].colliderRadius;
                            setClipRegion(0, 0, screenWidth, screenHeight);
                            if (currentScreen != creditsMenu) {
                                if (currentScreen == menuHead && currentScreen.colorBlue == 1) {
                                    drawCenteredSprite(262, 1);
                                } else if (gameMode2 != 4 && currentScreen != helpMenu) {
                                    if (currentScreen.children[currentScreen.colorBlue].colliderRadius != 0) {
                                        if (currentScreen.colorRed != 25 && currentScreen.colorRed != 24 && currentScreen.colorRed != 20
                                                && currentScreen.colorRed != 21 && currentScreen.colorRed != 22
                                                && currentScreen != activeSprite && currentScreen != optionsMenu
                                                && currentScreen != animHead && !busy2) {
                                            drawCenteredSprite(254, 0);
                                            drawCenteredSprite(262, 1);
                                        }
                                        if (currentScreen == backMenu && !busy2) {
                                            drawCenteredSprite(258, 1);
                                        } else if (currentScreen.colorRed != 22) {
                                            if (currentScreen.colorRed == 20) {
                                                if (!canAct() || finished2) {
                                                    if (stage == 11 && currentScreen.colorRed == 20) {
                                                        drawCenteredSprite(254, 0);
                                                    } else {
                                                        drawCenteredSprite(262, 1);
                                                    }
                                                }
                                            } else if (currentScreen.colorRed != 21) {
                                                if (currentScreen.colorRed != 24) {
                                                    if (currentScreen.colorRed == 25 && !canAct()) {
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
                                    } else if (currentScreen.colorRed != 25 && currentScreen.colorRed != 24 && currentScreen.colorRed != 20
                                            && currentScreen.colorRed != 21 && currentScreen.colorRed != 22) {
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
                            if (currentScreen.colorRed != 20 && currentScreen.colorRed != 24 && currentScreen.colorRed != 23
                                    && currentScreen.colorRed != 22 && currentScreen.colorRed != 21) {
                                if (currentScreen.colorRed == 25) {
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
                                drawFittedText(currentScreen.nodeType);
                            }
                            int y = 31;
                            int centerX = screenWidth >> 1;
                            if (currentScreen == characterGrid || currentScreen == letterGrid || currentScreen == carMenu) {
                                int realWidth = currentScreen.childCount;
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
                                int top = screenHeight - largeFont.getAnimFrame() >> 1;
                                drawElement(230, screenWidth - (short) (layout[231] >> 16) - (short) (layout[230] >> 16) >> 1, top - 32);
                                int titleWidth = largeFont.measureText(strings[6], 0, strings[6].length());
                                centerX = screenWidth - titleWidth >> 1;
                                largeFont.drawString(strings[6], 0, strings[6].length(), screenWidth >> 1, top, 1);
                                int lineY = top + (largeFont.getAnimFrame() + 2);
                                fillBox(0, lineY, screenWidth, 1, 0xffffff);
                                y = lineY + 3;
                                fillBox(0, lineY + smallFont.getAnimFrame() + 6, screenWidth, 1, 0xffffff);
                                smallFont.setColorFromRgb(highlightFontId);
                                String custom = new String(charBuffer).trim();
                                int len = custom.length();
                                smallFont.setColorFromRgb(colorIndex);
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
                                int caretW = smallFont.measureText(custom, 0, len);
                                // blinking caret
                                if ((flags >> 9 & 1) != 0) {
                                    fillBox((screenWidth + caretW >> 1) - 1, y + smallFont.getAnimFrame(), 8, 1, 0xffffff);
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
                                if (currentScreen.colorBlue > itemHeight / 2) {
                                    this.scrollOffset = currentScreen.colorBlue - itemHeight / 2;
                                }
                                if (this.scrollOffset > currentScreen.childCount - itemHeight) {
                                    this.scrollOffset = currentScreen.childCount - itemHeight;
                                }
                                if (this.scrollOffset > currentScreen.colorBlue) {
                                    this.scrollOffset = currentScreen.colorBlue;
                                }
                                if (this.scrollOffset < 0) {
                                    this.scrollOffset = 0;
                                }
                                int max = 0;
                                int itemCount = 0;
                                int realWidth = currentScreen.childCount;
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
                                    if (this.scrollOffset + itemHeight < currentScreen.childCount && realWidth > 0) {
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
                                    if (currentScreen.children[i].audioEnabled) {
                                        int textIndex = currentScreen.children[i].coinCount2;
                                        if (currentScreen == carMenu) {
                                            drawIcon(currentScreen.children[i].coinCount2, 20, y);
                                        }
                                        if (i == currentScreen.colorBlue) {
                                            if (currentScreen == carMenu) {
                                                smallFont.setColorFromRgb(highlightFontId);
                                                smallFont.drawString(strings[textIndex], 0, strings[textIndex].length(), 57, y, 0);
                                                max = y;
                                            } else {
                                                largeFont.setColorFromRgb(highlightFontId);
                                                max = y;
                                                largeFont.drawString(strings[textIndex], 0, strings[textIndex].length(), centerX, y, 1);
                                            }
                                        } else {
                                            smallFont.setColorFromRgb(normalFontId);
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
                                    int xPos = largeFont.measureText(txt, 0, len) + screenWidth >> 1;
                                    String remain = "" + this.pendingCount;
                                    largeFont.setColorFromRgb(colorIndex);
                                    int x = largeFont.measureText(remain, 0, remain.length());
                                    largeFont.drawString(remain, 0, remain.length(), xPos + (short) (layout[239] >> 16), max - 1, 0);
                                    // The decrement and increment marks blink on bit 8 and show
                                    // only when the count can move: above 0 and below 5.
                                    if (this.pendingCount > 0) {
                                        smallFont.getAnimFrame();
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
                                int lastItem = currentScreen.childCount;
                                if (currentScreen.colorRed == 20 || currentScreen.colorRed == 24 || currentScreen.colorRed == 25
                                        || currentScreen.colorRed == 22 || currentScreen.colorRed == 21) {
                                    lastItem = 0;
                                }
                                if (gameMode2 == 4 || currentScreen == creditsMenu || currentScreen == helpMenu) {
                                    lastItem = 0;
                                }
                                for (int j = this.scrollOffset; j < lastItem; j++) {
                                    if (!currentScreen.children[j].audioEnabled && currentScreen != optionsMenu && currentScreen != animHead) {
                                        if (j == currentScreen.colorBlue) {
                                            drawLockedItem();
                                        }
                                    } else if (j == currentScreen.colorBlue) {
                                        int choiceY = (screenHeight >> 1) + 8;
                                        int stringY = choiceY + 3;
                                        fillBox(0, choiceY, screenWidth, 1, 0xffffff);
                                        fillBox(0, choiceY + smallFont.getAnimFrame() + 6, screenWidth, 1, 0xffffff);
                                        largeFont.setColorFromRgb(highlightFontId);
                                        String label = strings[currentScreen.children[j].coinCount2];
                                        if (currentScreen != optionsMenu && currentScreen != animHead) {
                                            // Only labels wider than the screen scroll. Narrower
                                            // labels are drawn centred and scrollX is left as it
                                            // is.
                                            int order = largeFont.measureText(label, 0, label.length());
                                            if (order > screenWidth) {
                                                // text wider than the screen scrolls back and forth
                                                int maxScroll = order - (screenWidth - 30) >> 1 << 16;
                                                int xPos22 = (screenWidth >> 1) + (scrollX >> 16);
                                                largeFont.drawString(label, 0, label.length(), xPos22, stringY, 1);
                                                // This is 30 units per 1000 of lastDelta2, in 16.16.
                                                // lastDelta2 = 50 gives (1500 << 16) / 1000 = 98304,
                                                // which is 1.5 pixels per frame.
                                                int step = (30 * frameDelta << 16) / 1000;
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
                                            int realWidth = largeFont.measureText(label, 0, label.length())
                                                    + (short) (layout[185] >> 16);
                                            short adPos = (short) (layout[267] >> 16);
                                            // A disabled option also gets a trailing sprite (266),
                                            // whose width is taken off the centring space.
                                            if (!currentScreen.children[j].audioEnabled) {
                                                largeFont.drawString(label, 0, label.length(),
                                                        (screenWidth - realWidth - adPos >> 1) + (short) (layout[185] >> 16), stringY, 0);
                                                drawElement(266, (screenWidth - realWidth - adPos >> 1) + realWidth, stringY - 1);
                                                drawIcon(currentScreen.colorBlue, (screenWidth - realWidth - adPos >> 1) - 5, stringY - 1);
                                                drawCenteredSprite(262, 1);
                                            } else {
                                                largeFont.drawString(label, 0, label.length(),
                                                        (screenWidth - realWidth >> 1) + (short) (layout[185] >> 16), stringY, 0);
                                                drawIcon(currentScreen.colorBlue, (screenWidth - realWidth >> 1) - 5, stringY - 1);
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
                                        largeFont.setColorFromRgb(normalFontId);
                                    }
                                }
                            }
                        } else {
                            paintScreen(viewHeight);
                            int top;
                            if (currentScreen != introScreen && currentScreen != backMenu) {
                                top = 54 + (short) (layout[347] & 0xffff);
                                viewportHeight = (screenHeight - 21 - top) / smallFont.getAnimFrame();
                                // The first call's result gives the total wrapped line count. The
                                // second call limits drawing to the visible window that starts at
                                // scrollOffset2.
                                lineCountTotal = smallFont.countWrappedSentences(currentText, 0, currentText.length(), screenWidth - 20,
                                        top + (short) (layout[235] & 0xffff), 0, 0);
                                smallFont.layoutWrappedText(currentText, 0, currentText.length(), screenWidth - 20, 10,
                                        top + (short) (layout[235] & 0xffff), 0, 0, scrollOffset2, scrollOffset2 + viewportHeight - 1);
                            } else {
                                top = 1;
                                viewportHeight = (screenHeight - 60 - 1) / smallFont.getAnimFrame() - 1;
                                // The compare is by reference, so it matches only the exact String
                                // held in strings[12]. Equal text from elsewhere does not match.
                                if (currentText == strings[12]) {
                                    statusText = "";
                                    String namePrefix = new String("");
                                    String versionPrefix = new String("");
                                    String name = namePrefix + ((MIDlet) midlet).getAppProperty("MIDlet-Name");
                                    String version = versionPrefix + ((MIDlet) midlet).getAppProperty("MIDlet-Version");
                                    showMessageArgs(currentText, 2, name, version, null);
                                    smallFont.layoutWrappedText(statusText, 0, statusText.length(), screenWidth - 20, screenWidth >> 1,
                                            1 + (short) (layout[235] & 0xffff), 1, 0, scrollOffset2, scrollOffset2 + viewportHeight - 1);
                                } else if (currentText == strings[131]) {
                                    smallFont.layoutWrappedSentences(currentText, 0, currentText.length(), screenWidth - 20, 10,
                                            1 + (short) (layout[235] & 0xffff), 0, 0, scrollOffset2, scrollOffset2 + viewportHeight - 1, 274);
                                } else {
                                    smallFont.layoutWrappedText(currentText, 0, currentText.length(), screenWidth - 20, 10,
                                            1 + (short) (layout[235] & 0xffff), 0, 0, scrollOffset2, scrollOffset2 + viewportHeight - 1);
                                }
                            }
                            // The scroll marks show only when there is text beyond the window in
                            // that direction.
                            if (scrollOffset2 + viewportHeight < lineCountTotal && (flags >> 9 & 1) == 1) {
                                drawHeader(screenWidth >> 1, top + viewportHeight * smallFont.getAnimFrame() + 3);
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
                                    int titleIndex = currentScreen.children[currentScreen.colorBlue].coinCount2;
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
                            drawTitle(screenHeight - (screenHeight >> 3) - smallFont.getAnimFrame() + 2 + smallFont.getAnimFrame());
                        }
                        introTicks++;
                    }
                    if (gameMode2 == 4 || gameMode2 == 5 || gameMode2 == 6) {
                        int adPos2 = (screenHeight >> 1) - 40;
                        drawElement(230, screenWidth - (short) (layout[231] >> 16) >> 1, adPos2);
                        int textY = adPos2 + ((short) (layout[231] & 0xffff) + smallFont.getAnimFrame());
                        smallFont.layoutWrappedText(currentText, 0, currentText.length(), screenWidth - 20, screenWidth >> 1, textY, 1, 0, -1, -1);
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
            smallFont.layoutWrappedText(strings[104], 0, strings[104].length(), screenWidth - 40, screenWidth >> 1, screenHeight >> 1, 5, 0, -1, -1);
            drawCenteredSprite(254, 0);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
