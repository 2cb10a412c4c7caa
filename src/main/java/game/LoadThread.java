/*
 * Calls GameState.nextLoadStep repeatedly, yielding between calls, until it returns 100 or more.
 */
package game;

// 载入线程：反复执行载入步骤直到进度100
public class LoadThread extends Thread {
    public void run() {
        while (GameState.nextLoadStep() < 100) {
            Thread.yield();
        }
    }
}
