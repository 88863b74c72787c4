import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Best scores kept: a new best shows on the game-over screen, is stored on leaving, written to the
 * record store "gamefile" and shown on the mode screen.
 */
public class BestScoreJobTest {

    @Test
    public void aNewBestIsStoredWrittenAndShown() throws Exception {
        Game.toMainMenu();
        Game.startLevel(0, 0);
        Game.play(1);
        Game.type("*1111#");
        Game.waitForScreen(34, 6000);
        int score = Main.score;
        assertTrue(score > 0);
        assertEquals("{h}Score|" + score + "|{h}New best score!", Main.instance.screenText());
        Game.press(Game.FIRE);
        Game.waitForScreen(1, 10000);
        RecordStore store = RecordStore.openRecordStore("gamefile", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(48, record.length);
        assertEquals(score, Main.readInt(record, 0));
        Game.choose(0);
        Game.waitForScreen(31, 5000);
        assertEquals("Best: " + score + "|Total: " + score, Main.instance.getFooterText());
    }
}
