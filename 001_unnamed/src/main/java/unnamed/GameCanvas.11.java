/*
 * Runs the game's menu and input state, background network commands and the reference-counted
 * loading of images and data. Key events OR bits from toFlagBits into keysDown and keysUp for
 * later polling, and menu pages are Actor nodes whose colorBlue picks the selected child; setPage
 * and resetView keep a nine-row scroll window around that selection. Network commands store a code
 * in pendingCommand and start a new Thread on app, and the callbacks startDialog, startTransition
 * and updateDialog later set busy3 or pendingChange, which isIdle tests. Images and data blobs are
 * found through the packed spriteData table, where each slot keeps a reference count in its low 16
 * bits, so every load must be balanced by a release.
 */
package unnamed;
import com.ixtatec.wrc3d.WRC3D;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Command code read by whoever runs after startThread or connect: 0 from connect, 2 from
    * startRequest, 3 from setVibration, 4 from startRefresh, 7 from openMenu. It is volatile so a
    * write made here is visible to the started thread.
    */
   public volatile int pendingCommand;
   /**
    * Set true by the success paths of startDialog, startTransition and updateDialog, and cleared
    * whenever a new command starts; isIdle needs it false.
    */
   public volatile boolean busy3;
   /**
    * Argument stored by startRequest together with command 2, for the thread started there to pick
    * up.
    */
   public volatile int pendingAction;
   /**
    * Runnable passed to every new Thread in startThread and connect.
    */
   private static WRC3D app;
   public static boolean initialized;
   public static float floatValue = 0.0F;
   /**
    * Platform code; when it is 2 or 3, connect refuses to start without a request body.
    */
   public static int platform;
   /**
    * Shared Graphics used by drawClipped; it must be assigned before any drawing call.
    */
   public static Graphics graphics;
   public short[] colorIndex;
   public Actor[] backMenus;
   public int stateFlags;
   public int countValue;
   public boolean enabledFlag;
   public boolean readyFlag;
   public boolean activeFlag;
   public Actor rootNode;
   public Actor tempNode;
   /**
    * Bit mask ORed by keyPressed; no method here clears it, so the consumer must reset it after
    * reading.
    */
   public int keysDown;
   /**
    * Bit mask ORed by keyReleased, kept the same way as keysDown.
    */
   public int keysUp;
   public VertexBuffer vertexBuffer;
   public VertexArray[] vertexArrays;
   public Appearance[] appearances;
   public int[] appearanceIndex;
   public short[] indexArray;
   public long timestamp;
   public boolean runningFlag;
   public boolean doneFlag;
   public int frameValue;
   public int tickValue;
   public boolean visibleFlag;
   public boolean updateFlag;
   public boolean loadedFlag;
   public boolean resetFlag;
   /**
    * Left edge of the rectangle that drawClipped intersects every draw area with; clipY, clipWidth
    * and clipHeight complete it.
    */
   public int clipX;
   public int clipY;
   public int clipWidth;
   public int clipHeight;
   public boolean drawFlag;
   public boolean showFlag;
   public String statusString;
   public int stepValue;
   public int indexValue;
   public int offsetValue;
   public boolean extraFlag;
   public int limitValue;
   public int sizeValue;
   public int phaseA;
   public int penaltyCount;
   public int pageIndex;
   public Mesh[] meshes;
   public PolygonMode polygonMode;
   public int mode;
   public int animFrame;
   public int targetX;
   public int baseThrottle;
   public int heightOffset;
   public int baseHeight;
   public int bonusTimer;
   public int modeValue;
   public short[] indexData;
   public int baseValue;
   public int stageValue;
   public int bonusFlag;
   public int previousMode;
   public boolean hasPending;
   public int bonusScore;
   public Transform transform;
   public boolean cameraFollow;
   public int cameraTime;
   public int cachedCount;
   public int baseTime;
   public int cameraX;
   public int cameraZ;
   public int cameraY2;
   public Actor session;
   public int cursorValue;
   public int nodeCount;
   public short[] objectKinds;
   public int[] objectPositions;
   public short[] spriteTextureIds;
   public int[] activeSlots;
   public int[] objectTimers;
   public int initFlag;
   public int fxTimer;
   public int extraCount;
   public int dirtyCount;
   public int[] rowCounts;
   public int[] colCounts;
   public int[] cellHits;
   public int[] times;
   public int currentPos;
   public int comboCount;
   public int comboFlag;
   public boolean locked;
   public int menuOffset;
   public Actor[] cars;
   public int cellTotal;
   public String[] strings;
   public String[] labelTable;
   public Actor[] pagesA;
   public Actor entryMenu;
   public Actor[] pagesB;
   public Actor exitNode;
   public Actor[] pagesC;
   public int[] effectIds;
   public int[] effectTimes;
   public int loadStep;
   public Actor labelFont;
   public Actor[] bodyItems;
   public Actor bodyGroup;
   public Actor[] pagesFD;
   public Actor pageFD;
   public Actor[] bottomItems;
   public Actor bottomGroup;
   public Actor[] actionItems;
   public Actor actionGroup;
   /**
    * Page shown now; children[colorBlue] is its selected item, so colorBlue must stay within
    * children.
    */
   public Actor currentNode;
   public Actor exitMenu;
   public Actor[] fontPoolA;
   public Actor fontGroupA;
   public Actor[] fontPoolB;
   public Actor defaultActor;
   public Actor[] colorItems;
   public Actor colorGroup;
   public Actor[] borderItems;
   public Actor borderGroup;
   public Actor[] pagesFj;
   public Actor backNode;
   public Actor[] navItems;
   public Actor mainScreen;
   public Actor[] pageItems;
   public Actor defaultItem;
   public Actor[] extraItems;
   public Actor extraGroup;
   public Actor focusCar;
   public Actor[] backgroundItems;
   public Actor backgroundGroup;
   public Actor[] pagesFv;
   public Actor pageFv;
   public Actor[] optionItems;
   public Actor optionGroup;
   public Actor[] boxItems;
   /**
    * Index of the first of at most nine visible rows on the current page, kept by resetView.
    */
   public int firstVisible;
   public int charIndexB;
   public char curChar;
   public int charIndex;
   public int clockMillis;
   public int awardIndex;
   /**
    * Set by resetView to clockMillis plus 2000.
    */
   public int countdown;
   public String playerName2;
   public String requestBody;
   public int[] countsA;
   public String[] itemLabels;
   public int[] countsB;
   public String infoText;
   public int lineStart;
   public char curCharA;
   public int charIndexA;
   public int inputState;
   public boolean toggleFlag;
   public boolean hasDialog;
   public boolean hasLeader;
   public int retries;
   public boolean exiting;
   public boolean connecting;
   public int dialogTimer;
   public boolean inputLocked;
   public boolean pendingChange;
   public int lastActive;
   public boolean pendingLoad;
   public boolean pendingEvent;
   public String[] menuLabels;
   public String[] labelTexts;
   /**
    * Packed lookup table: entries keep one 16-bit value in the high half and another in the low
    * half, giving slots, counts and resource ids for loadImage, loadData and the group methods.
    */
   public int[] spriteData;
   /**
    * Loaded images indexed by the slot stored in spriteData; an entry is null until its first
    * reference and after its last release.
    */
   public Image[] images;
   /**
    * Raw .dat contents indexed by the key stored in spriteData, filled by loadData.
    */
   public byte[][] dataBlobs;
   /**
    * Alternate images loaded from the /f/ folder when loadImage is called with loadFlipped,
    * indexed like images.
    */
   public Image[] icons;
   public int alarmLevel;
   public int flags2;
   public String text;

   /**
    * Handles pending page events; it needs currentNode set and its colorBlue inside its children,
    * since the last step reads the selected child.
    */
   private void processEvents() {
      if(this.pendingEvent) {
         this.pendingEvent = false;
         // With both an event and a load pending, only the status text is shown and the method
         // returns with pendingLoad still set, so the load runs on a later call.
         if(this.pendingLoad) {
            this.setStatusText(this.strings[279]);
            return;
         }
      }

      if(this.pendingLoad) {
         // The load flag and loadStep are cleared first, so a failure below cannot make the load
         // repeat.
         this.pendingLoad = false;
         this.loadStep = 0;
         // Only bonusFlag 11 takes the page-change path; any other value just refreshes focus when
         // the page's colorRed is 25.
         if(this.bonusFlag != 11) {
            if(this.currentNode.colorRed == 25) {
               try {
                  this.refreshFocus();
               } catch (Exception e) {
                  ;
               }
            }
         } else {
            // setPage makes pageFD current, so colorRed and nextNode below refer to pageFD. If
            // setVibration reports no leader, the menu moves on to pageFD's nextNode.
            this.setPage(this.pageFD);
            this.currentNode.colorRed = 20;
            boolean started = this.setVibration(false);
            if(!started) {
               this.setPage(this.currentNode.nextNode);
               this.resetView();
               return;
            }
         }
      }

      Actor selected = this.currentNode.children[this.currentNode.colorBlue];
      // Bit 32 of the selected item's colliderRadius asks for a focus refresh on every call while
      // that item is selected.
      if((selected.colliderRadius & 32) != 0) {
         try {
            this.refreshFocus();
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Resets scrolling and effect state and scrolls the list so the selected row is visible.
    */
   private void resetView() {
      this.menuOffset = 0;
      this.locked = true;
      this.fxTimer = 0;
      Actor selected = this.currentNode.children[this.currentNode.colorBlue];
      // On the two exit pages the award index follows the selected item's coinCount2.
      if(this.currentNode == this.exitNode || this.currentNode == this.exitMenu) {
         this.setAwardIndex(selected.coinCount2);
      }

      // Keeps the selection inside a nine-row window. Example: firstVisible 0 and colorBlue 12
      // give 13 rows, more than 9, so firstVisible becomes 4 and rows 4 to 12 show; with colorBlue
      // 2 and firstVisible 4, firstVisible jumps back to 2.
      if(this.firstVisible <= this.currentNode.colorBlue) {
         if(this.currentNode.colorBlue - this.firstVisible + 1 > 9) {
            this.firstVisible = this.currentNode.colorBlue - 9 + 1;
         }
      } else {
         this.firstVisible = this.currentNode.colorBlue;
      }

      this.countdown = this.clockMillis + 2000;
   }

   /**
    * Switches the current page, then calls resetView to recompute scrolling from row 0.
    */
   private void setPage(Actor actor) {
      // Requests garbage collection before the switch so objects the previous page released can be
      // reclaimed.
      System.gc();
      this.currentNode = actor;
      this.firstVisible = 0;
      if(this.currentNode == this.exitNode) {
         // On the exit node the selection comes back from awardIndex, so returning to it reselects
         // the last award.
         this.currentNode.colorBlue = this.awardIndex;
         int[] angles = Actor.angleTable;
         if(0 != 0) {
            initialized = true;
         }
      }

      if(this.currentNode == this.entryMenu || this.currentNode == this.exitNode || this.currentNode == this.exitMenu) {
         int[] angles = Actor.angleTable;
         if(0 != 0) {
            initialized = true;
         }

         // The entry and exit pages apply the stored awardIndex again before resetView, which on
         // the exit pages can then replace it with the selected item's coinCount2.
         this.setAwardIndex(this.awardIndex);
      }

      this.resetView();
   }

   /**
    * Maps key codes: 3 and 19 pause, 4 and 20 to 22 resume, and 10 toggles car 0's active2; other
    * codes are ignored.
    */
   private void handleKey(int key) {
      switch(key) {
      case 3:
      case 19:
         this.setPaused(true);
         return;
      case 4:
      case 20:
      case 21:
      case 22:
         this.setPaused(false);
         return;
      case 10:
         if(!this.cars[0].active2) {
            this.cars[0].active2 = true;
         } else {
            // Moves heading2 into the range 0x800000 to 0x17FFFFF without changing its value
            // modulo 0x1000000. Example: 0x100000 minus 0x800000, masked, gives 0x900000, and
            // adding 0x800000 gives 0x1100000. Bit 2 of stateFlags is then set.
            this.cars[0].heading2 -= 8388608;
            this.cars[0].heading2 &= 0xFFFFFF;
            this.cars[0].heading2 += 8388608;
            this.cars[0].active2 = false;
            this.stateFlags |= 2;
         }
      default:
      }
   }

   /**
    * Steps charIndexA through labelTable[index] one character per call, wrapping to 0 at the end.
    */
   private void stepText(int index) {
      if(this.charIndexA < this.labelTable[index].length()) {
         if(this.toggleFlag) {
            this.curCharA = this.labelTable[index].charAt(this.charIndexA++);
         } else {
            // With toggleFlag false the character becomes the index itself and charIndexA does not
            // move, so only the wrap check below can reset it.
            this.curCharA = (char)index;
         }
      }

      if(this.charIndexA == this.labelTable[index].length()) {
         // A one-character label sets lineStart to -1 when it wraps; an empty label just resets
         // the index.
         if(this.charIndexA == 1) {
            this.lineStart = -1;
         }

         this.charIndexA = 0;
      }

   }

   /**
    * Steps charIndex through labelTable[index] one character per call; as in stepText, a
    * one-character label sets charIndexB to -1 when it wraps.
    */
   private void stepLabel(int index) {
      if(this.charIndex < this.labelTable[index].length()) {
         this.curChar = this.labelTable[index].charAt(this.charIndex++);
      }

      if(this.charIndex == this.labelTable[index].length()) {
         if(this.charIndex == 1) {
            this.charIndexB = -1;
         }

         this.charIndex = 0;
      }

   }

   /**
    * Shows strings[index] only while a dialog is up and not exiting; in every other case the
    * pending event is dropped.
    */
   private void queueText(int index) {
      if(this.hasDialog) {
         if(!this.exiting) {
            this.setStatusText(this.strings[index]);
         } else {
            this.pendingEvent = false;
         }
      } else {
         this.pendingEvent = false;
      }

   }

   public final void keyReleased(int keyCode) {
      int[] angles = Actor.angleTable;
      // This condition always holds, so every release is recorded into keysUp.
      if(0 == 0 || this.inputState != 4) {
         this.keysUp |= toFlagBits(keyCode);
      }

   }

   public final void keyPressed(int keyCode) {
      int[] angles = Actor.angleTable;
      // As in keyReleased, every press is ORed into keysDown.
      if(0 == 0 || this.inputState != 4) {
         this.keysDown |= toFlagBits(keyCode);
      }

   }

   /**
    * Drops references to the M3G vertex arrays, appearances and index data so they can be
    * collected; vertexBuffer and meshes are kept.
    */
   private void releaseArrays() {
      if(this.vertexArrays != null) {
         // Elements are cleared before the array itself in case another reference to the array
         // still exists.
         for(int i = 0; i < this.vertexArrays.length; ++i) {
            this.vertexArrays[i] = null;
         }

         this.vertexArrays = null;
      }

      if(this.appearances != null) {
         for(int i = 0; i < this.appearances.length; ++i) {
            this.appearances[i] = null;
         }

         this.appearances = null;
      }

      if(this.appearanceIndex != null) {
         this.appearanceIndex = null;
      }

      this.colorIndex = null;
      this.indexArray = null;
   }

   /**
    * Releases every menu page: for each item array and its group node, the first childCount slots
    * are cleared and the group node is set to null. Each item array must hold at least as many
    * entries as its group's childCount.
    */
   private void buildFonts() {
      // An array is cleared only when both it and its group are present, but the group field is
      // set to null in any case.
      if(this.actionItems != null && this.actionGroup != null) {
         for(int i = 0; i < this.actionGroup.childCount; ++i) {
            this.actionItems[i] = null;
         }
      }

      this.actionGroup = null;
      if(this.optionItems != null && this.optionGroup != null) {
         for(int i = 0; i < this.optionGroup.childCount; ++i) {
            this.optionItems[i] = null;
         }
      }

      this.optionGroup = null;
      if(this.bodyItems != null && this.bodyGroup != null) {
         for(int i = 0; i < this.bodyGroup.childCount; ++i) {
            this.bodyItems[i] = null;
         }
      }

      this.bodyGroup = null;
      if(this.pagesFD != null && this.pageFD != null) {
         for(int i = 0; i < this.pageFD.childCount; ++i) {
            this.pagesFD[i] = null;
         }
      }

      this.pageFD = null;
      if(this.boxItems != null && this.labelFont != null) {
         for(int i = 0; i < this.labelFont.childCount; ++i) {
            this.boxItems[i] = null;
         }
      }

      this.labelFont = null;
      if(this.bottomItems != null && this.bottomGroup != null) {
         for(int i = 0; i < this.bottomGroup.childCount; ++i) {
            this.bottomItems[i] = null;
         }
      }

      this.bottomGroup = null;
      if(this.pagesA != null && this.entryMenu != null) {
         for(int i = 0; i < this.entryMenu.childCount; ++i) {
            this.pagesA[i] = null;
         }
      }

      this.entryMenu = null;
      if(this.colorItems != null && this.colorGroup != null) {
         for(int i = 0; i < this.colorGroup.childCount; ++i) {
            this.colorItems[i] = null;
         }
      }

      this.colorGroup = null;
      if(this.borderItems != null && this.borderGroup != null) {
         for(int i = 0; i < this.borderGroup.childCount; ++i) {
            this.borderItems[i] = null;
         }
      }

      this.borderGroup = null;
      if(this.pagesB != null && this.exitNode != null) {
         for(int i = 0; i < this.exitNode.childCount; ++i) {
            this.pagesB[i] = null;
         }
      }

      this.exitNode = null;
      if(this.pagesC != null && this.exitMenu != null) {
         for(int i = 0; i < this.exitMenu.childCount; ++i) {
            this.pagesC[i] = null;
         }
      }

      this.exitMenu = null;
      if(this.pagesFj != null && this.backNode != null) {
         for(int i = 0; i < this.backNode.childCount; ++i) {
            this.pagesFj[i] = null;
         }
      }

      this.backNode = null;
      if(this.navItems != null && this.mainScreen != null) {
         for(int i = 0; i < this.mainScreen.childCount; ++i) {
            this.navItems[i] = null;
         }
      }

      this.mainScreen = null;
      if(this.fontPoolA != null && this.fontGroupA != null) {
         for(int i = 0; i < this.fontGroupA.childCount; ++i) {
            this.fontPoolA[i] = null;
         }
      }

      this.fontGroupA = null;
      if(this.fontPoolB != null && this.defaultActor != null) {
         for(int i = 0; i < this.defaultActor.childCount; ++i) {
            this.fontPoolB[i] = null;
         }
      }

      this.defaultActor = null;
      if(this.pageItems != null && this.defaultItem != null) {
         for(int i = 0; i < this.defaultItem.childCount; ++i) {
            this.pageItems[i] = null;
         }
      }

      this.defaultItem = null;
      if(this.pagesFv != null && this.pageFv != null) {
         for(int i = 0; i < this.pageFv.childCount; ++i) {
            this.pagesFv[i] = null;
         }
      }

      this.pageFv = null;
      if(this.backgroundItems != null && this.backgroundGroup != null) {
         for(int i = 0; i < this.backgroundGroup.childCount; ++i) {
            this.backgroundItems[i] = null;
         }
      }

      this.backgroundGroup = null;
      if(this.extraItems != null && this.extraGroup != null) {
         for(int i = 0; i < this.extraGroup.childCount; ++i) {
            this.extraItems[i] = null;
         }
      }

      this.extraGroup = null;
      if(this.backMenus != null && this.focusCar != null) {
         for(int i = 0; i < this.focusCar.childCount; ++i) {
            this.backMenus[i] = null;
         }
      }

      this.focusCar = null;
   }

   /**
    * Empties the cell grid: cellHits holds six entries per row, so cellTotal 4 clears 24 entries
    * to -1, while rowCounts gets 0 per row and all six colCounts get -1.
    */
   public final void resetCells() {
      for(int i = 0; i < this.cellTotal * 6; ++i) {
         this.cellHits[i] = -1;
      }

      for(int i = 0; i < this.cellTotal; ++i) {
         this.rowCounts[i] = 0;
      }

      for(int i = 0; i < 6; ++i) {
         this.colCounts[i] = -1;
      }

      this.dirtyCount = 0;
      this.currentPos = 0;
   }

   /**
    * Result callback for a dialog request; it does nothing while exiting. Success localizes the
    * first ten labelTexts, so that array needs at least ten entries.
    */
   public final void startDialog(boolean success) {
      if(!this.exiting) {
         if(!success) {
            // Failure flags pendingChange and restarts dialogTimer, so isIdle stays false until
            // that flag is cleared.
            this.pendingChange = true;
            this.dialogTimer = 0;
            this.busy3 = false;
         } else {
            for(int i = 0; i < 10; ++i) {
               if(this.labelTexts[i] != null) {
                  this.labelTexts[i] = this.localizeText(this.labelTexts[i]);
               }
            }

            this.busy3 = true;
            this.flags2 = 0;
         }
      }
   }

   /**
    * Same as startDialog but without localizing labels.
    */
   public final void startTransition(boolean success) {
      if(!this.exiting) {
         if(success) {
            this.busy3 = true;
            this.flags2 = 0;
         } else {
            this.pendingChange = true;
            this.dialogTimer = 0;
            this.busy3 = false;
         }
      }
   }

   /**
    * A failure takes precedence over success; with neither flag, busy3 is set but flags2 keeps its
    * value.
    */
   public final void updateDialog(boolean success, boolean failed) {
      if(!this.exiting) {
         if(failed) {
            this.pendingChange = true;
         } else if(success) {
            this.busy3 = true;
            this.flags2 = 0;
         } else {
            this.busy3 = true;
         }
      }
   }

   /**
    * Starts command 7 for menuType; it needs menuLabels[menuType] to exist.
    */
   private void openMenu(int menuType) {
      this.getCursorPos();
      if(!this.exiting) {
         this.busy3 = false;
         this.pendingChange = false;

         int i;
         // The three result slots are cleared first so no results from an earlier request remain.
         for(i = 0; i < 3; ++i) {
            this.countsA[i] = 0;
            this.itemLabels[i] = "";
            this.countsB[i] = 0;
         }

         // With no leader, pendingChange is flagged and no thread starts.
         if(!this.hasLeader) {
            this.busy3 = false;
            this.pendingChange = true;
            return;
         }

         i = 0;
         this.pendingCommand = 7;
         this.retries = 10;

         // When a request does start, the labels end up null rather than empty strings.
         for(; i < 3; ++i) {
            this.itemLabels[i] = null;
            this.countsA[i] = 0;
            this.countsB[i] = 0;
         }

         this.infoText = this.menuLabels[menuType];
         this.startThread();
      }

   }

   /**
    * Starts command 3 with ten retries. Returns false only when there is no leader; while exiting
    * it returns true without starting anything.
    */
   private boolean setVibration(boolean flag) {
      this.getCursorPos();
      if(!this.exiting) {
         this.busy3 = false;
         this.pendingChange = false;
         if(!this.hasLeader) {
            this.busy3 = false;
            this.pendingChange = true;
            return false;
         }

         this.pendingCommand = 3;
         this.retries = 10;
         this.startThread();
      }

      return true;
   }

   /**
    * Starts command 2 with the given action. inputLocked blocks a second request and is not
    * cleared in this method, so until it is cleared elsewhere later calls return false.
    */
   private boolean startRequest(int action) {
      this.getCursorPos();
      if(!this.exiting && !this.inputLocked) {
         this.inputLocked = true;
         this.pendingChange = false;
         this.busy3 = false;
         this.pendingAction = action;
         this.pendingCommand = 2;
         this.startThread();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Starts command 4; returns false only while exiting.
    */
   private boolean startRefresh() {
      this.getCursorPos();
      if(!this.exiting) {
         this.pendingChange = false;
         this.busy3 = false;
         this.pendingCommand = 4;
         this.startThread();
         return true;
      } else {
         return false;
      }
   }

   private boolean isIdle() {
      return !this.busy3 && !this.pendingChange;
   }

   /**
    * The char constant is 20000, so this is true once flags2 is more than 20000 above lastActive.
    */
   private boolean isTimedOut() {
      return this.flags2 - this.lastActive > '\u4e20';
   }

   /**
    * Increments session.gapB, which mode 5 holds at 0; the result is always false.
    */
   private boolean advanceCounter() {
      this.session.gapB++;
      if(this.mode == 5) {
         this.session.gapB = 0;
      }

      return false;
   }

   /**
    * While times[0] is not 500000000, the combo grows by one when session.childCount is between -3
    * and 5, up to a limit of 9; any other case clears comboFlag. Returns true only when the combo
    * grew.
    */
   private boolean tryComboStep() {
      if(this.times[0] != 500000000) {
         if(this.comboCount < 9) {
            switch(this.session.childCount) {
            case -3:
            case -2:
            case -1:
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
               ++this.comboCount;
               this.comboFlag = 1;
               return true;
            default:
               break;
            }
         }

         this.comboFlag = 0;
      }

      return false;
   }

   /**
    * Applies one of three camera presets chosen by bonusTimer, only while cameraFollow is set. Any
    * other bonusTimer leaves the presets as they are but still copies baseThrottle into targetX.
    */
   private void applyTheme() {
      if(this.cameraFollow) {
         switch(this.bonusTimer) {
         case 0:
            this.baseThrottle = -300;
            this.heightOffset = -55;
            this.baseHeight = -372827;
            break;
         case 1:
            this.baseThrottle = 0;
            this.heightOffset = 490;
            this.baseHeight = 0;
            char[][][] cells = this.session.cellBuf;
            if(0 != 0) {
               Actor current = this.session;
               if(0 != -1) {
                  this.heightOffset += 150;
               }
            }
            break;
         case 2:
            this.baseThrottle = -200;
            this.heightOffset = -350;
            this.baseHeight = -699050;
         }

         this.targetX = this.baseThrottle;
      }

   }

   /**
    * Empties the placed-object tables and sets nodeCount to 0, so nothing reads the arrays after
    * they are dropped.
    */
   private void releaseTiles() {
      this.nodeCount = 0;
      if(this.objectKinds != null) {
         this.objectKinds = null;
         this.objectKinds = null;
      }

      if(this.objectPositions != null) {
         this.objectPositions = null;
         this.objectPositions = null;
      }

      if(this.spriteTextureIds != null) {
         this.spriteTextureIds = null;
         this.spriteTextureIds = null;
      }

      if(this.activeSlots != null) {
         this.activeSlots = null;
         this.activeSlots = null;
      }

      if(this.objectTimers != null) {
         this.objectTimers = null;
         this.objectTimers = null;
      }

   }

   /**
    * Drops the effect tables and resets extraCount to 0.
    */
   private void releaseExtras() {
      this.extraCount = 0;
      if(this.effectIds != null) {
         this.effectIds = null;
         this.effectIds = null;
      }

      this.effectTimes = null;
      this.effectTimes = null;
   }

   /**
    * Remembers the mode to return to, unless already in mode 3, and clears bonusScore. In mode 2
    * the switch to mode 3 is deferred by setting hasPending.
    */
   private void setIdleMode() {
      this.bonusScore = 0;
      if(this.mode != 3) {
         this.previousMode = this.mode;
      }

      if(this.mode != 2) {
         this.setMode(3);
      } else {
         this.hasPending = true;
      }

   }

   /**
    * Enters mode 4 for play. getSideOfTrack is called only while cachedCount is 0, so a result of
    * 0 is asked for again on the next call.
    */
   private void beginPlay() {
      if(this.cachedCount == 0) {
         this.cachedCount = this.getSideOfTrack();
      }

      // On the first call, while initFlag is 0, the frame and car 0's posX, posY and altitude are
      // saved into initFlag, phaseA, penaltyCount and pageIndex.
      if(this.initFlag == 0) {
         this.initFlag = this.animFrame;
         this.phaseA = this.cars[0].posX;
         this.penaltyCount = this.cars[0].posY;
         this.pageIndex = this.cars[0].altitude;
      }

      // A bonusTimer of 1 becomes 2, which selects the third camera preset the next time
      // applyTheme runs.
      if(this.bonusTimer == 1) {
         this.bonusTimer = 2;
      }

      this.session.active2 = true;
      if(this.mode != 4) {
         this.setMode(4);
      }

   }

   /**
    * Bit 65536 of bonusScore requests a preset change; it is cleared afterwards, since -65537
    * masks out only that bit.
    */
   private void cycleVariant() {
      if((this.bonusScore & 65536) == 65536) {
         if(0 == 0 && this.animFrame > 10100) {
            // After animFrame 10100 the preset alternates between 0 and 1, because reaching 2
            // wraps to 0; earlier frames always use 0.
            ++this.bonusTimer;
            if(this.bonusTimer >= 2) {
               this.bonusTimer = 0;
            }
         } else {
            this.bonusTimer = 0;
         }

         this.applyTheme();
         this.bonusScore &= -65537;
      }

   }

   /**
    * Builds the track for the session and places the camera. Any exception is swallowed, so a
    * failed load leaves whatever fields were already set.
    */
   private void loadLevel() {
      try {
         // bonusTimer is set to 0 just before applyTheme, so the level always starts with preset
         // 0.
         this.bonusTimer = 2;
         char[][][] cells = this.session.cellBuf;
         this.bonusTimer = 0;
         this.applyTheme();
         this.buildTrack(this.session.distance2, this.session.extentA);
         // Each indexData record has five shorts; fields 0 and 1 of record baseTime, times 16,
         // give the camera start. Example: a field of 100 gives 1600.
         this.cameraX = this.indexData[this.baseTime * 5 + 0] << 4;
         this.cameraZ = this.indexData[this.baseTime * 5 + 1] << 4;
         this.cameraY2 = 0;
         this.cameraTime = 4194304;
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Takes one reference on each of 15 images. An exception stops the remaining loads, and the
    * references already taken are kept.
    */
   private void loadImages() {
      try {
         this.loadImage(148, false);
         this.loadImage(254, false);
         this.loadImage(166, false);
         this.loadImage(262, false);
         this.loadImage(258, false);
         this.loadImage(174, false);
         this.loadImage(270, false);
         this.loadImage(200, false);
         this.loadImage(196, false);
         this.loadImage(204, false);
         this.loadImage(212, false);
         this.loadImage(224, false);
         this.loadImage(192, false);
         this.loadImage(188, false);
         this.loadImage(184, false);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Releases the same 15 ids as loadImages, so both lists must be kept in step.
    */
   private void unloadImages() {
      try {
         this.releaseImage2(148);
         this.releaseImage2(254);
         this.releaseImage2(166);
         this.releaseImage2(262);
         this.releaseImage2(258);
         this.releaseImage2(174);
         this.releaseImage2(270);
         this.releaseImage2(200);
         this.releaseImage2(196);
         this.releaseImage2(204);
         this.releaseImage2(212);
         this.releaseImage2(224);
         this.releaseImage2(192);
         this.releaseImage2(188);
         this.releaseImage2(184);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Stops the screen and, when alarmLevel is positive, runs action 403 (the char constant);
    * exceptions are swallowed.
    */
   private void loadHud() {
      try {
         this.stopScreen();
         if(this.alarmLevel > 0) {
            this.handleAction('\u0193');
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Starts a fresh Thread on app each call, without waiting for any earlier one, and ignores
    * failures to start.
    */
   private void startThread() {
      if(!this.exiting) {
         try {
            (new Thread(app)).start();
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Starts command 0 with the player name and, on platforms 2 and 3, a required body. When
    * connecting is already set it returns true without starting a thread; connecting is not
    * changed here.
    */
   private boolean connect(String name, String body) {
      if(!this.exiting) {
         if(this.connecting) {
            return true;
         } else {
            if(platform == 2 || platform == 3) {
               if(body == null) {
                  return false;
               }
               // The strings are copied into new instances before the thread is started.
               this.requestBody = new String(body);
            }

            this.playerName2 = new String(name);

            try {
               this.pendingCommand = 0;
               (new Thread(app)).start();
            } catch (Exception e) {
               return false;
            }

            return true;
         }
      } else {
         return false;
      }
   }

   // Replaces each "$n" in the format with args[n]; indexes outside args are dropped.
   private void formatMessage(String format, String[] args) {
      int i = 0;
      StringBuffer buf = new StringBuffer();

      int pos;
      int argIndex;
      // 36 is '$' and 48 is '0', so only one-digit indexes work. Example: "Hi $0!" with args
      // {"Bob"} gives "Hi Bob!". A '$' as the last character makes charAt throw.
      while((pos = format.indexOf(36, i)) != -1) {
         buf.append(format.substring(i, pos));
         argIndex = format.charAt(pos + 1) - 48;
         if(argIndex >= 0 && argIndex < args.length) {
            buf.append(args[argIndex]);
         }

         // Skips the '$' and its digit, whether or not the index matched.
         i = pos + 2;
      }

      buf.append(format.substring(i, format.length()));
      this.text = buf.toString();
   }

   /**
    * Draws the image in a slot at drawX, drawY, limited to the part of the area that lies inside
    * the clip rectangle.
    */
   public final void drawClipped(int slot, int drawX, int drawY, int areaX, int areaY, int areaWidth, int areaHeight, boolean useIcon) {
      // Trims the area to the clip rectangle. Example: clipX 0 with areaX -10 and width 50 gives
      // areaX 0 and width 40.
      if(areaX < this.clipX) {
         areaWidth -= this.clipX - areaX;
         areaX = this.clipX;
      }

      if(areaX + areaWidth > this.clipX + this.clipWidth) {
         areaWidth = this.clipX + this.clipWidth - areaX;
      }

      if(areaY < this.clipY) {
         areaHeight -= this.clipY - areaY;
         areaY = this.clipY;
      }

      if(areaY + areaHeight > this.clipY + this.clipHeight) {
         areaHeight = this.clipY + this.clipHeight - areaY;
      }

      // An area with nothing left inside the clip draws nothing and leaves the Graphics clip
      // alone. Otherwise the clip is set before the null checks and is not restored, even when
      // nothing is drawn.
      if(areaWidth > 0 && areaHeight > 0) {
         graphics.setClip(areaX, areaY, areaWidth, areaHeight);
         if(this.images[slot] == null) {
            return;
         }

         if(useIcon && this.icons[slot] == null) {
            return;
         }

         if(useIcon) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so drawX, drawY is the image's top-left
            // corner.
            graphics.drawImage(this.icons[slot], drawX, drawY, 20);
         } else {
            graphics.drawImage(this.images[slot], drawX, drawY, 20);
         }
      }

   }

   public final void loadImage(int imageId, boolean loadFlipped) {
      // Slot entries keep the image slot in the high 16 bits and a reference count in the low 16 bits.
      short midSlot = (short)((this.spriteData[imageId + 2] & -65536) >> 16);
      // The word at midSlot keeps the reference count in its low half and the image slot in its
      // high half; the next word's low half is the file id.
      short refCount = (short)(this.spriteData[midSlot + 0] & '\uffff');
      int newCount = refCount + 1;
      short realSlot = (short)((this.spriteData[midSlot + 0] & -65536) >> 16);
      short fileId = (short)(this.spriteData[midSlot + 0 + 1] & '\uffff');
      // Only the first reference reads the file: file id 37 loads "/37.png", and "/f/37.png" too
      // when loadFlipped is set.
      if(0 == refCount) {
         String path = new StringBuffer().append("/").append(Integer.toString(fileId)).append(".png").toString();
         this.images[realSlot] = Image.createImage(path);
         if(loadFlipped) {
            this.icons[realSlot] = Image.createImage(new StringBuffer().append("/f/").append(Integer.toString(fileId)).append(".png").toString());
         }
      }

      // The count is stored only after loading succeeds, so a failed createImage leaves the count
      // unchanged.
      int packed = this.spriteData[midSlot + 0] & -65536 | newCount << 0;
      this.spriteData[midSlot + 0] = packed;
   }

   /**
    * Loads a data blob on its first reference. spriteData[id + 1] gives the slot, whose word keeps
    * the resource key in its high half and the count in its low half.
    */
   public final void loadData(int id) {
      try {
         short dataSlot = (short)(this.spriteData[id + 1] & '\uffff');
         short refCount = (short)(this.spriteData[dataSlot + 0] & '\uffff');
         int newCount = refCount + 1;
         if(0 == refCount) {
            short dataKey = (short)((this.spriteData[dataSlot + 0] & -65536) >> 16);
            String path = new StringBuffer().append("/").append(Integer.toString(dataKey)).append(".dat").toString();
            DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(path));

            try {
               // A .dat file starts with an int byte length, followed by exactly that many bytes.
               this.dataBlobs[dataKey] = new byte[is.readInt()];
               is.readFully(this.dataBlobs[dataKey]);
            } finally {
               is.close();
            }
         }

         int packed = this.spriteData[dataSlot + 0] & -65536 | newCount << 0;
         this.spriteData[dataSlot + 0] = packed;
      } catch (Throwable t) {
         // Any Throwable is passed to rethrow and the result is thrown, so callers see the failure
         // and the count stays unchanged.
         throw rethrow(t);
      }
   }

   /**
    * Releases one reference on each image of a group. The group's slot keeps the member count in
    * its high half, and each member's image id is the low half of the entry after groupEntry's
    * result.
    */
   public final void unloadGroup(int groupId) {
      short groupSlot = (short)(this.spriteData[groupId + 1] & '\uffff');
      short count = (short)((this.spriteData[groupSlot + 0] & -65536) >> 16);

      for(int i = 0; i < count; ++i) {
         int entry = groupEntry(groupSlot, i) + 1;
         short imageId = (short)(this.spriteData[entry] & '\uffff');
         this.releaseImage2(imageId);
      }

   }

   /**
    * Takes one reference on each image of a group, read the same way as in unloadGroup; no image
    * is loaded flipped.
    */
   public final void loadGroup(int groupId) {
      short groupSlot = (short)(this.spriteData[groupId + 1] & '\uffff');
      short count = (short)((this.spriteData[groupSlot + 0] & -65536) >> 16);

      for(int i = 0; i < count; ++i) {
         int entry = groupEntry(groupSlot, i) + 1;
         short imageId = (short)(this.spriteData[entry] & '\uffff');
         this.loadImage(imageId, false);
      }

   }

   /**
    * Drops one reference to an image, and nulls its images slot when the count reaches 0; the
    * icons entry is left alone.
    */
   public final void releaseImage2(int imageId) {
      short midSlot = (short)((this.spriteData[imageId + 2] & -65536) >> 16);
      int refCount = (short)(this.spriteData[midSlot + 0] & '\uffff') - 1;
      if(refCount == 0) {
         short realSlot = (short)((this.spriteData[midSlot + 0] & -65536) >> 16);
         this.images[realSlot] = null;
      }

      // A release with the count already at 0 gives -1, which is stored as 0 and nulls nothing.
      // Example: 1 becomes 0 and drops the image, then 0 stays at 0.
      if(refCount < 0) {
         refCount = 0;
      }

      int packed = this.spriteData[midSlot + 0] & -65536 | refCount << 0;
      this.spriteData[midSlot + 0] = packed;
   }
}
