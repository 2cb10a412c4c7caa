/*
 * Holds no state: its only member is an empty public constructor.
 */
package unnamed;

// 开机设置：在此平台上无需额外准备
public class Startup {
    public Startup() {
    }
}
