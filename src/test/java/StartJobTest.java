import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start job: splash, loader, language list, sound question, main menu with its texts.
 */
public class StartJobTest {

    @Test
    public void startReachesTheMainMenuWithItsTexts() throws Exception {
        Game.start();
        Game.waitForScreen(6, 5000);
        // Two splash images and the loader, then the language list: no language is chosen yet.
        Game.waitForScreen(52, 20000);
        Game.press(Game.DOWN);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitForScreen(28, 5000);
        assertEquals("Yes", Main.getLeftSoftLabel());
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(1, 10000);
        assertTrue("sound on", ImageLoader.soundOn);
        assertEquals("EN", TextRenderer.languages[TextRenderer.languageIndex]);
        // Without a JAD, GetMore-Enabled counts as true, so "More games" is offered too.
        assertEquals("Play|Options|More games|Help|About|Exit", Game.items());
        assertEquals("Select", Main.getLeftSoftLabel());
    }
}
