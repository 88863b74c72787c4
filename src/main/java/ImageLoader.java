import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music player. Tracks are the resources /m0.mid to /m4.mid: 0 is the menu and 1 to 4 the
 * four modes. A track whose resource is missing or cannot be played stays silent.
 */
public class ImageLoader {
    /** Sound on. While off, a requested track is only remembered. */
    public static boolean soundOn;
    /** The track now playing, -1 for none. */
    public static int currentId = -1;
    /** The last requested track, played again when the game resumes. */
    public static int requestedTrack;
    /** Null until load() runs. */
    private static Player[] players;

    /**
     * Creates the looping players once; later calls do nothing.
     */
    public final void load() {
        if (players != null) {
            return;
        }
        players = new Player[5];
        for (int i = 0; i < 5; i++) {
            InputStream in = ImageLoader.class.getResourceAsStream("/m" + i + ".mid");
            // A missing track opens no player at all.
            if (in == null) {
                continue;
            }
            try {
                Player player = Manager.createPlayer(in, "audio/midi");
                player.setLoopCount(-1);
                player.prefetch();
                players[i] = player;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Remembers track id and, if sound is on, plays it from the start. The track already playing
     * is left alone.
     */
    public static final void playTrack(int id) {
        requestedTrack = id;
        if (soundOn && id != currentId) {
            stopTrack();
            // Before load() and for a silent track, players[id] is null and this throws.
            try {
                players[id].setMediaTime(0);
                players[id].start();
                currentId = id;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops the track now playing.
     */
    public static final void stopTrack() {
        if (currentId != -1) {
            try {
                players[currentId].stop();
            } catch (Exception e) {
            }
            currentId = -1;
        }
    }
}
