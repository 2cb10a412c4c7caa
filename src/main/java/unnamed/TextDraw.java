package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import game.Assets;
import game.GameState;

// 单行滚动文字：跑马灯与任务栏滚动
public final class TextDraw {
    /** Pixels the scrolling line has moved, and frames left to hold at either end. */
    private static int scroll;
    private static int hold;
    /** Marquee position: the text enters from the right edge and leaves on the left. */
    private static int marquee = -1;
    private static String marqueeText;

    /**
     * Restarts the scrolling line from its start.
     */
    public static void resetScroll() {
        scroll = 0;
        hold = 20;
    }

    /**
     * Draws one line inside the rectangle. Text wider than it scrolls left 2 px a frame, holding
     * 20 frames at the start and at the end before it starts again.
     */
    public static void drawScrolling(Graphics g, String text, Rect r, int color, int outlineColor) {
        int over = width(text) - r.width;
        if (over <= 0) {
            scroll = 0;
        } else if (hold > 0) {
            hold--;
            if (hold == 0 && scroll >= over) {
                scroll = 0;
                hold = 20;
            }
        } else {
            scroll += 2;
            if (scroll >= over) {
                scroll = over;
                hold = 20;
            }
        }
        g.setClip(r.x, r.y, r.width, r.height);
        Assets.drawText(g, text, r.x - scroll, r.y, Graphics.LEFT | Graphics.TOP, color, outlineColor);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Marquee for dialog modes 2 and 3: the text runs right to left across the rectangle, 3 px a
     * frame, once; when it has left, GameState.dialogShown is cleared.
     */
    public static void drawMarquee(Graphics g, String text, Rect r, int color, int outlineColor) {
        if (text != marqueeText || marquee < 0) {
            marqueeText = text;
            marquee = 0;
        }
        int x = r.x + r.width - marquee;
        g.setClip(r.x, r.y, r.width, r.height);
        Assets.drawText(g, text, x, r.y, Graphics.LEFT | Graphics.TOP, color, outlineColor);
        g.setClip(0, 0, 320, 240);
        marquee += 3;
        if (x + width(text) < r.x) {
            marquee = -1;
            marqueeText = null;
            GameState.dialogShown = false;
        }
    }

    private static int width(String text) {
        Font f = Res.mainFont != null ? Res.mainFont : Font.getDefaultFont();
        return f.stringWidth(text);
    }
}
