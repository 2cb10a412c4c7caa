package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.rms.RecordStore;

import game.GameState;

/*
 * The save game: record 1 of the RMS record store "JGZ_GAME". It holds the map, the hero (stats,
 * money, position), the game variables, the task states and the saved map-actor states.
 */
public final class SaveStore {
    public static final String NAME = "JGZ_GAME";
    /** The hero read by load; GameState copies it into the live hero when the map is entered. */
    public static Hero hero;

    public static boolean exists() {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (NAME.equals(names[i])) {
                return true;
            }
        }
        return false;
    }

    public static void delete() {
        try {
            RecordStore.deleteRecordStore(NAME);
        } catch (Exception e) {
        }
    }

    /**
     * Writes the current game into record 1.
     */
    public static boolean save() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Hero h = GameState.hero;
            out.writeShort(GameState.mapId);
            out.writeInt(h.posX);
            out.writeInt(h.posY);
            out.writeInt(h.gold);
            out.writeShort(h.stats.length);
            for (int i = 0; i < h.stats.length; i++) {
                out.writeInt(h.stats[i]);
            }
            out.writeShort(Flags.vars.length);
            for (int i = 0; i < Flags.vars.length; i++) {
                out.writeInt(Flags.vars[i]);
            }
            out.writeShort(Item.all.length);
            for (int i = 0; i < Item.all.length; i++) {
                out.writeShort(Item.all[i] == null ? 0 : Item.all[i].status);
            }
            out.writeShort(GameState.hashtable.size());
            for (Enumeration keys = GameState.hashtable.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                short[] data = (short[]) GameState.hashtable.get(key);
                out.writeUTF(key);
                out.writeShort(data.length);
                for (int i = 0; i < data.length; i++) {
                    out.writeShort(data[i]);
                }
            }
            out.close();
            byte[] rec = bytes.toByteArray();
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
            rs = RecordStore.openRecordStore(name, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
            int map = in.readShort();
            Hero h = new Hero();
            h.posX = in.readInt();
            h.posY = in.readInt();
            h.gold = in.readInt();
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
                if (i < Item.all.length && Item.all[i] != null) {
                    Item.all[i].status = v;
                    Item.all[i].synced = v;
                }
            }
            GameState.hashtable.clear();
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                String key = in.readUTF();
                short[] data = new short[in.readShort()];
                for (int j = 0; j < data.length; j++) {
                    data[j] = in.readShort();
                }
                GameState.hashtable.put(key, data);
            }
            hero = h;
            GameState.mapId = map;
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
