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
    static long lastNote;

    static void start() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
        }
    }

    /** Starts the game and answers the language list (English) and the sound question (yes). */
    static void toMainMenu() throws InterruptedException {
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

    /** Moves the focus of the current list to item index, then selects it with fire. */
    static void choose(int index) throws InterruptedException {
        while (Main.getSelection() != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Types keys given as characters: '*', '#' and digits (cheat codes are "*1331#" etc.). */
    static void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** From the main menu: Play, the first mode and the first difficulty, up to the play screen. */
    static void toPlay() throws InterruptedException {
        choose(0);
        waitForScreen(31, 5000);
        press(FIRE);
        waitForScreen(32, 5000);
        press(FIRE);
        waitForScreen(13, 20000);
    }

    /**
     * Plays mode 0 as a player who watches the notes: the lane key (4, 6, 7, 9) of a note in flight
     * is pressed once, just before it reaches its target. Plays while the play screen is shown and
     * the score is below the given one.
     */
    static void play(int untilScore) throws InterruptedException {
        boolean[] pressed = new boolean[8];
        while (Main.screenId == 13 && Main.score < untilScore) {
            int slot = -1;
            for (int i = 0; i < 8; i++) {
                if (Main.getMenuCount[i] == -1) {
                    if (pressed[i]) {
                        lastNote = System.currentTimeMillis();
                    }
                    pressed[i] = false;
                } else if (!pressed[i] && Main.addScore[i] < 0 && Main.addScore[i] >= -150) {
                    slot = i;
                }
            }
            if (slot == -1) {
                Thread.sleep(10);
            } else {
                pressed[slot] = true;
                press("4679".charAt(Main.getMenuCount[slot]));
            }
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
