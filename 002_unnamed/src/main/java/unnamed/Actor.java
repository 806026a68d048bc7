/*
 * Holds a large set of game-object state in one class, plus fixed-point scaling helpers and
 * placement on a packed point table. The scaling helpers shift a value by green in one direction
 * or the other, so descale and rescale undo each other apart from low bits lost on a right shift.
 * The point methods read data as five-short records, bounded by count, set checkpointIndex, and
 * derive ammoCount from the record's third value. moveToPoint also asks world.animHolder to map
 * the point so it can set cameraX. findNearestPoint needs children to hold at least four actors.
 */
package unnamed;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class Actor implements Runnable {
	private static final Object lock = new Object();
	private static MIDlet midlet;
	private Mesh bodyMesh;
	private static String text = "";
	private static byte[] fileBytes = {-85, 74, 83, 82, 49, 56, 52, -69, 13, 10, 26, 10};
	private byte[] bytes;
	private static byte[] byteTable = {-1, 23, 23, 23, 23, 24, 23, 23, 23, 24, 23, 26, 24, 23, 24, 24, 24, 25, 24, 23, 23, 23, 9, -1, 25, 23, 23};
	private int[] scratch;
	private Player player;
	private CompositingMode compositing;
	private Appearance appearance;
	private VertexArray vertexArray;
	private VertexBuffer vertexBuffer;
	private float[][] matrices;
	private float[][] flagPos;
	private float[] floats;
	private float[][] frames;
	private Mesh bodyMesh2;
	private int[] bodyIndices;
	private Mesh mesh;
	private int[] headIndices;
	private Mesh dustMesh;
	private int[] limbIndices;
	private Appearance[] appearances;
	private float[][] anchors;
	private boolean boostActive;
	private int fadeTimer;
	private int blinkTimer;
	private int baseY;
	private Actor headActor;
	private int comboCount;
	private int animTime;
	private int brakeRate;
	private int fallSpeed;
	private int gravity;
	private int pathCounter;
	private int cells;
	private int counts;
	private int grid;
	private int pauses;
	private int misses;
	private int health;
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
	private int boostLevel;
	private int offsetY;
	private int flags;
	private int heading;
	private int angleDelta;
	private int endX;
	private int endY;
	private int colorIndex;
	private int lineWidth;
	private int fade;
	private int velocity;
	private int alpha2;
	private int normalX;
	private int burstCount;
	private int bufferSize;
	static short[] shortBuffer;
	static int[] cosTable;
	public int rowIndex;
	public int columnIndex;
	public short carType;
	public int depthOffset;
	public int row;
	public int edgeCount;
	public int contactCount;
	public Actor[] children;
	/**
	 * Signed shift amount for the scaling helpers; its sign picks the shift direction.
	 */
	public int green;
	public int impactDistance;
	public static boolean running = true;
	public static int frameRate = 30;
	public static int frameDelay = 10;
	/**
	 * Number of point records in data that the point methods scan or clamp to.
	 */
	public int count;
	public int checkpointIndex;
	public int column;
	public int nextWaypoint;
	public int direction;
	public int lapOffset;
	public int sectorX;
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
	public Mesh[] meshes;
	public int[][] grid2;
	public int[] fixedMatrix;
	public int groundLevel;
	public Actor activeActor;
	public char[] chars;
	public int charCount;
	public boolean dirty;
	public char[] nameChars;
	public int baseIndex;
	public String[] names;
	public boolean failed;
	public Actor owner;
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
	public boolean isSolid;
	public int jumpHeight;
	public int impactA;
	public int blue;
	public int elapsed;
	public int hudScore;
	/**
	 * Point records of five shorts each: x at offset 0, z at offset 1, and at offset 2 a value
	 * read as unsigned 16 bits.
	 */
	public short[] data;
	public int cameraX;
	public int[][] bestScores;
	public int velX;
	public char[][][] glyphs;
	public int velY;
	public int elapsed2;
	public char[][] textLines;
	public int lineStep;
	public int holdTimer;
	public int tableOffset;
	public int flashTimer;
	public int accelX;
	public int accelY;
	public String caption;
	public int delayTimer;
	public int altitude;
	public int angle;
	public int ballX;
	public int ballY;
	public int ammoCount;
	public int cameraZ;
	public int posZ;
	public int gainLevel;
	public int horizon;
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
	public Actor[] debris;
	public int state;
	public int mode;
	public int level;
	public int score;
	public int target;
	public int limit;
	int slot;
	World world;
	byte[][] chunks;
	String[] strings;
	Object handle;
	Actor[] actors;
	Actor[] actorPool;
	Transform localTransform;
	int counter;

	// Shifts right by green (left when green is negative).
	int descale(int i) {
		// Example: with green 3, descale(64) gives 8; with green -2 it gives 256.
		if (green < 0) {
			return i << (-green);
		}
		return i >> green;
	}

	/**
	 * Same result as descale for every input.
	 */
	int descaleLength(int i) {
		if (green < 0) {
			return i << (-green);
		}
		return i >> green;
	}

	// Shifts left by green (right when green is negative).
	int rescale(int i) {
		// With green 3, rescale(8) gives 64, reversing descale(64); with green -2, rescale(256)
		// gives 64.
		if (green < 0) {
			return i >> (-green);
		}
		return i << green;
	}

	/**
	 * Same result as rescale; the order of the sign test does not change it.
	 */
	int rescaleLength(int i) {
		if (green >= 0) {
			return i << green;
		} else {
			return i >> (-green);
		}
	}

	int rescaleOffset(int i) {
		if(green >= 0)
			return i << green;
		else
			return i >> (-green);
	}

	/**
	 * Clamps only from above, so an index past the end selects the last record.
	 */
	public void moveToPoint(int index) {
		if(index >= count)
			index = count - 1;
		// Temporary actor that mapPoint fills in; only its posX is read back.
		Actor actor = new Actor(false, false, false);
		velX = 0;
		velY = 0;
		lineStep = 0;
		// Record coordinates are stored four bits smaller than posX and posZ, so they are shifted
		// up here.
		posX = data[index * 5] << 4;
		posZ = data[index * 5 + 1] << 4;
		checkpointIndex = index;
		// Coordinates are passed eight bits larger, with z negated; the mapped x is shifted back
		// down into cameraX.
		world.animHolder.mapPoint(posX << 8, -posZ << 8, actor);
		cameraX = actor.posX >> 8;
		kind = 0;
		holdTimer = 0;
		velX = 0;
		velY = 0;
		lineStep = 0;
		// The unsigned mask keeps negative shorts positive, so a stored -1 counts as 65535; a
		// stored 0 gives 0x4000 << 8 = 0x400000.
		ammoCount = ((data[checkpointIndex * 5 + 2] & 0xffff) + 0x4000) << 8;
	}

	/**
	 * Picks the record closest to the current posX and posZ and makes it the checkpoint, without
	 * moving the actor.
	 */
	public void findNearestPoint()
	{
		// Large start value, so the first record whose squared distance is smaller replaces it.
		int dist = 0x40000000;
		// Clears motion on the first four children before the search; the array must have at least
		// four entries.
		children[0].resetMotion();
		children[1].resetMotion();
		children[2].resetMotion();
		children[3].resetMotion();
		int i = 0;
		for(int j = 0; j < count; j++)
		{
			int dx = posX - (data[j * 5] << 4);
			int dy = posZ - (data[j * 5 + 1] << 4);
			// Each difference is shifted down four bits before squaring, which brings it back to
			// record units and keeps the sum small enough for an int.
			int ndist = (dx>>4) * (dx>>4) + (dy>>4) * (dy>>4);
			// Strict comparison, so on a tie the earlier record wins; if count is 0, index 0 is
			// kept.
			if (dist > ndist)
			{
				dist = ndist;
				i = j;
			}
		}

		checkpointIndex = i;
		// Same derivation as in moveToPoint, based on the nearest record found.
		ammoCount = ((data[checkpointIndex * 5 + 2] & 0xffff) + 0x4000) << 8;
	}

}
