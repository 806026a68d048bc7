/*
 * Decodes a packed binary list of records into M3G scene objects such as meshes, textures,
 * cameras, animation data and worlds. All fields are read from a stream cursor held in an Actor
 * instance. Each record starts with a type byte. readObject first reads the inherited fields named
 * through PARENT_TYPES, then the type's own fields, and then builds the object. It then rewinds
 * and replays the inherited fields onto that object. Records refer to one another by index,
 * resolved through takeElement against the shared objects and keys vectors that addElementSized
 * also receives. A type byte of 255 pulls in an external PNG or M3G resource instead of inline
 * fields.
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

// This class reads M3G files stored as a simple object list and then extracts the scene object.
public final class Actor {
    public static final byte[] MODEL_SIGNATURE;
    // For each object type, the type whose fields precede it in the stream (-1 for none).
    public static final byte[] PARENT_TYPES;
    public static int[] sharedTable;
    public int[][] intTable;
    public int[] intArray;
    public boolean flagSet;
    public short shortField;
    public String[] stringTable;
    public char[] charBuffer;
    public int[] intList;
    public int counter;
    public int offset;
    /**
     * Stream cursor. readObject saves its value before a record's inherited fields, later sets it
     * back there to read those fields a second time, and then restores the saved value.
     */
    public int position;
    public int length;
    public int limit;
    public int mark;
    public int index;
    public int size;
    public int[] offsets;
    public float[][] matrices;
    public int state;

    // Read one scene object from the packed binary stream.
    // A pass of 0 reads a new object, -1 only skips over parent fields, and 1 applies parent fields to the target.
    private static Object readObject(Actor reader, Vector objects, Vector keys, int pass, int type, Object target) {
        try {
            int start = 0;
            if (pass == 0) {
                // In pass 0 the type comes from the stream. In the other passes it is the ancestor
                // type handed down by the caller.
                type = reader.readUnsignedByte();
                // The int after the type byte is consumed but not used. start then marks the first
                // byte of the field data, which the replay after the switch rewinds to.
                reader.readIntField();
                start = reader.position;
                // Type 255 is an external reference that never consults PARENT_TYPES, either here
                // or in the replay after the switch.
                if (type != 255) {
                    // Pass -1 only moves the cursor past the inherited fields, because no object
                    // exists yet to apply them to.
                    readObject(reader, objects, keys, -1, PARENT_TYPES[type], null);
                }
            } else {
                // A parent type of -1 ends the chain, so the recursion stops and hands the object
                // back unchanged.
                if (type == -1) {
                    return target;
                }
                // Ancestors are applied before this type's own fields, matching the order in which
                // pass 0 skipped over them.
                readObject(reader, objects, keys, pass, PARENT_TYPES[type], target);
            }
            int stage;
            // The mask is zero, so stage always takes the value of pass. A stage of -1 reads
            // fields without building anything, 0 builds a new object, and 1 works on the target
            // passed in.
            if ((0 & 1 << type) == 0) {
                stage = pass;
            } else {
                stage = -1;
            }
            switch (type) {
                case 0: {
                    // The header record reads two version bytes, a flag, two size fields and an
                    // authoring string into an Options value. That value is built whatever the
                    // stage is.
                    int versionMajor = reader.readUnsignedByte();
                    int versionMinor = reader.readUnsignedByte();
                    boolean hasExternalReferences = reader.readBoolean();
                    int fileSize = reader.readIntField();
                    int contentSize = reader.readIntField();
                    String authoring = reader.readString();
                    target = new Options(versionMajor, versionMinor, hasExternalReferences, fileSize, contentSize, authoring);
                    break;
                }
                case 1: {
                    float speed = reader.readFloat();
                    float weight = reader.readFloat();
                    int activeStart = reader.readInt32();
                    int activeEnd = reader.readInt32();
                    float sequenceTime = reader.readFloat();
                    int worldTime = reader.readInt32();
                    // Fields are read in every pass so that the cursor stays aligned; only
                    // construction is skipped when stage is -1. The cases below follow the same
                    // pattern.
                    if (stage != -1) {
                        AnimationController controller = new AnimationController();
                        // Speed and position both take worldTime as their reference, so the
                        // controller is placed at sequenceTime as of that world time.
                        controller.setSpeed(speed, worldTime);
                        controller.setWeight(weight);
                        controller.setActiveInterval(activeStart, activeEnd);
                        target = controller;
                        controller.setPosition(sequenceTime, worldTime);
                    }
                    break;
                }
                case 2: {
                    // The keyframe sequence and the controller are stored as indices and are
                    // looked up only when the track is actually built.
                    int sequenceIndex = reader.readIntValue();
                    int controllerIndex = reader.readIntValue();
                    int property = reader.readIntField();
                    if (stage != -1) {
                        AnimationTrack track = new AnimationTrack((KeyframeSequence) takeElement(objects, keys, sequenceIndex), property);
                        target = track;
                        track.setController((AnimationController) takeElement(objects, keys, controllerIndex));
                    }
                    break;
                }
                case 3: {
                    int layer = reader.readUnsignedByte();
                    int compositingIndex = reader.readIntValue();
                    int fogIndex = reader.readIntValue();
                    int polygonIndex = reader.readIntValue();
                    int materialIndex = reader.readIntValue();
                    // textureCount sizes the index array and also the loop that fills texture
                    // units 0 to textureCount-1 below.
                    int textureCount = reader.readIntField();
                    int[] textureIndices = new int[textureCount];
                    for (int i = 0; i < textureIndices.length; i++) {
                        textureIndices[i] = reader.readIntValue();
                    }
                    if (stage != -1) {
                        Appearance appearance = new Appearance();
                        appearance.setLayer(layer);
                        // A reference index is resolved for each of the four component slots.
                        // Whatever takeElement returns for that index is cast and set directly.
                        appearance.setCompositingMode((CompositingMode) takeElement(objects, keys, compositingIndex));
                        appearance.setFog((Fog) takeElement(objects, keys, fogIndex));
                        appearance.setPolygonMode((PolygonMode) takeElement(objects, keys, polygonIndex));
                        appearance.setMaterial((Material) takeElement(objects, keys, materialIndex));
                        target = appearance;
                        for (int i = 0; i < textureCount; i++) {
                            appearance.setTexture(i, (Texture2D) takeElement(objects, keys, textureIndices[i]));
                        }
                    }
                    break;
                }
                case 4: {
                    // The background color is read with alpha, unlike the fog and light colors,
                    // which use readRgb.
                    int color = reader.readRgba();
                    int imageIndex = reader.readIntValue();
                    int modeX = reader.readUnsignedByte();
                    int modeY = reader.readUnsignedByte();
                    int cropX = reader.readInt32();
                    int cropY = reader.readInt32();
                    int cropWidth = reader.readInt32();
                    int cropHeight = reader.readInt32();
                    boolean depthClear = reader.readBoolean();
                    boolean colorClear = reader.readBoolean();
                    if (stage != -1) {
                        Background background = new Background();
                        background.setColor(color);
                        background.setImage((Image2D) takeElement(objects, keys, imageIndex));
                        background.setImageMode(modeX, modeY);
                        // The crop rectangle is four signed ints, so it can start at negative
                        // coordinates.
                        background.setCrop(cropX, cropY, cropWidth, cropHeight);
                        background.setDepthClearEnable(depthClear);
                        target = background;
                        background.setColorClearEnable(colorClear);
                    }
                    break;
                }
                case 5: {
                    float far = 0.0F;
                    float fovy = 0.0F;
                    float near = 0.0F;
                    Transform transform = null;
                    // A projection byte of 48 reads a transform and uses setGeneric. A value of 49
                    // reads four floats for setParallel, and any other value reads the same four
                    // floats for setPerspective.
                    int projection = reader.readUnsignedByte();
                    float aspect = 0.0F;
                    if (projection != 48) {
                        fovy = reader.readFloat();
                        aspect = reader.readFloat();
                        near = reader.readFloat();
                        far = reader.readFloat();
                    } else {
                        transform = reader.readTransform();
                    }
                    if (stage != -1) {
                        Camera camera = new Camera();
                        target = camera;
                        // The breaks after setParallel and setPerspective keep setGeneric from
                        // running with a null transform.
                        if (projection != 48) {
                            if (projection == 49) {
                                camera.setParallel(fovy, aspect, near, far);
                                break;
                            }
                            camera.setPerspective(fovy, aspect, near, far);
                            break;
                        }
                        camera.setGeneric(transform);
                    }
                    break;
                }
                case 6: {
                    boolean depthTest = reader.readBoolean();
                    boolean depthWrite = reader.readBoolean();
                    boolean colorWrite = reader.readBoolean();
                    boolean alphaWrite = reader.readBoolean();
                    int blending = reader.readUnsignedByte();
                    int alphaThreshold = reader.readUnsignedByte();
                    float offsetFactor = reader.readFloat();
                    float offsetUnits = reader.readFloat();
                    if (stage != -1) {
                        CompositingMode mode = new CompositingMode();
                        mode.setDepthTestEnable(depthTest);
                        mode.setDepthWriteEnable(depthWrite);
                        mode.setColorWriteEnable(colorWrite);
                        mode.setAlphaWriteEnable(alphaWrite);
                        mode.setBlending(blending);
                        // The threshold byte is scaled into 0..1, so 255 gives 1.0 and 128 gives
                        // about 0.502.
                        mode.setAlphaThreshold(alphaThreshold / 255.0F);
                        target = mode;
                        mode.setDepthOffset(offsetFactor, offsetUnits);
                    }
                    break;
                }
                case 7: {
                    float near = 0.0F;
                    int color = reader.readRgb();
                    int fogMode = reader.readUnsignedByte();
                    float density = 0.0F;
                    float far = 0.0F;
                    // Fog mode 80 carries a single density float. Every other mode carries near
                    // and far distances, which are later passed to setLinear.
                    if (fogMode != 80) {
                        near = reader.readFloat();
                        far = reader.readFloat();
                    } else {
                        density = reader.readFloat();
                    }
                    if (stage != -1) {
                        Fog fog = new Fog();
                        target = fog;
                        fog.setColor(color);
                        // The mode is set before the mode-specific parameters, and only the
                        // parameters matching that mode were read.
                        fog.setMode(fogMode);
                        if (fogMode != 80) {
                            fog.setLinear(near, far);
                            break;
                        }
                        fog.setDensity(density);
                    }
                    break;
                }
                case 8: {
                    int culling = reader.readUnsignedByte();
                    int shading = reader.readUnsignedByte();
                    int winding = reader.readUnsignedByte();
                    boolean twoSidedLighting = reader.readBoolean();
                    boolean localCameraLighting = reader.readBoolean();
                    boolean perspectiveCorrection = reader.readBoolean();
                    if (stage != -1) {
                        PolygonMode mode = new PolygonMode();
                        target = mode;
                        mode.setCulling(culling);
                        mode.setShading(shading);
                        mode.setWinding(winding);
                        mode.setTwoSidedLightingEnable(twoSidedLighting);
                        mode.setLocalCameraLightingEnable(localCameraLighting);
                        mode.setPerspectiveCorrectionEnable(perspectiveCorrection);
                    }
                    break;
                }
                case 9: {
                    // Child references are read before anything is built, so pass -1 still
                    // advances the cursor past them.
                    int childCount = reader.readIntField();
                    int[] childIndices = new int[childCount];
                    for (int i = 0; i < childCount; i++) {
                        childIndices[i] = reader.readIntValue();
                    }
                    if (stage != -1) {
                        Group group;
                        // In pass 1 this Group fields block belongs to an ancestor of the object
                        // being built. The children are therefore added to that existing object
                        // rather than to a new Group.
                        if (stage == 1) {
                            group = (Group) target;
                        } else {
                            group = new Group();
                        }
                        target = group;
                        for (int i = 0; i < childCount; i++) {
                            group.addChild((Node) takeElement(objects, keys, childIndices[i]));
                        }
                    }
                    break;
                }
                case 10: {
                    int format = reader.readUnsignedByte();
                    boolean mutable = reader.readBoolean();
                    int width = reader.readIntField();
                    int height = reader.readIntField();
                    byte[] pixels = null;
                    byte[] palette = null;
                    // Mutable images carry no pixel data in the stream. Immutable ones carry a
                    // palette block and then a pixel block, each preceded by its byte length.
                    if (!mutable) {
                        int paletteSize = reader.readIntField();
                        palette = new byte[paletteSize];
                        reader.readBytes(palette, 0, paletteSize);
                        int pixelSize = reader.readIntField();
                        pixels = new byte[pixelSize];
                        reader.readBytes(pixels, 0, pixelSize);
                    }
                    if (stage != -1) {
                        if (!mutable) {
                            // An empty palette selects the plain pixel constructor. A non-empty
                            // one builds a palettized image from the same pixel bytes.
                            if (palette.length != 0) {
                                target = new Image2D(format, width, height, pixels, palette);
                                break;
                            }
                            target = new Image2D(format, width, height, pixels);
                            break;
                        }
                        target = new Image2D(format, width, height);
                    }
                    break;
                }
                case 11: {
                    int firstIndex = 0;
                    int encoding = reader.readUnsignedByte();
                    int[] indices = null;
                    // The high bit of the encoding selects an explicit index list. Without it, the
                    // strips use implicit consecutive indices starting at firstIndex.
                    if ((encoding & 0x80) != 0) {
                        indices = new int[reader.readIntField()];
                        // Encoding 128 stores each index as an int field, 129 as an unsigned byte,
                        // and any other value with the high bit set as a 16-bit value. For
                        // example, encoding 129 with a count of 3 reads three bytes.
                        if (encoding != 128) {
                            if (encoding != 129) {
                                for (int i = 0; i < indices.length; i++) {
                                    indices[i] = reader.readInt16();
                                }
                            } else {
                                for (int i = 0; i < indices.length; i++) {
                                    indices[i] = reader.readUnsignedByte();
                                }
                            }
                        } else {
                            for (int i = 0; i < indices.length; i++) {
                                indices[i] = reader.readIntField();
                            }
                        }
                    } else if (encoding != 0) {
                        if (encoding == 1) {
                            firstIndex = reader.readUnsignedByte();
                        } else {
                            firstIndex = reader.readInt16();
                        }
                    } else {
                        firstIndex = reader.readIntField();
                    }
                    // Strip lengths follow in every encoding. The constructor chosen below depends
                    // only on whether an explicit index list was read.
                    int[] stripLengths = new int[reader.readIntField()];
                    for (int i = 0; i < stripLengths.length; i++) {
                        stripLengths[i] = reader.readIntField();
                    }
                    if (stage != -1) {
                        if (indices == null) {
                            target = new TriangleStripArray(firstIndex, stripLengths);
                            break;
                        }
                        target = new TriangleStripArray(indices, stripLengths);
                    }
                    break;
                }
                case 12: {
                    // Three attenuation factors come first, then the color, mode, intensity and
                    // the two spot parameters, all applied in that order.
                    float constant = reader.readFloat();
                    float linear = reader.readFloat();
                    float quadratic = reader.readFloat();
                    int color = reader.readRgb();
                    int lightMode = reader.readUnsignedByte();
                    float intensity = reader.readFloat();
                    float spotAngle = reader.readFloat();
                    float spotExponent = reader.readFloat();
                    if (stage != -1) {
                        Light light = new Light();
                        target = light;
                        light.setAttenuation(constant, linear, quadratic);
                        light.setColor(color);
                        light.setMode(lightMode);
                        light.setIntensity(intensity);
                        light.setSpotAngle(spotAngle);
                        light.setSpotExponent(spotExponent);
                    }
                    break;
                }
                case 13: {
                    int ambient = reader.readRgb();
                    int diffuse = reader.readRgba();
                    int emissive = reader.readRgb();
                    int specular = reader.readRgb();
                    float shininess = reader.readFloat();
                    boolean colorTracking = reader.readBoolean();
                    if (stage != -1) {
                        Material material = new Material();
                        target = material;
                        // Each color goes to its slot with the library's component constants:
                        // ambient, diffuse (the only one read with alpha), emissive and specular.
                        material.setColor(1024, ambient);
                        material.setColor(2048, diffuse);
                        material.setColor(4096, emissive);
                        material.setColor(8192, specular);
                        material.setShininess(shininess);
                        material.setVertexColorTrackingEnable(colorTracking);
                    }
                    break;
                }
                case 14:
                case 15:
                case 16: {
                    // Mesh, morphing mesh and skinned mesh share a leading block. It holds a
                    // vertex buffer reference and, for each submesh, an index buffer reference and
                    // an appearance reference read in pairs.
                    int vertexBufferIndex = reader.readIntValue();
                    int submeshCount = reader.readIntField();
                    int[] indexBufferIndices = new int[submeshCount];
                    int[] appearanceIndices = new int[submeshCount];
                    for (int i = 0; i < submeshCount; i++) {
                        indexBufferIndices[i] = reader.readIntValue();
                        appearanceIndices[i] = reader.readIntValue();
                    }
                    Appearance[] appearances = null;
                    IndexBuffer[] indexBuffers = null;
                    VertexBuffer vertexBuffer = null;
                    if (type != -1) {
                        // The submesh arrays and the vertex buffer are resolved before the
                        // type-specific fields are read, because all three mesh constructors take
                        // them.
                        indexBuffers = new IndexBuffer[submeshCount];
                        appearances = new Appearance[submeshCount];
                        for (int i = 0; i < submeshCount; i++) {
                            indexBuffers[i] = (IndexBuffer) takeElement(objects, keys, indexBufferIndices[i]);
                            appearances[i] = (Appearance) takeElement(objects, keys, appearanceIndices[i]);
                        }
                        vertexBuffer = (VertexBuffer) takeElement(objects, keys, vertexBufferIndex);
                    }
                    // Type 14 falls through to the plain Mesh at the end, type 15 reads morph
                    // targets, and type 16 reads skinning data. The breaks stop 15 and 16 from
                    // also building a plain Mesh.
                    if (type != 14) {
                        if (type != 15) {
                            if (type == 16) {
                                // A skinned mesh names a skeleton Group and then a list of bone
                                // entries. Each entry holds a bone node index, a first vertex, a
                                // vertex count and an integer weight.
                                int skeletonIndex = reader.readIntValue();
                                int boneCount = reader.readIntField();
                                int[] boneIndices = new int[boneCount];
                                int[] firstVertices = new int[boneCount];
                                int[] vertexCounts = new int[boneCount];
                                int[] boneWeights = new int[boneCount];
                                for (int i = 0; i < boneCount; i++) {
                                    boneIndices[i] = reader.readIntValue();
                                    firstVertices[i] = reader.readIntField();
                                    vertexCounts[i] = reader.readIntField();
                                    boneWeights[i] = reader.readInt32();
                                }
                                if (stage != -1) {
                                    SkinnedMesh mesh = new SkinnedMesh(vertexBuffer, indexBuffers, appearances,
                                            (Group) takeElement(objects, keys, skeletonIndex));
                                    target = mesh;
                                    for (int i = 0; i < boneCount; i++) {
                                        // Each bone is bound to vertexCounts[i] vertices starting
                                        // at firstVertices[i], with its integer weight.
                                        mesh.addTransform((Node) takeElement(objects, keys, boneIndices[i]), boneWeights[i],
                                                firstVertices[i], vertexCounts[i]);
                                    }
                                }
                            }
                            break;
                        }
                        // Morph targets are stored as pairs of a vertex buffer index and a float
                        // weight, so the weights array lines up with the targets array one-to-one.
                        int targetCount = reader.readIntField();
                        int[] targetIndices = new int[targetCount];
                        float[] weights = new float[targetCount];
                        for (int i = 0; i < targetCount; i++) {
                            targetIndices[i] = reader.readIntValue();
                            weights[i] = reader.readFloat();
                        }
                        if (stage != -1) {
                            VertexBuffer[] targets = new VertexBuffer[targetCount];
                            for (int i = 0; i < targetCount; i++) {
                                targets[i] = (VertexBuffer) takeElement(objects, keys, targetIndices[i]);
                            }
                            MorphingMesh mesh = new MorphingMesh(vertexBuffer, targets, indexBuffers, appearances);
                            target = mesh;
                            // Weights are set after construction and have exactly one entry per
                            // target.
                            mesh.setWeights(weights);
                        }
                        break;
                    }
                    if (stage != -1) {
                        target = new Mesh(vertexBuffer, indexBuffers, appearances);
                    }
                    break;
                }
                case 17: {
                    int imageIndex = reader.readIntValue();
                    int blendColor = reader.readRgb();
                    int blending = reader.readUnsignedByte();
                    int wrapS = reader.readUnsignedByte();
                    int wrapT = reader.readUnsignedByte();
                    int levelFilter = reader.readUnsignedByte();
                    int imageFilter = reader.readUnsignedByte();
                    if (stage != -1) {
                        // The image must already be resolvable because the Texture2D constructor
                        // takes it. Blend color, blending, wrapping and filtering are then applied
                        // to the new texture.
                        Image2D image = (Image2D) takeElement(objects, keys, imageIndex);
                        Texture2D texture = new Texture2D(image);
                        texture.setBlendColor(blendColor);
                        texture.setBlending(blending);
                        texture.setWrapping(wrapS, wrapT);
                        target = texture;
                        texture.setFiltering(levelFilter, imageFilter);
                    }
                    break;
                }
                case 18: {
                    int imageIndex = reader.readIntValue();
                    int appearanceIndex = reader.readIntValue();
                    // The scaled flag is fixed at construction. The crop is applied afterwards and
                    // may use negative values, as with Background.
                    boolean scaled = reader.readBoolean();
                    int cropX = reader.readInt32();
                    int cropY = reader.readInt32();
                    int cropWidth = reader.readInt32();
                    int cropHeight = reader.readInt32();
                    if (stage != -1) {
                        Sprite3D sprite = new Sprite3D(scaled, (Image2D) takeElement(objects, keys, imageIndex),
                                (Appearance) takeElement(objects, keys, appearanceIndex));
                        target = sprite;
                        sprite.setCrop(cropX, cropY, cropWidth, cropHeight);
                    }
                    break;
                }
                case 19: {
                    // The keyframe header gives interpolation, repeat mode, encoding, duration,
                    // valid range, component count and keyframe count. The last two size the times
                    // and values arrays.
                    int interpolation = reader.readUnsignedByte();
                    int repeatMode = reader.readUnsignedByte();
                    int encoding = reader.readUnsignedByte();
                    int duration = reader.readIntField();
                    int validFirst = reader.readIntField();
                    int validLast = reader.readIntField();
                    int componentCount = reader.readIntField();
                    int keyframeCount = reader.readIntField();
                    int[] times = new int[keyframeCount];
                    float[][] values = new float[keyframeCount][componentCount];
                    // Encoding 0 stores raw floats. Encodings 1 and 2 store quantized values,
                    // preceded by a per-component bias array and then a scale array. Any other
                    // encoding reads no keyframe data and leaves every time and value at zero.
                    if (encoding != 0) {
                        if (encoding != 1) {
                            if (encoding == 2) {
                                float[] bias = new float[componentCount];
                                for (int i = 0; i < componentCount; i++) {
                                    bias[i] = reader.readFloat();
                                }
                                float[] scale = new float[componentCount];
                                for (int i = 0; i < componentCount; i++) {
                                    scale[i] = reader.readFloat();
                                }
                                for (int i = 0; i < keyframeCount; i++) {
                                    int j = 0;
                                    times[i] = reader.readInt32();
                                    for (; j < componentCount; j++) {
                                        // A 16-bit value is divided by 65535, multiplied by scale
                                        // and offset by bias. For example, 13107 with scale 10 and
                                        // bias 1 gives 0.2 * 10 + 1 = 3.0.
                                        values[i][j] = reader.readInt16() / 65535.0F * scale[j] + bias[j];
                                    }
                                }
                            }
                        } else {
                            float[] bias = new float[componentCount];
                            for (int i = 0; i < componentCount; i++) {
                                bias[i] = reader.readFloat();
                            }
                            float[] scale = new float[componentCount];
                            for (int i = 0; i < componentCount; i++) {
                                scale[i] = reader.readFloat();
                            }
                            for (int i = 0; i < keyframeCount; i++) {
                                times[i] = reader.readInt32();
                                for (int j = 0; j < componentCount; j++) {
                                    // A byte is mapped the same way over 255 steps. For example,
                                    // 51 with scale 10 and bias 1 gives 51 / 255 * 10 + 1 = 3.0.
                                    values[i][j] = reader.readUnsignedByte() / 255.0F * scale[j] + bias[j];
                                }
                            }
                        }
                    } else {
                        for (int i = 0; i < keyframeCount; i++) {
                            times[i] = reader.readInt32();
                            for (int j = 0; j < componentCount; j++) {
                                values[i][j] = reader.readFloat();
                            }
                        }
                    }
                    if (stage != -1) {
                        KeyframeSequence sequence = new KeyframeSequence(keyframeCount, componentCount, interpolation);
                        sequence.setRepeatMode(repeatMode);
                        // Repeat mode, duration and valid range are set on the sequence before the
                        // keyframes are filled in, index by index.
                        int i = 0;
                        target = sequence;
                        sequence.setDuration(duration);
                        sequence.setValidRange(validFirst, validLast);
                        for (; i < keyframeCount; i++) {
                            sequence.setKeyframe(i, times[i], values[i]);
                        }
                    }
                    break;
                }
                case 20: {
                    int componentSize = reader.readUnsignedByte();
                    int componentCount = reader.readUnsignedByte();
                    short[] shortValues = null;
                    byte[] byteValues = null;
                    int encoding = reader.readUnsignedByte();
                    // vertexCount comes from a 16-bit read. The value array holds vertexCount *
                    // componentCount entries in vertex-major order.
                    int vertexCount = reader.readInt16();
                    // A component size of 1 stores the values as bytes; any other size stores them
                    // as shorts read one by one.
                    if (componentSize != 1) {
                        shortValues = new short[vertexCount * componentCount];
                    } else {
                        byteValues = new byte[vertexCount * componentCount];
                    }
                    if (componentSize != 1) {
                        for (int i = 0; i < shortValues.length; i++) {
                            shortValues[i] = reader.readShort();
                        }
                    } else {
                        reader.readBytes(byteValues, 0, byteValues.length);
                    }
                    if (stage != -1) {
                        VertexArray array = new VertexArray(vertexCount, componentCount, componentSize);
                        target = array;
                        if (componentSize == 1) {
                            // Delta encoding: each vertex stores the difference from the previous one.
                            if (encoding == 1) {
                                // byteSums keeps a running total for each component. For example,
                                // with two components the stored bytes 1,2,3,4 become 1,2,4,6.
                                // Byte addition wraps, so 100 plus 100 yields -56.
                                byte[] byteSums = new byte[componentCount];
                                for (int i = 0; i < byteValues.length; i += componentCount) {
                                    for (int j = 0; j < byteSums.length; j++) {
                                        byteValues[i + j] = byteSums[j] += byteValues[i + j];
                                    }
                                }
                            }
                            array.set(0, vertexCount, byteValues);
                            break;
                        }
                        // The same delta decoding applies to 16-bit components, with the running
                        // sums wrapping at 16 bits.
                        if (encoding == 1) {
                            short[] shortSums = new short[componentCount];
                            for (int i = 0; i < shortValues.length; i += componentCount) {
                                for (int j = 0; j < shortSums.length; j++) {
                                    shortValues[i + j] = shortSums[j] += shortValues[i + j];
                                }
                            }
                        }
                        // The decoded values are copied into the array from vertex 0 for all
                        // vertexCount vertices.
                        array.set(0, vertexCount, shortValues);
                    }
                    break;
                }
                case 21: {
                    int i = 0;
                    int defaultColor = reader.readRgba();
                    int positionsIndex = reader.readIntValue();
                    float[] positionBias = new float[3];
                    positionBias[0] = reader.readFloat();
                    positionBias[1] = reader.readFloat();
                    positionBias[2] = reader.readFloat();
                    // Positions use one uniform scale and a three-part bias. Each texture
                    // coordinate set below carries its own scale and three-part bias.
                    float positionScale = reader.readFloat();
                    int normalsIndex = reader.readIntValue();
                    int colorsIndex = reader.readIntValue();
                    int texCoordCount = reader.readIntField();
                    int[] texCoordIndices = new int[texCoordCount];
                    float[][] texCoordBiases = new float[texCoordCount][3];
                    float[] texCoordScales = new float[texCoordCount];
                    for (; i < texCoordCount; i++) {
                        texCoordIndices[i] = reader.readIntValue();
                        texCoordBiases[i][0] = reader.readFloat();
                        texCoordBiases[i][1] = reader.readFloat();
                        texCoordBiases[i][2] = reader.readFloat();
                        texCoordScales[i] = reader.readFloat();
                    }
                    if (stage != -1) {
                        VertexBuffer buffer = new VertexBuffer();
                        buffer.setDefaultColor(defaultColor);
                        // Positions, normals and colors are each resolved from their own index.
                        // Texture coordinate sets are assigned to units 0 up to texCoordCount-1.
                        buffer.setPositions((VertexArray) takeElement(objects, keys, positionsIndex), positionScale, positionBias);
                        buffer.setNormals((VertexArray) takeElement(objects, keys, normalsIndex));
                        buffer.setColors((VertexArray) takeElement(objects, keys, colorsIndex));
                        target = buffer;
                        for (int j = 0; j < texCoordCount; j++) {
                            buffer.setTexCoords(j, (VertexArray) takeElement(objects, keys, texCoordIndices[j]), texCoordScales[j], texCoordBiases[j]);
                        }
                    }
                    break;
                }
                case 22: {
                    // A world record holds only the active camera and background references. Its
                    // children arrive through the inherited Group fields in the replay pass.
                    int cameraIndex = reader.readIntValue();
                    int backgroundIndex = reader.readIntValue();
                    if (stage != -1) {
                        World world = new World();
                        target = world;
                        world.setActiveCamera((Camera) takeElement(objects, keys, cameraIndex));
                        world.setBackground((Background) takeElement(objects, keys, backgroundIndex));
                    }
                    break;
                }
                case 23: {
                    // The Object3D fields are a user ID, a list of animation track references and
                    // a list of parameters. Each parameter is an id followed by a length-prefixed
                    // byte value.
                    int userId = reader.readIntField();
                    int trackCount = reader.readIntField();
                    int[] trackIndices = new int[trackCount];
                    for (int i = 0; i < trackCount; i++) {
                        trackIndices[i] = reader.readIntValue();
                    }
                    byte[][] parameterValues = null;
                    int[] parameterIds = null;
                    int parameterCount = reader.readIntField();
                    if (parameterCount > 0) {
                        parameterIds = new int[parameterCount];
                        parameterValues = new byte[parameterCount][];
                        for (int i = 0; i < parameterCount; i++) {
                            parameterIds[i] = reader.readIntField();
                            int valueLength = reader.readIntField();
                            parameterValues[i] = new byte[valueLength];
                            reader.readBytes(parameterValues[i], 0, valueLength);
                        }
                    }
                    if (stage != -1) {
                        // This case only decorates an existing object, so target must already be
                        // an Object3D built by the record's own type.
                        Object3D object3D = (Object3D) target;
                        object3D.setUserID(userId);
                        for (int i = 0; i < trackCount; i++) {
                            object3D.addAnimationTrack((AnimationTrack) takeElement(objects, keys, trackIndices[i]));
                        }
                        if (parameterCount > 0) {
                            // Parameters are keyed by their boxed ids. A repeated id keeps only
                            // its last value, because put replaces the earlier entry.
                            Hashtable hashtable = new Hashtable<>();
                            for (int i = 0; i < parameterCount; i++) {
                                hashtable.put(new Integer(parameterIds[i]), parameterValues[i]);
                            }
                            object3D.setUserObject(hashtable);
                            break;
                        }
                        // With no parameters, the user object is set to null.
                        object3D.setUserObject(null);
                    }
                    break;
                }
                case 24: {
                    int yTarget = 0;
                    boolean renderingEnabled = reader.readBoolean();
                    int zReference = 0;
                    int zTarget = 0;
                    int yReference = 0;
                    boolean pickingEnabled = reader.readBoolean();
                    // The alpha factor byte is scaled into 0..1, so 255 gives 1.0 and 0 gives 0.0.
                    int alphaFactor = reader.readUnsignedByte();
                    int scope = reader.readIntField();
                    boolean hasAlignment = reader.readBoolean();
                    // Alignment fields are present only when the flag is set. They are a target
                    // byte for the z axis and the y axis, followed by the two reference node
                    // indices.
                    if (hasAlignment) {
                        zTarget = reader.readUnsignedByte();
                        yTarget = reader.readUnsignedByte();
                        zReference = reader.readIntValue();
                        yReference = reader.readIntValue();
                    }
                    if (stage != -1) {
                        Node node = (Node) target;
                        node.setRenderingEnable(renderingEnabled);
                        node.setPickingEnable(pickingEnabled);
                        node.setAlphaFactor(alphaFactor / 255.0F);
                        node.setScope(scope);
                        if (hasAlignment) {
                            // The z alignment and y alignment are set together, each with its
                            // resolved reference node and its target byte.
                            node.setAlignment((Node) takeElement(objects, keys, zReference), zTarget, (Node) takeElement(objects, keys, yReference), yTarget);
                        }
                    }
                    break;
                }
                case 25: {
                    float angle = 0.0F;
                    float[] translation = null;
                    float[] axis = null;
                    float[] scale = null;
                    // A components block holds a translation vector, a scale vector, an angle and
                    // an axis vector. A separate flag then marks an optional general transform.
                    boolean hasComponents = reader.readBoolean();
                    if (hasComponents) {
                        translation = reader.readVector();
                        scale = reader.readVector();
                        angle = reader.readFloat();
                        axis = reader.readVector();
                    }
                    Transform transform = null;
                    boolean hasTransform = reader.readBoolean();
                    if (hasTransform) {
                        transform = reader.readTransform();
                    }
                    if (stage != -1) {
                        Transformable transformable = (Transformable) target;
                        // Components are applied before the general transform, and a record may
                        // carry both.
                        if (hasComponents) {
                            transformable.setTranslation(translation[0], translation[1], translation[2]);
                            transformable.setScale(scale[0], scale[1], scale[2]);
                            transformable.setOrientation(angle, axis[0], axis[1], axis[2]);
                        }
                        if (hasTransform) {
                            transformable.setTransform(transform);
                        }
                    }
                    break;
                }
                case 26:
                    break;
                case 255: {
                    // External reference to another resource file.
                    String path = new StringBuffer().append("/").append(reader.readString()).toString();
                    if (path.endsWith(".png")) {
                        byte[] data = loadResource(path);
                        if (data != null) {
                            // hasAlpha inspects the PNG bytes from offset 0. The image format is
                            // 100 when it reports alpha and 99 otherwise.
                            boolean alpha = hasAlpha(data, 0);
                            Image image = Image.createImage(data, 0, data.length);
                            int format;
                            if (alpha) {
                                format = 100;
                            } else {
                                format = 99;
                            }
                            Image2D image2D;
                            target = image2D = new Image2D(format, image);
                            break;
                        }
                        // A PNG that loadResource cannot supply stops the whole load with this
                        // message rather than leaving a null image.
                        throw new IOException(new StringBuffer().append("External reference: ").append(path)
                                .append(" could not be found").toString());
                    }
                    if (path.endsWith(".m3g")) {
                        // A nested M3G file is loaded in full, and the first element of the array
                        // returned by load becomes this record's object.
                        target = load(path)[0];
                        break;
                    }
                    throw new IOException(new StringBuffer().append(path)
                            .append(" must have the extension .m3g or .png").toString());
                }
                default:
                    // Unknown type bytes abort the read, naming the type in the message.
                    throw new IOException(new StringBuffer().append("Unrecognised type ").append(type).toString());
            }
            if (pass == 0) {
                // Go back and apply the parent type fields to the newly created object.
                if (stage == 0 && type != 255) {
                    int saved = reader.position;
                    reader.position = start;
                    readObject(reader, objects, keys, 1, PARENT_TYPES[type], target);
                    reader.position = saved;
                }
                // Only pass 0 registers a result. The recursive calls for ancestors add nothing to
                // the vectors.
                addElementSized(target, objects, keys);
            }
            return target;
        } catch (Throwable t) {
            // Every failure, including the IOExceptions thrown above, is passed to rethrow, and
            // whatever it returns is thrown, so the method declares no checked exceptions.
            throw rethrow(t);
        }
    }
}
