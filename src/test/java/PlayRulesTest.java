/*
 * Checks the rules that scoring rests on by setting Main's static fields directly and calling its
 * rule methods, with no key presses. A single boot to the main menu loads the game's tables first.
 * Every test holds Main.keyLock while it changes those fields, and each test puts back the fields
 * that later play depends on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules playing rests on, on the game's own tables (/db) and state: grading windows, the
 * multiplier and the perfect streak, heat, health, the note codes, halting.
 */
public class PlayRulesTest {

    @BeforeClass
    public static void boot() throws Exception {
        Game.toMainMenu();
    }

    @Test
    public void gradingWindowsPerModeAndDifficulty() {
        // mode, graded value, rank on easy, normal, hard
        int[][] cases = {
            {0, -300, 3, 3, 3}, // the lane was chosen 300 ms before its note arrived
            {0, -150, 3, 2, 2},
            {0, 0, 1, 1, 1}, // chosen as it arrived
            {2, 300, 3, 2, 2}, // answered 300 ms after the cue
            {2, 750, 1, 0, 0},
            {3, 0, 3, 3, 3}, // on the half beat
            {3, 110, 2, 2, 2},
            {3, 260, 1, 0, 0},
        };
        synchronized (Main.keyLock) {
            for (int[] c : cases) {
                for (int d = 0; d < 3; d++) {
                    Main.gameMode = c[0];
                    Main.difficulty = d;
                    // getRank reads the mode and difficulty from Main's static fields, not from
                    // its arguments, so both are set before each call.
                    assertEquals("mode " + c[0] + " value " + c[1] + " difficulty " + d, c[2 + d], Main.getRank(c[1]));
                }
            }
            // Puts back Easy, which the other tests play on.
            Main.difficulty = 0;
        }
    }

    @Test
    public void onlyFourPerfectsInARowRaiseTheMultiplierUpToTen() {
        synchronized (Main.keyLock) {
            Main.multiplier = 1;
            Main.perfectStreak = 0;
            Main.health = 5;
            // The rating of 2 sets the streak back to zero, so only the last three perfects count,
            // one short of a rise.
            rate(3, 3, 3, 2, 3, 3, 3);
            assertEquals("a good breaks the streak", 1, Main.multiplier);
            assertEquals(3, Main.perfectStreak);
            rate(3);
            assertEquals(2, Main.multiplier);
            // Forty more perfects would lift the multiplier well past ten, so the check below
            // tests the cap.
            for (int i = 0; i < 40; i++) {
                rate(3);
            }
            assertEquals(10, Main.multiplier);
            rate(1);
            assertEquals("an ok lowers it by one", 9, Main.multiplier);
            rate(0);
            assertEquals("a miss resets it", 1, Main.multiplier);
        }
    }

    @Test
    public void heatMovesItsLevelWithinZeroToFourAndTheSceneryFollows() {
        synchronized (Main.keyLock) {
            Main.heat = 128;
            Main.heatLevel = 1;
            for (int i = 0; i < 4; i++) {
                // Four full-heat updates from 128 leave the level at 1; the next one crosses the
                // boundary, and heat starts again from 128.
                Main.updateHeat(256);
            }
            assertEquals(1, Main.heatLevel);
            Main.updateHeat(256);
            assertEquals("the fifth perfect crosses 224", 2, Main.heatLevel);
            assertEquals(128, Main.heat);
            int[] colour = new int[2];
            // The first pass drives heat to the top level and the second to the bottom. After each
            // pass the sky colour is sampled at the same input, so the red channels can be
            // compared.
            for (int level = 0; level < 2; level++) {
                for (int i = 0; i < 40; i++) {
                    Main.updateHeat(level == 0 ? 256 : 0);
                    Main.smoothHeat();
                }
                assertEquals(level == 0 ? 4 : 0, Main.heatLevel);
                Main.setCatchSceneryColors(256);
                colour[level] = Main.skyColor;
            }
            assertTrue("hot scenery is brighter", (colour[0] & 0xff0000) > (colour[1] & 0xff0000));
        }
    }

    @Test
    public void healthStaysWithinZeroToTenAndZeroEndsTheGame() {
        synchronized (Main.keyLock) {
            Main.health = 9;
            // Starting from 9, three perfects stop at the maximum of 10.
            rate(3, 3, 3);
            assertEquals(10, Main.health);
            // A good and an ok together take one point from 10.
            rate(2, 1);
            assertEquals(9, Main.health);
            Main.health = 3;
            // Two misses from 3 end at 0, not below, and start a 2000 ms countdown to the loss,
            // checked within 100 ms.
            rate(0, 0);
            assertEquals(0, Main.health);
            assertTrue(Main.levelLost);
            assertEquals(Main.currentTime() + 2000, Main.lossDeadline, 100);
            Main.levelLost = false;
        }
    }

    @Test
    public void noteCodesAreNibblesAndARestRepeats() {
        synchronized (Main.keyLock) {
            // Points the reader at the start of level 0, with a three-tick rest.
            Main.levelIndex = 0;
            Main.levelMaps[0][0] = 0x12;
            Main.levelMaps[0][1] = 0x43;
            Main.levelMaps[0][2] = 0x50;
            Main.noteEnd = 20;
            Main.notePos = Main.noteTick = Main.restTick = 0;
            Main.restLength = 3;
            StringBuffer codes = new StringBuffer();
            for (int i = 0; i < 9; i++) {
                // Bytes are read high nibble first: 0x12 gives 1 then 2. The 4 repeats while the
                // rest holds, and 0x50 comes out as 5 then -1.
                codes.append(Main.nextNote()).append(' ');
            }
            // The rest holds until restLength has passed and an odd half beat comes.
            assertEquals("1 2 4 4 4 4 3 5 -1 ", codes.toString());
        }
    }

    @Test
    public void haltOnAMenuResumesInPlace() throws Exception {
        // On a menu, unlike during play, showing the game again returns it to state 1 on the same
        // screen.
        Main.canvas.hideNotify();
        assertEquals("halted", 2, Main.gameState);
        Main.canvas.showNotify();
        assertEquals(1, Main.gameState);
        Game.waitForScreen(1, 1000);
    }

    /**
     * Clears levelLost before feeding each rating in turn through applyInput, so each call starts
     * from a level that is not lost.
     */
    private static void rate(int... ratings) {
        Main.levelLost = false;
        for (int rating : ratings) {
            Main.applyInput(-1, 0, rating, false);
        }
    }
}
