package unnamed;

import javax.microedition.lcdui.Graphics;

/** A counted buff or gem: its type and how many are held; drawn as a small marker over actors. */
public final class Buff {
    public int type;
    public int count;
    public int ticks = -1;

    public void draw(Graphics g, int x, int y) {
        g.setColor(0x40C0FF - type * 0x101000);
        g.fillRect(x, y, 10, 10);
        if (count > 1) {
            g.setColor(0xFFFFFF);
            g.drawString(String.valueOf(count), x + 11, y - 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
