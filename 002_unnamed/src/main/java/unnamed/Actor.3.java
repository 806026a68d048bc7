/*
 * Simulates one vehicle in fixed-point 3D. updateHandling turns input or automatic steering into a
 * steering value, side force and forward speed. updatePhysics moves the body, places its four
 * wheels on the ground through world.animHolder, turns penetration and push-back into velocity and
 * steering changes, and integrates height, pitch and roll. The two methods share fields:
 * updatePhysics writes contactCount and bumpTimer, which the next updateHandling reads, and
 * updateHandling keeps the forward speed in boostMesh for its own side-force scaling. Angles use
 * 0x1000000 for a full turn, and positions advance by velocity times dt shifted right 10. When
 * dirty is set the code follows eventFlags input; when it is clear it uses the target-following
 * paths.
 */
package unnamed;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class Actor implements Runnable
{

private static final Object lock;
private static MIDlet midlet;
public static boolean running;
private Mesh bodyMesh;
private byte[] bytes;
/**
 * Only scratch[2] is used here: it is cleared before updateTarget and then passed to approachY.
 */
private int[] scratch;
private Player player;
private VertexBuffer vertexBuffer;
private Mesh dustMesh;
private Mesh mesh;
private boolean boostActive;
/**
 * Number of wheels placed in the previous updatePhysics call; the height spring runs only when
 * this was 4.
 */
private int blinkTimer;
/**
 * groundSum from the previous updatePhysics call, averaged when all four wheels were placed; it is
 * the base for the ground-rise term.
 */
private int baseY;
/**
 * Probe actor that takes one wheel's placed state for the wall tests between wheel pairs.
 */
private Actor headActor;
/**
 * Sum of dt while any wheel touches, capped at 100000, and zero while none does.
 */
private int comboCount;
private int boostMesh;
/**
 * Forward speed from the last drive step; the manual path scales its side force by it while it is
 * below 4096.
 */
private int brakeRate;
private int pauses;
private Transform transform;
private int delay;
private int boostLevel;
private int targetAngle;
private int endY;
private int colorIndex;
public short carType;
/**
 * Wheels below their ground height in the last updatePhysics call; updateHandling does nothing
 * while this is below one.
 */
public int contactCount;
/**
 * The four wheel actors, indexed as the corners set up in updatePhysics.
 */
public Actor[] children;
public int lastGroundTime;
/**
 * Set to 256 on a collision; steering terms are scaled by (256 - bumpTimer)/256.
 */
public int bumpTimer;
public int checkpointIndex;
public int speedLimit;
public int accelRate;
public boolean active;
public short attachedTo;
/**
 * Per-wheel depth below the ground height, which drives pitch and roll.
 */
public int[] wheelDepths;
public boolean finished;
/**
 * The model transform in 16.16 fixed point; element 5 decides upright versus overturned.
 */
public int[] fixedMatrix;
public int groundLevel;
public char[] chars;
public boolean dirty;
public char[] nameChars;
public short[] vertices;
public int count2;
/**
 * Three-entry scratch copy of the current wheel offset inside updatePhysics.
 */
public int[] bestCosts;
public int posX;
public int angularVelocity;
public String label;
/**
 * Five shorts per checkpoint: x, z and heading at offsets 0, 1 and 2, each shifted left 4 when
 * used.
 */
public short[] data;
/**
 * Body height, moved by the spring or by free fall; lineStep is its vertical speed.
 */
public int cameraX;
public int velX;
public int velY;
public int lineStep;
public int holdTimer;
/**
 * The last ground rise; twice its value is taken off the target speed.
 */
public int flashTimer;
public int accelX;
/**
 * Steering value, relaxed towards a computed force each handling step and pushed by collisions.
 */
public int accelY;
public int posY;
/**
 * Facing as a 24-bit angle, compared with the travel direction after masking with 0xffffff.
 */
public int heading;
public int halfWidth;
public int posZ;
public int coinCount;
public int driftScore;
public int drag;
public int accelZ;
GameCanvas world;


/**
 * Runs one handling step of length delta. It chooses grip from delay, measures the slip between
 * facing and travel direction, sets accelY, moves forward speed towards a target and then turns
 * the velocity. On the manual path delta divides the side force, so it must be nonzero there.
 */
private void updateHandling(int delta)
    {
       if (contactCount < 1)
        return;
       // Grip is 75/64 of brakeRate. delay 0 keeps it, 1 and 2 take three quarters, 3 takes half.
       // For example, brakeRate 64 gives 75, or 56 with delay 1.
       int accel = 75 * brakeRate >> 6;
       switch (delay)
        {
         case 0:
         accel = accel << 8 >> 8;
         break;
         case 1:
         accel = accel * 192 >> 8;
         break;
         case 2:
         accel = accel * 192 >> 8;
         break;
         case 3:
         accel = accel << 7 >> 8;
         break;
         default:
         break;
        }
       // With bit 0x100 set on wheel 0, velX, velY and lineStep each lose (delta*19>>16)/65536 of
       // their value, which is zero for delta under 3450. Everything below then uses a quarter of
       // delta.
       if ((children[0].deltaCount & 0x100) != 0)
        {
          int friction = 65536 - (delta * 19 >> 16);
          velX = friction * velX >> 16;
          velY = friction * velY >> 16;
          lineStep = friction * lineStep >> 16;
          delta >>= 2;
        }
       // One direction is held by bit 4 or 0x100000, the other by bit 8 or 0x400000. With one
       // held, angularVelocity relaxes towards -16384 or +16384; with none held it relaxes towards
       // zero. Each step keeps cosInterpFine(-delta*600)/65536 of the remaining gap.
       if (dirty)
       {
        if ((world.eventFlags & 4) != 4 && (world.eventFlags & 0x100000) != 0x100000
          || (world.eventFlags & 8) != 8 && (world.eventFlags & 0x400000) != 0x400000)
        {
         if ((world.eventFlags & 8) != 8 && (world.eventFlags & 0x400000) != 0x400000)
         {
          if ((world.eventFlags & 4) != 4 && (world.eventFlags & 0x100000) != 0x100000)
          {
           angularVelocity = angularVelocity * cosInterpFine(-delta * 600) >> 16;
          }
          else
          {
           int pending = world.pendingAction;
           angularVelocity = -16384 + ((angularVelocity + 16384) * cosInterpFine(-delta * 600) >> 16);
          }
         }
         else
         {
          int pending = world.pendingAction;
          angularVelocity = 16384 + ((angularVelocity - 16384) * cosInterpFine(-delta * 600) >> 16);
         }
        }
        else
        {
         // both steering directions held: settle back to straight
         angularVelocity = angularVelocity * cosInterpFine(-delta * 600) >> 16;
        }
       }
       // too slow to steer
       if ((velX >> 8) * (velX >> 8) + (velY >> 8) * (velY >> 8) < 2)
       {
        boostActive = false;
        return;
       }
       // Travel direction from the negated velocity, as a 24-bit angle.
       int nTangentMov = -velX << 16;
       int nTangentPerp = -velY << 16;
       int carAngle = fixedDivide(nTangentMov, nTangentPerp) & 0xffffff;
       int facing = heading & 0xffffff;
       // Facing minus travel direction, wrapped into plus or minus 0x800000, which is half a turn.
       int angleDiff = facing - carAngle;
       if (angleDiff <= 8388608)
       {
        if (angleDiff < -8388608)
         angleDiff += 0x1000000;
       }
       else
       {
        angleDiff -= 0x1000000;
       }
       // Sliding more than 0x600000, three eighths of a turn, off the travel direction ends the
       // boost.
       if (Math.abs(angleDiff) > 6291456)
        boostActive = false;
       // accelMov grows with |angleDiff|. Below 229376 it uses sinInterp on a scaled angle. Above
       // that it uses sinFixed on (|angleDiff| - 229376) times 1080/65536, capped at 32768. The
       // two signs of angleDiff give mirrored results.
       int accelMov;
       if (angleDiff <= 0)
       {
        int absDiff = -angleDiff;
        int negMov;
        if (absDiff >= 229376)
        {
         int clamped = (absDiff - 229376 >> 8) * 1080 >> 8;
         if (clamped > 32768)
          clamped = 32768;
         negMov = -sinFixed(clamped) >> 1;
        }
        else
        {
         negMov = -sinInterp((absDiff >> 8) * 4681 >> 8) >> 1;
        }
        accelMov = -negMov;
       }
       else if (angleDiff >= 229376)
       {
        int clamped = (angleDiff - 229376 >> 8) * 1080 >> 8;
        if (clamped > 32768)
         clamped = 32768;
        accelMov = -sinFixed(clamped) >> 1;
       }
       else
       {
        accelMov = -sinInterp((angleDiff >> 8) * 4681 >> 8) >> 1;
       }
       // abs = 16384 corresponds to angleDiff 0x100000, a sixteenth of a turn. The cubic's
       // coefficients 5808 - 15808 + 18192 sum to 8192, the value the linear branch starts from,
       // so the two pieces meet there.
       int abs = Math.abs(angleDiff) >> 6;
       int slip;
       if (abs <= 16384)
       {
        int sq = abs * abs >> 14;
        slip = mulFixed(mulFixed(5808, abs), sq) + mulFixed(-15808, sq) + mulFixed(18192, abs);
       }
       else
       {
        slip = 8192 + mulFixed(4000, abs - 16384);
       }
       // nSpeed is this step's turn: slip times delta times grip, signed like angleDiff. turn and
       // accelMov are reduced by bumpTimer, so both are zero right after a hit and halved at 128.
       int nSpeed = slip * delta * accel >> 16;
       if (angleDiff < 0)
        nSpeed = -nSpeed;
       int turn = nSpeed * (256 - bumpTimer) >> 8;
       accelMov = accelMov * (256 - bumpTimer) >> 8;
       // In automatic steering, the first offset uses targetAngle as it was before updateTarget
       // runs, and the second uses the updated one. Each offset is unwrapped by one 0x10000 turn.
       // The result is (first offset plus approachY plus twice the heading offset) divided by
       // four.
       if (!dirty)
       {
        int angularMovDiff = carAngle >> 8;
        int current = targetAngle;
        int diff = targetAngle - angularMovDiff;
        if (diff <= 32768)
        {
         if (diff < -32768)
          current += 0x10000;
        }
        else
        {
         current -= 0x10000;
        }
        scratch[2] = 0;
        updateTarget(delta);
        int end = current + approachY(delta, scratch[2]) - angularMovDiff;
        heading &= 0xffffff;
        int current2 = targetAngle;
        int end2 = targetAngle - (heading >> 8);
        if (end2 <= 32768)
        {
         if (end2 < -32768)
          current2 += 0x10000;
        }
        else
        {
         current2 -= 0x10000;
        }
        end = end + (current2 - (heading >> 8) << 1) >> 2;
        switch (delay)
        {
         case 3:
         end <<= 1;
         break;
         default:
         break;
        }
        // accelY moves towards force by subtracting it, scaling and adding it back. For example,
        // accelY 1000, force 200 and factor 32768 give 600.
        int force = 0 + end;
        accelY -= force;
        int temp = force;
        accelY = accelY * cosInterpFine(-delta * 400) >> 16;
        accelY += temp;
       }
       else if (!world.autoSteer)
       {
        // The manual side force comes from the turn per unit delta, the slide term and a counter
        // term against angularVelocity. Unless bit 1 or 0x40000 is set, it is scaled by
        // boostMesh/4096 below 4096, so boostMesh 2048 halves it.
        int sideForce = (turn << 8) / delta + (accelMov * 25 >> 8) - (angularVelocity * 12 >> 6);
        int dampFactor = boostMesh;
        if ((world.eventFlags & 1) != 1 && (world.eventFlags & 0x40000) != 262144 && dampFactor < 4096)
        {
         sideForce = sideForce * dampFactor >> 12;
        }
        accelY -= sideForce;
        accelY = accelY * cosInterpFine(-delta * 550) >> 16;
        accelY += sideForce;
       }
       else
       {
        // The auto-steer path recomputes the wrapped angle, leads it by angularVelocity*650 and
        // relaxes accelY towards the correction. The decay argument shrinks with bumpTimer and is
        // zero at 256.
        int angDiff2 = facing - carAngle;
        if (angDiff2 <= 8388608)
        {
         if (angDiff2 < -8388608)
          angDiff2 += 16777216;
        }
        else
        {
         angDiff2 -= 16777216;
        }
        angDiff2 = (-(angDiff2 + angularVelocity * 650) >> 8) * 30 >> 8;
        accelY -= angDiff2;
        int temp = angDiff2;
        int dampFactor = -delta * (350 * (256 - bumpTimer) >> 8);
        accelY = accelY * cosInterpFine(dampFactor) >> 16;
        accelY += temp;
       }
       // Braking happens only on the input path with bit 2 or 0x1000000. Velocity drops along endY
       // and colorIndex by delta*(4+boostLevel)/16384.
       if (dirty && ((world.eventFlags & 2) == 2 || (world.eventFlags & 0x1000000) == 16777216))
       {
        int dampFactor = delta * (4 + boostLevel);
        velX -= endY * dampFactor >> 14;
        velY -= colorIndex * dampFactor >> 14;
       }
       else
       {
        // value and value2 give the travel direction at 14 fractional bits, and forward is the
        // velocity projected onto it.
        int value = -sinInterp(carAngle >> 8);
        int value2 = -sinFixed(carAngle >> 8);
        int forward = value * velX + value2 * velY >> 14;
        boostMesh = forward;
        int limit = speedLimit;
        if (!dirty)
         limit = computeSpeed(delta);
        // The target speed drops with slip. For example, limit 10000 with angleDiff>>8 at 16384, a
        // quarter turn, takes off 8984, giving 1016 before flashTimer. The result is then kept
        // within 1000 to 16000.
        int target = limit - (Math.abs(angleDiff >> 8) * (limit * 230 >> 8) >> 14) - (flashTimer << 1);
        if (target >= 1000)
        {
         if (target > 16000)
          target = 16000;
        }
        else
        {
         target = 1000;
        }
        // Below target, forward speed is blended towards it and both components are scaled by
        // newSpeed/forward, which keeps the direction. At or above target, forward speed falls by
        // about 2*delta.
        if (forward < target)
        {
         int newSpeed = target + (cosInterpFine(-delta * accelRate) * (forward - target) >> 16);
         velX = newSpeed * velX / forward;
         velY = newSpeed * velY / forward;
        }
        else
        {
         int twice = delta << 1;
         velX -= twice * value >> 14;
         velY -= value2 * twice >> 14;
        }
       }
       // rotate the velocity by the steering turn
       int rot = nSpeed * (256 - bumpTimer) >> 8;
       int oldVelX = velX;
       velX = velX * sinFixed(rot) + velY * sinInterp(rot) >> 14;
       velY = -oldVelX * sinInterp(rot) + velY * sinFixed(rot) >> 14;
    }


    /**
     * Advances the body by dt. It moves by velocity, places the wheels and pushes the body back
     * out of obstacles, sets height by a spring or free fall, updates pitch and roll from wheel
     * depths, and on the input path probes for walls between wheel pairs. turnForce scales the
     * push-backs and the ground-rise term.
     */
    public void updatePhysics(int dt, int turnForce)
    {
        if (finished)
            return;
        // Transform.get fills a row-major 4x4, so element 5 is row 1, column 1.
        transform.get(world.floatArray);
        for (int i = 0; i < 16; i++)
            fixedMatrix[i] = (int) (world.floatArray[i] * 65536.0F);
        int k = 70;
        int a = fixedMatrix[8];
        int b = -fixedMatrix[10];
        int c = -fixedMatrix[6];
        int d = fixedMatrix[0];
        int e = -fixedMatrix[2];
        int f = fixedMatrix[4];
        // fixedMatrix[5]>>16 is -1 for any value from -65536 to -1, so a tilted-over body gets k =
        // 70 + 350 = 420.
        if (fixedMatrix[5] < 0)
            k = 70 + (fixedMatrix[5] >> 16) * -350;
        int count = 0;
        int y2 = 0;
        // Predicted position; it is recomputed after each wheel so later wheels see earlier
        // push-backs.
        int tx = posX + (velX * dt >> 10);
        int tz = posZ + (velY * dt >> 10);
        int y1 = 0;
        int groundSum = 0;
        int contacts = 0;
        int y0 = 0;
        // one pass per wheel
        for (int i = 0; i < 4; i++)
        {
            bestCosts[0] = y0;
            bestCosts[1] = y1;
            bestCosts[2] = y2;
            int cx;
            int cy;
            int cz;
            // Wheels 0 and 1 sit at +groundLevel and wheels 2 and 3 at -groundLevel. Even wheels
            // sit at +halfWidth and odd wheels at -halfWidth, along the matrix axes.
            switch (i)
            {
                case 0:
                cx = a * groundLevel + d * halfWidth >> 16;
                cy = b * groundLevel + e * halfWidth >> 16;
                cz = c * groundLevel + f * halfWidth >> 16;
                break;
                case 1:
                cx = a * groundLevel + d * -halfWidth >> 16;
                cy = b * groundLevel + e * -halfWidth >> 16;
                cz = c * groundLevel + f * -halfWidth >> 16;
                break;
                case 2:
                cx = a * -groundLevel + d * halfWidth >> 16;
                cy = b * -groundLevel + e * halfWidth >> 16;
                cz = c * -groundLevel + f * halfWidth >> 16;
                break;
                default:
                cx = a * -groundLevel + d * -halfWidth >> 16;
                cy = b * -groundLevel + e * -halfWidth >> 16;
                cz = c * -groundLevel + f * -halfWidth >> 16;
                break;
            }
            // Wheel height is the body height less k, plus the corner offset and this step's
            // vertical motion.
            int y3 = cz + (cameraX - k) + (lineStep * dt >> 10);
            bestCosts[0] = cx;
            bestCosts[1] = cy;
            bestCosts[2] = y3;
            y0 = bestCosts[0];
            y1 = bestCosts[1];
            y2 = bestCosts[2];
            wheelDepths[i] = 0;
            int wx = tx + y0;
            int wz = tz + y1;
            // After placing, the code skips wheels whose carType is -1. It reads posX>>8 as the
            // height the wheel must stay above, and angularVelocity and count2 as the placed
            // position.
            world.animHolder.placeAt(wx << 8, -wz << 8, children[i]);
            if (children[i].carType != -1)
            {
                int waterLevel = children[i].posX >> 8;
                // A wheel below that height counts as touching and records its depth. Surfaces
                // with any bit of 0xe000 set raise that height by 40.
                if (y2 < waterLevel)
                {
                    count++;
                    if ((children[i].attachedTo & 0xe000) != 0)
                        waterLevel += 40;
                    wheelDepths[i] = waterLevel - y2;
                    short surface = children[i].attachedTo;
                    if (0 != 0)
                    {
                        wheelDepths[i] += sinInterp((posX + posZ) * 1000 + 67108864 >> 8 << 6) >> 14;
                    }
                }
                groundSum += waterLevel;
                // y4 and y5 are the gap between the requested and placed position, scaled by
                // turnForce/256 after dropping 6 bits. Subtracting them pushes the car back out.
                // contacts counts every placed wheel, touching or not.
                int y4 = ((wx << 8) - children[i].angularVelocity >> 6) * turnForce >> 8;
                int y5 = ((wz << 8) + children[i].count2 >> 6) * turnForce >> 8;
                velX -= y4;
                velY -= y5;
                contacts++;
                if (y4 != 0 || y5 != 0)
                {
                    // On the input path, a squared push d cuts grip to 1 - d/220, kept within 0.25
                    // to 0.9; d = 110 halves the velocity. accelY is nudged by 500 up to plus or
                    // minus 2000, with its direction set by active and by whether pauses is
                    // positive.
                    int distanceSq2 = y4 * y4 + y5 * y5 >> 16;
                    if (dirty)
                    {
                        float grip = 1.0F - distanceSq2 / 220.0F;
                        if (!(grip < 0.25F))
                        {
                            if (grip > 0.9F)
                                grip = 0.9F;
                        }
                        else
                        {
                            grip = 0.25F;
                        }
                        velX = (int) (velX * grip);
                        velY = (int) (velY * grip);
                        if (pauses <= 0)
                        {
                            if (active)
                            {
                                if (accelY > -2000)
                                    accelY -= 500;
                            }
                            else if (accelY < 2000)
                            {
                                accelY += 500;
                            }
                        }
                        else if (active)
                        {
                            if (accelY < 2000)
                                accelY += 500;
                        }
                        else if (accelY > -2000)
                        {
                            accelY -= 500;
                        }
                    }
                    // Pushes with d above 30 go to addProgress as d<<7.
                    if (distanceSq2 > 30)
                    {
                        addProgress(distanceSq2 << 7, null);
                    }
                }
                // mainF is the cross product of the wheel offset (y0, y1) and the push (y4, y5).
                // Wheels 2 and 3 keep an eighth of it.
                int mainF = (y5 * y0 - y4 * y1) * 30 >> 14;
                if (i >= 2)
                    mainF >>= 3;
                int featSet = mainF + accelY;
                // A push with nonzero featSet sets bumpTimer to 256. If accelY is smaller than
                // featSet on featSet's side, it is raised to featSet.
                if ((y4 | y5) != 0)
                {
                    int hit = 0;
                    if (featSet <= 0)
                    {
                        if (featSet < 0)
                        {
                            bumpTimer = 256;
                            hit = 1;
                            if (contactCount >= 0 && accelY > featSet)
                                accelY = featSet;
                        }
                    }
                    else
                    {
                        hit = 1;
                        bumpTimer = 256;
                        if (contactCount >= 0 && accelY < featSet)
                            accelY = featSet;
                    }
                    if (0 != 0 && hit != 0)
                    {
                        coinCount = 0;
                        driftScore = 0;
                        int res = world.pendingAction;
                    }
                }
            }
            tx = posX + (velX * dt >> 10);
            tz = posZ + (velY * dt >> 10);
        }
        // lastGroundTime marks the last step with a touching wheel on the input path.
        if (dirty && count > 0)
            lastGroundTime = world.elapsedTime;
        if (count > 0)
        {
            comboCount += dt;
            if (comboCount > 100000)
                comboCount = 100000;
        }
        else
        {
            comboCount = 0;
        }
        posX = tx;
        posZ = tz;
        // Breaking out after a roof respawn skips the rest of this block, including the contact
        // bookkeeping.
        settle:
        {
            if (0 == 0)
            {
                // If any wheel was not placed, height and vertical speed stay unchanged this step.
                if (contacts == 4)
                {
                    groundSum >>= 2;
                    int clearance = 16;
                    // A vertical part below 32768 takes this branch. Clearance goes negative,
                    // velocity keeps 92% per step, and on the input path flags clear while
                    // world.checkpoint sums dt. Above 500 the car respawns at the checkpoint.
                    if (fixedMatrix[5] < 32768)
                    {
                        // lying on its roof
                        clearance = -200;
                        velX = (int) (velX * 0.92F);
                        velY = (int) (velY * 0.92F);
                        if (dirty)
                        {
                            world.eventFlags = 0;
                            int res = world.pendingAction;
                            GameCanvas canvas = world;
                            world.checkpoint += dt;
                            if (world.checkpoint > 500)
                            {
                                accelZ = 0;
                                drag = 0;
                                accelX = 0;
                                holdTimer = 0;
                                world.checkpoint = 0;
                                posX = data[checkpointIndex * 5] << 4;
                                posZ = data[checkpointIndex * 5 + 1] << 4;
                                initLevel(checkpointIndex);
                                break settle;
                            }
                        }
                    }
                    else if (dirty)
                    {
                        world.checkpoint = 0;
                    }
                    // The spring needs all four wheels placed in this step and the last, plus one
                    // touching. rise is the change in average ground height scaled by
                    // turnForce/64, and it is stored in flashTimer.
                    if (blinkTimer == 4 && count > 0)
                    {
                        // suspension spring towards the ground level
                        int rise = (groundSum - baseY) * turnForce >> 6;
                        flashTimer = rise;
                        int relVel = lineStep - rise << 8 << 8;
                        int rest = groundSum - 8;
                        int offset = cameraX - rest << 8;
                        // The spring is solved in closed form. It uses the offset from a rest
                        // height 8 below ground and an impulse from the velocity relative to rise,
                        // multiplied by decay and by the sinFixed/sinInterp pair at phase
                        // 80000*dt/1024. decayArg is floored at -1040384.
                        int impulse = (relVel + offset * 78) / 1963;
                        int decayArg = dt * -20000 >> 2;
                        if (decayArg < -1040384)
                            decayArg = -1040384;
                        int decay = cosInterpFine(decayArg);
                        int phase = 80000 * dt >> 10;
                        int cos = sinFixed(phase);
                        int sin = sinInterp(phase);
                        int disp = decay * (offset * cos + impulse * sin >> 16) >> 14;
                        int newVel = (disp * -78 + (1963 * decay >> 12) * (-offset * sin + impulse * cos >> 18) >> 8 >> 8) + rise;
                        int newHeight = (disp >> 8) + rest;
                        int freeFall = cameraX + (lineStep * dt >> 10) - (5000 * dt * dt >> 20);
                        // The spring may not pull the body down faster than free fall under
                        // gravity 5000. If it would end lower than the ballistic height, the
                        // ballistic height and velocity are used.
                        if (newHeight >= freeFall)
                        {
                            lineStep = newVel;
                            cameraX = newHeight;
                        }
                        else
                        {
                            cameraX = freeFall;
                            lineStep -= 5000 * dt >> 10;
                        }
                        // Height never drops below groundSum minus clearance; at that floor,
                        // vertical speed is at least rise.
                        if (cameraX < groundSum - clearance)
                        {
                            cameraX = groundSum - clearance;
                            if (lineStep < rise)
                                lineStep = rise;
                        }
                    }
                    else
                    {
                        // Without the spring this step, the body falls freely, floored the same
                        // way.
                        cameraX += (lineStep * dt >> 10) - (5000 * dt * dt >> 20);
                        lineStep -= 5000 * dt >> 10;
                        if (cameraX < groundSum - clearance)
                            cameraX = groundSum - clearance;
                    }
                }
                // These are saved for the next calls: blinkTimer and baseY feed the spring, and
                // contactCount gates updateHandling.
                blinkTimer = contacts;
                baseY = groundSum;
                contactCount = count;
                // Pitch (accelZ) comes from wheels 0 and 1 against 2 and 3, and roll (accelX) from
                // wheels 0 and 2 against 1 and 3. Signs depend on whether |drag| and |holdTimer|
                // exceed 2097152. For example, depths 8, 8, 0, 0 with dt 16 add 64 to accelZ.
                if (Math.abs(drag) <= 2097152)
                {
                    accelZ += (wheelDepths[0] - wheelDepths[2] + (wheelDepths[1] - wheelDepths[3])) * dt >> 2;
                    if (Math.abs(holdTimer) <= 2097152)
                        accelX += (wheelDepths[0] - wheelDepths[1] + (wheelDepths[2] - wheelDepths[3])) * dt >> 1;
                    else
                        accelX -= (wheelDepths[0] - wheelDepths[1] + (wheelDepths[2] - wheelDepths[3])) * dt >> 1;
                }
                else
                {
                    accelZ -= (wheelDepths[0] - wheelDepths[2] + (wheelDepths[1] - wheelDepths[3])) * dt >> 2;
                    if (Math.abs(holdTimer) >= 2097152)
                        accelX += (wheelDepths[0] - wheelDepths[1] + (wheelDepths[2] - wheelDepths[3])) * dt >> 1;
                    else
                        accelX -= (wheelDepths[0] - wheelDepths[1] + (wheelDepths[2] - wheelDepths[3])) * dt >> 1;
                }
                // Upright and airborne gives a slow decay and a clamp of plus or minus 3000.
                // Upright and touching gives a faster decay. Otherwise the decay grows with the
                // number of touching wheels.
                if (fixedMatrix[5] > 0)
                {
                    if (comboCount <= 0)
                    {
                        accelZ = accelZ * cosInterp(-dt << 1) >> 16;
                        accelX = accelX * cosInterp(-dt << 1) >> 16;
                        if (accelX <= 3000)
                        {
                            if (accelX < -3000)
                                accelX = -3000;
                        }
                        else
                        {
                            accelX = 3000;
                        }
                        if (accelZ <= 3000)
                        {
                            if (accelZ < -3000)
                                accelZ = -3000;
                        }
                        else
                        {
                            accelZ = 3000;
                        }
                    }
                    else
                    {
                        accelZ = accelZ * cosInterp(-dt * 40) >> 16;
                        accelX = accelX * cosInterp(-dt * 30) >> 16;
                    }
                }
                else
                {
                    accelZ = accelZ * cosInterp(-dt * 20 * count) >> 16;
                    accelX = accelX * cosInterp(-dt * 10 * count) >> 16;
                }
            }
        }
        applyTransform();
        if (dirty)
        {
            // probe between wheel pairs for walls in the way
            int dirX = -sinInterp(heading >> 8);
            int dirZ = -sinFixed(heading >> 8);
            int negDirX = -dirX;
            headActor.angularVelocity = children[0].angularVelocity;
            headActor.count2 = children[0].count2;
            headActor.posX = children[0].posX;
            headActor.carType = children[0].carType;
            world.animHolder.placeAt(children[1].angularVelocity, children[1].count2, headActor);
            int blocked = 0;
            if (headActor.angularVelocity != children[1].angularVelocity || headActor.count2 != children[1].count2)
            {
                velX -= dirX * 10 * dt >> 14;
                velY -= dirZ * 10 * dt >> 14;
                blocked = 1;
            }
            headActor.angularVelocity = children[2].angularVelocity;
            headActor.count2 = children[2].count2;
            headActor.posX = children[2].posX;
            headActor.carType = children[2].carType;
            world.animHolder.placeAt(children[3].angularVelocity, children[3].count2, headActor);
            if (headActor.angularVelocity != children[3].angularVelocity || headActor.count2 != children[3].count2)
            {
                velX += dirX * 10 * dt >> 14;
                blocked |= 2;
                velY += dirZ * 10 * dt >> 14;
            }
            headActor.angularVelocity = children[0].angularVelocity;
            headActor.count2 = children[0].count2;
            headActor.posX = children[0].posX;
            headActor.carType = children[0].carType;
            world.animHolder.placeAt(children[2].angularVelocity, children[2].count2, headActor);
            if (headActor.angularVelocity != children[2].angularVelocity || headActor.count2 != children[2].count2)
            {
                velX += dirZ * 10 * dt >> 14;
                blocked |= 4;
                velY += negDirX * 10 * dt >> 14;
            }
            headActor.angularVelocity = children[1].angularVelocity;
            headActor.count2 = children[1].count2;
            headActor.posX = children[1].posX;
            headActor.carType = children[1].carType;
            world.animHolder.placeAt(children[3].angularVelocity, children[3].count2, headActor);
            if (headActor.angularVelocity != children[3].angularVelocity || headActor.count2 != children[3].count2)
            {
                blocked |= 8;
                velX -= dirZ * 10 * dt >> 14;
                velY -= negDirX * 10 * dt >> 14;
            }
            // world.stallTime resets when no probe is blocked and otherwise grows by dt.
            if (blocked == 0)
            {
                world.stallTime = 0;
                return;
            }
            world.stallTime += dt;
            // stuck for too long: respawn at the checkpoint
            if (world.stallTime > 500)
            {
                // This respawn also restores heading from the checkpoint's third short, and it
                // leaves stallTime and the tilt fields unchanged.
                posX = data[checkpointIndex * 5] << 4;
                posZ = data[checkpointIndex * 5 + 1] << 4;
                heading = data[checkpointIndex * 5 + 2] << 4;
                initLevel(checkpointIndex);
            }
        }
    }

}
