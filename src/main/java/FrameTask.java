import java.util.TimerTask;

/**
 * Runs one frame per timer period: the same work as one pass of Main.runLoop.
 */
class FrameTask extends TimerTask {
    public final void run() {
        // The tick is taken under keyLock, like painting and keys, so they see a whole frame. The
        // lock is released before refresh, which waits for paint.
        synchronized (Main.keyLock) {
            Main.tick();
        }
        Main.canvas.refresh();
    }
}
