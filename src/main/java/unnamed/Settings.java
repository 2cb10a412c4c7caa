package unnamed;

import javax.microedition.lcdui.Display;

import game.GameMIDlet;

/** Player options: screen effects (vibration), sound, and the debug overlays. */
public final class Settings {
    public static boolean effectsOn = true;
    public static boolean soundOn;
    public static boolean debugMode;
    public static boolean debugBoxes;
    public static boolean debugText;

    /** Vibrates for duration ms when effects are on; strength is not used by MIDP. */
    public static void vibrate(int strength, int duration) {
        if (effectsOn && GameMIDlet.instance != null) {
            Display.getDisplay(GameMIDlet.instance).vibrate(duration);
        }
    }

    /** Turns music on or off, as the system menu does. */
    public static void setSound(boolean on) {
        soundOn = on;
        Music.enabled = on;
        if (on) {
            Music.play();
        } else {
            Music.stop();
        }
    }

    /** Back to the defaults: effects on, debug overlays off, sound as the music is. */
    public static void reset() {
        effectsOn = true;
        debugMode = false;
        debugBoxes = false;
        debugText = false;
        soundOn = Music.enabled;
    }
}
