/*
 * Plays the menu jobs from the main menu with real key presses: wrapping lists, the digit keys,
 * the sound checkbox, the language switch, resetting progress, settings saved on leaving the
 * options, the help topics and the about screen. One test calls the text engine directly instead,
 * laying out and drawing marked-up text to check line breaks and alignment. All tests share one
 * running game, so the @Before step and each test's last step bring it back to the main menu.
 * Tests that change settings such as difficulty set them back before they end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The menu jobs from the main menu: navigation, options (sound, language, reset progress),
 * help and about. Each test starts and ends on the main menu.
 */
public class MenuJobsTest {

    /**
     * On the first call this starts the MIDlet; after that it backs out with the right soft key
     * until the main menu shows.
     */
    @Before
    public void onTheMainMenu() throws Exception {
        Game.toMainMenu();
    }

    private static void toOptions() throws InterruptedException {
        // Options is item 1 of the main menu and screen 2.
        Game.choose(1);
        Game.waitForScreen(2, 3000);
    }

    private static void backToMenu() throws InterruptedException {
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(1, 5000);
    }

    @Test
    public void listsWrapAndTheDigitKeysMoveToo() throws Exception {
        // After a visit to the mode list and back, the main menu has its focus on item 0 again.
        Game.choose(0);
        Game.waitForScreen(31, 3000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(1, 3000);
        assertEquals(0, Main.getSelection());
        // UP from the first item wraps to the last, and DOWN from there wraps back to 0.
        Game.press(Game.UP);
        assertEquals(Main.getItemCount() - 1, Main.getSelection());
        Game.press(Game.DOWN);
        assertEquals(0, Main.getSelection());
        // The char is widened to its code, so '8' moves the focus down one and '2' moves it up
        // one, just as the arrow keys do.
        Game.press('8');
        assertEquals(1, Main.getSelection());
        Game.press('2');
        assertEquals(0, Main.getSelection());
    }

    /** The text boxes of help, about and the headers, on texts with the documented markup. */
    @Test
    public void textLinesBreakAtWordsKeepEveryLetterAndFollowTheirParagraphAlignment() throws Exception {
        // The frame task ticks under the same lock, so no frame runs between these text engine
        // calls.
        synchronized (Main.keyLock) {
            boolean first = false;
            boolean afterBar = false;
            // Every width up to 239 is tried, so the rules must hold wherever the line wraps.
            for (int width = 1; width < 240; width++) {
                // A line that overflows on the blanks takes them, and the next starts on "bbbb".
                int length = Main.lineBreak(0, width, "aaaa  bbbb", 0);
                // A length from 7 to 9 would split "bbbb"; allowed are a break at or before the
                // blanks, or the whole string of 10.
                assertTrue("width " + width + ": " + length, length <= 6 || length == 10);
                String words = "aa aa aa aa aa aa aa aa aa aa aa aa aa aa aa aa";
                // "|=" is used because the {i} paragraph is shorter than the {l} one only at some
                // widths; the second check starts after "{c}x|", at index 5.
                first |= Main.lineBreak(0, width, "{i}" + words, 0) < Main.lineBreak(0, width, "{l}" + words, 0);
                afterBar |= Main.lineBreak(0, width, "{c}x|{i}" + words, 5) < Main.lineBreak(0, width, "{c}x|{l}" + words, 5);
            }
            assertTrue("an {i} paragraph is indented from its first line", first && afterBar);
            // The background is filled with a colour no text uses; the leftmost pixel of another
            // colour in each line's row band gives where that line starts.
            Image image = Image.createImage(100, 40);
            Graphics g = image.getGraphics();
            g.setColor(0x123456);
            g.fillRect(0, 0, 100, 40);
            Main.drawTextBox(g, 0, 0, 100, 40, "{c}ii|{l}ii", 0, 0, Graphics.TOP | Graphics.LEFT);
            int[] row = new int[100];
            int[] left = {100, 100};
            for (int y = 0; y < 40; y++) {
                image.getRGB(row, 0, 100, 0, y, 100, 1);
                for (int x = 0; x < 100; x++) {
                    int line = y / TextRenderer.getFontHeight(0);
                    if ((row[x] & 0xffffff) != 0x123456 && line < 2 && x < left[line]) {
                        left[line] = x;
                    }
                }
            }
            // The centred "ii" must start past x 30 in the 100 px box, and the left-aligned one
            // before x 10.
            assertTrue("centred " + left[0] + ", left " + left[1], left[0] > 30 && left[1] < 10);
        }
        // Joining the lines and removing the spaces must give back every letter in order, so the
        // long unbroken run loses nothing when it is wrapped.
        String[] lines = Main.wrapText("abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz ab cd", 60, 0);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            all.append(lines[i]);
        }
        assertEquals("abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcd", all.toString().replace(" ", ""));
    }

    @Test
    public void soundItemIsACheckboxThatSwitchesTheMusic() throws Exception {
        toOptions();
        assertEquals("Sound|Reset progress|Language", Game.items());
        Game.focus(0);
        assertEquals("On/Off", Main.getLeftSoftLabel());
        boolean on = ImageLoader.soundOn;
        // Selecting the item flips soundOn, bit 0 of the item value shows the new state, and fire
        // flips it back.
        Game.choose(0);
        assertEquals(!on, ImageLoader.soundOn);
        assertEquals(on ? 0 : 1, Main.getItemValue(0) & 1);
        Game.press(Game.FIRE);
        assertEquals(on, ImageLoader.soundOn);
        // Switched on in the options, the menu track (0) is the one asked for.
        if (on) {
            assertEquals(0, ImageLoader.requestedTrack);
        }
        backToMenu();
    }

    @Test
    public void languageItemReloadsTheTexts() throws Exception {
        toOptions();
        Game.choose(2);
        Game.waitForScreen(52, 3000);
        // DOWN picks the second language, whose texts replace the English ones; UP later goes back
        // to the first.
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
        // The right soft key declines the question and keeps the score; the left soft key accepts
        // it and clears the score.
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
        TextRenderer.languageIndex = -1;
        Main.loadSettings();
        assertEquals(2, Main.difficulty);
        assertEquals(0, TextRenderer.languageIndex);
        // The difficulty is set back so that later tests start on the easiest level.
        Main.difficulty = 0;
    }

    @Test
    public void helpTopicsOpenTheirTextAndBackReturnsToTheTopics() throws Exception {
        Game.choose(3);
        Game.waitForScreen(8, 3000);
        // The Lanes and Catch texts name the same keys that Game.play presses in mode 1 and in the
        // other modes.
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
        // The first press goes from the topic text back to the topic list, and the second from
        // there to the main menu.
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
        Game.press('5');
        // Once '5' is released, fire must not count as held, since the digit stood in for it.
        assertFalse("5 is let go as the fire key it stood for", Main.isKeyHeld(Game.FIRE));
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(1, 3000);
    }
}
