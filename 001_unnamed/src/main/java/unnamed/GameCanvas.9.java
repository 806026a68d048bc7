/*
 * Loads and resets a racing level: it turns a frame's data into M3G track geometry, reads the
 * placed-object records, picks a random order for six cars, and spawns the nearest object into a
 * single active actor slot. initLevelState runs first. It calls loadModel, which fills
 * vertexBuffer, stripArrays, appearances and appearanceIndex, then reads optional speed and
 * checkpoint tables, then calls loadSprites to fill objectKinds and objectPositions. resetLevel
 * reuses that state and rebuilds the model only when session.gapB is positive. buildSprites then
 * works on the arrays loadSprites made: it writes the live actor back into its record and picks
 * the next object within range.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Fields are shared by the loading, reset and spawning methods below. Most of them are written by
 * one method and read by another, so the order of calls matters: loadSprites must run before
 * buildSprites, and colorIndex must be set before loadModel.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Declared volatile so that a write on one thread is seen by any other thread reading it, since
    * the class is Runnable. resetLevel sets it to 3.
    */
   public volatile int barAnim;
   public volatile int barLevel;
   /**
    * Indexed by session.animIndex. loadSprites copies the entry into listHead once the records are
    * read.
    */
   public byte[] id;
   /**
    * Indexed by session.animIndex. loadSprites copies the entry into listTail, the lowest object
    * kind buildSprites will spawn.
    */
   public byte[] tailCounts;
   /**
    * One table per animIndex value from 0 to 5. buildSprites indexes the chosen table with kind -
    * listTail to set an actor's accelRate.
    */
   public short[] indexTable0;
   public short[] indexTable1;
   public short[] indexTable2;
   public short[] indexTable3;
   public short[] indexTable4;
   public short[] indexTable5;
   public short[] edgeTable;
   public static float fadeLevel = 0.0F;
   /**
    * Maps an appearance skin index to the value loadModel stores in indexArray. loadModel sets it
    * to null at the end, so it must be filled again before the next loadModel call.
    */
   public short[] colorIndex;
   public boolean autoDrive;
   public int variant;
   public VertexBuffer vertexBuffer;
   /**
    * One strip per entry. Strip i starts at vertex i * stripLength in the shared position and
    * texture arrays.
    */
   public TriangleStripArray[] stripArrays;
   public VertexArray[] vertexArrays;
   public Appearance[] appearances;
   /**
    * For each strip, the index into appearances of the skin used to draw it.
    */
   public int[] appearanceIndex;
   /**
    * For each track segment, the colorIndex value of its surface skin. It is passed to
    * labelNode.buildTriangles and then cleared.
    */
   public short[] indexArray;
   public boolean hasSaved;
   public boolean paused;
   public int soundOn;
   public boolean running;
   public boolean vibrationOn;
   public boolean loaded;
   public int pendingItems;
   public boolean repaintNeeded;
   public boolean keyHeld;
   public boolean textShown;
   public String statusText;
   public int dialogOpen;
   public Thread gameThread;
   public int ammoCount;
   public int bestTime;
   public int cameraY;
   public int elapsedMs;
   public boolean busy;
   public int cameraAngle;
   public int bonusCount;
   public int lastKey;
   public Mesh[] meshes;
   public PolygonMode frontPolygonMode;
   public CompositingMode compositeModeAlt;
   public CompositingMode depthMode;
   public CompositingMode compositing;
   public int mode;
   public int animFrame;
   public int comboCount;
   public short[] indexData;
   public short[] auxCache;
   public boolean menuVisible;
   public Actor labelNode;
   public Actor lastActor;
   public Actor session;
   public int anchorY;
   public Actor[] activeActors;
   public int nodeCount;
   /**
    * Kind of each placed object, compared against listTail and listHead in buildSprites.
    */
   public short[] objectKinds;
   /**
    * Four ints per object in this order: x, y, altitude, heading. Object n starts at n * 4.
    */
   public int[] objectPositions;
   /**
    * Texture id saved for each object; -1 means none is saved, and buildSprites then resets the
    * actor's children instead.
    */
   public short[] spriteTextureIds;
   /**
    * Node index held by each active slot; -1 marks an empty slot. Only one slot exists.
    */
   public int[] activeSlots;
   /**
    * Last squared distance from each object to cars[0], rebuilt for every node on each
    * buildSprites call.
    */
   public int[] objectTimers;
   public int listHead;
   public int listTail;
   public Actor[] actorPool;
   public int checkpointIndex;
   public int indexCount;
   public int[] indexBuffer2;
   public int[] colCounts;
   public int screenHeight;
   /**
    * Six car indices. Slot 0 is chosen by the session, and slots 1 to 5 take the remaining values
    * from 0 to 5 in random order.
    */
   public int[] carOrder;
   public int altitudeOffset;
   public Actor[] cars;
   public int checkpointCount;
   /**
    * Three ints per checkpoint. initLevelState shifts the third value right by 8 after reading.
    */
   public int[] checkpointData;
   public int flags;

   /**
    * Restarts the current level in place. It rebuilds the track model only when session.gapB is
    * positive, then resets timers, the camera and the actor pool, and reloads the placed objects.
    */
   private void resetLevel() {
      if(0 == 1) {
         char[][][] cells = this.cars[0].cellBuf;
         this.cars[0].blinking = true;
         this.cars[0].idleTimer = 0;
         this.cars[0].accelRate = 200;
         this.cars[0].finished = false;
         char[][][] cellsAgain = this.cars[0].cellBuf;
         this.cars[0].disabled = false;
         this.cars[0].ended = false;
         this.cars[0].idleTimer = 0;
      }

      // Images are unloaded first so that the rebuild below has that memory free.
      this.unloadImages();
      // gapB is cleared here, so the next reset skips the rebuild unless gapB is set again.
      if(this.session.gapB > 0) {
         this.session.gapB = 0;
         this.releaseArrays();
         // These references are dropped before System.gc, so their memory can be reclaimed before
         // loadModel allocates new arrays.
         if(this.indexData != null) {
            this.indexData = null;
         }

         if(this.auxCache != null) {
            this.auxCache = null;
         }

         System.gc();
         this.loadModel(this.session.colliderRadius);
         this.buildTrack(this.session.distance2, this.session.distance2);
      }

      this.stopScreen();
      this.flags = 0;
      this.animFrame = 0;
      this.bestTime = 0;
      // The camera angle starts from the session's stored value rather than from zero.
      this.cameraAngle = this.session.accumulatedBytes;
      this.altitudeOffset = 4;
      // Pool slot 0 is reactivated with its counters cleared. The loop below marks slots 1 to 3 as
      // finished.
      this.actorPool[0].active2 = true;
      this.actorPool[0].boneCount = 0;
      this.actorPool[0].nearestIndex = 0;
      this.checkpointIndex = 0;
      this.elapsedMs = 0;
      this.busy = true;
      int thirdOfSegments = this.cars[0].segmentCount / 3;
      int poolIndex = 1;
      this.session.active2 = false;

      for(; poolIndex < 4; ++poolIndex) {
         this.actorPool[poolIndex].finished = true;
      }

      this.releaseTiles();
      // The object records are read again, so objects moved during the last run return to their
      // stored places.
      this.loadSprites(this.session.bodyType);

      try {
         // Any exception here is dropped, so the rest of the reset still sets mode, bar and camera
         // values.
         this.advanceMenuPhase();
      } catch (Exception e) {
         ;
      }

      this.lastKey = 97;
      this.mode = 2;
      this.barAnim = 3;
      this.barLevel = -1;
      this.session.alongDist = 0;
      this.cameraY = 0;
   }

   /**
    * First-time setup of a level. It builds the model, loads an image, fills carOrder, reads
    * optional speed and checkpoint tables, loads placed objects and loads meshes. Any exception is
    * printed and stops the remaining steps, leaving the fields set so far as they are.
    */
   private void initLevelState() {
      this.session.gapB = 0;

      try {
         this.loadModel(this.session.colliderRadius);
         this.loadImage(this.session.energy, false);
         // When session.altitudeOffset is 7 and colCounts[0] is not negative, slot 0 takes
         // colCounts[0]; otherwise it takes lastActor.dragX.
         if(this.session.altitudeOffset == 7 && this.colCounts[0] >= 0) {
            this.carOrder[0] = this.colCounts[0];
         } else {
            this.carOrder[0] = this.lastActor.dragX;
         }

         int slot;
         // Slots 1 to 5 are cleared to -1 first. An unfilled slot then never matches a drawn value
         // from 0 to 5 during the duplicate scan.
         for(slot = 1; slot < 6; ++slot) {
            this.carOrder[slot] = -1;
         }

         // pick distinct random car indices for the remaining slots
         for(slot = 1; slot < 6; ++slot) {
            this.carOrder[slot] = Math.abs(this.nextRandom()) % 6;

            // On a clash the value steps up by one, wrapping 5 to 0, and other = -1 restarts the
            // scan at 0 after the loop's increment. For example, with carOrder[0] = 2 and a draw
            // of 2 for slot 1, the value becomes 3; the rescan finds no clash, so 3 stays.
            for(int other = 0; other < 6; ++other) {
               if(this.carOrder[slot] == this.carOrder[other] && other != slot || this.carOrder[slot] >= 6) {
                  ++this.carOrder[slot];
                  if(this.carOrder[slot] >= 6) {
                     this.carOrder[slot] = 0;
                  }

                  other = -1;
               }
            }
         }

         if(this.session.exitFrame != -1) {
            int frame = this.session.exitFrame;
            this.indexBuffer2 = this.readIntArray(frame);
            this.indexCount = this.readIndexed(frame);
            // computeSpeedLimits is called only after indexBuffer2 and indexCount have been read
            // from the same frame.
            this.session.computeSpeedLimits();
         }

         if(this.session.altitudeOffset == 7) {
            if(this.session.endFrame != -1) {
               int frame = this.session.endFrame;
               this.checkpointData = this.readIntArray(frame);
               this.checkpointCount = this.readIndexed(frame);

               // Records are three ints wide, and only the third is shifted. An arithmetic shift
               // by 8 turns 2560 into 10.
               for(int point = 0; point < this.checkpointCount; ++point) {
                  this.checkpointData[point * 3 + 2] >>= 8;
               }
            }

            // The delay and threshold tables are filled only for sessions whose altitudeOffset is
            // 7, the same case in which checkpoints are read.
            this.session.fillDelayTable();
            this.session.fillThresholds();
         }

         this.loadSprites(this.session.bodyType);
         String modelName = this.session.modelName;
         if(this.session.modelName != null) {
            // If loadMeshes returns null the method returns early, leaving meshes null.
            this.meshes = loadMeshes(modelName);
            if(this.meshes == null) {
               return;
            }
         } else {
            this.meshes = null;
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Keeps one object actor live near cars[0]. It first writes the live actor's state back into
    * its record. It then scans all nodes, stores each one's squared distance, and respawns the
    * first eligible node within range.
    */
   private void buildSprites() {
      int slot = 0;

      for(int pass = 0; pass < 1; ++pass) {
         // activeSlots[0] times four is the record offset. For node 3 that gives offset 12, so
         // fields 12 to 15 and spriteTextureIds[3] are written. An empty slot of -1 gives -4 and
         // is skipped.
         int offset = this.activeSlots[0] << 2;
         if(offset >= 0) {
            this.spriteTextureIds[offset >> 2] = this.activeActors[0].children[0].firstEdgeNode;
            this.objectPositions[offset] = this.activeActors[0].posX;
            this.objectPositions[offset + 1] = this.activeActors[0].posY;
            this.objectPositions[offset + 2] = this.activeActors[0].altitude;
            this.objectPositions[offset + 3] = this.activeActors[0].heading2;
         }
      }

      for(int node = 0; node < this.nodeCount; ++node) {
         int base = node * 4;
         // Each axis difference is shifted right by 8 before squaring. For example, dx = 12800
         // becomes 50, and with dy = 0 the result is 2500.
         int distance = (this.objectPositions[base + 0] - this.cars[0].posX >> 8) * (this.objectPositions[base + 0] - this.cars[0].posX >> 8) + (this.objectPositions[base + 1] - this.cars[0].posY >> 8) * (this.objectPositions[base + 1] - this.cars[0].posY >> 8);
         this.objectTimers[node] = distance;
         // The distance must be under 4096, which is 64 squared, and the kind must be at least
         // listTail. Only the first such node fills the one slot, but later nodes still get their
         // objectTimers updated.
         if(this.objectTimers[node] < 4096 && this.objectKinds[node] >= this.listTail && slot < 1) {
            this.activeActors[slot].posX = this.objectPositions[base + 0];
            this.activeActors[slot].posY = this.objectPositions[base + 1];
            this.activeActors[slot].altitude = this.objectPositions[base + 2];
            this.activeActors[slot].heading2 = this.objectPositions[base + 3];
            this.activeActors[slot].deltaU = 0;
            this.activeActors[slot].deltaV = 0;
            this.activeActors[slot].chargeLevel = this.objectKinds[node];
            this.activeActors[slot].velX = 0;
            this.activeActors[slot].componentCount = 0;
            this.activeActors[slot].gravity = 0;
            this.activeActors[slot].countdown = 0;
            this.activeActors[slot].colorGreen = 0;
            this.activeActors[slot].speed = 0;
            this.activeActors[slot].finished = false;
            this.activeActors[slot].disabled = false;
            // fadeTimer and radiusB come from the kind's segment bounds as returned by
            // getSegmentLow and getSegmentHigh.
            this.activeActors[slot].fadeTimer = this.getSegmentLow(this.objectKinds[node]);
            this.activeActors[slot].radiusB = this.getSegmentHigh(this.objectKinds[node]);
            Actor target = this.activeActors[slot];
            short kind = this.objectKinds[node];
            short tableValue;
            // The table lookup is used only when kind - listTail lies between 0 and listHead.
            // Outside that range accelRate becomes 0, and an animIndex outside 0 to 5 gives -1.
            if(kind - this.listTail <= this.listHead) {
               if(kind - this.listTail >= 0) {
                  switch(this.session.animIndex) {
                  case 0:
                     tableValue = this.indexTable0[kind - this.listTail];
                     break;
                  case 1:
                     tableValue = this.indexTable1[kind - this.listTail];
                     break;
                  case 2:
                     tableValue = this.indexTable2[kind - this.listTail];
                     break;
                  case 3:
                     tableValue = this.indexTable3[kind - this.listTail];
                     break;
                  case 4:
                     tableValue = this.indexTable4[kind - this.listTail];
                     break;
                  case 5:
                     tableValue = this.indexTable5[kind - this.listTail];
                     break;
                  default:
                     tableValue = -1;
                  }
               } else {
                  tableValue = 0;
               }
            } else {
               tableValue = 0;
            }

            target.accelRate = tableValue;
            // A texture id saved by an earlier write-back is given to all four children; otherwise
            // each child is reset with initState.
            if(this.spriteTextureIds[node] != -1) {
               this.activeActors[slot].children[0].firstEdgeNode = this.spriteTextureIds[node];
               this.activeActors[slot].children[1].firstEdgeNode = this.spriteTextureIds[node];
               this.activeActors[slot].children[2].firstEdgeNode = this.spriteTextureIds[node];
               this.activeActors[slot].children[3].firstEdgeNode = this.spriteTextureIds[node];
            } else {
               this.activeActors[slot].children[0].initState();
               this.activeActors[slot].children[1].initState();
               this.activeActors[slot].children[2].initState();
               this.activeActors[slot].children[3].initState();
            }

            // The actor is stepped once through simulate before being marked as one frame old.
            this.activeActors[slot].simulate(1024, 64);
            this.activeActors[slot].ageFrames = 1;
            char[][][] cells = this.activeActors[slot].cellBuf;
            // The slot remembers its node, so the next call writes this actor's state back into
            // that node's record.
            this.activeSlots[slot] = node;
            ++slot;
         }
      }

      // When no node qualifies, the slot's actor is marked finished, so nothing stays live.
      while(slot < 1) {
         this.activeActors[slot].finished = true;
         ++slot;
      }

   }

   /**
    * Reads the object records of frameId into objectKinds, objectPositions and spriteTextureIds. A
    * frameId of -1, or a record count of zero, leaves all three arrays null and nodeCount at 0.
    */
   private void loadSprites(int frameId) {
      this.nodeCount = 0;
      this.listHead = 0;
      this.listTail = 0;
      if(frameId != -1) {
         // The frame's first short is the record count. It is held in listTail for now, and
         // replaced once the records have been read.
         this.listTail = this.readShort(this.getFrame(frameId));
         this.releaseImage(frameId);
      }

      // listHead is still 0 here, so this test depends only on the record count.
      if(this.listTail == 0 && this.listHead == 0) {
         this.objectKinds = null;
         this.objectPositions = null;
         this.spriteTextureIds = null;
      } else {
         this.nodeCount = this.listTail + this.listHead;
         this.objectKinds = new short[this.nodeCount];
         this.objectPositions = new int[this.nodeCount * 4];
         this.spriteTextureIds = new short[this.nodeCount];
         // nextRandom() & 3 gives 0 to 3, and the clamp folds 3 into 2, so variant is 0, 1 or 2.
         this.variant = this.nextRandom() & 3;
         if(this.variant > 2) {
            this.variant = 2;
         }

         if(this.listTail > 0) {
            int frame = this.getFrame(frameId);
            int count = 0;
            // The count short at the start is read and discarded, so the loop begins at the first
            // record.
            this.readShort(frame);

            for(int entry = 0; entry < this.nodeCount; ++entry) {
               short kind = this.readShort(frame);
               this.objectKinds[count] = kind;
               // each value is stored as four little-endian bytes
               int posX = this.readChar(frame) | this.readChar(frame) << 8 | this.readChar(frame) << 16 | this.readChar(frame) << 24;
               int altitude = this.readChar(frame) | this.readChar(frame) << 8 | this.readChar(frame) << 16 | this.readChar(frame) << 24;
               int posY = this.readChar(frame) | this.readChar(frame) << 8 | this.readChar(frame) << 16 | this.readChar(frame) << 24;
               int heading = this.readChar(frame) | this.readChar(frame) << 8 | this.readChar(frame) << 16 | this.readChar(frame) << 24;
               // The stream stores x, altitude, y, heading, but the record is stored as x, y,
               // altitude, heading to match the order buildSprites reads.
               int base = count * 4;
               this.objectPositions[base + 0] = posX;
               this.objectPositions[base + 1] = posY;
               this.objectPositions[base + 2] = altitude;
               this.objectPositions[base + 3] = heading;
               this.spriteTextureIds[count] = -1;
               ++count;
            }

            // From here on listTail and listHead no longer count records. They become the kind
            // threshold and table range for the current animIndex.
            this.nodeCount = count;
            this.listTail = this.tailCounts[this.session.animIndex];
            this.listHead = this.id[this.session.animIndex];
            this.readShort(frame);
            this.releaseImage(frameId);
         }

         // One active slot exists, and it starts empty at -1, so the first buildSprites call skips
         // the write-back.
         this.activeSlots = new int[1];
         int slot = 0;
         while(slot < 1) {
            ++slot;
            this.activeSlots[0] = -1;
         }

         this.objectTimers = new int[this.nodeCount];
      }
   }

   /**
    * Builds the track mesh from frame frameId. It reads the textures, a section table of materials
    * and layer offsets, and then a list of paths. Each path's points become an outline, and each
    * group of segmentLength points becomes one surface strip plus one strip per inner and outer
    * layer. It always returns true.
    */
   private boolean loadModel(int frameId) {
      int frame = this.getFrame(frameId);
      short textureCount = this.readShort(frame);
      // Four ints per texture, filled by loadTextures and passed to buildRibbonVertices for each
      // strip.
      int[] textureRects = new int[textureCount * 4];
      Texture2D[] textures = this.loadTextures(frame, textureCount, textureRects);
      // Every appearance shares the same PolygonMode and CompositingMode objects, so changing
      // either of them affects the whole track.
      this.appearances = new Appearance[textures.length];

      for(int index = 0; index < this.appearances.length; ++index) {
         this.appearances[index] = new Appearance();
         if(textures[index] != null) {
            this.appearances[index].setTexture(0, textures[index]);
         }

         this.appearances[index].setPolygonMode(this.frontPolygonMode);
         this.appearances[index].setCompositingMode(this.compositing);
      }

      // Each section holds three material shorts and its inner and outer layer counts. Each layer
      // then holds two coordinate shorts and three material shorts, packed into flat arrays at
      // indices innerIndex and outerIndex.
      short sectionCount = this.readShort(frame);
      short innerTotal = this.readShort(frame);
      short outerTotal = this.readShort(frame);
      int[] innerCoords = new int[innerTotal * 2];
      int[] outerCoords = new int[outerTotal * 2];
      int[] sectionMaterials = new int[sectionCount * 3];
      int[] innerMaterials = new int[innerTotal * 3];
      int[] outerMaterials = new int[outerTotal * 3];
      int[] innerCounts = new int[sectionCount];
      int[] outerCounts = new int[sectionCount];
      int innerIndex = 0;
      int outerIndex = 0;

      for(int section = 0; section < sectionCount; ++section) {
         sectionMaterials[section * 3 + 0] = this.readShort(frame);
         sectionMaterials[section * 3 + 1] = this.readShort(frame);
         sectionMaterials[section * 3 + 2] = this.readShort(frame);
         innerCounts[section] = this.readShort(frame);
         outerCounts[section] = this.readShort(frame);

         for(int layer = 0; layer < innerCounts[section]; ++layer) {
            innerCoords[innerIndex * 2 + 0] = this.readShort(frame);
            innerCoords[innerIndex * 2 + 1] = this.readShort(frame);
            innerMaterials[innerIndex * 3 + 0] = this.readShort(frame);
            innerMaterials[innerIndex * 3 + 1] = this.readShort(frame);
            innerMaterials[innerIndex * 3 + 2] = this.readShort(frame);
            ++innerIndex;
         }

         for(int layer = 0; layer < outerCounts[section]; ++layer) {
            outerCoords[outerIndex * 2 + 0] = this.readShort(frame);
            outerCoords[outerIndex * 2 + 1] = this.readShort(frame);
            outerMaterials[outerIndex * 3 + 0] = this.readShort(frame);
            outerMaterials[outerIndex * 3 + 1] = this.readShort(frame);
            outerMaterials[outerIndex * 3 + 2] = this.readShort(frame);
            ++outerIndex;
         }
      }

      int innerBase = 0;
      short stripCount = this.readShort(frame);
      short pathCount = this.readShort(frame);
      this.appearanceIndex = new int[stripCount];
      int outerBase = 0;
      this.vertexArrays = new VertexArray[stripCount];
      int strip = 0;

      for(int path = 0; path < pathCount; ++path) {
         short sectionType = this.readShort(frame);
         short repeat = this.readShort(frame);
         short rangeCount = this.readShort(frame);
         // Each range gives the point index where it starts and the section offset it adds to
         // sectionType.
         int[] rangeStarts = new int[rangeCount];
         int[] rangeSections = new int[rangeCount];

         for(int range = 0; range < rangeCount; ++range) {
            rangeStarts[range] = this.readShort(frame);
            rangeSections[range] = this.readShort(frame);
         }

         short pointCount = this.readShort(frame);
         int[] points = new int[pointCount * 5];
         short segmentLength = this.readShort(frame);
         // These arrays are allocated again for each path, so only the current path's entries
         // reach buildTriangles.
         int[] segmentStrips = new int[pathCount * pointCount];
         this.indexArray = new short[pathCount * pointCount];
         char[][][] cells = this.session.cellBuf;
         int step;
         int point;
         short end;
         // The constant condition always selects the forward order, so points fill from 0 up to
         // pointCount - 1.
         if(0 == 0) {
            step = 1;
            point = 0;
            end = pointCount;
         } else {
            step = -1;
            point = pointCount;
            end = 0;
         }

         // each path point holds x, y, z, width and height
         for(; point != end; point += step) {
            int x = this.readInt(frame);
            int y = this.readInt(frame);
            int z = this.readInt(frame);
            short width = this.readShort(frame);
            short height = this.readShort(frame);
            int base = point * 5;
            points[base + 0] = x;
            points[base + 1] = y;
            points[base + 2] = z;
            points[base + 3] = width;
            points[base + 4] = height;
         }

         // The outline holds two edge points per path point, three shorts each. Edge e of point p
         // starts at (p * 2 + e) * 3.
         short[] outline = buildRibbonOutline(points, pointCount);
         short[] innerPoints = new short[pointCount * innerCounts[sectionType] * 3];
         // Each point adds two vertices to a strip. A segmentLength of 5 gives 10 vertices per
         // strip.
         int stripLength = segmentLength * 2;
         computeRibbonPoints(points, pointCount, outline, innerCoords, innerBase, innerCounts[sectionType], true, innerPoints, rangeCount, rangeStarts, rangeSections);
         short[] outerPoints = new short[pointCount * outerCounts[sectionType] * 3];
         computeRibbonPoints(points, pointCount, outline, outerCoords, outerBase, outerCounts[sectionType], false, outerPoints, rangeCount, rangeStarts, rangeSections);
         this.vertexBuffer = new VertexBuffer();
         this.vertexBuffer.setDefaultColor(-16777216);
         // Every strip owns the block that starts at strip * stripLength, so stripCount must cover
         // all the strips a path produces.
         VertexArray positions = newVertexArray(stripCount * stripLength);
         // Texture coordinates have two components, stored as 2-byte values.
         VertexArray texCoords = new VertexArray(stripCount * stripLength, 2, 2);
         int[] stripLengths = new int[1];
         stripLengths[0] = stripLength;
         this.stripArrays = new TriangleStripArray[stripCount];

         for(int index = 0; index < this.stripArrays.length; ++index) {
            // Each strip array draws stripLength vertices starting at its own block, with indices
            // taken implicitly.
            this.stripArrays[index] = new TriangleStripArray(index * stripLength, stripLengths);
         }

         int segment = 0;
         short[] sectionUv = new short[2];
         int range = -1;
         short[] innerUv = new short[innerCounts[sectionType] * 2];
         short[] outerUv = new short[outerCounts[sectionType] * 2];

         while(segment < pointCount - 1) {
            // range starts at -1 and advances when the segment reaches the next range start.
            // rangeStarts[0] must not exceed the first drawn segment, or rangeSections[range]
            // would be read at -1.
            if(rangeStarts.length > range + 1 && segment >= rangeStarts[range + 1]) {
               ++range;
            }

            int next = (segment + 1) * 5;
            // skip segments whose start and end points coincide
            if(points[segment * 5 + 0] == points[next + 0] && points[segment * 5 + 1] == points[next + 1] && points[segment * 5 + 2] == points[next + 2]) {
               // Segments step by segmentLength - 1, so neighbouring segments share an end point.
               // With segmentLength 4, segments begin at points 0, 3 and 6.
               segment += segmentLength - 1;
               continue;
            }

            int cursor = -1;
            short[] vertices = new short[stripLength * 3];

            for(int p = segment; p < segment + segmentLength && p < pointCount; ++p) {
               int edgeB = (p * 2 + 1) * 3;
               ++cursor;
               // Each vertex is written as x, z, -y of the source point. The second edge comes
               // before the first, so the strip alternates between the two edges.
               vertices[cursor] = outline[edgeB + 0];
               ++cursor;
               vertices[cursor] = outline[edgeB + 2];
               ++cursor;
               vertices[cursor] = (short)(-outline[edgeB + 1]);
               int edgeA = (p * 2 + 0) * 3;
               ++cursor;
               vertices[cursor] = outline[edgeA + 0];
               ++cursor;
               vertices[cursor] = outline[edgeA + 2];
               ++cursor;
               vertices[cursor] = (short)(-outline[edgeA + 1]);
            }

            // Per segment the strips follow in this order: the surface, edge to first inner layer,
            // inner layer pairs, first outer layer to edge, and outer layer pairs. That makes 1 +
            // inner count + outer count strips.
            setVertexData(strip * stripLength, positions, stripLength, vertices);
            int sectionIndex = sectionType + rangeSections[range];
            int skin = sectionMaterials[sectionIndex * 3 + 0];
            buildRibbonVertices(false, stripLength, vertices, texCoords, strip * stripLength, textureRects, skin, sectionMaterials[sectionIndex * 3 + 1], sectionMaterials[sectionIndex * 3 + 2], sectionUv, 0, true);
            this.appearanceIndex[strip] = skin;

            // Each of the segment's segmentLength - 1 spans is mapped to this surface strip and to
            // its skin's colorIndex value.
            for(int k = 0; k < segmentLength - 1; ++k) {
               segmentStrips[path * (pointCount - 1) + segment + k] = strip;
               this.indexArray[path * (pointCount - 1) + segment + k] = this.colorIndex[skin];
            }

            int nextStrip = strip + 1;
            cursor = -1;

            for(int p = segment; p < segment + segmentLength && p < pointCount; ++p) {
               int innerOffset = (p * innerCounts[sectionType] + 0) * 3;
               int edgeA = (p * 2 + 0) * 3;
               ++cursor;
               vertices[cursor] = outline[edgeA + 0];
               ++cursor;
               vertices[cursor] = outline[edgeA + 2];
               ++cursor;
               vertices[cursor] = (short)(-outline[edgeA + 1]);
               ++cursor;
               vertices[cursor] = innerPoints[innerOffset + 0];
               ++cursor;
               vertices[cursor] = innerPoints[innerOffset + 2];
               ++cursor;
               vertices[cursor] = (short)(-innerPoints[innerOffset + 1]);
            }

            setVertexData(nextStrip * stripLength, positions, stripLength, vertices);
            // Inner materials for a path start at innerBase. The range's section offset then
            // selects a block of innerCounts[sectionType] layers.
            int layerIndex = innerBase + rangeSections[range] * innerCounts[sectionType];
            int layerSkin = innerMaterials[layerIndex * 3 + 0];
            buildRibbonVertices(false, stripLength, vertices, texCoords, nextStrip * stripLength, textureRects, layerSkin, innerMaterials[layerIndex * 3 + 1], innerMaterials[layerIndex * 3 + 2], innerUv, 0, true);
            int current = nextStrip + 1;
            this.appearanceIndex[nextStrip] = layerSkin;

            for(int layer = 1; layer < innerCounts[sectionType]; ++layer) {
               cursor = -1;

               for(int p = segment; p < segment + segmentLength && p < pointCount; ++p) {
                  int previousOffset = (p * innerCounts[sectionType] + layer - 1) * 3;
                  int currentOffset = (p * innerCounts[sectionType] + layer) * 3;
                  ++cursor;
                  vertices[cursor] = innerPoints[previousOffset + 0];
                  ++cursor;
                  vertices[cursor] = innerPoints[previousOffset + 2];
                  ++cursor;
                  vertices[cursor] = (short)(-innerPoints[previousOffset + 1]);
                  ++cursor;
                  vertices[cursor] = innerPoints[currentOffset + 0];
                  ++cursor;
                  vertices[cursor] = innerPoints[currentOffset + 2];
                  ++cursor;
                  vertices[cursor] = (short)(-innerPoints[currentOffset + 1]);
               }

               setVertexData(current * stripLength, positions, stripLength, vertices);
               int innerIndexAt = innerBase + layer + rangeSections[range] * innerCounts[sectionType];
               int innerSkinAt = innerMaterials[innerIndexAt * 3 + 0];
               // The last offset before the flag grows by 2 per layer, so each layer uses its own
               // pair of entries in innerUv.
               buildRibbonVertices(false, stripLength, vertices, texCoords, current * stripLength, textureRects, innerSkinAt, innerMaterials[innerIndexAt * 3 + 1], innerMaterials[innerIndexAt * 3 + 2], innerUv, layer * 2, true);
               this.appearanceIndex[current] = innerSkinAt;
               ++current;
            }

            cursor = -1;

            for(int p = segment; p < segment + segmentLength && p < pointCount; ++p) {
               int outerOffset = (p * outerCounts[sectionType] + 0) * 3;
               ++cursor;
               vertices[cursor] = outerPoints[outerOffset + 0];
               ++cursor;
               vertices[cursor] = outerPoints[outerOffset + 2];
               ++cursor;
               vertices[cursor] = (short)(-outerPoints[outerOffset + 1]);
               int edgeB = (p * 2 + 1) * 3;
               ++cursor;
               vertices[cursor] = outline[edgeB + 0];
               ++cursor;
               vertices[cursor] = outline[edgeB + 2];
               ++cursor;
               vertices[cursor] = (short)(-outline[edgeB + 1]);
            }

            setVertexData(current * stripLength, positions, stripLength, vertices);
            int outerLayerIndex = outerBase + rangeSections[range] * outerCounts[sectionType];
            int outerSkin = outerMaterials[outerLayerIndex * 3 + 0];
            buildRibbonVertices(false, stripLength, vertices, texCoords, current * stripLength, textureRects, outerSkin, outerMaterials[outerLayerIndex * 3 + 1], outerMaterials[outerLayerIndex * 3 + 2], outerUv, 0, false);
            this.appearanceIndex[current] = outerSkin;
            strip = current + 1;

            for(int layer = 1; layer < outerCounts[sectionType]; ++layer) {
               cursor = -1;

               for(int p = segment; p < segment + segmentLength && p < pointCount; ++p) {
                  int currentOffset = (p * outerCounts[sectionType] + layer) * 3;
                  int previousOffset = (p * outerCounts[sectionType] + layer - 1) * 3;
                  ++cursor;
                  vertices[cursor] = outerPoints[currentOffset + 0];
                  ++cursor;
                  vertices[cursor] = outerPoints[currentOffset + 2];
                  ++cursor;
                  vertices[cursor] = (short)(-outerPoints[currentOffset + 1]);
                  ++cursor;
                  vertices[cursor] = outerPoints[previousOffset + 0];
                  ++cursor;
                  vertices[cursor] = outerPoints[previousOffset + 2];
                  ++cursor;
                  vertices[cursor] = (short)(-outerPoints[previousOffset + 1]);
               }

               setVertexData(strip * stripLength, positions, stripLength, vertices);
               int outerIndexAt = outerBase + layer + rangeSections[range] * outerCounts[sectionType];
               int outerSkinAt = outerMaterials[outerIndexAt * 3 + 0];
               buildRibbonVertices(false, stripLength, vertices, texCoords, strip * stripLength, textureRects, outerSkinAt, outerMaterials[outerIndexAt * 3 + 1], outerMaterials[outerIndexAt * 3 + 2], outerUv, layer * 2, false);
               this.appearanceIndex[strip] = outerSkinAt;
               ++strip;
            }

            segment += segmentLength - 1;
         }

         // The bases advance by the layer count times repeat, so the next path reads its own
         // material block.
         innerBase += innerCounts[sectionType] * repeat;
         outerBase += outerCounts[sectionType] * repeat;
         this.labelNode.buildTriangles(outline, pointCount, segmentStrips, this.indexArray);
         // Positions are scaled by 1/32, so a stored 320 becomes 10.0. Texture coordinates are
         // scaled by 1/256. Each path creates a new buffer, so after the loop these fields hold
         // the last path's data.
         this.vertexBuffer.setPositions(positions, 0.03125F, (float[])null);
         this.vertexBuffer.setTexCoords(0, texCoords, 0.00390625F, (float[])null);
      }

      this.enterState(frameId);
      // colorIndex and indexArray are released once they have been used, and System.gc runs before
      // the method returns.
      this.colorIndex = null;
      this.indexArray = null;
      System.gc();
      return true;
   }

}
