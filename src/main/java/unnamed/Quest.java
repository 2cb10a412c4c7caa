package unnamed;

// 任务板：每个关卡一块，列出可接的任务
public final class Quest {
    /** One board per stage; GameState opens all[stageIndex - 1] in scene 14. */
    public static Quest[] all = new Quest[0];

    /** Task ids into Item.all, padded to at least three entries for the three-row list. */
    public int[] taskIds;
    public int taskCount;

    public Quest(int[] ids) {
        taskCount = ids.length;
        taskIds = new int[Math.max(3, ids.length)];
        for (int i = 0; i < taskIds.length; i++) {
            taskIds[i] = ids.length == 0 ? 0 : ids[i < ids.length ? i : 0];
        }
    }
}
