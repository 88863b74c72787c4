import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The menu jobs from the main menu: navigation, options (sound, language, reset progress),
 * help and about. Each test starts and ends on the main menu.
 */
public class MenuJobsTest {

    @Before
    public void onTheMainMenu() throws Exception {
        Game.toMainMenu();
    }

    private static void toOptions() throws InterruptedException {
        Game.choose(1);
        Game.waitForScreen(2, 3000);
    }

    private static void backToMenu() throws InterruptedException {
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(1, 5000);
    }

    @Test
    public void listsWrapAndTheDigitKeysMoveToo() throws Exception {
        Game.choose(0);
        Game.waitForScreen(31, 3000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(1, 3000);
        assertEquals(0, Main.getSelection());
        Game.press(Game.UP);
        assertEquals(Main.getItemCount() - 1, Main.getSelection());
        Game.press(Game.DOWN);
        assertEquals(0, Main.getSelection());
        Game.press('8');
        assertEquals(1, Main.getSelection());
        Game.press('2');
        assertEquals(0, Main.getSelection());
    }

    @Test
    public void soundItemIsACheckboxThatSwitchesTheMusic() throws Exception {
        toOptions();
        assertEquals("Sound|Reset progress|Language", Game.items());
        Game.focus(0);
        assertEquals("On/Off", Main.getLeftSoftLabel());
        boolean on = ImageLoader.active;
        Game.choose(0);
        assertEquals(!on, ImageLoader.active);
        assertEquals(on ? 0 : 1, Main.getItemValue(0) & 1);
        Game.press(Game.FIRE);
        assertEquals(on, ImageLoader.active);
        // Switched on in the options, the menu track (0) is the one asked for.
        if (on) {
            assertEquals(0, ImageLoader.step);
        }
        backToMenu();
    }

    @Test
    public void languageItemReloadsTheTexts() throws Exception {
        toOptions();
        Game.choose(2);
        Game.waitForScreen(52, 3000);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitForScreen(2, 3000);
        assertEquals("Spielen", Main.getString(30));
        assertEquals("Ton|Fortschritt löschen|Sprache", Game.items());
        Game.choose(2);
        Game.waitForScreen(52, 3000);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitForScreen(2, 3000);
        assertEquals("Play", Main.getString(30));
        backToMenu();
    }

    @Test
    public void resetProgressAsksThenClearsTheBestScores() throws Exception {
        Main.highScores[2] = 4200;
        toOptions();
        Game.choose(1);
        Game.waitForScreen(50, 3000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(2, 3000);
        assertEquals(4200, Main.highScores[2]);
        Game.choose(1);
        Game.waitForScreen(50, 3000);
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(2, 3000);
        assertEquals(0, Main.highScores[2]);
        backToMenu();
    }

    @Test
    public void leavingTheOptionsSavesTheSettings() throws Exception {
        toOptions();
        Main.difficulty = 2;
        backToMenu();
        // Forget the settings, then load the record that the menu loader wrote.
        Main.difficulty = 0;
        TextRenderer.imageHeaders = -1;
        Main.saveGameData();
        assertEquals(2, Main.difficulty);
        assertEquals(0, TextRenderer.imageHeaders);
        Main.difficulty = 0;
    }

    @Test
    public void helpTopicsOpenTheirTextAndBackReturnsToTheTopics() throws Exception {
        Game.choose(3);
        Game.waitForScreen(8, 3000);
        assertEquals("Basics|Catch|Lanes|Flash|Repeat", Game.items());
        Game.choose(2);
        Game.waitForScreen(10, 3000);
        String text = Main.instance.screenText();
        assertTrue(text, text.startsWith("{h}Keys 2 5 8 0|"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(8, 3000);
        Game.choose(1);
        Game.waitForScreen(10, 3000);
        assertTrue(Main.instance.screenText().startsWith("{h}Keys 4 6 7 9|"));
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(1, 3000);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Game.choose(4);
        Game.waitForScreen(19, 3000);
        String text = Main.instance.screenText();
        assertTrue(text, text.startsWith("Version 1.0.3|"));
        assertFalse(text.startsWith("Demo"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(1, 3000);
    }
}
