/*
 * Runs the screen lifecycle of an M3G canvas, where the bits 0x1000, 0x2000 and 0x4000 in
 * cameraDistance choose which set of resources enterState builds and leaveState tears down. Menu
 * loading is spread over calls by loadStep: core assets and image 136 come first, then the menu
 * sound and loadImages, which builds the main menu and creates the map and button meshes only
 * while they are null. resetToMap and leaveState undo this and set loadStep back to 2, so the next
 * loading pass reloads it. Menu moves act on the page held in maitresse, using its stuff field as
 * the selected child index. releaseAll frees everything once, guarded by resourcesLoaded.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class GameCanvas extends Canvas implements Runnable
{
    public static final int[] valueTable;
    public static boolean maseConfig;
    public static float deltaScale = 0.0F;
    // State flags: 0x1000, 0x2000 and 0x4000 select which screen set is active
    public int cameraDistance;
    public boolean menuReleased;
    public boolean entered;
    public boolean active;
    public PathNode primaryNode;
    public PathNode secondaryNode;
    public long startTime;
    public long lastTime;
    public VertexBuffer vertexBuffer;
    public TriangleStripArray[] stripArrays;
    public VertexArray[] vertexArrays;
    public Appearance[] appearances;
    public short[] indexBuffer;
    public boolean gameSoundsLoaded;
    public boolean menuSoundLoaded;
    public boolean resourcesLoaded;
    public int frameCount;
    public boolean paused;
    public boolean keyLocked;
    public boolean redrawPending;
    public int menuIndex;
    public int trackIndex;
    public boolean hasSaved;
    public boolean showDebug;
    public String statusText;
    public int score;
    public int targetIndex;
    public int writeIndex;
    public int lapCount;
    public int lapTime;
    public int bonusCount;
    public boolean turboActive;
    public Transform worldTransform;
    public Mesh[] meshes;
    public PolygonMode polygonMode;
    public PolygonMode overlayPolygonMode;
    public CompositingMode alphaCompositing;
    public CompositingMode additiveCompositing;
    public CompositingMode replaceCompositing;
    public CompositingMode alphaAddCompositing;
    public CompositingMode modulateCompositing;
    public CompositingMode modulateDoubleCompositing;
    public CompositingMode opaqueCompositing;
    public CompositingMode overlayCompositing;
    public Background background;
    public Graphics3D graphics3D;
    public Camera camera;
    public Transform viewTransform;
    public Transform lightTransform;
    public float[] cameraPosition;
    public float[] cameraRotation;
    public int viewWidth;
    public int screenType;
    /**
     * Compared with 2 by goToNextMenu and 1 by goToLastMenu; the scroll wait applies only when the
     * move matches it, and loadImages resets it to 0.
     */
    public byte scrollDirection;
    /**
     * Main-menu moves in the scroll direction wait until this reaches 400, and each accepted move
     * resets it to 0.
     */
    public short scrollTimer;
    public int animation;
    public int routeEnd;
    public int pathCount;
    public int pathIndex;
    public int pathStep;
    public short[] pathX;
    public short[] pathZ;
    public byte[] tileTypes;
    public byte[] tileHeights;
    public byte[] tileFlags;
    public byte[] tileRotations;
    public byte[] tileTextures;
    public byte[] tileObjects;
    public byte[] tileVisits;
    public int tileCount;
    public Image2D[] spriteImages;
    public Mesh[] trackMeshes;
    public int[] trackMeshIds;
    public int playerCount;
    public int raceTimer;
    public Transform carTransform;
    public boolean autoDrive;
    public boolean cameraFollow;
    public PathNode shadowNode;
    public int routeStart;
    public int bestDistance;
    public boolean searchPending;
    public short[] objectX;
    public short[] objectZ;
    public byte[] objectTypes;
    public byte[] objectStates;
    public int[] objectIds;
    public int objectCount;
    public int objectCursor;
    public int objectHits;
    public int objectMisses;
    public int spriteScale;
    public PathNode trackNode;
    public PathNode ghostNode;
    public int checkpointX;
    public int checkpointZ;
    public int checkpointIndex;
    public PathNode decoder;
    public PathNode gameSession;
    public int tileStartX;
    public int tileStartZ;
    public int tileEndX;
    public int tileEndZ;
    public int tileCursor;
    public int tileRow;
    public int tileColumn;
    public int tileOffset;
    public byte[] routeTypes;
    public byte[] routeHeights;
    public byte[] routeFlags;
    public byte[] routeRotations;
    public byte[] routeTextures;
    public byte[] routeObjects;
    public byte[] routeParents;
    public int routeCount;
    public int routeStartX;
    public int routeStartZ;
    public int routeEndX;
    public int routeEndZ;
    public int routeCursor;
    public int routeRow;
    public int routeColumn;
    public int routeOffset;
    public PathNode playerCar;
    public Sprite3D[] markerSprites;
    public Transform cameraTransform2;
    public PathNode[] humanPlayers;
    public int humanPlayerCount;
    public int cameraYaw;
    public int cameraPitch;
    public PathNode[] leftMarkers;
    public PathNode[] rightMarkers;
    public int opponentCount;
    public int countdown;
    public int inputRepeatDelay;
    public int exitDataCount;
    public int[] exitData;
    public Sprite3D[] digitSprites;
    public Sprite3D arrowSprite;
    public Sprite3D flagSprite;
    public int profileCount;
    public int[] lapTimes;
    public int[] mapPositions;
    public int[] trackData;
    public int opponentSlots;
    public PathNode[] opponents;
    public int menuMode;
    public String[] strings;
    public String[] helpStrings;
    public PathNode modeMenu;
    public int endDataCount;
    public int[] endData;
    public int pendingModeMenu;
    public int lapIndex;
    public int leaderIndex;
    public int elapsedTime;
    public String pendingText;
    public PathNode mainMenu;
    public PathNode maitresse;
    public PathNode mapMenu;
    public Mesh worldMapMesh;
    public Mesh[] mapIndicators;
    public Mesh[] mapCrosshairs;
    public Mesh menuButtonMesh;
    public Mesh menuSelectionMesh;
    public byte mode2;
    public boolean loaded;
    public boolean menuLocked;
    public PathNode nameEntryMenu;
    public PathNode colorGroup;
    public PathNode borderGroup;
    public PathNode nameMenu;
    /**
     * Lowered by 5 in incSmallItem and raised by 5 in declineSmallItem on pages whose colorRed is
     * 2, and reset to 0 when setMenu opens a next page.
     */
    public int reverseDirection;
    public int mapCursorX;
    public int mapCursorY;
    /**
     * While non-zero, no next or last move is taken on the main menu. Navigation sets it to 250 or
     * -250, and stepLoading clears it.
     */
    public int selectionMark;
    public Image2D location_iconG;
    public Image2D location_iconR;
    public Image2D[] models;
    public boolean introShown;
    public boolean dirty;
    /**
     * Holds the first 9 chars of decoder.mAlgorithm, copied in loadImages and when setMenu leaves
     * nameMenu.
     */
    public char[] keyBuffer2;
    public boolean drawOverlay;
    /**
     * Stage of stepLoading: case 0 moves it to 1, case 1 leaves it there, and case 2 ends with
     * loadImages setting it to 3; leaveState and resetToMap put it back to 2.
     */
    public int loadStep;
    public int totalFrameTime;
    public int baseTime;
    public boolean scrollHeld;
    public String phoneNumber;
    public boolean nameEntered;
    public int[] keyCodes;
    /**
     * Stepped only within 0 to 5 by the two item adjusters; while above 0, menu loading plays
     * sound 403.
     */
    public int alarmLevel;
    public PathNode demoNode;

    /**
     * Runs one loading stage per call, unless checkDemoMode returns true while loaded is still
     * false. In that case loaded is set, so this happens once. The session is reset and
     * switchState(8192) is called; 8192 is 0x2000, the bit enterState tests first. The demo path
     * returns before both the stage switch and the name fill.
     */
    private void stepLoading()
    {
        // Cleared first, so main-menu navigation is unblocked whichever stage runs below.
        selectionMark = 0;
        if (!loaded && checkDemoMode())
        {
            loaded = true;
            decoder.selectedMode = 2;
            this.gameSession.setPosition(0, 0);
            this.gameSession.speed = 0;
            this.gameSession.colorRed = 1;
            this.gameSession.level = 3;
            char[][][] charGrid = this.gameSession.charGrid;
            PathNode session = this.gameSession;
            resetRace();
            switchState(8192);
            return;
        }
        switch (loadStep)
        {
        // A first call loads the core assets, moves loadStep to 1 and falls into case 1, so it
        // also loads image 136. Case 1 does not advance loadStep.
        case 0:
            loadCoreAssets();
            loadStep++;
            // fall through
        case 1:
            loadImage(136, false);
            break;

        // menuSoundLoaded lets sound 403 load only once. loadImages then sets loadStep to 3, so
        // later calls reach the default case.
        case 2:
            if (!menuSoundLoaded)
            {
                loadSound(403);
                menuSoundLoaded = true;
            }
            if (alarmLevel > 0)
            {
                playSound(403);
            }
            loadImages();
            break;

        default:
            break;
        }
        // Reset on every call that gets past the demo path, including the default case.
        inputRepeatDelay = 0;

        // Fill an empty profile name with the default name, at most 8 characters
        if (new String(decoder.mAlgorithm).trim().length() == 0)
        {
            String s = strings[331];
            for (int i = 0; i < s.length(); i++)
            {
                // With a 5-char default, all 5 chars are copied and the rest of mAlgorithm is left
                // as it was. With a 12-char default, indices 0 to 8 are copied; at i = 9, index 8
                // becomes '\0' and the method returns. mAlgorithm must hold at least 9 chars.
                if (i >= 9)
                {
                    decoder.mAlgorithm[i - 1] = '\0';
                    return;
                }
                decoder.mAlgorithm[i] = s.charAt(i);
            }
        }
    }

    /**
     * Builds the main-menu screen. It loads core assets, menu data, the two location icons and a
     * fixed list of image ids, then sets up the main page, name-entry routing, enabled entries and
     * the map and button meshes. Every id loaded here is released again by resetToMap, together
     * with 136 from stepLoading, so a new id has to be added to both lists.
     */
    private void loadImages()
    {
        // Called here as well as in stepLoading case 0, so a pass that starts at loadStep 2 also
        // runs it.
        loadCoreAssets();
        loadMenuData();
        location_iconG = getImage("location_icong.png");
        location_iconR = getImage("location_iconr.png");
        if (!drawOverlay)
        {
            drawOverlay = true;
        }
        loadImage(254, false);
        loadImage(166, false);
        loadImage(262, false);
        loadImage(258, false);
        loadImage(174, false);
        loadImage(274, false);
        loadImage(160, false);
        loadImage(152, false);
        loadImage(148, false);
        loadImage(156, false);
        loadImage(310, false);
        loadImage(320, false);
        loadImage(316, false);
        loadImage(306, false);
        loadImage(302, false);
        loadImage(324, false);
        loadImage(292, false);
        loadImage(284, false);
        loadImage(350, false);
        loadImage(346, false);
        loadImage(342, false);
        loadImage(338, false);
        loadImage(334, false);
        loadImage(330, false);
        loadImage(296, false);
        loadImage(288, false);
        loadImage(280, false);
        loadImage(200, false);
        loadImage(196, false);
        loadImage(204, false);
        loadImage(212, false);
        loadImage(224, false);
        loadImage(192, false);
        loadImage(188, false);
        loadImage(184, false);
        loadImage(230, false);
        loadImage(246, false);
        loadImage(234, false);
        loadImage(238, false);
        loadImage(242, false);
        setPage(mainMenu);
        // Until a name is entered, main-menu child 2, and child 0 of child 1's next page, lead to
        // nameEntryMenu. Up to 9 chars of phoneNumber are copied into decoder.nameChars: a 13-char
        // number copies 9 and a 4-char one copies 4. save runs after each char.
        if (!nameEntered)
        {
            mainMenu.children[2].nextNode = nameEntryMenu;
            mainMenu.children[1].nextNode.children[0].nextNode = nameEntryMenu;
            int length = phoneNumber.length();
            if (length > 9)
            {
                length = 9;
            }
            for (int i = 0; i < length; i++)
            {
                decoder.nameChars[i] = phoneNumber.charAt(i);
                decoder.save();
            }
        }
        // With no profiles only child 2 is selectable; with one or more, children 0 and 1 are and
        // child 2 is not. The move loops skip disabled children on this page.
        if (profileCount < 1)
        {
            mainMenu.children[0].enabled = false;
            mainMenu.children[1].enabled = false;
            mainMenu.children[2].enabled = true;
        } else
        {
            mainMenu.children[0].enabled = true;
            mainMenu.children[1].enabled = true;
            mainMenu.children[2].enabled = false;
        }
        for (int i = 0; i < 9; i++)
        {
            keyBuffer2[i] = decoder.mAlgorithm[i];
        }
        loadCredits();
        scrollDirection = 0;
        scrollTimer = 0;
        scrollHeld = false;
        // Set before the dirty check, so that check always finds loadStep at 3 and opens the
        // character menu at most once, guarded by introShown.
        loadStep = 3;
        if (dirty)
        {
            dirty = false;
            if (loadStep >= 3)
            {
                if (!introShown)
                {
                    introShown = true;
                    openCharacterMenu(104);
                }
            } else
            {
                dirty = true;
            }
        }
        if (mapMenu == null)
        {
            mapMenu = new PathNode(this, false, false);
        }
        // Only the first mesh of world_map.m3g is kept, while the indicator and crosshair files
        // keep all their meshes. resetToMap nulls these, so they are loaded again on the next
        // pass.
        if (worldMapMesh == null)
        {
            worldMapMesh = loadMeshes("world_map.m3g")[0];
            mapIndicators = loadMeshes("map_indicator.m3g");
            mapCrosshairs = loadMeshes("map_crosshair.m3g");
        }
        if (menuButtonMesh == null)
        {
            menuButtonMesh = loadMeshes("main_menu_button.m3g")[0];
            menuSelectionMesh = loadMeshes("main_menu_selection.m3g")[0];
        }
    }

    /**
     * Confirms the selected entry of the page in maitresse. The credits are reloaded when the page
     * leads to nameMenu, is nameMenu, or is borderGroup. When the page has a nextNode, its
     * selection is reset and setPage opens the next page; otherwise the main menu selection moves
     * to its last child and status message 9 is shown.
     */
    private void setMenu()
    {
        menuLocked = false;
        if (maitresse.nextNode == nameMenu || maitresse == borderGroup)
        {
            loadCredits();
        }
        if (maitresse == nameMenu)
        {
            for (int i = 0; i < 9; i++)
            {
                keyBuffer2[i] = decoder.mAlgorithm[i];
            }
            loadCredits();
            // Cleared before setPage, so leaving nameMenu opens modeMenu only once per pending
            // request.
            if (pendingModeMenu > 0)
            {
                pendingModeMenu = 0;
                setPage(modeMenu);
                return;
            }
        }
        if (maitresse.nextNode != null)
        {
            reverseDirection = 0;
            // Leaving modeMenu passes decoder.selectedMode to setAwardIndex and clears mode2
            // whatever its value; on other pages only a mode2 of 2 is cleared.
            if (mode2 == 2)
            {
                mode2 = 0;
            }
            if (maitresse == modeMenu)
            {
                setAwardIndex(decoder.selectedMode);
                mode2 = 0;
            }
            // With stuff reset to 0, coming back to this page starts at its first child.
            maitresse.stuff = 0;
            setPage(maitresse.nextNode);
            // For example, a totalFrameTime of 15000 gives a baseTime of 17000.
            baseTime = totalFrameTime + 2000;
            return;
        }
        // For example, a siblingCount of 4 selects index 3. The current child's connection becomes
        // exactly 1.
        mainMenu.stuff = mainMenu.siblingCount - 1;
        maitresse.children[maitresse.stuff].connection = 1;
        setSmallStatusMessage(9);
    }

    /**
     * Moves the selection forward, wrapping to 0 after the last child. Nothing happens while
     * menuLocked is set, or on the main menu while selectionMark is non-zero. When scrollDirection
     * is 2, the main menu waits for scrollTimer and colorGroup waits for the map cursor; a refused
     * call changes nothing.
     */
    private void goToNextMenu()
    {
        if (!menuLocked && (selectionMark == 0 || maitresse != mainMenu))
        {
            if ((maitresse == mainMenu || maitresse == colorGroup) && scrollDirection == 2)
            {
                if (maitresse != mainMenu)
                {
                    if (maitresse == colorGroup)
                    {
                        // mapPositions stores an x, y pair per child, so child 2 reads entries 4
                        // and 5. x keeps the high 16 bits, and y has 262144 (4 << 16) taken off
                        // first, so a stored y of 0xA0000 compares as 6.
                        int x = mapPositions[maitresse.stuff * 2] >> 16;
                        int y = mapPositions[maitresse.stuff * 2 + 1] - 262144;
                        // Wait until the map cursor has reached the selected location
                        if (mapCursorX >> 16 != x || mapCursorY >> 16 != y >> 16)
                        {
                            return;
                        }
                        scrollTimer = 0;
                    }
                } else
                {
                    if (scrollTimer < 400)
                    {
                        return;
                    }
                    scrollTimer = 0;
                }
            }
            int found = 0;
            // Only a move away from an enabled main-menu entry sets 250, whereas goToLastMenu sets
            // -250 on every accepted move.
            if (maitresse == mainMenu && maitresse.children[maitresse.stuff].enabled)
            {
                selectionMark = 250;
            }
            // Steps at least once, then skips children whose connection is 0. On pages other than
            // colorGroup and borderGroup it also skips disabled children. With 3 children, stuff 2
            // wraps to 0. At least one child must qualify for the loop to end.
            do
            {
                maitresse.stuff++;
                if (maitresse.stuff >= maitresse.siblingCount)
                {
                    maitresse.stuff = 0;
                }
                if (maitresse.children[maitresse.stuff].connection != 0 && (maitresse.children[maitresse.stuff].enabled || maitresse == colorGroup || maitresse == borderGroup))
                {
                    found = 1;
                }
            } while (found == 0);
            resetView();
        }
    }

    /**
     * Backward counterpart of goToNextMenu: the wait applies when scrollDirection is 1, and the
     * selection wraps from 0 to siblingCount - 1.
     */
    private void goToLastMenu()
    {
        if (!menuLocked && (selectionMark == 0 || maitresse != mainMenu))
        {
            if ((maitresse == mainMenu || maitresse == colorGroup) && scrollDirection == 1)
            {
                if (maitresse != mainMenu)
                {
                    if (maitresse == colorGroup)
                    {
                        int x = mapPositions[maitresse.stuff * 2] >> 16;
                        int y = mapPositions[maitresse.stuff * 2 + 1] - 262144;
                        // Wait until the map cursor has reached the selected location
                        if (mapCursorX >> 16 != x || mapCursorY >> 16 != y >> 16)
                        {
                            return;
                        }
                        scrollTimer = 0;
                    }
                } else
                {
                    if (scrollTimer < 400)
                    {
                        return;
                    }
                    scrollTimer = 0;
                }
            }
            int found = 0;
            selectionMark = -250;
            // With 3 children, stuff 0 wraps to 2, then keeps stepping down past children that do
            // not qualify.
            do
            {
                maitresse.stuff--;
                if (maitresse.stuff < 0)
                {
                    maitresse.stuff = maitresse.siblingCount - 1;
                }
                if (maitresse.children[maitresse.stuff].connection != 0 && (maitresse.children[maitresse.stuff].enabled || maitresse == colorGroup || maitresse == borderGroup))
                {
                    found = 1;
                }
            } while (found == 0);
            resetView();
        }
    }

    /**
     * Raises alarmLevel by one, to at most 5, and only when the selected child has connection bit
     * 0x800. hasSaved follows alarmLevel > 0. decoder.airTime, the profile reset and saveConfig
     * are applied even when the level was already 5. A page whose colorRed is 2 also lowers
     * reverseDirection on every call.
     */
    private void incSmallItem()
    {
        if ((maitresse.children[maitresse.stuff].connection & 0x800) != 0)
        {
            if (alarmLevel < 5)
            {
                alarmLevel++;
                boolean on;
                if (alarmLevel <= 0)
                {
                    on = false;
                } else
                {
                    on = true;
                }
                hasSaved = on;
                setPendingInput(alarmLevel);
                setBlink(false);
            }
            decoder.airTime = alarmLevel;
            decoder.save();
            // Equal to testing the 0x1000 bit, since 4096 is 0x1000. In that state sound 403 plays
            // unless PathNode.isTrialExpired() is true; in other states dispatchEvent(397, true)
            // runs instead.
            if ((cameraDistance & 0x1000) == 4096)
            {
                if (alarmLevel > 0 && !PathNode.isTrialExpired() && alarmLevel > 0)
                {
                    playSound(403);
                }
            } else if (alarmLevel > 0)
            {
                dispatchEvent(397, true);
            }
            saveConfig();
        }
        if (maitresse.colorRed == 2)
        {
            reverseDirection -= 5;
        }
    }

    /**
     * Lowers alarmLevel by one, to no less than 0, on 0x800 entries. previousLevel is read first,
     * so a drop from 1 to 0 calls stopScreen once, while a call at 0 changes nothing. Sound or
     * event feedback happens only while the level stays above 0.
     */
    private void declineSmallItem()
    {
        if ((maitresse.children[maitresse.stuff].connection & 0x800) != 0)
        {
            int previousLevel = this.alarmLevel;
            if (this.alarmLevel > 0)
            {
                this.alarmLevel--;
                boolean on;
                if (this.alarmLevel <= 0)
                {
                    on = false;
                } else
                {
                    on = true;
                }
                hasSaved = on;
                setPendingInput(this.alarmLevel);
                setBlink(false);
            }
            if (previousLevel > 0 && this.alarmLevel == 0)
            {
                stopScreen();
            }
            if (this.alarmLevel > 0)
            {
                if ((cameraDistance & 0x1000) == 4096)
                {
                    if (!PathNode.isTrialExpired() && this.alarmLevel > 0)
                    {
                        playSound(403);
                    }
                } else
                {
                    dispatchEvent(397, true);
                }
            }
            decoder.airTime = this.alarmLevel;
            decoder.save();
            saveConfig();
        }
        if (maitresse.colorRed == 2)
        {
            reverseDirection += 5;
        }
    }

    /**
     * Builds the set chosen by cameraDistance and marks it entered but not active. 0x2000 is
     * tested first, so it overrides the other bits. With 0x1000 clear, 0x4000 resets the menu;
     * with 0x1000 set, one stepLoading stage runs.
     */
    private void enterState()
    {
        if ((cameraDistance & 0x2000) != 0)
        {
            screenType = 2;
            setMode(2);
            cameraTransform2 = new Transform();
            gameSession.progress = 0;
            cameraYaw = 0;
            cameraPitch = 0;
            lapTimes = new int[6];
            elapsedTime = 0;
            // These ten ids are the same ten that leaveState releases in its 0x2000 branch, so the
            // two lists must match.
            loadImage(10, true);
            loadImage(6, true);
            loadImage(2, true);
            loadImage(14, true);
            loadImage(76, false);
            loadImage(66, false);
            loadImage(70, false);
            loadImage(32, false);
            loadImage(56, false);
            loadImage(40, false);
            // Loaded once per canvas: neither leaveState nor releaseAll clears gameSoundsLoaded.
            if (!gameSoundsLoaded)
            {
                loadSound(397);
                loadSound(403);
                loadSound(409);
                loadSound(400);
                loadSound(406);
                gameSoundsLoaded = true;
            }
            PathNode.initializeData(this);
            PathNode.initializeData2(this);
            checkpointX = 0;
            checkpointZ = 0;
            checkpointIndex = 0;
            routeStart = 0;
            routeEnd = 0;
            pathX = null;
            pathZ = null;
            pathCount = 0;
            pathIndex = 0;
            pathStep = 0;
            // Four opponent slots and one human slot; the release loops in releaseTextures and
            // leaveState use exactly these counts.
            opponentSlots = 4;
            opponentCount = 0;
            opponents = new PathNode[4];
            playerCar = new PathNode(this, false);
            humanPlayers = new PathNode[1];
            humanPlayerCount = 0;
            trackNode = new PathNode(false);
            ghostNode = new PathNode(false, false, false, false);
            shadowNode = new PathNode(false, false, false, false);
            leftMarkers = null;
            rightMarkers = null;
            countdown = 0;
            raceTimer = 0;
            animation = 0;
            targetIndex = 0;
            spriteScale = 1;
            writeIndex = 0;
            lapIndex = 0;
            leaderIndex = -1;
            playerCount = 1;
            autoDrive = false;
            cameraFollow = true;
            lapTime = 0;
            lapCount = 0;
            tileTypes = new byte[900];
            tileHeights = new byte[900];
            tileFlags = new byte[900];
            tileRotations = new byte[900];
            tileTextures = new byte[900];
            tileObjects = new byte[900];
            tileVisits = new byte[900];
            tileCount = 0;
            tileStartX = 0;
            tileStartZ = 0;
            tileEndX = 0;
            tileEndZ = 0;
            tileCursor = 0;
            tileRow = 0;
            tileColumn = 0;
            tileOffset = 0;
            routeTypes = new byte[900];
            routeHeights = new byte[900];
            routeFlags = new byte[900];
            routeRotations = new byte[900];
            routeTextures = new byte[900];
            routeObjects = new byte[900];
            routeParents = new byte[900];
            routeCount = 0;
            routeStartX = 0;
            routeStartZ = 0;
            routeEndX = 0;
            routeEndZ = 0;
            routeCursor = 0;
            routeRow = 0;
            routeColumn = 0;
            routeOffset = 0;
            // Starts at Integer.MAX_VALUE, so any real distance compares smaller.
            bestDistance = Integer.MAX_VALUE;
            searchPending = true;
            objectX = new short[85];
            objectZ = new short[85];
            objectTypes = new byte[85];
            objectStates = new byte[85];
            objectIds = new int[85];
            objectCount = 0;
            objectCursor = 0;
            objectHits = 0;
            objectMisses = 0;
            pendingText = null;
            gameSession.completed = false;
        } else if ((cameraDistance & 0x1000) == 0)
        {
            if ((cameraDistance & 0x4000) != 0)
            {
                // loadStep 1 makes the next stepLoading load image 136 again. setPendingInput
                // receives 0 around demoNode.simulateStep, then alarmLevel.
                loadStep = 1;
                menuMode = 2;
                mainMenu.stuff = 0;
                setPendingInput(0);
                if (alarmLevel > 0)
                {
                    playSound(403);
                }
                demoNode.simulateStep();
                setPendingInput(alarmLevel);
                resetMenus();
            }
        } else
        {
            stepLoading();
        }
        // Set after every branch, including when no flag matched.
        entered = true;
        active = false;
    }

    /**
     * Clears entered and active, then releases what enterState built for the current flags. The
     * 0x2000 branch drops every array, node and image of that state, stopping one screen first and
     * starting another after the images are released. With 0x2000 clear, 0x1000 hands off to
     * resetToMap and 0x4000 releases a fixed list of images.
     */
    private void leaveState()
    {
        entered = false;
        active = false;
        if ((cameraDistance & 0x2000) != 0)
        {
            stopScreen();
            // Runs before the opponent and human loops below, so those loops find the slots
            // already null and call releaseArrays only once per node.
            releaseExtras();
            releaseTextures();
            if (pathX != null)
            {
                pathX = null;
            }
            if (pathZ != null)
            {
                pathZ = null;
            }
            System.gc();
            releaseArrays();
            releaseImage2(gameSession.energy);
            // Exit and end data are dropped only when the session's exitFrame or endFrame is not
            // -1.
            if (gameSession.exitFrame != -1)
            {
                exitDataCount = 0;
                if (exitData != null)
                {
                    exitData = null;
                    exitData = null;
                }
            }
            if (gameSession.endFrame != -1)
            {
                endDataCount = 0;
                if (endData != null)
                {
                    endData = null;
                    endData = null;
                }
            }
            releaseTiles();
            if (meshes != null)
            {
                for (int i = 0; i < meshes.length; i++)
                {
                    meshes[i] = null;
                }
                meshes = null;
            }
            System.gc();
            cameraTransform2 = null;
            if (lapTimes != null)
            {
                lapTimes = null;
            }
            releaseImage2(10);
            releaseImage2(6);
            releaseImage2(2);
            releaseImage2(14);
            releaseImage2(76);
            releaseImage2(66);
            releaseImage2(70);
            releaseImage2(32);
            releaseImage2(56);
            releaseImage2(40);
            startScreen();
            PathNode.releaseData();
            PathNode.releaseData2();
            if (opponents != null)
            {
                for (int i = 0; i < 4; i++)
                {
                    if (opponents[i] != null)
                    {
                        opponents[i].releaseArrays();
                        opponents[i] = null;
                    }
                }
                opponents = null;
                opponents = null;
            }
            if (humanPlayers != null)
            {
                for (int i = 0; i < 1; i++)
                {
                    if (humanPlayers[0] != null)
                    {
                        humanPlayers[0].releaseArrays();
                        humanPlayers[0] = null;
                    }
                }
                humanPlayers = null;
                humanPlayers = null;
            }
            if (playerCar != null)
            {
                playerCar.releaseArrays();
                playerCar = null;
            }
            if (trackNode != null)
            {
                trackNode.clearChildren();
                trackNode = null;
                trackNode = null;
            }
            if (ghostNode != null)
            {
                ghostNode = null;
            }
            if (shadowNode != null)
            {
                shadowNode = null;
            }
            if (tileTypes != null)
            {
                tileTypes = null;
            }
            if (tileHeights != null)
            {
                tileHeights = null;
            }
            if (tileFlags != null)
            {
                tileFlags = null;
            }
            if (tileRotations != null)
            {
                tileRotations = null;
            }
            if (tileTextures != null)
            {
                tileTextures = null;
            }
            if (tileObjects != null)
            {
                tileObjects = null;
            }
            if (tileVisits != null)
            {
                tileVisits = null;
            }
            if (routeTypes != null)
            {
                routeTypes = null;
            }
            if (routeHeights != null)
            {
                routeHeights = null;
            }
            if (routeFlags != null)
            {
                routeFlags = null;
            }
            if (routeRotations != null)
            {
                routeRotations = null;
            }
            if (routeTextures != null)
            {
                routeTextures = null;
            }
            if (routeObjects != null)
            {
                routeObjects = null;
            }
            if (routeParents != null)
            {
                routeParents = null;
            }
            if (objectX != null)
            {
                objectX = null;
            }
            if (objectZ != null)
            {
                objectZ = null;
            }
            if (objectTypes != null)
            {
                objectTypes = null;
            }
            if (objectStates != null)
            {
                objectStates = null;
            }
            if (objectIds != null)
            {
                objectIds = null;
            }
            pendingText = null;
            vertexBuffer = null;
            stripArrays = null;
            vertexArrays = null;
            appearances = null;
            digitSprites = null;
            arrowSprite = null;
            flagSprite = null;
            System.gc();
            // Sends the next stepLoading to case 2, which loads the menu sound and then
            // loadImages.
            loadStep = 2;
        } else
        {
            // When 0x1000 and 0x4000 are both set, resetToMap returns first and the 0x4000 release
            // does not run.
            if ((cameraDistance & 0x1000) != 0)
            {
                resetToMap();
                return;
            }
            if ((cameraDistance & 0x4000) != 0)
            {
                releaseImage2(254);
                releaseImage2(166);
                releaseImage2(184);
                releaseImage2(220);
                releaseImage2(208);
                releaseImage2(216);
                releaseImage2(188);
                releaseImage2(130);
                releaseImage2(142);
                releaseImage2(124);
                releaseImage2(148);
                releaseImage2(174);
                releaseImage2(270);
                return;
            }
        }
    }

    /**
     * Drops visuals and participants using fixed counts: 4 marker sprites, 2 sprite images, 4
     * opponents, 1 human, and 5 left and 5 right markers. Each of these arrays, when non-null,
     * must be at least that long. The markerSprites, opponents and humanPlayers arrays themselves
     * are kept.
     */
    private void releaseTextures()
    {
        if (markerSprites != null)
        {
            for (int i = 0; i < 4; i++)
            {
                markerSprites[i] = null;
            }
        }
        if (spriteImages != null)
        {
            spriteImages[0] = null;
            spriteImages[1] = null;
            spriteImages = null;
        }
        if (opponents != null)
        {
            for (int i = 0; i < 4; i++)
            {
                if (opponents[i] != null)
                {
                    opponents[i].releaseArrays();
                    opponents[i] = null;
                }
            }
        }
        if (humanPlayers != null)
        {
            for (int i = 0; i < 1; i++)
            {
                if (humanPlayers[i] != null)
                {
                    humanPlayers[i].releaseArrays();
                    humanPlayers[i] = null;
                }
            }
        }
        if (leftMarkers != null)
        {
            for (int i = 0; i < 5; i++)
            {
                leftMarkers[i] = null;
            }
            leftMarkers = null;
            leftMarkers = null;
        }
        if (rightMarkers != null)
        {
            for (int i = 0; i < 5; i++)
            {
                rightMarkers[i] = null;
            }
            rightMarkers = null;
            rightMarkers = null;
        }
        if (trackMeshes != null)
        {
            trackMeshes = null;
        }
        if (trackMeshIds != null)
        {
            trackMeshIds = null;
            trackMeshIds = null;
        }
        System.gc();
    }

    /**
     * Runs only while resourcesLoaded is true and sets it to false, so a second call does nothing.
     * leaveState and saveConfig both run before decoder and gameSession are cleared. strings must
     * be non-null and hold at least 353 entries; helpStrings may be null, but otherwise needs 11.
     */
    private void releaseAll()
    {
        if (resourcesLoaded)
        {
            leaveState();
            saveConfig();
            primaryNode.dispose();
            secondaryNode.dispose();
            decoder = null;
            gameSession = null;
            carTransform = null;
            trackData = null;
            startScreen();
            releaseImage2(356);
            closeResources();
            for (int i = 0; i < 353; i++)
            {
                if (strings[i] != null)
                {
                    strings[i] = null;
                }
            }
            if (helpStrings != null)
            {
                for (int i = 0; i < 11; i++)
                {
                    helpStrings[i] = null;
                }
            }
            System.gc();
            keyCodes = null;
            resourcesLoaded = false;
            releaseArrays();
            polygonMode = null;
            overlayPolygonMode = null;
            modulateCompositing = null;
            additiveCompositing = null;
            alphaCompositing = null;
            modulateDoubleCompositing = null;
            opaqueCompositing = null;
            replaceCompositing = null;
            alphaAddCompositing = null;
            overlayCompositing = null;
            cameraRotation = null;
            worldTransform = null;
            viewTransform = null;
            lightTransform = null;
            cameraPosition = null;
            background = null;
            camera = null;
            graphics3D = null;
            System.gc();
        }
    }

    /**
     * Releases what the menu loading built, including image 136 and every id from loadImages.
     * Because the map and button objects become null, the next loadImages creates them again, and
     * loadStep 2 sends the next stepLoading to case 2. stopScreen runs only when hasSaved is set,
     * while startScreen always runs.
     */
    private void resetToMap()
    {
        // With maitresse null, no navigation or setMenu call may run until a page is set again.
        maitresse = null;
        if (mapMenu != null)
        {
            mapMenu = null;
            mapMenu = null;
        }
        if (worldMapMesh != null)
        {
            worldMapMesh = null;
        }
        if (mapIndicators != null)
        {
            mapIndicators = null;
        }
        if (mapCrosshairs != null)
        {
            mapCrosshairs = null;
        }
        if (location_iconG != null)
        {
            location_iconG = null;
            location_iconG = null;
        }
        if (location_iconR != null)
        {
            location_iconR = null;
            location_iconR = null;
        }
        mapIndicators = null;
        worldMapMesh = null;
        location_iconG = null;
        location_iconR = null;
        int i = 0;
        menuButtonMesh = null;
        menuSelectionMesh = null;
        // models must hold at least 10 entries; only the slots are cleared, and the array is kept.
        for (; i < 10; i++)
        {
            if (models[i] != null)
            {
                models[i] = null;
            }
        }
        if (location_iconG != null)
        {
            location_iconG = null;
            location_iconG = null;
        }
        if (location_iconR != null)
        {
            location_iconR = null;
            location_iconR = null;
        }
        releaseImage2(136);
        releaseImage2(230);
        releaseImage2(246);
        releaseImage2(234);
        releaseImage2(238);
        releaseImage2(242);
        releaseImage2(292);
        releaseImage2(284);
        releaseImage2(350);
        releaseImage2(346);
        releaseImage2(342);
        releaseImage2(338);
        releaseImage2(334);
        releaseImage2(330);
        releaseImage2(288);
        releaseImage2(296);
        releaseImage2(280);
        releaseImage2(200);
        releaseImage2(196);
        releaseImage2(204);
        releaseImage2(212);
        releaseImage2(224);
        releaseImage2(192);
        releaseImage2(188);
        releaseImage2(184);
        releaseImage2(310);
        releaseImage2(320);
        releaseImage2(316);
        releaseImage2(306);
        releaseImage2(302);
        releaseImage2(324);
        releaseImage2(254);
        releaseImage2(166);
        releaseImage2(262);
        releaseImage2(258);
        releaseImage2(174);
        releaseImage2(274);
        releaseImage2(160);
        releaseImage2(152);
        releaseImage2(148);
        releaseImage2(156);
        if (hasSaved)
        {
            stopScreen();
        }
        startScreen();
        menuReleased = true;
        loadStep = 2;
        System.gc();
    }
}
