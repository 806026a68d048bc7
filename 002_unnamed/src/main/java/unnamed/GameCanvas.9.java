package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;

public final class GameCanvas extends Canvas implements Runnable{

    protected int[] layout;
    protected Image[] images, images2;
    protected int flags;
    protected String statusText;
    int flags2;
    byte[] byteArrayS;
    int gameState;
    int clock;
    Actor level;
    Actor[] cars;
    Actor[] animBundleB, animBundleC;
    int lapCounter;
    private int frameCounter2;
    int clipWidth;
    private int counter;
    private int baseRadius;
    private int lastDelta;
    private int blinkDuration;
    private boolean blinking;
    private boolean dismissed;
    private int blinkTimer;
    private int entryCount;
    private short[] entryIds;
    private int[] entryColors;
    private short[] edgeIndices;
    private int[] colorValues;
    private int[] entryDistances;
    private int extraCount, primaryCount;
    private int particleTick;
    private int checkpointCount;
    private int[] checkpoints;
    private int phaseFlags, phaseTimer, checkpointIndex, scoringMode, lastDistance, overtimeAccum, cameraMode;
    private Actor[] activeRacers;
    private Random random;
    private short[] tableA;
    private short[] tableB;
    private short[] tableC;
    private short[] tableD;
    private short[] tableE;
    private short[] tableF;
    private short[] tableG;
    private short[] tableH;
    private short[] tableI;
    private short[] tableJ;
    private short[] tableK;
    private short[] tableL;
    boolean debugMode;
    int counterM;
    int headingAngle;
    int gridIndex;
    int frameCounter;
    int recordCount;
    int bottomMargin;
    int eventFlags;
    int loadStage;
    CompositingMode blendMode;

    /**
     * Advances one frame of the race by delta milliseconds. It runs the actors, the path
     * followers, the replay recorder, particles, ranking and the mode rules, then moves the clock
     * and the camera. Everything that compares against clock in this pass sees the value from
     * before this frame is added.
     */
    private void updatePhysics(int delta) {
        if (dismissed) {
            resetToMenu();
            dismissed = false;
        }
        particleTick += delta;
        // The step is capped at 200 ms so that a long stall cannot push actors through walls in
        // one jump. particleTick is updated before this cap, so it still gets the full elapsed
        // time.
        if (delta > 200) {
            delta = 200;
        }
        counterM -= delta;
        if (counterM < 0) {
            counterM = 0;
        }
        if (frameCounter > 0) {
            // While frameCounter runs, the whole simulation goes at a third of the speed. For
            // example, 60 ms becomes 20 ms, and the counter itself also counts down by the reduced
            // step.
            delta /= 3;
            frameCounter -= delta;
            if (frameCounter < 0) {
                frameCounter = 0;
            }
            applyLevelSettings();
        }
        // A pending 0x10000 event toggles loadStage between 0 and 1, but only once clock has
        // passed 10100. Before that it resets loadStage to 0. The bit is cleared here, so each
        // event is handled only once.
        if ((eventFlags & 0x10000) == 65536) {
            if (clock > 10100) {
                loadStage++;
                if (loadStage >= 2) {
                    loadStage = 0;
                }
            } else {
                loadStage = 0;
            }
            applyLevelSettings();
            eventFlags &= ~0x10000;
        }
        // A zero step skips all motion, which also keeps the 65536 / delta division from dividing
        // by zero. For example, delta 40 gives invDelta 1638, the inverse step in 16.16 fixed
        // point.
        if (delta != 0) {
            int pass = 1;
            
            int invDelta = 65536 / delta;
            // insertion sort of the actors by their sort key
            while (pass < 5) {
                int pos = pass;
                int key = animBundleB[pass].sortKey;
                Actor current = animBundleB[pass];
                while (animBundleB[pos - 1].sortKey > key) {
                    animBundleB[pos] = animBundleB[pos - 1];
                    // Stopping at 0 keeps the pos - 1 lookup inside the array.
                    if (--pos <= 0) {
                        break;
                    }
                }
                pass++;
                animBundleB[pos] = current;
            }
            if(!level.lowDetail){
	            if (entryCount != 0) {
	                int slot = 0;
	                // store the active slot's state back into its entry
	                for(int j=0; j<1; j++){
		                // colorValues[0] holds the entry index that slot 0 currently shows. Each
		                // entry uses four ints (x, y, z, angle), so the index is shifted left by
		                // 2. A negative index means the slot holds no entry and nothing is written
		                // back.
		                int off = colorValues[0] << 2;
		                if (off >= 0) {
		                    // off >> 2 turns the int offset back into the entry index, so
		                    // edgeIndices stays one value per entry.
		                    edgeIndices[off >> 2] = activeRacers[0].wheels[0].materialId;
		                    entryColors[off] = activeRacers[0].posX;
		                    int[] colors = entryColors;
		                    int next = off + 1;
		                    colors[next] = activeRacers[0].posY;
		                    int next2 = next + 1;
		                    entryColors[next2] = activeRacers[0].posZ;
		                    entryColors[next2 + 1] = activeRacers[0].angleZ;
		                }
	                }
	                // bring a nearby entry into the active slot
	                for (int j = 0; j < entryCount; j++) {
	                    int off = j << 2;
	                    int next = off + 1;
	                    // Both differences are shifted down by 8 before squaring so the product
	                    // stays inside an int. The limit of 4096 means a radius of 64 after the
	                    // shift, which is 16384 raw units.
	                    int dist = (entryColors[off] - cars[0].posX >> 8) * (entryColors[off] - cars[0].posX >> 8) + (entryColors[next] - cars[0].posY >> 8) * (entryColors[next] - cars[0].posY >> 8);
	                    entryDistances[j] = dist;
	                    // Only one slot exists, so only the first close entry with an id of at
	                    // least primaryCount is brought in. Entries further on in the loop still
	                    // get their distance stored.
	                    if (entryDistances[j] < 4096 && entryIds[j] >= primaryCount && slot < 1) {
	                        activeRacers[slot].posX = entryColors[off];
	                        activeRacers[slot].posY = entryColors[next];
	                        activeRacers[slot].posZ = entryColors[off + 2];
	                        activeRacers[slot].angleZ = entryColors[off + 3];
	                        activeRacers[slot].angleX = 0;
	                        activeRacers[slot].angleY = 0;
	                        activeRacers[slot].pickupType = entryIds[j];
	                        activeRacers[slot].velX = 0;
	                        activeRacers[slot].velY = 0;
	                        activeRacers[slot].velZ = 0;
	                        activeRacers[slot].spinX = 0;
	                        activeRacers[slot].spinY = 0;
	                        activeRacers[slot].spinZ = 0;
	                        activeRacers[slot].disabled = false;
	                        activeRacers[slot].suspended = false;
	                        Actor racer = activeRacers[slot];
	                        short id = entryIds[j];
	                        short first;
	                        // Ids from primaryCount to primaryCount + extraCount index the
	                        // per-theme tables. Ids outside that range get 0, and a theme outside
	                        // 0 to 5 gets -1.
	                        if (id - primaryCount <= extraCount) {
	                            if (id - primaryCount >= 0) {
	                                switch (level.theme) {
		                                // These tables hold two shorts per id, so the index is
		                                // doubled. For example, id - primaryCount = 3 reads
		                                // elements 6 and 7.
		                                case 0: first = tableB[id - primaryCount << 1];
		                                    break;
		                                case 1: first = tableD[id - primaryCount << 1];
		                                    break;
		                                case 2: first = tableF[id - primaryCount << 1];
		                                    break;
		                                case 3: first = tableH[id - primaryCount << 1];
		                                    break;
		                                case 4: first = tableJ[id - primaryCount << 1];
		                                    break;
		                                case 5: first = tableL[id - primaryCount << 1];
		                                    break;
	                                    default: first = -1;
	                                        break;
	                                }
	                            } else {
	                                first = 0;
	                            }
	                        } else {
	                            first = 0;
	                        }
	                        racer.linkedId = first;
	                        Actor racer2 = activeRacers[slot];
	                        short second;
	                        if (id - primaryCount <= extraCount) {
	                            if (id - primaryCount >= 0) {
	                                switch (level.theme) {
		                                case 0: second = tableB[(id - primaryCount << 1) + 1];
		                                    break;
		                                case 1: second = tableD[(id - primaryCount << 1) + 1];
		                                    break;
		                                case 2: second = tableF[(id - primaryCount << 1) + 1];
		                                    break;
		                                case 3: second = tableH[(id - primaryCount << 1) + 1];
		                                    break;
		                                case 4: second = tableJ[(id - primaryCount << 1) + 1];
		                                    break;
		                                case 5: second = tableL[(id - primaryCount << 1) + 1];
		                                    break;
	                                    default: second = -1;
	                                        break;
	                                }
	                            } else {
	                                second = 0;
	                            }
	                        } else {
	                            second = 0;
	                        }
	                        racer2.mode = second;
	                        Actor racer3 = activeRacers[slot];
	                        short third;
	                        if (id - primaryCount <= extraCount) {
	                            if (id - primaryCount >= 0) {
	                                switch (level.theme) {
		                                // This group of tables holds one short per id, so the
		                                // index is not doubled.
		                                case 0: third = tableA[id - primaryCount];
		                                    break;
		                                case 1: third = tableC[id - primaryCount];
		                                    break;
		                                case 2: third = tableE[id - primaryCount];
		                                    break;
		                                case 3: third = tableG[id - primaryCount];
		                                    break;
		                                case 4: third = tableI[id - primaryCount];
		                                    break;
		                                case 5: third = tableK[id - primaryCount];
		                                    break;
	                                    default: third = -1;
	                                        break;
	                                }
	                            } else {
	                                third = 0;
	                            }
	                        } else {
	                            third = 0;
	                        }
	                        racer3.subtype = third;
	                        // An entry with edge index -1 has no stored material, so the wheels
	                        // fall back to their default.
	                        if (edgeIndices[j] != -1) {
	                            activeRacers[slot].wheels[0].materialId = edgeIndices[j];
	                            activeRacers[slot].wheels[1].materialId = edgeIndices[j];
	                            activeRacers[slot].wheels[2].materialId = edgeIndices[j];
	                            activeRacers[slot].wheels[3].materialId = edgeIndices[j];
	                        } else {
	                            activeRacers[slot].wheels[0].resetMaterial();
	                            activeRacers[slot].wheels[1].resetMaterial();
	                            activeRacers[slot].wheels[2].resetMaterial();
	                            activeRacers[slot].wheels[3].resetMaterial();
	                        }
	                        // A single fixed step of 1024 with inverse 64 (65536 / 1024) settles
	                        // the placed actor before it joins the frame.
	                        activeRacers[slot].integrate(1024, 64);
	                        activeRacers[slot].collisionTimer = 1;
	                        int time = activeRacers[slot].spawnTime;
	                        // Remembering which entry fills the slot lets the next frame write its
	                        // state back to that same entry.
	                        colorValues[slot] = j;
	                        slot++;
	                        
	                    }
	                    
	                }
	                // Any slot left unfilled is disabled so it takes no part in collision or
	                // drawing.
	                for (; slot < 1; slot++) {
	                    activeRacers[slot].disabled = true;
	                }
	               
	            }
            }
            for (int index = 0; index < 5; index++) {
                Actor racer = animBundleC[index];
                // focusDistance is a Manhattan distance to the canvas focus. Low-detail actors
                // report a quarter of it.
                racer.focusDistance = Math.abs(racer.posX - racer.canvas.focusX) + Math.abs(racer.posY - racer.canvas.focusY);
                if (racer.lowDetail) {
                    racer.focusDistance >>= 2;
                }
                racer.angleX += racer.spinX * delta;
                racer.angleY += racer.spinY * delta;
                // Actors with controlType below 2 turn at half the rate about Z.
                if (racer.controlType < 2){
                    racer.angleZ += racer.spinZ * delta >> 1;
                }else{
                    racer.angleZ += racer.spinZ * delta;
                }
                
                if (0!=0) {
                    racer.spinAccumX += racer.spinX * delta;
                    racer.spinAccumZ += racer.spinZ * delta;
                    if (Math.abs(racer.spinAccumX) <= Math.abs(16777216)) {
                        if (Math.abs(racer.spinAccumX) <= Math.abs(6553600)) {
                            racer.posZ += racer.velZ * delta >> 10;
                        } else {
                            racer.velZ -= 5000 * delta >> 10;
                            if (racer.posZ < 10) {
                                racer.velZ = 0;
                            }
                        }
                    } else {
                        racer.spinAccumX = 0;
                        int hits = racer.canvas.hitCount;
                    }
                    if (Math.abs(racer.spinAccumZ) <= Math.abs(16777216)) {
                    }else{
                    	racer.spinAccumZ = 0;
                    	int hits = racer.canvas.hitCount;
                    }
                    if (racer.angleY <= 1048576) {
                        if (racer.angleY < -1048576) {
                            racer.angleY = -1048576;
                        }
                    } else {
                        racer.angleY = 1048576;
                    }
                    
                }
                racer.updateTransform();
                // Pitch and roll stay within plus or minus 2097152, whatever updateTransform
                // produced.
                if (racer.angleX <= 2097152) {
                    if (racer.angleX < -2097152) {
                        racer.angleX = -2097152;
                    }
                } else {
                    racer.angleX = 2097152;
                }
                if (racer.angleY <= 2097152) {
                    if (racer.angleY < -2097152) {
                        racer.angleY = -2097152;
                    }
                } else {
                    racer.angleY = 2097152;
                }
            }
            // Before clock 15100 the cars are held still each frame. After it, a pending start
            // moves the player car into state and animation 2 once.
            if (clock >= 15100) {
                if (cars[0].progress < 2 && cars[0].pendingStart) {
                    cars[0].changeState( 2);
                    cars[0].changeAnimation( 2);
                    cars[0].pendingStart = false;
                }
                if (level.mode == 0 && debugMode) {
                    frameCounter2 += delta;
                    if (lapCounter <= cars[0].progressLimit && frameCounter2 > 0) {
                        // baseRadius must not be zero here.
                        int step = 1000 / baseRadius;
                        prepareAnimation(++lapCounter, cars[0].progress + step);
                    }
                }
                for (int index = 0; index < 5; index++) {
                    if (!animBundleB[index].suspended) {
                        // The inverse step is recomputed here. It equals invDelta.
                        animBundleC[index].updateMotion(delta, 65536 / delta);
                    }
                }
            } else {
                for (int index = 0; index < 5; index++) {
                    animBundleB[index].velX = 0;
                    animBundleB[index].velY = 0;
                    animBundleB[index].throttle = 0;
                }
            }
            // Each pair is tested once, because other always starts after index. Disabled or
            // suspended actors, and those with collisionTimer above 2000, are left out on both
            // sides.
            for (int index = 0; index < 5; index++) {
                if (!animBundleB[index].disabled && animBundleB[index].collisionTimer <= 2000 && !animBundleB[index].suspended) {
                    for (int other = index + 1; other < 5; other++) {
                        if (!animBundleB[other].disabled && animBundleB[other].collisionTimer <= 2000 && !animBundleB[other].suspended && Math.abs(animBundleB[index].posX - animBundleB[other].posX) < 4000 && Math.abs(animBundleB[index].posY - animBundleB[other].posY) < 4000 && Math.abs(animBundleB[index].posY - animBundleB[other].posY) < 1000) {
                            animBundleB[index].collide(animBundleB[other], delta, invDelta);
                        }
                    }
                }
            }
            // Integration runs after all collisions, so it works from the velocities that collide
            // left behind.
            for (int index = 0; index < 5; index++) {
                if (!animBundleB[index].suspended) {
                    animBundleC[index].integrate(delta, invDelta);
                }
            }
            if (clock > 15100) {
                for (int index = 0; index < 5; index++) {
                    Actor racer = animBundleC[index];
                    if (racer.followsPath) {
                        // follow the spline through the path points
                        racer.canvas.pathTime += delta;
                        // Each segment lasts segmentDuration >> its shift. Whole segments are
                        // skipped while their end time has passed. The loop stops two before the
                        // end, because the spline needs points segment + 1 and segment + 2.
                        while (racer.pathIndex < racer.canvas.pathLength - 2) {
                            int candidate = racer.canvas.segmentStart + (racer.canvas.segmentDuration >> racer.canvas.segmentShifts[racer.pathIndex]);
                            if (candidate > racer.canvas.pathTime) {
                                break;
                            }
                            racer.canvas.segmentStart = candidate;
                            racer.pathIndex++;
                        }
                        int startTime = racer.canvas.segmentStart;
                        int segment = racer.pathIndex;
                        if (segment < racer.canvas.pathLength - 2) {
                            int p0x = racer.canvas.pathX[segment] << 4;
                            int p0y = racer.canvas.pathY[segment] << 4;
                            // On the first segment there is no earlier point, so p0 equals p1 and
                            // that tangent is zero.
                            if (segment >= 1) {
                                p0x = racer.canvas.pathX[segment - 1] << 4;
                                p0y = racer.canvas.pathY[segment - 1] << 4;
                            }
                            int p1x = racer.canvas.pathX[segment] << 4;
                            int p1y = racer.canvas.pathY[segment] << 4;
                            int p2x = racer.canvas.pathX[segment + 1] << 4;
                            int p2y = racer.canvas.pathY[segment + 1] << 4;
                            int p3x = racer.canvas.pathX[segment + 2] << 4;
                            int p3y = racer.canvas.pathY[segment + 2] << 4;
                            byte b = 0;
                            if (segment >= 1) {
                                b = racer.canvas.segmentShifts[segment - 1];
                            }
                            byte b1 = racer.canvas.segmentShifts[segment];
                            int dx1 = p2x - p1x;
                            int dy1 = p2y - p1y;
                            byte b2 = racer.canvas.segmentShifts[segment + 1];
                            // The shift differences scale each neighbour's tangent by the ratio of
                            // segment durations, so speed stays even across segments of unequal
                            // length.
                            int tx = (p3x - p1x - dx1 << b2 >> b1) + dx1;
                            int ty = dy1 + (p3y - p1y - dy1 << b2 >> b1);
                            int ix = p0x - p1x << b >> b1;
                            // t is the segment fraction in 14-bit fixed point, where 16384 means
                            // the end of the segment. It is clamped because pathTime can pass the
                            // last segment. scaled = t >> 6 runs from 0 to 256.
                            int t = (racer.canvas.pathTime - startTime << 14) / (racer.canvas.segmentDuration >> racer.canvas.segmentShifts[segment]);
                            int zero = p1y - p1y;
                            int iy = p0y - p1y << b >> b1;
                            int zero2 = p1x - p1x;
                            if (t > 16384) {
                                t = 16384;
                            }
                            int scaled = t >> 6;
                            int newX = p1x + racer.interpolate(ix, zero2, dx1, tx, t);
                            int newY = p1y + racer.interpolate(iy, zero, dy1, ty, t);
                            racer.posX = newX;
                            racer.posY = newY;
                            // Velocity is the position change since the previous frame, scaled by
                            // 1024 per millisecond.
                            racer.velX = (racer.posX - racer.canvas.lastPathX << 10) / delta;
                            racer.velY = (racer.posY - racer.canvas.lastPathY << 10) / delta;
                            racer.spinZ = 0;
                            racer.canvas.lastPathX = racer.posX;
                            racer.canvas.lastPathY = racer.posY;
                            byte b3 = racer.canvas.pathAngles[segment];
                            int diff = racer.canvas.pathAngles[segment + 1] - b3;
                            // take the shorter way around the 256-step circle
                            if (diff <= 128) {
                                if (diff < -128) {
                                    diff += 256;
                                }
                            } else {
                                diff -= 256;
                            }
                            // b3 << 8 plus diff times a 0 to 256 fraction gives a 16-bit angle.
                            // The further << 8 moves it to the 24-bit scale of angleZ.
                            racer.angleZ = (b3 << 8) + diff * scaled;
                            racer.angleZ <<= 8;
                        }
                    } else if (0 != 0) {
                        racer.canvas.pathTime += delta;
                        while (racer.canvas.segmentStart + (racer.canvas.keyDurations[racer.pathIndex] & 0xff) < racer.canvas.pathTime && racer.pathIndex < racer.canvas.keyCount - 2) {
                            racer.canvas.segmentStart += racer.canvas.keyDurations[racer.pathIndex] & 0xff;
                            racer.canvas.keyBaseX += racer.canvas.keyDeltaX[racer.pathIndex];
                            racer.canvas.keyBaseY += racer.canvas.keyDeltaY[racer.pathIndex];
                            racer.canvas.keyBaseZ += racer.canvas.keyDeltaZ[racer.pathIndex];
                            racer.pathIndex++;
                        }
                        int hits = racer.canvas.hitCount;
                        int segment = racer.pathIndex;
                        if (racer.pathIndex >= 1 && racer.canvas.keyDurations[racer.pathIndex - 1] != 0 && racer.canvas.keyDurations[racer.pathIndex] != 0 && racer.canvas.keyDurations[racer.pathIndex + 1] != 0) {
                            int startX = racer.canvas.segmentStart - (racer.canvas.keyDurations[racer.pathIndex - 1] & 0xff);
                            int endX = racer.canvas.segmentStart;
                            int midX = racer.canvas.segmentStart + (racer.canvas.keyDurations[racer.pathIndex] & 0xff);
                            int nextX = midX + (racer.canvas.keyDurations[racer.pathIndex + 1] & 0xff);
                            int clipped = racer.canvas.pathTime;
                            if (clipped > midX) {
                                clipped = midX;
                            }
                            int span = midX - endX;
                            int frac = (clipped - endX << 14) / span;
                            int scaled = frac >> 6;
                            int full = frac;
                            int d0 = -racer.canvas.keyDeltaX[racer.pathIndex - 1] * span;
                            int e0 = -racer.canvas.keyDeltaY[racer.pathIndex - 1] * span;
                            int f0 = -racer.canvas.keyDeltaZ[racer.pathIndex - 1] * span;
                            byte b = racer.canvas.keyDeltaX[racer.pathIndex];
                            byte b1 = racer.canvas.keyDeltaY[racer.pathIndex];
                            byte b2 = racer.canvas.keyDeltaZ[racer.pathIndex];
                            int d1 = racer.canvas.keyDeltaX[racer.pathIndex + 1] * span;
                            int e1 = racer.canvas.keyDeltaY[racer.pathIndex + 1] * span;
                            int f1 = racer.canvas.keyDeltaZ[racer.pathIndex + 1] * span;
                            int d2 = d0 / (endX - startX);
                            int f2 = f0 / (endX - startX);
                            int d3 = d1 / (nextX - midX) + b;
                            int e3 = e1 / (nextX - midX) + b1;
                            int e2 = e0 / (endX - startX);
                            racer.targetX = racer.interpolate(d2 << 8, 0, b << 8, d3 << 8, full) >> 3;
                            racer.targetY = racer.interpolate(e2 << 8, 0, b1 << 8, e3 << 8, full) >> 3;
                            int f3 = f1 / (nextX - midX) + b2;
                            racer.targetZ = racer.interpolate(f2 << 8, 0, b2 << 8, f3 << 8, full) >> 3;
                            racer.targetX += racer.canvas.keyBaseX << 5;
                            racer.targetY += racer.canvas.keyBaseY << 5;
                            racer.targetZ += racer.canvas.keyBaseZ << 5;
                            byte b3 = racer.canvas.byteArrayS[racer.pathIndex - 1];
                            int diff = racer.canvas.byteArrayS[racer.pathIndex] - b3;
                            if (diff <= 128) {
                                if (diff < -128) {
                                    diff += 256;
                                }
                            } else {
                                diff -= 256;
                            }
                            racer.targetAngleX = (b3 << 8) + diff * scaled;
                            byte b4 = racer.canvas.keyAnglesY[racer.pathIndex - 1];
                            int diff2 = racer.canvas.keyAnglesY[racer.pathIndex] - b4;
                            if (diff2 <= 128) {
                                if (diff2 < -128) {
                                    diff2 += 256;
                                }
                            } else {
                                diff2 -= 256;
                            }
                            racer.targetAngleY = (b4 << 8) + diff2 * scaled;
                            byte b5 = racer.canvas.keyAnglesZ[racer.pathIndex - 1];
                            int diff3 = racer.canvas.keyAnglesZ[racer.pathIndex] - b5;
                            if (diff3 <= 128) {
                                if (diff3 < -128) {
                                    diff3 += 256;
                                }
                            } else {
                                diff3 -= 256;
                            }
                            racer.targetAngleZ = (b5 << 8) + diff3 * scaled;
                            racer.targetAngleX <<= 8;
                            racer.targetAngleY <<= 8;
                            racer.targetAngleZ <<= 8;
                            if (0 != 0) {
                                racer.posX = racer.targetX;
                                racer.posY = racer.targetY;
                                racer.posZ = racer.targetZ;
                                racer.angleX = racer.targetAngleX;
                                racer.angleY = racer.targetAngleY;
                                racer.angleZ = racer.targetAngleZ;
                                int w0 = (racer.canvas.pathTime - endX - 8 << 14) / (midX - endX);
                                int w1 = (racer.canvas.pathTime - endX + 8 << 14) / (midX - endX);
                                if (w0 > 16384) {
                                    w0 = 16384;
                                }
                                if (w1 > 16384) {
                                    w1 = 16384;
                                }
                                int a0 = racer.interpolate(d2 << 8, 0, b << 8, d3 << 8, w0);
                                int a1 = racer.interpolate(e2 << 8, 0, b1 << 8, e3 << 8, w0);
                                int a2 = racer.interpolate(f2 << 8, 0, b2 << 8, f3 << 8, w0);
                                int s0 = racer.interpolate(d2 << 8, 0, b << 8, d3 << 8, w1) - a0 << 3;
                                int s1 = racer.interpolate(e2 << 8, 0, b1 << 8, e3 << 8, w1) - a1 << 3;
                                int s2 = racer.interpolate(f2 << 8, 0, b2 << 8, f3 << 8, w1) - a2 << 3;
                                racer.velX = s0;
                                racer.velY = s1;
                                racer.velZ = s2;
                                racer.velX = 0;
                                racer.velY = 0;
                                racer.velZ = 0;
                                racer.spinX = 0;
                                racer.spinY = 0;
                                racer.spinZ = 0;
                            }
                        } else {
                            racer.targetX = racer.canvas.keyDeltaX[racer.pathIndex] << 5;
                            racer.targetY = racer.canvas.keyDeltaY[racer.pathIndex] << 5;
                            racer.targetZ = racer.canvas.keyDeltaZ[racer.pathIndex] << 5;
                            racer.targetAngleX = racer.canvas.byteArrayS[racer.pathIndex] << 16;
                            racer.targetAngleY = racer.canvas.keyAnglesY[racer.pathIndex] << 16;
                            racer.targetAngleZ = racer.canvas.keyAnglesZ[racer.pathIndex] << 16;
                            if (0 != 0) {
                                racer.posX = racer.targetX;
                                racer.posY = racer.targetY;
                                racer.posZ = racer.targetZ;
                                racer.angleX = racer.targetAngleX;
                                racer.angleY = racer.targetAngleY;
                                racer.angleZ = racer.targetAngleZ;
                                racer.velX = 0;
                                racer.velY = 0;
                                racer.velZ = 0;
                                racer.spinX = 0;
                                racer.spinY = 0;
                                racer.spinZ = 0;
                            }
                        }
                    }
                    // record the movement as byte-sized deltas, at most 900 entries
                    if (0 == 0 && racer.recording) {
                        racer.canvas.recordTime += delta;
                        if (racer.canvas.recordCount < 900) {
                            if (racer.canvas.recordCount == 0) {
                                int slot = racer.canvas.recordCount;
                                racer.canvas.recordDt[slot] = 0;
                                racer.canvas.recordDx[slot] = 0;
                                racer.canvas.recordDy[slot] = 0;
                                racer.canvas.recordDz[slot] = 0;
                                racer.canvas.recordAngleX[slot] = (byte) (racer.angleX >> 16);
                                racer.canvas.recordAngleY[slot] = (byte) (racer.angleY >> 16);
                                racer.canvas.recordAngleZ[slot] = (byte) (racer.angleZ >> 16);
                                racer.canvas.recordStartX = racer.posX >> 5;
                                racer.canvas.recordStartY = racer.posY >> 5;
                                racer.canvas.recordStartZ = racer.posZ >> 5;
                                racer.canvas.lastRecordTime = 0;
                                racer.canvas.lastRecordX = racer.posX >> 5;
                                racer.canvas.lastRecordY = racer.posY >> 5;
                                racer.canvas.lastRecordZ = racer.posZ >> 5;
                                racer.canvas.recordCount++;
                            }
                            // A new sample is taken only after more than 200 ms have passed since
                            // the last one.
                            if (racer.canvas.recordTime - racer.canvas.lastRecordTime > 200) {

                                int slot = racer.canvas.recordCount;
                                int dt = racer.canvas.recordTime - racer.canvas.lastRecordTime;
                                int dx = (racer.posX >> 5) - racer.canvas.lastRecordX;
                                int dy = (racer.posY >> 5) - racer.canvas.lastRecordY;
                                int dz = (racer.posZ >> 5) - racer.canvas.lastRecordZ;
                                // split steps that do not fit into a byte
                                while (dt > 255 || dx < -128 || dx > 127 || dy < -128 || dy > 127 || dz < -128 || dz > 127) {
                                    int big;
                                    if (dt < Math.abs(dx) << 1) {
                                        big = Math.abs(dx) << 1;
                                    } else {
                                        big = dt;
                                    }
                                    if (big < Math.abs(dy) << 1) {
                                        big = Math.abs(dy) << 1;
                                    }
                                    if (big < Math.abs(dz) << 1) {
                                        big = Math.abs(dz) << 1;
                                    }
                                    int div = big + 1;
                                    int stepT = (dt << 8) / div;
                                    int stepX = (dx << 8) / div;
                                    int stepY = (dy << 8) / div;
                                    int stepZ = (dz << 8) / div;
                                    racer.canvas.lastRecordTime += stepT;
                                    racer.canvas.lastRecordX += stepX;
                                    racer.canvas.lastRecordY += stepY;
                                    racer.canvas.lastRecordZ += stepZ;
                                    // lastRecord still advances when the buffer is full, so the
                                    // loop always ends.
                                    if (racer.canvas.recordCount < 900) {
                                        racer.canvas.recordDt[slot] = (byte) stepT;
                                        racer.canvas.recordDx[slot] = (byte) stepX;
                                        racer.canvas.recordDy[slot] = (byte) stepY;
                                        racer.canvas.recordDz[slot] = (byte) stepZ;
                                        racer.canvas.recordAngleX[slot] = (byte) (racer.angleX >> 16);
                                        racer.canvas.recordAngleY[slot] = (byte) (racer.angleY >> 16);
                                        racer.canvas.recordAngleZ[slot] = (byte) (racer.angleZ >> 16);
                                        racer.canvas.recordCount++;
                                        slot = racer.canvas.recordCount;
                                    }
                                    dt = racer.canvas.recordTime - racer.canvas.lastRecordTime;
                                    dx = (racer.posX >> 5) - racer.canvas.lastRecordX;
                                    dy = (racer.posY >> 5) - racer.canvas.lastRecordY;
                                    dz = (racer.posZ >> 5) - racer.canvas.lastRecordZ;
                                }
                                if (racer.canvas.recordCount < 900) {
                                    racer.canvas.recordDt[slot] = (byte) dt;
                                    racer.canvas.recordDx[slot] = (byte) dx;
                                    racer.canvas.recordDy[slot] = (byte) dy;
                                    racer.canvas.recordDz[slot] = (byte) dz;
                                    racer.canvas.recordAngleX[slot] = (byte) (racer.angleX >> 16);
                                    racer.canvas.recordAngleY[slot] = (byte) (racer.angleY >> 16);
                                    racer.canvas.recordAngleZ[slot] = (byte) (racer.angleZ >> 16);
                                    racer.canvas.recordCount++;
                                }
                                // The reference point moves to the current position even if
                                // nothing was stored, so deltas never pile up across a full
                                // buffer.
                                racer.canvas.lastRecordTime = racer.canvas.recordTime;
                                racer.canvas.lastRecordX = racer.posX >> 5;
                                racer.canvas.lastRecordY = racer.posY >> 5;
                                racer.canvas.lastRecordZ = racer.posZ >> 5;
                            }
                        }
                    }
                }
            }
        }
        int flag = 0;
        // Particles come from wheel 0's surface flag 0x100 while accelInput is negative, and only
        // at speed of at least half of maxSpeed.
        if (cars[0].accelInput < 0) {
            if ((cars[0].wheels[0].surfaceFlags & 0x100) != 0) {
                flag = 1;
                if (cars[0].speed < cars[0].maxSpeed >> 1) {
                    flag = 0;
                }
            }
            if (flag == 1) {
                // Masking with 0x4000 gives 0 or 16384, so the offset is either -8192 or +8192.
                int rx = (random.nextInt() & 0x4000) - 8192;
                int ry = (random.nextInt() & 0x4000) - 8192;
                for (int index = 0; index < 2; index++) {
                    rx = cars[0].posX + (cars[0].wheels[index].offsetX + rx >> 8) >> 1;
                    ry = cars[0].posY - (cars[0].wheels[index].offsetY + ry >> 8) >> 1;
                    cars[0].spawnParticles(4, 120, rx, ry, (cars[0].wheels[index].offsetZ >> 8) + 15);
                }
            }
        }
        switch (level.mode) {
            case 0:
                if (gameState == 1) {
                    if (clock > 15100 && (flags2 & 8) == 0) {
                        bottomMargin -= delta;
                    }
                    if (bottomMargin < 0) {
                        bottomMargin = 0;
                        if (gameState == 1) {
                            switchState(false);
                        }
                    }
                    // Each car's rank is 1 plus the number of cars ahead of it. A car is ahead if
                    // it has more progress, or equal progress and a greater trackPosition. Cars
                    // tied on both get the same rank.
                    for (int a = 0; a < level.targetZ + 1; a++) {
                        int rank = 1;
                        for (int b = 0; b < level.targetZ + 1; b++) {
                            if (a != b) {
                                int diff = cars[a].progress - cars[b].progress;
                                if (diff >= 0) {
                                    if (diff == 0 && cars[a].trackPosition < cars[b].trackPosition) {
                                        rank++;
                                    }
                                } else {
                                    rank++;
                                }
                            }
                        }
                        cars[a].rank = rank;
                    }
                    if (gameState != 5 && gameState != 6) {
                        cameraMode = cars[0].rank;
                    }
                }
                // Reaching lapTotal laps ends the race through startGame.
                if (cars[0].lapsDone >= level.lapTotal) {
                    startGame();
                }
                break;
            case 7:
                if (checkpointIndex < checkpointCount && level.linkedId != -1) {
                    if ((phaseFlags & 1) == 0) {
                        if ((phaseFlags & 2) != 0) {
                            // Manhattan distance minus half the smaller axis approximates the true
                            // distance. For example, dx 3000 and dy 4000 give 5500 against a true
                            // 5000. Leaving 6400 clears bit 2.
                            int dx = checkpoints[checkpointIndex * 3] - cars[0].posX;
                            int dy = checkpoints[checkpointIndex * 3 + 1] - cars[0].posY;
                            int manhattan = Math.abs(dx) + Math.abs(dy);
                            int minAxis;
                            if (Math.abs(dx) >= Math.abs(dy)) {
                                minAxis = Math.abs(dy);
                            } else {
                                minAxis = Math.abs(dx);
                            }
                            if (manhattan - (minAxis >> 1) >= 6400) {
                                phaseFlags ^= 2;
                            }
                        }
                        if ((phaseFlags & 8) != 0) {
                            int points = 0;
                            // Points depend on scoringMode. Mode 0 gives phaseTimer * 2000 / 1200,
                            // so 600 gives 1000. Mode 1 gives phaseTimer * 20. Mode 2 gives
                            // 1800000 divided by the elapsed clock, with at most 180000 when 10 or
                            // less has elapsed.
                            if (scoringMode != 0) {
                                if (scoringMode != 1) {
                                    if (scoringMode == 2) {
                                        phaseTimer = clock - phaseTimer;
                                        if (phaseTimer > 10) {
                                            points = 1800000 / phaseTimer;
                                        } else {
                                            points = 180000;
                                        }
                                    }
                                } else {
                                    points = phaseTimer * 2000 / 100;
                                }
                            } else {
                                points = phaseTimer * 2000 / 1200;
                            }
                            level.score += points;
                            statusText = "";
                            statusText = new StringBuffer().append(statusText).append(points).toString();
                            phaseTimer = 0;
                            // Setting phaseFlags to 1 ends this checkpoint's phase. A message is
                            // shown only for a positive score.
                            phaseFlags = 1;
                            if (points > 0) {
                                startMessage(statusText, false);
                            }
                            checkpointIndex++;
                        } else if (scoringMode == 0) {
                            if ((phaseFlags & 4) != 0) {
                                if (cars[0].lastContactTime != clock) {
                                    if (clock - cars[0].lastContactTime > phaseTimer) {
                                        phaseTimer = clock - cars[0].lastContactTime;
                                    }
                                } else if ((phaseFlags & 2) == 0) {
                                    phaseFlags = 8;
                                }
                            }
                        } else if (scoringMode != 1) {
                            if (scoringMode == 2) {
                                if ((phaseFlags & 4) != 0) {
                                    phaseTimer = clock;
                                    phaseFlags ^= 4;
                                }
                                if ((phaseFlags & 2) == 0) {
                                    phaseFlags = 8;
                                }
                            }
                        } else if ((phaseFlags & 4) != 0) {
                            phaseTimer = cars[0].getMeasure();
                            phaseFlags = 8;
                        }
                    } else {
                        int dx = checkpoints[checkpointIndex * 3] - cars[0].posX;
                        int dy = checkpoints[checkpointIndex * 3 + 1] - cars[0].posY;
                        int manhattan = Math.abs(dx) + Math.abs(dy);
                        int minAxis;
                        if (Math.abs(dx) >= Math.abs(dy)) {
                            minAxis = Math.abs(dy);
                        } else {
                            minAxis = Math.abs(dx);
                        }
                        lastDistance = manhattan - (minAxis >> 1);
                        // Within 6400 the checkpoint starts: its third int gives the scoring mode,
                        // and bits 2 and 4 are set. From 6400 up to 51200, bit 0x10 is set and
                        // overtimeAccum collects the time.
                        if (lastDistance >= 6400) {
                            if (lastDistance < 51200) {
                                phaseFlags |= 0x10;
                                overtimeAccum += delta;
                            }
                        } else {
                            scoringMode = checkpoints[checkpointIndex * 3 + 2];
                            phaseTimer = 0;
                            phaseFlags = 6;
                        }
                    }
                }
                // 360000 ms after the start at clock 15100, the game moves to state 5.
                if (gameState != 5 && clock - 15100 > 360000) {
                    setGameState(5);
                }
                if ((phaseFlags & 2) != 0) {
                    if (blinking) {
                        blinkTimer += delta;
                        // While bit 2 is set, the blink stays on for 150 ms, then stays off for a
                        // random 0 to 511 ms.
                        if (blinkTimer > 150) {
                            blinking = false;
                            blinkDuration = random.nextInt() & 0x1ff;
                            random.nextInt();
                            blinkTimer = 0;
                        }
                    } else {
                        blinkTimer += delta;
                        if (blinkTimer > blinkDuration) {
                            blinking = true;
                        }
                    }
                } else {
                    blinking = false;
                }
                if (cars[0].lapsDone >= level.lapTotal) {
                    startGame();
                }
                break;
        }
        if (gameState != 1) {
            if ((gameState == 4 || gameState == 5) && level.mode == 7) {
                Actor racer = cars[0];
                // The effect comes from wheel 0 or wheel 1, picked at random.
                int pick = racer.canvas.random.nextInt() & 1;
                int rx = (racer.canvas.random.nextInt() & 0x4000) - 8192;
                int ry = (racer.canvas.random.nextInt() & 0x4000) - 8192;
                racer.spawnParticles(2, 250, racer.posX + (racer.wheels[pick].offsetX + rx >> 8) >> 1, racer.posY - (racer.wheels[pick].offsetY + ry >> 8) >> 1, (racer.wheels[pick].offsetZ >> 8) + 15);
            }
        } else if (Math.abs(cars[0].speed) >= 3000) {

        }
        // The clock advances by the capped and possibly slowed step, not by the real elapsed time.
        clock += delta;
        lastDelta = delta;
        updateCamera(delta);
    }
}
