package unnamed;
import javax.microedition.m3g.Mesh;
import javax.microedition.midlet.MIDlet;

public final class Actor implements Runnable
{
   private static MIDlet midlet;

   private static String statusText = "";

   static int[] sharedValues;

   private int[] scratch;
   private Mesh mesh;
   public int depthOffset;
   public int green;
   public int[] bonuses;
   public int charCount;
   public int baseIndex;
   public int deltaCount;
   public int cursor;
   public int elapsed;
   public short[] data;
   public int[][] bestScores;
   public char[][][] glyphs;
   public char[][] fontChars;
   public int tableOffset;
   public int highScore;
   public int alpha;
   Car world;

   void drawJustifiedText(final String text, final int offset, final int length, final int maxWidth, final int y, int x, int flags, final int flag, final int firstLine, final int lastLine, final int color)
   {
      int wordStart, idx, end, nextSpace;
      int lineNum, lineEnd, unalignedWidth;

      lineNum = 0;
      end = 0 + length;
      nextSpace = 0;

      if ((flags & 12) != 0)
      {
         unalignedWidth = measureTextHeight(text, 0, length, maxWidth, 0);
         if ((flags & 4) == 0)
         {
            if ((flags & 8) != 0)
            {
               x -= unalignedWidth;
            }
         }
         else
         {
            x -= unalignedWidth >> 1;
         }
         flags &= 3;
      }
      do
      {
         // skip one line break marker, then spaces
         wordStart = nextSpace;
         if ((wordStart < end) && (text.charAt(wordStart) == '\u0001'))
         {
            ++wordStart;
         }
         while ((wordStart < end) && (text.charAt(wordStart) == ' '))
         {
            ++wordStart;
         }
         if (wordStart >= end)
         {
            break;
         }

         // find the end of the first word, keeping trailing punctuation with it
         idx = measureMinWidth(text, wordStart, end);
         if (idx + 1 < end)
         {
            if ((text.charAt(idx + 1) == '!') || (text.charAt(idx + 1) == '.') || (text.charAt(idx + 1) == '?'))
            {
               idx = measureMinWidth(text, idx + 1, end);
            }
         }

         // advance "nextSpace" while it doesn't exceed maxWidth
         do
         {
            nextSpace = idx;
            if ((nextSpace >= end - 1) || (text.charAt(nextSpace) == '\u0001') || (text.charAt(nextSpace) == '\n'))
            {
               break;
            }
            idx = measureMinWidth(text, nextSpace + 1, end);
            if (idx + 1 < end)
            {
               if ((text.charAt(idx + 1) == '!') || (text.charAt(idx + 1) == '.') || (text.charAt(idx + 1) == '?'))
               {
                  idx = measureMinWidth(text, idx + 1, end);
               }
            }
         }
         while (measureTextVariant(text, wordStart, idx - wordStart, 0x112) <= maxWidth);

         // if nextSpace exceeds maxWidth, go bactrack
         while (measureTextVariant(text, wordStart, nextSpace - wordStart, 0x112) > maxWidth)
         {
            --nextSpace;
         }

         // skip spaces at the end
         lineEnd = nextSpace;
         while ((lineEnd >= wordStart) && (text.charAt(lineEnd - 1) == ' '))
         {
            --lineEnd;
         }

         // draw only the lines in the requested range
         if (firstLine == -1 || lastLine == -1 || (lineNum >= firstLine && lineNum <= lastLine))
         {
            drawTextWithIcons(text, wordStart, lineEnd - wordStart, y, x, flags, 0x112);
            x += readOffset();
         }
         ++lineNum;
      }
      while (lineNum <= lastLine || lastLine == -1);
   }

   void drawWrappedLines(final String text, final int offset, final int length, final int maxWidth, final int y, int x, int flags, final int flag, final int firstLine, final int lastLine)
   {
      int wordStart, idx, end, nextSpace;
      int lineNum, lineEnd, unalignedWidth;

      lineNum = nextSpace = 0;
      end = 0 + length;

      if ((flags & 12) != 0)
      {
         unalignedWidth = measureTextHeight(text, 0, length, maxWidth, 0);
         if ((flags & 4) == 0)
         {
            if ((flags & 8) != 0)
            {
               x -= unalignedWidth;
            }
         }
         else
         {
            x -= unalignedWidth >> 1;
         }
         flags &= 3;
      }
      do
      {
         // skip one line break marker, then spaces
         wordStart = nextSpace;
         if ((wordStart < end) && ((text.charAt(wordStart) == '\u0001') || (text.charAt(wordStart) == '\n')))
         {
            ++wordStart;
         }
         while ((wordStart < end) && (text.charAt(wordStart) == ' '))
         {
            ++wordStart;
         }
         if (wordStart >= end)
         {
            break;
         }

         // find the end of the first word, keeping trailing punctuation with it
         idx = measureMinWidth(text, wordStart, end);
         if (idx + 1 < end)
         {
            if ((text.charAt(idx + 1) == '!') || (text.charAt(idx + 1) == '.') || (text.charAt(idx + 1) == '?'))
            {
               idx = measureMinWidth(text, idx + 1, end);
            }
         }

         // advance "nextSpace" while it doesn't exceed maxWidth
         do
         {
            nextSpace = idx;
            if ((nextSpace >= end - 1) || (text.charAt(nextSpace) == '\u0001') || (text.charAt(nextSpace) == '\n'))
            {
               break;
            }
            idx = measureMinWidth(text, nextSpace + 1, end);
            if (idx + 1 < end)
            {
               if ((text.charAt(idx + 1) == '!') || (text.charAt(idx + 1) == '.') || (text.charAt(idx + 1) == '?'))
               {
                  idx = measureMinWidth(text, idx + 1, end);
               }
            }
         }
         while (measureText(text, wordStart, idx - wordStart) <= maxWidth);

         // if nextSpace exceeds maxWidth, go bactrack
         while (measureText(text, wordStart, nextSpace - wordStart) > maxWidth)
         {
            --nextSpace;
         }

         // skip spaces at the end
         lineEnd = nextSpace;
         while ((lineEnd >= wordStart) && (text.charAt(lineEnd - 1) == ' '))
         {
            --lineEnd;
         }

         // draw only the lines in the requested range
         if (firstLine == -1 || lastLine == -1 || (lineNum >= firstLine && lineNum <= lastLine))
         {
            drawText(text, wordStart, lineEnd - wordStart, y, x, flags);
            x += readOffset();
         }
         ++lineNum;
      }
      while (lineNum <= lastLine || lastLine == -1);
   }

   // counts the lines the text wraps into
   int measureWrappedLines(final String text, final int offset, final int length, final int maxWidth, final int firstLine, final int lastLine, int flags, final int flag)
   {
      int wordStart, idx, end, nextSpace;
      int lineNum, lineEnd;

      lineNum = nextSpace = 0;
      end = 0 + length;

      if ((flags & 12) != 0)
      {
         measureTextHeight(text, 0, length, maxWidth, flag);
      }
      do
      {
         // skip one line break marker, then spaces
         wordStart = nextSpace;
         if ((wordStart < end) && ((text.charAt(wordStart) == '\u0001') || (text.charAt(wordStart) == '\n')))
         {
            ++wordStart;
         }
         while ((wordStart < end) && (text.charAt(wordStart) == ' '))
         {
            ++wordStart;
         }
         if (wordStart >= end)
         {
            break;
         }

         // find the end of the first word, keeping trailing punctuation with it
         idx = measureMinWidth(text, wordStart, end);
         if (idx + 1 < end)
         {
            if ((text.charAt(idx + 1) == '!') || (text.charAt(idx + 1) == '.') || (text.charAt(idx + 1) == '?'))
            {
               idx = measureMinWidth(text, idx + 1, end);
            }
         }

         // advance "nextSpace" while it doesn't exceed maxWidth
         do
         {
            nextSpace = idx;
            if ((nextSpace >= end - 1) || (text.charAt(nextSpace) == '\u0001') || (text.charAt(nextSpace) == '\n'))
            {
               break;
            }
            idx = measureMinWidth(text, nextSpace + 1, end);
            if (idx + 1 < end)
            {
               if ((text.charAt(idx + 1) == '!') || (text.charAt(idx + 1) == '.') || (text.charAt(idx + 1) == '?'))
               {
                  idx = measureMinWidth(text, idx + 1, end);
               }
            }
         }
         while (measureText(text, wordStart, idx - wordStart) <= maxWidth);

         // if nextSpace exceeds maxWidth, go bactrack
         while (measureText(text, wordStart, nextSpace - wordStart) > maxWidth)
         {
            --nextSpace;
         }

         // skip spaces at the end
         lineEnd = nextSpace;
         while ((lineEnd >= wordStart) && (text.charAt(lineEnd - 1) == ' '))
         {
            --lineEnd;
         }

         ++lineNum;
         readOffset();
      }
      while (true);
      return lineNum;
   }

   // width of the widest wrapped line
   int measureLongestLine(final String text, final int offset, final int length, int maxWidth, int firstLine, int lastLine, int flags, int flag)
   {
      int wordStart, idx, end, nextSpace;
      int lineEnd, candidate, longest;

      longest = nextSpace = 0;
      end = 0 + length;

      if ((flags & 12) != 0)
      {
         measureTextHeight(text, 0, length, maxWidth, 0);
      }
      do
      {
         // skip spaces and zero width characters
         wordStart = nextSpace;
         while ((wordStart < end) && ((text.charAt(wordStart) == ' ') || (text.charAt(wordStart) == '\u200b') || (text.charAt(wordStart) == '\u0082')))
         {
            ++wordStart;
         }
         if (wordStart >= end)
         {
            break;
         }

         // find the end of the first word
         idx = measureMinWidth(text, wordStart, end);

         // advance "nextSpace" while it doesn't exceed maxWidth
         do
         {
            nextSpace = idx;
            if (nextSpace >= end - 1)
            {
               break;
            }
            idx = world.indexOf(text, nextSpace + 1, end, ' ');
            candidate = measureText(text, wordStart, idx - wordStart);
            if ((longest < candidate) && (candidate <= maxWidth))
            {
               longest = candidate;
            }
         }
         while (candidate <= maxWidth);

         // if nextSpace exceeds maxWidth, go bactrack
         while (measureText(text, wordStart, nextSpace - wordStart) > maxWidth)
         {
            nextSpace--;
            longest = maxWidth;
         }

         // skip spaces at the end
         lineEnd = nextSpace;
         while ((lineEnd >= wordStart) && (text.charAt(lineEnd - 1) == ' '))
         {
            --lineEnd;
         }

         if (wordStart >= lineEnd)
         {
            break;
         }
         readOffset();
      }
      while (true);
      if (longest == 0)
      {
         return measureText(text, 0, length);
      }
      return longest;
   }

   // total height of the wrapped text; the widest line is kept in deltaCount
   int measureTextHeight(final String text, int offset, final int length, int maxWidth, int flags)
   {
      int idx, end, nextSpace, line, candidate, total;

      total = 0;
      nextSpace = offset;
      deltaCount = 0;
      end = offset + length;
      do
      {
         // skip spaces
         line = nextSpace;
         while ((line < end) && (text.charAt(line) == ' '))
         {
            ++line;
         }
         if (line >= end)
         {
            break;
         }

         // find the end of the first word
         idx = world.indexOf(text, line, end, ' ');

         // advance "nextSpace" while it doesn't exceed maxWidth
         do
         {
            nextSpace = idx;
            if (nextSpace >= end - 1)
            {
               break;
            }
            idx = world.indexOf(text, nextSpace + 1, end, ' ');
         }
         while (measureText(text, line, idx - line) <= maxWidth);

         // if nextSpace exceeds maxWidth, go bactrack
         while ((candidate = measureText(text, line, nextSpace - line)) > maxWidth)
         {
            --nextSpace;
         }
         if (deltaCount < candidate)
         {
            deltaCount = candidate;
         }
         total += readOffset() + flags;
      }
      while (true);
      return total;
   }

   // inserts a score into the track's top five (lowest first); returns the rank or -1
   public int insertKey(int track, int score, final String name)
   {
      for (int i = 0, j, k, p; true; ++i)
      {
         if (i >= 5)
         {
            return -1;
         }
         if (score < bestScores[track][i])
         {
            for (j = 4; j > i; --j)
            {
               bestScores[track][j] = bestScores[track][j - 1];
               for (k = 0; k < 9; ++k)
               {
                  glyphs[track][j][k] = glyphs[track][j - 1][k];
               }
            }
            bestScores[track][i] = score;
            p = name.length();
            if (p > 9)
            {
               p = 9;
            }
            for (k = 0; k < 9; ++k)
            {
               glyphs[track][i][k] = '\0';
            }
            for (k = 0; k < p; ++k)
            {
               glyphs[track][i][k] = name.charAt(k);
            }
            resetProfile();
            return i;
         }
      }
   }

   // inserts a score into the top five (highest first); returns the rank or -1
   public int insertValue(int score, final String name)
   {
      for (int i = 0, j, k; true; ++i)
      {
         if (i >= 5)
         {
            return -1;
         }
         if (score > bonuses[i])
         {
            for (j = 4; j > i; --j)
            {
               bonuses[j] = bonuses[j - 1];
               for (k = 0; k < 9; ++k)
               {
                  fontChars[j][k] = fontChars[j - 1][k];
               }
            }
            bonuses[i] = score;
            for (k = 0; k < 9; ++k)
            {
               fontChars[i][k] = '\0';
            }
            for (k = 0; k < name.length() && k < 9; ++k)
            {
               fontChars[i][k] = name.charAt(k);
            }
            return i;
         }
      }
   }

   // approximates the track by a spline, refining the segments with the highest error
   public void buildCurve()
   {
      int _pos, _cmp, _cmpA, _cmpB, _cmpAB, _cmpABC, _t, x, y, z, best, bestAB, rp, dx, dy, d;
      int p0_x, p0_y, p1_x, p1_y, p2_x, p2_y, p3_x, p3_y, diff, time;

      world.selectedIndex = world.lapCount / 21;
      world.selectedIndex >>= 3;
      world.selectedIndex <<= 3;

      // start with 23 evenly spaced nodes
      world.sampleCount = 23;

      world.cursorX = 0;
      world.finished = 0;
      charCount = 0;
      world.recordA = world.lastMove;
      world.lastPhase = world.headingAngle;
      world.depthSum = world.kind;
      // sample the initial nodes
      for (x = 0; x < world.sampleCount; x++)
      {
         evaluateSegment();
         world.nodeLevels[x] = 0;
         world.nodeX[x] = (short)(highScore >> 4);
         world.nodeY[x] = (short)(cursor >> 4);
         world.nodeDepth[x] = (byte)(depthOffset >> 8 + 8);
         world.finished += world.selectedIndex;
      }

      // initial error calculation
      world.cursorX = 0;
      world.finished = 0;
      charCount = 0;
      world.recordA = world.lastMove;
      world.lastPhase = world.headingAngle;
      world.depthSum = world.kind;
      // for each node...
      for (x = 0; x < world.sampleCount - 2; x++)
      {
         // calculate interpoint error
         _pos = world.finished;
         p0_x = world.nodeX[x] << 4;
         p0_y = world.nodeY[x] << 4;
         // the four points for this segement
         if (x >= 1)
         {
            p0_x = world.nodeX[x - 1] << 4;
            p0_y = world.nodeY[x - 1] << 4;
         }
         p1_x = world.nodeX[x] << 4;
         p1_y = world.nodeY[x] << 4;
         p2_x = world.nodeX[x + 1] << 4;
         p2_y = world.nodeY[x + 1] << 4;
         p3_x = world.nodeX[x + 2] << 4;
         p3_y = world.nodeY[x + 2] << 4;

         rp = 0;

         if (x >= 1)
         {
            rp = world.nodeLevels[x - 1];
         }
         diff = p2_y - p1_y;
         dx = p2_x - p1_x;
         _cmpA = ((p0_x - p1_x) << rp) >> world.nodeLevels[x];
         dy = ((p3_y - p1_y - diff) << world.nodeLevels[x + 1]) >> world.nodeLevels[x];
         _cmpAB = diff + dy;
         z = dx + (((p3_x - p1_x - dx) << world.nodeLevels[x + 1]) >> world.nodeLevels[x]);
         _cmpABC = p1_y - p1_y;
         _cmp = 0;
         _cmpB = p1_x - p1_x;
         y = ((p0_y - p1_y) << rp) >> world.nodeLevels[x];
         _t = 0;
         while (_t < 64)
         {
            // calculate time
            time = _t << 8;

            // move to new position
            world.finished = _pos + ((world.selectedIndex * _t) >> 6 + world.nodeLevels[x]);
            evaluateSegment();

            // calculate difference
            d = (highScore - (p1_x + cubicInterpolate(_cmpA, _cmpB, dx, z, time))) >> 4;
            _cmp += d * d;
            d = (cursor - (p1_y + cubicInterpolate(y, _cmpABC, diff, _cmpAB, time))) >> 4;
            _cmp += d * d;
            ++_t;
         }
         world.nodeErrors[x] = _cmp;
         // advance part of the track
         world.finished = _pos + (world.selectedIndex >> world.nodeLevels[x]);
      }

      while (world.sampleCount < 85)
      {
         // find highest deviation and refine exactly at this point
         best = 0;
         bestAB = 0;
         for (x = 0; x < world.sampleCount - 2; x++)
         {
            if ((world.nodeLevels[x] <= 3) && (bestAB < world.nodeErrors[x]))
            {
               // found highest deviation
               best = x;
               bestAB = world.nodeErrors[x];
            }
         }
         if (bestAB == 0)
         {
            break;
         }

         // push behind the node
         for (x = world.sampleCount - 1; x > best; x--)
         {
            world.nodeX[x + 1] = world.nodeX[x];
            world.nodeY[x + 1] = world.nodeY[x];
            world.nodeDepth[x + 1] = world.nodeDepth[x];
            world.nodeLevels[x + 1] = world.nodeLevels[x];
            world.nodeErrors[x + 1] = world.nodeErrors[x];
         }

         // move half backwards
         _pos = 0;
         for (x = 0; x < best; x++)
         {
            _pos += world.selectedIndex >> world.nodeLevels[x];
         }
         world.nodeLevels[best]++;
         world.nodeLevels[best + 1] = world.nodeLevels[best];
         world.cursorX = 0;
         world.finished = 0;
         charCount = 0;
         world.recordA = world.lastMove;
         world.lastPhase = world.headingAngle;
         world.depthSum = world.kind;
         world.finished = _pos + (world.selectedIndex >> world.nodeLevels[best]);
         evaluateSegment();

         // insert node
         world.nodeX[best + 1] = (short)(highScore >> 4);
         world.nodeY[best + 1] = (short)(cursor >> 4);
         world.nodeDepth[best + 1] = (byte)(depthOffset >> 8 + 8);

         // move to the start of the error update range
         _pos = 0;
         for (x = 0; x < best - 2; x++)
         {
            _pos += world.selectedIndex >> world.nodeLevels[x];
         }
         world.cursorX = 0;
         world.finished = 0;
         charCount = 0;
         world.recordA = world.lastMove;
         world.lastPhase = world.headingAngle;
         world.depthSum = world.kind;
         world.finished = _pos;
         evaluateSegment();

         // increase track length by one
         world.sampleCount++;

         // update error for the node triplets influenced
         for (x = (best - 2 <= 0) ? 0 : best - 2; x < best + 3; x++)
         {
            if (x >= world.sampleCount - 2)
            {
               break;
            }
            // calculate interpoint error
            _pos = world.finished;
            p0_x = world.nodeX[x] << 4;
            p0_y = world.nodeY[x] << 4;
            // the four points for this segement
            if (x >= 1)
            {
               p0_x = world.nodeX[x - 1] << 4;
               p0_y = world.nodeY[x - 1] << 4;
            }
            p1_x = world.nodeX[x] << 4;
            p1_y = world.nodeY[x] << 4;
            p2_x = world.nodeX[x + 1] << 4;
            p2_y = world.nodeY[x + 1] << 4;
            p3_x = world.nodeX[x + 2] << 4;
            p3_y = world.nodeY[x + 2] << 4;

            rp = 0;

            if (x >= 1)
            {
               rp = world.nodeLevels[x - 1];
            }
            diff = p2_y - p1_y;
            dx = p2_x - p1_x;
            _cmpA = ((p0_x - p1_x) << rp) >> world.nodeLevels[x];
            dy = ((p3_y - p1_y - diff) << world.nodeLevels[x + 1]) >> world.nodeLevels[x];
            _cmpAB = diff + dy;
            z = dx + (((p3_x - p1_x - dx) << world.nodeLevels[x + 1]) >> world.nodeLevels[x]);
            _cmpABC = p1_y - p1_y;
            _cmp = 0;
            _cmpB = p1_x - p1_x;
            y = ((p0_y - p1_y) << rp) >> world.nodeLevels[x];
            _t = 0;
            while (_t < 64)
            {
               // move to new position
               world.finished = _pos + ((world.selectedIndex * _t) >> 6 + world.nodeLevels[x]);
               evaluateSegment();

               // calculate time
               time = _t << 8;

               // calculate difference
               d = (highScore - (p1_x + cubicInterpolate(_cmpA, _cmpB, dx, z, time))) >> 4;
               _cmp += d * d;
               d = (cursor - (p1_y + cubicInterpolate(y, _cmpABC, diff, _cmpAB, time))) >> 4;
               _cmp += d * d;
               ++_t;
            }
            world.nodeErrors[x] = _cmp;
            // advance part of the track
            world.finished = _pos + (world.selectedIndex >> world.nodeLevels[x]);
         }
      }
      world.cursorX = 0;
      world.recordA = world.lastMove;
      world.lastPhase = world.headingAngle;
      world.depthSum = world.kind;
      charCount = 0;
      world.finished = 0;
      world.originX = world.nodeX[0] << 4;
      world.originY = world.nodeY[0] << 4;
   }

   // computes the track position (highScore, cursor) and depth at distance world.finished
   private void evaluateSegment()
   {
      int prevStart, start, end, nextEnd, pos, t, m0x, m0y, m2x, m2y, fraction, level, prevLevel, delta;
      byte p1x, p1y;

      // advance to the segment containing the target distance
      if ((world.cursorX + (world.buttonStates[charCount] & 255) < world.finished) && (charCount < world.lastOption - 2))
      {
         do
         {
            world.cursorX += world.buttonStates[charCount] & 255;
            world.recordA += world.stepX[charCount];
            world.lastPhase += world.stepY[charCount];
            world.depthSum += world.stepZ[charCount];
            ++charCount;
         }
         while ((world.cursorX + (world.buttonStates[charCount] & 255) < world.finished) && (charCount < world.lastOption - 2));
      }
      prevStart = world.cursorX;
      if (charCount >= 1)
      {
         prevStart -= world.buttonStates[charCount - 1] & 255;
      }
      start = world.cursorX;
      end = world.cursorX + (world.buttonStates[charCount] & 255);
      nextEnd = end + (world.buttonStates[charCount + 1] & 255);
      pos = world.finished;
      if (pos > end)
      {
         pos = end;
      }
      t = 0;
      if (end != start)
      {
         t = ((pos - start) << 14) / (end - start);
      }

      // interpolate
      m0x = m0y = 0;
      if (charCount >= 1)
      {
         m0x = -world.stepX[charCount - 1];
         m0y = -world.stepY[charCount - 1];
      }
      p1x = world.stepX[charCount];
      p1y = world.stepY[charCount];
      m2x = world.stepX[charCount + 1];
      m2y = world.stepY[charCount + 1];
      if (start - prevStart > 0)
      {
         m0x = (m0x * (end - start)) / (start - prevStart);
         m0y = (m0y * (end - start)) / (start - prevStart);
      }
      if (nextEnd - end != 0)
      {
         m2x = (m2x * (end - start)) / (nextEnd - end);
         m2y = (m2y * (end - start)) / (nextEnd - end);
      }
      highScore = cubicInterpolate(m0x << 8, 0, p1x << 8, (m2x + p1x) << 8, t) >> 3;
      cursor = cubicInterpolate(m0y << 8, 0, p1y << 8, (m2y + p1y) << 8, t) >> 3;
      highScore += (world.recordA << 5);
      cursor += (world.lastPhase << 5);

      // interpolate between levels
      fraction = (t >> 6);

      level = world.animData[charCount];
      if (charCount >= 1)
      {
         prevLevel = world.animData[charCount - 1];
      }
      else
      {
         prevLevel = level;
      }
      delta = (level - prevLevel);

      // take the shorter way around
      if (delta > 128)
      {
         delta -= 256;
      }
      else if (delta < -128)
      {
         delta += 256;
      }
      depthOffset = (prevLevel << 8);
      depthOffset += delta * fraction;
      depthOffset = depthOffset << 8;
   }

   // stores in baseIndex the entry of the table nearest to (alpha, green, elapsed)
   private void findNearestEntry()
   {
      int x, z, dx, dy, dz, nearest, best, dist;
      short offset;

      nearest = 0x7fffffff;
      best = -1;
      offset = (short)(world.nodeTable[tableOffset + 1] & 65535);
      z = (short)(world.nodeTable[offset] >> 16);
      for (x = 0; x < z; x++)
      {
         // get entry
         dx = world.readPackedShort(offset, x);
         dy = (short)(world.nodeTable[dx] >> 16);
         dz = (short)(world.nodeTable[dx] & 0x0000ffff);
         dist = (short)(world.nodeTable[dx + 1] >> 16);
         if (dy <= 255) // distance calculation
         {
            dist = (dy - alpha) * (dy - alpha) + (dz - green) * (dz - green) + (dist - elapsed) * (dist - elapsed);
            if (dist < nearest)
            {
               // found near entry...
               best = dx;
               nearest = dist;
            }
         }
         else
         { // entry without a position, used only as a fallback
            if (best == -1)
            {
               best = dx;
            }
         }
      }
      baseIndex = best;
   }
}
