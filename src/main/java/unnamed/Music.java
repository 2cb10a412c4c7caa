/*
 * Plays one looping MIDI tune, /music plus the current id, through the MIDP media player; play(id)
 * closes the running player before switching tunes.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// 背景音乐：用MIDP媒体播放器循环播放一首曲子
public class Music {
    public static boolean enabled;
    private static Player player;
    private static int current;

    public static void play(int id) {
        stop();
        current = id;
        play();
    }

    /** Starts the current tune again, looping, when music is enabled. */
    public static void play() {
        if (!enabled) {
            return;
        }
        try {
            if (player == null) {
                player = Manager.createPlayer(Music.class.getResourceAsStream("/music" + current + ".mid"), "audio/midi");
                // A loop count of -1 repeats the tune without end.
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {
            // A failed load or start drops the player, so the next play() builds a fresh one.
            player = null;
        }
    }

    public static void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }
}
