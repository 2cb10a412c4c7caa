package unnamed;

/** Timing helpers. */
public final class Utils {
    /** Milliseconds of one game frame (GameState's frame thread). */
    public static int frameMillis = 50;

    /** Frames that make one 50 ms tick of the movement tables, at least 1. */
    public static int tickScale() {
        return Math.max(1, 50 / Math.max(1, frameMillis));
    }
}
