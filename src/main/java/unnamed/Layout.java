package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.Assets;
import game.MenuScreen;

/**
 * The menu screens' elements, read from /bin/ui.bin (tools/layout.py writes it): per screen a
 * list of {x, y, w, h, kind} and a label. Kinds: 0 an anchor or value spot (nothing drawn),
 * 1 a panel cut from UIImg1, 2 a box (button, slot) cut from UIImg2 with a border, 3 a label.
 * Elements of the popup screens 11 to 16 are placed from the popup's anchor, the bottom-right
 * corner of MenuScreen.popupRect, as MenuScreen.drawCursor places the cursor.
 */
public final class Layout {
    public static short[][][] elements;
    public static String[][] labels;
    // origin of the layout on the screen (subtracted from every element)
    public static int offsetX;
    public static int offsetY;
    // colours of drawElementStyled: the open tab, the item under the cursor, a marked slot
    public static int normalStyle = 0xFFCF00;
    public static int selectedStyle = 0x00FFFF;
    public static int markStyle = 0xFF6000;
    // -1 restarts every scrolling text; the row drawTextIn highlights
    public static int scrollIndex = -1;
    private static int selected;
    // scrolling text state by drawText key: the text and the frames it has been shown
    private static String[] scrollTexts = new String[64];
    private static int[] scrollTicks = new int[64];

    static {
        try {
            DataInputStream in = new DataInputStream(Layout.class.getResourceAsStream("/bin/ui.bin"));
            int screens = in.readShort();
            elements = new short[screens][][];
            labels = new String[screens][];
            for (int s = 0; s < screens; s++) {
                int count = in.readShort();
                elements[s] = new short[count][5];
                labels[s] = new String[count];
                for (int e = 0; e < count; e++) {
                    for (int k = 0; k < 5; k++) {
                        elements[s][e][k] = in.readShort();
                    }
                    labels[s][e] = in.readUTF();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** x, y, w, h (and kind) of an element, in layout coordinates. */
    public static short[] getRect(int screen, int element) {
        return elements[screen][element];
    }

    /** Screen position of an element's top-left corner: [x, y]. */
    private static int[] origin(int screen, int element) {
        short[] r = elements[screen][element];
        int x = r[0] - offsetX;
        int y = r[1] - offsetY;
        if (screen >= 11 && screen <= 16) {
            short[] p = MenuScreen.popupRect;
            x += p[0] + p[2];
            y += p[1] + p[3];
            if (screen == 16 && MenuScreen.dialog == 2) {
                y += 36;
            }
        }
        return new int[] { x, y };
    }

    public static void drawElement(Graphics g, int screen, int element) {
        short[] r = elements[screen][element];
        int[] o = origin(screen, element);
        int x = o[0];
        int y = o[1];
        switch (r[4]) {
            case 1:
                drawImage(g, MenuScreen.panelImage, 0x1C2A48, x, y, r[2], r[3]);
                g.setColor(0x8090B0);
                g.drawRect(x, y, r[2] - 1, r[3] - 1);
                break;
            case 2:
                drawImage(g, MenuScreen.panelImage2, 0x2E4470, x, y, r[2], r[3]);
                g.setColor(0x6A80A8);
                g.drawRect(x, y, r[2] - 1, r[3] - 1);
                break;
            default:
                break;
        }
        drawLabel(g, labels[screen][element], x, y, r[2], r[3], 0xFFFFFF);
    }

    /** Draws an element highlighted in a style colour, grown by pad pixels on each side. */
    public static void drawElementStyled(Graphics g, int screen, int element, byte pad, int style) {
        short[] r = elements[screen][element];
        int[] o = origin(screen, element);
        int x = o[0] - pad;
        int y = o[1] - pad;
        int w = r[2] + pad * 2;
        int h = r[3] + pad * 2;
        Assets.fillAlpha(g, x, y, w, h, 0x50000000 | style);
        g.setColor(style);
        g.drawRect(x, y, w - 1, h - 1);
        drawLabel(g, labels[screen][element], o[0], o[1], r[2], r[3], style);
    }

    /**
     * Draws text wrapped to the element's width from its top, at the anchor's horizontal place.
     * Text taller than the element scrolls a line every 25 frames; key tells the texts apart,
     * and a new text under a key starts from its first line.
     */
    public static void drawText(Graphics g, String text, int screen, int element, int anchor, int color,
            int outlineColor, int key) {
        if (text == null) {
            return;
        }
        short[] r = elements[screen][element];
        int[] o = origin(screen, element);
        Font font = g.getFont();
        int lineHeight = font.getHeight();
        String[] lines = Assets.wrap(text, font, r[2]);
        int visible = Math.max(1, r[3] / lineHeight);
        if (scrollIndex < 0) {
            for (int i = 0; i < scrollTexts.length; i++) {
                scrollTexts[i] = null;
            }
            scrollIndex = 0;
        }
        key &= scrollTexts.length - 1;
        if (!text.equals(scrollTexts[key])) {
            scrollTexts[key] = text;
            scrollTicks[key] = 0;
        }
        int first = 0;
        if (lines.length > visible) {
            first = scrollTicks[key]++ / 25 % (lines.length - visible + 1);
        }
        int x = o[0];
        if ((anchor & Graphics.HCENTER) != 0) {
            x += r[2] / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += r[2];
        }
        int h = (anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : (anchor & Graphics.RIGHT) != 0
                ? Graphics.RIGHT : Graphics.LEFT;
        g.setClip(o[0], o[1], r[2], Math.max(r[3], lineHeight));
        for (int i = 0; i < visible && first + i < lines.length; i++) {
            Assets.drawText(g, lines[first + i], x, o[1] + i * lineHeight, h | Graphics.TOP, color,
                    outlineColor);
        }
        g.setClip(0, 0, 320, 240);
    }

    /** Draws one list row inside area, row lines down; the selected row in selectedStyle. */
    public static void drawTextIn(Graphics g, String text, Rect area, int color, int outlineColor, int row) {
        int lineHeight = g.getFont().getHeight();
        int y = area.y + row * lineHeight;
        g.setClip(area.x, y, area.width, lineHeight);
        Assets.drawText(g, text, area.x, y, Graphics.LEFT | Graphics.TOP, row == selected ? selectedStyle : color,
                outlineColor);
        g.setClip(0, 0, 320, 240);
    }

    /** Marks list row as the selected one and restarts the scrolling texts. */
    public static void select(int row) {
        selected = row;
        scrollIndex = -1;
    }

    private static void drawImage(Graphics g, Image image, int color, int x, int y, int w, int h) {
        if (image == null || image.getWidth() < w || image.getHeight() < h) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
            return;
        }
        g.drawRegion(image, 0, 0, w, h, 0, x, y, Graphics.LEFT | Graphics.TOP);
    }

    private static void drawLabel(Graphics g, String label, int x, int y, int w, int h, int color) {
        if (label == null || label.length() == 0) {
            return;
        }
        int fh = g.getFont().getHeight();
        Assets.drawText(g, label, x + w / 2, y + (h - fh) / 2, Graphics.HCENTER | Graphics.TOP, color, -1);
    }
}
