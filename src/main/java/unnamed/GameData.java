package unnamed;

import game.GameState;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Shared game data: animation banks and sheets, the tables (/bin/gd.bin), the actor types
 * (/bin/gt.bin) and the current map's actor records and script tracks (/bin/gm.bin).
 *
 * gd.bin: int features, short speakerAnim, short iconSet; short mapCount, per map short n and n
 * animation ids; short styleCount, per style palette index and font index; short choiceCount, per
 * choice UTF title, short n and n sign shorts, short m and m UTF options.
 * gt.bin: short typeCount, then typeCount kinds and typeCount type flags.
 * gm.bin: short mapCount, per map int byteLength, short actorCount, per actor short n and n shorts
 * (the record, see below); short scriptCount, per script short length, short actorCount, the actor
 * ids, and per actor short n and n shorts of track steps (groups of step, x, y, action, facing).
 * Actor record: 0 type, 1 animation id, 2 flags (2 forced spawn only, 4 always active, 0x10 saved
 * state), 3 facing, 4 depth, 7 state, 8 x, 9 y, 10-13 bounds x1 y1 x2 y2, 15 on parameters.
 */
public final class GameData {
    private static GameData instance;

    public static AnimBank[] anims;
    public static AnimBank[] images;
    public static AnimBank[] menuAnims;
    public static AnimBank[] menuImages;
    public static int animCount;

    public static int features;
    public static short speakerAnim = -1;
    public static short iconSet;
    public static short[][] mapAnims;
    public static short[][] textStyles;
    public static String[] choiceTexts;
    public static short[][] choiceSigns;
    public static String[][] choiceOptions;
    public static int[] choiceResults;

    public static short[] actorTypes;
    public static short[] typeFlags;

    public static short[] actorData;
    public static int[] actorOffsets;
    public static int actorCount;
    public static int scriptCount;
    public static short[] scriptLengths;
    public static short[] scriptActorCounts;
    public static short[][] scriptActors;
    public static short[][][] scriptData;

    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    /** Sizes the animation and sheet arrays from the headers of the two animation files. */
    public final void init() {
        int[] world = AnimBank.counts("/bin/ba.bin");
        int[] menu = AnimBank.counts("/bin/we.bin");
        animCount = world[1];
        anims = new AnimBank[animCount];
        images = new AnimBank[world[0]];
        menuAnims = new AnimBank[menu[1]];
        menuImages = new AnimBank[menu[0]];
    }

    public static void loadTables() {
        DataInputStream in = null;
        try {
            in = AnimBank.open("/bin/gd.bin");
            features = in.readInt();
            speakerAnim = in.readShort();
            iconSet = in.readShort();
            mapAnims = new short[in.readShort()][];
            for (int i = 0; i < mapAnims.length; i++) {
                mapAnims[i] = AnimBank.readShorts(in, in.readShort());
            }
            textStyles = new short[in.readShort()][];
            for (int i = 0; i < textStyles.length; i++) {
                textStyles[i] = AnimBank.readShorts(in, 2);
            }
            int count = in.readShort();
            choiceTexts = new String[count];
            choiceSigns = new short[count][];
            choiceOptions = new String[count][];
            choiceResults = new int[count];
            for (int i = 0; i < count; i++) {
                choiceTexts[i] = in.readUTF();
                choiceSigns[i] = AnimBank.readShorts(in, in.readShort());
                choiceOptions[i] = new String[in.readShort()];
                for (int j = 0; j < choiceOptions[i].length; j++) {
                    choiceOptions[i][j] = in.readUTF();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            AnimBank.close(in);
        }
    }

    public static void loadActors() {
        DataInputStream in = null;
        try {
            in = AnimBank.open("/bin/gt.bin");
            int count = in.readShort();
            actorTypes = AnimBank.readShorts(in, count);
            typeFlags = AnimBank.readShorts(in, count);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            AnimBank.close(in);
        }
    }

    /** Loads the actor records and script tracks of one map. */
    public final void loadMap(int mapId) {
        DataInputStream in = null;
        try {
            in = AnimBank.open("/bin/gm.bin");
            int mapCount = in.readShort();
            for (int i = 0; i < mapId && i < mapCount; i++) {
                AnimBank.skip(in, in.readInt());
            }
            in.readInt();
            actorCount = in.readShort();
            actorOffsets = new int[actorCount];
            short[][] records = new short[actorCount][];
            int total = 0;
            for (int i = 0; i < actorCount; i++) {
                records[i] = AnimBank.readShorts(in, in.readShort());
                actorOffsets[i] = total;
                total += records[i].length;
            }
            actorData = new short[total];
            for (int i = 0; i < actorCount; i++) {
                System.arraycopy(records[i], 0, actorData, actorOffsets[i], records[i].length);
            }
            // The pool's map-actor index and cell masks, which enterWorld fills.
            GameState.actorSlot = new short[actorCount];
            GameState.actorMask = new long[actorCount];
            scriptCount = in.readShort();
            scriptLengths = new short[scriptCount];
            scriptActorCounts = new short[scriptCount];
            scriptActors = new short[scriptCount][];
            scriptData = new short[scriptCount][][];
            for (int i = 0; i < scriptCount; i++) {
                scriptLengths[i] = in.readShort();
                scriptActorCounts[i] = in.readShort();
                scriptActors[i] = AnimBank.readShorts(in, scriptActorCounts[i]);
                scriptData[i] = new short[scriptActorCounts[i]][];
                for (int j = 0; j < scriptActorCounts[i]; j++) {
                    scriptData[i][j] = AnimBank.readShorts(in, in.readShort());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            AnimBank.close(in);
        }
    }

}
