/*
 * Holds a game screen's drawing helpers and its packed resource table. Most state lives in public
 * fields that the constructor sizes and fills; the static wrc3d field points at the midlet passed
 * in. Drawing goes through spriteData: a sprite record names an image entry, whose high half
 * selects an entry in images, and drawClipped paints the matching piece. Text helpers measure and
 * lay out strings with the two Actor fonts. The message setters save mode2, switch it to 4 or 5
 * and reset the scrolling fields.
 */
package unnamed;
import com.ixtatec.wrc3d.WRC3D;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;

public final class GameCanvas extends Canvas implements Runnable
{
  public volatile boolean loading2;

  public static final int[] colorTable;
  public byte[] id;

  public byte[] pendingData;

  public short[] indexTable0;
  public short[] spriteSlotB;
  public short[] indexTable1;
  public short[] spriteSlotD;
  public short[] indexTable2;
  public short[] spriteSlotF;
  public short[] indexTable3;
  public short[] spriteSlotH;
  public short[] indexTable4;
  public short[] spriteSlotJ;
  public short[] indexTable5;
  public short[] spriteSlotL;
  public int[] indexTable;
  public short[] edgeTable;
  public int[] frameCounts;
  public int[][] frameTable;
  /**
   * Static, so every GameCanvas shares it, and each constructor call overwrites it with its own
   * midlet.
   */
  private static WRC3D wrc3d;

  public static float fadeLevel = 0.0F;

  public boolean running;
  public boolean transitioning2;
  public int[] indexBuffer;
  public Actor smallFont;
  public Actor largeFont;
  public long startTime2;
  public boolean loaded;
  public boolean busy2;
  public int screenWidth;
  public int screenHeight;
  public boolean finished2;
  public boolean audioOn;
  public boolean flagL;
  public boolean showHud;
  public boolean dialogOpen;
  public int cursor;
  public Image backBuffer;
  public Graphics backGraphics;
  public int[] checkpointTimes;
  public Sprite3D[] models;
  public Sprite3D modelA;
  public Sprite3D hoverSprite;
  public int menuIndex;
  public String[] strings;
  public String[] labelTable;
  /**
   * Set to 4 by setStatusText and setSmallStatusMessage and to 5 by selectMessage; the old value
   * goes to prevStateCode first.
   */
  public byte mode2;
  public byte prevStateCode;
  public int scrollPos;
  /**
   * Index into strings of the text being shown, or -1 when setStatusText was given a string
   * directly.
   */
  public int messageIndex;
  public Image2D[] textures;
  public int[] iconLeft;
  public int[] iconRight;
  public int[] iconTop;
  /**
   * Holds the count returned by countWrappedSentences for currentText, not a pixel width.
   */
  public int textWidth;
  public int firstLine;
  public int textStep;
  public String currentText;
  public char[] keyBuffer2;
  public String playerName;
  public String hintText;
  public String errorText;
  public int[] countsA;
  public String[] itemLabels;
  public int[] countsB;
  public String infoText;
  public String[] menuLabels;
  public int[] scores;
  public long[] times2;
  public String[] labelTexts;
  // Each entry packs two 16-bit values: one in the high half, one in the low half.
  public int[] spriteData;
  public Image[] images;
  /**
   * releaseImage sets an entry to null once its reference count in spriteData reaches zero.
   */
  public byte[][] dataBlobs;
  /**
   * getFrame sets this to the first word of the requested record.
   */
  public int readPos;
  public char[] charBufferA;
  public char[] charBufferB;
  public Random random;
  public boolean gameOver;

  /**
   * Drops one reference to the image entry named by the low half of spriteData[index + 1]. That
   * entry keeps its count in the low half and its dataBlobs slot in the high half. When the count
   * falls from 1 to 0, the blob is cleared and a collection is requested. The decremented count is
   * always written back, so a count of 3 becomes 2 and the blob stays.
   */
  public final void releaseImage(int index)
  {
    short entry = (short) (spriteData[index + 1] & 0xFFFF);
    int referenceCount = (short) (spriteData[entry + 0] & 0xFFFF) - 1;
    if (referenceCount == 0) {
      short blobIndex = (short) ((spriteData[entry + 0] & 0xFFFF0000) >> 16);
      dataBlobs[blobIndex] = null;
      System.gc();
    }
    spriteData[entry + 0] = (spriteData[entry + 0] & 0xFFFF0000) | (referenceCount << 0);
  }

  /**
   * Loads the data for record id, then returns the dataBlobs index from the high half of the entry
   * named by spriteData[id + 1]. It stores spriteData[id] in readPos as the place to start
   * reading. Any exception, such as an index outside spriteData, yields -1.
   */
  public final int getFrame(int id)
  {
    try
    {
      loadData(id);
      int entry = (short) (spriteData[id + 1] & 0xFFFF);
      short blobIndex = (short) ((spriteData[entry] & 0xFFFF0000) >> 16);
      readPos = spriteData[id + 0];

      return blobIndex;
    }catch(Exception exception){}
    return -1;
  }

  /**
   * Mirrors drawSprite: the x offset is subtracted, the clip runs leftward from x to x - w, the
   * image is positioned from its right edge, and drawClipped gets true. Example: x = 50, offset 4
   * and w = 10 give a clip from 36 to 46.
   */
  private void drawSpriteFlipped(int id, int x, int y)
  {
    x -= (short) ((spriteData[id + 0] & 0xFFFF0000) >> 16);
    y += (short) (spriteData[id + 0] & 0xFFFF);
    short w = (short) ((spriteData[id + 1] & 0xFFFF0000) >> 16);
    short h = (short) (spriteData[id + 1] & 0xFFFF);
    int clipW = (short) (spriteData[id + 2] & 0xFFFF);
    int clipH = (short) ((spriteData[id + 3] & 0xFFFF0000) >> 16);
    int imageIndex = (short) ((spriteData[id + 2] & 0xFFFF0000) >> 16);
    short image = (short) ((spriteData[imageIndex] & 0xFFFF0000) >> 16);

    drawClipped(image, x + clipW - images[image].getWidth(), y - clipH, x - w, y, w, h, true);
  }

  /**
   * Reads a four-word record at s. Word 0 holds the x and y offsets, word 1 the piece's width and
   * height, and word 2 the image entry index (high half) and the piece's x in the image (low
   * half). Word 3 holds the piece's y (high half). The image is placed so the piece lands at the
   * adjusted x, y, and the clip keeps only that piece. Casting each half to short keeps negative
   * values, so 0xFFFE reads as -2.
   */
  public final void drawSprite(int s, int x, int y)
  {
    x += (short) ((spriteData[s + 0] & 0xFFFF0000) >> 16);
    y += (short) (spriteData[s + 0] & 0xFFFF);
    short delta = (short) ((spriteData[s + 1] & 0xFFFF0000) >> 16);
    short delta1 = (short) (spriteData[s + 1] & 0xFFFF);
    int xT = (short) (spriteData[s + 2] & 0xFFFF);
    int yT = (short) ((spriteData[s + 3] & 0xFFFF0000) >> 16);
    int imageEntry = (short) ((spriteData[s + 2] & 0xFFFF0000) >> 16);
    drawClipped((short) ((spriteData[imageEntry] & 0xFFFF0000) >> 16), x - xT, y - yT, x, y, delta, delta1, false);
  }

  /**
   * Places a sprite in the 21-pixel square at the bottom-left corner, or at the bottom-right when
   * flag is non-zero. Each expression reduces to (21 - size) >> 1, so a sprite 11 high gets y =
   * screenHeight - 16. drawSprite then adds the record's own offsets.
   */
  private void drawSpriteCentered(int s, int flag)
  {
    short w = (short) ((spriteData[s + 1] & 0xFFFF0000) >> 16);
    short h = (short) (spriteData[s + 1] & 0xFFFF);
    int y = screenHeight - 21 + (screenHeight - (screenHeight - 21) - h >> 1);

    if (flag != 0)
      drawSprite(s, screenWidth - 21 + (screenWidth - (screenWidth - 21) - w >> 1), y);
    else
      drawSprite(s, 21 - w >> 1, y);
  }

  /**
   * Draws strings[index] in white at y = screenHeight - (getAnimFrame + 1). Its x is half the text
   * width plus one, counted from the left edge, or from the right edge when flag is non-zero.
   */
  private void wrapString(int index, int flag) { int y = smallFont.getAnimFrame() + 2 - 1; int x = smallFont.measureText(strings[index], 0, strings[index].length()) + 2 >> 1;

    smallFont.setColorFromRgb(16777215);
    if (flag != 0)
      smallFont.drawString(strings[index], 0, strings[index].length(), screenWidth - x, screenHeight - y, 1);
    else
      smallFont.drawString(strings[index], 0, strings[index].length(), x, screenHeight - y, 1); }

  /**
   * Lays out strings[i] in largeFont at y = screenHeight - (getAnimFrame + 2) - 25, starting from
   * a margin k of 20 and a width of screenWidth - k - 10. The loop also grows k while
   * measureWrappedText returns exactly k. The final layout uses the first k at which both tests
   * fail.
   */
  private void wrapString1(int i) { int k = 20; int l = smallFont.getAnimFrame() + 2;
    // Widen the left margin until the text fits in at most two lines.
    while (largeFont.countWrappedSentences(strings[i], 0, strings[i].length(), k, screenHeight - l - 25, 4, 0) > 2 || largeFont.measureWrappedText(strings[i], 0, strings[i].length(), k, screenHeight - l - 25, 4, 0) == k) k++;
    largeFont.layoutWrappedText(strings[i], 0, strings[i].length(), k, screenWidth - k - 10, screenHeight - l - 25, 4, 0, -1, -1); }

  /**
   * Fills a full-width band at row i, getAnimFrame + 2 tall, with colour 0. It then lays out
   * strings[0] at x = screenWidth / 2, two pixels below the band's top.
   */
  private void wrapString2(int i) { fillClipRect(0, i, screenWidth, smallFont.getAnimFrame() + 2, 0);
    smallFont.layoutWrappedText(strings[0], 0, strings[0].length(), screenWidth, screenWidth >> 1, i + 2, 1, 0, -1, -1); }

  /**
   * Draws s in a framed box centred on x = j, with its top at the k passed in. The outer fill is 4
   * pixels larger each way than the inner one, which leaves a 2-pixel frame. The inner area is the
   * measured width and line count, each plus 2. The text sits at k + 4, two pixels inside the
   * inner area.
   */
  private void wrapString3(String s, int j, int k) { int l = largeFont.measureWrappedText(s, 0, s.length(), screenWidth, k, 1, 0) + 2;
    k += 4;
    int i1 = largeFont.countWrappedLines(s, 0, s.length(), screenWidth, 0) + 2;
    fillClipRect(j - (l >> 1) - 2, k - 4, l + 4, i1 + 4, 13158600);
    fillClipRect(j - (l >> 1), k - 2, l, i1, 0);
    largeFont.layoutWrappedText(s, 0, s.length(), screenWidth, j, k, 1, 0, -1, -1);
  }

  /**
   * Shows a string that is not in strings, so messageIndex is -1. Wrapping is counted for
   * screenWidth - 40, and firstLine and textStep restart at 0.
   */
  private void setStatusText(String text)
  {
    prevStateCode = mode2;
    mode2 = 4;
    scrollPos = 0;
    messageIndex = -1;
    currentText = text;
    textWidth = smallFont.countWrappedSentences(currentText, 0, currentText.length(), screenWidth - 40, 0 + 3, 1, 0);
    firstLine = 0;
    textStep = 0;
  }

  /**
   * Same setup as setStatusText, but for strings[index] in mode 5, with index kept in
   * messageIndex.
   */
  private void selectMessage(int index)
  {
    prevStateCode = mode2;
    mode2 = 5;
    scrollPos = 0;
    messageIndex = index;
    currentText = strings[index];
    textWidth = smallFont.countWrappedSentences(strings[index], 0, strings[index].length(), screenWidth - 40, 0 + 3, 1, 0);
    firstLine = 0;
    textStep = 0;
  }

  /**
   * Uses mode 4 for strings[index] and counts wrapping against screenWidth - 20, twenty pixels
   * wider than the other two setters.
   */
  private void setSmallStatusMessage(int index)
  {
    prevStateCode = mode2;
    mode2 = 4;
    scrollPos = 0;
    messageIndex = index;
    currentText = strings[index];
    textWidth = smallFont.countWrappedSentences(strings[index], 0, strings[index].length(), screenWidth - 20, 0 + 3, 1, 0);
    firstLine = 0;
    textStep = 0;
  }

  /**
   * Sizes the buffers and tables and fills the short tables with readShortArray. Only at the end
   * does it store the midlet in the static wrc3d; running starts false.
   */
  public GameCanvas(WRC3D midlet)
  {
    this();

    loaded = false;
    busy2 = false;
    indexBuffer = new int[5];
    backBuffer = Image.createImage(128, 128);
    Image.createImage(64, 32);
    backGraphics = null;
    modelA = null;
    hoverSprite = null;
    checkpointTimes = new int[3];
    models = new Sprite3D[4];
    menuIndex = 0;
    // The text helpers index these slots directly; wrapString2 always uses strings[0].
    strings = new String[353];
    labelTable = new String[11];
    keyBuffer2 = new char[9];
    textures = new Image2D[10];
    iconLeft = new int[6];
    iconRight = new int[6];
    iconTop = new int[16];
    menuLabels = new String[16];
    scores = new int[10];
    times2 = new long[10];
    labelTexts = new String[10];
    playerName = new String();
    new String();
    new String();
    new String();
    new String();
    new String();
    new String();
    hintText = new String();
    errorText = new String();
    countsA = new int[3];
    itemLabels = new String[3];
    countsB = new int[3];
    infoText = new String();
    charBufferA = new char[10];
    charBufferB = new char[10];

    // Seeded from the clock, so each run gets a different sequence.
    random = new Random(System.currentTimeMillis());
    id = new byte[] { };
    pendingData = new byte[] { };
    indexTable0 = readShortArray(0, "");
    spriteSlotB = readShortArray(7, "");
    indexTable1 = readShortArray(0, "");
    spriteSlotD = readShortArray(50, "");
    indexTable2 = readShortArray(31, "");
    spriteSlotF = readShortArray(110, "");
    indexTable3 = readShortArray(0, "");
    spriteSlotH = readShortArray(7, "");
    indexTable4 = readShortArray(101, "");
    spriteSlotJ = readShortArray(63, "");
    indexTable5 = readShortArray(20, "");
    spriteSlotL = readShortArray(80, "");
    indexTable = new int[] { };
    edgeTable = readShortArray(39, "");
    transitioning2 = true;
    gameOver = false;
    frameCounts = new int[] { 16 };
    frameTable = new int[][] { };
    loading2 = false;
    wrc3d = midlet;
    running = false;
  }
}
