package unnamed;

import java.util.Vector;

import game.GameState;
import game.Item;

/**
 * The hero's bag: equipment pieces (one Item each), consumable stacks, the four worn pieces, the
 * list the menu shows (shown) and the lottery's prize pool. Worn pieces add their attrs to the
 * hero's stats through addBonus.
 */
public final class Inventory {
    public static Vector equipment = new Vector();
    public static Vector consumables = new Vector();
    public static Item[] equipped = new Item[4];
    public static Vector shown = new Vector();
    public static Vector prizePool = new Vector();

    static {
        reset();
    }

    /** An empty bag and the plain starting pieces (no bonuses) in the four slots. */
    public static void reset() {
        equipment.removeAllElements();
        consumables.removeAllElements();
        shown.removeAllElements();
        prizePool.removeAllElements();
        for (int i = 0; i < equipped.length; i++) {
            equipped[i] = Item.create(Item.EQUIPMENT, i * 5, 1);
            // the hero's base stats already hold the starting kit: its pieces add nothing
            equipped[i].attrs = new int[14];
        }
        Skills.refreshGems();
    }

    /** The equipment slot of an equipment id: 0 weapon, 1 armour, 2 helmet, 3 accessory. */
    public static int slotOf(int id) {
        return id / 5;
    }

    public static int price(int type, int id) {
        if (type == Item.EQUIPMENT) {
            return equipRow(id)[2];
        }
        return useRow(id)[2];
    }

    private static short[] equipRow(int id) {
        return Item.EQUIP[id];
    }

    private static short[] useRow(int id) {
        return Item.USE[id];
    }

    /** Adds count pieces of equipment, or count to the consumable's stack. */
    public static void addItem(int type, int id, int count) {
        if (type == Item.EQUIPMENT) {
            for (int i = 0; i < count; i++) {
                equipment.addElement(Item.create(type, id, 1));
            }
            return;
        }
        for (int i = 0; i < consumables.size(); i++) {
            Item owned = (Item) consumables.elementAt(i);
            if (owned.id == id) {
                owned.count += count;
                Skills.refreshGems();
                return;
            }
        }
        consumables.addElement(Item.create(type, id, count));
        Skills.refreshGems();
    }

    /** Adds value to one hero stat; a lowered maximum also lowers its current value. */
    public static void addBonus(int stat, int value) {
        Hero hero = GameState.hero;
        if (hero == null) {
            return;
        }
        hero.stats[stat] += value;
        if (stat == 1 && hero.stats[0] > hero.stats[1]) {
            hero.stats[0] = hero.stats[1];
        } else if (stat == 3 && hero.stats[2] > hero.stats[3]) {
            hero.stats[2] = hero.stats[3];
        }
    }

    /**
     * Uses one of consumable stack i: potions restore HP and MP up to the maximum, id 7 fills the
     * energy, tickets are just spent (the lottery spins after). The stack goes when empty.
     */
    public static void use(int i) {
        Item item = (Item) consumables.elementAt(i);
        Hero hero = GameState.hero;
        int amount = useRow(item.id)[4];
        if (item.id <= 2) {
            hero.stats[0] = Math.min(hero.stats[0] + amount, hero.stats[1]);
        } else if (item.id == 3) {
            hero.stats[0] = hero.stats[1];
            hero.stats[2] = hero.stats[3];
        } else if (item.id <= 6) {
            hero.stats[2] = Math.min(hero.stats[2] + amount, hero.stats[3]);
        } else if (item.id == 7) {
            Hero.energy = Hero.energyMax;
        }
        item.count--;
        if (item.count <= 0) {
            consumables.removeElementAt(i);
        }
        Skills.refreshGems();
    }

    /**
     * Wears equipment piece i in its slot; the piece worn before goes back to the bag. Returns
     * false when the hero's level is below the piece's required level.
     */
    public static boolean equip(int i) {
        Item item = (Item) equipment.elementAt(i);
        Hero hero = GameState.hero;
        if (hero != null && hero.stats[19] < equipRow(item.id)[1]) {
            return false;
        }
        int slot = slotOf(item.id);
        Item old = equipped[slot];
        for (int k = 0; k < item.attrs.length; k++) {
            int diff = item.attrs[k] - (old == null ? 0 : old.attrs[k]);
            if (diff != 0) {
                addBonus(k, diff);
            }
        }
        equipment.removeElementAt(i);
        if (old != null) {
            equipment.addElement(old);
        }
        equipped[slot] = item;
        return true;
    }

    public static boolean sameAttributes(int[] a, int[] b) {
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the consumables of a group (0 usable, 4 materials); with only set, just those the
     * given menu screen uses (4 forge materials, 5 lottery tickets). Returns the count shown.
     */
    public static int filterItems(int group, int screen, boolean only) {
        // the menu edits consumables directly too, so listing them also re-syncs the HUD counts
        Skills.refreshGems();
        shown.removeAllElements();
        for (int i = 0; i < consumables.size(); i++) {
            Item item = (Item) consumables.elementAt(i);
            short[] row = useRow(item.id);
            if (row[0] == group && (!only || row[1] == screen)) {
                shown.addElement(item);
            }
        }
        return shown.size();
    }

    /** Shows the bag's equipment below slot (below) or from slot on. Returns the count shown. */
    public static int filterEquipment(int slot, boolean below) {
        shown.removeAllElements();
        for (int i = 0; i < equipment.size(); i++) {
            Item item = (Item) equipment.elementAt(i);
            if ((slotOf(item.id) < slot) == below) {
                shown.addElement(item);
            }
        }
        return shown.size();
    }

    /**
     * Shows what shop shopType sells of one type: consumables (type 1) usable ones, or with
     * second set materials; equipment (type 0) below the accessory slot, or with second set
     * accessories. Returns the count shown.
     */
    public static int filterShop(int shopType, int type, boolean second) {
        shown.removeAllElements();
        short[][] table = type == Item.EQUIPMENT ? Item.EQUIP : Item.USE;
        for (int id = 0; id < table.length; id++) {
            short[] row = table[id];
            if ((row[3] & (1 << shopType)) == 0) {
                continue;
            }
            boolean isSecond = type == Item.EQUIPMENT ? row[0] >= 3 : row[0] == 4;
            if (isSecond == second) {
                shown.addElement(Item.create(type, id, 1));
            }
        }
        return shown.size();
    }

    /**
     * Fills the lottery's prize pool: category 1 every consumable but the tickets, category 0
     * the equipment of slot - 1. With clear unset the new prizes are added to the old ones.
     */
    public static void fillPrizePool(byte category, byte slot, boolean clear) {
        if (clear) {
            prizePool.removeAllElements();
        }
        if (category == 1) {
            for (int id = 0; id < Item.USE.length; id++) {
                if (Item.USE[id][1] != 5) {
                    prizePool.addElement(Item.create(Item.CONSUMABLE, id, 1));
                }
            }
        } else {
            for (int id = 0; id < Item.EQUIP.length; id++) {
                if (slotOf(id) == slot - 1) {
                    prizePool.addElement(Item.create(Item.EQUIPMENT, id, 1));
                }
            }
        }
    }
}
