package unnamed;

/** Number of actors in GameState's active list; GameState counts spawns and releases. */
public final class ActorCounter {
    public static int count;
    public static int peak;

    public static void added() {
        if (++count > peak) {
            peak = count;
        }
    }
}
