package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Actor implements Runnable {

    private static final Object lock = new Object();
    private static MIDlet midlet;
    private static String statusText = "";
    private static byte[] buffer;
    public static boolean running;

    static short[] shortBuffer;

    static int[] cosTable;

    private byte[] bytes;
    private int[] scratch;
    private Player player;
    private CompositingMode compositingMode;
    private VertexBuffer vertexBuffer;
    private float[] floats;
    private float[][] floatRows;
    private Mesh bodyMesh2;
    private int[] bodyIndices;
    private Mesh headMesh;
    private int[] headIndices;
    private int[] limbIndices;
    private Appearance[] appearances;
    private int baseY;
    private int gravity;
    private int pathCounter;
    private int cells;
    private int counts;
    private int grid;
    private int pauses;
    private int misses;
    private Transform transform;
    private int bonus2;
    private int moveState;
    private int delay;
    private int heading;
    private int bufferSize;
    public short carType;
    public int contactCount;
    public Actor[] children;
    public int green;
    public int count;
    public int direction;
    public int maxSpeed;
    public int sectorY;
    public boolean active;
    public short attachedTo;
    public int[] bonuses;
    public int codeCount;
    public boolean finished;
    public Mesh[] meshes;
    public int[][] grid2;
    public int[] fixedMatrix;
    public Actor activeActor;
    public char[] chars;
    public boolean dirty;
    public char[] nameChars;
    public int baseIndex;
    public boolean failed;
    public Actor owner;
    public short[] deltas;
    public int deltaCount;
    public char[] charBuffer;
    public int count2;
    public int[] bestCosts;
    public int posX;
    public boolean active2;
    public int angularVelocity;
    public int cursor;
    public String label;
    public boolean active3;
    public int jumpHeight;
    public int blue;
    public int elapsed;
    public short[] data;
    public int cameraX;
    public int[][] bestScores;
    public int velX;
    public char[][][] glyphs;
    public int velY;
    public char[][] fontChars;
    public int lineStep;
    public int holdTimer;
    public int tableOffset;
    public int flashTimer;
    public int accelX;
    public int accelY;
    public String caption;
    public int boundary;
    public int angle;
    public int posZ;
    public int horizon;
    public int ammoCount;
    public int kind;
    public int accelZ;
    public int alpha;
    public int bitMask;
    public int bonus;
    public int bitTemp;
    Car car;
    Transform transform2;

    public Actor(Car car, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6) {
        this.grid2 = new int[6][5];
        this.chars = new char[15];
        this.nameChars = new char[9];
        this.charBuffer = new char[9];
        this.bodyIndices = new int[4];
        this.headIndices = new int[4];
        this.limbIndices = new int[4];
        this.scratch = new int[4];
        this.bestCosts = new int[4];
        this.fixedMatrix = new int[16];
        this.bestScores = new int[16][5];
        this.glyphs = new char[16][5][9];
        this.bonuses = new int[5];
        this.fontChars = new char[5][9];
        this.car = car;
        this.car.initStates();
        this.car.lastKey = new int[6];
        this.car.amounts = new int[6 * this.car.carCount];
        this.car.rankTotals = new int[6];
        this.car.bestTimes = new int[this.car.carCount];
        this.car.rankTimes = new int[6];
        this.car.rankOrder = new int[6];
        this.car.edgeIndex = new int[this.car.carCount * 6];
        this.resetState();

    }

    public void initTables() {
        this.bonuses[0] = 250000;
        this.bonuses[1] = 200000;
        this.bonuses[2] = 150000;
        this.bonuses[3] = 100000;
        this.bonuses[4] = 50000;
        this.fontChars[0][0] = 'A';
        this.fontChars[0][1] = 'C';
        this.fontChars[0][2] = 'E';
        this.fontChars[1][0] = 'N';
        this.fontChars[1][1] = 'O';
        this.fontChars[1][2] = 'V';
        this.fontChars[1][3] = 'A';
        this.fontChars[2][0] = 'F';
        this.fontChars[2][1] = 'O';
        this.fontChars[2][2] = 'X';
        this.fontChars[3][0] = 'Z';
        this.fontChars[3][1] = 'E';
        this.fontChars[3][2] = 'T';
        this.fontChars[3][3] = 'A';
        this.fontChars[4][0] = 'O';
        this.fontChars[4][1] = 'R';
        this.fontChars[4][2] = 'B';
    }

    public void setVolume(int index, int level) {
        if (index == -1) {
            for (int j = 0; j < this.bestCosts.length; j++) {
                this.bestCosts[j] = level;
            }
        } else {
            this.bestCosts[index] = level;
        }

        if ((index == -1 || index == this.lineStep) && this.lineStep != -1) {
            try {
                ((VolumeControl) ((Controllable) this.player).getControl("VolumeControl"))
                        .setLevel(level);
            } catch (Exception ignore) {
            }
        }


    }

    public int findLevel(int index, int value) {
        for (int j = 0; j < 5; j++) {
            if (value < this.bestScores[index][j]) {
                return j;
            }
        }

        return -1;
    }

    public static byte[] loadResource(String path) {
        byte[] result = null;

        try {
            InputStream stream = path.getClass().getResourceAsStream(path);
            DataInputStream dataStream = new DataInputStream(stream);

            try {
                result = readFully(dataStream);
            } finally {
                dataStream.close();
            }

            return result;
        } catch (Exception ignore) {
            return result;
        }
    }

    int indexOfLimit(int value) {
        for (int index = 0; index < this.count2; ++index) {
            if (this.fixedMatrix[index] == value) {
                return index;
            }
        }
        return -1;
    }


    public void setEntries(int[] values) {
        for (int j = 0; j < 5; j++) {
            if (this.scratch[j] != values[j]) {
                this.scratch[j] = values[j];
            }
        }
    }

    int measureText(String s, int start, int length) {
        int end = start + length;
        int width = 0;

        for (int index = start; index < end; index++) {
            if (s.charAt(index) != '\u0001') {
                int fontIndex = 6 + (s.charAt(index) - '\u001f' << 3) + 4;
                if (fontIndex < this.posX) {
                    width += this.charBuffer[fontIndex] + 1;
                }
            }
        }

        return width;
    }

    private int measureTextVariant(String s, int start, int length, int charWidth) {
        int width = 0;
        int end = start + length;

        for (int index = start; index < end; index++) {
            // "$0" stands for a placeholder whose width comes from the layout table
            if (s.charAt(index) == '$' && index < end - 1 && s.charAt(index + 1) == '0') {
                ++index;
                width += (short) (this.car.layout[charWidth + 1] >> 16);
            } else {
                int fontIndex = 6 + (s.charAt(index) - '\u001f' << 3) + 4;
                if (fontIndex < this.posX) {
                    width += this.charBuffer[fontIndex] + 1;
                }
            }
        }

        return width;
    }

    private int measureMinWidth(String s, int start, int length) {
        int spaceIndex = this.car.indexOf(s, start, length, ' ');
        int index = this.car.indexOf(s, start, length, '\u0001');
        int newIndex = this.car.indexOf(s, start, length, '\n');
        index = index >= newIndex ? newIndex : index;
        return spaceIndex >= index ? (index >= newIndex ? newIndex : index) : spaceIndex;
    }

    static int fixedDivide(int a, int b) {
        int threePart = 3 * 2097152;
        int part1;
        int part2;
        int step1;
        int step2;
        if (b >> 16 != 0) {
            if (a < 0) {
                part1 = -a;
            } else {
                part1 = a;
            }

            if (b < 0) {
                part2 = 0;
                if (part1 - b >> 16 != 0) {
                    step1 = (b + part1) / (part1 - b >> 16);
                    step1 >>= 8;
                    step1 *= 8192;
                    part2 = threePart - step1;
                }
            } else {
                part2 = 0;
                if (b + part1 >> 16 != 0) {
                    step2 = (b - part1) / (b + part1 >> 16);
                    step2 >>= 8;
                    step2 *= 8192;
                    part2 = 2097152 - step2;
                }
            }

            if (a >= 0) {
                return part2;
            } else {
                return -part2;
            }
        } else if (a >> 16 != 0) {
            return a >= 0 ? 4194304 : -4194304;
        } else {
            return 0;
        }
    }


    int cubicInterpolate(int p0, int p1, int p2, int p3, int t) {
        int tSq = t * t >> 14;
        int tCu = tSq * t >> 14;
        return mulFixed(16384 - 3 * tSq + (tCu << 1), p1)
                + (mulFixed(t - (tSq << 1) + tCu, p1 - p0 + (p2 - p1)) >> 1)
                + (mulFixed(tCu - tSq, p2 - p1 + (p3 - p2)) >> 1)
                + mulFixed(-2 * tCu + 3 * tSq, p2);
    }

    static int sinFixed(int x) {
        return sinInterp(x + 16384);
    }

    int readOffset() {
        return (short) (this.car.layout[this.tableOffset] & '\uffff') + 2;
    }

    public int currentSpeed() {
        return (this.car.cars[0].edgeCount * 1000 >> 2 >> 8) * 572 >> 16;
    }

    public int readRgba() {
        return this.readUnsignedByte() << 16 | this.readUnsignedByte() << 8 |
                this.readUnsignedByte() | this.readUnsignedByte() << 24;
    }


    public int readArgb() {
        return 'ÿ' << 24 | this.readUnsignedByte() << 16
                | this.readUnsignedByte() << 8 | this.readUnsignedByte();
    }

    public int readInt() {
        int value = readIntLE(this.bytes, this.cursor);
        this.cursor += 4;
        return value;
    }

    public int readShort() {
        int value = readShortLE(this.bytes, this.cursor);
        this.cursor += 2;
        return value;
    }

    public int readBytes(byte[] target, int offset, int length) {
        System.arraycopy(this.bytes, this.cursor, target, offset, length);
        this.cursor += length;
        return length;
    }

    public int readUnsignedByte() {
        return this.bytes[this.cursor++] & 0xff;
    }

    public boolean readBoolean() {
        return this.readUnsignedByte() != 0;
    }

    public String readUtf() {
        int length = 0;

        while (this.bytes[this.cursor + length] != 0) {
            ++length;
        }

        String result;
        try {
            result = new String(this.bytes, this.cursor, length, "UTF-8");
        } catch (Exception e) {
            result = new String(this.bytes, this.cursor, length);
        }

        this.cursor += length + 1;
        return result;
    }


    private void clearProfile() {
        try {
            RecordStore.deleteRecordStore("FFF_profile");
        } catch (RecordStoreException ignore) {
        }

        this.resetState();
        System.err.println("Profile Cleared");
    }

    public void resetProfile() {
        try {
            RecordStore.deleteRecordStore("FFF_profile");
        } catch (RecordStoreNotFoundException ignore) {
        } catch (RecordStoreException ignore) {
            this.clearProfile();
        }

        this.saveProfile(false);
    }

    void releaseMesh() {
        if (this.charBuffer != null) {
            this.charBuffer = null;
        }

        if (this.tableOffset >= 0) {
            this.car.releaseChildren(this.tableOffset);
        }

        this.tableOffset = -1;
    }

    public void clearArrays() {
        this.fixedMatrix = null;
        this.children = null;
        this.bonuses = null;
        this.bestCosts = null;
        this.scratch = null;


        if (this.activeActor != null) {
            this.activeActor = null;
            this.activeActor = null;
        }

    }

    void setWhite(int r, int gVal, int bVal) {
        this.alpha = 255;
        this.green = 255;
        this.elapsed = 255;
        if (this.tableOffset >= 0) {
            this.findNearestEntry();
        }
    }

    void setColor(int color) {
        this.alpha = color >> 16 & 255;
        this.green = color >> 8 & 255;
        this.elapsed = color & 255;
        if (this.tableOffset >= 0) {
            this.findNearestEntry();
        }
    }

    public void setEntry(int index, int value) {
        if (index >= 0) {
            this.scratch[index] = value;
        }
    }

    public void resetState2() {
        for (int idx = 0; idx < 5; idx++) {
            this.scratch[idx] = -1;
        }

        this.scratch[0] = 10921638;
        this.flashTimer = 0;
        this.jumpHeight = 0;
    }

    private void updateTier() {
        int speed = this.currentSpeed();
        if (speed > 0 && speed < Car.frameTable[1]) {
            this.moveState = 1;
        } else if (speed > Car.frameTable[1] && speed < Car.frameTable[2]) {
            this.moveState = 2;
        } else if (speed > Car.frameTable[2] && speed < Car.frameTable[3]) {
            this.moveState = 3;
        } else if (speed > Car.frameTable[3] && speed < Car.frameTable[4]) {
            this.moveState = 4;
        } else if (speed > Car.frameTable[4] && speed < Car.frameTable[5]) {
            this.moveState = 5;
        } else if (speed <= Car.frameTable[5]) {
            this.moveState = 0;
        } else {
            this.moveState = 6;
        }

    }

    private int approachY(int step, int target) {
        if (this.misses >= target) {
            if (this.misses > target) {
                this.misses -= step << 1;
                if (this.misses < target) {
                    this.misses = target;
                }
            }
        } else {
            this.misses += step << 1;
            if (this.misses > target) {
                this.misses = target;
            }
        }

        return this.misses;
    }

    public int computeSpeed(int diff) {
        int result = this.maxSpeed;
        if (this.bonus2 < this.horizon) {
            if (this.direction <= 1) {
                if (this.direction < -1) {
                    result += (this.direction + 1) * 2000;
                    if (result < this.maxSpeed >> 2) {
                        result = this.maxSpeed >> 2;
                    }
                }
            } else {
                result += (this.direction - 1) * 2000;
                if (result > this.maxSpeed + (this.maxSpeed >> 2)) {
                    result = this.maxSpeed + (this.maxSpeed >> 2);
                }
            }

            if (this.direction > 0) {
                this.bonus2 += diff;
            }

            return result;
        } else {
            return result >> 1;
        }
    }

    private void setPhase(int idx, boolean flag) {
        if (!flag) {
            this.heading = this.data[idx * 5 + 2] + '耀' & '\uffff';
        } else {
            this.heading = this.data[idx * 5 + 2] & '\uffff';
        }
    }

    public float[] readVector3() {
        float[] values = new float[3];

        for (int i = 0; i < 3; i++) {
            values[i] = Float.intBitsToFloat(this.readInt());
        }

        return values;
    }

    public Transform readTransform() {
        float[] matrix = new float[16];

        for (int i = 0; i < 16; i++) {
            matrix[i] = Float.intBitsToFloat(this.readInt());
        }

        Transform transform = new Transform();
        transform.set(matrix);
        return transform;
    }

    static void loadColors(Car car) {
        int startIndex = car.readIndex(425);
        short tblLen = (short) (car.layout[426] >> 16);

        cosTable = new int[tblLen >> 2];

        for (int i = 0; i < tblLen >> 2; i++) {
            int val =
                    car.readChar(startIndex) |
                            car.readChar(startIndex) << 8 |
                            car.readChar(startIndex) << 16 |
                            car.readChar(startIndex) << 24;
            cosTable[i] = val;
        }

        car.showError(425);
    }

    static void loadShorts(Car car) {
        int startIndex = car.readIndex(434);
        short tblLen = (short) (car.layout[435] >> 16);

        shortBuffer = new short[tblLen >> 1];

        for (int i = 0; i < tblLen >> 1; i++) {
            short val = (short) (car.readChar(startIndex) | car.readChar(startIndex) << 8);
            shortBuffer[i] = val;
        }

        car.showError(434);
    }


    public static int readShortLE(byte[] arr, int offset) {
        return arr[offset] & 0xff | (arr[offset + 1] & 0xff) << 8;
    }

    public static int readIntLE(byte[] arr, int offset) {
        return arr[offset] & 0xff
                | (arr[offset + 1] & 0xff) << 8
                | (arr[offset + 2] & 0xff) << 16
                | (arr[offset + 3] & 0xff) << 24;
    }

    public static int readIntBE(byte[] arr, int offset) {
        return (arr[offset] & 255) << 24
                | (arr[offset + 1] & 255) << 16
                | (arr[offset + 2] & 255) << 8
                | arr[offset + 3] & 255;
    }

    public int readIntBEAt(byte[] arr, int offset) {
        return arr[offset] << 24
                | (arr[offset + 1] & 255) << 16
                | (arr[offset + 2] & 255) << 8
                | arr[offset + 3] & 255;
    }

    // Walks length-prefixed chunks until the wanted id or the IEND chunk is reached
    public static int findChunk(byte[] data, int start, int chunkId) {
        int offset = start;
        while (readIntAt4(data, offset) != chunkId) {
            int chunkSize = readIntBE(data, offset);
            if (readIntAt4(data, offset) != 1229278788) {
                offset = offset + chunkSize + 12;
            } else {
                offset = -1;
            }
            if (offset == -1) {
                break;
            }
        }
        return offset;
    }

    public boolean readFlag() {
        return this.readUnsignedByte() != 0;
    }

    private int readShortBEAt(byte[] data, int offset) {
        int byte1 = data[offset] << 8;
        int byte2 = data[offset + 1] & 255;
        return byte1 | byte2;
    }

    private static int readIntAt4(byte[] data, int offset) {
        return readIntBE(data, offset + 4);
    }

    static int sinLookup(int index) {
        return shortBuffer[index & 255];
    }

    static int cosLookup(int index) {
        return shortBuffer[index + 64 & 255];
    }

    static int sinInterp(int angle) {
        int integer = angle >> 8 & 255;
        int frac = angle & ~255;
        short a = shortBuffer[integer];
        short b = shortBuffer[1 + (angle >> 8) & 255];
        return a + ((b - a) * (angle - frac) >> 8);
    }

    static int cosInterp(int angle) {
        int negAngle = -angle;
        int integer = negAngle >> 8;
        int cosA = cosTable[integer];
        int cosB = cosTable[1 + (negAngle >> 8)];
        int frac = negAngle & ~255;
        return cosA + ((cosB - cosA) * (negAngle - frac) >> 8);
    }

    static int cosInterpFine(int angle) {
        int negAngle = -angle;
        int integer = negAngle >> 12;
        int cosA = cosTable[integer];
        int cosB = cosTable[1 + (negAngle >> 12)];
        int frac = negAngle & ~4095;
        return cosA + ((cosB - cosA) * (negAngle - frac) >> 12);
    }

    public static void setup(MIDlet midlet, String title) {
        Actor.midlet = midlet;
        statusText = title;
    }

    public void setData(short[] data, int count, int unused) {
        this.data = data;
        this.count = count;
    }

    private void setBonus(int bonus, int unused1, int unused2, int unused3) {
        this.bonus = bonus;
        this.alpha = -1;
    }

    private void configure(int bitTemp, int kind, boolean flag, int unused1, int unused2, int unused3,
                           String label, int tableOffset, String caption, int baseIndex) {
        this.bitTemp = bitTemp;
        this.kind = kind;
        this.caption = caption;
        this.baseIndex = baseIndex;
        this.label = label;
        this.tableOffset = tableOffset;
    }

    public void writeInt(byte[] target, int value, int offset) {
        target[offset] = (byte) (value >> 24);
        target[offset + 1] = (byte) (value >> 16);
        target[offset + 2] = (byte) (value >> 8);
        target[offset + 3] = (byte) value;
    }

    private void writeShort(byte[] target, int value, int offset) {
        target[offset] = (byte) (value >> 8);
        target[offset + 1] = (byte) value;
    }

    // Square root via the fast inverse square root approximation
    static float fastSqrt(float value) {
        float intBitsToFloat = Float.intBitsToFloat(1597463007 - (Float.floatToIntBits(value) >> 1));
        return intBitsToFloat * (1.5F - value * 0.5F * intBitsToFloat * intBitsToFloat) * value;
    }

    // Fast inverse square root approximation with one Newton step
    static float invSqrt(float value) {
        float intBitsToFloat = Float.intBitsToFloat(1597463007 - (Float.floatToIntBits(value) >> 1));
        return intBitsToFloat * (1.5F - value * 0.5F * intBitsToFloat * intBitsToFloat);
    }

    private static void addElement(Object element, Vector elements, Vector markers) {
        elements.addElement(element);
        markers.setSize(elements.size());
    }

    private static Object fetchElement(Vector elements, Vector markers, int index) {
        markers.setElementAt(lock, index);
        return elements.elementAt(index);
    }

    public static HttpConnection openConnection() throws IOException {
        String url = midlet.getAppProperty("UNITYENTRYPOINT").trim();
        return (HttpConnection) Connector.open(url);
    }

    private int mulFixed(int a, int b) {
        return (int) ((long) a * (long) b >> 14);
    }

    public Actor() {
    }

    Actor(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6) {
    }

    Actor(boolean flag) {
    }

    public Actor(boolean flag1, boolean flag2) {
    }

    public Actor(byte[] bytes, int cursor) {
        this.bytes = bytes;
        this.cursor = cursor;
    }

    public Actor(Car car, boolean flag1, boolean flag2, boolean flag3) {
        this.car = car;
    }

    Actor(Car car, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        this.car = car;
    }

    public Actor(boolean flag1, boolean flag2, boolean flag3) {
        this.resetMotion();
    }


    public Actor(boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        this.active2 = true;
    }

    public Actor(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this.data = new short[3];
        this.deltas = new short[3];
    }

    public Actor(int types, int amount, int boundary, Actor actor) {
        this.ammoCount = types;
        this.bitMask = amount;
        this.boundary = boundary;
        this.owner = actor;
        this.active = true;
    }

    void resetIndex() {
        this.tableOffset = -1;
        this.baseIndex = -1;
        this.alpha = 0;
        this.green = 0;
        this.elapsed = 0;
        this.deltaCount = 0;
    }

    public void resetMotion() {
        this.carType = -1;
        this.attachedTo = -1;
        this.posX = 0;
        this.count2 = 0;
        this.angularVelocity = 0;
        this.codeCount = 0;
        this.deltaCount = 0;
    }

    public void applyTransform() {
        this.transform.setIdentity();
        this.transform.postTranslate((float) this.posX * 0.00390625F,
                (float) this.cameraX * 0.00390625F,
                (float) this.posZ * 0.00390625F);
        this.transform.postRotate((float) this.angle * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
        this.transform.postRotate((float) this.kind * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
        this.transform.postRotate((float) this.holdTimer * 2.1457672E-5F, 0.0F, 0.0F, 1.0F);
    }

    public void initLevel(int i) {
        this.resetWheels(i);
        this.cameraX = this.children[0].posX >> 8;
        this.baseY = this.cameraX;
        this.contactCount = 0;
        this.kind = 0;
        this.holdTimer = 0;
        this.accelZ = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.velX = 0;
        this.velY = 0;
        this.lineStep = 0;
        this.pathCounter = 0;
        this.advance(100, 655);
        this.updatePhysics(100, 655);
        this.accelZ = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.velX = 0;
        this.velY = 0;
        this.lineStep = 0;
        this.baseY = this.cameraX;
        this.advance(100, 655);
        this.updatePhysics(100, 655);
        this.accelZ = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.velX = 0;
        this.velY = 0;
        this.lineStep = 0;
        this.flashTimer = 0;
    }

    public void setDefaults(int idx) {
        this.scratch[0] = 8324610;
        this.scratch[1] = -1;
        this.scratch[2] = -1;
        this.scratch[3] = -1;
    }

    public void setPalette(int level) {
        int value = this.delay = level & 15;
        this.activeActor.elapsed = value;
    }

    void applyVolume(boolean flag) {
        this.activeActor.setVolume(-1, this.car.pendingCount * 100 / 5);
    }
}
