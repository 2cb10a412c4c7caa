package unnamed;

// 按键状态：把设备键码转成按键位，记录按住、本帧按下与双击
public class Input {
    /** Bits of the keys held now. */
    public static int state;
    private static int lastState;
    /** Bits pressed since the last frame, collected by setState. */
    private static int pending;
    /** Bits pressed this frame, latched by update. */
    private static int pressed;
    /** Set once a scene has looked at this frame's presses. */
    private static boolean read;
    private static int frame;
    private static int lastTapBit;
    private static int lastTapFrame = -100;
    private static int pendingDouble;
    private static int doubleTapped;

    /**
     * Maps a key code onto a key bit. Negative codes are the device's arrow, fire and soft keys;
     * the touch handler passes their positive values, so both are taken.
     */
    public static int toBits(int keyCode) {
        switch (keyCode < 0 ? -keyCode : keyCode) {
            case 1:
            case 50:
                return 1;
            case 2:
            case 56:
                return 2;
            case 3:
            case 52:
                return 4;
            case 4:
            case 54:
                return 8;
            case 5:
            case 53:
                return 16384;
            case 6:
                return 4096;
            case 7:
                return 8192;
            case 49:
                return 32;
            case 51:
                return 64;
            case 55:
                return 128;
            case 48:
                return 512;
            default:
                return 0;
        }
    }

    /** Takes the new held state; every bit that was not held before counts as a press. */
    public static void setState(int newState) {
        int down = newState & ~lastState;
        pending |= down;
        if (down != 0) {
            // A second press of the same key within 8 frames is a double tap.
            if (down == lastTapBit && frame - lastTapFrame <= 8) {
                pendingDouble |= down;
                lastTapBit = 0;
            } else {
                lastTapBit = down;
                lastTapFrame = frame;
            }
        }
        lastState = newState;
        state = newState;
    }

    /**
     * Called once a frame before the scene runs: the presses collected since become this frame's.
     * Presses that no scene has looked at yet, as when the host skipped a paint, are kept.
     */
    public static void update() {
        frame++;
        if (!read) {
            pending |= pressed;
        }
        read = false;
        pressed = pending | (state & ~lastState);
        lastState = state;
        pending = 0;
        doubleTapped = pendingDouble;
        pendingDouble = 0;
    }

    public static boolean isPressed(int mask) {
        read = true;
        return ((pressed | (state & ~lastState)) & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (state & mask) != 0;
    }

    public static boolean isDoubleTapped(int mask) {
        return (doubleTapped & mask) != 0;
    }

    public static boolean anyPressed() {
        read = true;
        return (pressed | (state & ~lastState)) != 0;
    }

    public static void clear() {
        state = 0;
        lastState = 0;
        pending = 0;
        pressed = 0;
        pendingDouble = 0;
        doubleTapped = 0;
    }
}
