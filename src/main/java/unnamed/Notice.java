package unnamed;

/** Whether a notice over the world is showing this frame; the hero's update hides it. */
public final class Notice {
    public static boolean visible;
}
