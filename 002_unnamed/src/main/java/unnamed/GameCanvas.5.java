package unnamed;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas
implements Runnable {
    public volatile int frameBusy;
    volatile int phase;
    volatile int pendingState;
    static final int[] frameTable;
    static Graphics graphics;
    protected int[] layout;
    protected Image[] images;
    protected byte[][] rawData;
    protected Image[] images2;
    protected int pendingCount;
    protected int flags;
    protected String statusText;
    private boolean firstRun;
    private int counter;
    private int screenWidth;
    private int screenHeight;
    private boolean animating;
    private Entity smallFont;
    private Entity largeFont;
    private int language;
    private int anchorX;
    private int anchorZ;
    private int anchorY;
    private int lastTime;
    private int direction;
    private int languageIndex;
    private String[] strings;
    private boolean busy;
    private int defaultIndex;
    private byte gameMode2;
    private int pendingAction3;
    private int[] hudIndexA;
    private int[] buttonY;
    private int[] columnX;
    private int scrollOffset;
    private boolean adShown;
    private short[] shortBuffer;
    private boolean debugMode2;
    public Entity player;
    float[] floatArray;
    boolean dirty;
    int bottomMargin;
    int bonusCount;
    int loadStage;
    byte[] byteData;
    byte[] buttonStates;
    Entity activeNode;
    int bodyLength;
    int clipWidth;
    int clipHeight;
    boolean ready2;
    PolygonMode polygonMode2;
    CompositingMode blendMode;
    int gameState;
    int clock;
    Entity level;
    int lastMove;
    byte[] byteTable;
    Entity[] cars;

    // Replaces each "$n" placeholder with the n-th argument
    void formatMessage(String string, String[] stringArray) {
        StringBuffer stringBuffer = new StringBuffer();
        int n = 0;
        int n2 = 0;
        while ((n2 = string.indexOf('$', n)) != -1) {
            stringBuffer.append(string.substring(n, n2));
            // The character after '$' is read as a single decimal digit, so only $0..$9 are
            // supported; a '$' as the last character throws StringIndexOutOfBoundsException.
            int n3 = string.charAt(n2 + 1) - 48;
            // Out-of-range or non-digit placeholders are dropped silently rather than copied
            // through.
            if (n3 >= 0 && n3 < stringArray.length) {
                stringBuffer.append(stringArray[n3]);
            }
            // Skips both the '$' and its digit, e.g. "Lap $0 of $1" with {"2","5"} becomes "Lap 2
            // of 5".
            n = n2 + 2;
        }
        stringBuffer.append(string.substring(n, string.length()));
        this.statusText = stringBuffer.toString();
    }

    /**
     * Shortens the text until it plus "..." fits between x positions n and n2, using the font
     * chosen by n3 (0 small, 1 or 2 large); text that already fits is returned unchanged.
     */
    private String truncateText(String string, int n, int n2, int n3) {
        int f = 0;
        int n5 = 0;
        String string2 = new String(string);
        int n4 = string.length();
        switch (n3) {
            case 0: {
                f = this.smallFont.stringWidth(string, 0, n4);
                n5 = this.smallFont.stringWidth("...", 0, 3);
                break;
            }
            case 1: {
                f = this.largeFont.stringWidth(string, 0, n4);
                n5 = this.largeFont.stringWidth("...", 0, 3);
                break;
            }
            case 2: {
                f = this.largeFont.stringWidth(string, 0, n4);
                n5 = this.largeFont.stringWidth("...", 0, 3);
                break;
            }
            default: {
                break;
            }
        }
        // For an unknown font selector both widths stay 0, so the text is always returned as is.
        if (f <= n2 - n) {
            return string2;
        }
        // Each pass measures the original string over the first n4 characters, so the width
        // shrinks one character at a time; if even "..." alone is wider than the space, this runs
        // until substring fails on an empty string.
        while (f + n5 > n2 - n) {
            string2 = string2.substring(0, n4 - 1);
            n4 = string2.length();
            switch (n3) {
                case 0: {
                    f = this.smallFont.stringWidth(string, 0, n4);
                    continue;
                }
                case 1: {
                    f = this.largeFont.stringWidth(string, 0, n4);
                    continue;
                }
                case 2: {
                    f = this.largeFont.stringWidth(string, 0, n4);
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
        // The ellipsis is appended only when something was cut.
        string2 = new StringBuffer().append(string2).append("...").toString();
        return string2;
    }

    private void drawBoxedText(String string, int n, int n2) {
        int n5 = n2 + 4;
        // Widths and heights get 2 pixels of padding; the outer box adds 2 more on each side as a
        // border in the colour 13158600.
        int n3 = this.largeFont.textWidth(string, 0, string.length(), this.screenWidth, n, n2, 1, 0) + 2;
        int n4 = this.largeFont.textHeight(string, 0, string.length(), this.screenWidth, 0) + 2;
        // The outer box is drawn first so the inner black box covers all but a 2-pixel frame.
        this.fillBox(n - (n3 >> 1) - 2, n5 - 4, n3 + 4, n4 + 4, 13158600);
        this.fillBox(n - (n3 >> 1), n5 - 2, n3, n4, 0);
        this.largeFont.drawText(string, 0, string.length(), this.screenWidth, n, n5, 1, 0, -1, -1);
    }

    private void drawTitle(int n) {
        this.fillBox(0, n, this.screenWidth, this.smallFont.lineHeight() + 2, 0);
        this.smallFont.drawText(this.strings[0], 0, this.strings[0].length(), this.screenWidth, this.screenWidth >> 1, n + 2, 1, 0, -1, -1);
    }

    // Moves the left margin right until the text fits in at most two lines
    private void drawFittedText(int n) {
        int n2 = 20;
        int n3 = this.smallFont.lineHeight() + 2;
        // The loop also keeps going while the measured width equals the margin itself, so the
        // margin grows at least until that coincidence is broken.
        while (this.largeFont.lineCount(this.strings[n], 0, this.strings[n].length(), n2, this.screenWidth - n2 - 10, this.screenHeight - n3 - 25, 4, 0) > 2 || n2 == this.largeFont.textWidth(this.strings[n], 0, this.strings[n].length(), n2, this.screenWidth - n2 - 10, this.screenHeight - n3 - 25, 4, 0)) {
            ++n2;
        }
        this.largeFont.drawText(this.strings[n], 0, this.strings[n].length(), n2, this.screenWidth - n2 - 10, this.screenHeight - n3 - 25, 4, 0, -1, -1);
    }

    private void drawLabel(int n, int n2) {
        // Labels sit one pixel higher than a full title line from the bottom edge.
        int n3 = this.smallFont.lineHeight() + 2 - 1;
        int n4 = this.smallFont.stringWidth(this.strings[n], 0, this.strings[n].length()) + 2;
        this.smallFont.setColor(16777215);
        // n2 selects the corner: 0 centres the label on the left soft-key area, anything else on
        // the right.
        if (n2 == 0) {
            this.smallFont.drawString(this.strings[n], 0, this.strings[n].length(), n4 >> 1, this.screenHeight - n3, 1);
        } else {
            this.smallFont.drawString(this.strings[n], 0, this.strings[n].length(), this.screenWidth - (n4 >> 1), this.screenHeight - n3, 1);
        }
    }

    private void drawCenteredSprite(int n, int n2) {
        // The high half of entry n+1 holds the width and the low half the height, as signed 16-bit
        // values.
        short s = (short)(this.layout[n + 1] >> 16);
        short s2 = (short)(this.layout[n + 1] & 0xFFFF);
        // Centres the sprite vertically inside the bottom 21-pixel strip.
        int n3 = this.screenHeight - 21 + (this.screenHeight - (this.screenHeight - 21) - s2 >> 1);
        if (n2 == 0) {
            this.drawElement(n, 21 - s >> 1, n3);
        } else {
            int n4 = this.screenWidth - 21 + (this.screenWidth - (this.screenWidth - 21) - s >> 1);
            this.drawElement(n, n4, n3);
        }
    }

    // Decrements the image's reference count kept in the low half of its layout entry
    protected final void releaseImage2(int n) {
        // Entry n+2 high half indexes the shared image record; that record keeps the image slot in
        // its high half and the count in its low half.
        short s = (short)(this.layout[n + 2] >> 16);
        int n2 = (short)(this.layout[s] & 0xFFFF);
        short s2 = (short)(this.layout[s] >> 16);
        // The image is dropped only when the count reaches exactly zero; further releases clamp
        // the count at 0 instead of going negative.
        if (--n2 == 0) {
            this.images[s2] = null;
        }
        if (n2 < 0) {
            n2 = 0;
        }
        int n3 = this.layout[s];
        // Rewrites only the count half so the image slot index is kept.
        n3 &= 0xFFFF0000;
        this.layout[s] = n3 |= n2;
    }

    /**
     * Walks the child list stored at the index in the low half of entry n+1; the list length is in
     * that record's high half.
     */
    protected final void unloadChildren(int n) {
        short s = (short)(this.layout[n + 1] & 0xFFFF);
        short s2 = (short)(this.layout[s] >> 16);
        for (int i = 0; i < s2; ++i) {
            int n2 = this.readPackedShort(s, i);
            int n3 = n2 + 1;
            int n4 = (short)(this.layout[n3] & 0xFFFF);
            // The false flag is passed for every child; what it selects is defined by loadImage.
            this.loadImage(n4, false);
        }
    }

    protected final void releaseChildren(int n) {
        short s = (short)(this.layout[n + 1] & 0xFFFF);
        short s2 = (short)(this.layout[s] >> 16);
        for (int i = 0; i < s2; ++i) {
            int n2 = this.readPackedShort(s, i);
            int n3 = n2 + 1;
            int n4 = (short)(this.layout[n3] & 0xFFFF);
            this.releaseImage2(n4);
        }
    }

    private void drawSprite(int n, int n2, int n3) {
        // This mirrored variant subtracts the x offset and draws from images2, the flipped copies,
        // where drawElement adds it.
        int n4 = n2 - (short)(this.layout[n] >> 16);
        int n5 = n3 + (short)(this.layout[n] & 0xFFFF);
        short s = (short)(this.layout[n + 1] >> 16);
        short s2 = (short)(this.layout[n + 1] & 0xFFFF);
        short s3 = (short)(this.layout[n + 2] & 0xFFFF);
        short s4 = (short)(this.layout[n + 3] >> 16);
        boolean bl = (short)(this.layout[n + 4] & 0xFFFF) != 0;
        short s5 = (short)(this.layout[n + 2] >> 16);
        short s6 = (short)(this.layout[s5] >> 16);
        // The image is positioned so its right edge lines up with the clip, making the frame read
        // from the opposite side of the sheet.
        this.drawClipped(s6, n4 + s3 - this.images[s6].getWidth(), n5 - s4, n4 - s, n5, s, s2, bl, true);
    }

    final void drawElement(int n, int n2, int n3) {
        int n4 = n2 + (short)(this.layout[n] >> 16);
        int n5 = n3 + (short)(this.layout[n] & 0xFFFF);
        short s = (short)(this.layout[n + 1] >> 16);
        short s2 = (short)(this.layout[n + 1] & 0xFFFF);
        short s3 = (short)(this.layout[n + 2] & 0xFFFF);
        short s4 = (short)(this.layout[n + 3] >> 16);
        boolean bl = (short)(this.layout[n + 4] & 0xFFFF) != 0;
        short s5 = (short)(this.layout[n + 2] >> 16);
        short s6 = (short)(this.layout[s5] >> 16);
        this.drawClipped(s6, n4 - s3, n5 - s4, n4, n5, s, s2, bl, false);
    }

    /**
     * Intersects the frame rectangle with the drawing area from x 0 to clipWidth and y bodyLength
     * to bodyLength+clipHeight before drawing.
     */
    final void drawClipped(int n, int n2, int n3, int n4, int n5, int n6, int n7, boolean bl, boolean bl2) {
        int n8 = n4;
        int n9 = n5;
        int n10 = n6;
        int n11 = n7;
        if (n8 < 0) {
            n10 -= 0 - n8;
            n8 = 0;
        }
        if (n8 + n10 > 0 + this.clipWidth) {
            n10 = 0 + this.clipWidth - n8;
        }
        if (n9 < this.bodyLength) {
            n11 -= this.bodyLength - n9;
            n9 = this.bodyLength;
        }
        if (n9 + n11 > this.bodyLength + this.clipHeight) {
            n11 = this.bodyLength + this.clipHeight - n9;
        }
        // Nothing is drawn, and the clip is left unchanged, when the frame lies entirely outside
        // the area.
        if (n10 <= 0 || n11 <= 0) {
            return;
        }
        graphics.setClip(n8, n9, n10, n11);
        // An unloaded image is skipped silently; the clip has already been set at this point.
        if (this.images[n] == null) {
            return;
        }
        if (bl2 && this.images2[n] == null) {
            return;
        }
        if (bl2) {
            // Anchor 20 is TOP|LEFT.
            graphics.drawImage(this.images2[n], n2, n3, 20);
        } else {
            graphics.drawImage(this.images[n], n2, n3, 20);
        }
    }

    // Reads the big-endian int table from /data.bin; I/O errors are rethrown unchecked
    protected final void loadData() {
        try {
            DataInputStream dataInputStream = null;
            try {
                dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/data.bin"));
                int n = dataInputStream.readInt();
                // The leading int gives the byte length; any 1–3 bytes past a multiple of four are
                // read but ignored.
                this.layout = new int[n >> 2];
                byte[] byArray = new byte[n];
                int n2 = n >> 2;
                dataInputStream.readFully(byArray);
                for (int i = 0; i < n2; ++i) {
                    int n3 = i << 2;
                    // Big-endian decode; only the top byte keeps its sign.
                    this.layout[i] = byArray[n3] << 24 | (byArray[n3 + 1] & 0xFF) << 16 | (byArray[n3 + 2] & 0xFF) << 8 | byArray[n3 + 3] & 0xFF;
                }
            }
            finally {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            }
        }
        catch (Throwable throwable) {
            // Rethrows checked exceptions without declaring them, so callers get the original
            // exception type.
            throw GameCanvas.sneakyThrow(throwable);
        }
    }

    private void loadConfig() {
        RecordStore recordStore = null;
        this.language = 0;
        // The language and dirty flag are reset before reading so every failure path ends with
        // defaults.
        this.markDirty();
        // Only the first 16 bytes hold data, but the buffer allows for 24 ints; getRecord throws
        // if the stored record is larger than 96 bytes.
        byte[] byArray = new byte[96];
        int[] nArray = new int[24];
        try {
            recordStore = RecordStore.openRecordStore("config", false);
            recordStore.getRecord(1, byArray, 0);
        }
        catch (RecordStoreNotFoundException recordStoreNotFoundException) {
            // A missing store is created with current defaults.
            this.saveConfig();
            return;
        }
        catch (Exception exception) {
            this.language = 0;
            this.markDirty();
            this.saveConfig();
            return;
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception exception) {}
            }
        }
        for (int i = 0; i < 24; ++i) {
            int n = i << 2;
            nArray[i] = byArray[n] << 24 | (byArray[n + 1] & 0xFF) << 16 | (byArray[n + 2] & 0xFF) << 8 | byArray[n + 3] & 0xFF;
        }
        // 51 marks a valid settings record
        if (nArray[0] != 51) {
            this.saveConfig();
            return;
        }
        // This value is overwritten two lines below, so the animation flag always ends up true
        // after a valid load.
        this.animating = nArray[1] != 0;
        this.pendingCount = nArray[2];
        this.animating = true;
        // Only the low byte of the stored language is kept.
        this.language = (byte)nArray[3];
    }

    private void saveConfig() {
        // Layout: marker 51, animation flag, pending count, language; four big-endian ints, 16
        // bytes.
        int[] nArray = new int[]{51, this.animating ? 1 : 0, this.pendingCount, this.language};
        RecordStore recordStore = null;
        byte[] byArray = new byte[16];
        for (int i = 0; i < 4; ++i) {
            int n = nArray[i];
            int n2 = i << 2;
            byArray[n2] = (byte)(n >> 24);
            byArray[n2 + 1] = (byte)(n >> 16);
            byArray[n2 + 2] = (byte)(n >> 8);
            byArray[n2 + 3] = (byte)n;
        }
        try {
            recordStore = RecordStore.openRecordStore("config", true);
            // Record 1 is overwritten if any record exists, otherwise created; save failures are
            // ignored.
            if (recordStore.getNumRecords() != 0) {
                recordStore.setRecord(1, byArray, 0, byArray.length);
            } else {
                recordStore.addRecord(byArray, 0, byArray.length);
            }
        }
        catch (Exception exception) {
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception exception) {}
            }
        }
    }

    private void saveLanguage() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("currentLanguage2", true);
            byte[] byArray = new byte[1];
            byArray[0] = (byte)this.languageIndex;
            // Any store without exactly one record is recreated so the language always sits in
            // record 1.
            if (recordStore.getNumRecords() != 1) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("currentLanguage2");
                recordStore = RecordStore.openRecordStore("currentLanguage2", true);
                recordStore.addRecord(byArray, 0, 1);
            } else {
                byte[] byArray2 = recordStore.getRecord(1);
                byArray2[0] = (byte)this.languageIndex;
                recordStore.setRecord(1, byArray2, 0, 1);
            }
        }
        catch (RecordStoreFullException recordStoreFullException) {
            // A full store is remembered in ready2 instead of being retried.
            this.ready2 = true;
        }
        catch (Exception exception) {
            this.deleteLanguageStore();
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception exception) {}
            }
        }
    }

    private boolean loadLanguage() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("currentLanguage2", false);
            if (recordStore.getNumRecords() == 1) {
                byte[] byArray = recordStore.getRecord(1);
                this.languageIndex = byArray[0];
                // Only indexes 0..4 are accepted; anything else falls back to 0 without loading
                // text.
                if (this.languageIndex > -1 && this.languageIndex < 5) {
                    this.loadText(this.languageIndex);
                    this.setLocale(this.languageIndex);
                    return true;
                }
                this.languageIndex = 0;
                return false;
            }
            this.languageIndex = 0;
            return false;
        }
        catch (InvalidRecordIDException invalidRecordIDException) {
            this.deleteLanguageStore();
            this.languageIndex = 0;
            return false;
        }
        catch (Exception exception) {
            this.deleteLanguageStore();
            this.languageIndex = 0;
            return false;
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception exception) {}
            }
        }
    }

    private void startGame() {
        // The side, start time and anchor position from the first car are captured only once,
        // while still unset (zero).
        if (this.direction == 0) {
            this.direction = this.computeSide();
        }
        if (this.lastTime == 0) {
            this.lastTime = this.clock;
            this.anchorX = this.cars[0].posX;
            this.anchorZ = this.cars[0].posZ;
            this.anchorY = this.cars[0].posY;
        }
        // Advances the load stage from 1 to 2 only; other stages are left as they are.
        if (this.loadStage == 1) {
            this.loadStage = 2;
        }
        this.level.active = true;
        if (this.gameState != 4) {
            this.setGameState(4);
        }
    }

    private void resetState() {
        // The debug flag is set only on the very first reset.
        if (this.firstRun) {
            this.firstRun = false;
            this.debugMode2 = true;
        }
        this.adShown = false;
        this.gameMode2 = 0;
        this.busy = false;
        this.scrollOffset = 0;
        this.pendingAction3 = 0;
        this.defaultIndex = this.player.stateIndex;
        this.scheduleEvent(this.defaultIndex);
        this.updateCheckpoints();
        this.columnX[0] = 346;
        this.columnX[1] = 338;
        this.columnX[2] = 350;
        this.columnX[3] = 284;
        this.columnX[4] = 292;
        this.columnX[5] = 342;
        this.columnX[6] = 334;
        this.columnX[7] = 330;
        this.hudIndexA[0] = 288;
        this.hudIndexA[1] = 292;
        this.hudIndexA[2] = 338;
        this.hudIndexA[3] = 296;
        this.hudIndexA[4] = 338;
        this.hudIndexA[5] = 280;
        this.buttonY[0] = 316;
        this.buttonY[1] = 310;
        this.buttonY[2] = 320;
        this.buttonY[3] = 302;
        this.buttonY[4] = 324;
        this.buttonY[5] = 306;
    }

}
