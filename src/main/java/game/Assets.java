package game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Res;
import unnamed.Sound;

// 公用工具：图片载入、随机数、角度、矩形、带描边文字、换行与半透明填充
public class Assets {
    private static Random rnd = new Random();

    /** Loads "/name.png", or returns null when it is missing. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            System.out.println("missing image " + name);
            return null;
        }
    }

    /** Loads an image kept inside a pack, that is the folder of that name. */
    public static Image loadPackedImage(String pack, String name) {
        return loadImage(pack + "/" + name);
    }

    /** A random int from min to max, both included. */
    public static int random(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + (rnd.nextInt() >>> 1) % (max - min + 1);
    }

    /** Angles are 0 to 255 for a full turn; y grows downwards as on the screen. */
    public static int cosStep(int length, int angle) {
        return (int) (length * Math.cos(angle * Math.PI / 128));
    }

    public static int sinStep(int length, int angle) {
        return (int) (length * Math.sin(angle * Math.PI / 128));
    }

    /** The angle, 0 to 255, that points along (dx, dy). */
    public static int angle(int dx, int dy) {
        int best = 0;
        double bestDot = -Double.MAX_VALUE;
        for (int a = 0; a < 256; a++) {
            double dot = dx * Math.cos(a * Math.PI / 128) + dy * Math.sin(a * Math.PI / 128);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public static int distance(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /** Rectangles are {left, top, right, bottom}. */
    public static boolean intersects(short[] a, short[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    public static boolean pointInRect(int x, int y, short[] r) {
        return x >= r[0] && x < r[2] && y >= r[1] && y < r[3];
    }

    /** Fills a rectangle in an ARGB colour, blending its alpha over what is drawn. */
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        // drawRGB does not blend on every host (MicroEmulator copies the pixels); an image does
        Image line = Image.createRGBImage(row, w, 1, true);
        for (int j = 0; j < h; j++) {
            g.drawImage(line, x, y + j, Graphics.LEFT | Graphics.TOP);
        }
    }

    /** Draws text with a one-pixel outline; an outline colour of -1 draws none. */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
        if (text == null) {
            return;
        }
        if (outlineColor != -1) {
            g.setColor(outlineColor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Breaks text into lines no wider than width; '|' and '\n' also break a line. */
    public static String[] wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '|' || c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                continue;
            }
            int cw = font.charWidth(c);
            if (lineWidth + cw > width && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += cw;
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Draws lines 20 pixels apart from y down, on the frame's graphics. */
    public static void drawLines(String[] lines, int x, int y, int color, int outlineColor, int anchor) {
        Graphics g = GameState.currentGraphics;
        g.setClip(0, 0, 320, 240);
        for (int i = 0; i < lines.length; i++) {
            drawText(g, lines[i], x, y + 20 * i, anchor, color, outlineColor);
        }
    }

    /** A centred message panel with the soft-key labels under it. */
    public static void drawMessage(Graphics g, String text, String leftKey, String rightKey, int color, int outlineColor) {
        String[] lines = wrap(text, Res.mainFont, 200);
        int h = lines.length * (Res.fontHeight + 2) + 16;
        g.setClip(0, 0, 320, 240);
        fillAlpha(g, 50, 120 - h / 2, 220, h, 0xC0000000);
        g.setColor(color);
        g.drawRect(50, 120 - h / 2, 219, h - 1);
        for (int i = 0; i < lines.length; i++) {
            drawText(g, lines[i], 160, 120 - h / 2 + 8 + i * (Res.fontHeight + 2), Graphics.HCENTER | Graphics.TOP, color, outlineColor);
        }
        GameState.drawSoftKeys(g, leftKey, rightKey, color, outlineColor);
    }

    /** A panel at rect {_, x, y, w, h} with the text wrapped inside and centred. */
    public static void drawPopup(Graphics g, String text, int[] rect, int color, int outlineColor, boolean outlined) {
        Sound.drawPanel(g, rect[1], rect[2], rect[3], rect[4], 0);
        String[] lines = wrap(text, Res.mainFont, rect[3] - 12);
        int top = rect[2] + (rect[4] - lines.length * Res.fontHeight) / 2;
        g.setClip(rect[1], rect[2], rect[3], rect[4]);
        for (int i = 0; i < lines.length; i++) {
            drawText(g, lines[i], rect[1] + rect[3] / 2, top + i * Res.fontHeight, Graphics.HCENTER | Graphics.TOP, color,
                    outlined ? outlineColor : -1);
        }
        g.setClip(0, 0, 320, 240);
    }

    /** One line of text clipped to a box of the given width and height. */
    public static void drawTextBox(Graphics g, String text, int x, int y, int w, int h, int color, int outlineColor) {
        g.setClip(x, y, w, h);
        drawText(g, text, x, y, Graphics.LEFT | Graphics.TOP, color, outlineColor);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Draws the text wrapped to the box {_, x, y, w, h}, offsetY below the box top and clipped to
     * it, in the colour already set. Returns the box's y plus the height of the
     * whole text.
     */
    public static int drawScrollText(Graphics g, String text, int offsetY, int[] box, int anchor) {
        String[] lines = wrap(text, g.getFont(), box[3] - 4);
        int lineH = g.getFont().getHeight() + 2;
        g.setClip(box[1], box[2], box[3], box[4]);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], box[1] + 2, box[2] + offsetY + i * lineH, anchor);
        }
        g.setClip(0, 0, 320, 240);
        return box[2] + lines.length * lineH;
    }
}
