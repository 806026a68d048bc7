package unnamed;
import com.ixtatec.wrc3d.WRC3D;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{

    public volatile int requestMode;
    public volatile boolean requestFinished;
    static final int lookupTable[];
    private static int connectionMode;
    private static WRC3D midlet;
    protected int[] intTable;
    protected Image[] images;
    protected byte[][] byteTables;
    protected Image[] extraImages;
    protected int volume;
    protected int idleTimer;
    private int currentIndex;
    private TriangleStripArray[] stripArrays;
    private VertexArray[] vertexArrays;
    private Appearance[] appearances;
    private TriangleStripArray stripArray;
    private int meshInts[];
    private short meshShorts[];
    private Mesh meshes[];
    private VertexBuffer[] vertexBuffers;
    private VertexBuffer vertexBuffer;
    private int pausedState;
    private int ghostCheckMask;
    private Entity unlockedList;
    private Entity progressList;
    private int language;
    private String texts[];
    private Entity ghostScreen;
    private Entity secondaryScreen;
    private Entity activeScreen;
    private boolean requestFailed;
    private short shortBuffer[];
    private Hashtable snapshots;
    public Entity primaryEntity;
    public boolean requestBusy;
    public int resultCode;
    public String resultLines[];
    public String requestData;
    public String requestExtra;
    public boolean connectionAvailable;
    public int retryCount;
    public boolean networkDisabled;
    float floatData[];
    boolean active;
    int unlockMask;
    int phase;
    int level;
    short shortTable[];
    byte rawData[];
    byte dataBuffer[];
    byte buffer[];
    Entity music;
    int keys;
    int dirtyFlags;
    int score;
    CompositingMode compositingMode;
    int gameMode;
    int yOffset;
    Entity currentTrack;
    int progress;
    int stageCount;
    byte byteData[];
    Entity racers[];
    Entity rivals[];
    int itemCount;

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
            float leftLength = Entity.sqrt(dx * dx + dy * dy + dz * dz);
            float dx2 = (positions[next * 3] - positions[prevBase]) * 0.03125F;
            float dy2 = (positions[next * 3 + 1] - positions[prevBase + 1]) * 0.03125F;
            float dz2 = (positions[next * 3 + 2] - positions[prevBase + 2]) * 0.03125F;
            // Both side lengths are added and then scaled by 128, which gives the average of the
            // two sides times 256. Using the average keeps V equal across the width of the road.
            float step = (leftLength + Entity.sqrt(dx2 * dx2 + dy2 * dy2 + dz2 * dz2)) * (128.0F * invScale);
            leftV = (short)(int)(step + coords[(prevRow << 1) + 1]);
            rightV = (short)(int)(step + coords[(prev << 1) + 1]);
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
            float invLength = Entity.invSqrt(dir[0] * dir[0] + dir[1] * dir[1]);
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
                out[outBase] = (short)(int)(vertex[0] * 32.0F);
                out[outBase + 1] = (short)(int)(vertex[1] * 32.0F);
                out[outBase + 2] = (short)(int)(vertex[2] * 32.0F);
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
                    float invLength = Entity.invSqrt(backNormal[0] * backNormal[0] + backNormal[1] * backNormal[1]);
                    backNormal[0] *= invLength;
                    backNormal[1] *= invLength;
                    float invLength2 = Entity.invSqrt(aheadNormal[0] * aheadNormal[0] + aheadNormal[1] * aheadNormal[1]);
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
                float invLength = 1.0F * Entity.invSqrt(normal[0] * normal[0] + normal[1] * normal[1]);
                int base = point * 5;
                // Scale the unit normal by the half width of the road at this point.
                normal[0] *= invLength * points[base + 3];
                normal[1] *= invLength * points[base + 3];
                if(!isLast)
                {
                    int sideBase = point * 6;
                    // Multiplying by 0.125 turns 1/256 into 1/32 units, which the same as >> 3 on
                    // the heights.
                    sides[sideBase] = (short)(int)((points[base] + normal[0]) * 0.125F);
                    sides[sideBase + 1] = (short)(int)((points[base + 1] + normal[1]) * 0.125F);
                    int heightIndex = base + 2;
                    sides[sideBase + 2] = (short)(points[heightIndex] >> 3);
                    sides[sideBase + 3] = (short)(int)((points[base] - normal[0]) * 0.125F);
                    sides[sideBase + 4] = (short)(int)((points[base + 1] - normal[1]) * 0.125F);
                    sides[sideBase + 5] = (short)(points[heightIndex] >> 3);
                } else
                {
                    // The last point is offset from the previous point's position, not its own.
                    // Its height also comes from the previous point.
                    int prevBase = (point - 1) * 5;
                    int sideBase = point * 6;
                    sides[sideBase] = (short)(int)((points[prevBase] + normal[0]) * 0.125F);
                    int prevY = prevBase + 1;
                    sides[sideBase + 1] = (short)(int)((points[prevY] + normal[1]) * 0.125F);
                    sides[sideBase + 2] = (short)(points[prevBase + 2] >> 3);
                    sides[sideBase + 3] = (short)(int)((points[prevBase] - normal[0]) * 0.125F);
                    sides[sideBase + 4] = (short)(int)((points[prevY] - normal[1]) * 0.125F);
                    sides[sideBase + 5] = (short)(points[prevBase + 2] >> 3);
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
        if(meshInts != null)
        {
            intCopy = new int[meshInts.length];
            System.arraycopy(meshInts, 0, intCopy, 0, intCopy.length);
        }
        snapshot[7] = intCopy;
        short shortCopy[] = null;
        if(meshShorts != null)
        {
            shortCopy = new short[meshShorts.length];
            System.arraycopy(meshShorts, 0, shortCopy, 0, shortCopy.length);
        }
        snapshot[8] = shortCopy;
        short sideData[] = sides;
        snapshot[9] = sideData;
        snapshot[10] = new Integer(count);
        snapshot[11] = points;
        snapshots.put(new Integer(key), ((Object) (snapshot)));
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
            loadStrings(texts, fileName, 353);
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
        Entity.applyLanguage(midlet, locale);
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
            music.stop();
            if(volume > 0)
                playSound(403);
            return;
        }
        catch(Exception ex)
        {
            return;
        }
    }

    private void startThread()
    {
        if(networkDisabled)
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
        if(networkDisabled)
            return false;
        // While a request is busy, the call does nothing and still reports success.
        if(!requestBusy)
        {
            // In connection modes 2 and 3 the extra string is required. Without it no request
            // starts.
            if(connectionMode == 2 || connectionMode == 3)
            {
                if(extra == null)
                    return false;
                requestExtra = new String(extra);
            }
            requestData = new String(data);
            try
            {
                requestMode = 0;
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
        if(networkDisabled)
            return true;
        requestFinished = false;
        requestFailed = false;
        if(!connectionAvailable)
        {
            requestFinished = false;
            requestFailed = true;
            return false;
        } else
        {
            requestMode = 3;
            // A round request allows up to 10 retries.
            retryCount = 10;
            startThread();
            return true;
        }
    }

    public final void enterMenu(boolean success)
    {
        if(networkDisabled)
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
                if(resultLines[index] != null)
                    resultLines[index] = transformString(resultLines[index]);
                index++;
            } while(true);
            requestFinished = true;
            idleTimer = 0;
        } else
        {
            requestFailed = true;
            resultCode = 0;
            requestFinished = false;
        }
    }

    public final void leaveMenu(boolean success)
    {
        if(networkDisabled)
            return;
        if(success)
        {
            requestFinished = true;
            idleTimer = 0;
        } else
        {
            requestFailed = true;
            resultCode = 0;
            requestFinished = false;
        }
    }

    public final void setRunState(boolean success, boolean cancelled)
    {
        if(networkDisabled)
            return;
        // A cancelled run marks the request failed and leaves requestFinished as it was.
        if(cancelled)
        {
            requestFailed = true;
            return;
        }
        if(success)
        {
            requestFinished = true;
            idleTimer = 0;
        } else
        {
            // A failed run still counts as finished, unlike enterMenu and leaveMenu.
            requestFinished = true;
        }
    }

    private void updateRace(int ticks)
    {
        if(gameMode == 5)
        {
            // In mode 5 the player is held to 90% of current speed, and every active rival is
            // stopped.
            racers[0].speedLimit = (int)(racers[0].speed * 0.9F);
            for(int index = 0; index < 4; index++)
            {
                if(rivals[index].state < 1)
                    continue;
                rivals[index].velocityX = 0;
                rivals[index].velocityY = 0;
                rivals[index].speed = 0;
                rivals[index].acceleration = 0;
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
            setPaused(true);
            break;

        case 4:
        case 20:
        case 21:
        case 22:
            setPaused(false);
            break;

        case 10:
            if(racers[0].alternate)
            {
                // This toggles bit 23 of the 24-bit packed value: subtracting, masking to 24 bits
                // and adding back flips it. It happens only on every second press.
                racers[0].packedValue -= 0x800000;
                racers[0].packedValue &= 0xffffff;
                racers[0].packedValue += 0x800000;
                racers[0].alternate = false;
                dirtyFlags |= 2;
            } else
            {
                racers[0].alternate = true;
            }
            break;

        default:
            break;
        }
    }

    private void updateCheckpoints()
    {
        unlockedList.lastEnabled = 0;
        int index = 1;
        progressList.lastEnabled = 0;
        unlockedList.items[0].enabled = true;
        // Item 0 is always enabled. Item i needs bit i-1 of unlockMask.
        for(; index < itemCount; index++)
            if((unlockMask & 1 << index - 1) != 0)
            {
                unlockedList.items[index].enabled = true;
                unlockedList.lastEnabled = index;
            } else
            {
                unlockedList.items[index].enabled = false;
            }

        progressList.items[0].enabled = true;
        for(int item = 1; item < itemCount; item++)
            if(progress < item || item >= itemCount)
            {
                progressList.items[item].enabled = false;
            } else
            {
                progressList.lastEnabled = item;
                progressList.items[item].enabled = true;
            }

    }

    // Bit 24 of the mask records whether the current track's ghost record was missing.
    private boolean checkGhostSave()
    {
        boolean missing = false;
        if(activeScreen == ghostScreen)
        {
            // The record store is searched only once per track. Bit trackId marks the track as
            // checked, so track ids must stay below 24.
            if((1 << currentTrack.trackId & ghostCheckMask) <= 0)
            {
                Entity primary = primaryEntity;
                int trackId = currentTrack.trackId;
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
                ghostCheckMask |= 1 << currentTrack.trackId;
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

}
