/*
 * Holds the state of one game object and also serves as a track-mesh, sound and steering helper,
 * depending on which methods are used on an instance. buildStrip turns per-vertex tables into a
 * triangle strip of pooled vertex and face entities with neighbour links. snapToTrack then walks a
 * moving entity across those faces, sliding along blocked edges, and interpolateHeight gives the
 * height at the point it settles on. loadStrings reads a record table, playSound and releaseSound
 * manage one media Player under the cache lock, updateTarget picks a nearby car from world.cars to
 * steer away from, and resetState restores defaults for a new run. buildStrip must run on the
 * track instance before snapToTrack uses its pool and faceList.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class Entity implements Runnable {
    private static MIDlet midlet;
    private static String statusText = "";
    public static boolean running;
    /**
     * Three slots used by two methods on the same instance: updateTarget keeps the chosen car
     * index, the pauses difference and a gap or steering offset in them, and playSound reads
     * per-sound loop counts from them by sound number.
     */
    private int[] scratch;
    /**
     * The one Player this instance owns; playSound replaces it and releaseSound closes it, both
     * under the cache lock.
     */
    private Player player;
    private CompositingMode compositing;
    private VertexArray vertexArray;
    private VertexBuffer vertexBuffer;
    private Mesh mesh;
    private Mesh dustMesh;
    private boolean boostActive;
    private int fadeTimer;
    private int baseY;
    private int contactCount;
    private Entity headActor;
    private int comboCount;
    private int animTime;
    private int boostMesh;
    private int brakeRate;
    private int fallSpeed;
    private int gravity;
    private int pathCounter;
    private int cells;
    private int counts;
    private int grid;
    private int pauses;
    private int misses;
    private Transform transform;
    private boolean autoSteer;
    private boolean culled;
    private int hitCount;
    private int attackTimer;
    private int deltaZ;
    private int axisDotA;
    private int ammo;
    private int axisDotD;
    private int cooldown;
    private int normalY;
    private int animFrame;
    private int animSpeed;
    private int blendWeight;
    private int keyFlags;
    private int kills;
    private int cameraDistance;
    private int bonus2;
    private int moveState;
    private int delay;
    private int heading;
    private int angleDelta;
    private int endX;
    private int endY;
    private int colorIndex;
    private int lineWidth;
    private int fade;
    private int alpha2;
    private int normalX;
    private int burstCount;
    private int bufferSize;
    private int gapC;
    public int rowIndex;
    public int columnIndex;
    public short carType;
    public int depthOffset;
    public int edgeCount;
    public int blinkTimer;
    public int distance;
    public Entity[] children;
    public int green;
    public int bumpTimer;
    public int count;
    public int checkpointIndex;
    public int column;
    public int nextWaypoint;
    public int direction;
    public int lapOffset;
    public int speedCap;
    public int accelRate;
    public int sectorY;
    public int depth;
    public int progress;
    public int heightValue;
    public int lookAhead;
    public boolean active;
    public short attachedTo;
    public int[] bonuses;
    public int codeCount;
    public boolean finished;
    public int[] fixedMatrix;
    public int groundLevel;
    public Entity activeActor;
    public int charCount;
    public boolean dirty;
    public int baseIndex;
    public String[] names;
    public boolean failed;
    public short[] deltas;
    public int deltaCount;
    public char[] charBuffer;
    public int count2;
    public int[] bestCosts;
    public int posX;
    public boolean active2;
    public int angularVelocity;
    public int cursor;
    public String label;
    public boolean active3;
    public int jumpHeight;
    public int impactA;
    public int blue;
    public int elapsed;
    public int hudScore;
    public short[] data;
    public int cameraX;
    public int velX;
    public int velY;
    public int elapsed2;
    public int lineStep;
    public int holdTimer;
    /**
     * Used as the face mask in snapToTrack, where a face can be entered when its carType shares a
     * bit with it. loadStrings reads it from the header, and setAnimation uses it as the current
     * entry.
     */
    public int tableOffset;
    public int flashTimer;
    public int accelX;
    public int accelY;
    public int delayTimer;
    public int altitude;
    public int angle;
    public int ballX;
    public int ballY;
    public int ammoCount;
    public int cameraZ;
    public int posZ;
    public int gainLevel;
    public int impulse;
    public int coinCount;
    public int drag;
    public int bounce;
    public int friction;
    public int bonus;
    public int kind;
    public int accelZ;
    public boolean crashed;
    public int highScore;
    public int fireDelay;
    public Entity[] debris;
    public int bitCount;
    public int alpha;
    public int bitMask;
    public int velocity;
    public int bitTemp;
    public int bitmap;
    int flag;
    Car world;
    byte[][] resources;
    String[] mimeTypes;
    /**
     * Lock object for the sound methods; playSound synchronizes on it directly, so it must be set
     * before any call.
     */
    Object cache;
    /**
     * Strip vertices built by buildStrip: bitMask and bonus act as the two plan coordinates and
     * angle as the value interpolated across a face.
     */
    Entity[] pool;
    /**
     * Strip triangles: data holds three vertex indices, and in snapToTrack a set high bit reverses
     * that edge. deltas holds the face across each edge or a negative value, angle and bitMask
     * hold per-quad attributes, and carType holds the enable bits.
     */
    Entity[] faceList;
    int cosHeading;

    /**
     * Allocates the per-instance arrays and the 20 debris entities, four children and the head
     * helper; resetState later relies on all 20 debris slots being filled.
     */
    public Entity(final Car world, final boolean b) {
        int i = 0;
        this.debris = new Entity[20];
        this.world = world;
        this.activeActor = null;
        this.animTime = -1;
        this.fixedMatrix = new int[16];
        this.children = new Entity[4];
        this.bonuses = new int[4];
        this.bestCosts = new int[3];
        this.scratch = new int[3];
        for (; i < 20; ++i) {
            this.debris[i] = new Entity();
        }
        this.headActor = new Entity(false, false, false);
        this.transform = new Transform();
        for (int i1 = 0; i1 < 4; ++i1) {
            this.children[i1] = new Entity(false, false, false);
        }
    }

    /**
     * Builds 2*groupCount vertices from table21 (three shorts each, in the order bitMask, bonus,
     * angle) and 2*groupCount-2 triangles. Vertices 2k and 2k+1 form one cross-section, and faces
     * 2k and 2k+1 split the quad between sections k and k+1. table22 and table23 give one angle
     * and one bitMask per quad, shared by both its faces. For example, groupCount 3 gives 6
     * vertices and 4 faces; faces 0 and 1 read entry 0 and faces 2 and 3 read entry 1.
     */
    public void buildStrip(final short[] table21, final int groupCount, final int[] table22, final short[] table23) {
        // -1 has every bit set, so every face, whose carType is 8191, passes snapToTrack's mask
        // test until tableOffset changes.
        tableOffset = -1;
        green = 3;
        elapsed = groupCount << 1;
        pool = new Entity[elapsed];
        int src2 = 0;
        short src = 0;
        short i = 0;
        while (i < elapsed) {
            pool[i] = new Entity(false, false, false, false, false, false);
            pool[i].bitMask = table21[src++];
            pool[i].bonus = table21[src++];
            pool[i].angle = table21[src++];
            ++i;
        }

        deltaCount = (groupCount << 1) - 2;
        faceList = new Entity[deltaCount];

        for (i = 0; i < deltaCount; ++i) {
            faceList[i] = new Entity(false, false, false, false, false);
            faceList[i].carType = 8191;
            faceList[i].angle = table22[src2];
            faceList[i].bitMask = table23[src2];

            if ((i & 1) == 0) {
                // even triangle: uses vertices [i+2, i+3, i]
                faceList[i].data[0] = (short)(i + 2);
                faceList[i].data[1] = (short)(i + 3);
                faceList[i].data[2] = i;

                // deltas[k] is the face across the edge from data[k] to data[k+1], wrapping round.
                // For face 0 (vertices 2, 3, 0), edge 2-3 borders face 3 and edge 3-0 borders face
                // 1, while the outer edge 0-2 has no neighbour.
                faceList[i].deltas[0] = (short)(i + 3);
                faceList[i].deltas[1] = (short)(i + 1);
                faceList[i].deltas[2] = -1;
            } else {
                // odd triangle: uses vertices [i, i-1, i+2]
                faceList[i].data[0] = i;
                faceList[i].data[1] = (short)(i - 1);
                faceList[i].data[2] = (short)(i + 2);

                // For odd faces the first neighbour is the previous quad's even face; for face 1
                // this gives -2, which the walk's non-negative check treats as no face.
                faceList[i].deltas[0] = (short)(i - 3);
                // The attribute index advances only after an odd face, so both faces of a quad
                // share one table22 and table23 entry.
                ++src2;
                faceList[i].deltas[1] = (short)(i - 1);
                faceList[i].deltas[2] = -1;
            }
        }

        // degenerate triangles are bypassed by linking their two neighbours directly
        for (short i2 = 0; i2 < deltaCount; ++i2) {
            final Entity entity2 = pool[faceList[i2].data[0]];
            final Entity entity3 = pool[faceList[i2].data[1]];
            final Entity entity4 = pool[faceList[i2].data[2]];

            // A face is degenerate when any two of its vertices match in all three values.
            if ((entity2.bitMask == entity3.bitMask && entity2.bonus == entity3.bonus && entity2.angle == entity3.angle)
                    || (entity3.bitMask == entity4.bitMask && entity3.bonus == entity4.bonus && entity3.angle == entity4.angle)
                    || (entity4.bitMask == entity2.bitMask && entity4.bonus == entity2.bonus && entity4.angle == entity2.angle)) {

                // n3 and n4 are the neighbours on the face's two inner edges. The parity tests
                // pick, in each neighbour, the slot that pointed back at this face. Example: if
                // even face 4 collapses, face 5's deltas[1] becomes 7 and face 7's deltas[0]
                // becomes 5.
                final short n3 = (short)((i2 & 0x1) != 0 ? faceList[i2].deltas[0] : faceList[i2].deltas[1]);
                final short n4 = (short)((i2 & 0x1) != 0 ? faceList[i2].deltas[1] : faceList[i2].deltas[0]);

                if (n3 >= 0 && n4 >= 0 && n4 < deltaCount && n3 < deltaCount) {
                    if ((n3 & 0x1) == 0 && (n4 & 0x1) == 0) {
                        faceList[n3].deltas[0] = n4;
                        faceList[n4].deltas[1] = n3;
                    } else if ((n3 & 0x1) != 0 && (n4 & 0x1) != 0) {
                        faceList[n3].deltas[1] = n4;
                        faceList[n4].deltas[0] = n3;
                    } else if ((n3 & 0x1) == 0 && (n4 & 0x1) != 0) {
                        faceList[n3].deltas[0] = n4;
                        faceList[n4].deltas[0] = n3;
                    } else {
                        faceList[n3].deltas[1] = n4;
                        faceList[n4].deltas[1] = n3;
                    }
                }
            }
        }

        // After the loops i equals deltaCount, so this clears the forward link of the last even
        // face, since i+3 would point past the list. The index is only valid when there are
        // at least two groups.
        faceList[i - 2].deltas[0] = -1;
    }

    // Moves the entity across the triangle strip toward the target point, only entering
    // faces enabled by tableOffset; falls back to a full search when the walk gives up.
    void snapToTrack(final int angularVelocity, final int count2, final Entity entity) {
        // The entity's own angularVelocity and count2 hold its current position and the arguments
        // hold the target. Both are compared below against vertex values shifted left by 8, so one
        // vertex unit spans 256.
        entity.angularVelocity = descaleLength(entity.angularVelocity);
        entity.count2 = descale(entity.count2);

        int angularVelocity2 = descaleLength(angularVelocity);
        int count3 = descale(count2);
        short carType = entity.carType;
        // i counts walk steps (at most seven) and n remembers the edge last slid along (-1 for
        // none). carType keeps the face before the last step, so carType == entity.carType means
        // no step has been taken yet in this call.
        int i = 0;
        int n = -1;

        while (i <= 6 && entity.carType != -1) {
            final Entity entity2 = faceList[entity.carType];
            int n2 = 0;

            while (true) {
                if (n2 < 3) {
                    final int n3;
                    if (n2 >= 2) {
                        n3 = 0;
                    } else {
                        n3 = n2 + 1;
                    }

                    final boolean b2;
                    final Entity entity3;
                    final Entity entity4;

                    // A negative vertex index marks a reversed edge: the endpoints swap, and b2
                    // flips which sign of the side test counts as inside.
                    if (entity2.data[n2] < 0) {
                        b2 = true;
                        entity3 = pool[entity2.data[n3] & 0x7FFF];
                        entity4 = pool[entity2.data[n2] & 0x7FFF];
                    } else {
                        b2 = false;
                        entity3 = pool[entity2.data[n2] & 0x7FFF];
                        entity4 = pool[entity2.data[n3] & 0x7FFF];
                    }

                    // Cross product of the target, relative to the edge start, with the edge
                    // normal (dy, -dx); its sign tells which side of the edge line the target lies
                    // on.
                    final long lng = (angularVelocity2 - ((long) entity3.bitMask << 8)) * ((long) (entity4.bonus - entity3.bonus) << 8)
                            + (count3 - ((long) entity3.bonus << 8)) * ((long) (entity3.bitMask - entity4.bitMask) << 8);

                    // the target is on the inner side of this edge
                    if (b2 ? lng > 0L : lng <= 0L) {
                        ++n2;
                        continue;
                    }

                    // n4 and n5 are the movement's dy and -dx. lng2 and lng3 place each edge
                    // endpoint relative to the movement line, and lng4 places the current position
                    // relative to the edge.
                    final int n4 = count3 - entity.count2;
                    final int n5 = entity.angularVelocity - angularVelocity2;
                    final long lng2 = (long) ((entity3.bitMask << 8) - entity.angularVelocity) * n4
                            + (long) ((entity3.bonus << 8) - entity.count2) * n5;
                    final long lng3 = (long) ((entity4.bitMask << 8) - entity.angularVelocity) * n4
                            + (long) ((entity4.bonus << 8) - entity.count2) * n5;
                    final long lng4 = (entity.angularVelocity - ((long) entity3.bitMask << 8)) * ((long) (entity4.bonus - entity3.bonus) << 8)
                            + (entity.count2 - ((long) entity3.bonus << 8)) * ((long) (entity3.bitMask - entity4.bitMask) << 8);

                    final boolean b3;
                    if (!b2) {
                        // The edge counts as crossed when the movement passes between its
                        // endpoints or the current position already lies outside it; otherwise the
                        // next edge is tried.
                        b3 = (lng2 > 0L && lng3 <= 0L) || lng4 > 0L;
                    } else {
                        b3 = (lng2 <= 0L && lng3 > 0L) || lng4 <= 0L;
                    }

                    if (!b3) {
                        ++n2;
                        continue;
                    }

                    final short carType2 = entity2.deltas[n2];

                    // Steps into the neighbour only if it exists and its enable bits overlap
                    // tableOffset; the walk then restarts on the new face, which uses up one of
                    // the seven steps.
                    if (carType2 >= 0 && (faceList[carType2].carType & this.tableOffset) != 0) {
                        carType = entity.carType;
                        entity.carType = carType2;
                        n = -1;
                    } else {
                        // Before any step, an edge already slid along is skipped so the remaining
                        // edges can still be tested.
                        if (n == n2 && carType == entity.carType) {
                            n = n2;
                            ++n2;
                            continue;
                        }
                        // A second blocked edge before any step means the target is wedged in a
                        // corner. It is reset to the current position, and n2 = 3 ends the loop as
                        // if the point were inside.
                        if (n != -1 && carType == entity.carType) {
                            angularVelocity2 = entity.angularVelocity;
                            n2 = 3;
                            count3 = entity.count2;
                        } else {
                            // slide the target back along the blocking edge
                            final long lng5 = (long) (entity4.bitMask - entity3.bitMask) << 8;
                            final long lng6 = (long) (entity4.bonus - entity3.bonus) << 8;
                            final long n13 = lng6 * lng6 + lng5 * lng5 << 2;
                            // lng7 is five times the cross product and n13 is four times the
                            // squared edge length, so the target moves 1.25 times its offset from
                            // the line and ends a quarter of that offset on the other side.
                            // Example: edge (0,0) to (1,0) gives lng5 256, lng6 0 and n13 262144;
                            // target (100,40) gives lng7 -51200, so count3 changes by -50 and 40
                            // becomes -10.
                            final long lng7 = (lng6 * (angularVelocity2 - (entity3.bitMask << 8)) - lng5 * (count3 - (entity3.bonus << 8))) * 5;

                            if (n13 != 0L) {
                                angularVelocity2 -= (int) (lng6 * lng7 / n13);
                                count3 += (int) (lng5 * lng7 / n13);
                                n = n2;
                            } else {
                                n = n2;
                            }
                        }
                    }
                }

                // Fewer than three passed edges means a step or a slide happened, so the outer
                // loop retries on the current face with the current target.
                if (n2 != 3) {
                    ++i;
                    break;
                }

                // All three edges passed, so the target lies in the current face. The entity takes
                // the target as its position, the interpolated height in posX, the face's enable
                // bits in attachedTo and the quad attributes in codeCount and deltaCount.
                if (entity.carType >= 0) {
                    entity.attachedTo = entity2.carType;
                    entity.angularVelocity = rescale(angularVelocity2);
                    entity.count2 = rescaleLength(count3);
                    entity.posX = rescaleOffset(interpolateHeight(entity.carType, angularVelocity2, count3));
                    entity.codeCount = faceList[entity.carType].angle;
                    entity.deltaCount = faceList[entity.carType].bitMask;
                }
                return;
            }
        }

        // Reached after seven steps or when the entity has no face. Every face is scanned for one
        // containing the target, without the tableOffset mask. When no face contains it, carType
        // is -1 and the position fields are untouched; with no faces at all, nothing changes.
        if (deltaCount >= 1) {
            entity.carType = -1;

            for (int j = 0; j < deltaCount; ++j) {
                int n14 = 0;
                final Entity entity5 = faceList[j];

                for (; n14 < 3; ++n14) {
                    final int n15;
                    if (n14 >= 2) {
                        n15 = 0;
                    } else {
                        n15 = n14 + 1;
                    }

                    final Entity entity6;
                    final Entity entity7;
                    final boolean b4;

                    if (entity5.data[n14] < 0) {
                        entity6 = pool[entity5.data[n15] & 0x7FFF];
                        entity7 = pool[entity5.data[n14] & 0x7FFF];
                        b4 = true;
                    } else {
                        entity6 = pool[entity5.data[n14] & 0x7FFF];
                        b4 = false;
                        entity7 = pool[entity5.data[n15] & 0x7FFF];
                    }

                    final long lng8 = (angularVelocity2 - ((long) entity6.bitMask << 8)) * ((long) (entity7.bonus - entity6.bonus) << 8)
                            + (count3 - ((long) entity6.bonus << 8)) * ((long) (entity6.bitMask - entity7.bitMask) << 8);

                    // The walk's side test inverted: any edge with the target outside it rejects
                    // the face.
                    if (b4 ? lng8 <= 0L : lng8 > 0L) {
                        break;
                    }
                }

                if (n14 == 3) {
                    entity.carType = (short) j;
                    entity.angularVelocity = rescale(angularVelocity2);
                    entity.count2 = rescaleLength(count3);
                    entity.posX = rescaleOffset(interpolateHeight(j, angularVelocity2, count3));
                    entity.codeCount = this.faceList[entity.carType].angle;
                    entity.deltaCount = this.faceList[entity.carType].bitMask;
                    return;
                }
            }
        }
    }

    /**
     * Returns the linear interpolation of the vertices' angle values over face n at point (n2,
     * n3), in the same 256-times scale as the point, using the 2D determinant n5 of two edge
     * vectors. Example: vertices (0,0,0), (1,0,0) and (1,1,10) with point (256,128) give n5 -65536
     * and a result of 1280, which is 5 times 256, halfway up the rising edge.
     */
    int interpolateHeight(final int n, final int n2, final int n3) {
        final Entity entity = this.faceList[n];
        final Entity entity2 = this.pool[0x7FFF & entity.data[0]];
        final Entity entity3 = this.pool[0x7FFF & entity.data[1]];
        final Entity entity4 = this.pool[0x7FFF & entity.data[2]];
        final long lng = n2 - (entity2.bitMask << 8);
        final long lng2 = n3 - (entity2.bonus << 8);
        final long lng3 = (long) (entity4.bitMask - entity3.bitMask) << 8;
        final long lng4 = (long) (entity4.bonus - entity3.bonus) << 8;
        final long lng5 = (long) (entity3.bitMask - entity2.bitMask) << 8;
        final long lng6 = (long) (entity3.bonus - entity2.bonus) << 8;
        final int n4 = entity2.angle << 8;
        final long n5 = lng3 * lng6 - lng4 * lng5;

        // A zero determinant means the three vertices are collinear, so the first vertex's height
        // is returned.
        if (n5 == 0L) {
            return n4;
        }

        return n4 + (int) ((((long) (entity4.angle - entity3.angle) << 8) * (lng * lng6 - lng2 * lng5)
                + ((long) (entity3.angle - entity2.angle) << 8) * (lng2 * lng3 - lng * lng4)) / n5);
    }

    /**
     * Reads a header (a string, an ignored int, tableOffset, another ignored int and a record
     * count), then that many records of int, string, int and string into bonuses, names,
     * fixedMatrix and mimeTypes. Returns the record count, or -1 when any read fails; the stream
     * is closed in both cases.
     */
    public int loadStrings(final DataInputStream dataInputStream) {
        int offset25 = -1;

        try {
            dataInputStream.readUTF();
            dataInputStream.readInt();
            this.tableOffset = dataInputStream.readInt();
            dataInputStream.readInt();
            offset25 = dataInputStream.readInt();

            // Arrays grow only when the count exceeds the previous count kept in elapsed, so a
            // smaller table reuses the old arrays and leaves their tail entries as they were.
            if (offset25 > this.elapsed) {
                this.bonuses = new int[offset25];
                this.names = new String[offset25];
                this.fixedMatrix = new int[offset25];
                this.mimeTypes = new String[offset25];
            }

            // A negative count is stored and returned unchanged, and the loop then reads nothing.
            this.elapsed = offset25;

            for (int i = 0; i < this.elapsed; ++i) {
                this.bonuses[i] = dataInputStream.readInt();
                this.names[i] = dataInputStream.readUTF();
                this.fixedMatrix[i] = dataInputStream.readInt();
                this.mimeTypes[i] = null;
                this.mimeTypes[i] = dataInputStream.readUTF();
            }
        } catch (IOException e2) {
            // On failure, elapsed keeps the new count even though some records may not have been
            // read.
            offset25 = -1;
        } finally {
            try {
                dataInputStream.close();
            } catch (IOException ex) {
            }
        }

        return offset25;
    }

    /**
     * Stops and closes activeActor's player if one is loaded, then sets lineStep to -1 to mark
     * that no sound is loaded. It runs under activeActor.cache, the same lock playSound takes on
     * that entity. An exception during closing leaves player and lineStep set. activeActor is
     * created by resetState.
     */
    void releaseSound() {
        if (this.activeActor.cache != null) {
            synchronized (this.activeActor.cache) {
                if (this.activeActor.lineStep != -1) {
                    final int index = this.activeActor.lineStep;

                    synchronized (this.activeActor.cache) {
                        // Only a non-negative index that still equals lineStep is released.
                        if (index >= 0
                                && index == this.activeActor.lineStep
                                && this.activeActor.player != null) {
                            try {
                                this.activeActor.player.deallocate();
                                this.activeActor.player.close();
                                this.activeActor.player = null;
                                this.activeActor.lineStep = -1;
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Plays resource number count through a new Player. Any previous player is closed first, the
     * volume comes from bestCosts[count] (100 when that is -1 or lower), and the loop count comes
     * from scratch[count]. Nothing happens unless active2 is set and count is non-negative.
     * Exceptions are swallowed, so lineStep records count only after start succeeds.
     */
    public void playSound(final int count, final int index14) {
        synchronized (this.cache) {
            if (this.active2) {
                if (count >= 0) {
                    try {
                        if (this.player != null) {
                            this.player.deallocate();
                            this.player.close();
                            this.player = null;
                        }

                        this.player = Manager.createPlayer(
                                new ByteArrayInputStream(this.resources[count]),
                                this.mimeTypes[count]
                        );
                        this.player.realize();

                        final VolumeControl volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
                        volumeControl.setMute(false);

                        if (this.bestCosts[count] > -1) {
                            volumeControl.setLevel(this.bestCosts[count]);
                        } else {
                            volumeControl.setLevel(100);
                        }

                        this.player.setLoopCount(this.scratch[count]);
                        this.player.start();
                        this.lineStep = count;
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Picks the first unfinished car among world.cars[1] to world.cars[4] that is close ahead and
     * roughly alongside, and sets misses to a steering offset away from it. For each car the gap
     * is 256 per checkpoint ahead plus the lookAhead difference shifted right by 6. A car
     * qualifies when the gap is from 11 to 399 and the pauses difference is under 650 either way.
     */
    private void updateTarget(final int n) {
        int offset32 = this.scratch[2];
        int n2 = 0;

        for (int i = 1; i < 5; ++i) {
            final Entity other = this.world.cars[i];

            if (!other.finished) {
                // A car with the same progress has a gap of 0, so the gap test also skips this
                // entity if it appears in world.cars.
                final int n3 = i;
                final int n4 = other.checkpointIndex - this.checkpointIndex;

                if (n4 <= 1) {
                    final int n5 = (n4 << 8) + (other.lookAhead - this.lookAhead >> 6);

                    if (n5 > 10 && n5 < 400) {
                        final int n6 = other.pauses - this.pauses;

                        if (Math.abs(n6) < 650) {
                            this.scratch[0] = n3;
                            this.scratch[1] = n6;
                            this.scratch[2] = n5;
                            n2 = 1;
                            break;
                        }
                    }
                } else {
                    // the remaining cars are too far ahead
                    break;
                }
            }
        }

        if (n2 != 0) {
            final int n7 = this.scratch[1];
            final int n8 = this.scratch[2];

            // A close car gives an offset of 1100 with the opposite sign to the pauses difference,
            // halved to 550 when the gap is under 90. Example: same checkpoint, lookAhead
            // difference 6400 (gap 100) and pauses difference 200 give -1100; a lookAhead
            // difference of 3200 (gap 50) gives -550.
            if (n8 < 160) {
                if (n7 > 0) {
                    offset32 = -1100;
                } else {
                    offset32 = 1100;
                }

                if (n8 < 90) {
                    offset32 >>= 1;
                }

                this.misses = offset32;
            }
        }

        // scratch[2] ends as the new offset. When no car is chosen or the gap is 160 or more, it
        // gets back its previous value, overwriting the gap stored during the scan.
        this.scratch[2] = offset32;
    }

    /**
     * Switches the current entry. The previous one, if non-negative, is released through world,
     * the new one is unloaded and findNearestEntry is called. Then a layout entry is read into
     * charBuffer, its length is stored in posX, and the entry is passed to world.showError.
     */
    void setAnimation(final int animOffset) {
        if (this.tableOffset >= 0) {
            this.world.releaseChildren(this.tableOffset);
        }

        this.tableOffset = animOffset;
        this.world.unloadChildren(this.tableOffset);

        int offset25 = -1;

        this.findNearestEntry();

        // Only these two values select an entry; any other value leaves offset25 at -1.
        if (animOffset == 584) {
            offset25 = 431;
        } else if (animOffset == 579) {
            offset25 = 428;
        }

        final int counts = this.world.readIndex(offset25);
        // The character count comes from the upper 16 bits of the layout word after the entry.
        final short count = (short)(this.world.layout[offset25 + 1] >> 16);
        this.charBuffer = new char[count];

        for (int i = 0; i < count; ++i) {
            this.charBuffer[i] = this.world.readChar(counts);
        }

        this.posX = count;
        this.world.showError(offset25);
    }

    /**
     * Prepares the entity for a new run with animTime: creates activeActor on first use, clears
     * references and flags, zeroes counters and restores the non-zero defaults below.
     */
    public void resetState(final int animTime) {
        if (this.activeActor == null) {
            this.activeActor = new Entity(this.world, false, false);
        }

        this.animTime = animTime;
        this.data = null;
        this.count = 0;
        this.deltas = null;
        this.dirty = false;
        this.autoSteer = false;
        this.failed = false;
        this.boostActive = false;
        this.active = false;
        this.active2 = false;
        this.active3 = false;
        this.finished = false;
        this.culled = false;
        this.hudScore = 0;
        this.delayTimer = 0;
        this.deltaCount = 0;
        this.cameraX = 0;
        this.posZ = 0;
        this.posX = 0;
        // lineStep becomes 0 here rather than the -1 that releaseSound uses to mark no loaded
        // sound.
        this.lineStep = 0;
        this.velY = 0;
        this.velX = 0;
        this.ammoCount = 0;
        this.holdTimer = 0;
        this.kind = 0;
        this.elapsed = 0;
        this.cursor = 0;
        this.highScore = 0;
        this.depthOffset = 0;
        this.columnIndex = 0;
        this.rowIndex = 0;
        this.accelY = 0;
        this.accelX = 0;
        this.accelZ = 0;
        this.edgeCount = 0;
        this.fadeTimer = 0;
        this.angle = 0;
        this.blinkTimer = 0;
        this.baseY = 0;
        this.contactCount = 0;
        this.distance = 0;
        this.bumpTimer = 0;
        this.checkpointIndex = 0;
        this.column = 0;
        this.nextWaypoint = 0;
        this.direction = 0;
        this.lapOffset = 0;
        this.speedCap = 12000;
        this.boostMesh = 0;
        this.accelRate = 20;
        this.brakeRate = 64;
        this.fallSpeed = 128;
        // Copies speedCap, so this line must stay after the speedCap assignment.
        this.gravity = this.speedCap;
        this.sectorY = 0;
        this.pathCounter = 0;
        this.depth = 0;
        this.cells = 0;
        this.counts = 0;
        this.progress = 0;
        this.heightValue = 0;
        this.grid = 0;
        this.pauses = 0;
        this.misses = 0;
        this.lookAhead = 0;
        this.flag = 0;
        this.cosHeading = 0;
        this.heading = 0;
        this.angleDelta = 0;
        this.endX = 0;
        this.bonus = 0;
        this.altitude = 0;
        this.jumpHeight = 0;
        this.endY = 0;
        this.colorIndex = 0;
        this.lineWidth = 0;
        this.fade = 0;
        this.bounce = 0;
        this.velocity = 0;
        this.baseIndex = 0;
        this.alpha2 = 0;
        this.normalX = 0;
        this.burstCount = 0;
        this.bufferSize = 0;
        this.bitTemp = 0;
        this.gapC = 0;
        this.codeCount = 0;
        this.count2 = 0;
        this.bitmap = 0;
        this.blue = 0;
        this.impactA = 0;
        this.hitCount = 0;
        this.ballY = 250;
        this.impulse = 540;
        this.cameraZ = 210;
        this.groundLevel = 580;
        this.attackTimer = 0;
        this.bitCount = 0;
        this.ballX = 0;
        this.deltaZ = 0;
        this.axisDotA = 0;
        this.alpha = 0;
        this.ammo = 0;
        this.axisDotD = 0;
        this.cooldown = 0;
        this.normalY = 0;
        this.animFrame = 0;
        this.animSpeed = 0;
        this.blendWeight = 0;
        this.keyFlags = 0;
        this.coinCount = 0;
        this.drag = 0;
        this.moveState = 0;
        this.elapsed2 = 0;
        this.fireDelay = 0;
        this.kills = 0;
        this.bitMask = 0;
        // The same field is snapToTrack's face mask, and because it is non-negative the next
        // setAnimation call releases it.
        this.tableOffset = 3000;
        this.cameraDistance = 12000;
        this.bonus2 = 0;
        this.friction = 1;
        this.flashTimer = 0;
        this.delay = 0;
        this.charCount = 0;
        this.crashed = false;
        this.angularVelocity = 0;

        this.gainLevel = 100;

        // Only posX of each debris entry is reset; the loop relies on all 20 slots having been
        // filled by the two-argument constructor.
        for (int i = 0; i < 20; ++i) {
            this.debris[i].posX = 0;
        }

        this.green = 0;
        this.comboCount = 0;
    }
}
