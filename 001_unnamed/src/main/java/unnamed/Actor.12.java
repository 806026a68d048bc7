/*
 * Runs the per-step driving model of one car on a track and draws it. updateSpeed, updateSideForce
 * and updateVelocity each write the shared speed field. They pull it toward a moving target with a
 * 16.16 damping factor and then nudge it by a fixed amount. updateVelocity also steers and limits
 * the planar velocity held in velX and componentCount. advanceSegment and retreatSegment step
 * nearestIndex along trackPoints by at most one point per call. They leave aiHeading, dirX,
 * raceStarted, pitchRate and distance2 for the physics steps to read. render draws the body and up
 * to twenty particle actors, and updateSegmentOffset gives the index gap to game.cars[0].
 */
package unnamed;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

// One racing actor: per-step speed, side-force and velocity updates, the
// track-segment tracking and the rendering of the actor and its particles.
public final class Actor {
    private static final Object lock;
    public static final byte[] m3gSignature;
    private int settleCounter;
    private int boostTime;
    private boolean active;
    private boolean behindLine;
    private boolean crashed;
    private int groundY;
    private int crossTrackDist;
    private int aiHeading;
    private int MedianPilotNeckTwistRoot;
    private int pitchRate;
    public int boneCount;
    public int speed;
    public int effectIndex;
    public int dirCount;
    public int heading;
    public Transform bodyTransform;
    public int contactStrength;
    public int distToTarget;
    /**
     * Used as the factor (256 - slideFactor) / 256 on forces and torques, so 0 keeps their full
     * strength and 256 removes them.
     */
    public int slideFactor;
    public int segmentCount;
    public int nearestIndex;
    public int offsetZ;
    public RallyGameCanvas game;
    public int coinCount2;
    public Actor audioOutput;
    public Actor[] children;
    public int pitch;
    public Actor[] particles;
    /**
     * Five shorts per track point: entries 0 and 1 are x and y (shifted left by 4 into position
     * units) and entry 2 is a 16-bit heading where 65536 is a full turn.
     */
    public short[] trackPoints;
    public Mesh[] meshes;
    public int raceStarted;
    public int[] lookup;
    public short[] neighborIndices;
    public int[] sectorTimes;
    public int childCount;
    public String[] labels;
    /**
     * A 24-bit heading with 8 fractional bits: it is masked with 0xffffff, and shifting right by 8
     * gives the 16-bit angle compared with aiHeading.
     */
    public int heading2;
    public boolean airborne2;
    public int componentCount;
    public int lifetime;
    public boolean active2;
    public int renderZ;
    public int renderX;
    public boolean airborne3;
    public VertexBuffer vb;
    public boolean finished;
    public int[] buffer;
    /**
     * Projection of the position, measured from the next track point, onto the current segment
     * direction; a negative value means that point has not yet been passed.
     */
    public int alongDist;
    public int flags;
    /**
     * The value updateSpeed relaxes speed toward; it is itself pulled toward plus or minus the
     * throttle force while a direction input is held.
     */
    public int brakeTimer;
    public int[][] costTable;
    /**
     * With componentCount, the planar velocity vector; updateVelocity rotates, rescales and brakes
     * both parts together.
     */
    public int velX;
    public int cosYaw;
    /**
     * Steering position, driven toward +16384, -16384 or 0 by updateVelocity and fed back into the
     * player's target rate.
     */
    public int appearanceIndex2;
    public int gravity;
    /**
     * Progress along the current segment, with 16384 meaning the next point has been reached; the
     * lookahead code uses the same scale as its interpolation factor.
     */
    public int distance2;
    public int decayTimer;
    public int gForce;
    public int damage;
    public int paletteSlot;
    public int aiSkillA;
    public int lightIntensity;
    public int baseSpeed;
    public int brakeFactor;
    public int aimAngle;
    public int renderY;
    public int dirY;
    public int posX;
    public int trailFade;
    public int ageFrames;
    public int alpha;
    public int meshIndex;
    public int altitude;
    public int lightRange;
    public Transform transform;
    public int posY;
    /**
     * Forward speed along the travel direction, written by updateVelocity and read on the next
     * step, both there and by the lookahead in advanceSegment.
     */
    public int colorCode;
    public int rawAltitude;
    public int cameraWheelRadius;
    public int animLength;
    public int dirX;

    /**
     * Runs only while contactStrength is at least 1; otherwise speed keeps logFixed(-dt*8)/65536
     * of itself and boostTime resets. Every input is tested on two bits of game.heldButtons, and
     * either bit counts as held.
     */
    private void updateSpeed(int dt) {
        if (contactStrength >= 1) {
            int decayRate = 40;
            // With no coins the decay rate rises: coinCount2 = -1024 gives 40 + (12*64 >> 6) = 52.
            if (coinCount2 <= 0) {
                decayRate = 40 + (12 * (-coinCount2 >> 4) >> 6);
            }
            // Throttle is decayTimer/4 clamped to ±512, and throttleForce is 20 times it:
            // decayTimer 1024 gives throttle 256 and force 5120. Only the upper bound of 5120 is
            // applied below.
            int throttle = decayTimer >> 2;
            if (throttle <= 512) {
                if (throttle < -512) {
                    throttle = -512;
                }
            } else {
                throttle = 512;
            }
            int throttleForce = 5120 * throttle >> 8;
            // The 4-bit pair is tested first, so it wins when both directions are held. Neither
            // held lets brakeTimer decay and drains boostTime by 2*dt.
            if ((game.heldButtons & 4) != 4 && (game.heldButtons & 0x100000) != 1048576) {
                if ((game.heldButtons & 8) != 8 && (game.heldButtons & 0x400000) != 4194304) {
                    brakeTimer = brakeTimer * logFixed(-dt * 20) >> 16;
                    boostTime -= dt * 2;
                } else {
                    // Adding, scaling and then subtracting throttleForce relaxes brakeTimer toward
                    // -throttleForce rather than toward zero.
                    if (speed > 0) {
                        throttleForce += speed * 2;
                    }
                    if (throttleForce > 5120) {
                        throttleForce = 5120;
                    }
                    brakeTimer += throttleForce;
                    brakeTimer = brakeTimer * logFixed(-dt * decayRate) >> 16;
                    brakeTimer -= throttleForce;
                }
            } else {
                // This branch mirrors the one above: brakeTimer relaxes toward +throttleForce, and
                // an opposing speed makes the force stronger.
                if (speed < 0) {
                    throttleForce -= speed * 2;
                }
                if (throttleForce > 5120) {
                    throttleForce = 5120;
                }
                brakeTimer -= throttleForce;
                brakeTimer = brakeTimer * logFixed(-dt * decayRate) >> 16;
                brakeTimer += throttleForce;
            }
            if (boostTime <= 2000) {
                if (boostTime < 0) {
                    boostTime = 0;
                }
            } else {
                boostTime = 2000;
            }
            // Reset on every grounded step.
            settleCounter = 10;

            // Damp the rate towards the steering target, then bleed off a constant amount.
            speed -= brakeTimer;
            speed = speed * logFixed(-dt * 100) >> 16;
            // The fixed nudge never crosses brakeTimer. An offset of 30 above it with dt 10 would
            // step by 40, so the offset is clamped to 0.
            if (speed <= 0) {
                speed += dt * 4;
                if (speed > 0) {
                    speed = 0;
                }
            } else {
                speed -= dt * 4;
                if (speed < 0) {
                    speed = 0;
                }
            }
            speed += brakeTimer;

            // On the ground, gForce*80/256 is clamped to ±5120 and taken from speed unless the
            // 2-bit pair is held. For example, gForce 2560 gives 800, and with dt 10 that removes
            // 800*10*100 >> 10 = 781.
            if (!airborne2) {
                int gForceTerm = gForce * 80 >> 8;
                if (gForceTerm <= 5120) {
                    if (gForceTerm < -5120) {
                        gForceTerm = -5120;
                    }
                } else {
                    gForceTerm = 5120;
                }
                if ((game.heldButtons & 2) != 2 && (game.heldButtons & 0x1000000) != 16777216) {
                    speed -= gForceTerm * dt * 100 >> 10;
                }
            }
            return;
        }
        speed = speed * logFixed(-dt * 8) >> 16;
        boostTime = 0;
    }

    /**
     * Needs contactStrength of at least 2; otherwise speed only decays by logFixed(-dt*8). It
     * reads aiHeading and pitchRate, which the segment tracking left behind.
     */
    private void updateSideForce(int dt) {
        if (contactStrength >= 2) {
            int targetHeading = this.aiHeading;
            heading2 &= 0xffffff;
            // Unwraps the target so the difference takes the short way round: aiHeading 1000
            // against heading 65000 gives delta -64000, so the target becomes 66536 and the
            // difference 1536.
            int delta = this.aiHeading - (heading2 >> 8);
            if (delta <= 32768) {
                if (delta < -32768) {
                    targetHeading += 65536;
                }
            } else {
                targetHeading -= 65536;
            }

            // The shift applies to the whole difference: decayTimer 0 gives 1104000 >> 8 = 4312,
            // and larger throttle values lower the limit.
            int steerLimit = 1104000 - Math.abs(decayTimer) * 44 >> 8;
            if (steerLimit > 5120) {
                steerLimit = 5120;
            }
            if (active) {
                steerLimit += steerLimit >> 9;
            }
            if (steerLimit > 5120) {
                steerLimit = 5120;
            }
            if (0 != 0 && Math.abs(delta) > 32768) {
                steerLimit *= 3;
                if (steerLimit > 5120) {
                    steerLimit = 5120;
                }
            }

            int throttleMagnitude = Math.abs(decayTimer >> 2);
            if (throttleMagnitude > 512) {
                throttleMagnitude = 512;
            }
            int latTermRaw = pitchRate << 2;
            // The allowed offset grows with throttle: limit 4312 at throttle magnitude 512 gives
            // 8624.
            int latTermWeighted = steerLimit * throttleMagnitude >> 8;
            int desiredOffset;
            // Clamps four times the lateral offset to ±latTermWeighted, then flips it when dirY is
            // positive.
            if (latTermRaw <= latTermWeighted) {
                if (latTermRaw < -latTermWeighted) {
                    desiredOffset = -latTermWeighted;
                } else {
                    desiredOffset = latTermRaw;
                }
            } else {
                desiredOffset = latTermWeighted;
            }
            if (dirY > 0) {
                desiredOffset = -desiredOffset;
            }

            // lookup[2] is cleared before selectRival and then passed to smoothValue, so a value
            // left from an earlier step is never used.
            lookup[2] = 0;
            selectRival();
            int slipAngle = targetHeading - desiredOffset + smoothValue(dt, lookup[2]) - (heading2 >> 8);
            if (slipAngle <= latTermWeighted) {
                if (slipAngle < -latTermWeighted) {
                    slipAngle = -latTermWeighted;
                }
            } else {
                slipAngle = latTermWeighted;
            }

            // Relaxes speed toward the clamped slip angle with the same pull-then-nudge pattern as
            // updateSpeed, using a rate of 75.
            speed -= slipAngle;
            speed = speed * logFixed(-dt * 75) >> 16;
            if (speed <= 0) {
                speed += dt * 4;
                if (speed > 0) {
                    speed = 0;
                }
            } else {
                speed -= dt * 4;
                if (speed < 0) {
                    speed = 0;
                }
            }
            speed += slipAngle;

            int gForceTerm = gForce * 80 >> 8;
            if (gForceTerm <= 5120) {
                if (gForceTerm < -5120) {
                    gForceTerm = -5120;
                }
            } else {
                gForceTerm = 5120;
            }
            // The side force uses the same gForce term as updateSpeed, weakened by slideFactor and
            // scaled by dt*25/2048.
            int sideForce = (gForceTerm * (256 - slideFactor) >> 8) * dt * 25 >> 11;
            speed -= sideForce;
            return;
        }
        speed = speed * logFixed(-dt * 8) >> 16;
    }

    /**
     * Nothing changes at all below contact level 1. When the car is nearly at rest, only crashed
     * is cleared.
     */
    private void updateVelocity(int dt) {
        if (contactStrength >= 1) {
            // Steering strength comes from aimAngle and is scaled by paletteSlot: slot 0 keeps it,
            // slots 1 and 2 keep 3/4, and slot 3 keeps half, so aimAngle 64 gives 75, or 37 in
            // slot 3.
            int steerAccel = 75 * aimAngle >> 6;
            switch (paletteSlot) {
                case 0:
                    steerAccel = steerAccel * 256 >> 8;
                    break;
                case 1:
                    steerAccel = steerAccel * 192 >> 8;
                    break;
                case 2:
                    steerAccel = steerAccel * 192 >> 8;
                    break;
                case 3:
                    steerAccel = steerAccel * 128 >> 8;
                    break;
                default:
                    break;
            }
            // When the first child has flag 0x100, velocity and gravity are scaled by
            // slowFactor/65536, and dt is quartered for the rest of the step, so dt 8 becomes 2.
            if ((children[0].flags & 0x100) != 0) {
                int slowFactor = 65536 - (dt * 19 >> 16);
                velX = slowFactor * velX >> 16;
                componentCount = slowFactor * componentCount >> 16;
                gravity = slowFactor * gravity >> 16;
                dt >>= 2;
            }

            // Move the steering position towards full left, full right or centre.
            if (active2) {
                // Holding both directions, or neither, pulls the position toward zero. The 8-bit
                // pair alone pulls it toward +16384 and the 4-bit pair toward -16384. Each step
                // keeps expFixed(-dt*600)/65536 of the remaining gap.
                if ((game.heldButtons & 4) != 4 && (game.heldButtons & 0x100000) != 1048576
                        || (game.heldButtons & 8) != 8 && (game.heldButtons & 0x400000) != 4194304) {
                    if ((game.heldButtons & 8) != 8 && (game.heldButtons & 0x400000) != 4194304) {
                        int mode = game.controlMode;
                        if (0 == 0) {
                            if ((game.heldButtons & 4) != 4 && (game.heldButtons & 0x100000) != 1048576) {
                                int mode1 = game.controlMode;
                                if (0 == 0) {
                                    appearanceIndex2 = appearanceIndex2 * expFixed(-dt * 600) >> 16;
                                } else {
                                    int mode2 = game.controlMode;
                                    appearanceIndex2 = -16384 + ((appearanceIndex2 + 16384) * expFixed(-dt * 600) >> 16);
                                }
                            } else {
                                int mode1 = game.controlMode;
                                appearanceIndex2 = -16384 + ((appearanceIndex2 + 16384) * expFixed(-dt * 600) >> 16);
                            }
                        } else {
                            int mode1 = game.controlMode;
                            appearanceIndex2 = 16384 + ((appearanceIndex2 - 16384) * expFixed(-dt * 600) >> 16);
                        }
                    } else {
                        int mode = game.controlMode;
                        appearanceIndex2 = 16384 + ((appearanceIndex2 - 16384) * expFixed(-dt * 600) >> 16);
                    }
                } else {
                    appearanceIndex2 = appearanceIndex2 * expFixed(-dt * 600) >> 16;
                }
            }

            // Steering and speed limiting run only when the velocity, shifted down by 8 bits, has
            // a squared length of at least 2.
            if ((velX >> 8) * (velX >> 8) + (componentCount >> 8) * (componentCount >> 8) >= 2) {
                int travelHeading = approxAngle(-velX << 16, -componentCount << 16) & 0xffffff;
                int bodyHeading = heading2 & 0xffffff;
                // Wrapped into ±8388608, half of the 2^24 turn; a gap over 6291456 (three-eighths
                // of a turn) clears crashed.
                int headingDiff = bodyHeading - travelHeading;
                if (headingDiff <= 8388608) {
                    if (headingDiff < -8388608) {
                        headingDiff += 16777216;
                    }
                } else {
                    headingDiff -= 16777216;
                }
                if (Math.abs(headingDiff) > 6291456) {
                    crashed = false;
                }

                // Below 229376 the centring follows a sine. At that point (896*4681)>>8 = 16383,
                // about a quarter of a 65536 turn, so the curve hands over to the cosine branch at
                // prop 0. That branch falls as prop grows, capped at 32768. Negative gaps mirror
                // the sign.
                int centering;
                if (headingDiff <= 0) {
                    int mag = -headingDiff;
                    int negCentering;
                    if (mag >= 229376) {
                        int prop = (mag - 229376 >> 8) * 1080 >> 8;
                        if (prop > 32768) {
                            prop = 32768;
                        }
                        negCentering = -cosFixed(prop) >> 1;
                    } else {
                        negCentering = -sinFixed((mag >> 8) * 4681 >> 8) >> 1;
                    }
                    centering = -negCentering;
                } else if (headingDiff >= 229376) {
                    int prop = (headingDiff - 229376 >> 8) * 1080 >> 8;
                    if (prop > 32768) {
                        prop = 32768;
                    }
                    centering = -cosFixed(prop) >> 1;
                } else {
                    centering = -sinFixed((headingDiff >> 8) * 4681 >> 8) >> 1;
                }

                // headingError reaches 131072 at a half turn; past 16384 the curve rises linearly
                // through scaleLong instead of splineCenter.
                int headingError = Math.abs(headingDiff) >> 6;
                int steerCurve;
                if (headingError > 16384) {
                    steerCurve = 8192 + scaleLong(4000, headingError - 16384);
                } else {
                    steerCurve = splineCenter(-10000, 0, 8192, 4000, headingError);
                }
                // Torque scales with dt and steerAccel and takes the sign of headingDiff.
                int steerTorque = steerCurve * dt * steerAccel >> 16;
                if (headingDiff < 0) {
                    steerTorque = -steerTorque;
                }
                int scaledTorque = steerTorque * (256 - slideFactor) >> 8;
                int scaledCentering = centering * (256 - slideFactor) >> 8;

                // Computer cars weigh the body-heading error twice and the travel error once, then
                // divide by 4. A travel error of 400 and a body error of 200 give (400+400)>>2 =
                // 200, doubled in slot 3.
                if (!active2) {
                    int targetHeading = this.aiHeading;
                    int travelAngle = travelHeading >> 8;
                    int trackDelta = this.aiHeading - travelAngle;
                    if (trackDelta <= 32768) {
                        if (trackDelta < -32768) {
                            targetHeading += 65536;
                        }
                    } else {
                        targetHeading -= 65536;
                    }
                    lookup[2] = 0;
                    selectRival();
                    int travelError = targetHeading + smoothValue(dt, lookup[2]) - travelAngle;
                    heading2 &= 0xffffff;
                    int bodyTarget = this.aiHeading;
                    int bodyDelta = this.aiHeading - (heading2 >> 8);
                    if (bodyDelta <= 32768) {
                        if (bodyDelta < -32768) {
                            bodyTarget += 65536;
                        }
                    } else {
                        bodyTarget -= 65536;
                    }
                    int steerRate = travelError + (bodyTarget - (heading2 >> 8) << 1) >> 2;
                    switch (paletteSlot) {
                        case 3:
                            steerRate <<= 1;
                            break;
                        default:
                            break;
                    }
                    int target = 0 + steerRate;
                    speed -= target;
                    int restore = target;
                    speed = speed * expFixed(-dt * 400) >> 16;
                    speed += restore;
                } else if (!game.cursorVisible) {
                    // Divides by dt, so dt must be non-zero here. Unless the 1-bit pair is held,
                    // speeds under 4096 scale the rate by colorCode/4096, which halves it at 2048.
                    int targetRate = (scaledTorque << 8) / dt + (scaledCentering * 25 >> 8) - (appearanceIndex2 * 12 >> 6);
                    int forwardSpeed = this.colorCode;
                    if ((game.heldButtons & 1) != 1 && (game.heldButtons & 0x40000) != 262144 && forwardSpeed < 4096) {
                        targetRate = targetRate * forwardSpeed >> 12;
                    }
                    speed -= targetRate;
                    speed = speed * expFixed(-dt * 550) >> 16;
                    speed += targetRate;
                } else {
                    int diff = bodyHeading - travelHeading;
                    if (diff <= 8388608) {
                        if (diff < -8388608) {
                            diff += 16777216;
                        }
                    } else {
                        diff -= 16777216;
                    }
                    // With the cursor shown, the rate comes straight from the heading gap plus the
                    // steering position. Its decay is weakened by slideFactor.
                    int targetRate = (-(diff + appearanceIndex2 * 650) >> 8) * 30 >> 8;
                    speed -= targetRate;
                    int restore = targetRate;
                    int decay = -dt * (350 * (256 - slideFactor) >> 8);
                    speed = speed * expFixed(decay) >> 16;
                    speed += restore;
                }

                if (active2 && ((game.heldButtons & 2) == 2 || (game.heldButtons & 0x1000000) == 16777216)) {
                    // Braking takes dt*(4+aiSkillA) along cosYaw and childCount, shifted by 14
                    // bits.
                    int brake = dt * (4 + aiSkillA);
                    velX -= cosYaw * brake >> 14;
                    componentCount -= childCount * brake >> 14;
                } else {
                    int dirSin = -sinFixed(travelHeading >> 8);
                    int dirCos = -cosFixed(travelHeading >> 8);
                    int forwardSpeed = dirSin * velX + dirCos * componentCount >> 14;
                    this.colorCode = forwardSpeed;
                    int topSpeed = this.baseSpeed;
                    if (!active2) {
                        topSpeed = getTopSpeed(dt);
                    }
                    // Top speed shrinks with the heading gap and with damage, then is clamped to
                    // 1000..16000. topSpeed 8000, gap 8192 and damage 100 give 8000 - 3593 - 200 =
                    // 4207.
                    int limit = topSpeed - (Math.abs(headingDiff >> 8) * (topSpeed * 230 >> 8) >> 14) - damage * 2;
                    if (limit >= 1000) {
                        if (limit > 16000) {
                            limit = 16000;
                        }
                    } else {
                        limit = 1000;
                    }
                    // Below the limit, speed approaches it by the expFixed factor, and both
                    // components are rescaled by the same ratio so the direction stays the same.
                    // At or above it, dt*2 is taken off along the travel direction.
                    if (forwardSpeed < limit) {
                        int newSpeed = limit + (expFixed(-dt * brakeFactor) * (forwardSpeed - limit) >> 16);
                        velX = newSpeed * velX / forwardSpeed;
                        componentCount = newSpeed * componentCount / forwardSpeed;
                    } else {
                        int accel = dt * 2;
                        velX -= accel * dirSin >> 14;
                        componentCount -= dirCos * accel >> 14;
                    }
                }

                // Turn the velocity by the steering torque.
                int rotation = steerTorque * (256 - slideFactor) >> 8;
                velX = velX * cosFixed(rotation) + componentCount * sinFixed(rotation) >> 14;
                componentCount = -velX * sinFixed(rotation) + componentCount * cosFixed(rotation) >> 14;
                return;
            }
            crashed = false;
        }
    }

    public void render() {
        if (0 != 0 && !finished && 0 != 0 && game.viewMode >= 0) {
            transform.setIdentity();
            transform.postTranslate(renderX * 0.00390625F, renderY * 0.00390625F, renderZ * 0.00390625F);
            transform.postRotate(heading * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
            transform.postRotate(pitch * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
            transform.postRotate(dirCount * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
            if (this.audioOutput.meshes[meshIndex] != null) {
                this.audioOutput.renderBody(meshIndex, transform, active2, active, false);
            }
            applyTransform();
        }
        // The scale 0.00390625 is 1/256 and converts 8-bit fixed positions to floats. The rotation
        // factor is 360/16777216 and converts 24-bit angles to degrees.
        if (!finished && !airborne3) {
            boolean hasBodyTransform = false;
            if (active2 && game.bonusTimer == 1) {
                // bodyTransform now refers to the same object as game.transform, so the translate
                // and rotate below change that transform in place.
                bodyTransform = game.transform;
                bodyTransform.postTranslate(0.0F, -1.9140625F, 0.0F);
                hasBodyTransform = true;
                bodyTransform.postRotate(cameraWheelRadius * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
            }
            int viewSin = -sinFixed(game.chaseTimer >> 8);
            int viewCos = -cosFixed(game.chaseTimer >> 8);
            // Nothing is drawn when the car lies far enough behind the camera along the view
            // direction from chaseTimer, or when distToTarget is 25000 or more.
            behindLine = (posX - game.cameraX) * viewSin + (posY - game.cameraY) * viewCos < -25165824;
            if (!behindLine && distToTarget < 25000) {
                trailFade = 0;
                if (0 != 0) {
                    setupWheels(nearestIndex);
                    gravity = 0;
                    altitude = children[0].rawAltitude >> 8;
                    groundY = altitude;
                    contactStrength = 0;
                    applyTransform();
                }
                if (this.audioOutput.meshes[meshIndex] != null) {
                    if (active2 && hasBodyTransform) {
                        this.audioOutput.renderBody(meshIndex, bodyTransform, active2, active, hasBodyTransform);
                    } else {
                        this.audioOutput.renderBody(meshIndex, transform, active2, active, hasBodyTransform);
                    }
                    if (0 != 0) {
                        this.audioOutput.renderLights(transform, lightIntensity, lightRange);
                    }
                    // Every one of the twenty slots must hold a particle actor, since each is read
                    // even when its lifetime is zero.
                    for (int slot = 0; slot < 20; slot++) {
                        if (particles[slot].lifetime > 0) {
                            // Particles shrink as their lifetime grows.
                            int scale = 65535 - ((particles[slot].lifetime << 16) * 33 >> 16) + 32767;
                            // Kind 4 particles rise by 150 in y every drawn frame.
                            if (particles[slot].componentCount == 4) {
                                particles[slot].pitch += 150;
                            }
                            Actor renderer = this.audioOutput;
                            int kind = particles[slot].componentCount;
                            float x = particles[slot].childCount * 0.00390625F;
                            float y = particles[slot].pitch * 0.00390625F;
                            float z = particles[slot].offsetZ * 0.00390625F;
                            // The renderer's one bodyTransform is reset and reused for each
                            // particle. Kinds 1 and 3 are positioned but not drawn.
                            renderer.bodyTransform.setIdentity();
                            renderer.bodyTransform.postTranslate(x, y, z);
                            Transform particleTransform = renderer.bodyTransform;
                            float size = (scale >> 16) + 0.5F;
                            particleTransform.postScale(size, size, size);
                            if (kind != 2) {
                                if (kind != 1 && kind != 3) {
                                    if (kind != 4) {
                                        renderer.game.g3d.render(renderer.game.particleMeshes[renderer.effectIndex], renderer.bodyTransform);
                                    } else {
                                        renderer.game.g3d.render(renderer.game.kindFourMesh, renderer.bodyTransform);
                                    }
                                }
                            } else {
                                renderer.game.g3d.render(renderer.game.kindTwoMesh, renderer.bodyTransform);
                            }
                        }
                    }
                }
            }
        }
    }

    private void updateSegmentOffset() {
        if (0 != 0 && !game.session.ended) {
            int idx = trackPoints[nearestIndex * 5 + 4];
            if (idx < 0) {
                idx = -idx - 1;
            }
            alpha = idx - game.cars[0].nearestIndex;
            int angle = -game.indexData[idx * 5 + 2] >> 8;
            int dx = posX - (game.indexData[idx * 5 + 0] << 4);
            int dy = posY - (game.indexData[idx * 5 + 1] << 4);
            crossTrackDist = dx * (-sinSmall(angle) >> 4) - dy * (-cosSmall(angle) >> 4) >> 10;
            distance2 = 0;
        } else {
            alpha = nearestIndex - game.cars[0].nearestIndex;
        }
        // Wraps the index gap into about half a lap either way. With 200 segments, a gap of 190
        // becomes -10 and one of -150 becomes 50.
        if (alpha <= segmentCount >> 1) {
            if (alpha < -segmentCount >> 1) {
                alpha += segmentCount;
                return;
            }
        } else {
            alpha -= segmentCount;
        }
    }

    private void advanceSegment(int limit) {
        int steps = 0;
        int next;
        int dx;
        int dy;
        // The loop advances at most one point per call, because a second pass always breaks. On
        // exit dx, dy, alongDist and the direction describe the segment that starts at
        // nearestIndex. next is held at segmentCount - 2.
        while (true) {
            next = nearestIndex + 1;
            if (next >= segmentCount - 1) {
                next = segmentCount - 2;
            }
            dx = posX - (trackPoints[next * 5 + 0] << 4);
            dy = posY - (trackPoints[next * 5 + 1] << 4);
            aiHeading = trackPoints[nearestIndex * 5 + 2] & 0xffff;
            dirX = -sinSmall(-aiHeading >> 8) >> 4;
            raceStarted = -cosSmall(-aiHeading >> 8) >> 4;
            alongDist = dx * raceStarted + dy * dirX;
            if (alongDist < 0 || steps > 0) {
                break;
            }
            nearestIndex = next;
            steps++;
            // Each advance onto one of the last eight points in game mode 1, while the session has
            // not ended, adds one to boneCount.
            if (next >= segmentCount - 8 && game.mode == 1 && 0 == 0 && 0 == 0 && !game.session.ended) {
                boneCount++;
            }
        }
        // The cross product gives the signed sideways offset from the segment line.
        pitchRate = dx * dirX - dy * raceStarted >> 10;
        crossTrackDist = pitchRate;
        if (0 == 0) {
            // neighborIndices refers to trackPoints only while this call runs and is cleared at
            // its end.
            this.neighborIndices = trackPoints;
        }
        int curDx = posX - (trackPoints[nearestIndex * 5 + 0] << 4);
        int curDy = posY - (trackPoints[nearestIndex * 5 + 1] << 4);
        int curAlong = curDx * raceStarted + curDy * dirX;
        // Progress is scaled so that 16384 means the next point: when the car sits halfway,
        // curAlong 524288 over segLen 1024 gives 8192.
        int segLen = -alongDist + curAlong >> 10;
        if (segLen != 0) {
            distance2 = (curAlong << 4) / segLen;
        } else {
            distance2 = 0;
        }
        if (!active2) {
            if (this.neighborIndices != null) {
                short[] points = this.neighborIndices;
                // Aim at a point further along the track, the faster the further.
                int lookAhead = 3072 + (colorCode * 130 >> 8);
                // 4096 counts as one segment: colorCode 4096 gives 3072 + 2080 = 5152, so one
                // whole segment plus a fraction of 1056. Both ends wrap past the lap end.
                int aheadSegments = lookAhead >> 12;
                int aheadFrac = lookAhead - (aheadSegments << 12);
                if (aheadSegments < 0) {
                    aheadFrac = 0;
                    aheadSegments = 0;
                }
                int from = nearestIndex + aheadSegments;
                int to = nearestIndex + 1 + aheadSegments;
                if (from >= segmentCount) {
                    from -= segmentCount;
                }
                if (to >= segmentCount) {
                    to -= segmentCount;
                }
                int fracAlong = aheadFrac * (-alongDist + curAlong >> 12);
                int span = -alongDist + curAlong >> 10;
                int t;
                if (span != 0) {
                    t = (curAlong + fracAlong << 4) / span;
                } else {
                    t = 0;
                }
                int fromX = points[from * 5 + 0] << 4;
                int fromY = points[from * 5 + 1] << 4;
                // The target is interpolated between the two lookahead points by t/16384.
                // aiHeading then points from the car toward it.
                int targetX = fromX + (((points[to * 5 + 0] << 4) - fromX) * t >> 14);
                int targetY = fromY + (((points[to * 5 + 1] << 4) - fromY) * t >> 14);
                aiHeading = approxAngle(-(posY - targetY) << 8, posX - targetX << 8) >> 8;
                int ahead = next + 10;
                if (ahead >= segmentCount) {
                    ahead -= segmentCount;
                }
                // The heading change from the current point to ten points ahead is masked to 16
                // bits. Values over a half turn become negative, which gives a signed difference.
                MedianPilotNeckTwistRoot = (points[nearestIndex * 5 + 2] & 0xffff) - (points[ahead * 5 + 2] & 0xffff) & 0xffff;
                if (MedianPilotNeckTwistRoot <= 32768) {
                    if (MedianPilotNeckTwistRoot < -32768) {
                        MedianPilotNeckTwistRoot += 65536;
                    }
                } else {
                    MedianPilotNeckTwistRoot -= 65536;
                }
            }
        } else {
            // The player's car passes the point to setWheelAngle instead of steering toward a
            // target.
            setWheelAngle(nearestIndex, true);
        }
        if (0 == 0) {
            this.neighborIndices = null;
        }
    }

    /**
     * Mirrors advanceSegment for backward travel. Point headings are turned by a half turn
     * (32768), and the walk stops at point 1 without updating any other field.
     */
    private void retreatSegment() {
        int steps = 0;
        int prev;
        int dx;
        int dy;
        while (true) {
            prev = nearestIndex - 1;
            if (prev <= 0) {
                return;
            }
            dx = posX - (trackPoints[prev * 5 + 0] << 4);
            dy = posY - (trackPoints[prev * 5 + 1] << 4);
            aiHeading = trackPoints[prev * 5 + 2] + 32768 & 0xffff;
            dirX = -sinSmall(-aiHeading >> 8) >> 4;
            raceStarted = -cosSmall(-aiHeading >> 8) >> 4;
            alongDist = dx * raceStarted + dy * dirX;
            if (alongDist < 0 || steps > 0) {
                break;
            }
            nearestIndex = prev;
            steps++;
            // Stepping back onto the last point while the session runs takes one from boneCount.
            if (prev == segmentCount - 1 && !game.session.ended) {
                boneCount--;
            }
        }
        pitchRate = dx * dirX - dy * raceStarted >> 10;
        crossTrackDist = pitchRate;
        int curDx = posX - (trackPoints[nearestIndex * 5 + 0] << 4);
        int curDy = posY - (trackPoints[nearestIndex * 5 + 1] << 4);
        int curAlong = curDx * raceStarted + curDy * dirX;
        distance2 = (curAlong << 4) / (-alongDist + curAlong >> 10);
        if (!active2) {
            // The lookahead reaches backward by the whole segments in decayTimer/4096. The
            // remainder of decayTimer*130/256 is the fraction, and both indices wrap below zero.
            int lookAhead = decayTimer * 130 >> 8;
            int aheadSegments = decayTimer >> 12;
            int aheadFrac = lookAhead - (aheadSegments << 12);
            if (aheadSegments < 0) {
                aheadSegments = 0;
                aheadFrac = 0;
            }
            int from = nearestIndex - 1 - aheadSegments;
            int to = nearestIndex - 2 - aheadSegments;
            if (from < 0) {
                from += segmentCount;
            }
            if (to < 0) {
                to += segmentCount;
            }
            aiHeading = trackPoints[from * 5 + 2] + 32768 & 0xffff;
            int nextHeading = trackPoints[to * 5 + 2] + 32768 & 0xffff;
            // nextHeading is unwrapped to within a half turn of aiHeading, so the interpolation by
            // t/16384 turns the short way.
            if (nextHeading - aiHeading > 32768) {
                nextHeading -= 65536;
            }
            if (nextHeading - aiHeading < -32768) {
                nextHeading += 65536;
            }
            int behind = prev - 10;
            int t = (curAlong + (aheadFrac * (-alongDist + curAlong) >> 12) << 4) / (-alongDist + curAlong >> 10);
            aiHeading += (nextHeading - aiHeading) * t >> 14;
            if (behind < 0) {
                behind += segmentCount;
            }
            // Same signed heading difference as in advanceSegment, but taken against the point ten
            // behind prev.
            MedianPilotNeckTwistRoot = (trackPoints[nearestIndex * 5 + 2] & 0xffff) - (trackPoints[behind * 5 + 2] & 0xffff) & 0xffff;
            if (MedianPilotNeckTwistRoot <= 32768) {
                if (MedianPilotNeckTwistRoot < -32768) {
                    MedianPilotNeckTwistRoot += 65536;
                }
            } else {
                MedianPilotNeckTwistRoot -= 65536;
            }
        } else {
            setWheelAngle(prev, false);
        }
    }
}
