package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A short visual at a world position (1/256 pixel): a rising text label or a spark that grows
 * and fades. draw returns true once it has finished.
 */
public final class Effect {
    public int x;
    public int y;
    public int color;
    public String text;
    public int ticks;
    public int life;
    public boolean blocking;

    public Effect(int x, int y, String text, int color, int life) {
        this.x = x;
        this.y = y;
        this.text = text;
        this.color = color;
        this.life = life;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public boolean draw(Graphics g) {
        int sx = (x >> 8) - Config.viewX;
        int sy = (y >> 8) - Config.viewY;
        g.setClip(0, 0, 320, 240);
        if (text != null) {
            sy -= ticks * 2;
            g.setColor(0);
            g.drawString(text, sx + 1, sy + 1, Graphics.BOTTOM | Graphics.HCENTER);
            g.setColor(color);
            g.drawString(text, sx, sy, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            int r = 2 + ticks * 2;
            g.setColor(color);
            g.drawArc(sx - r, sy - r, r * 2, r * 2, 0, 360);
        }
        return ++ticks >= life;
    }

    /** A rising text at a world position, drawn over the HUD by Hero.drawOverlay. */
    public static void label(int x, int y, String text, int color) {
        EffectLists.labels.addElement(new Effect(x, y, text, color, 16));
    }

    /** Draws every effect of the list and drops the finished ones. */
    public static void drawAll(Graphics g, Vector list) {
        for (int i = 0; i < list.size(); i++) {
            if (((Effect) list.elementAt(i)).draw(g)) {
                list.removeElementAt(i--);
            }
        }
    }
}
