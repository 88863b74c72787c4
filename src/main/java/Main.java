import java.io.DataInputStream;
import java.util.Timer;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main
extends MIDlet
implements Runnable {
    private static boolean pendingDefaultSave;
    private static boolean pendingGameDataSave;
    private static boolean gameDataSaved = false;
    private static boolean pendingSettingsSave;
    private static boolean pendingGameStateSave;
    private static boolean gameStateSaved = false;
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
    private static int[] scratchInts = new int[72];
    private static int stackTop;
    private static String[] texts;
    public static final int[] sineTable = new int[91];
    public static int[] loadProgress;
    public static final byte[] resourceBuffer;
    public static DataInputStream imageStream;
    public static int readPosition;
    public static int readLength;
    public static int readIndex;
    public static int target;
    private static boolean hasSound;
    private static boolean gameOver;
    private static boolean busy;
    private static boolean alive;
    private static long lastUpdateTime;
    private static boolean isTimingStarted;
    private static byte[][] outfitData;
    private static byte[][] imageHeaders;
    private static byte[][] extraData;
    private static Image[] images;
    private static byte[] dataBlock;
    private static int idleTimer;
    private static boolean active2;
    private static int lapsed;
    private static boolean timerActive;
    private static int pendingKey;
    private static long keyPressedBits;
    private static long keyReleasedBits;
    private static long heldKeyBits;
    private static long heldKeyBitsNeg;
    private static long pendingPressBits;
    private static long endTime;
    private static int phaseA;
    private static int phaseB;
    private static int phaseC;
    private static int phaseD;
    public static int[][] levelTable;
    public static int[] spriteIds;
    private Timer splashTimer;
    private FrameTask frameTask;
    private static final Sprite[] sprites;
    private static short[] lineWidths;
    private static char alignMode;
    public static int cursorX;
    public static int currentLevel;
    public static int keyState;
    private static Thread[] threadPool;
    private static Image[] fontImages;
    private static int scoreA;
    private static int scoreB;
    public static boolean loadStarted;
    public static int animTick;
    public static volatile int gameState;
    private static boolean exitRequested;
    private static long[] bitmasks;
    private static int[] currentValues;
    private static final Stopwatch assets;
    public static int screenId;
    private static int pendingScreen;
    private static int[] slotList;
    private static int[] labelIndexes;
    private static int itemCount;
    private static int baseTime;
    private static int deadline;
    private static int frameStamp;
    private static boolean ready;
    private static boolean stopped;
    private static boolean transitioning;
    private static Sprite handlerB;
    private static int lastKey;
    private static int lastKeyPrev;
    private static boolean enterDone;
    private static boolean secondaryDone;
    private static boolean initialized;
    private static boolean inSetState;
    private static int lastMenuId;
    private static int[] savedValues;
    private static int[] groupValues;
    private static byte[][] byteBlocks;
    private static byte[][] extraBlocks;
    private static boolean[] flags;
    private static byte[][][] frames;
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
    public static int screenMode;
    public static int lives;
    public static int buttonFlags;
    public static boolean screenFlag;
    public static int previousStage;
    public static byte[][] levelMaps;
    public static int[] levelSizes;
    public static int scale;
    public static Stopwatch renderer;
    public static Stopwatch audio;
    public static boolean[] pressed;
    public static int[] lastShotTime;
    public static int[] cellTimes;
    public static int[] activeFlags;
    public static int[] cellStartX;
    public static int[] barValues;
    public static int[] eventArgs;
    public static int[] eventIds;
    public static int[] itemLimits;
    public static int[] hitCounts;
    public static int[] menuCounts;
    public static int[] fadeOut;
    public static int[] scoreAdds;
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
    public static String[] titleHolder;
    public static int[] messageTimers;
    public static int menuIndex;
    public static int menuLength;
    public static int bonusA;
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
    public static int[] laneTimers;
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
    public static int[] countCells;
    public static boolean[] keyHeld;
    public static boolean[][] cellDone;
    public static char[] charBuffer;
    public static StringBuffer textBuffer;
    public static int[] keyHeld2;
    public static int hoverLane;
    public static int prevHoverLane;
    public static int pressedLane;
    public static int pressedTime;
    private static final int[][] hitRanges;
    public static int peakY;
    public static int maxAge;
    public static int[] cooldowns;
    public static int phase;
    public static int nextLane;
    public static int lastChosen;
    public static int nextDeadline;
    public static int startTime;
    public static int holdTime;
    public static int[] holdLane;
    public static boolean isSoundEnabled;
    public static boolean hasPrevPick;
    public static int loadedLevelMode;
    public static int loadedDifficulty;
    public static int loadedAssetMode;
    public static int dataPos;
    public static boolean keysEnabled;
    public static int menuState;
    public static int lastOffset;
    private static final String[] slotNames;
    private static final int[] colors;
    private static int hoverSlot;
    private static int bandOffset;
    private static Image numbersImage;
    private static Image starImage;
    private static int cachedHeaderIndex;
    private static String cachedHeader;
    private static int cachedSelection;
    private static int bufferSize;
    private static String cachedScoreText;
    private static int cachedLevel;
    private static String cachedLevelText;
    private static int cachedStage;
    private static String cachedStageText;
    private static int cachedTicks;
    private static int byteCount;
    public static int barCount;
    public static int gridW;
    private static int tempH;
    public static int gridH;
    public static int gridX;
    public static boolean exitFlag;
    public static int touchX;
    public static int touchY;
    private static boolean needsReload;
    public static int selectedItem;
    public static int dragX;
    public static String[] dialogLines;
    public static int dragY;
    public static int dragStart;
    public static int dragEnd;
    private static Image[] extraImages;
    private static byte[] extraBytes;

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
        resourceBuffer = new byte[2531];
        isTimingStarted = false;
        outfitData = new byte[50][];
        pendingKey = -1;
        sprites = new Sprite[5];
        lineWidths = new short[20];
        threadPool = new Thread[4];
        loadStarted = false;
        gameState = 0;
        bitmasks = new long[59];
        currentValues = new int[59];
        assets = new Stopwatch(null);
        screenId = 0;
        pendingScreen = -1;
        slotList = new int[6];
        labelIndexes = new int[16];
        deadline = Integer.MAX_VALUE;
        initialized = false;
        lastMenuId = -128;
        savedValues = new int[59];
        groupValues = new int[7];
        byteBlocks = new byte[7][3];
        extraBlocks = new byte[7][3];
        flags = new boolean[7];
        frames = new byte[7][13][24];
        partOffsets = new int[13];
        difficulty = 0;
        dialogOpen = false;
        levelMaps = new byte[10][64];
        levelSizes = new int[10];
        scale = Layout.defaultScale;
        renderer = new Stopwatch(sharedStopwatch());
        audio = new Stopwatch(sharedStopwatch());
        pressed = new boolean[4];
        lastShotTime = new int[4];
        cellTimes = new int[4];
        activeFlags = new int[4];
        cellStartX = new int[4];
        barValues = new int[1];
        eventArgs = new int[1];
        eventIds = new int[1];
        itemLimits = new int[4];
        hitCounts = new int[4];
        menuCounts = new int[8];
        fadeOut = new int[8];
        scoreAdds = new int[8];
        titleHolder = new String[1];
        messageTimers = new int[1];
        laneTimers = new int[2];
        countCells = new int[4];
        keyHeld = new boolean[4];
        cellDone = new boolean[4][7];
        charBuffer = new char[32];
        textBuffer = new StringBuffer();
        new StringBuffer();
        keyHeld2 = new int[4];
        hitRanges = new int[][]{{7, 14, 20}, {5, 12, 18}, {3, 10, 14}};
        cooldowns = new int[4];
        holdLane = new int[4];
        // The -1 defaults make the first queueActions call with flag 8 queue both asset loads,
        // provided screenMode and difficulty are not -1.
        loadedLevelMode = -1;
        loadedDifficulty = -1;
        loadedAssetMode = -1;
        keysEnabled = true;
        slotNames = new String[]{"2", "5", "8", "0"};
        colors = new int[]{42978, 16751618, 3529223, 13373407};
        hoverSlot = 0;
        cachedHeaderIndex = -1;
        cachedSelection = -1;
        bufferSize = -1;
        cachedLevel = -1;
        cachedStage = -1;
        cachedTicks = -1;
        byteCount = 0;
        gridH = 0;
        gridX = 0;
        exitFlag = false;
        touchX = 0;
        needsReload = false;
    }

    public final void onRecordEvent(String key) {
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
            return readState(data, off);
        }
        if (key.equals("gamefile")) {
            return readProgress(data, off);
        }
        // Unknown keys read and write nothing and report 0 bytes.
        return 0;
    }

    public final int writeRecord(String key, byte[] data, int off) {
        if (key.equals("hismgamedata")) {
            return writeState(data, off);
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
        Main.barCount = Metrics.screenWidth / Metrics.iconHeight;
        Main.gridW = (Metrics.screenWidth - Main.barCount * Metrics.iconHeight) / 2;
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
            Main.bonusA = 0;
        }
        // The loader step is reset even when no session was active.
        Main.setLoaderStep(0);
    }

    public final void syncLevel() {
        Main.screenMode = Main.keyState;
    }

    public final void onLeftKey() {
        Main.requestScreen(39);
    }

    public final boolean isGetMoreEnabled() {
        return Main.getMoreEnabled;
    }

    public final void onFireKey() {
        int i = 0;
        if (Main.refreshFor(1)) {
            Main.requestScreen(36);
        }
    }

    public final int getFlags() {
        // The images load once, the first time keyState is 1. After that numbersImage is no longer
        // null.
        if (Main.keyState == 1 && Main.numbersImage == null) {
            Main.numbersImage = TextRenderer.loadImage("/numbers");
            Main.starImage = TextRenderer.loadImage("/star");
            Main.bandOffset = Main.numbersImage.getHeight() / 2;
        }
        // << binds tighter than |, so this is 8 | (64 << screenMode). For example, mode 1 gives
        // 136.
        return 8 | 64 << Main.screenMode;
    }

    public final void handleAction(int action) {
        // A new action only arms the bar: progress resets and the call returns without refreshing.
        // Work starts on the next call with the same action.
        if (Main.touchX != action) {
            Main.gridH = 0;
            Main.gridX = 0;
            Main.exitFlag = false;
            Main.touchX = action;
            if (Main.screenId == 24) {
                Main.resetLoader();
            }
            return;
        }
        // A refresh happens only once the bar has caught up with its target. Between refreshes the
        // bar moves 2 units per call.
        if (Main.gridH == Main.gridX) {
            if (!Main.exitFlag) {
                Main.exitFlag = Main.refreshFor(action);
                int span = countBits(Metrics.cellBits, 4, 5);
                // When finished, the target is the full span. Otherwise it is proportional to the
                // completed tasks: with a span of 40 and 3 of 6 tasks done, the target is 20,
                // reached after 10 calls.
                Main.gridX = Main.exitFlag ? span : Main.loadProgress[1] * span / Main.loadProgress[0];
                Main.gridH = Main.min(Main.gridH + 2, Main.gridX);
            }
            // Screen 36 is requested only after the bar has visibly reached the full span, not at
            // the moment the work completes.
            if (Main.exitFlag && Main.gridH == Main.gridX) {
                Main.touchX = 0;
                Main.requestScreen(36);
                return;
            }
        } else {
            Main.gridH = Main.min(Main.gridH + 2, Main.gridX);
        }
    }

    public final void onKeySeven() {
        int i = 0;
        this.handleAction(7);
    }

    public final void onKeyThree() {
        this.handleAction(3 | this.getFlags());
    }

    public final void onKeyThreeAlt() {
        this.handleAction(3 | this.getFlags() | 0x20);
    }

    public final void onKeyNine() {
        int i = 0;
        this.handleAction(39);
    }

    public final void onKeyFive() {
        int i = 0;
        this.handleAction(33);
    }

    public final void onKeyHash() {
        Main.resetLoader();
        int i = 0;
        if (Main.refreshFor(16)) {
            Main.requestScreen(36);
        }
    }

    // Runs one queued task per call; returns true once nothing is left.
    public final boolean processPending() {
        if (Main.pendingGameDataSave) {
            Main.saveGameData();
            Main.loadProgress[1]++;
            Main.pendingGameDataSave = false;
            Main.gameDataSaved = true;
        } else if (Main.pendingDefaultSave) {
            Main.saveDefault();
            Main.loadProgress[1]++;
            Main.pendingDefaultSave = false;
        } else if (Main.pendingGameStateSave) {
            this.saveGameState();
            Main.loadProgress[1]++;
            Main.pendingGameStateSave = false;
            Main.gameStateSaved = true;
        } else if (Main.pendingSettingsSave) {
            this.saveSettings();
            Main.loadProgress[1]++;
            Main.pendingSettingsSave = false;
        } else if (Main.pendingLevelLoad) {
            Main.loadLevelAssets();
            Main.loadProgress[1]++;
            Main.pendingLevelLoad = false;
        } else if (Main.pendingModeLoad) {
            Main.loadModeAssets();
            Main.loadProgress[1]++;
            Main.pendingModeLoad = false;
        }
        if (!Main.pendingGameDataSave && !Main.pendingDefaultSave && !Main.pendingGameStateSave && !Main.pendingSettingsSave && !Main.pendingLevelLoad && !Main.pendingModeLoad) {
            return true;
        }
        return false;
    }

    public final int queueActions(int flagsIn) {
        // The count is how many tasks this call flagged.
        int count = 0;
        // Once processPending has saved game data or game state, flag 2 no longer queues that
        // save.
        if ((flagsIn & 2) != 0 && !Main.gameDataSaved) {
            Main.pendingGameDataSave = true;
            count++;
        }
        if ((flagsIn & 2) != 0 && !Main.gameStateSaved) {
            Main.pendingGameStateSave = true;
            count++;
        }
        if ((flagsIn & 0x20) != 0) {
            Main.pendingDefaultSave = true;
            Main.pendingSettingsSave = true;
            count += 2;
        }
        // Level assets reload when the mode or the difficulty changed. Mode assets reload only on
        // a mode change.
        if ((flagsIn & 8) != 0 && (Main.loadedLevelMode != Main.screenMode || Main.loadedDifficulty != Main.difficulty)) {
            Main.pendingLevelLoad = true;
            ++count;
        }
        if ((flagsIn & 8) != 0 && Main.loadedAssetMode != Main.screenMode) {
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
        return Main.packRect(scratchInts[sp - 6], scratchInts[sp - 5], scratchInts[sp - 2], scratchInts[sp - 1]);
    }

    public static final void pushFrame(long packed) {
        Main.pushFrameAt(packed, 0, 0);
    }

    public static final void pushFrameAt(long packed, int dx, int dy) {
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

    public static final void popFrame() {
        // Pops in the reverse of pushRectAt's order: height and width are dropped first, then y2,
        // x2, y and x. The two ints now on top belong to the parent frame (or the base entry), and
        // they become the screen size again.
        stackTop -= 2;
        int dy = scratchInts[--stackTop];
        int dx = scratchInts[--stackTop];
        int y = scratchInts[--stackTop];
        int x = scratchInts[--stackTop];
        int bottom = Main.screenHeight = scratchInts[stackTop - 1];
        int right = Main.screenWidth = scratchInts[stackTop - 2];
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

    public static final int drawTextAligned(int i, String s, int align) {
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
            dy += Main.fontBaseline(i);
        }
        return Main.drawText(i, s, dx, dy, align);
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
        if (Main.isRunning()) {
            screenGraphics.setColor(0);
            Main.fillRectangle(screenGraphics, 0, 0, Layout.width, Layout.height);
        }
    }

    public final void releaseGraphics() {
        Main.screenGraphics = null;
    }

    private static final void pushRectAt(int x, int y, int width, int height, int x2, int y2) {
        scratchInts[stackTop++] = x;
        scratchInts[stackTop++] = y;
        scratchInts[stackTop++] = x2;
        scratchInts[stackTop++] = y2;
        scratchInts[stackTop++] = width;
        Main.screenWidth = width;
        scratchInts[stackTop++] = height;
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
        Main.screenWidth = scratchInts[stackTop++] = Layout.width;
        Main.screenHeight = scratchInts[stackTop++] = Layout.height;
    }

    private static final void resetLoader() {
        ImageLoader.reset();
    }

    private static final void setLoaderStep(int value) {
        ImageLoader.setStep(value);
    }

    private static final void setLoading(boolean on) {
        ImageLoader.active = on;
        if (on) {
            // Screen 2 always starts the loader at step 0. Other screens start at 1 + keyState.
            if (screenId == 2) {
                ImageLoader.step = 0;
                ImageLoader.setStep(ImageLoader.step);
                return;
            }
            ImageLoader.step = 1 + keyState;
            return;
        }
        ImageLoader.reset();
    }

    private static final boolean isLoaderActive() {
        return ImageLoader.active;
    }

    private static final int loaderFlag() {
        return ImageLoader.active ? 1 : 0;
    }

    public static final String getString(int index) {
        // Negative indexes give null. Others index texts directly, without an upper-bound check.
        if (index < 0) {
            return null;
        }
        return texts[index];
    }

    public static final String getLabel(int index) {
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
        return (int)(value * (long)scale >> 16);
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
            while (scan < pos + 4 && scan < buffer.length()) {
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

    public static final boolean refreshFor(int key) {
        return Main.refreshCache(key, -1, -1, true, false);
    }

    public static final int readResource(String name) {
        int count = 0;
        try {
            DataInputStream stream;
            // A single read fills at most resourceBuffer.length (2531) bytes and may return fewer.
            // An empty resource gives -1, and a missing one makes the stream throw, which is
            // caught, leaving 0.
            count = (stream = new DataInputStream(instance.getClass().getResourceAsStream(name))).read(resourceBuffer);
            stream.close();
        } catch (Exception exception) {
        }
        return count;
    }

    // Reads the section-th length-prefixed block of a resource into resourceBuffer.
    public static final int readSection(String name, int section, boolean skipHeader) {
        int size = 0;
        Object unused = null;
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(name));
            if (skipHeader) {
                stream.skipBytes(3);
            }
            int readUnsignedShort = size = stream.readUnsignedShort();
            int index = 0;
            while (readUnsignedShort > 0) {
                if (index == section) {
                    // Only the requested block is copied, starting at offset 0, and it must fit in
                    // resourceBuffer.
                    stream.readFully(resourceBuffer, 0, readUnsignedShort);
                    break;
                }
                stream.skipBytes(readUnsignedShort);
                size = readUnsignedShort = stream.readUnsignedShort();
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

}
