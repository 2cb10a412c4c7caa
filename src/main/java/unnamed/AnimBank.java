package unnamed;

import game.Assets;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing data. A sheet bank is an image cut into regions (x, y, w, h); an animation bank holds
 * frames and actions over the sheets in `layers`. Animation files (/bin/ba.bin, /bin/we.bin):
 * short sheetCount, per sheet UTF name, short regionCount, 4 shorts per region; short animCount,
 * per animation int byteLength, short frameCount, FRAME_SIZE shorts per frame, short actionCount,
 * per action short n and n shorts (loop flag, then frame and duration pairs).
 */
public final class AnimBank {
    /** Frame record: sheet, region, dx, dy, body box x1 y1 x2 y2, attack box x1 y1 x2 y2, event. */
    public static final int FRAME_SIZE = 13;
    /** The sheets Anim draws from: GameData.images in the world, GameData.menuImages in menus. */
    public static AnimBank[] layers;

    public String name;
    public Image image;
    public short[] regions;
    public short[] frames;
    public short[][] actions;
    public short[] palette;

    /** A sheet: the named image cut into the given regions. */
    public static AnimBank sheet(String name, short[] regions) {
        AnimBank bank = new AnimBank();
        bank.name = name;
        bank.image = Assets.loadImage(name);
        bank.regions = regions;
        return bank;
    }

    /** A sheet cut into a grid of w x h cells, row by row. */
    public static AnimBank grid(String name, int w, int h) {
        Image image = Assets.loadImage(name);
        int cols = image == null ? 0 : image.getWidth() / w;
        int count = cols == 0 ? 0 : cols * (image.getHeight() / h);
        short[] regions = new short[count * 4];
        for (int i = 0; i < count; i++) {
            regions[i * 4] = (short) (i % cols * w);
            regions[i * 4 + 1] = (short) (i / cols * h);
            regions[i * 4 + 2] = (short) w;
            regions[i * 4 + 3] = (short) h;
        }
        AnimBank bank = new AnimBank();
        bank.name = name;
        bank.image = image;
        bank.regions = regions;
        return bank;
    }

    /** Draws region `frame` of this sheet with a Sprite transform. */
    public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
        if (image == null || frame < 0 || frame * 4 >= regions.length) {
            return;
        }
        int r = frame << 2;
        g.drawRegion(image, regions[r], regions[r + 1], regions[r + 2], regions[r + 3], transform, x, y, anchor);
    }

    public final short[] getPalette() {
        return palette;
    }

    public final void release() {
        image = null;
        regions = null;
        frames = null;
        actions = null;
        palette = null;
    }

    /**
     * Loads from `path` each listed animation that is not loaded yet, then the sheets those
     * animations draw from that are not loaded yet.
     */
    public static void bindImages(String path, int[] ids, AnimBank[] anims, AnimBank[] images) {
        DataInputStream in = null;
        try {
            in = open(path);
            int sheetCount = in.readShort();
            String[] names = new String[sheetCount];
            short[][] regions = new short[sheetCount][];
            for (int s = 0; s < sheetCount; s++) {
                names[s] = in.readUTF();
                regions[s] = readShorts(in, in.readShort() * 4);
            }
            int animCount = in.readShort();
            for (int id = 0; id < animCount; id++) {
                int length = in.readInt();
                if (anims[id] != null || !contains(ids, id)) {
                    skip(in, length);
                    continue;
                }
                AnimBank bank = new AnimBank();
                bank.frames = readShorts(in, in.readShort() * FRAME_SIZE);
                bank.actions = new short[in.readShort()][];
                for (int a = 0; a < bank.actions.length; a++) {
                    bank.actions[a] = readShorts(in, in.readShort());
                }
                anims[id] = bank;
            }
            for (int i = 0; i < ids.length; i++) {
                AnimBank bank = anims[ids[i]];
                for (int f = 0; bank != null && f < bank.frames.length; f += FRAME_SIZE) {
                    int s = bank.frames[f];
                    if (images[s] == null) {
                        images[s] = sheet(names[s], regions[s]);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(in);
        }
    }

    /** Drops the sheets that the listed animations draw from; the animation data stays. */
    public static void releaseImages(int[] ids, AnimBank[] anims, AnimBank[] images) {
        for (int i = 0; ids != null && i < ids.length; i++) {
            AnimBank bank = anims[ids[i]];
            for (int f = 0; bank != null && bank.frames != null && f < bank.frames.length; f += FRAME_SIZE) {
                int s = bank.frames[f];
                if (images[s] != null) {
                    images[s].release();
                    images[s] = null;
                }
            }
        }
    }

    /** Reads the sheet count and the animation count from the header of an animation file. */
    static int[] counts(String path) {
        DataInputStream in = null;
        try {
            in = open(path);
            int sheetCount = in.readShort();
            for (int s = 0; s < sheetCount; s++) {
                in.readUTF();
                skip(in, in.readShort() * 8);
            }
            return new int[] { sheetCount, in.readShort() };
        } catch (IOException e) {
            e.printStackTrace();
            return new int[2];
        } finally {
            close(in);
        }
    }

    /** Opens a resource of the game jar; a missing one throws IOException. */
    static DataInputStream open(String path) throws IOException {
        InputStream in = AnimBank.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("missing " + path);
        }
        return new DataInputStream(in);
    }

    static short[] readShorts(DataInputStream in, int count) throws IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    static void skip(DataInputStream in, int count) throws IOException {
        while (count > 0) {
            int skipped = (int) in.skip(count);
            if (skipped <= 0) {
                in.readByte();
                skipped = 1;
            }
            count -= skipped;
        }
    }

    static void close(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
    }

    private static boolean contains(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }
}
