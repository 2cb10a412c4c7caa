package unnamed;

// 任务：标题、说明、状态与奖励（数据来自 /bin/fl.bin）
public final class Item {
    /** Every task of the game, indexed by task id. */
    public static Item[] all = new Item[0];

    public String title;
    public String description;
    /** Shown when the task is accepted on the task board. */
    public String acceptText;
    /** Shown when the finished task is handed in. */
    public String finishText;
    /** 0 main line, anything else a side task. */
    public int kind;
    /** 0 not accepted, 1 in progress (98 too), 99 finished but not handed in, 100 done. */
    public int status;
    /** Flags variable that mirrors status (-1 none); scripts and Hero move the task through it. */
    public int var = -1;
    /** Status value last mirrored with the variable. */
    int synced;
    /** Rewards: hero attribute and amount twice, then equipment and item ids with counts; -32768 none. */
    public short rewardType1 = -32768;
    public short rewardValue1;
    public short rewardType2 = -32768;
    public short rewardValue2;
    public short rewardEquip = -32768;
    public short rewardEquipCount;
    public short rewardItem = -32768;
    public short rewardItemCount;

    /**
     * Keeps status and its variable equal: whichever side changed since the last call wins.
     */
    void sync() {
        if (var < 0 || var >= Flags.vars.length) {
            return;
        }
        if (status != synced) {
            Flags.vars[var] = status;
        } else if (Flags.vars[var] != status) {
            status = Flags.vars[var];
        }
        synced = status;
    }
}
