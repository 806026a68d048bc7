package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class GameCanvas extends Canvas implements Runnable
{
    public volatile int runState;
    volatile int inputState;
    protected int[] layout;
    protected Image[] images;
    protected byte[][] rawData;
    protected Image[] images2;
    protected int baseX;
    protected int baseY;
    private int frameDelay;
    private int counter;
    private boolean loaded;
    private TriangleStripArray[] stripArrays;
    private VertexArray[] vertexArrays;
    private Appearance[] appearances;
    private TriangleStripArray stripArray;
    private int[] appearanceIndex;
    private short[] sourceFlags;
    private short[] cellFlags;
    private Transform tempTransform;
    private Mesh[] meshes;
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
    private boolean animating;
    private boolean resetDone;
    private boolean initialized;
    private boolean sceneReady;
    private Entity primaryEntity;
    private Entity secondaryEntity;
    private boolean optionEnabled;
    private Mesh[] sceneMeshes;
    private VertexBuffer[] vertexBuffers;
    private VertexBuffer vertexBuffer;
    private Mesh[] meshList;
    private int[] boundingBoxes;
    private Entity animCurrent;
    private short[] secondVertices;
    private int language;
    private int displayMode;
    private Image2D[] flashImages;
    private int checkpointCount;
    private int[] checkpoints;
    private int resumeCount;
    private Entity animFallback;
    private int[] cameraList;
    private int[] byteMap;
    private Entity animExtra;
    private Sprite3D[] sprites;
    private Transform sparkTransform;
    private Entity[] activeRacers;
    private Entity animHead;
    private Entity creditsMenu;
    private String resourceName;
    private String[] strings;
    private String[] labels;
    private Entity gameMode;
    private char[] charBuffer;
    private int stateCode;
    private int baseTime;
    private int deadline;
    private int speed;
    private Entity backMenu;
    private Entity currentScreen;
    private Entity carNode;
    private Mesh trackMesh;
    private Mesh[] mapIndicators;
    private Mesh[] mapCrosshairs;
    private Mesh carMesh;
    private Mesh groundMesh;
    private byte gameMode2;
    private boolean busy2;
    private Image2D mapImage;
    private Image2D fontImage;
    private Image2D[] hudImages;
    private short[] indexData;
    private Hashtable meshCache;
    private boolean ghostMode;
    private Hashtable textureCache;
    public Graphics3D graphics3D;
    public Entity player;
    int tickCount;
    float[] floatArray;
    boolean moveBlocked;
    int timer;
    int elapsed;
    Transform cameraTransform;
    int totalCount;
    short[] glyphWidths;
    byte[] layerBytes;
    byte[] maskBytes;
    byte[] pathBytes;
    byte[] zoneBytes;
    byte[] flagBytes;
    byte[] animData;
    byte[] buttonStates;
    Entity activeNode;
    int keyMask;
    int stateFlags;
    PolygonMode polygonMode2;
    CompositingMode blendMode;
    CompositingMode overlayMode;
    byte[] frameBytes;
    byte[] stepBytes;
    int[] intValues;
    Entity animHolder;
    Entity level;
    int activeCount;
    byte[] tileBytes;
    byte[] rowBytes;
    byte[] columnBytes;
    byte[] cellBytes;
    byte[] edgeBytes;
    byte[] auxBytes;
    byte[] markBytes;
    int cursor;
    int margin;
    int spacing;
    short[] shortValues;
    short[] shortIndices;
    boolean textured;
    Entity[] cars;
    Entity[] effectNodes;
    Entity[] markerNodes;
    int groupCounter;
    int[] groupIndexArray;

    private void processSoftKeys()
    {
        busy2 = false;

        //finish name entry before leaving these screens
        if (currentScreen.target == creditsMenu || currentScreen == animHead)
        {
            finishNameEntry();
        }
        if (currentScreen == creditsMenu)
        {
            for (int i = 0; i < 9; i++)
            {
                charBuffer[i] = player.nameChars[i];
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
        if (currentScreen.target != null)
        {
            speed = 0;
            if (gameMode2 == 2)
            {
                gameMode2 = 0;
            }
            if (currentScreen == gameMode)
            {
                scheduleEvent(player.eventCode);
                gameMode2 = 0;
            }
            currentScreen.index = 0;
            setCurrentScreen(currentScreen.target);
            // A new screen opens a 2000 ms window measured from baseTime.
            deadline = baseTime + 2000;
            return;
        }

        //no destination: select the last entry of the back menu
        backMenu.index = backMenu.count - 1;
        currentScreen.items[currentScreen.index].state = 1;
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
            primaryEntity.close();
            secondaryEntity.close();
            player = null;
            level = null;
            cameraTransform = null;
            byteMap = null;
            stopEngine();
            releaseResource(356);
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
        this.initialized = false;
        this.sceneReady = false;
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
                        this.cars[i].dispose();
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
                        this.activeRacers[i].dispose();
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
            if (this.glyphWidths != null) this.glyphWidths = null;
            if (this.secondVertices != null) this.secondVertices = null;
            System.gc();
            releaseArrays();
            // This uses level, so level must still be set here; releaseAll clears it only after
            // this method returns.
            releaseResource(level.index);
            if (level.groupId != -1)
            {
                groupCounter = 0;
                if (groupIndexArray != null)
                {
                    groupIndexArray = null;
                    this.groupIndexArray = null;
                }
            }
            if (level.checkpointId != -1)
            {
                this.checkpointCount = 0;
                if (checkpoints != null)
                {
                    checkpoints = null;
                    this.checkpoints = null;
                }
            }
            clearMeshBuffers();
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
            if (cameraList != null)
            {
                cameraList = null;
            }
            releaseResource(10);
            releaseResource(6);
            releaseResource(2);
            releaseResource(14);
            releaseResource(76);
            releaseResource(66);
            releaseResource(70);
            releaseResource(32);
            releaseResource(56);
            releaseResource(40);
            stopEngine();
            Entity.sharedResources = null;
            Entity.sharedBuffers = null;
            if (cars != null)
            {
                for (i = 0; i < 4; i++)
                {
                    if (cars[i] != null)
                    {
                        cars[i].dispose();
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
                        activeRacers[0].dispose();
                        activeRacers[0] = null;
                    }
                }
                activeRacers = null;
                activeRacers = null;
            }
            if (animExtra != null)
            {
                animExtra.dispose();
                animExtra = null;
            }
            if (animHolder != null)
            {
                if (animHolder.children != null)
                {
                    for (i = 0; i < animHolder.childCount; i += 1)
                    {
                        animHolder.children[i] = null;
                    }
                }
                animHolder.children = null;
                animHolder.childCount = 0;
                if (animHolder.links != null)
                {
                    for (i = 0; i < animHolder.linkCount; i += 1)
                    {
                        animHolder.links[i] = null;
                    }
                }
                animHolder.links = null;
                animHolder.linkCount = 0;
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
            // The stateCode of 2 is set by both the track teardown and resetScene, but not by the
            // 16384 branch.
            this.stateCode = 2;
            return;
        }
        if ((this.stateFlags & 4096) != 0)
        {
            resetScene();
            return;
        }
        if ((this.stateFlags & 16384) != 0)
        {
            releaseResource(254);
            releaseResource(166);
            releaseResource(184);
            releaseResource(220);
            releaseResource(208);
            releaseResource(216);
            releaseResource(188);
            releaseResource(130);
            releaseResource(142);
            releaseResource(124);
            releaseResource(148);
            releaseResource(174);
            releaseResource(270);
        }
    }

    private void resetScene()
    {
        this.currentScreen = null;
        if (this.carNode != null)
        {
            this.carNode = null;
            this.carNode = null;
        }
        if (this.trackMesh != null)
        {
            this.trackMesh = null;
        }
        if (this.mapIndicators != null)
        {
            this.mapIndicators = null;
        }
        if (this.mapCrosshairs != null)
        {
            this.mapCrosshairs = null;
        }
        if (this.mapImage != null)
        {
            this.mapImage = null;
            this.mapImage = null;
        }
        if (this.fontImage != null)
        {
            this.fontImage = null;
            this.fontImage = null;
        }
        this.mapIndicators = null;
        this.trackMesh = null;
        this.mapImage = null;
        this.fontImage = null;
        this.carMesh = null;
        this.groundMesh = null;
        for (int i = 0; i < 10; i++)
        {
            if (this.hudImages[i] != null)
            {
                this.hudImages[i] = null;
            }
        }
        if (this.mapImage != null)
        {
            this.mapImage = null;
            this.mapImage = null;
        }
        if (this.fontImage != null)
        {
            this.fontImage = null;
            this.fontImage = null;
        }
        releaseResource(136);
        releaseResource(230);
        releaseResource(246);
        releaseResource(234);
        releaseResource(238);
        releaseResource(242);
        releaseResource(292);
        releaseResource(284);
        releaseResource(350);
        releaseResource(346);
        releaseResource(342);
        releaseResource(338);
        releaseResource(334);
        releaseResource(330);
        releaseResource(288);
        releaseResource(296);
        releaseResource(280);
        releaseResource(200);
        releaseResource(196);
        releaseResource(204);
        releaseResource(212);
        releaseResource(224);
        releaseResource(192);
        releaseResource(188);
        releaseResource(184);
        releaseResource(310);
        releaseResource(320);
        releaseResource(316);
        releaseResource(306);
        releaseResource(302);
        releaseResource(324);
        releaseResource(254);
        releaseResource(166);
        releaseResource(262);
        releaseResource(258);
        releaseResource(174);
        releaseResource(274);
        releaseResource(160);
        releaseResource(152);
        releaseResource(148);
        releaseResource(156);
        // activeNode is touched only while animating, so it may be null otherwise.
        if (this.animating)
        {
            this.activeNode.finish();
        }
        stopEngine();
        this.resetDone = true;
        this.stateCode = 2;
        System.gc();
    }

    private void prepareAnimation(int groupId, int animIdx)
    {
        if (animIdx >= this.cars[groupId].animCount)
        {
            animIdx = this.cars[groupId].animCount - 1;
        }
        this.cars[groupId].active = false;
        frameDelay = 0;
        this.moveBlocked = false;
        this.cars[groupId].setAnimation(animIdx);
        this.cars[groupId].reset();
        this.cars[groupId].applyFrame(animIdx);
        this.cars[groupId].frame = 0;
        // The offset places the car half of measure(1) back along its heading, and the angle's low
        // 8 bits are ignored. The product is shifted right 14 bits, so a sinFixed result of 16384
        // with a radius of 20 gives offsetX = -20.
        int radius = this.cars[groupId].measure(1) >> 1;
        int offsetX = -(Entity.sinFixed(this.cars[groupId].angle >> 8) * radius) >> 14;
        int offsetY = -(Entity.cosFixed(this.cars[groupId].angle >> 8) * radius) >> 14;
        this.cars[groupId].offsetX = offsetX;
        this.cars[groupId].offsetY = offsetY;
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
            throw rethrowUnchecked(throwable);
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
            throw rethrowUnchecked(throwable);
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
                byte[] buffer = Entity.readAll(stream);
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
            throw rethrowUnchecked(throwable);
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
                objects = Entity.loadObjects(name);
                if (this.textured && this.ghostMode)
                {
                    // The texture file name is the model name without its extension plus
                    // "_texture.png". For example, "/car.m3g" becomes "/car_texture.png".
                    Image image = Image.createImage(name.substring(0, name.lastIndexOf('.')) + "_texture.png");
                    int width = image.getWidth();
                    int height = image.getHeight();
                    int[] rgb = new int[width * height];
                    image.getRGB(rgb, 0, width, 0, 0, width, height);
                    Entity.applyGhostTint(rgb);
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
                Image image = getImage(filename);
                // Textures are shared by file name, so a later call with the same name reuses the
                // first texture and its settings.
                Texture2D texture = (Texture2D) textureCache.get(filename);
                if (texture == null)
                {
                    // 100 is Image2D.RGBA, which keeps the PNG's alpha channel.
                    Image2D image2D = new Image2D(100, image);
                    texture = new Texture2D(image2D);
                    // These are the M3G constants for base-level mipmapping with nearest image
                    // filtering, REPEAT wrapping on both axes, and REPLACE blending.
                    texture.setFiltering(208, 210);
                    texture.setWrapping(241, 241);
                    texture.setBlending(228);
                    this.textureCache.put(filename, texture);
                }
                textures[i] = texture;
            }
        }

        return textures;
    }

}
