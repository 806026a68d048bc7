/*
 * Simulates one vehicle in a fixed-point world and handles its contact with the ground and with
 * other cars. simulate probes four wheel points through game.labelNode.findPath and pushes
 * velocity back where a probe is moved. It records each wheel's penetration and passes the wheel
 * counts and ground heights to updateMotion, which updates the vertical bounce and the tilt rates.
 * advance then integrates those rates and the heading and clamps the accumulators. checkCollision
 * runs a four-axis overlap test between two oriented boxes. computeContact picks the axis with the
 * largest gap as the contact normal and point, and resolveCollision turns the closing speed into a
 * spin change and an impulse. When a car stays blocked or tipped too long, it is put back at
 * trackPoints[nearestIndex * 5] through resetForStage.
 */
package unnamed;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Player;

/**
 * Most per-frame results are kept in fields and read by later calls. So within a frame, transform
 * must be set before simulate, and checkCollision must fill its gap fields before computeContact
 * and resolveCollision read them.
 */
public final class Actor {
    public static final byte[] m3gSignature;
    public static final byte[] attributeTable;
    public static short[] sinTable;
    public static int[] angleTable;

    private int deltaY;
    /**
     * Centre offset between the two cars projected on this car's first axis; its sign picks the
     * normal direction in computeContact.
     */
    private int axisDotA;
    private int animStep;
    private int axisDotC;
    /**
     * brakeForce and gripLevel form the contact normal chosen by computeContact, scaled so that
     * products are shifted right by 14.
     */
    private int brakeForce;
    private int gripLevel;
    /**
     * Contact point in world units, used in resolveCollision to get each car's lever arm about its
     * own centre.
     */
    private int contactX;
    private int contactY;
    /**
     * Gap on the chosen contact axis, negative when the boxes overlap. resolveCollision reduces it
     * by engineLoad (the distance the cars can close on that axis this step) before deriving its
     * push terms.
     */
    private int fireTimer;
    private int engineLoad;
    private int prevMode;
    private int groundY;
    /**
     * Scratch probe reused by correctWheels; it is overwritten for each wheel pair, so it holds no
     * lasting state.
     */
    private Actor parent;
    private int crossTrackDist;
    private int cooldown;
    public int extentA;
    public int countdown;
    public int speed;
    public int exitFrame;
    public int endFrame;
    public int animFrame;
    public int forwardSpeed;
    public int contactStrength;
    public int distToTarget;
    public int groundFrame;
    public int difficultyBand;
    public int restitution;
    public int nearestIndex;
    public int[] animValues;
    public boolean audioEnabled;
    public RallyGameCanvas game;
    public short firstEdgeNode;
    public short difficulty;
    /**
     * Four wheel probes, filled by findPath during simulate; firstEdgeNode of -1 means that wheel
     * found no ground.
     */
    public Actor[] children;
    /**
     * Holds the 16 entries of transform's matrix in 16.16 fixed point after simulate copies them;
     * index 5 is read as the upright component (32768 is one half).
     */
    public int[] colorTable;
    /**
     * Per-wheel penetration depth for the current step, reset to 0 for each wheel before probing
     * so that wheels off the ground contribute nothing to the tilt rates.
     */
    public int[] delays;
    /**
     * Five shorts per track point; the first three, shifted left by 4, are the respawn x, y and
     * heading.
     */
    public short[] trackPoints;
    public int altitudeOffset;
    public Player engineSound;
    public int[] frameData;
    public int childCount;
    public String[] labels;
    public int currentFrame;
    public int heading2;
    public int componentCount;
    public int colorRed;
    public boolean active2;
    public int carMode;
    public boolean airborne3;
    public int cameraYaw;
    public boolean finished;
    public int[] pointData;
    public int gapB;
    public boolean disabled;
    public int extentQ;
    public float[] matrix;
    public float[][] matrices;
    public int carIndex;
    public int velX;
    public int bodyColor;
    public boolean ended;
    public int gravity;
    public int depth;
    public int fadeTimer;
    public int radiusB;
    public int accelRate;
    public boolean airborne;
    public int ammoReserve;
    public int coinCount;
    public int damage;
    public int accumulatedBytes;
    public int posX;
    public int nearDistance;
    public int chargeLevel;
    public int altitude;
    public int trailLength;
    public Transform transform;
    public int posY;
    public int colorGreen;
    public int dragX;
    public int deltaV;
    public int activeFlag;
    public int deltaU;
    public int appearanceIndex;

    /**
     * i is the step length (positions move by velocity * i >> 10) and j scales how strongly a wall
     * push-out is taken off the velocity. Returns at once for a finished car.
     */
    public void simulate(int i, int j) {
        if (finished) {
            return;
        }
        transform.get(game.normalsF);
        // copy the transform matrix as 16.16 fixed point
        for (int k = 0; k < 16; k++) {
            colorTable[k] = (int) (game.normalsF[k] * 65536F);
        }
        // Selected matrix entries, some negated, are passed as axis components to
        // setVertexPosition to place each wheel.
        int m2 = colorTable[8];
        int m3 = -colorTable[10];
        int m4 = -colorTable[6];
        int m5 = colorTable[0];
        int m6 = -colorTable[2];
        int m7 = colorTable[4];
        int m8 = 70;
        // colorTable[5] >> 16 is the integer part of the 16.16 value. For example, -32768 gives
        // -1, which makes m8 = 70 + 350 = 420.
        if (colorTable[5] < 0) {
            m8 += -350 * (colorTable[5] >> 16);
        }
        int k1 = 0;
        int l1 = 0;
        int i2 = 0;
        int dx = 0;
        int dy = 0;
        int dz = 0;
        // Predicted position for this step; for example, velX 2048 with i 512 adds 1024 to posX.
        int nx = posX + ((((velX * i) >> 10)));
        int ny = posY + (componentCount * i >> 10);
        for (int wheel = 0; wheel < 4; wheel++) {
            // animValues serves as both input and output for setVertexPosition, seeded with the
            // previous wheel's offsets.
            animValues[0] = dx;
            animValues[1] = dy;
            animValues[2] = dz;
            setVertexPosition(wheel, m8, m2, m3, m4, m5, m6, m7, i);
            dx = animValues[0];
            dy = animValues[1];
            int x = nx + dx;
            int y = ny + dy;
            dz = animValues[2];
            delays[wheel] = 0;
            // The probe point is shifted left by 8 with y negated. findPath writes its result into
            // the wheel probe's velX, heading2, colorGreen and firstEdgeNode.
            game.labelNode.findPath((x << 8), (-y << 8), children[wheel]);
            if (children[wheel].firstEdgeNode != -1) { // wheel is over the ground
                // Ground height under the wheel. A wheel below it counts as touching (k1), and its
                // depth goes into delays; any of the top three difficulty bits raise the height by
                // 40.
                int i1 = children[wheel].colorGreen >> 8;
                if (dz < i1) {
                    k1++;
                    if ((children[wheel].difficulty & 0xe000) != 0) {
                        i1 += 40;
                    }
                    delays[wheel] = i1 - dz;
                    if ((children[wheel].difficulty & 0) != 0) {
                        delays[wheel] += sinFixed(((((posX + posY) * 1000 + 0x4000000) >> 8) * 64)) >> 14;
                    }
                }
                // The difference between the requested point and the point findPath returned is
                // the push-out, scaled by j >> 8 and removed from the velocity. l1 counts wheels
                // over ground and i2 sums their heights, whether or not they touch.
                int k2 = ((((x << 8) - children[wheel].velX) >> 6) * j) >> 8;
                l1++;
                i2 += i1;
                int l2 = ((((y << 8) + children[wheel].heading2) >> 6) * j) >> 8;
                velX -= k2;
                componentCount -= l2;
                if (k2 != 0 || l2 != 0) {
                    // Squared push-out, shifted right by 16, measures how hard the wall was hit.
                    int k3 = (k2 * k2 + l2 * l2) >> 16;
                    if (active2) {
                        // For the active car, velocity keeps a share clamped to 0.25..0.9; k3 =
                        // 110 keeps 0.5. speed then moves 500 toward +2000 or -2000, the direction
                        // set by crossTrackDist's sign and audioEnabled.
                        float sf = 1.0F - (float) k3 / 220F;
                        if (sf < 0.25F) {
                            sf = 0.25F;
                        } else if (sf > 0.9F) {
                            sf = 0.9F;
                        }
                        velX *= sf;
                        componentCount *= sf;
                        if (crossTrackDist > 0) {
                            if (audioEnabled) {
                                if (speed < 2000) {
                                    speed += 500;
                                }
                            } else if (speed > -2000) {
                                speed -= 500;
                            }
                        } else if (audioEnabled) {
                            if (speed > -2000) {
                                speed -= 500;
                            }
                        } else if (speed < 2000) {
                            speed += 500;
                        }
                    }
                    // Only hits above 30 are reported; 31 becomes 3968, which is below
                    // applyImpact's 7000 threshold, and the null partner also keeps it out of that
                    // branch.
                    if (k3 > 30) {
                        applyImpact(k3 << 7, null);
                    }
                }
                updateDamage(wheel, k2, l2, dx, dy);
            }
            // The prediction is recomputed after each wheel, so later wheels are probed with the
            // velocity already corrected by earlier ones.
            nx = posX + (velX * i >> 10);
            ny = posY + (componentCount * i >> 10);
        }

        if (active2 && k1 > 0) {
            groundFrame = game.animFrame;
        }
        // difficultyBand counts time with any wheel touching, capped at 100000, and drops to 0 as
        // soon as none touches; updateMotion uses it to pick the damping.
        if (k1 > 0) {
            difficultyBand += i;
            if (difficultyBand > 100000) {
                difficultyBand = 100000;
            }
        } else {
            difficultyBand = 0;
        }
        posX = nx;
        posY = ny;
        // airborne is the spin state set by resolveCollision; while it lasts, ground response is
        // skipped and advance drives altitude instead.
        if (!airborne) {
            updateMotion(i, j, l1, k1, i2);
        }
        applyTransform();
        // Must follow the wheel loop, because it reads the wheel probes that findPath filled this
        // step.
        correctWheels(i);
    }

    /**
     * fireTimer and engineLoad come from computeContact. With original gap f and swept distance e,
     * k works out to -f (the overlap depth, scaled by i >> 2), and l equals f, clamped to 0 when
     * negative. For example, f = -40 and e = 10 gives k = 40 * i >> 2 and l = 0.
     */
    private void resolveCollision(Actor car2, int i, int j) {

        fireTimer -= engineLoad;
        int k = -fireTimer - engineLoad;
        if (k < 0) {
            k = 0;
        } else {
            k = (k * i) >> 2;
        }
        int l = fireTimer + engineLoad;
        if (l < 0) {
            l = 0;
        } else {
            l = (l * j) >> 6;
        }
        // Relative velocity along the contact normal.
        int i1 = ((velX - car2.velX) * brakeForce + (componentCount - car2.componentCount) * gripLevel) >> 14;
        int j1 = contactX - posX;
        int k1 = contactY - posY;
        // l1 and k2 are each car's lever arm, the cross product of its centre-to-contact offset
        // with the normal; their spin (speed) is taken off the closing speed.
        int l1 = (gripLevel * j1 - brakeForce * k1) >> 14;
        int i2 = contactX - car2.posX;
        int j2 = contactY - car2.posY;
        int k2 = (gripLevel * i2 - brakeForce * j2) >> 14;
        int l2 = i1 - ((((l1 * (speed >> 8) - k2 * (car2.speed >> 8)) >> 8) * 1608) >> 16);
        l2 -= l;
        if (l2 > 0) {
            // The closing speed is divided by both accelRate values plus 300. Each car's speed
            // then changes in the opposite sense, weighted by the other car's accelRate.
            l2 = (l2 << 8) / (accelRate + car2.accelRate + 300);
            speed += (l2 * l1 * car2.accelRate) >> 14;
            car2.speed -= (l2 * k2 * accelRate) >> 14;
        }
        // closing speed after the spin correction above
        l2 = ((((velX - car2.velX) * brakeForce + (componentCount - car2.componentCount) * gripLevel) >> 14) - ((((l1 * (speed >> 8) - k2 * (car2.speed >> 8)) >> 8) * 1608) >> 16)) - l + k;
        if (l2 > 0) {
            if (0 == 0) {
                restitution = 256;
            }
            if (0 == 0) {
                car2.restitution = 256;
            }
            if (car2.active2 && 0 != 0 || active2 && 0 != 0 || !active2 || 0 == 0) {
                applyCollisionImpulse(this, car2, l2);
            } else {
                int i3 = Math.abs((heading2 >> 16 & 0xff) - (car2.heading2 >> 16 & 0xff));
                if (forwardSpeed > 9000 && i3 > 96 && Math.abs(animStep) > 200 && !airborne && gravity <= 50) {
                    int j3 = (activeFlag * l2 * 2) >> 15;
                    int k3 = (dragX * l2 * 2) >> 15;
                    if (j3 > 2000) {
                        j3 = 2000;
                    }
                    if (k3 > 2000) {
                        k3 = 2000;
                    }
                    int l3 = (car2.activeFlag * l2 * 2) >> 15;
                    int i4 = (car2.dragX * l2 * 2) >> 15;
                    if (l3 > 2000) {
                        l3 = 2000;
                    }
                    if (i4 > 2000) {
                        i4 = 2000;
                    }
                    if (animStep < 0) {
                        speed = 16384;
                        car2.speed = -16384;
                        componentCount -= j3;
                        velX -= k3;
                        car2.componentCount -= l3;
                        car2.velX -= i4;
                    } else {
                        speed = -16384;
                        componentCount += j3;
                        velX += k3;
                        car2.componentCount += l3;
                        car2.velX += i4;
                    }
                    airborne = true;
                    game.autoDrive = true;
                } else {
                    applyCollisionImpulse(this, car2, l2);
                }
            }
            // Both cars report the same closing speed, each naming the other as partner, so a hard
            // hit may reach applyImpact's partner branch.
            car2.applyImpact(l2 << 0, this);
            applyImpact(l2 << 0, car2);
        }
    }

    /**
     * Early exits skip cars that are out of play and pairs where both nearDistance values exceed
     * 2000.
     */
    public void checkCollision(Actor car2, int i, int j) {

        if (disabled || ended || finished || car2.finished || car2.ended
                || car2.nearDistance > 2000 && nearDistance > 2000) {
            return;
        }
        // fixed-point sine and cosine of both headings
        int k = sinFixed(heading2 >> 8);
        int l = -cosFixed(heading2 >> 8);
        int i1 = sinFixed(car2.heading2 >> 8);
        int j1 = -cosFixed(car2.heading2 >> 8);
        // Relative velocity projected on each car's two axes, made absolute and scaled by i >> 10.
        // This is the distance that can close within the step, so boxes about to meet count as
        // touching.
        bodyColor = ((Math.abs(l * (velX - car2.velX) + k * (componentCount - car2.componentCount)) >> 14) * i) >> 10;
        animFrame = ((Math.abs(-k * (velX - car2.velX) + l * (componentCount - car2.componentCount)) >> 14) * i) >> 10;
        carIndex = ((Math.abs(j1 * (velX - car2.velX) + i1 * (componentCount - car2.componentCount)) >> 14) * i) >> 10;
        cameraYaw = ((Math.abs(-i1 * (velX - car2.velX) + j1 * (componentCount - car2.componentCount)) >> 14) * i) >> 10;
        // Three sinTable reads of the heading difference project each car's half-extents onto the
        // other car's axes.
        short k1 = sinTable[(((car2.heading2 - heading2) >> 16) & 63) + 32];
        short l1 = sinTable[((car2.heading2 - heading2) >> 16) & 127];
        short i2 = sinTable[(((car2.heading2 - heading2) >> 16) + 64) & 127];
        extentA = (k1 * ((fadeTimer * 92682) >> 16)) >> 14;
        extentQ = (l1 * (radiusB - fadeTimer)) >> 14;
        colorRed = (i2 * (radiusB - fadeTimer)) >> 14;
        car2.extentA = (k1 * ((car2.fadeTimer * 92682) >> 16)) >> 14;
        car2.extentQ = (l1 * (car2.radiusB - car2.fadeTimer)) >> 14;
        car2.colorRed = (i2 * (car2.radiusB - car2.fadeTimer)) >> 14;
        // Centre offset from this car to car2, projected onto all four axes.
        appearanceIndex = car2.posX - posX;
        deltaY = car2.posY - posY;
        axisDotA = (-appearanceIndex * l - deltaY * k) >> 14;
        endFrame = (appearanceIndex * k - deltaY * l) >> 14;
        animStep = (appearanceIndex * j1 + deltaY * i1) >> 14;
        axisDotC = (-appearanceIndex * i1 + deltaY * j1) >> 14;
        // Per-axis gap between the boxes; negative means they overlap on that axis.
        currentFrame = Math.abs(axisDotA) - car2.extentA - car2.extentQ - fadeTimer;
        gapB = Math.abs(endFrame) - car2.extentA - car2.colorRed - radiusB;
        accumulatedBytes = Math.abs(animStep) - extentA - extentQ - car2.fadeTimer;
        exitFrame = Math.abs(axisDotC) - extentA - colorRed - car2.radiusB;
        // the boxes overlap on all four separating axes
        if (currentFrame - bodyColor < 0 && gapB - animFrame < 0 && accumulatedBytes - carIndex < 0 && exitFrame - cameraYaw < 0) {
            computeContact(car2);
            resolveCollision(car2, i, j);
            return;
        } else {
            return;
        }
    }

    /**
     * Chooses the axis with the largest gap, which is the shallowest overlap. For example, gaps
     * currentFrame -5, gapB -20, accumulatedBytes -3 and exitFrame -30 pick accumulatedBytes. The
     * first block uses car2's axes and places the contact from this car's centre; the later ones
     * use this car's axes and place it from car2's centre.
     */
    private void computeContact(Actor car2) {
        int k = sinFixed(heading2 >> 8);
        int l = -cosFixed(heading2 >> 8);
        int i1 = sinFixed(car2.heading2 >> 8);
        int j1 = -cosFixed(car2.heading2 >> 8);
        brakeForce = 0;
        gripLevel = 1;
        contactX = 0;
        contactY = 0;
        if (accumulatedBytes > exitFrame && accumulatedBytes > currentFrame && accumulatedBytes > gapB
                || accumulatedBytes <= exitFrame && exitFrame > currentFrame && exitFrame > gapB) {
            if (accumulatedBytes > exitFrame) {
                int k1 = extentA + extentQ + carIndex;
                int k2 = (sinTable[(((heading2 - car2.heading2) >> 16) & 127) + 64] * (radiusB - fadeTimer)) >> 14;
                // The sign of the projected offset picks which face is hit, and the normal, extent
                // and offset are mirrored to match.
                if (animStep < 0) {
                    brakeForce = j1;
                    k2 = -k2;
                    gripLevel = i1;
                    k1 = -k1;
                } else {
                    brakeForce = -j1;
                    gripLevel = -i1;
                }
                brakeForce = -brakeForce;
                gripLevel = -gripLevel;
                contactX = posX + ((j1 * k1 - i1 * k2) >> 14);
                contactY = posY + ((i1 * k1 + j1 * k2) >> 14);
                // Stores the chosen gap and its swept distance for resolveCollision.
                fireTimer = accumulatedBytes;
                engineLoad = carIndex;
                return;
            }
            int l1 = extentA + colorRed + cameraYaw;
            int l2 = (sinTable[((((car2.heading2 - heading2) >> 16) + 64) & 127) + 64] * (radiusB - fadeTimer)) >> 14;
            if (axisDotC >= 0) {
                brakeForce = i1;
                gripLevel = -j1;
            } else {
                brakeForce = -i1;
                gripLevel = j1;
                l2 = -l2;
                l1 = -l1;
            }
            brakeForce = -brakeForce;
            gripLevel = -gripLevel;
            contactX = posX + ((j1 * l2 - i1 * l1) >> 14);
            contactY = posY + ((i1 * l2 + j1 * l1) >> 14);
            fireTimer = exitFrame;
            engineLoad = cameraYaw;
            return;
        }
        if (currentFrame > gapB) {
            int k1 = car2.extentA + car2.extentQ + car2.bodyColor;
            int k2 = (sinTable[(((car2.heading2 - heading2) >> 16) & 127) + 64] * (car2.radiusB - car2.fadeTimer)) >> 14;
            if (axisDotA < 0) {
                k1 = -k1;
                brakeForce = l;
                gripLevel = k;
                k2 = -k2;
            } else {
                brakeForce = -l;
                gripLevel = -k;
            }
            contactX = car2.posX + ((l * k1 - k * k2) >> 14);
            contactY = car2.posY + ((k * k1 + l * k2) >> 14);
            fireTimer = currentFrame;
            engineLoad = bodyColor;
            return;
        }
        int l1 = car2.extentA + car2.colorRed + car2.animFrame;
        int l2 = (sinTable[((((heading2 - car2.heading2) >> 16) + 64) & 127) + 64] * (car2.radiusB - car2.fadeTimer)) >> 14;
        if (endFrame >= 0) {
            brakeForce = k;
            gripLevel = -l;
        } else {
            brakeForce = -k;
            gripLevel = l;
            l1 = -l1;
            l2 = -l2;
        }
        contactX = car2.posX + ((l * l2 - k * l1) >> 14);
        contactY = car2.posY + ((k * l2 + l * l1) >> 14);
        fireTimer = gapB;
        engineLoad = animFrame;
    }

    /**
     * k is the number of wheels over ground, l the number touching, and i1 the sum of their ground
     * heights. The vertical model runs only when all four wheels are over ground.
     */
    private void updateMotion(int i, int j, int k, int l, int i1) {
        if (k == 4) {
            // Averages the four ground heights.
            i1 >>= 2;
            int clearance = 16;
            // Below one half in 16.16 the car is taken as tipped. Velocity keeps 0.92 per call and
            // the floor rises to 200 above ground. For the active car, after more than 500 units
            // of time it is put back on the track.
            if (colorTable[5] < 32768) {
                velX = (int) (velX * 0.92F);
                componentCount = (int) (componentCount * 0.92F);
                clearance = -200;
                if (active2) {
                    game.bonusScore = 0;
                    int i2 = game.dragStartX;
                    RallyGameCanvas obj = game;
                    game.flagsSnapshot += i;
                    if (game.flagsSnapshot > 500) { // put the car back on the track
                        countdown = 0;
                        deltaU = 0;
                        colorGreen = 0;
                        deltaV = 0;
                        game.flagsSnapshot = 0;
                        posX = (trackPoints[nearestIndex * 5 + 0]) << 4;
                        posY = (trackPoints[nearestIndex * 5 + 1]) << 4;

                        resetForStage(nearestIndex);
                        return;
                    }
                }
            } else if (active2) {
                game.flagsSnapshot = 0;
            }
            // Used only when the previous call also had four wheels over ground and at least one
            // touches. The spring offset and velocity are advanced by a damped rotation, using
            // dampingFactor of k4 and cosFixed and sinFixed of l5. For i = 32, k4 is -160000 and
            // l5 is 2500.
            if (prevMode == 4 && l > 0) {
                // Ground vertical speed from the change in average height since the last call,
                // scaled by j.
                int i4 = ((i1 - groundY) * j) >> 6;
                damage = i4;
                int j2 = i1 - 8;
                int k2 = ((gravity - i4) << 8) << 8;
                int i3 = (altitude - j2) << 8;
                int i5 = (k2 + i3 * 78) / 1963;
                int k4 = (i * -20000) >> 2;
                if (k4 < -1040384) {
                    k4 = -1040384;
                }
                int l5 = (80000 * i) >> 10;
                int decay = dampingFactor(k4);
                int cos = cosFixed(l5);
                int sin = sinFixed(l5);
                int fallAltitude = altitude + ((gravity * i) >> 10) - ((5000 * i * i) >> 20);
                int i6 = (decay * ((i3 * cos + i5 * sin) >> 16)) >> 14;
                int newGravity = ((i6 * -78 + ((1963 * decay) >> 12) * ((-i3 * sin + i5 * cos) >> 18)) >> 8 >> 8) + i4;
                int newAltitude = (i6 >> 8) + j2;
                // The result is compared with plain free fall, and the higher altitude is kept, so
                // the spring never pulls the car down faster than gravity.
                if (newAltitude < fallAltitude) {
                    altitude = fallAltitude;
                    gravity -= (5000 * i) >> 10;
                } else {
                    gravity = newGravity;
                    altitude = newAltitude;
                }
                // Altitude never ends below ground minus clearance, normally 16 below ground and
                // 200 above it when tipped; on that floor, vertical speed is raised to at least
                // the ground's.
                if (altitude < i1 - clearance) {
                    altitude = i1 - clearance;
                    if (gravity < i4) {
                        gravity = i4;
                    }
                }
            } else {
                // Plain ballistic step; with i = 1024, gravity drops by 5000 and altitude gains
                // gravity minus 5000.
                altitude += ((gravity * i) >> 10) - ((5000 * i * i) >> 20);
                gravity -= (5000 * i) >> 10;
                if (altitude < i1 - clearance) {
                    altitude = i1 - clearance;
                }
            }
        }
        // Stored for the next call, which uses prevMode and groundY for the landing test and
        // ground speed; advance uses contactStrength for the turn rate.
        prevMode = k;
        groundY = i1;
        contactStrength = l;
        // The front pair minus the back pair of penetrations drives countdown, and the left minus
        // right pair drives colorGreen. Past 0x200000 of accumulated tilt, the sign of the
        // response is reversed.
        if (Math.abs(deltaU) > 0x200000) {
            countdown -= (delays[0] - delays[2] + (delays[1] - delays[3])) * i >> 2;
            if (Math.abs(deltaV) >= 0x200000) {
                colorGreen += (delays[0] - delays[1] + (delays[2] - delays[3])) * i >> 1;
            } else {
                colorGreen -= (delays[0] - delays[1] + (delays[2] - delays[3])) * i >> 1;
            }
        } else {
            countdown += (delays[0] - delays[2] + (delays[1] - delays[3])) * i >> 2;
            if (Math.abs(deltaV) > 0x200000) {
                colorGreen -= (delays[0] - delays[1] + (delays[2] - delays[3])) * i >> 1;
            } else {
                colorGreen += (delays[0] - delays[1] + (delays[2] - delays[3])) * i >> 1;
            }
        }
        // The decay depends on the state: upright with no ground time gives light decay with a
        // clamp of ±3000, upright with ground time gives stronger decay, and tipped gives decay
        // scaled by the number of touching wheels.
        if (colorTable[5] > 0) {
            if (difficultyBand <= 0) {
                countdown = countdown * logFixed(-i * 2) >> 16;
                colorGreen = colorGreen * logFixed(-i * 2) >> 16;
                if (colorGreen > 3000) {
                    colorGreen = 3000;
                } else if (colorGreen < -3000) {
                    colorGreen = -3000;
                }
                if (countdown > 3000) {
                    countdown = 3000;
                } else if (countdown < -3000) {
                    countdown = -3000;
                }
            } else {
                countdown = countdown * logFixed(-i * 40) >> 16;
                colorGreen = colorGreen * logFixed(-i * 30) >> 16;
            }
        } else {
            countdown = countdown * logFixed(-i * 20 * l) >> 16;
            colorGreen = colorGreen * logFixed(-i * 10 * l) >> 16;
        }
    }

    /**
     * Called each step after simulate. distToTarget is the Manhattan distance to the camera,
     * quartered when airborne3 is set.
     */
    public void advance(int i) {
        distToTarget = Math.abs(posX - game.cameraX) + Math.abs(posY - game.cameraZ);
        if (airborne3) {
            distToTarget >>= 2;
        }
        deltaU = deltaU + (countdown * i);
        deltaV = deltaV + (colorGreen * i);
        // With fewer than two touching wheels the heading turns at half rate.
        if (contactStrength < 2) {
            heading2 = heading2 + ((speed * i) >> 1);
        } else {
            heading2 = heading2 + (speed * i);
        }
        // During a spin, ammoReserve and coinCount accumulate roll and turn. Past 6553600 of roll,
        // gravity acts; past 16777216 of either, the spin ends and game.autoDrive is cleared.
        if (airborne) {
            ammoReserve = ammoReserve + (countdown * i);
            coinCount = coinCount + (speed * i);
            if (Math.abs(ammoReserve) <= Math.abs(16777216)) {
                if (Math.abs(ammoReserve) > Math.abs(6553600)) {
                    gravity -= (5000 * i) >> 10;
                    if (altitude < 10) {
                        gravity = 0;
                    }
                } else {
                    altitude += (gravity * i) >> 10;
                }
            } else {
                airborne = false;
                ammoReserve = 0;
                game.autoDrive = false;
            }
            if (Math.abs(coinCount) > Math.abs(16777216)) {
                airborne = false;
                coinCount = 0;
                game.autoDrive = false;
            }

            if (deltaV > 0x100000) {
                deltaV = 0x100000;
            } else if (deltaV < -0x100000) {
                deltaV = -0x100000;
            }

        }
        applyTransform();
        // Both tilt accumulators always end within ±0x200000, and deltaV is clamped tighter during
        // a spin.
        if (deltaU > 0x200000) {
            deltaU = 0x200000;
        } else if (deltaU < -0x200000) {
            deltaU = -0x200000;
        }
        if (deltaV > 0x200000) {
            deltaV = 0x200000;
        } else if (deltaV < -0x200000) {
            deltaV = -0x200000;
        }
    }

    /**
     * i is the hit strength and actor the other car or null. Nothing happens for an inactive car
     * or when bit 0 of game.flags is set.
     */
    public void applyImpact(int i, Actor actor) {
        if (!active2 || (game.flags & 1) == 1) {
            return;
        }
        // A partner hit of 7000 or more zeroes armor while the session runs, kicks the car up by i
        // >> 4, and adds up to 511 to countdown from nextRandom; smaller hits reset health to
        // 1000.
        if (i >= 7000 && actor != null) {
            if (active2 || actor.active2) {
                if (!game.session.ended) {
                    game.armor = 0;
                }
                gravity += i >> 4;
                countdown += (game.nextRandom() & 0x1ff);
            }
        } else if (active2) {
            game.health = 1000;
        }
        if (active2) {
            // Stops growing once trailLength reaches 76800. For example, i = 8000 with
            // altitudeOffset 5 becomes 16000 and adds 4000. The 0.8 factor truncates back to int.
            // Crossing 38400 sets chargeLevel 1.
            if (trailLength < 76800) {
                if (game.session.altitudeOffset == 5) {
                    i <<= 1;
                } else if (game.session.altitudeOffset == 2) {
                    i <<= 2;
                } else if (game.session.childCount == game.keyIndexUp) {
                    i *= 0.8;
                }
                trailLength += i >> 2;
                if (trailLength > 38400) {
                    chargeLevel = 1;
                }
                if (game.session.altitudeOffset == 7) {
                    if (trailLength > 76800) {
                        chargeLevel = 2;
                        if (game.mode == 1) {
                            game.setPaused(false);
                        }
                    }
                }
            }
        } else if (!airborne3) {
            if (game.session.altitudeOffset != 2) {
                int capacity;
                if (0 == 0) {
                    if (0 != 0) {
                        capacity = 5120;
                    } else {
                        capacity = 38400;
                    }
                } else {
                    capacity = 25600;
                }
                if (trailLength < capacity) {
                    trailLength += i;
                    if (trailLength > capacity >> 1) {
                        chargeLevel = 1;
                    }
                    if (trailLength >= capacity) {
                        chargeLevel = 2;
                        gravity += 0x380;
                        return;
                    }
                }
            }
        } else {
            if (gravity < 512) {
                gravity = 1024;
            }
            return;
        }
    }

    /**
     * Runs only for the active car. The probe starts at one wheel's resolved point and findPath is
     * asked to reach another wheel's point. If the result differs, the segment between the wheels
     * is taken as blocked and velocity is nudged by 10 * i >> 14 times a heading component.
     */
    private void correctWheels(int i) {
        if (!active2) {
            return;
        }
        int k = -sinFixed(heading2 >> 8);
        int l = -cosFixed(heading2 >> 8);
        Actor obj = parent;
        obj.velX = children[0].velX;
        int k2 = -k;
        obj.heading2 = children[0].heading2;
        obj.colorGreen = children[0].colorGreen;
        obj.firstEdgeNode = children[0].firstEdgeNode;
        game.labelNode.findPath(children[1].velX, children[1].heading2, obj);
        // bit mask of the wheel pairs that were pushed back
        int i1 = 0;
        if (obj.velX != children[1].velX || obj.heading2 != children[1].heading2) {
            i1 = 1;
            velX -= ((k * 10 * i) >> 14);
            componentCount -= ((l * 10 * i) >> 14);
        }
        obj = parent;
        obj.velX = children[2].velX;
        obj.heading2 = children[2].heading2;
        obj.colorGreen = children[2].colorGreen;
        obj.firstEdgeNode = children[2].firstEdgeNode;
        game.labelNode.findPath(children[3].velX, children[3].heading2, obj);
        if (obj.velX != children[3].velX || obj.heading2 != children[3].heading2) {
            velX += ((k * 10 * i) >> 14);
            componentCount += ((l * 10 * i) >> 14);
            i1 |= 2;
        }
        obj = parent;
        obj.velX = children[0].velX;
        obj.heading2 = children[0].heading2;
        obj.colorGreen = children[0].colorGreen;
        obj.firstEdgeNode = children[0].firstEdgeNode;
        game.labelNode.findPath(children[2].velX, children[2].heading2, obj);
        if (obj.velX != children[2].velX || obj.heading2 != children[2].heading2) {
            i1 |= 4;
            velX += ((l * 10 * i) >> 14);
            componentCount += ((k2 * 10 * i) >> 14);
        }
        obj = parent;
        obj.velX = children[1].velX;
        obj.heading2 = children[1].heading2;
        obj.colorGreen = children[1].colorGreen;
        obj.firstEdgeNode = children[1].firstEdgeNode;
        game.labelNode.findPath(children[3].velX, children[3].heading2, obj);
        if (obj.velX != children[3].velX || obj.heading2 != children[3].heading2) {
            i1 |= 8;
            velX -= ((l * 10 * i) >> 14);
            componentCount -= ((k2 * 10 * i) >> 14);
        }
        // Blocked time accumulates in game.pageCount; past 500 the car is moved to the nearest
        // track point, with its heading, and reset. Any step with no blocked pair clears the
        // count.
        if (i1 != 0) {
            game.pageCount += i;
            if (game.pageCount > 500) {
                posX = (trackPoints[nearestIndex * 5 + 0]) << 4;
                posY = (trackPoints[nearestIndex * 5 + 1]) << 4;
                heading2 = (trackPoints[nearestIndex * 5 + 2]) << 4;
                resetForStage(nearestIndex);
                return;
            }
        } else {
            game.pageCount = 0;
        }
    }
}
