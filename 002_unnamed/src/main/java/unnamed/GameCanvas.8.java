package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Mesh;

public final class GameCanvas extends Canvas implements Runnable
{
    protected int[] layout;
    protected byte[][] rawData;
    protected Image[] images2;
    private Mesh[] meshList;
    private short[] edgeIndices;
    private int entryCount;
    private short[] entryIds;
    private int[] entryColors;
    byte[] byteArrayT;
    int bodyLength;
    int clipWidth;
    int clipHeight;
    Entity level;
    Entity activeNode;
    boolean dirty;
    private int baseRadius;
    short vertices[];
    private int boundingBoxes[];
    private int boundingBoxCount;    
    private int spawnX;
    private int secondVertexCount;
    private short[] secondVertices;
    private int averageEdgeLength;  
    private int[] colorValues;
    private int[] entryDistances;
    private int extraCount;
    private int primaryCount;
    private int variant;
    private Random random;
    private byte[] extraCounts;
    private byte[] primaryCounts;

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
        this.releaseImage(index);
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
        this.baseRadius = (int)Entity.sqrt((float)(radiusX * radiusX + radiusY * radiusY));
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
            this.releaseImage(boxIndex);
        }
    }
    
    private void loadEntries(int index) {
        this.entryCount = 0;
        this.extraCount = 0;
        this.primaryCount = 0;
        if (index != -1) {
            this.primaryCount = this.readShort(this.readIndex(index));
            this.releaseImage(index);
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
        this.variant = this.random.nextInt() & 0x3;
        if (this.variant > 2) {
            this.variant = 2;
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
            this.primaryCount = this.primaryCounts[this.level.buildCount];
            this.extraCount = this.extraCounts[this.level.buildCount];
            // This consumes the trailing short after the records before the resource is released.
            this.readShort(arrayIndex);
            this.releaseImage(index);
        }
        this.colorValues = new int[1];
        for (int i = 0; i < 1; ++i) {
            this.colorValues[i] = -1;
        }
        this.entryDistances = new int[this.entryCount];
    }
}
