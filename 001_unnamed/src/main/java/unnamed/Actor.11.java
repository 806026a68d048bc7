/*
 * Simulates one racer per frame, adjusting a signed speed (decayTimer) and a velocity (velX,
 * componentCount) held in 1.14 fixed point, and fitting a spline to the course. step is the
 * per-frame entry point. It ages this actor's 20 particles, spawns contact effects and feeds audio
 * values. It then picks handlers from active2, airborne, contactStrength and the crashed state of
 * the previous frame; those handlers ease the speed toward a target and strip sideways velocity.
 * buildSpline walks the course through updateSegment and stores up to 85 points in the shared game
 * arrays, adding points where a sampled curve strays most from the walked path.
 */
package unnamed;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.VertexArray;

public final class Actor {

    public static final byte[] m3gSignature;

    /**
     * Divides the grip amount in applyAirPhysics, so it must be non-zero whenever that method
     * runs, because Java integer division by zero throws.
     */
    private int brakeDivisor;
    private int bonusTicks;
    private boolean active;
    private boolean crashed;
    private int peakSpeed;
    /**
     * Sideways position compared between actors in selectRival; a difference under its range
     * counts as being in the same lane.
     */
    private int crossTrackDist;
    private int cursor;
    private int cosRoll;

    public int boneCount;
    public int speed;
    public int heading;
    public int distance;
    public int prevSpeed;
    public int contactStrength;
    public int recoverTimer;
    public int segmentCount;
    public int nearestIndex;
    public int depthUnits;
    public int colliderRadius;
    public GameCanvas game;
    public int coinCount2;
    public Actor audioOutput;
    public Actor[] children;
    public int pitch;
    /**
     * Four values; step subtracts 80 from each, clamps the result to ±36 and writes it to
     * audioOutput.neighborIndices.
     */
    public int[] delays;
    /**
     * Particle pool of 20 entries used by step: colorRed is remaining life, and childCount, pitch
     * and colliderRadius are advanced by colorBlue, altitudeOffset and energy.
     */
    public Actor[] children2;
    public int altitudeOffset;
    public int energy;
    /**
     * Scratch for selectRival: [0] rival index and [1] lateral difference; [2] briefly holds the
     * gap but is always rewritten with the steering offset, which becomes the default on the next
     * call.
     */
    public int[] lookup;
    public short[] neighborIndices;
    public int childCount;
    public String[] labels;
    public Actor[] children3;
    public int heading2;
    public boolean airborne2;
    public int componentCount;
    public CompositingMode blendMode;
    public int colorRed;
    public boolean active2;
    public Appearance appearance;
    public int colorBlue;
    public VertexArray vertices;
    public int posX2;
    public boolean precollided;
    public boolean finished;
    public int[] sectorTimes;
    public int mapPosition;
    public int activeFace;
    public float[] matrix;
    public int[][] costTable;
    /**
     * X part of the velocity; every speed change adds cosYaw times the change, shifted right by
     * 14, so cosYaw acts as a 1.14 direction component.
     */
    public int velX;
    public char[][][] cellBuf;

    // M3G render object references
    public Mesh mesh;
    public int cosYaw;
    public Appearance[] appearances;

    public int distance2;
    /**
     * Signed speed the physics methods ease toward targets; a change is never written here
     * directly but is applied as a delta to velX and componentCount.
     */
    public int decayTimer;
    public int gForce;
    public int bounceCount;
    public boolean airborne;
    public int sampleCount;
    public int collisionRadius;
    public int idleTimer;
    public int anchorX;
    public int baseSpeed;
    public int glideTicks;
    public int brakeFactor;
    public int aimAngle;
    /**
     * Countdown driven down by dt in applyGroundPhysics; a positive value makes the actor ease
     * toward -15000.
     */
    public int dirtyFlag;
    public int posX;
    public int ageFrames;
    /**
     * Running average of decayTimer, updated in step with weight 1/8 per frame.
     */
    public int avgSpeed;
    public int steerOffset;
    public int alpha;
    public int posY;
    public int colorGreen;
    public int resetCount;
    public int healTicks;

    /**
     * Rebuilds the course spline in the shared game arrays; each pass that walks the course first
     * resets carSlotA, carSlotB, idleTimer and the anchor to the base, so every seek starts from
     * the same origin state.
     */
    public void buildSpline() {
        // The course-slot span of one unsplit segment is bestScore/21 rounded down to a multiple
        // of 8, e.g. bestScore 2100 gives 100, then 96.
        this.game.poiCount = this.game.bestScore / 21;
        this.game.poiCount >>= 3;
        this.game.poiCount <<= 3;
        // Starts with 23 evenly spaced points; phase 2 can grow this to 85, so the poi arrays must
        // hold at least 85 entries.
        this.game.poiCursor = 23;

        this.game.carSlotB = 0;
        this.game.carSlotA = 0;
        this.idleTimer = 0;
        this.game.anchorX = this.game.baseX;
        this.game.anchorY = this.game.baseY;
        this.game.anchorZ = this.game.baseZ;

        int point = 0;

        // updateSegment leaves the sampled position in posX2 and colorBlue and the type in the top
        // byte of heading; coordinates are stored divided by 16 to fit a short and are multiplied
        // by 16 again when read.
        for (; point < this.game.poiCursor; ++point) {
            this.updateSegment();
            this.game.poiState[point] = 0;
            this.game.poiX[point] = (short) (this.posX2 >> 4);
            this.game.poiY[point] = (short) (this.colorBlue >> 4);
            this.game.poiType[point] = (byte) (this.heading >> 16 & 0xFF);
            this.game.carSlotA += this.game.poiCount;
        }

        // Phase 1: sample spline error for each segment
        this.game.carSlotB = 0;
        this.game.carSlotA = 0;
        this.idleTimer = 0;
        this.game.anchorX = this.game.baseX;
        this.game.anchorY = this.game.baseY;
        this.game.anchorZ = this.game.baseZ;
        // Each segment needs the point after its end point, so the last two points start no
        // segment.
        for (int segment = 0; segment < this.game.poiCursor - 2; ++segment) {
            final int startSlot = this.game.carSlotA;
            int prevX = this.game.poiX[segment + 0] << 4;
            int prevY = this.game.poiY[segment + 0] << 4;
            if (segment >= 1) {
                prevX = this.game.poiX[segment - 1] << 4;
                prevY = this.game.poiY[segment - 1] << 4;
            }
            final int x0 = this.game.poiX[segment + 0] << 4;
            final int y0 = this.game.poiY[segment + 0] << 4;
            final int x1 = this.game.poiX[segment + 1] << 4;
            final int y1 = this.game.poiY[segment + 1] << 4;
            final int x2 = this.game.poiX[segment + 2] << 4;
            byte prevShift = 0;
            final int y2 = this.game.poiY[segment + 2] << 4;
            if (segment >= 1) {
                prevShift = this.game.poiState[segment - 1];
            }
            final int dy1 = y1 - y0;
            final byte shift = this.game.poiState[segment];
            // Backward chord to the previous point, rescaled from the neighbour's span to this
            // segment's: with prevShift 0 and shift 1 the neighbour is twice as long, so the chord
            // is halved.
            final int tanInX = prevX - x0 << prevShift >> shift;
            // The curve is evaluated relative to x0, so the start value is 0 and x0 is added back
            // after splineSegment.
            final int originY = y0 - y0;
            int step = 0;
            final int originX = x0 - x0;
            int error = 0;
            final int dx1 = x1 - x0;
            final byte nextShift = this.game.poiState[segment + 1];
            // Fourth control value: dx1 plus the next chord (x2 minus x1) rescaled by the next
            // segment's span relative to this one.
            final int tanOutX = (x2 - x0 - dx1 << nextShift >> shift) + dx1;
            final int tanOutY = dy1 + (y2 - y0 - dy1 << nextShift >> shift);
            final int tanInY = prevY - y0 << prevShift >> shift;
            while (step < 64) {
                // t runs from 0 to 16128 in steps of 256, covering 64 samples of the segment.
                final int t = step << 8;
                // Precedence makes the shift 6 + poiState, so sample k sits at k/64 of this
                // segment's span poiCount >> poiState, e.g. span 96 and step 32 gives offset 48.
                this.game.carSlotA = startSlot + (this.game.poiCount * step >> 6 + this.game.poiState[segment]);
                step++;
                this.updateSegment();
                final int splineX = x0 + this.splineSegment(tanInX, originX, dx1, tanOutX, t);
                final int splineY = y0 + this.splineSegment(tanInY, originY, dy1, tanOutY, t);
                // The error is computed at the stored resolution (divided by 16), squared and
                // summed over 64 samples into poiIds.
                final int errX = this.posX2 - splineX >> 4;
                final int errY = this.colorBlue - splineY >> 4;
                error += errX * errX + errY * errY;
            }
            this.game.poiIds[segment] = error;
            // Moves the cursor to the start of the next segment so the following iteration's
            // startSlot is correct.
            this.game.carSlotA = startSlot + (this.game.poiCount >> this.game.poiState[segment]);
        }

        // Phase 2: progressively insert refined points where error is largest
        while (this.game.poiCursor < 85) {
            int maxError = 0;
            int worst = 0;
            for (int s = 0; s < this.game.poiCursor - 2; ++s) {
                // Only segments of depth 3 or less qualify, so a depth can reach at most 4 and a
                // span shrinks to at most poiCount >> 4.
                if (this.game.poiState[s] <= 3 && maxError < this.game.poiIds[s]) {
                    worst = s;
                    maxError = this.game.poiIds[s];
                }
            }
            // Zero means every qualifying segment fits exactly or none remain, so further splits
            // cannot help.
            if (maxError == 0) {
                break;
            }
            // Shifts the entries after worst up by one, from the top down so nothing is
            // overwritten, making room at worst + 1.
            for (int s = this.game.poiCursor - 1; s > worst; --s) {
                this.game.poiX[s + 1] = this.game.poiX[s];
                this.game.poiY[s + 1] = this.game.poiY[s];
                this.game.poiType[s + 1] = this.game.poiType[s];
                this.game.poiState[s + 1] = this.game.poiState[s];
                this.game.poiIds[s + 1] = this.game.poiIds[s];
            }
            // Sums the spans of the segments before worst, giving the course slot where worst
            // begins.
            int slot = 0;
            for (int s = 0; s < worst; ++s) {
                slot += this.game.poiCount >> this.game.poiState[s];
            }
            // Splitting halves the span, so worst and the new point both get the incremented depth
            // and together cover the old span.
            this.game.poiState[worst] = (byte) (this.game.poiState[worst] + 1);
            final int inserted = worst + 1;
            this.game.poiState[inserted] = this.game.poiState[worst];
            this.game.carSlotB = 0;
            this.game.carSlotA = 0;
            this.idleTimer = 0;
            this.game.anchorX = this.game.baseX;
            this.game.anchorY = this.game.baseY;
            this.game.anchorZ = this.game.baseZ;
            // Seeks to the midpoint of the old segment, which is the new point's position.
            this.game.carSlotA = slot + (this.game.poiCount >> this.game.poiState[worst]);
            this.updateSegment();
            int prevSlot = 0;
            this.game.poiX[inserted] = (short) (this.posX2 >> 4);
            this.game.poiY[inserted] = (short) (this.colorBlue >> 4);
            this.game.poiType[inserted] = (byte) (this.heading >> 16 & 0xFF);
            // Sums the spans before segment worst - 2 so that the re-measure loop can continue the
            // walk from there.
            for (int s = 0; s < worst - 2; ++s) {
                prevSlot += this.game.poiCount >> this.game.poiState[s];
            }
            this.game.carSlotB = 0;
            this.game.carSlotA = 0;
            this.idleTimer = 0;
            this.game.anchorX = this.game.baseX;
            this.game.anchorY = this.game.baseY;
            this.game.anchorZ = this.game.baseZ;
            this.game.carSlotA = prevSlot;
            this.updateSegment();
            ++this.game.poiCursor;
            int seg;
            // Re-measures from worst - 3 (or 0) up to worst + 2, because the tangents of nearby
            // segments use the moved or new points.
            if (worst - 2 > 0) {
                seg = worst - 3;
            } else {
                seg = 0;
            }
            // Re-measure the error of the segments around the inserted point
            for (; seg < worst + 3 && seg < this.game.poiCursor - 2; ++seg) {
                final int startSlot = this.game.carSlotA;
                int prevX = this.game.poiX[seg + 0] << 4;
                int prevY = this.game.poiY[seg + 0] << 4;
                if (seg >= 1) {
                    prevX = this.game.poiX[seg - 1] << 4;
                    prevY = this.game.poiY[seg - 1] << 4;
                }
                final int x0 = this.game.poiX[seg + 0] << 4;
                final int y0 = this.game.poiY[seg + 0] << 4;
                final int x1 = this.game.poiX[seg + 1] << 4;
                final int y1 = this.game.poiY[seg + 1] << 4;
                final int x2 = this.game.poiX[seg + 2] << 4;
                final int y2 = this.game.poiY[seg + 2] << 4;
                byte prevShift = 0;
                if (seg >= 1) {
                    prevShift = this.game.poiState[seg - 1];
                }
                final int originY = y0 - y0;
                final byte shift = this.game.poiState[seg];
                final int tanInX = prevX - x0 << prevShift >> shift;
                final int dx1 = x1 - x0;
                final int dy1 = y1 - y0;
                final byte nextShift = this.game.poiState[seg + 1];
                final int tanOutY = (y2 - y0 - dy1 << nextShift >> shift) + dy1;
                final int tanOutX = dx1 + (x2 - x0 - dx1 << nextShift >> shift);
                int error = 0;
                final int originX = x0 - x0;
                int step = 0;
                final int tanInY = prevY - y0 << prevShift >> shift;
                while (step < 64) {
                    final int t = step << 8;
                    // Same 64-sample error measure as phase 1, applied to the refreshed
                    // neighbourhood.
                    this.game.carSlotA = startSlot + (this.game.poiCount * step >> 6 + this.game.poiState[seg]);
                    step++;
                    this.updateSegment();
                    final int splineX = x0 + this.splineSegment(tanInX, originX, dx1, tanOutX, t);
                    final int splineY = y0 + this.splineSegment(tanInY, originY, dy1, tanOutY, t);
                    final int errX = this.posX2 - splineX >> 4;
                    final int errY = this.colorBlue - splineY >> 4;
                    error += errX * errX + errY * errY;
                }
                this.game.poiIds[seg] = error;
                this.game.carSlotA = startSlot + (this.game.poiCount >> this.game.poiState[seg]);
            }
        }

        this.game.carSlotB = 0;
        this.game.anchorX = this.game.baseX;
        this.game.anchorY = this.game.baseY;
        this.game.anchorZ = this.game.baseZ;
        this.idleTimer = 0;
        this.game.carSlotA = 0;
        // Leaves poiHover and poiSelected at the first point, scaled back to full resolution.
        this.game.poiHover = this.game.poiX[0] << 4;
        this.game.poiSelected = this.game.poiY[0] << 4;
    }

    /**
     * Looks among listNodesA for an unfinished actor slightly ahead in the same lane and sets
     * steerOffset to move sideways around it.
     */
    private void selectRival() {
        if (0 == 0) {
            // Maximum lateral difference for two actors to count as sharing a lane.
            int range = 650;
            int offset = this.lookup[2];
            if (0 != 0) {
                range = 400;
            }
            // index starts at -1, so the backward loop ends at once and the search falls through
            // to the forward scan.
            int index = 0 - 1;
            int found;
            while (true) {
                if (index >= 0) {
                    final Actor other = this.game.listNodesA[index];
                    if (!other.finished && other.nearestIndex - this.nearestIndex == 0) {
                        final int gap = other.distance2 - this.distance2 >> 6;
                        if (gap > 0 && gap < 400) {
                            final int lateral = other.crossTrackDist - this.crossTrackDist;
                            if (Math.abs(lateral) < range) {
                                found = 1;
                                this.lookup[0] = index;
                                this.lookup[1] = lateral;
                                this.lookup[2] = gap;
                                break;
                            }
                        }
                    }
                    index--;
                    continue;
                }
                // look for the nearest actor ahead within lateral range
                int ahead = 0 + 1;
                while (true) {
                    // Scans entries 1 to 4, skipping finished actors.
                    if (ahead < 5) {
                        final Actor other = this.game.listNodesA[ahead];
                        if (other.finished) {
                            ahead++;
                            continue;
                        }
                        // The first unfinished actor more than one segment ahead ends the scan
                        // with nothing found.
                        final int segGap = other.nearestIndex - this.nearestIndex;
                        if (segGap <= 1) {
                            // Each segment of difference counts as 256 plus the distance2
                            // difference divided by 64, e.g. segGap 1 and a difference of 3200
                            // gives 256 + 50 = 306, which is inside the accepted range of 10 to
                            // 400.
                            final int gap = (segGap << 8) + (other.distance2 - this.distance2 >> 6);
                            if (gap > 10 && gap < 400) {
                                final int lateral = other.crossTrackDist - this.crossTrackDist;
                                if (Math.abs(lateral) < range) {
                                    this.lookup[0] = ahead;
                                    this.lookup[1] = lateral;
                                    found = 1;
                                    this.lookup[2] = gap;
                                    break;
                                }
                            }
                            ahead++;
                            continue;
                        }
                    }
                    // Reached after entry 4 or on a segment gap above 1; found is 0 and the
                    // steering is left unchanged.
                    found = 0;
                    break;
                }
                break;
            }
            if (found != 0) {
                final int rivalIndex = this.lookup[0];
                final int lateral = this.lookup[1];
                final int gap = this.lookup[2];
                final Actor rival = this.game.listNodesA[rivalIndex];
                final char[][][] cellBuf = rival.cellBuf;
                if (0 == 0 && 0 == 0) {
                    // Within 160 the actor steers 1100 to the side away from the rival, and half
                    // that within 90, e.g. gap 80 with lateral 200 gives -550.
                    if (gap < 160) {
                        if (lateral <= 0) {
                            offset = 1100;
                        } else {
                            offset = -1100;
                        }
                        if (gap < 90) {
                            offset >>= 1;
                        }
                        this.steerOffset = offset;
                    }
                } else if (gap < 200) {
                    int push = 3000;
                    if (this.distance - rival.distance > 5000 || rival.distance < 1000) {
                        push = 5000;
                    }
                    if (push != 0) {
                        if (lateral > 0) {
                            offset = -push + lateral;
                            if (offset > 0) {
                                offset = 0;
                            }
                        } else {
                            offset = push + lateral;
                            if (offset < 0) {
                                offset = 0;
                            }
                        }
                        if (offset > 5000) {
                            offset = 5000;
                        } else if (offset < -5000) {
                            offset = -5000;
                        }
                        this.steerOffset = offset;
                    } else {
                        this.steerOffset = 0;
                    }
                }
            }
            // Restores the steering value to lookup[2] after the search used that slot for the
            // gap.
            this.lookup[2] = offset;
            return;
        }
    }

    /**
     * Per-frame update: dt is elapsed time, added to the timers and scaled into particle motion
     * and physics.
     */
    public void step(final int dt, final int flags) {
        this.setPaletteSlot(this.children[0].activeFace);
        // Particles with life above dt move by velocity × dt / 2048, e.g. velocity 2048 and dt 50
        // moves 50; shorter-lived ones are zeroed.
        for (int i = 0; i < 20; ++i) {
            if (this.children2[i].colorRed > dt) {
                final Actor particle = this.children2[i];
                particle.childCount += this.children2[i].colorBlue * dt >> 11;
                final Actor particle2 = this.children2[i];
                particle2.pitch += this.children2[i].altitudeOffset * dt >> 11;
                final Actor particle3 = this.children2[i];
                particle3.colliderRadius += this.children2[i].energy * dt >> 11;
                final Actor particle4 = this.children2[i];
                particle4.colorRed -= dt;
            } else {
                this.children2[i].colorRed = 0;
            }
        }
        // Chooses an effect level and which of children's entries to spawn from; wheels 2 and 3
        // are used unless |gForce| > 4500 with |bounceCount| at least 3000, which allows any of 0
        // to 3.
        if (this.active2 && this.contactStrength >= 2) {
            int wheel = 0;
            int level = 0;
            // With a low gForce, level 1 needs distance (last frame's speed) between 10 and 3000,
            // and level 2 additionally needs prevSpeed in that range.
            if (Math.abs(this.gForce) <= 3000) {
                if (this.distance > 10 && this.distance < 3000) {
                    level = 1;
                    wheel = (this.game.nextRandom() & 0x1) + 2;
                    if (this.prevSpeed > 10 && this.prevSpeed < 3000) {
                        level = 2;
                    }
                }
            } else if (Math.abs(this.bounceCount) >= 3000) {
                if (Math.abs(this.gForce) > 4500) {
                    level = 3;
                    wheel = (this.game.nextRandom() & 0x3);
                } else {
                    level = 2;
                    wheel = (this.game.nextRandom() & 0x1) + 2;
                }
            } else {
                level = 1;
                wheel = (this.game.nextRandom() & 0x1) + 2;
            }
            // Both countdowns run every frame; glideTicks gains 200 when it drops below zero on a
            // frame with an effect, and spawnEffect is called only while anchorX is negative.
            this.anchorX -= dt;
            this.glideTicks -= dt;
            if (level != 0) {
                if (this.anchorX < 0) {
                    // nextRandom & 0x4000 is 0 or 16384, so the jitter is ±8192, i.e. ±32 after
                    // the shift by 8.
                    final int jitterX = (this.game.nextRandom() & 0x4000) - 8192;
                    final int jitterY = (this.game.nextRandom() & 0x4000) - 8192;
                    this.spawnEffect(0, 250, (this.posX + (this.children[wheel].velX + jitterX >> 8)) >> 1, (this.posY - (this.children[wheel].heading2 + jitterY >> 8)) >> 1, (this.children[wheel].colorGreen >> 8) + 15);
                }
                if (this.glideTicks < 0) {
                    this.glideTicks += 200;
                }
            }
        }
        this.updateTransform();
        if (!this.finished) {
            this.altitudeOffset += dt;
            this.ageFrames += dt;
            this.resetCount += dt;
            // Adds this frame's speed to audioOutput's colliderRadius.
            this.audioOutput.colliderRadius += this.decayTimer;
            for (int j = 0; j < 4; ++j) {
                int wheelDelay = this.delays[j] - 70 - 10;
                if (wheelDelay > 36) {
                    wheelDelay = 36;
                } else if (wheelDelay < -36) {
                    wheelDelay = -36;
                }
                this.audioOutput.neighborIndices[j] = (short) wheelDelay;
            }
            if (this.peakSpeed < this.decayTimer) {
                this.peakSpeed = this.decayTimer;
            }
            // distance receives this frame's decayTimer and prevSpeed keeps the previous one;
            // later checks compare both against thresholds.
            this.prevSpeed = this.distance;
            this.distance = this.decayTimer;
            if (this.getDistanceBand() > this.activeFace) {
                this.activeFace = this.getDistanceBand();
            }
            // Weights are 224/256 and 32/256; e.g. avgSpeed 800 and decayTimer 1600 give (179200 +
            // 51200) >> 8 = 900.
            this.avgSpeed = (this.avgSpeed * 224 + 32 * this.decayTimer >> 8);
            this.checkWaypointProximity();
            this.updateAi(dt);
            this.updateSegmentOffset();
            this.updateWobble();
            // Handlers below use the crashed state from before this frame's update, so a change
            // takes effect one frame later.
            final boolean wasCrashed = this.crashed;
            // Bit 0x2 or 0x1000000 of bonusScore clears crashed at speeds under 1024; it is set
            // only above 1024, on the ground and with both bits clear, and exactly 1024 leaves it
            // as is.
            if (this.distance < 1024 && ((this.game.bonusScore & 0x2) == 0x2 || (this.game.bonusScore & 0x1000000) == 0x1000000)) {
                this.crashed = false;
            } else if (!this.crashed && this.distance > 1024 && !this.airborne2 && (this.game.bonusScore & 0x2) != 0x2 && (this.game.bonusScore & 0x1000000) != 0x1000000) {
                this.crashed = true;
            }
            // Actors with active2 clear are only moved while more than two segments remain before
            // segmentCount.
            if (!this.active2) {
                if (!this.airborne && this.nearestIndex < this.segmentCount - 2) {
                    if (wasCrashed) {
                        this.updateVelocity(dt);
                    } else {
                        this.updateSideForce(dt);
                    }
                }
            } else if (!this.airborne) {
                if (wasCrashed) {
                    this.updateVelocity(dt);
                } else {
                    this.updateSpeed(dt);
                }
            }
            // Contact strength 2 or more runs the ground handlers; otherwise active just mirrors
            // whether either bonus bit is set.
            if (this.contactStrength >= 2) {
                if (!this.active2) {
                    if (!wasCrashed) {
                        this.applyGroundPhysics(dt);
                    } else {
                        this.applyReverse();
                    }
                } else if (wasCrashed) {
                    this.updateFlags();
                } else {
                    this.applyAirPhysics(dt);
                }
            } else if ((this.game.bonusScore & 0x2) != 0x2 && (this.game.bonusScore & 0x1000000) != 0x1000000) {
                this.active = false;
            } else {
                this.active = true;
            }
            this.applySteering();
            // The recovery countdown stops at zero.
            this.recoverTimer -= dt;
            if (this.recoverTimer < 0) {
                this.recoverTimer = 0;
            }
        } else {
            // A finished actor is not simulated; alpha is set to the lowest int.
            this.alpha = Integer.MIN_VALUE;
        }
    }

    /**
     * Stores the position gap to cars[0] in depthUnits and clears active, unless nearestIndex is
     * past the last segment.
     */
    private void applyReverse() {
        if (this.nearestIndex > this.segmentCount - 1) {
            return;
        }
        this.active = false;
        if (0 == 0) {
            // Each position is nearestIndex plus boneCount whole segmentCounts, e.g. segmentCount
            // 100, cars[0] at 2/10 (210) and this at 1/90 (190) gives 20; a positive value means
            // cars[0] is further along.
            this.depthUnits = (this.game.cars[0].nearestIndex + this.game.cars[0].boneCount * this.segmentCount) - (this.nearestIndex + this.boneCount * this.segmentCount);
        } else {
            this.depthUnits = (-this.game.cars[0].nearestIndex + (this.game.cars[0].boneCount + 1) * this.segmentCount) - (-this.nearestIndex + (this.boneCount + 1) * this.segmentCount);
        }
    }

    /**
     * Eases speed toward a target, brakes when active becomes set and then removes sideways
     * velocity; it does nothing during the last eight segments.
     */
    private void applyGroundPhysics(final int dt) {
        if (this.nearestIndex > this.segmentCount - 8) {
            return;
        }
        this.active = false;
        if (0 == 0) {
            this.depthUnits = (this.game.cars[0].nearestIndex + this.game.cars[0].boneCount * this.segmentCount) - (this.nearestIndex + this.boneCount * this.segmentCount);
        } else {
            this.depthUnits = (-this.game.cars[0].nearestIndex + (this.game.cars[0].boneCount + 1) * this.segmentCount) - (-this.nearestIndex + (this.boneCount + 1) * this.segmentCount);
        }
        if (!this.active) {
            // dirtyFlag runs down with dt; once it passes -4000 it is held there, and if avgSpeed
            // is below baseSpeed/32 it jumps to 1500, giving a timed reversal.
            this.dirtyFlag -= dt;
            if (this.dirtyFlag < -4000) {
                this.dirtyFlag = -4000;
                if (this.avgSpeed < this.baseSpeed >> 5) {
                    this.dirtyFlag = 1500;
                    if (0 != 0) {
                        this.dirtyFlag += 1500;
                    }
                }
            }
            if (this.dirtyFlag > 0 && (0 == 0 && 0 == 0 || this.depthUnits > 2)) {
                // logFixed yields a 16.16 factor; the speed eases toward -15000, and only the
                // change (eased minus decayTimer) is added along the direction vector.
                final int eased = ((this.decayTimer + 15000) * logFixed(-dt >> 1) >> 16) - 15000;
                this.velX += this.cosYaw * (eased - this.decayTimer) >> 14;
                this.componentCount += this.childCount * (eased - this.decayTimer) >> 14;
            } else if (this.decayTimer > -64) {
                int targetSpeed = this.baseSpeed;
                if (0 == 0) {
                    targetSpeed = this.getTopSpeed(dt);
                }
                // If the speed × (|cursor| / 256) exceeds collisionRadius × 256, no easing is done
                // and active is set, so the brake below applies.
                if (!this.active && this.decayTimer * (Math.abs(this.cursor) >> 8) <= this.collisionRadius << 8) {
                    if (this.decayTimer >= targetSpeed) {
                        // Above the target the rate uses dt × brakeFactor / 64; below it uses /
                        // 256, so speeding up is four times slower than slowing down.
                        final int decay = -(dt * this.brakeFactor) >> 6;
                        final int eased = ((this.decayTimer - targetSpeed) * logFixed(decay) >> 16) + targetSpeed;
                        this.velX += this.cosYaw * (eased - this.decayTimer) >> 14;
                        this.componentCount += this.childCount * (eased - this.decayTimer) >> 14;
                    } else {
                        final int decay = -(dt * this.brakeFactor) >> 8;
                        final int eased = ((this.decayTimer - targetSpeed) * logFixed(decay) >> 16) + targetSpeed;
                        this.velX += this.cosYaw * (eased - this.decayTimer) >> 14;
                        this.componentCount += this.childCount * (eased - this.decayTimer) >> 14;
                    }
                } else {
                    this.active = true;
                }
            } else {
                this.active = true;
            }
        }
        if (this.active) {
            int brakeRate;
            if (0 != 0) {
                brakeRate = 6;
            } else {
                brakeRate = 4;
            }
            if (this.decayTimer > 0) {
                // Braking moves decayTimer toward zero by at most dt × 4 and never past zero.
                int brake = dt * brakeRate;
                if (brake > this.decayTimer) {
                    brake = this.decayTimer;
                }
                this.velX -= this.cosYaw * brake >> 14;
                this.componentCount -= this.childCount * brake >> 14;
            } else if (this.decayTimer < 0) {
                int brake = dt * brakeRate;
                if (brake > -this.decayTimer) {
                    brake = -this.decayTimer;
                }
                this.velX += this.cosYaw * brake >> 14;
                this.componentCount += this.childCount * brake >> 14;
            }
        }
        // Sideways velocity is the velocity dotted with (colliderRadius, cosRoll) in 1.14.
        final int lateral = this.velX * this.colliderRadius + this.componentCount * this.cosRoll >> 14;
        int grip;
        if (lateral > 0) {
            // Removes up to dt × aimAngle / 8 of the sideways component without reversing it, e.g.
            // dt 50 and aimAngle 40 removes at most 250.
            grip = dt * this.aimAngle >> 3;
            if (grip > lateral) {
                grip = lateral;
            }
            this.velX -= this.colliderRadius * grip >> 14;
            this.componentCount -= this.cosRoll * grip >> 14;
        } else {
            grip = dt * this.aimAngle >> 3;
            if (grip > -lateral) {
                grip = -lateral;
            }
            this.velX += this.colliderRadius * grip >> 14;
            this.componentCount += this.cosRoll * grip >> 14;
        }
    }

    /**
     * Sets coinCount2 to choose between driving toward baseSpeed + 1000, easing toward -15000, or
     * braking, then removes sideways velocity; active and airborne2 are cleared first and set
     * again here only when needed.
     */
    private void applyAirPhysics(final int dt) {
        this.active = false;
        this.airborne2 = false;
        // With both bonus bits clear and game.mode 1, bonusTicks snapshots the speed while |speed|
        // < 1000 or sampleCount < 3; coinCount2 then becomes -1024 if that snapshot is below last
        // frame's speed and 500000000 otherwise, and other modes leave it unchanged.
        if ((this.game.bonusScore & 0x2) != 0x2 && (this.game.bonusScore & 0x1000000) != 0x1000000 && 0 == 0) {
            if (this.game.mode == 1) {
                if ((this.speed < 1000 && this.speed > -1000) || this.sampleCount < 3) {
                    this.bonusTicks = this.decayTimer;
                }
                if (this.bonusTicks < this.distance) {
                    this.coinCount2 = -1024;
                } else {
                    this.coinCount2 = 500000000;
                }
            }
        } else {
            this.coinCount2 = -1024;
            this.active = true;
        }
        if (this.healTicks > 0) {
            this.healTicks -= dt;
            if (this.healTicks < 0) {
                this.healTicks = 0;
            }
        }
        // Positive coinCount2 or a running heal timer drives forward; healing adds 100 to the
        // drag, so the easing factor expFixed(-dt × drag) is smaller and the speed converges
        // faster.
        if (this.coinCount2 > 0 || this.healTicks > 0) {
            if (this.decayTimer > -16) {
                int drag = this.brakeFactor;
                if (this.healTicks > 0) {
                    drag += 100;
                }
                final int decayTimer = this.decayTimer;
                // baseSpeed is raised by 1000 only to form the target and is restored on the next
                // line, so the stored value is unchanged.
                this.baseSpeed += 1000;
                final int eased = ((decayTimer - this.baseSpeed) * expFixed(-dt * drag) >> 16) + this.baseSpeed;
                this.baseSpeed -= 1000;
                this.velX += this.cosYaw * (eased - this.decayTimer) >> 14;
                this.componentCount += this.childCount * (eased - this.decayTimer) >> 14;
            } else {
                int boost = dt * 4;
                if (boost > -this.decayTimer) {
                    boost = -this.decayTimer;
                }
                this.velX += this.cosYaw * boost >> 14;
                this.componentCount += this.childCount * boost >> 14;
            }
        } else if (this.active && this.decayTimer < 64) {
            final int eased = ((this.decayTimer + 15000) * logFixed(-dt >> 1) >> 16) - 15000;
            this.velX += this.cosYaw * (eased - this.decayTimer) >> 14;
            this.componentCount += this.childCount * (eased - this.decayTimer) >> 14;
            this.airborne2 = true;
            this.active = false;
        } else if (this.decayTimer > 0) {
            // Brake rate is dt × 4 × -coinCount2 / 1024, so the usual -1024 gives dt × 4, e.g. 200
            // for dt 50; it never passes zero.
            int brake = dt * 4 * -this.coinCount2 >> 10;
            if (brake > this.decayTimer) {
                brake = this.decayTimer;
            }
            this.velX -= this.cosYaw * brake >> 14;
            this.componentCount -= this.childCount * brake >> 14;
        } else if (this.decayTimer < 0) {
            int brake = dt * 4 * -this.coinCount2 >> 10;
            if (brake > -this.decayTimer) {
                brake = -this.decayTimer;
            }
            this.velX += this.cosYaw * brake >> 14;
            this.componentCount += this.childCount * brake >> 14;
        }
        final int lateral = this.velX * this.colliderRadius + this.componentCount * this.cosRoll >> 14;
        if (lateral > 0) {
            // Sideways grip is dt × aimAngle / brakeDivisor, capped at the sideways component so
            // it cannot reverse.
            int grip = dt * this.aimAngle / this.brakeDivisor;
            if (grip > lateral) {
                grip = lateral;
            }
            this.velX -= this.colliderRadius * grip >> 14;
            this.componentCount -= this.cosRoll * grip >> 14;
            // Also pushes by half the grip along (-cosRoll, colliderRadius), perpendicular to the
            // grip axis; both branches push the same way whatever the sign of lateral.
            this.velX -= this.cosRoll * grip >> 15;
            this.componentCount -= -(this.colliderRadius * grip) >> 15;
        } else if (lateral < 0) {
            int grip = dt * this.aimAngle / this.brakeDivisor;
            if (grip > -lateral) {
                grip = -lateral;
            }
            this.velX += this.colliderRadius * grip >> 14;
            this.componentCount += this.cosRoll * grip >> 14;
            this.velX -= this.cosRoll * grip >> 15;
            this.componentCount -= -(this.colliderRadius * grip) >> 15;
        }
        this.updateSpeedBand();
    }
}
