package unnamed;

/**
 * Item tables: itemTable[0] lists the potion ids (the quick items start with entries 3 and 5),
 * equipTypes the slot of each equipment id; ids at or past equipTypes.length are consumables.
 */
public final class ItemData {
    public static final short[][] itemTable = { { 0, 1, 2, 3, 4, 5, 6 } };
    // 0 weapon, 1 armour, 2 helmet, 3 boots, 4 ring, 5 amulet
    public static final short[] equipTypes = { 0, 0, 0, 1, 1, 1, 2, 2, 3, 3, 4, 5 };
}
