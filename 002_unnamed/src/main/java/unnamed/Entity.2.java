/*
 * Decodes a binary M3G scene stream into javax.microedition.m3g objects, one section at a time.
 * readObject reads a section header, skips the fields of the type's base chain, then reads the
 * type's own fields and builds the object. It then rewinds the loader's shared cursor and replays
 * the base chain in pass 1 to apply the base-type settings to the object it just built. Indices
 * inside a section are resolved to objects through popItem, and each finished top-level object is
 * handed to pushItem. External references bring in a PNG as an Image2D, or the first object of
 * another .m3g file through loadObjects.
 */
package unnamed;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.MorphingMesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;

/**
 * Serves as the loader passed to readObject: its read methods supply typed values from the stream,
 * and its cursor is saved, rewound and restored by readObject.
 */
public final class Entity implements Runnable
{
	private int bufferSize;

	public boolean active;
	public boolean dirty;
	public boolean active2;
	public boolean active3;

	/**
	 * Position of the next read; readObject records it just after a section header, rewinds to it
	 * to read the same base fields a second time, then puts it back.
	 */
	public int cursor;

	private Mesh mesh;

	public Entity owner;

	public static boolean running;

	public Mesh[] meshes;

	static short[] shortBuffer;
	private float[][] frames;
	private float[][] flagPos;

	private static MIDlet midlet;

	Transform transform2;

	private static String statusText = "";

	// For each object type, the type whose fields precede it in the stream (-1 ends the chain).
	private static byte[] buffer;

	/**
	 * Reads one object of the given type. Pass 0 reads the type and length header and builds the
	 * object, pass -1 only consumes base-type fields, pass 1 fills an already built object.
	 */
	private static Object readObject(Entity loader, Vector objects, Vector pending, int pass, int type, Object result)
	{
		try
		{
			// Where this section's field data begins, recorded only in pass 0 so that the
			// base-type fields can be read again in pass 1.
			int startCursor = 0;
			if (pass == 0)
			{
				// The section header is one type byte and then a four-byte length, which is read
				// and dropped because each case consumes exactly the fields it knows about.
				type = loader.readUnsignedByte();
				loader.readInt();
				startCursor = loader.cursor;
				// Type 255 is an external reference with no base chain, so nothing is consumed
				// ahead of its name.
				if (type != 255)
				{
					// Pass -1 walks the base chain only to move the cursor past the base fields,
					// since no object exists yet to apply them to.
					readObject(loader, objects, pending, -1, buffer[type], null);
				}
			}
			else
			{
				// -1 marks the end of a chain in buffer, so the walk stops and returns the object
				// unchanged.
				if (type == -1)
				{
					return result;
				}
				// Recursing before the switch handles the deepest base type first, so fields are
				// read in stream order: the most basic type first and this type last.
				readObject(loader, objects, pending, pass, buffer[type], result);
			}
			int mode;
			// The mask is zero, so this test always holds and mode always equals pass: -1 reads
			// fields with no effect, 0 builds a new object, and 1 works on the object passed in.
			if ((0 & 1 << type) == 0)
			{
				mode = pass;
			}
			else
			{
				mode = -1;
			}

			switch (type)
			{
				// An unknown type byte stops the load, and the catch below passes the exception to
				// rethrow.
				default:
					throw new IOException("Unrecognised type " + type);
				case 255:
					{
						// The reference names a resource, and the leading slash makes the path
						// absolute.
						String string = "/" + loader.readUtf();
						// Only .png and .m3g names are accepted, and a nested .m3g file
						// contributes just the first object that loadObjects returns.
						if (string.endsWith(".png"))
						{
							byte[] bytes = loadResource(string);
							if (bytes != null)
							{
								// A PNG file opens with an eight-byte signature followed by the
								// IHDR chunk, whose colour type byte sits 17 bytes into the chunk,
								// after length, chunk type, width, height and bit depth.
								int colorType = bytes[8 + 17] & 0xFF;
								// Colour types 4 and 6 carry alpha, as does a "tRNS" chunk
								boolean hasAlpha = colorType == 4 || colorType == 6 || findChunk(bytes, 8, 0x74524E53) != -1;
								// The platform decodes the whole file, and the alpha test above
								// only decides which Image2D format wraps it.
								Image image = Image.createImage(bytes, 0, bytes.length);
								// 100 = Image2D.RGBA, 99 = Image2D.RGB
								result = new Image2D(hasAlpha ? 100 : 99, image);
							}
							else throw new IOException("External reference: " + string + " could not be found");
						}
						else if (string.endsWith(".m3g"))
							result = loadObjects(string)[0];
						else throw new IOException(string + " must have the extension .m3g or .png");
						break;
					}
				case 0:
					{
						// The header section's fields are just collected into an Options object;
						// there is no mode check, so it is built in every pass that reaches it.
						int majorVersion = loader.readUnsignedByte();
						int minorVersion = loader.readUnsignedByte();
						boolean hasExternalReferences = loader.readBoolean();
						int totalFileSize = loader.readInt();
						int contentSize = loader.readInt();
						String authoringField = loader.readUtf();
						result = new Options(majorVersion, minorVersion, hasExternalReferences, totalFileSize, contentSize, authoringField);
						break;
					}
				case 1:
					{
						// Floats are stored as raw IEEE bit patterns in a four-byte int and
						// rebuilt with intBitsToFloat, the same way throughout this method.
						float speed = Float.intBitsToFloat(loader.readInt());
						float weight = Float.intBitsToFloat(loader.readInt());
						int activeStart = loader.readInt();
						int activeEnd = loader.readInt();
						float position = Float.intBitsToFloat(loader.readInt());
						int worldTime = loader.readInt();
						// Every field above is read even when mode is -1, so the cursor always
						// ends up past this type's data; only the building below depends on mode.
						if (mode != -1)
						{
							// Speed and position are both set against the stored world time as
							// their reference point.
							result = new AnimationController();
							((AnimationController) result).setSpeed(speed, worldTime);
							((AnimationController) result).setWeight(weight);
							((AnimationController) result).setActiveInterval(activeStart, activeEnd);
							((AnimationController) result).setPosition(position, worldTime);
						}
						break;
					}
				case 2:
					{
						// The section holds indices, not objects; popItem resolves each index to
						// the sequence and controller that the track is built from.
						int sequenceIndex = loader.readInt();
						int controllerIndex = loader.readInt();
						int property = loader.readInt();
						if (mode != -1)
						{
							result = new AnimationTrack((KeyframeSequence) popItem(objects, pending, sequenceIndex), property);
							((AnimationTrack) result).setController((AnimationController) popItem(objects, pending, controllerIndex));
						}
						break;
					}
				case 3:
					{
						int layer = loader.readUnsignedByte();
						int compositingMode = loader.readInt();
						int fog = loader.readInt();
						int polygonMode = loader.readInt();
						int material = loader.readInt();
						int textureCount = loader.readInt();
						// Texture indices are read in full before the mode check, so the section
						// is consumed in every pass.
						int[] textures = new int[textureCount];
						for (int i = 0; i < textures.length; i++)
						{
							textures[i] = loader.readInt();
						}
						if (mode != -1)
						{
							result = new Appearance();
							((Appearance) result).setLayer(layer);
							((Appearance) result).setCompositingMode((CompositingMode) popItem(objects, pending, compositingMode));
							((Appearance) result).setFog((Fog) popItem(objects, pending, fog));
							((Appearance) result).setPolygonMode((PolygonMode) popItem(objects, pending, polygonMode));
							((Appearance) result).setMaterial((Material) popItem(objects, pending, material));
							// Texture units are filled in stream order, with unit i taking the
							// texture at textures[i].
							for (int i = 0; i < textureCount; i++)
							{
								((Appearance) result).setTexture(i, (Texture2D) popItem(objects, pending, textures[i]));
							}
						}
						break;
					}
				case 4:
					{
						int color = loader.readIntLE();
						int image = loader.readInt();
						int modeX = loader.readUnsignedByte();
						int modeY = loader.readUnsignedByte();
						int cropX = loader.readInt();
						int cropY = loader.readInt();
						int cropWidth = loader.readInt();
						int cropHeight = loader.readInt();
						boolean depthClear = loader.readBoolean();
						boolean colorClear = loader.readBoolean();
						if (mode != -1)
						{
							result = new Background();
							((Background) result).setColor(color);
							((Background) result).setImage((Image2D) (popItem(objects, pending, image)));
							((Background) result).setImageMode(modeX, modeY);
							((Background) result).setCrop(cropX, cropY, cropWidth, cropHeight);
							((Background) result).setDepthClearEnable(depthClear);
							((Background) result).setColorClearEnable(colorClear);
						}
						break;
					}
				case 5:
					{
						// A projection of 48 is followed by a Transform read through readTransform
						// instead of four floats. Of the others, 49 selects setParallel and any
						// other value selects setPerspective, both with the same four parameters.
						int projection = loader.readUnsignedByte();
						float fieldOfView = 0;
						float aspectRatio = 0;
						float near = 0;
						float far = 0;
						Transform tf = null;
						if (projection != 48)
						{
							fieldOfView = Float.intBitsToFloat(loader.readInt());
							aspectRatio = Float.intBitsToFloat(loader.readInt());
							near = Float.intBitsToFloat(loader.readInt());
							far = Float.intBitsToFloat(loader.readInt());
						}
						else tf = loader.readTransform();
						if (mode != -1)
						{
							result = new Camera();
							if (projection == 48) ((Camera) result).setGeneric(tf);
							else
							{
								if (projection == 49) ((Camera) result).setParallel(fieldOfView, aspectRatio, near, far);
								else ((Camera) result).setPerspective(fieldOfView, aspectRatio, near, far);
							}
						}
						break;
					}
				case 6:
					{
						// The four switches are read before the blending mode and the threshold
						// byte, in the same order they are applied below.
						boolean depthTest = loader.readBoolean();
						boolean depthWrite = loader.readBoolean();
						boolean colorWrite = loader.readBoolean();
						boolean alphaWrite = loader.readBoolean();
						int blending = loader.readUnsignedByte();
						// The threshold is stored as a byte and scaled into 0..1 below, so 255
						// gives 1.0 and 128 gives about 0.502.
						int alphaThreshold = loader.readUnsignedByte();
						float depthOffsetFactor = Float.intBitsToFloat(loader.readInt());
						float depthOffsetUnits = Float.intBitsToFloat(loader.readInt());
						if (mode != -1)
						{
							result = new CompositingMode();
							((CompositingMode) result).setDepthTestEnable(depthTest);
							((CompositingMode) result).setDepthWriteEnable(depthWrite);
							((CompositingMode) result).setColorWriteEnable(colorWrite);
							((CompositingMode) result).setAlphaWriteEnable(alphaWrite);
							((CompositingMode) result).setBlending(blending);
							((CompositingMode) result).setAlphaThreshold(alphaThreshold / 255.0f);
							((CompositingMode) result).setDepthOffset(depthOffsetFactor, depthOffsetUnits);
						}
						break;
					}
				case 7:
					{
						float near = 0;
						float far = 0;
						float density = 0;
						int color = loader.readArgb();
						int fogMode = loader.readUnsignedByte();
						// Mode 80 stores a single density and any other mode stores near and far
						// distances; the setter below is chosen the same way.
						if (fogMode != 80)
						{
							near = Float.intBitsToFloat(loader.readInt());
							far = Float.intBitsToFloat(loader.readInt());
						}
						else density = Float.intBitsToFloat(loader.readInt());
						if (mode != -1)
						{
							result = new Fog();
							((Fog) result).setColor(color);
							((Fog) result).setMode(fogMode);
							if (fogMode == 80) ((Fog) result).setDensity(density);
							else ((Fog) result).setLinear(near, far);
						}
						break;
					}
				case 8:
					{
						// Three mode bytes come first, followed by three boolean flags, all
						// applied one to one below.
						int culling = loader.readUnsignedByte();
						int shading = loader.readUnsignedByte();
						int winding = loader.readUnsignedByte();
						boolean twoSidedLighting = loader.readBoolean();
						boolean localCameraLighting = loader.readBoolean();
						boolean perspectiveCorrection = loader.readBoolean();
						if (mode != -1)
						{
							result = new PolygonMode();
							((PolygonMode) result).setCulling(culling);
							((PolygonMode) result).setShading(shading);
							((PolygonMode) result).setWinding(winding);
							((PolygonMode) result).setTwoSidedLightingEnable(twoSidedLighting);
							((PolygonMode) result).setLocalCameraLightingEnable(localCameraLighting);
							((PolygonMode) result).setPerspectiveCorrectionEnable(perspectiveCorrection);
						}
						break;
					}
				case 9:
					{
						// Child indices are collected before the mode check so the section is
						// fully consumed in every pass.
						int count = loader.readInt();
						int[] children = new int[count];
						for (int i = 0; i < count; i++)
						{
							children[i] = loader.readInt();
						}
						if (mode != -1)
						{
							// In pass 1 the object built for a derived type is used as the Group
							// and children are added to it; in pass 0 a fresh Group is created.
							if (mode == 1) result = (Group) result;
							else result = new Group();
							for (int i = 0; i < count; i++)
							{
								((Group) result).addChild((Node) popItem(objects, pending, children[i]));
							}
						}
						break;
					}
				case 10:
					{
						byte[] palette = null;
						byte[] pixels = null;
						// Format, the mutable flag and the width and height always come first;
						// pixel data follows only for images that are not mutable.
						int format = loader.readUnsignedByte();
						boolean mutable = loader.readBoolean();
						int w = loader.readInt();
						int h = loader.readInt();
						// An image that is not mutable carries its palette bytes and pixel bytes
						// inline, each with a length prefix; a mutable one stores only format and
						// size and is created blank.
						if (mutable == false)
						{
							int paletteLength = loader.readInt();
							palette = new byte[paletteLength];
							loader.readBytes(palette, 0, paletteLength);
							int pixelsLength = loader.readInt();
							pixels = new byte[pixelsLength];
							loader.readBytes(pixels, 0, pixelsLength);
						}
						if (mode != -1)
						{
							if (mutable == false)
							{
								// An empty palette means the pixel bytes hold colour data
								// directly; otherwise they are indices into the palette.
								if (palette.length == 0) result = new Image2D(format, w, h, pixels);
								else result = new Image2D(format, w, h, pixels, palette);
							}
							else result = new Image2D(format, w, h);
						}
						break;
					}
				case 11:
					{
						int encoding = loader.readUnsignedByte();
						int firstIndex = 0;
						int[] indices = null;
						// The high bit of the encoding selects an explicit index list, and the low
						// values choose the width of each index: 0 means a four-byte int, 1 an
						// unsigned byte, anything else readShort. For example, 129 gives a count
						// followed by one unsigned byte per index.
						if ((encoding & 0x80) != 0)
						{
							indices = new int[loader.readInt()];
							switch (encoding)
							{
								case 128:
									for (int i = 0; i < indices.length; i++)
									{
										indices[i] = loader.readInt();
									}
									break;
								case 129:
									for (int i = 0; i < indices.length; i++)
									{
										indices[i] = loader.readUnsignedByte();
									}
									break;
								default:
									for (int i = 0; i < indices.length; i++)
									{
										indices[i] = loader.readShort();
									}
									break;
							}
						}
						else
						{
							// Without the high bit only a first index is stored, and the strips
							// use consecutive vertices starting from it; an encoding of 2, for
							// example, reads that first index with readShort.
							switch (encoding)
							{
								case 0:
									firstIndex = loader.readInt();
									break;
								case 1:
									firstIndex = loader.readUnsignedByte();
									break;
								default:
									firstIndex = loader.readShort();
									break;
							}
						}
						// Strip lengths follow in either form, with their count first.
						int[] strips = new int[loader.readInt()];
						for (int i = 0; i < strips.length; i++)
						{
							strips[i] = loader.readInt();
						}
						if (mode != -1)
						{
							if (indices != null) result = new TriangleStripArray(indices, strips);
							else result = new TriangleStripArray(firstIndex, strips);
						}
						break;
					}
				case 12:
					{
						// Attenuation uses three floats, in constant, linear and quadratic order,
						// followed by colour, mode, intensity and the two spot values.
						float attenuationConstant = Float.intBitsToFloat(loader.readInt());
						float attenuationLinear = Float.intBitsToFloat(loader.readInt());
						float attenuationQuadratic = Float.intBitsToFloat(loader.readInt());
						int color = loader.readArgb();
						int lightMode = loader.readUnsignedByte();
						float intensity = Float.intBitsToFloat(loader.readInt());
						float spotAngle = Float.intBitsToFloat(loader.readInt());
						float spotExponent = Float.intBitsToFloat(loader.readInt());
						if (mode != -1)
						{
							result = new Light();
							((Light) result).setAttenuation(attenuationConstant, attenuationLinear, attenuationQuadratic);
							((Light) result).setColor(color);
							((Light) result).setMode(lightMode);
							((Light) result).setIntensity(intensity);
							((Light) result).setSpotAngle(spotAngle);
							((Light) result).setSpotExponent(spotExponent);
						}
						break;
					}
				case 13:
					{
						int ambient = loader.readArgb();
						int diffuse = loader.readIntLE();
						int emissive = loader.readArgb();
						int specular = loader.readArgb();
						float shininess = Float.intBitsToFloat(loader.readInt());
						boolean vertexColorTracking = loader.readBoolean();
						// 1024, 2048, 4096 and 8192 are the Material colour targets for ambient,
						// diffuse, emissive and specular, matching the order in which the four
						// colours were read.
						if (mode != -1)
						{
							result = new Material();
							((Material) result).setColor(1024, ambient);
							((Material) result).setColor(2048, diffuse);
							((Material) result).setColor(4096, emissive);
							((Material) result).setColor(8192, specular);
							((Material) result).setShininess(shininess);
							((Material) result).setVertexColorTrackingEnable(vertexColorTracking);
						}
						break;
					}
				case 14:
				case 15:
				case 16:
					{
						// Mesh, MorphingMesh and SkinnedMesh share this leading block: a vertex
						// buffer index, then one pair of submesh and appearance indices per
						// submesh. Fields specific to the subtype follow.
						int vertexBuffer = loader.readInt();
						int submeshCount = loader.readInt();
						int[] subs = new int[submeshCount];
						int[] apps = new int[submeshCount];
						for (int i = 0; i < submeshCount; i++)
						{
							subs[i] = loader.readInt();
							apps[i] = loader.readInt();
						}
						VertexBuffer vertices = null;
						IndexBuffer[] submeshes = null;
						Appearance[] appearances = null;
						if (type != -1)
						{
							submeshes = new IndexBuffer[submeshCount];
							appearances = new Appearance[submeshCount];
							for (int i = 0; i < submeshCount; i++)
							{
								submeshes[i] = (IndexBuffer) (popItem(objects, pending, subs[i]));
								appearances[i] = (Appearance) (popItem(objects, pending, apps[i]));
							}
							vertices = (VertexBuffer) (popItem(objects, pending, vertexBuffer));
						}
						switch (type)
						{
							case 14:
								if (mode != -1) result = new Mesh(vertices, submeshes, appearances);
								break;
							case 15:
								// Morph targets are stored as pairs of index and weight; the
								// weights reach setWeights in the same order as the targets.
								int targetCount = loader.readInt();
								int[] morphTargets = new int[targetCount];
								float[] weights = new float[targetCount];
								for (int i = 0; i < targetCount; i++)
								{
									morphTargets[i] = loader.readInt();
									weights[i] = Float.intBitsToFloat(loader.readInt());
								}
								if (mode != -1)
								{
									VertexBuffer[] targets = new VertexBuffer[targetCount];
									for (int i = 0; i < targetCount; i++)
									{
										targets[i] = (VertexBuffer) (popItem(objects, pending, morphTargets[i]));
									}
									result = new MorphingMesh(vertices, targets, submeshes, appearances);
									((MorphingMesh) result).setWeights(weights);
								}
								break;
							case 16:
								// Each bone record is a node index, first vertex, vertex count and
								// weight, read in that order but passed to addTransform as node,
								// weight, first vertex, count.
								int skeleton = loader.readInt();
								int transformCount = loader.readInt();
								int[] transforms = new int[transformCount];
								int[] firstVertex = new int[transformCount];
								int[] numVertices = new int[transformCount];
								int[] boneWeights = new int[transformCount];
								for (int i = 0; i < transformCount; i++)
								{
									transforms[i] = loader.readInt();
									firstVertex[i] = loader.readInt();
									numVertices[i] = loader.readInt();
									boneWeights[i] = loader.readInt();
								}
								if (mode != -1)
								{
									// The skeleton group is resolved and the mesh built first; the
									// bones are then bound one record at a time.
									result = new SkinnedMesh(vertices, submeshes, appearances, (Group) (popItem(objects, pending, skeleton)));
									for (int i = 0; i < transformCount; i++)
									{
										((SkinnedMesh) result).addTransform((Node) (popItem(objects, pending, transforms[i])), boneWeights[i], firstVertex[i], numVertices[i]);
									}
								}
								break;
						}
						break;
					}
				case 17:
					{
						int imageIndex = loader.readInt();
						int blendColor = loader.readArgb();
						int blending = loader.readUnsignedByte();
						int wrapS = loader.readUnsignedByte();
						int wrapT = loader.readUnsignedByte();
						int levelFilter = loader.readUnsignedByte();
						int imageFilter = loader.readUnsignedByte();
						if (mode != -1)
						{
							// The image is resolved before construction because Texture2D takes it
							// in its constructor; blending, wrapping and filtering are set
							// afterwards.
							Image2D image2d = (Image2D) (popItem(objects, pending, imageIndex));
							result = new Texture2D(image2d);
							((Texture2D) result).setBlendColor(blendColor);
							((Texture2D) result).setBlending(blending);
							((Texture2D) result).setWrapping(wrapS, wrapT);
							((Texture2D) result).setFiltering(levelFilter, imageFilter);
						}
						break;
					}
				case 18:
					{
						int imageIndex = loader.readInt();
						int appearanceIndex = loader.readInt();
						boolean scaled = loader.readBoolean();
						int cropX = loader.readInt();
						int cropY = loader.readInt();
						int cropWidth = loader.readInt();
						int cropHeight = loader.readInt();
						if (mode != -1)
						{
							// Sprite3D takes its scaled flag, image and appearance at
							// construction, so only the crop rectangle is set afterwards.
							result = new Sprite3D(scaled, (Image2D) (popItem(objects, pending, imageIndex)), (Appearance) (popItem(objects, pending, appearanceIndex)));
							((Sprite3D) result).setCrop(cropX, cropY, cropWidth, cropHeight);
						}
						break;
					}
				case 19:
					{
						// Interpolation, repeat mode and the value encoding are single bytes,
						// followed by four-byte duration, valid range and the two counts.
						int interpolation = loader.readUnsignedByte();
						int repeatMode = loader.readUnsignedByte();
						int encoding = loader.readUnsignedByte();
						int duration = loader.readInt();
						int validFirst = loader.readInt();
						int validLast = loader.readInt();
						int componentCount = loader.readInt();
						int keyframeCount = loader.readInt();
						int[] time = new int[keyframeCount];
						// Whatever the encoding, values are decoded into floats here, one row per
						// keyframe with componentCount entries.
						float[][] values = new float[keyframeCount][componentCount];
						// Encoding 0 stores raw floats, while 1 and 2 store per-component bias and
						// scale followed by quantised values. Any other encoding reads no keyframe
						// data and leaves every time and value at zero.
						switch (encoding)
						{
							case 0:
								for (int i = 0; i < keyframeCount; i++)
								{
									time[i] = loader.readInt();
									for (int j = 0; j < componentCount; j++)
									{
										values[i][j] = Float.intBitsToFloat(loader.readInt());
									}
								}
								break;
							case 1:
								{
									float[] bias = new float[componentCount];
									for (int i = 0; i < componentCount; i++)
									{
										bias[i] = Float.intBitsToFloat(loader.readInt());
									}
									float[] scale = new float[componentCount];
									for (int i = 0; i < componentCount; i++)
									{
										scale[i] = Float.intBitsToFloat(loader.readInt());
									}
									for (int i = 0; i < keyframeCount; i++)
									{
										time[i] = loader.readInt();
										for (int j = 0; j < componentCount; j++)
										{
											// A byte b decodes as b / 255 * scale + bias; with a
											// scale of 2 and a bias of -1, a 0 gives -1.0 and 255
											// gives 1.0.
											values[i][j] = loader.readUnsignedByte() / 255.0f * scale[j] + bias[j];
										}
									}
									break;
								}
							case 2:
								{
									float[] bias = new float[componentCount];
									for (int i = 0; i < componentCount; i++)
									{
										bias[i] = Float.intBitsToFloat(loader.readInt());
									}
									float[] scale = new float[componentCount];
									for (int i = 0; i < componentCount; i++)
									{
										scale[i] = Float.intBitsToFloat(loader.readInt());
									}
									for (int i = 0; i < keyframeCount; i++)
									{
										time[i] = loader.readInt();
										for (int j = 0; j < componentCount; j++)
										{
											// This is the same form with a 16-bit value from
											// readShort divided by 65535.
											values[i][j] = loader.readShort() / 65535.0f * scale[j] + bias[j];
										}
									}
									break;
								}
						}
						if (mode != -1)
						{
							result = new KeyframeSequence(keyframeCount, componentCount, interpolation);
							((KeyframeSequence) result).setRepeatMode(repeatMode);
							((KeyframeSequence) result).setDuration(duration);
							((KeyframeSequence) result).setValidRange(validFirst, validLast);
							// Keyframe i gets time[i] and the row values[i].
							for (int i = 0; i < keyframeCount; i++)
							{
								((KeyframeSequence) result).setKeyframe(i, time[i], values[i]);
							}
						}
						break;
					}
				case 20:
					{
						byte[] byteArray = null;
						short[] shortArray = null;
						// A componentSize of 1 means byte components read as one block; any other
						// size reads one readShort per component, vertexCount times componentCount
						// values in all.
						int componentSize = loader.readUnsignedByte();
						int componentCount = loader.readUnsignedByte();
						int encoding = loader.readUnsignedByte();
						int vertexCount = loader.readShort();
						if (componentSize != 1) shortArray = new short[vertexCount * componentCount];
						else byteArray = new byte[vertexCount * componentCount];
						if (componentSize != 1)
						{
							for (int i = 0; i < shortArray.length; i++)
							{
								shortArray[i] = (short) loader.readShort();
							}
						}
						else loader.readBytes(byteArray, 0, byteArray.length);
						if (mode != -1)
						{
							result = new VertexArray(vertexCount, componentCount, componentSize);
							if (componentSize != 1)
							{
								// Encoding 1 stores each vertex as a delta from the previous one
								if (encoding == 1)
								{
									// delta keeps a running total per component, and each stored
									// value is added to it and the sum written back. Stored rows
									// (10,0,0),(2,1,0) become (10,0,0),(12,1,0), and sums wrap
									// within the short range because the compound assignment
									// narrows.
									short delta[] = new short[componentCount];

									for (int i = 0; i < shortArray.length; i += componentCount)
									{
										for (int j = 0; j < delta.length; j++)
										{
											shortArray[i + j] = delta[j] += shortArray[i + j];
										}
									}
								}
								((VertexArray) result).set(0, vertexCount, shortArray);
							}
							else
							{
								// Byte data is accumulated the same way, wrapping within the byte
								// range.
								if (encoding == 1)
								{
									byte delta[] = new byte[componentCount];

									for (int i = 0; i < byteArray.length; i += componentCount)
									{
										for (int j = 0; j < delta.length; j++)
										{
											byteArray[i + j] = delta[j] += byteArray[i + j];
										}
									}
								}
								((VertexArray) result).set(0, vertexCount, byteArray);
							}
						}
						break;
					}
				case 21:
					{
						int cc = loader.readIntLE(); // Default color
						// Positions carry a three-part bias and one uniform scale, and
						// setPositions takes them with the array.
						int positions = loader.readInt();
						float[] positionBias = new float[3];
						positionBias[0] = Float.intBitsToFloat(loader.readInt());
						positionBias[1] = Float.intBitsToFloat(loader.readInt());
						positionBias[2] = Float.intBitsToFloat(loader.readInt());
						float positionScale = Float.intBitsToFloat(loader.readInt());
						int normals = loader.readInt();
						int colors = loader.readInt();
						int numTexCoordArrays = loader.readInt();
						int[] texCoordArrays = new int[numTexCoordArrays];
						// Each texture coordinate set is a record of five ints: the array index,
						// three bias values and one scale.
						float[][] texCoordBias = new float[numTexCoordArrays][3];
						float[] texCoordScale = new float[numTexCoordArrays];
						for (int i = 0; i < numTexCoordArrays; i++)
						{
							texCoordArrays[i] = loader.readInt();
							texCoordBias[i][0] = Float.intBitsToFloat(loader.readInt());
							texCoordBias[i][1] = Float.intBitsToFloat(loader.readInt());
							texCoordBias[i][2] = Float.intBitsToFloat(loader.readInt());
							texCoordScale[i] = Float.intBitsToFloat(loader.readInt());
						}
						if (mode != -1)
						{
							result = new VertexBuffer();
							((VertexBuffer) result).setDefaultColor(cc);
							((VertexBuffer) result).setPositions((VertexArray) (popItem(objects, pending, positions)), positionScale, positionBias);
							((VertexBuffer) result).setNormals((VertexArray) (popItem(objects, pending, normals)));
							((VertexBuffer) result).setColors((VertexArray) (popItem(objects, pending, colors)));
							// Texture unit i takes the array, scale and bias from the i-th record.
							for (int i = 0; i < numTexCoordArrays; i++)
							{
								((VertexBuffer) result).setTexCoords(i, (VertexArray) (popItem(objects, pending, texCoordArrays[i])), texCoordScale[i], texCoordBias[i]);
							}
						}
						break;
					}
				case 22:
					{
						int activeCamera = loader.readInt();
						int background = loader.readInt();
						if (mode != -1)
						{
							result = new World();
							((World) result).setActiveCamera((Camera) (popItem(objects, pending, activeCamera)));
							((World) result).setBackground((Background) (popItem(objects, pending, background)));
						}
						break;
					}
				case 23:
					{
						// Like the Node and Transformable cases below, this one applies its fields
						// to the object passed in as result rather than building a new one.
						int id = loader.readInt();
						int trackCount = loader.readInt();
						int[] animationTracks = new int[trackCount];
						for (int i = 0; i < trackCount; i++)
						{
							animationTracks[i] = loader.readInt();
						}
						int[] keys = null;
						byte[][] values = null;
						int userPropertyCount = loader.readInt();
						// Each user property is a key followed by a length-prefixed block of
						// bytes; a count of zero leaves the arrays null.
						if (userPropertyCount > 0)
						{
							keys = new int[userPropertyCount];
							values = new byte[userPropertyCount][];
							for (int i = 0; i < userPropertyCount; i++)
							{
								keys[i] = loader.readInt();
								int n = loader.readInt();
								values[i] = new byte[n];
								loader.readBytes(values[i], 0, n);
							}
						}
						if (mode != -1)
						{
							((Object3D) (result)).setUserID(id);
							for (int i = 0; i < trackCount; i++)
							{
								((Object3D) (result)).addAnimationTrack((AnimationTrack) (popItem(objects, pending, animationTracks[i])));
							}
							if (userPropertyCount > 0)
							{
								// Properties go into a Hashtable keyed by Integer, so a repeated
								// key keeps only its last value; with no properties the user
								// object is set to null.
								Hashtable userProperties = new Hashtable();
								for (int i = 0; i < userPropertyCount; i++)
								{
									userProperties.put(new Integer(keys[i]), values[i]);
								}
								((Object3D) (result)).setUserObject((Object) (userProperties));
							}
							else ((Object3D) (result)).setUserObject(null);
						}
						break;
					}
				case 24:
					{
						boolean renderingEnabled = loader.readBoolean();
						boolean pickingEnabled = loader.readBoolean();
						// The alpha factor byte is scaled into 0..1 the same way as the
						// compositing threshold, so 255 gives full opacity.
						int alphaFactor = loader.readUnsignedByte();
						int scope = loader.readInt();
						boolean hasAlignment = loader.readBoolean();
						int zReference = 0;
						int zAlignment = 0;
						int yReference = 0;
						int yAlignment = 0;
						// The alignment block is present only when the flag is set, and its order
						// is z alignment, y alignment, then the z and y reference indices.
						if (hasAlignment == true)
						{
							zAlignment = loader.readUnsignedByte();
							yAlignment = loader.readUnsignedByte();
							zReference = loader.readInt();
							yReference = loader.readInt();
						}
						if (mode != -1)
						{
							((Node) (result)).setRenderingEnable(renderingEnabled);
							((Node) (result)).setPickingEnable(pickingEnabled);
							((Node) (result)).setAlphaFactor(alphaFactor / 255.0f);
							((Node) (result)).setScope(scope);
							// Both reference nodes are resolved inside the one setAlignment call,
							// z first and then y.
							if (hasAlignment)
							{
								((Node) (result)).setAlignment((Node) (popItem(objects, pending, zReference)), zAlignment, (Node) (popItem(objects, pending, yReference)), yAlignment);
							}
						}
						break;
					}
				case 25:
					{
						float[] translation = null;
						float[] scale = null;
						float[] axis = null;
						// A Transformable may store translation, scale and an axis-angle
						// orientation, a general matrix, or both.
						boolean hasComponents = loader.readBoolean();
						float angle = 0;
						if (hasComponents == true)
						{
							translation = loader.readVector3(); // Translation vector
							scale = loader.readVector3(); // Scale vector
							angle = Float.intBitsToFloat(loader.readInt());
							axis = loader.readVector3();
						}
						boolean hasTransform = loader.readBoolean();
						Transform transform = null;
						if (hasTransform == true) transform = loader.readTransform();
						if (mode != -1)
						{
							Transformable transformable = (Transformable) result;
							if (hasComponents)
							{
								transformable.setTranslation(translation[0], translation[1], translation[2]);
								transformable.setScale(scale[0], scale[1], scale[2]);
								transformable.setOrientation(angle, axis[0], axis[1], axis[2]);
							}
							// setTransform sets the general matrix part, separate from
							// translation, scale and orientation, so when both blocks are present
							// both take effect.
							if (hasTransform) transformable.setTransform(transform);
						}
						break;
					}
				// Type 26 has no fields of its own.
				case 26:
					break;
			}
			if (pass == 0)
			{
				// Only an object just built in pass 0 gets its base fields applied; external
				// references have no base chain and skip this step.
				if ((mode == 0) && (type != 255))
				{
					// The cursor is saved, rewound to the first base field, replayed in pass 1,
					// then restored so that the next read starts after this whole section.
					int _cursor = loader.cursor;
					loader.cursor = startCursor;
					readObject(loader, objects, pending, 1, buffer[type], result);
					loader.cursor = _cursor;
				}
				// Only the top-level pass 0 call hands the finished object to pushItem with both
				// vectors, in stream order.
				pushItem(result, objects, pending);
			}
			return result;
		} catch (Throwable throwable)
		{
			// Any failure, including the IOExceptions raised above, is passed to rethrow, and
			// whatever it returns is thrown.
			throw rethrow(throwable);
		}
	}
}
