/*
 * Drives the running game through the keys the player would press and checks what the menus show
 * and what Main holds afterwards. Test names sort alphabetically, and the test runs them in that
 * order. Shared Main fields are written only while holding Main.keyLock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The playing job, from the main menu as a player: mode and difficulty, loader and countdown, the
 * four modes played for a few notes, pause and the halt of the emulator. Each test starts and ends
 * on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobTest {

    @Test
    public void a_modeListShowsTheBestAndDifficultyBackRestores() throws Exception {
        Game.toMainMenu();
        synchronized (Main.keyLock) {
            // With these bests, moving the cursor to the second mode shows its best, 345, and a
            // total of 1200 + 345 + 0 + 5 = 1550.
            Main.highScores = new int[] {1200, 345, 0, 5};
        }
        Game.choose(0);
        Game.waitForScreen(31, 5000);
        assertEquals("Catch|Lanes|Flash|Repeat", Game.items());
        Game.press(Game.DOWN);
        assertEquals("Best: 345|Total: 1,550", Main.instance.getFooterText());
        Game.choose(3);
        Game.waitForScreen(32, 5000);
        assertEquals("Easy|Normal|Hard", Game.items());
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        // Moving the cursor already sets Main.difficulty: two presses down from Easy give 2.
        assertEquals(2, Main.difficulty);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(31, 5000);
        assertEquals("Back restores the difficulty", 0, Main.difficulty);
        Game.choose(3);
        Game.waitForScreen(32, 5000);
        // Picks Normal, so the difficulty byte expected in the saved record below is 1.
        Game.choose(1);
        // The loader saves the choice: sound, difficulty, language.
        Game.waitForScreen(12, 20000);
        // Opening with false creates no store, so this fails unless the loader has already written
        // it.
        RecordStore store = RecordStore.openRecordStore("hismgamedata", false);
        assertEquals(1, store.getRecord(1)[1]);
        store.closeRecordStore();
        Game.quitLevel();
    }

    @Test
    public void b_loaderLoadsOnceThenTheCountdownLeadsToPlay() throws Exception {
        Game.toMainMenu();
        Game.startLevel(2, 0);
        // The loaded levels are identified by mode times three plus difficulty, here 2 * 3 + 0.
        assertEquals("levels of mode 2, easy", 6, Main.loadedLevelMode * 3 + Main.loadedDifficulty);
        assertEquals(2, Main.loadedAssetMode);
        Game.quitLevel();
        synchronized (Main.keyLock) {
            // Overwrites one byte of the loaded map with a marker, which a second load of mode 2
            // on Easy would replace.
            Main.levelMaps[0][1] = 0x12;
        }
        Game.choose(0);
        Game.waitForScreen(31, 5000);
        Game.choose(2);
        Game.waitForScreen(32, 5000);
        Game.choose(0);
        Game.waitForScreen(12, 10000);
        assertEquals("the same mode and difficulty are not loaded again", 0x12, Main.levelMaps[0][1]);
        int beats = 0;
        // Polls every 10 ms while the countdown screen is up and counts each change of beat. The
        // starting value of -1 makes the first beat count.
        for (int shown = -1; Main.screenId == 12; Thread.sleep(10)) {
            if (Main.countdownBeat != shown) {
                shown = Main.countdownBeat;
                beats++;
            }
        }
        assertEquals("3, 2, 1, go", 4, beats);
        Game.waitForScreen(13, 1000);
        Game.quitLevel();
    }

    @Test
    public void c_mode0() throws Exception {
        playsAndScores(0);
    }

    @Test
    public void d_mode1() throws Exception {
        playsAndScores(1);
    }

    @Test
    public void e_mode2() throws Exception {
        playsAndScores(2);
    }

    @Test
    public void f_mode3() throws Exception {
        playsAndScores(3);
    }

    /**
     * Starts the given mode on Easy and plays its first notes; a rating sum of 12 is four ratings
     * of 3, the perfect rank.
     */
    private static void playsAndScores(int mode) throws Exception {
        Game.toMainMenu();
        Game.startLevel(mode, 0);
        Game.play(12);
        // Four perfect notes in a row: 30 + 35 + 40 + 50 points, then the multiplier rises.
        assertEquals(12, Main.ratingSum);
        assertEquals(155, Main.score);
        assertEquals(2, Main.multiplier);
        assertEquals(7, Main.health);
        Game.quitLevel();
    }

    @Test
    public void g_pauseHelpSoundContinueAndHalt() throws Exception {
        Game.toMainMenu();
        Game.startLevel(1, 0);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(3, 2000);
        assertEquals("Help|Sound|Quit game", Game.items());
        // Reads the game clock before the pause menus so that the time spent on them can be
        // compared.
        int clock = Main.currentTime();
        Game.choose(0);
        Game.waitForScreen(17, 2000);
        assertTrue(Main.instance.screenText().startsWith("{h}Keys 2 5 8 0"));
        // Stays on the help screen long enough that a running clock would have moved by more than
        // the checks allow.
        Thread.sleep(1500);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(3, 2000);
        boolean sound = ImageLoader.soundOn;
        Game.choose(1);
        assertEquals(!sound, ImageLoader.soundOn);
        assertEquals("the game clock stands", clock, Main.currentTime());
        // Back continues through the countdown, which pauses too.
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(12, 2000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(3, 2000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(12, 2000);
        Game.waitForScreen(13, 5000);
        // Several seconds pass across the pause menus and countdowns, yet the clock advances less
        // than one second.
        assertTrue("the time on the pause menus is not played", Main.currentTime() - clock < 1000);
        // The emulator hides the game: it halts; shown again, it waits on the pause menu.
        Main.canvas.hideNotify();
        assertEquals("halted", 2, Main.gameState);
        clock = Main.currentTime();
        // The halted clock must not move over 300 ms.
        Thread.sleep(300);
        assertEquals(clock, Main.currentTime());
        Main.canvas.showNotify();
        Game.waitForScreen(3, 2000);
        Game.quitLevel();
    }
}
