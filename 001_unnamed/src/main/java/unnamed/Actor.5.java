/*
 * Actor is one mutable class that serves as a race car, as its wheel and probe helpers, as pooled
 * particles and as a sound holder. Which fields matter depends on the constructor that built the
 * instance. A car is built by the two-argument constructor, cleared by reset, given stats by
 * applyStats and initPower, and put on the track by placeAt and placeWheels. Each frame it is then
 * steered and drawn through render. Track points are packed five shorts per point, and positions
 * are fixed-point ints scaled by shifts. All drawing reuses the scratch renderTransform, which
 * each draw first sets from the caller's transform.
 */
package unnamed;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

/**
 * The same type plays different roles, and helper instances reuse car fields for other data. A
 * particle keeps its kind in velZ and its velocity in moveX, level and moveZ. A wheel keeps its X
 * in velX and its negated Z in heading.
 */
public final class Actor {
    public static final byte[] TABLE;
    /**
     * The private AI timers and counters below are only cleared by reset; reset restores
     * cruiseLimit to 12000, and probe is created once by the two-argument constructor and is kept
     * across resets.
     */
    private int stuckTimer;
    private int stuckCount;
    private int pushTimer;
    private int pushAngle;
    private int avoidTimer;
    private int avoidSide;
    private int slipTimer;
    private int slipAngle;
    private int jumpTimer;
    private int jumpHeight;
    private int recoverTimer;
    private int recoverIndex;
    private int cruiseLimit;
    private boolean offRoad;
    private boolean landed;
    private boolean colliding;
    private int heightDelta;
    private int fallSpeed;
    private int lastHeight;
    private Actor probe;
    private int steerTimer;
    private int aimAngle;
    private int aimTimer;
    private int aimOffset;
    private int driftAngle;
    private int wheelSpin;
    public int totalTime;
    public int lapTime;
    public int lapCount;
    public int checkpoint;
    public int position;
    public int damage;
    public int nitro;
    public int nitroTimer;
    public Mesh wheelMesh;
    public int turnRate;
    public int steerAngle;
    public Transform renderTransform;
    public int pitch;
    public int roll;
    public int bounce;
    public int bounceSpeed;
    public int hitCount;
    public int hitTimer;
    public int lapStart;
    /**
     * Number of points held in trackPoints; every loop and clamp here uses it as the bound, so
     * trackPoints must hold at least five shorts per counted point.
     */
    public int trackPointCount;
    public int nearestPoint;
    public int finishTime;
    /**
     * Sound instances hold six entries, all set to 1 by the one-argument constructor, while cars
     * allocate three.
     */
    public int[] repeats;
    public boolean scripted;
    /**
     * Wheel spin angle; renderWheel turns it into degrees as -rotation >> 5, so a value of 5760
     * rolls each wheel by -180 degrees.
     */
    public int rotation;
    public Game game;
    public short segment;
    public byte[][] soundData;
    public char[] label;
    public int score;
    public short surface;
    public Actor linked;
    /**
     * Always four wheel actors, indexed 0 to 3; placeWheels copies the same track point into all
     * of them and samples ground height only through wheel 0.
     */
    public Actor[] wheels;
    public int variant;
    public int[] stagePower;
    public int[] levels;
    /**
     * Fixed pool of 20 particle actors, allocated by the two-argument constructor and recycled by
     * spawnParticle instead of being created per effect.
     */
    public Actor[] particles;
    /**
     * Five shorts per point: index 0 is X, index 1 is Z, index 2 is an angle read as unsigned
     * 16-bit, and index 3 is the segment passed to height sampling.
     */
    public short[] trackPoints;
    public Mesh[] bodyMeshes;
    public int level;
    public int moveZ;
    public int[] counters;
    public short[] suspension;
    public int[] values;
    public int type;
    public Object soundLock;
    public String[] names;
    public int selection;
    /**
     * Angle in 24-bit units, so a full turn is 16777216. Track-derived values add a quarter turn
     * (16384) to the point angle before shifting left by 8, so a point angle of 0 gives 4194304.
     */
    public int heading;
    public boolean finished;
    public int velZ;
    public int life;
    public boolean isPlayer;
    public int moveX;
    public int steerInput;
    public boolean holdBack;
    public VertexBuffer effectVertices;
    /**
     * Compared against game.cameraAngle in the same 24-bit units to fade the lights in render.
     */
    public int facing;
    public boolean brakeOn;
    public int[] offsets;
    public int gear;
    public boolean boosting;
    public int driftTimer;
    public int skidTimer;
    /**
     * Per-wheel x, y and z offsets in model units; a positive x marks a wheel on the side that
     * renderWheel mirrors.
     */
    public float[][] wheelOffsets;
    /**
     * Only entries 2 and 3 are read here, one for each of the two lights drawn by render and
     * renderSiren.
     */
    public float[][] lightOffsets;
    public int spinOut;
    public int rank;
    /**
     * Two entries, one per exhaust drawn by renderExhaust.
     */
    public float[][] exhaustOffsets;
    public int trackSide;
    public int velX;
    public char[][][] grid;
    public Mesh glowMesh;
    public int throttle;
    public Mesh flashMesh;
    public int brake;
    public int steer;
    /**
     * Needs at least three entries because exhaustFrame cycles through indexes 0 to 2.
     */
    public Appearance[] exhaustFrames;
    public int boostCount;
    public boolean boostReady;
    public int velY;
    public int skid;
    public int targetX;
    public int targetZ;
    public int targetSpeed;
    /**
     * reset sets these four bounds to 250, 540, 210 and 580.
     */
    public int zoneLeft;
    public int zoneRight;
    public int zoneTop;
    public int zoneBottom;
    public int health;
    public int progress;
    public int progressGoal;
    public boolean overtaking;
    public int overtakeTimer;
    public int overtakeSide;
    public int overtakeTarget;
    public int gripLimit;
    public int direction;
    public int airTime;
    public int airHeight;
    public int airSpin;
    public boolean inAir;
    public int speedBonus;
    public int accelBonus;
    public int gripBonus;
    public int carId;
    public int effectTotal;
    public int power;
    public int maxSpeed;
    public int fuel;
    public int grip;
    public int acceleration;
    public int brakeForce;
    public int skidLevel;
    public int topReached;
    public int posX;
    public int lapDistance;
    public int speedLimit;
    public int engineSound;
    public int gearTimer;
    public int speed;
    public int accel;
    public int posY;
    public int lean;
    public Transform bodyTransform;
    public int posZ;
    public int boost;
    public int groundHeight;
    public int yaw;
    public int yawSpeed;
    public int vertSpeed;
    public int tilt;
    public int climb;
    public int bounceHeight;
    public int horn;
    /**
     * Animation index into exhaustFrames; renderExhaust wraps it back to 0 once it passes 2.
     */
    public int exhaustFrame;
    public int exhaustLevel;

    // Sets the power values for the car model; unknown non-zero models keep the previous power.
    public void initPower() {
        if (stagePower != null) {
            stagePower = null;
            stagePower = null;
        }
        // The array length follows game.stageCount. Indexes 0 and 1 are written below without a
        // guard, so stageCount must be at least 2; index 2 is written only when more than two
        // stages exist.
        stagePower = new int[game.stageCount];
        if (stagePower != null) {
            stagePower = null;
            stagePower = null;
        }
        stagePower = new int[game.stageCount];
        // The local copy is compared against the game's model constants in a fixed order, and the
        // first match wins. The zero test comes first, so a model constant equal to 0 would get
        // the 35000 settings. For example, a type equal to game.modelLight gets power 30000 and
        // stage 2 power 33000.
        int type = this.type;
        if (type != 0) {
            if (type != game.modelBasic) {
                if (type != game.modelLight) {
                    if (type != game.modelHeavy) {
                        if (type != game.modelRacer) {
                            if (type != game.modelTurbo) {
                                if (type != game.modelClassic) {
                                    if (type != game.modelTruck) {
                                        if (type != game.modelBuggy) {
                                            if (type != 0) {
                                                if (type != 0) {
                                                    if (type != 0) {
                                                        if (type != 0) {
                                                            if (type != 0) {
                                                                if (type != 0) {
                                                                    if (type == 0) {
                                                                        power = 40000;
                                                                        stagePower[0] = 30000;
                                                                        stagePower[1] = 30000;
                                                                        if (game.stageCount > 2) {
                                                                            stagePower[2] = 30000;
                                                                        }
                                                                    }
                                                                } else {
                                                                    power = 40000;
                                                                    stagePower[0] = 30000;
                                                                    stagePower[1] = 30000;
                                                                    if (game.stageCount > 2) {
                                                                        stagePower[2] = 30000;
                                                                    }
                                                                }
                                                            } else {
                                                                power = 40000;
                                                                stagePower[0] = 30000;
                                                                stagePower[1] = 30000;
                                                                if (game.stageCount > 2) {
                                                                    stagePower[2] = 30000;
                                                                }
                                                            }
                                                        } else {
                                                            power = 40000;
                                                            stagePower[0] = 30000;
                                                            stagePower[1] = 30000;
                                                            if (game.stageCount > 2) {
                                                                stagePower[2] = 30000;
                                                            }
                                                        }
                                                    } else {
                                                        power = 40000;
                                                        stagePower[0] = 30000;
                                                        stagePower[1] = 30000;
                                                        if (game.stageCount > 2) {
                                                            stagePower[2] = 30000;
                                                        }
                                                    }
                                                } else {
                                                    power = 40000;
                                                    stagePower[0] = 30000;
                                                    stagePower[1] = 30000;
                                                    if (game.stageCount > 2) {
                                                        stagePower[2] = 30000;
                                                    }
                                                }
                                            } else {
                                                power = 40000;
                                                stagePower[0] = 30000;
                                                stagePower[1] = 30000;
                                                if (game.stageCount > 2) {
                                                    stagePower[2] = 30000;
                                                }
                                            }
                                        } else {
                                            power = 40000;
                                            stagePower[0] = 30000;
                                            stagePower[1] = 30000;
                                            if (game.stageCount > 2) {
                                                stagePower[2] = 30000;
                                            }
                                        }
                                    } else {
                                        power = 50000;
                                        stagePower[0] = 30000;
                                        stagePower[1] = 30000;
                                        if (game.stageCount > 2) {
                                            stagePower[2] = 30000;
                                        }
                                    }
                                } else {
                                    power = 62000;
                                    stagePower[0] = 30000;
                                    stagePower[1] = 30000;
                                    if (game.stageCount > 2) {
                                        stagePower[2] = 33000;
                                    }
                                }
                            } else {
                                power = 45000;
                                stagePower[0] = 30000;
                                stagePower[1] = 30000;
                                if (game.stageCount > 2) {
                                    stagePower[2] = 35000;
                                }
                            }
                        } else {
                            power = 51000;
                            stagePower[0] = 30000;
                            stagePower[1] = 30000;
                            if (game.stageCount > 2) {
                                stagePower[2] = 33000;
                            }
                        }
                    } else {
                        power = 62000;
                        stagePower[0] = 30000;
                        stagePower[1] = 30000;
                        if (game.stageCount > 2) {
                            stagePower[2] = 35000;
                        }
                    }
                } else {
                    power = 30000;
                    stagePower[0] = 30000;
                    stagePower[1] = 30000;
                    if (game.stageCount > 2) {
                        stagePower[2] = 33000;
                    }
                }
            } else {
                power = 37000;
                stagePower[0] = 30000;
                stagePower[1] = 30000;
                if (game.stageCount > 2) {
                    stagePower[2] = 30000;
                }
            }
        } else {
            // Type 0 falls here and gets power 35000 with 30000 for every stage.
            power = 35000;
            stagePower[0] = 30000;
            stagePower[1] = 30000;
            if (game.stageCount > 2) {
                stagePower[2] = 30000;
            }
        }
        // The chosen power is also published to the game, so each call overwrites game.power with
        // the value of the car most recently initialized.
        game.power = power;
    }

    /**
     * Draws one wheel from the car transform without changing that transform, because all offsets
     * and rotations go into the scratch renderTransform.
     */
    private void renderWheel(Transform transform, int wheel) {
        renderTransform.set(transform);
        // The suspension value is scaled by 1/256 and added to the wheel's height, so a suspension
        // of 64 raises the wheel by 0.25 units.
        renderTransform.postTranslate(wheelOffsets[wheel][0], wheelOffsets[wheel][1] + suspension[wheel] * 0.00390625F, wheelOffsets[wheel][2]);
        renderTransform.postRotate(-rotation >> 5, 1.0F, 0.0F, 0.0F);
        // wheels on the right side are mirrored
        if (wheelOffsets[wheel][0] > 0.0F) {
            renderTransform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
        }
        // When wheelMesh is null the transform is still computed, but nothing is drawn.
        if (wheelMesh != null) {
            game.g3d.render(wheelMesh, renderTransform);
        }
    }

    /**
     * Whether exhaust shows at all depends on player 0's exhaustLevel, not this actor's, so every
     * car shows or hides exhaust together.
     */
    private void renderExhaust(Transform transform) {
        if (game.players != null && game.players[0].exhaustLevel > 0) {
            // The wrap happens before the read, so the index used is always 0, 1 or 2. For
            // example, frame 2 is drawn and then becomes 3, and the next call resets it to 0.
            if (exhaustFrame > 2) {
                exhaustFrame = 0;
            }
            Appearance appearance = exhaustFrames[exhaustFrame];
            // At detail level 3 the index is never advanced, so the same exhaust frame is shown
            // every time.
            if (game.detailLevel != 3) {
                exhaustFrame++;
            }
            for (int i = 0; i < 2; i++) {
                renderTransform.set(transform);
                renderTransform.postTranslate(exhaustOffsets[i][0], exhaustOffsets[i][1], exhaustOffsets[i][2]);
                game.g3d.render(null, null, appearance, renderTransform);
            }
        }
    }

    /**
     * Draws two blinking lights near a given phase and distance and always returns true, even when
     * nothing is drawn because a mesh is missing or the actor is too far away.
     */
    public boolean renderSiren(Transform transform, int phase, int distance) {
        if (glowMesh != null && flashMesh != null) {
            // The phase offsets the blink timing so that different actors do not flash in step;
            // for example, phase -2 gives an offset of 300.
            int offset = (Math.abs(phase) + 1) * 100;
            // Lights are drawn only when distance is below 19200.
            if (distance < 19200) {
                // the two lights blink alternately
                int leftOn;
                // Addition binds before the shift, and the shift before the mask. With s =
                // (frameCount + offset) >> 7, this light is on when s mod 4 is 2 or 3, and the
                // right light when s mod 4 is 1 or 2. Each phase therefore lasts 128 counts: none
                // on, then right only, then both, then left only. For example, frameCount 200 with
                // offset 100 gives s = 2, so both lights are on.
                if ((game.frameCount + offset >> 7 & 2) == 2) {
                    leftOn = 1;
                } else {
                    leftOn = 0;
                }
                if (leftOn != 0) {
                    renderTransform.set(transform);
                    renderTransform.postTranslate(lightOffsets[2][0], lightOffsets[2][1], lightOffsets[2][2]);
                    game.g3d.render(flashMesh, renderTransform);
                }
                int rightOn;
                if (((game.frameCount + offset >> 7) + 1 & 2) == 2) {
                    rightOn = 1;
                } else {
                    rightOn = 0;
                }
                if (rightOn != 0) {
                    renderTransform.set(transform);
                    renderTransform.postTranslate(lightOffsets[3][0], lightOffsets[3][1], lightOffsets[3][2]);
                    game.g3d.render(glowMesh, renderTransform);
                }
            }
        }
        return true;
    }

    /**
     * With bodyOnly set, only the body mesh is drawn, with the transform as given. Otherwise
     * wheels, body, lights and exhaust are drawn and the caller's transform is changed in place.
     * Only the 0.105 body lift is undone at the end, so the transform returns 0.1 higher than it
     * came in.
     */
    public void render(int meshIndex, Transform transform, boolean withExhaust, boolean withLights, boolean bodyOnly) {
        if (!bodyOnly) {
            int wheel = 0;
            // Wheels are placed 0.1 above the incoming origin, and the body sits a further 0.105
            // above that.
            transform.postTranslate(0.0F, 0.1F, 0.0F);
            for (; wheel < 4; wheel++) {
                renderWheel(transform, wheel);
            }
            transform.postTranslate(0.0F, 0.105F, 0.0F);
            if (bodyMeshes[meshIndex] != null) {
                game.g3d.render(bodyMeshes[meshIndex], transform);
            }
            if (withLights && glowMesh != null) {
                // wrap the angle difference into the signed 24-bit range
                int diff = facing - (game.cameraAngle & 0xffffff);
                if (diff <= 8388608) {
                    if (diff < -8388608) {
                        diff += 16777216;
                    }
                } else {
                    diff -= 16777216;
                }
                // The constant is 360/16777216 and converts 24-bit angle units to degrees;
                // -1777216 becomes about 38.1 degrees.
                float angle = Math.abs(diff) * 2.1457672e-05F;
                if (angle < 90.0F) {
                    // The scale falls linearly from 0.7 when facing the camera to 0 at 60 degrees.
                    // Angles between 60 and 90 pass the outer test but give a scale of zero or
                    // less, so nothing is drawn; at 38.1 degrees the scale is about 0.26.
                    float scale = 0.7F * ((60.0F - angle) / 60.0F);
                    if (scale > 0.0F) {
                        renderTransform.set(transform);
                        renderTransform.postTranslate(lightOffsets[2][0], lightOffsets[2][1], lightOffsets[2][2]);
                        renderTransform.postScale(scale, scale, scale);
                        game.g3d.render(glowMesh, renderTransform);
                        renderTransform.set(transform);
                        renderTransform.postTranslate(lightOffsets[3][0], lightOffsets[3][1], lightOffsets[3][2]);
                        renderTransform.postScale(scale, scale, scale);
                        game.g3d.render(glowMesh, renderTransform);
                    }
                }
            }
            // Setting bit 0x1000 in game.options turns off exhaust drawing for every car.
            if (withExhaust && (game.options & 0x1000) != 4096) {
                renderExhaust(transform);
                if (game.players != null && game.players[0].exhaustLevel > 0) {}
            }
            transform.postTranslate(0.0F, -0.105F, 0.0F);
            return;
        }
        if (bodyMeshes[meshIndex] != null) {
            game.g3d.render(bodyMeshes[meshIndex], transform);
        }
    }

    /**
     * Kinds 1 and 3 are rejected by the first test and spawn nothing. Every other kind takes over
     * a pooled particle and copies into it the type, rotation, variant, a velocity and a lifetime
     * chosen by kind.
     */
    public void spawnParticle(int kind, int amount, int type, int rotation, int variant) {
        if (kind != 1 && kind != 3) {
            // reuse the particle with the least life left
            int lowest = 268435455;
            int slot = -1;
            for (int k = 0; k < 20; k++) {
                if (particles[k].life < lowest) {
                    lowest = particles[k].life;
                    slot = k;
                }
            }
            // The amount only adds to this actor's running effectTotal and is not stored on the
            // particle.
            effectTotal += amount;
            particles[slot].type = type;
            particles[slot].rotation = rotation;
            particles[slot].variant = variant;
            // The particle's velZ field records its kind, while the particle's own velocity goes
            // into moveX, level and moveZ.
            particles[slot].velZ = kind;
            // Kind 2 inherits this actor's velocity with 100 added to the vertical part and lives
            // for 2000.
            if (kind == 2) {
                particles[slot].moveX = velX;
                particles[slot].level = velY + 100;
                particles[slot].moveZ = this.velZ;
                particles[slot].life = 2000;
                return;
            }
            if (kind == 1) {
                particles[slot].moveX = 0;
                particles[slot].level = -700;
                particles[slot].moveZ = 0;
                particles[slot].life = 300;
                return;
            }
            if (kind == 3) {
                particles[slot].moveX = velX;
                particles[slot].level = velY;
                particles[slot].moveZ = this.velZ;
                particles[slot].life = 50;
                return;
            }
            // Kind 4 stays still and lives for 1000.
            if (kind == 4) {
                particles[slot].moveX = 0;
                particles[slot].level = 0;
                particles[slot].moveZ = 0;
                particles[slot].life = 1000;
                return;
            }
            // Any other kind, such as 0 or 5, inherits this actor's velocity unchanged and lives
            // for 1200.
            particles[slot].moveX = velX;
            particles[slot].level = velY;
            particles[slot].moveZ = this.velZ;
            particles[slot].life = 1200;
        }
    }

    /**
     * Before the scan the four wheel contacts are reset. The scan is a linear search over all
     * track points that keeps the closest one by squared distance; with no points, or when every
     * distance is 2^30 or more, point 0 is kept.
     */
    public void findNearestPoint() {
        wheels[0].resetContact();
        wheels[1].resetContact();
        wheels[2].resetContact();
        int nearest = 0;
        int k = 0;
        int best = 1073741824;
        wheels[3].resetContact();
        for (; k < trackPointCount; k++) {
            // Track coordinates are shifted left by 4 to match posX and posZ.
            int dx = posX - (trackPoints[k * 5 + 0] << 4);
            int dz = posZ - (trackPoints[k * 5 + 1] << 4);
            // Each difference is shifted right by 4 before squaring to keep the product small. For
            // example, dx = 16000 becomes 1000, which contributes 1000000.
            int dist = (dx >> 4) * (dx >> 4) + (dz >> 4) * (dz >> 4);
            // The strict comparison keeps the earliest of equally near points.
            if (best > dist) {
                best = dist;
                nearest = k;
            }
        }
        nearestPoint = nearest;
        heading = (trackPoints[nearestPoint * 5 + 2] & 0xffff) + 16384 << 8;
    }

    /**
     * Teleports the actor onto a track point with zero velocity and ground-level height. Indexes
     * past the end are clamped to the last point, but negative indexes are not clamped.
     */
    public void placeAt(int point) {
        if (point >= trackPointCount) {
            point = trackPointCount - 1;
        }
        // A throwaway actor receives the ground query result, so each call allocates a new one.
        Actor ground = new Actor(false, false, false, false);
        velX = 0;
        this.velZ = 0;
        velY = 0;
        posX = trackPoints[point * 5 + 0] << 4;
        posZ = trackPoints[point * 5 + 1] << 4;
        nearestPoint = point;
        // The ground query takes coordinates shifted left by a further 8 bits, with Z negated,
        // matching the X and -Z values that placeWheels stores in the wheels.
        game.track.queryGround(posX << 8, -posZ << 8, ground);
        // The returned height carries 8 more fraction bits than posY, hence the right shift.
        posY = ground.groundHeight >> 8;
        climb = 0;
        vertSpeed = 0;
        velX = 0;
        this.velZ = 0;
        velY = 0;
        heading = (trackPoints[nearestPoint * 5 + 2] & 0xffff) + 16384 << 8;
    }

    /**
     * Puts all four wheels on the same track point and settles the car's height there; it is
     * normally paired with placeAt for the same point.
     */
    public void placeWheels(int point) {
        int base = point * 5;
        wheels[0].surface = 0;
        int segmentIndex = base + 3;
        wheels[0].segment = trackPoints[segmentIndex];
        int xIndex = base + 0;
        // trackPoints << 12 equals the posX scale (<< 4) shifted by a further 8, the scale the
        // ground sampling works in.
        wheels[0].velX = trackPoints[xIndex] << 12;
        int zIndex = base + 1;
        wheels[0].heading = -trackPoints[zIndex] << 12;
        wheels[1].surface = 0;
        wheels[1].segment = trackPoints[segmentIndex];
        wheels[1].velX = trackPoints[xIndex] << 12;
        wheels[1].heading = -trackPoints[zIndex] << 12;
        wheels[2].surface = 0;
        wheels[2].segment = trackPoints[segmentIndex];
        wheels[2].velX = trackPoints[xIndex] << 12;
        wheels[2].heading = -trackPoints[zIndex] << 12;
        wheels[3].surface = 0;
        wheels[3].segment = trackPoints[segmentIndex];
        wheels[3].velX = trackPoints[xIndex] << 12;
        wheels[3].heading = -trackPoints[zIndex] << 12;
        Actor track = game.track;
        Actor front = wheels[0];
        char[][][] grid = track.grid;
        // Height is sampled only when the front wheel has a segment. With segment -1, wheel 0
        // keeps its previous groundHeight, and that value is still copied to the other wheels and
        // to posY.
        if (front.segment != -1) {
            front.groundHeight = track.scaleHeight(track.sampleHeight(front.segment, track.gridX(front.velX), track.gridZ(front.heading)));
        }
        wheels[1].groundHeight = wheels[0].groundHeight;
        wheels[2].groundHeight = wheels[0].groundHeight;
        wheels[3].groundHeight = wheels[0].groundHeight;
        posY = wheels[0].groundHeight >> 8;
        airTime = 0;
        bounceHeight = 0;
        // Setting lastHeight to the new posY means the next frame starts with no height change,
        // even after a large teleport.
        lastHeight = posY;
        bounce = 0;
    }

    /**
     * Outside settings level 2, this may raise the game's overtake alert, then steers by script or
     * toward a target and advances aimAngle by 16384 per call. At level 2 only non-player actors
     * act, aiming at player 0; players do nothing here.
     */
    private void updateSteering(int step) {
        if (game.settings.level != 2) {
            // The alert is raised at most once, for the selected car only, when it trails the
            // leader's track point by more than 2 with progress at its goal, or by more than 20
            // regardless of progress. For example, with the leader at point 50, point 47 qualifies
            // only if progress has reached the goal, while point 29 always qualifies.
            if (!game.overtakeAlert && carId == game.selectedCar && !holdBack
                    && (nearestPoint < game.ranking[0].nearestPoint - 2 && progress >= progressGoal
                            || nearestPoint < game.ranking[0].nearestPoint - 20)
                    && game.selectedCar < game.settings.selection) {
                game.overtakeAlert = true;
            }
            if (!scripted) {
                steerTowards(step);
            } else {
                steerScripted();
            }
            aimAngle += 16384;
        } else if (!isPlayer) {
            // aim at the first player
            aimAngle = (angleOf(-(game.players[0].posX - posX) << 16, -(game.players[0].posZ - posZ) << 16) & 0xffffff) >> 8;
            return;
        }
    }

    /**
     * Sets speed, grip and acceleration from a profile number; only players get the game's upgrade
     * bonuses for the current settings level.
     */
    public void applyStats(int profile) {
        if (isPlayer) {
            accelBonus = game.accelUpgrade(game.settings.level);
            speedBonus = game.speedUpgrade(game.settings.level);
            gripBonus = game.gripUpgrade(game.settings.level);
        } else {
            accelBonus = 0;
            speedBonus = 0;
            gripBonus = 0;
        }
        switch (profile) {
            case 0:
                brakeForce = 128;
                maxSpeed = 10200;
                // Grip is (base + bonus) * 20 / 100 and acceleration is (base + bonus) * 64 / 100,
                // using integer division. Profile 0 without bonus gives grip 16 and acceleration
                // 57 (5760 / 100 truncated), while a base of 100 would reproduce reset's defaults
                // of 20 and 64.
                grip = (80 + gripBonus) * 20 / 100;
                acceleration = (90 + accelBonus) * 64 / 100;
                break;
            case 1:
                brakeForce = 128;
                maxSpeed = 10200;
                grip = (90 + gripBonus) * 20 / 100;
                acceleration = (80 + accelBonus) * 64 / 100;
                break;
            case 2:
                brakeForce = 128;
                maxSpeed = 10800;
                grip = (90 + gripBonus) * 20 / 100;
                acceleration = (70 + accelBonus) * 64 / 100;
                break;
            case 3:
                brakeForce = 128;
                maxSpeed = 11400;
                grip = (80 + gripBonus) * 20 / 100;
                acceleration = (70 + accelBonus) * 64 / 100;
                break;
            case 4:
                brakeForce = 128;
                maxSpeed = 10800;
                grip = (70 + gripBonus) * 20 / 100;
                acceleration = (90 + accelBonus) * 64 / 100;
                break;
            case 5:
                brakeForce = 128;
                maxSpeed = 11400;
                grip = (70 + gripBonus) * 20 / 100;
                acceleration = (80 + accelBonus) * 64 / 100;
                break;
            // Unknown profiles get fixed values that no bonus can change.
            default:
                maxSpeed = 10800;
                grip = 18;
                acceleration = 44;
                brakeForce = 128;
                break;
        }
        if (0 != 0) {
            if (scripted) {
                maxSpeed = 1500;
                return;
            }
            maxSpeed = 3000;
        }
    }

    /**
     * Returns a car to its starting state for a new race and assigns its id. Pools, meshes,
     * stagePower, wheels and probe are left alone. trackPoints and suspension are cleared, so they
     * must be assigned again before placeAt, placeWheels or findNearestPoint are used.
     */
    public void reset(int carId) {
        // The linked actor is created only once and then kept across later resets.
        if (linked == null) {
            linked = new Actor(game, false, false);
        }
        this.carId = carId;
        trackPoints = null;
        trackPointCount = 0;
        suspension = null;
        isPlayer = false;
        offRoad = false;
        finished = false;
        colliding = false;
        scripted = false;
        holdBack = false;
        boosting = false;
        brakeOn = false;
        landed = false;
        score = 0;
        exhaustLevel = 0;
        rank = 0;
        posY = 0;
        posZ = 0;
        posX = 0;
        velY = 0;
        this.velZ = 0;
        velX = 0;
        heading = 0;
        vertSpeed = 0;
        climb = 0;
        skidLevel = 0;
        moveX = 0;
        steerInput = 0;
        steerAngle = 0;
        turnRate = 0;
        variant = 0;
        checkpoint = 0;
        groundHeight = 0;
        lapTime = 0;
        pitch = 0;
        roll = 0;
        heightDelta = 0;
        bounce = 0;
        fallSpeed = 0;
        lastHeight = 0;
        bounceSpeed = 0;
        lapStart = 0;
        nearestPoint = 0;
        lapCount = 0;
        position = 0;
        finishTime = 0;
        speed = 0;
        // maxSpeed is set first because speedLimit copies it a few lines below.
        maxSpeed = 12000;
        boost = 0;
        grip = 20;
        acceleration = 64;
        brakeForce = 128;
        speedLimit = maxSpeed;
        topReached = 0;
        bounceHeight = 0;
        lapDistance = 0;
        yawSpeed = 0;
        level = 0;
        lean = 0;
        accel = 0;
        skidTimer = 0;
        steerTimer = 0;
        gearTimer = 0;
        skid = 0;
        moveZ = 0;
        horn = 0;
        aimAngle = 0;
        aimTimer = 0;
        aimOffset = 0;
        driftTimer = 0;
        driftAngle = 0;
        engineSound = 0;
        steer = 0;
        type = 0;
        yaw = 0;
        tilt = 0;
        targetX = 0;
        targetZ = 0;
        targetSpeed = 0;
        throttle = 0;
        rotation = 0;
        wheelSpin = 0;
        selection = 0;
        gear = 0;
        power = 0;
        damage = 0;
        totalTime = 0;
        spinOut = 0;
        life = 0;
        brake = 0;
        nitroTimer = 0;
        zoneLeft = 250;
        zoneRight = 540;
        zoneTop = 210;
        zoneBottom = 580;
        trackSide = 0;
        facing = 0;
        exhaustFrame = 0;
        stuckTimer = 0;
        stuckCount = 0;
        nitro = 0;
        pushTimer = 0;
        pushAngle = 0;
        avoidTimer = 0;
        avoidSide = 0;
        slipTimer = 0;
        slipAngle = 0;
        jumpTimer = 0;
        jumpHeight = 0;
        overtaking = false;
        overtakeTimer = 0;
        overtakeSide = 0;
        overtakeTarget = 0;
        effectTotal = 0;
        fuel = 0;
        recoverTimer = 0;
        recoverIndex = 0;
        gripLimit = 3000;
        cruiseLimit = 12000;
        progress = 0;
        direction = 1;
        airTime = 0;
        airHeight = 0;
        airSpin = 0;
        inAir = false;
        boostReady = false;
        boostCount = 0;
        health = 100;
        // Requires the particle pool, which only the two-argument constructor fills; an instance
        // built any other way would fail here.
        for (int i = 0; i < 20; i++) {
            particles[i].life = 0;
        }
        hitCount = 0;
        hitTimer = 0;
    }

    /**
     * Sets up the sound-holder role: linked receives six sound slots, each with a repeat count of
     * 1 and a volume of 100. Its selection is -1, which matches none of the slot indexes 0 to 5.
     */
    public Actor(Game game) {
        this.linked = new Actor(false, false);
        stagePower = new int[6];
        this.game = game;
        Actor sound = this.linked;
        sound.soundData = new byte[6][];
        sound.names = new String[6];
        sound.levels = new int[6];
        sound.repeats = new int[6];
        for (int i = 0; i < sound.repeats.length; i++) {
            sound.repeats[i] = 1;
        }
        // setVolume is called for every slot from index 5 down to 0, after the levels array
        // exists.
        for (int i = sound.levels.length - 1; i >= 0; i--) {
            sound.setVolume(i, 100);
        }
        sound.selection = -1;
        sound.soundLock = new Object();
    }

    /**
     * Builds a car with its helper pools: 20 particles, four wheels and a probe, all created here
     * and kept for the car's lifetime. The boolean argument is not read. carId stays -1 until
     * reset assigns one, and stagePower starts with 16 entries until initPower sizes it to the
     * stage count.
     */
    public Actor(Game game, boolean full) {
        particles = new Actor[20];
        this.game = game;
        linked = null;
        carId = -1;
        stagePower = new int[16];
        wheels = new Actor[4];
        levels = new int[4];
        repeats = new int[3];
        counters = new int[3];
        for (int i = 0; i < 20; i++) {
            particles[i] = new Actor(false, false, false, false, false);
        }
        probe = new Actor(false, false, false, false);
        bodyTransform = new Transform();
        for (int i = 0; i < 4; i++) {
            wheels[i] = new Actor(false, false, false, false);
        }
    }
}
