package unnamed;

public final class Actor {

    public static final byte[] m3gSignature;

    public static final byte[] attributeTable;

    public static int[] itemIds;

    public static String appName = "";

    public int colliderRadius;
    public GameCanvas game;
    public short firstEdgeNode;
    public byte[][] animData;
    public int coinCount2;
    public short difficulty;
    public char[] textChars;
    public int offset;
    public short[] trackPoints;
    public int energy;
    public char[] chars;
    public short[] neighborIndices;
    public int[] buffer;
    public Actor[] children3;
    public int currentFrame;
    public int heading2;
    public Actor[] faceNodes;
    public int componentCount;
    public int posX2;
    public int posY2;
    public int[] sectorTimes;
    public int activeFace;
    public float[][] matrices;
    public int[][] costTable;
    public int velX;
    public char[][][] cellBuf;
    public int[] caps;
    public char[][] labels2;
    public int angleScale;
    public int dirtyFlag;
    public int colorGreen;

    public void findPath(int startX, int startY, Actor car) {
        car.velX = unscaleDownAlt(car.velX);
        car.heading2 = unscaleDown(car.heading2);
        int testX = unscaleDownAlt(startX);
        int testY = unscaleDown(startY);

        int lastOutside = -1;
        short startNode = car.firstEdgeNode;
        int iteration = 0;

        while (iteration <= 6 && car.firstEdgeNode != -1) {
            Actor node = faceNodes[car.firstEdgeNode];

            // Check each triangle edge to see if we crossed any of them
            int edgeIndex;
            for (edgeIndex = 0; edgeIndex < 3; edgeIndex++) {
                int nextEdge = edgeIndex < 2 ? edgeIndex + 1 : 0;
                Actor nodeA;
                Actor nodeB;
                boolean invert = false;

                // A negative vertex index marks a reversed edge
                if (node.trackPoints[edgeIndex] >= 0) {
                    nodeA = children3[node.trackPoints[edgeIndex] & 0x7FFF];
                    nodeB = children3[node.trackPoints[nextEdge] & 0x7FFF];
                } else {
                    invert = true;
                    nodeA = children3[node.trackPoints[nextEdge] & 0x7FFF];
                    nodeB = children3[node.trackPoints[edgeIndex] & 0x7FFF];
                }

                // Cross product: which side of the edge is our test point on?
                long cross = (testX - ((long) nodeA.colliderRadius << 8)) * ((long) (nodeB.coinCount2 - nodeA.coinCount2) << 8)
                           + (testY - ((long) nodeA.coinCount2 << 8)) * ((long) (nodeA.colliderRadius - nodeB.colliderRadius) << 8);

                if (invert ? cross > 0 : cross <= 0) {
                    continue;
                }

                // Test if the movement from the car to the point crosses this edge
                int rayDy = testY - car.heading2;
                int rayDx = car.velX - testX;
                long rayCross0 = (long) ((nodeA.colliderRadius << 8) - car.velX) * rayDy
                               + (long) ((nodeA.coinCount2 << 8) - car.heading2) * rayDx;
                long rayCross1 = (long) ((nodeB.colliderRadius << 8) - car.velX) * rayDy
                               + (long) ((nodeB.coinCount2 << 8) - car.heading2) * rayDx;
                long endCross = (car.velX - ((long) nodeA.colliderRadius << 8)) * ((long) (nodeB.coinCount2 - nodeA.coinCount2) << 8)
                              + (car.heading2 - ((long) nodeA.coinCount2 << 8)) * ((long) (nodeA.colliderRadius - nodeB.colliderRadius) << 8);

                // Did the ray cross this edge?
                boolean crossed = invert
                    ? (rayCross0 <= 0 && rayCross1 > 0) || endCross <= 0
                    : (rayCross0 > 0 && rayCross1 <= 0) || endCross > 0;

                if (!crossed) {
                    continue;
                }

                // Moving to neighbor triangle?
                short neighbor = node.neighborIndices[edgeIndex];
                if (neighbor >= 0 && (faceNodes[neighbor].firstEdgeNode & activeFace) != 0) {
                    lastOutside = -1;
                    startNode = car.firstEdgeNode;
                    car.firstEdgeNode = neighbor;
                    break;
                }

                // Edge collision - the same edge again is skipped
                if (lastOutside == edgeIndex && startNode == car.firstEdgeNode) {
                    lastOutside = edgeIndex;
                    continue;
                }

                // A second edge was hit: fall back to the car's own position
                if (lastOutside != -1 && startNode == car.firstEdgeNode) {
                    edgeIndex = 3;
                    testX = car.velX;
                    testY = car.heading2;
                    break;
                }

                // Push the point back across the edge along its normal
                long edgeDx = (long) (nodeB.colliderRadius - nodeA.colliderRadius) << 8;
                long edgeDy = (long) (nodeB.coinCount2 - nodeA.coinCount2) << 8;
                long projection = ((edgeDy * (testX - (nodeA.colliderRadius << 8))
                                 - edgeDx * (testY - (nodeA.coinCount2 << 8))) * 5);
                long edgeLen2 = (edgeDy * edgeDy + edgeDx * edgeDx) * 4;

                if (edgeLen2 != 0) {
                    testX -= (int) (edgeDy * projection / edgeLen2);
                    testY += (int) (edgeDx * projection / edgeLen2);
                }

                lastOutside = edgeIndex;
                break;
            }

            // No edge left to cross: store the position in the current triangle
            if (edgeIndex == 3) {
                if (car.firstEdgeNode >= 0) {
                    car.difficulty = node.firstEdgeNode;
                    car.velX = scaleUp(testX);
                    car.heading2 = scaleDown(testY);
                    car.colorGreen = scaleByExp(interpolateHeight(car.firstEdgeNode, testX, testY));
                    Actor resultNode = faceNodes[car.firstEdgeNode];
                    car.currentFrame = resultNode.heading2;
                    car.activeFace = resultNode.currentFrame;
                }
                return;
            }
            iteration++;
        }

        // Fallback: find which triangle contains the final point
        findContainingNode(testX, testY, car);
    }

    private void findContainingNode(int startX, int startY, Actor outNode) {
        if (heading2 < 1) {
            return;
        }

        outNode.firstEdgeNode = -1;
        for (int i = 0; i < heading2; i++) {
            Actor node = faceNodes[i];
            boolean inside = true;

            for (int edgeIdx = 0; edgeIdx < 3; edgeIdx++) {
                int nextIdx = edgeIdx < 2 ? edgeIdx + 1 : 0;
                Actor nodeA;
                Actor nodeB;
                boolean invert = false;

                if (node.trackPoints[edgeIdx] >= 0) {
                    nodeA = children3[node.trackPoints[edgeIdx] & 0x7FFF];
                    nodeB = children3[node.trackPoints[nextIdx] & 0x7FFF];
                } else {
                    invert = true;
                    nodeA = children3[node.trackPoints[nextIdx] & 0x7FFF];
                    nodeB = children3[node.trackPoints[edgeIdx] & 0x7FFF];
                }

                long cross = (startX - ((long) nodeA.colliderRadius << 8)) * ((long) (nodeB.coinCount2 - nodeA.coinCount2) << 8)
                           + (startY - ((long) nodeA.coinCount2 << 8)) * ((long) (nodeA.colliderRadius - nodeB.colliderRadius) << 8);

                if (invert ? cross <= 0 : cross > 0) {
                    inside = false;
                    break;
                }
            }

            if (inside) {
                outNode.firstEdgeNode = (short) i;
                outNode.velX = scaleUp(startX);
                outNode.heading2 = scaleDown(startY);
                outNode.colorGreen = scaleByExp(interpolateHeight(i, startX, startY));
                Actor foundNode = faceNodes[outNode.firstEdgeNode];
                outNode.currentFrame = foundNode.heading2;
                outNode.activeFace = foundNode.currentFrame;
                break;
            }
        }
    }

    public void resetTimeTable(int courseIndex) {
        // Default entry names as character codes, each ended by -1
        final int[][] timeTemplates = {
            {65, 67, 69, -1},
            {66, 76, 65, 90, 69, -1},
            {68, 65, 83, 72, -1},
            {70, 76, 65, 83, 72, -1},
            {74, 69, 84, -1},
            {78, 79, 86, 65, -1},
            {82, 65, 67, 69, 82, -1},
            {82, 79, 67, 75, 69, 84, -1},
            {83, 80, 69, 69, 68, -1},
            {84, 85, 82, 66, 79, -1},
            {90, 79, 79, 77, -1}
        };

        int alreadyUsed = 0;
        for (int entry = 0; entry < 5; entry++) {
            int regenCount = 0;
            this.costTable[courseIndex][entry] = 59999998;
            boolean needRegen = true;

            while (needRegen) {
                int templateIndex = this.game.nextRandom() & 15;
                if (templateIndex > 10) {
                    templateIndex = 10;
                }
                // Prefer an unused name, but give up after a few tries
                if ((alreadyUsed & 1 << templateIndex) != 0 && regenCount <= 10) {
                    regenCount++;
                    continue;
                }

                alreadyUsed |= 1 << templateIndex;
                needRegen = false;

                for (int c = 0; (timeTemplates[templateIndex])[c] != -1; c++) {
                    this.cellBuf[courseIndex][entry][c] = (char) (timeTemplates[templateIndex])[c];
                }
            }
        }
    }

    public int addTimeRecord(int courseIndex, int frameTime, String playerName) {
        for (int i = 0; i < 5; i++) {
            if (frameTime < this.costTable[courseIndex][i]) {
                for (int j = 4; j > i; j--) {
                    this.costTable[courseIndex][j] = this.costTable[courseIndex][j - 1];
                    for (int c = 0; c < 9; c++) {
                        this.cellBuf[courseIndex][j][c] = this.cellBuf[courseIndex][j - 1][c];
                    }
                }
                this.costTable[courseIndex][i] = frameTime;

                int nameLen = playerName.length();
                if (nameLen > 9) {
                    nameLen = 9;
                }

                for (int c = 0; c < 9; c++) {
                    this.cellBuf[courseIndex][i][c] = 0;
                }
                for (int c = 0; c < nameLen; c++) {
                    this.cellBuf[courseIndex][i][c] = playerName.charAt(c);
                }

                deleteProfileAndReset();
                return i;
            }
        }
        return -1;
    }

    public int addScoreRecord(int score, String playerName) {
        for (int i = 0; i < 5; i++) {
            if (score <= this.caps[i]) {
                continue;
            }

            for (int j = 4; j > i; j--) {
                this.caps[j] = this.caps[j - 1];
                for (int c = 0; c < 9; c++) {
                    this.labels2[j][c] = this.labels2[j - 1][c];
                }
            }

            this.caps[i] = score;
            for (int c = 0; c < 9; c++) {
                this.labels2[i][c] = 0;
            }
            for (int c = 0; c < playerName.length(); c++) {
                this.labels2[i][c] = playerName.charAt(c);
            }

            return i;
        }
        return -1;
    }

    public int measureText(String text, int start, int length) {
        int totalWidth = 0;
        int end = start + length;

        for (int i = start; i < end; i++) {
            if (text.charAt(i) != '\u0001') {
                int charIndex = 6 + (text.charAt(i) - 31) * 8 + 4;
                if (charIndex < this.coinCount2) {
                    totalWidth += this.chars[charIndex] + 1;
                }
            }
        }
        return totalWidth;
    }

    private int measureTextWithMarkers(String text, int start, int length, int markerFrame) {
        int end = start + length;
        int totalWidth = 0;

        for (int i = start; i < end; i++) {
            // "$0" stands for an inline sprite whose width is in the high half of its frame data
            if (text.charAt(i) == '$' && i < end - 1 && text.charAt(i + 1) == '0') {
                int markerWidth = (short) ((this.game.spriteData[markerFrame + 1] & 0xFFFF0000) >> 16);
                totalWidth += markerWidth;
                i++;
            } else {
                int charIndex = 6 + (text.charAt(i) - 31) * 8 + 4;
                if (charIndex < this.coinCount2) {
                    totalWidth += this.chars[charIndex] + 1;
                }
            }
        }

        return totalWidth;
    }

    public int countWrappedLines(String text, int start, int length, int maxWidth, int lineSpacing) {
        int end = start + length;
        this.componentCount = 0;
        int totalHeight = 0;
        int i = start;

        while (true) {
            while (i < end && text.charAt(i) == ' ') {
                i++;
            }
            if (i >= end) {
                return totalHeight;
            }

            int breakPos = GameCanvas.indexOfChar(text, i, end, ' ');

            while (breakPos < end - 1) {
                int nextBreak = GameCanvas.indexOfChar(text, breakPos + 1, end, ' ');
                int testWidth = measureText(text, i, nextBreak - i);
                if (testWidth > maxWidth) {
                    break;
                }
                breakPos = nextBreak;
            }

            int measuredWidth = measureText(text, i, breakPos - i);
            while (measuredWidth > maxWidth) {
                breakPos--;
                measuredWidth = measureText(text, i, breakPos - i);
            }

            if (this.componentCount < measuredWidth) {
                this.componentCount = measuredWidth;
            }

            i = breakPos;
            totalHeight += getAnimFrame() + lineSpacing;
        }
    }

    public int measureWrappedText(String text, int start, int length, int maxWidth, int x, int anchor, int lineSpacing) {
        int end = start + length;
        int maxLineWidth = 0;

        if ((anchor & 12) != 0) {
            countWrappedLines(text, start, length, maxWidth, lineSpacing);
        }

        int i = start;
        while (true) {
            while (i < end && (text.charAt(i) == ' ' || text.charAt(i) == '\u200b' || text.charAt(i) == '\u0082')) {
                i++;
            }
            if (i >= end) {
                break;
            }

            int lineStart = i;
            int breakPos = findLineBreak(text, lineStart, end);
            int currentWidth = 0;

            while (breakPos < end - 1) {
                int nextBreak = GameCanvas.indexOfChar(text, breakPos + 1, end, ' ');
                currentWidth = measureText(text, lineStart, nextBreak - lineStart);
                maxLineWidth = maxLineWidth > currentWidth ? maxLineWidth : currentWidth;

                if (currentWidth > maxWidth) {
                    break;
                }
                breakPos = nextBreak;
            }

            currentWidth = measureText(text, lineStart, breakPos - lineStart);
            while (currentWidth > maxWidth) {
                breakPos--;
                maxLineWidth = maxWidth;
                currentWidth = measureText(text, lineStart, breakPos - lineStart);
            }

            int lineEnd = breakPos;
            while (lineEnd >= lineStart && text.charAt(lineEnd - 1) == ' ') {
                lineEnd--;
            }

            if (lineStart >= lineEnd) {
                break;
            }

            getAnimFrame();
            i = breakPos;
        }

        if (maxLineWidth == 0) {
            return measureText(text, start, length);
        }
        return maxLineWidth;
    }

    public int countWrappedSentences(String text, int start, int length, int maxWidth, int x, int anchor, int lineSpacing) {
        int end = start + length;
        int lineCount = 0;

        if ((anchor & 12) != 0) {
            countWrappedLines(text, start, length, maxWidth, lineSpacing);
        }

        int i = start;
        while (true) {
            int lineStart = i;

            // A line may begin with one break marker, then spaces
            if (lineStart < end && (text.charAt(lineStart) == '\u0001' || text.charAt(lineStart) == '\n')) {
                lineStart++;
            }
            while (lineStart < end && text.charAt(lineStart) == ' ') {
                lineStart++;
            }

            if (lineStart >= end) {
                break;
            }

            int breakPos = findLineBreak(text, lineStart, end);
            if (breakPos + 1 < end && (text.charAt(breakPos + 1) == '!' || text.charAt(breakPos + 1) == '.' || text.charAt(breakPos + 1) == '?')) {
                breakPos = findLineBreak(text, breakPos + 1, end);
            }

            while (breakPos < end - 1 && text.charAt(breakPos) != '\u0001' && text.charAt(breakPos) != '\n') {
                int nextBreak = findLineBreak(text, breakPos + 1, end);
                if (nextBreak + 1 < end && (text.charAt(nextBreak + 1) == '!' || text.charAt(nextBreak + 1) == '.' || text.charAt(nextBreak + 1) == '?')) {
                    nextBreak = findLineBreak(text, nextBreak + 1, end);
                }

                int testWidth = measureText(text, lineStart, nextBreak - lineStart);
                if (testWidth > maxWidth) {
                    break;
                }
                breakPos = nextBreak;
            }

            int measuredWidth = measureText(text, lineStart, breakPos - lineStart);
            while (measuredWidth > maxWidth) {
                breakPos--;
                measuredWidth = measureText(text, lineStart, breakPos - lineStart);
            }

            // Trailing spaces are scanned, but the trimmed end is not needed for counting
            for (int lineEnd = breakPos; lineEnd >= lineStart && text.charAt(lineEnd - 1) == ' '; lineEnd--) {
            }

            lineCount++;
            getAnimFrame();
            i = breakPos;
        }

        return lineCount;
    }

    public void layoutWrappedSentences(String text, int start, int length, int maxWidth, int x, int y, int anchor, int lineSpacing, int firstVisibleLine, int lastVisibleLine, int markerFrame) {
        int end = start + length;
        int lineCount = 0;

        if ((anchor & 12) != 0) {
            int totalHeight = countWrappedLines(text, start, length, maxWidth, lineSpacing);

            if ((anchor & 4) != 0) {
                y -= totalHeight >> 1;
            } else if ((anchor & 8) != 0) {
                y -= totalHeight;
            }

            anchor = anchor & 3 | 0;
        }

        int i = start;
        while (true) {
            if (i < end && text.charAt(i) == '\u0001') {
                i++;
            }

            while (i < end && text.charAt(i) == ' ') {
                i++;
            }

            if (i >= end) {
                break;
            }

            int lineStart = i;
            int breakPos = findLineBreak(text, lineStart, end);
            if (breakPos + 1 < end && (text.charAt(breakPos + 1) == '!' || text.charAt(breakPos + 1) == '.' || text.charAt(breakPos + 1) == '?')) {
                breakPos = findLineBreak(text, breakPos + 1, end);
            }

            while (breakPos < end - 1 && text.charAt(breakPos) != '\u0001' && text.charAt(breakPos) != '\n') {
                int nextBreak = findLineBreak(text, breakPos + 1, end);
                if (nextBreak + 1 < end && (text.charAt(nextBreak + 1) == '!' || text.charAt(nextBreak + 1) == '.' || text.charAt(nextBreak + 1) == '?')) {
                    nextBreak = findLineBreak(text, nextBreak + 1, end);
                }

                int testWidth = measureTextWithMarkers(text, lineStart, nextBreak - lineStart, markerFrame);
                if (testWidth > maxWidth) {
                    break;
                }
                breakPos = nextBreak;
            }

            int measuredWidth = measureTextWithMarkers(text, lineStart, breakPos - lineStart, markerFrame);
            while (measuredWidth > maxWidth) {
                breakPos--;
                measuredWidth = measureTextWithMarkers(text, lineStart, breakPos - lineStart, markerFrame);
            }

            int lineEnd = breakPos;
            while (lineEnd >= lineStart && text.charAt(lineEnd - 1) == ' ') {
                lineEnd--;
            }

            if (firstVisibleLine != -1 && lastVisibleLine != -1) {
                if (lineCount >= firstVisibleLine && lineCount <= lastVisibleLine) {
                    drawFormattedString(text, lineStart, lineEnd - lineStart, x, y, anchor, markerFrame);
                    y += getAnimFrame() + lineSpacing;
                }
            } else {
                drawFormattedString(text, lineStart, lineEnd - lineStart, x, y, anchor, markerFrame);
                y += getAnimFrame() + lineSpacing;
            }

            lineCount++;

            if (lineCount > lastVisibleLine && lastVisibleLine != -1) {
                return;
            }

            i = breakPos;
        }
    }

    public void layoutWrappedText(String text, int start, int length, int maxWidth, int x, int y, int anchor, int lineSpacing, int firstVisibleLine, int lastVisibleLine) {
        int end = start + length;
        int lineCount = 0;

        if ((anchor & 12) != 0) {
            int totalHeight = countWrappedLines(text, start, length, maxWidth, lineSpacing);
            if ((anchor & 4) != 0) {
                y -= totalHeight >> 1;
            } else if ((anchor & 8) != 0) {
                y -= totalHeight;
            }
            anchor = anchor & 3 | 0;
        }

        int i = start;
        while (true) {
            int lineStart = i;

            // A line may begin with one break marker, then spaces
            if (lineStart < end && (text.charAt(lineStart) == '\u0001' || text.charAt(lineStart) == '\n')) {
                lineStart++;
            }
            while (lineStart < end && text.charAt(lineStart) == ' ') {
                lineStart++;
            }

            if (lineStart >= end) {
                return;
            }

            int breakPos = findLineBreak(text, lineStart, end);
            if (breakPos + 1 < end && (text.charAt(breakPos + 1) == '!' || text.charAt(breakPos + 1) == '.' || text.charAt(breakPos + 1) == '?')) {
                breakPos = findLineBreak(text, breakPos + 1, end);
            }

            while (breakPos < end - 1 && text.charAt(breakPos) != '\u0001' && text.charAt(breakPos) != '\n') {
                int nextBreak = findLineBreak(text, breakPos + 1, end);
                if (nextBreak + 1 < end && (text.charAt(nextBreak + 1) == '!' || text.charAt(nextBreak + 1) == '.' || text.charAt(nextBreak + 1) == '?')) {
                    nextBreak = findLineBreak(text, nextBreak + 1, end);
                }

                int testWidth = measureText(text, lineStart, nextBreak - lineStart);
                if (testWidth > maxWidth) {
                    break;
                }
                breakPos = nextBreak;
            }

            int measuredWidth = measureText(text, lineStart, breakPos - lineStart);
            while (measuredWidth > maxWidth) {
                breakPos--;
                measuredWidth = measureText(text, lineStart, breakPos - lineStart);
            }

            int lineEnd = breakPos;
            while (lineEnd >= lineStart && text.charAt(lineEnd - 1) == ' ') {
                lineEnd--;
            }

            if (firstVisibleLine != -1 && lastVisibleLine != -1) {
                if (lineCount >= firstVisibleLine && lineCount <= lastVisibleLine) {
                    drawString(text, lineStart, lineEnd - lineStart, x, y, anchor);
                    y += getAnimFrame() + lineSpacing;
                }
            } else {
                drawString(text, lineStart, lineEnd - lineStart, x, y, anchor);
                y += getAnimFrame() + lineSpacing;
            }

            lineCount++;

            if (lineCount > lastVisibleLine && lastVisibleLine != -1) {
                return;
            }

            i = breakPos;
        }
    }
}
