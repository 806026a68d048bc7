package unnamed;

import com.ixtatec.wrc3d.VservManager;
import com.ixtatec.wrc3d.WRC3D;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
    extends Canvas
    implements Runnable {
  private volatile int keysPressed;
  private volatile int keysReleased;
  public volatile int frameBusy;
  public volatile boolean actionPending;
  public volatile int pendingValue;
  volatile int pendingAction;
  volatile int pendingState;
  private static int difficulty;
  private static WRC3D midlet;
  private static boolean engineStarted;
  private static int frameTick;
  protected int[] values;
  protected Image[] images;
  protected byte[][] resourceData;
  protected int pendingCount;
  protected int flags;
  protected String statusText;
  private int frameCounter2;
  private int[] pathPoints;
  private int loadStep;
  private long eventTime;
  private boolean ready;
  private boolean loaded;
  private int screenWidth;
  private int screenHeight;
  private boolean disposed;
  private boolean stopRequested;
  private boolean resumeRequested;
  private boolean paused;
  private Transform tempTransform;
  private PolygonMode polygonMode;
  private CompositingMode blendNormal;
  private CompositingMode blendAlpha;
  private CompositingMode blendAdd;
  private CompositingMode blendMultiply;
  private CompositingMode blendReplace;
  private CompositingMode blendDecal;
  private Background background;
  private Camera camera;
  private Transform projectionTransform;
  private Transform auxTransform;
  private float[] floatValues;
  private int renderStart;
  private boolean pauseRequested;
  private boolean needsUpdate;
  private boolean hasExtraSlot;
  private String homeUrl;
  private boolean running;
  private int frameCount;
  private boolean initPending;
  private boolean inputEnabled;
  private boolean initialized;
  private Actor smallFont;
  private Actor largeFont;
  private boolean showFps;
  private long frameStartTime;
  private long frameEndTime;
  private long frameDuration;
  private int detailLevel;
  private boolean renderScenery;
  private Actor dustEffect;
  private int pitch;
  private int spawnX;
  private int secondVertexCount;
  private int averageEdgeLength;
  private short secondVertices[];
  private int sparkCount;
  private int bestTime;
  private int hitCount;
  private boolean overlayShown;
  private int dataSize;
  private int listCount;
  private int levelListOffset;
  private int visibleRowsSelected;
  private int markerCount;
  private int scoreTotal;
  private int scoreBonus;
  private int menuTimer;
  private int cameraStep;
  private Actor skidMarks;
  private int cameraY;
  private int raceResults[];
  private boolean finished3[];
  private int nameIndexes[];
  private int levelNameIndexes[];
  private int stageTimes[];
  private int cameraMode;
  private Actor tires;
  private Transform sparkTransform;
  private Actor markers[];
  private int ghostFrame;
  private int ghostIndex;
  private int penaltyTime;
  private String bundleName;
  private int menuIndex;
  private int phase;
  private boolean readyFlag;
  private String strings[];
  private String labels[];
  private int rowHeight;
  private boolean introDone;
  private int loadPhase;
  private int textColor;
  private int selectedTextColor;
  private int menuOffset;
  private Actor backMenu;
  private byte menuMode;
  private boolean menuChanged;
  private boolean menuLocked;
  private boolean busy3;
  private boolean hasSave;
  private int lastTime2;
  private String hintText;
  private String hintTextExtra;
  private int fontHeight;
  private int fontPadding;
  private boolean textWrapped;
  private int highlightColor;
  private int shadowYOffset;
  private boolean quitRequested;
  private boolean messageFinish;
  private int lastScore;
  private boolean stopped;
  private boolean debugMode2;
  public Graphics3D graphics3D;
  public Actor player;
  public boolean finished2;
  int tileRow;
  float[] floatArray;
  boolean debugMode;
  int lapTotal;
  int bottomMargin;
  int frameIndex;
  Transform cameraTransform;
  int bonusCount;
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
  Actor activeNode;
  int bodyLength;
  int clipWidth;
  int clipHeight;
  boolean dirty;
  boolean optionEnabled;
  int stateFlags;
  PolygonMode polygonMode2;
  CompositingMode blendMode;
  CompositingMode compositeT;
  int gameState;
  int clock;
  byte propTypes[];
  byte propAngles[];
  int propData[];
  int propCount;
  int propFirst;
  int propLast;
  int propVisible;
  Actor animHolder;
  int cameraX;
  int cameraZ;
  Actor level;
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
  byte cellFlags[];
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
  Actor cars[];
  Actor animBundleB[];
  Actor animBundleC[];
  int lapCounter;
  int raceTick;
  int modeChase;
  int modeRace;
  int stateRace;
  int codeA;
  int codeB;
  int stateResults;
  int codeC;
  int carCount;
  static Hashtable configHashTable = null;
  static MIDlet vservMidlet;
  static boolean isEndInstanceRunning = false;

  /**
   * Restarts the current level: when meshes were loaded, frees them and reloads this level's mesh
   * and vertex sets before resetting race state. Order matters, since arrays are cleared and gc
   * runs before the reload to keep peak memory down.
   */
  private void reset() {
    preloadGlyphs();


    if (level.loadedCount > 0) {
      level.loadedCount = 0;
      releaseArrays();


      if (shortArray != null) {
        shortArray = null;
      }
      if (secondVertices != null) {
        secondVertices = null;
      }
      System.gc();

      loadMeshSet(level.meshSetId);
      loadVertexData(level.vertexSetId, level.vertexSetId);
    }


    pauseEngine();

    flags = 0;
    clock = 0;
    bestTime = 0;
    bottomMargin = level.startMargin;
    cameraMode = 4;
    animBundleC[0].enabled = true;
    animBundleC[0].speed = 0;
    animBundleC[0].turn = 0;
    lapCounter = 0;
    frameCounter2 = 0;
    debugMode = true;
    int i = cars[0].lapCount / 3;
    int ii = 1;


    level.finished = false;


    for (ii = 1; ii < 4; ii++) {
      // Slots 1 to 3 become computer cars; slot 0 is left for the player.
      animBundleC[ii].computerControlled = true;
    }
    clearMeshBuffers();
    loadEntries(level.entrySetId);
    // A failure starting the worker is ignored and the reset still completes.
    try {
      startWorker();
    } catch (Exception ex) {}

    dataSize = 97;
    gameState = 2;
    pendingState = 3;
    pendingAction = -1;
    level.resultState = 0;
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
          activeNode = new Actor(this, false, false, false, false, false);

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

          smallFont = new Actor(this, false, false, false, false);
          largeFont = new Actor(this, false, false, false, false);
          smallFont.init();
          largeFont.init();
          smallFont.setGlyph(584);
          largeFont.setGlyph(579);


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
          setupText();
          fontHeight = smallFont.getLineHeight();
          // Padding is about a quarter of the font height, rounded up: a 13 px font gives
          // (13+3)>>2 = 4, so rows are 17 px.
          fontPadding = fontHeight + 3 >> 2;
          rowHeight = fontHeight + fontPadding;
          textColor = shadowYOffset;
          selectedTextColor = highlightColor;

          player = new Actor(this, false, false, false, false, false, false);
          level = new Actor(this, false, false, false);
          cameraTransform = new Transform();
          stageTimes = new int[6];
          overlayShown = false;
          needsUpdate = true;
          stateFlags = 16384;
          flags = 0;
          initPending = true;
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
      if (paused) {
        if (pauseRequested) {
          pauseRequested = false;
          updateAdState(false);
        }
        if (resumeRequested) {
          resumeRequested = false;
          paused = false;
          // Resetting eventTime on resume keeps the paused interval out of the next frame delta.
          eventTime = System.currentTimeMillis();
          updateAdState(true);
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
      level.loadedCount = 0;
      scoreTotal = 0;
      scoreBonus = 0;
      raceResults = new int[6];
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


      Actor.attach(this);
      Actor.initialize(this);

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


      cameraMode = 4;
      lapCounter = 0;

      cars = new Actor[4];

      tires = new Actor(this, false);
      markers = new Actor[1];
      markerCount = 0;
      animHolder = new Actor(false);
      skidMarks = new Actor(false, false, false);
      dustEffect = new Actor(false, false, false);
      animBundleB = null;
      animBundleC = null;
      raceTick = 0;
      frameIndex = 0;
      clock = 0;
      renderStart = 0;
      cameraStep = 1;
      sparkCount = 0;
      ghostFrame = 0;
      ghostIndex = -1;
      detailLevel = 1;
      renderScenery = true;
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
      cellFlags = new byte[900];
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

        backMenu.cursor = 0;
        setAnimating(0);
        if (pendingCount > 0) {
          resetChannel(403);
        }

        activeNode.reset();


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


        player.clear();
        // phase was just set to 2, so this branch always runs and sets phase to 0.
        if (phase != -99) {
          player.clear();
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
      messageFinish = true;
      actionPending = false;
    }
    if (i >= 0) {
      actionPending = true;


      if (player.displayFlags != 0) {
        player.displayFlags = 0;
        player.update();
      }


      listCount = smallFont.wrapText(s, 0, s.length(), screenWidth - 5,
                                       screenWidth / 2,
                                       (screenHeight >> 1) + 15, 1, 0);
      levelListOffset = 0;
      // Visible rows assume 16 px lines in the lower half of the screen: a 320 px screen gives
      // 160/16 - 1 = 9.
      visibleRowsSelected = (screenHeight >> 1) / 16 - 1;
    }
    else {
      messageFinish = true;
      actionPending = false;

      if (frameBusy != 9) {
        player.displayFlags |= 1;
        player.score = lastScore;
        player.update();
      }
      else {
        player.displayFlags |= 2;
        player.time = lastTime2;
        player.record = level.trackRecord;
        player.update();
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
      messageFinish = true;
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
    if (cars[0].sector > 0) {
      i2 = level.sectorTimes[cars[0].sector] - level.sectorTimes[cars[0].sector - 1];
    }
    else {
      i2 = level.sectorTimes[cars[0].sector];
    }
    // A split equal to the reference counts as within it.
    if (i1 <= i2) {
      finished3[cars[0].sector] = true;
    }
    else {
      finished3[cars[0].sector] = false;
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


}
