package game;

// 预载：开机时先载入开场提示页的图片
public class Preloader {
    public static void load() {
        System.gc();
    }
}
