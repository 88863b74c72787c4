import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Losing: without a key pressed the notes are missed until health runs out; two seconds later
 * the game ends, the lose animation plays and the game-over screen shows the score and the best.
 */
public class LoseJobTest {

    @Test
    public void healthRunOutEndsTheGameTwoSecondsLater() throws Exception {
        Game.toMainMenu();
        Game.startLevel(0, 0);
        while (Main.health > 0) {
            Thread.sleep(5);
        }
        long out = System.currentTimeMillis();
        Game.waitForScreen(40, 4000);
        long ended = System.currentTimeMillis() - out;
        assertTrue("ended after " + ended + " ms", ended >= 1800 && ended <= 2600);
        Game.waitForScreen(34, 4000);
        assertEquals("{h}Score|0|{h}Best|0", Main.instance.screenText());
        Game.press(Game.FIRE);
        Game.waitForScreen(1, 10000);
    }
}
