/*
 * Clears Input's held, pressed and double-tap bits so startup begins with no keys down.
 */
package unnamed;

// 开机初始化：清空按键状态
public class Init {
    public static void load() {
        Input.clear();
    }
}
