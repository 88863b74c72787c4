import java.io.DataInputStream;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet entry point that also holds the shared state: staged resource loading, outfit drawing,
 * text helpers, and key masks updated from the event thread under keyLock.
 *
 * Shared game state lives in static fields. Every selectRegion or setRegion call in these drawing
 * methods is matched by exactly one closeRegion, and nested pairs close inner-first. Keep the
 * counts equal when editing any of them.
 */
public class Main
extends MIDlet
implements Runnable {
    private static boolean pendingSettingsWrite;
    private static boolean pendingSettingsLoad;
    private static boolean settingsLoaded = false;
    private static boolean pendingProgressWrite;
    private static boolean pendingProgressLoad;
    private static boolean progressLoaded = false;
    private static boolean pendingLevelLoad;
    private static boolean pendingModeLoad;
    private static boolean getMoreEnabled;
    public static int maxWaitMillis = 60;
    public static GameCanvas canvas;
    public static Display display;
    public static Main instance;
    public static final Object keyLock = new Object();
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int offsetX;
    public static int offsetY;
    /**
     * Holds the frame stack: two base ints (the full layout width and height), then six ints per
     * pushed frame in the order x, y, x2, y2, width, height. That leaves room for eleven nested
     * frames, and pushRectAt does no bounds check, so a twelfth nested push throws.
     */
    private static int[] frameStack = new int[72];
    private static int stackTop;
    private static String[] texts;
    public static final int[] sineTable = new int[91];
    public static int[] loadProgress;
    public static final byte[] readBuffer;
    public static DataInputStream imageStream;
    public static int readPosition;
    public static int readLength;
    public static int readIndex;
    public static int target;
    private static boolean textsLoaded;
    private static boolean gameOver;
    private static boolean busy;
    private static boolean queuedTasksDone;
    private static long lastUpdateTime;
    private static boolean isTimingStarted;
    private static byte[][] outfitData;
    private static byte[][] imageHeaders;
    private static byte[][] extraData;
    private static Image[] images;
    private static byte[] imageInUse;
    private static int imageSlotCount;
    private static boolean groupUnread;
    private static int imageDataLength;
    private static boolean timerActive;
    private static int numberBuffer;
    private static long keyPressedBits;
    private static long keyReleasedBits;
    private static long heldKeyBits;
    private static long heldKeyBitsNeg;
    private static long pendingReleaseBits;
    private static long pendingReleaseBitsNeg;
    private static int phaseA;
    private static int phaseB;
    private static int keyPressTime;
    private static int keyReleaseTime;
    public static int[][] levelTable;
    public static int[] spriteIds;
    private Timer frameTimer;
    private FrameTask frameTask;
    private static final Sprite[] sprites;
    private static short[] lineLengths;
    private static char alignMode;
    public static int helpTopic;
    public static int currentLevel;
    public static int selectedMode;
    private static Thread[] threadPool;
    private static Image[] splashImages;
    private static int scoreA;
    private static int scoreB;
    public static boolean loadStarted;
    public static int animTick;
    public static volatile int gameState;
    private static boolean exitRequested;
    private static long[] commandMasks;
    private static int[] currentValues;
    private static final Stopwatch masterClock;
    public static int screenId;
    private static int pendingAction;
    private static int[] slotList;
    private static int[] labelIndexes;
    private static int itemCount;
    private static int baseTime;
    private static int deadline;
    private static int frameStamp;
    private static boolean ready;
    private static boolean stopped;
    private static boolean transitioning;
    private static Sprite screenSprite;
    private static int lastKey;
    private static int lastKeyPrev;
    private static boolean enterDone;
    private static boolean secondaryDone;
    private static boolean initialized;
    private static boolean inSetState;
    private static int lastMenuId;
    private static int[] screenHistory;
    private static int[] animationLengths;
    private static byte[][] stepStartFrames;
    private static byte[][] stepEndFrames;
    private static boolean[] loopingAnimations;
    private static byte[][][] animationFrames;
    private static int partCount;
    private static int[] partOffsets;
    private static int animIndex;
    private static int pendingAnim;
    private static int stepIndex;
    private static int currentFrame;
    private static int elapsed;
    private static int pageIndex;
    private static int baseSpeed;
    private static boolean optionFlag;
    public static int difficulty;
    public static boolean dialogOpen;
    public static int gameMode;
    public static int countdownBeatStart;
    public static int countdownBeat;
    public static boolean screenFlag;
    public static int previousStage;
    public static byte[][] levelMaps;
    public static int[] levelSizes;
    public static int timeScale;
    public static Stopwatch gameClock;
    public static Stopwatch audio;
    public static boolean[] pressed;
    public static int[] lanePressTime;
    public static int[] cellTimes;
    public static int[] laneRatings;
    public static int[] laneMissTime;
    public static int[] popupAges;
    public static int[] popupPoints;
    public static int[] popupLanes;
    public static int[] laneBoxX;
    public static int[] laneBoxY;
    public static int[] noteSlotLanes;
    public static int[] noteSpeeds;
    public static int[] notePositions;
    public static int comboCount;
    public static int maxCombo;
    public static int hitCount;
    public static int missCount;
    public static boolean fullCombo;
    public static int songLength;
    public static int songPosition;
    public static int noteIndex;
    public static int noteCount;
    public static int tempo;
    public static int beatTime;
    public static int lastBeat;
    public static int beatCount;
    public static int scoreValue;
    public static int displayedScore;
    public static int highScore;
    public static String[] messages;
    public static int[] messageTimers;
    public static int menuIndex;
    public static int menuLength;
    public static int score;
    public static int menuScroll;
    public static int menuTop;
    public static int menuItemHeight;
    public static boolean menuChanged;
    public static boolean menuVisible;
    public static int fadeLevel;
    public static int fadeTarget;
    public static int shakeX;
    public static int shakeY;
    public static int flashTime;
    public static int flashColor;
    public static int messageId;
    public static int messageTime;
    public static int[] savedNotePos;
    public static int laneCount;
    public static int laneWidth;
    public static int laneSpacing;
    public static boolean laneHighlight;
    public static int hitLineY;
    public static int noteSpeed;
    public static int noteHeight;
    public static int judgeTime;
    public static int judgeResult;
    public static int judgeLane;
    public static int[] highScores;
    public static boolean[] completedSongs;
    public static boolean[][] unlockedLevels;
    public static char[] charBuffer;
    public static StringBuffer textBuffer;
    public static int[] keyHeld2;
    public static int hoverLane;
    public static int prevHoverLane;
    public static int pressedLane;
    public static int pressedTime;
    private static final int[][] hitRanges;
    public static int lastLaneKeyTime;
    public static int maxAge;
    public static int[] holdOpenTimes;
    public static int phase;
    public static int nextLane;
    public static int lastChosen;
    public static int nextDeadline;
    public static int startTime;
    public static int answerTimeout;
    public static int[] slotFrame;
    public static boolean finalSequence;
    public static boolean hasPrevPick;
    public static int loadedLevelMode;
    public static int loadedDifficulty;
    public static int loadedAssetMode;
    public static int dataPos;
    public static boolean keysEnabled;
    public static int sessionState;
    public static int letterSpread;
    private static final String[] slotNames;
    private static final int[] colors;
    private static int hoverSlot;
    private static int numbersHalfHeight;
    private static Image numbersImage;
    private static Image starImage;
    private static int cachedHeaderIndex;
    private static String cachedHeader;
    private static int cachedSelection;
    private static int cachedScore;
    private static String cachedScoreText;
    private static int cachedLevel;
    private static String cachedLevelText;
    private static int cachedStage;
    private static String cachedStageText;
    private static int lineCountScreen;
    private static int screenLineCount;
    public static int listRowCount;
    public static int listTopMargin;
    private static int listTopRow;
    public static int progressShown;
    public static int progressTarget;
    public static boolean loaderWorkDone;
    public static int loaderAction;
    public static int titleSelection;
    private static boolean needsReload;
    public static int selectedItem;
    public static int imageChoiceCount;
    public static String[] dialogLines;
    public static int dialogPageLines;
    public static int dialogTopLine;
    public static int dialogLineCount;
    private static Image[] extraImages;
    private static byte[] extraBytes;
    private static boolean isPaused, isLoading, dirty, isBusy = false;
    private static boolean dirtyFlagA, isMuted, dirtyFlagC;
    
    public static int visibilityMask, rangeStart, rangeEnd;
    public static int loadIndex;
    private static boolean isImageQueueIdle, loaderDone;
    private static long lastTime;
    private static boolean groupBytesHeld;
    private static int lastKeyCode;
    private static int lastFrameCounter;
    public static int auxValue, auxValue2;
    public static int lowerValue, upperValue;
    public static boolean optionEnabled;
    private static int auxIndex;
    private static int optionIndex;

    /**
     * These constants are both threadPool slots and the task runTask runs for that slot.
     */
    private static final int THREAD_IN_QUIT = 0;
    private static final int THREAD_LOADING = 1;
    private static final int THREAD_READY = 2;
    private static final int THREAD_MAIN_LOOP = 3;
    private static final int THREADS = 4;
    public static int frameCount;
    public static final int[] charWidths = new int[91];
    private static boolean suspended;
    private static int[][] tableCells;
    private static int[] tableColumns;
    private static char lineAlign;
    private static int[] loadMask;
    private static boolean needShow;
    private static boolean modeParts;
    private static boolean pickClaimed;
    private static byte[][] byteBlocks;
    private static byte[][] extraBlocks;
    private static boolean[] pairActive;
    public static boolean finaleStarted;
    public static int perfectPulseTime;
    public static int[] stepPerClose;
    public static int highestLevel;
    public static int currentStar;
    public static boolean resumePending;
    public static boolean needsSave;

    private static final String SPLASH_PATH = "/splash.png";

    private static boolean flagL;
    private static boolean flagM;
    private static boolean flagN = false;
    private static boolean flagO;
    private static boolean flagP;
    private static boolean flagQ = false;
    private static boolean flagR;
    private static boolean flagS;
    private static boolean flagT;
    private static boolean flagW;
    private static byte[][] dataBlocks;
    private static byte[] dataBuffer;
    private static boolean flagA;
    private static long timestampF;
    private static long timestampG;
    private Timer timer;
    public static int levelCount;
    private static Thread[] threads;
    private static int splashIndex;
    private static int splashShownTime;
    private static boolean repaintRequested;
    private static boolean transitionRequested;
    private static boolean pendingTransition;
    private static int optionCount;
    private static boolean onceActionDone;
    private static boolean secondaryHandled;
    private static boolean paintedSinceEntry;
    private static boolean switchingScreen;
    private static boolean flagJ;
    public static int valueT;
    public static Stopwatch gameStopwatch;
    public static int valuesJ[];
    public static int valuesL[];
    public static int multiplier;
    public static int multiplierRiseTime;
    public static int missPulseTime;
    public static int valueM;
    public static int valueN;
    public static int valueO;
    public static int valueP;
    public static boolean optionE;
    public static boolean optionF;
    public static int levelIndex;
    public static int valueR;
    public static boolean optionG;
    public static boolean optionH;
    public static boolean optionI;
    public static boolean optionJ;
    private static Image cachedImage;
    private static int bufferSize;
    private static boolean paused;
    private static boolean started = false;
    private static boolean exiting;
    private static boolean repaintPending;
    private static boolean keysLocked;
    private static boolean resumed;
    public static int displayWidth;
    public static int displayHeight;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static byte[][] resourceTables;
    public static int savedDifficulty;
    public static int lastFrameTime;
    public static boolean fullRepaint;
    private static int speed;
    private static boolean reverse;
    public static boolean soundAsked;
    public static int songCount;
    public static int[] cellOffsets;
    public static int[] noteLanes;
    public static int[] noteTimes;
    public static int audioClockOffset;
    public static int gameClockOffset;
    public static int heatLevel;
    public static int smoothedHeat;
    public static int heat;
    public static int health;
    public static int resultScore;
    public static boolean levelLost;
    public static boolean levelEnding;
    /** Read position in levelMaps, in bits. */
    public static int notePos;
    public static int noteTick;
    public static int restTick;
    public static int noteEnd;
    public static int restLength;
    public static int endDeadline;
    public static int lossDeadline;
    public static int perfectStreak;
    public static int trackOffset;
    public static int totalRatingSum;
    public static int totalRatingMax;
    public static int ratingSum;
    public static int ratingMax;
    public static int bestCombo;
    public static int combo;
    public static int[] savedScores;
    public static boolean hudVisible;
    private static int selectedSong;
  private static int[] stack = new int[72];
  private static int unusedA;
  private static int pendingA;
  public static boolean beatVisible;
  public static int frameStart;
  public static boolean halfBeatFired;
  public static int beatStartTime;
  public static int beatPulse;
  public static int skyColor;
  public static int groundColor;
  public static int brightness;
  public static int[] laneTimers;
  public static int sceneScale;
  public static int finaleStartTime;
  public static int statusX;
  public static int statusY;
  public static int statusWidth;
  public static int statusHeight;
  public static int statusColor;
  public static int statusValue;
  public static int tickCount;
  private static boolean dataLoaded;
  private static Sprite activeMenu;
  private static byte[][][] levelData;
  private static int loadStep;
  private static int loadTotal;
  public static int[] laneStates;
  public static int[] laneTimes;
  public static boolean frameReady;
  public static boolean stateChanged;
    private static boolean[] flags;
    static Image[] packImages;
    private static byte[] packTags;


    static {
        // Builds a one-degree sine table in 16.16 fixed point by stepping a rotation in 8.24.
        long sin = 0L;
        long cos = 16777216L;
        long halfAngleSquared = 2555L;
        long angle = 292802L;
        for (int i = 0; i < 90; i++) {
            long prevCos = cos;
            // The sin update on the next line must use the cosine from before this step, so
            // prevCos keeps it. Updating both from the new cos would drift the rotation off the
            // unit circle.
            cos -= (halfAngleSquared * cos >> 24) + (angle * sin >> 24);
            sin += (angle * prevCos >> 24) - (halfAngleSquared * sin >> 24);
            // Entry 0 stays 0 and entry 90 ends near 65536 (1.0). sinScaled reads all 91 entries,
            // including index 90 for angles 90 and 270.
            sineTable[i + 1] = (int) (sin >> 8);
        }
        loadProgress = new int[2];
        readBuffer = new byte[2531];
        isTimingStarted = false;
        outfitData = new byte[50][];
        numberBuffer = -1;
        sprites = new Sprite[5];
        lineLengths = new short[20];
        threadPool = new Thread[THREADS];
        loadStarted = false;
        gameState = 0;
        commandMasks = new long[59];
        currentValues = new int[59];
        masterClock = new Stopwatch(null);
        screenId = 0;
        pendingAction = -1;
        slotList = new int[6];
        labelIndexes = new int[16];
        deadline = Integer.MAX_VALUE;
        initialized = false;
        lastMenuId = -128;
        screenHistory = new int[59];
        animationLengths = new int[7];
        stepStartFrames = new byte[7][3];
        stepEndFrames = new byte[7][3];
        loopingAnimations = new boolean[7];
        animationFrames = new byte[7][13][24];
        partOffsets = new int[13];
        difficulty = 0;
        dialogOpen = false;
        levelMaps = new byte[10][64];
        levelSizes = new int[10];
        timeScale = Layout.defaultScale;
        gameClock = new Stopwatch(sharedStopwatch());
        audio = new Stopwatch(sharedStopwatch());
        pressed = new boolean[4];
        lanePressTime = new int[4];
        cellTimes = new int[4];
        laneRatings = new int[4];
        laneMissTime = new int[4];
        popupAges = new int[1];
        popupPoints = new int[1];
        popupLanes = new int[1];
        laneBoxX = new int[4];
        laneBoxY = new int[4];
        noteSlotLanes = new int[8];
        noteSpeeds = new int[8];
        notePositions = new int[8];
        messages = new String[1];
        messageTimers = new int[1];
        savedNotePos = new int[2];
        highScores = new int[4];
        completedSongs = new boolean[4];
        unlockedLevels = new boolean[4][7];
        charBuffer = new char[32];
        textBuffer = new StringBuffer();
        keyHeld2 = new int[4];
        hitRanges = new int[][]{{7, 14, 20}, {5, 12, 18}, {3, 10, 14}};
        holdOpenTimes = new int[4];
        slotFrame = new int[4];
        // The -1 defaults make the first queueActions call with flag 8 queue both asset loads,
        // provided gameMode and difficulty are not -1.
        loadedLevelMode = -1;
        loadedDifficulty = -1;
        loadedAssetMode = -1;
        keysEnabled = true;
        slotNames = new String[]{"2", "5", "8", "0"};
        colors = new int[]{42978, 16751618, 3529223, 13373407};
        hoverSlot = 0;
        cachedHeaderIndex = -1;
        cachedSelection = -1;
        cachedScore = -1;
        cachedLevel = -1;
        cachedStage = -1;
        lineCountScreen = -1;
        screenLineCount = 0;
        progressShown = 0;
        progressTarget = 0;
        loaderWorkDone = false;
        loaderAction = 0;
        needsReload = false;
    }

    public final void initSaveData(String key) {
        // hismgamedata events are ignored. Only gamefile clears progress.
        if (key.equals("hismgamedata")) {
            return;
        }
        if (key.equals("gamefile")) {
            clearProgress();
        }
    }

    public final int readRecord(String key, byte[] data, int off) {
        if (key.equals("hismgamedata")) {
            return readSettings(data, off);
        }
        if (key.equals("gamefile")) {
            return readProgress(data, off);
        }
        // Unknown keys read and write nothing and report 0 bytes.
        return 0;
    }

    public final int writeRecord(String key, byte[] data, int off) {
        if (key.equals("hismgamedata")) {
            return writeSettings(data, off);
        }
        if (key.equals("gamefile")) {
            return writeProgress(data, off);
        }
        return 0;
    }

    /**
     * Icon widths use iconHeight, and iconHeight must be nonzero. For example, a width of 240 with
     * an icon of 32 gives 7 icons and a side margin of (240 - 224) / 2 = 8.
     */
    public static final void computeBarLayout() {
        Main.listRowCount = PanelLayout.contentHeight / PanelLayout.contentHeaderHeight;
        Main.listTopMargin = (PanelLayout.contentHeight - Main.listRowCount * PanelLayout.contentHeaderHeight) / 2;
    }

    /**
     * A missing property yields the fallback. A present one must equal the expected value exactly
     * after trimming, so "TRUE" reads as false.
     */
    private final boolean getAppFlag(String name, String expected, boolean fallback) {
        String appProperty;
        if ((appProperty = this.getAppProperty(name)) == null) {
            return fallback;
        }
        return expected.equals(appProperty.trim());
    }

    public final void initSettings() {
        Main.computeBarLayout();
        Main.getMoreEnabled = getAppFlag("GetMore-Enabled", "true", true);
    }

    public final void resetIfActive() {
        if (this.hasActiveSession()) {
            this.endSession();
            Main.score = 0;
        }
        // Track 0, the menu tune, is requested even when no session was active.
        Main.playMusic(0);
    }

    public final void applyChosenMode() {
        Main.gameMode = Main.selectedMode;
    }

    public final void onLeftKey() {
        Main.setPendingAction(39);
    }

    public final boolean isGetMoreEnabled() {
        return Main.getMoreEnabled;
    }

    public final void loadCommonAssets() {
        if (Main.refreshFor(1)) {
            Main.setPendingAction(36);
        }
    }

    public final int gameLoadMask() {
        // The images load once, the first time selectedMode is 1. After that numbersImage is no
        // longer null.
        if (Main.selectedMode == 1 && Main.numbersImage == null) {
            Main.numbersImage = TextRenderer.loadImage("/numbers");
            Main.starImage = TextRenderer.loadImage("/star");
            Main.numbersHalfHeight = Main.numbersImage.getHeight() / 2;
        }
        // << binds tighter than |, so this is 8 | (64 << gameMode). For example, mode 1 gives
        // 136.
        return 8 | 64 << Main.gameMode;
    }

    public final void stepLoadBar(int mask) {
        // A new action only arms the bar: progress resets and the call returns without refreshing.
        // Work starts on the next call with the same action.
        if (Main.loaderAction != mask) {
            Main.progressShown = 0;
            Main.progressTarget = 0;
            Main.loaderWorkDone = false;
            Main.loaderAction = mask;
            if (Main.screenId == 24) {
                Main.stopMusic();
            }
            return;
        }
        // A refresh happens only once the bar has caught up with its target. Between refreshes the
        // bar moves 2 units per call.
        if (Main.progressShown == Main.progressTarget) {
            if (!Main.loaderWorkDone) {
                Main.loaderWorkDone = Main.refreshFor(mask);
                int span = countCells(PanelLayout.messageRect, 4, 5);
                // When finished, the target is the full span. Otherwise it is proportional to the
                // completed tasks: with a span of 40 and 3 of 6 tasks done, the target is 20,
                // reached after 10 calls.
                Main.progressTarget = Main.loaderWorkDone ? span : Main.loadProgress[1] * span / Main.loadProgress[0];
                Main.progressShown = Main.min(Main.progressShown + 2, Main.progressTarget);
            }
            // Screen 36 is requested only after the bar has visibly reached the full span, not at
            // the moment the work completes.
            if (Main.loaderWorkDone && Main.progressShown == Main.progressTarget) {
                Main.loaderAction = 0;
                Main.setPendingAction(36);
                return;
            }
        } else {
            Main.progressShown = Main.min(Main.progressShown + 2, Main.progressTarget);
        }
    }

    public final void loadForBoot() {
        this.stepLoadBar(7);
    }

    public final void loadForGame() {
        this.stepLoadBar(3 | this.gameLoadMask());
    }

    public final void loadForGameAndSave() {
        this.stepLoadBar(3 | this.gameLoadMask() | 0x20);
    }

    public final void loadForMenuAndSave() {
        this.stepLoadBar(39);
    }

    public final void saveForExit() {
        this.stepLoadBar(33);
    }

    public final void stopMusicAndLoad() {
        Main.stopMusic();
        if (Main.refreshFor(16)) {
            Main.setPendingAction(36);
        }
    }

    // Runs one queued task per call; returns true once nothing is left.
    public final boolean processPending() {
        if (Main.pendingSettingsLoad) {
            Main.loadSettings();
            Main.loadProgress[1]++;
            Main.pendingSettingsLoad = false;
            Main.settingsLoaded = true;
        } else if (Main.pendingSettingsWrite) {
            Main.saveSettings();
            Main.loadProgress[1]++;
            Main.pendingSettingsWrite = false;
        } else if (Main.pendingProgressLoad) {
            this.loadGame();
            Main.loadProgress[1]++;
            Main.pendingProgressLoad = false;
            Main.progressLoaded = true;
        } else if (Main.pendingProgressWrite) {
            this.saveGame();
            Main.loadProgress[1]++;
            Main.pendingProgressWrite = false;
        } else if (Main.pendingLevelLoad) {
            Main.loadLevels();
            Main.loadProgress[1]++;
            Main.pendingLevelLoad = false;
        } else if (Main.pendingModeLoad) {
            Main.loadModeAnimations();
            Main.loadProgress[1]++;
            Main.pendingModeLoad = false;
        }
        if (!Main.pendingSettingsLoad && !Main.pendingSettingsWrite && !Main.pendingProgressLoad && !Main.pendingProgressWrite && !Main.pendingLevelLoad && !Main.pendingModeLoad) {
            return true;
        }
        return false;
    }

    public final int queueActions(int flagsIn) {
        // The count is how many tasks this call flagged.
        int count = 0;
        // Once processPending has saved game data or game state, flag 2 no longer queues that
        // save.
        if ((flagsIn & 2) != 0 && !Main.settingsLoaded) {
            Main.pendingSettingsLoad = true;
            count++;
        }
        if ((flagsIn & 2) != 0 && !Main.progressLoaded) {
            Main.pendingProgressLoad = true;
            count++;
        }
        if ((flagsIn & 0x20) != 0) {
            Main.pendingSettingsWrite = true;
            Main.pendingProgressWrite = true;
            count += 2;
        }
        // Level assets reload when the mode or the difficulty changed. Mode assets reload only on
        // a mode change.
        if ((flagsIn & 8) != 0 && (Main.loadedLevelMode != Main.gameMode || Main.loadedDifficulty != Main.difficulty)) {
            Main.pendingLevelLoad = true;
            ++count;
        }
        if ((flagsIn & 8) != 0 && Main.loadedAssetMode != Main.gameMode) {
            Main.pendingModeLoad = true;
            ++count;
        }
        return count;
    }

    public static final void init(Main main) {
        Main.instance = main;
        Main.display = Display.getDisplay(main);
        Main.canvas = new GameCanvas();
    }

    public static final long currentRect() {
        int sp;
        // With fewer than six ints only the base entry is on the stack, so the whole layout area
        // is reported.
        if ((sp = stackTop) < 6) {
            return Main.packRect(0, 0, Layout.width, Layout.height);
        }
        // Takes x, y, width and height of the top frame, skipping x2/y2.
        return Main.packRect(frameStack[sp - 6], frameStack[sp - 5], frameStack[sp - 2], frameStack[sp - 1]);
    }

    public static final void selectRegion(long packed) {
        Main.setRegion(packed, 0, 0);
    }

    public static final void setRegion(long packed, int dx, int dy) {
        int height = (int) packed & 0xFFFF;
        int width = (int) (packed >> 16) & 0xFFFF;
        // Packed coordinates are relative to the outermost frame. Subtracting the accumulated
        // offsets turns them into coordinates inside the current frame.
        int top = ((int) (packed >> 32) & 0xFFFF) - offsetY;
        int left;
        // dx/dy only shift the drawing translation. Only left/top are added to the offsets, so a
        // later pushFrame of an absolute rect is not affected by dx/dy.
        Main.pushRectAt((left = ((int) (packed >> 48) & 0xFFFF) - offsetX) + dx, top + dy, width, height, left, top);
    }

    public static final void pushRect(int x, int y, int w, int h) {
        Main.pushRectAt(x, y, w, h, x, y);
    }

    public static final void closeRegion() {
        // Pops in the reverse of pushRectAt's order: height and width are dropped first, then y2,
        // x2, y and x. The two ints now on top belong to the parent frame (or the base entry), and
        // they become the screen size again.
        stackTop -= 2;
        int dy = frameStack[--stackTop];
        int dx = frameStack[--stackTop];
        int y = frameStack[--stackTop];
        int x = frameStack[--stackTop];
        int bottom = Main.screenHeight = frameStack[stackTop - 1];
        int right = Main.screenWidth = frameStack[stackTop - 2];
        screenGraphics.translate(-x, -y);
        Main.setClipRect(screenGraphics, 0, 0, right, bottom);
        // This undoes exactly what pushRectAt added (x2/y2, not the translated x/y), so
        // offsetX/offsetY always equal the sum of x2/y2 over the open frames.
        offsetX -= dx;
        offsetY -= dy;
    }

    public static final void fillScreen(int color) {
        screenGraphics.setColor(color);
        Main.fillRectangle(screenGraphics, 0, 0, screenWidth, screenHeight);
    }

    public static final int drawAnchoredText(int font, String s, int align) {
        // A null string draws nothing and reports 0.
        if (s == null) {
            return 0;
        }
        int dx = 0;
        int dy = 0;
        // Horizontal bit 8 (right edge) wins over bit 1 (center). Vertically, 32 (bottom) wins
        // over 2 (center), which wins over 64 (font baseline).
        if ((align & 8) != 0) {
            dx += screenWidth;
        } else if ((align & 1) != 0) {
            dx += screenWidth / 2;
        }
        if ((align & 32) != 0) {
            dy += screenHeight;
        } else if ((align & 2) != 0) {
            dy += screenHeight / 2;
        } else if ((align & 64) != 0) {
            dy += Main.baselineOffset(font);
        }
        return Main.drawText(font, s, dx, dy, align);
    }

    // Packs x, y, width and height into 16 bits each, x in the top bits.
    public static final long packRect(int x, int y, int width, int height) {
        // For example, packRect(1, 2, 3, 4) gives 0x0001000200030004. unpackSecond returns width
        // and unpackLow returns height.
        return (long) x << 48 | (long) y << 32 | width << 16 | height;
    }

    public static final int unpackSecond(long packed) {
        return (int) (packed >> 16) & 0xFFFF;
    }

    public static final int unpackLow(long packed) {
        return (int) packed & 0xFFFF;
    }

    public final void paint(Graphics graphics) {
        Main.screenGraphics = graphics;
        // Each paint starts from an empty frame stack with zero offsets, so frames left open by an
        // earlier paint do not carry over.
        Main.resetStack();
        if (Main.isHalted()) {
            screenGraphics.setColor(0);
            Main.fillRectangle(screenGraphics, 0, 0, Layout.width, Layout.height);
        }
    }

    public final void releaseGraphics() {
        Main.screenGraphics = null;
    }

    private static final void pushRectAt(int x, int y, int width, int height, int x2, int y2) {
        frameStack[stackTop++] = x;
        frameStack[stackTop++] = y;
        frameStack[stackTop++] = x2;
        frameStack[stackTop++] = y2;
        frameStack[stackTop++] = width;
        Main.screenWidth = width;
        frameStack[stackTop++] = height;
        Main.screenHeight = height;
        screenGraphics.translate(x, y);
        Main.clipRect(screenGraphics, 0, 0, width, height);
        offsetX += x2;
        offsetY += y2;
    }

    private static final void resetStack() {
        stackTop = 0;
        offsetX = 0;
        offsetY = 0;
        Main.screenWidth = frameStack[stackTop++] = Layout.width;
        Main.screenHeight = frameStack[stackTop++] = Layout.height;
    }

    private static final void stopMusic() {
        ImageLoader.stopTrack();
    }

    private static final void playMusic(int value) {
        ImageLoader.playTrack(value);
    }

    private static final void setSoundOn(boolean on) {
        ImageLoader.soundOn = on;
        if (on) {
            // Screen 2 always plays track 0. Other screens only remember track 1 + selectedMode.
            if (screenId == 2) {
                ImageLoader.requestedTrack = 0;
                ImageLoader.playTrack(ImageLoader.requestedTrack);
                return;
            }
            ImageLoader.requestedTrack = 1 + selectedMode;
            return;
        }
        ImageLoader.stopTrack();
    }

    private static final boolean isSoundOn() {
        return ImageLoader.soundOn;
    }

    private static final int soundOnBit() {
        return ImageLoader.soundOn ? 1 : 0;
    }

    public static final String getString(int index) {
        // Negative indexes give null. Others index texts directly, without an upper-bound check.
        if (index < 0) {
            return null;
        }
        return texts[index];
    }

    public static final String getLabelText(int index) {
        // Slot 4 swaps to text 106 on screen 2 when the current value is 0, or on screen 3 when it
        // is 1. Otherwise labels start at text 22.
        if (index == 4 && (Main.screenId == 2 && Main.getCurrentValue() == 0 || Main.screenId == 3 && Main.getCurrentValue() == 1)) {
            return texts[106];
        }
        return texts[22 + index];
    }

    public static final int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    public static final int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    public static final int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    public static final int clamp(int value, int low, int high) {
        if (value < low) {
            return low;
        }
        if (value > high) {
            return high;
        }
        return value;
    }

    public static final int cosScaled(int angle, int scale) {
        return Main.sinScaled(angle + 90, scale);
    }

    public static final int sinScaled(int angle, int scale) {
        // Java's % keeps the sign of the dividend, so -30 gives -30 here, and the next step maps
        // it to 330.
        int norm = angle % 360;
        long value = 0L;
        if (norm < 0) {
            norm = 360 + norm;
        }
        // Each quadrant is folded back onto 0..90 using symmetry. Quadrant 1 reads 180-norm
        // (1..90), quadrant 2 reads norm-180 (0..89) and quadrant 3 reads 360-norm (1..90).
        switch (norm / 90) {
            case 0: {
                value = sineTable[norm];
                break;
            }
            case 1: {
                value = sineTable[180 - norm];
                break;
            }
            case 2: {
                value = -sineTable[norm - 180];
                break;
            }
            case 3: {
                value = -sineTable[360 - norm];
                break;
            }
        }
        // The product is taken in long so a large scale cannot overflow before the 16.16 shift.
        // For example, sinScaled(30, 100) gives sineTable[30] ≈ 32768, and 32768 * 100 >> 16 = 50.
        return (int)(value * scale >> 16);
    }

    public static final int randomBelow(int bound) {
        // bound must be positive, because zero throws ArithmeticException.
        return Main.abs(Stopwatch.randomInt()) % bound;
    }

    // Replaces each "{n}" marker (up to three digits) whose number equals value.
    public static final void replaceMarker(StringBuffer buffer, int value, String replacement) {
        for (int pos = 0; pos < buffer.length(); ++pos) {
            if (buffer.charAt(pos) != '{') continue;
            int number = 0;
            int scan = pos + 1;
            while (scan < pos + 5 && scan < buffer.length()) {
                int digit;
                if ((digit = buffer.charAt(scan) - 48) >= 0 && digit < 10) {
                    number = number * 10 + digit;
                    ++scan;
                    continue;
                }
                // 77 is '}' minus '0', so the marker has to close right after its digits. "{}"
                // counts as number 0, and markers with four or more digits never match because the
                // scan window ends first.
                if (digit == 77 && number == value) {
                    ++scan;
                    buffer.delete(pos, scan);
                    buffer.insert(pos, replacement);
                    // This moves pos to the last inserted char so the loop's ++pos resumes after
                    // the replacement. Inserted text is never rescanned, even if it contains a
                    // marker.
                    pos += replacement.length() - 1;
                }
                break;
            }
        }
    }

    public static final int dirX(int flags) {
        // Bit 2 is +1 and bit 8 is -1. In dirY, bit 4 is +1 and bit 1 is -1. Opposite bits
        // together cancel to 0.
        return ((flags & 2) == 0 ? 0 : 1) + ((flags & 8) == 0 ? 0 : -1);
    }

    public static final int dirY(int flags) {
        return ((flags & 4) == 0 ? 0 : 1) + ((flags & 1) == 0 ? 0 : -1);
    }

    public static final boolean refreshFor(int mask) {
        return Main.refreshCache(mask, -1, -1, true, false);
    }

    public static final int readResource(String name) {
        int count = 0;
        try {
            DataInputStream stream;
            // A single read fills at most readBuffer.length (2531) bytes and may return fewer.
            // An empty resource gives -1, and a missing one makes the stream throw, which is
            // caught, leaving 0.
            count = (stream = new DataInputStream(instance.getClass().getResourceAsStream(name))).read(readBuffer);
            stream.close();
        } catch (Exception exception) {
        }
        return count;
    }

    // Reads the section-th length-prefixed block of a resource into readBuffer.
    public static final int readSection(String name, int section, boolean skipHeader) {
        int size = 0;
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(name));
            if (skipHeader) {
                stream.skipBytes(3);
            }
            int blockSize = size = stream.readUnsignedShort();
            int index = 0;
            while (blockSize > 0) {
                if (index == section) {
                    // Only the requested block is copied, starting at offset 0, and it must fit in
                    // readBuffer.
                    stream.readFully(readBuffer, 0, blockSize);
                    break;
                }
                stream.skipBytes(blockSize);
                size = blockSize = stream.readUnsignedShort();
                ++index;
            }
            stream.close();
        } catch (Exception exception) {
        }
        return size;
    }

    /**
     * This returns len only after every byte has arrived. A short stream throws instead.
     */
    public static final int readFully(DataInputStream stream, byte[] buffer, int off, int len) throws Exception {
        stream.readFully(buffer, off, len);
        return len;
    }
    
    /**
     * Returns true only when called again with the same mask, start and position after every load
     * stage has finished and at least 1000 ms have passed since timing began. A new mask, start or
     * position restarts the image count and the load stages.
     */
    private static final boolean refreshCache(int mask, int start, int position, boolean async, boolean gcOnIdle) {
        long currentTimeMillis = System.currentTimeMillis();

        if (!isTimingStarted) {
            lastTime = currentTimeMillis;
            int missing;
            queuedTasksDone = (missing = instance.queueActions(mask)) == 0;
            if (!queuedTasksDone) {
                loadProgress[0] = missing;
                loadProgress[1] = 0;
            }
            isTimingStarted = true;
        }
        // With unchanged parameters each call moves the loader on. When async is false, loadStep
        // runs exactly once, because it is tested before async.
        if (mask == visibilityMask && start == rangeStart && position == rangeEnd) {
            if (textsLoaded && isImageQueueIdle && loaderDone && queuedTasksDone) {
                if (currentTimeMillis - lastTime < 1000L) {
                    return false;
                }
                isTimingStarted = false;
                return true;
            }
            int maxWait = maxWaitMillis;
            while (loadStep() && async && System.currentTimeMillis() - currentTimeMillis < maxWait) {
            }
            return false;
        }
        visibilityMask = mask;
        rangeStart = start;
        rangeEnd = position;
        if (queuedTasksDone) {
            loadProgress[0] = 0;
            loadProgress[1] = 0;
        }
        int pending;
        // Releases images no visible outfit uses and counts the ones still to load. The count
        // feeds loadProgress[0], and readImage advances loadProgress[1] per image.
        isImageQueueIdle = (pending = countMissingImages()) == 0;
        loaderDone = false;
        loadProgress[0] += pending + 5 + 111;
        if (gcOnIdle) {
            System.gc();
        }
        return false;
    }

    /**
     * Runs one stage per call, in a fixed order: images, ImageLoader, prepareData/flushBuffers,
     * then advanceLoad. It returns false only when all are done, so later stages can rely on the
     * earlier ones.
     */
    private static boolean loadStep() {
        if (!isImageQueueIdle) {
            isImageQueueIdle = loadImages();
            return true;
        }
        if (!loaderDone) {
            new ImageLoader().load();
            loaderDone = true;
            return true;
        }
        if (!textsLoaded) {
            instance.loadImagePack();
            // A failed flush sets needsReload. Screen 52 then blocks its back key and goes to
            // effect 28 on confirm instead of 2.
            if (!instance.loadText()) {
                needsReload = true;
                prepareLanguageList();
            }
            textsLoaded = true;
            return true;
        }
        if (!queuedTasksDone) {
            queuedTasksDone = instance.processPending();
            return true;
        }
        return false;
    }

    public static final void drawSprite(Graphics graphics, int index, int x, int y) {
        drawOutfit(graphics, index, x, y, 0);
    }

    public static final void drawOutfit(Graphics graphics, int index, int x, int y, int frameTick) {
        drawFrame(graphics, index, outfitData[index], x, y, frameTick);
    }

    /**
     * The flags byte is a Graphics anchor. RIGHT (8) or HCENTER (1) moves x to the right edge or
     * middle of the w-wide box, and BOTTOM (32) or VCENTER (2) does the same for y within h.
     */
    public static final void drawOutfitAnchored(Graphics graphics, int index, int x, int y, int w, int h, int frameTick) {
        byte flags;
        if (((flags = outfitData[index][2]) & 8) > 0) {
            x += w;
        }
        else if ((flags & 1) > 0) {
            x += w >> 1;
        }
        if ((flags & 32) > 0) {
            y += h;
        }
        else if ((flags & 2) > 0) {
            y += h >> 1;
        }
        drawFrame(graphics, index, outfitData[index], x, y, frameTick);
    }

    public static final boolean hasOutfit(int index) {
        return (outfitData[index]) != null;
    }

    public static final int getOutfitWidth(int index) {
        return outfitData[index][6] & 255;
    }

    public static final int getOutfitHeight(int index) {
        return outfitData[index][7] & 255;
    }

    public static final Image getOutfitImage(int index, int frame) {
        return images[getFrameImageIndex(index, frame)];
    }

    /**
     * Record layout per outfit: 9 header bytes, a frame count n at byte 9, 4n frame bytes from
     * byte 10, a big-endian image count, then 2-byte image indices. For n=2 and 3 images the
     * length is 10+8+2+6 = 26. Any read error ends loading silently, keeping what was read so far.
     */
    public static final void loadOutfits() {
        DataInputStream stream = null;
        try {
            (stream = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"))).skipBytes(3);
            imageSlotCount = stream.readUnsignedShort();
            imageHeaders = new byte[imageSlotCount][];
            imageInUse = new byte[imageSlotCount];
            images = new Image[imageSlotCount];
            for (int i = 0; i < imageSlotCount; i++) {
                byte[] header = new byte[6];
                readFully(stream, header, 2, 3);
                imageHeaders[i] = header;
            }
            int count = stream.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                byte[] head= new byte[9];
                readFully(stream, head, 0, 9);
                byte frameCount = stream.readByte();
                byte[] frames= new byte[frameCount * 4];
                readFully(stream, frames, 0, frameCount * 4);
                int indexCount = stream.readUnsignedShort();
                byte[] offsets= new byte[indexCount * 2];
                readFully(stream, offsets, 0, indexCount * 2);
                byte[] record = new byte[10 + frameCount * 4 + 2 + indexCount * 2];
                outfitData[i] = record;
                System.arraycopy(head, 0, record, 0, 9);
                record[9] = frameCount;
                System.arraycopy(frames, 0, record, 10, frameCount * 4);
                record[10 + frameCount * 4] = (byte) (indexCount >> 8);
                record[10 + frameCount * 4 + 1] = (byte) indexCount;
                System.arraycopy(offsets, 0, record, 10 + frameCount * 4 + 2, indexCount * 2);
                int imageCount = getOutfitImageCount(i);
                for (int frame = 0; frame < imageCount; frame++) {
                    int imageIndex = getFrameImageIndex(i, frame);
                    // Image headers take bytes 0, 1 and 5 from the owning outfit. Bytes 2 to 4
                    // come from the stream, and bytes 3 and 4 form the image code.
                    imageHeaders[imageIndex][0] = head[0];
                    imageHeaders[imageIndex][1] = head[1];
                    imageHeaders[imageIndex][5] = head[8];
                }
            }
            extraData = new byte[count = stream.readUnsignedShort()][];
            for (int i = 0; i < count; i++) {
                int size;
                byte[] block = new byte[size = stream.readUnsignedShort() * 3];
                readFully(stream, block, 0, size);
                extraData[i] = block;
            }
            stream.close();
            return;
        }
        catch (Exception ex) {
            try {
                stream.close();
            } catch (Exception exception2) {
            }
            return;
        }
    }

    /**
     * Only outfits 0 to 49 are checked. A slot is marked when any visible outfit uses it, so a
     * shared image is kept once.
     */
    public static final int countMissingImages() {
        int count = 0;
        for (int slot = 0; slot < imageSlotCount; slot++) {
            imageInUse[slot] = 0;
        }
        for (int index = 0; index < 50; index++) {
            if (isOutfitVisible(index)) {
                int imageCount = getOutfitImageCount(index);
                for (int frame = 0; frame < imageCount; frame++) {
                    int imageIndex = getFrameImageIndex(index, frame);
                    imageInUse[imageIndex] = 1;
                }
            }
        }
        for (int slot = 0; slot < imageSlotCount; slot++) {
            if (imageInUse[slot] == 0) {
                images[slot] = null;
            }
            else if (images[slot] == null) {
                count++;
            }
        }
        // Restarts the image pass from slot 0 and marks the first group as not yet read, so it can
        // be skipped.
        loadIndex = 0;
        groupUnread = true;
        return count;
    }

    public static final boolean loadImages() {
        boolean done = false;
        while (loadIndex < imageSlotCount && !done) {
            done = loadNextImage();
        }
        if (loadIndex == imageSlotCount) {
            try {
                imageStream.close();
            }
            catch (Exception ex) {
            }
            imageStream = null;
            return true;
        }
        return false;
    }
    
    /**
     * Consecutive slots with the same code share one stored block: a 16-bit length followed by the
     * bytes. When the code changes and nothing from the previous group was read (groupUnread still
     * true), that group's length prefix and bytes are skipped.
     */
    private static boolean loadNextImage() {
        boolean loaded = false;
        try {
            if (imageStream == null) {
                imageStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                imageStream.skipBytes(5);
            }
            int code = getImageCode(loadIndex);
            // Slot 0 never triggers a skip, since it starts the first group.
            if (loadIndex != 0 && code != getImageCode(loadIndex - 1)) {
                groupBytesHeld = false;
                if (groupUnread) {
                    imageStream.skipBytes(readImageSkip());
                }
                groupUnread = true;
            }
            // True when an earlier slot of the same group already decoded, so its bytes in
            // readBuffer are decoded again instead of read from the stream.
            boolean shared = isSharedImageLoaded(code, loadIndex);
            if (imageInUse[loadIndex] == 1 && images[loadIndex] == null) {
                groupUnread = false;
                images[loadIndex] = readImage(shared);
                loaded = true;
            }
        }
        catch (Exception ex) {
        }
        // Advances even after an exception, so one bad image cannot stall the loop.
        loadIndex++;
        return loaded;
    }

    private static boolean isOutfitVisible(int index) {
        return hasOutfit(index) && (((tableCell(6, index, 0) & visibilityMask) != 0) || (rangeStart <= index && index <= rangeEnd));
    }
    
    private static boolean isSharedImageLoaded(int code, int index) {
        return groupBytesHeld && index > 0 && code == getImageCode(index - 1) && (images[index - 1] != null || isSharedImageLoaded(code, index - 1));
    }

    private static int getImageCode(int index) {
        byte[] header;
        return ((header = imageHeaders[index])[3] & 255) << 8 | header[4] & 255;
    }

    private static int getOutfitImageCount(int index) {
        byte[] record;
        int offset = 10 + ((record = outfitData[index])[9] & 255) * 4;
        return (record[offset] & 255) << 8 | record[offset + 1] & 255;
    }

    private static int getFrameImageIndex(int index, int frame) {
        byte[] record;
        int offset = 10 + ((record = outfitData[index])[9] & 255) * 4 + 2 + frame * 2;
        return (record[offset] & 255) << 8 | record[offset + 1] & 255;
    }

    private static int readImageSkip() throws Exception {
        return imageStream.readUnsignedShort();
    }

    private static Image readImage(boolean reuse) throws Exception {
        Image image = readImageData(reuse);
        loadProgress[1]++;
        return image;
    }

    private static final Image readImageData(boolean reuse) throws Exception {
        if (!reuse) {
            imageDataLength = imageStream.readUnsignedShort();
            // A zero length yields a null image and leaves groupBytesHeld unchanged.
            if (imageDataLength == 0) {
                return null;
            }
            readFully(imageStream, readBuffer, 0, imageDataLength);
            groupBytesHeld = true;
        }
        return imageFromBytes(readBuffer, imageDataLength);
    }

    /**
     * The frameTick argument is an animation tick. Frame = frameTick / perCycle % frameCount, so
     * timing 0x83 gives perCycle 30, and with tick 95 and 2 frames it shows frame 3 % 2 = 1.
     */
    private static final void drawFrame(Graphics graphics, int index, byte[] record, int x, int y, int frameTick) {
        int drawX = x + record[4];
        int drawY = y + record[5];
        int width = record[6] & 255;
        int height = record[7] & 255;
        byte flags = record[2];
        int frameCount = record[9] & 255;
        int layer;
        if ((layer = record[8] & 255) > 0) {
            drawLayer(layer, graphics, drawX, drawY, width, height, frameTick);
            return;
        }
        int perCycle;
        byte timing;
        // the high bit scales the frame duration by ten
        if (((timing = record[3]) & 128) != 0) {
            perCycle = (timing & 127) * 10;
        }
        else {
            perCycle = timing & 127;
        }
        int imageIdx = frameTick;
        byte rotate = 0;
        if (frameCount > 0) {
            int frameOffset = 10 + frameTick / perCycle % frameCount * 4;
            rotate = record[1 + frameOffset];
            drawX += record[2 + frameOffset];
            drawY += record[3 + frameOffset];
            imageIdx = record[0 + frameOffset];
        }
        boolean tile = true;
        Image image = null;
        // A single-image record whose image is larger than the box in some dimension is a sheet of
        // box-sized frames, and one of them is cut out. Records with more image indices always
        // draw one whole image.
        if (record.length > 10 + frameCount * 4 + 2 + 3) {
            tile = false;
        }
        else {
            int imageWidth = (image = getOutfitImage(index, 0)).getWidth();
            int imageHeight = image.getHeight();
            if (imageWidth <= width && imageHeight <= height) {
                tile = false;
            }
        }
        // drawTiledFrame gets a top-left corner, so the anchor offset is applied here by hand.
        if (tile) {
            if ((flags & 8) > 0) {
                drawX -= width;
            }
            else if ((flags & 1) > 0) {
                drawX -= width / 2;
            }
            if ((flags & 32) > 0) {
                drawY -= height;
            }
            else if ((flags & 2) > 0) {
                drawY -= height / 2;
            }
            drawTiledFrame(graphics, drawX, drawY, width, height, image, imageIdx, rotate);
            return;
        }
        Image frameImage = getOutfitImage(index, imageIdx);
        int rotationCode;
        // The low two bits pick a quarter turn in degrees, and bits 2 and 3 move up to 0x2000 and
        // 0x4000. For example, rotate 1 gives 90 and rotate 4 gives 8192. Zero means a plain
        // drawImage.
        if ((rotationCode = (rotate & 3) * 90 | (rotate & 12) << 11) == 0) {
            graphics.drawImage(frameImage, drawX, drawY, flags);
            return;
        }
        drawImageRegion(graphics, frameImage, drawX, drawY, flags, rotationCode);
    }
    
    private static final int drawText(int font, String text, int x, int y, int anchor) {
        TextRenderer.drawString(screenGraphics, font, text, x, y, anchor);
        return TextRenderer.stringWidth(font, text);
    }
    
    private static final int drawTextAt(int font, Graphics graphics, String text, int x, int y, int anchor) {
        TextRenderer.drawString(graphics, font, text, x, y, anchor);
        return TextRenderer.stringWidth(font, text);
    }
    
    private static final int drawTextObject(int font, Graphics graphics, Object o, int offset, int count, int x, int y, int anchor) {
        if (count <= 0) {
            return 0;
        }
        if (o instanceof String) {
            String s;
            // Text starting with \001 or \002 at offset is drawn by drawTextBlock instead of as
            // plain characters.
            if (((String) o).indexOf("\001", offset) == offset || ((String) o).indexOf("\002", offset) == offset) {
                return instance.drawTextBlock(graphics, o, offset, count, x, y, anchor);
            }
            TextRenderer.drawString(graphics, font, s = ((String) o).substring(offset, offset + count), x, y, anchor);
            return TextRenderer.stringWidth(font, s);
        }
        TextRenderer.drawChars(graphics, font, (char[]) o, offset, count, x, y, anchor);
        return TextRenderer.charsWidth(font, (char[]) o, offset, count);
    }
    
    private static final int baselineOffset(int font) {
        return 0;
    }

    private static final int measureText(int font, String text) {
        return TextRenderer.stringWidth(font, text);
    }

    private static final int measureTextObject(int font, Object o, int offset, int count) {
        if (o instanceof String) {
            return TextRenderer.stringWidth(font, ((String) o).substring(offset, offset + count));
        }
        return TextRenderer.charsWidth(font, (char[]) o, offset, count);
    }

    public static final int lineHeight(int font) {
        return TextRenderer.getFontHeight(font);
    }

    private static final int charSpacing(int font, char ch) {
        return 0;
    }

    private static final int charWidth(int font, char ch) {
        return TextRenderer.charWidth(font, ch);
    }

    /**
     * Checks UP, DOWN, LEFT, RIGHT in that order and returns a distinct bit for the first one
     * pressed, or 0.
     */
    public static final int getPressedDirection() {
        if (isKeyPressed(1)) {
            return 1;
        }
        if (isKeyPressed(6)) {
            return 4;
        }
        if (isKeyPressed(2)) {
            return 8;
        }
        if (isKeyPressed(5)) {
            return 2;
        }
        return 0;
    }

    /**
     * Negative key codes live in their own mask indexed by -code.
     */
    public static final boolean isKeyHeld(int code) {
        if (code >= 0) {
            if ((heldKeyBits & 1L << code) > 0) {
                return true;
            }
            return false;
        }
        if ((heldKeyBitsNeg & 1L << -code) > 0) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyPressed(int code) {
        if ((keyPressedBits & 1L << code) > 0) {
            return true;
        }
        return false;
    }

    public static final void clearPressedKeys() {
        keyPressedBits = 0;
    }

    public static final void clearHeldKeys() {
        heldKeyBits = 0;
        heldKeyBitsNeg = 0;
    }

    public static final int getPressTime() {
        return keyPressTime;
    }

    public static final int getReleaseTime() {
        return keyReleaseTime;
    }

    public static final void resetKeyTimes() {
        keyPressTime = keyReleaseTime = 0;
    }

    public static final int getDirectionDelta(int dir, int wrap) {
        int frameTime = getFrameTime();
        int pressTime = getPressTime();
        int releaseTime = getReleaseTime();
        if (dir != pressTime || pressTime >= releaseTime && frameTime - pressTime >= wrap) {
            return pressTime;
        }
        return -pressTime;
    }

    /**
     * Applies releases that came in the same tick as their press. This keeps a quick tap visible
     * for at least one tick.
     */
    public static final void clearKeyMasks() {
        keyPressedBits &= ~keyReleasedBits;
        keyReleasedBits = 0;
        heldKeyBits &= ~pendingReleaseBits;
        pendingReleaseBits = 0;
        heldKeyBitsNeg &= ~pendingReleaseBitsNeg;
        pendingReleaseBitsNeg = 0;
    }

    public static final void keyPressed(int key) {
        synchronized (keyLock) {
            // Outside screen 13, digit keys 2, 8 and 5 act as up, down and fire.
            if (screenId != 13) {
                switch (key) {
                case 50:
                    key = -1;
                    break;
                case 56:
                    key = -2;
                    break;
                case 53:
                    key = -5;
                    break;
                }
            }
            // Recorded even for key 0, so keyReleased can tell whether a tick has passed since
            // this press.
            lastFrameCounter = animTick;
            if (key == 0) {
                return;
            }
            lastKeyCode = key;
            keyPressTime = getFrameTime();
            if (key >= 0 && key <= 63) {
                heldKeyBits |= 1L << key;
                pendingReleaseBits &= ~(1L << key);
            }
            else if (key < 0 && key >= -63) {
                heldKeyBitsNeg |= 1L << -key;
                pendingReleaseBitsNeg &= ~(1L << -key);
            }
        }
    }

    private static final void handleKey(int key) {
        switch (screenId) {
        case 2:
            if (getCurrentValue() == 2 && (key == -6 || key == -5 || key == 53)) {
                prepareLanguageList();
                changeScreen(52, false);
                return;
            }
            break;
        case 31:
        case 32:
            if (TextRenderer.demoMessage != null && (selectedMode == 1 || selectedMode == 2 || (screenId == 32 && optionIndex != 0)) && (key == -6 || key == -5 || key == 53)) {
                dialogLines = wrapText(TextRenderer.demoMessage, PanelLayout.textWidth, 0);
                changeScreen(58, false);
                return;
            }
            break;
        case 51:
            if (key == -1 || key == 50) {
                --dialogTopLine;
                if (dialogTopLine < 0) {
                    dialogTopLine = 0;
                }
            }
            else if (key == -2 || key == 56) {
                ++dialogTopLine;
                // Clamps scrolling to the range 0 to dialogLineCount - dialogPageLines.
                if (dialogTopLine > dialogLineCount - dialogPageLines) {
                    dialogTopLine = dialogLineCount - dialogPageLines;
                }
            }
            break;
        case 52:
            // Selection wraps at both ends of the imageChoiceCount items. Screens 52 and 58 never
            // reach the generic handling below.
            if (key == -1 || key == 50) {
                --selectedItem;
                if (selectedItem < 0) {
                    selectedItem = imageChoiceCount - 1;
                    return;
                }
            }
            else if (key == -2 || key == 56) {
                ++selectedItem;
                if (selectedItem >= imageChoiceCount) {
                    selectedItem = 0;
                    return;
                }
            }
            else if (key == -7 && !needsReload) {
                TextRenderer.languageImages = null;
                runEffect(2);
                return;
            }
            else if (key == -5 || key == -6 || key == 53) {
                TextRenderer.languageIndex = selectedItem;
                instance.loadText();
                TextRenderer.languageImages = null;
                if (needsReload) {
                    needsReload = false;
                    runEffect(28);
                    return;
                }
                runEffect(2);
                return;
            }
            return;
        case 58:
            if (key == -7) {
                changeScreen(31, false);
                dialogLines = null;
                return;
            }
            if (key == -1 || key == 50) {
                --dialogTopLine;
                if (dialogTopLine < 0) {
                    dialogTopLine = 0;
                    return;
                }
            }
            else if (key == -2 || key == 56) {
                ++dialogTopLine;
                if (dialogTopLine > dialogLineCount - dialogPageLines) {
                    dialogTopLine = dialogLineCount - dialogPageLines;
                }
            }
            return;
        }
        // Screens 2, 31, 32 and 51 fall through to here when not handled above.
        if (instance.handleKeyCode(key)) {
            return;
        }
        int code;
        if ((code = toGameAction(key)) != 0) {
            keyPressedBits |= 1L << code;
            keyReleasedBits &= ~(1L << code);
        }
        handleNumberKey(key);
        if (runPendingAction()) {
            return;
        }
        if (updateSelection(key)) {
            return;
        }
        if (code != 0 && handleGameAction(code)) {
            return;
        }
        performAction(34);
    }

    public static final void keyReleased(int key) {
        synchronized (keyLock) {
            if (screenId != 13) {
                switch (key) {
                case 50:
                    key = -1;
                    break;
                case 56:
                    key = -2;
                    break;
                case 53:
                    key = -5;
                    break;
                }
            }
            if (key == 0) {
                return;
            }
            keyReleaseTime = getFrameTime();
            // A release in the same tick as its press is deferred to clearKeyMasks rather than
            // clearing the bit now.
            if (animTick > lastFrameCounter) {
                if (key >= 0 && key <= 63) {
                    heldKeyBits &= ~(1L << key);
                }
                else if (key < 0 && key >= -63) {
                    heldKeyBitsNeg &= ~(1L << -key);
                }
            }
            else if (key >= 0 && key <= 63) {
                pendingReleaseBits |= 1L << key;
            }
            else if (key < 0 && key >= -63) {
                pendingReleaseBitsNeg |= 1L << -key;
            }
            int code;
            if ((code = toGameAction(key)) != 0) {
                if (animTick > lastFrameCounter) {
                    keyPressedBits &= ~(1L << code);
                }
                else {
                    keyReleasedBits |= 1L << code;
                }
            }
        }
    }

    /**
     * count-1 is the last valid index. With index 0, count 5 and delta -1 the result is 4 with
     * wrap and 0 without. Pressed keys are cleared so one press moves once, and delta 0 changes
     * nothing.
     */
    public static final int wrapIndex(int index, int count, boolean wrap, int delta) {
        if (delta != 0) {
            index += delta;
            --count;
            if (index < 0) {
                index = wrap ? count : 0;
            }
            if (index > count) {
                index = wrap ? 0 : count;
            }
            clearPressedKeys();
        }
        return index;
    }

    public static final int moveIndex(int index, int count, boolean wrap) {
        return wrapIndex(index, count, wrap, dirY(getPressedDirection()));
    }

    /**
     * Key 0 and fire both map to 8, and soft keys -6 and -7 never become game actions. Digits 7,
     * 9, 1 and 3 map to 9 through 12, and anything else goes to Canvas.getGameAction.
     */
    public static final int toGameAction(int key) {
        if (key == 0) {
            return 8;
        }
        if(key == -6 || key == -7) {
            return 0;
        }
        if(key == 55) {
            return 9;
        }
        if(key == 57) {
            return 10;
        }
        if(key == 49) {
            return 11;
        }
        if(key == 51) {
            return 12;
        }
        if(key == -5) {
            return 8;
        }
        if(key == -1) {
            return 1;
        }
        if(key == -2) {
            return 6;
        }
        if(key == -3) {
            return 2;
        }
        if(key == -4) {
            return 5;
        }
        return canvas.getGameAction(key);
    }
    
    /**
     * '*' starts a number and '#' delivers it, then sets the buffer to -1. Each digit is shifted
     * in as a 4-bit nibble, so *12# delivers 0x12 = 18.
     */
    private static final void handleNumberKey(int key) {
        if (key == Canvas.KEY_STAR) {
            numberBuffer = 0;
            return;
        }
        if (key == Canvas.KEY_POUND) {
            instance.onKey(numberBuffer);
            numberBuffer = -1;
            return;
        }
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            numberBuffer <<= 4;
            numberBuffer |= key - Canvas.KEY_NUM0;
        }
    }

    public static final void loadSettings() {
        loadRecord("hismgamedata");
    }

    public static final void loadRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            if (store == null) {
                instance.initSaveData(name);
                return;
            }
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                instance.initSaveData(name);
                return;
            }
            // Record 1 is the one saveRecords adds on the first save. A missing store makes
            // openRecordStore throw, and the catch then resets the save data, as it does for any
            // read or unpack failure.
            store.getRecord(1, readBuffer, 0);
            instance.readRecord(name, readBuffer, 0);
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception exception2) {
            }
            instance.initSaveData(name);
        }
    }

    public static final void saveSettings() {
        saveRecords("hismgamedata");
    }

    public static final void saveRecords(String name) {
        try {
            // The save is packed into the shared readBuffer buffer, the same one loadRecord
            // reads into. Failures are swallowed, so a failed save leaves the previous record as
            // it was.
            int length = instance.writeRecord(name, readBuffer, 0);
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first save adds the record, which gets id 1 in a new store; later saves
            // overwrite it in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(readBuffer, 0, length);
            } else {
                store.setRecord(1, readBuffer, 0, length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static final int tableCell(int table, int row, int col) {

        // Rows from 52 on in table 0 read as -1, and rows past 32 in table 1 read as 2, without
        // touching the table. Other cells are row-major: with 3 columns, row 2 col 1 is cells[7].
        return table == 0 && row >= 52 ? -1
                : table == 1 && row > 32 ? 2
                        : tableCells[table][tableColumns[table] * row + col];
    }

    public static final int tableRowCount(int table) {
        // This is the row count of the table, and it relies on every table holding whole rows,
        // which loadDatabase always produces.
        return tableCells[table].length / tableColumns[table];
    }

    // Layout of "/db": table count at byte 3; per table the column count, the byte size of
    // each column, a 16-bit row count and the big-endian cells (first byte signed).
    public static final void loadDatabase() 
    {
        readResource("/db");
        byte[] data = readBuffer;
        int pos = 4;
        int tableCount = data[3];
        tableCells = new int[tableCount][];
        tableColumns = new int[tableCount];
        for (int table = 0; table < tableCount; table++) {
            int columns = data[pos++];
            byte[] cellSizes = new byte[columns];
            for (int c = 0; c < columns; c++) {
                cellSizes[c] = data[pos++];
            }
            // The row count is unsigned, so a table holds up to 65535 rows.
            int rows = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
            int cells[] = new int[rows * columns];
            int off = 0;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    int cell = 0;
                    for (int i = 0; i < cellSizes[col]; i++) {
                        // Only the first byte of a cell keeps its sign; later bytes are masked to
                        // 0..255. In a two-byte column, bytes 0xFF 0x10 give -240 and bytes 0x01
                        // 0x10 give 272.
                        int next = data[pos++];
                        if (i > 0) {
                            next &= 0xff;
                        }
                        cell = cell << 8 | next;
                    }
                    cells[off++] = cell;
                }
            }
            tableCells[table] = cells;
            tableColumns[table] = columns;
        }
    }

    public static final Image loadImage(String s) {
        Image image = null;
        try {
            image = Image.createImage(s);
        }
        catch (Exception e) {
        }
        return image;
    }

    public static final Image imageFromBytes(byte[] data, int length) {
        return Image.createImage(data, 0, length);
    }

    public static final void drawImageRegion(Graphics g, Image image, int x, int y, int anchor, int flags) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), flags, x, y, anchor);
    }

    public static final void drawTiledFrame(Graphics g, int x, int y, int tileWidth, int tileHeight, Image image, int frame, int flags) {
        // max keeps at least one tile per row when the image is narrower than a tile, so the
        // divisor below is never zero. With a 64 px wide image and 16 px tiles, frame 5 comes from
        // (16, tileHeight).
        int tilesPerRow = max(tileWidth, image.getWidth()) / tileWidth;
        int sx = (frame % tilesPerRow) * tileWidth;
        int sy = (frame / tilesPerRow) * tileHeight;
        g.drawRegion(image, sx, sy, tileWidth, tileHeight, flags, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void runLoop()
    {
        // The loop runs only while this thread still owns slot THREAD_MAIN_LOOP. Clearing or
        // reassigning that slot ends it after the current frame.
        while (!isNotCurrentThread(THREAD_MAIN_LOOP)) {
            long start = System.currentTimeMillis();
            tick();
            int timer = (int)(System.currentTimeMillis() - start);
            canvas.refresh();
            // Frames are paced to maxWaitMillis, with a sleep of at least 10 ms. A 25 ms tick
            // sleeps 35 ms, and a 70 ms tick still sleeps 10 ms.
            timer = max(10, maxWaitMillis - timer);
            if (timer <= 0) {
                Thread.yield();
                continue;
            }
            try {
                Thread.sleep(timer); // sleep away rest of wait
            } catch (Exception exception) {
            }
        }
    }

    public final void createTimer()
    {
        frameTimer = new Timer();
    }
    
    public final void startFrameTask()
    {
        frameTask = new FrameTask();
        // createTimer must run first. The task first runs after maxWaitMillis and then every
        // maxWaitMillis.
        frameTimer.schedule(frameTask, maxWaitMillis, maxWaitMillis);
    }
    public final void stopFrameTask()
    {
        if(frameTask != null) {
            frameTask.cancel();
            frameTask = null;
        }
    }
    public final void cancelFrameTask()
    {
        if (frameTask != null) {
            frameTask.cancel();
            frameTask = null;
        }
    }

    public final void paintFrame(Graphics g, int width, int height) 
    {
        // The clip is reset to the whole area first, so clipping set by earlier drawing does not
        // limit this frame.
        setClipRect(g, 0, 0, width, height);
        paintScreen(g);
        runPendingAction();
    }

    public final boolean handleKeyCode(int keyCode) {

        // If -6 cannot take slot 0 it falls back to slot 5, and -7 falls back from slot 1 to slot
        // 3. All three codes report the key as handled whether or not a slot was taken; any other
        // code returns false.
        if (keyCode == -6) {
            if(trySelectSlot(0)) {
                return true;
            }
            trySelectSlot(5);
        }
        else if (keyCode == -7) {
            if(trySelectSlot(1)) {
                return true;
            }
            trySelectSlot(3);
        }
        else if (keyCode == -8) {
            trySelectSlot(3);
        }
        else {
            return false;
        }
        return true;
    }

    public static final void setClipRect(Graphics g, int x, int y, int width, int height) 
    {
        g.setClip(x, y, width, height);
    }

    public static final void clipRect(Graphics g, int x, int y, int width, int height) 
    {
        g.clipRect(x, y, width, height);
    }

    public static final void drawLineSegment(Graphics g, int x1, int y1, int x2, int y2) 
    {
        g.drawLine(x1, y1, x2, y2);
    }

    public static final void fillRectangle(Graphics g, int x, int y, int width, int height) 
    {
        g.fillRect(x, y, width, height);
    }
    
    public static final int blendColor(int c1, int c2, int factor)
    {
        // Red and blue are blended in one int because the 8-bit gap between them holds each
        // product. factor runs from 0 (c1) to 256 (c2). Blending 0x000000 toward 0x0000FF with
        // factor 128 gives 0x00007F. Alpha is dropped.
        int rb = (c1 & 0xff00ff) + (factor * ((c2 & 0xff00ff) - (c1 & 0xff00ff)) >> 8);
        int g = (c1 & 0xff00) + (factor * ((c2 & 0xff00) - (c1 & 0xff00)) >> 8);
        return rb & 0xff00ff | g & 0xff00;
    }
    public static final int scaleColor(int c, int factor)// c: 0x00RRGGBB, each channel scaled by factor / 256
    {
        // Red and blue are scaled in one multiply, and a factor up to 256 keeps each product
        // inside its own channel. 0x808080 with factor 128 gives 0x404040; factor 256 returns c
        // unchanged without alpha.
        int rb = (c & 0xff00ff) * factor;
        int g = (c & 0xff00) * factor;
        return (rb & 0xff00ff00 | g & 0xff0000) >>> 8;
    }
    public static final Sprite readSpriteSlot()
    {
        // The table 0 cell in column 2 of the current state packs a marker in bits 0-7 (1 means a
        // sprite), the sprite slot in bits 8-15 and a text id in bits 16-23. States 52 and up read
        // -1, so they have no sprite.
        int cell = tableCell(0, getState(), 2);
        if ((cell & 0xff) != 1) {
            return null;
        }
        return sprites[cell >> 8 & 0xff];
    }

    public static final Sprite readSpriteWithText() {
        Sprite sprite = readSpriteSlot();
        int textId = tableCell(0, getState(), 2) >> 16 & 0xff;
        // The current state must have a sprite, because readSpriteSlot returns null otherwise.
        // Text id 0 takes the screen's own text, and id n takes string 55 + n.
        sprite.setText(textId == 0 ? instance.screenText() : getString(55 + textId));
        return sprite;
    }

    public static final void registerSprite(Sprite sprite, int slot, long style, int kind, int option, int margin) {
        sprite.setup(style, kind, option, margin);
        sprites[slot] = sprite;
    }

    // Text markup: '|' starts a new paragraph, {h} a heading line, {t} a tab stop,
    // {r} right-aligns the rest of the line, {l} {c} {i} set the paragraph alignment.
    public static final void drawTextBox(Graphics g, int x, int y, int width, int height, String s,
            int headFont, int bodyFont, int anchor) {
        int totalHeight = layoutLines(width, height, s, headFont, bodyFont);
        int start = 0;
        int font = -1;
        // At most 20 lines are laid out, and a width of -1 marks the end.
        for (int line = 0; line < 20; line++) {
            short length = lineLengths[line];
            if (length < 0) {
                return;
            }
            font = fontForLine(font, s, start, headFont, bodyFont);
            int step = lineHeight(font);
            if (line == 0) {
                if ((anchor & Graphics.VCENTER) != 0) {
                    // For centering, with height 100, total 60 and step 20, y moves down by
                    // 50 - 30 + 10 = 30.
                    y = y + height / 2 - totalHeight / 2 + step / 2;
                } else if ((anchor & Graphics.BOTTOM) != 0) {
                    y = height - totalHeight + step;
                }
            }
            updateAlign(s, start + length - 2);
            drawTextLine(g, font, s, start, length, -1, x, y, anchor, false, width);
            y += step;
            start += length;
        }
    }

    // Returns how many characters from start fit on one line of maxWidth.
    public static final int lineBreak(int font, int maxWidth, String s, int start) {
        int length = s.length();
        // Empty text, or a start at or past the end, gives 0.
        if (length >= 1 && start < length) {
            int breakAt = -1;
            boolean forced = false;
            int pos = start;
            int spacing = 0;
            // The scan starts at the line's third character, so it takes the line's own opening
            // tag and stops at the '|' in front of it.
            updateAlign(s, min(start + 2, length - 1));
            // Lines of an {i} paragraph start one tenth of the screen width in, which matches the
            // indent drawTextLine adds.
            int lineWidth = 'i' == lineAlign ? Layout.width / 10 : 0;
            while (!forced && lineWidth < maxWidth && pos < length) {
                lineWidth += spacing;
                char ch = s.charAt(pos);
                spacing = charSpacing(font, ch);
                if (ch == '{') {
                    pos++;
                    for (; ch != '}' && pos < length; pos++) {
                        if ((ch = s.charAt(pos)) == 't') {
                            // {t} moves to the next multiple of a tenth of the screen width: on a
                            // 240 px screen, a width of 30 becomes 48. Other tag characters add no
                            // width.
                            int tab = Layout.width / 10;
                            lineWidth = (lineWidth / tab + 1) * tab;
                        }
                    }
                    if (pos < length) {
                        int widthSoFar = lineWidth + spacing;
                        ch = s.charAt(pos);
                        spacing = charSpacing(font, ch);
                        lineWidth = widthSoFar + charWidth(font, ch);
                    }
                } else {
                    lineWidth += charWidth(font, ch);
                }
                if (ch != ' ' && ch != '\t') {
                    // A hyphen that still fits becomes a break point, and the line breaks just
                    // after it.
                    if (ch == '-' && lineWidth < maxWidth) {
                        breakAt = pos;
                        pos++;
                        continue;
                    }
                    // The '|' ends the line and is counted in it, so the next line begins the new
                    // paragraph.
                    if (ch == '|') {
                        forced = true;
                        pos++;
                        continue;
                    }
                    // A character that would overflow is not counted, so the loop stops in front
                    // of it.
                    if (0 < lineWidth && lineWidth < maxWidth) {
                        pos++;
                    }
                    continue;
                }
                // A blank is a break point unless it separates digits or precedes ':', '?' or '!'
                if (pos < length - 1) {
                    char next = s.charAt(pos + 1);
                    if (next >= '0' && next <= '9') {
                        char prev;
                        if (pos > 0 && ((prev = s.charAt(pos - 1)) < '0' || prev > '9')) {
                            breakAt = pos;
                        }
                    } else if (next != ':' && next != '?' && next != '!') {
                        breakAt = pos;
                    }
                } else {
                    breakAt = pos;
                }
                pos++;
            }
            if (!forced && pos < length) {
                char ch;
                // When the overflow lands on a blank, the blanks are swallowed into this line so
                // the next line starts on a word.
                if ((ch = s.charAt(pos)) == ' ' || ch == '\t') {
                    for (; pos < length && ((ch = s.charAt(pos)) == ' ' || ch == '\t'); pos++) {}
                    return pos - start;
                }
                // Otherwise the line backs up to just after the last break point. With no break
                // point the word is split at the overflow, and if even the first character is too
                // wide this returns 0.
                if (breakAt > -1) {
                    pos = breakAt + 1;
                }
            }
            return pos - start;
        }
        return 0;
    }

    public static final void drawTextLines(Graphics g, int x, int y, String s, int start, short[] lengths,
            int overrideLength, int firstLine, int lineCount, int headFont, int bodyFont, int anchor) {
        int pos = start;
        int font = -1;
        for (int line = 0; line < lineCount; line++) {
            short length = lengths[firstLine + line];
            // The alignment comes from tags up to the end of this line.
            updateAlign(s, pos + length - 2);
            font = fontForLine(font, s, pos, headFont, bodyFont);
            drawTextLine(g, font, s, pos, length, overrideLength, x, y, anchor, false,
                    unpackSecond(currentRect()));
            y = y + lineHeight(font);
            pos += length;
            // Drawing stops before a line whose glyphs would reach screenHeight.
            if (y + TextRenderer.getFontHeight(font) >= screenHeight) {
                return;
            }
        }
    }

    // Picks the heading font for lines of a paragraph that starts with {h}, else the body font.
    public static final int fontForLine(int font, String s, int start, int headFont, int bodyFont) {
        // A negative font means there is no previous line, so this scans back to the paragraph
        // start to see whether it opened with {h}.
        if (font < 0) {
            if (s.length() - start > 2) {
                char next = s.charAt(start + 1);
                char afterNext = s.charAt(start + 2);
                for (int pos = start; pos >= 0; pos--) {
                    char ch;
                    if ((ch = s.charAt(pos)) == '{' && next == 'h' && afterNext == '}') {
                        return headFont;
                    }
                    if (ch == '|') {
                        return bodyFont;
                    }
                    afterNext = next;
                    next = ch;
                }
            }
            return bodyFont;
        }
        // Inside a paragraph the previous line's font carries on. A new font is chosen only at
        // index 0 or right after '|'.
        if (start > 0 && s.charAt(start - 1) != '|') {
            return font;
        }
        if (s.length() - start > 2 && s.charAt(start) == '{' && s.charAt(start + 1) == 'h' && s.charAt(start + 2) == '}') {
            return headFont;
        }
        return bodyFont;
    }

    public static final int findTag(String s, char tag, int from, int to) {
        // 123 is '{'. A tag counts only if all three of its characters lie before to.
        for (int index = s.indexOf(123, from); index >= from && index < to - 2; index = s.indexOf(123, index + 3)) {
            if (s.charAt(index + 1) == tag && s.charAt(index + 2) == '}') {
                return index;
            }
        }
        return -1;
    }

    // Fills lineLengths with the character count of each line and returns the total height.
    public static final int layoutLines(int width, int height, String s, int headFont, int bodyFont) {
        int total = 0;
        int pos = 0;
        int line = 0;
        int font = -1;
        // Layout also stops once the height is used up, so the last line may extend past height. A
        // line that breaks to 0 characters does not advance pos, but the 20-line cap still ends
        // the loop.
        while (line < 20 && pos < s.length() && total < height) {
            font = fontForLine(font, s, pos, headFont, bodyFont);
            int step = lineHeight(font);
            lineLengths[line] = (short) lineBreak(font, width, s, pos);
            total += step;
            pos += lineLengths[line];
            line++;
        }
        for (; line < 20; line++) {
            lineLengths[line] = -1;
        }
        return total;
    }

    private static final void drawTextLine(Graphics g, int font, String s, int start, int length, int overrideLength,
            int x, int y, int anchor, boolean nested, int width) {
        int fullLength = length;
        // overrideLength draws only a prefix of the line, while centering still measures the full
        // line so the visible part does not shift as it grows.
        if (overrideLength >= 0) {
            length = overrideLength;
        }
        char ch;
        // Trailing blanks and the '|' paragraph mark are not drawn.
        for (; length > 0 && ((ch = s.charAt(start + length - 1)) == ' ' || ch == '\t' || ch == '|'); length--) {}
        int end = start + length;
        int tag = findTag(s, 'r', start, end);
        if (tag >= start) {
            end = tag + 3;
        }
        // A paragraph alignment tag overrides the caller's horizontal anchor: {c} forces HCENTER,
        // {l} and {i} force LEFT, and {i} also indents.
        if (lineAlign != '\0') {
            if (lineAlign == 'c') {
                anchor = (anchor | Graphics.HCENTER) & ~(Graphics.LEFT | Graphics.RIGHT);
            } else {
                anchor = (anchor | Graphics.LEFT) & ~(Graphics.HCENTER | Graphics.RIGHT);
                if (lineAlign == 'i') {
                    x += Layout.width / 10;
                }
            }
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            if (overrideLength < 0) {
                x += width / 2;
            } else {
                x = (width - measureTextObject(font, s, start, fullLength)) / 2 + 2;
                anchor &= ~Graphics.HCENTER;
            }
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += width;
        }
        int pos = start;
        // 123 and 125 are '{' and '}'. Text inside braces is not drawn, and a tag ending in t
        // moves x to the next tab stop.
        for (int open = s.indexOf(123, pos); open >= 0 && open < end; open = s.indexOf(123, pos)) {
            x += drawTextObject(font, g, s, pos, open - pos, x, y, anchor);
            if ((pos = s.indexOf(125, pos)) < 0 || pos >= end) {
                pos = end;
                break;
            }
            if (s.charAt(pos - 1) == 't') {
                int tab = Layout.width / 10;
                x = (x / tab + 1) * tab;
            }
            pos++;
        }
        drawTextObject(font, g, s, pos, end - pos, x, y, anchor);
        // Text after {r} is drawn right-aligned
        if (end < start + length) {
            // The part after {r} is drawn with RIGHT | TOP from x 0, which the right-anchor
            // branch moves to the right edge at width. Its own search for {r} starts past the tag,
            // so the recursion ends.
            drawTextLine(g, font, s, end, length + start - end, overrideLength, 0, y, Graphics.RIGHT | Graphics.TOP, nested, width);
        }
    }

    // Sets lineAlign from the last {l}, {c} or {i} tag in the paragraph before index from.
    private static final void updateAlign(String s, int from) {
        // Scanning stops at '|', so a tag from an earlier paragraph never applies.
        for (int pos = from; pos >= 0; pos--) {
            char ch;
            if ((ch = s.charAt(pos)) == '|') {
                lineAlign = '\0';
                return;
            }
            char tag;
            if (ch == '}' && pos > 1 && s.charAt(pos - 2) == '{'
                    && ((tag = s.charAt(pos - 1)) == 'l' || tag == 'c' || tag == 'i')) {
                lineAlign = tag;
                return;
            }
        }
        lineAlign = '\0';
    }

    public final Sprite createSprite() {
        return newSprite();
    }

    public final Sprite newSprite() {
        Sprite sprite = new Sprite(0);
        sprite.visible = true;
        return sprite;
    }

    public final void initSprites() {
        registerSprite(instance.createSprite(), 0, PanelLayout.scrollRect, 6, 0, 10);
        registerSprite(instance.createSprite(), 1, PanelLayout.scrollRect, 6, 0, 10);
        registerSprite(instance.createSprite(), 2, PanelLayout.scrollRect, 0, 1, 10);
        registerSprite(instance.createSprite(), 3, PanelLayout.scrollRect, 6, 0, 10);
        registerSprite(instance.createSprite(), 4, PanelLayout.scrollRect, 6, 0, 10);
    }

    public final String screenText() {
        switch (getState()) {
            case 10:
                return getHelpTopicText();
            case 15:
                return getModeHelpText();
            case 17:
                return getInGameHelpText();
            case 19:
                return getAboutText();
            case 34:
                return getFinalResultText();
            case 37:
                return getFinalResultText();
            case 41:
                return getResultText();
            case 42:
                return "";
            case 45:
                return getStatusText();
            case 46:
                return "";
            default:
                return null;
        }
    }

    public static final int getSelection() {
        switch (getState()) {
            case 8:
                return helpTopic;
            case 31:
                return selectedMode;
            case 32:
                return difficulty;
            default:
                return getCurrentValue();
        }
    }

    public static final void setSelection(int selection) {
        int previous = getSelection();
        switch (getState()) {
            case 8:
                helpTopic = selection;
                break;
            case 31:
                selectedMode = selection;
                break;
            case 32:
                difficulty = selection;
                break;
            default:
                setCurrentValue(selection);
                break;
        }
        // onSelectionChanged runs only when the value actually changes; setting the same selection
        // again does nothing more.
        if (selection != previous) {
            onSelectionChanged();
        }
    }

    public static final int getItemCount() {
        switch (getState()) {
            case 8:
                return instance.itemCountScreen8();
            case 31:
                return instance.itemCountScreen31();
            case 32:
                return instance.itemCountScreen32();
            default:
                return defaultItemCount();
        }
    }

    public static final int getItemValue(int index) {
        return instance.getOptionFlags(index);
    }

    public static final String getItemText(int index) {
        switch (getState()) {
            case 8:
                return instance.itemTextScreen8(index);
            case 31:
                return instance.itemTextScreen31(index);
            case 32:
                return instance.itemTextScreen32(index);
            default:
                return defaultItemText(index);
        }
    }

    public final void runTask(int slot) {
        switch (slot) {
        case THREAD_IN_QUIT:
            break;
        case THREAD_LOADING:
            startLoading();
            break;
        case THREAD_READY:
            break;
        case THREAD_MAIN_LOOP:
            runLoop();
            break;
        }
    }

    public final void run()
    {
        // Find index of this thread
        int index;
        // A thread whose slot was already reassigned finds no index and exits without running a
        // task.
        synchronized (threadPool) {
            index = findThreadIndex();
            if (index == -1) {
                return;
            }
        }
        // Run thread task
        try {
            runTask(index);
        } catch (Exception exception) {
        }
        // Release the slot unless another thread has taken it
        synchronized (threadPool) {
            if (!isNotCurrentThread(index)) {
                clearThread(index);
            }
        }
    }

    public final static boolean isNotCurrentThread(int i) {
        synchronized (threadPool) {
            return threadPool[i] != Thread.currentThread();
        }
    }

    public static final void clearThread(int i) {
        synchronized (threadPool) {
            threadPool[i] = null;
        }
    }

    public static final void startThread(int i) {
        startThreadWithPriority(i, Thread.MIN_PRIORITY);
    }

    public static final void startThreadWithPriority(int i, int priority) {
        Thread newThread = new Thread(instance);
        // Priority 1 is Thread.MIN_PRIORITY.
        newThread.setPriority(priority);
        // The slot is filled before start(), so the new thread can find its own index in run.
        synchronized (threadPool) {
            threadPool[i] = newThread;
        }
        newThread.start();
    }

    private static final int findThreadIndex()
    {
        Thread currentThread = Thread.currentThread();
        for (int i = 0; i < THREADS; i++) {
            if (threadPool[i] == currentThread) {
                return i;
            }
        }
        return -1;
    }


    public final void destroyApp(boolean unconditional)
    {
        onDestroy(unconditional);
    }
    
    public final void startApp() {
        initGame();
    }
    public final void paintSplash() {
        drawSplashFrame();
    }

    public final void startLoading() {
        if (loadStarted) {
            return;
        }
        loadStarted = true;
        try {
            Thread.sleep(500L);
        } catch (Exception unused) {
        }

        DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/lang"));
        try {
            TextRenderer.languages = TextRenderer.readStrings(is);
            TextRenderer.languageCount = 0;
            // Compacts the list in place. Entries whose text file fails to open are dropped, and
            // the first languageCount entries are the usable ones. Because languageCount never
            // exceeds i, no unread entry is overwritten.
            for (int i = 0; i < TextRenderer.languages.length; i++) {
                try {
                    // test if text file is loadable
                    (new DataInputStream(getClass()
                        .getResourceAsStream(("/text__" + TextRenderer.languages[i]) + ".txt"))).close();
                    System.gc();
                } catch (Exception e) {
                    TextRenderer.languages[i] = null;
                    continue;
                }
                TextRenderer.languages[TextRenderer.languageCount++] = TextRenderer.languages[i];
            }

        } catch (Exception exception) {
        } finally {
            try {
                is.close();
            } catch (Exception exception2) {
            }
        }

        loadSettings();
        commandMasks[1] = 4354212112L;
        // Bit 0x200000000 is set only when more than one language has its text file.
        commandMasks[2] = 0x28000000L | (TextRenderer.languageCount > 1 ? 0x200000000L : 0L) | 0x40L | 0x10L;
        loadOutfits();
        initSprites();

        // Pads loading so that about 6000 ms pass before action 35. Waits under 100 ms are
        // skipped. For example, 4200 ms elapsed gives an 1800 ms sleep.
        int remaining = 6000 - getElapsedTime();
        if (remaining >= 100) {
            try {
                Thread.sleep(remaining);
            } catch (Exception e) {
            }
        }
        // Taken under keyLock, like painting and resume, so the action cannot interleave with
        // them.
        synchronized (keyLock) {
            performAction(35);
        }
    }

    public static final void loadSplash() {
        splashImages = new Image[2];
        splashImages[0] = loadImage(SPLASH_PATH);
        splashImages[1] = loadImage("/splash.png2");
        initDefaults(canvas);
    }

    /**
     * Each of the two splash images is drawn once and then dropped, and the time it appeared is
     * stored. The next one shows after 3000 ms. Anchor 3 is HCENTER | VCENTER, so the image is
     * centred on the screen.
     */
    private static final void drawSplashFrame() {
        if (splashIndex < 2) {
            int currentTime = getElapsedTime();
            if (splashImages[splashIndex] != null) {
                clearSplashScreen();
                screenGraphics.drawImage(splashImages[splashIndex], Layout.width / 2, Layout.height / 2, Graphics.HCENTER | Graphics.VCENTER);
                splashImages[splashIndex] = null;
                splashShownTime = currentTime;
            } else {
                // The image is no longer held, so a full redraw or the halted state only gets the
                // blank background.
                if (isTransitioning()) {
                    clearSplashScreen();
                }
                if (currentTime - splashShownTime > 3000) {
                    splashIndex++;
                }
            }
            return;
        } else {
            clearSplashScreen();
        }
    }

    private static final void clearSplashScreen() {
        setClipRect(screenGraphics, 0, 0, Layout.width, Layout.height);

        screenGraphics.setColor(0xffffff);
        fillRectangle(screenGraphics, 0, 0, Layout.width, Layout.height);
    }

    @Override
    public final void pauseApp() {
        // The empty block only waits until no other thread holds keyLock.
        synchronized (keyLock) {
        }
    }

    /**
     * animTick advances even when halted. A stored key is handled once and then cleared before the
     * timers and state update.
     */
    public static final void tick() {
        animTick++;
        if (!isHalted()) {
            if (lastKeyCode != 0) {
                handleKey(lastKeyCode);
                lastKeyCode = 0;
            }
            updateTimers();
            updateState();
            clearKeyMasks();
        }
    }

    public static final void resumeGame() {
        synchronized (keyLock) {
            if (isHalted()) {
                startPlayingNow();
                // Screens 12 and 13 are not resumed in place; they go to screen 3.
                if (screenId == 13 || screenId == 12)
                    changeScreen(3, false);
            }
        }
    }

    /**
     * Screen 0 is set by quitApp, so nothing resumes after quitting.
     */
    public static final void suspendGame() {
        if (screenId == 0) {
            return;
        }
        synchronized (keyLock) {
            haltGame();
        }
    }

    public static final void startPlayingNow() {
        startPlaying();
    }

    public static final void paintCanvas(Graphics g, int w, int h) {
        synchronized (keyLock) {
            instance.paintFrame(g, w, h);
        }
    }

    /**
     * State 2 is the halted state: haltGame enters it and calls pause on the stopwatch, stops
     * the frame task and stops the image loader; startPlaying leaves it and restarts them.
     */
    public static final boolean isHalted() {
        return gameState == 2;
    }

    /**
     * Acts only on the 2 to 1 change, but pressed and held keys are cleared on every call. The
     * image loader restarts with the saved id except on screens 0, 3, 13 and 17.
     */
    public static final void startPlaying() {
        clearPressedKeys();
        clearHeldKeys();
        if (gameState == 2) {
            gameState = 1;
            startClock();

            instance.startFrameTask();
            if (screenId != 0) {
                if (screenId != 13) {
                    if (screenId != 17 && screenId != 3) {
                        ImageLoader.playTrack(ImageLoader.requestedTrack);
                    }
                }
            }
            markDirty(true);
        }
    }

    public static final void haltGame() {
        if (exitRequested) {
            return;
        }
        if (gameState == 1) {
            gameState = 2;
            clearPressedKeys();
            clearHeldKeys();

            // The live id is saved before stopping so startPlaying can restart it. An id of -1
            // leaves the earlier saved id in place.
            if (ImageLoader.currentId != -1) {
                ImageLoader.requestedTrack = ImageLoader.currentId;
            }
            ImageLoader.stopTrack();
            markDirty(true);
            pauseClock();
            instance.stopFrameTask();
            instance.onPaused();
        }
    }

    public final void onDestroy(boolean state) {
        synchronized (keyLock) {
            resetClock();
            cancelFrameTask();
            if (getState() == 7) {
                return;
            }
            handleInterruption();
        }
    }

    /**
     * Runs only from state 0. It sets state 2 so that startPlaying moves it to 1. Sizes are read
     * after the canvas is made current. loadSplash comes last because its initDefaults enters
     * screen 6.
     */
    public final void initGame() {
        synchronized (keyLock) {
            if (gameState == 0) {
                gameState = 2;
                init(this);
                createTimer();
                loadDatabase();
                startPlaying();
                display.setCurrent(canvas);
                Layout.width = GameCanvas.current.getWidth();
                Layout.height = GameCanvas.current.getHeight();
                Layout.init();
                PanelLayout.init();
                loadSplash();
                startThread(THREAD_LOADING);
            }
        }
    }

    public static final int getFrameTime() {
        return masterClock.elapsed;
    }

    public static final int getElapsedTime() {
        return min(getFrameTime() - baseTime, deadline - baseTime);
    }

    public static final int getTotalTime() {
        return deadline - baseTime;
    }

    public static final int getState() {
        return screenId;
    }

    public static final Stopwatch sharedStopwatch() {
        return masterClock;
    }

    public static final String getLeftSoftLabel() {
        // -128 marks an empty slot. The left label falls back to slot 5 and the right one to slot
        // 3, and the result is null when both slots are empty.
        int labelId = slotList[0];
        if (labelId == -128) {
            labelId = slotList[5];
        }
        if (labelId == -128) {
            return null;
        }
        return getLabelText(labelId);
    }

    public static final String getRightSoftLabel() {
        int labelId = slotList[1];
        if (labelId == -128) {
            labelId = slotList[3];
        }
        if (labelId == -128) {
            return null;
        }
        return getLabelText(labelId);
    }

    public static final boolean trySelectSlot(int slotNumber) {
        int labelId = slotList[slotNumber];
        if (labelId == -128) {
            return false;
        } else {
            performAction(labelId);
            return true;
        }
    }

    public static final int defaultItemCount() {
        return itemCount;
    }

    public static final int getCurrentValue() {
        return currentValues[screenId];
    }

    public static final void setCurrentValue(int newValue) {
        currentValues[screenId] = newValue;
        markDirty(false);
    }

    public static final String defaultItemText(int index) {
        return getLabelText(labelIndexes[index]);
    }

    public static final int getItemIndex(int index) {
        // Indexes at or past itemCount give the empty-slot marker -128.
        if (itemCount <= index)
            return -128;
        return labelIndexes[index];
    }

    /**
     * transitionRequested is sticky: a later false call cannot clear a transition requested since
     * the last paint.
     */
    public static final void markDirty(boolean transitioning) {
        repaintRequested = true;
        transitionRequested = transitionRequested || transitioning;
    }

    private static final boolean shouldRender() {
        // A nonzero low byte in the screen's table entry forces a redraw on every frame.
        boolean alwaysRedraw = (tableCell(0, screenId, 1) & 0xff) != 0;
        if (repaintRequested || alwaysRedraw || isHalted()) {
            return true;
        } else {
            return false;
        }
    }

    public static final boolean isTransitioning() {
        return pendingTransition || isHalted();
    }

    public static final void startClock() {
        masterClock.start();
    }

    public static final void pauseClock() {
        masterClock.pause();
    }

    public static final void resetClock() {
        masterClock.reset();
    }

    /**
     * The parameter shadows the field, so the field is written as Main.screenId. Under the
     * conditions below, the target becomes screen 58 with the pending text wrapped for display.
     */
    private static final void changeScreen(int screenId, boolean goingBack) {
        if (TextRenderer.demoMessage != null && (screenId == 41 && levelIndex >= 2)) {
            Main.dialogLines = wrapText(TextRenderer.demoMessage, PanelLayout.textWidth, 0);
            // This repeats action 11 until loaderWorkDone is set.
            do {
                instance.loadForMenuAndSave();
            } while (!loaderWorkDone);

            screenId = 58;
            goingBack = false;
        }
        if (screenId == 51) {
            Main.dialogLines = Main.wrapText(getString(15), PanelLayout.textWidth, 0);
        } else if (screenId == 37 && TextRenderer.demoMessage != null && levelIndex > 2) {
            Main.dialogLines = wrapText(TextRenderer.demoMessage, PanelLayout.textWidth, 0);
            goingBack = false;
            screenId = 58;
        }

        int prevId = Main.screenId;
        // Back moves do not record history, so -4 keeps returning along the recorded chain instead
        // of bouncing between two screens.
        if (!goingBack) {
            screenHistory[screenId] = prevId;
        }
        // switchingScreen keeps refreshSlots idle while the exit and entry actions run, so slots
        // are rebuilt only once by enterState.
        switchingScreen = true;
        exitState();
        Main.screenId = screenId;
        enterState();
        switchingScreen = false;
        markDirty(prevId != screenId);
    }

    private static final boolean trySelectKey(int slotNumber) {
        if (slotList[slotNumber] != -128) {
            trySelectSlot(slotNumber);
            clearHeldKeys();
            return true;
        }
        return false;
    }

    public static final boolean handleGameAction(int gameAction) {
        // Game action 8 uses slot 5 and -8 uses slot 4 when those hold an action. Otherwise the
        // negated game action is tried as an action id.
        if ((gameAction == 8) && trySelectKey(5)) {
            return true;
        }
        if ((gameAction == -8) && trySelectKey(4)) {
            return true;
        }
        if (performAction(-gameAction)) {
            return true;
        }
        return false;
    }

    public static final void setPendingAction(int actionId) {
        pendingAction = actionId;
    }

    public static final boolean runPendingAction() {
        if (pendingAction != -1) {
            return performAction(pendingAction);
        }
        return false;
    }

    public static final boolean performAction(int actionId) {
        pendingAction = -1;
        if (optionCount > 0) {
            int newFocus = moveIndex(optionIndex, optionCount, true);
            if (newFocus != optionIndex) {
                optionIndex = newFocus;
                markDirty(false);
                setSelection(optionIndex);
            }
        }
        if (screenSprite == null || screenSprite.getActionId() != actionId) {
            int oldState = Main.screenId;
            // low byte: condition, second byte: action, upper bits: target screen
            int action = eventCode(actionId);
            // An unmapped action looks up code 0: condition 0 passes, dispatch 0 does nothing and
            // effect 0 returns false, so the call reports false.
            if (!checkCondition(action & 0xff)) {
                return false;
            }
            dispatchAction(action >> 8 & 0xff);
            if (oldState == Main.screenId) {
                // The arithmetic shift keeps the sign, so the negative targets -1 to -4 survive;
                // 0xFFFF0000 >> 16 gives -1, which quits.
                return runEffect(action >> 16);
            }
        } else {
            screenSprite.activate();
            refreshSoftKeys();
            return true;
        }
        return false;
    }

    private static final void dispatchAction(int actionId) {
        switch (actionId) {
            default:
                break;
            case 1:
                instance.initSettings();
                break;
            case 2:
                instance.loadForBoot();
                break;
            case 3:
                instance.loadForGame();
                break;
            case 4:
                instance.loadForGameAndSave();
                break;
            case 5:
                instance.saveForExit();
                break;
            case 6:
                instance.stopMusicAndLoad();
                break;
            case 7:
                break;
            case 8:
                instance.loadCommonAssets();
                break;
            case 9:
                instance.onLeftKey();
                break;
            case 10:
                instance.applyChosenMode();
                break;
            case 11:
                instance.loadForMenuAndSave();
                break;
            case 12:
                instance.resetIfActive();
                break;
            case 13:
                instance.enableSound();
                break;
            case 14:
                instance.toggleMute();
                break;
            case 15:
                instance.resetProgress();
                break;
            case 16:
                instance.saveDifficulty();
                break;
            case 17:
                instance.restoreDifficulty();
                break;
            case 18:
                instance.saveGame();
                break;
            case 19:
                instance.toggleSoundOnLeftRight();
                break;
            case 20:
                instance.initGameStats();
                break;
            case 21:
                instance.playSong();
                break;
            case 22:
                instance.stopSong();
                break;
            case 23:
                instance.storeHighScore();
                break;
            case 24:
                instance.startGame();
                break;
            case 25:
                instance.startRun();
                break;
            case 26:
                instance.setScaleFromRatio();
                break;
            case 27:
                instance.beginBeatPhase();
                break;
            case 28:
                instance.runBeat();
                break;
            case 29:
                instance.runGood();
                break;
            case 30:
                instance.runBad();
                break;
            case 31:
                instance.runTick();
                break;
            case 32:
                instance.pauseGame();
                break;
            case 33:
                break;
            case 34:
                break;
            case 35:
                instance.startAudioClock();
                break;
            case 36:
                instance.pauseAudioClock();
                break;
            case 37:
                instance.advanceLevel();
                break;
        }
    }

    private static final void playScreenTrack(int track) {
        // 255 in this byte means the screen starts no track.
        if (track != 255) {
            playMusic(track);
        }
    }

    private static final void runCurrentAction() {
        // The screen's current value indexes labelIndexes, which selects the action to run.
        performAction(labelIndexes[currentValues[screenId]]);
    }

    /**
     * Target 0 means no effect and returns false. -3 is handled but does nothing, -2 runs the
     * focused item, -1 quits, -4 goes back, and 52 or more goes through the deferred table.
     */
    private static final boolean runEffect(int to) {
        if (to != 0) {
            if (to == -3) {
                return true;
            } else if (to == -2) {
                runCurrentAction();
            } else if (to == -1) {
                quitApp();
            } else if (to == -4) {
                changeScreen(screenHistory[screenId], true);
            } else if (to >= 52) {
                dispatchDeferred(to);
            } else if (TextRenderer.languageIndex == -1 && TextRenderer.languageCount > 1 && to == 28) {
                changeScreen(52, false);
            } else {
                changeScreen(to, false);
            }
            return true;
        }
        return false;
    }

    private static final void quitApp() {
        // Screen 0 is set before the app is destroyed so that suspendGame ignores later calls.
        screenId = 0;
        clearSlots();
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    private static final void dispatchDeferred(int effect) {
        int index = tableCell(2, effect - 52, 0);
        // The scan stops only at an entry whose condition holds, so each run in table 3 must end
        // with one, such as condition 0, which always passes.
        while (true) {
            int actionData;
            if (checkCondition((actionData = tableCell(3, index, 0)) & 0xff)) {
                dispatchAction(actionData >> 8 & 0xff);
                runEffect(actionData >> 16);
                return;
            }
            index++;
        }
    }

    private static final boolean checkCondition(int conditionCode) {
        boolean flag = true;

        // Only the low 7 bits pick the test, and 0 or an unlisted code counts as true. With the
        // high bit set the result is inverted, so 0x83 means "not test 3" and 0x80 is always
        // false.
        switch (conditionCode & 127) {
            default:
                break;

            case 1:
                flag = instance.isGetMoreEnabled();
                break;

            case 2:
                flag = instance.supportsSaving();
                break;

            case 3:
                flag = instance.isPausable();
                break;

            case 4:
                flag = instance.isSkippable();
                break;

            case 5:
                flag = instance.isNewHighScore();
                break;

            case 6:
                flag = instance.isGameOver();
                break;

            case 7:
                flag = instance.isSongFinished();
                break;

            case 8:
                flag = instance.isLastSection();
                break;

            case 9:
                flag = instance.isIdle();
                break;
        }
        // the high bit negates the condition
        if (conditionCode > 127) {
            if (!flag)
                return true;

            return false;
        }
        return flag;
    }

    public static final void paintScreen(Graphics g) {
        // The stamp updates even when the paint is skipped, so the deadline check in updateState
        // sees current time.
        frameStamp = getFrameTime();
        if (!shouldRender()) {
            return;
        }
        repaintRequested = false;
        // The transition request is taken over for this paint only and cleared after it. Requests
        // made while drawing carry over through transitionRequested.
        pendingTransition = transitionRequested;
        transitionRequested = false;

        instance.paint(g);

        switch (screenId) {
            case 6:
                instance.paintSplash();
                break;
            case 1:
                instance.onMenu4();
                break;
            case 2:
                instance.onMenu5();
                break;
            case 3:
                instance.onMenu37();
                break;
            case 4:
                instance.onMenu2();
                break;
            case 5:
                instance.onMenu1();
                break;


            case 7:
                instance.onMenu22();
                break;
            case 8:
                instance.onMenu7();
                break;
            case 9:
                instance.onMenu9();
                break;
            case 10:
                instance.onMenu13();
                break;
            case 11:
                instance.onMenu3();
                break;
            case 12:
                instance.onMenu31();
                break;
            case 13:
                instance.onMenu28();
                break;
            case 14:
                instance.onMenu10();
                break;
            case 15:
                instance.onMenu11();
                break;
            case 16:
                instance.onMenu12();
                break;
            case 17:
                instance.onMenu15();
                break;
            case 18:
                instance.onMenu14();
                break;
            case 19:
                instance.onMenu19();
                break;
            case 20:
                instance.onMenu16();
                break;
            case 21:
                instance.onMenu17();
                break;


            case 23:
                instance.onMenu18();
                break;
            case 24:
                instance.onMenu24();
                break;
            case 25:
                instance.onMenu38();
                break;
            case 26:
                instance.onMenu20();
                break;


            case 28:
                instance.onMenu8();
                break;
            case 29:
                instance.onMenu25();
                break;
            case 30:
                instance.onMenu27();
                break;
            case 31:
                instance.onMenu23();
                break;
            case 32:
                instance.onMenu6();
                break;
            case 33:
                instance.onMenu29();
                break;
            case 34:
                instance.onMenu44();
                break;

            case 35:
                instance.onMenu30();
                break;
            case 36:
                instance.onMenu33();
                break;
            case 37:
                instance.onMenu26();
                break;
            case 38:
                instance.onMenu34();
                break;
            case 39:
                instance.onMenu39();
                break;
            case 40:
                instance.onMenu40();
                break;
            case 41:
                instance.onMenu32();
                break;
            case 42:
                instance.onMenu35();
                break;
            case 43:
                instance.onMenu36();
                break;
            case 44:
                instance.onMenu41();
                break;
            case 45:
                instance.onMenu42();
                break;
            case 46:
                instance.onMenu43();
                break;
            case 47:
                instance.onMenu45();
                break;
            case 48:
                instance.onMenu46();
                break;
            case 49:
                instance.onMenu1();
                break;
            case 50:
                instance.onMenu21();
                break;
            case 51:
                paintMessage();
                break;

            case 52:
                instance.drawImageList();
                break;
            case 58:
                paintMessage();
                break;
        }

        instance.releaseGraphics();

        pendingTransition = false;
        paintedSinceEntry = true;
    }

    public static final void updateTimers() {
        masterClock.updateElapsed();
    }

    public static final void updateState() {
        // This repeats on every tick while the deadline has passed, not just once.
        if (frameStamp >= deadline) {
            performAction(33);
        }
        int actions;
        dispatchAction((actions = tableCell(0, screenId, 0)) & 0xff);
        // The once-only action and the secondary code wait for the first paint of the screen.
        // onceActionDone and secondaryHandled, reset in enterState, keep each from repeating.
        if (paintedSinceEntry) {
            if (!onceActionDone) {
                onceActionDone = true;
                dispatchAction(actions >>> 24);
            }
            if (!secondaryHandled) {
                secondaryHandled = true;
                playScreenTrack(tableCell(0, screenId, 1) >> 8 & 0xff);
            }
        }

        if (screenSprite != null) {
            screenSprite.update();
            clearPressedKeys();
            refreshSoftKeys();
        }
    }

    private static void refreshSoftKeys() {
        if (screenSprite != null) {
            int actionId = screenSprite.getActionId();
            // Slots are rebuilt only when the handler's action id changes. -128 means no handler
            // action, so the normal slots return.
            if (lastMenuId != actionId) {
                clearSlotsOf(slotList[0]);
                clearSlotsOf(slotList[5]);
                if (actionId != -128) {
                    lastMenuId = actionId;
                    addCommand(actionId);
                } else {
                    lastMenuId = -128;
                    refreshSlots();
                }
                markDirty(true);
            }
        }
    }

    public static final void refreshSlots() {
        if (!switchingScreen) {
            if (!commandsChanged()) {
                return;
            }
            clearSlots();
            rebuildSlots();
            markDirty(true);
        }
    }

    private static final void enterState() {
        onceActionDone = false;
        paintedSinceEntry = false;
        secondaryHandled = false;
        if (screenId < 52) {
            dispatchAction(tableCell(0, screenId, 0) >> 16 & 0xff);

            int marker;
            if ((marker = tableCell(0, screenId, 2) & 0xff) == 1) {
                screenSprite = readSpriteWithText();
            } else if (marker == 2) {
                optionCount = getItemCount();
                optionIndex = getSelection();
                // A stored index past the end is clamped to the last option and saved back.
                if (optionIndex >= optionCount) {
                    optionIndex = optionCount - 1;
                    setSelection(optionIndex);
                }
            }
        }
        rebuildSlots();
        startScreenTimer();
    }

    private static final void exitState() {
        // Table 0 packs one action per byte: byte 0 runs every tick, byte 1 on exit, byte 2 on
        // entry, and byte 3 once after the first paint.
        int actions = tableCell(0, screenId, 0);
        // If the screen was never painted, its once-only action runs here, so it fires exactly
        // once per visit either way.
        if (!onceActionDone) {
            dispatchAction(actions >>> 24);
            onceActionDone = true;
        }
        dispatchAction(actions >> 8 & 0xff);
        if (screenSprite != null) {
            screenSprite.dispose();
        }
        screenSprite = null;
        optionCount = 0;
        optionIndex = 0;
        clearSlots();
        resetKeyTimes();
    }

    private static final int findEventRow(int event) {
        // The key packs the screen into the low 16 bits and the event above them; screen 3 with
        // event 35 gives 0x230003. The first matching entry wins.
        int searchKey = screenId | event << 16;
        int numEntries = tableRowCount(4);
        for (int i = 0; i < numEntries; i++) {
            if (tableCell(4, i, 0) == searchKey) {
                return i;
            }
        }
        return -1;
    }

    private static final int eventCode(int event) {
        int row;
        if ((row = findEventRow(event)) == -1) {
            return 0;
        }
        return tableCell(4, row, 1);
    }

    public static final void initDefaults(GameCanvas displayable) {
        clearSlots();

        commandMasks[6] = 0L;
        commandMasks[1] = 4354212112L;

        commandMasks[18] = 0x40L;
        commandMasks[19] = 0x40L;
        commandMasks[20] = 0x40L;
        commandMasks[21] = 0x40L;

        commandMasks[31] = 0x50L;
        commandMasks[32] = 0x50L;

        commandMasks[33] = 0;
        commandMasks[34] = 0x28000L;
        commandMasks[35] = 0L;
        commandMasks[36] = 0L;
        commandMasks[37] = 0x28000L;

        commandMasks[13] = 0x3000L;
        commandMasks[3] = 2298478672L;
        commandMasks[12] = 0x3000L;

        commandMasks[38] = 0;
        commandMasks[39] = 0;
        commandMasks[40] = 0L;
        commandMasks[41] = 0x8001L;
        commandMasks[42] = 1L;
        commandMasks[43] = 0;
        commandMasks[44] = 0;
        commandMasks[45] = 1L;
        commandMasks[46] = 1L;
        commandMasks[47] = 0;
        commandMasks[48] = 0;
        commandMasks[49] = 0;
        commandMasks[50] = 0xCL;
        commandMasks[51] = 0xCL;

        commandMasks[22] = 0L;
        commandMasks[23] = 0L;
        commandMasks[24] = 0L;
        commandMasks[25] = 0xCL;
        commandMasks[26] = 0L;
        commandMasks[27] = 0L;

        commandMasks[8] = 0x50L;
        commandMasks[9] = 0L;
        commandMasks[10] = 0x40L;
        commandMasks[11] = 0x1000L;

        commandMasks[14] = 0L;
        commandMasks[15] = 0x40L;
        commandMasks[16] = 0L;
        commandMasks[17] = 0x40L;

        commandMasks[2] = 9261023312L;
        commandMasks[4] = 0xCL;
        commandMasks[5] = 0L;
        commandMasks[7] = 0L;

        commandMasks[28] = 0xCL;
        commandMasks[29] = 0L;
        commandMasks[30] = 0L;

        commandMasks[52] = 9L;

        commandMasks[58] = 0x40L;

        // Every default table is filled before the first screen is entered.
        changeScreen(6, false);
    }

    private static final void rebuildSlots() {
        int command = 0;
        // Bit n of the screen mask stands for command n. A command is offered only while its
        // condition holds.
        for (long mask = commandMasks[screenId]; mask != 0L; mask >>= 1) {
            if (mask % 2L != 0L && checkCondition(eventCode(command) & 0xff)) {
                addCommand(command);
            }
            command++;
        }
        int selected;
        // Keeps the stored selection within the rebuilt menu; an empty menu leaves -1.
        if ((selected = currentValues[screenId]) > 0 && selected > itemCount - 1) {
            currentValues[screenId] = itemCount - 1;
        }
        lastMenuId = -128;
        refreshSoftKeys();
    }

    public static final void addCommand(int command) {
        int slot;
        // Column 0 of table 1 gives the slot: 2 means the options list, and any other value
        // indexes slotList. There is no duplicate check, so adding a menu command twice
        // lists it twice.
        if ((slot = tableCell(1, command, 0)) == 2) {
            labelIndexes[itemCount++] = command;
            return;
        }
        slotList[slot] = command;
    }

    public static final void clearSlotsOf(int command) {
        if (command == -128) {
            return;
        }
        int slot;
        if ((slot = tableCell(1, command, 0)) == 2) {
            for (int i = 0; i < itemCount; i++) {
                if (labelIndexes[i] == command) {
                    // Shifts the whole tail down and removes only the first match.
                    System.arraycopy(labelIndexes, i + 1, labelIndexes, i, labelIndexes.length - (i + 1));
                    itemCount--;
                    break;
                }
            }
            return;
        }
        slotList[slot] = -128;
    }

    private static final boolean commandsChanged() {
        int command = 0;
        // Walks the same mask as rebuildSlots and reports whether any command's condition and
        // hasCommand disagree.
        for (long mask = commandMasks[screenId]; mask != 0L; mask >>= 1) {
            if (mask % 2L != 0L) {
                if (checkCondition(eventCode(command) & 0xff)) {
                    if (!hasCommand(command)) {
                        return true;
                    }
                } else if (hasCommand(command)) {
                    return true;
                }
            }
            command++;
        }
        return false;
    }

    private static final boolean hasCommand(int command) {
        int slot;
        if ((slot = tableCell(1, command, 0)) == 2) {
            boolean found = false;
            for (int i = 0; i < itemCount; i++) {
                if (labelIndexes[i] == command) {
                    found = true;
                    break;
                }
            }
            if (found) {
                return true;
            }
            return false;
        }
        if (slotList[slot] == command) {
            return true;
        }
        return false;
    }

    private static final void startScreenTimer() {
        masterClock.start();
        baseTime = getFrameTime();
        if (checkCondition(eventCode(33) & 0xff)) {
            int timeout;
            // The upper 16 bits of column 1 give the timeout, and 0 means none. If condition 33
            // does not hold, deadline stays as it was.
            if ((timeout = tableCell(0, screenId, 1) >>> 16) > 0) {
                deadline = baseTime + timeout;
                return;
            }
            deadline = Integer.MAX_VALUE;
        }
    }

    private static final void clearSlots() {
        itemCount = 0;
        for (int i = 0; i < slotList.length; i++) {
            slotList[i] = -128;
        }
    }

    public static final boolean updateSelection(int i) {
        if (getItemCount() == 0) {
            return false;
        }
        int oldValue;
        int value = oldValue = getSelection();
        switch (screenId) {
            case 1:
            case 2:
            case 3:
                value = moveIndex(getSelection(), getItemCount(), true);
                break;
            default:
                break;
        }
        if (value != oldValue) {
            setSelection(value);
            return true;
        }
        return false;
    }

    public static final void drawLayer(int id, Graphics graphics, int x, int y, int width, int height, int value) {
        switch (id) {
            case 1:
                instance.drawDisabledCell(graphics, x, y, width, height, value);
                return;
            case 2:
                instance.drawEnabledCell(graphics, x, y, width, height, value);
                return;
            case 3:
                instance.drawIconLeft(graphics, x, y, width, height, value);
                return;
            case 4:
                instance.drawIconRight(graphics, x, y, width, height, value);
                return;
            case 5:
                instance.drawSlider(graphics, x, y, width, height, value);
                return;
            default:
                return;
        }
    }

    public static final void loadAnimations(int set) {
        for (int anim = 0; anim < 7; anim++) {
            for (int step = 0; step < 3; step++) {
                // Table 11 row set * 7 + anim holds a loop flag in column 0, then a start/end
                // frame pair per step in columns 1 to 6.
                stepStartFrames[anim][step] = (byte) tableCell(11, set * 7 + anim, 1 + step * 2);
                stepEndFrames[anim][step] = (byte) tableCell(11, set * 7 + anim, 2 + step * 2);
            }
            loopingAnimations[anim] = tableCell(11, set * 7 + anim, 0) == 1;
        }
        readSection("animations", set, false);
        // Resource layout: animation count, part count, one length per animation, one offset per
        // part, then for each animation and part, length * 3 frame bytes. The values are signed
        // bytes.
        int pos = 0;
        byte animationCount = readBuffer[pos++];
        partCount = readBuffer[pos++];
        for (int i = 0; i < animationCount; i++) {
            animationLengths[i] = readBuffer[pos++];
        }
        for (int i = 0; i < partCount; i++) {
            partOffsets[i] = readBuffer[pos++];
        }
        for (int i = 0; i < animationCount; i++) {
            byte[][] parts = animationFrames[i];
            int length = animationLengths[i] * 3;
            for (int part = 0; part < partCount; part++) {
                byte[] data = parts[part];
                for (int j = 0; j < length; j++) {
                    data[j] = readBuffer[pos++];
                }
            }
        }
    }

    public static final void resetAnimation() {
        // stepIndex -1 makes sure setStep(0) is not skipped by its same-step check.
        animIndex = 4;
        pendingAnim = -1;
        stepIndex = -1;
        baseSpeed = 256;
        setStep(0);
    }

    public static final boolean isAnimating() {
        if (pendingAnim != -1) {
            return true;
        }
        return false;
    }

    public static final void setStep(int step) {
        // Asking for the current step keeps elapsed and the frame unchanged.
        if (step == stepIndex) {
            return;
        }
        elapsed = 0;
        // Steps whose start frame is 0 (currentFrame -1) are skipped. Passing step 3 wraps to step
        // 0 and applies any pending animation first. At least one step of the animation must have
        // a nonzero start frame, or this loop does not end.
        do {
            stepIndex = step++;
            if (stepIndex == 3) {
                if (pendingAnim != -1) {
                    animIndex = pendingAnim;
                    pendingAnim = -1;
                }
                stepIndex = 0;
                step = 1;
            }
            currentFrame = stepStartFrames[animIndex][stepIndex] - 1;
            reverse = stepEndFrames[animIndex][stepIndex] <= currentFrame;
        } while (currentFrame == -1);
        speed = baseSpeed;
    }

    public static final void queueAnimation(int pendingAnim, int speed, int baseSpeed) {
        Main.pendingAnim = pendingAnim;
        if (pendingAnim != animIndex) {
            // setStep resets speed to baseSpeed, so the new speed must be set after it. The outro
            // step then runs at that speed. The pending animation takes over only when step 2
            // ends, at the new baseSpeed.
            setStep(2);
            Main.speed = speed;
            Main.baseSpeed = baseSpeed;
            return;
        }
        Main.speed = baseSpeed;
    }

    public static final void advanceAnimation(int ticks) {
        // speed is fixed point with 256 as normal pace, and 60 elapsed units make one frame. At
        // speed 256, two calls of 50 ticks give 100 units: one frame, with 40 carried over.
        elapsed += ticks * speed / 256;
        int frames = elapsed / 60;
        elapsed -= frames * 60;
        // Table frames are 1-based, hence the -1.
        int start = stepStartFrames[animIndex][stepIndex] - 1;
        int end = stepEndFrames[animIndex][stepIndex] - 1;
        int lowest = min(start, end);
        int highest = max(start, end);
        currentFrame += reverse ? -frames : frames;
        // Step 0 leads into step 1, and the end of step 2 applies any pending animation and
        // restarts at step 0. The middle step either loops or reverses direction at its far end. A
        // large tick jump can overshoot by several frames; the frame is then set back to a bound.
        if (reverse ? currentFrame < lowest : currentFrame > highest) {
            if (stepIndex == 0) {
                setStep(1);
                return;
            }
            if (stepIndex == 2) {
                if (pendingAnim != -1) {
                    animIndex = pendingAnim;
                    pendingAnim = -1;
                }
                setStep(0);
                return;
            }
            if (loopingAnimations[animIndex]) {
                currentFrame = reverse ? highest : lowest;
                return;
            }
            currentFrame = reverse ? lowest : highest;
            reverse = !reverse;
        }
    }

    public static final void drawFrame(Graphics graphics, int tileBase, int x, int y) {
        int offset = currentFrame * 3;
        byte[][] parts = animationFrames[animIndex];
        for (int part = 0; part < partCount; part++) {
            byte[] data;
            byte tile;
            // A tile of -1 hides this part for the current frame. Each frame holds three bytes per
            // part: tile, x offset, y offset.
            if ((tile = (data = parts[part])[offset]) != -1) {
                // offsets are scaled by 186/256, rounded
                int px = x + (data[offset + 1] * 186 + 16777344) / 256 - 65536;
                // 16777344 is 65536 * 256 + 128. The 128 rounds to nearest, and the 65536 * 256
                // keeps the dividend positive so that division floors for negative offsets too;
                // the 65536 is taken back afterwards. An offset of -10 gives -1732 + 16777216,
                // which divided by 256 is 65529, minus 65536 is -7; an offset of 100 gives 73.
                int py = y + (data[offset + 2] * 186 + 16777344) / 256 - 65536;
                drawOutfit(graphics, tileBase + partOffsets[part], px, py, tile);
            }
        }
    }

    public final boolean supportsSaving() {
        return true;
    }

    public final void enableSound() {
        setSoundOn(true);
        soundAsked = true;
    }

    public final void toggleMute() {
        setSoundOn(!isSoundOn());
        clearPressedKeys();
        markDirty(false);
    }

    public final void saveDifficulty() {
        savedDifficulty = difficulty;
    }

    public final void restoreDifficulty() {
        difficulty = savedDifficulty;
    }

    public final int itemCountScreen32() {
        return 3;
    }

    public final String itemTextScreen32(int index) {
        return getString(89 + index);
    }

    public final void toggleSoundOnLeftRight() {
        if (dirX(getPressedDirection()) != 0) {
            setSoundOn(!isSoundOn());
            clearPressedKeys();
            markDirty(false);
        }
    }

    /**
     * Three bytes: sound, difficulty, option. readSettings must use the same order.
     */
    public static final int writeSettings(byte[] bs, int i) {
        bs[i++] = (byte) soundOnBit();
        bs[i++] = (byte) difficulty;
        bs[i++] = (byte) TextRenderer.languageIndex;
        return i;
    }

    public static final int readSettings(byte[] bs, int i) {
        // The sound byte is skipped in both branches.
        if (soundAsked) {
            i++;
        } else {
            i++;
        }
        difficulty = bs[i++];
        TextRenderer.languageIndex = bs[i++];
        return i;
    }

    public static final int currentTime() {
        // timeScale 256 is normal speed; 1000 ms elapsed at 128 reads as 500 plus the offset.
        return gameClock.elapsed * timeScale / 256 + gameClockOffset;
    }

    public static final int audioTime() {
        return audio.elapsed * timeScale / 256 + audioClockOffset;
    }

    /**
     * Computes a color gradient, taking three equidistant points on the color
     * spectrum as color stops.
     *
     * @param position between 0 and 255
     * @param amplitude clamped to 255
     * @param offset brightness offset
     * @return RGB color value: 0xRRGGBB
     */
    public static final int computeColor(int position, int amplitude, int offset) {
        int level = min(255, amplitude);
        int span = 128 - abs(128 - level);
        int value = offset * span * 2;
        int base = level * 65536 - offset * span * 256;
        // The three channels read the curve at phases 128, 85 and 170, about a third of 256 apart.
        // Each channel's sum lands in bits 16 to 23. Red is masked in place, green is shifted by 8
        // and blue by 16.
        return clamp(512 - 6 * abs(128 - (position + 128 & 0xff)), 0, 256) * value + base & 0xff0000
                | clamp(512 - 6 * abs(85 - position), 0, 256) * value + base >> 8 & 0xff00
                | clamp(512 - 6 * abs(170 - position), 0, 256) * value + base >> 16;
    }

    public static final void addMessage(String s) {
        for (int i = 0; i < 1; i++) {
            // There is only one slot, and a message younger than 200 blocks new ones.
            if (messages[i] != null && messageTimers[i] < 200) {
                return;
            }
        }
        for (int i = 0; i < 1; i++) {
            if (messages[i] == null) {
                messages[i] = s;
                messageTimers[i] = 0;
                return;
            }
        }
        messages[0] = s;
        messageTimers[0] = 0;
    }

    public static final void queuePopup(int lane, int points) {
        // There is one slot; a new event overwrites the old one.
        for (int i = 0; i < 1; i++) {
            if (popupLanes[i] == -1) {
                popupAges[i] = 0;
                popupPoints[i] = points;
                popupLanes[i] = lane;
                return;
            }
        }
        popupAges[0] = 0;
        popupPoints[0] = points;
        popupLanes[0] = lane;
    }

    public static final void addPoints(int base) {
        if (base == 0) {
            return;
        }
        int points = multiplier * base;
        resultScore += points;
        score += points;
    }

    public static final void applyInput(int noteSlot, int lane, int rating, boolean showMessage) {
        // The streak resets before it is added to the rating, so only an unbroken run of perfects
        // (3) reaches table 8 rows above 3.
        if (rating != 3) {
            perfectStreak = 0;
        }
        cellTimes[lane] = 1000;
        laneRatings[lane] = rating + perfectStreak;
        if (noteSlot != -1) {
            noteSlotLanes[noteSlot] = -1;
        }
        // Points use the multiplier from before this hit changes it.
        int base = tableCell(8, rating + perfectStreak, 0);
        if (showMessage) {
            addMessage(getString(77 + rating));
        }
        if (base != 0) {
            queuePopup(lane, multiplier * base);
        }
        addPoints(base);
        switch (rating) {
            case 0:
                multiplier = 1;
                laneMissTime[lane] = currentTime();
                break;
            case 1:
                multiplier = max(1, multiplier - 1);
                break;
            case 3:
                perfectStreak++;
                // On the fourth perfect in a row the multiplier rises, up to 10, and the streak
                // starts again.
                if (perfectStreak == 4) {
                    multiplier = min(10, multiplier + 1);
                    multiplierRiseTime = currentTime();
                    perfectStreak = 0;
                }
                break;
            default:
                break;
        }
        ratingSum += rating;
        combo = rating != 3 ? 0 : combo + 1;
        bestCombo = max(bestCombo, combo);
        // Ratings 0 to 3 map to heat inputs 0, 85, 170 and 256.
        updateHeat(rating * 256 / 3);
        updateHealth(rating);
    }

    public static final void updateHeat(int value) {
        if (levelLost) {
            return;
        }
        if (value == 0) {
            missPulseTime = currentTime() + 180;
        }
        if (value == 256) {
            perfectPulseTime = currentTime() + 180;
        }
        // Only a miss input of 0 halves heat. Other inputs weigh the old heat by 3/4, so heat 128
        // with input 256 gives 96 + 64 = 160.
        if (value < 2) {
            heat = heat / 2 + value / 2;
        } else {
            heat = heat * 3 / 4 + value / 4;
        }
        // Crossing 64 or 224 moves heatLevel by one within 0 to 4 and puts heat back at 128.
        if (heat < 64) {
            if (heatLevel == 0) {
                return;
            }
            heatLevel--;
            heat = 128;
            return;
        }
        if (heat > 224 && heatLevel < 4) {
            heatLevel++;
            heat = 128;
        }
    }

    public static final void updateHealth(int rating) {
        if (levelLost) {
            return;
        }
        switch (rating) {
            case 0:
                health -= 2;
                break;
            case 1:
                health--;
                break;
            case 3:
                health++;
                break;
            default:
                break;
        }
        // Health stays within 0 to 10. Reaching 0 ends the game after a 2000 ms delay, unless the
        // level has already finished.
        if (health <= 0) {
            health = 0;
            if (!levelEnding) {
                lossDeadline = currentTime() + 2000;
                levelLost = true;
                stopMusic();
                return;
            }
        } else if (health > 10) {
            health = 10;
        }
    }

    public static final void triggerEnd(boolean delayed) {
        levelEnding = true;
        if (delayed) {
            endDeadline = currentTime() + 2500;
        }
        stopMusic();
    }

    public static final int getRank(int value) {
        // Returns 1 plus the highest column whose threshold is above value, or 0 if there is none.
        for (int i = 2; i >= 0; i--) {
            if (value < tableCell(10, gameMode * 3 + difficulty, i)) {
                return i + 1;
            }
        }
        return 0;
    }

    public static final int nextNote() {
        noteTick++;
        if (restTick != 0) {
            // After a rest note (4), 4 is returned again until restTick reaches restLength.
            // Reading then resumes only on an odd noteTick.
            if (restTick++ < restLength || noteTick % 2 == 0) {
                return 4;
            }
            restTick = 0;
        }
        if (notePos == noteEnd) {
            return -1;
        }
        int note;
        // notePos counts bits and notes are 4 bits wide. A whole-byte position reads the high
        // nibble, and the next note reads the low nibble of the same byte.
        if (notePos % 8 == 0) {
            note = levelMaps[levelIndex][notePos / 8] >> 4;
        } else {
            note = levelMaps[levelIndex][notePos / 8] & 0xf;
        }
        notePos += 4;
        // 4 marks a rest; the following calls repeat it.
        if (note == 4) {
            restTick = 1;
        }
        return note;
    }

    public static final int pickLane() {
        return nextNote();
    }

    public static final int countNotes() {
        // The read state is saved and restored so that counting does not move playback. Reading
        // always starts at bit 0 of the current section.
        int oldPos = notePos;
        int oldRestTick = restTick;
        int oldNoteTick = noteTick;
        notePos = 0;
        restTick = 0;
        noteTick = 0;
        int previous = -1;
        int count = 0;
        int note;
        do {
            note = pickLane();
            // For song 3 a run of repeated rests counts once, as does the end marker unless a rest
            // run has just been counted. Other songs count notes 0 to 3.
            if (gameMode == 3) {
                if ((note == 4 || note == -1) && previous != 4) {
                    count++;
                }
            } else if (note >= 0 && note < 4) {
                count++;
            }
            previous = note;
        } while (note != -1);
        notePos = oldPos;
        restTick = oldRestTick;
        noteTick = oldNoteTick;
        return count;
    }

    public static final void saveNotePos(int i) {
        savedNotePos[i] = notePos;
    }

    public static final void restoreNotePos(int i) {
        notePos = savedNotePos[i];
        restTick = 0;
    }

    public final void saveGame() {
        saveRecords("gamefile");
    }

    public final void loadGame() {
        loadRecord("gamefile");
    }

    public final void resetProgress() {
        for (int i = 0; i < 4; i++) {
            highScores[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 7; j++) {
                unlockedLevels[i][j] = false;
            }
            completedSongs[i] = false;
        }
        // Only the first level of the first song stays open.
        unlockedLevels[0][0] = true;
        selectedSong = -1;
        score = 0;
    }

    public static final int readInt(byte[] bs, int i) {
        // Big-endian: bytes 01 02 03 04 read as 0x01020304.
        return (bs[i++] & 0xff) << 24 | (bs[i++] & 0xff) << 16 | (bs[i++] & 0xff) << 8 | bs[i] & 0xff;
    }

    public static final void writeInt(byte[] bs, int i, int value) {
        bs[i++] = (byte) (value >> 24);
        bs[i++] = (byte) (value >> 16);
        bs[i++] = (byte) (value >> 8);
        bs[i] = (byte) value;
    }

    /**
     * 16 bytes of scores, 28 unlock flags, then 4 completion flags, 48 bytes in all. readProgress
     * must mirror this order.
     */
    public static final int writeProgress(byte[] bs, int i) {
        for (int song = 0; song < 4; song++) {
            writeInt(bs, i, highScores[song]);
            i += 4;
        }
        for (int song = 0; song < 4; song++) {
            for (int level = 0; level < 7; level++) {
                bs[i++] = (byte) (unlockedLevels[song][level] ? 1 : 0);
            }
        }
        for (int song = 0; song < 4; song++) {
            bs[i++] = (byte) (completedSongs[song] ? 1 : 0);
        }
        return i;
    }

    public static final int readProgress(byte[] bs, int i) {
        for (int song = 0; song < 4; song++) {
            highScores[song] = readInt(bs, i);
            i += 4;
        }
        for (int song = 0; song < 4; song++) {
            for (int level = 0; level < 7; level++) {
                unlockedLevels[song][level] = bs[i++] == 1;
            }
        }
        for (int song = 0; song < 4; song++) {
            completedSongs[song] = bs[i++] == 1;
        }
        return i;
    }

    public static final void clearProgress() {
        instance.resetProgress();
    }

    public static final int starRating() {
        // max(1, ...) avoids dividing by zero when there are no notes. Each note can add up to 3 to
        // ratingSum and adds 3 to ratingMax, so percent tops at 100: ten perfects give 3000 / 30.
        int percent = ratingSum * 100 / max(1, ratingMax);
        for (int stars = 5; stars > 0; stars--) {
            if (percent >= tableCell(12, gameMode, stars - 1)) {
                return stars;
            }
        }
        return 0;
    }

    public final void initGameStats() {
        levelIndex = 0;
        score = 0;
        heatLevel = 1;
        smoothedHeat = 64;
        health = 3;
        totalRatingSum = 0;
        totalRatingMax = 0;
    }

    public final void playSong() {
        playMusic(1 + gameMode);
    }

    public final void stopSong() {
        stopMusic();
    }

    public final boolean isPausable() {
        return false;
    }

    public final boolean isSkippable() {
        return false;
    }

    public final boolean isNewHighScore() {
        // A score equal to the best does not count as new.
        if (score > highScores[gameMode]) {
            return true;
        }
        return false;
    }

    public final boolean isGameOver() {
        return levelLost;
    }

    public final boolean isSongFinished() {
        if (levelIndex == levelCount) {
            return true;
        }
        return false;
    }

    public final boolean isLastSection() {
        if (levelIndex == levelCount - 1) {
            return true;
        }
        return false;
    }

    public final void storeHighScore() {
        highScores[gameMode] = score;
    }

    public final String getFinalResultText() {
        textBuffer.setLength(0);
        textBuffer.append(getString(58));
        textBuffer.append("|");
        textBuffer.append(getString(isNewHighScore() ? 60 : 59));
        int length = formatNumber(getString(84), true, score);
        replaceMarker(textBuffer, 0, new String(charBuffer, 32 - length, length));
        int bestLength = formatNumber(getString(84), true, highScores[gameMode]);
        replaceMarker(textBuffer, 1, new String(charBuffer, 32 - bestLength, bestLength));
        return textBuffer.toString();
    }

    /**
     * Writes the format into the end of charBuffer, replacing each "{n}"
     * with the value padded to at least as many digits as the braces hold.
     *
     * @return the number of characters written
     */
    public static final int formatNumber(String format, boolean grouping, int value) {
        // Characters are written right to left, ending at index 31, so charBuffer needs at least
        // 32 slots. Callers take the returned count from the end of the array.
        int pos = 31;
        for (int i = format.length() - 1; i >= 0; i--) {
            char ch;
            if ((ch = format.charAt(i)) == '}') {
                char previous;
                if ((previous = format.charAt(i - 1)) >= '0' && previous <= '9') {
                    int remaining = value;
                    int minDigits = 0;
                    // The digits inside the braces only count toward the minimum width; "{00}"
                    // with 7 gives "07".
                    do {
                        i--;
                        minDigits++;
                    } while (format.charAt(i - 1) != '{');
                    int digits = 0;
                    boolean more;
                    do {
                        charBuffer[pos--] = (char) (48 + remaining % 10);
                        remaining /= 10;
                        // At least one digit is always written, so 0 gives "0".
                        more = !(++digits >= minDigits && remaining == 0);
                        String separator;
                        // A separator goes after each group of three digits when more digits
                        // follow: 1234567 becomes "1,234,567" if string 88 is ",". An empty string
                        // 88 turns grouping off.
                        if (digits % 3 == 0 && more && grouping && (separator = getString(88)).length() != 0) {
                            charBuffer[pos--] = separator.charAt(0);
                        }
                    } while (more);
                    i--;
                } else {
                    charBuffer[pos--] = ch;
                }
            } else {
                charBuffer[pos--] = ch;
            }
        }
        return 32 - pos - 1;
    }

  public static final void resetLanes() {
    tempo = 800;
    for (int lane = 0; lane < 4; lane++) {
      keyHeld2[lane] = -1;
    }
    hoverLane = -1;
    prevHoverLane = -1;
    pressedLane = -1;
    pressedTime = 0;
  }

  public static final void highlightLane() {
    if (pressedLane != -1) {
      queueAnimation(pressedLane, 512, 256);
    } else {
      queueAnimation(4, 256, 256);
    }
  }

  public static final void updateHighlight() {
    highlightLane();
    updateLanes();
  }

  public static final void setCatchSceneryColors(int scale) {
    // With the default brightness of 128 this adds 16; scale is a fraction over 256.
    int span = smoothedHeat / 4 + brightness / 8;
    skyColor = computeColor(153, (9 + span) * scale / 256, 56);
    groundColor = computeColor(177, (0 + span) * scale / 256, 54);
  }

  public static final void setPressedLane(int lane) {
    // Pressing the same lane again keeps the earlier timestamp, so it does not refresh the timing.
    if (pressedLane != lane) {
      pressedLane = lane;
      pressedTime = currentTime();
    }
  }

  public static final void updateLanes() {
    int incoming = 0;
    int now = currentTime();
    for (int slot = 0; slot < 8; slot++) {
      if (noteSlotLanes[slot] != -1) {
        int before = notePositions[slot];
        // noteSpeeds is a 1/256 speed factor; 256 advances the note one unit per millisecond.
        notePositions[slot] += (now - lastFrameTime) * noteSpeeds[slot] / 256;
        // A note crossing zero is graded by how recently its lane was pressed.
        if (before < 0 && notePositions[slot] >= 0) {
          if (pressedLane == noteSlotLanes[slot]) {
            // pressedTime is never later than now, so getRank always receives zero or a negative
            // lag.
            int rank = getRank(pressedTime - now);
            applyInput(slot, noteSlotLanes[slot], rank, true);
          } else if (hoverLane == noteSlotLanes[slot]) {
            applyInput(slot, noteSlotLanes[slot], 2, true);
          } else if (prevHoverLane == noteSlotLanes[slot]) {
            applyInput(slot, noteSlotLanes[slot], 1, true);
          }
        } else if (notePositions[slot] > 0) {
          applyInput(slot, noteSlotLanes[slot], 0, true);
        } else {
          // Counts notes still on their way in; the round can end only once none are left.
          incoming++;
        }
      }
    }
    if (incoming == 0 && levelEnding && endDeadline <= 0) {
      triggerEnd(true);
    }
    // A press keeps counting for two more frames after it is made, with rank 2 and then rank 1.
    prevHoverLane = hoverLane;
    hoverLane = pressedLane;
  }

  public static final void spawnNote(int lane) {
    for (int slot = 0; slot < 8; slot++) {
      // Uses the first of the 8 free slots; if all are busy, the note is dropped.
      if (noteSlotLanes[slot] == -1) {
        noteSlotLanes[slot] = lane;
        noteSpeeds[slot] = 256;
        // With noteSpeeds at 256 this is -tempo * 9 / 8, so at tempo 800 the note starts at -900
        // and reaches zero after about 900 ms.
        notePositions[slot] = -tempo * noteSpeeds[slot] * 9 / 2048;
        return;
      }
    }
  }

  public static final void handleSpawn() {
    if (levelLost || levelEnding) {
      return;
    }
    int lane;
    // -1 ends the sequence; only codes 0..3 spawn a note, and other codes are ignored.
    if ((lane = pickLane()) == -1) {
      triggerEnd(false);
    }
    if (lane >= 0 && lane < 4) {
      ratingMax += 3;
      spawnNote(lane);
    }
  }

  public static final void setSlowTempo() {
    tempo = 900;
  }

  public static final void idleFlash() {
    if (!isAnimating()) {
      queueAnimation(4, 192, 128);
    }
  }

  public static final void refreshIdle() {
    scrollNotes();
    idleFlash();
  }

  public static final void setLanesSceneryColors(int scale) {
    int span = smoothedHeat / 4 + brightness / 8;
    skyColor = computeColor(243, (16 + span) * scale / 256, 208);
    groundColor = computeColor(251, (35 + span) * scale / 256, 79);
  }

  private static final int laneGrade(int time) {
    int diff;
    int grade;
    // Thresholds per difficulty must ascend; anything below baseOffset has already been removed as
    // a miss in scrollNotes.
    if ((diff = time - Layout.baseOffset) <= hitRanges[difficulty][0]) {
      grade = 3;
    } else if (diff > hitRanges[difficulty][0] && diff <= hitRanges[difficulty][1]) {
      grade = 2;
    } else if (diff > hitRanges[difficulty][1] && diff <= hitRanges[difficulty][2]) {
      grade = 1;
    } else {
      grade = 0;
    }
    return grade;
  }

  public static final void onLaneHit(int lane) {
    queueAnimation(lane, 256, 192);
    // Only the first gradable note in the lane is consumed per press.
    for (int slot = 0; slot < 8; slot++) {
      int grade;
      if (noteSlotLanes[slot] == lane) {
        if ((grade = laneGrade(notePositions[slot])) > 0) {
          applyInput(slot, lane, grade, true);
          return;
        }
      }
    }
    // A press with no gradable note adds to ratingMax only when more than half a beat has passed
    // since laneMissTime.
    if (currentTime() - laneMissTime[lane] > tempo / 2) {
      ratingMax += 3;
    }
  }

  public static final void scrollNotes() {
    int incoming = 0;
    for (int slot = 0; slot < 8; slot++) {
      if (noteSlotLanes[slot] != -1) {
        // Notes scroll a fixed step per tick, not per elapsed time, and difficulty 0 still adds 1.
        notePositions[slot] -= Layout.scrollStep + (difficulty == 0 ? 1 : difficulty);
        if (notePositions[slot] < Layout.baseOffset) {
          applyInput(slot, noteSlotLanes[slot], 0, true);
        } else {
          incoming++;
        }
      }
    }
    if (incoming == 0 && levelEnding && endDeadline <= 0) {
      triggerEnd(true);
      return;
    }
    if (health <= 0) {
      setPendingAction(37);
    }
  }

  public static final void spawnScrollingNote() {
    if (levelLost || levelEnding) {
      return;
    }
    int lane;
    if ((lane = pickLane()) == -1) {
      triggerEnd(false);
    }
    if (lane >= 0 && lane < 4) {
      // ratingMax grows even when no slot is free and the note is then dropped.
      ratingMax += 3;
      for (int slot = 0; slot < 8; slot++) {
        if (noteSlotLanes[slot] == -1) {
          noteSlotLanes[slot] = lane;
          // Notes in this mode start at Layout.width and count down toward baseOffset.
          notePositions[slot] = Layout.width;
          return;
        }
      }
    }
  }

  public static final void initBoard() {
    lastLaneKeyTime = -1000;
    tempo = 1200;
    for (int lane = 0; lane < 4; lane++) {
      // -1000 marks a lane with no open hold; the checks test for >= 0.
      holdOpenTimes[lane] = -1000;
    }
    maxAge = min(tempo - 100, tableCell(10, 6 + difficulty, 0) + Layout.timingOffset * Layout.timingOffsetScale / 256);
  }

  public static final void checkTimeout() {
    if (currentTime() > lastLaneKeyTime + 400) {
      queueAnimation(4, 192, 192);
    }
    expireHolds();
  }

  public static final void setFlashSceneryColors(int scale) {
    int span = smoothedHeat / 4 + brightness / 8;
    skyColor = computeColor(18, (0 + span) * scale / 256, 191);
    groundColor = computeColor(13, (18 + span) * scale / 256, 226);
  }

  public static final void expireHolds() {
    int now = currentTime();
    for (int lane = 0; lane < 4; lane++) {
      // A hold left open for maxAge or longer closes as a miss.
      if (holdOpenTimes[lane] >= 0 && now - holdOpenTimes[lane] >= maxAge) {
        applyInput(-1, lane, 0, true);
        holdOpenTimes[lane] = -1000;
      }
    }
  }

  public static final void closeHold(int lane) {
    queueAnimation(lane, 192, 192);
    lastLaneKeyTime = currentTime();
    // A key-down closes the lane's open hold and grades its length after subtracting the
    // Layout.timingOffset * Layout.timingOffsetScale / 256 offset.
    if (holdOpenTimes[lane] >= 0) {
      applyInput(-1, lane, getRank(lastLaneKeyTime - holdOpenTimes[lane] - Layout.timingOffset * Layout.timingOffsetScale / 256), true);
      holdOpenTimes[lane] = -1000;
      return;
    }
    if (lastLaneKeyTime - laneMissTime[lane] > tempo / 2) {
      ratingMax += 3;
      applyInput(-1, lane, 0, true);
      holdOpenTimes[lane] = -1000;
    }
  }

  public static final void openHold() {
    if (levelLost || levelEnding) {
      return;
    }
    int lane;
    if ((lane = pickLane()) >= 0 && lane < 4) {
      ratingMax += 3;
      // Opening a hold over one already open first closes the old one as a miss.
      if (holdOpenTimes[lane] >= 0) {
        applyInput(-1, lane, 0, true);
      }
      holdOpenTimes[lane] = currentTime();
      laneMissTime[lane] = -1000;
      return;
    }
    // Unlike the other modes, -1 here ends the round with true.
    if (lane == -1) {
      triggerEnd(true);
    }
  }

  public static final void resetRound() {
    tempo = 800;
    finalSequence = false;
    restLength = 5;
    answerTimeout = tableCell(10, gameMode * 3 + difficulty, 0);
    for (int lane = 0; lane < 4; lane++) {
      slotFrame[lane] = -1;
    }
    lastChosen = -1;
    restartSequence();
  }

  public static final void restartSequence() {
    phase = 0;
    nextLane = -1;
    nextDeadline = 0;
    hasPrevPick = false;
    startTime = currentTime();
  }

  public static final void chooseHighlight() {
    if (lastChosen != -1 && phase != 2 && cellTimes[lastChosen] > 1000 - tempo / 2) {
      queueAnimation(lastChosen, 256, 256);
    } else {
      queueAnimation(4, 256, 32);
    }
  }

  public static final void scanFalling() {
    int elapsed = currentTime() - lastFrameTime;
    for (int lane = 0; lane < 4; lane++) {
      // updateFades has already subtracted this frame's time, so adding elapsed back checks
      // whether the countdown passed 750 during this frame.
      if (cellTimes[lane] <= 750 && cellTimes[lane] + elapsed > 750 && laneRatings[lane] != 0) {
        slotFrame[lane] = randomBelow(8);
      }
    }
  }

  public static final void tickPlay() {
    chooseHighlight();
    scanFalling();
    if (levelLost || levelEnding) {
      return;
    }
    // In the answer phase, waiting answerTimeout past nextDeadline without a correct key ends the
    // attempt.
    if (phase == 3 && nextDeadline != 0 && currentTime() - nextDeadline >= answerTimeout) {
      lastChosen = -1;
      failAnswer(nextLane);
    }
  }

  public static final void setRepeatSceneryColors(int scale) {
    int span = smoothedHeat / 4 + brightness / 8;
    skyColor = computeColor(67, (5 + span) * scale / 256, 93);
    groundColor = computeColor(118, (6 + span) * scale / 256, 45);
  }

  public static final void failAnswer(int lane) {
    applyInput(-1, lane, 0, true);
    setPhase(0);
    // finalSequence marks the round opened by a -1 code: a mistake ends it after 2500 ms instead
    // of restarting the sequence.
    if (finalSequence) {
      if (!levelLost) {
        levelEnding = true;
        endDeadline = currentTime() + 2500;
      }
    } else {
      restoreNotePos(1);
      restartSequence();
    }
  }

  public static final void handleLaneKey(int lane) {
    if (levelLost || levelEnding) {
      return;
    }
    if (phase == 3) {
      lastChosen = lane;
      if (lane == nextLane) {
        int rank = 3;
        int now = currentTime();
        // The first answer after a pick always ranks 3; later answers are graded against the
        // half-beat deadline.
        if (hasPrevPick) {
          rank = getRank(abs(now - nextDeadline) - Layout.timingOffset / 4);
        }
        applyInput(-1, lane, rank, true);
        nextLane = pickLane();
        nextDeadline = now + tempo / 2;
        hasPrevPick = true;
        // Lane code 5 is a rest: skip it and wait half a beat longer.
        if (nextLane == 5) {
          nextLane = pickLane();
          nextDeadline += tempo / 2;
        }
        if (nextLane == -1 && !levelLost) {
          triggerEnd(true);
        } else if (nextLane == 4) {
          restartSequence();
        }
        return;
      }
      failAnswer(lane);
    }
  }

  private static final void setNextLane(int lane) {
    // -1 or 4 starts the answer phase and allows six beats before the first key is due.
    if (lane == -1 || lane == 4) {
      finalSequence = lane == -1;
      phase = 3;
      startTime = currentTime();
      restoreNotePos(0);
      nextLane = pickLane();
      nextDeadline = currentTime() + tempo * 6;
      return;
    }
    if (lane >= 0 && lane < 4) {
      ratingMax += 3;
      nextLane = lane;
      return;
    }
    // Code 5 clears the expected lane.
    if (lane == 5) {
      nextLane = -1;
    }
  }

  private static final void pickNext() {
    // Waits 2000 ms in phase 1, then skips any leading code 4 before showing lanes.
    if (currentTime() - startTime >= 2000) {
      int lane;
      do {
        saveNotePos(0);
        saveNotePos(1);
      } while ((lane = pickLane()) == 4);
      phase = 2;
      startTime = currentTime();
      setNextLane(lane);
    }
  }

  public static final void stepState() {
    if (levelLost || levelEnding) {
      return;
    }
    // Phases: 0 stamps the start, 1 waits, 2 shows one lane per call, 3 waits for the player's
    // answer.
    switch (phase) {
      case 0:
        startTime = currentTime();
        phase = 1;
        return;
      case 1:
        pickNext();
        return;
      case 2:
        saveNotePos(1);
        setNextLane(pickLane());
        break;
    }
  }

  // Reads a big-endian 16-bit value from the loaded data.
  public static final int readShort() {
    // Bytes are signed, so each is masked before combining to stop sign extension; dataPos
    // advances by two, and bytes 0x01, 0xF4 give 500.
    return (readBuffer[dataPos++] << 8 & 0x0000FF00) | readBuffer[dataPos++] & 0x000000FF;
  }

  // Data layout: level count, each level's size in bits, then the packed level bitmaps.
  public static final void loadLevels() {
    readSection("levels", gameMode * 3 + difficulty, false);
    // Reading restarts at offset 0 because the newly loaded block replaces readBuffer.
    dataPos = 0;
    levelCount = readShort();
    for (int index = 0; index < levelCount; index++) {
      levelSizes[index] = readShort();
    }
    for (int index = 0; index < levelCount; index++) {
      // Sizes are in bits and rounded up to whole bytes, so a 20-bit level takes 3 bytes and the
      // next level starts right after.
      int bytes = (levelSizes[index] + 7) / 8;
      for (int j = 0; j < bytes; j++) {
        levelMaps[index][j] = readBuffer[dataPos++];
      }
    }
    loadedLevelMode = gameMode;
    loadedDifficulty = difficulty;
    int width = Layout.width;
    int height = Layout.height;
    // Centres a 63-wide box horizontally; with width 176 the bounds are 56 and 119.
    laneBoxX[0] = (width - 63) / 2;
    laneBoxX[1] = (width + 63) / 2;
    laneBoxX[2] = laneBoxX[0];
    laneBoxX[3] = laneBoxX[1];
    // Centres a 73-tall box the same way vertically.
    laneBoxY[0] = (height - 73) / 2;
    laneBoxY[1] = laneBoxY[0];
    laneBoxY[2] = (height + 73) / 2;
    laneBoxY[3] = laneBoxY[2];
  }

  public static final void loadModeAnimations() {
    loadAnimations(gameMode);
    loadedAssetMode = gameMode;
  }

  public static final void resetAll() {
    for (int lane = 0; lane < 4; lane++) {
      pressed[lane] = false;
      lanePressTime[lane] = -1000;
      cellTimes[lane] = 0;
      laneRatings[lane] = 0;
      laneMissTime[lane] = -1000;
    }
    for (int slot = 0; slot < 1; slot++) {
      popupLanes[slot] = -1;
    }
    for (int slot = 0; slot < 8; slot++) {
      noteSlotLanes[slot] = -1;
    }
    halfBeatFired = true;
    tempo = 800;
    audioClockOffset = 0;
    gameClockOffset = 0;
    beatStartTime = 0;
    fadeLevel = 64;
    beatPulse = 64;
    heat = 128;
    brightness = 128;
    for (int slot = 0; slot < 1; slot++) {
      messages[slot] = null;
    }
    missPulseTime = -1000;
    perfectPulseTime = -1000;
    resultScore = 0;
    multiplierRiseTime = -1000;
    multiplier = 1;
    perfectStreak = 0;
    sceneScale = 256;
    levelLost = false;
    levelEnding = false;
    endDeadline = -1000;
    lossDeadline = -1000;
    notePos = 0;
    noteTick = 0;
    restTick = 0;
    restLength = 3;
    // levelSizes must be loaded by loadLevels before this runs.
    noteEnd = levelSizes[levelIndex];
    ratingSum = 0;
    ratingMax = 0;
    combo = 0;
    bestCombo = 0;
    finaleStarted = false;
    resetAnimation();
    resetForMode();
    // Placed after resetForMode because the mode can change tempo; the first beat lands one tempo
    // before time 0.
    beatStartTime = -tempo;
  }

  public static final void resetForMode() {
    switch (gameMode) {
      case 0:
        resetLanes();
        return;
      case 1:
        setSlowTempo();
        return;
      case 2:
        initBoard();
        return;
      case 3:
        resetRound();
        break;
    }
  }

  public static final void startGameClock() {
    gameClock.start();
  }

  public static final void pauseGameClock() {
    gameClock.pause();
  }

  public static final void resetGameClock() {
    gameClock.reset();
  }

  public static final void setSceneScale(int scale) {
    // Maps scale 0..256 onto 0..90 before scaleValue.
    sceneScale = sinScaled(scale * 90 / 256, 256);
  }

  public static final void updateTimer() {
    frameStart = audioTime();
    audio.updateElapsed();
    int elapsed;
    // When the audio update takes over 120 ms, audioClockOffset absorbs the excess.
    if ((elapsed = audioTime() - frameStart) > 120) {
      audioClockOffset -= (elapsed - 120);
    }
  }

  public static final void tickBeat() {
    int elapsed;
    if ((elapsed = getFrameTime() - countdownBeatStart) >= tempo) {
      countdownBeat = min(countdownBeat + 1, 3);
      // Moves countdownBeatStart forward by whole beats only, keeping the phase; elapsed 1900 at
      // tempo 800 adds 1600.
      countdownBeatStart += (elapsed / tempo * tempo);
    }
    // The beat shows for the first two thirds; at tempo 800 that is 533 ms.
    beatVisible = (elapsed % tempo < tempo * 2 / 3);
    // Action 36 fires once three beats have passed, in the hidden part of a beat.
    if (countdownBeat == 3 && !beatVisible) {
      setPendingAction(36);
    }
    updateTimer();
    updateBeat(false);
  }

  public static final void stepGood() {
    updateTimer();
    updateBeat(false);
    queueAnimation(5, 256, 96);
    advanceAnimation(audioTime() - frameStart);
  }

  public static final void stepBad() {
    updateTimer();
    updateBeat(false);
    queueAnimation(6, 256, 96);
    advanceAnimation(audioTime() - frameStart);
  }

  public static final void tickFrame() {
    sceneScale = 256;
    lastFrameTime = currentTime();
    gameClock.updateElapsed();
    int elapsed;
    // Same catch-up as updateTimer, applied to gameClock and gameClockOffset.
    if ((elapsed = currentTime() - lastFrameTime) > 120) {
      gameClockOffset -= (elapsed - 120);
    }
    updateTimer();
    if (checkLoss()) {
      return;
    }
    if (checkWin()) {
      return;
    }
    smoothHeat();
    updateFades();
    updateBeat(true);
    advanceAnimation(currentTime() - lastFrameTime);
    switch (gameMode) {
      case 0:
        updateHighlight();
        break;
      case 1:
        refreshIdle();
        break;
      case 2:
        checkTimeout();
        break;
      case 3:
        tickPlay();
        break;
    }
    updatePopups();
    updateMessages();
  }

  public static final boolean checkLoss() {
    // Fires only on the frame where time reaches lossDeadline, not on every later frame.
    if (lastFrameTime < lossDeadline && currentTime() >= lossDeadline) {
      setPendingAction(37);
      return true;
    }
    return false;
  }

  public static final boolean checkWin() {
    // Fires once, when time first reaches endDeadline.
    if (lastFrameTime < endDeadline && currentTime() >= endDeadline) {
      setPendingAction(38);
      return true;
    }
    return false;
  }

  public static final void smoothHeat() {
    // Eases toward about heatLevel * 64; with heatLevel 4 it settles near 256.
    smoothedHeat = smoothedHeat * 7 / 8 + heatLevel * 8;
  }

  public static final void updateFades() {
    for (int lane = 0; lane < 4; lane++) {
      if (cellTimes[lane] != 0) {
        cellTimes[lane] = max(0, cellTimes[lane] - currentTime() + lastFrameTime);
      }
    }
    // Two keypad layouts map the four lanes to different digit keys.
    if (selectedMode == 1) {
      updateKey(0, 2);
      updateKey(1, 5);
      updateKey(2, 8);
      updateKey(3, 0);
      return;
    }
    updateKey(0, 4);
    updateKey(1, 6);
    updateKey(2, 7);
    updateKey(3, 9);
  }

  public static final void updateKey(int lane, int digit) {
    boolean held;
    // 48 + digit is the digit's key code ('0' is 48); triggerLane runs only on the press edge, not
    // while the key is held.
    if ((held = isKeyHeld(48 + digit)) && !pressed[lane]) {
      triggerLane(lane);
    }
    pressed[lane] = held;
  }

  public static final void triggerLane(int lane) {
    lanePressTime[lane] = currentTime();
    switch (gameMode) {
      case 0:
        setPressedLane(lane);
        return;
      case 1:
        onLaneHit(lane);
        return;
      case 2:
        closeHold(lane);
        return;
      case 3:
        handleLaneKey(lane);
        break;
    }
  }

  public static final void dispatchMode() {
    switch (gameMode) {
      case 0:
        handleSpawn();
        return;
      case 1:
        spawnScrollingNote();
        return;
      case 2:
        openHold();
        return;
      case 3:
       stepState();
      break;
    }
  }

  public static final void updateBeat(boolean dispatch) {
    int now;
    // halfBeatFired makes the half-beat step fire once per beat, so modes dispatch on every half
    // beat.
    if ((now = audioTime()) - beatStartTime >= (tempo / 2) && !halfBeatFired) {
      fadeLevel = 224;
      halfBeatFired = true;
      if (dispatch) {
        dispatchMode();
      }
    } else if (now - beatStartTime >= tempo) {
      beatStartTime = max(beatStartTime + tempo, now - tempo / 4);
      fadeLevel = 256;
      halfBeatFired = false;
      if (dispatch) {
        dispatchMode();
      }
    } else {
      // Between beats fadeLevel falls by half the time since frameStart, never below 64.
      fadeLevel = max(64, fadeLevel - (now - frameStart) / 2);
    }
    beatPulse = fadeLevel;
  }

  public static final void updateMessages() {
    for (int slot = 0; slot < 1; slot++) {
      if (messages[slot] != null) {
        messageTimers[slot] += (currentTime() - lastFrameTime);
        // Each of the single message and event slots clears after 256 ms and 512 ms of play time.
        if (messageTimers[slot] >= 256) {
          messages[slot] = null;
        }
      }
    }
  }

  public static final void updatePopups() {
    for (int slot = 0; slot < 1; slot++) {
      if (popupLanes[slot] != -1) {
        popupAges[slot] += currentTime() - lastFrameTime;
        if (popupAges[slot] >= 512) {
          popupLanes[slot] = -1;
        }
      }
    }
  }

  public final void onKey(int key) {
    if (!keysEnabled) {
      return;
    }
    int state = getState();
    switch (key) {
      case 4369:
        if (state == 13) {
          setPendingAction(37);
          levelEnding = true;
          return;
        }
        break;
      case 4913:
        if(state == 13) {
          setPendingAction(38);
          levelLost = true;
          return;
        }
        break;
      case 13107:
        // These special codes act only in state 13.
        if (state == 13) {
          levelIndex = levelCount - 1;
          setPendingAction(38);
          levelEnding = true;
          return;
        }
        break;
      default:
        // Codes 4144..4153 select a level by their low digit.
        if (key >= 4144 && key <= 4153) {
          levelIndex = min(key & 15, 9);
        }
    }
  }

  public final void resetSession() {
    resetAll();
    sessionState = 2;
  }

  public final void startGame() {
    // sessionState steps 2 to 3 to 4, from reset through running to paused.
    if(sessionState < 2) {
      resetSession();
    }
    startGameClock();
    sessionState = 3;
  }

  public final void startRun() {
    finaleStarted = true;
    finaleStartTime = getFrameTime();
    audio.start();
  }

  public final void setScaleFromRatio() {
    setSceneScale(getElapsedTime() * 256 / getTotalTime());
  }

  public final void beginBeatPhase() {
    beatVisible = true;
    countdownBeat = 0;
    countdownBeatStart = getFrameTime();
    audio.start();
  }

  public final void runBeat() {
    tickBeat();

  }
  public final void runGood() {
    stepGood();
  }
  public final void runBad() {
    stepBad();
  }
  public final void runTick() {
    tickFrame();
  }

  public final void pauseGame() {
    pauseGameClock();
    audio.pause();
    sessionState = 4;
  }

    public final void startAudioClock() {
        audio.start();
    }

    public final void pauseAudioClock() {
        audio.pause();
    }

    public final void resetClocks() {
        this.resetGameClock();
        audio.reset();
        this.sessionState = 2;
    }

    public final void advanceLevel() {
        // resetClocks sets sessionState to 2, but it is overwritten with 0 below. Only its
        // resetGameClock and audio reset take effect here.
        if (this.sessionState >= 3) {
            this.resetClocks();
        }

        this.totalRatingSum += this.ratingSum;
        this.totalRatingMax += this.ratingMax;
        this.levelIndex += 1;
        this.sessionState = 0;
    }

    public final boolean isIdle() {
        return !levelLost && !levelEnding;
    }

    public static final void drawShadow(int x, int y) {
        Graphics g = screenGraphics;
        g.setColor(scaleColor(groundColor, 192));
        // The ellipse spans 90/256 of the width and 20/256 of the height; on 240 by 320 the radii
        // are 42 and 12.
        int radiusX = screenWidth * 45 / 256;
        int radiusY = screenHeight * 10 / 256;
        g.fillArc(x - radiusX, y - radiusY, radiusX * 2, radiusY * 2, 0, 360);
    }

    public static final int pickBackdropColor(int y) {
        if (y < screenHeight / 2 - 21) {
            return skyColor;
        } else {
            return y > screenHeight / 2 + 21 ? groundColor : blendColor(skyColor, groundColor, (y - screenHeight / 2 + 21) * 256 / 42);
        }
    }

    public static final void drawMarker(Graphics graphics, int x, int y, int color, int glow, boolean selected) {
        if (!selected) {
            graphics.setColor(color);
            graphics.fillArc(x - (Layout.laneHeight >> 1), y - (Layout.laneHeight >> 1), Layout.laneHeight - 1, Layout.laneHeight - 1, 0, 360);
            drawOutfit(graphics, 31, x, y, 0);
        } else {
            graphics.setColor(color);
            graphics.fillArc(x - (Layout.selectedDiameter >> 1), y - (Layout.selectedDiameter >> 1), Layout.selectedDiameter - 1, Layout.selectedDiameter - 1, 0, 360);
            drawOutfit(graphics, 32, x, y, 0);
        }
    }

    public static final void drawRing(Graphics graphics, int x, int y, int count, int radius, int progress, int color) {
        graphics.setColor(color);
        // count must be above zero or this divides by zero; 5 particles are spaced 72 degrees
        // apart and 20 particles 18 degrees.
        int step = 360 / count;

        for (int n = 0; n < count; ++n) {
            int angle = n * step;
            int size;
            // pseudo-random particle size and distance, seeded by position
            if ((size = ((n + x) * 1439 % 256 + 256) * (384 - progress) / 65536) != 0) {
                // Distance grows with progress. For non-negative n + y it ranges from 64/256 to
                // 319/256 of progress * radius / 256, so particles sit at varied distances.
                int distance = progress * radius * ((n + y) * 2379 % 256 + 64) / 65536;
                fillRectangle(graphics, x + cosScaled(angle, distance), y + sinScaled(angle, distance), size, size);
            }
        }

    }

    public final int drawCurvedText(Graphics graphics, Object text, int start, int count, int centerX, int y, int anchor) {
        // Font 3 is used only for the exact text of entry 77; all other text uses font 2.
        int font = text.equals(getString(77)) ? 3 : 2;
        // Each gap between characters adds letterSpread * 10 / 256 pixels, so with letterSpread 256
        // and 5 characters the text is 40 pixels wider. The returned width includes this spacing.
        int totalWidth = measureTextObject(font, text, start, count) + (this.letterSpread * (count - 1) * 10) / 256;
        int drawX = centerX - totalWidth / 2;

        for (int index = start; index < start + count; ++index) {
            // The angle is symmetric around the middle character: for 5 characters it is -32, -16,
            // 0, 16, 32. This bends the line into a curve whose depth grows with letterSpread + 64.
            int width = drawTextObject(font, graphics, text, index, 1, drawX + (this.letterSpread * (index - start) * 10) / 256, y - (this.letterSpread + 64) * cosScaled((index * 2 - start * 2 - count + 1) * 8, 16) / 256, 36);
            drawX += width;
        }

        return totalWidth;
    }

    public static final void drawAlert(Graphics graphics, int slot, int x, int y) {
        if (currentTime() - laneMissTime[slot] < 500) {
            drawOutfit(graphics, 14, x, y, 0);
        }
    }

    public static final void drawSlot(int slot, boolean selected) {
        int x = laneBoxX[slot];
        int y = laneBoxY[slot];
        int time = cellTimes[slot];
        int flag = laneRatings[slot];
        int tileColor = tableCell(8, flag, 1);
        Graphics g = screenGraphics;

        // past 500 the white outline blends into the slot's tile color
        int outline = time > 500 ? blendColor(16777215, tileColor, (time - 500) / 2) : 16777215;

        int centerX;
        if (selected) {
            g.setColor(outline);
            fillRectangle(g, x - 5, y - 8, 10, 16);
            drawOutfit(g, 22, x, y, 0);
        } else {
            drawOutfit(g, 21, x, y, 0);
        }

        int grow;
        int strength;
        if (time > 500 && flag != 0) {
            // grow runs from 6 at time 500 to 256 at time 1000. strength is then 256 at 500, 244
            // at 600 and 0 at 1000, so drawRing starts with zero-size particles and ends with 1–2
            // pixel ones at the center.
            grow = 256 - (1000 - time) / 2;
            strength = 256 - grow * grow / 256;
            drawRing(g, x, y, 5, 48 * screenWidth / 256, strength, 16777215);
        }

        drawAlert(g, slot, x, y);

        if (time > 500 && flag == 0) {
            // the sprite moves toward the screen center while dropping
            centerX = screenWidth / 2;
            int centerY = screenHeight / 2;
            // Scale factor (1400 - time) / 400 is 2 at time 600 and 1 at time 1000, where the
            // sprite is back on the slot. The parabolic drop term is 160000 * screenHeight /
            // 1048576, about 0.15 of the height, at 600 and zero at 1000.
            x = centerX + (x - screenWidth / 2) * (1400 - time) / 400;
            y = centerY + (y - screenHeight / 2) * (1400 - time) / 400 + (1000 - time) * (1000 - time) * screenHeight / 1048576;
            drawSprite(g, 23, x, y);
        }

    }

    public static final void drawSlots() {
        for (int slot = 0; slot < 4; ++slot) {
            drawSlot(slot, pressedLane == slot);
        }

    }

    public static final void drawPanels() {
        int middle = screenHeight / 2;
        Graphics g = screenGraphics;
        g.setColor(0);

        int height;
        // Heights are in 256ths of screen height scaled by sceneScale / 256. With sceneScale 256
        // the base band is 20/256 of the height, and each panel stands on top of it.
        int baseHeight = height = screenHeight * 20 * sceneScale / 65536;
        int baseTop = middle - height;
        fillRectangle(g, screenWidth * 23 / 256, baseTop, screenWidth * 201 / 256, baseHeight);
        height = screenHeight * 29 * sceneScale / 65536;
        fillRectangle(g, screenWidth * 32 / 256, baseTop - height, screenWidth * 17 / 256, height);
        height = screenHeight * 20 * sceneScale / 65536;
        fillRectangle(g, screenWidth * 57 / 256, baseTop - height, screenWidth * 17 / 256, height);
        height = screenHeight * 15 * sceneScale / 65536;
        fillRectangle(g, screenWidth * 79 / 256, baseTop - height, screenWidth * 18 / 256, height);
        height = screenHeight * 29 * sceneScale / 65536;
        fillRectangle(g, screenWidth * 96 / 256, baseTop - height, screenWidth * 35 / 256, height);
        height = screenHeight * 17 * sceneScale / 65536;
        fillRectangle(g, screenWidth * 146 / 256, baseTop - height, screenWidth * 18 / 256, height);
        height = screenHeight * 29 * sceneScale / 65536;
        fillRectangle(g, screenWidth * 164 / 256, baseTop - height, screenWidth * 35 / 256, height);
        height = screenHeight * 19 * sceneScale / 65536;
        fillRectangle(g, screenWidth * 205 / 256, baseTop - height, screenWidth * 17 / 256, height);
    }

    public static final void drawCatchFigure() {
        int x = screenWidth / 2;
        int y = screenHeight * 3 / 4;
        drawShadow(x, y);
        drawFrame(screenGraphics, 16, x, y);
    }

    public static final void drawBackdrop() {
        Graphics g = screenGraphics;
        g.setColor(0);
        fillRectangle(g, 0, screenHeight / 2, screenWidth, 2);
        drawPanels();
    }

    public static final void drawFlyingNotes(boolean secondPass) {
        Graphics g = screenGraphics;

        for (int index = 0; index < 8; ++index) {
            int offset;
            if ((offset = notePositions[index]) < 0) {
                offset = abs(offset + Layout.timingOffset * Layout.timingOffsetScale / 256);
            }

            // The first pass draws items with offset <= 0 before the hub and slots, and the second
            // pass those with offset > 0 on top. Each item is drawn in exactly one pass.
            if (noteSlotLanes[index] != -1 && offset > 0 != secondPass) {
                int slot = noteSlotLanes[index];
                // An offset of 2048 gives a 63-pixel shift.
                int spread = 63 * offset / 2048;
                // even slots shift right, odd ones left; slots 0 and 1 shift down, 2 and 3 up
                drawSprite(g, 23, laneBoxX[slot] + spread * (1 - 2 * (slot % 2)), laneBoxY[slot] + spread * (1 - 2 * (slot / 2)));
            }
        }

    }

    public static final void drawBoard() {
        // The order sets depth: back links, then the hub, the slots and the front links.
        drawFlyingNotes(false);
        drawCatchFigure();
        drawSlots();
        drawFlyingNotes(true);
    }

    public static final void drawLaneMarkers() {
        int now = currentTime();

        for (int slot = 0; slot < 4; ++slot) {
            // A shot within the last 150 draws the marker at its larger selected diameter.
            drawLaneMarker(slot, now - lanePressTime[slot] < 150);
        }

    }

    public static final void drawLaneMarker(int slot, boolean recent) {
        int x = Layout.laneX;
        int y = Layout.laneTop + slot * Layout.laneHeight;
        int time = cellTimes[slot];
        int flag = laneRatings[slot];
        int tileColor = tableCell(8, flag, 1);
        Graphics g = screenGraphics;

        int color = time > 500 ? blendColor(16777215, tileColor, (time - 500) / 2) : 16777215;

        if (slot == hoverSlot) {
            // the hovered slot is drawn solid green with its name above the lanes
            g.setColor(65280);
            g.fillArc(x - (Layout.laneHeight >> 1), y - (Layout.laneHeight >> 1), Layout.laneHeight - 1, Layout.laneHeight - 1, 0, 360);
            drawOutfit(g, 31, x, y, 0);

            if (levelIndex < 2) {
                TextRenderer.drawString(g, 0, new StringBuffer().append(getString(107)).append(slotNames[hoverSlot]).toString(), Layout.width >> 1, Layout.laneTop - 5, 33);
            }
        } else {
            drawMarker(g, x, y, color, beatPulse, recent);
        }

        drawAlert(g, slot, x, y);
    }

    public static final void drawHorizon() {
        // The +1 keeps the band at least one pixel thick even when sceneScale is 0.
        int thickness = screenHeight * 9 * sceneScale / 65536 + 1;
        int rise = screenHeight * 18 * sceneScale / 65536;
        int base = screenHeight * 27 * sceneScale / 65536 + screenHeight / 2 - Layout.horizonOffset;
        Graphics g = screenGraphics;
        g.setColor(scaleColor(6819385, brightness));
        fillRectangle(g, screenWidth * 13 / 256, base - rise, screenWidth * 230 / 256, thickness);
        g.setColor(scaleColor(8261957, brightness));
        fillRectangle(g, 0, base - thickness, screenWidth, thickness);
    }

    public static final void drawHorizonBand() {
        drawHorizon();
    }

    public static final void drawLanesFigure() {
        int x = screenWidth / 2;
        int y = Layout.targetY;
        drawShadow(x, y);
        drawFrame(screenGraphics, 24, x, y);
    }

    public static final void drawTrack(boolean secondPass) {
        Graphics g = screenGraphics;
        g.setColor(9443894);

        int index;
        // Five lines mark the edges of the four lanes, each half a lane above a lane center.
        for (index = 0; index < 5; ++index) {
            g.fillRect(0, Layout.laneTop + index * Layout.laneHeight - (Layout.laneHeight >> 1), Layout.width, 2);
        }

        g.setColor(16777215);
        // The white frame is sandwiched between two black frames one pixel outside and inside it.
        g.drawRoundRect(Layout.frameX, Layout.frameY, Layout.frameWidth, Layout.frameHeight, Layout.frameArc, Layout.frameArc);
        g.setColor(0);
        g.drawRoundRect(Layout.frameX - 1, Layout.frameY - 1, Layout.frameWidth + 2, Layout.frameHeight + 2, Layout.frameArc, Layout.frameArc);
        g.drawRoundRect(Layout.frameX + 1, Layout.frameY + 1, Layout.frameWidth - 2, Layout.frameHeight - 2, Layout.frameArc, Layout.frameArc);
        int nearest = Integer.MAX_VALUE;
        // Reset on every call, so the hover only lasts while an item is in range during this draw.
        hoverSlot = -1;

        for (index = 0; index < 8; ++index) {
            int x = notePositions[index];
            // The false pass draws only items with x >= 0 and the true pass only those with x < 0.
            if (noteSlotLanes[index] == -1 || x >= 0 == secondPass) {
                continue;
            }

            int y = Layout.laneTop + noteSlotLanes[index] * Layout.laneHeight;
            // About 14/256 of the screen width; a 240-pixel-wide screen gives 13.
            int radius = 3597 * screenWidth / 65536;
            g.setColor(colors[noteSlotLanes[index]]);
            g.fillArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);
            // Anchor 3 is HCENTER | VCENTER, centering the image on the item.
            screenGraphics.drawImage(starImage, x, y, 3);
            // Distance is not made absolute, so items already past laneX count as nearer than ones
            // still approaching.
            int distance = x - Layout.laneX;
            // the closest item within the difficulty's range becomes the hovered slot
            if (nearest > distance && distance <= hitRanges[difficulty][2]) {
                nearest = distance;
                hoverSlot = noteSlotLanes[index];
            }
            drawImageFrame(numbersImage, x - 2, y - numbersHalfHeight, 4, 1, noteSlotLanes[index], 0);
        }

    }

    public static final void drawImageFrame(Image image, int x, int y, int columns, int rows, int column, int row) {
        int frameWidth = image.getWidth() / columns;
        int frameHeight = image.getHeight() / rows;
        // Anchor 20 is TOP | LEFT, so x, y is the frame's top-left corner. Frame size uses integer
        // division, so any leftover image pixels are never shown.
        screenGraphics.drawRegion(image, column * frameWidth, row * frameHeight, frameWidth, frameHeight, 0, x, y, 20);
    }

    public static final void drawStatus() {
        Graphics g = screenGraphics;

        int length;
        if (multiplier != 1) {
            length = formatNumber(getString(85), false, multiplier);
            // formatNumber's returned length is used to draw the last length characters of the
            // 32-character buffer.
            drawTextObject(0, screenGraphics, charBuffer, 32 - length, length, Layout.statusX, 0, 17);
        }

        // the four boxes blink for 500 after multiplierRiseTime
        int filled;
        if (currentTime() - multiplierRiseTime < 500) {
            // animTick / 2 % 2 * 4 alternates between 0 and 4 every two ticks, so all four boxes
            // blink together rather than showing the count.
            filled = animTick / 2 % 2 * 4;
        } else {
            filled = perfectStreak;
        }

        for (int box = 0; box < 4; ++box) {
            drawOutfit(g, 12, Layout.statusX - 11 + 7 * box, Layout.streakBoxY, box < filled ? 0 : 1);
        }

    }

    public static final void drawLanesScore() {
        int length = formatNumber(getString(84), true, score);
        drawTextObject(1, screenGraphics, charBuffer, 32 - length, length, Layout.scoreX, Layout.scoreY, 3);
    }

    public static final void drawGauge() {
        // A health of 10 gives 65530, just under 65536.
        int value = health * 6553;
        drawOutfit(screenGraphics, 13, screenWidth / 2, screenHeight * 12 / 256, value);
    }

    public static final void drawLanesScene() {
        drawTrack(false);
        drawLanesFigure();
        drawLaneMarkers();
    }

    public static final void drawFlashCircle(int slot, boolean active) {
        int x = laneBoxX[slot];
        int y = laneBoxY[slot];
        int time = cellTimes[slot];
        int flag = laneRatings[slot];
        int tileColor = tableCell(8, flag, 1);
        Graphics g = screenGraphics;

        int radius;
        int ringRadius;
        if (active) {
            // With beatPulse 0 this is 14/256 of the width; each beatPulse point adds 13/65536 of
            // the width.
            radius = (3584 + beatPulse * 13) * screenWidth / 65536;
            g.setColor(blendColor(pickBackdropColor(y), 16777215, beatPulse / 2));
            g.fillArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);
            drawOutfit(g, 40, x, y, 0);
        } else {
            radius = (2816 + beatPulse * 10) * screenWidth / 65536;
            g.setColor(blendColor(pickBackdropColor(y), 16777215, beatPulse / 2));
            g.fillArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);
            drawOutfit(g, 39, x, y, 0);
        }

        int centerX;
        int centerY;
        if (time > 500 && flag != 0) {
            g.setColor(blendColor(pickBackdropColor(y), tileColor, (time - 500) / 2));

            // radius is reused here as the ring counter; the fill radius above is no longer
            // needed.
            for (radius = 0; radius < 3; ++radius) {
                // Rings spread by (1000 - time) * 3 per ring index. At time 500 the third ring is
                // 3072 + 4500 units, about 29/256 of the width.
                ringRadius = (3072 + (1000 - time) * (radius + 1) * 3) * screenWidth / 65536;
                g.drawArc(x - ringRadius, y - ringRadius, 2 * ringRadius, 2 * ringRadius, 0, 360);
            }

            // the sprite moves toward the screen center while dropping
            centerX = screenWidth / 2;
            centerY = screenHeight / 2;
            x = centerX + (x - screenWidth / 2) * (1400 - time) / 400;
            y = centerY + (y - screenHeight / 2) * (1400 - time) / 400 + (1000 - time) * (1000 - time) * screenHeight / 1048576;
            drawOutfit(g, 40, x, y, 0);
        }

        drawAlert(g, slot, x, y);
    }

    public static final void drawFlashCircles() {
        for (int slot = 0; slot < 4; ++slot) {
            drawFlashCircle(slot, holdOpenTimes[slot] >= 0);
        }

    }

    public static final void drawTiers() {
        int baseY = screenHeight * 136 / 256;
        int stepHeight = screenHeight * 12 / 256;
        int inset = screenWidth * 15 / 256;
        Graphics g = screenGraphics;
        g.setColor(scaleColor(6633254, brightness));
        // Each higher step is stepHeight * sceneScale / 256 further up and 2 * inset narrower,
        // stacking four tiers into a stepped shape.
        fillRectangle(g, screenWidth * 19 / 256 + inset * 3, baseY - stepHeight * sceneScale * 4 / 256, screenWidth * 218 / 256 - inset * 6, stepHeight * sceneScale / 256 + 1);
        g.setColor(scaleColor(7420968, brightness));
        fillRectangle(g, screenWidth * 19 / 256 + inset * 2, baseY - stepHeight * sceneScale * 3 / 256, screenWidth * 218 / 256 - inset * 4, stepHeight * sceneScale / 256 + 1);
        g.setColor(scaleColor(7880490, brightness));
        fillRectangle(g, screenWidth * 19 / 256 + inset, baseY - stepHeight * sceneScale * 2 / 256, screenWidth * 218 / 256 - inset * 2, stepHeight * sceneScale / 256 + 1);
        g.setColor(scaleColor(8733739, brightness));
        fillRectangle(g, screenWidth * 19 / 256, baseY - stepHeight * sceneScale / 256, screenWidth * 218 / 256, stepHeight * sceneScale / 256 + 1);
        g.setColor(scaleColor(6961447, brightness));
        fillRectangle(g, screenWidth * 19 / 256, baseY, screenWidth * 218 / 256, 2);
    }

    public static final void drawCursor(int x, int y) {
        Graphics g = screenGraphics;
        // brightness * 3 / 4 + 64 maps 0..256 onto 64..256, so the cursor never goes fully dark.
        g.setColor(scaleColor(11957877, brightness * 3 / 4 + 64));
        g.drawRect(x - screenWidth * 30 / 256, y + screenHeight * 30 / 256, screenWidth * 58 / 256, screenHeight * 34 / 256);
        g.drawRect(x - screenWidth * 30 / 256 + 1, y + screenHeight * 30 / 256 + 1, screenWidth * 58 / 256 - 2, screenHeight * 34 / 256 - 2);
        g.drawRect(x - screenWidth * 12 / 256, y + screenHeight * 43 / 256, screenWidth * 24 / 256, screenHeight * 12 / 256);
        fillRectangle(g, x - screenWidth * 3 / 256, y, screenWidth * 7 / 256, screenHeight * 31 / 256);
        g.setColor(scaleColor(9259615, brightness * 3 / 4 + 64));
        fillRectangle(g, x - screenWidth * 9 / 256 + 1, y + screenHeight * 43 / 256 + screenHeight * 12 / 256, screenWidth * 18 / 256, 1);
        g.setColor(scaleColor(14983841, brightness * 3 / 4 + 64));
        fillRectangle(g, x - screenWidth * 9 / 256 + 1, y + screenHeight * 43 / 256 + screenHeight * 12 / 256 + 1, screenWidth * 18 / 256, 1);
        fillRectangle(g, x - screenWidth * 7 / 256 + 1, y + screenHeight * 43 / 256 + screenHeight * 12 / 256 + 2, screenWidth * 14 / 256, 1);
        fillRectangle(g, x - screenWidth * 5 / 256 + 1, y + screenHeight * 43 / 256 + screenHeight * 12 / 256 + 3, screenWidth * 10 / 256, screenHeight * 5 / 256);
        fillRectangle(g, x - screenWidth * 4 / 256 + 1, y + screenHeight * 43 / 256 + screenHeight * 12 / 256 + screenHeight * 5 / 256 + 3, screenWidth * 8 / 256, screenHeight * 3 / 256);
    }

    public static final void drawFlashBackdrop() {
        Graphics g = screenGraphics;
        g.setColor(scaleColor(8595723, brightness));
        fillRectangle(g, 0, screenHeight / 2 - 1, screenWidth, 1);
        g.setColor(scaleColor(9515293, brightness));
        fillRectangle(g, 0, screenHeight / 2 - 2, screenWidth, 1);
        // With sceneScale 256 the cursor sits at y 0; with 512 it sits a quarter of the screen
        // height down.
        drawCursor(screenWidth / 2, (sceneScale - 256) * screenHeight / 1024);
        drawTiers();
    }

    public static final void drawFlashFigure() {
        int x = screenWidth / 2;
        int y = screenHeight * 11 / 16;
        drawShadow(x, y);
        drawFrame(screenGraphics, 33, x, y);
    }

    public static final void drawFlashScene() {
        drawFlashFigure();
        drawFlashCircles();
    }

    public static final void drawUnit(int slot, boolean highlighted) {
        int x = laneBoxX[slot];
        int y = laneBoxY[slot];
        int time = cellTimes[slot];
        int flag = laneRatings[slot];
        int tileColor = tableCell(8, flag, 1);
        boolean filled = false;
        // With tempo 200 a unit turns filled once time passes 900; a larger tempo fills it
        // earlier.
        if (highlighted || time > 1000 - tempo / 2) {
            filled = true;
        }

        Graphics g = screenGraphics;

        int color = time > 500 ? blendColor(16777215, tileColor, (time - 500) / 2) : 16777215;

        // hidden for the first 500 after the slot's start time
        if (currentTime() - laneMissTime[slot] >= 500) {
            if (filled) {
                g.setColor(color);
                // backing rectangle sized to each slot's sprite
                switch (slot) {
                    case 0:
                        fillRectangle(g, x - 5, y - 2, 11, 9);
                        break;
                    case 1:
                        fillRectangle(g, x - 5, y - 6, 11, 12);
                        break;
                    case 2:
                        fillRectangle(g, x - 5, y - 3, 10, 12);
                        break;
                    case 3:
                        fillRectangle(g, x - 6, y - 4, 12, 10);
                        break;
                }

                drawOutfit(g, 48, x, y, slot);
            } else {
                drawOutfit(g, 47, x, y, slot);
            }
        }

        if (time > 500 && flag != 0) {
            int grow = 256 - (1000 - time) / 2;
            int strength = 256 - grow * grow / 256;
            drawRing(g, x, y, 20, 48 * screenWidth / 256, strength, 16777215);
        }

        drawAlert(g, slot, x, y);

    }

    public static final void drawUnits() {
        for (int slot = 0; slot < 4; ++slot) {
            drawUnit(slot, phase == 2 && nextLane == slot);
        }

    }

  public static final void drawPanelFrame(int centerX, int centerY)
  {
    Graphics g = screenGraphics;
    int panelX = centerX - Main.screenWidth * 71 / 256;
    int basePanelY = centerY - Main.screenHeight * 39 / 256;
    int panelWidth = Main.screenWidth * 143 / 256;
    int panelHeight = Main.screenHeight * 79 / 256;
    int borderSize = Main.screenWidth * 5 / 256;
    g.setColor(scaleColor(5461816, 128 + Main.brightness / 2));
    fillRectangle(g, panelX, basePanelY, panelWidth, panelHeight);
    g.setColor(scaleColor(5060352, 128 + Main.brightness / 2));
    fillRectangle(g, panelX, basePanelY, borderSize, panelHeight);
    fillRectangle(g, panelX + panelWidth - borderSize, basePanelY, borderSize, panelHeight);
    fillRectangle(g, panelX, basePanelY, panelWidth, borderSize);
    fillRectangle(g, panelX, basePanelY + panelHeight - borderSize, panelWidth, borderSize);
    drawPanelSymbols();
  }

  public static final void drawPanelSymbols()
  {
    Graphics g = screenGraphics;
    for (int i = 0; i < 4; i++)
    {
      // slots are laid out as a 2x2 grid
      int slotX = Main.screenWidth * 90 / 256 + i % 2 * Main.screenWidth * 76 / 256;
      int slotY = Main.screenHeight * 105 / 256 + i / 2 * Main.screenHeight * 26 / 256;
      if (Main.slotFrame[i] != -1)
      {
        drawOutfit(g, 49, slotX, slotY, Main.slotFrame[i]);
      }
      if (Main.cellTimes[i] > 500 && Main.laneRatings[i] != 0)
      {
        drawRing(g, slotX, slotY, 10, Main.screenWidth / 16, (1000 - Main.cellTimes[i]) / 2, 16777215);
      }
    }
  }

  public static final void drawStatusPanel()
  {
    drawPanelFrame(Main.screenWidth / 2 + Main.screenWidth * (Main.sceneScale - 256) / 256, Main.screenHeight * 116 / 256);
  }

  public static final void drawRepeatFigure()
  {
    int centerX = Main.screenWidth / 2;
    int centerY = Main.screenHeight * 3 / 4;
    drawShadow(centerX, centerY);
    drawFrame(screenGraphics, 41, centerX, centerY);
  }

  public static final void showMessage(String text)
  {
    drawTextAt(1, screenGraphics, text, Main.screenWidth / 2, Main.screenHeight * 84 / 256, 3);
  }

  public static final void drawRepeatScene()
  {
    drawRepeatFigure();

    drawUnits();

    if (currentTime() - Main.startTime < 2000)
    {
      if (Main.phase == 1)
      {
        showMessage(getString(96));
        return;
      }
      if (Main.phase == 3)
      {
        showMessage(getString(97));
      }
    }
  }

  public static final void beginFullScreen()
  {
    pushRect(0, 0, Layout.width, Layout.height);
  }

  public static final void drawGameScene()
  {
    beginFullScreen();
    drawSkyBackground();
    drawModeBackdrop();
    drawOverlay();
    drawStars();
    closeRegion();
  }

  public static final void drawGameBackground()
  {
    beginFullScreen();
    drawSkyBackground();
    drawModeBackdrop();
    drawStars();
    closeRegion();
  }

  public static final void updateLighting()
  {
    int now = currentTime();
    int missDistance = min(abs(now - Main.missPulseTime), 180) * 256 / 180;
    int perfectDistance = min(abs(now - Main.perfectPulseTime), 180) * 96 / 180 + 160;
    Main.brightness = Main.sceneScale * (64 + Main.smoothedHeat / 2 + Main.beatPulse * min(Main.smoothedHeat, 64) / 256) * (256 + missDistance - perfectDistance) / 65536;
    int scale = max(0, Main.sceneScale - (perfectDistance - missDistance) + Main.beatPulse / 8);
    switch (Main.gameMode)
    {
    case 0:
      setCatchSceneryColors(scale);
      return;
    case 1:
      setLanesSceneryColors(scale);
      return;
    case 2:
      setFlashSceneryColors(scale);
      return;
    case 3:
      setRepeatSceneryColors(scale);
      break;
    default:
      break;
    }
  }

  public static final void drawSkyBackground()
  {
    Graphics g = screenGraphics;
    updateLighting();
    g.setColor(Main.skyColor);
    fillRectangle(g, 0, 0, Main.screenWidth, Main.screenHeight / 2);
    g.setColor(Main.groundColor);
    fillRectangle(g, 0, Main.screenHeight / 2, Main.screenWidth, Main.screenHeight / 2 + 1);
  }

  public static final void drawModeBackdrop()
  {
    switch (Main.gameMode)
    {
    case 0:
      drawBackdrop();
      return;
    case 1:
      drawHorizonBand();
      return;
    case 2:
      drawFlashBackdrop();
      return;
    case 3:
      drawStatusPanel();
      break;
    default:
      break;
    }
  }

  public static final void drawOverlay()
  {
    switch (Main.gameMode)
    {
    case 0:
      drawBoard();
      break;
    case 1:
      drawLanesScene();
      break;
    case 2:
      drawFlashScene();
      break;
    case 3:
      drawRepeatScene();
      break;
    default:
      break;
    }
    drawMessages();
    if (Main.gameMode == 1)
    {
      drawStatus();
      drawLanesScore();
      drawGauge();
      return;
    }
    drawLabels();
    drawMultiplier();
    drawScore();
    drawHealthGauge();
  }

  public static final void drawStars()
  {
    if (Main.levelIndex >= Main.levelCount - 1 && Main.finaleStarted)
    {
      Graphics g = screenGraphics;
      int elapsed = getFrameTime() - Main.finaleStartTime;
      for (int k = 0; k < 16; k++)
      {
        drawOutfit(g, 15, Main.screenWidth * (2 * k + 1) / 32, -4 + elapsed * (k * 613 % 256 + 32) / 8192 % (Main.screenHeight + 4),
            abs(1 - (k * 571 + Main.animTick) % 4));
      }
    }
  }

  public static final void drawMessages()
  {
    for (int k = 0; k < 1; k++)
    {
      if (Main.messages[k] != null)
      {
        Main.letterSpread = Main.messageTimers[k];
        if (Main.gameMode == 1)
        {
          instance.drawCurvedText(screenGraphics, Main.messages[k], 0, Main.messages[k].length(), Main.screenWidth / 2, Layout.messageY - Main.messageTimers[k] * Main.screenHeight / 2048, 33);
        }
        else
        {
          instance.drawCurvedText(screenGraphics, Main.messages[k], 0, Main.messages[k].length(), Main.screenWidth / 2, Main.screenHeight * 80 / 256 - Main.messageTimers[k] * Main.screenHeight / 2048, 33);
        }
      }
    }
  }

  public static final void drawLabels()
  {
    Graphics g = screenGraphics;
    for (int k = 0; k < 1; k++)
    {
      if (Main.popupLanes[k] != -1)
      {
        int x = Main.laneBoxX[Main.popupLanes[k]];
        int y = Main.laneBoxY[Main.popupLanes[k]] + (1 - 2 * (Main.popupLanes[k] / 2)) * (sinScaled(Main.popupAges[k] * 90 / 512, Main.screenHeight * 32 / 256) + Main.screenHeight / 16);
        drawTextAt(0, g, "" + Main.popupPoints[k], x, y, 3);
      }
    }
  }

  public static final void drawMultiplier()
  {
    Graphics g = screenGraphics;
    if (Main.multiplier != 1)
    {
      int len = formatNumber(getString(85), false, Main.multiplier);
      drawTextObject(0, screenGraphics, Main.charBuffer, 32 - len, len, Main.screenWidth / 2, Main.screenHeight * 204 / 256, 3);
    }
    // blink all four markers briefly after a change
    int count = currentTime() - Main.multiplierRiseTime < 500 ? Main.animTick / 2 % 2 * 4 : Main.perfectStreak;
    for (int k = 0; k < 4; k++)
    {
      drawOutfit(g, 12, Main.screenWidth / 2 - 11 + 7 * k, Main.screenHeight * 222 / 256, k < count ? 0 : 1);
    }
  }

  public static final void drawScore()
  {
    int len = formatNumber(getString(84), true, Main.score);
    drawTextObject(1, screenGraphics, Main.charBuffer, 32 - len, len, Main.screenWidth / 2, Main.screenHeight * 236 / 256, 3);
  }

  public static final void drawHealthGauge()
  {
    int value = Main.health * 6553;
    drawOutfit(screenGraphics, 13, Main.screenWidth / 2, Main.screenHeight * 12 / 256, value);
  }

  public final void drawSlider(Graphics g, int x, int y, int width, int height, int value)
  {
    g.setColor(2894892);
    fillRectangle(g, x - width / 2, y + height / 2 - 1, width, 1);
    for (int k = 0; k < 5; k++)
    {
      g.setColor(computeColor(k * 17, 128, 192));
      fillRectangle(g, x - width / 2 + k * width / 5, y - height / 2 + 1, width / 5, height - 3);
    }
    int pos = x + (value - 32768) * width / 65536;
    g.setColor(7368816);
    fillRectangle(g, pos, y - height / 2, 1, height);
    g.setColor(16777215);
    fillRectangle(g, pos - 1, y - height / 2, 1, height);
  }

  public static final void drawTopEdge()
  {
    int width = Main.screenWidth / 2 * 2;
    Graphics g = screenGraphics;
    g.setColor(16772761);
    int step = 0;
    for (int x = width - 1; x >= 0; x -= 2)
    {
      g.drawLine(step, step, step + x, step);
      step++;
    }
    g.setColor(0);
    drawLineSegment(g, 0, 1, width / 2 - 1, Main.screenHeight - 1);
    drawLineSegment(g, width - 1, 1, width / 2, Main.screenHeight - 1);
  }

  public static final void drawBottomEdge()
  {
    int width = Main.screenWidth / 2 * 2;
    Graphics g = screenGraphics;
    g.setColor(16772761);
    int step = 0;
    for (int x = width - 1; x >= 0; x -= 2)
    {
      g.drawLine(step, Main.screenHeight - step - 2, step + x, Main.screenHeight - step - 2);
      step++;
    }
    g.setColor(0);
    drawLineSegment(g, 0, Main.screenHeight - 1, width, Main.screenHeight - 1);
  }

  public static final int getFrameColor(boolean selected)
  {
    if (selected)
    {
      return tableCell(12, Main.gameMode, 5);
    }
    return 10882577;
  }

  public static final int getFrameAltColor(boolean selected)
  {
    if (selected)
    {
      return tableCell(12, Main.gameMode, 5);
    }
    return 12918306;
  }

  private static void drawBit(Graphics g, int imageId, int x, int y, int frame, int flags, int bit)
  {
    // a set bit selects the alternate frame set, four frames further on
    drawOutfit(g, imageId, x, y, frame + (flags >> bit % 32 & 1) * 4);
  }

  public static final int countCells(long v, int edgeImage, int cornerImage)
  {
    int width = (int) v & 0xffff;
    int height = (int) (v >> 16) & 0xffff;
    int edgeSize = getOutfitHeight(edgeImage);
    int cornerSize = getOutfitWidth(cornerImage);
    return ((height - cornerSize * 2 + edgeSize * 3 - 1) / edgeSize + (width - cornerSize * 2 + edgeSize * 3 - 1) / edgeSize) * 2 - 4;
  }

  private static final void drawFrameBorder(Graphics g)
  {
    g.setColor(268220961);
    g.drawRect(0, 0, Main.screenWidth - 1, Main.screenHeight - 1);
    g.setColor(16763749);
    for (int k = 1; k < 5; k++)
    {
      g.drawRect(k, k, Main.screenWidth - k * 2 - 1, Main.screenHeight - k * 2 - 1);
    }
  }

  public static final void drawRingBorder(int edgeImage, int cornerImage, int flags)
  {
    int edgeSize = getOutfitHeight(edgeImage);
    int cornerSize = getOutfitWidth(cornerImage);
    int cols = (Main.screenWidth - cornerSize * 2 + edgeSize * 3 - 1) / edgeSize;
    int rows = (Main.screenHeight - cornerSize * 2 + edgeSize * 3 - 1) / edgeSize;
    int bit = 0;
    Graphics g = screenGraphics;
    // walk the border clockwise from the top-left corner
    drawBit(g, cornerImage, 0, 0, 0, flags, bit++);
    for (int k = 1; k < cols - 1; k++)
    {
      drawBit(g, edgeImage, (Main.screenWidth - cornerSize * 2 + edgeSize * 2) * k / cols + cornerSize - edgeSize, 0, 0, flags, bit++);
    }
    drawBit(g, cornerImage, Main.screenWidth - cornerSize, 0, 1, flags, bit++);
    for (int k = 1; k < rows - 1; k++)
    {
      int y2 = (Main.screenHeight - cornerSize * 2 + edgeSize * 2) * k / rows + cornerSize - edgeSize;
      drawBit(g, edgeImage, Main.screenWidth - edgeSize, y2, 2, flags, bit++);
    }
    drawBit(g, cornerImage, Main.screenWidth - cornerSize, Main.screenHeight - cornerSize, 3, flags, bit++);
    for (int k = cols - 2; k >= 1; k--)
    {
      drawBit(g, edgeImage, (Main.screenWidth - cornerSize * 2 + edgeSize * 2) * k / cols + cornerSize - edgeSize, Main.screenHeight - edgeSize, 3, flags, bit++);
    }
    drawBit(g, cornerImage, 0, Main.screenHeight - cornerSize, 2, flags, bit++);
    for (int k = rows - 2; k >= 1; k--)
    {
      drawBit(g, edgeImage, 0, (Main.screenHeight - cornerSize * 2 + edgeSize * 2) * k / rows + cornerSize - edgeSize, 1, flags, bit++);
    }
  }

  public final void drawCell(Graphics g, int x, int y, int w, int h, int level, boolean selected)
  {
    int col = selected ? 16777215 : 16772761;
    int segmentWidth = w / 1;
    int x2 = x;
    for (int k = 1; k > 0; k--)
    {
      g.setColor(k <= level ? col : 0);
      fillRectangle(g, x2, y, segmentWidth - 1, h - 1);
      if (k <= level)
      {
        g.setColor(0);
        drawLineSegment(g, x2, y + h - 1, x2 + segmentWidth - 2, y + h - 1);
      }
      x2 -= segmentWidth;
    }
  }

  public final void drawDisabledCell(Graphics g, int x, int y, int w, int h, int level)
  {
    drawCell(g, x, y, w, h, level, false);
  }

  public final void drawEnabledCell(Graphics g, int x, int y, int w, int h, int level)
  {
    drawCell(g, x, y, w, h, level, true);
  }

  public final void drawCheckbox(Graphics g, int x, int y, int w, int h, int filled, boolean selected)
  {
    int col = selected ? 16777215 : 16772761;
    g.setColor(0);
    g.drawRect(x, y + 1, w - 1, h - 2);
    if (filled != 0)
    {
      fillRectangle(g, x + 2, y + 3, w - 4, h - 5);
    }
    g.setColor(col);
    g.drawRect(x, y, w - 1, h - 2);
    if (filled != 0)
    {
      fillRectangle(g, x + 2, y + 2, w - 4, h - 5);
    }
  }

  public final void drawIconLeft(Graphics g, int x, int y, int w, int h, int inc)
  {
    if (getOutfitImage(7, 0) != null)
    {
      g.setColor(computeColor(inc / 1024 * 12345 % 256, (255 - abs(512 - inc % 1024) * 512 / 1024) * 192 / 256, 255));
      fillRectangle(g, x + 6, y + 9, 4, 5);
      fillRectangle(g, x + 13, y + 9, 6, 4);
      fillRectangle(g, x + 19, y + 9, 1, 1);
      drawOutfit(g, 7, x, y, 0);
    }
  }

  public final void drawIconRight(Graphics g, int x, int y, int w, int h, int inc)
  {
    if (getOutfitImage(7, 0) != null)
    {
      g.setColor(computeColor(inc / 1024 * 12345 % 256, (255 - abs(512 - inc % 1024) * 512 / 1024) * 192 / 256, 255));
      fillRectangle(g, x + 2, y + 9, 1, 1);
      fillRectangle(g, x + 3, y + 9, 6, 4);
      fillRectangle(g, x + 12, y + 9, 4, 5);
      drawOutfit(g, 7, x, y, 1);
    }
  }

  public static final boolean needsFullRedraw()
  {
    return true;
  }

  public static final void updateShownLines()
  {
    if (getState() != Main.lineCountScreen)
    {
      Main.screenLineCount = Sprite.shownLines;
      Main.lineCountScreen = getState();
    }
    else
    {
      Main.screenLineCount = max(Main.screenLineCount, Sprite.shownLines);
    }
    Sprite.shownLines = min(Main.screenLineCount, getElapsedTime() / 64);
  }

  public static final void drawContentFrame(boolean selected)
  {
    Sprite sprite = readSpriteSlot();
    updateShownLines();
    Graphics g = screenGraphics;
    selectRegion(PanelLayout.marginRect);
    g.setColor(getFrameAltColor(selected));
    fillRectangle(g, 2, 1, Main.screenWidth - 4, Main.screenHeight - 3);
    drawFrameBorder(g);
    selectRegion(PanelLayout.scrollRect);
    sprite.paint(g);
    closeRegion();
    selectRegion(PanelLayout.lowerArrowRect);
    if (sprite.canScrollDown())
    {
      drawTopEdge();
    }
    closeRegion();
    selectRegion(PanelLayout.footerRect);
    if (sprite.canScrollUp())
    {
      drawBottomEdge();
    }
    closeRegion();
    closeRegion();
  }

  public final int itemCountScreen8()
  {
    return 5;
  }

  public final String itemTextScreen8(int ind)
  {
    return getString(63 + ind);
  }

  public static final void appendHelpText(int topic)
  {
    Main.textBuffer.append(getString(68 + topic));
    if (topic == 2)
    {
      replaceMarker(Main.textBuffer, 4, "2");
      replaceMarker(Main.textBuffer, 5, Integer.toString(5));
      replaceMarker(Main.textBuffer, 6, "5");
      replaceMarker(Main.textBuffer, 7, "8");
      replaceMarker(Main.textBuffer, 9, "0");
      return;
    }
    replaceMarker(Main.textBuffer, 4, Integer.toString(4));
    replaceMarker(Main.textBuffer, 5, Integer.toString(5));
    replaceMarker(Main.textBuffer, 6, Integer.toString(6));
    replaceMarker(Main.textBuffer, 7, Integer.toString(7));
    replaceMarker(Main.textBuffer, 9, Integer.toString(9));
  }

  public static final String getHelpText(int topic)
  {
    Main.textBuffer.setLength(0);
    appendHelpText(topic);
    return (Main.textBuffer.toString());
  }

  public static final String getHeaderText(int index)
  {
    if (index != Main.cachedHeaderIndex)
    {
      Main.textBuffer.setLength(0);
      Main.textBuffer.append("{h}");
      Main.textBuffer.append(getString(63 + index));
      Main.cachedHeader = Main.textBuffer.toString();
      Main.cachedHeaderIndex = index;
    }
    return (Main.cachedHeader);
  }

  public static final String getAppPropertyOr(String key, String fallback)
  {
    String value = instance.getAppProperty(key);
    if (value != null)
    {
      return (value);
    }
    return (fallback);
  }

  public final String getAboutText()
  {
    Main.textBuffer.setLength(0);
    if (TextRenderer.demoMessage != null)
    {
      Main.textBuffer.append("Demo ");
    }
    Main.textBuffer.append(getString(57));
    replaceMarker(Main.textBuffer, 0, getAppPropertyOr("MIDlet-Version", "1.0.3"));
    return (Main.textBuffer.toString());
  }

  public final String getFooterText()
  {
    if (Main.selectedMode != Main.cachedSelection || Main.highScores[Main.selectedMode] != Main.cachedScore)
    {
      Main.textBuffer.setLength(0);
      Main.textBuffer.append(getString(61));
      int len = formatNumber(getString(84), true, Main.highScores[Main.selectedMode]);
      replaceMarker(Main.textBuffer, 0, new String(Main.charBuffer, 32 - len, len));
      int totalLen = formatNumber(getString(84), true, Main.highScores[0] + Main.highScores[1] + Main.highScores[2] + Main.highScores[3]);
      replaceMarker(Main.textBuffer, 1, new String(Main.charBuffer, 32 - totalLen, totalLen));
      Main.cachedScoreText = Main.textBuffer.toString();
      Main.cachedSelection = Main.selectedMode;
      Main.cachedScore = Main.highScores[Main.selectedMode];
    }
    return (Main.cachedScoreText);
  }

  public final String getHelpTopicText()
  {
    return (getHelpText(Main.helpTopic));
  }

  public final String getModeHelpText()
  {
    return (getHelpText(1 + Main.gameMode));
  }

  public final String getStatusText()
  {
    return (getStatsText());
  }

  public final String getInGameHelpText()
  {
    Main.textBuffer.setLength(0);
    appendHelpText(1 + Main.gameMode);
    return (Main.textBuffer.toString());
  }

  public final String getStatsText()
  {
    Main.textBuffer.setLength(0);
    Main.textBuffer.append(getString(102 + Main.gameMode));
    replaceMarker(Main.textBuffer, 0, Integer.toString(countNotes()));
    return (Main.textBuffer.toString());
  }

  public static final String getStageLabel()
  {
    if (Main.levelIndex != Main.cachedStage)
    {
      Main.textBuffer.setLength(0);
      Main.textBuffer.append(getString(11));
      replaceMarker(Main.textBuffer, 0, Integer.toString(Main.levelIndex + 1));
      Main.cachedStageText = Main.textBuffer.toString();
      Main.cachedStage = Main.levelIndex;
    }
    return (Main.cachedStageText);
  }

  public static final String getLevelLabel()
  {
    if (Main.levelIndex != Main.cachedLevel)
    {
      Main.textBuffer.setLength(0);
      Main.textBuffer.append(getString(12));
      replaceMarker(Main.textBuffer, 0, Integer.toString(Main.levelIndex + 1));
      Main.cachedLevelText = Main.textBuffer.toString();
      Main.cachedLevel = Main.levelIndex;
    }
    return (Main.cachedLevelText);
  }

  public final String getResultText()
  {
    Main.textBuffer.setLength(0);
    Main.textBuffer.append(getString(62));
    replaceMarker(Main.textBuffer, 0, Integer.toString(Main.ratingSum * 100 / max(1, Main.ratingMax)));
    replaceMarker(Main.textBuffer, 1, Integer.toString(Main.bestCombo));
    int len = formatNumber(getString(84), true, Main.resultScore);
    replaceMarker(Main.textBuffer, 2, new String(Main.charBuffer, 32 - len, len));
    int starCount = starRating();
    // five star slots: empty ones first, then the earned ones
    for (int k = 0; k < 5; k++)
    {
      Main.charBuffer[k] = k < 5 - starCount ? '\u0001' : '\u0002';
    }
    replaceMarker(Main.textBuffer, 3, new String(Main.charBuffer, 0, 5));
    return (Main.textBuffer.toString());
  }

  public final char getChar(Object data, int i, boolean isString)
  {
    if (isString)
    {
      return ((String) data).charAt(i);
    }
    else
    {
      return ((char[]) data)[i];
    }
  }

    /**
     * Draws a run of characters. A run whose first character is 1 or 2 is drawn
     * with outfit 11, one frame per character; anything else is drawn as text.
     *
     * @return the width of the drawn run
     */
    public final int drawTextBlock(Graphics g, Object text, int iStart, int iLen, int x, int y, int iAnchor) {
        // An empty run draws nothing and has no width.
        if (iLen == 0) {
            return 0;
        }

        char firstChar;
        boolean isString = text instanceof String;
        // Only the first character decides the mode. isString tells getChar whether text is a
        // String or some other character source.
        if ((firstChar = getChar(text, iStart, isString)) == 1 || firstChar == 2) {
            int iHeight = lineHeight(0) + 3;
            // The run ends at x.
            int iX = x - ((5 * iLen) + iLen - 2);
            int iY = y + iHeight / 2;
            // Draw one glyph frame per character.
            for (int i = 0; i < iLen; ++i) {
                // The frame index is the character code minus one, so code 1 draws frame 0 and
                // code 2 draws frame 1.
                drawOutfit(g, 11, iX, iY, getChar(text, iStart + i, isString) - 1);
                // Each glyph is 5 px wide with a 1 px gap after it.
                iX += 6;
            }
            // Return the width of the run.
            return (5 * iLen) + (iLen - 1);
        }

        return drawTextObject(0, g, text, iStart, iLen, x, y, iAnchor);
    }


    public final int getOptionFlags(int i) {
        if (getItemIndex(i) == 27) {
            // 268435456 is 0x10000000, which drawListRow treats as a checkbox row. The bits from
            // soundOnBit are ORed below it, and bit 0 is read as the checkbox state.
            return 268435456 | soundOnBit();
        }
        return 0;
    }


    public final int itemCountScreen31() {
        return 4;
    }


    public final String itemTextScreen31( int sType) {
        // sType 14 maps to string 87; for example, sType 16 gives string 89.
        return getString(87 + sType - 14);
    }


    public static final void drawList() {
        // Select the list area.
        selectRegion(PanelLayout.scrollRect);

        // Calculate visible item bounds.
        int cursorRow = getSelection();
        int iEnd = getItemCount(); // Total rows.
        // Scroll so that the cursor row is visible.
        if (cursorRow < listTopRow) {
            listTopRow = cursorRow;
        }
        if (cursorRow >= listTopRow + listRowCount) {
            listTopRow = cursorRow - listRowCount + 1;
        }
        // Don't scroll past the last row.
        if (listTopRow + listRowCount > iEnd) {
            listTopRow = max(0, iEnd - listRowCount);
        }

        // limit the number of visible items, if the bottom limit is near
        iEnd = min(min(listRowCount, getItemCount()), ((getElapsedTime() / 64) - listTopRow));
        // Draw the visible rows.
        for (int i = 0; i < iEnd; i++) {
            // Each row i shows list item listTopRow + i.
            drawListRow(listTopRow + i, i);
        }
        closeRegion();

        // Show the scroll marker for rows above.
        if (listTopRow > 0) {
            selectRegion(PanelLayout.footerRect);
            drawBottomEdge();
            closeRegion();
        }

        // Show the scroll marker for rows below.
        if (listTopRow < getItemCount() - listRowCount) {
            selectRegion(PanelLayout.lowerArrowRect);
            drawTopEdge();
            closeRegion();
        }
    }


    private static final void drawListRow(int item, int row) {
        Graphics g = screenGraphics;
        // Move the canvas to the row's position.
        setRegion(PanelLayout.listRowRect, 0, row * unpackLow(PanelLayout.listRowRect) + listTopMargin);

        // The cursor row uses font 1 and the highlighted outfit (3 instead of 2).
        boolean isCursor = (item == getSelection());
        int iFont = isCursor ? 1 : 0;
        // Grab the list item's display string.
        String strDisplay = getItemText(item);
        // Center the string horizontally.
        int textWidth = measureText(iFont, strDisplay);
        int textX = (screenWidth / 2 - textWidth / 2);

        // Check which icon to draw.
        int iType;
        // The top four bits give the row type. 0x20000000 means text followed by an outfit frame
        // taken from the low 12 bits (0..4095). 0x10000000 means a checkbox whose state is bit 0.
        // Any other value is plain text.
        if (((iType = getItemValue(item)) & (0xf << 28)) == 536870912) {
            int outfit = isCursor ? 3 : 2;
            int iconX;

            // Draw the string, then the icon right after it.
            drawOutfit(g, outfit, (iconX = textX - (getOutfitWidth(outfit) / 2 + 2)) + 4 + drawText(iFont, strDisplay, iconX, screenHeight / 2, Graphics.VCENTER | Graphics.LEFT), (screenHeight - getOutfitHeight(outfit)) / 2, iType & 4095);
        } else {
            // Check whether it is a checkbox item.
            if ((iType & (0xf << 28)) == 268435456) {
                // Move the string horizontally.
                textX -= 3;

                // Draw the checkbox.
                instance.drawCheckbox(g, textX, (screenHeight - 6) / 2 + 2, 6, 6, iType & 1, true);
                // Draw the string right of the checkbox.
                drawText(iFont, strDisplay, textX + 6 + 4, screenHeight / 2, Graphics.VCENTER | Graphics.LEFT);
            } else {
                // Draw the string.
                drawText(iFont, strDisplay, textX, screenHeight / 2, Graphics.VCENTER | Graphics.LEFT);
            }
        }

        closeRegion();
    }


    public static final void paintBackground() {
        clearScreen();
    }


    public static final void clearScreen() {
        fillScreen(10882577);
    }


    public static final void drawPanel(long region, int color) {
        Graphics g = screenGraphics;
        selectRegion(region);
        g.setColor(color);
        // The box leaves a 2 px margin on the left, right and bottom and 1 px at the top.
        fillRectangle(g, 2, 1, screenWidth - 4, screenHeight - 3);
        drawFrameBorder(g);
        closeRegion();
    }


    public static final void resetHeader() {
        selectRegion(PanelLayout.headerRect);
        closeRegion();
    }


    public static final void drawSelectorHeader(String text, boolean highlighted) {
        Graphics g = screenGraphics;
        selectRegion(PanelLayout.headerRect);
        drawPanel(PanelLayout.headerBoxRect, getFrameColor(highlighted));
        selectRegion(PanelLayout.headerTextRect);
        // The arrows on both sides move with the animation tick.
        int arrowOffset = abs(2 - animTick % 4);
        drawOutfit(g, 10, arrowOffset, screenHeight / 2, 0);
        // This mirrors the left arrow's offset from the right edge.
        drawOutfit(g, 10, screenWidth - 3 - arrowOffset, screenHeight / 2, 1);
        drawTextBox(g, 6, 0, screenWidth - 12, screenHeight, text, 1, 0, Graphics.VCENTER | Graphics.HCENTER);
        closeRegion();
        // These two calls close headerTextRect and then headerRect.
        closeRegion();
    }


    public static final void drawHeader(String text, boolean highlighted) {
        Graphics g = screenGraphics;
        selectRegion(PanelLayout.headerRect);
        resetHeader();
        // With no text, the header shows animated outfits 8 and 9 at both corners instead of a
        // label.
        if (text == null) {
            int frame = getAnimFrame();
            drawOutfit(g, 8, 0, 0, frame);
            drawOutfit(g, 9, screenWidth - 22, 0, frame);
            // Image 6 is tiled only if it has been loaded.
            if (getOutfitImage(6, 0) != null) {
                drawOutfitAnchored(g, 6, 0, 0, screenWidth, screenHeight, 0);
            }
        } else {
            g.setColor(5244681);
            // The dividers sit at 71/256 and 185/256 of the width; for example, a width of 240
            // puts them at x = 66 and x = 173.
            fillRectangle(g, screenWidth * 71 / 256, 0, 2, screenHeight);
            fillRectangle(g, screenWidth * 185 / 256, 0, 2, screenHeight);
            drawPanel(PanelLayout.headerBoxRect, getFrameColor(highlighted));
            selectRegion(PanelLayout.headerTextRect);
            drawTextBox(g, 0, 0, screenWidth, screenHeight, text, 1, 0, Graphics.TOP | Graphics.HCENTER);
            closeRegion();
        }
        closeRegion();
    }


    public static final void drawBodyFrame(boolean highlighted) {
        drawPanel(PanelLayout.marginRect, getFrameAltColor(highlighted));
    }


    public static final void drawBody(String text, boolean highlighted) {
        drawPanel(PanelLayout.marginRect, getFrameAltColor(highlighted));
        selectRegion(PanelLayout.marginRect);
        if (text != null) {
            selectRegion(PanelLayout.scrollRect);
            drawTextBox(screenGraphics, 0, 0, screenWidth, screenHeight, text, 1, 0, Graphics.TOP | Graphics.HCENTER);
            closeRegion();
        }
        closeRegion();
    }


    public static final void drawBodyWithTitle(String title, String text, boolean highlighted) {
        drawPanel(PanelLayout.marginRect, getFrameAltColor(highlighted));
        selectRegion(PanelLayout.marginRect);
        selectRegion(PanelLayout.titleRect);
        drawTextBox(screenGraphics, 0, 0, screenWidth, screenHeight, title, 1, 1, Graphics.VCENTER | Graphics.HCENTER);
        closeRegion();
        selectRegion(PanelLayout.contentRect);
        drawTextBox(screenGraphics, 0, 0, screenWidth, screenHeight, text, 0, 6, Graphics.TOP | Graphics.HCENTER);
        closeRegion();
        // The scroll markers move with the animation tick.
        int arrowOffset = abs(2 - animTick % 4);
        setRegion(PanelLayout.lowerArrowRect, 0, -arrowOffset);
        drawTopEdge();
        closeRegion();
        setRegion(PanelLayout.footerRect, 0, arrowOffset);
        drawBottomEdge();
        closeRegion();
        closeRegion();
    }


    public static final void drawDefaultFooter() {
        drawFooterBackground(10882577);
    }


    public static final void drawFooterBackground(int color) {
        // -1 leaves the footer background untouched.
        if (color == -1) {
            return;
        }
        selectRegion(PanelLayout.footerBarRect);
        fillScreen(color);
        closeRegion();
    }


    public static final void drawDefaultSoftKeys() {
        drawSoftKeys(5574147);
    }


    public static final void drawSoftKeys(int color) {
        selectRegion(PanelLayout.footerBarRect);
        drawFooterBackground(color);
        selectRegion(PanelLayout.softKeyRect);
        String left = getLeftSoftLabel();
        String right = getRightSoftLabel();
        drawAnchoredText(0, left, Graphics.TOP | Graphics.LEFT);
        drawAnchoredText(0, right, Graphics.TOP | Graphics.RIGHT);
        closeRegion();
        closeRegion();
    }


    public static final void drawMessageBox(String text, boolean highlighted) {
        Graphics g = screenGraphics;
        selectRegion(PanelLayout.messageRect);
        g.setColor(getFrameAltColor(highlighted));
        fillRectangle(g, 2, 2, screenWidth - 4, screenHeight - 4);
        // This mask has every bit from progressShown upward set. For progressShown = 3 the low
        // three bits are clear.
        drawRingBorder(4, 5, -1 << progressShown);
        selectRegion(PanelLayout.messageTextRect);
        drawAnchoredText(0, text, Graphics.VCENTER | Graphics.HCENTER);
        closeRegion();
        closeRegion();
    }


    public static final void drawLevelTitle() {
        Graphics g = screenGraphics;
        // formatNumber right-aligns its result so that it ends at index 32. The length it
        // returns must therefore be at most 32. focusIndex is shown 1-based.
        int length = formatNumber(getString(86), false, levelIndex + 1);
        drawTextObject(1, g, charBuffer, 32 - length, length, screenWidth / 2, screenHeight * 30 / 256, Graphics.VCENTER | Graphics.HCENTER);
    }


    public static final void drawCountdownText() {
        Graphics g = screenGraphics;
        int titleIndex = countdownBeat;
        if (beatVisible) {
            // Mode 1 puts the title higher, at 25/256 of the height instead of 48/256. Nothing is
            // drawn unless beatVisible is set.
            if (gameMode == 1) {
                drawTextAt(7, g, getString(92 + titleIndex), screenWidth / 2, screenHeight * 25 / 256, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            drawTextAt(7, g, getString(92 + titleIndex), screenWidth / 2, screenHeight * 48 / 256, Graphics.VCENTER | Graphics.HCENTER);
        }
    }


    public static final void drawTwoLines(String first, String second) {
        Graphics g = screenGraphics;
        drawTextAt(7, g, first, screenWidth / 2, screenHeight * 32 / 256, Graphics.VCENTER | Graphics.HCENTER);
        // The second line sits one font-7 line height below the first.
        drawTextAt(7, g, second, screenWidth / 2, screenHeight * 32 / 256 + TextRenderer.getFontHeight(7), Graphics.VCENTER | Graphics.HCENTER);
    }


    public static final void showListScreen(String text) {
        // Redraw the header only when needed or when the selection changed.
        if (needsFullRedraw() || titleSelection != getSelection()) {
            drawHeaderScreen(text);
            titleSelection = getSelection();
        }
        // The frame and the list are redrawn on every call, whether or not the header was.
        drawBodyFrame(false);
        drawList();
    }


    public static final void drawSelectorScreen(String text) {
        clearScreen();
        drawSelectorHeader(text, false);
        drawDefaultSoftKeys();
    }


    public static final void drawHeaderScreen(String text) {
        clearScreen();
        drawHeader(text, false);
        drawDefaultSoftKeys();
    }


    public static final void showEmptyScreen(String text) {
        if (needsFullRedraw()) {
            drawHeaderScreen(text);
            drawBodyFrame(false);
        }
    }


    public static final void showSelectorEmptyScreen(String text) {
        if (needsFullRedraw()) {
            drawSelectorScreen(text);
            drawBodyFrame(false);
        }
    }


    public static final void showGameEmptyScreen(String text) {
        if (needsFullRedraw()) {
            drawHighlightedHeader(text);
            drawBodyFrame(true);
        }
    }


    public static final void showTextScreen(String text) {
        if (needsFullRedraw()) {
            drawHeaderScreen(text);
            drawContentFrame(false);
        }
    }


    public static final void showSelectorTextScreen(String text) {
        if (needsFullRedraw()) {
            drawSelectorScreen(text);
            drawContentFrame(false);
        }
    }


    public static final void showGameTextScreen(String text) {
        if (needsFullRedraw()) {
            drawHighlightedHeader(text);
            drawContentFrame(true);
        }
    }


    public static final void showPair(String title, String text) {
        if (needsFullRedraw()) {
            drawHeaderScreen(title);
        }
        drawBody(text, false);
    }


    public static final void showTriple(String header, String title, String text) {
        if (needsFullRedraw()) {
            drawHeaderScreen(header);
        }
        drawBodyWithTitle(title, text, false);
    }


    public static final void showWithFlag(String title, String text) {
        if (needsFullRedraw()) {
            drawHighlightedHeader(title);
        }
        drawBody(text, true);
    }


    public static final void clearBackground() {
        clearScreen();
    }


    public static final void showMessageScreen(String text) {
        if (needsFullRedraw()) {
            clearScreen();
        }
        drawMessageBox(text, false);
    }


    public static final void showGameMessageScreen(String text) {
        if (needsFullRedraw()) {
            drawGameBackground();
        }
        drawMessageBox(text, true);
    }


    public static final void resetIfDirty() {
        if (isTransitioning()) {
            clearScreen();
        }
        drawDefaultFooter();
    }


    public static final void showGameScene() {
        drawGameScene();
        drawSoftKeys(-1);
    }


    public static final void showLevelCountdown() {
        showGameScene();
        drawLevelTitle();
        drawCountdownText();
    }


    public static final void showSplit(String first, String second) {
        showGameScene();
        drawTwoLines(first, second);
    }


    public static final void showCountdown() {
        showGameScene();
        drawCountdownText();
    }


    public static final void drawHighlightedHeader(String text) {
        drawGameBackground();
        drawSoftKeys(-1);
        drawHeader(text, true);
    }


    public static final void showGameListScreen(String text) {
        drawHighlightedHeader(text);
        drawBodyFrame(true);
        drawList();
    }


    public final void onMenu1() {
        paintBackground();
    }


    public final void onMenu2() {
        showPair( null, getString(19));
    }


    public final void onMenu3() {
        showMessageScreen(getString(1));
    }


    public final void onMenu4() {
        showListScreen(null);
    }


    public final void onMenu5() {
        showListScreen(getString(3));
    }


    public final void onMenu6() {
        showListScreen(getString(10));
    }


    public final void onMenu7() {
        showListScreen(getString(6));
    }


    public final void onMenu8() {
        showPair(null, getString(14));
    }


    public final void onMenu9() {
        showMessageScreen(getString(2));
    }


    public final void onMenu10() {
        showSelectorEmptyScreen(getString(7));
    }


    public final void onMenu11() {
        showSelectorTextScreen(getString(7));
    }


    public final void onMenu12() {
        showEmptyScreen(getHeaderText(helpTopic));
    }


    public final void onMenu13() {
        showTextScreen(getHeaderText(helpTopic));
    }


    public final void onMenu14() {
        showGameEmptyScreen(getHeaderText(1 + gameMode));
    }


    public final void onMenu15() {
        showGameTextScreen(getHeaderText(1 + gameMode));
    }


    public final void onMenu16() {
        showGameEmptyScreen(getStageLabel());
    }


    public final void onMenu17() {
        showGameTextScreen(getStageLabel());
    }


    public final void onMenu18() {
        showSelectorEmptyScreen(getString(4));
    }


    public final void onMenu19() {
        showSelectorTextScreen(getString(4));
    }


    public final void onMenu20() {
        resetIfDirty();
    }


    public final void onMenu21() {
        showPair(getString(3), getString(16));
    }


    public final void onMenu22() {
        showMessageScreen(getString(2));
    }


    public final void onMenu23() {
        showTriple(getString(8), getString(73 + selectedMode), getFooterText());
    }


    public final void onMenu24() {
        showMessageScreen(getString(1));
    }


    public final void onMenu25() {
        showTextScreen(getHeaderText(1 + selectedMode));
    }


    public final void onMenu26() {
        showGameTextScreen(getString(13));
    }


    public final void onMenu27() {
        showGameTextScreen(getString(13));
    }


    public final void onMenu28() {
        showGameScene();
    }


    public final void onMenu29() {
        showGameScene();
    }


    public final void onMenu30() {
        showGameTextScreen(getStageLabel());
    }


    public final void onMenu31() {
        showLevelCountdown();
    }


    public final void onMenu32() {
        showGameTextScreen(getLevelLabel());
    }


    public final void onMenu33() {
        showGameMessageScreen(getString(2));
    }


    public final void onMenu34() {
        showMessageScreen(getString(1));
    }


    public final void onMenu35() {
        showGameScene();
    }


    public final void onMenu36() {
        showCountdown();
    }


    public final void onMenu37() {
        showGameListScreen(getString(0));
    }


    public final void onMenu38() {
        showWithFlag(null, getString(21));
    }


    public final void onMenu39() {
        showSplit(getString(98), getString(99));
    }


    public final void onMenu40() {
        showSplit(getString(100), getString(101));
    }


    public final void onMenu41() {
        showSplit(getString(100), getString(101));
    }


    public final void onMenu42() {
        clearBackground();
    }


    public final void onMenu43() {
        showWithFlag(null, null);
    }


    public final void onMenu44() {
        showGameTextScreen(getString(9));
    }


    public final void onMenu45() {
        showGameMessageScreen(getString(2));
    }


    public final void onMenu46() {
        showMessageScreen(getString(1));
    }


    private static final void prepareLanguageList() {
        // This runs only once, while TextRenderer.languageImages is still null.
        if (TextRenderer.languageImages == null) {
            new TextRenderer().load();
            // -1 means no stored choice, so the first entry is selected.
            if (TextRenderer.languageIndex != -1) {
                selectedItem = TextRenderer.languageIndex;
                addCommand(4);
            } else {
                selectedItem = 0;
            }
            // The last image is the soft key graphic, so it is excluded from the count of
            // selectable entries.
            imageChoiceCount = TextRenderer.languageImages.length - 1;
        }
    }


    private final void drawImageList() {
        clearScreen();
        drawPanel(PanelLayout.languageListRect, getFrameAltColor(false));
        // The last image is not part of the list.
        int lastImage = TextRenderer.languageImages.length - 1;
        // Every row is assumed to be as tall as the first image.
        int rowHeight = TextRenderer.languageImages[0].getHeight();
        // The first row starts half a row below arrowY.
        int iY = PanelLayout.arrowY + (rowHeight >> 1);
        // For example, a 100 px gap with 20 px rows gives 5 - 1 = 4 rows.
        int visibleRows = (PanelLayout.labelY - iY) / rowHeight - 1;
        int row;
        // Scroll only as far as needed to keep selectedItem within visibleRows of the top.
        if ((row = selectedItem - visibleRows) < 0) {
            row = 0;
        }

        // firstRow holds the first drawn row, which the scroll marker tests use.
        for (int firstRow = row; row < imageChoiceCount; ++row) {
            screenGraphics.drawImage(TextRenderer.languageImages[row], Layout.width >> 1, iY, Graphics.TOP | Graphics.HCENTER);

            // Mark the selected item with a square on each side.
            if (row == selectedItem) {
                int iWidth = TextRenderer.languageImages[row].getWidth();
                screenGraphics.setColor(0xffdc);
                // The 5×5 squares sit 2 px outside the image on each side and are centred on the
                // row.
                screenGraphics.fillRect(((Layout.width - iWidth) >> 1) - 7, iY + (rowHeight >> 1) - 2, 5, 5);
                screenGraphics.fillRect(((Layout.width + iWidth) >> 1) + 2, iY + (rowHeight >> 1) - 2, 5, 5);
            }

            iY += rowHeight;

            // Show the scroll marker for items above.
            if (firstRow > 0) {
                selectRegion(PanelLayout.arrowRect);
                drawBottomEdge();
                closeRegion();
            }
            // Show the scroll marker for items below.
            if (firstRow < imageChoiceCount - visibleRows - 1) {
                selectRegion(PanelLayout.lowerArrowRect);
                drawTopEdge();
                closeRegion();
            }

            // Stop when the next row would not fit.
            if (iY + rowHeight > PanelLayout.labelY) {
                break;
            }
        }

        // Draw the soft key bar.
        screenGraphics.setColor(5574147);
        screenGraphics.fillRect(0, Layout.height - PanelLayout.footerBarHeight, Layout.width, PanelLayout.footerBarHeight);

        // When needsReload is set, the last image replaces the two soft key labels.
        if (needsReload) {
            screenGraphics.drawImage(TextRenderer.languageImages[lastImage], PanelLayout.softKeyX, Layout.height - 2, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            TextRenderer.drawString(screenGraphics, 0, getString(26), PanelLayout.softKeyX, PanelLayout.softKeyY, Graphics.TOP | Graphics.LEFT);
            TextRenderer.drawString(screenGraphics, 0, getString(28), Layout.width - PanelLayout.softKeyX, PanelLayout.softKeyY, Graphics.TOP | Graphics.RIGHT);
        }
    }


    private final boolean loadText() {
        // With no language chosen (TextRenderer.languageIndex == -1), nothing is loaded unless
        // languageCount is 1, which forces language index 0.
        if (TextRenderer.languageIndex == -1 && TextRenderer.languageCount != 1) {
            return false;
        }

        if (TextRenderer.languageCount == 1) {
            TextRenderer.languageIndex = 0;
        }
        // If the font for the chosen language does not load, the fallback is "/font" plus
        // TextRenderer.fallbackFontNumber. A failure there is swallowed too, so the previous font
        // stays in use.
        if (!TextRenderer.tryLoadFont(TextRenderer.languages[TextRenderer.languageIndex])) {
            try {
                // Fall back to the bundled font resource.
                TextRenderer.readFont(new DataInputStream(getClass().getResourceAsStream("/font" + TextRenderer.fallbackFontNumber)));
            } catch (Exception e) {
            }
        }

        // Reset the caches so that all strings are redrawn.
        cachedSelection = -1;
        cachedHeaderIndex = -1;
        cachedLevel = -1;
        cachedStage = -1;
        // If this resource is absent, the read below throws and the exception is swallowed, so
        // texts keeps its previous contents.
        DataInputStream dataIn = new DataInputStream(instance.getClass().getResourceAsStream("/text__" + TextRenderer.languages[TextRenderer.languageIndex] + ".txt"));

        try {
            // Load the text strings.
            texts = TextRenderer.readStrings(dataIn);
            dataIn.close();
        } catch (Exception e) {
        }
        DataInputStream dataInLang = new DataInputStream(getClass().getResourceAsStream("/lang"));
        try {
            // Skip the language codes.
            TextRenderer.readStrings(dataInLang);

            String s2 = "demoMsg__" + TextRenderer.languages[TextRenderer.languageIndex].toLowerCase();
            String s = "demoURL__" + TextRenderer.languages[TextRenderer.languageIndex].toLowerCase();

            // Read to the end of the file, keeping the entry that follows the message key.
            TextRenderer.demoMessage = null;
            // This loop ends only when readUTF throws, normally at the end of the stream. If the
            // key appears more than once, the last match wins. If it never appears,
            // TextRenderer.demoMessage stays null.
            while (true) {
                if (s2.equals(dataInLang.readUTF())) {
                    TextRenderer.demoMessage = dataInLang.readUTF();
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                dataInLang.close();
            } catch (Exception e) {
            }
        }

        // Bit 0x40 is always set. Bit 262144 (1 << 18) is added only when TextRenderer.demoUrl is
        // non-null.
        commandMasks[58] = 0L | (TextRenderer.demoUrl != null ? 262144L : 0L) | 0x40L;
        return true;
    }


    private static final void paintMessage() {
        if (needsFullRedraw()) {
            drawHeaderScreen(null);
        }

        drawPanel(PanelLayout.marginRect, getFrameAltColor(false));
        selectRegion(PanelLayout.marginRect);

        if (dialogLines != null) {
            // Draw the visible lines.
            selectRegion(PanelLayout.scrollRect);
            int centerX = PanelLayout.scrollWidth >> 1;
            int lineY = 0;
            int iTextHeight = TextRenderer.getFontHeight(0);
            // Lines are drawn from dialogTopLine until dialogLineCount, or until the next line
            // would pass scrollHeight.
            for (int line = dialogTopLine; line < dialogLineCount; ++line) {
                TextRenderer.drawString(screenGraphics, 0, dialogLines[line], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
                if ((lineY += iTextHeight) + iTextHeight >= PanelLayout.scrollHeight) {
                    break;
                }
            }
            closeRegion();
        }

        closeRegion();

        // Show the scroll markers if there is more text.
        if (dialogTopLine > 0) {
            selectRegion(PanelLayout.footerRect);
            drawBottomEdge();
            closeRegion();
        }

        // dialogPageLines is the page size in lines, set by wrapText.
        if (dialogTopLine < dialogLineCount - dialogPageLines) {
            selectRegion(PanelLayout.lowerArrowRect);
            drawTopEdge();
            closeRegion();
        }
    }


    /**
     * Splits the text into lines no wider than maxLength and resets the dialog scroll state.
     */
    public static final String[] wrapText(String strText, int maxLength, int iFont) {
        Vector vector;
        String[] strings;
        // Text that already fits is returned as a single line without any splitting.
        if (TextRenderer.stringWidth(iFont, strText) > maxLength) {
            vector = new Vector();
            int i = 0;
            int iEnd = 1;
            int iStart = 1;
            // i marks the start of the current line, iEnd the next candidate break (a space or the
            // text end), and iStart the previous candidate.
            while (i < iEnd) {
                if (TextRenderer.stringWidth(iFont, strText.substring(i, iEnd)) >= maxLength) {
                    // Back off one character at a time until the line is narrower than maxLength.
                    // This splits a word that is too wide to fit alone.
                    while (TextRenderer.stringWidth(iFont, strText.substring(i, iStart)) >= maxLength) {
                        iStart--;
                    }
                    // For the last word (no space follows), look back for a space. If one lies
                    // more than one character past i, break just after it.
                    if (strText.indexOf(' ', iStart + 1) == -1) {
                        int i2 = iStart;
                        while (i2 > i) {
                            i2--;
                            if (strText.charAt(i2) == ' ') {
                                break;
                            }
                        }
                        if (i2 > i + 1) {
                            iStart = i2 + 1;
                        }
                        vector.addElement(strText.substring(i, iStart));
                        i = iStart;
                    } else {
                        vector.addElement(strText.substring(i, iStart));
                        // A space at the break point is skipped and never starts the next line; a
                        // word split in the middle goes on from the break, unless not even its
                        // first character fitted.
                        i = strText.charAt(iStart) == ' ' || iStart == i ? iStart + 1 : iStart;
                    }
                } else if (iEnd == strText.length()) {
                    vector.addElement(strText.substring(i, iEnd));
                    break;
                }
                iStart = iEnd;
                if ((iEnd = strText.indexOf(' ', iEnd + 1)) == -1) {
                    iEnd = strText.length();
                    iStart = iEnd;
                }
            }
            strings = new String[vector.size()];
            vector.copyInto(strings);
        } else {
            strings = new String[]{strText};
        }
        // Each call resets scrolling to the top of the new text.
        dialogTopLine = 0;
        dialogLineCount = strings.length;
        // This is the number of lines per page: for example, a scrollHeight of 120 with a font
        // height of 11 gives 10.
        dialogPageLines = PanelLayout.scrollHeight / ((TextRenderer.getFontHeight(0) + 1));
        return strings;
    }

    private final void loadImagePack() {
        DataInputStream dataIn = null;
        try {
            dataIn = new DataInputStream(instance.getClass().getResourceAsStream("/l"));
            int i = 0;
            // The pack begins with a short entry count. Both arrays are sized from it, and any
            // entries not read before a failure stay null.
            int iCount = dataIn.readShort();
            packImages = new Image[iCount];
            packTags = new byte[iCount];

            while (i < iCount) {
                TextRenderer.readImage(dataIn, packImages, packTags, i++, -1, false);
            }
        } catch (Exception e) {
        } finally {
            // The stream is closed whether or not the read succeeded.
            if (dataIn != null) {
                try {
                    dataIn.close();
                } catch (Exception e) {
                }
            }
        }
    }
    // Time passed to drawOutfit for the animated header outfits 8 and 9.
    public static final int getAnimFrame() {
        return getFrameTime();
    }

    // Lists 8, 31 and 32 keep their selection in fields of their own, so a change asks for the
    // redraw itself.
    public static final void onSelectionChanged() {
        markDirty(false);
    }

    // Runs once the game has halted: a level in play stops its clocks, and showNotify later
    // sends it to the pause menu.
    public final void onPaused() {
        if (sessionState == 3) {
            pauseGame();
        }
    }

    // destroyApp outside the exit loader: the settings and the progress are kept.
    public final void handleInterruption() {
        saveSettings();
        saveGame();
    }

    // A wrong key in mode 3 sends the sequence back to its start phase.
    public static final void setPhase(int value) {
        phase = value;
    }

    // A level has been started and not yet left.
    public final boolean hasActiveSession() {
        return sessionState >= 3;
    }

    // Leaves the level: its scene and clock are reset, and the next startGame resets the level.
    public final void endSession() {
        resetClocks();
        sessionState = 0;
    }

}
