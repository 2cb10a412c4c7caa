package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Input;
import unnamed.Res;

// 开场提示页（场景11）与更多游戏页（场景25）
public class Dialog {
    private static Image splash;
    private static int ticks;

    public Dialog() {
        splash = Assets.loadImage("splash");
        ticks = 0;
    }

    /** Scene 11: shows the splash for 30 frames, or until a key, then the logos. */
    public static void update() {
        if (++ticks > 30 || Input.anyPressed()) {
            splash = null;
            GameState.setScene(0);
        }
    }

    /**
     * From the main menu it opens the more games page, scene 25; on that page back or confirm
     * returns to the main menu.
     */
    public static void update(boolean moreGames) {
        if (GameState.scene != 25) {
            GameState.setScene(25);
            return;
        }
        ticks++;
        if (Input.isPressed(8192) || Input.isPressed(20480)) {
            GameState.setScene(2);
        }
    }

    public static void open() {
        ticks = 0;
    }

    public static void draw(Graphics g) {
        GameState.clearScreen(g, 0xFFFFFF);
        if (splash != null) {
            g.drawImage(splash, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public static void draw(Graphics g, boolean moreGames) {
        GameState.clearScreen(g, 0);
        Assets.drawText(g, "更多游戏", 160, 60, Graphics.HCENTER | Graphics.TOP, 0xFFCF00, 0x8D560F);
        Assets.drawText(g, "敬请期待", 160, 120, Graphics.HCENTER | Graphics.TOP, 0x03ACFF, -1);
        GameState.drawSoftKeys(g, null, Res.confirmKeys[1], 0xFFCF00, 0);
    }
}
