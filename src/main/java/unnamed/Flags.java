package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import game.GameState;

/*
 * Game variables, tasks, per-map dialog texts and events, and the script runner of scene 16.
 * Global data comes from /bin/fl.bin, each map's data from /bin/s<map>.bin (tools/gen_flags.py).
 * A script is a short[] of commands: an opcode followed by its arguments (ARGS gives the count).
 * Commands that open another scene (dialog 15, choice 18, task board 14, pan 17, track 19, moves
 * and acts in 4) move the program counter first, so the script goes on when scene 16 returns.
 * A script starts when scene 16 is entered with none running (a map link that asks for scene 16):
 * the first entry event of the map whose variable holds its value picks it.
 */
public final class Flags {
    // Opcodes
    public static final int END = 0, DIALOG = 1, CHOICE = 2, IF = 3, GOTO = 4, SET = 5, ADD = 6,
            TASK = 7, BOARD = 8, PAN = 9, WAIT = 10, MOVE = 11, ACT = 12, WAITMOVE = 13, WAITACT = 14,
            TRACK = 15, MAP = 16, REWARD = 17, OVERLAY = 18, BOMB = 19, QUAKE = 20, SAVE = 21, CHEST = 22;
    /** Argument count of each opcode. */
    private static final int[] ARGS = { 0, 5, 1, 4, 1, 2, 2, 2, 1, 3, 1, 5, 3, 1, 1, 2, 5, 1, 2, 1, 1, 0, 2 };

    /** Game variables. varScopes: 0/1 kept, 2 cleared on every map entry, 3 cleared on a map link. */
    public static int[] vars = new int[64];
    public static byte[] varScopes = new byte[64];
    /** Set while a WAIT command counts down; leaving scene 16 clears it. */
    public static boolean waiting;
    /** True from the start of a script until its end. */
    public static boolean triggered;
    /** Per map: entry events {var, value, script}; var -1 always holds. */
    public static short[][] events;
    public static short[][] scripts;
    public static String[] dialogTexts;
    /** Per text: triples of character position, kind (0 break, 1 expression, 2 style, 3 plain), arg. */
    public static short[][] dialogSigns;
    /** Map record and state of the overlay actor that GameState draws; -1 for none. */
    public static int overlayRecord = -1;
    public static int overlayState = -1;
    /** Scripted moves and acts still pending, and the actor the script waits on. */
    public static int moveCount;
    public static int actCount;
    public static Actor waitActor;
    /** Keeps the screen shaking (MapRenderer) while set. */
    public static boolean quaking;

    private static short[] script;
    private static int pc;
    private static int waitTicks;
    private static boolean waitingMoves;
    private static boolean waitingActs;
    private static Vector movers = new Vector();
    private static Vector moveArgs = new Vector();
    private static Vector actors = new Vector();
    private static Vector actArgs = new Vector();

    /**
     * Loads the variable scopes, the tasks and the task boards.
     */
    public static void init() {
        overlayRecord = -1;
        overlayState = -1;
        DataInputStream in = open("/bin/fl.bin");
        if (in == null) {
            return;
        }
        try {
            int n = in.readShort();
            vars = new int[n];
            varScopes = new byte[n];
            in.readFully(varScopes);
            n = in.readShort();
            Item[] tasks = new Item[n];
            for (int i = 0; i < n; i++) {
                Item t = new Item();
                t.title = in.readUTF();
                t.description = in.readUTF();
                t.acceptText = in.readUTF();
                t.finishText = in.readUTF();
                t.kind = in.readByte();
                t.var = in.readShort();
                t.rewardType1 = in.readShort();
                t.rewardValue1 = in.readShort();
                t.rewardType2 = in.readShort();
                t.rewardValue2 = in.readShort();
                t.rewardEquip = in.readShort();
                t.rewardEquipCount = in.readShort();
                t.rewardItem = in.readShort();
                t.rewardItemCount = in.readShort();
                tasks[i] = t;
            }
            Item.all = tasks;
            n = in.readShort();
            Quest[] boards = new Quest[n];
            for (int i = 0; i < n; i++) {
                int[] ids = new int[in.readShort()];
                for (int j = 0; j < ids.length; j++) {
                    ids[j] = in.readShort();
                }
                boards[i] = new Quest(ids);
            }
            Quest.all = boards;
            Chest.load(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static DataInputStream open(String name) {
        InputStream s = Flags.class.getResourceAsStream(name);
        return s == null ? null : new DataInputStream(s);
    }

    private static short[] readShorts(DataInputStream in) throws java.io.IOException {
        short[] a = new short[in.readShort()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    /**
     * Loads the map's dialog texts, scripts and events, and stops any
     * script of the previous map. A map without a file gets empty tables.
     */
    public static void loadMap(int mapId) {
        script = null;
        triggered = false;
        waiting = false;
        waitActor = null;
        moveCount = 0;
        actCount = 0;
        movers.removeAllElements();
        moveArgs.removeAllElements();
        actors.removeAllElements();
        actArgs.removeAllElements();
        overlayRecord = -1;
        overlayState = -1;
        GameState.overlayActor = null;
        quaking = false;
        dialogTexts = new String[0];
        dialogSigns = new short[0][];
        scripts = new short[0][];
        events = new short[0][];
        DataInputStream in = open("/bin/s" + mapId + ".bin");
        if (in == null) {
            return;
        }
        try {
            int n = in.readShort();
            dialogTexts = new String[n];
            dialogSigns = new short[n][];
            for (int i = 0; i < n; i++) {
                dialogTexts[i] = in.readUTF();
                dialogSigns[i] = readShorts(in);
            }
            n = in.readShort();
            scripts = new short[n][];
            for (int i = 0; i < n; i++) {
                scripts[i] = readShorts(in);
            }
            n = in.readShort();
            events = new short[n][];
            for (int i = 0; i < n; i++) {
                events[i] = new short[3];
                for (int j = 0; j < 3; j++) {
                    events[i][j] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ids of the tasks in progress (status 1 to 99), in id order.
     */
    public static int[] activeTasks() {
        int[] ids = new int[Item.all.length];
        int n = 0;
        for (int i = 0; i < Item.all.length; i++) {
            Item t = Item.all[i];
            if (t != null) {
                t.sync();
                if (t.status > 0 && t.status < 100) {
                    ids[n++] = i;
                }
            }
        }
        int[] out = new int[n];
        System.arraycopy(ids, 0, out, 0, n);
        return out;
    }

    /**
     * Gives the hero the rewards of a handed-in task: two attribute rewards (14 is money), the
     * equipment and the items.
     */
    public static void giveReward(int taskId) {
        Item t = Item.all[taskId];
        Hero h = GameState.hero;
        addAttr(h, t.rewardType1, t.rewardValue1);
        addAttr(h, t.rewardType2, t.rewardValue2);
        if (t.rewardEquip != -32768) {
            for (int i = 0; i < t.rewardEquipCount; i++) {
                Inventory.equipment.addElement(game.Item.create((short) 0, t.rewardEquip, 1));
            }
        }
        if (t.rewardItem != -32768) {
            Inventory.addItem(1, t.rewardItem, t.rewardItemCount);
        }
    }

    private static void addAttr(Hero h, int type, int value) {
        if (type == -32768) {
            return;
        }
        if (type == 14) {
            h.gold += value;
            return;
        }
        h.stats[type] += value;
        // Raising a maximum also fills the current value by as much.
        if (type == 1 || type == 3) {
            h.stats[type - 1] += value;
        }
    }

    /**
     * The actor that speaks dialog text: map actor id, or null for none.
     */
    public static Actor speaker(int id) {
        if (id < 0 || GameState.actorSlot == null || id >= GameState.actorSlot.length) {
            return null;
        }
        return GameState.getActor(id);
    }

    /**
     * The script of the first entry event whose condition holds, or -1.
     */
    private static int findEvent() {
        for (int i = 0; events != null && i < events.length; i++) {
            short[] e = events[i];
            if (e[0] < 0 || e[0] < vars.length && vars[e[0]] == e[1]) {
                return e[2];
            }
        }
        return -1;
    }

    /**
     * Scene 16: runs commands until one has to wait or opens another scene. With no script
     * running it starts the map's entry event, or returns to the world.
     */
    public static void runScript() {
        if (waitActor != null && waitActor.done) {
            waitActor = null;
        }
        waitingMoves = false;
        waitingActs = false;
        if (script == null) {
            int id = findEvent();
            if (id < 0 || scripts == null || id >= scripts.length) {
                GameState.setScene(4);
                return;
            }
            script = scripts[id];
            pc = 0;
            triggered = true;
        }
        for (int n = 0; n < 100 && script != null && GameState.scene == 16; n++) {
            if (!step()) {
                return;
            }
        }
    }

    /**
     * Starts a script of this map in scene 16, as an actor the hero talks to does; a negative id
     * lets the runner take the map's entry event.
     */
    public static void start(int id) {
        if (script != null) {
            return;
        }
        if (scripts != null && id >= 0 && id < scripts.length) {
            script = scripts[id];
            pc = 0;
            triggered = true;
        }
        GameState.setScene(16);
    }

    private static void finish() {
        script = null;
        pc = 0;
        triggered = false;
        waiting = false;
    }

    /**
     * Runs one command. Returns false when the runner must stop for this frame.
     */
    private static boolean step() {
        short[] s = script;
        if (pc >= s.length || s[pc] < 0 || s[pc] >= ARGS.length) {
            finish();
            GameState.setScene(4);
            return false;
        }
        int op = s[pc];
        int a = ARGS[op] > 0 ? s[pc + 1] : 0;
        int b = ARGS[op] > 1 ? s[pc + 2] : 0;
        int c = ARGS[op] > 2 ? s[pc + 3] : 0;
        int d = ARGS[op] > 3 ? s[pc + 4] : 0;
        int e = ARGS[op] > 4 ? s[pc + 5] : 0;
        int next = pc + 1 + ARGS[op];
        pc = next;
        switch (op) {
            case END:
                finish();
                GameState.setScene(4);
                return false;
            case DIALOG:
                if (b < 0 || b >= dialogTexts.length) {
                    return true;
                }
                GameState.dialogId = (short) a;
                GameState.dialogIndex = (short) b;
                GameState.dialogMode = (short) c;
                GameState.dialogStyle = (short) d;
                GameState.dialogItem = (short) e;
                GameState.setScene(15);
                return false;
            case CHOICE:
                if (GameData.choiceTexts == null || a < 0 || a >= GameData.choiceTexts.length) {
                    return true;
                }
                GameData.choiceResults[a] = -1;
                GameState.choiceId = (byte) a;
                GameState.setScene(18);
                return false;
            case IF:
                if (!test(a, b, c)) {
                    pc = d;
                }
                return true;
            case GOTO:
                pc = a;
                return true;
            case SET:
                vars[a] = b;
                return true;
            case ADD:
                vars[a] += b;
                return true;
            case TASK:
                Item.all[a].status = b;
                Item.all[a].sync();
                return true;
            case BOARD:
                if (a < 1 || a > Quest.all.length) {
                    return true;
                }
                GameState.stageIndex = a;
                GameState.setScene(14);
                return false;
            case PAN:
                GameState.targetX = a << 8;
                GameState.targetY = b << 8;
                GameState.panSpeed = c << 8;
                GameState.setScene(17);
                return false;
            case WAIT:
                if (!waiting) {
                    waiting = true;
                    waitTicks = a;
                }
                if (--waitTicks > 0) {
                    pc -= 2;
                    return false;
                }
                waiting = false;
                return true;
            case MOVE: {
                Actor actor = GameState.getActor(a);
                int i = movers.indexOf(actor);
                if (i < 0) {
                    movers.addElement(actor);
                    moveArgs.addElement(new int[] { b, c, Math.max(1, d) });
                } else {
                    moveArgs.setElementAt(new int[] { b, c, Math.max(1, d) }, i);
                }
                if (e >= 0) {
                    actor.setState(e);
                }
                actor.scriptMoving = true;
                actor.done = false;
                moveCount = movers.size();
                return true;
            }
            case ACT: {
                Actor actor = GameState.getActor(a);
                int i = actors.indexOf(actor);
                if (i < 0) {
                    actors.addElement(actor);
                    actArgs.addElement(new int[] { Math.max(1, c) });
                } else {
                    actArgs.setElementAt(new int[] { Math.max(1, c) }, i);
                }
                actor.setState(b);
                actor.scriptActing = true;
                actor.done = false;
                actCount = actors.size();
                return true;
            }
            case WAITMOVE:
            case WAITACT: {
                Vector list = op == WAITMOVE ? movers : actors;
                Actor actor = a >= 0 ? GameState.getActor(a) : null;
                if (list.size() == 0 || actor != null && (actor.done || list.indexOf(actor) < 0)) {
                    return true;
                }
                waitActor = actor;
                waitingMoves = op == WAITMOVE;
                waitingActs = op == WAITACT;
                GameState.setScene(4);
                return false;
            }
            case TRACK: {
                // Plays the track of map actor a, which directs the camera and is removed when it
                // ends: b 0 in scene 19, and the script goes on after it; b 1 in the world as the
                // script's last command, where 4096 skips it.
                int slot = a < 0 || a >= GameData.actorCount ? -1 : GameState.findScript(a);
                if (slot < 0) {
                    return true;
                }
                GameState.activeSlot = slot;
                GameState.activeStep = -1;
                GameState.trackedActor = a;
                GameState.trackActor = GameState.getActor(a);
                if (b != 0) {
                    finish();
                    GameState.setScene(4);
                } else {
                    GameState.setScene(19);
                }
                return false;
            }
            case MAP:
                finish();
                GameState.changeMap(a, b, c, d, e != 0);
                return false;
            case REWARD:
                giveReward(a);
                return true;
            case OVERLAY:
                // The old overlay actor leaves the world; GameState creates the new one.
                if (GameState.overlayActor != null) {
                    GameState.overlayActor.setActive(false);
                }
                overlayRecord = a;
                overlayState = b;
                GameState.overlayActor = null;
                return true;
            case BOMB:
                finish();
                GameState.battleActorId = a;
                GameState.battleMode = true;
                GameState.setScene(32);
                return false;
            case QUAKE:
                quaking = a != 0;
                return true;
            case SAVE:
                SaveStore.save();
                return true;
            case CHEST:
                Chest.open(a, b);
                return false;
            default:
                return true;
        }
    }

    /**
     * Condition kinds: 0 var == v, 1 var >= v, 2 choice answer == v, 3 task status == v, 4 var < v.
     */
    private static boolean test(int kind, int a, int v) {
        switch (kind) {
            case 0:
                return vars[a] == v;
            case 1:
                return vars[a] >= v;
            case 2:
                return GameData.choiceResults[a] == v;
            case 3:
                Item.all[a].sync();
                return Item.all[a].status == v;
            case 4:
                return vars[a] < v;
            default:
                return false;
        }
    }

    /**
     * One frame of a scripted move (Actor.scriptMove): steps toward the target, at most the speed
     * on each axis, and marks the actor done on arrival.
     */
    public static void stepMove(Actor a) {
        int i = movers.indexOf(a);
        if (i < 0) {
            a.scriptMoving = false;
            a.done = true;
            return;
        }
        int[] m = (int[]) moveArgs.elementAt(i);
        int dx = (m[0] << 8) - a.posX;
        int dy = (m[1] << 8) - a.posY;
        int sp = m[2] << 8;
        a.posX += Math.max(-sp, Math.min(sp, dx));
        a.posY += Math.max(-sp, Math.min(sp, dy));
        if (a.posX == m[0] << 8 && a.posY == m[1] << 8) {
            a.scriptMoving = false;
            a.done = true;
        }
    }

    /**
     * One frame of a scripted act (Actor.scriptAct): the actor is done after the given frames.
     */
    public static void stepAct(Actor a) {
        int i = actors.indexOf(a);
        int[] f = i < 0 ? null : (int[]) actArgs.elementAt(i);
        if (f == null || --f[0] <= 0) {
            a.scriptActing = false;
            a.done = true;
        }
    }

    /**
     * True once every scripted move has ended; then the move list is emptied and a script waiting
     * for all moves resumes in scene 16.
     */
    public static boolean movesDone() {
        return allDone(movers, moveArgs, true);
    }

    public static boolean actsDone() {
        return allDone(actors, actArgs, false);
    }

    private static boolean allDone(Vector list, Vector args, boolean moves) {
        for (int i = 0; i < list.size(); i++) {
            if (!((Actor) list.elementAt(i)).done) {
                return false;
            }
        }
        list.removeAllElements();
        args.removeAllElements();
        if (moves) {
            moveCount = 0;
        } else {
            actCount = 0;
        }
        if (moves ? waitingMoves : waitingActs) {
            waitingMoves = false;
            waitingActs = false;
            waitActor = null;
            GameState.setScene(16);
        }
        return true;
    }
}
