/*
 * Holds the per-car state and fixed-point maths for a vehicle actor, along with static helpers
 * that load packed resources and exchange requests with a score server over HTTP. One constructor
 * binds an Actor to a GameEngine and sizes the engine's group tables. The other builds a tree node
 * whose children's linked partners point back to it. Per frame, updateTransform derives heading
 * vectors from heading2 and stores the start position, and applySteering then splits the movement
 * since that point into forward and lateral parts. Every network helper follows the same sequence:
 * open a connection, post a command string and its arguments, read an int status, and release
 * everything through closeStreams.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.VertexArray;

public final class Actor {
	private static final Object lock;
	public static final byte[] m3gSignature;
	public static final byte[] attributeTable;
	public static short[] sinTable;
	public static int[] angleTable;
	private boolean active;
	private int crossTrackDist;
	private int aiHeading;
	private int pitchRate;
	private int objectX;
	private int cosRoll;
	public int countdown;
	public String label;
	public int labelIndex;
	public int speed;
	public String modelName;
	public int bodyType;
	public int contactStrength;
	public int scaleFactor;
	public int depthUnits;
	public int[][] slotTable;
	public int[] animValues;
	public boolean audioEnabled;
	public int colliderRadius;
	public GameEngine game;
	public char[] textBuffer;
	public int coinCount2;
	public Actor audioOutput;
	public Actor[] children;
	public char[] labelChars;
	public Actor link;
	public int[] colorTable;
	public int[] delays;
	public short[] trackPoints;
	public int energy;
	public int[] lookup;
	public char[] chars;
	public int[] slots;
	public int childCount;
	public Object attachment;
	public String[] texts;
	public int currentFrame;
	public int heading2;
	public boolean airborne2;
	public int componentCount;
	public int colorRed;
	public boolean active2;
	public int colorBlue;
	public VertexArray vertexArray;
	public int nodeType;
	public int[] counters;
	public int boneCount;
	public float[] weights;
	public int brakeTimer;
	public int carIndex;
	public int[][] frameTable;
	public int velX;
	public char[][][] frameText;
	public int direction;
	public Mesh body;
	public int bodyColor;
	public int[] columnValues;
	public int cosYaw;
	public char[][] columnText;
	public Appearance[] appearances;
	public boolean ended;
	public int heightSlope;
	public int decayTimer;
	public int gForce;
	public int bounceCount;
	public int sideScale;
	public int forwardScale;
	public int alertState;
	public int lookAhead;
	public boolean airborne;
	public int ammoReserve;
	public int coinCount;
	public int stateCode;
	public int stateTimer;
	public int baseSpeed;
	public int targetIndex;
	public int nodeIndex;
	public int anchorY;
	public int airTime;
	public int animIndex;
	public int baseHeight;
	public int segmentIndex;
	public int trackIndex;
	public int colorGreen;
	public int lateralX;
	public int activeFlag;
	public int elapsedTicks;
	public int dirX;

	/**
	 * The arrays sized by entryCount are created only after game.prepare() returns, so they take
	 * whatever entryCount holds at that point. Six groups are used throughout.
	 */
	public Actor(GameEngine game, boolean z, boolean z1, boolean z2) {
		slotTable = new int[6][5];
		textBuffer = new char[15];
		labelChars = new char[9];
		chars = new char[9];
		counters = new int[4];
		slots = new int[4];
		lookup = new int[4];
		colorTable = new int[4];
		delays = new int[4];
		animValues = new int[16];
		frameTable = new int[16][5];
		frameText = new char[16][5][9];
		columnValues = new int[5];
		columnText = new char[5][9];
		this.game = game;
		this.game.prepare();
		this.game.groupValues = new int[6];
		this.game.groupEntryValues = new int[6 * this.game.entryCount];
		this.game.groupIndices = new int[6];
		this.game.entryValues = new int[this.game.entryCount];
		this.game.groupStarts = new int[6];
		this.game.groupEnds = new int[6];
		this.game.entryGroupValues = new int[this.game.entryCount * 6];
		setUp();
	}

	/**
	 * Only the first childCount entries of children are visited. Each of those entries must be
	 * non-null, or the back-link loop throws.
	 */
	public Actor(int nodeType, Actor[] children, int childCount, int colorRed) {
		this.colorRed = colorRed;
		int i = 0;
		this.children = children;
		this.childCount = childCount;
		this.nodeType = nodeType;
		// link every child's partner back to this node
		for (; i < this.childCount; i++) {
			if (this.children[i].link != null) {
				this.children[i].link.link = this;
			}
		}
	}

	/**
	 * Resetting currentFrame to -1 marks that no group is loaded. A second call therefore does not
	 * unload again, and setColor and setColorFromRgb skip setColorTail.
	 */
	public void releaseModel() {
		if (chars != null) {
			chars = null;
		}

		if (currentFrame >= 0) {
			game.unloadGroup(currentFrame);
		}

		currentFrame = -1;
	}

	/**
	 * active is set when bit 1 (value 2) or bit 24 (0x1000000) of game.heldButtons is held.
	 * airborne2 is cleared on every call.
	 */
	private void updateFlags() {
		active = false;
		airborne2 = false;
		if ((game.heldButtons & 2) == 2 || (game.heldButtons & 0x1000000) == 16777216 || 0 != 0) {
			active = true;
		}

		updateSpeedBand();
	}

	/**
	 * elapsedTicks is a low-pass filter: new = (old*200 + sample*56) >> 8, with sample =
	 * (velX*energy + componentCount*dirX) >> 10. Example: old 0, sample -400 gives -22400 >> 8 =
	 * -88, which is below -64 and turns audioEnabled on. The ±64 thresholds give hysteresis so the
	 * flag does not flicker. While the flag is on, the vectors are negated and aiHeading is turned
	 * by half of 65536 before sampling.
	 */
	private void updateWobble() {
		if (audioEnabled) {
			energy = -energy;
			dirX = -dirX;
			pitchRate = -pitchRate;
			aiHeading += 32768;
			crossTrackDist = -crossTrackDist;
			elapsedTicks = elapsedTicks * 200 + (velX * energy + componentCount * dirX >> 10) * 56;
			elapsedTicks >>= 8;
			if (elapsedTicks > 64) {
				audioEnabled = false;
			}
		} else {
			elapsedTicks = elapsedTicks * 200 + (velX * energy + componentCount * dirX >> 10) * 56;
			elapsedTicks >>= 8;
			if (elapsedTicks < -64) {
				audioEnabled = true;
			}
		}

		if (0 != 0) {
			energy = -energy;
			dirX = -dirX;
			pitchRate = -pitchRate;
			aiHeading += 32768;
		}

		// The mask keeps aiHeading in 0..65535 after the half-turn addition.
		aiHeading &= 65535;
	}

	/**
	 * Saves the current position (velX, componentCount) in objectX and airTime for applySteering.
	 * It then builds forward and side vectors from heading2 >> 8. childCount is reused here as the
	 * forward vector's second component. decayTimer and gForce are the position projected on those
	 * vectors, and the previous gForce is kept in bounceCount. direction adds brakeTimer*8 to
	 * heading2 before the shift, and colliderRadius and cosRoll hold the side vector for that
	 * steered heading.
	 */
	private void updateTransform() {
		objectX = velX;
		airTime = componentCount;
		cosYaw = -sinFixed(heading2 >> 8);
		childCount = -cosFixed(heading2 >> 8);
		lateralX = childCount;
		activeFlag = -cosYaw;
		decayTimer = velX * cosYaw + componentCount * childCount >> 14;
		bounceCount = gForce;
		gForce = velX * lateralX + componentCount * activeFlag >> 14;
		direction = heading2 + brakeTimer * 8 >> 8;
		colliderRadius = -cosFixed(direction);
		cosRoll = sinFixed(direction);
	}

	/**
	 * Must run after the position has moved since updateTransform, because the delta is measured
	 * from objectX and airTime. Twice the forward part feeds countdown unless airborne. The
	 * lateral part, scaled by anchorY/64, is taken from colorGreen. audioOutput must be non-null
	 * here.
	 */
	private void applySteering() {
		int deltaX = velX - objectX;
		int deltaZ = componentCount - airTime;
		int forward = deltaX * cosYaw + deltaZ * childCount >> 14;
		if (!airborne) {
			countdown += forward << 1;
		}

		int lateral = deltaX * colliderRadius + deltaZ * cosRoll >> 14;
		colorGreen -= anchorY * lateral >> 6;
		audioOutput.linkedHeading = heading2 & 0xffffff;
	}

	/**
	 * trackPoints stores five shorts per point, and the third is the heading. Reverse adds a half
	 * turn before masking, because + binds tighter than &. Example: stored -100 gives 65436
	 * forward and (32668 & 65535) = 32668 reversed.
	 */
	private void setWheelAngle(int index, boolean forward) {
		if (!forward) {
			aiHeading = trackPoints[index * 5 + 2] + 32768 & 65535;
		} else {
			aiHeading = trackPoints[index * 5 + 2] & 65535;
		}

	}

	/**
	 * Copies five entries from values, so values needs at least five. active2 is raised only when
	 * one of the first four changes, and it is never cleared here.
	 */
	public void setStateValues(int[] values) {
		for (int index = 0; index < 5; ++index) {
			if (colorTable[index] != values[index]) {
				if (index < 4) {
					active2 = true;
				}

				colorTable[index] = values[index];
			}
		}

	}

	/**
	 * Linear search over the first boneCount entries. It returns the first match when values
	 * repeat, and -1 when none matches.
	 */
	private int indexOfValue(int value) {
		for (int index = 0; index < boneCount; ++index) {
			if (colorTable[index] == value) {
				return index;
			}
		}

		return -1;
	}

	/**
	 * After this, methods that read colorTable, animValues, lookup or audioOutput will throw until
	 * those fields are set again.
	 */
	public void releaseArrays() {
		colorTable = null;
		children = null;
		delays = null;
		animValues = null;
		lookup = null;
		if (0 == 0 && audioOutput != null) {
			audioOutput = null;
			audioOutput = null;
		}

	}

	/**
	 * While alertState < lookAhead, the top speed is baseSpeed shifted by 2000 per depth unit
	 * beyond ±1 and clamped to [baseSpeed/4, baseSpeed*5/4]. Example: baseSpeed 8000 and
	 * depthUnits 3 give 12000, clamped to 10000. depthUnits -4 gives 2000, exactly the floor.
	 * Positive depth adds ticks to alertState, and once it reaches lookAhead the result is
	 * baseSpeed/2.
	 */
	public int getTopSpeed(int ticks) {
		int topSpeed;
		if (alertState < lookAhead) {
			topSpeed = baseSpeed;
			if (depthUnits <= 1) {
				if (depthUnits < -1) {
					topSpeed += (depthUnits + 1) * 2000;
					if (topSpeed < baseSpeed >> 2) {
						topSpeed = baseSpeed >> 2;
					}
				}
			} else {
				topSpeed += (depthUnits - 1) * 2000;
				if (topSpeed > baseSpeed + (baseSpeed >> 2)) {
					topSpeed = baseSpeed + (baseSpeed >> 2);
				}
			}

			if (depthUnits > 0) {
				alertState += ticks;
			}
		} else {
			topSpeed = baseSpeed >> 1;
		}

		return topSpeed;
	}

	/**
	 * Moves animIndex toward target by 2*step without overshooting. Example: 10 toward 15 with
	 * step 2 gives 14, then 15.
	 */
	private int smoothValue(int step, int target) {
		if (animIndex >= target) {
			if (animIndex > target) {
				animIndex -= step << 1;
				if (animIndex < target) {
					animIndex = target;
				}
			}
		} else {
			animIndex += step << 1;
			if (animIndex > target) {
				animIndex = target;
			}
		}

		return animIndex;
	}

	// fixed-point approximation of sqrt(dx * dx + dy * dy)
	public static int approxHypot(int dx, int dy) {
		if (dx < 0) {
			dx = -dx;
		}

		if (dy < 0) {
			dy = -dy;
		}

		int major;
		int minor;
		if (dx >= dy) {
			major = dx;
			minor = dy;
		} else {
			major = dy;
			minor = dx;
		}

		int result = major * 1007 + minor * 441;
		if (major < minor << 4) {
			result -= major * 40;
		}

		return result + 512 >> 10;
	}

	// fixed-point approximation of the angle of the vector (x, y)
	public static int approxAngle(int x, int y) {
		if (y >> 16 != 0) {
			int absX;
			if (x >= 0) {
				absX = x;
			} else {
				absX = -x;
			}

			int angle = 0;
			if (y >= 0) {
				if (y + absX >> 16 != 0) {
					angle = 2097152 - 8192 * ((y - absX) / (y + absX >> 16) >> 8);
				}
			} else if (absX - y >> 16 != 0) {
				angle = 3 * 2097152 - 8192 * ((y + absX) / (absX - y >> 16) >> 8);
			}

			if (x >= 0) {
				return angle;
			} else {
				return -angle;
			}
		} else if (x >> 16 != 0) {
			return x >= 0 ? 4194304 : -4194304;
		} else {
			return 0;
		}
	}

	/**
	 * impact is the cross product of the edge and move vectors, times 30/16384, cut by 8 at level
	 * ≥ 2, plus speed. Example: edge (0,16384), move (100,0), speed 500 gives 3000+500 = 3500,
	 * which raises speed to 3500. A zero edge vector changes nothing. A hit while airborne lands
	 * the actor and clears autoDrive.
	 */
	private void updateDamage(int level, int edgeX, int edgeZ, int moveX, int moveZ) {
		int impact = (edgeZ * moveX - edgeX * moveZ) * 30 >> 14;
		if (level >= 2) {
			impact >>= 3;
		}

		impact += speed;
		boolean hit = false;
		if ((edgeX | edgeZ) != 0) {
			if (impact > 0) {
				hit = true;
				scaleFactor = 256;
				if (contactStrength >= 0 && speed < impact) {
					speed = impact;
				}
			} else if (impact < 0) {
				hit = true;
				scaleFactor = 256;
				if (contactStrength >= 0 && speed > impact) {
					speed = impact;
				}
			}

			if (airborne && hit) {
				airborne = false;
				ammoReserve = 0;
				coinCount = 0;
				game.autoDrive = false;
			}
		}

	}

	/**
	 * Sends table, count and userName, with null sent as an empty string. Returns the response
	 * positioned after the status int, or null when the status is negative or any exception
	 * occurs. An Error closes the output and connection, then is rethrown.
	 */
	public static DataInputStream getHighScore(int table, int count, String userName) {
		HttpConnection httpConnection = null;
		DataOutputStream output = null;
		DataInputStream input = null;

		try {
			httpConnection = openEntryConnection();
			output = openPostStream(httpConnection, 1);
			output.writeUTF("getHighScore");
			output.writeInt(table);
			output.writeInt(count);
			if (userName == null) {
				userName = "";
			}

			output.writeUTF(userName);
			input = readResponseStream(httpConnection);
			if (input.readInt() < 0) {
				input.close();
				input = null;
			}
		} catch (Exception e) {
			closeStreams(input, output, httpConnection);
			return null;
		} catch (Error e) {
			closeStreams(null, output, httpConnection);
			throw e;
		}

		// the response stream stays open for the caller to read the scores
		closeStreams(null, output, httpConnection);
		return input;
	}

	/**
	 * Output, input and connection are each closed in their own try, so one failure never skips
	 * the others. Null arguments are skipped.
	 */
	public static void closeStreams(DataInputStream stream, DataOutputStream output, HttpConnection httpConnection) {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				;
			}
		}

		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				;
			}
		}

		if (httpConnection != null) {
			try {
				httpConnection.close();
			} catch (IOException e) {
				;
			}
		}

	}

	/**
	 * getResourceAsStream is called on String's class, so relative names resolve against that
	 * class's package. A missing resource or read failure ends in a caught exception and a null
	 * result.
	 */
	public static byte[] loadResource(String name) {
		InputStream stream = null;
		byte[] data = null;

		try {
			InputStream resource = name.getClass().getResourceAsStream(name);
			stream = new DataInputStream(resource);
			data = readAll(stream);
		} catch (Exception e) {
			return data;
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
				;
			}

		}

		return data;
	}

	/**
	 * Full 1024-byte buffers go into chunks and a fresh buffer is started. The loop ends when read
	 * returns 0 or -1. Example: 2500 bytes become two chunks plus 452 bytes in buffer, copied into
	 * one 2500-byte array.
	 */
	public static byte[] readAll(InputStream stream) throws IOException {
		int filled = 0;
		Vector chunks = new Vector();
		byte[] buffer = new byte[1024];
		int read = 0;

		do {
			filled += read;
			if (filled == 1024) {
				chunks.addElement(buffer);
				buffer = new byte[1024];
				filled = 0;
			}

			read = stream.read(buffer, filled, 1024 - filled);
		} while(read > 0);

		int chunkCount = chunks.size();
		byte[] result = new byte[chunkCount * 1024 + filled];

		for(int index = 0; index < chunkCount; ++index) {
			byte[] chunk = (byte[])chunks.elementAt(index);
			System.arraycopy(chunk, 0, result, index * 1024, 1024);
		}

		if (filled > 0) {
			System.arraycopy(buffer, 0, result, chunkCount * 1024, filled);
		}

		return result;
	}

	/**
	 * Only the rating follows the command string. Returns the server's status int, or 0 on any
	 * failure.
	 */
	public static int rateGame(int rating, String userName) {
		HttpConnection httpConnection = null;
		DataOutputStream output = null;
		DataInputStream input = null;

		int result;
		try {
			httpConnection = openEntryConnection();
			output = openPostStream(httpConnection, 1);
			output.writeUTF("RATEGAME");
			output.writeInt(rating);
			input = readResponseStream(httpConnection);
			result = input.readInt();
		} catch (Exception e) {
			return 0;
		} finally {
			closeStreams(input, output, httpConnection);
		}

		return result;
	}

	/**
	 * details is written only when non-null, so the body has a variable length. On failure the
	 * result is 0 if the status was not yet read, or the read status if reading the message
	 * failed.
	 */
	public static int registerUser(String userName, String details, StringBuffer reply) {
		HttpConnection httpConnection = null;
		DataOutputStream output = null;
		DataInputStream input = null;
		int result = 0;

		try {
			httpConnection = openEntryConnection();
			output = openPostStream(httpConnection, 1);
			output.writeUTF("REGISTERUSER");
			output.writeUTF(userName);
			if (details != null) {
				output.writeUTF(details);
			}

			input = readResponseStream(httpConnection);
			result = input.readInt();
			String message = input.readUTF();
			reply.append(message);
		} catch (Exception e) {
			return result;
		} finally {
			closeStreams(input, output, httpConnection);
		}

		return result;
	}

	/**
	 * An empty string always follows the user name. Returns -1 if the exchange fails before the
	 * status is read.
	 */
	public static int addHighScore(int score, String userName, String extra, StringBuffer reply) {
		int result = -1;
		HttpConnection httpConnection = null;
		DataInputStream input = null;
		DataOutputStream output = null;

		try {
			httpConnection = openEntryConnection();
			output = openPostStream(httpConnection, 1);
			output.writeUTF("addHighScore");
			output.writeInt(score);
			if (userName == null) {
				userName = "";
			}

			output.writeUTF(userName);
			output.writeUTF("");
			input = readResponseStream(httpConnection);
			result = input.readInt();
			String message = input.readUTF();
			reply.append(message);
		} catch (Exception e) {
			return result;
		} finally {
			closeStreams(input, output, httpConnection);
		}

		return result;
	}

	/**
	 * Appends the returned text to value. Returns 0 if the status was never read.
	 */
	public static int lookupUserProperty(String key, StringBuffer value) {
		DataInputStream input = null;
		HttpConnection httpConnection = null;
		DataOutputStream output = null;
		int result = 0;

		try {
			httpConnection = openEntryConnection();
			output = openPostStream(httpConnection, 1);
			output.writeUTF("LookupUserProp");
			output.writeUTF(key);
			input = readResponseStream(httpConnection);
			result = input.readInt();
			String text = input.readUTF();
			value.append(text);
		} catch (Exception e) {
			return result;
		} finally {
			closeStreams(input, output, httpConnection);
		}

		return result;
	}

	/**
	 * Returns the server status, or 0 on any failure.
	 */
	public static int setUserProperty(String key, String value) {
		DataOutputStream output = null;
		HttpConnection httpConnection = null;
		DataInputStream input = null;

		int result;
		try {
			httpConnection = openEntryConnection();
			output = openPostStream(httpConnection, 1);
			output.writeUTF("SetUserProp");
			output.writeUTF(key);
			output.writeUTF(value);
			input = readResponseStream(httpConnection);
			result = input.readInt();
		} catch (Exception e) {
			return 0;
		} finally {
			closeStreams(input, output, httpConnection);
		}

		return result;
	}

	/**
	 * Unpacks a 0xRRGGBB int. Example: 0x3366FF gives 51, 102, 255. setColorTail runs only while a
	 * group is loaded.
	 */
	public void setColorFromRgb(int rgb) {
		colorRed = rgb >> 16 & 255;
		colorGreen = rgb >> 8 & 255;
		colorBlue = rgb & 255;
		if (currentFrame >= 0) {
			setColorTail();
		}

	}

	public void setColor(int colorRed, int colorGreen, int colorBlue) {
		this.colorRed = colorRed;
		this.colorGreen = colorGreen;
		this.colorBlue = colorBlue;
		if (currentFrame >= 0) {
			setColorTail();
		}

	}

	/**
	 * bodyColor is picked from energy, and unlisted energy values take the default colour.
	 */
	private void setCarInfo(int colliderRadius, int energy, boolean ended, int sizeX, int sizeY, int sizeZ, String modelName, int bodyType, String label, int labelIndex) {
		this.colliderRadius = colliderRadius;
		this.energy = energy;
		this.ended = ended;
		this.label = label;
		this.labelIndex = labelIndex;
		this.modelName = modelName;
		this.bodyType = bodyType;
		switch (this.energy) {
			case 82:
				bodyColor = 7910143;
				break;
			case 88:
				bodyColor = 8554630;
				break;
			case 94:
				bodyColor = 3973631;
				break;
			case 100:
				bodyColor = 8690857;
				break;
			case 112:
				bodyColor = 13028305;
				break;
			case 118:
				bodyColor = 6645247;
				break;
			default:
				bodyColor = 16777215;
		}

	}

	// writes the corner offset selected by the quadrant into animValues[0..2]
	private void setCornerOffset(int corner, int height, int forwardX, int forwardY, int forwardZ, int sideX, int sideY, int sideZ, int slope) {
		int offsetX;
		int offsetY;
		int offsetZ;
		// The corner selects the signs: 0 is +forward +side, 1 is +forward −side, 2 is −forward
		// +side, and any other value is −/−. The >> 16 drops the scale of the two multiplied
		// fixed-point values.
		switch (corner) {
			case 0:
				offsetX = forwardX * forwardScale + sideX * sideScale >> 16;
				offsetY = forwardY * forwardScale + sideY * sideScale >> 16;
				offsetZ = forwardZ * forwardScale + sideZ * sideScale >> 16;
				break;
			case 1:
				offsetX = forwardX * forwardScale + sideX * -sideScale >> 16;
				offsetY = forwardY * forwardScale + sideY * -sideScale >> 16;
				offsetZ = forwardZ * forwardScale + sideZ * -sideScale >> 16;
				break;
			case 2:
				offsetX = forwardX * -forwardScale + sideX * sideScale >> 16;
				offsetY = forwardY * -forwardScale + sideY * sideScale >> 16;
				offsetZ = forwardZ * -forwardScale + sideZ * sideScale >> 16;
				break;
			default:
				offsetX = forwardX * -forwardScale + sideX * -sideScale >> 16;
				offsetY = forwardY * -forwardScale + sideY * -sideScale >> 16;
				offsetZ = forwardZ * -forwardScale + sideZ * -sideScale >> 16;
				break;
		}

		// Example: baseHeight 100, height 80, heightSlope 512, slope 20 adds 20 + (10240 >> 10) =
		// 30 to offsetZ.
		int adjustedZ = offsetZ + (baseHeight - height) + (heightSlope * slope >> 10);
		animValues[0] = offsetX;
		animValues[1] = offsetY;
		animValues[2] = adjustedZ;
	}

	/**
	 * Reloads only when the index changes, or whenever it is negative. AI variants load without a
	 * wheel model. An unknown index is stored but loads nothing. An unchanged index with refresh
	 * only reapplies the texture.
	 */
	public void selectCarModel(int carIndex, boolean refresh, boolean aiModel, boolean textureFlag) {
		if (this.carIndex != carIndex || carIndex < 0) {
			this.carIndex = carIndex;
			switch (carIndex) {
				case -1:
					loadActorResources("car_focusrs.m3g", "wheel_coupe.m3g", 418, refresh);
					return;
				case 0:
					if (!aiModel) {
						loadActorResources("car_citroenc4.m3g", "wheel_coupe.m3g", 420, refresh);
					} else {
						loadActorResources("car_citroenc4_ai.m3g", null, 420, refresh);
					}
					break;
				case 1:
					if (!aiModel) {
						loadActorResources("car_focusrs.m3g", "wheel_coupe.m3g", 418, refresh);
					} else {
						loadActorResources("car_focusrs_ai.m3g", null, 418, refresh);
					}
					break;
				case 2:
					if (aiModel) {
						loadActorResources("car_subaru_ai.m3g", null, 412, refresh);
					} else {
						loadActorResources("car_subaru.m3g", "wheel_coupe.m3g", 412, refresh);
					}
					break;
				case 3:
					if (!aiModel) {
						loadActorResources("car_munchis_focus.m3g", "wheel_coupe.m3g", 416, refresh);
					} else {
						loadActorResources("car_munchis_focus_ai.m3g", null, 416, refresh);
					}
					break;
				case 4:
					if (!aiModel) {
						loadActorResources("car_stobart_focus.m3g", "wheel_coupe.m3g", 414, refresh);
					} else {
						loadActorResources("car_stobart_focus_ai.m3g", null, 414, refresh);
					}
					break;
				case 5:
					if (!aiModel) {
						loadActorResources("car_citroenxsara.m3g", "wheel_coupe.m3g", 422, refresh);
					} else {
						loadActorResources("car_citroenxsara_ai.m3g", null, 422, refresh);
					}
					break;
				default:
					return;
			}

		} else {
			if (refresh) {
				applyImageTexture(textureFlag);
			}

		}
	}

	/**
	 * The previous group is unloaded before the new one is loaded. The entry count is the upper 16
	 * bits of spriteData[resource + 1], and coinCount2 records it.
	 */
	public void loadCharTable(int currentFrame) {
		if (this.currentFrame >= 0) {
			game.unloadGroup(this.currentFrame);
		}

		this.currentFrame = currentFrame;
		game.loadGroup(this.currentFrame);
		setColorTail();
		int resource = -1;
		if (currentFrame == 584) {
			resource = 431;
		} else if (currentFrame == 579) {
			resource = 428;
		}

		int frame = game.getFrame(resource);
		short length = (short)((game.spriteData[resource + 1] & -65536) >> 16);
		chars = new char[length];

		for(int index = 0; index < length; ++index) {
			chars[index] = game.readChar(frame);
		}

		coinCount2 = length;
		game.enterState(resource);
	}

	/**
	 * The length is in bytes, so each entry takes two reads, low byte first. Java evaluates the
	 * operands left to right, which fixes that order. Example: bytes 0x34, 0x12 give 0x1234.
	 */
	public static void loadShortTable(GameEngine engine) {
		int frame = engine.getFrame(434);
		short length = (short)((engine.spriteData[435] & -65536) >> 16);
		sinTable = new short[length >> 1];

		for(int index = 0; index < length >> 1; ++index) {
			short value = (short)(engine.readChar(frame) | engine.readChar(frame) << 8);
			sinTable[index] = value;
		}

		engine.enterState(434);
	}

	/**
	 * Four reads per entry, little-endian, and the length in bytes is divided by 4.
	 */
	public static void loadIntTable(GameEngine engine) {
		int frame = engine.getFrame(425);
		short length = (short)((engine.spriteData[426] & -65536) >> 16);
		angleTable = new int[length >> 2];

		for(int index = 0; index < length >> 2; ++index) {
			int value = engine.readChar(frame) | engine.readChar(frame) << 8 | engine.readChar(frame) << 16 | engine.readChar(frame) << 24;
			angleTable[index] = value;
		}

		engine.enterState(425);
	}

	/**
	 * routeHead is assigned first because the copy loop is bounded by it. Every destination and
	 * source array needs at least counter2 entries.
	 */
	public void saveState() {
		game.routeHead = game.counter2;
		game.carSlotA = game.cursor2;
		game.carSlotB = game.offsetZ;
		game.baseX = game.scrollY;
		game.baseY = game.offsetX;
		game.baseZ = game.offsetY;
		game.anchorX = game.anchorX2;
		game.anchorY = game.anchorY2;
		game.anchorZ = game.anchorZ2;

		for(int index = 0; index < game.routeHead; ++index) {
			game.routeFlags[index] = game.keyBuffer[index];
			game.meshDataA[index] = game.byteBuffer[index];
			game.meshDataB[index] = game.meshRowsC[index];
			game.meshDataC[index] = game.dataBytesB[index];
			game.meshDataD[index] = game.meshRowsE[index];
			game.routeParents[index] = game.meshRowsF[index];
			game.meshDataE[index] = game.data[index];
		}

	}
}
