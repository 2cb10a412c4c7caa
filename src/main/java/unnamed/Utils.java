package unnamed;

/** Timing helpers. */
public final class Utils {
    /** Milliseconds of one game frame (GameState's frame thread). */
    public static int frameMillis = 50;

    /** Frames in one 100 ms step of the movement rules (the held-jump window counts in them). */
    public static int tickScale() {
        return Math.max(1, 100 / Math.max(1, frameMillis));
    }
}
