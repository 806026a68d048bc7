/*
 * Holds the game canvas's shared state, plus static helpers that turn a list of track points into
 * M3G vertex data for a road ribbon. buildEdges turns each point (x, y, z, half width, bank, in
 * 1/256 units) into a pair of side points in 1/32 units. buildProfileVertices hangs a
 * cross-section profile off one of those sides, blending between profiles, and writes positions in
 * 1/32 units. buildTexCoords reads positions in those same 1/32 units and sets u across the strip
 * and v along it. The texture helper keeps a caller-owned carry array between calls, so v can
 * continue from one strip to the next; setVertices writes a short array straight into a
 * VertexArray.
 */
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

// Main game canvas: shared state fields and the helpers that build ribbon geometry
// (edge points, profile vertices and texture coordinates).
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Declared volatile, so a plain write from one thread is seen by any other thread's next read
     * without locking; compound updates such as ++ on these fields are still not atomic.
     */
    public volatile int barAnim;

    public volatile int barLevel;

    public volatile int pendingCommand;

    public volatile boolean busy3;

    public volatile int pendingAction;

    public volatile boolean loading2;

    public static final int[] palette;

    public static final int[] palette2;

    public byte[] id;

    public byte[] pendingData;

    public short[] indexTable0;

    public short[] spriteSlotB;

    public short[] indexTable1;

    public short[] spriteSlotD;

    public short[] indexTable2;

    public short[] spriteSlotF;

    public short[] indexTable3;

    public short[] spriteSlotH;

    public short[] indexTable4;

    public short[] spriteSlotJ;

    public short[] indexTable5;

    public short[] spriteSlotL;

    public int[] indexTable;

    public short[] edgeTable;

    public int[] frameCounts;

    public int[][] frameTable;

    private static WRC3D wrc3d;

    public static boolean initialized;

    public static float fadeLevel = 0.0F;

    public static boolean introDone;

    public static int platform;

    public static String languageFrench;

    public static String languageItalian;

    public static String languageGerman;

    public static boolean started;

    public static Graphics graphics;

    public short[] colorIndex;

    public boolean running;

    public int scoreOffset;

    public int variant;

    public Actor[] backMenus;

    public boolean transitioning2;

    public int flags;

    public int[] indexBuffer;

    public int trackRotY;

    public boolean cameraReset;

    public boolean entered;

    public boolean active;

    public Actor smallFont;

    public Actor largeFont;

    public int keysDown;

    public int keysUp;

    public boolean loading;

    public long startTime;

    public long lastTime;

    public long frameCount;

    public VertexBuffer vertexBuffer;

    public TriangleStripArray[] stripArrays;

    public VertexArray[] vertexArrays;

    public Appearance[] appearances;

    public int[] appearanceIndex;

    public short[] indexArray;

    public long startTime2;

    public boolean loaded;

    public boolean busy2;

    public boolean soundOn;

    public int screenWidth;

    public int screenHeight;

    public boolean finished2;

    public boolean loaded2;

    public boolean dirty;

    public boolean audioOn;

    public boolean flagL;

    public int clipX;

    public int clipY;

    public int clipWidth;

    public int clipHeight;

    public boolean active2;

    public boolean hasSaved;

    public boolean showHud;

    public boolean dialogOpen;

    public String statusText;

    public int cameraOffset;

    public Thread gameThread;

    public boolean inGame;

    public int frameCount3;

    public int ammoCount;

    public int frameCount2;

    public int cursor;

    public int bestTime;

    public int cameraY;

    public int elapsedMs;

    public boolean busy;

    public int flagsSnapshot;

    public boolean countdownDone;

    public int cameraAngle;

    public int camX;

    public int camY;

    public int camZ;

    public int camPitch;

    public int camYaw;

    public int phaseA;

    public int penaltyCount;

    public int pageIndex;

    public int pendingItems;

    public int highScore;

    public int pendingResult;

    public int lastKey;

    public Transform worldTransform;

    public Mesh[] meshes;

    public PolygonMode frontPolygonMode;

    public PolygonMode backPolygonMode;

    public CompositingMode blendMode;

    public CompositingMode blendMode2;

    public CompositingMode alphaMode;

    public CompositingMode compositingModeBlend;

    public CompositingMode blendMode3;

    public CompositingMode compositeModeAlt;

    public CompositingMode depthMode;

    public CompositingMode compositing;

    public Background background;

    public Graphics3D graphics3D;

    public Camera camera;

    public Transform cameraTransform;

    public Transform cameraTransform2;

    public float[] matrix;

    public float[] normalsF;

    public int frameCounter;

    public int mode;

    public byte state;

    public short itemCode;

    public int animFrame;

    public int loadedCount;

    public int targetX;

    public int baseThrottle;

    public int heightOffset;

    public int baseHeight;

    public int rotationIndex;

    public int bonusTimer;

    public int health;

    public int armor;

    public int bestTimeIndex;

    public int bonusCount;

    public int innerPointCount;

    public int avgSegmentLength;

    public short[] indexData;

    public short[] auxCache;

    public byte[] trackBytes;

    public byte[] heightBytes;

    public byte[] widthBytes;

    public byte[] typeBytes;

    public byte[] flagBytes;

    public byte[] sideBytes;

    public byte[] extraBytes;

    public int lineCount;

    public int queuePos;

    public int linesPerPage;

    public int routeHead;

    public int baseValue;

    public boolean keysLocked;

    public Image2D[] flashImages;

    public int blinkTimer;

    public int blinkInterval;

    public boolean blinking;

    public Mesh[] meshes2;

    public int[] boundsData;

    public int blockedFlag;

    public int bonusFlag;

    public int counter;

    public int bonusCount2;

    public int previousMode;

    public boolean hasPending;

    public int bonusScore;

    public Transform transform;

    public boolean autoDrive;

    public boolean cameraFollow;

    public Actor menuNodeBy;

    public int cameraTime;

    public int bestScore;

    public boolean cursorVisible;

    public int cachedCount;

    public short[] poiX;

    public short[] poiY;

    public byte[] poiType;

    public byte[] poiState;

    public int[] poiIds;

    public int poiCount;

    public int poiCursor;

    public int poiHover;

    public int poiSelected;

    public int baseTime;

    public Actor labelNode;

    public Actor cellLayer;

    public int cameraX;

    public int cameraZ;

    public int cameraY2;

    public int targetYaw;

    public float cameraDistance2;

    public Actor lastActor;

    public Actor session;

    public Image backBuffer;

    public Graphics backGraphics;

    public int carSlotA;

    public int carSlotB;

    public int anchorX;

    public int anchorY;

    public int anchorZ;

    public int baseX;

    public int baseY;

    public int baseZ;

    public boolean autoDrive2;

    public byte[] keyBuffer;

    public byte[] byteBuffer;

    public byte[] meshRowsC;

    public byte[] dataBytes;

    public byte[] dataBytesB;

    public byte[] meshRowsE;

    public byte[] meshRowsF;

    public int counter2;

    public int cursor2;

    public int offsetZ;

    public int scrollY2;

    public int offsetX;

    public int offsetY;

    public int anchorX2;

    public int anchorY2;

    public int anchorZ2;

    public Actor cameraKart;

    public int[] checkpointTimes;

    public Sprite3D[] models;

    public int nearest;

    public Transform spriteTransform;

    public Actor[] activeActors;

    public int nodeCount;

    public short[] objectKinds;

    public int[] objectPositions;

    public short[] spriteTextureIds;

    public int[] activeSlots;

    public int[] objectTimers;

    public int initFlag;

    public int listHead;

    public int listTail;

    public Actor[] listNodesA;

    public Actor[] actorPool;

    public int checkpointIndex;

    public int checkpointProgress;

    public int checkpointTimeout;

    public int pageCount;

    public int[] indexBuffer2;

    public int indexCount;

    public Sprite3D[] spritesB;

    public Sprite3D modelA;

    public Sprite3D hoverSprite;

    public int dirtyCount;

    public int[] rowCounts;

    public int[] colCounts;

    public int[] counts;

    public int[] totalRankSums;

    public int[] cellHits;

    public int[] rankings;

    public int[] times;

    public int[] answers;

    public boolean[] checkpointBeaten;

    public int[] choiceIndex;

    public int[] keyMap;

    public int[] colorPairs;

    public int currentPos;

    public int comboCount;

    public int comboFlag;

    public boolean multiline;

    public int[] carOrder;

    public boolean locked;

    public int delayTimer;

    public int bufferSize;

    public Actor[] cars;

    public int keyIndexDown;

    public int keyIndexLeft;

    public int keyIndexRight;

    public int keyIndexUp;

    public int modeHelp;

    public int cellTotal;

    public int progressStep;

    public int attemptCount;

    public int routeIndex;

    public boolean resetPending;

    public int cursorRow;

    public int menuIndex;

    public String[] labelTable;

    public String[] nameTable;

    public Actor[] titleFrames;

    public Actor titleNode;

    public Actor[] menuFrames;

    public Actor menuNode;

    public Actor[] optionFrames;

    public Actor gearNode;

    public Actor[] damageFrames;

    public Actor damageNode;

    public Actor[] scoreFrames;

    public Actor scoreNode;

    public Actor[] arrowFrames;

    public Actor arrowNode;

    public Actor[] buttonFrames;

    public Actor buttonNode;

    public Actor panelNode;

    public Actor bannerNode;

    public Mesh sceneMesh;

    public Mesh[] carMeshes;

    public Mesh[] wheelMeshes;

    public Mesh skyMesh;

    public Mesh groundMesh;

    public String[] textLines;

    public int[] lineWidths;

    public byte autoDemo;

    public boolean musicOn;

    public boolean soundEffectsOn;

    public boolean vibrationOn;

    public byte pointerInput;

    public int trackId;

    public int speed;

    public int friction;

    public Actor optionNode;

    public Actor[] trackFrames;

    public Actor trackNode;

    public Actor[] carFrames;

    public Actor carNode;

    public Actor[] driverFrames;

    public Actor driverNode;

    public Actor[] stageFrames;

    public Actor stageNode;

    public Actor[] resultFrames;

    public Actor resultNode;

    public Actor[] recordFrames;

    public Actor recordNode;

    public Actor[] helpFrames;

    public Actor helpNode;

    public Actor[] pauseFrames;

    public Actor pauseNode;

    public Actor hudNode;

    public Actor[] mapFrames;

    public Actor mapNode;

    public Actor[] timerFrames;

    public Actor timerNode;

    public Actor[] speedFrames;

    public Actor speedNode;

    public Actor[] gearFrames;

    public int cellY;

    public int carId;

    public int stageId;

    public int placesCount;

    public int carBestTime;

    public int incomeAmount;

    public int expenseAmount;

    public Image2D locationIcon;

    public Image2D locationIconRed;

    public Image2D[] textures;

    public int[] iconLeft;

    public int[] iconRight;

    public int[] iconTop;

    public int difficulty;

    public int aiDrivers;

    public int currentObjective;

    public int packageIndex;

    public boolean routeAvail;

    public boolean purchaseCalled;

    public int progressIndex;

    public int startPosX;

    public int startPosY;

    public String language;

    public int routeStep;

    public int glow;

    public int lineHeight;

    public int velX;

    public int velY;

    public char inputChar;

    public int acceleration;

    public boolean canEnterName;

    public char[] nameChars;

    public int forwardSpeed;

    public int stageType;

    public boolean exiting;

    public int totalCells;

    public boolean needLogin;

    public int lineSpace;

    public int stageProgress;

    public int stageScoreProgress;

    public int introPhase;

    public int steerDirection;

    public int steerSpeed;

    public int stage;

    public int stageLimit;

    public int stageScore;

    public int stageScoreLimit;

    public int cellX;

    public boolean connecting;

    public boolean inputLocked;

    public boolean nameFromSave;

    public String promptText;

    public String titleText;

    public String infoText;

    public String errorText;

    public String hintText;

    public String footerText;

    public int[] scoreValues;

    public String[] scoreNames;

    public int[] scoreTimes;

    public String playerName;

    public int selectedSlot;

    public int charIndex;

    public int nameLength;

    public int inputState;

    public int dialogTimer;

    public char curChar;

    public int lastStage;

    public boolean nameConfirm;

    public int lastNameInput;

    public String statusMessage;

    public boolean toggleFlag;

    public boolean confirmed;

    public boolean comboOn;

    public boolean menuLocked;

    public int scale;

    public boolean paused;

    public boolean gameOver;

    public boolean raceStarted;

    public boolean raceFinished;

    public int glowState;

    public int menuLength;

    public boolean resumePending;

    public boolean promptVisible;

    public boolean soundPending;

    public int offset;

    public int viewStartIndex;

    public int lineStart;

    public boolean scrollUp;

    public boolean scrollDown;

    public String[] news;

    public int[] bestTimes;

    public long[] bestTimeStamps;

    public String[] bestNames;

    public int[] imageIds;

    public Image[] images;

    public byte[][] imageData;

    public Image[] icons;

    public int loadingProgress;

    public int textMode;

    public int startText;

    public Actor dialogNode;

    public String resourceName;

    public char[] inputBuffer;

    public char[] nameBuffer;

    public Random random;

    public boolean exitRequested;

    public boolean appPaused;

    static Hashtable configHashTable;

    static MIDlet vservMidlet;

    static boolean isEndInstanceRunning;

    static {
        // Runs once when the class is loaded, before any instance exists, so these static defaults
        // are already in place for every later use of the class.
        initialized = false;
        palette = new int[]{-1, 10, 8, 6, 5, 4, 3};
        palette2 = new int[]{0, 20, 35, 50, 65, 80};
        int[] levels = {0, 2991, 4913, 6802, 8161, 10000};
        introDone = true;
        languageFrench = "IPC";
        languageItalian = "SPR";
        languageGerman = "CNG";
        System.currentTimeMillis();
        started = false;
    }

    /**
     * Thin wrapper over VertexArray.set, with the array as the second argument rather than the
     * receiver. values must hold at least vertexCount times the array's component count shorts,
     * starting at vertex firstVertex, or M3G rejects the call.
     */
    private static void setVertices(int firstVertex, VertexArray array, int vertexCount, short[] values) {
        array.set(firstVertex, vertexCount, values);
    }

    // Builds texture coordinates for a strip: u alternates between the two sides, v grows with
    // the distance travelled; the last v values are carried over (mod 256) to the next strip.
    private static void buildTexCoords(boolean flag, int count, short[] positions, VertexArray array, int first,
            int[] points, int pointIndex, int segment, int textureLength, short[] carry, int carryIndex,
            boolean swapSides) {
        // scale is 256 / textureLength: 0.5 for a textureLength of 512 and 1 for 256, so a longer
        // texture advances v more slowly along the strip.
        float scale = 1.0F / (textureLength * 0.00390625F);
        int left = 0;
        float[] origin = {points[pointIndex * 4 + 0], points[pointIndex * 4 + 1], 0.0F};
        short lastOdd = 0;
        short[] texCoords = new short[count * 2];
        int right = 1;
        short lastEven = 0;
        // By default even vertices take u = 256 and odd vertices u = 0; swapSides flips which side
        // of the strip gets which end of the texture.
        if (swapSides) {
            right = 0;
            left = 1;
        }
        // Starts at left (0 or 1) and steps by 2, so it touches only one side's vertices; the next
        // loop covers the other side. Writing 0 there is explicit even though a new short array is
        // already zero-filled.
        for (; left < count; left += 2) {
            texCoords[left * 2 + 0] = 256;
        }
        for (; right < count; right += 2) {
            texCoords[right * 2 + 0] = 0;
        }
        // The v values of vertices 0 and 1 come from the carry, so consecutive calls that pass the
        // same carry array and index continue the texture without a jump. Both entries are read
        // before anything is written, so they need a starting value; a fresh short array gives 0.
        texCoords[1] = carry[carryIndex];
        texCoords[3] = carry[carryIndex + 1];
        // Each pass handles one rung of the strip: vertex on the even side and vertex + 1 on the
        // odd side, each measured against the vertex two places back on its own side. count must
        // be even, because the pass also writes vertex + 1.
        for (int vertex = 2; vertex < count; vertex += 2) {
            int prevEven = vertex - 2;
            int prevEvenBase = prevEven * 3;
            int odd = vertex + 1;
            int oddBase = odd * 3;
            int prevOdd = vertex - 1;
            // Positions are in 1/32 units, so multiplying by 0.03125 gives world units before the
            // segment length is taken.
            float dx = (positions[vertex * 3 + 0] - positions[prevEvenBase + 0]) * 0.03125F;
            float dy = (positions[vertex * 3 + 1] - positions[prevEvenBase + 1]) * 0.03125F;
            float dz = (positions[vertex * 3 + 2] - positions[prevEvenBase + 2]) * 0.03125F;
            float evenLength = Actor.sqrt(dx * dx + dy * dy + dz * dz);
            float oddDx = (positions[oddBase + 0] - positions[prevOdd * 3 + 0]) * 0.03125F;
            float oddDy = (positions[oddBase + 1] - positions[prevOdd * 3 + 1]) * 0.03125F;
            float oddDz = (positions[oddBase + 2] - positions[prevOdd * 3 + 2]) * 0.03125F;
            // Both sides advance by the same amount: the sum of the two side lengths times 128 *
            // scale, which is their average times 256 * scale. This keeps v level across each rung
            // even where one side is longer, as on a curve. Example: side lengths 1.5 and 0.5 with
            // textureLength 512 give 2.0 * 128 * 0.5 = 128, half of a 256 texture span.
            float advance = (evenLength + Actor.sqrt(oddDx * oddDx + oddDy * oddDy + oddDz * oddDz)) * (128.0F * scale);
            // The (short)(int) cast truncates toward zero, so each rung drops its fractional part.
            // Inside one strip v is never wrapped, so it keeps growing with the strip's length.
            lastEven = (short) (int) (advance + texCoords[prevEven * 2 + 1]);
            lastOdd = (short) (int) (advance + texCoords[prevOdd * 2 + 1]);
            texCoords[vertex * 2 + 1] = lastEven;
            texCoords[odd * 2 + 1] = lastOdd;
        }
        // Only the low 8 bits carry over, which drops whole multiples of 256 so the next strip
        // starts in 0..255; a final v of 600 carries 88. With count 2 the loop never runs, so both
        // carries become 0.
        carry[carryIndex] = (short) (lastEven & 0xff);
        carry[carryIndex + 1] = (short) (lastOdd & 0xff);
        // Writes count (u, v) pairs starting at vertex first, so the target array must have two
        // components per vertex.
        array.set(first, count, texCoords);
    }

    // Places a cross-section profile at each track point, blending between profiles across
    // the given transition points; output positions are in 1/32 units.
    private static void buildProfileVertices(int[] points, int count, short[] edges, int[] profile, int profileBase,
            int profileSize, boolean firstEdge, short[] out, int transitionCount, int[] transitionPoints,
            int[] profileIndices) {
        int transition = 0;
        float[] dir = new float[2];
        float[] vertex = new float[3];
        // Profiles sit back to back in profile, each profileSize entries of (horizontal, vertical)
        // int pairs in 1/256 units, starting at entry profileBase + profileIndex * profileSize.
        // source and target both begin at the first listed profile, so points before the first
        // transition use it unblended. profileIndices[0] is read even when transitionCount is 0,
        // so it needs at least one element.
        int target = profileBase + profileIndices[0] * profileSize;
        int source = target;
        // span starts as count only so the blend division is defined before the first transition;
        // while source equals target, that blend has no effect on the output.
        int span = count;
        float blend = 0.0F;
        for (int point = 0; point < count; point++) {
            int edgeBase = point * 6;
            // dir is the horizontal unit vector from the point's centre (1/256 units) toward its
            // first edge (1/32 units), with both converted to world units before subtracting. It
            // always points toward the first edge, so a positive horizontal profile offset moves
            // outward from the first edge but inward from the second.
            dir[0] = edges[edgeBase + 0] * 0.03125F - points[point * 5 + 0] * 0.00390625F;
            dir[1] = edges[edgeBase + 1] * 0.03125F - points[point * 5 + 1] * 0.00390625F;
            float invLength = Actor.invSqrt(dir[0] * dir[0] + dir[1] * dir[1]);
            dir[0] *= invLength;
            dir[1] *= invLength;
            // Transition points are consumed in order, one per track point. At each one, the
            // profile is exactly the previous target (blend reset to 0), and the following span
            // blends linearly toward the next listed profile. Example: transitionPoints {10, 14},
            // profileIndices {0, 1} and count 20 give profile 0 for points 0 to 10. Points 11, 12
            // and 13 get blend 0.25, 0.5 and 0.75 toward profile 1, and points 14 to 19 use
            // profile 1.
            if (transition < transitionCount) {
                if (point >= transitionPoints[transition]) {
                    blend = 0.0F;
                    // After the last transition, source and target are the same profile. Because
                    // transition now equals transitionCount, this block never runs again and blend
                    // stays 0 for the remaining points.
                    if (++transition != transitionCount) {
                        span = transitionPoints[transition] - transitionPoints[transition - 1];
                        source = profileBase + profileIndices[transition - 1] * profileSize;
                        target = profileBase + profileIndices[transition] * profileSize;
                    } else {
                        span = count - transitionPoints[transition - 1];
                        target = profileBase + profileIndices[transition - 1] * profileSize;
                        source = target;
                    }
                } else {
                    // The fraction of the current span already covered: 0 at the span's start,
                    // approaching 1 just before the next transition point.
                    blend = (float) (span - (transitionPoints[transition] - point)) / span;
                }
            }
            int j = 0;
            while (j < profileSize) {
                int targetBase = (j + target) * 2;
                int sourceBase = (j + source) * 2;
                int sourceY = sourceBase + 1;
                vertex[0] = dir[0];
                vertex[1] = dir[1];
                int targetX = targetBase + 0;
                int sourceX = sourceBase + 0;
                // Both horizontal components are scaled by the same blended horizontal offset, so
                // the profile vertex lies along dir. The vertical offset goes to z, the axis that
                // carries height in the track points and in the banking of buildEdges.
                vertex[0] *= profile[sourceX] + blend * (profile[targetX] - profile[sourceX]);
                vertex[1] *= profile[sourceX] + blend * (profile[targetX] - profile[sourceX]);
                vertex[2] = profile[sourceY] + blend * (profile[targetBase + 1] - profile[sourceY]);
                // Profile offsets are in 1/256 units; this brings them to world units before the
                // edge point is added.
                vertex[0] *= 0.00390625F;
                vertex[1] *= 0.00390625F;
                vertex[2] *= 0.00390625F;
                // firstEdge picks which side point anchors the profile: edge shorts 0 to 2 or 3 to
                // 5, converted from 1/32 units.
                if (!firstEdge) {
                    vertex[0] += edges[edgeBase + 3] * 0.03125F;
                    vertex[1] += edges[edgeBase + 4] * 0.03125F;
                    vertex[2] += edges[edgeBase + 5] * 0.03125F;
                } else {
                    vertex[0] += edges[edgeBase + 0] * 0.03125F;
                    vertex[1] += edges[edgeBase + 1] * 0.03125F;
                    vertex[2] += edges[edgeBase + 2] * 0.03125F;
                }
                // The output holds profileSize vertices per track point, three shorts each, so out
                // needs count * profileSize * 3 entries. j is incremented here, after outBase has
                // already been taken for this vertex.
                int outBase = point * profileSize * 3 + j * 3;
                j++;
                // Back to 1/32 fixed point. The cast truncates toward zero and wraps once a
                // coordinate passes the short range, which is about ±1024 world units.
                out[outBase + 0] = (short) (int) (vertex[0] * 32.0F);
                out[outBase + 1] = (short) (int) (vertex[1] * 32.0F);
                out[outBase + 2] = (short) (int) (vertex[2] * 32.0F);
            }
        }
    }

    // Computes the two edge points (left and right, 6 shorts per point) of each track point,
    // offset along the averaged normal by the point's half width; points are 5 ints each.
    private static short[] buildEdges(int[] points, int count) {
        // Needs at least two points, since point 0 reads point 1 and the last point reads its
        // predecessor. The output holds the (x, y, z) of the first edge, then of the second, for
        // each point in turn.
        short[] edges = new short[count * 6];
        float[] prevDir = new float[2];
        float[] nextDir = new float[2];
        float[] prevNormal = new float[2];
        float[] nextNormal = new float[2];
        float[] normal = new float[2];
        for (int point = 0; point < count; point++) {
            int isLast = 0;
            int copied = 0;
            if (point != 0) {
                if (point != count - 1) {
                    int prev = point - 1;
                    int base = point * 5;
                    // A point repeated at the same x, y and z as the previous one would give a
                    // zero-length segment with nothing to normalise, so it reuses the previous
                    // edges as they are. Setting copied also skips the sizing and banking step, so
                    // the repeated point's own width and bank are ignored.
                    if (points[base + 0] == points[prev * 5 + 0] && points[base + 1] == points[prev * 5 + 1]
                            && points[base + 2] == points[prev * 5 + 2]) {
                        int edgeBase = point * 6;
                        int prevEdgeBase = prev * 6;
                        edges[edgeBase + 0] = edges[prevEdgeBase + 0];
                        edges[edgeBase + 1] = edges[prevEdgeBase + 1];
                        edges[edgeBase + 2] = edges[prevEdgeBase + 2];
                        edges[edgeBase + 3] = edges[prevEdgeBase + 3];
                        edges[edgeBase + 4] = edges[prevEdgeBase + 4];
                        copied = 1;
                        edges[edgeBase + 5] = edges[prevEdgeBase + 5];
                    } else {
                        prevDir[0] = (points[base + 0] - points[prev * 5 + 0]) * 0.00390625F;
                        prevDir[1] = (points[base + 1] - points[prev * 5 + 1]) * 0.00390625F;
                        int nextBase = (point + 1) * 5;
                        nextDir[0] = (points[nextBase + 0] - points[base + 0]) * 0.00390625F;
                        nextDir[1] = (points[nextBase + 1] - points[base + 1]) * 0.00390625F;
                        // (dy, -dx) is the direction turned a quarter turn clockwise in the x/y
                        // plane, so edge 0 (centre plus normal) stays on the same side relative to
                        // travel. For travel along +x, the normal is (0, -1).
                        prevNormal[0] = prevDir[1];
                        prevNormal[1] = -prevDir[0];
                        nextNormal[0] = nextDir[1];
                        nextNormal[1] = -nextDir[0];
                        float invPrev = Actor.invSqrt(prevNormal[0] * prevNormal[0] + prevNormal[1] * prevNormal[1]);
                        prevNormal[0] *= invPrev;
                        prevNormal[1] *= invPrev;
                        float invNext = Actor.invSqrt(nextNormal[0] * nextNormal[0] + nextNormal[1] * nextNormal[1]);
                        nextNormal[0] *= invNext;
                        nextNormal[1] *= invNext;
                        // Adding the two unit normals gives the bisector of the corner, so both
                        // segments share the same edge line. It is normalised again below, so the
                        // half width is applied exactly rather than stretched at sharp corners.
                        normal[0] = prevNormal[0] + nextNormal[0];
                        normal[1] = prevNormal[1] + nextNormal[1];
                    }
                } else {
                    // The last point has no outgoing segment, so its normal comes from the
                    // incoming segment alone.
                    isLast = 1;
                    int prevBase = (point - 1) * 5;
                    prevDir[0] = (points[point * 5 + 0] - points[prevBase + 0]) * 0.00390625F;
                    prevDir[1] = (points[point * 5 + 1] - points[prevBase + 1]) * 0.00390625F;
                    normal[0] = prevDir[1];
                    normal[1] = -prevDir[0];
                }
            } else {
                // The first point has no incoming segment, so its normal comes from the outgoing
                // segment alone.
                int nextBase = (point + 1) * 5;
                nextDir[0] = (points[nextBase + 0] - points[point * 5 + 0]) * 0.00390625F;
                nextDir[1] = (points[nextBase + 1] - points[point * 5 + 1]) * 0.00390625F;
                normal[0] = nextDir[1];
                normal[1] = -nextDir[0];
            }
            if (copied == 0) {
                int base = point * 5;
                // Normalise, then scale by the half width in points[base + 3], so each edge lies
                // that far from the centre and the road is twice that wide.
                float invLength = 1.0F * Actor.invSqrt(normal[0] * normal[0] + normal[1] * normal[1]);
                normal[0] *= invLength * points[base + 3];
                normal[1] *= invLength * points[base + 3];
                if (isLast != 0) {
                    int prevBase = base;
                    int prevZ = prevBase + 2;
                    int prevY = prevBase + 1;
                    int edgeBase = point * 6;
                    edges[edgeBase + 0] = (short) (int) ((points[prevBase + 0] + normal[0]) * 0.125F);
                    edges[edgeBase + 1] = (short) (int) ((points[prevY] + normal[1]) * 0.125F);
                    edges[edgeBase + 2] = (short) (points[prevZ] >> 3);
                    edges[edgeBase + 3] = (short) (int) ((points[prevBase + 0] - normal[0]) * 0.125F);
                    edges[edgeBase + 4] = (short) (int) ((points[prevY] - normal[1]) * 0.125F);
                    edges[edgeBase + 5] = (short) (points[prevZ] >> 3);
                } else {
                    int zIndex = base + 2;
                    int edgeBase = point * 6;
                    int yIndex = base + 1;
                    int xIndex = base + 0;
                    // Worked example: the first point at (2560, 0, 512) with half width 256 and
                    // the next point at (5120, 0, ...) gives normal (0, -256). Edge 0 is then
                    // (320, -32, 64) and edge 1 is (320, 32, 64), which are world (10, -1, 2) and
                    // (10, 1, 2). x and y are truncated after the 1/8 scaling, while z is shifted
                    // right by 3.
                    edges[edgeBase + 0] = (short) (int) ((points[xIndex] + normal[0]) * 0.125F);
                    edges[edgeBase + 1] = (short) (int) ((points[yIndex] + normal[1]) * 0.125F);
                    edges[edgeBase + 2] = (short) (points[zIndex] >> 3);
                    edges[edgeBase + 3] = (short) (int) ((points[xIndex] - normal[0]) * 0.125F);
                    edges[edgeBase + 4] = (short) (int) ((points[yIndex] - normal[1]) * 0.125F);
                    edges[edgeBase + 5] = (short) (points[zIndex] >> 3);
                }
                // banking: raise one side by the point's bank value
                if (points[base + 4] > 0) {
                    edges[point * 6 + 2] = (short) ((points[base + 2] >> 3) + (points[base + 4] >> 4));
                } else {
                    edges[point * 6 + 5] = (short) ((points[base + 2] >> 3) - (points[base + 4] >> 4));
                }
            }
        }
        // Points are finished strictly in order, banking included, so a repeated point always
        // copies edges that are already final.
        return edges;
    }
}
