package unnamed;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class GameCanvas extends Canvas implements Runnable
{
    volatile int pendingState;
    protected int[] layout;
    protected Image[] images;
    protected byte[][] rawData;
    protected Image[] images2;
    protected int pendingCount;
    protected String statusText;
    private Actor[] pageSlots;
    private int counter;
    private int pageWidth;
    private int pageHeight;
    private TriangleStripArray[] stripArrays;
    private VertexArray[] vertexArrays;
    private Appearance[] appearances;
    private TriangleStripArray stripArray;
    private int[] appearanceIndex;
    private short[] sourceFlags;
    private short[] cellFlags;
    private PolygonMode polygonMode;
    private CompositingMode blendDecal;
    private Camera camera;
    private boolean animating;
    private Mesh[] meshes2;
    private VertexBuffer[] vertexBuffers;
    private VertexBuffer vertexBuffer;
    private int dataSize;
    private Actor animFallback;
    private Actor optionsMenu;
    private Actor[] animSlots;
    private Actor animHead;
    private Actor[] meshSlots;
    private Actor creditsMenu;
    private Actor[] helpSlots;
    private Actor helpMenu;
    private Actor[] jointSlots;
    private Actor activeSprite;
    private Actor[] lightSlots;
    private Actor letterGrid;
    private Actor[] cameraSlots;
    private Actor cameraHead;
    private Actor[] confirmSlots;
    private Actor confirmPage;
    private Actor[] nodeSlots;
    private Actor nodeHead;
    private Actor[] frameSlots;
    private Actor frameHead;
    private Actor[] linkSlots;
    private Actor linkHead;
    private Actor[] carSlots;
    private Actor carMenu;
    private Actor[] effectSlots;
    private Actor confirmPanel;
    private Actor[] characterSlots;
    private String[] strings2;
    private String[] labels;
    private Actor[] screenSlots;
    private Actor menuScreen;
    private Actor gameMode;
    private Actor[] actorSlots;
    private Actor actorHead;
    private Actor[] menuSlots;
    private Actor menuHead;
    private Actor[] itemSlots;
    private Actor introScreen;
    private Actor[] modelSlots;
    private Actor characterGrid;
    private Actor[] backSlots;
    private Actor backMenu;
    private int glyphIndex;
    private char glyphChar;
    private int charIndex;
    private boolean cancelPending;
    private int lastKey2;
    private char currentChar;
    private int charPos;
    private boolean textMode;
    private short[] shortBuffer;
    private Hashtable cache;
    public boolean allowTransition;
    public boolean finished2;
    int cursorX;
    int frameCounter;
    int lastOption;
    int finished;
    Actor activeNode;
    int bodyLength;
    int clipWidth;
    int clipHeight;
    boolean dirty;
    boolean ready2;
    int stateFlags;
    int gameState;
    Actor animHolder;
    int checkpoint2;
    int[] bestTimes;
    int[] lastKey;
    int[] edgeIndex;
    int cursor;
    int lastTick;
    int buildCount;
    int carCount;
    /**
     * For each group, slots are cleared up to the head's size before the head is nulled, because
     * that size is needed for the loop. The slot arrays themselves are kept for reuse.
     */
    private void clearCaches()
    {
        if(backSlots != null &&  backMenu != null)
        {
            for (int i = 0;i < backMenu.size;i++)
            {
                backSlots[i] = null;
            }
        }
        backMenu = null;
        if(frameSlots != null &&  frameHead != null)
        {
            for (int i = 0; i < frameHead.size;i++)
            {
                frameSlots[i] = null;
            }
        }
        frameHead = null;
        if(carSlots != null &&  carMenu != null)
        {
            for (int i = 0;i < carMenu.size;i++)
            {
                carSlots[i] = null;
            }
        }
        carMenu = null;
        if(effectSlots != null && confirmPanel != null)
        {
            for (int i = 0;i < confirmPanel.size; i++)
            {
                effectSlots[i] = null;
            }
        }
        confirmPanel = null;
        if(linkSlots != null && linkHead != null)
        {
            for (int i = 0; i < linkHead.size;i++)
            {
                linkSlots[i] = null;
            }
        }
        linkHead = null;
        if(characterSlots != null && characterGrid != null)
        {
            for (int i = 0; i < characterGrid.size; i++)
            {
                characterSlots[i] = null;
            }
        }
        characterGrid = null;
        if(screenSlots != null  && menuScreen != null)
        {
            for (int i = 0; i < menuScreen.size; i++)
            {
                screenSlots[i] = null;
            }
        }
        menuScreen = null;
        if(modelSlots != null &&  optionsMenu != null)
        {
            for (int i = 0; i < optionsMenu.size; i++)
            {
                modelSlots[i] = null;
            }
        }
        optionsMenu = null;
        if(animSlots != null &&  animHead != null)
        {
            for (int i = 0; i < animHead.size; i++)
            {
                animSlots[i] = null;
            }
        }
        animHead = null;
        if(pageSlots != null && gameMode != null)
        {
            for (int i = 0;i < gameMode.size;i++)
            {
                pageSlots[i] = null;
            }
        }
        gameMode = null;
        if(actorSlots != null && actorHead != null)
        {
            for (int i = 0;i < actorHead.size;i++)
            {
                actorSlots[i] = null;
            }
        }
        actorHead = null;
        if(meshSlots != null && creditsMenu != null)
        {
            for (int i = 0; i < creditsMenu.size; i++)
            {
                meshSlots[i] = null;
            }
        }
        creditsMenu = null;
        if(helpSlots != null && helpMenu != null)
        {
            for (int i = 0;i < helpMenu.size;i++)
            {
                helpSlots[i] = null;
            }
        }
        helpMenu = null;
        if(menuSlots != null && menuHead != null)
        {
            for (int i = 0;i < menuHead.size;i++)
            {
                menuSlots[i] = null;
            }
        }
        menuHead = null;
        if(itemSlots != null && introScreen != null)
        {
            for (int i = 0; i < introScreen.size;i++)
            {
                itemSlots[i] = null;
            }
        }
        introScreen = null;
        if(jointSlots != null && activeSprite != null)
        {
            for (int i = 0; i < activeSprite.size; i++)
            {
                jointSlots[i] = null;
            }
        }
        activeSprite = null;
        if(nodeSlots != null  && nodeHead != null)
        {
            for (int i = 0; i < nodeHead.size; i++)
            {
                nodeSlots[i] = null;
            }
        }
        nodeHead = null;
        if(confirmSlots != null  && confirmPage != null)
        {
            for (int i = 0; i < confirmPage.size;i++)
            {
                confirmSlots[i] = null;
            }
        }
        confirmPage = null;
        if(lightSlots != null &&  letterGrid != null)
        {
            for (int i = 0; i < letterGrid.size;i++)
            {
                lightSlots[i] = null;
            }
        }
        letterGrid = null;
        if(cameraSlots != null &&  cameraHead != null)
        {
            for (int i = 0; i < cameraHead.size;i++)
            {
                cameraSlots[i] = null;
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
        // edgeIndex must hold at least carCount * 6 entries, bestTimes at least carCount, and
        // lastKey at least 6.
        for (int i = 0; i < this.carCount * 6; i++)
        {
            this.edgeIndex[i] = -1;
        }
        for (int i = 0; i < this.carCount; i++)
        {
            this.bestTimes[i] = 0;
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
                showTextBox(this.strings2[index]);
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
            aspect = this.pageWidth / (float) (this.pageHeight - reserved);
        }
        else
        {
            aspect = this.pageWidth / (float) this.pageHeight;
        }
        // The near plane is at 0.5 and the far plane at 1000.
        this.camera.setPerspective(fov, aspect, 0.5F, 1000.0F);
    }
    private void drawItems(final int count)
    {
        // Item spacing comes from the high 16 bits of the layout entry.
        final short spacing = (short) (this.layout[71] >> 16);
        final int y = this.pageHeight >> 2;
        // Five items are centred horizontally. For example, with a page width of 240 and spacing
        // 20, drawing starts at x = 120 - 50 = 70.
        int x = (this.pageWidth >> 1) - (5 * spacing >> 1);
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
        this.animFallback.reset();
        // The lookup state is reset whenever the last located position differs from the one
        // requested before it.
        for (/**/; index < count; index++)
        {
            if (lastX != this.animFallback.lastX || lastY != this.animFallback.lastY)
            {
                this.animFallback.reset();
            }
            // Points use a stride of five shorts. x and -y are shifted left by 12 (multiplied by
            // 4096) before the lookup, and the result is written into slot 3.
            lastX = points[index * 5] << 12;
            lastY = -points[index * 5 + 1] << 12;
            this.animHolder.locate(lastX, lastY, this.animFallback);
            points[index * 5 + 3] = this.animFallback.cell;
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
            releaseImage(resource);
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
                this.animHolder.assignPath(sides, pointCount, pointStrips, this.cellFlags);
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
        this.meshes2 = (Mesh[]) cached[0];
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
        animHolder.assignPath(sides, pointCount, pointStrips, this.cellFlags);
        this.storeSnapshot(meshIndex, pointCount, pointStrips, sides);
        return true;
    }
}
