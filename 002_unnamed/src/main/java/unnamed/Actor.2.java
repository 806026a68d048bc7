/*
 * Advances one actor by a time step dt. It first ages twenty debris entries and may spawn an
 * effect. It then derives forward and sideways speed from velX/velY and the facing angle, and
 * locates the actor on a track stored in data as five shorts per node, giving a segment, a
 * sideways offset and a target heading. Last it adjusts steering (accelY, deltaCount) and
 * velX/velY through speed control and grip. Control splits on dirty: dirty actors follow bits in
 * world.eventFlags, others steer toward a point ahead and run a reversing countdown in sectorY.
 * Many fields carry previous speeds, timers and smoothed values from one call to the next, so each
 * call builds on the last.
 */
package unnamed;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// One part of a long class. It holds the per-frame update of an actor: steering, speed, track position and physics.
// Members used here but not declared here are declared in the other parts.
public final class Actor implements Runnable {

    static private MIDlet midlet;
    private static String statusText;

    static {
        Actor.statusText = "";
    }

    private byte[] bytes;
    /**
     * scratch[2] is cleared before updateTarget and then passed to approachY, so scratch needs at
     * least three entries.
     */
    private int[] scratch;
    private Player player;
    private CompositingMode compositing;
    private Mesh mesh;
    private boolean boostActive;
    /**
     * Holds the edgeCount of the frame before, so the effect check can test forward speed on two
     * frames in a row.
     */
    private int fadeTimer;
    private int animTime;
    private int boostMesh;
    private int brakeRate;
    private int fallSpeed;
    /**
     * Smoothed forward speed: each frame keeps 224/256 of the old value and adds 32/256 of bounce;
     * the reversing check compares it with referenceSpeed/32.
     */
    private int gravity;
    /**
     * Smoothed speed along the track direction; it toggles active with hysteresis at +64 and -64.
     */
    private int pathCounter;
    private int cells;
    private int counts;
    private int grid;
    private int pauses;
    private boolean autoSteer;
    /**
     * Divisor for grip in the dirty branch; set to 10 each time the contact branch runs, and it
     * must be nonzero when grip is computed.
     */
    private int kills;
    private int cameraDistance;
    private int bonus2;
    private int moveState;
    /**
     * Target heading as a 16-bit angle, 65536 per turn, masked with 0xffff after each update.
     */
    private int heading;
    /**
     * Signed heading change between the current node and a node ten steps away, in the same 16-bit
     * units; it limits speed before bends.
     */
    private int angleDelta;
    private int endX;
    private int endY;
    private int colorIndex;
    private int lineWidth;
    private int fade;
    private int alpha2;
    private int normalX;
    private int burstCount;
    /**
     * Forward speed of the current frame, a copy of bounce, read by the next frame's effect check
     * and by the boost test.
     */
    public int edgeCount;
    public int contactCount;
    public Actor[] children;
    public int bumpTimer;
    /**
     * Number of nodes in data; indices past either end wrap by adding or subtracting it.
     */
    public int count;
    /**
     * Current node index on the track; it moves by at most one node per advance call.
     */
    public int checkpointIndex;
    /**
     * Whole passes over the track; progress is compared as checkpointIndex + column * count.
     */
    public int column;
    public int nextWaypoint;
    public int direction;
    /**
     * Node difference to world.cars[0], wrapped into about plus or minus count/2; set to
     * Integer.MIN_VALUE once finished.
     */
    public int lapOffset;
    public int referenceSpeed;
    public int accelRate;
    /**
     * Countdown for non-dirty actors: falls by dt per frame down to -4000; while positive the
     * actor reverses and its steering is mirrored.
     */
    public int sectorY;
    public int depth;
    /**
     * Progress through the current segment as a fraction of 16384.
     */
    public int lookAhead;
    /**
     * Set while the actor moves against the track direction; it selects the backward node search.
     */
    public boolean active;
    public int[] bonuses;
    public boolean finished;
    public Actor activeActor;
    public boolean dirty;
    public char[] nameChars;
    public int baseIndex;
    public boolean failed;
    public short[] deltas;
    public int deltaCount;
    public int count2;
    public int posX;
    public boolean active2;
    public int angularVelocity;
    public String label;
    public int jumpHeight;
    public int hudScore;
    /**
     * Track nodes, five shorts each: x and z, scaled by 16 when read, and an unsigned 16-bit
     * heading at offset 2.
     */
    public short[] data;
    public int velX;
    public int velY;
    public int elapsed2;
    public int tableOffset;
    public int accelX;
    /**
     * Steering value pulled toward a target each frame by exponential decay plus a linear step of
     * 4*dt.
     */
    public int accelY;
    public int delayTimer;
    public int altitude;
    public int angle;
    /**
     * Facing angle with 8 fraction bits; shifting it right by 8 gives an angle in the same units
     * as heading.
     */
    public int ammoCount;
    public int posZ;
    public int horizon;
    /**
     * Forward speed: velX/velY projected on the facing direction.
     */
    public int bounce;
    public int bonus;
    public int accelZ;
    public int fireDelay;
    /**
     * Twenty actors aged in advance; each entry's posX is its remaining lifetime.
     */
    public Actor[] debris;
    public int bitMask;
    /**
     * Sideways speed: velX/velY projected on the axis perpendicular to facing; baseIndex keeps the
     * previous frame's value.
     */
    public int velocity;
    int flag;
    World world;
    int cosHeading;

    /**
     * Runs one frame of length dt. The order of steps matters: facing vectors and speeds come
     * first, then the track position, then control and physics that read them. The last step
     * compares velX/velY with copies saved before any change.
     */
    public void advance(int dt, int extra) {
        this.setPalette(this.children[0].deltaCount);
        // While its lifetime lasts, each debris entry moves by its three rates scaled by dt/2048;
        // for example groundLevel 4096 and dt 50 add 100 to codeCount. Once the remaining time is
        // not more than dt it is set to zero and the entry stops moving.
        for (int n = 0; n < 20; ++n) {
            Actor child = this.debris[n];
            if (child.posX > dt) {
                child.codeCount += child.groundLevel * dt >> 11;
                child.charCount += child.baseIndex * dt >> 11;
                child.deltaCount += child.count2 * dt >> 11;
                child.posX -= dt;
            } else {
                child.posX = 0;
            }
        }

        // Effect selection. velocity still holds last frame's sideways speed and baseIndex the
        // value from the frame before, since both are refreshed only further down. typeSel stays
        // 0, and nothing spawns, when sideways speed is small and forward speed lies outside
        // 10..3000.
        if (this.dirty && this.contactCount >= 2) {
            int typeSel = 0;
            int idx = 0;
            if (Math.abs(this.velocity) <= 3000) {
                if (this.edgeCount > 10 && this.edgeCount < 3000) {
                    // Picks child 2 or 3 at random; typeSel 2 needs forward speed inside the band
                    // on both of the last two frames.
                    idx = (this.world.nextRandom() & 1) + 2;
                    if (this.fadeTimer > 10 && this.fadeTimer < 3000) {
                        typeSel = 2;
                    } else {
                        typeSel = 1;
                    }
                }
            } else if (Math.abs(this.baseIndex) >= 3000) {
                // Above 4500 any of children 0..3 may be chosen.
                if (Math.abs(this.velocity) > 4500) {
                    idx = this.world.nextRandom() & 3;
                    typeSel = 3;
                } else {
                    idx = (this.world.nextRandom() & 1) + 2;
                    typeSel = 2;
                }
            } else {
                typeSel = 1;
                idx = (this.world.nextRandom() & 1) + 2;
            }
            // Both timers run down every frame while the outer conditions hold, even when no
            // effect type was chosen.
            this.elapsed2 -= dt;
            this.fireDelay -= dt;
            if (typeSel != 0) {
                if (this.elapsed2 < 0) {
                    // rand & 0x4000 is either 0 or 16384, so each offset is exactly -8192 or
                    // +8192.
                    int offX = (this.world.nextRandom() & 0x4000) - 8192;
                    int offY = (this.world.nextRandom() & 0x4000) - 8192;
                    Actor child = this.children[idx];
                    // Because + binds tighter than >>, x is (posX + ((child.angularVelocity +
                    // offX) >> 8)) >> 1; z is built the same way from count2 and offY by
                    // subtraction.
                    this.spawnEffect(0, 250,
                            this.posX + (child.angularVelocity + offX >> 8) >> 1,
                            this.posZ - (child.count2 + offY >> 8) >> 1,
                            (child.posX >> 8) + 15);
                }
                if (this.fireDelay < 0) {
                    // Adds 200 only once, so after a long frame fireDelay can still be negative on
                    // the next call.
                    this.fireDelay += 200;
                }
            }
        }

        // Velocity before this frame's changes, kept to measure at the end how much velX/velY
        // changed.
        this.altitude = this.velX;
        this.jumpHeight = this.velY;
        // The two lookups give a direction at the facing angle. Products with them are shifted
        // right by 14, so they act as 1.14 fixed-point factors; lineWidth and fade form the
        // perpendicular axis.
        this.endY = -sinInterp(this.ammoCount >> 8);
        this.colorIndex = -sinFixed(this.ammoCount >> 8);
        this.lineWidth = this.colorIndex;
        this.fade = -this.endY;
        // baseIndex must take the old velocity before velocity is overwritten with this frame's
        // sideways speed.
        this.bounce = this.velX * this.endY + this.velY * this.colorIndex >> 14;
        this.baseIndex = this.velocity;
        this.velocity = this.velX * this.lineWidth + this.velY * this.fade >> 14;
        // Second axis, turned from facing by deltaCount * 8 in 16-bit angle units; grip acts along
        // it.
        this.alpha2 = this.ammoCount + (this.deltaCount << 3) >> 8;
        this.normalX = -sinFixed(this.alpha2);
        this.burstCount = sinInterp(this.alpha2);

        // Finished actors skip everything below and only get lapOffset set to Integer.MIN_VALUE.
        if (!this.finished) {
            this.counts += dt;
            this.depth += dt;
            this.cells += dt;
            // activeActor.jumpHeight accumulates forward speed every frame.
            this.activeActor.jumpHeight += this.bounce;
            // Each of four values is offset by 80 and clamped to plus or minus 36: 100 gives 20,
            // 130 gives 36, 30 gives -36. activeActor.deltas needs at least four entries.
            for (int n = 0; n < 4; ++n) {
                int factor = this.bonuses[n] - 70 - 10;
                if (factor <= 36) {
                    if (factor < -36) {
                        factor = -36;
                    }
                } else {
                    factor = 36;
                }
                this.activeActor.deltas[n] = (short) factor;
            }
            // angle keeps the peak forward speed, and grid keeps the peak of currentSpeed().
            if (this.angle < this.bounce) {
                this.angle = this.bounce;
            }

            // Shifts the forward-speed history: fadeTimer takes last frame's value before
            // edgeCount takes this one.
            this.fadeTimer = this.edgeCount;
            this.edgeCount = this.bounce;
            if (this.currentSpeed() > this.grid) {
                this.grid = this.currentSpeed();
            }
            // Example: gravity 1000 and bounce 2000 give (224000 + 64000) >> 8 = 1125.
            this.gravity = this.gravity * 224 + (this.bounce << 5) >> 8;
            switch (this.world.level.mode) {
                // Waypoints are triples in groupIndexArray, with x at +0 and z at +1. Distance is
                // |dx| + |dy| minus half the smaller, an octagonal estimate: dx 3000 and dy 4000
                // give 7000 - 1500 = 5500, under 6400, so the waypoint counts. At most one
                // waypoint passes per frame, and the index rises whether or not dirty is set.
                case 0: {
                    int thr = 6400;
                    if (this.nextWaypoint < this.world.groupCounter) {
                        int base = this.nextWaypoint * 3;
                        int dx = this.world.groupIndexArray[base] - this.posX;
                        int dy = this.world.groupIndexArray[base + 1] - this.posZ;
                        int manhattan = Math.abs(dx) + Math.abs(dy);
                        int absDx = Math.abs(dx);
                        int min = absDx < Math.abs(dy) ? absDx : Math.abs(dy);
                        int dist = manhattan - (min >> 1);
                        if (dist < thr) {
                            if (this.dirty) {
                                this.world.collectPickup();
                            }
                            ++this.nextWaypoint;
                        }
                    }
                    break;
                }
                // Same test as mode 0; only the call made for dirty actors differs.
                case 7: {
                    int thr = 6400;
                    if (this.nextWaypoint < this.world.groupCounter) {
                        int base = this.nextWaypoint * 3;
                        int dx = this.world.groupIndexArray[base] - this.posX;
                        int dy = this.world.groupIndexArray[base + 1] - this.posZ;
                        int manhattan = Math.abs(dx) + Math.abs(dy);
                        int absDx = Math.abs(dx);
                        int min = absDx < Math.abs(dy) ? absDx : Math.abs(dy);
                        int dist = manhattan - (min >> 1);
                        if (dist < thr) {
                            if (this.dirty) {
                                this.world.updateSplitTime();
                            }
                            ++this.nextWaypoint;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // Every mode except 2 follows the track nodes; mode 2 aims straight at world.cars[0].
            if (this.world.level.mode != 2) {
                // debugMode is only set here, never cleared. Setting it needs animTime equal to
                // lapCounter, active2 clear and laps remaining. The actor must also trail
                // actorPool[0] by more than 2 nodes with bonus2 >= horizon, or by more than 20
                // nodes.
                if (!this.world.debugMode && this.animTime == this.world.lapCounter && !this.active2
                        && (this.checkpointIndex < this.world.actorPool[0].checkpointIndex - 2 && this.bonus2 >= this.horizon
                                || this.checkpointIndex < this.world.actorPool[0].checkpointIndex - 20)
                        && this.world.lapCounter < this.world.level.maxLaps) {
                    this.world.debugMode = true;
                }
                // In the forward search bonus is the signed distance past the next node along the
                // current node's heading; it is negative while that node is still ahead.
                if (!this.active) {
                    // Advance along the track while the actor has passed the next node
                    int steps = 0;
                    int nextIdx;
                    int px;
                    int py;
                    // The loop runs at most twice. If the next node has been passed,
                    // checkpointIndex advances once, the second pass recomputes px, py and the
                    // direction for the new segment, and the loop then exits whatever bonus is.
                    while (true) {
                        nextIdx = this.checkpointIndex + 1;
                        // The clamp keeps the forward search from moving past node count - 2.
                        if (nextIdx >= this.count - 1) {
                            nextIdx = this.count - 2;
                        }
                        px = this.posX - (this.data[nextIdx * 5] << 4);
                        py = this.posZ - (this.data[nextIdx * 5 + 1] << 4);
                        this.heading = this.data[this.checkpointIndex * 5 + 2] & 0xffff;
                        // cosHeading and flag are direction components reduced by 16, so products
                        // with them are shifted by 10 instead of 14.
                        this.cosHeading = -sinLookup(-this.heading >> 8) >> 4;
                        this.flag = -cosLookup(-this.heading >> 8) >> 4;
                        this.bonus = px * this.flag + py * this.cosHeading;
                        if (this.bonus < 0 || steps > 0) {
                            break;
                        }
                        steps++;
                        this.checkpointIndex = nextIdx;
                        // column grows when a node within the last eight is reached during
                        // gameState 1.
                        if (nextIdx >= this.count - 8 && this.world.gameState == 1) {
                            int trigger = this.world.level.trigger;
                            if (0 == 0) {
                                ++this.column;
                            }
                        }
                    }
                    // endX is the sideways offset from the line through the next node: the cross
                    // product of the offset with the direction.
                    this.endX = px * this.cosHeading - py * this.flag >> 10;
                    this.pauses = this.endX;
                    // deltas aliases data for the steering lookup and is set back to null below.
                    this.deltas = this.data;
                    int nx = this.posX - (this.data[this.checkpointIndex * 5] << 4);
                    int ny = this.posZ - (this.data[this.checkpointIndex * 5 + 1] << 4);
                    int dot = nx * this.flag + ny * this.cosHeading;
                    // dot is the distance past the current node and -bonus the distance still to
                    // go, so (dot - bonus) is the segment length and lookAhead = 16384 * dot /
                    // length. Example: dot 1024000 and bonus -3072000 give denom 4000 and
                    // lookAhead 4096, a quarter of the way. A zero length gives 0 instead of a
                    // division.
                    int denom = -this.bonus + dot >> 10;
                    if (denom != 0) {
                        this.lookAhead = (dot << 4) / denom;
                    } else {
                        this.lookAhead = 0;
                    }

                    if (!this.dirty) {
                        if (this.deltas != null) {
                            short[] tbl = this.deltas;
                            // uVal places a target point ahead, in 1/4096 of a segment, split into
                            // whole segments (plane) and a remainder (localU). boostMesh 0 gives
                            // uVal 3072, plane 0 and localU 3072, three quarters of a segment
                            // ahead. boostMesh 8000 gives 7134, plane 1 and localU 3038. Negative
                            // values fall back to the current segment.
                            int uVal = 3072 + (this.boostMesh * 130 >> 8);
                            int plane = uVal >> 12;
                            int localU = uVal - (plane << 12);
                            if (plane < 0) {
                                localU = 0;
                                plane = 0;
                            }
                            int idxA = this.checkpointIndex + plane;
                            int idxB = this.checkpointIndex + 1 + plane;
                            // Each index wraps with a single subtraction, so plane must stay below
                            // count.
                            if (idxA >= this.count) {
                                idxA -= this.count;
                            }
                            if (idxB >= this.count) {
                                idxB -= this.count;
                            }
                            // interpolatedPlane is current progress plus localU of a segment,
                            // again scaled to 16384, so it can exceed 16384 and extrapolate past
                            // node idxB.
                            int adjust = localU * (-this.bonus + dot >> 12);
                            int denom2 = -this.bonus + dot >> 10;
                            int interpolatedPlane;
                            if (denom2 != 0) {
                                interpolatedPlane = (dot + adjust << 4) / denom2;
                            } else {
                                interpolatedPlane = 0;
                            }
                            int baseX = tbl[idxA * 5] << 4;
                            int baseZ = tbl[idxA * 5 + 1] << 4;
                            int farIdx = nextIdx + 10;
                            int interpolatedX = baseX + (((tbl[idxB * 5] << 4) - baseX) * interpolatedPlane >> 14);
                            int interpolatedZ = baseZ + (((tbl[idxB * 5 + 1] << 4) - baseZ) * interpolatedPlane >> 14);
                            // heading becomes the value fixedDivide returns for the offsets
                            // between the actor and the target point.
                            this.heading = fixedDivide(-(this.posZ - interpolatedZ) << 8, this.posX - interpolatedX << 8) >> 8;
                            if (farIdx >= this.count) {
                                farIdx -= this.count;
                            }
                            // Heading change from the current node to the node ten past nextIdx,
                            // masked to 0..65535, with values above 32768 moved into the negative
                            // half. Example: 1000 - 64000 masks to 2536 and stays; 64000 - 1000 =
                            // 63000 becomes -2536.
                            this.angleDelta = (tbl[this.checkpointIndex * 5 + 2] & 0xffff) - (tbl[farIdx * 5 + 2] & 0xffff) & 0xffff;
                            if (this.angleDelta <= 32768) {
                                if (this.angleDelta < -32768) {
                                    this.angleDelta += 65536;
                                }
                            } else {
                                this.angleDelta -= 65536;
                            }
                        }
                    } else {
                        // Dirty actors pass the node to setPhase with true instead of computing a
                        // heading here.
                        this.setPhase(this.checkpointIndex, true);
                    }

                    this.deltas = null;
                } else {
                    // Driving the wrong way: step back along the track
                    int steps = 0;
                    // Mirrors the forward search against node headings turned by half a turn
                    // (+32768). It stops at once when prevIdx reaches 0, leaving endX, heading and
                    // the rest as they were on the previous frame.
                    while (true) {
                        int prevIdx = this.checkpointIndex - 1;
                        if (prevIdx <= 0) {
                            break;
                        }
                        int px = this.posX - (this.data[prevIdx * 5] << 4);
                        int py = this.posZ - (this.data[prevIdx * 5 + 1] << 4);
                        this.heading = this.data[prevIdx * 5 + 2] + 32768 & 0xffff;
                        this.cosHeading = -sinLookup(-this.heading >> 8) >> 4;
                        this.flag = -cosLookup(-this.heading >> 8) >> 4;
                        this.bonus = px * this.flag + py * this.cosHeading;
                        // One step back is allowed per call; continue re-tests against the new
                        // previous node.
                        if (this.bonus >= 0 && steps <= 0) {
                            steps++;
                            this.checkpointIndex = prevIdx;
                            if (prevIdx == this.count - 1) {
                                int trigger = this.world.level.trigger;
                                if (0 == 0) {
                                    --this.column;
                                }
                            }
                            continue;
                        }
                        this.endX = px * this.cosHeading - py * this.flag >> 10;
                        this.pauses = this.endX;
                        int nx = this.posX - (this.data[this.checkpointIndex * 5] << 4);
                        int ny = this.posZ - (this.data[this.checkpointIndex * 5 + 1] << 4);
                        int dot = nx * this.flag + ny * this.cosHeading;
                        int denom = -this.bonus + dot >> 10;
                        if (denom != 0) {
                            this.lookAhead = (dot << 4) / denom;
                        } else {
                            this.lookAhead = 0;
                        }
                        if (!this.dirty) {
                            // In this direction the lookahead distance comes from bounce rather
                            // than boostMesh.
                            int uVal = this.bounce * 130 >> 8;
                            int plane = uVal >> 12;
                            int localU = uVal - (plane << 12);
                            if (plane < 0) {
                                plane = 0;
                                localU = 0;
                            }
                            // Indices behind the start wrap by adding count.
                            int idxA = this.checkpointIndex - 1 - plane;
                            int idxB = this.checkpointIndex - 2 - plane;
                            if (idxA < 0) {
                                idxA += this.count;
                            }
                            if (idxB < 0) {
                                idxB += this.count;
                            }
                            // Instead of aiming at a point, heading is interpolated between the
                            // reversed headings of idxA and idxB. nextHeading is first shifted by
                            // a full turn where needed, so the two differ by at most half a turn.
                            this.heading = this.data[idxA * 5 + 2] + 32768 & 0xffff;
                            int nextHeading = this.data[idxB * 5 + 2] + 32768 & 0xffff;
                            if (nextHeading - this.heading > 32768) {
                                nextHeading -= 65536;
                            }
                            if (nextHeading - this.heading < -32768) {
                                nextHeading += 65536;
                            }
                            int interpolatedPlane;
                            if (denom != 0) {
                                interpolatedPlane = (dot + (localU * (-this.bonus + dot) >> 12) << 4) / denom;
                            } else {
                                interpolatedPlane = 0;
                            }
                            this.heading += (nextHeading - this.heading) * interpolatedPlane >> 14;
                            // farIdx looks ten nodes back from prevIdx.
                            int farIdx = prevIdx - 10;
                            if (farIdx < 0) {
                                farIdx += this.count;
                            }
                            this.angleDelta = (this.data[this.checkpointIndex * 5 + 2] & 0xffff) - (this.data[farIdx * 5 + 2] & 0xffff) & 0xffff;
                            if (this.angleDelta <= 32768) {
                                if (this.angleDelta < -32768) {
                                    this.angleDelta += 65536;
                                }
                                break;
                            }
                            this.angleDelta -= 65536;
                            break;
                        }
                        // Dirty actors pass prevIdx to setPhase with false; every path through the
                        // loop ends with break.
                        this.setPhase(prevIdx, false);
                        break;
                    }
                }
                // A quarter turn (16384) is added to the result of either search.
                this.heading += 16384;
            } else if (!this.dirty) {
                // In mode 2 heading comes from fixedDivide of the offsets from cars[0] to this
                // actor, scaled by 65536, then trimmed to 24 bits and shifted down to 16.
                this.heading = (fixedDivide(-(this.world.cars[0].posX - this.posX) << 16, -(this.world.cars[0].posZ - this.posZ) << 16)
                        & 0xffffff) >> 8;
            }
            // Wrapped into about half the track. With count 200, 150 becomes -50 and -150 becomes
            // 50; note that -count >> 1 means (-count) >> 1.
            this.lapOffset = this.checkpointIndex - this.world.cars[0].checkpointIndex;
            if (this.lapOffset <= this.count >> 1) {
                if (this.lapOffset < -this.count >> 1) {
                    this.lapOffset += this.count;
                }
            } else {
                this.lapOffset -= this.count;
            }
            // When active, the direction components were built from reversed headings, so they are
            // negated back and heading gains half a turn. In both branches the projection then
            // measures speed along the forward track direction. pathCounter keeps 200/256 of
            // itself and adds 56/256 of that projection. Example: 0 with a projection of -400
            // gives -88, which sets active.
            if (this.active) {
                this.flag = -this.flag;
                this.cosHeading = -this.cosHeading;
                this.endX = -this.endX;
                this.heading += 32768;
                this.pauses = -this.pauses;
                this.pathCounter = this.pathCounter * 200 + (this.velX * this.flag + this.velY * this.cosHeading >> 10) * 56;
                this.pathCounter >>= 8;
                if (this.pathCounter > 64) {
                    this.active = false;
                }
            } else {
                this.pathCounter = this.pathCounter * 200 + (this.velX * this.flag + this.velY * this.cosHeading >> 10) * 56;
                this.pathCounter >>= 8;
                if (this.pathCounter < -64) {
                    this.active = true;
                }
            }

            // Brings heading back into 0..65535 after the quarter and half turns added above.
            this.heading &= 0xffff;

            // v is the boost state from before this update, and the branches below use v rather
            // than the new value. Boost turns off below forward speed 1024 when eventFlags bit 2
            // or 0x1000000 is set. It turns on above 1024 when neither bit is set and failed is
            // clear.
            boolean v = this.boostActive;
            if (this.edgeCount < 1024 && ((this.world.eventFlags & 2) == 2 || (this.world.eventFlags & 0x1000000) == 16777216)) {
                this.boostActive = false;
            } else if (!this.boostActive && this.edgeCount > 1024 && !this.failed && (this.world.eventFlags & 2) != 2
                    && (this.world.eventFlags & 0x1000000) != 16777216) {
                this.boostActive = true;
            }
            if (this.dirty) {
                if (0 == 0) {
                    if (!v) {
                        // k is the rate at which deltaCount is pulled; a negative hudScore raises
                        // it, so -1024 gives 40 + (12 * 64 >> 6) = 52.
                        if (this.contactCount >= 1) {
                            int k = 40;
                            if (this.hudScore <= 0) {
                                k = 40 + (12 * (-this.hudScore >> 4) >> 6);
                            }
                            // factor grows with forward speed: bounce/4 is clamped to plus or
                            // minus 512, so factor spans plus or minus 10240 before the cap below,
                            // which limits only the upper end to 5120.
                            int adj = this.bounce >> 2;
                            if (adj <= 512) {
                                if (adj < -512) {
                                    adj = -512;
                                }
                            } else {
                                adj = 512;
                            }
                            int factor = 5120 * adj >> 8;
                            // With neither steering bit pair set, deltaCount decays toward zero
                            // and bitMask drains by 2*dt. Bit 8 or 0x400000 pulls it toward
                            // -factor, and bit 4 or 0x100000 toward +factor. Shifting by the
                            // target, scaling by cosInterp's 16.16 result and shifting back gives
                            // an exponential approach to that target.
                            if ((this.world.eventFlags & 4) != 4 && (this.world.eventFlags & 0x100000) != 1048576) {
                                if ((this.world.eventFlags & 8) != 8 && (this.world.eventFlags & 0x400000) != 4194304) {
                                    this.deltaCount = this.deltaCount * cosInterp(-dt * 20) >> 16;
                                    this.bitMask -= dt << 1;
                                } else {
                                    if (this.accelY > 0) {
                                        factor += this.accelY << 1;
                                    }
                                    if (factor > 5120) {
                                        factor = 5120;
                                    }
                                    this.deltaCount += factor;
                                    this.deltaCount = this.deltaCount * cosInterp(-dt * k) >> 16;
                                    this.deltaCount -= factor;
                                }
                            } else {
                                if (this.accelY < 0) {
                                    factor -= this.accelY << 1;
                                }
                                if (factor > 5120) {
                                    factor = 5120;
                                }
                                this.deltaCount -= factor;
                                this.deltaCount = this.deltaCount * cosInterp(-dt * k) >> 16;
                                this.deltaCount += factor;
                            }
                            // bitMask is kept within 0..2000.
                            if (this.bitMask <= 2000) {
                                if (this.bitMask < 0) {
                                    this.bitMask = 0;
                                }
                            } else {
                                this.bitMask = 2000;
                            }

                            this.kills = 10;
                            // accelY moves toward deltaCount: the difference decays at rate 100,
                            // then shrinks by up to 4*dt without crossing zero, and deltaCount is
                            // added back.
                            this.accelY -= this.deltaCount;
                            this.accelY = this.accelY * cosInterp(-dt * 100) >> 16;
                            if (this.accelY > 0) {
                                this.accelY -= dt << 2;
                                if (this.accelY < 0) {
                                    this.accelY = 0;
                                }
                            } else {
                                this.accelY += dt << 2;
                                if (this.accelY > 0) {
                                    this.accelY = 0;
                                }
                            }
                            this.accelY += this.deltaCount;
                            if (!this.failed) {
                                // Sideways speed feeds back into accelY as velocity * 80/256,
                                // clamped to plus or minus 5120. Example: velocity 1000 gives 312,
                                // and with dt 50 accelY drops by 312 * 5000 >> 10 = 1523.
                                int value = this.velocity * 80 >> 8;
                                if (value <= 5120) {
                                    if (value < -5120) {
                                        value = -5120;
                                    }
                                } else {
                                    value = 5120;
                                }
                                if ((this.world.eventFlags & 2) != 2 && (this.world.eventFlags & 0x1000000) != 16777216) {
                                    this.accelY -= value * dt * 100 >> 10;
                                }
                            }
                        } else {
                            // Without contact the steering only decays and bitMask resets to zero.
                            this.accelY = this.accelY * cosInterp(-dt << 3) >> 16;
                            this.bitMask = 0;
                        }
                    } else {
                        this.updateHandling(dt);
                    }
                }
            } else if (0 == 0 && this.checkpointIndex < this.count - 2) {
                if (!v) {
                    if (this.contactCount >= 2) {
                        // The local copy of heading is shifted by a full turn so it lies within
                        // half a turn of the facing angle, which avoids a wrap-around jump in the
                        // difference.
                        int heading = this.heading;
                        this.ammoCount &= 0xffffff;
                        int headingDelta = this.heading - (this.ammoCount >> 8);
                        if (headingDelta <= 32768) {
                            if (headingDelta < -32768) {
                                heading += 65536;
                            }
                        } else {
                            heading -= 65536;
                        }
                        // The steering cap falls with forward speed: bounce 0 gives 4312 and
                        // bounce 10000 gives 2593. autoSteer adds 1/512 of the cap, and the result
                        // never exceeds 5120.
                        int cap = 1104000 - Math.abs(this.bounce) * 44 >> 8;
                        if (cap > 5120) {
                            cap = 5120;
                        }
                        if (this.autoSteer) {
                            cap += cap >> 9;
                        }
                        if (cap > 5120) {
                            cap = 5120;
                        }
                        // limit scales the cap by forward speed, counted up to 512 (bounce 2048).
                        // With bounce 2048 the cap is 3960 and limit is 7920.
                        int speed = Math.abs(this.bounce >> 2);
                        if (speed > 512) {
                            speed = 512;
                        }
                        // The sideways offset times 4 is clamped to plus or minus limit, and it is
                        // mirrored while sectorY is positive.
                        int base = this.endX << 2;
                        int limit = cap * speed >> 8;
                        int steer;
                        if (base <= limit) {
                            if (base < -limit) {
                                steer = -limit;
                            } else {
                                steer = base;
                            }
                        } else {
                            steer = limit;
                        }
                        if (this.sectorY > 0) {
                            steer = -steer;
                        }

                        this.scratch[2] = 0;
                        this.updateTarget(dt);

                        // target is the angle still to turn after steer and approachY's term,
                        // clamped to plus or minus limit.
                        int target = heading - steer + this.approachY(dt, this.scratch[2]) - (this.ammoCount >> 8);
                        if (target <= limit) {
                            if (target < -limit) {
                                target = -limit;
                            }
                        } else {
                            target = limit;
                        }

                        // Same pull toward a target as in the dirty branch, at rate 75.
                        this.accelY -= target;
                        this.accelY = this.accelY * cosInterp(-dt * 75) >> 16;
                        if (this.accelY <= 0) {
                            this.accelY += dt << 2;
                            if (this.accelY > 0) {
                                this.accelY = 0;
                            }
                        } else {
                            this.accelY -= dt << 2;
                            if (this.accelY < 0) {
                                this.accelY = 0;
                            }
                        }
                        this.accelY += target;

                        int tmp2 = this.velocity * 80 >> 8;
                        if (tmp2 <= 5120) {
                            if (tmp2 < -5120) {
                                tmp2 = -5120;
                            }
                        } else {
                            tmp2 = 5120;
                        }
                        // Sideways-speed feedback, scaled by (256 - bumpTimer)/256 so it weakens
                        // while bumpTimer runs. Example: velocity 1000 (312 after scaling),
                        // bumpTimer 0 and dt 50 give 312 * 50 * 25 >> 11 = 190.
                        int rate = (tmp2 * (256 - this.bumpTimer) >> 8) * dt * 25 >> 11;
                        this.accelY -= rate;
                    } else {
                        this.accelY = this.accelY * cosInterp(-dt << 3) >> 16;
                    }
                } else {
                    this.updateHandling(dt);
                }
            }
            // Speed control and grip need contactCount of 2 or more.
            if (this.contactCount >= 2) {
                if (this.dirty) {
                    if (!v) {
                        this.autoSteer = false;
                        this.failed = false;
                        // In gameState 1, cameraDistance latches forward speed while accelY is
                        // within plus or minus 1000 or moveState is below 3. hudScore -1024 sends
                        // the actor into the branch below that pulls speed toward zero; 500000000
                        // keeps it in the branch that approaches referenceSpeed.
                        if ((this.world.eventFlags & 2) != 2 && (this.world.eventFlags & 0x1000000) != 16777216) {
                            if (this.world.gameState == 1) {
                                if (this.accelY < 1000 && this.accelY > -1000 || this.moveState < 3) {
                                    this.cameraDistance = this.bounce;
                                }
                                if (this.cameraDistance < this.edgeCount) {
                                    this.hudScore = -1024;
                                } else {
                                    this.hudScore = 500000000;
                                }
                            }
                        } else {
                            this.hudScore = -1024;
                            this.autoSteer = true;
                        }
                        // delayTimer counts down to zero; while it is positive, braking is skipped
                        // and the speed approach below uses a rate 100 higher.
                        if (this.delayTimer > 0) {
                            this.delayTimer -= dt;
                            if (this.delayTimer < 0) {
                                this.delayTimer = 0;
                            }
                        }
                        if (this.hudScore <= 0 && this.delayTimer <= 0) {
                            // With autoSteer set and forward speed under 64, speed is pulled
                            // toward -15000 at rate dt/2. failed is set, which blocks the sideways
                            // feedback and the boost.
                            if (this.autoSteer && this.bounce < 64) {
                                int target = ((this.bounce + 15000) * cosInterp(-dt >> 1) >> 16) - 15000;
                                this.velX += this.endY * (target - this.bounce) >> 14;
                                this.velY += this.colorIndex * (target - this.bounce) >> 14;
                                this.failed = true;
                                this.autoSteer = false;
                            } else if (this.bounce <= 0) {
                                // Braking removes 4*dt*(-hudScore)/1024 of forward speed, which is
                                // 4*dt at -1024, and never passes zero. For example dt 50 removes
                                // 200 per frame, applied only along the facing direction.
                                if (this.bounce < 0) {
                                    int brake = (dt << 2) * -this.hudScore >> 10;
                                    if (brake > -this.bounce) {
                                        brake = -this.bounce;
                                    }
                                    this.velX += this.endY * brake >> 14;
                                    this.velY += this.colorIndex * brake >> 14;
                                }
                            } else {
                                int brake = (dt << 2) * -this.hudScore >> 10;
                                if (brake > this.bounce) {
                                    brake = this.bounce;
                                }
                                this.velX -= this.endY * brake >> 14;
                                this.velY -= this.colorIndex * brake >> 14;
                            }
                        } else if (this.bounce > -16) {
                            // Speed approaches referenceSpeed + 1000; the offset is added to the
                            // field and taken off again, so referenceSpeed itself ends unchanged.
                            int rate = this.accelRate;
                            if (this.delayTimer > 0) {
                                rate += 100;
                            }
                            int speed = this.bounce;
                            this.referenceSpeed += 1000;
                            int target = ((speed - this.referenceSpeed) * cosInterpFine(-dt * rate) >> 16) + this.referenceSpeed;
                            this.referenceSpeed -= 1000;
                            this.velX += this.endY * (target - this.bounce) >> 14;
                            this.velY += this.colorIndex * (target - this.bounce) >> 14;
                        } else {
                            // When moving backwards faster than 16, speed returns toward zero by
                            // at most 4*dt.
                            int recovery = dt << 2;
                            if (recovery > -this.bounce) {
                                recovery = -this.bounce;
                            }
                            this.velX += this.endY * recovery >> 14;
                            this.velY += this.colorIndex * recovery >> 14;
                        }
                        // Grip reduces the velocity part along the second axis by up to
                        // dt*brakeRate/kills, never past zero. Half that amount is pushed along
                        // the axis perpendicular to it, in the same direction whatever the sign of
                        // the slip.
                        int lateral = this.velX * this.normalX + this.velY * this.burstCount >> 14;
                        if (lateral <= 0) {
                            if (lateral < 0) {
                                int grip = dt * this.brakeRate / this.kills;
                                if (grip > -lateral) {
                                    grip = -lateral;
                                }
                                this.velX += this.normalX * grip >> 14;
                                this.velY += this.burstCount * grip >> 14;
                                this.velX -= this.burstCount * grip >> 15;
                                this.velY -= -(this.normalX * grip) >> 15;
                            }
                        } else {
                            int grip = dt * this.brakeRate / this.kills;
                            if (grip > lateral) {
                                grip = lateral;
                            }
                            this.velX -= this.normalX * grip >> 14;
                            this.velY -= this.burstCount * grip >> 14;
                            this.velX -= this.burstCount * grip >> 15;
                            this.velY -= -(this.normalX * grip) >> 15;
                        }
                        this.updateTier();
                    } else {
                        this.autoSteer = false;
                        this.failed = false;
                        // With v set, only the autoSteer and failed flags are refreshed from
                        // eventFlags before updateTier runs.
                        if ((this.world.eventFlags & 2) == 2 || (this.world.eventFlags & 0x1000000) == 16777216) {
                            this.autoSteer = true;
                        }
                        this.updateTier();
                    }
                } else if (!v) {
                    // Non-dirty speed control stops in the last seven nodes, where only direction
                    // is refreshed. direction is world.cars[0]'s total progress minus this
                    // actor's, counting column * count nodes per pass.
                    if (this.checkpointIndex <= this.count - 8) {
                        this.autoSteer = false;
                        this.direction = this.world.cars[0].checkpointIndex + this.world.cars[0].column * this.count - this.checkpointIndex
                                - this.column * this.count;
                        if (!this.autoSteer) {
                            // sectorY falls to -4000 and stays there. If gravity, the smoothed
                            // forward speed, is then below referenceSpeed/32, sectorY jumps to
                            // 1500 and the actor reverses with mirrored steering until the
                            // countdown passes 0 again.
                            this.sectorY -= dt;
                            if (this.sectorY < -4000) {
                                this.sectorY = -4000;
                                if (this.gravity < this.referenceSpeed >> 5) {
                                    this.sectorY = 1500;
                                }
                            }

                            if (this.sectorY <= 0) {
                                if (this.bounce > -64) {
                                    // The limit from computeSpeed applies only while forward speed
                                    // times the coming heading change (angleDelta / 256) stays
                                    // within tableOffset * 256. Otherwise autoSteer takes over and
                                    // brakes.
                                    int limit = this.computeSpeed(dt);
                                    if (!this.autoSteer && this.bounce * (Math.abs(this.angleDelta) >> 8) <= this.tableOffset << 8) {
                                        if (this.bounce < limit) {
                                            // Below the limit speed rises at rate
                                            // dt*accelRate/256; above it, speed falls four times
                                            // as fast (/64).
                                            int rate = -(dt * this.accelRate) >> 8;
                                            int target = ((this.bounce - limit) * cosInterp(rate) >> 16) + limit;
                                            this.velX += this.endY * (target - this.bounce) >> 14;
                                            this.velY += this.colorIndex * (target - this.bounce) >> 14;
                                        } else {
                                            int rate = -(dt * this.accelRate) >> 6;
                                            int target = ((this.bounce - limit) * cosInterp(rate) >> 16) + limit;
                                            this.velX += this.endY * (target - this.bounce) >> 14;
                                            this.velY += this.colorIndex * (target - this.bounce) >> 14;
                                        }
                                    } else {
                                        this.autoSteer = true;
                                    }
                                } else {
                                    this.autoSteer = true;
                                }
                            } else {
                                int target = ((this.bounce + 15000) * cosInterp(-dt >> 1) >> 16) - 15000;
                                this.velX += this.endY * (target - this.bounce) >> 14;
                                this.velY += this.colorIndex * (target - this.bounce) >> 14;
                            }
                        }
                        // autoSteer brakes forward speed toward zero by up to 4*dt per frame.
                        if (this.autoSteer) {
                            int curMod = this.bounce;
                            if (curMod <= 0) {
                                if (curMod < 0) {
                                    int recovery = dt << 2;
                                    if (recovery > -curMod) {
                                        recovery = -curMod;
                                    }
                                    this.velX += this.endY * recovery >> 14;
                                    this.velY += this.colorIndex * recovery >> 14;
                                }
                            } else {
                                int recovery = dt << 2;
                                if (recovery > curMod) {
                                    recovery = curMod;
                                }
                                this.velX -= this.endY * recovery >> 14;
                                this.velY -= this.colorIndex * recovery >> 14;
                            }
                        }

                        // The sideways part along the second axis is cut by up to dt*brakeRate/8,
                        // never past zero; when it is already zero nothing changes.
                        int alongNormal = this.velX * this.normalX + this.velY * this.burstCount >> 14;
                        if (alongNormal > 0) {
                            int maxPush = dt * this.brakeRate >> 3;
                            if (maxPush > alongNormal) {
                                maxPush = alongNormal;
                            }
                            this.velX -= this.normalX * maxPush >> 14;
                            this.velY -= this.burstCount * maxPush >> 14;
                        } else {
                            int maxPush = dt * this.brakeRate >> 3;
                            if (maxPush > -alongNormal) {
                                maxPush = -alongNormal;
                            }
                            this.velX += this.normalX * maxPush >> 14;
                            this.velY += this.burstCount * maxPush >> 14;
                        }
                    }
                } else if (this.checkpointIndex <= this.count - 1) {
                    this.autoSteer = false;
                    this.direction = this.world.cars[0].checkpointIndex + this.world.cars[0].column * this.count - this.checkpointIndex
                            - this.column * this.count;
                }
            } else if ((this.world.eventFlags & 2) != 2 && (this.world.eventFlags & 0x1000000) != 16777216) {
                this.autoSteer = false;
            } else {
                this.autoSteer = true;
            }
            // Change in velocity over this call. Its part along the facing axis is added twice
            // over into accelZ, and its part along the second axis, weighted by fallSpeed/64,
            // reduces accelX.
            int rDx = this.velX - this.altitude;
            int rDy = this.velY - this.jumpHeight;
            int forward = rDx * this.endY + rDy * this.colorIndex >> 14;
            if (0 == 0) {
                this.accelZ += forward << 1;
            }

            int side = rDx * this.normalX + rDy * this.burstCount >> 14;
            this.accelX -= this.fallSpeed * side >> 6;

            // activeActor.flashTimer receives the facing angle in its 24-bit form.
            this.activeActor.flashTimer = this.ammoCount & 0xffffff;
            // bumpTimer counts down to zero, which restores the full sideways feedback in
            // non-dirty steering.
            this.bumpTimer -= dt;
            if (this.bumpTimer < 0) {
                this.bumpTimer = 0;
            }
        } else {
            this.lapOffset = Integer.MIN_VALUE;
        }
    }

}
