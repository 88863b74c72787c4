import static org.junit.Assert.assertEquals;

/**
 * Drives the real MIDlet in MicroEmulator without a window, as a player would: keys go through
 * GameCanvas. Each test class runs in a JVM of its own (surefire reuseForks=false), so the
 * static game state and the in-memory record stores start fresh there.
 */
final class Game {
    // MIDP key codes of MicroEmulator's default device
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static boolean started;
    /** When play() last saw a note leave the field, in System.currentTimeMillis() time. */
    /** When play() saw the level's notes all played (the level finished); 0 before. */
    static long levelDone;

    static void start() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
        }
    }

    /**
     * Starts the game and answers the language list (English) and the sound question (yes); once
     * started, goes back to the main menu instead.
     */
    static void toMainMenu() throws InterruptedException {
        if (started) {
            for (int i = 0; i < 4 && Main.screenId != 1; i++) {
                press(RIGHT_SOFT);
                Thread.sleep(1500);
            }
            waitForScreen(1, 5000);
            return;
        }
        start();
        waitForScreen(52, 20000);
        press(FIRE);
        waitForScreen(28, 5000);
        press(LEFT_SOFT);
        waitForScreen(1, 10000);
    }

    static void waitForScreen(int screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (Main.screenId != screen && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("screen", screen, Main.screenId);
    }

    static void press(int key) throws InterruptedException {
        Main.canvas.keyPressed(key);
        Thread.sleep(100);
        Main.canvas.keyReleased(key);
        Thread.sleep(100);
    }

    /** Moves the focus of the current list down (it wraps) to item index. */
    static void focus(int index) throws InterruptedException {
        while (Main.getSelection() != index) {
            press(DOWN);
        }
    }

    /** Moves the focus to item index, then selects it with fire. */
    static void choose(int index) throws InterruptedException {
        focus(index);
        press(FIRE);
    }

    /** From the main menu: Play, the mode, the difficulty; returns once the level is in play. */
    static void startLevel(int mode, int difficulty) throws InterruptedException {
        choose(0);
        waitForScreen(31, 5000);
        choose(mode);
        waitForScreen(32, 5000);
        choose(difficulty);
        waitForScreen(12, 20000);
        waitForScreen(13, 10000);
    }

    /** Leaves the level through the pause menu's "Quit game" and its question. */
    static void quitLevel() throws InterruptedException {
        if (Main.screenId != 3) {
            press(RIGHT_SOFT);
            waitForScreen(3, 2000);
        }
        choose(2);
        waitForScreen(25, 2000);
        press(LEFT_SOFT);
        waitForScreen(1, 10000);
    }

    /**
     * Plays as a player watching the screen would, until the ratings add up to at least the given
     * sum: mode 0 chooses the lane of the next note, mode 1 presses as a note reaches the markers,
     * mode 2 answers an open cue, mode 3 repeats the shown lane on the half beat.
     */
    static void play(int ratings) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        levelDone = 0;
        while (Main.ratingSum < ratings && Main.screenId == 13 && System.currentTimeMillis() < end) {
            if (Main.levelEnding && levelDone == 0) {
                levelDone = System.currentTimeMillis();
            }
            int lane = -1;
            for (int i = 0; i < 8; i++) {
                int note = Main.noteSlotLanes[i];
                if (Main.gameMode == 0 && note != -1 && (lane == -1 || Main.notePositions[i] > Main.notePositions[lane])) {
                    lane = i;
                } else if (Main.gameMode == 1 && note != -1 && Main.notePositions[i] - Layout.baseOffset <= 6) {
                    lane = note;
                } else if (Main.gameMode == 2 && i < 4 && Main.holdOpenTimes[i] >= 0) {
                    lane = i;
                }
            }
            if (Main.gameMode == 0) {
                lane = lane == -1 || Main.noteSlotLanes[lane] == Main.pressedLane ? -1 : Main.noteSlotLanes[lane];
            } else if (Main.gameMode == 3 && Main.phase == 3
                    && (!Main.hasPrevPick || Main.currentTime() >= Main.nextDeadline - 40)) {
                lane = Main.nextLane;
            }
            if (lane >= 0 && lane < 4) {
                press((Main.gameMode == 1 ? "2580" : "4679").charAt(lane));
            } else {
                Thread.sleep(5);
            }
        }
    }

    /** Types keys given as characters: '*', '#' and digits (cheat codes are "*1331#" etc.). */
    static void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** The list's item texts, in order. */
    static String items() {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < Main.getItemCount(); i++) {
            s.append(i == 0 ? "" : "|").append(Main.getItemText(i));
        }
        return s.toString();
    }
}
