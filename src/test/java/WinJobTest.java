import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Winning: the first level played note by note, its results with stars, the next level, and after
 * the mode's last level (reached with *3333#) the finale with falling stars and the new best.
 * Level 3's results and the finale also show that the shipped /lang is the full game's: the demo
 * ends before them.
 */
public class WinJobTest {

    @Test
    public void aPlayedLevelGivesResultsThenTheNextLevelThenTheFinale() throws Exception {
        Game.toMainMenu();
        Game.startLevel(0, 0);
        Game.play(Integer.MAX_VALUE);
        long won = System.currentTimeMillis() - Game.levelDone;
        assertEquals(39, Main.screenId);
        assertTrue("won " + won + " ms after the last note", won >= 2300 && won <= 3000);
        Game.waitForScreen(41, 4000);
        assertEquals("{h}Level 1", Main.getLevelLabel());
        Matcher result = Pattern.compile("Accuracy: (\\d+)%\\|Perfect streak: (\\d+)\\|Score: ([0-9,]+)\\|(\1*)(\2*)")
                .matcher(Main.instance.screenText());
        assertTrue(Main.instance.screenText(), result.matches());
        // Every note was hit in time: at least good, and so three stars or more of five.
        assertTrue(Integer.parseInt(result.group(1)) >= 66);
        assertEquals(5, result.group(4).length() + result.group(5).length());
        assertTrue(result.group(5).length() >= 3);
        assertEquals(Main.score, Integer.parseInt(result.group(3).replace(",", "")));
        Game.press(Game.FIRE);
        Game.waitForScreen(12, 5000);
        assertEquals(1, Main.levelIndex);
        Game.waitForScreen(13, 6000);
        Game.type("*3333#");
        Game.waitForScreen(39, 3000);
        Game.waitForScreen(41, 4000);
        assertEquals("{h}Level 3", Main.getLevelLabel());
        Game.press(Game.FIRE);
        Game.waitForScreen(37, 5000);
        assertTrue("falling stars", Main.finaleStarted);
        int score = Main.score;
        assertTrue(score > 0);
        assertEquals("{h}Score|" + score + "|{h}New best score!", Main.instance.screenText().replace(",", ""));
        Game.press(Game.FIRE);
        Game.waitForScreen(1, 10000);
        assertEquals(score, Main.highScores[0]);
    }
}
