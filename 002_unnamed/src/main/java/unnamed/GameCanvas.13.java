package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends Canvas implements Runnable {

    volatile int pendingAction;

    volatile int pendingState;

    static Graphics graphics;

    protected int[] layout;

    protected Image[] images;

    protected byte[][] rawData;

    protected Image[] images2;

    protected int flags;

    protected String statusText;

    private int[] markerAngles;
    private int auxValue;
    private int screenWidth;
    private int screenHeight;
    private Actor smallFont;
    private Actor largeFont;
    private int finalTime;
    private int loadingTextIndex;
    private int radarObjectCount;
    private int[] radarObjects;
    private int radarBlinkTimer;
    private int[] radarStates;
    private int raceStartTime;
    private boolean[] checkpointPassed;
    private int finishState;
    private int[] checkpointTimes;
    private Actor optionsMenu;
    private Actor animHead;
    private Actor helpMenu;
    private String[] texts;
    private Actor gameMode;
    private Actor actorHead;
    private Actor introScreen;
    private int contentTop;
    private int loadPhase;
    private boolean renderRequested;
    private int spinAngle;
    private int spinSpeed;
    private int cameraYaw;
    private int cameraPitch;
    private int cameraZoom;
    private Actor backMenu;
    private Actor currentScreen;
    private Mesh mapMesh;
    private Mesh[] markerMeshes;
    private Mesh[] selectedMarkerMeshes;
    private Mesh previewMesh;
    private Mesh previewOverlayMesh;
    private byte gameMode2;
    private boolean busy2;
    private int previewRotation;
    private int pendingAction3;
    private Image2D[] previewImages;
    private int[] itemBackgrounds;
    private int[] itemOverlays;
    private int[] mapElements;
    private int refreshCounter;

    public Graphics3D graphics3D;

    int bottomMargin;

    Transform cameraTransform;

    byte[] dataBuffer;

    int recordA;

    Actor activeNode;

    int clipWidth;

    CompositingMode blendMode;

    int gameState;

    int clock;

    byte[] auxData;

    int gridOffset;

    int loadIndex;

    int fogLevel;

    Actor[] cars;

    int carCount;

    /**
     * Draws the race timer and the checkpoint progress bars.
     */
    private void drawTimer(boolean countUp) {
        // Each layout entry packs an element size as width in the high 16 bits and height in the
        // low 16 bits; both halves are read as signed shorts.
        short iconHeight = (short) (layout[37] & 0xffff);
        short iconWidth = (short) (layout[37] >> 16);
        int textX = (8 + ((iconWidth - 54 - 6) >> 1));
        int textY = (8 + ((iconHeight >> 1) + 2));
        // When counting down, the clock minus the 15100 offset gives the race time unless a final
        // time was frozen; counting up yields a non-positive value that the clamps below turn into
        // 00:00:00.
        int timeMs = !countUp ? ((finalTime > 0) ? finalTime : (clock - 15100))
                : (clock <= 15100) ? -15100 : (0 - clock);
        // The displayed fraction is hundredths, not milliseconds: 83456 ms gives 1 minute, 23
        // seconds and 45 hundredths.
        int milliSecs = (timeMs / 10) % 100;
        int secs = (timeMs / 1000) % 60;
        int mins = timeMs / 60000;
        // Negative times give negative parts under Java's truncating division and remainder, so
        // each part is clamped to zero on its own.
        if (mins < 0)
            mins = 0;
        if (secs < 0)
            secs = 0;
        if (milliSecs < 0)
            milliSecs = 0;
        drawElement(36, 8, 8);
        drawElement(60, 8, (8 + iconHeight));
        StringBuffer stringbuffer = new StringBuffer();
        // Pads to two digits; minutes of 100 or more simply print three digits and push into the
        // separator at textX + 18.
        if (mins < 10)
            stringbuffer.append('0');
        stringbuffer.append(mins);
        String text = stringbuffer.toString();
        largeFont.drawText(text, 0, text.length(), textX, textY, 4);
        stringbuffer.setLength(0);
        stringbuffer.append(texts[332]);
        text = stringbuffer.toString();
        largeFont.drawText(text, 0, text.length(), textX + 18, textY, 4);
        stringbuffer.setLength(0);
        if (secs < 10)
            stringbuffer.append('0');
        stringbuffer.append(secs);
        text = stringbuffer.toString();
        largeFont.drawText(text, 0, text.length(), textX + 18 + 3, textY, 4);
        stringbuffer.setLength(0);
        stringbuffer.append(texts[333]);
        text = stringbuffer.toString();
        largeFont.drawText(text, 0, text.length(), textX + 36 + 3, textY, 4);
        stringbuffer.setLength(0);
        if (milliSecs < 10) {
            stringbuffer.append('0');
        }
        stringbuffer.append(milliSecs);
        text = stringbuffer.toString();
        largeFont.drawText(text, 0, text.length(), textX + 36 + 6, textY, 4);
        statusText = "";
        short barsWidth = (short) (layout[61] >> 16);
        short barHeight = (short) (layout[61] & 0xffff);
        barsWidth -= 6;
        int barY = 8 + iconHeight + 3;
        barHeight -= 6;
        // The bar area is split into four segments with a 1-pixel gap; a 63-pixel area minus 6
        // padding gives 57, so each segment is (57 - 3) / 4 = 13 pixels wide.
        int segmentWidth = (barsWidth - 3) / 4;
        // Past the third checkpoint the segment ends at the car's end time minus 8 rather than at
        // a stored checkpoint time; a zero checkpoint time is treated the same way below.
        int mainTimer = cars[0].checkpoint < 3 ? (checkpointTimes[cars[0].checkpoint]) : (cars[0].endTime - 8);
        int carTimer = cars[0].elapsedTime;
        int segmentDuration = 0;
        int segmentElapsed = 0;
        if (cars[0].checkpoint > 0) {
            mainTimer = mainTimer == 0 ? (cars[0].endTime - 8)
                    : (mainTimer);
            segmentDuration = (mainTimer - checkpointTimes[cars[0].checkpoint - 1]);
            segmentElapsed = (carTimer - checkpointTimes[cars[0].checkpoint - 1]);
            // Keeps the current segment's bar from being drawn with zero or negative width right
            // after a checkpoint is crossed.
            if (segmentElapsed < 1)
                segmentElapsed = 1;
        } else {
            segmentDuration = (mainTimer - raceStartTime);
            segmentElapsed = (carTimer - raceStartTime);
        }
        int segmentStep = segmentWidth + 1;
        fillBox(11, barY, segmentWidth, barHeight, 0);
        fillBox(11 + segmentStep, barY, segmentWidth, barHeight, 0);
        fillBox(11 + segmentStep * 2, barY, segmentWidth, barHeight, 0);
        fillBox(11 + segmentStep * 3, barY, segmentWidth, barHeight, 0);
        // The progress bar width is the elapsed share of the current segment; a zero segment
        // duration makes the float ratio infinite or NaN before the int cast.
        fillBox(11 + segmentStep * cars[0].checkpoint, barY,
                (int) (segmentWidth * ((float) segmentElapsed / (float) segmentDuration)), barHeight, 0xffffff);
        // Completed segments are recoloured over the progress fill: green when the checkpoint was
        // passed in time, red otherwise.
        for (int index = 0; index < cars[0].checkpoint; index++) {
            if (!checkpointPassed[index]) {
                fillBox(11 + segmentStep * index, barY, segmentWidth, barHeight, 0xff0000);
            } else {
                fillBox(11 + segmentStep * index, barY, segmentWidth, barHeight, 65280);
            }
        }
        // In state 4 the last segment shows the finish outcome, green only when finishState is 1.
        if (gameState == 4) {
            if (1 != finishState) {
                fillBox(11 + segmentStep * 3, barY, segmentWidth, barHeight, 0xff0000);
            } else {
                fillBox(11 + segmentStep * 3, barY, segmentWidth, barHeight, 65280);
            }
        }
    }

    /**
     * Draw radar.
     */
    private void drawRadar() {
        // Nothing is drawn while the player's car is active but not yet revealed.
        if (cars[0].active && !cars[0].revealed) {
            return;
        }
        final short iconHeight = (short) (layout[77] & 0xffff);
        final short iconWidth = (short) (layout[77] >> 16);
        final int xCenter = (screenWidth >> 1) - (iconWidth >> 1);
        final int y2 = (8 + (short) (layout[57] & 0xffff));
        // Scales squared distance into half the screen width; a screen narrower than 2 pixels
        // would divide by zero here, and wider than 4096 pixels makes rangeDiv zero.
        final int rangeDiv = 2048 / (screenWidth >> 1);
        // The blink cycle is 400 units long; objects that are moving away are visible for the
        // first 300 of it.
        if (radarBlinkTimer > 400) {
            radarBlinkTimer = 0;
        }
        for (int index = radarObjectCount - 1; index > -1; index--) {
            // radarObjects holds triples of x, y and a flag word whose bits above 8 give the team;
            // radarStates uses the same three slots per object as mode, closest distance and
            // in-range flag.
            int base = index * 3;
            int distIndex = base + 1;
            int flagIndex = distIndex + 1;
            int objX = radarObjects[base];
            int objY = radarObjects[distIndex];
            int objTeam = radarObjects[flagIndex] >> 8;
            // Coordinates are shifted right by 8 before squaring so the squared distance stays
            // within int range.
            int dist = ((objX - cars[0].posX) >> 8) * ((objX - cars[0].posX) >> 8)
                    + ((objY - cars[0].posY) >> 8) * ((objY - cars[0].posY) >> 8);
            if (dist < 2048) {
                int element = -1;
                if (dist < radarStates[distIndex])
                    radarStates[distIndex] = dist;
                // On first entering range the object is marked approaching and its closest
                // distance reset high; once the distance grows past the recorded minimum it
                // switches to mode 2, drawn as behind.
                if (0 == radarStates[flagIndex]) {
                    radarStates[base] = 1;
                    radarStates[distIndex] = 500000000;
                } else if (dist > radarStates[distIndex])
                    radarStates[base] = 2;
                radarStates[flagIndex] = 1;
                // Negative teams use the same sprite as the positive value but are drawn mirrored
                // on the right side.
                switch (Math.abs(objTeam)) {
                    case 0:
                        element = 76;
                        break;
                    case 1:
                        element = 2;
                        break;
                    case 2:
                        element = 6;
                        break;
                    case 3:
                        element = 10;
                        break;
                    case 4:
                        element = 14;
                }
                if (element != -1) {
                    // Team 0 is drawn one icon height lower than the other teams.
                    final short yOfs = objTeam != 0 ? ((short) (0))
                            : iconHeight;
                    if (radarStates[base] != 2) {
                        if (objTeam < 0) {
                            // on the right
                            drawSprite(element, iconWidth + xCenter
                                    + dist / rangeDiv, y2 + yOfs);
                        } else if (objTeam > 0) {
                            // on the left
                            drawElement(element, xCenter
                                    - dist / rangeDiv, y2 + yOfs);
                        } else {
                            // center X
                            drawElement(element, xCenter, y2 + yOfs);
                        }
                    } else if (radarBlinkTimer < 300) {
                        // Objects behind are pinned to the edge of the radar icon instead of being
                        // placed by distance.
                        if (objTeam < 0) {
                            // behind on the right
                            drawSprite(element, xCenter + iconWidth, y2
                                    + yOfs);
                        } else {
                            // behind on the left
                            drawElement(element, xCenter, y2 + yOfs);
                        }
                    }
                }
            } else
                radarStates[flagIndex] = 0;
        }
    }

    /**
     * Draws the loading screen with its progress bar.
     */
     private void drawTitle() {
        setClipRegion(0, 0, screenWidth, screenHeight);
        fillBox(0, 0, screenWidth, screenHeight, 0);
        // Centres the header element inside the 84 by 53 box that paintScreen outlines with frame
        // lines.
        drawElement(270, 84 - (short) (layout[271] >> 16) >> 1, 53 - (short) (layout[271] & 0xffff) >> 1);
        int textY = (screenHeight >> 1) - 40;
        smallFont.setColorRgb(255, 255, 255);
        // The bar spans 205/256 of the screen width, about 80 percent, with a 4-pixel frame
        // margin.
        int frameWidth = (screenWidth * 205 >> 8) + 4;
        int barY = screenHeight - 16;
        int frameX = screenWidth - frameWidth >> 1;
        int barX = frameX + 1 + 1;
        int barWidth = screenWidth * 205 >> 8;
        int innerY = barY + 1 + 1;
        // Text 316 alone is drawn with the extra trailing argument 274.
        if (316 == loadingTextIndex) {
            smallFont.drawTextBox(texts[loadingTextIndex],
                    0,
                    texts[loadingTextIndex].length(),
                    screenWidth - 40,
                    screenWidth >> 1,
                    textY,
                    1,
                    0,
                    -1,
                    -1,
                    274);
        } else {
            smallFont.drawTextBox(texts[loadingTextIndex],
                    0,
                    texts[loadingTextIndex].length(),
                    screenWidth - 40,
                    screenWidth >> 1,
                    textY,
                    1,
                    0,
                    -1,
                    -1);
        }
        smallFont.drawText(
                texts[97],
                0,
                texts[97].length(),
                screenWidth >> 1,
                barY - smallFont.getHeight(),
                1);
        strokeRect(frameX, barY, frameWidth, 8, 16777215);
        // Progress is pendingState sevenths plus pendingAction within the current step; 28672 is 7
        // * 4096, so a pendingAction of 4096 adds one more seventh.
        int progress = Math.max(0, pendingAction);
        strokeRect(barX, innerY, pendingState * barWidth / 7
                + progress * barWidth / 28672, 4, 16777215);
        fillBox(barX, innerY, pendingState * barWidth / 7 + progress
                * barWidth / 28672, 4, 16777215);
        // A negative pendingState counts up by one per drawn frame until it reaches zero.
        if (pendingState < 0) {
            pendingState++;
        }
    }

    /**
     * Draws the help text, or the carousel of item previews in 3D.
     */
    private void renderPreview() {
        // The help screen shows a fixed picture and text instead of the 3D carousel.
        if (currentScreen == helpMenu) {
            int y = (screenHeight >> 1) - 40;
            drawElement(230, screenWidth - (short) (layout[231] >> 16) >> 1,
                    y);
            y += (short) (layout[231] & 0xffff) + smallFont.getHeight();
            smallFont.drawTextBox(texts[144],
                    0,
                    texts[144].length(),
                    screenWidth - 20,
                    screenWidth >> 1,
                    y,
                    1,
                    0,
                    -1,
                    -1);
        } else if (gameMode2 != 4 && currentScreen == backMenu
                && previewMesh != null && !busy2
                && loadPhase == 3) {
            setClipRegion(0, 0, screenWidth, screenHeight);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            setFieldOfView(70.0F);
            try {
                int ring = 2;
                beginRender();
                Transform transform = new Transform();
                cameraTransform.setIdentity();
                // Rings are drawn from the outermost inward so nearer items are painted last; ring
                // 0 is the centre slot 2 and would otherwise be drawn twice.
                for (; ring >= 0; ring--) {
                    for (int side = 0; side < 2; side++) {
                        int itemIndex = currentScreen.selectedIndex;
                        int slot = (side != 1) ? (-ring) : ring;
                        slot += 2;
                        // While sliding, the second pass of ring 0 draws the item entering from
                        // off-screen, slot -1 for positive pendingAction3 or slot 5 for negative;
                        // with no slide it is skipped.
                        if (side == 1 && ring == 0) {
                            if (pendingAction3 <= 0) {
                                if (pendingAction3 >= 0) {
                                    continue;
                                }
                                slot = 5;
                            } else
                                slot = -1;
                        }
                        // Walks from the selected item to the item for this slot, skipping
                        // inactive items and wrapping around; if no item is active these loops
                        // never end.
                        int steps = slot - 2;
                        // step to the nearest active item in either direction
                        for (/**/; steps < 0; steps++) {
                            do
                                itemIndex = (itemIndex + currentScreen.itemCount - 1)
                                        % currentScreen.itemCount;
                            while (!currentScreen.items[itemIndex].active);
                        }
                        for (/**/; steps > 0; steps--) {
                            do
                                itemIndex = (itemIndex + 1) % currentScreen.itemCount;
                            while (!currentScreen.items[itemIndex].active);
                        }
                        int offsetX = 0;
                        transform.setIdentity();
                        int offsetZ = 0;
                        int offsetY = 0;
                        int angle = 0;
                        // pendingAction3 runs from -250 to 250, so each slot moves toward its
                        // neighbour's position and angle; at 250 slot 1 reaches slot 2's x of 0
                        // and angle of 5.
                        switch (slot) {
                            case 0:
                                offsetX = (-2000 + ((pendingAction3 >= 0) ? (pendingAction3
                                        * 1000 / 250)
                                        : 0));
                                offsetY = 312 - (pendingAction3 << 6) / 250;
                                offsetZ = -4480 - pendingAction3 * -640 / 250;
                                angle = -35 + pendingAction3 * 20 / 250;
                                break;
                            case 1:
                                offsetX = -1000 + pendingAction3 * 1000 / 250;
                                angle = -15 + pendingAction3 * 20 / 250;
                                offsetZ = -3840 - pendingAction3 * -640 / 250;
                                offsetY = 248 - (pendingAction3 << 6) / 250;
                                break;
                            case -1:
                                offsetX = -2000;
                                offsetY = 376 - (pendingAction3 << 6) / 250;
                                offsetZ = -5120 - pendingAction3 * -640 / 250;
                                angle = -55 + pendingAction3 * 20 / 250;
                                break;
                            case 5:
                                offsetX = 2000;
                                offsetY = 376 + (pendingAction3 << 6) / 250;
                                offsetZ = -5120 + pendingAction3 * -640 / 250;
                                angle = 55 + pendingAction3 * 20 / 250;
                                break;
                            case 4:
                                offsetX = (2000 + ((pendingAction3 > 0 ? (0)
                                        : (pendingAction3 * 1000) / 250)));
                                offsetY = 312 + (pendingAction3 << 6) / 250;
                                offsetZ = -4480 + pendingAction3 * -640 / 250;
                                angle = 35 + pendingAction3 * 20 / 250;
                                break;
                            case 3:
                                offsetX = 1000 + pendingAction3 * 1000 / 250;
                                angle = 15 + pendingAction3 * 20 / 250;
                                offsetZ = -3840 + pendingAction3 * -640 / 250;
                                offsetY = 248 + (pendingAction3 << 6) / 250;
                                break;
                            case 2:
                                offsetX = 0 + pendingAction3 * 1000 / 250;
                                angle = 0 + pendingAction3 * 15 / 250;
                                offsetZ = -3200 + (Math.abs(pendingAction3) * -640 / 250);
                                offsetY = 184 + (Math.abs(pendingAction3) << 6) / 250;
                        }
                        // 0.00390625 is 1/256, turning fixed-point units into world units; offsets
                        // also depend on the screen height.
                        transform.postTranslate(
                                (offsetX * 0.00390625F), ((offsetY + (screenHeight << 1)) * (0.00390625F)),
                                (float) ((offsetZ - screenHeight) * 0.99) * 0.00390625F);
                        // Degrees are turned into a 24-bit angle and 2.1457673E-5 converts that
                        // back to degrees, so angles use the same fixed-point scale as the camera
                        // values.
                        transform.postRotate(
                                (int) ((angle << 24) / 360.0F) * 2.1457673E-5F, (0.0F), (1.0F), (0.0F));
                        // An item without a preview image is drawn with whatever texture the
                        // previous item left on the mesh.
                        if (null != previewImages[itemIndex]) {
                            Image2D image = previewImages[itemIndex];
                            previewMesh.getAppearance(0).getTexture(0).setImage(image);
                        }
                        graphics3D.render(previewMesh, transform);
                    }
                }
                // The overlay is only drawn when the carousel is at rest, spinning by
                // previewRotation on top of the centre item's transform.
                if (0 == pendingAction3) {
                    transform.postRotate(
                            ((previewRotation & 16777215) * (2.1457673E-5F)),
                            (0.0F), (1.0F), (0.0F));
                    graphics3D.render(previewOverlayMesh, transform);
                }
            } finally {
                // The render target is released even if rendering throws, so the 2D graphics stay
                // usable.
                graphics3D.releaseTarget();
            }
        }
    }

    /**
     * Draws the menu screen: the 3D map, frame lines, headers and the current item.
     */
    private void paintScreen(int clipHeight) {
        setClipRegion(0, 0, screenWidth, clipHeight);
        fillBox(0, 0, screenWidth, screenHeight, 0);
        if (currentScreen != null) {
            if (8 == currentScreen.type && !busy2
                    && gameMode2 != 4 && gameMode2 != 5 && mapMesh != null) {
                setFieldOfView(60.0F);
                int headerHeight = (short) (layout[271] & 0xffff);
                // The 3D map fills the space between the header and the bottom 30 pixels.
                int viewHeight = screenHeight - headerHeight - 30;
                setClipRegion(0, 0, screenWidth, screenHeight);
                graphics.setClip(0, headerHeight, screenWidth, viewHeight);
                Transform transform = new Transform();
                transform.setIdentity();
                transform.postTranslate(0.0F,
                        0.0F, -cameraZoom * 0.00390625F);
                transform.postRotate(
                        cameraPitch * (2.1457673E-5F), (1.0F),
                        (0.0F), (0.0F));
                transform.postRotate(-cameraYaw * 2.1457673E-5F, 0.0F,
                        1.0F, 0.0F);
                cameraTransform.setIdentity();
                try {
                    // The map and the markers are each rendered in their own bind and release
                    // pair.
                    beginRender();
                    graphics3D.render(mapMesh, transform);
                } finally {
                    graphics3D.releaseTarget();
                }
                try {
                    beginRender();
                    for (int marker = 0; marker < carCount; marker++) {
                        transform.setIdentity();
                        transform.postTranslate(0.0F, 0.0F,
                                -cameraZoom * 0.00390625F);
                        transform.postRotate(cameraPitch * 2.1457673E-5F,
                                1.0F, 0.0F, 0.0F);
                        transform.postRotate(-cameraYaw * 2.1457673E-5F,
                                0.0F, 1.0F, 0.0F);
                        // Each marker uses two angles from markerAngles: yaw at index 2n and pitch
                        // at 2n + 1.
                        transform.postRotate(markerAngles[(marker << 1)]
                                * 2.1457673E-5F, 0.0F, 1.0F, 0.0F);
                        transform.postRotate(-markerAngles[(marker << 1) + 1]
                                * 2.1457673E-5F, 1.0F, 0.0F, 0.0F);
                        // Markers grow with zoom; integer division happens before the float scale,
                        // so a zoom of 1500 gives 128 * 2000 / 1000 = 256, then 1.0.
                        float scale = (128 * (2 * cameraZoom - 1000)) / 1000 * 0.00390625F;
                        int zoom = cameraZoom;
                        transform.postScale(scale, scale, 1.0F);
                        int scaleFactor = (128 * (2 * cameraZoom - 1000)) / 1000;
                        if (marker == currentScreen.selectedIndex) {
                            renderMesh(selectedMarkerMeshes[0], transform);
                        } else {
                            renderMesh(markerMeshes[0], transform);
                        }
                    }
                } finally {
                    graphics3D.releaseTarget();
                }
                // Blacks out the lower half below the map so the footer graphics draw over a clean
                // area.
                fillBox(-1, (screenHeight >> 1) + 8, screenWidth + 2, screenHeight,
                        0);
            }
            if (!busy2
                    || (currentScreen != introScreen && currentScreen != backMenu)) {
                fillBox(-1, -1, screenWidth + 2, 54, 0);
                fillBox(84, -1, 1, 54, 4210752);
                fillBox(-1, 53, screenWidth + 2, 1, 4210752);
                drawElement(270, 84 - (short) (layout[271] >> 16) >> 1, 53 - (short) (layout[271] & 0xffff) >> 1);
            }
            if (!busy2
                    || (currentScreen == introScreen || (busy2 && (currentScreen == backMenu)))) {
                fillBox(-1, screenHeight - 60, screenWidth + 2, 60,
                        0);
                fillBox(-1, screenHeight - 60, screenWidth + 2, 1,
                        4210752);
                fillBox(43, screenHeight - 60, 1, 39, 4210752);
            }
            fillBox(-1, screenHeight - 21, screenWidth + 2, 1, 4210752);
            fillBox(21, screenHeight - 21, 1, 21, 4210752);
            fillBox(screenWidth - 21, screenHeight - 21, 1, 21, 4210752);
            if ((currentScreen == optionsMenu || currentScreen == animHead || currentScreen == gameMode || currentScreen == actorHead)
                    && !busy2 && gameMode2 != 4 && gameMode2 != 5
                    && gameMode2 != 6) {
                // Bit 8 of flags controls whether element 246 is drawn above text 150.
                if (1 == (flags >> 8 & 1))
                    drawElement(246, screenWidth - (short) (layout[247] >> 16)
                            >> 1, (screenHeight >> 1) + 30);
                smallFont.setColor(4210752);
                smallFont.drawText(
                        texts[150],
                        0,
                        texts[150].length(),
                        screenWidth >> 1,
                        (screenHeight >> 1) + 30 - 2 + (short) (layout[247] & 0xffff),
                        1);
            }
            if (8 == currentScreen.type && busy2) {
                // contentTop is set to just below the map element, using its height from the
                // following layout entry.
                contentTop = 54 + (short) (layout[(mapElements[currentScreen.selectedIndex]) + 1] & 0xffff);
                drawElement(mapElements[currentScreen.selectedIndex], 0, 54);
                drawIcon(currentScreen.selectedIndex, 7, 54);
            }
            if (7 == currentScreen.type && busy2) {
                drawElement(itemBackgrounds[currentScreen.selectedIndex], 0, 54);
                contentTop = 54 + (short) (layout[(itemBackgrounds[currentScreen.selectedIndex]) + 1] & 0xffff);
                drawElement(itemOverlays[currentScreen.selectedIndex], 0, 54);
            }
            setClipRegion(0, 0, screenWidth, screenHeight);
            refreshCounter = 20;
            if (2 == currentScreen.type
                    || 1 == currentScreen.type
                    || 7 == currentScreen.type
                    || 9 == currentScreen.type) {
                if (gameMode2 != 4 && !busy2) {
                    if (1 == currentScreen.type) {
                        spinAngle += spinSpeed << 5;
                    }
                    // Types 1 and 2 hand over to renderScene and return early, skipping the rest
                    // of this method.
                    if (7 != currentScreen.type && 9 != currentScreen.type) {
                        renderRequested = true;
                        renderScene();
                        return;
                    }
                    smallFont.setColor(16777215);
                    int x = (screenWidth - (short) (layout[161] >> 16) >> 1);
                    int y = (screenHeight >> 1) + 8
                            - (short) (layout[161] & 0xffff);
                    // Keeps the element below the 54-pixel header band.
                    if (y <= 53)
                        y = 54;
                    drawElement(160, x, y);
                    if (9 != currentScreen.type
                            || 0 == currentScreen.selectedIndex) {
                        setFieldOfView(70.0F);
                        int screenType = currentScreen.type;
                        renderScene();
                    }
                }
            }
        }
    }

}
