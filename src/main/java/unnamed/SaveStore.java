/*
 * Serialises the game into one byte record with DataOutputStream and reads it back in the same
 * field order with DataInputStream, so save, load, writeItems and readItems must change together.
 * save first copies live actor values into their saved variables, then writes map, hero position,
 * gold, stats, variables, task statuses, actor states, three item lists, skill slots, the 15
 * learned flags and energy. load fills Flags.vars, task statuses, actorStates, the inventory and
 * skills as it reads, but sets hero and GameState.mapId only after the whole record has been
 * parsed. Both close the store in finally.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import game.GameState;
import game.MenuScreen;

/*
 * The save game: record 1 of the RMS record store "JGZ_GAME". It holds the map, the hero (stats,
 * money, position, bag, skills), the game variables, the task states and the saved map-actor
 * states. The scripts' SAVE command writes it; Continue reads it back.
 */
public final class SaveStore {
    public static final String NAME = "JGZ_GAME";
    /** The hero read by load; GameState copies it into the live hero when the map is entered. */
    public static Hero hero;

    /**
     * The null check in the loop guard covers listRecordStores returning null when the MIDlet has
     * no stores yet.
     */
    public static boolean exists() {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (NAME.equals(names[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any failure, including a store that does not exist, is swallowed, so this can be called when
     * there is no save.
     */
    public static void delete() {
        try {
            RecordStore.deleteRecordStore(NAME);
        } catch (Exception e) {
        }
    }

    /**
     * Writes the current game into record 1. The live actors' states are stored first, as a map
     * link does, so that Continue finds this map as it was left.
     */
    public static boolean save() {
        RecordStore rs = null;
        try {
            // Walks the live actor list from headActor through nextLink until a negative index;
            // posX >> 8 and posY >> 8 drop the 8 fraction bits before the position is stored.
            for (int i = GameState.headActor; i >= 0; i = GameState.nextLink[i]) {
                Actor a = GameState.actors[i];
                if (a != null && a.hasFlag(-2147483628)) {
                    Actor.setSavedVar(a.globalId, (short) 2, a.flags);
                    Actor.setSavedVar(a.globalId, (short) 8, a.posX >> 8);
                    Actor.setSavedVar(a.globalId, (short) 9, a.posY >> 8);
                    Actor.setSavedVar(a.globalId, (short) 7, a.state);
                    Actor.setSavedVar(a.globalId, (short) 3, a.direction);
                }
            }
            // Runs after the per-actor copy and before actorStates is written below, so the record
            // reflects what this call leaves in actorStates.
            GameState.applyMapActors(GameState.mapId);
            // the board sets task states directly: mirror them into their variables first
            Flags.activeTasks();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Hero h = GameState.hero;
            out.writeShort(GameState.mapId);
            out.writeInt(h.posX);
            out.writeInt(h.posY);
            out.writeInt(h.gold);
            // Every array is written with a short length prefix, so load can read the count and
            // drop values past its own array length.
            out.writeShort(h.stats.length);
            for (int i = 0; i < h.stats.length; i++) {
                out.writeInt(h.stats[i]);
            }
            out.writeShort(Flags.vars.length);
            for (int i = 0; i < Flags.vars.length; i++) {
                out.writeInt(Flags.vars[i]);
            }
            // Only each task's status is kept; a null task writes 0, so the count still matches
            // Item.all.length.
            out.writeShort(Item.all.length);
            for (int i = 0; i < Item.all.length; i++) {
                out.writeShort(Item.all[i] == null ? 0 : Item.all[i].status);
            }
            // Each entry is a UTF key followed by a length-prefixed short array; load puts entries
            // back by key, so enumeration order does not matter.
            out.writeShort(GameState.actorStates.size());
            for (Enumeration keys = GameState.actorStates.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                short[] data = (short[]) GameState.actorStates.get(key);
                out.writeUTF(key);
                out.writeShort(data.length);
                for (int i = 0; i < data.length; i++) {
                    out.writeShort(data[i]);
                }
            }
            writeItems(out, Inventory.equipment);
            writeItems(out, Inventory.consumables);
            // Equipped slots go through a Vector so writeItems can write them; a null slot is
            // written as type -1 and keeps its position.
            Vector worn = new Vector();
            for (int i = 0; i < Inventory.equipped.length; i++) {
                worn.addElement(Inventory.equipped[i]);
            }
            writeItems(out, worn);
            // An empty slot writes id -1 and level 0, and load skips any id below zero.
            for (int i = 0; i < Skills.slots.length; i++) {
                out.writeShort(Skills.slots[i] == null ? -1 : Skills.slots[i].id);
                out.writeShort(Skills.slots[i] == null ? 0 : Skills.slots[i].level);
            }
            // The 3x5 grid is written row by row: i = 7 is row 1, column 2.
            for (int i = 0; i < 15; i++) {
                out.writeBoolean(MenuScreen.learnedSkills[i / 5][i % 5]);
            }
            out.writeInt(Hero.energy);
            out.close();
            byte[] rec = bytes.toByteArray();
            // With create true a missing store is made; a fresh store's first added record gets id
            // 1, and later saves overwrite record 1.
            rs = RecordStore.openRecordStore(NAME, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(rec, 0, rec.length);
            } else {
                rs.setRecord(1, rec, 0, rec.length);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            close(rs);
        }
    }

    /**
     * Reads record id of the named store: sets GameState.mapId, the variables, task states and
     * saved actor states, and builds hero. Returns false when there is no such save.
     */
    public static boolean load(String name, int id) {
        RecordStore rs = null;
        try {
            // create is false, so a missing store throws and the catch turns that into false.
            rs = RecordStore.openRecordStore(name, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
            int map = in.readShort();
            Hero h = new Hero();
            h.posX = in.readInt();
            h.posY = in.readInt();
            h.gold = in.readInt();
            // A shorter saved array leaves the remaining entries as they were; a longer one has
            // its extra values read and dropped.
            int n = in.readShort();
            for (int i = 0; i < n; i++) {
                int v = in.readInt();
                if (i < h.stats.length) {
                    h.stats[i] = v;
                }
            }
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                int v = in.readInt();
                if (i < Flags.vars.length) {
                    Flags.vars[i] = v;
                }
            }
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                int v = in.readShort();
                // A null or out-of-range task still has its short consumed, so the stream stays
                // aligned.
                if (i < Item.all.length && Item.all[i] != null) {
                    Item.all[i].status = v;
                    Item.all[i].synced = v;
                }
            }
            // Cleared first, so only the saved states remain after loading.
            GameState.actorStates.clear();
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                String key = in.readUTF();
                short[] data = new short[in.readShort()];
                for (int j = 0; j < data.length; j++) {
                    data[j] = in.readShort();
                }
                GameState.actorStates.put(key, data);
            }
            readItems(in, Inventory.equipment);
            readItems(in, Inventory.consumables);
            Vector worn = new Vector();
            readItems(in, worn);
            // Slots past the saved list keep their previous contents, and saved pieces past the
            // array are dropped.
            for (int i = 0; i < worn.size() && i < Inventory.equipped.length; i++) {
                Inventory.equipped[i] = (game.Item) worn.elementAt(i);
            }
            for (int i = 0; i < Skills.slots.length; i++) {
                int skill = in.readShort();
                int level = in.readShort();
                // equip(0) moves entry 0 of the learned list into slot id / 5, putting any skill
                // it replaces back on the list.
                if (skill >= 0) {
                    Skills.learn(0, skill, level);
                    Skills.equip(0);
                }
            }
            for (int i = 0; i < 15; i++) {
                MenuScreen.learnedSkills[i / 5][i % 5] = in.readBoolean();
            }
            Hero.energy = in.readInt();
            // Gems are counts of consumable stacks, so they are rebuilt only after the consumables
            // have been read.
            Skills.refreshGems();
            // Set last, so a read failure above returns false with hero and mapId unchanged.
            hero = h;
            GameState.mapId = map;
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(rs);
        }
    }

    /** Items as type, id, count, level and the attribute bonuses; a missing piece as type -1. */
    private static void writeItems(DataOutputStream out, Vector items) throws IOException {
        out.writeShort(items.size());
        for (int i = 0; i < items.size(); i++) {
            game.Item it = (game.Item) items.elementAt(i);
            // Type goes first, so -1 can stand for a null piece with no further fields.
            out.writeShort(it == null ? -1 : it.type);
            if (it != null) {
                out.writeShort(it.id);
                out.writeInt(it.count);
                out.writeShort(it.level);
                // readItems reads as many attrs as the created item's array holds, so both sides
                // rely on the item type giving the same attrs length.
                for (int j = 0; j < it.attrs.length; j++) {
                    out.writeInt(it.attrs[j]);
                }
            }
        }
    }

    private static void readItems(DataInputStream in, Vector items) throws IOException {
        // Clearing first makes loading replace the list instead of appending to it.
        items.removeAllElements();
        for (int n = in.readShort(); n > 0; n--) {
            int type = in.readShort();
            game.Item it = null;
            if (type >= 0) {
                it = game.Item.create(type, in.readShort(), in.readInt());
                it.level = in.readShort();
                for (int j = 0; j < it.attrs.length; j++) {
                    it.attrs[j] = in.readInt();
                }
                // Copies the read count into data[2] as a short after create has built the item.
                it.data[2] = (short) it.count;
            }
            items.addElement(it);
        }
    }

    private static void close(RecordStore rs) {
        try {
            // rs is null when opening failed; errors from closing are ignored.
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
