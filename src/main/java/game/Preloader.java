/*
 * Asks the virtual machine to collect garbage; it loads nothing itself.
 */
package game;

// 预载：开机载入图片之前先回收内存
public class Preloader {
    public static void load() {
        System.gc();
    }
}
