/**
 * Screen size and the geometry of the mode-1 screen, where notes run right to left along four
 * horizontal lanes toward a column of markers at the left.
 *
 * Values in comments are for the 176x220 screen.
 */
public final class Layout {
    /** Canvas size, set before init(). */
    public static int width, height;

    /** Initial Main.timeScale: 256 is normal speed. */
    public static final int defaultScale = 256;

    /** Lane k (0 to 3) is centred at laneTop + k * laneHeight. */
    public static int laneTop, laneHeight;
    /** Marker diameter for 150 ms after a shot. */
    public static int selectedDiameter;
    /** x of the markers. */
    public static int laneX;
    /** Round rect around the markers. */
    public static int frameX, frameY, frameWidth, frameHeight, frameArc;
    /** Feet of the character. */
    public static int targetY;
    /** How far the horizon is raised above mid-screen. */
    public static int horizonOffset;
    /** Multiplier text at (statusX, 0) with the four boxes at streakBoxY below it. */
    public static int statusX, streakBoxY;
    /** Centre of the score. */
    public static int scoreX, scoreY;
    /** Base line of the floating messages. */
    public static int messageY;
    /** Timing offset in ms, scaled by timingOffsetScale / 256. */
    public static int timingOffset, timingOffsetScale = 256;
    /** Notes are graded by their distance past baseOffset and dropped as a miss before it. */
    public static int baseOffset;
    /** Pixels a note moves per tick, before the difficulty adds 1 or 2. */
    public static int scrollStep;

    /**
     * Derives the mode-1 geometry from width and height.
     */
    public static final void init() {
        // A lane is at least a note wide (radius 3597 * width / 65536, 9 here) plus 2: 22.
        laneHeight = Math.min(width / 8, height / 10);
        // The four lanes sit at the bottom; the last edge line ends 2 px above it: 139.
        laneTop = height - 4 * laneHeight + laneHeight / 2 - 4;
        selectedDiameter = laneHeight * 5 / 4;
        laneX = laneHeight;
        // Notes vanish as their centre reaches the markers.
        baseOffset = laneX;
        frameX = laneX - laneHeight / 2;
        frameY = laneTop - laneHeight / 2;
        frameWidth = laneHeight;
        frameHeight = 4 * laneHeight;
        frameArc = laneHeight;
        // The character stands a lane and a half above the track, clear of the lane name: 106.
        targetY = laneTop - laneHeight * 3 / 2;
        // The horizon moves from 76 to 99 with the combo, behind the character.
        horizonOffset = height * 40 / 256;
        // The gauge is at the top centre: the multiplier goes to its right, the score below it.
        statusX = width * 7 / 8;
        streakBoxY = height * 18 / 256;
        scoreX = width / 2;
        scoreY = height * 30 / 256;
        messageY = height * 80 / 256;
        // 2 px per tick here: a note takes about 3 s to cross the screen on the easiest level.
        scrollStep = width / 80;
    }
}
