/*
 * Entry point for the app: the first start builds the single GameState and shows it, and
 * destroying the app clears GameState.running.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 程序入口：创建唯一的GameState并显示
public class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    public static GameState game;
    public static GameState screen;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // A later start shows the existing game instead of building another.
        if (game == null) {
            game = new GameState();
            screen = game;
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameState.running = false;
        notifyDestroyed();
    }
}
