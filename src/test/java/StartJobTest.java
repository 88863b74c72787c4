import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start job: the real MIDlet runs in MicroEmulator without a window, from the splash through
 * the loader, the language list and the sound question to the main menu.
 */
public class StartJobTest {

    static void startGame() {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
    }

    static void waitForScreen(int screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (Main.screenId != screen && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("screen", screen, Main.screenId);
    }

    static void press(int key) throws InterruptedException {
        Main.canvas.keyPressed(key);
        Thread.sleep(150);
        Main.canvas.keyReleased(key);
        Thread.sleep(150);
    }

    @Test
    public void startReachesTheMainMenuWithItsTexts() throws Exception {
        startGame();
        // Two splash images and the loader, then the language list (no language chosen yet).
        waitForScreen(52, 20000);
        press(-2);
        press(-1);
        press(-5);
        waitForScreen(28, 5000);
        // The sound question: the left soft key answers yes.
        press(-6);
        waitForScreen(1, 10000);
        assertTrue("music on", ImageLoader.active);
        assertEquals("English", "EN", TextRenderer.languages[TextRenderer.imageHeaders]);
        // Play, Options, Help, About, Exit (and "More games": without a JAD, GetMore-Enabled
        // counts as true).
        assertTrue(Main.getItemCount() >= 5);
        for (int i = 0; i < Main.getItemCount(); i++) {
            assertNotNull(Main.getItemText(i));
        }
        assertEquals(Main.getString(22 + 8), Main.getItemText(0));
        assertNotNull(Main.getLeftSoftLabel());
    }
}
