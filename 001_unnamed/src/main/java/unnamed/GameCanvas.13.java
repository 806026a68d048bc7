/*
 * Holds the shared state of a 3D rally game on an MIDP Canvas, together with the helpers its game
 * loop relies on: M3G setup, the marker and scenery render passes, resource loading, language and
 * platform selection, key and glyph mapping, scoring and stage bookkeeping. Almost every field is
 * public and mutable, and these methods read and write them freely, so fields such as
 * checkedStages, completedStages, raceOutcome and the message, popup and hint fields act as a
 * shared blackboard. The render helpers expect init3D to have created g3d, renderTransform and the
 * compositing modes, and they treat cars[0] as the player's car. start launches the Runnable
 * thread. setState runs exitState on the old state before it runs enterState on the new one.
 */
package unnamed;
import com.ixtatec.wrc3d.WRC3D;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Set true only while renderFrame runs inside renderIfVisible; volatile so another thread sees
     * the change promptly.
     */
    public volatile boolean inRender;
    /**
     * Per-region position tables, read by getStageX and getStageY as interleaved x,y pairs; the
     * region of currentStage picks which of stageTable0 to stageTable5 is used.
     */
    public short[] stageTable0;
    public short[] stageTable1;
    public short[] stageTable2;
    public short[] stageTable3;
    public short[] stageTable4;
    public short[] stageTable5;
    public short[] stageTable6;
    private static WRC3D midlet;
    public static float globalScale = 0.0F;
    /**
     * Set by detectPlatform to 1, 2 or 3 for a matching name, or to -99 for an unrecognised one;
     * every isPlatform check returns false for -99 and for the initial 0.
     */
    public static int platform;
    public static String platformName1;
    public static String platformName2;
    public static String platformName3;
    public short[] shortBuffer;
    public boolean running;
    public int counter;
    public int[] intBuffer;
    public int state;
    public Actor playerActor;
    public boolean loaded;
    public long lastTick;
    public VertexBuffer vertexBuffer;
    public long startTime;
    public boolean enabled;
    public boolean visible;
    public boolean active;
    public int width;
    public int height;
    public boolean ready;
    public boolean initialized;
    public boolean loading;
    public boolean shown;
    public boolean delayActive;
    public boolean demoMode;
    public boolean paused;
    public Thread thread;
    public int tick;
    public int recoverTimer;
    public boolean recovering;
    public int mode;
    public Transform renderTransform;
    public PolygonMode perspectivePolygonMode;
    public PolygonMode flatPolygonMode;
    public CompositingMode noDepthMode;
    public CompositingMode depthWriteMode;
    public CompositingMode additiveMode;
    public CompositingMode additiveNoDepthMode;
    public CompositingMode opaqueMode;
    public CompositingMode alphaMode;
    public CompositingMode alphaDepthWriteMode;
    public CompositingMode alphaTestMode;
    public Background background;
    public Graphics3D g3d;
    public Camera camera;
    public Transform cameraTransform;
    public Transform viewTransform;
    public float[] cameraMatrix;
    public float[] renderMatrix;
    public int viewIndex;
    public byte controlType;
    public int gameTime;
    public int selectedIndex;
    public int scroll;
    public Mesh[] sceneryMeshes;
    /**
     * Seven ints per scenery mesh; renderScenery uses entries 4, 5 and 6 as x, z and a distance
     * margin, and sceneryCount gives the number of valid groups.
     */
    public int[] sceneryData;
    public int sceneryCount;
    /**
     * Written by evaluateResult: 7 when the stage status is 7, 3 when the stage was already
     * completed, 5 when the target score is reached and 4 otherwise.
     */
    public int raceOutcome;
    /**
     * Bit mask with one bit per stage index, set by evaluateResult on the first successful finish
     * of that stage.
     */
    public int completedStages;
    public int bonus;
    public Actor profile;
    public Actor currentStage;
    public int cameraIndex;
    public int cameraType;
    public byte[] trackData;
    public byte[] terrainData;
    public byte[] objectData;
    public byte[] colorData;
    public Sprite3D[] markerSprites;
    public int stageRange;
    public int stageOffset;
    public Actor[] markerActors;
    /**
     * Bit mask of stage indices already tested by checkUnlocked, plus bit 24 (0x1000000), which
     * stays set once any tested stage was found locked.
     */
    public int checkedStages;
    public int rallyScore;
    public int stageScore;
    public int targetScore;
    /**
     * Index 0 is the player's car for renderMarker, renderScenery and getTrackSide.
     */
    public Actor[] cars;
    public int menuItem4;
    public int menuItem5;
    public int menuItem6;
    public int menuItem7;
    public int menuItem8;
    public int menuItem9;
    public int menuItemCount;
    public int stepTimer;
    public int step;
    public int language;
    public String[] texts;
    public Actor careerMode;
    public int messageEndTime;
    public int messageLine;
    public boolean messageLong;
    public String message;
    public int menuItem1;
    public int menuItem2;
    public int menuItem3;
    public Actor currentMode;
    public String[] popupLines;
    public int[] popupWidths;
    public byte popupType;
    public boolean popupConfirm;
    public int defaultPopupY;
    public int defaultPopupX;
    public int cursorPos;
    public int cursorEnd;
    public boolean editing;
    public char[] inputChars;
    public boolean popupVisible;
    public int popupX;
    public int popupY;
    public int clock;
    public int hintId;
    public int hintEndTime;
    public boolean hintVisible;
    public boolean hintPending;
    public String playerName;
    public boolean hasPlayerName;
    public String[] rallyNames;
    /**
     * Read through getPackedValue; drawRating also reads the high half of entry 71 directly.
     */
    public int[] packedData;
    public int delay;
    public int stepProgress;
    public boolean stopRequested;

    public final void initRallyNames()
    {
        // Fills slots 0 to 15, so rallyNames must already be an array of at least 16 entries, or
        // this throws ArrayIndexOutOfBoundsException.
        rallyNames[0] = new String("rally0");
        rallyNames[1] = new String("rally1");
        rallyNames[2] = new String("rally2");
        rallyNames[3] = new String("rally3");
        rallyNames[4] = new String("rally4");
        rallyNames[5] = new String("rally5");
        rallyNames[6] = new String("rally6");
        rallyNames[7] = new String("rally7");
        rallyNames[8] = new String("rally8");
        rallyNames[9] = new String("rally9");
        rallyNames[10] = new String("rally10");
        rallyNames[11] = new String("rally11");
        rallyNames[12] = new String("rally12");
        rallyNames[13] = new String("rally13");
        rallyNames[14] = new String("rally14");
        rallyNames[15] = new String("rally15");
    }

    public final void initMenuItems()
    {
        // Assigns the ids 1 to 9 in order, while menuItemCount is set to 8 on its own rather than
        // derived from them.
        menuItem1 = 1;
        menuItem2 = 2;
        menuItem3 = 3;
        menuItem4 = 4;
        menuItem5 = 5;
        menuItem6 = 6;
        menuItem7 = 7;
        menuItem8 = 8;
        menuItem9 = 9;
        menuItemCount = 8;
    }

    private void init3D()
    {
        // Graphics3D is a singleton, so this instance is shared with any other code that renders
        // through M3G.
        g3d = Graphics3D.getInstance();
        background = new Background();
        background.setColor(5732756);
        // Applying this background clears only the depth buffer, so pixels from earlier drawing
        // stay visible unless something draws over them.
        background.setColorClearEnable(false);
        background.setDepthClearEnable(true);
        camera = new Camera();
        // Field of view 80 degrees, aspect ratio 1.0, near plane 0.5 and far plane 1000; the fixed
        // aspect does not follow the canvas width and height.
        camera.setPerspective(80.0F, 1.0F, 0.5F, 1000.0F);
        perspectivePolygonMode = new PolygonMode();
        flatPolygonMode = new PolygonMode();
        opaqueMode = new CompositingMode();
        depthWriteMode = new CompositingMode();
        noDepthMode = new CompositingMode();
        alphaMode = new CompositingMode();
        alphaDepthWriteMode = new CompositingMode();
        alphaTestMode = new CompositingMode();
        additiveMode = new CompositingMode();
        additiveNoDepthMode = new CompositingMode();
        // 160 and 164 are the M3G PolygonMode constants CULL_BACK and SHADE_FLAT; the two polygon
        // modes differ only in perspective correction.
        flatPolygonMode.setPerspectiveCorrectionEnable(false);
        flatPolygonMode.setCulling(160);
        flatPolygonMode.setShading(164);
        perspectivePolygonMode.setPerspectiveCorrectionEnable(true);
        perspectivePolygonMode.setCulling(160);
        perspectivePolygonMode.setShading(164);
        // In the modes below, blending 64 is CompositingMode.ALPHA, 65 is ALPHA_ADD and 68 is
        // REPLACE; the blended modes that keep the depth test turn off depth writes, so
        // transparent surfaces do not hide geometry drawn after them.
        noDepthMode.setDepthTestEnable(false);
        noDepthMode.setDepthWriteEnable(false);
        additiveMode.setDepthTestEnable(true);
        additiveMode.setDepthWriteEnable(false);
        additiveMode.setBlending(65);
        additiveNoDepthMode.setDepthTestEnable(false);
        additiveNoDepthMode.setDepthWriteEnable(false);
        additiveNoDepthMode.setBlending(65);
        alphaMode.setDepthTestEnable(true);
        alphaMode.setDepthWriteEnable(false);
        alphaMode.setBlending(64);
        // This mode skips the depth test but writes depth, so its blended output covers all
        // earlier drawing and then hides later geometry behind it.
        alphaDepthWriteMode.setDepthTestEnable(false);
        alphaDepthWriteMode.setDepthWriteEnable(true);
        alphaDepthWriteMode.setBlending(64);
        alphaTestMode.setDepthTestEnable(true);
        alphaTestMode.setDepthWriteEnable(true);
        alphaTestMode.setBlending(68);
        // With REPLACE blending, the 0.5 threshold discards pixels whose alpha falls below it,
        // which gives hard-edged cut-outs that still write depth.
        alphaTestMode.setAlphaThreshold(0.5F);
        opaqueMode.setDepthTestEnable(true);
        opaqueMode.setDepthWriteEnable(true);
        depthWriteMode.setDepthTestEnable(false);
        depthWriteMode.setDepthWriteEnable(true);
        new Transform();
        new Transform();
        new Transform();
        // renderMarker and renderScenery both reuse renderTransform and reset it to identity
        // first, so it carries no state between calls.
        renderTransform = new Transform();
        renderMatrix = new float[16];
        cameraTransform = new Transform();
        // The 16-float arrays match the 4x4 matrix size that Transform.get and Transform.set use.
        viewTransform = new Transform();
        cameraMatrix = new float[16];
    }

    public static Mesh[] loadMeshes(String name)
    {
        // The leading slash makes the name an absolute resource path inside the application JAR.
        String path = new StringBuffer().append("/").append(name).toString();
        Object3D[] objects;
        try
        {
            objects = Actor.loadObjects(path);
        }
        catch (IOException e)
        {
            objects = null;
        }
        // Two passes: the first counts the Mesh entries so the result array is sized exactly, the
        // second copies them in their loaded order and drops every non-Mesh object.
        int count = 0;
        for (int i = 0; i < objects.length; i++)
        {
            if (objects[i] instanceof Mesh)
            {
                count++;
            }
        }
        Mesh[] meshes = new Mesh[count];
        int index = 0;
        for (int i = 0; i < objects.length; i++)
        {
            if (objects[i] instanceof Mesh)
            {
                meshes[index] = (Mesh) objects[i];
                index++;
            }
        }
        return meshes;
    }

    public static Image loadImage(String name)
    {
        try
        {
            // Any failure, including a missing resource, returns null, so callers must check the
            // result.
            return Image.createImage(new StringBuffer().append("/").append(name).toString());
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private boolean checkDemoMode()
    {
        // Demo mode is on only when the application property is exactly "Y"; a missing property or
        // any other value turns it off, and the result is also stored in demoMode.
        if (((MIDlet) midlet).getAppProperty("UNITYDEMOMODE") != null
                && ((MIDlet) midlet).getAppProperty("UNITYDEMOMODE").equals("Y"))
        {
            demoMode = true;
            return true;
        }
        demoMode = false;
        return false;
    }

    /**
     * The names are tested in the order platformName2, platformName3, platformName1, so if two of
     * them are equal the earlier test wins; a null name leaves platform unchanged.
     */
    public static void detectPlatform(String name)
    {
        if (name != null)
        {
            if (!name.equals(platformName2))
            {
                if (!name.equals(platformName3))
                {
                    if (!name.equals(platformName1))
                    {
                        platform = -99;
                        return;
                    }
                    platform = 1;
                    return;
                }
                platform = 3;
                return;
            }
            platform = 2;
        }
    }

    private String getCreditsFile()
    {
        // Uses the same 0 to 4 language codes as setLanguage and applyLocale; any other value
        // falls back to the eng credits file.
        switch (language)
        {
            case 1:
                return "text_fre_credits.txt";
            case 2:
                return "text_itl_credits.txt";
            case 3:
                return "text_ger_credits.txt";
            case 4:
                return "text_spn_credits.txt";
            default:
                return "text_eng_credits.txt";
        }
    }

    private void setLanguage(int language)
    {
        this.language = language;
        // language is updated before loading starts, and any exception is swallowed, so a failed
        // load still leaves the new code in language.
        try
        {
            String[] texts = this.texts;
            String file;
            switch (this.language)
            {
                case 0:
                    file = "text_eng.txt";
                    break;
                case 1:
                    file = "text_fre.txt";
                    break;
                case 2:
                    file = "text_itl.txt";
                    break;
                case 3:
                    file = "text_ger.txt";
                    break;
                case 4:
                    file = "text_spn.txt";
                    break;
                default:
                    file = "text_eng.txt";
                    break;
            }
            // The shared texts array is passed in with 353 as the third argument; an unknown
            // language code loads the same file as code 0.
            loadTexts(texts, file, 353);
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Maps the same 0 to 4 language codes to two-letter locale strings for the MIDlet, and treats
     * any other code as "en".
     */
    private static void applyLocale(int language)
    {
        new String("");
        String locale;
        switch (language)
        {
            case 0:
                locale = "en";
                break;
            case 1:
                locale = "fr";
                break;
            case 2:
                locale = "it";
                break;
            case 3:
                locale = "de";
                break;
            case 4:
                locale = "es";
                break;
            default:
                locale = "en";
                break;
        }
        midlet.setLocale(locale);
    }

    // Maps a device key code to the game's key bit mask.
    public static int getKeyMask(int keyCode)
    {
        // Keys -1 to -4 map to bits 1, 2, 4 and 8, keys -5, -6 and -7 map to 256, 128 and 64, '#'
        // (35) maps to 16 and '*' (42) to 32, and '0' to '9' (48 to 57) map to bits 16 to 25. For
        // example '5' (53) gives 2097152, which is 1 << 21. Unknown codes give 0, so they add
        // nothing to a mask.
        switch (keyCode)
        {
            case -7:
                return 64;
            case -6:
                return 128;
            case -5:
                return 256;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 35:
                return 16;
            case 42:
                return 32;
            case 48:
                return 65536;
            case 49:
                return 131072;
            case 50:
                return 262144;
            case 51:
                return 524288;
            case 52:
                return 1048576;
            case 53:
                return 2097152;
            case 54:
                return 4194304;
            case 55:
                return 8388608;
            case 56:
                return 16777216;
            case 57:
                return 33554432;
            default:
                return 0;
        }
    }

    private static int getIconId(int index)
    {
        // Indices 0 to 7 map to fixed ids; any other index, negative ones included, returns 0.
        switch (index)
        {
            case 0:
                return 195;
            case 1:
                return 197;
            case 2:
                return 198;
            case 3:
                return 202;
            case 4:
                return 203;
            case 5:
                return 205;
            case 6:
                return 206;
            case 7:
                return 210;
            default:
                return 0;
        }
    }

    /**
     * Type 7 ranks by rallyScore and any other type by stageScore. The rally level is rallyScore /
     * 2, plus one when rallyScore % 3 is 2. The stage level is stageScore / 3, plus one on the
     * same remainder. For example rallyScore 5 gives 2 + 1 = 3, and stageScore 5 gives 1 + 1 = 2.
     * Levels outside 1 to 3 return 0.
     */
    public final int getRank(int type)
    {
        int remainder;
        int level;
        if (type == 7)
        {
            remainder = rallyScore % 3;
            level = rallyScore / 2;
        }
        else
        {
            remainder = stageScore % 3;
            level = stageScore / 3;
        }
        if (remainder >= 2)
        {
            level++;
        }
        switch (level)
        {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Splits by type as getRank does, but the rally level is rallyScore itself, and any non-zero
     * remainder of % 3 adds one. Levels 1, 2 and 3 give 7, 14 and 21 points. For example
     * stageScore 4 gives 1 + 1 = 2, so 14; rallyScore 3 gives 3, so 21, while rallyScore 4 gives 5
     * and thus 0.
     */
    public final int getRankPoints(int type)
    {
        int remainder;
        int level;
        if (type == 7)
        {
            remainder = rallyScore % 3;
            level = rallyScore / 1;
        }
        else
        {
            remainder = stageScore % 3;
            level = stageScore / 3;
        }
        if (remainder >= 1)
        {
            level++;
        }
        switch (level)
        {
            case 1:
                return 7;
            case 2:
                return 14;
            case 3:
                return 21;
            default:
                return 0;
        }
    }

    /**
     * A remainder of % 3 never reaches 3, so the level is the plain quotient score / 3. For
     * example stageScore 7 gives level 2 and a bonus of 110, and scores of 12 or more give 0.
     */
    public final int getRankBonus(int type)
    {
        int remainder;
        int level;
        if (type == 7)
        {
            remainder = rallyScore % 3;
            level = rallyScore / 3;
        }
        else
        {
            remainder = stageScore % 3;
            level = stageScore / 3;
        }
        if (remainder >= 3)
        {
            level++;
        }
        switch (level)
        {
            case 1:
                return 60;
            case 2:
                return 110;
            case 3:
                return 160;
            default:
                return 0;
        }
    }

    // Maps a character code to an index in the font's glyph set.
    private int mapChar(int code)
    {
        // Negative codes come from signed bytes, and adding 256 moves them into 128 to 255.
        if (code < 0)
        {
            code += 256;
        }
        // Codes 32 to 122 index the font directly, so the glyph index equals the code.
        if (code >= 32 && code <= 122)
        {
            return code;
        }
        // A code found at position i of this table returns glyph 123 + i; for example 163 at
        // position 1 gives 124, and 8364 at position 54 gives 177.
        int[] glyphCodes = new int[59];
        glyphCodes[0] = 161;
        glyphCodes[1] = 163;
        glyphCodes[2] = 169;
        glyphCodes[3] = 191;
        glyphCodes[4] = 171;
        glyphCodes[5] = 187;
        glyphCodes[6] = 176;
        glyphCodes[7] = 192;
        glyphCodes[8] = 193;
        glyphCodes[9] = 194;
        glyphCodes[10] = 196;
        glyphCodes[11] = 199;
        glyphCodes[12] = 200;
        glyphCodes[13] = 201;
        glyphCodes[14] = 202;
        glyphCodes[15] = 203;
        glyphCodes[16] = 204;
        glyphCodes[17] = 205;
        glyphCodes[18] = 206;
        glyphCodes[19] = 207;
        glyphCodes[20] = 209;
        glyphCodes[21] = 210;
        glyphCodes[22] = 211;
        glyphCodes[23] = 212;
        glyphCodes[24] = 214;
        glyphCodes[25] = 217;
        glyphCodes[26] = 218;
        glyphCodes[27] = 219;
        glyphCodes[28] = 220;
        glyphCodes[29] = 223;
        glyphCodes[30] = 224;
        glyphCodes[31] = 225;
        glyphCodes[32] = 226;
        glyphCodes[33] = 228;
        glyphCodes[34] = 231;
        glyphCodes[35] = 232;
        glyphCodes[36] = 233;
        glyphCodes[37] = 234;
        glyphCodes[38] = 235;
        glyphCodes[39] = 236;
        glyphCodes[40] = 237;
        glyphCodes[41] = 238;
        glyphCodes[42] = 239;
        glyphCodes[43] = 241;
        glyphCodes[44] = 242;
        glyphCodes[45] = 243;
        glyphCodes[46] = 32;
        glyphCodes[47] = 46;
        glyphCodes[48] = 170;
        glyphCodes[49] = 246;
        glyphCodes[50] = 249;
        glyphCodes[51] = 250;
        glyphCodes[52] = 251;
        glyphCodes[53] = 252;
        glyphCodes[54] = 8364;
        glyphCodes[55] = 8220;
        int index = 0;
        glyphCodes[56] = 8222;
        glyphCodes[57] = 39;
        glyphCodes[58] = 244;
        for (; index < 59; index++)
        {
            if (glyphCodes[index] < 0)
            {
                glyphCodes[index] += 256;
            }
            if (code == glyphCodes[index])
            {
                return 123 + index;
            }
        }
        // Codes not in the table are redirected. Some return fixed glyph numbers; others recurse
        // with a replacement code, such as 145 and 146 becoming 39, and 150 and 8211 becoming 45.
        // Anything unlisted becomes the glyph for 32. Every replacement code falls in the direct
        // range or the table, so the recursion ends after one further call.
        switch (code)
        {
            case 28:
                return 178;
            case 30:
                return 179;
            case 95:
                return mapChar(95);
            case 133:
                return mapChar(95);
            case 145:
                return mapChar(39);
            case 146:
                return mapChar(39);
            case 147:
                return mapChar(34);
            case 148:
                return mapChar(34);
            case 150:
                return mapChar(45);
            case 160:
                return 169;
            case 172:
                return mapChar(8364);
            case 186:
                return mapChar(176);
            case 228:
                return 155;
            case 231:
                return 157;
            case 233:
                return 159;
            case 235:
                return 161;
            case 241:
                return 166;
            case 246:
                return 172;
            case 255:
                return 1;
            case 8211:
                return mapChar(45);
            case 8220:
                return mapChar(34);
            case 8221:
                return mapChar(34);
            default:
                return mapChar(32);
        }
    }

    private int getStageY(int position)
    {
        // Each position owns an x,y pair at index (position - stageOffset) * 2 of its region's
        // table. For example, with stageOffset 10, position 12 reads index 5 here and index 4 in
        // getStageX. Positions outside 0 to stageRange return 0, and an unknown region returns -1.
        if (position - stageOffset <= stageRange && position - stageOffset >= 0)
        {
            switch (currentStage.region)
            {
                case 0:
                    return stageTable0[(position - stageOffset) * 2 + 1];
                case 1:
                    return stageTable1[(position - stageOffset) * 2 + 1];
                case 2:
                    return stageTable2[(position - stageOffset) * 2 + 1];
                case 3:
                    return stageTable3[(position - stageOffset) * 2 + 1];
                case 4:
                    return stageTable4[(position - stageOffset) * 2 + 1];
                case 5:
                    return stageTable5[(position - stageOffset) * 2 + 1];
                default:
                    return -1;
            }
        }
        return 0;
    }

    private int getStageX(int position)
    {
        // Reads the even, x entry of the pair; the range and region rules are the same as in
        // getStageY.
        if (position - stageOffset <= stageRange && position - stageOffset >= 0)
        {
            switch (currentStage.region)
            {
                case 0:
                    return stageTable0[(position - stageOffset) * 2];
                case 1:
                    return stageTable1[(position - stageOffset) * 2];
                case 2:
                    return stageTable2[(position - stageOffset) * 2];
                case 3:
                    return stageTable3[(position - stageOffset) * 2];
                case 4:
                    return stageTable4[(position - stageOffset) * 2];
                case 5:
                    return stageTable5[(position - stageOffset) * 2];
                default:
                    return -1;
            }
        }
        return 0;
    }

    // Returns false once a stage of the career mode has been found locked.
    private boolean checkUnlocked()
    {
        int locked = 0;
        // Outside career mode the stage always counts as unlocked.
        if (currentMode == careerMode)
        {
            // The first check of a stage calls Actor.isUnlocked and records the stage bit. Later
            // checks of the same stage read only bit 24, which stays set once any checked stage
            // was locked, so an answer is not recomputed until checkedStages is cleared.
            if ((1 << currentStage.index & checkedStages) <= 0)
            {
                if (!Actor.isUnlocked(currentStage.index))
                {
                    locked = 1;
                }
                else
                {
                    locked = 0;
                }
                if (locked != 0)
                {
                    checkedStages |= 0x1000000;
                }
                checkedStages |= 1 << currentStage.index;
            }
            else if ((0x1000000 & checkedStages) != 0)
            {
                locked = 1;
            }
            else
            {
                locked = 0;
            }
        }
        if (locked != 0)
        {
            return false;
        }
        return true;
    }

    private void evaluateResult()
    {
        // The order of the checks decides the outcome: status 7 comes first, then an already
        // completed stage, then the score test. Only the first finish at or above targetScore sets
        // the stage bit and saves the profile.
        if (currentStage.status != 7)
        {
            if ((completedStages & 1 << currentStage.index) == 0)
            {
                if (currentStage.score >= targetScore)
                {
                    raceOutcome = 5;
                    completedStages |= 1 << currentStage.index;
                    profile.save();
                    return;
                }
                raceOutcome = 4;
                return;
            }
            raceOutcome = 3;
            return;
        }
        raceOutcome = 7;
    }

    public final void setPlayerName(String name)
    {
        // A null name only clears hasPlayerName and keeps the previous playerName.
        if (name != null)
        {
            hasPlayerName = true;
            String formatted = formatName(name);
            // The comparison is by reference, not content. When it differs, all 15 places of
            // profile.name are written, those past a shorter name with '\0'.
            if (formatted != playerName)
            {
                playerName = formatted;
                for (int i = 0; i < 15; i++)
                {
                    profile.name[i] = i < playerName.length() ? playerName.charAt(i) : '\0';
                }
                profile.save();
            }
            return;
        }
        hasPlayerName = false;
    }

    private void respawnCar(int car, int point)
    {
        // Indices past the car's last point are clamped to pointCount - 1; negative indices pass
        // through unchanged.
        if (point >= cars[car].pointCount)
        {
            point = cars[car].pointCount - 1;
        }
        // The car is disabled and any recovery in progress is cancelled before it is moved, so the
        // recovery timer starts again from zero.
        cars[car].active = false;
        recoverTimer = 0;
        recovering = false;
        cars[car].setWaypoint(point);
        cars[car].reset();
        cars[car].placeAt(point);
        cars[car].speed = 0;
        // The offset is half the car's size along axis 1, turned by the heading. heading >> 8 is
        // the angle passed to Actor.sin and Actor.cos, and >> 14 divides each product by 16384.
        // The minus signs set the offset against the heading's sin/cos direction.
        int halfSize = cars[car].getSize(1) >> 1;
        int offsetX = -(Actor.sin(cars[car].heading >> 8) * halfSize) >> 14;
        int offsetZ = -(Actor.cos(cars[car].heading >> 8) * halfSize) >> 14;
        cars[car].offsetX = offsetX;
        cars[car].offsetZ = offsetZ;
    }

    // Two 16-bit values are packed into each int.
    public final int getPackedValue(int base, int index)
    {
        // Value index i lives in slot base + (i + 1) / 2: in the low half when i + 1 is odd, in
        // the high half when it is even. For example, with base 70, index 0 reads the low half of
        // slot 70 and index 1 the high half of slot 71. The mask returns each half as an unsigned
        // value from 0 to 65535.
        int next = index + 1;
        int slot = (next >> 1) + base;
        if ((next & 1) == 0)
        {
            return packedData[slot] >> 16 & 0xffff;
        }
        return packedData[slot] & 0xffff;
    }

    private void showMessage(String text, boolean longDisplay)
    {
        if (0 == 0)
        {
            // A normal message lasts 1500 units of gameTime and a long one 3000; messageLine goes
            // back to -1 for the new text.
            messageEndTime = gameTime + 1500;
            messageLine = -1;
            this.messageLong = longDisplay;
            if (longDisplay)
            {
                messageEndTime = gameTime + 3000;
            }
            this.message = text;
        }
    }

    private void clearMessage()
    {
        // A zero end time together with a null message means no message is shown.
        messageEndTime = 0;
        messageLine = -1;
        message = null;
    }

    private void resetPopup()
    {
        // Hides the popup, drops its lines and widths, and returns it to the default position and
        // type 0.
        popupLines = null;
        popupWidths = null;
        popupVisible = false;
        popupConfirm = false;
        popupType = 0;
        popupX = defaultPopupX;
        popupY = defaultPopupY;
    }

    private void advanceStep()
    {
        // A new step resets both progress and timer, so each step counts from zero.
        stepProgress = 0;
        stepTimer = 0;
        step++;
    }

    private void startEditing()
    {
        // trim drops leading and trailing characters up to and including space, zero characters
        // among them, so cursorEnd is the last index of the trimmed text, and -1 for an all-blank
        // buffer.
        cursorEnd = new String(inputChars).trim().length() - 1;
        cursorPos = 0;
        editing = true;
    }

    public final void start()
    {
        // Only a call made while thread is null creates and starts the worker thread; later calls
        // just reset the flags and startTime.
        stopRequested = false;
        running = true;
        startTime = System.currentTimeMillis();
        System.currentTimeMillis();
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    private void renderIfVisible()
    {
        // Nothing is rendered while shown is false, and inRender is raised only around the
        // renderFrame call.
        if (shown)
        {
            inRender = true;
            renderFrame();
            inRender = false;
        }
    }

    private void renderMarker(int actorIndex, int spriteIndex)
    {
        // Markers at a distance of 25000 or more are not drawn; spriteIndex counts from one, so
        // index 1 draws markerSprites[0].
        if (markerActors[actorIndex].distance < 25000)
        {
            int x = markerActors[actorIndex].x;
            int y = markerActors[actorIndex].y;
            int z = markerActors[actorIndex].z;
            int dx = x - cars[0].x;
            int dz = z - cars[0].z;
            // The distance is the Manhattan distance |dx| + |dz| divided by 256. For example, dist
            // 20 raises the marker by 20 * 20 / 4 + 610 = 710 before the whole height is scaled
            // into world units.
            int dist = Math.abs(dx) + Math.abs(dz) >> 8;
            // Markers rise higher the farther they are from the player's car.
            float markerY = (y + (dist * dist / 4 + 610)) * 0.00390625F;
            renderTransform.setIdentity();
            // 0.00390625 is 1/256, which turns the fixed-point positions into world units for M3G.
            renderTransform.postTranslate(x * 0.00390625F, markerY, z * 0.00390625F);
            g3d.render(markerSprites[spriteIndex - 1], renderTransform);
        }
    }

    private void renderScenery()
    {
        // Nothing is drawn until both the data and the meshes are present.
        if (sceneryData != null && sceneryMeshes != null)
        {
            int i = 0;
            // The identity transform is set once for all meshes, so no extra translation is
            // applied to any of them.
            renderTransform.setIdentity();
            for (; i < sceneryCount; i++)
            {
                int base = i * 7;
                int meshX = sceneryData[base + 4];
                int meshZ = sceneryData[base + 5];
                int radius = sceneryData[base + 6];
                // Offsets are divided by 256 before squaring, which keeps the squares small. A
                // mesh is drawn when dx² + dz² minus its margin is below 65536. With margin 0, an
                // offset of (200, 100) gives 50000 and is drawn, while (256, 0) gives exactly
                // 65536 and is not.
                int dx = cars[0].x - meshX >> 8;
                int dz = cars[0].z - meshZ >> 8;
                if (dx * dx + dz * dz - radius < 65536)
                {
                    g3d.render(sceneryMeshes[i], renderTransform);
                }
            }
        }
    }

    // Returns on which side of the current path segment the player's car is.
    private int getTrackSide()
    {
        // Path points take five ints each, with x at offset 0 and z at offset 1, each multiplied
        // by 16; pathIndex + 1 must still be a valid point.
        int nextX = cars[0].path[(cars[0].pathIndex + 1) * 5 + 0] << 4;
        int nextZ = cars[0].path[(cars[0].pathIndex + 1) * 5 + 1] << 4;
        int startX = cars[0].path[cars[0].pathIndex * 5 + 0] << 4;
        int startZ = cars[0].path[cars[0].pathIndex * 5 + 1] << 4;
        int segmentZ = nextZ - startZ;
        int relativeX = cars[0].x - startX;
        int relativeZ = cars[0].z - startZ;
        // The straight-line distance from the segment start is laid along the segment direction to
        // find a point on it, and the sign of the cross product between the car's offset from that
        // point and the segment picks the side. For a segment pointing along +x, a car with z
        // below the start gives -1, and one at or above it gives 1.
        float distance = Actor.sqrt((float) (relativeX * relativeX + relativeZ * relativeZ));
        int segmentX = nextX - startX;
        float inverseLength = Actor.invSqrt((float) (segmentX * segmentX + segmentZ * segmentZ));
        if ((cars[0].x - (int) (startX + segmentX * inverseLength * distance)) * segmentZ + (cars[0].z - (int) (startZ + segmentZ * inverseLength * distance)) * -segmentX > 0)
        {
            return -1;
        }
        return 1;
    }

    public static boolean isPlatformTwo()
    {
        if (platform != 2)
        {
            return false;
        }
        return true;
    }

    public static boolean isPlatformThree()
    {
        if (platform != 3)
        {
            return false;
        }
        return true;
    }

    public static boolean isPlatformOne()
    {
        if (platform != 1)
        {
            return false;
        }
        return true;
    }

    private void showHint(int hintId)
    {
        // The flags always end with the hint visible at once, and it replaces any current hint; it
        // lasts 2000 units of clock.
        hintVisible = false;
        hintPending = false;
        hintPending = true;
        if (hintPending)
        {
            hintVisible = true;
            hintPending = false;
            this.hintId = hintId;
            hintEndTime = clock + 2000;
        }
    }

    private void setState(int newState)
    {
        // exitState runs unless the current state has both bits of 0x1800 set or the new state has
        // bit 0x4000 set; for example, leaving state 0x1800 skips it. exitState runs before state
        // is overwritten, so it still sees the old state, and enterState runs after, so it sees
        // the new one.
        if ((state & 0x1800) != 6144 && (newState & 0x4000) != 16384)
        {
            exitState();
        }
        System.gc();
        state = newState;
        enterState();
    }

    private void setDelay(int delay)
    {
        this.delay = delay;
        // Only a positive delay marks the delay active; zero or a negative value clears
        // delayActive but is still stored.
        if (delay > 0)
        {
            delayActive = true;
            return;
        }
        delayActive = false;
    }

    private void drawRating(int count)
    {
        // The spacing is the high half of packedData[71], cast to short, so values above 32767
        // become negative.
        short spacing = (short) ((packedData[71] & ~0xffff) >> 16);
        int y = height >> 2;
        // The row of five sprites is centred. With width 240 and spacing 20, x starts at 120 - 50
        // = 70, and the sprites sit at 70, 90, 110, 130 and 150, a quarter of the height down. The
        // first count slots use sprite 66 and the rest sprite 70, so a count of 0 or less shows
        // all five empty and 5 or more shows all five filled.
        int x = (width >> 1) - (5 * spacing >> 1);
        for (int i = 0; i < 5; i++)
        {
            if (i < count)
            {
                drawSprite(66, x, y);
            }
            else
            {
                drawSprite(70, x, y);
            }
            x += spacing;
        }
    }

    public final int[] readPoints(int id)
    {
        if (id != -1)
        {
            // The resource holds a short point count followed by three shorts per point. Each
            // coordinate is multiplied by 16 and y is negated, so stored (10, 5, -3) becomes (160,
            // -80, -48). Id -1 returns null without opening anything.
            int handle = getFrame(id);
            short count = readShort(handle);
            int[] points = new int[count * 3];
            for (int i = 0; i < count; i++)
            {
                points[i * 3 + 0] = readShort(handle) << 4;
                points[i * 3 + 1] = -readShort(handle) << 4;
                points[i * 3 + 2] = readShort(handle) << 4;
            }
            releaseImage(id);
            return points;
        }
        return null;
    }
}
