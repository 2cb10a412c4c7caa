package game;

/**
 * One inventory entry: a piece of equipment (type 0) or a stack of consumables (type 1). The
 * item tables below hold the names, texts, prices and attributes of every id. Attribute indices
 * are the hero's stat indices (1 max HP, 3 max MP, 4 attack, 5 defence, 6 critical %).
 */
public final class Item {
    public static final int EQUIPMENT = 0;
    public static final int CONSUMABLE = 1;

    // name, description, grade (text(2), the lottery's bonus factor)
    static final String[][][] TEXTS = {
        {
            { "木剑", "普通的木剑", "1" }, { "铁剑", "精铁打造的长剑", "1" },
            { "青锋剑", "锋利的宝剑", "2" }, { "赤霄剑", "传说中的火焰之剑", "3" },
            { "轩辕剑", "上古神剑", "4" },
            { "布衣", "普通的布衣", "1" }, { "皮甲", "结实的皮甲", "1" },
            { "锁子甲", "铁环编成的护甲", "2" }, { "明光铠", "闪亮的铠甲", "3" },
            { "金缕衣", "刀枪不入的宝衣", "4" },
            { "头巾", "普通的头巾", "1" }, { "皮帽", "结实的皮帽", "1" },
            { "铁盔", "精铁头盔", "2" }, { "凤翅盔", "饰有凤翅的头盔", "3" },
            { "紫金冠", "紫金打造的宝冠", "4" },
            { "回春戒", "增加生命上限", "1" }, { "聚灵戒", "增加魔法上限", "1" },
            { "护心镜", "增加攻击", "2" }, { "玄武佩", "增加防御", "2" },
            { "龙纹玉", "增加暴击", "3" },
        },
        {
            { "小还魂丹", "恢复100点生命", "0" }, { "中还魂丹", "恢复300点生命", "0" },
            { "大还魂丹", "恢复800点生命", "0" }, { "九转金丹", "生命和魔法全满", "0" },
            { "小回灵散", "恢复50点魔法", "0" }, { "中回灵散", "恢复150点魔法", "0" },
            { "大回灵散", "恢复400点魔法", "0" }, { "怒气丹", "怒气全满", "0" },
            { "玄铁", "强化武器的材料", "0" }, { "玉石", "强化护甲的材料", "0" },
            { "金锭", "可以卖出换钱", "0" }, { "银锭", "可以卖出换钱", "0" },
            { "物品奖券", "可在物品转盘抽奖", "0" }, { "武器奖券", "可在装备转盘抽武器", "0" },
            { "护甲奖券", "可在装备转盘抽护甲", "0" }, { "头盔奖券", "可在装备转盘抽头盔", "0" },
            { "饰品奖券", "可在饰品转盘抽饰品", "0" },
            { "灵珠", "妖兽身上的灵珠", "0" },
        },
    };

    // equipment: slot, required level, price, shops (bit n: shop n sells it), then attrs 1, 3, 4, 5, 6
    public static final short[][] EQUIP = {
        { 0, 1, 100, 1, 0, 0, 0, 0, 0 }, { 0, 3, 500, 1, 0, 0, 15, 0, 1 },
        { 0, 8, 1500, 2, 0, 0, 35, 0, 3 }, { 0, 14, 4000, 4, 0, 0, 60, 0, 5 },
        { 0, 20, 9000, 0, 0, 0, 90, 0, 8 },
        { 1, 1, 100, 1, 0, 0, 0, 0, 0 }, { 1, 3, 500, 1, 40, 0, 0, 10, 0 },
        { 1, 8, 1500, 2, 80, 0, 0, 25, 0 }, { 1, 14, 4000, 4, 150, 0, 0, 45, 0 },
        { 1, 20, 9000, 0, 250, 0, 0, 70, 0 },
        { 2, 1, 80, 1, 0, 0, 0, 0, 0 }, { 2, 3, 400, 1, 30, 10, 0, 3, 0 },
        { 2, 8, 1200, 2, 60, 20, 0, 8, 0 }, { 2, 14, 3500, 4, 120, 40, 0, 12, 0 },
        { 2, 20, 8000, 0, 200, 60, 0, 18, 0 },
        { 3, 1, 600, 0, 50, 0, 0, 0, 0 }, { 3, 1, 600, 0, 0, 30, 0, 0, 0 },
        { 3, 5, 1200, 0, 0, 0, 10, 0, 0 }, { 3, 5, 1200, 0, 0, 0, 0, 10, 0 },
        { 3, 10, 2000, 0, 0, 0, 0, 0, 5 },
    };
    static final byte[] EQUIP_ATTRS = { 1, 3, 4, 5, 6 };

    // consumables: group (0 usable, 4 material), screen that uses it (4 forge, 5 lottery, 0 any),
    // price, shops (bit n: shop n sells it), amount restored
    public static final short[][] USE = {
        { 0, 0, 50, 7, 100 }, { 0, 0, 150, 6, 300 }, { 0, 0, 400, 4, 800 }, { 0, 0, 1000, 4, 0 },
        { 0, 0, 50, 7, 50 }, { 0, 0, 150, 6, 150 }, { 0, 0, 400, 4, 400 }, { 0, 0, 300, 6, 0 },
        { 4, 4, 100, 7, 0 }, { 4, 4, 100, 7, 0 }, { 4, 0, 1000, 0, 0 }, { 4, 0, 400, 0, 0 },
        { 0, 5, 200, 7, 0 }, { 0, 5, 500, 6, 0 }, { 0, 5, 500, 6, 0 }, { 0, 5, 500, 6, 0 },
        { 0, 5, 1000, 4, 0 },
        { 4, 0, 100, 0, 0 },
    };

    public short type;
    public short id;
    public int count;
    // icon frame of GameData.anims[GameData.iconSet]
    public int icon;
    // forge level of equipment, from 1
    public int level;
    // bonus per hero stat index
    public int[] attrs = new int[14];
    // type, id and count as one record
    public short[] data;

    /** Returns null for an id the tables do not hold. */
    public static Item create(int type, int id, int count) {
        if (type < 0 || type > 1 || id < 0 || id >= TEXTS[type].length) {
            return null;
        }
        Item item = new Item();
        item.type = (short) type;
        item.id = (short) id;
        item.count = count;
        if (type == EQUIPMENT) {
            item.icon = id;
            item.level = 1;
            for (int i = 0; i < EQUIP_ATTRS.length; i++) {
                item.attrs[EQUIP_ATTRS[i]] = EQUIP[id][4 + i];
            }
        } else {
            item.icon = TEXTS[EQUIPMENT].length + id;
        }
        item.data = new short[] { (short) type, (short) id, (short) count };
        return item;
    }

    public static Item create(int type, int id) {
        return create(type, id, 1);
    }

    /** 0 name, 1 description, 2 grade. */
    public String text(int i) {
        return TEXTS[type][id][i];
    }

    public String getName() {
        return text(0);
    }
}
