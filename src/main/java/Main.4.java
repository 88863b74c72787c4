import java.io.DataInputStream;
import java.util.Timer;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {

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
    public static GameCanvas canvas;
    public static Display display;
    public static Main instance;
    public static final Object keyLock = new Object();
    public static Graphics screenGraphics;
    public static final byte[] animationData;
    public static int keyState;
    private static boolean busy;
    private static boolean flagW;
    private static byte[][] dataBlocks;
    private static byte[] dataBuffer;
    private static boolean flagA;
    private static long timestampF;
    private static long timestampG;
    private static int lastKeyCode;
    private Timer timer;
    private static char alignMode;
    public static int lastStage2;
    private static Thread[] threads;
    private static Image fontImages[];
    private static int scrollOffset;
    private static int scrollLines;
    public static boolean loadStarted;
    public static int animTick;
    public static volatile int gameState;
    private static boolean exitRequested;
    private static long[] bitmasks;
    private static int[] currentValues;
    private static final Stopwatch assets;
    public static int screenId;
    private static int pendingAction;
    private static int[] slotList;
    private static int[] labelIndexes;
    private static int itemCount;
    private static int baseTime;
    private static int deadline;
    private static int frameStamp;
    private static boolean pendingC;
    private static boolean pendingB;
    private static boolean pendingTransition;
    private static Sprite handlerB;
    private static int optionCount;
    private static int optionIndex;
    private static boolean flagF;
    private static boolean flagG;
    private static boolean wasPaintedThisTick;
    private static boolean switchingScreen;
    private static int lastMenuId;
    private static int[] screenHistory;
    private static boolean flagJ;
    public static boolean keysEnabled;
    public static int buttonFlags;
    public static boolean dialogOpen;
    public static int valueT;
    public static Stopwatch gameStopwatch;
    public static int eventArgs[];
    public static int itemLimits[];
    public static int barValues[];
    public static int valuesJ[];
    public static int valuesL[];
    public static int multiplier;
    public static int ammoB;
    public static int bannerX;
    public static int valueM;
    public static int valueN;
    public static int valueO;
    public static int valueP;
    public static boolean optionE;
    public static boolean optionF;
    public static int focusIndex;
    public static int valueR;
    public static boolean optionG;
    public static boolean keyHeld[];
    public static boolean optionH;
    public static boolean optionI;
    public static boolean optionJ;
    private static final String[] stringTable;
    private static Image cachedImage;
    private static int bufferSize;
    private static String cachedStageText;
    public static boolean exitFlag;
    public static String dialogLines[];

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

        saveGameData();
        bitmasks[1] = 4354212112L;
        // Bit 0x200000000 is set only when the language list holds more than one entry.
        bitmasks[2] = 0x28000000L | (TextRenderer.languages.length > 1 ? 0x200000000L : 0L) | 0x40L | 0x10L;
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
        fontImages = new Image[2];
        fontImages[0] = loadImage(SPLASH_PATH);
        fontImages[1] = loadImage("/splash.png2");
        initDefaults(canvas);
    }

    /**
     * Each of the two splash images is drawn once and then dropped, and the time it appeared is
     * stored. The next one shows after 3000 ms. Anchor 3 is HCENTER | VCENTER, so the image is
     * centred on the screen.
     */
    private static final void drawSplashFrame() {
        if (scrollOffset < 2) {
            int currentTime = getElapsedTime();
            if (fontImages[scrollOffset] != null) {
                clearSplashScreen();
                screenGraphics.drawImage(fontImages[scrollOffset], LayoutG.width / 2, LayoutG.height / 2, 3);
                fontImages[scrollOffset] = null;
                scrollLines = currentTime;
            } else {
                // The image is no longer held, so a full redraw or the halted state only gets the
                // blank background.
                if (isTransitioning()) {
                    clearSplashScreen();
                }
                if (currentTime - scrollLines > 3000) {
                    scrollOffset++;
                }
            }
            return;
        } else {
            clearSplashScreen();
        }
    }

    private static final void clearSplashScreen() {
        paintRegion(screenGraphics, 0, 0, LayoutG.width, LayoutG.height);

        screenGraphics.setColor(0xffffff);
        fillRectangle(screenGraphics, 0, 0, LayoutG.width, LayoutG.height);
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
        if (!isRunning()) {
            if (lastKeyCode != 0) {
                handleKey(lastKeyCode);
                lastKeyCode = 0;
            }
            updateTimers();
            updateState();
            finishTick();
        }
    }

    public static final void resumeGame() {
        synchronized (keyLock) {
            if (isRunning()) {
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
    public static final void refreshState() {
        if (screenId == 0) {
            return;
        }
        synchronized (keyLock) {
            resumeRunning();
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
     * State 2 is the halted state. resumeRunning enters it and calls pause on the stopwatch, stops
     * the frame task and stops the image loader; startPlaying leaves it and restarts them.
     */
    public static final boolean isRunning() {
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
            pauseTimers();

            instance.startFrameTask();
            if (screenId != 0) {
                if (screenId != 13) {
                    if (screenId != 17 && screenId != 3) {
                        ImageLoader.start(ImageLoader.savedId);
                    }
                }
            }
            markDirty(true);
        }
    }

    public static final void resumeRunning() {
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
                ImageLoader.savedId = ImageLoader.currentId;
            }
            ImageLoader.stop();
            markDirty(true);
            resumeTimers();
            instance.stopFrameTask();
            instance.onPaused();
        }
    }

    public final void onFocusChanged(boolean state) {
        synchronized (keyLock) {
            cancelTimers();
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
                registerInstance(this);
                createTimer();
                loadDatabase();
                startPlaying();
                display.setCurrent(canvas);
                LayoutG.width = ((Displayable) GameCanvas.current).getWidth();
                LayoutG.height = ((Displayable) GameCanvas.current).getHeight();
                LayoutG.init();
                PanelLayout.init();
                loadSplash();
            }
        }
    }

    public static final int getFrameTime() {
        return assets.time;
    }

    public static final int getElapsedTime() {
        return limit(getFrameTime() - baseTime, deadline - baseTime);
    }

    public static final int getTotalTime() {
        return deadline - baseTime;
    }

    public static final int getState() {
        return screenId;
    }

    public static final Stopwatch getTimerManager() {
        return assets;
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

    public static final int getMenuCount() {
        return itemCount;
    }

    public static final int getCurrentValue() {
        return currentValues[screenId];
    }

    public static final void setCurrentValue(int newValue) {
        currentValues[screenId] = newValue;
        markDirty(false);
    }

    public static final String getLabel(int slotNumber) {
        return getLabelText(labelIndexes[slotNumber]);
    }

    public static final int getItemIndex(int slotNumber) {
        // Indexes at or past itemCount give the empty-slot marker -128.
        if (itemCount <= slotNumber)
            return -128;
        return labelIndexes[slotNumber];
    }

    /**
     * pendingB is sticky: a later false call cannot clear a transition requested since the last
     * paint.
     */
    public static final void markDirty(boolean transitioning) {
        pendingC = true;
        pendingB = pendingB || transitioning;
    }

    private static final boolean shouldRender() {
        // A nonzero low byte in the screen's table entry forces a redraw on every frame.
        boolean isDirty = (tileAt(0, screenId, 1) & 0xff) != 0;
        if (pendingC || isDirty || isRunning()) {
            return true;
        } else {
            return false;
        }
    }

    public static final boolean isTransitioning() {
        return pendingTransition || isRunning();
    }

    public static final void pauseTimers() {
        assets.start();
    }

    public static final void resumeTimers() {
        assets.pause();
    }

    public static final void cancelTimers() {
        assets.reset();
    }

    /**
     * The parameter shadows the field, so the field is written as Main.screenId. Under the
     * conditions below, the target becomes screen 58 with the pending text wrapped for display.
     */
    private static final void changeScreen(int screenId, boolean goingBack) {
        if (TextRenderer.pendingText != null && (screenId == 41 && focusIndex >= 2)) {
            Main.dialogLines = wrapText(TextRenderer.pendingText, PanelLayout.textWidth, 0);
            // This repeats action 11 until exitFlag is set.
            do {
                instance.doAction11();
            } while (!exitFlag);

            screenId = 58;
            goingBack = false;
        }
        if (screenId == 51) {
            Main.dialogLines = Main.wrapText(getString(15), PanelLayout.textWidth, 0);
        } else if (screenId == 37 && TextRenderer.pendingText != null && focusIndex > 2) {
            Main.dialogLines = wrapText(TextRenderer.pendingText, PanelLayout.textWidth, 0);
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

    public static final boolean handleKey2(int key) {
        // Key 8 uses slot 5 and key -8 uses slot 4 when those hold an action. Otherwise the
        // negated key code is tried as an action id.
        if ((key == 8) && trySelectKey(5)) {
            return true;
        }
        if ((key == -8) && trySelectKey(4)) {
            return true;
        }
        if (performAction(-key)) {
            return true;
        }
        return false;
    }

    public static final void setPendingAction(int actionId) {
        pendingAction = actionId;
    }

    public static final boolean hasPendingAction() {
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
                saveOptionIndex(optionIndex);
            }
        }
        if (handlerB == null || handlerB.getActionId() != actionId) {
            int oldState = Main.screenId;
            // low byte: condition, second byte: action, upper bits: target screen
            int action = lookupActionCode(actionId);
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
            handlerB.activate();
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
                instance.doAction1();
                break;
            case 2:
                instance.doAction2();
                break;
            case 3:
                instance.doAction3();
                break;
            case 4:
                instance.doAction4();
                break;
            case 5:
                instance.doAction5();
                break;
            case 6:
                instance.doAction6();
                break;
            case 7:
                break;
            case 8:
                instance.doAction8();
                break;
            case 9:
                instance.doAction9();
                break;
            case 10:
                instance.doAction10();
                break;
            case 11:
                instance.doAction11();
                break;
            case 12:
                instance.doAction12();
                break;
            case 13:
                instance.doAction13();
                break;
            case 14:
                instance.doAction14();
                break;
            case 15:
                instance.doAction15();
                break;
            case 16:
                instance.doAction16();
                break;
            case 17:
                instance.doAction17();
                break;
            case 18:
                instance.doAction18();
                break;
            case 19:
                instance.doAction19();
                break;
            case 20:
                instance.doAction20();
                break;
            case 21:
                instance.doAction21();
                break;
            case 22:
                instance.doAction22();
                break;
            case 23:
                instance.doAction23();
                break;
            case 24:
                instance.doAction24();
                break;
            case 25:
                instance.doAction25();
                break;
            case 26:
                instance.doAction26();
                break;
            case 27:
                instance.doAction27();
                break;
            case 28:
                instance.doAction28();
                break;
            case 29:
                instance.doAction29();
                break;
            case 30:
                instance.doAction30();
                break;
            case 31:
                instance.doAction31();
                break;
            case 32:
                instance.doAction32();
                break;
            case 33:
                break;
            case 34:
                break;
            case 35:
                instance.doAction35();
                break;
            case 36:
                instance.doAction36();
                break;
            case 37:
                instance.doAction37();
                break;
        }
    }

    private static final void handleSecondary(int secondaryAction) {
        // 255 in the secondary byte means there is no secondary action.
        if (secondaryAction != 255) {
            applySecondary(secondaryAction);
        }
    }

    private static final void runCurrentAction() {
        // The screen's current value indexes labelIndexes, which selects the action to run.
        int index = currentValues[screenId];
        performAction(labelIndexes[index]);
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
        // Screen 0 is set before the app is destroyed so that refreshState ignores later calls.
        screenId = 0;
        clearSlots();
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    private static final void dispatchDeferred(int screenId) {
        int index = tileAt(2, screenId - 52, 0);
        // The scan stops only at an entry whose condition holds, so each run in table 3 must end
        // with one, such as condition 0, which always passes.
        while (true) {
            int actionData;
            if (checkCondition((actionData = tileAt(3, index, 0)) & 0xff)) {
                dispatchAction(actionData >> 8 & 0xff);
                runEffect((actionData >>> 16));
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
                flag = instance.testCondition1();
                break;

            case 2:
                flag = instance.testCondition2();
                break;

            case 3:
                flag = instance.testCondition3();
                break;

            case 4:
                flag = instance.testCondition4();
                break;

            case 5:
                flag = instance.testCondition5();
                break;

            case 6:
                flag = instance.testCondition6();
                break;

            case 7:
                flag = instance.testCondition7();
                break;

            case 8:
                flag = instance.testCondition8();
                break;

            case 9:
                flag = instance.testCondition9();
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
        pendingC = false;
        // The transition request is taken over for this paint only and cleared after it. Requests
        // made while drawing carry over through pendingB.
        pendingTransition = pendingB;
        pendingB = false;

        instance.beginPaint(g);

        switch (screenId) {
            case 1:
                instance.drawScreen1();
                break;
            case 2:
                instance.drawScreen2();
                break;
            case 3:
                instance.drawScreen3();
                break;
            case 4:
                instance.drawScreen4();
                break;
            case 5:
                instance.drawScreen5();
                break;


            case 7:
                instance.drawScreen7();
                break;
            case 8:
                instance.drawScreen8();
                break;
            case 9:
                instance.drawScreen9();
                break;
            case 10:
                instance.drawScreen10();
                break;
            case 11:
                instance.drawScreen11();
                break;
            case 12:
                instance.drawScreen12();
                break;
            case 13:
                instance.drawScreen13();
                break;
            case 14:
                instance.drawScreen14();
                break;
            case 15:
                instance.drawScreen15();
                break;
            case 16:
                instance.drawScreen16();
                break;
            case 17:
                instance.drawScreen17();
                break;
            case 18:
                instance.drawScreen18();
                break;
            case 19:
                instance.drawScreen19();
                break;
            case 20:
                instance.drawScreen20();
                break;
            case 21:
                instance.drawScreen21();
                break;


            case 23:
                instance.drawScreen23();
                break;
            case 24:
                instance.drawScreen24();
                break;
            case 25:
                instance.drawScreen25();
                break;
            case 26:
                instance.drawScreen26();
                break;


            case 28:
                instance.drawScreen28();
                break;
            case 29:
                instance.drawScreen29();
                break;
            case 30:
                instance.drawScreen30();
                break;
            case 31:
                instance.drawScreen31();
                break;
            case 32:
                instance.drawScreen32();
                break;
            case 33:
                instance.drawScreen33();
                break;
            case 34:
                instance.drawScreen34();
                break;

            case 35:
                instance.drawScreen35();
                break;
            case 36:
                instance.drawScreen36();
                break;
            case 37:
                instance.drawScreen37();
                break;
            case 38:
                instance.drawScreen38();
                break;
            case 39:
                instance.drawScreen39();
                break;
            case 40:
                instance.drawScreen40();
                break;
            case 41:
                instance.drawScreen41();
                break;
            case 42:
                instance.drawScreen42();
                break;
            case 43:
                instance.drawScreen43();
                break;
            case 44:
                instance.drawScreen44();
                break;
            case 45:
                instance.drawScreen45();
                break;
            case 46:
                instance.drawScreen46();
                break;
            case 47:
                instance.drawScreen47();
                break;
            case 48:
                instance.drawScreen48();
                break;
            case 49:
                instance.drawScreen49();
                break;
            case 50:
                instance.drawScreen50();
                break;
            case 51:
                if (hasNotice()) {
                    showMessage(getString(0));
                }
                drawPanel(PanelLayout.panelArea, readImageData(true));
                paintMessage();
                break;

            case 52:
                instance.drawScreen52();
                break;
            case 58:
                paintMessage();
                break;
        }

        instance.endPaint();

        pendingTransition = false;
        wasPaintedThisTick = true;
    }

    public static final void updateTimers() {
        assets.updateElapsed();
    }

    public static final void updateState() {
        // This repeats on every tick while the deadline has passed, not just once.
        if (frameStamp >= deadline) {
            performAction(33);
        }
        int actions;
        dispatchAction((actions = tileAt(0, screenId, 0)) & 0xff);
        // The once-only action and the secondary code wait for the first paint of the screen.
        // flagF and flagG, reset in enterState, keep each from repeating.
        if (wasPaintedThisTick) {
            if (!flagF) {
                flagF = true;
                dispatchAction(actions >>> 24);
            }
            if (!flagG) {
                flagG = true;
                handleSecondary(tileAt(0, screenId, 1) >> 8 & 0xff);
            }
        }

        if (handlerB != null) {
            handlerB.update();
            clearPressedKeys();
            refreshSoftKeys();
        }
    }

    private static void refreshSoftKeys() {
        if (handlerB != null) {
            int actionId = handlerB.getActionId();
            // Slots are rebuilt only when the handler's action id changes. -128 means no handler
            // action, so the normal slots return.
            if (lastMenuId != actionId) {
                clearSlotsOf(slotList[0]);
                clearSlotsOf(slotList[5]);
                if (actionId != -128) {
                    lastMenuId = actionId;
                    addSlot(actionId);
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
            if (!canRefreshSlots()) {
                return;
            }
            clearSlots();
            rebuildSlots();
            markDirty(true);
        }
    }

    private static final void enterState() {
        flagF = false;
        wasPaintedThisTick = false;
        flagG = false;
        if (screenId < 52) {
            dispatchAction(tileAt(0, screenId, 0) >> 16 & 0xff);

            int slotId;
            if ((slotId = tileAt(0, screenId, 2) & 0xff) == 1) {
                handlerB = loadSprite();
            } else if (slotId == 2) {
                optionCount = getOptionCount();
                optionIndex = getOptionIndex();
                // A stored index past the end is clamped to the last option and saved back.
                if (optionIndex >= optionCount) {
                    optionIndex = optionCount - 1;
                    saveOptionIndex(optionIndex);
                }
            }
        }
        rebuildSlots();
        resetTimers();
    }

    private static final void exitState() {
        // Table 0 packs one action per byte: byte 0 runs every tick, byte 1 on exit, byte 2 on
        // entry, and byte 3 once after the first paint.
        int actions = tileAt(0, screenId, 0);
        // If the screen was never painted, its once-only action runs here, so it fires exactly
        // once per visit either way.
        if (!flagF) {
            dispatchAction(actions >>> 24);
            flagF = true;
        }
        dispatchAction(actions >> 8 & 0xff);
        if (handlerB != null) {
            handlerB.dispose();
        }
        handlerB = null;
        optionCount = 0;
        optionIndex = 0;
        clearSlots();
        resetKeyTimes();
    }

    private static final int findSlot(int actionId) {
        // The key packs the screen into the low 16 bits and the action above them; screen 3 with
        // action 35 gives 0x230003. The first matching entry wins.
        int searchKey = screenId | actionId << 16;
        int numEntries = getFrameCount(4);
        for (int i = 0; i < numEntries; i++) {
            if (tileAt(4, i, 0) == searchKey) {
                return i;
            }
        }
        return -1;
    }

    private static final int lookupActionCode(int actionId) {
        int slotNumber;
        if ((slotNumber = findSlot(actionId)) == -1) {
            return 0;
        }
        return tileAt(4, slotNumber, 1);
    }

    public static final void initDefaults(GameCanvas displayable) {
        clearSlots();

        bitmasks[6] = 0L;
        bitmasks[1] = 4354212112L;

        bitmasks[18] = 0x40L;
        bitmasks[19] = 0x40L;
        bitmasks[20] = 0x40L;
        bitmasks[21] = 0x40L;

        bitmasks[31] = 0x50L;
        bitmasks[32] = 0x50L;

        bitmasks[33] = 0;
        bitmasks[34] = 0x28000L;
        bitmasks[35] = 0L;
        bitmasks[36] = 0L;
        bitmasks[37] = 0x28000L;

        bitmasks[13] = 0x3000L;
        bitmasks[3] = 2298478672L;
        bitmasks[12] = 0x3000L;

        bitmasks[38] = 0;
        bitmasks[39] = 0;
        bitmasks[40] = 0L;
        bitmasks[41] = 0x8001L;
        bitmasks[42] = 1L;
        bitmasks[43] = 0;
        bitmasks[44] = 0;
        bitmasks[45] = 1L;
        bitmasks[46] = 1L;
        bitmasks[47] = 0;
        bitmasks[48] = 0;
        bitmasks[49] = 0;
        bitmasks[50] = 0xCL;
        bitmasks[51] = 0xCL;

        bitmasks[22] = 0L;
        bitmasks[23] = 0L;
        bitmasks[24] = 0L;
        bitmasks[25] = 0xCL;
        bitmasks[26] = 0L;
        bitmasks[27] = 0L;

        bitmasks[8] = 0x50L;
        bitmasks[9] = 0L;
        bitmasks[10] = 0x40L;
        bitmasks[11] = 0x1000L;

        bitmasks[14] = 0L;
        bitmasks[15] = 0x40L;
        bitmasks[16] = 0L;
        bitmasks[17] = 0x40L;

        bitmasks[2] = 9261023312L;
        bitmasks[4] = 0xCL;
        bitmasks[5] = 0L;
        bitmasks[7] = 0L;

        bitmasks[28] = 0xCL;
        bitmasks[29] = 0L;
        bitmasks[30] = 0L;

        bitmasks[52] = 9L;

        bitmasks[58] = 0x40L;

        // Every default table is filled before the first screen is entered.
        changeScreen(6, false);
    }
}
