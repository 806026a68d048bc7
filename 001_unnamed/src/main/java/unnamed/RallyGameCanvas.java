/*
 * Runs a rally race on an M3G canvas. runStep performs one level-setup step per call while barAnim
 * counts from 0 to 6, then switches to play mode. update moves four cars, cameraKart and one extra
 * actor through sorting, stepping, pairwise collision and simulation each frame. setFadeLevel
 * applies the session's race rules and calls updateCheckpoints, which drives the checkState bits
 * that score checkpoints into session.alongDist. paint draws the screen chosen by mode and by the
 * bits of cameraDistance, and holds the Graphics in the static graphics field only while it runs.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;

public final class RallyGameCanvas extends Canvas implements Runnable {
  /**
   * Setup stage for runStep: 0 to 6 each select one setup step, 7 or more ends setup, and a
   * negative value makes runStep do nothing.
   */
  public volatile int barAnim;
  /**
   * Set to -1 after every setup step that runStep completes.
   */
  public volatile int barLevel;
  /**
   * While true, paint draws only sprite 356 in the middle of the screen instead of a game screen.
   */
  public volatile boolean loading2;
  public static float fadeLevel = 0.0F;
  /**
   * Holds the Graphics passed to paint and is set back to null before paint returns, so it is
   * non-null only while paint runs.
   */
  public static Graphics graphics;
  public int flags;
  /**
   * Used as bit flags by paint: 0x2000 selects the mode-driven screens, 0x1000 selects paintFrame
   * and 0x4000 selects paintScreen.
   */
  public int cameraDistance;
  public boolean running;
  public boolean stepDone;
  public Actor hud;
  public boolean loading;
  public long startTime;
  public long lastTickTime;
  /**
   * Milliseconds between the last two painted frames. It is never below 1, so the fps division in
   * paint cannot divide by zero.
   */
  public long frameCount;
  public short[] indices;
  public long lastTime;
  public boolean active;
  public int screenWidth;
  public int screenHeight;
  public boolean finished2;
  public boolean enabled;
  public boolean ready;
  public boolean started;
  public String message;
  public int ammoCount;
  public int levelIndex;
  public int stageIndex;
  public int cameraAngle;
  /**
   * Set by setup step 6 only when session.gapB is 0, and it gates the cameraAngle and resetCar
   * logic in update.
   */
  public boolean busy;
  public int penaltyCount;
  public int menuIndex;
  public int menuScroll;
  public int selectedItem;
  public int itemCount;
  public int timer;
  public int frameTimer;
  public int delayTimer;
  public PolygonMode polygonMode;
  public PolygonMode polygonModeAlt;
  public CompositingMode opaqueCompositing;
  public CompositingMode alphaCompositing;
  public CompositingMode additiveCompositing;
  public CompositingMode overlayCompositing;
  public Camera camera;
  public Transform cameraTransform2;
  public float[] matrix;
  public int frameCounter;
  public int mode;
  public short itemCode;
  /**
   * Race clock advanced by delta at the end of each update. Cars are held still until it reaches
   * 15100, and lateUpdate runs only beyond that value.
   */
  public int animFrame;
  public int idleTimer;
  public int health;
  public int armor;
  public boolean keysLocked;
  public int blinkTimer;
  public int blinkInterval;
  public boolean blinking;
  public int[] boundsData;
  public boolean hasPending;
  public int statusCode;
  public int startHeading;
  public int cachedCount;
  public Actor labelNode;
  public Actor session;
  public int carSlotA;
  public boolean autoDrive2;
  public Actor cameraKart;
  public Actor[] activeActors;
  public int nodeCount;
  /**
   * Slots 0 to 4 hold the four cars and cameraKart, and update re-sorts them by alpha before
   * pairing collisions. Slot 5 receives activeActors[0] during setup.
   */
  public Actor[] listNodesA;
  /**
   * Filled with the same actors as listNodesA but never re-sorted, so advance, step and simulate
   * always visit them in a fixed order.
   */
  public Actor[] actorPool;
  public int checkpointIndex;
  public int racePosition;
  public Actor[] cars;
  public int checkpointCount;
  /**
   * Three ints per checkpoint: x, y and the check mode that is copied into checkMode when car 0
   * comes within 6400.
   */
  public int[] checkpointData;
  /**
   * Bit flags for updateCheckpoints: 1 means approaching, 2 means inside the 6400 radius, 4 means
   * just entered, 8 means a score is pending, and 0x10 means within 51200.
   */
  public int checkState;
  public int splitTime;
  public int nextCheckpoint;
  public int checkMode;
  /**
   * Octagonal distance estimate from car 0 to the next checkpoint, refreshed only while checkState
   * bit 1 is set.
   */
  public int checkDistance;
  public int penaltyTime;
  public Actor currentMenu;
  public byte mode2;
  public Actor defaultItem;
  public int[] spriteData;
  public int alarmLevel;
  public String text;

  // Runs one step of the staged level setup per call; switches to play mode once all steps are done.
  private void runStep(final int delta) {
    // Because a negative barAnim skips this whole block, it disables both the setup steps and the
    // switch to play mode.
    if (this.barAnim >= 0) {
      if (this.barAnim < 7) {
        switch (this.barAnim) {
          case 0:
            this.initLevelState();
            break;
          case 1:
            this.loadLevel();
            break;
          case 2:
            this.loadResources();
            break;
          case 3:
            this.buildActors();
            break;
          case 4: {
            this.cachedCount = 0;
            // Both values come from the negated trig of car 0's heading shifted down by 8, and
            // they are scaled back by >> 14 below.
            int cos = -Actor.cos(this.cars[0].heading2 >> 8);
            int sin = -Actor.sin(this.cars[0].heading2 >> 8);
            int pass = 0;
            // A second direction, offset from the heading by 4194304, which becomes 16384 after
            // the shift by 8. It drives the 600-unit shift applied below.
            int angle = this.cars[0].heading2 + 4194304;
            int cos2 = -Actor.cos(angle >> 8);
            int sin2 = -Actor.sin(angle >> 8);
            while (pass < 1) {
              char[][][] cellGrid = this.session.cellBuf;
              int offsetX = cos * 1 >> 14;
              int offsetY = sin * 1 >> 14;
              if (0 == 1) {
                this.cars[0].posX = this.labelNode.scaleUp(this.labelNode.getChild(this.labelNode.heading2 - 9).colliderRadius) >> 0;
                this.cars[0].posY = -this.labelNode.scaleDown(this.labelNode.getChild(this.labelNode.heading2 - 9).coinCount2) >> 0;
                this.cars[0].posX += this.labelNode.scaleUp(this.labelNode.getChild(this.labelNode.heading2 - 10).colliderRadius) >> 0;
                this.cars[0].posY += -this.labelNode.scaleDown(this.labelNode.getChild(this.labelNode.heading2 - 10).coinCount2) >> 0;
                this.cars[0].posX /= 2;
                this.cars[0].posY /= 2;
              } else if (this.session.gapB == 0) {
                // Start 7000 units back along the first track segment
                int frontX = this.cars[0].trackPoints[10] << 4;
                int frontY = this.cars[0].trackPoints[11] << 4;
                // The direction runs from track point (5,6) to track point (10,11), both scaled by
                // 16 like the positions, and dividing by its length normalises it. Example: a
                // direction of (3000,4000) has length 5000, so the start moves back by
                // (4200,5600).
                int dirX = frontX - (this.cars[0].trackPoints[5] << 4);
                int dirY = frontY - (this.cars[0].trackPoints[6] << 4);
                float length = Actor.sqrt((float) (dirX * dirX + dirY * dirY));
                this.cars[0].posX = frontX - (int) (dirX / length * 7000.0F);
                this.cars[0].posY = frontY - (int) (dirY / length * 7000.0F);
              } else {
                // With a non-zero gapB the car starts exactly on track point (10,11).
                this.cars[0].posX = this.cars[0].trackPoints[10] << 4;
                this.cars[0].posY = this.cars[0].trackPoints[11] << 4;
              }
              this.cars[0].altitude = 0;
              this.cars[0].posX += offsetX;
              this.cars[0].posY += offsetY;
              // Adds cos2 * -600 >> 14 to the position. With cos2 at 16384 this subtracts exactly
              // 600.
              this.cars[0].posX += cos2 * -600 >> 14;
              this.cars[0].posY += sin2 * -600 >> 14;
              pass++;
              // updatePosition runs after posX, posY and altitude are all final.
              this.cars[0].updatePosition();
            }
            this.startHeading = this.cars[0].heading2;
            int startX = this.cars[0].trackPoints[0] << 4;
            Math.abs((this.cars[0].trackPoints[(this.cars[0].segmentCount - 1) * 5 + 0] << 4) - startX);
            break;
          }
          case 5: {
            // Both lists receive the same six entries in the same order: cars 0 to 3, cameraKart
            // at index 4 and activeActors[0] at index 5.
            for (int k = 0; k < 4; k++) {
              this.listNodesA[k] = this.cars[k];
            }
            this.listNodesA[4] = this.cameraKart;
            for (int k = 0; k < 1; k++) {
              this.listNodesA[5] = this.activeActors[0];
            }
            for (int k = 0; k < 4; k++) {
              this.actorPool[k] = this.cars[k];
            }
            this.actorPool[4] = this.cameraKart;
            int k = 0;
            while (k < 1) {
              k++;
              this.actorPool[5] = this.activeActors[0];
            }
            // Let the cars settle before the race starts
            for (int pass = 0; pass < 2; pass++) {
              for (int car = 0; car < 4; car++) {
                // 1310 is 65536 / 50 truncated, the same kind of inverse-delta value that update
                // computes and passes as the second argument.
                this.cars[car].step(delta, 1310);
              }
              for (int car = 0; car < 4; car++) {
                // Clearing velX, componentCount and gravity after every step stops the two
                // settling passes from building up speed, so the cars end up at rest.
                this.cars[car].velX = 0;
                this.cars[car].componentCount = 0;
                this.cars[car].gravity = 0;
              }
              // Only car 0 is tested against the other cars during settling.
              for (int car = 1; car < 4; car++) {
                this.cars[0].checkCollision(this.cars[car], delta, 1310);
              }
              for (int car = 0; car < 4; car++) {
                this.cars[car].simulate(delta, 1310);
              }
            }
            this.setCameraTargetPlaceholder(100);
            this.updateRaceView();
            // In an altitudeOffset 7 session with autoDrive2 set, the camera kart builds its
            // spline and carSlotA becomes 1.
            if (this.autoDrive2 && this.session.altitudeOffset == 7) {
              this.cameraKart.buildSpline();
              this.carSlotA = 1;
            }
            break;
          }
          case 6:
            // Any session.energy value other than the seven listed leaves cosYaw at 40.
            switch (this.session.energy) {
              case 82:
                this.session.cosYaw = 50;
                break;
              case 88:
                this.session.cosYaw = 27;
                break;
              case 94:
                this.session.cosYaw = 52;
                break;
              case 100:
                this.session.cosYaw = 50;
                break;
              case 106:
                this.session.cosYaw = 41;
                break;
              case 112:
                this.session.cosYaw = 62;
                break;
              case 118:
                this.session.cosYaw = 61;
                break;
              default:
                this.session.cosYaw = 40;
                break;
            }
            if (0 > 0) {
              int trailLength = this.cars[0].trailLength;
              int k = 0;
              while (k < 15) {
                k++;
                this.cars[0].step(50, 1310);
                this.cars[0].checkCollision(this.cars[0], 50, 1310);
                this.cars[0].simulate(50, 1310);
              }
              int car = 0;
              this.cars[0].trailLength = trailLength;
              for (; car < 4; car++) {
                this.cars[car].depthUnits = 0;
                int speed = this.cars[car].getTopSpeed(1) >> 1;
                int velX = -(Actor.sin(this.cars[car].heading2 >> 8) * speed) >> 14;
                int velY = -(Actor.cos(this.cars[car].heading2 >> 8) * speed) >> 14;
                this.cars[car].velX = velX;
                this.cars[car].componentCount = velY;
              }
            }
            if (this.session.gapB == 0) {
              this.busy = true;
              break;
            }
            this.busy = false;
            break;
          default:
            break;
        }
        // Each call runs exactly one case and then advances barAnim, so the setup is spread over
        // seven calls.
        this.barAnim++;
        this.barLevel = -1;
        return;
      }
      // Runs on every call once barAnim has reached 7, not just the first time.
      this.setMode(1);
      if (this.alarmLevel > 0 && !this.hasPending && this.session.gapB == 0) {
        this.loadHud();
      }
    }
  }

  private void update(int delta) {
    // A pending idle switch is applied once and cleared before any timing work.
    if (this.hasPending) {
      this.setIdleMode();
      this.hasPending = false;
    }
    // addElapsed receives the raw delta. Everything after it sees the value capped at 200, so one
    // long pause cannot push the simulation further than 200.
    this.addElapsed(delta);
    if (delta > 200) {
      delta = 200;
    }
    this.health -= delta;
    if (this.health < 0) {
      this.health = 0;
    }
    if (this.armor > 0) {
      // While armor lasts, delta is divided by 3 for everything below, including physics. Example:
      // a delta of 150 becomes 50, and armor loses 50.
      delta /= 3;
      this.armor -= delta;
      if (this.armor < 0) {
        this.armor = 0;
      }
      this.applyTheme();
    }
    this.cycleVariant();
    // delta can be 0, or become 0 when a value below 3 is divided by 3. The physics block is then
    // skipped, which also keeps 65536 / delta from dividing by zero.
    if (delta != 0) {
      // Fixed-point inverse of delta with 16 fraction bits: a delta of 50 gives 1310.
      int invDelta = 65536 / delta;
      // Insertion sort of the list by alpha
      for (int k = 1; k < 5; k++) {
        int slot = k;
        int alpha = this.listNodesA[k].alpha;
        Actor node = this.listNodesA[k];
        // Moves entries with a larger alpha one slot to the right. The break at slot 0 stops it
        // from reading index -1, and entries with equal alpha keep their order.
        while (this.listNodesA[slot - 1].alpha > alpha) {
          this.listNodesA[slot] = this.listNodesA[slot - 1];
          if (--slot <= 0) {
            break;
          }
        }
        this.listNodesA[slot] = node;
      }
      if (!this.session.active2 && this.nodeCount != 0) {
        this.buildSprites();
      }
      for (int k = 0; k < 5; k++) {
        this.actorPool[k].advance(delta);
      }
      // Until animFrame reaches 15100 no actor is stepped, and the else branch zeroes every
      // actor's velocity and dirtyFlag each frame, holding them at the start.
      if (this.animFrame >= 15100) {
        // Happens once: if car 0 is still before waypoint 2 with audioEnabled set, it is moved to
        // waypoint 2 and audioEnabled is cleared so the move never repeats.
        if (this.cars[0].nearestIndex < 2 && this.cars[0].audioEnabled) {
          this.cars[0].placeAtWaypoint(2);
          this.cars[0].resetForStage(2);
          this.cars[0].audioEnabled = false;
        }
        if (this.session.altitudeOffset == 0 && this.busy) {
          this.cameraAngle += delta;
          if (this.checkpointIndex <= this.cars[0].bodyType && this.cameraAngle > 0) {
            // The reset target lies 1000 / frameCounter waypoints ahead of car 0. Example: a
            // frameCounter of 100 places it 10 waypoints ahead.
            int step = 1000 / this.frameCounter;
            this.resetCar(++this.checkpointIndex, this.cars[0].nearestIndex + step);
          }
        }
        for (int k = 0; k < 5; k++) {
          if (!this.actorPool[k].disabled) {
            this.actorPool[k].step(delta, 65536 / delta);
          }
        }
      } else {
        char[][][] cellGrid = this.session.cellBuf;
        if (0 != 0) {
          this.cars[0].coinCount2 = 500000000;
        } else {
          for (int k = 0; k < 5; k++) {
            this.listNodesA[k].velX = 0;
            this.listNodesA[k].componentCount = 0;
            this.listNodesA[k].dirtyFlag = 0;
          }
        }
      }
      // Tests each unordered pair once, since other always exceeds k. Finished actors, disabled
      // actors and those past 2000 ageFrames are skipped, as are cars 1000 or more apart in
      // altitude.
      for (int k = 0; k < 5; k++) {
        if (!this.listNodesA[k].finished && this.listNodesA[k].ageFrames <= 2000 && !this.listNodesA[k].disabled) {
          for (int other = k + 1; other < 5; other++) {
            if (!this.listNodesA[other].finished && this.listNodesA[other].ageFrames <= 2000 && !this.listNodesA[other].disabled
                && Math.abs(this.listNodesA[k].posX - this.listNodesA[other].posX) < 4000
                && Math.abs(this.listNodesA[k].posY - this.listNodesA[other].posY) < 4000
                && Math.abs(this.listNodesA[k].altitude - this.listNodesA[other].altitude) < 1000) {
              this.listNodesA[k].checkCollision(this.listNodesA[other], delta, invDelta);
            }
          }
        }
      }
      for (int k = 0; k < 5; k++) {
        if (!this.actorPool[k].disabled) {
          this.actorPool[k].simulate(delta, invDelta);
        }
      }
      // Uses a strict comparison, so lateUpdate starts one frame after stepping does when
      // animFrame lands exactly on 15100.
      if (this.animFrame > 15100) {
        for (int k = 0; k < 5; k++) {
          this.actorPool[k].lateUpdate(delta, invDelta);
        }
      }
    }
    this.updateBounds();
    // Applies the race rules for the session. The camera target is set later, at the end of this
    // method.
    this.setFadeLevel(delta);
    if (this.mode != 1) {
      if (this.mode == 4 || this.mode == 5) {
        if (this.session.altitudeOffset == 7) {
          // In modes 4 and 5 of an altitudeOffset 7 session, car 0's marker is drawn on every
          // update.
          this.cars[0].drawMarker();
        }
        char[][][] cellGrid = this.session.cellBuf;
        if (0 < 0) {
          int length = ((Object[]) null).length;
          return;
        }
      }
    } else if (Math.abs(this.cars[0].distance) < 3000) {
      char[][][] cellGrid = this.session.cellBuf;
      if (0 < 0) {
        int length = ((Object[]) null).length;
        return;
      }
    }
    // The clock advances after all its threshold checks, so those checks saw the previous frame's
    // value. The delta used may be clamped or divided by 3.
    this.animFrame += delta;
    // ammoCount ends up holding the delta actually applied this frame.
    this.ammoCount = delta;
    this.setCameraTargetPlaceholder(delta);
  }

  private void setFadeLevel(int delta) {
    // Rule set for the session: 0 runs position racing and 7 runs checkpoint scoring.
    int levelState = this.session.altitudeOffset;
    if (this.cars[0].boneCount >= 1) {
      char[][][] cellGrid = this.session.cellBuf;
      if (0 == 1 && !this.keysLocked) {
        this.setMode(8);
        this.keysLocked = true;
      }
    }
    switch (levelState) {
      case 0:
        if (this.mode == 1) {
          // The countdown only runs after the 15100 start and while bit 8 of flags is clear.
          if (this.animFrame > 15100 && (this.flags & 8) == 0) {
            this.penaltyCount -= delta;
          }
          // Each time the countdown drops below zero it is clamped to 0 and setPaused(false) is
          // called.
          if (this.penaltyCount < 0) {
            this.penaltyCount = 0;
            if (this.mode == 1) {
              this.setPaused(false);
            }
          }
          // Rank each car by waypoint reached, then by distance
          for (int car = 0; car < this.session.frameCount3 + 1; car++) {
            // place starts at 1 and grows by one for each car ahead: one on a higher nearestIndex,
            // or on the same index with a larger distance2. Example: a car at (5, 300) compared
            // with cars at (6, 0) and (5, 500) gets place 3.
            int place = 1;
            for (int other = 0; other < this.session.frameCount3 + 1; other++) {
              if (car != other) {
                int diff = this.cars[car].nearestIndex - this.cars[other].nearestIndex;
                if (diff >= 0) {
                  if (diff == 0 && this.cars[car].distance2 < this.cars[other].distance2) {
                    place++;
                  }
                } else {
                  place++;
                }
              }
            }
            this.cars[car].comboCount = place;
          }
          if (this.mode != 5 && this.mode != 6) {
            this.racePosition = this.cars[0].comboCount;
          }
        }
        // Reaching session.checkpointLimit on boneCount ends the race through beginPlay.
        if (this.cars[0].boneCount >= this.session.checkpointLimit) {
          this.beginPlay();
        }
        break;
      case 7:
        this.updateCheckpoints(delta);
        // Mode 5 is forced once animFrame is more than 360000 past the 15100 start.
        if (this.mode != 5 && this.animFrame - 15100 > 360000) {
          this.setMode(5);
        }
        // While car 0 is inside a checkpoint radius, blinking alternates: on for just over 150,
        // then off for a random 0 to 511 taken from the low nine bits of nextRandom.
        if ((this.checkState & 2) != 0) {
          if (this.blinking) {
            this.blinkTimer += delta;
            if (this.blinkTimer > 150) {
              this.blinking = false;
              this.blinkInterval = this.nextRandom() & 0x1ff;
              this.nextRandom();
              this.blinkTimer = 0;
            }
          } else {
            this.blinkTimer += delta;
            if (this.blinkTimer > this.blinkInterval) {
              this.blinking = true;
              this.blinkTimer = 0;
            }
          }
        } else {
          this.blinking = false;
        }
        if (this.cars[0].boneCount >= this.session.checkpointLimit) {
          this.beginPlay();
          return;
        }
        break;
      default:
        break;
    }
  }

  private void updateCheckpoints(final int delta) {
    // Does nothing after the last checkpoint or while session.endFrame is -1.
    if (this.nextCheckpoint < this.checkpointCount && this.session.endFrame != -1) {
      if ((this.checkState & 1) == 0) {
        if ((this.checkState & 2) != 0) {
          // Bit 2 is cleared once the estimated distance grows back to 6400 or more, which marks
          // the car as having left.
          int dx = this.checkpointData[this.nextCheckpoint * 3 + 0] - this.cars[0].posX;
          int dy = this.checkpointData[this.nextCheckpoint * 3 + 1] - this.cars[0].posY;
          int sum = Math.abs(dx) + Math.abs(dy);
          int min;
          if (Math.abs(dx) < Math.abs(dy)) {
            min = Math.abs(dx);
          } else {
            min = Math.abs(dy);
          }
          if (sum - (min >> 1) >= 6400) {
            this.checkState ^= 2;
          }
        }
        // A pending score is awarded exactly once, added to session.alongDist and passed to
        // playSound when positive. Resetting checkState to 1 starts the approach to the next
        // checkpoint.
        if ((this.checkState & 8) != 0) {
          int score = 0;
          switch (this.checkMode) {
            case 0:
              // Example: a splitTime of 600 scores 600 * 2000 / 1200 = 1000.
              score = this.splitTime * 2000 / 1200;
              break;
            case 1:
              score = this.splitTime * 2000 / 100;
              break;
            case 2:
              // In mode 2, splitTime held the entry time and becomes the time spent inside.
              // Example: 1000 scores 1800, and any value up to 10 scores the cap of 180000.
              this.splitTime = this.animFrame - this.splitTime;
              if (this.splitTime > 10) {
                score = 1800000 / this.splitTime;
              } else {
                score = 180000;
              }
              break;
          }
          this.session.alongDist += score;
          this.text = "";
          this.text = new StringBuffer().append(this.text).append(score).toString();
          this.splitTime = 0;
          this.checkState = 1;
          if (score > 0) {
            this.playSound(this.text, false);
          }
          this.nextCheckpoint++;
          return;
        }
        // In mode 0, splitTime keeps the largest gap between animFrame and car 0's frameIndex.
        // Scoring is queued once they match again after the car has left.
        if (this.checkMode == 0) {
          if ((this.checkState & 4) != 0) {
            if (this.cars[0].frameIndex != this.animFrame) {
              if (this.animFrame - this.cars[0].frameIndex > this.splitTime) {
                this.splitTime = this.animFrame - this.cars[0].frameIndex;
                return;
              }
            } else if ((this.checkState & 2) == 0) {
              this.checkState = 8;
              return;
            }
          }
        } else if (this.checkMode != 1) {
          // Mode 2 records the entry time on its first call by clearing bit 4, then scores once
          // bit 2 is cleared.
          if (this.checkMode == 2) {
            if ((this.checkState & 4) != 0) {
              this.splitTime = this.animFrame;
              this.checkState ^= 4;
            }
            if ((this.checkState & 2) == 0) {
              this.checkState = 8;
              return;
            }
          }
        } else if ((this.checkState & 4) != 0) {
          // Mode 1 takes car 0's distance band at entry and scores it on the next call.
          this.splitTime = this.cars[0].getDistanceBand();
          this.checkState = 8;
          return;
        }
      } else {
        // Approximate distance to the next checkpoint
        int dx = this.checkpointData[this.nextCheckpoint * 3 + 0] - this.cars[0].posX;
        int dy = this.checkpointData[this.nextCheckpoint * 3 + 1] - this.cars[0].posY;
        int sum = Math.abs(dx) + Math.abs(dy);
        int min;
        if (Math.abs(dx) >= Math.abs(dy)) {
          min = Math.abs(dy);
        } else {
          min = Math.abs(dx);
        }
        // Adding the two axes and subtracting half the smaller one estimates the straight-line
        // distance. Example: dx 3000 and dy 4000 give 7000 - 1500 = 5500, against a true 5000.
        this.checkDistance = sum - (min >> 1);
        if (this.checkDistance < 6400) {
          this.checkMode = this.checkpointData[this.nextCheckpoint * 3 + 2];
          this.splitTime = 0;
          // Value 6 sets bits 2 and 4, meaning inside and just entered.
          this.checkState = 6;
          return;
        }
        // Inside 51200, bit 0x10 is set and penaltyTime grows by delta on every call.
        if (this.checkDistance < 51200) {
          this.checkState |= 0x10;
          this.penaltyTime += delta;
        }
      }
    }
  }

  public final void paint(final Graphics g) {
    System.currentTimeMillis();
    // Once finished2 is set, paint neither draws nor touches the graphics field.
    if (!this.finished2) {
      graphics = g;
      if (!this.loading2) {
        if (!this.finished2 && this.running && this.stepDone) {
          // Bit 0x2000 takes priority over 0x1000, which in turn takes priority over 0x4000.
          if ((this.cameraDistance & 0x2000) != 0) {
            switch (this.mode) {
              case 1:
                this.renderFrame();
                break;
              case 2:
                this.paintProgress();
                break;
              case 3:
                this.paintFrame();
                if (this.currentMenu == this.defaultItem) {
                  switch (this.currentMenu.colorBlue) {
                    case 0:
                      this.drawSpriteCentered(254, 0);
                      break;
                    case 1:
                      this.drawSpriteCentered(254, 0);
                      break;
                    case 3:
                      this.drawSpriteCentered(254, 0);
                      break;
                    case 4:
                      this.drawSpriteCentered(254, 0);
                      break;
                    default:
                      break;
                  }
                }
                // mode2 4 draws sprite 166 plus sprite 254. Every other mode2 value draws sprite
                // 250.
                if (this.mode2 == 4) {
                  this.drawSpriteCentered(166, 1);
                  this.drawSpriteCentered(254, 0);
                } else {
                  this.drawSpriteCentered(250, 1);
                }
                break;
              case 4:
              case 5:
              case 6:
                this.paintState();
                break;
              case 7:
                // Uses the low 16 bits of spriteData[263] as the height of a filled strip along
                // the bottom of the screen.
                short height = (short) ((this.spriteData[263] & 0xffff) >> 0);
                this.fillClipRect(0, this.screenHeight - height, this.screenWidth, height, 0);
                this.drawStringCentered(104, 0);
                this.drawStringCentered(25, 1);
                break;
              default:
                break;
            }
          } else if ((this.cameraDistance & 0x1000) == 0) {
            if ((this.cameraDistance & 0x4000) != 0) {
              this.paintScreen();
            }
          } else {
            this.paintFrame();
          }
          // startTime is reset at the end of each painted frame, so this interval spans from the
          // end of the previous paint to the end of this one.
          this.lastTickTime = System.currentTimeMillis();
          this.frameCount = this.lastTickTime - this.startTime;
          if (this.frameCount <= 0L) {
            this.frameCount = 1L;
          }
          // Frame rate and player position overlay
          if (this.loading) {
            // Frame rate with one decimal. Example: 30 ms gives 1000 / 30 = 33 and 10000 / 30 -
            // 330 = 3, shown as "33,3".
            int fps = (int) (1000 / this.frameCount);
            int fpsTenths = (int) (10000 / this.frameCount) - 10 * fps;
            this.fillClipRect(this.screenWidth - 74, 8, 74, 56, 0);
            this.hud.setColor(255, 255, 255);
            this.text = new StringBuffer().append("").append(fps).append(",").append(fpsTenths).toString();
            this.hud.drawString(this.text, 0, this.text.length(), this.screenWidth - 37, 8, 1);
            // Car 0's coordinates are added to the overlay only in mode 1.
            if (this.mode == 1) {
              this.text = "";
              this.text = new StringBuffer().append(this.text).append("X: ").toString();
              this.text = new StringBuffer().append(this.text).append(this.cars[0].posX).toString();
              this.hud.drawString(this.text, 0, this.text.length(), this.screenWidth - 74, 22, 0);
              this.text = "";
              this.text = new StringBuffer().append(this.text).append("Y: ").toString();
              this.text = new StringBuffer().append(this.text).append(this.cars[0].posY).toString();
              this.hud.drawString(this.text, 0, this.text.length(), this.screenWidth - 74, 36, 0);
              this.text = "";
              this.text = new StringBuffer().append(this.text).append("Z: ").toString();
              this.text = new StringBuffer().append(this.text).append(this.cars[0].altitude).toString();
              this.hud.drawString(this.text, 0, this.text.length(), this.screenWidth - 74, 50, 0);
            }
          }
          this.startTime = System.currentTimeMillis();
        }
      } else {
        // Places the sprite so that a 16 by 24 area sits at the centre of the screen.
        this.drawSprite(356, this.screenWidth - 16 >> 1, this.screenHeight - 24 >> 1);
      }
      // Cleared so that graphics cannot be used after this paint call returns.
      graphics = null;
    }
  }
}
