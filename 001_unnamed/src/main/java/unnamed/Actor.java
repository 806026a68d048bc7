package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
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

public final class Actor {
    // File identifier of an M3G (JSR 184) file
    public static final byte[] m3gSignature = new byte[] { -85, 74, 83, 82, 49, 56, 52, -69, 13, 10, 26, 10 };
    public static final byte[] attributeTable = new byte[] { -1, 23, 23, 23, 23, 24, 23, 23, 23, 24, 23, 26, 24, 23, 24, 24, 24, 25, 24, 23, 23, 23, 9, -1, 25, 23, 23 };
    private static final Object lock = new Object();
    public static String appName = "";
    public static MIDlet midlet;
    public static int[] angleTable;
    public static short[] sinTable;
    
    private byte[] data;
    private int contactX;
    private int contactY;
    private int contactZ;
    private int contactDepth;
    private int brakeForce;
    private int gripLevel;
    private int speed;
    private int health;
    private int baseSpeed;
    private int jumpCount;
    private int alpha;
    private int steerAngle;
    private int throttle;
    private boolean crashed;
    private boolean braking;
    private boolean airborne;
    private int landingTimer;
    private int skidTimer;
    private int groundY;
    private Actor owner;
    private int lapCount;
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
    public Mesh mesh;
    public int meshCount;
    public int rpm;
    public Transform localTransform;
    public int distance;
    public int gear;
    public int contactStrength;
    public int topSpeed;
    public int acceleration;
    public int handling;
    public int turnRate;
    public int segmentCount;
    public int width;
    public int depth;
    public int[][] grid;
    public int[] animValues;
    public boolean audioEnabled;
    public int colliderRadius;
    public RallyGameCanvas game;
    public short firstEdgeNode;
    public byte[][] chunks;
    public char[] nameChars;
    public int coinCount2;
    public short difficulty;
    public Actor audioOutput;
    public Actor[] children;
    public char[] textChars;
    public int pitch;
    public Actor nextNode;
    public int[] colorTable;
    public String[] labels;
    public int[] values;
    public Actor[] nodes;
    public short[] trackPoints;
    public Mesh[] meshes;
    public int mode;
    public int state;
    public int[] offsets;
    public char[] inputChars;
    public short[] neighborIndices;
    public Player player;
    public Image image;
    public int[] frames;
    public int childCount;
    public Object userData;
    public String[] names;
    public Actor[] children3;
    public int currentFrame;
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
    public int offset;
    public int activeFace;
    public float[][] positions;
    public float[][] texCoords;
    public int texCoordCount;
    public float[] scale;
    public int yaw;
    public float[][] colors;
    public int steer;
    public int[][] costTable;
    public Mesh shadowMesh;
    public int velX;
    public char[][][] pages;
    public Mesh wheelMesh;
    public int velY;
    public Mesh bodyMesh;
    public int turnSpeed;
    public int[] caps;
    public int cosYaw;
    public char[][] labels2;
    public Appearance[] appearances;
    public int sinYaw;
    public boolean finished;
    public int gForce;
    public int distance2;
    public int targetX;
    public int targetY;
    public int targetZ;
    public int roll;
    public int tilt;
    public int bounce;
    public int suspension;
    public int accelRate;
    public int lateralSpeed;
    public int forwardSpeed;
    public boolean onGround;
    public int lapStart;
    public int lapBest;
    public int sampleCount;
    public int rank;
    public int score;
    public int damage;
    public int paletteSlot;
    public int combo;
    public boolean playerControlled;
    public int wheelSpin;
    public int engineSound;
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
    public int driftAngle;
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
    
    private static void writeInt(final byte[] buf, final int value, final int offset) {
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
    
    private void applyTransform() {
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
        this.spawnEffect(2, 250, this.posX + (this.children[side].velX + jitterX >> 8) >> 1, this.posY - (this.children[side].heading2 + jitterY >> 8) >> 1, (this.children[side].colorGreen >> 8) + 15);
    }
    
    public void resetForStage(final int stage) {
        this.setupWheels(stage);
        this.groundY = (this.altitude = this.children[0].colorGreen >> 8);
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
    
    public void deleteProfileAndReset() {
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
                is.readLong();
                is.readInt();
                is.readUTF();
                is.readInt();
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
        this.audioOutput.setVolume(-1, this.game.alarmLevel * 100 / 5);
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
    
    private static int readSignedInt(final byte[] data, final int pos) {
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
        return (short)((this.game.spriteData[this.currentFrame + 0] & 0xFFFF) >> 0) + 2;
    }
    
    private int splineCenter(final int p0, final int p1, final int p2, final int p3, final int t) {
        final int tSquared = scaleShift14(t, t);
        final int cubic = p3 - p2 - p0 + p1;
        return scaleLong(scaleLong(cubic, t), tSquared) + scaleLong(p0 - p1 - cubic, tSquared) + scaleLong(p2 - p0, t) + p1;
    }
    
    private int splineSegment(final int p0, final int p1, final int p2, final int p3, final int t) {
        final int tSquared = scaleShift14(t, t);
        final int tCubed = scaleShift14(tSquared, t);
        return scaleLong(2 * tCubed - 3 * tSquared + 16384, p1) + (scaleLong(tCubed - 2 * tSquared + t, p1 - p0 + (p2 - p1)) >> 1) + (scaleLong(tCubed - tSquared, p2 - p1 + (p3 - p2)) >> 1) + scaleLong(-2 * tCubed + 3 * tSquared, p2);
    }
    
    private int findLineBreak(final String text, final int start, final int end) {
        final int space = RallyGameCanvas.indexOfChar(text, start, end, ' ');
        final int marker = RallyGameCanvas.indexOfChar(text, start, end, '\u0001');
        final int newline = RallyGameCanvas.indexOfChar(text, start, end, '\n');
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
        switch (this.game.session.mode) {
            case 0:
            case 7: {
                if (this.waypointIndex < this.game.indexCount) {
                    final int dx = this.game.indexBuffer2[this.waypointIndex * 3 + 0] - this.posX;
                    final int dy = this.game.indexBuffer2[this.waypointIndex * 3 + 1] - this.posY;
                    final int dist = Math.abs(dx) + Math.abs(dy);
                    int minAxis;
                    if (this.game.session.mode == 0) {
                        minAxis = ((Math.abs(dx) >= Math.abs(dy)) ? Math.abs(dy) : Math.abs(dx));
                    }
                    else {
                        minAxis = ((Math.abs(dx) < Math.abs(dy)) ? Math.abs(dx) : Math.abs(dy));
                    }
                    if (dist - (minAxis >> 1) < 6400) {
                        if (this.active2) {
                            if (this.game.session.mode == 0) {
                                this.game.collectCurrent();
                            }
                            else {
                                this.game.tick();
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
        if (band > 0 && band < RallyGameCanvas.colorTable[1]) {
            this.sampleCount = 1;
        }else if (band > RallyGameCanvas.colorTable[1] && band < RallyGameCanvas.colorTable[2]) {
            this.sampleCount = 2;
        }else if (band > RallyGameCanvas.colorTable[2] && band < RallyGameCanvas.colorTable[3]) {
            this.sampleCount = 3;
        }else if (band > RallyGameCanvas.colorTable[3] && band < RallyGameCanvas.colorTable[4]) {
            this.sampleCount = 4;
        }else if (band > RallyGameCanvas.colorTable[4] && band < RallyGameCanvas.colorTable[5]) {
            this.sampleCount = 5;
        }else if (band <= RallyGameCanvas.colorTable[5]) {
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
    
    public Actor(final RallyGameCanvas game, final boolean a, final boolean b, final boolean c, final boolean d, final boolean e) {
        this.game = game;
    }
    
    public Actor(final RallyGameCanvas game, final boolean a, final boolean b, final boolean c, final boolean d) {
        this.game = game;
    }
    
    public Actor(final boolean a, final boolean b) {
        this.audioEnabled = true;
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
}
