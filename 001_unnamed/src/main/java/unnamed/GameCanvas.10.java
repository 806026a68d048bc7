/*
 * Game canvas that keeps the language choice and a small config record in RMS, loads text
 * resources into line arrays, builds M3G textures from a packed resource block, and draws a
 * spinning preview model, a window of track strips and placed objects through Graphics3D. The
 * methods share state through public fields rather than arguments: resourceData with the
 * resourceOffset read cursor feeds loadTextures, loadTextLines fills textLines for openTextScreen,
 * and texts supplies postMessage. Every 3D pass is wrapped between prepareRender and
 * releaseRenderTarget in a try/finally. Fixed-point positions use a 1/256 unit, and angles use a
 * 24-bit full turn.
 */
package unnamed;
import com.ixtatec.wrc3d.WRC3D;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set by postMessage once a message that matches expectedMessage has been accepted; its text
     * is then in messageText.
     */
    public volatile boolean messageVisible;
    public volatile int expectedMessage;
    public byte[] id;
    public byte[] pendingData;
    public short[] shortData;
    private static WRC3D midlet;
    public static boolean sessionActive;
    public static float fieldOfView = 0.0F;
    public static int gameMode;
    public static Graphics screenGraphics;
    /**
     * One entry per texture from the last loadTextures call: the low bits come from the name's
     * second character (0 to 3) and bit 256 from its third.
     */
    public short[] textureFlags;
    public int selectedItem;
    public int[] intData;
    public Actor smallFont;
    public Actor menuFont;
    public boolean loaded;
    public long lastTick;
    public VertexBuffer vertexBuffer;
    public TriangleStripArray[] strips;
    public Appearance[] appearances;
    public int[] appearanceIndices;
    public long startTime;
    public boolean initialized;
    public boolean redrawPending;
    public boolean inputEnabled;
    public int screenWidth;
    public int screenHeight;
    public boolean hidden;
    public boolean paused;
    public boolean hasSaved;
    public boolean started;
    public Thread gameThread;
    public boolean storeFull;
    public int frameCount;
    public int cursor;
    public int camYaw;
    public int viewIndex;
    public Mesh[] meshes;
    public CompositingMode compositing;
    public Graphics3D graphics3d;
    public boolean blinking;
    public int[] settings;
    public int counter;
    public int stageCount;
    public Transform transform;
    public int cameraTime;
    public Actor session;
    public int loadStep;
    public int loadTotal;
    public int scrollStep;
    public Transform spriteTransform;
    public int nodeCount;
    public short[] objectKinds;
    public int[] objectPositions;
    public int[] objectTimers;
    public Actor[] actorPool;
    public int dirtyCount;
    public int raceIndex;
    public Actor[] cars;
    public int cellTotal;
    public int menuIndex;
    public String[] texts;
    public Actor currentMenu;
    public Actor previewModel;
    public Mesh overlayMesh;
    public String[] textLines;
    public int[] lineFlags;
    public byte viewMode;
    public boolean transitioning;
    public Actor colorGroup;
    public Actor borderGroup;
    public int rotationAngle;
    public int rotationSpeed;
    public int pitchAngle;
    public boolean textScrolled;
    public int menuItem;
    public int menuState;
    public int textCursor;
    public boolean scrollable;
    public int textScroll;
    public int lineCount;
    public int totalRows;
    public int returnMenuState;
    public int returnMenuItem;
    public boolean soundReady;
    public String messageText;
    public boolean messagesLocked;
    public boolean messagePending;
    public boolean messageMismatch;
    /**
     * Each entry packs a sprite's width in the high 16 bits and its height in the low 16 bits, as
     * unpacked in drawCurrentScreen.
     */
    public int[] spriteSizes;
    public byte[][] resourceData;
    public int alarmLevel;
    /**
     * Read cursor into resourceData; loadTextures advances it past every name it reads, so blocks
     * must be read in their stored order.
     */
    public int resourceOffset;

    /**
     * Stores menuIndex as the single byte of record 1. Any other record count causes the store to
     * be deleted and recreated, so the record ID is 1 again.
     */
    private void saveLanguage() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("currentLanguage2", true);
            byte[] data = new byte[1];
            data[0] = (byte)this.menuIndex;
            if (recordStore.getNumRecords() != 1) {
                // The store is closed before deleting because RMS refuses to delete an open store;
                // the store reopened on the next line is closed in finally.
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("currentLanguage2");
                recordStore = RecordStore.openRecordStore("currentLanguage2", true);
                recordStore.addRecord(data, 0, 1);
            } else {
                byte[] existingData = recordStore.getRecord(1);
                existingData[0] = (byte)this.menuIndex;
                recordStore.setRecord(1, existingData, 0, 1);
            }
        } catch (RecordStoreFullException e) {
            // A full store only raises the flag; other failures delete the language store so the
            // next read falls back to defaults.
            this.storeFull = true;
        } catch (Exception e) {
            deleteLanguageStore();
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Returns true only when a stored language byte lies in 0..4, after applying it through
     * setLanguage and applyLocale; every other outcome leaves menuIndex at 0 and returns false.
     */
    private boolean isCatalogReady() {
        RecordStore recordStore = null;
        try {
            // Opened without creating, so a missing store throws and is handled by the generic
            // catch below, which resets to defaults.
            recordStore = RecordStore.openRecordStore("currentLanguage2", false);
            if (recordStore.getNumRecords() == 1) {
                byte[] data = recordStore.getRecord(1);
                // The byte is signed, so a stored value of 200 reads as -56 and is rejected by the
                // range check.
                this.menuIndex = data[0];
                if (this.menuIndex > -1 && this.menuIndex < 5) {
                    this.setLanguage(this.menuIndex);
                    applyLocale(this.menuIndex);
                    return true;
                }
                this.menuIndex = 0;
            } else {
                this.menuIndex = 0;
            }
            return false;
        } catch (InvalidRecordIDException e) {
            deleteLanguageStore();
            this.menuIndex = 0;
            return false;
        } catch (Exception e) {
            deleteLanguageStore();
            this.menuIndex = 0;
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
        return false;
    }

    /**
     * Serialises four ints into a 16-byte record, 4 bytes each; for example cursor = 3 makes bytes
     * 12..15 equal to 0, 0, 0, 3.
     */
    private void saveConfig() {
        int[] values = new int[24];
        values[0] = 51;
        values[1] = this.hasSaved ? 1 : 0;
        values[2] = this.alarmLevel;
        values[3] = this.cursor;
        // Only the first four values are written, big-endian
        byte[] data = new byte[16];
        for (int i = 0; i < 4; i++) {
            int value = values[i];
            int index = i << 2;
            data[index] = (byte)(value >> 24);
            data[index + 1] = (byte)(value >> 16);
            data[index + 2] = (byte)(value >> 8);
            data[index + 3] = (byte)value;
        }
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("config", true);
            // Record 1 is overwritten when any record already exists; otherwise the first record
            // is added. Write errors are dropped silently.
            if (recordStore.getNumRecords() != 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            // Ignore
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Reads a text resource into lines, mapping each character through mapChar. The loop only ends
     * once line reaches maxLines, so the value returned always equals maxLines.
     */
    private int loadTextLines(String[] lines, String name, int maxLines) {
        try {
            boolean done = false;
            int line = 0;
            for (int i = 0; i < maxLines; i++) {
                // Clearing first means no entry from an earlier screen survives if the load fails.
                lines[i] = null;
            }
            System.gc();
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/" + name));
            byte[] bytes;
            try {
                byte[] rawData = Actor.readAll(dis);
                int len = rawData.length;
                bytes = new byte[len + 2];
                // Length prefix so the text can be read back with readUTF
                bytes[0] = (byte)(len >> 8 & 0xFF);
                bytes[1] = (byte)(len & 0xFF);
                for (int i = 0; i < len; i++) {
                    bytes[i + 2] = rawData[i];
                }
            } finally {
                dis.close();
            }
            DataInputStream resourceStream = new DataInputStream(new ByteArrayInputStream(bytes));
            try {
                String utfString;
                try {
                    utfString = DataInputStream.readUTF(resourceStream);
                } catch (Exception e) {
                    utfString = "";
                }
                boolean reading = true;
                lines[0] = "";
                int index = 0;
                while (!done) {
                    if (lines[line] == null) {
                        lines[line] = "";
                    }
                    int nextLine;
                    if (reading) {
                        char ch = utfString.charAt(index++);
                        // A carriage return is dropped and a newline starts the next entry, so
                        // CRLF text produces a single break; a newline at maxLines ends the loop.
                        if (ch != '\n' && ch != '\r') {
                            char mappedChar = (char)this.mapChar(ch);
                            lines[line] = lines[line] + mappedChar;
                        } else if (ch == '\n' && ++line < maxLines) {
                            lines[line] = "";
                        }
                        if (index >= utfString.length()) {
                            reading = false;
                        }
                        nextLine = line;
                    } else {
                        // Lines after the text are filled with a language name picked by the cursor
                        switch (this.cursor) {
                            case 0:
                                nextLine = line + 1;
                                lines[line] = "English!";
                                break;
                            case 1:
                                nextLine = line + 1;
                                lines[line] = "French!";
                                break;
                            case 2:
                                nextLine = line + 1;
                                lines[line] = "Italian!";
                                break;
                            case 3:
                                lines[line] = "German!";
                                nextLine = line + 1;
                                break;
                            case 4:
                                nextLine = line + 1;
                                lines[line] = "Spanish!";
                                break;
                            default:
                                nextLine = line + 1;
                                lines[line] = "Random!";
                                break;
                        }
                    }
                    line = nextLine;
                    if (line >= maxLines) {
                        done = true;
                    }
                }
            } finally {
                resourceStream.close();
            }
            System.gc();
            return line;
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * Reads count length-prefixed names from resourceData[block] and turns each one into a
     * texture; the first two info ints of each 4-int group are zeroed.
     */
    private Texture2D[] loadTextures(int block, int count, int[] info) {
        Texture2D[] textures = new Texture2D[count];
        this.textureFlags = new short[count];
        for (int i = 0; i < count; i++) {
            info[i * 4 + 0] = 0;
            info[i * 4 + 1] = 0;
            byte[] data = this.resourceData[block];
            // Each name is stored as one unsigned length byte followed by that many single-byte
            // characters.
            int nameLength = data[this.resourceOffset] & 255;
            int nameStart = this.resourceOffset + 1;
            char[] chars = new char[nameLength];
            this.resourceOffset += nameLength + 1;
            for (int j = 0; j < nameLength; j++) {
                chars[j] = (char)(data[nameStart + j] & 255);
            }
            // Characters 1 and 2 of the file name encode texture flags
            switch (chars[1]) {
                case 65:
                case 97:
                    this.textureFlags[i] = (short)(this.textureFlags[i] | 0);
                    break;
                case 71:
                case 103:
                    this.textureFlags[i] = (short)(this.textureFlags[i] | 1);
                    break;
                case 77:
                case 109:
                    this.textureFlags[i] = (short)(this.textureFlags[i] | 3);
                    break;
                case 83:
                case 115:
                    this.textureFlags[i] = (short)(this.textureFlags[i] | 2);
                    break;
                default:
                    this.textureFlags[i] = (short)(this.textureFlags[i] | 0);
                    break;
            }
            // For example, a name whose second and third characters are 'g' and 'w' gets flags 1 |
            // 256 = 257.
            switch (chars[2]) {
                case 87:
                case 119:
                    this.textureFlags[i] = (short)(this.textureFlags[i] | 256);
                    break;
                default:
                    break;
            }
            String texName = new String(chars);
            // A name equal to "black.png" keeps its flags but gets no texture, so its slot in the
            // returned array stays null.
            if (!texName.equals("black.png")) {
                byte[] imageData = Actor.readResource("/" + texName);
                boolean hasAlpha = Actor.hasTextChunk(imageData, 0);
                Image img;
                try {
                    img = Image.createImage(imageData, 0, imageData.length);
                } catch (Exception e) {
                    img = null;
                }
                int format;
                // The M3G format is RGBA (100) when Actor.hasTextChunk reports a chunk in the
                // image data, and RGB (99) otherwise.
                if (!hasAlpha) {
                    format = 99;
                } else {
                    format = 100;
                }
                Image2D image2d = new Image2D(format, img);
                Texture2D texture = new Texture2D(image2d);
                texture.setFiltering(208, 210);
                texture.setWrapping(241, 241);
                texture.setBlending(228);
                textures[i] = texture;
            }
        }
        return textures;
    }

    /**
     * Returns the text unchanged when it fits in right - left pixels; otherwise it drops one
     * character at a time until the prefix plus "..." fits. Font 0 uses smallFont, fonts 1 and 2
     * use menuFont, and any other font value measures as zero width.
     */
    private String truncateText(String text, int left, int right, int font) {
        int width = 0;
        int ellipsisWidth = 0;
        int length = text.length();
        switch (font) {
            case 0:
                width = this.smallFont.stringWidth(text, 0, length);
                ellipsisWidth = this.smallFont.stringWidth("...", 0, 3);
                break;
            case 1:
                width = this.menuFont.stringWidth(text, 0, length);
                ellipsisWidth = this.menuFont.stringWidth("...", 0, 3);
                break;
            case 2:
                width = this.menuFont.stringWidth(text, 0, length);
                ellipsisWidth = this.menuFont.stringWidth("...", 0, 3);
                break;
            default:
                break;
        }
        String result = new String(text);
        if (width <= right - left) {
            return result;
        }
        // Example: a width of 100, text of 130 and an ellipsis of 12 loops until the prefix
        // measures 88 or less. Re-measuring text over the new length equals measuring the
        // shortened result.
        while (width + ellipsisWidth > right - left) {
            result = result.substring(0, length - 1);
            length = result.length();
            switch (font) {
                case 0:
                    width = this.smallFont.stringWidth(text, 0, length);
                    continue;
                case 1:
                    width = this.menuFont.stringWidth(text, 0, length);
                    continue;
                case 2:
                    width = this.menuFont.stringWidth(text, 0, length);
                    continue;
                default:
                    continue;
            }
        }
        return result + "...";
    }

    /**
     * Loads a text resource, applies its backslash control codes and records each line's style and
     * wrapped row count. The previous menu state and item are saved so the screen can return to
     * them.
     */
    private void openTextScreen(String name, boolean scrollable) {
        this.returnMenuState = this.menuState;
        this.returnMenuItem = this.menuItem;
        System.gc();
        this.textLines = new String[256];
        this.lineFlags = new int[256];
        this.lineCount = this.loadTextLines(this.textLines, name, 256);
        this.totalRows = 1;
        int flags = 0;
        for (int line = 0; line < this.lineCount; line++) {
            // A style from \h covers only the line that sets it: its bits are cleared at the start
            // of the next line. A style from \c lasts until \l.
            if ((flags & 0x500) == 1280) {
                flags &= ~0x500;
            }
            // Lines starting with a backslash carry a control code
            if (this.textLines[line].length() >= 2 && this.textLines[line].charAt(0) == '\\') {
                boolean stripCode = true;
                switch (this.textLines[line].charAt(1)) {
                    case 'a':
                        stripCode = false;
                        // \a, \n and \v replace the whole line with a MIDlet property, so no code
                        // is stripped from those lines.
                        this.textLines[line] = "" + midlet.getAppProperty("MIDlet-Name");
                        break;
                    case 'c':
                        flags = 256;
                        break;
                    case 'h':
                        flags = 1280;
                        break;
                    case 'l':
                        flags &= ~0x100;
                        break;
                    case 'n':
                        this.textLines[line] = "v" + midlet.getAppProperty("MIDlet-Version");
                        stripCode = false;
                        break;
                    case 'v':
                        this.textLines[line] = "" + midlet.getAppProperty("MIDlet-Vendor");
                        stripCode = false;
                        break;
                    default:
                        break;
                }
                if (stripCode) {
                    this.textLines[line] = this.textLines[line].substring(2);
                }
            }
            // Removes the previous line's row count from the low byte so only the style bits carry
            // over.
            int style = flags & ~0xff;
            // Rows are counted for the screen width less 8 pixels; a blank line still takes one
            // row.
            int rows = this.smallFont.wrapLineCount(this.textLines[line], 0, this.textLines[line].length(),
                    this.screenWidth - 8, 0, 1, 0);
            if (rows < 1) {
                rows = 1;
            }
            // Example: a \c line that wraps to 3 rows is stored as 256 | 3 = 259. Row counts above
            // 255 would spill into the style bits.
            flags = style | rows;
            this.totalRows += rows;
            this.lineFlags[line] = flags;
        }
        this.scrollable = scrollable;
        this.textScrolled = false;
        this.viewMode = 1;
        this.textScroll = 0;
        this.textCursor = 0;
    }

    /**
     * Ignored entirely while messagesLocked. A message that differs from expectedMessage only sets
     * messageMismatch. Otherwise the text is chosen by gameMode and shown with a trailing period.
     */
    public final void postMessage(int message) {
        if (!this.messagesLocked) {
            this.messagePending = false;
            if (message != this.expectedMessage) {
                this.messageMismatch = true;
                return;
            }
            String text = "";
            if (gameMode == 1) {
                // Mode 1 maps message m (1 to 5) to texts[275 - m]. Mode 2 uses texts[67 - m] and
                // mode 3 uses texts[269 - m] for 1 to 10; for example, mode 2 message 3 gives
                // texts[64].
                switch (message) {
                    case 1:
                        text = this.texts[274];
                        break;
                    case 2:
                        text = this.texts[273];
                        break;
                    case 3:
                        text = this.texts[272];
                        break;
                    case 4:
                        text = this.texts[271];
                        break;
                    case 5:
                        text = this.texts[270];
                        break;
                    default:
                        break;
                }
            } else if (gameMode == 2) {
                switch (message) {
                    case 1:
                        text = this.texts[66];
                        break;
                    case 2:
                        text = this.texts[65];
                        break;
                    case 3:
                        text = this.texts[64];
                        break;
                    case 4:
                        text = this.texts[63];
                        break;
                    case 5:
                        text = this.texts[62];
                        break;
                    case 6:
                        text = this.texts[61];
                        break;
                    case 7:
                        text = this.texts[60];
                        break;
                    case 8:
                        text = this.texts[59];
                        break;
                    case 9:
                        text = this.texts[58];
                        break;
                    case 10:
                        text = this.texts[57];
                        break;
                    default:
                        break;
                }
            } else if (gameMode == 3) {
                switch (message) {
                    case 1:
                        text = this.texts[268];
                        break;
                    case 2:
                        text = this.texts[267];
                        break;
                    case 3:
                        text = this.texts[266];
                        break;
                    case 4:
                        text = this.texts[265];
                        break;
                    case 5:
                        text = this.texts[264];
                        break;
                    case 6:
                        text = this.texts[263];
                        break;
                    case 7:
                        text = this.texts[262];
                        break;
                    case 8:
                        text = this.texts[261];
                        break;
                    case 9:
                        text = this.texts[260];
                        break;
                    case 10:
                        text = this.texts[259];
                        break;
                    default:
                        break;
                }
            }
            // An unknown mode or message leaves the text empty, so only "." is shown.
            this.messageVisible = true;
            this.messageText = text + ".";
        }
    }

    /**
     * Draws only when currentMenu.colorRed is 1, 2, 7 or 9, viewMode is not 4 and no transition is
     * running. Values 1 and 2 draw the 3D preview, and values 7 and 9 draw sprite 160 first.
     */
    private void drawCurrentScreen() {
        this.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.pitchAngle = 20;
        if ((this.currentMenu.colorRed == 2 || this.currentMenu.colorRed == 1 || this.currentMenu.colorRed == 7 || this.currentMenu.colorRed == 9)
                && this.viewMode != 4 && !this.transitioning) {
            if (this.currentMenu.colorRed == 1) {
                // rotationAngle is kept at 32 times degree scale, which renderScene undoes with >>
                // 5.
                this.rotationAngle += this.rotationSpeed << 5;
            }
            if (this.currentMenu.colorRed != 7 && this.currentMenu.colorRed != 9) {
                // Only this path sets soundReady; for 7 and 9, renderScene draws the model only if
                // the flag is already set.
                this.soundReady = true;
                this.renderScene();
            } else {
                this.smallFont.setColorFromRgb(16777215);
                // Sprite size is packed as width << 16 | height
                int width = this.screenWidth - (short)((this.spriteSizes[161] & ~0xFFFF) >> 16) >> 1;
                // Puts the sprite's bottom 8 pixels below the screen centre, but never higher than
                // y = 54. For example, a height of 320 and a sprite 60 high give 108.
                int height = (this.screenHeight >> 1) + 8 - (short)((this.spriteSizes[161] & 0xFFFF) >> 0);
                if (height <= 53) {
                    height = 54;
                }
                this.drawSprite(160, width, height);
                // Value 9 skips the 3D pass whenever colorBlue is non-zero.
                if (this.currentMenu.colorRed != 9 || this.currentMenu.colorBlue == 0) {
                    this.setFieldOfView(70.0f);
                    if (this.currentMenu.colorRed != 9) {
                    }
                    this.renderScene();
                }
            }
        }
    }

    /**
     * Builds the model transform: pushed in front of the camera, tilted by pitchAngle about X,
     * then turned by rotationAngle / 32 degrees about Y. The previewModel is drawn only when
     * soundReady is set.
     */
    private void renderScene() {
        this.cameraTime = 0;
        this.setClip(0, 0, this.screenWidth, this.screenHeight);
        screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        final int[] enum_angles = Actor.enum_angles;
        if (0 != 0 && sessionActive) {
            Transform identity = new Transform();
            identity.setIdentity();
            try {
                this.prepareRender();
                this.graphics3d.render(this.overlayMesh, identity);
            } finally {
                this.releaseRenderTarget();
            }
            sessionActive = false;
        }
        Transform modelTransform = new Transform();
        modelTransform.postTranslate(0.0F, 0.4759375F, -7.234375F);
        modelTransform.postRotate((float)this.pitchAngle, 1.0F, 0.0F, 0.0F);
        modelTransform.postRotate((float)(this.rotationAngle >> 5), 0.0F, 1.0F, 0.0F);
        this.setFieldOfView(70.0F);
        this.transform.setIdentity();
        // The try/finally makes releaseRenderTarget run even when rendering throws, so the target
        // is not left bound.
        try {
            this.prepareRender();
            if (this.soundReady) {
                // Converts degrees to a 24-bit turn: 90 degrees gives 90 * 256 / 360 = 64, shifted
                // to 64 << 16 = 4194304.
                this.previewModel.cameraYaw = (this.rotationAngle >> 5 << 8) / 360 << 16 & 16777215;
                this.previewModel.renderBody(0, modelTransform, true, true, false);
            }
        } finally {
            this.releaseRenderTarget();
        }
    }

    /**
     * Each object uses four ints in objectPositions, in the order x, z, y, angle. Kind 0 is drawn
     * only while blinking is set.
     */
    private void renderObjects() {
        for (int i = 0; i < this.nodeCount; i++) {
            // Skips objects whose timer has reached 8192 and kinds at or above the current stage's
            // id plus pendingData entry.
            if (this.objectTimers[i] >= 8192 || this.objectKinds[i] >= this.id[this.session.stageIndex] + this.pendingData[this.session.stageIndex]) {
                continue;
            }
            int base = i * 4;
            int posX = this.objectPositions[base + 0];
            int posZ = this.objectPositions[base + 1];
            int posY = this.objectPositions[base + 2];
            int angle = this.objectPositions[base + 3];
            if (this.objectKinds[i] != 0 || this.blinking) {
                this.spriteTransform.setIdentity();
                // Positions are fixed-point in units of 1/256 (0.00390625), and the angle factor
                // converts a 24-bit turn to degrees.
                this.spriteTransform.postTranslate(posX * 0.00390625F, posY * 0.00390625F, posZ * 0.00390625F);
                this.spriteTransform.postRotate(angle * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
                this.renderMesh(this.meshes[this.objectKinds[i]], this.spriteTransform);
            }
        }
    }

    /**
     * Draws only the strips near the first actor's current frame, pushing the window 28 ahead or
     * 28 behind depending on the sign of facing. facing combines a direction from cameraTime and
     * camYaw with that actor's energy and dirX.
     */
    private void renderStrips() {
        int yawOffset = this.camYaw * 46603;
        int sin = Actor.sinFixed(this.cameraTime + yawOffset >> 8) >> 4;
        int cos = Actor.cosFixed(this.cameraTime + yawOffset >> 8) >> 4;
        int facing = (sin * this.actorPool[0].energy >> 4) + (cos * this.actorPool[0].dirX >> 4);
        int rows = this.strips.length;
        int start;
        int end;
        int frame = this.actorPool[0].children[0].currentFrame;
        if (facing < -6553) {
            start = frame - 28;
            end = frame + 8;
        } else if (facing > 6553) {
            start = frame - 8;
            end = frame + 28;
        } else {
            start = frame - 28;
            end = frame + 28;
        }
        // Clamped to 0..strips.length; for example, frame 10 with a neutral facing gives start 0
        // and end 38.
        if (start < 0) {
            start = 0;
        }
        if (end > rows) {
            end = rows;
        }
        for (int i = start; i < end; i++) {
            this.graphics3d.render(this.vertexBuffer, this.strips[i], this.appearances[this.appearanceIndices[i]], null);
        }
    }

    /**
     * Spawns two effects only while cars[0].anchorX is negative, the first child's activeFace has
     * bit 256 set, and distance is at least half of baseSpeed.
     */
    private void spawnSparkles() {
        int spawn = 0;
        if (this.cars[0].anchorX >= 0) {
            return;
        }
        if ((this.cars[0].children[0].activeFace & 256) != 0) {
            spawn = 1;
            if (this.cars[0].distance < this.cars[0].baseSpeed >> 1) {
                spawn = 0;
            }
        }
        if (spawn != 1) {
            return;
        }
        // Each offset is either -8192 or +8192, depending on bit 0x4000 of the random value.
        int offsetX = (nextRandom() & 0x4000) - 8192;
        int offsetY = (nextRandom() & 0x4000) - 8192;
        for (int j = 0; j < 2; j++) {
            // offsetX and offsetY are overwritten by the first child's result, so the second child
            // is placed from that result rather than from the random offset.
            offsetX = this.cars[0].posX + (this.cars[0].children[j].velX + offsetX >> 8) >> 1;
            offsetY = this.cars[0].posY - (this.cars[0].children[j].heading2 + offsetY >> 8) >> 1;
            this.cars[0].spawnEffect(4, 120, offsetX, offsetY, (this.cars[0].children[j].colorGreen >> 8) + 15);
        }
    }

    /**
     * Cell 0 of both groups is always enabled. Each colour cell c is enabled by bit c - 1 of
     * counter, and border cells 1..dirtyCount are enabled. colorBlue ends at the highest enabled
     * cell of each group.
     */
    private void rebuildLayout() {
        this.colorGroup.colorBlue = 0;
        int cell = 1;
        this.borderGroup.colorBlue = 0;
        this.colorGroup.children[0].audioEnabled = true;
        while (cell < this.cellTotal) {
            // Example: counter = 5 with cellTotal = 4 enables colour cells 1 and 3, leaving
            // colorBlue at 3.
            if ((this.counter & 1 << cell - 1) != 0) {
                this.colorGroup.children[cell].audioEnabled = true;
                this.colorGroup.colorBlue = cell;
            } else {
                this.colorGroup.children[cell].audioEnabled = false;
            }
            cell++;
        }
        this.borderGroup.children[0].audioEnabled = true;
        for (cell = 1; cell < this.cellTotal; cell++) {
            if (this.dirtyCount >= cell && cell < this.cellTotal) {
                this.borderGroup.colorBlue = cell;
                this.borderGroup.children[cell].audioEnabled = true;
            } else {
                this.borderGroup.children[cell].audioEnabled = false;
            }
        }
    }
}
