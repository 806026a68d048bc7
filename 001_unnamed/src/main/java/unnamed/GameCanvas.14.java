/*
 * Game screen for a MIDP phone that mixes 2D sprite drawing through a static Graphics with M3G 3D
 * rendering, and keeps the game's shared state in public fields. Binary data is pulled from the
 * dataBlobs arrays through one shared readPos cursor, so every read helper advances the same
 * position no matter which blob it reads. 2D drawing goes through a stored clip rectangle that
 * fillClipRect and drawClipRect re-apply on each call. A 3D frame needs prepareRender first, then
 * renderMesh calls, then releaseRenderTarget. HUD, step and track calls are forwarded to hudActor,
 * which must be assigned before any of them runs.
 */
package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    // fields
    public static float fadeLevel = 0.0F;
    /**
     * Static, so hideNotify clears it for every instance of the canvas.
     */
    public static boolean introDone;
    public static Graphics graphics;
    public boolean running;
    /**
     * Bit set. changeScreen clears bits 0x2, 0x40, 0x80, 0x100 and 0x200 and keeps the others.
     */
    public int flags;
    public int[] indexBuffer;
    public int cameraDistance;
    public boolean loaded;
    public boolean loading;
    public Actor largeFont;
    public boolean busy;
    public long lastTime;
    public TriangleStripArray[] stripArrays;
    public int[] appearanceIndex;
    public long startTime;
    public boolean cameraReset;
    public boolean active;
    public boolean showHud;
    public int screenWidth;
    public int screenHeight;
    public boolean dialogOpen;
    public boolean needLogin;
    public boolean dirty;
    public boolean audioOn;
    public boolean pauseRequested;
    /**
     * With the next three fields, this is the clip that fillClipRect and drawClipRect apply.
     * setClip stores it without touching the Graphics.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public boolean hasSaved;
    public boolean exiting;
    public boolean finished;
    public String statusText;
    public int elapsedMs;
    public Thread gameThread;
    public int counter;
    public boolean connecting;
    public int cursor;
    public int totalValue;
    public CompositingMode compositing;
    public Background background;
    public Graphics3D graphics3D;
    public Camera camera;
    public int mode;
    public int comboCount;
    public int baseY;
    public int baseZ;
    public Transform transform;
    public boolean cameraFollow;
    public Actor labelNode;
    public Actor cellLayer;
    public Actor carCatalog;
    public int cameraOffset;
    public int lastActive;
    public int bonusCount;
    public boolean[] ownedCars;
    public int comboScore;
    public Actor[] cars;
    public String[] strings;
    public int accumulator;
    public boolean redrawMenu;
    public boolean redrawSoftkeys;
    public boolean menuOpen;
    public int selection;
    /**
     * getSpriteHeight reads entry sprite + 1 as a 16-bit value, so each sprite's height sits right
     * after its base index.
     */
    public int[] spriteData;
    public Image[] images;
    public byte[][] dataBlobs;
    public Image[] icons;
    public int alarmLevel;
    public int pendingSelection;
    /**
     * One cursor shared by all blobs. Reading from two blobs in turn moves the same position.
     */
    public int readPos;
    public Actor hudActor;
    public String text;
    public Random random;

    // fills five-short vertex records from the data blob: x, -y, z, layer -1, 0
    private void fillVertexRecords(short[] buffer, int count, int offset) {
        // The buffer must hold count * 5 shorts. Each record takes three shorts, or six bytes,
        // from the blob at readPos.
        int i = 0;
        int bufIdx;
        while (i < count) {
            bufIdx = i * 5;
            i++;
            buffer[bufIdx + 0] = readShort(offset);
            buffer[bufIdx + 1] = (short) (-readShort(offset));
            buffer[bufIdx + 2] = readShort(offset);
            buffer[bufIdx + 3] = (short) -1;
            buffer[bufIdx + 4] = (short) 0;
        }
    }

    /**
     * For each record, turns x and the restored y into values shifted left by 12 bits. It runs
     * findPath on them and stores cellLayer.firstEdgeNode in slot 3, replacing the -1 that
     * fillVertexRecords wrote there.
     */
    private void assignLayerIndices(short[] buffer, int count) {
        int lastVelX = -1;
        int lastVelRef = -1;
        int i = 0;
        int bufIdx;
        cellLayer.initState();
        while (i < count) {
            // cellLayer is reset whenever its velX or heading2 differs from the coordinates passed
            // on the last step.
            if (lastVelX != cellLayer.velX || lastVelRef != cellLayer.heading2) {
                cellLayer.initState();
            }
            bufIdx = i * 5;
            i++;
            lastVelX = buffer[bufIdx + 0] << 12;
            // Negating the stored -y gives back the original y. For a record with x = 3 and stored
            // y = -5, this gives 12288 and 20480.
            lastVelRef = -buffer[bufIdx + 1] << 12;
            labelNode.findPath(lastVelX, lastVelRef, cellLayer);
            buffer[bufIdx + 3] = cellLayer.firstEdgeNode;
        }
    }

    // draws the sprite that matches one of eight directions
    private void drawByDirection(int selectIdx, int x, int z) {
        switch (selectIdx) {
            case 0: drawSprite(200, x, z); break;
            case 1: drawSprite(196, x, z); break;
            case 2: drawSprite(204, x, z); break;
            case 3: drawSprite(212, x, z); break;
            case 4: drawSprite(224, x, z); break;
            case 5: drawSprite(192, x, z); break;
            case 6: drawSprite(188, x, z); break;
            case 7: drawSprite(184, x, z); break;
            // Any index outside 0 to 7 falls back to the case 0 sprite.
            default: drawSprite(200, x, z); break;
        }
    }

    // same as drawByDirection with the second sprite set
    private void drawAltByDirection(int selectIdx, int x, int z) {
        switch (selectIdx) {
            case 0: drawSprite(346, x, z); break;
            case 1: drawSprite(338, x, z); break;
            case 2: drawSprite(350, x, z); break;
            case 3: drawSprite(284, x, z); break;
            case 4: drawSprite(292, x, z); break;
            case 5: drawSprite(342, x, z); break;
            case 6: drawSprite(334, x, z); break;
            case 7: drawSprite(330, x, z); break;
            // Any index outside 0 to 7 falls back to the case 0 sprite.
            default: drawSprite(346, x, z); break;
        }
    }

    /**
     * Returns the first position of targetChar at or after startIdx, or length if it is not found.
     * For "a,b" from 0 with length 3 and ',', the result is 1. If startIdx >= length, startIdx is
     * returned unchanged.
     */
    public static int indexOfChar(String str, int startIdx, int length, char targetChar) {
        int i;
        for (i = startIdx; i < length && str.charAt(i) != targetChar; i++) {
        }
        return i;
    }

    // reads one unsigned byte from the blob
    public final char readChar(int dataIndex) {
        byte b = dataBlobs[dataIndex][readPos];
        readPos++;
        if (b < 0) {
            // Maps a signed byte to the range 0 to 255, so -1 becomes 255.
            return (char) (b + 256);
        }
        return (char) b;
    }

    // Reads two packed bytes and combines them into one number
    public final short readShort(int dataIndex) {
        byte[] data = dataBlobs[dataIndex];
        int startData = readPos;
        readPos += 2;
        // The byte order is set by Actor.readShort. The cast keeps only the low 16 bits.
        return (short) Actor.readShort(data, startData);
    }

    // reads a four-byte value from the blob
    public final int readInt(int dataIndex) {
        byte[] data = dataBlobs[dataIndex];
        int pos = readPos;
        readPos += 4;
        return Actor.readInt(data, pos);
    }

    /**
     * -1 means no resource and gives 0. Otherwise the short is read from the blob returned by
     * getFrame at the current readPos, and the resource is released straight after.
     */
    public final int readResourceShort(int resource) {
        if (resource != -1) {
            short value = readShort(getFrame(resource));
            releaseImage(resource);
            return value;
        }
        return 0;
    }

    // step from one value toward another, at least one unit unless they are equal
    private static int stepToward(int from, int to, float factor) {
        // Because from and to are ints, the tolerance only matches equal values, which return 0.
        float diff = to - from;
        if (diff < 0.001F && diff > -0.001F) {
            return 0;
        }
        float step = diff * factor;
        // Steps smaller than one unit are rounded up to ±1 so the value always moves. For example,
        // 0 toward 10 with factor 0.05 gives a step of 0.5, which returns 1. With factor 0.25
        // toward 100, it returns 25, and the cast truncates toward zero.
        if (!(step > 1.0F) && !(step < -1.0F)) {
            if (diff < 0.0F) {
                return -1;
            }
            return 1;
        }
        return (int) step;
    }

    public final void showText(String key, int count, String arg1, String arg2, String arg3) {
        // Only the first count slots are filled. A count above 3 leaves the extra slots null.
        String[] args = new String[count];
        if (count >= 1) {
            args[0] = arg1;
        }
        if (count >= 2) {
            args[1] = arg2;
        }
        if (count >= 3) {
            args[2] = arg3;
        }
        showText(key, args);
    }

    public final void showText(String key, int value, String arg) {
        // The number becomes the first argument and arg the second.
        showText(key, new String[]{Integer.toString(value), arg});
    }

    public final void showText(String key, String arg1, String arg2) {
        showText(key, 2, arg1, arg2, null);
    }

    public final void showText(String key, String arg) {
        showText(key, 1, arg, null, null);
    }

    public final void showText(String key, int value) {
        // count is 1, so the two "0" strings are never copied into the argument array.
        showText(key, 1, Integer.toString(value), Integer.toString(0), Integer.toString(0));
    }

    public final void showText(String key, String arg1, String arg2, String arg3) {
        showText(key, 3, arg1, arg2, arg3);
    }

    private void addElapsed(int elapsed) {
        accumulator += elapsed;
    }

    private void changeScreen(int screen) {
        // The order matters here: the old screen is closed before its flag bits are cleared, and
        // the state is reset before the new screen opens.
        unloadImages();
        flags &= ~2;
        flags &= ~0x40;
        flags &= ~0x80;
        flags &= ~0x100;
        flags &= ~0x200;
        renderIfVisible();
        setState(screen);
    }

    public final void applyStep(int step) {
        hudActor.setStep(step);
    }

    public final synchronized void handleAction(int action) {
        hudActor.decreaseStep(action);
    }

    /**
     * Runs under the canvas lock, like handleAction and refresh.
     */
    public final synchronized void dispatchEvent(int param_1, boolean param_2) {
        hudActor.increaseStep(param_1);
    }

    public final synchronized void refresh() {
        releaseAll();
        System.currentTimeMillis();
    }

    public final void requestRepaint() {
        // serviceRepaints blocks until the queued paint has finished, so the screen is up to date
        // when this returns.
        repaint();
        serviceRepaints();
    }

    public final void stopScreen() {
        hudActor.stopTrack();
    }

    public final void startScreen() {
        hudActor.advanceFrame();
    }

    private void releaseRenderTarget() {
        graphics3D.releaseTarget();
    }

    public final int nextRandom() {
        return random.nextInt();
    }

    public final void setBlink(boolean on) {
        hudActor.reportProgress();
    }

    public GameCanvas(boolean ignored) {
    }

    public final void sizeChanged(int w, int h) {
        // Cached size used by the full-screen clips, resetViewport and the aspect ratio in
        // setFieldOfView.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    // draws sprite 234 over the whole screen clip
    private void drawHud(int x, int y) {
        // Sets the Graphics clip directly and leaves the stored clip fields unchanged.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawSprite(234, x, y);
    }

    // draws sprite 246 over the whole screen clip
    private void addAt(int y, int x) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawSprite(246, y, x);
    }

    private void setFieldOfView(float fov) {
        // For a 240 by 320 screen, the aspect is 0.75. The view depth runs from 0.5 to 1000.
        float aspect = (float) screenWidth / screenHeight;
        camera.setPerspective(fov, aspect, 0.5F, 1000.0F);
    }

    private void renderMesh(Mesh mesh, Transform meshTransform) {
        graphics3D.render(mesh, meshTransform);
    }

    private void fillClipRect(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        // The stored clip is applied again on every fill because drawHud and addAt change the
        // Graphics clip directly.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.fillRect(x, y, width, height);
    }

    private void drawClipRect(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Graphics.drawRect outlines an area one pixel wider and taller than width and height.
        graphics.drawRect(x, y, width, height);
    }

    public final void unlockCurrentCar() {
        // The catalog value for the model of cars[0] is added to the total. ownedCars is set
        // afterwards and not checked first, so calling this twice adds the value twice.
        totalValue += carCatalog.carValues[cars[0].modelIndex];
        showMessage(strings[134], true);
        ownedCars[cars[0].modelIndex] = true;
    }

    // clears the whole screen to black
    private void resetViewport() {
        // Also leaves the stored clip at full screen for later fill and outline calls.
        setClip(0, 0, screenWidth, screenHeight);
        fillClipRect(0, 0, screenWidth, screenHeight, 0);
    }

    private void openMainMenu() {
        openMenu(0);
    }

    public final synchronized void showNotify() {
        dirty = true;
    }

    public final synchronized void hideNotify() {
        // Called when the canvas is hidden. It stops the current track and sets pauseRequested and
        // audioOn for the game to handle later.
        stopScreen();
        introDone = false;
        audioOn = true;
        pauseRequested = true;
    }

    private void requestRestart() {
        hasSaved = true;
        alarmLevel = 1;
    }

    public final void resetCombo() {
        comboScore = 0;
        comboCount = 0;
    }

    private void closeMenu() {
        menuOpen = false;
        redrawMenu = true;
        redrawSoftkeys = true;
        // The redraw flags are set before rebuildMenu runs.
        rebuildMenu();
    }

    public final void resetUsername() {
        showAlert("Username has been reset; restart phone to re-register Demo Hub");
    }

    // constructor: initializes arrays
    public GameCanvas() {
        // There are 20 blob slots, so every dataIndex passed to the read helpers must be between 0
        // and 19. hudActor starts out null.
        this(false);
        images = new Image[33];
        dataBlobs = new byte[20][];
        icons = new Image[33];
        hudActor = null;
        text = "";
    }

    private void loadResources2() {
        releaseImage2(270);
        releaseImage2(230);
        releaseImage2(246);
        releaseImage2(234);
        releaseImage2(166);
        mode = 2;
        // Releases five sprite images, then switches to mode 2 with the camera distance at 8192.
        cameraDistance = 8192;
    }

    private void prepareRender() {
        // M3G needs bindTarget before clear and render, and a matching releaseTarget after them,
        // which releaseRenderTarget provides.
        graphics3D.bindTarget(graphics, true, 0);
        graphics3D.clear(background);
        graphics3D.setCamera(camera, transform);
    }

    private void onIdle(int value) {
    }

    public final void enterState(int rowIdx) {
        releaseImage(rowIdx);
    }

    private static void setTexture2(Mesh mesh, Image2D texture) {
        // Swaps only the image of texture 0 in appearance 0. The rest of the appearance is kept.
        mesh.getAppearance(0).getTexture(0).setImage(texture);
    }

    private void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    // reads a length-prefixed array of shorts stored as characters
    public static short[] readShortArray(int offset, String data) {
        char count = data.charAt(offset);
        short[] result = new short[count];
        int index = offset + 1;
        for (int i = 0; i < count; i++) {
            result[i] = (short) data.charAt(index++);
        }
        return result;
    }

    // maps every character of the text through the character table
    private String mapText(String input) {
        int length = input.length();
        char[] chars = input.toCharArray();
        for (int i = 0; i < length; i++) {
            // The result always has the same length as the input.
            chars[i] = (char) mapChar(chars[i]);
        }
        return new String(chars);
    }

    private static void deleteLanguageStore() {
        try {
            // Errors such as the store not existing are ignored, so calling this when nothing is
            // stored has no effect.
            RecordStore.deleteRecordStore("currentLanguage2");
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static VertexArray newVertexArray(int numVertices) {
        // Three components per vertex, two bytes each, so positions are held as shorts.
        return new VertexArray(numVertices, 3, 2);
    }

    private int commitSelection() {
        selection = pendingSelection;
        return selection;
    }

    private int getSpriteHeight(int sprite) {
        // Keeps only the low 16 bits as a signed value. 0x0001FFF0 gives -16.
        return (short) ((spriteData[sprite + 1] & 0xffff) >> 0);
    }

    // draws sprite 148 centered in a row framed by two white lines
    private void drawDivider(int y) {
        int rowHeight = largeFont.getLineHeight();
        // Index 149 is the height of sprite 148, so the sprite is centred vertically. With y =
        // 100, a row height of 20 and a sprite height of 10, it is drawn at y = 105.
        drawSprite(148, 5, y + (rowHeight >> 1) - ((short) ((spriteData[149] & 0xffff) >> 0) >> 1));
        // 16777215 is 0xFFFFFF, which is white. The lines sit at the top and bottom of the row.
        fillClipRect(0, y, screenWidth, 1, 16777215);
        fillClipRect(0, y + rowHeight, screenWidth, 1, 16777215);
    }

    private Image2D createTexture(String path) {
        Image img = loadImage(path);
        // 100 is Image2D.RGBA, so the texture keeps the image's alpha.
        return new Image2D(100, img);
    }

    public static int toMillis(int min, int sec, int hundredths) {
        // 1 minute, 2 seconds and 34 hundredths give 62 * 1000 + 340, which is 62340 ms.
        return (min * 60 + sec) * 1000 + hundredths * 10;
    }
}
