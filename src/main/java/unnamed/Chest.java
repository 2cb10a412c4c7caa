package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import game.Assets;
import game.GameState;

/*
 * The chest of scene 26. open() fills the empty slots with loot picked from the loot table of
 * /bin/fl.bin by the chest's cell and the number of defused bombs (variable 13); the player takes
 * items into the inventory, and what is left stays in the slots for the next chest.
 */
public final class Chest {
    /** Loot waiting in the chest (game.Item), null when empty. A new game clears them. */
    public static game.Item[] slots = new game.Item[4];
    /** Loot table: {type (0 equipment, 1 item), id, count} per entry. */
    private static short[][] loot = new short[0][];
    private static int cursor;

    static void load(DataInputStream in) throws IOException {
        int n = in.readShort();
        loot = new short[n][3];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < 3; j++) {
                loot[i][j] = in.readShort();
            }
        }
    }

    /**
     * Opens the chest of the screen cell (cellX, cellY) in scene 26; back returns to the scene
     * that opened it.
     */
    public static void open(int cellX, int cellY) {
        if (loot.length > 0) {
            int pick = (cellX * 7 + cellY * 13 + Flags.vars[13] * 5) & 0x7FFFFFFF;
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] == null && (i == 0 || (pick + i) % 3 != 0)) {
                    short[] e = loot[(pick + i) % loot.length];
                    slots[i] = game.Item.create(e[0], e[1], e[2]);
                }
            }
        }
        cursor = 0;
        Input.clear();
        GameState.setScene(26);
    }

    /**
     * Up and down pick a slot, fire takes it, back closes the chest.
     */
    public static void update() {
        if (Input.isPressed(1)) {
            cursor = (cursor + slots.length - 1) % slots.length;
        } else if (Input.isPressed(2)) {
            cursor = (cursor + 1) % slots.length;
        } else if (Input.isPressed(20480)) {
            take(cursor);
        } else if (Input.isPressed(8192)) {
            Input.clear();
            GameState.setScene(GameState.prevScene == 26 ? 4 : GameState.prevScene);
            return;
        }
        Input.clear();
    }

    private static void take(int i) {
        game.Item it = slots[i];
        if (it == null) {
            return;
        }
        if (it.type == 0) {
            for (int k = 0; k < it.count; k++) {
                Inventory.equipment.addElement(game.Item.create(it.type, it.id, 1));
            }
        } else {
            Inventory.addItem(it.type, it.id, it.count);
        }
        slots[i] = null;
    }

    public static void draw(Graphics g) {
        GameState.drawWorld(g);
        g.setClip(0, 0, 320, 240);
        Assets.fillAlpha(g, 0, 0, 320, 240, 0x60404040);
        Sound.drawPanel(g, 60, 40, 200, 160, 0);
        Assets.drawText(g, "宝箱", 160, 50, Graphics.HCENTER | Graphics.TOP, 0xFFCF00, 0x8D560F);
        for (int i = 0; i < slots.length; i++) {
            String s = slots[i] == null ? "（空）" : slots[i].text(0) + " X" + slots[i].count;
            int color = i == cursor ? 0xFFFFFF : 0xFFCF00;
            Assets.drawText(g, (i == cursor ? "> " : "  ") + s, 80, 80 + i * (Res.fontHeight + 6),
                    Graphics.LEFT | Graphics.TOP, color, 0x8D560F);
        }
        GameState.drawSoftKeys(g, "取出", "返回", 0xFFCF00, -1);
    }
}
