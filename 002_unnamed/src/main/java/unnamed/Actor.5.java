/*
 * Keeps a player profile and moves it to and from one fixed-size 2497-byte record in the
 * "FFF_profile" record store. It also resets that profile to defaults, copies sound data out of
 * the shared resource banks into playback slots, and draws bitmap-font strings. Most of the state
 * is split between this object and the GameCanvas in world, and the layout, resourceData and
 * drawing helpers come from world. loadProfile always calls saveProfile(true) first, so a missing
 * or damaged store is replaced by a default record before the read. resetState fills in every
 * field that the record holds, and saveProfile and loadProfile walk the same byte layout in the
 * same order.
 */
package unnamed;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class Actor implements Runnable {

    private static final Object lock;

    private static MIDlet midlet;

    private static String statusText = "";

    private static byte[] buffer;

    private int[] scratch;

    private VertexBuffer vertexBuffer;

    private float[][] frames;

    private int[] bodyIndices;

    private Mesh mesh;

    private int[] headIndices;

    private int[] limbIndices;

    private int bufferSize;

    /**
     * Five ints saved beside fontChars in the profile record; each one is followed there by that
     * row's nine chars.
     */
    public int[] bonuses;

    public int codeCount;

    public int[][] grid;

    /**
     * Sixteen ints that are zeroed on reset and stored as the last 64 bytes of the record;
     * loadSound writes the loaded resource index into entry count2.
     */
    public int[] fixedMatrix;

    public int groundLevel;

    /**
     * Owner of the resources, mimeTypes and setVolume slots that loadSound fills.
     */
    public Actor activeActor;

    public char[] chars;

    public char[] nameChars;

    /**
     * Index into world.layout whose following entry leads, through two more lookups, to the font
     * image used by drawText.
     */
    public int baseIndex;

    public boolean failed;

    /**
     * Read by the text drawers as a glyph-metrics table. Only the low byte of each char is used,
     * and each glyph takes eight entries starting at entry 6.
     */
    public char[] charBuffer;

    /**
     * Next free sound slot; loadSound uses its current value and then increments it.
     */
    public int count2;

    public int[] bestCosts;

    public int elapsed;

    public int impactA;

    public int blue;

    public int altitude;

    public int count;

    /**
     * 16 rows of 5 times, reset to the sentinel 59999999 and saved with nine glyph chars per
     * entry.
     */
    public int[][] bestScores;

    public char[][][] glyphs;

    public char[][] fontChars;

    /**
     * Index into world.layout whose low 16 bits, when equal to 12, raise every glyph by two
     * pixels.
     */
    public int tableOffset;

    public int cursor;

    public int ballX;

    public int bonus;

    public int highScore;

    /**
     * Shared canvas that owns the layout tables, resource banks and the rest of the profile
     * counters.
     */
    GameCanvas world;

    /**
     * Byte buffers indexed by sound slot, and filled by loadSound on activeActor.
     */
    byte[][] resources;

    /**
     * MIME type for each slot in resources, set together with the buffer.
     */
    String[] mimeTypes;

    /**
     * Puts every field the profile record holds back to its default. It is called from
     * saveProfile(true) just before a fresh record is written, so the zeros, sentinels and default
     * times set here are exactly what lands in the store.
     */
    private void resetState() {
        for (int i = 0; i < 16; i++) {
            this.fixedMatrix[i] = 0;
        }

        this.world.counterE = 0;

        this.world.checkpoint2 = 0;

        this.world.cursor = 0;

        this.world.currentIndex = 0;

        // All 16 rows get the 59999999 sentinel. Only rows below world.carCount are given real
        // default times further down, so higher rows keep the sentinel.
        for (int k = 0; k < 16; k++) {
            for (int j = 0; j < 5; j++) {
                this.bestScores[k][j] = 59999999;
                for (int k1 = 0; k1 < 9; k1++) {
                    this.glyphs[k][j][k1] = '\0';
                }
            }
        }

        for (int k = 0; k < 5; k++) {
            this.bonuses[k] = 0;
            for (int l1 = 0; l1 < 9; l1++) {
                this.fontChars[k][l1] = '\0';
            }
        }

        for (int k = 0; k < 6; k++) {
            this.world.lastKey[k] = 0;
            this.world.rankTimes[k] = 0;
            // rankOrder starts as the identity order 0..5.
            this.world.rankOrder[k] = k;
        }

        for (int k = 0; k < this.world.carCount; k++) {
            this.world.bestTimes[k] = 0;
        }

        // Six entries per car. -1 marks an empty edgeIndex entry, and this matches the 6*carCount
        // slots the profile layout actually uses.
        for (int k = 0; k < this.world.carCount * 6; k++) {
            this.world.edgeIndex[k] = -1;
            this.world.amounts[k] = 0;
        }

        for (int k = 0; k < 4; k++) {
            this.bodyIndices[k] = 0;
            this.headIndices[k] = 0;
        }

        this.ballX = 0;
        this.count2 = 0;
        this.bonus = 0;
        this.impactA = 0;
        this.cursor = 0;
        this.highScore = 0;
        this.groundLevel = 0;

        for (int k = 0; k < 15; k++) {
            this.chars[k] = '\0';
        }

        for (int k = 0; k < 9; k++) {
            this.nameChars[k] = '\0';
            this.charBuffer[k] = '\0';
        }

        // limbIndices and bestCosts take the same 59999999 sentinel as bestScores, and scratch
        // goes to zero.
        for (int k = 0; k < 4; k++) {
            this.limbIndices[k] = 59999999;
            this.scratch[k] = 0;
            this.bestCosts[k] = 59999999;
        }

        // These run after every clearing loop above, so whatever initTables and initPatterns set
        // is not wiped again by this method.
        this.initTables();
        for (int k = 0; k < 16; k++) {
            this.initPatterns(k);
        }

        // default best times per track, given as minutes, seconds and hundredths
        for (int k = 0; k < this.world.carCount; k++) {
            // k is compared against world fields in order, and the first match wins. If two of
            // those fields hold the same value, only the earlier branch applies, and a row that
            // matches none keeps 59999999.
            if (k == 0) {
                this.bestScores[k][0] = this.world.timeToMillis(1, 19, 64);
                this.bestScores[k][1] = this.world.timeToMillis(1, 21, 8);
                this.bestScores[k][2] = this.world.timeToMillis(1, 27, 32);
                this.bestScores[k][3] = this.world.timeToMillis(1, 29, 76);
                this.bestScores[k][4] = this.world.timeToMillis(1, 34, 0);
            }
            else if (k == this.world.modeChase) {
                this.bestScores[k][0] = this.world.timeToMillis(1, 20, 81);
                this.bestScores[k][1] = this.world.timeToMillis(1, 28, 11);
                this.bestScores[k][2] = this.world.timeToMillis(1, 35, 65);
                this.bestScores[k][3] = this.world.timeToMillis(1, 43, 0);
                this.bestScores[k][4] = this.world.timeToMillis(1, 50, 24);
            }
            else if (k == this.world.modeRace) {
                this.bestScores[k][0] = this.world.timeToMillis(2, 17, 0);
                this.bestScores[k][1] = this.world.timeToMillis(2, 22, 11);
                this.bestScores[k][2] = this.world.timeToMillis(2, 28, 65);
                this.bestScores[k][3] = this.world.timeToMillis(2, 32, 0);
                this.bestScores[k][4] = this.world.timeToMillis(2, 38, 24);
            }
            else if (k == this.world.stateRace) {
                this.bestScores[k][0] = this.world.timeToMillis(1, 58, 10);
                this.bestScores[k][1] = this.world.timeToMillis(2, 1, 2);
                this.bestScores[k][2] = this.world.timeToMillis(2, 3, 0);
                this.bestScores[k][3] = this.world.timeToMillis(2, 11, 12);
                this.bestScores[k][4] = this.world.timeToMillis(2, 19, 45);
            }
            else if (k == this.world.codeB) {
                this.bestScores[k][0] = this.world.timeToMillis(1, 57, 0);
                this.bestScores[k][1] = this.world.timeToMillis(2, 1, 2);
                this.bestScores[k][2] = this.world.timeToMillis(2, 6, 0);
                this.bestScores[k][3] = this.world.timeToMillis(2, 11, 12);
                this.bestScores[k][4] = this.world.timeToMillis(2, 16, 45);
            }
            else if (k == this.world.codeA) {
                this.bestScores[k][0] = this.world.timeToMillis(1, 59, 89);
                this.bestScores[k][1] = this.world.timeToMillis(2, 2, 41);
                this.bestScores[k][2] = this.world.timeToMillis(2, 5, 45);
                this.bestScores[k][3] = this.world.timeToMillis(2, 9, 44);
                this.bestScores[k][4] = this.world.timeToMillis(2, 15, 1);
            }
            else if (k == this.world.stateResults) {
                this.bestScores[k][0] = this.world.timeToMillis(1, 39, 3);
                this.bestScores[k][1] = this.world.timeToMillis(1, 41, 2);
                this.bestScores[k][2] = this.world.timeToMillis(2, 43, 0);
                this.bestScores[k][3] = this.world.timeToMillis(2, 46, 12);
                this.bestScores[k][4] = this.world.timeToMillis(2, 49, 45);
            }
            else if (k == this.world.codeC) {
                this.bestScores[k][0] = this.world.timeToMillis(2, 36, 3);
                this.bestScores[k][1] = this.world.timeToMillis(2, 42, 36);
                this.bestScores[k][2] = this.world.timeToMillis(2, 48, 64);
                this.bestScores[k][3] = this.world.timeToMillis(2, 53, 48);
                this.bestScores[k][4] = this.world.timeToMillis(2, 59, 76);
            }
            else if (k == 0) {
                this.bestScores[k][0] = this.world.timeToMillis(2, 40, 0);
                this.bestScores[k][1] = this.world.timeToMillis(2, 45, 0);
                this.bestScores[k][2] = this.world.timeToMillis(2, 50, 0);
                this.bestScores[k][3] = this.world.timeToMillis(2, 55, 0);
                this.bestScores[k][4] = this.world.timeToMillis(3, 0, 0);
            }
            else if (k == 0) {
                this.bestScores[k][0] = this.world.timeToMillis(2, 40, 0);
                this.bestScores[k][1] = this.world.timeToMillis(2, 45, 0);
                this.bestScores[k][2] = this.world.timeToMillis(2, 50, 0);
                this.bestScores[k][3] = this.world.timeToMillis(2, 55, 0);
                this.bestScores[k][4] = this.world.timeToMillis(3, 0, 0);
            }
            else if (k == 0) {
                this.bestScores[k][0] = this.world.timeToMillis(2, 40, 0);
                this.bestScores[k][1] = this.world.timeToMillis(2, 45, 0);
                this.bestScores[k][2] = this.world.timeToMillis(2, 50, 0);
                this.bestScores[k][3] = this.world.timeToMillis(2, 55, 0);
                this.bestScores[k][4] = this.world.timeToMillis(3, 0, 0);
            }
            else if (k == 0) {
                this.bestScores[k][0] = this.world.timeToMillis(2, 40, 0);
                this.bestScores[k][1] = this.world.timeToMillis(2, 45, 0);
                this.bestScores[k][2] = this.world.timeToMillis(2, 50, 0);
                this.bestScores[k][3] = this.world.timeToMillis(2, 55, 0);
                this.bestScores[k][4] = this.world.timeToMillis(3, 0, 0);
            }
            else if (k == 0) {
                this.bestScores[k][0] = this.world.timeToMillis(2, 40, 0);
                this.bestScores[k][1] = this.world.timeToMillis(2, 45, 0);
                this.bestScores[k][2] = this.world.timeToMillis(2, 50, 0);
                this.bestScores[k][3] = this.world.timeToMillis(2, 55, 0);
                this.bestScores[k][4] = this.world.timeToMillis(3, 0, 0);
            }
            else if (k == 0) {
                this.bestScores[k][0] = this.world.timeToMillis(2, 40, 0);
                this.bestScores[k][1] = this.world.timeToMillis(2, 45, 0);
                this.bestScores[k][2] = this.world.timeToMillis(2, 50, 0);
                this.bestScores[k][3] = this.world.timeToMillis(2, 55, 0);
                this.bestScores[k][4] = this.world.timeToMillis(3, 0, 0);
            }
            else if (k == 0) {
                this.bestScores[k][0] = this.world.timeToMillis(2, 40, 0);
                this.bestScores[k][1] = this.world.timeToMillis(2, 45, 0);
                this.bestScores[k][2] = this.world.timeToMillis(2, 50, 0);
                this.bestScores[k][3] = this.world.timeToMillis(2, 55, 0);
                this.bestScores[k][4] = this.world.timeToMillis(3, 0, 0);
            }
        }

        // The world-side resets run last, after this object's fields and default times are in
        // place.
        this.world.resetState2();
        this.world.resetCounters();
    }

    /**
     * Fills the profile fields from record 1 of "FFF_profile". Any store failure, missing record,
     * wrong length or wrong header byte sends it to clearProfile instead.
     */
    public void loadProfile() {

        // While world.dirty is set, nothing is read, so in-memory values are not overwritten by
        // the stored ones.
        if (this.world.dirty) {
            return;
        }

        // Makes sure the store holds exactly one record, writing a default one through resetState
        // if not, so the read below normally succeeds.
        this.saveProfile(true);

        RecordStore recordstore = null;
        byte abyte0[] = null;
        boolean storeError = false;
        try {
            // Opened without create. If the store is absent, RecordStoreNotFoundException (a
            // RecordStoreException) is thrown and handled by the catch below.
            recordstore = RecordStore.openRecordStore("FFF_profile", false);
            if (recordstore.getNumRecords() != 1) {
                storeError = true;
            } else {
                abyte0 = recordstore.getRecord(1);
            }
        } catch (RecordStoreFullException _ex) {
            // A full store also raises world.ready2, the same flag saveProfile raises on this
            // error.
            this.world.ready2 = true;

            this.clearProfile();
        } catch (RecordStoreException _ex) {
            this.clearProfile();
        } finally {
            // The store is closed on every path, and any close error is ignored.
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (Exception _ex) {
                }
            }
        }

        // abyte0 is still null when an exception was caught above, so that path also reaches
        // clearProfile here.
        if (storeError) {
            this.clearProfile();
            return;
        } else if (abyte0 == null) {
            this.clearProfile();
            return;
        } else if (abyte0.length != 2497) {
            this.clearProfile();
            return;
        } else if (abyte0[0] != 51) {
            this.clearProfile();
        } else {
            // Reading starts just past the header byte, and i is advanced by each field's width.
            int i = 0 + 1;
            this.world.counterE = this.readIntBEAt(abyte0, i);
            i += 4;
            int k1;
            // Only 6*carCount of the 96 slots hold data. The skip loop below moves i past the
            // rest, so later fields stay at fixed offsets whatever carCount is.
            for (k1 = 0; k1 < 6 * this.world.carCount; k1++) {
                this.world.edgeIndex[k1] = this.readIntBEAt(abyte0, i);
                i += 4;
            }

            // skip the unused slots of the fixed-size table
            while (k1 < 6 * 16) {
                k1++;
                i += 4;
            }

            int j1;
            for (j1 = 0; j1 < this.world.carCount; j1++) {
                this.world.bestTimes[j1] = this.readIntBEAt(abyte0, i);
                i += 4;
            }

            // bestTimes always takes 16 slots in the record, so the unused ones are stepped over.
            while (j1 < 16) {
                j1++;
                i += 4;
            }

            for (int i2 = 0; i2 < 6; i2++) {
                this.world.lastKey[i2] = this.readIntBEAt(abyte0, i);
                i += 4;
            }

            this.world.checkpoint2 = this.readIntBEAt(abyte0, i);
            i += 4;
            this.world.cursor = this.readIntBEAt(abyte0, i);
            i += 4;
            this.world.currentIndex = this.readIntBEAt(abyte0, i);
            i += 4;
            this.ballX = this.readIntBEAt(abyte0, i);
            i += 4;

            // Each of the 16×5 entries takes 22 bytes (a 4-byte time then nine 2-byte chars), 1760
            // bytes in all.
            for (int j2 = 0; j2 < 16; j2++) {
                for (int k2 = 0; k2 < 5; k2++) {
                    this.bestScores[j2][k2] = this.readIntBEAt(abyte0, i);
                    i += 4;
                    for (int j3 = 0; j3 < 9; j3++) {
                        this.glyphs[j2][k2][j3] = (char) this.readShortBEAt(abyte0, i);
                        i += 2;
                    }

                }

            }

            for (int l2 = 0; l2 < 5; l2++) {
                this.bonuses[l2] = this.readIntBEAt(abyte0, i);
                i += 4;
                for (int k3 = 0; k3 < 9; k3++) {
                    this.fontChars[l2][k3] = (char) this.readShortBEAt(abyte0, i);
                    i += 2;
                }

            }

            this.highScore = this.readIntBEAt(abyte0, i);
            i += 4;
            // codeCount is stored in 2 bytes, unlike the 4-byte ints around it.
            this.codeCount = this.readShortBEAt(abyte0, i);
            i += 2;
            this.groundLevel = this.readIntBEAt(abyte0, i);
            i += 4;
            for (int l3 = 0; l3 < 15; l3++) {
                this.chars[l3] = (char) this.readShortBEAt(abyte0, i);
                i += 2;
            }
            // The nine charBuffer chars are restored here; nameChars is reset by resetState but is
            // not part of the record.
            for (int l3 = 0; l3 < 9; l3++) {
                this.charBuffer[l3] = (char) this.readShortBEAt(abyte0, i);
                i += 2;
            }
            this.count2 = this.readIntBEAt(abyte0, i);
            i += 4;
            this.bonus = this.readIntBEAt(abyte0, i);
            i += 4;
            this.blue = this.readIntBEAt(abyte0, i);
            i += 4;

            // The 16 fixedMatrix ints are the final 64 bytes, and they end exactly at offset 2497.
            for (int l3 = 0; l3 < 16; l3++) {
                this.fixedMatrix[l3] = this.readIntBEAt(abyte0, i);

                i += 4;
            }
        }
    }

    // Writes a fresh profile record only when the store does not hold exactly one record.
    private void saveProfile(boolean flag) {
        RecordStore recordstore = null;
        try {
            try {
                recordstore = RecordStore.openRecordStore("FFF_profile", true);
                // More than one record means the store is deleted and recreated, so that after
                // addRecord it holds exactly one record.
                if (recordstore.getNumRecords() != 1) {
                    if (recordstore.getNumRecords() > 0) {
                        recordstore.closeRecordStore();
                        RecordStore.deleteRecordStore("FFF_profile");
                        recordstore = RecordStore.openRecordStore("FFF_profile", true);
                    }
                    // With flag true the defaults from resetState are written and codeCount is
                    // zeroed; with false, whatever is currently in memory is written.
                    if (flag) {
                        this.resetState();
                        this.codeCount = 0;
                    }

                    int j = 1;
                    // The buffer size and the order of the writes below must match loadProfile's
                    // reads field for field, or the length and offset checks there will reject or
                    // misread the record.
                    byte abyte1[] = new byte[2497];
                    // header byte checked on load
                    abyte1[0] = 51;

                    this.writeInt(abyte1, this.world.counterE, j);
                    j += 4;
                    int k2;
                    for (k2 = 0; k2 < 6 * this.world.carCount; k2++) {
                        this.writeInt(abyte1, this.world.edgeIndex[k2], j);
                        j += 4;
                    }

                    // pad the table to its fixed size
                    while (k2 < 6 * 16) {
                        k2++;
                        this.writeInt(abyte1, 0, j);
                        j += 4;
                    }

                    int l2;
                    for (l2 = 0; l2 < this.world.carCount; l2++) {
                        this.writeInt(abyte1, this.world.bestTimes[l2], j);
                        j += 4;
                    }

                    // bestTimes is zero-padded to 16 slots in the same way as edgeIndex.
                    while (l2 < 16) {
                        l2++;
                        this.writeInt(abyte1, 0, j);
                        j += 4;
                    }
                    for (int i3 = 0; i3 < 6; i3++) {
                        this.writeInt(abyte1, this.world.lastKey[i3], j);
                        j += 4;
                    }

                    this.writeInt(abyte1, this.world.checkpoint2, j);
                    j += 4;
                    this.writeInt(abyte1, this.world.cursor, j);
                    j += 4;
                    this.writeInt(abyte1, this.world.currentIndex, j);
                    j += 4;
                    this.writeInt(abyte1, this.ballX, j);
                    j += 4;
                    for (int j3 = 0; j3 < 16; j3++) {
                        for (int i4 = 0; i4 < 5; i4++) {
                            this.writeInt(abyte1, this.bestScores[j3][i4], j);
                            j += 4;
                            for (int k4 = 0; k4 < 9; k4++) {
                                this.writeShort(abyte1, this.glyphs[j3][i4][k4], j);
                                j += 2;
                            }

                        }

                    }

                    for (int l3 = 0; l3 < 5; l3++) {
                        this.writeInt(abyte1, this.bonuses[l3], j);
                        j += 4;
                        for (int j4 = 0; j4 < 9; j4++) {
                            this.writeShort(abyte1, this.fontChars[l3][j4], j);
                            j += 2;
                        }

                    }

                    this.writeInt(abyte1, this.highScore, j);
                    j += 4;
                    this.writeShort(abyte1, this.codeCount, j);
                    j += 2;
                    this.writeInt(abyte1, this.groundLevel, j);
                    j += 4;
                    for (int i5 = 0; i5 < 15; i5++) {
                        this.writeShort(abyte1, this.chars[i5], j);
                        j += 2;
                    }
                    for (int i5 = 0; i5 < 9; i5++) {
                        this.writeShort(abyte1, this.charBuffer[i5], j);
                        j += 2;
                    }
                    this.writeInt(abyte1, this.count2, j);
                    j += 4;
                    this.writeInt(abyte1, this.bonus, j);
                    j += 4;
                    this.writeInt(abyte1, this.blue, j);
                    j += 4;

                    for (int i5 = 0; i5 < 16; i5++) {
                        this.writeInt(abyte1, this.fixedMatrix[i5], j);

                        j += 4;
                    }

                    // The only record written to the now-empty store, which loadProfile reads back
                    // as record 1.
                    recordstore.addRecord(abyte1, 0, abyte1.length);
                }
                // ready2 is cleared whenever no exception occurred, including when the single
                // record already existed and nothing was written.
                this.world.ready2 = false;
            } catch (RecordStoreFullException _ex) {
                // A full store raises ready2 and falls back to clearProfile instead of leaving a
                // partial record.
                this.world.ready2 = true;

                this.clearProfile();
            } catch (InvalidRecordIDException _ex) {
                this.clearProfile();
            } catch (RecordStoreException _ex) {
                this.clearProfile();
            }
        } finally {
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (Exception _ex) {
                }
            }
        }
    }

    void loadSound(int i) {
        // When indexOfLimit already finds i, nothing is loaded again.
        if (this.indexOfLimit(i) != -1) {
            return;
        }

        // Any exception in this block, for example from an index past the end of an array, is
        // swallowed, and the sound is simply not loaded.
        try {
            this.world.loadData(i);
            // layout[i] holds the byte offset. The high half of layout[i+1] is the length and its
            // low half points at an entry whose high half names the resource bank. The short casts
            // make halves of 0x8000 or more negative.
            short entry = (short) (this.world.layout[i + 1] & 0xffff);
            short bank = (short) (this.world.layout[entry] >> 16);
            int offset = this.world.layout[i];
            short length = (short) (this.world.layout[i + 1] >> 16);

            // A length that came out negative makes this allocation throw, and the catch below
            // drops the sound.
            byte[] soundBuffer = new byte[length];

            for (int index = 0; index < length; index++) {
                soundBuffer[index] = this.world.resourceData[bank][index + offset];
            }

            // The slot is the current count2, which is incremented for the next call. fixedMatrix
            // records which resource index now occupies that slot.
            int k1 = this.count2;
            this.count2++;
            this.fixedMatrix[k1] = i;
            // An occupied slot keeps its existing buffer and MIME type, and only a new one is set
            // to full volume first.
            if (k1 >= 0 && this.activeActor.resources[k1] == null) {
                this.activeActor.resources[k1] = soundBuffer;
                this.activeActor.mimeTypes[k1] = "audio/midi";
                this.activeActor.setVolume(k1, 100);
            }

            // The volume is then scaled by world.pendingCount in fifths: pendingCount 3 gives
            // 3*100/5 = 60, and 5 gives 100.
            this.activeActor.setVolume(k1, this.world.pendingCount * 100 / 5);
            // The resource is released once its bytes have been copied into soundBuffer.
            this.world.releaseImage(i);
            return;
        } catch (Exception _ex) {
        }
    }

    /**
     * Draws j characters of s starting at index i, at pen position (k, l), with anchor flags i1.
     * Each glyph is looked up in charBuffer and drawn from the font image through
     * world.drawClipped.
     */
    void drawText(String s, int i, int j, int k, int l, int i1) {
        int j1 = this.measureText(s, i, j);
        int k1 = this.readOffset();
        // Bit 1 centres horizontally and otherwise bit 2 right-aligns; bit 4 centres vertically
        // and otherwise bit 8 aligns to the bottom. For example, width 40 with flag 1 at k=100
        // starts drawing at 80.
        if ((i1 & 1) == 0) {
            if ((i1 & 2) != 0) {
                k -= j1;
            }
        } else {
            k -= j1 >> 1;
        }
        if ((i1 & 4) == 0) {
            if ((i1 & 8) != 0) {
                l -= k1;
            }
        } else {
            l -= k1 >> 1;
        }

        // A value of 12 here shifts every glyph's vertical offset up by two pixels in the loop
        // below.
        short c = (short) (this.world.layout[this.tableOffset] & 0xffff);
        int l1 = i + j;
        // Two layout lookups lead from baseIndex to c2, the handle passed to drawClipped as the
        // glyph image.
        int fontEntry = (short) (this.world.layout[this.baseIndex + 1] & 0xffff) + 2;
        short c1 = (short) (this.world.layout[fontEntry] >> 16);
        short c2 = (short) (this.world.layout[c1] >> 16);

        while (i < l1) {
            // glyph metrics: 8 bytes per character, little-endian 16-bit values
            int i2 = 6 + (s.charAt(i++) - 31) * 8;
            int j2 = (this.charBuffer[i2 + 1] & 0xff) << 8 | this.charBuffer[i2] & 0xff;
            int k2 = (this.charBuffer[i2 + 2 + 1] & 0xff) << 8 | this.charBuffer[i2 + 2] & 0xff;
            // Width and height are single bytes, unlike the 16-bit x, y and vertical offset around
            // them.
            int l2 = this.charBuffer[i2 + 4];
            int i3 = this.charBuffer[i2 + 5];
            int j3 = (this.charBuffer[i2 + 6 + 1] & 0xff) << 8 | this.charBuffer[i2 + 6] & 0xff;
            if (c == '\f') {
                j3 -= 2;
            }

            // The first pair is the pen position minus the glyph's x and y in the sheet, and the
            // second is the pen position; both are moved down by the vertical offset j3.
            this.world.drawClipped(c2, k - j2, l - k2 + j3, k, l + j3, l2, i3, true, false);
            // The pen moves by the glyph width plus one pixel of spacing.
            k += l2 + 1;
        }

    }

    // Like drawText, but "$0" in the text draws the element j1 instead.
    private void drawTextWithIcons(String s, int i, int j, int k, int l, int i1, int j1) {
        // Anchoring uses the same flag bits and measureText/readOffset values as drawText.
        int k1 = this.measureText(s, i, j);
        int l1 = this.readOffset();
        if ((i1 & 1) == 0) {
            if ((i1 & 2) != 0) {
                k -= k1;
            }
        } else {
            k -= k1 >> 1;
        }
        if ((i1 & 4) == 0) {
            if ((i1 & 8) != 0) {
                l -= l1;
            }
        } else {
            l -= l1 >> 1;
        }

        int i2 = i + j;
        short c = (short) (this.world.layout[this.tableOffset] & 0xffff);
        int fontEntry = (short) (this.world.layout[this.baseIndex + 1] & 0xffff) + 2;
        short c1 = (short) (this.world.layout[fontEntry] >> 16);
        short c2 = (short) (this.world.layout[c1] >> 16);

        for (; i < i2; i++) {
            char c3 = s.charAt(i);
            // Only a '$' with a '0' right after it within the range is an icon marker. A trailing
            // '$', or one followed by anything else, is drawn as an ordinary glyph.
            if (c3 == '$' && i < i2 - 1 && s.charAt(i + 1) == '0') {
                // Skips the '0' so that the loop's own increment moves past the whole marker.
                i++;
                // Minus binds before the shift, so the icon is centred on the line height. With a
                // line height of 12 and an icon height of 8, it is drawn at l+2.
                this.world.drawElement(j1, k, l + (this.readOffset() - (short) (this.world.layout[j1 + 1] & 0xffff) >> 1));
                // The pen moves by the icon width from the high half of layout[j1+1], plus one
                // pixel.
                k += (short) (this.world.layout[j1 + 1] >> 16) + 1;
            } else {
                // Ordinary characters use exactly the glyph lookup, offset adjustment and drawing
                // of drawText.
                int j2 = 6 + (s.charAt(i) - 31) * 8;
                int k2 = (this.charBuffer[j2 + 1] & 0xff) << 8 | this.charBuffer[j2] & 0xff;
                int l2 = (this.charBuffer[j2 + 2 + 1] & 0xff) << 8 | this.charBuffer[j2 + 2] & 0xff;
                int i3 = this.charBuffer[j2 + 4];
                int j3 = this.charBuffer[j2 + 5];
                int k3 = (this.charBuffer[j2 + 6 + 1] & 0xff) << 8 | this.charBuffer[j2 + 6] & 0xff;
                if (c == '\f') {
                    k3 -= 2;
                }

                this.world.drawClipped(c2, k - k2, l - l2 + k3, k, l + k3, i3, j3, true, false);
                k += i3 + 1;
            }
        }
    }

}
