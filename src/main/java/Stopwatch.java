/*
 * Measures elapsed milliseconds with pausing, using state 0 for reset, 1 for running and 2 for
 * paused. Time comes from the wall clock, or from another Stopwatch's elapsed field when one is
 * given, so elapsed is refreshed only by start, pause and updateElapsed, and zeroed by reset.
 */
import java.util.Random;

public final class Stopwatch {
    public int elapsed;
    private long pausedTotal;
    private long pausedAt;
    private long startedAt;
    private int state = 0;
    private Stopwatch clock;
    public static Random random = new Random();

    public Stopwatch(final Stopwatch clock) {
        this.clock = clock;
    }

    public static final int randomInt() {
        return random.nextInt();
    }

    public final void start() {
        final long now = currentTime();
        switch (state) {
            case 0:
                startedAt = now;
                break;
            case 2:
                // Paused time accumulates in pausedTotal, which updateElapsed subtracts: started
                // at 1000, paused from 3000 to 5000, then at 6000 elapsed is 6000 - 1000 - 2000 =
                // 3000.
                pausedTotal += now - pausedAt;
                break;
        }
        state = 1;
        updateElapsed();
    }

    // Only a running watch pauses: pausing again would lose the first pause time, and a reset
    // watch has no start time yet.
    public final void pause() {
        if (state != 1) {
            return;
        }
        updateElapsed();
        pausedAt = currentTime();
        state = 2;
    }

    public final void reset() {
        elapsed = 0;
        pausedAt = startedAt = pausedTotal = 0;
        state = 0;
    }

    public final void updateElapsed() {
        if (state != 1) {
            return;
        }
        elapsed = (int) (currentTime() - startedAt - pausedTotal);
    }

    private final long currentTime() {
        return clock == null ? System.currentTimeMillis() : clock.elapsed;
    }
}
