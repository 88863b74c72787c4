import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Quitting from the pause menu: the game asks, then goes back to the main menu and keeps the best
 * that the score beat.
 */
public class QuitJobTest {

    @Test
    public void quitGameAsksThenKeepsTheBeatenBest() throws Exception {
        Game.toMainMenu();
        Game.startLevel(0, 0);
        Game.play(1);
        int score = Main.score;
        assertTrue(score > 0);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(3, 3000);
        assertEquals("Help|Sound|Quit game", Game.items());
        Game.choose(2);
        Game.waitForScreen(25, 3000);
        assertEquals("Yes", Main.getLeftSoftLabel());
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(1, 10000);
        assertEquals(score, Main.highScores[0]);
        assertEquals(0, Main.score);
    }
}
