/*
 * Loads M3G scene files into arrays of Object3D by walking their sections, and exchanges binary
 * requests with a remote score and user service over HTTP POST. Every network method runs the same
 * sequence: openConnection, openPostStream to write the shared request header, a command string
 * and its arguments, readResponse to check for status 200 and skip the reply preamble, then
 * closeQuietly to release whatever was opened. Instances also carry per-car racing state: handling
 * and speed limits chosen by car index, four wheels reset from a packed track point table, a pool
 * of effect slots reused by smallest posX, and default score table names.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;

public final class Actor implements Runnable {
	/**
	 * Identity marker checked against the section id list in loadObjects; an object whose id entry
	 * is this exact instance is left out of the returned array.
	 */
	private static final Object lock = new Object();
	/**
	 * Source of every application property read by openPostStream, so it must be set before any
	 * network method runs.
	 */
	private static MIDlet midlet;
	/**
	 * In loadObjects each of these bytes must match the next byte of the file, so the array length
	 * decides how many leading bytes are checked.
	 */
	private static byte[] fileBytes;
	/**
	 * Written as a UTF string into every request header by openPostStream; empty until assigned.
	 */
	private static String statusText = "";
	private static byte[] cachedBytes;
	static short[] shortBuffer;
	private int[] scratch;
	private CompositingMode compositing;
	private VertexArray vertexArray;
	private VertexBuffer vertexBuffer;
	private float[][] floatTable;
	private float[][] spareFloatTable;
	private Mesh mesh;
	private int baseY;
	private int brakeRate;
	private int handling;
	private int speed;
	private int rowIndex;
	/**
	 * Upgrade level added to the brake percentage in applyUpgrades; zero unless dirty is set.
	 */
	private int offsetY;
	/**
	 * Upgrade level added to the acceleration percentage in applyUpgrades; zero unless dirty is
	 * set.
	 */
	private int flags;
	private int stepCount;
	public short activeTrackStart;
	public int fallSpeed;
	/**
	 * Four wheel actors that resetWheels moves together, so indices 0 to 3 must all be present.
	 */
	public Actor[] wheels;
	public int topSpeed;
	public int accelRate;
	public boolean active;
	public short turn;
	public int codeCount;
	public int[] fixedMatrix;
	public Actor activeActor;
	public boolean dirty;
	public Actor owner;
	public int count2;
	public int[] bestCosts;
	public int posX;
	public boolean ready;
	public int angularVelocity;
	public int cursor;
	/**
	 * Packed five shorts per point; resetWheels reads offsets 0, 1 and 3 of each group.
	 */
	public short[] trackPoints;
	public int cameraX;
	public int[][] bestScores;
	public int velX;
	public char[][][] glyphs;
	public int velY;
	public int pathCounter;
	public int lineStep;
	public int boostLevel;
	public int angle;
	public int bonus;
	/**
	 * Pool scanned by spawnEffect, which needs at least 20 entries; the four-argument constructor
	 * also walks its first bonus entries.
	 */
	public Actor[] debris;
	public int bitMask;
	GameCanvas world;
	byte[][] resources;
	String[] mimeTypes;
	Object cache;

	/**
	 * The whole resource is read into memory and its prefix is checked. The object and id lists
	 * are then seeded, and the header section must yield exactly one Options object. Its enabled
	 * flag says whether one extra section follows, and its limit marks the file end. Sections are
	 * read until that end. Finally, nulls, Strings, Options and entries tagged with lock are
	 * dropped.
	 */
	public static Object3D[] loadObjects(String fileName) throws IOException {
		byte[] fileBytes = loadResource(fileName);

		// The Actor built here acts as the byte reader, and its cursor field is the read offset
		// compared against section and file ends below.
		Actor stream = new Actor(fileBytes, 0);

		// the file has to start with the M3G identifier
		for (int i = 0; i < Actor.fileBytes.length; ++i) {
			if ((Actor.fileBytes[i] & 255) != stream.readUnsignedByte()) {
				throw new IOException(new StringBuffer().append(i).append(" is not an M3G file").toString());
			}
		}

		Vector objects = new Vector();
		Vector sectionIds = new Vector();
		// The lists start with a placeholder entry, so they already hold one element before the
		// header section is read.
		pushItem(null, objects, sectionIds);

		Object[] loadedObjects = readSection(stream, objects, sectionIds);
		if (loadedObjects.length != 1) {
			throw new IOException("Header Section contains more than 1 object!");
		}

		Options headerObj = (Options) loadedObjects[0];

		if (headerObj.enabled) {
			readSection(stream, objects, sectionIds);
		}

		// Reading begins at offset 0, so limit counts from the start of the file; with a limit of
		// 5000, sections are read until cursor reaches 5000.
		int endOffset = 0 + headerObj.limit;

		while (stream.cursor < endOffset) {
			readSection(stream, objects, sectionIds);
		}

		// A section that runs past limit leaves cursor beyond endOffset, which is reported here
		// instead of being silently accepted.
		if (stream.cursor != endOffset) {
			throw new IOException("Read error in load, offset!=endOfFile");
		}

		Vector trimmedObjects = new Vector();

		for (int i = 0; i < objects.size(); ++i) {
			Object obj = objects.elementAt(i);

			// Strings and Options objects stay in the lists during loading but never reach the
			// caller.
			if (obj != null && !(obj instanceof String) && !(obj instanceof Options) && sectionIds.elementAt(i) != lock) {
				trimmedObjects.addElement(obj);
			}
		}

		Object3D[] result = new Object3D[trimmedObjects.size()];
		trimmedObjects.copyInto(result);

		return result;
	}

	/**
	 * A section is a compression byte that must be 0, an int that is skipped, a data length, the
	 * objects, and a trailing int that is read and discarded. For a section starting at 0 with
	 * length 120, the ints occupy bytes 1 to 8, cursor is 9, and objects are read until 129.
	 */
	private static Object[] readSection(Actor stream, Vector objects, Vector sectionIds) throws IOException {
		Vector objectList = new Vector();

		int compressionScheme = stream.readUnsignedByte();
		if (compressionScheme != 0) {
			throw new IOException("Loader currently only supports uncompressed M3G files.");
		}

		stream.readInt();
		int endOffset = stream.readInt() + stream.cursor;

		while (stream.cursor < endOffset) {
			Object obj = readObject(stream, objects, sectionIds, 0, -1, null);
			objectList.addElement(obj);
		}

		if (stream.cursor != endOffset) {
			throw new IOException("Read error in readSection, offset!=sectionDataEnd");
		}

		stream.readInt();

		Object[] result = new Object[objectList.size()];
		objectList.copyInto(result);

		return result;
	}

	/**
	 * Data is read into 1024-byte chunks, and each full chunk is parked in a list before a fresh
	 * one starts. Reading stops when read returns 0 or -1. For 2500 bytes, two full chunks are
	 * stored and 452 bytes remain, so the result has 2048 + 452 bytes.
	 */
	public static byte[] readFully(InputStream in) throws IOException {
		int blockSize = 1024;

		int offset = 0;
		int bytesRead = 0;
		Vector chunkList = new Vector();
		byte[] currentChunk = new byte[blockSize];

		do {
			// The previous read's count is added before the full-chunk test, so a chunk is only
			// parked once it holds exactly blockSize bytes.
			offset += bytesRead;
			if (offset == blockSize) {
				chunkList.addElement(currentChunk);
				currentChunk = new byte[blockSize];
				offset = 0;
			}

			bytesRead = in.read(currentChunk, offset, blockSize - offset);
		} while (bytesRead > 0);

		int numChunks = chunkList.size();
		// Shifting left by 10 multiplies by 1024 and matches blockSize; changing blockSize means
		// changing these shifts too.
		byte[] result = new byte[(numChunks << 10) + offset];

		for (int i = 0; i < numChunks; ++i) {
			byte[] chunk = (byte[]) chunkList.elementAt(i);
			System.arraycopy(chunk, 0, result, i << 10, blockSize);
		}

		if (offset > 0) {
			System.arraycopy(currentChunk, 0, result, numChunks << 10, offset);
		}

		return result;
	}

	/**
	 * Sends the getHighScore command with 0, the level and the user id, using an empty string when
	 * the id is null. On success the stream is returned positioned after the leading result int,
	 * and the caller must close it. A negative result or any exception gives null. A non-200 reply
	 * makes readResponse return null, the readInt that follows throws, and that also ends in null.
	 */
	public static DataInputStream fetchHighScores(int callbackRef, int level, String userId) {
		HttpConnection connect = null;
		DataInputStream dis = null;
		DataOutputStream requestStream = null;

		try {
			connect = openConnection();
			requestStream = openPostStream(connect, 1);
			requestStream.writeUTF("getHighScore");
			requestStream.writeInt(0);
			requestStream.writeInt(level);
			if (userId == null) {
				userId = "";
			}

			requestStream.writeUTF(userId);

			dis = readResponse(connect);
			if (dis.readInt() < 0) {
				dis.close();
				dis = null;
			}
		} catch (Exception exc) {
			closeQuietly(dis, requestStream, connect);
			closeQuietly(null, null, null);
			return null;
		} catch (Throwable thrown) {
			closeQuietly(null, requestStream, connect);
			throw thrown;
		}

		// the response stream stays open for the caller
		closeQuietly(null, requestStream, connect);
		return dis;
	}

	/**
	 * Sends addHighScore with the score, the user name (empty when null) and an empty string. The
	 * server's result int is returned, and its message text is appended to statusMsg. If anything
	 * fails, -1 is returned, or whatever result had already been read.
	 */
	public static int addHighScore(int score, String userName, String userId, StringBuffer statusMsg) {
		HttpConnection connect = null;
		DataOutputStream requestStream = null;
		DataInputStream dis = null;
		int result = -1;

		try {
			connect = openConnection();
			requestStream = openPostStream(connect, 1);
			requestStream.writeUTF("addHighScore");
			requestStream.writeInt(score);
			if (userName == null) {
				userName = "";
			}

			requestStream.writeUTF(userName);
			requestStream.writeUTF("");
			dis = readResponse(connect);
			result = dis.readInt();
			statusMsg.append(dis.readUTF());
		} catch (Exception exc) {
			return result;
		} finally {
			closeQuietly(dis, requestStream, connect);
		}

		return result;
	}

	/**
	 * The password is written only when non-null, so the request is shorter without it. Returns
	 * the server's int and appends its message to statusMsg. On failure it returns 0, and the
	 * streams are closed by the finally block in every case.
	 */
	public static int registerUser(String userName, String password, StringBuffer statusMsg) {
		HttpConnection connect = null;
		DataOutputStream requestStream = null;
		DataInputStream dis = null;
		int result = 0;

		try {
			connect = openConnection();
			requestStream = openPostStream(connect, 1);
			requestStream.writeUTF("REGISTERUSER");
			requestStream.writeUTF(userName);
			if (password != null) {
				requestStream.writeUTF(password);
			}

			dis = readResponse(connect);
			result = dis.readInt();
			statusMsg.append(dis.readUTF());
		} catch (Exception exc) {
			return result;
		} finally {
			closeQuietly(dis, requestStream, connect);
		}

		return result;
	}

	/**
	 * Sends LookupUserProp for the given user and appends the returned text to resultBuf. The
	 * returned int is the server's status, or 0 if any step throws.
	 */
	public static int lookupUserProp(String userName, StringBuffer resultBuf) {
		HttpConnection connect = null;
		DataOutputStream requestStream = null;
		DataInputStream dis = null;
		int result = 0;

		try {
			connect = openConnection();
			requestStream = openPostStream(connect, 1);
			requestStream.writeUTF("LookupUserProp");
			requestStream.writeUTF(userName);
			dis = readResponse(connect);
			result = dis.readInt();
			resultBuf.append(dis.readUTF());
		} catch (Exception exc) {
			return result;
		} finally {
			closeQuietly(dis, requestStream, connect);
		}

		return result;
	}

	/**
	 * Sends SetUserProp with the user name and value and returns the server's int, or 0 on any
	 * failure.
	 */
	public static int setUserProp(String userName, String value) {
		HttpConnection connect = null;
		DataOutputStream requestStream = null;
		DataInputStream dis = null;
		int result = 0;

		try {
			connect = openConnection();
			requestStream = openPostStream(connect, 1);
			requestStream.writeUTF("SetUserProp");
			requestStream.writeUTF(userName);
			requestStream.writeUTF(value);
			dis = readResponse(connect);
			result = dis.readInt();
		} catch (Exception exc) {
			return 0;
		} finally {
			closeQuietly(dis, requestStream, connect);
		}

		return result;
	}

	/**
	 * Sends RATEGAME with the score as a single int and returns the server's reply int, or 0 on
	 * failure.
	 */
	public static int rateGame(int score, String note) {
		HttpConnection connect = null;
		DataInputStream dis = null;
		DataOutputStream requestStream = null;
		int result = 0;

		try {
			connect = openConnection();
			requestStream = openPostStream(connect, 1);
			requestStream.writeUTF("RATEGAME");
			requestStream.writeInt(score);
			dis = readResponse(connect);
			result = dis.readInt();
		} catch (Exception exc) {
			return 0;
		} finally {
			closeQuietly(dis, requestStream, connect);
		}

		return result;
	}

	public static DataOutputStream openPostStream(HttpConnection connect, int countryId) {
		try {
			connect.setRequestMethod("POST");
			String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
			if (contentType != null) {
				contentType = contentType.trim();
				if ("NONE".equals(contentType)) {
					contentType = null;
				}
			} else {
				contentType = "*/*";
			}

			if (contentType != null) {
				connect.setRequestProperty("content-type", contentType);
			}

			connect.setRequestProperty("accept", "*/*");
			OutputConnection oc = (OutputConnection) connect;
			DataOutputStream requestStream = new DataOutputStream(oc.openOutputStream());
			String uniqueUserTag = midlet.getAppProperty("UNITYUSERTAG");
			if (uniqueUserTag != null) {
				uniqueUserTag = uniqueUserTag.trim();
			} else {
				uniqueUserTag = "UNITYUSERID";
			}

			requestStream.writeInt(90001);
			int gameId = -1;
			// The tag property names a second property whose value is the user id; if that
			// property is missing, trim throws and the whole call fails.
			requestStream.writeUTF(midlet.getAppProperty(uniqueUserTag).trim());
			requestStream.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));

			try {
				// A missing or non-numeric game id is sent as -1 rather than failing the request.
				String gameID = midlet.getAppProperty("UNITYGAMEID");
				if (gameID != null) {
					gameId = Integer.parseInt(gameID.trim());
				}
			} catch (Exception exc) {
				gameId = -1;
			}

			requestStream.writeInt(gameId);
			requestStream.writeUTF(statusText);
			requestStream.writeInt(0);
			requestStream.writeInt(1);
			return requestStream;
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	/**
	 * The output stream is closed first, then the input stream, then the connection. Null
	 * arguments are skipped and IOExceptions are ignored, so callers can pass whatever they
	 * managed to open.
	 */
	public static void closeQuietly(DataInputStream dis, DataOutputStream dos, HttpConnection connect) {
		if (dos != null) {
			try {
				dos.close();
			} catch (IOException ignored) {
				;
			}
		}

		if (dis != null) {
			try {
				dis.close();
			} catch (IOException ignored) {
				;
			}
		}

		if (connect != null) {
			try {
				connect.close();
			} catch (IOException ignored) {
				;
			}
		}

	}

	/**
	 * Returns null for any status other than 200, including when reading the status throws. On 200
	 * it discards a long, an int, a UTF string and an int, leaving the stream at the first
	 * command-specific value. Other failures are rethrown unchecked.
	 */
	public static DataInputStream readResponse(HttpConnection connection) {
		try {
			int responseCode = 0;

			try {
				responseCode = connection.getResponseCode();
			} catch (IOException exc) {
				responseCode = 0;
			}

			if (responseCode != 200) {
				return null;
			} else {
				InputConnection ic = (InputConnection) connection;
				DataInputStream dis = ic.openDataInputStream();
				// skip the response header
				dis.readLong();
				dis.readInt();
				dis.readUTF();
				dis.readInt();
				return dis;
			}
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	/**
	 * Fills the five entries of one score table with the score 59999998 and random names. Names
	 * are picked from the eleven below, and unused names are preferred.
	 */
	public void initPatterns(int tableIndex) {
		// default entry names, each ended by -1
		int[][] names = new int[11][];
		names[0] = new int[]{'A', 'C', 'E', -1};
		names[1] = new int[]{'B', 'O', 'L', 'T', -1};
		names[2] = new int[]{'C', 'A', 'B', -1};
		names[3] = new int[]{'D', 'A', 'S', 'H', -1};
		names[4] = new int[]{'E', 'L', 'K', -1};
		names[5] = new int[]{'F', 'I', 'R', 'E', 'F', 'L', 'Y', -1};
		names[6] = new int[]{'G', 'R', 'I', 'P', -1};
		names[7] = new int[]{'H', 'O', 'T', 'S', 'H', 'O', 'T', -1};
		names[8] = new int[]{'I', 'B', 'E', 'X', -1};
		names[9] = new int[]{'J', 'O', 'L', 'T', -1};
		names[10] = new int[]{'K', 'A', 'Y', 'A', 'K', -1};
		int usedMask = 0;

		for (int entry = 0; entry < 5; ++entry) {
			this.bestScores[tableIndex][entry] = 59999998;
			boolean searching = true;
			int attempts = 0;

			while (searching) {
				// Masking with 15 yields 0 to 15, and 11 to 15 clamp to 10, so the last name is
				// drawn 6 times in 16.
				int nameIndex = this.world.nextRandom() & 15;
				if (nameIndex > 10) {
					nameIndex = 10;
				}

				// take an unused name, or any name after too many tries
				if ((usedMask & 1 << nameIndex) == 0 || attempts > 10) {
					usedMask |= 1 << nameIndex;
					searching = false;

					// Characters are copied up to but not including the -1 terminator, so each
					// glyph row needs room for seven characters, the longest name.
					for (int pos = 0; names[nameIndex][pos] != -1; ++pos) {
						this.glyphs[tableIndex][entry][pos] = (char) names[nameIndex][pos];
					}
				}

				++attempts;
			}
		}

	}

	/**
	 * Each point takes five shorts. Offset 0 is shifted into a 12-bit fixed value, offset 1 is
	 * negated and shifted the same way, and offset 3 gives the track segment start. For pointIndex
	 * 2 the reads are at 10, 11 and 13. All four wheels get identical values.
	 */
	public void resetWheels(int pointIndex) {
		this.wheels[0].turn = 0;
		int base = pointIndex * 5;
		int segmentIndex = base + 3;
		this.wheels[0].activeTrackStart = this.trackPoints[segmentIndex];
		this.wheels[0].angularVelocity = this.trackPoints[base] << 12;
		int zIndex = base + 1;
		// Unary minus binds before the shift, so 3 becomes -12288.
		this.wheels[0].count2 = -this.trackPoints[zIndex] << 12;

		this.wheels[1].turn = 0;
		this.wheels[1].activeTrackStart = this.trackPoints[segmentIndex];
		this.wheels[1].angularVelocity = this.trackPoints[base] << 12;
		this.wheels[1].count2 = -this.trackPoints[zIndex] << 12;

		this.wheels[2].turn = 0;
		this.wheels[2].activeTrackStart = this.trackPoints[segmentIndex];
		this.wheels[2].angularVelocity = this.trackPoints[base] << 12;
		this.wheels[2].count2 = -this.trackPoints[zIndex] << 12;

		this.wheels[3].turn = 0;
		this.wheels[3].activeTrackStart = this.trackPoints[segmentIndex];
		this.wheels[3].angularVelocity = this.trackPoints[base] << 12;
		this.wheels[3].count2 = -this.trackPoints[zIndex] << 12;

		Actor animHolder = this.world.animHolder;
		Actor wheel = this.wheels[0];
		// With segment -1 no height is looked up, and every wheel copies wheel 0's previous posX.
		if (wheel.activeTrackStart != -1) {
			wheel.posX = animHolder.rescaleOffset(animHolder.interpolateHeight(wheel.activeTrackStart,
					animHolder.descaleLength(wheel.angularVelocity), animHolder.descale(wheel.count2)));
		}

		this.wheels[1].posX = this.wheels[0].posX;
		this.wheels[2].posX = this.wheels[0].posX;
		this.wheels[3].posX = this.wheels[0].posX;
		// cameraX and baseY take posX without its low 8 bits, and boost, speed and fall speed
		// restart at zero.
		this.cameraX = this.wheels[0].posX >> 8;
		this.boostLevel = 0;
		this.speed = 0;
		this.baseY = this.cameraX;
		this.fallSpeed = 0;
	}

	/**
	 * Types 1 and 3 return at once, before any slot is touched or pathCounter changes. Other types
	 * overwrite the slot with the smallest posX and then set that slot's posX by type: 2000 for
	 * type 2, 1000 for type 4 and 1200 otherwise.
	 */
	public void spawnEffect(int effectType, int amount, int codeCount, int deltaCount, int charCount) {
		if (effectType == 1 || effectType == 3) {
			return;
		}

		// reuse the slot with the smallest posX
		int smallest = 268435455;
		int slot = -1;

		for (int i = 0; i < 20; ++i) {
			if (this.debris[i].posX < smallest) {
				slot = i;
				smallest = this.debris[i].posX;
			}
		}

		this.pathCounter += amount;

		this.debris[slot].codeCount = codeCount;
		this.debris[slot].deltaCount = deltaCount;
		this.debris[slot].charCount = charCount;
		this.debris[slot].angularVelocity = effectType;

		// Type 2 copies the current velocities and raises lineStep by 100 in the slot; type 4
		// zeroes those values instead.
		if (effectType == 2) {
			this.debris[slot].groundLevel = this.velX;
			this.debris[slot].baseIndex = this.lineStep + 100;
			this.debris[slot].count2 = this.velY;
			this.debris[slot].posX = 2000;
			return;
		} else if (effectType == 1) {
			this.debris[slot].groundLevel = 0;
			this.debris[slot].baseIndex = -700;
			this.debris[slot].count2 = 0;
			this.debris[slot].posX = 300;
			return;
		} else if (effectType == 3) {
			this.debris[slot].groundLevel = this.velX;
			this.debris[slot].baseIndex = this.lineStep;
			this.debris[slot].count2 = this.velY;
			this.debris[slot].posX = 50;
			return;
		} else if (effectType == 4) {
			this.debris[slot].groundLevel = 0;
			this.debris[slot].baseIndex = 0;
			this.debris[slot].count2 = 0;
			this.debris[slot].posX = 1000;
			return;
		} else {
			this.debris[slot].groundLevel = this.velX;
			this.debris[slot].baseIndex = this.lineStep;
			this.debris[slot].count2 = this.velY;
			this.debris[slot].posX = 1200;
		}
	}

	/**
	 * When dirty, upgrade levels are read from world for the current level. Otherwise they are
	 * zero. Each car scales a base acceleration of 20 and brake of 64 by a percentage plus its
	 * upgrade. Integer division truncates, so case 0 with flags 10 gives 20*90/100 = 18, and with
	 * offsetY 0 gives 64*90/100 = 57.
	 */
	public void applyUpgrades(int carIndex) {
		if (this.dirty) {
			this.offsetY = this.world.getColumnX(this.world.level.impulse);
			this.rowIndex = this.world.getRowIndex(this.world.level.impulse);
			this.flags = this.world.getRowY(this.world.level.impulse);
		} else {
			this.offsetY = 0;
			this.rowIndex = 0;
			this.flags = 0;
		}

		switch (carIndex) {
			case 0:
				this.handling = 128;
				this.topSpeed = 10200;
				this.accelRate = 20 * (80 + this.flags) / 100;
				this.brakeRate = 64 * (90 + this.offsetY) / 100;
				return;
			case 1:
				this.handling = 128;
				this.topSpeed = 10200;
				this.accelRate = 20 * (90 + this.flags) / 100;
				this.brakeRate = 64 * (80 + this.offsetY) / 100;
				return;
			case 2:
				this.handling = 128;
				this.topSpeed = 10800;
				this.accelRate = 20 * (90 + this.flags) / 100;
				this.brakeRate = 64 * (70 + this.offsetY) / 100;
				return;
			case 3:
				this.handling = 128;
				this.topSpeed = 11400;
				this.accelRate = 20 * (80 + this.flags) / 100;
				this.brakeRate = 64 * (70 + this.offsetY) / 100;
				return;
			case 4:
				this.handling = 128;
				this.topSpeed = 10800;
				this.accelRate = 20 * (70 + this.flags) / 100;
				this.brakeRate = 64 * (90 + this.offsetY) / 100;
				return;
			case 5:
				this.handling = 128;
				this.topSpeed = 11400;
				this.accelRate = 20 * (70 + this.flags) / 100;
				this.brakeRate = 64 * (80 + this.offsetY) / 100;
				return;
			default:
				// Unknown car indices get fixed values that ignore upgrade levels.
				this.topSpeed = 10800;
				this.accelRate = 18;
				this.brakeRate = 44;
				this.handling = 128;
		}
	}

	/**
	 * Restores world fields from their saved counterparts. lastOption is set first because it
	 * bounds the per-item copy, and every saved array must hold at least that many entries.
	 */
	public void copyState() {
		this.world.lastOption = this.world.gridIndex;
		this.world.finished = this.world.bulletCount;
		this.world.cursorX = this.world.gridOffset;
		this.world.lastMove = this.world.savedMove;
		this.world.headingAngle = this.world.loadIndex;
		this.world.kind = this.world.lastTick;
		this.world.recordA = this.world.buildCount;
		this.world.lastPhase = this.world.clockTicks;
		this.world.fogState = this.world.fogLevel;

		for (int i = 0; i < this.world.lastOption; ++i) {
			this.world.items[i] = this.world.savedItems[i];
			this.world.itemX[i] = this.world.savedItemX[i];
			this.world.itemY[i] = this.world.savedItemY[i];
			this.world.itemZ[i] = this.world.savedItemZ[i];
			this.world.itemTypes[i] = this.world.savedItemTypes[i];
			this.world.animData[i] = this.world.auxBytes[i];
			this.world.buttonStates[i] = this.world.savedButtonStates[i];
		}

	}

	/**
	 * Picks a model per car index. AI-controlled cars load a separate model and pass null for the
	 * wheel file. Index -1 loads the same files as index 1 but passes -1 on. Indices outside -1 to
	 * 5 load nothing.
	 */
	public void loadCarModel(int carIndex, boolean option, boolean aiControlled, boolean extraOption) {
		switch (carIndex) {
			case -1:
				this.loadScene("car_focusrs.m3g", -1, "car_reflection.m3g", "wheel_coupe.m3g", 418, false);
				break;
			case 0:
				if (!aiControlled) {
					this.loadScene("car_citroenc4.m3g", carIndex, "car_reflection.m3g", "wheel_coupe.m3g", 420, false);
				} else {
					this.loadScene("car_citroenc4_ai.m3g", carIndex, "car_reflection.m3g", (String) null, 420, false);
				}
				break;
			case 1:
				if (aiControlled) {
					this.loadScene("car_focusrs_ai.m3g", carIndex, "car_reflection.m3g", (String) null, 418, false);
				} else {
					this.loadScene("car_focusrs.m3g", carIndex, "car_reflection.m3g", "wheel_coupe.m3g", 418, false);
				}
				break;
			case 2:
				if (aiControlled) {
					this.loadScene("car_subaru_ai.m3g", carIndex, "car_reflection.m3g", (String) null, 412, false);
				} else {
					this.loadScene("car_subaru.m3g", carIndex, "car_reflection.m3g", "wheel_coupe.m3g", 412, false);
				}
				break;
			case 3:
				if (!aiControlled) {
					this.loadScene("car_munchis_focus.m3g", carIndex, "car_reflection.m3g", "wheel_coupe.m3g", 416, false);
				} else {
					this.loadScene("car_munchis_focus_ai.m3g", carIndex, "car_reflection.m3g", (String) null, 416, false);
				}
				break;
			case 4:
				if (aiControlled) {
					this.loadScene("car_stobart_focus_ai.m3g", carIndex, "car_reflection.m3g", (String) null, 414, false);
					break;
				}

				this.loadScene("car_stobart_focus.m3g", carIndex, "car_reflection.m3g", "wheel_coupe.m3g", 414, false);
				break;
			case 5:
				if (!aiControlled) {
					this.loadScene("car_citroenxsara.m3g", carIndex, "car_reflection.m3g", "wheel_coupe.m3g", 422, false);
				} else {
					this.loadScene("car_citroenxsara_ai.m3g", carIndex, "car_reflection.m3g", (String) null, 422, false);
				}
		}

	}

	/**
	 * Stores the arguments, then points each owner of the first bonus debris entries back at this
	 * actor, so debris must hold at least bonus entries.
	 */
	public Actor(int angle, Actor[] debris, int bonus, int bitMask) {
		this.bitMask = bitMask;
		this.debris = debris;
		this.bonus = bonus;
		this.angle = angle;

		// link each owner back to this actor
		for (int i = 0; i < this.bonus; ++i) {
			if (this.debris[i].owner != null) {
				this.debris[i].owner.owner = this;
			}
		}

	}

	/**
	 * Builds a child actor and gives it six resource, type, cost and scratch slots. Each scratch
	 * value starts at 1, each volume is set to 100 from index 5 down to 0, and the child's
	 * lineStep is -1.
	 */
	Actor(GameCanvas world, boolean first, boolean second, boolean third, boolean fourth, boolean fifth) {
		this.activeActor = new Actor(false, false, false, false);
		this.fixedMatrix = new int[6];
		this.world = world;
		Actor child = this.activeActor;
		int mask = child.bitMask;
		child.resources = new byte[6][];
		child.mimeTypes = new String[6];
		child.bestCosts = new int[6];
		child.scratch = new int[6];

		for (int i = 0; i < child.scratch.length; ++i) {
			child.scratch[i] = 1;
		}

		for (int i = child.bestCosts.length - 1; i >= 0; --i) {
			child.setVolume(i, 100);
		}

		child.lineStep = -1;
		child.cache = new Object();
	}
}
