/*
 * Checks the scoring and saving rules on the running game: how stars grow with the rating sum in
 * each mode, how numbers are formatted, the level and final result texts, when a score counts as a
 * new best, and how progress is written to and read back from the "gamefile" record store. The
 * tests set Main's static fields directly and then read the results back through Main's methods.
 * Because all of them share one started game, a test sets every field its assertions depend on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the endings rest on, with the shipped /db and English texts: stars, result texts,
 * the progress record and the new-best comparison.
 */
public class EndingRulesTest {

    /**
     * Runs once for the class, so that the game is started and past the language and sound
     * questions before any of Main's state is read.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.toMainMenu();
    }

    /** Each note counts 3 and a hit scores its rating (0..3): 20 notes all perfect is 60 of 60. */
    @Test
    public void starsRiseWithAccuracyFromNoneToFiveInEveryMode() {
        Main.ratingMax = 60;
        for (int mode = 0; mode < 4; mode++) {
            Main.gameMode = mode;
            int last = 0;
            // Each step of one rating point may keep the star count or raise it by one, so from 0
            // to 60 the stars never fall or jump.
            for (int sum = 0; sum <= 60; sum++) {
                Main.ratingSum = sum;
                int stars = Main.starRating();
                assertTrue("mode " + mode + ", " + sum + " of 60", stars >= last && stars <= last + 1);
                last = stars;
            }
            Main.ratingSum = 0;
            assertEquals(0, Main.starRating());
            // Fixed points: no rating gives no stars, 40 of 60 gives 3 and 60 of 60 gives 5.
            Main.ratingSum = 40; // every note good
            assertEquals(3, Main.starRating());
            Main.ratingSum = 60;
            assertEquals(5, Main.starRating());
        }
    }

    @Test
    public void numbersAreGroupedByThousandsAndPaddedToTheWidthInBraces() {
        assertEquals("1,234,567", format("{0}", true, 1234567));
        assertEquals("1234567", format("{0}", false, 1234567));
        assertEquals("999", format("{0}", true, 999));
        assertEquals("0", format("{0}", true, 0));
        // Two zeros in braces pad the number to two digits, so 7 becomes "07" after the literal x.
        assertEquals("x07", format("x{00}", true, 7));
        assertEquals("Level 12", format("Level {0}", true, 12));
    }

    @Test
    public void levelResultShowsAccuracyStreakScoreAndStarsEarnedLast() {
        Main.gameMode = 0;
        Main.ratingMax = 60;
        Main.ratingSum = 40;
        Main.bestCombo = 7;
        Main.resultScore = 12345;
        // 40 of 60 is 66.6%, which shows as 66%, so the percentage is cut down, not rounded.
        assertEquals("Accuracy: 66%|Perfect streak: 7|Score: 12,345|\1\1\2\2\2", Main.instance.getResultText());
    }

    @Test
    public void theFinalResultNamesANewBestOnlyWhenTheScoreBeatsIt() {
        Main.gameMode = 1;
        Main.highScores[1] = 5000;
        // A score equal to the best is not a new best; one point more is, and the last line of the
        // text changes.
        Main.score = 5000;
        assertFalse(Main.instance.isNewHighScore());
        assertEquals("{h}Score|5,000|{h}Best|5,000", Main.instance.getFinalResultText());
        Main.score = 5001;
        assertTrue(Main.instance.isNewHighScore());
        assertEquals("{h}Score|5,001|{h}New best score!", Main.instance.getFinalResultText());
    }

    @Test
    public void progressIsWrittenToTheGamefileAsFortyEightBytesAndReadBack() throws Exception {
        // The record is 48 bytes: four 4-byte scores from offset 0, seven level flags per mode
        // from byte 16 (mode 2, level 6 at byte 36), and the song flags ending at byte 47;
        // 2000000000 checks that large scores survive.
        int[] best = {1, 70000, 0, 2000000000};
        System.arraycopy(best, 0, Main.highScores, 0, 4);
        Main.unlockedLevels[2][6] = true;
        Main.completedSongs[3] = true;
        Main.saveRecords("gamefile");
        RecordStore store = RecordStore.openRecordStore("gamefile", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(48, record.length);
        assertEquals(70000, Main.readInt(record, 4));
        assertEquals(1, record[16 + 2 * 7 + 6]);
        assertEquals(1, record[47]);
        // Clearing first proves the values come from the store; the neighbouring flags staying
        // false shows that no flag spills into the next one.
        Main.clearProgress();
        Main.loadRecord("gamefile");
        assertArrayEquals(best, Main.highScores);
        assertTrue(Main.unlockedLevels[2][6] && Main.completedSongs[3]);
        assertFalse(Main.unlockedLevels[2][5] || Main.completedSongs[2]);
    }

    @Test
    public void aMissingOrEmptyGamefileResetsProgress() throws Exception {
        // Saving first makes sure the store exists, so that the delete succeeds.
        Main.saveRecords("gamefile");
        RecordStore.deleteRecordStore("gamefile");
        Main.highScores[2] = 5;
        Main.loadRecord("gamefile");
        assertEquals(0, Main.highScores[2]);
        // A store with no records resets the scores just as a missing store does.
        RecordStore.openRecordStore("gamefile", true).closeRecordStore();
        Main.highScores[2] = 5;
        Main.loadRecord("gamefile");
        assertEquals(0, Main.highScores[2]);
    }

    private static String format(String format, boolean grouping, int value) {
        // formatNumber writes the digits so that they end at index 31 of charBuffer, and returns
        // their count; the helper copies that many characters back.
        int length = Main.formatNumber(format, grouping, value);
        return new String(Main.charBuffer, 32 - length, length);
    }
}
