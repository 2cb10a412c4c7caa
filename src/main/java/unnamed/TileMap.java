package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * One map of 16x16 tiles: a back and a front layer of tile numbers (-1 empty), their tile
 * definitions (frame, transform pairs) and frames (tile set, region pairs), and an attribute
 * layer (0 empty, 1 solid, 17 platform). File /bin/ty.bin: short setCount, per set UTF image
 * name (cut in 16x16 cells); short mapCount, per map int byteLength, short w, short h, byte
 * layerCount, then for back and front: short n, 2n bytes of defs, short m, 2m bytes of frames;
 * then w*h bytes each of the back, front and attribute layers.
 */
public final class TileMap {
    public static final int tileWidth = 16;
    public static final int tileHeight = 16;
    /** Tile sets of the loaded map, in the file's order. */
    public static AnimBank[] tileSets;
    /** Tile set sheets already loaded, by image name. */
    public static Hashtable cache;

    public int widthInTiles;
    public int heightInTiles;
    public int pixelWidth;
    public int pixelHeight;
    public int layerCount;
    public byte[] backLayer;
    public byte[] frontLayer;
    public byte[] attributes;
    public byte[] backTileDefs;
    public byte[] backFrames;
    public byte[] frontTileDefs;
    public byte[] frontFrames;

    public static TileMap create() {
        if (cache == null) {
            cache = new Hashtable();
        }
        return new TileMap();
    }

    public final void load(int mapId, String path) {
        DataInputStream in = null;
        try {
            in = AnimBank.open(path);
            tileSets = new AnimBank[in.readShort()];
            for (int i = 0; i < tileSets.length; i++) {
                String name = in.readUTF();
                AnimBank set = (AnimBank) cache.get(name);
                if (set == null || set.image == null) {
                    set = AnimBank.grid(name, tileWidth, tileHeight);
                    cache.put(name, set);
                }
                tileSets[i] = set;
            }
            int mapCount = in.readShort();
            for (int i = 0; i < mapId && i < mapCount; i++) {
                AnimBank.skip(in, in.readInt());
            }
            in.readInt();
            widthInTiles = in.readShort();
            heightInTiles = in.readShort();
            layerCount = in.readByte();
            pixelWidth = widthInTiles * tileWidth;
            pixelHeight = heightInTiles * tileHeight;
            backTileDefs = readBytes(in, in.readShort() * 2);
            backFrames = readBytes(in, in.readShort() * 2);
            frontTileDefs = readBytes(in, in.readShort() * 2);
            frontFrames = readBytes(in, in.readShort() * 2);
            int cells = widthInTiles * heightInTiles;
            backLayer = readBytes(in, cells);
            frontLayer = readBytes(in, cells);
            attributes = readBytes(in, cells);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            AnimBank.close(in);
        }
    }

    /** The attribute of a cell; cells outside the map are solid. */
    public final int tileAt(int col, int row) {
        if (col < 0 || row < 0 || col >= widthInTiles || row >= heightInTiles) {
            return 1;
        }
        return attributes[row * widthInTiles + col];
    }

    /** Drops the layers; urgent also drops the tile sets and their images. */
    public final void release(boolean urgent) {
        backLayer = null;
        frontLayer = null;
        attributes = null;
        if (urgent && tileSets != null) {
            for (int i = 0; i < tileSets.length; i++) {
                tileSets[i].release();
            }
            tileSets = null;
        }
    }

    private static byte[] readBytes(DataInputStream in, int count) throws IOException {
        byte[] bytes = new byte[count];
        in.readFully(bytes);
        return bytes;
    }
}
