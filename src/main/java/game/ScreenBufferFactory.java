/*
 * Creates the off-screen buffer at a fixed 320 by 240 size.
 */
package game;

import unnamed.ScreenBuffer;

// 按屏幕尺寸创建离屏缓冲
public class ScreenBufferFactory {
    public static ScreenBuffer create() {
        return new ScreenBuffer(320, 240);
    }
}
