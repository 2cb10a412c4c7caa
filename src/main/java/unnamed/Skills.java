package unnamed;

import java.util.Vector;

import game.Item;
import game.MenuScreen;

/**
 * Learned skills and the five skill slots. A skill id's slot is id / 5, so ids 15 to 19 are the
 * buff skills of slot 3. The gems are the potion counts the HUD shows: one Buff per potion id 0
 * to 6 held in the inventory (type = id, count = stack size).
 */
public final class Skills {
    public static Skills[] slots = new Skills[5];
    public static Vector gems = new Vector();
    // learned skills not in a slot, in the order learned
    private static Vector learned = new Vector();

    public int id;
    public int level;
    // buff strengths by buff (id - 15): combo factor, combo damage factor, frames without
    // cooldowns, frames the pet attacks, damage bonus %
    public int[] values = new int[5];

    /** Forgets every skill (the skills page's too) and empties the slots, the gems and the inventory. */
    public static void reset() {
        learned.removeAllElements();
        MenuScreen.learnedSkills = new boolean[3][5];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }
        Inventory.reset();
    }

    /**
     * Kind 0 learns skill id at level amount (a known skill takes the higher level); kind 1
     * adds amount of consumable id to the inventory.
     */
    public static void learn(int kind, int id, int amount) {
        if (kind == 1) {
            Inventory.addItem(Item.CONSUMABLE, id, amount);
            return;
        }
        Skills skill = find(id);
        if (skill == null) {
            skill = new Skills();
            skill.id = id;
            learned.addElement(skill);
        }
        if (amount > skill.level) {
            skill.level = amount;
        }
        int l = skill.level;
        skill.values[0] = 1 + l;
        skill.values[1] = 1 + l;
        skill.values[2] = 100 + 100 * l;
        skill.values[3] = 100 + 100 * l;
        skill.values[4] = 20 * l;
    }

    /**
     * Puts learned skill index into its slot; the skill it replaces goes back to the learned
     * list. Returns false for an index past the list.
     */
    public static boolean equip(int index) {
        if (index < 0 || index >= learned.size()) {
            return false;
        }
        Skills skill = (Skills) learned.elementAt(index);
        learned.removeElementAt(index);
        int slot = Math.min(skill.id / 5, slots.length - 1);
        if (slots[slot] != null) {
            learned.addElement(slots[slot]);
        }
        slots[slot] = skill;
        return true;
    }

    private static Skills find(int id) {
        for (int i = 0; i < learned.size(); i++) {
            if (((Skills) learned.elementAt(i)).id == id) {
                return (Skills) learned.elementAt(i);
            }
        }
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].id == id) {
                return slots[i];
            }
        }
        return null;
    }

    /** Rebuilds the gems from the inventory's potion stacks. */
    static void refreshGems() {
        gems.removeAllElements();
        for (int i = 0; i < Inventory.consumables.size(); i++) {
            Item item = (Item) Inventory.consumables.elementAt(i);
            if (item.id <= 6) {
                Buff buff = new Buff();
                buff.type = item.id;
                buff.count = item.count;
                gems.addElement(buff);
            }
        }
    }
}
