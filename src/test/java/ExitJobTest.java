import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit: the question, "no" goes back, "yes" saves through the exit loader and ends the MIDlet. */
public class ExitJobTest {

    @Test
    public void exitAsksThenSavesAndEnds() throws Exception {
        Game.toMainMenu();
        Game.choose(5);
        Game.waitForScreen(4, 3000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(1, 3000);
        Game.choose(5);
        Game.waitForScreen(4, 3000);
        Main.difficulty = 1;
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(7, 3000);
        // quitApp sets screen 0 just before notifyDestroyed.
        Game.waitForScreen(0, 10000);
        Main.difficulty = 0;
        Main.loadSettings();
        assertEquals(1, Main.difficulty);
    }
}
