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

    /** The list's item texts, in order. */
    static String items() {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < Main.getItemCount(); i++) {
            s.append(i == 0 ? "" : "|").append(Main.getItemText(i));
        }
        return s.toString();
    }
}
