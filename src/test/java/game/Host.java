package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the MIDlet once in MicroEmulator's headless host and drives it with keys. */
public class Host {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    private static boolean started;

    public static synchronized GameState start() throws Exception {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--resizableDevice", "320", "240", "--rms", "memory", "--appclassloader",
                    "system", "game.GameMIDlet" });
        }
        for (int i = 0; i < 200 && GameMIDlet.game == null; i++) {
            Thread.sleep(50);
        }
        return GameMIDlet.game;
    }

    /**
     * Presses and releases a key on the display's thread, as the host delivers keys, so that no
     * frame's Input.clear falls between them; each is held for two frames so that the game sees it
     * however slowly it runs.
     */
    public static void press(int keyCode) throws Exception {
        onFrame(() -> GameMIDlet.game.keyPressed(keyCode));
        frames(2);
        onFrame(() -> GameMIDlet.game.keyReleased(keyCode));
        frames(2);
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    /** Waits, 30 s at the most, until the check holds; returns whether it does. */
    public static boolean until(Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return check.holds();
    }

    public static boolean waitScene(int scene) throws Exception {
        return until(() -> GameState.scene == scene);
    }

    /** The frames the game has run: Input counts one a frame. */
    public static int frame() throws Exception {
        Field f = unnamed.Input.class.getDeclaredField("frame");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** Waits until the game has run n more frames. */
    public static void frames(int n) throws Exception {
        int end = frame() + n;
        until(() -> frame() >= end);
    }

    /** Leaves the start sequence and stands on the main menu. */
    public static void toMainMenu() throws Exception {
        start();
        if (GameState.scene == 11 || GameState.scene == 0 || GameState.scene == 22) {
            waitScene(22);
            press(SOFT2);
        } else if (GameState.scene != 2) {
            // The way the pause menu and the death screen leave a game.
            onFrame(new Runnable() {
                public void run() {
                    GameState.unload(true);
                    GameState.setScene(2);
                }
            });
        }
        waitScene(2);
    }

    /**
     * Begins a new game on a map behind the emulator check: what the main menu calls after it
     * (clearAllState, resetSession, sceneSub 0, enterMap), then waits for the world (scene 4).
     */
    public static boolean newGame(final int map) throws Exception {
        toMainMenu();
        onFrame(new Runnable() {
            public void run() {
                try {
                    call("clearAllState");
                    call("resetSession");
                    set("sceneSub", Byte.valueOf((byte) 0));
                    Method m = GameState.class.getDeclaredMethod("enterMap", new Class[] { int.class });
                    m.setAccessible(true);
                    m.invoke(null, new Object[] { Integer.valueOf(map) });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // Scene 4 is set before the world is entered in the same frame: let that frame end.
        boolean inWorld = waitScene(4);
        frames(4);
        return inWorld;
    }

    /** Continues the save the way the main menu does after the emulator check, and waits for the world. */
    public static boolean continueGame() throws Exception {
        onFrame(() -> {
            try {
                call("resetSession");
                if (unnamed.SaveStore.load("JGZ_GAME", 1)) {
                    set("sceneSub", Byte.valueOf((byte) 1));
                    Method m = GameState.class.getDeclaredMethod("enterMap", new Class[] { int.class });
                    m.setAccessible(true);
                    m.invoke(null, new Object[] { Integer.valueOf(GameState.mapId) });
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        boolean inWorld = waitScene(4);
        frames(4);
        return inWorld;
    }

    /** Runs code on the display's thread between two frames, as the game's own code runs. */
    public static void onFrame(Runnable r) throws Exception {
        final Runnable job = r;
        final Object done = new Object();
        final boolean[] ran = { false };
        Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    job.run();
                } finally {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            if (!ran[0]) {
                done.wait(30000);
            }
        }
    }

    /** Holds a key down for some frames. */
    public static void hold(int keyCode, int n) throws Exception {
        onFrame(() -> GameMIDlet.game.keyPressed(keyCode));
        frames(n);
        onFrame(() -> GameMIDlet.game.keyReleased(keyCode));
        frames(1);
    }

    public static Object get(String name) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static void set(String name, Object value) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static Object call(String name) throws Exception {
        Method m = GameState.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(null);
    }
}
