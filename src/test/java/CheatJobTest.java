import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Cheat codes on the play screen, typed as *, digits, #: *103n# picks level n + 1, *1331# wins,
 * *1111# loses. (*3333#, the jump to the last level, is on WinJobTest's way to the finale.)
 */
public class CheatJobTest {

    @Test
    public void codesPickTheLevelWinLoseAndJumpToTheEnd() throws Exception {
        Game.toMainMenu();
        Game.startLevel(0, 0);
        Game.type("*1031#");
        assertEquals(1, Main.levelIndex);
        Game.type("*1331#");
        Game.waitForScreen(39, 3000);
        Game.waitForScreen(41, 4000);
        assertEquals("{h}Level 2", Main.getLevelLabel());
        Game.press(Game.FIRE);
        Game.waitForScreen(13, 10000);
        Game.type("*1111#");
        Game.waitForScreen(40, 3000);
        Game.waitForScreen(34, 4000);
    }
}
