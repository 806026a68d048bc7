package unnamed;
import com.ixtatec.wrc3d.WRC3D;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    private volatile boolean loading;

    volatile int pendingState;

    private static WRC3D midlet;

    static Graphics graphics;

    protected int[] values;

    protected Image[] images;

    private int sceneState;

    private boolean firstRun;

    private int counter;

    private long eventTime;

    private boolean ready;

    private boolean paused;

    private int screenWidth;

    private int screenHeight;

    private boolean needsUpdate;

    private boolean running;

    private Thread loopThread;

    private int[] comboBuffer;

    private Actor smallFont;

    private int nextState;

    private boolean dismissed;

    private boolean cameraEnabled;

    private int cameraDistance;

    private int baseDistance;

    private int baseHeight;

    private int baseAngle;

    private int listCount;

    private int listOffset;

    private int visibleRows;

    private int entryCount;

    private short[] entryIds;

    private int[] entryColors;

    private short[] edgeIndices;

    private int[] colorValues;

    private int[] entryDistances;

    private int pendingCount2;

    private int entryCount2;

    private int[] particleData;

    private int[] particleState;

    private boolean scrollReverse;

    private int[] lightIds;

    private Sprite3D[] sprites;

    private int eventFlags;

    private int languageIndex;

    private String[] strings;

    private String[] labels;

    private Actor menuScreen;

    private Actor gameMode;

    private Actor actorHead;

    private boolean capsLock;

    private char[] charBuffer;

    private int baseTime;

    private int defaultIndex;

    private int deadline;

    private boolean carVisible;

    private int previewYaw;

    private Actor currentScreen;

    private Actor carPreview;

    private Mesh trackMesh;

    private Mesh[] carMeshes;

    private Mesh[] partMeshes;

    private Mesh groundMesh;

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

    private int dialogState;

    private String dialogText;

    private char[] inputChars;

    private Image2D backgroundImage;

    private Image2D fontImage;

    private Image2D[] hudImages;

    private int[] hudIndices;

    private int[] buttonY;

    private int[] columnX;

    private int previewPitch;

    private int scrollOffset;

    private int[] cheatCode;

    private int[][] cheatTable;

    private boolean stopped;

    private char[] numberBuffer;

    private Random random;

    private byte[] extraCounts;

    private byte[] primaryCounts;

    private short[] table32First;

    private short[] table50First;

    private short[] table32Second;

    private short[] table63;

    private short[] emptyTable;

    private short[] table17;

    private short[] table32Third;

    private short[] table50Second;

    private short[] table8;

    private short[] table108;

    private short[] table39;

    private short[] table87;

    private int[] extraInts;

    private short[] shortBuffer;

    private boolean debugMode2;

    private Hashtable cache;

    private Hashtable secondaryCache;

    private boolean ghostMode;

    private Hashtable tertiaryCache;

    public Graphics3D graphics3D;

    public String[] recordNames;

    public int[] bestScores;

    public long[] bestTimes;

    public String[] bestNames;

    public String entryName;

    int bonusCount;

    int stateTimer;

    Transform cameraTransform;

    int drawMode;

    int cameraPreset;

    byte[] recordData;

    byte[] optionData;

    byte[] unlockData;

    int clipWidth;

    boolean dirty;

    int flags2;

    int stateFlags;

    int gameState;

    Image bufferImage;

    Graphics bufferGraphics;

    Sprite3D playerSprite;

    Sprite3D opponentSprite;

    int headingAngle;

    int animFrame;

    int animTimer;

    int selection;

    int selectionCount;

    boolean hasSave;

    int modeChase;

    int modeRace;

    int stateRace;

    int stateGame;

    int stateLoading;

    int stateResults;

    int stateScorecard;

    int stateReplay;

    int maxState;

    public final void showDialog(String text, boolean modal) {
        this.dialogText = text;
        if (!modal) {
            if (text != null) {
                listCount = smallFont.wrapText(text, 0, text.length(), screenWidth - 5, screenWidth / 2, (screenHeight >> 1) - 32, 1, 0);
                listOffset = 0;
                visibleRows = 3;
            }
            dialogState = 2;
            return;
        }
        dialogState = 3;
    }

    // Draws the rotating car preview.
    private void renderCarPreview() {
        drawMode = 0;
        setViewport(0, 0, screenWidth, screenHeight);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        Transform transform = new Transform();
        transform.postTranslate(0.0F, 0.4759375F, -7.234375F);
        transform.postRotate(previewPitch, 1.0F, 0.0F, 0.0F);
        transform.postRotate(previewYaw >> 5, 0.0F, 1.0F, 0.0F);
        setFieldOfView(70.0F);
        cameraTransform.setIdentity();
        try {
            bindGraphics();
            if (carVisible) {
                carPreview.color = (previewYaw >> 5 << 8) / 360 << 16 & 0xffffff;
                carPreview.render(0, transform, true, 0.0F, true, 0, false);
            }
        } finally {
            graphics3D.releaseTarget();
        }
    }

    public GameCanvas(WRC3D app) {
        super();
        ready = false;
        paused = false;
        comboBuffer = new int[5];
        bufferImage = Image.createImage(128, 128);
        Image.createImage(64, 32);
        bufferGraphics = null;
        playerSprite = null;
        opponentSprite = null;
        lightIds = new int[3];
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
        hudIndices = new int[6];
        buttonY = new int[6];
        columnX = new int[16];
        recordNames = new String[16];
        bestScores = new int[10];
        bestTimes = new long[10];
        bestNames = new String[10];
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
        entryName = new String();
        inputChars = new char[10];
        numberBuffer = new char[10];
        random = new Random(System.currentTimeMillis());
        extraCounts = new byte[]{};
        primaryCounts = new byte[]{};
        table32First = decodeShorts(32,
                "");
        table50First = decodeShorts(50,
                "");
        table32Second = decodeShorts(32,
                "");
        table63 = decodeShorts(63,
                "");
        emptyTable = decodeShorts(0,
                "");
        table17 = decodeShorts(17,
                "");
        table32Third = decodeShorts(32,
                "");
        table50Second = decodeShorts(50,
                "");
        table8 = decodeShorts(8,
                "");
        table108 = decodeShorts(108,
                "");
        table39 = decodeShorts(39,
                "");
        table87 = decodeShorts(87,
                "");
        extraInts = new int[]{};
        shortBuffer = decodeShorts(76,
                "");
        firstRun = true;
        debugMode2 = false;
        cache = new Hashtable<>();
        secondaryCache = new Hashtable<>();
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
        stateGame = 4;
        stateLoading = 5;
        stateResults = 6;
        stateScorecard = 7;
        stateReplay = 8;
        eventFlags = 9;
        maxState = 8;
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
            nextState = gameState;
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
                                                                     .getAppProperty("UNITYDEMOMODE").equals("")) {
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
        particleState = null;
        particleState = null;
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
            switch (cameraPreset) {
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
            this.currentScreen.index = defaultIndex;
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
        Actor entry = currentScreen.children[currentScreen.index];
        if (currentScreen == gameMode || currentScreen == actorHead) {
            scheduleEvent(entry.selectedIndex);
        }
        // Keep the selected entry within the nine visible rows.
        if (scrollOffset <= currentScreen.index) {
            if ((currentScreen.index - scrollOffset) + 1 > 9)
                scrollOffset = (currentScreen.index - 9) + 1;
        } else {
            scrollOffset = currentScreen.index;
        }
        deadline = baseTime + 2000;
    }
}
