/*
 * Gathers several separate jobs in one class. It reads a list of named entries from a stream,
 * plays one audio clip at a time through a single Player, opens an HTTP POST stream with a fixed
 * binary header, parses an uncompressed M3G file section by section, loads car meshes, particle
 * sprites and light meshes, and builds a two-vertex-per-row triangle strip whose faces know their
 * neighbours. The audio methods share engineSound, currentFrame, delays and animData, and change
 * the player only while holding lock2. buildFaces must run before getHeightAt, because getHeightAt
 * reads the vertices and faceNodes that buildFaces creates. When an Actor is used as an M3G
 * reader, readSection and load compare its offset against section and file ends.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class Actor
{
	/**
	 * Marker for loaded objects that load() leaves out of its result.
	 */
	private static final Object lock;

	/**
	 * Bytes that load compares, one by one, against the first bytes of a resource before parsing;
	 * any mismatch rejects the resource.
	 */
	public static final byte[] m3gSignature;
	public static final byte[] sectionMarker;

	/**
	 * Source of the application properties read by openPostStream, so it has to be set before that
	 * method runs.
	 */
	public static MIDlet midlet;
	public static int[] sharedTable;
	/**
	 * Written as a UTF string into every POST header, right after the game id.
	 */
	public static String clientTag = "";

	private byte[] data;
	public float[][] boneMatrices;
	public String modelName;
	public int animFrame;
	public Mesh bodyMesh;
	public Transform bodyTransform;
	public int[] animValues;
	public boolean audioEnabled;
	public int posX;
	public RallyGameCanvas game;
	public short faceFlags;
	public byte[][] animData;
	public char[] charBuffer;
	public int posY;
	/**
	 * stopTrack acts on this actor's player, not on the player of the actor it is called on.
	 */
	public Actor audioOutput;
	public int posZ;
	public int[] colorTable;
	public String[] names;
	/**
	 * Per-track volume level; playTrack applies it when it is above -1 and uses 100 otherwise. The
	 * constructor gives it a single entry, so only track 0 has a slot until the array is replaced.
	 */
	public int[] delays;
	public short[] trackPoints;
	public Mesh[] meshes;
	public int[] lookup;
	public short[] neighborIndices;
	/**
	 * The only Player in use; playTrack closes the previous one before creating a new one, so at
	 * most one clip holds audio resources.
	 */
	public Player engineSound;
	public Image backgroundImage;
	public int[] buffer;
	public int childCount;
	/**
	 * Monitor for every change of engineSound and currentFrame; playTrack synchronizes on it
	 * directly, so it must be non-null before that call.
	 */
	public Object lock2;
	public String[] labels;
	public Actor[] vertices;
	/**
	 * For audio, the index of the playing track, set to -1 once stopTrack has stopped it; on face
	 * nodes built by buildFaces it holds the face type instead.
	 */
	public int currentFrame;
	/**
	 * In readSection and load, the read position within the data; in buildFaces, the number of
	 * faces; on each face node, the faceData value for its row.
	 */
	public int offset;

	/**
	 * Triangles of the strip; each holds three vertex indices and the indices of its neighbours.
	 */
	public Actor[] faceNodes;
	public int detailLevel;
	public CompositingMode blendMode;
	public boolean active2;
	public Appearance appearance;
	public int entryCount;
	public VertexArray vertexArray;
	public VertexBuffer vertexBuffer;
	public int[] values;
	public int order;
	public int activeFace;
	public float[][] rotations;
	public float[][] lightPositions;
	public float[] matrix;
	public float[][] matrices;
	public int carIndex;
	public int[][] costTable;
	public Mesh shadowMesh;
	public Mesh hitMesh;
	public Mesh mesh;
	public Appearance[] appearances;
	public int ticks;
	public int phase;
	public int step;
	public int mode;

	/**
	 * Sets up a four-vertex, all-zero position array drawn with the game's back polygon mode, then
	 * prepares audio defaults. game must be non-null and carry a session, because its mode and
	 * polygon mode are read here.
	 */
	public Actor(RallyGameCanvas game, boolean primaryFlag, boolean secondaryFlag)
	{
		this.meshes = new Mesh[]
		{
			null, null, null
		};
		this.blendMode = new CompositingMode();
		this.appearance = new Appearance();
		this.vertexArray = new VertexArray(4, 3, 2);
		this.vertexBuffer = new VertexBuffer();
		this.delays = new int[]
		{
			4
		};
		new TriangleStripArray(0, this.delays);
		// Twelve shorts, three coordinates for each of the four vertices in vertexArray; on face
		// nodes the first three entries hold vertex indices instead.
		this.trackPoints = new short[]
		{
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
		};
		this.neighborIndices = new short[4];
		this.rotations = new float[4][4];
		this.lightPositions = new float[4][3];
		this.matrix = new float[3];
		this.matrices = new float[2][3];
		this.shadowMesh = null;
		this.hitMesh = null;
		this.mesh = null;
		this.appearances = new Appearance[3];
		this.boneMatrices = new float[7][3];
		this.animValues = new int[7];
		this.bodyMesh = null;
		this.bodyTransform = new Transform();
		this.game = game;
		this.carIndex = -1;
		this.backgroundImage = null;
		this.animFrame = 0;
		this.colorTable = new int[5];
		resetCounters();
		for (int index = 0; index < this.meshes.length; ++index)
		{
			this.meshes[index] = null;
		}

		// With the depth test off, the quad is never hidden by geometry drawn earlier, yet it
		// still writes depth for later draws.
		this.blendMode.setBlending(68);
		this.blendMode.setDepthTestEnable(false);
		this.blendMode.setDepthWriteEnable(true);
		this.appearance.setPolygonMode(this.game.backPolygonMode);
		this.appearance.setCompositingMode(this.blendMode);
		this.vertexArray.set(0, 4, this.trackPoints);
		// Positions are scaled by 0.03125, so a stored coordinate of 32 becomes 1.0; the null bias
		// leaves them unshifted.
		this.vertexBuffer.setPositions(this.vertexArray, 0.03125f, null);
		int color;

		// Session mode 3 gets its own default vertex colour, and every other mode shares the
		// second one.
		switch (this.game.session.mode)
		{
		case 3:
			color = -15657430;
			break;

		default:
			color = -16777216;
			break;
		}

		this.vertexBuffer.setDefaultColor(color);
		// The back-buffer Graphics is fetched once and then shared through game by every later
		// Actor.
		if (this.game.backGraphics == null)
		{
			this.game.backGraphics = this.game.backBuffer.getGraphics();
		}

		// playTrack passes animValues[index] to setLoopCount, so these are the loop counts for
		// tracks 0 and 1.
		this.animValues[0] = 0;
		this.animValues[1] = 32768;
	}

	/**
	 * Reads a string and four ints, keeping the second int as childCount and the fourth as the
	 * entry count. It then reads that many records of int, string, int and string into buffer,
	 * names, lookup and labels. It returns the count, or -1 if any read fails, and closes the
	 * stream in every case.
	 */
	public int readEntries(DataInputStream stream)
	{
		int count = -1;
		try
		{
			stream.readUTF();
			stream.readInt();
			this.childCount = stream.readInt();
			stream.readInt();
			count = stream.readInt();
			// Arrays only grow: a count no larger than the previous entryCount reuses them,
			// leaving older entries past the new count in place. A count of zero or below
			// allocates nothing and reads no records.
			if (count > this.entryCount)
			{
				this.buffer = new int[count];
				this.names = new String[count];
				this.lookup = new int[count];
				this.labels = new String[count];
			}
			// Set before the records are read, so after a failure partway through, entryCount
			// still holds the new count even though -1 is returned.
			this.entryCount = count;
			for (int counter = 0; counter < this.entryCount; counter++)
			{
				this.buffer[counter] = stream.readInt();
				this.names[counter] = stream.readUTF();
				this.lookup[counter] = stream.readInt();
				this.labels[counter] = null;
				this.labels[counter] = stream.readUTF();
			}
		} catch (IOException ex)
		{
			count = -1;
		} finally
		{
			try
			{
				stream.close();
			} catch (IOException ex)
			{
			}
		}
		return count;
	}

	/**
	 * Stores the level for one track, or for every track when index is -1, and pushes it to the
	 * live player only if that player belongs to the changed track. For example, setVolume(-1, 50)
	 * while track 0 plays sets every slot of delays and the player's level to 50, while
	 * setVolume(1, 50) in the same state only stores the value.
	 */
	public void setVolume(int index, int volume)
	{
		if (index == -1)
		{
			for (int track = 0; track < delays.length; track++)
			{
				delays[track] = (volume);
			}
		} else
			delays[index] = volume;
		if ((index == -1 || index == currentFrame) && this.currentFrame != -1)
		{
			// A missing player or control raises an exception that is ignored, so the stored level
			// takes effect on the next playTrack.
			try
			{
				VolumeControl volumeControl = (VolumeControl) ((Controllable) engineSound)
						.getControl("VolumeControl");

				volumeControl.setLevel(volume);
			} catch (Exception volumeException)
			{
			}
		}
	}

	/**
	 * Starts the clip in animData[index] with content type labels[index], unless audio is disabled
	 * or that same track is already started. Calling it again for a started track does nothing,
	 * while a different index replaces the current clip.
	 */
	public void playTrack(int index, int loops)
	{
		synchronized (lock2)
		{
			if (audioEnabled && isNonNegative(index) && ((currentFrame != index) || engineSound == null ||
					engineSound.getState() != Player.STARTED))
			{
				try
				{
					// The old player is released and closed first, so only one clip holds audio at
					// a time.
					if (engineSound != null)
					{
						engineSound.deallocate();
						engineSound.close();
						engineSound = null;
					}
					engineSound = Manager.createPlayer(
							new ByteArrayInputStream(animData[index]),
							labels[index]);
					// The player has to be realized before getControl can return its
					// VolumeControl.
					engineSound.realize();
					VolumeControl volumeControl = (VolumeControl) ((Controllable) engineSound).
							getControl("VolumeControl");
					volumeControl.setMute(false);
					if (delays[index] > -1)
					{
						volumeControl.setLevel(delays[index]);
					} else
					{
						volumeControl.setLevel(100);
					}
					engineSound.setLoopCount(animValues[index]);
					engineSound.start();
					// Updated only after start succeeds. Any exception on the way is ignored and
					// leaves currentFrame at its old value, though engineSound may by then be null
					// or a new, unstarted player.
					currentFrame = index;
				} catch (Exception exception)
				{
				}
			}
		}
	}

	/**
	 * Stops and closes the player of audioOutput, not of this actor, and marks it idle with
	 * currentFrame -1. Nothing happens if audioOutput has no lock or no track playing.
	 */
	public void stopTrack()
	{
		Actor actor = this.audioOutput;

		if (actor.lock2 != null)
		{
			synchronized (actor.lock2)
			{
				if (actor.currentFrame != -1)
				{
					int track = actor.currentFrame;

					synchronized (actor.lock2)
					{
						// Rechecks under the lock that the track read earlier is still the current
						// one before closing the player.
						if (isNonNegative(track) && track == actor.currentFrame && actor.engineSound != null)
						{
							try
							{
								actor.engineSound.deallocate();
								actor.engineSound.close();
								actor.engineSound = null;
								actor.currentFrame = -1;
							}
							catch (Exception stopException)
							{
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sets up a POST request and writes the fixed header: the int 90001, the user identifier, the
	 * device id, the game id, clientTag, the int 0 and sessionId. It returns the open stream so
	 * the caller can add the body. Any failure, such as a missing or non-numeric UNITYDEVICEID, is
	 * passed to rethrow$.
	 */
	public static DataOutputStream openPostStream(HttpConnection connection, int sessionId)
	{
		try
		{
			connection.setRequestMethod("POST");
			String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
			if (contentType != null)
			{
				contentType.trim();
				if ("NONE".equals(contentType))
				{
					contentType = null;
				}
			} else
			{
				contentType = "*/*";
			}
			if (contentType != null)
			{
				connection.setRequestProperty("content-type", contentType);
			}
			connection.setRequestProperty("accept", "*/*");
			DataOutputStream output = new DataOutputStream(((OutputConnection) connection).openOutputStream());
			String userIdentifier;
			// UNITYUSERTAG names the property that holds the user identifier, so the value written
			// is looked up through it; without it, UNITYUSERID is read directly.
			if (midlet.getAppProperty("UNITYUSERTAG") != null)
			{
				userIdentifier = midlet.getAppProperty("UNITYUSERTAG").trim();
			} else
			{
				userIdentifier = "UNITYUSERID";
			}
			output.writeInt(90001);
			output.writeUTF(midlet.getAppProperty(userIdentifier).trim());
			output.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
			// A missing or unparsable UNITYGAMEID is sent as -1 rather than failing the request.
			int gameId = -1;
			try
			{
				String gameIdProperty = midlet.getAppProperty("UNITYGAMEID");
				if (gameIdProperty != null)
				{
					gameId = Integer.parseInt(gameIdProperty.trim());
				}
			} catch (Exception gameIdException)
			{
				gameId = -1;
			}
			output.writeInt(gameId);
			output.writeUTF(clientTag);
			output.writeInt(0);
			output.writeInt(sessionId);
			return output;
		} catch (Throwable throwable)
		{
			throw rethrow$(throwable);
		}
	}

	/**
	 * Reads one section and returns its objects in file order; objects and markers are shared
	 * across every section of one file and passed to readObject for each object.
	 */
	private static Object[] readSection(Actor reader, Vector objects, Vector markers) throws IOException
	{
		Vector sectionObjects = new Vector();
		// compression scheme; only 0 (uncompressed) is read
		if (reader.readByte() == 0)
		{
			// The first int is skipped. The second gives the byte length of the object data that
			// starts right after it, so adding the current offset yields that data's end.
			reader.readInt();
			int sectionEnd = reader.readInt() + reader.offset;
			while (reader.offset < sectionEnd)
			{
				sectionObjects.addElement(readObject(reader, objects, markers, 0, -1, null));
			}
			// Objects must end exactly at the section end; overrunning it is an error.
			if (reader.offset == sectionEnd)
			{
				// checksum
				reader.readInt();
				Object[] result = new Object[sectionObjects.size()];
				sectionObjects.copyInto(result);
				return result;
			}
			throw new IOException("Read error in readSection, offset!=sectionDataEnd");
		}
		throw new IOException("Loader currently only supports uncompressed M3G files.");
	}

	/**
	 * Parses a whole M3G resource. It checks the signature, reads the header section, reads an
	 * optional external-reference section, then reads every further section up to the file size
	 * given in the header. It returns every loaded object except nulls, strings, file headers and
	 * those whose marker is lock.
	 */
	public static Object3D[] load(String name) throws IOException
	{
		byte[] bytes = readResource(name);
		Actor reader = new Actor(bytes, 0);
		for (int i = 0; i < m3gSignature.length; i++)
		{
			if ((m3gSignature[i] & 0xff) != reader.readByte())
			{
				throw new IOException(new StringBuffer().append(name).append(" is not an M3G file").toString());
			}
		}
		Vector objects = new Vector();
		Vector markers = new Vector();
		// A null entry is registered before any section is read, matching M3G, where object index
		// 0 is the null reference.
		registerObject(null, objects, markers);
		Object[] header = readSection(reader, objects, markers);
		// The header section must hold exactly one object, the FileHeader; any other count is
		// rejected.
		if (header.length == 1)
		{
			FileHeader fileHeader = (FileHeader) header[0];
			if (fileHeader.hasExternalReferences)
			{
				readSection(reader, objects, markers);
			}
			// totalFileSize counts from the first byte of the resource, signature included, so the
			// end is measured from offset 0.
			int fileEnd = 0 + fileHeader.totalFileSize;
			while (reader.offset < fileEnd)
			{
				readSection(reader, objects, markers);
			}
			// The file has to end exactly at totalFileSize; with a size of 1000, for example,
			// stopping at offset 1004 throws.
			if (reader.offset == fileEnd)
			{
				Vector result = new Vector();
				for (int index = 0; index < objects.size(); index++)
				{
					Object object = objects.elementAt(index);
					if (object != null && !(object instanceof String) && !(object instanceof FileHeader)
							&& markers.elementAt(index) != lock)
					{
						result.addElement(object);
					}
				}
				Object3D[] roots = new Object3D[result.size()];
				result.copyInto(roots);
				return roots;
			}
			throw new IOException("Read error in load, offset!=endOfFile");
		}
		throw new IOException("Header Section contains more than 1 object!");
	}

	/**
	 * Loads up to three body meshes from data, the track's vertex and light data, the shared
	 * particle sprites and the model's texture image.
	 */
	private void loadActorResources(String data, String modelFile, int trackId, boolean loadTexture)
	{
		Mesh[] meshArray = RallyGameCanvas.loadMeshes(data);
		for (int meshIndex = 0; meshIndex < meshes.length; meshIndex++)
		{
			// When the file has fewer than three meshes, the remaining slots repeat the last one;
			// a file with one mesh fills all three slots with it.
			if (meshIndex < meshArray.length)
			{
				meshes[meshIndex] = meshArray[meshIndex];
			} else
			{
				meshes[meshIndex] = meshes[meshIndex - 1];
			}
		}
		loadVertexData(trackId, modelFile);
		// The sprites live on game and are created only when missing, so every actor after the
		// first reuses them. modelA is built from the same smoke image as slot 0, but as a
		// separate sprite.
		if (game.spritesB == null)
		{
			game.spritesB = new Sprite3D[4];
		}
		if (game.spritesB[0] == null)
		{
			Image smokeImage = RallyGameCanvas.loadImage("smoke.png");
			Image2D smokeImage2D = new Image2D(100, smokeImage);
			Appearance smokeAppearance = new Appearance();
			smokeAppearance.setCompositingMode(game.compositeModeAlt);
			game.spritesB[0] = new Sprite3D(true, smokeImage2D, smokeAppearance);
		}
		if (game.spritesB[2] == null)
		{
			Image snowDustImage = RallyGameCanvas.loadImage("snow_dust.png");
			Image2D snowDustImage2D = new Image2D(100, snowDustImage);
			Appearance snowDustAppearance = new Appearance();
			snowDustAppearance.setCompositingMode(game.compositeModeAlt);
			game.spritesB[2] = new Sprite3D(true, snowDustImage2D, snowDustAppearance);
		}
		if (game.spritesB[1] == null)
		{
			Image dustImage = RallyGameCanvas.loadImage("dust.png");
			Image2D dustImage2D = new Image2D(100, dustImage);
			Appearance dustAppearance = new Appearance();
			dustAppearance.setCompositingMode(game.compositeModeAlt);
			game.spritesB[1] = new Sprite3D(true, dustImage2D, dustAppearance);
		}
		if (game.spritesB[3] == null)
		{
			Image mudImage = RallyGameCanvas.loadImage("mud.png");
			Image2D mudImage2D = new Image2D(100, mudImage);
			Appearance mudAppearance = new Appearance();
			mudAppearance.setCompositingMode(game.compositeModeAlt);
			game.spritesB[3] = new Sprite3D(true, mudImage2D, mudAppearance);
		}
		if (game.modelA == null)
		{
			Image modelAImage = RallyGameCanvas.loadImage("smoke.png");
			Image2D modelAImage2D = new Image2D(100, modelAImage);
			Appearance modelAAppearance = new Appearance();
			modelAAppearance.setCompositingMode(game.compositeModeAlt);
			game.modelA = new Sprite3D(true, modelAImage2D, modelAAppearance);
		}
		if (game.hoverSprite == null)
		{
			Image waterSplashImage = RallyGameCanvas.loadImage("water_splash.png");
			Image2D waterSplashImage2D = new Image2D(100, waterSplashImage);
			Appearance waterSplashAppearance = new Appearance();
			waterSplashAppearance.setCompositingMode(game.compositeModeAlt);
			game.hoverSprite = new Sprite3D(true, waterSplashImage2D, waterSplashAppearance);
		}
		// The texture name replaces the extension, so "car.m3g" becomes "car_texture.png". A name
		// without a dot makes lastIndexOf return -1, and substring then throws.
		modelName = data.substring(0, data.lastIndexOf('.'));
		modelName += "_texture.png";
		if (modelName.length() > 1)
		{
			backgroundImage = RallyGameCanvas.loadImage(modelName);
			if (backgroundImage != null)
			{
			}
		} else
		{
			backgroundImage = null;
		}
		active2 = true;
		// applyImageTexture runs only when loadTexture is set.
		if (loadTexture)
		{
			applyImageTexture(false);
		}
	}

	/**
	 * Does nothing for a negative trackId. Otherwise it reads nine tagged records from the game's
	 * data for that track, switches the game state, and loads the three light meshes and the body
	 * mesh.
	 */
	private void loadVertexData(int trackId, String modelFile)
	{
		if (trackId >= 0)
		{
			short[] values = new short[4];
			int frame = this.game.getFrame(trackId);

			// values are stored as fixed point with 10 fraction bits
			for (int slot = 0; slot < 9; ++slot)
			{
				// Each record begins with a tag that picks its target and the number of shorts
				// that follow: four for tags 1 and 2, three for tags 3 to 5.
				switch (this.game.readShort(frame))
				{
				case 1:
					values[3] = this.game.readShort(frame);
					values[0] = this.game.readShort(frame);
					values[1] = this.game.readShort(frame);
					values[2] = this.game.readShort(frame);
					// Y and Z are swapped and the new Z negated, so stored (1024, 2048, 512)
					// becomes (1.0, 0.5, -2.0). Tag 1 reads its fourth component first.
					this.rotations[slot][0] = (float) values[0] / 1024.0F;
					this.rotations[slot][1] = (float) values[2] / 1024.0F;
					this.rotations[slot][2] = -((float) values[1] / 1024.0F);
					this.rotations[slot][3] = (float) values[3] / 1024.0F;
					break;
				case 2:
					values[3] = this.game.readShort(frame);
					values[0] = this.game.readShort(frame);
					values[1] = this.game.readShort(frame);
					values[2] = this.game.readShort(frame);
					this.lightPositions[slot - 4][0] = (float) values[0] / 1024.0F;
					this.lightPositions[slot - 4][1] = (float) values[2] / 1024.0F;
					this.lightPositions[slot - 4][2] = -((float) values[1] / 1024.0F);
					break;
				case 3:
					values[0] = this.game.readShort(frame);
					values[1] = this.game.readShort(frame);
					values[2] = this.game.readShort(frame);
					this.matrix[0] = (float) values[0] / 1024.0F;
					this.matrix[1] = (float) values[2] / 1024.0F;
					this.matrix[2] = -((float) values[1] / 1024.0F);
					break;
				case 4:
					values[0] = this.game.readShort(frame);
					values[1] = this.game.readShort(frame);
					values[2] = this.game.readShort(frame);
					this.matrices[slot - 9][0] = (float) values[0] / 1024.0F;
					this.matrices[slot - 9][1] = (float) values[2] / 1024.0F;
					this.matrices[slot - 9][2] = -((float) values[1] / 1024.0F);
					break;
				case 5:
					values[0] = this.game.readShort(frame);
					values[1] = this.game.readShort(frame);
					values[2] = this.game.readShort(frame);
					this.boneMatrices[slot - 11][0] = (float) values[0] / 1024.0F;
					this.boneMatrices[slot - 11][1] = (float) values[2] / 1024.0F;
					this.boneMatrices[slot - 11][2] = -((float) values[1] / 1024.0F);
				}
			}
			this.game.enterState(trackId);
			// lights.m3g must hold at least three meshes, each with a textured appearance at index
			// 0; all three get the game's alphaMode and the same texture blending.
			Mesh[] lightMeshes = RallyGameCanvas.loadMeshes("lights.m3g");
			this.hitMesh = lightMeshes[0];
			Mesh[] lights = lightMeshes;
			Appearance lightAppearance = this.hitMesh.getAppearance(0);
			lightAppearance.setCompositingMode(this.game.alphaMode);
			lightAppearance.getTexture(0).setBlending(228);
			this.shadowMesh = lights[1];
			lightAppearance = this.shadowMesh.getAppearance(0);
			lightAppearance.setCompositingMode(this.game.alphaMode);
			lightAppearance.getTexture(0).setBlending(228);
			this.mesh = lights[2];
			lightAppearance = this.mesh.getAppearance(0);
			lightAppearance.setCompositingMode(this.game.alphaMode);
			lightAppearance.getTexture(0).setBlending(228);
			// Only the first mesh of modelFile becomes bodyMesh; a null modelFile clears it.
			if (modelFile != null) {
				this.bodyMesh = RallyGameCanvas.loadMeshes(modelFile)[0];
			} else {
				this.bodyMesh = null;
			}
		}
	}

	/**
	 * Builds the vertices and triangles of a strip with two vertices per row and links
	 * each triangle to its neighbours, skipping degenerate triangles.
	 */
	public void buildFaces(short[] coords, int rowCount, int[] faceData, short[] faceTypes)
	{
		// Vertex v takes coords[3v], coords[3v+1] and coords[3v+2] as x, y and z, so coords needs
		// six shorts per row. Odd faces advance rowIndex, so faces 2k and 2k+1 share faceData[k]
		// and faceTypes[k].
		short coordIndex = 0;
		activeFace = -1;
		this.detailLevel = 3;
		childCount = rowCount * 2;
		vertices = new Actor[childCount];
		int rowIndex = 0;
		for (short vertex = 0; vertex < childCount; vertex++)
		{
			vertices[vertex] = new Actor();
			vertices[vertex].posX = (short) (coords[coordIndex] << 0);
			short nextIndex = (short) (coordIndex + 1);
			vertices[vertex].posY = (short) (coords[nextIndex] << 0);
			short lastIndex = (short) (nextIndex + 1);
			coordIndex = (short) (lastIndex + 1);
			vertices[vertex].posZ = (short) (coords[lastIndex] << 0);
		}
		offset = rowCount * 2 - 2;
		faceNodes = new Actor[offset];
		// Even face 2 gets vertices (4, 5, 2) and neighbours 5 and 3, and odd face 3 gets vertices
		// (3, 2, 5) and neighbours 0 and 2. Slot 2 of every face is set to -1.
		for (short face = 0; face < offset; face++)
		{
			faceNodes[face] = new Actor(false, false, false, false, false, false);
			faceNodes[face].faceFlags = 8191;
			faceNodes[face].offset = faceData[rowIndex];
			faceNodes[face].currentFrame = faceTypes[rowIndex];
			if ((face & 1) != 0)
			{
				faceNodes[face].trackPoints[0] = (short) (face + 0);
				faceNodes[face].trackPoints[1] = (short) (face - 1);
				faceNodes[face].trackPoints[2] = (short) (face + 2);
				rowIndex++;
				faceNodes[face].neighborIndices[0] = (short) (face - 3);
				faceNodes[face].neighborIndices[1] = (short) (face - 1);
				faceNodes[face].neighborIndices[2] = -1;
			} else
			{
				faceNodes[face].trackPoints[0] = (short) (face + 2);
				faceNodes[face].trackPoints[1] = (short) (face + 3);
				faceNodes[face].trackPoints[2] = (short) (face + 0);
				faceNodes[face].neighborIndices[0] = (short) (face + 3);
				faceNodes[face].neighborIndices[1] = (short) (face + 1);
				faceNodes[face].neighborIndices[2] = -1;
			}
		}
		short face;
		// A face is degenerate when any two of its vertices share all three coordinates.
		for (face = 0; face < offset; face++)
		{
			Actor first = vertices[faceNodes[face].trackPoints[0]];
			Actor second = vertices[faceNodes[face].trackPoints[1]];
			Actor third = vertices[faceNodes[face].trackPoints[2]];
			if (first.posX == second.posX && first.posY == second.posY && first.posZ == second.posZ
					|| second.posX == third.posX && second.posY == third.posY && second.posZ == third.posZ
					|| third.posX == first.posX && third.posY == first.posY && third.posZ == first.posZ)
			{
				// degenerate triangle: link its two neighbours to each other
				short before;
				short after;
				// The neighbour called before always has the lower index. Each neighbour's
				// overwritten slot follows its own parity: an even face keeps the later face in
				// slot 0 and the earlier one in slot 1, and an odd face does the reverse.
				if ((face & 1) != 0)
				{
					before = faceNodes[face].neighborIndices[0];
					after = faceNodes[face].neighborIndices[1];
				} else
				{
					before = faceNodes[face].neighborIndices[1];
					after = faceNodes[face].neighborIndices[0];
				}
				// Links equal to -1 or at or beyond offset are left untouched.
				if (before != -1 && after != -1 && after < offset && before < offset)
				{
					if ((before & 1) == 0 && (after & 1) == 0)
					{
						faceNodes[before].neighborIndices[0] = after;
						faceNodes[after].neighborIndices[1] = before;
					} else if ((before & 1) != 0 && (after & 1) != 0)
					{
						faceNodes[before].neighborIndices[1] = after;
						faceNodes[after].neighborIndices[0] = before;
					} else if ((before & 1) == 0 && (after & 1) != 0)
					{
						faceNodes[before].neighborIndices[0] = after;
						faceNodes[after].neighborIndices[0] = before;
					} else
					{
						faceNodes[before].neighborIndices[1] = after;
						faceNodes[after].neighborIndices[1] = before;
					}
				}
			}
		}
		// After the loop, face equals offset, so this clears both links of the face two before the
		// end; with rowCount 3 there are four faces, and face 2 loses its links.
		faceNodes[face - 2].neighborIndices[0] = -1;
		faceNodes[face - 2].neighborIndices[1] = -1;
	}

	/**
	 * Interpolates the height of the given triangle at the point (x, y), in 8-bit fixed point.
	 */
	private int getHeightAt(int faceIndex, int x, int y)
	{
		// Indices are masked with 0x7fff, so the top bit of a stored index is ignored.
		Actor face = faceNodes[faceIndex];
		Actor point1 = vertices[face.trackPoints[0] & 0x7fff];
		Actor point2 = vertices[face.trackPoints[1] & 0x7fff];
		Actor point3 = vertices[face.trackPoints[2] & 0x7fff];
		// Vertex coordinates are shifted left 8 to match x and y, which are in 8-bit fixed point.
		// Long arithmetic keeps the products of these scaled values from overflowing.
		long vecX = x - (point1.posX << 8);
		long vecY = y - (point1.posY << 8);
		long edge1X = (long) (point3.posX - point2.posX) << 8;
		long edge1Y = (long) (point3.posY - point2.posY) << 8;
		long edge2X = (long) (point2.posX - point1.posX) << 8;
		long edge2Y = (long) (point2.posY - point1.posY) << 8;
		// Cramer's rule expresses the point as a combination of the two edges. divisor is zero
		// when the triangle collapses in the x-y plane, and then the first vertex's height is
		// returned.
		long divisor = edge1X * edge2Y - edge1Y * edge2X;
		int baseHeight = point1.posZ << 8;
		if (divisor != 0L)
		{
			// Take vertices (0,0,0), (1,0,0) and (1,1,1). At x = y = 256, divisor is -65536 and
			// the numerator -16777216, giving 256, the third vertex's height of 1.0. At x = 256, y
			// = 0 the numerator is 0 and the height is 0.
			return baseHeight + (int) ((((long) (point3.posZ - point2.posZ) << 8) * (vecX * edge2Y - vecY * edge2X)
					+ ((long) (point2.posZ - point1.posZ) << 8) * (vecY * edge1X - vecX * edge1Y)) / divisor);
		}
		return baseHeight;
	}
}
