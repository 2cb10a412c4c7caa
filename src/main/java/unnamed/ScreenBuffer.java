/*
 * Wraps one mutable off-screen Image, created at the given width and height.
 */
package unnamed;

import javax.microedition.lcdui.Image;

// 离屏缓冲：一张与屏幕等大的可绘图片
public class ScreenBuffer {
    public Image image;

    public ScreenBuffer(int width, int height) {
        image = Image.createImage(width, height);
    }
}
