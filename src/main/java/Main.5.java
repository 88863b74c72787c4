import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {
    private static boolean paused;
    private static boolean started = false;
    private static boolean exiting;
    private static boolean repaintPending;
    private static boolean keysLocked;
    private static boolean resumed;
    public static Main instance;
    public static int displayWidth;
    /** Buffer filled by the last loaded resource. */
    public static final byte[] resourceData;
    public static int displayHeight;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static byte[][] resourceTables;
    private static byte[] sineTable;
    public static int savedDifficulty;
    public static int lastFrameTime;
    public static boolean fullRepaint;
    public static volatile int gameState;
    /** Bit mask of the commands each screen offers. */
    private static long[] screenCommands;
    private static int[] selectedCommands;
    private static final Stopwatch screenTimer;
    public static int screenId;
    /** Commands bound to the soft keys, -128 when free. */
    private static int[] softKeyCommands;
    /** Commands shown in the options list. */
    private static int[] menuCommands;
    private static int menuCommandCount;
    private static int screenStartTime;
    private static int screenTimeout;
    private static int focusedCommand;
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
    private static int speed;
    private static int baseSpeed;
    private static boolean reverse;
    public static int difficulty;
    public static boolean soundAsked;
    public static int songIndex;
    public static int songCount;
    public static int sectionCount;
    /** Notes packed as 4-bit values. */
    public static byte[][] noteData;
    public static int timeScale;
    public static Stopwatch gameClock;
    public static Stopwatch audioClock;
    public static int[] cellTimes;
    public static int[] cellRatings;
    public static int[] missTimes;
    public static int[] barValues;
    public static int[] eventArgs;
    public static int[] eventIds;
    public static int[] cellOffsets;
    public static int[] pendingNotes;
    public static int[] noteLanes;
    public static int[] noteTimes;
    public static int audioClockOffset;
    public static int gameClockOffset;
    public static int heatLevel;
    public static int heatDisplay;
    public static int heat;
    public static int health;
    public static String[] messages;
    public static int[] messageTimers;
    public static int badFlashTime;
    public static int perfectFlashTime;
    public static int score;
    public static int totalScore;
    public static int multiplier;
    public static int multiplierTime;
    public static boolean gameOver;
    public static boolean levelFinished;
    public static int sectionIndex;
    /** Read position in noteData, in bits. */
    public static int notePos;
    public static int noteTick;
    public static int restTick;
    public static int noteEnd;
    public static int restLength;
    public static int finishTime;
    public static int gameOverTime;
    public static int[] savedNotePos;
    public static int perfectStreak;
    public static int noteSpeed;
    public static int trackOffset;
    public static int hitCount;
    public static int missCount;
    public static int ratingSum;
    public static int noteCount;
    public static int bestCombo;
    public static int combo;
    public static int[] highScores;
    public static boolean[] completedSongs;
    public static boolean[][] unlockedLevels;
    public static char[] numberChars;
    public static StringBuffer textBuffer;
    public static int[] savedScores;
    private static final int[][] tableData;
    public static boolean hudVisible;
    public static boolean menuVisible;
    private static int selectedSong;
    private static int scrollOffset;

    private static final void rebuildCommands() {
        int command = 0;
        // Bit n of the screen mask stands for command n. A command is offered only while its
        // condition holds.
        for (long mask = screenCommands[screenId]; mask != 0L; mask >>= 1) {
            if (mask % 2L != 0L && isConditionMet(commandCondition(command) & 0xff)) {
                addCommand(command);
            }
            command++;
        }
        int selected;
        // Keeps the stored selection within the rebuilt menu; an empty menu leaves -1.
        if ((selected = selectedCommands[screenId]) > 0 && selected > menuCommandCount - 1) {
            selectedCommands[screenId] = menuCommandCount - 1;
        }
        focusedCommand = -128;
        updateSoftKeys();
    }

    public static final void addCommand(int command) {
        int slot;
        // Column 0 of table 1 gives the slot: 2 means the options list, and any other value
        // indexes softKeyCommands. There is no duplicate check, so adding a menu command twice
        // lists it twice.
        if ((slot = tableValue(1, command, 0)) == 2) {
            menuCommands[menuCommandCount++] = command;
            return;
        }
        softKeyCommands[slot] = command;
    }

    public static final void removeCommand(int command) {
        if (command == -128) {
            return;
        }
        int slot;
        if ((slot = tableValue(1, command, 0)) == 2) {
            for (int i = 0; i < menuCommandCount; i++) {
                if (menuCommands[i] == command) {
                    // Shifts the whole tail down and removes only the first match.
                    System.arraycopy(menuCommands, i + 1, menuCommands, i, menuCommands.length - (i + 1));
                    menuCommandCount--;
                    break;
                }
            }
            return;
        }
        softKeyCommands[slot] = -128;
    }

    private static final boolean commandsChanged() {
        int command = 0;
        // Walks the same mask as rebuildCommands and reports whether any command's condition and
        // hasCommand disagree.
        for (long mask = screenCommands[screenId]; mask != 0L; mask >>= 1) {
            if (mask % 2L != 0L) {
                if (isConditionMet(commandCondition(command) & 0xff)) {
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
        if ((slot = tableValue(1, command, 0)) == 2) {
            boolean found = false;
            for (int i = 0; i < menuCommandCount; i++) {
                if (menuCommands[i] == command) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return true;
            }
            return false;
        }
        if (softKeyCommands[slot] == command) {
            return true;
        }
        return false;
    }

    private static final void startScreenTimer() {
        screenTimer.start();
        screenStartTime = currentTime();
        if (isConditionMet(commandCondition(33) & 0xff)) {
            int timeout;
            // The upper 16 bits of column 1 give the timeout, and 0 means none. If condition 33
            // does not hold, screenTimeout stays as it was.
            if ((timeout = tableValue(0, screenId, 1) >>> 16) > 0) {
                screenTimeout = screenStartTime + timeout;
                return;
            }
            screenTimeout = Integer.MAX_VALUE;
        }
    }

    private static final void clearCommands() {
        menuCommandCount = 0;
        for (int i = 0; i < softKeyCommands.length; i++) {
            softKeyCommands[i] = -128;
        }
    }

    public static final boolean updateSelection(int i) {
        if (getOptionCount() == 0) {
            return false;
        }
        int oldValue;
        int value = oldValue = getOptionValue();
        switch (screenId) {
            case 1:
            case 2:
            case 3:
                value = moveIndex(getOptionValue(), getOptionCount(), true);
                break;
            default:
                break;
        }
        if (value != oldValue) {
            setOptionValue(value);
            return true;
        }
        return false;
    }

    public static final void drawLayer(int id, Graphics graphics, int var1, int var2, int var3, int var4, int var5) {
        switch (id) {
            case 1:
                instance.drawDisabledCell(graphics, var1, var2, var3, var4, var5);
                return;
            case 2:
                instance.drawEnabledCell(graphics, var1, var2, var3, var4, var5);
                return;
            case 3:
                instance.drawIconLeft(graphics, var1, var2, var3, var4, var5);
                return;
            case 4:
                instance.drawIconRight(graphics, var1, var2, var3, var4, var5);
                return;
            case 5:
                instance.drawSlider(graphics, var1, var2, var3, var4, var5);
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
                stepStartFrames[anim][step] = (byte) tableValue(11, set * 7 + anim, 1 + step * 2);
                stepEndFrames[anim][step] = (byte) tableValue(11, set * 7 + anim, 2 + step * 2);
            }
            loopingAnimations[anim] = tableValue(11, set * 7 + anim, 0) == 1;
        }
        loadResource("animations", set, false);
        // Resource layout: animation count, part count, one length per animation, one offset per
        // part, then for each animation and part, length * 3 frame bytes. The values are signed
        // bytes.
        int pos = 0;
        byte animationCount = resourceData[pos++];
        partCount = resourceData[pos++];
        for (int i = 0; i < animationCount; i++) {
            animationLengths[i] = resourceData[pos++];
        }
        for (int i = 0; i < partCount; i++) {
            partOffsets[i] = resourceData[pos++];
        }
        for (int i = 0; i < animationCount; i++) {
            byte[][] parts = animationFrames[i];
            int length = animationLengths[i] * 3;
            for (int part = 0; part < partCount; part++) {
                byte[] data = parts[part];
                for (int j = 0; j < length; j++) {
                    data[j] = resourceData[pos++];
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

    public static final void setAnimation(int pendingAnim, int speed, int baseSpeed) {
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

    public static final void advanceTime(int ticks) {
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
        setMuted(false);
        soundAsked = true;
    }

    public final void toggleMute() {
        setMuted(!readMuted());
        clearPressedKeys();
        markDirty(false);
    }

    public final void saveLevel() {
        savedDifficulty = difficulty;
    }

    public final void restoreLevel() {
        difficulty = savedDifficulty;
    }

    public final int getMenuSlots() {
        return 3;
    }

    public final String getLabel(int index) {
        return getString(89 + index);
    }

    public final void handleSoftKey() {
        if (softKeyAction(getPressedSoftKey()) != 0) {
            setMuted(!readMuted());
            clearPressedKeys();
            markDirty(false);
        }
    }

    /**
     * Three bytes: sound, difficulty, option. readSettings must use the same order.
     */
    public static final int writeSettings(byte[] bs, int i) {
        bs[i++] = (byte) getSoundSetting();
        bs[i++] = (byte) difficulty;
        bs[i++] = (byte) Settings.option;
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
        Settings.option = bs[i++];
        return i;
    }

    public static final int getGameTime() {
        // timeScale 256 is normal speed; 1000 ms elapsed at 128 reads as 500 plus the offset.
        return gameClock.elapsed * timeScale / 256 + gameClockOffset;
    }

    public static final int getAudioTime() {
        return audioClock.elapsed * timeScale / 256 + audioClockOffset;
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
        int span = 128 - lookupSin(128 - level);
        int value = offset * span * 2;
        int base = level * 65536 - offset * span * 256;
        // The three channels read the curve at phases 128, 85 and 170, about a third of 256 apart.
        // Each channel's sum lands in bits 16 to 23. Red is masked in place, green is shifted by 8
        // and blue by 16.
        return clamp(512 - 6 * lookupSin(128 - (position + 128 & 0xff)), 0, 256) * value + base & 0xff0000
                | clamp(512 - 6 * lookupSin(85 - position), 0, 256) * value + base >> 8 & 0xff00
                | clamp(512 - 6 * lookupSin(170 - position), 0, 256) * value + base >> 16;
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

    public static final void queueEvent(int slot, int points) {
        // There is one slot; a new event overwrites the old one.
        for (int i = 0; i < 1; i++) {
            if (eventIds[i] == -1) {
                barValues[i] = 0;
                eventArgs[i] = points;
                eventIds[i] = slot;
                return;
            }
        }
        barValues[0] = 0;
        eventArgs[0] = points;
        eventIds[0] = slot;
    }

    public static final void addPoints(int base) {
        if (base == 0) {
            return;
        }
        int points = multiplier * base;
        totalScore += points;
        score += points;
    }

    public static final void applyInput(int note, int cell, int rating, boolean showMessage) {
        // The streak resets before it is added to the rating, so only an unbroken run of perfects
        // (3) reaches table 8 rows above 3.
        if (rating != 3) {
            perfectStreak = 0;
        }
        cellTimes[cell] = 1000;
        cellRatings[cell] = rating + perfectStreak;
        if (note != -1) {
            pendingNotes[note] = -1;
        }
        // Points use the multiplier from before this hit changes it.
        int base = tableValue(8, rating + perfectStreak, 0);
        if (showMessage) {
            addMessage(getString(77 + rating));
        }
        if (base != 0) {
            queueEvent(cell, multiplier * base);
        }
        addPoints(base);
        switch (rating) {
            case 0:
                multiplier = 1;
                missTimes[cell] = getGameTime();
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
                    multiplierTime = getGameTime();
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
        if (gameOver) {
            return;
        }
        if (value == 0) {
            badFlashTime = getGameTime() + 180;
        }
        if (value == 256) {
            perfectFlashTime = getGameTime() + 180;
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
        if (gameOver) {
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
            if (!levelFinished) {
                gameOverTime = getGameTime() + 2000;
                gameOver = true;
                endGame();
                return;
            }
        } else if (health > 10) {
            health = 10;
        }
    }

    public static final void finishLevel(boolean delayed) {
        levelFinished = true;
        if (delayed) {
            finishTime = getGameTime() + 2500;
        }
        endGame();
    }

    public static final int gradeFor(int value) {
        // Returns 1 plus the highest column whose threshold is above value, or 0 if there is none.
        for (int i = 2; i >= 0; i--) {
            if (value < tableValue(10, songIndex * 3 + difficulty, i)) {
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
            note = noteData[sectionIndex][notePos / 8] >> 4;
        } else {
            note = noteData[sectionIndex][notePos / 8] & 0xf;
        }
        notePos += 4;
        // 4 marks a rest; the following calls repeat it.
        if (note == 4) {
            restTick = 1;
        }
        return note;
    }

    public static final int readNote() {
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
            note = readNote();
            // For song 3 a run of repeated rests counts once, as does the end marker unless a rest
            // run has just been counted. Other songs count notes 0 to 3.
            if (songIndex == 3) {
                if ((note == 4 || note == -1) && previous != note) {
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
        saveRecord("gamefile");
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
        // max(1, ...) avoids dividing by zero when there are no notes. Each note can add up to 3
        // to ratingSum, so percent can reach 300: ten perfect notes give 3000 / 10.
        int percent = ratingSum * 100 / max(1, noteCount);
        for (int stars = 5; stars > 0; stars--) {
            if (percent >= tableValue(12, songIndex, stars - 1)) {
                return stars;
            }
        }
        return 0;
    }

    public final void initGame() {
        sectionIndex = 0;
        score = 0;
        heatLevel = 1;
        heatDisplay = 64;
        health = 3;
        hitCount = 0;
        missCount = 0;
    }

    public final void playSong() {
        playMusic(1 + songIndex);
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
        if (score > highScores[songIndex]) {
            return true;
        }
        return false;
    }

    public final boolean isGameOver() {
        return gameOver;
    }

    public final boolean isSongFinished() {
        if (sectionIndex == sectionCount) {
            return true;
        }
        return false;
    }

    public final boolean isLastSection() {
        if (sectionIndex == sectionCount - 1) {
            return true;
        }
        return false;
    }

    public final void storeHighScore() {
        highScores[songIndex] = score;
    }

    public final String getResultText() {
        textBuffer.setLength(0);
        textBuffer.append(getString(58));
        textBuffer.append("|");
        textBuffer.append(getString(isNewHighScore() ? 60 : 59));
        int length = formatNumber(getString(84), true, score);
        replaceParam(textBuffer, 0, new String(numberChars, 32 - length, length));
        int bestLength = formatNumber(getString(84), true, highScores[songIndex]);
        replaceParam(textBuffer, 1, new String(numberChars, 32 - bestLength, bestLength));
        return textBuffer.toString();
    }

    /**
     * Writes the format into the end of numberChars, replacing each "{n}"
     * with the value padded to at least as many digits as the braces hold.
     *
     * @return the number of characters written
     */
    public static final int formatNumber(String format, boolean grouping, int value) {
        // Characters are written right to left, ending at index 31, so numberChars needs at least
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
                        numberChars[pos--] = (char) (48 + remaining % 10);
                        remaining /= 10;
                        // At least one digit is always written, so 0 gives "0".
                        more = !(++digits >= minDigits && remaining == 0);
                        String separator;
                        // A separator goes after each group of three digits when more digits
                        // follow: 1234567 becomes "1,234,567" if string 88 is ",". An empty string
                        // 88 turns grouping off.
                        if (digits % 3 == 0 && more && grouping && (separator = getString(88)).length() != 0) {
                            numberChars[pos--] = separator.charAt(0);
                        }
                    } while (more);
                    i--;
                } else {
                    numberChars[pos--] = previous;
                }
            } else {
                numberChars[pos--] = ch;
            }
        }
        return 32 - pos - 1;
    }
}
