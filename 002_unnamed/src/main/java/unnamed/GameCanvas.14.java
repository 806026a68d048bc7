package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class GameCanvas extends Canvas implements Runnable {

  static Graphics graphics;

  // Packed sprite sizes: width in the high 16 bits, height in the low 16 bits.
  protected int[] spriteSizes;

  protected Image[] images;

  protected byte[][] byteTables;

  protected int tick;

  protected String text;

  private int counter;

  private int screenWidth;

  private int screenHeight;

  private TriangleStripArray[] stripArrays;

  private Appearance[] appearances;

  private int[] appearanceIndex;

  private Transform tempTransform;

  private Mesh[] meshes;

  private Camera camera;

  private Transform projectionTransform;

  private Transform transformC;

  private float[] floatValues;

  private Actor smallFont;

  private Actor largeFont;

  private VertexBuffer vertexBuffer;

  private boolean blinking;

  private Mesh[] meshList;

  private int[] boundingBoxes;

  private int boundingBoxCount;

  private int lightAngle;

  private int spawnX;

  private int averageEdgeLength;

  private int frameCount;

  private boolean countdownDone;

  private int randomSeed;

  private int entryCount;

  private short[] entryIds;

  private int[] entryColors;

  private int[] entryDistances;

  private int entryCount2;

  private int[] particleData;

  private int[] particleState;

  private int cameraMode;

  private Actor animExtra;

  private Sprite3D[] sprites;

  private Transform sparkTransform;

  private int messageEnd;

  private int messageIndex;

  private boolean messageHold;

  private int penaltyStart;

  private String bundleName;

  private String[] strings;

  private byte[] extraCounts;

  private byte[] primaryCounts;

  public Graphics3D graphics3D;

  public Actor player;

  int raceTime;
  Transform cameraTransform;
  int bonusCount;
  int frameCounter;
  short[] glyphWidths;
  byte[] flagBytes;
  int targetValue;
  int currentValue;
  Actor activeNode;
  int clipWidth;
  int flags2;
  CompositingMode blendMode;
  int gameState;
  int clock;
  Actor level;
  int kind;
  byte[] trackData;
  byte[] carData;
  byte[] mapData;
  int loadIndex;
  Actor[] cars;
  Actor[] animBundleB;
  Actor[] animBundleC;
  int groupCounter;
  int modeChase;
  int modeRace;
  int codeB;
  int codeC;
  private static float lastDepth = 0.0F;

  private void renderFrame2() {
    int i1 = (short) (spriteSizes[0x107] & 0xFFFF) + 26;
    updateView();
    int i2 = (short) (spriteSizes[0x25] & 0xFFFF) + (short) (spriteSizes[0x3d] & 0xFFFF) + 16;
    setClipRegion(0, i2, screenWidth, screenHeight - i2 - i1);
    short word0 = (short) (spriteSizes[0x6b] >> 16);
    short word1 = (short) (spriteSizes[0x6b] & 0xFFFF);
    int i8 = (short) (spriteSizes[0x25] & 0xFFFF) + (short) (spriteSizes[0x3d] & 0xFFFF) + 16;
    short word3 = (short) (spriteSizes[0x107] & 0xFFFF);
    setClipRegion(0, i8, screenWidth, screenHeight - i8 - word3);

    transformC.set(cameraTransform);
    transformC.transpose();

    camera.getProjection(projectionTransform);
    projectionTransform.postMultiply(transformC);
    projectionTransform.postTranslate(0.0F, 0.0F, -10000F);

    projectionTransform.get(floatValues);

    // A zero w term would make the perspective divide below blow up; the last good depth is reused
    // instead, and it is only remembered when w is nonzero.
    if (floatValues[15] == 0.0F) {
      floatValues[15] = lastDepth;
      floatValues[7] = lastDepth;
    } else {
      lastDepth = floatValues[7];
    }
    int i9 = (short) (spriteSizes[0x25] & 0xFFFF) + (short) (spriteSizes[0x3d] & 0xFFFF) + 16;
    short word2 = (short) (spriteSizes[0x107] & 0xFFFF);
    // Projects a point 10000 units ahead to a screen row: the normalized device y in [-1,1] maps
    // to the clipped 3D viewport height, then the background sprite height is subtracted. For
    // example, with y/w of 0 and a viewport from 40 to 280, the row is 160 minus the sprite height
    // plus twice the bottom bar height.
    int k1 = (int) ((1.0F + -floatValues[7] / floatValues[15]) / 2.0F
            * (screenHeight - i9 - word2) + i9)
        - word1 + word2 + word2;

    // The horizon row is clamped to the range from minus a quarter of the screen height up to one
    // eighth of it, so the background never slides too far.
    if (k1 <= screenHeight >> 3)
    {
      if (k1 < -(screenHeight >> 2))
        k1 = -(screenHeight >> 2);
    }
    else
    {
      k1 = screenHeight >> 3;
    }
    // Scrolls the tiled background with heading; the modulo keeps the offset within one tile
    // width.
    int l1 = ((bonusCount + lightAngle >> 8) * (word0 * 6) >> 16) % word0;
    // Pulls the start left of or onto column zero so that tiling covers the left edge; the next
    // loop then fills until the right edge.
    for (; l1 > 0; l1 -= word0);
    for (; l1 < screenWidth; l1 += word0) {
      drawElement(level.backgroundImage, l1, k1);
    }
    int k9 = (short) (spriteSizes[0x25] & 0xFFFF) + (short) (spriteSizes[0x3d] & 0xFFFF) + 16;
    graphics.setClip(0, k9, screenWidth, screenHeight - k9 - i1);
    try {
      beginRender();

      // Multiplying the seed spreads the wobble phase, so each seed gives a different view
      // direction for segment culling.
      int i = randomSeed * 46603;

      int j4 = Actor.sin(bonusCount + i >> 8) >> 4;
      int j1 = Actor.cos(bonusCount + i >> 8) >> 4;
      // Dot product of the wobble direction with the lead actor's heading; 6553 is about 0.1 in
      // 16.16 fixed point. The sign picks how many track strips behind and ahead of the current
      // segment get drawn.
      int k4 = (j4 * animBundleC[0].dirX >> 4) + (j1 * animBundleC[0].dirZ >> 4);
      int l = stripArrays.length;
      int i3 = animBundleC[0].waypoints[0].segment;
      int k3;
      int l3;
      if (k4 >= -6553) {
        if (k4 > 6553) {
          k3 = i3 - 8;
          l3 = i3 + 16;
        } else {
          k3 = i3 - 28;
          l3 = i3 + 16;
        }
      } else {
        k3 = i3 - 28;
        l3 = i3 + 8;
      }
      // The strip window is clamped to the array bounds, so segments near the start or end of the
      // track stay in range.
      if (k3 < 0)
        k3 = 0;
      if (l3 > l)
        l3 = l;
      for (int j3 = k3; j3 < l3; j3++)
        graphics3D.render(vertexBuffer, stripArrays[j3], appearances[appearanceIndex[j3]], null);

      if (boundingBoxes != null && meshList != null) {
        tempTransform.setIdentity();
        for (int i5 = 0; i5 < boundingBoxCount; i5++) {
          // Each bounding box uses 7 ints; indices 4 to 6 hold centre x, centre z and a radius
          // term, all compared in positions shifted right by 8.
          int i6 = i5 * 7;
          int i15 = boundingBoxes[i6 + 4];
          int i17 = boundingBoxes[i6 + 5];
          int k16 = boundingBoxes[i6 + 6];
          int l14 = cars[0].posX - i15 >> 8;
          int l13 = cars[0].posZ - i17 >> 8;
          // Skips meshes whose squared distance minus the radius term is 65536 or more, that is,
          // farther than roughly 256 units.
          if ((l14 * l14 + l13 * l13) - k16 >= 65536)
            continue;
          graphics3D.render(meshList[i5], tempTransform);
        }
      }
      for (int i7 = 0; i7 < entryCount; i7++) {
        // Entries that are far away, or whose id exceeds the mesh count for this track, are
        // skipped; four ints per entry hold x, z, y and a rotation.
        if (entryDistances[i7] >= 8192 || entryIds[i7] >= (extraCounts[level.trackIndex] + primaryCounts[level.trackIndex]))
          continue;
        int j9x = entryColors[i7 << 2];
        int j2x = entryColors[(i7 << 2) + 1];
        int k8 = entryColors[(i7 << 2) + 2];
        int l8 = entryColors[(i7 << 2) + 3];

        // Id 0 is only drawn while blinking is set, which gives it a flashing look.
        if ((0 == entryIds[i7]) && !blinking) {
          continue;
        }
        sparkTransform.setIdentity();
        // 0.00390625 is 1/256 and converts 24.8 fixed-point positions to float. The rotation scale
        // converts the angle units to degrees.
        sparkTransform.postTranslate(j9x * 0.00390625F, k8 * 0.00390625F, j2x * 0.00390625F);
        sparkTransform.postRotate(l8 * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
        renderMesh(meshes[entryIds[i7]], sparkTransform);
      }

      // Drawing order is reversed when driving the wrong way, so these overlays still go back to
      // front.
      if (!cars[0].wrongWay) {
        for (int k7 = 4; k7 > -1; k7--) {
          animBundleB[k7].draw();
        }
      } else {
        for (int k7 = 0; k7 < 5; k7++) {
          animBundleB[k7].draw();
        }
      }

      switch (level.mode) {
        case 3:
          if (cars[0].checkpoint < groupCounter) {
          }
          break;

        case 4:
          for (int j18 = 0; j18 < groupCounter; j18++) {
          }
          break;

        default:
          break;
      }

      for (int k11 = 1; k11 < level.opponentCount + 1; k11++) {
        int ap1 = cars[k11].spriteIndex;
        if (animBundleC[k11].distance < 25000) {
          int px = animBundleC[k11].posX;
          int py = animBundleC[k11].posY;
          int pz = animBundleC[k11].posZ;
          int dx = px - cars[0].posX;
          int dz = pz - cars[0].posZ;
          int dist3 = Math.abs(dx) + Math.abs(dz) >> 8;
          // Lifts the sprite by the base offset plus a quadratic term in distance, so far
          // opponents sit higher. For example, a distance of 40 gives 400 + 610 added before the
          // 1/256 scale.
          float f11 = (py + (dist3 * dist3 / 4 + 610)) * 0.00390625F;
          tempTransform.setIdentity();
          tempTransform.postTranslate(px * 0.00390625F, f11, pz * 0.00390625F);
          graphics3D.render(sprites[ap1 - 1], tempTransform);
        }
      }
    } finally {
      // The target must be released even if rendering throws; otherwise the next bindTarget fails.
      graphics3D.releaseTarget();
    }
    long l = System.currentTimeMillis();
    setClipRegion(0, 0, screenWidth, screenHeight);
    int k2 = (short) (spriteSizes[0x25] & 0xFFFF) + (short) (spriteSizes[0x3d] & 0xFFFF) + 16;
    fillBox(0, 0, screenWidth, k2, 0);
    if (level.mode == 0) {
      short word6 = (short) (spriteSizes[0x29] >> 16);
      int l9 = 8 + ((short) (spriteSizes[0x29] & 0xFFFF) >> 1);
      int i10 = screenWidth - 8 - word6;
      drawElement(40, i10, 8);
      int j10 = i10 + (word6 >> 1);
      text = new StringBuffer().append("").append(cameraMode).append('/').append(level.opponentCount + 1)
              .toString();
      largeFont.drawText(text, 0, text.length(), j10, l9, 5);
      drawTimer(false);
      short word7 = (short) (spriteSizes[0x21] >> 16);
      word7 >>= 1;
      l9 = 8 + ((short) (spriteSizes[0x21] & 0xFFFF) >> 1);
      text = Integer.toString(raceTime / 1000);
      setClipRegion(0, 0, screenWidth, screenHeight);
      drawElement(32, (screenWidth >> 1) - word7, 8);
      largeFont.setColor(255, 255, 255);
      largeFont.drawTextInWidth(text, 0, text.length(), screenWidth, screenWidth >> 1, l9, 5, 0, -1, -1);
    } else if (level.mode == 7) {
      short word10 = (short) (spriteSizes[57] >> 16);
      short word12 = (short) (spriteSizes[57] & 0xFFFF);
      int i2s = screenWidth - word10 - 8;
      int l2f;
      int i4d;
      // The speed gauge colour goes from green through yellow to red, and flashes black or red for
      // part of each 512-tick cycle above 57600.
      if (cars[0].speed >= 57600 && (tick & 0x1ff) <= 300) {
        if (cars[0].speed < 76800) {
          l2f = 0;
          i4d = 0;
        } else {
          l2f = 0;
          i4d = 255;
        }
      } else if (cars[0].speed > 38400) {
        // speed*217>>15 is about speed/151; at 38400 this gives 254, so green fades out between
        // 38400 and about 77000.
        int j7b = 511 - (cars[0].speed * 217 >> 15);
        int i4dx = 255;
        if (j7b > 255) {
          j7b = 255;
        } else if (j7b < 0) {
          j7b = 0;
        }
        l2f = j7b;
        i4d = i4dx;
      } else {
        int i3t = cars[0].speed * 217 >> 15;
        if (i3t > 255) {
          i3t = 255;
        } else if (i3t < 0) {
          i3t = 0;
        }
        l2f = 255;
        i4d = i3t;
      }
      fillBox(i2s + 3, 8 + 3, word10 - 4 - 2, word12 - 4 - 2, (i4d << 16) | (l2f << 8));
      drawElement(56, i2s, 8);
      drawTimer(false);
    } else if (level.mode == 1 || level.mode == 2 || level.mode == 3) {
      drawTimer(true);
    } else if (level.mode == 4) {
      drawTimer(false);
    } else if (level.mode == 5) {
      drawTimer(false);
    } else if (level.mode == 6) {
      drawTimer(false);
    }
    setClipRegion(0, 0, screenWidth, screenHeight);
    int k2g = (short) (spriteSizes[0x107] & 0xFFFF) + 26;
    fillBox(0, screenHeight - k2g, screenWidth, k2g, 0);
    if (gameState == 1) {
      drawCenteredSprite(44, 0);
    }
    if (level.mode == 0 || level.mode == 7) {
      drawRadar();
      if (cars[0].wrongWay && !cars[0].crashed) {
        if (penaltyStart != 0) {
          // The wrong-way message only appears after 1.5 s of continuous wrong-way driving;
          // penaltyStart of 0 means no timer is running.
          if (clock - penaltyStart > 1500) {
            startMessage(strings[0x150], false);
          }
        } else {
          penaltyStart = clock;
        }
      } else if (penaltyStart > 0) {
        penaltyStart = 0;
      }
    }
    setClipRegion(0, 0, screenWidth, screenHeight);
    // For the first second after the countdown ends at 15100 ms, the start item 0 is shown.
    if (15100 - clock <= 0 && 15100 - clock > -1000) {
      drawItems(0);
    }
    if (clock < 15100) {
      int l2t = level.timeBonus;
      if (0 != 0 && clock < 15100) {
        clock = 15100;
      }
      switch (level.mode) {
        case 4:
          smallFont.drawText("DRIVE BETWEEN", 0, "DRIVE BETWEEN".length(), screenWidth >> 1,
              (screenHeight >> 4) - 14, 1);
          smallFont.drawText("THE CONES", 0, "THE CONES".length(), screenWidth >> 1, screenHeight >> 4,
              1);
          break;

        case 5:
          smallFont.drawText("EVADE THE COPS", 0, "EVADE THE COPS".length(), screenWidth >> 1,
              (screenHeight >> 4) - 7, 1);
          break;

        default:
          break;
      }
      // Seconds left in the countdown map to item index 5 down to 0; a negative remaining time is
      // forced to -1 so that nothing is drawn.
      int l11 = (15100 - clock) / 1000;
      if (15100 - clock < 0) {
        l11 = -1;
      }
      switch (l11) {
        case 0:
          drawItems(5 - l11);
          if (!countdownDone) {
            countdownDone = true;
          }
          break;

        case 1:
          drawItems(5 - l11);
          break;

        case 2:
          drawItems(5 - l11);
          break;

        case 3:
          setClipRegion(0, 0, screenWidth, screenHeight);
          drawItems(5 - l11);
          break;

        case 4:
          drawItems(5 - l11);
          break;
        case 5:
          drawItems(5 - l11);
          break;

        default:
          break;
      }
    } else if (messageEnd <= clock || gameState != 1) {
      if (messageEnd > 0) {
        clearPending();
      }
    } else if (messageIndex == -1) {
      if (bundleName != null) {
        setClipRegion(0, 0, screenWidth, screenHeight);
        int k12 = screenWidth >> 1;
        int i10g = 8 + (short) (spriteSizes[0x39] & 0xFFFF) + (short) (spriteSizes[0x03] & 0xFFFF);
        // In hold mode the text blinks: it is shown during the upper half of each 1024 ms cycle.
        if (!messageHold || (messageEnd - clock & 0x3ff) > 512) {
          drawBoxedText(bundleName, k12, i10g);
        }
      } else {
        // With no bundle text there is nothing to show, so the message is expired right away.
        messageEnd = clock - 1;
      }
    } else {
      setClipRegion(0, 0, screenWidth, screenHeight);
      if (messageHold) {
        if ((messageEnd - clock & 0x3ff) > 512)
          drawElement(messageIndex, (screenWidth >> 1) - ((short) (spriteSizes[messageIndex + 1] >> 16) >> 1),
              (screenHeight >> 2) + 10);
      } else {
        drawElement(messageIndex, (screenWidth >> 1) - ((short) (spriteSizes[messageIndex + 1] >> 16) >> 1),
            (screenHeight >> 2) + 10);
      }
    }
    // Bit 1 of flags2 turns on a readout of the lead car's position in whole units.
    if ((flags2 & 2) != 0) {
      String s1zg = Integer.toString(cars[0].posX >> 8);
      smallFont.drawText(s1zg, 0, s1zg.length(), screenWidth - 68, screenHeight - 68, 0);
      String s8g = Integer.toString(cars[0].posZ >> 8);
      smallFont.drawText(s8g, 0, s8g.length(), screenWidth - 68, screenHeight - 58, 0);
      String s9g = Integer.toString(cars[0].posY >> 8);
      smallFont.drawText(s9g, 0, s9g.length(), screenWidth - 68, screenHeight - 48, 0);
    }
    frameCount++;
  }

  private void loadGhostData() {
    try {
      int k = level.posZ;
      if (k != -1) {
        particleData = readIndexArray(k);
        entryCount2 = readSpriteData(k);
      }

      // Each particle uses three ints: state, a large initial timer or distance, and zero.
      particleState = new int [entryCount2 * 3];
      for (int j = 0; j < entryCount2; j++) {
        particleState[j * 3 + 0] = 1;
        particleState[j * 3 + 1] = 500000000;
        particleState[j * 3 + 2] = 0;
      }

      for (int j = 0; j < 4; j++) {
        cars[j].init(j);
        cars[j].setTrack(glyphWidths, spawnX, averageEdgeLength);
        cars[j].active = true;

        cars[j].reset(0);

        // The track id picks the AI behaviour; the checks run in order, so an id matching several
        // codes takes the first match.
        if (level.trackId == codeB || level.trackId == modeRace) {
          cars[j].setBehaviour(1);
          continue;
        }

        if (level.trackId == codeC) {
          cars[j].setBehaviour(3);
          continue;
        }

        if (level.trackId == modeChase) {
          cars[j].setBehaviour(2);
          continue;
        }
        cars[j].setBehaviour(0);
      }

      animExtra.init(-1);
      animExtra.setTrack(glyphWidths, spawnX, averageEdgeLength);
      int lapThird = cars[0].totalLaps / 3 ;

      if (level.mode == 7) {
        Actor playerActor = player;
        int trackVersion = level.trackId ;

        // Ghost data is read at most once; until a record is loaded, the defaults leave no samples
        // and a best time of MAX_VALUE, so any lap beats it.
        if (playerActor.ghost.loaded == false) {
          playerActor.ghost.sampleCount = 0;
          playerActor.ghost.totalTime = 0;
          playerActor.ghost.bestTime = Integer.MAX_VALUE;

          String ghostFileName = "FFF_Ghost" + trackVersion;
          ghostFileName = ghostFileName + ".sav";
          RecordStore rsGhost = null;

          try {
            rsGhost = RecordStore.openRecordStore(ghostFileName, false);

            if (rsGhost.getNumRecords() == 1) {
              byte[] byteArrayData = rsGhost.getRecord(1);

              if (byteArrayData != null) {
                // The first int is a format marker; only the value 1 is accepted, and other
                // records leave the defaults.
                if ((playerActor.readInt(byteArrayData, 0) == 1)) {
                  playerActor.ghost.sampleCount = playerActor.readInt(byteArrayData, 4);
                  playerActor.ghost.totalTime = playerActor.readInt(byteArrayData, 8);
                  playerActor.ghost.bestTime = playerActor.ghost.totalTime;
                  playerActor.ghost.carId = playerActor.readInt(byteArrayData, 12);
                  playerActor.ghost.trackNumber = playerActor.readInt(byteArrayData, 16);
                  // Six 4-byte header values precede the sample data.
                  int dataPointer = 0;
                  dataPointer += 4;
                  dataPointer += 4;
                  dataPointer += 4;
                  dataPointer += 4;
                  dataPointer += 4;
                  dataPointer += 4;
                  playerActor.ghost.flags = playerActor.readInt(byteArrayData, 20);

                  // Seven channels are stored one after another, each sampleCount bytes long. The
                  // sample arrays must be at least sampleCount long, or an exception ends loading
                  // through the outer catch.
                  for (int i = 0; i < playerActor.ghost.sampleCount; i++) {
                    playerActor.ghost.xSamples[i] = byteArrayData[dataPointer++];
                  }
                  for (int i = 0; i < playerActor.ghost.sampleCount; i++) {
                    playerActor.ghost.ySamples[i] =  byteArrayData[dataPointer++];
                  }
                  for (int i = 0; i < playerActor.ghost.sampleCount; i++) {
                    playerActor.ghost.zSamples[i] =  byteArrayData[dataPointer++];
                  }
                  for (int i = 0; i < playerActor.ghost.sampleCount; i++) {
                    playerActor.ghost.angleSamples[i] =  byteArrayData[dataPointer++];
                  }
                  for (int i = 0; i < playerActor.ghost.sampleCount; i++) {
                    playerActor.ghost.speedSamples[i] =  byteArrayData[dataPointer++];
                  }
                  for (int i = 0; i < playerActor.ghost.sampleCount; i++) {
                    playerActor.ghost.steerSamples[i] =  byteArrayData[dataPointer++];
                  }
                  for (int i = 0; i < playerActor.ghost.sampleCount; i++) {
                    playerActor.ghost.stateSamples[i] =  byteArrayData[dataPointer++];
                  }

                }
              }
            }
          } catch (RecordStoreFullException e1) {
            playerActor.ghost.sampleCount = 0;
            playerActor.ghost.totalTime = 0;
            playerActor.ghost.bestTime = Integer.MAX_VALUE;
            playerActor.ghost.storeFull = true;
          } catch (RecordStoreException e1) {
            playerActor.ghost.sampleCount = 0;
            playerActor.ghost.totalTime = 0;
            playerActor.ghost.bestTime = Integer.MAX_VALUE;
          } finally {
            try {
              // The store is always closed; a failure on close is ignored.
              if (rsGhost != null) {
                rsGhost.closeRecordStore();
              }
            } catch (Exception e) {
            }
          }
        }
        resetPlayers();
        return;
      } else {
        setupOpponents();
        return;
      }
    } catch (Exception e) {
      return;
    }

  }

}
