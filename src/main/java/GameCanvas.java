import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's only screen. It hands painting, keys and visibility changes to Main.
 */
public class GameCanvas extends Canvas {
    /** Set in the constructor, since Main reads its size right after setCurrent. */
    public static GameCanvas current;

    public GameCanvas() {
        current = this;
        // The game draws its own soft-key bar and reads soft keys as key codes -6 and -7.
        setFullScreenMode(true);
    }

    /**
     * Paints one frame and waits for it. The caller must not hold Main.keyLock, which paint takes.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        Main.paintCanvas(g, getWidth(), getHeight());
    }

    protected void keyPressed(int key) {
        Main.keyPressed(key);
    }

    protected void keyReleased(int key) {
        Main.keyReleased(key);
    }

    protected void showNotify() {
        Main.resumeGame();
    }

    protected void hideNotify() {
        Main.suspendGame();
    }
}
