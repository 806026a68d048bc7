/*
 * Draws the menu and race screens on a Canvas: an M3G car carousel, name-entry and two-row choice
 * menus, and a timer panel with a progress bar. It also turns key bitmasks into changes of
 * inputState. Draw methods and handleInput share state, so confirmed, set by key presses, decides
 * which row the menu drawers highlight. spriteData holds packed sprite sizes that every layout
 * reads. text collects the formatted times from tick, formatTime and drawTimeTable. tick must run
 * once per checkpoint, because cameraY keeps the time of the previous call.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Volatile, so a write made on one thread is seen by other threads that read it, such as the
     * thread running this Runnable.
     */
    public volatile int barLevel;
    public volatile int barAnim;
    public static boolean initialized;
    public static float fadeAlpha = 0.0F;
    /**
     * Chooses the upper-row string in drawChoiceMenu: 1 gives index 76, 2 gives 49, 3 gives 72,
     * and any other value gives 0.
     */
    public static int platform;
    /**
     * Static Graphics shared by the drawing helpers; renderScene2 resets its clip to the full
     * screen before 3D rendering.
     */
    public static Graphics gfx;
    public int appearanceIndex[];
    public boolean pendingPause;
    public Actor smallFont;
    public Actor largeFont;
    public long frameTimer;
    public int slotValues[];
    public long startTime;
    public boolean finished;
    public boolean loaded;
    public int screenWidth;
    public int screenHeight;
    public boolean finished2;
    public boolean loaded2;
    public boolean soundOn;
    public boolean audioOn;
    public boolean showHud;
    public String status;
    public int cursor;
    public int cursor2;
    public int bestTime;
    /**
     * Time of the previous tick call, as animFrame - 15100; tick measures each split from it.
     */
    public int cameraY;
    public Graphics3D graphics3D;
    public int mode;
    public int animFrame;
    public byte packet2[];
    public byte packet3[];
    public byte packet4[];
    /**
     * Together with queuePos, tracks the scrolling text of inputState 2; queuePos is the first of
     * four visible lines.
     */
    public int lineCount;
    public int queuePos;
    public Transform transform;
    public int baseTime;
    public Actor session;
    public int counter2;
    public int color;
    public int slot;
    public int index;
    public int table;
    /**
     * End positions per progress cell, compared with cars[0].nearestIndex; only indexes 0 to 2 are
     * read here.
     */
    public int checkpointTimes[];
    /**
     * Set by tick for each cell: true when that split met its target, which turns the cell green.
     */
    public boolean checkpointBeaten[];
    public int bufferSize;
    public Actor cars[];
    public int attemptCount;
    public String strings[];
    public Actor actionGroup;
    public Actor currentMenu;
    public Mesh carMesh;
    public Mesh menuSelectMesh;
    public byte mode2;
    public boolean transitioning;
    public Actor mainScreen;
    /**
     * Only the low 24 bits are used, as an angle where 2^24 is a full turn.
     */
    public int rotation;
    /**
     * Carousel slide offset: ±250 moves every entry by one slot, and 0 means at rest.
     */
    public int selectionMark;
    /**
     * Indexed by menu child index; a null entry leaves the mesh's current texture in place.
     */
    public Image2D textures[];
    public int focusId;
    /**
     * Compared with elapsed so that, for 1000 units after a key press, the cursor stays under the
     * last character.
     */
    public int lastKeyTime;
    public int focusIndex;
    public String playerName2;
    public int savedTime;
    public int selectedSlot;
    /**
     * Selects the branch of handleInput; 1 is name entry, and submitting the name sets 4.
     */
    public int inputState;
    public boolean toggleFlag;
    /**
     * Chooses which of two rows is highlighted; handleInput flips it and the menu drawers read it.
     */
    public boolean confirmed;
    public boolean exiting;
    public boolean connecting;
    /**
     * Packed size per sprite: width in the high 16 bits and height in the low 16 bits, each read
     * as a signed short.
     */
    public int spriteData[];
    public int elapsed;
    public String text;
    /**
     * Ten-character, zero-padded name buffer that drawInfoScreen shows and handleInput submits.
     */
    public char charBufferA[];
    public char charBufferB[];

    /**
     * Draws the 3D carousel when the actionGroup menu is active with focusIndex 3, a car mesh is
     * loaded and no transition runs. On the main screen it draws a sprite with strings[144] under
     * it; other menus draw nothing here.
     */
    private void renderScene2()
    {
        if (currentMenu != mainScreen)
        {
            if (mode2 != 4 && currentMenu == actionGroup && carMesh != null && !transitioning && focusIndex == 3)
            {
                // Both the canvas and the shared Graphics get a full-screen clip, so a clip left
                // by earlier 2D drawing does not cut off the 3D frame.
                setClip(0, 0, screenWidth, screenHeight);
                gfx.setClip(0, 0, screenWidth, screenHeight);
                setFieldOfView(70F);
                try
                {
                    prepareRender();
                    // One transform is reset and reused for every entry; after the loop it still
                    // holds the centre slot's placement, which the selection mesh uses.
                    Transform transform1 = new Transform();
                    transform.setIdentity();
                    // Carousel: up to two neighbours on each side of the selected entry, drawn back to front
                    for (int l = 2; l >= 0; l--)
                    {
                        for (int i1 = 0; i1 < 2; i1++)
                        {
                            // Starts from currentMenu.colorBlue, the child shown in the centre
                            // slot; slot 2 uses it unchanged.
                            int k1 = currentMenu.colorBlue;
                            // i1 chooses the negative or positive side, and k maps offsets -2..2
                            // to slots 0..4. So l = 2 draws the outer slots 0 and 4 first, and l =
                            // 0 draws the centre slot 2 last.
                            int j1 = i1 != 1 ? -l : l;
                            int k = j1 + 2;
                            // A second pass at l = 0 would repeat the centre, so it draws the
                            // entry sliding in from past the edge instead: slot -1 when
                            // selectionMark is positive, slot 5 when negative, nothing at rest.
                            if (i1 == 1 && l == 0)
                                if (selectionMark > 0)
                                    k = -1;
                                else
                                if (selectionMark < 0)
                                    k = 5;
                                else
                                    continue;
                            int step;
                            // Walk from the selected entry to the entry shown in slot k, skipping disabled ones
                            for (step = k - 2; step < 0; step++)
                            {
                                // Wraps modulo childCount and keeps stepping past children whose
                                // audioEnabled is false; it needs at least one enabled child to
                                // end.
                                do
                                    k1 = (k1 + currentMenu.childCount - 1) % currentMenu.childCount;
                                while (!currentMenu.children[k1].audioEnabled);
                            }
                            for (; step > 0; step--)
                            {
                                do
                                    k1 = (k1 + 1) % currentMenu.childCount;
                                while (!currentMenu.children[k1].audioEnabled);
                            }

                            // j2, k2 and l2 are x, height and depth in 1/256 units, and i3 is a
                            // yaw in degrees; every slot moves toward its neighbour's pose by
                            // selectionMark / 250.
                            float k2 = 0.0F;
                            float j2 = 0.0F;
                            int i3 = 0;
                            float l2 = 0.0F;
                            transform1.setIdentity();
                            // Example: slot 2 at selectionMark 250 gets x 1000, height 248, depth
                            // -3840 and yaw 15, which is exactly slot 3 at rest, so entries glide
                            // one slot per 250 units.
                            switch (k)
                            {
                                // Slots -1 and 5 stay at x ∓2000; their height, depth and yaw
                                // reach slot 0's or slot 4's resting pose at ±250.
                                case -1: 
                                    k2 = 376 - selectionMark * 64 / 250;
                                    l2 = -5120 - selectionMark * -640 / 250;
                                    i3 = -55 + selectionMark * 20 / 250;
                                    j2 = -2000F;
                                    break;

                                // i6 moves slot 0 sideways only when it slides toward the centre
                                // (positive mark), so it stays parked at x -2000 when moving
                                // outward; slot 4 mirrors this.
                                case 0: // '\0'
                                {
                                    int i6;
                                    if (selectionMark >= 0)
                                        i6 = selectionMark * 1000 / 250;
                                    else
                                        i6 = 0;
                                    k2 = 312 - selectionMark * 64 / 250;
                                    l2 = -4480 - selectionMark * -640 / 250;
                                    i3 = -35 + selectionMark * 20 / 250;
                                    j2 = -2000 + i6;
                                    break;
                                }

                                case 1: // '\001'
                                {
                                    int mark = selectionMark;
                                    j2 = mark * 1000 / 250 - 1000;
                                    i3 = mark * 20 / 250 - 15;
                                    k2 = 248 - mark * 64 / 250;
                                    l2 = -3840 - mark * -640 / 250;
                                    break;
                                }

                                case 2: // '\002'
                                    j2 = 0 + selectionMark * 1000 / 250;
                                    // The centre uses abs(selectionMark) for height and depth, so
                                    // it recedes the same way to either side, and its yaw slope is
                                    // 15 instead of 20.
                                    k2 = 184 + Math.abs(selectionMark) * 64 / 250;
                                    l2 = -3200 + Math.abs(selectionMark) * -640 / 250;
                                    i3 = 0 + selectionMark * 15 / 250;
                                    break;

                                case 3: // '\003'
                                {
                                    int mark = selectionMark;
                                    j2 = 1000 + mark * 1000 / 250;
                                    k2 = 248 + mark * 64 / 250;
                                    i3 = 15 + mark * 20 / 250;
                                    l2 = -3840 + mark * -640 / 250;
                                    break;
                                }

                                case 4: // '\004'
                                {
                                    int i6;
                                    if (selectionMark <= 0)
                                        i6 = selectionMark * 1000 / 250;
                                    else
                                        i6 = 0;
                                    k2 = 312 + selectionMark * 64 / 250;
                                    l2 = -4480 + selectionMark * -640 / 250;
                                    i3 = 35 + selectionMark * 20 / 250;
                                    j2 = 2000 + i6;
                                    break;
                                }

                                case 5: // '\005'
                                    k2 = 376 + selectionMark * 64 / 250;
                                    l2 = -5120 + selectionMark * -640 / 250;
                                    i3 = 55 + selectionMark * 20 / 250;
                                    j2 = 2000F;
                                    break;

                                default:
                                    break;
                            }
                            // Multiplying by 0.00390625 divides by 256 into M3G units; height is
                            // raised by twice screenHeight, and depth is pushed back by
                            // screenHeight and scaled by 0.99.
                            transform1.postTranslate(j2 * 0.00390625F, (k2 + (screenHeight << 1)) * 0.00390625F, (float)((l2 - screenHeight) * 0.99) * 0.00390625F);
                            // (i3 << 24) / 360 turns degrees into a 24-bit angle, and
                            // 2.1457672e-05 (360 / 2^24) turns it back, so the yaw snaps to that
                            // grid: 15 becomes about 14.99999.
                            transform1.postRotate((int)((i3 << 24) / 360.0F) * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
                            // With no texture for this child, the mesh keeps the texture set for
                            // the previous entry.
                            if (textures[k1] != null)
                                setMeshTexture(carMesh, textures[k1]);
                            graphics3D.render(carMesh, transform1);
                        }

                    }

                    // Only at rest is the selection mesh drawn, on the centre slot's transform and
                    // spun by the low 24 bits of rotation.
                    if (selectionMark == 0)
                    {
                        transform1.postRotate((rotation & 0xffffff) * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
                        graphics3D.render(menuSelectMesh, transform1);
                    }
                }
                finally
                {
                    // Placed in finally so the render target is released even if a render call
                    // throws.
                    releaseRenderTarget();
                }
                return;
            }
        } else
        {
            // Centres sprite 230 using the width in spriteData[231], then puts strings[144] below
            // it at that height plus the font's offset.
            int k = (screenHeight >> 1) - 40;
            drawSprite(230, screenWidth - (short)((spriteData[231] & 0xffff0000) >> 16) >> 1, k);
            int l = k + ((short)((spriteData[231] & 0xffff) >> 0) + smallFont.animCounter());
            smallFont.drawString(strings[144], 0, strings[144].length(), screenWidth - 20, screenWidth >> 1, l, 1, 0, -1, -1);
        }
    }

    /**
     * Name-entry screen: title text 85, a sprite header, caption strings[86] between two white
     * rules, the typed name in focusId's colour, a blinking cursor and two softkey sprites.
     */
    private void drawInfoScreen()
    {
        drawWrappedText(85);
        int k = (screenHeight >> 2) + 15;
        drawSprite(230, screenWidth - (short)((spriteData[231] & 0xffff0000) >> 16) - (short)((spriteData[230] & 0xffff0000) >> 16) >> 1, k);
        largeFont.measureText(strings[86], 0, strings[86].length());
        int j = k + ((short)((spriteData[231] & 0xffff) >> 0) + 2);
        smallFont.drawString(strings[86], 0, strings[86].length(), screenWidth >> 1, j, 1);
        int i2 = j + smallFont.animCounter();
        fillClipRect(0, i2, screenWidth, 1, 0xffffff);
        int i3 = i2;
        int i4 = i3 + 3;
        fillClipRect(0, i3 + smallFont.animCounter() + 6, screenWidth, 1, 0xffffff);
        // charBufferA is zero-padded, and trim drops characters up to space, NUL included, so only
        // typed characters are measured and drawn.
        String s = (new String(charBufferA)).trim();
        int l = s.length();
        int j1 = screenWidth >> 1;
        largeFont.setColorFromRgb(focusId);
        largeFont.drawString(s, 0, s.length(), j1, i4, 1);
        // Shortly after a key press the cursor stays under the last entered character
        if (lastKeyTime > elapsed - 1000 && --l < 0)
            l = 0;
        // Caps the cursor at 10 characters, the length handleInput copies from charBufferA.
        if (l >= 10)
            l = 10;
        // The name is drawn centred, so centre plus half the prefix width is the end of that
        // prefix; a 40-pixel name puts the cursor 20 pixels right of centre.
        int k1 = largeFont.measureText(s, 0, l);
        // Bit 9 of elapsed toggles every 512 units, which makes the cursor blink.
        if ((elapsed >> 9 & 1) != 0)
            fillClipRect((j1 + (k1 >> 1)) - 1, i4 + smallFont.animCounter(), 8, 1, 0xffffff);
        // Softkey sprite 174 appears while a slot is selected (selectedSlot above -1), and 262
        // otherwise.
        if (selectedSlot > -1)
            drawSpriteCentered(174, 1);
        else
            drawSpriteCentered(262, 1);
        drawSpriteCentered(254, 0);
    }

    /**
     * Two-row choice under text 92: the upper row is the platform string and the lower is
     * strings[94]; confirmed highlights the upper row.
     */
    private void drawChoiceMenu()
    {
        drawWrappedText(92);
        int k = (screenHeight >> 2) + 30;
        int i1 = (screenHeight >> 2) + 50;
        String s1 = new String(strings[94]);
        // Width of sprite 149. Text is kept between 5 + width + 5 and screenWidth - 5 and shifted
        // right by half that width, leaving room on the left.
        short j = (short)((spriteData[149] & 0xffff0000) >> 16);
        boolean flag = confirmed;
        boolean flag1 = !confirmed;
        int i = 0;
        // truncateText's last argument is 1 for the highlighted row, which for this lower row
        // means confirmed is false.
        String s = truncateText(s1, 5 + j + 5, screenWidth - 5, flag1 ? 1 : 0);
        switch (platform)
        {
        default:
            break;

        case 1: // '\001'
            i = 76;
            break;

        case 2: // '\002'
            i = 49;
            break;

        case 3: // '\003'
            i = 72;
            break;
        }
        String s2 = truncateText(new String(strings[i]), 5 + j + 5, screenWidth - 5, flag ? 1 : 0);
        // The highlighted row gets largeFont and the drawMenu call at its y; the other row uses
        // smallFont.
        if (confirmed)
        {
            drawMenu(k - (largeFont.animCounter() >> 1));
            largeFont.drawString(s2, 0, s2.length(), (screenWidth >> 1) + (j >> 1), k - (largeFont.animCounter() >> 1), 1);
            smallFont.drawString(s, 0, s.length(), (screenWidth >> 1) + (j >> 1), i1 - (smallFont.animCounter() >> 1), 1);
        } else
        {
            drawMenu(i1 - (largeFont.animCounter() >> 1));
            smallFont.drawString(s2, 0, s2.length(), (screenWidth >> 1) + (j >> 1), k - (largeFont.animCounter() >> 1), 1);
            largeFont.drawString(s, 0, s.length(), (screenWidth >> 1) + (j >> 1), i1 - (smallFont.animCounter() >> 1), 1);
        }
        drawSpriteCentered(254, 0);
    }

    /**
     * Draws only while connecting: strings[84] plus playerName2 above and strings[94] below, laid
     * out like drawChoiceMenu with confirmed highlighting the upper row.
     */
    private void drawConfirmMenu()
    {
        if (connecting)
        {
            drawWrappedText(93);
            String s2 = new String(playerName2);
            String s = new String(strings[84]);
            String s3 = new String(strings[94]);
            String s1 = s + " " + s2;
            short k = (short)((spriteData[149] & 0xffff0000) >> 16);
            boolean flag = confirmed;
            boolean flag1 = !confirmed;
            int l = 5 + k + 5;
            s1 = truncateText(s1, l, screenWidth - 5, flag ? 1 : 0);
            s3 = truncateText(s3, l, screenWidth - 5, flag1 ? 1 : 0);
            int i = (screenHeight >> 2) + 30;
            int i1 = (screenHeight >> 2) + 50;
            if (!confirmed)
            {
                drawMenu(i1 - (largeFont.animCounter() >> 1));
                smallFont.drawString(s1, 0, s1.length(), (screenWidth >> 1) + (k >> 1), i - (largeFont.animCounter() >> 1), 1);
                largeFont.drawString(s3, 0, s3.length(), (screenWidth >> 1) + (k >> 1), i1 - (smallFont.animCounter() >> 1), 1);
            } else
            {
                drawMenu(i - (largeFont.animCounter() >> 1));
                largeFont.drawString(s1, 0, s1.length(), (screenWidth >> 1) + (k >> 1), i - (largeFont.animCounter() >> 1), 1);
                smallFont.drawString(s3, 0, s3.length(), (screenWidth >> 1) + (k >> 1), i1 - (smallFont.animCounter() >> 1), 1);
            }
            drawSpriteCentered(254, 0);
        }
    }

    private void drawTimeTable(boolean flag)
    {
        // The low half of spriteData[37] is the panel height and the high half its width. i1
        // centres the clock, leaving 54 + 6 pixels for its text, and i is the panel's middle plus
        // 2.
        short word0 = (short)((spriteData[37] & 0xffff) >> 0);
        int i1 = 8 + ((short)((spriteData[37] & 0xffff0000) >> 16) - 54 - 6 >> 1);
        int i = 8 + (word0 >> 1) + 2;
        // Without flag, the clock shows bestTime, or the live time animFrame - 15100 while no best
        // time is stored.
        int time;
        if (flag)
        {
            if (animFrame <= 15100)
            {
                time = 0 - 15100;
                char ac[][][] = session.cellBuf;
            } else
            {
                char ac[][][] = session.cellBuf;
                time = 0 - animFrame;
            }
        } else
        if (bestTime <= 0)
            time = animFrame - 15100;
        else
            time = bestTime;
        // Splits milliseconds into centiseconds, seconds and minutes: 83450 gives 1, 23 and 45.
        // Each part is clamped at zero, so a negative time shows all zeros.
        int i2 = time / 10 % 100;
        int j = time / 1000 % 60;
        int l2 = time / 60000;
        if (l2 < 0)
            l2 = 0;
        if (j < 0)
            j = 0;
        if (i2 < 0)
            i2 = 0;
        drawSprite(36, 8, 8);
        drawSprite(60, 8, 8 + word0);
        StringBuffer stringbuffer = new StringBuffer();
        if (l2 < 10)
            stringbuffer.append('0');
        stringbuffer.append(l2);
        String s = stringbuffer.toString();
        // Fixed x offsets 0, 18, 21, 39 and 42 place minutes, strings[332], seconds, strings[333]
        // and centiseconds.
        largeFont.drawString(s, 0, s.length(), i1 + 0, i, 4);
        stringbuffer.setLength(0);
        stringbuffer.append(strings[332]);
        String s1 = stringbuffer.toString();
        largeFont.drawString(s1, 0, s1.length(), i1 + 18, i, 4);
        stringbuffer.setLength(0);
        if (j < 10)
            stringbuffer.append('0');
        stringbuffer.append(j);
        String s2 = stringbuffer.toString();
        largeFont.drawString(s2, 0, s2.length(), (i1 + 18) + 3, i, 4);
        stringbuffer.setLength(0);
        stringbuffer.append(strings[333]);
        String s3 = stringbuffer.toString();
        largeFont.drawString(s3, 0, s3.length(), (i1 + 36) + 3, i, 4);
        stringbuffer.setLength(0);
        if (i2 < 10)
            stringbuffer.append('0');
        stringbuffer.append(i2);
        String s4 = stringbuffer.toString();
        largeFont.drawString(s4, 0, s4.length(), (i1 + 36) + 6, i, 4);
        text = "";
        // Sprite 61 minus a border gives four cells of width (width - 9) / 4 with 1-pixel gaps,
        // starting at x 11 just below the panel.
        int k1 = (short)((spriteData[61] & 0xffff0000) >> 16) - 6 - 3;
        int j1 = (short)((spriteData[61] & 0xffff) >> 0) - 6;
        int k2 = k1 / 4;
        int j2 = 8 + word0 + 3;
        int target;
        // cars[0].bodyType picks the current cell; cells 0 to 2 end at checkpointTimes, and the
        // last ends 8 before segmentCount.
        if (cars[0].bodyType < 3)
            target = checkpointTimes[cars[0].bodyType];
        else
            target = cars[0].segmentCount - 8;
        int j3 = cars[0].nearestIndex;
        int l1;
        int i3;
        // Progress counts from the previous cell's end, or from baseTime for cell 0, in
        // nearestIndex's units, with at least 1 once past a boundary.
        if (cars[0].bodyType > 0)
        {
            if (target == 0)
                target = cars[0].segmentCount - 8;
            l1 = target - checkpointTimes[cars[0].bodyType - 1];
            i3 = j3 - checkpointTimes[cars[0].bodyType - 1];
            if (i3 < 1)
                i3 = 1;
        } else
        {
            l1 = target - baseTime;
            i3 = j3 - baseTime;
        }
        // All four cells are cleared to black, then the current cell gets a white bar of k2 *
        // progress / length: k2 20 and 50 of 200 gives 5 pixels.
        fillClipRect(11, j2, k2, j1, 0);
        int step = k2 + 1;
        fillClipRect(11 + 1 * step, j2, k2, j1, 0);
        fillClipRect(11 + 2 * step, j2, k2, j1, 0);
        int l3 = 3 * step;
        fillClipRect(11 + l3, j2, k2, j1, 0);
        int k3 = 0;
        fillClipRect(11 + cars[0].bodyType * step, j2, (int)(k2 * ((float)i3 / l1)), j1, 0xffffff);
        // Finished cells are green (65280 is 0x00FF00) when tick set checkpointBeaten, and red
        // otherwise.
        for (; k3 < cars[0].bodyType; k3++)
            if (checkpointBeaten[k3])
                fillClipRect(11 + k3 * step, j2, k2, j1, 65280);
            else
                fillClipRect(11 + k3 * step, j2, k2, j1, 0xff0000);

        // In mode 4, bufferSize recolours the last cell: green for 1, red for any other value.
        if (mode == 4)
            if (bufferSize == 1)
                fillClipRect(11 + l3, j2, k2, j1, 65280);
            else
                fillClipRect(11 + l3, j2, k2, j1, 0xff0000);
    }

    /**
     * Called at a checkpoint: it times the interval since the last call, compares it with the
     * current cell's target and formats the difference into text with a sign before passing it to
     * playSound.
     */
    public final void tick()
    {
        int i = 0;
        int l = 0;
        int j = cameraY;
        // cameraY now stores this call's time, so calling twice for one checkpoint would measure
        // an interval near zero.
        cameraY = animFrame - 15100;
        int diff = cameraY - j;
        // session.animValues is cumulative, so a cell's target is the difference of neighbours;
        // cell 0 uses its value directly.
        if (cars[0].bodyType > 0)
            l = session.animValues[cars[0].bodyType] - session.animValues[cars[0].bodyType - 1];
        else
            l = session.animValues[cars[0].bodyType];
        if (diff <= l)
            checkpointBeaten[cars[0].bodyType] = true;
        else
            checkpointBeaten[cars[0].bodyType] = false;
        // Example: 65230 against a target of 60000 gives +00:05.23; 58000 gives -00:02.00; an
        // exact match gets '+'.
        int k = diff - l;
        if (k < 0)
        {
            i = 1;
            k = -k;
        }
        int k2 = k / 10 % 100;
        int j1 = k / 1000 % 60;
        int i2 = k / 60000;
        StringBuffer stringbuffer = new StringBuffer();
        if (i != 1)
            stringbuffer.append('+');
        else
            stringbuffer.append('-');
        if (i2 < 10)
            stringbuffer.append('0');
        stringbuffer.append(i2);
        stringbuffer.append(':');
        if (j1 < 10)
            stringbuffer.append('0');
        stringbuffer.append(j1);
        stringbuffer.append('.');
        if (k2 < 10)
            stringbuffer.append('0');
        stringbuffer.append(k2);
        text = stringbuffer.toString();
        playSound(text, true);
    }

    /**
     * Writes milliseconds to text as MM:SS.cc, clamping negatives to 00:00.00; 125000 gives
     * 02:05.00, and minutes past 99 take three digits.
     */
    private void formatTime(int i)
    {
        int k = i;
        if (k < 0)
            k = 0;
        int k1 = k / 10 % 100;
        int j = k / 1000 % 60;
        int i1 = k / 60000;
        StringBuffer stringbuffer = new StringBuffer();
        if (i1 < 10)
            stringbuffer.append('0');
        stringbuffer.append(i1);
        stringbuffer.append(':');
        if (j < 10)
            stringbuffer.append('0');
        stringbuffer.append(j);
        stringbuffer.append('.');
        if (k1 < 10)
            stringbuffer.append('0');
        stringbuffer.append(k1);
        text = stringbuffer.toString();
    }

    /**
     * Applies one key bitmask to the screen chosen by inputState. Bit 1 and 0x40000 act as one
     * key, as do bit 2 and 0x1000000; 0x80, 0x100 and 0x200000 select. State 4 and unlisted states
     * ignore input.
     */
    private void handleInput(int i)
    {
        switch (inputState)
        {
        default:
            break;

        // Name entry: 0x80 or 0x100 submits, switching to state 4 before connect is called.
        case 1: // '\001'
            if ((i & 0x80) == 128 || (i & 0x100) == 256)
            {
                savedTime = elapsed;
                char ac1[] = new char[10];
                inputState = 4;
                savedTime = elapsed;
                // Copies charBufferA into a new array, keeping zero entries as NUL, so later edits
                // to the buffer leave the submitted array unchanged.
                for (int i1 = 0; i1 < 10; i1++)
                {
                    ac1[i1] = '\0';
                    if (charBufferA[i1] != 0)
                        ac1[i1] = charBufferA[i1];
                }

                String s = new String("");
                for (int l1 = 0; l1 < 10; l1++)
                    if (charBufferB[l1] != 0)
                        s = s + charBufferB[l1];

                // charBufferB is passed whole, NUL padding included, and only when isItalian() or
                // isNetworkAvailable() holds; otherwise connect gets null.
                String s3 = new String(charBufferB);
                exiting = false;
                String s5 = new String(ac1);
                s5 = s5.trim();
                if (isItalian() || isNetworkAvailable())
                    connect(s5, s3);
                else
                    connect(s5, null);
                break;
            }
            // Under the same condition, bit 1 or 2 flips toggleFlag instead of reaching
            // handleNameInput.
            if ((isItalian() || isNetworkAvailable()) && ((i & 2) == 2 || (i & 1) == 1))
            {
                toggleFlag = !toggleFlag;
                break;
            }
            handleNameInput(i);
            break;

        // The three checks are independent, so one bitmask can both call nextTurn and scroll.
        case 2: // '\002'
label0:
            {
                if ((i & 0x80) != 128 && (i & 0x100) != 256 && (i & 0x200000) != 0x200000)
                    break label0;
                nextTurn();
            }
label1:
            {
                if ((i & 1) != 1 && (i & 0x40000) != 0x40000 || queuePos <= 0)
                    break label1;
                queuePos--;
            }
label2:
            {
                // Keeps queuePos within 0..lineCount - 4: with 6 lines it stops at 2, and 4 or
                // fewer lines never scroll.
                if ((i & 2) != 2 && (i & 0x1000000) != 0x1000000 || lineCount <= 4 || queuePos + 4 >= lineCount)
                    break label2;
                queuePos++;
            }
            break;

        // 0x40, 0x100 or 0x200000 returns to name entry in state 1.
        case 3: // '\003'
            if ((i & 0x40) == 64 || (i & 0x100) == 256 || (i & 0x200000) == 0x200000)
                inputState = 1;
            break;

        // Only 0x80 acts here: it resets registration, restarts elapsed at 0 and counts one more
        // attempt.
        case 5: // '\005'
            if ((i & 0x80) == 128)
            {
                resetRegistration();
                elapsed = 0;
                attemptCount++;
            }
            break;

        // With only two rows, both key groups just flip confirmed.
        case 6: // '\006'
            if ((i & 1) == 1 || (i & 0x40000) == 0x40000)
            {
                confirmed = !confirmed;
                break;
            }
            if ((i & 2) == 2 || (i & 0x1000000) == 0x1000000)
            {
                confirmed = !confirmed;
                break;
            }
            // With confirmed set, select only advances; otherwise registration is reset and fonts
            // and menu groups are rebuilt before nextTurn.
            if ((i & 0x200000) == 0x200000 || (i & 0x100) == 256 || (i & 0x80) == 128)
            {
                if (confirmed)
                {
                    nextTurn();
                    break;
                }
                if (!confirmed)
                {
                    resetRegistration();
                    buildFonts();
                    buildMenuGroups();
                    nextTurn();
                }
            }
            break;

        case 7: // '\007'
            if ((i & 1) == 1 || (i & 0x40000) == 0x40000)
            {
                confirmed = !confirmed;
                break;
            }
            if ((i & 2) == 2 || (i & 0x1000000) == 0x1000000)
            {
                confirmed = !confirmed;
                break;
            }
            // With confirmed set, select goes back to name entry; otherwise registration is reset
            // and nextTurn runs.
            if ((i & 0x200000) == 0x200000 || (i & 0x100) == 256 || (i & 0x80) == 128)
            {
                if (confirmed)
                {
                    inputState = 1;
                    break;
                }
                if (!confirmed)
                {
                    resetRegistration();
                    nextTurn();
                }
            }
            break;
        }
    }
}
