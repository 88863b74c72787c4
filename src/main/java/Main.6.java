import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {
  public static int frameCount;
  private static int[] stack = new int[72];
  private static int unusedA;
  public static final byte animationData[];
  public static int cursor;
  private static boolean hasSound;
  private static boolean gameOver;
  private static boolean alive;
  private static boolean isTimingStarted;
  private static byte[] dataBlock;
  private static int idleTimer;
  private static boolean active2;
  private static int lapsed;
  private static boolean active;
  private static int numberBuffer;
  private static int lastKeyCode;
  private static int phaseC;
  private static int phaseD;
  private static int lastFrameCounter;
  public static int keyState;
  private static int scoreA;
  private static int scoreB;
  public static boolean loadStarted;
  private static boolean exitRequested;
  public static int screenId;
  private static int pendingA;
  private static int itemCount;
  private static int baseTime;
  private static int deadline;
  private static int frameStamp;
  private static boolean ready;
  private static boolean stopped;
  private static boolean transitioning;
  private static int lastKey;
  private static int lastKeyPrev;
  private static boolean enterDone;
  private static boolean secondaryDone;
  public static int difficulty;
  public static int screenMode;
  public static int lives;
  public static int buttonFlags;
  public static boolean beatVisible;
  public static int lastStage2;
  public static byte[][] levelMaps;
  public static int[] levelSizes;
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
  public static int[] getMenuCount;
  public static int[] fadeOut;
  public static int[] addScore;
  public static int lastFrameTime;
  public static int frameStart;
  public static int offsetX;
  public static int offsetY;
  public static boolean pauseOnLoss;
  public static int tempo;
  public static int nextBeat;
  public static int fadeLevel;
  public static int bonus;
  public static int barWidth;
  public static int barHeight;
  public static int hearts;
  public static int maxHealth;
  public static int heat;
  public static int brightness;
  public static int health;
  public static String[] messages;
  public static int[] messageTimers;
  public static int bannerX;
  public static int bannerY;
  public static int comboCount;
  public static int multiplier;
  public static int ammoB;
  public static boolean isAnimating;
  public static boolean actionPending;
  public static int focusIndex;
  public static int roundTimer;
  public static int frameCounter;
  public static int pauseGame;
  public static int cursorEnd;
  public static int backupStage;
  public static int endDeadline;
  public static int checkPause;
  public static int[] laneTimers;
  public static int comboCount2;
  public static int comboLimit;
  public static int resetProgress;
  public static boolean selectionMade;
  public static int bonusCount;
  public static int endStage;
  public static int streak;
  public static int bestStreak;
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
  public static int tapTime;
  public static int lastStage;
  public static int lastWorld;
  public static int dataPos;
  public static boolean keysEnabled;
  public static int menuState;
  public static int lastOffset;
  private static String cachedLevelText;
  public static int gridW;
  public static int gridH;
  public static int gridX;
  public static int selectedItem;
  public static boolean exitFlag;
  public static int barCount;
  public static int statusX;
  public static int statusY;
  public static int statusWidth;
  public static int statusHeight;
  public static int statusColor;
  public static int statusValue;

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
      setSpriteFrame(pressedLane, 512, 256);
    } else {
      setSpriteFrame(4, 256, 256);
    }
  }

  public static final void updateHighlight() {
    highlightLane();
    updateLanes();
  }

  public static final void layoutBars(int scale) {
    // With the default brightness of 128 this adds 16; scale is a fraction over 256.
    int span = maxHealth / 4 + brightness / 8;
    barWidth = computeColor(153, (9 + span) * scale / 256, 56);
    barHeight = computeColor(177, (0 + span) * scale / 256, 54);
  }

  public static final void setHoverLane(int lane) {
    // Pressing the same lane again keeps the earlier timestamp, so it does not refresh the timing.
    if (pressedLane != lane) {
      pressedLane = lane;
      pressedTime = currentTime();
    }
  }

  public static final void updateLanes() {
    int hits = 0;
    int now = currentTime();
    for (int lane = 0; lane < 8; lane++) {
      if (getMenuCount[lane] != -1) {
        int before = addScore[lane];
        // fadeOut is a 1/256 speed factor; 256 advances the note one unit per millisecond.
        addScore[lane] += (now - lastFrameTime) * fadeOut[lane] / 256;
        // A note crossing zero is graded by how recently its lane was pressed.
        if (before < 0 && addScore[lane] >= 0) {
          if (pressedLane == getMenuCount[lane]) {
            // pressedTime is never later than now, so getRank always receives zero or a negative
            // lag.
            int rank = getRank(pressedTime - now);
            applyInput(lane, getMenuCount[lane], rank, true);
          } else if (hoverLane == getMenuCount[lane]) {
            applyInput(lane, getMenuCount[lane], 2, true);
          } else if (prevHoverLane == getMenuCount[lane]) {
            applyInput(lane, getMenuCount[lane], 1, true);
          }
        } else if (addScore[lane] > 0) {
          applyInput(lane, getMenuCount[lane], 0, true);
        } else {
          // Counts notes still on their way in; the round can end only once none are left.
          hits++;
        }
      }
    }
    if (hits == 0 && actionPending && endDeadline <= 0) {
      triggerEnd(true);
    }
    // A press keeps counting for two more frames after it is made, with rank 2 and then rank 1.
    prevHoverLane = hoverLane;
    hoverLane = pressedLane;
  }

  public static final void spawnLane(int value) {
    for (int lane = 0; lane < 8; lane++) {
      // Uses the first of the 8 free slots; if all are busy, the note is dropped.
      if (getMenuCount[lane] == -1) {
        getMenuCount[lane] = value;
        fadeOut[lane] = 256;
        // With fadeOut at 256 this is -tempo * 9 / 8, so at tempo 800 the note starts at -900 and
        // reaches zero after about 900 ms.
        addScore[lane] = -tempo * fadeOut[lane] * 9 / 2048;
        return;
      }
    }
  }

  public static final void handleSpawn() {
    if (isAnimating || actionPending) {
      return;
    }
    int lane;
    // -1 ends the sequence; only codes 0..3 spawn a note, and other codes are ignored.
    if ((lane = pickLane()) == -1) {
      triggerEnd(false);
    }
    if (lane >= 0 && lane < 4) {
      endStage += 3;
      spawnLane(lane);
    }
  }

  public static final void setSlowTempo() {
    tempo = 900;
  }

  public static final void idleFlash() {
    if (!isAnimating2()) {
      setSpriteFrame(4, 192, 128);
    }
  }

  public static final void refreshIdle() {
    updateTimers2();
    idleFlash();
  }

  public static final void layoutBarsB(int scale) {
    int span = maxHealth / 4 + brightness / 8;
    barWidth = computeColor(243, (16 + span) * scale / 256, 208);
    barHeight = computeColor(251, (35 + span) * scale / 256, 79);
  }

  private static final int laneGrade(int time) {
    int diff;
    int grade;
    // Thresholds per difficulty must ascend; anything below baseOffset has already been removed as
    // a miss in updateTimers2.
    if ((diff = time - layout.baseOffset) <= hitRanges[difficulty][0]) {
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
    setSpriteFrame(lane, 256, 192);
    // Only the first gradable note in the lane is consumed per press.
    for (int slot = 0; slot < 8; slot++) {
      int grade;
      if (getMenuCount[slot] == lane) {
        if ((grade = laneGrade(addScore[slot])) > 0) {
          applyInput(slot, lane, grade, true);
          return;
        }
      }
    }
    // A press with no gradable note adds to endStage only when more than half a beat has passed
    // since cellStartX.
    if (currentTime() - cellStartX[lane] > tempo / 2) {
      endStage += 3;
    }
  }

  public static final void updateTimers2() {
    int hits = 0;
    for (int slot = 0; slot < 8; slot++) {
      if (getMenuCount[slot] != -1) {
        // Notes scroll a fixed step per tick, not per elapsed time, and difficulty 0 still adds 1.
        addScore[slot] -= layout.scrollStep + (difficulty == 0 ? 1 : difficulty);
        if (addScore[slot] < layout.baseOffset) {
          applyInput(slot, getMenuCount[slot], 0, true);
        } else {
          hits++;
        }
      }
    }
    if (hits == 0 && actionPending && endDeadline <= 0) {
      triggerEnd(true);
      return;
    }
    if (health <= 0) {
      setPendingAction(37);
    }
  }

  public static final void spawnFromInput() {
    if (isAnimating || actionPending) {
      return;
    }
    int lane;
    if ((lane = pickLane()) == -1) {
      triggerEnd(false);
    }
    if (lane >= 0 && lane < 4) {
      // endStage grows even when no slot is free and the note is then dropped.
      endStage += 3;
      for (int slot = 0; slot < 8; slot++) {
        if (getMenuCount[slot] == -1) {
          getMenuCount[slot] = lane;
          // Notes in this mode start at layout.width and count down toward baseOffset.
          addScore[slot] = layout.width;
          return;
        }
      }
    }
  }

  public static final void initBoard() {
    peakY = -1000;
    tempo = 1200;
    for (int lane = 0; lane < 4; lane++) {
      // -1000 marks a lane with no open hold; the checks test for >= 0.
      cooldowns[lane] = -1000;
    }
    maxAge = limit(tempo - 100, tileAt(10, 6 + difficulty, 0) + layout.unitW * layout.unitH / 256);
  }

  public static final void checkTimeout() {
    if (currentTime() > peakY + 400) {
      setSpriteFrame(4, 192, 192);
    }
    expireHits();
  }

  public static final void layoutBarsC(int scale) {
    int span = maxHealth / 4 + brightness / 8;
    barWidth = computeColor(18, (0 + span) * scale / 256, 191);
    barHeight = computeColor(13, (18 + span) * scale / 256, 226);
  }

  public static final void expireHits() {
    int now = currentTime();
    for (int lane = 0; lane < 4; lane++) {
      // A hold left open for maxAge or longer closes as a miss.
      if (cooldowns[lane] >= 0 && now - cooldowns[lane] >= maxAge) {
        applyInput(-1, lane, 0, true);
        cooldowns[lane] = -1000;
      }
    }
  }

  public static final void onLaneRelease(int lane) {
    setSpriteFrame(lane, 192, 192);
    peakY = currentTime();
    // A key-down closes the lane's open hold and grades its length after subtracting the unitW *
    // unitH / 256 offset.
    if (cooldowns[lane] >= 0) {
      applyInput(-1, lane, getRank(peakY - cooldowns[lane] - layout.unitW * layout.unitH / 256), true);
      cooldowns[lane] = -1000;
      return;
    }
    if (peakY - cellStartX[lane] > tempo / 2) {
      endStage += 3;
      applyInput(-1, lane, 0, true);
      cooldowns[lane] = -1000;
    }
  }

  public static final void handleTap() {
    if (isAnimating || actionPending) {
      return;
    }
    int lane;
    if ((lane = pickLane()) >= 0 && lane < 4) {
      endStage += 3;
      // Opening a hold over one already open first closes the old one as a miss.
      if (cooldowns[lane] >= 0) {
        applyInput(-1, lane, 0, true);
      }
      cooldowns[lane] = currentTime();
      cellStartX[lane] = -1000;
      return;
    }
    // Unlike the other modes, -1 here ends the round with true.
    if (lane == -1) {
      triggerEnd(true);
    }
  }

  public static final void resetRound() {
    tempo = 800;
    isSoundEnabled = false;
    backupStage = 5;
    holdTime = tileAt(10, screenMode * 3 + difficulty, 0);
    for (int lane = 0; lane < 4; lane++) {
      holdLane[lane] = -1;
    }
    lastChosen = -1;
    resetCombo();
  }

  public static final void resetCombo() {
    phase = 0;
    nextLane = -1;
    nextDeadline = 0;
    hasPrevPick = false;
    startTime = currentTime();
  }

  public static final void chooseHighlight() {
    if (lastChosen != -1 && phase != 2 && cellTimes[lastChosen] > 1000 - tempo / 2) {
      setSpriteFrame(lastChosen, 256, 256);
    } else {
      setSpriteFrame(4, 256, 32);
    }
  }

  public static final void scanFalling() {
    int elapsed = currentTime() - lastFrameTime;
    for (int lane = 0; lane < 4; lane++) {
      // updateFades has already subtracted this frame's time, so adding elapsed back checks
      // whether the countdown passed 750 during this frame.
      if (cellTimes[lane] <= 750 && cellTimes[lane] + elapsed > 750 && activeFlags[lane] != 0) {
        holdLane[lane] = randomUpTo(8);
      }
    }
  }

  public static final void tickPlay() {
    chooseHighlight();
    scanFalling();
    if (isAnimating || actionPending) {
      return;
    }
    // In the answer phase, waiting holdTime past nextDeadline without a correct key ends the
    // attempt.
    if (phase == 3 && nextDeadline != 0 && currentTime() - nextDeadline >= holdTime) {
      lastChosen = -1;
      releaseLane(nextLane);
    }
  }

  public static final void layoutBarsD(int scale) {
    int span = maxHealth / 4 + brightness / 8;
    barWidth = computeColor(67, (5 + span) * scale / 256, 93);
    barHeight = computeColor(118, (6 + span) * scale / 256, 45);
  }

  public static final void releaseLane(int lane) {
    applyInput(-1, lane, 0, true);
    setScreenMode(0);
    // isSoundEnabled marks the round opened by a -1 code: a mistake ends it after 2500 ms instead
    // of restarting the sequence.
    if (isSoundEnabled) {
      if (!isAnimating) {
        actionPending = true;
        endDeadline = currentTime() + 2500;
      }
    } else {
      setHeldKey(1);
      resetCombo();
    }
  }

  public static final void handleLaneKey(int lane) {
    if (isAnimating || actionPending) {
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
          rank = getRank(toSeconds(now - nextDeadline) - layout.unitW / 4);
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
        if (nextLane == -1 && !isAnimating) {
          triggerEnd(true);
        } else if (nextLane == 4) {
          resetCombo();
        }
        return;
      }
      releaseLane(lane);
    }
  }

  private static final void setNextLane(int lane) {
    // -1 or 4 starts the answer phase and allows six beats before the first key is due.
    if (lane == -1 || lane == 4) {
      isSoundEnabled = lane == -1;
      phase = 3;
      startTime = currentTime();
      setHeldKey(0);
      nextLane = pickLane();
      nextDeadline = currentTime() + tempo * 6;
      return;
    }
    if (lane >= 0 && lane < 4) {
      endStage += 3;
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
        setCursorSlot(0);
        setCursorSlot(1);
      } while ((lane = pickLane()) == 4);
      phase = 2;
      startTime = currentTime();
      setNextLane(lane);
    }
  }

  public static final void stepState() {
    if (isAnimating || actionPending) {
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
        setCursorSlot(1);
        setNextLane(pickLane());
        break;
    }
  }

  // Reads a big-endian 16-bit value from the loaded data.
  public static final int readShort() {
    int high, result;
    // Bytes are signed, so each is masked before combining to stop sign extension; dataPos
    // advances by two, and bytes 0x01, 0xF4 give 500.
    return result = (high = animationData[dataPos++] << 8 & 0x0000FF00) | animationData[dataPos++] & 0x000000FF;
  }

  // Data layout: level count, each level's size in bits, then the packed level bitmaps.
  public static final void loadLevels() {
    loadLevelData("levels", screenMode * 3 + difficulty, false);
    // Reading restarts at offset 0 because the newly loaded block replaces animationData.
    dataPos = 0;
    lastStage2 = readShort();
    for (int index = 0; index < lastStage2; index++) {
      levelSizes[index] = readShort();
    }
    for (int index = 0; index < lastStage2; index++) {
      // Sizes are in bits and rounded up to whole bytes, so a 20-bit level takes 3 bytes and the
      // next level starts right after.
      int bytes = (levelSizes[index] + 7) / 8;
      for (int j = 0; j < bytes; j++) {
        levelMaps[index][j] = animationData[dataPos++];
      }
    }
    tapTime = screenMode;
    lastStage = difficulty;
    int width = layout.width - 0;
    int height = layout.height - 0 - 0;
    // Centres a 63-wide box horizontally; with width 176 the bounds are 56 and 119.
    itemLimits[0] = (width - 63) / 2;
    itemLimits[1] = (width + 63) / 2;
    itemLimits[2] = itemLimits[0];
    itemLimits[3] = itemLimits[1];
    // Centres a 73-tall box the same way vertically.
    hitCounts[0] = (height - 73) / 2;
    hitCounts[1] = hitCounts[0];
    hitCounts[2] = (height + 73) / 2;
    hitCounts[3] = hitCounts[2];
  }

  public static final void loadLevel() {
    initHits(screenMode);
    lastWorld = screenMode;
  }

  public static final void resetAll() {
    for (int lane = 0; lane < 4; lane++) {
      pressed[lane] = false;
      lastShotTime[lane] = -1000;
      cellTimes[lane] = 0;
      activeFlags[lane] = 0;
      cellStartX[lane] = -1000;
    }
    for (int slot = 0; slot < 1; slot++) {
      eventIds[slot] = -1;
    }
    for (int slot = 0; slot < 8; slot++) {
      getMenuCount[slot] = -1;
    }
    pauseOnLoss = true;
    tempo = 800;
    offsetX = 0;
    offsetY = 0;
    nextBeat = 0;
    fadeLevel = 64;
    bonus = 64;
    heat = 128;
    brightness = 128;
    for (int slot = 0; slot < 1; slot++) {
      messages[slot] = null;
    }
    bannerX = -1000;
    bannerY = -1000;
    comboCount = 0;
    ammoB = -1000;
    multiplier = 1;
    comboCount2 = 0;
    comboLimit = 256;
    isAnimating = false;
    actionPending = false;
    endDeadline = -1000;
    checkPause = -1000;
    roundTimer = 0;
    frameCounter = 0;
    pauseGame = 0;
    backupStage = 3;
    // levelSizes must be loaded by loadLevels before this runs.
    cursorEnd = levelSizes[focusIndex];
    bonusCount = 0;
    endStage = 0;
    streak = 0;
    bestStreak = 0;
    selectionMade = false;
    resetCounters();
    resetForMode();
    // Placed after resetForMode because the mode can change tempo; the first beat lands one tempo
    // before time 0.
    nextBeat = -tempo;
  }

  public static final void resetForMode() {
    switch (screenMode) {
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

  public static final void drawScene() {
    renderer.start();
  }

  public static final void flushScene() {
    renderer.pause();
  }

  public static final void finishScene() {
    renderer.reset();
  }

  public static final void setVolume(int scale) {
    // Maps scale 0..256 onto 0..90 before scaleValue.
    comboLimit = scaleValue(scale * 90 / 256, 256);
  }

  public static final void updateTimer() {
    frameStart = realTime();
    audio.updateElapsed();
    int elapsed;
    // When the audio update takes over 120 ms, offsetX absorbs the excess.
    if ((elapsed = realTime() - frameStart) > 120) {
      offsetX -= (elapsed - 120);
    }
  }

  public static final void tickBeat() {
    int elapsed;
    if ((elapsed = getFrameTime() - lives) >= tempo) {
      buttonFlags = limit(buttonFlags + 1, 3);
      // Moves lives forward by whole beats only, keeping the phase; elapsed 1900 at tempo 800 adds
      // 1600.
      lives += (elapsed / tempo * tempo);
    }
    // The beat shows for the first two thirds; at tempo 800 that is 533 ms.
    beatVisible = (elapsed % tempo < tempo * 2 / 3);
    // Action 36 fires once three beats have passed, in the hidden part of a beat.
    if (buttonFlags == 3 && !beatVisible) {
      setPendingAction(36);
    }
    updateTimer();
    updateBeat(false);
  }

  public static final void stepGood() {
    updateTimer();
    updateBeat(false);
    setSpriteFrame(5, 256, 96);
    recordFrameTime(realTime() - frameStart);
  }

  public static final void stepBad() {
    updateTimer();
    updateBeat(false);
    setSpriteFrame(6, 256, 96);
    recordFrameTime(realTime() - frameStart);
  }

  public static final void tickFrame() {
    comboLimit = 256;
    lastFrameTime = currentTime();
    renderer.updateElapsed();
    int elapsed;
    // Same catch-up as updateTimer, applied to the renderer and offsetY.
    if ((elapsed = currentTime() - lastFrameTime) > 120) {
      offsetY -= (elapsed - 120);
    }
    updateTimer();
    if (checkEnd()) {
      return;
    }
    if (checkWin()) {
      return;
    }
    decayScore();
    updateFades();
    updateBeat(true);
    recordFrameTime(currentTime() - lastFrameTime);
    switch (screenMode) {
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
    updateEvents();
    updateMessages();
  }

  public static final boolean checkEnd() {
    // Fires only on the frame where time reaches checkPause, not on every later frame.
    if (lastFrameTime < checkPause && currentTime() >= checkPause) {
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

  public static final void decayScore() {
    // Eases toward about hearts * 64; with hearts 4 it settles near 256.
    maxHealth = maxHealth * 7 / 8 + hearts * 8;
  }

  public static final void updateFades() {
    for (int lane = 0; lane < 4; lane++) {
      if (cellTimes[lane] != 0) {
        cellTimes[lane] = clampValue(0, cellTimes[lane] - currentTime() + lastFrameTime);
      }
    }
    // Two keypad layouts map the four lanes to different digit keys.
    if (keyState == 1) {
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

  public static final void updateKey(int lane, int keyCode) {
    boolean held;
    // 48 + keyCode is the digit key code ('0' is 48); triggerLane runs only on the press edge, not
    // while the key is held.
    if ((held = isKeyHeld(48 + keyCode)) && !pressed[lane]) {
      triggerLane(lane);
    }
    pressed[lane] = held;
  }

  public static final void triggerLane(int lane) {
    lastShotTime[lane] = currentTime();
    switch (screenMode) {
      case 0:
        setHoverLane(lane);
        return;
      case 1:
        onLaneHit(lane);
        return;
      case 2:
        onLaneRelease(lane);
        return;
      case 3:
        handleLaneKey(lane);
        break;
    }
  }

  public static final void dispatchMode() {
    switch (screenMode) {
      case 0:
        handleSpawn();
        return;
      case 1:
        spawnFromInput();
        return;
      case 2:
        handleTap();
        return;
      case 3:
       stepState();
      break;
    }
  }

  public static final void updateBeat(boolean dispatch) {
    int now;
    // pauseOnLoss makes the half-beat step fire once per beat, so modes dispatch on every half
    // beat.
    if ((now = realTime()) - nextBeat >= (tempo / 2) && !pauseOnLoss) {
      fadeLevel = 224;
      pauseOnLoss = true;
      if (dispatch) {
        dispatchMode();
      }
    } else if (now - nextBeat >= tempo) {
      nextBeat = clampValue(nextBeat + tempo, now - tempo / 4);
      fadeLevel = 256;
      pauseOnLoss = false;
      if (dispatch) {
        dispatchMode();
      }
    } else {
      // Between beats fadeLevel falls by half the time since frameStart, never below 64.
      fadeLevel = clampValue(64, fadeLevel - (now - frameStart) / 2);
    }
    bonus = fadeLevel;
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

  public static final void updateEvents() {
    for (int slot = 0; slot < 1; slot++) {
      if (eventIds[slot] != -1) {
        barValues[slot] += currentTime() - lastFrameTime;
        if (barValues[slot] >= 512) {
          eventIds[slot] = -1;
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
          actionPending = true;
          return;
        }
        break;
      case 4913:
        if(state == 13) {
          setPendingAction(38);
          isAnimating = true;
          return;
        }
        break;
      case 13107:
        // These special codes act only in state 13.
        if (state == 13) {
          focusIndex = lastStage2 - 1;
          setPendingAction(38);
          actionPending = true;
          return;
        }
        break;
      default:
        // Codes 4144..4153 select a level by their low digit.
        if (key >= 4144 && key <= 4153) {
          focusIndex = limit(key & 15, 9);
        }
    }
  }

  public final void initGame2() {
    resetAll();
    menuState = 2;
  }

  public final void startGame() {
    // menuState steps 2 to 3 to 4, from reset through running to ended.
    if(menuState < 2) {
      initGame2();
    }
    drawScene();
    menuState = 3;
  }

  public final void startRun() {
    selectionMade = true;
    resetProgress = getFrameTime();
    audio.start();
  }

  public final void setScaleFromRatio() {
    setVolume(getElapsedTime() * 256 / getTotalTime());
  }

  public final void beginBeatPhase() {
    beatVisible = true;
    buttonFlags = 0;
    lives = getFrameTime();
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

  public final void endGame() {
    flushScene();
    audio.pause();
    menuState = 4;
  }
}
