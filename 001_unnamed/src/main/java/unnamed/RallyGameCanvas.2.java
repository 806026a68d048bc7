/*
 * Runs a rally game's per-frame camera and HUD on an M3G Transform. loadTrack reads packed node
 * tables into short arrays with five shorts per node. updateCameraTarget copies the lead car's
 * position into cameraX/cameraZ/cameraY2 and eases the yaw in timeLast toward the car's direction
 * of travel; updateRaceView then reads those fields to build the camera transform. updateRaceView
 * picks an intro, rear, fixed or chase view, and in mode 4 passes the work to updateCamera. Angles
 * are 24-bit integers where 16777216 is a full turn, and 2.1457672e-05 (360/16777216) turns them
 * into degrees for postRotate.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Transform;

public final class RallyGameCanvas extends Canvas implements Runnable {
  // fixed point (8 fractional bits) to float
  private static final float W = 0.00390625F;

  public static float fadeLevel = 0.0F;
  public boolean loaded;
  public long startTime;
  public boolean running;
  public int screenWidth;
  public int screenHeight;
  public boolean frozen;
  public boolean finished;
  public boolean unlock;
  public boolean credits;
  public int ammoCount;
  public int camX;
  public int camY;
  public int camZ;
  public int camPitch;
  public int camYaw;
  public int anchorX;
  public int penSum;
  public int pageIndex;
  public int camTilt;
  public int lastCamTimeAbs;
  public int sinTime2;
  public int cycleMode;
  public CompositingMode compositingMode;
  public int segmentLength;
  public int mode;
  public int frameCount;
  /**
   * Camera pitch in 24-bit angle units; updateCamera aims it at the car and updateRaceView eases
   * it toward a target.
   */
  public int loadedCount;
  public int targetSpeed;
  public int baseFrame;
  public int cameraLift;
  public int baseHeight;
  public int rotationIndex;
  public int bonus;
  public int health;
  public int bestTimeIndex;
  public int trackLength;
  public int trackLength2;
  public int averageSpacing;
  /**
   * Five shorts per node, the first two being planar coordinates, which is why every index is node
   * * 5.
   */
  public short[] trackNodes;
  public short[] trackNodes2;
  public int stage;
  public int bonusX;
  public int phaseA;
  public Transform transform;
  public boolean autoMove;
  public boolean cameraFollow;
  public Actor menuNodeBy;
  /**
   * Camera yaw in 24-bit angle units; updateCameraTarget leaves it masked into 0..0xffffff.
   */
  public int timeLast;
  public int cachedCount;
  public Actor labelNode;
  public int cameraX;
  public int cameraZ;
  public int cameraY2;
  public int targetYaw;
  public float cameraDistance2;
  public Actor session;
  public int startTime2;
  public Actor[] gridCars;
  public int extraCount;
  public Actor[] cars;
  public int[] twoDPos;
  public int anmCount1;
  public int[] dist2Frame;
  public int cameraYawOffset;
  public Actor focusCar;
  public int[] spriteSizes;

  /**
   * The node count read at the resource offset sizes the array and is the divisor of the average,
   * so it must be positive. Only the first track's resource is released here.
   */
  private void loadTrack(int track, int secondTrack) {
    int spacingSum = 0;
    int node = 0;
    final int offset = getFrame(track);
    trackLength = readShort(offset);
    final int dataOffset = offset;
    trackNodes = new short[trackLength * 5];
    fillVertexRecords(trackNodes, trackLength, dataOffset);
    final short[] nodes = trackNodes;
    final int count = trackLength;
    // average distance between consecutive nodes
    for (; node < count; node++) {
      if (node + 1 < count) {
        final int next = (node + 1) * 5;
        // Each pass after the last pair adds nothing, so the sum covers count - 1 gaps.
        spacingSum += Actor.approxDistance(nodes[node * 5 + 0] - nodes[next + 0], nodes[node * 5 + 1] - nodes[next + 1]);
      }
    }
    averageSpacing = spacingSum / count;
    assignLayerIndices(trackNodes, trackLength);
    releaseImage(track);
    if (secondTrack != -1) {
      final int offset2 = getFrame(secondTrack);
      trackLength2 = readShort(offset2);
      final int dataOffset2 = offset2;
      trackNodes2 = new short[trackLength2 * 5];
      fillVertexRecords(trackNodes2, trackLength2, dataOffset2);
      assignLayerIndices(trackNodes2, trackLength2);
    }
    final short x0 = trackNodes[0];
    final short y0 = trackNodes[1];
    // Subtraction binds tighter than >>, so the difference is divided by 256 before squaring. A
    // raw difference of two shorts can reach 65535, and the sum of two such squares would overflow
    // an int.
    final int dx = x0 - trackNodes[4] >> 8;
    final int dy = y0 - trackNodes[5] >> 8;
    segmentLength = (int) Actor.sqrt((float) (dx * dx + dy * dy));
  }

  /**
   * Places a camera beside the track eight nodes behind the lead car and aims it at the car. After
   * startTime2 it brakes the lead car and stops cars 1 to 3.
   */
  private void updateCamera() {

    // cars[0].segOff must be at least 8, or the index below is negative.
    final int segOff = cars[0].segOff - 8;

    // cur pos
    final int a2 = cars[0].trackPoints[segOff * 5 + 0] << 4, b2 = cars[0].trackPoints[segOff * 5 + 1] << 4;
    // The point goes in the same << 8, negated-second-axis form the probe calls in updateRaceView
    // use.
    labelNode.findPath(a2 << 8, -b2 << 8, menuNodeBy);
    // fwd vector (next node)
    final int next = (segOff + 1) * 5;
    // The negated forward vector's angle, masked to 24 bits, becomes degrees. For example,
    // 0x400000 gives 90.
    final float e = (Actor.approxAngle(-((cars[0].trackPoints[next + 0] << 4) - a2) << 16,
            -((cars[0].trackPoints[next + 1] << 4) - b2) << 16) & 0xffffff) * 2.1457672e-05F;

    transform.setIdentity();
    // pos
    transform.postTranslate(anchorX * W, pageIndex * W, penSum * W);
    // face fwd
    transform.postRotate(e, 0.0F, 1.0F, 0.0F);
    // Applied after the rotation, so this offset lies in the track-aligned frame: 4.6875 units
    // sideways, about 2.93 up and about 13.67 back.
    transform.postTranslate(1200 * W, 750 * W, -3500 * W);

    final float[] m = new float[16];
    // M3G returns the matrix in row-major order, so elements 3, 7 and 11 hold the translation.
    transform.get(m);
    final float[] referenceToLocalTransform = m;

    // world pos
    final int dx = (int) (referenceToLocalTransform[3] / W);
    final int dy = (int) (referenceToLocalTransform[7] / W);
    final int dz = (int) (referenceToLocalTransform[11] / W);

    // dist vector
    final int xx = cars[0].posX - dx;
    // Cars keep the ground-plane second axis in posY and height in altitude, which is why posY
    // pairs with dz here.
    final int yy = cars[0].posY - dz;
    final int zz = cars[0].altitude - dy << 16;
    // yaw towards the car
    timeLast = (Actor.approxAngle(xx << 16, yy << 16) & 0xffffff) - 8388608;
    // pitch towards the car
    final long yaw2 = Actor.cosFixed(timeLast >> 8) * yy;
    // The ground distance is the offset projected on the yaw direction, with >> 14 dropping the
    // sin/cos scale. Its angle against the height difference, minus a quarter turn (4194304),
    // gives the pitch.
    loadedCount = (Actor.approxAngle((int) (-(long) (Actor.sinFixed(timeLast >> 8) * xx) - yaw2) >> 14 << 16, zz) & 0xffffff) - 4194304;

    transform.setIdentity();
    // pos
    transform.postTranslate(dx * W, dy * W, dz * W);
    transform.postRotate(timeLast * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
    transform.postRotate(-(loadedCount * 2.1457672e-05F), 1.0F, 0.0F, 0.0F);

    if (frameCount - startTime2 > 0) {

      // phaseA gains bit 2 while decayTimer exceeds 400 and is cleared entirely otherwise.
      if (cars[0].decayTimer > 400)
        phaseA |= 2;
      else
        phaseA = 0;

      if (frameCount - startTime2 > 400) {
        int i = 1;

        // The compound assignment casts back to int, so each call cuts speed by about 10% with
        // truncation, for example 9 becoming 8. Small values reach zero.
        cars[0].velX *= 0.9;
        cars[0].componentCount *= 0.9;
        cars[0].gravity *= 0.9;

        // cars must hold at least four entries.
        for (; i < 4; i++) {
          cars[i].velX = 0;
          cars[i].componentCount = 0;
          cars[i].gravity = 0;
        }
      }
    }
  }

  /**
   * Rebuilds the camera transform for the frame. cameraDistance2 is the field of view and is reset
   * to 87 on every call. The branches are bonus 1, bonus 10, the intro while frameCount < 15100,
   * and otherwise the chase view.
   */
  private void updateRaceView() {
    cameraDistance2 = 87.0F;

    // start scene cam
    if (frameCount < 15100) {
      bonus = 0;

      applyTheme();
    }
    // The field of view widens while healTicks counts. For example, 400 ticks add 10 and 2000
    // ticks add 10, and at 3000 the addition is zero.
    if (!autoMove && cars[0].healTicks > 0)
      if (cars[0].healTicks <= 750)
        cameraDistance2 += (cars[0].healTicks) / 40.0F;
      else
        cameraDistance2 += (3000 - cars[0].healTicks) / 100.0F;

    if (cameraFollow)
      setFieldOfView(cameraDistance2);

    // dist fwd
    if (bonus != 1 && bonus != 10 && frameCount > 10100) {

      // Look-ahead grows with distance: 12800 >> 5 = 400, which lies inside the 200..800 clamp.
      // healTicks then shifts it, so 2500 adds 20 and 500 takes away 20.
      targetSpeed = cars[0].distance >> 5;

      if (targetSpeed < 200)
        targetSpeed = 200;
      else if (targetSpeed > 800)
        targetSpeed = 800;

      if (cars[0].healTicks > 0)
        targetSpeed += (cars[0].healTicks - 1500) / 50;

      targetSpeed += baseFrame;
    } else
      targetSpeed = baseFrame;

    // Offsets the view point targetSpeed units ahead along the current yaw. The >> 14 removes the
    // fixed-point scale of sinFixed and cosFixed.
    final int aheadX = Actor.sinFixed(timeLast >> 8) * targetSpeed >> 14, aheadZ = Actor.cosFixed(timeLast >> 8)
            * targetSpeed >> 14;
    // world pos
    transform.setIdentity();
    transform.postTranslate((cameraX + aheadX) * W, (cameraY2 + cameraLift) * W, (cameraZ + aheadZ) * W);

    int freq = baseHeight + cars[0].deltaU;
    int amount = 0;
    // shake
    if (health > 0 && mode != 3) {
      // Each draw is within about ±32767 units, roughly ±0.7 degrees, added to the pitch (freq)
      // and as a small yaw.
      final int noise = ((nextRandom() & 0xffff) - 0x7fff);
      freq += noise;
      amount = 0 + ((nextRandom() & 0xffff) - 0x7fff);
    }

    if (bonus == 1) {
      // Also writes the heading into timeLast, so later frames continue from it.
      final float yaw = (timeLast = cars[0].heading2) * 2.1457672e-05F;
      transform.postRotate(yaw, 0.0F, 1.0F, 0.0F);
      transform.postRotate(freq * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
      transform.postRotate(0 * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
      transform.postRotate(amount * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
    } else if (bonus == 10) {
      // Rear view: half a turn added to targetYaw.
      final float yaw = (targetYaw + 8388608) * 2.1457672e-05F;
      transform.postRotate(yaw, 0.0F, 1.0F, 0.0F);

      // cam tilt
      transform.postRotate(freq * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
      transform.postRotate(0 * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
      transform.postRotate(amount * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
    }
    else if (frameCount < 15100 && !session.ended) {
      // Intro camera. The car is pulled toward node 2 (indices 10 and 11 with stride 5) while the
      // camera moves through timed poses, split at 1500, 6000 and 6500.
      int
              a = cars[0].trackPoints[10] << 4,
              b = cars[0].trackPoints[11] << 4;
      // ammoCount serves as the frame step. interpolate's result is added to the current value, so
      // it acts as an increment toward the target.
      final float t = ammoCount / 1200.0F;

      // Tilts the base pitch by 2097152 units, an eighth of a turn (45 degrees).
      freq -= 2097152;

      if (frameCount >= 1500) {

        if (frameCount >= 1500 && frameCount < 6000) {
          // move towards the view from behind the car
          camX += interpolate(camX, 500, t);
          camY += interpolate(camY, 700, t);
          camZ += interpolate(camZ, -600, t);
          camPitch += interpolate(camPitch, -40, t);
          camYaw += interpolate(camYaw, 130, t);

          // target pos (world)
          cars[0].posX += interpolate(cars[0].posX, a, t);
          cars[0].posY += interpolate(cars[0].posY, b, t);

          transform.setIdentity();

          transform.postTranslate(a * W, cameraY2 * W, b * W);
          transform.postRotate(timeLast * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
          transform.postTranslate(camX * W, camY * W, camZ * W);
          // camYaw is already in degrees. camPitch goes to 24-bit units and back: -40 << 24 / 360
          // gives -1864135, and times 2.1457672e-05 that is -40.0 degrees again.
          transform.postRotate(camYaw, 0.0F, 1.0F, 0.0F);
          transform.postRotate((int) ((camPitch << 24) / 360.0F) * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
          // Degrees to 24-bit units: 90 gives (90 << 16) / 360 = 16384, and << 8 gives 4194304, a
          // quarter turn.
          rotationIndex = (camYaw % 360 << 16) / 360 << 8;
        }
        else if (frameCount >= 6500) {
          final float v94 = (t * 1.654F);

          transform.setIdentity();
          transform.postTranslate(a * W, (cameraY2 + cameraLift) * W, b * W);

          cameraYawOffset += interpolate(cameraYawOffset, -90, v94);
          camTilt += interpolate(camTilt, 0, v94);
          lastCamTimeAbs += interpolate(lastCamTimeAbs, 512, v94);
          sinTime2 += interpolate(sinTime2, 1406, v94);

          camX += interpolate(camX, 0, v94);
          camY += interpolate(camY, 0, v94);
          camZ += interpolate(camZ, 0, v94);

          loadedCount = -486937;
          // The target is the truncated degree value, (int) (-486937 * 2.1457672e-05) = -10.
          camPitch += interpolate(camPitch, (int) (loadedCount * 2.1457672e-05F), v94);

          transform.postRotate(timeLast * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
          transform.postRotate(cameraYawOffset, 0.0F, 1.0F, 0.0F);

          transform.postTranslate(camX * W, camY * W, camZ * W);
          transform.postRotate(camYaw, 0.0F, 1.0F, 0.0F);
          transform.postRotate((int) ((camPitch << 24) / 360.0F) * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);

          // y z
          transform.postTranslate(0.0f, lastCamTimeAbs * W, sinTime2 * W);

          rotationIndex = (cameraYawOffset % 360 << 16) / 360 << 8;
        }
        else {
          // From 6000 to 6500 the camera holds a side pose. Zeroing the offsets means the phase
          // from 6500 eases from zero.
          camX = 900;
          camY = 300;
          camZ = 0;
          camPitch = 0;
          camYaw = 90;

          transform.setIdentity();

          transform.postTranslate(a * W, (cameraY2 + cameraLift) * W, b * W);
          transform.postRotate(timeLast * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
          transform.postTranslate(camX * W, camY * W, camZ * W);
          transform.postRotate(camYaw, 0.0F, 1.0F, 0.0F);
          transform.postRotate((int) ((camPitch << 24) / 360.0F) * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);

          cameraYawOffset = 0;
          camTilt = 0;
          lastCamTimeAbs = 0;
          sinTime2 = 0;
          loadedCount = -486937;
          rotationIndex = (camYaw % 360 << 16) / 360 << 8;
        }
      }
      else {
        camX = -800;
        camY = 1000;
        camZ = 700;
        camPitch = -40;
        camYaw = 230;

        // target pos (world)
        cars[0].posX += interpolate(cars[0].posX, a, t);
        cars[0].posY += interpolate(cars[0].posY, b, t);

        // Keeps the pitch state equal to this pose's pitch, so later easing has no jump.
        loadedCount = freq;

        transform.setIdentity();
        transform.postTranslate(a * W, cameraY2 * W, b * W);
        transform.postRotate(timeLast * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
        transform.postTranslate(camX * W, camY * W, camZ * W);
        transform.postRotate(camYaw, 0.0F, 1.0F, 0.0F);
        transform.postRotate((int) ((camPitch << 24) / 360.0F) * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
        rotationIndex = (camYaw % 360 << 16) / 360 << 8;
      }
      // Keeps the division below away from zero: a step of 30 gives 65536 / 30 = 2184.
      if (ammoCount == 0)
        ammoCount = 30;

      final int res = 65536 / ammoCount;
      cars[0].step(ammoCount, res);
      // Clears the velocity between the two updates so the car is moved only by the interpolation
      // above.
      cars[0].velX = 0;
      cars[0].componentCount = 0;
      cars[0].simulate(ammoCount, res);
    } else {
      // Chase view. The translation from the look-ahead step is already in the transform, and
      // these rotations follow it.
      camYaw = 0;
      // In mode 5 the yaw spins by the increments that bring bestTimeIndex toward its target. The
      // direction follows the sign of cachedCount, and the result is clamped at the 0..16777215
      // ends.
      if (mode == 5) {
        final float delta = ammoCount / 800.0F;
        final int value = interpolate(bestTimeIndex, 8912896, delta);

        bestTimeIndex += value;
        if (cachedCount >= 0) {
          timeLast -= value;
          if (timeLast < 0)
            timeLast = 16777215;
        } else {
          timeLast += value;
          if (timeLast > 16777215)
            timeLast = 0;
        }
      }

      transform.postRotate(timeLast * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
      transform.postRotate(loadedCount * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
      transform.postRotate(0 * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
      transform.postRotate(amount * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);

      // eye distance, shorter as the field of view widens
      final int distance = (int) ((6.5F - cameraDistance2 / 87.0F) * 256.0F);

      // The probe starts from the state of the car's child 2. If findPath leaves firstEdgeNode at
      // -1, the probe point at camera height stands in.
      menuNodeBy.velX = cars[0].children[2].velX;
      menuNodeBy.heading2 = cars[0].children[2].heading2;
      menuNodeBy.colorGreen = cars[0].children[2].colorGreen;
      menuNodeBy.firstEdgeNode = cars[0].children[2].firstEdgeNode;

      final int sin = Actor.sinFixed(timeLast >> 8);
      final int cos = Actor.cosFixed(timeLast >> 8);
      final int negCos = -cos;

      // left probe point
      final int leftX = cameraX + (sin * distance >> 14) + (negCos * -300 >> 14);
      // The left and right probes differ only in the sign of the 300-unit sideways term.
      final int leftZ = cameraZ + (cos * distance >> 14) + (sin * -300 >> 14);

      labelNode.findPath(leftX << 8, -leftZ << 8, menuNodeBy);
      if (menuNodeBy.firstEdgeNode == -1) {
        menuNodeBy.velX = leftX << 8;
        menuNodeBy.heading2 = -leftZ << 8;
        menuNodeBy.colorGreen = cameraY2 << 8;
      }

      // The found point's distance along the view direction. The nearer of the two probes becomes
      // d.
      final int dist5 = ((menuNodeBy.velX >> 8) - cameraX) * sin + ((-menuNodeBy.heading2 >> 8) - cameraZ) * cos >> 14;
      final int right = menuNodeBy.colorGreen;

      menuNodeBy.velX = cars[0].children[3].velX;
      menuNodeBy.heading2 = cars[0].children[3].heading2;
      menuNodeBy.colorGreen = cars[0].children[3].colorGreen;
      menuNodeBy.firstEdgeNode = cars[0].children[3].firstEdgeNode;

      // right probe point
      final int rightX = cameraX + (sin * distance >> 14) - (negCos * -300 >> 14);
      final int rightZ = cameraZ + (cos * distance >> 14) - (sin * -300 >> 14);

      labelNode.findPath(rightX << 8, -rightZ << 8, menuNodeBy);
      if (menuNodeBy.firstEdgeNode == -1) {
        menuNodeBy.velX = rightX << 8;
        menuNodeBy.heading2 = -rightZ << 8;
        menuNodeBy.colorGreen = cameraY2 << 8;
      }
      final int dist9 = ((menuNodeBy.velX >> 8) - cameraX) * sin + ((-menuNodeBy.heading2 >> 8) - cameraZ) * cos >> 14;
      final int d = dist5 > dist9 ? dist9 : dist5;

      // Shifting by 9 averages the two probe heights and drops their 8 fractional bits together.
      final int walla = right + menuNodeBy.colorGreen >> 9;
      final int t00 = baseHeight;
      int def;
      // Without contact the pitch target is baseHeight + deltaU. With contact, the slope angle to
      // the probe height tilts it.
      if (cars[0].contactStrength < 1)
        def = t00 + cars[0].deltaU;
      else {
        final int a = Actor.approxAngle(walla - cameraY2 << 8, d << 8);
        def = t00 - a;
      }
      // ease the pitch towards its target
      loadedCount -= def;
      // The gap to def is scaled by expFixed(...) / 65536, so a larger step shrinks it more.
      loadedCount = (int) ((long) loadedCount * Actor.expFixed(-ammoCount * 100) >> 16);
      loadedCount += def;

      // Since W * 256 * W is 1/256, d moves the eye in whole units along z, plus 2 up.
      transform.postTranslate(0.0F, 2.0F, d * W * 256.0F * W);

      // updateCamera rebuilds the transform from identity, so this branch's rotations are
      // replaced.
      if (bonusX == 0 && mode == 4) {
        updateCamera();
        return;
      }
    }
  }

  // cars processing
  private void updateCameraTarget(int marker) {
    // When session.active2 and ended are both set, cameraX keeps its last value and only the other
    // two axes follow the car.
    if (cameraFollow) {
      if (session.active2 && session.ended) {
        cameraZ = cars[0].posY;
        cameraY2 = cars[0].altitude;
      } else {
        cameraX = cars[0].posX;
        cameraZ = cars[0].posY;
        cameraY2 = cars[0].altitude;
      }

      if (!autoMove) {
        targetYaw = cars[0].heading2;

        if (mode == 4)
          targetYaw = timeLast + 0x100000;

        // The camera aims along the velocity vector. A stationary car falls back to its heading.
        if (cars[0].velX == 0 && cars[0].componentCount == 0)
          targetYaw = cars[0].heading2;
        else
          targetYaw = Actor.approxAngle(-cars[0].velX << 16, -cars[0].componentCount << 16) & 0xffffff;
        targetYaw &= 0xffffff;

        timeLast &= 0xffffff;
        // take the shorter way round
        if (timeLast - targetYaw > 8388608)
          timeLast -= (16777216);
        else if (timeLast - targetYaw < -8388608)
          timeLast += (16777216);

        if (frameCount >= 15100) {
          timeLast -= (targetYaw);
          // The squared speed (>> 16, times 80) caps the turn rate, so a slow car barely swings
          // the camera.
          final int r2 = ((cars[0].velX * cars[0].velX + cars[0].componentCount
                  * cars[0].componentCount) >> 16)
                  * 80;
          int rate;

          if (cars[0].airborne2)
            rate = 1250;
          else if (cars[0].blockDistance <= 0)
            rate = 10000;
          else if (cars[0].blockDistance < 256) {
            // Blends between 10000 and 1250 as blockDistance goes from 0 to 256. For example, 128
            // gives 1250 + 4375 = 5625.
            final int coef = 1250 + (8750 * (256 - cars[0].blockDistance) >> 8);

            rate = coef;
          } else
            rate = 1250;
          if (r2 < rate)
            rate = r2;

          // The gap shrinks by marker * rate per call and is clamped so it never overshoots to the
          // other side.
          if (timeLast > 0) {
            timeLast -= (marker * rate);

            if (timeLast < 0)
              timeLast = 0;
          } else if (timeLast < 0) {
            timeLast += (marker * rate);

            if (timeLast > 0)
              timeLast = 0;
          }
          timeLast += (targetYaw);
        } else
          timeLast = targetYaw = gridCars[0].heading2;

        timeLast &= 0xffffff;
      }
    }
  }

  // sub HUD
  private void drawTrackMarkers() {
    // Hidden while the lead car is stopped on the ground.
    if (!cars[0].stopped || cars[0].airborne2) {
      // sprite 77 size, packed into the low and high halves
      final short x = (short) ((spriteSizes[77] & 0xffff));
      final short y = (short) ((spriteSizes[77] & 0xffff0000) >> 16);

      // The high half of the size centres the sprite horizontally, and the low half is used as a
      // vertical offset below.
      final int x1 = (screenWidth >> 1) - (y >> 1);

      final int y3 = ((short) ((spriteSizes[57] & 0xffff))) + 2 * 4;

      // distance units per pixel
      final int ll = 2048 / (screenWidth >> 1);

      // Passed markers are drawn only while anmCount1 < 300, so with this wrap at 400 they blink.
      if (anmCount1 > 400)
        anmCount1 = 0;

      final int count = extraCount - 1;

      for (int i = count; i > -1; i--) {
        // three ints per marker
        final int i1 = i * 3, i2 = i1 + 2, i3 = i1 + 1;

        // Each marker's third int, shifted down 8, is a signed type: its size picks the frame and
        // its sign picks the side.
        final int x2 = twoDPos[i1], y2 = twoDPos[i3], z2 = twoDPos[i2] >> 8;
        final int dist = ((x2 - cars[0].posX) >> 8) * (x2 - cars[0].posX >> 8)
                + ((y2 - cars[0].posY) >> 8) * (y2 - cars[0].posY >> 8);
        // Squared distance in whole units, so the range is about 45 units.
        if (dist < 2048) {
          int frame = -1;

          // closest distance so far
          if (dist < dist2Frame[i3]) {
            dist2Frame[i3] = dist;
          }

          if (dist2Frame[i2] != 0) {
            // moving away again: passed
            if (dist > dist2Frame[i3])
              dist2Frame[i1 + 0] = 2;
          } else {
            // just came into range
            dist2Frame[i1 + 0] = 1;
            dist2Frame[i3] = 500000000;
          }
          dist2Frame[i2] = 1;

          switch (Math.abs(z2)) {
            case 0:
              frame = 76;
              break;
            case 1:
              frame = 2;
              break;
            case 2:
              frame = 6;
              break;
            case 3:
              frame = 10;
              break;
            case 4:
              frame = 14;
              break;
            default:
              break;
          }

          if (frame != -1) {
            final short up;

            // Only centred markers (z2 == 0) are pushed down by the sprite's low half.
            if (z2 != 0)
              up = 0;
            else
              up = x;

            if (dist2Frame[i1 + 0] != 2) {
              if (z2 >= 0) {
                if (z2 > 0) {
                  // left edge
                  final int xx = x1 - dist / ll;

                  drawFrame(frame, xx, y3 + up);
                } else
                  drawFrame(frame, x1, y3 + up);
              } else {
                // right edge
                final int xx = y + x1 + dist / ll;

                drawFrameMirrored(frame, xx, y3 + up);
              }
            }
            else if (anmCount1 < 300) {
              if (z2 < 0)
                drawFrameMirrored(frame, x1 + y, y3 + up);
              else
                drawFrame(frame, x1, y3 + up);
            }
          }
        }
        else
          dist2Frame[i2] = 0;
      }
    }
  }

}
