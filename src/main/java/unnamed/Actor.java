package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import java.util.Hashtable;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.MorphingMesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.World;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import javax.microedition.io.OutputConnection;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreFullException;

public final class Actor implements Runnable
{
    /**
	 * Bytes that load compares, one by one, against the first bytes of a resource before parsing;
	 * any mismatch rejects the resource.
	 */
	// File identifier of an M3G (JSR 184) file
    public static final byte[] m3gSignature = new byte[] { -85, 74, 83, 82, 49, 56, 52, -69, 13, 10, 26, 10 };
    public static final byte[] attributeTable = new byte[] { -1, 23, 23, 23, 23, 24, 23, 23, 23, 24, 23, 26, 24, 23, 24, 24, 24, 25, 24, 23, 23, 23, 9, -1, 25, 23, 23 };
    /**
	 * Marker for loaded objects that load() leaves out of its result.
	 */
	private static final Object lock = new Object();
    // Set by initApp; written as a UTF string into every POST header, right after the game id
    public static String appName = "";
    public static boolean gcEnabled;
    public static int gcInterval, gcPause;
    /**
	 * Source of the application properties read by openPostStream, so it has to be set before that
	 * method runs.
	 */
	public static MIDlet midlet;
    public static int[] angleTable;
    public static short[] sinTable;
    
    private byte[] data;
    /**
     * Contact point in world units, used in resolveCollision to get each car's lever arm about its
     * own centre.
     */
	private int contactX;
    private int contactY;
    private int contactZ;
    private int contactDepth;
    /**
     * brakeForce and gripLevel form the contact normal chosen by computeContact, scaled so that
     * products are shifted right by 14.
     */
	private int brakeForce;
    private int gripLevel;
    int speed;
    int baseSpeed;
    private int jumpCount;
    int alpha;
    private int steerAngle;
    private int throttle;
    private boolean crashed;
    private boolean braking;
    private boolean airborne;
    private int landingTimer;
    private int groundY;
    private Actor owner;
    private int checkpointCount;
    private int bestLapTime;
    private int lapTime;
    private int raceTime;
    private int boostTimer;
    public int extentA;
    public int countdown;
    public String title;
    public float[][] vertexNormals;
    public int cameraMode;
    public int gravity;
    public String subtitle;
    public int waypointIndex;
    public int lap;
    public int racePosition;
    public int animFrame;
    // M3G render object references
	public Mesh mesh;
    public int meshCount;
    public int rpm;
    public Transform localTransform;
    public int distance;
    public int gear;
    public int contactStrength;
    public int topSpeed;
    public int handling;
    public int turnRate;
    public int segmentCount;
    public int width;
    public int depth;
    /**
     * fillThresholds replaces this with a new array of game.groupCounter entries. reset clears the
     * first 16 places, so it must hold at least 16 entries when reset runs.
     */
	/**
	 * The profile ends with 16 ints from animValues, so the array needs at least 16 entries.
	 */
	public int[] animValues;
    public boolean audioEnabled;
    public int colliderRadius;
    /**
     * Shared GameCanvas whose index fields select table rows and whose counters reset clears
     * directly. It must be non-null before reset or any fill method runs.
     */
	public GameCanvas game;
    public short firstEdgeNode;
    public byte[][] chunks;
    public char[] nameChars;
    public int coinCount2;
    public int selectedMode;
    public int introSeen;

    public int offsetX, dampingA, chaseRange, frameIndex, totalScore;
    public short difficulty;
    /**
	 * stopTrack acts on this actor's player, not on the player of the actor it is called on.
	 */
	public Actor audioOutput;
    /**
     * Four wheel probes, filled by findPath during simulate; firstEdgeNode of -1 means that wheel
     * found no ground.
     */
	public Actor[] children;
    public char[] textChars;
    public int pitch;
    public Actor nextNode;
    /**
     * Needs at least five entries: resetCounters writes places 0 to 4, while reset zeroes only
     * places 0 to 3.
     */
	/**
     * Holds the 16 entries of transform's matrix in 16.16 fixed point after simulate copies them;
     * index 5 is read as the upright component (32768 is one half).
     */
	public int[] colorTable;
    public String[] labels;
    public int[] values;
    public Actor[] nodes;
    /**
     * Five shorts per point: index 0 is X, index 1 is Z, index 2 is an angle read as unsigned
     * 16-bit, and index 3 is the segment passed to height sampling.
     */
	/**
     * Five shorts per track point; the first two, shifted left by 4, are the respawn x and y, and
     * the third is the respawn heading.
     */
	/**
     * Five shorts per track point: entries 0 and 1 are x and y (shifted left by 4 into position
     * units) and entry 2 is a 16-bit heading where 65536 is a full turn.
     */
	public short[] trackPoints;
    /**
	 * applyImageTexture writes its texture into meshes 0 to 2, so at least three meshes are
	 * needed, each with an appearance on submesh 0.
	 */
	public Mesh[] meshes;
    public int mode;
    public int state;
    public int[] offsets;
    public char[] inputChars;
    public short[] neighborIndices;
    public Player player;
    public Image image;
    public int[] frames;
    /**
     * Number of used slots in children3, and also the key that fillDelayTable and fillThresholds
     * compare with the GameCanvas index fields.
     */
	public int childCount;
    public Object userData;
    public String[] names;
    public Actor[] children3;
    /**
	 * For audio, the index of the playing track, set to -1 once stopTrack has stopped it; on face
	 * nodes built by buildFaces it holds the face type instead.
	 */
	public int currentFrame;
    /**
     * Number of used slots in faceNodes; clearChildren uses it as the loop bound.
     */
	/**
     * A 24-bit heading with 8 fractional bits: it is masked with 0xffffff, and shifting right by 8
     * gives the 16-bit angle compared with aiHeading. In an M3G reader, the read position.
     */
	public int heading2;
    public boolean visible;
    public Actor[] linkedNodes;
    public int componentCount;
    public CompositingMode compositingMode;
    public int colorBlue;
    public boolean active2;
    public Appearance appearance;
    public int colorRed;
    public VertexArray vertexArray;
    public int level;
    public boolean loaded;
    public VertexBuffer vertexBuffer;
    public int mass;
    public boolean paused;
    public int[] indices;
    public int indexLength;
    public boolean dirty;
    /**
	 * In buildFaces, the number of
	 * faces; on each face node, the faceData value for its row.
	 */
	public int offset;
    public int activeFace;
    public float[][] positions;
    public float[][] texCoords;
    public int texCoordCount;
    public float[] scale;
    public float[][] colors;
    // Per-level times, five places each.
	/**
	 * costTable is read and written as 16 rows of 5 ints, each int followed by the nine chars of
	 * the matching cellBuf[row][col], so the fixed profile size depends on these shapes.
	 */
	public int[][] costTable;
    public Mesh shadowMesh;
    /**
     * Holds two kinds of value: the list entry chosen by findNearestIndex, which both draw methods
     * read as their glyph-table entry, and the velocity that advance computes.
     */
	/**
     * X part of the velocity; every speed change adds cosYaw times the change, shifted right by
     * 14, so cosYaw acts as a 1.14 direction component.
     */
	/**
     * With componentCount, the planar velocity vector; updateVelocity rotates, rescales and brakes
     * both parts together.
     */
	public int velX;
    public char[][][] pages;
    public Mesh bodyMesh;
    public int turnSpeed;
    /**
	 * caps and labels2 form a 5-entry profile block, each entry an int followed by nine chars, so
	 * caps needs 5 entries and labels2 needs 5 rows of 9.
	 */
	public int[] caps;
    public int cosYaw;
    public char[][] labels2;
    public Appearance[] appearances;
    public int sinYaw;
    public boolean finished;
    public int gForce;
    /**
     * Progress along the current segment, with 16384 meaning the next point has been reached; the
     * lookahead code uses the same scale as its interpolation factor.
     */
	public int distance2;
    public int targetX;
    public int targetY;
    public int targetZ;
    public int bounce;
    public int accelRate;
    public int lateralSpeed;
    public int forwardSpeed;
    public boolean onGround;
    public int lapBest;
    public int sampleCount;
    public int rank;
    public int damage;
    public int paletteSlot;
    public int combo;
    public boolean playerControlled;
    public int engineSoundLevel;
    public int skidSound;
    public int cameraX;
    public int cameraY;
    public int cameraZ;
    public int cameraYaw;
    public int cameraPitch;
    public int cameraDistance;
    public int lookX;
    public int lookY;
    public int lookZ;
    public int shakeTimer;
    public int posX;
    public int prevPosX;
    public int prevAltitude;
    public int prevPosY;
    public int yawRate;
    public int targetHeading;
    public int altitude;
    public int boostLevel;
    public Transform transform;
    public int posY;
    public int verticalSpeed;
    public int colorGreen;
    public int angularVelocity;
    public int pitchVelocity;
    public int deltaV;
    public int rollVelocity;
    public int deltaU;
    public int elapsedTicks;
    public int impactTimer;
    public int respawnTimer;
    /**
     * The private AI timers and counters below are only cleared by reset; reset restores
     * bonusTicks to 12000, and parent is created once by the two-argument constructor and is kept
     * across resets.
     */
	public int stuckTimer;
    
    // Approximate square root via the fast inverse square root bit trick
    public static float fastSqrt(float x) {
        final float xhalf = 0.5F * x;
        final float value = x;
        int i = Float.floatToIntBits(x);
        i = 1597463007 - (i >> 1);
        x = Float.intBitsToFloat(i);
        x *= 1.5F - xhalf * x * x;
        x *= value;
        return x;
    }
    
    public static float inverseSqrtEstimate(float x) {
        final float xhalf = 0.5F * x;
        int i = Float.floatToIntBits(x);
        i = 1597463007 - (i >> 1);
        x = Float.intBitsToFloat(i);
        x *= 1.5F - xhalf * x * x;
        return x;
    }
    
    public static HttpConnection openEntryConnection() {
        try {
            final String url = Actor.midlet.getAppProperty("UNITYENTRYPOINT");
            return (HttpConnection)Connector.open(url.trim());
        }
        catch (IOException e) {
            throw rethrow(e);
        }
    }
    
    // Throws t unchanged without declaring it; callers write "throw rethrow(t)"
    static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }
    
    public static boolean isTrialExpired() {
        return false;
    }
    
    private void resolveCollision(final Actor other, final Actor self, final int overlap) {
        final int depth = overlap / (other.accelRate + self.accelRate);
        other.velX -= this.brakeForce * depth * self.accelRate >> 15;
        other.componentCount -= this.gripLevel * depth * self.accelRate >> 15;
        self.velX += this.brakeForce * depth * other.accelRate >> 15;
        self.componentCount += this.gripLevel * depth * other.accelRate >> 15;
        other.colorGreen += overlap * (-this.brakeForce * other.childCount + this.brakeForce * other.cosYaw >> 14) >> 15;
        self.colorGreen += overlap * (this.brakeForce * self.childCount - this.brakeForce * self.cosYaw >> 14) >> 15;
    }
    
    public Actor(final byte[] data, final int index) {
        this.data = data;
        this.heading2 = index;
    }
    
    public Actor(final boolean a, final boolean b, final boolean c, final boolean d) {
        this.initState();
    }
    
    public static void initApp(final MIDlet app, final String name) {
        Actor.midlet = app;
        Actor.appName = name;
    }
    
    public static int cosFixed(int angle) {
        angle += 16384;
        final int base = Actor.sinTable[angle >> 8 & 0xFF];
        return base + ((Actor.sinTable[1 + (angle >> 8) & 0xFF] - base) * (angle - (angle & 0xFFFFFF00)) >> 8);
    }
    
    public static int expFixed(int value) {
        value = -value;
        final int base = Actor.angleTable[value >> 12];
        return base + ((Actor.angleTable[1 + (value >> 12)] - base) * (value - (value & 0xFFFFF000)) >> 12);
    }
    
    public static int logFixed(int value) {
        value = -value;
        final int base = Actor.angleTable[value >> 8];
        return base + ((Actor.angleTable[1 + (value >> 8)] - base) * (value - (value & 0xFFFFFF00)) >> 8);
    }
    
    public static int sinFixed(final int angle) {
        final int base = Actor.sinTable[angle >> 8 & 0xFF];
        return base + ((Actor.sinTable[1 + (angle >> 8) & 0xFF] - base) * (angle - (angle & 0xFFFFFF00)) >> 8);
    }
    
    public static int cosSmall(final int angle) {
        return Actor.sinTable[angle + 64 & 0xFF];
    }
    
    public static int sinSmall(final int angle) {
        return Actor.sinTable[angle & 0xFF];
    }
    
    private static int scaleLong(final int a, final int b) {
        return (int)((long)a * b >> 14);
    }
    
    private static int scaleShift14(final int a, final int b) {
        return a * b >> 14;
    }
    
    public Actor getChild(final int index) {
        return this.children3[index];
    }
    
    private static Object takeElement(final Vector list, final Vector flags, final int index) {
        flags.setElementAt(Actor.lock, index);
        return list.elementAt(index);
    }
    
    private static void addElementSized(final Object element, final Vector list, final Vector flags) {
        list.addElement(element);
        flags.setSize(list.size());
    }
    
    static void writeInt(final byte[] buf, final int value, final int offset) {
        buf[offset + 0] = (byte)(value >> 24);
        buf[offset + 1] = (byte)(value >> 16);
        buf[offset + 2] = (byte)(value >> 8);
        buf[offset + 3] = (byte)value;
    }
    
    private static void writeShort(final byte[] buf, final int value, final int offset) {
        buf[offset + 0] = (byte)(value >> 8);
        buf[offset + 1] = (byte)value;
    }
    
    public void setPaletteSlot(int index) {
        index &= 0xF;
        this.paletteSlot = index;
        this.audioOutput.animFrame = index;
    }
    
    public void decreaseStep(final int index) {
        final int index2 = this.indexOfValue(index);
        this.audioOutput.setFrameValue(index2, -1);
        this.audioOutput.playTrack(index2, 0);
    }
    
    public void increaseStep(final int index) {
        final int index2 = this.indexOfValue(index);
        this.audioOutput.setFrameValue(index2, 1);
        this.audioOutput.playTrack(index2, 0);
    }
    
    public static void clearIntTable() {
        Actor.angleTable = null;
    }
    
    public static void clearShortTable() {
        Actor.sinTable = null;
    }
    
    void applyTransform() {
        this.transform.setIdentity();
        this.transform.postTranslate(this.posX * 0.003906_25f, this.altitude * 0.003906_25f, this.posY * 0.003906_25f);
        this.transform.postRotate(this.heading2 * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
        this.transform.postRotate(this.deltaU * 2.1457672E-5f, 1.0f, 0.0f, 0.0f);
        this.transform.postRotate(this.deltaV * 2.1457672E-5f, 0.0f, 0.0f, 1.0f);
    }
    
    public void drawMarker() {
        final int side = this.game.nextRandom() & 0x1;
        final int jitterX = (this.game.nextRandom() & 0x4000) - 8192;
        final int jitterY = (this.game.nextRandom() & 0x4000) - 8192;
        this.spawnParticle(2, 250, this.posX + (this.wheels[side].velX + jitterX >> 8) >> 1, this.posY - (this.wheels[side].heading2 + jitterY >> 8) >> 1, (this.wheels[side].colorGreen >> 8) + 15);
    }
    
    public void resetForStage(final int stage) {
        this.placeWheels(stage);
        this.groundY = (this.altitude = this.wheels[0].colorGreen >> 8);
        this.contactStrength = 0;
        this.deltaU = 0;
        this.deltaV = 0;
        this.countdown = 0;
        this.colorGreen = 0;
        this.gravity = 0;
        this.velX = 0;
        this.componentCount = 0;
        this.gForce = 0;
        this.elapsedTicks = 0;
        this.step(100, 655);
        this.simulate(100, 655);
        this.countdown = 0;
        this.colorGreen = 0;
        this.gravity = 0;
        this.velX = 0;
        this.componentCount = 0;
        this.gForce = 0;
        this.groundY = this.altitude;
        this.step(100, 655);
        this.simulate(100, 655);
        this.countdown = 0;
        this.colorGreen = 0;
        this.gravity = 0;
        this.velX = 0;
        this.componentCount = 0;
        this.gForce = 0;
        this.damage = 0;
    }
    
    public void resetCounters2() {
        this.currentFrame = -1;
        this.velX = -1;
        this.colorBlue = 0;
        this.colorGreen = 0;
        this.colorRed = 0;
        this.componentCount = 0;
    }
    
    public void initState() {
        this.firstEdgeNode = -1;
        this.difficulty = -1;
        this.colorGreen = 0;
        this.velX = (this.heading2 = 0);
        this.currentFrame = 0;
        this.activeFace = 0;
    }
    
    private void clearProfile() {
        try {
            RecordStore.deleteRecordStore("FFF_profile");
        }
        catch (RecordStoreException ex) {}
        this.reset();
        System.err.println("Profile Cleared");
    }
    
    public void save() {
        try {
            RecordStore.deleteRecordStore("FFF_profile");
        }
        catch (RecordStoreNotFoundException ex) {}
        catch (RecordStoreException ex2) {
            this.clearProfile();
        }
        this.saveProfile(false);
    }
    
    public static DataInputStream readResponseStream(final HttpConnection conn) {
        try {
            int response = 0;
            try {
                response = conn.getResponseCode();
            }
            catch (IOException e) {
                response = 0;
            }
            if (response == 200) {
                final DataInputStream is = ((InputConnection)conn).openDataInputStream();
                try {
                    is.readLong();
                    is.readInt();
                    is.readUTF();
                    is.readInt();
                }
                catch (IOException e) {
                    try {
                        is.close();
                    }
                    catch (IOException ignored) {}
                    throw e;
                }
                return is;
            }
            return null;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    public void initHighScores() {
        this.caps[0] = 250000;
        this.caps[1] = 200000;
        this.caps[2] = 150000;
        this.caps[3] = 100000;
        this.caps[4] = 50000;
        this.labels2[0][0] = 'J';
        this.labels2[0][1] = 'I';
        this.labels2[0][2] = 'M';
        this.labels2[1][0] = 'P';
        this.labels2[1][1] = 'A';
        this.labels2[1][2] = 'U';
        this.labels2[1][3] = 'L';
        this.labels2[2][0] = 'B';
        this.labels2[2][1] = 'E';
        this.labels2[2][2] = 'N';
        this.labels2[3][0] = 'J';
        this.labels2[3][1] = 'O';
        this.labels2[3][2] = 'N';
        this.labels2[3][3] = 'W';
        this.labels2[4][0] = 'T';
        this.labels2[4][1] = 'A';
        this.labels2[4][2] = 'O';
    }
    
    public void initPalette() {
        this.colorTable[0] = 8324610;
        this.colorTable[1] = -1;
        this.colorTable[2] = -1;
        this.colorTable[3] = -1;
        this.active2 = true;
    }
    
    public void reportProgress() {
        this.audioOutput.setVolume(-1, this.game.pendingCount * 100 / 5);
    }
    
    public static int readShort(final byte[] data, final int pos) {
        return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
    }
    
    public static int readInt(final byte[] data, final int pos) {
        return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;
    }
    
    public static int readIntBigEndian(final byte[] data, final int pos) {
        return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF);
    }
    
    static int readSignedInt(final byte[] data, final int pos) {
        return data[pos + 0] << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF);
    }
    
    private static int readSignedShort(final byte[] data, final int pos) {
        return data[pos + 0] << 8 | (data[pos + 1] & 0xFF);
    }
    
    // Reads the type field that follows a chunk's length
    private static int readChunkType(final byte[] data, final int pos) {
        return readIntBigEndian(data, pos + 4);
    }
    
    public float readFloat() {
        return Float.intBitsToFloat(this.readInt32());
    }
    
    public short readShortValue() {
        return (short)this.readInt16();
    }
    
    public int readIntField() {
        return this.readInt32();
    }
    
    public int readIntValue() {
        return this.readInt32();
    }
    
    public int getDistanceBand() {
        return ((this.game.cars[0].distance * 1000 >> 2) >> 8) * 572 >> 16;
    }
    
    public int getAnimFrame() {
        return (short)((this.game.layout[this.currentFrame + 0] & 0xFFFF) >> 0) + 2;
    }
    
    private int splineCenter(final int p0, final int p1, final int p2, final int p3, final int t) {
        final int tSquared = scaleShift14(t, t);
        final int cubic = p3 - p2 - p0 + p1;
        return scaleLong(scaleLong(cubic, t), tSquared) + scaleLong(p0 - p1 - cubic, tSquared) + scaleLong(p2 - p0, t) + p1;
    }
    
    int splineSegment(final int p0, final int p1, final int p2, final int p3, final int t) {
        final int tSquared = scaleShift14(t, t);
        final int tCubed = scaleShift14(tSquared, t);
        return scaleLong(2 * tCubed - 3 * tSquared + 16384, p1) + (scaleLong(tCubed - 2 * tSquared + t, p1 - p0 + (p2 - p1)) >> 1) + (scaleLong(tCubed - tSquared, p2 - p1 + (p3 - p2)) >> 1) + scaleLong(-2 * tCubed + 3 * tSquared, p2);
    }
    
    private int findLineBreak(final String text, final int start, final int end) {
        final int space = game.indexOf(text, start, end, ' ');
        final int marker = game.indexOf(text, start, end, '\u0001');
        final int newline = game.indexOf(text, start, end, '\n');
        final int nearest = (marker < newline) ? marker : newline;
        return (space < nearest) ? space : ((marker < newline) ? marker : newline);
    }
    
    public int findRangeIndex(final int index, final int value) {
        for (int i = 0; i < 5; ++i) {
            if (value < this.costTable[index][i]) {
                return i;
            }
        }
        return -1;
    }
    
    private void checkWaypointProximity() {
        switch (this.game.level.altitudeOffset) {
            case 0:
            case 7: {
                if (this.waypointIndex < this.game.groupCounter) {
                    final int dx = this.game.groupIndexArray[this.waypointIndex * 3 + 0] - this.posX;
                    final int dy = this.game.groupIndexArray[this.waypointIndex * 3 + 1] - this.posY;
                    final int dist = Math.abs(dx) + Math.abs(dy);
                    int minAxis;
                    if (this.game.level.altitudeOffset == 0) {
                        minAxis = ((Math.abs(dx) >= Math.abs(dy)) ? Math.abs(dy) : Math.abs(dx));
                    }
                    else {
                        minAxis = ((Math.abs(dx) < Math.abs(dy)) ? Math.abs(dx) : Math.abs(dy));
                    }
                    if (dist - (minAxis >> 1) < 6400) {
                        if (this.active2) {
                            if (this.game.level.altitudeOffset == 0) {
                                this.game.collectPickup();
                            }
                            else {
                                this.game.updateSplitTime();
                            }
                        }
                        ++this.waypointIndex;
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            default: {}
        }
    }
    
    private void updateSpeedBand() {
        final int band = this.getDistanceBand();
        if (band > 0 && band < GameCanvas.frameTable[1]) {
            this.sampleCount = 1;
        }else if (band > GameCanvas.frameTable[1] && band < GameCanvas.frameTable[2]) {
            this.sampleCount = 2;
        }else if (band > GameCanvas.frameTable[2] && band < GameCanvas.frameTable[3]) {
            this.sampleCount = 3;
        }else if (band > GameCanvas.frameTable[3] && band < GameCanvas.frameTable[4]) {
            this.sampleCount = 4;
        }else if (band > GameCanvas.frameTable[4] && band < GameCanvas.frameTable[5]) {
            this.sampleCount = 5;
        }else if (band <= GameCanvas.frameTable[5]) {
            this.sampleCount = 0;
        }
        else {
            this.sampleCount = 6;
        }
    }
    
    public Transform readTransform() {
        final float[] matrix = new float[16];
        for (int i = 0; i < 16; ++i) {
            matrix[i] = this.readFloat();
        }
        final Transform result = new Transform();
        result.set(matrix);
        return result;
    }
    
    public float[] readVector3() {
        final float[] vector = new float[3];
        for (int i = 0; i < 3; ++i) {
            vector[i] = this.readFloat();
        }
        return vector;
    }
    
    public String readString() {
        int length;
        for (length = 0; this.data[this.heading2 + length] != 0; ++length) {}
        String result;
        try {
            result = new String(this.data, this.heading2, length, "UTF-8");
        }
        catch (Exception e) {
            result = new String(this.data, this.heading2, length);
        }
        this.heading2 += length + 1;
        return result;
    }
    
    public int scaleUp(final int value) {
        return ((this.componentCount >= 0) ? (value << this.componentCount) : (value >> -this.componentCount)) + 0;
    }
    
    public int scaleDown(final int value) {
        return ((this.componentCount < 0) ? (value >> -this.componentCount) : (value << this.componentCount)) + 0;
    }
    
    private int scaleByExp(final int value) {
        return ((this.componentCount < 0) ? (value >> -this.componentCount) : (value << this.componentCount)) + 0;
    }
    
    private int unscaleDown(final int value) {
        final int shifted = value - 0;
        return (this.componentCount >= 0) ? (shifted >> this.componentCount) : (shifted << -this.componentCount);
    }
    
    private int unscaleDownAlt(final int value) {
        final int shifted = value - 0;
        return (this.componentCount >= 0) ? (shifted >> this.componentCount) : (shifted << -this.componentCount);
    }
    
    public void setFrameValue(final int index, final int value) {
        if (index >= 0) {
            this.animValues[index] = value;
        }
    }
    
    public boolean readBoolean() {
        return this.readUnsignedByte() != 0;
    }
    
    private static boolean isNonNegative(final int value) {
        return value >= 0;
    }
    
    // PNG colour types 4 and 6 carry alpha; otherwise scan the chunks for a
    // transparency chunk before the end chunk is reached.
    public static boolean hasTransparency(final byte[] data, final int offset) {
        final int colorType = data[offset + 25] & 0xFF;
        if (colorType == 4 || colorType == 6) {
            return true;
        }
        int pos = offset + 8;
        while (readChunkType(data, pos) != 1951551059) {
            final int length = readIntBigEndian(data, pos);
            if (readChunkType(data, pos) == 1229278788) {
                pos = -1;
            }
            else {
                pos = pos + 4 + 4 + length + 4;
            }
            if (pos == -1) {
                break;
            }
        }
        return pos != -1;
    }
    
    public static boolean hasSaveSlot(final int index) {
        final String prefix = new String("FFF_Ghost");
        String storeName = new StringBuffer().append(prefix).append(index).toString();
        storeName = new StringBuffer().append(storeName).append(".sav").toString();
        final String[] stores = RecordStore.listRecordStores();
        if (stores != null) {
            for (int i = 0; i < stores.length; ++i) {
                if (stores[i].compareTo(storeName) == 0) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public Actor() {
    }
    
    public Actor(final boolean a, final boolean b, final boolean c, final boolean d, final boolean e) {
    }
    
    public Actor(final boolean a, final boolean b, final boolean c) {
    }
    
    public Actor(final boolean a) {
    }
    
    public Actor(final boolean a, final boolean b, final boolean c, final boolean d, final boolean e, final boolean f) {
        this.trackPoints = new short[3];
        this.neighborIndices = new short[3];
    }
    
    public Actor(final GameCanvas game, final boolean a, final boolean b, final boolean c, final boolean d, final boolean e) {
        this.game = game;
    }
    
    public Actor(final GameCanvas game, final boolean a, final boolean b, final boolean c, final boolean d) {
        this.game = game;
    }
    
    public Actor(final boolean a, final boolean b) {
        this.audioEnabled = true;
    }
    
    // Loader: run() shows the loading progress of game; animValues holds each step's expected time in ms
    public Actor(final GameCanvas game, final boolean a, final boolean b, final boolean c, final boolean d, final boolean e, final boolean f, final boolean g) {
        this.animValues = new int[]{20000, 10000, 10000, 3000, 3000, 2000, 1000};
        this.game = game;
    }

    public void run() {
        int state = this.game.pendingState;
        long startTime = 0L;

        while (state < 7) {
            if (state >= 0) {
                if (this.game.pendingAction == -1) {
                    startTime = System.currentTimeMillis();
                }

                this.game.pendingAction =
                        Math.min(((int) (System.currentTimeMillis() - startTime) << 12)
                                / this.animValues[state], 4096);
                ((Canvas) this.game).repaint();
                ((Canvas) this.game).serviceRepaints();
            }

            try {
                Thread.sleep(200L);
            } catch (Exception ignore) {
            }

            state = this.game.pendingState;
        }

    }

    public static void toGrayscale(int[] pixels) {
        int count = pixels.length;

        for (int i = 0; i < count; i++) {
            int r = (pixels[i] & 16711680) >> 16;
            int g = (pixels[i] & '\uff00') >> 8;
            int b = pixels[i] & 255;

            int gray = (r + g + b) / 3;

            gray <<= 1;
            if (gray > 255) {
                gray = 255;
            }

            pixels[i] = -16777216 | gray | gray << 8 | gray << 16;
        }

    }

    public Actor(final int pitch, final int colliderRadius, final int coinCount2, final Actor nextNode) {
        this.pitch = pitch;
        this.colliderRadius = colliderRadius;
        this.coinCount2 = coinCount2;
        this.nextNode = nextNode;
        this.audioEnabled = true;
    }
    
    private void setBounds(final int rm, final int rs, final int vm, final int vs) {
        this.distance2 = rm;
        this.extentA = rs;
    }
    
    public void setVertexIndices(final short[] points, final int count, final int length) {
        this.trackPoints = points;
        this.segmentCount = count;
    }
    
    public int readBytes(final byte[] buffer, final int offset, final int length) {
        System.arraycopy(this.data, this.heading2, buffer, offset, length);
        this.heading2 += length;
        return length;
    }
    
    public int readUnsignedByte() {
        return this.data[this.heading2++] & 0xFF;
    }
    
    public int readInt32() {
        final int value = readInt(this.data, this.heading2);
        this.heading2 += 4;
        return value;
    }
    
    public int readInt16() {
        final int value = readShort(this.data, this.heading2);
        this.heading2 += 2;
        return value;
    }
    
    public int readRgb() {
        return 0xFF000000 | this.readUnsignedByte() << 16 | this.readUnsignedByte() << 8 | this.readUnsignedByte();
    }
    
    public int readRgba() {
        return this.readUnsignedByte() << 16 | this.readUnsignedByte() << 8 | this.readUnsignedByte() | this.readUnsignedByte() << 24;
    }
    
    public void simulateStep() {
        this.stopTrack();
    }
    
    public void advanceFrame() {
        this.stopTrack();
    }
	// ---- from Actor.2.java ----
/*
 * Decodes a packed binary list of records into M3G scene objects such as meshes, textures,
 * cameras, animation data and worlds. All fields are read from a stream cursor held in an Actor
 * instance. Each record starts with a type byte. readObject first reads the inherited fields named
 * through attributeTable, then the type's own fields, and then builds the object. It then rewinds
 * and replays the inherited fields onto that object. Records refer to one another by index,
 * resolved through takeElement against the shared objects and keys vectors that addElementSized
 * also receives. A type byte of 255 pulls in an external PNG or M3G resource instead of inline
 * fields.
 */

// This class reads M3G files stored as a simple object list and then extracts the scene object.


    // For each object type, the type whose fields precede it in the stream (-1 for none).

    public static int[] sharedTable;
    public int[][] intTable;
    public int[] intArray;
    public boolean flagSet;
    public short shortField;
    public String[] stringTable;
    /**
     * reset empties 15 characters here, and 9 each in labelChars and chars.
     */
	/**
	 * charBuffer and chars are persisted element by element in the profile, 15 and 9 entries
	 * respectively, so each array needs at least that length.
	 */
	public char[] charBuffer;
    public int[] intList;
    public int counter;
    public int limit;
    public int mark;
    public int index;

    // Read one scene object from the packed binary stream.
    // A pass of 0 reads a new object, -1 only skips over parent fields, and 1 applies parent fields to the target.
    private static Object readObject(Actor reader, Vector objects, Vector keys, int pass, int type, Object target) {
        try {
            int start = 0;
            if (pass == 0) {
                // In pass 0 the type comes from the stream. In the other passes it is the ancestor
                // type handed down by the caller.
                type = reader.readUnsignedByte();
                // The int after the type byte is consumed but not used. start then marks the first
                // byte of the field data, which the replay after the switch rewinds to.
                reader.readIntField();
                start = reader.heading2;
                // Type 255 is an external reference that never consults attributeTable, either here
                // or in the replay after the switch.
                if (type != 255) {
                    // Pass -1 only moves the cursor past the inherited fields, because no object
                    // exists yet to apply them to.
                    readObject(reader, objects, keys, -1, attributeTable[type], null);
                }
            } else {
                // A parent type of -1 ends the chain, so the recursion stops and hands the object
                // back unchanged.
                if (type == -1) {
                    return target;
                }
                // Ancestors are applied before this type's own fields, matching the order in which
                // pass 0 skipped over them.
                readObject(reader, objects, keys, pass, attributeTable[type], target);
            }
            int stage;
            // The mask is zero, so stage always takes the value of pass. A stage of -1 reads
            // fields without building anything, 0 builds a new object, and 1 works on the target
            // passed in.
            if ((0 & 1 << type) == 0) {
                stage = pass;
            } else {
                stage = -1;
            }
            switch (type) {
                case 0: {
                    // The header record reads two version bytes, a flag, two size fields and an
                    // authoring string into an Options value. That value is built whatever the
                    // stage is.
                    int versionMajor = reader.readUnsignedByte();
                    int versionMinor = reader.readUnsignedByte();
                    boolean hasExternalReferences = reader.readBoolean();
                    int fileSize = reader.readIntField();
                    int contentSize = reader.readIntField();
                    String authoring = reader.readString();
                    target = new Options(versionMajor, versionMinor, hasExternalReferences, fileSize, contentSize, authoring);
                    break;
                }
                case 1: {
                    float speed = reader.readFloat();
                    float weight = reader.readFloat();
                    int activeStart = reader.readInt32();
                    int activeEnd = reader.readInt32();
                    float sequenceTime = reader.readFloat();
                    int worldTime = reader.readInt32();
                    // Fields are read in every pass so that the cursor stays aligned; only
                    // construction is skipped when stage is -1. The cases below follow the same
                    // pattern.
                    if (stage != -1) {
                        AnimationController controller = new AnimationController();
                        // Speed and position both take worldTime as their reference, so the
                        // controller is placed at sequenceTime as of that world time.
                        controller.setSpeed(speed, worldTime);
                        controller.setWeight(weight);
                        controller.setActiveInterval(activeStart, activeEnd);
                        target = controller;
                        controller.setPosition(sequenceTime, worldTime);
                    }
                    break;
                }
                case 2: {
                    // The keyframe sequence and the controller are stored as indices and are
                    // looked up only when the track is actually built.
                    int sequenceIndex = reader.readIntValue();
                    int controllerIndex = reader.readIntValue();
                    int property = reader.readIntField();
                    if (stage != -1) {
                        AnimationTrack track = new AnimationTrack((KeyframeSequence) takeElement(objects, keys, sequenceIndex), property);
                        target = track;
                        track.setController((AnimationController) takeElement(objects, keys, controllerIndex));
                    }
                    break;
                }
                case 3: {
                    int layer = reader.readUnsignedByte();
                    int compositingIndex = reader.readIntValue();
                    int fogIndex = reader.readIntValue();
                    int polygonIndex = reader.readIntValue();
                    int materialIndex = reader.readIntValue();
                    // textureCount sizes the index array and also the loop that fills texture
                    // units 0 to textureCount-1 below.
                    int textureCount = reader.readIntField();
                    int[] textureIndices = new int[textureCount];
                    for (int i = 0; i < textureIndices.length; i++) {
                        textureIndices[i] = reader.readIntValue();
                    }
                    if (stage != -1) {
                        Appearance appearance = new Appearance();
                        appearance.setLayer(layer);
                        // A reference index is resolved for each of the four component slots.
                        // Whatever takeElement returns for that index is cast and set directly.
                        appearance.setCompositingMode((CompositingMode) takeElement(objects, keys, compositingIndex));
                        appearance.setFog((Fog) takeElement(objects, keys, fogIndex));
                        appearance.setPolygonMode((PolygonMode) takeElement(objects, keys, polygonIndex));
                        appearance.setMaterial((Material) takeElement(objects, keys, materialIndex));
                        target = appearance;
                        for (int i = 0; i < textureCount; i++) {
                            appearance.setTexture(i, (Texture2D) takeElement(objects, keys, textureIndices[i]));
                        }
                    }
                    break;
                }
                case 4: {
                    // The background color is read with alpha, unlike the fog and light colors,
                    // which use readRgb.
                    int color = reader.readRgba();
                    int imageIndex = reader.readIntValue();
                    int modeX = reader.readUnsignedByte();
                    int modeY = reader.readUnsignedByte();
                    int cropX = reader.readInt32();
                    int cropY = reader.readInt32();
                    int cropWidth = reader.readInt32();
                    int cropHeight = reader.readInt32();
                    boolean depthClear = reader.readBoolean();
                    boolean colorClear = reader.readBoolean();
                    if (stage != -1) {
                        Background background = new Background();
                        background.setColor(color);
                        background.setImage((Image2D) takeElement(objects, keys, imageIndex));
                        background.setImageMode(modeX, modeY);
                        // The crop rectangle is four signed ints, so it can start at negative
                        // coordinates.
                        background.setCrop(cropX, cropY, cropWidth, cropHeight);
                        background.setDepthClearEnable(depthClear);
                        target = background;
                        background.setColorClearEnable(colorClear);
                    }
                    break;
                }
                case 5: {
                    float far = 0.0F;
                    float fovy = 0.0F;
                    float near = 0.0F;
                    Transform transform = null;
                    // A projection byte of 48 reads a transform and uses setGeneric. A value of 49
                    // reads four floats for setParallel, and any other value reads the same four
                    // floats for setPerspective.
                    int projection = reader.readUnsignedByte();
                    float aspect = 0.0F;
                    if (projection != 48) {
                        fovy = reader.readFloat();
                        aspect = reader.readFloat();
                        near = reader.readFloat();
                        far = reader.readFloat();
                    } else {
                        transform = reader.readTransform();
                    }
                    if (stage != -1) {
                        Camera camera = new Camera();
                        target = camera;
                        // The breaks after setParallel and setPerspective keep setGeneric from
                        // running with a null transform.
                        if (projection != 48) {
                            if (projection == 49) {
                                camera.setParallel(fovy, aspect, near, far);
                                break;
                            }
                            camera.setPerspective(fovy, aspect, near, far);
                            break;
                        }
                        camera.setGeneric(transform);
                    }
                    break;
                }
                case 6: {
                    boolean depthTest = reader.readBoolean();
                    boolean depthWrite = reader.readBoolean();
                    boolean colorWrite = reader.readBoolean();
                    boolean alphaWrite = reader.readBoolean();
                    int blending = reader.readUnsignedByte();
                    int alphaThreshold = reader.readUnsignedByte();
                    float offsetFactor = reader.readFloat();
                    float offsetUnits = reader.readFloat();
                    if (stage != -1) {
                        CompositingMode mode = new CompositingMode();
                        mode.setDepthTestEnable(depthTest);
                        mode.setDepthWriteEnable(depthWrite);
                        mode.setColorWriteEnable(colorWrite);
                        mode.setAlphaWriteEnable(alphaWrite);
                        mode.setBlending(blending);
                        // The threshold byte is scaled into 0..1, so 255 gives 1.0 and 128 gives
                        // about 0.502.
                        mode.setAlphaThreshold(alphaThreshold / 255.0F);
                        target = mode;
                        mode.setDepthOffset(offsetFactor, offsetUnits);
                    }
                    break;
                }
                case 7: {
                    float near = 0.0F;
                    int color = reader.readRgb();
                    int fogMode = reader.readUnsignedByte();
                    float density = 0.0F;
                    float far = 0.0F;
                    // Fog mode 80 carries a single density float. Every other mode carries near
                    // and far distances, which are later passed to setLinear.
                    if (fogMode != 80) {
                        near = reader.readFloat();
                        far = reader.readFloat();
                    } else {
                        density = reader.readFloat();
                    }
                    if (stage != -1) {
                        Fog fog = new Fog();
                        target = fog;
                        fog.setColor(color);
                        // The mode is set before the mode-specific parameters, and only the
                        // parameters matching that mode were read.
                        fog.setMode(fogMode);
                        if (fogMode != 80) {
                            fog.setLinear(near, far);
                            break;
                        }
                        fog.setDensity(density);
                    }
                    break;
                }
                case 8: {
                    int culling = reader.readUnsignedByte();
                    int shading = reader.readUnsignedByte();
                    int winding = reader.readUnsignedByte();
                    boolean twoSidedLighting = reader.readBoolean();
                    boolean localCameraLighting = reader.readBoolean();
                    boolean perspectiveCorrection = reader.readBoolean();
                    if (stage != -1) {
                        PolygonMode mode = new PolygonMode();
                        target = mode;
                        mode.setCulling(culling);
                        mode.setShading(shading);
                        mode.setWinding(winding);
                        mode.setTwoSidedLightingEnable(twoSidedLighting);
                        mode.setLocalCameraLightingEnable(localCameraLighting);
                        mode.setPerspectiveCorrectionEnable(perspectiveCorrection);
                    }
                    break;
                }
                case 9: {
                    // Child references are read before anything is built, so pass -1 still
                    // advances the cursor past them.
                    int childCount = reader.readIntField();
                    int[] childIndices = new int[childCount];
                    for (int i = 0; i < childCount; i++) {
                        childIndices[i] = reader.readIntValue();
                    }
                    if (stage != -1) {
                        Group group;
                        // In pass 1 this Group fields block belongs to an ancestor of the object
                        // being built. The children are therefore added to that existing object
                        // rather than to a new Group.
                        if (stage == 1) {
                            group = (Group) target;
                        } else {
                            group = new Group();
                        }
                        target = group;
                        for (int i = 0; i < childCount; i++) {
                            group.addChild((Node) takeElement(objects, keys, childIndices[i]));
                        }
                    }
                    break;
                }
                case 10: {
                    int format = reader.readUnsignedByte();
                    boolean mutable = reader.readBoolean();
                    int width = reader.readIntField();
                    int height = reader.readIntField();
                    byte[] pixels = null;
                    byte[] palette = null;
                    // Mutable images carry no pixel data in the stream. Immutable ones carry a
                    // palette block and then a pixel block, each preceded by its byte length.
                    if (!mutable) {
                        int paletteSize = reader.readIntField();
                        palette = new byte[paletteSize];
                        reader.readBytes(palette, 0, paletteSize);
                        int pixelSize = reader.readIntField();
                        pixels = new byte[pixelSize];
                        reader.readBytes(pixels, 0, pixelSize);
                    }
                    if (stage != -1) {
                        if (!mutable) {
                            // An empty palette selects the plain pixel constructor. A non-empty
                            // one builds a palettized image from the same pixel bytes.
                            if (palette.length != 0) {
                                target = new Image2D(format, width, height, pixels, palette);
                                break;
                            }
                            target = new Image2D(format, width, height, pixels);
                            break;
                        }
                        target = new Image2D(format, width, height);
                    }
                    break;
                }
                case 11: {
                    int firstIndex = 0;
                    int encoding = reader.readUnsignedByte();
                    int[] indices = null;
                    // The high bit of the encoding selects an explicit index list. Without it, the
                    // strips use implicit consecutive indices starting at firstIndex.
                    if ((encoding & 0x80) != 0) {
                        indices = new int[reader.readIntField()];
                        // Encoding 128 stores each index as an int field, 129 as an unsigned byte,
                        // and any other value with the high bit set as a 16-bit value. For
                        // example, encoding 129 with a count of 3 reads three bytes.
                        if (encoding != 128) {
                            if (encoding != 129) {
                                for (int i = 0; i < indices.length; i++) {
                                    indices[i] = reader.readInt16();
                                }
                            } else {
                                for (int i = 0; i < indices.length; i++) {
                                    indices[i] = reader.readUnsignedByte();
                                }
                            }
                        } else {
                            for (int i = 0; i < indices.length; i++) {
                                indices[i] = reader.readIntField();
                            }
                        }
                    } else if (encoding != 0) {
                        if (encoding == 1) {
                            firstIndex = reader.readUnsignedByte();
                        } else {
                            firstIndex = reader.readInt16();
                        }
                    } else {
                        firstIndex = reader.readIntField();
                    }
                    // Strip lengths follow in every encoding. The constructor chosen below depends
                    // only on whether an explicit index list was read.
                    int[] stripLengths = new int[reader.readIntField()];
                    for (int i = 0; i < stripLengths.length; i++) {
                        stripLengths[i] = reader.readIntField();
                    }
                    if (stage != -1) {
                        if (indices == null) {
                            target = new TriangleStripArray(firstIndex, stripLengths);
                            break;
                        }
                        target = new TriangleStripArray(indices, stripLengths);
                    }
                    break;
                }
                case 12: {
                    // Three attenuation factors come first, then the color, mode, intensity and
                    // the two spot parameters, all applied in that order.
                    float constant = reader.readFloat();
                    float linear = reader.readFloat();
                    float quadratic = reader.readFloat();
                    int color = reader.readRgb();
                    int lightMode = reader.readUnsignedByte();
                    float intensity = reader.readFloat();
                    float spotAngle = reader.readFloat();
                    float spotExponent = reader.readFloat();
                    if (stage != -1) {
                        Light light = new Light();
                        target = light;
                        light.setAttenuation(constant, linear, quadratic);
                        light.setColor(color);
                        light.setMode(lightMode);
                        light.setIntensity(intensity);
                        light.setSpotAngle(spotAngle);
                        light.setSpotExponent(spotExponent);
                    }
                    break;
                }
                case 13: {
                    int ambient = reader.readRgb();
                    int diffuse = reader.readRgba();
                    int emissive = reader.readRgb();
                    int specular = reader.readRgb();
                    float shininess = reader.readFloat();
                    boolean colorTracking = reader.readBoolean();
                    if (stage != -1) {
                        Material material = new Material();
                        target = material;
                        // Each color goes to its slot with the library's component constants:
                        // ambient, diffuse (the only one read with alpha), emissive and specular.
                        material.setColor(1024, ambient);
                        material.setColor(2048, diffuse);
                        material.setColor(4096, emissive);
                        material.setColor(8192, specular);
                        material.setShininess(shininess);
                        material.setVertexColorTrackingEnable(colorTracking);
                    }
                    break;
                }
                case 14:
                case 15:
                case 16: {
                    // Mesh, morphing mesh and skinned mesh share a leading block. It holds a
                    // vertex buffer reference and, for each submesh, an index buffer reference and
                    // an appearance reference read in pairs.
                    int vertexBufferIndex = reader.readIntValue();
                    int submeshCount = reader.readIntField();
                    int[] indexBufferIndices = new int[submeshCount];
                    int[] appearanceIndices = new int[submeshCount];
                    for (int i = 0; i < submeshCount; i++) {
                        indexBufferIndices[i] = reader.readIntValue();
                        appearanceIndices[i] = reader.readIntValue();
                    }
                    Appearance[] appearances = null;
                    IndexBuffer[] indexBuffers = null;
                    VertexBuffer vertexBuffer = null;
                    if (type != -1) {
                        // The submesh arrays and the vertex buffer are resolved before the
                        // type-specific fields are read, because all three mesh constructors take
                        // them.
                        indexBuffers = new IndexBuffer[submeshCount];
                        appearances = new Appearance[submeshCount];
                        for (int i = 0; i < submeshCount; i++) {
                            indexBuffers[i] = (IndexBuffer) takeElement(objects, keys, indexBufferIndices[i]);
                            appearances[i] = (Appearance) takeElement(objects, keys, appearanceIndices[i]);
                        }
                        vertexBuffer = (VertexBuffer) takeElement(objects, keys, vertexBufferIndex);
                    }
                    // Type 14 falls through to the plain Mesh at the end, type 15 reads morph
                    // targets, and type 16 reads skinning data. The breaks stop 15 and 16 from
                    // also building a plain Mesh.
                    if (type != 14) {
                        if (type != 15) {
                            if (type == 16) {
                                // A skinned mesh names a skeleton Group and then a list of bone
                                // entries. Each entry holds a bone node index, a first vertex, a
                                // vertex count and an integer weight.
                                int skeletonIndex = reader.readIntValue();
                                int boneCount = reader.readIntField();
                                int[] boneIndices = new int[boneCount];
                                int[] firstVertices = new int[boneCount];
                                int[] vertexCounts = new int[boneCount];
                                int[] boneWeights = new int[boneCount];
                                for (int i = 0; i < boneCount; i++) {
                                    boneIndices[i] = reader.readIntValue();
                                    firstVertices[i] = reader.readIntField();
                                    vertexCounts[i] = reader.readIntField();
                                    boneWeights[i] = reader.readInt32();
                                }
                                if (stage != -1) {
                                    SkinnedMesh mesh = new SkinnedMesh(vertexBuffer, indexBuffers, appearances,
                                            (Group) takeElement(objects, keys, skeletonIndex));
                                    target = mesh;
                                    for (int i = 0; i < boneCount; i++) {
                                        // Each bone is bound to vertexCounts[i] vertices starting
                                        // at firstVertices[i], with its integer weight.
                                        mesh.addTransform((Node) takeElement(objects, keys, boneIndices[i]), boneWeights[i],
                                                firstVertices[i], vertexCounts[i]);
                                    }
                                }
                            }
                            break;
                        }
                        // Morph targets are stored as pairs of a vertex buffer index and a float
                        // weight, so the weights array lines up with the targets array one-to-one.
                        int targetCount = reader.readIntField();
                        int[] targetIndices = new int[targetCount];
                        float[] weights = new float[targetCount];
                        for (int i = 0; i < targetCount; i++) {
                            targetIndices[i] = reader.readIntValue();
                            weights[i] = reader.readFloat();
                        }
                        if (stage != -1) {
                            VertexBuffer[] targets = new VertexBuffer[targetCount];
                            for (int i = 0; i < targetCount; i++) {
                                targets[i] = (VertexBuffer) takeElement(objects, keys, targetIndices[i]);
                            }
                            MorphingMesh mesh = new MorphingMesh(vertexBuffer, targets, indexBuffers, appearances);
                            target = mesh;
                            // Weights are set after construction and have exactly one entry per
                            // target.
                            mesh.setWeights(weights);
                        }
                        break;
                    }
                    if (stage != -1) {
                        target = new Mesh(vertexBuffer, indexBuffers, appearances);
                    }
                    break;
                }
                case 17: {
                    int imageIndex = reader.readIntValue();
                    int blendColor = reader.readRgb();
                    int blending = reader.readUnsignedByte();
                    int wrapS = reader.readUnsignedByte();
                    int wrapT = reader.readUnsignedByte();
                    int levelFilter = reader.readUnsignedByte();
                    int imageFilter = reader.readUnsignedByte();
                    if (stage != -1) {
                        // The image must already be resolvable because the Texture2D constructor
                        // takes it. Blend color, blending, wrapping and filtering are then applied
                        // to the new texture.
                        Image2D image = (Image2D) takeElement(objects, keys, imageIndex);
                        Texture2D texture = new Texture2D(image);
                        texture.setBlendColor(blendColor);
                        texture.setBlending(blending);
                        texture.setWrapping(wrapS, wrapT);
                        target = texture;
                        texture.setFiltering(levelFilter, imageFilter);
                    }
                    break;
                }
                case 18: {
                    int imageIndex = reader.readIntValue();
                    int appearanceIndex = reader.readIntValue();
                    // The scaled flag is fixed at construction. The crop is applied afterwards and
                    // may use negative values, as with Background.
                    boolean scaled = reader.readBoolean();
                    int cropX = reader.readInt32();
                    int cropY = reader.readInt32();
                    int cropWidth = reader.readInt32();
                    int cropHeight = reader.readInt32();
                    if (stage != -1) {
                        Sprite3D sprite = new Sprite3D(scaled, (Image2D) takeElement(objects, keys, imageIndex),
                                (Appearance) takeElement(objects, keys, appearanceIndex));
                        target = sprite;
                        sprite.setCrop(cropX, cropY, cropWidth, cropHeight);
                    }
                    break;
                }
                case 19: {
                    // The keyframe header gives interpolation, repeat mode, encoding, duration,
                    // valid range, component count and keyframe count. The last two size the times
                    // and values arrays.
                    int interpolation = reader.readUnsignedByte();
                    int repeatMode = reader.readUnsignedByte();
                    int encoding = reader.readUnsignedByte();
                    int duration = reader.readIntField();
                    int validFirst = reader.readIntField();
                    int validLast = reader.readIntField();
                    int componentCount = reader.readIntField();
                    int keyframeCount = reader.readIntField();
                    int[] times = new int[keyframeCount];
                    float[][] values = new float[keyframeCount][componentCount];
                    // Encoding 0 stores raw floats. Encodings 1 and 2 store quantized values,
                    // preceded by a per-component bias array and then a scale array. Any other
                    // encoding reads no keyframe data and leaves every time and value at zero.
                    if (encoding != 0) {
                        if (encoding != 1) {
                            if (encoding == 2) {
                                float[] bias = new float[componentCount];
                                for (int i = 0; i < componentCount; i++) {
                                    bias[i] = reader.readFloat();
                                }
                                float[] scale = new float[componentCount];
                                for (int i = 0; i < componentCount; i++) {
                                    scale[i] = reader.readFloat();
                                }
                                for (int i = 0; i < keyframeCount; i++) {
                                    int j = 0;
                                    times[i] = reader.readInt32();
                                    for (; j < componentCount; j++) {
                                        // A 16-bit value is divided by 65535, multiplied by scale
                                        // and offset by bias. For example, 13107 with scale 10 and
                                        // bias 1 gives 0.2 * 10 + 1 = 3.0.
                                        values[i][j] = reader.readInt16() / 65535.0F * scale[j] + bias[j];
                                    }
                                }
                            }
                        } else {
                            float[] bias = new float[componentCount];
                            for (int i = 0; i < componentCount; i++) {
                                bias[i] = reader.readFloat();
                            }
                            float[] scale = new float[componentCount];
                            for (int i = 0; i < componentCount; i++) {
                                scale[i] = reader.readFloat();
                            }
                            for (int i = 0; i < keyframeCount; i++) {
                                times[i] = reader.readInt32();
                                for (int j = 0; j < componentCount; j++) {
                                    // A byte is mapped the same way over 255 steps. For example,
                                    // 51 with scale 10 and bias 1 gives 51 / 255 * 10 + 1 = 3.0.
                                    values[i][j] = reader.readUnsignedByte() / 255.0F * scale[j] + bias[j];
                                }
                            }
                        }
                    } else {
                        for (int i = 0; i < keyframeCount; i++) {
                            times[i] = reader.readInt32();
                            for (int j = 0; j < componentCount; j++) {
                                values[i][j] = reader.readFloat();
                            }
                        }
                    }
                    if (stage != -1) {
                        KeyframeSequence sequence = new KeyframeSequence(keyframeCount, componentCount, interpolation);
                        sequence.setRepeatMode(repeatMode);
                        // Repeat mode, duration and valid range are set on the sequence before the
                        // keyframes are filled in, index by index.
                        int i = 0;
                        target = sequence;
                        sequence.setDuration(duration);
                        sequence.setValidRange(validFirst, validLast);
                        for (; i < keyframeCount; i++) {
                            sequence.setKeyframe(i, times[i], values[i]);
                        }
                    }
                    break;
                }
                case 20: {
                    int componentSize = reader.readUnsignedByte();
                    int componentCount = reader.readUnsignedByte();
                    short[] shortValues = null;
                    byte[] byteValues = null;
                    int encoding = reader.readUnsignedByte();
                    // vertexCount comes from a 16-bit read. The value array holds vertexCount *
                    // componentCount entries in vertex-major order.
                    int vertexCount = reader.readInt16();
                    // A component size of 1 stores the values as bytes; any other size stores them
                    // as shorts read one by one.
                    if (componentSize != 1) {
                        shortValues = new short[vertexCount * componentCount];
                    } else {
                        byteValues = new byte[vertexCount * componentCount];
                    }
                    if (componentSize != 1) {
                        for (int i = 0; i < shortValues.length; i++) {
                            shortValues[i] = reader.readShortValue();
                        }
                    } else {
                        reader.readBytes(byteValues, 0, byteValues.length);
                    }
                    if (stage != -1) {
                        VertexArray array = new VertexArray(vertexCount, componentCount, componentSize);
                        target = array;
                        if (componentSize == 1) {
                            // Delta encoding: each vertex stores the difference from the previous one.
                            if (encoding == 1) {
                                // byteSums keeps a running total for each component. For example,
                                // with two components the stored bytes 1,2,3,4 become 1,2,4,6.
                                // Byte addition wraps, so 100 plus 100 yields -56.
                                byte[] byteSums = new byte[componentCount];
                                for (int i = 0; i < byteValues.length; i += componentCount) {
                                    for (int j = 0; j < byteSums.length; j++) {
                                        byteValues[i + j] = byteSums[j] += byteValues[i + j];
                                    }
                                }
                            }
                            array.set(0, vertexCount, byteValues);
                            break;
                        }
                        // The same delta decoding applies to 16-bit components, with the running
                        // sums wrapping at 16 bits.
                        if (encoding == 1) {
                            short[] shortSums = new short[componentCount];
                            for (int i = 0; i < shortValues.length; i += componentCount) {
                                for (int j = 0; j < shortSums.length; j++) {
                                    shortValues[i + j] = shortSums[j] += shortValues[i + j];
                                }
                            }
                        }
                        // The decoded values are copied into the array from vertex 0 for all
                        // vertexCount vertices.
                        array.set(0, vertexCount, shortValues);
                    }
                    break;
                }
                case 21: {
                    int i = 0;
                    int defaultColor = reader.readRgba();
                    int positionsIndex = reader.readIntValue();
                    float[] positionBias = new float[3];
                    positionBias[0] = reader.readFloat();
                    positionBias[1] = reader.readFloat();
                    positionBias[2] = reader.readFloat();
                    // Positions use one uniform scale and a three-part bias. Each texture
                    // coordinate set below carries its own scale and three-part bias.
                    float positionScale = reader.readFloat();
                    int normalsIndex = reader.readIntValue();
                    int colorsIndex = reader.readIntValue();
                    int texCoordCount = reader.readIntField();
                    int[] texCoordIndices = new int[texCoordCount];
                    float[][] texCoordBiases = new float[texCoordCount][3];
                    float[] texCoordScales = new float[texCoordCount];
                    for (; i < texCoordCount; i++) {
                        texCoordIndices[i] = reader.readIntValue();
                        texCoordBiases[i][0] = reader.readFloat();
                        texCoordBiases[i][1] = reader.readFloat();
                        texCoordBiases[i][2] = reader.readFloat();
                        texCoordScales[i] = reader.readFloat();
                    }
                    if (stage != -1) {
                        VertexBuffer buffer = new VertexBuffer();
                        buffer.setDefaultColor(defaultColor);
                        // Positions, normals and colors are each resolved from their own index.
                        // Texture coordinate sets are assigned to units 0 up to texCoordCount-1.
                        buffer.setPositions((VertexArray) takeElement(objects, keys, positionsIndex), positionScale, positionBias);
                        buffer.setNormals((VertexArray) takeElement(objects, keys, normalsIndex));
                        buffer.setColors((VertexArray) takeElement(objects, keys, colorsIndex));
                        target = buffer;
                        for (int j = 0; j < texCoordCount; j++) {
                            buffer.setTexCoords(j, (VertexArray) takeElement(objects, keys, texCoordIndices[j]), texCoordScales[j], texCoordBiases[j]);
                        }
                    }
                    break;
                }
                case 22: {
                    // A world record holds only the active camera and background references. Its
                    // children arrive through the inherited Group fields in the replay pass.
                    int cameraIndex = reader.readIntValue();
                    int backgroundIndex = reader.readIntValue();
                    if (stage != -1) {
                        World world = new World();
                        target = world;
                        world.setActiveCamera((Camera) takeElement(objects, keys, cameraIndex));
                        world.setBackground((Background) takeElement(objects, keys, backgroundIndex));
                    }
                    break;
                }
                case 23: {
                    // The Object3D fields are a user ID, a list of animation track references and
                    // a list of parameters. Each parameter is an id followed by a length-prefixed
                    // byte value.
                    int userId = reader.readIntField();
                    int trackCount = reader.readIntField();
                    int[] trackIndices = new int[trackCount];
                    for (int i = 0; i < trackCount; i++) {
                        trackIndices[i] = reader.readIntValue();
                    }
                    byte[][] parameterValues = null;
                    int[] parameterIds = null;
                    int parameterCount = reader.readIntField();
                    if (parameterCount > 0) {
                        parameterIds = new int[parameterCount];
                        parameterValues = new byte[parameterCount][];
                        for (int i = 0; i < parameterCount; i++) {
                            parameterIds[i] = reader.readIntField();
                            int valueLength = reader.readIntField();
                            parameterValues[i] = new byte[valueLength];
                            reader.readBytes(parameterValues[i], 0, valueLength);
                        }
                    }
                    if (stage != -1) {
                        // This case only decorates an existing object, so target must already be
                        // an Object3D built by the record's own type.
                        Object3D object3D = (Object3D) target;
                        object3D.setUserID(userId);
                        for (int i = 0; i < trackCount; i++) {
                            object3D.addAnimationTrack((AnimationTrack) takeElement(objects, keys, trackIndices[i]));
                        }
                        if (parameterCount > 0) {
                            // Parameters are keyed by their boxed ids. A repeated id keeps only
                            // its last value, because put replaces the earlier entry.
                            Hashtable hashtable = new Hashtable<>();
                            for (int i = 0; i < parameterCount; i++) {
                                hashtable.put(new Integer(parameterIds[i]), parameterValues[i]);
                            }
                            object3D.setUserObject(hashtable);
                            break;
                        }
                        // With no parameters, the user object is set to null.
                        object3D.setUserObject(null);
                    }
                    break;
                }
                case 24: {
                    int yTarget = 0;
                    boolean renderingEnabled = reader.readBoolean();
                    int zReference = 0;
                    int zTarget = 0;
                    int yReference = 0;
                    boolean pickingEnabled = reader.readBoolean();
                    // The alpha factor byte is scaled into 0..1, so 255 gives 1.0 and 0 gives 0.0.
                    int alphaFactor = reader.readUnsignedByte();
                    int scope = reader.readIntField();
                    boolean hasAlignment = reader.readBoolean();
                    // Alignment fields are present only when the flag is set. They are a target
                    // byte for the z axis and the y axis, followed by the two reference node
                    // indices.
                    if (hasAlignment) {
                        zTarget = reader.readUnsignedByte();
                        yTarget = reader.readUnsignedByte();
                        zReference = reader.readIntValue();
                        yReference = reader.readIntValue();
                    }
                    if (stage != -1) {
                        Node node = (Node) target;
                        node.setRenderingEnable(renderingEnabled);
                        node.setPickingEnable(pickingEnabled);
                        node.setAlphaFactor(alphaFactor / 255.0F);
                        node.setScope(scope);
                        if (hasAlignment) {
                            // The z alignment and y alignment are set together, each with its
                            // resolved reference node and its target byte.
                            node.setAlignment((Node) takeElement(objects, keys, zReference), zTarget, (Node) takeElement(objects, keys, yReference), yTarget);
                        }
                    }
                    break;
                }
                case 25: {
                    float angle = 0.0F;
                    float[] translation = null;
                    float[] axis = null;
                    float[] scale = null;
                    // A components block holds a translation vector, a scale vector, an angle and
                    // an axis vector. A separate flag then marks an optional general transform.
                    boolean hasComponents = reader.readBoolean();
                    if (hasComponents) {
                        translation = reader.readVector3();
                        scale = reader.readVector3();
                        angle = reader.readFloat();
                        axis = reader.readVector3();
                    }
                    Transform transform = null;
                    boolean hasTransform = reader.readBoolean();
                    if (hasTransform) {
                        transform = reader.readTransform();
                    }
                    if (stage != -1) {
                        Transformable transformable = (Transformable) target;
                        // Components are applied before the general transform, and a record may
                        // carry both.
                        if (hasComponents) {
                            transformable.setTranslation(translation[0], translation[1], translation[2]);
                            transformable.setScale(scale[0], scale[1], scale[2]);
                            transformable.setOrientation(angle, axis[0], axis[1], axis[2]);
                        }
                        if (hasTransform) {
                            transformable.setTransform(transform);
                        }
                    }
                    break;
                }
                case 26:
                    break;
                case 255: {
                    // External reference to another resource file.
                    String path = new StringBuffer().append("/").append(reader.readString()).toString();
                    if (path.endsWith(".png")) {
                        byte[] data = loadResource(path);
                        if (data != null) {
                            // hasTransparency inspects the PNG bytes from offset 0. The image format is
                            // 100 when it reports alpha and 99 otherwise.
                            boolean alpha = hasTransparency(data, 0);
                            Image image = Image.createImage(data, 0, data.length);
                            int format;
                            if (alpha) {
                                format = 100;
                            } else {
                                format = 99;
                            }
                            Image2D image2D;
                            target = image2D = new Image2D(format, image);
                            break;
                        }
                        // A PNG that loadResource cannot supply stops the whole load with this
                        // message rather than leaving a null image.
                        throw new IOException(new StringBuffer().append("External reference: ").append(path)
                                .append(" could not be found").toString());
                    }
                    if (path.endsWith(".m3g")) {
                        // A nested M3G file is loaded in full, and the first element of the array
                        // returned by load becomes this record's object.
                        target = load(path)[0];
                        break;
                    }
                    throw new IOException(new StringBuffer().append(path)
                            .append(" must have the extension .m3g or .png").toString());
                }
                default:
                    // Unknown type bytes abort the read, naming the type in the message.
                    throw new IOException(new StringBuffer().append("Unrecognised type ").append(type).toString());
            }
            if (pass == 0) {
                // Go back and apply the parent type fields to the newly created object.
                if (stage == 0 && type != 255) {
                    int saved = reader.heading2;
                    reader.heading2 = start;
                    readObject(reader, objects, keys, 1, attributeTable[type], target);
                    reader.heading2 = saved;
                }
                // Only pass 0 registers a result. The recursive calls for ancestors add nothing to
                // the vectors.
                addElementSized(target, objects, keys);
            }
            return target;
        } catch (Throwable t) {
            // Every failure, including the IOExceptions thrown above, is passed to rethrow, and
            // whatever it returns is thrown, so the method declares no checked exceptions.
            throw rethrow(t);
        }
    }
	// ---- from Actor.3.java ----
/*
 * Holds the per-car state and fixed-point maths for a vehicle actor, along with static helpers
 * that load packed resources and exchange requests with a score server over HTTP. One constructor
 * binds an Actor to a GameEngine and sizes the engine's group tables. The other builds a tree node
 * whose children's linked partners point back to it. Per frame, updateTransform derives heading
 * vectors from heading2 and stores the start position, and applySteering then splits the movement
 * since that point into forward and lateral parts. Every network helper follows the same sequence:
 * open a connection, post a command string and its arguments, read an int status, and release
 * everything through closeStreams.
 */

	boolean active;
	/**
     * Sideways position compared between actors in selectRival; a difference under its range
     * counts as being in the same lane.
     */
	private int crossTrackDist;
	private int aiHeading;
	private int pitchRate;
	private int objectX;
	private int cosRoll;
	public String label;
	public int labelIndex;
	public String modelName;
	public int bodyType;
	public int depthUnits;
	public int[][] slotTable;
	public char[] labelChars;
	/**
     * Five places. fillDelayTable creates it when null, but reset writes into it without a null
     * check, so it must exist before reset.
     */
	/**
	 * Per-track volume level; playTrack applies it when it is above -1 and uses 100 otherwise. The
	 * constructor gives it a single entry, so only track 0 has a slot until the array is replaced.
	 */
	/**
     * Per-wheel penetration depth for the current step, reset to 0 for each wheel before probing
     * so that wheels off the ground contribute nothing to the tilt rates.
     */
	/**
     * Four values; step subtracts 80 from each, clamps the result to ±36 and writes it to
     * audioOutput.neighborIndices.
     */
	public int[] delays;
	public int energy;
	/**
     * reset sets the first four places to 59999999.
     */
	/**
     * Scratch for selectRival: [0] rival index and [1] lateral difference; [2] briefly holds the
     * gap but is always rewritten with the steering offset, which becomes the default on the next
     * call.
     */
	public int[] lookup;
	// Font spacing etc, for drawString.
	public char[] chars;
	public int[] slots;
	public Object attachment;
	public String[] texts;
	public boolean airborne2;
	public int nodeType;
	public int[] counters;
	public int boneCount;
	public float[] weights;
	/**
     * The value updateSpeed relaxes speed toward; it is itself pulled toward plus or minus the
     * throttle force while a direction input is held.
     */
	public int brakeTimer;
	public int carIndex;
	public int direction;
	public Mesh body;
	public int bodyColor;
	public boolean ended;
	/**
     * Signed speed the physics methods ease toward targets; a change is never written here
     * directly but is applied as a delta to velX and componentCount.
     */
	public int decayTimer;
	public int bounceCount;
	public int sideScale;
	public int forwardScale;
	public int alertState;
	public int lookAhead;
	public int ammoReserve;
	public int coinCount;
	public int stateCode;
	public int stateTimer;
	public int targetIndex;
	public int anchorY;
	public int airTime;
	public int animIndex;
	public int segmentIndex;
	public int lateralX;
	public int activeFlag;
	public int dirX;

	/**
	 * The arrays sized by carCount are created only after game.initStates() returns, so they take
	 * whatever carCount holds at that point. Six groups are used throughout.
	 */
	public Actor(GameCanvas game, boolean z, boolean z1, boolean z2) {
		slotTable = new int[6][5];
		charBuffer = new char[15];
		labelChars = new char[9];
		chars = new char[9];
		counters = new int[4];
		slots = new int[4];
		lookup = new int[4];
		colorTable = new int[4];
		delays = new int[4];
		animValues = new int[16];
		costTable = new int[16][5];
		cellBuf = new char[16][5][9];
		caps = new int[5];
		labels2 = new char[5][9];
		this.game = game;
		this.game.initStates();
		this.game.lastKey = new int[6];
		this.game.amounts = new int[6 * this.game.carCount];
		this.game.standingPoints = new int[6];
		this.game.trackScores = new int[this.game.carCount];
		this.game.rankTimes = new int[6];
		this.game.rankOrder = new int[6];
		this.game.edgeIndex = new int[this.game.carCount * 6];
		reset();
	}

	/**
	 * Only the first childCount entries of children are visited. Each of those entries must be
	 * non-null, or the back-link loop throws.
	 */
	public Actor(int nodeType, Actor[] children, int childCount, int colorRed) {
		this.colorRed = colorRed;
		int i = 0;
		this.children = children;
		this.childCount = childCount;
		this.nodeType = nodeType;
		// link every child's partner back to this node
		for (; i < this.childCount; i++) {
			if (this.children[i].nextNode != null) {
				this.children[i].nextNode.nextNode = this;
			}
		}
	}

	/**
	 * Resetting currentFrame to -1 marks that no group is loaded. A second call therefore does not
	 * unload again, and setColor and setColorFromRgb skip findNearestIndex.
	 */
	public void releaseModel() {
		if (chars != null) {
			chars = null;
		}

		if (currentFrame >= 0) {
			game.releaseChildren(currentFrame);
		}

		currentFrame = -1;
	}

	/**
	 * active is set when bit 1 (value 2) or bit 24 (0x1000000) of game.eventFlags is held.
	 * airborne2 is cleared on every call.
	 */
	private void updateFlags() {
		active = false;
		airborne2 = false;
		if ((game.eventFlags & 2) == 2 || (game.eventFlags & 0x1000000) == 16777216 || 0 != 0) {
			active = true;
		}

		updateSpeedBand();
	}

	/**
	 * elapsedTicks is a low-pass filter: new = (old*200 + sample*56) >> 8, with sample =
	 * (velX*energy + componentCount*dirX) >> 10. Example: old 0, sample -400 gives -22400 >> 8 =
	 * -88, which is below -64 and turns audioEnabled on. The ±64 thresholds give hysteresis so the
	 * flag does not flicker. While the flag is on, the vectors are negated and aiHeading is turned
	 * by half of 65536 before sampling.
	 */
	private void updateWobble() {
		if (audioEnabled) {
			energy = -energy;
			dirX = -dirX;
			pitchRate = -pitchRate;
			aiHeading += 32768;
			crossTrackDist = -crossTrackDist;
			elapsedTicks = elapsedTicks * 200 + (velX * energy + componentCount * dirX >> 10) * 56;
			elapsedTicks >>= 8;
			if (elapsedTicks > 64) {
				audioEnabled = false;
			}
		} else {
			elapsedTicks = elapsedTicks * 200 + (velX * energy + componentCount * dirX >> 10) * 56;
			elapsedTicks >>= 8;
			if (elapsedTicks < -64) {
				audioEnabled = true;
			}
		}

		if (0 != 0) {
			energy = -energy;
			dirX = -dirX;
			pitchRate = -pitchRate;
			aiHeading += 32768;
		}

		// The mask keeps aiHeading in 0..65535 after the half-turn addition.
		aiHeading &= 65535;
	}

	/**
	 * Saves the current position (velX, componentCount) in objectX and airTime for applySteering.
	 * It then builds forward and side vectors from heading2 >> 8. childCount is reused here as the
	 * forward vector's second component. decayTimer and gForce are the position projected on those
	 * vectors, and the previous gForce is kept in bounceCount. direction adds brakeTimer*8 to
	 * heading2 before the shift, and colliderRadius and cosRoll hold the side vector for that
	 * steered heading.
	 */
	private void updateTransform() {
		objectX = velX;
		airTime = componentCount;
		cosYaw = -sinFixed(heading2 >> 8);
		childCount = -cosFixed(heading2 >> 8);
		lateralX = childCount;
		activeFlag = -cosYaw;
		decayTimer = velX * cosYaw + componentCount * childCount >> 14;
		bounceCount = gForce;
		gForce = velX * lateralX + componentCount * activeFlag >> 14;
		direction = heading2 + brakeTimer * 8 >> 8;
		colliderRadius = -cosFixed(direction);
		cosRoll = sinFixed(direction);
	}

	/**
	 * Must run after the position has moved since updateTransform, because the delta is measured
	 * from objectX and airTime. Twice the forward part feeds countdown unless airborne. The
	 * lateral part, scaled by anchorY/64, is taken from colorGreen. audioOutput must be non-null
	 * here.
	 */
	private void applySteering() {
		int deltaX = velX - objectX;
		int deltaZ = componentCount - airTime;
		int forward = deltaX * cosYaw + deltaZ * childCount >> 14;
		if (!airborne) {
			countdown += forward << 1;
		}

		int lateral = deltaX * colliderRadius + deltaZ * cosRoll >> 14;
		colorGreen -= anchorY * lateral >> 6;
		audioOutput.facing = heading2 & 0xffffff;
	}

	/**
	 * trackPoints stores five shorts per point, and the third is the heading. Reverse adds a half
	 * turn before masking, because + binds tighter than &. Example: stored -100 gives 65436
	 * forward and (32668 & 65535) = 32668 reversed.
	 */
	private void setWheelAngle(int index, boolean forward) {
		if (!forward) {
			aiHeading = trackPoints[index * 5 + 2] + 32768 & 65535;
		} else {
			aiHeading = trackPoints[index * 5 + 2] & 65535;
		}

	}

	/**
	 * Copies five entries from values, so values needs at least five. active2 is raised only when
	 * one of the first four changes, and it is never cleared here.
	 */
	public void setStateValues(int[] values) {
		for (int index = 0; index < 5; ++index) {
			if (colorTable[index] != values[index]) {
				if (index < 4) {
					active2 = true;
				}

				colorTable[index] = values[index];
			}
		}

	}

	/**
	 * Linear search over the first activeFace entries. It returns the first match when values
	 * repeat, and -1 when none matches.
	 */
	int indexOfValue(int value) {
		for (int index = 0; index < activeFace; ++index) {
			if (colorTable[index] == value) {
				return index;
			}
		}

		return -1;
	}

	/**
	 * After this, methods that read colorTable, animValues, lookup or audioOutput will throw until
	 * those fields are set again.
	 */
	public void releaseArrays() {
		colorTable = null;
		wheels = null;
		delays = null;
		animValues = null;
		lookup = null;
		if (0 == 0 && audioOutput != null) {
			audioOutput = null;
			audioOutput = null;
		}

	}

	/**
	 * While alertState < lookAhead, the top speed is baseSpeed shifted by 2000 per depth unit
	 * beyond ±1 and clamped to [baseSpeed/4, baseSpeed*5/4]. Example: baseSpeed 8000 and
	 * depthUnits 3 give 12000, clamped to 10000. depthUnits -4 gives 2000, exactly the floor.
	 * Positive depth adds ticks to alertState, and once it reaches lookAhead the result is
	 * baseSpeed/2.
	 */
	public int getTopSpeed(int ticks) {
		int topSpeed;
		if (alertState < lookAhead) {
			topSpeed = baseSpeed;
			if (depthUnits <= 1) {
				if (depthUnits < -1) {
					topSpeed += (depthUnits + 1) * 2000;
					if (topSpeed < baseSpeed >> 2) {
						topSpeed = baseSpeed >> 2;
					}
				}
			} else {
				topSpeed += (depthUnits - 1) * 2000;
				if (topSpeed > baseSpeed + (baseSpeed >> 2)) {
					topSpeed = baseSpeed + (baseSpeed >> 2);
				}
			}

			if (depthUnits > 0) {
				alertState += ticks;
			}
		} else {
			topSpeed = baseSpeed >> 1;
		}

		return topSpeed;
	}

	/**
	 * Moves animIndex toward target by 2*step without overshooting. Example: 10 toward 15 with
	 * step 2 gives 14, then 15.
	 */
	private int smoothValue(int step, int target) {
		if (animIndex >= target) {
			if (animIndex > target) {
				animIndex -= step << 1;
				if (animIndex < target) {
					animIndex = target;
				}
			}
		} else {
			animIndex += step << 1;
			if (animIndex > target) {
				animIndex = target;
			}
		}

		return animIndex;
	}

	// fixed-point approximation of sqrt(dx * dx + dy * dy)
	public static int approxHypot(int dx, int dy) {
		if (dx < 0) {
			dx = -dx;
		}

		if (dy < 0) {
			dy = -dy;
		}

		int major;
		int minor;
		if (dx >= dy) {
			major = dx;
			minor = dy;
		} else {
			major = dy;
			minor = dx;
		}

		int result = major * 1007 + minor * 441;
		if (major < minor << 4) {
			result -= major * 40;
		}

		return result + 512 >> 10;
	}

	// fixed-point approximation of the angle of the vector (x, y)
	public static int approxAngle(int x, int y) {
		if (y >> 16 != 0) {
			int absX;
			if (x >= 0) {
				absX = x;
			} else {
				absX = -x;
			}

			int angle = 0;
			if (y >= 0) {
				if (y + absX >> 16 != 0) {
					angle = 2097152 - 8192 * ((y - absX) / (y + absX >> 16) >> 8);
				}
			} else if (absX - y >> 16 != 0) {
				angle = 3 * 2097152 - 8192 * ((y + absX) / (absX - y >> 16) >> 8);
			}

			if (x >= 0) {
				return angle;
			} else {
				return -angle;
			}
		} else if (x >> 16 != 0) {
			return x >= 0 ? 4194304 : -4194304;
		} else {
			return 0;
		}
	}

	/**
	 * impact is the cross product of the edge and move vectors, times 30/16384, cut by 8 at level
	 * ≥ 2, plus speed. Example: edge (0,16384), move (100,0), speed 500 gives 3000+500 = 3500,
	 * which raises speed to 3500. A zero edge vector changes nothing. A hit while airborne lands
	 * the actor and clears autoDrive.
	 */
	private void updateDamage(int level, int edgeX, int edgeZ, int moveX, int moveZ) {
		int impact = (edgeZ * moveX - edgeX * moveZ) * 30 >> 14;
		if (level >= 2) {
			impact >>= 3;
		}

		impact += speed;
		boolean hit = false;
		if ((edgeX | edgeZ) != 0) {
			if (impact > 0) {
				hit = true;
				slideFactor = 256;
				if (contactStrength >= 0 && speed < impact) {
					speed = impact;
				}
			} else if (impact < 0) {
				hit = true;
				slideFactor = 256;
				if (contactStrength >= 0 && speed > impact) {
					speed = impact;
				}
			}

			if (airborne && hit) {
				airborne = false;
				ammoReserve = 0;
				coinCount = 0;
				game.autoDrive = false;
			}
		}

	}

	/**
	 * Sends table, count and userName, with null sent as an empty string. Returns the response
	 * positioned after the status int, or null when the status is negative or any exception
	 * occurs. An Error closes the output and connection, then is rethrown.
	 */
	public static DataInputStream getHighScore(int table, int count, String userName) {
		HttpConnection httpConnection = null;
		DataOutputStream output = null;
		DataInputStream input = null;

		try {
			httpConnection = openEntryConnection();
			output = openPostStream(httpConnection, 1);
			output.writeUTF("getHighScore");
			output.writeInt(table);
			output.writeInt(count);
			if (userName == null) {
				userName = "";
			}

			output.writeUTF(userName);
			input = readResponseStream(httpConnection);
			if (input.readInt() < 0) {
				input.close();
				input = null;
			}
		} catch (Exception e) {
			closeStreams(input, output, httpConnection);
			return null;
		} catch (Error e) {
			closeStreams(null, output, httpConnection);
			throw e;
		}

		// the response stream stays open for the caller to read the scores
		closeStreams(null, output, httpConnection);
		return input;
	}

	/**
	 * Output, input and connection are each closed in their own try, so one failure never skips
	 * the others. Null arguments are skipped.
	 */
	public static void closeStreams(DataInputStream stream, DataOutputStream output, HttpConnection httpConnection) {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				;
			}
		}

		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				;
			}
		}

		if (httpConnection != null) {
			try {
				httpConnection.close();
			} catch (IOException e) {
				;
			}
		}

	}

	/**
	 * getResourceAsStream is called on String's class, so relative names resolve against that
	 * class's package. A missing resource or read failure ends in a caught exception and a null
	 * result.
	 */
	public static byte[] loadResource(String name) {
		InputStream stream = null;
		byte[] data = null;

		try {
			InputStream resource = name.getClass().getResourceAsStream(name);
			stream = new DataInputStream(resource);
			data = readAll(stream);
		} catch (Exception e) {
			return data;
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
				;
			}

		}

		return data;
	}

	/**
	 * Full 1024-byte buffers go into chunks and a fresh buffer is started. The loop ends when read
	 * returns 0 or -1. Example: 2500 bytes become two chunks plus 452 bytes in buffer, copied into
	 * one 2500-byte array.
	 */
	public static byte[] readAll(InputStream stream) throws IOException {
		int filled = 0;
		Vector chunks = new Vector();
		byte[] buffer = new byte[1024];
		int read = 0;

		do {
			filled += read;
			if (filled == 1024) {
				chunks.addElement(buffer);
				buffer = new byte[1024];
				filled = 0;
			}

			read = stream.read(buffer, filled, 1024 - filled);
		} while(read > 0);

		int chunkCount = chunks.size();
		byte[] result = new byte[chunkCount * 1024 + filled];

		for(int index = 0; index < chunkCount; ++index) {
			byte[] chunk = (byte[])chunks.elementAt(index);
			System.arraycopy(chunk, 0, result, index * 1024, 1024);
		}

		if (filled > 0) {
			System.arraycopy(buffer, 0, result, chunkCount * 1024, filled);
		}

		return result;
	}

	/**
	 * Only the rating follows the command string. Returns the server's status int, or 0 on any
	 * failure.
	 */
	public static int rateGame(int rating, String userName) {
		HttpConnection httpConnection = null;
		DataOutputStream output = null;
		DataInputStream input = null;

		int result;
		try {
			httpConnection = openEntryConnection();
			output = openPostStream(httpConnection, 1);
			output.writeUTF("RATEGAME");
			output.writeInt(rating);
			input = readResponseStream(httpConnection);
			result = input.readInt();
		} catch (Exception e) {
			return 0;
		} finally {
			closeStreams(input, output, httpConnection);
		}

		return result;
	}

	/**
	 * details is written only when non-null, so the body has a variable length. On failure the
	 * result is 0 if the status was not yet read, or the read status if reading the message
	 * failed.
	 */
	public static int registerUser(String userName, String details, StringBuffer reply) {
		HttpConnection httpConnection = null;
		DataOutputStream output = null;
		DataInputStream input = null;
		int result = 0;

		try {
			httpConnection = openEntryConnection();
			output = openPostStream(httpConnection, 1);
			output.writeUTF("REGISTERUSER");
			output.writeUTF(userName);
			if (details != null) {
				output.writeUTF(details);
			}

			input = readResponseStream(httpConnection);
			result = input.readInt();
			String message = input.readUTF();
			reply.append(message);
		} catch (Exception e) {
			return result;
		} finally {
			closeStreams(input, output, httpConnection);
		}

		return result;
	}

	/**
	 * An empty string always follows the user name. Returns -1 if the exchange fails before the
	 * status is read.
	 */
	public static int addHighScore(int score, String userName, String extra, StringBuffer reply) {
		int result = -1;
		HttpConnection httpConnection = null;
		DataInputStream input = null;
		DataOutputStream output = null;

		try {
			httpConnection = openEntryConnection();
			output = openPostStream(httpConnection, 1);
			output.writeUTF("addHighScore");
			output.writeInt(score);
			if (userName == null) {
				userName = "";
			}

			output.writeUTF(userName);
			output.writeUTF("");
			input = readResponseStream(httpConnection);
			result = input.readInt();
			String message = input.readUTF();
			reply.append(message);
		} catch (Exception e) {
			return result;
		} finally {
			closeStreams(input, output, httpConnection);
		}

		return result;
	}

	/**
	 * Appends the returned text to value. Returns 0 if the status was never read.
	 */
	public static int lookupUserProperty(String key, StringBuffer value) {
		DataInputStream input = null;
		HttpConnection httpConnection = null;
		DataOutputStream output = null;
		int result = 0;

		try {
			httpConnection = openEntryConnection();
			output = openPostStream(httpConnection, 1);
			output.writeUTF("LookupUserProp");
			output.writeUTF(key);
			input = readResponseStream(httpConnection);
			result = input.readInt();
			String text = input.readUTF();
			value.append(text);
		} catch (Exception e) {
			return result;
		} finally {
			closeStreams(input, output, httpConnection);
		}

		return result;
	}

	/**
	 * Returns the server status, or 0 on any failure.
	 */
	public static int setUserProperty(String key, String value) {
		DataOutputStream output = null;
		HttpConnection httpConnection = null;
		DataInputStream input = null;

		int result;
		try {
			httpConnection = openEntryConnection();
			output = openPostStream(httpConnection, 1);
			output.writeUTF("SetUserProp");
			output.writeUTF(key);
			output.writeUTF(value);
			input = readResponseStream(httpConnection);
			result = input.readInt();
		} catch (Exception e) {
			return 0;
		} finally {
			closeStreams(input, output, httpConnection);
		}

		return result;
	}

	/**
	 * Unpacks a 0xRRGGBB int. Example: 0x3366FF gives 51, 102, 255. findNearestIndex runs only while a
	 * group is loaded.
	 */
	// Drops the colour setColorFromRgb gave, for cars shown in their own livery
	public void clearFrame() {
		colorRed = colorGreen = colorBlue = 0;
	}

	// Length (axis 1) or width (axis 0) of the car's collision box; radiusB and fadeTimer are its half-extents
	public int getSize(int axis) {
		return (axis == 1 ? radiusB : fadeTimer) << 1;
	}

	// Preselects entry index of this menu
	public void select(int index, boolean a, boolean b, boolean c) {
		colorBlue = index;
	}



	public void setColorFromRgb(int rgb) {
		colorRed = rgb >> 16 & 255;
		colorGreen = rgb >> 8 & 255;
		colorBlue = rgb & 255;
		if (currentFrame >= 0) {
			findNearestIndex();
		}

	}

	public void setColor(int colorRed, int colorGreen, int colorBlue) {
		this.colorRed = colorRed;
		this.colorGreen = colorGreen;
		this.colorBlue = colorBlue;
		if (currentFrame >= 0) {
			findNearestIndex();
		}

	}

	/**
	 * bodyColor is picked from energy, and unlisted energy values take the default colour.
	 */
	private void setCarInfo(int colliderRadius, int energy, boolean ended, int sizeX, int sizeY, int sizeZ, String modelName, int bodyType, String label, int labelIndex) {
		this.colliderRadius = colliderRadius;
		this.energy = energy;
		this.ended = ended;
		this.label = label;
		this.labelIndex = labelIndex;
		this.modelName = modelName;
		this.bodyType = bodyType;
		switch (this.energy) {
			case 82:
				bodyColor = 7910143;
				break;
			case 88:
				bodyColor = 8554630;
				break;
			case 94:
				bodyColor = 3973631;
				break;
			case 100:
				bodyColor = 8690857;
				break;
			case 112:
				bodyColor = 13028305;
				break;
			case 118:
				bodyColor = 6645247;
				break;
			default:
				bodyColor = 16777215;
		}

	}

	// writes the corner offset selected by the quadrant into animValues[0..2]
	private void setCornerOffset(int corner, int height, int forwardX, int forwardY, int forwardZ, int sideX, int sideY, int sideZ, int slope) {
		int offsetX;
		int offsetY;
		int offsetZ;
		// The corner selects the signs: 0 is +forward +side, 1 is +forward −side, 2 is −forward
		// +side, and any other value is −/−. The >> 16 drops the scale of the two multiplied
		// fixed-point values.
		switch (corner) {
			case 0:
				offsetX = forwardX * forwardScale + sideX * sideScale >> 16;
				offsetY = forwardY * forwardScale + sideY * sideScale >> 16;
				offsetZ = forwardZ * forwardScale + sideZ * sideScale >> 16;
				break;
			case 1:
				offsetX = forwardX * forwardScale + sideX * -sideScale >> 16;
				offsetY = forwardY * forwardScale + sideY * -sideScale >> 16;
				offsetZ = forwardZ * forwardScale + sideZ * -sideScale >> 16;
				break;
			case 2:
				offsetX = forwardX * -forwardScale + sideX * sideScale >> 16;
				offsetY = forwardY * -forwardScale + sideY * sideScale >> 16;
				offsetZ = forwardZ * -forwardScale + sideZ * sideScale >> 16;
				break;
			default:
				offsetX = forwardX * -forwardScale + sideX * -sideScale >> 16;
				offsetY = forwardY * -forwardScale + sideY * -sideScale >> 16;
				offsetZ = forwardZ * -forwardScale + sideZ * -sideScale >> 16;
				break;
		}

		// Example: baseHeight 100, height 80, heightSlope 512, slope 20 adds 20 + (10240 >> 10) =
		// 30 to offsetZ.
		int adjustedZ = offsetZ + (altitude - height) + (gravity * slope >> 10);
		animValues[0] = offsetX;
		animValues[1] = offsetY;
		animValues[2] = adjustedZ;
	}

	/**
	 * Reloads only when the index changes, or whenever it is negative. AI variants load without a
	 * wheel model. An unknown index is stored but loads nothing. An unchanged index with refresh
	 * only reapplies the texture.
	 */
	public void selectCarModel(int carIndex, boolean refresh, boolean aiModel, boolean textureFlag) {
		if (this.carIndex != carIndex || carIndex < 0) {
			this.carIndex = carIndex;
			switch (carIndex) {
				case -1:
					loadActorResources("car_focusrs.m3g", "wheel_coupe.m3g", 418, refresh);
					return;
				case 0:
					if (!aiModel) {
						loadActorResources("car_citroenc4.m3g", "wheel_coupe.m3g", 420, refresh);
					} else {
						loadActorResources("car_citroenc4_ai.m3g", null, 420, refresh);
					}
					break;
				case 1:
					if (!aiModel) {
						loadActorResources("car_focusrs.m3g", "wheel_coupe.m3g", 418, refresh);
					} else {
						loadActorResources("car_focusrs_ai.m3g", null, 418, refresh);
					}
					break;
				case 2:
					if (aiModel) {
						loadActorResources("car_subaru_ai.m3g", null, 412, refresh);
					} else {
						loadActorResources("car_subaru.m3g", "wheel_coupe.m3g", 412, refresh);
					}
					break;
				case 3:
					if (!aiModel) {
						loadActorResources("car_munchis_focus.m3g", "wheel_coupe.m3g", 416, refresh);
					} else {
						loadActorResources("car_munchis_focus_ai.m3g", null, 416, refresh);
					}
					break;
				case 4:
					if (!aiModel) {
						loadActorResources("car_stobart_focus.m3g", "wheel_coupe.m3g", 414, refresh);
					} else {
						loadActorResources("car_stobart_focus_ai.m3g", null, 414, refresh);
					}
					break;
				case 5:
					if (!aiModel) {
						loadActorResources("car_citroenxsara.m3g", "wheel_coupe.m3g", 422, refresh);
					} else {
						loadActorResources("car_citroenxsara_ai.m3g", null, 422, refresh);
					}
					break;
				default:
					return;
			}

		} else {
			if (refresh) {
				applyImageTexture(textureFlag);
			}

		}
	}

	/**
	 * The previous group is unloaded before the new one is loaded. The entry count is the upper 16
	 * bits of layout[resource + 1], and coinCount2 records it.
	 */
	public void loadCharTable(int currentFrame) {
		if (this.currentFrame >= 0) {
			game.releaseChildren(this.currentFrame);
		}

		this.currentFrame = currentFrame;
		game.unloadChildren(this.currentFrame);
		findNearestIndex();
		int resource = -1;
		if (currentFrame == 584) {
			resource = 431;
		} else if (currentFrame == 579) {
			resource = 428;
		}

		int frame = game.readIndex(resource);
		short length = (short)((game.layout[resource + 1] & -65536) >> 16);
		chars = new char[length];

		for(int index = 0; index < length; ++index) {
			chars[index] = game.readChar(frame);
		}

		coinCount2 = length;
		game.showError(resource);
	}

	/**
	 * The length is in bytes, so each entry takes two reads, low byte first. Java evaluates the
	 * operands left to right, which fixes that order. Example: bytes 0x34, 0x12 give 0x1234.
	 */
	public static void loadShortTable(GameCanvas engine) {
		int frame = engine.readIndex(434);
		short length = (short)((engine.layout[435] & -65536) >> 16);
		sinTable = new short[length >> 1];

		for(int index = 0; index < length >> 1; ++index) {
			short value = (short)(engine.readChar(frame) | engine.readChar(frame) << 8);
			sinTable[index] = value;
		}

		engine.showError(434);
	}

	/**
	 * Four reads per entry, little-endian, and the length in bytes is divided by 4.
	 */
	public static void loadIntTable(GameCanvas engine) {
		int frame = engine.readIndex(425);
		short length = (short)((engine.layout[426] & -65536) >> 16);
		angleTable = new int[length >> 2];

		for(int index = 0; index < length >> 2; ++index) {
			int value = engine.readChar(frame) | engine.readChar(frame) << 8 | engine.readChar(frame) << 16 | engine.readChar(frame) << 24;
			angleTable[index] = value;
		}

		engine.showError(425);
	}

	/**
	 * lastOption is assigned first because the copy loop is bounded by it. Every destination and
	 * source array needs at least gridIndex entries.
	 */
	public void saveState() {
		game.lastOption = game.gridIndex;
		game.finished = game.bulletCount;
		game.cursorX = game.gridOffset;
		game.lastMove = game.recordStartX;
		game.headingAngle = game.recordStartY;
		game.kind = game.recordStartZ;
		game.recordMove = game.buildCount;
		game.lastPhase = game.clockTicks;
		game.recordKind = game.fogLevel;

		for(int index = 0; index < game.lastOption; ++index) {
			game.cellHeights[index] = game.tileHeights[index];
			game.cellTypes[index] = game.tileTypes[index];
			game.cellTextures[index] = game.tileTextures[index];
			game.cellObjects[index] = game.tileObjects[index];
			game.cellGridFlags[index] = game.tileFlags[index];
			game.cellShades[index] = game.tileShades[index];
			game.cellAngles[index] = game.tileAngles[index];
		}

	}
	// ---- from Actor.4.java ----
/*
 * Holds per-level timing tables and scratch state for a run, and resets both its own arrays and
 * many of the GameCanvas arrays it reaches through game. reset first clears every table to zero,
 * NUL or 59999999. It then calls initHighScores and resetTimeTable, lets fillCostTable write times
 * for the recognised level indices, and finally asks game to reset its cells and counters.
 * fillDelayTable and fillThresholds choose a row of constants by comparing childCount with
 * GameCanvas index fields, so whatever childCount holds at call time decides what they load.
 * clearChildren drops the two node arrays and zeroes their counts, including childCount.
 */

/**
 * Declares no constructor, so every array field is null until assigned. reset and resetCounters
 * expect their arrays to be allocated already; only delays and animValues are created by this
 * class's own methods.
 */

    private int cursor;
    public int exitFrame;
    public int[] buffer;
    /**
	 * Monitor for every change of engineSound and currentFrame; playTrack synchronizes on it
	 * directly, so it must be non-null before that call.
	 */
	public Object lock2;
    /**
	 * Triangles of the strip; each holds three vertex indices and the indices of its neighbours.
	 */
	public Actor[] faceNodes;
    public int anchorX;
    /**
     * Projection of the position, measured from the next track point, onto the current segment
     * direction; a negative value means that point has not yet been passed.
     */
	public int alongDist;
    public int extentQ;
    // Per-level labels, five places of nine characters each.
    public int colorBase;
    /**
     * Running average of decayTimer, updated in step with weight 1/8 per frame.
     */
	public int avgSpeed;
    public int frameW;
    public int frameH;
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
        game.counterE = 0;
        game.checkpoint2 = 0;
        game.cursor = 0;
        game.currentIndex = 0;
        // Sixteen rows of five places each: every cost starts at 59999999 and every nine-character
        // label is filled with NUL characters.
        for (int i = 0; i < 16; i++) {
            for (int col = 0; col < 5; col++) {
                costTable[i][col] = 59999999;
                for (int slot = 0; slot < 9; slot++) {
                    cellBuf[i][col][slot] = '\0';
                }
            }
        }
        for (int col = 0; col < 5; col++) {
            caps[col] = 0;
            for (int slot = 0; slot < 9; slot++) {
                labels2[col][slot] = '\0';
            }
        }
        // Six columns on game: counts and times go to 0, and answers is set to the identity order,
        // so it reads 0,1,2,3,4,5 afterwards.
        for (int col = 0; col < 6; col++) {
            game.lastKey[col] = 0;
            game.rankTimes[col] = 0;
            game.rankOrder[col] = col;
        }
        // trackScores is sized by carCount, while edgeIndex and counts use six entries per cell.
        // With carCount 10, the second loop covers 60 entries and sets each edgeIndex entry to -1
        // rather than 0.
        for (int col = 0; col < game.carCount; col++) {
            game.trackScores[col] = 0;
        }
        for (int col = 0; col < game.carCount * 6; col++) {
            game.edgeIndex[col] = -1;
            game.amounts[col] = 0;
        }
        for (int col = 0; col < 4; col++) {
            counters[col] = 0;
            slots[col] = 0;
        }
        colorRed = 0;
        bodyColor = 0;
        colorBlue = 0;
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
        game.resetState2();
        game.resetCounters();
    }

    /**
     * Walks the first carCount rows, so carCount must not exceed the 16 rows that reset
     * prepares. A row is written only when its number equals one of game's index fields; rows that
     * match none are left unchanged.
     */
    private void fillCostTable() {
        for (int i = 0; i < game.carCount; i++) {
            // In the else-if chain the first matching field wins if two fields share a value. Each
            // branch writes all five places, so a matched row keeps nothing from before.
            if (i == 0) {
                costTable[i][0] = game.timeToMillis(1, 19, 64);
                costTable[i][1] = game.timeToMillis(1, 21, 8);
                costTable[i][2] = game.timeToMillis(1, 27, 32);
                costTable[i][3] = game.timeToMillis(1, 29, 76);
                costTable[i][4] = game.timeToMillis(1, 34, 0);
            } else if (i == game.modeChase) {
                costTable[i][0] = game.timeToMillis(1, 20, 81);
                costTable[i][1] = game.timeToMillis(1, 28, 11);
                costTable[i][2] = game.timeToMillis(1, 35, 65);
                costTable[i][3] = game.timeToMillis(1, 43, 0);
                costTable[i][4] = game.timeToMillis(1, 50, 24);
            } else if (i == game.modeRace) {
                costTable[i][0] = game.timeToMillis(2, 17, 0);
                costTable[i][1] = game.timeToMillis(2, 22, 11);
                costTable[i][2] = game.timeToMillis(2, 28, 65);
                costTable[i][3] = game.timeToMillis(2, 32, 0);
                costTable[i][4] = game.timeToMillis(2, 38, 24);
            } else if (i == game.stateRace) {
                costTable[i][0] = game.timeToMillis(1, 58, 10);
                costTable[i][1] = game.timeToMillis(2, 1, 2);
                costTable[i][2] = game.timeToMillis(2, 3, 0);
                costTable[i][3] = game.timeToMillis(2, 11, 12);
                costTable[i][4] = game.timeToMillis(2, 19, 45);
            } else if (i == game.codeB) {
                costTable[i][0] = game.timeToMillis(1, 57, 0);
                costTable[i][1] = game.timeToMillis(2, 1, 2);
                costTable[i][2] = game.timeToMillis(2, 6, 0);
                costTable[i][3] = game.timeToMillis(2, 11, 12);
                costTable[i][4] = game.timeToMillis(2, 16, 45);
            } else if (i == game.codeA) {
                costTable[i][0] = game.timeToMillis(1, 59, 89);
                costTable[i][1] = game.timeToMillis(2, 2, 41);
                costTable[i][2] = game.timeToMillis(2, 5, 45);
                costTable[i][3] = game.timeToMillis(2, 9, 44);
                costTable[i][4] = game.timeToMillis(2, 15, 1);
            } else if (i == game.stateResults) {
                costTable[i][0] = game.timeToMillis(1, 39, 3);
                costTable[i][1] = game.timeToMillis(1, 41, 2);
                costTable[i][2] = game.timeToMillis(2, 43, 0);
                costTable[i][3] = game.timeToMillis(2, 46, 12);
                costTable[i][4] = game.timeToMillis(2, 49, 45);
            } else if (i == game.codeC) {
                costTable[i][0] = game.timeToMillis(2, 36, 3);
                costTable[i][1] = game.timeToMillis(2, 42, 36);
                costTable[i][2] = game.timeToMillis(2, 48, 64);
                costTable[i][3] = game.timeToMillis(2, 53, 48);
                costTable[i][4] = game.timeToMillis(2, 59, 76);
            } else if (i == 0) {
                costTable[i][0] = game.timeToMillis(2, 40, 0);
                costTable[i][1] = game.timeToMillis(2, 45, 0);
                costTable[i][2] = game.timeToMillis(2, 50, 0);
                costTable[i][3] = game.timeToMillis(2, 55, 0);
                costTable[i][4] = game.timeToMillis(3, 0, 0);
            } else if (i == 0) {
                costTable[i][0] = game.timeToMillis(2, 40, 0);
                costTable[i][1] = game.timeToMillis(2, 45, 0);
                costTable[i][2] = game.timeToMillis(2, 50, 0);
                costTable[i][3] = game.timeToMillis(2, 55, 0);
                costTable[i][4] = game.timeToMillis(3, 0, 0);
            } else if (i == 0) {
                costTable[i][0] = game.timeToMillis(2, 40, 0);
                costTable[i][1] = game.timeToMillis(2, 45, 0);
                costTable[i][2] = game.timeToMillis(2, 50, 0);
                costTable[i][3] = game.timeToMillis(2, 55, 0);
                costTable[i][4] = game.timeToMillis(3, 0, 0);
            } else if (i == 0) {
                costTable[i][0] = game.timeToMillis(2, 40, 0);
                costTable[i][1] = game.timeToMillis(2, 45, 0);
                costTable[i][2] = game.timeToMillis(2, 50, 0);
                costTable[i][3] = game.timeToMillis(2, 55, 0);
                costTable[i][4] = game.timeToMillis(3, 0, 0);
            } else if (i == 0) {
                costTable[i][0] = game.timeToMillis(2, 40, 0);
                costTable[i][1] = game.timeToMillis(2, 45, 0);
                costTable[i][2] = game.timeToMillis(2, 50, 0);
                costTable[i][3] = game.timeToMillis(2, 55, 0);
                costTable[i][4] = game.timeToMillis(3, 0, 0);
            } else if (i == 0) {
                costTable[i][0] = game.timeToMillis(2, 40, 0);
                costTable[i][1] = game.timeToMillis(2, 45, 0);
                costTable[i][2] = game.timeToMillis(2, 50, 0);
                costTable[i][3] = game.timeToMillis(2, 55, 0);
                costTable[i][4] = game.timeToMillis(3, 0, 0);
            } else if (i == 0) {
                costTable[i][0] = game.timeToMillis(2, 40, 0);
                costTable[i][1] = game.timeToMillis(2, 45, 0);
                costTable[i][2] = game.timeToMillis(2, 50, 0);
                costTable[i][3] = game.timeToMillis(2, 55, 0);
                costTable[i][4] = game.timeToMillis(3, 0, 0);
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
        // equals game.modeChase, delays[0] becomes game.timeToMillis(1, 29, 51).
        if (this.childCount == 0) {
            delays[0] = game.timeToMillis(1, 27, 45);
            delays[1] = game.timeToMillis(1, 30, 8);
            delays[2] = game.timeToMillis(1, 38, 32);
            delays[3] = game.timeToMillis(1, 43, 12);
            delays[4] = game.timeToMillis(1, 47, 45);
        } else if (this.childCount == game.modeChase) {
            delays[0] = game.timeToMillis(1, 29, 51);
            delays[1] = game.timeToMillis(1, 34, 11);
            delays[2] = game.timeToMillis(1, 39, 65);
            delays[3] = game.timeToMillis(1, 43, 0);
            delays[4] = game.timeToMillis(1, 47, 24);
        } else if (this.childCount == game.modeRace) {
            delays[0] = game.timeToMillis(2, 18, 0);
            delays[1] = game.timeToMillis(2, 22, 11);
            delays[2] = game.timeToMillis(2, 28, 65);
            delays[3] = game.timeToMillis(2, 32, 0);
            delays[4] = game.timeToMillis(2, 38, 24);
        } else if (this.childCount == game.stateRace) {
            delays[0] = game.timeToMillis(2, 1, 0);
            delays[1] = game.timeToMillis(2, 3, 2);
            delays[2] = game.timeToMillis(2, 11, 0);
            delays[3] = game.timeToMillis(2, 19, 12);
            delays[4] = game.timeToMillis(2, 22, 45);
        } else if (this.childCount == game.codeB) {
            delays[0] = game.timeToMillis(2, 1, 90);
            delays[1] = game.timeToMillis(2, 3, 75);
            delays[2] = game.timeToMillis(2, 6, 0);
            delays[3] = game.timeToMillis(2, 11, 12);
            delays[4] = game.timeToMillis(2, 16, 45);
        } else if (this.childCount == game.codeA) {
            delays[0] = game.timeToMillis(2, 5, 89);
            delays[1] = game.timeToMillis(2, 7, 41);
            delays[2] = game.timeToMillis(2, 9, 45);
            delays[3] = game.timeToMillis(2, 11, 44);
            delays[4] = game.timeToMillis(2, 15, 1);
        } else if (this.childCount == game.stateResults) {
            delays[0] = game.timeToMillis(1, 39, 3);
            delays[1] = game.timeToMillis(1, 41, 2);
            delays[2] = game.timeToMillis(1, 43, 0);
            delays[3] = game.timeToMillis(1, 46, 12);
            delays[4] = game.timeToMillis(1, 49, 45);
        } else if (this.childCount == game.codeC) {
            delays[0] = game.timeToMillis(2, 24, 3);
            delays[1] = game.timeToMillis(2, 30, 36);
            delays[2] = game.timeToMillis(2, 35, 64);
            delays[3] = game.timeToMillis(2, 42, 48);
            delays[4] = game.timeToMillis(2, 50, 76);
        } else if (this.childCount == 0) {
            delays[0] = game.timeToMillis(2, 40, 0);
            delays[1] = game.timeToMillis(2, 45, 0);
            delays[2] = game.timeToMillis(2, 50, 0);
            delays[3] = game.timeToMillis(2, 55, 0);
            delays[4] = game.timeToMillis(3, 0, 0);
        } else if (this.childCount == 0) {
            delays[0] = game.timeToMillis(2, 40, 0);
            delays[1] = game.timeToMillis(2, 45, 0);
            delays[2] = game.timeToMillis(2, 50, 0);
            delays[3] = game.timeToMillis(2, 55, 0);
            delays[4] = game.timeToMillis(3, 0, 0);
        } else if (this.childCount == 0) {
            delays[0] = game.timeToMillis(2, 40, 0);
            delays[1] = game.timeToMillis(2, 45, 0);
            delays[2] = game.timeToMillis(2, 50, 0);
            delays[3] = game.timeToMillis(2, 55, 0);
            delays[4] = game.timeToMillis(3, 0, 0);
        } else if (this.childCount == 0) {
            delays[0] = game.timeToMillis(2, 40, 0);
            delays[1] = game.timeToMillis(2, 45, 0);
            delays[2] = game.timeToMillis(2, 50, 0);
            delays[3] = game.timeToMillis(2, 55, 0);
            delays[4] = game.timeToMillis(3, 0, 0);
        } else if (this.childCount == 0) {
            delays[0] = game.timeToMillis(2, 40, 0);
            delays[1] = game.timeToMillis(2, 45, 0);
            delays[2] = game.timeToMillis(2, 50, 0);
            delays[3] = game.timeToMillis(2, 55, 0);
            delays[4] = game.timeToMillis(3, 0, 0);
        } else if (this.childCount == 0) {
            delays[0] = game.timeToMillis(2, 40, 0);
            delays[1] = game.timeToMillis(2, 45, 0);
            delays[2] = game.timeToMillis(2, 50, 0);
            delays[3] = game.timeToMillis(2, 55, 0);
            delays[4] = game.timeToMillis(3, 0, 0);
        } else if (this.childCount == 0) {
            delays[0] = game.timeToMillis(2, 40, 0);
            delays[1] = game.timeToMillis(2, 45, 0);
            delays[2] = game.timeToMillis(2, 50, 0);
            delays[3] = game.timeToMillis(2, 55, 0);
            delays[4] = game.timeToMillis(3, 0, 0);
        } else if (this.childCount == game.stateReplay) {
            delays[0] = game.timeToMillis(2, 40, 0);
            delays[1] = game.timeToMillis(2, 45, 0);
            delays[2] = game.timeToMillis(2, 50, 0);
            delays[3] = game.timeToMillis(2, 55, 0);
            delays[4] = game.timeToMillis(3, 0, 0);
        }
    }

    /**
     * Always starts from a fresh animValues of game.groupCounter entries, then writes three
     * thresholds for the row chosen by childCount; if no row matches, every entry stays 0. The
     * first eight branches write place 2 with no length check, so groupCounter must be at least 3
     * whenever one of them matches.
     */
    public void fillThresholds() {
        if (animValues != null) {
            animValues = null;
            animValues = null;
        }
        // Because the array is new on every call, values from an earlier level never carry over,
        // and any place not written below stays 0.
        animValues = new int[game.groupCounter];
        if (this.childCount == 0) {
            animValues[0] = 23000;
            animValues[1] = 44000;
            animValues[2] = 71000;
        } else if (this.childCount == game.modeChase) {
            animValues[0] = 24100;
            animValues[1] = 50000;
            animValues[2] = 70300;
        } else if (this.childCount == game.modeRace) {
            animValues[0] = 37000;
            animValues[1] = 74400;
            animValues[2] = 110000;
        } else if (this.childCount == game.stateRace) {
            // Only this row builds its values with game.timeToMillis; the results go into the
            // same three places that the other rows fill with literals.
            animValues[0] = game.timeToMillis(0, 33, 50);
            animValues[1] = game.timeToMillis(1, 4, 60);
            animValues[2] = game.timeToMillis(1, 34, 0);
        } else if (this.childCount == game.codeB) {
            animValues[0] = 27200;
            animValues[1] = 53770;
            animValues[2] = 94100;
        } else if (this.childCount == game.codeA) {
            animValues[0] = 40000;
            animValues[1] = 71000;
            animValues[2] = 100000;
        } else if (this.childCount == game.stateResults) {
            animValues[0] = 21500;
            animValues[1] = 53200;
            animValues[2] = 81000;
        } else if (this.childCount == game.codeC) {
            animValues[0] = 42400;
            animValues[1] = 70000;
            animValues[2] = 107000;
        } else if (this.childCount == game.codeB) {
            animValues[0] = 26200;
            animValues[1] = 52770;
            if (game.groupCounter > 2) {
                animValues[2] = 92600;
            }
        } else if (this.childCount == 0) {
            animValues[0] = 32500;
            animValues[1] = 65000;
            if (game.groupCounter > 2) {
                animValues[2] = 97500;
            }
        } else if (this.childCount == 0) {
            animValues[0] = 32500;
            animValues[1] = 65000;
            if (game.groupCounter > 2) {
                animValues[2] = 97500;
            }
        } else if (this.childCount == 0) {
            animValues[0] = 32500;
            animValues[1] = 65000;
            if (game.groupCounter > 2) {
                animValues[2] = 97500;
            }
        } else if (this.childCount == 0) {
            animValues[0] = 32500;
            animValues[1] = 65000;
            if (game.groupCounter > 2) {
                animValues[2] = 97500;
            }
        } else if (this.childCount == 0) {
            animValues[0] = 32500;
            animValues[1] = 65000;
            if (game.groupCounter > 2) {
                animValues[2] = 97500;
            }
        } else if (this.childCount == 0) {
            animValues[0] = 32500;
            animValues[1] = 65000;
            if (game.groupCounter > 2) {
                animValues[2] = 97500;
            }
        } else if (this.childCount == 0) {
            animValues[0] = 32500;
            animValues[1] = 65000;
            if (game.groupCounter > 2) {
                animValues[2] = 97500;
            }
        } else if (this.childCount == game.stateReplay) {
            animValues[0] = 32500;
            animValues[1] = 65000;
            if (game.groupCounter > 2) {
                animValues[2] = 97500;
            }
        }
    }
	// ---- from Actor.5.java ----
/*
 * Actor is one mutable class that serves as a race car, as its wheel and probe helpers, as pooled
 * particles and as a sound holder. Which fields matter depends on the constructor that built the
 * instance. A car is built by the two-argument constructor, cleared by reset, given stats by
 * applyStats and initPower, and put on the track by placeAt and placeWheels. Each frame it is then
 * steered and drawn through render. Track points are packed five shorts per point, and positions
 * are fixed-point ints scaled by shifts. All drawing reuses the scratch bodyTransform, which
 * each draw first sets from the caller's transform.
 */

/**
 * The same type plays different roles, and helper instances reuse car fields for other data. A
 * particle keeps its kind in componentCount and its velocity in moveX, level and moveZ. A wheel keeps
 * its X in velX and its negated Z in heading2.
 */


    private int stuckCount;
    private int pushTimer;
    private int pushAngle;
    private int avoidTimer;
    private int avoidSide;
    private int slipTimer;
    private int slipAngle;
    private int jumpTimer;
    private int jumpHeight;
    private int fallSpeed;
    private int aimAngle;
    public int totalTime;
    public int nitro;
    public int nitroTimer;
    public int hitCount;
    public short segment;
    public short surface;
    /**
     * Always four wheel actors, indexed 0 to 3; placeWheels copies the same track point into all
     * of them and samples ground height only through wheel 0.
     */
    public Actor[] wheels;
    public int[] stagePower;
    /**
     * Fixed pool of 20 particle actors, allocated by the two-argument constructor and recycled by
     * spawnParticle instead of being created per effect.
     */
    public Actor[] particles;
    public int moveZ;
    public int variant;
    public int type;
    public int selection;
    /**
     * Angle in 24-bit units, so a full turn is 16777216. Track-derived values add a quarter turn
     * (16384) to the point angle before shifting left by 8, so a point angle of 0 gives 4194304.
     */
    public int heading;
    public int life;
    public int moveX;
    public int steerInput;
    public VertexBuffer effectVertices;
    /**
     * Compared against game.bonusCount in the same 24-bit units to fade the lights in render.
     */
    public int facing;
    public boolean boosting;
    /**
     * Per-wheel x, y and z offsets in model units; a positive x marks a wheel on the side that
     * renderWheel mirrors.
     */
    public float[][] wheelOffsets;
    /**
     * Only entries 2 and 3 are read here, one for each of the two lights drawn by render and
     * renderSiren.
     */
    public float[][] lightOffsets;
    public int spinOut;
    /**
     * Two entries, one per exhaust drawn by renderExhaust.
     */
    public float[][] exhaustOffsets;
    public int trackSide;
    public char[][][] grid;
    public Mesh glowMesh;
    public Mesh flashMesh;
    public int brake;
    public boolean boostReady;
    public boolean overtaking;
    public int overtakeTimer;
    public int overtakeSide;
    public int airSpin;
    public boolean inAir;
    public int speedBonus;
    public int accelBonus;
    public int gripBonus;
    public int carId;
    public int power;
    public int grip;
    public int gearTimer;
    public Transform bodyTransform;
    public int posZ;
    public int bounceHeight;
    /**
     * Animation index into appearances; renderExhaust wraps it back to 0 once it passes 2.
     */
    public int exhaustFrame;

    // Sets the power values for the car model; unknown non-zero models keep the previous power.
    public void initPower() {
        if (stagePower != null) {
            stagePower = null;
            stagePower = null;
        }
        // The array length follows game.groupCounter. Indexes 0 and 1 are written below without a
        // guard, so stageCount must be at least 2; index 2 is written only when more than two
        // stages exist.
        stagePower = new int[game.groupCounter];
        if (stagePower != null) {
            stagePower = null;
            stagePower = null;
        }
        stagePower = new int[game.groupCounter];
        // The local copy is compared against the game's model constants in a fixed order, and the
        // first match wins. The zero test comes first, so a model constant equal to 0 would get
        // the 35000 settings. For example, a type equal to game.stateResults gets power 30000 and
        // stage 2 power 33000.
        int type = this.childCount;
        if (type != 0) {
            if (type != game.modeChase) {
                if (type != game.stateResults) {
                    if (type != game.codeC) {
                        if (type != game.codeA) {
                            if (type != game.stateRace) {
                                if (type != game.modeRace) {
                                    if (type != game.codeB) {
                                        if (type != game.stateReplay) {
                                            if (type != 0) {
                                                if (type != 0) {
                                                    if (type != 0) {
                                                        if (type != 0) {
                                                            if (type != 0) {
                                                                if (type != 0) {
                                                                    if (type == 0) {
                                                                        power = 40000;
                                                                        stagePower[0] = 30000;
                                                                        stagePower[1] = 30000;
                                                                        if (game.groupCounter > 2) {
                                                                            stagePower[2] = 30000;
                                                                        }
                                                                    }
                                                                } else {
                                                                    power = 40000;
                                                                    stagePower[0] = 30000;
                                                                    stagePower[1] = 30000;
                                                                    if (game.groupCounter > 2) {
                                                                        stagePower[2] = 30000;
                                                                    }
                                                                }
                                                            } else {
                                                                power = 40000;
                                                                stagePower[0] = 30000;
                                                                stagePower[1] = 30000;
                                                                if (game.groupCounter > 2) {
                                                                    stagePower[2] = 30000;
                                                                }
                                                            }
                                                        } else {
                                                            power = 40000;
                                                            stagePower[0] = 30000;
                                                            stagePower[1] = 30000;
                                                            if (game.groupCounter > 2) {
                                                                stagePower[2] = 30000;
                                                            }
                                                        }
                                                    } else {
                                                        power = 40000;
                                                        stagePower[0] = 30000;
                                                        stagePower[1] = 30000;
                                                        if (game.groupCounter > 2) {
                                                            stagePower[2] = 30000;
                                                        }
                                                    }
                                                } else {
                                                    power = 40000;
                                                    stagePower[0] = 30000;
                                                    stagePower[1] = 30000;
                                                    if (game.groupCounter > 2) {
                                                        stagePower[2] = 30000;
                                                    }
                                                }
                                            } else {
                                                power = 40000;
                                                stagePower[0] = 30000;
                                                stagePower[1] = 30000;
                                                if (game.groupCounter > 2) {
                                                    stagePower[2] = 30000;
                                                }
                                            }
                                        } else {
                                            power = 40000;
                                            stagePower[0] = 30000;
                                            stagePower[1] = 30000;
                                            if (game.groupCounter > 2) {
                                                stagePower[2] = 30000;
                                            }
                                        }
                                    } else {
                                        power = 50000;
                                        stagePower[0] = 30000;
                                        stagePower[1] = 30000;
                                        if (game.groupCounter > 2) {
                                            stagePower[2] = 30000;
                                        }
                                    }
                                } else {
                                    power = 62000;
                                    stagePower[0] = 30000;
                                    stagePower[1] = 30000;
                                    if (game.groupCounter > 2) {
                                        stagePower[2] = 33000;
                                    }
                                }
                            } else {
                                power = 45000;
                                stagePower[0] = 30000;
                                stagePower[1] = 30000;
                                if (game.groupCounter > 2) {
                                    stagePower[2] = 35000;
                                }
                            }
                        } else {
                            power = 51000;
                            stagePower[0] = 30000;
                            stagePower[1] = 30000;
                            if (game.groupCounter > 2) {
                                stagePower[2] = 33000;
                            }
                        }
                    } else {
                        power = 62000;
                        stagePower[0] = 30000;
                        stagePower[1] = 30000;
                        if (game.groupCounter > 2) {
                            stagePower[2] = 35000;
                        }
                    }
                } else {
                    power = 30000;
                    stagePower[0] = 30000;
                    stagePower[1] = 30000;
                    if (game.groupCounter > 2) {
                        stagePower[2] = 33000;
                    }
                }
            } else {
                power = 37000;
                stagePower[0] = 30000;
                stagePower[1] = 30000;
                if (game.groupCounter > 2) {
                    stagePower[2] = 30000;
                }
            }
        } else {
            // Type 0 falls here and gets power 35000 with 30000 for every stage.
            power = 35000;
            stagePower[0] = 30000;
            stagePower[1] = 30000;
            if (game.groupCounter > 2) {
                stagePower[2] = 30000;
            }
        }
        // The chosen power is also published to the game, so each call overwrites game.bottomMargin with
        // the value of the car most recently initialized.
        game.bottomMargin = power;
    }

    /**
     * Draws one wheel from the car transform without changing that transform, because all offsets
     * and rotations go into the scratch bodyTransform.
     */
    private void renderWheel(Transform transform, int wheel) {
        bodyTransform.set(transform);
        // The suspension value (neighborIndices) is scaled by 1/256 and added to the wheel's height, so a suspension
        // of 64 raises the wheel by 0.25 units.
        bodyTransform.postTranslate(wheelOffsets[wheel][0], wheelOffsets[wheel][1] + neighborIndices[wheel] * 0.00390625F, wheelOffsets[wheel][2]);
        bodyTransform.postRotate(-colliderRadius >> 5, 1.0F, 0.0F, 0.0F);
        // wheels on the right side are mirrored
        if (wheelOffsets[wheel][0] > 0.0F) {
            bodyTransform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
        }
        // When bodyMesh is null the transform is still computed, but nothing is drawn.
        if (bodyMesh != null) {
            game.graphics3D.render(bodyMesh, bodyTransform);
        }
    }

    /**
     * Whether exhaust shows at all depends on player 0's healTicks, not this actor's, so every
     * car shows or hides exhaust together.
     */
    private void renderExhaust(Transform transform) {
        if (game.cars != null && game.cars[0].healTicks > 0) {
            // The wrap happens before the read, so the index used is always 0, 1 or 2. For
            // example, frame 2 is drawn and then becomes 3, and the next call resets it to 0.
            if (exhaustFrame > 2) {
                exhaustFrame = 0;
            }
            Appearance appearance = appearances[exhaustFrame];
            // At detail level 3 the index is never advanced, so the same exhaust frame is shown
            // every time.
            if (game.gameState != 3) {
                exhaustFrame++;
            }
            for (int i = 0; i < 2; i++) {
                bodyTransform.set(transform);
                bodyTransform.postTranslate(exhaustOffsets[i][0], exhaustOffsets[i][1], exhaustOffsets[i][2]);
                game.graphics3D.render(null, null, appearance, bodyTransform);
            }
        }
    }

    /**
     * Draws two blinking lights near a given phase and distance and always returns true, even when
     * nothing is drawn because a mesh is missing or the actor is too far away.
     */
    public boolean renderSiren(Transform transform, int phase, int distance) {
        if (glowMesh != null && flashMesh != null) {
            // The phase offsets the blink timing so that different actors do not flash in step;
            // for example, phase -2 gives an offset of 300.
            int offset = (Math.abs(phase) + 1) * 100;
            // Lights are drawn only when distance is below 19200.
            if (distance < 19200) {
                // the two lights blink alternately
                int leftOn;
                // Addition binds before the shift, and the shift before the mask. With s =
                // (frameCount + offset) >> 7, this light is on when s mod 4 is 2 or 3, and the
                // right light when s mod 4 is 1 or 2. Each phase therefore lasts 128 counts: none
                // on, then right only, then both, then left only. For example, frameCount 200 with
                // offset 100 gives s = 2, so both lights are on.
                if ((game.clock + offset >> 7 & 2) == 2) {
                    leftOn = 1;
                } else {
                    leftOn = 0;
                }
                if (leftOn != 0) {
                    bodyTransform.set(transform);
                    bodyTransform.postTranslate(lightOffsets[2][0], lightOffsets[2][1], lightOffsets[2][2]);
                    game.graphics3D.render(flashMesh, bodyTransform);
                }
                int rightOn;
                if (((game.clock + offset >> 7) + 1 & 2) == 2) {
                    rightOn = 1;
                } else {
                    rightOn = 0;
                }
                if (rightOn != 0) {
                    bodyTransform.set(transform);
                    bodyTransform.postTranslate(lightOffsets[3][0], lightOffsets[3][1], lightOffsets[3][2]);
                    game.graphics3D.render(glowMesh, bodyTransform);
                }
            }
        }
        return true;
    }

    /**
     * With bodyOnly set, only the body mesh is drawn, with the transform as given. Otherwise
     * wheels, body, lights and exhaust are drawn and the caller's transform is changed in place.
     * Only the 0.105 body lift is undone at the end, so the transform returns 0.1 higher than it
     * came in.
     */
    public void render(int meshIndex, Transform transform, boolean withExhaust, boolean withLights, boolean bodyOnly) {
        if (!bodyOnly) {
            int wheel = 0;
            // Wheels are placed 0.1 above the incoming origin, and the body sits a further 0.105
            // above that.
            transform.postTranslate(0.0F, 0.1F, 0.0F);
            for (; wheel < 4; wheel++) {
                renderWheel(transform, wheel);
            }
            transform.postTranslate(0.0F, 0.105F, 0.0F);
            if (meshes[meshIndex] != null) {
                game.graphics3D.render(meshes[meshIndex], transform);
            }
            if (withLights && glowMesh != null) {
                // wrap the angle difference into the signed 24-bit range
                int diff = facing - (game.bonusCount & 0xffffff);
                if (diff <= 8388608) {
                    if (diff < -8388608) {
                        diff += 16777216;
                    }
                } else {
                    diff -= 16777216;
                }
                // The constant is 360/16777216 and converts 24-bit angle units to degrees;
                // -1777216 becomes about 38.1 degrees.
                float angle = Math.abs(diff) * 2.1457672e-05F;
                if (angle < 90.0F) {
                    // The scale falls linearly from 0.7 when facing the camera to 0 at 60 degrees.
                    // Angles between 60 and 90 pass the outer test but give a scale of zero or
                    // less, so nothing is drawn; at 38.1 degrees the scale is about 0.26.
                    float scale = 0.7F * ((60.0F - angle) / 60.0F);
                    if (scale > 0.0F) {
                        bodyTransform.set(transform);
                        bodyTransform.postTranslate(lightOffsets[2][0], lightOffsets[2][1], lightOffsets[2][2]);
                        bodyTransform.postScale(scale, scale, scale);
                        game.graphics3D.render(glowMesh, bodyTransform);
                        bodyTransform.set(transform);
                        bodyTransform.postTranslate(lightOffsets[3][0], lightOffsets[3][1], lightOffsets[3][2]);
                        bodyTransform.postScale(scale, scale, scale);
                        game.graphics3D.render(glowMesh, bodyTransform);
                    }
                }
            }
            // Setting bit 0x1000 in game.stateFlags turns off exhaust drawing for every car.
            if (withExhaust && (game.stateFlags & 0x1000) != 4096) {
                renderExhaust(transform);
                if (game.cars != null && game.cars[0].healTicks > 0) {}
            }
            transform.postTranslate(0.0F, -0.105F, 0.0F);
            return;
        }
        if (meshes[meshIndex] != null) {
            game.graphics3D.render(meshes[meshIndex], transform);
        }
    }

    /**
     * Kinds 1 and 3 are rejected by the first test and spawn nothing. Every other kind takes over
     * a pooled particle and copies into it the type, rotation, variant, a velocity and a lifetime
     * chosen by kind.
     */
    public void spawnParticle(int kind, int amount, int type, int rotation, int variant) {
        if (kind != 1 && kind != 3) {
            // reuse the particle with the least life left
            int lowest = 268435455;
            int slot = -1;
            for (int k = 0; k < 20; k++) {
                if (particles[k].life < lowest) {
                    lowest = particles[k].life;
                    slot = k;
                }
            }
            // The amount only adds to this actor's spawn timer anchorX and is not stored on the
            // particle.
            anchorX += amount;
            particles[slot].childCount = type;
            particles[slot].offsetZ = rotation;
            particles[slot].pitch = variant;
            // The particle's componentCount field records its kind, while the particle's own velocity goes
            // into moveX, level and moveZ.
            particles[slot].componentCount = kind;
            // Kind 2 inherits this actor's velocity with 100 added to the vertical part and lives
            // for 2000.
            if (kind == 2) {
                particles[slot].moveX = velX;
                particles[slot].level = gravity + 100;
                particles[slot].moveZ = this.componentCount;
                particles[slot].life = 2000;
                return;
            }
            if (kind == 1) {
                particles[slot].moveX = 0;
                particles[slot].level = -700;
                particles[slot].moveZ = 0;
                particles[slot].life = 300;
                return;
            }
            if (kind == 3) {
                particles[slot].moveX = velX;
                particles[slot].level = gravity;
                particles[slot].moveZ = this.componentCount;
                particles[slot].life = 50;
                return;
            }
            // Kind 4 stays still and lives for 1000.
            if (kind == 4) {
                particles[slot].moveX = 0;
                particles[slot].level = 0;
                particles[slot].moveZ = 0;
                particles[slot].life = 1000;
                return;
            }
            // Any other kind, such as 0 or 5, inherits this actor's velocity unchanged and lives
            // for 1200.
            particles[slot].moveX = velX;
            particles[slot].level = gravity;
            particles[slot].moveZ = this.componentCount;
            particles[slot].life = 1200;
        }
    }

    /**
     * Before the scan the four wheel contacts are reset. The scan is a linear search over all
     * track points that keeps the closest one by squared distance; with no points, or when every
     * distance is 2^30 or more, point 0 is kept.
     */
    public void findNearestPoint() {
        wheels[0].initState();
        wheels[1].initState();
        wheels[2].initState();
        int nearest = 0;
        int k = 0;
        int best = 1073741824;
        wheels[3].initState();
        for (; k < segmentCount; k++) {
            // Track coordinates are shifted left by 4 to match posX and posY.
            int dx = posX - (trackPoints[k * 5 + 0] << 4);
            int dz = posY - (trackPoints[k * 5 + 1] << 4);
            // Each difference is shifted right by 4 before squaring to keep the product small. For
            // example, dx = 16000 becomes 1000, which contributes 1000000.
            int dist = (dx >> 4) * (dx >> 4) + (dz >> 4) * (dz >> 4);
            // The strict comparison keeps the earliest of equally near points.
            if (best > dist) {
                best = dist;
                nearest = k;
            }
        }
        nearestIndex = nearest;
        heading2 = (trackPoints[nearestIndex * 5 + 2] & 0xffff) + 16384 << 8;
    }

    /**
     * Teleports the actor onto a track point with zero velocity and ground-level height. Indexes
     * past the end are clamped to the last point, but negative indexes are not clamped.
     */
    public void placeAt(int point) {
        if (point >= segmentCount) {
            point = segmentCount - 1;
        }
        // A throwaway actor receives the ground query result, so each call allocates a new one.
        Actor ground = new Actor(false, false, false, false);
        velX = 0;
        this.componentCount = 0;
        gravity = 0;
        posX = trackPoints[point * 5 + 0] << 4;
        posY = trackPoints[point * 5 + 1] << 4;
        nearestIndex = point;
        // The ground query takes coordinates shifted left by a further 8 bits, with Z negated,
        // matching the X and -Z values that placeWheels stores in the wheels.
        game.animHolder.findPath(posX << 8, -posY << 8, ground);
        // The returned height carries 8 more fraction bits than altitude, hence the right shift.
        altitude = ground.colorGreen >> 8;
        deltaU = 0;
        deltaV = 0;
        velX = 0;
        this.componentCount = 0;
        gravity = 0;
        heading2 = (trackPoints[nearestIndex * 5 + 2] & 0xffff) + 16384 << 8;
    }

    /**
     * Puts all four wheels on the same track point and settles the car's height there; it is
     * normally paired with placeAt for the same point.
     */
    public void placeWheels(int point) {
        int base = point * 5;
        wheels[0].surface = 0;
        int segmentIndex = base + 3;
        wheels[0].firstEdgeNode = trackPoints[segmentIndex];
        int xIndex = base + 0;
        // trackPoints << 12 equals the posX scale (<< 4) shifted by a further 8, the scale the
        // ground sampling works in.
        wheels[0].velX = trackPoints[xIndex] << 12;
        int zIndex = base + 1;
        wheels[0].heading2 = -trackPoints[zIndex] << 12;
        wheels[1].surface = 0;
        wheels[1].firstEdgeNode = trackPoints[segmentIndex];
        wheels[1].velX = trackPoints[xIndex] << 12;
        wheels[1].heading2 = -trackPoints[zIndex] << 12;
        wheels[2].surface = 0;
        wheels[2].firstEdgeNode = trackPoints[segmentIndex];
        wheels[2].velX = trackPoints[xIndex] << 12;
        wheels[2].heading2 = -trackPoints[zIndex] << 12;
        wheels[3].surface = 0;
        wheels[3].firstEdgeNode = trackPoints[segmentIndex];
        wheels[3].velX = trackPoints[xIndex] << 12;
        wheels[3].heading2 = -trackPoints[zIndex] << 12;
        Actor track = game.animHolder;
        Actor front = wheels[0];
        char[][][] grid = track.grid;
        // Height is sampled only when the front wheel has a face. With face -1, wheel 0
        // keeps its previous colorGreen, and that value is still copied to the other wheels and
        // to altitude.
        if (front.firstEdgeNode != -1) {
            front.colorGreen = track.scaleByExp(track.getHeightAt(front.firstEdgeNode, track.unscaleDownAlt(front.velX), track.unscaleDown(front.heading2)));
        }
        wheels[1].colorGreen = wheels[0].colorGreen;
        wheels[2].colorGreen = wheels[0].colorGreen;
        wheels[3].colorGreen = wheels[0].colorGreen;
        altitude = wheels[0].colorGreen >> 8;
        airTime = 0;
        bounceHeight = 0;
        // Setting groundY to the new altitude means the next frame starts with no height change,
        // even after a large teleport.
        groundY = altitude;
        bounce = 0;
    }

    /**
     * Outside settings level 2, this may raise the game's overtake alert, then steers by script or
     * toward a target and advances aiHeading by 16384 per call. In race mode 2 only non-player actors
     * act, aiming at player 0; players do nothing here.
     */
    private void updateSteering(int step) {
        if (game.level.altitudeOffset != 2) {
            // The alert is raised at most once, for the selected car only, when it trails the
            // leader's track point by more than 2 with progress at its goal, or by more than 20
            // regardless of progress. For example, with the leader at point 50, point 47 qualifies
            // only if progress has reached the goal, while point 29 always qualifies.
            if (!game.debugMode && carId == game.lapCounter && !airborne3
                    && (nearestIndex < game.actorPool[0].nearestIndex - 2 && alertState >= lookAhead
                            || nearestIndex < game.actorPool[0].nearestIndex - 20)
                    && game.lapCounter < game.level.colorRed) {
                game.debugMode = true;
            }
            if (!audioEnabled) {
                advanceSegment(step);
            } else {
                retreatSegment();
            }
            aiHeading += 16384;
        } else if (!active2) {
            // aim at the first player
            aiHeading = (approxAngle(-(game.cars[0].posX - posX) << 16, -(game.cars[0].posY - posY) << 16) & 0xffffff) >> 8;
            return;
        }
    }

    /**
     * Sets speed, grip and acceleration from a profile number; only players get the game's upgrade
     * bonuses for the current race mode.
     */
    public void applyStats(int profile) {
        if (active2) {
            accelBonus = game.getColumnX(game.level.altitudeOffset);
            speedBonus = game.getRowIndex(game.level.altitudeOffset);
            gripBonus = game.getRowY(game.level.altitudeOffset);
        } else {
            accelBonus = 0;
            speedBonus = 0;
            gripBonus = 0;
        }
        switch (profile) {
            case 0:
                anchorY = 128;
                baseSpeed = 10200;
                // Grip is (base + bonus) * 20 / 100 and acceleration is (base + bonus) * 64 / 100,
                // using integer division. Profile 0 without bonus gives grip 16 and acceleration
                // 57 (5760 / 100 truncated), while a base of 100 would reproduce reset's defaults
                // of 20 and 64.
                brakeFactor = (80 + gripBonus) * 20 / 100;
                aimAngle = (90 + accelBonus) * 64 / 100;
                break;
            case 1:
                anchorY = 128;
                baseSpeed = 10200;
                brakeFactor = (90 + gripBonus) * 20 / 100;
                aimAngle = (80 + accelBonus) * 64 / 100;
                break;
            case 2:
                anchorY = 128;
                baseSpeed = 10800;
                brakeFactor = (90 + gripBonus) * 20 / 100;
                aimAngle = (70 + accelBonus) * 64 / 100;
                break;
            case 3:
                anchorY = 128;
                baseSpeed = 11400;
                brakeFactor = (80 + gripBonus) * 20 / 100;
                aimAngle = (70 + accelBonus) * 64 / 100;
                break;
            case 4:
                anchorY = 128;
                baseSpeed = 10800;
                brakeFactor = (70 + gripBonus) * 20 / 100;
                aimAngle = (90 + accelBonus) * 64 / 100;
                break;
            case 5:
                anchorY = 128;
                baseSpeed = 11400;
                brakeFactor = (70 + gripBonus) * 20 / 100;
                aimAngle = (80 + accelBonus) * 64 / 100;
                break;
            // Unknown profiles get fixed values that no bonus can change.
            default:
                baseSpeed = 10800;
                brakeFactor = 18;
                aimAngle = 44;
                anchorY = 128;
                break;
        }
        if (0 != 0) {
            if (audioEnabled) {
                baseSpeed = 1500;
                return;
            }
            baseSpeed = 3000;
        }
    }

    /**
     * Returns a car to its starting state for a new race and assigns its id. Pools, meshes,
     * colorTable, wheels and parent are left alone. trackPoints and neighborIndices are cleared, so they
     * must be assigned again before placeAt, placeWheels or findNearestPoint are used.
     */
    public void reset(int carId) {
        // The audioOutput actor is created only once and then kept across later resets.
        if (audioOutput == null) {
            audioOutput = new Actor(game, false, false);
        }
        this.carId = carId;
        trackPoints = null;
        segmentCount = 0;
        neighborIndices = null;
        active2 = false;
        active = false;
        airborne2 = false;
        crashed = false;
        audioEnabled = false;
        airborne3 = false;
        boosting = false;
        finished = false;
        behindLine = false;
        coinCount2 = 0;
        healTicks = 0;
        brakeTimer = 0;
        altitude = 0;
        posY = 0;
        posX = 0;
        gravity = 0;
        this.componentCount = 0;
        velX = 0;
        heading2 = 0;
        deltaV = 0;
        deltaU = 0;
        animFrame = 0;
        moveX = 0;
        steerInput = 0;
        steerAngle = 0;
        turnRate = 0;
        variant = 0;
        speed = 0;
        colorGreen = 0;
        lapTime = 0;
        distance = 0;
        prevSpeed = 0;
        peakSpeed = 0;
        bounce = 0;
        fallSpeed = 0;
        groundY = 0;
        distToTarget = 0;
        slideFactor = 0;
        nearestIndex = 0;
        boneCount = 0;
        waypointIndex = 0;
        depthUnits = 0;
        alpha = 0;
        // baseSpeed is set first because avgSpeed copies it a few lines below.
        baseSpeed = 12000;
        colorCode = 0;
        brakeFactor = 20;
        aimAngle = 64;
        anchorY = 128;
        avgSpeed = baseSpeed;
        dirtyFlag = 0;
        bounceHeight = 0;
        ageFrames = 0;
        resetCount = 0;
        altitudeOffset = 0;
        trailLength = 0;
        chargeLevel = 0;
        activeFace = 0;
        crossTrackDist = 0;
        gearTimer = 0;
        distance2 = 0;
        energy = 0;
        dirX = 0;
        aiHeading = 0;
        MedianPilotNeckTwistRoot = 0;
        pitchRate = 0;
        alongDist = 0;
        objectX = 0;
        engineSoundLevel = 0;
        cosYaw = 0;
        childCount = 0;
        lateralX = 0;
        activeFlag = 0;
        decayTimer = 0;
        gForce = 0;
        bounceCount = 0;
        throttle = 0;
        colliderRadius = 0;
        cosRoll = 0;
        selection = 0;
        gear = 0;
        power = 0;
        damage = 0;
        totalTime = 0;
        spinOut = 0;
        life = 0;
        brake = 0;
        nitroTimer = 0;
        fadeTimer = 250;
        radiusB = 540;
        sideScale = 210;
        forwardScale = 580;
        trackSide = 0;
        facing = 0;
        exhaustFrame = 0;
        stuckTimer = 0;
        stuckCount = 0;
        nitro = 0;
        pushTimer = 0;
        pushAngle = 0;
        avoidTimer = 0;
        avoidSide = 0;
        slipTimer = 0;
        slipAngle = 0;
        jumpTimer = 0;
        jumpHeight = 0;
        overtaking = false;
        overtakeTimer = 0;
        overtakeSide = 0;
        sampleCount = 0;
        anchorX = 0;
        glideTicks = 0;
        brakeDivisor = 0;
        boostTime = 0;
        collisionRadius = 3000;
        bonusTicks = 12000;
        alertState = 0;
        direction = 1;
        airTime = 0;
        paletteSlot = 0;
        airSpin = 0;
        inAir = false;
        boostReady = false;
        appearanceIndex2 = 0;
        accelRate = 100;
        // Requires the particle pool, which only the two-argument constructor fills; an instance
        // built any other way would fail here.
        for (int i = 0; i < 20; i++) {
            particles[i].life = 0;
        }
        hitCount = 0;
        difficultyBand = 0;
    }

    /**
     * Sets up the sound-holder role: audioOutput receives six sound slots, each with a repeat count of
     * 1 and a volume of 100. Its currentFrame is -1, which matches none of the slot indexes 0 to 5.
     */
    public Actor(GameCanvas game) {
        this.audioOutput = new Actor(false, false);
        colorTable = new int[6];
        this.game = game;
        Actor sound = this.audioOutput;
        sound.animData = new byte[6][];
        sound.labels = new String[6];
        sound.delays = new int[6];
        sound.animValues = new int[6];
        for (int i = 0; i < sound.animValues.length; i++) {
            sound.animValues[i] = 1;
        }
        // setVolume is called for every slot from index 5 down to 0, after the delays array
        // exists.
        for (int i = sound.delays.length - 1; i >= 0; i--) {
            sound.setVolume(i, 100);
        }
        sound.currentFrame = -1;
        sound.lock2 = new Object();
    }

    /**
     * Builds a car with its helper pools: 20 particles, four wheels and a probe, all created here
     * and kept for the car's lifetime. The boolean argument is not read. carId stays -1 until
     * reset assigns one, and colorTable holds the 16-entry body matrix simulate fills.
     */
    public Actor(GameCanvas game, boolean full) {
        particles = new Actor[20];
        this.game = game;
        audioOutput = null;
        carId = -1;
        colorTable = new int[16];
        wheels = new Actor[4];
        delays = new int[4];
        animValues = new int[3];
        lookup = new int[3];
        for (int i = 0; i < 20; i++) {
            particles[i] = new Actor(false, false, false, false, false);
        }
        parent = new Actor(false, false, false, false);
        transform = new Transform();
        for (int i = 0; i < 4; i++) {
            wheels[i] = new Actor(false, false, false, false);
        }
    }
	// ---- from Actor.6.java ----
/*
 * Gathers several separate jobs in one class. It reads a list of named entries from a stream,
 * plays one audio clip at a time through a single Player, opens an HTTP POST stream with a fixed
 * binary header, parses an uncompressed M3G file section by section, loads car meshes, particle
 * sprites and light meshes, and builds a two-vertex-per-row triangle strip whose faces know their
 * neighbours. The audio methods share engineSound, currentFrame, delays and animData, and change
 * the player only while holding lock2. buildFaces must run before getHeightAt, because getHeightAt
 * reads the children3 and faceNodes that buildFaces creates. When an Actor is used as an M3G
 * reader, readSection and load compare its heading2 against section and file ends.
 */



	public float[][] boneMatrices;
	public byte[][] animData;
	/**
	 * The only Player in use; playTrack closes the previous one before creating a new one, so at
	 * most one clip holds audio resources.
	 */
	public Player engineSound;
	public Image backgroundImage;
	public CompositingMode blendMode;
	public int entryCount;
	public int order;
	public float[] matrix;
	public int ticks;
	public int phase;
	public int step;

	/**
	 * Sets up a four-vertex, all-zero position array drawn with the game's back polygon mode, then
	 * prepares audio defaults. game must be non-null and carry a level, because its mode and
	 * polygon mode are read here.
	 */
	public Actor(GameCanvas game, boolean primaryFlag, boolean secondaryFlag)
	{
		this.meshes = new Mesh[]
		{
			null, null, null
		};
		this.blendMode = new CompositingMode();
		this.appearance = new Appearance();
		this.vertexArray = new VertexArray(4, 3, 2);
		this.vertexBuffer = new VertexBuffer();
		this.delays = new int[]
		{
			4
		};
		new TriangleStripArray(0, this.delays);
		// Twelve shorts, three coordinates for each of the four vertices in vertexArray; on face
		// nodes the first three entries hold vertex indices instead.
		this.trackPoints = new short[]
		{
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
		};
		this.neighborIndices = new short[4];
		this.wheelOffsets = new float[4][4];
		this.lightOffsets = new float[4][3];
		this.matrix = new float[3];
		this.exhaustOffsets = new float[2][3];
		this.shadowMesh = null;
		this.glowMesh = null;
		this.mesh = null;
		this.appearances = new Appearance[3];
		this.boneMatrices = new float[7][3];
		this.animValues = new int[7];
		this.bodyMesh = null;
		this.bodyTransform = new Transform();
		this.game = game;
		this.carIndex = -1;
		this.backgroundImage = null;
		this.animFrame = 0;
		this.colorTable = new int[5];
		resetCounters();
		for (int index = 0; index < this.meshes.length; ++index)
		{
			this.meshes[index] = null;
		}

		// With the depth test off, the quad is never hidden by geometry drawn earlier, yet it
		// still writes depth for later draws.
		this.blendMode.setBlending(68);
		this.blendMode.setDepthTestEnable(false);
		this.blendMode.setDepthWriteEnable(true);
		this.appearance.setPolygonMode(this.game.polygonMode2);
		this.appearance.setCompositingMode(this.blendMode);
		this.vertexArray.set(0, 4, this.trackPoints);
		// Positions are scaled by 0.03125, so a stored coordinate of 32 becomes 1.0; the null bias
		// leaves them unshifted.
		this.vertexBuffer.setPositions(this.vertexArray, 0.03125f, null);
		int color;

		// Session mode 3 gets its own default vertex colour, and every other mode shares the
		// second one.
		switch (this.game.level.altitudeOffset)
		{
		case 3:
			color = -15657430;
			break;

		default:
			color = -16777216;
			break;
		}

		this.vertexBuffer.setDefaultColor(color);
		// The back-buffer Graphics is fetched once and then shared through game by every later
		// Actor.
		if (this.game.bufferGraphics == null)
		{
			this.game.bufferGraphics = this.game.bufferImage.getGraphics();
		}

		// playTrack passes animValues[index] to setLoopCount, so these are the loop counts for
		// tracks 0 and 1.
		this.animValues[0] = 0;
		this.animValues[1] = 32768;
	}

	/**
	 * Reads a string and four ints, keeping the second int as childCount and the fourth as the
	 * entry count. It then reads that many records of int, string, int and string into buffer,
	 * names, lookup and labels. It returns the count, or -1 if any read fails, and closes the
	 * stream in every case.
	 */
	public int readEntries(DataInputStream stream)
	{
		int count = -1;
		try
		{
			stream.readUTF();
			stream.readInt();
			this.childCount = stream.readInt();
			stream.readInt();
			count = stream.readInt();
			// Arrays only grow: a count no larger than the previous entryCount reuses them,
			// leaving older entries past the new count in place. A count of zero or below
			// allocates nothing and reads no records.
			if (count > this.entryCount)
			{
				this.buffer = new int[count];
				this.names = new String[count];
				this.lookup = new int[count];
				this.labels = new String[count];
			}
			// Set before the records are read, so after a failure partway through, entryCount
			// still holds the new count even though -1 is returned.
			this.entryCount = count;
			for (int counter = 0; counter < this.entryCount; counter++)
			{
				this.buffer[counter] = stream.readInt();
				this.names[counter] = stream.readUTF();
				this.lookup[counter] = stream.readInt();
				this.labels[counter] = null;
				this.labels[counter] = stream.readUTF();
			}
		} catch (IOException ex)
		{
			count = -1;
		} finally
		{
			try
			{
				stream.close();
			} catch (IOException ex)
			{
			}
		}
		return count;
	}

	/**
	 * Stores the level for one track, or for every track when index is -1, and pushes it to the
	 * live player only if that player belongs to the changed track. For example, setVolume(-1, 50)
	 * while track 0 plays sets every slot of delays and the player's level to 50, while
	 * setVolume(1, 50) in the same state only stores the value.
	 */
	public void setVolume(int index, int volume)
	{
		if (index == -1)
		{
			for (int track = 0; track < delays.length; track++)
			{
				delays[track] = (volume);
			}
		} else
			delays[index] = volume;
		if ((index == -1 || index == currentFrame) && this.currentFrame != -1)
		{
			// A missing player or control raises an exception that is ignored, so the stored level
			// takes effect on the next playTrack.
			try
			{
				VolumeControl volumeControl = (VolumeControl) ((Controllable) engineSound)
						.getControl("VolumeControl");

				volumeControl.setLevel(volume);
			} catch (Exception volumeException)
			{
			}
		}
	}

	/**
	 * Starts the clip in animData[index] with content type labels[index], unless audio is disabled
	 * or that same track is already started. Calling it again for a started track does nothing,
	 * while a different index replaces the current clip.
	 */
	public void playTrack(int index, int loops)
	{
		synchronized (lock2)
		{
			if (audioEnabled && isNonNegative(index) && ((currentFrame != index) || engineSound == null ||
					engineSound.getState() != Player.STARTED))
			{
				try
				{
					// The old player is released and closed first, so only one clip holds audio at
					// a time.
					if (engineSound != null)
					{
						engineSound.deallocate();
						engineSound.close();
						engineSound = null;
					}
					engineSound = Manager.createPlayer(
							new ByteArrayInputStream(animData[index]),
							labels[index]);
					// The player has to be realized before getControl can return its
					// VolumeControl.
					engineSound.realize();
					VolumeControl volumeControl = (VolumeControl) ((Controllable) engineSound).
							getControl("VolumeControl");
					volumeControl.setMute(false);
					if (delays[index] > -1)
					{
						volumeControl.setLevel(delays[index]);
					} else
					{
						volumeControl.setLevel(100);
					}
					engineSound.setLoopCount(animValues[index]);
					engineSound.start();
					// Updated only after start succeeds. Any exception on the way is ignored and
					// leaves currentFrame at its old value, though engineSound may by then be null
					// or a new, unstarted player.
					currentFrame = index;
				} catch (Exception exception)
				{
				}
			}
		}
	}

	/**
	 * Stops and closes the player of audioOutput, not of this actor, and marks it idle with
	 * currentFrame -1. Nothing happens if audioOutput has no lock or no track playing.
	 */
	public void stopTrack()
	{
		Actor actor = this.audioOutput;

		if (actor.lock2 != null)
		{
			synchronized (actor.lock2)
			{
				if (actor.currentFrame != -1)
				{
					int track = actor.currentFrame;

					synchronized (actor.lock2)
					{
						// Rechecks under the lock that the track read earlier is still the current
						// one before closing the player.
						if (isNonNegative(track) && track == actor.currentFrame && actor.engineSound != null)
						{
							try
							{
								actor.engineSound.deallocate();
								actor.engineSound.close();
								actor.engineSound = null;
								actor.currentFrame = -1;
							}
							catch (Exception stopException)
							{
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sets up a POST request and writes the fixed header: the int 90001, the user identifier, the
	 * device id, the game id, appName, the int 0 and sessionId. It returns the open stream so
	 * the caller can add the body. Any failure, such as a missing or non-numeric UNITYDEVICEID, is
	 * passed to rethrow.
	 */
	public static DataOutputStream openPostStream(HttpConnection connection, int sessionId)
	{
		try
		{
			connection.setRequestMethod("POST");
			String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
			if (contentType != null)
			{
				contentType = contentType.trim();
				if ("NONE".equals(contentType))
				{
					contentType = null;
				}
			} else
			{
				contentType = "*/*";
			}
			if (contentType != null)
			{
				connection.setRequestProperty("content-type", contentType);
			}
			connection.setRequestProperty("accept", "*/*");
			DataOutputStream output = new DataOutputStream(((OutputConnection) connection).openOutputStream());
			String userIdentifier;
			// UNITYUSERTAG names the property that holds the user identifier, so the value written
			// is looked up through it; without it, UNITYUSERID is read directly.
			if (midlet.getAppProperty("UNITYUSERTAG") != null)
			{
				userIdentifier = midlet.getAppProperty("UNITYUSERTAG").trim();
			} else
			{
				userIdentifier = "UNITYUSERID";
			}
			output.writeInt(90001);
			output.writeUTF(midlet.getAppProperty(userIdentifier).trim());
			output.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
			// A missing or unparsable UNITYGAMEID is sent as -1 rather than failing the request.
			int gameId = -1;
			try
			{
				String gameIdProperty = midlet.getAppProperty("UNITYGAMEID");
				if (gameIdProperty != null)
				{
					gameId = Integer.parseInt(gameIdProperty.trim());
				}
			} catch (Exception gameIdException)
			{
				gameId = -1;
			}
			output.writeInt(gameId);
			output.writeUTF(appName);
			output.writeInt(0);
			output.writeInt(sessionId);
			return output;
		} catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	/**
	 * Reads one section and returns its objects in file order; objects and markers are shared
	 * across every section of one file and passed to readObject for each object.
	 */
	private static Object[] readSection(Actor reader, Vector objects, Vector markers) throws IOException
	{
		Vector sectionObjects = new Vector();
		// compression scheme; only 0 (uncompressed) is read
		if (reader.readUnsignedByte() == 0)
		{
			// The first int is skipped. The second gives the byte length of the object data that
			// starts right after it, so adding the current offset yields that data's end.
			reader.readInt32();
			int sectionEnd = reader.readInt32() + reader.heading2;
			while (reader.heading2 < sectionEnd)
			{
				sectionObjects.addElement(readObject(reader, objects, markers, 0, -1, null));
			}
			// Objects must end exactly at the section end; overrunning it is an error.
			if (reader.heading2 == sectionEnd)
			{
				// checksum
				reader.readInt32();
				Object[] result = new Object[sectionObjects.size()];
				sectionObjects.copyInto(result);
				return result;
			}
			throw new IOException("Read error in readSection, offset!=sectionDataEnd");
		}
		throw new IOException("Loader currently only supports uncompressed M3G files.");
	}

	/**
	 * Parses a whole M3G resource. It checks the signature, reads the header section, reads an
	 * optional external-reference section, then reads every further section up to the file size
	 * given in the header. It returns every loaded object except nulls, strings, file headers and
	 * those whose marker is lock.
	 */
	public static Object3D[] load(String name) throws IOException
	{
		byte[] bytes = loadResource(name);
		Actor reader = new Actor(bytes, 0);
		for (int i = 0; i < m3gSignature.length; i++)
		{
			if ((m3gSignature[i] & 0xff) != reader.readUnsignedByte())
			{
				throw new IOException(new StringBuffer().append(name).append(" is not an M3G file").toString());
			}
		}
		Vector objects = new Vector();
		Vector markers = new Vector();
		// A null entry is registered before any section is read, matching M3G, where object index
		// 0 is the null reference.
		addElementSized(null, objects, markers);
		Object[] header = readSection(reader, objects, markers);
		// The header section must hold exactly one object, the FileHeader; any other count is
		// rejected.
		if (header.length == 1)
		{
			Options fileHeader = (Options) header[0];
			if (fileHeader.enabled)
			{
				readSection(reader, objects, markers);
			}
			// level, the total file size, counts from the first byte of the resource, signature included, so the
			// end is measured from offset 0.
			int fileEnd = 0 + fileHeader.level;
			while (reader.heading2 < fileEnd)
			{
				readSection(reader, objects, markers);
			}
			// The file has to end exactly at totalFileSize; with a size of 1000, for example,
			// stopping at offset 1004 throws.
			if (reader.heading2 == fileEnd)
			{
				Vector result = new Vector();
				for (int index = 0; index < objects.size(); index++)
				{
					Object object = objects.elementAt(index);
					if (object != null && !(object instanceof String) && !(object instanceof Options)
							&& markers.elementAt(index) != lock)
					{
						result.addElement(object);
					}
				}
				Object3D[] roots = new Object3D[result.size()];
				result.copyInto(roots);
				return roots;
			}
			throw new IOException("Read error in load, offset!=endOfFile");
		}
		throw new IOException("Header Section contains more than 1 object!");
	}

	/**
	 * Loads up to three body meshes from data, the track's vertex and light data, the shared
	 * particle sprites and the model's texture image.
	 */
	private void loadActorResources(String data, String modelFile, int trackId, boolean loadTexture)
	{
		game.textured = true;
		Mesh[] meshArray = game.loadMeshes(data, 1);
		game.textured = false;
		for (int meshIndex = 0; meshIndex < meshes.length; meshIndex++)
		{
			// When the file has fewer than three meshes, the remaining slots repeat the last one;
			// a file with one mesh fills all three slots with it.
			if (meshIndex < meshArray.length)
			{
				meshes[meshIndex] = meshArray[meshIndex];
			} else
			{
				meshes[meshIndex] = meshes[meshIndex - 1];
			}
		}
		loadVertexData(trackId, modelFile);
		// The sprites live on game and are created only when missing, so every actor after the
		// first reuses them. modelA is built from the same smoke image as slot 0, but as a
		// separate sprite.
		if (game.effectSprites == null)
		{
			game.effectSprites = new Sprite3D[4];
		}
		if (game.effectSprites[0] == null)
		{
			Image smokeImage = game.loadImage("smoke.png");
			Image2D smokeImage2D = new Image2D(100, smokeImage);
			Appearance smokeAppearance = new Appearance();
			smokeAppearance.setCompositingMode(game.compositeT);
			game.effectSprites[0] = new Sprite3D(true, smokeImage2D, smokeAppearance);
		}
		if (game.effectSprites[2] == null)
		{
			Image snowDustImage = game.loadImage("snow_dust.png");
			Image2D snowDustImage2D = new Image2D(100, snowDustImage);
			Appearance snowDustAppearance = new Appearance();
			snowDustAppearance.setCompositingMode(game.compositeT);
			game.effectSprites[2] = new Sprite3D(true, snowDustImage2D, snowDustAppearance);
		}
		if (game.effectSprites[1] == null)
		{
			Image dustImage = game.loadImage("dust.png");
			Image2D dustImage2D = new Image2D(100, dustImage);
			Appearance dustAppearance = new Appearance();
			dustAppearance.setCompositingMode(game.compositeT);
			game.effectSprites[1] = new Sprite3D(true, dustImage2D, dustAppearance);
		}
		if (game.effectSprites[3] == null)
		{
			Image mudImage = game.loadImage("mud.png");
			Image2D mudImage2D = new Image2D(100, mudImage);
			Appearance mudAppearance = new Appearance();
			mudAppearance.setCompositingMode(game.compositeT);
			game.effectSprites[3] = new Sprite3D(true, mudImage2D, mudAppearance);
		}
		if (game.playerSprite == null)
		{
			Image modelAImage = game.loadImage("smoke.png");
			Image2D modelAImage2D = new Image2D(100, modelAImage);
			Appearance modelAAppearance = new Appearance();
			modelAAppearance.setCompositingMode(game.compositeT);
			game.playerSprite = new Sprite3D(true, modelAImage2D, modelAAppearance);
		}
		if (game.opponentSprite == null)
		{
			Image waterSplashImage = game.loadImage("water_splash.png");
			Image2D waterSplashImage2D = new Image2D(100, waterSplashImage);
			Appearance waterSplashAppearance = new Appearance();
			waterSplashAppearance.setCompositingMode(game.compositeT);
			game.opponentSprite = new Sprite3D(true, waterSplashImage2D, waterSplashAppearance);
		}
		// The texture name replaces the extension, so "car.m3g" becomes "car_texture.png". A name
		// without a dot makes lastIndexOf return -1, and substring then throws.
		modelName = data.substring(0, data.lastIndexOf('.'));
		modelName += "_texture.png";
		if (modelName.length() > 1)
		{
			backgroundImage = game.loadImage(modelName);
			if (backgroundImage != null)
			{
			}
		} else
		{
			backgroundImage = null;
		}
		active2 = true;
		// applyImageTexture runs only when loadTexture is set.
		if (loadTexture)
		{
			applyImageTexture(false);
		}
	}

	/**
	 * Does nothing for a negative trackId. Otherwise it reads nine tagged records from the game's
	 * data for that track, switches the game state, and loads the three light meshes and the body
	 * mesh.
	 */
	private void loadVertexData(int trackId, String modelFile)
	{
		if (trackId >= 0)
		{
			short[] values = new short[4];
			int frame = this.game.readIndex(trackId);

			// values are stored as fixed point with 10 fraction bits
			for (int slot = 0; slot < 9; ++slot)
			{
				// Each record begins with a tag that picks its target and the number of shorts
				// that follow: four for tags 1 and 2, three for tags 3 to 5.
				switch (this.game.readShort(frame))
				{
				case 1:
					values[3] = this.game.readShort(frame);
					values[0] = this.game.readShort(frame);
					values[1] = this.game.readShort(frame);
					values[2] = this.game.readShort(frame);
					// Y and Z are swapped and the new Z negated, so stored (1024, 2048, 512)
					// becomes (1.0, 0.5, -2.0). Tag 1 reads its fourth component first.
					this.wheelOffsets[slot][0] = (float) values[0] / 1024.0F;
					this.wheelOffsets[slot][1] = (float) values[2] / 1024.0F;
					this.wheelOffsets[slot][2] = -((float) values[1] / 1024.0F);
					this.wheelOffsets[slot][3] = (float) values[3] / 1024.0F;
					break;
				case 2:
					values[3] = this.game.readShort(frame);
					values[0] = this.game.readShort(frame);
					values[1] = this.game.readShort(frame);
					values[2] = this.game.readShort(frame);
					this.lightOffsets[slot - 4][0] = (float) values[0] / 1024.0F;
					this.lightOffsets[slot - 4][1] = (float) values[2] / 1024.0F;
					this.lightOffsets[slot - 4][2] = -((float) values[1] / 1024.0F);
					break;
				case 3:
					values[0] = this.game.readShort(frame);
					values[1] = this.game.readShort(frame);
					values[2] = this.game.readShort(frame);
					this.matrix[0] = (float) values[0] / 1024.0F;
					this.matrix[1] = (float) values[2] / 1024.0F;
					this.matrix[2] = -((float) values[1] / 1024.0F);
					break;
				case 4:
					values[0] = this.game.readShort(frame);
					values[1] = this.game.readShort(frame);
					values[2] = this.game.readShort(frame);
					this.exhaustOffsets[slot - 9][0] = (float) values[0] / 1024.0F;
					this.exhaustOffsets[slot - 9][1] = (float) values[2] / 1024.0F;
					this.exhaustOffsets[slot - 9][2] = -((float) values[1] / 1024.0F);
					break;
				case 5:
					values[0] = this.game.readShort(frame);
					values[1] = this.game.readShort(frame);
					values[2] = this.game.readShort(frame);
					this.boneMatrices[slot - 11][0] = (float) values[0] / 1024.0F;
					this.boneMatrices[slot - 11][1] = (float) values[2] / 1024.0F;
					this.boneMatrices[slot - 11][2] = -((float) values[1] / 1024.0F);
				}
			}
			this.game.showError(trackId);
			// lights.m3g must hold at least three meshes, each with a textured appearance at index
			// 0; all three get the game's alphaMode and the same texture blending.
			Mesh[] lightMeshes = game.loadMeshes("lights.m3g", 1);
			this.glowMesh = lightMeshes[0];
			Mesh[] lights = lightMeshes;
			Appearance lightAppearance = this.glowMesh.getAppearance(0);
			lightAppearance.setCompositingMode(this.game.blendMode);
			lightAppearance.getTexture(0).setBlending(228);
			this.shadowMesh = lights[1];
			lightAppearance = this.shadowMesh.getAppearance(0);
			lightAppearance.setCompositingMode(this.game.blendMode);
			lightAppearance.getTexture(0).setBlending(228);
			this.mesh = lights[2];
			lightAppearance = this.mesh.getAppearance(0);
			lightAppearance.setCompositingMode(this.game.blendMode);
			lightAppearance.getTexture(0).setBlending(228);
			// Only the first mesh of modelFile becomes bodyMesh; a null modelFile clears it.
			if (modelFile != null) {
				this.bodyMesh = game.loadMeshes(modelFile, 1)[0];
			} else {
				this.bodyMesh = null;
			}
		}
	}

	/**
	 * Builds the vertices and triangles of a strip with two vertices per row and links
	 * each triangle to its neighbours, skipping degenerate triangles.
	 */
	public void buildFaces(short[] coords, int rowCount, int[] faceData, short[] faceTypes)
	{
		// Vertex v takes coords[3v], coords[3v+1] and coords[3v+2] as x, y and z, so coords needs
		// six shorts per row. Odd faces advance rowIndex, so faces 2k and 2k+1 share faceData[k]
		// and faceTypes[k].
		short coordIndex = 0;
		activeFace = -1;
		this.componentCount = 3;
		childCount = rowCount * 2;
		children3 = new Actor[childCount];
		int rowIndex = 0;
		for (short vertex = 0; vertex < childCount; vertex++)
		{
			children3[vertex] = new Actor();
			children3[vertex].colliderRadius = (short) (coords[coordIndex] << 0);
			short nextIndex = (short) (coordIndex + 1);
			children3[vertex].coinCount2 = (short) (coords[nextIndex] << 0);
			short lastIndex = (short) (nextIndex + 1);
			coordIndex = (short) (lastIndex + 1);
			children3[vertex].posZ = (short) (coords[lastIndex] << 0);
		}
		heading2 = rowCount * 2 - 2;
		faceNodes = new Actor[heading2];
		// Even face 2 gets vertices (4, 5, 2) and neighbours 5 and 3, and odd face 3 gets vertices
		// (3, 2, 5) and neighbours 0 and 2. Slot 2 of every face is set to -1.
		for (short face = 0; face < heading2; face++)
		{
			faceNodes[face] = new Actor(false, false, false, false, false, false);
			faceNodes[face].firstEdgeNode = 8191;
			faceNodes[face].heading2 = faceData[rowIndex];
			faceNodes[face].currentFrame = faceTypes[rowIndex];
			if ((face & 1) != 0)
			{
				faceNodes[face].trackPoints[0] = (short) (face + 0);
				faceNodes[face].trackPoints[1] = (short) (face - 1);
				faceNodes[face].trackPoints[2] = (short) (face + 2);
				rowIndex++;
				faceNodes[face].neighborIndices[0] = (short) (face - 3);
				faceNodes[face].neighborIndices[1] = (short) (face - 1);
				faceNodes[face].neighborIndices[2] = -1;
			} else
			{
				faceNodes[face].trackPoints[0] = (short) (face + 2);
				faceNodes[face].trackPoints[1] = (short) (face + 3);
				faceNodes[face].trackPoints[2] = (short) (face + 0);
				faceNodes[face].neighborIndices[0] = (short) (face + 3);
				faceNodes[face].neighborIndices[1] = (short) (face + 1);
				faceNodes[face].neighborIndices[2] = -1;
			}
		}
		short face;
		// A face is degenerate when any two of its vertices share all three coordinates.
		for (face = 0; face < heading2; face++)
		{
			Actor first = children3[faceNodes[face].trackPoints[0]];
			Actor second = children3[faceNodes[face].trackPoints[1]];
			Actor third = children3[faceNodes[face].trackPoints[2]];
			if (first.colliderRadius == second.colliderRadius && first.coinCount2 == second.coinCount2 && first.posZ == second.posZ
					|| second.colliderRadius == third.colliderRadius && second.coinCount2 == third.coinCount2 && second.posZ == third.posZ
					|| third.colliderRadius == first.colliderRadius && third.coinCount2 == first.coinCount2 && third.posZ == first.posZ)
			{
				// degenerate triangle: link its two neighbours to each other
				short before;
				short after;
				// The neighbour called before always has the lower index. Each neighbour's
				// overwritten slot follows its own parity: an even face keeps the later face in
				// slot 0 and the earlier one in slot 1, and an odd face does the reverse.
				if ((face & 1) != 0)
				{
					before = faceNodes[face].neighborIndices[0];
					after = faceNodes[face].neighborIndices[1];
				} else
				{
					before = faceNodes[face].neighborIndices[1];
					after = faceNodes[face].neighborIndices[0];
				}
				// Links below 0 or at or beyond offset are left untouched.
				if (before >= 0 && after >= 0 && after < heading2 && before < heading2)
				{
					if ((before & 1) == 0 && (after & 1) == 0)
					{
						faceNodes[before].neighborIndices[0] = after;
						faceNodes[after].neighborIndices[1] = before;
					} else if ((before & 1) != 0 && (after & 1) != 0)
					{
						faceNodes[before].neighborIndices[1] = after;
						faceNodes[after].neighborIndices[0] = before;
					} else if ((before & 1) == 0 && (after & 1) != 0)
					{
						faceNodes[before].neighborIndices[0] = after;
						faceNodes[after].neighborIndices[0] = before;
					} else
					{
						faceNodes[before].neighborIndices[1] = after;
						faceNodes[after].neighborIndices[1] = before;
					}
				}
			}
		}
		// After the loop, face equals offset, so this clears the forward link of the face two
		// before the end; with rowCount 3 there are four faces, and face 2 loses its link to 5.
		faceNodes[face - 2].neighborIndices[0] = -1;
	}

	/**
	 * Interpolates the height of the given triangle at the point (x, y), in 8-bit fixed point.
	 */
	private int getHeightAt(int faceIndex, int x, int y)
	{
		// Indices are masked with 0x7fff, so the top bit of a stored index is ignored.
		Actor face = faceNodes[faceIndex];
		Actor point1 = children3[face.trackPoints[0] & 0x7fff];
		Actor point2 = children3[face.trackPoints[1] & 0x7fff];
		Actor point3 = children3[face.trackPoints[2] & 0x7fff];
		// Vertex coordinates are shifted left 8 to match x and y, which are in 8-bit fixed point.
		// Long arithmetic keeps the products of these scaled values from overflowing.
		long vecX = x - (point1.colliderRadius << 8);
		long vecY = y - (point1.coinCount2 << 8);
		long edge1X = (long) (point3.colliderRadius - point2.colliderRadius) << 8;
		long edge1Y = (long) (point3.coinCount2 - point2.coinCount2) << 8;
		long edge2X = (long) (point2.colliderRadius - point1.colliderRadius) << 8;
		long edge2Y = (long) (point2.coinCount2 - point1.coinCount2) << 8;
		// Cramer's rule expresses the point as a combination of the two edges. divisor is zero
		// when the triangle collapses in the x-y plane, and then the first vertex's height is
		// returned.
		long divisor = edge1X * edge2Y - edge1Y * edge2X;
		int baseHeight = point1.posZ << 8;
		if (divisor != 0L)
		{
			// Take vertices (0,0,0), (1,0,0) and (1,1,1). At x = y = 256, divisor is -65536 and
			// the numerator -16777216, giving 256, the third vertex's height of 1.0. At x = 256, y
			// = 0 the numerator is 0 and the height is 0.
			return baseHeight + (int) ((((long) (point3.posZ - point2.posZ) << 8) * (vecX * edge2Y - vecY * edge2X)
					+ ((long) (point2.posZ - point1.posZ) << 8) * (vecY * edge1X - vecX * edge1Y)) / divisor);
		}
		return baseHeight;
	}
	// ---- from Actor.7.java ----


    public static int[] itemIds;
    public int posX2;
    public int posY2;
    public char[][][] cellBuf;
    public int angleScale;
    /**
     * Countdown driven down by dt in applyGroundPhysics; a positive value makes the actor ease
     * toward -15000.
     */
	public int dirtyFlag;

    public void findPath(int startX, int startY, Actor car) {
        car.velX = unscaleDownAlt(car.velX);
        car.heading2 = unscaleDown(car.heading2);
        int testX = unscaleDownAlt(startX);
        int testY = unscaleDown(startY);

        int lastOutside = -1;
        short startNode = car.firstEdgeNode;
        int iteration = 0;

        while (iteration <= 6 && car.firstEdgeNode != -1) {
            Actor node = faceNodes[car.firstEdgeNode];

            // Check each triangle edge to see if we crossed any of them
            int edgeIndex;
            for (edgeIndex = 0; edgeIndex < 3; edgeIndex++) {
                int nextEdge = edgeIndex < 2 ? edgeIndex + 1 : 0;
                Actor nodeA;
                Actor nodeB;
                boolean invert = false;

                // A negative vertex index marks a reversed edge
                if (node.trackPoints[edgeIndex] >= 0) {
                    nodeA = children3[node.trackPoints[edgeIndex] & 0x7FFF];
                    nodeB = children3[node.trackPoints[nextEdge] & 0x7FFF];
                } else {
                    invert = true;
                    nodeA = children3[node.trackPoints[nextEdge] & 0x7FFF];
                    nodeB = children3[node.trackPoints[edgeIndex] & 0x7FFF];
                }

                // Cross product: which side of the edge is our test point on?
                long cross = (testX - ((long) nodeA.colliderRadius << 8)) * ((long) (nodeB.coinCount2 - nodeA.coinCount2) << 8)
                           + (testY - ((long) nodeA.coinCount2 << 8)) * ((long) (nodeA.colliderRadius - nodeB.colliderRadius) << 8);

                if (invert ? cross > 0 : cross <= 0) {
                    continue;
                }

                // Test if the movement from the car to the point crosses this edge
                int rayDy = testY - car.heading2;
                int rayDx = car.velX - testX;
                long rayCross0 = (long) ((nodeA.colliderRadius << 8) - car.velX) * rayDy
                               + (long) ((nodeA.coinCount2 << 8) - car.heading2) * rayDx;
                long rayCross1 = (long) ((nodeB.colliderRadius << 8) - car.velX) * rayDy
                               + (long) ((nodeB.coinCount2 << 8) - car.heading2) * rayDx;
                long endCross = (car.velX - ((long) nodeA.colliderRadius << 8)) * ((long) (nodeB.coinCount2 - nodeA.coinCount2) << 8)
                              + (car.heading2 - ((long) nodeA.coinCount2 << 8)) * ((long) (nodeA.colliderRadius - nodeB.colliderRadius) << 8);

                // Did the ray cross this edge?
                boolean crossed = invert
                    ? (rayCross0 <= 0 && rayCross1 > 0) || endCross <= 0
                    : (rayCross0 > 0 && rayCross1 <= 0) || endCross > 0;

                if (!crossed) {
                    continue;
                }

                // Moving to neighbor triangle?
                short neighbor = node.neighborIndices[edgeIndex];
                if (neighbor >= 0 && (faceNodes[neighbor].firstEdgeNode & activeFace) != 0) {
                    lastOutside = -1;
                    startNode = car.firstEdgeNode;
                    car.firstEdgeNode = neighbor;
                    break;
                }

                // Edge collision - the same edge again is skipped
                if (lastOutside == edgeIndex && startNode == car.firstEdgeNode) {
                    lastOutside = edgeIndex;
                    continue;
                }

                // A second edge was hit: fall back to the car's own position
                if (lastOutside != -1 && startNode == car.firstEdgeNode) {
                    edgeIndex = 3;
                    testX = car.velX;
                    testY = car.heading2;
                    break;
                }

                // Push the point back across the edge along its normal
                long edgeDx = (long) (nodeB.colliderRadius - nodeA.colliderRadius) << 8;
                long edgeDy = (long) (nodeB.coinCount2 - nodeA.coinCount2) << 8;
                long projection = ((edgeDy * (testX - (nodeA.colliderRadius << 8))
                                 - edgeDx * (testY - (nodeA.coinCount2 << 8))) * 5);
                long edgeLen2 = (edgeDy * edgeDy + edgeDx * edgeDx) * 4;

                if (edgeLen2 != 0) {
                    testX -= (int) (edgeDy * projection / edgeLen2);
                    testY += (int) (edgeDx * projection / edgeLen2);
                }

                lastOutside = edgeIndex;
                break;
            }

            // No edge left to cross: store the position in the current triangle
            if (edgeIndex == 3) {
                if (car.firstEdgeNode >= 0) {
                    car.difficulty = node.firstEdgeNode;
                    car.velX = scaleUp(testX);
                    car.heading2 = scaleDown(testY);
                    car.colorGreen = scaleByExp(getHeightAt(car.firstEdgeNode, testX, testY));
                    Actor resultNode = faceNodes[car.firstEdgeNode];
                    car.currentFrame = resultNode.heading2;
                    car.activeFace = resultNode.currentFrame;
                }
                return;
            }
            iteration++;
        }

        // Fallback: find which triangle contains the final point
        findContainingNode(testX, testY, car);
    }

    private void findContainingNode(int startX, int startY, Actor outNode) {
        if (heading2 < 1) {
            return;
        }

        outNode.firstEdgeNode = -1;
        for (int i = 0; i < heading2; i++) {
            Actor node = faceNodes[i];
            boolean inside = true;

            for (int edgeIdx = 0; edgeIdx < 3; edgeIdx++) {
                int nextIdx = edgeIdx < 2 ? edgeIdx + 1 : 0;
                Actor nodeA;
                Actor nodeB;
                boolean invert = false;

                if (node.trackPoints[edgeIdx] >= 0) {
                    nodeA = children3[node.trackPoints[edgeIdx] & 0x7FFF];
                    nodeB = children3[node.trackPoints[nextIdx] & 0x7FFF];
                } else {
                    invert = true;
                    nodeA = children3[node.trackPoints[nextIdx] & 0x7FFF];
                    nodeB = children3[node.trackPoints[edgeIdx] & 0x7FFF];
                }

                long cross = (startX - ((long) nodeA.colliderRadius << 8)) * ((long) (nodeB.coinCount2 - nodeA.coinCount2) << 8)
                           + (startY - ((long) nodeA.coinCount2 << 8)) * ((long) (nodeA.colliderRadius - nodeB.colliderRadius) << 8);

                if (invert ? cross <= 0 : cross > 0) {
                    inside = false;
                    break;
                }
            }

            if (inside) {
                outNode.firstEdgeNode = (short) i;
                outNode.velX = scaleUp(startX);
                outNode.heading2 = scaleDown(startY);
                outNode.colorGreen = scaleByExp(getHeightAt(i, startX, startY));
                Actor foundNode = faceNodes[outNode.firstEdgeNode];
                outNode.currentFrame = foundNode.heading2;
                outNode.activeFace = foundNode.currentFrame;
                break;
            }
        }
    }

    public void resetTimeTable(int courseIndex) {
        // Default entry names as character codes, each ended by -1
        final int[][] timeTemplates = {
            {65, 67, 69, -1},
            {66, 76, 65, 90, 69, -1},
            {68, 65, 83, 72, -1},
            {70, 76, 65, 83, 72, -1},
            {74, 69, 84, -1},
            {78, 79, 86, 65, -1},
            {82, 65, 67, 69, 82, -1},
            {82, 79, 67, 75, 69, 84, -1},
            {83, 80, 69, 69, 68, -1},
            {84, 85, 82, 66, 79, -1},
            {90, 79, 79, 77, -1}
        };

        int alreadyUsed = 0;
        for (int entry = 0; entry < 5; entry++) {
            int regenCount = 0;
            this.costTable[courseIndex][entry] = 59999998;
            boolean needRegen = true;

            while (needRegen) {
                int templateIndex = this.game.nextRandom() & 15;
                if (templateIndex > 10) {
                    templateIndex = 10;
                }
                // Prefer an unused name, but give up after a few tries
                if ((alreadyUsed & 1 << templateIndex) != 0 && regenCount <= 10) {
                    regenCount++;
                    continue;
                }

                alreadyUsed |= 1 << templateIndex;
                needRegen = false;

                for (int c = 0; (timeTemplates[templateIndex])[c] != -1; c++) {
                    this.cellBuf[courseIndex][entry][c] = (char) (timeTemplates[templateIndex])[c];
                }
            }
        }
    }

    public int addTimeRecord(int courseIndex, int frameTime, String playerName) {
        for (int i = 0; i < 5; i++) {
            if (frameTime < this.costTable[courseIndex][i]) {
                for (int j = 4; j > i; j--) {
                    this.costTable[courseIndex][j] = this.costTable[courseIndex][j - 1];
                    for (int c = 0; c < 9; c++) {
                        this.cellBuf[courseIndex][j][c] = this.cellBuf[courseIndex][j - 1][c];
                    }
                }
                this.costTable[courseIndex][i] = frameTime;

                int nameLen = playerName.length();
                if (nameLen > 9) {
                    nameLen = 9;
                }

                for (int c = 0; c < 9; c++) {
                    this.cellBuf[courseIndex][i][c] = 0;
                }
                for (int c = 0; c < nameLen; c++) {
                    this.cellBuf[courseIndex][i][c] = playerName.charAt(c);
                }

                save();
                return i;
            }
        }
        return -1;
    }

    public int addScoreRecord(int score, String playerName) {
        for (int i = 0; i < 5; i++) {
            if (score <= this.caps[i]) {
                continue;
            }

            for (int j = 4; j > i; j--) {
                this.caps[j] = this.caps[j - 1];
                for (int c = 0; c < 9; c++) {
                    this.labels2[j][c] = this.labels2[j - 1][c];
                }
            }

            this.caps[i] = score;
            for (int c = 0; c < 9; c++) {
                this.labels2[i][c] = 0;
            }
            for (int c = 0; c < playerName.length() && c < 9; c++) {
                this.labels2[i][c] = playerName.charAt(c);
            }

            return i;
        }
        return -1;
    }

    public int measureText(String text, int start, int length) {
        int totalWidth = 0;
        int end = start + length;

        for (int i = start; i < end; i++) {
            if (text.charAt(i) != '\u0001') {
                int charIndex = 6 + (text.charAt(i) - 31) * 8 + 4;
                if (charIndex < this.coinCount2) {
                    totalWidth += this.chars[charIndex] + 1;
                }
            }
        }
        return totalWidth;
    }

    private int measureTextWithMarkers(String text, int start, int length, int markerFrame) {
        int end = start + length;
        int totalWidth = 0;

        for (int i = start; i < end; i++) {
            // "$0" stands for an inline sprite whose width is in the high half of its frame data
            if (text.charAt(i) == '$' && i < end - 1 && text.charAt(i + 1) == '0') {
                int markerWidth = (short) ((this.game.layout[markerFrame + 1] & 0xFFFF0000) >> 16);
                totalWidth += markerWidth;
                i++;
            } else {
                int charIndex = 6 + (text.charAt(i) - 31) * 8 + 4;
                if (charIndex < this.coinCount2) {
                    totalWidth += this.chars[charIndex] + 1;
                }
            }
        }

        return totalWidth;
    }

    public int countWrappedLines(String text, int start, int length, int maxWidth, int lineSpacing) {
        int end = start + length;
        this.componentCount = 0;
        int totalHeight = 0;
        int i = start;

        while (true) {
            while (i < end && text.charAt(i) == ' ') {
                i++;
            }
            if (i >= end) {
                return totalHeight;
            }

            int breakPos = game.indexOf(text, i, end, ' ');

            while (breakPos < end - 1) {
                int nextBreak = game.indexOf(text, breakPos + 1, end, ' ');
                int testWidth = measureText(text, i, nextBreak - i);
                if (testWidth > maxWidth) {
                    break;
                }
                breakPos = nextBreak;
            }

            int measuredWidth = measureText(text, i, breakPos - i);
            while (measuredWidth > maxWidth) {
                breakPos--;
                measuredWidth = measureText(text, i, breakPos - i);
            }

            if (this.componentCount < measuredWidth) {
                this.componentCount = measuredWidth;
            }

            i = breakPos;
            totalHeight += getAnimFrame() + lineSpacing;
        }
    }

    public int measureWrappedText(String text, int start, int length, int maxWidth, int x, int anchor, int lineSpacing) {
        int end = start + length;
        int maxLineWidth = 0;

        if ((anchor & 12) != 0) {
            countWrappedLines(text, start, length, maxWidth, lineSpacing);
        }

        int i = start;
        while (true) {
            while (i < end && (text.charAt(i) == ' ' || text.charAt(i) == '\u200b' || text.charAt(i) == '\u0082')) {
                i++;
            }
            if (i >= end) {
                break;
            }

            int lineStart = i;
            int breakPos = findLineBreak(text, lineStart, end);
            int currentWidth = 0;

            while (breakPos < end - 1) {
                int nextBreak = game.indexOf(text, breakPos + 1, end, ' ');
                currentWidth = measureText(text, lineStart, nextBreak - lineStart);
                maxLineWidth = maxLineWidth > currentWidth || currentWidth > maxWidth ? maxLineWidth : currentWidth;

                if (currentWidth > maxWidth) {
                    break;
                }
                breakPos = nextBreak;
            }

            currentWidth = measureText(text, lineStart, breakPos - lineStart);
            while (currentWidth > maxWidth) {
                breakPos--;
                maxLineWidth = maxWidth;
                currentWidth = measureText(text, lineStart, breakPos - lineStart);
            }

            int lineEnd = breakPos;
            while (lineEnd >= lineStart && text.charAt(lineEnd - 1) == ' ') {
                lineEnd--;
            }

            if (lineStart >= lineEnd) {
                break;
            }

            getAnimFrame();
            i = breakPos;
        }

        if (maxLineWidth == 0) {
            return measureText(text, start, length);
        }
        return maxLineWidth;
    }

    public int countWrappedSentences(String text, int start, int length, int maxWidth, int x, int anchor, int lineSpacing) {
        int end = start + length;
        int lineCount = 0;

        if ((anchor & 12) != 0) {
            countWrappedLines(text, start, length, maxWidth, lineSpacing);
        }

        int i = start;
        while (true) {
            int lineStart = i;

            // A line may begin with one break marker, then spaces
            if (lineStart < end && (text.charAt(lineStart) == '\u0001' || text.charAt(lineStart) == '\n')) {
                lineStart++;
            }
            while (lineStart < end && text.charAt(lineStart) == ' ') {
                lineStart++;
            }

            if (lineStart >= end) {
                break;
            }

            int breakPos = findLineBreak(text, lineStart, end);
            if (breakPos + 1 < end && (text.charAt(breakPos + 1) == '!' || text.charAt(breakPos + 1) == '.' || text.charAt(breakPos + 1) == '?')) {
                breakPos = findLineBreak(text, breakPos + 1, end);
            }

            while (breakPos < end - 1 && text.charAt(breakPos) != '\u0001' && text.charAt(breakPos) != '\n') {
                int nextBreak = findLineBreak(text, breakPos + 1, end);
                if (nextBreak + 1 < end && (text.charAt(nextBreak + 1) == '!' || text.charAt(nextBreak + 1) == '.' || text.charAt(nextBreak + 1) == '?')) {
                    nextBreak = findLineBreak(text, nextBreak + 1, end);
                }

                int testWidth = measureText(text, lineStart, nextBreak - lineStart);
                if (testWidth > maxWidth) {
                    break;
                }
                breakPos = nextBreak;
            }

            int measuredWidth = measureText(text, lineStart, breakPos - lineStart);
            while (measuredWidth > maxWidth) {
                breakPos--;
                measuredWidth = measureText(text, lineStart, breakPos - lineStart);
            }

            // Trailing spaces are scanned, but the trimmed end is not needed for counting
            for (int lineEnd = breakPos; lineEnd >= lineStart && text.charAt(lineEnd - 1) == ' '; lineEnd--) {
            }

            lineCount++;
            getAnimFrame();
            i = breakPos;
        }

        return lineCount;
    }

    public void layoutWrappedSentences(String text, int start, int length, int maxWidth, int x, int y, int anchor, int lineSpacing, int firstVisibleLine, int lastVisibleLine, int markerFrame) {
        int end = start + length;
        int lineCount = 0;

        if ((anchor & 12) != 0) {
            int totalHeight = countWrappedLines(text, start, length, maxWidth, lineSpacing);

            if ((anchor & 4) != 0) {
                y -= totalHeight >> 1;
            } else if ((anchor & 8) != 0) {
                y -= totalHeight;
            }

            anchor = anchor & 3 | 0;
        }

        int i = start;
        while (true) {
            if (i < end && text.charAt(i) == '\u0001') {
                i++;
            }

            while (i < end && text.charAt(i) == ' ') {
                i++;
            }

            if (i >= end) {
                break;
            }

            int lineStart = i;
            int breakPos = findLineBreak(text, lineStart, end);
            if (breakPos + 1 < end && (text.charAt(breakPos + 1) == '!' || text.charAt(breakPos + 1) == '.' || text.charAt(breakPos + 1) == '?')) {
                breakPos = findLineBreak(text, breakPos + 1, end);
            }

            while (breakPos < end - 1 && text.charAt(breakPos) != '\u0001' && text.charAt(breakPos) != '\n') {
                int nextBreak = findLineBreak(text, breakPos + 1, end);
                if (nextBreak + 1 < end && (text.charAt(nextBreak + 1) == '!' || text.charAt(nextBreak + 1) == '.' || text.charAt(nextBreak + 1) == '?')) {
                    nextBreak = findLineBreak(text, nextBreak + 1, end);
                }

                int testWidth = measureTextWithMarkers(text, lineStart, nextBreak - lineStart, markerFrame);
                if (testWidth > maxWidth) {
                    break;
                }
                breakPos = nextBreak;
            }

            int measuredWidth = measureTextWithMarkers(text, lineStart, breakPos - lineStart, markerFrame);
            while (measuredWidth > maxWidth) {
                breakPos--;
                measuredWidth = measureTextWithMarkers(text, lineStart, breakPos - lineStart, markerFrame);
            }

            int lineEnd = breakPos;
            while (lineEnd >= lineStart && text.charAt(lineEnd - 1) == ' ') {
                lineEnd--;
            }

            if (firstVisibleLine != -1 && lastVisibleLine != -1) {
                if (lineCount >= firstVisibleLine && lineCount <= lastVisibleLine) {
                    drawFormattedString(text, lineStart, lineEnd - lineStart, x, y, anchor, markerFrame);
                    y += getAnimFrame() + lineSpacing;
                }
            } else {
                drawFormattedString(text, lineStart, lineEnd - lineStart, x, y, anchor, markerFrame);
                y += getAnimFrame() + lineSpacing;
            }

            lineCount++;

            if (lineCount > lastVisibleLine && lastVisibleLine != -1) {
                return;
            }

            i = breakPos;
        }
    }

    public void layoutWrappedText(String text, int start, int length, int maxWidth, int x, int y, int anchor, int lineSpacing, int firstVisibleLine, int lastVisibleLine) {
        int end = start + length;
        int lineCount = 0;

        if ((anchor & 12) != 0) {
            int totalHeight = countWrappedLines(text, start, length, maxWidth, lineSpacing);
            if ((anchor & 4) != 0) {
                y -= totalHeight >> 1;
            } else if ((anchor & 8) != 0) {
                y -= totalHeight;
            }
            anchor = anchor & 3 | 0;
        }

        int i = start;
        while (true) {
            int lineStart = i;

            // A line may begin with one break marker, then spaces
            if (lineStart < end && (text.charAt(lineStart) == '\u0001' || text.charAt(lineStart) == '\n')) {
                lineStart++;
            }
            while (lineStart < end && text.charAt(lineStart) == ' ') {
                lineStart++;
            }

            if (lineStart >= end) {
                return;
            }

            int breakPos = findLineBreak(text, lineStart, end);
            if (breakPos + 1 < end && (text.charAt(breakPos + 1) == '!' || text.charAt(breakPos + 1) == '.' || text.charAt(breakPos + 1) == '?')) {
                breakPos = findLineBreak(text, breakPos + 1, end);
            }

            while (breakPos < end - 1 && text.charAt(breakPos) != '\u0001' && text.charAt(breakPos) != '\n') {
                int nextBreak = findLineBreak(text, breakPos + 1, end);
                if (nextBreak + 1 < end && (text.charAt(nextBreak + 1) == '!' || text.charAt(nextBreak + 1) == '.' || text.charAt(nextBreak + 1) == '?')) {
                    nextBreak = findLineBreak(text, nextBreak + 1, end);
                }

                int testWidth = measureText(text, lineStart, nextBreak - lineStart);
                if (testWidth > maxWidth) {
                    break;
                }
                breakPos = nextBreak;
            }

            int measuredWidth = measureText(text, lineStart, breakPos - lineStart);
            while (measuredWidth > maxWidth) {
                breakPos--;
                measuredWidth = measureText(text, lineStart, breakPos - lineStart);
            }

            int lineEnd = breakPos;
            while (lineEnd >= lineStart && text.charAt(lineEnd - 1) == ' ') {
                lineEnd--;
            }

            if (firstVisibleLine != -1 && lastVisibleLine != -1) {
                if (lineCount >= firstVisibleLine && lineCount <= lastVisibleLine) {
                    drawString(text, lineStart, lineEnd - lineStart, x, y, anchor);
                    y += getAnimFrame() + lineSpacing;
                }
            } else {
                drawString(text, lineStart, lineEnd - lineStart, x, y, anchor);
                y += getAnimFrame() + lineSpacing;
            }

            lineCount++;

            if (lineCount > lastVisibleLine && lastVisibleLine != -1) {
                return;
            }

            i = breakPos;
        }
    }
	// ---- from Actor.8.java ----
/*
 * Simulates one vehicle in a fixed-point world and handles its contact with the ground and with
 * other cars. simulate probes four wheel points through game.animHolder.findPath and pushes
 * velocity back where a probe is moved. It records each wheel's penetration and passes the wheel
 * counts and ground heights to updateMotion, which updates the vertical bounce and the tilt rates.
 * advance then integrates those rates and the heading and clamps the accumulators. checkCollision
 * runs a four-axis overlap test between two oriented boxes. computeContact picks the axis with the
 * largest gap as the contact normal and point, and resolveCollision turns the closing speed into a
 * spin change and an impulse. When a car stays blocked or tipped too long, it is put back at
 * trackPoints[nearestIndex * 5] through resetForStage.
 */

/**
 * Most per-frame results are kept in fields and read by later calls. So within a frame, transform
 * must be set before simulate, and checkCollision must fill its gap fields before computeContact
 * and resolveCollision read them.
 */


    private int deltaY;
    /**
     * Centre offset between the two cars projected on this car's first axis; its sign picks the
     * normal direction in computeContact.
     */
    private int axisDotA;
    private int animStep;
    private int axisDotC;
    /**
     * Gap on the chosen contact axis, negative when the boxes overlap. resolveCollision reduces it
     * by engineLoad (the distance the cars can close on that axis this step) before deriving its
     * push terms.
     */
    private int fireTimer;
    private int engineLoad;
    private int prevMode;
    /**
     * Scratch probe reused by correctWheels; it is overwritten for each wheel pair, so it holds no
     * lasting state.
     */
    private Actor parent;
    private int cooldown;
    public int endFrame;
    public int distToTarget;
    public int difficultyBand;
    public int nearestIndex;
    public int altitudeOffset;
    public int[] frameData;
    public int carMode;
    public boolean airborne3;
    public int[] pointData;
    public int gapB;
    public boolean disabled;
    public int fadeTimer;
    public int radiusB;
    public int accumulatedBytes;
    public int chargeLevel;
    public int trailLength;
    public int appearanceIndex;

    /**
     * i is the step length (positions move by velocity * i >> 10) and j scales how strongly a wall
     * push-out is taken off the velocity. Returns at once for a finished car.
     */
    public void simulate(int i, int j) {
        if (finished) {
            return;
        }
        transform.get(game.floatArray);
        // copy the transform matrix as 16.16 fixed point
        for (int k = 0; k < 16; k++) {
            colorTable[k] = (int) (game.floatArray[k] * 65536F);
        }
        // Selected matrix entries, some negated, are passed as axis components to
        // setCornerOffset to place each wheel.
        int m2 = colorTable[8];
        int m3 = -colorTable[10];
        int m4 = -colorTable[6];
        int m5 = colorTable[0];
        int m6 = -colorTable[2];
        int m7 = colorTable[4];
        int m8 = 70;
        // colorTable[5] >> 16 is the integer part of the 16.16 value. For example, -32768 gives
        // -1, which makes m8 = 70 + 350 = 420.
        if (colorTable[5] < 0) {
            m8 += -350 * (colorTable[5] >> 16);
        }
        int k1 = 0;
        int l1 = 0;
        int i2 = 0;
        int dx = 0;
        int dy = 0;
        int dz = 0;
        // Predicted position for this step; for example, velX 2048 with i 512 adds 1024 to posX.
        int nx = posX + ((((velX * i) >> 10)));
        int ny = posY + (componentCount * i >> 10);
        for (int wheel = 0; wheel < 4; wheel++) {
            // animValues serves as both input and output for setCornerOffset, seeded with the
            // previous wheel's offsets.
            animValues[0] = dx;
            animValues[1] = dy;
            animValues[2] = dz;
            setCornerOffset(wheel, m8, m2, m3, m4, m5, m6, m7, i);
            dx = animValues[0];
            dy = animValues[1];
            int x = nx + dx;
            int y = ny + dy;
            dz = animValues[2];
            delays[wheel] = 0;
            // The probe point is shifted left by 8 with y negated. findPath writes its result into
            // the wheel probe's velX, heading2, colorGreen and firstEdgeNode.
            game.animHolder.findPath((x << 8), (-y << 8), wheels[wheel]);
            if (wheels[wheel].firstEdgeNode != -1) { // wheel is over the ground
                // Ground height under the wheel. A wheel below it counts as touching (k1), and its
                // depth goes into delays; any of the top three difficulty bits raise the height by
                // 40.
                int i1 = wheels[wheel].colorGreen >> 8;
                if (dz < i1) {
                    k1++;
                    if ((wheels[wheel].difficulty & 0xe000) != 0) {
                        i1 += 40;
                    }
                    delays[wheel] = i1 - dz;
                    if ((wheels[wheel].difficulty & 0) != 0) {
                        delays[wheel] += sinFixed(((((posX + posY) * 1000 + 0x4000000) >> 8) * 64)) >> 14;
                    }
                }
                // The difference between the requested point and the point findPath returned is
                // the push-out, scaled by j >> 8 and removed from the velocity. l1 counts wheels
                // over ground and i2 sums their heights, whether or not they touch.
                int k2 = ((((x << 8) - wheels[wheel].velX) >> 6) * j) >> 8;
                l1++;
                i2 += i1;
                int l2 = ((((y << 8) + wheels[wheel].heading2) >> 6) * j) >> 8;
                velX -= k2;
                componentCount -= l2;
                if (k2 != 0 || l2 != 0) {
                    // Squared push-out, shifted right by 16, measures how hard the wall was hit.
                    int k3 = (k2 * k2 + l2 * l2) >> 16;
                    if (active2) {
                        // For the active car, velocity keeps a share clamped to 0.25..0.9; k3 =
                        // 110 keeps 0.5. speed then moves 500 toward +2000 or -2000, the direction
                        // set by crossTrackDist's sign and audioEnabled.
                        float sf = 1.0F - (float) k3 / 220F;
                        if (sf < 0.25F) {
                            sf = 0.25F;
                        } else if (sf > 0.9F) {
                            sf = 0.9F;
                        }
                        velX *= sf;
                        componentCount *= sf;
                        if (crossTrackDist > 0) {
                            if (audioEnabled) {
                                if (speed < 2000) {
                                    speed += 500;
                                }
                            } else if (speed > -2000) {
                                speed -= 500;
                            }
                        } else if (audioEnabled) {
                            if (speed > -2000) {
                                speed -= 500;
                            }
                        } else if (speed < 2000) {
                            speed += 500;
                        }
                    }
                    // Only hits above 30 are reported; 31 becomes 3968, which is below
                    // applyImpact's 7000 threshold, and the null partner also keeps it out of that
                    // branch.
                    if (k3 > 30) {
                        applyImpact(k3 << 7, null);
                    }
                }
                updateDamage(wheel, k2, l2, dx, dy);
            }
            // The prediction is recomputed after each wheel, so later wheels are probed with the
            // velocity already corrected by earlier ones.
            nx = posX + (velX * i >> 10);
            ny = posY + (componentCount * i >> 10);
        }

        if (active2 && k1 > 0) {
            frameIndex = game.clock;
        }
        // difficultyBand counts time with any wheel touching, capped at 100000, and drops to 0 as
        // soon as none touches; updateMotion uses it to pick the damping.
        if (k1 > 0) {
            difficultyBand += i;
            if (difficultyBand > 100000) {
                difficultyBand = 100000;
            }
        } else {
            difficultyBand = 0;
        }
        posX = nx;
        posY = ny;
        // airborne is the spin state set by resolveCollision; while it lasts, ground response is
        // skipped and advance drives altitude instead.
        if (!airborne) {
            updateMotion(i, j, l1, k1, i2);
        }
        applyTransform();
        // Must follow the wheel loop, because it reads the wheel probes that findPath filled this
        // step.
        correctWheels(i);
    }

    /**
     * fireTimer and engineLoad come from computeContact. With original gap f and swept distance e,
     * k works out to -f (the overlap depth, scaled by i >> 2), and l equals f, clamped to 0 when
     * negative. For example, f = -40 and e = 10 gives k = 40 * i >> 2 and l = 0.
     */
    private void resolveCollision(Actor car2, int i, int j) {

        fireTimer -= engineLoad;
        int k = -fireTimer - engineLoad;
        if (k < 0) {
            k = 0;
        } else {
            k = (k * i) >> 2;
        }
        int l = fireTimer + engineLoad;
        if (l < 0) {
            l = 0;
        } else {
            l = (l * j) >> 6;
        }
        // Relative velocity along the contact normal.
        int i1 = ((velX - car2.velX) * brakeForce + (componentCount - car2.componentCount) * gripLevel) >> 14;
        int j1 = contactX - posX;
        int k1 = contactY - posY;
        // l1 and k2 are each car's lever arm, the cross product of its centre-to-contact offset
        // with the normal; their spin (speed) is taken off the closing speed.
        int l1 = (gripLevel * j1 - brakeForce * k1) >> 14;
        int i2 = contactX - car2.posX;
        int j2 = contactY - car2.posY;
        int k2 = (gripLevel * i2 - brakeForce * j2) >> 14;
        int l2 = i1 - ((((l1 * (speed >> 8) - k2 * (car2.speed >> 8)) >> 8) * 1608) >> 16);
        l2 -= l;
        if (l2 > 0) {
            // The closing speed is divided by both accelRate values plus 300. Each car's speed
            // then changes in the opposite sense, weighted by the other car's accelRate.
            l2 = (l2 << 8) / (accelRate + car2.accelRate + 300);
            speed += (l2 * l1 * car2.accelRate) >> 14;
            car2.speed -= (l2 * k2 * accelRate) >> 14;
        }
        // closing speed after the spin correction above
        l2 = ((((velX - car2.velX) * brakeForce + (componentCount - car2.componentCount) * gripLevel) >> 14) - ((((l1 * (speed >> 8) - k2 * (car2.speed >> 8)) >> 8) * 1608) >> 16)) - l + k;
        if (l2 > 0) {
            if (0 == 0) {
                slideFactor = 256;
            }
            if (0 == 0) {
                car2.slideFactor = 256;
            }
            if (car2.active2 && 0 != 0 || active2 && 0 != 0 || !active2 || 0 == 0) {
                resolveCollision(this, car2, l2);
            } else {
                int i3 = Math.abs((heading2 >> 16 & 0xff) - (car2.heading2 >> 16 & 0xff));
                if (forwardSpeed > 9000 && i3 > 96 && Math.abs(animStep) > 200 && !airborne && gravity <= 50) {
                    int j3 = (activeFlag * l2 * 2) >> 15;
                    int k3 = (dragX * l2 * 2) >> 15;
                    if (j3 > 2000) {
                        j3 = 2000;
                    }
                    if (k3 > 2000) {
                        k3 = 2000;
                    }
                    int l3 = (car2.activeFlag * l2 * 2) >> 15;
                    int i4 = (car2.dragX * l2 * 2) >> 15;
                    if (l3 > 2000) {
                        l3 = 2000;
                    }
                    if (i4 > 2000) {
                        i4 = 2000;
                    }
                    if (animStep < 0) {
                        speed = 16384;
                        car2.speed = -16384;
                        componentCount -= j3;
                        velX -= k3;
                        car2.componentCount -= l3;
                        car2.velX -= i4;
                    } else {
                        speed = -16384;
                        componentCount += j3;
                        velX += k3;
                        car2.componentCount += l3;
                        car2.velX += i4;
                    }
                    airborne = true;
                    game.autoDrive = true;
                } else {
                    resolveCollision(this, car2, l2);
                }
            }
            // Both cars report the same closing speed, each naming the other as partner, so a hard
            // hit may reach applyImpact's partner branch.
            car2.applyImpact(l2 << 0, this);
            applyImpact(l2 << 0, car2);
        }
    }

    /**
     * Early exits skip cars that are out of play and pairs where both nearDistance values exceed
     * 2000.
     */
    public void checkCollision(Actor car2, int i, int j) {

        if (disabled || ended || finished || car2.finished || car2.ended
                || car2.ageFrames > 2000 && ageFrames > 2000) {
            return;
        }
        // fixed-point sine and cosine of both headings
        int k = sinFixed(heading2 >> 8);
        int l = -cosFixed(heading2 >> 8);
        int i1 = sinFixed(car2.heading2 >> 8);
        int j1 = -cosFixed(car2.heading2 >> 8);
        // Relative velocity projected on each car's two axes, made absolute and scaled by i >> 10.
        // This is the distance that can close within the step, so boxes about to meet count as
        // touching.
        bodyColor = ((Math.abs(l * (velX - car2.velX) + k * (componentCount - car2.componentCount)) >> 14) * i) >> 10;
        animFrame = ((Math.abs(-k * (velX - car2.velX) + l * (componentCount - car2.componentCount)) >> 14) * i) >> 10;
        carIndex = ((Math.abs(j1 * (velX - car2.velX) + i1 * (componentCount - car2.componentCount)) >> 14) * i) >> 10;
        cameraYaw = ((Math.abs(-i1 * (velX - car2.velX) + j1 * (componentCount - car2.componentCount)) >> 14) * i) >> 10;
        // Three sinTable reads of the heading difference project each car's half-extents onto the
        // other car's axes.
        short k1 = sinTable[(((car2.heading2 - heading2) >> 16) & 63) + 32];
        short l1 = sinTable[((car2.heading2 - heading2) >> 16) & 127];
        short i2 = sinTable[(((car2.heading2 - heading2) >> 16) + 64) & 127];
        extentA = (k1 * ((fadeTimer * 92682) >> 16)) >> 14;
        extentQ = (l1 * (radiusB - fadeTimer)) >> 14;
        colorRed = (i2 * (radiusB - fadeTimer)) >> 14;
        car2.extentA = (k1 * ((car2.fadeTimer * 92682) >> 16)) >> 14;
        car2.extentQ = (l1 * (car2.radiusB - car2.fadeTimer)) >> 14;
        car2.colorRed = (i2 * (car2.radiusB - car2.fadeTimer)) >> 14;
        // Centre offset from this car to car2, projected onto all four axes.
        appearanceIndex = car2.posX - posX;
        deltaY = car2.posY - posY;
        axisDotA = (-appearanceIndex * l - deltaY * k) >> 14;
        endFrame = (appearanceIndex * k - deltaY * l) >> 14;
        animStep = (appearanceIndex * j1 + deltaY * i1) >> 14;
        axisDotC = (-appearanceIndex * i1 + deltaY * j1) >> 14;
        // Per-axis gap between the boxes; negative means they overlap on that axis.
        currentFrame = Math.abs(axisDotA) - car2.extentA - car2.extentQ - fadeTimer;
        gapB = Math.abs(endFrame) - car2.extentA - car2.colorRed - radiusB;
        accumulatedBytes = Math.abs(animStep) - extentA - extentQ - car2.fadeTimer;
        exitFrame = Math.abs(axisDotC) - extentA - colorRed - car2.radiusB;
        // the boxes overlap on all four separating axes
        if (currentFrame - bodyColor < 0 && gapB - animFrame < 0 && accumulatedBytes - carIndex < 0 && exitFrame - cameraYaw < 0) {
            computeContact(car2);
            resolveCollision(car2, i, j);
            return;
        } else {
            return;
        }
    }

    /**
     * Chooses the axis with the largest gap, which is the shallowest overlap. For example, gaps
     * currentFrame -5, gapB -20, accumulatedBytes -3 and exitFrame -30 pick accumulatedBytes. The
     * first block uses car2's axes and places the contact from this car's centre; the later ones
     * use this car's axes and place it from car2's centre.
     */
    private void computeContact(Actor car2) {
        int k = sinFixed(heading2 >> 8);
        int l = -cosFixed(heading2 >> 8);
        int i1 = sinFixed(car2.heading2 >> 8);
        int j1 = -cosFixed(car2.heading2 >> 8);
        brakeForce = 0;
        gripLevel = 1;
        contactX = 0;
        contactY = 0;
        if (accumulatedBytes > exitFrame && accumulatedBytes > currentFrame && accumulatedBytes > gapB
                || accumulatedBytes <= exitFrame && exitFrame > currentFrame && exitFrame > gapB) {
            if (accumulatedBytes > exitFrame) {
                int k1 = extentA + extentQ + carIndex;
                int k2 = (sinTable[(((heading2 - car2.heading2) >> 16) & 127) + 64] * (radiusB - fadeTimer)) >> 14;
                // The sign of the projected offset picks which face is hit, and the normal, extent
                // and offset are mirrored to match.
                if (animStep < 0) {
                    brakeForce = j1;
                    k2 = -k2;
                    gripLevel = i1;
                    k1 = -k1;
                } else {
                    brakeForce = -j1;
                    gripLevel = -i1;
                }
                brakeForce = -brakeForce;
                gripLevel = -gripLevel;
                contactX = posX + ((j1 * k1 - i1 * k2) >> 14);
                contactY = posY + ((i1 * k1 + j1 * k2) >> 14);
                // Stores the chosen gap and its swept distance for resolveCollision.
                fireTimer = accumulatedBytes;
                engineLoad = carIndex;
                return;
            }
            int l1 = extentA + colorRed + cameraYaw;
            int l2 = (sinTable[((((car2.heading2 - heading2) >> 16) + 64) & 127) + 64] * (radiusB - fadeTimer)) >> 14;
            if (axisDotC >= 0) {
                brakeForce = i1;
                gripLevel = -j1;
            } else {
                brakeForce = -i1;
                gripLevel = j1;
                l2 = -l2;
                l1 = -l1;
            }
            brakeForce = -brakeForce;
            gripLevel = -gripLevel;
            contactX = posX + ((j1 * l2 - i1 * l1) >> 14);
            contactY = posY + ((i1 * l2 + j1 * l1) >> 14);
            fireTimer = exitFrame;
            engineLoad = cameraYaw;
            return;
        }
        if (currentFrame > gapB) {
            int k1 = car2.extentA + car2.extentQ + bodyColor;
            int k2 = (sinTable[(((car2.heading2 - heading2) >> 16) & 127) + 64] * (car2.radiusB - car2.fadeTimer)) >> 14;
            if (axisDotA < 0) {
                k1 = -k1;
                brakeForce = l;
                gripLevel = k;
                k2 = -k2;
            } else {
                brakeForce = -l;
                gripLevel = -k;
            }
            contactX = car2.posX + ((l * k1 - k * k2) >> 14);
            contactY = car2.posY + ((k * k1 + l * k2) >> 14);
            fireTimer = currentFrame;
            engineLoad = bodyColor;
            return;
        }
        int l1 = car2.extentA + car2.colorRed + animFrame;
        int l2 = (sinTable[((((heading2 - car2.heading2) >> 16) + 64) & 127) + 64] * (car2.radiusB - car2.fadeTimer)) >> 14;
        if (endFrame >= 0) {
            brakeForce = k;
            gripLevel = -l;
        } else {
            brakeForce = -k;
            gripLevel = l;
            l1 = -l1;
            l2 = -l2;
        }
        contactX = car2.posX + ((l * l2 - k * l1) >> 14);
        contactY = car2.posY + ((k * l2 + l * l1) >> 14);
        fireTimer = gapB;
        engineLoad = animFrame;
    }

    /**
     * k is the number of wheels over ground, l the number touching, and i1 the sum of their ground
     * heights. The vertical model runs only when all four wheels are over ground.
     */
    private void updateMotion(int i, int j, int k, int l, int i1) {
        if (k == 4) {
            // Averages the four ground heights.
            i1 >>= 2;
            int clearance = 16;
            // Below one half in 16.16 the car is taken as tipped. Velocity keeps 0.92 per call and
            // the floor rises to 200 above ground. For the active car, after more than 500 units
            // of time it is put back on the track.
            if (colorTable[5] < 32768) {
                velX = (int) (velX * 0.92F);
                componentCount = (int) (componentCount * 0.92F);
                clearance = -200;
                if (active2) {
                    game.eventFlags = 0;
                    int i2 = game.pendingAction;
                    GameCanvas obj = game;
                    game.checkpoint += i;
                    if (game.checkpoint > 500) { // put the car back on the track
                        countdown = 0;
                        deltaU = 0;
                        colorGreen = 0;
                        deltaV = 0;
                        game.checkpoint = 0;
                        posX = (trackPoints[nearestIndex * 5 + 0]) << 4;
                        posY = (trackPoints[nearestIndex * 5 + 1]) << 4;

                        resetForStage(nearestIndex);
                        return;
                    }
                }
            } else if (active2) {
                game.checkpoint = 0;
            }
            // Used only when the previous call also had four wheels over ground and at least one
            // touches. The spring offset and velocity are advanced by a damped rotation, using
            // expFixed of k4 and cosFixed and sinFixed of l5. For i = 32, k4 is -160000 and
            // l5 is 2500.
            if (prevMode == 4 && l > 0) {
                // Ground vertical speed from the change in average height since the last call,
                // scaled by j.
                int i4 = ((i1 - groundY) * j) >> 6;
                damage = i4;
                int j2 = i1 - 8;
                int k2 = ((gravity - i4) << 8) << 8;
                int i3 = (altitude - j2) << 8;
                int i5 = (k2 + i3 * 78) / 1963;
                int k4 = (i * -20000) >> 2;
                if (k4 < -1040384) {
                    k4 = -1040384;
                }
                int l5 = (80000 * i) >> 10;
                int decay = expFixed(k4);
                int cos = cosFixed(l5);
                int sin = sinFixed(l5);
                int fallAltitude = altitude + ((gravity * i) >> 10) - ((5000 * i * i) >> 20);
                int i6 = (decay * ((i3 * cos + i5 * sin) >> 16)) >> 14;
                int newGravity = ((i6 * -78 + ((1963 * decay) >> 12) * ((-i3 * sin + i5 * cos) >> 18)) >> 8 >> 8) + i4;
                int newAltitude = (i6 >> 8) + j2;
                // The result is compared with plain free fall, and the higher altitude is kept, so
                // the spring never pulls the car down faster than gravity.
                if (newAltitude < fallAltitude) {
                    altitude = fallAltitude;
                    gravity -= (5000 * i) >> 10;
                } else {
                    gravity = newGravity;
                    altitude = newAltitude;
                }
                // Altitude never ends below ground minus clearance, normally 16 below ground and
                // 200 above it when tipped; on that floor, vertical speed is raised to at least
                // the ground's.
                if (altitude < i1 - clearance) {
                    altitude = i1 - clearance;
                    if (gravity < i4) {
                        gravity = i4;
                    }
                }
            } else {
                // Plain ballistic step; with i = 1024, gravity drops by 5000 and altitude gains
                // gravity minus 5000.
                altitude += ((gravity * i) >> 10) - ((5000 * i * i) >> 20);
                gravity -= (5000 * i) >> 10;
                if (altitude < i1 - clearance) {
                    altitude = i1 - clearance;
                }
            }
        }
        // Stored for the next call, which uses prevMode and groundY for the landing test and
        // ground speed; advance uses contactStrength for the turn rate.
        prevMode = k;
        groundY = i1;
        contactStrength = l;
        // The front pair minus the back pair of penetrations drives countdown, and the left minus
        // right pair drives colorGreen. Past 0x200000 of accumulated tilt, the sign of the
        // response is reversed.
        if (Math.abs(deltaU) > 0x200000) {
            countdown -= (delays[0] - delays[2] + (delays[1] - delays[3])) * i >> 2;
            if (Math.abs(deltaV) >= 0x200000) {
                colorGreen += (delays[0] - delays[1] + (delays[2] - delays[3])) * i >> 1;
            } else {
                colorGreen -= (delays[0] - delays[1] + (delays[2] - delays[3])) * i >> 1;
            }
        } else {
            countdown += (delays[0] - delays[2] + (delays[1] - delays[3])) * i >> 2;
            if (Math.abs(deltaV) > 0x200000) {
                colorGreen -= (delays[0] - delays[1] + (delays[2] - delays[3])) * i >> 1;
            } else {
                colorGreen += (delays[0] - delays[1] + (delays[2] - delays[3])) * i >> 1;
            }
        }
        // The decay depends on the state: upright with no ground time gives light decay with a
        // clamp of ±3000, upright with ground time gives stronger decay, and tipped gives decay
        // scaled by the number of touching wheels.
        if (colorTable[5] > 0) {
            if (difficultyBand <= 0) {
                countdown = countdown * logFixed(-i * 2) >> 16;
                colorGreen = colorGreen * logFixed(-i * 2) >> 16;
                if (colorGreen > 3000) {
                    colorGreen = 3000;
                } else if (colorGreen < -3000) {
                    colorGreen = -3000;
                }
                if (countdown > 3000) {
                    countdown = 3000;
                } else if (countdown < -3000) {
                    countdown = -3000;
                }
            } else {
                countdown = countdown * logFixed(-i * 40) >> 16;
                colorGreen = colorGreen * logFixed(-i * 30) >> 16;
            }
        } else {
            countdown = countdown * logFixed(-i * 20 * l) >> 16;
            colorGreen = colorGreen * logFixed(-i * 10 * l) >> 16;
        }
    }

    /**
     * Called each step after simulate. distToTarget is the Manhattan distance to the camera,
     * quartered when airborne3 is set.
     */
    public void advance(int i) {
        distToTarget = Math.abs(posX - game.cameraX) + Math.abs(posY - game.cameraZ);
        if (airborne3) {
            distToTarget >>= 2;
        }
        deltaU = deltaU + (countdown * i);
        deltaV = deltaV + (colorGreen * i);
        // With fewer than two touching wheels the heading turns at half rate.
        if (contactStrength < 2) {
            heading2 = heading2 + ((speed * i) >> 1);
        } else {
            heading2 = heading2 + (speed * i);
        }
        // During a spin, ammoReserve and coinCount accumulate roll and turn. Past 6553600 of roll,
        // gravity acts; past 16777216 of either, the spin ends and game.autoDrive is cleared.
        if (airborne) {
            ammoReserve = ammoReserve + (countdown * i);
            coinCount = coinCount + (speed * i);
            if (Math.abs(ammoReserve) <= Math.abs(16777216)) {
                if (Math.abs(ammoReserve) > Math.abs(6553600)) {
                    gravity -= (5000 * i) >> 10;
                    if (altitude < 10) {
                        gravity = 0;
                    }
                } else {
                    altitude += (gravity * i) >> 10;
                }
            } else {
                airborne = false;
                ammoReserve = 0;
                game.autoDrive = false;
            }
            if (Math.abs(coinCount) > Math.abs(16777216)) {
                airborne = false;
                coinCount = 0;
                game.autoDrive = false;
            }

            if (deltaV > 0x100000) {
                deltaV = 0x100000;
            } else if (deltaV < -0x100000) {
                deltaV = -0x100000;
            }

        }
        applyTransform();
        // Both tilt accumulators always end within ±0x200000, and deltaV is clamped tighter during
        // a spin.
        if (deltaU > 0x200000) {
            deltaU = 0x200000;
        } else if (deltaU < -0x200000) {
            deltaU = -0x200000;
        }
        if (deltaV > 0x200000) {
            deltaV = 0x200000;
        } else if (deltaV < -0x200000) {
            deltaV = -0x200000;
        }
    }

    /**
     * i is the hit strength and actor the other car or null. Nothing happens for an inactive car
     * or when bit 0 of game.flags2 is set.
     */
    public void applyImpact(int i, Actor actor) {
        if (!active2 || (game.flags2 & 1) == 1) {
            return;
        }
        // A partner hit of 7000 or more zeroes armor while the session runs, kicks the car up by i
        // >> 4, and adds up to 511 to countdown from nextRandom; smaller hits reset health to
        // 1000.
        if (i >= 7000 && actor != null) {
            if (active2 || actor.active2) {
                if (!game.level.ended) {
                    game.frameCounter = 0;
                }
                gravity += i >> 4;
                countdown += (game.nextRandom() & 0x1ff);
            }
        } else if (active2) {
            game.counterM = 1000;
        }
        if (active2) {
            // Stops growing once trailLength reaches 76800. For example, i = 8000 with
            // altitudeOffset 5 becomes 16000 and adds 4000. The 0.8 factor truncates back to int.
            // Crossing 38400 sets chargeLevel 1.
            if (trailLength < 76800) {
                if (game.level.altitudeOffset == 5) {
                    i <<= 1;
                } else if (game.level.altitudeOffset == 2) {
                    i <<= 2;
                } else if (game.level.childCount == game.codeC) {
                    i *= 0.8;
                }
                trailLength += i >> 2;
                if (trailLength > 38400) {
                    chargeLevel = 1;
                }
                if (game.level.altitudeOffset == 7) {
                    if (trailLength > 76800) {
                        chargeLevel = 2;
                        if (game.gameState == 1) {
                            game.switchState(false);
                        }
                    }
                }
            }
        } else if (!airborne3) {
            if (game.level.altitudeOffset != 2) {
                int capacity;
                if (0 == 0) {
                    if (0 != 0) {
                        capacity = 5120;
                    } else {
                        capacity = 38400;
                    }
                } else {
                    capacity = 25600;
                }
                if (trailLength < capacity) {
                    trailLength += i;
                    if (trailLength > capacity >> 1) {
                        chargeLevel = 1;
                    }
                    if (trailLength >= capacity) {
                        chargeLevel = 2;
                        gravity += 0x380;
                        return;
                    }
                }
            }
        } else {
            if (gravity < 512) {
                gravity = 1024;
            }
            return;
        }
    }

    /**
     * Runs only for the active car. The probe starts at one wheel's resolved point and findPath is
     * asked to reach another wheel's point. If the result differs, the segment between the wheels
     * is taken as blocked and velocity is nudged by 10 * i >> 14 times a heading component.
     */
    private void correctWheels(int i) {
        if (!active2) {
            return;
        }
        int k = -sinFixed(heading2 >> 8);
        int l = -cosFixed(heading2 >> 8);
        Actor obj = parent;
        obj.velX = wheels[0].velX;
        int k2 = -k;
        obj.heading2 = wheels[0].heading2;
        obj.colorGreen = wheels[0].colorGreen;
        obj.firstEdgeNode = wheels[0].firstEdgeNode;
        game.animHolder.findPath(wheels[1].velX, wheels[1].heading2, obj);
        // bit mask of the wheel pairs that were pushed back
        int i1 = 0;
        if (obj.velX != wheels[1].velX || obj.heading2 != wheels[1].heading2) {
            i1 = 1;
            velX -= ((k * 10 * i) >> 14);
            componentCount -= ((l * 10 * i) >> 14);
        }
        obj = parent;
        obj.velX = wheels[2].velX;
        obj.heading2 = wheels[2].heading2;
        obj.colorGreen = wheels[2].colorGreen;
        obj.firstEdgeNode = wheels[2].firstEdgeNode;
        game.animHolder.findPath(wheels[3].velX, wheels[3].heading2, obj);
        if (obj.velX != wheels[3].velX || obj.heading2 != wheels[3].heading2) {
            velX += ((k * 10 * i) >> 14);
            componentCount += ((l * 10 * i) >> 14);
            i1 |= 2;
        }
        obj = parent;
        obj.velX = wheels[0].velX;
        obj.heading2 = wheels[0].heading2;
        obj.colorGreen = wheels[0].colorGreen;
        obj.firstEdgeNode = wheels[0].firstEdgeNode;
        game.animHolder.findPath(wheels[2].velX, wheels[2].heading2, obj);
        if (obj.velX != wheels[2].velX || obj.heading2 != wheels[2].heading2) {
            i1 |= 4;
            velX += ((l * 10 * i) >> 14);
            componentCount += ((k2 * 10 * i) >> 14);
        }
        obj = parent;
        obj.velX = wheels[1].velX;
        obj.heading2 = wheels[1].heading2;
        obj.colorGreen = wheels[1].colorGreen;
        obj.firstEdgeNode = wheels[1].firstEdgeNode;
        game.animHolder.findPath(wheels[3].velX, wheels[3].heading2, obj);
        if (obj.velX != wheels[3].velX || obj.heading2 != wheels[3].heading2) {
            i1 |= 8;
            velX -= ((l * 10 * i) >> 14);
            componentCount -= ((k2 * 10 * i) >> 14);
        }
        // Blocked time accumulates in game.stallTime; past 500 the car is moved to the nearest
        // track point, with its heading, and reset. Any step with no blocked pair clears the
        // count.
        if (i1 != 0) {
            game.stallTime += i;
            if (game.stallTime > 500) {
                posX = (trackPoints[nearestIndex * 5 + 0]) << 4;
                posY = (trackPoints[nearestIndex * 5 + 1]) << 4;
                heading2 = (trackPoints[nearestIndex * 5 + 2] & 0xffff) + 16384 << 8;
                resetForStage(nearestIndex);
                return;
            }
        } else {
            game.stallTime = 0;
        }
    }
	// ---- from Actor.9.java ----
/*
 * Keeps per-track and per-player state for an M3G game and moves it between memory and MIDP record
 * stores. loadLevel picks track parameters by comparing a key against GameCanvas key indices.
 * applyImageTexture turns the background image into a texture shared by the first three meshes.
 * saveGame and loadGame keep one route per slot in a store named FFF_Ghost<slot>.sav, and
 * saveProfile and loadProfile keep a fixed 2497-byte profile in FFF_profile. Each writer and its
 * reader must walk the same byte offsets in the same order, and most of the state read or written
 * lives on the shared game object.
 */

	public int crossings;

    public int activeIndex;

	// Selects the model files and frame parameters for the given track.
	public void loadLevel( int trackKey, int inVal )
	  {
	    childCount = trackKey;
	    direction = inVal;
	    // A negative direction means pick one at random: the absolute value of game.nextRandom()
	    // modulo 4 gives 0 to 3 for ordinary values.
	    if ( direction < 0 )
	       {
	         direction = Math.abs(game.nextRandom()) % 4;
	       }
	    // These defaults remain when trackKey matches no branch below. Every branch that runs
	    // overwrites exitFrame except the codeB one, which writes game.level.running, so
	    // exitFrame stays -1 for that track.
	    exitFrame = -1;
	    cosYaw = 0;
	    // The checks form three independent groups (right/fire/up, then left, then
	    // 0/back/soft/down). If the key matches branches in more than one group, the later group's
	    // settings overwrite the earlier ones.
	    if ( childCount == game.stateResults)
	      {
            setCarInfo(551,82,false,-1,-1,-1, "obj_c.m3g",553,"sp_ext.m3g",545 );
            setBounds(555, -1, -1, -1);
            animIndex = 2;
            exitFrame = 547;
            activeFace = 543;
            endFrame = 541;
            // Across the branches difficulty takes only the values 1, 2 or 3, and animIndex ranges
            // from 0 to 3.
            difficulty = 1;
          }
	    else if ( childCount == game.modeChase)
	      {
            setCarInfo(507,118,false,-1,-1,-1, "obj_d.m3g",519,"norway_ext.m3g",513 );
            setBounds(521, -1, -1, -1);
            exitFrame = 515;
            activeFace = 511;
            animIndex = 3;
            endFrame = 509;
            difficulty = 3;
          }
	    else if ( childCount == game.codeC)
	      {
            setCarInfo(560,100,false,-1,-1,-1, "obj_a.m3g",570,"wls_fence.m3g",558 );
            setBounds(572, -1, -1, -1);
            animIndex = 0;
            exitFrame = 566;
            activeFace = 564;
            endFrame = 562;
            difficulty = 1;
          }
	    if ( childCount == game.codeB)
	      {
            setCarInfo(538,94,false,-1,-1,-1, "obj_a.m3g",528,"NZ_ext.m3g",530 );
            setBounds(536, -1, -1, -1);
            animIndex = 0;
            game.level.exitFrame = 532;
            activeFace = 526;
            endFrame = 524;
            difficulty = 2;
          }
	    // Key 0 is tested as a literal rather than against a key index, and this test opens the
	    // last else-if chain.
	    if ( childCount == 0)
	      {
            setCarInfo(488,106,false,-1,-1,-1, "obj_c.m3g",498,"mc_ext.m3g",502 );
            setBounds(504, -1, -1, -1);
            animIndex = 2;
            exitFrame = 494;
            activeFace = 500;
            endFrame = 490;
            difficulty = 3;
          }
	    else if ( childCount == game.stateRace)
	      {
            setCarInfo(454,82,false,-1,-1,-1, "obj_a.m3g",466,"greece_ext.m3g",460 );
            setBounds(468, -1, -1, -1);
            animIndex = 0;
            exitFrame = 462;
            activeFace = 458;
            endFrame = 456;
            difficulty = 2;
          }
	    else if ( childCount == game.modeRace)
	      {
            setCarInfo(471,112,false,-1,-1,-1, "obj_b.m3g",483,"mexico_ext.m3g",477 );
            setBounds(485, -1, -1, -1);
            animIndex = 1;
            exitFrame = 479;
            activeFace = 475;
            endFrame = 473;
            difficulty = 3;
          }
	    else if ( childCount == game.codeA)
	      {
            setCarInfo(439,88,false,-1,-1,-1, "obj_a.m3g",445,"fin_ext.m3g",437 );
            setBounds(451, -1, -1, -1);
            animIndex = 0;
            exitFrame = 447;
            activeFace = 443;
            endFrame = 441;
            difficulty = 2;
          }
	  }

	// Simple image texture for backgrounds.
	public void applyImageTexture( boolean b )
	  {
	    // Does nothing unless a background image is set and active2 is true.
	    if ( backgroundImage != null && active2 )
	      {
	        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image lands at the back buffer's
	        // top-left, and the clip limits drawing to the image's size.
	        game.bufferGraphics.setClip( 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight() );
            game.bufferGraphics.drawImage( backgroundImage, 0, 0, 20 );
            game.bufferGraphics.setClip( 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight() );
            // Reads the drawn region back as ARGB ints, one per pixel, with the row stride equal
            // to the image width.
            int pixels[] = new int[backgroundImage.getWidth()*backgroundImage.getHeight()];
            game.bufferImage.getRGB( pixels , 0 , backgroundImage.getWidth(), 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight() );
            int i = 0;
            if (b)
              {
                for (i = 0; i < pixels.length; i++)
                  {
                    // When b is set, each pixel becomes grey: the mean of the three channels,
                    // doubled and clamped to 255. For example, 0x406080 gives (64+96+128)/3 = 96,
                    // which doubles to 192 and is stored as 0xFFC0C0C0.
                    int mono = (((pixels[i]&0x00ff0000)>>0x10)+((pixels[i]&0x0000ff00)>>8)+((pixels[i]&0x000000ff)))/3;
                    mono = mono << 1;
                    if ( mono > 255 )
                       {
                         mono = 255;
                       }
                    pixels[i] = mono | mono<<8 | mono<<0x10 | 0xff000000 ;
                  }
              }
            // Writes the pixels back over the same region. With b false they are an unchanged
            // copy.
            game.bufferGraphics.drawRGB( pixels , 0 , backgroundImage.getWidth(), 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), true );
            Image img = game.bufferImage;
            // The texture is built from the whole back buffer, not just the image-sized region.
            // M3G requires texture images to have power-of-two sides, so the back buffer must meet
            // that or the Texture2D constructor throws.
            Image2D tex = new Image2D( Image2D.RGB, img );
            Texture2D rendTex = new Texture2D( tex );
            // Nearest filtering without mipmaps, repeat wrapping on both axes, and REPLACE
            // blending so texel colours replace the material colour.
            rendTex.setFiltering( Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST );
            rendTex.setWrapping( Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT );
            rendTex.setBlending( Texture2D.FUNC_REPLACE );
            // All three meshes share the same Texture2D object and receive game.blendMultiply as
            // their compositing mode.
            for (i = 0; i < 3; i++)
              {
                Appearance ra = meshes[i].getAppearance( 0 );
                ra.setTexture( 0, rendTex );
                ra.setCompositingMode( game.blendMultiply);
              }
          }
      }


	  /**
	   * Writes the current route for a slot as a single record: a marker int 1, then lastOption,
	   * finished, lastMove, headingAngle and kind, then seven byte arrays of lastOption entries each.
	   */
	  public void saveGame(int slot)
	    {
    // The store name is FFF_Ghost followed by the slot and .sav, so slot 2 gives FFF_Ghost2.sav.
    // loadGame builds the same name.
    String s0 = new String("FFF_Ghost");
    s0 = s0 + slot;
	    s0 = s0 + ".sav";
    RecordStore recordstore = null;
    try
      {
        // Removes any earlier save first. A failure, such as a missing store, is ignored.
        RecordStore.deleteRecordStore(s0);
      }
    catch(RecordStoreException recordstoreexception)
      {
      }
    try
      {
        recordstore = RecordStore.openRecordStore(s0, true);
        // After a successful delete the store is new and empty, so exactly one record here means
        // the old store survived. In that case nothing is written.
        if(recordstore.getNumRecords() == 1)
          {
            game.ready2 = false;
          } else
          {
            // A store with several records is not a layout loadGame reads, so it is recreated
            // empty before writing.
            if(recordstore.getNumRecords() > 0)
              {
                recordstore.closeRecordStore();
                RecordStore.deleteRecordStore(s0);
                recordstore = RecordStore.openRecordStore(s0, true);
              }
            // The size is six 4-byte ints (24 bytes) plus seven arrays of lastOption bytes. For
            // example, lastOption 10 gives 24 + 70 = 94 bytes.
            int j = 24 + game.lastOption * 7;
            byte abyte0[] = new byte[j];
            int l = 0x0000000;
            // The leading int 1 is the marker loadGame checks before reading anything else.
            writeInt(abyte0, 1, l);
            l += 4;
            writeInt(abyte0, game.lastOption, l);
            l += 4;
            writeInt(abyte0, game.finished, l);
            l += 4;
            writeInt(abyte0, game.lastMove, l);
            l += 4;
            writeInt(abyte0, game.headingAngle, l);
            l += 4;
            writeInt(abyte0, game.kind, l);
            l += 4;
            // This array order must match loadGame's read order exactly, and each game array needs
            // at least lastOption entries.
            for(int k = 0; k < game.lastOption; k++)
              {
                abyte0[l++] = game.cellHeights[k];
              }
            for(int i1 = 0; i1 < game.lastOption; i1++)
              {
                abyte0[l++] = game.cellTypes[i1];
              }
            for(int j1 = 0; j1 < game.lastOption; j1++)
              {
                abyte0[l++] = game.cellTextures[j1];
              }
            for(int k1 = 0; k1 < game.lastOption; k1++)
              {
                abyte0[l++] = game.cellObjects[k1];
              }
            for(int l1 = 0; l1 < game.lastOption; l1++)
              {
                abyte0[l++] = game.cellGridFlags[l1];
              }
            for(int i2 = 0; i2 < game.lastOption; i2++)
              {
                abyte0[l++] = game.cellShades[i2];
              }
            for(int j2 = 0; j2 < game.lastOption; j2++)
              {
                abyte0[l++] = game.cellAngles[j2];
              }
            // The first record added to a fresh store gets ID 1, which is the ID loadGame reads.
            recordstore.addRecord(abyte0, 0, j);
            game.ready2 = false;
          }
      }
    catch(RecordStoreFullException recordstorefullexception)
      {
        // A full store sets ready2 to true. Other store errors leave it unchanged and skip the
        // save.
        game.ready2 = true;
      }
    catch(InvalidRecordIDException invalidrecordidexception)
      {
      }
    catch(RecordStoreException recordstoreexception1)
      {
      }
    finally
      {
        if(recordstore != null)
          {
            try
              {
                recordstore.closeRecordStore();
              }
            catch(Exception exception)
              {
              }
          }
      }
  }

	  /**
	   * Reads the route saved for slot i by saveGame into the game fields, and does nothing while
	   * game.dirty is true.
	   */
	  public void loadGame(int i)
	  {
		if(game.dirty)
		{
			return;
		}
		// Defaults are set first, so any failure or mismatch leaves an empty route with lapCount
		// at Integer.MAX_VALUE.
		game.lastOption = 0;
		game.finished = 0;
		game.lapCount = 0x7fffffff;
		String s = new String("FFF_Ghost");
	    s = new StringBuffer().append(s).append(i).toString();
		s = new StringBuffer().append(s).append(".sav").toString();
		RecordStore recordstore = null;
		try
		{
			// Opening without create makes a missing save throw RecordStoreNotFoundException, a
			// RecordStoreException subclass handled by the second catch.
			recordstore = RecordStore.openRecordStore(s, false);
            if(recordstore.getNumRecords() == 1)
            {
                byte[] abyte0 = recordstore.getRecord(1);
                if(abyte0 != null)
                {
                    int k = 0x0000000;
                    int j = readSignedInt(abyte0, k);
                    k += 4;
                    // Only marker 1 is accepted. Any other leading int leaves the defaults in
                    // place.
                    if(j == 1)
                    {
                        game.lastOption = readSignedInt(abyte0, k);
                        k += 4;
                        game.finished = readSignedInt(abyte0, k);
                        k += 4;
                        // lapCount takes the stored finished value.
                        game.lapCount = game.finished;
                        game.lastMove = readSignedInt(abyte0, k);
                        k += 4;
                        game.headingAngle = readSignedInt(abyte0, k);
                        k += 4;
                        game.kind = readSignedInt(abyte0, k);
                        k += 4;
                        // Reads the seven arrays in saveGame's order. lastOption comes from the
                        // record, so the target arrays must be at least that long.
                        for(int l = 0; l < game.lastOption; l++)
                        {
                            game.cellHeights[l] = abyte0[k++];
                        }

                        for(int i1 = 0; i1 < game.lastOption; i1++)
                        {
                            game.cellTypes[i1] = abyte0[k++];
                        }

                        for(int j1 = 0; j1 < game.lastOption; j1++)
                        {
                            game.cellTextures[j1] = abyte0[k++];
                        }

                        for(int k1 = 0; k1 < game.lastOption; k1++)
                        {
                            game.cellObjects[k1] = abyte0[k++];
                        }

                        for(int l1 = 0; l1 < game.lastOption; l1++)
                        {
                            game.cellGridFlags[l1] = abyte0[k++];
                        }

                        for(int i2 = 0; i2 < game.lastOption; i2++)
                        {
                            game.cellShades[i2] = abyte0[k++];
                        }

                        for(int j2 = 0; j2 < game.lastOption; j2++)
                        {
                            game.cellAngles[j2] = abyte0[k++];
                        }

                    }
                }
            }
		}
		catch(RecordStoreFullException recordstorefullexception)
		{
			// A full store resets the same defaults and also sets ready2 to true.
			game.lastOption = 0;
			game.finished = 0;
			game.lapCount = 0x7fffffff;
			game.ready2 = true;
		}
		catch(RecordStoreException recordstoreexception)
		{
			game.lastOption = 0;
			game.finished = 0;
			game.lapCount = 0x7fffffff;
		}
		finally
		{
			if(recordstore != null)
			{
				try
				{
					recordstore.closeRecordStore();
				}
				catch(Exception exception) { }
			}
		}
	}

    // Loads the logical game state from a persisted internal format.
	  public void loadProfile()
	    {
        if(game.dirty)
          {
            return;
          }
        RecordStore recordstore = null;
        boolean flag = false;
        byte abyte0[] = null;
        // saveProfile(true) returns early when the store already holds exactly one record.
        // Otherwise it writes a default profile, so on first run one is created here and then read
        // back.
        saveProfile(true);
        try
          {
            recordstore = RecordStore.openRecordStore("FFF_profile", false);
            if(recordstore.getNumRecords() == 1)
              {
                abyte0 = recordstore.getRecord(1);
              } else
              {
                // A record count other than one is treated as no profile. clearProfile runs after
                // the store is closed.
                flag = true;
              }
          }
	        catch(RecordStoreFullException recordstorefullexception)
	            {
	              game.ready2 = true;
	              clearProfile();
	            } catch(RecordStoreException recordstoreexception)
	              {
	                clearProfile();
	              } finally
	                        {
	                          if(recordstore != null)
	                            {
	                              try
	                                {
	                                  recordstore.closeRecordStore();
	                                } catch(Exception exception) { }
	                            }
	                        }
        if(flag)
          {
            clearProfile();
            return;
          }
        if(abyte0 == null)
          {
            clearProfile();
            return;
          }
        // The record must be exactly 2497 bytes and begin with tag byte 51, which are the values
        // saveProfile writes.
        if(abyte0.length != 2497)
          {
            clearProfile();
            return;
          }
        if(abyte0[0] != 51)
          {
            clearProfile();
            return;
          }
        int k2 = 0x0000000;
        k2 += 1;
        game.counterE = readSignedInt(abyte0, k2);
        k2 += 4;
        int i = 0;
        // edgeIndex fills a fixed 96-int block: 6 * carCount real values, then skipped padding.
        // The later offsets hold only while carCount is at most 16.
        for(; i < 6 * game.carCount; i++)
          {
            game.edgeIndex[i] = readSignedInt(abyte0, k2);
            k2 += 4;
          }

        for(; i < 96; i++)
          {
            k2 += 4;
          }

        // trackScores likewise fills a fixed 16-int block, with its padding skipped.
        int j = 0;
        for(; j < game.carCount; j++)
          {
            game.trackScores[j] = readSignedInt(abyte0, k2);
            k2 += 4;
          }

        for(; j < 16; j++)
          {
            k2 += 4;
          }

        int k = 0;
        for(; k < 6; k++)
          {
            game.lastKey[k] = readSignedInt(abyte0, k2);
            k2 += 4;
          }

        game.checkpoint2 = readSignedInt(abyte0, k2);
        k2 += 4;
        game.cursor = readSignedInt(abyte0, k2);
        k2 += 4;
        game.currentIndex = readSignedInt(abyte0, k2);
        k2 += 4;
        colorRed = readSignedInt(abyte0, k2);
        k2 += 4;
        // 16 x 5 entries, each one int plus nine 2-byte chars, so 22 bytes each and 1760 bytes in
        // all.
        for(int i1 = 0; i1 < 16; i1++)
          {
            for(int j1 = 0; j1 < 5; j1++)
              {
                costTable[i1][j1] = readSignedInt(abyte0, k2);
                k2 += 4;
                for(int k1 = 0; k1 < 9; k1++)
                  {
                    cellBuf[i1][j1][k1] = (char)readSignedShort(abyte0, k2);
                    k2 += 2;
                  }

              }

          }

        for(int l1 = 0; l1 < 5; l1++)
          {
            caps[l1] = readSignedInt(abyte0, k2);
            k2 += 4;
            for(int i2 = 0; i2 < 9; i2++)
              {
                labels2[l1][i2] = (char)readSignedShort(abyte0, k2);
                k2 += 2;
              }

          }

        exitFrame = readSignedInt(abyte0, k2);
        k2 += 4;
        // alongDist is stored in 2 bytes, unlike the ints around it.
        alongDist = readSignedShort(abyte0, k2);
        k2 += 2;
        airTime = readSignedInt(abyte0, k2);
        k2 += 4;
        for(int j2 = 0; j2 < 15; j2++)
          {
            charBuffer[j2] = (char)readSignedShort(abyte0, k2);
            k2 += 2;
          }

        for(int k3 = 0; k3 < 9; k3++)
          {
            chars[k3] = (char)readSignedShort(abyte0, k2);
            k2 += 2;
          }

        bodyColor = readSignedInt(abyte0, k2);
        k2 += 4;
        colorBlue = readSignedInt(abyte0, k2);
        k2 += 4;
        accumulatedBytes = readSignedInt(abyte0, k2);
        k2 += 4;
        // This last block ends exactly at 2497: 1 tag + 4 + 384 + 64 + 24 + 16 + 1760 + 110 + 10 +
        // 30 + 18 + 12 + 64.
        for(int l2 = 0; l2 < 16; l2++)
          {
            animValues[l2] = readSignedInt(abyte0, k2);
            k2 += 4;
          }

      }

	  /**
	   * Writes the 2497-byte profile unless FFF_profile already holds exactly one record. With b
	   * true, reset runs and alongDist is zeroed before the values are serialised.
	   */
	  private void saveProfile(boolean b)
	    {
    RecordStore recordstore = null;
	    try {
          recordstore = RecordStore.openRecordStore("FFF_profile", true);
          // An existing single record is kept. The return still passes through finally, which
          // closes the store.
          if(recordstore.getNumRecords() == 1)
            {
              game.ready2 = false;
              return;
            } else {
              // Several records are not a layout loadProfile accepts, so the store is recreated
              // empty.
              if(recordstore.getNumRecords() > 0) {
                  recordstore.closeRecordStore();
                  RecordStore.deleteRecordStore("FFF_profile");
                  recordstore = RecordStore.openRecordStore("FFF_profile", true);
                }
              if(b) {
                  reset();
                  alongDist = 0;
                }
            }
          byte abyte0[] = new byte[2497];
          int l = 0x0000000;
          // Tag byte 51 is the value loadProfile checks at index 0.
          abyte0[l++] = 51;
          writeInt(abyte0, game.counterE, l);
          l += 4;
          int i = 0;
          // Real edgeIndex values followed by zero padding to 96 ints keep every later offset
          // fixed, assuming carCount is at most 16.
          for(; i < 6 * game.carCount; i++)
            {
              writeInt(abyte0, game.edgeIndex[i], l);
              l += 4;
            }

          for(; i < 96; i++)
            {
              writeInt(abyte0, 0, l);
              l += 4;
            }

          int j = 0;
          for(; j < game.carCount; j++)
            {
              writeInt(abyte0, game.trackScores[j], l);
              l += 4;
            }

          for(; j < 16; j++)
            {
              writeInt(abyte0, 0, l);
              l += 4;
            }

          int k = 0;
          for(; k < 6; k++)
            {
              writeInt(abyte0, game.lastKey[k], l);
              l += 4;
            }

          writeInt(abyte0, game.checkpoint2, l);
          l += 4;
          writeInt(abyte0, game.cursor, l);
          l += 4;
          writeInt(abyte0, game.currentIndex, l);
          l += 4;
          writeInt(abyte0, colorRed, l);
          l += 4;
          // Each cost entry is written as its int followed by the nine chars of the matching
          // cellBuf entry, in the same nesting loadProfile reads.
          for(int i1 = 0; i1 < 16; i1++)
            {
              for(int j1 = 0; j1 < 5; j1++)
                {
                  writeInt(abyte0, costTable[i1][j1], l);
                  l += 4;
                  for(int k1 = 0; k1 < 9; k1++)
                    {
                      writeShort(abyte0, cellBuf[i1][j1][k1],l);
                      l += 2;
                    }

                }

            }

          for(int l1 = 0; l1 < 5; l1++)
            {
              writeInt(abyte0, caps[l1], l);
              l += 4;
              for(int i2 = 0; i2 < 9; i2++)
                {
                  writeShort(abyte0, labels2[l1][i2], l);
                  l += 2;
                }

            }

          writeInt(abyte0, exitFrame, l);
          l += 4;
          writeShort(abyte0, alongDist, l);
          l += 2;
          writeInt(abyte0, airTime, l);
          l += 4;
          for(int j2 = 0; j2 < 15; j2++)
            {
              writeShort(abyte0, charBuffer[j2], l);
              l += 2;
            }

          for(int k2 = 0; k2 < 9; k2++)
            {
              writeShort(abyte0, chars[k2], l);
              l += 2;
            }

          writeInt(abyte0, bodyColor, l);
          l += 4;
          writeInt(abyte0, colorBlue, l);
          l += 4;
          writeInt(abyte0, accumulatedBytes, l);
          l += 4;
          for(int l2 = 0; l2 < 16; l2++)
            {
              writeInt(abyte0, animValues[l2], l);
              l += 4;
            }

          // As the first record in an empty store it gets ID 1, which loadProfile reads.
          recordstore.addRecord(abyte0, 0, 2497);
          game.ready2 = false;
        } catch(RecordStoreFullException recordstorefullexception) {
          game.ready2 = true;
          clearProfile();
        } catch(InvalidRecordIDException invalidrecordidexception) {
          clearProfile();
        } catch(RecordStoreException recordstoreexception) {
          clearProfile();
        } finally {
          if(recordstore != null) {
              try {
                  recordstore.closeRecordStore();
                } catch(Exception exception) { }
            }
        }
      }
	// ---- from Actor.10.java ----
/*
 * Holds one moving object's state and the text and audio helpers that work on it, all reading
 * GameCanvas's packed layout, where each int carries a high and a low 16-bit half. advance
 * moves the object along one of two routes, a 2D poi path when ended is set or a 3D mesh path when
 * blinking is set. Both routes keep their progress in the shared game cursors finished and
 * cursorX and in the segment index idleTimer. When active2 is set and blinking is not, advance
 * also appends compact delta samples to game buffers, capped at 900 entries. findNearestIndex
 * leaves a list entry in velX, and drawString and drawFormattedString then read that entry and
 * currentFrame to find the glyph sheet, taking glyph metrics from chars.
 */



    private byte[] rawBytes;
    public int dirCount;
    /**
     * Index of the current route segment, used by both advance and updateSegment; reads at
     * idleTimer + 1 and + 2 rely on the loop bounds below keeping it short of the array ends.
     */
    public int idleTimer;
    public boolean blinking;
    public int components;

    /**
     * Runs only when indexOfValue(i) returns -1; otherwise nothing happens. Any exception ends the
     * method without a report, and state changed before the throw stays changed, so activeFace
     * advances only once the copy has finished.
     */
    public void loadSound(int i) {
        if (indexOfValue(i) == -1) {
            try {
                game.loadData(i);
                // load sprite header
                int headerIndex = (short) ((game.layout[i + 1] & 0xffff) >> 0) + 0;
                short blobIndex = (short) ((game.layout[headerIndex] & ~0xffff) >> 16);
                // The whole int, not one half, is the start offset inside the blob.
                int offset = (game.layout[i + 0] & ~0) >> 0;
                short length = (short) ((game.layout[i + 1] & ~0xffff) >> 16);
                byte[] byteData = new byte[length];
                for (int index = 0; index < length; index++) {
                    byteData[index] = game.rawData[blobIndex][index + offset];
                }
                // The id is recorded and activeFace moves on even when the slot below is already
                // taken, in which case the copied bytes are dropped.
                colorTable[this.activeFace] = i;
                Actor output = this.audioOutput;
                int slot = this.activeFace;
                this.activeFace = slot + 1;
                char[][][] outputCells = output.cellBuf;
                // A slot is filled only if isNonNegative accepts its index and audioOutput has
                // nothing stored there, so an earlier sound in a slot is never overwritten.
                if (isNonNegative(slot) && output.animData[slot] == null) {
                    output.animData[slot] = byteData;
                    output.labels[slot] = "audio/midi";
                    output.setVolume(slot, 100);
                }
                output.setVolume(slot, game.pendingCount * 100 / 5);
                // releaseImage is reached only when no exception occurred.
                game.releaseData(i);
                return;
            } catch (Exception ex) {}
        }
    }

    /**
     * Squared RGB distance from each list entry to (colorRed, colorGreen, colorBlue). The list
     * index comes from the low half of layout[currentFrame + 1], and its count from the high
     * half of that list's first int.
     */
    private void findNearestIndex() {
        short listIndex = (short) ((game.layout[currentFrame + 1] & 0xffff) >> 0);
        short count = (short) ((game.layout[listIndex + 0] & ~0xffff) >> 16);
        int bestDistance = Integer.MAX_VALUE;
        int best = -1;
        int index = 0;
        while (index < count) {
            int candidate = game.readPackedShort(listIndex, index);
            short cx = (short) ((game.layout[candidate + 0] & ~0xffff) >> 16);
            short cy = (short) ((game.layout[candidate + 0] & 0xffff) >> 0);
            short cz = (short) ((game.layout[candidate + 1] & ~0xffff) >> 16);
            // Only entries whose first component is at most 255 are measured. An entry above 255
            // becomes the result only while nothing has been picked yet, so a later valid entry,
            // always closer than MAX_VALUE, replaces it.
            if (cx <= 255) {
                int distance = (cx - colorRed) * (cx - colorRed) + (cy - colorGreen) * (cy - colorGreen) + (cz - colorBlue) * (cz - colorBlue);
                // The comparison is strict, so on equal distances the earlier entry wins.
                if (distance >= bestDistance) {
                    candidate = best;
                } else {
                    bestDistance = distance;
                }
            } else if (best != -1) {
                candidate = best;
            }
            index++;
            best = candidate;
        }
        // Stays -1 when the count is zero or negative.
        velX = best;
    }

    /**
     * Anchor bits: 1 centres on x, 2 right-aligns, 4 centres on y, 8 bottom-aligns; bits 1 and 4
     * take precedence. With a width of 41 and bit 1 set, x moves left by 20.
     */
    public void drawString(String s, int pos, int len, int x, int y, int anchor) {
        int w = measureText(s, pos, len);
        int h = getAnimFrame();
        if ((anchor & 1) != 0) {
            x -= w >> 1;
        } else if ((anchor & 2) != 0) {
            x -= w;
        }
        if ((anchor & 4) != 0) {
            y -= h >> 1;
        } else if ((anchor & 8) != 0) {
            y -= h;
        }
        int frameIndex = currentFrame + 0;
        int glyphTable = velX + 1;
        // The low half of layout[currentFrame] is the font type; a value of 12 lifts every
        // glyph 2 pixels.
        short fontType = (short) ((game.layout[frameIndex] & 0xffff) >> 0);
        // Two indirections lead to the image: the low half of layout[velX + 1], plus 2, gives
        // an index whose high half gives another index, and the high half of the int at that
        // second index is the image id.
        int sheetIndex = (short) ((game.layout[glyphTable] & 0xffff) >> 0) + 2;
        int imageIndex = (short) ((game.layout[sheetIndex] & ~0xffff) >> 16) + 0;
        short image = (short) ((game.layout[imageIndex] & ~0xffff) >> 16);
        int end = pos + len;
        for (; pos < end; pos++) {
            // glyph records are 8 entries each, starting at offset 6
            int glyph = 6 + (s.charAt(pos) - 31) * 8;
            // Each 16-bit metric is stored low byte first across two chars, e.g. 0x10 then 0x01
            // gives 272.
            int offX = (chars[glyph + 1] & 0xff) << 8 | chars[glyph] & 0xff;
            int offYIndex = glyph + 2;
            int offY = (chars[offYIndex + 1] & 0xff) << 8 | chars[offYIndex] & 0xff;
            char width = chars[glyph + 4];
            char height = chars[glyph + 5];
            int baseIndex = glyph + 6;
            int baseline = (chars[baseIndex + 1] & 0xff) << 8 | chars[baseIndex] & 0xff;
            if (fontType == 12) {
                baseline -= 2;
            }
            game.drawClipped(image, x - offX, y - offY + baseline, x, y + baseline, width, height, true, false);
            // Each glyph advances the pen by its own width plus one pixel of spacing.
            x += width + 1;
        }
    }

    /**
     * Same layout and glyph path as drawString, with inline icon substitution; icon is a
     * layout index.
     */
    private void drawFormattedString(String s, int pos, int len, int x, int y, int anchor, int icon) {
        int w = measureText(s, pos, len);
        int h = getAnimFrame();
        if ((anchor & 1) != 0) {
            x -= w >> 1;
        } else if ((anchor & 2) != 0) {
            x -= w;
        }
        if ((anchor & 4) != 0) {
            y -= h >> 1;
        } else if ((anchor & 8) != 0) {
            y -= h;
        }
        int frameIndex = currentFrame + 0;
        int end = pos + len;
        int glyphTable = velX + 1;
        short fontType = (short) ((game.layout[frameIndex] & 0xffff) >> 0);
        int sheetIndex = (short) ((game.layout[glyphTable] & 0xffff) >> 0) + 2;
        int imageIndex = (short) ((game.layout[sheetIndex] & ~0xffff) >> 16) + 0;
        short image = (short) ((game.layout[imageIndex] & ~0xffff) >> 16);
        for (; pos < end; pos++) {
            // "$0" is replaced by the icon sprite
            if (s.charAt(pos) == '$' && pos < end - 1 && s.charAt(pos + 1) == '0') {
                // The icon is centred vertically in the line: its height, the low half of
                // layout[icon + 1], is subtracted from the line height and half of the
                // difference is added to y.
                game.drawElement(icon, x, y + (getAnimFrame() - (short) ((game.layout[icon + 1] & 0xffff) >> 0) >> 1));
                // Advances by the icon width (the high half) plus one pixel, and the extra pos++
                // consumes the '0'.
                x += (short) ((game.layout[icon + 1] & ~0xffff) >> 16) + 1;
                pos++;
            } else {
                int glyph = 6 + (s.charAt(pos) - 31) * 8;
                int offYIndex = glyph + 2;
                int offX = (chars[glyph + 1] & 0xff) << 8 | chars[glyph] & 0xff;
                int offY = (chars[offYIndex + 1] & 0xff) << 8 | chars[offYIndex] & 0xff;
                char width = chars[glyph + 4];
                char height = chars[glyph + 5];
                int baseIndex = glyph + 6;
                int baseline = (chars[baseIndex + 1] & 0xff) << 8 | chars[baseIndex] & 0xff;
                if (fontType == 12) {
                    baseline -= 2;
                }
                game.drawClipped(image, x - offX, y - offY + baseline, x, y + baseline, width, height, true, false);
                x += width + 1;
            }
        }
    }

    /**
     * Recomputes the 3D route point for the current finished without moving it, and sets posX2,
     * colorBlue and heading; unlike advance it leaves the z value and the other angles alone.
     */
    private void updateSegment() {
        // Skips whole segments, adding each unsigned length to cursorX and each segment delta to
        // the anchors. Afterwards cursorX is the start of the current segment and the anchors
        // give its start point; the lastOption - 2 bound keeps the idleTimer + 1 reads in range.
        while (game.cursorX + (game.cellAngles[idleTimer] & 0xff) < game.finished && idleTimer < game.lastOption - 2) {
            game.cursorX += game.cellAngles[idleTimer] & 0xff;
            game.recordMove += game.cellHeights[idleTimer];
            game.lastPhase += game.cellTypes[idleTimer];
            game.recordKind += game.cellTextures[idleTimer];
            idleTimer++;
        }
        int prevStart = game.cursorX;
        if (idleTimer >= 1) {
            prevStart -= game.cellAngles[idleTimer - 1] & 0xff;
        }
        int curStart = game.cursorX;
        int curEnd = game.cursorX + (game.cellAngles[idleTimer] & 0xff);
        int nextEnd = curEnd + (game.cellAngles[idleTimer + 1] & 0xff);
        int currFrame = game.finished;
        // Clamping to the segment end caps frame at 16384 once the cursor runs past the last
        // reachable segment.
        if (currFrame > curEnd) {
            currFrame = curEnd;
        }
        int frame = 0;
        if (curEnd != curStart) {
            // Progress through the segment in 14-bit fixed point: start 100, end 164 and cursor
            // 132 give (32 << 14) / 64 = 8192, halfway.
            frame = (currFrame - curStart << 14) / (curEnd - curStart);
        }
        int my2 = 0;
        int mx2 = 0;
        if (idleTimer >= 1) {
            mx2 = -game.cellHeights[idleTimer - 1];
            my2 = -game.cellTypes[idleTimer - 1];
        }
        byte mx = game.cellHeights[idleTimer];
        byte my = game.cellTypes[idleTimer];
        int nextX = game.cellHeights[idleTimer + 1];
        int nextY = game.cellTypes[idleTimer + 1];
        // The neighbouring deltas are rescaled to the current segment's length, e.g. a previous
        // segment of 32 and a current one of 64 double mx2; a zero-length neighbour is left
        // unscaled.
        if (curStart - prevStart > 0) {
            mx2 = mx2 * (curEnd - curStart) / (curStart - prevStart);
            my2 = my2 * (curEnd - curStart) / (curStart - prevStart);
        }
        if (nextEnd - curEnd != 0) {
            nextX = nextX * (curEnd - curStart) / (nextEnd - curEnd);
            nextY = nextY * (curEnd - curStart) / (nextEnd - curEnd);
        }
        // Control values go in shifted left by 8 and come out shifted right by 3, which is the
        // same scale as anchor << 5, so the two add cleanly.
        posX2 = splineSegment(mx2 << 8, 0, mx << 8, (nextX + mx) << 8, frame) >> 3;
        colorBlue = splineSegment(my2 << 8, 0, my << 8, (nextY + my) << 8, frame) >> 3;
        posX2 += game.recordMove << 5;
        // frame >> 6 runs from 0 to 256, so at the end of a segment the angle has moved by the
        // whole wrapped delta.
        int angleStep = frame >> 6;
        colorBlue += game.lastPhase << 5;
        byte current = game.cellShades[idleTimer];
        byte previous;
        if (idleTimer >= 1) {
            previous = game.cellShades[idleTimer - 1];
        } else {
            previous = current;
        }
        // wrap the angle difference into [-128, 128]
        int delta = current - previous;
        if (delta <= 128) {
            if (delta < -128) {
                delta += 256;
            }
        } else {
            delta -= 256;
        }
        // Angles are byte-sized; this step gives 8 fractional bits and the shift below adds 8
        // more, leaving the whole degree part from bit 16 up.
        heading = (previous << 8) + delta * angleStep;
        heading <<= 8;
    }

    /**
     * delta is the time step. Which route is followed depends on ended and blinking, and the
     * recording block at the end runs only for a non-blinking actor with active2 set.
     */
    public void advance(int delta, int time) {
        if (ended) {
            int tick = game.hitCount;
            if (0 == 1) {
                return;
            }
            game.finished += delta;
            while (this.idleTimer < game.propCount - 2) {
                // In the poi route each segment's length is propFirst shifted right by its propTypes
                // entry, e.g. 256 >> 2 = 64.
                int nextStart = game.cursorX + (game.propFirst >> game.propTypes[this.idleTimer]);
                if (nextStart > game.finished) {
                    break;
                }
                game.cursorX = nextStart;
                this.idleTimer++;
            }
            int segStart = game.cursorX;
            int k2 = this.idleTimer;
            // At the last reachable segment the branch is skipped and the position and velocity
            // keep their old values.
            if (k2 < game.propCount - 2) {
                // Points are widened by 4 bits; for the first segment the previous point falls
                // back to the current one, so that control value is zero.
                int x1 = game.propX[k2 + 0] << 4;
                int y1 = game.propZ[k2 + 0] << 4;
                if (k2 >= 1) {
                    x1 = game.propX[k2 - 1] << 4;
                    y1 = game.propZ[k2 - 1] << 4;
                }
                int x2 = game.propX[k2 + 0] << 4;
                int y2 = game.propZ[k2 + 0] << 4;
                int x3 = game.propX[k2 + 1] << 4;
                int y3 = game.propZ[k2 + 1] << 4;
                int x4 = game.propX[k2 + 2] << 4;
                int y4 = game.propZ[k2 + 2] << 4;
                byte b1 = 0;
                if (k2 >= 1) {
                    b1 = game.propTypes[k2 - 1];
                }
                byte b2 = game.propTypes[k2];
                // Neighbour offsets relative to x2/y2 are rescaled by shifting left by the
                // neighbour's state and right by the current one, which multiplies them by the
                // ratio of the current segment length to the neighbour's.
                int w1 = y1 - y2 << b1 >> b2;
                int w2 = y2 - y2;
                int w3 = y3 - y2;
                int w4 = x3 - x2;
                byte b3 = game.propTypes[k2 + 1];
                // The fourth control value is the vector to point 3 plus the rescaled step from
                // point 3 to point 4.
                int w7 = (y4 - y2 - w3 << b3 >> b2) + w3;
                int w6 = w4 + (x4 - x2 - w4 << b3 >> b2);
                int w5 = x2 - x2;
                int w8 = x1 - x2 << b1 >> b2;
                int t = (game.finished - segStart << 14) / (game.propFirst >> game.propTypes[k2]);
                if (t > 16384) {
                    t = 16384;
                }
                int angleStep = t >> 6;
                int px = x2 + splineSegment(w8, w5, w4, w6, t);
                int py = y2 + splineSegment(w1, w2, w3, w7, t);
                posX = px;
                posY = py;
                // Displacement since the last call in 10-bit fixed point per time unit; delta must
                // be non-zero on this path because it is the divisor.
                velX = (posX - game.propLast << 10) / delta;
                componentCount = (posY - game.propVisible << 10) / delta;
                speed = 0;
                // The stored previous position must be updated after the velocity is taken from
                // it.
                game.propLast = posX;
                game.propVisible = posY;
                byte x8 = game.propAngles[k2];
                int i6 = game.propAngles[k2 + 1] - x8;
                if (i6 <= 128) {
                    if (i6 < -128) {
                        i6 += 256;
                    }
                } else {
                    i6 -= 256;
                }
                // Same wrapped byte-angle blend as in updateSegment, applied to propAngles.
                heading2 = (x8 << 8) + i6 * angleStep;
                heading2 <<= 8;
            }
        } else if (blinking || 0 != 0) {
            game.finished += delta;
            // Same segment skip as in updateSegment, sharing cursorX and the anchors with it.
            while (game.cursorX + (game.cellAngles[this.idleTimer] & 0xff) < game.finished && this.idleTimer < game.lastOption - 2) {
                game.cursorX += game.cellAngles[this.idleTimer] & 0xff;
                game.recordMove += game.cellHeights[this.idleTimer];
                game.lastPhase += game.cellTypes[this.idleTimer];
                game.recordKind += game.cellTextures[this.idleTimer];
                this.idleTimer++;
            }
            int tick = game.hitCount;
            int segment = this.idleTimer;
            // Interpolates only when a previous segment exists and all three segment lengths are
            // non-zero, which guards every division below.
            if (this.idleTimer >= 1 && game.cellAngles[this.idleTimer - 1] != 0 && game.cellAngles[this.idleTimer] != 0 && game.cellAngles[this.idleTimer + 1] != 0) {
                int prevStart = game.cursorX - (game.cellAngles[this.idleTimer - 1] & 0xff);
                int curStart = game.cursorX;
                int curEnd = game.cursorX + (game.cellAngles[this.idleTimer] & 0xff);
                int nextEnd = curEnd + (game.cellAngles[this.idleTimer + 1] & 0xff);
                int clamped = game.finished;
                if (clamped > curEnd) {
                    clamped = curEnd;
                }
                int span = curEnd - curStart;
                int frame = (clamped - curStart << 14) / span;
                int angleStep = frame >> 6;
                int t = frame;
                // Each neighbour delta is multiplied by span before it is divided by the
                // neighbour's length, so precision is kept in integer arithmetic.
                int dx1 = -game.cellHeights[this.idleTimer - 1] * span;
                int dy1 = -game.cellTypes[this.idleTimer - 1] * span;
                int dz1 = -game.cellTextures[this.idleTimer - 1] * span;
                byte mx = game.cellHeights[this.idleTimer];
                byte my = game.cellTypes[this.idleTimer];
                byte mz = game.cellTextures[this.idleTimer];
                int dx3 = game.cellHeights[this.idleTimer + 1] * span;
                int dy3 = game.cellTypes[this.idleTimer + 1] * span;
                int dz3 = game.cellTextures[this.idleTimer + 1] * span;
                int m1 = dx1 / (curStart - prevStart);
                int m2 = dx3 / (nextEnd - curEnd) + mx;
                int m3 = dz1 / (curStart - prevStart);
                posX2 = splineSegment(m1 << 8, 0, mx << 8, m2 << 8, t) >> 3;
                int w11 = dy3 / (nextEnd - curEnd) + my;
                int w10 = dy1 / (curStart - prevStart);
                colorBlue = splineSegment(w10 << 8, 0, my << 8, w11 << 8, t) >> 3;
                int m4 = dz3 / (nextEnd - curEnd) + mz;
                components = splineSegment(m3 << 8, 0, mz << 8, m4 << 8, t) >> 3;
                posX2 += game.recordMove << 5;
                colorBlue += game.lastPhase << 5;
                components += game.recordKind << 5;
                byte x7 = game.cellObjects[this.idleTimer - 1];
                int i4 = game.cellObjects[this.idleTimer] - x7;
                if (i4 <= 128) {
                    if (i4 < -128) {
                        i4 += 256;
                    }
                } else {
                    i4 -= 256;
                }
                // Pitch, dirCount and heading each blend their byte angles with the same wrapped
                // step, then gain 16 fractional bits.
                pitch = (x7 << 8) + i4 * angleStep;
                byte y7 = game.cellGridFlags[this.idleTimer - 1];
                int j4 = game.cellGridFlags[this.idleTimer] - y7;
                if (j4 <= 128) {
                    if (j4 < -128) {
                        j4 += 256;
                    }
                } else {
                    j4 -= 256;
                }
                dirCount = (y7 << 8) + j4 * angleStep;
                byte z7 = game.cellShades[this.idleTimer - 1];
                int k4 = game.cellShades[this.idleTimer] - z7;
                if (k4 <= 128) {
                    if (k4 < -128) {
                        k4 += 256;
                    }
                } else {
                    k4 -= 256;
                }
                heading = (z7 << 8) + k4 * angleStep;
                pitch <<= 8;
                dirCount <<= 8;
                heading <<= 8;
                // Copies the interpolated pose into posX, posY, ground, deltaU, deltaV and
                // heading2, the fields the recorder below reads.
                if (blinking) {
                    posX = posX2;
                    posY = colorBlue;
                    altitude = components;
                    deltaU = pitch;
                    deltaV = dirCount;
                    heading2 = heading;
                    int tBefore = (game.finished - curStart - 8 << 14) / (curEnd - curStart);
                    int tAfter = (game.finished - curStart + 8 << 14) / (curEnd - curStart);
                    if (tBefore > 16384) {
                        tBefore = 16384;
                    }
                    if (tAfter > 16384) {
                        tAfter = 16384;
                    }
                    int sx = splineSegment(m1 << 8, 0, mx << 8, m2 << 8, tBefore);
                    int sy = splineSegment(w10 << 8, 0, my << 8, w11 << 8, tBefore);
                    int sz = splineSegment(m3 << 8, 0, mz << 8, m4 << 8, tBefore);
                    int vx = splineSegment(m1 << 8, 0, mx << 8, m2 << 8, tAfter) - sx << 3;
                    int vy = splineSegment(w10 << 8, 0, my << 8, w11 << 8, tAfter) - sy << 3;
                    int vz = splineSegment(m3 << 8, 0, mz << 8, m4 << 8, tAfter) - sz << 3;
                    velX = vx;
                    componentCount = vy;
                    gravity = vz;
                    velX = 0;
                    componentCount = 0;
                    gravity = 0;
                    countdown = 0;
                    colorGreen = 0;
                    speed = 0;
                }
            } else {
                // Without enough neighbours, the fields take the current segment's raw entries and
                // angles, without the anchor offsets.
                posX2 = game.cellHeights[this.idleTimer] << 5;
                colorBlue = game.cellTypes[this.idleTimer] << 5;
                components = game.cellTextures[this.idleTimer] << 5;
                pitch = game.cellObjects[this.idleTimer] << 16;
                dirCount = game.cellGridFlags[this.idleTimer] << 16;
                heading = game.cellShades[this.idleTimer] << 16;
                if (blinking) {
                    posX = posX2;
                    posY = colorBlue;
                    altitude = components;
                    deltaU = pitch;
                    deltaV = dirCount;
                    heading2 = heading;
                    velX = 0;
                    componentCount = 0;
                    gravity = 0;
                    countdown = 0;
                    colorGreen = 0;
                    speed = 0;
                }
            }
        }
        // Records a path trace: bulletCount accumulates time, and each sample holds a time step,
        // position deltas in >> 5 units and the top byte of three angles.
        if (!blinking && active2) {
            game.bulletCount += delta;
            if (game.gridIndex < 900) {
                // The first sample stores zero deltas and the absolute angles, and fixes the base
                // position and the running anchors.
                if (game.gridIndex == 0) {
                    int slot = game.gridIndex;
                    game.tileAngles[slot] = 0;
                    game.tileHeights[slot] = 0;
                    game.tileTypes[slot] = 0;
                    game.tileTextures[slot] = 0;
                    game.tileObjects[slot] = (byte) (deltaU >> 16);
                    game.tileFlags[slot] = (byte) (deltaV >> 16);
                    game.tileShades[slot] = (byte) (heading2 >> 16);
                    game.recordStartX = posX >> 5;
                    game.recordStartY = posY >> 5;
                    game.recordStartZ = altitude >> 5;
                    game.gridOffset = 0;
                    game.buildCount = posX >> 5;
                    game.clockTicks = posY >> 5;
                    game.fogLevel = altitude >> 5;
                    game.gridIndex++;
                }
                // A sample is appended only after more than 200 time units since the last one.
                if (game.bulletCount - game.gridOffset > 200) {
                    int slot = game.gridIndex;
                    int i3 = game.bulletCount - game.gridOffset;
                    int k10 = (posX >> 5) - game.buildCount;
                    int j14 = (posY >> 5) - game.clockTicks;
                    int k17 = (altitude >> 5) - game.fogLevel;
                    // split the step until every delta fits into a byte
                    while (i3 > 255 || k10 < -128 || k10 > 127 || j14 < -128 || j14 > 127 || k17 < -128 || k17 > 127) {
                        // The divisor is above the time step and above twice each position delta,
                        // so every stored piece fits: time under 256 and positions within ±127.
                        // For example a time of 600 and an X of 50 are stored as 255/21 and
                        // 255/21, then 90/8.
                        int j20;
                        if (i3 < Math.abs(k10) << 1) {
                            j20 = Math.abs(k10) << 1;
                        } else {
                            j20 = i3;
                        }
                        if (j20 < Math.abs(j14) << 1) {
                            j20 = Math.abs(j14) << 1;
                        }
                        if (j20 < Math.abs(k17) << 1) {
                            j20 = Math.abs(k17) << 1;
                        }
                        int divisor = j20 + 1;
                        int l23 = (i3 << 8) / divisor;
                        int j26 = (k10 << 8) / divisor;
                        int l28 = (j14 << 8) / divisor;
                        int i31 = (k17 << 8) / divisor;
                        game.gridOffset += l23;
                        game.buildCount += j26;
                        game.clockTicks += l28;
                        game.fogLevel += i31;
                        // At the 900-entry cap the anchors still advance but nothing more is
                        // stored.
                        if (game.gridIndex < 900) {
                            game.tileAngles[slot] = (byte) l23;
                            game.tileHeights[slot] = (byte) j26;
                            game.tileTypes[slot] = (byte) l28;
                            game.tileTextures[slot] = (byte) i31;
                            game.tileObjects[slot] = (byte) (deltaU >> 16);
                            game.tileFlags[slot] = (byte) (deltaV >> 16);
                            game.tileShades[slot] = (byte) (heading2 >> 16);
                            game.gridIndex++;
                            slot = game.gridIndex;
                        }
                        i3 = game.bulletCount - game.gridOffset;
                        k10 = (posX >> 5) - game.buildCount;
                        j14 = (posY >> 5) - game.clockTicks;
                        k17 = (altitude >> 5) - game.fogLevel;
                    }
                    if (game.gridIndex < 900) {
                        game.tileAngles[slot] = (byte) i3;
                        game.tileHeights[slot] = (byte) k10;
                        game.tileTypes[slot] = (byte) j14;
                        game.tileTextures[slot] = (byte) k17;
                        game.tileObjects[slot] = (byte) (deltaU >> 16);
                        game.tileFlags[slot] = (byte) (deltaV >> 16);
                        game.tileShades[slot] = (byte) (heading2 >> 16);
                        game.gridIndex++;
                    }
                    // Anchors are reset to the exact current values, so the next sample is
                    // measured from the position just recorded.
                    game.gridOffset = game.bulletCount;
                    game.buildCount = posX >> 5;
                    game.clockTicks = posY >> 5;
                    game.fogLevel = altitude >> 5;
                    return;
                }
            }
        }
    }
	// ---- from Actor.11.java ----
/*
 * Simulates one racer per frame, adjusting a signed speed (decayTimer) and a velocity (velX,
 * componentCount) held in 1.14 fixed point, and fitting a spline to the course. step is the
 * per-frame entry point. It ages this actor's 20 particles, spawns contact effects and feeds audio
 * values. It then picks handlers from active2, airborne, contactStrength and the crashed state of
 * the previous frame; those handlers ease the speed toward a target and strip sideways velocity.
 * buildSpline walks the course through updateSegment and stores up to 85 points in the shared game
 * arrays, adding points where a sampled curve strays most from the walked path.
 */


    /**
     * Divides the grip amount in applyAirPhysics, so it must be non-zero whenever that method
     * runs, because Java integer division by zero throws.
     */
    private int brakeDivisor;
    private int bonusTicks;
    private int peakSpeed;
    public int prevSpeed;
    public boolean precollided;
    public int mapPosition;
    public int collisionRadius;
    public int glideTicks;
    public int brakeFactor;
    public int ageFrames;
    public int steerOffset;
    public int resetCount;
    public int healTicks;

    /**
     * Rebuilds the course spline in the shared game arrays; each pass that walks the course first
     * resets finished, cursorX, idleTimer and the anchor to the base, so every seek starts from
     * the same origin state.
     */
    public void buildSpline() {
        // The course-slot span of one unsplit segment is lapCount/21 rounded down to a multiple
        // of 8, e.g. lapCount 2100 gives 100, then 96.
        this.game.propFirst = this.game.lapCount / 21;
        this.game.propFirst >>= 3;
        this.game.propFirst <<= 3;
        // Starts with 23 evenly spaced points; phase 2 can grow this to 85, so the poi arrays must
        // hold at least 85 entries.
        this.game.propCount = 23;

        this.game.cursorX = 0;
        this.game.finished = 0;
        this.idleTimer = 0;
        this.game.recordMove = this.game.lastMove;
        this.game.lastPhase = this.game.headingAngle;
        this.game.recordKind = this.game.kind;

        int point = 0;

        // updateSegment leaves the sampled position in posX2 and colorBlue and the type in the top
        // byte of heading; coordinates are stored divided by 16 to fit a short and are multiplied
        // by 16 again when read.
        for (; point < this.game.propCount; ++point) {
            this.updateSegment();
            this.game.propTypes[point] = 0;
            this.game.propX[point] = (short) (this.posX2 >> 4);
            this.game.propZ[point] = (short) (this.colorBlue >> 4);
            this.game.propAngles[point] = (byte) (this.heading >> 16 & 0xFF);
            this.game.finished += this.game.propFirst;
        }

        // Phase 1: sample spline error for each segment
        this.game.cursorX = 0;
        this.game.finished = 0;
        this.idleTimer = 0;
        this.game.recordMove = this.game.lastMove;
        this.game.lastPhase = this.game.headingAngle;
        this.game.recordKind = this.game.kind;
        // Each segment needs the point after its end point, so the last two points start no
        // segment.
        for (int segment = 0; segment < this.game.propCount - 2; ++segment) {
            final int startSlot = this.game.finished;
            int prevX = this.game.propX[segment + 0] << 4;
            int prevY = this.game.propZ[segment + 0] << 4;
            if (segment >= 1) {
                prevX = this.game.propX[segment - 1] << 4;
                prevY = this.game.propZ[segment - 1] << 4;
            }
            final int x0 = this.game.propX[segment + 0] << 4;
            final int y0 = this.game.propZ[segment + 0] << 4;
            final int x1 = this.game.propX[segment + 1] << 4;
            final int y1 = this.game.propZ[segment + 1] << 4;
            final int x2 = this.game.propX[segment + 2] << 4;
            byte prevShift = 0;
            final int y2 = this.game.propZ[segment + 2] << 4;
            if (segment >= 1) {
                prevShift = this.game.propTypes[segment - 1];
            }
            final int dy1 = y1 - y0;
            final byte shift = this.game.propTypes[segment];
            // Backward chord to the previous point, rescaled from the neighbour's span to this
            // segment's: with prevShift 0 and shift 1 the neighbour is twice as long, so the chord
            // is halved.
            final int tanInX = prevX - x0 << prevShift >> shift;
            // The curve is evaluated relative to x0, so the start value is 0 and x0 is added back
            // after splineSegment.
            final int originY = y0 - y0;
            int step = 0;
            final int originX = x0 - x0;
            int error = 0;
            final int dx1 = x1 - x0;
            final byte nextShift = this.game.propTypes[segment + 1];
            // Fourth control value: dx1 plus the next chord (x2 minus x1) rescaled by the next
            // segment's span relative to this one.
            final int tanOutX = (x2 - x0 - dx1 << nextShift >> shift) + dx1;
            final int tanOutY = dy1 + (y2 - y0 - dy1 << nextShift >> shift);
            final int tanInY = prevY - y0 << prevShift >> shift;
            while (step < 64) {
                // t runs from 0 to 16128 in steps of 256, covering 64 samples of the segment.
                final int t = step << 8;
                // Precedence makes the shift 6 + propTypes, so sample k sits at k/64 of this
                // segment's span propFirst >> propTypes, e.g. span 96 and step 32 gives offset 48.
                this.game.finished = startSlot + (this.game.propFirst * step >> 6 + this.game.propTypes[segment]);
                step++;
                this.updateSegment();
                final int splineX = x0 + this.splineSegment(tanInX, originX, dx1, tanOutX, t);
                final int splineY = y0 + this.splineSegment(tanInY, originY, dy1, tanOutY, t);
                // The error is computed at the stored resolution (divided by 16), squared and
                // summed over 64 samples into propData.
                final int errX = this.posX2 - splineX >> 4;
                final int errY = this.colorBlue - splineY >> 4;
                error += errX * errX + errY * errY;
            }
            this.game.propData[segment] = error;
            // Moves the cursor to the start of the next segment so the following iteration's
            // startSlot is correct.
            this.game.finished = startSlot + (this.game.propFirst >> this.game.propTypes[segment]);
        }

        // Phase 2: progressively insert refined points where error is largest
        while (this.game.propCount < 85) {
            int maxError = 0;
            int worst = 0;
            for (int s = 0; s < this.game.propCount - 2; ++s) {
                // Only segments of depth 3 or less qualify, so a depth can reach at most 4 and a
                // span shrinks to at most propFirst >> 4.
                if (this.game.propTypes[s] <= 3 && maxError < this.game.propData[s]) {
                    worst = s;
                    maxError = this.game.propData[s];
                }
            }
            // Zero means every qualifying segment fits exactly or none remain, so further splits
            // cannot help.
            if (maxError == 0) {
                break;
            }
            // Shifts the entries after worst up by one, from the top down so nothing is
            // overwritten, making room at worst + 1.
            for (int s = this.game.propCount - 1; s > worst; --s) {
                this.game.propX[s + 1] = this.game.propX[s];
                this.game.propZ[s + 1] = this.game.propZ[s];
                this.game.propAngles[s + 1] = this.game.propAngles[s];
                this.game.propTypes[s + 1] = this.game.propTypes[s];
                this.game.propData[s + 1] = this.game.propData[s];
            }
            // Sums the spans of the segments before worst, giving the course slot where worst
            // begins.
            int slot = 0;
            for (int s = 0; s < worst; ++s) {
                slot += this.game.propFirst >> this.game.propTypes[s];
            }
            // Splitting halves the span, so worst and the new point both get the incremented depth
            // and together cover the old span.
            this.game.propTypes[worst] = (byte) (this.game.propTypes[worst] + 1);
            final int inserted = worst + 1;
            this.game.propTypes[inserted] = this.game.propTypes[worst];
            this.game.cursorX = 0;
            this.game.finished = 0;
            this.idleTimer = 0;
            this.game.recordMove = this.game.lastMove;
            this.game.lastPhase = this.game.headingAngle;
            this.game.recordKind = this.game.kind;
            // Seeks to the midpoint of the old segment, which is the new point's position.
            this.game.finished = slot + (this.game.propFirst >> this.game.propTypes[worst]);
            this.updateSegment();
            int prevSlot = 0;
            this.game.propX[inserted] = (short) (this.posX2 >> 4);
            this.game.propZ[inserted] = (short) (this.colorBlue >> 4);
            this.game.propAngles[inserted] = (byte) (this.heading >> 16 & 0xFF);
            // Sums the spans before segment worst - 2 so that the re-measure loop can continue the
            // walk from there.
            for (int s = 0; s < worst - 2; ++s) {
                prevSlot += this.game.propFirst >> this.game.propTypes[s];
            }
            this.game.cursorX = 0;
            this.game.finished = 0;
            this.idleTimer = 0;
            this.game.recordMove = this.game.lastMove;
            this.game.lastPhase = this.game.headingAngle;
            this.game.recordKind = this.game.kind;
            this.game.finished = prevSlot;
            this.updateSegment();
            ++this.game.propCount;
            int seg;
            // Re-measures from worst - 2 (or 0) up to worst + 2, because the tangents of nearby
            // segments use the moved or new points.
            if (worst - 2 > 0) {
                seg = worst - 2;
            } else {
                seg = 0;
            }
            // Re-measure the error of the segments around the inserted point
            for (; seg < worst + 3 && seg < this.game.propCount - 2; ++seg) {
                final int startSlot = this.game.finished;
                int prevX = this.game.propX[seg + 0] << 4;
                int prevY = this.game.propZ[seg + 0] << 4;
                if (seg >= 1) {
                    prevX = this.game.propX[seg - 1] << 4;
                    prevY = this.game.propZ[seg - 1] << 4;
                }
                final int x0 = this.game.propX[seg + 0] << 4;
                final int y0 = this.game.propZ[seg + 0] << 4;
                final int x1 = this.game.propX[seg + 1] << 4;
                final int y1 = this.game.propZ[seg + 1] << 4;
                final int x2 = this.game.propX[seg + 2] << 4;
                final int y2 = this.game.propZ[seg + 2] << 4;
                byte prevShift = 0;
                if (seg >= 1) {
                    prevShift = this.game.propTypes[seg - 1];
                }
                final int originY = y0 - y0;
                final byte shift = this.game.propTypes[seg];
                final int tanInX = prevX - x0 << prevShift >> shift;
                final int dx1 = x1 - x0;
                final int dy1 = y1 - y0;
                final byte nextShift = this.game.propTypes[seg + 1];
                final int tanOutY = (y2 - y0 - dy1 << nextShift >> shift) + dy1;
                final int tanOutX = dx1 + (x2 - x0 - dx1 << nextShift >> shift);
                int error = 0;
                final int originX = x0 - x0;
                int step = 0;
                final int tanInY = prevY - y0 << prevShift >> shift;
                while (step < 64) {
                    final int t = step << 8;
                    // Same 64-sample error measure as phase 1, applied to the refreshed
                    // neighbourhood.
                    this.game.finished = startSlot + (this.game.propFirst * step >> 6 + this.game.propTypes[seg]);
                    step++;
                    this.updateSegment();
                    final int splineX = x0 + this.splineSegment(tanInX, originX, dx1, tanOutX, t);
                    final int splineY = y0 + this.splineSegment(tanInY, originY, dy1, tanOutY, t);
                    final int errX = this.posX2 - splineX >> 4;
                    final int errY = this.colorBlue - splineY >> 4;
                    error += errX * errX + errY * errY;
                }
                this.game.propData[seg] = error;
                this.game.finished = startSlot + (this.game.propFirst >> this.game.propTypes[seg]);
            }
        }

        this.game.cursorX = 0;
        this.game.recordMove = this.game.lastMove;
        this.game.lastPhase = this.game.headingAngle;
        this.game.recordKind = this.game.kind;
        this.idleTimer = 0;
        this.game.finished = 0;
        // Leaves propLast and propVisible at the first point, scaled back to full resolution.
        this.game.propLast = this.game.propX[0] << 4;
        this.game.propVisible = this.game.propZ[0] << 4;
    }

    /**
     * Looks among listNodesA for an unfinished actor slightly ahead in the same lane and sets
     * steerOffset to move sideways around it.
     */
    private void selectRival() {
        if (0 == 0) {
            // Maximum lateral difference for two actors to count as sharing a lane.
            int range = 650;
            int offset = this.lookup[2];
            if (0 != 0) {
                range = 400;
            }
            // index starts at -1, so the backward loop ends at once and the search falls through
            // to the forward scan.
            int index = 0 - 1;
            int found;
            while (true) {
                if (index >= 0) {
                    final Actor other = this.game.sortedActors[index];
                    if (!other.finished && other.nearestIndex - this.nearestIndex == 0) {
                        final int gap = other.distance2 - this.distance2 >> 6;
                        if (gap > 0 && gap < 400) {
                            final int lateral = other.crossTrackDist - this.crossTrackDist;
                            if (Math.abs(lateral) < range) {
                                found = 1;
                                this.lookup[0] = index;
                                this.lookup[1] = lateral;
                                this.lookup[2] = gap;
                                break;
                            }
                        }
                    }
                    index--;
                    continue;
                }
                // look for the nearest actor ahead within lateral range
                int ahead = 0 + 1;
                while (true) {
                    // Scans entries 1 to 4, skipping finished actors.
                    if (ahead < 5) {
                        final Actor other = this.game.sortedActors[ahead];
                        if (other.finished) {
                            ahead++;
                            continue;
                        }
                        // The first unfinished actor more than one segment ahead ends the scan
                        // with nothing found.
                        final int segGap = other.nearestIndex - this.nearestIndex;
                        if (segGap <= 1) {
                            // Each segment of difference counts as 256 plus the distance2
                            // difference divided by 64, e.g. segGap 1 and a difference of 3200
                            // gives 256 + 50 = 306, which is inside the accepted range of 10 to
                            // 400.
                            final int gap = (segGap << 8) + (other.distance2 - this.distance2 >> 6);
                            if (gap > 10 && gap < 400) {
                                final int lateral = other.crossTrackDist - this.crossTrackDist;
                                if (Math.abs(lateral) < range) {
                                    this.lookup[0] = ahead;
                                    this.lookup[1] = lateral;
                                    found = 1;
                                    this.lookup[2] = gap;
                                    break;
                                }
                            }
                            ahead++;
                            continue;
                        }
                    }
                    // Reached after entry 4 or on a segment gap above 1; found is 0 and the
                    // steering is left unchanged.
                    found = 0;
                    break;
                }
                break;
            }
            if (found != 0) {
                final int rivalIndex = this.lookup[0];
                final int lateral = this.lookup[1];
                final int gap = this.lookup[2];
                final Actor rival = this.game.sortedActors[rivalIndex];
                final char[][][] cellBuf = rival.cellBuf;
                if (0 == 0 && 0 == 0) {
                    // Within 160 the actor steers 1100 to the side away from the rival, and half
                    // that within 90, e.g. gap 80 with lateral 200 gives -550.
                    if (gap < 160) {
                        if (lateral <= 0) {
                            offset = 1100;
                        } else {
                            offset = -1100;
                        }
                        if (gap < 90) {
                            offset >>= 1;
                        }
                        this.steerOffset = offset;
                    }
                } else if (gap < 200) {
                    int push = 3000;
                    if (this.distance - rival.distance > 5000 || rival.distance < 1000) {
                        push = 5000;
                    }
                    if (push != 0) {
                        if (lateral > 0) {
                            offset = -push + lateral;
                            if (offset > 0) {
                                offset = 0;
                            }
                        } else {
                            offset = push + lateral;
                            if (offset < 0) {
                                offset = 0;
                            }
                        }
                        if (offset > 5000) {
                            offset = 5000;
                        } else if (offset < -5000) {
                            offset = -5000;
                        }
                        this.steerOffset = offset;
                    } else {
                        this.steerOffset = 0;
                    }
                }
            }
            // Restores the steering value to lookup[2] after the search used that slot for the
            // gap.
            this.lookup[2] = offset;
            return;
        }
    }

    /**
     * Per-frame update: dt is elapsed time, added to the timers and scaled into particle motion
     * and physics.
     */
    public void step(final int dt, final int flags) {
        this.setPaletteSlot(this.wheels[0].activeFace);
        // Particles with life above dt move by velocity × dt / 2048, e.g. velocity 2048 and dt 50
        // moves 50; shorter-lived ones are zeroed.
        for (int i = 0; i < 20; ++i) {
            if (this.particles[i].life > dt) {
                final Actor particle = this.particles[i];
                particle.childCount += this.particles[i].moveX * dt >> 11;
                final Actor particle2 = this.particles[i];
                particle2.pitch += this.particles[i].level * dt >> 11;
                final Actor particle3 = this.particles[i];
                particle3.offsetZ += this.particles[i].moveZ * dt >> 11;
                final Actor particle4 = this.particles[i];
                particle4.life -= dt;
            } else {
                this.particles[i].life = 0;
            }
        }
        // Chooses an effect level and which of wheels' entries to spawn from; wheels 2 and 3
        // are used unless |gForce| > 4500 with |bounceCount| at least 3000, which allows any of 0
        // to 3.
        if (this.active2 && this.contactStrength >= 2) {
            int wheel = 0;
            int level = 0;
            // With a low gForce, level 1 needs distance (last frame's speed) between 10 and 3000,
            // and level 2 additionally needs prevSpeed in that range.
            if (Math.abs(this.gForce) <= 3000) {
                if (this.distance > 10 && this.distance < 3000) {
                    level = 1;
                    wheel = (this.game.nextRandom() & 0x1) + 2;
                    if (this.prevSpeed > 10 && this.prevSpeed < 3000) {
                        level = 2;
                    }
                }
            } else if (Math.abs(this.bounceCount) >= 3000) {
                if (Math.abs(this.gForce) > 4500) {
                    level = 3;
                    wheel = (this.game.nextRandom() & 0x3);
                } else {
                    level = 2;
                    wheel = (this.game.nextRandom() & 0x1) + 2;
                }
            } else {
                level = 1;
                wheel = (this.game.nextRandom() & 0x1) + 2;
            }
            // Both countdowns run every frame; glideTicks gains 200 when it drops below zero on a
            // frame with an effect, and spawnParticle is called only while anchorX is negative.
            this.anchorX -= dt;
            this.glideTicks -= dt;
            if (level != 0) {
                if (this.anchorX < 0) {
                    // nextRandom & 0x4000 is 0 or 16384, so the jitter is ±8192, i.e. ±32 after
                    // the shift by 8.
                    final int jitterX = (this.game.nextRandom() & 0x4000) - 8192;
                    final int jitterY = (this.game.nextRandom() & 0x4000) - 8192;
                    this.spawnParticle(0, 250, (this.posX + (this.wheels[wheel].velX + jitterX >> 8)) >> 1, (this.posY - (this.wheels[wheel].heading2 + jitterY >> 8)) >> 1, (this.wheels[wheel].colorGreen >> 8) + 15);
                }
                if (this.glideTicks < 0) {
                    this.glideTicks += 200;
                }
            }
        }
        this.updateTransform();
        if (!this.finished) {
            this.altitudeOffset += dt;
            this.ageFrames += dt;
            this.resetCount += dt;
            // Adds this frame's speed to audioOutput's colliderRadius.
            this.audioOutput.colliderRadius += this.decayTimer;
            for (int j = 0; j < 4; ++j) {
                int wheelDelay = this.delays[j] - 70 - 10;
                if (wheelDelay > 36) {
                    wheelDelay = 36;
                } else if (wheelDelay < -36) {
                    wheelDelay = -36;
                }
                this.audioOutput.neighborIndices[j] = (short) wheelDelay;
            }
            if (this.peakSpeed < this.decayTimer) {
                this.peakSpeed = this.decayTimer;
            }
            // distance receives this frame's decayTimer and prevSpeed keeps the previous one;
            // later checks compare both against thresholds.
            this.prevSpeed = this.distance;
            this.distance = this.decayTimer;
            if (this.getDistanceBand() > this.activeFace) {
                this.activeFace = this.getDistanceBand();
            }
            // Weights are 224/256 and 32/256; e.g. avgSpeed 800 and decayTimer 1600 give (179200 +
            // 51200) >> 8 = 900.
            this.avgSpeed = (this.avgSpeed * 224 + 32 * this.decayTimer >> 8);
            this.checkWaypointProximity();
            this.updateSteering(dt);
            this.updateSegmentOffset();
            this.updateWobble();
            // Handlers below use the crashed state from before this frame's update, so a change
            // takes effect one frame later.
            final boolean wasCrashed = this.crashed;
            // Bit 0x2 or 0x1000000 of bonusScore clears crashed at speeds under 1024; it is set
            // only above 1024, on the ground and with both bits clear, and exactly 1024 leaves it
            // as is.
            if (this.distance < 1024 && ((this.game.eventFlags & 0x2) == 0x2 || (this.game.eventFlags & 0x1000000) == 0x1000000)) {
                this.crashed = false;
            } else if (!this.crashed && this.distance > 1024 && !this.airborne2 && (this.game.eventFlags & 0x2) != 0x2 && (this.game.eventFlags & 0x1000000) != 0x1000000) {
                this.crashed = true;
            }
            // Actors with active2 clear are only moved while more than two segments remain before
            // segmentCount.
            if (!this.active2) {
                if (!this.airborne && this.nearestIndex < this.segmentCount - 2) {
                    if (wasCrashed) {
                        this.updateVelocity(dt);
                    } else {
                        this.updateSideForce(dt);
                    }
                }
            } else if (!this.airborne) {
                if (wasCrashed) {
                    this.updateVelocity(dt);
                } else {
                    this.updateSpeed(dt);
                }
            }
            // Contact strength 2 or more runs the ground handlers; otherwise active just mirrors
            // whether either bonus bit is set.
            if (this.contactStrength >= 2) {
                if (!this.active2) {
                    if (!wasCrashed) {
                        this.applyGroundPhysics(dt);
                    } else {
                        this.applyReverse();
                    }
                } else if (wasCrashed) {
                    this.updateFlags();
                } else {
                    this.applyAirPhysics(dt);
                }
            } else if ((this.game.eventFlags & 0x2) != 0x2 && (this.game.eventFlags & 0x1000000) != 0x1000000) {
                this.active = false;
            } else {
                this.active = true;
            }
            this.applySteering();
            // The recovery countdown stops at zero.
            this.slideFactor -= dt;
            if (this.slideFactor < 0) {
                this.slideFactor = 0;
            }
        } else {
            // A finished actor is not simulated; alpha is set to the lowest int.
            this.alpha = Integer.MIN_VALUE;
        }
    }

    /**
     * Stores the position gap to cars[0] in depthUnits and clears active, unless nearestIndex is
     * past the last segment.
     */
    private void applyReverse() {
        if (this.nearestIndex > this.segmentCount - 1) {
            return;
        }
        this.active = false;
        if (0 == 0) {
            // Each position is nearestIndex plus boneCount whole segmentCounts, e.g. segmentCount
            // 100, cars[0] at 2/10 (210) and this at 1/90 (190) gives 20; a positive value means
            // cars[0] is further along.
            this.depthUnits = (this.game.cars[0].nearestIndex + this.game.cars[0].boneCount * this.segmentCount) - (this.nearestIndex + this.boneCount * this.segmentCount);
        } else {
            this.depthUnits = (-this.game.cars[0].nearestIndex + (this.game.cars[0].boneCount + 1) * this.segmentCount) - (-this.nearestIndex + (this.boneCount + 1) * this.segmentCount);
        }
    }

    /**
     * Eases speed toward a target, brakes when active becomes set and then removes sideways
     * velocity; it does nothing during the last eight segments.
     */
    private void applyGroundPhysics(final int dt) {
        if (this.nearestIndex > this.segmentCount - 8) {
            return;
        }
        this.active = false;
        if (0 == 0) {
            this.depthUnits = (this.game.cars[0].nearestIndex + this.game.cars[0].boneCount * this.segmentCount) - (this.nearestIndex + this.boneCount * this.segmentCount);
        } else {
            this.depthUnits = (-this.game.cars[0].nearestIndex + (this.game.cars[0].boneCount + 1) * this.segmentCount) - (-this.nearestIndex + (this.boneCount + 1) * this.segmentCount);
        }
        if (!this.active) {
            // dirtyFlag runs down with dt; once it passes -4000 it is held there, and if avgSpeed
            // is below baseSpeed/32 it jumps to 1500, giving a timed reversal.
            this.dirtyFlag -= dt;
            if (this.dirtyFlag < -4000) {
                this.dirtyFlag = -4000;
                if (this.avgSpeed < this.baseSpeed >> 5) {
                    this.dirtyFlag = 1500;
                    if (0 != 0) {
                        this.dirtyFlag += 1500;
                    }
                }
            }
            if (this.dirtyFlag > 0 && (0 == 0 && 0 == 0 || this.depthUnits > 2)) {
                // logFixed yields a 16.16 factor; the speed eases toward -15000, and only the
                // change (eased minus decayTimer) is added along the direction vector.
                final int eased = ((this.decayTimer + 15000) * logFixed(-dt >> 1) >> 16) - 15000;
                this.velX += this.cosYaw * (eased - this.decayTimer) >> 14;
                this.componentCount += this.childCount * (eased - this.decayTimer) >> 14;
            } else if (this.decayTimer > -64) {
                int targetSpeed = this.baseSpeed;
                if (0 == 0) {
                    targetSpeed = this.getTopSpeed(dt);
                }
                // If the speed × (|cursor| / 256) exceeds collisionRadius × 256, no easing is done
                // and active is set, so the brake below applies.
                if (!this.active && this.decayTimer * (Math.abs(this.MedianPilotNeckTwistRoot) >> 8) <= this.collisionRadius << 8) {
                    if (this.decayTimer >= targetSpeed) {
                        // Above the target the rate uses dt × brakeFactor / 64; below it uses /
                        // 256, so speeding up is four times slower than slowing down.
                        final int decay = -(dt * this.brakeFactor) >> 6;
                        final int eased = ((this.decayTimer - targetSpeed) * logFixed(decay) >> 16) + targetSpeed;
                        this.velX += this.cosYaw * (eased - this.decayTimer) >> 14;
                        this.componentCount += this.childCount * (eased - this.decayTimer) >> 14;
                    } else {
                        final int decay = -(dt * this.brakeFactor) >> 8;
                        final int eased = ((this.decayTimer - targetSpeed) * logFixed(decay) >> 16) + targetSpeed;
                        this.velX += this.cosYaw * (eased - this.decayTimer) >> 14;
                        this.componentCount += this.childCount * (eased - this.decayTimer) >> 14;
                    }
                } else {
                    this.active = true;
                }
            } else {
                this.active = true;
            }
        }
        if (this.active) {
            int brakeRate;
            if (0 != 0) {
                brakeRate = 6;
            } else {
                brakeRate = 4;
            }
            if (this.decayTimer > 0) {
                // Braking moves decayTimer toward zero by at most dt × 4 and never past zero.
                int brake = dt * brakeRate;
                if (brake > this.decayTimer) {
                    brake = this.decayTimer;
                }
                this.velX -= this.cosYaw * brake >> 14;
                this.componentCount -= this.childCount * brake >> 14;
            } else if (this.decayTimer < 0) {
                int brake = dt * brakeRate;
                if (brake > -this.decayTimer) {
                    brake = -this.decayTimer;
                }
                this.velX += this.cosYaw * brake >> 14;
                this.componentCount += this.childCount * brake >> 14;
            }
        }
        // Sideways velocity is the velocity dotted with (colliderRadius, cosRoll) in 1.14.
        final int lateral = this.velX * this.colliderRadius + this.componentCount * this.cosRoll >> 14;
        int grip;
        if (lateral > 0) {
            // Removes up to dt × aimAngle / 8 of the sideways component without reversing it, e.g.
            // dt 50 and aimAngle 40 removes at most 250.
            grip = dt * this.aimAngle >> 3;
            if (grip > lateral) {
                grip = lateral;
            }
            this.velX -= this.colliderRadius * grip >> 14;
            this.componentCount -= this.cosRoll * grip >> 14;
        } else {
            grip = dt * this.aimAngle >> 3;
            if (grip > -lateral) {
                grip = -lateral;
            }
            this.velX += this.colliderRadius * grip >> 14;
            this.componentCount += this.cosRoll * grip >> 14;
        }
    }

    /**
     * Sets coinCount2 to choose between driving toward baseSpeed + 1000, easing toward -15000, or
     * braking, then removes sideways velocity; active and airborne2 are cleared first and set
     * again here only when needed.
     */
    private void applyAirPhysics(final int dt) {
        this.active = false;
        this.airborne2 = false;
        // With both bonus bits clear and game.gameState 1, bonusTicks snapshots the speed while |speed|
        // < 1000 or sampleCount < 3; coinCount2 then becomes -1024 if that snapshot is below last
        // frame's speed and 500000000 otherwise, and other modes leave it unchanged.
        if ((this.game.eventFlags & 0x2) != 0x2 && (this.game.eventFlags & 0x1000000) != 0x1000000 && 0 == 0) {
            if (this.game.gameState == 1) {
                if ((this.speed < 1000 && this.speed > -1000) || this.sampleCount < 3) {
                    this.bonusTicks = this.decayTimer;
                }
                if (this.bonusTicks < this.distance) {
                    this.coinCount2 = -1024;
                } else {
                    this.coinCount2 = 500000000;
                }
            }
        } else {
            this.coinCount2 = -1024;
            this.active = true;
        }
        if (this.healTicks > 0) {
            this.healTicks -= dt;
            if (this.healTicks < 0) {
                this.healTicks = 0;
            }
        }
        // Positive coinCount2 or a running heal timer drives forward; healing adds 100 to the
        // drag, so the easing factor expFixed(-dt × drag) is smaller and the speed converges
        // faster.
        if (this.coinCount2 > 0 || this.healTicks > 0) {
            if (this.decayTimer > -16) {
                int drag = this.brakeFactor;
                if (this.healTicks > 0) {
                    drag += 100;
                }
                final int decayTimer = this.decayTimer;
                // baseSpeed is raised by 1000 only to form the target and is restored on the next
                // line, so the stored value is unchanged.
                this.baseSpeed += 1000;
                final int eased = ((decayTimer - this.baseSpeed) * expFixed(-dt * drag) >> 16) + this.baseSpeed;
                this.baseSpeed -= 1000;
                this.velX += this.cosYaw * (eased - this.decayTimer) >> 14;
                this.componentCount += this.childCount * (eased - this.decayTimer) >> 14;
            } else {
                int boost = dt * 4;
                if (boost > -this.decayTimer) {
                    boost = -this.decayTimer;
                }
                this.velX += this.cosYaw * boost >> 14;
                this.componentCount += this.childCount * boost >> 14;
            }
        } else if (this.active && this.decayTimer < 64) {
            final int eased = ((this.decayTimer + 15000) * logFixed(-dt >> 1) >> 16) - 15000;
            this.velX += this.cosYaw * (eased - this.decayTimer) >> 14;
            this.componentCount += this.childCount * (eased - this.decayTimer) >> 14;
            this.airborne2 = true;
            this.active = false;
        } else if (this.decayTimer > 0) {
            // Brake rate is dt × 4 × -coinCount2 / 1024, so the usual -1024 gives dt × 4, e.g. 200
            // for dt 50; it never passes zero.
            int brake = dt * 4 * -this.coinCount2 >> 10;
            if (brake > this.decayTimer) {
                brake = this.decayTimer;
            }
            this.velX -= this.cosYaw * brake >> 14;
            this.componentCount -= this.childCount * brake >> 14;
        } else if (this.decayTimer < 0) {
            int brake = dt * 4 * -this.coinCount2 >> 10;
            if (brake > -this.decayTimer) {
                brake = -this.decayTimer;
            }
            this.velX += this.cosYaw * brake >> 14;
            this.componentCount += this.childCount * brake >> 14;
        }
        final int lateral = this.velX * this.colliderRadius + this.componentCount * this.cosRoll >> 14;
        if (lateral > 0) {
            // Sideways grip is dt × aimAngle / brakeDivisor, capped at the sideways component so
            // it cannot reverse.
            int grip = dt * this.aimAngle / this.brakeDivisor;
            if (grip > lateral) {
                grip = lateral;
            }
            this.velX -= this.colliderRadius * grip >> 14;
            this.componentCount -= this.cosRoll * grip >> 14;
            // Also pushes by half the grip along (-cosRoll, colliderRadius), perpendicular to the
            // grip axis; both branches push the same way whatever the sign of lateral.
            this.velX -= this.cosRoll * grip >> 15;
            this.componentCount -= -(this.colliderRadius * grip) >> 15;
        } else if (lateral < 0) {
            int grip = dt * this.aimAngle / this.brakeDivisor;
            if (grip > -lateral) {
                grip = -lateral;
            }
            this.velX += this.colliderRadius * grip >> 14;
            this.componentCount += this.cosRoll * grip >> 14;
            this.velX -= this.cosRoll * grip >> 15;
            this.componentCount -= -(this.colliderRadius * grip) >> 15;
        }
        this.updateSpeedBand();
    }
	// ---- from Actor.12.java ----
/*
 * Runs the per-step driving model of one car on a track and draws it. updateSpeed, updateSideForce
 * and updateVelocity each write the shared speed field. They pull it toward a moving target with a
 * 16.16 damping factor and then nudge it by a fixed amount. updateVelocity also steers and limits
 * the planar velocity held in velX and componentCount. advanceSegment and retreatSegment step
 * nearestIndex along trackPoints by at most one point per call. They leave aiHeading, dirX,
 * raceStarted, pitchRate and distance2 for the physics steps to read. render draws the body and up
 * to twenty particle actors, and updateSegmentOffset gives the index gap to game.cars[0].
 */

// One racing actor: per-step speed, side-force and velocity updates, the
// track-segment tracking and the rendering of the actor and its particles.

    private int boostTime;
    private boolean behindLine;
    private int MedianPilotNeckTwistRoot;
    /**
     * Used as the factor (256 - slideFactor) / 256 on forces and torques, so 0 keeps their full
     * strength and 256 removes them.
     */
    public int slideFactor;
    public int offsetZ;
    public int raceStarted;
    public int renderZ;
    public int renderX;
    public VertexBuffer vb;
    public int flags;
    /**
     * Steering position, driven toward +16384, -16384 or 0 by updateVelocity and fed back into the
     * player's target rate.
     */
    public int appearanceIndex2;
    public int aiSkillA;
    public int lightIntensity;
    public int renderY;
    public int lightRange;
    /**
     * Forward speed along the travel direction, written by updateVelocity and read on the next
     * step, both there and by the lookahead in advanceSegment.
     */
    public int colorCode;
    public int rawAltitude;
    public int animLength;

    /**
     * Runs only while contactStrength is at least 1; otherwise speed keeps logFixed(-dt*8)/65536
     * of itself and boostTime resets. Every input is tested on two bits of game.eventFlags, and
     * either bit counts as held.
     */
    private void updateSpeed(int dt) {
        if (contactStrength >= 1) {
            int decayRate = 40;
            // With no coins the decay rate rises: coinCount2 = -1024 gives 40 + (12*64 >> 6) = 52.
            if (coinCount2 <= 0) {
                decayRate = 40 + (12 * (-coinCount2 >> 4) >> 6);
            }
            // Throttle is decayTimer/4 clamped to ±512, and throttleForce is 20 times it:
            // decayTimer 1024 gives throttle 256 and force 5120. Only the upper bound of 5120 is
            // applied below.
            int throttle = decayTimer >> 2;
            if (throttle <= 512) {
                if (throttle < -512) {
                    throttle = -512;
                }
            } else {
                throttle = 512;
            }
            int throttleForce = 5120 * throttle >> 8;
            // The 4-bit pair is tested first, so it wins when both directions are held. Neither
            // held lets brakeTimer decay and drains boostTime by 2*dt.
            if ((game.eventFlags & 4) != 4 && (game.eventFlags & 0x100000) != 1048576) {
                if ((game.eventFlags & 8) != 8 && (game.eventFlags & 0x400000) != 4194304) {
                    brakeTimer = brakeTimer * logFixed(-dt * 20) >> 16;
                    boostTime -= dt * 2;
                } else {
                    // Adding, scaling and then subtracting throttleForce relaxes brakeTimer toward
                    // -throttleForce rather than toward zero.
                    if (speed > 0) {
                        throttleForce += speed * 2;
                    }
                    if (throttleForce > 5120) {
                        throttleForce = 5120;
                    }
                    brakeTimer += throttleForce;
                    brakeTimer = brakeTimer * logFixed(-dt * decayRate) >> 16;
                    brakeTimer -= throttleForce;
                }
            } else {
                // This branch mirrors the one above: brakeTimer relaxes toward +throttleForce, and
                // an opposing speed makes the force stronger.
                if (speed < 0) {
                    throttleForce -= speed * 2;
                }
                if (throttleForce > 5120) {
                    throttleForce = 5120;
                }
                brakeTimer -= throttleForce;
                brakeTimer = brakeTimer * logFixed(-dt * decayRate) >> 16;
                brakeTimer += throttleForce;
            }
            if (boostTime <= 2000) {
                if (boostTime < 0) {
                    boostTime = 0;
                }
            } else {
                boostTime = 2000;
            }
            // Reset on every grounded step.
            brakeDivisor = 10;

            // Damp the rate towards the steering target, then bleed off a constant amount.
            speed -= brakeTimer;
            speed = speed * logFixed(-dt * 100) >> 16;
            // The fixed nudge never crosses brakeTimer. An offset of 30 above it with dt 10 would
            // step by 40, so the offset is clamped to 0.
            if (speed <= 0) {
                speed += dt * 4;
                if (speed > 0) {
                    speed = 0;
                }
            } else {
                speed -= dt * 4;
                if (speed < 0) {
                    speed = 0;
                }
            }
            speed += brakeTimer;

            // On the ground, gForce*80/256 is clamped to ±5120 and taken from speed unless the
            // 2-bit pair is held. For example, gForce 2560 gives 800, and with dt 10 that removes
            // 800*10*100 >> 10 = 781.
            if (!airborne2) {
                int gForceTerm = gForce * 80 >> 8;
                if (gForceTerm <= 5120) {
                    if (gForceTerm < -5120) {
                        gForceTerm = -5120;
                    }
                } else {
                    gForceTerm = 5120;
                }
                if ((game.eventFlags & 2) != 2 && (game.eventFlags & 0x1000000) != 16777216) {
                    speed -= gForceTerm * dt * 100 >> 10;
                }
            }
            return;
        }
        speed = speed * logFixed(-dt * 8) >> 16;
        boostTime = 0;
    }

    /**
     * Needs contactStrength of at least 2; otherwise speed only decays by logFixed(-dt*8). It
     * reads aiHeading and pitchRate, which the segment tracking left behind.
     */
    private void updateSideForce(int dt) {
        if (contactStrength >= 2) {
            int targetHeading = this.aiHeading;
            heading2 &= 0xffffff;
            // Unwraps the target so the difference takes the short way round: aiHeading 1000
            // against heading 65000 gives delta -64000, so the target becomes 66536 and the
            // difference 1536.
            int delta = this.aiHeading - (heading2 >> 8);
            if (delta <= 32768) {
                if (delta < -32768) {
                    targetHeading += 65536;
                }
            } else {
                targetHeading -= 65536;
            }

            // The shift applies to the whole difference: decayTimer 0 gives 1104000 >> 8 = 4312,
            // and larger throttle values lower the limit.
            int steerLimit = 1104000 - Math.abs(decayTimer) * 44 >> 8;
            if (steerLimit > 5120) {
                steerLimit = 5120;
            }
            if (active) {
                steerLimit += steerLimit >> 9;
            }
            if (steerLimit > 5120) {
                steerLimit = 5120;
            }
            if (0 != 0 && Math.abs(delta) > 32768) {
                steerLimit *= 3;
                if (steerLimit > 5120) {
                    steerLimit = 5120;
                }
            }

            int throttleMagnitude = Math.abs(decayTimer >> 2);
            if (throttleMagnitude > 512) {
                throttleMagnitude = 512;
            }
            int latTermRaw = pitchRate << 2;
            // The allowed offset grows with throttle: limit 4312 at throttle magnitude 512 gives
            // 8624.
            int latTermWeighted = steerLimit * throttleMagnitude >> 8;
            int desiredOffset;
            // Clamps four times the lateral offset to ±latTermWeighted, then flips it when dirY is
            // positive.
            if (latTermRaw <= latTermWeighted) {
                if (latTermRaw < -latTermWeighted) {
                    desiredOffset = -latTermWeighted;
                } else {
                    desiredOffset = latTermRaw;
                }
            } else {
                desiredOffset = latTermWeighted;
            }
            if (dirtyFlag > 0) {
                desiredOffset = -desiredOffset;
            }

            // lookup[2] is cleared before selectRival and then passed to smoothValue, so a value
            // left from an earlier step is never used.
            lookup[2] = 0;
            selectRival();
            int slipAngle = targetHeading - desiredOffset + smoothValue(dt, lookup[2]) - (heading2 >> 8);
            if (slipAngle <= latTermWeighted) {
                if (slipAngle < -latTermWeighted) {
                    slipAngle = -latTermWeighted;
                }
            } else {
                slipAngle = latTermWeighted;
            }

            // Relaxes speed toward the clamped slip angle with the same pull-then-nudge pattern as
            // updateSpeed, using a rate of 75.
            speed -= slipAngle;
            speed = speed * logFixed(-dt * 75) >> 16;
            if (speed <= 0) {
                speed += dt * 4;
                if (speed > 0) {
                    speed = 0;
                }
            } else {
                speed -= dt * 4;
                if (speed < 0) {
                    speed = 0;
                }
            }
            speed += slipAngle;

            int gForceTerm = gForce * 80 >> 8;
            if (gForceTerm <= 5120) {
                if (gForceTerm < -5120) {
                    gForceTerm = -5120;
                }
            } else {
                gForceTerm = 5120;
            }
            // The side force uses the same gForce term as updateSpeed, weakened by slideFactor and
            // scaled by dt*25/2048.
            int sideForce = (gForceTerm * (256 - slideFactor) >> 8) * dt * 25 >> 11;
            speed -= sideForce;
            return;
        }
        speed = speed * logFixed(-dt * 8) >> 16;
    }

    /**
     * Nothing changes at all below contact level 1. When the car is nearly at rest, only crashed
     * is cleared.
     */
    private void updateVelocity(int dt) {
        if (contactStrength >= 1) {
            // Steering strength comes from aimAngle and is scaled by paletteSlot: slot 0 keeps it,
            // slots 1 and 2 keep 3/4, and slot 3 keeps half, so aimAngle 64 gives 75, or 37 in
            // slot 3.
            int steerAccel = 75 * aimAngle >> 6;
            switch (paletteSlot) {
                case 0:
                    steerAccel = steerAccel * 256 >> 8;
                    break;
                case 1:
                    steerAccel = steerAccel * 192 >> 8;
                    break;
                case 2:
                    steerAccel = steerAccel * 192 >> 8;
                    break;
                case 3:
                    steerAccel = steerAccel * 128 >> 8;
                    break;
                default:
                    break;
            }
            // When the first child has flag 0x100, velocity and gravity are scaled by
            // slowFactor/65536, and dt is quartered for the rest of the step, so dt 8 becomes 2.
            if ((wheels[0].flags & 0x100) != 0) {
                int slowFactor = 65536 - (dt * 19 >> 16);
                velX = slowFactor * velX >> 16;
                componentCount = slowFactor * componentCount >> 16;
                gravity = slowFactor * gravity >> 16;
                dt >>= 2;
            }

            // Move the steering position towards full left, full right or centre.
            if (active2) {
                // Holding both directions, or neither, pulls the position toward zero. The 8-bit
                // pair alone pulls it toward +16384 and the 4-bit pair toward -16384. Each step
                // keeps expFixed(-dt*600)/65536 of the remaining gap.
                if ((game.eventFlags & 4) != 4 && (game.eventFlags & 0x100000) != 1048576
                        || (game.eventFlags & 8) != 8 && (game.eventFlags & 0x400000) != 4194304) {
                    if ((game.eventFlags & 8) != 8 && (game.eventFlags & 0x400000) != 4194304) {
                        int mode = game.pendingAction;
                        if (0 == 0) {
                            if ((game.eventFlags & 4) != 4 && (game.eventFlags & 0x100000) != 1048576) {
                                int mode1 = game.pendingAction;
                                if (0 == 0) {
                                    appearanceIndex2 = appearanceIndex2 * expFixed(-dt * 600) >> 16;
                                } else {
                                    int mode2 = game.pendingAction;
                                    appearanceIndex2 = -16384 + ((appearanceIndex2 + 16384) * expFixed(-dt * 600) >> 16);
                                }
                            } else {
                                int mode1 = game.pendingAction;
                                appearanceIndex2 = -16384 + ((appearanceIndex2 + 16384) * expFixed(-dt * 600) >> 16);
                            }
                        } else {
                            int mode1 = game.pendingAction;
                            appearanceIndex2 = 16384 + ((appearanceIndex2 - 16384) * expFixed(-dt * 600) >> 16);
                        }
                    } else {
                        int mode = game.pendingAction;
                        appearanceIndex2 = 16384 + ((appearanceIndex2 - 16384) * expFixed(-dt * 600) >> 16);
                    }
                } else {
                    appearanceIndex2 = appearanceIndex2 * expFixed(-dt * 600) >> 16;
                }
            }

            // Steering and speed limiting run only when the velocity, shifted down by 8 bits, has
            // a squared length of at least 2.
            if ((velX >> 8) * (velX >> 8) + (componentCount >> 8) * (componentCount >> 8) >= 2) {
                int travelHeading = approxAngle(-velX << 16, -componentCount << 16) & 0xffffff;
                int bodyHeading = heading2 & 0xffffff;
                // Wrapped into ±8388608, half of the 2^24 turn; a gap over 6291456 (three-eighths
                // of a turn) clears crashed.
                int headingDiff = bodyHeading - travelHeading;
                if (headingDiff <= 8388608) {
                    if (headingDiff < -8388608) {
                        headingDiff += 16777216;
                    }
                } else {
                    headingDiff -= 16777216;
                }
                if (Math.abs(headingDiff) > 6291456) {
                    crashed = false;
                }

                // Below 229376 the centring follows a sine. At that point (896*4681)>>8 = 16383,
                // about a quarter of a 65536 turn, so the curve hands over to the cosine branch at
                // prop 0. That branch falls as prop grows, capped at 32768. Negative gaps mirror
                // the sign.
                int centering;
                if (headingDiff <= 0) {
                    int mag = -headingDiff;
                    int negCentering;
                    if (mag >= 229376) {
                        int prop = (mag - 229376 >> 8) * 1080 >> 8;
                        if (prop > 32768) {
                            prop = 32768;
                        }
                        negCentering = -cosFixed(prop) >> 1;
                    } else {
                        negCentering = -sinFixed((mag >> 8) * 4681 >> 8) >> 1;
                    }
                    centering = -negCentering;
                } else if (headingDiff >= 229376) {
                    int prop = (headingDiff - 229376 >> 8) * 1080 >> 8;
                    if (prop > 32768) {
                        prop = 32768;
                    }
                    centering = -cosFixed(prop) >> 1;
                } else {
                    centering = -sinFixed((headingDiff >> 8) * 4681 >> 8) >> 1;
                }

                // headingError reaches 131072 at a half turn; past 16384 the curve rises linearly
                // through scaleLong instead of splineCenter.
                int headingError = Math.abs(headingDiff) >> 6;
                int steerCurve;
                if (headingError > 16384) {
                    steerCurve = 8192 + scaleLong(4000, headingError - 16384);
                } else {
                    steerCurve = splineCenter(-10000, 0, 8192, 4000, headingError);
                }
                // Torque scales with dt and steerAccel and takes the sign of headingDiff.
                int steerTorque = steerCurve * dt * steerAccel >> 16;
                if (headingDiff < 0) {
                    steerTorque = -steerTorque;
                }
                int scaledTorque = steerTorque * (256 - slideFactor) >> 8;
                int scaledCentering = centering * (256 - slideFactor) >> 8;

                // Computer cars weigh the body-heading error twice and the travel error once, then
                // divide by 4. A travel error of 400 and a body error of 200 give (400+400)>>2 =
                // 200, doubled in slot 3.
                if (!active2) {
                    int targetHeading = this.aiHeading;
                    int travelAngle = travelHeading >> 8;
                    int trackDelta = this.aiHeading - travelAngle;
                    if (trackDelta <= 32768) {
                        if (trackDelta < -32768) {
                            targetHeading += 65536;
                        }
                    } else {
                        targetHeading -= 65536;
                    }
                    lookup[2] = 0;
                    selectRival();
                    int travelError = targetHeading + smoothValue(dt, lookup[2]) - travelAngle;
                    heading2 &= 0xffffff;
                    int bodyTarget = this.aiHeading;
                    int bodyDelta = this.aiHeading - (heading2 >> 8);
                    if (bodyDelta <= 32768) {
                        if (bodyDelta < -32768) {
                            bodyTarget += 65536;
                        }
                    } else {
                        bodyTarget -= 65536;
                    }
                    int steerRate = travelError + (bodyTarget - (heading2 >> 8) << 1) >> 2;
                    switch (paletteSlot) {
                        case 3:
                            steerRate <<= 1;
                            break;
                        default:
                            break;
                    }
                    int target = 0 + steerRate;
                    speed -= target;
                    int restore = target;
                    speed = speed * expFixed(-dt * 400) >> 16;
                    speed += restore;
                } else if (!game.autoSteer) {
                    // Divides by dt, so dt must be non-zero here. Unless the 1-bit pair is held,
                    // speeds under 4096 scale the rate by colorCode/4096, which halves it at 2048.
                    int targetRate = (scaledTorque << 8) / dt + (scaledCentering * 25 >> 8) - (appearanceIndex2 * 12 >> 6);
                    int forwardSpeed = this.colorCode;
                    if ((game.eventFlags & 1) != 1 && (game.eventFlags & 0x40000) != 262144 && forwardSpeed < 4096) {
                        targetRate = targetRate * forwardSpeed >> 12;
                    }
                    speed -= targetRate;
                    speed = speed * expFixed(-dt * 550) >> 16;
                    speed += targetRate;
                } else {
                    int diff = bodyHeading - travelHeading;
                    if (diff <= 8388608) {
                        if (diff < -8388608) {
                            diff += 16777216;
                        }
                    } else {
                        diff -= 16777216;
                    }
                    // With the cursor shown, the rate comes straight from the heading gap plus the
                    // steering position. Its decay is weakened by slideFactor.
                    int targetRate = (-(diff + appearanceIndex2 * 650) >> 8) * 30 >> 8;
                    speed -= targetRate;
                    int restore = targetRate;
                    int decay = -dt * (350 * (256 - slideFactor) >> 8);
                    speed = speed * expFixed(decay) >> 16;
                    speed += restore;
                }

                if (active2 && ((game.eventFlags & 2) == 2 || (game.eventFlags & 0x1000000) == 16777216)) {
                    // Braking takes dt*(4+aiSkillA) along cosYaw and childCount, shifted by 14
                    // bits.
                    int brake = dt * (4 + aiSkillA);
                    velX -= cosYaw * brake >> 14;
                    componentCount -= childCount * brake >> 14;
                } else {
                    int dirSin = -sinFixed(travelHeading >> 8);
                    int dirCos = -cosFixed(travelHeading >> 8);
                    int forwardSpeed = dirSin * velX + dirCos * componentCount >> 14;
                    this.colorCode = forwardSpeed;
                    int topSpeed = this.baseSpeed;
                    if (!active2) {
                        topSpeed = getTopSpeed(dt);
                    }
                    // Top speed shrinks with the heading gap and with damage, then is clamped to
                    // 1000..16000. topSpeed 8000, gap 8192 and damage 100 give 8000 - 3593 - 200 =
                    // 4207.
                    int limit = topSpeed - (Math.abs(headingDiff >> 8) * (topSpeed * 230 >> 8) >> 14) - damage * 2;
                    if (limit >= 1000) {
                        if (limit > 16000) {
                            limit = 16000;
                        }
                    } else {
                        limit = 1000;
                    }
                    // Below the limit, speed approaches it by the expFixed factor, and both
                    // components are rescaled by the same ratio so the direction stays the same.
                    // At or above it, dt*2 is taken off along the travel direction.
                    if (forwardSpeed < limit) {
                        int newSpeed = limit + (expFixed(-dt * brakeFactor) * (forwardSpeed - limit) >> 16);
                        velX = newSpeed * velX / forwardSpeed;
                        componentCount = newSpeed * componentCount / forwardSpeed;
                    } else {
                        int accel = dt * 2;
                        velX -= accel * dirSin >> 14;
                        componentCount -= dirCos * accel >> 14;
                    }
                }

                // Turn the velocity by the steering torque.
                int rotation = steerTorque * (256 - slideFactor) >> 8;
                int rotatedX = velX * cosFixed(rotation) + componentCount * sinFixed(rotation) >> 14;
                componentCount = -velX * sinFixed(rotation) + componentCount * cosFixed(rotation) >> 14;
                velX = rotatedX;
                return;
            }
            crashed = false;
        }
    }

    public void render() {
        if (0 != 0 && !finished && 0 != 0 && game.viewMode >= 0) {
            transform.setIdentity();
            transform.postTranslate(renderX * 0.00390625F, renderY * 0.00390625F, renderZ * 0.00390625F);
            transform.postRotate(heading * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
            transform.postRotate(pitch * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
            transform.postRotate(dirCount * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
            if (this.audioOutput.meshes[chargeLevel] != null) {
                this.audioOutput.render(chargeLevel, transform, active2, active, false);
            }
            applyTransform();
        }
        // The scale 0.00390625 is 1/256 and converts 8-bit fixed positions to floats. The rotation
        // factor is 360/16777216 and converts 24-bit angles to degrees.
        if (!finished && !airborne3) {
            boolean hasBodyTransform = false;
            if (active2 && game.loadStage == 1) {
                // bodyTransform now refers to the same object as game.cameraTransform, so the translate
                // and rotate below change that transform in place.
                bodyTransform = game.cameraTransform;
                bodyTransform.postTranslate(0.0F, -1.9140625F, 0.0F);
                hasBodyTransform = true;
                bodyTransform.postRotate(deltaV * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
            }
            int viewSin = -sinFixed(game.bonusCount >> 8);
            int viewCos = -cosFixed(game.bonusCount >> 8);
            // Nothing is drawn when the car lies far enough behind the camera along the view
            // direction from chaseTimer, or when distToTarget is 25000 or more.
            behindLine = (posX - game.cameraX) * viewSin + (posY - game.cameraZ) * viewCos < -25165824;
            if (!behindLine && distToTarget < 25000) {
                ageFrames = 0;
                if (0 != 0) {
                    placeWheels(nearestIndex);
                    gravity = 0;
                    altitude = wheels[0].rawAltitude >> 8;
                    groundY = altitude;
                    contactStrength = 0;
                    applyTransform();
                }
                if (this.audioOutput.meshes[chargeLevel] != null) {
                    if (active2 && hasBodyTransform) {
                        this.audioOutput.render(chargeLevel, bodyTransform, active2, active, hasBodyTransform);
                    } else {
                        this.audioOutput.render(chargeLevel, transform, active2, active, hasBodyTransform);
                    }
                    if (0 != 0) {
                        this.audioOutput.renderSiren(transform, lightIntensity, lightRange);
                    }
                    // Every one of the twenty slots must hold a particle actor, since each is read
                    // even when its life is zero.
                    for (int slot = 0; slot < 20; slot++) {
                        if (particles[slot].life > 0) {
                            // Particles shrink as their lifetime grows.
                            int scale = 65535 - ((particles[slot].life << 16) * 33 >> 16) + 32767;
                            // Kind 4 particles rise by 150 in y every drawn frame.
                            if (particles[slot].componentCount == 4) {
                                particles[slot].pitch += 150;
                            }
                            Actor renderer = this.audioOutput;
                            int kind = particles[slot].componentCount;
                            float x = particles[slot].childCount * 0.00390625F;
                            float y = particles[slot].pitch * 0.00390625F;
                            float z = particles[slot].offsetZ * 0.00390625F;
                            // The renderer's one bodyTransform is reset and reused for each
                            // particle. Kinds 1 and 3 are positioned but not drawn.
                            renderer.bodyTransform.setIdentity();
                            renderer.bodyTransform.postTranslate(x, y, z);
                            Transform particleTransform = renderer.bodyTransform;
                            float size = (scale >> 16) + 0.5F;
                            particleTransform.postScale(size, size, size);
                            if (kind != 2) {
                                if (kind != 1 && kind != 3) {
                                    if (kind != 4) {
                                        renderer.game.graphics3D.render(renderer.game.effectSprites[renderer.animFrame], renderer.bodyTransform);
                                    } else {
                                        renderer.game.graphics3D.render(renderer.game.playerSprite, renderer.bodyTransform);
                                    }
                                }
                            } else {
                                renderer.game.graphics3D.render(renderer.game.opponentSprite, renderer.bodyTransform);
                            }
                        }
                    }
                }
            }
        }
    }

    private void updateSegmentOffset() {
        if (0 != 0 && !game.level.ended) {
            int idx = trackPoints[nearestIndex * 5 + 4];
            if (idx < 0) {
                idx = -idx - 1;
            }
            alpha = idx - game.cars[0].nearestIndex;
            int angle = -game.vertices[idx * 5 + 2] >> 8;
            int dx = posX - (game.vertices[idx * 5 + 0] << 4);
            int dy = posY - (game.vertices[idx * 5 + 1] << 4);
            crossTrackDist = dx * (-sinSmall(angle) >> 4) - dy * (-cosSmall(angle) >> 4) >> 10;
            distance2 = 0;
        } else {
            alpha = nearestIndex - game.cars[0].nearestIndex;
        }
        // Wraps the index gap into about half a lap either way. With 200 segments, a gap of 190
        // becomes -10 and one of -150 becomes 50.
        if (alpha <= segmentCount >> 1) {
            if (alpha < -segmentCount >> 1) {
                alpha += segmentCount;
                return;
            }
        } else {
            alpha -= segmentCount;
        }
    }

    private void advanceSegment(int limit) {
        int steps = 0;
        int next;
        int dx;
        int dy;
        // The loop advances at most one point per call, because a second pass always breaks. On
        // exit dx, dy, alongDist and the direction describe the segment that starts at
        // nearestIndex. next is held at segmentCount - 2.
        while (true) {
            next = nearestIndex + 1;
            if (next >= segmentCount - 1) {
                next = segmentCount - 2;
            }
            dx = posX - (trackPoints[next * 5 + 0] << 4);
            dy = posY - (trackPoints[next * 5 + 1] << 4);
            aiHeading = trackPoints[nearestIndex * 5 + 2] & 0xffff;
            dirX = -sinSmall(-aiHeading >> 8) >> 4;
            raceStarted = -cosSmall(-aiHeading >> 8) >> 4;
            alongDist = dx * raceStarted + dy * dirX;
            if (alongDist < 0 || steps > 0) {
                break;
            }
            nearestIndex = next;
            steps++;
            // Each advance onto one of the last eight points in game mode 1, while the session has
            // not ended, adds one to boneCount.
            if (next >= segmentCount - 8 && game.gameState == 1 && 0 == 0 && 0 == 0 && !game.level.ended) {
                boneCount++;
            }
        }
        // The cross product gives the signed sideways offset from the segment line.
        pitchRate = dx * dirX - dy * raceStarted >> 10;
        crossTrackDist = pitchRate;
        if (0 == 0) {
            // neighborIndices refers to trackPoints only while this call runs and is cleared at
            // its end.
            this.neighborIndices = trackPoints;
        }
        int curDx = posX - (trackPoints[nearestIndex * 5 + 0] << 4);
        int curDy = posY - (trackPoints[nearestIndex * 5 + 1] << 4);
        int curAlong = curDx * raceStarted + curDy * dirX;
        // Progress is scaled so that 16384 means the next point: when the car sits halfway,
        // curAlong 524288 over segLen 1024 gives 8192.
        int segLen = -alongDist + curAlong >> 10;
        if (segLen != 0) {
            distance2 = (curAlong << 4) / segLen;
        } else {
            distance2 = 0;
        }
        if (!active2) {
            if (this.neighborIndices != null) {
                short[] points = this.neighborIndices;
                // Aim at a point further along the track, the faster the further.
                int lookAhead = 3072 + (colorCode * 130 >> 8);
                // 4096 counts as one segment: colorCode 4096 gives 3072 + 2080 = 5152, so one
                // whole segment plus a fraction of 1056. Both ends wrap past the lap end.
                int aheadSegments = lookAhead >> 12;
                int aheadFrac = lookAhead - (aheadSegments << 12);
                if (aheadSegments < 0) {
                    aheadFrac = 0;
                    aheadSegments = 0;
                }
                int from = nearestIndex + aheadSegments;
                int to = nearestIndex + 1 + aheadSegments;
                if (from >= segmentCount) {
                    from -= segmentCount;
                }
                if (to >= segmentCount) {
                    to -= segmentCount;
                }
                int fracAlong = aheadFrac * (-alongDist + curAlong >> 12);
                int span = -alongDist + curAlong >> 10;
                int t;
                if (span != 0) {
                    t = (curAlong + fracAlong << 4) / span;
                } else {
                    t = 0;
                }
                int fromX = points[from * 5 + 0] << 4;
                int fromY = points[from * 5 + 1] << 4;
                // The target is interpolated between the two lookahead points by t/16384.
                // aiHeading then points from the car toward it.
                int targetX = fromX + (((points[to * 5 + 0] << 4) - fromX) * t >> 14);
                int targetY = fromY + (((points[to * 5 + 1] << 4) - fromY) * t >> 14);
                aiHeading = approxAngle(-(posY - targetY) << 8, posX - targetX << 8) >> 8;
                int ahead = next + 10;
                if (ahead >= segmentCount) {
                    ahead -= segmentCount;
                }
                // The heading change from the current point to ten points ahead is masked to 16
                // bits. Values over a half turn become negative, which gives a signed difference.
                MedianPilotNeckTwistRoot = (points[nearestIndex * 5 + 2] & 0xffff) - (points[ahead * 5 + 2] & 0xffff) & 0xffff;
                if (MedianPilotNeckTwistRoot <= 32768) {
                    if (MedianPilotNeckTwistRoot < -32768) {
                        MedianPilotNeckTwistRoot += 65536;
                    }
                } else {
                    MedianPilotNeckTwistRoot -= 65536;
                }
            }
        } else {
            // The player's car passes the point to setWheelAngle instead of steering toward a
            // target.
            setWheelAngle(nearestIndex, true);
        }
        if (0 == 0) {
            this.neighborIndices = null;
        }
    }

    /**
     * Mirrors advanceSegment for backward travel. Point headings are turned by a half turn
     * (32768), and the walk stops at point 1 without updating any other field.
     */
    private void retreatSegment() {
        int steps = 0;
        int prev;
        int dx;
        int dy;
        while (true) {
            prev = nearestIndex - 1;
            if (prev <= 0) {
                return;
            }
            dx = posX - (trackPoints[prev * 5 + 0] << 4);
            dy = posY - (trackPoints[prev * 5 + 1] << 4);
            aiHeading = trackPoints[prev * 5 + 2] + 32768 & 0xffff;
            dirX = -sinSmall(-aiHeading >> 8) >> 4;
            raceStarted = -cosSmall(-aiHeading >> 8) >> 4;
            alongDist = dx * raceStarted + dy * dirX;
            if (alongDist < 0 || steps > 0) {
                break;
            }
            nearestIndex = prev;
            steps++;
            // Stepping back onto the last point while the session runs takes one from boneCount.
            if (prev == segmentCount - 1 && !game.level.ended) {
                boneCount--;
            }
        }
        pitchRate = dx * dirX - dy * raceStarted >> 10;
        crossTrackDist = pitchRate;
        int curDx = posX - (trackPoints[nearestIndex * 5 + 0] << 4);
        int curDy = posY - (trackPoints[nearestIndex * 5 + 1] << 4);
        int curAlong = curDx * raceStarted + curDy * dirX;
        distance2 = (curAlong << 4) / (-alongDist + curAlong >> 10);
        if (!active2) {
            // The lookahead, decayTimer*130/256, reaches backward by its whole segments of 4096.
            // The remainder is the fraction, and both indices wrap below zero.
            int lookAhead = decayTimer * 130 >> 8;
            int aheadSegments = lookAhead >> 12;
            int aheadFrac = lookAhead - (aheadSegments << 12);
            if (aheadSegments < 0) {
                aheadSegments = 0;
                aheadFrac = 0;
            }
            int from = nearestIndex - 1 - aheadSegments;
            int to = nearestIndex - 2 - aheadSegments;
            if (from < 0) {
                from += segmentCount;
            }
            if (to < 0) {
                to += segmentCount;
            }
            aiHeading = trackPoints[from * 5 + 2] + 32768 & 0xffff;
            int nextHeading = trackPoints[to * 5 + 2] + 32768 & 0xffff;
            // nextHeading is unwrapped to within a half turn of aiHeading, so the interpolation by
            // t/16384 turns the short way.
            if (nextHeading - aiHeading > 32768) {
                nextHeading -= 65536;
            }
            if (nextHeading - aiHeading < -32768) {
                nextHeading += 65536;
            }
            int behind = prev - 10;
            int t = (curAlong + (aheadFrac * (-alongDist + curAlong) >> 12) << 4) / (-alongDist + curAlong >> 10);
            aiHeading += (nextHeading - aiHeading) * t >> 14;
            if (behind < 0) {
                behind += segmentCount;
            }
            // Same signed heading difference as in advanceSegment, but taken against the point ten
            // behind prev.
            MedianPilotNeckTwistRoot = (trackPoints[nearestIndex * 5 + 2] & 0xffff) - (trackPoints[behind * 5 + 2] & 0xffff) & 0xffff;
            if (MedianPilotNeckTwistRoot <= 32768) {
                if (MedianPilotNeckTwistRoot < -32768) {
                    MedianPilotNeckTwistRoot += 65536;
                }
            } else {
                MedianPilotNeckTwistRoot -= 65536;
            }
        } else {
            setWheelAngle(prev, false);
        }
    }
}
