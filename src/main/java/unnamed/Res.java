package unnamed;

import javax.microedition.lcdui.Font;

// 公用文字资源：字体、字号、调色板与软键标签
public class Res {
    public static Font mainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font altFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font extraFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** Width of one full-width character and height of a line in the main font. */
    public static int charWidth = mainFont.charWidth('国');
    public static int fontHeight = mainFont.getHeight();
    /** Text colours by style index; 0 is drawn white by its caller. */
    public static int[] palette = { 0xFFFFFF, 0xFFCF00, 0x00FF00, 0xFF0000, 0x03ACFF, 0x00FFFF };
    public static String[] soundOptions = { "开启音乐", "关闭音乐" };
    public static String[] selectKeys = { "确定", "返回" };
    public static String[] confirmKeys = { "确定", "返回" };
    public static String[] yesNoKeys = { "是", "否" };
}
