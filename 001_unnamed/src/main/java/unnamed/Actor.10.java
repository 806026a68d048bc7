/*
 * Holds one moving object's state and the text and audio helpers that work on it, all reading
 * GameCanvas's packed spriteData, where each int carries a high and a low 16-bit half. advance
 * moves the object along one of two routes, a 2D poi path when ended is set or a 3D mesh path when
 * blinking is set. Both routes keep their progress in the shared game cursors carSlotA and
 * carSlotB and in the segment index idleTimer. When active2 is set and blinking is not, advance
 * also appends compact delta samples to game buffers, capped at 900 entries. findNearestIndex
 * leaves a list entry in velX, and drawString and drawFormattedString then read that entry and
 * currentFrame to find the glyph sheet, taking glyph metrics from chars.
 */
package unnamed;
import javax.microedition.m3g.Appearance;

public final class Actor {
    private static final Object lock;
    public static final byte[] primaryTable;
    public static final byte[] secondaryTable;
    private byte[] rawBytes;
    public int countdown;
    public int energy;
    public int dirCount;
    public int heading;
    public GameCanvas game;
    public byte[][] animData;
    public char[] charBuffer;
    public Actor audioOutput;
    public int pitch;
    public int[] colorTable;
    public int componentCount;
    // Font spacing etc, for drawString.
    public char[] chars;
    public String[] contentTypes;
    public int currentFrame;
    public int heading2;
    public int velY;
    public int colorRed;
    public boolean active2;
    public Appearance appearance;
    public int colorBlue;
    public int posX2;
    public int[] sectorTimes;
    public int activeFace;
    public float[][] matrices;
    /**
     * Holds two kinds of value: the list entry chosen by findNearestIndex, which both draw methods
     * read as their glyph-table entry, and the velocity that advance computes.
     */
    public int velX;
    public char[][][] cellBuf;
    public boolean ended;
    public int velZ;
    /**
     * Index of the current route segment, used by both advance and updateSegment; reads at
     * idleTimer + 1 and + 2 rely on the loop bounds below keeping it short of the array ends.
     */
    public int idleTimer;
    public boolean blinking;
    public int components;
    public int posX;
    public int ground;
    public int posY;
    public int colorGreen;
    public int deltaV;
    public int deltaU;

    /**
     * Runs only when indexOfValue(i) returns -1; otherwise nothing happens. Any exception ends the
     * method without a report, and state changed before the throw stays changed, so activeFace
     * advances only once the copy has finished.
     */
    public void loadSound(int i) {
        if (indexOfValue(i) == -1) {
            try {
                game.loadData(i);
                // load sprite header
                int headerIndex = (short) ((game.spriteData[i + 1] & 0xffff) >> 0) + 0;
                short blobIndex = (short) ((game.spriteData[headerIndex] & ~0xffff) >> 16);
                // The whole int, not one half, is the start offset inside the blob.
                int offset = (game.spriteData[i + 0] & ~0) >> 0;
                short length = (short) ((game.spriteData[i + 1] & ~0xffff) >> 16);
                byte[] byteData = new byte[length];
                for (int index = 0; index < length; index++) {
                    byteData[index] = game.dataBlobs[blobIndex][index + offset];
                }
                // The id is recorded and activeFace moves on even when the slot below is already
                // taken, in which case the copied bytes are dropped.
                colorTable[this.activeFace] = i;
                Actor output = this.audioOutput;
                int slot = this.activeFace;
                this.activeFace = slot + 1;
                char[][][] outputCells = output.cellBuf;
                // A slot is filled only if isNonNegative accepts its index and audioOutput has
                // nothing stored there, so an earlier sound in a slot is never overwritten.
                if (isNonNegative(slot) && output.animData[slot] == null) {
                    output.animData[slot] = byteData;
                    output.contentTypes[slot] = "audio/midi";
                    output.setVolume(slot, 100);
                }
                // releaseImage is reached only when no exception occurred.
                game.releaseImage(i);
                return;
            } catch (Exception ex) {}
        }
    }

    /**
     * Squared RGB distance from each list entry to (colorRed, colorGreen, colorBlue). The list
     * index comes from the low half of spriteData[currentFrame + 1], and its count from the high
     * half of that list's first int.
     */
    private void findNearestIndex() {
        short listIndex = (short) ((game.spriteData[currentFrame + 1] & 0xffff) >> 0);
        short count = (short) ((game.spriteData[listIndex + 0] & ~0xffff) >> 16);
        int bestDistance = Integer.MAX_VALUE;
        int best = -1;
        int index = 0;
        while (index < count) {
            int candidate = game.getPackedValue(listIndex, index);
            short cx = (short) ((game.spriteData[candidate + 0] & ~0xffff) >> 16);
            short cy = (short) ((game.spriteData[candidate + 0] & 0xffff) >> 0);
            short cz = (short) ((game.spriteData[candidate + 1] & ~0xffff) >> 16);
            // Only entries whose first component is at most 255 are measured. An entry above 255
            // becomes the result only while nothing has been picked yet, so a later valid entry,
            // always closer than MAX_VALUE, replaces it.
            if (cx <= 255) {
                int distance = (cx - colorRed) * (cx - colorRed) + (cy - colorGreen) * (cy - colorGreen) + (cz - colorBlue) * (cz - colorBlue);
                // The comparison is strict, so on equal distances the earlier entry wins.
                if (distance >= bestDistance) {
                    candidate = best;
                } else {
                    bestDistance = distance;
                }
            } else if (best != -1) {
                candidate = best;
            }
            index++;
            best = candidate;
        }
        // Stays -1 when the count is zero or negative.
        velX = best;
    }

    /**
     * Anchor bits: 1 centres on x, 2 right-aligns, 4 centres on y, 8 bottom-aligns; bits 1 and 4
     * take precedence. With a width of 41 and bit 1 set, x moves left by 20.
     */
    public void drawString(String s, int pos, int len, int x, int y, int anchor) {
        int w = measureText(s, pos, len);
        int h = getAnimFrame();
        if ((anchor & 1) != 0) {
            x -= w >> 1;
        } else if ((anchor & 2) != 0) {
            x -= w;
        }
        if ((anchor & 4) != 0) {
            y -= h >> 1;
        } else if ((anchor & 8) != 0) {
            y -= h;
        }
        int frameIndex = currentFrame + 0;
        int glyphTable = velX + 1;
        // The low half of spriteData[currentFrame] is the font type; a value of 12 lifts every
        // glyph 2 pixels.
        short fontType = (short) ((game.spriteData[frameIndex] & 0xffff) >> 0);
        // Two indirections lead to the image: the low half of spriteData[velX + 1], plus 2, gives
        // an index whose high half gives another index, and the high half of the int at that
        // second index is the image id.
        int sheetIndex = (short) ((game.spriteData[glyphTable] & 0xffff) >> 0) + 2;
        int imageIndex = (short) ((game.spriteData[sheetIndex] & ~0xffff) >> 16) + 0;
        short image = (short) ((game.spriteData[imageIndex] & ~0xffff) >> 16);
        int end = pos + len;
        for (; pos < end; pos++) {
            // glyph records are 8 entries each, starting at offset 6
            int glyph = 6 + (s.charAt(pos) - 31) * 8;
            // Each 16-bit metric is stored low byte first across two chars, e.g. 0x10 then 0x01
            // gives 272.
            int offX = (chars[glyph + 1] & 0xff) << 8 | chars[glyph] & 0xff;
            int offYIndex = glyph + 2;
            int offY = (chars[offYIndex + 1] & 0xff) << 8 | chars[offYIndex] & 0xff;
            char width = chars[glyph + 4];
            char height = chars[glyph + 5];
            int baseIndex = glyph + 6;
            int baseline = (chars[baseIndex + 1] & 0xff) << 8 | chars[baseIndex] & 0xff;
            if (fontType == 12) {
                baseline -= 2;
            }
            game.drawClipped(image, x - offX, y - offY + baseline, x, y + baseline, width, height, false);
            // Each glyph advances the pen by its own width plus one pixel of spacing.
            x += width + 1;
        }
    }

    /**
     * Same layout and glyph path as drawString, with inline icon substitution; icon is a
     * spriteData index.
     */
    private void drawFormattedString(String s, int pos, int len, int x, int y, int anchor, int icon) {
        int w = measureText(s, pos, len);
        int h = getAnimFrame();
        if ((anchor & 1) != 0) {
            x -= w >> 1;
        } else if ((anchor & 2) != 0) {
            x -= w;
        }
        if ((anchor & 4) != 0) {
            y -= h >> 1;
        } else if ((anchor & 8) != 0) {
            y -= h;
        }
        int frameIndex = currentFrame + 0;
        int end = pos + len;
        int glyphTable = velX + 1;
        short fontType = (short) ((game.spriteData[frameIndex] & 0xffff) >> 0);
        int sheetIndex = (short) ((game.spriteData[glyphTable] & 0xffff) >> 0) + 2;
        int imageIndex = (short) ((game.spriteData[sheetIndex] & ~0xffff) >> 16) + 0;
        short image = (short) ((game.spriteData[imageIndex] & ~0xffff) >> 16);
        for (; pos < end; pos++) {
            // "$0" is replaced by the icon sprite
            if (s.charAt(pos) == '$' && pos < end - 1 && s.charAt(pos + 1) == '0') {
                // The icon is centred vertically in the line: its height, the low half of
                // spriteData[icon + 1], is subtracted from the line height and half of the
                // difference is added to y.
                game.drawSprite(icon, x, y + (getAnimFrame() - (short) ((game.spriteData[icon + 1] & 0xffff) >> 0) >> 1));
                // Advances by the icon width (the high half) plus one pixel, and the extra pos++
                // consumes the '0'.
                x += (short) ((game.spriteData[icon + 1] & ~0xffff) >> 16) + 1;
                pos++;
            } else {
                int glyph = 6 + (s.charAt(pos) - 31) * 8;
                int offYIndex = glyph + 2;
                int offX = (chars[glyph + 1] & 0xff) << 8 | chars[glyph] & 0xff;
                int offY = (chars[offYIndex + 1] & 0xff) << 8 | chars[offYIndex] & 0xff;
                char width = chars[glyph + 4];
                char height = chars[glyph + 5];
                int baseIndex = glyph + 6;
                int baseline = (chars[baseIndex + 1] & 0xff) << 8 | chars[baseIndex] & 0xff;
                if (fontType == 12) {
                    baseline -= 2;
                }
                game.drawClipped(image, x - offX, y - offY + baseline, x, y + baseline, width, height, false);
                x += width + 1;
            }
        }
    }

    /**
     * Recomputes the 3D route point for the current carSlotA without moving it, and sets posX2,
     * colorBlue and heading; unlike advance it leaves the z value and the other angles alone.
     */
    private void updateSegment() {
        // Skips whole segments, adding each unsigned length to carSlotB and each segment delta to
        // the anchors. Afterwards carSlotB is the start of the current segment and the anchors
        // give its start point; the routeHead - 2 bound keeps the idleTimer + 1 reads in range.
        while (game.carSlotB + (game.meshDataE[idleTimer] & 0xff) < game.carSlotA && idleTimer < game.routeHead - 2) {
            game.carSlotB += game.meshDataE[idleTimer] & 0xff;
            game.anchorX += game.routeFlags[idleTimer];
            game.anchorY += game.meshDataA[idleTimer];
            game.anchorZ += game.meshDataB[idleTimer];
            idleTimer++;
        }
        int prevStart = game.carSlotB;
        if (idleTimer >= 1) {
            prevStart -= game.meshDataE[idleTimer - 1] & 0xff;
        }
        int curStart = game.carSlotB;
        int curEnd = game.carSlotB + (game.meshDataE[idleTimer] & 0xff);
        int nextEnd = curEnd + (game.meshDataE[idleTimer + 1] & 0xff);
        int currFrame = game.carSlotA;
        // Clamping to the segment end caps frame at 16384 once the cursor runs past the last
        // reachable segment.
        if (currFrame > curEnd) {
            currFrame = curEnd;
        }
        int frame = 0;
        if (curEnd != curStart) {
            // Progress through the segment in 14-bit fixed point: start 100, end 164 and cursor
            // 132 give (32 << 14) / 64 = 8192, halfway.
            frame = (currFrame - curStart << 14) / (curEnd - curStart);
        }
        int my2 = 0;
        int mx2 = 0;
        if (idleTimer >= 1) {
            mx2 = -game.routeFlags[idleTimer - 1];
            my2 = -game.meshDataA[idleTimer - 1];
        }
        byte mx = game.routeFlags[idleTimer];
        byte my = game.meshDataA[idleTimer];
        int nextX = game.routeFlags[idleTimer + 1];
        int nextY = game.meshDataA[idleTimer + 1];
        // The neighbouring deltas are rescaled to the current segment's length, e.g. a previous
        // segment of 32 and a current one of 64 double mx2; a zero-length neighbour is left
        // unscaled.
        if (curStart - prevStart > 0) {
            mx2 = mx2 * (curEnd - curStart) / (curStart - prevStart);
            my2 = my2 * (curEnd - curStart) / (curStart - prevStart);
        }
        if (nextEnd - curEnd != 0) {
            nextX = nextX * (curEnd - curStart) / (nextEnd - curEnd);
            nextY = nextY * (curEnd - curStart) / (nextEnd - curEnd);
        }
        // Control values go in shifted left by 8 and come out shifted right by 3, which is the
        // same scale as anchor << 5, so the two add cleanly.
        posX2 = splineSegment(mx2 << 8, 0, mx << 8, (nextX + mx) << 8, frame) >> 3;
        colorBlue = splineSegment(my2 << 8, 0, my << 8, (nextY + my) << 8, frame) >> 3;
        posX2 += game.anchorX << 5;
        // frame >> 6 runs from 0 to 256, so at the end of a segment the angle has moved by the
        // whole wrapped delta.
        int angleStep = frame >> 6;
        colorBlue += game.anchorY << 5;
        byte current = game.routeParents[idleTimer];
        byte previous;
        if (idleTimer >= 1) {
            previous = game.routeParents[idleTimer - 1];
        } else {
            previous = current;
        }
        // wrap the angle difference into [-128, 128]
        int delta = current - previous;
        if (delta <= 128) {
            if (delta < -128) {
                delta += 256;
            }
        } else {
            delta -= 256;
        }
        // Angles are byte-sized; this step gives 8 fractional bits and the shift below adds 8
        // more, leaving the whole degree part from bit 16 up.
        heading = (previous << 8) + delta * angleStep;
        heading <<= 8;
    }

    /**
     * delta is the time step. Which route is followed depends on ended and blinking, and the
     * recording block at the end runs only for a non-blinking actor with active2 set.
     */
    public void advance(int delta, int time) {
        if (ended) {
            int tick = game.tick;
            if (0 == 1) {
                return;
            }
            game.carSlotA += delta;
            while (this.idleTimer < game.poiCursor - 2) {
                // In the poi route each segment's length is poiCount shifted right by its poiState
                // entry, e.g. 256 >> 2 = 64.
                int nextStart = game.carSlotB + (game.poiCount >> game.poiState[this.idleTimer]);
                if (nextStart > game.carSlotA) {
                    break;
                }
                game.carSlotB = nextStart;
                this.idleTimer++;
            }
            int segStart = game.carSlotB;
            int k2 = this.idleTimer;
            // At the last reachable segment the branch is skipped and the position and velocity
            // keep their old values.
            if (k2 < game.poiCursor - 2) {
                // Points are widened by 4 bits; for the first segment the previous point falls
                // back to the current one, so that control value is zero.
                int x1 = game.poiX[k2 + 0] << 4;
                int y1 = game.poiY[k2 + 0] << 4;
                if (k2 >= 1) {
                    x1 = game.poiX[k2 - 1] << 4;
                    y1 = game.poiY[k2 - 1] << 4;
                }
                int x2 = game.poiX[k2 + 0] << 4;
                int y2 = game.poiY[k2 + 0] << 4;
                int x3 = game.poiX[k2 + 1] << 4;
                int y3 = game.poiY[k2 + 1] << 4;
                int x4 = game.poiX[k2 + 2] << 4;
                int y4 = game.poiY[k2 + 2] << 4;
                byte b1 = 0;
                if (k2 >= 1) {
                    b1 = game.poiState[k2 - 1];
                }
                byte b2 = game.poiState[k2];
                // Neighbour offsets relative to x2/y2 are rescaled by shifting left by the
                // neighbour's state and right by the current one, which multiplies them by the
                // ratio of the current segment length to the neighbour's.
                int w1 = y1 - y2 << b1 >> b2;
                int w2 = y2 - y2;
                int w3 = y3 - y2;
                int w4 = x3 - x2;
                byte b3 = game.poiState[k2 + 1];
                // The fourth control value is the vector to point 3 plus the rescaled step from
                // point 3 to point 4.
                int w7 = (y4 - y2 - w3 << b3 >> b2) + w3;
                int w6 = w4 + (x4 - x2 - w4 << b3 >> b2);
                int w5 = x2 - x2;
                int w8 = x1 - x2 << b1 >> b2;
                int t = (game.carSlotA - segStart << 14) / (game.poiCount >> game.poiState[k2]);
                if (t > 16384) {
                    t = 16384;
                }
                int angleStep = t >> 6;
                int px = x2 + splineSegment(w8, w5, w4, w6, t);
                int py = y2 + splineSegment(w1, w2, w3, w7, t);
                posX = px;
                posY = py;
                // Displacement since the last call in 10-bit fixed point per time unit; delta must
                // be non-zero on this path because it is the divisor.
                velX = (posX - game.poiHover << 10) / delta;
                velY = (posY - game.poiSelected << 10) / delta;
                energy = 0;
                // The stored previous position must be updated after the velocity is taken from
                // it.
                game.poiHover = posX;
                game.poiSelected = posY;
                byte x8 = game.poiType[k2];
                int i6 = game.poiType[k2 + 1] - x8;
                if (i6 <= 128) {
                    if (i6 < -128) {
                        i6 += 256;
                    }
                } else {
                    i6 -= 256;
                }
                // Same wrapped byte-angle blend as in updateSegment, applied to poiType.
                heading2 = (x8 << 8) + i6 * angleStep;
                heading2 <<= 8;
            }
        } else if (blinking || 0 != 0) {
            game.carSlotA += delta;
            // Same segment skip as in updateSegment, sharing carSlotB and the anchors with it.
            while (game.carSlotB + (game.meshDataE[this.idleTimer] & 0xff) < game.carSlotA && this.idleTimer < game.routeHead - 2) {
                game.carSlotB += game.meshDataE[this.idleTimer] & 0xff;
                game.anchorX += game.routeFlags[this.idleTimer];
                game.anchorY += game.meshDataA[this.idleTimer];
                game.anchorZ += game.meshDataB[this.idleTimer];
                this.idleTimer++;
            }
            int tick = game.tick;
            int segment = this.idleTimer;
            // Interpolates only when a previous segment exists and all three segment lengths are
            // non-zero, which guards every division below.
            if (this.idleTimer >= 1 && game.meshDataE[this.idleTimer - 1] != 0 && game.meshDataE[this.idleTimer] != 0 && game.meshDataE[this.idleTimer + 1] != 0) {
                int prevStart = game.carSlotB - (game.meshDataE[this.idleTimer - 1] & 0xff);
                int curStart = game.carSlotB;
                int curEnd = game.carSlotB + (game.meshDataE[this.idleTimer] & 0xff);
                int nextEnd = curEnd + (game.meshDataE[this.idleTimer + 1] & 0xff);
                int clamped = game.carSlotA;
                if (clamped > curEnd) {
                    clamped = curEnd;
                }
                int span = curEnd - curStart;
                int frame = (clamped - curStart << 14) / span;
                int angleStep = frame >> 6;
                int t = frame;
                // Each neighbour delta is multiplied by span before it is divided by the
                // neighbour's length, so precision is kept in integer arithmetic.
                int dx1 = -game.routeFlags[this.idleTimer - 1] * span;
                int dy1 = -game.meshDataA[this.idleTimer - 1] * span;
                int dz1 = -game.meshDataB[this.idleTimer - 1] * span;
                byte mx = game.routeFlags[this.idleTimer];
                byte my = game.meshDataA[this.idleTimer];
                byte mz = game.meshDataB[this.idleTimer];
                int dx3 = game.routeFlags[this.idleTimer + 1] * span;
                int dy3 = game.meshDataA[this.idleTimer + 1] * span;
                int dz3 = game.meshDataB[this.idleTimer + 1] * span;
                int m1 = dx1 / (curStart - prevStart);
                int m2 = dx3 / (nextEnd - curEnd) + mx;
                int m3 = dz1 / (curStart - prevStart);
                posX2 = splineSegment(m1 << 8, 0, mx << 8, m2 << 8, t) >> 3;
                int w11 = dy3 / (nextEnd - curEnd) + my;
                int w10 = dy1 / (curStart - prevStart);
                colorBlue = splineSegment(w10 << 8, 0, my << 8, w11 << 8, t) >> 3;
                int m4 = dz3 / (nextEnd - curEnd) + mz;
                components = splineSegment(m3 << 8, 0, mz << 8, m4 << 8, t) >> 3;
                posX2 += game.anchorX << 5;
                colorBlue += game.anchorY << 5;
                components += game.anchorZ << 5;
                byte x7 = game.meshDataC[this.idleTimer - 1];
                int i4 = game.meshDataC[this.idleTimer] - x7;
                if (i4 <= 128) {
                    if (i4 < -128) {
                        i4 += 256;
                    }
                } else {
                    i4 -= 256;
                }
                // Pitch, dirCount and heading each blend their byte angles with the same wrapped
                // step, then gain 16 fractional bits.
                pitch = (x7 << 8) + i4 * angleStep;
                byte y7 = game.meshDataD[this.idleTimer - 1];
                int j4 = game.meshDataD[this.idleTimer] - y7;
                if (j4 <= 128) {
                    if (j4 < -128) {
                        j4 += 256;
                    }
                } else {
                    j4 -= 256;
                }
                dirCount = (y7 << 8) + j4 * angleStep;
                byte z7 = game.routeParents[this.idleTimer - 1];
                int k4 = game.routeParents[this.idleTimer] - z7;
                if (k4 <= 128) {
                    if (k4 < -128) {
                        k4 += 256;
                    }
                } else {
                    k4 -= 256;
                }
                heading = (z7 << 8) + k4 * angleStep;
                pitch <<= 8;
                dirCount <<= 8;
                heading <<= 8;
                // Copies the interpolated pose into posX, posY, ground, deltaU, deltaV and
                // heading2, the fields the recorder below reads.
                if (blinking) {
                    posX = posX2;
                    posY = colorBlue;
                    ground = components;
                    deltaU = pitch;
                    deltaV = dirCount;
                    heading2 = heading;
                    int tBefore = (game.carSlotA - curStart - 8 << 14) / (curEnd - curStart);
                    int tAfter = (game.carSlotA - curStart + 8 << 14) / (curEnd - curStart);
                    if (tBefore > 16384) {
                        tBefore = 16384;
                    }
                    if (tAfter > 16384) {
                        tAfter = 16384;
                    }
                    int sx = splineSegment(m1 << 8, 0, mx << 8, m2 << 8, tBefore);
                    int sy = splineSegment(w10 << 8, 0, my << 8, w11 << 8, tBefore);
                    int sz = splineSegment(m3 << 8, 0, mz << 8, m4 << 8, tBefore);
                    int vx = splineSegment(m1 << 8, 0, mx << 8, m2 << 8, tAfter) - sx << 3;
                    int vy = splineSegment(w10 << 8, 0, my << 8, w11 << 8, tAfter) - sy << 3;
                    int vz = splineSegment(m3 << 8, 0, mz << 8, m4 << 8, tAfter) - sz << 3;
                    velX = vx;
                    velY = vy;
                    velZ = vz;
                    velX = 0;
                    velY = 0;
                    velZ = 0;
                    countdown = 0;
                    colorGreen = 0;
                    energy = 0;
                }
            } else {
                // Without enough neighbours, the fields take the current segment's raw entries and
                // angles, without the anchor offsets.
                posX2 = game.routeFlags[this.idleTimer] << 5;
                colorBlue = game.meshDataA[this.idleTimer] << 5;
                components = game.meshDataB[this.idleTimer] << 5;
                pitch = game.meshDataC[this.idleTimer] << 16;
                dirCount = game.meshDataD[this.idleTimer] << 16;
                heading = game.routeParents[this.idleTimer] << 16;
                if (blinking) {
                    posX = posX2;
                    posY = colorBlue;
                    ground = components;
                    deltaU = pitch;
                    deltaV = dirCount;
                    heading2 = heading;
                    velX = 0;
                    velY = 0;
                    velZ = 0;
                    countdown = 0;
                    colorGreen = 0;
                    energy = 0;
                }
            }
        }
        // Records a path trace: cursor2 accumulates time, and each sample holds a time step,
        // position deltas in >> 5 units and the top byte of three angles.
        if (!blinking && active2) {
            game.cursor2 += delta;
            if (game.counter2 < 900) {
                // The first sample stores zero deltas and the absolute angles, and fixes the base
                // position and the running anchors.
                if (game.counter2 == 0) {
                    int slot = game.counter2;
                    game.data[slot] = 0;
                    game.keyBuffer[slot] = 0;
                    game.byteBuffer[slot] = 0;
                    game.meshRowsC[slot] = 0;
                    game.dataBytesB[slot] = (byte) (deltaU >> 16);
                    game.meshRowsE[slot] = (byte) (deltaV >> 16);
                    game.meshRowsF[slot] = (byte) (heading2 >> 16);
                    game.scrollY = posX >> 5;
                    game.offsetX = posY >> 5;
                    game.offsetY = ground >> 5;
                    game.offsetZ = 0;
                    game.anchorX2 = posX >> 5;
                    game.anchorY2 = posY >> 5;
                    game.anchorZ2 = ground >> 5;
                    game.counter2++;
                }
                // A sample is appended only after more than 200 time units since the last one.
                if (game.cursor2 - game.offsetZ > 200) {
                    int slot = game.counter2;
                    int i3 = game.cursor2 - game.offsetZ;
                    int k10 = (posX >> 5) - game.anchorX2;
                    int j14 = (posY >> 5) - game.anchorY2;
                    int k17 = (ground >> 5) - game.anchorZ2;
                    // split the step until every delta fits into a byte
                    while (i3 > 255 || k10 < -128 || k10 > 127 || j14 < -128 || j14 > 127 || k17 < -128 || k17 > 127) {
                        // The divisor is above the time step and above twice each position delta,
                        // so every stored piece fits: time under 256 and positions within ±127.
                        // For example a time of 600 and an X of 50 are stored as 255/21 and
                        // 255/21, then 90/8.
                        int j20;
                        if (i3 < Math.abs(k10) << 1) {
                            j20 = Math.abs(k10) << 1;
                        } else {
                            j20 = i3;
                        }
                        if (j20 < Math.abs(j14) << 1) {
                            j20 = Math.abs(j14) << 1;
                        }
                        if (j20 < Math.abs(k17) << 1) {
                            j20 = Math.abs(k17) << 1;
                        }
                        int divisor = j20 + 1;
                        int l23 = (i3 << 8) / divisor;
                        int j26 = (k10 << 8) / divisor;
                        int l28 = (j14 << 8) / divisor;
                        int i31 = (k17 << 8) / divisor;
                        game.offsetZ += l23;
                        game.anchorX2 += j26;
                        game.anchorY2 += l28;
                        game.anchorZ2 += i31;
                        // At the 900-entry cap the anchors still advance but nothing more is
                        // stored.
                        if (game.counter2 < 900) {
                            game.data[slot] = (byte) l23;
                            game.keyBuffer[slot] = (byte) j26;
                            game.byteBuffer[slot] = (byte) l28;
                            game.meshRowsC[slot] = (byte) i31;
                            game.dataBytesB[slot] = (byte) (deltaU >> 16);
                            game.meshRowsE[slot] = (byte) (deltaV >> 16);
                            game.meshRowsF[slot] = (byte) (heading2 >> 16);
                            game.counter2++;
                            slot = game.counter2;
                        }
                        i3 = game.cursor2 - game.offsetZ;
                        k10 = (posX >> 5) - game.anchorX2;
                        j14 = (posY >> 5) - game.anchorY2;
                        k17 = (ground >> 5) - game.anchorZ2;
                    }
                    if (game.counter2 < 900) {
                        game.data[slot] = (byte) i3;
                        game.keyBuffer[slot] = (byte) k10;
                        game.byteBuffer[slot] = (byte) j14;
                        game.meshRowsC[slot] = (byte) k17;
                        game.dataBytesB[slot] = (byte) (deltaU >> 16);
                        game.meshRowsE[slot] = (byte) (deltaV >> 16);
                        game.meshRowsF[slot] = (byte) (heading2 >> 16);
                        game.counter2++;
                    }
                    // Anchors are reset to the exact current values, so the next sample is
                    // measured from the position just recorded.
                    game.offsetZ = game.cursor2;
                    game.anchorX2 = posX >> 5;
                    game.anchorY2 = posY >> 5;
                    game.anchorZ2 = ground >> 5;
                    return;
                }
            }
        }
    }
}
