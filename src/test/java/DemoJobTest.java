import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The demo, run with src/test/demo/lang (language codes followed by demo messages) in place of the
 * shipped /lang (see pom.xml): "Demo " in the title, modes 1 and 2 and the harder difficulties
 * locked behind the demo message, and the game ends with it after level 3.
 */
public class DemoJobTest {

    @Test
    public void theDemoLocksModesAndEndsAfterLevelThree() throws Exception {
        Game.toMainMenu();
        assertTrue(Main.instance.getAboutText().startsWith("Demo Version 1.0.3|"));
        Game.choose(0);
        Game.waitForScreen(31, 5000);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitForScreen(58, 3000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(31, 3000);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitForScreen(32, 3000);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitForScreen(58, 3000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(31, 3000);
        Game.press(Game.FIRE);
        Game.waitForScreen(32, 3000);
        Game.choose(0);
        Game.waitForScreen(13, 20000);
        Game.type("*3333#");
        Game.waitForScreen(39, 3000);
        Game.waitForScreen(58, 5000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(31, 3000);
    }
}
